// Makes the bitmap font and the images that DialogManager draws, in src/main/resources:
//   /fd.hy, /fst.hy  12x12 1-bit glyphs of ASCII and of every character in the string literals of
//                    src/main/java/*.java and in the scripts src/main/resources/**/*.txt, with the
//                    GB2312 table (layouts: DialogManager.loadFont/loadCharTable, big-endian)
//   /mf.hy           an empty blob table (count 0)
//   /num_s.png /num_m.png /num_mid.png /num_big.png /num_l.png  digit strips for digitImages[0..4]
//   /h/<n>.png /zhe.png /chibi.png  blank placeholders, made only where missing
// Glyphs: ASCII from misc-fixed 6x12 (xfonts-base), the rest from WenQuanYi Bitmap Song 12px
// (xfonts-wqy); digits: DejaVu Sans Bold (fonts-dejavu-core). Regenerate from the project root, JDK 17:
//   java tools/FontGen.java
import java.awt.*;
import java.awt.font.FontRenderContext;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.ByteOrder;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;

public class FontGen {
    static final Path RES = Paths.get("src/main/resources");
    /**
     * b is the whole font file in little-endian order; t maps a PCF table type to its byte offset
     * in b.
     */
    record Pcf(ByteBuffer b, int[] t) {}

    public static void main(String[] args) throws Exception {
        // characters used by the game's strings
        TreeSet<Character> used = new TreeSet<>();
        java.util.List<Path> files = new ArrayList<>();
        for (Path root : new Path[] {Paths.get("src/main/java"), RES})
            try (var w = Files.walk(root)) { w.filter(p -> p.toString().endsWith(".java") || p.toString().endsWith(".txt")).forEach(files::add); }
        for (Path p : files) {
            String s = unescape(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
            // Script files count every character they contain, since all of their text may be
            // shown.
            if (p.toString().endsWith(".txt")) { for (char c : s.toCharArray()) used.add(c); continue; }
            for (int i = 0; i < s.length(); i++) {       // keep string and char literals, skip comments
                char c = s.charAt(i);
                // A line comment is skipped up to its newline; with no newline the file ends
                // there.
                if (s.startsWith("//", i)) { i = s.indexOf('\n', i); if (i < 0) break; }
                else if (s.startsWith("/*", i)) i = s.indexOf("*/", i + 2) + 1;
                else if (c == '"' || c == '\'')
                    for (i++; s.charAt(i) != c; i++) { if (s.charAt(i) == '\\') i++; else used.add(s.charAt(i)); }
            }
        }
        // DialogManager.getGb2312CharIndex: row = lead byte - base; base 176 (0xB0) leaves out the punctuation rows
        Matcher bm = Pattern.compile("id3 = id - (\\d+);").matcher(Files.readString(Paths.get("src/main/java/DialogManager.java")));
        // The row base is read from DialogManager's own source so the table rows match its lookup
        // arithmetic; 176 is used if the pattern is not found.
        int base = bm.find() ? Integer.parseInt(bm.group(1)) : 176;

        Pcf fixed = readPcf(new GZIPInputStream(new FileInputStream("/usr/share/fonts/X11/misc/6x12.pcf.gz")));
        Pcf wqy = readPcf(new FileInputStream("/usr/share/fonts/X11/misc/wenquanyi_9pt.pcf"));
        ByteArrayOutputStream glyphs = new ByteArrayOutputStream();
        // Codes 32 to 126 give indices 0 to 94; codes 127, 128 and 129 pass -1 and get blank
        // glyphs. That makes 98 entries, which is why CJK indices start at 98.
        for (int c = 32; c < 128 + 2; c++) glyphs.write(glyph(fixed, c < 127 ? c : -1), 0, 24);   // 0..94 ASCII, 95 DEL, 96 TAB, 97 LF
        CharsetEncoder gb = Charset.forName("GB2312").newEncoder();
        TreeMap<Integer, Character> byCode = new TreeMap<>();
        StringBuilder notGb = new StringBuilder(), low = new StringBuilder(), noGlyph = new StringBuilder();
        for (char c : used) {
            // Characters below 128 are already covered by the ASCII glyphs.
            if (c < 128) continue;
            if (!gb.canEncode(c)) { notGb.append(c); continue; }
            ByteBuffer b = gb.encode(CharBuffer.wrap(new char[] {c}));
            // The two GB2312 bytes form one 16-bit code with the lead byte high: lead 0xB0 with
            // second byte 0xA1 gives 0xB0A1.
            int code = (b.get(0) & 0xff) << 8 | (b.get(1) & 0xff);
            // Characters whose lead byte is below the base have no row in the table, so they are
            // only reported.
            if ((code >> 8) < base) low.append(c);
            else if (glyphIndex(wqy, c) < 0) noGlyph.append(c);
            else byCode.put(code, c);
        }
        // Rows run from the base up to lead byte 0xF7; with base 176 that is 72 rows.
        int rows = 0xF8 - base;
        int[] count = new int[rows];
        for (int code : byCode.keySet()) count[(code >> 8) - base]++;
        DataOutputStream fst = new DataOutputStream(new FileOutputStream(RES.resolve("fst.hy").toFile()));
        fst.writeShort(rows);
        int n = 0;
        // For each row, fst gets the count and then the running glyph numbers; n runs on across
        // rows, so the numbers count the CJK glyphs from 0 in code order.
        for (int r = 0; r < rows; r++) {
            fst.writeShort(count[r]);
            for (int k = 0; k < count[r]; k++) fst.writeShort(n++);
        }
        fst.writeShort(byCode.size());
        // Each entry is the column within its row (second byte minus 0xA1), and the glyph bytes
        // are appended in the same order.
        for (int code : byCode.keySet()) { fst.writeShort((code & 0xff) - 0xA1); glyphs.write(glyph(wqy, byCode.get(code)), 0, 24); }
        fst.writeShort(rows);
        // Prefix sums give each row's first glyph number: counts 3, 0, 2 give starts 0, 3, 3.
        for (int r = 0, s = 0; r < rows; s += count[r++]) fst.writeShort(s);
        fst.close();
        DataOutputStream fd = new DataOutputStream(new FileOutputStream(RES.resolve("fd.hy").toFile()));
        // The count covers the 98 ASCII-side glyphs plus the CJK ones; DataOutputStream writes it
        // big-endian, followed by the raw 24-byte glyphs.
        fd.writeInt(98 + byCode.size());
        glyphs.writeTo(fd);
        fd.close();
        // Two zero bytes read as a short count of 0.
        Files.write(RES.resolve("mf.hy"), new byte[2]);
        System.out.println("glyphs: 98 + " + byCode.size() + " (GB2312 row base " + base + ")");
        System.out.println("not in GB2312: " + notGb + "\nunreachable rows < base: " + low + "\nno glyph in font: " + noGlyph);

        strip("num_s.png", 5, 7, true);     // digitImages[0]
        strip("num_m.png", 10, 17, false);  // digitImages[1]
        strip("num_mid.png", 6, 8, true);   // digitImages[2]
        strip("num_big.png", 18, 26, false);// digitImages[3]
        strip("num_l.png", 10, 20, false);  // digitImages[4]

        // placeholders: portraits named in Hero.dialogueTable column 2, the discount badge, the chibi
        String hero = Files.readString(Paths.get("src/main/java/Hero.java"));
        // Only the dialogueTable initializer is searched, up to the first "};" after its name.
        hero = hero.substring(hero.indexOf("dialogueTable"), hero.indexOf("};", hero.indexOf("dialogueTable")));
        // Matches each three-string row and captures the third string when it is all digits, the
        // portrait number.
        Matcher m = Pattern.compile("\\{\"[^\"]*\",\\s*\"[^\"]*\",\\s*\"(\\d+)\"\\}").matcher(unescape(hero));
        Files.createDirectories(RES.resolve("h"));
        while (m.find()) blank("h/" + m.group(1) + ".png", 80, 96);
        blank("zhe.png", 20, 20);
        blank("chibi.png", 32, 32);
    }

    static String unescape(String s) {
        // Java allows several u's in a Unicode escape, hence u+; quoteReplacement keeps a produced
        // backslash or dollar sign literal.
        return Pattern.compile("\\\\u+([0-9a-fA-F]{4})").matcher(s).replaceAll(r -> Matcher.quoteReplacement("" + (char) Integer.parseInt(r.group(1), 16)));
    }

    // X11 PCF font; t[type] = offset of table type (4 metrics, 8 bitmaps, 32 encodings)
    static Pcf readPcf(InputStream in) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        int[] t = new int[512];
        // The table count is at offset 4, followed by 16-byte entries of type, format, size and
        // offset; only type and offset are kept. Types are single-bit flags, so 512 slots hold
        // them.
        for (int i = 0, n = b.getInt(4); i < n; i++) t[b.getInt(8 + 16 * i)] = b.getInt(20 + 16 * i);
        return new Pcf(b, t);
    }

