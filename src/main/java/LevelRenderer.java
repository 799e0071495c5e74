/**
 * Level data loading, script command stepping and several menu screens.
 */
public final class LevelRenderer {

    // --- Mode management ---
    static void setMode(int newMode) {
        // bufferWidth holds the level mode here: mode 0 lets updateGame run trigger updates and
        // mode 1 makes it step the current script command. Keys are cleared when mode 0 is left
        // for a different mode, and on every call made while in mode 1 (even setMode(1)). This
        // keeps a key pressed in one mode from being read again by the next. Switching from 0 to
        // 0, or from any other mode, clears nothing.
        if (GameState.bufferWidth == 0) {
            if (GameState.bufferWidth != newMode) GameState.clearKeys();
        } else if (GameState.bufferWidth == 1) {
            GameState.clearKeys();
        }
        // The new mode is stored only after the key checks, because those checks compare against
        // the old value.
        GameState.bufferWidth = newMode;
        return;
    }

    // --- Region table parsing ---
    static void applyRegions(byte[] data) {
        // Each record starts with a one-byte type. Only type 81 carries data here; for any other
        // type only the type byte is consumed and the loop moves to the next byte.
        int pos = 0;
        Sprite.allocBuffer();
        int type;
        int left;
        int top;
        int right;
        int bottom;
        int extraA;
        int extraB;
        short region;
        while (pos < data.length) {
            type = GameState.readByteAt(data, pos) & 255;
            pos++;
            // A type 81 record has 18 bytes after its type byte. Two shorts are skipped, the
            // region index is read from the third short, and six more shorts are skipped. The
            // region's geometry comes from RegionTable.REGIONS, not from the record.
            if (type == 81) {
                pos += 2;
                pos += 2;
                int index = GameState.readShort(data, pos);
                pos += 2;
                pos += 2;
                pos += 2;
                pos += 2;
                pos += 2;
                pos += 2;
                pos += 2;
                // region is the index cast to short, so both name the same table row for any index
                // within short range.
                region = (short) index;
                // A REGIONS row holds left, top, width, height and two extra values, and right and
                // bottom are built from left plus width and top plus height. Example: row {10, 20,
                // 30, 40, a, b} gives left 10, top 20, right 40, bottom 60, extraA a, extraB b.
                left = RegionTable.REGIONS[index][0];
                top = RegionTable.REGIONS[region][1];
                right = RegionTable.REGIONS[region][2] + left;
                bottom = RegionTable.REGIONS[region][3] + top;
                extraA = RegionTable.REGIONS[region][4];
                extraB = RegionTable.REGIONS[region][5];
                // For a region from 0 to 7, the pair (left, top) goes to spawnPositions[2 *
                // region] and [2 * region + 1], and right, bottom, extraA and extraB go to
                // hitBoxes[region][0..3]. Example: region 5 writes spawnPositions[10] and [11] and
                // hitBoxes[5]. Any other index changes nothing. The continue statements only skip
                // to the next record, which the loop would reach anyway.
                if (region == 1) {
                    GameState.spawnPositions[2] = left;
                    GameState.spawnPositions[3] = top;
                    GameState.hitBoxes[1][0] = right;
                    GameState.hitBoxes[1][1] = bottom;
                    GameState.hitBoxes[1][2] = extraA;
                    GameState.hitBoxes[1][3] = extraB;
                } else {
                    if (region == 2) {
                        GameState.spawnPositions[4] = left;
                        GameState.spawnPositions[5] = top;
                        GameState.hitBoxes[2][0] = right;
                        GameState.hitBoxes[2][1] = bottom;
                        GameState.hitBoxes[2][2] = extraA;
                        GameState.hitBoxes[2][3] = extraB;
                        continue;
                    } else {
                        if (region == 4) {
                            GameState.spawnPositions[8] = left;
                            GameState.spawnPositions[9] = top;
                            GameState.hitBoxes[4][0] = right;
                            GameState.hitBoxes[4][1] = bottom;
                            GameState.hitBoxes[4][2] = extraA;
                            GameState.hitBoxes[4][3] = extraB;
                            continue;
                        } else {
                            if (region == 7) {
                                GameState.spawnPositions[14] = left;
                                GameState.spawnPositions[15] = top;
                                GameState.hitBoxes[7][0] = right;
                                GameState.hitBoxes[7][1] = bottom;
                                GameState.hitBoxes[7][2] = extraA;
                                GameState.hitBoxes[7][3] = extraB;
                                continue;
                            } else {
                                if (region == 5) {
                                    GameState.spawnPositions[10] = left;
                                    GameState.spawnPositions[11] = top;
                                    GameState.hitBoxes[5][0] = right;
                                    GameState.hitBoxes[5][1] = bottom;
                                    GameState.hitBoxes[5][2] = extraA;
                                    GameState.hitBoxes[5][3] = extraB;
                                    continue;
                                } else {
                                    if (region == 0) {
                                        GameState.spawnPositions[0] = left;
                                        GameState.spawnPositions[1] = top;
                                        GameState.hitBoxes[0][0] = right;
                                        GameState.hitBoxes[0][1] = bottom;
                                        GameState.hitBoxes[0][2] = extraA;
                                        GameState.hitBoxes[0][3] = extraB;
                                    } else {
                                        if (region == 6) {
                                            GameState.spawnPositions[12] = left;
                                            GameState.spawnPositions[13] = top;
                                            GameState.hitBoxes[6][0] = right;
                                            GameState.hitBoxes[6][1] = bottom;
                                            GameState.hitBoxes[6][2] = extraA;
                                            GameState.hitBoxes[6][3] = extraB;
                                            continue;
                                        } else {
                                            if (region == 3) {
                                                GameState.spawnPositions[6] = left;
                                                GameState.spawnPositions[7] = top;
                                                GameState.hitBoxes[3][0] = right;
                                                GameState.hitBoxes[3][1] = bottom;
                                                GameState.hitBoxes[3][2] = extraA;
                                                GameState.hitBoxes[3][3] = extraB;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return;
    }

    // --- Object counting pass ---
    static void countObjects(byte[] data) {
        // This counting pass sizes arrays before actors are built. It reads the same record layout
        // that the loaders read, so the counts it produces must match how many records they later
        // store.
        int pos = 0;
        while (pos < data.length) {
            int type = GameState.readByteAt(data, pos) & 255;
            pos++;
            // A type 101 record is a script. GameLogic.skipCommands is given the position of its
            // type byte (pos - 1) and returns the position just after it.
            if (type == 101) {
                pos = GameLogic.skipCommands(data, pos - 1);
                continue;
            }
            // Every other record has 6 fixed bytes after the type, then a short argument count,
            // then that many shorts. Example: argCount 3 makes the record 1 + 6 + 2 + 6 = 15 bytes
            // long.
            pos += 6;
            short argCount = GameState.readShort(data, pos);
            pos += 2;
            pos += argCount << 1;
            // Five types count as objects, type 58 counts as a trigger, and eight types count as
            // events. Any other type is skipped without being counted. The counters are not reset
            // here, so they add to whatever values they already hold.
            if (type == 51 || type == 2 || type == 6 || type == 7 || type == 10) {
                GameState.objectCount++;
            } else {
                if (type == 58) {
                    GameState.triggerCount++;
                } else {
                    if (type == 52 || type == 53 || type == 55 || type == 56 || type == 61 || type == 59 || type == 62 || type == 63) {
                        GameState.eventCount++;
                    }
                }
            }
        }
        // actorTable gets one slot per counted trigger. The loaders later fill it by index with
        // GameState.triggerCount starting again from 0.
        GameState.actorTable = new Actor[GameState.triggerCount];
        return;
    }

    // --- Menu update ---
    public static void updateMenu() {
        // Only screens -1 to 6 are handled, the same range that setScreen accepts.
        if (GameState.currentScreen >= 7) {
            return;
        }
        if (GameState.currentScreen < -1) {
            return;
        }
        int input;
        // The labelled block reduces the pointer state to one input code. 1 and 2 come from the
        // back and exit buttons when getState() is 2, 3 and 4 from the same buttons when
        // isStateFirst() holds, and 0 means neither button. The back area (5, 5, 55 x 55) is
        // tested before the exit area (235, 10, 90 x 30).
        menuInput: {
            // buttonCount is cleared on every call, so it is nonzero only during a frame in which
            // input 3 or 4 is found.
            GameState.buttonCount = 0;
            if (GameState.backShown && GameState.isInRegion(5, 5, 55, 55)) {
                if (GameState.isStateFirst()) {
                    input = 3;
                    break menuInput;
                }
                if (GameState.getState() == 2) {
                    input = 1;
                    break menuInput;
                }
            }
            if (GameState.exitShown && GameState.isInRegion(235, 10, 90, 30)) {
                if (GameState.isStateFirst()) {
                    input = 4;
                    break menuInput;
                }
                if (GameState.getState() == 2) {
                    input = 2;
                    break menuInput;
                }
            }
            // Screens 1 and 2 show a linked list of actors that starts at Actor.actorSlots[4] or
            // [5] and follows nextActor. slot remembers which list, so the same list is redrawn
            // after a choice.
            if (GameState.currentScreen == 1 || GameState.currentScreen == 2) {
                int slot;
                Actor entry;
                if (GameState.currentScreen == 1) {
                    entry = Actor.actorSlots[4];
                    slot = 4;
                } else {
                    entry = Actor.actorSlots[5];
                    slot = 5;
                }
                // The labels start empty and keep their values from one entry to the next. An
                // entry whose state[0] is neither 0, 2 nor 3 keeps the labels picked for an
                // earlier entry. State 0 sets only the first label.
                String firstLabel = "";
                String secondLabel = "";
                while (entry != null) {
                    int state = entry.state[0];
                    if (state == 2 || state == 3) {
                        firstLabel = GameState.getString(8556);
                        secondLabel = GameState.getString(8557);
                    } else {
                        if (state == 0) {
                            firstLabel = GameState.getString(8560);
                        }
                    }
                    // setText updates Sprite.textWidth. When a label is still empty its setText
                    // call is skipped, so the width read next is whatever was measured last.
                    if (firstLabel != "") {
                        GameState.fontCache[23].setText(firstLabel, null);
                    }
                    int firstWidth = Sprite.textWidth;
                    if (secondLabel != "") {
                        GameState.fontCache[23].setText(secondLabel, null);
                    }
                    int secondWidth = Sprite.textWidth;
                    // The first option's hit box sits at (state[10], state[11]) and is the label
                    // width plus 20 wide and 20 high. It is active only when state[10] is not -1
                    // and state[14] is 1. On a hit, the entry gets choice 1 and the current
                    // screen, the list is redrawn at (140, 46), and the walk ends.
                    if (entry.state[10] != -1 && entry.state[14] == 1 && GameState.isPointerInRegion(2, entry.state[10], entry.state[11], firstWidth + 20, 20)) {
                        GameStateController.showScreen(39);
                        entry.onMenuChoice(1, GameState.currentScreen);
                        GameLogic.drawEntryList(slot, 140, 46);
                        break;
                    }
                    // The second option uses state[12], state[13] and flag state[15] in the same
                    // way, and passes choice 2 to the entry.
                    if (entry.state[12] != -1 && entry.state[15] == 1 && GameState.isPointerInRegion(2, entry.state[12], entry.state[13], secondWidth + 20, 20)) {
                        entry.onMenuChoice(2, GameState.currentScreen);
                        GameStateController.showScreen(39);
                        GameLogic.drawEntryList(slot, 140, 46);
                        break;
                    }
                    entry = entry.nextActor;
                    // 189 is also the value passed to drawList below. While the list height stays
                    // under it, scrollY is forced back to 0 after each entry.
                    if (GameState.listHeight < 189) {
                        GameState.scrollY = 0;
                    }
                }
            }
            // A list hit only breaks the while loop, so it also reaches this point and leaves
            // input at 0.
            input = 0;
        }
        // Input 2 leaves the menu. The screen becomes -1 (both buttons hidden), stage 14 is set,
        // and menuShown and hasSave are cleared. menuScriptState becomes -1, so a waiting script
        // command 170 sees no save and finishes on its next step.
        if (input == 2) {
            GameStateController.showScreen(38);
            setScreen(-1);
            GameState.setStage(14);
            GameState.menuShown = false;
            GameState.hasSave = false;
            GameState.menuScriptState = -1;
            return;
        } else {
            // Input 1 returns to the root screen 0. It returns before the screen handling below,
            // so no grid or list is touched in this frame.
            if (input == 1) {
                setScreen(0);
                GameStateController.showScreen(38);
                return;
            } else {
                // Inputs 3 and 4 only record the pressed button in buttonCount and then fall
                // through to the normal screen handling.
                if (input == 3) {
                    GameState.buttonCount = 3;
                } else {
                    if (input == 4) {
                        GameState.buttonCount = 4;
                    }
                }
            }
        }
        // The root screen has four 45 x 45 buttons at x = 152 + (k % 3) * 57 and y = 63 + (k / 3)
        // * 68. Example: k = 0 is at (152, 63), k = 2 at (266, 63), and k = 3 wraps to (152, 131).
        // Button k opens screen k + 1, and the first hit ends the search.
        if (GameState.currentScreen == 0) {
            int chosen = -1;
            for (int k = 0; k < 4; k++) {
                int buttonX = 152 + k % 3 * 57;
                int buttonY = 63 + k / 3 * 68;
                if (GameState.isPointerInRegion(2, buttonX, buttonY, 45, 45)) {
                    GameStateController.showScreen(34);
                    chosen = k + 1;
                    break;
                }
            }
            // chosen is 1 to 4 whenever it is set, so the upper bound of 7 never rejects it.
            // Opening screen 3 straight from the root clears selectedSlot, while screen 4 picks a
            // slot before it opens screen 3.
            if (chosen > -1 && chosen < 7) {
                if (chosen == 3) {
                    GameState.selectedSlot = 0;
                }
                setScreen(chosen);
                // isHorizontal is set so that screen code which draws only while it is set (and
                // then clears it) repaints.
                GameState.isHorizontal = true;
            }
        } else {
            // Screens 1, 2 and 3 redraw the list with the same arguments. Screen 1 also resets
            // dragOffset on each call.
            if (GameState.currentScreen == 1) {
                GameLogic.drawList(51, GameState.listHeight, 189, false);
                GameState.dragOffset = 0;
            } else {
                if (GameState.currentScreen == 2) {
                    GameLogic.drawList(51, GameState.listHeight, 189, false);
                } else {
                    if (GameState.currentScreen == 3) {
                        GameLogic.drawList(51, GameState.listHeight, 189, false);
                    } else {
                        if (GameState.currentScreen == 4) {
                            // Screen 4 lays out only the slots whose flag j + 1 is set, four per
                            // row at x = 21 + (shown % 4) * 74 and y = 66 + (shown / 4) * 88,
                            // where shown counts only the slots drawn so far. Example: if only
                            // flags 2 and 5 are set, slot 2 sits at (21, 66) and slot 5 at (95,
                            // 66).
                            GameState.setClipMirrored(GameState.screenGraphics, 15, 46, 310, 190);
                            slotPick: {
                                int shown = 0;
                                for (int j = 0; j < 7; j++) {
                                    if (GameLogic.hasFlag(j + 1)) {
                                        int slotX = 21 + shown % 4 * 74;
                                        int slotY = 66 + shown / 4 * 88;
                                        if (GameState.isPointerInRegion(2, slotX, slotY, 55, 55)) {
                                            // Picking a slot clears keys so the same press is not
                                            // read again by screen 3. It stores the 1-based slot
                                            // number and opens screen 3, which shows that slot.
                                            GameState.clearKeys();
                                            GameState.selectedSlot = j + 1;
                                            setScreen(3);
                                            GameStateController.showScreen(39);
                                            break slotPick;
                                        }
                                        shown++;
                                    }
                                }
                                // This runs only when no slot was touched, so selectedSlot is 0 on
                                // every frame of screen 4 without a pick.
                                GameState.selectedSlot = 0;
                            }
                            // The list is drawn whether or not a slot was picked. The 15, 46, 310
                            // x 190 clip set above is still active here.
                            GameLogic.drawList(51, GameState.listHeight, 189, false);
                        }
                    }
                }
            }
        }
        return;
    }

    public static void drawTextBox(int font, int style, String str, int x, int y, int anchor, int height) {
        // The text is measured with font cache entry 23, and Sprite.textWidth then holds its
        // width. A width above 280 selects the clipped box and anything narrower selects the
        // blinking line.
        GameState.fontCache[23].setText(str, null);
        int width;
        // Wide text goes in a 280-pixel box. Anchor bit 1 moves x to 20 and bit 8 moves it to
        // -120. Bit 2 centres the box on y by moving up height / 2, and bit 32 moves it up the
        // full height. Example: height 30 with bit 2 set moves y up by 15.
        if ((width = Sprite.textWidth) > 280) {
            if ((anchor & 1) != 0) {
                x = 20;
            } else {
                if ((anchor & 8) != 0) {
                    x = -120;
                }
            }
            if ((anchor & 2) != 0) {
                y -= height / 2;
            } else {
                if ((anchor & 32) != 0) {
                    y -= height;
                }
            }
            if (0 > width - 280 + 10 && GameState.bannerShown == 0) {
                GameState.bannerShown = 1;
            }
            // The clip starts 1 pixel above y and adds 4 pixels below the height so glyph edges
            // are kept. It is reset to the full 320 x 240 screen afterwards because later drawing
            // shares the same Graphics.
            GameState.setClipMirrored(GameState.screenGraphics, x, y - 1, 280, height + 4);
            drawText(23, 4, str, x, y, 0);
            GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
        } else {
            // blinking text
            if ((System.currentTimeMillis() & 512) != 0) {
                // Bit 9 of the clock flips every 512 ms, so the text appears for half of each 1024
                // ms cycle. It is drawn at x 160, the middle of the 320-pixel screen, whatever x
                // was passed in.
                drawText(23, 4, str, 160, y, anchor);
            }
        }
        return;
    }

    static boolean isBlocked(int x, int y) {
        // x and y are map cells. Cells on or beyond the map edge count as blocked, including
        // column 0 and row 0. Example: on a map 40 cells wide, x = 0 and x = 40 are blocked and x
        // = 39 is looked up in the map.
        if (x <= 0 || x >= Sprite2.layerSizes[0][2] || y <= 0 || y >= Sprite2.layerSizes[0][3]) {
            return true;
        }
        // The map is stored row by row, one byte per cell, at x + width * y. A cell blocks when
        // any bit of mask 39 (1, 2, 4 or 32) is set. Bits 4 and 32 are the ones markArea sets for
        // actors.
        if (x >= Sprite2.layerSizes[0][2] || x < 0 || y >= Sprite2.layerSizes[0][3] || y < 0 || (GameState.collisionMap[x + Sprite2.layerSizes[0][2] * y] & 39) == 0) {
            return false;
        }
        return true;
    }

    // --- Block scan ---
    static void scanTriggers(byte[] data) {
        // This scan runs before loadLevel. It only counts the records that loadLevel will store,
        // so that loadLevel can allocate its arrays to fit.
        int pos = 0;
        GameLogic.resetCounters();
        GameState.diaEntryCount = 0;
        // objectCount starts at 1 because slot 0 of actorSets and idTables[0] is reserved for the
        // player, which loadLevel fills at the end.
        GameState.objectCount = 1;
        GameState.triggerCount = 0;
        GameState.eventCount = 0;
        int type = 0;
        while (pos < data.length) {
            type = GameState.readByteAt(data, pos) & 255;
            pos++;
            // A type 40 record carries the next block id after 8 bytes; 11 bytes are consumed in
            // all. Only the first one seen sets the start block, which is the map (characterIndex),
            // and only while it is -1.
            if (type == 40) {
                pos += 8;
                GameState.nextBlock = GameState.readShort(data, pos);
                pos += 2;
                if (GameState.characterIndex == -1) {
                    GameState.characterIndex = GameState.nextBlock;
                }
            } else {
                // A type 41 record opens a block. Its block id sits 8 bytes after the type,
                // followed by one more short read as the start script, so 12 bytes follow the
                // type. Every later record belongs to this block until the next type 41.
                if (type == 41) {
                    pos += 2;
                    pos += 2;
                    pos += 2;
                    pos += 2;
                    GameState.curBlock = GameState.readShort(data, pos);
                    pos += 2;
                    if (GameState.curBlock == GameState.characterIndex) {
                        // In the start block the target is taken from the record, except when
                        // a saved game is continued (continueAvailable) without
                        // pendingStateLoad; then the start script (exitCode) is -1.
                        if (GameState.continueAvailable && !GameState.pendingStateLoad) {
                            GameState.exitCode = -1;
                        } else {
                            GameState.exitCode = GameState.readShort(data, pos);
                        }
                    }
                    // The start-script short is skipped here in both branches, so the position
                    // stays aligned whether or not it was read.
                    pos += 2;
                } else {
                    // Scripts of other blocks go through scanScript with no table. Scripts of the
                    // start block and of block 99 are passed over with skipCommands. Both are
                    // given the position of the type byte.
                    if (type == 101) {
                        if (GameState.curBlock != GameState.characterIndex && GameState.curBlock != 99) {
                            pos = GameState.scanScript(data, pos - 1, null, false);
                        } else {
                            pos = GameLogic.skipCommands(data, pos - 1);
                        }
                    } else {
                        // Other records use the layout shown in countObjects: 6 fixed bytes, a
                        // short count, then count shorts. They are skipped by size whether or not
                        // they are counted.
                        pos += 6;
                        int argCount = GameState.readShort(data, pos);
                        pos += 2;
                        pos += argCount << 1;
                        // Only records in the start block or block 99 are counted. loadLevel
                        // applies the same filter, so its arrays match these counts.
                        if (GameState.curBlock == GameState.characterIndex || GameState.curBlock == 99) {
                            if (type == 51 || type == 2 || type == 6 || type == 7 || type == 10) {
                                GameState.objectCount++;
                            } else {
                                if (type == 58) {
                                    GameState.triggerCount++;
                                } else {
                                    if (type == 52 || type == 53 || type == 55 || type == 56 || type == 61 || type == 59 || type == 62 || type == 63) {
                                        GameState.eventCount++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return;
    }

    // Replaces a key operand of a script record with its index in values, or -1.
    private static void patchRecord(int pos, int index, int[] values) {
        // A script record is an opcode byte, an operand-count byte, then the operands as shorts,
        // so operand i sits at pos + 2 + 2i. Example: index 1 is read at pos + 4.
        int operandPos = pos + 2 + (index << 1);
        // The operand is read as an unsigned 16-bit key and compared with the table values as they
        // stand.
        int key = GameState.readShort(GameState.scriptBytes, operandPos) & 65535;
        int found = 0;
        // This is a linear search, and the first equal value wins, so a duplicated key always maps
        // to its lowest index.
        while (found < values.length && key != values[found]) {
            found++;
        }
        // The operand is overwritten in place with the found position, or -1 when the key is
        // absent. After this the record holds an index, and a second patch would look up that
        // index as a key.
        if (found < values.length) {
            GameState.writeShort(GameState.scriptBytes, operandPos, (short) found);
        } else {
            GameState.writeShort(GameState.scriptBytes, operandPos, (short) -1);
        }
    }

    // --- Timers ---
    public static void clearTimers() {
        // The timer array is created on first use. All 8 entries are zeroed on every call, so it
        // also serves as a reset.
        if (GameState.timers2 == null) {
            GameState.timers2 = new int[8];
        }
        for (int i = 0; i < 8; i++) {
            GameState.timers2[i] = 0;
        }
    }

    /**
     * Non-script records become actors with only type, key and arguments. The two shorts after the
     * key are skipped and replaced with zeros.
     */
    static void loadEvents(byte[] data) {
        int pos = 0;
        // The same buffer is reused for every record. Entries past 4 + argCount keep whatever an
        // earlier record wrote there.
        int[] buf = Sprite.allocBuffer();
        int type;
        while (pos < data.length) {
            type = GameState.readByteAt(data, pos) & 255;
            pos++;
            // Script records are scanned into idTables[2] with the flag set to true. This needs
            // GameState.idTables, which loadObjects sets to null when it finishes.
            if (type == 101) {
                int start = pos - 1;
                int[] table = GameState.idTables[2];
                pos = GameState.scanScript(data, start, table, true);
            } else {
                short key = GameState.readShort(data, pos);
                pos += 2;
                pos += 2;
                pos += 2;
                short argCount = GameState.readShort(data, pos);
                pos += 2;
                buf[0] = type;
                buf[1] = key;
                buf[2] = 0;
                buf[3] = 0;
                for (int i = 0; i < argCount; i++) {
                    buf[i + 4] = GameState.readShort(data, pos);
                    pos += 2;
                }
                // Actor.create gets kind 1 and the filled buffer. Its result is not stored, so
                // these actors are not added to any of the GameState tables here.
                Actor.create(1, buf);
            }
        }
        return;
    }

    public static void addEvent(int first, int second, int third, boolean primary) {
        // The only difference between the two cases is the style value handed to showLabelAt: 2
        // for primary and 3 otherwise.
        if (primary) {
            GameState.showLabelAt(first, second, third, 2, false);
        } else {
            GameState.showLabelAt(first, second, third, 3, false);
        }
        return;
    }

    static int findFreeSlot() {
        // On first use the 10-entry array is created and ScriptEngine.clearPendingList is called.
        if (GameState.freeSlots == null) {
            GameState.freeSlots = new int[10];
            ScriptEngine.clearPendingList();
        }
        // The result is the first index holding -1. When no entry holds -1 the result is 10, one
        // past the last index, so callers must check for it before indexing.
        for (int i = 0; i < 10; i++) {
            if (GameState.freeSlots[i] == -1) return i;
        }
        return 10;
    }

    // --- Object loading ---
    static void loadObjects(byte[] data) {
        // This second loader adds 10000 to every non-script key and then rewrites script operands
        // against the resulting id tables. triggerCount is reset, but objectCount and eventCount
        // continue from their current values, so the tables must have room past them.
        int pos = 0;
        int type = 0;
        int[] buf = Sprite.allocBuffer();
        GameState.triggerCount = 0;
        int key;
        int argA;
        int argB;
        int argCount;
        while (pos < data.length) {
            type = GameState.readByteAt(data, pos) & 255;
            pos++;
            // Script records are scanned into idTables[2] with the flag set to true. They fill the
            // third id table that operands of opcodes 112 and 114 are patched against below.
            if (type == 101) {
                int start = pos - 1;
                int[] table = GameState.idTables[2];
                pos = GameState.scanScript(data, start, table, true);
            } else {
                // Record layout after the type byte: key, argA, argB and argument count as shorts,
                // then that many shorts of arguments. Each of these fills the buffer in the same
                // order.
                key = GameState.readShort(data, pos);
                pos += 2;
                argA = GameState.readShort(data, pos);
                pos += 2;
                argB = GameState.readShort(data, pos);
                pos += 2;
                argCount = GameState.readShort(data, pos);
                pos += 2;
                buf[0] = type;
                buf[1] = key;
                buf[2] = argA;
                buf[3] = argB;
                for (int i = 0; i < argCount; i++) {
                    buf[i + 4] = GameState.readShort(data, pos);
                    pos += 2;
                }
                if (type == 51 || type == 2 || type == 6 || type == 7 || type == 10) {
                    // The key is offset by 10000 before it goes into both the buffer and the id
                    // table, so ids from this pass differ from those loadLevel stores. Example:
                    // key 25 becomes 10025.
                    buf[1] = key += 10000;
                    GameState.actorSets[GameState.objectCount] = Actor.create(1, buf);
                    GameState.idTables[0][GameState.objectCount] = key;
                    GameState.objectCount++;
                } else if (type == 58) {
                    buf[1] = key += 10000;
                    GameState.actorTable[GameState.triggerCount] = Actor.create(1, buf);
                    // A trigger whose state[10] is 1 becomes defaultZone. When several do, the
                    // last one loaded wins.
                    if (GameState.actorTable[GameState.triggerCount].state[10] == 1) {
                        GameState.defaultZone = GameState.triggerCount;
                    }
                    GameState.triggerCount++;
                } else if (type == 52 || type == 53 || type == 55 || type == 56 || type == 61 || type == 59 || type == 62 || type == 63) {
                    buf[1] = key += 10000;
                    // actorLists[i] and idTables[1][i] are written together. A key's position in
                    // idTables[1] is therefore the index of its actor in actorLists.
                    // frameDurations[i] also receives the key.
                    GameState.actorLists[GameState.eventCount] = Actor.create(1, buf);
                    GameState.idTables[1][GameState.eventCount] = key;
                    GameState.frameDurations[GameState.eventCount] = key;
                    GameState.eventCount++;
                } else {
                    buf[1] = key += 10000;
                    Actor.create(1, buf);
                }
            }
        }
        // For each script, scriptLengths[r] (read as 0 to 255) gives its record count and
        // scriptOffsets[r] its first record. Opcode 112 patches operand 0 against the event ids
        // and operand 1 against the third table, 113 patches operand 0 against the event ids, and
        // 114 patches operand 0 against the third table.
        int[][] tables = GameState.idTables;
        for (int r = 0; r < GameState.scriptCount; r++) {
            int recordPos = GameState.scriptOffsets[r];
            int records = GameState.scriptLengths[r] & 255;
            for (int k = 0; k < records; k++) {
                switch (GameState.scriptBytes[recordPos] & 255) {
                    case 112:
                        patchRecord(recordPos, 0, tables[1]);
                        patchRecord(recordPos, 1, tables[2]);
                        break;
                    case 113:
                        patchRecord(recordPos, 0, tables[1]);
                        break;
                    case 114:
                        patchRecord(recordPos, 0, tables[2]);
                        break;
                    default:
                        break;
                }
                // The next record starts 2 + 2 * operandCount bytes later. Example: a count byte
                // of 3 moves the position on by 8.
                recordPos += 2 + ((GameState.scriptBytes[recordPos + 1] & 255) << 1);
            }
        }
        // Both the rows and the outer array are dropped here, so any later reader of GameState.idTables
        // must check for null.
        for (int i = 0; i < 3; i++) {
            GameState.idTables[i] = null;
        }
        GameState.idTables = null;
        return;
    }

    // --- Blocking logic ---
    static void markArea(Actor actor, boolean value) {
        // Collision bits are set or cleared for every map cell that the actor's rectangles cover.
        // A null actor is ignored.
        if (actor == null) {
            return;
        }
        int tiles;
        // Only three cases mark anything: type 6 with state[1] nonzero, type 7 with state[0]
        // nonzero, and type 59. Every other actor returns at once.
        if ((actor.type != 6 || actor.state[1] == 0) && (actor.type != 7 || actor.state[0] == 0) && actor.type != 59) {
            return;
        }
        boolean more = true;
        int part = 0;
        // Type 6 takes its rectangles from the sheet tiles of frame state[0], and type 7 from
        // those of its current frame, one tile per pass. Type 59 uses one rectangle at (0, 0)
        // sized state[1] x state[2] and stops after it.
        while (more) {
            if (actor.type == 6) {
                tiles = actor.sprite.sheet.countTiles(actor.state[0]);
                // A frame with no tiles ends the call. fillTiles writes tile part's rectangle into
                // rectBuf as x, y, width and height relative to the actor.
                if (tiles < 1) {
                    return;
                }
                actor.sprite.sheet.fillTiles(actor.state[0], part, GameState.rectBuf, 0);
                if (++part >= tiles) {
                    more = false;
                }
            } else {
                if (actor.type == 7) {
                    tiles = actor.sprite.sheet.countTiles(actor.sprite.frameId());
                    if (tiles < 1) {
                        return;
                    }
                    actor.sprite.sheet.fillTiles(actor.sprite.frameId(), part, GameState.rectBuf, 0);
                    if (++part >= tiles) {
                        more = false;
                    }
                } else {
                    if (actor.type == 59) {
                        GameState.rectBuf[0] = 0;
                        GameState.rectBuf[1] = 0;
                        GameState.rectBuf[2] = actor.state[1];
                        GameState.rectBuf[3] = actor.state[2];
                        more = false;
                    }
                }
            }
            int left = GameState.rectBuf[0];
            int top = GameState.rectBuf[1];
            int right = GameState.rectBuf[0] + GameState.rectBuf[2];
            int bottom = GameState.rectBuf[1] + GameState.rectBuf[3];
            // A rectangle with zero or negative width or height ends the whole call, so later
            // tiles of the same frame are not marked.
            if (GameState.rectBuf[2] <= 0) {
                return;
            }
            if (GameState.rectBuf[3] <= 0) {
                return;
            }
            // Positions carry 8 fraction bits. Half of fixedOne is added before the shift and the
            // pixel result is divided into 16-pixel cells. Example: pixel x 4 with a rectangle
            // from 20 to 50 covers columns 24 / 16 = 1 through 54 / 16 = 3. Integer division
            // truncates toward zero, so pixels from -15 to -1 also land in column 0.
            int firstCol = ((actor.posX + (GameState.fixedOne >> 1) >> 8) + left) / 16;
            int firstRow = ((actor.posY + (GameState.fixedOne >> 1) >> 8) + top) / 16;
            int lastCol = ((actor.posX + (GameState.fixedOne >> 1) >> 8) + right) / 16;
            int lastRow = ((actor.posY + (GameState.fixedOne >> 1) >> 8) + bottom) / 16;
            for (int col = 0; col < lastCol - firstCol + 1; col++) {
                for (int row = 0; row < lastRow - firstRow + 1; row++) {
                    // Cells off the map are skipped one by one, so a rectangle partly outside the
                    // map still marks the part inside.
                    if (firstCol + col >= 0 && firstRow + row >= 0 && firstCol + col < Sprite2.layerSizes[0][2] && firstRow + row < Sprite2.layerSizes[0][3]) {
                        int cell = firstCol + col + Sprite2.layerSizes[0][2] * (firstRow + row);
                        // Type 59 uses bit 32 and the other two types use bit 4. isBlocked tests
                        // both. Clearing removes the bit from each covered cell even when another
                        // actor of the same kind also covers it.
                        if (value) {
                            if (actor.type == 59) {
                                GameState.collisionMap[cell] |= 32;
                            } else {
                                GameState.collisionMap[cell] |= 4;
                            }
                        } else {
                            if (actor.type == 59) {
                                GameState.collisionMap[cell] &= ~32;
                            } else {
                                GameState.collisionMap[cell] &= ~4;
                            }
                        }
                    }
                }
            }
        }
        return;
    }

    static void resetObjects() {
        // The mode is set to 0 directly, without the key clearing that setMode does.
        GameState.bufferWidth = 0;
        // Every entry in actorLists must be non-null, as loadLevel fills it up to eventCount.
        // Types 52, 53 and 62 go through Actor helpers, types 55, 56, 61 and 63 set state[3] to 1,
        // and type 59 and any other type are left unchanged.
        for (int i = 0; i < GameState.actorLists.length; i++) {
            Actor ev = GameState.actorLists[i];
            if (ev.type == 52) {
                Actor.markFlag4(ev);
            } else if (ev.type == 53) {
                Actor.clearFlag8(ev);
            } else if (ev.type == 55) {
                ev.state[3] = 1;
            } else if (ev.type == 56) {
                ev.state[3] = 1;
            } else if (ev.type == 61) {
                ev.state[3] = 1;
            } else if (ev.type == 62) {
                Actor.markHidden(ev);
            } else if (ev.type != 59) {
                if (ev.type == 63) {
                    ev.state[3] = 1;
                }
            }
        }
        return;
    }

    public static final void drawOptions(int firstId, int secondId, int thirdId) {
        // The bottom 40-pixel band is cleared to black unless skipPrompt is set and panelState is
        // 2.
        if (!GameState.skipPrompt || GameState.panelState != 2) {
            GameState.screenGraphics.setColor(0);
            GameState.fillRectMirrored(GameState.screenGraphics, 0, 200, 320, 40);
        }
        GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
        GameState.screenGraphics.setColor(0);
        int rowY = 128;
        // rmsOffsets[0..2] are reset to -1 and then set to each option's row y. gridColumns[i] and
        // gridColumns[i + 1] bound row i, so gridColumns needs at least 4 entries. Rows start at
        // 128 and are 49 pixels apart: 128, 177, 226, and the end bound is 275.
        GameState.rmsOffsets[0] = -1;
        GameState.rmsOffsets[1] = -1;
        GameState.rmsOffsets[2] = -1;
        int textId = -1;
        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                textId = firstId;
            } else {
                if (i == 1) {
                    textId = secondId;
                } else {
                    if (i == 2) {
                        textId = thirdId;
                    }
                }
            }
            int id = textId;
            // Text ids follow one rule used throughout this class: -1 shows "Error", an id below
            // -1 reads stringCache[-id], and any other id goes through getString. Example: id -5
            // reads stringCache[5].
            String str = textId == -1 ? "Error" : (id < -1 ? GameState.stringCache[-id] : GameState.getString(id));
            str = ScriptEngine.wrapText(GameState.fontCache[23], str, 240);
            GameState.fontCache[23].setText(str, null);
            GameState.gridColumns[i] = rowY;
            int pressed = 0;
            // The option whose index selectMenuOption(true) returns is drawn in its pressed state.
            if (GameState.selectMenuOption(true) == i) {
                pressed = 1;
            }
            // The x returned by menuOffsetEx plus 55 is the text x, and the text is drawn 7 pixels
            // left of that, so it lands 48 pixels right of the returned offset.
            int textX = GameState.menuOffsetEx(0, 40, rowY, 0, pressed, false) + 10 + 45;
            GameState.rmsOffsets[i] = rowY;
            int textY = rowY + 10;
            GameState.fontCache[23].setText(str, null);
            // When the wrapped text is no taller than one font line, it is moved down by half a
            // font height plus 4, which centres a single line in the 49-pixel row.
            if (Sprite.lineHeight <= GameState.fontCache[23].getHeight()) {
                textY += (GameState.fontCache[23].getHeight() >> 1) + 4;
            }
            drawText(23, 0, str, textX - 7, textY, 20);
            rowY += 49;
            GameState.gridColumns[i + 1] = rowY;
        }
        GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
        return;
    }

    public static void setScreen(int screen) {
        // Screens outside -1 to 6 are ignored, leaving all state as it was.
        if (screen >= 7) {
            return;
        }
        if (screen < -1) {
            return;
        }
        // Screen 0 is the root. It clears keys, hides back, shows exit and clears the selected
        // slot. Screen -1 hides both buttons, and screens 1 to 6 show both, except that screen 3
        // hides back when a save exists.
        if (screen == 0) {
            GameState.clearKeys();
            GameState.backShown = false;
            GameState.exitShown = true;
            GameState.selectedSlot = 0;
        } else {
            if (screen == 1) {
                GameState.backShown = true;
                GameState.exitShown = true;
            } else {
                if (screen == 2) {
                    GameState.backShown = true;
                    GameState.exitShown = true;
                } else {
                    if (screen == 3) {
                        if (GameState.hasSave) {
                            GameState.backShown = false;
                        } else {
                            GameState.backShown = true;
                        }
                        GameState.exitShown = true;
                    } else {
                        if (screen == 4) {
                            GameState.backShown = true;
                            GameState.exitShown = true;
                        } else {
                            if (screen == 5) {
                                GameState.backShown = true;
                                GameState.exitShown = true;
                            } else {
                                if (screen == 6) {
                                    GameState.backShown = true;
                                    GameState.exitShown = true;
                                } else {
                                    GameState.backShown = false;
                                    GameState.exitShown = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Counters and listHeight are reset on every screen change, so each screen starts its list
        // from the top.
        GameState.currentScreen = screen;
        GameLogic.resetCounters();
        GameState.listHeight = 0;
        return;
    }

    // --- Level update: runs one step of the current script command ---
    static void updateGame() {
        // sceneChanged is cleared at the start of each update, so it reports only changes made
        // during this call.
        GameState.sceneChanged = false;
        if (GameState.bufferWidth == 0) {
            // In mode 0, trigger actors are updated only while no script commands remain.
            // eventFired is cleared first so that one update pass can set it again.
            if (GameState.remainingCommands <= 0) {
                GameState.eventFired = false;
                for (int i = 0; i < GameState.actorLists.length; i++) {
                    Actor.updateTrigger(GameState.actorLists[i]);
                }
            }
        } else {
            // In mode 1 the command at scriptPos is waited on. Each branch sets done once the
            // command has finished. keepSkip marks the commands that keep a skip request alive
            // between frames.
            if (GameState.bufferWidth == 1) {
                boolean done = false;
                boolean resumed = false;
                // Operand i of the current command is read at scriptPos + 2 + 2i, after the opcode
                // byte and the operand-count byte.
                int command = GameState.scriptBytes[GameState.scriptPos] & 255;
                boolean keepSkip = false;
                // Command 150 waits until the actor keyed by operand 0 is on screen. An unknown
                // key or an actor without a sprite keeps it waiting.
                if (command == 150) {
                    Actor target = SpriteQueue.findByKey(GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2));
                    if (target != null) {
                        if (target.sprite != null) {
                            if (target.sprite.isOnScreen()) {
                                GameState.animWaiting = false;
                                done = true;
                            }
                        }
                    }
                } else {
                    if (command == 151) {
                        // Command 151 passes operands 1 and 4 to advanceScript, which decides
                        // whether it has finished.
                        short first = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
                        short second = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8);
                        done = GameState.advanceScript(first, second);
                    } else {
                        if (command == 171) {
                            // Command 171 finishes when pickMode(false, false) returns 3.
                            if (GameLogic.pickMode(false, false) == 3) {
                                done = true;
                                GameStateController.showScreen(39);
                            }
                        } else {
                            if (command == 154) {
                                done = Menu.tryConfirm();
                            } else {
                                if (command == 156) {
                                    // Command 156 waits for the actor keyed by operand 0 to finish
                                    // moving. The key must name an existing actor, as target is
                                    // dereferenced directly.
                                    Actor target = SpriteQueue.findByKey(GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2));
                                    int key = GameState.lastReleasedKey();
                                    if (target.type == 1) {
                                        // For the player (type 1), key 18 while skipping is
                                        // allowed, soft key 5, or a pending skip request snaps it
                                        // to its target state. Each of these makes Actor.moved the
                                        // usual way out of the wait.
                                        if (key == 18 && GameState.skipAllowed || Menu.getSoftKey() == 5 || GameState.skipRequested) {
                                            GameState.player.snapToState();
                                        }
                                        if (Actor.moved) {
                                            GameState.moveWaiting = false;
                                            Actor.setPhase(0, GameState.player);
                                            target.state[18] = -1;
                                            done = true;
                                        } else {
                                            // While the player is still moving it is held in phase
                                            // 6. Phase 0 is restored and state[18] set to -1 once
                                            // it arrives.
                                            if (Actor.phase != 6) {
                                                Actor.setPhase(6, GameState.player);
                                            }
                                        }
                                    } else {
                                        // For other actors a skip ends the movement early: type 2
                                        // drops its path target (state[41] = -1) and rebuilds its
                                        // path, and type 10 snaps to its target.
                                        if (key == 18 || Menu.getSoftKey() == 5 || GameState.skipRequested) {
                                            if (target.type == 2) {
                                                if (target.type == 2) {
                                                    target.state[41] = -1;
                                                }
                                                target.reinitPath();
                                            } else {
                                                if (target.type == 10) {
                                                    target.snapToTarget();
                                                }
                                            }
                                        }
                                        if (Actor.moved) {
                                            GameState.moveWaiting = false;
                                            if (target.type == 2) {
                                                target.state[41] = -1;
                                            }
                                            done = true;
                                        }
                                    }
                                    // keepSkip stays true for this command, so a skip request
                                    // survives until the movement actually ends.
                                    keepSkip = true;
                                } else {
                                    if (command == 162) {
                                        // Command 162 moves the actor keyed by operand 0 to pixel
                                        // (operand 1, operand 2) at speed operand 3.
                                        short key = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
                                        short destX = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
                                        short destY = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
                                        short speed = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6);
                                        Actor target = SpriteQueue.findByKey(key);
                                        // Arrival is checked on the rounded pixel position at the
                                        // start of a step. When the actor reaches its destination
                                        // in one step, done is reported on the following step.
                                        // Arrival marks the actor's area on the collision map.
                                        if (destX == target.posX + (GameState.fixedOne >> 1) >> 8 && destY == target.posY + (GameState.fixedOne >> 1) >> 8) {
                                            markArea(target, true);
                                            GameState.moveWaiting = false;
                                            Actor.targetId = -1;
                                            done = true;
                                        } else {
                                            // A speed of 2000 or more jumps straight to the
                                            // destination in one step.
                                            if (speed >= 2000) {
                                                target.posX = destX << 8;
                                                target.posY = destY << 8;
                                                markArea(target, true);
                                                GameState.moveWaiting = false;
                                                Actor.targetId = -1;
                                                done = true;
                                            } else {
                                                // The step is split between the axes in proportion
                                                // to the distance left on each, dividing by |dx| +
                                                // |dy|, so |stepX| + |stepY| is about speed.
                                                // Example: 10 pixels right and 30 down at speed 100
                                                // gives stepX 2560 * 100 / 10240 = 25 and stepY 75.
                                                int stepX = speed * ((destX << 8) - target.posX) / (((destX << 8) - target.posX < 0 ? -((destX << 8) - target.posX) : (destX << 8) - target.posX) + ((destY << 8) - target.posY < 0 ? -((destY << 8) - target.posY) : (destY << 8) - target.posY));
                                                int stepY = speed * ((destY << 8) - target.posY) / (((destX << 8) - target.posX < 0 ? -((destX << 8) - target.posX) : (destX << 8) - target.posX) + ((destY << 8) - target.posY < 0 ? -((destY << 8) - target.posY) : (destY << 8) - target.posY));
                                                // This frame's movement on each axis is step * 256 *
                                                // deltaTime >> 10. Example: step 25 for 40 ms gives
                                                // 250 units, just under one pixel. When the signed
                                                // sum of both axes' movement exceeds
                                                // Route.approxDistance, the actor is placed on the
                                                // destination instead.
                                                if (((stepX << 8) * GameState.deltaTime >> 10) + ((stepY << 8) * GameState.deltaTime >> 10) > Route.approxDistance(target.posX, target.posY, destX << 8, destY << 8)) {
                                                    target.posX = destX << 8;
                                                    target.posY = destY << 8;
                                                } else {
                                                    target.posX += (stepX << 8) * GameState.deltaTime >> 10;
                                                    target.posY += (stepY << 8) * GameState.deltaTime >> 10;
                                                    // snap when within 8 pixels of the destination
                                                    if (((target.posX + (GameState.fixedOne >> 1) >> 8) - destX < 0 ? -((target.posX + (GameState.fixedOne >> 1) >> 8) - destX) : (target.posX + (GameState.fixedOne >> 1) >> 8) - destX) < 8) {
                                                        target.posX = destX << 8;
                                                    }
                                                    if (((target.posY + (GameState.fixedOne >> 1) >> 8) - destY < 0 ? -((target.posY + (GameState.fixedOne >> 1) >> 8) - destY) : (target.posY + (GameState.fixedOne >> 1) >> 8) - destY) < 8) {
                                                        target.posY = destY << 8;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        if (command == 153) {
                                            // Command 153 waits until effectIndex is no longer 7.
                                            done = GameState.effectIndex != 7;
                                        } else {
                                            if (command == 157) {
                                                // Commands 157 and 158 pass operands 0 and 3 to
                                                // advanceScript and finish when it returns true.
                                                short first = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
                                                short second = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6);
                                                done = GameState.advanceScript(first, second);
                                            } else {
                                                if (command == 158) {
                                                    short first = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
                                                    short second = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6);
                                                    done = GameState.advanceScript(first, second);
                                                } else {
                                                    if (command == 159) {
                                                        // Command 159 is a two-option prompt with three
                                                        // stages in comboTimer. Stage 0 waits for the
                                                        // previous message and then sets up the text, stage
                                                        // 1 handles input, and stage 2 waits for
                                                        // advanceScript before finishing. Texts come from
                                                        // operands 1 and 2, the owner from operand 5, and
                                                        // events from operands 6 and 8.
                                                        short firstText = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
                                                        short secondText = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
                                                        short messageOwner = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10);
                                                        short firstEvent = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 12);
                                                        short chosenEvent = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 16);
                                                        if (GameState.comboTimer == 0) {
                                                            if (GameState.advanceScript(-1, -1) || GameState.messageState == 1) {
                                                                String str2 = firstText == -1 ? "Error" : (firstText < -1 ? GameState.stringCache[-firstText] : GameState.getString(firstText));
                                                                str2 = ScriptEngine.wrapText(GameState.fontCache[23], str2, 300);
                                                                String str3 = secondText == -1 ? "Error" : (secondText < -1 ? GameState.stringCache[-secondText] : GameState.getString(secondText));
                                                                str3 = ScriptEngine.wrapText(GameState.fontCache[23], str3, 300);
                                                                GameState.fontCache[23].setText(str2, null);
                                                                // cursorHeight and bossHealth hold the height of
                                                                // each option's text plus 10 pixels. screenOffsetY
                                                                // is their total.
                                                                GameState.cursorHeight = Sprite.lineHeight + 10;
                                                                GameState.fontCache[23].setText(str3, null);
                                                                GameState.bossHealth = Sprite.lineHeight + 10;
                                                                GameState.messageState = 2;
                                                                GameState.comboTimer = 1;
                                                                GameState.messageText = (firstText == -1 ? "Error" : (firstText < -1 ? GameState.stringCache[-firstText] : GameState.getString(firstText))) + "\n" + (secondText == -1 ? "Error" : (secondText < -1 ? GameState.stringCache[-secondText] : GameState.getString(secondText)));
                                                                GameState.cursorRow = 5;
                                                                GameState.cursorColumn = 300;
                                                                GameState.screenOffsetX = 150;
                                                                GameState.cursorX = 150;
                                                                GameState.screenOffsetY = GameState.cursorHeight + GameState.bossHealth;
                                                                // When 150 + total exceeds 248 the options need
                                                                // scrolling. Otherwise they are centred by moving
                                                                // cursorX by (98 - total) >> 1. Example: heights 30
                                                                // and 40 give total 70 and cursorX 150 + 14 = 164.
                                                                if (150 + GameState.screenOffsetY > 248) {
                                                                    GameState.animating = true;
                                                                } else {
                                                                    GameState.animating = false;
                                                                    GameState.cursorX += 98 - GameState.screenOffsetY >> 1;
                                                                }
                                                                // The combined text is shown as a message from the
                                                                // player with event -2 before any choice is made.
                                                                Menu.showMessage(-2, GameState.player.id, -1);
                                                            }
                                                        } else {
                                                            if (GameState.comboTimer == 1) {
                                                                int touched;
                                                                // A touched option button sets cursorDir directly,
                                                                // so a touch followed by a confirm selects that
                                                                // option.
                                                                if ((touched = Menu.findTouchedButton()) >= 0) {
                                                                    GameState.cursorDir = touched;
                                                                }
                                                                if (GameState.isMenuOpen || GameState.isKeyTapped(5) || GameState.isKeyTapped(11)) {
                                                                    GameState.isMenuOpen = false;
                                                                    // cursorDir 0 selects the first event. Any other
                                                                    // value keeps operand 8 as the event shown next.
                                                                    if (GameState.cursorDir == 0) {
                                                                        chosenEvent = firstEvent;
                                                                    }
                                                                    GameState.comboTimer = 2;
                                                                    GameState.cursorRow = 5;
                                                                    GameState.cursorColumn = 220;
                                                                    GameState.animating = false;
                                                                    Menu.showMessage(chosenEvent, messageOwner, -1);
                                                                } else {
                                                                    // Keys 1 or 8 select the first option, and when
                                                                    // scrolling they move the target offset up by the
                                                                    // first option's height, capped at 150. Keys 2 or 14
                                                                    // select the second option and move the target down
                                                                    // by the second option's height, but never so far
                                                                    // that offset plus total drops below 248.
                                                                    if (GameState.isKeyTapped(1) || GameState.isKeyTapped(8)) {
                                                                        GameState.cursorDir = 0;
                                                                        if (GameState.animating) {
                                                                            GameState.screenOffsetX += GameState.cursorHeight;
                                                                            GameState.stageCount = 0;
                                                                            if (GameState.screenOffsetX > 150) {
                                                                                GameState.screenOffsetX = 150;
                                                                            }
                                                                        }
                                                                    } else {
                                                                        if (GameState.isKeyTapped(2) || GameState.isKeyTapped(14)) {
                                                                            GameState.cursorDir = 1;
                                                                            if (GameState.animating) {
                                                                                GameState.screenOffsetX -= GameState.bossHealth;
                                                                                GameState.stageCount = 0;
                                                                                if (GameState.screenOffsetX + GameState.screenOffsetY < 248) {
                                                                                    GameState.screenOffsetX += 248 - (GameState.screenOffsetX + GameState.screenOffsetY);
                                                                                }
                                                                            }
                                                                        } else {
                                                                            if (GameState.messageState == 2) {
                                                                                GameState.cursorRow = 5;
                                                                                GameState.cursorColumn = 300;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                // The view eases toward screenOffsetX. stageCount
                                                                // counts milliseconds since the last key, capped at
                                                                // 1000, and each frame moves that fraction of the
                                                                // remaining distance, at least 1 pixel. Example:
                                                                // stageCount 500 and 40 pixels to go gives 128 * 40
                                                                // = 5120 plus half of fixedOne, shifted right by 8,
                                                                // about 20 pixels.
                                                                if (GameState.animating) {
                                                                    GameState.buttons[2].update(GameState.deltaTime);
                                                                    if (GameState.cursorX != GameState.screenOffsetX) {
                                                                        if ((GameState.stageCount += GameState.deltaTime) > 1000) {
                                                                            GameState.stageCount = 1000;
                                                                        }
                                                                        int direction = GameState.screenOffsetX - GameState.cursorX < 0 ? -1 : 1;
                                                                        int delta = (GameState.stageCount << 8) / 1000 * (GameState.screenOffsetX - GameState.cursorX) + (GameState.fixedOne >> 1) >> 8;
                                                                        GameState.cursorX += delta != 0 ? delta : direction;
                                                                        // If the step passed the target, shown by the sign
                                                                        // of the remaining distance flipping, the view is
                                                                        // placed exactly on the target.
                                                                        if (direction != (GameState.screenOffsetX - GameState.cursorX < 0 ? -1 : 1)) {
                                                                            GameState.cursorX = GameState.screenOffsetX;
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                // Stage 2 finishes the command once
                                                                // advanceScript(-1, -1) reports the shown message
                                                                // done.
                                                                if (GameState.comboTimer == 2 && GameState.advanceScript(-1, -1)) {
                                                                    done = true;
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        if (command == 161) {
                                                            // Command 161 sets up the same two-option prompt as
                                                            // 159, with texts from operands 1 and 2 and events
                                                            // from operands 3 and 4. Its heights do not get the
                                                            // extra 10 pixels. On confirm it dispatches the
                                                            // event itself and finishes at once, without a
                                                            // stage-2 message.
                                                            short firstText = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
                                                            short secondText = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
                                                            short firstEvent = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6);
                                                            short secondEvent = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8);
                                                            if (GameState.comboTimer == 0) {
                                                                if (GameState.advanceScript(-1, -1) || GameState.messageState == 1) {
                                                                    String str2 = firstText == -1 ? "Error" : (firstText < -1 ? GameState.stringCache[-firstText] : GameState.getString(firstText));
                                                                    str2 = ScriptEngine.wrapText(GameState.fontCache[23], str2, 300);
                                                                    String str3 = secondText == -1 ? "Error" : (secondText < -1 ? GameState.stringCache[-secondText] : GameState.getString(secondText));
                                                                    str3 = ScriptEngine.wrapText(GameState.fontCache[23], str3, 300);
                                                                    GameState.fontCache[23].setText(str2, null);
                                                                    GameState.cursorHeight = Sprite.lineHeight;
                                                                    GameState.fontCache[23].setText(str3, null);
                                                                    GameState.bossHealth = Sprite.lineHeight;
                                                                    GameState.messageState = 2;
                                                                    GameState.comboTimer = 1;
                                                                    GameState.messageText = (firstText == -1 ? "Error" : (firstText < -1 ? GameState.stringCache[-firstText] : GameState.getString(firstText))) + "\n" + (secondText == -1 ? "Error" : (secondText < -1 ? GameState.stringCache[-secondText] : GameState.getString(secondText)));
                                                                    GameState.cursorRow = 5;
                                                                    GameState.cursorColumn = 300;
                                                                    GameState.screenOffsetX = 150;
                                                                    GameState.cursorX = 150;
                                                                    GameState.screenOffsetY = GameState.cursorHeight + GameState.bossHealth;
                                                                    if (150 + GameState.screenOffsetY > 248) {
                                                                        GameState.animating = true;
                                                                    } else {
                                                                        GameState.animating = false;
                                                                        GameState.cursorX += 98 - GameState.screenOffsetY >> 1;
                                                                    }
                                                                    Menu.showMessage(-2, GameState.player.id, -1);
                                                                }
                                                            } else {
                                                                if (GameState.comboTimer == 1) {
                                                                    int touched;
                                                                    if ((touched = Menu.findTouchedButton()) >= 0) {
                                                                        GameState.cursorDir = touched;
                                                                    }
                                                                    if (GameState.isMenuOpen || GameState.isKeyTapped(5) || GameState.isKeyTapped(11)) {
                                                                        GameState.isMenuOpen = false;
                                                                        // cursorDir 0 dispatches the first event and any
                                                                        // other value the second. setState(0) resets the
                                                                        // pointer state so the confirming press is not
                                                                        // reused.
                                                                        if (GameState.cursorDir == 0) {
                                                                            secondEvent = firstEvent;
                                                                        }
                                                                        GameState.comboTimer = 2;
                                                                        ScriptEngine.dispatchEvent(secondEvent);
                                                                        GameState.setState(0);
                                                                        done = true;
                                                                    } else {
                                                                        if (GameState.isKeyTapped(1) || GameState.isKeyTapped(8)) {
                                                                            GameState.cursorDir = 0;
                                                                            if (GameState.animating) {
                                                                                GameState.screenOffsetX += GameState.cursorHeight;
                                                                                GameState.stageCount = 0;
                                                                                if (GameState.screenOffsetX > 150) {
                                                                                    GameState.screenOffsetX = 150;
                                                                                }
                                                                            }
                                                                        } else {
                                                                            if (GameState.isKeyTapped(2) || GameState.isKeyTapped(14)) {
                                                                                GameState.cursorDir = 1;
                                                                                if (GameState.animating) {
                                                                                    GameState.screenOffsetX -= GameState.bossHealth;
                                                                                    GameState.stageCount = 0;
                                                                                    if (GameState.screenOffsetX + GameState.screenOffsetY < 248) {
                                                                                        GameState.screenOffsetX += 248 - (GameState.screenOffsetX + GameState.screenOffsetY);
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                if (GameState.messageState == 2) {
                                                                                    GameState.cursorRow = 5;
                                                                                    GameState.cursorColumn = 300;
                                                                                }
                                                                            }
                                                                        }
                                                                        if (GameState.animating) {
                                                                            GameState.buttons[2].update(GameState.deltaTime);
                                                                            if (GameState.cursorX != GameState.screenOffsetX) {
                                                                                if ((GameState.stageCount += GameState.deltaTime) > 1000) {
                                                                                    GameState.stageCount = 1000;
                                                                                }
                                                                                int direction = GameState.screenOffsetX - GameState.cursorX < 0 ? -1 : 1;
                                                                                int delta = (GameState.stageCount << 8) / 1000 * (GameState.screenOffsetX - GameState.cursorX) + (GameState.fixedOne >> 1) >> 8;
                                                                                GameState.cursorX += delta != 0 ? delta : direction;
                                                                                if (direction != (GameState.screenOffsetX - GameState.cursorX < 0 ? -1 : 1)) {
                                                                                    GameState.cursorX = GameState.screenOffsetX;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                } else {
                                                                    if (GameState.comboTimer == 2) {
                                                                        done = true;
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            if (command == 164) {
                                                                boolean ended = false;
                                                                tapCheck: {
                                                                    // Command 164 is a timed press challenge. While
                                                                    // tapElapsed is under tapDuration, presses on the 48
                                                                    // x 48 area around button 9, the tap key or key 5
                                                                    // raise tapCount. With a lead time set, pressing
                                                                    // before tapDuration - tapLeadTime ends the
                                                                    // challenge, and so does holding another key while
                                                                    // not pressing.
                                                                    if (GameState.tapElapsed < GameState.tapDuration) {
                                                                        if (!GameState.isPointerInRegion(2, GameState.buttons[9].x - 12, GameState.buttons[9].y - 12, 48, 48) && !GameState.isKeyHeld(GameState.tapKey) && !GameState.isKeyHeld(5)) {
                                                                            if (GameState.tapLeadTime > 0 && GameState.lastHeldKey() != -1) {
                                                                                ended = true;
                                                                            }
                                                                        } else if (GameState.tapLeadTime > 0 && GameState.tapElapsed < GameState.tapDuration - GameState.tapLeadTime) {
                                                                            ended = true;
                                                                        } else {
                                                                            GameState.tapCount++;
                                                                        }
                                                                        // While the count is short of the target and nothing
                                                                        // ended it, the count drops by tapDecay (not below
                                                                        // 0) each time tapDecayTimer passes
                                                                        // tapDecayInterval. Both timers then advance by the
                                                                        // frame time and the command keeps waiting.
                                                                        if (GameState.tapCount < GameState.tapTarget && !ended) {
                                                                            if (GameState.tapLeadTime > 0 && GameState.tapElapsed < GameState.tapDuration - GameState.tapLeadTime) {
                                                                                ScriptEngine.interpolate(new int[2], GameState.tapStartX, GameState.tapStartY, GameState.buttons[9].x, GameState.buttons[9].y, GameState.tapElapsed * 1000 / (GameState.tapDuration - GameState.tapLeadTime));
                                                                            }
                                                                            if (GameState.tapDecayTimer > GameState.tapDecayInterval) {
                                                                                if ((GameState.tapCount -= GameState.tapDecay) < 0) {
                                                                                    GameState.tapCount = 0;
                                                                                }
                                                                                GameState.tapDecayTimer = 0;
                                                                            }
                                                                            GameState.tapElapsed += GameState.deltaTime;
                                                                            GameState.tapDecayTimer += GameState.deltaTime;
                                                                            break tapCheck;
                                                                        }
                                                                    } else {
                                                                        ended = true;
                                                                    }
                                                                    // A challenge that ended early or timed out
                                                                    // dispatches tapEndEvent. Reaching tapTarget
                                                                    // dispatches tapDoneEvent. Either way the challenge
                                                                    // is switched off and the command finishes, and -1
                                                                    // means no event.
                                                                    if (ended) {
                                                                        GameState.tapActive = false;
                                                                        if (GameState.tapEndEvent != -1) {
                                                                            ScriptEngine.dispatchEvent(GameState.tapEndEvent);
                                                                        }
                                                                        done = true;
                                                                    } else {
                                                                        GameState.tapActive = false;
                                                                        if (GameState.tapDoneEvent != -1) {
                                                                            ScriptEngine.dispatchEvent(GameState.tapDoneEvent);
                                                                        }
                                                                        done = true;
                                                                    }
                                                                }
                                                            } else {
                                                                // Command 155 finishes at once. The chain below
                                                                // handles the remaining commands, and any opcode it
                                                                // does not list also finishes at once.
                                                                if (command != 155) {
                                                                    if (command == 165) {
                                                                        // Command 165 waits for the camera to reach follow
                                                                        // mode 1 and keeps any skip request while waiting.
                                                                        done = GameState.camera.followMode == 1;
                                                                        keepSkip = true;
                                                                    } else {
                                                                        if (command == 166) {
                                                                            // Commands 166 and 167 count waitTimer down by the
                                                                            // frame time, and a skip request zeroes it at once.
                                                                            // Example: 100 ms left and a 40 ms frame leaves 60
                                                                            // ms, so it finishes on the third such frame.
                                                                            if (GameState.skipRequested) {
                                                                                GameState.waitTimer = 0;
                                                                            }
                                                                            if ((GameState.waitTimer -= GameState.deltaTime) <= 0) {
                                                                                GameState.waitTimer = 0;
                                                                                done = true;
                                                                            }
                                                                            keepSkip = true;
                                                                        } else {
                                                                            if (command == 167) {
                                                                                if (GameState.skipRequested) {
                                                                                    GameState.waitTimer = 0;
                                                                                }
                                                                                if ((GameState.waitTimer -= GameState.deltaTime) <= 0) {
                                                                                    GameState.waitTimer = 0;
                                                                                    done = true;
                                                                                }
                                                                                keepSkip = true;
                                                                            } else {
                                                                                if (command == 168) {
                                                                                    // Command 168 is a three-way choice. Texts come from
                                                                                    // operands 1 to 3 and events from operands 5 to 7.
                                                                                    short textA = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
                                                                                    short textB = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
                                                                                    short textC = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6);
                                                                                    short eventA = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10);
                                                                                    short eventB = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 12);
                                                                                    short eventC = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 14);
                                                                                    // choiceDelay counts down only while
                                                                                    // choiceDelayActive is set and stops at 0.
                                                                                    if (GameState.choiceDelay > 0 && GameState.choiceDelayActive) {
                                                                                        GameState.choiceDelay -= GameState.deltaTime;
                                                                                        if (GameState.choiceDelay <= 0) {
                                                                                            GameState.choiceDelay = 0;
                                                                                        }
                                                                                    }
                                                                                    int pressed = GameState.selectMenuOption(true);
                                                                                    // A pointer press on option 0, 1 or 2 selects it and
                                                                                    // loads its text into choiceText using the usual
                                                                                    // text id rule.
                                                                                    if (pressed >= 0 && pressed < 3) {
                                                                                        GameState.choiceIndex = pressed;
                                                                                        int textId = textA;
                                                                                        if (pressed != 0) {
                                                                                            if (pressed == 1) {
                                                                                                textId = textB;
                                                                                            } else {
                                                                                                if (pressed == 2) {
                                                                                                    textId = textC;
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                        GameState.choiceText = textId == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId));
                                                                                    }
                                                                                    choice: {
                                                                                        // Without a press or a confirm key, keys 1 or 8 move
                                                                                        // choiceIndex up and keys 2 or 14 move it down, kept
                                                                                        // between 0 and 2.
                                                                                        if (pressed < 0 && !GameState.isKeyTapped(5) && !GameState.isKeyTapped(11)) {
                                                                                            if (GameState.choiceIndex > 0 && (GameState.isKeyTapped(1) || GameState.isKeyTapped(8))) {
                                                                                                GameState.choiceIndex--;
                                                                                            } else {
                                                                                                if (GameState.choiceIndex < 2 && (GameState.isKeyTapped(2) || GameState.isKeyTapped(14))) {
                                                                                                    GameState.choiceIndex++;
                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            // The choice is taken only when isStateSecond holds.
                                                                                            // A confirm key without a pointer press leaves
                                                                                            // eventId at -1. Choosing option 1 or 2 also sets a
                                                                                            // 1000 ms choiceCooldown.
                                                                                            if (GameState.isStateSecond()) {
                                                                                                GameStateController.showScreen(19);
                                                                                                int eventId = -1;
                                                                                                if (pressed == 0) {
                                                                                                    eventId = eventA;
                                                                                                } else {
                                                                                                    if (pressed == 1) {
                                                                                                        eventId = eventB;
                                                                                                    } else {
                                                                                                        if (pressed == 2) {
                                                                                                            eventId = eventC;
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                                ScriptEngine.dispatchEvent(eventId);
                                                                                                if (pressed > 0) {
                                                                                                    GameState.choiceCooldown = 1000;
                                                                                                }
                                                                                                done = true;
                                                                                                break choice;
                                                                                            }
                                                                                        }
                                                                                        // choiceTimer counts down by the frame time and
                                                                                        // stops at 0 while the choice is still open.
                                                                                        if ((GameState.choiceTimer -= GameState.deltaTime) < 0) {
                                                                                            GameState.choiceTimer = 0;
                                                                                        }
                                                                                    }
                                                                                    // Keys are cleared twice once the choice is made, so
                                                                                    // the confirming input cannot reach the next
                                                                                    // command.
                                                                                    if (done) {
                                                                                        GameState.clearKeys();
                                                                                        GameState.clearKeys();
                                                                                    }
                                                                                } else {
                                                                                    if (command == 169) {
                                                                                        // Command 169 waits until actorHeld is cleared.
                                                                                        done = !GameState.actorHeld;
                                                                                    } else {
                                                                                        if (command == 170) {
                                                                                            // Command 170 runs the menu inside a script. In
                                                                                            // state 0 it opens screen 3 on isStateSecond and
                                                                                            // moves to state 1. After that it runs updateMenu
                                                                                            // each frame until no save remains; updateMenu's
                                                                                            // exit path clears hasSave.
                                                                                            if (GameState.menuScriptState == 0) {
                                                                                                if (GameState.isStateSecond()) {
                                                                                                    setScreen(3);
                                                                                                    GameState.menuScriptState = 1;
                                                                                                    GameStateController.showScreen(39);
                                                                                                }
                                                                                            } else {
                                                                                                if (!GameState.hasSave) {
                                                                                                    done = true;
                                                                                                } else {
                                                                                                    updateMenu();
                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            done = true;
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                } else {
                                                                    done = true;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A skip request is cleared after every command except 156, 165, 166 and 167,
                // which set keepSkip.
                GameState.skipRequested &= keepSkip;
                // When the command has finished, the remaining count drops by one. If more
                // commands remain, scriptPos moves past this record (2 + 2 * operandCount bytes)
                // and the script runs on. Otherwise a saved call frame is resumed, or the level
                // returns to mode 0.
                if (done) {
                    if (--GameState.remainingCommands > 0) {
                        if (GameState.remainingCommands > 0) {
                            GameState.scriptPos += 2 + ((GameState.scriptBytes[GameState.scriptPos + 1] & 255) << 1);
                        }
                        resumed = ScriptEngine.runScript();
                    } else if (GameState.cacheIndex >= 0) {
                        ScriptEngine.popCallFrame();
                        resumed = ScriptEngine.runScript();
                    } else {
                        setMode(0);
                        resumed = true;
                    }
                }
                // Whenever the script gives control back, the player returns to phase 0 and the
                // camera refocuses on it.
                if (resumed) {
                    Actor.setPhase(0, GameState.player);
                    GameState.camera.focusPlayer();
                }
            }
        }
        // Slide states 1 and 2 each run for 500 ms, with progress slideTimer * 1000 / 500 on a 0
        // to 1000 scale. State 1 then moves to 3 and state 2 to 0.
        if (GameState.slideState == 1) {
            if ((GameState.slideTimer += GameState.deltaTime) > 500) {
                GameState.slideState = 3;
            } else {
                ScriptEngine.interpolate(new int[2], 0, 0, 320, 0, GameState.slideTimer * 1000 / 500);
            }
        } else {
            if (GameState.slideState == 2) {
                if ((GameState.slideTimer += GameState.deltaTime) > 500) {
                    GameState.slideState = 0;
                } else {
                    ScriptEngine.interpolate(new int[2], 320, 0, 0, 0, GameState.slideTimer * 1000 / 500);
                }
            }
        }
        return;
    }

    // --- Block loading ---
    static void loadLevel(byte[] data) {
        // This must run after scanTriggers, whose counts size every array here. The counters are
        // then reset and counted up again as records are stored.
        int[] buf = Sprite.allocBuffer();
        GameState.actorSets = new Actor[GameState.objectCount + 1];
        GameState.actorTable = new Actor[GameState.triggerCount];
        GameState.actorLists = new Actor[GameState.eventCount];
        GameState.conversations = new CommandExecutor[GameState.diaEntryCount];
        GameState.diaIndices = new short[GameState.diaEntryCount];
        GameState.idTables = new int[3][];
        GameState.idTables[0] = new int[GameState.objectCount + 1];
        GameState.idTables[1] = new int[GameState.eventCount];
        // The third id table has 20 spare entries beyond the script count.
        GameState.idTables[2] = new int[GameState.scriptCount + 20];
        GameState.frameDurations = new int[GameState.eventCount];
        GameState.scriptBytes = new byte[GameState.scriptDataSize];
        GameState.scriptOffsets = new int[GameState.scriptCount];
        GameState.scriptLengths = new byte[GameState.scriptCount];
        GameState.fileTimestamps = new long[10];
        // cacheIndex -1 marks an empty call stack. updateGame then returns to mode 0 instead of
        // popping a frame when a script ends.
        GameState.cacheIndex = -1;
        GameLogic.resetCounters();
        GameState.diaEntryCount = 0;
        GameState.objectCount = 1;
        GameState.triggerCount = 0;
        GameState.eventCount = 0;
        int pos = 0;
        while (pos < data.length) {
            int type = GameState.readByteAt(data, pos) & 255;
            pos++;
            // A type 41 record sets the current block from the short 8 bytes after its type and
            // skips the start-script short, 12 bytes in all, as in scanTriggers.
            if (type == 41) {
                pos += 8;
                GameState.curBlock = GameState.readShort(data, pos);
                pos += 2;
                pos += 2;
            } else if (type == 101) {
                // Scripts of other blocks are scanned with no table. Scripts of the start block
                // and of block 99 are scanned into idTables[2] with the flag set to true. Both
                // calls start at the type byte.
                if (GameState.characterIndex != GameState.curBlock && GameState.curBlock != 99) {
                    pos--;
                    pos = GameState.scanScript(data, pos, null, false);
                } else {
                    int start = pos - 1;
                    int[] table = GameState.idTables[2];
                    pos = GameState.scanScript(data, start, table, true);
                }
            } else if (type == 1) {
                // A player record is used only in the start block, and only when there is no
                // player yet or the current player's id differs from the record's key. The old
                // player is unlinked before it is replaced. A record whose key matches the current
                // player is skipped.
                if (GameState.characterIndex == GameState.curBlock && (GameState.player == null || GameState.player != null && GameState.player.id != GameState.readShort(data, pos))) {
                    if (GameState.player != null) {
                        SpriteQueue.unlink(GameState.player);
                    }
                    short key = GameState.readShort(data, pos);
                    pos += 2;
                    short argA = GameState.readShort(data, pos);
                    pos += 2;
                    short argB = GameState.readShort(data, pos);
                    pos += 2;
                    short argCount = GameState.readShort(data, pos);
                    pos += 2;
                    buf[0] = type;
                    buf[1] = key;
                    buf[2] = argA;
                    buf[3] = argB;
                    for (int i = 0; i < argCount; i++) {
                        buf[i + 4] = GameState.readShort(data, pos);
                        pos += 2;
                    }
                    GameState.player = Actor.create(1, buf);
                } else {
                    pos += 6;
                    short argCount = GameState.readShort(data, pos);
                    pos += 2;
                    pos += argCount << 1;
                }
            } else if (GameState.curBlock != GameState.characterIndex && GameState.curBlock != 99) {
                pos += 6;
                short argCount = GameState.readShort(data, pos);
                pos += 2;
                pos += argCount << 1;
            } else {
                // Records of the start block and block 99 fill the buffer in the same order as in
                // loadObjects, but their keys are stored unchanged.
                short key = GameState.readShort(data, pos);
                pos += 2;
                short argA = GameState.readShort(data, pos);
                pos += 2;
                short argB = GameState.readShort(data, pos);
                pos += 2;
                short argCount = GameState.readShort(data, pos);
                pos += 2;
                buf[0] = type;
                buf[1] = key;
                buf[2] = argA;
                buf[3] = argB;
                for (int i = 0; i < argCount; i++) {
                    buf[i + 4] = GameState.readShort(data, pos);
                    pos += 2;
                }
                // The categories match the counting passes, so the indices written here stay
                // within the arrays sized from those counts.
                if (type == 51 || type == 2 || type == 6 || type == 7 || type == 10) {
                    GameState.actorSets[GameState.objectCount] = Actor.create(1, buf);
                    GameState.idTables[0][GameState.objectCount] = key;
                    GameState.objectCount++;
                } else if (type == 58) {
                    GameState.actorTable[GameState.triggerCount] = Actor.create(1, buf);
                    if (GameState.actorTable[GameState.triggerCount].state[10] == 1) {
                        GameState.defaultZone = GameState.triggerCount;
                    }
                    GameState.triggerCount++;
                } else if (type == 52 || type == 53 || type == 55 || type == 56 || type == 61 || type == 59 || type == 62 || type == 63) {
                    GameState.actorLists[GameState.eventCount] = Actor.create(1, buf);
                    GameState.idTables[1][GameState.eventCount] = key;
                    GameState.frameDurations[GameState.eventCount] = key;
                    GameState.eventCount++;
                } else {
                    Actor.create(1, buf);
                }
                // scriptTable holds a reference to the array itself, so it stays valid after
                // loadObjects drops GameState.idTables.
                GameState.frameOffsets = GameState.idTables[2];
            }
        }
        if (GameState.player == null) {
            // no player in the level data: restore it from the saved record
            Actor lb = new Actor();
            // The saved player record holds four big-endian ints (id, posX, posY, depth), one
            // hidden byte, then 20 big-endian state ints, 97 bytes in all. Example: bytes 00 00 01
            // 2C give 300.
            byte[] saved = GameState.readRecord("VAMP23OD");
            if (saved == null) {
                lb = null;
            } else {
                int offset = 0;
                lb.id = (saved[0] & 255) << 24 | (saved[1] & 255) << 16 | (saved[2] & 255) << 8 | saved[3] & 255;
                offset += 4;
                lb.posX = (saved[4] & 255) << 24 | (saved[5] & 255) << 16 | (saved[6] & 255) << 8 | saved[7] & 255;
                offset += 4;
                lb.posY = (saved[8] & 255) << 24 | (saved[9] & 255) << 16 | (saved[10] & 255) << 8 | saved[11] & 255;
                offset += 4;
                lb.depth = (saved[12] & 255) << 24 | (saved[13] & 255) << 16 | (saved[14] & 255) << 8 | saved[15] & 255;
                offset += 4;
                lb.hidden = saved[16] == 1;
                offset += 1;
                lb.state = new int[20];
                lb.type = 1;
                for (int i = 0; i < 20; i++) {
                    lb.state[i] = (saved[offset] & 255) << 24 | (saved[offset + 1] & 255) << 16 | (saved[offset + 2] & 255) << 8 | saved[offset + 3] & 255;
                    offset += 4;
                }
                // Depth, frame kind, hidden, subType and several state entries are reset after
                // reading, so the saved values for these are not kept. state[2] and state[1] index
                // buttonHover and visited, so they must be in range for those arrays.
                lb.depth = 100;
                lb.frameKind = 1;
                lb.hidden = false;
                lb.subType = lb.state[2];
                SpriteQueue.updateInputState(lb);
                lb.state[19] = 0;
                lb.state[8] = 0;
                lb.state[9] = 0;
                lb.state[18] = -1;
                lb.children = new Actor[10];
                GameState.buttonHover[lb.state[2]] = true;
                Actor.visited[lb.resourceId][lb.state[1]] = true;
                SpriteQueue.insertSorted(lb, 1);
            }
            GameState.player = lb;
        }
        // Slot 0 of actorSets and of idTables[0] is the player's, which is why objectCount
        // restarts at 1.
        GameState.actorSets[0] = GameState.player;
        GameState.idTables[0][0] = GameState.player.id;
        return;
    }

    public static void drawText(int font, int style, String str, int x, int y, int anchor) {
        // Every text drawn by this class goes through here with the last flag set to true.
        GameState.drawString(font, style, str, x, y, anchor, true);
        return;
    }

    private static int findTableIndex() {
        int row = -1;
        // The first spriteTable row whose column 0 equals aliveCount is used. When none matches,
        // the result is 0.
        for (int k = 0; k < GameState.spriteTable.length; k++) {
            if (GameState.aliveCount == GameState.spriteTable[k][0]) {
                row = k;
                break;
            }
        }
        if (row < 0) {
            return 0;
        }
        // For aliveCount 19 with characterIndex 3 or 4, and for aliveCount 25, the following row
        // is used instead, so such a row must exist. Example: rows {19, _, a} and {19, _, b} give
        // b for aliveCount 19 and characterIndex 3, and a otherwise.
        if (GameState.aliveCount == 19) {
            if (GameState.characterIndex == 3) {
                row++;
            } else {
                if (GameState.characterIndex == 4) {
                    row++;
                }
            }
        } else {
            if (GameState.aliveCount == 25) {
                row++;
            }
        }
        return GameState.spriteTable[row][2];
    }

    public static void mainMenuScreen(GameState game, int phase) {
        // The phase argument selects the work: 0 sets up, 1 handles input, 2 draws, and 3 stores
        // the selected index in colorPalette[2].
        if (phase == 0) {
            Menu.setMenu(2, GameState.bossIds, 6);
            Menu.markItem(74, true);
            Menu.markItem(91, true);
            Menu.setSoftKeys(2, -1, false);
            GameState.demoLevel = 1;
            GameState.fadeTarget = 0;
            GameState.isHorizontal = true;
        }
        if (phase == 3) {
            GameState.colorPalette[2] = GameState.health;
        }
        if (phase == 1) {
            GameState.handleSelection();
            int key = GameState.lastReleasedKey();
            if (GameState.isMenuOpen || key == 18 || key == 5 || key == 11) {
                // The low 28 bits of the selected item's menu flag (mask 268435455) give its item
                // id. Item 69 sets stage 40, item 29 sets the pause counters and level 1, and both
                // mark the save as dirty.
                if ((GameState.menuFlags[GameState.health] & 268435455) != 69) {
                    if ((GameState.menuFlags[GameState.health] & 268435455) == 29) {
                        GameStateController.showScreen(39);
                        GameState.pauseTimer = 4;
                        GameState.frameCounter2 = 13;
                        GameState.level = 1;
                        GameState.isSaveDirty = true;
                    }
                } else {
                    GameStateController.showScreen(39);
                    GameState.setStage(40);
                    GameState.isSaveDirty = true;
                }
            } else {
                // Soft key 2 or key 19 backs out, with frameCounter2 11 in place of 13.
                if (Menu.getSoftKey() == 2 || key == 19) {
                    GameStateController.showScreen(38);
                    GameState.pauseTimer = 4;
                    GameState.frameCounter2 = 11;
                }
            }
            Menu.updateTransition();
        }
        // Drawing happens only when a redraw is requested, and the request is then cleared.
        // Between requests, the last drawn frame is left on screen.
        if (phase == 2 && (GameState.isHorizontal || GameState.forceRedraw)) {
            Menu.drawBackground();
            GameState.fontCache[25].setPalette(3);
            // The title (text 68 in upper case) is centred at y 45, and the item list is clipped
            // to a 120 x 150 area at (100, 60).
            GameState.fontCache[25].drawText(GameState.screenGraphics, GameState.getString(68).toUpperCase(), 160, 45, 3);
            GameState.fontCache[25].setPalette(0);
            GameState.setClipMirrored(GameState.screenGraphics, 100, 60, 120, 150);
            GameState.drawItemList(160, 120, 3, 1, 0, 50);
            GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
            GameState.isHorizontal = false;
        }
        return;
    }

    public static void soundSetupScreen(GameState game, int phase) {
        if (phase == 0) {
            Menu.setSoftKeys(-1, -1, false);
            Menu.setMenu(-1, GameState.ghostIds, 6);
            // The starting selection follows hasEntered: item 0 when it is set, item 1 otherwise.
            // Phase 4 applies the same rule again.
            GameState.health = GameState.hasEntered ? 0 : 1;
            GameState.isHorizontal = true;
            GameState.demoLevel = 1;
            GameState.fadeTarget = 0;
        }
        if (phase == 1) {
            GameState.handleSelection();
            // soundChoice stays -1 until an item is confirmed. Item 6 sets it to 1 and hasEntered
            // to true, and item 7 sets it to 0 and hasEntered to false.
            if (GameState.soundChoice == -1) {
                if (GameState.isMenuOpen) {
                    GameState.isMenuOpen = false;
                    if ((GameState.menuFlags[GameState.health] & 268435455) == 6) {
                        GameState.soundChoice = 1;
                        GameState.demoLevel = -1;
                        GameState.hasEntered = true;
                        GameStateController.showScreen(39);
                    } else {
                        if ((GameState.menuFlags[GameState.health] & 268435455) == 7) {
                            GameState.soundChoice = 0;
                            GameState.demoLevel = -1;
                            GameState.hasEntered = false;
                        }
                    }
                }
            } else {
                // Once a choice is made, the next stage (5) is set as soon as button 39 is on
                // screen.
                if (GameState.buttons[39].isOnScreen()) {
                    GameState.setStage(5);
                }
            }
            Menu.updateTransition();
        }
        if (phase == 2) {
            // The screen is cleared to black on every draw. Its content is drawn only when a
            // redraw is requested, but the soft keys are drawn every time.
            GameState.screenGraphics.setColor(0);
            GameState.fillRectMirrored(GameState.screenGraphics, 0, 0, 320, 240);
            if (GameState.isHorizontal || GameState.forceRedraw) {
                Menu.drawBackground();
                GameState.fontCache[25].setPalette(4);
                String str = GameState.fontCache[25].wrapText(GameState.getString(28), 310);
                GameState.fontCache[25].drawText(GameState.screenGraphics, str, 160, 16, 3, 0, str.length());
                GameState.fontCache[25].setPalette(0);
                GameState.setClipMirrored(GameState.screenGraphics, 100, 60, 120, 150);
                GameState.drawItemList(160, 120, 3, 1, 0, 50);
                GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
                GameState.isHorizontal = false;
            }
            Menu.drawSoftKeys();
        }
        if (phase == 4) {
            GameState.health = GameState.hasEntered ? 0 : 1;
        }
        return;
    }

    public static void resultScreen(int phase) {
        if (phase == 0) {
            // resultState 2 shows the intro text and 3 shows the outcome. Each isStateSecond moves
            // one step on, and the second one sets stage 15 with confirmPending set.
            GameState.resultState = 2;
            GameState.clearKeys();
            GameStateController.queueScreen(11, false);
            Menu.setSoftKeys(-1, -1, false);
        }
        // Leaving the screen clears keys, queues screen 17 and clears the session.
        if (phase == 3) {
            GameState.clearKeys();
            GameStateController.queueScreen(17, false);
            GameLogic.clearSession();
        }
        if (phase == 1) {
            if (GameState.resultState == 2) {
                if (GameState.isStateSecond()) {
                    GameState.resultState = 3;
                    GameState.clearKeys();
                }
            } else {
                if (GameState.resultState == 3) {
                    if (GameState.isStateSecond()) {
                        GameState.confirmPending = true;
                        GameState.setStage(15);
                        GameState.clearKeys();
                    }
                }
            }
        }
        if (phase == 2) {
            GameState.screenGraphics.setColor(0);
            GameState.fillRectMirrored(GameState.screenGraphics, 0, 0, 320, 240);
            if (GameState.resultState == 2) {
                GameState.fontCache[23].setPalette(0);
                String intro = GameState.getString(8293);
                if (intro != null) {
                    GameState.fontCache[23].layoutLines(intro, 220, false);
                } else {
                    GameState.fontCache[23].layoutLines("", 220, false);
                }
                try {
                    GameState.wrapLines(Sprite.wrapBuffer, GameState.animFrames, 1000);
                } catch (Exception e) {
                    String s = "TextWrap: " + e.toString();
                }
                String wrapped = ScriptEngine.wrapText(GameState.fontCache[23], GameState.getString(8293), 170);
                GameState.fontCache[23].setText(wrapped, null);
                // The box height is the wrapped text's line height plus the font's width value.
                // The text is centred at y 100 plus half the box height plus 1.
                int boxHeight = Sprite.lineHeight + GameState.fontCache[23].getWidth();
                GameState.drawMenuBox(1, boxHeight, 100, -40, 3, false, true);
                int half = (boxHeight >> 1) + 1;
                int textY = 100 + half;
                drawText(23, 0, ScriptEngine.wrapText(GameState.fontCache[23], GameState.getString(8293), 170), 160, textY, 3);
            } else {
                if (GameState.resultState == 3) {
                    GameState.screenGraphics.setColor(16777215);
                    GameState.fillRectMirrored(GameState.screenGraphics, 5, 5, 310, 219);
                    GameState.screenGraphics.setColor(0);
                    GameState.fillRectMirrored(GameState.screenGraphics, 10, 10, 300, 209);
                    int outcome;
                    // The outcome picks from the sign and relative size of bulletX and bulletY, the
                    // tallies changeState keeps on leaving a quest. The headline is text 8294 +
                    // outcome and the body 8302 + outcome.
                    if (GameState.bulletX >= 0) {
                        if (GameState.bulletY >= 0) {
                            // Example: bulletX -3 and bulletY 5 gives 3 >= 5 false, so outcome 6,
                            // headline 8300 and body 8308. With bulletX >= 0 the outcome is 1,
                            // except when bulletY is negative and larger in size, which gives 0.
                            if (GameState.bulletX >= GameState.bulletY) {
                                outcome = 1;
                            } else {
                                outcome = 1;
                            }
                        } else {
                            if (GameState.bulletX >= -GameState.bulletY) {
                                outcome = 1;
                            } else {
                                outcome = 0;
                            }
                        }
                    } else {
                        if (GameState.bulletY >= 0) {
                            if (-GameState.bulletX >= GameState.bulletY) {
                                outcome = 4;
                            } else {
                                outcome = 6;
                            }
                        } else {
                            if (-GameState.bulletX >= -GameState.bulletY) {
                                outcome = 5;
                            } else {
                                outcome = 7;
                            }
                        }
                    }
                    int headlineId = outcome + 8294;
                    String str2 = headlineId == -1 ? "Error" : (headlineId < -1 ? GameState.stringCache[-headlineId] : GameState.getString(headlineId));
                    int bodyId = outcome + 8302;
                    String str3 = bodyId == -1 ? "Error" : (bodyId < -1 ? GameState.stringCache[-bodyId] : GameState.getString(bodyId));
                    str2 = ScriptEngine.wrapText(GameState.fontCache[23], str2, 190);
                    // The headline is wrapped to 190 pixels at (26, 27) and the body to 287 pixels
                    // at (18, 77), inside the black panel drawn over a white border.
                    drawText(23, 4, str2, 26, 27, 20);
                    str3 = ScriptEngine.wrapText(GameState.fontCache[23], str3, 287);
                    drawText(23, 7, str3, 18, 77, 20);
                }
            }
            // Prompt 439 blinks at the bottom centre with the same 512 ms rule as drawTextBox.
            if ((System.currentTimeMillis() & 512) != 0) {
                drawText(23, 4, GameState.getString(439), 161, 240, 33);
            }
        }
        return;
    }

    public static void creditsScreen(int phase) {
        if (phase == 0) {
            Menu.setSoftKeys(2, -1, false);
            String s = GameState.getString(107);
            String str = GameState.title = s;
            s = GameState.midlet.getAppProperty("MIDlet-Version");
            GameState.title = GameState.formatString(str, new String[]{s});
            s = GameState.title;
            GameState.wrappedLines = GameState.fontCache[23].layoutLines(s, 310, false);
            GameState.cameraX = 52;
        }
        if (phase == 1) {
            int key = GameState.lastHeldKey();
            int speed = 2;
            if (Menu.getSoftKey() == 2 || key == 19) {
                // Backing out with confirmPending set takes the fixedTable1 path to stage 4, and
                // also sets restartFlag when InfoScreen.isSet. Otherwise the screen returns to
                // stage 38.
                if (GameState.confirmPending) {
                    if (InfoScreen.isSet()) {
                        GameState.restartFlag = true;
                    }
                    GameState.confirmPending = false;
                    GameState.activeIndices = GameState.fixedTable1;
                    GameState.frameCounter2 = 38;
                    GameState.setStage(4);
                } else {
                    GameStateController.showScreen(38);
                    GameState.setStage(38);
                }
            }
            // The text scrolls 2 pixels per frame, or 8 while the pointer is held outside the 48 x
            // 48 area at (273, 193). The speed counts frames, not deltaTime.
            if (GameState.isStateFirst() && false == GameState.isInRegion(273, 193, 48, 48)) {
                speed = 8;
            }
            String str = GameState.title;
            GameState.fontCache[23].setText(str, null);
            int height = Sprite.lineHeight;
            GameState.cameraX -= speed;
            // When the text has scrolled so that cameraX plus its height is below -550, it
            // restarts at y 272. Example: with height 600 it wraps once cameraX drops below -1150.
            if (GameState.cameraX + height < -550) {
                GameState.cameraX = 272;
            }
        }
        if (phase == 2) {
            GameState.screenGraphics.setColor(0);
            GameState.fillRectMirrored(GameState.screenGraphics, 0, 0, 320, 240);
            drawText(25, 3, GameState.getString(71).toUpperCase(), 160, 10, 17);
            GameState.setClipMirrored(GameState.screenGraphics, 0, 30, 320, 290);
            GameState.fontCache[23].setPalette(4);
            int spacing = GameState.fontCache[23].getWidth();
            // The line spacing of the shared font is widened by 5 only for this draw and restored
            // afterwards, so other screens using font 23 keep their spacing.
            GameState.fontCache[23].offsetY = spacing + 5;
            GameState.fontCache[23].drawLines(GameState.screenGraphics, GameState.title, GameState.wrappedLines, 160, GameState.cameraX, 0, 999, 17, -1);
            GameState.fontCache[23].offsetY = spacing;
        }
        if (phase == 5) {
            GameState.clearKeys();
        }
        return;
    }

    public static void loadingScreen(int phase) {
        if (phase == 0) {
            GameState.clearKeys();
            // For keyCodesD, eight buttons are dropped, and every image of font 22 that frame 14
            // does not list is released. keep[] holds the frame indices that frame 14 uses.
            if (GameState.activeIndices == GameState.keyCodesD) {
                GameState.buttons[31] = null;
                GameState.buttons[32] = null;
                GameState.buttons[33] = null;
                GameState.buttons[34] = null;
                GameState.buttons[35] = null;
                GameState.buttons[42] = null;
                GameState.buttons[37] = null;
                GameState.buttons[38] = null;
                int frames = GameState.fontCache[22].frameCount();
                int[] keep = new int[frames];
                for (int i = 0; i < frames; i++) {
                    keep[i] = GameState.fontCache[22].frameAt(14, i);
                }
                boolean release;
                for (int i = 0; i < GameState.fontCache[22].frameCount(); i++) {
                    release = true;
                    for (int j = 0; j < frames; j++) {
                        if (i == keep[j]) {
                            release = false;
                        }
                    }
                    if (release) {
                        GameState.fontCache[22].releaseImage(0, i);
                    }
                }
            }
            Menu.setSoftKeys(-1, -1, false);
            GameState.resetLoader();
            GameState.lastKeyCode = 1;
            // For keyCodesD and fixedTable2, screen 0 is queued at once, unless track 39 is
            // playing with player state 400. In that case it is delayed by 500 ms through
            // musicDelay, and -1 means no delay is pending.
            if (GameState.activeIndices == GameState.keyCodesD || GameState.activeIndices == GameState.fixedTable2) {
                GameState.musicDelay = -1;
                if (MusicPlayer.player != null && MusicPlayer.currentTrack == 39 && MusicPlayer.player.getState() == 400) {
                    GameState.musicDelay = 500;
                } else {
                    GameStateController.queueScreen(0, true);
                }
            }
            // fixedTable1 always shows tip 60. Otherwise the tip comes from findTableIndex, any
            // exception keeps the previous tip, and forcedTip overrides both when it is not -1.
            if (GameState.activeIndices == GameState.fixedTable1) {
                GameState.tipText = 60;
            } else {
                try {
                    GameState.tipText = findTableIndex();
                } catch (Exception e) {
                }
                if (GameState.forcedTip != -1) {
                    GameState.tipText = GameState.forcedTip;
                }
            }
            // The loading background sprite is built only once and kept in activeMenu for later
            // calls.
            if (GameState.activeMenu == null) {
                GameState.openArchive("/6");
                GameState.activeMenu = GameState.buildSprite(0, 1, false, false);
                GameState.resetStream();
            }
            if (GameState.activeIndices == GameState.fixedTable2) {
                // Object data is loaded only when flagMenu is set, and the flag is then cleared so
                // a later fixedTable2 load does not load it again.
                if (GameState.flagMenu) {
                    GameLogic.loadObjectData();
                }
                GameState.flagMenu = false;
            }
        }
        if (phase == 3) {
            // Leaving the screen drops the active table and clears loadingActive.
            GameState.lastKeyCode = 40;
            GameState.activeIndices = null;
            GameState.loadingActive = false;
        }
        if (phase == 1) {
            // A pending music delay counts down by the frame time and queues screen 0 when it
            // reaches 0.
            if (GameState.musicDelay > 0 && (GameState.musicDelay -= GameState.deltaTime) <= 0) {
                GameStateController.queueScreen(0, true);
            }
            GameState.advanceStep();
            GameStateController.updateHud();
            // For tables other than keyCodesD and fixedTable2 this block runs every frame. For
            // those two it runs only on a confirm. Once musicOn is set it restarts exitTimer at 0.
            if (GameState.isStateSecond() || GameState.isKeyTapped(11) || GameState.isKeyTapped(5) || GameState.activeIndices != GameState.keyCodesD && GameState.activeIndices != GameState.fixedTable2) {
                GameState.isMenuOpen = false;
                if (GameState.musicOn) {
                    GameState.exitTimer = 0;
                    if (GameState.isStateSecond() || GameState.isKeyTapped(11) || GameState.isKeyTapped(5)) {
                        if (GameState.activeIndices != GameState.alternateIndices) {
                            GameState.clearKeys();
                        }
                        GameStateController.showScreen(39);
                    }
                }
            }
            // With musicOn set, the other tables run the pending load at once. keyCodesD and
            // fixedTable2 switch to mode 2 and wait until exitTimer passes 500 ms. exitTimer -1
            // stops the count, and only a reset to 0 starts it again.
            if (GameState.musicOn) {
                GameState.loadedState = GameState.nextLoadState;
                if (GameState.activeIndices == GameState.keyCodesD || GameState.activeIndices == GameState.fixedTable2) {
                    GameStateController.setMode(2);
                }
                if (GameState.activeIndices != GameState.keyCodesD && GameState.activeIndices != GameState.fixedTable2) {
                    GameState.runPendingLoad();
                    GameState.forcedTip = -1;
                    GameState.exitTimer = -1;
                } else {
                    if (GameState.exitTimer > 500) {
                        GameState.runPendingLoad();
                        GameState.forcedTip = -1;
                        GameState.exitTimer = -1;
                    } else {
                        if (GameState.exitTimer >= 0) {
                            GameState.exitTimer += GameState.deltaTime;
                        }
                    }
                }
            }
        }
        if (phase == 2 && !GameState.forceRedraw) {
            GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
            GameState.screenGraphics.setColor(0);
            GameState.fillRectMirrored(GameState.screenGraphics, 0, 0, 320, 240);
            if (GameState.activeIndices != GameState.defaultIndices && GameState.activeIndices != GameState.alternateIndices) {
                GameState.activeMenu.drawFrame(GameState.screenGraphics, 0, 0, 0, 0, 0, 0);
                // Prompt 439 is drawn twice, 1 pixel apart, as a shadowed line. It blinks on bit 8
                // of the clock, which flips every 256 ms.
                if (GameState.activeIndices != GameState.fixedTable1 && GameState.fontCache[23] != null && GameState.musicOn && (System.currentTimeMillis() & 256) != 0) {
                    drawText(23, 0, GameState.getString(439), 160, 228, 17);
                    drawText(23, 4, GameState.getString(439), 161, 229, 17);
                }
                int tipId = GameState.tipText;
                String str = tipId == -1 ? "Error" : (tipId < -1 ? GameState.stringCache[-tipId] : GameState.getString(tipId));
                // A tip id whose text is missing is replaced by the table lookup before the text
                // is drawn.
                if (str == null) {
                    GameState.tipText = findTableIndex();
                }
                tipId = GameState.tipText;
                str = tipId == -1 ? "Error" : (tipId < -1 ? GameState.stringCache[-tipId] : GameState.getString(tipId));
                str = ScriptEngine.wrapText(GameState.fontCache[23], str, 170);
                str = str.replace('0', '6');
                GameState.screenGraphics.setColor(12359);
                GameState.fillRectMirrored(GameState.screenGraphics, 83, 17, 157, 52);
                GameState.screenGraphics.setColor(3695222);
                GameState.fillRectMirrored(GameState.screenGraphics, 83, 18, 157, 4);
                GameState.screenGraphics.setColor(1919582);
                GameState.fillRectMirrored(GameState.screenGraphics, 85, 18, 150, 0);
                GameState.screenGraphics.setColor(16247225);
                GameState.fillRectMirrored(GameState.screenGraphics, 83, 23, 157, 44);
                GameState.screenGraphics.setColor(11640416);
                GameState.fillRectMirrored(GameState.screenGraphics, 83, 23, 157, 2);
                GameState.fontCache[26].drawFrame(GameState.screenGraphics, 5, 85, 17, 0, 0, 0);
                GameState.fontCache[26].drawFrame(GameState.screenGraphics, 7, 235, 17, 0, 0, 0);
                GameState.setClipMirrored(GameState.screenGraphics, 75, 17, 175, 52);
                drawText(23, 6, str, 160, 45, 3);
                GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
                int currentRegion;
                // characterIndex 0 to 18 maps to a region: 0-4 to 0, 5-7 to 1, 8-10 to 3, 11 and
                // 16-17 to 4, 12-13 to 5, 14 and 18 to 2, and 15 to 6. Anything else maps to -1.
                // Example: characterIndex 9 gives region 3.
                if (GameState.characterIndex > -1 && GameState.characterIndex <= 18) {
                    if (GameState.characterIndex <= 4) {
                        currentRegion = 0;
                    } else {
                        if (GameState.characterIndex <= 7) {
                            currentRegion = 1;
                        } else {
                            if (GameState.characterIndex <= 10) {
                                currentRegion = 3;
                            } else {
                                if (GameState.characterIndex <= 11) {
                                    currentRegion = 4;
                                } else {
                                    if (GameState.characterIndex <= 13) {
                                        currentRegion = 5;
                                    } else {
                                        if (GameState.characterIndex <= 14 || GameState.characterIndex == 18) {
                                            currentRegion = 2;
                                        } else {
                                            if (GameState.characterIndex <= 15) {
                                                currentRegion = 6;
                                            } else {
                                                if (GameState.characterIndex <= 17) {
                                                    currentRegion = 4;
                                                } else {
                                                    currentRegion = -1;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    currentRegion = -1;
                }
                // The same mapping marks the current region as done. Done regions stay marked, so
                // every region visited so far is drawn below.
                if (GameState.characterIndex > -1 && GameState.characterIndex <= 18) {
                    if (GameState.characterIndex <= 4) {
                        GameState.achievementDone[0] = true;
                    } else {
                        if (GameState.characterIndex <= 7) {
                            GameState.achievementDone[1] = true;
                        } else {
                            if (GameState.characterIndex <= 10) {
                                GameState.achievementDone[3] = true;
                            } else {
                                if (GameState.characterIndex <= 11) {
                                    GameState.achievementDone[4] = true;
                                } else {
                                    if (GameState.characterIndex <= 13) {
                                        GameState.achievementDone[5] = true;
                                    } else {
                                        if (GameState.characterIndex > 14 && GameState.characterIndex != 18) {
                                            if (GameState.characterIndex <= 15) {
                                                GameState.achievementDone[6] = true;
                                            } else {
                                                if (GameState.characterIndex <= 17) {
                                                    GameState.achievementDone[4] = true;
                                                }
                                            }
                                        } else {
                                            GameState.achievementDone[2] = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Each done region's label (text 448 + region) is boxed at keyMap[region]. The box
                // is 7 pixels wider than the text and starts 6 pixels left of it. Region 6 also
                // draws sheet frame 4 at (310, 150).
                for (int region = 0; region < 7; region++) {
                    if (GameState.achievementDone[region]) {
                        if (region == 6) {
                            GameState.fontCache[26].drawFrame(GameState.screenGraphics, 4, 310, 150, 0, 0, 0);
                        }
                        int labelX = GameState.keyMap[region][0] - 2;
                        int textId = region + 448;
                        String label = textId == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId));
                        GameState.fontCache[23].setText(label, null);
                        int labelWidth = Sprite.textWidth + 2;
                        int labelY = GameState.keyMap[region][1];
                        int rowY = labelY;
                        GameState.screenGraphics.setColor(4331276);
                        int boxWidth = labelWidth + 7;
                        int boxX = labelX - 6;
                        GameState.fillRectMirrored(GameState.screenGraphics, boxX, rowY, boxWidth, 25);
                        rowY++;
                        // the current region's label blinks while loading
                        if (region == currentRegion && (System.currentTimeMillis() & 512) != 0 && !GameState.musicOn) {
                            GameState.fontCache[26].drawFrame(GameState.screenGraphics, 6, labelX, labelY, 0, 0, 0);
                            GameState.fontCache[26].drawFrame(GameState.screenGraphics, 8, labelX + labelWidth, labelY, 0, 0, 0);
                        } else {
                            GameState.fontCache[26].drawFrame(GameState.screenGraphics, 9, labelX, labelY, 0, 0, 0);
                            GameState.fontCache[26].drawFrame(GameState.screenGraphics, 10, labelX + labelWidth, labelY, 0, 0, 0);
                        }
                        if (region == currentRegion && (System.currentTimeMillis() & 512) != 0 && !GameState.musicOn) {
                            GameState.screenGraphics.setColor(6958617);
                            GameState.fillRectMirrored(GameState.screenGraphics, boxX - 5, rowY, boxWidth + 15, 4);
                            GameState.screenGraphics.setColor(5645075);
                            GameState.fillRectMirrored(GameState.screenGraphics, labelX - 5, rowY, labelWidth + 15, 0);
                        } else {
                            GameState.screenGraphics.setColor(11088135);
                            GameState.fillRectMirrored(GameState.screenGraphics, boxX, rowY, boxWidth, 4);
                            GameState.screenGraphics.setColor(9382410);
                            GameState.fillRectMirrored(GameState.screenGraphics, labelX, rowY, labelWidth, 0);
                        }
                        rowY += 5;
                        GameState.screenGraphics.setColor(16247225);
                        GameState.fillRectMirrored(GameState.screenGraphics, boxX, rowY, boxWidth, 17);
                        GameState.screenGraphics.setColor(11640416);
                        GameState.fillRectMirrored(GameState.screenGraphics, boxX, rowY, boxWidth, 2);
                        // The label is centred on its box and drawn 14 pixels below the box's top
                        // edge.
                        drawText(23, 6, label, labelX + (labelWidth >> 1), labelY + 2 + 12, 3);
                    }
                }
                // When musicOn is clear and button 3 exists, frame 42 and the HUD are drawn and
                // the method returns early.
                if (!GameState.musicOn && GameState.buttons != null && GameState.buttons[3] != null) {
                    GameState.buttons[3].sheet.drawFrame(GameState.screenGraphics, 42, 160, 230, 0, 0, 0);
                    GameStateController.drawHud();
                    return;
                }
            } else {
                // progress bar
                int barWidth;
                // The bar fills 160 * (cameraX + 1) / cameraY pixels, so cameraY must be above 0.
                // While busy, the span up to the next step is split by spriteRequestCount.
                // Example: cameraX 2, cameraY 10, 4 requests, request index 1: start 48, end 64,
                // sub-step 4, bar 56.
                if (GameState.isBusy && GameState.spriteRequestCount > 0) {
                    int nextStep = GameState.cameraX + 2 < GameState.cameraY ? GameState.cameraX + 2 : GameState.cameraY;
                    int stepStart = 160 * (GameState.cameraX + 1) / GameState.cameraY;
                    int stepEnd;
                    int subWidth = ((stepEnd = nextStep * 160 / GameState.cameraY) - stepStart) / GameState.spriteRequestCount;
                    if ((barWidth = 160 * (GameState.cameraX + 1) / GameState.cameraY + subWidth * (GameState.spriteRequestIndex + 1)) > stepEnd) {
                        barWidth = stepEnd;
                    }
                } else {
                    barWidth = 160 * (GameState.cameraX + 1) / GameState.cameraY;
                }
                // The bar is capped at 160 pixels and drawn 2 pixels shorter, 13 pixels high, at
                // (81, 181).
                if (barWidth > 160) {
                    barWidth = 160;
                }
                GameState.screenGraphics.setColor(9437184);
                barWidth -= 2;
                GameState.fillRectMirrored(GameState.screenGraphics, 81, 181, barWidth, 13);
            }
        }
    }
}
