/*
 * Drives a menu-and-loading screen flow as a state machine on a Canvas. processMessage dispatches
 * each message to the case chosen by currentScreen2. By what the branches do, message 0 sets a
 * state up, 1 runs per-frame input and timing, 2 draws through screenGraphics, 3 tears down, and 4
 * and 5 carry smaller per-state events. States never switch themselves: they either call
 * requestState or fill pendingState with a nonzero transitionState, and the switch happens where
 * those fields are read. All state lives in static fields shared by every case, so a field set on
 * entering one state is often read by the next.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A single class serves as the drawable, updatable and runnable object. All of its data is static,
 * so every instance shares the same screens, widgets and counters.
 */
public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable {
    private static int[][] tileGrid;
    private static int previousState;
    /**
     * Selects which case of processMessage receives each message. Every draw and update path
     * branches on it first.
     */
    public static int currentScreen2;
    /**
     * Target state recorded by requestState. The switch itself happens where this field is read,
     * not inside processMessage.
     */
    private static int nextState;
    /**
     * Raised together with nextState. While it stays set, the draw of state 35 skips its title,
     * label and list.
     */
    private static boolean fillSlotData;
    private static boolean redrawAll;
    private static int animTick;
    private static int frameCounter;
    private static boolean inputLocked;
    private static boolean menuOpen;
    private static int[] tileIndices;
    private static int[] menuFrames;
    private static int[] defaultLayout;
    private static int[] defaultTable;
    private static int[] optionFrames;
    private static int[] activeIds;
    /**
     * State to move to once the transition started by a nonzero transitionState runs. Menus set
     * the two fields together, usually with transitionState 4.
     */
    private static int pendingState;
    /**
     * In state 4 this counts finished load steps against loadTotal to size the loading bar. State
     * 15 reuses it as a scroll offset that starts at 238 and wraps.
     */
    private static int loadProgress;
    private static int loadTotal;
    private static boolean actionPending;
    private static boolean actionLatched;
    private static boolean loadFinished;
    /**
     * True while processSpriteRequests still has work. State 2 sets it, and state 4 reads it to
     * step the loading bar between load stages.
     */
    private static boolean loadingSprites;
    /**
     * Together with chunkCount2 (the request total counted by countActiveSlots), this splits one
     * load stage of the bar into equal steps.
     */
    private static int requestsDone;
    private static int chunkCount2;
    private static String statusText;
    private static byte[][] chunkData;
    private static short[][] chunkShorts;
    private static int[] widths;
    private static int[][] tileMap;
    private static byte[] dirtyFlags;
    private static int[] pauseItems;
    private static int[] levelItems;
    private static int[] pauseTabs;
    private static int[] inventoryItems;
    private static int[] objectiveItems;
    private static int[] helpItems;
    private static int[] statsItems;
    private static int[] optionItems;
    private static int[] confirmItems;
    private static int[] mainMenuItems;
    private static int[] menuIcons;
    private static int[] gridX;
    private static int[] menuSelections;
    private static int[] currentList;
    private static int[] menuItems;
    /**
     * Index of the highlighted entry in menuItems. Each menu masks that entry with 0xfffffff to
     * get the item id it branches on.
     */
    private static int cursorIndex;
    private static int ammoCount;
    /**
     * Nonzero starts a screen transition. The confirm dialog also treats any nonzero value as a
     * reason to ignore keys.
     */
    private static int transitionState;
    /**
     * Chooses what the options screen (10) toggles and what the confirm dialog (35) shows and does
     * when its item 6 is picked.
     */
    private static int gameMode;
    private static int initialCursor;
    private static boolean confirmPressed;
    private static int[] slotTable;
    private static boolean messageShown;
    /**
     * Set when a modal message has closed. The next update of states 8, 11, 35 and 36 consumes it
     * before any menu input is read.
     */
    private static boolean messageClosed;
    private static boolean messageQueued;
    private static int messageScroll;
    /**
     * Id of the last message shown. Read together with messageChoice when the message closes to
     * decide the follow-up action, for example 90 with choice 1 in the main menu.
     */
    private static int messageId;
    private static String messageText;
    private static int messageChoice;
    private static boolean hudVisible;
    private static boolean menuVisible;
    private static boolean soundOn2;
    private static boolean optionTwoOn;
    private static boolean[] slotUsed;
    private static int choice;
    public static boolean gamePaused;
    public static boolean muted;
    private static short[] frameOffsets;
    private static byte[] tileFlags;
    private static byte[] layerFlags;
    private static Unit[] units;
    public static int unitCount;
    private static Unit selectedUnit;
    public static int turn;
    private static Module module;
    private static Unit bitmapCache;
    private static Unit bottomObject;
    private static int displayValue;
    private static int targetValue;
    private static Image fadeImage;
    public static Unit playerUnit;
    public static boolean canRepaint;
    private static String[][] textPages;
    private static boolean pauseLocked;
    private static String levelName;
    static int levelProgress;
    static int[][] spawnTable;
    private static boolean comboDone;
    /**
     * Key sequence for the combo on the main menu. comboTimer indexes the next expected key.
     */
    private static int[] comboKeys;
    /**
     * The combo completes when comboTimer reaches this value minus one.
     */
    private static int difficultyCount;
    private static int comboTimer;
    /**
     * Height of the scrolling text window in state 15, rounded down to whole text lines. bufferTop
     * is the window top (52) plus this height, and it is where scrolled text starts.
     */
    private static int bufferHeight;
    private static int bufferTop;
    private static Image cursorImage2;
    /**
     * Graphics of the off-screen wrap-around buffer for state 15. It is null outside that state,
     * and the draw then treats the scroll as done.
     */
    private static Graphics graphicsTarget;
    private static int textY;
    /**
     * Node.textStart and Node.textEnd saved on entering state 15 (the second kept in clipSize).
     * They are restored after every draw and on exit, because the scroll draw rewrites that global
     * range one line at a time.
     */
    private static int savedTextStart;
    private static int clipSize;
    /**
     * Set by the state 15 draw when the last line has scrolled past. The next update then restarts
     * textY from bufferTop.
     */
    private static boolean textDone;
    private static int dayPhase;
    private static int attempts;
    private static boolean restartPending;
    private static boolean levelChosen;
    private static int localeIndex;
    private static boolean blinkPaused;
    private static Image[] icons;
    public static Node[] widgets;
    public static Node[] buttonPanels;
    public static Node[] backgroundPanels;
    public static Node[] cursorSprites;
    public static Node[] buttonSprites;
    private static Node backdropSprite;
    public static boolean[] unlocked;
    private static int timerTicks;
    private static boolean exitPending;
    private static boolean fromMainMenu;
    private static boolean confirmPending;
    private static String currentBgm;
    private static String bodyText;
    /**
     * transitionDir and transitionTime are reset whenever a menu state enters or a message closes.
     * Tab changes in the pause menu use direction 0 instead of 1.
     */
    private static int transitionDir;
    private static int transitionTime;
    public static boolean hasFocus;
    /**
     * Requests one redraw. Draw branches run only while this or forceRedraw is set and then clear
     * it, so most screens repaint only after a change.
     */
    private static boolean flashActive;
    public static int bonusCount;
    public static int roundCount;
    private static boolean pauseDirty;
    private static boolean resumePending;
    private static boolean cheatDone;
    public static Sprite[] buttons;
    public static int pendingScore;
    public static int pendingBonus;
    private static int[][] stageTable;
    public static int coins;
    public static String[] stringTable;
    public static boolean dismissed;
    private static boolean actionReady;
    /**
     * fallbackTextId and overrideChoice can replace the stage text shown on the loading screen.
     * overrideChoice wins when it is not -1; state 4 resets it to -1 once loading completes.
     */
    private static int fallbackTextId;
    private static int overrideChoice;
    private static int loadingTextId;
    public static int currentScreen;
    public static int screenId;
    private static boolean saveRequired;
    private static boolean resumeAvailable;
    private static boolean tutorialShown;
    public static boolean dataChanged;
    private static int pendingFrames;
    public static boolean hasLoadedSprites;
    public static boolean gameOver;
    private static boolean returnToGame;
    private static int idleTicks;
    /**
     * Milliseconds-like counter in state 4. It is 0 after the confirm key, grows by frameDelta
     * each update, and is -1 when idle; passing 500 ends the wait.
     */
    private static int menuCursor;
    /**
     * Each row holds the currentScreen value, the screenId (-1 for none) and the loading-text
     * override picked by the level menu.
     */
    private static int[][] levelTable;
    /**
     * Target of all drawing in processMessage. It must be assigned before any draw message
     * arrives.
     */
    public static Graphics screenGraphics = null;
    static int exitCode;
    private static boolean forceRedraw;
    private static MIDlet midlet;
    /**
     * Set to 1 while state 4 is active and back to -1 when it exits.
     */
    private static int currentPhase = -1;
    /**
     * Time step of the current update. It is subtracted from timerTicks and added to menuCursor.
     */
    static int frameDelta;
    /**
     * Half of this value is added before the shift right by 8 in the fade-strip alpha, rounding
     * the 8-bit fixed-point result.
     */
    static final int FIXED_ONE = 1 << 8;
    private static String encodingName;

    /**
     * Only records the target and raises fillSlotData. The rest of the caller keeps running, so
     * callers that must stop right after it use break or return.
     */
    private static void requestState(int stateId) {
        nextState = stateId;
        fillSlotData = true;
    }

    /**
     * Handles one message for the current state. Each case tests msg with independent ifs, so a
     * message matching none of them does nothing. Any exception from a handler is caught below and
     * the call returns normally, so a failure skips only the rest of that message.
     */
    private void processMessage(int msg) {
        try {
            // Labelled so the confirm dialog can leave the whole switch at once. That also skips
            // its trailing sound and updateTransition call.
            stateSwitch: switch (currentScreen2) {
                case 1:
                    if (msg == 0) {
                        encodingName = "ISO-8859-1";
                        // First-entry allocation of the shared widget, panel and flag arrays.
                        // Later states index widgets up to 27 and unlocked up to 9, which these
                        // sizes cover.
                        icons = new Image[2];
                        widgets = new Node[28];
                        buttonPanels = new Node[28];
                        backgroundPanels = new Node[7];
                        cursorSprites = new Node[10];
                        buttonSprites = new Node[14];
                        unlocked = new boolean[10];
                        Unit.blocked = new boolean[7][30];
                        chunkData = new byte[5][28];
                        chunkShorts = new short[5][28];
                        dirtyFlags = new byte[48];
                        soundOn2 = false;
                        optionTwoOn = false;
                        blinkPaused = false;
                        // gridX and widths must already be filled before this state starts, since
                        // they are read here without checks.
                        localeIndex = gridX[0];
                        // Six slots: slot 5 gets width 24 and slots 0 to 4 take their widths from
                        // widths, which therefore needs at least five entries.
                        Node.allocateSlots(6);
                        Node.setSlotWidth(5, 24);
                        for (int i = 0; i < 5; i++) {
                            Node.setSlotWidth(i, widths[i]);
                        }
                    }
                    // The first update already requests state 2, so this state only lasts from
                    // entry to the next update.
                    if (msg == 1) {
                        requestState(2);
                    }
                    // Messages 4 and 5 toggle blinkPaused, which the pause menu also sets on entry
                    // and clears on leaving.
                    if (msg == 4) {
                        blinkPaused = false;
                    }
                    if (msg == 5) {
                        blinkPaused = true;
                    }
                    return;
                case 2:
                    if (msg == 0) {
                        // Each archive is opened, read by consecutive buildSprite calls whose
                        // first argument counts from 0 within it, and released before the next is
                        // opened. Sprites from different archives must not be built in between.
                        openArchive("/5");
                        widgets[9] = buildSprite(0, 1, false, false);
                        widgets[11] = buildSprite(1, 1, true, true);
                        widgets[12] = buildSprite(2, 1, false, false);
                        widgets[13] = buildSprite(3, 1, false, false);
                        widgets[14] = buildSprite(4, 255, false, false);
                        widgets[15] = buildSprite(5, 1, false, false);
                        widgets[16] = buildSprite(6, 1, false, false);
                        widgets[17] = buildSprite(7, 1, false, false);
                        widgets[18] = buildSprite(8, 1, false, false);
                        widgets[19] = buildSprite(9, 15, false, false);
                        widgets[20] = buildSprite(10, 1, false, false);
                        widgets[21] = buildSprite(11, 1, false, false);
                        widgets[26] = buildSprite(12, 1, false, false);
                        widgets[27] = buildSprite(13, 1, false, false);
                        releaseStream();

                        openArchive("/6");
                        widgets[10] = buildSprite(0, 1, false, false);
                        widgets[22] = buildSprite(1, 1, false, false);
                        releaseStream();

                        openArchive("/7");
                        backdropSprite = buildSprite(0, 1, false, false);
                        releaseStream();

                        // Replaces the array from state 1 with a fresh one: entries 0, 1 and 3 to
                        // 7 are true, and 2, 8 and 9 stay false. Each unlocked entry then gets
                        // setSlotFlags with the same arguments.
                        unlocked = new boolean[10];
                        unlocked[0] = true;
                        unlocked[1] = true;
                        unlocked[3] = true;
                        unlocked[4] = true;
                        unlocked[5] = true;
                        unlocked[6] = true;
                        unlocked[7] = true;
                        for (int i = 0; i < 10; i++) {
                            if (unlocked[i]) {
                                setSlotFlags(i, 3, 1, 0, 0);
                            }
                        }
                        // Allocated only once with 47 entries. Re-entering this state keeps the
                        // array but rebuilds every entry listed below.
                        if (buttons == null) {
                            buttons = new Sprite[47];
                        }
                        buttons[0] = new Sprite(widgets[11], 88, 103);
                        buttons[14] = new Sprite(widgets[12], 88, 103);
                        buttons[3] = new Sprite(widgets[11], 88, 103);
                        buttons[15] = new Sprite(widgets[11], 0, 0);
                        buttons[18] = new Sprite(widgets[13], 0, 0);
                        buttons[19] = new Sprite(widgets[13], 0, 0);
                        buttons[20] = new Sprite(widgets[13], 0, 0);
                        buttons[20].setAnimation(13, 1);
                        buttons[41] = new Sprite(widgets[13], 0, 0);
                        buttons[21] = new Sprite(widgets[13], 0, 0);
                        buttons[22] = new Sprite(widgets[13], 0, 0);
                        buttons[22].setAnimation(22, 1);
                        buttons[25] = new Sprite(widgets[17], 0, 0);
                        buttons[28] = new Sprite(widgets[18], -100, 0);
                        buttons[29] = new Sprite(widgets[19], -100, 0);
                        buttons[29].setAnimation(0, -1);
                        buttons[30] = new Sprite(widgets[21], 760, 390);
                        buttons[36] = new Sprite(widgets[11], 88, 103);
                        buttons[39] = new Sprite(widgets[22], 0, 0);
                        buttons[40] = new Sprite(widgets[22], 0, 0);
                        buttons[43] = new Sprite(widgets[13], 0, 0);
                        buttons[43].setAnimation(43, -1);
                        buttons[44] = new Sprite(widgets[13], 0, 0);
                        buttons[44].setAnimation(44, -1);
                        buttons[46] = new Sprite(widgets[13], 0, 0);
                        buttons[45] = new Sprite(widgets[13], 0, 0);
                        buttons[45].setAnimation(51, -1);
                        flashActive = true;
                        // Mode 0 is set before prepareScene runs, so the scene is prepared for
                        // that mode.
                        setMode(0);
                        prepareScene();

                        // White strip whose alpha rises towards the middle column and falls off again
                        int[] pixels = Node.getPixelBuffer((int[]) null);
                        for (int row = 0; row < 20; row++) {
                            for (int col = 0; col < 60; col++) {
                                if (col < 30) {
                                    pixels[row * 60 + col] = (((col << 8) / 30 * 225 + (FIXED_ONE >> 1)) >> 8) << 24
                                            | 0xffffff;
                                } else {
                                    int mirrored = 60 - col;
                                    pixels[row * 60 + col] = (((mirrored << 8) / 30 * 225 + (FIXED_ONE >> 1)) >> 8) << 24
                                            | 0xffffff;
                                }
                            }
                        }
                        // processAlpha is true, so the alpha byte placed with << 24 above is kept
                        // in the image.
                        fadeImage = Image.createRGBImage(pixels, 60, 20, true);
                    }
                    // Nothing happens on updates until animTick exceeds 5000. On the first
                    // qualifying update the request total is counted once; the StringBuffer is
                    // only built from it.
                    if (msg == 1 && animTick > 5000) {
                        if (!loadingSprites) {
                            loadingSprites = true;
                            chunkCount2 = countActiveSlots();
                            new StringBuffer().append("[0/").append(chunkCount2).append("] - EXECUTE SPRITE REQUESTS");
                        }
                        // Keeps loadingSprites true while processSpriteRequests reports more work.
                        // When it returns false, the loading screen is entered with tileIndices as
                        // the load list.
                        if (!(loadingSprites = processSpriteRequests())) {
                            activeIds = tileIndices;
                            requestState(4);
                        }
                    }
                    // The splash is drawn centred at (88, 103) only when a redraw was requested.
                    // flashActive was set on entry, so it paints once unless forceRedraw is
                    // raised.
                    if (msg == 2 && (flashActive || forceRedraw)) {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, 176, 206);
                        widgets[9].drawFrame(screenGraphics, 0, 88, 103, 0, 0, 0);
                        flashActive = false;
                    }
                    if (msg == 3) {
                        widgets[9] = null;
                    }
                    return;
                case 3:
                    handleTitleScreen(msg);
                    return;
                case 4:
                    if (msg == 0) {
                        // Entering the loading screen resets every load counter. loadTotal comes
                        // from activeIds, so the caller must set activeIds before requesting state
                        // 4; an empty array would make the bar's divisions throw, and the outer
                        // catch swallows that.
                        applyCodes(-1, -1, false);
                        actionLatched = false;
                        actionPending = true;
                        loadProgress = 0;
                        loadTotal = activeIds.length;
                        loadingSprites = false;
                        loadFinished = false;
                        idleTicks = 0;
                        setMode(1);
                        currentPhase = 1;
                        // For the two game tables (defaultTable or defaultLayout), timerTicks is
                        // set to -1 so the countdown below stays idle, and the track changes at
                        // once.
                        if (activeIds == defaultTable || activeIds == defaultLayout) {
                            timerTicks = -1;
                            changeTrack(0, true);
                        }
                        // Text choice: menuFrames always uses 60. Otherwise the stage row is used,
                        // replaced by overrideChoice when that is not -1, or by fallbackTextId
                        // when only that is set.
                        if (activeIds == menuFrames) {
                            loadingTextId = 60;
                        } else {
                            loadingTextId = getStageRow();
                            if (overrideChoice == -1) {
                                if (fallbackTextId != -1) {
                                    loadingTextId = fallbackTextId;
                                }
                            } else {
                                loadingTextId = overrideChoice;
                            }
                        }
                        // The backdrop may have been released by another state, so it is rebuilt
                        // from the same archive on demand.
                        if (backdropSprite == null) {
                            openArchive("/7");
                            backdropSprite = buildSprite(0, 1, false, false);
                            releaseStream();
                        }
                        // Saves the record tables only when cheatDone is set, then clears the
                        // flag, so each load of defaultLayout saves at most once.
                        if (activeIds == defaultLayout) {
                            if (cheatDone) {
                                saveRecordTables();
                            }
                            cheatDone = false;
                        }
                    }
                    // Leaving the loading screen clears activeIds. Any later entry to state 4
                    // therefore needs a fresh list from its caller.
                    if (msg == 3) {
                        currentPhase = -1;
                        pendingFrames = 3;
                        activeIds = null;
                        hasLoadedSprites = false;
                        gameOver = false;
                    }
                    if (msg == 1) {
                        // Counts down only while positive. The track changes once on the update
                        // that takes it to zero or below; -1 never triggers.
                        if (timerTicks > 0 && (timerTicks -= frameDelta) <= 0) {
                            changeTrack(0, true);
                        }
                        runScriptStep();
                        updateEffects();
                        // For the two game tables this passes only when key 11 or 5 is released.
                        // For any other list it passes every update.
                        if (isKeyJustReleased(11) || isKeyJustReleased(5)
                                || activeIds != defaultTable && activeIds != defaultLayout) {
                            confirmPressed = false;
                            if (actionLatched) {
                                menuCursor = 0;
                                // Only a real key release resets sprites (except for
                                // optionFrames), plays the sound and starts sequence 80. Lists
                                // that pass without a key skip this.
                                if (isKeyJustReleased(11) || isKeyJustReleased(5)) {
                                    if (activeIds != optionFrames) {
                                        Sprite.resetAll();
                                    }
                                    playTrackIndex(0, 39, false);
                                    startSequence(80);
                                }
                            }
                        }
                        // Once latched, non-game lists call flushPending on the first update. Game
                        // tables wait until menuCursor, reset to 0 by the key release, passes 500.
                        // With frameDelta 50 the counter reads 50 after the release frame and 550
                        // after eleven more, so the flush comes on the twelfth update. Setting
                        // menuCursor to -1 stops the count.
                        if (actionLatched) {
                            displayValue = targetValue;
                            if (activeIds == defaultTable || activeIds == defaultLayout) {
                                setMode(2);
                            }
                            if (activeIds != defaultTable && activeIds != defaultLayout) {
                                flushPending();
                                overrideChoice = -1;
                                menuCursor = -1;
                            } else if (menuCursor > 500) {
                                flushPending();
                                overrideChoice = -1;
                                menuCursor = -1;
                            } else if (menuCursor >= 0) {
                                menuCursor += frameDelta;
                            }
                        }
                    }
                    if (msg == 2) {
                        setClipRect(screenGraphics, 0, 0, 176, 206);
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, 176, 206);
                        // The backdrop, title panel and rows are skipped for tileIndices and
                        // optionFrames. Those lists draw only the black screen and the progress
                        // bar.
                        if (activeIds != tileIndices && activeIds != optionFrames) {
                            backdropSprite.drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                            // Bit 0x100 of the millisecond clock flips every 256 ms, so the prompt
                            // blinks. It is drawn twice, one pixel apart, with styles 0 and 4.
                            if (activeIds != menuFrames && widgets[23] != null && actionLatched
                                    && (System.currentTimeMillis() & 0x100L) != 0L) {
                                drawFormattedText(23, 0, getCachedString(439), 88, 182, 17);
                                drawFormattedText(23, 4, getCachedString(439), 89, 183, 17);
                            }
                            int textId = loadingTextId;
                            // Text ids resolve as follows: -1 gives "Error", ids below -1 index
                            // stringTable by their negation (-3 reads stringTable[3]), and the
                            // rest come from getCachedString. A null result falls back to the
                            // stage row before the title is built.
                            if ((textId == -1 ? "Error" : textId < -1 ? stringTable[-textId] : getCachedString(textId)) == null) {
                                loadingTextId = getStageRow();
                            }
                            textId = loadingTextId;
                            // The resolved text has its tokens replaced, is wrapped to width 118,
                            // and then has every '0' character replaced with '6'.
                            String title = wrapText(widgets[23],
                                    resolveTokens(textId == -1 ? "Error" : textId < -1 ? stringTable[-textId] : getCachedString(textId)),
                                    118).replace('0', '6');
                            // Draws the title panel as layered rectangles, then places the two
                            // corner frames of widgets[26] at x 45 and 153.
                            fillBuffer(Integer.MIN_VALUE);
                            fillRectClipped(screenGraphics, 45, 10, 108, 41);
                            screenGraphics.setColor(12359);
                            fillRect(screenGraphics, 39, 6, 115, 41);
                            screenGraphics.setColor(3695222);
                            fillRect(screenGraphics, 39, 8, 115, 4);
                            screenGraphics.setColor(1919582);
                            fillRect(screenGraphics, 45, 8, 108, 0);
                            screenGraphics.setColor(16247225);
                            fillRect(screenGraphics, 39, 14, 115, 33);
                            screenGraphics.setColor(11640416);
                            fillRect(screenGraphics, 39, 14, 115, 2);
                            widgets[26].drawFrame(screenGraphics, 5, 45, 6, 0, 0, 0);
                            widgets[26].drawFrame(screenGraphics, 7, 153, 6, 0, 0, 0);
                            // The title is clipped to the panel so wrapped lines cannot spill over
                            // the screen. The full-screen clip is restored before the rows are
                            // drawn.
                            setClipRect(screenGraphics, 40, 6, 125, 41);
                            drawFormattedText(23, 6, title, 101, 31, 3);
                            setClipRect(screenGraphics, 0, 0, 176, 206);
                            drawRows();
                            // Before the confirm key latches, the button frame and overlay are
                            // drawn at the bottom centre. Both the break and the return end this
                            // message.
                            if (!actionLatched && buttons != null && buttons[3] != null) {
                                buttons[3].frames.drawFrame(screenGraphics, 42, 88, 206, 0, 0, 0);
                                drawOverlay();
                                break;
                            }
                            return;
                        }
                        // Loading bar; while sprite requests run it advances in steps between two load stages
                        int barWidth;
                        // Worked example: with loadTotal 10, loadProgress 3, chunkCount2 4 and
                        // requestsDone 1, the next stage is 5. The bar runs from 88 * 4 / 10 = 35
                        // to 5 * 88 / 10 = 44 in steps of (44 - 35) / 4 = 2, giving a width of 35
                        // + 2 * 2 = 39. Without pending requests it would be 35.
                        if (loadingSprites && chunkCount2 > 0) {
                            int nextProgress = loadProgress + 2 < loadTotal ? loadProgress + 2 : loadTotal;
                            int start = 88 * (loadProgress + 1) / loadTotal;
                            int end = nextProgress * 88 / loadTotal;
                            int step = (end - start) / chunkCount2;
                            if ((barWidth = 88 * (loadProgress + 1) / loadTotal + step * (requestsDone + 1)) > end) {
                                barWidth = end;
                            }
                        } else {
                            barWidth = 88 * (loadProgress + 1) / loadTotal;
                        }
                        // Capped at 88 because loadProgress + 1 can exceed loadTotal. The filled
                        // rectangle is 2 narrower than the computed width.
                        if (barWidth > 88) {
                            barWidth = 88;
                        }
                        screenGraphics.setColor(9437184);
                        fillRect(screenGraphics, 45, 151, barWidth - 2, 12);
                    }
                    return;
                case 5:
                    // Entry sets up a screen that waits for key 5 or 11. Message 4 restarts the
                    // same track as entry.
                    if (msg == 0) {
                        applyCodes(-1, -1, false);
                        transitionDir = 1;
                        transitionTime = 0;
                        changeTrack(17, true);
                    }
                    if (msg == 3) {
                        icons[0] = null;
                    }
                    if (msg == 1) {
                        int key = findJustReleasedKey();
                        // Either confirm key starts sequence 80, marks exitPending and moves
                        // straight to state 38, with no transition.
                        if (key == 5 || key == 11) {
                            startSequence(80);
                            exitPending = true;
                            requestState(38);
                        }
                    }
                    if (msg == 2) {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, 176, 206);
                        drawImageSafe(screenGraphics, icons[0], 88, 103, 3, true);
                        drawFormattedText(23, 4, wrapText(widgets[23], getCachedString(43), 700), 88, 186, 33);
                        // Bit 0x200 of the clock flips every 512 ms, blinking the second text
                        // line.
                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                            setClipRect(screenGraphics, 0, 0, 176, 206);
                            drawFormattedText(23, 4, getCachedString(38), 88, 166, 33);
                        }
                    }
                    if (msg == 4) {
                        changeTrack(17, true);
                    }
                    if (msg == 5) {
                        Sprite.resetAll();
                    }
                    return;
                case 8:
                    if (msg == 0) {
                        // The list is set up with index 2, the same index under which exit stores
                        // the cursor. Item 104 is offered to drawPending only while the combo is
                        // not done, and 87 only while actionReady is false.
                        setupList(2, mainMenuItems, 4);
                        comboTimer = 0;
                        if (!comboDone) {
                            drawPending(104, true);
                        }
                        applyCodes(2, 0, false);
                        transitionDir = 1;
                        transitionTime = 0;
                        flashActive = true;
                        if (!actionReady) {
                            drawPending(87, true);
                        }
                    }
                    if (msg == 3) {
                        menuSelections[2] = cursorIndex;
                    }
                    if (msg == 1) {
                        // A closed message consumes the update. Only message 90 closed with choice
                        // 1 acts: it saves settings, re-offers item 87 and opens message 91.
                        if (messageClosed) {
                            messageClosed = false;
                            transitionTime = 0;
                            transitionDir = 1;
                            if (messageId == 90 && messageChoice == 1) {
                                playTrackIndex(0, 39, false);
                                closeMenu();
                                saveSettings();
                                drawPending(87, true);
                                showMessage(getCachedString(91));
                                messageShown = true;
                                cursorIndex = 0;
                            }
                        } else {
                            updateMenuCursor();
                            int key = findJustReleasedKey();
                            // Secret key sequence toggles the combo flag
                            if (key == comboKeys[comboTimer]) {
                                if (++comboTimer == difficultyCount - 1) {
                                    comboDone = !comboDone;
                                    comboTimer = 0;
                                    requestState(8);
                                }
                            } else if (key != -1) {
                                comboTimer = 0;
                            }
                            // Shared menu input rule: confirmPressed or key 18, 5 or 11 activates
                            // the highlighted item. Otherwise soft key 2 or key 19 goes back. The
                            // same test recurs in the other menu states.
                            if (!confirmPressed && key != 18 && key != 5 && key != 11) {
                                if (getSoftKey() == 2 || key == 19) {
                                    playTrackIndex(0, 38, false);
                                    transitionState = 4;
                                    pendingState = 38;
                                }
                            } else {
                                flashActive = true;
                                confirmPressed = false;
                                // The low 28 bits of a menu entry hold its item id, and higher
                                // bits carry flags. Item 87 opens message 90 through startPlay;
                                // 104 leads to the level menu (36); 29 and 88 open the options
                                // screen in modes 1 and 2.
                                if ((menuItems[cursorIndex] & 0xfffffff) == 87) {
                                    playTrackIndex(0, 39, false);
                                    transitionState = 2;
                                    startPlay(90, 0, false);
                                } else if ((menuItems[cursorIndex] & 0xfffffff) == 104) {
                                    playTrackIndex(0, 39, false);
                                    transitionState = 4;
                                    pendingState = 36;
                                } else if ((menuItems[cursorIndex] & 0xfffffff) == 29) {
                                    playTrackIndex(0, 39, false);
                                    transitionState = 4;
                                    pendingState = 10;
                                    gameMode = 1;
                                    fromMainMenu = false;
                                } else if ((menuItems[cursorIndex] & 0xfffffff) == 88) {
                                    playTrackIndex(0, 39, false);
                                    transitionState = 4;
                                    pendingState = 10;
                                    gameMode = 2;
                                }
                            }
                        }
                        // Runs on every update, including updates where a closed message was
                        // handled, so a transition requested above advances without delay.
                        updateTransition(true);
                    }
                    if (msg == 2 && (flashActive || forceRedraw)) {
                        canRepaint = true;
                        tickGame();
                        if (!messageShown) {
                            buildSpriteFull(88, 103);
                            widgets[25].setStyle(1);
                            widgets[25].drawString(screenGraphics, getCachedString(68).toUpperCase(), 88, 19, 3);
                            widgets[25].setStyle(2);
                            // The list clip starts at x -32 and is 240 wide, wider than the
                            // 176-pixel screen, so it limits the list only vertically.
                            int listTop = 103 + getListTop();
                            int listHeight = getListHeight();
                            setClipRect(screenGraphics, -32, listTop, 240, listHeight);
                            drawItemList(88, 103 + getListBottom() - 19, 3, 1, 0, 32);
                            setClipRect(screenGraphics, 0, 0, 176, 206);
                        }
                        flashActive = false;
                    }
                    if (msg == 5) {
                        Sprite.resetAll();
                    }
                    return;
                case 10:
                    if (msg == 0) {
                        // The cursor starts on the current setting: 0 when the flag for this mode
                        // is on, 1 when it is off. initialCursor keeps that starting index.
                        setupList(-1, optionItems, 6);
                        switch (gameMode) {
                            case 1:
                                cursorIndex = soundOn2 ? 0 : 1;
                                break;
                            case 2:
                                cursorIndex = optionTwoOn ? 0 : 1;
                                break;
                            default:
                                break;
                        }
                        initialCursor = cursorIndex;
                        applyCodes(2, 0, false);
                        transitionDir = 1;
                        transitionTime = 0;
                        flashActive = true;
                    }
                    if (msg == 1) {
                        updateMenuCursor();
                        int key = findJustReleasedKey();
                        if (!confirmPressed && key != 18 && key != 5 && key != 11) {
                            if (getSoftKey() == 2 || key == 19) {
                                playTrack(38);
                                transitionState = 4;
                                pendingState = 8;
                            }
                        } else {
                            confirmPressed = false;
                            // Item 34 turns the mode's flag on and item 35 turns it off. Both save
                            // the settings, and both, like any confirm, return to the main menu.
                            if ((menuItems[cursorIndex] & 0xfffffff) == 34) {
                                switch (gameMode) {
                                    case 1:
                                        soundOn2 = true;
                                        saveSettings();
                                        if (fromMainMenu) {
                                            playTrack(39);
                                            break;
                                        }
                                        playTrack(39);
                                        break;
                                    case 2:
                                        optionTwoOn = true;
                                        saveSettings();
                                        playTrack(39);
                                        startSequence(300);
                                        break;
                                    default:
                                        break;
                                }
                            } else if ((menuItems[cursorIndex] & 0xfffffff) == 35) {
                                switch (gameMode) {
                                    case 1:
                                        // Turning mode 1 off also resets all sprites, while mode 2
                                        // only plays the sound. Turning mode 2 on additionally
                                        // starts sequence 300.
                                        Sprite.resetAll();
                                        soundOn2 = false;
                                        saveSettings();
                                        break;
                                    case 2:
                                        playTrack(39);
                                        optionTwoOn = false;
                                        saveSettings();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            transitionState = 4;
                            pendingState = 8;
                        }
                        updateTransition(true);
                    }
                    if (msg == 2 && (flashActive || forceRedraw)) {
                        tickGame();
                        buildSpriteFull(88, 103);
                        widgets[25].setStyle(1);
                        // The header uses string 29 or 88, the same ids as the main-menu items
                        // that opened this screen in modes 1 and 2.
                        switch (gameMode) {
                            case 1:
                                widgets[25].drawString(screenGraphics, getCachedString(29).toUpperCase(), 88, 16, 3);
                                break;
                            case 2:
                                widgets[25].drawString(screenGraphics, getCachedString(88).toUpperCase(), 88, 16, 3);
                                break;
                            default:
                                break;
                        }
                        widgets[25].setStyle(0);
                        int listTop = 103 + getListTop();
                        int listHeight = getListHeight();
                        setClipRect(screenGraphics, -32, listTop, 240, listHeight);
                        drawItemList(88, 103 + getListBottom(), 3, 1, 0, 32);
                        setClipRect(screenGraphics, 0, 0, 176, 206);
                        flashActive = false;
                    }
                    if (msg == 5) {
                        updateMenu();
                    }
                    return;
                case 11:
                    if (msg == 0) {
                        // Entering the pause menu sets blinkPaused and resets the saved tab index
                        // 4 to 0. If sprite 0 is loaded and soundOn2 is on, it is started, and any
                        // exception from that is ignored.
                        blinkPaused = true;
                        menuSelections[4] = 0;
                        setupList(-1, pauseItems, 6);
                        transitionDir = 1;
                        transitionTime = 0;
                        flashActive = true;
                        pauseDirty = false;
                        pauseLocked = false;
                        choice = 0;
                        applyCodes(2, 0, false);
                        try {
                            if (Sprite.isLoaded(0)) {
                                if (soundOn2) {
                                    Sprite.start(0);
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                    // On exit the cursor is kept in menuSelections[3], and a repaint is allowed
                    // when coins is nonzero or the canvas has focus.
                    if (msg == 3) {
                        dismissed = false;
                        resumePending = true;
                        menuSelections[3] = cursorIndex;
                        if (coins != 0 || hasFocus) {
                            canRepaint = true;
                        }
                    }
                    if (msg == 1) {
                        if (messageClosed) {
                            messageClosed = false;
                            transitionTime = 0;
                            transitionDir = 1;
                            // Message 99 closed with choice 1 leaves through the loading screen:
                            // menuFrames is loaded with pendingState 38 queued for afterwards.
                            if (messageId == 99 && messageChoice == 1) {
                                playTrackIndex(0, 39, false);
                                activeIds = menuFrames;
                                exitPending = true;
                                pendingState = 38;
                                requestState(4);
                                break;
                            }
                        } else {
                            updateMenuCursor();
                            // While the tab row is the current list, the cursor is the tab. Each
                            // tab from 0 to 4 installs its own list and ends this update, so the
                            // key handling below runs only for other cursor values or other lists.
                            if (currentList == pauseTabs) {
                                menuSelections[4] = cursorIndex;
                                if ((choice = cursorIndex) != 2) {
                                    applyCodes(2, 0, false);
                                }
                                if (choice == 0) {
                                    applyCodes(2, 0, false);
                                }
                                if (choice == 0) {
                                    setupList(-1, pauseItems, 5);
                                    transitionDir = 0;
                                    transitionTime = 0;
                                    flashActive = true;
                                    break;
                                }
                                if (choice == 1) {
                                    setupList(-1, statsItems, 5);
                                    transitionDir = 0;
                                    transitionTime = 0;
                                    flashActive = true;
                                    break;
                                }
                                if (choice == 2) {
                                    setupList(-1, inventoryItems, 6);
                                    transitionDir = 0;
                                    transitionTime = 0;
                                    flashActive = true;
                                    break;
                                }
                                if (choice == 3) {
                                    setupList(-1, objectiveItems, 5);
                                    transitionDir = 0;
                                    transitionTime = 0;
                                    flashActive = true;
                                    break;
                                }
                                if (choice == 4) {
                                    setupList(-1, helpItems, 5);
                                    transitionDir = 0;
                                    transitionTime = 0;
                                    flashActive = true;
                                    break;
                                }
                            } else {
                                updateTransition(true);
                            }
                            int key = findJustReleasedKey();
                            // Backing out resumes through state 14 and clears blinkPaused.
                            if (!confirmPressed && key != 18 && key != 5 && key != 11) {
                                if (getSoftKey() == 2 || key == 19) {
                                    requestState(14);
                                    blinkPaused = false;
                                }
                            } else {
                                flashActive = true;
                                confirmPressed = false;
                                // A confirm on tab 2 only raises the redraw flag and does nothing
                                // else.
                                if (choice == 2) {
                                    return;
                                }
                                // Item 97 resumes through state 14 with restartPending set. 68
                                // opens state 12. 69 starts a transition without setting
                                // pendingState, so the earlier pendingState stays. 60 and 73 open
                                // the confirm dialog in modes 6 and 7, whose titles reuse strings
                                // 60 and 73.
                                if ((menuItems[cursorIndex] & 0xfffffff) == 97) {
                                    playTrackIndex(0, 38, false);
                                    transitionState = 4;
                                    pendingState = 14;
                                    restartPending = true;
                                    blinkPaused = false;
                                } else if ((menuItems[cursorIndex] & 0xfffffff) == 68) {
                                    playTrackIndex(0, 39, false);
                                    transitionState = 4;
                                    pendingState = 12;
                                } else if ((menuItems[cursorIndex] & 0xfffffff) == 69) {
                                    playTrack(39);
                                    transitionState = 4;
                                } else if ((menuItems[cursorIndex] & 0xfffffff) == 60) {
                                    playTrack(39);
                                    transitionState = 4;
                                    pendingState = 35;
                                    gameMode = 6;
                                    bitmapCache = null;
                                    bottomObject = null;
                                } else if ((menuItems[cursorIndex] & 0xfffffff) == 73) {
                                    playTrack(39);
                                    transitionState = 4;
                                    pendingState = 35;
                                    gameMode = 7;
                                }
                            }
                            if (choice == 2) {
                                applyCodes(2, 0, false);
                            }
                        }
                    }
                    if (msg == 2 && (flashActive || forceRedraw)) {
                        canRepaint = true;
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, 176, 206);
                        flashActive = false;
                        // Each tab draws its list at its own position. Tab 4 has no extra
                        // condition after drawing.
                        switch (choice) {
                            case 0:
                                drawItemList(88, 93, 3, 1, 0, 32);
                                break;
                            case 1:
                                drawItemList(20, 86, 20, 120, 89128960, 32);
                                if (ammoCount > 0) {
                                    break;
                                }
                                return;
                            case 2:
                                drawItemList(20, 154, 6, 120, 89141248, 32);
                                if ((menuItems[cursorIndex] & 0x20000000) == 536870912) {
                                    break;
                                }
                                return;
                            case 3:
                                drawItemList(20, 137, 6, 120, 89141248, 32);
                                if ((menuItems[cursorIndex] & 0x20000000) != 536870912) {
                                    break;
                                }
                                return;
                            case 4:
                                drawItemList(20, 137, 6, 120, 89141248, 32);
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                    return;
                case 12:
                    handleConfirmState(msg);
                    return;
                case 13:
                    handleScoreState(msg);
                    return;
                case 14:
                    handleLevelStart(msg);
                    return;
                case 15:
                    if (msg == 0) {
                        // Entry places buttons[43] at (88, 156) and builds the body from string
                        // 123, with the MIDlet-Version property substituted in. The body is laid
                        // out at width 146, and the scroll offset starts at 238.
                        buttons[43].setAnimation(49, -1);
                        buttons[43].x = 88;
                        buttons[43].y = 156;
                        applyCodes(2, -1, false);
                        String text = getCachedString(123);
                        bodyText = text;
                        String version = midlet.getAppProperty("MIDlet-Version");
                        bodyText = substitute(text, new String[]{version});
                        widgets[23].layout(bodyText, 146, false);
                        loadProgress = 238;
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, 176, 206);
                        drawFormattedText(25, 4, getCachedString(71).toUpperCase(), 88, 7, 17);
                        // The window holds whole lines only: with a line step of 17, 102 / 17 * 17
                        // = 102; with 20, 5 * 20 = 100. Text starts at bufferTop, just below the
                        // window, and scrolls up.
                        int lineHeight = widgets[23].getLineHeight() + widgets[23].getLineSpacing() + 5;
                        bufferHeight = 102 / lineHeight * lineHeight;
                        bufferTop = 52 + bufferHeight;
                        // An off-screen image of 176 by 154 acts as the wrap-around line buffer.
                        // Both it and the screen window start out black.
                        graphicsTarget = (cursorImage2 = Image.createImage(176, 154)).getGraphics();
                        textY = bufferTop;
                        savedTextStart = Node.textStart;
                        clipSize = Node.textEnd;
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 52, 176, bufferHeight);
                        graphicsTarget.setColor(0);
                        graphicsTarget.fillRect(0, 52, 176, bufferHeight);
                    }
                    if (msg == 1) {
                        buttons[43].update(frameDelta);
                        int key = getPressedKey();
                        int speed = 1;
                        // Backing out from a screen reached from a game goes through the loading
                        // screen with menuFrames. When Platform.isReady is true it also sets
                        // confirmPending and dayPhase 2. Otherwise it moves straight to state 38.
                        if (getSoftKey() == 2 || key == 19) {
                            if (returnToGame) {
                                attempts = 0;
                                if (Platform.isReady()) {
                                    confirmPending = true;
                                    dayPhase = 2;
                                }
                                returnToGame = false;
                                activeIds = menuFrames;
                                pendingState = 38;
                                requestState(4);
                            } else {
                                playTrack(38);
                                requestState(38);
                            }
                        }
                        // Holding key 2 or 14 scrolls four times faster.
                        if (isKeyHeld(2) || isKeyHeld(14)) {
                            speed = 4;
                        }
                        widgets[23].setText(fitText(widgets[23], bodyText), null);
                        int textHeight = Node.textHeight;
                        // When the offset plus the text height drops below -32, the offset
                        // restarts at 238 and the scroll loops.
                        if ((loadProgress -= speed) + textHeight < -32) {
                            loadProgress = 238;
                        }
                        textY -= speed;
                        // textDone comes from the previous draw. Once the last line has passed,
                        // the next update restarts the scroll from bufferTop.
                        if (textDone) {
                            textY = bufferTop;
                        }
                    }
                    if (msg == 3) {
                        // Drops the buffer image and restores the global text range and widget
                        // style that the scroll draw changed.
                        cursorImage2 = null;
                        graphicsTarget = null;
                        Node.textStart = savedTextStart;
                        Node.textEnd = clipSize;
                        widgets[23].setStyle(0);
                    }
                    if (msg == 2) {
                        screenGraphics.setClip(0, 0, 176, 206);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 206);
                        Node.textStart = savedTextStart;
                        Node.textEnd = clipSize;
                        drawFormattedText(25, 4, getCachedString(71).toUpperCase(), 88, 7, 17);
                        screenGraphics.fillRect(0, 52, 176, bufferHeight);
                        screenGraphics.setClip(0, 52, 176, bufferHeight);
                        widgets[23].setStyle(4);
                        int top = textY;
                        boolean done;
                        if (graphicsTarget == null) {
                            done = true;
                        } else {
                            // Scrolling text: the newly exposed line is drawn into a wrap-around buffer,
                            // which is then blitted twice to cover the visible area
                            int lineHeight = widgets[23].getLineHeight() + widgets[23].getLineSpacing() + 5;
                            int wrapHeight = (bufferHeight / lineHeight + 1) * lineHeight;
                            int line;
                            if ((line = (bufferTop - top) / lineHeight) >= Node.lineTable[0] + bufferTop / lineHeight) {
                                done = true;
                            } else {
                                int bufferY = line * lineHeight % wrapHeight;
                                graphicsTarget.setColor(0);
                                graphicsTarget.fillRect(0, bufferY, 176, lineHeight);
                                // lineTable is read in triples: index n * 3 + 1 holds the end
                                // offset of line n, and the start is the previous line's end. A
                                // leading newline is skipped.
                                Node.textStart = line > 0 ? (int) Node.lineTable[(line - 1) * 3 + 1] : 0;
                                Node.textEnd = Node.lineTable[line * 3 + 1];
                                if (Node.textStart < bodyText.length() && bodyText.charAt(Node.textStart) == '\n') {
                                    Node.textStart++;
                                }
                                // The widget's style and its highlighted and outlined flags are
                                // saved, replaced by the line's flags (low 12 bits for style,
                                // 0x1000 for highlighted, 0x2000 for outlined), and restored after
                                // the line is drawn. This keeps other text on this widget
                                // unaffected.
                                int oldStyle = widgets[23].getStyle();
                                boolean oldHighlighted = widgets[23].highlighted;
                                boolean oldOutlined = widgets[23].outlined;
                                short flags = Node.lineTable[(line + 1) * 3];
                                widgets[23].setStyle(flags & 0xfff);
                                boolean highlighted = (flags & 0x1000) != 0;
                                boolean outlined = (flags & 0x2000) != 0;
                                widgets[23].highlighted = highlighted;
                                widgets[23].outlined = outlined;
                                widgets[23].drawText(graphicsTarget, bodyText, 88, bufferY + 2, 17, false);
                                widgets[23].setStyle(oldStyle);
                                widgets[23].highlighted = oldHighlighted;
                                widgets[23].outlined = oldOutlined;
                                // Java % keeps the sign, so drawY can be negative. With top 30,
                                // drawY is -22: the buffer is drawn at y 30, and because -22 + 120
                                // < 100 a second copy at y 150 fills the rest. With top 152, drawY
                                // is 100 and one copy is enough.
                                int drawY = (top - 52) % wrapHeight;
                                screenGraphics.drawImage(cursorImage2, 0, drawY + 52, 20);
                                if (drawY + wrapHeight < bufferHeight) {
                                    screenGraphics.drawImage(cursorImage2, 0, drawY + 52 + wrapHeight, 20);
                                }
                                done = false;
                            }
                        }
                        textDone = done;
                        Node.textStart = savedTextStart;
                        Node.textEnd = clipSize;
                        screenGraphics.setClip(0, 0, 176, 206);
                        setClipRect(screenGraphics, 0, 0, 176, 206);
                        buttons[43].draw();
                    }
                    if (msg == 5) {
                        updateMenu();
                    }
                    if (msg == 3) {
                        Node.textStart = savedTextStart;
                        Node.textEnd = clipSize;
                    }
                    return;
                case 35:
                    if (msg == 0) {
                        // Mode 4 sets slot 35 to 0 and every other mode sets it to 6. The cursor
                        // starts on index 1, and mode 5 uses -1 instead of 2 for applyCodes.
                        if (gameMode == 4) {
                            slotTable[35] = 0;
                        } else {
                            slotTable[35] = 6;
                        }
                        menuSelections[10] = 1;
                        setupList(10, confirmItems, 6);
                        cursorIndex = 1;
                        if (gameMode == 5) {
                            applyCodes(-1, 0, false);
                        } else {
                            applyCodes(2, 0, false);
                        }
                        transitionDir = 1;
                        transitionTime = 0;
                        flashActive = true;
                    }
                    if (msg == 1) {
                        if (messageClosed) {
                            messageClosed = false;
                            transitionTime = 0;
                            transitionDir = 1;
                            // Closing message 91 (raised by mode 9 below) returns to the main
                            // menu.
                            if (messageId == 91) {
                                requestState(8);
                                break;
                            }
                        } else {
                            updateMenuCursor();
                            int key = findJustReleasedKey();
                            // Keys are ignored while a transition runs. The value 0 matches
                            // neither the confirm keys nor key 19.
                            if (transitionState != 0) {
                                key = 0;
                            }
                            if (!confirmPressed && key != 18 && key != 5 && key != 11) {
                                // && binds tighter than ||, so soft key 2 always goes back, while
                                // key 19 goes back only outside mode 5.
                                if (getSoftKey() == 2 || key == 19 && gameMode != 5) {
                                    playTrack(38);
                                    transitionState = 4;
                                    pendingState = previousState;
                                }
                            } else {
                                confirmPressed = false;
                                if ((menuItems[cursorIndex] & 0xfffffff) == 6) {
                                    switch (gameMode) {
                                        case 4:
                                            transitionState = 4;
                                            startNewGame();
                                            currentScreen = 19;
                                            break;
                                        case 5:
                                            transitionState = 4;
                                            pendingState = 3;
                                            soundOn2 = true;
                                            break;
                                        // Mode 6 clears the save flags when nothing is pending,
                                        // then leaves through the loading screen to state 38. Like
                                        // modes 7 and 8, it leaves the switch, skipping the sound
                                        // and updateTransition below.
                                        case 6:
                                            if (pendingScore == 0 && levelProgress == 0 && getPendingItems() == 0
                                                    && !dataChanged && pendingBonus == 0) {
                                                saveRequired = false;
                                                resumeAvailable = false;
                                            }
                                            exitPending = true;
                                            blinkPaused = false;
                                            activeIds = menuFrames;
                                            pendingState = 38;
                                            transitionState = 1;
                                            playTrack(39);
                                            break stateSwitch;
                                        case 7:
                                            if (pendingScore == 0 && levelProgress == 0 && getPendingItems() == 0
                                                    && !dataChanged && pendingBonus == 0) {
                                                saveRequired = false;
                                                resumeAvailable = false;
                                            }
                                            activeIds = null;
                                            pendingState = 42;
                                            transitionState = 4;
                                            playTrack(39);
                                            break stateSwitch;
                                        case 8:
                                            exitCode = -1;
                                            break stateSwitch;
                                        // Mode 9 shows message 91 in place of the dialog, wrapped
                                        // to width 180. The dialog returns to the main menu when
                                        // that message closes.
                                        case 9:
                                            closeMenu();
                                            transitionState = 2;
                                            messageScroll = 0;
                                            messageId = 91;
                                            messageText = getCachedString(91);
                                            bodyText = widgets[25].wrap(messageText, 180);
                                            widgets[25].setText(bodyText, null);
                                            flashActive = true;
                                            break;
                                        default:
                                            break;
                                    }
                                    playTrack(39);
                                } else if ((menuItems[cursorIndex] & 0xfffffff) == 7) {
                                    // Item 7 returns to previousState, or to state 3 in mode 5,
                                    // the same place mode 5 reaches on item 6.
                                    transitionState = 4;
                                    pendingState = previousState;
                                    if (gameMode == 5) {
                                        pendingState = 3;
                                    }
                                    playTrack(38);
                                }
                            }
                        }
                        updateTransition(true);
                    }
                    if (msg == 2) {
                        // The redraw flag is forced on, so this dialog repaints on every draw
                        // message. While a requestState is pending (fillSlotData), only the black
                        // background is drawn.
                        flashActive = true;
                        if (flashActive || forceRedraw) {
                            if (gameMode == 5) {
                                drawImageSafe(screenGraphics, icons[0], 88, 103, 3, true);
                            }
                            if (!messageShown) {
                                screenGraphics.setColor(0);
                                fillRect(screenGraphics, 0, 0, 176, 206);
                                if (!fillSlotData) {
                                    String title = "";
                                    String labelText = "";
                                    switch (gameMode) {
                                        case 4:
                                            title = getCachedString(62);
                                            labelText = getCachedString(42);
                                            break;
                                        case 5:
                                            title = getCachedString(29);
                                            labelText = getCachedString(28);
                                            break;
                                        case 6:
                                            title = getCachedString(60);
                                            labelText = getCachedString(99);
                                            break;
                                        case 7:
                                            title = getCachedString(73);
                                            labelText = getCachedString(39);
                                            break;
                                        case 8:
                                            title = getCachedString(73);
                                            labelText = getCachedString(39);
                                            break;
                                        case 9:
                                            title = getCachedString(87);
                                            labelText = getCachedString(90);
                                            break;
                                        default:
                                            break;
                                    }
                                    drawFormattedText(25, 1, title.toUpperCase(), 88, 39, 3);
                                    setClipRect(screenGraphics, 0, 0, 176, 206);
                                    // The label sits 55 pixels above centre (y 48) with the list
                                    // at y 127. Mode 4 moves the label to y 58 and the list to y
                                    // 141, and mode 9 moves only the label, to y 60.
                                    int dy = -55;
                                    int dh = 24;
                                    if (gameMode == 4) {
                                        dy = -45;
                                        dh = 38;
                                    } else if (gameMode == 9) {
                                        dy = -43;
                                    }
                                    drawFormattedText(24, 4, wrapText(widgets[24], labelText, 360), 88, dy + 103, 17);
                                    drawItemList(88, dh + 103, 3, 1, 0, 32);
                                }
                                setClipRect(screenGraphics, 0, 0, 176, 206);
                            }
                            flashActive = false;
                        }
                    }
                    if (msg == 4) {
                        cursorIndex = 1;
                    }
                    if (msg == 5) {
                        updateMenu();
                    }
                    return;
                case 36:
                    if (msg == 0) {
                        setupList(11, levelItems, 3);
                        applyCodes(2, 0, false);
                        transitionDir = 1;
                        transitionTime = 0;
                        flashActive = true;
                        levelChosen = false;
                    }
                    if (msg == 3) {
                        menuSelections[11] = cursorIndex;
                    }
                    if (msg == 1) {
                        if (messageClosed) {
                            messageClosed = false;
                            transitionTime = 0;
                            transitionDir = 1;
                        } else {
                            updateMenuCursor();
                            int key = findJustReleasedKey();
                            if (!confirmPressed && key != 18 && key != 5 && key != 11) {
                                if (getSoftKey() == 2 || key == 19) {
                                    transitionState = 4;
                                    pendingState = 38;
                                }
                            } else {
                                confirmPressed = false;
                                // The chosen row sets currentScreen, screenId and the loading-text
                                // override. The level then starts through state 14 with
                                // defaultTable as the load list and the tutorial flag cleared.
                                currentScreen = levelTable[cursorIndex][0];
                                if (levelTable[cursorIndex][1] == -1) {
                                    screenId = -1;
                                } else {
                                    screenId = levelTable[cursorIndex][1];
                                }
                                transitionState = 1;
                                pendingState = 14;
                                activeIds = defaultTable;
                                tutorialShown = false;
                                resetLevel();
                                overrideChoice = levelTable[cursorIndex][2];
                            }
                        }
                        updateTransition(true);
                    }
                    if (msg == 2 && (flashActive || forceRedraw)) {
                        tickGame();
                        if (!messageShown) {
                            buildSpriteFull(88, 103);
                            int listTop = 103 + getListTop();
                            int listHeight = getListHeight();
                            setClipRect(screenGraphics, -32, listTop, 240, listHeight);
                            drawItemList(88, 103 + getListBottom() - 29, 3, 1, 0, 32);
                            setClipRect(screenGraphics, 0, 0, 176, 206);
                        }
                        flashActive = false;
                    }
                    return;
                case 37:
                    if (msg == 0) {
                        buttons[43].setAnimation(43, -1);
                        buttons[44].setAnimation(44, -1);
                        buttons[43].x = 103;
                        buttons[43].y = 192;
                        buttons[44].x = 103;
                        buttons[44].y = 108;
                        setMode2(0);
                        applyCodes(-1, -1, false);
                        transitionDir = 1;
                        transitionTime = 0;
                        flashActive = true;
                        playTrack(34);
                        // Unless the first stage row is marked -1, its fifth value is set to -5500
                        // before resetStage runs.
                        if (stageTable[0][0] != -1) {
                            stageTable[0][4] = -5500;
                            resetStage();
                        }
                        currentBgm = getCachedString(8555);
                    }
                    if (msg == 1) {
                        updateResults();
                    }
                    if (msg == 2 && (flashActive || forceRedraw)) {
                        drawResults();
                    }
                    if (msg == 5 && (coins != 0 || hasFocus)) {
                        canRepaint = true;
                    }
                    return;
                case 38:
                    handleSubState(msg);
                    return;
                case 39:
                    handleIntroState(msg);
                    return;
                case 40:
                    handleGameState(msg);
                    return;
                case 41:
                    handleBonusState(msg);
                    return;
                case 42:
                    if (msg == 0) {
                        // Entering this state sets exitCode to -1, the same value the confirm
                        // dialog sets in mode 8.
                        exitCode = -1;
                    }
                    return;
                case 43:
                    handleLoadingState(msg);
                    return;
                default:
                    // An undefined state ignores the message. The text is only built into a
                    // StringBuffer.
                    new StringBuffer().append("State [").append(currentScreen2).append("] is undefined. Message sent was: ")
                            .append(msg);
                    break;
            }
            return;
        } catch (Exception ex) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(msg).append("] and stateID[")
                    .append(currentScreen2).append("]");
            return;
        }
    }
}
