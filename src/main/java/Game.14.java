/*
 * Runs a per-frame dialogue and choice sequence on a Canvas, and also keeps three rows of position
 * data. tickGame moves battleState through four phases. Phases 0 and 3 load and show a line, phase
 * 1 waits, and phase 2 lets the player pick from choices read from currentLevel. Each pick is
 * scored against a value array, and new text is loaded whenever dialogLoaded is cleared. When the
 * lines run out, a closing script is chosen from the Unit counters and the screen then changes.
 * resetSlotData must run before fillSlotData, and all state is static and shared.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game
extends Canvas implements Drawable, Updatable2, Runnable, Updatable {
    private static int[][] tileGrid;
    private static boolean inMenu;
    private static boolean fadeActive;
    private static boolean dialogOpen;
    private static int[] tileMap;
    private static boolean busy;
    private static String statusText;
    private static int[] cursorY;
    private static boolean inDialog;
    private static int elapsedTime;
    private static boolean soundOn;
    private static boolean actionPending;
    private static Unit[] units;
    private static int boxY;                                  // current scroll position of the choice box
    private static int boxH;                                  // target scroll position of the choice box
    private static int cursorTimer;
    private static int slideSpeed;
    private static boolean boxOpen;                           // choice list is taller than the box and scrolls
    private static String lineText;
    public static int frameCounter3;
    private static int pendingAction;
    private static int selectedIndex;
    /**
     * Phase of the dialogue loop: 0 and 3 load and show a line, 1 waits before the choices appear,
     * 2 lets the player pick. tickGame compares it with its value at the start of the tick.
     */
    private static int battleState;
    private static int entryFlags;
    private static int lastAction;
    private static int boxTextH;                              // total height of all choice texts
    private static int scoreA;
    private static int scoreB;
    private static int scoreC;
    /**
     * Countdown set to 700 once the closing script is picked. While canSkip is set it drops by
     * frameDelta and chooses a track on reaching zero, and while it is positive keys 5 and 11 do
     * nothing in phase 0.
     */
    private static int stageCount;
    private static int outroTimer;
    private static boolean introDone;
    private static int messageTimer;
    private static boolean dialogLoaded;
    private static boolean canSkip;
    /**
     * Text ids of the current choices, read from the level's array 4. An id of -1 shows as Error,
     * ids below -1 index stringTable by their negation, and others go through getCachedString.
     */
    private static int[] cursorPos;
    /**
     * Maps a displayed choice index to its entry in cursorPos and in the value array. It is filled
     * as the identity when choices load, so it must be at least as long as the choice count.
     */
    private static int[] dialogPositions;
    private static String dialogText2;
    private static Node currentLevel;
    private static Unit speakerUnit;
    private static Unit targetUnit;
    /**
     * Grows by frameDelta up to a cap of 400 in phases 0 and 2. While it is below 400, tickGame
     * runs the navigation branch rather than the confirm branch.
     */
    private static int animProgress;
    public static boolean finished;
    private static Node[] nodePool;
    static Unit playerObject;
    private static int slotCursor;
    static int pendingCount;
    /**
     * Three rows of 28 ints. Index 0 above zero marks a row active, indices 2 to 4 and 6 to 17
     * hold five input triples, and indices 18 to 27 receive five output pairs.
     */
    static int[][] collisionGrid;
    private static boolean comboDone;
    private static Image cursorImage;
    public static String inputBuffer;
    public static Sprite[] widgets;
    public static boolean hasAlpha;
    private static int scrollOffsetX;
    private static boolean hasPendingEvent;
    private static String titleText;
    /**
     * History of shown lines, newest first, holding at most 10. menuItemData holds two flags for
     * each entry at the same index.
     */
    private static String[] menuLabels;
    private static int[][] menuItemData;
    public static boolean hasFocus;
    private static boolean flashActive;
    public static boolean isLooping;
    public static int stunTimer;
    public static Effect[] buttons;
    private static boolean bonusRound;
    private static int delayTimer;
    private static int pauseTimer;
    public static String[] stringTable;
    public static int screenId;
    static int frameDelta;
    static final int cellSize = 1 << 8;

    /**
     * Turns each active row's five input triples into x,y pairs. Triple k starts at 2 for k = 0
     * and at 6 + 3(k-1) otherwise, so k = 3 reads 12, 13 and 14 and writes 24 and 25. A negative
     * first value skips the triple and leaves its old pair. When the third value equals screenId,
     * the first two values are copied as they are. Otherwise the third value is matched against
     * attributes[4] of kind 55 actors in actorLists[1], and the pair comes from that actor's
     * position.
     */
    private static void fillSlotData() {
        for (int unitIdx = 0; unitIdx < 3; unitIdx++) {
            if (collisionGrid[unitIdx][0] <= 0)
                continue;
            for (int beatInBar = 0; beatInBar < 5; beatInBar++) {
                int beatThreshold3 = 2;
                if (beatInBar > 0)
                    beatThreshold3 = 6 + 3 * (beatInBar - 1);
                if (collisionGrid[unitIdx][beatThreshold3] < 0)
                    continue;
                int slotTailPlayedRef = collisionGrid[unitIdx][beatThreshold3 + 2];
                if (slotTailPlayedRef == screenId) {
                    collisionGrid[unitIdx][18 + (beatInBar << 1)] = collisionGrid[unitIdx][beatThreshold3];
                    collisionGrid[unitIdx][18 + (beatInBar << 1) + 1] = collisionGrid[unitIdx][beatThreshold3 + 1];
                } else {
                    int chordSlot = 0;
                    Unit unit = Unit.actorLists[1];
                    // Walks the whole list, so when several actors match, the last one's groupId
                    // wins. A groupId of 0 counts as no match and leaves the pair untouched.
                    while (unit != null) {
                        if (unit.kind == 55) {
                            if (unit.attributes[4] == slotTailPlayedRef) {
                                chordSlot = unit.groupId;
                            }
                        }
                        unit = unit.next;
                    }
                    if (chordSlot != 0) {
                        Unit actorRock = Unit.findActor(chordSlot);
                        // fixed-point position rounded to whole units, plus half the size
                        int beatPos5 = actorRock.posX + (cellSize >> 1) >> 8;
                        // Half of attributes[1] and half of attributes[2] are added to the
                        // whole-unit position, giving the pair stored for this triple.
                        int beat6 = beatPos5 + (actorRock.attributes[1] >> 1);
                        collisionGrid[unitIdx][18 + (beatInBar << 1)] = beat6;
                        int y2 = actorRock.posY + (cellSize >> 1) >> 8;
                        int y3 = y2 + (actorRock.attributes[2] >> 1);
                        collisionGrid[unitIdx][18 + (beatInBar << 1) + 1] = y3;
                    }
                }
            }
        }
    }

    /**
     * Allocates the grid on first use and marks all three rows inactive by setting index 0 to -1,
     * which fillSlotData skips. The rest of each row keeps its old values.
     */
    private static void resetSlotData() {
        if (collisionGrid == null) {
            collisionGrid = new int[3][28];
        }
        for (int slot = 0; slot < 3; slot++) {
            collisionGrid[slot][0] = -1;
        }
        slotCursor = 0;
        pendingCount = -1;
    }

    /**
     * Advances the dialogue by one frame of frameDelta. It runs the closing countdown, reads keys
     * for the current phase, and commits or scores a choice. It then runs the phase timers,
     * reloads text when dialogLoaded is false, and finally sets flashActive if anything changed.
     */
    private static void tickGame() {
        // Saved so the end of the tick can tell whether the phase or the selection changed.
        int battleState3 = battleState;
        int selectedIndex3 = selectedIndex;
        // Example: with stageCount 700 and frameDelta 50, the track is chosen on the fourteenth
        // tick. It is 16 when curScroll exceeds flushCount, 14 when it is below resetHeading, and
        // 15 otherwise.
        if (stageCount > 0 && canSkip) {
            if ((stageCount -= frameDelta) <= 0) {
                stageCount = 0;
                if (Unit.curScroll > Unit.flushCount)
                    changeTrack(16, false);
                else if (Unit.curScroll < Unit.resetHeading)
                    changeTrack(14, false);
                else
                    changeTrack(15, false);
            }
        }
        // Counts down by one per tick, unlike the frameDelta timers, and keeps flashActive set
        // until it runs out.
        if (stunTimer > 0) {
            flashActive = true;
            stunTimer--;
        }
        if (isLooping) {
            flashActive = true;
        }
        // A value of -1 means nothing was taken this tick, while 0 or more is the choice index to
        // commit.
        int keyDispatched = -1;
        if (battleState == 0) {
            // In phase 0, releasing key 5 or 11 dispatches index 0, but not while the closing
            // countdown is still running.
            if ((isKeyJustReleased(5) || isKeyJustReleased(11)) && (stageCount <= 0 || !canSkip)) {
                keyDispatched = 0;
                startSequence(80);
                actionPending = false;
            }
            scrollOffsetX = currentLevel.readValue(22);
        } else if (battleState == 2) {
            // In phase 2, keys 5 and 11 confirm the highlighted choice. In text-entry mode
            // (hasAlpha) they do not, and only key 18 submits the typed input.
            if ((!isKeyJustReleased(5) && !isKeyJustReleased(11) || hasAlpha) && !finished) {
                if (isKeyJustReleased(18)) {
                    if (cursorPos == null) {
                        keyDispatched = -1;
                    }
                    int n = currentLevel.count();
                    inDialog = false;
                    if (hasAlpha) {
                        boolean matched = false;
                        resetTimersAndMenu();
                        // With hasFocus set, the typed input is not matched and nothing is
                        // dispatched.
                        if (!hasFocus) {
                            boolean hasIndex = false;
                            // Each label is compared with inputBuffer by matchesList, and the last
                            // match wins. If none matches and some choice has id 2849, the last
                            // choice is taken instead.
                            for (int i = 0; i < n; i++) {
                                int id = cursorPos[i];
                                String name = id == -1 ? "Error" : id < -1 ? stringTable[-id] : getCachedString(id);
                                if (cursorPos[i] == 2849) {
                                    hasIndex = true;
                                }
                                if (matchesList(inputBuffer, name)) {
                                    inDialog = true;
                                    keyDispatched = i;
                                    matched = true;
                                }
                            }
                            inDialog = true;
                            // no typed answer matched: fall back to the last entry
                            if (hasIndex && !matched) {
                                keyDispatched = n - 1;
                            }
                        } else {
                            keyDispatched = -1;
                        }
                    }
                } else {
                    keyDispatched = -1;
                }
            } else {
                keyDispatched = selectedIndex;
            }
            // Commits the pick only when it names an existing choice, so -1 and out-of-range
            // indices change nothing. In text-entry mode the title is built from the typed text by
            // padMessage instead of from the label.
            if (keyDispatched >= 0 && keyDispatched < currentLevel.count()) {
                selectedIndex = keyDispatched;
                String status;
                if (hasAlpha) {
                    status = padMessage(menuLabels[0], inputBuffer, false);
                } else {
                    int id = cursorPos[dialogPositions[keyDispatched]];
                    status = id == -1 ? "Error" : id < -1 ? stringTable[-id] : getCachedString(id);
                }
                titleText = status;
                scrollOffsetX = currentLevel.readValue(22);
            }
        }
        if (hasAlpha || canSkip) {
            entryFlags = 0;
        }
        // Navigation runs while nothing was dispatched and the confirm keys are idle, or at any
        // time while animProgress is below 400. Otherwise the confirm branch below logs and scores
        // the pick.
        if (keyDispatched < 0 && (!isKeyJustReleased(5) && !isKeyJustReleased(11) || hasAlpha) && !finished
                || animProgress < 400) {
            // Keys 3 or 10 leave the choices without picking, going straight to phase 3.
            if (!hasAlpha && (isKeyJustReleased(3) || isKeyJustReleased(10))) {
                if (battleState == 2) {
                    battleState = 3;
                }
            } else if (selectedIndex > 0
                    && (isKeyJustReleased(1) || isKeyJustReleased(8))) {
                // Moving up scrolls the box back by the height of the newly selected label plus
                // the 9 unit gap. It is capped at 119 so the first label never drops below the
                // top, and resetting slideSpeed to 0 restarts the easing.
                if (battleState == 2) {
                    playTrackIndex(0, 19, false);
                    selectedIndex--;
                    currentLevel.select(dialogPositions[selectedIndex]);
                    if (boxOpen) {
                        int id = cursorPos[dialogPositions[selectedIndex]];
                        String listLength = id == -1 ? "Error" : id < -1 ? stringTable[-id] : getCachedString(id);
                        // widgets[23] is given the label wrapped at width 147, and
                        // Sprite.textHeight is read right after, so the two calls must stay in
                        // this order.
                        String vector = wrapText(widgets[23], listLength, 147);
                        Sprite item = widgets[23];
                        vector = expandMarkers(item, vector);
                        item.setText(vector, (byte[]) null);
                        boxH += Sprite.textHeight + 9;
                        slideSpeed = 0;
                        if (boxH > 119)
                            boxH = 119;
                    }
                }
            } else if (selectedIndex < currentLevel.count() - 1
                    && (isKeyJustReleased(2) || isKeyJustReleased(14)) && battleState == 2) {
                // Moving down scrolls by the height of the label just left, and boxH is raised
                // until boxH + boxTextH reaches 199. Example: boxTextH 150 and boxH 40 sum to 190,
                // so boxH becomes 49.
                playTrackIndex(0, 19, false);
                selectedIndex++;
                currentLevel.select(dialogPositions[selectedIndex]);
                if (boxOpen) {
                    int id = cursorPos[dialogPositions[selectedIndex - 1]];
                    String entryForMarker2 = id == -1 ? "Error" : id < -1 ? stringTable[-id] : getCachedString(id);
                    String vector = wrapText(widgets[23], entryForMarker2, 147);
                    Sprite item = widgets[23];
                    vector = expandMarkers(item, vector);
                    item.setText(vector, (byte[]) null);
                    boxH -= Sprite.textHeight + 9;
                    slideSpeed = 0;
                    if (boxH + boxTextH < 199) {
                        boxH += 199 - (boxH + boxTextH);
                    }
                }
            }
        } else {
            // Compared by reference, so a title already pushed as menuLabels[0] is not logged
            // twice.
            if (titleText != menuLabels[0]) {
                playTrackIndex(0, 19, false);
                if (hasAlpha) {
                    entryFlags = 0;
                }
                String vector2 = titleText;
                // In the first flag, speaker ref 99 is stored as 0, -999 stays -999, and anything
                // else becomes 1. The second flag is 1 when entryFlags is 0 or a choice is being
                // confirmed.
                int beatX4 = currentLevel.readState(23, 0);
                boolean beatX5 = false;
                if (entryFlags == 0 || battleState == 2) {
                    beatX5 = true;
                }
                boolean hasAlpha3 = false;
                if (hasAlpha && battleState == 2) {
                    hasAlpha3 = true;
                }
                // In text-entry mode the typed answer replaces the newest history line instead of
                // adding one.
                if (hasAlpha3) {
                    menuLabels[0] = vector2;
                } else {
                    // push the line onto the front of the history, keeping at most 10
                    String[] vector3 = new String[10];
                    int[][] data2 = new int[10][2];
                    vector3[0] = vector2;
                    int value2 = -999;
                    if (beatX4 == 99)
                        value2 = 0;
                    else if (beatX4 != -999) {
                        value2 = 1;
                    }
                    data2[0][0] = value2;
                    data2[0][1] = 0;
                    if (beatX5)
                        data2[0][1] = 1;
                    int value = 0;
                    // Copies at most 9 older entries, so a full history drops its oldest line. The
                    // loop also stops at the first empty slot.
                    while (value < 9 && menuLabels[value] != null) {
                        vector3[value + 1] = menuLabels[value];
                        data2[value + 1][0] = menuItemData[value][0];
                        data2[value + 1][1] = menuItemData[value][1];
                        value++;
                    }
                    menuLabels = vector3;
                    menuItemData = data2;
                }
                // Only a choice other than the first sets pauseTimer, since a line in phase 0
                // dispatches index 0.
                if (keyDispatched > 0) {
                    pauseTimer = 1000;
                }
                startSequence(80);
            }
            // After a line, phase 1 follows when the level still offers choices, and phase 3
            // follows otherwise. Text entry skips the 500 delay.
            if (battleState == 0) {
                delayTimer = hasAlpha ? 0 : 500;
                battleState = 3;
                if (currentLevel.count() > 0)
                    battleState = 1;
            } else if (battleState == 2) {
                // Array 7 holds a value for each choice. A negative pick counts toward scoreA and
                // a zero pick only clears dialogText2. A pick below some other choice counts
                // toward scoreB, and the highest counts toward scoreC with result 1. Example: with
                // values 2, 5 and 5, picking index 1 finds no larger value, so scoreC rises.
                int[] lengthMap = currentLevel.readArray(7);
                int result = 0;
                if (lengthMap[dialogPositions[selectedIndex]] < 0) {
                    playTrackIndex(0, 18, false);
                    scoreA++;
                    int z = randomRange(425, 427);
                    dialogText2 = z == -1 ? "Error" : z < -1 ? stringTable[-z] : getCachedString(z);
                    result = -1;
                } else {
                    int scrollOffset5 = currentLevel.count();
                    for (int beatX6 = 0; beatX6 < scrollOffset5; beatX6++) {
                        if (lengthMap[dialogPositions[selectedIndex]] == 0) {
                            dialogText2 = "";
                        } else {
                            if (lengthMap[beatX6] > lengthMap[dialogPositions[selectedIndex]]) {
                                playTrackIndex(0, 20, false);
                                scoreB++;
                                int iqgre = randomRange(423, 424);
                                dialogText2 = iqgre == -1 ? "Error" : iqgre < -1 ? stringTable[-iqgre] : getCachedString(iqgre);
                                break;
                            }
                            if (beatX6 == scrollOffset5 - 1) {
                                playTrackIndex(0, 28, false);
                                scoreC++;
                                int scrollOffset6 = randomRange(428, 431);
                                dialogText2 = scrollOffset6 == -1 ? "Error" : scrollOffset6 < -1 ? stringTable[-scrollOffset6] : getCachedString(scrollOffset6);
                                result = 1;
                            }
                        }
                    }
                }
                messageTimer = 0;
                delayTimer = 500;
                battleState = 3;
                hasAlpha = false;
                // When hasPendingEvent is set, buttons[24] plays 2 for a negative pick and 1 for
                // any other, including zero.
                if (hasPendingEvent) {
                    if (result < 0) {
                        buttons[24].play(2, 1);
                    } else {
                        buttons[24].play(1, 1);
                    }
                }
                currentLevel.remove(dialogPositions[selectedIndex]);
                elapsedTime = 0;
            }
            inDialog = false;
            finished = false;
        }
        // Text-entry mode resets the timers and menu every tick while choosing. Key 13 acts only
        // when comboDone is set and jumps to screen 8 with errorCount set to resetHeading.
        if (hasAlpha && battleState == 2) {
            resetTimersAndMenu();
        } else if (isKeyJustReleased(13)
                && comboDone) {
            Unit.errorCount = Unit.resetHeading;
            bonusRound = true;
            resetPlayer();
            changeScreen(8);
        }
        // Phases 1 and 3 wait out pauseTimer and then delayTimer before moving on. Clearing
        // dialogLoaded makes the loading step below fetch new text on the same tick.
        if (battleState == 0) {
            if ((animProgress += frameDelta) > 400) {
                animProgress = 400;
                lastAction = currentLevel.readState(23, 0);
            }
            buttons[2].update(frameDelta);
            if ((cursorTimer -= frameDelta) < 0) {
                cursorTimer = 0;
            }
        } else if (battleState == 1) {
            if (pauseTimer > 0)
                pauseTimer -= frameDelta;
            else if (delayTimer > 0)
                delayTimer -= frameDelta;
            else {
                battleState = 2;
                cursorTimer = 2000;
                // Both scroll values start at 119, the top of the box, so the list opens without
                // easing.
                boxH = 119;
                boxY = 119;
                dialogLoaded = false;
                selectedIndex = 0;
                animProgress = 0;
            }
        } else if (battleState == 2) {
            if ((animProgress += frameDelta) > 400) {
                animProgress = 400;
                lastAction = currentLevel.readState(23, 0);
            }
            buttons[2].update(frameDelta);
            if ((cursorTimer -= frameDelta) < 0) {
                cursorTimer = 0;
            }
            // ease the box scroll towards its target, never overshooting
            if (boxOpen && boxY != boxH) {
                if ((slideSpeed += frameDelta) > 1000) {
                    slideSpeed = 1000;
                }
                int z5 = boxH - boxY < 0 ? -1 : 1;
                // slideSpeed ramps up to 1000, giving a factor of up to 256 in 8.8 fixed point,
                // and the step is that share of the gap with cellSize/2 added before the shift.
                // With slideSpeed 500 the factor is 128, so a gap of 40 gives 5120 before
                // shifting. A zero step becomes one unit toward the target, and a sign flip snaps
                // boxY onto boxH.
                int beatX7 = (slideSpeed << 8) / 1000
                        * (boxH - boxY);
                beatX7 = beatX7 + (cellSize >> 1) >> 8;
                boxY += beatX7 != 0 ? beatX7 : z5;
                int z6 = boxH - boxY < 0 ? -1 : 1;
                if (z5 != z6) {
                    boxY = boxH;
                }
            }
        } else if (battleState == 3) {
            if (pauseTimer > 0) {
                pauseTimer -= frameDelta;
            } else {
                if (delayTimer > 0) {
                    delayTimer -= frameDelta;
                } else {
                    // Returning to phase 0 with dialogLoaded cleared loads the next line.
                    battleState = 0;
                    cursorTimer = 2000;
                    dialogLoaded = false;
                    animProgress = 0;
                }
            }
        }
        // Runs once after each phase change, since dialogLoaded is set at the end. Once introDone
        // is set, it runs every tick to drive the exit.
        if (!dialogLoaded || introDone) {
            boolean hasNext = currentLevel.hasNext();
            if (!introDone && (hasNext || currentLevel.count() > 0)) {
                if (battleState == 0 || battleState == 3) {
                    // With no next entry queued, the level is advanced first. The id read as value
                    // 28 is passed to getCachedString and the result is discarded.
                    if (!hasNext) {
                        currentLevel.advance();
                    }
                    int whatToLoad3;
                    if ((whatToLoad3 = currentLevel.readValue(28)) != -1 && whatToLoad3 >= -1) {
                        getCachedString(whatToLoad3);
                    }
                    int whatToLoad = currentLevel.nextId();
                    titleText = lineText = whatToLoad == -1 ? "Error" : whatToLoad < -1 ? stringTable[-whatToLoad] : getCachedString(whatToLoad);
                } else {
                    if (battleState == 2 || battleState == 1) {
                        int whatToLoad3;
                        if ((whatToLoad3 = currentLevel.readValue(28)) != -1 && whatToLoad3 >= -1) {
                            getCachedString(whatToLoad3);
                        }
                        // Rebuilds the choice list and measures it, adding each wrapped label's
                        // height plus 9 between labels. Example: three labels of height 20 give
                        // 78. Since 119 + 78 is not above 199, the list fits, and boxY moves down
                        // by (80 - 78) >> 1 = 1 to centre it.
                        cursorPos = currentLevel.readArray(4);
                        int count = currentLevel.count();
                        if (count > 0) {
                            for (int i = 0; i < count; i++) {
                                dialogPositions[i] = i;
                            }
                        }
                        boxTextH = 0;
                        for (int codaOffset = 0; codaOffset < count; codaOffset++) {
                            int id = cursorPos[dialogPositions[codaOffset]];
                            String listLength = id == -1 ? "Error" : id < -1 ? stringTable[-id] : getCachedString(id);
                            String vector = wrapText(widgets[23], listLength, 147);
                            Sprite item = widgets[23];
                            vector = expandMarkers(item, vector);
                            item.setText(vector, (byte[]) null);
                            boxTextH += Sprite.textHeight;
                            if (codaOffset != count - 1) {
                                boxTextH += 9;
                            }
                        }
                        if (119 + boxTextH > 199) {
                            boxOpen = true;
                        } else {
                            boxOpen = false;
                            boxY += (80 - boxTextH) >> 1;
                        }
                        currentLevel.select(dialogPositions[selectedIndex]);
                    }
                }
                // Entry 23 names the speaker. A positive ref other than 99 sets targetUnit, 0
                // looks up speakerUnit, and 99 or a negative value makes the player speak.
                int beatX8 = currentLevel.readState(23, 0);
                if (beatX8 >= 0 && beatX8 != 99 && beatX8 != 0) {
                    targetUnit = Unit.findByRef(beatX8);
                } else if (beatX8 >= 0 && beatX8 != 99) {
                    speakerUnit = Unit.findByRef(beatX8);
                } else {
                    speakerUnit = playerObject;
                }
                entryFlags = currentLevel.readValue(18);
            } else if (canSkip && !hasNext || introDone) {
                introDone = true;
                if (outroTimer >= 1000) {
                    // The extra step needs a pending action and enough errors: at least
                    // flushCount, or more than half of it when missCount is positive. The screen
                    // then changes only after pollSelection returns 3, and the action's flag is
                    // set first.
                    if (pendingAction != -1
                            && (Unit.errorCount >= Unit.flushCount
                                    || Unit.missCount > 0 && Unit.errorCount > Unit.flushCount >> 1)) {
                        if (pollSelection(false, false) == 3) {
                            playTrackIndex(0, 39, false);
                            setFlag(pendingAction);
                            pendingAction = -1;
                            changeScreen(0);
                        }
                    } else {
                        changeScreen(0);
                    }
                } else {
                    outroTimer += frameDelta;
                }
            } else {
                // Runs the first time the lines run out. The script is chosen as frameCounter3
                // plus 1 to 4, its first line goes to lineText, and stageCount starts the
                // countdown that picks a track.
                canSkip = true;
                // pick the closing script by how the round went
                if (Unit.errorCount < Unit.resetHeading) {
                    currentLevel.mode = frameCounter3 + 1;
                } else if (Unit.errorCount >= Unit.flushCount) {
                    currentLevel.mode = frameCounter3 + 2;
                } else if (Unit.missCount > 0)
                    currentLevel.mode = frameCounter3 + 3;
                else
                    currentLevel.mode = frameCounter3 + 4;
                currentLevel.setMode(currentLevel.mode);
                if (!currentLevel.hasNext()) {
                    currentLevel.advance();
                }
                int whatToLoad3;
                if ((whatToLoad3 = currentLevel.readValue(28)) != -1 && whatToLoad3 >= -1) {
                    getCachedString(whatToLoad3);
                }
                int whatToLoad = currentLevel.nextId();
                lineText = whatToLoad == -1 ? "Error" : whatToLoad < -1 ? stringTable[-whatToLoad] : getCachedString(whatToLoad);
                stageCount = 700;
            }
            dialogLoaded = true;
        }
        // flashActive is raised when the phase or selection changed, while animProgress is still
        // climbing, or while messageTimer is under 6000.
        if (battleState3 != battleState
                || selectedIndex3 != selectedIndex
                || animProgress < 400
                || messageTimer < 6000) {
            flashActive = true;
        }
        addTicks(frameDelta);
    }

}
