/*
 * Drives scripted scenes for the game canvas through two mechanisms that share static state.
 * processEvents steps through rows of eventScript, each an opcode plus four arguments, and updates
 * the camera, fade, screen state, the animTable columns and the matching sprites. A separate
 * loader first measures a block with skipCode, then parseCode copies its commands into codeBuffer,
 * recording each function's start offset in funcOffsets and its command count in counters.
 * patchRef turns stored function ids into table indices. restoreContext and popCallStack set and
 * unwind the interpreter position held in scriptPos, activeSlots and curIndex.
 */
import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable {

    private static int[] tileIndices, heights;

    private static boolean fadeActive, compactLayout, cinematicLooping;
    public static int bonusA;

    public static int[] keyStates;

    private static int screenState2, prevScreen, lastOp, listIndex;

    private static int transitionTime, fadeRed, fadeGreen, fadeBlue;

    private static int activeSprite, cameraX4, bottomMessageId, activeAnim;
    /**
     * Rows are indexed by slot and match sprites by index: columns 1-2 hold the current position,
     * 3-4 the target and 5-6 the velocity, and -500 parks a slot off screen. RESET touches slots 0
     * to 11, so both arrays need at least 12 entries.
     */
    private static int[][] animTable;
    private static Sprite[] sprites;

    /**
     * Each row is read as five ints, the opcode followed by four arguments; opcodes ignore
     * arguments they do not use.
     */
    private static int[][] eventScript;

    /**
     * Stored commands are an opcode byte, an argument-count byte and that many 16-bit arguments,
     * so a command with n arguments takes 2n+2 bytes.
     */
    private static byte[] codeBuffer;
    private static int[] funcOffsets;
    /**
     * Per-function count of stored commands, read back masked with 255, so a count past 255 wraps
     * to 0.
     */
    private static byte[] counters;
    /**
     * Frames pack scriptPos into the upper 32 bits, activeSlots into bits 16-31 and curIndex into
     * bits 0-15; callDepth indexes the top frame, and a negative depth means nothing to pop.
     */
    private static long[] callStack;
    private static int callDepth, funcCount, codeSize, scriptPos, curIndex, activeSlots, commandCount;
    private static Effect[] dialogBoxes;
    /**
     * Holds each 153 command's original first argument, indexed by the slot number written back
     * into that command.
     */
    private static int[] dialogSeeds;

    public static boolean[] flags;

    private static boolean flagBit, flashActive;
    public static Sprite[] buttons;
    public static int activeTab;


    private static void processEvents() {
        // -1 disables the event list entirely.
        if (listIndex == -1) return;

        boolean carryOver;
        int op;
        // Rows that set carryOver are chained within one call. Any other row, including an opcode
        // with no case, ends the call once listIndex moves past it, so timed rows such as 4, 6 and
        // 8 advance one per call.
        do {
            // Running off the end returns without updating lastOp.
            if (listIndex >= eventScript.length) return;
            carryOver = false;
            op = eventScript[listIndex][0];
            int arg1 = eventScript[listIndex][1];
            int arg2 = eventScript[listIndex][2];
            int arg3 = eventScript[listIndex][3];
            int arg4 = eventScript[listIndex][4];

            switch (op) {
                case 0:
                    bottomMessageId = arg1;
                    carryOver = true; break;
                case 1:
                    cameraX4 = arg1;
                    carryOver = true; break;

                case 3: // set screen state and raise the flash flag
                    screenState2 = arg1; flashActive = true;
                    carryOver = true; break;
                case 4: // set transition timer
                    transitionTime = arg1; break;

                case 5: // stop processing
                    // Returns before listIndex++, so this row is read again on every later call
                    // and processing stays halted here, with lastOp unchanged.
                    return;

                case 6: { // MOVE: move A towards B at given speed
                    activeAnim = arg1;
                    animTable[arg1][3] = arg2; // target X
                    animTable[arg1][4] = arg3; // target Y
                    int dx = animTable[arg1][3] - animTable[arg1][1]; // delta X
                    int dy = animTable[arg1][4] - animTable[arg1][2]; // delta Y
                    // With dx and dy both zero the division below would fail, so the velocity
                    // columns keep their old values and the next row runs at once.
                    if (Math.abs(dx) + Math.abs(dy) == 0) { carryOver = true; break; }
                    // Each component is scaled to hundredths of |dx|+|dy|: dx=30 and dy=10 give
                    // ux=75 and uy=25, and speed arg4=2 stores velocities 150 and 50.
                    int ux = dx * 100 / (Math.abs(dx) + Math.abs(dy));
                    int uy = dy * 100 / (Math.abs(dx) + Math.abs(dy));
                    animTable[arg1][5] = ux * arg4; // velocity X
                    animTable[arg1][6] = uy * arg4; // velocity Y
                    break;
                }
                case 7: // set sprite animation
                    sprites[arg1].setAnimation(arg2, arg3);
                    carryOver = true; break;

                case 8: // fade color and transition time
                    fadeRed = arg1; fadeGreen = arg2; fadeBlue = arg3;
                    transitionTime = arg4; break;


                case 10: // RESET: reset all animation targets
                    carryOver = true;
                    // Saves this row's own index so that opcode 14 can return to it.
                    prevScreen = listIndex; screenState2 = 1;
                    for (int i7 = 0; i7 < 12; i7++) {
                        animTable[i7][1] = -500; animTable[i7][2] = -500;
                        animTable[i7][3] = -500; animTable[i7][4] = -500;
                        animTable[i7][5] = 0;    animTable[i7][6] = 0;
                        // Only slots that have an animation get their sprite moved off screen and
                        // restarted.
                        if (sprites[i7].animation != null) {
                            sprites[i7].x = -500; sprites[i7].y = -500;
                            sprites[i7].setAnimation(0, -1);
                        }
                    }
                    break;
                case 11: // PICTURE: set active image slot
                    activeSprite = arg1;
                    // -1 hides slot 10 by parking it at -500 instead of loading an animation into
                    // it.
                    if (arg1 == -1) {
                        animTable[10][1] = -500; animTable[10][2] = -500;
                        animTable[10][3] = -500; animTable[10][4] = -500;
                        animTable[10][5] = 0;    animTable[10][6] = 0;
                        sprites[10].x = -500; sprites[10].y = -500;
                    } else {
                        sprites[10].setAnimation(arg1, -1);
                    }
                    carryOver = true; break;
                case 12: { // 指定移動: set A's position directly
                    // Current and target are set equal with zero velocity, so the slot stays where
                    // it is placed.
                    animTable[arg1][1] = arg2; animTable[arg1][2] = arg3;
                    animTable[arg1][3] = arg2; animTable[arg1][4] = arg3;
                    animTable[arg1][5] = 0;    animTable[arg1][6] = 0;
                    sprites[arg1].x = arg2; sprites[arg1].y = arg3;
                    carryOver = true; break;
                }


                case 14: // jump back to the index saved by RESET
                    // Subtracting one offsets the listIndex++ below, so the next row run is the
                    // RESET row itself, which resets the slots again.
                    listIndex = prevScreen + -1;
                    carryOver = true;
                    activeTab = -3; buttons[19].setAnimation(41, -1);
                    break;
            }

            listIndex++;
        } while (carryOver);

        // Records the opcode of the row that ended this call.
        lastOp = op;
    }


    /**
     * commandCount is left as is, so dialog slot numbering continues from its current value.
     */
    private static void resetCounts() { funcCount = 0; codeSize = 0; }



    // Counts functions, commands and code size of a block; returns the offset after it
    private static int skipCode(byte[] data, int pos) {
        boolean cont = true;
        while (cont && pos < data.length) {
            int opcode = data[pos++] & 255;
            if (opcode < 101) { cont = false; pos--; } // opcodes < 101 terminate the scan
            else {
                if (opcode == 101) pos += 2; // 101 has a 2-byte extra field
                int argCount = data[pos++] & 255;
                switch (opcode) {
                    case 101: // function header
                        // Header arguments are single bytes, unlike command arguments, and headers
                        // add nothing to codeSize.
                        funcCount++; pos += argCount; break;
                    case 153:
                        commandCount++; codeSize += (argCount << 1) + 2; pos += argCount << 1; break;
                    default:   // All other "normal" opcodes
                        // Example: opcode 120 with 3 arguments adds 8 to codeSize and leaves pos 8
                        // bytes past the opcode.
                        codeSize += (argCount << 1) + 2; pos += argCount << 1;
                }
            }
        }
        // The returned offset points at the terminating opcode or the end of data, so a following
        // reader starts there.
        return pos;
    }

    // Decodes a block and, if index is set, copies it into the code table; returns new position
    private static int parseCode(byte[] data, int pos, int[] funcRefs, boolean index) {
        if (data == null) return pos;
        boolean cont = true;

        // With index false the loop only advances pos and writes nothing.
        while (cont && pos < data.length) {
            int opcode = data[pos++] & 255;
            if (opcode < 101) { cont = false; pos--; continue; }

            int id = 0;
            if (opcode == 101) {
                id = readShortAt(data, pos) & '\uffff';
                // Ids read while flagBit is set come out 10000 higher, for example raw 25 becomes
                // 10025, and patchRef later matches against these stored values.
                if (flagBit) id += 10000;
                pos += 2;
            }

            int argCount = data[pos++] & 255;

            switch (opcode) {
                case 101: // function definition: record its code offset
                    if (index) {
                        // funcRefs, funcOffsets and counters are parallel arrays indexed by the
                        // order in which functions appear, so each must hold at least as many
                        // entries as skipCode counted.
                        funcRefs[funcCount] = id;
                        funcOffsets[funcCount] = codeSize;
                        counters[funcCount] = 0;
                        funcCount++;
                    }
                    pos += argCount;
                    break;

                case 153: {  // stored like other commands, plus a dialog box slot
                    int startOffset = 0;
                    if (index) {
                        // Commands are charged to the latest header, so with index true a block
                        // must open with a 101 header, or this indexes -1.
                        counters[funcCount - 1]++;
                        startOffset = codeSize;
                        codeBuffer[codeSize] = (byte) opcode; codeSize++;
                        codeBuffer[codeSize] = (byte) argCount; codeSize++;
                    }

                    for (int i = 0; i < (argCount << 1); i++) {
                        if (index) { codeBuffer[codeSize] = data[pos]; codeSize++; }
                        pos++;
                    }

                    if (index) {
                        dialogBoxes[commandCount] = new Effect();
                        // keep the original first argument, replace it with the slot index
                        dialogSeeds[commandCount] = readShortAt(codeBuffer, startOffset + 2);
                        writeShort(codeBuffer, startOffset + 2, (short) commandCount);
                        commandCount++;
                    } break;
                }

                default:
                    // Opcodes 102 to 109 end the scan with pos already past their opcode and count
                    // bytes and their arguments not skipped.
                    if (opcode < 110) { // only opcodes from 110 up are stored
                        cont = false;
                        break;
                    }
                    if (index) {
                        counters[funcCount - 1]++;
                        codeBuffer[codeSize] = (byte) opcode; codeSize++;
                        codeBuffer[codeSize] = (byte) argCount; codeSize++;
                    }
                    for (int i = 0; i < (argCount << 1); i++) {
                        if (index) { codeBuffer[codeSize] = data[pos]; codeSize++; }
                        pos++;
                    }
            }
        }
        return pos;
    }


    // Replaces a function id in the code table by its index in funcRefs, or -1
    private static void patchRef(int funcIdx, int argOffset, int[] funcRefs) {
        // funcIdx is a byte offset of a command in codeBuffer, and adding 2 skips its opcode and
        // count bytes, so a command at 40 with argOffset 1 has its id at 44.
        int idPos = funcIdx + 2 + (argOffset << 1);
        int id = readShortAt(codeBuffer, idPos) & '\uffff';
        int i = 0;
        while (i < funcRefs.length && id != funcRefs[i]) i++;
        // An unmatched id is stored as -1, which reads back as 0xFFFF when masked.
        if (i < funcRefs.length) writeShort(codeBuffer, idPos, (short) i);
        else writeShort(codeBuffer, idPos, (short) -1);
    }

    // Each frame packs position (high 32 bits), slot count and index into one long
    private static void popCallStack() {
        // Keeps popping while the restored function has no commands left, so several finished
        // frames unwind in one call, and it can end with the stack empty and activeSlots still 0.
        while (callDepth >= 0 && activeSlots == 0) {
            scriptPos = (int)(callStack[callDepth] >> 32);
            // Masking with 0xFFFF limits the slot count and the index to 16 bits each.
            activeSlots = (int)((callStack[callDepth] >> 16) & 0xFFFF);
            curIndex = (int)(callStack[callDepth] & 0xFFFF);
            callDepth--;
        }
    }

    /**
     * Places the interpreter at the first stored command of function index with its full command
     * count, then runs executeScript and returns its result; index must be below funcCount from
     * the last indexed parse.
     */
    static boolean restoreContext(int index) {
        curIndex = index;
        scriptPos = funcOffsets[index];
        activeSlots = counters[index] & 255;
        boolean hadBit = executeScript();
        return hadBit;
    }
}
