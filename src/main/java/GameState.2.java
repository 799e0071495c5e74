/*
 * Drives the game as a state machine on a Canvas: one routine takes a numbered message and,
 * according to currentState, either handles it inline or hands it to Screens, Menu or Events.
 * Across the states, message 0 does entry setup, 1 reads input and advances, 2 paints through the
 * static Graphics g, and 3 releases resources or stores the menu selection on leaving. Messages 4
 * and 5 restart or stop music and clear or set the interruption flags, in the states that handle
 * them. Nearly all state lives in static fields shared with those helper classes, so one state's
 * handler often prepares values that another reads. States change either directly through
 * changeState or later, by setting transitionMode, nextState and transition.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every shared game variable is a static field, so the single Canvas instance and the helper
 * classes read and write the same menu, dialogue, script and rendering state.
 */
public final class GameState extends Canvas implements CoordinateTable, Runnable, RegionTable {
    public static int screenMode;
    public static int currentState;
    public static boolean isRunning;
    /**
     * Compared against 5000 in the loading state. No sprite request runs until it is exceeded.
     */
    private static int loadingTime;
    /**
     * Checked when gameplay is interrupted: -1 or 4 here means play does not switch to the pause
     * state.
     */
    private static int previousState;
    public static int frameCount;
    public static boolean isPaused;
    public static boolean isVisible;
    public static final int[] transitionIntro;
    public static final int[] transitionToMenu;
    public static final int[] transitionFade;
    public static final int[] transitionToLevel;
    public static final int[] transitionToStory;
    /**
     * Transition sequence chosen before leaving through state 4 or with transitionMode 1. It is
     * set to one of the final tables, or to null once gameplay has been entered.
     */
    public static int[] transition;
    public static int nextState;
    public static int stageIndex;
    public static boolean isLoaded;
    public static boolean loadingSprites;
    public static int spriteRequestCount;
    /**
     * Sized 5 by 28 at startup, like spriteIds, to match the 28 entries of sprites.
     */
    static byte[][] spriteFlags;
    private static short[][] spriteIds;
    private static int[] volumeLevels;
    private static int[][] tileMap;
    private static int[] firstTabItems;
    public static final int[] levelMenuItems;
    private static int[] pauseTabs;
    private static int[] thirdTabItems;
    private static int[] fourthTabItems;
    private static int[] fifthTabItems;
    private static int[] secondTabItems;
    private static int[] soundMenuItems;
    public static final int[] settingsMenuItems;
    private static int[] initialTable;
    /**
     * Remembered selection for each menu, indexed by menu number and written on leaving: 2 for
     * settings, 3 and 4 for pause, 11 for the level list.
     */
    public static int[] menuSelections;
    public static int[] currentMenu;
    /**
     * The handlers compare only the low 28 bits of each entry as the item id. Bit 0x20000000 is
     * tested separately when a pause tab is painted.
     */
    public static int[] menuItemIds;
    public static int menuTop;
    public static int selectedIndex;
    public static int itemCount;
    public static int menuOffset;
    public static int transitionMode;
    public static int menuContext;
    public static int initialSelection;
    public static int listTop;
    public static int shownFirstChoiceHeight;
    public static int shownSecondChoiceHeight;
    public static int shownChoiceWidth;
    public static int shownChoiceX;
    public static int shownChoiceY;
    public static int shownChoiceOffset;
    /**
     * Cleared by every menu handler after it acts on the chosen item, so one activation is handled
     * only once.
     */
    public static boolean itemChosen;
    public static boolean progressReset;
    /**
     * Together with confirmId and confirmResult, this carries the outcome of a confirm dialog.
     * Handlers act on result 1 and clear the flag on the first update that sees it.
     */
    public static boolean confirmAnswered;
    public static int confirmId;
    public static int confirmResult;
    public static byte[] saveData;
    public static byte[] settingsData;
    public static boolean saveEnabled;
    public static boolean soundEnabled;
    private static int pauseTab;
    public static boolean markerVisible;
    public static boolean hintVisible;
    /**
     * Pixels by which the dialogue box rose above 165 on the last paint; dialogBottomOverflow
     * holds how far it ran past 228. The name strip is grown by both on the next paint.
     */
    private static int dialogTopOverflow;
    private static int dialogBottomOverflow;
    public static boolean showPrompt;
    public static int dialogPage;
    private static int linesPerPage;
    public static int dialogStyle;
    public static int dialogPhase;
    private static int lineGap;
    private static int lineHeight;
    public static int choiceTextY;
    public static int textOffsetX;
    public static int speakerOverride;
    public static boolean choiceActive;
    public static String dialogText;
    /**
     * Element 0 holds the total number of wrapped lines in dialogText, which the paging code
     * reads.
     */
    public static short[] lineBreaks;
    public static Actor speaker;
    public static int targetX;
    public static int targetY;
    public static int cutsceneEvent;
    public static int limitX;
    public static int limitY;
    public static int scrollSpeed;
    public static int scrollX;
    public static int scrollY;
    public static int cutsceneTime;
    public static boolean cutsceneEventEnabled;
    public static DataBlock activeBlock;
    public static int choiceMode;
    public static int choiceSelection;
    public static int firstChoiceHeight;
    public static int secondChoiceHeight;
    public static int choiceHighlight;
    public static boolean indicatorVisible;
    public static int menuPage;
    public static Sprite2[] menuIcons;
    /**
     * Keys that must be pressed in order during play. A -1 key keeps the progress and any other
     * wrong key resets it.
     */
    private static int[] cheatSequence;
    private static int[] toggleSequence;
    private static int cheatProgress;
    private static int toggleProgress;
    public static boolean secretModeEnabled;
    /**
     * Bytes of the running script. The byte at scriptPos is read unsigned as the current command,
     * and its arguments are 16-bit values that follow it.
     */
    static byte[] script;
    static long[] timestamps;
    static int scriptPos;
    static DataBlock[] blocks;
    static Actor follower;
    static Actor player;
    static int scriptMode;
    public static boolean levelChosen;
    private static int initialEntry;
    public static boolean interrupted;
    public static Image[] images;
    public static Sprite titleSprite;
    public static Sprite[] sprites;
    public static Sprite[] spriteCache;
    public static Sprite[] fonts;
    public static Sprite[] iconSprites;
    public static Sprite[] effectSprites;
    public static Sprite backgroundSprite;
    public static boolean[] loadedFlags;
    public static boolean[] enabledSlots;
    public static boolean returningToMenu;
    public static boolean openedFromGame;
    public static int eventDelay;
    public static int delayedEvent;
    public static boolean musicWasPlaying;
    public static int musicTrack;
    public static boolean resumeMusic;
    public static boolean musicLoop;
    public static int pendingEvent;
    public static int menuAnimStep;
    public static int menuAnimOffset;
    public static boolean needsRepaint;
    public static boolean restartRequested;
    public static boolean justResumed;
    /**
     * flashOn alternates on each paint while flashCount is positive. Together they make the white
     * screen flash.
     */
    private static boolean flashOn;
    private static int flashCount;
    public static boolean followerActive;
    public static Sprite2[] animations;
    public static int gameMode;
    /**
     * Accumulates deltaTime on every gameplay update, whatever the game mode.
     */
    private static int playTime;
    public static int titleTextId;
    public static int restartTimer;
    public static int letterboxMode;
    public static int[][] effectSlots;
    public static boolean forceHudUpdate;
    public static String[] dynamicTexts;
    public static int targetTileX;
    public static int targetTileY;
    public static boolean scriptInterrupted;
    public static boolean progressCleared;
    public static int selectedLevelMode;
    public static int selectedLevel;
    public static int selectedCheckpoint;
    public static boolean levelCompleted;
    /**
     * colorFading, targetColor and currentColor drive the ARGB fade run in game mode 7. Each
     * update moves currentColor toward targetColor until they are equal.
     */
    private static boolean colorFading;
    private static int targetColor;
    private static int currentColor;
    public static boolean promptHidden;
    public static int popupMode;
    /**
     * Rows are read as {level, checkpoint or -1, level mode} by the level-list state, indexed by
     * the selected row.
     */
    public static final int[][] levelTable;
    /**
     * Stored as x,y pairs that place the marker animations built during loading.
     */
    public static int[] markerPositions;
    public static Graphics g = null;
    /**
     * Replaces g whenever bit 2 of renderFlags is set during a gameplay paint.
     */
    private static Graphics bufferGraphics = null;
    static int pendingAction;
    static boolean forceRepaint;
    static int screenWidth = 320;
    static int deltaTime;
    private static int maxValue;
    static final int actorSize;
    private static String encoding;
    static int renderFlags;

