/*
 * Static helpers that keep the menu and notification layer of the game in step with the static
 * fields of GameState. saveGame writes a fixed 449-byte settings blob and a variable-length blob
 * of list entries and the event queue to RMS. loadSave, loadObjects and the string-table read
 * restore state from record stores. addEntry fills rows of the 30x10 event queue; updateBattle
 * counts the head row down, shows it through drawDialog and finally turns it into a list entity
 * via createEntry, which links it into entity list 4 or 5. drawEntry measures and paints one entry
 * with its child rows, drawEntryList and drawItemList stack entries by the heights it returns, and
 * the other draw methods paint menu pages, item grids, slot tabs and result panels, several of
 * them gated on redrawing, screenOpen and screenId.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class MenuScreen {

    /**
     * Tests one bit of GameState.statusA, the word setStatusFlag sets; bitMask returns 0 for bits
     * outside 0..7, so those always report false. Example: bit 3 gives mask 8, which is true when
     * statusA has 0x08 set.
     */
    public static boolean hasFlag(int bit) {

        int mask = bitMask(bit);

        if ((GameState.statusA & mask) != 0) {

            return true;
        }

        return false;
    }

    /**
     * Returns 0 when none of the confirm keys is held, otherwise 1, 2 or 3 depending on turnState
     * and the two flags; turnState is used as a 0/1 value. When both flags are true and one of
     * keys 3, 10, 4 or 12 is held, turnState flips and 0 is returned.
     */
    public static int pollTurnState(boolean positive, boolean negative) {

        // && binds tighter than ||, so key 18 counts only while comboCount is positive, while keys
        // 5 and 11 count on their own.
        if (GameState.hasKey(5) || GameState.hasKey(11)
                || GameState.hasKey(18) && GameState.comboCount > 0) {

            // Result 1 is the only path here that changes turnState, resetting it to 0; result 2
            // leaves it at 0, and 3 covers every other combination, e.g. positive with turnState 0
            // and negative false.
            if (positive && GameState.turnState == 1) {

                GameState.turnState = 0;

                return 1;
            }

            if (negative && GameState.turnState == 0) {

                return 2;
            }

            return 3;
        }

        if (positive && negative) {

            if (GameState.hasKey(3) || GameState.hasKey(10)
                    || GameState.hasKey(4) || GameState.hasKey(12)) {

                if (positive && negative) {

                    // Flips 0 to 1 and 1 to 0; any other value is mapped to 1 minus itself, e.g. 2
                    // becomes -1.
                    GameState.turnState = 1 - GameState.turnState;
                }
            }
        }

        return 0;
    }

    /**
     * Only type ids 0, 3 and 5 pass; hasExtraFlag and hasOtherFlag refuse every other id before
     * testing a bit.
     */
    static boolean isSpecialType(int typeId) {

        if (typeId == 0 || typeId == 3 || typeId == 5) {

            return true;
        }

        return false;
    }

    /**
     * Restores the settings fields from the blob that saveGame writes, then the runtime string
     * table, then lets TextLogic load its part. Integers are stored big-endian in four consecutive
     * bytes and flags as single bytes equal to 1; the offsets here must stay identical to those in
     * saveGame.
     */
    static void loadSave() {

        // The empty catch below absorbs any exception while decoding, so fields decoded before the
        // failure keep their new values and later ones keep what they held.
        try {

            GameState.savedData = GameState.loadBlob("VAMP23");

            byte[] data = GameState.savedData;

            // A usable blob has at least the 449 bytes saveGame allocates and a first byte of 1,
            // which saveGame always writes; anything else, including a missing blob, falls back to
            // defaults.
            if (data == null || data.length < 449 || data[0] != 1) {

                // needsReset together with saveValid makes the next saveGame build a fresh
                // 449-byte buffer instead of patching savedData.
                GameState.musicOn = false;

                GameState.saveValid = true;

                GameState.sfxOn = false;

                GameState.needsReset = true;

                resetState();

                // Returning here also skips the string-table read and TextLogic.loadSaveData
                // below; resetState has just set strings to null, and createEntry rebuilds the
                // table when it needs it.
                return;
            }

            GameState.hintsOn = data[7] == 1;

            // Single-byte fields are signed, so a value above 127 comes back negative: 200 is
            // written as byte -56 and read back as -56.
            GameState.levelId = data[12];

            // Each byte is masked with 0xFF so a negative byte does not sign-extend over the
            // higher bits; bytes 0, 0, 1, 44 decode to 300.
            GameState.playTime = ((data[13] & 0xFF) << 24)
                    | ((data[14] & 0xFF) << 16)
                    | ((data[15] & 0xFF) << 8)
                    | (data[16] & 0xFF);

            GameState.stageId = data[21];

            GameState.cheatUnlocked = data[52] == 1;

            GameState.soundMuted = data[53] == 1;

            GameState.musicOn = data[6] == 1;

            GameState.autoSave = data[104] == 1;

            GameState.unlockBits = ((data[8] & 0xFF) << 24)
                    | ((data[9] & 0xFF) << 16)
                    | ((data[10] & 0xFF) << 8)
                    | (data[11] & 0xFF);

            Entity.flipped = data[105] == 1;

            GameState.coinCount = data[106];

            Entity.hudAlpha = data[50];

            // Seven flags at offsets 89 to 95, the same span saveGame writes and drawSlotRows
            // updates.
            for (int i = 0; i < 7; i++) {

                GameState.stageSeen[i] = data[89 + i] == 1;
            }

            GameState.bestScore = ((data[107] & 0xFF) << 24)
                    | ((data[108] & 0xFF) << 16)
                    | ((data[109] & 0xFF) << 8)
                    | (data[110] & 0xFF);

            GameState.counterA = ((data[22] & 0xFF) << 24)
                    | ((data[23] & 0xFF) << 16)
                    | ((data[24] & 0xFF) << 8)
                    | (data[25] & 0xFF);

            GameState.counterB = ((data[26] & 0xFF) << 24)
                    | ((data[27] & 0xFF) << 16)
                    | ((data[28] & 0xFF) << 8)
                    | (data[29] & 0xFF);

            GameState.counterC = ((data[30] & 0xFF) << 24)
                    | ((data[31] & 0xFF) << 16)
                    | ((data[32] & 0xFF) << 8)
                    | (data[33] & 0xFF);

            GameState.statusA = ((data[34] & 0xFF) << 24)
                    | ((data[35] & 0xFF) << 16)
                    | ((data[36] & 0xFF) << 8)
                    | (data[37] & 0xFF);

            GameState.statusB = ((data[38] & 0xFF) << 24)
                    | ((data[39] & 0xFF) << 16)
                    | ((data[40] & 0xFF) << 8)
                    | (data[41] & 0xFF);

            GameState.statusC = ((data[42] & 0xFF) << 24)
                    | ((data[43] & 0xFF) << 16)
                    | ((data[44] & 0xFF) << 8)
                    | (data[45] & 0xFF);

            GameState.statusD = ((data[46] & 0xFF) << 24)
                    | ((data[47] & 0xFF) << 16)
                    | ((data[48] & 0xFF) << 8)
                    | (data[49] & 0xFF);

            GameState.lastTick = ((data[17] & 0xFF) << 24)
                    | ((data[18] & 0xFF) << 16)
                    | ((data[19] & 0xFF) << 8)
                    | (data[20] & 0xFF);

            Entity.frameTick = ((data[96] & 0xFF) << 24)
                    | ((data[97] & 0xFF) << 16)
                    | ((data[98] & 0xFF) << 8)
                    | (data[99] & 0xFF);

            Entity.pressCount = ((data[100] & 0xFF) << 24)
                    | ((data[101] & 0xFF) << 16)
                    | ((data[102] & 0xFF) << 8)
                    | (data[103] & 0xFF);

            // Eight integers at 57 to 88, slot i starting at 57 + 4i, e.g. slot 7 at 85; skipped
            // entirely while the array has not been created.
            if (GameState.slotValues != null) {

                for (int i = 0; i < 8; i++) {

                    GameState.slotValues[i] = ((data[57 + i * 4] & 0xFF) << 24)
                            | ((data[57 + i * 4 + 1] & 0xFF) << 16)
                            | ((data[57 + i * 4 + 2] & 0xFF) << 8)
                            | (data[57 + i * 4 + 3] & 0xFF);
                }
            }

            GameState.mode = data[111];

            GameState.subStage = data[112];

            // Three rows of 28 integers, 112 bytes per row: row 0 uses 113..224, row 1 225..336,
            // row 2 337..448, so the last byte read is index 448 and the blob needs exactly the
            // 449 bytes checked above.
            if (GameState.grid != null) {

                for (int i = 0; i < 3; i++) {

                    for (int j = 0; j < 28; j++) {

                        GameState.grid[i][j] = ((data[113 + i * 112 + (j << 2)] & 0xFF) << 24)
                                | ((data[113 + i * 112 + (j << 2) + 1] & 0xFF) << 16)
                                | ((data[113 + i * 112 + (j << 2) + 2] & 0xFF) << 8)
                                | (data[113 + i * 112 + (j << 2) + 3] & 0xFF);
                    }
                }
            }
        }
        catch (Exception e) {
        }

        // The label lets a missing string store break straight to the TextLogic call without
        // reading anything.
        readStrings:
        try {

            // The table is replaced before the store is opened, so even when the store is absent
            // strings becomes a 300-slot array whose first two slots are empty strings and the
            // rest null.
            GameState.strings = new String[300];

            GameState.strings[0] = "";

            GameState.strings[1] = "";

            RecordStore store;

            try {

                // With createIfNecessary false, a store that does not exist raises
                // RecordStoreNotFoundException, a RecordStoreException, which is caught just
                // below.
                store = RecordStore.openRecordStore("VAMP23ST", false);
            }
            catch (RecordStoreException e) {

                break readStrings;
            }

            int count = store.getNumRecords();

            try {

                // RMS record ids start at 1, so record i lands in strings[i - 1]; reading stops at
                // the first record with no data, and an exception from an absent id or an index
                // beyond 299 reaches the outer handlers with the strings read so far kept.
                for (int i = 1; i < count + 1; i++) {

                    byte[] record = store.getRecord(i);

                    if (record == null) {

                        break;
                    }

                    // The bytes are decoded with the platform default character encoding.
                    GameState.strings[i - 1] = new String(record);
                }
            }
            finally {

                // Runs whether or not the reading loop threw, so the store is closed on every path
                // that opened it.
                try {

                    store.closeRecordStore();
                }
                catch (RecordStoreNotOpenException e) {
                }
            }
        }
        catch (RecordStoreException e) {
        }
        catch (Exception e) {
        }

        TextLogic.loadSaveData();
    }

    /**
     * Paints the popup for the head row of eventQueue while queueActive is set, choosing a title
     * and up to two lines from the op code in column 0, then places the arrow sprite. Text
     * references throughout this class follow one rule: -1 shows "Error", values below -1 index
     * the runtime table as strings[-ref], and other values go through GameState.textOf; e.g. ref
     * -7 shows strings[7].
     */
    public static void drawDialog() {

        if (GameState.queueActive) {

            int op = GameState.eventQueue[0][0];

            String title = null;

            String line1 = null;

            String line2 = null;

            // Ops 2, 3, 4, 0, 1, 5 and -2 are handled; any other op leaves the title and both
            // lines null, so only the arrow sprite is drawn.
            if (op == 2) {

                title = GameState.textOf(558);

                int nameRef = GameState.eventQueue[0][2];

                String name = nameRef == -1 ? "Error"
                        : nameRef < -1 ? GameState.strings[-nameRef]
                        : GameState.textOf(nameRef);

                int levelRef = GameState.eventQueue[0][1];

                String levelStr = levelRef == -1 ? "Error"
                        : levelRef < -1 ? GameState.strings[-levelRef]
                        : GameState.textOf(levelRef);

                line1 = name + GameState.textOf(559) + levelStr;

                line2 = "";
            }
            else if (op == 3) {

                title = GameState.textOf(561);

                int nameRef = GameState.eventQueue[0][2];

                String name = nameRef == -1 ? "Error"
                        : nameRef < -1 ? GameState.strings[-nameRef]
                        : GameState.textOf(nameRef);

                line1 = name + GameState.textOf(562);

                line2 = "";
            }
            else if (op == 4) {

                title = GameState.textOf(568);

                int nameRef = GameState.eventQueue[0][1];

                String name = nameRef == -1 ? "Error"
                        : nameRef < -1 ? GameState.strings[-nameRef]
                        : GameState.textOf(nameRef);

                line1 = name;

                int flagRef = GameState.eventQueue[0][2];

                String flagStr = flagRef == -1 ? "Error"
                        : flagRef < -1 ? GameState.strings[-flagRef]
                        : GameState.textOf(flagRef);

                line2 = GameState.textOf(569) + flagStr;
            }
            else if (op == 0) {

                title = GameState.textOf(565);

                int keyRef = GameState.eventQueue[0][2];

                String keyStr = keyRef == -1 ? "Error"
                        : keyRef < -1 ? GameState.strings[-keyRef]
                        : GameState.textOf(keyRef);

                line1 = GameState.textOf(567) + keyStr;

                int flagRef = GameState.eventQueue[0][3];

                String flagStr = flagRef == -1 ? "Error"
                        : flagRef < -1 ? GameState.strings[-flagRef]
                        : GameState.textOf(flagRef);

                line2 = flagStr;
            }
            else if (op == 1) {

                title = GameState.textOf(566);

                int keyRef = GameState.eventQueue[0][2];

                String keyStr = keyRef == -1 ? "Error"
                        : keyRef < -1 ? GameState.strings[-keyRef]
                        : GameState.textOf(keyRef);

                line1 = GameState.textOf(567) + keyStr;

                int effectRef = GameState.eventQueue[0][3];

                String effectStr = effectRef == -1 ? "Error"
                        : effectRef < -1 ? GameState.strings[-effectRef]
                        : GameState.textOf(effectRef);

                line2 = effectStr;
            }
            else if (op == 5) {

                title = GameState.textOf(573);

                int typeRef = GameState.eventQueue[0][1];

                String typeStr = typeRef == -1 ? "Error"
                        : typeRef < -1 ? GameState.strings[-typeRef]
                        : GameState.textOf(typeRef);

                line1 = GameState.textOf(574) + typeStr;

                line2 = "";
            }
            else if (op == -2) {

                // Op -2 is the follow-up row that updateBattle builds for each child of an entry;
                // its column 2 already holds a text id offset by 258.
                title = GameState.textOf(446);

                int keyRef = GameState.eventQueue[0][2];

                String keyStr = keyRef == -1 ? "Error"
                        : keyRef < -1 ? GameState.strings[-keyRef]
                        : GameState.textOf(keyRef);

                line1 = GameState.textOf(567) + keyStr;

                int flagRef = GameState.eventQueue[0][3];

                String flagStr = flagRef == -1 ? "Error"
                        : flagRef < -1 ? GameState.strings[-flagRef]
                        : GameState.textOf(flagRef);

                line2 = flagStr;
            }

            if (line1 != null) {

                String wrapped = ScriptInterpreter.wrapText(GameState.fonts[23],
                        line1, 150);

                GameState.fonts[23].measure(wrapped, null);
            }

            if (line2 != null) {

                // A long second line is cut to 50 characters plus "...", so a 60-character line
                // becomes 53 characters; the shortened text is what gets wrapped and drawn below.
                if (line2.length() > 50) {

                    line2 = line2.substring(0, 50) + "...";
                }

                String wrapped = ScriptInterpreter.wrapText(GameState.fonts[23],
                        line2, 150);

                GameState.fonts[23].measure(wrapped, null);
            }

            int panelH = 70;

            int panelW = 200;

            // Animation 13 is set on every frame a dialog is shown; updateBattle switches the same
            // sprite to animation 16 while key 18 is pressed.
            GameState.sprites[20].setAnim(13, -1);

            if (line1 != null) {

                // The darker rectangle is 4 px larger and starts 2 px up and left of the light
                // body, giving a 2 px border around the 200x70 panel at (5, 20).
                GameState.canvas.setColor(3872801);

                GameState.fillRect(GameState.canvas, 3, 18, panelW + 4,
                        panelH + 4);

                GameState.canvas.setColor(15520197);

                GameState.fillRect(GameState.canvas, 5, 20, panelW, panelH);

                // Rewrapped to panelW - 30, i.e. 170 px, for drawing.
                line1 = ScriptInterpreter.wrapText(GameState.fonts[23], line1,
                        panelW - 30);

                // The backslash-caret pair is the marker placed around every title and heading in
                // this class before drawText is called.
                line1 = "\\^" + line1 + "\\^";

                GameController.drawText(23, 0, line1, 10, 25, 20);

                GameState.fonts[23].measure(line1, null);

                int startY = 27 + FontSheet.lastHeight;

                if (line2 != null) {

                    line2 = ScriptInterpreter.wrapText(GameState.fonts[23],
                            line2, panelW - 30);

                    GameController.drawText(23, 2, line2, 10, startY, 20);
                }
            }

            // The title bar is drawn after the body so it covers the body's top border: the bar's
            // frame spans y -2 to 22 and the body's frame starts at y 18.
            if (title != null) {

                GameState.canvas.setColor(3872801);

                GameState.fillRect(GameState.canvas, 3, -2, panelW + 4, 24);

                GameState.canvas.setColor(5908531);

                GameState.fillRect(GameState.canvas, 5, 0, panelW, 20);

                title = "\\^" + title + "\\^";

                GameController.drawText(23, 4, title, 10, 5, 20);
            }
        }

        // The arrow sprite sits at (5, 293) and is drawn only in the state updateBattle checks
        // before reacting to key 18: player facing 0, no cutscene, not busy, and a stage other
        // than 3 or 4.
        Sprite arrow = GameState.sprites[20];

        arrow.x = 5;

        arrow.y = 293;

        if (GameState.player.facing == 0 && GameState.cutscene == 0
                && GameState.busy == 0) {

            if (GameState.stageId != 3 && GameState.stageId != 4) {

                GameState.sprites[20].draw();
            }
        }
    }

    /**
     * Advances the event queue by one frame. Column 4 of the head row is a timer: while positive
     * the row waits, from 0 down to -5500 its dialog is shown, and at -5500 or below it is
     * consumed. A consumed row is first turned into a list entry, then rewritten in place as one
     * op -2 row per child id in columns 5 to 9, and finally removed by shifting the queue up. The
     * last block handles key 18 for the arrow sprite.
     */
    public static void updateBattle() {

        GameState.sprites[20].tick(GameState.frameDelta);

        // Keys 5 and 11 dismiss the dialog: the timer jumps to the expiry threshold, and the
        // subtraction below, with a non-negative frameDelta, keeps it at -5500 or lower on this
        // same call.
        if (GameState.keyPressed(5) || GameState.keyPressed(11)) {

            GameState.eventQueue[0][4] = -5500;

            GameState.queueActive = false;

            GameState.screenOpen = true;
        }

        // Op -1 in column 0 marks an empty row, as left by the shift below, so an empty queue is
        // not counted down.
        if (GameState.eventQueue[0][0] != -1) {

            GameState.eventQueue[0][4] -= GameState.frameDelta;

            if (GameState.eventQueue[0][4] <= -5500) {

                // An ordinary row becomes an entry through createEntry with columns 0, 1, 2, 3 and
                // 5 to 9 as arguments; column 4, the timer, is not passed. queueIndex restarts at
                // 0 so the child walk begins at column 5.
                if (GameState.eventQueue[0][0] != -2) {

                    createEntry(
                            GameState.eventQueue[0][0],
                            GameState.eventQueue[0][1],
                            GameState.eventQueue[0][2],
                            GameState.eventQueue[0][3],
                            GameState.eventQueue[0][5],
                            GameState.eventQueue[0][6],
                            GameState.eventQueue[0][7],
                            GameState.eventQueue[0][8],
                            GameState.eventQueue[0][9]);

                    GameState.queueIndex = 0;
                }
                else {

                    // For an op -2 row queueIndex has already been advanced, so column 5 +
                    // queueIndex - 1 is the child just shown; setting its props[3] to 1 makes
                    // drawEntry list it, since drawEntry stops at the first child whose props[3]
                    // is 0.
                    int objId = GameState.eventQueue[0][5 + GameState.queueIndex - 1];

                    Entity obj = Entity.findEntity(objId, 6);

                    obj.props[3] = 1;
                }

                // queueIndex below 5 keeps the read inside columns 5..9; after the fifth child, or
                // at the first -1 column, the row falls through to the shift. Example: queueIndex
                // 2 reads column 7.
                if (GameState.queueIndex < 5
                        && GameState.eventQueue[0][5 + GameState.queueIndex] != -1) {

                    int objId = GameState.eventQueue[0][5 + GameState.queueIndex];

                    Entity obj = Entity.findEntity(objId, 6);

                    if (obj != null) {

                        // The head row is rewritten in place rather than queued, keeping columns
                        // 5..9 so later children can still be found; the text id is 258 plus the
                        // child's props[0] and the timer is props[2] times 1000. Returning here
                        // skips the shift.
                        GameState.eventQueue[0][0] = -2;

                        GameState.eventQueue[0][1] = -1;

                        GameState.eventQueue[0][2] = 258 + obj.props[0];

                        GameState.eventQueue[0][3] = obj.props[1];

                        GameState.eventQueue[0][4] = obj.props[2] * 1000;

                        GameState.queueIndex++;

                        return;
                    }
                }

                // Every row moves up one, 30 rows by 10 columns, and the last row is filled with
                // -1 so addEntry sees it as free.
                for (int i = 0; i < 30; i++) {

                    for (int j = 0; j < 10; j++) {

                        if (i == 29) {

                            GameState.eventQueue[i][j] = -1;
                        }
                        else {

                            GameState.eventQueue[i][j] = GameState.eventQueue[i + 1][j];
                        }
                    }
                }
            }
            else if (GameState.eventQueue[0][4] <= 0) {

                // The sound is queued only on the frame the timer crosses from positive to
                // non-positive: timer 20 with frameDelta 30 becomes -10, and -10 + 30 is positive,
                // while the next frame gives -40 + 30, which is not.
                if (GameState.eventQueue[0][4] + GameState.frameDelta > 0) {

                    GameState.queueEvent(0, 42, false);
                }

                GameState.queueActive = true;
            }
        }

        // Key 18 handling runs only in the same idle state under which drawDialog draws the arrow
        // sprite.
        if (GameState.cutscene == 0 && GameState.busy == 0
                && GameState.player.facing == 0) {

            if (GameState.stageId != 3 && GameState.stageId != 4) {

                // keyPressed(18) wins over hasKey(18): it switches the sprite to animation 16,
                // setting it only once, and returns before the state change below can run.
                if (GameState.keyPressed(18)) {

                    Sprite arrow = GameState.sprites[20];

                    if (arrow.anim != 16) {

                        GameState.sprites[20].setAnim(16, -1);
                    }

                    return;
                }

                // hasKey(18) clears the object selection and enters state 37 with pendingStart
                // set, then returns so the sprite animation is left as it is.
                if (GameState.hasKey(18)) {

                    GameState.pendingStart = true;

                    ObjectGroup.clearSelection();

                    GameState.enterState(37);

                    return;
                }

                // Outside sub-state 2 the sprite goes back to animation 13.
                if (GameState.subState != 2) {

                    GameState.sprites[20].setAnim(13, -1);
                }
            }
        }
    }

    /**
     * Measures one list entry, draws it when visible is true, and returns its height minus 3 so
     * the next entry's 3 px border overlaps this one's. The height is 10, plus 20 for a button
     * row, plus the wrapped title-and-body text, the description and a 5 px gap, plus 12 px and
     * the text height for each shown child. Texts depend on props[0], the type, and for types 2, 3
     * and 4 also on listId. props[10] to props[13] are reset to -1 and refilled with button
     * positions only when buttons are drawn.
     */
    private static int drawEntry(Entity entry, int x, int y, int listId,
            boolean visible, boolean indented) {

        boolean hasTwoRows = true;

        String line1 = null;

        String line2 = null;

        String line3 = null;

        int type = entry.props[0];

        // Type 2 in list 4 shows the name and level in the body; in any other list it shows only
        // the level and drops the button row.
        if (type == 2) {

            if (listId == 4) {

                line1 = GameState.textOf(558);

                int nameRef = entry.props[1];

                String name = nameRef == -1 ? "Error"
                        : nameRef < -1 ? GameState.strings[-nameRef]
                        : GameState.textOf(nameRef);

                int levelRef = entry.props[3];

                String levelStr = levelRef == -1 ? "Error"
                        : levelRef < -1 ? GameState.strings[-levelRef]
                        : GameState.textOf(levelRef);

                line2 = name + GameState.textOf(559) + levelStr;
            }
            else {

                hasTwoRows = false;

                line1 = GameState.textOf(558);

                int levelRef = entry.props[3];

                String levelStr = levelRef == -1 ? "Error"
                        : levelRef < -1 ? GameState.strings[-levelRef]
                        : GameState.textOf(levelRef);

                line2 = GameState.textOf(560) + levelStr;
            }
        }
        else if (type == 3) {

            // Type 3 in list 4 shows its name followed by text 562; elsewhere a different title
            // and prefix are used and the button row is dropped.
            if (listId == 4) {

                line1 = GameState.textOf(561);

                int nameRef = entry.props[1];

                String name = nameRef == -1 ? "Error"
                        : nameRef < -1 ? GameState.strings[-nameRef]
                        : GameState.textOf(nameRef);

                line2 = name + GameState.textOf(562);
            }
            else {

                hasTwoRows = false;

                line1 = GameState.textOf(564);

                int nameRef = entry.props[1];

                String name = nameRef == -1 ? "Error"
                        : nameRef < -1 ? GameState.strings[-nameRef]
                        : GameState.textOf(nameRef);

                line2 = GameState.textOf(563) + name;
            }
        }
        else if (type == 4) {

            // Type 4 in list 5 puts the flag text in the body and the name, prefixed by text 569,
            // in the description; in other lists the flag text gets prefix 570 and no description.
            // Type 4 keeps hasTwoRows true.
            if (listId == 5) {

                line1 = GameState.textOf(568);

                int flagRef = entry.props[3];

                String flagStr = flagRef == -1 ? "Error"
                        : flagRef < -1 ? GameState.strings[-flagRef]
                        : GameState.textOf(flagRef);

                line2 = flagStr;

                int nameRef = entry.props[1];

                String name = nameRef == -1 ? "Error"
                        : nameRef < -1 ? GameState.strings[-nameRef]
                        : GameState.textOf(nameRef);

                line3 = GameState.textOf(569) + name;
            }
            else {

                line1 = GameState.textOf(568);

                int flagRef = entry.props[3];

                String flagStr = flagRef == -1 ? "Error"
                        : flagRef < -1 ? GameState.strings[-flagRef]
                        : GameState.textOf(flagRef);

                line2 = GameState.textOf(570) + flagStr;
            }
        }
        else if (type == 5) {

            line1 = GameState.textOf(573);

            int typeRef = entry.props[3];

            String typeStr = typeRef == -1 ? "Error"
                    : typeRef < -1 ? GameState.strings[-typeRef]
                    : GameState.textOf(typeRef);

            line2 = GameState.textOf(574) + typeStr;

            hasTwoRows = false;
        }
        else if (type == 6) {

            line1 = GameState.textOf(575);

            int nameRef = entry.props[1];

            String name = nameRef == -1 ? "Error"
                    : nameRef < -1 ? GameState.strings[-nameRef]
                    : GameState.textOf(nameRef);

            line2 = GameState.textOf(576) + name;

            hasTwoRows = false;
        }
        else if (type == 7) {

            hasTwoRows = false;
        }
        else if (type == 8) {

            int status = entry.props[3];

            line1 = status == -1 ? "Error"
                    : status < -1 ? GameState.strings[-status]
                    : GameState.textOf(status);

            int note = entry.props[2];

            line2 = note == -1 ? "Error"
                    : note < -1 ? GameState.strings[-note]
                    : GameState.textOf(note);

            // The description of a type 8 entry is empty at level 25; otherwise it reads text 8553
            // for the selected entry, the one createEntry stores for type 8, and text 8554 for any
            // other.
            if (GameState.levelId == 25) {

                line3 = "";
            }
            else if (GameState.selectedEntry == entry) {

                line3 = GameState.textOf(8553);
            }
            else {

                line3 = GameState.textOf(8554);
            }

            hasTwoRows = false;
        }
        else if (type == 0) {

            int keyRef = entry.props[1];

            String key = keyRef == -1 ? "Error"
                    : keyRef < -1 ? GameState.strings[-keyRef]
                    : GameState.textOf(keyRef);

            line1 = key + ":";

            int valRef = entry.props[2];

            // The first test repeats the later one; values below -1 read strings[-props[2]], which
            // is strings[-valRef].
            line2 = valRef < -1 ? GameState.strings[-entry.props[2]]
                    : valRef == -1 ? "Error"
                    : valRef < -1 ? GameState.strings[-valRef]
                    : GameState.textOf(valRef);
        }
        else if (type == 1) {

            int keyRef = entry.props[1];

            String key = keyRef == -1 ? "Error"
                    : keyRef < -1 ? GameState.strings[-keyRef]
                    : GameState.textOf(keyRef);

            line1 = key + ":";

            int valRef = entry.props[2];

            line2 = valRef == -1 ? "Error"
                    : valRef < -1 ? GameState.strings[-valRef]
                    : GameState.textOf(valRef);

            hasTwoRows = false;
        }

        // props[16] equal to 1 suppresses the button row whatever the type.
        if (entry.props[16] == 1) {

            hasTwoRows = false;
        }

        // Extra room for the button row
        int totalH = 10 + (hasTwoRows ? 20 : 0);

        // A null line becomes an empty string; only a non-null title gets the marker pair.
        line1 = line1 == null ? "" : "\\^" + line1 + "\\^";

        line2 = line2 == null ? "" : line2;

        line3 = line3 == null ? "" : line3;

        // Indented entries use a 25 px margin and a 190 px text width, others 5 px and 230 px.
        int marginX = indented ? 25 : 5;

        int maxW = 240 - marginX * 2;

        // Title and body are wrapped as one paragraph so the body continues on the title's line
        // when it fits; the combined text is drawn first and the title alone is drawn over its
        // start in style 5.
        String adjusted = line1 + " " + line2;

        adjusted = ScriptInterpreter.wrapText(GameState.fonts[23], adjusted, maxW);

        GameState.fonts[23].measure(adjusted, null);

        int adjH = FontSheet.lastHeight;

        String desc = ScriptInterpreter.wrapText(GameState.fonts[23], line3, maxW);

        GameState.fonts[23].measure(desc, null);

        int descH = FontSheet.lastHeight;

        // Entries with no left reference, props[2] of -1, reserve no description height even when
        // line3 is non-empty.
        if (entry.props[2] == -1) {

            descH = 0;
        }

        int descPadding = 5;

        totalH += adjH + descH + descPadding;

        // The button row is placed from the height before children are added: buttonRow = totalH -
        // 2, and children start at y + buttonRow.
        int buttonRow = totalH - 2;

        // The id is read before the i < 5 test; at i = 5 it reads props[9], still inside the
        // 17-element array, and the bound then ends the loop.
        for (int i = 0; (entry.props[i + 4] != -1) && i < 5; i++) {

            Entity child = Entity.findEntity(entry.props[i + 4], 6);

            // A child id not found in list 6, or a found entity not of type -17, returns the
            // height so far without drawing, without the final -3 and without resetting
            // props[10..13].
            if (child == null || child.typeId != -17) {

                return totalH;
            }

            // Children are listed in order up to the first one whose props[3] is still 0;
            // updateBattle sets it to 1 as each child is shown.
            if (child.props[3] == 0) {

                break;
            }

            int nameRef = child.props[1];

            String name = nameRef == -1 ? "Error"
                    : nameRef < -1 ? GameState.strings[-nameRef]
                    : GameState.textOf(nameRef);

            String childKey = name;

            // A child whose name equals text 571 gets no separator, so the portrait is followed
            // directly by the name; any other name is preceded by ": ".
            if (childKey.compareTo(GameState.textOf(571)) == 0) {

                childKey = "";
            }
            else {

                childKey = ": ";
            }

            // Each child adds 3 + 3 + its text height + 3 + 3, i.e. its height plus 12; the
            // drawing loop below advances childY by the same amount, so a 12 px line adds 24 in
            // both.
            totalH += 3;

            int portraitRef = 258 + child.props[0];

            // A child with props[0] of -1 has no portrait text; otherwise text 258 + props[0] is
            // wrapped in the marker pair.
            String portrait = child.props[0] == -1 ? ""
                    : "\\^" + (portraitRef == -1 ? "Error"
                    : portraitRef < -1 ? GameState.strings[-portraitRef]
                    : GameState.textOf(portraitRef)) + "\\^";

            nameRef = child.props[1];

            name = nameRef < 0 ? GameState.strings[-child.props[1]]
                    : nameRef == -1 ? "Error"
                    : nameRef < -1 ? GameState.strings[-nameRef]
                    : GameState.textOf(nameRef);

            String entryText = portrait + childKey + name;

            // Child text wraps to 240 - 20 - 2*margin - 10: 200 px with the 5 px margin, 160 px
            // with 25.
            entryText = ScriptInterpreter.wrapText(GameState.fonts[23],
                    entryText, 240 - 20 - marginX * 2 - 10);

            totalH += 3;

            GameState.fonts[23].measure(entryText, null);

            totalH += FontSheet.lastHeight;

            totalH += 3;

            totalH += 3;
        }

        // Cleared on every call, so an entry measured but not drawn, or drawn without buttons,
        // exposes no button positions.
        entry.props[10] = -1;

        entry.props[11] = -1;

        entry.props[12] = -1;

        entry.props[13] = -1;

        if (visible) {

            GameState.canvas.setColor(5908531);

            GameState.fillRect(GameState.canvas, x, y, 240, totalH);

            GameState.canvas.setColor(15520197);

            // drawEntryList sets highlightActive for the row at selectedIndex, which switches the
            // inner fill colour.
            if (GameState.highlightActive) {

                GameState.canvas.setColor(16750848);
            }

            GameState.fillRect(GameState.canvas, x + 3, y + 3, 240 - 3 * 2,
                    totalH - 3 * 2);

            GameController.drawText(23, 0, adjusted,
                    x + marginX, y + 5, 20);

            GameController.drawText(23, 5, line1,
                    x + marginX, y + 5, 20);

            GameController.drawText(23, 1, desc,
                    x + marginX, y + 5 + adjH + descPadding, 20);

            if (hasTwoRows) {

                // Buttons sit 20 px above buttonRow: y 148 with a pre-child totalH of 100 gives
                // buttonRow 98 and btnY 226.
                int btnY = buttonRow + y - 20;

                // Types 2 and 3 get two buttons at x 90 and 165, with positions saved in
                // props[10..13]; type 0 gets one at x 90 in props[10..11].
                if (type == 2 || type == 3) {

                    entry.props[10] = 90;

                    entry.props[11] = btnY;

                    entry.props[12] = 165;

                    entry.props[13] = btnY;

                    ScreenLogic.drawButton(90, btnY, GameState.textOf(8556));

                    ScreenLogic.drawButton(165, btnY, GameState.textOf(8557));
                }
                else if (type == 0) {

                    entry.props[10] = 90;

                    entry.props[11] = btnY;

                    ScreenLogic.drawButton(90, btnY, GameState.textOf(8560));
                }
                else if (type != 1) {

                    // Other types that keep a button row, such as 4, draw no buttons, so their
                    // children start 20 px higher in the unused row while totalH still includes
                    // those 20 px; this shift happens only when visible.
                    buttonRow -= 20;
                }
            }
        }

        // Second pass over the same children with the same stop rules, placing each child box from
        // y + buttonRow and painting it only when visible.
        int childY = y + buttonRow;

        for (int i = 0; (entry.props[i + 4] != -1) && i < 5; i++) {

            Entity child = Entity.findEntity(entry.props[i + 4], 6);

            if (child == null || child.typeId != -17) {

                return totalH;
            }

            if (child.props[3] == 0) {

                break;
            }

            int nameRef = child.props[1];

            String name = nameRef == -1 ? "Error"
                    : nameRef < -1 ? GameState.strings[-nameRef]
                    : GameState.textOf(nameRef);

            String childKey = name;

            if (childKey.compareTo(GameState.textOf(571)) == 0) {

                childKey = "";
            }
            else {

                childKey = ": ";
            }

            childY += 3;

            int portraitRef = 258 + child.props[0];

            String portrait = child.props[0] == -1 ? ""
                    : "\\^" + (portraitRef == -1 ? "Error"
                    : portraitRef < -1 ? GameState.strings[-portraitRef]
                    : GameState.textOf(portraitRef)) + "\\^";

            nameRef = child.props[1];

            name = nameRef < 0 ? GameState.strings[-child.props[1]]
                    : nameRef == -1 ? "Error"
                    : nameRef < -1 ? GameState.strings[-nameRef]
                    : GameState.textOf(nameRef);

            String entryText = portrait + childKey + name;

            entryText = ScriptInterpreter.wrapText(GameState.fonts[23],
                    entryText, 240 - 20 - marginX * 2 - 10);

            GameState.fonts[23].measure(entryText, null);

            // boxH covers 3 px above the text, the text and a 3 px gap; the extra 3 added after
            // drawing is the spacing between boxes.
            int boxH = 3 + FontSheet.lastHeight;

            int perEntryGap = 3;

            boxH += perEntryGap;

            if (visible) {

                GameState.canvas.setColor(16380912);

                GameState.fillRect(GameState.canvas, x + 5, childY, 240 - 10,
                        boxH);

                GameController.drawText(23, 0, entryText,
                        x + marginX + 5, childY + 3 + 1, 20);
            }

            boxH += 3;

            childY += boxH;
        }

        // Returning 3 less than the painted height makes the next entry start on this one's bottom
        // border.
        return totalH - 3;
    }

    /**
     * Paints the menu page chosen by GameState.menuPage, then the two side arrow sprites. Page 1
     * shows three paragraphs, page 2 a boxed prompt with a blinking arrow, and pages 3 to 6 share
     * one layout: the menu buttons from drawSlots, a footer text and one highlighted button.
     * menuTimer counts blink frames and rotates pages 3, 4, 5, 6 and back to 3.
     */
    public static void drawScreen() {

        // drawSlots returns at once unless redrawing is set, so the flag is raised for the
        // duration of the page and cleared at the end.
        if (!GameState.redrawing) {

            GameState.redrawing = true;
        }

        if (GameState.menuPage == 1) {

            GameState.canvas.setColor(0);

            GameState.fillRect(GameState.canvas, 0, 0, 240, 320);

            GameController.drawText(25, 3,
                    GameState.textOf(69),
                    120, 20, 3);

            // Paragraph text ids step by 2: i = 0, 1, 2 read 8485, 8487 and 8489, placed at y 90,
            // 145 and 200.
            for (int i = 0; i < 3; i++) {

                String text = GameState.textOf(8485 + i * 2);

                text = ScriptInterpreter.wrapText(GameState.fonts[23], text,
                        200);

                GameController.drawText(23, 4, text, 20, 90 + i * 55, 20);
            }
        }
        else if (GameState.menuPage == 2) {

            GameState.canvas.setColor(0);

            GameState.fillRect(GameState.canvas, 0, 0, 240, 320);

            GameState.canvas.setColor(0xFFFFFF);

            GameState.fillRect(GameState.canvas, 50, 110, 50 + 90, 110 + 20);

            GameState.canvas.setColor(0);

            GameState.fillRect(GameState.canvas, 52, 112, 48 + 88, 108 + 18);

            GameController.drawText(25, 3,
                    GameState.textOf(69),
                    120, 20, 3);

            String loadTxt = "\\^" + GameState.textOf(8494) + "\\^";

            GameController.drawText(23, 4, loadTxt, 120, 40, 3);

            String text = GameState.textOf(8495);

            text = ScriptInterpreter.wrapText(GameState.fonts[23], text, 200);

            GameController.drawText(23, 4, text, 120, 250, 17);

            // Bit 9 of the millisecond clock toggles every 512 ms, so the arrow is shown for 512
            // ms and hidden for the next 512.
            boolean blink = (System.currentTimeMillis() & 512L) != 0L;

            if (blink) {

                Sprite arrow = GameState.sprites[20];

                arrow.x = 57;

                arrow.y = 210;

                GameState.sprites[20].draw();
            }
        }
        else if (GameState.menuPage == 3) {

            GameState.screenOpen = true;

            TextLogic.drawMessage(GameState.textOf(577));

            GameState.showDialog(null, GameState.textOf(585), true);

            drawSlots(true);

            GameState.canvas.setColor(0);

            String text = GameState.textOf(8537);

            text = ScriptInterpreter.wrapText(GameState.fonts[23], text, 200);

            GameState.fillRect(GameState.canvas, 0, 230, 240, 90);

            GameController.drawText(23, 4, text, 120, 250, 17);

            boolean blink = (System.currentTimeMillis() & 512L) != 0L;

            if (blink) {

                // The timer advances only on frames in the visible blink phase, so its pace
                // depends on the frame rate; once it passes menuTimerMax the page moves on and the
                // timer restarts, page 3 going to 4 and so on.
                GameState.menuTimer++;

                if (GameState.menuTimer > GameState.menuTimerMax) {

                    GameState.menuPage = GameState.menuPage + 1 >= 7 ? 1
                            : GameState.menuPage + 1;

                    GameState.menuTimer = 0;
                }

                GameState.canvas.setColor(0xFFFFFF);

                // The highlight matches drawSlots row 0: x 45 + 20 = 65 and y 35 + 10 = 45, with a
                // 1 px white rounded frame around the 110x20 fill; pages 4 to 6 use rows 1 to 3 at
                // y 75, 105 and 135.
                GameState.drawRoundRect(GameState.canvas, 64, 44,
                        111, 21);

                GameState.canvas.setColor(3107391);

                GameState.fillRect(GameState.canvas, 65, 45,
                        110, 20);

                text = GameState.textOf(581);

                GameController.drawText(23, 4, text, 120, 55, 3);
            }
        }
        else if (GameState.menuPage == 4) {

            GameState.screenOpen = true;

            TextLogic.drawMessage(GameState.textOf(577));

            GameState.showDialog(null, GameState.textOf(585), true);

            drawSlots(true);

            GameState.canvas.setColor(0);

            String text = GameState.textOf(8538);

            text = ScriptInterpreter.wrapText(GameState.fonts[23], text, 200);

            GameState.fillRect(GameState.canvas, 0, 230, 240, 90);

            GameController.drawText(23, 4, text, 120, 250, 17);

            boolean blink = (System.currentTimeMillis() & 512L) != 0L;

            if (blink) {

                GameState.menuTimer++;

                if (GameState.menuTimer > GameState.menuTimerMax) {

                    GameState.menuPage = GameState.menuPage + 1 >= 7 ? 1
                            : GameState.menuPage + 1;

                    GameState.menuTimer = 0;
                }

                GameState.canvas.setColor(0xFFFFFF);

                GameState.drawRoundRect(GameState.canvas, 64, 74,
                        111, 21);

                GameState.canvas.setColor(3107391);

                GameState.fillRect(GameState.canvas, 65, 75,
                        110, 20);

                text = GameState.textOf(580);

                GameController.drawText(23, 4, text, 120, 85, 3);
            }
        }
        else if (GameState.menuPage == 5) {

            GameState.screenOpen = true;

            TextLogic.drawMessage(GameState.textOf(577));

            GameState.showDialog(null, GameState.textOf(585), true);

            drawSlots(true);

            GameState.canvas.setColor(0);

            String text = GameState.textOf(8539);

            text = ScriptInterpreter.wrapText(GameState.fonts[23], text, 200);

            GameState.fillRect(GameState.canvas, 0, 230, 240, 90);

            GameController.drawText(23, 4, text, 120, 250, 17);

            boolean blink = (System.currentTimeMillis() & 512L) != 0L;

            if (blink) {

                GameState.menuTimer++;

                if (GameState.menuTimer > GameState.menuTimerMax) {

                    GameState.menuPage = GameState.menuPage + 1 >= 7 ? 1
                            : GameState.menuPage + 1;

                    GameState.menuTimer = 0;
                }

                GameState.canvas.setColor(0xFFFFFF);

                GameState.drawRoundRect(GameState.canvas, 64, 104,
                        111, 21);

                GameState.canvas.setColor(3107391);

                GameState.fillRect(GameState.canvas, 65, 105,
                        110, 20);

                text = GameState.textOf(579);

                GameController.drawText(23, 4, text, 120, 115, 3);
            }
        }
        else if (GameState.menuPage == 6) {

            GameState.screenOpen = true;

            TextLogic.drawMessage(GameState.textOf(577));

            GameState.showDialog(null, GameState.textOf(585), true);

            drawSlots(true);

            GameState.canvas.setColor(0);

            String text = GameState.textOf(8540);

            text = ScriptInterpreter.wrapText(GameState.fonts[23], text, 200);

            GameState.fillRect(GameState.canvas, 0, 230, 240, 90);

            GameController.drawText(23, 4, text, 120, 250, 17);

            boolean blink = (System.currentTimeMillis() & 512L) != 0L;

            if (blink) {

                GameState.menuTimer++;

                if (GameState.menuTimer > GameState.menuTimerMax) {

                    GameState.menuPage = 3;

                    GameState.menuTimer = 0;
                }

                GameState.canvas.setColor(0xFFFFFF);

                GameState.drawRoundRect(GameState.canvas, 64, 134,
                        111, 21);

                GameState.canvas.setColor(3107391);

                GameState.fillRect(GameState.canvas, 65, 135,
                        110, 20);

                text = GameState.textOf(578);

                GameController.drawText(23, 4, text, 120, 145, 3);
            }
        }

        if (GameState.redrawing) {

            GameState.redrawing = false;
        }

        // Drawn on every call, including menu pages outside 1 to 6, which draw nothing else.
        Sprite arrow = GameState.sprites[45];

        arrow.x = 222;

        arrow.y = 160;

        GameState.sprites[45].draw();

        Sprite arrow2 = GameState.sprites[41];

        arrow2.x = 12;

        arrow2.y = 160;

        GameState.sprites[41].draw();
    }

    /**
     * Draws a grid of the items whose bits 1 to 7 are set in statusA, three per row, then stores
     * the grid height in listHeight. Cells are packed because count advances only for set bits:
     * with bits 1, 3 and 4 set, bit 1 goes to x 8, bit 3 to 89 and bit 4 to 170, all at y 50.
     */
    public static void drawItems() {

        if (!GameState.screenOpen) {

            return;
        }

        // Screens outside -1..6 are skipped; drawSlots and drawResultPanel apply the same range.
        if (GameState.screenId >= 7 || GameState.screenId < -1) {

            return;
        }

        int spacing = 81;

        int cols = 3;

        int startX = 5 + 3;

        GameState.clearRect(GameState.canvas, 2, 20, 240, 270);

        int count = 0;

        int y = 0;

        for (int bit = 0; bit < 7; bit++) {

            if (!hasFlag(bit + 1)) {

                continue;
            }

            int col = count % cols;

            int row = count / cols;

            int x = startX + col * spacing;

            y = 50 + row * 105;

            GameState.canvas.setColor(5908531);

            GameState.drawRoundRect(GameState.canvas, x - 4, y - 4, 64 + 4, 64 + 4);

            // The cell at cursorCol and cursorRow is filled, gets frame 31 near its right edge and
            // uses text style 4 instead of 0.
            if (col == GameState.cursorCol && row == GameState.cursorRow) {

                GameState.canvas.setColor(5908531);

                GameState.fillRect(GameState.canvas, x - 4, y - 4, 64 + 4, 64 + 4);

                GameState.fonts[11].drawFrame(GameState.canvas, 31, x + 60 - 3, y, 0, 0, 0);
            }

            if (col == GameState.cursorCol && row == GameState.cursorRow) {

                GameState.fonts[11].drawFrame(GameState.canvas, 31, x + 60 - 3, y, 0, 0, 0);
            }

            // Labels use text ids 259 to 265, the same 258 offset used for child portraits and
            // result titles.
            String handleText = GameState.textOf(258 + bit + 1);

            int textColor = 0;

            if (col == GameState.cursorCol && row == GameState.cursorRow) {

                textColor = 4;
            }

            GameController.drawText(23, textColor, handleText, x + 60 / 2, y + 30, 3);

            count++;
        }

        // y is the top of the last drawn row, or 0 when no bit is set, so an empty grid still
        // reports 75.
        GameState.listHeight = y + 50 + 25;

        GameState.clearRect(GameState.canvas, 0, 0, 240, 320);
    }

    /**
     * Clears progress fields and saves at once; needsSave makes saveGame build a fresh 449-byte
     * buffer holding only the version, hint, music, unlock and level bytes, and saveGame clears
     * needsSave again.
     */
    static void resetGame() {

        GameState.levelId = 19;

        GameState.musicOn = false;

        GameState.needsSave = true;

        GameState.unlockBits = 0;

        GameState.strings = null;

        saveGame();
    }

    /**
     * Draws the column of menu buttons shared by pages 3 to 6 of drawScreen; previewOnly hides the
     * cursor frame and the coin badge. Runs only while redrawing is set.
     */
    public static void drawSlots(boolean previewOnly) {

        if (!GameState.redrawing) {

            return;
        }

        if (GameState.screenId >= 7 || GameState.screenId < -1) {

            return;
        }

        // (animTick >> 2) % 2 alternates the frame every four ticks: ticks 0-3 use frame 0, ticks
        // 4-7 frame 1.
        GameState.fonts[13].drawAnimFrame(
                GameState.canvas, 43,
                (GameState.animTick >> 2) % 2,
                240 / 2, 31 + 127,
                0, 0, 0);

        GameState.fonts[13].drawAnimFrame(
                GameState.canvas, 44,
                (GameState.animTick >> 2) % 2,
                240 / 2, 31,
                0, 0, 0);

        GameState.clearRect(GameState.canvas, 5, 30, 240 - 5, 320 - 5 * 17);

        int ix = 45;

        int iy = 35;

        int spacing = 30;

        int cols = 1;

        // Only the first four ids are drawn; indices 4 and 5 are skipped by the loop.
        int[] menuItems = {581, 580, 579, 578, 582, 583};

        for (int i = 0; i < menuItems.length; i++) {

            if (i == 4 || i == 5) {

                continue;
            }

            // With one column, row equals i and x stays 45, so rows sit at y 35, 65, 95 and 125
            // and their fills at y 45, 75, 105 and 135.
            int row = i / cols;

            int col = i % cols;

            int y;

            if (GameState.currentScene == 40) {

                y = iy + row * spacing;
            }
            else {

                y = iy + row * spacing;
            }

            int x = ix + col * spacing * 2;

            if (i == GameState.menuCursor && !previewOnly) {

                GameState.canvas.setColor(0xFFFFFF);

                GameState.drawRoundRect(GameState.canvas, x
                        + 20 - 1, y + 10 - 1, 110 + 1, 20 + 1);

                GameState.canvas.setColor(3107391);
            }
            else {

                GameState.canvas.setColor(5908531);
            }

            GameState.fillRect(GameState.canvas, x + 20, y + 10,
                    110, 20);

            String line = menuItems[i] == -1 ? "Error"
                    : menuItems[i] < -1 ? GameState.strings[-menuItems[i]]
                    : GameState.textOf(menuItems[i]);

            line = ScriptInterpreter.wrapText(GameState.fonts[23],
                    line, 110);

            GameController.drawText(23, 4, line,
                    x + 20 + 110 / 2, y + 20, 3);

            // The first button shows coinCount, the number of entries createEntry has linked into
            // list 4, on frame 78 at x 166.
            if (i == 0 && GameState.coinCount > 0 && !previewOnly) {

                GameState.fonts[13].drawFrame(GameState.canvas, 78,
                        x + 40 + 81, y + 10, 0, 0, 0);

                GameController.drawText(23, 0,
                        "" + GameState.coinCount,
                        x + 40 + 81, y + 10, 3);
            }
        }

        GameState.clearRect(GameState.canvas, 0, 0, 240, 320);
    }

    /**
     * Writes two record blobs, each in its own try so a failure in one does not stop the other,
     * then refreshes the screen. The first is the 449-byte settings blob that loadSave reads; the
     * second holds the entries of lists 4, 5 and 6, the whole event queue, queueIndex and
     * soundMuted.
     */
    static void saveGame() {

        try {

            byte[] data;

            // A fresh zero buffer is used after a reset or when needsSave is set; otherwise the
            // last loaded bytes are patched, so fields not written in this call keep their saved
            // values.
            if ((GameState.needsReset && GameState.saveValid)
                    || GameState.needsSave) {

                data = new byte[449];

                data[12] = (byte) GameState.levelId;
            }
            else {

                // savedData is patched in place, so the loaded copy and the written copy are the
                // same array; if both sources are null the first write throws and the catch skips
                // this blob.
                data = GameState.savedData != null ? GameState.savedData
                        : GameState.loadBlob("VAMP23");
            }

            // Version byte that loadSave requires before trusting the rest.
            data[0] = (byte) 1;

            data[7] = (byte) (GameState.hintsOn ? 1 : 0);

            // The full state is written only for a reused buffer while currentScene is 4, 14 or
            // 35; a fresh buffer, or any other scene, writes just the music and unlock bytes after
            // the version and hint bytes. Example: scene 7 with a loaded blob keeps every other
            // saved field unchanged.
            if ((GameState.needsReset && GameState.saveValid) || GameState.needsSave
                    || (GameState.currentScene != 4 && GameState.currentScene != 14
                    && GameState.currentScene != 35)) {

                // Clearing both flags makes the next call reuse the buffer.
                GameState.saveValid = false;

                GameState.needsSave = false;

                data[6] = (byte) (GameState.musicOn ? 1 : 0);

                // Big-endian: the top byte comes first; the cast keeps only the low 8 bits, so >>
                // and >>> give the same bytes here.
                data[8] = (byte) (GameState.unlockBits >> 24);

                data[9] = (byte) (GameState.unlockBits >>> 16);

                data[10] = (byte) (GameState.unlockBits >>> 8);

                data[11] = (byte) GameState.unlockBits;
            }
            else {

                data[12] = (byte) GameState.levelId;

                data[13] = (byte) (GameState.playTime >> 24);

                data[14] = (byte) (GameState.playTime >>> 16);

                data[15] = (byte) (GameState.playTime >>> 8);

                data[16] = (byte) GameState.playTime;

                data[21] = (byte) GameState.stageId;

                data[111] = (byte) GameState.mode;

                data[112] = (byte) GameState.subStage;

                data[52] = (byte) (GameState.cheatUnlocked ? 1 : 0);

                data[53] = (byte) (GameState.soundMuted ? 1 : 0);

                data[6] = (byte) (GameState.musicOn ? 1 : 0);

                data[8] = (byte) (GameState.unlockBits >> 24);

                data[9] = (byte) (GameState.unlockBits >>> 16);

                data[10] = (byte) (GameState.unlockBits >>> 8);

                data[11] = (byte) GameState.unlockBits;

                data[104] = (byte) (GameState.autoSave ? 1 : 0);

                data[105] = (byte) (Entity.flipped ? 1 : 0);

                data[106] = (byte) GameState.coinCount;

                // Bytes 107..110 hold the uid of the selected entry, or -1 in all four bytes when
                // there is none; loadSave decodes the same bytes into bestScore.
                if (GameState.selectedEntry != null) {

                    data[107] = (byte) (GameState.selectedEntry.uid >> 24);

                    data[108] = (byte) (GameState.selectedEntry.uid >>> 16);

                    data[109] = (byte) (GameState.selectedEntry.uid >>> 8);

                    data[110] = (byte) GameState.selectedEntry.uid;
                }
                else {

                    data[107] = (byte) -1;

                    data[108] = (byte) -1;

                    data[109] = (byte) -1;

                    data[110] = (byte) -1;
                }

                for (int i = 0; i < 7; i++) {

                    data[89 + i] = (byte) (GameState.stageSeen[i] ? 1 : 0);
                }

                data[22] = (byte) (GameState.counterA >> 24);

                data[23] = (byte) (GameState.counterA >>> 16);

                data[24] = (byte) (GameState.counterA >>> 8);

                data[25] = (byte) GameState.counterA;

                data[26] = (byte) (GameState.counterB >> 24);

                data[27] = (byte) (GameState.counterB >>> 16);

                data[28] = (byte) (GameState.counterB >>> 8);

                data[29] = (byte) GameState.counterB;

                data[30] = (byte) (GameState.counterC >> 24);

                data[31] = (byte) (GameState.counterC >>> 16);

                data[32] = (byte) (GameState.counterC >>> 8);

                data[33] = (byte) GameState.counterC;

                data[34] = (byte) (GameState.statusA >> 24);

                data[35] = (byte) (GameState.statusA >>> 16);

                data[36] = (byte) (GameState.statusA >>> 8);

                data[37] = (byte) GameState.statusA;

                data[38] = (byte) (GameState.statusB >> 24);

                data[39] = (byte) (GameState.statusB >>> 16);

                data[40] = (byte) (GameState.statusB >>> 8);

                data[41] = (byte) GameState.statusB;

                data[42] = (byte) (GameState.statusC >> 24);

                data[43] = (byte) (GameState.statusC >>> 16);

                data[44] = (byte) (GameState.statusC >>> 8);

                data[45] = (byte) GameState.statusC;

                data[46] = (byte) (GameState.statusD >> 24);

                data[47] = (byte) (GameState.statusD >>> 16);

                data[48] = (byte) (GameState.statusD >>> 8);

                data[49] = (byte) GameState.statusD;

                data[17] = (byte) (GameState.lastTick >> 24);

                data[18] = (byte) (GameState.lastTick >>> 16);

                data[19] = (byte) (GameState.lastTick >>> 8);

                data[20] = (byte) GameState.lastTick;

                data[96] = (byte) (Entity.frameTick >> 24);

                data[97] = (byte) (Entity.frameTick >>> 16);

                data[98] = (byte) (Entity.frameTick >>> 8);

                data[99] = (byte) Entity.frameTick;

                data[100] = (byte) (Entity.pressCount >> 24);

                data[101] = (byte) (Entity.pressCount >>> 16);

                data[102] = (byte) (Entity.pressCount >>> 8);

                data[103] = (byte) Entity.pressCount;

                data[50] = (byte) Entity.hudAlpha;

                for (int i = 0; i < 8; i++) {

                    data[57 + i * 4] = (byte) (GameState.slotValues[i] >> 24);

                    data[57 + i * 4 + 1] = (byte) (GameState.slotValues[i] >>> 16);

                    data[57 + i * 4 + 2] = (byte) (GameState.slotValues[i] >>> 8);

                    data[57 + i * 4 + 3] = (byte) GameState.slotValues[i];
                }

                for (int i = 0; i < 3; i++) {

                    for (int j = 0; j < 28; j++) {

                        data[113 + i * 112 + (j << 2)] = (byte) (GameState.grid[i][j] >> 24);

                        data[113 + i * 112 + (j << 2) + 1] = (byte) (GameState.grid[i][j] >>> 16);

                        data[113 + i * 112 + (j << 2) + 2] = (byte) (GameState.grid[i][j] >>> 8);

                        data[113 + i * 112 + (j << 2) + 3] = (byte) GameState.grid[i][j];
                    }
                }
            }

            GameState.saveBlob("VAMP23", data);
        }
        catch (Exception e) {
        }

        // The size is counted first so the array is allocated once: 12 bytes of counts, 12 per
        // entry in lists 4 and 5 and 8 in list 6, 4 per property, 1200 for the 30x10 queue, 4 for
        // queueIndex and 1 for soundMuted. Example: one list-4 entry with 17 props and empty other
        // lists gives 12 + 12 + 68 + 1200 + 5 = 1297.
        try {

            int count4 = 0;

            int count5 = 0;

            int count6 = 0;

            int totalSize = 4 + 4 + 4;

            Entity entry = Entity.entitySlots[4];

            while (entry != null) {

                totalSize += 4;

                totalSize += 4;

                totalSize += 4;

                if (entry.props != null) {

                    totalSize += entry.props.length << 2;

                    count4++;
                }

                entry = entry.nextEntity;
            }

            entry = Entity.entitySlots[5];

            while (entry != null) {

                totalSize += 4;

                totalSize += 4;

                totalSize += 4;

                if (entry.props != null) {

                    totalSize += entry.props.length << 2;

                    count5++;
                }

                entry = entry.nextEntity;
            }

            entry = Entity.entitySlots[6];

            while (entry != null) {

                totalSize += 4;

                totalSize += 4;

                if (entry.props != null) {

                    totalSize += entry.props.length << 2;

                    count6++;
                }

                entry = entry.nextEntity;
            }

            GameState.countA = count4;

            GameState.countB = count5;

            GameState.countC = count6;

            for (int i = 0; i < 30; i++) {

                for (int j = 0; j < 10; j++) {

                    totalSize += 4;
                }
            }

            totalSize += 4;

            totalSize += 1;

            byte[] header = new byte[totalSize];

            int offset = 0;

            header[0] = (byte) (count4 >> 24);

            header[1] = (byte) (count4 >>> 16);

            header[2] = (byte) (count4 >>> 8);

            header[3] = (byte) count4;

            offset += 4;

            header[4] = (byte) (count5 >> 24);

            header[5] = (byte) (count5 >>> 16);

            header[6] = (byte) (count5 >>> 8);

            header[7] = (byte) count5;

            offset += 4;

            header[8] = (byte) (count6 >> 24);

            header[9] = (byte) (count6 >>> 16);

            header[10] = (byte) (count6 >>> 8);

            header[11] = (byte) count6;

            offset += 4;

            // counter numbers entries across lists 4 and 5 in one sequence: two entries in list 4
            // get 0 and 1, and the first in list 5 gets 2; list 6 entries get no counter.
            int counter = 0;

            entry = Entity.entitySlots[4];

            while (entry != null) {

                header[offset] = (byte) (entry.uid >> 24);

                header[offset + 1] = (byte) (entry.uid >>> 16);

                header[offset + 2] = (byte) (entry.uid >>> 8);

                header[offset + 3] = (byte) entry.uid;

                offset += 4;

                header[offset] = (byte) (entry.typeId >> 24);

                header[offset + 1] = (byte) (entry.typeId >>> 16);

                header[offset + 2] = (byte) (entry.typeId >>> 8);

                header[offset + 3] = (byte) entry.typeId;

                offset += 4;

                header[offset] = (byte) (counter >> 24);

                header[offset + 1] = (byte) (counter >>> 16);

                header[offset + 2] = (byte) (counter >>> 8);

                header[offset + 3] = (byte) counter;

                offset += 4;

                counter++;

                // Exactly 17 properties are written per entry, the length createEntry allocates.
                for (int j = 0; j < 17; j++) {

                    header[offset] = (byte) (entry.props[j] >> 24);

                    header[offset + 1] = (byte) (entry.props[j] >>> 16);

                    header[offset + 2] = (byte) (entry.props[j] >>> 8);

                    header[offset + 3] = (byte) entry.props[j];

                    offset += 4;
                }

                entry = entry.nextEntity;
            }

            entry = Entity.entitySlots[5];

            while (entry != null) {

                header[offset] = (byte) (entry.uid >> 24);

                header[offset + 1] = (byte) (entry.uid >>> 16);

                header[offset + 2] = (byte) (entry.uid >>> 8);

                header[offset + 3] = (byte) entry.uid;

                offset += 4;

                header[offset] = (byte) (entry.typeId >> 24);

                header[offset + 1] = (byte) (entry.typeId >>> 16);

                header[offset + 2] = (byte) (entry.typeId >>> 8);

                header[offset + 3] = (byte) entry.typeId;

                offset += 4;

                header[offset] = (byte) (counter >> 24);

                header[offset + 1] = (byte) (counter >>> 16);

                header[offset + 2] = (byte) (counter >>> 8);

                header[offset + 3] = (byte) counter;

                offset += 4;

                counter++;

                for (int j = 0; j < 17; j++) {

                    header[offset] = (byte) (entry.props[j] >> 24);

                    header[offset + 1] = (byte) (entry.props[j] >>> 16);

                    header[offset + 2] = (byte) (entry.props[j] >>> 8);

                    header[offset + 3] = (byte) entry.props[j];

                    offset += 4;
                }

                entry = entry.nextEntity;
            }

            entry = Entity.entitySlots[6];

            while (entry != null) {

                header[offset] = (byte) (entry.uid >> 24);

                header[offset + 1] = (byte) (entry.uid >>> 16);

                header[offset + 2] = (byte) (entry.uid >>> 8);

                header[offset + 3] = (byte) entry.uid;

                offset += 4;

                header[offset] = (byte) (entry.typeId >> 24);

                header[offset + 1] = (byte) (entry.typeId >>> 16);

                header[offset + 2] = (byte) (entry.typeId >>> 8);

                header[offset + 3] = (byte) entry.typeId;

                offset += 4;

                // Only the first four properties of a list-6 entry are written.
                for (int i = 0; i < 4; i++) {

                    header[offset] = (byte) (entry.props[i] >> 24);

                    header[offset + 1] = (byte) (entry.props[i] >>> 16);

                    header[offset + 2] = (byte) (entry.props[i] >>> 8);

                    header[offset + 3] = (byte) entry.props[i];

                    offset += 4;
                }

                entry = entry.nextEntity;
            }

            // An absent queue is replaced by a zero-filled 30x10 array, which stays in GameState
            // after saving.
            if (GameState.eventQueue == null) {

                GameState.eventQueue = new int[30][10];
            }

            for (int i = 0; i < 30; i++) {

                for (int j = 0; j < 10; j++) {

                    header[offset] = (byte) (GameState.eventQueue[i][j] >> 24);

                    header[offset + 1] = (byte) (GameState.eventQueue[i][j] >>> 16);

                    header[offset + 2] = (byte) (GameState.eventQueue[i][j] >>> 8);

                    header[offset + 3] = (byte) GameState.eventQueue[i][j];

                    offset += 4;
                }
            }

            header[offset] = (byte) (GameState.queueIndex >> 24);

            header[offset + 1] = (byte) (GameState.queueIndex >>> 16);

            header[offset + 2] = (byte) (GameState.queueIndex >>> 8);

            header[offset + 3] = (byte) GameState.queueIndex;

            offset += 4;

            // The last byte, the trailing 1 counted in totalSize, holds soundMuted.
            header[offset] = (byte) (GameState.soundMuted ? 1 : 0);

            GameState.saveBlob("VAMP23MS", header);
        }
        catch (Exception ex) {
        }

        // Runs after both blobs whether or not either write failed.
        GameState.refreshScreen();
    }

    /**
     * Lays out one entity list in the panel between y 148 and 275, drawing at most two rows and
     * measuring others, then draws the scroll arrows. On screen 1 the selected entry comes first,
     * and only leading entries of typeId -16 count. Row heights from drawEntry update listHeight,
     * heightA for the row at selectedIndex, heightB for the row just before it, and the wide and
     * scaleItems pair. With drawArrows true the layout is skipped and only the arrows are handled.
     */
    public static void drawEntryList(int listId, int x1, int y1,
            boolean drawArrows) {

        if (!GameState.screenOpen) {

            return;
        }

        GameState.canvas.setColor(5908531);

        GameState.clearRect(GameState.canvas, 0, 148,
                240, 127);

        int idx = 0;

        int y = 148;

        // The list is laid out only when drawArrows is false, so drawEntry always receives
        // indented false from here.
        if (!drawArrows) {

            y += GameState.scrollY;

            GameState.listHeight = 0;

            Entity entry = Entity.entitySlots[listId];

            GameState.itemCount = 0;

            // itemCount counts the selected entry once on screen 1, then every leading -16 entry
            // except it, stopping at the first entity of another type.
            if (GameState.screenId == 1 && GameState.selectedEntry != null) {

                GameState.itemCount++;
            }

            while (entry != null && entry.typeId == -16) {

                if (entry != GameState.selectedEntry) {

                    GameState.itemCount++;
                }

                entry = entry.nextEntity;
            }

            entry = Entity.entitySlots[listId];

            int drawn = 0;

            if (GameState.screenId == 1 && GameState.selectedEntry != null) {

                if (GameState.selectedIndex == 0) {

                    GameState.highlightActive = true;
                }

                int rowH;

                // Rows whose top is above y 138 are measured but not drawn, so listHeight still
                // includes them.
                if (y >= 148 - 10) {

                    rowH = drawEntry(GameState.selectedEntry, 0, y, listId,
                            true, drawArrows);

                    drawn++;

                    if (GameState.itemCount > 1 && GameState.selectedIndex != 0) {

                        GameState.sprites[43].draw();
                    }

                    if (GameState.itemCount > 1 && GameState.selectedIndex != 0) {

                        GameState.sprites[44].draw();
                    }
                }
                else {

                    rowH = drawEntry(GameState.selectedEntry, 0, y, listId,
                            false, false);
                }

                y += rowH;

                GameState.listHeight += rowH;

                if (GameState.selectedIndex == 0) {

                    GameState.heightA = rowH;
                }

                if (GameState.selectedIndex == 1) {

                    GameState.heightB = rowH;
                }

                GameState.highlightActive = false;

                idx++;
            }

            while (entry != null) {

                if (entry.typeId != -16) {

                    // The first entity of another type ends the method at once, skipping the clear
                    // and arrow drawing at the end.
                    return;
                }

                // Once two rows have been drawn, later entries are neither measured nor added to
                // listHeight or idx.
                if (entry != GameState.selectedEntry && drawn < 2) {

                    if (GameState.selectedIndex == idx) {

                        GameState.highlightActive = true;
                    }

                    int rowH;

                    if (y >= 148 - 10) {

                        // While wide is set, drawn rows are shifted up by 50 px per scaleLevel.
                        rowH = drawEntry(entry, 0,
                                y - (GameState.wide ? 50 * GameState.scaleLevel : 0),
                                listId, true, drawArrows);

                        drawn++;
                    }
                    else {

                        rowH = drawEntry(entry, 0, y, listId, false, false);
                    }

                    if (GameState.selectedIndex == idx) {

                        GameState.heightA = rowH;

                        // scaleItems is the selected row's height in whole 50 px steps, e.g. 130
                        // gives 2; a height above 100 sets wide for the next call.
                        GameState.scaleItems = rowH / 50;

                        if (GameState.heightA > 100) {

                            GameState.wide = true;
                        }
                        else {

                            GameState.wide = false;
                        }
                    }
                    else if (GameState.selectedIndex == idx + 1) {

                        GameState.heightB = rowH;
                    }

                    GameState.highlightActive = false;

                    idx++;

                    y += rowH;

                    GameState.listHeight += rowH;
                }

                entry = entry.nextEntity;
            }
        }

        GameState.canvas.setColor(5908531);

        GameState.clearRect(GameState.canvas, 0, 0, 240, 320);

        // Arrow 43 shows unless the selection is the last counted row, idx - 1; arrow 44 shows
        // unless it is the first.
        if (GameState.itemCount > 1 && GameState.selectedIndex != idx - 1) {

            GameState.sprites[43].draw();
        }

        if (GameState.itemCount > 1 && GameState.selectedIndex != 0) {

            // On screens 1 and 2 arrow 44 is drawn at y 115 or 135 respectively and then put back
            // at (120, 135) for other callers.
            if (GameState.screenId == 1 || GameState.screenId == 2) {

                GameState.sprites[44].x = 120;

                GameState.sprites[44].y = 115
                        + (GameState.screenId == 2 ? 20 : 0);
            }

            GameState.sprites[44].draw();

            GameState.sprites[44].x = 120;

            GameState.sprites[44].y = 135;
        }
    }

    /**
     * Builds a list entry of typeId -16 with 17 properties: type in 0, name in 1, left reference
     * in 2, value in 3, up to five child ids in 4 to 8, button positions in 10 to 13 starting at
     * -1, and two flags in 14 and 15. Type 0 and 5 entries go to list 5 and every other type to
     * list 4, which also bumps coinCount. Type 5 appends its value text to strings[1]; type 8
     * becomes the selected entry.
     */
    public static Entity createEntry(
            int type, int value, int name, int left,
            int right1, int right2, int right3, int right4, int right5) {

        Entity entry = new Entity();

        entry.props = new int[17];

        entry.props[0] = type;

        entry.props[3] = value;

        // Name and left references pass through lookupId, while the value is stored unchanged; -1
        // stays -1.
        entry.props[2] = left == -1 ? -1 : lookupId(left);

        entry.props[1] = name == -1 ? -1 : lookupId(name);

        entry.props[4] = right1;

        entry.props[5] = right2;

        entry.props[6] = right3;

        entry.props[7] = right4;

        entry.props[8] = right5;

        entry.props[9] = 0;

        entry.props[10] = -1;

        entry.props[11] = -1;

        entry.props[12] = -1;

        entry.props[13] = -1;

        entry.props[14] = 0;

        entry.props[15] = 0;

        // Pick the next free id counting downwards
        while (EntityUpdater.findById(--Entity.farThreshold) != null) {
        }

        // farThreshold keeps the id just taken, so the next search starts below it: with threshold
        // -100 and id -101 in use, the new uid is -102.
        entry.uid = Entity.farThreshold;

        entry.typeId = -16;

        int slot = 4;

        // Reading the type back from props[0] gives the same value as the parameter.
        type = entry.props[0];

        if (type == 0) {

            slot = 5;
        }
        else if (type == 5) {

            slot = 5;

            // After resetState or resetGame the table is null, so it is rebuilt with two empty
            // leading slots.
            if (GameState.strings == null) {

                GameState.strings = new String[300];

                GameState.strings[0] = "";

                GameState.strings[1] = "";
            }

            // strings[1] collects type 5 values as a list: once it has at least 2 characters a ",
            // " separator precedes the new text, so "Ab" and value "Cd" give "Ab, Cd"; a shorter
            // slot gets the text appended directly.
            if (GameState.strings[1] != "" && GameState.strings[1].length() >= 2) {

                StringBuffer buffer = new StringBuffer();

                String[] strings = GameState.strings;

                int idx = 1;

                value = entry.props[3];

                strings[idx] = buffer.append(strings[idx]).append(", ").append(value == -1 ? "Error" : value < -1 ? GameState.strings[-value] : GameState.textOf(value)).toString();
            }
            else {

                StringBuffer buffer = new StringBuffer();

                String[] strings = GameState.strings;

                int idx = 1;

                value = entry.props[3];

                strings[idx] = buffer.append(strings[idx]).append(value == -1 ? "Error" : value < -1 ? GameState.strings[-value] : GameState.textOf(value)).toString();
            }
        }
        else if (type == 8) {

            GameState.selectedEntry = entry;
        }

        type = entry.props[0];

        // Types 2, 3 and 0 set both flags, type 1 sets only props[15], and other types keep 0.
        if (type == 2 || type == 3) {

            entry.props[14] = 1;

            entry.props[15] = 1;
        }
        else if (type == 0) {

            entry.props[14] = 1;

            entry.props[15] = 1;
        }
        else if (type == 1) {

            entry.props[15] = 1;
        }

        if (slot == 4) {

            GameState.coinCount++;
        }

        // Linking into the list makes the entry visible to drawEntryList, drawItemList and the
        // next saveGame.
        EntityUpdater.linkObject(entry, slot);

        return entry;
    }

    /**
     * Returns true only for scenes 38, 36, 6, 10, 8, 35 and 3.
     */
    public static boolean isOverlayState() {

        if (GameState.currentScene != 38 && GameState.currentScene != 36
                && GameState.currentScene != 6 && GameState.currentScene != 10
                && GameState.currentScene != 8 && GameState.currentScene != 35
                && GameState.currentScene != 3) {

            return false;
        }

        return true;
    }

    /**
     * Sets a bit of unlockBits, which saveGame writes at bytes 8..11; bits outside 0..7 give mask
     * 0 and change nothing.
     */
    public static void setDbFlag(int bit) {

        int mask = checkedBitMask(bit);

        GameState.unlockBits |= mask;
    }

    /**
     * Maps the current stage to one of seven slots, marks that slot seen, and draws a label tab
     * for every seen slot, the current one blinking. Stages 0-4 map to slot 0, 5-7 to 1, 8-10 to
     * 3, 11 to 4, 12-13 to 5, 14 and 18 to 2, 15 to 6 and 16-17 to 4; stage 9 gives slot 3. Stage
     * -1, the resetState default, matches no slot.
     */
    public static void drawSlotRows() {

        int slotIndex = -1;

        if (GameState.stageId > -1 && GameState.stageId <= 18) {

            if (GameState.stageId <= 4) {

                slotIndex = 0;
            }
            else if (GameState.stageId <= 7) {

                slotIndex = 1;
            }
            else if (GameState.stageId <= 10) {

                slotIndex = 3;
            }
            else if (GameState.stageId <= 11) {

                slotIndex = 4;
            }
            else if (GameState.stageId <= 13) {

                slotIndex = 5;
            }
            else if (GameState.stageId <= 14 || GameState.stageId == 18) {

                slotIndex = 2;
            }
            else if (GameState.stageId <= 15) {

                slotIndex = 6;
            }
            else if (GameState.stageId <= 17) {

                slotIndex = 4;
            }
        }

        // Same mapping as above, recording the slot in stageSeen so saveGame stores it at bytes
        // 89..95.
        if (GameState.stageId > -1 && GameState.stageId <= 18) {

            if (GameState.stageId <= 4) {

                GameState.stageSeen[0] = true;
            }
            else if (GameState.stageId <= 7) {

                GameState.stageSeen[1] = true;
            }
            else if (GameState.stageId <= 10) {

                GameState.stageSeen[3] = true;
            }
            else if (GameState.stageId <= 11) {

                GameState.stageSeen[4] = true;
            }
            else if (GameState.stageId <= 13) {

                GameState.stageSeen[5] = true;
            }
            else if (GameState.stageId <= 14 || GameState.stageId == 18) {

                GameState.stageSeen[2] = true;
            }
            else if (GameState.stageId <= 15) {

                GameState.stageSeen[6] = true;
            }
            else if (GameState.stageId <= 17) {

                GameState.stageSeen[4] = true;
            }
        }

        for (int i = 0; i < 7; i++) {

            if (GameState.stageSeen[i]) {

                // Slot 6 also draws frame 4 of sheet 26 at (145, 200).
                if (i == 6) {

                    GameState.fonts[26].drawFrame(GameState.canvas, 4, 145, 200, 0, 0, 0);
                }

                // Tab geometry comes from the label width: a 40 px label gives textWidth 45, a
                // background 52 px wide starting 6 px left of rectX, and end caps at rectX and
                // rectX + 45.
                int rectX = GameState.slotBounds[i][0] - 5;

                // Slot labels are text ids 448 to 454.
                int strIdx = i + 448;

                String label = strIdx == -1 ? "Error"
                        : strIdx < -1 ? GameState.strings[-strIdx]
                        : GameState.textOf(strIdx);

                GameState.fonts[23].measure(label, null);

                int textWidth = FontSheet.lastWidth + 5;

                int rectY = GameState.slotBounds[i][1];

                int shadowY = rectY;

                GameState.canvas.setColor(4331276);

                int rectW = textWidth + 7;

                int leftX = rectX - 6;

                GameState.fillRect(GameState.canvas, leftX, shadowY, rectW, 25);

                shadowY++;

                // The current slot uses frames 6 and 8 and brighter stripes during the visible 512
                // ms blink phase unless blinkOff is set; every other case uses frames 9 and 10.
                if (i == slotIndex && (System.currentTimeMillis() & 512L) != 0L && !GameState.blinkOff) {

                    GameState.fonts[26].drawFrame(GameState.canvas, 6, rectX, rectY, 0, 0, 0);

                    GameState.fonts[26].drawFrame(GameState.canvas, 8, rectX + textWidth, rectY, 0, 0, 0);
                }
                else {

                    GameState.fonts[26].drawFrame(GameState.canvas, 9, rectX, rectY, 0, 0, 0);

                    GameState.fonts[26].drawFrame(GameState.canvas, 10, rectX + textWidth, rectY, 0, 0, 0);
                }

                if (i == slotIndex && (System.currentTimeMillis() & 512L) != 0L && !GameState.blinkOff) {

                    GameState.canvas.setColor(6958617);

                    GameState.fillRect(GameState.canvas, leftX - 5, shadowY, rectW + 15, 4);

                    GameState.canvas.setColor(5645075);

                    GameState.fillRect(GameState.canvas, rectX - 5, shadowY, textWidth + 15, 0);
                }
                else {

                    GameState.canvas.setColor(11088135);

                    GameState.fillRect(GameState.canvas, leftX, shadowY, rectW, 4);

                    GameState.canvas.setColor(9382410);

                    GameState.fillRect(GameState.canvas, rectX, shadowY, textWidth, 0);
                }

                shadowY += 5;

                GameState.canvas.setColor(16247225);

                GameState.fillRect(GameState.canvas, leftX, shadowY, rectW, 17);

                GameState.canvas.setColor(11640416);

                GameState.fillRect(GameState.canvas, leftX, shadowY, rectW, 2);

                // The label is drawn half a textWidth right of rectX and 14 px below rectY.
                GameController.drawText(23, 6, label,
                        rectX + (textWidth >> 1), (rectY + 2) + 12,
                        3);
            }
        }
    }

    /**
     * Ids outside 1024..8191, including -1 and negative runtime-string refs, pass through
     * unchanged, so 500 stays 500; an id inside that range is turned into its text via textOf and
     * then into the index lookupIndex returns for that text.
     */
    public static int lookupId(int refId) {

        if (refId < 1024 || refId > 8191) {

            return refId;
        }

        String name = refId == -1 ? "Error"
                : refId < -1 ? GameState.strings[-refId]
                : GameState.textOf(refId);

        return GameState.lookupIndex(name);
    }

    /**
     * Measures every leading -16 entry of a list without drawing, the selected entry first on
     * screen 1, to set listHeight; y starts at 25 + scrollY and the 5 px margin is used. Unlike
     * drawEntryList it has no two-row limit.
     */
    public static void drawItemList(int listId, int x1, int y1) {

        int y = 25 + GameState.scrollY;

        GameState.clearRect(GameState.canvas, 0, 25 + 5,
                240, 320);

        GameState.listHeight = 0;

        Entity entry = Entity.entitySlots[listId];

        if (GameState.screenId == 1 && GameState.selectedEntry != null) {

            int rowH = drawEntry(GameState.selectedEntry, 5, y, listId, false, false);

            y += rowH;

            GameState.listHeight += rowH;
        }

        while (entry != null) {

            if (entry.typeId != -16) {

                break;
            }

            if (entry != GameState.selectedEntry) {

                int rowH = drawEntry(entry, 5, y, listId, false, false);

                y += rowH;

                GameState.listHeight += rowH;
            }

            entry = entry.nextEntity;
        }
    }

    /**
     * Copies the x and y of the first three anchors into anchorPos pairs, e.g. anchor 1 into
     * anchorPos[2] and [3]; further anchors are read but not stored.
     */
    public static void copyLayout() {

        for (int i = 0; i < AnchorTable.anchors.length; i++) {

            int ax = AnchorTable.anchors[i][0];

            int ay = AnchorTable.anchors[i][1];

            if (i == 0) {

                GameState.anchorPos[0] = ax;

                GameState.anchorPos[1] = ay;
            }
            else if (i == 1) {

                GameState.anchorPos[2] = ax;

                GameState.anchorPos[3] = ay;
            }
            else if (i == 2) {

                GameState.anchorPos[4] = ax;

                GameState.anchorPos[5] = ay;
            }
        }
    }

    /**
     * Restores the defaults used when no valid settings blob exists; strings is dropped so
     * createEntry rebuilds it, and ScriptInterpreter is reset last.
     */
    public static void resetState() {

        GameState.levelId = 19;

        GameState.stageId = -1;

        GameState.startIndex = 1;

        GameState.selectedId = 14;

        GameState.startState = GameState.initLevel;

        GameState.loaded = false;

        GameState.fullScreen = false;

        GameState.strings = null;

        ScriptInterpreter.reset();
    }

    /**
     * Stores one event in the first free queue row, one whose column 0 is -1; when all 30 rows are
     * taken the event is dropped. Columns 2 and 3 go through lookupId, column 4 is the timer
     * updateBattle counts down, and columns 5 to 9 hold up to five operands from makeOperand, each
     * built from a triple of parameters.
     */
    public static void addEntry(
            int eventType, int start, int delay, int chance,
            int par1, int par2, int par3, int par4, int par5,
            int par6, int par7, int par8, int par9, int par10, int par11,
            int par12, int par13, int par14, int par15, int par16) {

        for (int i = 0; i < 30; i++) {

            if (GameState.eventQueue[i][0] == -1) {

                GameState.eventQueue[i][0] = eventType;

                GameState.eventQueue[i][1] = start;

                GameState.eventQueue[i][2] = delay == -1 ? -1 : lookupId(delay);

                GameState.eventQueue[i][3] = chance == -1 ? -1 : lookupId(chance);

                // Values above 100 are used as they stand and smaller ones are multiplied by 1000:
                // 5 becomes 5000 while 250 stays 250.
                GameState.eventQueue[i][4] = (par1 > 100) ? par1 : par1 * 1000;

                // Operands chain: a triple is used only when every earlier one was, so the first
                // -1 leader ends the list and later columns keep what the row already held.
                if (par2 != -1) {

                    GameState.eventQueue[i][5] = GameState.makeOperand(par2, par3, par4, false);

                    if (par5 != -1) {

                        GameState.eventQueue[i][6] = GameState.makeOperand(par5, par6, par7, false);

                        if (par8 != -1) {

                            GameState.eventQueue[i][7] = GameState.makeOperand(par8, par9, par10, false);

                            if (par11 != -1) {

                                GameState.eventQueue[i][8] = GameState.makeOperand(par11, par12, par13, false);

                                if (par14 != -1) {

                                    GameState.eventQueue[i][9] = GameState.makeOperand(par14, par15, par16, false);
                                }
                            }
                        }
                    }
                }
                // Leaves the search after filling one row.
                break;
            }
        }
    }

    /**
     * Maps rank to a text offset: rank 0 gives 0, ranks 1-3 give 2, 4-5 give 4 and 6 or more give
     * 5; a negative rank gives 2. drawResultPanel adds it to its text ids.
     */
    static int getSkillBonus() {

        int bonus;

        if (GameState.rank == 0) {

            bonus = 0;
        }
        else {

            bonus = 2;

            if (GameState.rank > 3) {

                bonus += 2;
            }

            if (GameState.rank > 5) {

                ++bonus;
            }
        }

        return bonus;
    }

    /**
     * Bits 0..7 give 1 << bit, e.g. 5 gives 32; any other value gives 0, so callers silently
     * ignore out-of-range bits.
     */
    static int bitMask(int bit) {

        if (bit < 0 || bit > 7) {

            return 0;
        }

        return 1 << bit;
    }

    /**
     * Only types 0, 3 and 5 can have this flag, stored in statusC; drawResultPanel reads it as
     * rating 1.
     */
    public static boolean hasExtraFlag(int typeId) {

        if (!isSpecialType(typeId)) {

            return false;
        }

        int mask = bitMask(typeId);

        if ((GameState.statusC & mask) != 0) {

            return true;
        }

        return false;
    }

    /**
     * Clears two of the counters skipRecord updates; skipOps is left as it is.
     */
    static void resetCounters() {

        GameState.skipCount = 0;

        GameState.skipBytes = 0;
    }

    /**
     * Sets a bit of statusA, which hasFlag and drawItems read and saveGame stores at bytes 34..37.
     */
    public static void setStatusFlag(int bit) {

        int mask = bitMask(bit);

        GameState.statusA |= mask;
    }

    /**
     * Same test on statusD; drawResultPanel gives it precedence over hasExtraFlag as rating 2.
     */
    public static boolean hasOtherFlag(int typeId) {

        if (!isSpecialType(typeId)) {

            return false;
        }

        int mask = bitMask(typeId);

        if ((GameState.statusD & mask) != 0) {

            return true;
        }

        return false;
    }

    /**
     * Same range as bitMask: bits 0..7 only.
     */
    static int checkedBitMask(int bit) {

        if (bit < 0 || bit >= 8) {

            return 0;
        }

        return 1 << bit;
    }

    /**
     * Walks a run of op bytes of value 101 or more starting at offset and returns the index of the
     * first byte below 101, or, once the end of the record is reached, wherever the last skip left
     * offset. Op 101 is followed by 2 bytes, a length and that many bytes; any other op by a
     * length and twice that many bytes. The global counters total what was skipped.
     */
    static int skipRecord(byte[] record, int offset) {

        boolean running = true;

        while (running && offset < record.length) {

            int op = GameState.readByte(record, offset) & 0xFF;

            offset++;

            if (op < 101) {

                running = false;

                // Stepping back leaves the op byte below 101 unread, so the return value points at
                // it. Example: bytes 101, a, b, 3, x, y, z, 50 from offset 0 return 7.
                offset--;
            }
            else {

                if (op == 101) {

                    offset += 2;
                }

                int len = GameState.readByte(record, offset) & 0xFF;

                offset++;

                if (op == 101) {

                    GameState.skipCount++;

                    offset += len;
                }
                else if (op == 153) {

                    GameState.skipOps++;

                    // Counts the op and length bytes plus two bytes per unit: length 2 adds 6.
                    GameState.skipBytes += (len << 1) + 2;

                    offset += len << 1;
                }
                else {

                    GameState.skipBytes += (len << 1) + 2;

                    offset += len << 1;
                }
            }
        }

        return offset;
    }

    /**
     * Restores positions and properties of the loaded entities and game objects from a blob, in
     * array order, skipping null slots. Entity records hold uid, worldX, worldY, layer, an active
     * byte and props.length integers; object records hold uid, worldX, worldY and their property
     * integers. The writer of this blob must use the same order and property counts.
     */
    static void loadObjects() {

        try {

            byte[] data = GameState.loadBlob("VAMP23OD");

            if (data == null) {

                return;
            }

            int offset = 0;

            for (int i = 0; i < GameState.entities.length; i++) {

                if (GameState.entities[i] == null) {

                    continue;
                }

                int uid = ((data[offset] & 0xFF) << 24)
                        | ((data[offset + 1] & 0xFF) << 16)
                        | ((data[offset + 2] & 0xFF) << 8)
                        | (data[offset + 3] & 0xFF);

                // A uid that differs from the slot's ends the restore, leaving earlier slots
                // restored and later ones untouched.
                if (GameState.entities[i].uid != uid) {

                    new StringBuffer().append(i).append("  RMS Object Data is not aligned");

                    return;
                }

                offset += 4;

                // Type 6 entities have their collision flags cleared before the active byte is
                // read, and set again if the entity turns out inactive.
                if (GameState.entities[i].typeId == 6) {

                    GameController.setCollisionFlags(GameState.entities[i], false);
                }

                GameState.entities[i].worldX = ((data[offset] & 0xFF) << 24)
                        | ((data[offset + 1] & 0xFF) << 16)
                        | ((data[offset + 2] & 0xFF) << 8)
                        | (data[offset + 3] & 0xFF);

                offset += 4;

                GameState.entities[i].worldY = ((data[offset] & 0xFF) << 24)
                        | ((data[offset + 1] & 0xFF) << 16)
                        | ((data[offset + 2] & 0xFF) << 8)
                        | (data[offset + 3] & 0xFF);

                offset += 4;

                GameState.entities[i].layer = ((data[offset] & 0xFF) << 24)
                        | ((data[offset + 1] & 0xFF) << 16)
                        | ((data[offset + 2] & 0xFF) << 8)
                        | (data[offset + 3] & 0xFF);

                offset += 4;

                GameState.entities[i].active = data[offset] == 1;

                offset++;

                if (!GameState.entities[i].active) {

                    GameController.setCollisionFlags(GameState.entities[i], true);
                }

                if (GameState.entities[i].props != null) {

                    for (int j = 0; j < GameState.entities[i].props.length; j++) {

                        GameState.entities[i].props[j] = ((data[offset] & 0xFF) << 24)
                                | ((data[offset + 1] & 0xFF) << 16)
                                | ((data[offset + 2] & 0xFF) << 8)
                                | (data[offset + 3] & 0xFF);

                        offset += 4;
                    }
                }

                // Type 2 entities rebuild their sprite when the saved subtype in props[43]
                // differs; updateScreenPos runs first so the new sprite starts at the current
                // screen position, and updateState runs before the animation is chosen from
                // spriteTable.
                if (GameState.entities[i].typeId == 2) {

                    if (GameState.entities[i].subtype != GameState.entities[i].props[43]) {

                        GameState.entities[i].subtype = GameState.entities[i].props[43];

                        GameState.entities[i].updateScreenPos();

                        GameState.entities[i].sprite = new Sprite(GameState.spriteSet[GameState.entities[i].props[43]],
                                GameState.entities[i].screenX, GameState.entities[i].screenY);

                        EntityUpdater.updateState(GameState.entities[i]);

                        GameState.entities[i].sprite.setAnim(Entity.spriteTable[GameState.entities[i].spriteRow][GameState.entities[i].variant], -1);
                    }

                    if (GameState.entities[i].facing != GameState.entities[i].props[2]) {

                        GameState.entities[i].facing = GameState.entities[i].props[2];
                    }

                    // A changed sprite row selects a new animation on the existing sprite.
                    if (GameState.entities[i].spriteRow != GameState.entities[i].props[0]) {

                        GameState.entities[i].spriteRow = GameState.entities[i].props[0];

                        GameState.entities[i].sprite.setAnim(Entity.spriteTable[GameState.entities[i].spriteRow][GameState.entities[i].variant], -1);
                    }
                }
            }

            for (int i = 0; i < GameState.gameObjects.length; i++) {

                if (GameState.gameObjects[i] == null) {

                    continue;
                }

                int uid = ((data[offset] & 0xFF) << 24)
                        | ((data[offset + 1] & 0xFF) << 16)
                        | ((data[offset + 2] & 0xFF) << 8)
                        | (data[offset + 3] & 0xFF);

                if (GameState.gameObjects[i].uid != uid) {

                    return;
                }

                offset += 4;

                GameState.gameObjects[i].worldX = ((data[offset] & 0xFF) << 24)
                        | ((data[offset + 1] & 0xFF) << 16)
                        | ((data[offset + 2] & 0xFF) << 8)
                        | (data[offset + 3] & 0xFF);

                offset += 4;

                GameState.gameObjects[i].worldY = ((data[offset] & 0xFF) << 24)
                        | ((data[offset + 1] & 0xFF) << 16)
                        | ((data[offset + 2] & 0xFF) << 8)
                        | (data[offset + 3] & 0xFF);

                offset += 4;

                if (GameState.gameObjects[i].props != null) {

                    for (int j = 0; j < GameState.gameObjects[i].props.length; j++) {

                        GameState.gameObjects[i].props[j] = ((data[offset] & 0xFF) << 24)
                                | ((data[offset + 1] & 0xFF) << 16)
                                | ((data[offset + 2] & 0xFF) << 8)
                                | (data[offset + 3] & 0xFF);

                        offset += 4;
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Draws the title for an item, text 258 + itemId, and optionally up to three rank lines whose
     * text ids depend on GameState.rank, getSkillBonus and the item's flags. Placement depends on
     * screenId: screens 1 and 2 start near the top and others lower, screen 3 gets no title, and
     * screen 2 gets no third line.
     */
    public static void drawResultPanel(boolean drawBackground, int itemId, boolean showStats,
            boolean extra) {

        if (!GameState.screenOpen) {

            return;
        }

        if (GameState.screenId >= 7 || GameState.screenId < -1) {

            return;
        }

        GameState.clearRect(GameState.canvas, 0, 0, 240, 320);

        if (drawBackground) {

            GameState.canvas.setColor(3872801);

            GameState.fillRect(GameState.canvas, 0, 30, 240, 320 - 30);
        }

        GameState.clearRect(GameState.canvas, 0, 30, 240, 320);

        GameState.clearRect(GameState.canvas, 0, 0, 240, 320);

        int titleRef = itemId + 258;

        String text = titleRef == -1 ? "Error"
                : titleRef < -1 ? GameState.strings[-titleRef]
                : GameState.textOf(titleRef);

        if (GameState.screenId != 3) {

            if (GameState.screenId != 2 && GameState.screenId != 1) {

                GameController.drawText(25, 3, text, 5, 175, 0);
            }
            else {

                GameController.drawText(25, 3, text, 5, 35, 0);
            }
        }

        int textY;

        // Text starts at y 40 on screens 1 and 2 and at 170 on the rest.
        if (GameState.screenId != 2 && GameState.screenId != 1) {

            if (GameState.screenId != 0 && GameState.screenId != 3) {

                textY = 170;
            }
            else {

                textY = 170;
            }
        }
        else {

            textY = 40;
        }

        GameState.dim = false;

        if (showStats) {

            int bonus = getSkillBonus();

            text = GameState.textOf(588);

            text = text + ": ";

            // Ids step by 9 per rank: rank 4 has bonus 4, giving 596 + 4 + 36 = 636 for the first
            // line and 637 for the second.
            int ref = bonus + 596 + 9 * GameState.rank;

            text += ref == -1 ? "Error"
                    : ref < -1 ? GameState.strings[-ref]
                    : GameState.textOf(ref);

            text = ScriptInterpreter.wrapText(GameState.fonts[23], text, 240 - 5);

            if (GameState.screenId != 2 && GameState.screenId != 1) {

                if (GameState.screenId == 0 || GameState.screenId == 3) {

                    if (GameState.screenId == 0) {

                        // Screen 0 starts 20 px lower and screens 1 and 2 start 10 px lower, at
                        // 190 and 50.
                        textY += 20;
                    }

                    GameController.drawText(23, 0, text, 5, textY, 0);
                }
                else {

                    GameController.drawText(23, 0, text, 5, textY, 0);
                }
            }
            else {

                textY += 10;

                GameController.drawText(23, 0, text, 5, textY, 0);
            }

            GameState.fonts[23].measure(text, null);

            // Each line advances by its measured height plus 5.
            textY += FontSheet.lastHeight + 5;

            text = GameState.textOf(589);

            text = text + ": ";

            ref = bonus + 597 + 9 * GameState.rank;

            text += ref == -1 ? "Error"
                    : ref < -1 ? GameState.strings[-ref]
                    : GameState.textOf(ref);

            text = ScriptInterpreter.wrapText(GameState.fonts[23], text, 240 - 5);

            if (GameState.screenId != 2 && GameState.screenId != 1) {

                if (GameState.screenId != 0 && GameState.screenId != 3) {

                    GameController.drawText(23, 0, text, 5, textY, 0);
                }
                else {

                    GameController.drawText(23, 0, text, 5, textY, 0);
                }
            }
            else {

                GameController.drawText(23, 0, text, 5, textY, 0);
            }

            GameState.fonts[23].measure(text, null);

            textY += FontSheet.lastHeight + 5;

            // Rating 0, 1 or 2 shifts the third line's text id; hasOtherFlag overrides
            // hasExtraFlag when both are set.
            int rating = 0;

            if (hasExtraFlag(itemId)) {

                rating = 1;
            }

            if (hasOtherFlag(itemId)) {

                rating = 2;
            }

            if (GameState.screenId != 2) {

                text = GameState.textOf(591);

                text = text + ": ";

                ref = rating + 599 + bonus + 9 * GameState.rank;

                text += ref == -1 ? "Error"
                        : ref < -1 ? GameState.strings[-ref]
                        : GameState.textOf(ref);

                text = ScriptInterpreter.wrapText(GameState.fonts[23], text, 240 - 5);

                if (GameState.screenId != 2 && GameState.screenId != 1) {

                    if (GameState.screenId != 0 && GameState.screenId != 3) {

                        GameController.drawText(23, 0, text, 5, textY, 0);
                    }
                    else {

                        GameController.drawText(23, 0, text, 5, textY, 0);
                    }
                }
                else {

                    GameController.drawText(23, 0, text, 5, textY, 0);
                }
            }

            GameState.fonts[23].measure(text, null);
        }
    }
}
