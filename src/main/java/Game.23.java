/*
 * Interprets level scripts stored as bytes in codeBuffer, where each command is an opcode byte, a
 * byte giving its number of 16-bit arguments, and those arguments read with readShortAt.
 * executeScript runs immediate commands back to back. Each one writes actors, objectives, camera,
 * music, HUD flags or script variables at once. The method stops on the first command that has to
 * wait for the game, starting it and returning false, or at the end of the script, returning true.
 * Command 114 pushes a return entry onto callStack and jumps to another script, using that
 * script's start offset from funcOffsets and its command count from counters. scriptPos,
 * activeSlots, curIndex and callDepth persist in static fields between calls.
 */
import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that also implements Runnable. Its static fields hold both the script interpreter's
 * position and the game values that script commands write, so every command handler below works on
 * shared static state rather than on an instance.
 */
public final class Game extends Canvas implements GameConstants, TextConstants, Runnable, KeyConstants {
    private static int[][] grid;
    /**
     * Must be false for the save at the end of a script to run.
     */
    private static boolean fillSlotData;
    /**
     * Set by command 146: argument 0 clears it, any other value sets it.
     */
    private static boolean inputBlocked;
    private static int[] palette;
    private static int[] colors;
    private static int[] fadeColors;
    private static int[] flashColors;
    /**
     * Command 119 points this at fadeColors; the reference is shared, not copied.
     */
    private static int[] activeColors;
    /**
     * Command 119 sets it to 38. The save at the end of a script only runs while it is -1.
     */
    private static int nextState2;
    private static String messageText;
    private static byte[][] mapLayers;
    private static short[][] mapTiles;
    private static int[][] regions;
    private static int[] layerX;
    private static int[] layerY;
    private static int[] layerWidth;
    private static int[] layerHeight;
    private static int[] layerSpeed;
    private static int[] layerOffset;
    private static int[] layerFlags;
    private static int[] columnX;
    private static int[] columnY;
    private static int[] pointX;
    private static int[] pointY;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean musicPlaying;
    private static boolean loadingDone;
    private static byte[] resourceData;
    private static boolean[] keyStates;
    public static boolean gamePaused;
    public static boolean gameRunning;
    /**
     * Set by command 147: argument 0 clears it, any other value sets it.
     */
    private static boolean cameraLocked;
    /**
     * scrollX and scrollY are written together from the two arguments of command 148.
     */
    private static int scrollX;
    private static int scrollY;
    public static byte[] settingsData;
    private static byte[] levelData;
    private static short[] levelOffsets;
    private static byte[] textData;
    private static boolean[] visitedRooms;
    private static byte[] stringData;
    private static boolean refreshPending;
    private static int dialogX;
    private static int dialogY;
    private static boolean dialogFinished;
    private static short[] textOffsets;
    /**
     * promptId, promptArg and promptExtra are filled by waiting command 153 before openScreen(7)
     * is called.
     */
    private static int promptId;
    public static int promptArg;
    private static int promptExtra;
    public static int frameCount;
    public static int tickCount;
    private static boolean statusDirty;
    private static Unit cameraActor;
    /**
     * dialogLine and dialogScroll are reset to 0 by command 161 before a conversation starts.
     */
    private static int dialogLine;
    private static int dialogScroll;
    public static Unit currentActor;
    private static Unit targetActor;
    public static String levelName;
    private static String[][] textPages;
    private static boolean[][] pageFlags;
    public static int selectedIndex;
    /**
     * Actor held from an earlier command 154. When that command spawns again, a still-linked actor
     * is moved to list 4 and this reference is dropped.
     */
    private static Unit spawnedActor;
    /**
     * unlockedTabs, highlightedTabs and flashingTabs are bit sets over tabs 0 to 7, built with
     * tabBit. Command 215 only ever adds bits to them.
     */
    private static int unlockedTabs;
    private static int highlightedTabs;
    private static int flashingTabs;
    private static Unit focusActor;
    /**
     * Script bytecode. A command at offset p has its opcode at p, its argument count at p+1 and
     * its arguments as shorts from p+2, so the next command starts at p+2+2*count.
     */
    private static byte[] codeBuffer;
    /**
     * Start offset in codeBuffer of each script, indexed by script number. Command 114 jumps here.
     */
    private static int[] funcOffsets;
    /**
     * Number of commands in each script, read as unsigned 0 to 255. It becomes activeSlots when a
     * script is called.
     */
    private static byte[] counters;
    /**
     * Return entries pushed by command 114. Each entry holds scriptPos in the high 32 bits, the
     * count of commands left in bits 16 to 31 and the caller's script index in bits 0 to 15.
     */
    private static long[] callStack;
    /**
     * Index of the top callStack entry. A negative value means no caller is pending, so the end of
     * a script only returns when this is 0 or more. Pushes stop once it reaches 9.
     */
    private static int callDepth;
    /**
     * Byte offset of the current command in codeBuffer. After a waiting command it still points at
     * that command.
     */
    private static int scriptPos;
    /**
     * Number of the script being run. It is saved in each callStack entry and replaced by the
     * target of a call.
     */
    private static int curIndex;
    /**
     * Commands left in the current script, counting the current one. At 0 the script has ended.
     */
    private static int activeSlots;
    /**
     * Objects addressed by index in commands 112 and 113. Both commands dispatch on the object's
     * kind.
     */
    static Unit[] scriptObjects;
    private static Widget[] widgets;
    static Unit playerObject;
    /**
     * Number of objectives counted. Command 121 refuses a new objective once this reaches 2.
     */
    private static int objectiveCount;
    /**
     * Slot of the objective shown as active, or negative for none. Command 121 with display mode 1
     * or -1 replaces it.
     */
    static int activeObjective;
    /**
     * Three slots of 18 ints. Column 0 is the id and column 1 the display mode. Columns 2 to 4
     * hold target, param and value for part 0 and column 5 the icon. Parts 1 to 4 start at column
     * 6+3*(part-1). A slot is free when column 0 is -1, and a part is done when its target is -1.
     */
    static int[][] objectives;
    /**
     * Indexed by the animation set number given to command 124.
     */
    public static AnimationData[] animationSets;
    /**
     * Indexed by overlay sets 0 to 7 in command 124, which never applies set 2.
     */
    public static AnimationData[] overlaySets;
    public static boolean[] eventFlags;
    /**
     * spawnFlagX and spawnFlagY are written together by command 211.
     */
    private static int spawnFlagY;
    private static int spawnFlagX;
    /**
     * Set to -1 when command 133 stops the music with argument -2.
     */
    private static int currentMusic;
    public static int playerScore;
    public static int playerLives;
    public static int pendingRoom;
    /**
     * Script variables. Command 128 assigns to them, adds to them or subtracts from them.
     */
    public static int[] variables;
    /**
     * ARGB colour packed by command 138 together with effect bit 8.
     */
    private static int effectColor;
    public static Sprite[] hudSprites;
    /**
     * Must be 0 for the save at the end of a script to run.
     */
    public static int screenId;
    /**
     * Counted up by command 157 when the current actor is of kind 2.
     */
    private static int encounterCount;
    public static boolean looping;
    /**
     * The save at the end of a script only runs while this is 0 or less.
     */
    private static int cinematicStateId;
    /**
     * mood and moodActor are set by commands 166 and 167. Command 166 leaves moodActor unchanged.
     */
    private static int moodActor;
    private static int mood;
    /**
     * Reset to 0 by command 143 whenever a transition is requested.
     */
    private static int transitionTimer;
    /**
     * Command 143 sets 1 for argument 1 and 2 for any other value.
     */
    public static int transitionMode;
    /**
     * markerX and markerY hold a pair from command 212, or -1 for both.
     */
    private static int markerX;
    private static int markerY;
    public static boolean dialogActive;
    /**
     * Bit flags from command 138. Effects 1, 3 and 4 add bits 1, 4 and 8, and effect 0 clears them
     * all.
     */
    public static int screenEffects;
    /**
     * quakeStrength, quakeTime and quakeId are stored together by command 139.
     */
    private static int quakeStrength;
    private static int quakeTime;
    private static int quakeId;
    /**
     * Set to true right before every save that scripts start.
     */
    private static boolean actionReady;
    /**
     * Set by command 154 from an argument and then passed through mapCharacterId.
     */
    private static int characterId;
    /**
     * Set by command 208 only for levels 1 to 18 with a non-negative value.
     */
    private static int pendingLevel;
    /**
     * Used by command 121 in place of any negative objective value.
     */
    public static int defaultObjectiveValue;
    /**
     * If bossDefeated or boostActive is set, the save at the end of a script is armed. Both are
     * cleared once that save runs.
     */
    private static boolean bossDefeated;
    private static boolean boostActive;
    public static int sceneVariant;
    /**
     * Command 134 sets it to -1 and stops the script at once.
     */
    static int exitCode;

