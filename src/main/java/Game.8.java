/*
 * Draws the text UI on a 176-pixel-wide screen and keeps session state, all in static fields that
 * every caller shares. Strings are looked up by id: ids below -1 index stringTable and the rest
 * come from getCachedString. They are measured and wrapped with widgets[23] and drawn as speech
 * boxes whose borders and tails come from widgets[11]. Inline icon markers of the form \[n] are
 * sized against the '·' glyph, so layout leaves room for icons from widgets[4]. Drawing helpers
 * write through screenGraphics, which must be set first, and resetState must run before labels
 * read stringTable.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all helpers share one set of state no matter how many Game instances
 * exist.
 */
public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable {
    private static int[][] tileMap;
    private static int[] tileIndices;
    private static int[][] tileLayers;
    private static boolean isDragging;
    private static int bonusLevel;
    private static boolean hardMode;
    private static int defeatFlag;
    private static int pendingAction;
    private static int roundCount;
    private static Unit activeHud;
    public static String helpText;
    public static boolean canRepaint;
    private static boolean[][] buttonEnabled;
    private static boolean[][] cellFlags;
    private static Unit activeMenu;
    private static int bestTimeEasy;
    private static int bestTimeMedium;
    private static int bestTimeHard;
    private static int activeMask;
    private static Unit bitmapCache;
    static int busyTimer;
    private static Image cursorImage;
    private static boolean blinkPaused;
    private static Image[] icons;
    /**
     * Slot 4 supplies icon frames for text markers, slot 11 supplies box borders, tails and
     * buttons, and slot 23 measures and draws text.
     */
    public static Node[] widgets;
    private static int lastHoverSlot;
    private static int lastPressSlot;
    private static int dialogTimer;
    public static boolean vibrationEnabled;
    public static boolean hasDialogQueued;
    private static String[] menuLabels;
    private static int[][] menuItemData;
    public static int pendingObject;
    public static int dialogFlags;
    private static boolean cheatDone;
    public static Sprite[] buttons;
    public static int bonusScore;
    private static boolean isFadeIn;
    private static boolean bonusFlag;
    private static boolean stageCleared;
    public static int barMode;
    private static int dragStartX;
    private static int dragStartY;
    private static boolean deferredReset;
    /**
     * Holds 30 rows of 10; resetState fills every cell with -1 to mark it empty.
     */
    private static int[][] grid;
    private static boolean isTalkable;
    private static int[] choiceYOffsets;
    public static int coins;
    /**
     * Indexed by the negation of a label id below -1, so id -3 reads entry 3; resetState creates
     * it with 300 entries.
     */
    public static String[] stringTable;
    private static int dragStartX2;
    private static int dragStartY2;
    public static boolean isKeyLocked;
    public static boolean dialogActive;
    public static int bestScore;
    private static int comboCount2;
    private static int hitCount2;
    private static int hudState;
    private static int stepCount;
    private static boolean[] levelFlags;
    private static int lastPressed;
    private static int defaultChoice;
    private static int overrideChoice;
    public static boolean initialized;
    public static int currentScreen;
    private static boolean animating;
    private static boolean hasOverlay;
    private static int overlayColor;
    private static int animFrame;
    private static int elapsedTicks;
    public static int currentRound;
    /**
     * Target of all drawing here; it starts null, so it must be assigned before any draw helper
     * runs.
     */
    public static Graphics screenGraphics = null;
    /**
     * Stands for 1.0 in the 8-bit fixed-point format used here; half of it, 128, is added before a
     * right shift by 8 to round to nearest.
     */
    static final int cellSize = 256;

    // Fits the layout of the given text to the icon markers ("\[n]") it contains.
    private static String wrapText(Node a, String text, int maxBytes) {
        // Null and empty text come back unchanged without touching any widget.
        if (text == null) {
            return text;
        }
        if (text.equals("")) {
            return text;
        }

        int closeIdx = text.indexOf("\\[");
        int iconW;
        iconW = a.measure('·');
        // Width of one '·' in 8.8 fixed point, like the icon width below; a zero width skips
        // marker handling entirely.
        int charW = iconW << 8;
        String ret = "";

        // results[0] holds the line count and results[i*3+1] the end offset of line i; only that
        // entry of each triple is read or changed here.
        short[] results = layoutText(a, expandMarkers(a, text), maxBytes, 0);

        short start = 0;
        int pos;

        if (closeIdx != -1 && charW > 0) {
            int ww, idx, code, repeats;
            for (int i = 0; i < results[0]; i++) {
                int end = results[i * 3 + 1];
                // Handles every marker that starts before the current line's end; end is reread
                // after each shift because the shift moves it.
                while (closeIdx != -1 && closeIdx < end) {
                    // A marker with no closing ']' or a non-numeric code makes substring or
                    // parseInt throw out of this method.
                    idx = text.indexOf(']', closeIdx + 2);
                    code = Integer.parseInt(text.substring(closeIdx + 2, idx));
                    // A code above frameCount() falls back to icon 0, and so does a code whose
                    // first frame has zero length.
                    if (widgets[4].frameCount() < code) {
                        code = 0;
                    }
                    if (widgets[4].frameLength(
                            pos = widgets[4].frameIndex(code, 0))
                            == 0) {
                        pos = widgets[4].frameIndex(0, 0);
                    }

                    ww = widgets[4].frameWidth(pos);

                    ww <<= 8;
                    // Placeholder count is one plus the icon width over the '·' width, rounded by
                    // adding 128 before the shift; an icon 3.4 dots wide gives 1 + 3 = 4.
                    repeats = 1 + ((fixedDiv(ww, charW) + (cellSize >> 1)) >> 8);
                    // Every end from line i onward moves by the marker's real length minus its
                    // placeholder count; for "\[12]" (5 characters) with 4 placeholders each end
                    // grows by 1, so it indexes the raw text.
                    for (int j = i; j < results[0]; j++) {
                        results[j * 3 + 1] -= repeats;
                        results[j * 3 + 1] += idx - closeIdx + 1;
                    }
                    closeIdx = text.indexOf("\\[", idx + 1);
                    end = results[i * 3 + 1];
                }
            }
        }

        // Rebuilds the string line by line, adding a newline before every line but the first
        // unless that line already starts with one; a start at or past the text end still gets the
        // newline.
        for (int i = 0; i < results[0]; i++) {
            if (start != 0 && (start >= text.length() || text.charAt(start) != '\n')) {
                ret += "\n";
            }
            // Lines are consecutive slices of text, so the markers themselves stay in the returned
            // string.
            ret += text.substring(start, results[i * 3 + 1]);
            start = results[i * 3 + 1];
        }

        return ret;
    }

    /**
     * Rebuilds fr's list from its first chunk as a single frame, but leaves any node whose
     * holdCount is above 1 untouched.
     */
    private static void prepareSprite(Node fr, int color, int maxColors) {
        if (fr.holdCount > 1) {
            return;
        }
        int frames = 1;

        fr.clear();
        fr.setupList(4, (int[]) fr.getChunk(0), frames);
    }

    // Converts 0xRRGGBB into packed hue (9 bits), saturation and value (8 bits each).
    private static int rgbToHsv(int pixel) {
        int max, min, r, g, b, hueK, satK, hue, val, c;
        r = (pixel >> 16) & 0xFF;
        g = (pixel >> 8) & 0xFF;
        b = pixel & 0xFF;

        // The channels become 8.8 fixed point so the divisions below keep fractional precision.
        r <<= 8;
        g <<= 8;
        b <<= 8;

        // Two comparisons pick the extremes: when r > g the max is r or b and the min is g or b;
        // otherwise the max is g or b and the min is r or b.
        if (r > g) {
            max = Math.max(r, b);
            min = Math.min(g, b);
        } else {
            max = Math.max(g, b);
            min = Math.min(r, b);
        }

        c = max - min;

        // Black (max 0) would divide by zero, so it gets saturation 0; zero saturation then forces
        // hue 0, as it does for any gray.
        if (max == 0) {
            satK = 0;
        } else {
            satK = fixedDiv(c, max);
        }

        if (satK == 0) {
            hueK = 0;
        } else {
            // Hue comes from whichever channel is max, offset by HUE_GREEN or HUE_BLUE for green
            // or blue and scaled by HUE_SECTOR over the chroma; on ties r wins over g and g wins
            // over b.
            if (r == max) {
                hueK = fixedDiv(fixedMul(Updatable.HUE_SECTOR, g - b), c);
            } else if (g == max) {
                hueK = Updatable.HUE_GREEN + fixedDiv(fixedMul(Updatable.HUE_SECTOR, b - r), c);
            } else {
                hueK = Updatable.HUE_BLUE + fixedDiv(fixedMul(Updatable.HUE_SECTOR, r - g), c);
            }

            // Wraps the hue back into 0..HUE_RANGE, and only one correction is ever applied.
            if (hueK < 0) {
                hueK += Updatable.HUE_RANGE;
            } else if (hueK > Updatable.HUE_RANGE) {
                hueK -= Updatable.HUE_RANGE;
            }
        }

        // Rounds the fixed-point hue to a whole number by adding 128 and dropping 8 fraction bits;
        // saturation and value are rounded the same way.
        hue = hueK;
        hue += (cellSize >> 1);

        hue >>= 8;

        satK = fixedMul(satK, Updatable.SAT_RANGE);

        satK += (cellSize >> 1);

        satK >>= 8;

        // Value is the max channel itself; since it was shifted up by 8, rounding returns the
        // original byte, so 0xFF0000 yields 255.
        val = max;

        val += (cellSize >> 1);

        val >>= 8;

        // A hue that rounds up to 360 is folded to 0 so that red has a single code.
        if (hue == 360) {
            hue = 0;
        }

        // Pure red packs to hue 0, saturation SAT_RANGE (rounded) and value 255.
        return ((hue & 0x1FF) << 16) | ((satK & 0xFF) << 8) | (val & 0xFF);

    }

    // Interpolates between two points; t runs from 0 to 1000.
    static void lerpPoint(int[] out, int x0, int y0, int x1, int y1, int t) {
        if (out == null) {
            return;
        }
        // Weights x1 by t and x0 by 1000 - t, then divides by 1000 with truncation toward zero; x0
        // = 0, x1 = 100, t = 250 gives 25. Coordinates beyond about two million in size overflow
        // the intermediate sum.
        out[0] = x1 * t + x0 * (1000 - t);
        out[0] /= 1000;
        out[1] = y1 * t + y0 * (1000 - t);
        out[1] /= 1000;
    }

    /**
     * Draws a label as a framed box; toLeft picks align mode 2 and otherwise mode 3, which select
     * different tail frames in drawDialogBoxAt.
     */
    private static void drawTitleBox(int id, int x, int y, boolean toLeft, boolean arrows) {
        if (toLeft) {
            drawLabelById(id, x, y, false, false, 0, 2, false);
        } else {
            drawLabelById(id, x, y, false, false, 0, 3, false);
        }
    }

    /**
     * Resolves id like the other label helpers: -1 gives "Error", ids below -1 read
     * stringTable[-id], and all others come from getCachedString. maxW and arrowDir then go to
     * drawDialogBoxAt with align mode 2.
     */
    public static void drawLabelAt(int id, int x, int y, int maxW, int arrowDir, boolean toLeft, boolean arrows) {
        String buf = "";
        buf = id == -1 ? "Error" : id < -1 ? stringTable[-id] : getCachedString(id);
        drawDialogBoxAt(buf, x, y, maxW, false, false, arrowDir, 2, false);
    }

    /**
     * arrowDir ends up as the align mode and larger as centerY once drawDialogBox shifts the
     * arguments.
     */
    private static void drawLabelById(int id, int x, int y, boolean toLeft, boolean arrows, int maxW, int arrowDir, boolean larger) {
        String buf = "";
        buf = id == -1 ? "Error" : id < -1 ? stringTable[-id] : getCachedString(id);
        drawDialogBox(buf, x, y, false, false, 0, arrowDir, larger);
    }

    /**
     * Shifts the arguments by one slot: the box's maxW is fixed at 0, this maxW becomes the tail x
     * offset, arrowDir becomes the align mode and larger becomes centerY.
     */
    public static void drawDialogBox(String text, int x, int y, boolean up, boolean down, int maxW, int arrowDir, boolean larger) {
        drawDialogBoxAt(text, x, y, 0, up, down, maxW, arrowDir, larger);
    }

    /**
     * Draws a speech box centred on x with the text centred inside. align 2 or 3 builds a tiled
     * frame from widgets[11] frames 69 to 76 with tail frame 67 or 68. align 1 draws a rounded box
     * with tail frame 36 or 37, and any other value draws a rounded box with an optional tail at x
     * = arrowDir.
     */
    private static void drawDialogBoxAt(String text, int x, int y, int maxW, boolean showLeft, boolean showRight, int arrowDir, int align, boolean centerY) {
        String s = "";
        // Nothing is drawn for a negative y or for an x outside 0..176.
        if (y < 0) {
            return;
        }

        if (x < 0 || x > 176) {
            return;
        }

        // Any exception while measuring or drawing stops the box where it is without reaching the
        // caller, so a partly drawn box is possible.
        try {
            int w, h, t = 0;

            // measureText reports through the static Node.textWidth and Node.textHeight, so they
            // are read right after each call; 16 px of padding is added to the width and 4 px
            // taken from the height.
            widgets[23].measureText(text, null);
            w = Node.textWidth + 16;
            h = Node.textHeight - 4;

            // Widths under 70 are raised to 70, and widths over 140 are rewrapped to 140 px and
            // remeasured; in between, s stays empty and is replaced by text just before drawing.
            if (w < 70) {
                w = 70;
                s = text;
            } else if (w > 140) {
                s = widgets[23].breakLines(text, 140);
                widgets[23].measureText(s, null);
                w = Node.textWidth + 16;
                h = Node.textHeight - 4;
            }

            // centerY mode keeps the box inside 0..230 through the offset t. If the top would rise
            // above 2 px, it moves the box down and drops the tail with align 0.
            if (centerY) {
                if (x - (w >> 1) < 0) {
                    t = -(x - (w >> 1));
                }

                if (x + (w >> 1) > 230) {
                    t = 230 - (x + (w >> 1));
                }

                if (y - h < 2) {
                    y = 2 + h;
                    align = 0;
                }

            } else {
                t = 0;
                // Otherwise the box keeps 2 px margins inside the 176 px width, except that with
                // keys locked only align 1 is corrected. Example: w = 100 at x = 150 gives t = -26
                // and a box spanning 74..174. Styles 2 and 3 move x itself, so the tail shifts
                // with the box.
                if (!isKeyLocked || align == 1) {
                    if (x + (w >> 1) >= 176) {
                        t = -((w >> 1) - (176 - x) + 2);
                        if (align == 2 || align == 3) {
                            x += t;
                            t = 0;
                        }
                    }
                    if (x - (w >> 1) <= 0) {
                        t += (w >> 1) - x + 2;
                    }
                }
            }

            // In the rounded style, a box whose left and top both fall in the 50 px top-left
            // square is pushed down. Its top is then kept at least 5 px down, before the 13 px
            // lift and the 8 px of extra height.
            if (align != 2 && align != 3) {
                if (x - (w >> 1) + t < 50 && y - h < 50) {
                    y = h - 4 + 52;
                }
                if (y - h < 5) {
                    y = h + 5;
                }

                y -= 13;
                h += 8;

                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRoundRect(
                        x - (w >> 1) + t, y - h,
                        w, h, 16, 16);

                screenGraphics.setColor(0);
                screenGraphics.drawRoundRect(
                        x - (w >> 1) + t, y - h,
                        w, h, 16, 16);
            } else {
                // The width of frame 69 serves as both tile width and height. The border sits one
                // tile outside the text rectangle, and right ends on the last top tile, so the
                // right edge follows the tiling rather than w.
                int artSize = widgets[11].frameWidth(69);
                int left = x - (w >> 1) + t;
                int right = 0;
                if (y - (artSize + h) < 5) {
                    y = artSize + h + 5;
                }
                y -= 13;
                widgets[11].drawFrame(screenGraphics, 69, left - artSize, y - (artSize + h), 0, 0, 0);
                for (int cx = left; cx < left + w; cx += artSize) {
                    widgets[11].drawFrame(screenGraphics, 70,
                            cx, y - (artSize + h), 0, 0, 0);
                    right = cx;
                }
                widgets[11].drawFrame(screenGraphics, 71,
                        right + artSize, y - (artSize + h), 0, 0, 0);

                // The white interior runs from left to the end of the last top tile, so it can be
                // up to one tile wider than w.
                screenGraphics.setColor(0xffffff);
                fillRect(screenGraphics, left, y - h, right - left + artSize,
                        h);

                for (int cy = y - h; cy < y; cy += artSize) {
                    widgets[11].drawFrame(screenGraphics, 76, left - artSize, cy, 0, 0, 0);
                }
                widgets[11].drawFrame(screenGraphics, 75, left - artSize, y, 0, 0, 0);
                for (int cx = left; cx < left + w; cx += artSize) {
                    widgets[11].drawFrame(screenGraphics, 74, cx, y, 0, 0, 0);
                }
                widgets[11].drawFrame(screenGraphics, 73, right + artSize, y, 0, 0, 0);
                for (int cy = y - h; cy < y; cy += artSize) {
                    widgets[11].drawFrame(screenGraphics, 72, right + artSize, cy, 0, 0, 0);
                }
            }

            // Style 2 switches to style 3 when its tail position arrowDir + x - 8 + w/2 would fall
            // left of x - maxW.
            if (align == 2) {
                if (align == 2) {
                    if (arrowDir + (x - 8) + (w >> 1) < x - maxW) {
                        align = 3;
                    }
                }
            }

            // Style 1 puts frame 37 on the top edge when showRight is set and frame 36 on the
            // bottom edge otherwise. The tail goes 10 px right of x when x is 30 or less, passing
            // 1 instead of 0, and 10 px left of x in every other case.
            if (align == 1) {
                if (x - 10 <= 20) {
                    widgets[11].drawFrame(screenGraphics, showRight ? 37 : 36,
                            x + 10, showRight ? y - h : y,
                            1, 0, 0);
                } else {
                    widgets[11].drawFrame(screenGraphics, showRight ? 37 : 36,
                            x - 10, showRight ? y - h : y,
                            0, 0, 0);
                }
            } else if (align == 2) {
                // Framed tails are placed at x + w/2 - 8 - partW + arrowDir, half a tile below y;
                // they use x rather than x + t.
                int partW = widgets[11].partWidth(67, 0);
                int artSize = widgets[11].frameWidth(69);
                widgets[11].drawFrame(screenGraphics, 67,
                        arrowDir + (x - 8 + (w >> 1) - partW),
                        y + (artSize >> 1),
                        0, 0, 0);
            } else if (align == 3) {
                int partW = widgets[11].partWidth(68, 0);
                int artSize = widgets[11].frameWidth(69);
                widgets[11].drawFrame(screenGraphics, 68,
                        arrowDir + (x - 8 + (w >> 1) - partW),
                        y + (artSize >> 1),
                        0, 0, 0);
            } else if (showLeft) {
                widgets[11].drawFrame(screenGraphics, showRight ? 34 : 35,
                        arrowDir, showRight ? y - h : y,
                        0, 0, 0);
            }

            // If s still holds the initial literal, no rewrap happened, so the raw text is drawn.
            if (s == "") {
                s = text;
            }

            // Text is centred on the shifted middle of the box, half the box height above y.
            drawFormattedText(23, 0, s, x + t, y - (h >> 1), 3);
        } catch (Exception e) {
        }
    }

    public static void setOverlayColor(int transparency, int r, int g, int b) {
        hasOverlay = true;
        // Transparency 0 selects a fixed preset colour instead, and r, g and b are then ignored.
        if (transparency == 0) {
            overlayColor = -2144325584;
            return;
        }
        // Each argument keeps only its low 8 bits, so (128, 255, 0, 0) gives 0x80FF0000.
        overlayColor = ((transparency & 255) << 24)
                | ((r & 255) << 16)
                | ((g & 255) << 8)
                | (b & 255);
    }

    // Replaces each icon marker ("\[n]") with as many '·' as the icon is wide.
    private static String expandMarkers(Node a, String text) {
        if (text == null) {
            return text;
        }
        if (text.equals("")) {
            return text;
        }

        int closeIdx = text.indexOf("\\[");
        int iconW;
        iconW = a.measure('·');
        int charW = iconW << 8;

        if (closeIdx != -1 && charW > 0) {
            int ww, idx, code, repeats, endIdx;
            // Each pass searches again from the start, which works because handled markers have
            // already become '·'; the loop ends once no "\[" remains.
            for (; closeIdx != -1; closeIdx = text.indexOf("\\[")) {
                endIdx = text.indexOf(']', closeIdx + 2);
                code = Integer.parseInt(text.substring(closeIdx + 2, endIdx));
                if (widgets[4].frameCount() < code) {
                    code = 0;
                }
                // Uses the same fallback as wrapText: an out-of-range code or a zero-length frame
                // uses icon 0.
                if (widgets[4].frameLength(idx = widgets[4].frameIndex(code, 0)) == 0) {
                    idx = widgets[4].frameIndex(0, 0);
                }

                ww = widgets[4].frameWidth(idx);

                ww <<= 8;
                // Uses the same placeholder count as wrapText, so both agree on how many
                // characters an icon occupies.
                repeats = 1 + ((fixedDiv(ww, charW) + (cellSize >> 1)) >> 8);

                // The first pass swaps the whole marker for one '·', and setting endIdx to
                // closeIdx - 1 makes later passes insert without removing anything. Tracing
                // "a\[3]b" with repeats 2 gives "a·b" and then "a··b".
                for (int j = 0; j < repeats; j++) {
                    text = text.substring(0, closeIdx + j) + '·'
                            + text.substring(endIdx + 1 + j);
                    endIdx = closeIdx - 1;
                }
            }
        }

        return text;
    }

    /**
     * Restores the session to its starting values and marks the game initialized; levelFlags must
     * already hold at least 7 entries, since it is cleared here but never allocated.
     */
    private static void resetState() {
        // widgets[9] and icons[0] are released before System.gc() so their memory can be reclaimed
        // before the tables below are allocated.
        widgets[9] = null;
        icons[0] = null;
        System.gc();

        dragStartX = 50;
        dragStartY = 50;
        bestScore = 0;
        dialogFlags = 0;
        blinkPaused = false;
        defeatFlag = -1;
        vibrationEnabled = false;
        hasDialogQueued = false;

        Unit.resetFlags();
        Unit.resetCounters();
        Unit.pending = false;

        dialogActive = false;
        dialogTimer = -1;
        barMode = 0;
        buttonEnabled = new boolean[4][10];
        cellFlags = new boolean[4][6];
        stepCount = 0;
        roundCount = 0;

        // Six empty slots, each with id -1 and count 0.
        Unit.slotIds = new int[6];
        Unit.slotCounts = new int[6];
        for (int i = 0; i < 6; i++) {
            Unit.slotIds[i] = -1;
            Unit.slotCounts[i] = 0;
        }

        // stringTable is created only on the first reset and kept afterwards; entry 0 comes from
        // cached string 604 and entry 1 is empty.
        if (stringTable == null) {
            stringTable = new String[300];
            stringTable[0] = getCachedString(604);
            stringTable[1] = "";
        }

        coins = 0;
        helpText = "xxx";
        Unit.histogram[0] = 35;
        Unit.histogram[1] = 18;
        Unit.histogram[2] = 66;
        Unit.histogram[3] = 88;
        Unit.histogram[4] = 1250;
        Unit.histogram[5] = 500;
        Unit.histogram[6] = 2000;
        Unit.histogram[7] = 0;

        bonusLevel = 0;
        bonusScore = 0;
        isFadeIn = false;
        bonusFlag = false;
        stageCleared = false;
        deferredReset = true;

        clearKeyStates2();
        Unit.allocateTables();

        menuLabels = new String[10];
        menuItemData = new int[10][2];

        Unit.clearList(4);
        Unit.clearList(5);
        Unit.clearList(6);

        activeMenu = null;
        isTalkable = false;
        // Every cell of the 30 by 10 grid starts at -1, marking it empty.
        grid = new int[30][10];
        for (int i = 0; i < 30; i++) {
            for (int j = 0; j < 10; j++) {
                grid[i][j] = -1;
            }
        }
        choiceYOffsets = new int[3];

        currentRound = 0;
        pendingObject = -1;
        Unit.seventy = false;
        Unit.selecting = false;
        lastHoverSlot = -1;
        lastPressSlot = -1;
        dragStartX2 = -1;
        dragStartY2 = -1;
        Unit.upOrDown = -1;
        Unit.shipDirection = -1;
        Unit.angle = -1;
        Unit.wip = -1;
        Unit.targetIndex = -1;
        cheatDone = false;

        for (int i = 0; i < 7; i++) {
            levelFlags[i] = false;
        }

        lastPressed = -1;

        // Screens above 20 turn hardMode on and screens below 20 turn it off; screen 20 keeps the
        // value hardMode already had.
        if (currentScreen > 20) {
            hardMode = true;
        } else if (currentScreen == 20) {
            if (animating) {
            }
        } else {
            hardMode = false;
        }

        pendingAction = -1;
        animFrame = 0;
        defaultChoice = -1;
        overrideChoice = -1;
        bestTimeEasy = 0;
        bestTimeMedium = 0;
        bestTimeHard = 0;
        activeMask = 0;
        elapsedTicks = 0;
        comboCount2 = 0;
        hitCount2 = 0;
        hudState = 0;
        // Set last, after every table above is ready.
        initialized = true;
    }

    /**
     * Forwards only the title and the two button texts, passing -1 for text, menu and selection,
     * so the dialog shows no body, no menu line and no button.
     */
    private static void showTextMessage(String title, int textId, String left, String right) {
        showTextMessageWithMenu(title, -1, left, right, -1, -1);
    }

    /**
     * A textId of -1 leaves body null, and other ids resolve like labels, with ids below -1
     * reading stringTable.
     */
    private static void showTextMessageWithMenu(String title, int textId, String left, String right, int menuId, int menuSel) {
        String body = null;
        if (textId != -1) {
            body = textId == -1 ? "Error" : textId < -1 ? stringTable[-textId] : getCachedString(textId);
        }
        showDialogWithOptions(title, body, left, right, menuId, menuSel);
    }

    /**
     * Only the title and body reach the dialog; it never gets side texts, a menu or a button.
     */
    private static void showDialog(String title, String body, String rightBody, String label) {
        showDialogWithOptions(title, body, null, null, -1, -1);
    }

    /**
     * Clears the whole 176 by 206 screen, then draws the message panel, the wrapped title, an
     * optional menu line and, for menuSel 0, a button.
     */
    private static void showDialogWithOptions(String title, String body,
            String rightBody, String label, int menuId, int menuSel) {

        fillBuffer(-2147483648);
        fillRectClipped(screenGraphics, 0, 0, 176, 206);
        isDragging = false;
        // Set to 2 when there are no side texts and 29 otherwise, then passed, 4 px further in, as
        // the x coordinate of the title and menu line.
        int subTextY = (rightBody == null & label == null) ? 2 : 15 + 14;

        drawMessagePanel(body, rightBody, label, false);

        // The title is wrapped to 164 px and drawn at y 78.
        drawFormattedText(23, 0,
                widgets[23].breakLines(title, 164),
                subTextY + 2 + 2, 78,
                20);

        // Menu ids are offsets from cached string 258, so menuId 3 reads string 261, shown after
        // prefix string 443 at y 140.
        if (menuId >= 0) {
            String e = null;
            menuId += 258;
            e = menuId == -1 ? "Error" : menuId < -1 ? stringTable[-menuId] : getCachedString(menuId);

            drawFormattedText(23, 2,
                    getCachedString(443) + e,
                    subTextY + 2 + 2,
                    140,
                    20);
        }

        // Only selection 0 draws anything. Button 36 is moved to widgets[11] if needed, set to
        // animation state 21, placed at (88, 134) and refreshed, and frame 17 is drawn at (38,
        // 134). Other selections, or a null button, add nothing.
        if (menuSel >= 0 && buttons[36] != null) {
            switch (menuSel) {
                case 0:
                    if (buttons[36].owner != widgets[11]) {
                        buttons[36].setOwner(widgets[11]);
                    }
                    buttons[36].setAnimState(21, -1);
                    buttons[36].x = 88;
                    buttons[36].y = 134;
                    buttons[36].refreshSprite();

                    widgets[11].drawFrame(screenGraphics, 17,
                            38, 134, 0, 0, 0);
                    return;
                default:
                    return;
            }
        }
    }
}
