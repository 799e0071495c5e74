/*
 * Holds the game's shared static state on a Canvas and supplies the drawing and control helpers
 * that act on it. Text ids resolve the same way throughout: -1 gives "Error", values below -1
 * index highScoreNames by their negation, and other values go to getString. Speech bubbles, modal
 * dialogs and menu boxes all draw through the shared screenGraphics with fonts from fontCache, so
 * both must be set before any drawing call. changeState moves the game between numbered states: it
 * first tears down the state held in keys, then sets up the new one, and records the new state
 * last. playTrack starts music under an unlock table and a priority rule, and saveHighScores
 * writes the string slots to a record store.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameState extends Canvas implements CoordinateTable, Runnable, RegionTable {
    public static int exitCode2;
    public static boolean backKeyDown;
    public static int[] keyStates;
    public static int level;
    public static int timerTicks;
    public static int effectIndex;
    public static int gameType;
    public static int levelIndex;
    public static String currentLabel;
    public static boolean hasEntered;
    /**
     * Per-track unlock flags checked by playTrack; a track index past the end of this array throws
     * there.
     */
    private static boolean[] unlocked;
    public static boolean isBlinking;
    public static int gameTicks;
    public static int idleTicks;
    private static int lastFrameTime;
    public static int cameraMaxX;
    public static int cursorColumn;
    public static String messageText;
    public static short[] animFrames;
    public static Actor mainFont;
    public static int backgroundX;
    public static int backgroundY;
    public static int itemCount;
    public static int bulletCount;
    public static int particleCount;
    public static int anchorX;
    public static int anchorY;
    public static int holdTimer;
    public static int spawnX;
    public static int spawnY;
    public static int flashTimer;
    public static int checkpointIndex;
    public static boolean isCheckpointReached;
    public static boolean autoSelect;
    public static CommandExecutor backgroundSprite;
    static Actor[] actors;
    static CommandExecutor[] backgrounds;
    static Actor backBuffer2;
    public static Sprite[] fontCache;
    public static boolean[] flags;
    public static boolean hasConnection;
    public static boolean isAutoPlay;
    public static String title;
    public static String[] labels;
    public static int[][] gridLayout;
    public static int[] gridColumns;
    public static boolean isHorizontal;
    public static int bulletX;
    public static int bulletY;
    public static Sprite2[] buttons;
    /**
     * Current state id; changeState compares against it before overwriting it at the very end.
     */
    public static int keys;
    /**
     * The state that was active before the last change, except that entering state 3 or
     * re-entering the current state leaves it unchanged.
     */
    public static int effectX;
    /**
     * Cleared to zero on every changeState call.
     */
    private static int accumulatedTime;
    public static boolean isComboActive;
    /**
     * String slots addressed by negated ids: id -5 reads entry 5, and addEntry hands out such ids.
     */
    public static String[] highScoreNames;
    public static int aliveCount;
    public static int characterIndex;
    /**
     * Set by setOverlayColor and never cleared there.
     */
    private static boolean overlayEnabled;
    /**
     * Packed ARGB value with alpha in the top byte.
     */
    private static int overlayColor;
    private static int fadeTo;
    public static final int[][] directionOffsets;
    /**
     * Target of every drawing helper here; drawing with it still null throws.
     */
    public static Graphics screenGraphics = null;
    /**
     * Logical screen size; the dialog prompt is centred on half of screenWidth2.
     */
    static int screenWidth2 = 320;
    static int screenHeight2 = 240;

    /**
     * Resets the selection fields, wraps the label to 310 pixels with font 25 and lays it out so
     * the font's measurements reflect the wrapped title before isHorizontal is raised.
     */
    private static void setLabel(String label) {
        gameType = 0;
        levelIndex = -1;
        currentLabel = label;
        title = fontCache[25].wrapText(currentLabel, 310);
        String titleCopy;
        fontCache[25].layout(titleCopy = title, null);
        isHorizontal = true;
    }

    public static void showLabelAt(int id, int x, int y, int style, boolean flag) {
        showTextAt(id == -1 ? "Error" : id < -1 ? highScoreNames[-id] : getString(id), x, y, false, false, 0, style, false);
    }

    /**
     * Draws a speech bubble whose tail points at (x, y). Calls with negative y, negative x or x
     * above 320 draw nothing. Style 0 gives a plain white box, style 1 adds a tail frame, and
     * styles 2 and 3 use a tiled frame with a side tail. Any exception during layout or drawing
     * ends the call silently.
     */
    private static void showTextAt(String text, int x, int y, boolean flagA, boolean flagB, int extra, int style, boolean centered) {
        int styleCopy = style;
        int yCopy = y;
        int xCopy = x;
        String textCopy = text;
        String wrapped = "";
        if (yCopy >= 0 && xCopy >= 0 && xCopy <= 320) {
            int dx = 0;
            try {
                Sprite font = fontCache[23];
                String textCopy2 = textCopy;
                font.layout(textCopy, null);
                // The box is the measured text width plus 12 pixels of padding. Text narrower than
                // 80 is padded out to 80, and text wider than 180 is rewrapped at 180 and measured
                // again, so the box never exceeds 192.
                int width = Sprite.textWidth + 12;
                int height = Sprite.textHeight;
                if (width < 80) {
                    width = 80;
                    wrapped = textCopy;
                } else if (width > 180) {
                    wrapped = fontCache[23].wrapText(textCopy, 180);
                    Sprite font1 = fontCache[23];
                    String wrappedCopy = wrapped;
                    font1.layout(wrapped, null);
                    width = Sprite.textWidth + 12;
                    height = Sprite.textHeight;
                }
                // Centered bubbles are shifted by dx so that the box stays within x 0..230.
                // Clamping the top to y 10 also drops the tail by forcing style 0.
                if (centered) {
                    if (xCopy - (width >> 1) < 0) {
                        dx = -(xCopy - (width >> 1));
                    }
                    if (xCopy + (width >> 1) > 230) {
                        dx = 230 - (xCopy + (width >> 1));
                    }
                    if (yCopy - height < 10) {
                        yCopy = height + 10;
                        styleCopy = 0;
                    }
                } else {
                    dx = 0;
                    // Example: x 300 and width 100 give a half width of 50, and 350 passes 320, so
                    // dx = -(50 - 20 + 2) = -32 and the box spans 218..318. For styles 2 and 3 the
                    // shift moves x itself, so the side tail follows the box.
                    if (xCopy + (width >> 1) >= 320) {
                        dx = 0 - ((width >> 1) - (320 - xCopy) + 2);
                        if (styleCopy == 2 || styleCopy == 3) {
                            xCopy += dx;
                            dx = 0;
                        }
                    }
                    // A box that would cross the left edge is pushed right by the overlap plus 2;
                    // this adds to any right-edge shift already made.
                    if (xCopy - (width >> 1) <= 0) {
                        dx += (width >> 1) - xCopy + 2;
                    }
                }
                if (styleCopy != 2 && styleCopy != 3) {
                    if (yCopy - height < 5) {
                        yCopy = height + 5;
                    }
                    // The 15-pixel lift leaves room for the tail below the box; the extra 8 pixels
                    // of height pad the text vertically.
                    yCopy -= 15;
                    height += 8;
                    screenGraphics.setColor(16777215);
                    fillRoundRectAt(screenGraphics, xCopy - (width >> 1) + dx, yCopy - height, width, height, 16, 16);
                    screenGraphics.setColor(0);
                    int bgTop = height;
                    int bgWidth = width;
                    int bgY = yCopy - height;
                    int bgX = xCopy - (width >> 1) + dx;
                    Graphics gfx1 = screenGraphics;
                    int step = bgTop;
                    gfx1.drawRoundRect(screenHeight2 - bgY - step, bgX, step, bgWidth, 16, 16);
                } else {
                    // The tiled frame uses frame 69's width as the tile size for every edge. It
                    // draws the top row with corners, fills the interior white, then draws the
                    // left column, the bottom row with corners and the right column, in that
                    // order.
                    int tileSize = fontCache[11].frameWidth(69);
                    int bgX = xCopy - (width >> 1) + dx;
                    int lastX = 0;
                    if (yCopy - (tileSize + height) < 5) {
                        yCopy = tileSize + height + 5;
                    }
                    yCopy -= 15;
                    Sprite font1 = fontCache[11];
                    Graphics gfx1 = screenGraphics;
                    int bgY = yCopy - (tileSize + height);
                    int bgXLeft = bgX - tileSize;
                    Graphics gfxRef = gfx1;
                    font1.drawFrame(gfx1, 69, bgXLeft, bgY, 0, 0, 0);
                    // The tiles step until they reach the padded width, so lastX marks the final
                    // tile start. The right-hand edge and corners are placed one tile past it, and
                    // the frame can therefore run up to one tile wider than width.
                    for (int step = bgX; step < bgX + width; step += tileSize) {
                        Sprite font2 = fontCache[11];
                        Graphics gfx2 = screenGraphics;
                        int rowY = yCopy - (tileSize + height);
                        int rowX = step;
                        Graphics gfx2Ref = gfx2;
                        font2.drawFrame(gfx2, 70, rowX, rowY, 0, 0, 0);
                        lastX = step;
                    }
                    Sprite font2 = fontCache[11];
                    Graphics gfx2 = screenGraphics;
                    int rowY = yCopy - (tileSize + height);
                    int rowX = lastX + tileSize;
                    Graphics gfx2Ref = gfx2;
                    font2.drawFrame(gfx2, 71, rowX, rowY, 0, 0, 0);
                    screenGraphics.setColor(16777215);
                    fillRectMirrored(screenGraphics, bgX, yCopy - height, lastX - bgX + tileSize, height);
                    for (int rowYTop = yCopy - height; rowYTop < yCopy; rowYTop += tileSize) {
                        Sprite font3 = fontCache[11];
                        Graphics gfx3 = screenGraphics;
                        int rowYCopy = rowYTop;
                        int edgeX = bgX - tileSize;
                        Graphics gfx3Ref = gfx3;
                        font3.drawFrame(gfx3, 76, edgeX, rowYCopy, 0, 0, 0);
                    }
                    Sprite font3 = fontCache[11];
                    Graphics gfx3 = screenGraphics;
                    int rowYBottom = yCopy;
                    int edgeX = bgX - tileSize;
                    Graphics gfx3Ref = gfx3;
                    font3.drawFrame(gfx3, 75, edgeX, rowYBottom, 0, 0, 0);
                    for (int startX = bgX; startX < bgX + width; startX += tileSize) {
                        Sprite font4 = fontCache[11];
                        Graphics gfx4 = screenGraphics;
                        int rowYB = yCopy;
                        int colX = startX;
                        Graphics gfx4Ref = gfx4;
                        font4.drawFrame(gfx4, 74, colX, rowYB, 0, 0, 0);
                    }
                    Sprite font4 = fontCache[11];
                    Graphics gfx4 = screenGraphics;
                    int rowYC = yCopy;
                    int edgeX2 = lastX + tileSize;
                    Graphics gfx4Ref = gfx4;
                    font4.drawFrame(gfx4, 73, edgeX2, rowYC, 0, 0, 0);
                    for (int rowX2 = yCopy - height; rowX2 < yCopy; rowX2 += tileSize) {
                        Sprite font5 = fontCache[11];
                        Graphics gfx5 = screenGraphics;
                        int rowX2Copy = rowX2;
                        int edgeX3 = lastX + tileSize;
                        Graphics gfx5Ref = gfx5;
                        font5.drawFrame(gfx5, 72, edgeX3, rowX2Copy, 0, 0, 0);
                    }
                }
                if (styleCopy == 2 && styleCopy == 2 && 0 + (xCopy - 8) + (width >> 1) < xCopy) {
                    styleCopy = 3;
                }
                // Style 1 places tail frame 36 20 pixels left of x. When that would land at 40 or
                // less, the frame is drawn at x + 20 with the flip flag set instead.
                if (styleCopy == 1) {
                    if (xCopy - 20 <= 40) {
                        Sprite font1 = fontCache[11];
                        Graphics gfx1 = screenGraphics;
                        int rowY = yCopy - 1;
                        int colX = xCopy - -20;
                        Graphics gfx1Ref = gfx1;
                        font1.drawFrame(gfx1, 36, colX, rowY, 1, 0, 0);
                    } else {
                        Sprite font1 = fontCache[11];
                        Graphics gfx1 = screenGraphics;
                        int rowY = yCopy - 1;
                        int colX = xCopy - 20;
                        Graphics gfx1Ref = gfx1;
                        font1.drawFrame(gfx1, 36, colX, rowY, 0, 0, 0);
                    }
                } else if (styleCopy == 2) {
                    // Styles 2 and 3 hang frame 67 or 68 below the box. Its right edge sits 8
                    // pixels inside the box's right side, and it is lowered by half a tile.
                    int glyphW = fontCache[11].glyphWidth(67);
                    int tileH = fontCache[11].frameWidth(69);
                    Sprite font1 = fontCache[11];
                    Graphics gfx1 = screenGraphics;
                    int rowY = yCopy + (tileH >> 1);
                    int colX = 0 + (xCopy - 8 + (width >> 1) - glyphW);
                    Graphics gfx1Ref = gfx1;
                    font1.drawFrame(gfx1, 67, colX, rowY, 0, 0, 0);
                } else if (styleCopy == 3) {
                    int glyphW = fontCache[11].glyphWidth(68);
                    int tileH = fontCache[11].frameWidth(69);
                    Sprite font1 = fontCache[11];
                    Graphics gfx1 = screenGraphics;
                    int rowY = yCopy + (tileH >> 1);
                    int colX = 0 + (xCopy - 8 + (width >> 1) - glyphW);
                    Graphics gfx1Ref = gfx1;
                    font1.drawFrame(gfx1, 68, colX, rowY, 0, 0, 0);
                }
                // Text that measured between 80 and 180 wide was never wrapped, so the original
                // text is drawn.
                if (wrapped == "") {
                    wrapped = textCopy;
                }
                // Anchor 3 is HCENTER|VCENTER, which centres the text on the box middle, shifted
                // by the same dx as the box.
                TextRenderer.draw(23, 0, wrapped, xCopy + dx, yCopy - (height >> 1), 3);
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    public static void setOverlayColor(int alpha, int red, int green, int blue) {
        overlayEnabled = true;
        if (alpha == 0) {
            // half-transparent dark grey
            overlayColor = -2144325584;
            return;
        }
        // Each channel is masked to 8 bits before packing. For example, (128, 255, 0, 0) gives
        // 0x80FF0000, and a red of 300 keeps only 44.
        overlayColor = (alpha & 0xff) << 24 | (red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff;
    }

    /**
     * The x argument is passed on as the title id, y as the value-line offset and style as the
     * button index, with no button labels.
     */
    public static void showDialogById(int id, int x, int y, int style) {
        showTextWithId(id == -1 ? "Error" : id < -1 ? highScoreNames[-id] : getString(id), x, null, null, y, style);
    }

    /**
     * A dialog with both button labels, no title (-1), no value line and no button sprite.
     */
    public static void fillPlaceholder(String message, String rightLabel, String leftLabel) {
        showTextWithId(message, -1, rightLabel, leftLabel, -1, -1);
    }

    public static void showTextWithId(String message, int id, String rightLabel, String leftLabel, int x, int y) {
        String title = null;
        // -1 means no title, so the frame draws no heading.
        if (id != -1) {
            title = id == -1 ? "Error" : id < -1 ? highScoreNames[-id] : getString(id);
        }
        showDialog(message, title, rightLabel, leftLabel, x, y);
    }

    public static void showPair(String message, String title) {
        showDialog(message, title, null, null, -1, -1);
    }

    /**
     * The frame is drawn first so that the message, the optional value line and the optional
     * button sit on top of it. The message is wrapped at 203 pixels and drawn from (59, 82) with
     * anchor TOP|LEFT.
     */
    private static void showDialog(String message, String title, String rightLabel, String leftLabel, int x, int y) {
        String rightCopy = rightLabel;
        drawDialogFrame(title, rightLabel, leftLabel, false);
        TextRenderer.draw(23, 0, fontCache[23].wrapText(message, 203), 59, 82, 20);
        // The value line reads string id x + 258, so x = 2 shows string 260, prefixed by string
        // 443.
        if (x >= 0) {
            int slot;
            String valueText = (slot = x + 258) == -1 ? "Error" : slot < -1 ? highScoreNames[-slot] : getString(slot);
            TextRenderer.draw(23, 2, new StringBuffer().append(getString(443)).append(valueText).toString(), 66, 132, 20);
        }
        int buttonIndex = y;
        // Only button index 0 draws anything: animation 21 of buttons[36] at (160, 175) plus frame
        // 17 at (130, 175). The sprite is switched to font 11 only when it differs, so the
        // animation is not reset on every frame.
        if (y >= 0 && buttons[36] != null) {
            if (buttonIndex == 0) {
                if (buttons[36].sprite != fontCache[11]) {
                    buttons[36].setSprite(fontCache[11]);
                }
                buttons[36].setAnim(21, -1);
                Sprite2 button;
                (button = buttons[36]).drawX = 160;
                button.drawY = 175;
                buttons[36].refresh();
                Graphics gfx;
                fontCache[11].drawFrame(gfx = screenGraphics, 17, 130, 175, 0, 0, 0);
                return;
            }
            return;
        }
    }

    /**
     * Each colour has a darker variant used while the pointer is held. With neither button label
     * the panel is 159 tall and its body 125; with either label they are 160 and 102. The flag
     * adds 25 to both.
     */
    static void drawDialogFrame(String title, String rightLabel, String leftLabel, boolean flag) {
        screenGraphics.setColor(3872801);
        if (Pointer.isDown()) {
            screenGraphics.setColor(1327897);
        }
        if (((rightLabel == null ? 1 : 0) & (leftLabel == null ? 1 : 0)) != 0) {
            fillRectMirrored(screenGraphics, 49, 35, 222, 30 + (flag ? 25 : 0) + 129);
        } else {
            fillRectMirrored(screenGraphics, 49, 35, 222, 50 + (flag ? 25 : 0) + 110);
        }
        screenGraphics.setColor(5908531);
        if (Pointer.isDown()) {
            screenGraphics.setColor(3107391);
        }
        // The 178-wide fill is fully covered by the 218-wide title bar drawn after it with the
        // same colour.
        fillRectMirrored(screenGraphics, 51, 37, 178, 26);
        fillRectMirrored(screenGraphics, 51, 37, 218, 26);
        screenGraphics.setColor(15520197);
        if (Pointer.isDown()) {
            screenGraphics.setColor(13238271);
        }
        if (((rightLabel == null ? 1 : 0) & (leftLabel == null ? 1 : 0)) != 0) {
            fillRectMirrored(screenGraphics, 51, 67, 218, 86 + (flag ? 25 : 0) + 39);
        } else {
            fillRectMirrored(screenGraphics, 51, 67, 218, 86 + (flag ? 25 : 0) + 16);
        }
        if (rightLabel != null) {
            screenGraphics.setColor(5908531);
            if (Pointer.isDown()) {
                screenGraphics.setColor(3107391);
            }
            // Each button turns highlight-coloured while the pointer hovers over it, and darker
            // again while it is pressed. The label is centred 26 pixels in, with anchor
            // TOP|HCENTER.
            if (Pointer.isOver(198, 173, 51, 20)) {
                screenGraphics.setColor(15520197);
                if (Pointer.isDown()) {
                    screenGraphics.setColor(37712);
                }
            }
            fillRectMirrored(screenGraphics, 203, 173, 51, 20);
            TextRenderer.draw(23, 4, rightLabel, 229, 177, 17);
        }
        if (leftLabel != null) {
            screenGraphics.setColor(5908531);
            if (Pointer.isDown()) {
                screenGraphics.setColor(3107391);
            }
            if (Pointer.isOver(65, 173, 51, 20)) {
                screenGraphics.setColor(15520197);
                if (Pointer.isDown()) {
                    screenGraphics.setColor(37712);
                }
            }
            fillRectMirrored(screenGraphics, 65, 173, 51, 20);
            TextRenderer.draw(23, 4, leftLabel, 91, 177, 17);
        }
        // Dialogs without buttons get a black 12-pixel strip at the bottom. Prompt string 439
        // blinks there, toggling every 512 ms via bit 0x200 of the clock, and is drawn twice one
        // pixel apart to give a shadow.
        if (((rightLabel == null ? 1 : 0) & (leftLabel == null ? 1 : 0)) != 0) {
            screenGraphics.setColor(0);
            fillRectMirrored(screenGraphics, 0, 228, 320, 12);
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                TextRenderer.draw(23, 0, getString(439), (screenWidth2 >> 1) + 1, 230, 17);
                TextRenderer.draw(23, 4, getString(439), screenWidth2 >> 1, 229, 17);
            }
        }
        if (title != null) {
            fontCache[25].setFontColor(4);
            fontCache[25].drawText(screenGraphics, title.toUpperCase(), 160, 45, 17);
        }
    }

    /**
     * Slots 0 and 1 are never handed out. The first null or empty slot from 2 up is filled, and
     * its negated index is returned, so slot 7 yields -7, which the text helpers read back as
     * highScoreNames[7]. With no free slot nothing is written and -299 is returned.
     */
    public static int addEntry(String text) {
        for (int index = 2; index < 300; index++) {
            if (highScoreNames[index] == null || highScoreNames[index].compareTo("") == 0) {
                highScoreNames[index] = text;
                return -index;
            }
        }
        return -299;
    }

    /**
     * The store is deleted and rebuilt on every save, so record order matches slot order. Writing
     * stops at the first null slot, so entries after a gap are not saved, while empty strings are.
     * Any store error ends the save silently.
     */
    public static void saveHighScores() {
        try {
            if (highScoreNames == null) {
                return;
            }
            try {
                RecordStore.deleteRecordStore("VAMP23ST");
            } catch (RecordStoreException ex) {}
            RecordStore store;
            int index;
            try {
                store = RecordStore.openRecordStore("VAMP23ST", true);
                index = 0;
            } catch (RecordStoreException ex) {
                return;
            }
            try {
                for (; index < highScoreNames.length && highScoreNames[index] != null; index++) {
                    // getBytes uses the platform default encoding, so loading must decode with the
                    // same default.
                    byte[] bytes = highScoreNames[index].getBytes();
                    store.addRecord(bytes, 0, bytes.length);
                }
            } catch (RecordStoreNotOpenException ex) {
                return;
            }
            try {
                store.closeRecordStore();
                return;
            } catch (RecordStoreNotOpenException ex) {
                return;
            }
        } catch (RecordStoreException ex) {
            return;
        }
    }

    public static void drawString(int fontIndex, int color, String text, int x, int y, int anchor, boolean flag) {
        // Font 25 only has upper-case output here, so text for it is upper-cased before drawing.
        if (fontIndex == 25) {
            text = text.toUpperCase();
        }
        fontCache[fontIndex].setFontColor(color);
        // The marker branch runs only when the text contains a backslash followed by "[" and the
        // font has a positive width for U+FFFD. That width is scaled by 256 before the test.
        int markerIndex = text != null ? text.indexOf("\\[") : -1;
        int markerWidth = fontCache[fontIndex].charWidth('\ufffd') << 8;
        if (markerIndex != -1 && markerWidth > 0) {
            Sprite font = fontCache[fontIndex];
            Graphics gfx = screenGraphics;
            int drawY = y;
            int drawX = x;
            String textCopy = text;
            Graphics gfxRef = gfx;
            Sprite fontRef = font;
            if (font == fontCache[25]) {
                textCopy = textCopy.toUpperCase();
            }
            if (textCopy != null && !textCopy.equals("")) {
                fontRef.drawText(gfxRef, textCopy, drawX, drawY, anchor);
                return;
            }
            return;
        }
        fontCache[fontIndex].drawText(screenGraphics, text, x, y, anchor);
    }

    /**
     * Mode 1 fills with colour 3, or colour 0 when flagA or autoSelect is set; every other mode
     * uses colour 1.
     */
    public static int menuOffset(int menuMode, int menuHeight, int startY, boolean flagA, boolean flagB) {
        int colorIndex;
        if (menuMode != 0 && menuMode == 1) {
            if (flagA) {
                colorIndex = 0;
            } else {
                colorIndex = 3;
            }
            if (autoSelect) {
                colorIndex = 0;
            }
        } else {
            colorIndex = 1;
        }
        return menuOffsetEx(menuMode, menuHeight, startY, 0, colorIndex, flagA);
    }

    /**
     * Modes 0 and 1 get flagB true. The startX argument is not forwarded, so the box is always
     * drawn from x 0.
     */
    public static int menuOffsetEx(int menuMode, int menuHeight, int startY, int startX, int colorIndex, boolean flagA) {
        boolean flagB = false;
        if (menuMode == 0 || menuMode == 1) {
            flagB = true;
        }
        return drawMenuBox(menuMode, menuHeight, startY, 0, colorIndex, flagA, flagB);
    }

    /**
     * With a backdrop, font 14's frame 4 caps the top and frame 6 the bottom, and frame 5 repeats
     * in between. Otherwise a rounded box 240 wide at x 40 is filled with colors[colorIndex], so
     * colorIndex must be 0..7.
     */
    public static int drawMenuBox(int menuMode, int menuHeight, int startY, int startX, int colorIndex, boolean drawBackdrop, boolean flagB) {
        int[] colors = {16777215, 16414891, 16490355, 7981050, 9731967, 14188705, 15971990, 7848694};
        int[] zeros = {0, 0, 0, 0, 0, 0, 0, 0};
        if (drawBackdrop) {
            setClipMirrored(screenGraphics, 0, 0, 320, 240);
            fontCache[14].setFontColor(0);
            Sprite font = fontCache[14];
            Graphics gfx1 = screenGraphics;
            int centerX = startX + 160;
            Graphics gfx1Ref = gfx1;
            font.drawFrame(gfx1, 4, centerX, startY, 0, 0, 0);
            int bodyTop = startY + fontCache[14].frameHeight(4);
            // The body is the menu height minus both cap heights. For example, height 100 with
            // 10-pixel caps leaves an 80-pixel body.
            int bodyHeight = menuHeight - fontCache[14].frameHeight(4) - fontCache[14].frameHeight(6);
            Sprite font1 = fontCache[14];
            Graphics gfx2 = screenGraphics;
            int bottomY = bodyTop + bodyHeight;
            int centerXCopy = centerX;
            Graphics gfx2Ref = gfx2;
            font1.drawFrame(gfx2, 6, centerX, bottomY, 0, 0, 0);
            int rowStep = fontCache[14].frameHeight(5);
            // Middle tiles are clipped to the body, so a partial last tile is cut. A 30-pixel
            // frame 5 over an 80-pixel body draws 3 tiles covering 90, and the clip trims the last
            // 10. The full-screen clip is restored afterwards.
            setClipMirrored(screenGraphics, 0, bodyTop, 320, bodyHeight);
            for (int rowIndex = rowStep; rowIndex < bodyHeight + rowStep; rowIndex += rowStep) {
                Sprite font2 = fontCache[14];
                Graphics gfx3 = screenGraphics;
                int rowY = bodyTop;
                Graphics gfx3Ref = gfx3;
                font2.drawFrame(gfx3, 5, centerXCopy, rowY, 0, 0, 0);
                bodyTop += rowStep;
            }
            setClipMirrored(screenGraphics, 0, 0, 320, 240);
        } else {
            int colorValue = colors[colorIndex];
            screenGraphics.setColor(colorValue);
            fillRoundRectAt(screenGraphics, 40, startY, 240, menuHeight, 10, 10);
            screenGraphics.setColor(16711680);
            drawRectAt(screenGraphics, 0, 0, 0, 0);
        }
        // Always startX + 52 (160 + 15 - 120 - 3), so 52 when startX is 0.
        return startX + 160 + 15 - 120 - 3;
    }

    public static void playTrack(int track) {
        // Negative tracks and tracks not yet unlocked are ignored.
        if (!(track < 0 ? false : unlocked[track])) {
            return;
        }
        // Requires hasEntered. Nothing happens when the same track is already started (state 400).
        // A different started track is replaced only if its classifyKey is at least the new
        // track's, so a lower-keyed track keeps playing.
        if (hasEntered && (Sound.player == null || Sound.currentTrack != track || Sound.player.getState() != 400)
                && (Sound.player == null || Sound.player.getState() != 400 || StateManager.classifyKey(Sound.currentTrack) >= StateManager.classifyKey(track))) {
            // hasConnection is raised only when a started track is being cut off while isAutoPlay
            // is set.
            if (Sound.player != null && Sound.player.getState() == 400 && isAutoPlay) {
                hasConnection = true;
            }
            Sound.stopPlayback();
            try {
                // The shared stream is rewound so that a replay starts from its beginning. The
                // content type comes from the track's sample id. On failure the old track stays
                // stopped and currentTrack is not updated.
                Sound.streams[track].reset();
                (Sound.player = Manager.createPlayer(Sound.streams[track], getTableString(Sound.sampleIds[track]))).start();
                Sound.currentTrack = track;
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    public static void stopMusic() {
        Sound.stopPlayback();
    }

    /**
     * Teardown of the old state runs first, then setup of the new one. keys is written only at the
     * end, so every comparison against keys above sees the previous state.
     */
    public static final void changeState(int newState) {
        if (newState != 3 && keys != newState) {
            effectX = keys;
        }
        if (keys == 0) {
            if (newState == 0) {
                // Positions are stored scaled by 256, so the cached path coordinates are shifted
                // left by 8.
                backBuffer2.posX = Actor.pathCursor << 8;
                backBuffer2.posY = Actor.sortKeyCache << 8;
            }
        } else if (keys == 7) {
            autoSelect = false;
            cameraMaxX = 0;
            if (spawnX > spawnY) {
                bulletX++;
            } else {
                bulletX--;
            }
            if (Actor.counterB >= 0) {
                bulletY++;
            } else {
                bulletY--;
            }
            backgroundSprite = null;
            labels = null;
            gridLayout = null;
        }
        if (newState == 0) {
            StateManager.setMode(2);
            if (backBuffer2.mode == 5) {
                Actor.applySprite(backBuffer2.sprite);
            }
        } else if (newState != 6) {
            if (newState == 1) {
                Menu.setSelection(-2, -1, false);
                backKeyDown = false;
                if (keys == 2) {
                    isComboActive = true;
                } else {
                    isComboActive = false;
                }
                if (cameraMaxX == 0) {
                    cameraMaxX = 3;
                }
                if (cameraMaxX == 3 && mainFont != null) {
                    buttons[1].setAnim(directionOffsets[cameraMaxX][mainFont.currentIndex()], 1);
                }
                fontCache[23].setFontColor(0);
                Sprite font = fontCache[23];
                String messageCopy = messageText;
                int cursor = cursorColumn;
                String text = messageCopy;
                Sprite font1 = font;
                // A null message is laid out as an empty string, so the line count and animFrames
                // are still filled.
                if (text != null) {
                    font1.layoutWrapped(text, cursor, false);
                } else {
                    font1.layoutWrapped("", cursor, false);
                }
                try {
                    wrapLines(Sprite.textHeightCount, animFrames, 1000);
                } catch (Exception ex) {
                    new StringBuffer().append("TextWrap: ").append(ex.toString());
                }
                // lastFrameTime is lines per 100 units of line height. Example: ascent 12 and
                // descent 3 give 100 / 15 = 6. With animFrames[0] = 20, gameTicks = 19 / 6 + 1 =
                // 4, a ceiling division.
                lastFrameTime = 100 / (fontCache[23].getAscent() + fontCache[23].getDescent());
                gameTicks = (animFrames[0] - 1) / lastFrameTime + 1;
                idleTicks = 0;
                StateManager.setMode(3);
            } else if (newState == 7) {
                Menu.setSelection(-2, -1, false);
                backKeyDown = false;
                // gridColumns survives between levels and is created only once, while labels and
                // the grid are rebuilt for every entry into state 7.
                if (gridColumns == null) {
                    gridColumns = new int[4];
                }
                labels = new String[10];
                gridLayout = new int[10][2];
                fadeTo = -2144325584;
                cameraMaxX = 3;
                buttons[1].setAnim(directionOffsets[cameraMaxX][backBuffer2.currentIndex()], 1);
                Actor.resetScores();
                (backgroundSprite = backgrounds[backgroundX]).loadState(backgroundY);
                Navigator nav = backgroundSprite;
                int count = Actor.bulletCount;
                int index = 0;
                CommandExecutor lq = (CommandExecutor) nav;
                // The loaded background's first counter is seeded with Actor.bulletCount before
                // the level counters below are reset.
                nav.counters[index] = count;
                itemCount = 3;
                autoSelect = false;
                isCheckpointReached = false;
                checkpointIndex = 0;
                spawnX = 0;
                spawnY = 0;
                flashTimer = 0;
                anchorX = 0;
                anchorY = 0;
                holdTimer = 0;
                bulletCount = backgroundSprite.getSlotValue(18);
                particleCount = -1;
                Actor.counterB = 0;
                int levelType;
                // The transition comes from slot 23 (default 0). Types 6 and 14 always use
                // transition 5. Type 3 uses 5 for character 5, otherwise 4. Type 4 uses 5 only for
                // character 6 with aliveCount 28, otherwise 4. Type 1 uses 5 for character 8,
                // otherwise 3. All other types use 3.
                if ((levelType = backgroundSprite.getSlotOrDefault(23, 0)) == 3) {
                    if (characterIndex == 5) {
                        StateManager.startTransition(5, false);
                    } else {
                        StateManager.startTransition(4, false);
                    }
                } else if (levelType == 4) {
                    if (characterIndex == 6 && aliveCount == 28) {
                        StateManager.startTransition(5, false);
                    } else {
                        StateManager.startTransition(4, false);
                    }
                } else if (levelType == 6) {
                    StateManager.startTransition(5, false);
                } else if (levelType == 1) {
                    if (characterIndex == 8) {
                        StateManager.startTransition(5, false);
                    } else {
                        StateManager.startTransition(3, false);
                    }
                } else if (levelType == 14) {
                    StateManager.startTransition(5, false);
                } else {
                    StateManager.startTransition(3, false);
                }
                StateManager.setMode(4);
                Menu.resetCounters();
                isBlinking = true;
            }
        }
        // These resets run for every state, including 6 and any id without a setup branch.
        accumulatedTime = 0;
        keys = newState;
        clearKeys();
    }
}
