import javax.microedition.lcdui.Graphics;

/**
 * Menus and touch buttons: the two soft keys, the menu lists and the main menu, the transitions
 * between menu states, the confirm dialogs, the choice boxes of a dialogue and the saved object
 * record.
 *
 * A soft key holds a value that getSoftKey reports when its button is tapped: -2 pauses, 2 goes
 * back, 5 restarts the level, -4 and -3 leave and turn the help pages, -1 shows no button. The
 * right value lives in GameState.exitCode2 and the left in GameState.menuCount. A transition
 * runs on GameState.demoLevel (1 coming in, -1 going out) and then carries out the action in
 * GameState.pauseTimer: 4 opens state frameCounter2, 1 starts the loader, 2 opens the confirm
 * dialog and 3 closes it.
 */
final class Menu {
    /** Items of the main menu: new game, levels, promotion, options, gallery, credits, exit. */
    private static final int[] mainItems = {106, 63, 66, 68, 70, 71, 73};

    /** The main menu once progress is saved: continue, then new game behind a confirm. */
    private static final int[] savedItems = {83, 62, 63, 66, 68, 70, 71, 73};

    static void setSoftKeys(int right, int left, boolean pause) {
        GameState.exitCode2 = right;
        GameState.menuCount = left;
        GameState.confirmKeyDown = pause;
        for (int side = 0; side < 2; side++) {
            int value = side == 0 ? right : left;
            Sprite2 button = button(value);
            if (button != null) {
                int[] area = area(value);
                button.setAnim(anim(value, false), -1);
                button.x = area[0] + 12;
                button.y = area[1] + 14;
            }
        }
    }

    /** The value of the soft key tapped on this frame, or -1; a held key only looks pressed. */
    static int getSoftKey() {
        for (int side = 0; side < 2; side++) {
            int value = side == 0 ? GameState.exitCode2 : GameState.menuCount;
            Sprite2 button = button(value);
            if (button == null) {
                continue;
            }
            int[] area = area(value);
            if (GameLogic.isConditionMet(area[0], area[1], area[2], area[3])) {
                button.setAnim(anim(value, true), -1);
                return -1;
            }
            button.setAnim(anim(value, false), -1);
            if (GameState.isPointerInRegion(2, area[0], area[1], area[2], area[3])) {
                return value;
            }
        }
        return -1;
    }

    static void drawSoftKeys() {
        for (int side = 0; side < 2; side++) {
            Sprite2 button = button(side == 0 ? GameState.exitCode2 : GameState.menuCount);
            if (button != null) {
                button.update(GameState.deltaTime);
                button.render();
            }
        }
    }

    private static Sprite2 button(int value) {
        if (GameState.buttons == null) {
            return null;
        }
        if (value == -2 || value == 2 || value == -3) {
            return GameState.buttons[19];
        }
        return value == 5 || value == -4 ? GameState.buttons[21] : null;
    }

    private static int anim(int value, boolean pressed) {
        if (value == -2) {
            return pressed ? 15 : 12;
        }
        if (value == -3) {
            return pressed ? 41 : 39;
        }
        if (value == 5) {
            return pressed ? 19 : 18;
        }
        return pressed ? 17 : 14;
    }

    /** Touch area of a soft key: the bottom corners, and the right arrow of the help pages. */
    private static int[] area(int value) {
        if (value == -3) {
            return new int[] {262, 85, 48, 48};
        }
        return value == 5 ? new int[] {0, 193, 48, 48} : new int[] {273, 193, 48, 48};
    }

    static void updateTransition() {
        if (GameState.pauseTimer != 0 && GameState.demoLevel == 0) {
            GameState.demoLevel = -1;
        }
        if (GameState.demoLevel > 0) {
            GameState.fadeTarget = 300;
            GameState.demoLevel = 0;
            GameState.isHorizontal = true;
        } else if (GameState.demoLevel < 0) {
            GameState.fadeTarget = 0;
            GameState.demoLevel = 0;
            GameState.isHorizontal = true;
            int action = GameState.pauseTimer;
            GameState.pauseTimer = 0;
            if (action == 4) {
                GameState.setStage(GameState.frameCounter2);
            } else if (action == 1) {
                GameState.setStage(4);
            } else if (action == 2) {
                GameState.gameOver2 = true;
                GameState.demoLevel = 1;
            } else if (action == 3) {
                GameState.gameOver2 = false;
                GameState.demoLevel = 1;
            }
        }
    }

