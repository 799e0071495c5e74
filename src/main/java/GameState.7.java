/*
 * Drives a MIDP game from one full-screen Canvas. A background thread started by startGame
 * repaints, switches between numbered states, ticks the game and sleeps, while paint snapshots key
 * input, measures frame time and draws. Platform key codes are mapped to small slot numbers and
 * tracked per frame as held, freshly tapped or released, and the static queries read the snapshot
 * taken in paint. States get numbered messages through handleMessage: 0 on entry, 1 per tick, 2
 * per paint, 3 on exit, and 5 and 4 on hide and show. Static helpers add random numbers, 8-bit
 * fixed-point math, a segmented resource archive reader, a string table and drawing calls that
 * mirror the x axis.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state is static and shared between the loop thread in run and the paint callback.
 */
public final class GameState extends Canvas implements CoordinateTable, Runnable, RegionTable {
    public static int menuSelection;
    public static int currentState;
    /**
     * Target of the next state transition, or -1 when none is queued; run applies it only when
     * needsRedraw is set.
     */
    private static int pendingState;
    /**
     * When set, run sends message 3 to the current state and then switches to pendingState.
     */
    public static boolean needsRedraw;
    /**
     * True while the current state has not yet had its entry message 0; run clears it after
     * sending.
     */
    private static boolean isPaused;
    public static int frameCounter;
    private static int elapsedTicks;
    public static int menuCount;
    public static int exitCode2;
    public static boolean confirmKeyDown;
    public static final int[] fixedTable1;
    public static final int[] fixedTable2;
    public static boolean primaryToggle;
    public static boolean secondaryToggle;
    public static final int[] menuItemIds;
    public static final int[] ghostIds;
    public static final int[] bossIds;
    public static int[] colorPalette;
    public static int flags;
    public static int keys;
    public static int pauseTimer;
    public static int level;
    public static int timerTicks;
    public static boolean isMenuOpen;
    public static boolean gameOver2;
    public static boolean isNewMenu;
    public static int gameType;
    public static int levelIndex;
    public static int frameDelay;
    public static byte[] saveBuffer;
    public static String messageText;
    public static Actor mainFont;
    public static CommandExecutor backgroundSprite;
    public static Actor menuFont;
    public static int[][] tileMap;
    private static int gameState;
    public static Sprite2[] animations;
    static long[] fileTimestamps;
    static Actor[] actorSets;
    static Actor[] actorTable;
    static CommandExecutor[] backgrounds;
    public static boolean isCameraLocked;
    public static Image[] images;
    public static boolean[] buttonEnabled;
    public static boolean isHelpShown;
    public static String title;
    public static int demoLevel;
    public static boolean isFirstRun;
    public static boolean isHorizontal;
    private static int repeatDelay;
    private static long lastGcTime;
    private long frameTime;
    private Image backBuffer;
    public static Graphics screenGraphics = null;
    private static Graphics backGraphics = null;
    private static Graphics bufferGraphics = null;
    /**
     * True while the game is suspended by pauseGame; run idles and paint draws nothing until
     * resumeGame clears it.
     */
    static boolean isRendering;
    /**
     * -1 before startGame and after a failure; the run loop continues only while this is 0 or
     * more.
     */
    static int lastId;
    private static long lastFrameStart;
    private static long lastPaintTime;
    /**
     * Set by resumeGame; run answers it with a hide/show message pair, paint redraws the dialog
     * for it, and it is cleared after each tick.
     */
    static boolean forceRedraw;
    static int screenWidth2 = 320;
    static int screenHeight2 = 240;
    private static Display display;
    /**
     * Guards paint against re-entry; it starts true so paint does nothing until run clears it.
     */
    private static boolean inPaint;
    static MIDlet midlet;
    /**
     * Target frame length in milliseconds, used by run when lastKeyCode is negative.
     */
    private static int frameDelayMs = 66;
    private long lastInputMillis;
    /**
     * When 0 or more, a fixed sleep per tick in milliseconds, with 0 meaning yield; -1 selects
     * frameDelayMs pacing.
     */
    static int lastKeyCode = -1;
    /**
     * Milliseconds between the last two paints, clamped to 0..1000.
     */
    static int deltaTime;
    private static long lastFpsMillis;
    private static int fpsFrames;
    private static int fpsTimeAccum;
    private static GameState instance;
    /**
     * Key states for the current frame, copied from keyBuffer at the start of paint: 0 up,
     * positive frames held (1 means pressed this frame), negative released.
     */
    private static byte[] keyCurrent;
    /**
     * Live key states written by keyPressed and keyReleased and aged once per paint.
     */
    private static byte[] keyBuffer;
    /**
     * While positive, paint discards all input and counts this down by deltaTime;
     * Integer.MAX_VALUE keeps the block in place.
     */
    private static int bufferOffset;
    /**
     * Maps platform key codes to slot numbers and is consulted before keyMapFallback.
     */
    private static Hashtable imageCache;
    private static Hashtable keyMapFallback;
    /**
     * Number of key slots; it sizes keyCurrent and keyBuffer, so every mapped slot must be below
     * it.
     */
    private static int fontSize = 24;
    static final int fixedShift;
    private static Random random;
    private static String recordName;
    private static InputStream resourceStream;
    private static int resourceType;
    private static byte[] segmentBuffer;
    private static int segmentIndex;
    /**
     * Bytes consumed from resourceStream since it was opened; seekSegment uses it to choose
     * between skipping forward and reopening.
     */
    private static int streamPos;
    /**
     * Total resource count from the archive header.
     */
    private static short rmsVersion;
    /**
     * Byte offsets of the current segment's resources, plus one extra entry that marks where the
     * last one ends.
     */
    private static int[] rmsKeys;
    /**
     * Number of archive segments.
     */
    private static short rmsFlags;
    /**
     * First resource index of each segment, in ascending order.
     */
    private static short[] rmsSizes;
    private static int currentSegment;
    /**
     * First byte of the resource most recently located by seekSegment.
     */
    private static int bitBuffer;
    private static byte[] rmsData;
    /**
     * Strings loaded by loadStringTable, kept as raw UTF-8 bytes.
     */
    private static byte[][] rmsRecords;
    private static int bytesRead;

