import javax.microedition.lcdui.Graphics;

/**
 * Vertical scroll bar beside a list or grid: a track of fixed height and a thumb
 * that follows the current row.
 */
public final class Scroller
{
    /** track line width */
    public int lineWidth;
    /** track height in pixels */
    public int height;
    /** smallest thumb length in pixels */
    public int minThumb;
    /** number of rows (shown as the denominator of "n/total") */
    public int total;

    public final void setup(int lineWidth, int height, int minThumb, int total)
    {
        this.lineWidth = lineWidth;
        this.height = height;
        this.minThumb = minThumb;
        this.total = total;
    }

    /** Draws the track at (x, y) and the thumb for row position (0..total-1). */
    public final void draw(Graphics g, int x, int y, int position)
    {
        if(height <= 0)
            return;
        g.setColor(0x0a0004);
        g.fillRect(x + 1, y, lineWidth, height);
        // Example: height 100 and total 20 give 5, raised to minThumb if that is larger. The thumb
        // is never longer than the track.
        int thumb = total > 0 ? height / total : height;
        if(thumb < minThumb)
            thumb = minThumb;
        if(thumb > height)
            thumb = height;
        if(position < 0)
            position = 0;
        if(position > total - 1)
            position = total - 1;
        int top = y;
        if(total > 1)
            top += (height - thumb) * position / (total - 1);
        g.setColor(0xb04020);
        g.fillRect(x, top, lineWidth + 2, thumb);
    }
}
