/*
 * Keeps the game's save data, its queue of timed events and its scrollable entry lists, and draws
 * several menu and option screens. loadSettings reads the VAMP23 settings record and the VAMP23ST
 * string table, and saveGame writes settings back at the same fixed byte offsets, then packs the
 * entry actors and the event table into GameState.saveBuffer. createObject puts events into the
 * 30-row GameState.eventTable; each frame, updateFrame counts down row 0 and drawStatusPanel
 * animates it, and a finished event becomes a list actor through spawnObject. drawEntryPanel and
 * drawEntryList lay out those actors through drawListItem, while drawList and drawBar handle
 * scrolling. Every method is static and shares state only through fields of GameState and Actor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Every member is static and works on the static fields of GameState and Actor, so calls from
 * different screens see the same save, event and list state.
 */
public final class GameLogic {

    /**
     * toBit gives a mask only for 0 to 7, so any other input tests against 0 and returns false;
     * input 3 tests bit value 8 of flagsA, which setPrimaryFlag sets and drawItemGrid reads.
     */
    public static boolean hasFlag(int input) {
        if ((GameState.flagsA & toBit(input)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks in order: a locked tap on the right button gives 1, a held left with a tap on the
     * left button gives 2, a release anywhere with neither gives 3, and anything else gives 0.
     */
    public static int pickMode(boolean isLocked, boolean leftHeld) {
        if (isLocked && GameState.isPointerInRegion(2, 203, 177, 51, 20)) {
            return 1;
        }
        if (leftHeld && GameState.isPointerInRegion(2, 65, 177, 51, 20)) {
            return 2;
        }
        if (GameState.isStateSecond() && !leftHeld && !isLocked) {
            return 3;
        }
        return 0;
    }

    /**
     * Menu item 63 is offered only while the secret mode that the key sequence toggles is on.
     */
    static boolean isCheatEnabled() {
        return GameState.isPlayingIntro;
    }

    /**
     * Menu item 66 is offered only when the promotion module has something to show.
     */
    static boolean isDemoEnabled() {
        return InfoScreen.isSet();
    }

    /**
     * Draws the marker of a flagged menu row at the left of the row.
     */
    static void drawFlagIcon(Graphics g, Image icon, int y) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so y is the top edge of the icon and its left
        // edge sits at x 48.
        GameState.drawImage(g, icon, 48, y, 20, true);
    }

    /**
     * Returns true only for 0, 3 and 5. hasExtraFlag and hasTertiaryFlag check this first, so no
     * other input can report a flagsC or flagsD bit.
     */
    static boolean isPausedTooBig(int input) {
        if (input != 0 && input != 3 && input != 5) {
            return false;
        }
        return true;
    }

    /**
     * Loads the settings record VAMP23, then the string table VAMP23ST, and always ends by calling
     * GameStateController.loadSave, even when both reads fail. Multi-byte fields are 32-bit
     * big-endian ints in the layout saveGame writes. Any exception in the first read is swallowed,
     * and the fields read so far are kept.
     */
    static void loadSettings() {
        try {
            // The array stays in GameState.mapBytes so that saveGame can later rewrite this same
            // buffer in place instead of reading the store again.
            GameState.mapBytes = GameState.readRecord("VAMP23");
            byte[] saveData = GameState.mapBytes;
            // A missing record, one shorter than 450 bytes, or one whose marker byte 0 is not 1
            // counts as no save. This path returns at once, so neither the string table nor
            // GameStateController.loadSave runs after it.
            if (saveData == null || saveData.length < 450 || saveData[0] != 1) {
                GameState.needsReset = true;
                GameState.isLeaderboard = false;
                GameState.resetSave = true;
                GameState.hasEntered = false;
                GameState.hasSaveKey = false;
                GameState.isDead = false;
                GameState.isWon = false;
                // needsReset and resetSave are both true here, so saveGame builds a new 450-byte
                // array with marker 1 and stores only the settings fields.
                saveGame();
                return;
            }
            // Single-byte flags are stored as 1 for true; any other byte value, including a
            // corrupt one, reads back as false.
            GameState.isSoundEnabled = saveData[7] == 1;
            // aliveCount, characterIndex, itemCount, focusId, slotA and slotB each take one byte,
            // read signed, so only values from -128 to 127 come back as they were saved.
            GameState.aliveCount = saveData[12];
            // Each 32-bit field is decoded big-endian. Masking each byte with 0xff stops sign
            // extension before the shift, so bytes 00 00 01 2C give 300, not a negative number.
            GameState.pendingIndex = (saveData[13] & 0xff) << 24 | (saveData[14] & 0xff) << 16
                    | (saveData[15] & 0xff) << 8 | saveData[16] & 0xff;
            GameState.playerHp = (saveData[17] & 0xff) << 24 | (saveData[18] & 0xff) << 16
                    | (saveData[19] & 0xff) << 8 | saveData[20] & 0xff;
            GameState.characterIndex = saveData[21];
            GameState.pendingStateLoad = saveData[52] == 1;

            GameState.tinyState = saveData[53] == 1;

            GameState.isLeaderboard = saveData[6] == 1;

            GameState.pendingContinue = saveData[104] == 1;

            GameState.statusBits = (saveData[8] & 0xff) << 24 | (saveData[9] & 0xff) << 16
                    | (saveData[10] & 0xff) << 8 | saveData[11] & 0xff;

            Actor.blockedY = saveData[105] == 1;

            GameState.itemCount = saveData[106];

            Actor.focusId = saveData[50];

            // achievementDone[0] to [6] come from bytes 89 to 95, the bytes saveGame fills in the
            // same order.
            int i = 0;
            while (i < 7) {
                GameState.achievementDone[i] = saveData[i + 89] == 1;
                i++;
            }
            // saveGame stores the selected actor's id in bytes 107 to 110, or four 0xFF bytes when
            // there is none, and those bytes decode here as -1.
            GameState.timerValue = (saveData[107] & 0xff) << 24 | (saveData[108] & 0xff) << 16
                    | (saveData[109] & 0xff) << 8 | saveData[110] & 0xff;

            GameState.stat1 = (saveData[22] & 0xff) << 24 | (saveData[23] & 0xff) << 16
                    | (saveData[24] & 0xff) << 8 | saveData[25] & 0xff;

            GameState.stat2 = (saveData[26] & 0xff) << 24 | (saveData[27] & 0xff) << 16
                    | (saveData[28] & 0xff) << 8 | saveData[29] & 0xff;

            GameState.stat3 = (saveData[30] & 0xff) << 24 | (saveData[31] & 0xff) << 16
                    | (saveData[32] & 0xff) << 8 | saveData[33] & 0xff;

            GameState.flagsA = (saveData[34] & 0xff) << 24 | (saveData[35] & 0xff) << 16
                    | (saveData[36] & 0xff) << 8 | saveData[37] & 0xff;

            GameState.flagsB = (saveData[38] & 0xff) << 24 | (saveData[39] & 0xff) << 16
                    | (saveData[40] & 0xff) << 8 | saveData[41] & 0xff;

            GameState.flagsC = (saveData[42] & 0xff) << 24 | (saveData[43] & 0xff) << 16
                    | (saveData[44] & 0xff) << 8 | saveData[45] & 0xff;

            GameState.flagsD = (saveData[46] & 0xff) << 24 | (saveData[47] & 0xff) << 16
                    | (saveData[48] & 0xff) << 8 | saveData[49] & 0xff;

            // pathCursor uses bytes 96 to 99 and sortKeyCache uses bytes 100 to 103. They are
            // placed between the timers and the continue flag at 104.
            Actor.pathCursor = (saveData[96] & 0xff) << 24 | (saveData[97] & 0xff) << 16
                    | (saveData[98] & 0xff) << 8 | saveData[99] & 0xff;

            Actor.sortKeyCache = (saveData[100] & 0xff) << 24 | (saveData[101] & 0xff) << 16
                    | (saveData[102] & 0xff) << 8 | saveData[103] & 0xff;

            // timers2 and trackSlots are filled only when they are already allocated; otherwise
            // their bytes are ignored.
            if (GameState.timers2 != null) {
                // Timer i starts at byte 57 + 4i, so the eight timers fill bytes 57 to 88 and end
                // just before the achievement bytes at 89.
                i = 0;
                while (i < 8) {
                    GameState.timers2[i] = (saveData[57 + (i << 2)] & 0xff) << 24
                            | (saveData[57 + (i << 2) + 1] & 0xff) << 16
                            | (saveData[57 + (i << 2) + 2] & 0xff) << 8
                            | saveData[57 + (i << 2) + 3] & 0xff;
                    i++;
                }
            }

            GameState.slotA = saveData[111];
            GameState.slotB = saveData[112];

            if (GameState.trackSlots != null) {
                // Each of the three rows takes 28 ints, which is 112 bytes, starting at 113 +
                // 112i. The last byte read is 113 + 224 + 108 + 3 = 448, inside the 450-byte
                // minimum checked above.
                i = 0;
                while (i < 3) {
                    int j = 0;
                    while (j < 28) {
                        GameState.trackSlots[i][j] = (saveData[113 + i * 112 + (j << 2)] & 0xff) << 24
                                | (saveData[113 + i * 112 + (j << 2) + 1] & 0xff) << 16
                                | (saveData[113 + i * 112 + (j << 2) + 2] & 0xff) << 8
                                | saveData[113 + i * 112 + (j << 2) + 3] & 0xff;
                        j++;
                    }
                    i++;
                }
            }
        } catch (Exception ex) {
        }

        // The label lets a failed open of the string store break out of this block and go straight
        // on to GameStateController.loadSave.
        readStrings:
        try {
            // A fresh 300-entry table replaces any earlier cache. Entries 0 and 1 start as empty
            // strings because spawnObject appends to entry 1 with string concatenation.
            GameState.stringCache = new String[300];
            GameState.stringCache[0] = "";
            GameState.stringCache[1] = "";

            RecordStore recordStore;
            try {
                // Passing false means the store is not created when it is missing. The
                // missing-store exception is a RecordStoreException, so it leaves the block
                // without reading.
                recordStore = RecordStore.openRecordStore("VAMP23ST", false);
            } catch (RecordStoreException e) {
                break readStrings;
            }

            // RMS record ids start at 1, so record i goes into stringCache[i - 1], and the loop
            // runs while i is at most the record count.
            int recordCount = recordStore.getNumRecords();

            int i = 1;
            try {
                while (i < recordCount + 1) {
                    byte[] recordData = recordStore.getRecord(i);
                    if (recordData == null) {
                        break;
                    }
                    // A store with more than 300 records would overrun the table. The exception
                    // still closes the store in the finally below and is then swallowed by the
                    // outer catch.
                    GameState.stringCache[i - 1] = new String(recordData);
                    i++;
                }
            } finally {
                try {
                    // Closing in finally releases the store even when a getRecord call throws
                    // partway through the loop.
                    recordStore.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                }
            }
        } catch (RecordStoreException ex) {
        } catch (Exception ex) {
        }

        // Runs after the string table is read, whether that succeeded, broke out or threw, as long
        // as the first read did not take the reset path.
        GameStateController.loadSave();
    }

    /**
     * Draws the banner for the head of the event queue while eventReady is set. Whether or not a
     * banner is drawn, it then positions buttons[20] and may render it.
     */
    public static void drawStatusPanel() {
        if (GameState.eventReady) {
            // updateFrame keeps lowering column 4 below zero, so its negation is the number of
            // milliseconds the banner has been showing, from 0 up to 5500.
            int timer = -GameState.eventTable[0][4];

            int titleY = 0;
            int y = 0;
            boolean drawDetails = true;
            int panelHeight = 30;

            String title = null;
            String text1 = null;
            String text2 = null;

            // ids below -1 index the runtime string table, -1 marks a missing text
            switch (GameState.eventTable[0][0]) {
                // Each event kind chooses a title id and builds text1 and text2 from the subject
                // and text columns. A kind that matches no case leaves all three null.
                case 2:
                    title = GameState.getString(558);
                    // Text ids resolve the same way everywhere: -1 gives "Error", an id below -1
                    // is negated into stringCache (for example -5 reads stringCache[5]), and any
                    // other id goes to GameState.getString.
                    text1 = (GameState.eventTable[0][2] == -1 ? "Error"
                            : (GameState.eventTable[0][2] < -1 ? GameState.stringCache[-GameState.eventTable[0][2]]
                            : GameState.getString(GameState.eventTable[0][2])))
                            + GameState.getString(559)
                            + (GameState.eventTable[0][1] == -1 ? "Error"
                            : (GameState.eventTable[0][1] < -1 ? GameState.stringCache[-GameState.eventTable[0][1]]
                            : GameState.getString(GameState.eventTable[0][1])));
                    text2 = "";
                    break;

                case 3:
                    title = GameState.getString(561);
                    text1 = (GameState.eventTable[0][2] == -1 ? "Error"
                            : (GameState.eventTable[0][2] < -1 ? GameState.stringCache[-GameState.eventTable[0][2]]
                            : GameState.getString(GameState.eventTable[0][2])))
                            + GameState.getString(562);
                    text2 = "";
                    break;

                case 4:
                    title = GameState.getString(568);
                    text1 = GameState.eventTable[0][1] == -1 ? "Error"
                            : (GameState.eventTable[0][1] < -1 ? GameState.stringCache[-GameState.eventTable[0][1]]
                            : GameState.getString(GameState.eventTable[0][1]));
                    text2 = GameState.getString(569)
                            + (GameState.eventTable[0][2] == -1 ? "Error"
                            : (GameState.eventTable[0][2] < -1 ? GameState.stringCache[-GameState.eventTable[0][2]]
                            : GameState.getString(GameState.eventTable[0][2])));
                    break;

                case 0:
                    title = GameState.getString(565);
                    text1 = GameState.getString(567)
                            + (GameState.eventTable[0][2] == -1 ? "Error"
                            : (GameState.eventTable[0][2] < -1 ? GameState.stringCache[-GameState.eventTable[0][2]]
                            : GameState.getString(GameState.eventTable[0][2])));
                    text2 = GameState.eventTable[0][3] == -1 ? "Error"
                            : (GameState.eventTable[0][3] < -1 ? GameState.stringCache[-GameState.eventTable[0][3]]
                            : GameState.getString(GameState.eventTable[0][3]));
                    break;

                case 1:
                    title = GameState.getString(566);
                    text1 = GameState.getString(567)
                            + (GameState.eventTable[0][2] == -1 ? "Error"
                            : (GameState.eventTable[0][2] < -1 ? GameState.stringCache[-GameState.eventTable[0][2]]
                            : GameState.getString(GameState.eventTable[0][2])));
                    text2 = GameState.eventTable[0][3] == -1 ? "Error"
                            : (GameState.eventTable[0][3] < -1 ? GameState.stringCache[-GameState.eventTable[0][3]]
                            : GameState.getString(GameState.eventTable[0][3]));
                    break;

                case 5:
                    title = GameState.getString(573);
                    text1 = GameState.getString(574)
                            + (GameState.eventTable[0][1] == -1 ? "Error"
                            : (GameState.eventTable[0][1] < -1 ? GameState.stringCache[-GameState.eventTable[0][1]]
                            : GameState.getString(GameState.eventTable[0][1])));
                    text2 = "";
                    break;

                case -2:
                    title = GameState.getString(446);
                    text1 = GameState.getString(567)
                            + (GameState.eventTable[0][2] == -1 ? "Error"
                            : (GameState.eventTable[0][2] < -1 ? GameState.stringCache[-GameState.eventTable[0][2]]
                            : GameState.getString(GameState.eventTable[0][2])));
                    text2 = GameState.eventTable[0][3] == -1 ? "Error"
                            : (GameState.eventTable[0][3] < -1 ? GameState.stringCache[-GameState.eventTable[0][3]]
                            : GameState.getString(GameState.eventTable[0][3]));
                    break;
            }

            String wrappedText;
            if (text1 != null) {
                // Each text is wrapped at 155 px and set on font 23 before Sprite.lineHeight is
                // read, so the height added to the panel comes from the text just set.
                wrappedText = ScriptEngine.wrapText(GameState.fontCache[23], text1, 155);
                GameState.fontCache[23].setText(wrappedText, null);
                // The panel is 30 px plus the height of text1, and text2 adds its own height
                // below. A null text adds nothing.
                panelHeight = 30 + Sprite.lineHeight;
            }
            if (text2 != null) {
                // text2 is cut to its first 50 characters plus "...", so a 60-character text
                // becomes 53 characters before it is wrapped.
                if (text2.length() > 50) {
                    text2 = text2.substring(0, 50) + "...";
                }
                wrappedText = ScriptEngine.wrapText(GameState.fontCache[23], text2, 155);
                GameState.fontCache[23].setText(wrappedText, null);
                panelHeight += Sprite.lineHeight;
            }

            // slide in, hold, then slide out
            if (timer < 500) {
                // Over the first 500 ms the title bar slides from -20 down to 0; at 250 ms, titleY
                // = -20 + 250 * 20 / 500 = -10. From 500 to 1000 ms it holds at 0.
                titleY = -20 + timer * 20 / 500;
                drawDetails = false;
            } else if (timer < 1000) {
                titleY = 0;
                drawDetails = false;
            } else if (timer < 1750) {
                titleY = 0;
                // From 1000 to 1750 ms the detail panel slides from 20 - panelHeight down to 20.
                // With a panelHeight of 50, at 1375 ms y = -50 + (20 + 50 * 375 / 750) = -5.
                y = -panelHeight + (20 + panelHeight * (timer - 1000) / 750);
                drawDetails = true;
            } else if (timer < 5000) {
                // While the banner is fully shown, buttons[20] is given animation 13 again every
                // frame.
                GameState.buttons[20].setAnim(13, -1);
                titleY = 0;
                y = 20;
                drawDetails = true;
            } else if (timer < 5500) {
                // The check starts animation 16 only once instead of restarting it every frame
                // during the slide-out.
                if (GameState.buttons[20].anim != 16) {
                    GameState.buttons[20].setAnim(16, 3);
                }
                // In the last 500 ms both bars move up by panelHeight + 20. With a panelHeight of
                // 50, at 5250 ms the offset is 70 * 250 / 500 = 35, so titleY is -35 and y is -15.
                int offset = (panelHeight + 20) * (timer - 5000) / 500;
                titleY = -offset;
                y = -offset + 20;
                drawDetails = true;
            }

            if (drawDetails) {
                // The outer rectangle is 2 px larger than the inner one on every side, which
                // leaves a border of the first colour around the panel.
                GameState.screenGraphics.setColor(3872801);
                GameState.fillRectMirrored(GameState.screenGraphics, 73, y - 2, 209, panelHeight + 4);
                GameState.screenGraphics.setColor(15520197);
                GameState.fillRectMirrored(GameState.screenGraphics, 75, y, 205, panelHeight);

                // For drawing, text1 is wrapped again at 172 px, a wider width than the 155 px
                // used to size the panel.
                wrappedText = ScriptEngine.wrapText(GameState.fontCache[23], text1, 172);
                wrappedText = "\\^" + wrappedText + "\\^";
                LevelRenderer.drawText(23, 0, wrappedText, 80, y + 5, 20);

                // Setting the drawn text1 lets Sprite.lineHeight give the offset at which text2 is
                // drawn below it.
                GameState.fontCache[23].setText(wrappedText, null);
                int lineHeight = Sprite.lineHeight;

                if (text2 != null) {
                    wrappedText = ScriptEngine.wrapText(GameState.fontCache[23], text2, 172);
                    LevelRenderer.drawText(23, 2, wrappedText, 80, y + 15 + lineHeight, 20);
                }
            }

            // The title bar is drawn after the details so it stays on top while both slide. It is
            // 24 px tall including its 2 px border around a 20 px bar.
            GameState.screenGraphics.setColor(3872801);
            GameState.fillRectMirrored(GameState.screenGraphics, 73, titleY - 2, 209, 24);
            GameState.screenGraphics.setColor(5908531);
            GameState.fillRectMirrored(GameState.screenGraphics, 75, titleY, 205, 20);

            title = "\\^" + title + "\\^";
            LevelRenderer.drawText(23, 4, title, 80, titleY + 5, 20);
        }

        // The button is moved back to (285, 5) on every call, because drawOptions moves
        // buttons[20] to (220, 115) for its blinking display.
        GameState.buttons[20].x = 285;
        GameState.buttons[20].y = 5;

        // These are the same conditions under which updateFrame goes on to handle the button, so
        // it is drawn only when it can also be pressed.
        if (GameState.player.subType == 0 && GameState.pauseLock == 0 && GameState.lockFlag == 0 && GameState.characterIndex != 3 && GameState.characterIndex != 4) {
            GameState.buttons[20].render();
        }
    }

    /**
     * Advances the event queue by one frame. Row 0 of GameState.eventTable is the active entry. Column
     * 0 is the kind (-1 empty, -2 a follow-up for a linked actor), 1 the value, 2 the subject text
     * id, 3 the text id, 4 the countdown in ms, and 5 to 9 the linked ids. While column 4 is above
     * zero the entry waits. From 0 down to -5500 drawStatusPanel shows it, and at -5500 it is
     * finished.
     */
    public static void updateFrame() {
        // The button animation advances every frame, even when the queue is empty or input
        // handling below returns early.
        GameState.buttons[20].update(GameState.deltaTime);

        if (GameState.eventTable[0][0] != -1) {
            // Column 4 is a countdown in milliseconds. It keeps going below zero so that
            // drawStatusPanel can time its animation from it.
            GameState.eventTable[0][4] -= GameState.deltaTime;

            // At -5500 the banner is finished. eventReady is cleared so drawStatusPanel stops
            // drawing before the row is reused or shifted.
            if (GameState.eventTable[0][4] <= -5500) {
                GameState.eventReady = false;
                // A normal entry becomes a list actor through spawnObject, which gets the five
                // link columns. eventIndex goes back to 0, so follow-ups start with column 5.
                if (GameState.eventTable[0][0] != -2) {
                    spawnObject(GameState.eventTable[0][0], GameState.eventTable[0][1], GameState.eventTable[0][2], GameState.eventTable[0][3], GameState.eventTable[0][5], GameState.eventTable[0][6], GameState.eventTable[0][7], GameState.eventTable[0][8], GameState.eventTable[0][9]);
                    GameState.eventIndex = 0;
                } else {
                    // For a follow-up, eventIndex has already been advanced, so index eventIndex -
                    // 1 is the linked actor that was just shown. Its state[3] becomes 1, which
                    // lets drawListItem list it as a sub entry.
                    Actor.findActorById(GameState.eventTable[0][5 + GameState.eventIndex - 1], 6).state[3] = 1;
                }

                // If another link is set, row 0 is reused for it with kind -2: subject 258 +
                // state[0], text state[1], and a wait of state[2] seconds (3 gives 3000 ms). The
                // return keeps the row in place rather than shifting the queue.
                if (GameState.eventIndex < 5 && GameState.eventTable[0][5 + GameState.eventIndex] != -1) {
                    Actor newActor = Actor.findActorById(GameState.eventTable[0][5 + GameState.eventIndex], 6);
                    if (newActor != null) {
                        GameState.eventTable[0][0] = -2;
                        GameState.eventTable[0][1] = -1;
                        GameState.eventTable[0][2] = 258 + newActor.state[0];
                        GameState.eventTable[0][3] = newActor.state[1];
                        GameState.eventTable[0][4] = newActor.state[2] * 1000;
                        GameState.eventIndex++;
                        return;
                    }
                }

                // Rows 1 to 29 move up one place and row 29 is filled with -1, so column 0 marks
                // it empty for createObject.
                for (int i = 0; i < 30; i++) {
                    for (int j = 0; j < 10; j++) {
                        if (i == 29) {
                            GameState.eventTable[i][j] = -1;
                        } else {
                            GameState.eventTable[i][j] = GameState.eventTable[i + 1][j];
                        }
                    }
                }
            } else if (GameState.eventTable[0][4] <= 0) {
                // The screen change happens only on the frame where the countdown crosses zero,
                // because the value before this frame's subtraction was still positive. eventReady
                // stays set on every later frame until -5500.
                if (GameState.eventTable[0][4] + GameState.deltaTime > 0) {
                    GameStateController.showScreen(42);
                }
                GameState.eventReady = true;
            }
        }

        // The button input below is ignored while paused or locked, when the player's subType is
        // not 0, and for characterIndex 3 or 4.
        if (GameState.pauseLock != 0 || GameState.lockFlag != 0 || GameState.player.subType != 0) {
            return;
        }
        if (GameState.characterIndex == 3 || GameState.characterIndex == 4) {
            return;
        }

        // While the region is pressed, the button plays animation 16. The region starts at y -9,
        // so it reaches past the top of the screen.
        if (isConditionMet(273, -9, 48, 48)) {
            if (GameState.buttons[20].anim != 16) {
                GameState.buttons[20].setAnim(16, -1);
            }
        } else if (GameState.isPointerInRegion(2, 273, -9, 48, 48)) {
            // Keys are cleared before the stage change so the press that triggered it is not seen
            // again on the next screen.
            GameState.clearKeys();
            GameState.exitRequested = true;
            Route.stopPlayer();
            GameState.setStage(37);
        } else {
            // When pauseTimer is 2 the button keeps its current animation instead of going back to
            // 13.
            if (GameState.pauseTimer != 2) {
                GameState.buttons[20].setAnim(13, -1);
            }
        }
    }

    /**
     * Draws a vertical scrollbar at a fixed x of 310, with its thumb at 312. Nothing is drawn
     * unless the content is taller than the view.
     */
    public static void drawBar(int x, int y, int contentHeight, int width, int viewHeight) {
        // Nothing is drawn for empty content, for a view of zero or less, or for a view taller
        // than the 240 px screen.
        if (contentHeight <= 0 || viewHeight <= 0 || viewHeight > 240) {
            return;
        }

        if (contentHeight > viewHeight) {
            // The thumb height is the view's share of the content as a rounded percentage, times
            // viewHeight / 100. Adding half of fixedOne before shifting right by 8 rounds the
            // fixed-point result instead of cutting it off.
            int thumbHeight = ((GameState.fixedDiv(viewHeight * 100 << 8, contentHeight << 8) + (GameState.fixedOne >> 1)) >> 8) * viewHeight / 100;
            // A thumb never gets shorter than 20 px, however long the list.
            if (thumbHeight < 20) {
                thumbHeight = 20;
            }

            // scrollMax is the track space left beside the thumb, as a percentage of the content
            // height. It maps the scroll distance onto thumb travel.
            int scrollMax = GameState.fixedDiv((viewHeight - thumbHeight) * 100 << 8, contentHeight << 8);
            GameState.screenGraphics.setColor(15520197);
            GameState.fillRectMirrored(GameState.screenGraphics, 310, y, 10, viewHeight);
            GameState.screenGraphics.setColor(5908531);
            // drawList keeps scrollY at 0 or below as the list moves up, so -scrollY is the
            // distance scrolled, and scaling it by the scrollMax percentage gives the thumb's
            // offset from y.
            int scrollPos = y + ((scrollMax + (GameState.fixedOne >> 1)) >> 8) * -GameState.scrollY / 100;
            GameState.fillRoundRectAt(GameState.screenGraphics, 312, scrollPos, 5, thumbHeight, 2, 2);
        }
    }

    /**
     * Lays out one entry actor and returns its height in pixels. With visible false it only
     * measures, but it still resets the button fields state[10] to state[13].
     */
    private static int drawListItem(Actor actor, int x, int y, int selection, boolean visible, boolean isLeftSide) {
        String title = null;
        String text1 = null;
        String text2 = null;
        boolean showButtons = true;

        // The state layout comes from spawnObject: [0] kind, [1] subject id, [2] text id, [3]
        // value or text id, [4] to [8] linked ids, [10] to [13] button positions, [16] set to 1 to
        // hide buttons.
        switch (actor.state[0]) {
            case 2:
                // For kinds 2 and 3, selection 4 chooses the variant with buttons and any other
                // selection chooses a text-only variant. Kind 4 checks selection 5 instead.
                if (selection == 4) {
                    title = GameState.getString(558);
                    text1 = (actor.state[1] == -1 ? "Error"
                            : (actor.state[1] < -1 ? GameState.stringCache[-actor.state[1]]
                            : GameState.getString(actor.state[1])))
                            + GameState.getString(559)
                            + (actor.state[3] == -1 ? "Error"
                            : (actor.state[3] < -1 ? GameState.stringCache[-actor.state[3]]
                            : GameState.getString(actor.state[3])));
                } else {
                    title = GameState.getString(558);
                    text1 = GameState.getString(560)
                            + (actor.state[3] == -1 ? "Error"
                            : (actor.state[3] < -1 ? GameState.stringCache[-actor.state[3]]
                            : GameState.getString(actor.state[3])));
                    showButtons = false;
                }
                break;

            case 3:
                if (selection == 4) {
                    title = GameState.getString(561);
                    text1 = (actor.state[1] == -1 ? "Error"
                            : (actor.state[1] < -1 ? GameState.stringCache[-actor.state[1]]
                            : GameState.getString(actor.state[1])))
                            + GameState.getString(562);
                } else {
                    title = GameState.getString(564);
                    text1 = GameState.getString(563)
                            + (actor.state[1] == -1 ? "Error"
                            : (actor.state[1] < -1 ? GameState.stringCache[-actor.state[1]]
                            : GameState.getString(actor.state[1])));
                    showButtons = false;
                }
                break;

            case 4:
                if (selection == 5) {
                    title = GameState.getString(568);
                    text1 = actor.state[3] == -1 ? "Error"
                            : (actor.state[3] < -1 ? GameState.stringCache[-actor.state[3]]
                            : GameState.getString(actor.state[3]));
                    text2 = GameState.getString(569)
                            + (actor.state[1] == -1 ? "Error"
                            : (actor.state[1] < -1 ? GameState.stringCache[-actor.state[1]]
                            : GameState.getString(actor.state[1])));
                } else {
                    title = GameState.getString(568);
                    text1 = GameState.getString(570)
                            + (actor.state[3] == -1 ? "Error"
                            : (actor.state[3] < -1 ? GameState.stringCache[-actor.state[3]]
                            : GameState.getString(actor.state[3])));
                }
                break;

            case 5:
                title = GameState.getString(573);
                text1 = GameState.getString(574)
                        + (actor.state[3] == -1 ? "Error"
                        : (actor.state[3] < -1 ? GameState.stringCache[-actor.state[3]]
                        : GameState.getString(actor.state[3])));
                showButtons = false;
                break;

            case 6:
                title = GameState.getString(575);
                text1 = GameState.getString(576)
                        + (actor.state[1] == -1 ? "Error"
                        : (actor.state[1] < -1 ? GameState.stringCache[-actor.state[1]]
                        : GameState.getString(actor.state[1])));
                showButtons = false;
                break;

            case 7:
                showButtons = false;
                break;

            // Kind 8 takes its title from state[3] and its text from state[2]. Its second line is
            // empty when aliveCount is 25 and otherwise depends on whether this actor is
            // GameState.selectedActor.
            case 8:
                title = actor.state[3] == -1 ? "Error"
                        : (actor.state[3] < -1 ? GameState.stringCache[-actor.state[3]]
                        : GameState.getString(actor.state[3]));
                text1 = actor.state[2] == -1 ? "Error"
                        : (actor.state[2] < -1 ? GameState.stringCache[-actor.state[2]]
                        : GameState.getString(actor.state[2]));
                if (GameState.aliveCount == 25) {
                    text2 = "";
                } else if (GameState.selectedActor == actor) {
                    text2 = GameState.getString(8553);
                } else {
                    text2 = GameState.getString(8554);
                }
                showButtons = false;
                break;

            case 0:
                // Kinds 0 and 1 show the subject text followed by a colon as the title.
                String prefix = actor.state[1] == -1 ? "Error"
                        : (actor.state[1] < -1 ? GameState.stringCache[-actor.state[1]]
                        : GameState.getString(actor.state[1]));
                title = prefix + ":";
                text1 = (actor.state[2] < -1 ? GameState.stringCache[-actor.state[2]]
                        : (actor.state[2] == -1 ? "Error"
                        : (actor.state[2] < -1 ? GameState.stringCache[-actor.state[2]]
                        : GameState.getString(actor.state[2]))));
                break;

            case 1:
                String prefix2 = actor.state[1] == -1 ? "Error"
                        : (actor.state[1] < -1 ? GameState.stringCache[-actor.state[1]]
                        : GameState.getString(actor.state[1]));
                title = prefix2 + ":";
                text1 = actor.state[2] == -1 ? "Error"
                        : (actor.state[2] < -1 ? GameState.stringCache[-actor.state[2]]
                        : GameState.getString(actor.state[2]));
                showButtons = false;
                break;
        }

        // state[16] == 1 removes the buttons whatever the kind.
        if (actor.state[16] == 1) {
            showButtons = false;
        }

        int startY = y;

        // The header takes 10 px plus a 20 px button row when buttons are shown.
        int headerHeight = 10 + (showButtons ? 20 : 0);

        String wrappedTitle = title == null ? "" : "\\^" + title + "\\^";
        String wrappedText1 = text1 == null ? "" : text1;
        String wrappedText2 = text2 == null ? "" : text2;

        // Title and text1 are wrapped as one string. The width is 170 minus twice the indent, so
        // 120 px for the left side (indent 25) and 160 px otherwise (indent 5).
        wrappedText1 = ScriptEngine.wrapText(GameState.fontCache[23], wrappedTitle + " " + wrappedText1, 170 - ((isLeftSide ? 25 : 5) << 1));
        GameState.fontCache[23].setText(wrappedText1, null);
        int lineHeight = Sprite.lineHeight;

        wrappedText2 = ScriptEngine.wrapText(GameState.fontCache[23], wrappedText2, 170 - ((isLeftSide ? 25 : 5) << 1));
        GameState.fontCache[23].setText(wrappedText2, null);

        // The height is the header, plus the title and text block, plus the text2 height only when
        // state[2] is set, plus 5. For example, 30 + 24 + 12 + 5 = 71.
        int currentY = headerHeight + (lineHeight + (actor.state[2] == -1 ? 0 : Sprite.lineHeight) + 5);
        // buttonOffset is measured before the sub entries are added, so the buttons stay right
        // under the text block however many sub entries follow.
        int buttonOffset = currentY - 2;

        // first pass measures the attached sub entries
        int k = 0;
        // This first pass only measures the linked sub entries, up to five, so the background box
        // can be drawn at full height before any row.
        while (actor.state[k + 4] != -1 && k < 5) {
            Actor subActor = Actor.findActorById(actor.state[k + 4], 6);
            // A link that does not resolve to a type -17 actor ends the layout there and returns
            // the height measured so far, with no box or text drawn.
            if (subActor == null || subActor.type != -17) {
                return currentY;
            }
            // A sub entry whose state[3] is still 0 ends the list. updateFrame sets state[3] to 1
            // after announcing it, so only sub entries already shown are listed.
            if (subActor.state[3] == 0) {
                break;
            }

            String text2Line;
            String tempText1 = subActor.state[1] == -1 ? "Error"
                    : (subActor.state[1] < -1 ? GameState.stringCache[-subActor.state[1]]
                    : GameState.getString(subActor.state[1]));

            // When the subject text equals string 571, the ": " separator is left out.
            if (tempText1.compareTo(GameState.getString(571)) == 0) {
                text2Line = "";
            } else {
                text2Line = ": ";
            }

            // Each sub row adds 4 px of padding around its wrapped height, matching the 1 + h + 1
            // + 1 that the drawing pass below uses.
            currentY++;

            // A sub entry's heading is string 258 + state[0] between "\\^" markers. A state[0] of
            // -1 means no heading.
            String keyValueText = subActor.state[0] == -1 ? ""
                    : "\\^" + (258 + subActor.state[0] == -1 ? "Error"
                    : (258 + subActor.state[0] < -1 ? GameState.stringCache[-(258 + subActor.state[0])]
                    : GameState.getString(258 + subActor.state[0]))) + "\\^";

            String text1Part = subActor.state[1] < 0 ? GameState.stringCache[-subActor.state[1]]
                    : (subActor.state[1] == -1 ? "Error"
                    : (subActor.state[1] < -1 ? GameState.stringCache[-subActor.state[1]]
                    : GameState.getString(subActor.state[1])));

            String line = keyValueText + text2Line + text1Part;
            // Sub rows wrap narrower: 170 - (20 + 2 * indent) - 10, which is 90 px for the left
            // side and 130 px otherwise.
            line = ScriptEngine.wrapText(GameState.fontCache[23], line, 170 - (20 + ((isLeftSide ? 25 : 5) << 1)) - 10);

            currentY++;
            GameState.fontCache[23].setText(line, null);
            currentY += Sprite.lineHeight;
            currentY++;
            currentY++;
            k++;
        }

        // The button positions are cleared first, so they keep -1 unless the buttons are actually
        // drawn below.
        actor.state[10] = -1;
        actor.state[11] = -1;
        actor.state[12] = -1;
        actor.state[13] = -1;

        // The box covers the whole measured height, sub entries included. The inner fill is inset
        // by 3 px, which leaves a frame in the first colour.
        if (visible) {
            GameState.screenGraphics.setColor(5908531);
            GameState.fillRectMirrored(GameState.screenGraphics, 140, startY, 170, currentY);
            GameState.screenGraphics.setColor(15520197);
            GameState.fillRectMirrored(GameState.screenGraphics, 143, startY + 3, 164, currentY - 6);

            // The combined title and text are drawn with style 0, then the title alone is drawn
            // again at the same origin with style 5. text2 starts one line height plus 5 px lower.
            LevelRenderer.drawText(23, 0, wrappedText1, 140 + (isLeftSide ? 25 : 5), startY + 5, 20);
            LevelRenderer.drawText(23, 5, wrappedTitle, 140 + (isLeftSide ? 25 : 5), startY + 5, 20);
            LevelRenderer.drawText(23, 1, wrappedText2, 140 + (isLeftSide ? 25 : 5), startY + 5 + lineHeight + 5, 20);

            if (showButtons) {
                // The buttons sit 25 px above startY + buttonOffset, in the 20 px row reserved by
                // headerHeight.
                int buttonY = buttonOffset + startY - 20 - 5;
                switch (actor.state[0]) {
                    case 2:
                    case 3:
                        // Kinds 2 and 3 get two labelled buttons at x 170 and x 245. Their
                        // positions are stored in state[10] to state[13] for use outside this
                        // method.
                        actor.state[10] = 170;
                        actor.state[11] = buttonY;
                        actor.state[12] = 245;
                        actor.state[13] = buttonY;
                        Menu.drawLabelButton(170, buttonY, GameState.getString(8556));
                        Menu.drawLabelButton(245, buttonY, GameState.getString(8557));
                        break;

                    case 0:
                        actor.state[10] = 170;
                        actor.state[11] = buttonY;
                        Menu.drawLabelButton(170, buttonY, GameState.getString(8560));
                        break;

                    case 1:
                        break;

                    default:
                        // Kinds without buttons move the sub entries up 20 px. This happens only
                        // when drawing, so the measured height still includes the button row.
                        buttonOffset -= 20;
                        break;
                }
            }
        }

        // The second pass puts the sub rows below the buttons and fills a background only when
        // visible is true.
        y = startY + buttonOffset;

        // second pass draws the sub entries below the buttons
        int i = 0;
        while (actor.state[i + 4] != -1 && i < 5) {
            Actor subActor = Actor.findActorById(actor.state[i + 4], 6);
            if (subActor == null || subActor.type != -17) {
                return currentY;
            }
            if (subActor.state[3] == 0) {
                break;
            }

            String text2Part;
            String tempText1 = subActor.state[1] == -1 ? "Error"
                    : (subActor.state[1] < -1 ? GameState.stringCache[-subActor.state[1]]
                    : GameState.getString(subActor.state[1]));

            if (tempText1.compareTo(GameState.getString(571)) == 0) {
                text2Part = "";
            } else {
                text2Part = ": ";
            }

            y++;

            String keyValueText = subActor.state[0] == -1 ? ""
                    : "\\^" + (258 + subActor.state[0] == -1 ? "Error"
                    : (258 + subActor.state[0] < -1 ? GameState.stringCache[-(258 + subActor.state[0])]
                    : GameState.getString(258 + subActor.state[0]))) + "\\^";

            String rowText1 = subActor.state[1] < 0 ? GameState.stringCache[-subActor.state[1]]
                    : (subActor.state[1] == -1 ? "Error"
                    : (subActor.state[1] < -1 ? GameState.stringCache[-subActor.state[1]]
                    : GameState.getString(subActor.state[1])));

            String line = keyValueText + text2Part + rowText1;
            line = ScriptEngine.wrapText(GameState.fontCache[23], line, 170 - (20 + ((isLeftSide ? 25 : 5) << 1)) - 10);

            GameState.fontCache[23].setText(line, null);
            // rowHeight is 1 + h + 1 for the filled background, and one more pixel of gap is added
            // after it, which makes the 4 px spacing the first pass counted.
            int rowHeight = 1 + Sprite.lineHeight;
            rowHeight++;

            if (visible) {
                GameState.screenGraphics.setColor(16380912);
                GameState.fillRectMirrored(GameState.screenGraphics, 145, y, 160, rowHeight);
                LevelRenderer.drawText(23, 0, line, 140 + (isLeftSide ? 25 : 5) + 5, y + 1 + 1, 20);
            }

            rowHeight++;
            y += rowHeight;

            i++;
        }

        // The returned height is 3 px less than the box drawn, so the next entry starts over the
        // bottom border of this one. The early returns inside the loops skip this subtraction.
        return currentY - 3;
    }

    /**
     * ammoCount is used as the page number, 1 to 6, for drawOptions. This method handles the
     * paging input and advances the page animations.
     */
    public static void drawMenuScreen() {
        // Soft key -4 leaves the screen, to stage 12 when the save is dirty and to stage 8
        // otherwise. Soft key -3 acts like the forward region below.
        int i = Menu.getSoftKey();
        if (i == -4) {
            if (GameState.isSaveDirty) {
                GameState.setStage(12);
            } else {
                GameState.setStage(8);
            }
        }

        // While the back region is pressed, buttons[41] shows animation 42.
        if (isConditionMet(5, 105, 48, 48)) {
            if (GameState.buttons[41].anim != 42) {
                GameState.buttons[41].setAnim(42, -1);
            }
        } else if (GameState.isPointerInRegion(2, 5, 105, 48, 48)) {
            // Going back: any page from 3 up jumps to 2, 2 goes to 1, and 1 drops to 0 and wraps
            // to 3.
            GameStateController.showScreen(39);
            if (GameState.ammoCount >= 3) {
                GameState.ammoCount = 2;
            } else if ((GameState.ammoCount -= 1) <= 0) {
                GameState.ammoCount = 3;
            }
        } else {
            GameState.buttons[41].setAnim(40, -1);
        }

        // Going forward: 1 goes to 2, 2 goes to 3, and any page from 3 up goes back to 1. Pages 4
        // to 6 are reached only through the automatic advance in drawOptions.
        if (GameState.isPointerInRegion(2, 262, 85, 48, 48) || i == -3) {
            if (GameState.ammoCount >= 3) {
                GameState.ammoCount = 1;
            } else if ((GameState.ammoCount += 1) >= 7) {
                GameState.ammoCount = 1;
            }
        }

        // Only the first four animation slots are advanced, and a slot without a sheet is skipped.
        for (int i2 = 0; i2 < 4; i2++) {
            if (GameState.animations[i2].sheet != null) {
                GameState.animations[i2].update(GameState.deltaTime);
            }
        }

        GameState.buttons[41].update(GameState.deltaTime);
    }

    /**
     * Draws the page chosen by ammoCount: 1 is four lines of text, 2 is a framed box with a
     * blinking button, and 3 to 6 show the option grid with one animation and a caption, then move
     * on by themselves.
     */
    public static void drawOptions() {
        if (GameState.ammoCount == 1) {
            GameState.screenGraphics.setColor(0);
            GameState.fillRectMirrored(GameState.screenGraphics, 0, 0, 320, 240);

            LevelRenderer.drawText(25, 3, GameState.getString(69), 160, 20, 3);

            int ypos = 0;
            // The four strings use ids 8485, 8487, 8489 and 8491, because the index is doubled.
            for (int i = 0; i < 4; i++) {

                String str = GameState.getString(8485 + (i << 1));
                str = ScriptEngine.wrapText(GameState.fontCache[23], str, 230);
                LevelRenderer.drawText(23, 4, str, 50, ypos + 75, 20);

                // Each line moves down by its wrapped height plus one font line, which leaves a
                // blank line between entries.
                ypos += Sprite.lineHeight + GameState.fontCache[23].getHeight();
            }

        } else if (GameState.ammoCount == 2) {
            GameState.screenGraphics.setColor(0);
            GameState.fillRectMirrored(GameState.screenGraphics, 0, 0, 320, 240);
            GameState.screenGraphics.setColor(16777215);
            GameState.fillRectMirrored(GameState.screenGraphics, 50, 110, 220, 50);
            GameState.screenGraphics.setColor(0);
            GameState.fillRectMirrored(GameState.screenGraphics, 52, 112, 216, 46);

            LevelRenderer.drawText(25, 3, GameState.getString(69), 160, 20, 3);
            LevelRenderer.drawText(23, 4, "\\^" + GameState.getString(8494) + "\\^", 160, 40, 3);

            String str = GameState.getString(8495);
            str = ScriptEngine.wrapText(GameState.fontCache[23], str, 230);
            LevelRenderer.drawText(23, 4, str, 160, 190, 17);

            // Bit 9 of the millisecond clock is set for 512 ms and then clear for 512 ms, so the
            // button blinks at that rate.
            if ((System.currentTimeMillis() & 512) != 0) {
                GameState.buttons[20].x = 220;
                GameState.buttons[20].y = 115;
                GameState.buttons[20].render();
            }
        } else if (GameState.ammoCount == 3) {

            // Pages 3 to 6 share the header, dialog and grid, and differ only in which animation
            // is highlighted and in the caption.
            GameStateController.drawHeader(GameState.getString(577));

            GameState.drawDialog(null, GameState.getString(585), true);

            drawOptionGrid(false, true);

            // Each page puts its animation at its own spot: (124, 74), (181, 74) and (238, 74) for
            // pages 3 to 5, and (124, 142) for page 6.
            GameState.animations[0].setAnim(0, -1);
            GameState.animations[0].x = 124;
            GameState.animations[0].y = 74;
            GameState.animations[0].render();

            GameState.screenGraphics.setColor(0);

            String str = GameState.getString(8537);
            str = ScriptEngine.wrapText(GameState.fontCache[23], str, 230);

            // The black strip from y 185 to the bottom clears the old caption before the new one
            // is drawn centered at y 190.
            GameState.fillRectMirrored(GameState.screenGraphics, 0, 185, 320, 55);
            LevelRenderer.drawText(23, 4, str, 160, 190, 17);

            if ((System.currentTimeMillis() & 1024) != 0) {
                // tickCount grows only on frames where bit 10 of the clock is set, which is half
                // of each 2048 ms cycle. The page changes once the count passes tickLimit.
                if (++GameState.tickCount > GameState.tickLimit) {
                    // Pages 3, 4 and 5 go to the next page. The check against 7 only matters for
                    // page 6, which handles its own wrap below.
                    GameState.ammoCount = GameState.ammoCount + 1 < 7 ? GameState.ammoCount + 1 : 1;
                    GameState.tickCount = 0;
                }
            }
        } else if (GameState.ammoCount == 4) {

            GameStateController.drawHeader(GameState.getString(577));

            GameState.drawDialog(null, GameState.getString(585), true);

            drawOptionGrid(false, true);

            GameState.animations[1].setAnim(1, -1);
            GameState.animations[1].x = 181;
            GameState.animations[1].y = 74;
            GameState.animations[1].render();

            GameState.screenGraphics.setColor(0);

            String str = GameState.getString(8538);
            str = ScriptEngine.wrapText(GameState.fontCache[23], str, 230);

            GameState.fillRectMirrored(GameState.screenGraphics, 0, 185, 320, 55);
            LevelRenderer.drawText(23, 4, str, 160, 190, 17);

            if ((System.currentTimeMillis() & 1024) != 0) {
                if (++GameState.tickCount > GameState.tickLimit) {
                    GameState.ammoCount = GameState.ammoCount + 1 < 7 ? GameState.ammoCount + 1 : 1;
                    GameState.tickCount = 0;
                }
            }
        } else if (GameState.ammoCount == 5) {

            GameStateController.drawHeader(GameState.getString(577));

            GameState.drawDialog(null, GameState.getString(585), true);

            drawOptionGrid(false, true);

            GameState.animations[2].setAnim(2, -1);
            GameState.animations[2].x = 238;
            GameState.animations[2].y = 74;
            GameState.animations[2].render();

            GameState.screenGraphics.setColor(0);

            String str = GameState.getString(8539);
            str = ScriptEngine.wrapText(GameState.fontCache[23], str, 230);

            GameState.fillRectMirrored(GameState.screenGraphics, 0, 185, 320, 55);
            LevelRenderer.drawText(23, 4, str, 160, 190, 17);

            if ((System.currentTimeMillis() & 1024) != 0) {
                if (++GameState.tickCount > GameState.tickLimit) {
                    GameState.ammoCount = GameState.ammoCount + 1 < 7 ? GameState.ammoCount + 1 : 1;
                    GameState.tickCount = 0;
                }
            }
        } else if (GameState.ammoCount == 6) {

            GameStateController.drawHeader(GameState.getString(577));

            GameState.drawDialog(null, GameState.getString(585), true);

            drawOptionGrid(false, true);

            GameState.animations[3].setAnim(3, -1);
            GameState.animations[3].x = 124;
            GameState.animations[3].y = 142;
            GameState.animations[3].render();

            GameState.screenGraphics.setColor(0);

            String str = GameState.getString(8540);
            str = ScriptEngine.wrapText(GameState.fontCache[23], str, 230);

            GameState.fillRectMirrored(GameState.screenGraphics, 0, 185, 320, 55);
            LevelRenderer.drawText(23, 4, str, 160, 190, 17);

            if ((System.currentTimeMillis() & 1024) != 0) {
                if (++GameState.tickCount > GameState.tickLimit) {
                    // Page 6 goes back to page 3, so the automatic pages cycle through 3, 4, 5, 6
                    // without returning to 1 or 2.
                    GameState.ammoCount = 3;
                    GameState.tickCount = 0;
                }
            }
        }

        GameState.buttons[41].render();
    }

    /**
     * Draws a labelled cell for each of the flags 1 to 7 set in flagsA and records the grid height
     * in GameState.listHeight.
     */
    public static void drawItemGrid() {
        // Only screens -1 to 6 use this grid. Any other screen returns before the clip is changed.
        if (GameState.currentScreen >= 7 || GameState.currentScreen < -1) {
            return;
        }

        // The clip limits the cells to the list area. It is reset to the full 320 by 240 screen at
        // the end.
        GameState.setClipMirrored(GameState.screenGraphics, 15, 46, 310, 190);

        int ypos = 0;

        int count = 0;
        for (int i = 0; i < 7; i++) {
            // Cells are packed in the order of the set flags, four to a row, 74 px apart across
            // and 88 px apart down. The third set flag (count 2) lands at column 2, row 0, which
            // is x 169 and y 66.
            if (!hasFlag(i + 1)) {
                continue;
            }
            int col = count % 4;
            int row = count / 4;
            int xpos = 21 + col * 74;
            ypos = 66 + row * 88;

            GameState.screenGraphics.setColor(5908531);
            GameState.drawRectAt(GameState.screenGraphics, xpos - 6, ypos - 6, 67, 67);

            int state;
            if (isConditionMet(xpos, ypos, 55, 55)) {
                state = 4;
                GameState.screenGraphics.setColor(5908531);
                GameState.fillRectMirrored(GameState.screenGraphics, xpos - 6, ypos - 6, 67, 67);
            } else {
                state = 0;
            }

            String text = GameState.getString(258 + i + 1);

            if (col == 0 && row == 0) {
                if (isConditionMet(xpos, ypos, 55, 55)) {
                    state = 4;
                } else {
                    state = 0;
                }
            }

            // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the label is centered 27 px into
            // the 55 px cell. A pressed cell uses style 4 over a filled background.
            LevelRenderer.drawText(23, state, text, xpos + 27, ypos + 27, 3);

            count++;
        }

        // The height is the top of the last row plus 68. With no flags set, ypos stays 0 and the
        // height is 68.
        GameState.listHeight = ypos + 68;

        GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
    }

    /**
     * animTimer makes saveGame write a fresh 450-byte record holding only the marker, mapId,
     * the progress flag (byte 6), byte 7 and statusBits. The string table is dropped.
     */
    static void clearSession() {
        // The same starting value of 19 is set by startNewGame.
        GameState.aliveCount = 19;

        GameState.isLeaderboard = false;
        // saveGame clears animTimer again, so it acts only on the next save.
        GameState.animTimer = true;
        GameState.statusBits = 0;
        GameState.stringCache = null;
        GameState.hasSaveKey = false;
        GameState.isDead = false;
        GameState.isWon = false;

        // saveGame also repacks the entry actors and the event table into saveBuffer, with
        // stringCache now null.
        saveGame();
    }

    /**
     * Draws the option cells with their frames from font 8 and their labels. isLeftClick turns on
     * the pressed highlight, and isLeftSide hides the item count badge.
     */
    public static void drawOptionGrid(boolean isLeftClick, boolean isLeftSide) {
        if (GameState.currentScreen >= 7 || GameState.currentScreen < -1) {
            return;
        }

        GameState.setClipMirrored(GameState.screenGraphics, 140, 51, 320, 160);

        // Six label ids are listed but indexes 4 and 5 are skipped, so four cells are drawn: three
        // on row 0 and one at the start of row 1.
        int[] resources = {581, 580, 579, 578, 582, 583};

        for (int i = 0; i < 6; i++) {
            if (i == 4) {
                continue;
            }
            if (i == 5) {
                continue;
            }

            int x = i % 3;
            int y = i / 3;

            int scrY;
            int scrX;
            // In state 40 the cells move 50 px left and 22 px up, and the clip is widened to start
            // at x 90 to match.
            if (GameState.currentState == 40) {
                scrY = 73 + y * 68 - 22;
                GameState.setClipMirrored(GameState.screenGraphics, 90, 51, 320, 160);
                scrX = 152 + (x * 57 - 50);
            } else {
                scrY = 73 + y * 68;
                scrX = 152 + x * 57;
            }
            // The palette is reset to 0 for each cell, so a highlight from the previous cell does
            // not carry over.
            GameState.fontCache[8].setPalette(0);
            // A pressed cell uses palette 1 and frame i + 6, so cell 2 draws frame 8 instead of 2.
            int maskS = i;
            if (isLeftClick && isConditionMet(scrX, scrY, 45, 45)) {
                GameState.fontCache[8].setPalette(1);
                maskS += 6;
            }

            GameState.fontCache[8].drawFrame(GameState.screenGraphics, maskS, scrX + 22, scrY + 22, 0, 0, 0);

            String str = GameState.getString(resources[i]);
            str = ScriptEngine.wrapText(GameState.fontCache[23], str, 95);

            LevelRenderer.drawText(23, 0, str, scrX + 22, scrY + 56 + 2 - 3, 3);

            // The first cell shows itemCount on frame 12 at its top-right corner when the count is
            // positive and isLeftSide is false.
            if (i == 0) {
                if (GameState.itemCount > 0 && !isLeftSide) {
                    GameState.fontCache[8].drawFrame(GameState.screenGraphics, 12, scrX + 45, scrY - 3, 0, 0, 0);
                    str = "" + GameState.itemCount;
                    LevelRenderer.drawText(23, 0, str, scrX + 45, scrY - 3, 3);
                }
            }
        }

        GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
    }

    /**
     * Writes the settings to the VAMP23 record or updates the session bytes in memory, then packs
     * the entry actors and the event table into GameState.saveBuffer. Each of the two parts
     * swallows its own exceptions, so a failure in the first does not stop the second.
     */
    static void saveGame() {
        try {
            byte[] saveData;
            // A new zeroed 450-byte array is used when a reset is requested or animTimer is set.
            // Otherwise the buffer loaded by loadSettings is reused, and as a last choice the
            // record is read again.
            if (GameState.needsReset && GameState.resetSave || GameState.animTimer) {
                saveData = new byte[450];
                // aliveCount is written here because the settings-only branch below does not write
                // byte 12 itself.
                saveData[12] = (byte) GameState.aliveCount;
            } else if (GameState.mapBytes != null) {
                // This reuses the array loadSettings kept, so the writes below also change
                // GameState.mapBytes itself.
                saveData = GameState.mapBytes;
            } else {
                // readRecord is called again only when no earlier load kept the buffer.
                saveData = GameState.readRecord("VAMP23");
            }
            // Marker byte 0 is always 1, which is what loadSettings requires before it trusts the
            // record.
            saveData[0] = 1;
            saveData[7] = (byte) (GameState.isSoundEnabled ? 1 : 0);
            // The settings-only branch runs for a reset, for animTimer, or in any state other than
            // 4, 14 and 35. It is the only branch that calls saveRecord.
            if (GameState.needsReset && GameState.resetSave || GameState.animTimer
                    || GameState.currentState != 4 && GameState.currentState != 14 && GameState.currentState != 35) {
                // only the global settings are written straight to the store
                GameState.resetSave = false;
                GameState.animTimer = false;
                saveData[6] = (byte) (GameState.isLeaderboard ? 1 : 0);
                // Fields are encoded big-endian. The cast to byte keeps only the low 8 bits, so >>
                // and >>> give the same bytes; 0x01020304 is stored as 01 02 03 04.
                saveData[8] = (byte) (GameState.statusBits >> 24);
                saveData[9] = (byte) (GameState.statusBits >>> 16);
                saveData[10] = (byte) (GameState.statusBits >>> 8);
                saveData[11] = (byte) GameState.statusBits;
                GameState.saveRecord("VAMP23", saveData);
            } else {
                // The full branch writes the session fields at the offsets loadSettings reads,
                // without calling saveRecord. The result stays in GameState.mapBytes, and
                // hasSaveKey is set.
                saveData[12] = (byte) GameState.aliveCount;
                saveData[13] = (byte) (GameState.pendingIndex >> 24);
                saveData[14] = (byte) (GameState.pendingIndex >>> 16);
                saveData[15] = (byte) (GameState.pendingIndex >>> 8);
                saveData[16] = (byte) GameState.pendingIndex;
                saveData[21] = (byte) GameState.characterIndex;
                saveData[111] = (byte) GameState.slotA;
                saveData[112] = (byte) GameState.slotB;
                saveData[52] = (byte) (GameState.pendingStateLoad ? 1 : 0);
                saveData[53] = (byte) (GameState.tinyState ? 1 : 0);
                saveData[6] = (byte) (GameState.isLeaderboard ? 1 : 0);
                saveData[8] = (byte) (GameState.statusBits >> 24);
                saveData[9] = (byte) (GameState.statusBits >>> 16);
                saveData[10] = (byte) (GameState.statusBits >>> 8);
                saveData[11] = (byte) GameState.statusBits;
                saveData[104] = (byte) (GameState.pendingContinue ? 1 : 0);
                saveData[105] = (byte) (Actor.blockedY ? 1 : 0);
                saveData[106] = (byte) GameState.itemCount;
                // These bytes come back as timerValue in loadSettings. Four bytes of -1 decode as
                // -1 when no actor is selected.
                if (GameState.selectedActor != null) {
                    saveData[107] = (byte) (GameState.selectedActor.id >> 24);
                    saveData[108] = (byte) (GameState.selectedActor.id >>> 16);
                    saveData[109] = (byte) (GameState.selectedActor.id >>> 8);
                    saveData[110] = (byte) GameState.selectedActor.id;
                } else {
                    saveData[107] = -1;
                    saveData[108] = -1;
                    saveData[109] = -1;
                    saveData[110] = -1;
                }
                for (int i = 0; i < 7; i++) {
                    saveData[i + 89] = (byte) (GameState.achievementDone[i] ? 1 : 0);
                }
                saveData[22] = (byte) (GameState.stat1 >> 24);
                saveData[23] = (byte) (GameState.stat1 >>> 16);
                saveData[24] = (byte) (GameState.stat1 >>> 8);
                saveData[25] = (byte) GameState.stat1;
                saveData[26] = (byte) (GameState.stat2 >> 24);
                saveData[27] = (byte) (GameState.stat2 >>> 16);
                saveData[28] = (byte) (GameState.stat2 >>> 8);
                saveData[29] = (byte) GameState.stat2;
                saveData[30] = (byte) (GameState.stat3 >> 24);
                saveData[31] = (byte) (GameState.stat3 >>> 16);
                saveData[32] = (byte) (GameState.stat3 >>> 8);
                saveData[33] = (byte) GameState.stat3;
                saveData[34] = (byte) (GameState.flagsA >> 24);
                saveData[35] = (byte) (GameState.flagsA >>> 16);
                saveData[36] = (byte) (GameState.flagsA >>> 8);
                saveData[37] = (byte) GameState.flagsA;
                saveData[38] = (byte) (GameState.flagsB >> 24);
                saveData[39] = (byte) (GameState.flagsB >>> 16);
                saveData[40] = (byte) (GameState.flagsB >>> 8);
                saveData[41] = (byte) GameState.flagsB;
                saveData[42] = (byte) (GameState.flagsC >> 24);
                saveData[43] = (byte) (GameState.flagsC >>> 16);
                saveData[44] = (byte) (GameState.flagsC >>> 8);
                saveData[45] = (byte) GameState.flagsC;
                saveData[46] = (byte) (GameState.flagsD >> 24);
                saveData[47] = (byte) (GameState.flagsD >>> 16);
                saveData[48] = (byte) (GameState.flagsD >>> 8);
                saveData[49] = (byte) GameState.flagsD;
                saveData[17] = (byte) (GameState.playerHp >> 24);
                saveData[18] = (byte) (GameState.playerHp >>> 16);
                saveData[19] = (byte) (GameState.playerHp >>> 8);
                saveData[20] = (byte) GameState.playerHp;
                saveData[96] = (byte) (Actor.pathCursor >> 24);
                saveData[97] = (byte) (Actor.pathCursor >>> 16);
                saveData[98] = (byte) (Actor.pathCursor >>> 8);
                saveData[99] = (byte) Actor.pathCursor;
                saveData[100] = (byte) (Actor.sortKeyCache >> 24);
                saveData[101] = (byte) (Actor.sortKeyCache >>> 16);
                saveData[102] = (byte) (Actor.sortKeyCache >>> 8);
                saveData[103] = (byte) Actor.sortKeyCache;
                saveData[50] = (byte) Actor.focusId;
                // Unlike loadSettings, these loops have no null checks. A null timers2 or
                // trackSlots throws, and the catch below ends this part with the fields before it
                // already written into the array.
                for (int i = 0; i < 8; i++) {
                    saveData[57 + (i << 2)] = (byte) (GameState.timers2[i] >> 24);
                    saveData[57 + (i << 2) + 1] = (byte) (GameState.timers2[i] >>> 16);
                    saveData[57 + (i << 2) + 2] = (byte) (GameState.timers2[i] >>> 8);
                    saveData[57 + (i << 2) + 3] = (byte) GameState.timers2[i];
                }
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 28; j++) {
                        saveData[113 + i * 112 + (j << 2)] = (byte) (GameState.trackSlots[i][j] >> 24);
                        saveData[113 + i * 112 + (j << 2) + 1] = (byte) (GameState.trackSlots[i][j] >>> 16);
                        saveData[113 + i * 112 + (j << 2) + 2] = (byte) (GameState.trackSlots[i][j] >>> 8);
                        saveData[113 + i * 112 + (j << 2) + 3] = (byte) GameState.trackSlots[i][j];
                    }
                }
                // When saveData is GameState.mapBytes itself, this copy writes the array onto
                // itself, leaving the bytes as they are.
                System.arraycopy(saveData, 0, GameState.mapBytes, 0, saveData.length);
                GameState.hasSaveKey = true;
            }
        } catch (Exception e) {
        }
        // This part runs even if the settings part threw. It sizes and fills a byte array of the
        // entry actors in lists 4, 5 and 6, followed by the event table.
        try {
            int count4 = 0;
            int count5 = 0;
            int count6 = 0;
            int index = 0;
            // The first 12 bytes are the three actor counts. Each actor in lists 4 and 5 adds 12
            // bytes for id, type and index, each one in list 6 adds 8, and each adds 4 bytes per
            // state int.
            int size = 12;
            for (Actor actor = Actor.actorSlots[4]; actor != null; actor = actor.nextActor) {
                size += 4;
                size += 4;
                size += 4;
                if (actor.state != null) {
                    size += actor.state.length << 2;
                    count4++;
                }
            }
            for (Actor actor = Actor.actorSlots[5]; actor != null; actor = actor.nextActor) {
                size += 4;
                size += 4;
                size += 4;
                if (actor.state != null) {
                    size += actor.state.length << 2;
                    count5++;
                }
            }
            // List 6 actors store no index, so their header is only id and type.
            for (Actor actor = Actor.actorSlots[6]; actor != null; actor = actor.nextActor) {
                size += 4;
                size += 4;
                if (actor.state != null) {
                    size += actor.state.length << 2;
                    count6++;
                }
            }
            // The counts include only actors that have a state array, and they are written into
            // the first 12 bytes below.
            GameState.slot4Count = count4;
            GameState.slot5Count = count5;
            GameState.slot6Count = count6;
            // The 30 by 10 event table adds 1200 bytes, eventIndex 4 more, and tinyState 1. One
            // list 4 actor with 17 state ints makes 12 + 12 + 68 + 1200 + 5 = 1297 bytes.
            for (int i = 0; i < 30; i++) {
                for (int j = 0; j < 10; j++) {
                    size += 4;
                }
            }
            size += 4;
            size++;
            byte[] data = new byte[size];
            int pos = 0;
            // pos starts at 0 and moves past each 4-byte count, so the actor records begin at byte
            // 12.
            data[0] = (byte) (GameState.slot4Count >> 24);
            data[1] = (byte) (GameState.slot4Count >>> 16);
            data[2] = (byte) (GameState.slot4Count >>> 8);
            data[3] = (byte) GameState.slot4Count;
            pos += 4;
            data[4] = (byte) (GameState.slot5Count >> 24);
            data[5] = (byte) (GameState.slot5Count >>> 16);
            data[6] = (byte) (GameState.slot5Count >>> 8);
            data[7] = (byte) GameState.slot5Count;
            pos += 4;
            data[8] = (byte) (GameState.slot6Count >> 24);
            data[9] = (byte) (GameState.slot6Count >>> 16);
            data[10] = (byte) (GameState.slot6Count >>> 8);
            data[11] = (byte) GameState.slot6Count;
            pos += 4;
            for (Actor actor = Actor.actorSlots[4]; actor != null; actor = actor.nextActor) {
                data[pos] = (byte) (actor.id >> 24);
                data[pos + 1] = (byte) (actor.id >>> 16);
                data[pos + 2] = (byte) (actor.id >>> 8);
                data[pos + 3] = (byte) actor.id;
                pos += 4;
                data[pos] = (byte) (actor.type >> 24);
                data[pos + 1] = (byte) (actor.type >>> 16);
                data[pos + 2] = (byte) (actor.type >>> 8);
                data[pos + 3] = (byte) actor.type;
                pos += 4;
                // index numbers the actors of lists 4 and 5 one after another, so two actors in
                // list 4 and one in list 5 get 0, 1 and 2.
                data[pos] = (byte) (index >> 24);
                data[pos + 1] = (byte) (index >>> 16);
                data[pos + 2] = (byte) (index >>> 8);
                data[pos + 3] = (byte) index;
                pos += 4;
                index++;
                int k = 0;
                // Exactly 17 state ints are written for each actor in lists 4 and 5, the length
                // spawnObject allocates.
                while (k < 17) {
                    data[pos] = (byte) (actor.state[k] >> 24);
                    data[pos + 1] = (byte) (actor.state[k] >>> 16);
                    data[pos + 2] = (byte) (actor.state[k] >>> 8);
                    data[pos + 3] = (byte) actor.state[k];
                    k++;
                    pos += 4;
                }
            }
            for (Actor actor = Actor.actorSlots[5]; actor != null; actor = actor.nextActor) {
                data[pos] = (byte) (actor.id >> 24);
                data[pos + 1] = (byte) (actor.id >>> 16);
                data[pos + 2] = (byte) (actor.id >>> 8);
                data[pos + 3] = (byte) actor.id;
                pos += 4;
                data[pos] = (byte) (actor.type >> 24);
                data[pos + 1] = (byte) (actor.type >>> 16);
                data[pos + 2] = (byte) (actor.type >>> 8);
                data[pos + 3] = (byte) actor.type;
                pos += 4;
                data[pos] = (byte) (index >> 24);
                data[pos + 1] = (byte) (index >>> 16);
                data[pos + 2] = (byte) (index >>> 8);
                data[pos + 3] = (byte) index;
                pos += 4;
                index++;
                int k = 0;
                while (k < 17) {
                    data[pos] = (byte) (actor.state[k] >> 24);
                    data[pos + 1] = (byte) (actor.state[k] >>> 16);
                    data[pos + 2] = (byte) (actor.state[k] >>> 8);
                    data[pos + 3] = (byte) actor.state[k];
                    k++;
                    pos += 4;
                }
            }
            for (Actor actor = Actor.actorSlots[6]; actor != null; actor = actor.nextActor) {
                data[pos] = (byte) (actor.id >> 24);
                data[pos + 1] = (byte) (actor.id >>> 16);
                data[pos + 2] = (byte) (actor.id >>> 8);
                data[pos + 3] = (byte) actor.id;
                pos += 4;
                data[pos] = (byte) (actor.type >> 24);
                data[pos + 1] = (byte) (actor.type >>> 16);
                data[pos + 2] = (byte) (actor.type >>> 8);
                data[pos + 3] = (byte) actor.type;
                pos += 4;
                int k = 0;
                // Only the first four state ints of each list 6 actor are written.
                while (k < 4) {
                    data[pos] = (byte) (actor.state[k] >> 24);
                    data[pos + 1] = (byte) (actor.state[k] >>> 16);
                    data[pos + 2] = (byte) (actor.state[k] >>> 8);
                    data[pos + 3] = (byte) actor.state[k];
                    k++;
                    pos += 4;
                }
            }
            // A missing table is created here, filled with zeros, so the 1200 bytes counted for it
            // are still written and the table exists afterwards.
            if (GameState.eventTable == null) {
                GameState.eventTable = new int[30][10];
            }
            for (int i = 0; i < 30; i++) {
                for (int j = 0; j < 10; j++) {
                    data[pos] = (byte) (GameState.eventTable[i][j] >> 24);
                    data[pos + 1] = (byte) (GameState.eventTable[i][j] >>> 16);
                    data[pos + 2] = (byte) (GameState.eventTable[i][j] >>> 8);
                    data[pos + 3] = (byte) GameState.eventTable[i][j];
                    pos += 4;
                }
            }
            // eventIndex is stored so that a follow-up chain in row 0 can go on where it stopped.
            data[pos] = (byte) (GameState.eventIndex >> 24);
            data[pos + 1] = (byte) (GameState.eventIndex >>> 16);
            data[pos + 2] = (byte) (GameState.eventIndex >>> 8);
            data[pos + 3] = (byte) GameState.eventIndex;
            pos += 4;
            data[pos] = (byte) (GameState.tinyState ? 1 : 0);
            // The packed data goes into GameState.saveBuffer, which must be at least this long.
            // isDead is set only when the whole copy succeeds.
            System.arraycopy(data, 0, GameState.saveBuffer, 0, data.length);
            GameState.isDead = true;
        } catch (Exception e) {
        }
    }