    /**
     * Handles the info screen's state messages with the same codes that run, paint, hideNotify and
     * showNotify pass to handleMessage.
     */
    private void handleInfoScreen(int message) {
        if (message == 0) {
            MenuScreen.setSelection(-1, -1, false);
            if (isFirstRun) {
                InfoScreen.resume();
            } else {
                InfoScreen.open(getText(36), 0);
            }
            // Message 0 allocates the 320x240 off-screen image that message 2 renders into and
            // message 3 releases.
            this.backBuffer = Image.createImage(320, 240);
            isHelpShown = false;
            Effects.reset();
        }
        if (message == 1) {
            // Only a released slot counts, so a command fires once per key press, on the tick
            // whose snapshot shows the release.
            int key = lastReleasedKey();
            // Each command accepts two slots: KEY_NUM4 (code 52, moved to slot 10 by the
            // constructor) and fallback code -3 (slot 3) both give 23, and any other key leaves
            // command 0.
            int command = 0;
            // translate the released key into a screen command
            if (key == 10 || key == 3) {
                command = 23;
            } else if (key == 12 || key == 4) {
                command = 24;
            } else if (key == 8 || key == 1) {
                command = 21;
            } else if (key == 14 || key == 2) {
                command = 32;
            } else if (key == 19) {
                command = 26;
            } else if (key == 11 || key == 18 || key == 5) {
                command = 25;
            }
            // A true result from handleCommand makes the screen ask for state 38.
            if (InfoScreen.handleCommand(command)) {
                requestState(38);
            }
        }
        if (message == 2) {
            // backBuffer is null after message 3, so a late paint draws nothing.
            if (this.backBuffer != null) {
                InfoScreen.render(this.backBuffer.getGraphics());
            }
            if (this.backBuffer != null) {
                // Draws the buffer at the centre of the 320x240 screen; anchor 3 is
                // HCENTER|VCENTER in Graphics terms.
                drawImage(screenGraphics, this.backBuffer, 160, 120, 3, true);
            }
        }
        if (message == 4) {
            InfoScreen.setPaused(false);
        }
        if (message == 5) {
            InfoScreen.setPaused(true);
        }
        if (message == 3) {
            isHelpShown = true;
            this.backBuffer = null;
        }
    }

