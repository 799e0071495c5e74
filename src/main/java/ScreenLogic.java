/*
 * Runs several game screens through static fields on Game, called once per frame and timed by
 * Game.deltaTime. The screens are a scrolling message box, a three-step battle sequence that eases
 * a bar toward a target, the item menu (fill, navigate, draw), the two soft-key slots, fade
 * transitions that start a queued action, and a byte dump of entity state. The methods share no
 * state of their own; they talk only through Game fields such as menuState, phase, items,
 * itemCount, cursorIdx, pageTop, selectionA/selectionB and pendingAction. initMenuItems must fill
 * Game.items before the menu page is updated or drawn. setMenuState must place the soft-key
 * sprites before pollMenuInput and drawMenuItems read them.
 */
import javax.microedition.lcdui.Image;

/**
 * Holds no fields: every routine reads and writes Game, Entity, Sprite and the other classes it
 * calls.
 */
public final class ScreenLogic {

    /**
     * State machine on Game.menuState: 0 lays the box out once, 1 scrolls and waits for a confirm
     * key, 2 only reports done. Returns true on the confirm frame and on every later call until
     * menuState is changed elsewhere. Each text id maps the same way as elsewhere in this class:
     * -1 gives "Error", ids below -1 index Game.strings by their negation, and any other id goes
     * to Game.getString. On confirm, one of the last two arguments is passed to
     * ScriptInterpreter.activate, chosen by the last scroll direction.
     */
    static boolean updateMessageBox(int titleText, int bodyText, int slideSnd, int movedRightSnd) {
        if (Game.menuState == 0) {
            // The layout runs on the first call where Game.isReady(-1, -1) holds or phase is 1;
            // setting menuState to 1 below keeps it from running again.
            if (Game.isReady(-1, -1) || Game.phase == 1) {
                // Both texts are wrapped to 300 pixels in font 23 so their heights can be measured
                // before the box is sized.
                String title = ScriptInterpreter.wrapText(Game.fonts[23], titleText == -1 ? "Error" : (titleText < -1 ? Game.strings[-titleText] : Game.getString(titleText)), 300);
                String body = ScriptInterpreter.wrapText(Game.fonts[23], bodyText == -1 ? "Error" : (bodyText < -1 ? Game.strings[-bodyText] : Game.getString(bodyText)), 300);
                Game.fonts[23].setText(title, null);
                // BitmapFont.textHeight is a shared static, so each height must be read straight
                // after its own setText call or the next call overwrites it.
                Game.goldCount = BitmapFont.textHeight;
                Game.fonts[23].setText(body, null);
                Game.chestCount = BitmapFont.textHeight;
                Game.phase = 2;
                Game.menuState = 1;
                // The stored message joins the unwrapped title and body with a newline; only the
                // height measurements use the wrapped copies.
                Game.message = (titleText == -1 ? "Error" : (titleText < -1 ? Game.strings[-titleText] : Game.getString(titleText))) + "\n" + (bodyText == -1 ? "Error" : (bodyText < -1 ? Game.strings[-bodyText] : Game.getString(bodyText)));
                Game.boxWidth = 325;
                Game.boxHeight = 300;
                // boxTop is the drawn position and boxBottom the scroll target; both start at 250,
                // and the visible area ends at 340, leaving 90 pixels for text.
                Game.boxTop = Game.boxBottom = 250;
                Game.totalCount = Game.goldCount + Game.chestCount;
                // Heights 40 and 60 give 250 + 100 = 350 > 340, so scrolling turns on. Heights 30
                // and 40 give 70, and since subtraction binds tighter than the shift, boxTop gains
                // (90 - 70) >> 1 = 10, centring the text at 260.
                if (250 + Game.totalCount > 340) {
                    Game.useSlide = true;
                } else {
                    Game.useSlide = false;
                    Game.boxTop += 90 - Game.totalCount >> 1;
                }
                // Passing -2 as the title makes openScreen keep the message and box size set
                // above, and the player's uid makes the player the target.
                openScreen(-2, Game.player.uid, -1, -1);
            }
        } else if (Game.menuState == 1) {
            Game.waiting = false;
            // Keys 5 and 11 confirm. Direction 0 is left by the up keys and 1 by the down keys, so
            // the last scroll chooses which of the two ids is activated.
            if (Game.isHeld(5) || Game.isHeld(11)) {
                Game.waiting = false;
                int arrowSnd = Game.direction == 0 ? slideSnd : movedRightSnd;
                Game.menuState = 2;
                // In battle mode no id is activated: direction 0 shows page 7 and leaves battle,
                // and direction 1 starts the turn sequence that updateBattleTurn then drives
                // before showing page 8.
                if (Game.battleMode) {
                    if (Game.direction == 0) {
                        Game.showPage(7);
                        Game.battleMode = false;
                    } else {
                        startTurn();
                        Game.showPage(8);
                    }
                } else {
                    ScriptInterpreter.activate(arrowSnd);
                    Game.showPage(0);
                }
                return true;
            }
            // Scrolling up moves the target down by the title height. The clamp at 250 keeps the
            // text from moving below its start, and resetting slideTimer restarts the easing from
            // a slow step.
            if (Game.isHeld(1) || Game.isHeld(8)) {
                Game.direction = 0;
                if (Game.useSlide) {
                    Game.boxBottom += Game.goldCount;
                    Game.slideTimer = 0;
                    if (Game.boxBottom > 250) {
                        Game.boxBottom = 250;
                    }
                }
            } else if (Game.isHeld(2) || Game.isHeld(14)) {
                Game.direction = 1;
                if (Game.useSlide) {
                    Game.boxBottom -= Game.chestCount;
                    Game.slideTimer = 0;
                    if (Game.boxBottom + Game.totalCount < 340) {
                        Game.boxBottom += 340 - (Game.boxBottom + Game.totalCount);
                    }
                }
            } else if (Game.phase == 2) {
                Game.boxWidth = 325;
                Game.boxHeight = 300;
            }
            if (Game.useSlide) {
                Game.sprites[2].update(Game.deltaTime);
                if (Game.boxTop != Game.boxBottom) {
                    // slideTimer counts up to 1000 ms, and the step grows with it, so a slide
                    // starts slow and speeds up.
                    if ((Game.slideTimer += Game.deltaTime) > 1000) {
                        Game.slideTimer = 1000;
                    }
                    int dir = Game.boxBottom - Game.boxTop < 0 ? -1 : 1;
                    int amt;
                    // The fraction slideTimer/1000 is kept as a value out of 256. At 500 ms that
                    // gives (128000/1000) = 128; a distance of -60 yields 128 * -60 = -7680, which
                    // shifts to -30 when frameRemainder is 0. A step that rounds to zero is forced
                    // to one pixel so boxTop always moves.
                    if ((amt = ((Game.slideTimer << 8) / 1000 * (Game.boxBottom - Game.boxTop) + (Game.frameRemainder >> 1)) >> 8) == 0) {
                        amt = dir;
                    }
                    Game.boxTop += amt;
                    // If the step carried boxTop past the target, the sign of the remaining
                    // distance flips and boxTop snaps onto the target.
                    if (dir != (Game.boxBottom - Game.boxTop < 0 ? -1 : 1)) {
                        Game.boxTop = Game.boxBottom;
                    }
                }
            }
        } else if (Game.menuState == 2) {
            return true;
        }
        return false;
    }

