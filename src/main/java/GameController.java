/**
 * Scene handlers, level script parsing and menu logic.
 */
public final class GameController {

    /**
     * Changes the current scene state, managing sprite lifecycle.
     */
    static void setState(int state) {
        // Sprites are cleared according to the state being left. Leaving state 0 for any other
        // value clears them. Any call made while in state 1 clears them, even when 1 is set again.
        // Every other current state keeps them. For example, 0→0 keeps the sprites, 0→1 clears
        // them, 1→0 clears them and 2→0 keeps them.
        if (GameState.sceneState == 0) {
            if (GameState.sceneState != state) {
                GameState.clearSprites();
            }
        } else if (GameState.sceneState == 1) {
            GameState.clearSprites();
        }
        // The new value is written only after the clearing decision, because that decision has to
        // read the previous state.
        GameState.sceneState = state;
    }

    /**
     * First pass over script data to count entities and allocate the spawn list.
     */
    static void countScriptEntries(byte[] script) {
        // Each record starts with one opcode byte. A non-block record is followed by three shorts
        // (id, x, y), a short argument count and that many shorts. For example, an opcode at
        // offset 0 with argCount 3 puts the next record at 1 + 6 + 2 + 6 = 15.
        int pos = 0;
        while (pos < script.length) {
            int opcode = GameState.readByte(script, pos) & 0xFF;
            pos++;

            if (opcode == 0x65) {
                // Opcode 0x65 (101) marks a variable-length block. skipRecord is handed the offset
                // of the opcode byte itself, hence pos - 1, and returns the offset just past the
                // block.
                pos = MenuScreen.skipRecord(script, pos - 1);
            } else {
                // The six bytes of id, x and y are skipped without being read, because this pass
                // only needs the category counts.
                pos += 6;
                short argCount = GameState.readShort(script, pos);
                pos += 2;
                pos += argCount << 1;

                // These hex opcodes are the same values the decimal tests elsewhere use: 51, 2, 6,
                // 7 and 10 are entities, 58 is a spawn point, and 52, 53, 55, 56, 61, 59, 62 and
                // 63 are static triggers. The counters are not reset here, so this pass adds to
                // whatever totals were already there.
                if (opcode == 0x33 || opcode == 0x02 || opcode == 0x06
                        || opcode == 0x07 || opcode == 0x0a) {
                    GameState.entityCount++;
                } else if (opcode == 0x3A) {
                    GameState.spawnCount++;
                } else if (opcode == 0x34 || opcode == 0x35 || opcode == 0x37
                        || opcode == 0x38 || opcode == 0x3D || opcode == 0x3B
                        || opcode == 0x3E || opcode == 0x3F) {
                    GameState.staticCount++;
                }
            }
        }
        // Only spawnList is allocated here, from the accumulated spawn total. Any earlier spawn
        // array is replaced, and the entity and static counts are left for loadLevelEntities to
        // allocate.
        GameState.spawnList = new Entity[GameState.spawnCount];
    }

    // ── Game loop callbacks ──

    public static void updateFrame() {
        // Menu handling runs only for scenes -1 to 6, the same range changeScene accepts. Sprites
        // 43 and 44 are advanced by the frame delta before any input is read.
        if (GameState.scene < 7 && GameState.scene >= -1) {
            GameState.sprites[43].update(GameState.frameDelta);
            GameState.sprites[44].update(GameState.frameDelta);

            if (GameState.scene < 7 && GameState.scene >= -1) {
                // menuMode goes back to 0 every frame, so the held-key modes 3 and 4 set further
                // down last only for frames in which the key is still reported down.
                GameState.menuMode = 0;
                // The tests below run in priority order. Key 19 counts as confirm on scene 3
                // whatever canAdvance says; elsewhere it needs canAdvance, and key 18 needs
                // canRetreat. keyDown is tested before keyPressed, so when both report true the
                // held variant (3 or 4) wins. Item-list navigation runs only when no confirm or
                // back action was detected.
                int pushAction = 0; // 0 = none, 1 = confirm, 2 = back, 3 = confirm held, 4 = back held

                if (GameState.scene == 3 && GameState.keyDown(19)) {
                    pushAction = 3;
                } else if (GameState.scene == 3 && GameState.keyPressed(19)) {
                    pushAction = 1;
                } else if (GameState.canAdvance && GameState.keyDown(19)) {
                    pushAction = 3;
                } else if (GameState.canAdvance && GameState.keyPressed(19)) {
                    pushAction = 1;
                } else if (GameState.canRetreat && GameState.keyDown(18)) {
                    pushAction = 4;
                } else if (GameState.canRetreat && GameState.keyPressed(18)) {
                    pushAction = 2;
                } else if (GameState.scene == 1 || GameState.scene == 2) {
                    // Item list navigation
                    Entity cursorEntity = (GameState.scene == 1) ? Entity.listHeads[4] : Entity.listHeads[5];
                    // Scene 1 walks list head 4 and scene 2 walks list head 5. slotIndex carries
                    // the same number so the list can be redrawn after an item changes state.
                    int slotIndex = (GameState.scene == 1) ? 4 : 5;
                    // Keys 5 and 11 act on the item under the cursor. The cursor is first
                    // translated into a position in the entity list.
                    if (GameState.keyPressed(5) || GameState.keyPressed(11)) {
                        GameState.dirty = true;
                        int skipped = 0;
                        int itemOffset = 0;
                        // The cursor is altered only to locate the target entity. It is restored
                        // from this copy once the walk ends, so the on-screen cursor does not
                        // move.
                        int savedCursor = GameState.cursorIndex;

                        // On scene 1 with a selected item, the selected item's position in the
                        // list is found and swapped with position 0. For example, if the selected
                        // item is at offset 3, cursor 3 walks 0 steps and cursor 0 walks 3 steps.
                        // If the selected item is not in the list, itemOffset ends up as the list
                        // length.
                        if (GameState.scene == 1 && GameState.itemSelected != null) {
                            while (cursorEntity != null && cursorEntity != GameState.itemSelected) {
                                cursorEntity = cursorEntity.nextEntity;
                                itemOffset++;
                            }
                            if (GameState.cursorIndex == itemOffset) {
                                GameState.cursorIndex = 0;
                            } else if (GameState.cursorIndex == 0) {
                                GameState.cursorIndex = itemOffset;
                            }
                            // The walk starts again from the list head, because the search loop
                            // above left cursorEntity at the selected item or at null.
                            cursorEntity = Entity.listHeads[slotIndex];
                        }

                        // The walk advances at most cursorIndex steps but stops at the first
                        // entity whose typeId is not -16. For example, with cursor 2 and typeIds
                        // -16, -16, 5, the walk lands on the third entity. With typeIds -16, 5, …
                        // it stops on the second entity.
                        while (cursorEntity != null && skipped < GameState.cursorIndex
                                && cursorEntity.typeId == -16) {
                            cursorEntity = cursorEntity.nextEntity;
                            skipped++;
                        }
                        GameState.cursorIndex = savedCursor;

                        // Page 0 acts only when props[10] is not -1 and props[14] is 1, and it
                        // sets animation state 1. Page 1 uses props[12] and props[15] and sets
                        // animation state 2. Either way action 39 is queued and the list is
                        // redrawn. An entity that fails the test is ignored silently.
                        if (GameState.pageIndex == 0 && cursorEntity != null && cursorEntity.props[10] != -1
                                && cursorEntity.props[14] == 1) {
                            GameState.queueAction(0, 39, false);
                            cursorEntity.setAnimState(1, GameState.scene);
                            MenuScreen.drawItemList(slotIndex, 5, 25);
                        } else if (GameState.pageIndex == 1 && cursorEntity != null && cursorEntity.props[12] != -1
                                && cursorEntity.props[15] == 1) {
                            cursorEntity.setAnimState(2, GameState.scene);
                            GameState.queueAction(0, 39, false);
                            MenuScreen.drawItemList(slotIndex, 5, 25);
                        }
                    } else if (GameState.keyPressed(1) || GameState.keyPressed(8)) {
                        GameState.dirty = true;
                        if (GameState.cursorIndex > 0) {
                            GameState.cursorIndex--;
                            GameState.scrollX += GameState.stepBackward;
                            GameState.pageIndex = 0;
                            GameState.holdCounter = 0;
                            GameState.holding = false;
                        }
                    } else if (GameState.keyPressed(2) || GameState.keyPressed(14)) {
                        GameState.dirty = true;
                        // When holding is set, forward moves are throttled. The counter climbs
                        // once per press until it reaches holdLimit, then drops to 0 and clears
                        // holding, and the cursor can move only on a press that leaves the counter
                        // at 0. For example, with holdLimit 3 the counter runs 1, 2, 3 and then 0,
                        // so only the fourth press moves. Without holding, the counter is 0 on
                        // every press.
                        if (GameState.holding) {
                            if (GameState.holdCounter >= GameState.holdLimit) {
                                GameState.holdCounter = 0;
                                GameState.holding = false;
                            } else {
                                GameState.holdCounter++;
                            }
                        } else {
                            GameState.holdCounter = 0;
                        }
                        // The cursor stops at the last item (itemCount - 1). With itemCount 0 or 1
                        // it never advances.
                        if (GameState.cursorIndex < GameState.itemCount - 1 && GameState.holdCounter == 0) {
                            GameState.cursorIndex++;
                            GameState.scrollX -= GameState.stepForward;
                            GameState.pageIndex = 0;
                        }
                    } else if (GameState.keyPressed(3) || GameState.keyPressed(10) || GameState.keyPressed(4)
                            || GameState.keyPressed(12)) {
                        GameState.dirty = true;
                        // Keys 3, 10, 4 and 12 flip between the two pages. 1 - pageIndex swaps 0
                        // and 1, so pageIndex is expected to hold only those two values.
                        GameState.pageIndex = 1 - GameState.pageIndex;
                    }
                }

                // Apply the pending menu action
                if (pushAction == 2) {
                    // Back: return to previous scene
                    GameState.queueAction(0, 38, false);
                    // Back leaves the menu. changeScene(-1) falls into its final branch and clears
                    // both canAdvance and canRetreat, the next scene is set to 14, and every
                    // cursor, list and hold field is reset. The early return skips the rest of the
                    // frame's menu logic.
                    changeScene(-1);
                    GameState.setNextScene(14);
                    GameState.dialogOpen = false;
                    GameState.menuOpen = false;
                    GameState.promptStage = -1;
                    GameState.menuRow = 0;
                    GameState.menuCol = 0;
                    GameState.cursorIndex = 0;
                    GameState.itemCount = 0;
                    GameState.holdCounter = 0;
                    GameState.holding = false;
                    GameState.dirty = true;
                    return;
                }

                // Confirm while the menu is open on scene 3
                if (pushAction == 1 && GameState.scene == 3 && GameState.menuOpen) {
                    // On scene 3 with a menu entry open, confirm moves to scene 11 with the dialog
                    // flag set and a full redraw requested. Nothing else is processed this frame.
                    GameState.dirty = true;
                    GameState.fullRedraw = true;
                    if (GameState.scene == 3) {
                        GameState.dialogOpen = true;
                        GameState.setNextScene(11);
                    }
                    return;
                }

                // Open the main menu
                if (!GameState.menuOpen && pushAction == 1) {
                    // Confirm with no menu open switches to main-menu scene 0. changeScene(0) also
                    // resets state and clears canAdvance, so on scene 0 key 19 no longer yields a
                    // confirm action. Sound or action 38 is queued, and the list and hold fields
                    // are zeroed.
                    changeScene(0);
                    GameState.queueAction(0, 38, false);
                    GameState.itemCount = 0;
                    GameState.cursorIndex = 0;
                    GameState.holdCounter = 0;
                    GameState.holding = false;
                    GameState.dirty = true;
                    GameState.fullRedraw = true;
                    return;
                }

                // Held confirm or back key
                if (pushAction == 3) {
                    // Held confirm and held back only set menuMode and request a redraw. Unlike
                    // the single-press actions they do not return, so the scene-specific
                    // navigation below still runs in the same frame.
                    GameState.menuMode = 3;
                    GameState.dirty = true;
                    GameState.fullRedraw = true;
                } else if (pushAction == 4) {
                    GameState.menuMode = 4;
                    GameState.dirty = true;
                    GameState.fullRedraw = true;
                    GameState.needsRepaint = false;
                }

                // Main menu navigation
                if (GameState.scene == 0) {
                    // menuCommand stays -1 unless a selection key is pressed, which keeps the
                    // range test below from changing scene on frames without a selection.
                    int menuCommand = -1;

                    if (GameState.scene < 7 && GameState.scene >= -1) {
                        if (GameState.keyPressed(2) || GameState.keyPressed(14)) {
                            // Down moves through four rows, 0 to 3, with wraparound, and menuRow
                            // mirrors menuCol. For example, down from row 3 makes menuCol 4, which
                            // wraps both to 0.
                            GameState.menuCol++;
                            GameState.menuRow = GameState.menuCol;
                            if (GameState.menuCol >= 4) {
                                GameState.menuRow = 0;
                                GameState.menuCol = 0;
                            }
                            GameState.fullRedraw = true;
                        } else if (GameState.keyPressed(1) || GameState.keyPressed(8)) {
                            // Up wraps the other way: from row 0 the column becomes -1, which is
                            // replaced by 3.
                            GameState.menuCol--;
                            GameState.menuRow = GameState.menuCol;
                            if (GameState.menuCol < 0) {
                                GameState.menuRow = 3;
                                GameState.menuCol = 3;
                            }
                            GameState.fullRedraw = true;
                        }

                        if (GameState.keyPressed(5) || GameState.keyPressed(11)) {
                            // The selected row maps to scene row + 1. For example, row 0 opens
                            // scene 1 and row 2 opens scene 3. The range check below accepts every
                            // value this produces.
                            menuCommand = GameState.menuRow + 1;
                        }
                    }

                    if (menuCommand > -1 && menuCommand < 7) {
                        // Entering scene 3 from the main menu clears selectedMenu first, so no
                        // earlier menu entry is carried into that scene.
                        if (menuCommand == 3) {
                            GameState.selectedMenu = 0;
                        }
                        GameState.dirty = true;
                        changeScene(menuCommand);
                        GameState.needsRepaint = true;
                    }

                    // scrollDone is cleared on every main-menu frame, whether or not a command was
                    // chosen.
                    GameState.scrollDone = false;
                } else if (GameState.scene == 1) {
                    // Status screen: no navigation needed
                    GameState.pageOffset = 0;
                } else if (GameState.scene == 3) {
                    // Scene 3 scrolls only when scrollOffset is at least 235; the first comparison
                    // adds nothing beyond that. The scroll floor is 205 - scrollOffset. For
                    // example, with scrollOffset 300 the floor is -95, so holding down moves
                    // scrollX by 15 per frame until it is clamped at -95.
                    if (GameState.scrollOffset > 0 && GameState.scrollOffset >= 235) {
                        int scrollMin = 235 - (GameState.scrollOffset + 30);

                        // Scrolling down also needs canRetreatFlag, while scrolling up does not.
                        if ((GameState.keyDown(2) || GameState.keyDown(14)) && GameState.canRetreatFlag) {
                            if (GameState.scrollX - 15 > scrollMin) {
                                GameState.scrollX -= 15;
                            } else {
                                GameState.scrollX = scrollMin;
                            }
                        } else if (GameState.keyDown(1) || GameState.keyDown(8)) {
                            // Scrolling up adds 15 per frame but stops at 0. For example, from
                            // scrollX -10 the next step would give +5, so scrollX is set to 0
                            // instead.
                            if (GameState.scrollX + 15 >= 0) {
                                GameState.scrollX = 0;
                            } else {
                                GameState.scrollX += 15;
                            }
                        }
                    }
                } else if (GameState.scene == 4) {
                    if (GameState.scene < 7 && GameState.scene >= -1) {
                        // The item grid is drawn inside a clip from (2, 20) of size 240×270.
                        GameState.setClip(GameState.graphics, 2, 20, 240, 270);

                        // Only slots 1 to 7 whose flag is set take a grid cell, so the grid
                        // shrinks to the number of flagged slots.
                        int totalItems = 0;
                        for (int slot = 0; slot < 7; slot++) {
                            if (MenuScreen.hasFlag(slot + 1)) {
                                totalItems++;
                            }
                        }

                        // Rows hold three items, plus a partial row for any remainder; the != 3
                        // test is already covered by the modulo. For example, 7 items give 2 + 1 =
                        // 3 rows with gridCol 1 on the last row, and 6 items give 2 full rows with
                        // gridCol 3. With 0 items gridRows is 0, so gridRows - 1 is -1.
                        int gridRows = totalItems / 3
                                + (totalItems != 3 && totalItems % 3 != 0 ? 1 : 0);
                        // gridCol is the number of columns in the last row: the remainder, or 3
                        // when the count divides evenly.
                        int gridCol = totalItems % 3 == 0 ? 3 : totalItems % 3;

                        if (GameState.keyPressed(3) || GameState.keyPressed(10)) {
                            // Move left
                            if (GameState.rowIndex == gridRows - 1) {
                                // Left wraps within the current row. On the last row it wraps to
                                // that row's final column (gridCol - 1); on full rows it wraps to
                                // column 2. For example, with 7 items, left on the last row keeps
                                // column 0, because gridCol - 1 is 0.
                                if (GameState.colIndex == 0) {
                                    GameState.colIndex = gridCol - 1;
                                } else {
                                    GameState.colIndex--;
                                }
                            } else if (GameState.colIndex == 0) {
                                GameState.colIndex = 2;
                            } else {
                                GameState.colIndex--;
                            }
                            GameState.dirty = true;
                            GameState.selectedMenu = 0;
                        } else if (GameState.keyPressed(4) || GameState.keyPressed(12)) {
                            // Move right
                            if (GameState.rowIndex == gridRows - 1) {
                                // Right wraps to column 0 after the last occupied column: gridCol
                                // - 1 on the last row, 2 on full rows.
                                if (GameState.colIndex == gridCol - 1) {
                                    GameState.colIndex = 0;
                                } else {
                                    GameState.colIndex++;
                                }
                            } else if (GameState.colIndex == 2) {
                                GameState.colIndex = 0;
                            } else {
                                GameState.colIndex++;
                            }
                            GameState.dirty = true;
                            GameState.selectedMenu = 0;
                        } else if (GameState.keyPressed(1) || GameState.keyPressed(8)) {
                            // Move up
                            if (GameState.rowIndex == 0) {
                                // Up from the top row wraps to the last row, pulling the column
                                // back to gridCol - 1 if it would land past the last item. For
                                // example, with 7 items, column 2 on row 0 becomes column 0 on row
                                // 2.
                                if (GameState.colIndex >= gridCol - 1) {
                                    GameState.colIndex = gridCol - 1;
                                }
                                GameState.rowIndex = gridRows - 1;
                            } else {
                                GameState.rowIndex--;
                            }
                            GameState.dirty = true;
                            GameState.selectedMenu = 0;
                        } else if (GameState.keyPressed(2) || GameState.keyPressed(14)) {
                            // Move down
                            if (GameState.rowIndex == gridRows - 1) {
                                // Down from the last row wraps to row 0. Entering the last row
                                // from the row above clamps the column in the same way as the up
                                // wrap, so the cursor never rests on an empty cell of a partial
                                // row.
                                GameState.rowIndex = 0;
                            } else if (GameState.rowIndex == gridRows - 2) {
                                if (GameState.colIndex >= gridCol - 1) {
                                    GameState.colIndex = gridCol - 1;
                                }
                                GameState.rowIndex = gridRows - 1;
                            } else {
                                GameState.rowIndex++;
                            }
                            GameState.dirty = true;
                            GameState.selectedMenu = 0;
                        } else if (GameState.keyPressed(5) || GameState.keyPressed(11)) {
                            // Select item
                            int selectionIndex = 0;
                            // The chosen cell index is rowIndex * 3 + colIndex, and it is matched
                            // against the rank of each flagged slot. For example, with flags on
                            // slots 1, 3, 4 and 6, row 1 column 0 gives index 3, which selects
                            // slot 6. When nothing matches, selectedMenu keeps its earlier value.
                            for (int slot = 0; slot < 7; slot++) {
                                if (MenuScreen.hasFlag(slot + 1)) {
                                    if (GameState.rowIndex * 3 + GameState.colIndex == selectionIndex) {
                                        GameState.selectedMenu = slot + 1;
                                        break;
                                    }
                                    selectionIndex++;
                                }
                            }
                            // Only a successful match opens scene 3. The entry chosen is carried
                            // in selectedMenu.
                            if (GameState.selectedMenu != 0) {
                                GameState.dirty = true;
                                changeScene(3);
                            }
                        } else {
                            // A frame with none of the handled keys clears selectedMenu, so a
                            // selection does not persist from an earlier frame.
                            GameState.selectedMenu = 0;
                        }
                    }

                    GameState.scrollDone = false;
                }
            }
        }
    }