    /**
     * Stores the MIDlet and Display, builds the key maps and prepares the first state without
     * starting the loop; startGame must follow.
     */
    GameState(Object midletObject, Object displayObject) {
        super();
        instance = this;
        lastId = -1;
        inPaint = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        setupDisplay();
        keyMapFallback = new Hashtable();
        imageCache = new Hashtable();
        // Codes 48 to 57, 35 and 42 are the Canvas KEY_NUM0 to KEY_NUM9, KEY_POUND and KEY_STAR
        // key codes.
        imageCache.put(new Integer(48), new Integer(6));
        imageCache.put(new Integer(49), new Integer(7));
        imageCache.put(new Integer(50), new Integer(1));
        imageCache.put(new Integer(51), new Integer(9));
        imageCache.put(new Integer(52), new Integer(3));
        imageCache.put(new Integer(53), new Integer(5));
        imageCache.put(new Integer(54), new Integer(4));
        imageCache.put(new Integer(55), new Integer(13));
        imageCache.put(new Integer(56), new Integer(2));
        imageCache.put(new Integer(57), new Integer(15));
        imageCache.put(new Integer(35), new Integer(17));
        imageCache.put(new Integer(42), new Integer(16));
        imageCache.put(new Integer(-6), new Integer(18));
        imageCache.put(new Integer(-7), new Integer(19));
        // These entries are used only for codes that imageCache lacks.
        keyMapFallback.put(new Integer(-5), new Integer(5));
        keyMapFallback.put(new Integer(-1), new Integer(1));
        keyMapFallback.put(new Integer(-2), new Integer(2));
        keyMapFallback.put(new Integer(-3), new Integer(3));
        keyMapFallback.put(new Integer(-4), new Integer(4));
        lastFpsMillis = System.currentTimeMillis();
        lastInputMillis = lastFpsMillis;
        // Rebinds digits 2, 4, 6, 8 and 5 to slots 8, 10, 12, 14 and 11, so KEY_NUM2 ends in slot
        // 8 rather than 1.
        setKeyMapping(false, 50, 8);
        setKeyMapping(false, 52, 10);
        setKeyMapping(false, 54, 12);
        setKeyMapping(false, 56, 14);
        setKeyMapping(false, 53, 11);
        // Starting in state 1 with isPaused true makes the first tick send message 0 to state 1.
        currentState = 1;
        menuSelection = -1;
        pendingState = -1;
        needsRedraw = false;
        isPaused = true;
        frameCounter = 0;
        elapsedTicks = 0;
        gameState = 0;
    }

    /**
     * Called by the platform when the canvas is hidden, and by run on forceRedraw; it suspends the
     * loop and sends message 5 to the state.
     */
    public final void hideNotify() {
        pauseGame();
        handleMessage(5);
    }

    /**
     * Timing is reset before message 4, so the state's first tick afterwards sees no long gap.
     */
    public final void showNotify() {
        resumeGame();
        handleMessage(4);
        isHelpShown = true;
    }

    /**
     * Runs only while the loop is not alive; lastId 0 keeps run looping, and the key arrays must
     * exist before paint reads them.
     */
    protected final void startGame() {
        if (lastId >= 0) {
            return;
        }
        screenWidth2 = 320;
        screenHeight2 = 240;
        keyCurrent = new byte[fontSize];
        keyBuffer = new byte[fontSize];
        // An existing generator is reseeded rather than replaced.
        long seed = System.currentTimeMillis();
        if (random == null) {
            random = new Random(seed);
        } else {
            random.setSeed(seed);
        }
        lastId = 0;
        new Thread((Runnable) this).start();
    }

    /**
     * Setting isRendering suspends the game: run sleeps in 1 ms steps and paint returns at once.
     */
    protected static void pauseGame() {
        if (!isRendering) {
            isRendering = true;
        }
    }

    protected final void resumeGame() {
        if (isRendering) {
            long now;
            // Resetting the frame clocks stops deltaTime in the next paint from counting the time
            // spent suspended.
            now = System.currentTimeMillis();
            lastFrameStart = now;
            lastFpsMillis = now;
            lastInputMillis = now;
            isRendering = false;
            setupDisplay();
            forceRedraw = true;
            // repaint is skipped while paint is active or before run has started.
            if (!inPaint) {
                repaint();
            }
            // Keys pressed or released while suspended are dropped.
            clearKeys();
        }
    }

    public final void sizeChanged(int width, int height) {
    }

