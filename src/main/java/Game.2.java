/*
 * Holds the game canvas's shared configuration in static fields and fills every one of them in a
 * single static initializer, which runs once, when the class is first initialized. No field has an
 * initializer on its declaration, so each default value, lookup table, label set and resource path
 * is set only in that block. Every canvas instance therefore sees the same values. Several tables
 * have equal lengths and run side by side. The cutscene script is grouped into segments that open
 * with opcode 10 and close with 14, except the last, which closes with 15. Public and
 * package-private fields can be rewritten from outside, so these defaults hold only until other
 * code changes them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Static state of the game canvas: lookup tables, labels, script data and defaults.
public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable {

  private static int[][] tileMap;

  private static int chunkCount;

  private static int animTick2;

  private static boolean busy;

  private static boolean altMode;

  private static int[] flags2;

  private static int[] tileIndices;

  private static int[] menuFrames;

  private static int[] defaultLayout;

  private static int[] defaultTable;

  private static int[] optionFrames;

  private static String statusText;

  private static int[] widths;

  private static int[][] animFrames;

  private static int[] cursorY3;

  private static int[] itemsMiddle;

  private static int[] heights;

  private static int[] bonusIds;

  private static int[] itemsTop;

  private static int[] coordX;

  private static int[] rowOffsets;

  private static int[] colOffsets;

  private static int[] counterIds;

  private static int[] bossIds;

  private static int[] frameCounts;

  private static int[] gridX;

  private static int[] gridY;

  private static int[] cooldowns;

  private static int scrollOffset3;

  private static int[] frameFlags;

  private static int[][] frameData;

  private static int[] colorOffsets;

  private static int cursorIndex;

  private static boolean isDragging;

  private static int inputCharIndex;

  private static int scrollOffset;

  private static int fadeStep;

  private static int activeSlot;

  private static boolean[] tileBlocked;

  public static boolean isSoundOn;

  public static boolean paused;

  private static boolean toggleState;

  private static int dragStartX;

  private static int bgColor;

  private static int backgroundColor;

  private static int fadeDuration;

  private static int cameraX;

  private static int cameraY;

  private static boolean fadeActive;

  private static boolean compactLayout;

  private static boolean cinematicLooping;

  public static Unit selectedItem;

  private static boolean isGameOver;

  private static String currentLabel;

  private static int gameMode2;

  public static String helpText;

  public static boolean canRepaint;

  private static int[] buttonColors;

  private static String[][] buttonLabels;

  private static String[][] dialogText;

  private static int[] cycleChars;

  private static boolean alerted;

  private static boolean cursorHidden;

  public static boolean hasCamera;

  private static int hitCount;

  private static int missCount;

  private static int comboCount;

  private static int bestCombo;

  private static int levelTimer;

  private static int bonusTimer;

  private static String[][] labelTable;

  private static int itemColumn;

  private static int focusSide;

  private static int columnCount;

  private static boolean highlighted;

  private static int columnStep;

  private static int columnOffsetStep;

  private static int frameCounter2;

  private static boolean isFirstRun;

  private static int cursorCol;

  private static int cursorRow;

  private static int choiceIndex2;

  private static int choiceLast;

  public static int displayWidth;

  public static int[] keyStates;

  public static int cursorIndex3;

  private static boolean hasItemsLeft;

  private static boolean hasItemsRight;

  private static boolean actionPending2;

  private static int bossHp;

  private static int bossMp;

  private static String hintText;

  private static String chatText;

  private static int bestTimeEasy;

  private static int bestTimeMedium;

  private static int bestTimeHard;

  private static int activeMask;

  private static int buttonHover;

  private static int lightLevel;

  private static boolean isEventActive;

  private static int remainingLives;

  private static int repeatLimit;

  private static int altListIndex;

  private static int buttonY;

  private static int[][] animTable;

  private static int[][] eventScript;

  private static int[] inputSequenceA;

  private static int[] inputSequenceB;

  private static int funcCount;

  private static int codeSize;

  static Unit[] actors;

  private static Unit[] commands;

  private static int commandCount;

  private static Effect[] dialogBoxes;

  private static int[] dialogSeeds;

  static Unit activeBitmap;

  static Unit[] bitmaps;

  static int lastIndex;

  static Unit playerObject;

  private static Unit controlActor;

  private static int[][] codeTables;

  private static int cmdIndex;

  private static int objIndex;

  private static int blockIndex;

  private static boolean comboDone;

  private static int[] difficultyIds;

  private static int difficultyCount;

  private static int comboTimer;

  private static int ammoCount;

  private static int clipSize;

  private static boolean isFlashing;

  private static int flashTimer;

  private static int attempts;

  private static short blinkIndex;

  private static int armorValue;

  private static int[] directionIds;

  private static int[] keyCodes;

  private static boolean firstFrameDrawn;

  private static int gridCursor;

  private static int dropOffset;

  private static int pageCount3;

  private static int pageIndex2;

  private static int lineSpan;

  public static String inputBuffer;

  private static boolean bonusEarned;

  private static boolean hasPendingEvent;

  public static int pendingObject;

  public static int viewWidth2;

  public static int viewHeight2;

  public static boolean isFullscreen;

  public static int cameraShake;

  private static int exitTimer;

  private static int lastHoverSlot;

  private static int lastPressSlot;

  public static boolean isKeyLocked;

  private static byte[] highNibbles;

  private static byte[] lowNibbles;

  private static int[] clipRect;

  public static Unit bgSprite;

  public static Unit fgSprite;

  public static int activeTab;

  private static int soundTimer;

  private static boolean[] levelFlags;

  private static int[][] paletteTable;

  private static int lastPressed;

  private static int defaultChoice;

  private static int overrideChoice;

  private static int nextChoice;

  public static boolean initialized;

  public static int screenId;

  public static boolean isDebugMode;

  public static boolean hasLoadedSprites;

  public static boolean gameOver;

  private static String[] levelHeaders;

  private static String[] iconPaths;

  private static String[] soundPaths;

  /**
   * final fixes only the array reference. The static block assigns it once, but because the field
   * is public, any code can still overwrite its elements.
   */
  public static final int[] frameDurations;

  private static String[] fontPaths;

  /**
   * As with frameDurations, only the reference is final; the entries of this public array can
   * still be replaced.
   */
  public static final String[] scriptNames;

  private static String[] imagePaths;

  private static int[] inputMap;

  private static int[] actionMap;

  private static int[][] stageTable;

  private static int[] buttonPositions;

  private static int[][] directionOffsets;

  private static int[][] colorPalette;

  private static int activeCount3;

  private static int[] rgbPalette;

  /**
   * This is assigned in the static block rather than on its declaration, so it is not a
   * compile-time constant. Other classes therefore read it at run time instead of having 256
   * inlined.
   */
  static final int cellSize;

  private static int scaleBase;

  private static int boardSize;

  private static int halfTurn;

  private static int sinLimit3;

  private static int fullTurn;

  private static int threshold;

  private static int bytesConsumed;

  private static String encodingName;

  private static String langEn;

  private static String langDe;

  private static String langFr;

  private static String langIt;

  private static String langEs;

  private static String langBr;

  private static String langPt;

  private static String langJp;

  private static String langCn;

  private static String langKr;

  private static String langRu;

  private static String langTr;

  private static String langPl;

  private static String langCz;

  private static String langNl;

  private static boolean pendingFlag;

  private static boolean ALWAYS_ON;

  private static boolean mapInitialized;

  private static int cameraMode;

  private static int[] alphaTable;

  private static Image offscreenImage;

  private static Graphics offscreenGraphics;

  private static int enabledFlags;

  private static int offscreenCount;

  private static boolean offscreenReady;

  static {
    // cellSize is a blank final, so the static block must assign it exactly once; a second
    // assignment would not compile. scaleBase holds the same 256 but stays writable.
    cellSize = 256;
    scaleBase = 256;
    // quarter, half, three-quarter and full turn in scaled angle units
    boardSize = 90 * scaleBase / 360;
    // With scaleBase at 256, the four values come to 64, 128, 192 and 256. Multiplying before
    // dividing keeps them exact: 90 * 256 = 23040 and 23040 / 360 = 64, whereas 90 / 360 on its
    // own would truncate to 0 in integer math.
    halfTurn = 180 * scaleBase / 360;
    sinLimit3 = 270 * scaleBase / 360;
    fullTurn = 360 * scaleBase / 360;
    threshold = 804;
    bytesConsumed = 0;
    encodingName = "UTF-8";
    langEn = "EN";
    langDe = "DE";
    langFr = "FR";
    langIt = "IT";
    langEs = "ES";
    langBr = "BR";
    langPt = "PT";
    langJp = "JP";
    langCn = "CN";
    langKr = "KR";
    langRu = "RU";
    langTr = "TR";
    langPl = "PL";
    langCz = "CZ";
    langNl = "NL";
    pendingFlag = false;
    ALWAYS_ON = true;
    mapInitialized = false;
    cameraMode = 0;
    alphaTable = null;
    offscreenImage = null;
    offscreenGraphics = null;
    enabledFlags = 0;
    offscreenCount = 0;
    offscreenReady = false;
    // tileMap is jagged: its rows hold 8, 28, 7, 10 and 19 entries, and the first row skips the
    // value 3. The last row repeats inputMap's 19 values in a separate array, so editing one does
    // not change the other.
    tileMap = new int[][] { { 0, 1, 2, 4, 5, 6, 7, 8 },
                            { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27 },
                            { 0, 1, 2, 3, 4, 5, 6 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
                            { -1, 0, 1, 0, 1, 3, 4, 5, 6, 0, 0, 7, 8, 9, 2, 11, 0, 7, 2 } };
    chunkCount = -1;
    animTick2 = -1;
    busy = false;
    altMode = false;
    flags2 = null;
    tileIndices = new int[] { 35, 38, 37, 30,  1, 31, 32,  0, 33, 36, 39, 141, 34, 168 };

    // menuFrames and defaultLayout share their second to sixth values (21, 20, 24, 157, 164) and
    // differ only in the first, 22 against 23. They are separate objects, so a shared value must
    // be edited in both.
    menuFrames    = new int[] { 22, 21, 20, 24, 157, 164 };
    defaultLayout = new int[] { 23, 21, 20, 24, 157, 164, 161, 101, 162, 40, 6, 140, 0, 2, 41, 0,
                                102, 143, 155, 158, 163, 144, 156, 160, 167, 142 };
    // defaultTable largely repeats defaultLayout from its seventh entry on. It starts with 169,
    // inserts 159 before 143 and leaves out 160 and 167, giving 20 entries against defaultLayout's
    // 26.
    defaultTable  = new int[] { 169, 161, 101, 162, 40, 6, 140, 0, 2, 41, 0, 102, 159, 143, 155,
                                158, 163, 144, 156, 142 };
    optionFrames  = new int[] { 161, 165, 162, 166, 6, 140, 0, 155 };
    statusText = "";

    // widths and animFrames each have five entries, as do heights and cycleChars. The inner arrays
    // of animFrames are empty rather than null, so taking their length gives 0 instead of throwing
    // NullPointerException.
    widths = new int[] { 1, 1, 1, 1, 1 };
    animFrames = new int[][] { new int[0], new int[0], new int[0], new int[0], new int[0] };
    int[] spareIds = new int[] { 62, 96, 63, 66, 68, 104, 71 };
    cursorY3 = new int[] { 97, 68, 60, 73 };

    // itemsMiddle runs from 105 to 118 and bonusIds from 258 to 265, each in steps of one, so
    // entry i equals the first value plus i; for example, itemsMiddle[3] is 108.
    itemsMiddle = new int[] { 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118 };
    heights     = new int[] { 0, 1, 2, 3, 4 };
    bonusIds    = new int[] { 258, 259, 260, 261, 262, 263, 264, 265 };
    // itemsTop, coordX and rowOffsets together cover 545 to 557 without a gap: coordX holds 545 to
    // 549, itemsTop 550 to 555, and rowOffsets 556 and 557.
    itemsTop    = new int[] { 550, 551, 552, 553, 554, 555 };
    coordX      = new int[] { 545, 546, 547, 548, 549 };
    rowOffsets  = new int[] { 556, 557 };
    colOffsets  = new int[] { 34, 35 };
    counterIds  = new int[] { 6, 7 };
    // frameCounts is bossIds with 69 inserted before the last value. The two arrays agree at
    // indices 0 to 2, but at index 3 frameCounts holds 69 where bossIds holds 104.
    bossIds     = new int[] { 29, 88, 87, 104 };
    frameCounts = new int[] { 29, 88, 87, 69, 104 };
    // gridX has a single element, while gridY and cooldowns are zero-filled arrays of 12 and 20.
    // Any gridX index other than 0 throws ArrayIndexOutOfBoundsException.
    gridX       = new int[] { 0 };
    gridY       = new int[12];

    cooldowns = new int[20];
    scrollOffset3 = 0;
    // Every entry is 0, 3 or 6, and all the nonzero values lie in the first 25 positions; the rest
    // of the array is zeros.
    frameFlags = new int[] { 0, 0, 0, 6, 6, 0, 0, 6, 0, 3, 0, 6, 6, 6, 6, 6, 0, 0, 0, 0, 3, 0, 0,
                             0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    // Five rows of three values each. In every row the first value is negative and the second
    // positive; the third is 20 in the first three rows, then 12 and 11.
    frameData = new int[][] { { -63, 137, 20 }, { -67, 145, 20 }, { -47, 104, 20 },
                              { -22, 34, 12 }, { -14, 13, 11 } };
    // All 20 entries are whole multiples of 256, the value of cellSize and scaleBase: -5376 is -21
    // × 256, 4864 is 19 × 256 and 512 is 2 × 256. Indices 0 and 10 both hold 0.
    colorOffsets = new int[] { 0, -5376, 1536, -2560, 4864, -2048, 2560, 512, 3328, 4352, 0,
                               2816, -3328, 4352, -2560, 512, -4864, -2048, -1536, -2560 };
    cursorIndex = 0;
    isDragging = false;
    inputCharIndex = 0;
    scrollOffset = 140;
    fadeStep = 0;
    activeSlot = -1;
    tileBlocked = new boolean[] { false, true, true, true, true, true, false, false, true, true, false, true, true, false,
                                  false, false, true, true, true, false, true, false, false, false, true, false, true, true, true, false,
                                  true, true, false, false, false, true, false, false, false, true, false, true, false, true, true, false,
                                  false, false };
    isSoundOn = false;
    paused = false;
    toggleState = false;
    dragStartX = 0;
    bgColor = 0;
    // bgColor and backgroundColor are separate fields with different starting values, 0 and
    // 16777215, so setting one leaves the other unchanged.
    backgroundColor = 16777215;
    fadeDuration = 1200;
    cameraX = -1;
    cameraY = -1;
    fadeActive = false;
    compactLayout = false;
    cinematicLooping = false;
    selectedItem = null;
    isGameOver = false;
    currentLabel = "";
    gameMode2 = 1;
    helpText = "xxx";
    canRepaint = true;
    int[] spareFlags = { 0, 0, 0, 1 };
    // Four entries, the same count as the rows of buttonLabels below.
    buttonColors = new int[] { 35, 35, 35, 35 };
    // on-screen keyboard rows
    buttonLabels = new String[][] { { "q", "w", "e", "r", "t", "y", "u", "i", "o", "p" },
                                    { "a", "s", "d", "f", "g", "h", "j", "k", "l", "?" }, { "z", "x", "c", "v", "b", "n", "m", ".", "DEL" },
                                    { "SHIFT", "EMO", "SPACE", "SYMBOLS", "DONE2" } };
    // The doubled backslash in the source yields one backslash character, so each string reads as
    // a backslash followed by a bracketed number. The table has three rows of six strings.
    dialogText = new String[][] { { "\\[0]", "\\[1]", "\\[2]", "\\[4]", "\\[13]", "\\[14]" },
                                  { "\\[15]", "\\[18]", "\\[19]", "\\[20]", "\\[21]", "\\[22]" },
                                  { "\\[24]", "\\[25]", "\\[26]", "\\[27]", "\\[28]", "\\[29]" } };
    cycleChars = new int[] { 0, 1, 2, 3, 4 };
    alerted = false;
    cursorHidden = false;
    hasCamera = false;
    hitCount = 0;
    missCount = 0;
    comboCount = 0;
    bestCombo = 0;
    levelTimer = 0;
    bonusTimer = 0;
    labelTable = null;
    itemColumn = 0;
    focusSide = 1;
    columnCount = 0;
    highlighted = false;
    columnStep = 0;
    columnOffsetStep = 0;
    frameCounter2 = 0;
    isFirstRun = true;
    cursorCol = 0;
    cursorRow = 0;
    choiceIndex2 = 0;
    choiceLast = 0;
    displayWidth = -1;
    keyStates = new int[4];
    cursorIndex3 = -1;
    hasItemsLeft = false;
    hasItemsRight = false;
    actionPending2 = false;
    bossHp = 0;
    bossMp = 0;
    hintText = "";
    chatText = "";
    bestTimeEasy = 0;
    bestTimeMedium = 0;
    bestTimeHard = 0;
    activeMask = 0;
    buttonHover = 0;
    lightLevel = 0;
    isEventActive = false;
    remainingLives = 0;
    repeatLimit = 0;
    altListIndex = 252;
    buttonY = 177;
    // Twelve rows of seven values each. The first value equals the row index, 0 to 11, and is
    // followed by four entries of -500 and two zeros.
    animTable = new int[][] { { 0, -500, -500, -500, -500, 0, 0 }, { 1, -500, -500, -500, -500, 0, 0 },
                              { 2, -500, -500, -500, -500, 0, 0 }, { 3, -500, -500, -500, -500, 0, 0 }, { 4, -500, -500, -500, -500, 0, 0 },
                              { 5, -500, -500, -500, -500, 0, 0 }, { 6, -500, -500, -500, -500, 0, 0 }, { 7, -500, -500, -500, -500, 0, 0 },
                              { 8, -500, -500, -500, -500, 0, 0 }, { 9, -500, -500, -500, -500, 0, 0 },
                              { 10, -500, -500, -500, -500, 0, 0 }, { 11, -500, -500, -500, -500, 0, 0 } };
    // cutscene script: each row is an opcode followed by its arguments
    eventScript = new int[][] { { 10, -1, -1, -1, -1 }, { 1, 8484, -1, -1, -1 }, { 0, 8485, -1, -1, -1 }, { 7, 1, 1, -1, -1 },
        { 12, 1, 88, 128, -1 }, { 4, 1000, -1, -1, -1 }, { 7, 9, 34, -1, -1 }, { 12, 9, 158, 128, -1 },
        { 4, 500, -1, -1, -1 }, { 7, 9, 35, 1, -1 }, { 4, 500, -1, -1, -1 }, { 12, 0, 158, 128, -1 },
        { 12, 9, -500, -500, -1 }, { 7, 1, 11, -1, -1 }, { 6, 0, 88, 128, 100 }, { 7, 1, 1, -1, -1 },
        { 12, 0, -500, -500, -1 }, { 0, 8534, -1, -1, -1 }, { 4, 1000, -1, -1, -1 }, { 7, 9, 34, -1, -1 },
        { 12, 9, 238, 128, -1 }, { 4, 500, -1, -1, -1 }, { 7, 9, 35, 1, -1 }, { 4, 500, -1, -1, -1 },
        { 12, 0, 238, 128, -1 }, { 12, 9, -500, -500, -1 }, { 7, 1, 37, -1, -1 }, { 6, 0, 88, 128, 200 },
        { 7, 1, 1, -1, -1 }, { 4, 1000, -1, -1, -1 }, { 14, -1, -1, -1, -1 }, { 10, -1, -1, -1, -1 },
        { 1, 8486, -1, -1, -1 }, { 0, 8487, -1, -1, -1 }, { 7, 1, 1, -1, -1 }, { 12, 1, 88, 128, -1 },
        { 4, 1000, -1, -1, -1 }, { 7, 9, 34, -1, -1 }, { 12, 9, 61, 128, -1 }, { 4, 500, -1, -1, -1 },
        { 7, 9, 36, -1, -1 }, { 4, 200, -1, -1, -1 }, { 7, 1, 37, -1, -1 }, { 4, 2000, -1, -1, -1 }, { 7, 9, 34, -1, -1 },
        { 4, 200, -1, -1, -1 }, { 7, 1, 1, -1, -1 }, { 14, -1, -1, -1, -1 }, { 10, -1, -1, -1, -1 },
        { 1, 8488, -1, -1, -1 }, { 0, 8489, -1, -1, -1 }, { 7, 1, 1, -1, -1 }, { 12, 1, 88, 128, -1 },
        { 7, 2, 24, -1, -1 }, { 12, 2, 148, 128, -1 }, { 12, 8, 148, 63, -1 }, { 7, 8, 4, -1, -1 },
        { 4, 1000, -1, -1, -1 }, { 7, 9, 34, -1, -1 }, { 12, 9, 83, 63, -1 }, { 6, 9, 148, 63, 200 },
        { 4, 250, -1, -1, -1 }, { 7, 9, 35, 1, -1 }, { 4, 200, -1, -1, -1 }, { 7, 8, 5, -1, -1 }, { 4, 300, -1, -1, -1 },
        { 12, 8, -500, -500, -1 }, { 12, 9, -500, -500, -1 }, { 7, 1, 11, -1, -1 }, { 6, 2, 128, 128, 100 },
        { 7, 1, 1, -1, -1 }, { 4, 200, -1, -1, -1 }, { 8, 8535, 128, 68, 3000 }, { 14, -1, -1, -1, -1 },
        { 10, -1, -1, -1, -1 }, { 1, 8490, -1, -1, -1 }, { 0, 8491, -1, -1, -1 }, { 7, 2, 16, -1, -1 },
        { 12, 2, 88, 128, -1 }, { 7, 6, 18, -1, -1 }, { 12, 6, 38, 148, -1 }, { 7, 7, 21, -1, -1 },
        { 12, 7, 138, 88, -1 }, { 4, 1000, -1, -1, -1 }, { 12, 9, 73, 18, -1 }, { 7, 9, 34, 1, -1 },
        { 6, 9, 138, 18, 200 }, { 4, 250, -1, -1, -1 }, { 7, 9, 35, 1, -1 }, { 4, 250, -1, -1, -1 },
        { 12, 9, -500, -500, -1 }, { 7, 2, 62, 1, -1 }, { 6, 2, 38, 88, 300 }, { 7, 2, 12, 1, -1 }, { 6, 2, 78, 88, 300 },
        { 7, 7, 70, 1, -1 }, { 6, 7, 158, 88, 100 }, { 4, 300, -1, -1, -1 }, { 7, 2, 16, -1, -1 }, { 7, 7, 21, -1, -1 },
        { 12, 9, 103, 83, -1 }, { 7, 9, 34, 1, -1 }, { 6, 9, 38, 78, 200 }, { 4, 250, -1, -1, -1 }, { 7, 9, 35, 1, -1 },
        { 4, 250, -1, -1, -1 }, { 12, 9, -500, -500, -1 }, { 7, 2, 63, 1, -1 }, { 6, 2, 138, 128, 300 },
        { 7, 2, 13, 1, -1 }, { 6, 2, 98, 148, 300 }, { 7, 6, 69, 1, -1 }, { 6, 6, 23, 148, 100 }, { 4, 300, -1, -1, -1 },
        { 7, 2, 4, 1, -1 }, { 6, 2, 58, 148, 300 }, { 7, 6, 69, 1, -1 }, { 6, 6, 18, 148, 100 }, { 7, 2, 17, -1, -1 },
        { 7, 6, 20, -1, -1 }, { 4, 250, -1, -1, -1 }, { 7, 8, 0, -1, -1 }, { 12, 8, 58, 83, -1, -1 },
        { 4, 250, -1, -1, -1 }, { 0, 8536, -1, -1, -1 }, { 4, 1000, -1, -1, -1 }, { 12, 9, 83, 83, -1 },
        { 7, 9, 34, 1, -1 }, { 6, 9, 58, 83, 200 }, { 4, 250, -1, -1, -1 }, { 7, 9, 35, 1, -1 }, { 4, 100, -1, -1, -1 },
        { 7, 8, 1, -1, -1 }, { 12, 9, -500, -500, -1 }, { 4, 300, -1, -1, -1 }, { 12, 2, 18, 148, -1 },
        { 7, 2, 132, 1, -1 }, { 7, 6, 137, 1, -1 }, { 4, 500, -1, -1, -1 }, { 12, 8, -500, -500, -1, -1 },
        { 4, 1700, -1, -1, -1 }, { 7, 2, 16, -1, -1 }, { 7, 6, 122, -1, -1 }, { 4, 1300, -1, -1, -1 },
        { 14, -1, -1, -1, -1 }, { 10, -1, -1, -1, -1 }, { 1, 8492, -1, -1, -1 }, { 0, 8493, -1, -1, -1 },
        { 7, 1, 1, -1, -1 }, { 12, 1, 88, 128, -1 }, { 7, 3, 24, -1, -1 }, { 12, 3, 136, 58, -1 }, { 7, 4, 21, -1, -1 },
        { 12, 4, 376, 128, -1 }, { 4, 1000, -1, -1, -1 }, { 7, 9, 34, -1, -1 }, { 12, 9, 61, 128, -1 },
        { 4, 500, -1, -1, -1 }, { 7, 9, 36, -1, -1 }, { 4, 200, -1, -1, -1 }, { 7, 1, 37, -1, -1 },
        { 6, 4, 136, 128, 300 }, { 12, 3, -500, -500, -1 }, { 6, 4, 88, 128, 300 }, { 7, 9, 34, -1, -1 },
        { 4, 200, -1, -1, -1 }, { 12, 4, -500, -500, -1 }, { 7, 1, 1, -1, -1 }, { 4, 300, -1, -1, -1 },
        { 7, 1, 14, 3, -1 }, { 4, 500, -1, -1, -1 }, { 7, 1, 77, 3, -1 }, { 4, 300, -1, -1, -1 }, { 13, -1, -1, -1, -1 },
        { 7, 1, 1, -1, -1 }, { 4, 2000, -1, -1, -1 }, { 14, -1, -1, -1, -1 }, { 10, -1, -1, -1, -1 },
        { 1, 8494, -1, -1, -1 }, { 0, 8495, -1, -1, -1 }, { 11, -1, -1, -1, -1 }, { 3, 5, -1, -1, -1 },
        { 7, 8, 13, -1, -1 }, { 12, 8, 55, 106, -1, -1 }, { 4, 1000, -1, -1, -1 }, { 12, 9, 88, 141, -1 },
        { 7, 9, 34, 1, -1 }, { 6, 9, 90, 141, 200 }, { 4, 200, -1, -1, -1 }, { 7, 9, 35, 1, -1 }, { 4, 100, -1, -1, -1 },
        { 7, 8, 16, -1, -1 }, { 4, 200, -1, -1, -1 }, { 3, 3, -1, -1, -1 }, { 7, 11, 0, 1, -1 }, { 12, 11, 81, 33, -1 },
        { 12, 8, -500, -500, -1 }, { 4, 1000, -1, -1, -1 }, { 6, 9, 147, 117, 200 }, { 4, 200, -1, -1, -1 },
        { 7, 9, 35, 1, -1 }, { 4, 100, -1, -1, -1 }, { 12, 9, -500, -500, -1 }, { 7, 11, 4, 1, -1 }, { 3, 4, -1, -1, -1 },
        { 4, 2000, -1, -1, -1 }, { 12, 9, 88, 50, -1 }, { 6, 9, 750, 50, 200 }, { 4, 200, -1, -1, -1 },
        { 7, 9, 35, 1, -1 }, { 4, 100, -1, -1, -1 }, { 14, -1, -1, -1, -1 }, { 10, -1, -1, -1, -1 },
        { 1, 8496, -1, -1, -1 }, { 0, 8497, -1, -1, -1 }, { 3, 5, -1, -1, -1 }, { 7, 8, 13, -1, -1 },
        { 12, 8, 55, 106, -1, -1 }, { 4, 1000, -1, -1, -1 }, { 12, 9, 88, 141, -1 }, { 7, 9, 34, 1, -1 },
        { 6, 9, 90, 141, 200 }, { 4, 200, -1, -1, -1 }, { 7, 9, 35, 1, -1 }, { 4, 100, -1, -1, -1 }, { 7, 8, 16, -1, -1 },
        { 4, 200, -1, -1, -1 }, { 3, 3, -1, -1, -1 }, { 12, 8, -500, -500, -1 }, { 12, 9, -500, -500, -1 },
        { 4, 1000, -1, -1, -1 }, { 11, 0, -1, -1, -1 }, { 0, 8537, -1, -1, -1 }, { 4, 5000, -1, -1, -1 },
        { 11, 1, -1, -1, -1 }, { 0, 8538, -1, -1, -1 }, { 4, 5000, -1, -1, -1 }, { 11, 2, -1, -1, -1 },
        { 0, 8539, -1, -1, -1 }, { 4, 5000, -1, -1, -1 }, { 11, 3, -1, -1, -1 }, { 0, 8540, -1, -1, -1 },
        { 4, 5000, -1, -1, -1 }, { 11, -1, -1, -1, -1 }, { 0, 8542, -1, -1, -1 }, { 12, 9, 88, 50, -1 },
        { 6, 9, 750, 50, 200 }, { 4, 200, -1, -1, -1 }, { 7, 9, 35, 1, -1 }, { 4, 100, -1, -1, -1 },
        { 14, -1, -1, -1, -1 }, { 10, -1, -1, -1, -1 }, { 1, 8498, -1, -1, -1 }, { 0, 8499, -1, -1, -1 },
        { 3, 2, -1, -1, -1 }, { 15, -1, -1, -1, -1 } };
    // inputSequenceA has six entries and inputSequenceB five; both begin with 17 and end with 16.
    inputSequenceA = new int[] { 17, 14, 13, 14, 9, 16 };
    inputSequenceB = new int[] { 17, 8, 10, 10, 16 };
    funcCount = 0;
    codeSize = 0;
    actors = null;
    commands = null;
    commandCount = 0;
    dialogBoxes = null;
    dialogSeeds = null;
    activeBitmap = null;
    bitmaps = null;
    lastIndex = -1;
    playerObject = null;
    controlActor = null;
    codeTables = null;
    cmdIndex = 0;
    objIndex = 0;
    blockIndex = 0;
    comboDone = false;
    // difficultyCount is taken from difficultyIds.length after the array is built, giving 6. It
    // must stay after this line, because reading the length of the still-null field first would
    // throw NullPointerException.
    difficultyIds = new int[] { 7, 9, 15, 13, 12, 10 };
    difficultyCount = difficultyIds.length;
    comboTimer = 0;
    ammoCount = 0;
    clipSize = 0;
    isFlashing = false;
    flashTimer = 0;
    attempts = 0;
    // 10 is a constant int that fits in a short, so Java narrows it in this assignment without a
    // cast.
    blinkIndex = 10;
    armorValue = 0;
    directionIds = new int[] { 37, 32, 35, 33 };
    keyCodes = new int[] { 122, 96, 62, 63, 66, 68, 69 };
    // firstFrameDrawn, hasPendingEvent, initialized, isDebugMode and hasLoadedSprites all start
    // true, unlike most flags in this block, which start false.
    firstFrameDrawn = true;
    gridCursor = 0;
    dropOffset = 0;
    pageCount3 = 0;
    pageIndex2 = 0;
    lineSpan = 0;
    inputBuffer = "";
    bonusEarned = false;
    hasPendingEvent = true;
    pendingObject = -1;
    // The view size starts at 176 by 206 and is kept apart from displayWidth, which starts at -1.
    viewWidth2 = 176;
    viewHeight2 = 206;
    isFullscreen = true;
    cameraShake = 0;
    exitTimer = -1;
    lastHoverSlot = -1;
    lastPressSlot = -1;
    isKeyLocked = false;
    highNibbles = null;
    lowNibbles = null;
    // clipRect and keyStates are zero-filled arrays of four, allocated once here; nothing in this
    // block reallocates them.
    clipRect = new int[4];
    bgSprite = null;
    fgSprite = null;
    activeTab = -1;
    soundTimer = 0;
    // Seven booleans, all false because new boolean arrays are zero-initialized.
    levelFlags = new boolean[7];
    // paletteTable takes the interface's array reference, not a copy, so writes through either
    // name change the same rows.
    paletteTable = Drawable.DEFAULT_PALETTES;
    lastPressed = -1;
    defaultChoice = -1;
    overrideChoice = -1;
    nextChoice = -1;
    initialized = true;
    screenId = -1;
    isDebugMode = true;
    hasLoadedSprites = true;
    gameOver = false;
    // levelHeaders holds 31 paths, /44 to /74 in order. soundPaths below holds /44 to /62, the
    // same strings as the first 19 entries here, in a separate array.
    levelHeaders = new String[] { "/44", "/45", "/46", "/47", "/48", "/49", "/50", "/51", "/52", "/53", "/54", "/55", "/56", "/57", "/58", "/59", "/60", "/61", "/62", "/63", "/64", "/65", "/66", "/67", "/68", "/69", "/70", "/71", "/72", "/73", "/74" };

    // 19 entries, with an empty string at index 0. The sequence skips /26 and /36, and /36 appears
    // instead as fontPaths[12].
    iconPaths = new String[] { "", "/24", "/25", "/27", "/28", "/29", "/30", "/31", "/32", "/33", "/34", "/35", "/37", "/38", "/39", "/40", "/41", "/42", "/43" };

    soundPaths = new String[] { "/44", "/45", "/46", "/47", "/48", "/49", "/50", "/51", "/52", "/53", "/54", "/55", "/56", "/57", "/58", "/59", "/60", "/61", "/62" };

    // frameDurations has 19 entries, like iconPaths, soundPaths, fontPaths, scriptNames,
    // imagePaths, inputMap and actionMap, so adding an entry to only one of them leaves the
    // lengths unequal. Only index 0 differs here, holding -1 where the rest hold 1.
    frameDurations = new int[] { -1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

    // Only index 12 is non-empty. That is the same index at which actionMap below holds its only
    // value other than -1, namely 10.
    fontPaths = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "/36", "", "", "", "", "", "" };

    scriptNames = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };

    // scriptNames and imagePaths both hold 19 empty strings.
    imagePaths = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };

    // The same 19 values as tileMap[4], held in a separate array, so the two must be edited
    // together to stay equal.
    inputMap = new int[] { -1, 0, 1, 0, 1, 3, 4, 5, 6, 0, 0, 7, 8, 9, 2, 11, 0, 7, 2 };

    actionMap = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 10, -1, -1, -1, -1, -1, -1 };

    // Each row holds three values. Across the 14 rows, the third runs from 8502 to 8515 in steps
    // of one. The first value repeats for 19 and 22, and each pair of rows differs only in the
    // second value: -1 against 3, and -1 against 11.
    stageTable = new int[][] { { 19, -1, 8502 }, { 19, 3, 8503 }, { 20, -1, 8504 }, { 21, -1, 8505 }, { 22, -1, 8506 }, { 22, 11, 8507 }, { 23, -1, 8508 }, { 24, -1, 8509 }, { 25, -1, 8510 }, { 26, -1, 8511 }, { 27, -1, 8512 }, { 28, -1, 8513 }, { 29, -1, 8514 }, { 30, -1, 8515 } };

    String[] characterImagePaths = { "/GIRL_MM", "/BOY_MM", "/GHOST_MM", "/DEMON_MM", "/BOY_MM", "/CAT_MM", "/WEREWOLF_MM" };

    int[] characterFrameCounts = { 19, 25, 1, 1, 25, 1, 1 };

    buttonPositions = new int[] { 75, 400, 200, 350, 720, 80 };
    // Four rows, the same count as directionIds above. Each row holds two equal values: -1, 2, 1
    // and 0.
    directionOffsets = new int[][] { { -1, -1 }, { 2, 2 }, { 1, 1 }, { 0, 0 } };
    // Two rows of four values, both starting with 255.
    colorPalette = new int[][] { { 255, 84, 187, 188 }, { 255, 203, 255, 214 } };
    activeCount3 = 0;

    // One flat int array in which the small values 14, 4 and 146 recur at regular intervals
    // between runs of large values; the first such group is 20, 52, 146.
    rgbPalette = new int[] { 6, 187, 169, 16770651, 16770651, 16759631, 16753920, 16753920,
                             16753920, 16759631, 16770651, 16770651, 16759631, 16753920,
                             16753920, 16753920, 16759631, 20,    52,    146,   7986944,
                             7986944, 7986944, 7986944, 7986944, 5620480, 1485824, 7986944,
                             7986944, 7986944, 7986944, 7986944, 5620480, 1485824, 14,
                             4,     146,   13001675, 7602310, 7602310, 7602310, 7602310,
                             5046344, 8271459, 13001675, 10290858, 10290858, 10290858,
                             10290858, 7278945, 10306169, 14,    4,      146,   6310788,
                             2556744, 2556744, 2556744, 2556744, 589864,  6372954, 6310788,
                             2556744, 2556744, 2556744, 2556744, 589864,  6372954, 14,
                             4,     146,   16752814, 13565960, 13565960, 13565960, 13565960,
                             9043991, 11877938, 16752814, 13565960, 13565960, 13565960,
                             13565960, 9043991, 11877938 };
  }
}
