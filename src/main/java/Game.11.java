/*
 * Loads and saves game state in record stores and draws text with inline icons. loadConfig reads
 * fixed offsets of the settings record into the static fields, or writes defaults through
 * saveGameState. It then fills the string table and calls loadObjects, which rebuilds unit lists 4
 * to 6 and the grid and re-links activeMenu. restoreObjects walks commands and then actors with
 * one running offset. drawScrollingText either hands its text straight to drawFormattedText or
 * clips it and shifts it with a bouncing offset that every scrolling box shares. All state is
 * static, so every instance shares it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable {
    private static int[] tileIndices;
    private static int[] colOffsets;
    private static int[] counterIds;
    private static int[] bossIds;
    private static int[] frameCounts;
    private static int[] gridX;
    /**
     * Bytes of the last settings record that loadConfig read, or null when the record was absent.
     */
    private static byte[] cachedSave;

    /**
     * Horizontal shift and direction (0 for left, 1 for right) for drawScrollingText; one pair
     * serves every scrolling box, and it moves one pixel per call.
     */
    private static int scrollOffset;
    private static int fadeStep;
    private static boolean soundOn2;
    private static boolean hasB;
    private static boolean savedFlag;
    public static boolean canRepaint;
    private static Unit activeMenu;
    private static int bestTimeEasy;
    private static int bestTimeMedium;
    private static int bestTimeHard;
    private static int activeMask;
    static Unit[] actors;
    private static Unit[] commands;
    private static int lastCounter;
    static int activeSlot2;
    /**
     * Three rows of 28 ints, filled from settings byte 113 onward at 112 bytes per row; loadConfig
     * skips it while it is null.
     */
    static int[][] collisionGrid;
    private static boolean hasSave;
    private static int savedId;
    public static Node[] widgets;
    public static Node[] backgroundPanels;
    public static Node[] cursorSprites;
    private static boolean hasShownHint;
    private static int countA;
    private static int countB;
    private static int countC;
    public static int bestScore;
    public static int[] keyStates2;
    /**
     * A 30 by 10 table that loadObjects recreates from the record that follows the three unit
     * lists.
     */
    private static int[][] grid;
    public static String[] stringTable;
    private static int comboCount2;
    private static int hitCount2;
    private static int hudState;
    private static int chainCount;
    private static boolean actionReady;
    private static boolean forceSave;
    private static boolean forceAll;
    /**
     * Seven flags from settings bytes 89 to 95; unlike keyStates2 it has no null check, so it must
     * be allocated before loadConfig or the catch swallows the rest of the settings read.
     */
    private static boolean[] levelFlags;
    public static PathFinder archive;
    private static int defaultChoice;
    public static int currentScreen;
    public static int screenId;

    private static boolean bossDefeated;
    private static boolean boostActive;
    private static int animFrame;
    private static int elapsedTicks;

    /**
     * Target of every text draw and clip change here; it must be set before drawFormattedText or
     * drawScrollingText runs.
     */
    public static Graphics screenGraphics = null;
    /**
     * Half of this value is added before each shift right by 8, so quotients in 8.8 fixed point
     * round rather than truncate.
     */
    static final int cellSize = 256;

    // Reads the settings record (flags and big-endian ints at fixed offsets), then the string table
    // and the saved object lists. A missing or short record resets to defaults and saves them.
    private static void loadConfig() {
        try {
            String recordName = "VAMP23";
            byte[] data = readRecord("VAMP23");
            cachedSave = data;
            byte[] copy = data;
            // The settings record is accepted only when it exists, holds at least 449 bytes and
            // has 1 in byte 0; 449 bytes is exactly what the collision grid needs, since its last
            // byte is 113 + 2*112 + 27*4 + 3 = 448.
            if (data == null || copy.length < 449 || copy[0] != 1) {
                // This branch stores default flags and persists them at once; the return skips the
                // string table and loadObjects.
                hasSave = true;
                actionReady = false;
                forceSave = true;
                soundOn2 = false;
                hasB = false;
                saveGameState();
                return;
            } else {
                hasB = copy[4] == 1;
                hasShownHint = copy[7] == 1;
                // Single bytes widen with sign extension, so a stored value of 128 or more reads
                // back as negative.
                currentScreen = copy[12];
                // Each int is four big-endian bytes; for example 00 00 01 2C gives 300, and
                // masking with 255 keeps a byte such as 0x2C or 0xFF from spreading its sign bit
                // into the higher bits.
                defaultChoice = (copy[13] & 255) << 24 | (copy[14] & 255) << 16
                        | (copy[15] & 255) << 8 | copy[16] & 255;
                screenId = copy[21];
                boostActive = copy[52] == 1;
                bossDefeated = copy[53] == 1;
                actionReady = copy[6] == 1;
                savedFlag = copy[104] == 1;
                animFrame = (copy[8] & 255) << 24 | (copy[9] & 255) << 16
                        | (copy[10] & 255) << 8 | copy[11] & 255;
                Unit.altSkin = copy[105] == 1;
                elapsedTicks = copy[106];
                Unit.levelIndex = copy[50];
                for (int i = 0; i < 7; i++) {
                    levelFlags[i] = copy[i + 89] == 1;
                }

                savedId = (copy[107] & 255) << 24
                        | (copy[108] & 255) << 16
                        | (copy[109] & 255) << 8
                        | copy[110] & 255;
                comboCount2 = (copy[22] & 255) << 24
                        | (copy[23] & 255) << 16
                        | (copy[24] & 255) << 8
                        | copy[25] & 255;
                hitCount2 = (copy[26] & 255) << 24
                        | (copy[27] & 255) << 16
                        | (copy[28] & 255) << 8
                        | copy[29] & 255;
                hudState = (copy[30] & 255) << 24
                        | (copy[31] & 255) << 16
                        | (copy[32] & 255) << 8
                        | copy[33] & 255;
                bestTimeEasy = (copy[34] & 255) << 24
                        | (copy[35] & 255) << 16
                        | (copy[36] & 255) << 8
                        | copy[37] & 255;
                bestTimeMedium = (copy[38] & 255) << 24
                        | (copy[39] & 255) << 16
                        | (copy[40] & 255) << 8
                        | copy[41] & 255;
                bestTimeHard = (copy[42] & 255) << 24
                        | (copy[43] & 255) << 16
                        | (copy[44] & 255) << 8
                        | copy[45] & 255;
                activeMask = (copy[46] & 255) << 24
                        | (copy[47] & 255) << 16
                        | (copy[48] & 255) << 8
                        | copy[49] & 255;
                bestScore = (copy[17] & 255) << 24
                        | (copy[18] & 255) << 16
                        | (copy[19] & 255) << 8
                        | copy[20] & 255;
                Unit.activeCount = (copy[96] & 255) << 24
                        | (copy[97] & 255) << 16
                        | (copy[98] & 255) << 8
                        | copy[99] & 255;
                Unit.counter = (copy[100] & 255) << 24
                        | (copy[101] & 255) << 16
                        | (copy[102] & 255) << 8
                        | copy[103] & 255;
                // Eight ints from bytes 57 to 88 (57 + 7*4 + 3); nothing is read while the array
                // is null.
                if (keyStates2 != null) {
                    for (int i = 0; i < 8; i++) {
                        keyStates2[i] = (copy[57 + i * 4] & 255) << 24
                                | (copy[57 + i * 4 + 1] & 255) << 16
                                | (copy[57 + i * 4 + 2] & 255) << 8
                                | copy[57 + i * 4 + 3] & 255;
                    }
                }

                activeSlot2 = copy[111];
                lastCounter = copy[112];
                if (collisionGrid != null) {
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 28; j++) {
                            // Row i starts at 113 + i*112 and j<<2 is j*4; for example i = 1 and j
                            // = 2 read bytes 233 to 236.
                            collisionGrid[i][j] = (copy[113 + i * 112 + (j << 2)] & 255) << 24
                                    | (copy[113 + i * 112 + (j << 2) + 1] & 255) << 16
                                    | (copy[113 + i * 112 + (j << 2) + 2] & 255) << 8
                                    | copy[113 + i * 112 + (j << 2) + 3] & 255;
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

        // Leaving this labelled block when the string store is missing still reaches loadObjects
        // below.
        loadStrings:
        try {
            // Each call allocates a new 300-slot table; record i lands in slot i-1, so record 1
            // overwrites the preset slot 0.
            stringTable = new String[300];
            RecordStore stringStore = null;
            stringTable[0] = "";
            stringTable[1] = "";

            try {
                // Passing false means the store is not created; if it is absent the open throws
                // and the block is left.
                stringStore = RecordStore.openRecordStore("VAMP23ST", false);
            } catch (RecordStoreException e) {
                break loadStrings;
            }

            int numRecords = stringStore.getNumRecords();
            int i = 1;
            byte[] record;
            // Record ids start at 1; reading stops after numRecords records or at the first null
            // record, and more than 300 records end the loop by an index exception that the outer
            // catch absorbs.
            try {
                while (i < numRecords + 1 && (record = stringStore.getRecord(i)) != null) {
                    stringTable[i - 1] = new String(record);
                    i++;
                }
            } finally {
                try {
                    stringStore.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                }
            }
        } catch (RecordStoreException e) {
        } catch (Exception e) {
        }

        // The object lists and grid are reloaded whether or not the strings loaded, though never
        // after the default-record branch.
        loadObjects();
    }

    // Restores the state of the command and actor objects; stops at the first id that does not match.
    private static void restoreObjects() {
        try {
            String recordName = "VAMP23OD";
            byte[] data;
            // With no object record, every command and actor keeps its current state.
            if ((data = readRecord("VAMP23OD")) == null) {
                return;
            }

            // One offset runs through commands and then actors, so the record must list entries in
            // array order and skip null slots in the same way.
            int offset = 0;
            for (int i = 0; i < commands.length; i++) {
                if (commands[i] != null) {
                    // Each entry starts with the unit's groupId; on a mismatch the method returns
                    // and keeps every entry restored so far.
                    if (commands[i].groupId != ((data[offset] & 255) << 24
                            | (data[offset + 1] & 255) << 16
                            | (data[offset + 2] & 255) << 8
                            | data[offset + 3] & 255)) {
                        new StringBuffer().append(i).append("  RMS Object Data is not aligned");
                        return;
                    }

                    offset += 4;
                    // For kind 6, markTiles runs with false while posX and posY still hold the old
                    // position, before the record overwrites them.
                    if (commands[i].kind == 6) {
                        Unit unit;
                        markTiles(unit = commands[i], false);
                    }

                    commands[i].posX = (data[offset] & 255) << 24
                            | (data[offset + 1] & 255) << 16
                            | (data[offset + 2] & 255) << 8
                            | data[offset + 3] & 255;
                    offset += 4;
                    commands[i].posY = (data[offset] & 255) << 24
                            | (data[offset + 1] & 255) << 16
                            | (data[offset + 2] & 255) << 8
                            | data[offset + 3] & 255;
                    offset += 4;
                    commands[i].animTime = (data[offset] & 255) << 24
                            | (data[offset + 1] & 255) << 16
                            | (data[offset + 2] & 255) << 8
                            | data[offset + 3] & 255;
                    offset += 4;
                    commands[i].active = data[offset] == 1;
                    offset++;
                    // Inactive units are passed to markTiles with true at the restored position.
                    if (!commands[i].active) {
                        Unit unit;
                        markTiles(unit = commands[i], true);
                    }

                    // The attribute count comes from the live object, not from the record, so the
                    // saved entry must have exactly that many ints; a command entry is 17 bytes
                    // plus 4 per attribute.
                    if (commands[i].attributes != null) {
                        int j = 0;

                        while (j < commands[i].attributes.length) {
                            commands[i].attributes[j] = (data[offset] & 255) << 24
                                    | (data[offset + 1] & 255) << 16
                                    | (data[offset + 2] & 255) << 8
                                    | data[offset + 3] & 255;
                            j++;
                            offset += 4;
                        }
                    }

                    // For kind 2, attributes[43] gives dir and attributes[2] gives link, so the
                    // array needs at least 44 entries; each sprite is rebuilt only when the
                    // restored value differs from the current one.
                    if (commands[i].kind == 2) {
                        if (commands[i].dir != commands[i].attributes[43]) {
                            commands[i].dir = commands[i].attributes[43];
                            // Screen position and direction are recomputed before the new sprite
                            // is placed at screenX and screenY.
                            commands[i].updateScreenPos();
                            commands[i].sprite2 = new Sprite(
                                    backgroundPanels[commands[i].attributes[43]],
                                    commands[i].screenX,
                                    commands[i].screenY
                            );
                            commands[i].updateDirection();
                            commands[i].sprite2.play(
                                    Unit.SYMBOL_TABLE[commands[i].animSet][commands[i].frameIndex],
                                    -1
                            );
                        }

                        if (commands[i].link != commands[i].attributes[2]) {
                            commands[i].link = commands[i].attributes[2];
                            commands[i].sprite = new Sprite(cursorSprites[commands[i].link], 0, 0);
                            commands[i].sprite.play(0, -1);
                        }
                    }

                    // Kind 12 always restarts looped animation 17 on sprite2.
                    if (commands[i].kind == 12) {
                        commands[i].sprite2.play(17, -1);
                    }
                }
            }

            // Actor entries are shorter: groupId, posX, posY and the attributes, with no animTime
            // or active byte.
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    if (actors[i].groupId != ((data[offset] & 255) << 24
                            | (data[offset + 1] & 255) << 16
                            | (data[offset + 2] & 255) << 8
                            | data[offset + 3] & 255)) {
                        return;
                    }

                    offset += 4;
                    actors[i].posX = (data[offset] & 255) << 24
                            | (data[offset + 1] & 255) << 16
                            | (data[offset + 2] & 255) << 8
                            | data[offset + 3] & 255;
                    offset += 4;
                    actors[i].posY = (data[offset] & 255) << 24
                            | (data[offset + 1] & 255) << 16
                            | (data[offset + 2] & 255) << 8
                            | data[offset + 3] & 255;
                    offset += 4;
                    if (actors[i].attributes != null) {
                        int j = 0;

                        while (j < actors[i].attributes.length) {
                            actors[i].attributes[j] = (data[offset] & 255) << 24
                                    | (data[offset + 1] & 255) << 16
                                    | (data[offset + 2] & 255) << 8
                                    | data[offset + 3] & 255;
                            j++;
                            offset += 4;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Puts the fields back to a fresh state, drops the string table and persists the result
     * through saveGameState; the table stays null until loadConfig allocates a new one.
     */
    private static void resetGame() {
        currentScreen = 19;
        actionReady = false;
        forceAll = true;
        animFrame = 0;
        stringTable = null;
        saveGameState();
    }

    // Rebuilds object lists 4, 5 and 6 and the 30x10 grid from the "VAMP23MS" record,
    // then re-links the active menu to its unit in list 4.
    private static void loadObjects() {
        // The lists are emptied first, so a missing or truncated record leaves them empty or
        // partly filled.
        Unit.clearList(4);
        Unit.clearList(5);
        Unit.clearList(6);

        try {
            String recordName = "VAMP23MS";
            byte[] data;
            if ((data = readRecord("VAMP23MS")) == null) {
                return;
            }

            int offset = 0;
            // The header holds three counts in bytes 0 to 11 that size lists 4, 5 and 6.
            countA = (data[0] & 255) << 24
                    | (data[1] & 255) << 16
                    | (data[2] & 255) << 8
                    | data[3] & 255;
            offset += 4;
            countB = (data[4] & 255) << 24
                    | (data[5] & 255) << 16
                    | (data[6] & 255) << 8
                    | data[7] & 255;
            offset += 4;
            countC = (data[8] & 255) << 24
                    | (data[9] & 255) << 16
                    | (data[10] & 255) << 8
                    | data[11] & 255;
            offset += 4;

            // Entries in lists 4 and 5 take 20 ints (80 bytes) each and list 6 entries take 6 ints
            // (24 bytes); for example countA = 2, countB = 1 and countC = 0 put the grid at byte
            // 12 + 160 + 80 = 252.
            for (int i = 0; i < countA; i++) {
                Unit unit;
                (unit = new Unit()).groupId = (data[offset] & 255) << 24
                        | (data[offset + 1] & 255) << 16
                        | (data[offset + 2] & 255) << 8
                        | data[offset + 3] & 255;
                offset += 4;
                unit.kind = (data[offset] & 255) << 24
                        | (data[offset + 1] & 255) << 16
                        | (data[offset + 2] & 255) << 8
                        | data[offset + 3] & 255;
                offset += 4;
                unit.animTime = (data[offset] & 255) << 24
                        | (data[offset + 1] & 255) << 16
                        | (data[offset + 2] & 255) << 8
                        | data[offset + 3] & 255;
                offset += 4;
                unit.attributes = new int[17];

                int j = 0;
                while (j < 17) {
                    unit.attributes[j] = (data[offset] & 255) << 24
                            | (data[offset + 1] & 255) << 16
                            | (data[offset + 2] & 255) << 8
                            | data[offset + 3] & 255;
                    j++;
                    offset += 4;
                }

                // Units are added through insertSorted rather than in record order.
                Unit.insertSorted(unit, 4);
            }

            for (int i = 0; i < countB; i++) {
                Unit unit;
                (unit = new Unit()).groupId = (data[offset] & 255) << 24
                        | (data[offset + 1] & 255) << 16
                        | (data[offset + 2] & 255) << 8
                        | data[offset + 3] & 255;
                offset += 4;
                unit.kind = (data[offset] & 255) << 24
                        | (data[offset + 1] & 255) << 16
                        | (data[offset + 2] & 255) << 8
                        | data[offset + 3] & 255;
                offset += 4;
                unit.animTime = (data[offset] & 255) << 24
                        | (data[offset + 1] & 255) << 16
                        | (data[offset + 2] & 255) << 8
                        | data[offset + 3] & 255;
                offset += 4;
                unit.attributes = new int[17];

                int j = 0;
                while (j < 17) {
                    unit.attributes[j] = (data[offset] & 255) << 24
                            | (data[offset + 1] & 255) << 16
                            | (data[offset + 2] & 255) << 8
                            | data[offset + 3] & 255;
                    j++;
                    offset += 4;
                }

                Unit.insertSorted(unit, 5);
            }

            for (int i = 0; i < countC; i++) {
                Unit unit;
                (unit = new Unit()).groupId = (data[offset] & 255) << 24
                        | (data[offset + 1] & 255) << 16
                        | (data[offset + 2] & 255) << 8
                        | data[offset + 3] & 255;
                offset += 4;
                unit.kind = (data[offset] & 255) << 24
                        | (data[offset + 1] & 255) << 16
                        | (data[offset + 2] & 255) << 8
                        | data[offset + 3] & 255;
                offset += 4;
                unit.attributes = new int[4];

                int j = 0;
                while (j < 4) {
                    unit.attributes[j] = (data[offset] & 255) << 24
                            | (data[offset + 1] & 255) << 16
                            | (data[offset + 2] & 255) << 8
                            | data[offset + 3] & 255;
                    j++;
                    offset += 4;
                }

                Unit.insertSorted(unit, 6);
            }

            // The grid takes 1200 bytes and is followed by chainCount and one byte that overrides
            // the bossDefeated value loadConfig read.
            grid = new int[30][10];

            for (int i = 0; i < 30; i++) {
                for (int j = 0; j < 10; j++) {
                    grid[i][j] = (data[offset] & 255) << 24
                            | (data[offset + 1] & 255) << 16
                            | (data[offset + 2] & 255) << 8
                            | data[offset + 3] & 255;
                    offset += 4;
                }
            }

            chainCount = (data[offset] & 255) << 24
                    | (data[offset + 1] & 255) << 16
                    | (data[offset + 2] & 255) << 8
                    | data[offset + 3] & 255;
            offset += 4;
            bossDefeated = data[offset] == 1;
        } catch (Exception e) {
        }

        // The rebuilt lists hold new Unit objects, so the old activeMenu is matched to its
        // replacement by groupId; if nothing matches, it keeps pointing at the old object.
        if (activeMenu != null) {
            for (Unit unit = Unit.actorLists[4]; unit != null; unit = unit.next) {
                if (unit.groupId == activeMenu.groupId) {
                    activeMenu = unit;
                    return;
                }
            }
        } else if (savedId != -1) {
            // With no active menu, the savedId from the settings record picks one; -1 skips the
            // search.
            for (Unit unit = Unit.actorLists[4]; unit != null; unit = unit.next) {
                if (unit.groupId == savedId) {
                    activeMenu = unit;
                    return;
                }
            }
        }
    }

    // Draws text with a widget font; "\[n]" markers are replaced by icon n of widget 4,
    // and "\^" toggles inverted drawing.
    public static void drawFormattedText(int widgetIndex, int mode, String text, int x, int y, int flags) {
        int scale = 1;
        int flagsCopy = flags;
        int yCopy = y;
        int xCopy = x;
        String textCopy = text;
        int modeCopy = mode;
        int widgetCopy = widgetIndex;
        if (widgetIndex == 25) {
            textCopy = textCopy.toUpperCase();
        }

        widgets[widgetCopy].setMode(modeCopy);
        // Null text gives -1 here and goes to the plain draw call.
        int bracket = textCopy != null ? textCopy.indexOf("\\[") : -1;
        int charWidth;
        // The width of the placeholder glyph '·' in 8.8 fixed point; when it is 0 icons cannot be
        // sized, so the text is drawn plain.
        int widthFixed = (charWidth = widgets[widgetCopy].charWidth('·')) << 8;
        if (bracket == -1 || widthFixed <= 0) {
            widgets[widgetCopy].draw(screenGraphics, textCopy, xCopy, yCopy, flagsCopy);
            return;
        }

        if (bracket != -1 && widthFixed > 0) {
            Node node = widgets[widgetCopy];
            Graphics screen = screenGraphics;
            int flags2 = flagsCopy;
            int y2 = yCopy;
            int x2 = xCopy;
            String text2 = textCopy;
            node = widgets[widgetCopy];
            if (node == widgets[25]) {
                text2 = text2.toUpperCase();
            }

            // Empty text draws nothing.
            if (text2 != null && !text2.equals("")) {
                int bracket2 = text2.indexOf("\\[");
                int charWidth2;
                int widthFixed2 = (charWidth2 = node.charWidth('·')) << 8;
                if (bracket2 != -1 && widthFixed2 > 0) {
                    int lineStart = 0;
                    int width = node.getWidth();
                    int lineAdvance = node.getHeight() + width;
                    Node node2 = node;
                    boolean savedInverted;
                    boolean inverted = savedInverted = node.inverted;
                    // Setting the expanded text makes Node.glyphWidth and glyphHeight measure it,
                    // and the anchor adjustment below uses those sizes.
                    String expanded = expandMarkers(node, text2);
                    Node node3 = node;
                    node.setText(expanded, null);
                    int rowY = y2;
                    int colX = x2;
                    // The mask 43 covers anchor bits 1, 2, 8 and 32 (horizontal centre, vertical
                    // centre, right, bottom), which are converted to a top-left point; for example
                    // flags 8 with glyphWidth 60 and x 100 give colX 40.
                    if ((flags2 & 43) != 0) {
                        if ((flags2 & 8) != 0) {
                            colX = x2 - Node.glyphWidth;
                        } else if ((flags2 & 1) != 0) {
                            colX = x2 - (Node.glyphWidth >> 1);
                        }

                        if ((flags2 & 32) != 0) {
                            rowY = y2 - Node.glyphHeight;
                        } else if ((flags2 & 2) != 0) {
                            rowY = y2 - (Node.glyphHeight >> 1);
                        }
                    }

                    int lineEnd;
                    // Lines end at '\n'; the last line runs to the end of the text.
                    if ((lineEnd = text2.indexOf('\n')) == -1) {
                        lineEnd = text2.length();
                    }

                    while (lineEnd != -1) {
                        String line;
                        int bracket3 = (line = text2.substring(lineStart, lineEnd)).indexOf("\\[");
                        boolean lineInverted = inverted;
                        Node node4 = node;
                        node.inverted = lineInverted;

                        // "\^" flips inverted, but node.inverted was already set for this line, so
                        // the flip takes effect from the next line.
                        for (int c = 0; c < line.length(); c++) {
                            char ch;
                            if ((ch = line.charAt(c)) == '\\') {
                                c++;
                                if (line.charAt(c) == '^') {
                                    inverted = !inverted;
                                }
                            }
                        }

                        while (bracket3 != -1) {
                            int closeIdx;
                            // 93 is the code of ']'; Integer.parseInt throws on non-digit text
                            // between "\[" and "]", and nothing here catches it.
                            int k = closeIdx = line.indexOf(93, bracket3 + 2);
                            int parsed = Integer.parseInt(line.substring(bracket3 + 2, closeIdx));
                            // Indices above widget 4's count fall back to icon 0, and a frame
                            // whose slot state is 0 falls back to icon 0's frame.
                            if (widgets[4].getCount() < parsed) {
                                parsed = 0;
                            }

                            int frame = widgets[4].getFrameIndex(parsed, 0);
                            if (widgets[4].getSlotState(frame) == 0) {
                                frame = widgets[4].getFrameIndex(0, 0);
                            }

                            int slotWidth;
                            int widthFixed3 = (slotWidth = widgets[4].getSlotWidth(frame)) << 8;
                            int ratio;
                            // repeats is 1 plus the rounded ratio of icon width to placeholder
                            // width, both in 8.8 fixed point, so the placeholders span at least
                            // the icon.
                            int repeats = 1 + ((ratio = fixedDiv(widthFixed3, widthFixed2)) + (cellSize >> 1) >> 8);
                            String before = line.substring(0, bracket3);
                            Node node5 = node;
                            // Measuring only the text before the marker makes Node.glyphWidth the
                            // offset at which the icon is placed.
                            node.setText(before, null);
                            int half = widthFixed3 >> 1;
                            int slotX = colX + Node.glyphWidth;
                            int halfCopy = half;
                            // The icon's x is the line start plus the width of the preceding text
                            // plus half the icon width, rounded, plus 1.
                            int slotY = slotX + (half + (cellSize >> 1) >> 8) + 1;
                            Node node6 = widgets[4];
                            int drawX = rowY + (width >> 1);
                            int drawY = slotY;
                            int drawFrame = frame;
                            Graphics graphics = screen;
                            Node node7 = node6;
                            node6.draw(screen, drawFrame, drawY, drawX, 0, 0, 0);

                            // Replace the marker by enough placeholder glyphs to cover the icon
                            for (int m = 0; m < repeats; m++) {
                                line = new StringBuffer()
                                        .append(line.substring(0, bracket3 + m))
                                        .append('·')
                                        .append(line.substring(k + 1 + m))
                                        .toString();
                                // After the first pass, k = bracket3-1 makes the tail start right
                                // after the last inserted glyph; for "ab\[3]cd" with two repeats,
                                // the line becomes "ab·cd" and then "ab··cd".
                                k = bracket3 - 1;
                            }

                            // The search restarts on the rewritten line, so the loop ends once
                            // every marker on it has been replaced.
                            bracket3 = line.indexOf("\\[");
                        }

                        lineStart = lineEnd + 1;
                        // After the last line, lineStart-1 equals the text length and lineEnd
                        // stays -1; for "ab\ncd" the line ends are 2 and then 5, and then the loop
                        // stops.
                        if ((lineEnd = text2.indexOf('\n', lineStart)) == -1 && lineStart - 1 != text2.length()) {
                            lineEnd = text2.length();
                        }

                        rowY += lineAdvance;
                    }

                    // The icons are drawn first, then the whole text once with placeholders,
                    // starting from the original inverted state, so the glyphs leave room where
                    // the icons sit.
                    boolean restoredInverted = savedInverted;
                    Node node8 = node;
                    node.inverted = restoredInverted;
                    node.draw(screen, expandMarkers(node, text2), x2, y2, flags2);
                    return;
                }

                Graphics graphics = screen;
                Node node7 = node;
                // Reached when the text has no marker or the placeholder has no width.
                node.draw(screen, text2, x2, y2, flags2);
            }
        }
    }

    // Draws text in a box; text wider than the box scrolls back and forth inside a clip.
    public static void drawScrollingText(int widgetIndex, int mode, String text, int x, int y, int flags, int width, int height) {
        Node node = widgets[widgetIndex];
        node.setText(text, null);
        int cellWidth;
        // After setText, glyphWidth is the measured text width; text that fits goes straight to
        // drawFormattedText with its original anchor.
        if ((cellWidth = Node.glyphWidth) > width) {
            // The anchor is turned into a top-left corner because the shifted text is drawn with
            // flags 0.
            if ((flags & 1) != 0) {
                x -= width / 2;
            } else if ((flags & 8) != 0) {
                x -= width;
            }

            if ((flags & 2) != 0) {
                y -= height / 2;
            } else if ((flags & 32) != 0) {
                y -= height;
            }

            int spare = cellWidth - width;
            // The offset bounces: it falls until it passes the overflow by more than 10 and rises
            // until it is above 5; for text 120 wide in a 100-wide box, it turns at -31 and at 6.
            if (fadeStep == 0) {
                scrollOffset--;
            }

            if (fadeStep == 1) {
                scrollOffset++;
            }

            if (-scrollOffset > spare + 10 && fadeStep == 0) {
                fadeStep = 1;
            }

            if (scrollOffset > 5 && fadeStep == 1) {
                fadeStep = 0;
            }

            // The clip runs from 1 above to 3 below the box; afterwards it is reset to a fixed 176
            // by 206 rectangle, not to the previous clip.
            setClipRect(screenGraphics, x, y - 1, width, height + 4);
            drawFormattedText(widgetIndex, mode, text, x + scrollOffset, y, 0);
            setClipRect(screenGraphics, 0, 0, 176, 206);
        } else {
            drawFormattedText(widgetIndex, mode, text, x, y, flags);
        }
    }
}