    /**
     * Saves the player's current animation so updateBattleTurn can restore it when the third step
     * ends the battle, then resets the step timer to 700 ms and the step count to 0.
     */
    static void startTurn() {
        Game.savedAnim = Game.player.sprite.animState;
        Game.player.sprite.setAnim(1, -1);
        Game.turnTimer = 700;
        Game.turnCount = 0;
    }

    /**
     * Copies the ids in defaults into Game.items, skipping some. Id 106 is dropped in hard mode
     * and 83 otherwise; 63 is kept only while Input.isFirePressed() holds, and 66 only while
     * Input.isBackPressed() holds. Game.items must have room for defaults.length entries. pageSize
     * becomes the number of visible rows, and the cursor and scroll start at the top.
     */
    public static void initMenuItems(int unused, int[] defaults, int pageSize) {
        Game.sprites[44].setAnim(48, -1);
        Game.sprites[43].setAnim(49, -1);
        Game.menuSource = defaults;
        Game.itemCount = 0;
        Game.menuReady = 1;
        for (int i = 0; i < defaults.length; i++) {
            if ((Game.hardMode ? defaults[i] != 106 : defaults[i] != 83) && (Input.isFirePressed() || defaults[i] != 63) && (Input.isBackPressed() || defaults[i] != 66)) {
                Game.items[Game.itemCount++] = defaults[i];
            }
        }
        Game.scrollOffset = 0;
        Game.visibleRows = pageSize;
        Game.cursor = 0;
        Game.subCursor = 0;
        // The animation index is offset by the frame value that Game.sceneFrames stores for the
        // current scene code.
        Game.sprites[0].setAnim(3 + Game.sceneFrames[Game.sceneCode], 1);
        Game.sprites[14].setAnim(2, -1);
        Game.lineHeight = Game.fonts[24].getLineHeight();
        if (Game.cursor > Game.itemCount) {
            Game.cursor = 0;
        }
        if (Game.cursor > Game.visibleRows - 1) {
            Game.scrollOffset = Game.cursor - (Game.visibleRows - 1);
        }
        Game.menuScrollX = 0;
        Game.menuScrollY = 0;
        Game.menuOffset = 0;
    }

    /**
     * A selected entity still linked to a way is unlinked and then relinked with 4; the unlink has
     * to come first. pendingSlot goes back to -1 even when nothing was selected.
     */
    public static void clearSelection() {
        if (Game.selectedEntity != null) {
            if (Game.selectedEntity.wayIndex != -1) {
                EntityUpdater.unlinkObject(Game.selectedEntity);
                EntityUpdater.linkObject(Game.selectedEntity, 4);
            }
            Game.selectedEntity = null;
        }
        Game.pendingSlot = -1;
    }

    // Walks the filled slots while each one loads; true when a load failed before the last filled slot.
    static boolean hasPlayableKey() {
        // With filled slots 2, 5 and 9: slot 2 loads, and slot 5 fails while slot already points
        // at 9, so the method returns true. If every slot loads, slot ends at -1 and the result is
        // false; with no filled slots it is false at once.
        int slot = findNextFilled(0);
        boolean done = slot == -1;
        while (!done) {
            boolean loaded = isLoadable(slot);
            slot = findNextFilled(slot + 1);
            done = !loaded || slot == -1;
        }
        return slot >= 0;
    }

    /**
     * In battle mode every scene except 541 is swallowed. The stats dialog opens only once sprite
     * 0 has reached animation 10, which updateBattleTurn sets after animation 9 finishes. Outside
     * battle, all four arguments pass through to Game.openTextBox.
     */
    static void handleKeyPress(int scene, int castString, int drawTitle, int openMessage) {
        if (Game.battleMode && scene != 541) {
            Sprite fx = Game.sprites[0];
            if (fx.animState == 10) {
                String msg = Game.getString(437) + "  " + Game.statA + "\n" + Game.getString(435) + "  " + Game.statB + "\n" + Game.getString(436) + "  " + Game.statC + "\n";
                Game.openDialog(msg, Game.getString(442), null, null);
            }
            return;
        }
        Game.openTextBox(scene, castString, null, null, drawTitle, openMessage);
    }

