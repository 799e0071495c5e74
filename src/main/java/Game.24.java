/*
 * Game holds the whole play state in static fields and provides the static handlers that script
 * commands call on it. These handlers add pickups to a ten-slot inventory, move or teleport
 * actors, switch screens and maps, aim the camera, keep a small timer table, fire switch triggers
 * and highlight menu tabs. They also run the bonus round and the dialog box. Most handlers find
 * actors through Unit lookups and then write indexed attributes and sprite animations. A dialog is
 * opened through openDialog or resetDialog, which both go through setDialogTarget, and advanceTurn
 * is then polled each frame. The bonus round needs resetPlayer before updateBonusRound is polled.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// This class represents the main game canvas and logic controller
public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable {
    private static int[][] grid;
    private static boolean busy;
    private static int[] values;
    private static int[] defaultLayout;
    private static int[] activeIds;
    private static int nextState2;
    private static String text;
    private static byte[][] chunks;
    private static int[] rowOffsets;
    private static int[] colOffsets;
    private static int[] frameCounts;
    private static boolean isInputLocked;
    private static byte[] blockMap;
    private static boolean[] activeFlags;
    private static int elapsed;
    public static boolean isSoundOn;
    public static boolean paused;
    private static byte[] chunkData;
    private static boolean[] tileBlocked;
    private static Unit[] actorSlots;
    private static int pageCount;
    private static int pageIndex;
    public static int lastKey;
    private static int dialogStage;
    private static int boxX;
    private static int boxW;
    private static int dialogFlags;
    private static boolean boxOpen;
    private static String dialogText2;
    private static Unit currentLayer;
    public static int bonusA;
    public static int bonusB;
    public static int mapWidth;
    private static boolean waiting;
    private static boolean blocked;
    private static int dialogKind;
    private static int choice2;
    private static String statusText;
    public static String titleText;
    private static boolean[][] flagGrid;
    public static int[] keyStates;
    public static int cursorIndex3;
    private static Unit activeMenu;
    private static Unit activeHud;
    private static byte[] codeBuffer;
    /**
     * Object ids that count as pickups; the position of a match is passed to restoreContext when
     * tryPickup restores.
     */
    private static int[] jumpTable;
    /**
     * Offset in codeBuffer of the current script command; the byte after it is read as that
     * command's argument count.
     */
    private static int scriptPos;
    private static int activeSlots;
    static Unit activeBitmap;
    static Unit playerObject;
    /**
     * Number of occupied marker rows in collisionGrid2; removeMarker does nothing while it is
     * zero.
     */
    private static int markerCount;
    static int activeSlot2;
    /**
     * Marker rows, of which removeMarker scans the first three; column 0 holds the marker id, and
     * -1 marks a free row.
     */
    static int[][] collisionGrid2;
    private static Image cursorImage2;
    private static boolean inSubMenu;
    private static int dialogTimer;
    /**
     * Bonus-round countdown, set to 700 by resetPlayer and at each stage change, and reduced by
     * frameDelta once the bar has settled.
     */
    private static int timeRemaining;
    public static int pendingObject;
    public static boolean bloodEnabled;
    public static int trackedValue;
    public static int trackedValue2;
    public static boolean skipPan;
    private static boolean paidOut;
    public static int cursorIndex;
    private static boolean cheatDone;
    /**
     * Shared sprites: index 0 is the bonus-round indicator, index 1 the dialog portrait, and 26,
     * 19 and 20 the highlights for tabs 0, 1 and 2.
     */
    public static Sprite[] buttons;
    public static int dialogMode;
    private static int exitTimer;
    public static int bonusScore;
    private static boolean isAnimRequested;
    public static int focusX;
    public static int focusY;
    private static boolean bonusRound;
    private static int bonusStage;
    /**
     * Bonus bar value, moved toward bonusTarget a little each frame; bonusTarget is clamped to
     * 0..100 before each move.
     */
    private static int bonusCurrent;
    private static int bonusTarget;
    private static int savedTrack;
    private static boolean bonusTickDone;
    public static String[] stringTable;
    /**
     * Ten inventory slots created on first use, where -1 marks an empty slot; slots are filled
     * from the front, so the items stay contiguous from slot 0.
     */
    private static int[] inventory;
    public static boolean dismissed;
    public static boolean actionRequested;
    public static int activeTab;
    private static int selectionIndex;
    private static boolean actionReady;
    private static int lastPressed;
    /**
     * Slot of the held item, -1 when nothing is held.
     */
    private static int heldSlot;
    public static int currentScreen;
    public static int screenId;
    private static boolean inDialog;
    private static boolean introDone;
    public static boolean mapChanged;
    public static int lastCounter;
    /**
     * Portrait animation ids, indexed first by dialogStage and then by the speaker's horizontal
     * speed.
     */
    private static int[][] directionOffsets;
    private static int activeCount3;
    /**
     * Twenty timer rows of {key, attr3, val, count}, created on the first updateTimers call; key
     * -1 marks a free row.
     */
    private static int[][] collisionGrid;
    static int frameDelta;

    /**
     * A pickup takes precedence, so an id listed in jumpTable never reaches the actor lookup. An
     * id with no actor starts a cinematic, and actors of any kind other than 23 or 24 are ignored.
     */
    static void activateObject(int objectId) {
        if (tryPickup(objectId, false)) return;
        Unit unit;
        if ((unit = Unit.findActor(objectId)) == null) {
            startCinematic(objectId, false);
        } else if (unit.kind == 23) {
            unit.performAction();
        } else if (unit.kind == 24) {
            unit.runConditionalJump();
        }
    }

    /**
     * Scans jumpTable linearly and returns whether the id was found. When restore is false, the id
     * goes into the first empty inventory slot, and when all ten slots are full it is not stored
     * but true is still returned. When restore is true, the table index is handed to
     * restoreContext instead. For example, with jumpTable {40, 41} and an empty inventory,
     * tryPickup(41, false) stores 41 in slot 0 and returns true.
     */
    private static boolean tryPickup(int objectId, boolean restore) {
        boolean found = false;
        for (int index = 0; index < jumpTable.length; index++) {
            int value;
            if (objectId == jumpTable[index]) {
                found = true;
                if (!restore) {
                    value = objectId;
                    // Slots must be set to -1 before the scan, because a fresh int array is all
                    // zeros and would look fully occupied by id 0.
                    if (inventory == null) {
                        inventory = new int[10];
                        clearSlots();
                    }
                    for (int slot = 0; slot < 10; slot++) {
                        if (inventory[slot] == -1) {
                            inventory[slot] = value;
                            break;
                        }
                    }
                    break;
                }
                restoreContext(index);
                break;
            }
        }
        return found;
    }

    // Marks every inventory slot as empty
    private static void clearSlots() {
        for (int slot = 0; slot < 10; slot++) {
            inventory[slot] = -1;
        }
    }

    /**
     * Returns the index of the first empty slot, 0 to 9, or 10 when the inventory is full, so
     * callers must treat 10 as no room.
     */
    private static int findFreeSlot() {
        if (inventory == null) {
            inventory = new int[10];
            clearSlots();
        }
        for (int slot = 0; slot < 10; slot++) {
            if (inventory[slot] == -1) return slot;
        }
        return 10;
    }

    // Removes and returns the last filled inventory slot
    private static int takeFirstSlot() {
        // Relies on slots being filled contiguously and returns the slot just before the first
        // empty one. With slots 0 to 2 filled, the loop stops at slot 2, because slot 3 is -1, and
        // empties and returns slot 2. On an empty inventory it returns slot 0's -1. The inventory
        // must already exist.
        for (int slot = 0; slot < 9; slot++) {
            if (inventory[slot + 1] == -1) {
                int value = inventory[slot];
                inventory[slot] = -1;
                return value;
            }
        }
        // All ten slots are filled, so the last one is taken.
        int value = inventory[9];
        inventory[9] = -1;
        return value;
    }

    /**
     * In mode 1 the actor is placed at once. In any other mode the actor is looked up in bucket 1
     * and given a walk target, and the attribute indices used for the target, speed, timer and
     * animation differ by kind (2, 12, 10 or 1). For kinds 2 and 12, speed 0 selects state 1 and
     * speeds 1, 2 and 3 map to the step values 123, 165 and 25. A speed above 3 is stored raw for
     * kind 2 but becomes 123 for kind 12.
     */
    private static void spawnObject(int objectId, int targetX, int targetY, int speed, int mode, int duration, int animation, int loops) {
        if (mode == 1) {
            // Teleport the actor directly to the target tile
            Unit unit;
            if ((unit = Unit.findActor(objectId)) == null) {
                // an id that no actor holds changes nothing
                return;
            } else if (unit.kind != 2 && unit.kind != 10) {
                // Kinds 2 and 10 use an object flag, while other kinds mark the tiles they cover.
                // Both are undone before the move and redone after it, so the old position is
                // released and the new one claimed.
                markTiles(unit, false);
            } else {
                setObjectFlag(unit, 1);
            }
            // Positions are fixed point with 8 fractional bits, so tile 5 becomes 1280.
            unit.posX = targetX << 8;
            unit.posY = targetY << 8;
            if (unit.kind != 2 && unit.kind != 10) {
                markTiles(unit, true);
            } else {
                setObjectFlag(unit, 0);
            }
            Unit.applyState(unit);
            return;
        }
        Unit unit;
        if ((unit = Unit.findInBucket(objectId, 1)) != null && unit.kind == 2) {
            unit.attributes[10] = targetX;
            unit.attributes[11] = targetY;
            if (speed == 0) {
                unit.setState(1);
            } else if (speed <= 3) {
                // Speed 3 is tested separately, and the later else-if only sees speeds 2 and 1, so
                // the value 25 is not overwritten.
                if (speed == 3) {
                    unit.attributes[23] = 25;
                }
                if (speed == 2) {
                    unit.attributes[23] = 165;
                } else if (speed == 1) {
                    unit.attributes[23] = 123;
                }
                unit.setState(2);
            } else {
                unit.attributes[23] = speed;
                unit.setState(2);
            }
            unit.attributes[15] = -1;
            if (duration > 0) {
                unit.attributes[22] = duration;
            }
            if (animation != -1) {
                // SYMBOL_TABLE turns a generic animation index into the actor-specific animation
                // through the actor's frameIndex.
                unit.sprite2.setAnimation(Unit.SYMBOL_TABLE[animation][unit.frameIndex], loops);
                unit.attributes[41] = animation;
            }
        }
        // A kind-2 actor, handled above, matches none of these branches, so each actor is
        // configured once.
        if (unit != null && unit.kind == 12) {
            unit.attributes[6] = targetX;
            unit.attributes[7] = targetY;
            if (speed == 0) {
                unit.setState2(1);
            } else if (speed <= 3) {
                if (speed == 3) {
                    unit.attributes[15] = 25;
                }
                if (speed == 2) {
                    unit.attributes[15] = 165;
                } else if (speed == 1) {
                    unit.attributes[15] = 123;
                }
                unit.setState2(2);
            } else {
                unit.attributes[15] = 123;
                unit.setState2(2);
            }
            unit.attributes[11] = -1;
            if (duration > 0) {
                unit.attributes[23] = duration;
                return;
            }
        } else if (unit != null && unit.kind == 10) {
            unit.attributes[6] = targetX;
            unit.attributes[7] = targetY;
            if (speed == 0) {
                unit.setAnimState(1);
            } else {
                if (speed == 2) {
                    unit.attributes[16] = 165;
                } else {
                    unit.attributes[16] = 123;
                }
                unit.setAnimState(2);
            }
            unit.attributes[11] = -1;
            if (duration > 0) {
                unit.attributes[15] = duration;
                return;
            }
        } else if (unit != null && unit.kind == 1) {
            unit.attributes[5] = targetX;
            unit.attributes[6] = targetY;
            Unit.applyState(6, unit);
            if (animation != -1) {
                // For the kind-1 actor the animation symbol is chosen by playerObject's frameIndex
                // rather than the moved unit's own.
                unit.sprite2.setAnimation(Unit.SYMBOL_TABLE[animation][playerObject.frameIndex], loops);
                unit.attributes[18] = animation;
            }
        }
    }

    /**
     * Takes one of three paths. A flags value other than -1 that names a new screen (flags + 19,
     * so flags 2 gives screen 21) clears keys, slot data and sprites before requesting state 4. A
     * different mapId switches maps and sets mapChanged. Otherwise the same map is kept and the
     * exit timer is started. Both switching paths save the game, load defaultLayout into activeIds
     * and queue next state 14.
     */
    static void enterLevel(int mapId, int levelA, int levelB, int flags) {
        Unit.activeCount = levelA;
        Unit.counter = levelB;
        pendingObject = -1;
        inDialog = false;
        introDone = false;
        if (flags != -1 && currentScreen != (flags + 19)) {
            if (mapId != -1) {
                // The previous map id is kept in lastPressed before screenId is overwritten.
                lastPressed = screenId;
                screenId = mapId;
            }
            currentScreen = (flags + 19);
            clearKeyStates2();
            resetSlotData();
            Sprite.resetAll();
            cursorIndex = 0;
            dialogTimer = -1;
            Unit.levelIndex = -1;
            introDone = true;
            inDialog = true;
            inSubMenu = false;
            actionReady = true;
            saveGameState();
            activeIds = defaultLayout;
            nextState2 = 14;
            requestState(4);
            return;
        }

        if (screenId != mapId) {
            inSubMenu = true;
            lastPressed = screenId;
            introDone = true;
            screenId = mapId;
            mapChanged = true;
            activeIds = defaultLayout;
            nextState2 = 14;
            actionReady = true;
            Unit.levelIndex = -1;
            saveGameState();
            cheatDone = true;
            requestState(4);
            return;
        }

        if (screenId == mapId) {
            // exitTimer -1 means no exit is in progress, so a repeated call on the same map does
            // not restart a running timer.
            if (exitTimer == -1) {
                exitTimer = 0;
                bonusScore = 6;
                elapsed = 0;
            }
        }
    }

    // Frees a marker slot, looking it up by id when no slot is given
    private static void removeMarker(int markerId, int slot) {
        // With slot -1 the marker is searched by id among the first three rows. If it is not
        // found, all three rows are emptied but markerCount is left unchanged. A found or given
        // slot is freed, markerCount drops by one and activeSlot2 is always cleared.
        if (markerCount > 0) {
            if (slot == -1) {
                for (int i = 0; i < 3; i++) {
                    if (collisionGrid2[i][0] == markerId) {
                        slot = i;
                        break;
                    }
                }
            }
            if (slot == -1) {
                for (int i = 0; i < 3; i++) {
                    collisionGrid2[i][0] = -1;
                }
                return;
            }
            markerCount--;
            collisionGrid2[slot][0] = -1;
            if (activeSlot2 == slot) {
                activeSlot2 = -1;
            }
            activeSlot2 = -1;
        }
    }

    // Points the camera at an actor, or at a fixed tile when no actor is given
    private static void focusCamera(int unitId, int x, int y, int speed) {
        // With an actor id the actor must exist, or nothing happens, and x and y are kept in
        // focusX and focusY. Without an id, a temporary Unit is built at tile (x, y) in 8-bit
        // fixed point just to serve as the camera target. Speed -1, or skipPan being set, makes
        // the camera snap instead of pan.
        Unit unit;
        if (unitId != -1) {
            if ((unit = Unit.findActor(unitId)) == null) {
                return;
            }
            focusX = x;
            focusY = y;
        } else {
            (unit = new Unit()).posX = x << 8;
            unit.posY = y << 8;
        }
        if (speed != -1 && !skipPan) {
            activeBitmap.moveTo(unit, speed);
            return;
        }
        activeBitmap.snapTo(unit);
    }

    /**
     * Keeps a table of up to twenty keyed entries and is also how the table first gets created,
     * since a negative key only initialises it. When idx is 0, the first row with the key is freed
     * and activeCount3 drops, but never below zero. Otherwise a new row is added only if attr3 is
     * non-negative, the key is not already present and a free row exists; a full table silently
     * drops the entry. For example, key 7, attr3 2, val 30 and count 1 on an empty table fill row
     * 0 and set activeCount3 to 1.
     */
    private static void updateTimers(int key, int attr3, int idx, int val, int count) {
        if (collisionGrid == null) {
            collisionGrid = new int[20][4];
            for (int i = 0; i < 20; i++) {
                collisionGrid[i][0] = -1;
                collisionGrid[i][1] = -1;
                collisionGrid[i][2] = 0;
                collisionGrid[i][3] = 0;
            }
            activeCount3 = 0;
        }
        if (key < 0) return;
        if (idx == 0) {
            for (int i = 0; i < 20; i++) {
                if (collisionGrid[i][0] != key) continue;
                collisionGrid[i][0] = -1;
                collisionGrid[i][1] = -1;
                collisionGrid[i][2] = 0;
                collisionGrid[i][3] = 0;
                if (activeCount3 > 0) activeCount3--;
                return;
            }
        } else {
            if (attr3 < 0) return;
            int t = -1;
            // The scan finishes the whole table even after a free row is found, so that an
            // existing row with the same key anywhere blocks the insert.
            for (int p = 0; p < 20; p++) {
                if (t == -1 && collisionGrid[p][0] == -1) {
                    t = p;
                }
                if (collisionGrid[p][0] == key) return;
            }
            if (t != -1) {
                collisionGrid[t][0] = key;
                collisionGrid[t][1] = attr3;
                collisionGrid[t][2] = val;
                collisionGrid[t][3] = count;
                activeCount3++;
            }
        }
    }

    // Sets a switch object's state and re-fires every placed trigger of type 5
    private static void applyTrigger(int id, int state) {
        // Acts only on kind-64 actors. The new state is stored in the switch and in lastCounter,
        // and on state 1 a sound plays unless the screen is 17. The linked list actorLists[1] is
        // then walked, and every kind-11 unit with attributes[0] equal to 5 and a positive
        // position fires the trigger id in its attributes[1].
        Unit switchUnit;
        if ((switchUnit = Unit.findActor(id)) == null) return;
        if (switchUnit.kind != 64) return;
        switchUnit.attributes[0] = state;
        lastCounter = state;
        if (state == 1) {
            if (screenId != 17) {
                playTrackIndex(0, 1, false);
            }
            Unit.altSkin = true;
            pendingObject = id;
        } else if (state == 1 || state == 2) {
            if (screenId != 17) {
                playTrackIndex(0, 2, false);
            }
            pendingObject = id;
        }
        Unit unit = Unit.actorLists[1];
        cursorIndex3 = -1;
        while (unit != null) {
            if (unit.kind != 11) {
                unit = unit.next;
            } else {
                if (unit.attributes[0] == 5 && unit.posX > 0 && unit.posY > 0) {
                    triggerObject(unit.attributes[1]);
                }
                unit = unit.next;
            }
        }
    }

    /**
     * Negative arguments are ignored. When the tab changes, or clear is set, the old tab's button
     * plays its idle animation once. With clear the method stops there, leaving activeTab and
     * selectionIndex unchanged. Otherwise the new tab's button loops its highlight animation, with
     * -1 meaning an endless loop here.
     */
    private static void setSelection(int tab, int idx, boolean clear) {
        if (idx < 0 || tab < 0) return;

        if ((activeTab != tab) || clear) {
            switch (activeTab) {
                case 0:
                    buttons[26].setAnimation(24, 1);
                    break;
                case 1:
                    buttons[19].setAnimation(12, 1);
                    break;
                case 2:
                    buttons[20].setAnimation(13, 1);
                    break;
                default:
                    break;
            }
        }

        if (clear) return;

        activeTab = tab;
        selectionIndex = idx;

        switch (activeTab) {
            case 0:
                buttons[26].setAnimation(25, -1);
                break;
            case 1:
                buttons[19].setAnimation(15, -1);
                break;
            case 2:
                buttons[20].setAnimation(16, -1);
                break;
            default:
                break;
        }
    }

    // Release held item
    private static void releaseHeld() {
        // A pending value of -1 means the held menu actor has nothing to cancel; otherwise its
        // pending action is cancelled and it is put in state 4.
        if (activeMenu != null) {
            if (activeMenu.pending != -1) {
                activeMenu.cancelPending();
                Unit.applyState(activeMenu, 4);
            }
            activeMenu = null;
        }
        heldSlot = -1;
    }

    /**
     * For kinds 2, 1 and 12 that are not in direction 5 or 3, the animation index goes through
     * SYMBOL_TABLE; otherwise it is used as given. blankAnimation is set before the new animation.
     * Afterwards the animation slot that spawnObject and applyAction fill is cleared,
     * attributes[18] for the player and attributes[41] for kind 2, and dismissed is set for the
     * player and for kind 7.
     */
    private static void applyItemEffect(int unitId, int animation) {
        Unit unit;
        if ((unit = Unit.findActor(unitId)) == null) return;
        if (unit.sprite2 == null) return;
        if ((unit.kind == 2 || unit.kind == 1 || unit.kind == 12) && (unit.dir != 5 && unit.dir != 3)) {
            short symbol = Unit.SYMBOL_TABLE[animation][unit.frameIndex];
            unit.sprite2.setAnimation(Sprite.blankAnimation, 1);
            unit.sprite2.setAnimation(symbol, 1);
        } else {
            unit.sprite2.setAnimation(Sprite.blankAnimation, 1);
            unit.sprite2.setAnimation(animation, 1);
        }
        if (unit == playerObject) {
            dismissed = true;
            unit.attributes[18] = -1;
            return;
        }
        if (unit.kind == 7) {
            dismissed = true;
        } else if (unit.kind == 2) {
            unit.attributes[41] = -1;
        }
    }

    /**
     * Stores the player's current animation in savedTrack, so updateBonusRound can restore it when
     * the round ends, and resets the countdown, the stage and the indicator sprite.
     */
    private static void resetPlayer() {
        savedTrack = playerObject.sprite2.currentAnimation;
        playerObject.sprite2.setAnimation(1, -1);
        timeRemaining = 700;
        bonusStage = 0;
        buttons[0].setAnimation(9, 1);
        buttons[0].x = 400;
        buttons[0].y = 200;
    }

    // Updates the bonus round state; returns true once the round is finished
    private static boolean updateBonusRound() {
        // The indicator plays animation 9 once and then loops animation 10; showMessage only shows
        // the summary while animation 10 is active. While the bar is off target, it moves toward
        // bonusTarget by (40 * frameDelta) >> 10 per call without overshooting, so frameDelta 100
        // moves it by 3. Once the bar is on target, the countdown runs and the stage may advance.
        boolean bonusComplete = false;
        int anim = buttons[0].currentAnimation;
        if (paidOut) {
            buttons[0].setAnimation(9, 1);
        } else if (anim == 9 && buttons[0].isFinished()) {
            buttons[0].setAnimation(10, -1);
        }
        buttons[0].update(frameDelta);
        if (bonusRound) {
            if (bonusCurrent == bonusTarget) {
                if (bonusStage == 1) {
                    playerObject.sprite2.setAnimation(1, -1);
                } else if (bonusStage == 2) {
                    playerObject.sprite2.setAnimation(2, -1);
                }
                timeRemaining -= frameDelta; // countdown
                bonusComplete = true;
            } else {
                if (bonusTarget > 100) {
                    bonusTarget = 100;
                }
                if (bonusTarget < 0) {
                    bonusTarget = 0;
                }
                if (bonusCurrent < bonusTarget) {
                    bonusCurrent += ((40 * frameDelta) >> 10);
                    if (bonusCurrent > bonusTarget) {
                        bonusCurrent = bonusTarget;
                    }
                } else {
                    if (bonusCurrent > bonusTarget) {
                        bonusCurrent -= ((40 * frameDelta) >> 10);
                        if (bonusCurrent < bonusTarget) {
                            bonusCurrent = bonusTarget;
                        }
                    }
                }
            }
            bonusTickDone = bonusComplete;
            playerObject.sprite2.update(frameDelta);
        }
        // A confirm key release (5 or 11), or the countdown expiring in stage 0 or 1, tries to
        // advance. The stage only changes once the bar has settled. Stage 1 raises the target by
        // 10 * bonusA, stage 2 lowers it by 10 * bonusB, and stage 3 ends the round. For example,
        // bonusA 3 lifts a target of 50 to 80.
        if (isKeyJustReleased(5) || isKeyJustReleased(11) || (bonusRound && timeRemaining <= 0 && bonusStage < 2)) {
            isInputLocked = false;
            playTrackIndex(0, 39, false);
            startSequence(80);
            if (!bonusRound) {
                bonusRound = false;
                return true;
            }
            if (bonusTickDone) {
                bonusStage++;
                timeRemaining = 700;
                if (bonusStage == 1) {
                    bonusTarget += (10 * bonusA);
                    if (bonusA > 0) {
                        playerObject.sprite2.setAnimation(11, -1);
                    }
                }
                if (bonusStage == 2) {
                    bonusTarget -= (10 * bonusB);
                    if (bonusB > 0) {
                        playerObject.sprite2.setAnimation(12, -1);
                    }
                }
                if (bonusStage >= 3) {
                    bonusRound = false;
                    playerObject.sprite2.setAnimation(savedTrack, -1);
                    return true;
                }
            }
        }
        return false;
    }

    // Shows a message box; during the bonus round it shows the bonus summary instead
    private static void showMessage(int textId, int kind, int param, int extra) {
        // During the bonus round every text except 541 is replaced by the summary, which is shown
        // only while the indicator loops animation 10. Otherwise textId -1 gives "Error", any
        // lower id indexes stringTable by its negation (-4 reads stringTable[4]), and other ids
        // come from the string cache.
        if (bonusRound && textId != 541) {
            if (buttons[0].currentAnimation == 10) {
                String summary = new StringBuffer().append(getCachedString(437)).append("  ").append(mapWidth).append("\n").append(getCachedString(435))
                        .append("  ").append(bonusA).append("\n").append(getCachedString(436)).append("  ").append(bonusB)
                        .append("\n").toString();
                showMessageWithButton(summary, getCachedString(442), null, null);
                return;
            }
        } else {
            String msgStr = null;
            if (textId == -1) {
                msgStr = "Error";
            } else if (textId < -1) {
                msgStr = stringTable[-textId];
            } else {
                msgStr = getCachedString(textId);
            }
            showMessageWithButton(msgStr, kind, null, null, param, extra);
        }
    }

    /**
     * action and subAction are not used; the dialog always opens with no phase, no animation and
     * flags -1.
     */
    static void showDialog(int textId, int speakerId, int action, int subAction) {
        openDialog(textId, speakerId, -1, -1, -1);
    }

    private static void openDialog(int textId, int speakerId, int phase, int animation, int flags) {
        // Speaker -2 stands for the player and is resolved to the player's group id.
        if (speakerId == -2) {
            speakerId = playerObject.groupId;
        }
        dialogKind = 3;
        boxX = 14;
        boxW = 132;
        boxOpen = false;
        isAnimRequested = false;
        dialogFlags = flags;
        setDialogTarget(textId, speakerId, phase, animation);
    }

    // Sets the dialog text and the speaking actor
    private static void setDialogTarget(int textId, int speakerId, int phase, int animation) {
        // Speaker -1 blanks the text, and textId -2 keeps the previous text. Speaker 0 takes
        // Unit.pendingSpeaker, which defaults to 0 when it is -1, and consumes it by resetting it
        // to -1. The speaking actor is then looked up in bucket 1, and if none is found the screen
        // and portrait stay untouched.
        if (speakerId == -1) {
            dialogText2 = " ";
        } else if (textId != -2) {
            dialogText2 = textId == -1 ? "Error" : (textId < -1 ? stringTable[-textId] : getCachedString(textId));
            boxX = 14;
            boxW = 132;
        }
        if (speakerId == 0) {
            if (Unit.pendingSpeaker == -1) {
                Unit.pendingSpeaker = 0;
            }
            speakerId = Unit.pendingSpeaker;
            Unit.pendingSpeaker = -1;
        }
        if (speakerId == -2) {
            lastKey = playerObject.groupId;
        } else {
            lastKey = speakerId;
        }
        currentLayer = Unit.findInBucket(lastKey, 1);
        if (currentLayer != null) {
            // Phase 13 becomes 3 for variant-4 speakers when bloodEnabled is off.
            if (currentLayer.variant == 4 && phase == 13 && !bloodEnabled) {
                phase = 3;
            }
            changeScreen(1);
            buttons[1].setAnimation(directionOffsets[dialogStage][currentLayer.getHorizontalSpeed()], 1);
            // The phase and animation only apply when the dialog was opened with flags -1.
            if (phase != -1 && currentLayer.sprite != null && dialogFlags == -1) {
                currentLayer.phase2 = phase;
            }
            if (animation != -1 && dialogFlags == -1) {
                currentLayer.sprite2.setAnimation(animation, -1);
            }
        }
    }

    // Advances the dialog on key press; returns true when the dialog ends
    private static boolean advanceTurn(int unitId, int animation) {
        // Reacts to a confirm key release (5 or 11) and returns true when the dialog should close.
        // Before the last page, the key only advances pageIndex. On the last page, or on the
        // dialogMode 1 condition, with script commands remaining, the next command is peeked.
        // Opcode 151, 159 or 161 in stage 2 ends the dialog; otherwise stage 2 drops to stage 1
        // and the dialog stays open. Without a key, stage 0 closes at once. When the dialog
        // changes stage or ends, an animation other than -1 is applied to the target actor.
        if (unitId == -2) {
            unitId = playerObject.groupId;
        }
        int anim = animation;
        int target = unitId;
        if (unitId == -2) {
            target = playerObject.groupId;
        }
        if (isKeyJustReleased(5) || isKeyJustReleased(11)) {
            isInputLocked = false;
            startSequence(80);
            playTrackIndex(0, 19, false);
            if (pageIndex == pageCount - 1 || (dialogMode == 1 && ((currentLayer.kind == 2 && currentLayer.sprite == null) || dialogFlags != -1 || currentLayer.kind == 12) && currentLayer.kind != 12)) {
                if (activeSlots - 1 > 0) {
                    // Peek at the opcode of the next script command
                    int opPos = scriptPos + (2 + (codeBuffer[scriptPos + 1] << 1));
                    int opcode;
                    if ((((opcode = codeBuffer[opPos] & 0xff) == 151) || (opcode == 159) || (opcode == 161)) && dialogStage == 2) {
                        if (anim != -1) {
                            Unit unit;
                            (unit = Unit.findActor(target)).sprite2.setAnimation(Unit.SYMBOL_TABLE[anim][unit.frameIndex], -1);
                        }
                        return true;
                    }
                    if (dialogStage == 2) {
                        dialogStage = 1;
                        if (anim != -1) {
                            Unit unit;
                            (unit = Unit.findActor(target)).sprite2.setAnimation(Unit.SYMBOL_TABLE[anim][unit.frameIndex], -1);
                        }
                        return false;
                    }
                } else if (dialogStage == 2) {
                    dialogStage = 1;
                    if (anim != -1) {
                        Unit unit;
                        (unit = Unit.findActor(target)).sprite2.setAnimation(Unit.SYMBOL_TABLE[anim][unit.frameIndex], -1);
                    }
                    return false;
                }
            } else {
                pageIndex++;
            }
        } else {
            int stage = dialogStage;
            if (stage == 0) {
                if (anim != -1) {
                    Unit unit;
                    (unit = Unit.findActor(target)).sprite2.setAnimation(Unit.SYMBOL_TABLE[anim][unit.frameIndex], -1);
                }
                return true;
            }
        }
        return false;
    }

    // Applies a move action to an object
    private static void applyAction(int objectId, int targetX, int targetY, int speed, int animation, int loops) {
        // Kinds 2 and 12 are moved through spawnObject in walk mode with no duration. The player
        // (kind 1) gets its target written directly and sets the shared Unit.moveSpeed: 4 and 2
        // give 165, 3 gives 25, 1 gives 123 and anything else 57. In both cases actionRequested is
        // set and moveFinished is cleared with the moving actor's id, so the move can be tracked.
        // Any other kind is ignored.
        Unit unit;
        if ((unit = Unit.findActor(objectId)) == null) {
            return;
        }
        if (unit.kind == 2 || unit.kind == 12) {
            spawnObject(objectId, targetX, targetY, speed, 0, -1, animation, loops);
            actionRequested = true;
            Unit.moveFinished = false;
            Unit.movingActorId = objectId;
            setObjectFlag(unit, 1);
            if (unit.kind == 12) {
                // A kind-12 move consumes a lastCounter value of 1 left by applyTrigger.
                if (lastCounter == 1) {
                    lastCounter = 0;
                    return;
                }
                return;
            }
            return;
        }
        if (unit.kind == 1) {
            unit.attributes[5] = targetX;
            unit.attributes[6] = targetY;
            Unit.applyState(6, unit);
            actionRequested = true;
            Unit.moveFinished = false;
            Unit.movingActorId = playerObject.groupId;
            if (animation != -1) {
                unit.sprite2.setAnimation(Unit.SYMBOL_TABLE[animation][playerObject.frameIndex], loops);
                unit.attributes[18] = animation;
            }
            if (speed == 4) {
                Unit.moveSpeed = 165;
                return;
            }
            if (speed == 3) {
                Unit.moveSpeed = 25;
                return;
            }
            if (speed == 2) {
                Unit.moveSpeed = 165;
            } else if (speed == 1) {
                Unit.moveSpeed = 123;
            } else {
                Unit.moveSpeed = 57;
            }
        }
    }

    /**
     * Returns the player to state 0 and opens a dialog of kind 0 with the first choice selected,
     * phase 0 and no animation.
     */
    private static void resetDialog(int textId, int speakerId) {
        Unit.applyState(0, playerObject);
        dialogKind = 0;
        boxX = 14;
        boxW = 132;
        boxOpen = false;
        choice2 = 0;
        setDialogTarget(textId, speakerId, 0, -1);
    }
}
