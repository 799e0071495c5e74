import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A sprite sheet: rectangular modules cut from bank images, frames built from modules,
 * animations built from frames, and palettes. A sheet whose frames are glyphs is also a font.
 *
 * Everything is drawn a quarter turn clockwise: the game's 320 by 240 picture lies on the
 * 240 by 320 portrait screen, so a point (x, y) of the game lands on (screenWidth - y, x).
 *
 * Data handed to loadData, little-endian, as the resource archive holds it:
 *   u8  module count;  per module: u16 x, u16 y, u16 width, u16 height (a rectangle of the bank)
 *   u16 frame count;   per frame:  u8 part count; per part: u8 module, s16 dx, s16 dy, u8 flags
 *   u16 anim count;    per anim:   u8 step count; per step: u8 frame, s16 dx, s16 dy,
 *                                  u8 duration in 10 ms, u8 flags
 *   u8  palette count, u8 colours per palette; per palette and colour: u32 ARGB. Palette 0 holds
 *       the colours the bank images use; drawing with palette p paints colour i of palette 0 as
 *       colour i of palette p. A module with no bank image is filled with colour 0.
 *   u8  1 when a PNG image follows: u32 length, the PNG bytes (bank 0).
 * loadFrame(bank, data) takes a PNG for another bank. Flags: 1 mirrors left to right, 2 top to
 * bottom. A font maps character codes to glyph frames (setCharMap); "\\" and a digit in a text
 * switch to that palette, and "\\" with any other character is skipped.
 */
final class Sprite {
    /** Width of the portrait screen that the game's y axis runs across. */
    static int screenWidth = 240;
    /** Size of the text measured by the last setText. */
    static int textWidth;
    static int lineHeight;
    /** Line table left by the last layoutLines: count, then end, width and height of each line. */
    static short[] wrapBuffer;
    /** Per sheet kind, how many frame images a sheet of that kind keeps; index 5 is the default. */
    private static int[] slotValues = new int[6];
    private static int[] sharedBuffer;

    int[] modules;
    int[][] frameParts;
    /** First step of each animation in the step tables. */
    int[] animOffsets;
    int[] animSteps;
    byte[] frameIndices;
    int[] frameOffsetX;
    int[] frameOffsetY;
    int[] stepTimes;
    int[] stepFlags;
    int[][] palettes;
    /** Palette in use. */
    int palette;
    private Image[] banks = new Image[8];
    private int bank;
    private int kind = 5;
    private int builtPalettes;
    private Hashtable images = new Hashtable();
    private short[] charMap;
    /** Pixels between two lines of text. */
    int offsetY = 2;
    private int fontHeight;

    static void initDefaults() {
        for (int i = 0; i < 6; i++) {
            slotValues[i] = 0;
        }
    }

    static void setSlotValue(int slot, int value) {
        slotValues[slot] = value;
    }

    static void resetSlot(int slot) {
        slotValues[slot] = 0;
    }

    /** A scratch buffer that the loaders share. */
    static int[] allocBuffer() {
        if (sharedBuffer == null) {
            sharedBuffer = new int[256];
        }
        return sharedBuffer;
    }

    void loadData(byte[] data, int offset) {
        int[] p = {offset};
        int count = u8(data, p);
        modules = new int[count * 4];
        for (int i = 0; i < count * 4; i++) {
            modules[i] = u16(data, p);
        }
        count = u16(data, p);
        frameParts = new int[count][];
        for (int f = 0; f < count; f++) {
            int[] parts = new int[u8(data, p) * 4];
            for (int i = 0; i < parts.length; i += 4) {
                parts[i] = u8(data, p);
                parts[i + 1] = (short) u16(data, p);
                parts[i + 2] = (short) u16(data, p);
                parts[i + 3] = u8(data, p);
            }
            frameParts[f] = parts;
        }
        count = u16(data, p);
        animOffsets = new int[count];
        animSteps = new int[count];
        int start = p[0];
        int total = 0;
        for (int a = 0; a < count; a++) {
            int steps = u8(data, p);
            animOffsets[a] = total;
            animSteps[a] = steps;
            total += steps;
            p[0] += steps * 7;
        }
        frameIndices = new byte[total];
        frameOffsetX = new int[total];
        frameOffsetY = new int[total];
        stepTimes = new int[total];
        stepFlags = new int[total];
        p[0] = start;
        for (int a = 0; a < count; a++) {
            p[0]++;
            for (int s = animOffsets[a]; s < animOffsets[a] + animSteps[a]; s++) {
                frameIndices[s] = (byte) u8(data, p);
                frameOffsetX[s] = (short) u16(data, p);
                frameOffsetY[s] = (short) u16(data, p);
                stepTimes[s] = u8(data, p) * 10;
                stepFlags[s] = u8(data, p);
            }
        }
        count = u8(data, p);
        int colours = u8(data, p);
        palettes = new int[count][colours];
        for (int i = 0; i < count; i++) {
            for (int c = 0; c < colours; c++) {
                palettes[i][c] = u16(data, p) | u16(data, p) << 16;
            }
        }
        if (p[0] < data.length && u8(data, p) == 1) {
            int length = u16(data, p) | u16(data, p) << 16;
            banks[0] = Image.createImage(data, p[0], length);
        }
    }