    /**
     * Draws a line of text in font 23. Text wider than 200 pixels scrolls back and forth
     * inside a clipped box; shorter text blinks at the horizontal centre.
     */
    public static void drawShakingText(int fontId, int style, String text, int x, int y,
            int anchor, int shakePadding, int fontHeight) {
        // fontId, style and shakePadding are not read. Font 23 with style 4 is used for every
        // call. measure stores its result in the static Font.textWidth, which is read immediately
        // after.
        Font font = GameState.fonts[23];
        font.measure(text, null);
        int stringWidth = Font.textWidth;
        int width = 200;

        if (stringWidth > width) {
            // In the overflow case, anchor bit 0x1 places the box at x 20 and bit 0x8 places it at
            // x -80. Without either bit, the caller's x is used.
            if ((anchor & 0x1) != 0) {
                x = 20;
            } else if ((anchor & 0x8) != 0) {
                x = -80;
            }

            // Bits 0x2 and 0x20 move y up by half or by all of fontHeight, so y becomes the top
            // edge used for the clip box.
            if ((anchor & 0x2) != 0) {
                y -= fontHeight / 2;
            } else if ((anchor & 0x20) != 0) {
                y -= fontHeight;
            }

            // shakeAmt is how far the text overflows the 200-pixel box. The offset drifts 1 pixel
            // per call, left until it passes -(shakeAmt + 10) and then right until it passes 5.
            // For example, text 260 pixels wide gives shakeAmt 60, so the offset swings between
            // -71 and 6. The speed is per call, not per millisecond.
            int shakeAmt = stringWidth - width;

            if (GameState.shakeDir == 0) {
                GameState.shakeOffset -= 1;
            }
            if (GameState.shakeDir == 1) {
                GameState.shakeOffset += 1;
            }

            if (-GameState.shakeOffset > shakeAmt + 10 && GameState.shakeDir == 0) {
                GameState.shakeDir = 1;
            }
            if (GameState.shakeOffset > 5 && GameState.shakeDir == 1) {
                GameState.shakeDir = 0;
            }

            // The clip is one pixel above y and fontHeight + 4 tall, so glyphs are not cut at the
            // edges. It is reset to the full 240×320 screen after drawing.
            GameState.setClip(GameState.graphics, x, y - 1, width, fontHeight + 4);
            drawText(23, 4, text, x + GameState.shakeOffset, y, 0);
            GameState.setClip(GameState.graphics, 0, 0, 240, 320);
        } else {
            // Bit 0x200 of the clock changes every 512 ms, so short text is shown for alternating
            // 512 ms periods. It is centred on x 120 whatever x was passed.
            if ((System.currentTimeMillis() & 0x200) != 0) {
                drawText(23, 4, text, 120, y, anchor);
            }
        }
    }