    // Routes a message to the handler of the current state.
    private void handleMessage(int message) {
        // Exactly one state branch runs per call, and each ends with return. Any exception thrown
        // by a handler is caught at the end, so the call just returns for that message.
        try {
            // State 1 is the first state. On entry it allocates the shared sprite, flag and image
            // arrays and sets the volumes, and its first update moves straight on to loading state
            // 2.
            if (currentState == 1) {
                if (message == 0) {
                    maxValue = Integer.MAX_VALUE;
                    encoding = "ISO-8859-1";
                    images = new Image[2];
                    sprites = new Sprite[28];
                    spriteCache = new Sprite[28];
                    fonts = new Sprite[7];
                    iconSprites = new Sprite[10];
                    effectSprites = new Sprite[14];
                    enabledSlots = new boolean[10];
                    Actor.flags = new boolean[7][30];
                    spriteFlags = new byte[5][28];
                    spriteIds = new short[5][28];
                    soundEnabled = false;
                    interrupted = false;
                    initialEntry = initialTable[0];
                    Sprite.initDefaults();
                    // Channel 5 gets 150 directly, while channels 0 to 4 take their levels from
                    // volumeLevels, which therefore needs at least five entries.
                    Sprite.vol(5, 150);
                    for (int i = 0; i < 5; i++) {
                        Sprite.vol(i, volumeLevels[i]);
                    }
                }
                if (message == 1) {
                    changeState(2);
                }
                if (message == 4) {
                    interrupted = false;
                }
                if (message == 5) {
                    interrupted = true;
                }
                return;
            }
            // State 2 loads resources. Entry loads sprites and builds the animations, updates then
            // run sprite requests until none remain, and paint shows one splash frame.
            if (currentState == 2) {
                if (message == 0) {
                    // Each pack is opened, read by entry index and closed before the next one
                    // opens. Every loadSprite call must therefore stay between its own openPack
                    // and closePack.
                    openPack("/5");
                    sprites[9] = loadSprite(0, 1, false, false);
                    sprites[10] = loadSprite(1, 1, false, false);
                    sprites[11] = loadSprite(2, 1, true, true);
                    sprites[12] = loadSprite(3, 1, false, false);
                    sprites[13] = loadSprite(4, 1, true, true);
                    sprites[14] = loadSprite(5, 1, false, false);
                    sprites[21] = loadSprite(12, 1, false, false);
                    sprites[22] = loadSprite(13, 1, true, true);
                    sprites[26] = loadSprite(14, 1, false, false);
                    closePack();
                    openPack("/6");
                    backgroundSprite = loadSprite(0, 1, false, false);
                    closePack();
                    openPack("/7");
                    titleSprite = loadSprite(0, 1, false, false);
                    closePack();
                    // Slots 2, 8 and 9 stay disabled. Every enabled slot is set up with the same
                    // arguments.
                    enabledSlots = new boolean[10];
                    enabledSlots[0] = true;
                    enabledSlots[1] = true;
                    enabledSlots[3] = true;
                    enabledSlots[4] = true;
                    enabledSlots[5] = true;
                    enabledSlots[6] = true;
                    enabledSlots[7] = true;
                    for (int i = 0; i < 10; i++) {
                        if (enabledSlots[i]) {
                            initSlot(i, 3, 1, 0, 0);
                        }
                    }
                    // The array is created only once and kept if this state is entered again. The
                    // entries below are then overwritten with new objects.
                    if (animations == null) {
                        animations = new Sprite2[45];
                    }
                    animations[0] = new Sprite2(sprites[11], 160, 120);
                    animations[14] = new Sprite2(sprites[12], 160, 120);
                    animations[3] = new Sprite2(sprites[11], 160, 120);
                    animations[15] = new Sprite2(sprites[11], 0, 0);
                    animations[18] = new Sprite2(sprites[13], 0, 0);
                    animations[19] = new Sprite2(sprites[13], 0, 0);
                    animations[20] = new Sprite2(sprites[13], 0, 0);
                    animations[20].setAnim(13, 1);
                    animations[41] = new Sprite2(sprites[13], 0, 0);
                    animations[21] = new Sprite2(sprites[13], 0, 0);
                    animations[22] = new Sprite2(sprites[13], 0, 0);
                    animations[22].setAnim(22, 1);
                    animations[30] = new Sprite2(sprites[21], 760, 390);
                    // The marker animations read markerPositions in pairs: entry 31 uses indices 0
                    // and 1, entry 32 uses 2 and 3, and so on up to entry 42, which uses 14 and
                    // 15.
                    animations[37] = new Sprite2(sprites[22], markerPositions[10], markerPositions[11]);
                    animations[32] = new Sprite2(sprites[22], markerPositions[2], markerPositions[3]);
                    animations[33] = new Sprite2(sprites[22], markerPositions[4], markerPositions[5]);
                    animations[35] = new Sprite2(sprites[22], markerPositions[8], markerPositions[9]);
                    animations[42] = new Sprite2(sprites[22], markerPositions[14], markerPositions[15]);
                    animations[31] = new Sprite2(sprites[22], markerPositions[0], markerPositions[1]);
                    animations[38] = new Sprite2(sprites[22], markerPositions[12], markerPositions[13]);
                    animations[34] = new Sprite2(sprites[22], markerPositions[6], markerPositions[7]);
                    animations[36] = new Sprite2(sprites[11], 160, 120);
                    animations[39] = new Sprite2(sprites[22], 0, 0);
                    animations[40] = new Sprite2(sprites[22], 0, 0);
                    needsRepaint = true;
                    Scene.setup(0);
                    Scene.loadResources();
                }
                // Nothing happens until loadingTime passes 5000. The first update after that
                // counts the requests and logs them as 0 of n, and later updates log a plain line.
                if (message == 1 && loadingTime > 5000) {
                    if (!loadingSprites) {
                        loadingSprites = true;
                        spriteRequestCount = Menu.getRequestCount();
                        log(new StringBuffer().append("[0/").append(spriteRequestCount).append("] - EXECUTE SPRITE REQUESTS").toString());
                    } else {
                        log("EXECUTE SPRITE REQUESTS");
                    }
                    // executeSpriteRequests reports whether work remains. When it returns false,
                    // the screens are set up from entry 0 of pack /73 and control leaves through
                    // state 4 with the intro transition.
                    if (!(loadingSprites = executeSpriteRequests())) {
                        transition = transitionIntro;
                        openPack("/73");
                        Screens.init(getPackEntry(0));
                        closePack();
                        changeState(4);
                    }
                }
                // Paints only when flagged and then clears the flag. The splash is therefore drawn
                // once, centred at 160,120 on black, unless forceRepaint is set.
                if (message == 2 && (needsRepaint || forceRepaint)) {
                    g.setColor(0);
                    fillRect(g, 0, 0, 320, 240);
                    sprites[9].drawFrame(g, 0, 160, 120, 0, 0, 0);
                    needsRepaint = false;
                }
                // Drops the splash sprite on leaving, since it is loaded again on the next entry.
                if (message == 3) {
                    sprites[9] = null;
                }
                return;
            }
            if (currentState == 4) {
                Screens.handleTransition(message);
                return;
            }
            // State 5 is the title screen. A pointer press or key 5 or 11 opens main menu state
            // 38, and paint redraws every frame so the prompt can blink.
            if (currentState == 5) {
                if (message == 0) {
                    Menu.setSoftKeys(-1, -1, false);
                    menuAnimStep = 1;
                    menuAnimOffset = 0;
                    Scene.playMusic(17, true);
                }
                if (message == 3) {
                    titleSprite = null;
                }
                if (message == 1) {
                    int key = getPressedKey();
                    if (isPointerPressed() || key == 5 || key == 11) {
                        changeState(38);
                    }
                }
                if (message == 2) {
                    g.setColor(0);
                    fillRect(g, 0, 0, 320, 240);
                    titleSprite.drawFrame(g, 0, 0, 0, 0, 0, 0);
                    Screens.drawString(23, 4, Events.wrapText(sprites[23], getText(43), 700), 160, 238, 33);
                    // currentTimeMillis & 0x200 flips every 512 ms, so the prompt is shown for 512
                    // ms and then hidden for 512 ms.
                    if ((System.currentTimeMillis() & 0x200L) != 0L) {
                        setClip(g, 0, 0, 320, 240);
                        Screens.drawString(25, 4, getText(38), 160, 128, 17);
                    }
                }
                if (message == 4) {
                    Scene.playMusic(17, true);
                }
                // The title music, started on entry and again on message 4, is stopped here.
                if (message == 5) {
                    SoundManager.stopMusic();
                }
                return;
            }
            // State 14 runs the game itself. Its update and paint branch on gameMode and on
            // whether a script is running, which is scriptMode 1.
            if (currentState == 14) {
                if (message == 0) {
                    if (letterboxMode == 3) {
                        Menu.setSoftKeys(-2, 5, false);
                    } else {
                        Menu.setSoftKeys(-2, -1, false);
                    }
                    transition = null;
                    // A pending event fires once on entry and is reset to -1, so entering again
                    // does not repeat it.
                    if (pendingEvent != -1) {
                        Events.fire(pendingEvent);
                        pendingEvent = -1;
                    }
                }
                if (message == 1) {
                    // Secret key sequences
                    checkCodes: {
                        int key;
                        // Both sequences advance on the same key, independently of each other.
                        // Example with cheatSequence {a, b}: a, a frame with no key, then b
                        // completes it, but a, c, b starts over at c. Completing the cheat
                        // sequence breaks out of the block, so that key is not checked against the
                        // toggle sequence.
                        if ((key = getPressedKey()) == cheatSequence[cheatProgress]) {
                            if (++cheatProgress == cheatSequence.length) {
                                cheatProgress = 0;
                                transitionMode = 2;
                                showNotice(getText(79));
                                break checkCodes;
                            }
                        } else if (key != -1) {
                            cheatProgress = 0;
                        }
                        if (key == toggleSequence[toggleProgress]) {
                            if (++toggleProgress == toggleSequence.length) {
                                toggleProgress = 0;
                                // Each completion flips secretModeEnabled, so entering the
                                // sequence twice restores the previous setting.
                                secretModeEnabled = !secretModeEnabled;
                                transitionMode = 2;
                                showNotice(getText(80));
                            }
                        } else if (key != -1) {
                            toggleProgress = 0;
                        }
                    }
                    int key = getPressedKey();
                    int softKey;
                    // Soft key -2 or key 19 switches to pause state 11 at once. In free play
                    // without a script, movement is stopped first.
                    if ((softKey = Menu.getSoftKey()) == -2 || key == 19) {
                        if (gameMode == 0 && scriptMode != 1) {
                            Motion.stop();
                        }
                        interrupted = true;
                        changeState(11);
                    }
                    // Soft key 5 restarts the level: the restart timer is zeroed and the follower
                    // is put back into its initial state.
                    if (softKey == 5) {
                        restartTimer = 0;
                        restartRequested = true;
                        follower.setState(follower.initialState);
                    }
                    Screens.update();
                    // The HUD updates in modes 0 and 8, or when forced, but never in mode 1.
                    // During a script it updates only while the current command byte is 169, and
                    // the same test gates Hud.draw in paint.
                    if ((gameMode == 0 || gameMode == 8 || forceHudUpdate) && gameMode != 1
                            && (scriptMode != 1 || scriptPos >= 0 && script != null && (script[scriptPos] & 0xff) == 169)) {
                        Hud.update();
                    }
                    if (gameMode == 0) {
                        // If music was playing but the player is no longer in state 400, the saved
                        // track is started again with its loop setting. Any exception from the
                        // player is ignored, so the rest of the update still runs.
                        try {
                            if (musicWasPlaying && SoundManager.player != null && SoundManager.player.getState() != 400) {
                                Scene.playMusic(musicTrack, musicLoop);
                            }
                        } catch (Exception ignored) {}
                        Motion.update();
                        if (animations[36] != null) {
                            animations[36].update(deltaTime);
                        }
                        if (indicatorVisible) {
                            animations[9].update(deltaTime);
                        }
                        animations[17].update(deltaTime);
                        // When the marker animation finishes, it is moved to -100,-100 and hidden.
                        // It is not rendered again until markerVisible is set once more.
                        if (markerVisible && animations[17].isFinished()) {
                            animations[17].x = -100;
                            animations[17].y = -100;
                            markerVisible = false;
                        }
                        // eventDelay counts down by deltaTime and fires delayedEvent on the update
                        // where it reaches zero or less. It then stays at or below zero, so the
                        // event fires only once. Example: 100 with steps of 40 gives 60, 20 and
                        // then -20, firing on the third update.
                        if (eventDelay > 0 && (eventDelay -= deltaTime) <= 0) {
                            Events.fire(delayedEvent);
                        }
                    } else if (gameMode != 6 && gameMode != 5) {
                        if (gameMode == 1) {
                            // In dialogue mode the camera tracks the speaker's focus, and the
                            // marker is kept hidden.
                            Scene.updateCamera(speaker.getFocus());
                            Motion.update();
                            markerVisible = false;
                        } else if (gameMode == 7) {
                            // Fade the current colour towards the target colour
                            if (colorFading) {
                                // Each ARGB channel moves toward the target by a share of step in
                                // proportion to its part of the total absolute difference, capped
                                // so it cannot overshoot. Example: deltaTime 50 gives step 9.
                                // Going from 0xFF000000 to 0xFF000064 the distance is 100, so blue
                                // moves by 9*100/100 = 9 per update. Division by distance is only
                                // reached when the colours differ, so distance is never zero
                                // there.
                                if (targetColor == currentColor) {
                                    colorFading = false;
                                } else {
                                    int red = currentColor >> 16 & 0xff;
                                    int green = currentColor >> 8 & 0xff;
                                    int blue = currentColor & 0xff;
                                    int alpha = currentColor >>> 24;
                                    int targetRed = targetColor >> 16 & 0xff;
                                    int targetGreen = targetColor >> 8 & 0xff;
                                    int targetBlue = targetColor & 0xff;
                                    int targetAlpha = targetColor >>> 24;
                                    int distance = (targetRed - red < 0 ? -(targetRed - red) : targetRed - red)
                                            + (targetGreen - green < 0 ? -(targetGreen - green) : targetGreen - green)
                                            + (blue - targetBlue < 0 ? -(blue - targetBlue) : blue - targetBlue)
                                            + (alpha - targetAlpha < 0 ? -(alpha - targetAlpha) : alpha - targetAlpha);
                                    // Scales 192 by deltaTime over 1024 with truncation. For
                                    // example, deltaTime 50 gives 9600 >> 10 = 9.
                                    int step = 192 * deltaTime >> 10;
                                    int redStep = targetRed > red
                                            ? targetRed - red < step * (targetRed - red) / distance ? targetRed - red : step * (targetRed - red) / distance
                                            : targetRed - red > step * (targetRed - red) / distance ? targetRed - red : step * (targetRed - red) / distance;
                                    int greenStep = targetGreen > green
                                            ? targetGreen - green < step * (targetGreen - green) / distance ? targetGreen - green : step * (targetGreen - green) / distance
                                            : targetGreen - green > step * (targetGreen - green) / distance ? targetGreen - green : step * (targetGreen - green) / distance;
                                    int blueStep = targetBlue > blue
                                            ? targetBlue - blue < step * (targetBlue - blue) / distance ? targetBlue - blue : step * (targetBlue - blue) / distance
                                            : targetBlue - blue > step * (targetBlue - blue) / distance ? targetBlue - blue : step * (targetBlue - blue) / distance;
                                    // Alpha uses the same capped step. Every channel is masked to
                                    // 8 bits before the colour is packed again.
                                    currentColor = ((alpha + (targetAlpha > alpha
                                            ? targetAlpha - alpha < step * (targetAlpha - alpha) / distance ? targetAlpha - alpha : step * (targetAlpha - alpha) / distance
                                            : targetAlpha - alpha > step * (targetAlpha - alpha) / distance ? targetAlpha - alpha : step * (targetAlpha - alpha) / distance)) & 0xff) << 24
                                            | ((red + redStep) & 0xff) << 16 | ((green + greenStep) & 0xff) << 8 | ((blue + blueStep) & 0xff);
                                }
                            }
                            Scene.updateCamera(1);
                            Scene.updateEffects();
                            Actor.updateAll();
                            // fadeLevel moves toward fadeTarget by 40*deltaTime >> 10 per update
                            // and is clamped when it reaches the target. With deltaTime 50 that is
                            // 1 per update.
                            if (Actor.fadeLevel < Actor.fadeTarget) {
                                if ((Actor.fadeLevel += 40 * deltaTime >> 10) > Actor.fadeTarget) {
                                    Actor.fadeLevel = Actor.fadeTarget;
                                }
                            } else if (Actor.fadeLevel > Actor.fadeTarget && (Actor.fadeLevel -= 40 * deltaTime >> 10) < Actor.fadeTarget) {
                                Actor.fadeLevel = Actor.fadeTarget;
                            }
                            markerVisible = false;
                        } else if (gameMode == 8 && Menu.isDone()) {
                            setGameMode(0);
                        }
                    }
                    // These steps run in every game mode: world and follower updates, timers, the
                    // distance gauge animation and the play-time total.
                    WorldView.update(1);
                    if (followerActive) {
                        follower.follow();
                    }
                    Scene.updateTimers();
                    animations[30].update(deltaTime);
                    playTime += deltaTime;
                    // With no script running, any pending screen items make the current event
                    // trigger again.
                    if (scriptMode == 0 && Screens.getPendingCount() > 0) {
                        Events.trigger(Events.current(), true);
                    }
                    // Cleared after the first gameplay update that follows the pause menu, which
                    // sets it on leaving.
                    justResumed = false;
                }
                if (message == 2) {
                    // With bit 2 of renderFlags set, g is redirected to the buffer and nothing
                    // else is painted this frame.
                    if ((renderFlags & 2) != 0) {
                        g = bufferGraphics;
                    } else {
                        setClip(g, 0, 0, 320, 240);
                        if (gameMode == 0) {
                            int command;
                            // The world is skipped while the current script command is 123 or 208.
                            // With no script, or a negative script position, it is always drawn.
                            if (scriptPos < 0 || script == null || (command = script[scriptPos] & 0xff) != 123 && command != 208) {
                                WorldView.draw();
                            }
                            if (indicatorVisible) {
                                // The indicator follows the player, 100 pixels above its screen
                                // position.
                                animations[9].x = player.screenX;
                                animations[9].y = player.screenY - 100;
                                animations[9].render();
                            }
                            if (markerVisible) {
                                animations[17].render();
                            }
                            // The hint is shown only outside scripts and only while the player's
                            // nameId is 0.
                            if (hintVisible && scriptMode == 0 && player.nameId == 0) {
                                animations[26].render();
                            }
                            // A black strip at the bottom holds the blinking text 439. It is drawn
                            // first in style 0, one pixel right and down, and then in style 4 on
                            // top.
                            if (showPrompt && !promptHidden) {
                                g.setColor(0);
                                fillRect(g, 0, 228, 320, 12);
                                if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                    Screens.drawString(23, 0, getText(439), (screenWidth >> 1) + 1, 230, 17);
                                    Screens.drawString(23, 4, getText(439), screenWidth >> 1, 229, 17);
                                }
                            }
                        } else if (gameMode == 6) {
                            WorldView.draw();
                        } else if (gameMode == 5) {
                            WorldView.draw();
                            setClip(g, 0, 0, 320, 240);
                        } else if (gameMode == 1) {
                            WorldView.draw();
                            // A speaker in mode 2, or a set speakerOverride, gets a text box
                            // beside the speaker instead of the bottom dialogue panel.
                            if (speaker.mode != 2 && speakerOverride == -1) {
                                int nameId = speaker.nameId;
                                int mode = speaker.mode;
                                // The name strip uses the overflow values measured on the previous
                                // paint. They are reset and then recomputed only further down, and
                                // only while text is showing.
                                if (dialogPhase == 2 && mode != 10) {
                                    int textId;
                                    // A speaker's name is text nameId + 258. A result of -1 gives
                                    // "Error", values below -1 index dynamicTexts by their
                                    // negation, and others come from getText. Example: nameId 0
                                    // reads text 258, and nameId -260 reads dynamicTexts[2].
                                    String name = (textId = nameId + 258) == -1 ? "Error" : textId < -1 ? dynamicTexts[-textId] : getText(textId);
                                    String suffix;
                                    // When text 438 exists, it is appended after the name,
                                    // separated by a space.
                                    if ((suffix = getText(438)) != null) {
                                        name = new StringBuffer().append(name).append(" ").append(suffix).toString();
                                    }
                                    g.setColor(0);
                                    // The strip grows upward by both overflows. With 10 and 5 it
                                    // starts at y 135 and is 105 high.
                                    int top = 150 - dialogTopOverflow - dialogBottomOverflow;
                                    int height = 90 + dialogTopOverflow + dialogBottomOverflow;
                                    fillRect(g, 0, top, 320, height);
                                    Screens.drawString(25, 4, name, 5, 165 - dialogTopOverflow - dialogBottomOverflow, 36);
                                }
                                dialogTopOverflow = 0;
                                dialogBottomOverflow = 0;
                                if (dialogText != null && dialogPhase == 2) {
                                    int lines = linesPerPage;
                                    short totalLines = lineBreaks[0];
                                    int firstLine;
                                    if ((firstLine = dialogPage * linesPerPage) + lines > totalLines) {
                                        lines = totalLines - firstLine;
                                    }
                                    int lineStep = lineHeight + lineGap;
                                    int anchor;
                                    int boxY;
                                    int textY;
                                    // An active choice anchors its text at choiceTextY and always
                                    // reserves a full page of lines. Plain dialogue is centred
                                    // around y 180 instead.
                                    if (choiceMode == 1 && choiceActive) {
                                        anchor = 16;
                                        boxY = choiceTextY;
                                        textY = choiceTextY;
                                        lines = linesPerPage;
                                    } else {
                                        anchor = 2;
                                        // Centres the block on 180. With a lineStep of 20 and 3
                                        // lines, boxY = 180 - (20 + 10) = 150.
                                        boxY = 180 - ((lineStep * (lines - 1) >> 1) + (lineStep >> 1));
                                        textY = 180;
                                    }
                                    int overflow;
                                    // If the block would reach past y 221, it is moved up by the
                                    // excess. In the example, 150 + 61 - 221 is negative, so
                                    // nothing moves.
                                    if ((overflow = boxY + (lineStep * lines + 1) - 221) > 0) {
                                        boxY -= overflow;
                                        textY -= overflow;
                                    }
                                    textY += 16;
                                    // The box height uses the font's own line height and gap plus
                                    // 1 per line, not lineHeight and lineGap.
                                    int boxHeight = lines * (sprites[23].getLineHeight() + sprites[23].getLineGap() + 1);
                                    int boxTop = boxY + 15;
                                    // A box top above 165, or a bottom below 228, is recorded for
                                    // the next paint's name strip. The box itself is drawn raised
                                    // by the bottom overflow.
                                    if (165 > boxTop) {
                                        dialogTopOverflow = 165 - boxTop;
                                    } else {
                                        dialogTopOverflow = 0;
                                    }
                                    if (boxTop + boxHeight > 228) {
                                        dialogBottomOverflow = boxTop + boxHeight - 228;
                                    } else {
                                        dialogBottomOverflow = 0;
                                    }
                                    // Box style 0 is used for a speaker in mode 1, and style 1
                                    // otherwise.
                                    drawDialogBox(mode == 1 ? 0 : 1, boxHeight, boxTop - dialogBottomOverflow, false, false);
                                    // Choice rows start 4 pixels per line minus 6 below boxY. For
                                    // example, boxY 150 with 3 lines gives 156.
                                    int choiceY = boxY + ((lines << 2) - 6);
                                    setClip(g, 0, 0, 320, 240);
                                    // The selected answer gets a filled bar at x 5, 220 wide, only
                                    // when choiceHighlight is not negative. Arrow frames 5 and 6
                                    // at x 305 swap, so frame 5 always sits on the selected row.
                                    // The drawn geometry is copied into the shown fields.
                                    if (choiceMode == 1) {
                                        g.setColor(8836863);
                                        shownFirstChoiceHeight = firstChoiceHeight;
                                        shownSecondChoiceHeight = secondChoiceHeight;
                                        shownChoiceWidth = 220;
                                        shownChoiceX = 5;
                                        shownChoiceY = choiceY;
                                        shownChoiceOffset = 0;
                                        if (choiceSelection == 0) {
                                            if (choiceHighlight >= 0) {
                                                fillRect(g, 5, choiceY, 220, firstChoiceHeight);
                                            }
                                            sprites[11].drawFrame(g, 5, 305, choiceY + 7, 0, 0, 0);
                                            sprites[11].drawFrame(g, 6, 305, choiceY + firstChoiceHeight + 7, 0, 0, 0);
                                        } else {
                                            if (choiceHighlight >= 0) {
                                                fillRect(g, 5, choiceY + firstChoiceHeight, 220, secondChoiceHeight);
                                            }
                                            sprites[11].drawFrame(g, 6, 305, choiceY + 7, 0, 0, 0);
                                            sprites[11].drawFrame(g, 5, 305, choiceY + firstChoiceHeight + 7, 0, 0, 0);
                                        }
                                    }
                                    Sprite font = sprites[23];
                                    String text = dialogText;
                                    // Null or empty text is not drawn. Otherwise lines are drawn
                                    // from the page's first line, offset by textOffsetX and raised
                                    // by the bottom overflow.
                                    if (text != null && !text.equals("")) {
                                        font.drawLines(g, text, lineBreaks, textOffsetX + 45, textY - dialogBottomOverflow,
                                                dialogPage * linesPerPage, linesPerPage, 4 | anchor, -1);
                                    }
                                    setClip(g, 0, 0, 320, 240);
                                    if (currentState == 14 && (System.currentTimeMillis() & 0x200L) != 0L) {
                                        Screens.drawString(23, 0, getText(439), 160, 228, 17);
                                        Screens.drawString(23, 4, getText(439), 160, 229, 17);
                                    }
                                    // For selection 1, animations[2] is drawn at y 145 with
                                    // transform 3, and the transform is reset to 0 straight after
                                    // so later renders are unaffected. For selection 0 it is drawn
                                    // untransformed at y 253.
                                    if (choiceMode == 1 && choiceActive) {
                                        if (choiceSelection == 1) {
                                            animations[2].x = 160;
                                            animations[2].y = 145;
                                            animations[2].setTransform(3);
                                            animations[2].render();
                                            animations[2].setTransform(0);
                                        }
                                        if (choiceSelection == 0) {
                                            animations[2].x = 160;
                                            animations[2].y = 253;
                                            animations[2].render();
                                        }
                                    }
                                }
                            } else {
                                String name;
                                // An override name is looked up with the same rule as above, using
                                // 258 + speakerOverride.
                                if (speakerOverride != -1) {
                                    int textId;
                                    name = (textId = 258 + speakerOverride) == -1 ? "Error" : textId < -1 ? dynamicTexts[-textId] : getText(textId);
                                } else {
                                    int textId;
                                    name = (textId = 258 + speaker.nameId) == -1 ? "Error" : textId < -1 ? dynamicTexts[-textId] : getText(textId);
                                }
                                // The name is wrapped in \^ markers and followed by a colon and a
                                // newline before the dialogue text. The box is placed 10 pixels
                                // right of and 55 above the speaker.
                                drawTextBox(new StringBuffer().append("\\^").append(name).append(":\\^\n").append(dialogText).toString(),
                                        speaker.screenX + 10, speaker.screenY - 55, false, false, 0, 1, false);
                                g.setColor(0);
                                fillRect(g, 0, 228, 320, 12);
                                // The bottom prompt blinks only while play is not interrupted.
                                if ((System.currentTimeMillis() & 0x200L) != 0L && !interrupted) {
                                    Screens.drawString(23, 0, getText(439), (screenWidth >> 1) + 1, 230, 17);
                                    Screens.drawString(23, 4, getText(439), screenWidth >> 1, 229, 17);
                                }
                            }
                        } else if (gameMode == 7) {
                            WorldView.draw();
                            Scene.drawEffects();
                            // The event is queued once cutsceneTime has reached 1000 and progress
                            // has reached its goal, or has passed half the goal while fadeLevel is
                            // positive. Example: a goal of 10 needs progress 10, or more than 5
                            // when fading. The test runs on every paint that reaches this line.
                            if (cutsceneEventEnabled && cutsceneTime >= 1000 && cutsceneEvent != -1
                                    && (Actor.progress >= Actor.progressGoal || Actor.fadeLevel > 0 && Actor.progress > Actor.progressGoal >> 1)) {
                                Events.queue(cutsceneEvent);
                            }
                            setClip(g, 0, 0, 320, 240);
                        } else if (gameMode == 8) {
                            WorldView.draw();
                            // Overlay text 541 shows until progress reaches progressLimit. After
                            // that, -1 is passed instead.
                            int textId = Actor.progress >= Actor.progressLimit ? -1 : 541;
                            drawOverlay(textId, -1, -1, -1);
                        }
                        // Counter 8 is forced back to 0 whenever play is not free, meaning in
                        // another game mode or during a script.
                        if (player.counters[8] > 0 && (gameMode != 0 || scriptMode == 1)) {
                            player.counters[8] = 0;
                        }
                        Scene.drawOverlays();
                        // Outside dialogue and mode 7, letterbox modes 1 to 3 cover the top and
                        // bottom 40 pixels in black.
                        if (gameMode != 1 && gameMode != 7 && (letterboxMode == 3 || letterboxMode == 1 || letterboxMode == 2)) {
                            g.setColor(0);
                            fillRect(g, 0, 0, 320, 40);
                            fillRect(g, 0, 200, 320, 40);
                        }
                        if (gameMode != 1 && (scriptMode != 1 || scriptPos >= 0 && script != null && (script[scriptPos] & 0xff) == 169)) {
                            Hud.draw();
                        }
                        // flashOn flips on each paint while flashCount is positive, so white
                        // frames alternate with normal ones and only white frames decrement.
                        // Starting with flashOn false, a count of 3 gives three white frames
                        // across five paints. needsRepaint keeps the flash going.
                        if (flashCount > 0 && (flashOn = !flashOn)) {
                            g.setColor(16777215);
                            fillRect(g, 0, 0, 320, 240);
                            flashCount--;
                            needsRepaint = true;
                        }
                        // A counter value of 1 draws a full-screen overlay. When a target tile is
                        // set, it also draws a distance gauge 120 pixels above the player.
                        if (player.counters[8] == 1) {
                            animations[23].setAnim(23, -1);
                            animations[23].x = 0;
                            animations[23].y = 0;
                            animations[23].render();
                            if (targetTileX != -1 && targetTileY != -1) {
                                int distance;
                                // The player's centre is divided by 256 before its distance to the
                                // target tile is measured. The gauge frame falls from 5 beyond 760
                                // down to 0 at 100 or less. For example, a distance of 300 selects
                                // frame 2.
                                if ((distance = Motion.distance(player.posX + (actorSize >> 1) >> 8, player.posY + (actorSize >> 1) >> 8, targetTileX, targetTileY)) > 760) {
                                    animations[30].setAnim(5, -1);
                                } else if (distance > 580) {
                                    animations[30].setAnim(4, -1);
                                } else if (distance > 400) {
                                    animations[30].setAnim(3, -1);
                                } else if (distance > 250) {
                                    animations[30].setAnim(2, -1);
                                } else if (distance > 100) {
                                    animations[30].setAnim(1, -1);
                                } else {
                                    animations[30].setAnim(0, -1);
                                }
                                animations[30].x = player.screenX;
                                animations[30].y = player.screenY - 120;
                                animations[30].render();
                            }
                        }
                        int command;
                        // While a script runs, the current command may add an overlay unless it is
                        // 151. Its arguments are 16-bit values read from the script starting two
                        // bytes after the command byte.
                        if (scriptMode == 1 && (command = script[scriptPos] & 0xff) != 151) {
                            if (command == 154) {
                                // Command 154 passes the four shorts at offsets 2, 4, 6 and 8.
                                drawOverlay(readShort(script, scriptPos + 2), readShort(script, scriptPos + 2 + 2),
                                        readShort(script, scriptPos + 2 + 4), readShort(script, scriptPos + 2 + 6));
                            } else if (command == 171) {
                                // Command 171 queues the event whose id is the first argument.
                                Events.queue(readShort(script, scriptPos + 2));
                            } else if (command == 167) {
                                // Command 167 draws titleTextId in upper case at the screen
                                // centre, only when it is not negative.
                                if (titleTextId >= 0) {
                                    int textId;
                                    sprites[25].drawText(g,
                                            ((textId = titleTextId) == -1 ? "Error" : textId < -1 ? dynamicTexts[-textId] : getText(textId))
                                            .toUpperCase(), 160, 120, 3);
                                }
                            } else if (command == 168) {
                                // Command 168 skips the short at offset 2 and passes the ones at
                                // offsets 4, 6 and 8.
                                Screens.drawIcon(readShort(script, scriptPos + 2 + 2), readShort(script, scriptPos + 2 + 4),
                                        readShort(script, scriptPos + 2 + 6));
                            } else if (command == 170) {
                                // Command 170 shows a popup built from text id + 258 followed by
                                // text 8310, with text 827 as the second argument. When popupMode
                                // is not 0, it draws the pause screen instead.
                                short textId = readShort(script, scriptPos + 2);
                                if (popupMode == 0) {
                                    int index;
                                    showPopup(new StringBuffer()
                                            .append((index = textId + 258) == -1 ? "Error" : index < -1 ? dynamicTexts[-index] : getText(index))
                                            .append(getText(8310)).toString(), getText(827), null, null, -1, -1);
                                } else {
                                    Scene.drawPauseScreen();
                                }
                            }
                        }
                    }
                }
                // Resuming gameplay clears the script interruption flag set on message 5.
                if (message == 4) {
                    scriptInterrupted = false;
                }
                // Interruption stops music and movement and flags an interrupted script. It opens
                // pause unless the previous state was -1 or transition state 4.
                if (message == 5) {
                    interrupted = true;
                    SoundManager.stopMusic();
                    if (scriptMode == 1) {
                        scriptInterrupted = true;
                    }
                    Motion.stop();
                    if (previousState != -1 && previousState != 4) {
                        changeState(11);
                    }
                }
                return;
            }
            // State 8 is the settings menu. Its items open the reset confirmation, the level list
            // (state 36), the sound menu (state 10) or state 40 through the story transition.
            if (currentState == 8) {
                if (message == 0) {
                    Menu.setMenu(2, settingsMenuItems, 4);
                    Menu.setSoftKeys(2, -1, false);
                    menuAnimStep = 1;
                    menuAnimOffset = 0;
                    needsRepaint = true;
                    // Item 74 is marked unless progress has already been cleared.
                    if (!progressCleared) {
                        Menu.markItem(74, true);
                    }
                }
                if (message == 3) {
                    menuSelections[2] = selectedIndex;
                }
                if (message == 1) {
                    // An answered confirm is handled once. Confirm 77 answered with 1 resets
                    // scores and progress, saves saveData when saving is enabled, and shows notice
                    // text 78.
                    if (confirmAnswered) {
                        confirmAnswered = false;
                        menuAnimOffset = 0;
                        menuAnimStep = 1;
                        if (confirmId == 77 && confirmResult == 1) {
                            Scene.playSound(39);
                            Hud.resetScores();
                            Hud.resetProgress();
                            if (saveEnabled) {
                                saveRecord("VAMP23", saveData);
                            }
                            Menu.markItem(74, true);
                            showNotice(getText(78));
                            progressReset = true;
                        }
                    } else {
                        handleSelection();
                        int key = getPressedKey();
                        // Keys 18, 5 and 11 act on the highlighted item even when itemChosen is
                        // false. Otherwise soft key 2 or key 19 goes back to the main menu.
                        if (!itemChosen && key != 18 && key != 5 && key != 11) {
                            if (Menu.getSoftKey() == 2 || key == 19) {
                                Scene.playSound(38);
                                transitionMode = 4;
                                nextState = 38;
                            }
                        } else {
                            needsRepaint = true;
                            itemChosen = false;
                            // Ids are compared on their low 28 bits, so flag bits above them do
                            // not affect the match.
                            if ((menuItemIds[selectedIndex] & 0xfffffff) == 74) {
                                Scene.playSound(39);
                                transitionMode = 2;
                                Menu.openConfirm(77, 0);
                            } else if ((menuItemIds[selectedIndex] & 0xfffffff) == 91) {
                                Scene.playSound(39);
                                transitionMode = 4;
                                nextState = 36;
                            } else if ((menuItemIds[selectedIndex] & 0xfffffff) == 29) {
                                Scene.playSound(39);
                                transitionMode = 4;
                                nextState = 10;
                                menuContext = 1;
                                openedFromGame = false;
                            } else if ((menuItemIds[selectedIndex] & 0xfffffff) == 69) {
                                Scene.playSound(39);
                                transitionMode = 1;
                                nextState = 40;
                                transition = transitionToStory;
                                openedFromGame = false;
                            }
                        }
                    }
                    Menu.updateMenu();
                }
                // Paints only when flagged. While progressReset is set, only the background is
                // drawn.
                if (message == 2 && (needsRepaint || forceRepaint)) {
                    Scene.drawBackground();
                    if (!progressReset) {
                        Menu.drawMenu();
                        sprites[25].setStyle(3);
                        sprites[25].drawText(g, getText(68).toUpperCase(), 160, 19, 3);
                        sprites[25].setStyle(2);
                        setClip(g, 100, 120, 120, 0);
                        drawMenuItems(160, 120, 3, 1, 0, 50);
                        setClip(g, 0, 0, 320, 240);
                    }
                    needsRepaint = false;
                }
                if (message == 5) {
                    SoundManager.stopMusic();
                }
                return;
            }
            // State 11 is the pause menu. A tab bar selects one of five item lists, and the items
            // resume play, open state 12, open state 35 in context 6 or 7, or ask to quit.
            if (currentState == 11) {
                if (message == 0) {
                    interrupted = true;
                    menuSelections[4] = 0;
                    Menu.setMenu(-1, firstTabItems, 6);
                    menuAnimStep = 1;
                    menuAnimOffset = 0;
                    needsRepaint = true;
                    pauseTab = 0;
                    Menu.setSoftKeys(2, -1, false);
                    // Entering pause while the player is in state 400 stops the music, unless
                    // track 38 or 39 is playing or sound is off. resumeMusic marks the music to be
                    // restarted on leaving.
                    if (SoundManager.player != null && SoundManager.player.getState() == 400) {
                        if (SoundManager.currentTrack != 38 && SoundManager.currentTrack != 39 && soundEnabled) {
                            SoundManager.stopMusic();
                        }
                        if (resumeMusic) {
                            musicWasPlaying = true;
                        }
                    }
                }
                // Leaving stores the selection and restarts the saved track only if music was
                // playing and play is no longer interrupted. justResumed tells the next gameplay
                // update that pause has just closed.
                if (message == 3) {
                    scriptInterrupted = false;
                    justResumed = true;
                    menuSelections[3] = selectedIndex;
                    if (musicWasPlaying && !interrupted) {
                        Scene.playMusic(musicTrack, musicLoop);
                    }
                }
                if (message == 1) {
                    if (confirmAnswered) {
                        confirmAnswered = false;
                        menuAnimOffset = 0;
                        menuAnimStep = 1;
                        // Confirm 86 answered with 1 returns to main menu state 38 through
                        // transition state 4, and skips the rest of the update.
                        if (confirmId == 86 && confirmResult == 1) {
                            Scene.playSound(39);
                            transition = transitionToMenu;
                            returningToMenu = true;
                            nextState = 38;
                            changeState(4);
                            return;
                        }
                    } else {
                        // Keys 3, 10, 4 or 12 bring up the tab bar, but only when it is not
                        // already shown and transitionMode is 0.
                        if (isKeyDown(3) || isKeyDown(10) || isKeyDown(4) || isKeyDown(12)) {
                            needsRepaint = true;
                            if (currentMenu != pauseTabs && transitionMode == 0) {
                                showMenu(4, pauseTabs);
                                menuAnimStep = 0;
                                menuAnimOffset = 0;
                                needsRepaint = true;
                            }
                        }
                        handleSelection();
                        // While the tab bar is shown, the selected index is the tab. Each tab
                        // swaps in its own item list and returns before item handling, restarting
                        // the slide animation.
                        if (currentMenu == pauseTabs) {
                            menuSelections[4] = selectedIndex;
                            if ((pauseTab = selectedIndex) != 2) {
                                Menu.setSoftKeys(2, -1, false);
                            }
                            if (pauseTab == 0) {
                                Menu.setSoftKeys(2, -1, false);
                            }
                            if (pauseTab == 0) {
                                Menu.setMenu(-1, firstTabItems, 5);
                                menuAnimStep = 0;
                                menuAnimOffset = 0;
                                needsRepaint = true;
                                return;
                            }
                            if (pauseTab == 1) {
                                Menu.setMenu(-1, secondTabItems, 5);
                                menuAnimStep = 0;
                                menuAnimOffset = 0;
                                needsRepaint = true;
                                return;
                            }
                            if (pauseTab == 2) {
                                Menu.setMenu(-1, thirdTabItems, 6);
                                menuAnimStep = 0;
                                menuAnimOffset = 0;
                                needsRepaint = true;
                                return;
                            }
                            if (pauseTab == 3) {
                                Menu.setMenu(-1, fourthTabItems, 5);
                                menuAnimStep = 0;
                                menuAnimOffset = 0;
                                needsRepaint = true;
                                return;
                            }
                            if (pauseTab == 4) {
                                Menu.setMenu(-1, fifthTabItems, 5);
                                menuAnimStep = 0;
                                menuAnimOffset = 0;
                                needsRepaint = true;
                                return;
                            }
                        } else {
                            Menu.updateMenu();
                        }
                        int key = getPressedKey();
                        // Back from pause, by soft key 2 or key 19, switches straight to gameplay
                        // and clears the interruption.
                        if (!itemChosen && key != 18 && key != 5 && key != 11) {
                            if (Menu.getSoftKey() == 2 || key == 19) {
                                changeState(14);
                                interrupted = false;
                            }
                        } else {
                            needsRepaint = true;
                            itemChosen = false;
                            // Items on tab 2 are never acted on. Choosing one only triggers a
                            // repaint.
                            if (pauseTab == 2) {
                                return;
                            }
                            // Item 84 resumes play through a transition. 68 opens state 12, and 60
                            // and 73 open state 35 with context 6 or 7.
                            if ((menuItemIds[selectedIndex] & 0xfffffff) == 84) {
                                Scene.playSound(38);
                                transitionMode = 4;
                                nextState = 14;
                                interrupted = false;
                            } else if ((menuItemIds[selectedIndex] & 0xfffffff) == 68) {
                                Scene.playSound(39);
                                transitionMode = 4;
                                nextState = 12;
                            } else if ((menuItemIds[selectedIndex] & 0xfffffff) == 69) {
                                Scene.playSound(39);
                                transitionMode = 4;
                            } else if ((menuItemIds[selectedIndex] & 0xfffffff) == 60) {
                                Scene.playSound(39);
                                transitionMode = 4;
                                nextState = 35;
                                menuContext = 6;
                            } else if ((menuItemIds[selectedIndex] & 0xfffffff) == 73) {
                                Scene.playSound(39);
                                transitionMode = 4;
                                nextState = 35;
                                menuContext = 7;
                            }
                        }
                        if (pauseTab == 2) {
                            Menu.setSoftKeys(2, -1, false);
                        }
                    }
                }
                // Each tab draws its items with its own origin and layout arguments.
                if (message == 2 && (needsRepaint || forceRepaint)) {
                    Menu.drawMenu();
                    needsRepaint = false;
                    if (pauseTab == 0) {
                        drawMenuItems(160, 120, 3, 1, 0, 50);
                        return;
                    }
                    if (pauseTab == 1) {
                        drawMenuItems(20, 86, 20, 120, 89128960, 50);
                        if (itemCount > 0) {
                            return;
                        }
                    } else if (pauseTab == 2) {
                        drawMenuItems(20, 154, 6, 120, 89141248, 50);
                        if ((menuItemIds[selectedIndex] & 0x20000000) == 536870912) {
                            return;
                        }
                    } else if (pauseTab == 3) {
                        drawMenuItems(20, 137, 6, 120, 89141248, 50);
                        if ((menuItemIds[selectedIndex] & 0x20000000) != 536870912) {
                            return;
                        }
                    } else if (pauseTab == 4) {
                        drawMenuItems(20, 137, 6, 120, 89141248, 50);
                    }
                }
                return;
            }
            // State 10 is the sound on/off menu. In context 1 the first selection mirrors
            // soundEnabled (0 for on, 1 for off), and any choice or back returns to settings state
            // 8.
            if (currentState == 10) {
                if (message == 0) {
                    Menu.setMenu(-1, soundMenuItems, 6);
                    if (menuContext == 1) {
                        selectedIndex = soundEnabled ? 0 : 1;
                    }
                    initialSelection = selectedIndex;
                    Menu.setSoftKeys(2, -1, false);
                    menuAnimStep = 1;
                    menuAnimOffset = 0;
                    needsRepaint = true;
                }
                if (message == 1) {
                    handleSelection();
                    int key = getPressedKey();
                    if (!itemChosen && key != 18 && key != 5 && key != 11) {
                        if (Menu.getSoftKey() == 2 || key == 19) {
                            Scene.playSound(38);
                            transitionMode = 4;
                            nextState = 8;
                        }
                    } else {
                        itemChosen = false;
                        // In context 1, item 34 turns sound on, and item 35 stops the music and
                        // turns sound off.
                        if ((menuItemIds[selectedIndex] & 0xfffffff) == 34) {
                            if (menuContext == 1) {
                                soundEnabled = true;
                                if (openedFromGame) {
                                    Scene.playSound(39);
                                } else {
                                    Scene.playSound(39);
                                }
                            }
                        } else if ((menuItemIds[selectedIndex] & 0xfffffff) == 35 && menuContext == 1) {
                            SoundManager.stopMusic();
                            soundEnabled = false;
                        }
                        transitionMode = 4;
                        nextState = 8;
                    }
                    Menu.updateMenu();
                }
                if (message == 2 && (needsRepaint || forceRepaint)) {
                    Scene.drawBackground();
                    Menu.drawMenu();
                    sprites[25].setStyle(3);
                    if (menuContext == 1) {
                        sprites[25].drawText(g, getText(29).toUpperCase(), 160, 16, 3);
                    }
                    sprites[25].setStyle(0);
                    setClip(g, 100, 120, 120, 0);
                    drawMenuItems(160, 120, 3, 1, 0, 50);
                    setClip(g, 0, 0, 320, 240);
                    needsRepaint = false;
                }
                return;
            }
            // States 4, 15, 35, 38, 39, 41, 3 and 12 are handed whole to Screens, Events or Menu.
            // States 35, 39, 3 and 12 also receive this canvas.
            if (currentState == 15) {
                Screens.handleState15(message);
                return;
            }
            if (currentState == 35) {
                Events.handleState35(this, message);
                return;
            }
            // State 36 lists the levels. Choosing row i of levelTable takes the level from column
            // 0, the checkpoint from column 1 (-1 for none) and the level mode from column 2. It
            // then resets events and starts the level transition into state 14.
            if (currentState == 36) {
                if (message == 0) {
                    Menu.setMenu(11, levelMenuItems, 5);
                    Menu.setSoftKeys(2, -1, false);
                    menuAnimStep = 1;
                    menuAnimOffset = 0;
                    needsRepaint = true;
                    levelChosen = false;
                }
                if (message == 3) {
                    menuSelections[11] = selectedIndex;
                }
                if (message == 1) {
                    if (confirmAnswered) {
                        confirmAnswered = false;
                        menuAnimOffset = 0;
                        menuAnimStep = 1;
                    } else {
                        handleSelection();
                        int key = getPressedKey();
                        if (!itemChosen && key != 18 && key != 5 && key != 11) {
                            if (Menu.getSoftKey() == 2 || key == 19) {
                                transitionMode = 4;
                                nextState = 38;
                            }
                        } else {
                            itemChosen = false;
                            selectedLevel = levelTable[selectedIndex][0];
                            if (levelTable[selectedIndex][1] == -1) {
                                selectedCheckpoint = -1;
                            } else {
                                selectedCheckpoint = levelTable[selectedIndex][1];
                            }
                            transitionMode = 1;
                            nextState = 14;
                            transition = transitionToLevel;
                            levelCompleted = false;
                            Events.reset();
                            selectedLevelMode = levelTable[selectedIndex][2];
                        }
                    }
                    Menu.updateMenu();
                }
                if (message == 2 && (needsRepaint || forceRepaint)) {
                    Scene.drawBackground();
                    if (!progressReset) {
                        Menu.drawMenu();
                        setClip(g, 100, 120, 120, 0);
                        drawMenuItems(160, 120, 3, 1, 0, 50);
                        setClip(g, 0, 0, 320, 240);
                    }
                    needsRepaint = false;
                }
                return;
            }
            // State 37 starts screen sequence 0 on entry. When effect slot 0 is in use, its field
            // 4 is set to -5500 and the HUD is updated once.
            if (currentState == 37) {
                if (message == 0) {
                    Screens.start(0);
                    Menu.setSoftKeys(-1, -1, false);
                    menuAnimStep = 1;
                    menuAnimOffset = 0;
                    needsRepaint = true;
                    Scene.playSound(39);
                    if (effectSlots[0][0] != -1) {
                        effectSlots[0][4] = -5500;
                        Hud.update();
                    }
                }
                // Each update advances the screen sequence, and paint shows the pause screen only
                // when flagged.
                if (message == 1) {
                    Screens.step();
                }
                if (message == 2 && (needsRepaint || forceRepaint)) {
                    Scene.drawPauseScreen();
                }
                return;
            }
            if (currentState == 38) {
                Menu.handleMainMenu(message);
                return;
            }
            if (currentState == 39) {
                Events.handleState39(this, message);
                return;
            }
            if (currentState == 41) {
                Screens.handleState41(message);
                return;
            }
            // State 40 hands its updates and paint to the HUD panel. On entry it places animation
            // 41 at 5,105 and builds four menu icons from sprites[8].
            if (currentState == 40) {
                if (message == 0) {
                    Menu.setSoftKeys(-4, -3, false);
                    animations[41].setAnim(40, -1);
                    animations[41].x = 5;
                    animations[41].y = 105;
                    menuPage = 1;
                    menuIcons = new Sprite2[4];
                    menuIcons[0] = new Sprite2(sprites[8], 0, 0);
                    menuIcons[1] = new Sprite2(sprites[8], 0, 0);
                    menuIcons[2] = new Sprite2(sprites[8], 0, 0);
                    menuIcons[3] = new Sprite2(sprites[8], 0, 0);
                }
                // On leaving, dialogue mode is applied again when the state was opened from a
                // dialogue. Level data and level sprites are unloaded when it was not opened from
                // the game.
                if (message == 3) {
                    if (openedFromGame && gameMode == 1) {
                        setGameMode(gameMode);
                    } else if (!openedFromGame) {
                        unloadLevel();
                        unloadLevelSprites();
                    }
                }
                if (message == 1) {
                    Hud.updatePanel();
                }
                if (message == 2) {
                    Hud.drawPanel();
                }
                return;
            }
            // State 42 only clears pendingAction on entry.
            if (currentState == 42) {
                if (message == 0) {
                    pendingAction = -1;
                }
                return;
            }
            if (currentState == 3) {
                Screens.handleState3(this, message);
                return;
            }
            if (currentState == 12) {
                Screens.handleState12(this, message);
                return;
            }
            if (currentState == 13) {
                handleState13(message);
                return;
            }
            if (currentState == 43) {
                handleState43(message);
                return;
            }
            new StringBuffer().append("State [").append(currentState).append("] is undefined. Message sent was: ").append(message);
            return;
        } catch (Exception e) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(message).append("] and stateID[")
                    .append(currentState).append("]");
            return;
        }
    }
}