    /**
     * Draws the right-hand entry list with a divider, a separator line every 40 px below the
     * entries, and a scrollbar. It also totals the entry heights into GameState.listHeight.
     */
    public static void drawEntryPanel(int selection, int x, int y, boolean isLocked) {
        // Three 1 px lines at x 140, 141 and 142 make a 3 px divider down to the bottom of the
        // screen.
        GameState.screenGraphics.setColor(5908531);
        GameState.setClipMirrored(GameState.screenGraphics, 140, 51, 180, 235);
        GameState.drawLineMirrored(GameState.screenGraphics, 140, 51, 140, 240);
        GameState.drawLineMirrored(GameState.screenGraphics, 141, 51, 141, 240);
        GameState.drawLineMirrored(GameState.screenGraphics, 142, 51, 142, 240);
        // scrollY is 0 or negative, so adding it moves the first entry up from y 51 as the list
        // scrolls.
        int itemY = 51 + GameState.scrollY;
        GameState.listHeight = 0;
        Actor actor = Actor.actorSlots[selection];
        // On screen 1 the selected actor is placed first, and the loop below skips it so it is not
        // listed twice.
        if (GameState.currentScreen == 1 && GameState.selectedActor != null) {
            int height;
            // An entry that starts at or below y 240 is only measured, which keeps listHeight and
            // the scrollbar right without drawing off screen.
            if (itemY < 240) {
                height = drawListItem(GameState.selectedActor, 140, itemY, selection, true, false);
            } else {
                height = drawListItem(GameState.selectedActor, 140, itemY, selection, false, false);
            }
            itemY += height;
            GameState.listHeight += height;
        }
        for (; actor != null; actor = actor.nextActor) {
            // The walk stops at the first actor that is not type -16, the type spawnObject gives
            // entries. In that case the separators, the scrollbar and the clip reset below are not
            // reached.
            if (actor.type != -16) {
                return;
            }
            if (actor != GameState.selectedActor) {
                int height;
                if (itemY < 240) {
                    height = drawListItem(actor, 140, itemY, selection, true, false);
                } else {
                    height = drawListItem(actor, 140, itemY, selection, false, false);
                }
                itemY += height;
                GameState.listHeight += height;
            }
        }
        GameState.screenGraphics.setColor(5908531);
        // Separator lines start 40 px below the last entry and repeat every 40 px until y 240.
        for (int lineY = itemY + 40; lineY < 240; lineY += 40) {
            GameState.drawLineMirrored(GameState.screenGraphics, 140, lineY, 320, lineY);
        }
        // The scrollbar uses a 227 px view, the list area from y 50 to the bottom of the screen.
        drawBar(310, 50, GameState.listHeight, 20, 227);
        GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
    }

