/**
 * Level data loading, script command stepping and several menu screens.
 */
public final class LevelRenderer {

    // --- Mode management ---
    static void setMode(int newMode) {
        // From mode 0, leaveMode runs only when the mode actually changes. From mode 1 it always
        // runs, even when mode 1 is set again. Any other mode is replaced without it.
        if (Game.mode == 0) {
            if (Game.mode != newMode) Game.leaveMode();
        } else if (Game.mode == 1) {
            Game.leaveMode();
        }
        Game.mode = newMode;
        return;
    }

    // --- Region table parsing ---
    static void applyRegions(byte[] data) {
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
        // Only type 81 records are decoded; other bytes move the scan by one.
        while (pos < data.length) {
            type = Game.readByte(data, pos) & 255;
            pos++;
            // A type 81 record is 18 bytes after the type byte, with the region index at offset 4
            // after the type.
            if (type == 81) {
                pos += 2;
                pos += 2;
                int index = Game.readShort(data, pos);
                pos += 2;
                pos += 2;
                pos += 2;
                pos += 2;
                pos += 2;
                pos += 2;
                region = (short) index;
                // Each REGIONS row is x, y, width, height and two extra values. Right and bottom
                // are stored as absolute edges: x 10 with width 50 gives right 60.
                left = RegionTable.REGIONS[index][0];
                top = RegionTable.REGIONS[region][1];
                right = RegionTable.REGIONS[region][2] + left;
                bottom = RegionTable.REGIONS[region][3] + top;
                extraA = RegionTable.REGIONS[region][4];
                extraB = RegionTable.REGIONS[region][5];
                // Region n writes its origin to regionOrigins[2n] and [2n+1], and its right,
                // bottom and extras to regionBounds[n]; region 3, for example, uses origins 6 and
                // 7. Indexes outside 0..7 change nothing.
                if (region == 1) {
                    Game.regionOrigins[2] = left;
                    Game.regionOrigins[3] = top;
                    Game.regionBounds[1][0] = right;
                    Game.regionBounds[1][1] = bottom;
                    Game.regionBounds[1][2] = extraA;
                    Game.regionBounds[1][3] = extraB;
                } else {
                    if (region == 2) {
                        Game.regionOrigins[4] = left;
                        Game.regionOrigins[5] = top;
                        Game.regionBounds[2][0] = right;
                        Game.regionBounds[2][1] = bottom;
                        Game.regionBounds[2][2] = extraA;
                        Game.regionBounds[2][3] = extraB;
                        continue;
                    } else {
                        if (region == 4) {
                            Game.regionOrigins[8] = left;
                            Game.regionOrigins[9] = top;
                            Game.regionBounds[4][0] = right;
                            Game.regionBounds[4][1] = bottom;
                            Game.regionBounds[4][2] = extraA;
                            Game.regionBounds[4][3] = extraB;
                            continue;
                        } else {
                            if (region == 7) {
                                Game.regionOrigins[14] = left;
                                Game.regionOrigins[15] = top;
                                Game.regionBounds[7][0] = right;
                                Game.regionBounds[7][1] = bottom;
                                Game.regionBounds[7][2] = extraA;
                                Game.regionBounds[7][3] = extraB;
                                continue;
                            } else {
                                if (region == 5) {
                                    Game.regionOrigins[10] = left;
                                    Game.regionOrigins[11] = top;
                                    Game.regionBounds[5][0] = right;
                                    Game.regionBounds[5][1] = bottom;
                                    Game.regionBounds[5][2] = extraA;
                                    Game.regionBounds[5][3] = extraB;
                                    continue;
                                } else {
                                    if (region == 0) {
                                        Game.regionOrigins[0] = left;
                                        Game.regionOrigins[1] = top;
                                        Game.regionBounds[0][0] = right;
                                        Game.regionBounds[0][1] = bottom;
                                        Game.regionBounds[0][2] = extraA;
                                        Game.regionBounds[0][3] = extraB;
                                    } else {
                                        if (region == 6) {
                                            Game.regionOrigins[12] = left;
                                            Game.regionOrigins[13] = top;
                                            Game.regionBounds[6][0] = right;
                                            Game.regionBounds[6][1] = bottom;
                                            Game.regionBounds[6][2] = extraA;
                                            Game.regionBounds[6][3] = extraB;
                                            continue;
                                        } else {
                                            if (region == 3) {
                                                Game.regionOrigins[6] = left;
                                                Game.regionOrigins[7] = top;
                                                Game.regionBounds[3][0] = right;
                                                Game.regionBounds[3][1] = bottom;
                                                Game.regionBounds[3][2] = extraA;
                                                Game.regionBounds[3][3] = extraB;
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
        int pos = 0;
        while (pos < data.length) {
            int type = Game.readByte(data, pos) & 255;
            pos++;
            // Script records have variable length and are stepped from their type byte; pos - 1
            // points back to it.
            if (type == 101) {
                pos = GameLogic.skipCommands(data, pos - 1);
                continue;
            }
            // This skips the key and both args so the arg count can be read.
            pos += 6;
            short argCount = Game.readShort(data, pos);
            pos += 2;
            pos += argCount << 1;
            if (type == 51 || type == 2 || type == 6 || type == 7 || type == 10) {
                Game.objectCount++;
            } else {
                if (type == 58) {
                    Game.triggerCount++;
                } else {
                    if (type == 52 || type == 53 || type == 55 || type == 56 || type == 61 || type == 59 || type == 62 || type == 63) {
                        Game.eventCount++;
                    }
                }
            }
        }
        // The counts are added to the current totals rather than reset, and the triggers array is
        // sized from the total.
        Game.triggers = new Actor[Game.triggerCount];
        return;
    }

    // --- Menu update ---
    public static void updateMenu() {
        // Only screens -1 to 6 take input; any other screen ignores the call.
        if (Game.screen >= 7) {
            return;
        }
        if (Game.screen < -1) {
            return;
        }
        int input;
        menuInput: {
            Game.menuResult = 0;
            // The top-left hotspot exists only while leftActive. A press reports menuResult 3; a
            // release returns to screen 0.
            if (Game.leftActive && Game.inRect(5, 5, 55, 55)) {
                if (Game.wasPressed()) {
                    input = 3;
                    break menuInput;
                }
                if (Game.touchState() == 2) {
                    input = 1;
                    break menuInput;
                }
            }
            // The top-right hotspot reports menuResult 4 on press. On release it leaves the menu
            // through state 14 and clears menuShown, hasSave and the menu script state.
            if (Game.rightActive && Game.inRect(235, 10, 90, 30)) {
                if (Game.wasPressed()) {
                    input = 4;
                    break menuInput;
                }
                if (Game.touchState() == 2) {
                    input = 2;
                    break menuInput;
                }
            }
            if (Game.screen == 1 || Game.screen == 2) {
                int slot;
                Actor entry;
                // Screen 1 lists the chain starting at actorSlots[4] and screen 2 the chain at
                // actorSlots[5].
                if (Game.screen == 1) {
                    entry = Actor.actorSlots[4];
                    slot = 4;
                } else {
                    entry = Actor.actorSlots[5];
                    slot = 5;
                }
                String firstLabel = "";
                String secondLabel = "";
                while (entry != null) {
                    int state = entry.state[0];
                    if (state == 2 || state == 3) {
                        firstLabel = Game.getText(8556);
                        secondLabel = Game.getText(8557);
                    } else {
                        if (state == 0) {
                            firstLabel = Game.getText(8560);
                        }
                    }
                    if (firstLabel != "") {
                        Game.textSprites[23].setText(firstLabel, null);
                    }
                    // Sprite.textWidth holds the width from the last setText, so each button's hit
                    // box is the label width plus 20 by 20 pixels.
                    int firstWidth = Sprite.textWidth;
                    if (secondLabel != "") {
                        Game.textSprites[23].setText(secondLabel, null);
                    }
                    int secondWidth = Sprite.textWidth;
                    // state[10] and [12] give the button positions, with -1 meaning no button;
                    // state[14] and [15] must be 1 to accept a touch. One choice per call: the
                    // list is redrawn and the walk stops.
                    if (entry.state[10] != -1 && entry.state[14] == 1 && Game.hitTest(2, entry.state[10], entry.state[11], firstWidth + 20, 20)) {
                        Sound.play(39);
                        entry.onMenuChoice(1, Game.screen);
                        GameLogic.drawEntryList(slot, 140, 46);
                        break;
                    }
                    if (entry.state[12] != -1 && entry.state[15] == 1 && Game.hitTest(2, entry.state[12], entry.state[13], secondWidth + 20, 20)) {
                        entry.onMenuChoice(2, Game.screen);
                        Sound.play(39);
                        GameLogic.drawEntryList(slot, 140, 46);
                        break;
                    }
                    entry = entry.nextActor;
                    if (Game.scrollPos < 189) {
                        Game.listScroll = 0;
                    }
                }
            }
            input = 0;
        }
        if (input == 2) {
            Sound.play(38);
            setScreen(-1);
            Game.changeState(14);
            Game.menuShown = false;
            Game.hasSave = false;
            Game.menuScriptState = -1;
            return;
        } else {
            if (input == 1) {
                setScreen(0);
                Sound.play(38);
                return;
            } else {
                if (input == 3) {
                    Game.menuResult = 3;
                } else {
                    if (input == 4) {
                        Game.menuResult = 4;
                    }
                }
            }
        }
        if (Game.screen == 0) {
            int chosen = -1;
            // Four buttons, three per row, 57 pixels apart across and 68 down. Button 3 (k = 3)
            // sits at (152, 131).
            for (int k = 0; k < 4; k++) {
                int buttonX = 152 + k % 3 * 57;
                int buttonY = 63 + k / 3 * 68;
                if (Game.hitTest(2, buttonX, buttonY, 45, 45)) {
                    Sound.play(34);
                    chosen = k + 1;
                    break;
                }
            }
            // chosen is 1..4 here. Choosing 3 clears selectedSlot before switching.
            if (chosen > -1 && chosen < 7) {
                if (chosen == 3) {
                    Game.selectedSlot = 0;
                }
                setScreen(chosen);
                Game.redraw = true;
            }
        } else {
            if (Game.screen == 1) {
                GameLogic.updateScroll(51, Game.scrollPos, 189, false);
                Game.dragOffset = 0;
            } else {
                if (Game.screen == 2) {
                    GameLogic.updateScroll(51, Game.scrollPos, 189, false);
                } else {
                    if (Game.screen == 3) {
                        GameLogic.updateScroll(51, Game.scrollPos, 189, false);
                    } else {
                        if (Game.screen == 4) {
                            Game.setClip(Game.graphics, 15, 46, 310, 190);
                            slotPick: {
                                int shown = 0;
                                // Only entries whose flag is set take a place, packed four per
                                // row. With flags 1 and 3 set, entry 3 takes the second place at
                                // (95, 66).
                                for (int j = 0; j < 7; j++) {
                                    if (GameLogic.hasFlag(j + 1)) {
                                        int slotX = 21 + shown % 4 * 74;
                                        int slotY = 66 + shown / 4 * 88;
                                        if (Game.hitTest(2, slotX, slotY, 55, 55)) {
                                            Game.clearInput();
                                            Game.selectedSlot = j + 1;
                                            setScreen(3);
                                            Sound.play(39);
                                            break slotPick;
                                        }
                                        shown++;
                                    }
                                }
                                // No touched slot leaves selectedSlot at 0.
                                Game.selectedSlot = 0;
                            }
                            GameLogic.updateScroll(51, Game.scrollPos, 189, false);
                        }
                    }
                }
            }
        }
        return;
    }

    public static void drawTextBox(int font, int style, String str, int x, int y, int anchor, int height) {
        Game.textSprites[23].setText(str, null);
        int width;
        // Text wider than 280 pixels is clipped into a 280-wide box. Anchor bit 1 puts it at x 20
        // and bit 8 at x -120; bit 2 centres it vertically and bit 32 bottom-aligns it.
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
            if (0 > width - 280 + 10 && Game.bannerShown == 0) {
                Game.bannerShown = 1;
            }
            Game.setClip(Game.graphics, x, y - 1, 280, height + 4);
            drawText(23, 4, str, x, y, 0);
            Game.setClip(Game.graphics, 0, 0, 320, 240);
        } else {
            // blinking text
            if ((System.currentTimeMillis() & 512) != 0) {
                drawText(23, 4, str, 160, y, anchor);
            }
        }
        return;
    }

    static boolean isBlocked(int x, int y) {
        // Cells on or beyond the map border count as blocked. Inside the map, a cell is blocked
        // when it has any bit of mask 39 set; that mask covers both bit 4 and bit 32 written by
        // markArea. The flags are stored row-major: x + width * y.
        if (x <= 0 || x >= Sprite2.mapDims[0][2] || y <= 0 || y >= Sprite2.mapDims[0][3]) {
            return true;
        }
        if (x >= Sprite2.mapDims[0][2] || x < 0 || y >= Sprite2.mapDims[0][3] || y < 0 || (Game.blockFlags[x + Sprite2.mapDims[0][2] * y] & 39) == 0) {
            return false;
        }
        return true;
    }

    // --- Block scan ---
    static void scanTriggers(byte[] data) {
        int pos = 0;
        GameLogic.resetCounters();
        // These counters are totals for the active blocks only. loadLevel sizes its arrays from
        // them, so both passes must agree on which records count.
        Game.commandCount = 0;
        // objectCount starts at 1, leaving index 0 for the player.
        Game.objectCount = 1;
        Game.triggerCount = 0;
        Game.eventCount = 0;
        int type = 0;
        while (pos < data.length) {
            type = Game.readByte(data, pos) & 255;
            pos++;
            // A type 40 record carries the next block id after 8 bytes; 11 bytes are consumed in
            // all. Only the first one seen sets startBlock, and only while startBlock is still -1.
            if (type == 40) {
                pos += 8;
                Game.nextBlock = Game.readShort(data, pos);
                pos += 2;
                if (Game.startBlock == -1) {
                    Game.startBlock = Game.nextBlock;
                }
            } else {
                // A type 41 record starts a block. Its id lies after 8 bytes and a 16-bit target
                // follows it; 13 bytes are consumed in all.
                if (type == 41) {
                    pos += 2;
                    pos += 2;
                    pos += 2;
                    pos += 2;
                    Game.curBlock = Game.readShort(data, pos);
                    pos += 2;
                    if (Game.curBlock == Game.startBlock) {
                        // In the start block the target is taken from the record, except when
                        // hasNext is set without canNext; then pendingTarget is -1.
                        if (Game.hasNext && !Game.canNext) {
                            Game.pendingTarget = -1;
                        } else {
                            Game.pendingTarget = Game.readShort(data, pos);
                        }
                    }
                    pos += 2;
                } else {
                    if (type == 101) {
                        // Script records of inactive blocks go through parseRecord without a
                        // table; the active blocks are only stepped over here.
                        if (Game.curBlock != Game.startBlock && Game.curBlock != 99) {
                            pos = Game.parseRecord(data, pos - 1, null, false);
                        } else {
                            pos = GameLogic.skipCommands(data, pos - 1);
                        }
                    } else {
                        // Every other record has a fixed 9-byte head (type, key, two args, count)
                        // followed by count 16-bit args. A record with 3 args is 9 + 6 = 15 bytes.
                        pos += 6;
                        int argCount = Game.readShort(data, pos);
                        pos += 2;
                        pos += argCount << 1;
                        // Block 99 is counted together with the start block, so its records load
                        // in every level.
                        if (Game.curBlock == Game.startBlock || Game.curBlock == 99) {
                            if (type == 51 || type == 2 || type == 6 || type == 7 || type == 10) {
                                Game.objectCount++;
                            } else {
                                if (type == 58) {
                                    Game.triggerCount++;
                                } else {
                                    if (type == 52 || type == 53 || type == 55 || type == 56 || type == 61 || type == 59 || type == 62 || type == 63) {
                                        Game.eventCount++;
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
        int operandPos = pos + 2 + (index << 1);
        int key = Game.readShort(Game.scriptBytes, operandPos) & 65535;
        int found = 0;
        while (found < values.length && key != values[found]) {
            found++;
        }
        if (found < values.length) {
            Game.writeShort(Game.scriptBytes, operandPos, (short) found);
        } else {
            Game.writeShort(Game.scriptBytes, operandPos, (short) -1);
        }
    }

    // --- Timers ---
    public static void clearTimers() {
        // The array is created lazily and reused, then zeroed.
        if (Game.timers2 == null) {
            Game.timers2 = new int[8];
        }
        for (int i = 0; i < 8; i++) {
            Game.timers2[i] = 0;
        }
    }

    static void loadEvents(byte[] data) {
        int pos = 0;
        int[] buf = Sprite.allocBuffer();
        int type;
        while (pos < data.length) {
            type = Game.readByte(data, pos) & 255;
            pos++;
            // Script records go into tables[2]. Every other record becomes an actor with its two
            // args replaced by 0.
            if (type == 101) {
                int start = pos - 1;
                int[] table = Game.tables[2];
                pos = Game.parseRecord(data, start, table, true);
            } else {
                short key = Game.readShort(data, pos);
                pos += 2;
                pos += 2;
                pos += 2;
                short argCount = Game.readShort(data, pos);
                pos += 2;
                buf[0] = type;
                buf[1] = key;
                buf[2] = 0;
                buf[3] = 0;
                for (int i = 0; i < argCount; i++) {
                    buf[i + 4] = Game.readShort(data, pos);
                    pos += 2;
                }
                Actor.create(1, buf);
            }
        }
        return;
    }

    public static void addEvent(int first, int second, int third, boolean primary) {
        // The flag chooses the fourth argument, 2 or 3.
        if (primary) {
            Game.addEvent(first, second, third, 2, false);
        } else {
            Game.addEvent(first, second, third, 3, false);
        }
        return;
    }

    static int findFreeSlot() {
        if (Game.freeSlots == null) {
            Game.freeSlots = new int[10];
            ScriptEngine.clearPendingList();
        }
        for (int i = 0; i < 10; i++) {
            // Returns the first entry holding -1, or 10 when none does.
            if (Game.freeSlots[i] == -1) return i;
        }
        return 10;
    }

    // --- Object loading ---
    static void loadObjects(byte[] data) {
        int pos = 0;
        int type = 0;
        int[] buf = Sprite.allocBuffer();
        // Only triggerCount restarts here. Objects and events are appended after the current
        // objectCount and eventCount, so those must be set by the caller before this pass.
        Game.triggerCount = 0;
        int key;
        int argA;
        int argB;
        int argCount;
        while (pos < data.length) {
            type = Game.readByte(data, pos) & 255;
            pos++;
            if (type == 101) {
                int start = pos - 1;
                int[] table = Game.tables[2];
                pos = Game.parseRecord(data, start, table, true);
            } else {
                key = Game.readShort(data, pos);
                pos += 2;
                argA = Game.readShort(data, pos);
                pos += 2;
                argB = Game.readShort(data, pos);
                pos += 2;
                argCount = Game.readShort(data, pos);
                pos += 2;
                buf[0] = type;
                buf[1] = key;
                buf[2] = argA;
                buf[3] = argB;
                for (int i = 0; i < argCount; i++) {
                    buf[i + 4] = Game.readShort(data, pos);
                    pos += 2;
                }
                if (type == 51 || type == 2 || type == 6 || type == 7 || type == 10) {
                    // This pass stores every key with 10000 added, both in the actor buffer and in
                    // the lookup tables, so script operands must already use the shifted keys to
                    // match in patchRecord.
                    buf[1] = key += 10000;
                    Game.objects[Game.objectCount] = Actor.create(1, buf);
                    Game.tables[0][Game.objectCount] = key;
                    Game.objectCount++;
                } else if (type == 58) {
                    buf[1] = key += 10000;
                    Game.triggers[Game.triggerCount] = Actor.create(1, buf);
                    if (Game.triggers[Game.triggerCount].state[10] == 1) {
                        Game.lastTrigger = Game.triggerCount;
                    }
                    Game.triggerCount++;
                } else if (type == 52 || type == 53 || type == 55 || type == 56 || type == 61 || type == 59 || type == 62 || type == 63) {
                    buf[1] = key += 10000;
                    Game.events[Game.eventCount] = Actor.create(1, buf);
                    Game.tables[1][Game.eventCount] = key;
                    Game.eventKeys[Game.eventCount] = key;
                    Game.eventCount++;
                } else {
                    buf[1] = key += 10000;
                    Actor.create(1, buf);
                }
            }
        }
        // After all actors exist, key operands in the script records of every region are rewritten
        // into table indexes. The tables are then released, so no key lookup is possible after
        // this point.
        int[][] tables = Game.tables;
        for (int r = 0; r < Game.regionCount; r++) {
            int recordPos = Game.regionOffsets[r];
            int records = Game.regionCounts[r] & 255;
            for (int k = 0; k < records; k++) {
                // Command 113 maps operand 0 through the event keys (tables[1]); 114 maps operand
                // 0 through tables[2].
                switch (Game.scriptBytes[recordPos] & 255) {
                    case 112:
                        patchRecord(recordPos, 0, tables[1]);
                        patchRecord(recordPos, 1, tables[2]);
                        // falls through
                    case 113:
                        patchRecord(recordPos, 0, tables[1]);
                        break;
                    case 114:
                        patchRecord(recordPos, 0, tables[2]);
                        break;
                    default:
                        break;
                }
                // The next record starts 2 + count*2 bytes later, with the count read unsigned: a
                // count byte of 4 moves 10 bytes.
                recordPos += 2 + ((Game.scriptBytes[recordPos + 1] & 255) << 1);
            }
        }
        // Both the rows and the outer array are dropped here, so any later reader of Game.tables
        // must check for null.
        for (int i = 0; i < 3; i++) {
            Game.tables[i] = null;
        }
        Game.tables = null;
        return;
    }

    // --- Blocking logic ---
    static void markArea(Actor actor, boolean value) {
        if (actor == null) {
            return;
        }
        int tiles;
        // Only three kinds of actor mark cells: type 6 when state[1] is nonzero, type 7 when
        // state[0] is nonzero, and type 59 always. Every other actor returns without touching
        // blockFlags.
        if ((actor.type != 6 || actor.state[1] == 0) && (actor.type != 7 || actor.state[0] == 0) && actor.type != 59) {
            return;
        }
        boolean more = true;
        int part = 0;
        while (more) {
            if (actor.type == 6) {
                tiles = actor.sprite.tileMap.countTiles(actor.state[0]);
                if (tiles < 1) {
                    return;
                }
                actor.sprite.tileMap.fillTiles(actor.state[0], part, Game.rectBuf, 0);
                if (++part >= tiles) {
                    more = false;
                }
            } else {
                if (actor.type == 7) {
                    tiles = actor.sprite.tileMap.countTiles(actor.sprite.getSlot());
                    if (tiles < 1) {
                        return;
                    }
                    actor.sprite.tileMap.fillTiles(actor.sprite.getSlot(), part, Game.rectBuf, 0);
                    if (++part >= tiles) {
                        more = false;
                    }
                } else {
                    if (actor.type == 59) {
                        Game.rectBuf[0] = 0;
                        Game.rectBuf[1] = 0;
                        Game.rectBuf[2] = actor.state[1];
                        Game.rectBuf[3] = actor.state[2];
                        more = false;
                    }
                }
            }
            int left = Game.rectBuf[0];
            int top = Game.rectBuf[1];
            int right = Game.rectBuf[0] + Game.rectBuf[2];
            int bottom = Game.rectBuf[1] + Game.rectBuf[3];
            // A part with zero or negative width or height ends the whole call, so parts after it
            // are not marked either.
            if (Game.rectBuf[2] <= 0) {
                return;
            }
            if (Game.rectBuf[3] <= 0) {
                return;
            }
            // The actor's pixel position plus the part rectangle is converted to 16-pixel map
            // cells. With an actor at pixel x 40 and a part from 0 with width 20, this covers
            // columns 40/16 = 2 through 60/16 = 3.
            int firstCol = ((actor.posX + (Game.cameraOffset >> 1) >> 8) + left) / 16;
            int firstRow = ((actor.posY + (Game.cameraOffset >> 1) >> 8) + top) / 16;
            int lastCol = ((actor.posX + (Game.cameraOffset >> 1) >> 8) + right) / 16;
            int lastRow = ((actor.posY + (Game.cameraOffset >> 1) >> 8) + bottom) / 16;
            for (int col = 0; col < lastCol - firstCol + 1; col++) {
                for (int row = 0; row < lastRow - firstRow + 1; row++) {
                    // Cells outside the map are skipped, so a part that hangs over the map edge
                    // marks only the cells inside it.
                    if (firstCol + col >= 0 && firstRow + row >= 0 && firstCol + col < Sprite2.mapDims[0][2] && firstRow + row < Sprite2.mapDims[0][3]) {
                        int cell = firstCol + col + Sprite2.mapDims[0][2] * (firstRow + row);
                        if (value) {
                            // Type 59 actors own bit 32 and the other types own bit 4. Clearing
                            // removes only the owner's bit and leaves the other flags of the cell
                            // as they were.
                            if (actor.type == 59) {
                                Game.blockFlags[cell] |= 32;
                            } else {
                                Game.blockFlags[cell] |= 4;
                            }
                        } else {
                            if (actor.type == 59) {
                                Game.blockFlags[cell] &= ~32;
                            } else {
                                Game.blockFlags[cell] &= ~4;
                            }
                        }
                    }
                }
            }
        }
        return;
    }

    static void resetObjects() {
        // The mode is set directly, so leaveMode does not run here. Every events slot must hold an
        // actor.
        Game.mode = 0;
        for (int i = 0; i < Game.events.length; i++) {
            Actor ev = Game.events[i];
            if (ev.type == 52) {
                Actor.enableFlag(ev);
            } else if (ev.type == 53) {
                Actor.clearFlag(ev);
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
        if (!Game.overlayActive || Game.overlayMode != 2) {
            Game.graphics.setColor(0);
            Game.fillRect(Game.graphics, 0, 200, 320, 40);
        }
        Game.setClip(Game.graphics, 0, 0, 320, 240);
        Game.graphics.setColor(0);
        int rowY = 128;
        // optionY stays -1 for any row that is not drawn.
        Game.optionY[0] = -1;
        Game.optionY[1] = -1;
        Game.optionY[2] = -1;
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
            // Text id -1 shows "Error"; ids below -1 index textOverrides by their negation, so -3
            // reads textOverrides[3].
            String str = textId == -1 ? "Error" : (id < -1 ? Game.textOverrides[-id] : Game.getText(id));
            str = ScriptEngine.wrapText(Game.textSprites[23], str, 240);
            Game.textSprites[23].setText(str, null);
            // Rows start at y 128, 177 and 226, 49 pixels apart. optionBoxY gets a closing edge at
            // i + 1, so it needs four entries.
            Game.optionBoxY[i] = rowY;
            int pressed = 0;
            if (Game.pressedIndex(true) == i) {
                pressed = 1;
            }
            int textX = Game.drawItem(0, 40, rowY, 0, pressed, false) + 10 + 45;
            Game.optionY[i] = rowY;
            int textY = rowY + 10;
            Game.textSprites[23].setText(str, null);
            if (Sprite.lineHeight <= Game.textSprites[23].getHeight()) {
                textY += (Game.textSprites[23].getHeight() >> 1) + 4;
            }
            drawText(23, 0, str, textX - 7, textY, 20);
            rowY += 49;
            Game.optionBoxY[i + 1] = rowY;
        }
        Game.setClip(Game.graphics, 0, 0, 320, 240);
        return;
    }

    public static void setScreen(int screen) {
        // Screens outside -1..6 are ignored. Screen -1 hides both hotspots.
        if (screen >= 7) {
            return;
        }
        if (screen < -1) {
            return;
        }
        if (screen == 0) {
            // Screen 0 resets state and hides the back hotspot. Screen 3 hides it when a save
            // exists.
            Game.resetAll();
            Game.leftActive = false;
            Game.rightActive = true;
            Game.selectedSlot = 0;
        } else {
            if (screen == 1) {
                Game.leftActive = true;
                Game.rightActive = true;
            } else {
                if (screen == 2) {
                    Game.leftActive = true;
                    Game.rightActive = true;
                } else {
                    if (screen == 3) {
                        if (Game.hasSave) {
                            Game.leftActive = false;
                        } else {
                            Game.leftActive = true;
                        }
                        Game.rightActive = true;
                    } else {
                        if (screen == 4) {
                            Game.leftActive = true;
                            Game.rightActive = true;
                        } else {
                            if (screen == 5) {
                                Game.leftActive = true;
                                Game.rightActive = true;
                            } else {
                                if (screen == 6) {
                                    Game.leftActive = true;
                                    Game.rightActive = true;
                                } else {
                                    Game.leftActive = false;
                                    Game.rightActive = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        Game.screen = screen;
        MenuScreen.resetCounters();
        // Every screen change restarts at the top of its list.
        Game.scrollPos = 0;
        return;
    }

    // --- Level update: runs one step of the current script command ---
    static void updateGame() {
        // sceneChanged is cleared at the start of every step, so it reflects only this step.
        Game.sceneChanged = false;
        if (Game.mode == 0) {
            // In free mode, event triggers are polled only while no script is running.
            if (Game.stackDepth <= 0) {
                Game.eventFired = false;
                for (int i = 0; i < Game.events.length; i++) {
                    Actor.updateTrigger(Game.events[i]);
                }
            }
        } else {
            if (Game.mode == 1) {
                boolean done = false;
                boolean resumed = false;
                int command = Game.scriptBytes[Game.scriptPos] & 255;
                boolean keepSkip = false;
                // Command 150 waits until the keyed actor's sprite is on screen. A missing actor
                // or sprite keeps it waiting.
                if (command == 150) {
                    Actor target = SpriteQueue.findByKey(Game.readShort(Game.scriptBytes, Game.scriptPos + 2));
                    if (target != null) {
                        if (target.sprite != null) {
                            if (target.sprite.isOnScreen()) {
                                Game.animWaiting = false;
                                done = true;
                            }
                        }
                    }
                } else {
                    if (command == 151) {
                        // Commands 151, 157 and 158 wait on checkTrigger but read their pair at
                        // different offsets: 151 at operands 1 and 4, the others at operands 0 and
                        // 3.
                        short first = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 2);
                        short second = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 8);
                        done = Game.checkTrigger(first, second);
                    } else {
                        if (command == 171) {
                            if (GameLogic.pickMode(false, false) == 3) {
                                done = true;
                                Sound.play(39);
                            }
                        } else {
                            if (command == 154) {
                                done = MenuScreen.tryConfirm();
                            } else {
                                if (command == 156) {
                                    Actor target = SpriteQueue.findByKey(Game.readShort(Game.scriptBytes, Game.scriptPos + 2));
                                    int key = Game.lastKey();
                                    if (target.type == 1) {
                                        // The player's move can be completed early by key 18 (only
                                        // when skipAllowed), touch action 5 or a pending skip
                                        // request. Other actors skip on key 18 without needing
                                        // skipAllowed.
                                        if (key == 18 && Game.skipAllowed || MenuScreen.touchAction() == 5 || Game.skipRequested) {
                                            Game.player.completeMove();
                                        }
                                        // Actor.moved signals arrival. Until then the player is
                                        // kept in follow phase 6.
                                        if (Actor.moved) {
                                            Game.moveWaiting = false;
                                            Actor.resetFollow(0, Game.player);
                                            target.state[18] = -1;
                                            done = true;
                                        } else {
                                            if (Actor.phase != 6) {
                                                Actor.resetFollow(6, Game.player);
                                            }
                                        }
                                    } else {
                                        if (key == 18 || MenuScreen.touchAction() == 5 || Game.skipRequested) {
                                            // A skipped type 2 actor clears state[41] and resets
                                            // its images; a skipped type 10 actor snaps to its
                                            // target.
                                            if (target.type == 2) {
                                                if (target.type == 2) {
                                                    target.state[41] = -1;
                                                }
                                                target.resetImages();
                                            } else {
                                                if (target.type == 10) {
                                                    target.snapToTarget();
                                                }
                                            }
                                        }
                                        if (Actor.moved) {
                                            Game.moveWaiting = false;
                                            if (target.type == 2) {
                                                target.state[41] = -1;
                                            }
                                            done = true;
                                        }
                                    }
                                    keepSkip = true;
                                } else {
                                    if (command == 162) {
                                        short key = Game.readShort(Game.scriptBytes, Game.scriptPos + 2);
                                        short destX = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 2);
                                        short destY = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 4);
                                        short speed = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 6);
                                        Actor target = SpriteQueue.findByKey(key);
                                        // Positions are fixed point with 8 fractional bits (destX
                                        // << 8 turns pixel 100 into 25600). The move counts as
                                        // finished once the position shifted back to whole pixels
                                        // equals the destination.
                                        if (destX == target.posX + (Game.cameraOffset >> 1) >> 8 && destY == target.posY + (Game.cameraOffset >> 1) >> 8) {
                                            // Every path that ends a 162 move calls
                                            // markArea(target, true), so the actor's blocking
                                            // cells are stamped at its final position.
                                            markArea(target, true);
                                            Game.moveWaiting = false;
                                            Actor.targetId = -1;
                                            done = true;
                                        } else {
                                            // A speed of 2000 or more does not animate. The actor
                                            // jumps to the destination and the command finishes in
                                            // the same step.
                                            if (speed >= 2000) {
                                                target.posX = destX << 8;
                                                target.posY = destY << 8;
                                                markArea(target, true);
                                                Game.moveWaiting = false;
                                                Actor.targetId = -1;
                                                done = true;
                                            } else {
                                                // The speed is split between the axes in proportion
                                                // to dx and dy over the Manhattan distance
                                                // |dx|+|dy|, so |stepX|+|stepY| stays close to
                                                // speed. With dx = 300 and dy = 100 pixels (both
                                                // shifted by 8) and speed 400, this gives stepX =
                                                // 300 and stepY = 100.
                                                int stepX = speed * ((destX << 8) - target.posX) / (((destX << 8) - target.posX < 0 ? -((destX << 8) - target.posX) : (destX << 8) - target.posX) + ((destY << 8) - target.posY < 0 ? -((destY << 8) - target.posY) : (destY << 8) - target.posY));
                                                int stepY = speed * ((destY << 8) - target.posY) / (((destX << 8) - target.posX < 0 ? -((destX << 8) - target.posX) : (destX << 8) - target.posX) + ((destY << 8) - target.posY < 0 ? -((destY << 8) - target.posY) : (destY << 8) - target.posY));
                                                // The per-frame step is (step << 8) * frameDelta >>
                                                // 10, which scales the speed by frameDelta/1024.
                                                // When this frame's step would exceed the
                                                // approximate remaining distance, the actor is
                                                // placed exactly on the destination instead of
                                                // overshooting.
                                                if (((stepX << 8) * Game.frameDelta >> 10) + ((stepY << 8) * Game.frameDelta >> 10) > Route.approxDistance(target.posX, target.posY, destX << 8, destY << 8)) {
                                                    target.posX = destX << 8;
                                                    target.posY = destY << 8;
                                                } else {
                                                    target.posX += (stepX << 8) * Game.frameDelta >> 10;
                                                    target.posY += (stepY << 8) * Game.frameDelta >> 10;
                                                    // snap when within 8 pixels of the destination
                                                    if (((target.posX + (Game.cameraOffset >> 1) >> 8) - destX < 0 ? -((target.posX + (Game.cameraOffset >> 1) >> 8) - destX) : (target.posX + (Game.cameraOffset >> 1) >> 8) - destX) < 8) {
                                                        target.posX = destX << 8;
                                                    }
                                                    if (((target.posY + (Game.cameraOffset >> 1) >> 8) - destY < 0 ? -((target.posY + (Game.cameraOffset >> 1) >> 8) - destY) : (target.posY + (Game.cameraOffset >> 1) >> 8) - destY) < 8) {
                                                        target.posY = destY << 8;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        if (command == 153) {
                                            // Command 153 finishes as soon as scenePhase leaves 7.
                                            done = Game.scenePhase != 7;
                                        } else {
                                            if (command == 157) {
                                                short first = Game.readShort(Game.scriptBytes, Game.scriptPos + 2);
                                                short second = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 6);
                                                done = Game.checkTrigger(first, second);
                                            } else {
                                                if (command == 158) {
                                                    short first = Game.readShort(Game.scriptBytes, Game.scriptPos + 2);
                                                    short second = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 6);
                                                    done = Game.checkTrigger(first, second);
                                                } else {
                                                    if (command == 159) {
                                                        short firstText = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 2);
                                                        short secondText = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 4);
                                                        short messageOwner = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 10);
                                                        short firstEvent = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 12);
                                                        short chosenEvent = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 16);
                                                        // Commands 159 and 161 step through dialogState 0
                                                        // (waiting to open), 1 (choosing) and 2 (chosen).
                                                        if (Game.dialogState == 0) {
                                                            if (Game.checkTrigger(-1, -1) || Game.messageState == 1) {
                                                                Sprite txt = Game.textSprites[23];
                                                                String str2 = firstText == -1 ? "Error" : (firstText < -1 ? Game.textOverrides[-firstText] : Game.getText(firstText));
                                                                str2 = ScriptEngine.wrapText(txt, str2, 300);
                                                                Sprite txt2 = Game.textSprites[23];
                                                                String str3 = secondText == -1 ? "Error" : (secondText < -1 ? Game.textOverrides[-secondText] : Game.getText(secondText));
                                                                str3 = ScriptEngine.wrapText(txt2, str3, 300);
                                                                Game.textSprites[23].setText(str2, null);
                                                                // Command 159 pads each line height by 10 pixels;
                                                                // command 161 uses the bare heights.
                                                                Game.firstLineHeight = Sprite.lineHeight + 10;
                                                                Game.textSprites[23].setText(str3, null);
                                                                Game.secondLineHeight = Sprite.lineHeight + 10;
                                                                Game.messageState = 2;
                                                                Game.dialogState = 1;
                                                                Game.dialogText = (firstText == -1 ? "Error" : (firstText < -1 ? Game.textOverrides[-firstText] : Game.getText(firstText))) + "\n" + (secondText == -1 ? "Error" : (secondText < -1 ? Game.textOverrides[-secondText] : Game.getText(secondText)));
                                                                Game.dialogLeft = 325;
                                                                Game.dialogWidth = 300;
                                                                Game.dialogTargetY = 150;
                                                                Game.dialogY = 150;
                                                                Game.dialogHeight = Game.firstLineHeight + Game.secondLineHeight;
                                                                // The dialog sits between y 150 and 248. Text taller
                                                                // than 98 pixels scrolls; shorter text is centred in
                                                                // that space. A height of 40 gives y = 150 + (98 -
                                                                // 40)/2 = 179.
                                                                if (150 + Game.dialogHeight > 248) {
                                                                    Game.dialogScrolls = true;
                                                                } else {
                                                                    Game.dialogScrolls = false;
                                                                    Game.dialogY += 98 - Game.dialogHeight >> 1;
                                                                }
                                                                MenuScreen.showMessage(-2, Game.player.key, -1);
                                                            }
                                                        } else {
                                                            if (Game.dialogState == 1) {
                                                                int touched;
                                                                if ((touched = MenuScreen.findTouchedButton()) >= 0) {
                                                                    Game.dialogChoice = touched;
                                                                }
                                                                if (Game.confirmPressed || Game.keyPressed(5) || Game.keyPressed(11)) {
                                                                    Game.confirmPressed = false;
                                                                    // Choice 0 takes the first event; any other choice
                                                                    // keeps the operand read from the record.
                                                                    if (Game.dialogChoice == 0) {
                                                                        chosenEvent = firstEvent;
                                                                    }
                                                                    Game.dialogState = 2;
                                                                    Game.dialogLeft = 5;
                                                                    Game.dialogWidth = 220;
                                                                    Game.dialogScrolls = false;
                                                                    // Command 159 only shows the chosen message here and
                                                                    // finishes once checkTrigger reports in state 2.
                                                                    // Command 161 dispatches its event and finishes in
                                                                    // the same step.
                                                                    MenuScreen.showMessage(chosenEvent, messageOwner, -1);
                                                                } else {
                                                                    if (Game.keyPressed(1) || Game.keyPressed(8)) {
                                                                        Game.dialogChoice = 0;
                                                                        if (Game.dialogScrolls) {
                                                                            // Moving up scrolls the text down by one line and
                                                                            // never past the resting y of 150.
                                                                            Game.dialogTargetY += Game.firstLineHeight;
                                                                            Game.dialogScrollTime = 0;
                                                                            if (Game.dialogTargetY > 150) {
                                                                                Game.dialogTargetY = 150;
                                                                            }
                                                                        }
                                                                    } else {
                                                                        if (Game.keyPressed(2) || Game.keyPressed(14)) {
                                                                            Game.dialogChoice = 1;
                                                                            if (Game.dialogScrolls) {
                                                                                Game.dialogTargetY -= Game.secondLineHeight;
                                                                                Game.dialogScrollTime = 0;
                                                                                // Moving down scrolls up by one line but stops once
                                                                                // the bottom edge reaches 248.
                                                                                if (Game.dialogTargetY + Game.dialogHeight < 248) {
                                                                                    Game.dialogTargetY += 248 - (Game.dialogTargetY + Game.dialogHeight);
                                                                                }
                                                                            }
                                                                        } else {
                                                                            if (Game.messageState == 2) {
                                                                                Game.dialogLeft = 325;
                                                                                Game.dialogWidth = 300;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                if (Game.dialogScrolls) {
                                                                    Game.sprites[2].update(Game.frameDelta);
                                                                    if (Game.dialogY != Game.dialogTargetY) {
                                                                        // The scroll clock is capped at 1000 ms. The step is
                                                                        // that elapsed fraction, in 1/256 units, of the
                                                                        // remaining gap: 500 ms gives 128, and with a gap of
                                                                        // 40 that yields a step of about 20.
                                                                        if ((Game.dialogScrollTime += Game.frameDelta) > 1000) {
                                                                            Game.dialogScrollTime = 1000;
                                                                        }
                                                                        int direction = Game.dialogTargetY - Game.dialogY < 0 ? -1 : 1;
                                                                        int delta = (Game.dialogScrollTime << 8) / 1000 * (Game.dialogTargetY - Game.dialogY) + (Game.cameraOffset >> 1) >> 8;
                                                                        // At least one pixel is moved toward the target each
                                                                        // step. Crossing the target snaps onto it, so the
                                                                        // scroll always ends.
                                                                        Game.dialogY += delta != 0 ? delta : direction;
                                                                        if (direction != (Game.dialogTargetY - Game.dialogY < 0 ? -1 : 1)) {
                                                                            Game.dialogY = Game.dialogTargetY;
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                if (Game.dialogState == 2 && Game.checkTrigger(-1, -1)) {
                                                                    done = true;
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        if (command == 161) {
                                                            short firstText = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 2);
                                                            short secondText = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 4);
                                                            short firstEvent = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 6);
                                                            short secondEvent = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 8);
                                                            if (Game.dialogState == 0) {
                                                                if (Game.checkTrigger(-1, -1) || Game.messageState == 1) {
                                                                    Sprite txt4 = Game.textSprites[23];
                                                                    String str2 = firstText == -1 ? "Error" : (firstText < -1 ? Game.textOverrides[-firstText] : Game.getText(firstText));
                                                                    str2 = ScriptEngine.wrapText(txt4, str2, 300);
                                                                    Sprite txt5 = Game.textSprites[23];
                                                                    String str3 = secondText == -1 ? "Error" : (secondText < -1 ? Game.textOverrides[-secondText] : Game.getText(secondText));
                                                                    str3 = ScriptEngine.wrapText(txt5, str3, 300);
                                                                    Game.textSprites[23].setText(str2, null);
                                                                    Game.firstLineHeight = Sprite.lineHeight;
                                                                    Game.textSprites[23].setText(str3, null);
                                                                    Game.secondLineHeight = Sprite.lineHeight;
                                                                    Game.messageState = 2;
                                                                    Game.dialogState = 1;
                                                                    Game.dialogText = (firstText == -1 ? "Error" : (firstText < -1 ? Game.textOverrides[-firstText] : Game.getText(firstText))) + "\n" + (secondText == -1 ? "Error" : (secondText < -1 ? Game.textOverrides[-secondText] : Game.getText(secondText)));
                                                                    Game.dialogLeft = 325;
                                                                    Game.dialogWidth = 300;
                                                                    Game.dialogTargetY = 150;
                                                                    Game.dialogY = 150;
                                                                    Game.dialogHeight = Game.firstLineHeight + Game.secondLineHeight;
                                                                    if (150 + Game.dialogHeight > 248) {
                                                                        Game.dialogScrolls = true;
                                                                    } else {
                                                                        Game.dialogScrolls = false;
                                                                        Game.dialogY += 98 - Game.dialogHeight >> 1;
                                                                    }
                                                                    MenuScreen.showMessage(-2, Game.player.key, -1);
                                                                }
                                                            } else {
                                                                if (Game.dialogState == 1) {
                                                                    int touched;
                                                                    if ((touched = MenuScreen.findTouchedButton()) >= 0) {
                                                                        Game.dialogChoice = touched;
                                                                    }
                                                                    if (Game.confirmPressed || Game.keyPressed(5) || Game.keyPressed(11)) {
                                                                        Game.confirmPressed = false;
                                                                        if (Game.dialogChoice == 0) {
                                                                            secondEvent = firstEvent;
                                                                        }
                                                                        Game.dialogState = 2;
                                                                        ScriptEngine.dispatchEvent(secondEvent);
                                                                        Game.resetKey(0);
                                                                        done = true;
                                                                    } else {
                                                                        if (Game.keyPressed(1) || Game.keyPressed(8)) {
                                                                            Game.dialogChoice = 0;
                                                                            if (Game.dialogScrolls) {
                                                                                Game.dialogTargetY += Game.firstLineHeight;
                                                                                Game.dialogScrollTime = 0;
                                                                                if (Game.dialogTargetY > 150) {
                                                                                    Game.dialogTargetY = 150;
                                                                                }
                                                                            }
                                                                        } else {
                                                                            if (Game.keyPressed(2) || Game.keyPressed(14)) {
                                                                                Game.dialogChoice = 1;
                                                                                if (Game.dialogScrolls) {
                                                                                    Game.dialogTargetY -= Game.secondLineHeight;
                                                                                    Game.dialogScrollTime = 0;
                                                                                    if (Game.dialogTargetY + Game.dialogHeight < 248) {
                                                                                        Game.dialogTargetY += 248 - (Game.dialogTargetY + Game.dialogHeight);
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                if (Game.messageState == 2) {
                                                                                    Game.dialogLeft = 325;
                                                                                    Game.dialogWidth = 300;
                                                                                }
                                                                            }
                                                                        }
                                                                        if (Game.dialogScrolls) {
                                                                            Game.sprites[2].update(Game.frameDelta);
                                                                            if (Game.dialogY != Game.dialogTargetY) {
                                                                                if ((Game.dialogScrollTime += Game.frameDelta) > 1000) {
                                                                                    Game.dialogScrollTime = 1000;
                                                                                }
                                                                                int direction = Game.dialogTargetY - Game.dialogY < 0 ? -1 : 1;
                                                                                int delta = (Game.dialogScrollTime << 8) / 1000 * (Game.dialogTargetY - Game.dialogY) + (Game.cameraOffset >> 1) >> 8;
                                                                                Game.dialogY += delta != 0 ? delta : direction;
                                                                                if (direction != (Game.dialogTargetY - Game.dialogY < 0 ? -1 : 1)) {
                                                                                    Game.dialogY = Game.dialogTargetY;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                } else {
                                                                    if (Game.dialogState == 2) {
                                                                        done = true;
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            if (command == 164) {
                                                                boolean ended = false;
                                                                tapCheck: {
                                                                    // The tap challenge runs until tapElapsed reaches
                                                                    // tapDuration, and timing out ends it as a failure.
                                                                    if (Game.tapElapsed < Game.tapDuration) {
                                                                        // A tap counts when the 48-pixel box around
                                                                        // sprites[9] is touched or tapKey or key 5 is held.
                                                                        // While a lead time is set, a tap inside the lead-in
                                                                        // window ends the challenge instead, and so does any
                                                                        // other key.
                                                                        if (!Game.hitTest(2, Game.sprites[9].screenX - 12, Game.sprites[9].screenY - 12, 48, 48) && !Game.keyHeld(Game.tapKey) && !Game.keyHeld(5)) {
                                                                            if (Game.tapLeadTime > 0 && Game.currentKey() != -1) {
                                                                                ended = true;
                                                                            }
                                                                        } else if (Game.tapLeadTime > 0 && Game.tapElapsed < Game.tapDuration - Game.tapLeadTime) {
                                                                            ended = true;
                                                                        } else {
                                                                            Game.tapCount++;
                                                                        }
                                                                        // Reaching tapTarget leaves this block without
                                                                        // ending, and that path dispatches tapDoneEvent.
                                                                        // Early ending and timeout dispatch tapEndEvent.
                                                                        if (Game.tapCount < Game.tapTarget && !ended) {
                                                                            if (Game.tapLeadTime > 0 && Game.tapElapsed < Game.tapDuration - Game.tapLeadTime) {
                                                                                ScriptEngine.interpolate(new int[2], Game.tapStartX, Game.tapStartY, Game.sprites[9].screenX, Game.sprites[9].screenY, Game.tapElapsed * 1000 / (Game.tapDuration - Game.tapLeadTime));
                                                                            }
                                                                            // Every tapDecayInterval ms the count drops by
                                                                            // tapDecay and never below 0, so slow tapping cannot
                                                                            // reach the target.
                                                                            if (Game.tapDecayTimer > Game.tapDecayInterval) {
                                                                                if ((Game.tapCount -= Game.tapDecay) < 0) {
                                                                                    Game.tapCount = 0;
                                                                                }
                                                                                Game.tapDecayTimer = 0;
                                                                            }
                                                                            Game.tapElapsed += Game.frameDelta;
                                                                            Game.tapDecayTimer += Game.frameDelta;
                                                                            break tapCheck;
                                                                        }
                                                                    } else {
                                                                        ended = true;
                                                                    }
                                                                    if (ended) {
                                                                        Game.tapActive = false;
                                                                        // An event id of -1 means nothing is dispatched.
                                                                        if (Game.tapEndEvent != -1) {
                                                                            ScriptEngine.dispatchEvent(Game.tapEndEvent);
                                                                        }
                                                                        done = true;
                                                                    } else {
                                                                        Game.tapActive = false;
                                                                        if (Game.tapDoneEvent != -1) {
                                                                            ScriptEngine.dispatchEvent(Game.tapDoneEvent);
                                                                        }
                                                                        done = true;
                                                                    }
                                                                }
                                                            } else {
                                                                if (command != 155) {
                                                                    if (command == 165) {
                                                                        // Command 165 waits for scriptTarget to report
                                                                        // status 1.
                                                                        done = Game.scriptTarget.status == 1;
                                                                        keepSkip = true;
                                                                    } else {
                                                                        if (command == 166) {
                                                                            // A skip request empties the wait timer, so commands
                                                                            // 166 and 167 finish on this step.
                                                                            if (Game.skipRequested) {
                                                                                Game.waitTimer = 0;
                                                                            }
                                                                            if ((Game.waitTimer -= Game.frameDelta) <= 0) {
                                                                                Game.waitTimer = 0;
                                                                                done = true;
                                                                            }
                                                                            keepSkip = true;
                                                                        } else {
                                                                            if (command == 167) {
                                                                                if (Game.skipRequested) {
                                                                                    Game.waitTimer = 0;
                                                                                }
                                                                                if ((Game.waitTimer -= Game.frameDelta) <= 0) {
                                                                                    Game.waitTimer = 0;
                                                                                    done = true;
                                                                                }
                                                                                keepSkip = true;
                                                                            } else {
                                                                                if (command == 168) {
                                                                                    short textA = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 2);
                                                                                    short textB = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 4);
                                                                                    short textC = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 6);
                                                                                    short eventA = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 10);
                                                                                    short eventB = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 12);
                                                                                    short eventC = Game.readShort(Game.scriptBytes, Game.scriptPos + 2 + 14);
                                                                                    // The choice delay only counts down while
                                                                                    // choiceDelayActive is set, and it stops at 0.
                                                                                    if (Game.choiceDelay > 0 && Game.choiceDelayActive) {
                                                                                        Game.choiceDelay -= Game.frameDelta;
                                                                                        if (Game.choiceDelay <= 0) {
                                                                                            Game.choiceDelay = 0;
                                                                                        }
                                                                                    }
                                                                                    int pressed = Game.pressedIndex(true);
                                                                                    // A pressed option both moves the highlight and
                                                                                    // loads that option's text into choiceText.
                                                                                    if (pressed >= 0 && pressed < 3) {
                                                                                        Game.choiceIndex = pressed;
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
                                                                                        Game.choiceText = textId == -1 ? "Error" : (textId < -1 ? Game.textOverrides[-textId] : Game.getText(textId));
                                                                                    }
                                                                                    choice: {
                                                                                        // Without a press or a confirm key, the up and down
                                                                                        // keys move the highlight within 0..2.
                                                                                        if (pressed < 0 && !Game.keyPressed(5) && !Game.keyPressed(11)) {
                                                                                            if (Game.choiceIndex > 0 && (Game.keyPressed(1) || Game.keyPressed(8))) {
                                                                                                Game.choiceIndex--;
                                                                                            } else {
                                                                                                if (Game.choiceIndex < 2 && (Game.keyPressed(2) || Game.keyPressed(14))) {
                                                                                                    Game.choiceIndex++;
                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            if (Game.confirmTapped()) {
                                                                                                Sound.play(19);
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
                                                                                                // Only options 1 and 2 start the 1000 ms choice
                                                                                                // cooldown.
                                                                                                if (pressed > 0) {
                                                                                                    Game.choiceCooldown = 1000;
                                                                                                }
                                                                                                done = true;
                                                                                                break choice;
                                                                                            }
                                                                                        }
                                                                                        if ((Game.choiceTimer -= Game.frameDelta) < 0) {
                                                                                            Game.choiceTimer = 0;
                                                                                        }
                                                                                    }
                                                                                    if (done) {
                                                                                        Game.clearInput();
                                                                                        Game.clearInput();
                                                                                    }
                                                                                } else {
                                                                                    if (command == 169) {
                                                                                        done = !Game.cutscenePlaying;
                                                                                    } else {
                                                                                        if (command == 170) {
                                                                                            // Command 170 first waits for a confirm tap to open
                                                                                            // menu screen 3. After that it drives the menu and
                                                                                            // finishes once hasSave is false.
                                                                                            if (Game.menuScriptState == 0) {
                                                                                                if (Game.confirmTapped()) {
                                                                                                    setScreen(3);
                                                                                                    Game.menuScriptState = 1;
                                                                                                    Sound.play(39);
                                                                                                }
                                                                                            } else {
                                                                                                if (!Game.hasSave) {
                                                                                                    done = true;
                                                                                                } else {
                                                                                                    updateMenu();
                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            // Command 155 and any unknown command finish on
                                                                                            // their first step.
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
                // A skip request outlives a step only when the command sets keepSkip: commands
                // 156, 165, 166 and 167. Every other command clears it after one step, so a skip
                // pressed during a dialog never reaches the next wait.
                Game.skipRequested &= keepSkip;
                if (done) {
                    // Finishing a command pops one level. While levels remain, the script position
                    // moves past the finished record and the script resumes. At the outermost
                    // level, a pending call frame is popped if scriptEnd is set; otherwise the
                    // level drops back to mode 0.
                    if (--Game.stackDepth > 0) {
                        if (Game.stackDepth > 0) {
                            // A script record is a command byte, an operand-count byte, then that
                            // many 16-bit operands. A record with 3 operands therefore advances
                            // scriptPos by 2 + 3*2 = 8 bytes.
                            Game.scriptPos += 2 + (Game.scriptBytes[Game.scriptPos + 1] << 1);
                        }
                        resumed = ScriptEngine.runScript();
                    } else if (Game.scriptEnd >= 0) {
                        ScriptEngine.popCallFrame();
                        resumed = ScriptEngine.runScript();
                    } else {
                        setMode(0);
                        resumed = true;
                    }
                }
                // Whenever the script resumed or ended this step, follow state is reset to phase 0
                // and scriptTarget is refreshed, so the next frame starts from a clean actor
                // state.
                if (resumed) {
                    Actor.resetFollow(0, Game.player);
                    Game.scriptTarget.refresh();
                }
            }
        }
        if (Game.slideState == 1) {
            // Each slide lasts 500 ms. Progress is passed in thousandths: 250 ms gives 500. State
            // 1 ends in state 3 and state 2 ends in state 0.
            if ((Game.slideTimer += Game.frameDelta) > 500) {
                Game.slideState = 3;
            } else {
                ScriptEngine.interpolate(new int[2], 0, 0, 320, 0, Game.slideTimer * 1000 / 500);
            }
        } else {
            if (Game.slideState == 2) {
                if ((Game.slideTimer += Game.frameDelta) > 500) {
                    Game.slideState = 0;
                } else {
                    ScriptEngine.interpolate(new int[2], 320, 0, 0, 0, Game.slideTimer * 1000 / 500);
                }
            }
        }
        return;
    }

    // --- Block loading ---
    static void loadLevel(byte[] data) {
        int[] buf = Sprite.allocBuffer();
        // Arrays are sized from the counts left by scanTriggers; the +1 holds the player slot.
        // This pass must filter records by block exactly as the scan did, or the write indexes
        // below run past these sizes.
        Game.objects = new Actor[Game.objectCount + 1];
        Game.triggers = new Actor[Game.triggerCount];
        Game.events = new Actor[Game.eventCount];
        Game.commandStates = new CommandExecutor[Game.commandCount];
        Game.commandIds = new short[Game.commandCount];
        Game.tables = new int[3][];
        Game.tables[0] = new int[Game.objectCount + 1];
        Game.tables[1] = new int[Game.eventCount];
        // Twenty slots beyond regionCount are kept for entries that parseRecord adds to the script
        // table.
        Game.tables[2] = new int[Game.regionCount + 20];
        Game.eventKeys = new int[Game.eventCount];
        Game.scriptBytes = new byte[Game.scriptSize];
        Game.regionOffsets = new int[Game.regionCount];
        Game.regionCounts = new byte[Game.regionCount];
        Game.timers = new long[10];
        Game.scriptEnd = -1;
        GameLogic.resetCounters();
        Game.commandCount = 0;
        // The counters restart so the same numbers that sized the arrays now act as write indexes;
        // objectCount restarts at 1 because slot 0 is the player.
        Game.objectCount = 1;
        Game.triggerCount = 0;
        Game.eventCount = 0;
        int pos = 0;
        while (pos < data.length) {
            int type = Game.readByte(data, pos) & 255;
            pos++;
            if (type == 41) {
                pos += 8;
                Game.curBlock = Game.readShort(data, pos);
                pos += 2;
                pos += 2;
            } else if (type == 101) {
                // The handling of script records is reversed relative to scanTriggers. Here,
                // blocks other than the start block and block 99 are parsed without a table, while
                // the active blocks are parsed into tables[2].
                if (Game.startBlock != Game.curBlock && Game.curBlock != 99) {
                    pos--;
                    pos = Game.parseRecord(data, pos, null, false);
                } else {
                    int start = pos - 1;
                    int[] table = Game.tables[2];
                    pos = Game.parseRecord(data, start, table, true);
                }
            } else if (type == 1) {
                // The player record is built only inside the start block (block 99 does not
                // count). It is built only when there is no player yet or the stored key differs.
                // The old player is unlinked from the sprite queue first, so it is never drawn
                // twice.
                if (Game.startBlock == Game.curBlock && (Game.player == null || Game.player != null && Game.player.key != Game.readShort(data, pos))) {
                    if (Game.player != null) {
                        SpriteQueue.unlink(Game.player);
                    }
                    short key = Game.readShort(data, pos);
                    pos += 2;
                    short argA = Game.readShort(data, pos);
                    pos += 2;
                    short argB = Game.readShort(data, pos);
                    pos += 2;
                    short argCount = Game.readShort(data, pos);
                    pos += 2;
                    buf[0] = type;
                    buf[1] = key;
                    buf[2] = argA;
                    buf[3] = argB;
                    for (int i = 0; i < argCount; i++) {
                        buf[i + 4] = Game.readShort(data, pos);
                        pos += 2;
                    }
                    Game.player = Actor.create(1, buf);
                } else {
                    pos += 6;
                    short argCount = Game.readShort(data, pos);
                    pos += 2;
                    pos += argCount << 1;
                }
            } else if (Game.curBlock != Game.startBlock && Game.curBlock != 99) {
                pos += 6;
                short argCount = Game.readShort(data, pos);
                pos += 2;
                pos += argCount << 1;
            } else {
                short key = Game.readShort(data, pos);
                pos += 2;
                short argA = Game.readShort(data, pos);
                pos += 2;
                short argB = Game.readShort(data, pos);
                pos += 2;
                short argCount = Game.readShort(data, pos);
                pos += 2;
                buf[0] = type;
                buf[1] = key;
                buf[2] = argA;
                buf[3] = argB;
                for (int i = 0; i < argCount; i++) {
                    buf[i + 4] = Game.readShort(data, pos);
                    pos += 2;
                }
                if (type == 51 || type == 2 || type == 6 || type == 7 || type == 10) {
                    Game.objects[Game.objectCount] = Actor.create(1, buf);
                    Game.tables[0][Game.objectCount] = key;
                    Game.objectCount++;
                } else if (type == 58) {
                    Game.triggers[Game.triggerCount] = Actor.create(1, buf);
                    if (Game.triggers[Game.triggerCount].state[10] == 1) {
                        Game.lastTrigger = Game.triggerCount;
                    }
                    Game.triggerCount++;
                } else if (type == 52 || type == 53 || type == 55 || type == 56 || type == 61 || type == 59 || type == 62 || type == 63) {
                    Game.events[Game.eventCount] = Actor.create(1, buf);
                    Game.tables[1][Game.eventCount] = key;
                    Game.eventKeys[Game.eventCount] = key;
                    Game.eventCount++;
                } else {
                    Actor.create(1, buf);
                }
                // scriptTable holds a reference to the array itself, so it stays valid after
                // loadObjects drops Game.tables.
                Game.scriptTable = Game.tables[2];
            }
        }
        // A level without a type 1 record in its start block gets the player from a saved record.
        // Byte layout: four big-endian ints at 0..15 (key, posX, posY, depth), a hidden flag at
        // byte 16, then 20 big-endian state ints from byte 17, for 97 bytes in all.
        if (Game.player == null) {
            // no player in the level data: restore it from the saved record
            Actor lb = new Actor();
            byte[] saved = Game.loadResource("VAMP23OD");
            if (saved == null) {
                lb = null;
            } else {
                int offset = 0;
                lb.key = (saved[0] & 255) << 24 | (saved[1] & 255) << 16 | (saved[2] & 255) << 8 | saved[3] & 255;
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
                // The depth and hidden values read from the record are overridden here. Only key,
                // position and the state ints carry over from it.
                lb.depth = 100;
                lb.priority = 1;
                lb.hidden = false;
                lb.subType = lb.state[2];
                SpriteQueue.updateInputState(lb);
                // These state entries are reset after updateInputState has seen the saved values,
                // so the restored player starts without pending movement (state[18] = -1).
                lb.state[19] = 0;
                lb.state[8] = 0;
                lb.state[9] = 0;
                lb.state[18] = -1;
                lb.children = new Actor[10];
                // state[2] and state[1] are used as array indexes here, so the saved values must
                // lie within seenIds and the visited row of mapIndex.
                Game.seenIds[lb.state[2]] = true;
                Actor.visited[lb.mapIndex][lb.state[1]] = true;
                SpriteQueue.insertSorted(lb, 1);
            }
            Game.player = lb;
        }
        // Slot 0 of objects and of tables[0] is reserved for the player; that is why the counters
        // start at 1. A player is required at this point.
        Game.objects[0] = Game.player;
        Game.tables[0][0] = Game.player.key;
        return;
    }

    public static void drawText(int font, int style, String str, int x, int y, int anchor) {
        Game.drawText(font, style, str, x, y, anchor, true);
        return;
    }

    private static int findTableIndex() {
        int row = -1;
        // The row is found by level id in column 0, and the result comes from column 2. An unknown
        // level gives 0. Level 19 starting in block 3 or 4, and level 25, use the following row,
        // so that row must exist.
        for (int k = 0; k < Game.tableRows.length; k++) {
            if (Game.levelId == Game.tableRows[k][0]) {
                row = k;
                break;
            }
        }
        if (row < 0) {
            return 0;
        }
        if (Game.levelId == 19) {
            if (Game.startBlock == 3) {
                row++;
            } else {
                if (Game.startBlock == 4) {
                    row++;
                }
            }
        } else {
            if (Game.levelId == 25) {
                row++;
            }
        }
        return Game.tableRows[row][2];
    }

    public static void mainMenuScreen(Game game, int phase) {
        if (phase == 0) {
            MenuScreen.showMessage(2, Game.startItem, 6);
            MenuScreen.setItemEnabled(74, true);
            MenuScreen.setItemEnabled(91, true);
            MenuScreen.setSoftKeys(2, -1, false);
            Game.transitionDir = 1;
            Game.transitionTime = 0;
            Game.redraw = true;
        }
        if (phase == 3) {
            Game.menuItems[2] = Game.selectedItem;
        }
        if (phase == 1) {
            Game.pollInput();
            int key = Game.lastKey();
            if (Game.confirmPressed || key == 18 || key == 5 || key == 11) {
                // Item flags are compared on their low 28 bits.
                if ((Game.itemFlags[Game.selectedItem] & 268435455) != 69) {
                    if ((Game.itemFlags[Game.selectedItem] & 268435455) == 29) {
                        Sound.play(39);
                        Game.subState = 4;
                        Game.pendingScreen = 13;
                        Game.questStep = 1;
                        Game.pauseRequested = true;
                    }
                } else {
                    Sound.play(39);
                    Game.changeState(40);
                    Game.pauseRequested = true;
                }
            } else {
                if (MenuScreen.touchAction() == 2 || key == 19) {
                    Sound.play(38);
                    Game.subState = 4;
                    Game.pendingScreen = 11;
                }
            }
            MenuScreen.updateTransition();
        }
        if (phase == 2 && (Game.redraw || Game.forceRedraw)) {
            MenuScreen.drawBackground();
            Game.textSprites[25].setAlign(3);
            Game.textSprites[25].drawText(Game.graphics, Game.getText(68).toUpperCase(), 160, 45, 3);
            Game.textSprites[25].setAlign(0);
            Game.setClip(Game.graphics, 100, 120, 120, 0);
            Game.drawLoadingIcon(160, 120, 3, 1, 0, 50);
            Game.setClip(Game.graphics, 0, 0, 320, 240);
            Game.redraw = false;
        }
        return;
    }

    public static void soundSetupScreen(Game game, int phase) {
        if (phase == 0) {
            MenuScreen.setSoftKeys(-1, -1, false);
            MenuScreen.showMessage(-1, Game.soundItem, 6);
            // The highlight starts on the option picked last time; phase 4 restores the same
            // choice.
            Game.selectedItem = Game.favorLeft ? 0 : 1;
            Game.redraw = true;
            Game.transitionDir = 1;
            Game.transitionTime = 0;
        }
        if (phase == 1) {
            Game.pollInput();
            if (Game.soundChoice == -1) {
                if (Game.confirmPressed) {
                    Game.confirmPressed = false;
                    if ((Game.itemFlags[Game.selectedItem] & 268435455) == 6) {
                        Game.soundChoice = 1;
                        Game.transitionDir = -1;
                        Game.favorLeft = true;
                        Sound.play(39);
                    } else {
                        if ((Game.itemFlags[Game.selectedItem] & 268435455) == 7) {
                            Game.soundChoice = 0;
                            Game.transitionDir = -1;
                            Game.favorLeft = false;
                        }
                    }
                }
            } else {
                // After a choice, the screen waits for sprites[39] to be on screen before moving
                // to state 5.
                if (Game.sprites[39].isOnScreen()) {
                    Game.changeState(5);
                }
            }
            MenuScreen.updateTransition();
        }
        if (phase == 2) {
            Game.graphics.setColor(0);
            Game.fillRect(Game.graphics, 0, 0, 320, 240);
            if (Game.redraw || Game.forceRedraw) {
                MenuScreen.drawBackground();
                Game.textSprites[25].setAlign(4);
                String str = Game.textSprites[25].setTextWidth(Game.getText(28), 310);
                Sprite txt = Game.textSprites[25];
                String str2 = str;
                txt.drawText(Game.graphics, str2, 160, 16, 3, 0, str2.length());
                Game.textSprites[25].setAlign(0);
                Game.setClip(Game.graphics, 100, 120, 120, 0);
                Game.drawLoadingIcon(160, 120, 3, 1, 0, 50);
                Game.setClip(Game.graphics, 0, 0, 320, 240);
                Game.redraw = false;
            }
            MenuScreen.drawOverlay();
        }
        if (phase == 4) {
            Game.selectedItem = Game.favorLeft ? 0 : 1;
        }
        return;
    }

    public static void resultScreen(int phase) {
        if (phase == 0) {
            Game.resultState = 2;
            Game.resetAll();
            Sound.playMusic(11, false);
            MenuScreen.setSoftKeys(-1, -1, false);
        }
        if (phase == 3) {
            Game.resetAll();
            Sound.playMusic(17, false);
            GameLogic.clearSession();
        }
        if (phase == 1) {
            // The result screen moves from state 2 to 3 on a tap. The second tap sets
            // confirmPending, which the credits screen reads to continue to loading instead of
            // going back.
            if (Game.resultState == 2) {
                if (Game.confirmTapped()) {
                    Game.resultState = 3;
                    Game.clearInput();
                }
            } else {
                if (Game.resultState == 3) {
                    if (Game.confirmTapped()) {
                        Game.confirmPending = true;
                        Game.changeState(15);
                        Game.clearInput();
                    }
                }
            }
        }
        if (phase == 2) {
            Game.graphics.setColor(0);
            Game.fillRect(Game.graphics, 0, 0, 320, 240);
            if (Game.resultState == 2) {
                Game.textSprites[23].setAlign(0);
                Sprite txt = Game.textSprites[23];
                String intro = Game.getText(8293);
                if (intro != null) {
                    txt.layoutText(intro, 220, false);
                } else {
                    txt.layoutText("", 220, false);
                }
                try {
                    Game.wrapLines(Sprite.wrapBuffer, Game.wrapTable, 1000);
                } catch (Exception e) {
                    String s = "TextWrap: " + e.toString();
                }
                String wrapped = ScriptEngine.wrapText(Game.textSprites[23], Game.getText(8293), 170);
                Game.textSprites[23].setText(wrapped, null);
                int boxHeight = Sprite.lineHeight + Game.textSprites[23].getLines();
                Game.drawPanel(1, boxHeight, 100, -40, 3, false, true);
                int half = (boxHeight >> 1) + 1;
                int textY = 100 + half;
                drawText(23, 0, ScriptEngine.wrapText(Game.textSprites[23], Game.getText(8293), 170), 160, textY, 3);
            } else {
                if (Game.resultState == 3) {
                    Game.graphics.setColor(16777215);
                    Game.fillRect(Game.graphics, 5, 5, 310, 219);
                    Game.graphics.setColor(0);
                    Game.fillRect(Game.graphics, 10, 10, 300, 209);
                    int outcome;
                    // The outcome picks from the sign and relative size of scoreX and scoreY. The
                    // headline is text 8294 + outcome and the body 8302 + outcome.
                    if (Game.scoreX >= 0) {
                        if (Game.scoreY >= 0) {
                            if (Game.scoreX >= Game.scoreY) {
                                outcome = 1;
                            } else {
                                outcome = 1;
                            }
                        } else {
                            if (Game.scoreX >= -Game.scoreY) {
                                outcome = 1;
                            } else {
                                outcome = 0;
                            }
                        }
                    } else {
                        if (Game.scoreY >= 0) {
                            if (-Game.scoreX >= Game.scoreY) {
                                outcome = 4;
                            } else {
                                outcome = 6;
                            }
                        } else {
                            if (-Game.scoreX >= -Game.scoreY) {
                                outcome = 5;
                            } else {
                                outcome = 7;
                            }
                        }
                    }
                    int headlineId = outcome + 8294;
                    String str2 = headlineId == -1 ? "Error" : (headlineId < -1 ? Game.textOverrides[-headlineId] : Game.getText(headlineId));
                    int bodyId = outcome + 8302;
                    String str3 = bodyId == -1 ? "Error" : (bodyId < -1 ? Game.textOverrides[-bodyId] : Game.getText(bodyId));
                    str2 = ScriptEngine.wrapText(Game.textSprites[23], str2, 190);
                    drawText(23, 4, str2, 26, 27, 20);
                    str3 = ScriptEngine.wrapText(Game.textSprites[23], str3, 287);
                    drawText(23, 7, str3, 18, 77, 20);
                }
            }
            if ((System.currentTimeMillis() & 512) != 0) {
                drawText(23, 4, Game.getText(439), 161, 240, 33);
            }
        }
        return;
    }

    public static void creditsScreen(int phase) {
        if (phase == 0) {
            MenuScreen.setSoftKeys(2, -1, false);
            String s = Game.getText(107);
            String str = Game.title = s;
            // The version is the MIDlet-Version property of the application descriptor,
            // substituted into text 107.
            s = Game.midlet.getAppProperty("MIDlet-Version");
            Game.title = Game.formatString(str, new String[]{s});
            s = Game.title;
            Game.wrappedLines = Game.textSprites[23].layoutText(s, 310, false);
            Game.position = 52;
        }
        if (phase == 1) {
            int key = Game.currentKey();
            int speed = 2;
            if (MenuScreen.touchAction() == 2 || key == 19) {
                // Leaving after the result screen goes on to loading (state 4 with pending screen
                // 38); otherwise it goes straight to state 38.
                if (Game.confirmPending) {
                    if (Flags.isSet()) {
                        Game.restartFlag = true;
                    }
                    Game.confirmPending = false;
                    Game.currentScreen = Game.screenLoad;
                    Game.pendingScreen = 38;
                    Game.changeState(4);
                } else {
                    Sound.play(38);
                    Game.changeState(38);
                }
            }
            // Holding a touch outside the bottom-right soft key corner scrolls four times faster,
            // 8 instead of 2 per frame.
            if (Game.wasPressed() && false == Game.inRect(273, 193, 48, 48)) {
                speed = 8;
            }
            String str = Game.title;
            Game.textSprites[23].setText(str, null);
            int height = Sprite.lineHeight;
            Game.position -= speed;
            // The text restarts from y 272 once it has scrolled 550 pixels past the top.
            if (Game.position + height < -550) {
                Game.position = 272;
            }
        }
        if (phase == 2) {
            Game.graphics.setColor(0);
            Game.fillRect(Game.graphics, 0, 0, 320, 240);
            drawText(25, 3, Game.getText(71).toUpperCase(), 160, 10, 17);
            Game.setClip(Game.graphics, 0, 30, 320, 290);
            Game.textSprites[23].setAlign(4);
            int spacing = Game.textSprites[23].measure();
            Game.textSprites[23].offsetY = spacing + 5;
            Sprite txt = Game.textSprites[23];
            String str2 = Game.title;
            short[] sWrap = Game.wrappedLines;
            int textY = Game.position;
            txt.drawWrapped(Game.graphics, str2, sWrap, 160, textY, 0, 999, 17, -1);
            Game.textSprites[23].offsetY = spacing;
        }
        if (phase == 5) {
            Game.resetAll();
        }
        return;
    }

    public static void loadingScreen(int phase) {
        if (phase == 0) {
            Game.resetAll();
            if (Game.currentScreen == Game.screenMain) {
                Game.sprites[31] = null;
                Game.sprites[32] = null;
                Game.sprites[33] = null;
                Game.sprites[34] = null;
                Game.sprites[35] = null;
                Game.sprites[42] = null;
                Game.sprites[37] = null;
                Game.sprites[38] = null;
                int frames = Game.textSprites[22].frameCount();
                // On the main screen, every textSprites[22] image not returned by getFrame(14, i)
                // is released; the others are kept.
                int[] keep = new int[frames];
                for (int i = 0; i < frames; i++) {
                    keep[i] = Game.textSprites[22].getFrame(14, i);
                }
                boolean release;
                for (int i = 0; i < Game.textSprites[22].imageCount; i++) {
                    release = true;
                    for (int j = 0; j < frames; j++) {
                        if (i == keep[j]) {
                            release = false;
                        }
                    }
                    if (release) {
                        Game.textSprites[22].releaseImage(0, i);
                    }
                }
            }
            MenuScreen.setSoftKeys(-1, -1, false);
            Game.clearCache();
            Game.frameDelay = 1;
            if (Game.currentScreen == Game.screenMain || Game.currentScreen == Game.screenOptions) {
                Game.musicDelay = -1;
                // A player state of 400 is the MMAPI STARTED state. When track 39 is already
                // playing, the new track waits 500 ms.
                if (MusicPlayer.player != null && MusicPlayer.currentTrack == 39 && MusicPlayer.player.getState() == 400) {
                    Game.musicDelay = 500;
                } else {
                    Sound.playMusic(0, true);
                }
            }
            if (Game.currentScreen == Game.screenLoad) {
                Game.tipText = 60;
            } else {
                try {
                    Game.tipText = findTableIndex();
                } catch (Exception e) {
                }
                // forcedTip overrides the table tip, and it is cleared when loading leaves.
                if (Game.forcedTip != -1) {
                    Game.tipText = Game.forcedTip;
                }
            }
            if (Game.backdrop == null) {
                Game.loadTexture("/6");
                Game.backdrop = Game.loadBackdrop(0, 1, false, false);
                Game.refreshBackdrop();
            }
            if (Game.currentScreen == Game.screenOptions) {
                if (Game.stateSaved) {
                    MenuScreen.restoreState();
                }
                Game.stateSaved = false;
            }
        }
        if (phase == 3) {
            Game.frameDelay = 40;
            Game.currentScreen = null;
            Game.loadingActive = false;
        }
        if (phase == 1) {
            if (Game.musicDelay > 0 && (Game.musicDelay -= Game.frameDelta) <= 0) {
                Sound.playMusic(0, true);
            }
            Game.updateInput();
            Sound.update();
            if (Game.confirmTapped() || Game.keyPressed(11) || Game.keyPressed(5) || Game.currentScreen != Game.screenMain && Game.currentScreen != Game.screenOptions) {
                Game.confirmPressed = false;
                // On the main and options screens, a confirm after loading starts exitTimer. The
                // screen leaves once that timer passes 500 ms. Other screens leave as soon as
                // loading is done.
                if (Game.loadingDone) {
                    Game.exitTimer = 0;
                    if (Game.confirmTapped() || Game.keyPressed(11) || Game.keyPressed(5)) {
                        if (Game.currentScreen != Game.screenPause) {
                            Game.resetAll();
                        }
                        Sound.play(39);
                    }
                }
            }
            if (Game.loadingDone) {
                Game.currentState = Game.nextState;
                if (Game.currentScreen == Game.screenMain || Game.currentScreen == Game.screenOptions) {
                    Sound.fade(2);
                }
                if (Game.currentScreen != Game.screenMain && Game.currentScreen != Game.screenOptions) {
                    Game.clearScreen();
                    Game.forcedTip = -1;
                    Game.exitTimer = -1;
                } else {
                    if (Game.exitTimer > 500) {
                        Game.clearScreen();
                        Game.forcedTip = -1;
                        Game.exitTimer = -1;
                    } else {
                        if (Game.exitTimer >= 0) {
                            Game.exitTimer += Game.frameDelta;
                        }
                    }
                }
            }
        }
        if (phase == 2 && !Game.forceRedraw) {
            Game.setClip(Game.graphics, 0, 0, 320, 240);
            Game.graphics.setColor(0);
            Game.fillRect(Game.graphics, 0, 0, 320, 240);
            if (Game.currentScreen != Game.screenAbout && Game.currentScreen != Game.screenPause) {
                Game.backdrop.drawFrame(Game.graphics, 0, 0, 0, 0, 0, 0);
                if (Game.currentScreen != Game.screenLoad && Game.textSprites[23] != null && Game.loadingDone && (System.currentTimeMillis() & 256) != 0) {
                    drawText(23, 0, Game.getText(439), 160, 228, 17);
                    drawText(23, 4, Game.getText(439), 161, 229, 17);
                }
                int tipId = Game.tipText;
                String str = tipId == -1 ? "Error" : (tipId < -1 ? Game.textOverrides[-tipId] : Game.getText(tipId));
                // If the stored tip id has no text, the tip falls back to the table entry.
                if (str == null) {
                    Game.tipText = findTableIndex();
                }
                tipId = Game.tipText;
                str = tipId == -1 ? "Error" : (tipId < -1 ? Game.textOverrides[-tipId] : Game.getText(tipId));
                str = ScriptEngine.wrapText(Game.textSprites[23], str, 170);
                str = str.replace('0', '6');
                Game.graphics.setColor(12359);
                Game.fillRect(Game.graphics, 83, 17, 157, 52);
                Game.graphics.setColor(3695222);
                Game.fillRect(Game.graphics, 83, 18, 157, 4);
                Game.graphics.setColor(1919582);
                Game.fillRect(Game.graphics, 85, 18, 150, 0);
                Game.graphics.setColor(16247225);
                Game.fillRect(Game.graphics, 83, 23, 157, 44);
                Game.graphics.setColor(11640416);
                Game.fillRect(Game.graphics, 83, 23, 157, 2);
                Game.textSprites[26].drawFrame(Game.graphics, 5, 85, 17, 0, 0, 0);
                Game.textSprites[26].drawFrame(Game.graphics, 7, 235, 17, 0, 0, 0);
                Game.setClip(Game.graphics, 75, 17, 175, 52);
                drawText(23, 6, str, 160, 45, 3);
                Game.setClip(Game.graphics, 0, 0, 320, 240);
                int currentRegion;
                // Start blocks map to regions: 0-4 to 0, 5-7 to 1, 8-10 to 3, 11 to 4, 12-13 to 5,
                // 14 and 18 to 2, 15 to 6, and 16-17 to 4. Anything else has no region.
                if (Game.startBlock > -1 && Game.startBlock <= 18) {
                    if (Game.startBlock <= 4) {
                        currentRegion = 0;
                    } else {
                        if (Game.startBlock <= 7) {
                            currentRegion = 1;
                        } else {
                            if (Game.startBlock <= 10) {
                                currentRegion = 3;
                            } else {
                                if (Game.startBlock <= 11) {
                                    currentRegion = 4;
                                } else {
                                    if (Game.startBlock <= 13) {
                                        currentRegion = 5;
                                    } else {
                                        if (Game.startBlock <= 14 || Game.startBlock == 18) {
                                            currentRegion = 2;
                                        } else {
                                            if (Game.startBlock <= 15) {
                                                currentRegion = 6;
                                            } else {
                                                if (Game.startBlock <= 17) {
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
                // The same mapping marks the region as visited, so the current region's label is
                // always drawn.
                if (Game.startBlock > -1 && Game.startBlock <= 18) {
                    if (Game.startBlock <= 4) {
                        Game.visitedRegions[0] = true;
                    } else {
                        if (Game.startBlock <= 7) {
                            Game.visitedRegions[1] = true;
                        } else {
                            if (Game.startBlock <= 10) {
                                Game.visitedRegions[3] = true;
                            } else {
                                if (Game.startBlock <= 11) {
                                    Game.visitedRegions[4] = true;
                                } else {
                                    if (Game.startBlock <= 13) {
                                        Game.visitedRegions[5] = true;
                                    } else {
                                        if (Game.startBlock > 14 && Game.startBlock != 18) {
                                            if (Game.startBlock <= 15) {
                                                Game.visitedRegions[6] = true;
                                            } else {
                                                if (Game.startBlock <= 17) {
                                                    Game.visitedRegions[4] = true;
                                                }
                                            }
                                        } else {
                                            Game.visitedRegions[2] = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Only visited regions get a label, and region 6 adds an extra frame.
                for (int region = 0; region < 7; region++) {
                    if (Game.visitedRegions[region]) {
                        if (region == 6) {
                            Game.textSprites[26].drawFrame(Game.graphics, 4, 310, 150, 0, 0, 0);
                        }
                        int labelX = Game.regionLabelPos[region][0] - 2;
                        int textId = region + 448;
                        String label = textId == -1 ? "Error" : (textId < -1 ? Game.textOverrides[-textId] : Game.getText(textId));
                        Sprite txt = Game.textSprites[23];
                        txt.setText(label, null);
                        int labelWidth = Sprite.textWidth + 2;
                        int labelY = Game.regionLabelPos[region][1];
                        int rowY = labelY;
                        Game.graphics.setColor(4331276);
                        int boxWidth = labelWidth + 7;
                        int boxX = labelX - 6;
                        Game.fillRect(Game.graphics, boxX, rowY, boxWidth, 25);
                        rowY++;
                        // the current region's label blinks while loading
                        if (region == currentRegion && (System.currentTimeMillis() & 512) != 0 && !Game.loadingDone) {
                            Game.textSprites[26].drawFrame(Game.graphics, 6, labelX, labelY, 0, 0, 0);
                            Game.textSprites[26].drawFrame(Game.graphics, 8, labelX + labelWidth, labelY, 0, 0, 0);
                        } else {
                            Game.textSprites[26].drawFrame(Game.graphics, 9, labelX, labelY, 0, 0, 0);
                            Game.textSprites[26].drawFrame(Game.graphics, 10, labelX + labelWidth, labelY, 0, 0, 0);
                        }
                        if (region == currentRegion && (System.currentTimeMillis() & 512) != 0 && !Game.loadingDone) {
                            Game.graphics.setColor(6958617);
                            Game.fillRect(Game.graphics, boxX - 5, rowY, boxWidth + 15, 4);
                            Game.graphics.setColor(5645075);
                            Game.fillRect(Game.graphics, labelX - 5, rowY, labelWidth + 15, 0);
                        } else {
                            Game.graphics.setColor(11088135);
                            Game.fillRect(Game.graphics, boxX, rowY, boxWidth, 4);
                            Game.graphics.setColor(9382410);
                            Game.fillRect(Game.graphics, labelX, rowY, labelWidth, 0);
                        }
                        rowY += 5;
                        Game.graphics.setColor(16247225);
                        Game.fillRect(Game.graphics, boxX, rowY, boxWidth, 17);
                        Game.graphics.setColor(11640416);
                        Game.fillRect(Game.graphics, boxX, rowY, boxWidth, 2);
                        drawText(23, 6, label, labelX + (labelWidth >> 1), labelY + 2 + 12, 3);
                    }
                }
                // While loading, the animation frame is drawn and the method returns early.
                if (!Game.loadingDone && Game.sprites != null && Game.sprites[3] != null) {
                    Game.sprites[3].tileMap.drawFrame(Game.graphics, 42, 160, 230, 0, 0, 0);
                    Sound.refresh();
                    return;
                }
            } else {
                // progress bar
                int barWidth;
                // The bar covers 160 pixels across totalSteps. With staged loading, each step is
                // split into subSteps parts and the bar is capped at the step's end. With 8 steps,
                // position 2, 4 sub-steps and subStep 1: 60 + 2*5 = 70, capped at 80.
                if (Game.loadingStaged && Game.subSteps > 0) {
                    int nextStep = Game.position + 2 < Game.totalSteps ? Game.position + 2 : Game.totalSteps;
                    int stepStart = 160 * (Game.position + 1) / Game.totalSteps;
                    int stepEnd;
                    int subWidth = ((stepEnd = nextStep * 160 / Game.totalSteps) - stepStart) / Game.subSteps;
                    if ((barWidth = 160 * (Game.position + 1) / Game.totalSteps + subWidth * (Game.subStep + 1)) > stepEnd) {
                        barWidth = stepEnd;
                    }
                } else {
                    barWidth = 160 * (Game.position + 1) / Game.totalSteps;
                }
                if (barWidth > 160) {
                    barWidth = 160;
                }
                Game.graphics.setColor(9437184);
                // Two pixels are taken off the width before drawing, so a full bar is 158 pixels
                // wide.
                barWidth -= 2;
                Game.fillRect(Game.graphics, 81, 181, barWidth, 13);
            }
        }
    }
}