    /**
     * Shows the items as the menu list; the selection is the one stored under index on leaving,
     * or the first item for index -1. rows is how many rows fit before the list scrolls.
     */
    static void setMenu(int index, int[] items, int rows) {
        GameState.setMenuItems(index, items);
        GameState.keys = rows;
        GameState.health = index >= 0 ? GameState.colorPalette[index] : 0;
        if (GameState.health >= GameState.coins) {
            GameState.health = 0;
        }
        GameState.currentSlot = GameState.health;
        GameState.buttons[14].setAnim(2, -1);
    }

    static void initLayout(int rows) {
        GameState.keys = rows;
        GameState.ammo = 0;
        GameState.scrollY = 0;
        GameState.combo = GameState.fontCache[24].getTotalHeight();
    }

    /** Marks the item as not selectable, or clears the mark. */
    static void markItem(int id, boolean marked) {
        for (int i = 0; i < GameState.coins; i++) {
            if ((GameState.menuFlags[i] & 0xfffffff) == id) {
                GameState.menuFlags[i] = marked ? GameState.menuFlags[i] | 0x80000000 : GameState.menuFlags[i] & 0x7fffffff;
            }
        }
    }

    /**
     * Prepares confirm dialog id, a question shown by its text id, with the yes and no buttons
     * (gameType 1); setLabel alone shows a plain text. The interval is not used.
     */
    static void openConfirm(int id, int interval) {
        GameState.setLabel(GameState.getString(id));
        GameState.gameType = 1;
        GameState.levelIndex = id;
    }

    static void drawBackground() {
        Graphics g = GameState.screenGraphics;
        g.setColor(0);
        GameState.fillRectMirrored(g, 0, 0, 320, 240);
        if (GameState.activeMenu != null) {
            GameState.activeMenu.drawFrame(g, 0, 0, 0, 0, 0, 0);
        }
    }

    /** The panel behind the menu list. */
    static void drawMenu() {
        GameState.screenGraphics.setColor(3872801);
        GameState.fillRectMirrored(GameState.screenGraphics, 40, 60, 240, 150);
    }

    static void drawLabelButton(int x, int y, String text) {
        GameState.screenGraphics.setColor(GameLogic.isConditionMet(x, y, 70, 20) ? 15520197 : 5908531);
        GameState.fillRectMirrored(GameState.screenGraphics, x, y, 70, 20);
        LevelRenderer.drawText(23, 4, text, x + 35, y + 10, 3);
    }

    /**
     * Opens the dialogue box of text title (-2 keeps the text in messageText) for the actor
     * targetId (-2 the player, -1 blanks the text), and gives the actor animation defaultAnim.
     */
    static void showMessage(int title, int targetId, int defaultAnim) {
        if (targetId == -1) {
            GameState.messageText = " ";
        } else if (title != -2) {
            GameState.messageText = title == -1 ? "Error" : title < -1 ? GameState.stringCache[-title] : GameState.getString(title);
        }
        if (targetId == -2) {
            targetId = GameState.player.id;
        }
        if ((GameState.speaker = Actor.findActorById(targetId, 1)) != null) {
            GameState.changeState(1);
            if (defaultAnim != -1 && GameState.lastArgument == -1) {
                GameState.speaker.sprite.setAnim(defaultAnim, -1);
            }
        }
    }

    /** The choice row of the dialogue box under the pointer, or -1; a tap on it confirms. */
    static int findTouchedButton() {
        if (GameState.pointerX <= GameState.barX || GameState.pointerX >= GameState.barX + GameState.boxWidth) {
            return -1;
        }
        int y = GameState.pointerY - GameState.barY;
        int row = y >= 0 && y < GameState.timerTicks ? 0 : y >= GameState.timerTicks && y < GameState.timerTicks + GameState.drawX ? 1 : -1;
        if (row >= 0 && GameState.isStateSecond()) {
            GameState.isMenuOpen = true;
        }
        return GameState.isActiveState() || GameState.isStateSecond() ? row : -1;
    }

