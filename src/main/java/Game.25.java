/*
 * Loads level scripts into the game's object tables and runs a two-choice dialog box, screen
 * transitions and a few mode switches, all through static state. Loading makes several passes over
 * the same byte script: scanScript counts the records that belong to the current screen (screenId)
 * or to the shared code 99, loadScript allocates arrays of those sizes and builds Units from the
 * same records, and countCommands then linkScript append a second script whose ids are offset by
 * 10000, patch code references and drop codeTables. A script record is an opcode byte, three
 * shorts, a parameter count and that many shorts; opcodes 40, 41 and 101 have their own layouts.
 * updateDialog is a per-frame state machine over dialogKind: 0 builds the text, 1 scrolls and
 * takes the choice, 2 reports completion.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable {

    private static int[][] tileMap;
    private static int animTick;
    private static int[] tileIndices;

    private static byte[][] chunkData;
    private static int[] heights;
    private static int[] rowOffsets;
    private static int[] colOffsets;
    private static int[] counterIds;
    private static int[] bossIds;
    private static int[] frameCounts;
    private static int[] gridX;
    private static int[] gridY;

    private static int[] cursorKeys;
    private static boolean actionPending;

    private static String message;
    private static int elapsed;
    public static boolean paused;
    private static int dragStartX;
    private static int backgroundColor;
    private static int fadeTimer;

    private static boolean compactLayout;
    private static byte[] saveBuffer;

    /**
     * Shares the name Unit with the loaded tables; its use is not visible in this class.
     */
    private static Unit[] actorSlots;
    private static int dialogStage;
    private static int boxY;
    private static int boxX;
    private static int boxW;
    private static int boxH;
    private static int slideSpeed;
    private static boolean boxOpen;
    private static String dialogText2;
    /**
     * Not touched by the methods here.
     */
    private static short[] actionQueue;
    private static int boxTextH;
    public static int bonusB;
    private static boolean inDialog;
    private static boolean dialogVisible;

    private static int[] cursorPos;
    private static Unit bottomObject;
    private static int dialogKind;
    private static int choice2;

    private static int dialogLineOneWidth;
    private static int dialogLineTwoWidth;
    private static int soundOnId;
    private static int soundOffId;

    private static int spriteW;
    private static int spriteH;
    private static int spriteOffX;
    private static int progressTotal;
    private static int progressCurrent;
    private static int progressStep;
    private static int progressInterval;
    private static int progressWidth;
    private static int progressX;
    private static int progressY;
    private static boolean isGameOver;
    public static boolean hasCamera;
    private static int bossHp;

    private static byte[] codeBuffer;
    private static int[] jumpTable;
    private static int[] blockSizes;
    private static int[] funcOffsets;
    private static byte[] counters;
    private static long[] callStack;
    private static int callDepth;
    private static int funcCount;
    private static int codeSize;
    /**
     * Units built from the block-type opcodes (52, 53, 55 to 57, 59, 61 to 63, 65); index order
     * matches codeTables[1] and blockSizes.
     */
    static Unit[] actors;
    /**
     * Index 0 is always the player; script commands fill from index 1, which is why cmdIndex
     * restarts at 1 before each pass.
     */
    private static Unit[] commands;
    private static int commandCount;
    private static Effect[] dialogBoxes;
    private static int[] dialogSeeds;
    /**
     * Units from opcode 58 records; layerCount holds the index of the last one whose
     * attributes[10] is 1.
     */
    static Unit[] bitmaps;
    static int layerCount;
    static Unit playerObject;
    /**
     * Read by setMode2 as the current mode before it is replaced.
     */
    static int busyTimer;
    /**
     * Row 0 maps command slots to script ids, row 1 does the same for actors, row 2 is filled by
     * parseCode; linkScript nulls the whole table after patching, so only jumpTable keeps row 2.
     */
    private static int[][] codeTables;
    private static int cmdIndex;
    private static int objIndex;
    private static int blockIndex;
    private static Image cursorImage2;
    public static Node[] widgets;
    public static boolean[] flags;
    public static boolean[] unlocked;
    private static int dialogCode;
    public static boolean hasAlpha;
    private static int[] choiceOffsets;
    public static boolean hasFocus;
    public static int lives;
    public static int lives2;
    public static Sprite[] buttons;

    public static int fadeKind;
    private static boolean isFadeIn;
    private static boolean defeatFlag;
    private static int fadeMode;
    private static boolean bonusFlag;
    private static boolean bonusRound;
    public static String[] stringTable;
    public static PathFinder archive;
    private static int curCode;

    public static int currentScreen;
    public static int screenId;
    private static int stageCode;
    private static boolean boostActive;
    private static boolean animating;
    private static int[][] eventTable;
    private static int eventCount;
    private static int eventIndex;
    private static boolean isNewGame;
    private static int focusedWidget;
    private static int[][] stageTable;
    static int frameDelta;
    final static int cellSize = 256;

    /**
     * Called once per frame; returns true when a choice was confirmed this frame or the dialog
     * already finished (kind 2), false while it is still waiting or scrolling. c1 and c2 select
     * the two lines: -1 gives "Error", values below -1 index stringTable by their negation (c1 =
     * -5 reads stringTable[5]), and others go through getCachedString. a1 and a2 are the objects
     * activated for the first or second choice.
     */
    private static boolean updateDialog(int c1, int c2, int a1, int a2) {
        switch (dialogKind) {
            case 0: {
                // Text is built once, on the frame where advanceTurn(-1, -1) succeeds or
                // dialogStage is already 1; it then moves to kind 1 so this block does not run
                // again.
                if (advanceTurn(-1, -1) || dialogStage == 1) {
                    String firstText = wrapText(widgets[23], c1 == -1 ? "Error" : (c1 < -1 ? stringTable[-c1] : getCachedString(c1)), 300);
                    String secondText = wrapText(widgets[23], c2 == -1 ? "Error" : (c2 < -1 ? stringTable[-c2] : getCachedString(c2)), 300);
                    // Each line is wrapped, marker-expanded and set on widget 23 only so that
                    // Node.lastTextWidth can be captured for it; the later setText replaces the
                    // first.
                    widgets[23].setText(expandMarkers(widgets[23], firstText), null);
                    dialogLineOneWidth = Node.lastTextWidth;
                    widgets[23].setText(expandMarkers(widgets[23], secondText), null);
                    dialogLineTwoWidth = Node.lastTextWidth;
                    dialogStage = 2;
                    dialogKind = 1;
                    dialogText2 = (c1 == -1 ? "Error" : (c1 < -1 ? stringTable[-c1] : getCachedString(c1))) + "\n" + (c2 == -1 ? "Error" : (c2 < -1 ? stringTable[-c2] : getCachedString(c2)));
                    boxY = boxX = 325;
                    boxW = 300;
                    boxH = 80;
                    boxY = 80;
                    // Combined extent of both lines; the box shows 44 units starting at 80.
                    boxTextH = dialogLineOneWidth + dialogLineTwoWidth;
                    // When the text does not fit below 80 + 44 the box scrolls (boxOpen);
                    // otherwise it is centred, e.g. boxTextH 20 gives boxY = 80 + (24 >> 1) = 92.
                    if (boxY + boxTextH > 80 + 44) {
                        boxOpen = true;
                    } else {
                        boxOpen = false;
                        boxY += 44 - boxTextH >> 1;
                    }
                    // Points the dialog at the player's group.
                    setDialogTarget(-2, playerObject.groupId, -1, -1);
                    vibrate(300);
                }
                break;
            }
            case 1: {
                actionPending = false;
                // Keys 5 or 11 confirm: choice2 0 picks a1, otherwise a2, and kind 2 makes later
                // calls return true immediately.
                if (isKeyJustReleased(5) || isKeyJustReleased(11)) {
                    actionPending = false;
                    int a = choice2 == 0 ? a1 : a2;
                    dialogKind = 2;
                    // In a bonus round the first choice goes to screen 7 and ends the round; the
                    // second resets the player and goes to screen 8 without activating any object.
                    if (bonusRound) {
                        if (choice2 == 0) {
                            changeScreen(7);
                            bonusRound = false;
                        } else {
                            resetPlayer();
                            changeScreen(8);
                        }
                    } else {
                        activateObject(a);
                        changeScreen(0);
                    }
                    return true;
                }
                // Keys 1 or 8 select the first line and raise the scroll target by line one's
                // extent, capped at 80; slideSpeed restarts from 0 so the slide accelerates again.
                if (isKeyJustReleased(1) || isKeyJustReleased(8)) {
                    choice2 = 0;
                    if (boxOpen) {
                        boxH += dialogLineOneWidth;
                        slideSpeed = 0;
                        if (boxH > 80) {
                            boxH = 80;
                        }
                    }
                } else if (isKeyJustReleased(2) || isKeyJustReleased(14)) {
                    choice2 = 1;
                    if (boxOpen) {
                        boxH -= dialogLineTwoWidth;
                        slideSpeed = 0;
                        if (boxH + boxTextH < 80 + 44) {
                            boxH += 80 + 44 - (boxH + boxTextH);
                        }
                    }
                } else if (dialogStage == 2) {
                    boxX = 325;
                    boxW = 300;
                }
                // boxY slides towards boxH; slideSpeed grows by frameDelta and is capped at 1000.
                if (boxOpen) {
                    buttons[2].update(frameDelta);
                    if (boxY != boxH) {
                        slideSpeed += frameDelta;
                        if (slideSpeed > 1000) {
                            slideSpeed = 1000;
                        }
                        int v = boxH - boxY < 0 ? -1 : 1;
                        // (slideSpeed << 8) / 1000 is a factor from 0 to 256 applied to the
                        // remaining distance, then shifted back by 8 after adding half of
                        // cellSize. Ignoring that rounding term, slideSpeed 500 gives factor 128
                        // and a distance of 40 gives 5120 >> 8 = 20.
                        int step = (slideSpeed << 8) / 1000 * (boxH - boxY) + (Game.cellSize >> 1) >> 8;
                        // Always move at least one pixel towards the target
                        boxY += step != 0 ? step : v;
                        // If the step crossed the target the sign of the remaining distance flips,
                        // so boxY snaps to boxH instead of oscillating.
                        if (v != (boxH - boxY < 0 ? -1 : 1)) {
                            boxY = boxH;
                        }
                    }
                }
                break;
            }
            case 2: {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the transition parameters and resets elapsed to 0; the player's fixed-point position
     * is turned into the unit centre by adding half of cellSize and dropping 8 fractional bits. A
     * negative toX leaves fadeTimer at 0, and toY 2 also clears bonusFlag.
     */
    private static void startTransition(int time, int fromX, int fromY, int toX, int toY) {
        Unit.unitMiddleX = playerObject.posX + (cellSize >> 1) >> 8;
        Unit.unitMiddleY = playerObject.posY + (cellSize >> 1) >> 8;
        isFadeIn = true;
        defeatFlag = false;
        fadeKind = time;
        elapsed = 0;
        if(toX < 0)
            fadeTimer = 0;
        else
            fadeTimer = toX;
        fadeMode = toY;
        if(toY == 2)
        bonusFlag = false;
        dragStartX = fromX;
        backgroundColor = fromY;
    }

    /**
     * Stores the parameters and resets progress to 0; button 9 is always placed 68 above the
     * player. A negative size selects frame 1, or 29 when reversed, and leaves progressX and
     * progressY at 0; any other size selects frame 0, or 28, and puts the progress origin 160
     * further above the button.
     */
    private static void initSprite(int kind, int width, int height, int maxValue, int initialValue, int speed, int startFrame, int endFrame, int size, boolean reversed) {
        soundOnId = startFrame;
        soundOffId = endFrame;
        spriteW = width;
        spriteH = height;
        progressTotal = maxValue;
        progressCurrent = 0;
        spriteOffX = 0;
        progressStep = initialValue;
        progressInterval = speed;
        isGameOver = true;
        progressWidth = size;
        progressX = 0;
        progressY = 0;
        if (progressWidth < 0) {
            buttons[9].setFrame(reversed ? 29 : 1, -1);
            buttons[9].x = playerObject.screenX;
            buttons[9].y = playerObject.screenY - 68;
            return;
        }
        buttons[9].setFrame(reversed ? 28 : 0, -1);
        buttons[9].x = playerObject.screenX;
        buttons[9].y = playerObject.screenY - 68;
        progressX = playerObject.screenX;
        progressY = playerObject.screenY - 68 - 160;
    }

    /**
     * Type 1 turns on hasAlpha and hasFocus and clears hasCamera; any other type only clears
     * hasAlpha. choiceOffsets is allocated once and then kept, while cursorPos gets a new array
     * holding v1, v2, v3 on every call.
     */
    private static void setCamera(int type, int v1, int v2, int v3) {
        if (type==1) {
            hasAlpha = true;
            hasFocus = true;
            hasCamera = false;
        } else {
            hasAlpha = false;
        }

        if(choiceOffsets == null)
            choiceOffsets = new int[4];

        (cursorPos = new int[3])[0] = v1;
        cursorPos[1] = v2;
        cursorPos[2] = v3;
    }
    
    /**
     * Records level as bossHp, marks a new game with focus on widget 0, and passes level on to
     * unlock.
     */
    private static void startLevel(int level) {
        focusedWidget = 0;
        isNewGame = true;
        bossHp = level;
        unlock(level);
    }
    
    /**
     * First pass: it only counts the records that loadScript will build, so loadScript can size
     * its arrays; the counters must be left as this pass ends them before loadScript runs.
     */
    private static void scanScript(byte[] code) {
        int basePos = 0;
        byte[] script = code;

        clearLevelState();
        commandCount = 0;
        cmdIndex = 1;
        objIndex = 0;
        blockIndex = 0;
        eventCount = 0;
        while (basePos < script.length) {
            int _opCode = script[basePos] & 255;
            basePos++;
            // Opcode 40: 8 skipped bytes, then a stage code; the first one seen sets screenId when
            // it is still -1.
            if (_opCode == 40) {
                basePos += 8;
                stageCode = readShortAt(script, basePos);
                basePos += 2;
                if (screenId == -1) {
                    screenId = stageCode;
                }
                continue;
            }
            // Opcode 41 opens a section: 8 skipped bytes, a section code, then a dialog code.
            // dialogCode is taken only from the section matching screenId, and is -1 while
            // animating without a boost.
            if (_opCode == 41) {
                basePos += 2;
                basePos += 2;
                basePos += 2;
                basePos += 2;
                curCode = readShortAt(script, basePos);
                basePos += 2;
                if (curCode == screenId) {
                    if (animating && !boostActive) {
                        dialogCode = -1;
                    } else {
                        dialogCode = readShortAt(script, basePos);
                    }
                }
                basePos += 2;
                continue;
            }
            if (_opCode == 101) {

                // Code blocks of other sections are run through parseCode with no table, while
                // blocks of this section or section 99 are only skipped here; loadScript later
                // parses these with codeTables[2].
                if (curCode != screenId && curCode != 99) {
                    basePos = parseCode(script, basePos - 1, null, false);

                } else {
                    basePos = skipCode(script, basePos - 1);
                }
                continue;
            }
            // Generic record: three shorts, a count, then count shorts, e.g. a count of 3 moves
            // basePos on by 6 + 2 + 6 bytes.
            basePos += 6;
            short len = readShortAt(script, basePos);
            basePos += 2;
            basePos += len << 1;
            // Only records of the current screen or the shared section 99 are counted.
            if (curCode != screenId && curCode != 99) {
                continue;
            }
            switch (_opCode) {
                case 2:
                case 3:
                case 6:
                case 7:
                case 10:
                case 12:
                case 13:
                case 51: {
                    cmdIndex++;
                    break;
                }
                case 58: {
                    objIndex++;
                    break;
                }
                case 53:
                case 57:
                case 63:
                case 65:
                case 56:
                case 62:
                case 55:
                case 59:
                case 61:
                case 52: {
                    blockIndex++;
                    break;
                }
                case 60:{
                    eventCount++;
                    break;
                }

            }
        }
    }
    
    /**
     * Second pass over the same script: scanScript must have run first, because every array here
     * is sized from its counters. The counters are then reset and refilled as records are built,
     * ending with the same values.
     */
    private static void loadScript(byte[] code) {
        int basePos = 0;
        byte[] script = code;
        // One shared parameter buffer: slots 0 to 3 hold opcode, id, target flag and group, and
        // parameters start at slot 4.
        int[] buffer = Node.obtainBuffer(null);
        commands = new Unit[cmdIndex + 1];
        bitmaps = new Unit[objIndex];
        actors = new Unit[blockIndex];
        dialogBoxes = new Effect[commandCount];
        dialogSeeds = new int[commandCount];
        codeTables = new int[3][];
        codeTables[0] = new int[cmdIndex + 1];
        codeTables[1] = new int[blockIndex];
        codeTables[2] = new int[funcCount + 20];
        blockSizes = new int[blockIndex];
        codeBuffer = new byte[codeSize];
        funcOffsets = new int[funcCount];
        counters = new byte[funcCount];
        // Call stack for the script code, empty (depth -1) at the start of a level.
        callStack = new long[10];
        callDepth = -1;
        clearLevelState();
        commandCount = 0;
        cmdIndex = 1;
        objIndex = 0;
        blockIndex = 0;
        basePos = 0;
        eventIndex = 0;

        // No opcode 60 records leaves eventTable null rather than an empty array.
        if (eventCount == 0) {
            eventTable = null;
        } else {
            eventTable = new int[eventCount][4];
        }
        while (basePos < script.length) {
            int _opCode = script[basePos] & 255;
            basePos++;
            if (_opCode == 41) {
                basePos += 8;
                curCode = readShortAt(script, basePos);
                basePos += 2;
                basePos += 2;
                continue;
            }
            if (_opCode == 101) {

                if (screenId == curCode || curCode == 99) {
                    basePos = parseCode(script, basePos - 1, codeTables[2], true);
                } else {
                    basePos = parseCode(script, basePos - 1, null, false);

                }
                continue;
            }
            if (_opCode == 1) {
                // The player is only replaced when this screen defines a different one
                if (screenId != curCode || (playerObject != null && (!(playerObject != null) || (playerObject.groupId == readShortAt(script, basePos))))) {
                    basePos += 6;
                    short len = readShortAt(script, basePos);
                    basePos += 2;
                    basePos += len << 1;
                    continue;
                }
                // The old player is unlinked before the new one is built from this record.
                if (playerObject != null) {
                    playerObject.unlink();
                }

            } else if (screenId != curCode && curCode != 99) {
                basePos += 6;
                short len = readShortAt(script, basePos);
                basePos += 2;
                basePos += len << 1;
                continue;
            }
            short cmdRef = readShortAt(script, basePos);
            basePos += 2;
            short targetFlag = readShortAt(script, basePos);
            basePos += 2;
            short groupRef = readShortAt(script, basePos);
            basePos += 2;
            short paramCount = readShortAt(script, basePos);
            basePos += 2;
            buffer[0] = _opCode;
            buffer[1] = cmdRef;
            buffer[2] = targetFlag;
            buffer[3] = groupRef;
            for (int q = 0; q < paramCount; q++) {
                buffer[q + 4] = readShortAt(script, basePos);
                basePos += 2;
            }

            // The id from each record is stored beside its Unit in codeTables, so parseCode
            // references can later be mapped to slot indices.
            switch (_opCode) {
                case 1: {
                    playerObject = Unit.fromParams(buffer);
                    continue;
                }
                case 2:
                case 3:
                case 6:
                case 7:
                case 10:
                case 12:
                case 13:
                case 51: {
                    commands[cmdIndex] = Unit.fromParams(buffer);
                    codeTables[0][cmdIndex] = cmdRef;
                    cmdIndex++;
                    break;
                }
                case 58: {
                    bitmaps[objIndex] = Unit.fromParams(buffer);
                    // layerCount ends as the index of the last such bitmap.
                    if (bitmaps[objIndex].attributes[10] == 1) {
                        layerCount = objIndex;
                    }
                    objIndex++;
                    break;
                }
                case 53:
                case 57:
                case 63:
                case 65:
                case 56:
                case 62:
                case 55:
                case 59:
                case 61:
                case 52: {
                    actors[blockIndex] = Unit.fromParams(buffer);
                    codeTables[1][blockIndex] = cmdRef;
                    // Holds the same script id as codeTables[1], but survives linkScript nulling
                    // codeTables.
                    blockSizes[blockIndex] = cmdRef;

                    blockIndex++;
                    break;
                }
                case 60: {
                    // Event coordinates become 8-bit fixed point: params 2 and 4 go to slots 0 and
                    // 1, params 3 and 5 to slots 2 and 3.
                    eventTable[eventIndex][0] = (buffer[2]) << 8;
                    eventTable[eventIndex][2] = buffer[3] << 8;

                    eventTable[eventIndex][1] = (buffer[4]) << 8;
                    eventTable[eventIndex][3] = buffer[5] << 8;
                    eventIndex++;
                    break;
                }
                default: {
                    // Other opcodes are still built, but no reference to the result is kept here.
                    Unit.fromParams(buffer);
                    break;
                }
            }

            // Keeps row 2 reachable after linkScript nulls codeTables.
            jumpTable = codeTables[2];
        }
        if (playerObject == null) {
            // Restore the player from the saved record
            Unit dr2 = new Unit();
            // The record holds a big-endian int group id, x, y and time, one active byte, then 20
            // ints of attributes: 16 + 1 + 80 = 97 bytes.
            byte[] data = readRecord("VAMP23OD");
            if(data == null)
                dr2 = null;
            else {
            int startPos = 0;
            int baseIndex = 0;
            dr2.groupId = ((data[baseIndex] & 255) << 24) | ((data[baseIndex + 1] & 255) << 16) | ((data[baseIndex + 2] & 255) << 8) | ((data[baseIndex + 3] & 255) << 0);
            startPos += 4;
            dr2.posX = ((data[startPos] & 255) << 24) | ((data[startPos + 1] & 255) << 16) | ((data[startPos + 2] & 255) << 8) | ((data[startPos + 3] & 255) << 0);
            startPos += 4;
            dr2.posY = ((data[startPos] & 255) << 24) | ((data[startPos + 1] & 255) << 16) | ((data[startPos + 2] & 255) << 8) | ((data[startPos + 3] & 255) << 0);
            startPos += 4;
            dr2.animTime = ((data[startPos] & 255) << 24) | ((data[startPos + 1] & 255) << 16) | ((data[startPos + 2] & 255) << 8) | ((data[startPos + 3] & 255) << 0);
            startPos += 4;
            dr2.active = (data[startPos]) == 1;
            startPos++;
            dr2.attributes = new int[20];
            dr2.kind = 1;
            for (int yy = 0; yy < 20; yy++) {
                dr2.attributes[yy] = (((data[startPos] & 255) << 24) | ((data[startPos + 1] & 255) << 16) | ((data[startPos + 2] & 255) << 8) | ((data[startPos + 3] & 255) << 0));
                startPos += 4;
            }
            // The stored time and active flag are read but then overridden, so a restored player
            // always starts with time 100, not active.
            dr2.animTime = 100;
            dr2.animSet = 1;
            dr2.phase2 = 0;
            dr2.active = false;
            dr2.link = dr2.attributes[2];
            // The direction must be updated before it is used as the first index into
            // Unit.blocked.
            dr2.updateDirection();
            // Attributes 8, 9 and 19 are cleared and 18 set to -1 after loading, so their stored
            // values are dropped.
            dr2.attributes[19] = 0;
            dr2.attributes[8] = 0;
            dr2.attributes[9] = 0;
            dr2.attributes[18] = -1;
            dr2.children = new Unit[10];
            unlocked[dr2.attributes[2]] = true;
            Unit.blocked[dr2.dir][dr2.attributes[1]] = true;
            Unit.insertSorted(dr2, 1);
            }
            playerObject = dr2;
        }

        // Slot 0 and its id are filled last, whether the player came from the script or from the
        // record.
        commands[0] = playerObject;
        codeTables[0][0] = playerObject.groupId;

    }
    
    /**
     * Counts an appended script on top of the totals already held, with no section filter; code
     * blocks are skipped, not parsed. bitmaps is replaced by an array of the new total, so earlier
     * bitmap Units are no longer held in it.
     */
    private static void countCommands(byte[] code) {
        int basePos = 0;
        byte[] script = code;

        while (basePos < script.length) {
            int _opCode = script[basePos] & 255;
            basePos++;
            if (_opCode == 101) {
                basePos = skipCode(script, basePos - 1);
                continue;
            }
            basePos += 6;
            short len = readShortAt(script, basePos);
            basePos += 2;
            basePos += len << 1;
            switch (_opCode) {
                case 2:
                case 3:
                case 6:
                case 7:
                case 10:
                case 12:
                case 13:
                case 51: {
                    cmdIndex++;
                    break;
                }
                case 58: {
                    objIndex++;
                    break;
                }
                case 53:
                case 57:
                case 63:
                case 65:
                case 56:
                case 62:
                case 55:
                case 59:
                case 61:
                case 52: {
                    blockIndex++;
                    break;
                }
                case 60: {
                    eventCount++;
                    break;
                }
            }
        }

        bitmaps = new Unit[objIndex];
    }

    /**
     * Builds the appended script's Units after countCommands, continuing from the current
     * cmdIndex, blockIndex and eventIndex, while bitmaps restarts from 0. codeTables must still
     * hold the tables from loadScript, because code blocks are parsed into codeTables[2] and
     * patched against rows 1 and 2.
     */
    private static void linkScript(byte[] code) {
        int basePos = 0;
        byte[] script = code;
        int[] buffer = Node.obtainBuffer(null);
        objIndex = 0;
        basePos = 0;
        while (basePos < script.length) {
            int _opCode = script[basePos] & 255;
            basePos++;
            if (_opCode == 101) {
                basePos = parseCode(script, basePos - 1, codeTables[2], true);
                continue;
            }
            short cmdRef = readShortAt(script, basePos);
            basePos += 2;
            short targetFlag = readShortAt(script, basePos);
            basePos += 2;
            short groupRef = readShortAt(script, basePos);
            basePos += 2;
            short paramCount = readShortAt(script, basePos);
            basePos += 2;
            buffer[0] = _opCode;
            buffer[1] = cmdRef;
            buffer[2] = targetFlag;
            buffer[3] = groupRef;
            for (int q = 0; q < paramCount; q++) {
                buffer[q + 4] = readShortAt(script, basePos);
                basePos += 2;
            }
            // Ids of the appended objects are shifted by 10000
            switch (_opCode) {
                case 2:
                case 3:
                case 6:
                case 7:
                case 10:
                case 12:
                case 13:
                case 51: {
                    buffer[1] += 10000;
                    commands[cmdIndex] = Unit.fromParams(buffer);
                    codeTables[0][cmdIndex] = cmdRef + 10000;
                    cmdIndex++;
                    break;
                }
                case 58: {
                    buffer[1] += 10000;
                    bitmaps[objIndex] = Unit.fromParams(buffer);
                    if (bitmaps[objIndex].attributes[10] == 1) {
                        layerCount = objIndex;
                    }
                    objIndex++;
                    break;
                }
                case 53:
                case 57:
                case 63:
                case 65:
                case 56:
                case 62:
                case 55:
                case 59:
                case 61:
                case 52: {
                    buffer[1] += 10000;
                    actors[blockIndex] = Unit.fromParams(buffer);
                    codeTables[1][blockIndex] = cmdRef + 10000;
                    blockSizes[blockIndex] = cmdRef + 10000;
                    blockIndex++;
                    break;
                }
                case 60: {
                    eventTable[eventIndex][0] = buffer[2] << 8;
                    eventTable[eventIndex][2] = buffer[3] << 8;

                    eventTable[eventIndex][1] = buffer[4] << 8;
                    eventTable[eventIndex][3] = buffer[5] << 8;
                    eventIndex++;
                    break;
                }
                default: {
                    buffer[1] += 10000;
                    Unit.fromParams(buffer);
                    break;
                }
            }

        }

        int[][] tables = codeTables;

        // Walks each function's counters[index] instructions from its offset in codeBuffer and
        // passes reference operands to patchRef with the table they are resolved against.
        for (int index = 0; index < funcCount; index++) {
            int startAddr = funcOffsets[index];
            int counter = counters[index] & 255;
            int addr = startAddr;
            for (int b = 0; b < counter; b++) {
                int op = codeBuffer[addr] & 255;
                switch (op) {
                    case 112: {
                        patchRef(addr, 0, tables[1]);
                        patchRef(addr, 1, tables[2]);
                        break;
                    }
                    case 113: {
                        patchRef(addr, 0, tables[1]);
                        break;
                    }
                    case 114: {
                        patchRef(addr, 0, tables[2]);
                        break;
                    }
                }
                // An instruction is an opcode byte, an operand count byte, then that many 2-byte
                // operands: 3 operands make it 2 + 6 = 8 bytes.
                addr += 2 + ((codeBuffer[addr + 1] & 255) << 1);
            }
        }
        // Clearing the rows and then the table lets them be reclaimed; jumpTable still holds the
        // row 2 array itself.
        for (int g = 0; g < 3; g++) {
            tables[g] = null;
        }

        tables = codeTables = null;
    }
    
    /**
     * Replaces busyTimer with b; leaving mode 0 for a different mode, or leaving mode 1 in any
     * way, clears the key states so keys held across the switch are not carried over.
     */
    private static void setMode2(int b) {

        switch (busyTimer) {
            case 0:
                if (busyTimer != b) {
                    clearKeyStates();
                }
                break;
            case 1:
                clearKeyStates();
                break;
            default:
                break;
        }

        busyTimer = b;
    }

    /**
     * Resets the mode to 0 and passes every actor slot to Unit.handleEvent in index order.
     */
    private static void resetObjects() {
        busyTimer = 0;
        for (int index = 0; index < actors.length; index++) {
            Unit.handleEvent(actors[index]);
        }
    }
    
    /**
     * Builds a Unit from every non-code record with target flag and group forced to 0; code blocks
     * go into codeTables[2], so this must run while codeTables is still set.
     */
    private static void readHeaders(byte[] code) {
        int basePos = 0;
        byte[] script = code;
        int[] buffer = Node.obtainBuffer(null);
        while (basePos < script.length) {
            int _opCode = script[basePos] & 255;
            basePos++;
            if (_opCode == 101) {
                basePos = parseCode(script, basePos - 1, codeTables[2], true);
                continue;
            }
            short cmdRef = readShortAt(script, basePos);
            basePos += 2;
            basePos += 2;
            basePos += 2;
            short paramCount = readShortAt(script, basePos);
            basePos += 2;
            buffer[0] = _opCode;
            buffer[1] = cmdRef;
            buffer[2] = 0;
            buffer[3] = 0;
            for (int q = 0; q < paramCount; q++) {
                buffer[q + 4] = readShortAt(script, basePos);
                basePos += 2;
            }
            Unit.fromParams(buffer);
        }
    }

    /**
     * Row in stageTable for the current screen: screens up to 19 start at 0, and later ones count
     * from 19, plus one past 19, plus one more past 22. Screen 19 with screenId 3 or 4 and screen
     * 22 with screenId 11, 5 or 6 also step up, so screen 23 gives 4 + 1 + 1 = 6 and
     * stageTable[6][2] is returned.
     */
    private static int getStageRow() {
        int row = currentScreen - 19;
        if (row < 0) {
            row = 0;
        }
        if (currentScreen == 19 && (screenId == 3 || screenId == 4)) {
            row++;
        } else if (currentScreen > 19) {
            row++;
        }
        if (currentScreen == 22 && (screenId == 11 || screenId == 5 || screenId == 6)) {
            row++;
        } else if (currentScreen > 22) {
            row++;
        }
        return stageTable[row][2];
    }

}