    /**
     * Each block serves one soft-key action found in selectionA or selectionB. While
     * Game.isPressed reports its key, the block shows the action's pressed frame and returns -1.
     * When Game.isHeld reports it, the block calls Game.goTo and returns the action. Otherwise it
     * restores the idle frame that setMenuState chose. With no matching action, the result is -1.
     */
    public static int pollMenuInput() {
        if (Game.selectionA == -2) {
            if (Game.isPressed(19)) {
                if (Game.sprites[19].animState != 15) {
                    Game.sprites[19].setAnim(15, -1);
                }
                return -1;
            }
            if (Game.isHeld(19)) {
                // Action -2 resets the selection first, but only when noPause is off and mode is
                // 2.
                if (!Game.noPause && Game.mode == 2) {
                    Game.resetSelection();
                }
                Game.goTo(0, 39, false);
                // Both fields are read again after goTo. The slot that still holds the action
                // decides the return value, and if neither does, control falls through to the
                // later blocks.
                if (Game.selectionA == -2) {
                    return Game.selectionA;
                }
                if (Game.selectionB == -2) {
                    return Game.selectionB;
                }
            } else if (Game.prevState != 1) {
                Game.sprites[19].setAnim(12, -1);
            }
        }
        if (Game.selectionA == 2) {
            if (Game.isPressed(19)) {
                if (Game.sprites[19].animState != 17) {
                    Game.sprites[19].setAnim(17, -1);
                }
                return -1;
            }
            if (Game.isHeld(19)) {
                Game.goTo(0, 38, false);
                if (Game.selectionA == 2) {
                    return Game.selectionA;
                }
                if (Game.selectionB == 2) {
                    return Game.selectionB;
                }
            } else {
                Game.sprites[19].setAnim(14, -1);
            }
        }
        if (Game.selectionB == 5) {
            if (Game.isPressed(18)) {
                if (Game.sprites[21].animState != 19) {
                    Game.sprites[21].setAnim(19, -1);
                }
                return -1;
            }
            if (Game.isHeld(18)) {
                Game.goTo(0, 39, false);
                // Action 5 also clears hasWeapon; setMenuState drops action 5 from both slots
                // while hasWeapon is false.
                Game.hasWeapon = false;
                if (Game.selectionA == 5) {
                    return Game.selectionA;
                }
                if (Game.selectionB == 5) {
                    return Game.selectionB;
                }
            } else {
                Game.sprites[21].setAnim(18, -1);
            }
        }
        if (Game.selectionA == -4) {
            if (Game.isPressed(19)) {
                if (Game.sprites[21].animState != 17) {
                    Game.sprites[21].setAnim(17, -1);
                }
                return -1;
            }
            if (Game.isHeld(19)) {
                Game.goTo(0, 38, false);
                if (Game.selectionA == -4) {
                    return Game.selectionA;
                }
                if (Game.selectionB == -4) {
                    return Game.selectionB;
                }
            } else {
                Game.sprites[21].setAnim(14, -1);
            }
        }
        if (Game.selectionB == -3) {
            // Action -3 answers to either key 12 or key 4.
            if (Game.isPressed(12) || Game.isPressed(4)) {
                if (Game.sprites[19].animState != 41) {
                    Game.sprites[19].setAnim(41, -1);
                }
                int rsnd = -1;
                return rsnd;
            }
            if (Game.isHeld(12) || Game.isHeld(4)) {
                Game.goTo(0, 39, false);
                if (Game.selectionA == -3) {
                    return Game.selectionA;
                }
                if (Game.selectionB == -3) {
                    return Game.selectionB;
                }
            } else if (Game.prevState != -3) {
                Game.sprites[19].setAnim(39, -1);
            }
        }
        return -1;
    }

