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

    /**
     * No bounds check: seq and frame must be valid for frames.
     */
    public final int getFrameImage(int seq, int frame) {
        return frames[seq][frame];
    }

    public final int getFrameDuration(int seq, int frame) {
        return ticks[seq][frame];
    }

    /**
     * Frame count of an action, used by Box.advance to wrap or stop.
     */
    public final int getFrameTotal(int seq) {
        return frames[seq].length;
    }

    /** 一个动作播完一遍的总帧数 */
    public final int frameDelay(int seq) {
        int total = 0;
        for (int i = 0; i < ticks[seq].length; i++) {
            total += ticks[seq][i];
        }
        return total;
    }

    /** 附着点: [0] 类型 (-1, 0, 4 为无), [1] x, [2] y, [3] 翻转 (低四位水平, 高四位垂直) */
    public static short[] anchor = {-1, 0, 0, 0};

    /**
     * Puts the anchor back to type -1 (none), no offset, no flip.
     */
    public static void resetAnchor() {
        anchor[0] = -1;
        anchor[1] = 0;
        anchor[2] = 0;
        anchor[3] = 0;
    }

    /** 载入类型编号的动画组. 没有美术资源: 以色块代替, 54 个动作, 每个 4 帧, 每帧 2 步 */
    public static void loadAnims(int[] typeIds) {
        for (int i = 0; i < typeIds.length; i++) {
            int id = typeIds[i];
            // Ids out of range and sheets already loaded are skipped, so size or color changes
            // made later (Game.effectSheet) survive repeated loads.
            if (id < 0 || id >= sheets.length || sheets[id] != null) continue;
            short[][] frames = new short[54][4];
            short[][] ticks = new short[54][4];
            for (int s = 0; s < 54; s++) {
                for (int f = 0; f < 4; f++) {
                    frames[s][f] = (short) f;
                    ticks[s][f] = 2;
                }
            }
            // The color depends only on id: (0x404040 + id * 0x0A1F33) masked to 24 bits, since +
            // binds tighter than &.
            sheets[id] = new Animation(null, 24, 40, 0x404040 + id * 0x0A1F33 & 0xFFFFFF, frames, ticks);
        }
    }

    /**
     * Out-of-range ids are ignored; boxes that still hold the sheet keep drawing it.
     */
    public static void unloadAnim(int typeId) {
        if (typeId >= 0 && typeId < sheets.length) {
            sheets[typeId] = null;
        }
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
        // A negative frame number (Box.getFrame with no animation) draws nothing.
        if (frameImage < 0) return;
        if (anchored) {
            // Anchored mode turns the bottom-center point into the top-left: a 24x40 cell at (100,
            // 200) is drawn from (88, 160).
            x -= cellWidth >> 1;
            y -= cellHeight;
        }
        // No image: the whole cell becomes one rectangle and the flip and transform arguments are
        // ignored.
        if (image == null) {
            g.setColor(color);
            g.fillRect(x, y, cellWidth, cellHeight);
            return;
        }
        // Cells are read row-major: with 3 columns, frame 7 is column 1, row 2.
        int columns = image.getWidth() / cellWidth;
        // An image narrower than one cell would divide by zero below, so it draws nothing.
        if (columns <= 0) return;
        int sx = (frameImage % columns) * cellWidth;
        int sy = (frameImage / columns) * cellHeight;
        // A frame number beyond the image's last row is skipped instead of reading outside it.
        if (sy + cellHeight > image.getHeight()) return;
        // XOR toggles, so a transform that already mirrors is mirrored back when flipX is set.
        if (flipX) transform ^= Sprite.TRANS_MIRROR;
        // TRANS_MIRROR_ROT180 is the Sprite constant for a vertical flip.
        if (flipY) transform ^= Sprite.TRANS_MIRROR_ROT180;
        g.drawRegion(image, sx, sy, cellWidth, cellHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** 恢复整个屏幕为绘制区域 */
    public static void resetClip(Graphics g) {
        // The screen size is fixed at 320x240 across the whole game.
        g.setClip(0, 0, 320, 240);
    }

    /** 设定绘制区域 */
    public static void clip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /** 以 Sprite 变换绘制整张图像, 受当前绘制区域限制 */
    public static void drawImage(Graphics g, Image image, int transform, int x, int y, int anchor) {
        if (image == null) return;
        // Copies the full image through drawRegion so the transform applies to it.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    /** 血条底色 */
    public static void drawBarBase(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x303030);
        g.fillRect(x, y, w, h);
    }

    /** 全屏对话框 (短信商店) 的底: 恢复绘制区域并清屏 */
    public static void paintBackground(Graphics g) {
        // The clip must be reset first, or the black fill would stay inside a leftover clip.
        resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
    }
}
