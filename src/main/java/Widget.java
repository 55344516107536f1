import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The text box that each dialog owns. The text is laid out in the 12x12 bitmap font of
 * Game.dialogManager (6 px for half-width glyphs, 12 px for full-width ones) and shown a page at a
 * time. Markup in the text: `cRRGGBB colour, `sH centres the line, `sR right-aligns the rest of
 * the line, `d back to the default colour, \n new line, \t next tab stop (half the width).
 */
public final class Widget
{
    // glyph indices of the markup characters (ASCII code - 32)
    private static final int MARK = '`' - 32;
    /**
     * LF and TAB must match the indexes toCharIndices gives for line feed and tab.
     */
    private static final int LF = 97;
    private static final int TAB = 96;

    /** wrap width; height 0 means as high as the text */
    public int width;
    public int height;
    public int textColor;
    public int borderColor;
    /** ARGB, alpha 0 = no fill */
    public int bgColor;
    /** space left and right of the text */
    public int padding;
    /** size of the laid-out text (after setText) */
    public int textWidth;
    public int textHeight;
    /** false: the box never reports itself finished (the owner closes it) */
    public boolean autoClose = true;
    public boolean showBorder;
    /** 1: the text is paged with the confirm key and the box is finished after the last page */
    public int mode;

    private int lineHeight;
    private int lineCount;
    private int visibleLines;
    private int firstLine;
    private int timer;
    // one entry per run of glyphs in the same colour
    private short[][] segChars;
    private int[] segLine;
    private int[] segX;
    private int[] segPalette;
    private short[] footerChars;
    private int footerX;
    private int footerPalette;

    public Widget(int type, int width, int height, int textColor, int borderColor, int bgColor, int lineSpacing)
    {
        this(type, width, height, textColor, borderColor, bgColor, lineSpacing, 0);
    }

    public Widget(int type, int width, int height, int textColor, int borderColor, int bgColor, int lineSpacing, int padding)
    {
        this.width = width;
        this.height = height;
        this.textColor = textColor;
        this.borderColor = borderColor;
        this.bgColor = bgColor;
        this.padding = padding;
        // lineSpacing: extra pixels between lines; type: 0 plain box (framed by default), 1 message, 2 tooltip
        lineHeight = 12 + lineSpacing;
        showBorder = type == 0;
        segChars = new short[0][];
    }

    public final void setMode(int mode)
    {
        this.mode = mode;
    }

    /**
     * A line kept at the bottom of the box under the text; set it before setText.
     */
    public final void setFooter(String footer, boolean centered)
    {
        footerChars = toChars(footer);
        footerPalette = DialogManager.colorToPalette(textColor);
        int w = DrawUtil.measureChars(footerChars);
        int area = width - 2 * padding;
        // Centred inside the width at call time; a narrower text box is not taken into account.
        footerX = centered ? (area - w) >> 1 : 0;
        if(footerChars.length == 0)
            footerChars = null;
    }