    /** True once the player confirms, by key 5 or 11 or a tap. */
    static boolean tryConfirm() {
        if (GameState.isKeyReleased(5) || GameState.isKeyReleased(11) || GameState.isStateSecond()) {
            GameStateController.showScreen(39);
            return true;
        }
        return false;
    }

    /** Sprite requests waiting to be loaded, over the five sprite groups. */
    static int countActiveFlags() {
        int count = 0;
        int[] sizes = {28, 28, 7, 10, 14};
        for (int kind = 0; kind < 5; kind++) {
            for (int i = 0; i < sizes[kind] && i < GameState.mapLayers[kind].length; i++) {
                if ((GameState.mapLayers[kind][i] & 0x01) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Writes the objects into record VAMP23OD, in the layout GameLogic.loadObjectData reads. */
    static void saveData() {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            for (int i = 0; i < GameState.actorSets.length; i++) {
                Actor a = GameState.actorSets[i];
                if (a != null) {
                    out.writeInt(a.id);
                    out.writeInt(a.posX);
                    out.writeInt(a.posY);
                    out.writeInt(a.depth);
                    out.writeByte(a.hidden ? 1 : 0);
                    for (int j = 0; a.state != null && j < a.state.length; j++) {
                        out.writeInt(a.state[j]);
                    }
                }
            }
            for (int i = 0; i < GameState.actorTable.length; i++) {
                Actor a = GameState.actorTable[i];
                if (a != null) {
                    out.writeInt(a.id);
                    out.writeInt(a.posX);
                    out.writeInt(a.posY);
                    for (int j = 0; a.state != null && j < a.state.length; j++) {
                        out.writeInt(a.state[j]);
                    }
                }
            }
            GameState.saveRecord("VAMP23OD", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /** State 38, the main menu. */
    static void handleMainMenu(int message) {
        if (message == 0) {
            setMenu(0, GameState.isLeaderboard ? savedItems : mainItems, 4);
            setSoftKeys(-1, -1, false);
            GameState.demoLevel = 1;
            GameState.fadeTarget = 0;
            GameState.isHorizontal = true;
        }
        if (message == 3) {
            GameState.colorPalette[0] = GameState.health;
        }
        if (message == 1) {
            GameState.handleSelection();
            int key = GameState.lastReleasedKey();
            if (GameState.isMenuOpen || key == 18 || key == 5 || key == 11) {
                GameState.isMenuOpen = false;
                GameState.isHorizontal = true;
                int item = GameState.menuFlags[GameState.health] & 0xfffffff;
                GameStateController.showScreen(39);
                if (item == 106) {
                    // The settings record that the loading steps wrote becomes the buffer that
                    // later saves fill; the stage's level script gives the first map.
                    GameLogic.loadSettings();
                    GameLogic.startNewGame();
                } else if (item == 83) {
                    // Continue: the loader rebuilds the saved stage, map and objects, as after a
                    // scene change, and step 142 puts the player back (continueAvailable).
                    GameState.continueAvailable = true;
                    ScriptEngine.resetGame();
                    GameLogic.loadSettings();
                    GameState.activeIndices = GameState.fixedTable2;
                    GameState.frameCounter2 = 14;
                    GameState.pauseTimer = 1;
                } else {
                    GameState.pauseTimer = 4;
                    GameState.frameCounter2 = item == 63 ? 36 : item == 66 ? 43 : item == 68 ? 8 : item == 70 ? 39 : item == 71 ? 15 : 35;
                    if (item == 73) {
                        GameState.level = 8;
                    } else if (item == 62) {
                        GameState.level = 4;
                    }
                }
            }
            updateTransition();
        }
        if (message == 2 && (GameState.isHorizontal || GameState.forceRedraw)) {
            drawBackground();
            drawMenu();
            GameState.setClipMirrored(GameState.screenGraphics, 100, 60, 120, 150);
            GameState.drawItemList(160, 120, 3, 1, 0, 50);
            GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
            GameState.isHorizontal = false;
        }
    }
}