    /**
     * Returns whether a map cell lies outside the map or carries a blocking collision flag.
     */
    static boolean isBlocked(int cellX, int cellY) {
        // The outer test uses strict > 0, so column 0, row 0 and every cell beyond the map edges
        // report blocked. The inner bounds test always passes once the outer one has. Cells are
        // indexed row-major, using the width from layers[0][2].
        if (cellX > 0 && cellX < Sprite.layers[0][2] && cellY > 0 && cellY < Sprite.layers[0][3]) {
            if (cellX < Sprite.layers[0][2] && cellX >= 0 && cellY < Sprite.layers[0][3] && cellY >= 0) {
                int cell = cellX + Sprite.layers[0][2] * cellY;
                // Mask 0x27 covers bits 0, 1, 2 and 5. Bits 2 (0x4) and 5 (0x20) are the ones
                // setCollisionFlags writes for entities, so cells covered by those entities also
                // block.
                if ((GameState.collisionMap[cell] & 0x27) != 0) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Counts the entities of the current level section in the level script.
     */
    static void countLevelEntries(byte[] script) {
        // The counters are restarted before the count. entityCount starts at 1 because
        // loadLevelEntities keeps slot 0 of the entity table for the player.
        int pos = 0;
        MenuScreen.resetCounters();
        GameState.resourceCount = 0;
        GameState.entityCount = 1;
        GameState.spawnCount = 0;
        GameState.staticCount = 0;
        while (pos < script.length) {
            int opcode = GameState.readByte(script, pos) & 0xFF;
            pos++;
            // Opcode 40 is an 11-byte header. Its level number at offset 9 becomes defaultLevel,
            // and it also becomes the current level if none has been chosen yet (-1).
            if (opcode == 40) {
                pos += 8;
                GameState.defaultLevel = GameState.readShort(script, pos);
                pos += 2;
                if (GameState.curLevel == -1) {
                    GameState.curLevel = GameState.defaultLevel;
                }
                continue;
            }
            // Opcode 41 opens a section and is 13 bytes long. Its level number at offset 9 decides
            // whether the records that follow, up to the next 41, belong to the current level.
            if (opcode == 41) {
                pos += 2;
                pos += 2;
                pos += 2;
                pos += 2;
                GameState.sectionLevel = GameState.readShort(script, pos);
                pos += 2;
                // In the matching section, startScript is read from offset 11. When restoring
                // without a level restart, it is set to -1 instead so the entry script does not
                // run again; onSceneTick's init event runs it when it is not -1.
                if (GameState.sectionLevel == GameState.curLevel) {
                    if (GameState.restoring && !GameState.restartLevel) {
                        GameState.startScript = -1;
                    } else {
                        GameState.startScript = GameState.readShort(script, pos);
                    }
                }
                pos += 2;
                continue;
            }
            if (opcode == 101) {
                // Blocks of other sections are consumed through parseBlock with no id table and
                // the flag false. Blocks of the current section or shared section 99 are only
                // skipped here, because loadLevelEntities parses them later.
                if (GameState.sectionLevel != GameState.curLevel && GameState.sectionLevel != 99) {
                    pos = GameState.parseBlock(script, pos - 1, null, false);
                    continue;
                }
                pos = MenuScreen.skipRecord(script, pos - 1);
                continue;
            }
            // Non-header records have the usual layout: six bytes of id and position, a short
            // argument count and the arguments. The record is stepped over before its section is
            // tested, so the position stays correct for skipped records.
            pos += 6;
            short argCount = GameState.readShort(script, pos);
            pos += 2;
            pos += argCount << 1;
            // Only entries of the current section (or section 99, shared) are counted
            if (GameState.sectionLevel != GameState.curLevel && GameState.sectionLevel != 99) {
                continue;
            }
            // The opcode groups match countScriptEntries. Opcode 1, the player, and any other
            // opcode fall through uncounted; the player's slot is covered by the initial
            // entityCount of 1.
            if (opcode != 51 && opcode != 2 && opcode != 6 && opcode != 7 && opcode != 10) {
                if (opcode == 58) {
                    GameState.spawnCount++;
                    continue;
                }
                if (opcode != 52 && opcode != 53 && opcode != 55 && opcode != 56 && opcode != 61
                        && opcode != 59 && opcode != 62 && opcode != 63) {
                    continue;
                }
                GameState.staticCount++;
                continue;
            }
            GameState.entityCount++;
        }
    }

    /**
     * Replaces the id stored in a script argument with its index in the given table, or -1.
     */
    static void remapId(int offset, int argIndex, int[] ids) {
        // Script commands have a 2-byte header (opcode, argument count), so argument n starts at
        // offset + 2 + 2n. The stored id is read as unsigned 0 to 65535, so a negative table entry
        // can never match it.
        int argPos = offset + 2 + (argIndex << 1);
        int id = GameState.readShort(GameState.scriptData, argPos) & 0xFFFF;
        int index;
        for (index = 0; index < ids.length && id != ids[index]; index++) {
        }
        // A match overwrites the id in place with its table index; no match writes -1. For
        // example, with ids {500, 10007}, an argument of 10007 becomes 1 and an argument of 42
        // becomes -1. This can run only once per load, because afterwards the argument holds an
        // index.
        if (index < ids.length) {
            GameState.writeShort(GameState.scriptData, argPos, (short) index);
            return;
        }
        GameState.writeShort(GameState.scriptData, argPos, (short) -1);
    }

    /**
     * The eight flags are allocated on first use and zeroed on every call. Callers holding the
     * array keep seeing the same instance after a reset.
     */
    public static void resetEventFlags() {
        if (GameState.eventFlags == null) {
            GameState.eventFlags = new int[8];
        }
        for (int i = 0; i < 8; i++) {
            GameState.eventFlags[i] = 0;
        }
    }

    /**
     * Creates every entity described in the common script.
     */
    static void parseCommonEntities(byte[] script) {
        // The parameter buffer is laid out as opcode, id, x, y, then the arguments from index 4.
        // It must have room for 4 + argCount entries. Here x and y are forced to 0 and the
        // position bytes are skipped.
        int pos = 0;
        int[] params = Font.obtainBuffer((int[]) null);
        while (pos < script.length) {
            int opcode = GameState.readByte(script, pos) & 0xFF;
            pos++;
            if (opcode == 101) {
                // Blocks are parsed against idTables[2] with the flag true, so that table must
                // already exist when this runs. loadLevelEntities allocates it and
                // parseSharedEntities releases it.
                pos = GameState.parseBlock(script, pos - 1, GameState.idTables[2], true);
                continue;
            }
            short id = GameState.readShort(script, pos);
            pos += 2;
            pos += 2;
            pos += 2;
            short argCount = GameState.readShort(script, pos);
            pos += 2;
            params[0] = opcode;
            params[1] = id;
            params[2] = 0;
            params[3] = 0;
            for (int arg = 0; arg < argCount; arg++) {
                params[arg + 4] = GameState.readShort(script, pos);
                pos += 2;
            }
            // Every non-block record produces an entity, but none is stored in the level tables.
            // Entities from this script are reachable only through whatever Entity.create
            // registers.
            Entity.create(1, params);
        }
    }

    /**
     * The compact flag selects 2 or 3 for the last integer argument of GameState.openBox. The
     * final boolean parameter is not read.
     */
    public static void openBox(int id, int posX, int posY, boolean compact, boolean ignored) {
        if (compact) {
            GameState.openBox(id, posX, posY, false, false, 0, 2, false);
            return;
        }
        GameState.openBox(id, posX, posY, false, false, 0, 3, false);
    }

    /**
     * Returns the first free slot of the script queue, or 10 when it is full.
     */
    static int findFreeSlot() {
        // The ten-slot queue is created on first use and passed to clearQueue before the first
        // scan. A free slot is one that holds -1.
        if (GameState.scriptQueue == null) {
            GameState.scriptQueue = new int[10];
            ScriptInterpreter.clearQueue();
        }
        // Returning 10 signals a full queue. onSceneTick reads the result differently: any value
        // above 0 means slot 0 is occupied, so queued work exists. For example, with slot 0 used
        // and slot 1 free the result is 1 and the queue runs; with every slot free the result is 0
        // and nothing runs.
        for (int i = 0; i < 10; i++) {
            if (GameState.scriptQueue[i] == -1) {
                return i;
            }
        }
        return 10;
    }

    /**
     * opcodes 166 and 167 in onSceneTick count captionTimer down to 0, and the paint step of
     * opcode 167 draws captionTextId when it is at least 0.
     */
    public static void setCaption(int textId, int duration) {
        GameState.captionTimer = duration;
        GameState.captionTextId = textId;
    }

    /**
     * Creates the entities of the shared script (ids offset by 10000) and remaps
     * the ids used by the loaded level scripts to table indices.
     */
    static void parseSharedEntities(byte[] script) {
        // Unlike the level loader, spawnCount restarts at 0, so shared spawn points are written
        // from index 0 of spawnList. entityCount and staticCount continue from the level's totals,
        // so the shared entities are appended after the level ones. The tables must have been
        // sized for both.
        int[] params = Font.obtainBuffer((int[]) null);
        GameState.spawnCount = 0;
        int pos = 0;
        while (pos < script.length) {
            int opcode = GameState.readByte(script, pos) & 0xFF;
            pos++;
            if (opcode == 101) {
                // Block records are parsed with the trigger-id table, exactly as in the level
                // loader, before that table is released below.
                pos = GameState.parseBlock(script, pos - 1, GameState.idTables[2], true);
                continue;
            }
            short id = GameState.readShort(script, pos);
            pos += 2;
            short posX = GameState.readShort(script, pos);
            pos += 2;
            short posY = GameState.readShort(script, pos);
            pos += 2;
            short argCount = GameState.readShort(script, pos);
            pos += 2;
            params[0] = opcode;
            params[1] = id;
            params[2] = posX;
            params[3] = posY;
            for (int arg = 0; arg < argCount; arg++) {
                params[arg + 4] = GameState.readShort(script, pos);
                pos += 2;
            }
            // Records are sorted into the same groups as the counting passes. Spawn points (58)
            // fill spawnList, and the last one with props[10] == 1 becomes activeSpawn. Unlisted
            // opcodes create an entity that is not stored. Static trigger opcodes fill
            // staticEntities and both static id arrays. The entity opcodes fall to the code after
            // the if.
            if (opcode != 51 && opcode != 2 && opcode != 6 && opcode != 7 && opcode != 10) {
                if (opcode == 58) {
                    // 10000 is added to the id before creation, keeping shared ids apart from
                    // level ids. For example, shared record 7 becomes 10007, while level record 7
                    // stays 7.
                    params[1] += 10000;
                    GameState.spawnList[GameState.spawnCount] = Entity.create(1, params);
                    if (GameState.spawnList[GameState.spawnCount].props[10] == 1) {
                        GameState.activeSpawn = GameState.spawnCount;
                    }
                    GameState.spawnCount++;
                    continue;
                }
                if (opcode != 52 && opcode != 53 && opcode != 55 && opcode != 56 && opcode != 61
                        && opcode != 59 && opcode != 62 && opcode != 63) {
                    params[1] += 10000;
                    Entity.create(1, params);
                    continue;
                }
                params[1] += 10000;
                GameState.staticEntities[GameState.staticCount] = Entity.create(1, params);
                // Both id tables receive the offset id, so remapId can find a shared static by the
                // 10000-based id that scripts reference.
                GameState.idTables[1][GameState.staticCount] = id + 10000;
                GameState.staticIds[GameState.staticCount] = id + 10000;
                GameState.staticCount++;
                continue;
            }
            params[1] += 10000;
            // Entities go into the next free slot after the level's own entities and the player's
            // slot 0. Their offset id goes to idTables[0] at the same index.
            GameState.entities[GameState.entityCount] = Entity.create(1, params);
            GameState.idTables[0][GameState.entityCount] = id + 10000;
            GameState.entityCount++;
        }
        int[][] tables = GameState.idTables;
        // Each loaded script is walked command by command. scriptLengths holds the command count
        // as an unsigned byte, up to 255. Opcode 112 remaps argument 0 through the static table
        // and argument 1 through the trigger table; 113 remaps only through the static table; 114
        // only through the trigger table. All other commands are left unchanged.
        for (int script1 = 0; script1 < GameState.scriptCount; script1++) {
            int offset = GameState.scriptOffsets[script1];
            int length = GameState.scriptLengths[script1] & 0xFF;
            for (int command = 0; command < length; command++) {
                switch (GameState.scriptData[offset] & 0xFF) {
                    case 112:
                        remapId(offset, 0, tables[1]);
                        remapId(offset, 1, tables[2]);
                        break;
                    case 113:
                        remapId(offset, 0, tables[1]);
                        break;
                    case 114:
                        remapId(offset, 0, tables[2]);
                        break;
                    default:
                        break;
                }
                // The next command starts after the 2-byte header and its arguments. For example,
                // a command at offset 40 with two arguments puts the next one at 46.
                offset += 2 + ((GameState.scriptData[offset + 1] & 0xFF) << 1);
            }
        }
        // The id tables are released once remapping is done, so any later parseBlock call that
        // passes idTables[2] would find the table gone. GameState.triggerIds, when
        // loadLevelEntities assigned it, still refers to the former third table.
        for (int i = 0; i < 3; i++) {
            GameState.idTables[i] = null;
        }
        GameState.idTables = null;
    }

    /**
     * Overlay mode is on only for mode 1. slotPos gets four entries on first use: the three-option
     * menu records the top of each of its three rows plus the bottom after the last. overlayArgs
     * is replaced with a new array on every call.
     */
    public static void initOverlay(int mode, int first, int second, int third) {
        if (mode == 1) {
            GameState.overlayMode = true;
        } else {
            GameState.overlayMode = false;
        }
        if (GameState.slotPos == null) {
            GameState.slotPos = new int[4];
        }
        GameState.overlayArgs = new int[3];
        GameState.overlayArgs[0] = first;
        GameState.overlayArgs[1] = second;
        GameState.overlayArgs[2] = third;
    }

    /**
     * Sets or clears the collision flags of the map cells covered by an entity.
     */
    static void setCollisionFlags(Entity entity, boolean set) {
        // Only three kinds of entity mark the map: type 6 with props[1] set, type 7 with props[0]
        // set, and type 59. Every other entity, and a null one, leaves the map unchanged.
        if (entity == null) {
            return;
        }
        if (entity.typeId == 6 && entity.props[1] != 0 || entity.typeId == 7 && entity.props[0] != 0
                || entity.typeId == 59) {
            int frame = 0;
            boolean more = true;
            while (more) {
                // Type 6 covers the union of every frame rectangle of animation props[0], and type
                // 7 covers every frame of its current action. An animation without frames ends the
                // whole call.
                if (entity.typeId == 6) {
                    int frameCount = entity.sprite.animation.frameCount(entity.props[0]);
                    if (frameCount < 1) {
                        return;
                    }
                    entity.sprite.animation.getFrameRect(entity.props[0], frame, GameState.rectBuffer, 0);
                    if (++frame >= frameCount) {
                        more = false;
                    }
                } else if (entity.typeId == 7) {
                    int frameCount = entity.sprite.animation.frameCount(entity.sprite.currentAction());
                    if (frameCount < 1) {
                        return;
                    }
                    entity.sprite.animation.getFrameRect(entity.sprite.currentAction(), frame,
                            GameState.rectBuffer, 0);
                    if (++frame >= frameCount) {
                        more = false;
                    }
                } else if (entity.typeId == 59) {
                    // Type 59 covers one rectangle of props[1] × props[2] pixels, starting at the
                    // entity's position.
                    GameState.rectBuffer[0] = 0;
                    GameState.rectBuffer[1] = 0;
                    GameState.rectBuffer[2] = entity.props[1];
                    GameState.rectBuffer[3] = entity.props[2];
                    more = false;
                }
                int left = GameState.rectBuffer[0];
                int top = GameState.rectBuffer[1];
                int right = GameState.rectBuffer[0] + GameState.rectBuffer[2];
                int bottom = GameState.rectBuffer[1] + GameState.rectBuffer[3];
                // An empty rectangle ends the whole call rather than moving on to the next frame,
                // so later frames of the same animation are not marked.
                if (GameState.rectBuffer[2] <= 0 || GameState.rectBuffer[3] <= 0) {
                    return;
                }
                // The world position has 8 fractional bits; half of fixedOne is added before the
                // shift. The map cells are 16 pixels square, and the end cell is inclusive. For
                // example, a rectangle 16 pixels wide at pixel x 16 gives startX 1 and endX 32 /
                // 16 = 2, so two columns are marked. Java division truncates toward zero, so pixel
                // -5 maps to cell 0.
                int startX = ((entity.worldX + (GameState.fixedOne >> 1) >> 8) + left) / 16;
                int startY = ((entity.worldY + (GameState.fixedOne >> 1) >> 8) + top) / 16;
                int endX = ((entity.worldX + (GameState.fixedOne >> 1) >> 8) + right) / 16;
                int endY = ((entity.worldY + (GameState.fixedOne >> 1) >> 8) + bottom) / 16;
                for (int dx = 0; dx < endX - startX + 1; dx++) {
                    for (int dy = 0; dy < endY - startY + 1; dy++) {
                        // Cells outside the map are skipped one by one, so a partly off-map entity
                        // still marks its visible cells.
                        if (startX + dx >= 0 && startY + dy >= 0 && startX + dx < Sprite.layers[0][2]
                                && startY + dy < Sprite.layers[0][3]) {
                            int cell = startX + dx + Sprite.layers[0][2] * (startY + dy);
                            // Type 59 owns bit 0x20 and the other types own bit 0x4. Clearing
                            // removes only the caller's bit, leaving other flags on a shared cell
                            // intact.
                            if (set) {
                                if (entity.typeId == 59) {
                                    GameState.collisionMap[cell] |= 0x20;
                                } else {
                                    GameState.collisionMap[cell] |= 4;
                                }
                            } else if (entity.typeId == 59) {
                                GameState.collisionMap[cell] &= ~0x20;
                            } else {
                                GameState.collisionMap[cell] &= ~4;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-arms all static trigger entities.
     */
    static void resetTriggers() {
        // The scene state is set directly rather than through setState, so sprites are not
        // cleared. Every slot of staticEntities is dereferenced, so the array must be full.
        GameState.sceneState = 0;
        for (int i = 0; i < GameState.staticEntities.length; i++) {
            Entity entity = GameState.staticEntities[i];
            // Re-arming restores the value each trigger type tests before firing. Type 52 gets its
            // armed flag props[4] = 1. Type 53 has its countdown props[8] set to -1, which leaves
            // it idle until a new non-negative countdown is set. Types 55, 56, 61, 62 and 63 get
            // props[3] = 1, the "player was outside" state. Type 59 is left untouched.
            if (entity.typeId == 52) {
                entity.props[4] = 1;
            } else if (entity.typeId == 53) {
                entity.props[8] = -1;
            } else if (entity.typeId == 55) {
                entity.props[3] = 1;
            } else if (entity.typeId == 56) {
                entity.props[3] = 1;
            } else if (entity.typeId == 61) {
                entity.props[3] = 1;
            } else if (entity.typeId == 62) {
                entity.props[3] = 1;
            } else if (entity.typeId == 63) {
                entity.props[3] = 1;
            }
        }
    }

    /**
     * Scenes outside -1 to 6 are ignored completely, with no field changed. Scene -1 takes the
     * final branch and disables both advance and retreat.
     */
    public static void changeScene(int newScene) {
        if (newScene < 7 && newScene >= -1) {
            if (newScene == 0) {
                GameState.resetState();
                GameState.canAdvance = false;
                GameState.canRetreat = true;
                GameState.selectedMenu = 0;
            } else if (newScene == 1) {
                GameState.canAdvance = true;
                GameState.canRetreat = true;
                GameState.cursorIndex = 0;
            } else if (newScene == 2) {
                GameState.canAdvance = true;
                GameState.canRetreat = true;
                GameState.cursorIndex = 0;
            } else if (newScene == 3) {
                // Scene 3 allows advancing only while no menu entry is open, which keeps confirm
                // from stacking a second menu.
                if (GameState.menuOpen) {
                    GameState.canAdvance = false;
                } else {
                    GameState.canAdvance = true;
                }
                GameState.canRetreat = true;
            } else if (newScene == 4) {
                GameState.canAdvance = true;
                GameState.canRetreat = true;
                GameState.colIndex = 0;
                GameState.rowIndex = 0;
            } else if (newScene == 5) {
                GameState.canAdvance = true;
                GameState.canRetreat = true;
            } else if (newScene == 6) {
                GameState.canAdvance = true;
                GameState.canRetreat = true;
            } else {
                GameState.canAdvance = false;
                GameState.canRetreat = false;
            }
            // Every accepted change also resets both scroll values, so each scene starts
            // unscrolled.
            GameState.scene = newScene;
            GameState.scrollX = 0;
            GameState.scrollOffset = 0;
        }
    }

    /**
     * Allocates the level tables and creates the entities of the current level section,
     * loading the player from the stored record when none exists yet.
     */
    static void loadLevelEntities(byte[] script) {
        // Table sizes are read from the counters before they are reset to serve as write indices,
        // so the counters must already hold the totals for every record this method and
        // parseSharedEntities will store. The entity table and idTables[0] get one extra slot for
        // the player. The trigger table gets scriptCount + 20 entries.
        int[] params = Font.obtainBuffer((int[]) null);
        GameState.entities = new Entity[GameState.entityCount + 1];
        GameState.spawnList = new Entity[GameState.spawnCount];
        GameState.staticEntities = new Entity[GameState.staticCount];
        GameState.resources = new Resource[GameState.resourceCount];
        GameState.resourceIds = new short[GameState.resourceCount];
        GameState.idTables = new int[3][];
        GameState.idTables[0] = new int[GameState.entityCount + 1];
        GameState.idTables[1] = new int[GameState.staticCount];
        GameState.idTables[2] = new int[GameState.scriptCount + 20];
        GameState.staticIds = new int[GameState.staticCount];
        GameState.scriptData = new byte[GameState.scriptDataSize];
        GameState.scriptOffsets = new int[GameState.scriptCount];
        GameState.scriptLengths = new byte[GameState.scriptCount];
        GameState.timers = new long[10];
        GameState.scriptIndex = -1;
        MenuScreen.resetCounters();
        GameState.resourceCount = 0;
        GameState.entityCount = 1;
        GameState.spawnCount = 0;
        GameState.staticCount = 0;
        int pos = 0;
        while (pos < script.length) {
            int opcode = GameState.readByte(script, pos) & 0xFF;
            pos++;
            // Opcode 41 is stepped over as 13 bytes. Only its level number is kept; the
            // start-script field was already handled by countLevelEntries.
            if (opcode == 41) {
                pos += 8;
                GameState.sectionLevel = GameState.readShort(script, pos);
                pos += 2;
                pos += 2;
                continue;
            }
            // Blocks of the current section or shared section 99 are parsed into the trigger-id
            // table with the flag true. Blocks of other sections are parsed with no table only to
            // find where they end.
            if (opcode == 101) {
                if (GameState.curLevel != GameState.sectionLevel && GameState.sectionLevel != 99) {
                    pos = GameState.parseBlock(script, pos - 1, null, false);
                    continue;
                }
                pos = GameState.parseBlock(script, pos - 1, GameState.idTables[2], true);
                continue;
            }
            if (opcode == 1) {
                // Opcode 1 describes the player. It is built only in the current section, and only
                // when no player exists or the existing player's uid differs from the record's id,
                // which is peeked without advancing. Any existing player is removed first, so at
                // most one player entity stays registered from this path.
                if (GameState.curLevel == GameState.sectionLevel && (GameState.playerEntity == null
                        || GameState.playerEntity != null
                                && GameState.playerEntity.uid != GameState.readShort(script, pos))) {
                    if (GameState.playerEntity != null) {
                        EntityUpdater.removeEntity(GameState.playerEntity);
                    }
                    short id = GameState.readShort(script, pos);
                    pos += 2;
                    short posX = GameState.readShort(script, pos);
                    pos += 2;
                    short posY = GameState.readShort(script, pos);
                    pos += 2;
                    short argCount = GameState.readShort(script, pos);
                    pos += 2;
                    params[0] = opcode;
                    params[1] = id;
                    params[2] = posX;
                    params[3] = posY;
                    for (int arg = 0; arg < argCount; arg++) {
                        params[arg + 4] = GameState.readShort(script, pos);
                        pos += 2;
                    }
                    GameState.playerEntity = Entity.create(1, params);
                    continue;
                }
                // A player record that is not used is skipped by its header and arguments, so the
                // cursor stays aligned for the next record.
                pos += 6;
                short argCount = GameState.readShort(script, pos);
                pos += 2;
                pos += argCount << 1;
                continue;
            }
            // Records from other sections, except shared section 99, are skipped whole. The
            // arguments must be stepped over so the next opcode byte is read at the right place.
            if (GameState.sectionLevel != GameState.curLevel && GameState.sectionLevel != 99) {
                pos += 6;
                short argCount = GameState.readShort(script, pos);
                pos += 2;
                pos += argCount << 1;
                continue;
            }
            short id = GameState.readShort(script, pos);
            pos += 2;
            short posX = GameState.readShort(script, pos);
            pos += 2;
            short posY = GameState.readShort(script, pos);
            pos += 2;
            short argCount = GameState.readShort(script, pos);
            pos += 2;
            params[0] = opcode;
            params[1] = id;
            params[2] = posX;
            params[3] = posY;
            for (int arg = 0; arg < argCount; arg++) {
                params[arg + 4] = GameState.readShort(script, pos);
                pos += 2;
            }
            // The same grouping as parseSharedEntities, but without the 10000 id offset. Entity
            // records fill the table from index 1, because slot 0 belongs to the player.
            if (opcode != 51 && opcode != 2 && opcode != 6 && opcode != 7 && opcode != 10) {
                if (opcode == 58) {
                    GameState.spawnList[GameState.spawnCount] = Entity.create(1, params);
                    if (GameState.spawnList[GameState.spawnCount].props[10] == 1) {
                        GameState.activeSpawn = GameState.spawnCount;
                    }
                    GameState.spawnCount++;
                } else if (opcode != 52 && opcode != 53 && opcode != 55 && opcode != 56 && opcode != 61
                        && opcode != 59 && opcode != 62 && opcode != 63) {
                    Entity.create(1, params);
                } else {
                    GameState.staticEntities[GameState.staticCount] = Entity.create(1, params);
                    GameState.idTables[1][GameState.staticCount] = id;
                    GameState.staticIds[GameState.staticCount] = id;
                    GameState.staticCount++;
                }
            } else {
                GameState.entities[GameState.entityCount] = Entity.create(1, params);
                GameState.idTables[0][GameState.entityCount] = id;
                GameState.entityCount++;
            }
            // triggerIds is pointed at the trigger table after each stored record, so it keeps
            // referring to that array after parseSharedEntities releases idTables.
            GameState.triggerIds = GameState.idTables[2];
        }
        // With no player in the level data, the player is rebuilt from a stored record. If
        // loadRecord returns null, playerEntity is left null.
        if (GameState.playerEntity == null) {
            Entity player = new Entity();
            byte[] data;
            Entity loaded;
            if ((data = GameState.loadRecord("VAMP23OD")) == null) {
                loaded = null;
            } else {
                int offset = 0;
                // The record stores big-endian 32-bit values: uid at byte 0, worldX at 4, worldY
                // at 8 and health at 12, then a one-byte visibility flag at 16 and twenty props
                // from byte 17, making 97 bytes in all. For example, bytes 00 00 01 2C decode to
                // 300.
                player.uid = (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8
                        | data[3] & 0xff;
                offset += 4;
                player.worldX = (data[4] & 0xff) << 24 | (data[5] & 0xff) << 16 | (data[6] & 0xff) << 8
                        | data[7] & 0xff;
                offset += 4;
                player.worldY = (data[8] & 0xff) << 24 | (data[9] & 0xff) << 16 | (data[10] & 0xff) << 8
                        | data[11] & 0xff;
                offset += 4;
                player.health = (data[12] & 0xff) << 24 | (data[13] & 0xff) << 16 | (data[14] & 0xff) << 8
                        | data[15] & 0xff;
                offset += 4;
                player.visible = data[16] == 1;
                offset++;
                player.props = new int[20];
                player.typeId = 1;
                int prop = 0;
                while (prop < 20) {
                    player.props[prop] = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                            | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
                    prop++;
                    offset += 4;
                }
                // The stored health and visibility are replaced: health becomes 100 and visibility
                // false. Several props are reset: 19, 8 and 9 to 0 and 18 to -1. The player's type
                // from props[2] is marked loaded, and its id in props[1] is marked spawned before
                // the entity is placed.
                player.health = 100;
                player.activeFlag = 1;
                player.visible = false;
                player.kind = player.props[2];
                EntityUpdater.register(player);
                player.props[19] = 0;
                player.props[8] = 0;
                player.props[9] = 0;
                player.props[18] = -1;
                player.children = new Entity[10];
                GameState.typeLoaded[player.props[2]] = true;
                Entity.spawnedFlags[player.group][player.props[1]] = true;
                EntityUpdater.placeEntity(player, 1);
                loaded = player;
            }
            GameState.playerEntity = loaded;
        }
        // The player is written into slot 0 and its uid into idTables[0][0], which matches the
        // counting passes starting entityCount at 1.
        GameState.entities[0] = GameState.playerEntity;
        GameState.idTables[0][0] = GameState.playerEntity.uid;
    }

    /**
     * Forwards to GameState.drawText with the last argument set to true.
     */
    public static void drawText(int fontId, int style, String text, int x, int y, int anchor) {
        GameState.drawText(fontId, style, text, x, y, anchor, true);
    }

    /**
     * Returns column 2 of the level table row for the current area.
     */
    public static int lookupLevelValue() {
        int row = -1;
        // Only the first row whose column 0 equals the area id is used. When no row matches, 0 is
        // returned.
        for (int i = 0; i < GameState.levelTable.length; i++) {
            if (GameState.areaId == GameState.levelTable[i][0]) {
                row = i;
                break;
            }
        }
        if (row < 0) {
            return 0;
        }
        // Area 19 on levels 3 or 4, and area 25 on any level, read the following row instead. For
        // example, with rows [19, …, 7] and [19, …, 9] and curLevel 3, the result is 9. The table
        // must therefore contain a next row for those areas.
        if (GameState.areaId == 19) {
            if (GameState.curLevel == 3 || GameState.curLevel == 4) {
                row++;
            }
        } else if (GameState.areaId == 25) {
            row++;
        }
        return GameState.levelTable[row][2];
    }

    /**
     * promptStage 0 and menuOpen true are the state script opcode 170 waits on: the prompt is
     * shown while the stage is 0, and the command finishes once the menu closes.
     */
    public static void openMenuEntry(int entry) {
        GameState.promptStage = 0;
        GameState.menuOpen = true;
        GameState.selectedMenu = entry;
        MenuScreen.openEntry(entry);
    }

    /**
     * The event value selects the phase: 0 sets up the confirmation menu, 3 remembers its cursor
     * in menuCursors[2], 1 handles input and 2 paints.
     */
    public static void onSceneEvent(GameState state, int event) {
        if (event == 0) {
            ScreenLogic.initMenuItems(2, GameState.confirmItems, 6);
            ScreenLogic.setMessage(74, true);
            ScreenLogic.setMessage(91, true);
            ScreenLogic.setMenuState(2, 0, false);
            GameState.menuAnimStep = 1;
            GameState.menuAnimTimer = 0;
            GameState.needsRepaint = true;
        }

        if (event == 3) {
            GameState.menuCursors[2] = GameState.menuCursor;
        }

        if (event == 1) {
            GameState.updateMenuInput();
            int i = GameState.pollKey();
            if (i == 18 || i == 5 || i == 11) {
                // The low 28 bits of a menu entry (268435455 is 2^28 - 1) hold its id; the upper
                // bits carry flags, which onScenePaint tests with bit 29. Entry 69 goes to scene
                // 40 and requests exit. Entry 29 starts transition 4 to screen 13 with argument 1.
                if ((GameState.menuEntries[GameState.menuCursor] & 268435455) == 69) {
                    GameState.queueAction(0, 39, false);
                    GameState.setNextScene(40);
                    GameState.exitRequested = true;
                } else if ((GameState.menuEntries[GameState.menuCursor] & 268435455) == 29) {
                    GameState.queueAction(0, 39, false);
                    GameState.transition = 4;
                    GameState.nextScreen = 13;
                    GameState.screenArg = 1;
                    GameState.exitRequested = true;
                }
            } else if (ScreenLogic.pollMenuInput() == 2 || i == 19) {
                GameState.queueAction(0, 38, false);
                GameState.transition = 4;
                GameState.nextScreen = 11;
            }
            ScreenLogic.updateTransition(true);
        }

        if (event == 2) {
            // The screen is repainted only when a repaint is requested. It is filled black,
            // heading text 68 is drawn in upper case centred at (120, 30), and the fade is drawn
            // before the clip is reset to the full screen.
            if (GameState.needsRepaint || GameState.forceRepaint) {
                GameState.graphics.setColor(0);
                GameState.fillRect(GameState.graphics, 0, 0, 240, 320);

                GameState.fonts[25].setColor(3);
                GameState.fonts[25].drawString(GameState.graphics, GameState.resolveText(68).toUpperCase(), 120,
                        30, 3);

                GameState.fonts[25].setColor(0);
                GameState.setClip(GameState.graphics, 0, 160, 240, 0);

                GameState.drawFade(120, 160, 3, 1, 0, 50);

                GameState.setClip(GameState.graphics, 0, 0, 240, 320);
                GameState.needsRepaint = false;
            }
        }
    }

    /**
     * Per-tick callback for the main gameplay scene: triggers, cheat codes,
     * script command execution and script-driven overlays.
     */
    public static void onSceneTick(GameState state, int event) {
        if (event == 0) {
            // Init sets the menu state to 5 when fade state 3 is active and to -1 otherwise.
            // Sprites 43 and 44 are placed at the same coordinates that opcode 170's paint step
            // restores.
            if (GameState.fadeState == 3) {
                ScreenLogic.setMenuState(-2, 5, false);
            } else {
                ScreenLogic.setMenuState(-2, -1, false);
            }
            GameState.pendingScreen = null;
            Sprite lm = GameState.sprites[43];
            lm.posX = 120;
            lm.posY = 275;
            lm = GameState.sprites[44];
            lm.posX = 120;
            lm.posY = 135;

            // The section's start script runs once on entry and is then cleared. countLevelEntries
            // sets it to -1 when a save is being restored, so the script is not repeated.
            if (GameState.startScript != -1) {
                ScriptInterpreter.activate(GameState.startScript);
                GameState.startScript = -1;
            }
        }

        if (event == 1) {
            // Key sequences; completing the first one skips checking the second
            codeCheck: {
                // Each sequence index advances on the expected key and resets to 0 on any other
                // key; -1 means no key and leaves it unchanged. For example, with sequence {1, 2,
                // 3}, keys 1, 2, 3 complete it and show text 79. Keys 1, 5 reset it, and the 5 is
                // not rechecked as a first key. Completing sequence A skips sequence B for that
                // tick.
                int keyCode = GameState.pollKey();
                if (keyCode == GameState.codeSeqA[GameState.codeSeqAIndex]) {
                    GameState.codeSeqAIndex++;
                    if (GameState.codeSeqAIndex == GameState.codeSeqA.length) {
                        GameState.codeSeqAIndex = 0;
                        GameState.transition = 2;
                        GameState.showMessage(GameState.resolveText(79));
                        break codeCheck;
                    }
                } else if (keyCode != -1) {
                    GameState.codeSeqAIndex = 0;
                }
                if (keyCode == GameState.codeSeqB[GameState.codeSeqBIndex]) {
                    GameState.codeSeqBIndex++;
                    // Completing sequence B flips toggleFlag and shows text 80, so entering it
                    // twice restores the previous setting.
                    if (GameState.codeSeqBIndex == GameState.codeSeqB.length) {
                        GameState.codeSeqBIndex = 0;
                        GameState.toggleFlag = !GameState.toggleFlag;
                        GameState.transition = 2;
                        GameState.showMessage(GameState.resolveText(80));
                    }
                } else if (keyCode != -1) {
                    GameState.codeSeqBIndex = 0;
                }
            }
            int keyCode = GameState.pollKey();
            int menuChoice = ScreenLogic.pollMenuInput();
            // Menu result -2 or key 19 opens dialog scene 11, except when play mode 7 has overlay
            // mode on with overlay step 2. In play mode 0 outside script state 1, the current
            // selection is cleared first.
            if ((menuChoice == -2 || keyCode == 19)
                    && (GameState.playMode != 7 || !GameState.overlayMode || GameState.overlayStep != 2)) {
                if (GameState.playMode == 0 && GameState.sceneState != 1) {
                    ObjectGroup.clearSelection();
                }
                GameState.dialogOpen = true;
                GameState.setNextScene(11);
            }
            // Menu result 5 requests a skip. The caption timer is zeroed, skipRequested is set for
            // the running script command, and the hero is refocused on its target.
            if (menuChoice == 5) {
                GameState.captionTimer = 0;
                GameState.skipRequested = true;
                GameState.hero.setFocus(GameState.hero.focusTarget);
            }
            // mapTriggered is cleared every tick and set again below only while the player stands
            // in a type 61 area, so readers see the state of the current tick.
            GameState.mapTriggered = false;
            if (GameState.sceneState == 0) {
                int i;
                // Triggers are scanned only in free play (state 0) and only when remainingCommands
                // is 0 or less.
                if (GameState.remainingCommands <= 0) {
                    for (i = 0; i < GameState.staticEntities.length; i++) {
                        Entity object;
                        if ((object = GameState.staticEntities[i]).typeId == 52) {
                            Entity entity = object;
                            if (entity.props[0] == 1) {
                                // Positions are converted from fixed point to pixels with the same
                                // rounding as setCollisionFlags. The area test is strict on every
                                // edge. For example, an area at (100, 50) of size 20×10 contains
                                // the player at (110, 55) but not at (100, 55).
                                int playerPosX = GameState.playerEntity.worldX + (GameState.fixedOne >> 1) >> 8;
                                int playerPosY = GameState.playerEntity.worldY + (GameState.fixedOne >> 1) >> 8;
                                int objectPosX = entity.worldX + (GameState.fixedOne >> 1) >> 8;
                                int objectPosY = entity.worldY + (GameState.fixedOne >> 1) >> 8;
                                int objectWidth = objectPosX + entity.props[1];
                                int objectHeight = objectPosY + entity.props[2];
                                boolean bx = playerPosY > objectPosY && objectHeight > playerPosY
                                        && playerPosX > objectPosX && objectWidth > playerPosX;
                                boolean by = entity.props[4] == 1;
                                // The area script fires only on the tick the player enters:
                                // props[4] is 1 while the player is outside and becomes 0 while
                                // inside. A negative script id in props[3] arms the trigger but
                                // runs nothing.
                                if (by && bx && entity.props[3] >= 0) {
                                    ScriptInterpreter.activate(entity.props[3]);
                                }
                                entity.props[4] = bx ? 0 : 1;
                            }
                        } else if (object.typeId == 53) {
                            Entity entity = object;
                            // A running countdown (props[8] at least 0, with props[4] set) loses
                            // frameDelta per tick. When it reaches 0 it stops itself and runs the
                            // script at props[6]. For example, 300 with a delta of 100 fires on
                            // the third tick.
                            if (entity.props[4] == 1 && entity.props[8] >= 0) {
                                int[] props = entity.props;
                                props[8] -= GameState.frameDelta;
                                if (entity.props[8] <= 0) {
                                    entity.props[8] = -1;
                                    entity.props[4] = 0;
                                    if (entity.props[6] >= 0) {
                                        ScriptInterpreter.runScriptAt(entity.props[6]);
                                    }
                                }
                            }
                        } else if (object.typeId == 55) {
                            Entity entity = object;
                            if (entity.props[0] == 1) {
                                int playerPosX = GameState.playerEntity.worldX + (GameState.fixedOne >> 1) >> 8;
                                int playerPosY = GameState.playerEntity.worldY + (GameState.fixedOne >> 1) >> 8;
                                int objectPosX = entity.worldX + (GameState.fixedOne >> 1) >> 8;
                                int objectPosY = entity.worldY + (GameState.fixedOne >> 1) >> 8;
                                int objectWidth = objectPosX + entity.props[1];
                                int objectHeight = objectPosY + entity.props[2];
                                boolean bx = playerPosY > objectPosY && objectHeight > playerPosY
                                        && playerPosX > objectPosX && objectWidth > playerPosX;
                                boolean by = entity.props[3] == 1;
                                // Like type 52, this fires only on entry: props[3] records whether
                                // the player was outside on the previous tick. The placement uses
                                // props 4, 5, 6 and 9.
                                if (by && bx) {
                                    ScriptInterpreter.placeSprite(entity.props[4], entity.props[5],
                                            entity.props[6], entity.props[9]);
                                }
                                entity.props[3] = bx ? 0 : 1;
                            }
                        } else if (object.typeId == 56) {
                            Entity entity = object;
                            if (entity.props[0] == 1) {
                                int playerPosX = GameState.playerEntity.worldX + (GameState.fixedOne >> 1) >> 8;
                                int playerPosY = GameState.playerEntity.worldY + (GameState.fixedOne >> 1) >> 8;
                                int objectPosX = entity.worldX + (GameState.fixedOne >> 1) >> 8;
                                int objectPosY = entity.worldY + (GameState.fixedOne >> 1) >> 8;
                                int objectWidth = objectPosX + entity.props[1];
                                int objectHeight = objectPosY + entity.props[2];
                                boolean bx = playerPosY > objectPosY && objectHeight > playerPosY
                                        && playerPosX > objectPosX && objectWidth > playerPosX;
                                boolean by = entity.props[3] == 1;
                                // While the player is inside, lastCoord holds props[4]. It returns
                                // to -1 only on the tick the player leaves (props[3] still 0 from
                                // the previous tick), so another type 56 area the player is in can
                                // keep its value.
                                if (bx) {
                                    Entity.lastCoord = entity.props[4];
                                } else if (!by) {
                                    Entity.lastCoord = -1;
                                }
                                entity.props[3] = bx ? 0 : 1;
                            }
                        } else if (object.typeId == 61) {
                            Entity entity = object;
                            if (entity.props[0] == 1) {
                                int playerPosX = GameState.playerEntity.worldX + (GameState.fixedOne >> 1) >> 8;
                                int playerPosY = GameState.playerEntity.worldY + (GameState.fixedOne >> 1) >> 8;
                                int objectPosX = entity.worldX + (GameState.fixedOne >> 1) >> 8;
                                int objectPosY = entity.worldY + (GameState.fixedOne >> 1) >> 8;
                                int objectWidth = objectPosX + entity.props[1];
                                int objectHeight = objectPosY + entity.props[2];
                                boolean bx = playerPosY > objectPosY && objectHeight > playerPosY
                                        && playerPosX > objectPosX && objectWidth > playerPosX;
                                // Inside the area, the script in props[4] runs when its key
                                // props[5] is triggered; key 5 is also accepted when props[5] is
                                // 11. props[3] ends as 1 after firing or when outside, and 0 while
                                // inside without the key.
                                if (bx) {
                                    GameState.mapTriggered = true;
                                    if (GameState.keyTriggered(entity.props[5])
                                            || (entity.props[5] == 11 && GameState.keyTriggered(5))) {
                                        ScriptInterpreter.activate(entity.props[4]);
                                        entity.props[3] = 1;
                                    } else {
                                        entity.props[3] = 0;
                                    }
                                } else {
                                    entity.props[3] = 1;
                                }
                            }
                        } else if (object.typeId == 63) {
                            Entity entity = object;
                            if (entity.props[0] == 1) {
                                int playerPosX = GameState.playerEntity.worldX + (GameState.fixedOne >> 1) >> 8;
                                int playerPosY = GameState.playerEntity.worldY + (GameState.fixedOne >> 1) >> 8;
                                int objectPosX = entity.worldX + (GameState.fixedOne >> 1) >> 8;
                                int objectPosY = entity.worldY + (GameState.fixedOne >> 1) >> 8;
                                int objectWidth = objectPosX + entity.props[1];
                                int objectHeight = objectPosY + entity.props[2];
                                boolean bx = playerPosY > objectPosY && objectHeight > playerPosY
                                        && playerPosX > objectPosX && objectWidth > playerPosX;
                                boolean by = entity.props[3] == 1;
                                Entity object2 = null;
                                // A negative props[5] means no target object, and then visibility
                                // is never changed.
                                if (entity.props[5] >= 0) {
                                    object2 = EntityUpdater.findObjectById(entity.props[5]);
                                }
                                if (object2 != null) {
                                    // Inside the area, the target is shown unless props[4] is 1,
                                    // in which case it is hidden. On the tick the player leaves,
                                    // the opposite is applied. For example, with props[4] 1 the
                                    // object hides on entry and reappears on exit.
                                    if (bx) {
                                        if (entity.props[4] != 1) {
                                            object2.visible = true;
                                        } else {
                                            object2.visible = false;
                                        }
                                    } else if (!bx && !by) {
                                        if (entity.props[4] == 1) {
                                            object2.visible = true;
                                        } else {
                                            object2.visible = false;
                                        }
                                    }
                                }
                                entity.props[3] = bx ? 0 : 1;
                            }
                        }
                    }
                }
            } else if (GameState.sceneState == 1) {
                // In script state 1, the command at scriptPos is one that waits. waitingForEvent
                // becomes true when that command has finished, which lets the script advance.
                // postProcess1 marks commands during which a skip request stays alive.
                // postProcess2 marks a return to free play.
                boolean waitingForEvent = false;
                boolean postProcess1 = false;
                boolean postProcess2 = false;
                int opcode = GameState.scriptData[GameState.scriptPos] & 255;

                // Opcode 150 finishes when the animation of the object named by argument 0 has
                // ended, and it unlocks input. If the object is missing or has no sprite, the
                // command keeps waiting.
                if (opcode == 150) {
                    short animId = GameState.readShort(GameState.scriptData, GameState.scriptPos + 2);
                    Entity object = EntityUpdater.findObjectById(animId);
                    if (object != null && object.sprite != null) {
                        if (object.sprite.isAnimDone()) {
                            GameState.inputLocked = false;
                            waitingForEvent = true;
                        }
                    }
                } else if (opcode == 151) {
                    waitingForEvent = GameState.hasKeyPressed(
                            GameState.readShort(GameState.scriptData, GameState.scriptPos + 4),
                            GameState.readShort(GameState.scriptData, GameState.scriptPos + 10));
                } else if (opcode == 171) {
                    // Opcode 171 finishes when pollTurnState reports 3, queuing action 39. While
                    // it waits, the paint step draws the entity named by its argument.
                    if (MenuScreen.pollTurnState(false, false) == 3) {
                        waitingForEvent = true;
                        GameState.queueAction(0, 39, false);
                    }
                } else if (opcode == 154) {
                    waitingForEvent = ScreenLogic.updateBattleTurn();
                    if (waitingForEvent) {
                        GameState.dirty = true;
                    }
                } else if (opcode == 156) {
                    // Opcode 156 waits for the object named by argument 0 to finish moving. For
                    // the player (type 1), key 18 when skips are allowed, menu result 5 or a
                    // pending skip snaps the player to its target. Completion is signalled by
                    // Entity.paused. Until then, the player is kept in mode 6.
                    short objectId = GameState.readShort(GameState.scriptData, GameState.scriptPos + 2);
                    Entity object = EntityUpdater.findObjectById(objectId);
                    keyCode = GameState.pollKey();
                    if (object.typeId == 1) {
                        if (keyCode == 18 && GameState.skipAllowed || ScreenLogic.pollMenuInput() == 5
                                || GameState.skipRequested) {
                            GameState.playerEntity.snapToTarget();
                        }
                        if (Entity.paused) {
                            GameState.movePending = false;
                            Entity.updateMode(0, GameState.playerEntity);
                            object.props[18] = -1;
                            waitingForEvent = true;
                        } else if (Entity.mode != 6) {
                            Entity.updateMode(6, GameState.playerEntity);
                        }
                    } else {
                        // For other objects, a skip resets type 2 to its spawn point and snaps
                        // type 10 into position. Completion again waits for Entity.paused, and
                        // type 2 gets props[41] = -1.
                        if (keyCode == 18 || ScreenLogic.pollMenuInput() == 5 || GameState.skipRequested) {
                            if (object.typeId == 2) {
                                if (object.typeId == 2) {
                                    object.props[41] = -1;
                                }
                                EntityAi.resetToSpawn(object);
                            } else if (object.typeId == 10) {
                                object.snapToPosition();
                            }
                        }
                        if (Entity.paused) {
                            GameState.movePending = false;
                            if (object.typeId == 2) {
                                object.props[41] = -1;
                            }
                            waitingForEvent = true;
                        }
                    }
                    postProcess1 = true;
                } else if (opcode == 162) {
                    // Move an entity towards a target cell at the given speed
                    short objectId = GameState.readShort(GameState.scriptData, GameState.scriptPos + 2);
                    // Opcode 162 moves an object to a target pixel. Arguments 0 to 3 are the
                    // object id, target x, target y and speed.
                    short targetX = GameState.readShort(GameState.scriptData, GameState.scriptPos + 4);
                    short targetY = GameState.readShort(GameState.scriptData, GameState.scriptPos + 6);
                    short speed = GameState.readShort(GameState.scriptData, GameState.scriptPos + 8);
                    Entity object = EntityUpdater.findObjectById(objectId);
                    boolean bx;

                    // The command finishes only on a tick that starts with the object already at
                    // the target pixel; the tick that moves it onto the target still reports
                    // false. On finishing, the object's collision flags are set. A speed of 2000
                    // or more places the object on the target at once and finishes on the same
                    // tick.
                    if (targetX == object.worldX + (GameState.fixedOne >> 1) >> 8
                            && targetY == object.worldY + (GameState.fixedOne >> 1) >> 8) {
                        setCollisionFlags(object, true);
                        GameState.movePending = false;
                        Entity.powerLevel = -1;
                        bx = true;
                    } else if (speed >= 2000) {
                        object.worldX = targetX << 8;
                        object.worldY = targetY << 8;
                        setCollisionFlags(object, true);
                        GameState.movePending = false;
                        Entity.powerLevel = -1;
                        bx = true;
                    } else {
                        // The speed is shared between the axes in proportion to their share of the
                        // total distance. The per-tick step is then the speed in pixels per 1024
                        // ms. For example, with distX 1000, distY 0, speed 100 and a delta of 50:
                        // moveX is 100, stepX is (25600 × 50) >> 10 = 1250, and 1250 exceeds the
                        // remaining 1000, so the object lands exactly on the target.
                        int distX = (targetX << 8) - object.worldX;
                        int distY = (targetY << 8) - object.worldY;
                        int distance = (distX < 0 ? -distX : distX) + (distY < 0 ? -distY : distY);
                        int moveX = speed * distX / distance;
                        int moveY = speed * distY / distance;
                        int stepX = (moveX << 8) * GameState.frameDelta >> 10;
                        int stepY = (moveY << 8) * GameState.frameDelta >> 10;
                        if (stepX + stepY > ObjectGroup.approxDistance(object.worldX, object.worldY,
                                targetX << 8, targetY << 8)) {
                            object.worldX = targetX << 8;
                            object.worldY = targetY << 8;
                        } else {
                            object.worldX += stepX;
                            object.worldY += stepY;
                            int offsetX = (object.worldX + (GameState.fixedOne >> 1) >> 8) - targetX;
                            // Each axis snaps to the target once within 8 pixels, so rounding of
                            // small steps cannot leave the object circling just short of the
                            // target.
                            if ((offsetX < 0 ? -offsetX : offsetX) < 8) {
                                object.worldX = targetX << 8;
                            }
                            int offsetY = (object.worldY + (GameState.fixedOne >> 1) >> 8) - targetY;
                            if ((offsetY < 0 ? -offsetY : offsetY) < 8) {
                                object.worldY = targetY << 8;
                            }
                        }
                        bx = false;
                    }
                    waitingForEvent = bx;
                } else if (opcode == 153) {
                    // Opcode 153 finishes as soon as play mode is not 7 and events are not locked.
                    waitingForEvent = GameState.playMode != 7 && !GameState.eventLocked;
                } else if (opcode == 157) {
                    waitingForEvent = GameState.hasKeyPressed(
                            GameState.readShort(GameState.scriptData, GameState.scriptPos + 2),
                            GameState.readShort(GameState.scriptData, GameState.scriptPos + 8));
                } else if (opcode == 158) {
                    waitingForEvent = GameState.hasKeyPressed(
                            GameState.readShort(GameState.scriptData, GameState.scriptPos + 2),
                            GameState.readShort(GameState.scriptData, GameState.scriptPos + 8));
                } else if (opcode == 159) {
                    // Two-option dialog box
                    short questionId = GameState.readShort(GameState.scriptData, GameState.scriptPos + 4);
                    // Opcode 159 is a two-choice prompt whose stage is kept in GameState.money: 0
                    // builds it, 1 takes the choice and 2 waits for a key. Text ids follow the
                    // rule used throughout: -1 gives "Error", other negatives index strings by
                    // their absolute value, and other ids go through resolveText.
                    short answerId = GameState.readShort(GameState.scriptData, GameState.scriptPos + 6);
                    GameState.readShort(GameState.scriptData, GameState.scriptPos + 8);
                    short choiceTarget = GameState.readShort(GameState.scriptData, GameState.scriptPos + 12);
                    short leftAction = GameState.readShort(GameState.scriptData, GameState.scriptPos + 14);
                    short leftArg = GameState.readShort(GameState.scriptData, GameState.scriptPos + 16);
                    short rightAction = GameState.readShort(GameState.scriptData, GameState.scriptPos + 18);
                    short rightArg = GameState.readShort(GameState.scriptData, GameState.scriptPos + 20);
                    if (GameState.money == 0) {
                        if (GameState.hasKeyPressed(-1, -1) || GameState.mode == 1) {
                            String title = ScriptInterpreter.wrapText(GameState.fonts[23],
                                    questionId == -1 ? "Error"
                                            : questionId < -1 ? GameState.strings[-questionId]
                                                    : GameState.resolveText(questionId),
                                    300);
                            String choiceLeft = ScriptInterpreter.wrapText(GameState.fonts[23],
                                    answerId == -1 ? "Error"
                                            : answerId < -1 ? GameState.strings[-answerId]
                                                    : GameState.resolveText(answerId),
                                    300);
                            GameState.fonts[23].measure(title, null);
                            // Each text block's height is its wrapped line height plus 10. The two
                            // heights are stored as goldWidth and chestWidth, and their sum is the
                            // total content height boxTotal.
                            GameState.goldWidth = Font.lineHeight + 10;
                            GameState.fonts[23].measure(choiceLeft, null);
                            GameState.chestWidth = Font.lineHeight + 10;
                            GameState.mode = 2;
                            GameState.money = 1;
                            GameState.messageText = (questionId == -1 ? "Error"
                                    : questionId < -1 ? GameState.strings[-questionId]
                                            : GameState.resolveText(questionId))
                                    + "\n"
                                    + (answerId == -1 ? "Error"
                                            : answerId < -1 ? GameState.strings[-answerId]
                                                    : GameState.resolveText(answerId));
                            GameState.boxW = 325;
                            GameState.boxH = 300;
                            GameState.boxY = 250;
                            GameState.boxX = 250;
                            GameState.boxTotal = GameState.goldWidth + GameState.chestWidth;
                            // Content taller than 90 pixels (250 + total > 340) scrolls. Shorter
                            // content is centred by moving boxX down by (90 - total) >> 1. For
                            // example, a total of 60 gives boxX 265.
                            if (250 + GameState.boxTotal > 340) {
                                GameState.boxMoving = true;
                            } else {
                                GameState.boxMoving = false;
                                GameState.boxX += 90 - GameState.boxTotal >> 1;
                            }
                            ScreenLogic.setPortraits(-2, GameState.playerEntity.uid, -1, -1);
                        }
                    } else if (GameState.money == 1) {
                        GameState.boxVisible = false;
                        // Keys 5 and 11 confirm the highlighted side: choice 0 gives the left
                        // action and argument, and choice 1 gives the right ones. The prompt moves
                        // to stage 2 and hands the choice to setPortraits with the target from
                        // argument 4.
                        if (GameState.keyPressed(5) || GameState.keyPressed(11)) {
                            GameState.boxVisible = false;
                            short action;
                            short arg;
                            if (GameState.boxChoice == 0) {
                                action = leftAction;
                                arg = leftArg;
                            } else {
                                action = rightAction;
                                arg = rightArg;
                            }
                            GameState.money = 2;
                            GameState.boxW = 20;
                            GameState.boxH = 180;
                            GameState.boxMoving = false;
                            ScreenLogic.setPortraits(action, choiceTarget, arg, -1);
                        } else if (GameState.keyPressed(1) || GameState.keyPressed(8)) {
                            // Choosing the first option moves the scroll target boxY down by the
                            // first block's height, capped at 250. Choosing the second moves it up
                            // by the second block's height, but never so far that the content ends
                            // above y 340.
                            GameState.boxChoice = 0;
                            if (GameState.boxMoving) {
                                GameState.boxY += GameState.goldWidth;
                                GameState.boxTimer = 0;
                                if (GameState.boxY > 250) {
                                    GameState.boxY = 250;
                                }
                            }
                        } else if (GameState.keyPressed(2) || GameState.keyPressed(14)) {
                            GameState.boxChoice = 1;
                            if (GameState.boxMoving) {
                                GameState.boxY -= GameState.chestWidth;
                                GameState.boxTimer = 0;
                                if (GameState.boxY + GameState.boxTotal < 340) {
                                    GameState.boxY += 340 - (GameState.boxY + GameState.boxTotal);
                                }
                            }
                        } else if (GameState.mode == 2) {
                            GameState.boxW = 325;
                            GameState.boxH = 300;
                        }
                        // boxX eases toward boxY. Progress grows with boxTimer, capped at 1000 ms.
                        // Ignoring the rounding term, 500 ms and a gap of 40 give (128 × 40) >> 8
                        // = 20 pixels. At least one pixel is moved per tick, and an overshoot
                        // snaps boxX onto the target.
                        if (GameState.boxMoving) {
                            GameState.sprites[2].update(GameState.frameDelta);
                            if (GameState.boxX != GameState.boxY) {
                                if ((GameState.boxTimer += GameState.frameDelta) > 1000) {
                                    GameState.boxTimer = 1000;
                                }
                                int direction = GameState.boxY - GameState.boxX < 0 ? -1 : 1;
                                int step = (GameState.boxTimer << 8) / 1000 * (GameState.boxY - GameState.boxX)
                                        + (GameState.fixedOne >> 1) >> 8;
                                GameState.boxX += step != 0 ? step : direction;
                                if (direction != (GameState.boxY - GameState.boxX < 0 ? -1 : 1)) {
                                    GameState.boxX = GameState.boxY;
                                }
                            }
                        }
                    } else if (GameState.money == 2 && GameState.hasKeyPressed(-1, -1)) {
                        // In stage 2, the command finishes when hasKeyPressed(-1, -1) reports a
                        // key.
                        waitingForEvent = true;
                    }
                } else if (opcode == 161) {
                    // Opcode 161 finishes when ScreenLogic.isKeyHeld accepts its four arguments.
                    waitingForEvent = ScreenLogic.isKeyHeld(
                            GameState.readShort(GameState.scriptData, GameState.scriptPos + 4),
                            GameState.readShort(GameState.scriptData, GameState.scriptPos + 6),
                            GameState.readShort(GameState.scriptData, GameState.scriptPos + 8),
                            GameState.readShort(GameState.scriptData, GameState.scriptPos + 10));
                } else if (opcode == 164) {
                    // Timed key-mashing event
                    boolean interrupted = false;
                    // Opcode 164 is a timed mashing test. Each trigger of mashKey or key 5 adds to
                    // timerCount, and reaching timerMax succeeds. When timerValue reaches
                    // timerLimit first, the test fails. With timerSpan above 0, any other key
                    // fails it, and so does mashing before timerLimit - timerSpan.
                    mash: {
                        if (GameState.timerValue < GameState.timerLimit) {
                            if (!GameState.keyTriggered(GameState.mashKey) && !GameState.keyTriggered(5)) {
                                if (GameState.timerSpan > 0 && GameState.keyPressedAny() != -1) {
                                    interrupted = true;
                                }
                            } else if (GameState.timerSpan > 0
                                    && GameState.timerValue < GameState.timerLimit - GameState.timerSpan) {
                                interrupted = true;
                            } else {
                                GameState.timerCount++;
                            }
                            // While the test is still running, the count decays: each time
                            // timerStep passes timerStepMax, timerDecay is removed, with a floor
                            // of 0. For example, with a decay of 2 and a count of 3, the count
                            // drops to 1. The command reports false until the test ends.
                            if (GameState.timerCount < GameState.timerMax && !interrupted) {
                                if (GameState.timerSpan > 0
                                        && GameState.timerValue < GameState.timerLimit - GameState.timerSpan) {
                                    int[] timerPos = new int[2];
                                    ScriptInterpreter.interpolate(
                                            timerPos,
                                            GameState.barX,
                                            GameState.barY,
                                            GameState.sprites[9].posX,
                                            GameState.sprites[9].posY,
                                            GameState.timerValue * 1000 / (GameState.timerLimit - GameState.timerSpan));
                                }

                                if (GameState.timerStep > GameState.timerStepMax) {
                                    GameState.timerCount -= GameState.timerDecay;
                                    if (GameState.timerCount < 0) {
                                        GameState.timerCount = 0;
                                    }
                                    GameState.timerStep = 0;
                                }

                                GameState.timerValue += GameState.frameDelta;
                                GameState.timerStep += GameState.frameDelta;
                                waitingForEvent = false;
                                break mash;
                            }
                        } else {
                            interrupted = true;
                        }

                        // Either ending clears timerActive and runs the matching script id, fail
                        // or ok, when it is not -1. Both endings finish the command.
                        if (interrupted) {
                            GameState.timerActive = false;
                            if (GameState.timerFailSound != -1) {
                                ScriptInterpreter.activate(GameState.timerFailSound);
                            }
                            waitingForEvent = true;
                        } else {
                            GameState.timerActive = false;
                            if (GameState.timerOkSound != -1) {
                                ScriptInterpreter.activate(GameState.timerOkSound);
                            }
                            waitingForEvent = true;
                        }
                    }
                } else if (opcode != 155) {
                    if (opcode == 165) {
                        // Opcode 165 finishes when the hero's state is 1. A skip request stays
                        // alive while it waits.
                        waitingForEvent = GameState.hero.state == 1;
                        postProcess1 = true;
                    } else if (opcode == 166) {
                        // Opcodes 166 and 167 wait for the caption timer to run out, and a skip
                        // ends them at once. Opcode 167 also draws the caption text during paint.
                        if (GameState.skipRequested) {
                            GameState.captionTimer = 0;
                        }
                        GameState.captionTimer -= GameState.frameDelta;
                        if (GameState.captionTimer <= 0) {
                            GameState.captionTimer = 0;
                            waitingForEvent = true;
                        }
                        postProcess1 = true;
                    } else if (opcode == 167) {
                        if (GameState.skipRequested) {
                            GameState.captionTimer = 0;
                        }
                        GameState.captionTimer -= GameState.frameDelta;
                        if (GameState.captionTimer <= 0) {
                            GameState.captionTimer = 0;
                            waitingForEvent = true;
                        }
                        postProcess1 = true;
                    } else if (opcode == 168) {
                        // Three-option choice menu
                        short script1 = GameState.readShort(GameState.scriptData, GameState.scriptPos + 4);
                        // Opcode 168 is a three-choice menu. Arguments 1 to 3 are the option text
                        // ids, and arguments 5 to 7 are the script ids run for each option.
                        short script2 = GameState.readShort(GameState.scriptData, GameState.scriptPos + 6);
                        short script3 = GameState.readShort(GameState.scriptData, GameState.scriptPos + 8);
                        GameState.readShort(GameState.scriptData, GameState.scriptPos + 10);
                        short action1 = GameState.readShort(GameState.scriptData, GameState.scriptPos + 12);
                        short action2 = GameState.readShort(GameState.scriptData, GameState.scriptPos + 14);
                        short action3 = GameState.readShort(GameState.scriptData, GameState.scriptPos + 16);

                        // While stamina drain is on, stamina falls by the frame delta and stops at
                        // 0.
                        if (GameState.stamina > 0 && GameState.staminaDrain
                                && (GameState.stamina -= GameState.frameDelta) <= 0) {
                            GameState.stamina = 0;
                        }
                        int hoveredOption = -1;
                        // Keys 11 and 5 pick the highlighted option. The picked option's text
                        // becomes itemText.
                        if (GameState.keyPressed(11) || GameState.keyPressed(5)) {
                            hoveredOption = GameState.choiceIndex;
                        }

                        if (hoveredOption >= 0 && hoveredOption < 3) {
                            GameState.choiceIndex = hoveredOption;
                            short textId = script1;
                            if (hoveredOption == 0) {
                                textId = script1;
                            } else if (hoveredOption == 1) {
                                textId = script2;
                            } else if (hoveredOption == 2) {
                                textId = script3;
                            }
                            GameState.itemText = textId == -1 ? "Error"
                                    : textId < -1 ? GameState.strings[-textId] : GameState.resolveText(textId);
                        }

                        if (hoveredOption < 0 && !GameState.keyPressed(5) && !GameState.keyPressed(11)) {
                            // Without a pick, up and down move the highlight within 0 to 2, with
                            // no wraparound, and choiceTimer counts down to 0.
                            if (GameState.choiceIndex > 0 && (GameState.keyPressed(1) || GameState.keyPressed(8))) {
                                GameState.choiceIndex--;
                            } else if (GameState.choiceIndex < 2
                                    && (GameState.keyPressed(2) || GameState.keyPressed(14))) {
                                GameState.choiceIndex++;
                            }
                            if ((GameState.choiceTimer -= GameState.frameDelta) < 0) {
                                GameState.choiceTimer = 0;
                            }
                            waitingForEvent = false;
                        } else {
                            // A pick queues action 19 and runs the option's script. Options 1 and
                            // 2 also start a 1000 ms cooldown. The highlight goes back to the
                            // first option for the next menu.
                            GameState.queueAction(0, 19, false);
                            short action = -1;
                            if (hoveredOption == 0) {
                                action = action1;
                            } else if (hoveredOption == 1) {
                                action = action2;
                            } else if (hoveredOption == 2) {
                                action = action3;
                            }
                            ScriptInterpreter.activate(action);
                            if (hoveredOption > 0) {
                                GameState.choiceCooldown = 1000;
                            }
                            GameState.choiceIndex = 0;
                            waitingForEvent = true;
                        }
                    } else if (opcode == 169) {
                        // Opcode 169 finishes once no message is showing.
                        waitingForEvent = !GameState.messageShowing;
                    } else if (opcode == 170) {
                        // Opcode 170 shows a prompt while promptStage is 0. Keys 5 or 11 open menu
                        // scene 3 and move to stage 1. After that, the command drives updateFrame
                        // each tick while the menu is open and finishes when the menu closes.
                        if (GameState.promptStage == 0) {
                            if (GameState.keyTriggered(5) || GameState.keyTriggered(11)) {
                                GameState.dirty = true;
                                GameState.fullRedraw = true;
                                changeScene(3);
                                GameState.promptStage = 1;
                                GameState.queueAction(0, 39, false);
                            }
                            waitingForEvent = false;
                        } else if (!GameState.menuOpen) {
                            waitingForEvent = true;
                        } else {
                            updateFrame();
                            waitingForEvent = false;
                        }
                        if (waitingForEvent) {
                            GameState.dirty = true;
                        }
                    } else {
                        // Any other opcode, including 155 just above, finishes on the tick it is
                        // reached.
                        waitingForEvent = true;
                    }
                } else {
                    waitingForEvent = true;
                }

                // skipRequested survives only through commands that set postProcess1 (156, 165,
                // 166 and 167). Any other command clears it once it has been checked.
                GameState.skipRequested &= postProcess1;
                if (waitingForEvent) {
                    // A finished command with commands still left advances scriptPos past its
                    // 2-byte header and arguments, then resumes the interpreter. For example, a
                    // command with 5 arguments advances 12 bytes. With no commands left, an active
                    // caller frame (scriptIndex 0 or more) is restored; otherwise the game returns
                    // to free play.
                    if (--GameState.remainingCommands > 0) {
                        if (GameState.remainingCommands > 0) {
                            GameState.scriptPos += 2 + ((GameState.scriptData[GameState.scriptPos + 1] & 0xFF) << 1);
                        }
                        postProcess2 = ScriptInterpreter.runScript();
                    } else if (GameState.scriptIndex >= 0) {
                        ScriptInterpreter.restoreFrame();
                        postProcess2 = ScriptInterpreter.runScript();
                    } else {
                        setState(0);
                        postProcess2 = true;
                    }
                }
                // On returning to free play, the player's mode goes back to 0, scrolling stops and
                // the hero is linked back to the player with 500.
                if (postProcess2) {
                    Entity.updateMode(0, GameState.playerEntity);
                    Entity entity = GameState.hero;
                    GameState.scrollDX = 0;
                    GameState.scrollDY = 0;
                    entity.fireTimer = 0;
                    entity.linkTo(GameState.playerEntity, 500);
                }
            }

            // Fade state 1 runs for 500 ms and then becomes 3; fade state 2 runs for 500 ms and
            // then becomes 0. Progress is passed to interpolate in thousandths. For example, 250
            // ms gives 500. fadeTimer is not reset here.
            if (GameState.fadeState == 1) {
                GameState.fadeTimer += GameState.frameDelta;
                if (GameState.fadeTimer > 500) {
                    GameState.fadeState = 3;
                } else {
                    int[] pos = new int[2];
                    int pos2 = 240;
                    ScriptInterpreter.interpolate(pos, 0, 0, pos2, 0, GameState.fadeTimer * 1000 / 500);
                }
            } else if (GameState.fadeState == 2) {
                GameState.fadeTimer += GameState.frameDelta;
                if (GameState.fadeTimer > 500) {
                    GameState.fadeState = 0;
                } else {
                    int[] pos = new int[2];
                    int pos2 = 0;
                    ScriptInterpreter.interpolate(pos, 240, 0, pos2, 0, GameState.fadeTimer * 1000 / 500);
                }
            }
            GameState.tickTimers();
            // Queued scripts run only in free play, when findFreeSlot reports slot 0 as taken. One
            // entry is popped and run per tick.
            if (GameState.sceneState == 0 && findFreeSlot() > 0) {
                ScriptInterpreter.runQueued(ScriptInterpreter.popQueue(), true);
            }
            GameState.sceneChanged = false;
            // Every tenth tick (frameTick % 10 == 9), each sprite slot of the current level is
            // refreshed. spritesRefreshed blocks any repeat until it is cleared again.
            if (GameState.frameTick % 10 == 9 && !GameState.spritesRefreshed) {
                GameState.spritesRefreshed = true;
                for (int slot = 0; slot < GameState.spriteCount[GameState.curLevel]; slot++) {
                    Sprite.refreshSprite(slot);
                }
            }
        }

        if (event == 2) {
            // With render flag bit 0x2 set, painting only switches the target to the back buffer
            // and draws nothing.
            if ((GameState.renderFlags & 0x2) != 0) {
                GameState.graphics = GameState.backBuffer;
            } else {
                GameState.drawScene();
                int opcode;
                // After the scene, the running command draws its own overlay; opcode 151 draws
                // none. Each branch reads the command's arguments fresh from scriptData at
                // scriptPos.
                if (GameState.sceneState == 1
                        && (opcode = GameState.scriptData[GameState.scriptPos] & 255) != 151) {
                    if (opcode == 154) {
                        ScreenLogic.setTextRect(GameState.readShort(GameState.scriptData, GameState.scriptPos + 2),
                                GameState.readShort(GameState.scriptData, GameState.scriptPos + 4),
                                GameState.readShort(GameState.scriptData, GameState.scriptPos + 6),
                                GameState.readShort(GameState.scriptData, GameState.scriptPos + 8));
                        GameState.dirty = false;
                    } else if (opcode == 171) {
                        ScriptInterpreter.addEntity(GameState.readShort(GameState.scriptData, GameState.scriptPos + 2));
                    } else if (opcode == 167) {
                        if (GameState.captionTextId >= 0) {
                            int textId = GameState.captionTextId;
                            String string = textId == -1 ? "Error"
                                    : textId < -1 ? GameState.strings[-textId] : GameState.resolveText(textId);
                            GameState.fonts[25].drawString(GameState.graphics, string.toUpperCase(), 120, 160, 3);
                        }
                    } else if (opcode == 168) {
                        short script1 = GameState.readShort(GameState.scriptData, GameState.scriptPos + 4);
                        short script2 = GameState.readShort(GameState.scriptData, GameState.scriptPos + 6);
                        short script3 = GameState.readShort(GameState.scriptData, GameState.scriptPos + 8);
                        GameState.readShort(GameState.scriptData, GameState.scriptPos + 10);

                        if (!GameState.overlayMode || GameState.overlayStep != 2) {
                            GameState.graphics.setColor(0);
                            GameState.fillRect(GameState.graphics, 0, 280, 240, 40);
                        }
                        GameState.setClip(GameState.graphics, 0, 0, 240, 320);
                        GameState.graphics.setColor(0);

                        // The three options are stacked 52 pixels apart from y 158, giving rows at
                        // 158, 210 and 262. slotPos records each row's top and the bottom after
                        // the last, 314, so it needs four entries. A row is highlighted when
                        // either the pointer or choiceIndex is on it.
                        int rowY = 158;
                        GameState.slotFlagsA[0] = -1;
                        GameState.slotFlagsA[1] = -1;
                        GameState.slotFlagsA[2] = -1;
                        short textId = -1;

                        for (int option = 0; option < 3; option++) {
                            if (option == 0) {
                                textId = script1;
                            } else if (option == 1) {
                                textId = script2;
                            } else if (option == 2) {
                                textId = script3;
                            }
                            String text = textId == -1 ? "Error"
                                    : textId < -1 ? GameState.strings[-textId] : GameState.resolveText(textId);
                            String s = ScriptInterpreter.wrapText(GameState.fonts[23], text, 190);
                            GameState.fonts[23].measure(s, null);
                            GameState.slotPos[option] = rowY;

                            int selected;
                            if (GameState.pointerOption(true) != option && GameState.choiceIndex != option) {
                                selected = 0;
                            } else {
                                selected = 1;
                            }
                            int textX = GameState.drawMenuFrame(0, 45, rowY, 0, selected, false) + 10;
                            GameState.slotFlagsA[option] = rowY;

                            int textY = rowY + 10;
                            GameState.fonts[23].measure(s, null);
                            // Text that fits on one line is moved down by half the font height
                            // plus 4, so it sits mid-row. Taller wrapped text keeps the row's top
                            // offset.
                            if (Font.lineHeight <= GameState.fonts[23].getHeight()) {
                                textY += (GameState.fonts[23].getHeight() >> 1) + 4;
                            } else if (Font.lineHeight / GameState.fonts[23].getHeight() == 2) {
                            }

                            drawText(23, 0, s, textX - 7, textY, 20);
                            rowY += 52;
                            GameState.slotPos[option + 1] = rowY;
                        }

                        // Image 75 is drawn at y 314 unless the last option is chosen, and image
                        // 74 at y 153 unless the first is.
                        if (GameState.choiceIndex < 2) {
                            GameState.fonts[13].drawImage(GameState.graphics, 75, 120, rowY, 0, 0, 0);
                        }
                        if (GameState.choiceIndex > 0) {
                            GameState.fonts[13].drawImage(GameState.graphics, 74, 120, 153, 0, 0, 0);
                        }
                        GameState.setClip(GameState.graphics, 0, 0, 240, 320);
                    } else if (opcode == 170) {
                        short script1 = GameState.readShort(GameState.scriptData, GameState.scriptPos + 2);

                        if (GameState.promptStage == 0) {
                            // Stage 0 shows a dialog whose text is the entry for argument 0 plus
                            // 258, followed by text 8310, and whose button uses text 827. Later
                            // stages restore the sprite positions and redraw the status text when
                            // it is dirty.
                            int textId = script1 + 258;
                            String s = (textId == -1 ? "Error"
                                    : textId < -1 ? GameState.strings[-textId] : GameState.resolveText(textId))
                                    + GameState.resolveText(8310);
                            GameState.showDialog(s, GameState.resolveText(827), null, null, -1, -1);
                            GameState.dirty = true;
                            GameState.fullRedraw = true;
                        } else {
                            Sprite lm = GameState.sprites[43];
                            lm.posX = 120;
                            lm.posY = 275;
                            lm = GameState.sprites[44];
                            lm.posX = 120;
                            lm.posY = 135;
                            if (GameState.dirty) {
                                GameLogic.drawStatusText();
                            }
                            GameState.dirty = false;
                        }
                        GameState.dirty = false;
                    }
                }
            }
        }
        if (event == 4) {
            // Event 4 unlocks input.
            GameState.inputLocked = false;
        }
        if (event == 5) {
            // Event 5 resets state, locks input and clears the selection. It then opens scene 11
            // unless play mode 7 has overlay step 2 active, or returnState is -1 or 4.
            GameState.dialogOpen = true;
            GameState.resetState();
            GameState.inputLocked = true;
            ObjectGroup.clearSelection();
            if ((GameState.playMode != 7 || !GameState.overlayMode || GameState.overlayStep != 2)
                    && GameState.returnState != -1 && GameState.returnState != 4) {
                GameState.setNextScene(11);
            }
        }
    }

    public static void onScenePaint(GameState state, int event) {
        // Event 0 builds the main menu on page 0. It then checks save slot 0 and loads it when
        // autoLoad is set. Any exception from the slot check or load is dropped, so the menu opens
        // even when saves cannot be read. saveAvailable is set only after those calls complete.
        if (event == 0) {
            GameState.dialogOpen = true;
            GameState.menuClosed = false;
            GameState.menuCursors[4] = 0;
            ScreenLogic.initMenuItems(-1, GameState.mainMenuItems, 6);
            GameState.menuAnimStep = 1;
            GameState.menuAnimTimer = 0;
            GameState.needsRepaint = true;
            GameState.menuChanged = false;
            GameState.menuPage = 0;
            ScreenLogic.setMenuState(2, 0, false);
            try {
                if (Sprite.isSlotValid(0)) {
                    if (GameState.autoLoad) {
                        Sprite.loadSlot(0);
                    }
                    GameState.saveAvailable = true;
                }
            } catch (Exception e) {
            }
        }

        if (event == 3) {
            GameState.inputLocked = false;
            GameState.sceneChanged = true;
            GameState.menuCursors[3] = GameState.menuCursor;
            // When leaving the menu, the saved level is loaded only if a save was found at init
            // and the dialog has been closed.
            if (GameState.saveAvailable && !GameState.dialogOpen) {
                GameLogic.loadLevel(GameState.savedLevel, GameState.savedSpawn);
            }
        }

        if (event == 1) {
            int keyCode2;

            if (GameState.menuJustOpened) {
                GameState.menuJustOpened = false;
                GameState.menuAnimTimer = 0;
                GameState.menuAnimStep = 1;
                // The first update after opening resets the menu animation. Coming back from
                // screen 86 with argument 1, it resumes the previous screen through screen 38 and
                // scene 4, and skips input handling for that tick.
                if (GameState.lastScreen == 86 && GameState.lastScreenArg == 1) {
                    GameState.queueAction(0, 39, false);
                    GameState.pendingScreen = GameState.previousScreen;
                    GameState.resumePending = true;
                    GameState.nextScreen = 38;
                    GameState.setNextScene(4);
                    return;
                }
            } else {
                GameState.updateMenuInput();
                // When the menu reaches its select state, the cursor becomes the page. Each page
                // from 0 to 4 loads its own item list (5 or 6 items) and restarts the animation,
                // ending the tick.
                if (GameState.menuState == GameState.selectState) {
                    GameState.menuCursors[4] = GameState.menuCursor;
                    if ((GameState.menuPage = GameState.menuCursor) != 2) {
                        ScreenLogic.setMenuState(2, 0, false);
                    }
                    if (GameState.menuPage == 0) {
                        ScreenLogic.setMenuState(2, 0, false);
                    }
                    if (GameState.menuPage == 0) {
                        ScreenLogic.initMenuItems(-1, GameState.mainMenuItems, 5);
                        GameState.menuAnimStep = 0;
                        GameState.menuAnimTimer = 0;
                        GameState.needsRepaint = true;
                        return;
                    } else if (GameState.menuPage == 1) {
                        ScreenLogic.initMenuItems(-1, GameState.settingsItems, 5);
                        GameState.menuAnimStep = 0;
                        GameState.menuAnimTimer = 0;
                        GameState.needsRepaint = true;
                        return;
                    } else if (GameState.menuPage == 2) {
                        ScreenLogic.initMenuItems(-1, GameState.savesItems, 6);
                        GameState.menuAnimStep = 0;
                        GameState.menuAnimTimer = 0;
                        GameState.needsRepaint = true;
                        return;
                    } else if (GameState.menuPage == 3) {
                        ScreenLogic.initMenuItems(-1, GameState.extraItems, 5);
                        GameState.menuAnimStep = 0;
                        GameState.menuAnimTimer = 0;
                        GameState.needsRepaint = true;
                        return;
                    } else if (GameState.menuPage == 4) {
                        ScreenLogic.initMenuItems(-1, GameState.infoItems, 5);
                        GameState.menuAnimStep = 0;
                        GameState.menuAnimTimer = 0;
                        GameState.needsRepaint = true;
                        return;
                    }
                } else {
                    ScreenLogic.updateTransition(true);
                }
                keyCode2 = GameState.pollKey();
                // Confirm does nothing on page 2. On other pages the entry id decides: 84 leaves
                // the menu for screen 14, 68 opens screen 12, 69 only starts the transition, and
                // 60 and 73 open screen 35 with arguments 6 and 7.
                if (keyCode2 == 18 || keyCode2 == 5 || keyCode2 == 11) {
                    GameState.needsRepaint = true;
                    GameState.boxVisible = false;
                    if (GameState.menuPage == 2) {
                        return;
                    }
                    if ((GameState.menuEntries[GameState.menuCursor] & 268435455) == 84) {
                        GameState.queueAction(0, 38, false);
                        GameState.transition = 4;
                        GameState.nextScreen = 14;
                        GameState.dialogOpen = false;
                        GameState.leavingMenu = true;
                        GameState.dirty = true;
                        GameState.fullRedraw = true;
                    } else if ((GameState.menuEntries[GameState.menuCursor] & 268435455) == 68) {
                        GameState.queueAction(0, 39, false);
                        GameState.transition = 4;
                        GameState.nextScreen = 12;
                    } else if ((GameState.menuEntries[GameState.menuCursor] & 268435455) == 69) {
                        GameState.queueAction(0, 39, false);
                        GameState.transition = 4;
                    } else if ((GameState.menuEntries[GameState.menuCursor] & 268435455) == 60) {
                        GameState.queueAction(0, 39, false);
                        GameState.transition = 4;
                        GameState.nextScreen = 35;
                        GameState.screenArg = 6;
                    } else if ((GameState.menuEntries[GameState.menuCursor] & 268435455) == 73) {
                        GameState.queueAction(0, 39, false);
                        GameState.transition = 4;
                        GameState.nextScreen = 35;
                        GameState.screenArg = 7;
                    }
                } else if (ScreenLogic.pollMenuInput() == 2 || keyCode2 == 19) {
                    GameState.setNextScene(14);
                    GameState.dialogOpen = false;
                    GameState.leavingMenu = true;
                    GameState.dirty = true;
                    GameState.fullRedraw = true;
                }
                if (GameState.menuPage == 2) {
                    ScreenLogic.setMenuState(2, 0, false);
                }
            }
        }
        if (event == 2) {
            // The screen is repainted only on request: black first, then a fade that depends on
            // the page. Page 0 stops after its fade. Page 1 stops when pageCount is above 0. Page
            // 2 stops when the current entry has bit 29 set, and page 3 stops when it does not.
            if (GameState.needsRepaint || GameState.forceRepaint) {
                GameState.graphics.setColor(0);
                GameState.fillRect(GameState.graphics, 0, 0, 240, 320);
                GameState.needsRepaint = false;

                if (GameState.menuPage == 0) {
                    GameState.drawFade(120, 150, 3, 1, 0, 50);
                    return;
                }
                if (GameState.menuPage == 1) {
                    GameState.drawFade(20, 86, 20, 120, 89128960, 50);
                    if (GameState.pageCount > 0) {
                        return;
                    }
                } else if (GameState.menuPage == 2) {
                    GameState.drawFade(20, 154, 6, 120, 89141248, 50);
                    if ((GameState.menuEntries[GameState.menuCursor] & 536870912) == 536870912) {
                        return;
                    }
                } else if (GameState.menuPage == 3) {
                    GameState.drawFade(20, 137, 6, 120, 89141248, 50);
                    if ((GameState.menuEntries[GameState.menuCursor] & 536870912) != 536870912) {
                        return;
                    }
                } else if (GameState.menuPage == 4) {
                    GameState.drawFade(20, 137, 6, 120, 89141248, 50);
                }
            }
        }
    }

}
