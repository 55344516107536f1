import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static drawing and array helpers that share one font and the sine table set up below.
 */
public final class DrawUtil {
    /**
     * 插值运算所需的 sin 表
     */
    private static final byte[] sineTable;

    /**
     * 屏幕图形字体.
     */
    public static Font font;

    /**
     * 当前字体高度. 等于 Font.getHeight()
     */
    public static int fontHeight;

    static {
        short dataTmp[] = {0x0000, 0x4000, 0x2000, 0x6000, 0x405A, 0x010E, 0x005A, 0x205A};
        // Runs before any drawing, so font and fontHeight are set before stringWidth or
        // drawOutlinedString use them.
        setFontSize(Font.SIZE_SMALL);
        // Holds 91 entries. The index is the angle in degrees from 0 to 90 and the value is the
        // sine in percent, so entry 30 is 50 and entry 90 is 100.
        sineTable =
                new byte[]{
                        0, 1, 3, 5, 6, 8, 10, 12, 13, 15, 17, 19, 20, 22, 24, 25, 27, 29, 30, 32, 34,
                        35, 37, 39, 40, 42, 43, 45, 46, 48, 50, 51, 52, 54, 55, 57, 58, 60, 61, 62,
                        64, 65, 66, 68, 69, 70, 71, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84,
                        85, 86, 87, 88, 89, 89, 90, 91, 92, 92, 93, 93, 94, 95, 95, 96, 96, 97, 97,
                        97, 98, 98, 98, 99, 99, 99, 99, 99, 99, 99, 99, 100
                };
    }

