/*
 * Runs the game's main loop on a full-screen MIDP canvas: startLoop spawns a thread whose run
 * method repaints, applies screen changes, handles input and paces frames, while paint advances
 * key state and draws. Numeric messages go through processMessage: 0 after a screen is entered, 1
 * once per frame for input, 2 to draw, 3 before leaving, and 5 and 4 when the canvas is hidden and
 * shown. Platform key events are recorded in keyPending and copied into keyState at the start of
 * each paint, so every input query in a frame sees one fixed snapshot. Random, fixed-point, table
 * and rectangle helpers are shared with the rest of the program.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable {
    private static int[][] tileMap;
    /**
     * Screen that was current before the last switch; run copies currentScreen2 here when a
     * pending change is applied.
     */
    private static int menuIndex;
    public static int currentScreen2;
    /**
     * Target of a pending screen switch, or -1 when none; run consumes it while
     * screenChangePending is set.
     */
    private static int nextState;
    private static boolean screenChangePending;
    private static boolean resetPending;
    public static int frameCounter;
    private static int animTick;
    private static int chunkCount;
    private static int animTick2;
    private static boolean busy;
    private static boolean secondaryFlag;
    private static int[] tileIndices;
    private static int[] activeIds;
    private static int nextState2;
    private static String statusText;
    private static int[] widths;
    private static byte[] colorBytes;
    private static int[] cursorY3;
    private static int[] menuLayout;
    private static int[] menuItems;
    private static int selectedItem;
    private static int actionCode;
    private static int optionType;
    private static int initialItem;
    private static boolean actionPending;
    private static boolean actionLatched;
    private static boolean backPressed;
    private static int inputMode;
    private static int dialogIndex;
    private static int choiceIndex;
    private static boolean hasBonus;
    private static int cursorIndex;
    private static boolean firstOptionOn;
    private static boolean secondOptionOn;
    private static byte[] stateBytes;
    private static short[] shortValues;
    private static Unit[] actorSlots;
    private static Unit[] unitPool;
    public static int lastKey;
    private static String dialogText2;
    private static short[] actionQueue;
    public static Unit currentUnit;
    public static boolean canRepaint;
    private static String[][] dialogText;
    private static boolean[][] flagTable;
    private static String fontName;
    private static byte[] codeBuffer;
    static Unit[] actors;
    private static Effect[] dialogBoxes;
    private static Image cachedImage;
    private static boolean firstFrameDrawn;
    public static Node[] widgets;
    private static boolean needsRefresh;
    private static String bodyText;
    private static int menuRow;
    private static int menuColumn;
    private static boolean overlayStarted;
    private static boolean flashActive;
    private static int sleepTimer;
    private static int sleepLimit;
    private static boolean initiated;
    private Image backBuffer;
    public static Graphics screenGraphics = null;
    private static Graphics bufferGraphics = null;
    private static Graphics backBuffer2 = null;
    static boolean paused2;
    /**
     * Negative while the loop is not running; startLoop sets 0, and an exception in run or paint
     * sets -1, which ends the loop.
     */
    static int exitCode;
    private static long currentTimeMillis;
    private static boolean dirtyFlag;
    static int screenWidth = 176;
    static int screenHeight = 206;
    private static Display display;
    /**
     * Guards paint: it stays true before run starts and while a paint is in progress, so paint
     * does nothing until run clears it and never nests.
     */
    private static boolean firstPaint;
    private static MIDlet midlet;
    /**
     * Minimum milliseconds per frame when currentPhase is negative; 83 ms gives about 12 frames a
     * second.
     */
    private static int frameDelay = 83;
    private long frameStartMillis;
    /**
     * Frame pacing mode: -1 waits out frameDelay, 0 only yields, and a positive value sleeps that
     * many milliseconds.
     */
    private static int currentPhase = -1;
    /**
     * Milliseconds since the previous paint, clamped to 0..1000 so clock jumps or long stalls
     * cannot produce huge steps.
     */
    static int frameDelta;
    private static long lastFrameMillis;
    private static int totalMillis;
    private static int totalFrames;
    static Game instance;
    /**
     * Per-frame key snapshot indexed by mapped key: 0 idle, 1 pressed this frame, above 1 held for
     * that many frames, negative released this frame.
     */
    private static byte[] keyState;
    /**
     * Live key states written by keyPressed and keyReleased and advanced once per paint.
     */
    private static byte[] keyPending;
    /**
     * While positive, keys are cleared every frame; Integer.MAX_VALUE keeps the block without
     * counting down.
     */
    private static int messageTimer2;
    private static Hashtable keyCodeMap;
    private static Hashtable imageTable;
    /**
     * Size of both key arrays; every mapped key value must stay below it.
     */
    private static int keyCount = 24;
    static final int roundBias = 1 << 8;
    private static Random random;
    private static int[] inventoryIds;
    private static int boardSize;
    private static int halfTurn;
    private static int sinLimit3;
    private static int fullTurn;
    private static byte[][] saveSlots;

    // Screen that toggles one of two on/off options
    private void handleToggleScreen(int msg) {
        // On entry, preselect item 0 when the chosen option is on and item 1 when it is off, and
        // remember that choice in initialItem.
        if (msg == 0) {
            initMenu(-1, menuLayout, 6);
            switch (optionType) {
                case 1:
                    selectedItem = firstOptionOn ? 0 : 1;
                    break;
                case 2:
                    selectedItem = secondOptionOn ? 0 : 1;
                    break;
                default:
                    break;
            }
            initialItem = selectedItem;
            applyCodes(2, 0, false);
            menuRow = 1;
            menuColumn = 0;
            // Forces the first draw, since message 2 only redraws while flashActive or dirtyFlag
            // is set.
            flashActive = true;
        }
        if (msg == 1) {
            updateMenu();
            int key = findJustReleasedKey();
            // Keys 5, 11 and 18 confirm the current item; on any other frame only back is checked,
            // via handleKeys returning 2 or key 19, which leaves with the same actionCode 4 and
            // nextState2 12 as a confirm.
            if (!actionPending && key != 18 && key != 5 && key != 11) {
                if (handleKeys() == 2 || key == 19) {
                    actionCode = 4;
                    nextState2 = 12;
                }
            } else {
                flashActive = true;
                // The top four bits of a menu item are masked off before comparing, so anything
                // stored there does not affect the match.
                if ((menuItems[selectedItem] & 0xfffffff) == 34) {
                    // option switched on
                    switch (optionType) {
                        case 1:
                            firstOptionOn = true;
                            playTrackIndex(0, 39, false);
                            saveSettings();
                            break;
                        case 2:
                            secondOptionOn = true;
                            saveSettings();
                            playTrackIndex(0, 39, false);
                            startSequence(300);
                            break;
                        default:
                            break;
                    }
                } else if ((menuItems[selectedItem] & 0xfffffff) == 35) {
                    // option switched off
                    flashActive = true;
                    switch (optionType) {
                        case 1:
                            Sound.stopAll();
                            firstOptionOn = false;
                            saveSettings();
                            break;
                        case 2:
                            playTrackIndex(0, 39, false);
                            secondOptionOn = false;
                            saveSettings();
                            break;
                        default:
                            break;
                    }
                }
                actionCode = 4;
                nextState2 = 12;
            }
            handleMenuInput(true);
        }
        // Redraws only after a change or a full refresh, then clears flashActive so idle frames
        // skip drawing.
        if (msg == 2 && (flashActive || dirtyFlag)) {
            canRepaint = true;
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 176, 206);
            widgets[25].setColorIndex(1);
            switch (optionType) {
                case 1:
                    widgets[25].drawString(screenGraphics, getCachedString(29).toUpperCase(), 88, 34, 3);
                    break;
                case 2:
                    widgets[25].drawString(screenGraphics, getCachedString(88).toUpperCase(), 88, 34, 3);
                    break;
                default:
                    break;
            }
            int top = 103 + menuOffsetY();
            int height = menuHeight();
            // Clips the menu to its own band starting at y 103 plus the menu offset and spanning x
            // -32 to 208, then the full 176 by 206 clip is restored afterwards.
            setClipRect(screenGraphics, -32, top, 240, height);
            widgets[25].setColorIndex(0);
            drawMenu(88, 103, 3, 1, 0, 32);
            setClipRect(screenGraphics, 0, 0, 176, 206);
            flashActive = false;
        }
        // Hiding the canvas stops all sound.
        if (msg == 5) {
            Sound.stopAll();
        }
    }

    // Screen that hands input and drawing over to the overlay
    private void handleOverlayScreen(int msg) {
        // On entry, an overlay that is already started is resumed, otherwise a new one is started;
        // a full-screen offscreen image is then allocated for the overlay to draw into.
        if (msg == 0) {
            applyCodes(-1, -1, false);
            if (overlayStarted) {
                Overlay.resume();
            } else {
                Overlay.start(getCachedString(36), 0);
            }
            this.backBuffer = Image.createImage(176, 206);
            needsRefresh = false;
            Sound.stopAll();
        }
        if (msg == 1) {
            int key = findJustReleasedKey();
            int overlayKey = 0;
            // translate the released key into the overlay's key code
            switch (key) {
                // Each overlay code is reached from more than one key index, e.g. index 1 and
                // index 8, which the constructor maps from key code 50, both give 21; the confirm
                // indices 5, 11 and 18 all give 25.
                case 1:
                case 8:
                    overlayKey = 21;
                    break;
                case 2:
                case 14:
                    overlayKey = 32;
                    break;
                case 3:
                case 10:
                    overlayKey = 23;
                    break;
                case 4:
                case 12:
                    overlayKey = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    overlayKey = 25;
                    break;
                case 19:
                    overlayKey = 26;
                    break;
                default:
                    break;
            }
            // When handleKey returns true, screen 38 is requested.
            if (Overlay.handleKey(overlayKey)) {
                requestScreen(38);
            }
        }
        if (msg == 2) {
            if (this.backBuffer != null) {
                // The overlay draws into the offscreen image, which is then drawn centred on the
                // screen; both steps are skipped while the image is null.
                Overlay.draw(this.backBuffer.getGraphics());
            }
            if (this.backBuffer != null) {
                drawImage(screenGraphics, this.backBuffer, 88, 103, 3, true);
            }
        }
        // Shown and hidden messages unpause and pause the overlay; message 3 only sets
        // needsRefresh.
        if (msg == 4) {
            Overlay.setPaused(false);
        }
        if (msg == 5) {
            Overlay.setPaused(true);
        }
        if (msg == 3) {
            needsRefresh = true;
        }
    }

    /**
     * Stores the singleton and the platform objects, builds the key tables and starts on screen 1
     * with resetPending set so the first loop iteration sends message 0; exitCode -1 keeps the
     * loop stopped until startLoop.
     */
    Game(Object midletObject, Object displayObject) {
        super();
        instance = this;
        exitCode = -1;
        firstPaint = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        setupDisplay();
        imageTable = new Hashtable();
        // keypad keys and soft keys
        keyCodeMap = new Hashtable();
        keyCodeMap.put(new Integer(48), new Integer(6));
        keyCodeMap.put(new Integer(49), new Integer(7));
        keyCodeMap.put(new Integer(50), new Integer(1));
        keyCodeMap.put(new Integer(51), new Integer(9));
        keyCodeMap.put(new Integer(52), new Integer(3));
        keyCodeMap.put(new Integer(53), new Integer(5));
        keyCodeMap.put(new Integer(54), new Integer(4));
        keyCodeMap.put(new Integer(55), new Integer(13));
        keyCodeMap.put(new Integer(56), new Integer(2));
        keyCodeMap.put(new Integer(57), new Integer(15));
        keyCodeMap.put(new Integer(35), new Integer(17));
        keyCodeMap.put(new Integer(42), new Integer(16));
        keyCodeMap.put(new Integer(-6), new Integer(18));
        keyCodeMap.put(new Integer(-7), new Integer(19));
        // direction and fire keys
        imageTable.put(new Integer(-5), new Integer(5));
        imageTable.put(new Integer(-1), new Integer(1));
        imageTable.put(new Integer(-2), new Integer(2));
        imageTable.put(new Integer(-3), new Integer(3));
        imageTable.put(new Integer(-4), new Integer(4));
        lastFrameMillis = System.currentTimeMillis();
        frameStartMillis = lastFrameMillis;
        // These overwrite the earlier entries for key codes 50, 52, 54, 56 and 53, so they now map
        // to 8, 10, 12, 14 and 11 instead of 1, 3, 4, 2 and 5, apart from the indices the
        // direction and fire keys use.
        setKeyMapping(false, 50, 8);
        setKeyMapping(false, 52, 10);
        setKeyMapping(false, 54, 12);
        setKeyMapping(false, 56, 14);
        setKeyMapping(false, 53, 11);
        currentScreen2 = 1;
        menuIndex = -1;
        nextState = -1;
        screenChangePending = false;
        resetPending = true;
        frameCounter = 0;
        animTick = 0;
    }

    /**
     * Pauses, sends message 5 through processMessage and resets cursorIndex.
     */
    public final void hideNotify()
    {
        pauseGame();
        processMessage(5);
        cursorIndex = 0;
    }

    /**
     * Restarts timing and the display, sends message 4 and sets needsRefresh.
     */
    public final void showNotify()
    {
        resumeGame();
        processMessage(4);
        needsRefresh = true;
    }

    /**
     * Starts the game thread once, returning at once while exitCode shows the loop already
     * running. Key arrays are allocated here, so the key query methods must not run before this
     * call; the random generator is reseeded from the clock on every start.
     */
    protected final void startLoop() {
        if(exitCode >= 0)	return;
        screenWidth = 176;
        screenHeight = 206;
        keyState = new byte[keyCount];
        keyPending = new byte[keyCount];
        long seed = System.currentTimeMillis();
        if(random == null)	random = new Random(seed);
        else	random.setSeed(seed);
        exitCode = 0;
        Thread main = new Thread(this);
        main.start();
    }

    protected static void pauseGame()
    {
        // Only the first call after a resume sets the flag and releases sound.
        if(!paused2) {
            paused2 = true;
            Sound.release();
        }
    }

    protected final void resumeGame()
    {
        if (paused2) {
            // All frame clocks are reset to now so the time spent paused is not counted into
            // frameDelta or the frame wait, and keys pressed while hidden are dropped.
            long current = System.currentTimeMillis();
            currentTimeMillis = current;
            lastFrameMillis = current;
            frameStartMillis = current;
            paused2 = false;
            setupDisplay();
            dirtyFlag = true;
            // Skips repaint while a paint is in progress or before run has begun.
            if (!firstPaint) {
                this.repaint();
            }
            clearKeyStates();
        }

        // Wakes the game thread blocked in run's wait on the instance; notifyAll has to be called
        // while holding that monitor.
        if (exitCode >= 0) {
            synchronized (Game.instance) {
                try {
                    this.notifyAll();
                } catch (IllegalMonitorStateException _ex) {
                }
            }
        }
    }

    /**
     * Records the new canvas size; drawing in this class still uses the fixed 176 by 206 area.
     */
    public final void sizeChanged(int w, int h)
    {
        screenWidth = w;
        screenHeight = h;
    }

    /**
     * Requests full-screen mode and makes this canvas current if it is not already.
     */
    private void setupDisplay()
    {
        setFullScreenMode(true);

        if ((display != null) && (display.getCurrent() != this)) {
            display.setCurrent(this);
        }
    }

    /**
     * Each frame paints through repaint and serviceRepaints, applies any screen change, sends
     * message 0 to a newly entered screen, handles input, advances counters, and then waits out
     * the frame.
     */
    public final void run() {
        long frameMillis;
        try {
            setupDisplay();
            firstPaint = false;
            while (exitCode >= 0) {
                if (!paused2) {
                    repaint();
                    serviceRepaints();
                    // dirtyFlag, set when the game resumes, runs a full hide and show cycle, so
                    // message 5 and then 4 are sent and needsRefresh is set.
                    if (dirtyFlag) {
                        hideNotify();
                        showNotify();
                    }

                    // Message 3 goes out before currentScreen2 changes, and resetPending makes the
                    // next block send message 0 for the new screen within the same frame.
                    if (screenChangePending) {
                        processMessage(3);
                        screenChangePending = false;
                        resetPending = true;
                        menuIndex = currentScreen2;
                        currentScreen2 = nextState;
                        nextState = -1;
                    }

                    if (resetPending) {
                        resetPending = false;
                        // Frame and animation counters restart at zero on every screen entry.
                        frameCounter = 0;
                        animTick = 0;
                        processMessage(0);
                    }

                    // While a dialog is latched, the dialog reads the keys itself; message 1 is
                    // only sent once the latch was released during this frame, and then with
                    // cleared keys.
                    if (actionLatched) {
                        actionPending = false;

                        overlayBlock:
                        {
                            if (menuRow == 0) {
                                int _lastkey = findJustReleasedKey();
                                int selection = -1;
                                if (inputMode == 1) {
                                    selection = pollSelection(true, true);
                                    if ((_lastkey == 2) || (_lastkey == 14) || (_lastkey == 1) || (_lastkey == 8)) {
                                        if (selection >= 0) {
                                            // Turns a pointer selection into the value before the
                                            // toggle: selection 1 gives 0, which toggles to 1, and
                                            // selection 2 gives -1, which toggles to 0; with no
                                            // selection the keys just flip choiceIndex between 0
                                            // and 1.
                                            choiceIndex = (-1 * (selection - 1));
                                        }
                                        choiceIndex = (choiceIndex + 1) % 2;
                                        flashActive = true;
                                    }
                                }
                                // Confirm keys are 5, 11, or 18 when chunkCount is positive.
                                // Without a pointer selection only a pollSelection result of 3
                                // goes on; any other result leaves the block, skipping the action
                                // and handleMenuInput.
                                if ((_lastkey == 18) && (chunkCount > 0) || (_lastkey == 5) || (_lastkey == 11)) {
                                    actionPending = false;
                                    if (selection == -1) {
                                        if (pollSelection(false, false) == 3) {
                                            playTrackIndex(0, 39, false);
                                        } else {
                                            break overlayBlock;
                                        }
                                    } else {
                                        switch (selection) {
                                            case 1:
                                                choiceIndex = 1;
                                                break;
                                            case 2:
                                                choiceIndex = 0;
                                                if (dialogIndex != 28) {
                                                    playTrackIndex(0, 38, false);
                                                }
                                                break;
                                            default:
                                                break overlayBlock;
                                        }
                                    }
                                    // A confirmed choice sets actionCode 3, marks backPressed and
                                    // starts sequence 80.
                                    actionCode = 3;
                                    backPressed = true;
                                    startSequence(80);
                                }
                                if (inputMode == 1) {
                                    if (hasBonus) {
                                        // With hasBonus in two-choice mode, back selects
                                        // choiceIndex 2.
                                        if ((handleKeys() == 2) || (_lastkey == 19)) {
                                            backPressed = true;
                                            actionCode = 3;
                                            choiceIndex = 2;
                                        }
                                    }
                                }
                            }
                            handleMenuInput(true);
                        }
                        if (!actionLatched) {
                            clearKeyStates();
                            processMessage(1);
                        }
                    } else {
                        processMessage(1);
                    }

                    frameCounter++;
                    animTick += frameDelta;
                    Sound.tick();

                    if (initiated) {
                        // sleepTimer accumulates frame time until it reaches sleepLimit, which
                        // then clears initiated.
                        sleepTimer += frameDelta;
                        if (sleepTimer >= sleepLimit) {
                            initiated = false;
                        }
                    }

                    dirtyFlag = false;
                    long current = System.currentTimeMillis();
                    frameMillis = current;
                    // Taking the minimum keeps frameStartMillis from lying in the future, so a
                    // clock that steps backwards cannot stretch the wait.
                    frameStartMillis = Math.min(frameStartMillis, current);
                    if (currentPhase >= 0) {
                        if (currentPhase == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(currentPhase);
                        }
                    } else {
                        // Yields in a loop until frameDelay has passed since the frame started,
                        // e.g. a frame that took 30 ms yields for about 53 ms more.
                        while ((frameMillis - frameStartMillis) < frameDelay) {
                            Thread.yield();
                            current = System.currentTimeMillis();
                            frameMillis = current;
                            frameStartMillis = Math.min(frameStartMillis, current);
                        }
                    }
                    // The next frame is timed from after the wait.
                    frameStartMillis = System.currentTimeMillis();
                } else {
                    // Blocks on the instance monitor while paused until resumeGame calls
                    // notifyAll; paused2 is checked again under the lock.
                    synchronized (Game.instance) {
                        if (paused2) {
                            wait();
                        }
                    }
                }
            }
        } catch (Exception _ex) {
            // Any exception ends the loop.
            exitCode = -1;
        }

        // After the loop, key and save buffers are dropped and the MIDlet is told it is destroyed.
        keyState = null;
        keyPending = null;
        saveSlots = null;
        System.gc();

        midlet.notifyDestroyed();
    }

    /**
     * Runs only while not paused and not already painting. Keys advance first so the frame's input
     * snapshot is fixed, then frame timing, then drawing.
     */
    public final void paint(Graphics g)
    {
        byte[] _tmp;
        Graphics _gtmp = g;
        backBuffer2 = _gtmp;
        if ((!paused2) && (!firstPaint)) {
            firstPaint = true;

            // Copy, then advance: a key pressed since the last frame reads 1 now and 2 next frame
            // if still held; a released key reads negative for one frame and is then reset to 0.
            // Counts stop at 126 to stay within a byte.
            for (int i = 0; i < keyCount; i++) {
                keyState[i] = keyPending[i];

                if (keyPending[i] != 0) {
                    if (keyPending[i] < 0) {
                        keyPending[i] = 0;
                    } else if (keyPending[i] < 126) {
                        keyPending[i]++;
                        // Indices 18 and above are negated right after advancing, so a press reads
                        // 1 in one frame and released in the next even while still held.
                        if (i >= 18) {
                            _tmp = keyPending;
                            _tmp[i] = (byte) -_tmp[i];
                        }

                    }

                }
            }
            if (messageTimer2 > 0) {
                if (messageTimer2 != Integer.MAX_VALUE) {
                    messageTimer2 -= frameDelta;
                }
                clearKeyStates();
            }

            currentTimeMillis = System.currentTimeMillis();
            // For example, a last paint at 1000 ms and a current time of 1083 ms give 83.
            frameDelta = (int) (currentTimeMillis - lastFrameMillis);
            if (frameDelta < 0) {
                frameDelta = 0;
            }
            if (frameDelta > 1000) {
                frameDelta = 1000;
            }
            lastFrameMillis = currentTimeMillis;
            totalMillis += frameDelta;
            totalFrames++;
            try {
                bufferGraphics = _gtmp;
                screenGraphics = _gtmp;

                // With a dialog latched, message 2 is sent first and the dialog box is drawn on
                // top.
                if (actionLatched) {
                    if ((flashActive) || (dirtyFlag)) {
                        processMessage(2);
                        setClipRect(screenGraphics, 0, 0, 176, 206);
                        if (inputMode == 0) {
                            showMessage(bodyText, -1, null, null);
                            flashActive = true;
                        } else if (inputMode == 1) {
                            showMessage(bodyText, -1, getCachedString(6), getCachedString(7));
                        }

                        // chunkCount, animTick2 and busy are read before the dialog's own
                        // applyCodes calls and passed back to applyCodes once the dialog is drawn.
                        int i = chunkCount;
                        int j = animTick2;
                        boolean k = busy;
                        int l = 1;
                        if (inputMode == 1) {
                            if (hasBonus) {
                                applyCodes(2, 0, true);
                            } else if (i > 0) {
                                applyCodes(-1, 0, true);
                            } else {
                                l = 0;
                                applyCodes(-1, -1, true);
                            }
                        } else {
                            applyCodes(-1, -1, true);
                        }

                        // With no codes to show, a prompt blinks instead: bit 8 of the clock
                        // toggles every 256 ms.
                        if (l != 0) {
                            drawStatusCodes();
                        } else if ((System.currentTimeMillis() & 0x100L) != 0L) {
                            drawFormattedText(23, 4, getCachedString(439), 88, 206, 33);
                        }
                        applyCodes(j, i, k);
                        // Keeping flashActive set redraws the dialog on every frame while it is
                        // latched.
                        flashActive = true;
                        firstFrameDrawn = false;
                    }
                } else {
                    processMessage(2);
                    drawStatusCodes();
                }
            } catch (Exception _ex) {
                exitCode = -1;
            }

            // Clears the paint guard so the next repaint can run.
            firstPaint = false;
            backBuffer2 = null;
        }
    }

    /**
     * Marks a key down in keyPending: repeated presses are ignored while it is already held, and a
     * press arriving before its release was consumed restarts at 1. Unmapped key codes land in
     * index 0.
     */
    protected final void keyPressed(int keyCode) {
	    byte k = mapKeyCode(keyCode);

	    // Events before startLoop allocates the arrays are dropped.
	    if (keyPending == null) {
	        return;
	    }

	    if (keyPending[k] > 0) {
	        return;
	    }

	    if (keyPending[k] < 0) {
	        keyPending[k] = 0;
	    }

	    if (keyPending[k] < 126) {
	        keyPending[k]++;
	    }
	}

    protected final void keyReleased(int keyCode) {
	    byte k = mapKeyCode(keyCode);

	    if (keyPending == null) {
	        return;
	    }

	    // Negating keeps the held count while marking the release; paint exposes it for exactly
	    // one frame.
	    if (keyPending[k] > 0) {
	        keyPending[k] = (byte) -keyPending[k];
	    }
	}

    /**
     * Replaces any existing keyCodeMap entry for keyCode with mapped.
     */
    private static void setKeyMapping(boolean useImage, int keyCode, int mapped) {
        Integer k = new Integer(keyCode);
        Hashtable map = keyCodeMap;
        Integer existing = (Integer) map.get(k);

        if (existing != null) {
            map.remove(k);
        }

        map.put(k, new Integer(mapped));
    }

    /**
     * Checks keyCodeMap first, then imageTable; unknown codes, or calls before the tables exist,
     * give 0.
     */
    private static byte mapKeyCode(int keyCode) {
	   Integer _k = new Integer(keyCode);
	   Integer mapped = null;

	   if (keyCodeMap == null) {
	       return 0;
	   }

	   mapped = (Integer) keyCodeMap.get(_k);
	   if (mapped != null) {
	       return (byte) mapped.intValue();
	   }

	   mapped = (Integer) imageTable.get(_k);
	   if (mapped != null) {
	       return (byte) mapped.intValue();
	   }

	   return 0;
	}

    /**
     * Zeroes both arrays so nothing reads as pressed, held or released until new events arrive.
     */
    private static void clearKeyStates() {
        if ((keyState != null) && (keyPending != null)) {
            for (int i = 0; i < keyCount; i++) {
                keyState[i] = 0;
                keyPending[i] = 0;
            }
        }
    }

    /**
     * Scans from the highest index down, so the largest active index wins; returns -1 when no key
     * is down.
     */
    public static int lastPressedKey() {
	    int i = keyCount;

	    while (--i >= 0) {
	        if (keyState[i] > 0) {
	            return i;
	        }
	    }

	    return -1;
	}

    public static boolean isKeyHeld(int keyCode) {
	    return keyState[keyCode] > 0;
	}

    /**
     * Matches only keys whose value is 1, i.e. pressed in this very frame.
     */
    public static int findPressedKey() {
	    int i = keyCount;

	    while (--i >= 0) {
	        if (keyState[i] == 1) {
	            return i;
	        }
	    }

	    return -1;
	}

    /**
     * Returns the highest key index released in this frame, or -1.
     */
    public static int findJustReleasedKey() {
	    int i = keyCount;

	    while (--i >= 0) {
	        if (keyState[i] < 0) {
	            return i;
	        }
	    }

	    return -1;
	}

    public static boolean isKeyJustPressed(int keyCode) {
	    return keyState[keyCode] == 1;
	}

    public static boolean isKeyJustReleased(int keyCode) {
	    return keyState[keyCode] < 0;
	}

    /**
     * For max above min the result runs from min to max minus 1, e.g. min 3 and max 7 give r % 4
     * plus 3, so 3 to 6; equal bounds return max.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int r = random.nextInt();
            if (r < 0) {
                r = -r;
            }
            return min + (r % (max - min));
        }
        return max;
    }

    // Table lookup using quarter-wave symmetry
    private static int lookupSin(int angle) {
        // Negative angles fold to their absolute value, and the mask needs fullTurn to be a power
        // of two.
        if (angle < 0) {
            angle = -angle;
        }
        int i = angle & (fullTurn - 1);
        // The table covers indexes 0 to boardSize; beyond that the index is mirrored against
        // halfTurn or fullTurn, with the result negated between boardSize and sinLimit3 and
        // positive again above sinLimit3.
        if (i <= boardSize) {
            return inventoryIds[i];
        }
        if (i < halfTurn) {
            int h = halfTurn - i;
            return (-inventoryIds[h]);
        }
        if (i <= sinLimit3) {
            int h = i - halfTurn;
            return (-inventoryIds[h]);
        }
        int h = fullTurn - i;
        return inventoryIds[h];
    }

    /**
     * Each array is left, top, right, bottom with inclusive edges; rectangles that only share an
     * edge count as intersecting, e.g. a right of 10 against b left of 10.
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
     * Multiplies two values with 8 fractional bits in a long, adds half of roundBias, and shifts
     * back by 8; e.g. 512 (2.0) times 384 (1.5) is 196608, which shifts to 768 (3.0) with the bias
     * ignored.
     */
    static int fixedMul(int a, int b) {
	    long r = (long) a * b + (roundBias >> 1);
	    return (int) (r >> 8);
	}

    /**
     * Divides with one extra bit and rounds half up: 768 (3.0) over 512 (2.0) gives 393216 / 512 =
     * 768, plus 1 is 769, and shifting right gives 384 (1.5); b must not be zero.
     */
    static int fixedDiv(int a, int b) {
	    long r = (long) a << 8 << 1;
	    r /= b;
	    r++;
	    return (int) r >> 1;
	}

}
