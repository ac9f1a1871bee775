import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

// Writes the jar's resources from the readable sources in src/main/data (see RESOURCES.md).
// Usage: java src/build/MakeResources.java <data dir> <output dir>
public class MakeResources {
    static final String FONTS = "/usr/share/fonts/truetype/dejavu/";
    static final int LINE = 10, BASE = 8, SHEET = 128; // font line height, baseline row, sheet width
    static Path data;
    static File out;

    interface Body { void write(DataOutputStream d) throws IOException; }

    public static void main(String[] args) throws Exception {
        data = Paths.get(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        String[] texts = texts(lines("en.txt"));
        write("langs.utf8", d -> { d.writeShort(2); d.writeUTF("English"); d.writeUTF("EN"); });
        write("en.utf8", d -> { d.writeShort(texts.length); for (String t : texts) d.writeUTF(t); });
        font(texts[3]);
        images();
        short[] pos = shorts(lines("positions.txt"));
        write("positions.bin", d -> { d.writeShort(pos.length); for (short s : pos) d.writeShort(s); });
        ByteArrayOutputStream load = new ByteArrayOutputStream();
        for (short s : shorts(lines("load.txt"))) { load.write(s >> 8); load.write(s); }
        pack("load.bin", List.of(load.toByteArray()));
        pack("tutorials.bin", tutorials(lines("tutorial.txt")));
        write("theme.ton", d -> d.write(tone("C2 E2 G2 C3 G2 E2 C1")));
        write("ding.ton", d -> d.write(tone("A3")));
        write("win.ton", d -> d.write(tone("C3 E3 G3 C2")));
    }

    static List<String> lines(String name) throws IOException {
        List<String> r = new ArrayList<>();
        for (String l : Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8))
            if (!l.isBlank() && !l.startsWith("#")) r.add(l);
        return r;
    }