    // Runs script commands until one of them has to wait (opcodes 150-199) or the script ends.
    private static boolean executeScript() {
        // The opcode byte is masked to 0-255. Reading it before the loop lets the loop condition
        // test the first command as well.
        int opcode = codeBuffer[scriptPos] & 0xff;
        // Stays false when the script stops on a waiting command. It becomes true only when the
        // script runs out of commands.
        boolean return_value = false;
        // Commands below 150 or from 200 on run at once; the rest wait for the game.
        while (activeSlots > 0 && (opcode >= 200 || opcode < 150)) {
            // The label lets the inner switches leave the whole dispatch with break dispatch. A
            // plain break inside them only leaves the inner switch.
            dispatch: switch (opcode) {
                case 110:
                    {
                        // Argument k of a command sits at scriptPos + 2 + 2k, so the offsets below
                        // step by two bytes per argument.
                        short actorId = readShortAt(codeBuffer, scriptPos + 2);
                        short animation = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        short loop = readShortAt(codeBuffer, scriptPos + 2 + 4);
                        Unit unit;
                        if ((unit = Unit.findActor(actorId)) != null && unit.sprite2 != null) {
                            // Units of kinds 2, 1 and 12 get a per-variant index from
                            // Unit.animVariants unless their animSet is 5 or 3. Any other kind,
                            // and those two sets, play the script's index as given.
                            if (unit.kind != 2 && unit.kind != 1 && unit.kind != 12 || unit.animSet == 5 || unit.animSet == 3) {
                                unit.sprite2.setAnimation(animation, loop);
                                break;
                            }
                            // Example: animation 4 on a unit with variant 2 plays
                            // animVariants[4][2].
                            unit.sprite2.setAnimation(Unit.animVariants[animation][unit.variant], loop);
                            if (unit.kind == 1) {
                                // For the player, attributes[18] is cleared to -1 and
                                // resetPlayerAnimation gets the unmapped animation index.
                                unit.attributes[18] = -1;
                                Unit.resetPlayerAnimation(animation);
                                break;
                            }
                            if (unit.kind == 2) {
                                unit.attributes[41] = -1;
                                // Only a loop value of -1 stores the unmapped index in
                                // attributes[0]. Other loop values leave it as it was.
                                if (loop == -1) {
                                    unit.attributes[0] = animation;
                                }
                            }
                        }
                        break;
                    }
                case 111:
                    {
                        short actorId = readShortAt(codeBuffer, scriptPos + 2);
                        short value = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        Unit unit;
                        // Any value other than 1 deactivates the actor. A missing actor is skipped
                        // without effect.
                        if ((unit = Unit.findActor(actorId)) != null) {
                            unit.active = value == 1;
                        }
                        break;
                    }
                case 112:
                    {
                        short objectIndex = readShortAt(codeBuffer, scriptPos + 2);
                        short value = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        // A negative index or value skips the command. Kinds other than 52, 53 and
                        // 61 ignore it, and each of those three kinds takes the value in a
                        // different attribute.
                        if (objectIndex >= 0 && value >= 0) {
                            switch (scriptObjects[objectIndex].kind) {
                                case 52:
                                    scriptObjects[objectIndex].attributes[3] = value;
                                    break;
                                case 53:
                                    scriptObjects[objectIndex].attributes[6] = value;
                                    break;
                                case 61:
                                    scriptObjects[objectIndex].attributes[4] = value;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                case 113:
                    {
                        short objectIndex = readShortAt(codeBuffer, scriptPos + 2);
                        short value = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        if (objectIndex >= 0) {
                            // A plain break here leaves only this inner switch and reaches the
                            // write of attributes[0] below it, while break dispatch skips that
                            // write. So kinds 57 and 61 both end with attributes[0] = value.
                            switch (scriptObjects[objectIndex].kind) {
                                case 52:
                                    scriptObjects[objectIndex].attributes[0] = value;
                                    break dispatch;
                                case 53:
                                    // For kind 53, value 1 activates the object through
                                    // Unit.activateObject and stores nothing. Other values go to
                                    // attributes[4].
                                    if (value == 1) {
                                        Unit.activateObject(scriptObjects[objectIndex]);
                                        break dispatch;
                                    }
                                    scriptObjects[objectIndex].attributes[4] = value;
                                    break dispatch;
                                case 55:
                                    scriptObjects[objectIndex].attributes[0] = value;
                                    break dispatch;
                                case 56:
                                    scriptObjects[objectIndex].attributes[0] = value;
                                    break dispatch;
                                case 57:
                                    break;
                                case 59:
                                    // Kind 59 keeps the value in attributes[0]. Value 1 also
                                    // applies setObjectFlagDefault, and any other value applies
                                    // clearObjectFlag.
                                    scriptObjects[objectIndex].attributes[0] = value;
                                    if (value == 1) {
                                        // The player is released only when attributes[3] is 1,
                                        // Unit.state is 1 or 2, spawnTimer is at most 300 and no
                                        // dialog is open. Command 162 is what sets dialogActive.
                                        if (scriptObjects[objectIndex].attributes[3] == 1 && (Unit.state == 2 || Unit.state == 1)
                                                && Unit.spawnTimer <= 300 && !dialogActive) {
                                            Unit.releasePlayer();
                                        }
                                        setObjectFlagDefault(scriptObjects[objectIndex]);
                                        break dispatch;
                                    }
                                    clearObjectFlag(scriptObjects[objectIndex]);
                                    break dispatch;
                                case 61:
                                    scriptObjects[objectIndex].attributes[0] = value;
                                    break;
                                case 62:
                                    scriptObjects[objectIndex].attributes[0] = value;
                                    break dispatch;
                                default:
                                    break dispatch;
                            }
                            scriptObjects[objectIndex].attributes[0] = value;
                        }
                        break;
                    }
                case 115:
                    // Eight consecutive arguments go to defineArea in order.
                    defineArea(readShortAt(codeBuffer, scriptPos + 2), readShortAt(codeBuffer, scriptPos + 2 + 2),
                            readShortAt(codeBuffer, scriptPos + 2 + 4), readShortAt(codeBuffer, scriptPos + 2 + 6),
                            readShortAt(codeBuffer, scriptPos + 2 + 8), readShortAt(codeBuffer, scriptPos + 2 + 10),
                            readShortAt(codeBuffer, scriptPos + 2 + 12), readShortAt(codeBuffer, scriptPos + 2 + 14));
                    break;
                case 116:
                    pendingRoom = readShortAt(codeBuffer, scriptPos + 2);
                    break;
                case 117:
                    // -1 leaves the current track unchanged.
                    if (readShortAt(codeBuffer, scriptPos + 2) != -1) {
                        changeTrack(0, readShortAt(codeBuffer, scriptPos + 2), false);
                    }
                    break;
                case 118:
                    {
                        Unit unit;
                        if ((unit = Unit.findActor(readShortAt(codeBuffer, scriptPos + 2))) != null) {
                            unit.active = readShortAt(codeBuffer, scriptPos + 2 + 2) == 1;
                        }
                        break;
                    }
                case 119:
                    // Sets the fade colours and a follow-up value of 38 before switching to state
                    // 4. While nextState2 is no longer -1, the save at the end of a script cannot
                    // run.
                    activeColors = fadeColors;
                    nextState2 = 38;
                    enterState(4);
                    break;
                case 120:
                    {
                        short actorId = readShortAt(codeBuffer, scriptPos + 2);
                        short value = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        Unit.setActorParam(actorId, value);
                        break;
                    }
                case 121:
                    {
                        // Eighteen arguments: the id and display mode, then five parts each of
                        // target, param and value, with the icon placed after part 0.
                        short objectiveId = readShortAt(codeBuffer, scriptPos + 2);
                        short displayMode = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        short target0 = readShortAt(codeBuffer, scriptPos + 2 + 4);
                        short param0 = readShortAt(codeBuffer, scriptPos + 2 + 6);
                        int value0 = readShortAt(codeBuffer, scriptPos + 2 + 8);
                        short icon = readShortAt(codeBuffer, scriptPos + 2 + 10);
                        short target1 = readShortAt(codeBuffer, scriptPos + 2 + 12);
                        short param1 = readShortAt(codeBuffer, scriptPos + 2 + 14);
                        int value1 = readShortAt(codeBuffer, scriptPos + 2 + 16);
                        short target2 = readShortAt(codeBuffer, scriptPos + 2 + 18);
                        short param2 = readShortAt(codeBuffer, scriptPos + 2 + 20);
                        int value2 = readShortAt(codeBuffer, scriptPos + 2 + 22);
                        short target3 = readShortAt(codeBuffer, scriptPos + 2 + 24);
                        short param3 = readShortAt(codeBuffer, scriptPos + 2 + 26);
                        int value3 = readShortAt(codeBuffer, scriptPos + 2 + 28);
                        short target4 = readShortAt(codeBuffer, scriptPos + 2 + 30);
                        short param4 = readShortAt(codeBuffer, scriptPos + 2 + 32);
                        int value4 = readShortAt(codeBuffer, scriptPos + 2 + 34);
                        // At most two objectives are taken. A further command while two are
                        // counted is dropped with no HUD change.
                        if (objectiveCount < 2) {
                            int slot;
                            // find the first free objective slot
                            for (slot = 0; slot < 3 && objectives[slot][0] != -1; slot++) {}
                            // Negative part values are replaced by defaultObjectiveValue. For
                            // example, with defaultObjectiveValue 5, a value0 of -1 is stored as
                            // 5.
                            if (value0 < 0) {
                                value0 = defaultObjectiveValue;
                            }
                            if (value1 < 0) {
                                value1 = defaultObjectiveValue;
                            }
                            if (value2 < 0) {
                                value2 = defaultObjectiveValue;
                            }
                            if (value3 < 0) {
                                value3 = defaultObjectiveValue;
                            }
                            if (value4 < 0) {
                                value4 = defaultObjectiveValue;
                            }
                            objectiveCount++;
                            // The column layout is the one command 131 uses to find a part's
                            // target: part 0 at column 2, part n at 6+3*(n-1).
                            objectives[slot][0] = objectiveId;
                            objectives[slot][1] = displayMode;
                            objectives[slot][2] = target0;
                            objectives[slot][3] = param0;
                            objectives[slot][4] = value0;
                            objectives[slot][5] = icon;
                            objectives[slot][6] = target1;
                            objectives[slot][7] = param1;
                            objectives[slot][8] = value1;
                            objectives[slot][9] = target2;
                            objectives[slot][10] = param2;
                            objectives[slot][11] = value2;
                            objectives[slot][12] = target3;
                            objectives[slot][13] = param3;
                            objectives[slot][14] = value3;
                            objectives[slot][15] = target4;
                            objectives[slot][16] = param4;
                            objectives[slot][17] = value4;
                            // The raw display mode is already stored, so -1 stays -1 in column 1.
                            // Only the local copy becomes 1 to decide whether the objective is
                            // activated.
                            if (displayMode == -1) {
                                displayMode = 1;
                            }
                            if (displayMode == 1) {
                                // The previously active objective is removed by slot before the
                                // new slot takes its place, so only one objective is active at a
                                // time.
                                if (activeObjective >= 0) {
                                    removeSlotEntry(-1, activeObjective);
                                }
                                activeObjective = slot;
                            }
                            // Shows the HUD for a timer of 150 and marks it dirty, and
                            // updateSlotPanel rebuilds the panel from the objective slots.
                            Unit.hudTimer = 150;
                            Unit.hudDirty = true;
                            updateSlotPanel();
                            Unit.hudVisible = true;
                        }
                        break;
                    }
                case 122:
                    // Removes by objective id with slot -1, whereas command 131 passes the slot it
                    // found.
                    removeSlotEntry(readShortAt(codeBuffer, scriptPos + 2), -1);
                    break;
                case 123:
                    // The four arguments go to setCameraBounds in order.
                    setCameraBounds(readShortAt(codeBuffer, scriptPos + 2), readShortAt(codeBuffer, scriptPos + 2 + 2),
                            readShortAt(codeBuffer, scriptPos + 2 + 4), readShortAt(codeBuffer, scriptPos + 2 + 6));
                    break;
                case 124:
                    {
                        // Six arguments: actor, animation set, facing, overlay set, overlay
                        // animation, and an extra value where -1 keeps the old one.
                        short actorId = readShortAt(codeBuffer, scriptPos + 2);
                        short animSet = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        short facing = readShortAt(codeBuffer, scriptPos + 2 + 4);
                        short overlaySet = readShortAt(codeBuffer, scriptPos + 2 + 6);
                        short overlayAnim = readShortAt(codeBuffer, scriptPos + 2 + 8);
                        short extra = readShortAt(codeBuffer, scriptPos + 2 + 10);
                        Unit unit;
                        // Only kinds 2 and 1 are handled. Other actors are left unchanged.
                        if ((unit = Unit.findActor(actorId)) != null) {
                            if (unit.kind == 2) {
                                unit.animSet = animSet;
                                unit.attributes[43] = animSet;
                                unit.attributes[2] = overlaySet;
                                unit.attributes[1] = facing;
                                if (extra != -1) {
                                    unit.attributes[40] = extra;
                                }
                                unit.overlaySet = overlaySet;
                                // The current animation index is kept across the set change when
                                // the new set has more animations than that index. For example, a
                                // previous index of 5 and a new set of 6 resumes animation 5 with
                                // loop 1. A set of 5 leaves whatever refreshAnimation chose.
                                int previousAnimation = unit.sprite2.animation;
                                unit.sprite2.setAnimationData(animationSets[animSet]);
                                unit.refreshAnimation();
                                if (animationSets[animSet].animationCount() > previousAnimation) {
                                    unit.sprite2.setAnimation(previousAnimation, 1);
                                }
                                // The overlay changes only for an overlay set from 0 to 7 other
                                // than 2 and a non-negative overlay animation. The overlay then
                                // restarts at animation 0 with loop -1, and the requested overlay
                                // animation is stored in attributes[4].
                                if (unit.overlaySprite != null && overlaySet > -1 && overlaySet <= 7 && overlaySet != 2 && overlayAnim >= 0) {
                                    unit.attributes[4] = overlayAnim;
                                    unit.overlaySprite.setAnimationData(overlaySets[overlaySet]);
                                    unit.overlaySprite.setAnimation(0, -1);
                                }
                                break;
                            }
                            if (unit.kind == 1) {
                                unit.attributes[1] = facing;
                                // For the player the set is also kept in Unit.playerAnimSet. The
                                // extra value goes to attributes[19] instead of attributes[40].
                                Unit.playerAnimSet = animSet;
                                unit.animSet = animSet;
                                int previousAnimation = unit.sprite2.animation;
                                unit.sprite2.setAnimationData(animationSets[animSet]);
                                unit.refreshAnimation();
                                if (animationSets[animSet].animationCount() > previousAnimation) {
                                    unit.sprite2.setAnimation(previousAnimation, 1);
                                }
                                if (extra != -1) {
                                    unit.attributes[19] = extra;
                                }
                                unit.overlaySet = overlaySet;
                                unit.attributes[2] = overlaySet;
                                if (unit.overlaySprite != null && overlaySet > -1 && overlaySet <= 7 && overlaySet != 2 && overlayAnim >= 0) {
                                    unit.attributes[4] = overlayAnim;
                                    unit.overlaySprite.setAnimationData(overlaySets[overlaySet]);
                                    unit.overlaySprite.setAnimation(0, -1);
                                }
                            }
                        }
                        break;
                    }
                case 125:
                    // The two arguments go to Unit.setActorTarget in order.
                    Unit.setActorTarget(readShortAt(codeBuffer, scriptPos + 2), readShortAt(codeBuffer, scriptPos + 2 + 2));
                    break;
                case 126:
                    Unit.removeActor(readShortAt(codeBuffer, scriptPos + 2));
                    break;
                case 127:
                    loadSection(readShortAt(codeBuffer, scriptPos + 2));
                    break;
                case 128:
                    {
                        // Operation 0 assigns, 1 adds and 2 subtracts. Any other operation writes
                        // the old value back. For example, variables[3] = 10 with operation 2 and
                        // operand 4 gives 6.
                        short index = readShortAt(codeBuffer, scriptPos + 2);
                        short operation = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        short operand = readShortAt(codeBuffer, scriptPos + 2 + 4);
                        int value = variables[index];
                        switch (operation) {
                            case 0:
                                value = operand;
                                break;
                            case 1:
                                value += operand;
                                break;
                            case 2:
                                value -= operand;
                                break;
                            default:
                                break;
                        }
                        variables[index] = value;
                        break;
                    }
                case 129:
                    // looping is true only for argument 1.
                    looping = readShortAt(codeBuffer, scriptPos + 2) == 1;
                    break;
                case 130:
                    {
                        short doorId = readShortAt(codeBuffer, scriptPos + 2);
                        short doorState = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        Unit door;
                        // A missing door leaves everything unchanged.
                        if ((door = Unit.findActor(doorId)) == null) {
                            new StringBuffer().append("Script_ActionSF_SetDoorState: No door with id (").append(doorId)
                                    .append(")");
                            break;
                        }
                        // The door state is kept in attributes[2].
                        door.attributes[2] = doorState;
                        break;
                    }
                case 131:
                    {
                        short objectiveId = readShortAt(codeBuffer, scriptPos + 2);
                        short part = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        short done = readShortAt(codeBuffer, scriptPos + 2 + 4);
                        // Only the first slot with a matching id is updated. Without any counted
                        // objectives the command does nothing.
                        if (objectiveCount > 0) {
                            for (int slot = 0; slot < 3; slot++) {
                                if (objectives[slot][0] == objectiveId) {
                                    // Part 0 maps to column 2 and part n from 1 on maps to
                                    // 6+3*(n-1). For example, part 2 gives column 9.
                                    int column = 2;
                                    if (part > 0) {
                                        column = 6 + 3 * (part - 1);
                                    }
                                    // done = 1 marks the part finished by setting its target to
                                    // -1. Any other value only refreshes the HUD.
                                    if (done == 1) {
                                        objectives[slot][column] = -1;
                                    }
                                    // When all five target columns are -1, the whole objective is
                                    // removed from its slot.
                                    if (objectives[slot][2] == -1 && objectives[slot][6] == -1 && objectives[slot][9] == -1
                                            && objectives[slot][12] == -1 && objectives[slot][15] == -1) {
                                        removeSlotEntry(objectiveId, slot);
                                    }
                                    Unit.hudTimer = 150;
                                    Unit.hudDirty = true;
                                    updateSlotPanel();
                                    break;
                                }
                            }
                        }
                        break;
                    }
                case 132:
                    // This is the same save sequence as the save at the end of a script:
                    // actionReady first, then saveGameState, then saveRecordTables.
                    actionReady = true;
                    saveGameState();
                    saveRecordTables();
                    break;
                case 133:
                    // -2 stops the music and resets currentMusic to -1. -1 does nothing. Any other
                    // value plays that track and loops it when the second argument is 1.
                    if (readShortAt(codeBuffer, scriptPos + 2) == -2) {
                        stopMusic();
                        currentMusic = -1;
                        break;
                    }
                    if (readShortAt(codeBuffer, scriptPos + 2) != -1) {
                        playMusic(readShortAt(codeBuffer, scriptPos + 2), readShortAt(codeBuffer, scriptPos + 2 + 2) == 1);
                    }
                    break;
                case 134:
                    // Stops at once. activeSlots is not decremented, scriptPos stays on this
                    // command and setMode2 is not called.
                    exitCode = -1;
                    return false;
                case 135:
                    {
                        short param0 = readShortAt(codeBuffer, scriptPos + 2);
                        short param1 = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        short param2 = readShortAt(codeBuffer, scriptPos + 2 + 4);
                        short param3 = readShortAt(codeBuffer, scriptPos + 2 + 6);
                        short param4 = readShortAt(codeBuffer, scriptPos + 2 + 8);
                        Unit marker;
                        (marker = new Unit()).groupId = -88;
                        marker.attributes = new int[5];
                        marker.attributes[0] = param0;
                        marker.attributes[1] = param1;
                        marker.attributes[2] = param2;
                        marker.attributes[3] = param3;
                        marker.attributes[4] = param4;
                        marker.runConditionalJump();
                        break;
                    }
                case 136:
                    // This is the same setCamera call as waiting command 165, but this one does
                    // not wait.
                    setCamera(readShortAt(codeBuffer, scriptPos + 2), readShortAt(codeBuffer, scriptPos + 2 + 2),
                            readShortAt(codeBuffer, scriptPos + 2 + 4), readShortAt(codeBuffer, scriptPos + 2 + 6));
                    break;
                case 137:
                    {
                        short actorId = readShortAt(codeBuffer, scriptPos + 2);
                        short mode = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        short linkId = readShortAt(codeBuffer, scriptPos + 2 + 4);
                        short linkParam = readShortAt(codeBuffer, scriptPos + 2 + 6);
                        Unit unit;
                        // Only kinds 2 and 10 are handled. Kind 2 keeps the mode in attributes[24]
                        // and kind 10 keeps it in attributes[17].
                        if ((unit = Unit.findActor(actorId)) != null && (unit.kind == 2 || unit.kind == 10)) {
                            if (unit.kind == 2) {
                                unit.attributes[24] = mode;
                            } else {
                                unit.attributes[17] = mode;
                                if (mode == 5) {
                                    unit.setAnimState(0);
                                }
                                // Modes 8 and above link the actor. The control mode goes to 0,
                                // the link id and parameter go to attributes 32 and 33 and to
                                // Unit.linkedId, the mode moves to attributes[34], and
                                // attributes[17] is forced to 3 before updateAi. Mode 13 sets the
                                // control mode to -1 after that update.
                                if (mode >= 8) {
                                    Unit.controlMode = 0;
                                    unit.attributes[32] = linkId;
                                    Unit.linkedId = linkId;
                                    unit.attributes[33] = linkParam;
                                    unit.attributes[17] = 3;
                                    unit.attributes[34] = mode;
                                    unit.updateAi();
                                    if (mode == 13) {
                                        Unit.controlMode = -1;
                                    }
                                }
                            }
                            // Modes 3 and 4 restart behaviour: resetAi for kind 2 and updateAi for
                            // kind 10. These modes are below 8, so a kind 10 unit never gets two
                            // updateAi calls from one command.
                            if (mode != 3 && mode != 4) {
                                break;
                            }
                            if (unit.kind == 2) {
                                unit.resetAi();
                                break;
                            }
                            unit.updateAi();
                        }
                        break;
                    }
                case 138:
                    {
                        short effect = readShortAt(codeBuffer, scriptPos + 2);
                        short alpha = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        short red = readShortAt(codeBuffer, scriptPos + 2 + 4);
                        short green = readShortAt(codeBuffer, scriptPos + 2 + 6);
                        short blue = readShortAt(codeBuffer, scriptPos + 2 + 8);
                        // Effect 0 clears every flag, and effects 1, 3 and 4 add bits 1, 4 and 8.
                        // Effect 2 and other values change nothing.
                        switch (effect) {
                            case 0:
                                screenEffects = 0;
                                break;
                            case 1:
                                screenEffects |= 1;
                                break;
                            case 3:
                                screenEffects |= 4;
                                break;
                            case 4:
                                screenEffects |= 8;
                                // Packs the four channels into ARGB and masks each channel to 8
                                // bits. For example, alpha 128, red 255, green 0 and blue 0 give
                                // 0x80FF0000.
                                effectColor = alpha << 24 & ~0xffffff | red << 16 & 0xff0000 | green << 8 & 0xff00 | blue & 0xff;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 139:
                    {
                        short id = readShortAt(codeBuffer, scriptPos + 2);
                        short strength = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        short time = readShortAt(codeBuffer, scriptPos + 2 + 4);
                        // The three quake values are only stored here.
                        quakeId = id;
                        quakeStrength = strength;
                        quakeTime = time;
                        break;
                    }
                case 140:
                    playEffect(readShortAt(codeBuffer, scriptPos + 2), readShortAt(codeBuffer, scriptPos + 2 + 2),
                            readShortAt(codeBuffer, scriptPos + 2 + 4), readShortAt(codeBuffer, scriptPos + 2 + 6),
                            readShortAt(codeBuffer, scriptPos + 2 + 8));
                    break;
                case 141:
                    loadPanel(readShortAt(codeBuffer, scriptPos + 2), readShortAt(codeBuffer, scriptPos + 2 + 2),
                            readShortAt(codeBuffer, scriptPos + 2 + 4), readShortAt(codeBuffer, scriptPos + 2 + 6),
                            readShortAt(codeBuffer, scriptPos + 2 + 8), readShortAt(codeBuffer, scriptPos + 2 + 10),
                            readShortAt(codeBuffer, scriptPos + 2 + 12), readShortAt(codeBuffer, scriptPos + 2 + 14),
                            readShortAt(codeBuffer, scriptPos + 2 + 16), readShortAt(codeBuffer, scriptPos + 2 + 18),
                            readShortAt(codeBuffer, scriptPos + 2 + 20), readShortAt(codeBuffer, scriptPos + 2 + 22),
                            readShortAt(codeBuffer, scriptPos + 2 + 24), readShortAt(codeBuffer, scriptPos + 2 + 26),
                            readShortAt(codeBuffer, scriptPos + 2 + 28), readShortAt(codeBuffer, scriptPos + 2 + 30),
                            readShortAt(codeBuffer, scriptPos + 2 + 32), readShortAt(codeBuffer, scriptPos + 2 + 34),
                            readShortAt(codeBuffer, scriptPos + 2 + 36), readShortAt(codeBuffer, scriptPos + 2 + 38));
                    break;
                case 142:
                    {
                        short actorId = readShortAt(codeBuffer, scriptPos + 2);
                        short value = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        short duration = readShortAt(codeBuffer, scriptPos + 2 + 4);
                        Unit unit;
                        // Every check must pass: a non-negative id and value, a positive duration
                        // and an existing actor.
                        if (actorId >= 0 && value >= 0 && duration > 0 && (unit = Unit.findActor(actorId)) != null) {
                            unit.attributes[31] = value;
                            unit.attributes[33] = duration;
                        }
                        break;
                    }
                case 143:
                    // The timer restarts on every request. Argument 1 selects mode 1 and any other
                    // value selects mode 2.
                    transitionTimer = 0;
                    if (readShortAt(codeBuffer, scriptPos + 2) == 1) {
                        transitionMode = 1;
                        break;
                    }
                    transitionMode = 2;
                    break;
                case 144:
                    // The first two arguments reach spawnEffect in swapped order, so the second
                    // argument is passed first.
                    Unit.spawnEffect(readShortAt(codeBuffer, scriptPos + 2 + 2), readShortAt(codeBuffer, scriptPos + 2),
                            readShortAt(codeBuffer, scriptPos + 2 + 4), readShortAt(codeBuffer, scriptPos + 2 + 6),
                            readShortAt(codeBuffer, scriptPos + 2 + 8), readShortAt(codeBuffer, scriptPos + 2 + 10));
                    break;
                case 145:
                    {
                        short offsetX = readShortAt(codeBuffer, scriptPos + 2);
                        short offsetY = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        // The offsets are relative to Sprite.offsetTable[0][13] and
                        // Sprite.getOffset(0). The sums are shifted left by 8 for setFocusPoint,
                        // the same scaling pixelX gets in command 201. For example, offset 10 on a
                        // base of 100 gives 110, passed as 28160.
                        int x = offsetX + Sprite.offsetTable[0][13];
                        int y = offsetY + Sprite.getOffset(0);
                        Unit.setFocusPoint(x << 8, y << 8, true);
                        break;
                    }
                case 146:
                    if (readShortAt(codeBuffer, scriptPos + 2) == 0) {
                        inputBlocked = false;
                        break;
                    }
                    inputBlocked = true;
                    break;
                case 147:
                    if (readShortAt(codeBuffer, scriptPos + 2) == 0) {
                        cameraLocked = false;
                        break;
                    }
                    cameraLocked = true;
                    break;
                case 148:
                    scrollX = readShortAt(codeBuffer, scriptPos + 2);
                    scrollY = readShortAt(codeBuffer, scriptPos + 2 + 2);
                    break;
                case 149:
                    // Ignored without a player object. Each flag is true for any non-zero
                    // argument.
                    if (playerObject != null) {
                        if (readShortAt(codeBuffer, scriptPos + 2) == 0) {
                            Unit.drawPlayer = false;
                        } else {
                            Unit.drawPlayer = true;
                        }
                        if (readShortAt(codeBuffer, scriptPos + 2 + 2) == 0) {
                            Unit.blinkPlayer = false;
                            break;
                        }
                        Unit.blinkPlayer = true;
                    }
                    break;
                case 201:
                    {
                        short actorId = readShortAt(codeBuffer, scriptPos + 2);
                        short x = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        short y = readShortAt(codeBuffer, scriptPos + 2 + 4);
                        Unit unit = Unit.findActor(actorId);
                        if (unit != null) {
                            // Kinds 2 and 10 get setObjectFlag with 1 before the move and 0 after
                            // it. Other kinds get clearObjectFlag before and setObjectFlagDefault
                            // after.
                            if (unit.kind != 2 && unit.kind != 10) {
                                clearObjectFlag(unit);
                            } else {
                                setObjectFlag(unit, 1);
                            }
                            // The unit is unlinked before its coordinates change and put back into
                            // list 1 with insertSorted afterwards. The coordinates are pixel
                            // values shifted left by 8.
                            unit.unlink();
                            unit.pixelX = x << 8;
                            unit.pixelY = y << 8;
                            Unit.insertSorted(unit, 1);
                            if (unit.kind != 2 && unit.kind != 10) {
                                setObjectFlagDefault(unit);
                                break;
                            }
                            setObjectFlag(unit, 0);
                        }
                        break;
                    }
                case 202:
                    {
                        short actorId = readShortAt(codeBuffer, scriptPos + 2);
                        short targetId = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        short param0 = readShortAt(codeBuffer, scriptPos + 2 + 4);
                        short param1 = readShortAt(codeBuffer, scriptPos + 2 + 6);
                        short param2 = readShortAt(codeBuffer, scriptPos + 2 + 8);
                        Unit unit;
                        if ((unit = Unit.findActor(actorId)) != null && unit.kind == 2) {
                            // Target -1 clears the follow target in attributes[34] and leaves
                            // attributes 35 to 37 as they were. A target that cannot be found
                            // changes nothing.
                            if (targetId == -1) {
                                unit.attributes[34] = -1;
                                break;
                            }
                            if (Unit.findActor(targetId) != null) {
                                unit.attributes[34] = targetId;
                                unit.attributes[35] = param0;
                                unit.attributes[36] = param1;
                                unit.attributes[37] = param2;
                            }
                        }
                        break;
                    }
                case 203:
                    {
                        // Walks list 1 through next and gives every kind 12 unit the same
                        // behaviour argument.
                        Unit unit = Unit.actorLists[1];
                        while (unit != null) {
                            if (unit.kind != 12) {
                                unit = unit.next;
                                continue;
                            }
                            unit.setBehavior(readShortAt(codeBuffer, scriptPos + 2));
                            unit = unit.next;
                        }
                        break;
                    }
                case 204:
                    sceneVariant = readShortAt(codeBuffer, scriptPos + 2);
                    break;
                case 205:
                    setCounter(readShortAt(codeBuffer, scriptPos + 2), readShortAt(codeBuffer, scriptPos + 2 + 2));
                    break;
                case 206:
                    {
                        short sourceId = readShortAt(codeBuffer, scriptPos + 2);
                        short speedX = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        short speedY = readShortAt(codeBuffer, scriptPos + 2 + 4);
                        short lifetime = readShortAt(codeBuffer, scriptPos + 2 + 6);
                        Unit source;
                        // A negative lifetime or a missing source skips the effect.
                        if (lifetime >= 0 && (source = Unit.findActor(sourceId)) != null) {
                            Unit effect;
                            (effect = new Unit()).kind = 70;
                            effect.groupId = -3333333;
                            effect.pixelX = source.pixelX;
                            effect.pixelY = source.pixelY;
                            effect.layer = 200;
                            effect.attributes = new int[5];
                            effect.attributes[1] = speedX << 8;
                            effect.attributes[2] = speedY << 8;
                            effect.attributes[4] = lifetime;
                            effect.attributes[3] = 0;
                            effect.attributes[0] = sourceId;
                            effect.animSet = -1;
                            effect.overlaySet = -1;
                            Unit.insertSorted(effect, 1);
                        }
                        break;
                    }
                case 207:
                    changeScreen(readShortAt(codeBuffer, scriptPos + 2), readShortAt(codeBuffer, scriptPos + 2 + 2), false);
                    break;
                case 208:
                    {
                        short level = readShortAt(codeBuffer, scriptPos + 2);
                        short value = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        // Only levels 1 to 18 with a non-negative value set pendingLevel, and the
                        // level number itself is not stored. updateStatus runs either way.
                        if (level >= 1 && level <= 18 && value >= 0) {
                            pendingLevel = value;
                        }
                        updateStatus();
                        break;
                    }
                case 209:
                    {
                        short actorId = readShortAt(codeBuffer, scriptPos + 2);
                        short layer = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        Unit unit;
                        if ((unit = Unit.findActor(actorId)) != null) {
                            // After the field is written, the change goes through
                            // Unit.updateLayer.
                            unit.layer = layer;
                            Unit.updateLayer(unit);
                        }
                        break;
                    }
                case 210:
                    {
                        Unit unit;
                        // Each kind has its own reset to state 0: applyState for kind 1, setState
                        // for 2, setAnimState for 10 and setState2 for 12. Other kinds are left
                        // alone.
                        if ((unit = Unit.findActor(readShortAt(codeBuffer, scriptPos + 2))) == null) {
                            break;
                        }
                        switch (unit.kind) {
                            case 1:
                                Unit.applyState(0, unit);
                                break;
                            case 2:
                                unit.setState(0);
                                break;
                            case 10:
                                unit.setAnimState(0);
                                break;
                            case 12:
                                unit.setState2(0);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 211:
                    {
                        short flagX = readShortAt(codeBuffer, scriptPos + 2);
                        short flagY = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        spawnFlagY = flagY;
                        spawnFlagX = flagX;
                        break;
                    }
                case 212:
                    {
                        short x = readShortAt(codeBuffer, scriptPos + 2);
                        short y = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        // A -1 in either coordinate clears both. For example, (5, -1) stores (-1,
                        // -1).
                        if (x != -1 && y != -1) {
                            markerX = x;
                            markerY = y;
                            break;
                        }
                        markerX = -1;
                        markerY = -1;
                        break;
                    }
                case 213:
                    {
                        short actorId = readShortAt(codeBuffer, scriptPos + 2);
                        short mode = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        short value = readShortAt(codeBuffer, scriptPos + 2 + 4);
                        Unit unit;
                        // Requires a sprite with frames. The first selection goes to selectedId
                        // and any later one to secondSelectedId.
                        if ((unit = Unit.findActor(actorId)) != null && unit.sprite2 != null && unit.sprite2.frames != null) {
                            if (Unit.selectedId == -1) {
                                Unit.selectedId = actorId;
                            } else {
                                Unit.secondSelectedId = actorId;
                            }
                            Unit.selectionValue = value;
                            // Mode 0 adds 200000 to the value and any other mode adds 100000. For
                            // example, value 7 with mode 0 gives 200007. The actor is deactivated
                            // in both cases.
                            if (mode == 0) {
                                Unit.selectionCode = value + 200000;
                                unit.active = false;
                                break;
                            }
                            unit.active = false;
                            Unit.selectionCode = value + 100000;
                        }
                        break;
                    }
                case 214:
                    Unit.resetPlayer(playerObject);
                    break;
                case 215:
                    {
                        short tab = readShortAt(codeBuffer, scriptPos + 2);
                        short unlock = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        short highlight = readShortAt(codeBuffer, scriptPos + 2 + 4);
                        // The tab must be 0 to 7, unlock at most 1 and highlight at most 2. Unlock
                        // 1 adds the tab's bit to unlockedTabs. Highlight 1 or 2 adds it to
                        // highlightedTabs or flashingTabs when isTabSlot allows. Negative unlock
                        // or highlight values pass the check but set nothing.
                        if (tab >= 0 && tab <= 7 && unlock <= 1 && highlight <= 2) {
                            if (unlock == 1) {
                                unlockedTabs |= tabBit(tab);
                            }
                            if (highlight == 1) {
                                if (isTabSlot(tab)) {
                                    highlightedTabs |= tabBit(tab);
                                }
                            }
                            if (highlight == 2) {
                                if (isTabSlot(tab)) {
                                    flashingTabs |= tabBit(tab);
                                }
                            }
                        }
                        break;
                    }
                case 216:
                    enterState(41);
                    break;
                case 217:
                    updateStatus();
                    break;
                default:
                    break;
            }
            // Each executed command uses up one of the script's remaining commands, including a
            // call.
            activeSlots--;
            // opcode 114 calls another script
            boolean isCall = opcode == 114;
            // When the last command was not a call, the script is over. If a caller is pending,
            // returnFromCall hands control back to it. Otherwise activeSlots stays at 0 and the
            // loop ends.
            if (activeSlots <= 0 && !isCall) {
                if (callDepth >= 0) {
                    returnFromCall();
                }
            } else {
                // The call target is read from the call command's own arguments, so its position
                // is kept before scriptPos moves on.
                int commandPos = scriptPos;
                // Skips to the next command: two bytes for opcode and count plus two per argument,
                // so 3 arguments advance 8 bytes. When the call was the last command, scriptPos is
                // not advanced and the pushed entry records 0 commands left.
                if (activeSlots > 0) {
                    scriptPos += 2 + ((codeBuffer[scriptPos + 1] & 0xff) << 1);
                }
                if (isCall) {
                    // At most ten entries are pushed, at depths 0 to 9. Beyond that the call still
                    // jumps but records no return entry.
                    if (callDepth < 9) {
                        callDepth++;
                        // return position, remaining commands and script index packed into one entry
                        callStack[callDepth] = (long) scriptPos << 32 | (activeSlots & 0xffff) << 16 | curIndex & 0xffff;
                    }
                    short target;
                    // The callee becomes the current script, and its command count replaces
                    // activeSlots.
                    curIndex = target = readShortAt(codeBuffer, commandPos + 2);
                    scriptPos = funcOffsets[target];
                    activeSlots = counters[target] & 0xff;
                }
            }
            // The next opcode is read only if commands remain. That opcode also decides whether
            // the loop goes on.
            if (activeSlots > 0) {
                opcode = codeBuffer[scriptPos] & 0xff;
            }
        }
        // Reaching here with commands left means the current command is in 150-199. It is started
        // once, and the method returns false with scriptPos still on it.
        if (activeSlots > 0) {
            switch (opcode) {
                case 150:
                    showText(readShortAt(codeBuffer, scriptPos + 2), readShortAt(codeBuffer, scriptPos + 2 + 2));
                    break;
                case 151:
                    // Argument 4 is skipped. The fifth value passed comes from argument 5.
                    openDialog(readShortAt(codeBuffer, scriptPos + 2), readShortAt(codeBuffer, scriptPos + 2 + 2),
                            readShortAt(codeBuffer, scriptPos + 2 + 4), readShortAt(codeBuffer, scriptPos + 2 + 6),
                            readShortAt(codeBuffer, scriptPos + 2 + 10));
                    break;
                case 152:
                    restoreActor(readShortAt(codeBuffer, scriptPos + 2), false);
                    break;
                case 153:
                    {
                        short id = readShortAt(codeBuffer, scriptPos + 2);
                        short arg = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        short extra = readShortAt(codeBuffer, scriptPos + 2 + 4);
                        promptId = id;
                        promptArg = arg;
                        promptExtra = extra;
                        // The prompt values are stored before openScreen(7) is called.
                        openScreen(7);
                        break;
                    }
                case 154:
                    {
                        // Every run of this command sets HUD sprite 0 to animation 9 and moves it
                        // to (400, 200), even when nothing is spawned.
                        hudSprites[0].setAnimation(9, 1);
                        Sprite hud;
                        (hud = hudSprites[0]).posX = 400;
                        hud.posY = 200;
                        // Only argument 4 equal to 1 spawns. characterId comes from argument 5, or
                        // from argument 0 when argument 5 is -1, and goes through mapCharacterId.
                        // createTask then gets arguments 1 and 0.
                        if (readShortAt(codeBuffer, scriptPos + 2 + 8) == 1) {
                            if (spawnedActor != null) {
                                if (spawnedActor.listId != -1) {
                                    spawnedActor.unlink();
                                    Unit.insertSorted(spawnedActor, 4);
                                }
                                spawnedActor = null;
                            }
                            if (readShortAt(codeBuffer, scriptPos + 2 + 10) != -1) {
                                characterId = readShortAt(codeBuffer, scriptPos + 2 + 10);
                            } else {
                                characterId = readShortAt(codeBuffer, scriptPos + 2);
                            }
                            characterId = mapCharacterId(characterId);
                            createTask(8, readShortAt(codeBuffer, scriptPos + 2 + 2), -1, readShortAt(codeBuffer, scriptPos + 2), -1, -1, -1, -1, -1);
                        }
                        break;
                    }
                case 156:
                    // Arguments 4 and 5 are skipped, so startCutscene gets arguments 0 to 3, 6 and
                    // 7. applyCodes(-2, 5, false) follows.
                    startCutscene(readShortAt(codeBuffer, scriptPos + 2), readShortAt(codeBuffer, scriptPos + 2 + 2),
                            readShortAt(codeBuffer, scriptPos + 2 + 4), readShortAt(codeBuffer, scriptPos + 2 + 6),
                            readShortAt(codeBuffer, scriptPos + 2 + 12), readShortAt(codeBuffer, scriptPos + 2 + 14));
                    applyCodes(-2, 5, false);
                    break;
                case 157:
                    {
                        int choices = 0;
                        // Counts the positive dialog ids among arguments 4 to 9 (offsets 8 to 18)
                        // and uses that count as the randomRange bound. The pick is read from
                        // argument 4 plus the index, so positive ids are expected first. For
                        // example, ids 12, 15, 0, 0, 0, 0 give a count of 2.
                        for (int k = 0; k < 6; k++) {
                            if (readShortAt(codeBuffer, scriptPos + 2 + ((k + 4) << 1)) > 0) {
                                choices++;
                            }
                        }
                        int choice = randomRange(0, choices);
                        if (currentActor != null && currentActor.kind == 2) {
                            encounterCount++;
                        }
                        openDialog(readShortAt(codeBuffer, scriptPos + 2 + ((choice + 4) << 1)), readShortAt(codeBuffer, scriptPos + 2),
                                readShortAt(codeBuffer, scriptPos + 2 + 2), readShortAt(codeBuffer, scriptPos + 2 + 4), -1);
                        break;
                    }
                case 158:
                    {
                        // Picks a dialog id between arguments 4 and 5. It passes their span plus
                        // one to randomRange and adds the result to argument 4, so bounds 20 and
                        // 23 pass 4.
                        int offset = randomRange(0, readShortAt(codeBuffer, scriptPos + 2 + 10) - readShortAt(codeBuffer, scriptPos + 2 + 8) + 1);
                        openDialog(readShortAt(codeBuffer, scriptPos + 2 + 8) + offset, readShortAt(codeBuffer, scriptPos + 2),
                                readShortAt(codeBuffer, scriptPos + 2 + 2), readShortAt(codeBuffer, scriptPos + 2 + 4), -1);
                        break;
                    }
                case 159:
                    // Arguments 1 to 4 are skipped, so awardItem gets arguments 0 and 5.
                    awardItem(readShortAt(codeBuffer, scriptPos + 2), readShortAt(codeBuffer, scriptPos + 2 + 10));
                    break;
                case 161:
                    {
                        short conversationId = readShortAt(codeBuffer, scriptPos + 2);
                        short startLine = readShortAt(codeBuffer, scriptPos + 2 + 10);
                        // The player is put into state 0, and dialog line, scroll and finished
                        // flag are reset, before startConversation. Each conversation therefore
                        // begins with dialogX 14 and dialogY 132.
                        Unit.applyState(0, playerObject);
                        dialogLine = 0;
                        dialogX = 14;
                        dialogY = 132;
                        dialogFinished = false;
                        dialogScroll = 0;
                        startConversation(conversationId, startLine, 0, -1);
                        break;
                    }
                case 162:
                    {
                        short actorId = readShortAt(codeBuffer, scriptPos + 2);
                        // Marks a dialog as open, which also blocks the player release in command
                        // 113 for kind 59 objects.
                        dialogActive = true;
                        Unit.focusId = actorId;
                        clearObjectFlag(Unit.findActor(actorId));
                        break;
                    }
                case 163:
                    {
                        int textColor = 0;
                        int backgroundColor = 16777215;
                        // Colour codes 0 to 4 map to black, white, blue, green and red as 24-bit
                        // RGB. Unknown codes keep the defaults of black text on a white
                        // background.
                        switch (readShortAt(codeBuffer, scriptPos + 2 + 2)) {
                            case 0:
                                textColor = 0;
                                break;
                            case 1:
                                textColor = 16777215;
                                break;
                            case 2:
                                textColor = 255;
                                break;
                            case 3:
                                textColor = 65280;
                                break;
                            case 4:
                                textColor = 16711680;
                                break;
                            default:
                                break;
                        }
                        switch (readShortAt(codeBuffer, scriptPos + 2 + 4)) {
                            case 0:
                                backgroundColor = 0;
                                break;
                            case 1:
                                backgroundColor = 16777215;
                                break;
                            case 2:
                                backgroundColor = 255;
                                break;
                            case 3:
                                backgroundColor = 65280;
                                break;
                            case 4:
                                backgroundColor = 16711680;
                                break;
                            default:
                                break;
                        }
                        showBanner(readShortAt(codeBuffer, scriptPos + 2), textColor, backgroundColor,
                                readShortAt(codeBuffer, scriptPos + 2 + 6), readShortAt(codeBuffer, scriptPos + 2 + 8));
                        break;
                    }
                case 164:
                    // Ten arguments. The last one becomes a boolean that is true only for 1.
                    createPanel(readShortAt(codeBuffer, scriptPos + 2), readShortAt(codeBuffer, scriptPos + 2 + 2),
                            readShortAt(codeBuffer, scriptPos + 2 + 4), readShortAt(codeBuffer, scriptPos + 2 + 6),
                            readShortAt(codeBuffer, scriptPos + 2 + 8), readShortAt(codeBuffer, scriptPos + 2 + 10),
                            readShortAt(codeBuffer, scriptPos + 2 + 12), readShortAt(codeBuffer, scriptPos + 2 + 14),
                            readShortAt(codeBuffer, scriptPos + 2 + 16), readShortAt(codeBuffer, scriptPos + 2 + 18) == 1);
                    break;
                case 165:
                    {
                        short actorId = readShortAt(codeBuffer, scriptPos + 2);
                        short x = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        short y = readShortAt(codeBuffer, scriptPos + 2 + 4);
                        short speed = readShortAt(codeBuffer, scriptPos + 2 + 6);
                        setCamera(actorId, x, y, speed);
                        break;
                    }
                case 166:
                    // Command 166 sets only the mood. Command 167 also records which actor it
                    // applies to.
                    mood = readShortAt(codeBuffer, scriptPos + 2);
                    break;
                case 167:
                    {
                        short actorId = readShortAt(codeBuffer, scriptPos + 2);
                        short value = readShortAt(codeBuffer, scriptPos + 2 + 2);
                        mood = value;
                        moodActor = actorId;
                        break;
                    }
                case 168:
                    fadeScreen(readShortAt(codeBuffer, scriptPos + 2), readShortAt(codeBuffer, scriptPos + 2 + 2),
                            readShortAt(codeBuffer, scriptPos + 2 + 4), readShortAt(codeBuffer, scriptPos + 2 + 6));
                    break;
                case 169:
                    loadPanel(readShortAt(codeBuffer, scriptPos + 2), readShortAt(codeBuffer, scriptPos + 2 + 2),
                            readShortAt(codeBuffer, scriptPos + 2 + 4), readShortAt(codeBuffer, scriptPos + 2 + 6),
                            readShortAt(codeBuffer, scriptPos + 2 + 8), readShortAt(codeBuffer, scriptPos + 2 + 10),
                            readShortAt(codeBuffer, scriptPos + 2 + 12), readShortAt(codeBuffer, scriptPos + 2 + 14),
                            readShortAt(codeBuffer, scriptPos + 2 + 16), readShortAt(codeBuffer, scriptPos + 2 + 18),
                            readShortAt(codeBuffer, scriptPos + 2 + 20), readShortAt(codeBuffer, scriptPos + 2 + 22),
                            readShortAt(codeBuffer, scriptPos + 2 + 24), readShortAt(codeBuffer, scriptPos + 2 + 26),
                            readShortAt(codeBuffer, scriptPos + 2 + 28), readShortAt(codeBuffer, scriptPos + 2 + 30),
                            readShortAt(codeBuffer, scriptPos + 2 + 32), readShortAt(codeBuffer, scriptPos + 2 + 34),
                            readShortAt(codeBuffer, scriptPos + 2 + 36), readShortAt(codeBuffer, scriptPos + 2 + 38));
                    break;
                case 170:
                    triggerEvent(readShortAt(codeBuffer, scriptPos + 2));
                    break;
                case 171:
                    unlockArea(readShortAt(codeBuffer, scriptPos + 2));
                    break;
                default:
                    break;
            }
            // Every waiting opcode ends in setMode2(1), including ones not handled above.
            setMode2(1);
        } else {
            // With the script finished, a save runs only when bossDefeated or boostActive is set
            // and nothing else is pending. That means nextState2 is -1, fillSlotData is false, the
            // screen is 0, findFreeSlot() returns 0 and no cinematic state is above 0.
            if (nextState2 == -1 && !fillSlotData && screenId == 0 && findFreeSlot() == 0 && cinematicStateId <= 0 && (bossDefeated || boostActive)) {
                // Both flags are cleared before saving, so one raised flag leads to one save.
                bossDefeated = false;
                boostActive = false;
                actionReady = true;
                saveGameState();
                saveRecordTables();
            }
            // The finished path ends in setMode2(0), the counterpart of setMode2(1) on the waiting
            // path.
            setMode2(0);
            return_value = true;
        }
        return return_value;
    }
}