    static ByteBuffer table(Pcf f, int type) {
        int at = f.t[type], format = f.b.getInt(at);
        // Every table starts with its own format word, whose bit 2 selects big-endian; the slice
        // begins after that word, so the offsets used on it are table-relative minus 4.
        return f.b.duplicate().position(at + 4).slice().order((format & 4) != 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    static int glyphIndex(Pcf f, int c) {
        ByteBuffer e = table(f, 32);
        // The encodings table holds min and max of byte 2, then of byte 1, a default char, and
        // from offset 10 the glyph index array.
        int min2 = e.getShort(0), max2 = e.getShort(2), min1 = e.getShort(4), max1 = e.getShort(6);
        // The character is split into its high byte (row) and low byte; an ASCII character has row
        // 0.
        int b1 = c >> 8, b2 = c & 0xff;
        if (b1 < min1 || b1 > max1 || b2 < min2 || b2 > max2) return -1;
        // The array is row-major over the byte-1 by byte-2 ranges; 0xffff marks a code with no
        // glyph.
        int g = e.getShort(10 + 2 * ((b1 - min1) * (max2 - min2 + 1) + b2 - min2)) & 0xffff;
        return g == 0xffff ? -1 : g;
    }

    // 24 bytes: 12 rows of 2 bytes, bit 7 of byte 0 = left pixel, baseline under row 9; blank for a missing character
    static byte[] glyph(Pcf f, int c) {
        byte[] out = new byte[24];
        int g = c < 0 ? -1 : glyphIndex(f, c);
        if (g < 0) return out;
        // The format words are read from the little-endian file buffer, since the PCF format field
        // itself is always little-endian.
        int mf = f.b.getInt(f.t[4]), bf = f.b.getInt(f.t[8]);
        ByteBuffer mt = table(f, 4), bt = table(f, 8);
        int lsb, rsb, asc, desc;
        // Compressed metrics (bit 0x100) are 5 bytes each after a 2-byte count, biased by 0x80;
        // uncompressed ones are 12 bytes of shorts after a 4-byte count. Both are ordered lsb,
        // rsb, width, ascent and descent, and width is skipped.
        if ((mf & 0x100) != 0) { int o = 2 + 5 * g; lsb = (mt.get(o) & 0xff) - 0x80; rsb = (mt.get(o + 1) & 0xff) - 0x80; asc = (mt.get(o + 3) & 0xff) - 0x80; desc = (mt.get(o + 4) & 0xff) - 0x80; }
        else { int o = 4 + 12 * g; lsb = mt.getShort(o); rsb = mt.getShort(o + 2); asc = mt.getShort(o + 6); desc = mt.getShort(o + 8); }
        // The bitmap table holds the glyph count, one offset per glyph and four 4-byte bitmap
        // sizes, and then the data that each offset points into.
        int glyphCount = bt.getInt(0), data = 4 + 4 * glyphCount + 16 + bt.getInt(4 + 4 * g);
        // Rows are padded to 1 << (format & 3) bytes: width 12 with padding 1 gives (12 + 7) / 8 =
        // 2 bytes, and with padding 4 gives (12 + 31) / 32 * 4 = 4 bytes.
        int pad = 1 << (bf & 3), rowBytes = (rsb - lsb + 8 * pad - 1) / (8 * pad) * pad;
        // An ascent of 10 puts the glyph's top at row 0 and its baseline under row 9.
        int top = 10 - asc;
        for (int y = 0; y < asc + desc; y++)
            for (int x = 0; x < rsb - lsb; x++) {
                int b = bt.get(data + y * rowBytes + x / 8) & 0xff;
                // Format bit 3 selects most-significant-bit-first order within each byte.
                boolean on = (bf & 8) != 0 ? (b & 0x80 >> (x & 7)) != 0 : (b & 1 << (x & 7)) != 0;
                int cx = x + lsb, cy = y + top;
                // Pixels that fall outside the 12x12 cell are dropped.
                if (on && cx >= 0 && cx < 12 && cy >= 0 && cy < 12) out[cy * 2 + cx / 8] |= 0x80 >> (cx & 7);
            }
        return out;
    }

    // cells 0-9 digits, 10 '/', 11 '+', 12 '-', 13 'x'; white with a dark outline
    static final String SYMS = "0123456789/+-x";
    /**
     * Each entry is 5 rows of 3 pixels read row by row, one for each symbol of SYMS in order.
     */
    static final String[] TINY = {"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
        "111100111001111", "111100111101111", "111001001010010", "111101111101111", "111101111001111",
        "001001010100100", "000010111010000", "000000111000000", "000101010101000"};

    static void strip(String name, int w, int h, boolean tiny) throws Exception {
        // The strip holds 14 cells of w x h, one for each symbol of SYMS.
        BufferedImage img = new BufferedImage(w * 14, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Font f = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf")).deriveFont(100f);
        FontRenderContext frc = new FontRenderContext(null, true, true);
        Rectangle2D r0 = f.createGlyphVector(frc, "0").getOutline().getBounds2D();
        // The scale makes "0" fill its cell less a 3-pixel margin, which leaves room for the
        // 2-pixel outline.
        double sx = (w - 3) / r0.getWidth(), sy = (h - 3) / r0.getHeight();
        for (int i = 0; i < 14; i++) {
            Shape s;
            if (tiny) {   // 3x5 pixel digits
                Area a = new Area();
                for (int p = 0; p < 15; p++)
                    if (TINY[i].charAt(p) == '1') a.add(new Area(new Rectangle(i * w + 1 + p % 3, 1 + p / 3, 1, 1)));
                s = a;
            } else {
                Shape o = f.createGlyphVector(frc, SYMS.substring(i, i + 1)).getOutline();
                Rectangle2D b = o.getBounds2D();   // as wide and tall as "0" at most, centred in the cell
                AffineTransform t = AffineTransform.getTranslateInstance(i * w + w / 2.0, h / 2.0);
                // Each symbol takes the smaller of the "0" scale and its own fit, so a wide '/' or
                // '-' stays inside the cell.
                t.scale(Math.min(sx, (w - 3) / b.getWidth()), Math.min(sy, (h - 3) / b.getHeight()));
                t.translate(-b.getCenterX(), -b.getCenterY());
                s = t.createTransformedShape(o);
            }
            // Antialiasing is off for the tiny digits so that their single pixels stay sharp.
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, tiny ? RenderingHints.VALUE_ANTIALIAS_OFF : RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(0x3a2410));
            g.setStroke(new BasicStroke(2f));
            // The outline is drawn before the fill, so the white covers the inner half of the
            // stroke.
            g.draw(s);
            g.setColor(Color.WHITE);
            g.fill(s);
        }
        ImageIO.write(img, "png", RES.resolve(name).toFile());
    }

    static void blank(String name, int w, int h) throws IOException {
        File f = RES.resolve(name).toFile();
        // An existing file is left unchanged.
        if (!f.exists()) ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", f);
    }
}