    /**
     * Resets the per-game fields and drops the string cache before ScriptEngine.resetGame.
     */
    static void startNewGame() {
        GameState.aliveCount = 19;
        GameState.characterIndex = -1;
        GameState.pauseTimer = 1;
        GameState.frameCounter2 = 14;
        // This assigns the array reference, so activeIndices and keyCodesD are the same array
        // afterwards.
        GameState.activeIndices = GameState.keyCodesD;
        GameState.gameActive = false;
        GameState.continueAvailable = false;
        GameState.stringCache = null;
        ScriptEngine.resetGame();
    }

    /**
     * Draws the left-hand detail text for entry input on screens -1 to 6. When isLocked is set it
     * adds two or three lines whose string ids depend on GameState.rank.
     */
    public static void drawDialog(int input, boolean isLocked, boolean leftHeld) {
        if (GameState.currentScreen >= 7 || GameState.currentScreen < -1) {
            return;
        }

        GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
        GameState.setClipMirrored(GameState.screenGraphics, 0, 51, 130, 240);
        GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);

        // The heading is string input + 258, resolved by the same -1 and negative-id rules as the
        // other text lookups.
        String str = input + 258 == -1 ? "Error"
                : (input + 258 < -1 ? GameState.stringCache[-(input + 258)]
                : GameState.getString(input + 258));
        // Screen 3 draws no heading. Every other screen draws it at (6, 60).
        if (GameState.currentScreen == 3) {
        } else if (GameState.currentScreen == 2 || GameState.currentScreen == 1) {
            LevelRenderer.drawText(25, 3, str, 6, 60, 0);
        } else {
            LevelRenderer.drawText(25, 3, str, 6, 60, 0);
        }