    static void write(String name, Body b) throws IOException {
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(out, name)))) { b.write(d); }
    }

    // "ID<TAB>text"; \n newline, \s space, \\ backslash, {N} variable N (char 1, then char N)
    static String[] texts(List<String> lines) {
        TreeMap<Integer, String> m = new TreeMap<>();
        for (String l : lines) {
            int tab = l.indexOf('\t');
            String s = l.substring(tab + 1);
            StringBuilder t = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\\' && i + 1 < s.length()) {
                    char e = s.charAt(++i);
                    t.append(e == 'n' ? '\n' : e == 's' ? ' ' : e);
                } else if (c == '{' && s.startsWith("}", i + 2) && Character.isDigit(s.charAt(i + 1))) {
                    t.append('\u0001').append((char) (s.charAt(i + 1) - '0'));
                    i += 2;
                } else t.append(c);
            }
            if (m.put(Integer.parseInt(l.substring(0, tab).trim()), t.toString()) != null)
                throw new IllegalArgumentException("duplicate text id: " + l);
        }
        String[] r = new String[m.lastKey() + 1];
        Arrays.fill(r, "");
        m.forEach((k, v) -> r[k] = v);
        return r;
    }

    static short[] shorts(List<String> lines) {
        List<Short> r = new ArrayList<>();
        for (String l : lines)
            for (String w : l.replaceAll("#.*", "").trim().split("\\s+"))
                if (!w.isEmpty()) r.add(Short.parseShort(w));
        short[] a = new short[r.size()];
        for (int i = 0; i < a.length; i++) a[i] = r.get(i);
        return a;
    }

    // int count, count int offsets from the file start, then per entry int size and its bytes
    static void pack(String name, List<byte[]> entries) throws IOException {
        write(name, d -> {
            int off = 4 + 4 * entries.size();
            d.writeInt(entries.size());
            for (byte[] e : entries) { d.writeInt(off); off += 4 + e.length; }
            for (byte[] e : entries) { d.writeInt(e.length); d.write(e); }
        });
    }

    static Font font(String file, String name, float size) {
        try {
            return Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + file)).deriveFont(size);
        } catch (Exception e) {
            return new Font(name, Font.PLAIN, Math.round(size));
        }
    }

    static BufferedImage image(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

    static Graphics2D crisp(BufferedImage im, Font f, int rgb) {
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        g.setColor(new Color(rgb));
        return g;
    }

    // Ink bounds {minX, minY, maxX, maxY} of s drawn at (32, 32), or null when blank
    static int[] ink(String s, Font f) {
        BufferedImage im = image(96, 64);
        crisp(im, f, 0xFFFFFF).drawString(s, 32, 32);
        int[] b = null;
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 96; x++)
                if (im.getRGB(x, y) >>> 24 != 0) {
                    if (b == null) b = new int[] {x, y, x, y};
                    b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y);
                    b[2] = Math.max(b[2], x); b[3] = Math.max(b[3], y);
                }
        if (b != null) for (int i = 0; i < 4; i++) b[i] -= 32;
        return b;
    }

    static void png(BufferedImage im, String name) throws IOException { ImageIO.write(im, "png", new File(out, name)); }

    // White glyphs of DejaVu Sans 9px in rows of LINE pixels; x past the sheet width wraps a row down
    static void font(String chars) throws IOException {
        Font f = font("DejaVuSans.ttf", "DejaVu Sans", 9);
        FontMetrics fm = crisp(image(1, 1), f, 0).getFontMetrics();
        int n = chars.length(), x = 0, row = 0;
        int[] adv = new int[n], shift = new int[n], at = new int[n];
        for (int i = 0; i < n; i++) {
            String c = chars.substring(i, i + 1);
            int[] b = ink(c, f);
            shift[i] = b == null ? 0 : Math.max(0, -b[0]);
            adv[i] = Math.max(fm.stringWidth(c), b == null ? 0 : b[2] + 1) + shift[i];
            if (x + adv[i] > SHEET) { x = 0; row++; }
            at[i] = row * SHEET + x;
            x += adv[i];
        }
        BufferedImage sheet = image(SHEET, (row + 1) * LINE);
        Graphics2D g = crisp(sheet, f, 0xFFFFFF);
        for (int i = 0; i < n; i++)
            g.drawString(chars.substring(i, i + 1), at[i] % SHEET + shift[i], at[i] / SHEET * LINE + BASE);
        png(sheet, "fontregular.png");
        int space = fm.charWidth(' ');
        write("fontregular.font", d -> {
            d.writeByte(1); d.writeByte(n); d.writeByte(LINE);
            d.writeByte(space); d.writeByte(space); d.writeByte(0);
            for (int i = 0; i < n; i++) { d.writeByte(adv[i]); d.writeShort(at[i]); }
        });
    }

    static void flat(String name, int w, int h, int argb) throws IOException {
        BufferedImage im = image(w, h);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) im.setRGB(x, y, argb);
        png(im, name);
    }

    static void images() throws IOException {
        flat("iplay.png", 128, 96, 0xFF203060);
        flat("menugradient.png", 128, 14, 0xFF304880);
        flat("more.png", 8, 5, 0xFFFFCC66);
        flat("less.png", 8, 5, 0xFFFFCC66);
        flat("selector.png", 16, 8, 0xFFFFCC66);
        flat("advisor.png", 22, 22, 0xFFC09060);
        flat("cardicon.png", 14, 10, 0xFF2040A0);
        flat("dealer.png", 7, 7, 0xFFFFFFFF);
        flat("uiboxbankroll.png", 16, 12, 0xFF202020);
        flat("uiboxblue.png", 38, 14, 0xFF2850A0);
        flat("uiboxgrey.png", 38, 14, 0xFF606060);
        flat("uiboxred.png", 38, 14, 0xFFA02828);
        flat("uiboxcamera.png", 26, 24, 0xFF404060);
        flat("cardback.png", 11, 14, 0xFF2040A0);
        flat("bgtable.png", 244, 64, 0xFF106030);
        flat("bgtiles.png", 96, 16, 0xFF0A1A2A);
        flat("bg.png", 16, 16, 0xFF0A0820);
        int[] faces = {0xFF806040, 0xFF608040, 0xFF406080, 0xFF804060, 0xFF808040, 0xFF408080};
        for (int i = 0; i < 6; i++) flat("player" + i + "static.png", 18, 18, faces[i]);
        BufferedImage dither = image(8, 8); // every other pixel black: a shade over the table
        for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) if (((x + y) & 1) == 0) dither.setRGB(x, y, 0xFF000000);
        png(dither, "dither.png");
        Font suit = font("DejaVuSans.ttf", "DejaVu Sans", 8);
        String[] suits = {"cardsclub", "\u2663", "cardsdiamond", "\u2666", "cardsheart", "\u2665", "cardsspade", "\u2660"};
        for (int i = 0; i < 8; i += 2) {
            int[] b = ink(suits[i + 1], suit);
            BufferedImage im = image(b[2] - b[0] + 1, b[3] - b[1] + 1);
            crisp(im, suit, i == 2 || i == 4 ? 0xD00000 : 0).drawString(suits[i + 1], -b[0], -b[1]);
            png(im, suits[i] + ".png");
        }
        ranks("bnum_en.png", 0);
        ranks("rnum_en.png", 0xD00000);
    }

    // 13 cells of 7x6, ranks 2..A top-left aligned above the suit mark; "10" narrower to fit
    static void ranks(String name, int rgb) throws IOException {
        Font f = font("DejaVuSansMono.ttf", "DejaVu Sans Mono", 7), ten = font("DejaVuSans.ttf", "DejaVu Sans", 7);
        BufferedImage im = image(13 * 7, 6);
        String r = "23456789TJQKA";
        for (int i = 0; i < 13; i++) {
            String s = i == 8 ? "10" : r.substring(i, i + 1);
            Font g = i == 8 ? ten : f;
            int[] b = ink(s, g);
            BufferedImage cell = image(7, 6);
            crisp(cell, g, rgb).drawString(s, -b[0], -b[1]);
            im.createGraphics().drawImage(cell, i * 7, 0, null);
        }
        png(im, name);
    }

    // One entry per "tutorial" line; see tutorial.txt for the commands
    static List<byte[]> tutorials(List<String> lines) throws IOException {
        List<byte[]> r = new ArrayList<>();
        ByteArrayOutputStream bytes = null;
        DataOutputStream d = null;
        for (String l : lines) {
            String[] w = l.replaceAll("#.*", "").trim().split("\\s+");
            String c = w[0];
            if (c.equals("tutorial")) {
                if (bytes != null) r.add(bytes.toByteArray());
                d = new DataOutputStream(bytes = new ByteArrayOutputStream());
                continue;
            }
            switch (c) {
                case "fold": d.writeByte(65); d.writeByte(70); d.writeByte(num(w[1])); break;
                case "bet": d.writeByte(65); d.writeByte(82); d.writeByte(num(w[1])); d.writeInt(num(w[2])); break;
                case "panel": d.writeByte(68); d.writeInt(num(w[1])); break;
                case "view": d.writeByte(70); d.writeByte(num(w[1])); break;
                case "cards": d.writeByte(72); d.writeByte(num(w[1])); d.writeByte(card(w[2])); d.writeByte(card(w[3])); break;
                case "hold": d.writeByte(73); break;
                case "setting": d.writeByte(82); d.writeByte(num(w[1])); d.writeShort(num(w[2])); break;
                case "chips": d.writeByte(83); d.writeByte(66); d.writeByte(num(w[1])); d.writeInt(num(w[2])); break;
                case "board": d.writeByte(83); d.writeByte(67); d.writeByte(num(w[1])); d.writeByte(card(w[2])); break;
                case "dealer": d.writeByte(83); d.writeByte(68); d.writeByte(num(w[1])); break;
                case "wait": d.writeByte(87); d.writeByte(num(w[1])); break;
                case "advisor": d.writeByte(99); d.writeByte(1); d.writeByte(w[1].equals("in") ? 1 : 0); break;
                default: throw new IllegalArgumentException("unknown tutorial command: " + l);
            }
        }
        if (bytes != null) r.add(bytes.toByteArray());
        return r;
    }

    static int num(String s) { return Integer.parseInt(s); }

    // "AS", "TD", "10H", "2C": rank 1 (two) .. 13 (ace) | suit << 4 (1 club, 2 diamond, 3 heart, 4 spade)
    static int card(String s) {
        int rank = "23456789TJQKA".indexOf(s.startsWith("10") ? 'T' : s.charAt(0)) + 1;
        int suit = "CDHS".indexOf(s.charAt(s.length() - 1)) + 1;
        if (rank < 1 || suit < 1) throw new IllegalArgumentException("bad card: " + s);
        return rank | suit << 4;
    }

    // A ringing tone in the smart messaging format: "C2" is note C, duration 2 (0 whole .. 5 1/32)
    static byte[] tone(String notes) {
        String[] ns = notes.split(" ");
        StringBuilder b = new StringBuilder();
        bits(b, 2, 8); bits(b, 0x25 << 1, 8);                   // two commands: tone programming, filler
        bits(b, 0x1D, 7); bits(b, 1, 3); bits(b, 0, 4); bits(b, 1, 8); // sound: basic song, no title, 1 pattern
        bits(b, 0, 9); bits(b, ns.length + 1, 8); bits(b, 2 << 2 | 1, 5); // pattern 0, no loop; scale 1
        for (String s : ns) bits(b, 1 << 9 | ("C D EF G A B".indexOf(s.charAt(0)) + 1) << 5 | (s.charAt(1) - '0') << 2, 12);
        while (b.length() % 8 != 0) b.append('0');
        bits(b, 0, 8);                                          // command end
        byte[] r = new byte[b.length() / 8];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(b.substring(i * 8, i * 8 + 8), 2);
        return r;
    }

    static void bits(StringBuilder b, int v, int len) {
        for (int i = len - 1; i >= 0; i--) b.append((char) ('0' + (v >> i & 1)));
    }
}