    /**
     * Forces full-screen mode and makes this canvas current if another displayable is shown.
     */
    private void setupDisplay() {
        setFullScreenMode(true);
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

    /**
     * Each tick paints synchronously, applies a queued state change, sends messages to the state,
     * runs updateState and sleeps to pace the frame, until lastId goes negative or an exception
     * ends the loop.
     */
    public final void run() {
        try {
            setupDisplay();
            inPaint = false;
            while (lastId >= 0) {
                if (isRendering) {
                    lastInputMillis = Math.min(lastInputMillis, System.currentTimeMillis());
                    Thread.sleep(1L);
                    continue;
                }
                // serviceRepaints blocks until paint has run, so the input snapshot and drawing
                // happen before the tick logic.
                repaint();
                serviceRepaints();
                if (forceRedraw) {
                    // The pair sends messages 5 and 4; resumeGame sets forceRedraw again, but it
                    // is cleared later in this tick.
                    hideNotify();
                    showNotify();
                }
                if (needsRedraw) {
                    // The old state gets message 3 before currentState changes; its number is kept
                    // in menuSelection and pendingState returns to -1.
                    handleMessage(3);
                    needsRedraw = false;
                    isPaused = true;
                    menuSelection = currentState;
                    currentState = pendingState;
                    pendingState = -1;
                }
                if (isPaused) {
                    // Entering a state resets frameCounter and elapsedTicks and sends message 0
                    // exactly once.
                    isPaused = false;
                    frameCounter = 0;
                    elapsedTicks = 0;
                    handleMessage(0);
                }
                // While gameOver2 is set the dialog takes the input, and the state gets no message
                // 1.
                if (gameOver2) {
                    isMenuOpen = false;
                    updateMenu: {
                        if (demoLevel == 0) {
                            int last = lastReleasedKey();
                            int mode = -1;
                            if (gameType == 1) {
                                mode = GameLogic.pickMode(true, true);
                            }
                            // Confirmation is a released slot 18 when menuCount is positive, a
                            // released slot 5 or 11, or isStateSecond().
                            if ((last == 18 && menuCount > 0) || last == 5 || last == 11 || isStateSecond()) {
                                isMenuOpen = false;
                                // Each break leaves the labelled block and so also skips
                                // MenuScreen.updateTransition this tick; mode -1 continues only
                                // when pickMode(false, false) returns 3, modes 1 and 2 continue,
                                // and any other mode breaks.
                                if (mode == -1) {
                                    if (GameLogic.pickMode(false, false) != 3) {
                                        break updateMenu;
                                    }
                                    GameStateController.sleepAndShowScreen(39);
                                } else if (mode == 1) {
                                    frameDelay = 1;
                                } else {
                                    if (mode != 2) {
                                        break updateMenu;
                                    }
                                    frameDelay = 0;
                                    if (levelIndex != 28) {
                                        GameStateController.sleepAndShowScreen(38);
                                    }
                                }
                                // updateState also runs after the block, so a confirmed dialog
                                // calls it twice in this tick.
                                updateState();
                                pauseTimer = 3;
                                isNewMenu = true;
                            }
                        }
                        MenuScreen.updateTransition();
                    }
                    // If the dialog closed during this tick, keys are cleared so the confirming
                    // press does not also reach the state, which then gets its tick.
                    if (!gameOver2) {
                        clearKeys();
                        handleMessage(1);
                    }
                } else {
                    handleMessage(1);
                }
                frameCounter++;
                // elapsedTicks sums milliseconds from deltaTime, not ticks.
                elapsedTicks += deltaTime;
                updateState();
                forceRedraw = false;
                long now = System.currentTimeMillis();
                // Taking the minimum keeps lastInputMillis from running ahead when the clock steps
                // backwards.
                lastInputMillis = Math.min(lastInputMillis, now);
                if (lastKeyCode >= 0) {
                    if (lastKeyCode == 0) {
                        Thread.yield();
                    } else {
                        Thread.sleep(lastKeyCode);
                    }
                } else {
                    // Sleeps for what is left of the frame: with lastInputMillis 1000 and now 1040
                    // it sleeps 66 - 40 = 26 ms, and an overlong tick still sleeps 1 ms.
                    Thread.sleep(Math.max(1L, frameDelayMs - (now - lastInputMillis)));
                }
                lastInputMillis = System.currentTimeMillis();
            }
        } catch (Exception e) {
            // Any exception ends the loop, and the code after it frees buffers and destroys the
            // MIDlet.
            lastId = -1;
        }
        keyCurrent = null;
        keyBuffer = null;
        rmsRecords = null;
        midlet.notifyDestroyed();
    }

    /**
     * Besides drawing, ages key state and measures frame time; the run thread triggers it through
     * repaint and serviceRepaints.
     */
    public final void paint(Graphics graphics) {
        bufferGraphics = graphics;
        long now = System.currentTimeMillis();
        long l = now - lastPaintTime;
        now = System.currentTimeMillis();
        lastPaintTime = now;
        // A gap of more than 3 s between paints is handled like a suspension: the pause/resume
        // pair resets the frame clocks and sets forceRedraw.
        if (l > 3000 && lastPaintTime != 0) {
            pauseGame();
            resumeGame();
        }
        if (isRendering || inPaint) {
            return;
        }
        inPaint = true;
        // Snapshot, then age: released (negative) entries go back to 0 and held ones count up to
        // 126. Slots 18 and up are negated after their first frame, so they report tapped for one
        // frame and released on the next even while held: a press gives 1, the snapshot sees 1,
        // the buffer becomes -2, the next snapshot sees -2, then 0.
        for (int a = 0; a < fontSize; a++) {
            keyCurrent[a] = keyBuffer[a];
            if (keyBuffer[a] != 0) {
                if (keyBuffer[a] < 0) {
                    keyBuffer[a] = 0;
                } else if (keyBuffer[a] < 126) {
                    byte[] arrby = keyBuffer;
                    arrby[a] = (byte) (arrby[a] + 1);
                    if (a >= 18) {
                        byte[] arrby2 = keyBuffer;
                        arrby2[a] = (byte) (-arrby2[a]);
                    }
                }
            }
        }
        if (bufferOffset > 0) {
            if (bufferOffset != Integer.MAX_VALUE) {
                bufferOffset -= deltaTime;
            }
            clearKeys();
        }
        lastFrameStart = System.currentTimeMillis();
        // Measured from the previous paint and clamped so a stall cannot make one step huge.
        deltaTime = (int) (lastFrameStart - lastFpsMillis);
        if (deltaTime < 0) {
            deltaTime = 0;
        }
        if (deltaTime > 1000) {
            deltaTime = 1000;
        }
        lastFpsMillis = lastFrameStart;
        fpsFrames += deltaTime;
        fpsTimeAccum++;
        try {
            backGraphics = graphics;
            screenGraphics = graphics;
            // Released slots 22 and 23 move repeatDelay in steps of 10 within 0..100: it rises
            // only from 90 or less and falls only from 10 or more.
            if (isKeyReleased(22) && repeatDelay <= 90) {
                repeatDelay += 10;
            } else if (isKeyReleased(23) && repeatDelay >= 10) {
                repeatDelay -= 10;
            }
            if (gameOver2) {
                // The state is drawn first with message 2 and the dialog over it, only when
                // isHorizontal or forceRedraw is set.
                if (isHorizontal || forceRedraw) {
                    handleMessage(2);
                    setClipMirrored(screenGraphics, 0, 0, 320, 240);
                    // gameType 0 shows only the title; gameType 1 adds texts 6 and 7.
                    if (gameType == 0) {
                        drawDialog(title, null, null);
                        isHorizontal = true;
                    } else if (gameType == 1) {
                        drawDialog(title, getText(6), getText(7));
                    }
                    // The selection values are saved, cleared while the soft keys are drawn, then
                    // restored.
                    int yearColorId = menuCount;
                    int horizontal = exitCode2;
                    boolean offset = confirmKeyDown;
                    int width = gameType;
                    MenuScreen.setSelection(-1, -1, true);
                    MenuScreen.drawSoftKeys();
                    MenuScreen.setSelection(horizontal, yearColorId, offset);
                    isHorizontal = true;
                    isCameraLocked = false;
                }
            } else {
                handleMessage(2);
                MenuScreen.drawSoftKeys();
            }
            frameTime = System.currentTimeMillis();
            // At most once every 10 s a garbage collection is requested, with up to ten attempts
            // that repeat only when the sleep or gc throws.
            if (frameTime - lastGcTime > 10000) {
                int tries = 15;
                while (tries >= 6) {
                    try {
                        Thread.sleep(1L);
                        System.gc();
                        Thread.sleep(1L);
                        break;
                    } catch (Throwable e) {
                        --tries;
                        continue;
                    }
                }
                lastGcTime = frameTime;
            }
        } catch (Exception e) {
            lastId = -1;
        }
        // Cleared even after an exception, so the next paint is not blocked.
        inPaint = false;
        bufferGraphics = null;
    }

    /**
     * Starts a press in the key's slot: an already held slot is left as is, a released one is
     * reset, and the count becomes 1. Unmapped codes share slot 0.
     */
    protected final void keyPressed(int a) {
        byte b = getKeyIndex(a);
        if (keyBuffer == null) {
            return;
        }
        if (keyBuffer[b] > 0) {
            return;
        }
        if (keyBuffer[b] < 0) {
            keyBuffer[b] = 0;
        }
        if (keyBuffer[b] < 126) {
            keyBuffer[b] = (byte) (keyBuffer[b] + 1);
        }
    }

    /**
     * Negating the held count marks a release that paint turns to 0 after one snapshot; a release
     * with no held press is ignored.
     */
    protected final void keyReleased(int a) {
        byte b = getKeyIndex(a);
        if (keyBuffer == null) {
            return;
        }
        if (keyBuffer[b] > 0) {
            byte[] arrby = keyBuffer;
            arrby[b] = (byte) (-arrby[b]);
        }
    }

    /**
     * Binds keyCode to slot mapped in imageCache, replacing any earlier binding.
     */
    private static void setKeyMapping(boolean a, int keyCode, int mapped) {
        Integer key = new Integer(keyCode);
        Hashtable b = imageCache;
        if ((Integer) b.get(key) != null) {
            b.remove(key);
        }
        b.put(key, new Integer(mapped));
    }

    /**
     * Looks in imageCache first, then keyMapFallback; a code in neither, or a call before the maps
     * exist, gives slot 0.
     */
    private static byte getKeyIndex(int a) {
        Integer key = new Integer(a);
        byte keyIndex = 0;
        if (imageCache != null) {
            Integer a2 = (Integer) imageCache.get(key);
            if (a2 != null) {
                keyIndex = a2.byteValue();
            } else {
                Integer a3 = (Integer) keyMapFallback.get(key);
                if (a3 != null) {
                    keyIndex = a3.byteValue();
                }
            }
        }
        return keyIndex;
    }

    /**
     * Empties both the snapshot and the live key states; does nothing before startGame allocates
     * them.
     */
    public static void clearKeys() {
        if (keyCurrent == null || keyBuffer == null) {
            return;
        }
        for (int a = 0; a < fontSize; a++) {
            keyCurrent[a] = 0;
            keyBuffer[a] = 0;
        }
    }

    /**
     * Scans from the highest slot down, so when several keys are held the highest slot number
     * wins; -1 when none is held.
     */
    public static int lastHeldKey() {
        int a = fontSize;
        while (--a >= 0) {
            if (keyCurrent[a] > 0) {
                return a;
            }
        }
        return -1;
    }

    public static boolean isKeyHeld(int a) {
        if (keyCurrent[a] > 0) {
            return true;
        }
        return false;
    }

    /**
     * A value of exactly 1 means the press began on this frame.
     */
    public static int lastTappedKey() {
        int a = fontSize;
        while (--a >= 0) {
            if (keyCurrent[a] == 1) {
                return a;
            }
        }
        return -1;
    }

    /**
     * Returns the highest slot whose release shows in this frame's snapshot, or -1.
     */
    public static int lastReleasedKey() {
        int a = fontSize;
        while (--a >= 0) {
            if (keyCurrent[a] < 0) {
                return a;
            }
        }
        return -1;
    }

    public static boolean isKeyTapped(int a) {
        if (keyCurrent[a] == 1) {
            return true;
        }
        return false;
    }

    public static boolean isKeyReleased(int a) {
        if (keyCurrent[a] < 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns a value from a up to but not including b when b > a, or b when the two are equal.
     * For randomRange(3, 7) with nextInt -10: 10 % 4 = 2, giving 5.
     */
    static int randomRange(int a, int b) {
        if (b != a) {
            int result = random.nextInt();
            if (result < 0) {
                result = -result;
            }
            return a + result % (b - a);
        }
        return b;
    }

    /**
     * Rectangles are [left, top, right, bottom] with inclusive edges, so shared edges count:
     * [0,0,10,10] and [10,5,20,15] intersect.
     */
    static final boolean rectsIntersect(int[] a, int[] b) {
        if (a[2] < b[0]) {
            return false;
        }
        if (a[0] > b[2]) {
            return false;
        }
        if (a[3] < b[1]) {
            return false;
        }
        if (a[1] > b[3]) {
            return false;
        }
        return true;
    }

    /**
     * Multiplies values with 8 fraction bits in a long, adds fixedShift >> 1 as a rounding term
     * and shifts back: 384 (1.5) times 512 (2.0) is 196608, which shifts to 768 (3.0) when the
     * rounding term is ignored.
     */
    static int fixedMul(int a, int b) {
        return (int) ((long) a * (long) b + (long) (fixedShift >> 1) >> 8);
    }

    /**
     * Divides with one extra bit of precision, then adds 1 and halves to round: 768 (3.0) / 512
     * (2.0) gives 393216 / 512 = 768, then (768 + 1) >> 1 = 384 (1.5). A zero b throws
     * ArithmeticException.
     */
    static int fixedDiv(int a, int b) {
        return (int) (((long) a << 8 << 1) / (long) b + 1) >> 1;
    }

    /**
     * Reads count + 1 little-endian ints from the current position, where count is the next
     * segment's first index minus this one's, or the total minus it for the last segment; the
     * extra entry is the end offset of the last resource.
     */
    private static void loadSegmentOffsets() {
        int count;
        if (currentSegment == rmsFlags - 1) {
            count = rmsVersion - rmsSizes[currentSegment];
        } else {
            count = rmsSizes[currentSegment + 1] - rmsSizes[currentSegment];
        }
        rmsKeys = new int[count + 1];
        for (int a = 0; a < count + 1; a++) {
            rmsKeys[a] = readInt();
        }
    }

    /**
     * Reopens only when the name differs from recordName, and seekSegment clears recordName to
     * force a reread. The header holds 16-bit values for the total resource count, the segment
     * count and each segment's first index, followed by segment 0's offset table.
     */
    static final void openArchive(String a) {
        resourceType = 1;
        if (recordName == null || a == null || a.compareTo(recordName) != 0) {
            resetStream();
            recordName = a;
            segmentBuffer = null;
            segmentIndex = 0;
            resourceStream = openStream(recordName);
            rmsVersion = (short) readShort();
            rmsFlags = (short) readShort();
            short[] arrby = new short[rmsFlags];
            rmsSizes = arrby;
            for (int i = 0; i < rmsFlags; ++i) {
                rmsSizes[i] = (short) readShort();
            }
            currentSegment = 0;
            loadSegmentOffsets();
        }
    }

    /**
     * Type 1 loads a class-path resource through String's class, so a relative name resolves
     * against the java.lang package; type 2 gives null.
     */
    private static InputStream openStream(String a) {
        InputStream i = null;
        if (resourceType == 3) {
            i = new ByteArrayInputStream(null, 0, ((byte[]) null).length);
        } else if (resourceType != 2) {
            if (resourceType == 1) {
                i = a.getClass().getResourceAsStream(a);
            }
        }
        return i;
    }

    /**
     * Closes the current stream; type 3 also drops its segment buffer.
     */
    static final void resetStream() {
        closeInputStream();
        if (resourceType == 3) {
            segmentBuffer = null;
        }
    }

    /**
     * Close errors are ignored, and streamPos always returns to 0 because a reopened stream starts
     * at byte 0.
     */
    private static final void closeInputStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
        streamPos = 0;
    }

    /**
     * Positions resourceStream at resource a and returns its length without the first byte, which
     * is left in bitBuffer.
     */
    static int seekSegment(int a) {
        int i;
        // The empty loop finds the last segment whose first index is not above a.
        for (i = rmsFlags - 1; i >= 0 && rmsSizes[i] > a; --i) {
        }
        if (currentSegment != i) {
            currentSegment = i;
            resetStream();
            // Segment 0 is the base file and is reopened through openArchive so its header is read
            // past; segment n is the file with a ".n" suffix and starts with its offset table.
            if (currentSegment == 0) {
                String a2 = recordName;
                recordName = null;
                openArchive(a2);
            } else {
                resourceStream = openStream(new StringBuffer().append(recordName).append(".").append(currentSegment).toString());
                loadSegmentOffsets();
            }
        } else if (resourceStream == null) {
            if (currentSegment == 0) {
                String a3 = recordName;
                recordName = null;
                openArchive(a3);
            } else {
                resourceStream = openStream(new StringBuffer().append(recordName).append(".").append(currentSegment).toString());
            }
        }
        // Offsets are absolute within the segment file: a forward target skips only the gap from
        // streamPos, while a target behind the current position reopens the file and skips from 0.
        int segmentIndex2 = a - rmsSizes[currentSegment];
        int i2 = rmsKeys[segmentIndex2];
        int length = rmsKeys[segmentIndex2 + 1] - rmsKeys[segmentIndex2];
        if (streamPos != i2) {
            if (streamPos > i2) {
                closeInputStream();
                if (currentSegment == 0) {
                    resourceStream = openStream(recordName);
                } else {
                    resourceStream = openStream(new StringBuffer().append(recordName).append(".").append(currentSegment).toString());
                }
            } else {
                i2 -= streamPos;
            }
            skipBytes(i2);
        }
        // With offsets 100 and 140 the length is 40; the byte at 100 goes to bitBuffer and 39 is
        // returned. An empty resource returns 0 and leaves bitBuffer as it was.
        if (length > 0) {
            bitBuffer = readByte() & 255;
            --length;
        }
        return length;
    }

    /**
     * Returns the resource's bytes after the first, which stays in bitBuffer.
     */
    private static byte[] readBytesAt(int a) {
        int b = seekSegment(a);
        byte[] c = new byte[b];
        readFully(c, 0, c.length);
        return c;
    }

    /**
     * Type 3 advances with InputStream.skip, other types by reading through a reused 256-byte
     * scratch buffer; both paths add a to streamPos, the second through readFully.
     */
    private static void skipBytes(int a) {
        if (a == 0) {
            return;
        }
        if (resourceType == 3) {
            streamPos += a;
            try {
                while (a > 0) {
                    a = (int) ((long) a - resourceStream.skip(a));
                }
            } catch (Exception e) {
            }
        } else {
            if (rmsData == null) {
                rmsData = new byte[256];
            }
            while (a > 256) {
                a -= 256;
                readFully(rmsData, 0, 256);
            }
            if (a > 0) {
                readFully(rmsData, 0, a);
            }
        }
    }

    /**
     * Returns 0..255, or -1 at end of stream; a read error returns 0, and streamPos advances in
     * every case.
     */
    static int readByte() {
        int a = 0;
        try {
            a = resourceStream.read();
        } catch (Exception e) {
        }
        ++streamPos;
        return a;
    }

    /**
     * Little-endian and unsigned: bytes 0x34 then 0x12 give 0x1234.
     */
    static int readShort() {
        return (readByte() & 255) | ((readByte() & 255) << 8);
    }

    /**
     * Little-endian 32-bit; the top byte can make the result negative.
     */
    static int readInt() {
        return (readByte() & 255) | ((readByte() & 255) << 8) | ((readByte() & 255) << 16) | ((readByte() & 255) << 24);
    }

    /**
     * Loops because read may return fewer bytes than asked; a read error ends the loop, yet
     * streamPos still advances by c and c is returned.
     */
    private static int readFully(byte[] a, int b, int c) {
        int d = 0;
        int e = c;
        try {
            while (e > 0) {
                int i = resourceStream.read(a, d, e);
                e -= i;
                d += i;
            }
        } catch (Exception exception) {
        }
        streamPos += c;
        return c;
    }

    /**
     * bytesRead is zeroed before readObject and added to streamPos after, which keeps the position
     * in step as long as readObject counts its bytes there; the resource's first byte is already
     * consumed into bitBuffer.
     */
    private static Object readObjectAt(int a) {
        seekSegment(a);
        bytesRead = 0;
        Object b = readObject(resourceStream);
        streamPos += bytesRead;
        return b;
    }

    /**
     * Loads once: a count byte, then for each string a length byte and that many bytes, so at most
     * 255 strings of up to 255 bytes. The archive stream is set aside and restored so its open
     * position survives.
     */
    private static void loadStringTable(String name) {
        if (rmsRecords == null) {
            InputStream stream = resourceStream;
            resourceStream = openStream(name);
            int a = readByte();
            rmsRecords = new byte[a][];
            for (int i = 0; i < a; ++i) {
                int b = readByte();
                rmsRecords[i] = new byte[b];
                readFully(rmsRecords[i], 0, b);
            }
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = stream;
        }
    }

    /**
     * Returns entry a decoded as UTF-8, or an empty string when a is past the table or decoding
     * fails.
     */
    private static String getTableString(int a) {
        if (a >= rmsRecords.length) {
            return "";
        }
        try {
            return new String(rmsRecords[a], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // The drawing helpers below take (y, x) and mirror x across the screen for the rotated layout.
    static final int getClipTop(Graphics a) {
        return a.getClipY();
    }

    /**
     * Turns the clip's left edge back into mirrored x: with screenWidth 320, a clip at x 20 and
     * width 100 gives 200.
     */
    static final int getClipLeft(Graphics a) {
        return Sprite.screenWidth - a.getClipX() - a.getClipWidth();
    }

    static final int getClipHeight(Graphics a) {
        return a.getClipHeight();
    }

    static final int getClipWidth(Graphics a) {
        return a.getClipWidth();
    }

    /**
     * A span from x with width w becomes screen columns screenWidth - x - w up to screenWidth - x;
     * clipRect intersects with the current clip, while setClip below replaces it.
     */
    static final void clipRectMirrored(Graphics a, int y, int x, int h, int w) {
        a.clipRect(Sprite.screenWidth - x - w, y, w, h);
    }

    static final void setClipMirrored(Graphics a, int y, int x, int h, int w) {
        a.setClip(Sprite.screenWidth - x - w, y, w, h);
    }

    /**
     * Lines address pixels rather than edges, hence the -1: x 0 lands on column screenWidth - 1.
     */
    static final void drawLineMirrored(Graphics a, int y0, int x0, int y1, int x1) {
        a.drawLine((Sprite.screenWidth - x0) - 1, y0, (Sprite.screenWidth - x1) - 1, y1);
    }

    static final void fillRectMirrored(Graphics a, int y, int x, int h, int w) {
        a.fillRect(Sprite.screenWidth - x - w, y, w, h);
    }

    /**
     * Mirrors against screenHeight2, which is 240 after startGame, rather than Sprite.screenWidth.
     */
    static final void drawRectAt(Graphics a, int y, int x, int h, int w) {
        a.drawRect(screenHeight2 - x - w, y, w, h);
    }

    /**
     * Arc sizes arrive height first and are passed to Graphics in its width-then-height order.
     */
    static final void fillRoundRectAt(Graphics a, int y, int x, int h, int w, int arcHeight, int arcWidth) {
        a.fillRoundRect((screenHeight2 - x) - w, y, w, h, arcWidth, arcHeight);
    }
}