    /** Takes the PNG of bank b. */
    void loadFrame(int b, byte[] png) {
        banks[b] = Image.createImage(png, 0, png.length);
        images.clear();
    }

    void selectBank(int b) {
        if (b >= 0 && b < banks.length && banks[b] != null && bank != b) {
            bank = b;
            images.clear();
        }
    }

    void setLayer(int kind) {
        this.kind = kind;
    }

    void setPalette(int p) {
        if (palettes != null && p >= 0 && p < palettes.length) {
            palette = p;
        }
    }

    /** Marks palette p to be prepared by build. */
    void addRegion(int p, int unused, int from, int to) {
        builtPalettes |= 1 << p;
    }

    /** Prepares the frame images of every marked palette. */
    void build() {
        int current = palette;
        for (int p = 0; p < 16; p++) {
            if (hasSlot(p) && palettes != null && p < palettes.length) {
                palette = p;
                for (int f = 0; f < frameParts.length; f++) {
                    frameImage(f);
                }
            }
        }
        palette = current;
    }

    boolean hasSlot(int p) {
        return (builtPalettes & 1 << p) != 0;
    }

    void clearSlot(int p, int unused) {
        builtPalettes &= ~(1 << p);
        for (int f = 0; f < frameParts.length; f++) {
            images.remove(new Integer(f << 4 | p));
        }
    }

    void releaseImage(int b, int frame) {
        for (int p = 0; p < 16; p++) {
            images.remove(new Integer(frame << 4 | p));
        }
    }

    void release() {
        images.clear();
        banks = new Image[8];
    }

    int frameCount() {
        return frameParts.length;
    }

    int animationCount() {
        return animOffsets.length;
    }

    /** Frame shown at step s of animation a, or -1 past its last step. */
    int frameAt(int a, int s) {
        return s < animSteps[a] ? frameIndices[animOffsets[a] + s] & 0xff : -1;
    }

    int frameFlags(int a, int s) {
        return stepFlags[animOffsets[a] + s];
    }

    int countTiles(int f) {
        return frameParts[f].length >> 2;
    }

    /** Rectangle x, y, width, height of part n of frame f, relative to the frame's origin. */
    void fillTiles(int f, int n, int[] rect, int unused) {
        int[] parts = frameParts[f];
        int m = parts[n * 4] * 4;
        rect[0] = parts[n * 4 + 1];
        rect[1] = parts[n * 4 + 2];
        rect[2] = modules[m + 2];
        rect[3] = modules[m + 3];
    }

    int frameLeft(int f) {
        return bounds(f, 0);
    }

    int frameTop(int f) {
        return bounds(f, 1);
    }

    int frameWidth(int f) {
        return bounds(f, 2) - bounds(f, 0);
    }

    int frameHeight(int f) {
        return bounds(f, 3) - bounds(f, 1);
    }

    private int bounds(int f, int edge) {
        int[] parts = frameParts[f];
        int result = 0;
        for (int i = 0; i < parts.length; i += 4) {
            int m = parts[i] * 4;
            int v = edge == 0 ? parts[i + 1] : edge == 1 ? parts[i + 2]
                    : edge == 2 ? parts[i + 1] + modules[m + 2] : parts[i + 2] + modules[m + 3];
            if (i == 0 || (edge < 2 ? v < result : v > result)) {
                result = v;
            }
        }
        return result;
    }