    /**
     * The top byte of c picks the path. 0xFF fills opaque through Graphics, 0 draws nothing, and
     * any other alpha goes through DirectGraphics, which takes the full ARGB value.
     */
    public static void fillRect(Graphics g, int x, int y, int w, int h, int c) {
        if ((c & 0xFF000000) == 0xFF000000) {
            g.setColor(c);
            g.fillRect(x, y, w, h);
        }
        // 不需要填充
        else if ((c & 0xFF000000) == 0) {
            /* no operation */
        }
        // 需要填充半透明颜色, 使用 DirectGraphics
        else {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);

            dg.fillPolygon(
                    new int[]{x, x, x + w, x + w}, 0, new int[]{y, y + h, y + h, y}, 0, 4, c);
        }
    }

    /**
     * The four bw-thick strips form a pinwheel that never overlaps at the corners, so a
     * translucent bc is not blended twice there.
     */
    public static void drawBorder(Graphics g, int x, int y, int w, int h, int bw, int bc) {
        fillRect(g, x, y, w - bw, bw, bc);
        fillRect(g, x + w - bw, y, bw, h - bw, bc);
        fillRect(g, x + bw, y + h - bw, w - bw, bw, bc);
        fillRect(g, x, y + bw, bw, h - bw, bc);
    }

    /**
     * Each channel is cut to 8 bits and alpha is forced opaque. For example, r 0x12, g 0x34 and b
     * 0x56 give 0xFF123456.
     */
    private static int toArgb(int r, int g, int b) {
        return 0xFF000000 | (b & 0x000000FF) | ((g << 8) & 0x0000FF00) | ((r << 16) & 0x00FF0000);
    }

    /**
     * 设置系统字体尺寸. 设置为系统的 FACE_SYSTEM, STYLE_PLAIN
     *
     * <p>调用这个函数将会在字体发生变化时更新{@link DrawUtil#font}, {@link DrawUtil#fontHeight}的值.
     *
     * @param size 新的字体尺寸
     */
    public static void setFontSize(int size) {
        // A new font is made only on the first call or when the size changes. Face 0 and style 0
        // are FACE_SYSTEM and STYLE_PLAIN.
        if (font == null || font.getSize() != size) {
            font = Font.getFont(0, 0, size);
            fontHeight = font.getHeight();
        }
    }

    /**
     * 将字符转换为 GB2312 编码的字节数组.
     *
     * @param value 待转换的字符串
     * @return 字符串的 GB2312 字节数组. 如果转换失败或 value 没有内容, 返回 null.
     */
    public static byte[] toGb2312Bytes(String value) {
        if (value == null || value.equals("")) return null;

        byte[] bValue = null;
        try {
            bValue = value.getBytes("GB2312");
        } catch (Exception e) {
            // 转换失败时返回 null
        }
        return bValue;
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * 测量指定范围里, 半角和全角字符总共的宽度.
     *
     * @param s     目标的半角和全角字符
     * @param bidxN 指定范围的开始索引(包含), 其后的字符开始统计宽度
     * @param eidxN 指定范围的结束索引(不含), 其前的字符停止统计宽度
     * @return 字符总共的宽度
     */
    public static int measureRange(short[] s, int bidxN, int eidxN) {
        // Widths are fixed and do not depend on the font. Values above 97 count 12 pixels and the
        // rest count 6, so {65, 200} measures 18.
        int w = 0;
        for (int i = bidxN; i < eidxN; i++) {
            if (s[i] > 97) w += 12;
            else w += 6;
        }
        return w;
    }

    /**
     * 测量半角和全角字符总共的宽度.
     *
     * @param s 目标的半角和全角字符
     * @return 字符总共的宽度
     */
    public static int measureChars(short[] s) {
        int w = 0;
        for (int i = 0; i < s.length; i++) {
            if (s[i] > 97) w += 12;
            else w += 6;
        }
        return w;
    }

    /**
     * 从一个半角和全角字符数组从中选择出一个子集.
     *
     * @param s     源始半角和全角字符数组
     * @param bidxN 字符数组子集的起始半角和全角字符索引(包含)
     * @param eidxN 字符数组子集的结束半角和全角字符索引(不含)
     * @return 源始字符数组的子集
     */
    public static short[] sliceShorts(short[] s, int bidxN, int eidxN) {
        // int bidxN 指定起始点, int eidxN 指定结束点, 返回 s[bidxN, eidxN - 1]
        if (bidxN < 0) throw new StringIndexOutOfBoundsException(bidxN);

        // Equal indices give an empty array.
        if (eidxN > s.length) throw new StringIndexOutOfBoundsException(eidxN);

        if (bidxN > eidxN) throw new StringIndexOutOfBoundsException(eidxN - bidxN);

        short[] s2 = new short[eidxN - bidxN];
        System.arraycopy(s, bidxN, s2, 0, eidxN - bidxN);

        return s2;
    }

    /**
     * r is a 9-bit mask over the 3x3 neighbourhood, read row by row from the top-left, with bit 4
     * being the text position itself. 0xAA draws only up, left, right and down. s must not be
     * null.
     */
    private static void drawOutlinedString(
            Graphics g, String s, int x, int y, int c, int bc, int r) {
        // 不需要绘制直接返回
        if (s.equals("")) return;

        g.setFont(font);

        int xi, yi;

        // 绘制背景
        if (r != 0) {
            g.setColor(bc);

            // The outline is drawn first so the main text is painted over it.
            for (yi = y - 1; yi <= y + 1; yi++) {
                for (xi = x - 1; xi <= x + 1; xi++) {
                    // 边
                    if ((r & 0x01) != 0) g.drawString(s, xi, yi, 20);
                    // 右移一位
                    r = r >> 1;
                }
            }
        }

        // 绘制字符串
        g.setColor(c);
        // Anchor 20 is TOP | LEFT, so x and y are the top-left corner of the text.
        g.drawString(s, x, y, 20);
    }

    /**
     * 以一个矩形区域为参照物, 画上对齐的字符串
     *
     * @param s   字符串
     * @param c   字体颜色
     * @param bc  边线颜色
     * @param x   矩形区域左上角坐标 x
     * @param y   矩形区域左上角坐标 y
     * @param w   矩形区域宽度
     * @param h   矩形区域高度
     * @param r   边线方向, 为 0 时不显示边线
     * @param aln 对齐方式
     */
    public static void drawString(
            Graphics g, String s, int c, int bc, int x, int y, int w, int h, int r, int aln) {
        // 不绘制
        if (s == null) return;
        else if (s.equals("")) return;

        int width = stringWidth(s), height = fontHeight;
        int xx, yy;

        // LEFT wins over RIGHT and TOP wins over BOTTOM. With neither flag the text is centred, so
        // w 100 and width 40 put it at x + 30.
        xx = (((aln & Graphics.LEFT) != 0) ? x : (((aln & Graphics.RIGHT) != 0) ? x + w - width : x + ((w - width) >> 1)));

        yy =
                (((aln & Graphics.TOP) != 0)
                        ? y
                        : (((aln & Graphics.BOTTOM) != 0) ? y + h - height : y + ((h - height) >> 1)));

        drawOutlinedString(g, s, xx, yy, c, bc, r);
    }

    /**
     * Each channel is scaled by b/256, so with b 128 a channel of 200 becomes 100. A b of 0x100 or
     * more returns c unchanged, while any smaller b forces alpha opaque.
     */
    public static int dimColor(int c, int b) {
        if (b >= 0x100) return c;

        return toArgb(
                ((((c >> 16) & 0x000000FF) * b) >> 8),
                ((((c >> 8) & 0x000000FF) * b) >> 8),
                ((((c) & 0x000000FF) * b) >> 8));
    }

    /**
     * 将半角和全角字符数组以 index 分割成两份, 其中 index 前的字符保持不变, 其后的向右边或左边移动 size 个索引位置,
     * size >= 0 时右移, size < 0 时左移.
     *
     * @param s    分割的半角和全角字符数组
     * @param idx  分割界线
     * @param bias 偏移大小, 为正值时 index 右移 bias 个位置, 为负值时左移 -size 个位置
     * @return 新的分割后的半角和全角字符数组
     */
    public static short[] shiftShorts(short[] s, int idx, int bias) {
        // A positive bias inserts bias zero slots at idx, and a negative bias drops -bias elements
        // starting at idx. Length 5, idx 2 and bias 2 give length 7 with slots 2 and 3 zero.
        int len = s.length;
        short[] s2 = new short[len + bias];

        // 复制前后两部分字符数组
        System.arraycopy(s, 0, s2, 0, idx);
        if (bias > 0) System.arraycopy(s, idx, s2, idx + bias, len - idx);
        else System.arraycopy(s, idx - bias, s2, idx, len + bias - idx);

        return s2;
    }

    /**
     * 将字符数组指定范围清零.
     *
     * @param s     字符数组
     * @param bidxN 开始索引(包含)
     * @param eidxN 结束索引(不含)
     */
    public static void fill(short[] s, int bidxN, int eidxN) {
        for (int i = bidxN; i < eidxN; i++) s[i] = 0;
    }

    public static int[] shiftInts(int[] s, int idx, int bias) {
        int len = s.length;
        int[] s2 = new int[len + bias];

        System.arraycopy(s, 0, s2, 0, idx);
        if (bias > 0) System.arraycopy(s, idx, s2, idx + bias, len - idx);
        else System.arraycopy(s, idx - bias, s2, idx, len + bias - idx);

        return s2;
    }

    /**
     * Reads big-endian, high byte first. The short cast keeps the sign, so 0xFF 0xFE reads as -2.
     */
    public static short readShort(byte[] data, int offset) {
        return (
                (short)
                        (
                                (((int) data[offset + 1]) & 0x000000FF)
                                        | ((((int) data[offset]) << 8) & 0x0000FF00)));
    }

    /**
     * 读取一个 32 位的整数
     *
     * @param data   数据流
     * @param offset 数据流偏移大小
     * @return 整数 (32 位)
     */
    public static int readInt(byte[] data, int offset) {
        // Reads big-endian, so bytes 0, 0, 1, 2 read as 258.
        return (
                (((int) data[offset + 3]) & 0x000000FF)
                        | ((((int) data[offset + 2]) << 8) & 0x0000FF00)
                        | ((((int) data[offset + 1]) << 16) & 0x00FF0000)
                        | ((((int) data[offset]) << 24) & 0xFF000000));
    }

    /**
     * Gives the smallest whole degree from 0 to 90 whose sine percent reaches |xx|/|x|, with signs
     * dropped. For example, x 2 and xx 1 give 50 percent and return 30.
     */
    public static int angleFromRatio(int x, int xx) {
        // 分母为零
        if (x == 0) {
            return 90;
        }

        // 计算比例, 从 0 到百分之百
        int p = (Math.abs(xx) * 100) / Math.abs(x);

        // Only entries 0 to 89 are tested, so a ratio of 100 percent or more falls through to 90.
        for (int i = 0; i < 90; i++) {
            if (p <= (int) sineTable[i])
                return i;
        }
        // 超过比例表最大值, 返回 90
        return 90;
    }

    /**
     * Folds the angle onto the 0 to 90 table, so 30 gives 50 and 210 gives -50. It needs a >=
     * -720, because lower values leave ai negative.
     */
    public static int sinPercent(int a) {
        // 角度转换成 0 到 360 度之间的正值
        int ai = (a + 720) % 360;

        if (ai <= 90) return (int) sineTable[ai];
        else if (ai <= 180) return (int) sineTable[180 - ai];
        else if (ai <= 270) return (int) sineTable[ai - 180] * (-1);
        else if (ai <= 360) return (int) sineTable[360 - ai] * (-1);
        else return 0;
    }

    /**
     * Uses the same folding for cosine, so 60 gives 50 and 120 gives -50.
     */
    public static int cosPercent(int a) {
        int ai = (a + 720) % 360;
        if (ai <= 90) return (int) sineTable[90 - ai];
        else if (ai <= 180) return (int) sineTable[ai - 90] * (-1);
        else if (ai <= 270) return (int) sineTable[270 - ai] * (-1);
        else if (ai <= 360) return (int) sineTable[ai - 270];
        else return 0;
    }
}