    public final void setText(String text, boolean centered)
    {
        short[] chars = toChars(text);
        int area = width - 2 * padding;
        int tabWidth = area >> 1;
        if(tabWidth < 12)
            tabWidth = 12;
        int palette = DialogManager.colorToPalette(textColor);
        Vector segs = new Vector();
        Vector lines = new Vector();
        // line state: x, alignment (0 left, 1 centre, 2 right part), first right-aligned run and its x
        int x = 0;
        int align = centered ? 1 : 0;
        int rightSeg = -1;
        int rightX = 0;
        int runStart = -1;
        int runX = 0;
        int maxWidth = 0;
        for(int i = 0; i <= chars.length; i++)
        {
            int c = i < chars.length ? chars[i] : LF;
            // A backquote as the last character is drawn as a glyph, not read as markup.
            boolean mark = c == MARK && i + 1 < chars.length;
            // Indexes above 97 are full-width glyphs.
            int w = c > 97 ? 12 : 6;
            // No wrap while x is 0, so a glyph wider than the area still gets its own line instead
            // of an empty one.
            boolean wrap = c != LF && c != TAB && !mark && x + w > area && x > 0;
            // close the current run before markup, a line end or a wrap
            if(runStart >= 0 && (mark || c == LF || c == TAB || wrap))
            {
                // Run record: line, x, palette, first and end char index.
                segs.addElement(new int[] {lines.size(), runX, palette, runStart, i});
                runStart = -1;
            }
            if(mark)
            {
                int k = chars[i + 1];
                // Needs the letter and six hex digits. A bad digit keeps the old palette but the
                // markup is still skipped.
                if(k == 'c' - 32 && i + 7 < chars.length)
                {
                    try
                    {
                        palette = DialogManager.colorToPalette(DialogManager.parseHexChars(chars, i + 2, 6));
                    }
                    catch(Exception e) { }
                    // With the loop's i++, this skips 8 chars: the mark, the c and six digits.
                    i += 7;
                    continue;
                }
                // Any letter after `s other than H or R is skipped with no effect.
                if(k == 's' - 32 && i + 2 < chars.length)
                {
                    if(chars[i + 2] == 'H' - 32)
                        align = 1;
                    else
                    if(chars[i + 2] == 'R' - 32)
                    {
                        align = 2;
                        rightSeg = segs.size();
                        // Only runs from this one on are moved right. A second `sR on the same
                        // line replaces the first.
                        rightX = x;
                    }
                    i += 2;
                    continue;
                }
                // Other letters after the mark fall through, and the backquote is drawn as a
                // glyph.
                if(k == 'd' - 32)
                {
                    palette = DialogManager.colorToPalette(textColor);
                    i++;
                    continue;
                }
            }
            if(c == TAB)
            {
                // Example: tab width 50 moves x 20 to 50, and x 50 to 100.
                x = (x / tabWidth + 1) * tabWidth;
                continue;
            }
            // A wrap does not continue, so the glyph that did not fit starts the new line.
            if(c == LF || wrap)
            {
                // a text that ends with a line feed gets no empty line after it
                if(i < chars.length || x > 0)
                    lines.addElement(new int[] {x, align, rightSeg, rightX});
                if(x > maxWidth)
                    maxWidth = x;
                x = 0;
                rightSeg = -1;
                if(c == LF)
                {
                    align = centered ? 1 : 0;
                    continue;
                }
            }
            if(runStart < 0)
            {
                runStart = i;
                runX = x;
            }
            x += w;
        }
        if(footerChars != null && DrawUtil.measureChars(footerChars) > maxWidth)
            maxWidth = DrawUtil.measureChars(footerChars);
        lineCount = lines.size();
        int count = segs.size();
        segChars = new short[count][];
        segLine = new int[count];
        segX = new int[count];
        segPalette = new int[count];
        for(int s = 0; s < count; s++)
        {
            int[] seg = (int[])segs.elementAt(s);
            int[] line = (int[])lines.elementAt(seg[0]);
            segLine[s] = seg[0];
            segX[s] = seg[1];
            segPalette[s] = seg[2];
            segChars[s] = DrawUtil.sliceShorts(chars, seg[3], seg[4]);
            // lines are aligned inside the widest line
            if(line[1] == 1)
                segX[s] += maxWidth - line[0] >> 1;
            else
            if(line[1] == 2 && line[2] >= 0 && s >= line[2])
                segX[s] += maxWidth - line[0];
        }
        visibleLines = lineCount;
        if(height > 0)
        {
            // The footer takes one line of the height. With no lines at all, the clamp ends at 0.
            visibleLines = height / lineHeight - (footerChars != null ? 1 : 0);
            if(visibleLines < 1)
                visibleLines = 1;
            if(visibleLines > lineCount)
                visibleLines = lineCount;
        }
        firstLine = 0;
        timer = 0;
        textWidth = maxWidth + 2 * padding;
        textHeight = (visibleLines + (footerChars != null ? 1 : 0)) * lineHeight;
    }

    /**
     * Returns true when the box is finished: in mode 1 the confirm key after the last page.
     * Otherwise a text longer than the box moves on by one line every 20 updates.
     */
    public final boolean update()
    {
        if(mode == 1)
        {
            // Either of these key bits counts as confirm. Keys are cleared so one press turns only
            // one page.
            if(Game.isKeyPressed(0x10020 | 0x20000))
            {
                Game.clearKeys();
                if(firstLine + visibleLines < lineCount)
                {
                    firstLine += visibleLines;
                    return false;
                }
                return autoClose;
            }
            return false;
        }
        // Wraps back to the first line once the last line is shown.
        if(lineCount > visibleLines && ++timer >= 20)
        {
            timer = 0;
            firstLine++;
            if(firstLine + visibleLines > lineCount)
                firstLine = 0;
        }
        return false;
    }

    public final void paint(Graphics g, int x, int y)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // the border outlines a filled box only
        if(showBorder && (bgColor & 0xff000000) != 0)
        {
            // The border sits one pixel outside the text area, so the clip is grown to match.
            g.setClip(x - 1, y - 1, textWidth + 2, textHeight + 2);
            DrawUtil.drawBorder(g, x - 1, y - 1, textWidth + 2, textHeight + 2, 1, borderColor);
        }
        g.setClip(x, y, textWidth, textHeight);
        DrawUtil.fillRect(g, x, y, textWidth, textHeight, bgColor);
        DialogManager dm = Game.dialogManager;
        for(int s = 0; s < segChars.length; s++)
        {
            int line = segLine[s] - firstLine;
            if(line < 0 || line >= visibleLines)
                continue;
            dm.drawAlignedChars(g, segChars[s], segPalette[s], x + padding + segX[s], y + line * lineHeight, 0, 12, 20, true);
        }
        if(footerChars != null)
            dm.drawAlignedChars(g, footerChars, footerPalette, x + padding + footerX, y + visibleLines * lineHeight, 0, 12, 20, true);
        // The caller's clip is restored.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static short[] toChars(String text)
    {
        if(text == null || text.length() == 0)
            return new short[0];
        return Game.dialogManager.toCharIndices(text);
    }
}