    /**
     * Frame f in the current bank and the given palette, already turned for the portrait screen.
     */
    Image createImage(int f, int p) {
        int current = palette;
        palette = p;
        Image image = frameImage(f);
        palette = current;
        return image;
    }

    private Image frameImage(int f) {
        Integer key = new Integer(f << 4 | palette);
        Image image = (Image) images.get(key);
        if (image != null) {
            return image;
        }
        int left = frameLeft(f);
        int top = frameTop(f);
        int w = Math.max(1, frameWidth(f));
        int h = Math.max(1, frameHeight(f));
        int[] pixels = new int[w * h];
        int[] parts = frameParts[f];
        for (int i = 0; i < parts.length; i += 4) {
            int m = parts[i] * 4;
            int mw = modules[m + 2];
            int mh = modules[m + 3];
            int[] src = new int[mw * mh];
            if (banks[bank] != null) {
                banks[bank].getRGB(src, 0, mw, modules[m], modules[m + 1], mw, mh);
            } else {
                for (int k = 0; k < src.length; k++) {
                    src[k] = palettes[0][0];
                }
            }
            for (int y = 0; y < mh; y++) {
                for (int x = 0; x < mw; x++) {
                    int sx = (parts[i + 3] & 1) != 0 ? mw - 1 - x : x;
                    int sy = (parts[i + 3] & 2) != 0 ? mh - 1 - y : y;
                    int c = recolour(src[sy * mw + sx]);
                    if (c >>> 24 != 0) {
                        pixels[(parts[i + 2] - top + y) * w + parts[i + 1] - left + x] = c;
                    }
                }
            }
        }
        int[] turned = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                turned[x * h + (h - 1 - y)] = pixels[y * w + x];
            }
        }
        image = Image.createRGBImage(turned, h, w, true);
        if (images.size() >= Math.max(16, slotValues[kind])) {
            images.clear();
        }
        images.put(key, image);
        return image;
    }

    private int recolour(int c) {
        if (palette == 0 || palettes == null) {
            return c;
        }
        int[] from = palettes[0];
        for (int i = 0; i < from.length; i++) {
            if (from[i] == c) {
                return palettes[palette][i];
            }
        }
        return c;
    }

    /**
     * Draws frame f with its origin at (x, y); flags mirror it as in the data.
     */
    void drawFrame(Graphics g, int f, int x, int y, int flags, int unusedA, int unusedB) {
        if (f < 0 || f >= frameParts.length || frameParts[f].length == 0) {
            return;
        }
        int left = (flags & 1) != 0 ? -frameWidth(f) - frameLeft(f) : frameLeft(f);
        int top = (flags & 2) != 0 ? -frameHeight(f) - frameTop(f) : frameTop(f);
        // In the turned picture a left-right mirror of the game flips top to bottom, and the
        // other way round.
        int transform = (flags & 3) == 3 ? 3 : (flags & 1) != 0 ? 1 : (flags & 2) != 0 ? 2 : 0;
        g.drawRegion(frameImage(f), 0, 0, frameHeight(f), frameWidth(f), transform,
                screenWidth - (y + top) - frameHeight(f), x + left, Graphics.TOP | Graphics.LEFT);
    }

    // ---- fonts ----

    void setCharMap(short[] map) {
        charMap = map;
        fontHeight = 0;
        for (int i = 0; i < map.length; i++) {
            if (map[i] >= 0) {
                fontHeight = Math.max(fontHeight, frameHeight(map[i]));
            }
        }
    }

    private int glyph(char c) {
        return charMap != null && c < charMap.length ? charMap[c] : -1;
    }

    int charWidth(char c) {
        int f = glyph(c);
        return f < 0 ? 0 : frameWidth(f) + 1;
    }

    /** Pixels between two lines of text. */
    int getWidth() {
        return offsetY;
    }

    int getHeight() {
        return fontHeight;
    }

    int getTotalHeight() {
        return fontHeight + offsetY;
    }

    int getAscent() {
        return fontHeight - fontHeight / 4;
    }

    int getDescent() {
        return fontHeight / 4;
    }

    private int width(String text, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                i++;
            } else {
                w += charWidth(c);
            }
        }
        return w;
    }

    /**
     * Measures the text, broken at its newlines, into textWidth and lineHeight.
     */
    void setText(String text, short[] lines) {
        short[] table = layoutLines(text, 0, false);
        textWidth = 0;
        for (int i = 0; i < table[0]; i++) {
            textWidth = Math.max(textWidth, table[i * 3 + 2]);
        }
        lineHeight = table[0] * getTotalHeight() - offsetY;
    }

    /**
     * Breaks the text into lines no wider than width (0 for no limit), at spaces where it can,
     * and returns the line table: count, then end, width and height of each line.
     */
    short[] layoutLines(String text, int width, boolean unused) {
        if (text == null) {
            text = "";
        }
        short[] table = new short[1 + 3 * (text.length() + 1)];
        int start = 0;
        int n = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            if (width > 0 && width(text, start, end) > width) {
                int fit = start;
                for (int i = start + 1; i <= end; i++) {
                    if (width(text, start, i) > width) {
                        break;
                    }
                    fit = i;
                }
                int space = text.lastIndexOf(' ', fit);
                end = space > start ? space : Math.max(fit, start + 1);
            }
            table[n * 3 + 1] = (short) end;
            table[n * 3 + 2] = (short) width(text, start, end);
            table[n * 3 + 3] = (short) fontHeight;
            n++;
            if (end >= text.length()) {
                break;
            }
            start = end < text.length() && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
        }
        table[0] = (short) n;
        wrapBuffer = table;
        return table;
    }

    /** The text with newlines where layoutLines breaks it. */
    String wrapText(String text, int width) {
        short[] lines = layoutLines(text, width, false);
        StringBuffer out = new StringBuffer();
        int start = 0;
        for (int i = 0; i < lines[0]; i++) {
            if (i > 0) {
                out.append('\n');
            }
            out.append(text.substring(start, lines[i * 3 + 1]));
            start = lines[i * 3 + 1];
            if (start < text.length() && (text.charAt(start) == '\n' || text.charAt(start) == ' ')) {
                start++;
            }
        }
        return out.toString();
    }

    void drawText(Graphics g, String text, int x, int y, int anchor) {
        if (text != null) {
            drawText(g, text, x, y, anchor, 0, text.length());
        }
    }

    /** Draws characters from to end of the text, with its lines broken at newlines. */
    void drawText(Graphics g, String text, int x, int y, int anchor, int from, int end) {
        short[] lines = layoutLines(text.substring(from, end), 0, false);
        drawLines(g, text.substring(from, end), lines, x, y, 0, lines[0], anchor, -1);
    }

    /**
     * Draws count lines of the table from line first; the anchor places the block as
     * Graphics anchors do.
     */
    void drawLines(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor, int unused) {
        if (text == null || lines == null) {
            return;
        }
        count = Math.max(0, Math.min(count, lines[0] - first));
        int step = getTotalHeight();
        int height = count * step - offsetY;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        int current = palette;
        int start = first == 0 ? 0 : lines[(first - 1) * 3 + 1];
        for (int l = first; l < first + count; l++) {
            int end = lines[l * 3 + 1];
            while (start < end && (text.charAt(start) == '\n' || (l > first && text.charAt(start) == ' '))) {
                start++;
            }
            int lx = x;
            // The skipped characters are not drawn, so the line is placed by the width of the rest.
            if ((anchor & Graphics.RIGHT) != 0) {
                lx -= width(text, start, end);
            } else if ((anchor & Graphics.HCENTER) != 0) {
                lx -= width(text, start, end) >> 1;
            }
            for (int i = start; i < end; i++) {
                char c = text.charAt(i);
                if (c == '\\' && i + 1 < end) {
                    char next = text.charAt(++i);
                    if (next >= '0' && next <= '9') {
                        setPalette(next - '0');
                    }
                    continue;
                }
                int f = glyph(c);
                if (f >= 0) {
                    drawFrame(g, f, lx, y + fontHeight, 0, 0, 0);
                }
                lx += charWidth(c);
            }
            start = end;
            y += step;
        }
        palette = current;
    }

    private static int u8(byte[] d, int[] p) {
        return d[p[0]++] & 0xff;
    }

    private static int u16(byte[] d, int[] p) {
        return u8(d, p) | u8(d, p) << 8;
    }
}