        if (isLocked) {

            // getLevelBonus gives 0, 2, 4 or 5. The string ids add 9 * GameState.rank to it, so
            // rank 4 gives a first id of 596 + 4 + 36 = 636.
            int rank = getLevelBonus();

            // Each line is wrapped to 124 px, and the next line starts its measured height plus 5
            // px lower.
            str = GameState.getString(588) + ": " + GameState.getString(rank + 596 + 9 * GameState.rank);
            str = ScriptEngine.wrapText(GameState.fontCache[23], str, 124);
            LevelRenderer.drawText(23, 0, str, 6, 75, 0);
            GameState.fontCache[23].setText(str, null);
            int y = 75 + (Sprite.lineHeight + 5);

            str = GameState.getString(589) + ": " + GameState.getString(rank + 597 + 9 * GameState.rank);
            str = ScriptEngine.wrapText(GameState.fontCache[23], str, 124);
            LevelRenderer.drawText(23, 0, str, 6, y, 0);
            GameState.fontCache[23].setText(str, null);
            y += Sprite.lineHeight + 5;

            // mask is 0, 1 when the flagsC bit is set, or 2 when the flagsD bit is set, with
            // flagsD winning. Only inputs 0, 3 and 5 can have either.
            int mask = 0;
            if (hasExtraFlag(input)) {
                mask = 1;
            }
            if (hasTertiaryFlag(input)) {
                mask = 2;
            }

            // Screen 2 skips the third line, but setText below still runs with the second line's
            // text.
            if (GameState.currentScreen != 2) {
                str = GameState.getString(591) + ": "
                        + GameState.getString(mask + 599 + rank + 9 * GameState.rank);
                str = ScriptEngine.wrapText(GameState.fontCache[23], str, 124);
                LevelRenderer.drawText(23, 0, str, 6, y, 0);
            }
            GameState.fontCache[23].setText(str, null);
        }
    }

    /**
     * Turns a queue entry into a list actor of type -16 and adds it to list 4 or 5 with
     * SpriteQueue.insertSorted. Some kinds also append to stringCache[1] or become
     * GameState.selectedActor.
     */
    public static Actor spawnObject(int kind, int value, int subject, int text, int link0, int link1, int link2, int link3, int link4) {

        Actor actor = new Actor();
        // The state array always has 17 ints, which is the count saveGame writes for each actor in
        // lists 4 and 5. state[16] keeps its default 0, so buttons stay shown.
        actor.state = new int[17];
        actor.state[0] = kind;
        actor.state[3] = value;
        // Subject and text ids go through resolveId, so an id from 1024 to 8191 is replaced by the
        // entry added for its text.
        actor.state[2] = text == -1 ? -1 : resolveId(text);
        actor.state[1] = subject == -1 ? -1 : resolveId(subject);
        actor.state[4] = link0;
        actor.state[5] = link1;
        actor.state[6] = link2;
        actor.state[7] = link3;
        actor.state[8] = link4;
        actor.state[9] = 0;
        actor.state[10] = -1;
        actor.state[11] = -1;
        actor.state[12] = -1;
        actor.state[13] = -1;
        actor.state[14] = 0;
        actor.state[15] = 0;

        // The id comes from Actor.findFreeId. Type -16 is what drawEntryPanel and drawEntryList
        // require to keep walking the list.
        actor.id = Actor.findFreeId();
        actor.type = -16;

        // Kinds 0 and 5 go to list 5. Every other kind goes to list 4 and counts towards
        // itemCount.
        int listIndex = 4;

        if (actor.state[0] == 0) {
            listIndex = 5;
        } else if (actor.state[0] == 5) {
            listIndex = 5;
            // Kind 5 also appends its value text to GameState.stringCache[1], which must be allocated.
            // The tail from the second to last backslash and the new text are compared after
            // trimming, and the text is added after ", " only when they differ. With fewer than
            // two backslashes the tail is empty.
            if (GameState.stringCache[1] != "" && GameState.stringCache[1].length() >= 2) {
                // Every backslash position is recorded so the second-to-last one can be found. The
                // array is as long as the string, so it can hold every position.
                int[] separators = new int[GameState.stringCache[1].length()];
                int separatorCount = 0;

                for (int i = 0; i < GameState.stringCache[1].length(); i++) {
                    if (GameState.stringCache[1].charAt(i) == '\\') {
                        separators[separatorCount] = i;
                        separatorCount++;
                    }
                }

                String str = "";
                if (separatorCount > 1) {
                    // For "x\\y\\z" the backslashes are at 1 and 3, so the tail taken is "\\y\\z",
                    // starting at position 1.
                    str = GameState.stringCache[1].substring(separators[separatorCount - 2]);
                }

                // The new text is resolved from state[3] by the usual rules so it can be compared
                // with the tail.
                String str2 = actor.state[3] == -1 ? "Error"
                        : (actor.state[3] < -1 ? GameState.stringCache[-actor.state[3]]
                        : GameState.getString(actor.state[3]));

                // append only if it differs from the last entry
                if (str.trim().compareTo(str2.trim()) != 0) {
                    GameState.stringCache[1] = GameState.stringCache[1] + ", "
                            + (actor.state[3] == -1 ? "Error"
                            : (actor.state[3] < -1 ? GameState.stringCache[-actor.state[3]]
                            : GameState.getString(actor.state[3])));
                }

            } else {
                // When the cached string is shorter than two characters, the text is appended with
                // no ", " separator.
                GameState.stringCache[1] = GameState.stringCache[1]
                        + (actor.state[3] == -1 ? "Error"
                        : (actor.state[3] < -1 ? GameState.stringCache[-actor.state[3]]
                        : GameState.getString(actor.state[3])));
            }

        } else if (actor.state[0] == 8) {
            // A kind 8 entry becomes the selected actor, which the entry lists then draw first on
            // screen 1.
            GameState.selectedActor = actor;
        }

        // Kinds 0, 2 and 3 set both state[14] and state[15] to 1, kind 1 sets only state[15], and
        // every other kind leaves both at 0.
        if (actor.state[0] == 2 || actor.state[0] == 3) {
            actor.state[14] = 1;
            actor.state[15] = 1;
        } else if (actor.state[0] == 0) {
            actor.state[14] = 1;
            actor.state[15] = 1;
        } else if (actor.state[0] == 1) {
            actor.state[15] = 1;
        }

        // Only list 4 actors count towards itemCount, which drawOptionGrid shows as a badge.
        if (listIndex == 4) {
            GameState.itemCount++;
        }

        SpriteQueue.insertSorted(actor, listIndex);

        return actor;
    }

    /**
     * Returns true for states 3, 6, 8, 10, 35, 36 and 38, and false for every other state.
     */
    public static boolean isSpecialScreen() {
        if (GameState.currentState == 38 || GameState.currentState == 36 || GameState.currentState == 6 || GameState.currentState == 10
                || GameState.currentState == 8 || GameState.currentState == 35 || GameState.currentState == 3) {
            return true;
        }
        return false;
    }

    /**
     * Sets bit flags of statusBits for a value from 0 to 7; any other value changes nothing.
     * saveGame stores statusBits in bytes 8 to 11 in both of its branches.
     */
    public static void setSaveFlag(int flags) {
        GameState.statusBits |= toSaveBit(flags);
    }

    /**
     * Ids from 1024 to 8191 are replaced by GameState.addEntry of their text. All other ids
     * are returned unchanged.
     */
    public static int resolveId(int placeholderId) {

        // For example, 2000 is replaced by the index GameState.addEntry returns for string 2000,
        // while 500 or -3 comes back unchanged.
        if (placeholderId >= 1024 && placeholderId <= 8191) {
            String toReplace = placeholderId == -1 ? "Error"
                    : (placeholderId < -1 ? GameState.stringCache[-placeholderId]
                    : GameState.getString(placeholderId));

            return GameState.addEntry(toReplace);

        } else {
            return placeholderId;
        }
    }

    /**
     * Measures the entry list without drawing, since drawListItem gets visible false, and leaves
     * the total in GameState.listHeight.
     */
    public static void drawEntryList(int selection, int x, int y) {
        // The list starts at y 46 plus the scroll offset, 5 px higher than in drawEntryPanel.
        int itemY = 46 + GameState.scrollY;

        GameState.setClipMirrored(GameState.screenGraphics, 0, 50, 320, 240);
        GameState.listHeight = 0;

        Actor actor = Actor.actorSlots[selection];
        // As in drawEntryPanel, on screen 1 the selected actor is counted first and skipped in the
        // walk.
        if (GameState.currentScreen == 1) {
            if (GameState.selectedActor != null) {
                int height = drawListItem(GameState.selectedActor, 140, itemY, selection, false, false);
                itemY += height;
                GameState.listHeight += height;
            }
        }
        int height;
        for (; actor != null; actor = actor.nextActor) {
            // The walk stops at the first actor that is not a type -16 entry.
            if (actor.type != -16) {
                return;
            }
            if (actor != GameState.selectedActor) {
                height = drawListItem(actor, 140, itemY, selection, false, false);
                itemY += height;
                GameState.listHeight += height;
            }
        }
    }

    /**
     * Updates GameState.scrollY from drag and fling input. Nothing happens unless the content is
     * at least as tall as the view and the view is between 1 and 240 px.
     */
    public static void drawList(int offset, int contentHeight, int viewHeight, boolean isLocked) {
        // When the content is shorter than the view, the list cannot scroll, so the method returns
        // before any state changes.
        if (contentHeight <= 0 || contentHeight < viewHeight || viewHeight <= 0 || viewHeight > 240) {
            return;
        }

        // When isStateFirst reports true, scrollAccel is cleared so an earlier fling direction
        // does not carry into this frame.
        if (GameState.isStateFirst()) {
            GameState.scrollAccel = 0;
        }

        // A nonzero drag offset replaces scrollAccel. Its sign sets the direction used below.
        int axis = GameState.getDragOffset(1000);
        if (axis != 0) {
            GameState.scrollAccel = axis;
        }

        boolean cond = GameState.isStateSecond();
        // Normally scrollY stays between viewHeight - contentHeight and 0; a 200 px view over 500
        // px of content allows -300 to 0.
        int minScroll = viewHeight - contentHeight;
        int maxScroll = 0;

        // In locked mode the bounds become 0 and the absolute value of viewHeight - (offset +
        // contentHeight).
        if (isLocked) {
            if ((viewHeight - (offset + contentHeight)) < 0) {
                maxScroll = -(viewHeight - (offset + contentHeight));
            } else {
                maxScroll = viewHeight - (offset + contentHeight);
            }
            minScroll = 0;
        }

        // On the release frame only the speed is set; the fling below moves the list.
        if (cond) {
            // On the release, only the speed is updated: the absolute value of acceleration times
            // frame time in seconds, so 300 * 50 / 1000 = 15 pixels.
            GameState.scrollVel = GameState.scrollAccel * GameState.deltaTime;

            GameState.scrollVel = GameState.scrollVel / 1000 < 0 ? -(GameState.scrollVel / 1000)
                    : GameState.scrollVel / 1000;
        } else {
            // The drag step is the absolute value of scrollAccel times deltaTime over 1000; an
            // acceleration of -600 over a 40 ms frame gives 24 px.
            int step = GameState.scrollAccel * GameState.deltaTime;

            step = step / 1000 < 0 ? -(step / 1000) : step / 1000;

            // While dragging, the axis moves the list directly once it is beyond ±20, clamped to
            // the bounds.
            if (axis > 20) {
                // A positive axis beyond 20 moves the list up towards minScroll, and the step is
                // clamped so it never goes past it.
                if (GameState.scrollY - step > minScroll) {
                    GameState.scrollY -= step;
                } else {
                    GameState.scrollY = minScroll;
                }
            } else if (axis < -20) {
                // A negative axis beyond -20 moves the list down, clamped at maxScroll.
                if (GameState.scrollY + step < maxScroll) {
                    GameState.scrollY += step;
                } else {
                    GameState.scrollY = maxScroll;
                }
            }
        }

        // Locked mode uses different bounds for the fling: the absolute value of viewHeight -
        // contentHeight as maximum, and viewHeight as minimum.
        if (isLocked) {
            if ((viewHeight - contentHeight) < 0) {
                maxScroll = -(viewHeight - contentHeight);
            } else {
                maxScroll = viewHeight - contentHeight;
            }
            minScroll = viewHeight;
        }

        // keep scrolling with the remaining velocity and slow it down
        if (cond || GameState.scrollVel > 0) {
            // The fling keeps scrollAccel's direction. A move that would pass a bound clears
            // scrollAccel instead, which stops further moves while the speed runs down.
            if (GameState.scrollAccel > 0) {
                if (GameState.scrollY - GameState.scrollVel > minScroll) {
                    GameState.scrollY -= GameState.scrollVel;
                } else {
                    GameState.scrollAccel = 0;
                }
            } else if (GameState.scrollAccel < 0) {
                if (GameState.scrollY + GameState.scrollVel < maxScroll) {
                    GameState.scrollY += GameState.scrollVel;
                } else {
                    GameState.scrollAccel = 0;
                }
            }

            // Friction is 15 px per second scaled by frame time, but at least 1 px a frame: 50 ms
            // gives 0, which is raised to 1, and 200 ms gives 3.
            int diff = (15 * GameState.deltaTime) / 1000;
            if (diff == 0) diff = 1;
            GameState.scrollVel -= diff;

            // The speed never goes below 0, so the fling ends with scrollVel at exactly 0.
            if (GameState.scrollVel < 0) {
                GameState.scrollVel = 0;
            }
        }
    }

    /**
     * Queues an event in the first free row (kind -1) of GameState.eventTable; when all 30 rows are
     * taken, the event is dropped. Durations up to 100 are seconds, so 5 becomes 5000 ms while 250
     * stays 250 ms. Actions are stored only as a chain: action n is kept only if actions 1 to n -
     * 1 are. Columns not written keep what the row held.
     */
    public static void createObject(int kind, int value, int subject, int text, int duration,
                                    int action1, int action1Arg, int action1Value,
                                    int action2, int action2Arg, int action2Value,
                                    int action3, int action3Arg, int action3Value,
                                    int action4, int action4Arg, int action4Value,
                                    int action5, int action5Arg, int action5Value) {
        // Rows are scanned in order, so a new event goes after the ones already waiting and is
        // shown once those ahead of it finish.
        for (int i = 0; i < 30; i++) {
            if (GameState.eventTable[i][0] == -1) {
                GameState.eventTable[i][0] = kind;
                GameState.eventTable[i][1] = value;

                // Subject and text pass through resolveId, the same mapping spawnObject uses for
                // its ids.
                GameState.eventTable[i][2] = subject == -1 ? -1 : resolveId(subject);

                GameState.eventTable[i][3] = text == -1 ? -1 : resolveId(text);

                // small values are seconds, larger ones milliseconds
                GameState.eventTable[i][4] = duration > 100 ? duration : duration * 1000;

                if (action1 != -1) {
                    // Columns 5 to 9 get the values addLabel returns. updateFrame later passes
                    // these to Actor.findActorById and spawnObject as linked ids.
                    GameState.eventTable[i][5] = GameState.addLabel(action1, action1Arg, action1Value, false);
                    if (action2 != -1) {
                        GameState.eventTable[i][6] = GameState.addLabel(action2, action2Arg, action2Value, false);
                        if (action3 != -1) {
                            GameState.eventTable[i][7] = GameState.addLabel(action3, action3Arg, action3Value, false);
                            if (action4 != -1) {
                                GameState.eventTable[i][8] = GameState.addLabel(action4, action4Arg, action4Value, false);
                                if (action5 != -1) {
                                    GameState.eventTable[i][9] = GameState.addLabel(action5, action5Arg, action5Value, false);
                                }
                            }
                        }
                    }
                }

                // The return stops the scan, so each call fills at most one row.
                return;
            }
        }
    }

    /**
     * Maps GameState.rank to a string offset: 0 gives 0, 1 to 3 give 2, 4 and 5 give 4, and 6 or
     * more give 5. A negative rank gives 2.
     */
    static int getLevelBonus() {
        int rank = 0;
        if (GameState.rank != 0) {
            rank = 2;
            if (GameState.rank > 3) {
                rank += 2;
            }
            if (GameState.rank > 5) {
                rank++;
            }
        }
        return rank;
    }

    /**
     * Turns 0 to 7 into one bit, so 5 gives 32. Any value outside that range gives 0, so callers
     * neither test nor set a bit.
     */
    static int toBit(int param) {
        if (param < 0 || param > 7) {
            return 0;
        }
        return 1 << param;
    }

    /**
     * Reports the flagsC bit for inputs 0, 3 and 5 only. drawDialog uses it to choose its third
     * line.
     */
    public static boolean hasExtraFlag(int input) {
        if (!isPausedTooBig(input)) {
            return false;
        }
        if ((GameState.flagsC & toBit(input)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Clears the counters that skipCommands adds to; diaEntryCount is left as it is.
     */
    static void resetCounters() {
        GameState.scriptCount = 0;
        GameState.scriptDataSize = 0;
    }

    /**
     * The bit set here is what hasFlag and drawItemGrid read, and saveGame stores flagsA in bytes
     * 34 to 37.
     */
    public static void setPrimaryFlag(int input) {
        GameState.flagsA |= toBit(input);
    }

    /**
     * Reports the flagsD bit for inputs 0, 3 and 5 only. In drawDialog it overrides the flagsC
     * result.
     */
    public static boolean hasTertiaryFlag(int input) {
        if (!isPausedTooBig(input)) {
            return false;
        }
        if ((GameState.flagsD & toBit(input)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Gives the same mask as toBit: 1 << param for 0 to 7, and 0 otherwise.
     */
    static int toSaveBit(int param) {
        if (param >= 0 && param < 8) {
            return 1 << param;
        }
        return 0;
    }

    /**
     * Steps past a run of command bytes starting at position and returns the index of the first
     * byte below 101, or a position at or past the end of data. It counts the commands and their
     * data size as it goes.
     */
    static int skipCommands(byte[] data, int position) {
        boolean hasCommand = true;
        while (hasCommand && position < data.length) {

            // The byte is masked so that command codes from 128 to 255 compare as positive
            // numbers.
            int cmd = GameState.readByteAt(data, position++) & 0xFF;

            // values below 101 are not commands
            if (cmd < 101) {
                hasCommand = false;
                // Stepping back leaves the returned position on the byte that is not a command, so
                // the caller can read it next.
                position--;
                continue;
            }

            // Command 101 has two more bytes before its length byte.
            if (cmd == 101) {
                position += 2;
            }
            // Command 101 is followed by len plain bytes. Every other command is followed by len
            // 2-byte units, so command 120 with len 3 skips 6 bytes and adds 8 to scriptDataSize.
            int len = GameState.readByteAt(data, position++) & 0xFF;

            switch (cmd) {
                case 101:
                    GameState.scriptCount++;
                    position += len;
                    break;

                // Command 153 is sized like the default case and also counts one dialog entry.
                case 153:
                    GameState.diaEntryCount++;
                    GameState.scriptDataSize += (len << 1) + 2;
                    position += (len << 1);
                    break;

                default:
                    GameState.scriptDataSize += (len << 1) + 2;
                    position += (len << 1);
            }
        }

        return position;
    }

    /**
     * Restores positions and state of the loaded objects from the VAMP23OD record, reading one
     * cursor through actorSets and then actorTable in array order. Any error ends the restore
     * silently.
     */
    static void loadObjectData() {
        try {
            // A missing record leaves every object as it was loaded.
            byte[] saveData = GameState.readRecord("VAMP23OD");
            if (saveData == null) {
                return;
            }

            int i = 0;

            // Each actorSets entry takes its id, posX, posY and depth as 4 bytes each, one hidden
            // byte, and then 4 bytes per state int. Null slots take no bytes.
            for (int i2 = 0; i2 < GameState.actorSets.length; i2++) {
                if (GameState.actorSets[i2] == null) {
                    continue;
                }
                // stop when the stored data no longer matches the loaded objects
                if (GameState.actorSets[i2].id != ((saveData[i] & 0xFF) << 24 | (saveData[i + 1] & 0xFF) << 16 | (saveData[i + 2] & 0xFF) << 8 | saveData[i + 3] & 0xFF)) {
                    return;
                }
                // An id that does not match stops the whole restore. Objects restored before it
                // keep their new values.
                i += 4;
                // Type 6 objects have their area unmarked before their position changes. Any
                // object left visible is marked again at its new position.
                if (GameState.actorSets[i2].type == 6) {
                    LevelRenderer.markArea(GameState.actorSets[i2], false);
                }
                GameState.actorSets[i2].posX = (saveData[i] & 0xFF) << 24 | (saveData[i + 1] & 0xFF) << 16 | (saveData[i + 2] & 0xFF) << 8 | saveData[i + 3] & 0xFF;
                i += 4;
                GameState.actorSets[i2].posY = (saveData[i] & 0xFF) << 24 | (saveData[i + 1] & 0xFF) << 16 | (saveData[i + 2] & 0xFF) << 8 | saveData[i + 3] & 0xFF;

                i += 4;
                GameState.actorSets[i2].depth = (saveData[i] & 0xFF) << 24 | (saveData[i + 1] & 0xFF) << 16 | (saveData[i + 2] & 0xFF) << 8 | saveData[i + 3] & 0xFF;

                i += 4;
                GameState.actorSets[i2].hidden = saveData[i] == 1;

                i++;
                if (!GameState.actorSets[i2].hidden) {
                    LevelRenderer.markArea(GameState.actorSets[i2], true);
                }
                // The number of state ints read is the length of the object's current state array,
                // so the record must have been written with the same lengths.
                if (GameState.actorSets[i2].state != null) {
                    int i3 = 0;

                    while (i3 < GameState.actorSets[i2].state.length) {

                        GameState.actorSets[i2].state[i3] = (saveData[i] & 0xFF) << 24 | (saveData[i + 1] & 0xFF) << 16 | (saveData[i + 2] & 0xFF) << 8 | saveData[i + 3] & 0xFF;
                        i3++;
                        i += 4;
                    }
                }
                // Only type 2 objects go on to rebuild their sprite and animation from the
                // restored state.
                if (GameState.actorSets[i2].type != 2) {
                    continue;
                }
                // state[43] selects the image from girlSprites. A new Sprite2 is built at the
                // synced screen position only when this value differs from the current resourceId.
                if (GameState.actorSets[i2].resourceId != GameState.actorSets[i2].state[43]) {
                    GameState.actorSets[i2].resourceId = GameState.actorSets[i2].state[43];
                    GameState.actorSets[i2].syncScreenPos();
                    GameState.actorSets[i2].sprite = new Sprite2(GameState.girlSprites[GameState.actorSets[i2].state[43]], GameState.actorSets[i2].screenX, GameState.actorSets[i2].screenY);
                    SpriteQueue.updateInputState(GameState.actorSets[i2]);
                    GameState.actorSets[i2].sprite.setAnim(Actor.animTable[GameState.actorSets[i2].frameKind][GameState.actorSets[i2].facing], -1);
                }
                // state[2] holds subType and state[0] holds frameKind. A new frameKind restarts
                // the animation taken from animTable for the current facing.
                if (GameState.actorSets[i2].subType != GameState.actorSets[i2].state[2]) {
                    GameState.actorSets[i2].subType = GameState.actorSets[i2].state[2];
                }
                if (GameState.actorSets[i2].frameKind != GameState.actorSets[i2].state[0]) {
                    GameState.actorSets[i2].frameKind = GameState.actorSets[i2].state[0];
                    GameState.actorSets[i2].sprite.setAnim(Actor.animTable[GameState.actorSets[i2].frameKind][GameState.actorSets[i2].facing], -1);
                }
            }

            // actorTable entries carry only id, posX, posY and state, with no depth or hidden
            // byte. They continue from the cursor where actorSets stopped.
            for (int i2 = 0; i2 < GameState.actorTable.length; i2++) {
                if (GameState.actorTable[i2] == null) {
                    continue;
                }
                // As above, an id that does not match ends the restore at this entry.
                if (GameState.actorTable[i2].id != ((saveData[i] & 0xFF) << 24 | (saveData[i + 1] & 0xFF) << 16 | (saveData[i + 2] & 0xFF) << 8 | saveData[i + 3] & 0xFF)) {
                    return;
                }
                i += 4;
                GameState.actorTable[i2].posX = (saveData[i] & 0xFF) << 24 | (saveData[i + 1] & 0xFF) << 16 | (saveData[i + 2] & 0xFF) << 8 | saveData[i + 3] & 0xFF;

                i += 4;
                GameState.actorTable[i2].posY = (saveData[i] & 0xFF) << 24 | (saveData[i + 1] & 0xFF) << 16 | (saveData[i + 2] & 0xFF) << 8 | saveData[i + 3] & 0xFF;

                i += 4;
                // An entry without a state array takes only its 12 header bytes.
                if (GameState.actorTable[i2].state == null) {
                    continue;
                }
                int i3 = 0;

                while (i3 < GameState.actorTable[i2].state.length) {
                    GameState.actorTable[i2].state[i3] = (saveData[i] & 0xFF) << 24 | (saveData[i + 1] & 0xFF) << 16 | (saveData[i + 2] & 0xFF) << 8 | saveData[i + 3] & 0xFF;
                    i3++;
                    i += 4;
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * True only when the region test passes and GameState.getState() is 1, 3, 4 or 5. Callers use
     * it to show a pressed highlight.
     */
    public static boolean isConditionMet(int x, int y, int width, int height) {
        if (GameState.isInRegion(x, y, width, height)) {
            if (GameState.getState() == 4 || GameState.getState() == 1 || GameState.getState() == 5 || GameState.getState() == 3) {
                return true;
            }
        }
        return false;
    }
}