    /**
     * Counts which of the 48 slots have bit 0 of their flags set.
     */
    static int countUnlockedLevels() {
        int count = 0;
        for (int i = 0; i < 48; i++) {
            if ((Game.slotFlags[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Called every frame. Sprite 0 is held on animation 9 while a result shows, then switched to
     * 10 once 9 finishes. In battle mode the bar eases toward barTarget, and each step runs only
     * after the bar arrives. Step 1 raises the target by 10 * statB, step 2 lowers it by 10 *
     * statC, and step 3 restores the saved player animation and ends the battle. Returns true when
     * the battle ends, or when a confirm key is seen outside battle.
     */
    static boolean updateBattleTurn() {
        int animState = Game.sprites[0].animState;
        if (Game.resultShowing) {
            Game.sprites[0].setAnim(9, 1);
        } else if (animState == 9 && Game.sprites[0].isAnimDone()) {
            Game.sprites[0].setAnim(10, -1);
        }
        Game.sprites[0].update(Game.deltaTime);
        if (Game.battleMode) {
            Game.turnDone = true;
            // turnDone is true only when the bar has arrived; only then do the step animations
            // show and the 700 ms step timer count down.
            if (Game.barPos == Game.barTarget) {
                if (Game.turnCount == 1) {
                    Game.player.sprite.setAnim(1, -1);
                } else if (Game.turnCount == 2) {
                    Game.player.sprite.setAnim(2, -1);
                }
                Game.turnTimer -= Game.deltaTime;
            } else {
                Game.turnDone = false;
                // The target is clamped to 0..100 before the bar moves toward it.
                if (Game.barTarget > 100) {
                    Game.barTarget = 100;
                }
                if (Game.barTarget < 0) {
                    Game.barTarget = 0;
                }
                if (Game.barPos < Game.barTarget) {
                    // The bar moves 40 units per 1024 ms; a 50 ms frame gives 40 * 50 = 2000,
                    // which shifts to 1. Overshoot is clamped to the target on both sides.
                    Game.barPos += (40 * Game.deltaTime >> 10);
                    if (Game.barPos > Game.barTarget) {
                        Game.barPos = Game.barTarget;
                    }
                } else if (Game.barPos > Game.barTarget) {
                    Game.barPos -= (40 * Game.deltaTime >> 10);
                    if (Game.barPos < Game.barTarget) {
                        Game.barPos = Game.barTarget;
                    }
                }
            }
            Game.player.sprite.update(Game.deltaTime);
        }
        // A confirm key, or an expired timer, advances the sequence. The timer only counts while
        // turnCount < 2, so the final step that ends the battle needs a key.
        if (Game.isHeld(5) || Game.isHeld(11) || (Game.battleMode && Game.turnTimer <= 0 && Game.turnCount < 2)) {
            Game.waiting = false;
            Game.goTo(0, 39, false);
            if (Game.battleMode) {
                // A key press while the bar is still moving calls goTo but does not advance the
                // step.
                if (Game.turnDone) {
                    Game.turnCount++;
                    Game.turnTimer = 700;
                    if (Game.turnCount == 1) {
                        // A statB of 3 raises the target by 30; the new animation plays only when
                        // the stat is positive.
                        Game.barTarget += 10 * Game.statB;
                        if (Game.statB > 0) {
                            Game.player.sprite.setAnim(11, -1);
                        }
                    }
                    if (Game.turnCount == 2) {
                        Game.barTarget -= 10 * Game.statC;
                        if (Game.statC > 0) {
                            Game.player.sprite.setAnim(12, -1);
                        }
                    }
                    if (Game.turnCount >= 3) {
                        Game.battleMode = false;
                        Game.player.sprite.setAnim(Game.savedAnim, -1);
                        return true;
                    }
                }
            } else {
                Game.battleMode = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first index from from to 47 whose flags are nonzero, or -1 when there is none or
     * from is already past 47.
     */
    private static int findNextFilled(int from) {
        for (int i = from; i < 48; i++) {
            if (Game.slotFlags[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A title of -2 keeps whatever message and box size the caller has set, and any other title
     * replaces both. A targetId of -1 only blanks the message and leaves the box size alone. A
     * targetId of 0 takes Entity.pendingId, treating an unset -1 as 0, and clears it. A targetId
     * of -2 means the player.
     */
    static void openScreen(int title, int targetId, int assetId, int defaultAnim) {
        if (targetId == -1) {
            Game.message = " ";
        } else if (title != -2) {
            Game.message = title == -1 ? "Error" : (title < -1 ? Game.strings[-title] : Game.getString(title));
            Game.boxWidth = 20;
            Game.boxHeight = 180;
        }
        if (targetId == 0) {
            if (Entity.pendingId == -1) {
                Entity.pendingId = 0;
            }
            targetId = Entity.pendingId;
            Entity.pendingId = -1;
        }
        if (targetId == -2) {
            Game.targetId = Game.player.uid;
        } else {
            Game.targetId = targetId;
        }
        // Everything below needs the target entity to be found. The animation of sprite 1 comes
        // from Game.levelTable, indexed by the current phase and the target's direction.
        if ((Game.target = Entity.findEntity(Game.targetId, 1)) != null) {
            Game.showPage(1);
            Game.sprites[1].setAnim(Game.levelTable[Game.phase][EntityAi.getDirection(Game.target)], 1);
            // The default animation is applied only when one is given and selIdx is -1.
            if (defaultAnim != -1 && Game.selIdx == -1) {
                Game.target.sprite.setAnim(defaultAnim, -1);
            }
        }
    }

    /**
     * Starting at the first entry equal to itemId, each slot takes the value of the next one,
     * which closes the gap; itemCount then drops by one. A cursor left past the new end returns to
     * the top, and the scroll offset is recomputed for the cursor.
     */
    public static void removeItem(int itemId, boolean b) {
        boolean found = false;
        for (int i = 0; i < Game.itemCount; i++) {
            if (Game.items[i] == itemId) {
                Game.items[i] |= 0x80000000;
                found = true;
            }
            if (found) {
                Game.items[i] = Game.items[i + 1];
            }
        }
        if (found) {
            Game.itemCount--;
            if (Game.cursor >= Game.itemCount) {
                Game.cursor = 0;
            }
            if (Game.cursor > Game.visibleRows - 1) {
                Game.scrollOffset = Game.cursor - (Game.visibleRows - 1);
            }
        }
    }

    /**
     * The key counts as held when the bit that MenuScreen.checkedBitMask gives for it is set in
     * Game.keyMask.
     */
    public static boolean isKeyHeld(int keyCode) {
        return (Game.keyMask & MenuScreen.checkedBitMask(keyCode)) != 0;
    }

    // Writes entity and extra state big-endian into the "VAMP23OD" record.
    static void saveRecords() {
        // Any exception here or in Game.saveData is caught and ignored, so a failed save leaves no
        // trace.
        try {
            int i;
            int size = 0;
            // The first pass sizes the buffer. Each entity takes 16 bytes for uid, worldX, worldY
            // and layer, plus 1 enabled byte and 4 per prop, so an entity with 3 props takes 29.
            // Both passes skip the same null entries, so the writes exactly fill the buffer.
            for (i = 0; i < Game.entities.length; i++) {
                if (Game.entities[i] != null) {
                    size += 16;
                    size++;
                    if (Game.entities[i].props != null) {
                        size += Game.entities[i].props.length << 2;
                    }
                }
            }
            // Each extra takes 12 bytes for uid, worldX and worldY, plus 4 per prop. No counts or
            // lengths are written, so the bytes alone do not show where one record ends.
            for (i = 0; i < Game.extras.length; i++) {
                if (Game.extras[i] != null) {
                    size += 12;
                    if (Game.extras[i].props != null) {
                        size += Game.extras[i].props.length << 2;
                    }
                }
            }
            byte[] data = new byte[size];
            int i3 = 0;
            for (i = 0; i < Game.entities.length; i++) {
                if (Game.entities[i] != null) {
                    // The most significant byte comes first. A uid of 0x01020304 is stored as 01
                    // 02 03 04; the cast keeps only the low 8 bits, so >> and >>> give the same
                    // byte.
                    data[i3] = (byte) (Game.entities[i].uid >> 24);
                    data[i3 + 1] = (byte) (Game.entities[i].uid >>> 16);
                    data[i3 + 2] = (byte) (Game.entities[i].uid >>> 8);
                    data[i3 + 3] = (byte) Game.entities[i].uid;
                    // The index expression advances i3 past the four bytes just written before the
                    // next field is stored.
                    data[(i3 = i3 + 4)] = (byte) (Game.entities[i].worldX >> 24);
                    data[i3 + 1] = (byte) (Game.entities[i].worldX >>> 16);
                    data[i3 + 2] = (byte) (Game.entities[i].worldX >>> 8);
                    data[i3 + 3] = (byte) Game.entities[i].worldX;
                    data[(i3 = i3 + 4)] = (byte) (Game.entities[i].worldY >> 24);
                    data[i3 + 1] = (byte) (Game.entities[i].worldY >>> 16);
                    data[i3 + 2] = (byte) (Game.entities[i].worldY >>> 8);
                    data[i3 + 3] = (byte) Game.entities[i].worldY;
                    data[(i3 = i3 + 4)] = (byte) (Game.entities[i].layer >> 24);
                    data[i3 + 1] = (byte) (Game.entities[i].layer >>> 16);
                    data[i3 + 2] = (byte) (Game.entities[i].layer >>> 8);
                    data[i3 + 3] = (byte) Game.entities[i].layer;
                    // The enabled flag takes one byte; the following increment moves i3 past it to
                    // the props.
                    data[(i3 = i3 + 4)] = (byte) (Game.entities[i].enabled ? 1 : 0);
                    i3++;
                    if (Game.entities[i].props != null) {
                        // i3 advances in the loop header and j in the body, four bytes per prop.
                        for (int j = 0; j < Game.entities[i].props.length; i3 += 4) {
                            data[i3] = (byte) (Game.entities[i].props[j] >> 24);
                            data[i3 + 1] = (byte) (Game.entities[i].props[j] >>> 16);
                            data[i3 + 2] = (byte) (Game.entities[i].props[j] >>> 8);
                            data[i3 + 3] = (byte) Game.entities[i].props[j];
                            j++;
                        }
                    }
                }
            }
            for (i = 0; i < Game.extras.length; i++) {
                if (Game.extras[i] != null) {
                    data[i3] = (byte) (Game.extras[i].uid >> 24);
                    data[i3 + 1] = (byte) (Game.extras[i].uid >>> 16);
                    data[i3 + 2] = (byte) (Game.extras[i].uid >>> 8);
                    data[i3 + 3] = (byte) Game.extras[i].uid;
                    data[(i3 = i3 + 4)] = (byte) (Game.extras[i].worldX >> 24);
                    data[i3 + 1] = (byte) (Game.extras[i].worldX >>> 16);
                    data[i3 + 2] = (byte) (Game.extras[i].worldX >>> 8);
                    data[i3 + 3] = (byte) Game.extras[i].worldX;
                    data[(i3 = i3 + 4)] = (byte) (Game.extras[i].worldY >> 24);
                    data[i3 + 1] = (byte) (Game.extras[i].worldY >>> 16);
                    data[i3 + 2] = (byte) (Game.extras[i].worldY >>> 8);
                    data[i3 + 3] = (byte) Game.extras[i].worldY;
                    i3 += 4;
                    if (Game.extras[i].props != null) {
                        for (int j = 0; j < Game.extras[i].props.length; i3 += 4) {
                            data[i3] = (byte) (Game.extras[i].props[j] >> 24);
                            data[i3 + 1] = (byte) (Game.extras[i].props[j] >>> 16);
                            data[i3 + 2] = (byte) (Game.extras[i].props[j] >>> 8);
                            data[i3 + 3] = (byte) Game.extras[i].props[j];
                            j++;
                        }
                    }
                }
            }
            Game.saveData("VAMP23OD", data);
        } catch (Exception e) {
        }
    }

    /**
     * Fills a 70x20 box at x, y and draws the text centred at x+35, y+10. With hints on, the
     * button at x 90 in hint mode 0, or at x 165 in hint mode 1, is highlighted: it gets an
     * outline one pixel larger on each side and a different fill while key 5 or 11 is reported
     * pressed.
     */
    public static void drawButton(int x, int y, String text) {
        Game.canvas.setColor(5908531);
        Game.fonts[23].setText(text, null);
        if (Game.showHints && ((Game.hintMode == 0 && x == 90) || (Game.hintMode == 1 && x == 165)) && (Game.isPressed(5) || Game.isPressed(11))) {
            Game.canvas.setColor(15520197);
        }
        if (Game.showHints && ((Game.hintMode == 0 && x == 90) || (Game.hintMode == 1 && x == 165))) {
            Game.canvas.setColor(16777215);
            Game.drawOutline(Game.canvas, x - 1, y - 1, 71, 21);
            Game.canvas.setColor((Game.isPressed(5) || Game.isPressed(11)) ? 15520197 : 3107391);
        }
        Game.fillRect(Game.canvas, x, y, 70, 20);
        GameController.drawText(23, 4, text, x + 35, y + 10, 3);
    }

    /**
     * Counts entries with bit 0 set over five groups of 28, 28, 7, 10 and 14 flags, at most 87 in
     * all. Each Game.slotBits row must have at least its group's length.
     */
    static int countSetFlags() {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            int n = 0;
            int flagCount;
            switch (i) {
                case 0:
                    flagCount = 28;
                    break;
                case 1:
                    flagCount = 28;
                    break;
                case 2:
                    flagCount = 7;
                    break;
                case 3:
                    flagCount = 10;
                    break;
                case 4:
                    flagCount = 14;
                    break;
                default:
                    flagCount = 0;
                    break;
            }
            for (int j = 0; j < flagCount; j++) {
                if ((Game.slotBits[i][j] & 0x1) != 0x0) {
                    n++;
                }
            }
            count += n;
        }
        return count;
    }

    /**
     * An empty slot counts as loadable. A slot with bit 0 or bit 2 set counts as loadable only
     * when its sprite is already loaded; otherwise a load of "/4" is tried and false is returned
     * that call. A slot with bit 1 or 3 set, and neither of the others, has its sprite released if
     * loaded and counts as loadable. Any other nonzero flags give false.
     */
    private static boolean isLoadable(int slot) {
        boolean shouldSave = false;
        if (Game.slotFlags[slot] == 0) {
            shouldSave = true;
        } else if ((Game.slotFlags[slot] & 0x5) != 0x0) {
            if (Sprite.isLoaded(slot)) {
                shouldSave = true;
            } else {
                try {
                    // Bit 0 is cleared only when the load does not throw. A failed load leaves the
                    // flags unchanged, so the next call tries again.
                    Sprite.load("/4", slot, false);
                    int[] slotFlags = Game.slotFlags;
                    slotFlags[slot] &= 0xFFFFFFFE;
                } catch (Exception e) {
                }
                shouldSave = false;
            }
        } else if ((Game.slotFlags[slot] & 0xA) != 0x0) {
            if (Sprite.isLoaded(slot)) {
                try {
                    Sprite.release(slot);
                } catch (Exception e2) {
                }
                shouldSave = true;
            } else {
                shouldSave = true;
            }
        }
        return shouldSave;
    }

    public static final void drawBackground() {
        // Only scenes 11 to 13, or sub-scenes 6 and 7, clear the screen, and scenes 6, 8 and 36
        // never do.
        if (Game.sceneCode != 6 && Game.sceneCode != 36 && Game.sceneCode != 8 && (Game.sceneCode == 11 || Game.sceneCode == 12 || Game.sceneCode == 13 || Game.subScene == 6 || Game.subScene == 7)) {
            Game.clearArea(Game.canvas, 0, 0, 240, 320);
            Game.canvas.setColor(0);
            Game.fillRect(Game.canvas, 0, 0, 240, 320);
        }
    }

    /**
     * Transitions finish in a single call. A queued action with no transition running starts a
     * backward one. Forward pins transitionT at 300; backward pins it at 0, sets sprite 0 to
     * animation 4 and runs the queued action. Returns true whenever a transition step ran.
     */
    public static boolean updateTransition(boolean drawFade) {
        if (Game.pendingAction != 0 && Game.transitionDir == 0) {
            Game.transitionDir = -1;
        }
        if (Game.transitionDir > 0) {
            Game.transitionT += Game.deltaTime;
            Game.messageDirty = true;
            Game.sprites[0].update(Game.deltaTime);
            Game.transitionT = 300;
            Game.transitionDir = 0;
            return true;
        } else if (Game.transitionDir < 0) {
            Game.transitionT -= Game.deltaTime;
            Game.messageDirty = true;
            Game.sprites[0].update(Game.deltaTime);
            Game.transitionT = 0;
            Game.transitionDir = 0;
            Game.sprites[0].setAnim(4, -1);
            // Action 4 opens nextScene and action 1 opens scene 4. Actions 2 and 3 set pendingMenu
            // true or false and start a forward transition, which the next call completes; that
            // call returns true again.
            if (Game.pendingAction == 4) {
                Game.openScene(Game.nextScene);
            } else if (Game.pendingAction == 1) {
                Game.openScene(4);
            } else if (Game.pendingAction == 2) {
                Game.pendingMenu = true;
                Game.transitionDir = 1;
            } else if (Game.pendingAction == 3) {
                Game.pendingMenu = false;
                Game.transitionDir = 1;
            }
            Game.pendingAction = 0;
            return true;
        }
        return false;
    }

    /**
     * Resolves the id like the rest of this class and wraps it to 170 pixels in font 25.
     * messageIdx restarts at 0; updateScreen acts on messages 39 and 42 only once their messageIdx
     * is 1.
     */
    public static void setMessage(int id, int duration, boolean nonBlocking) {
        Game.messageOn = 1;
        Game.messageBlink = false;
        Game.messageId = id;
        Game.messageRaw = id == -1 ? "Error" : (id < -1 ? Game.strings[-id] : Game.getString(id));
        Game.messageIdx = 0;
        Game.messageText = Game.fonts[25].wrap(Game.messageRaw, 170);
        Game.fonts[25].setText(Game.messageText, null);
        Game.messageDirty = true;
    }

    public static void drawMenuItems() {
        if (Game.fonts == null || Game.fonts[24] == null) {
            return;
        }
        Game.fonts[24].setLines(4);
        // The left slot (selectionB) is drawn first, then the right slot (selectionA). Codes with
        // an icon draw the sprite that setMenuState placed; any other code is drawn as text near
        // the bottom-left or bottom-right corner.
        if (Game.selectionB != -1) {
            if (Game.selectionB == -2 || Game.selectionB == 2 || Game.selectionB == -3) {
                Game.sprites[19].draw();
            } else if (Game.selectionB == 5 || Game.selectionB == -4) {
                // The left icon for codes 5 and -4 appears only when subState is 3; the right one
                // has no such condition.
                if (Game.subState == 3) {
                    Game.sprites[21].draw();
                }
            } else if (Game.selectionB == 0) {
                Game.sprites[46].draw();
            } else {
                Game.fonts[24].drawString(Game.canvas, Game.selectionB == -1 ? "Error" : (Game.selectionB < -1 ? Game.strings[-Game.selectionB] : Game.getString(Game.selectionB)), 3, 317, 36);
            }
        }
        if (Game.selectionA != -1) {
            if (Game.selectionA == -2 || Game.selectionA == 2 || Game.selectionA == -3) {
                Game.sprites[19].draw();
            } else if (Game.selectionA == 5 || Game.selectionA == -4) {
                Game.sprites[21].draw();
            } else if (Game.selectionA == 0) {
                Game.sprites[46].draw();
            } else {
                Game.fonts[24].drawString(Game.canvas, Game.selectionA == -1 ? "Error" : (Game.selectionA < -1 ? Game.strings[-Game.selectionA] : Game.getString(Game.selectionA)), 237, 317, 40);
            }
        }
    }

    /**
     * The right action goes to selectionA and the left to selectionB. Each code with an icon
     * positions its sprite with the idle frame that pollMenuInput restores. Codes -2, 2 and -3
     * share sprite 19, and 5 and -4 share sprite 21, so when both slots use the same sprite the
     * later block wins.
     */
    public static void setMenuState(int rightAction, int leftAction, boolean pauseGame) {
        Game.selectionB = leftAction;
        Game.selectionA = rightAction;
        if (rightAction == -2 || Game.selectionB == -2) {
            Game.sprites[19].setAnim(12, -1);
            Game.sprites[19].x = 225;
            Game.sprites[19].y = 311;
        }
        if (Game.selectionB == 2 || Game.selectionA == 2) {
            Game.sprites[19].setAnim(14, -1);
            Game.sprites[19].x = 225;
            Game.sprites[19].y = 305;
        }
        if (Game.selectionB == 0 || Game.selectionA == 0) {
            Game.sprites[46].setAnim(45, -1);
            Game.sprites[46].x = 16;
            Game.sprites[46].y = 309;
        }
        if (Game.selectionB == -3 || Game.selectionA == -3) {
            Game.sprites[19].setAnim(39, -1);
            Game.sprites[19].x = 222;
            Game.sprites[19].y = 170;
        }
        if (Game.selectionB == 5 || Game.selectionA == 5) {
            // Without a weapon, code 5 is removed from whichever slot held it, so neither
            // pollMenuInput nor drawMenuItems sees it.
            if (Game.hasWeapon) {
                Game.sprites[21].setAnim(18, -1);
                Game.sprites[21].x = 16;
                Game.sprites[21].y = 305;
            } else {
                if (Game.selectionB == 5) {
                    Game.selectionB = -1;
                }
                if (Game.selectionA == 5) {
                    Game.selectionA = -1;
                }
            }
        }
        if (Game.selectionB == -4 || Game.selectionA == -4) {
            Game.sprites[21].setAnim(14, -1);
            Game.sprites[21].x = 225;
            Game.sprites[21].y = 305;
        }
        Game.pauseFlag = pauseGame;
    }

    /**
     * Dispatches on pageCode: 0 builds the menu, 3 swaps two arrow animations, 1 runs one frame of
     * input, 2 draws, 4 loads level 17, and 5 resets the selection. Each block tests a different
     * value, so one call runs at most one block.
     */
    public static void updateScreen(int pageCode) {
        if (pageCode == 0) {
            Game.drawNeeded = true;
            Game.firstFrame = true;
            // The menu shows at most four rows. Each row sprite is rebuilt at y = 95 + 45 * row,
            // and three more sprites are placed from the coordinate pairs in Game.slotPos.
            initMenuItems(0, Game.menuDefaults, 4);
            Game.dirty = false;
            Game.sprites[44].setAnim(48, -1);
            Game.sprites[43].setAnim(49, -1);
            Game.sprites[45].setAnim(51, -1);
            Game.sprites[41].setAnim(50, -1);
            Game.sprites[43].x = 120;
            Game.sprites[43].y = 268;
            Game.sprites[19].setAnim(41, -1);
            if (Game.cursorIdx == 1) {
                Game.cursorIdx = 0;
            }
            int slots = (Game.itemCount >= 4) ? 4 : Game.itemCount;
            for (int i = 0; i < slots; i++) {
                Game.sprites[Game.slotOrder[i]] = null;
            }
            for (int i = 0; i < slots; i++) {
                Game.sprites[Game.slotOrder[i]] = new Sprite(Game.fonts[22], 120, 95 + i * 45);
            }
            Game.sprites[31] = new Sprite(Game.fonts[22], Game.slotPos[0], Game.slotPos[1]);
            Game.sprites[38] = new Sprite(Game.fonts[22], Game.slotPos[2], Game.slotPos[3]);
            Game.sprites[34] = new Sprite(Game.fonts[22], Game.slotPos[4], Game.slotPos[5]);
            for (int i = 0; i < slots; i++) {
                Game.sprites[Game.slotOrder[i]].x = 120;
                Game.sprites[Game.slotOrder[i]].y = 95 + i * 45;
            }
            for (int i = 0; i < slots; i++) {
                Game.sprites[Game.slotOrder[i]].setAnim(2, -1);
            }
            // In confirm mode both soft keys are blank; otherwise the left slot gets action 0.
            if (Game.confirmMode) {
                setMenuState(-1, -1, false);
            } else {
                setMenuState(-1, 0, false);
            }
            Game.shownOnce = false;
        }
        if (pageCode == 3) {
            Game.sprites[43].setAnim(43, -1);
            Game.sprites[44].setAnim(44, -1);
        }
        if (pageCode == 1) {
            Game.sprites[43].update(Game.deltaTime);
            Game.sprites[44].update(Game.deltaTime);
            Game.sprites[45].update(Game.deltaTime);
            Game.sprites[41].update(Game.deltaTime);
            Game.tempIdx = -1;
            if (Game.needSave) {
                GameLogic.loadLevel(17, true);
                Game.needSave = false;
            }
            // In confirm mode, with fire held, a confirm key saves the game, queues scene 43
            // through a transition and leaves confirm mode.
            if (Game.confirmMode && Input.isFirePressed()) {
                if (Game.isPressed(5) || Game.isPressed(11)) {
                    Game.resetSelection();
                    Game.bannerShown = true;
                    MenuScreen.saveGame();
                    Game.pendingAction = 4;
                    Game.nextScene = 43;
                    Game.goTo(0, 39, false);
                    Game.confirmMode = false;
                    Game.shownOnce = true;
                }
            } else {
                // A requested exit starts a forward transition. If message 39 or 42 is current
                // with messageIdx 1, it also runs that message's action and ends the frame early.
                if (Game.exitRequested) {
                    Game.exitRequested = false;
                    Game.transitionT = 0;
                    Game.transitionDir = 1;
                    if (Game.messageId == 39 && Game.messageIdx == 1) {
                        Game.goTo(0, 39, false);
                        Game.nextAction = -1;
                        return;
                    }
                    if (Game.messageId == 42 && Game.messageIdx == 1) {
                        Game.goTo(0, 39, false);
                        Game.pauseFrames = 3;
                        MenuScreen.resetGame();
                        MenuScreen.resetState();
                        return;
                    }
                } else if (Game.isPressed(11) || Game.isPressed(5)) {
                    // bannerShown lets the save for item 63 run only once. The key switch below
                    // can still act on the same frame, queueing scene 43.
                    if (Game.items[Game.cursorIdx] != 106 && Game.items[Game.cursorIdx] != 83 && Game.items[Game.cursorIdx] != 62) {
                        if (Game.items[Game.cursorIdx] == 63) {
                            Game.resetSelection();
                            if (!Game.bannerShown) {
                                Game.bannerShown = true;
                                MenuScreen.saveGame();
                            }
                        } else if (Game.items[Game.cursorIdx] == 66) {
                            Game.resetSelection();
                        } else if (Game.items[Game.cursorIdx] == 68) {
                        } else if (Game.items[Game.cursorIdx] == 69) {
                        }
                    }
                } else if (Game.cursorIdx < 10) {
                    // Only the row sprite whose absolute index, row plus pageTop, equals cursorIdx
                    // uses the highlighted animation 3.
                    int slots = (Game.itemCount >= 4) ? 4 : Game.itemCount;
                    for (int i = 0; i < slots; i++) {
                        if (i + Game.pageTop == Game.cursorIdx) {
                            Game.sprites[Game.slotOrder[i]].setAnim(3, -1);
                        } else {
                            Game.sprites[Game.slotOrder[i]].setAnim(2, -1);
                        }
                    }
                } else {
                    Game.sprites[Game.slotOrder[3]].setAnim(2, -1);
                }
                // Item 62 in hard mode queues action 2 and shows message 42 instead of acting at
                // once; pendingMenu stops a second press from queueing it again.
                int key = Game.getKeyCode();
                if (key == 5 || key == 11 || key == 18) {
                    if (Game.items[Game.cursorIdx] == 106) {
                        Game.goTo(0, 39, false);
                        MenuScreen.resetState();
                    } else if (Game.items[Game.cursorIdx] == 83) {
                        Game.goTo(0, 39, false);
                        Game.pendingAction = 1;
                        Game.nextScene = 14;
                        Game.prevScene = Game.curScene;
                        Game.player = null;
                        Game.reloadFlag = true;
                        Game.paused = false;
                        ScriptInterpreter.resetGame();
                        MenuScreen.loadSave();
                    } else if (Game.items[Game.cursorIdx] == 62) {
                        if (!Game.pendingMenu) {
                            if (Game.hardMode) {
                                Game.pendingAction = 2;
                                setMessage(42, 0, false);
                                Game.pendingMenu = true;
                            } else {
                                MenuScreen.resetState();
                            }
                        }
                    } else if (Game.items[Game.cursorIdx] == 63) {
                        Game.pendingAction = 4;
                        Game.nextScene = 43;
                    } else if (Game.items[Game.cursorIdx] == 66) {
                        Game.menuOpen = true;
                        Game.pendingAction = 4;
                        Game.nextScene = 43;
                    } else if (Game.items[Game.cursorIdx] == 68) {
                        Game.goTo(0, 39, false);
                        Game.openScene(8);
                    } else if (Game.items[Game.cursorIdx] == 71) {
                        Game.goTo(0, 39, false);
                        Game.openScene(15);
                    } else if (Game.items[Game.cursorIdx] == 73) {
                        Game.goTo(0, 39, false);
                        Game.pendingAction = 2;
                        setMessage(39, 0, false);
                    }
                } else if (key == 1 || key == 8) {
                    if (Game.cursorIdx != 0) {
                        if (Game.cursorIdx > 0) {
                            Game.cursorIdx--;
                        } else {
                            Game.cursorIdx = 10;
                        }
                    }
                    if (Game.cursorIdx >= 3 && Game.cursorIdx < Game.itemCount - 1) {
                        Game.pageTop--;
                    }
                } else if ((key == 2 || key == 14) && Game.cursorIdx < Game.itemCount - 1) {
                    Game.cursorIdx++;
                    if (Game.cursorIdx >= 4 && Game.cursorIdx < Game.itemCount) {
                        Game.pageTop++;
                    }
                }
            }
            // Runs every page-1 frame, so any action queued above is started by the transition.
            updateTransition(true);
            int slots = (Game.itemCount >= 4) ? 4 : Game.itemCount;
            for (int i = 0; i < slots; i++) {
                Game.sprites[Game.slotOrder[i]].update(Game.deltaTime);
            }
        }
        if (pageCode == 2) {
            // The first frame clears the whole screen; later frames clear only from the top offset
            // of font 10 downward.
            if (Game.drawNeeded) {
                if (Game.firstFrame) {
                    Game.clearArea(Game.canvas, 0, 0, 240, 320);
                } else {
                    int top = Game.fonts[10].getOffset(0);
                    int height = 320 - Game.fonts[10].getOffset(0);
                    Game.clearArea(Game.canvas, 0, top, 240, height);
                }
                Game.canvas.setColor(0);
                Game.fillRect(Game.canvas, 0, 0, 240, 320);
                if (Input.isFirePressed() && Game.shownOnce) {
                    return;
                }
                if (Game.firstFrame) {
                    Game.fonts[10].drawFrame(Game.canvas, 0, 0, 0, 3, 0, 0);
                }
                if (Game.confirmMode && Input.isFirePressed()) {
                    Game.openNotice(Game.getString(112), -1, null, null);
                    return;
                }
                Game.firstFrame = false;
                int slots = (Game.itemCount >= 4) ? 4 : Game.itemCount;
                for (int i = 0; i < slots; i++) {
                    Game.sprites[Game.slotOrder[i]].draw();
                }
                // The labels of the visible rows are drawn from pageTop down. pageSel keeps the
                // 1-based index of item 63 for the blinking marker.
                int maxShow = (Game.itemCount >= 4) ? (4 + Game.pageTop) : Game.itemCount;
                for (int i = Game.pageTop; i < maxShow; i++) {
                    String label = ScriptInterpreter.wrapText(Game.fonts[25], Game.items[i] == -1 ? "Error" : (Game.items[i] < -1 ? Game.strings[-Game.items[i]] : Game.getString(Game.items[i])), 240);
                    int fontType = 4;
                    if (Game.items[i] == 63) {
                        Game.pageSel = (short) (i + 1);
                        fontType = 3;
                    } else if (Game.items[i] == 66) {
                        fontType = 3;
                    }
                    GameController.drawText(25, fontType, label, 120, (i - Game.pageTop) * 45 + 95, 3);
                }
                // Bit 9 of the clock flips every 512 ms, which makes the marker blink. The marker
                // shows only while row pageSel - pageTop is one of the four visible rows. With
                // pageSel 1 and pageTop 0 it sits at y = 95 + 45 - 52 = 88, 7 pixels above the
                // first row.
                if (Input.isFirePressed() && !Game.bannerShown && (System.currentTimeMillis() & 512L) != 0L && Game.pageSel - Game.pageTop <= 4 && Game.pageSel - Game.pageTop > 0) {
                    Image img = Game.images[1];
                    int n = 95 + (Game.pageSel - Game.pageTop) * 45 - 52;
                    Game.drawImage(Game.canvas, img, 195, n, 20, true);
                }
                // Sprite 43 shows while items remain below the cursor, and sprite 44 at (120, 40)
                // while items remain above it. At the top, the area of sprite 44's current frame,
                // centred on (120, 37), is filled over instead.
                if (Game.cursorIdx < Game.itemCount - 1) {
                    Game.clearArea(Game.canvas, 0, 0, 240, 320);
                    Game.sprites[43].draw();
                }
                if (Game.cursorIdx >= 1) {
                    Game.sprites[44].x = 120;
                    Game.sprites[44].y = 40;
                    Game.sprites[44].draw();
                } else if (Game.cursorIdx == 0) {
                    Game.clearArea(Game.canvas, 0, 0, 240, 320);
                    Game.canvas.setColor(0);
                    Game.fillRect(Game.canvas, 120 - (Game.sprites[44].font.getWidth(Game.sprites[44].getFrame()) >> 1), 37 - (Game.sprites[44].font.getOffset(Game.sprites[44].getFrame()) >> 1), Game.sprites[44].font.getWidth(Game.sprites[44].getFrame()), Game.sprites[44].font.getOffset(Game.sprites[44].getFrame()));
                }
            } else {
                Game.fillRect(Game.canvas, 0, 0, 240, 320);
            }
            // pauseFrames holds off the redraw flag for that many frames; each frame counts it
            // down by one.
            if (Game.pauseFrames == 0) {
                Game.drawNeeded = true;
            } else {
                Game.pauseFrames--;
            }
        }
        if (pageCode == 4) {
            GameLogic.loadLevel(17, true);
        }
        if (pageCode == 5) {
            Game.resetSelection();
        }
    }

    /**
     * Passes the first four entries of r, in order, to Game.hitTest; r must hold at least four
     * values.
     */
    public static boolean applyBounds(int[] r, boolean checkBounds) {
        return Game.hitTest(r[0], r[1], r[2], r[3], checkBounds);
    }
}
