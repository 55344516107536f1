import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 动画组. 一张图像切成等大的帧画面, 每个动作是一串帧画面编号和各自的持续帧数.
 */
public final class Animation {
    /** 已载入的动画组 */
    public static Animation[] sheets = new Animation[64];

    /** 帧画面图像, 横向排列; 为 null 时以色块代替 */
    public Image image;
    public int cellWidth;
    public int cellHeight;
    /** 色块颜色 */
    public int color;
    /** [动作][帧] 帧画面编号 */
    public short[][] frames;
    /** [动作][帧] 持续帧数 */
    public short[][] ticks;

    public Animation(Image image, int cellWidth, int cellHeight, int color, short[][] frames, short[][] ticks) {
        this.image = image;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.color = color;
        this.frames = frames;
        this.ticks = ticks;
    }

    public final int getFrameImage(int seq, int frame) {
        return frames[seq][frame];
    }

    public final int getFrameDuration(int seq, int frame) {
        return ticks[seq][frame];
    }

    public final int getFrameTotal(int seq) {
        return frames[seq].length;
    }

    /**
     * 绘制一个帧画面.
     *
     * @param flipX      水平翻转
     * @param flipY      垂直翻转
     * @param frameImage 帧画面编号
     * @param transform  附加的 Sprite 变换
     * @param anchored   为 true 时 (x, y) 为画面底边中点, 否则为左上角
     */
    public final void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int frameImage, int transform, boolean anchored) {
        if (frameImage < 0) return;
        if (anchored) {
            x -= cellWidth >> 1;
            y -= cellHeight;
        }
        if (image == null) {
            g.setColor(color);
            g.fillRect(x, y, cellWidth, cellHeight);
            return;
        }
        int columns = image.getWidth() / cellWidth;
        if (columns <= 0) return;
        int sx = (frameImage % columns) * cellWidth;
        int sy = (frameImage / columns) * cellHeight;
        if (sy + cellHeight > image.getHeight()) return;
        if (flipX) transform ^= Sprite.TRANS_MIRROR;
        if (flipY) transform ^= Sprite.TRANS_MIRROR_ROT180;
        g.drawRegion(image, sx, sy, cellWidth, cellHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** 恢复整个屏幕为绘制区域 */
    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 320, 240);
    }
}
