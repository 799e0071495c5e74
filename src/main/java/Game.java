/*
 * Declares the state of a final MIDP game canvas. Almost every field is static, so one copy is
 * shared by all instances. Classes that can see the public and package-private fields also read
 * and write them directly, without calling any method of Game. The field types cover drawing
 * targets (Graphics, Images, an offscreen image and its Graphics), key and cursor input,
 * persistence through a RecordStore and save byte buffers, loading through an InputStream and
 * archive bytes, and frame and millisecond counters. Only a few fields have initializers. The rest
 * start at the language defaults of zero, false and null, so every array and object field must be
 * assigned before it is indexed or dereferenced.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extending Canvas lets the platform show this object and deliver its paint and key callbacks on
 * the platform event thread. Implementing Runnable requires a run method that can serve as a
 * thread body. No field is volatile or guarded by a lock, so a value written on one thread and
 * read on another has no visibility guarantee from these declarations.
 */
public final class Game extends Canvas implements Drawable, Updatable2,
Runnable, Updatable {
  /**
   * Null until assigned. As an array of arrays, its rows may have different lengths, so treating
   * it as a rectangle depends on how each row was allocated.
   */
  private static int[][] tileMap;
  private static int menuIndex;
  /**
   * Public and static, so any class can read or set it directly. An outside write does not pass
   * through Game, so nothing here reacts to it.
   */
  public static int currentScreen2;
  private static int nextState;
  private static boolean fillSlotData;
  private static boolean soundOn;
  public static int frameCounter;
  private static int animTick;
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
  private static int[] activeIds;
  private static int nextState2;
  private static int cursorPos2;
  private static int cursorMax;
  private static boolean hasPending;
  private static boolean active;
  private static boolean flagG;
  private static boolean flagH;
  private static int chunkIndex;
  private static int chunkCount2;
  private static String statusText;
  /**
   * When the outer array is allocated, each inner element starts as null. Every chunk array must
   * be allocated or assigned on its own before it is indexed.
   */
  private static byte[][] chunkData;
  /**
   * Short elements hold -32768 to 32767. Reading one promotes it to int, and storing an int back
   * needs a cast that keeps only the low 16 bits.
   */
  private static short[][] chunkShorts;
  private static int[] widths;
  private static int[][] animFrames;
  private static byte[] dirtyFlags;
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
  private static int[] cursorKeys;
  private static int[] cooldowns;
  private static int scrollMode;
  private static int cursor;
  private static int scrollOffset2;
  private static int itemCount;
  private static int visibleRows;
  private static int actionCode;
  private static int gameMode;
  private static int lastSelection;
  private static int lineHeight2;
  private static int arrowX;
  private static int arrowY;
  private static int animX;
  private static int animStep;
  private static boolean actionPending;
  private static int scrollOffset3;
  private static int screenState;
  private static int[] frameFlags;
  private static int[][] frameData;
  private static boolean actionLatched;
  private static boolean backPressed;
  private static boolean dialogOpen;
  private static boolean inputFlag;
  private static int inputMode;
  private static int dialogIndex;
  private static String message;
  private static int choiceIndex;
  private static boolean hasBonus;
  private static int[] colorOffsets;
  private static int cursorIndex;
  private static boolean isDragging;
  private static int inputCharIndex;
  private static byte[] cachedSave;
  private static int scrollOffset;
  private static int fadeStep;
  private static int fadeTimer;
  private static boolean soundOn2;
  private static boolean hasB;
  private static int activeSlot;
  private static boolean[] tileBlocked;
  private static int elapsed;
  private static int[] unitCounts;
  private static int choice;
  public static boolean isSoundOn;
  public static boolean paused;
  private static boolean bonusReady;
  private static int dragStartX;
  private static int bgColor;
  private static int backgroundColor;
  private static int fadeDuration;
  private static int cameraX;
  private static int cameraY;
  private static boolean fadeActive;
  private static boolean compactLayout;
  /**
   * A public array: other classes can replace the reference or change single bytes. A change made
   * through one reference shows through every other reference to the same array.
   */
  public static byte[] saveData;
  private static byte[] saveData2;
  private static byte[] blockMap;
  private static byte[] saveBuffer;
  private static int cinematicCount;
  private static short[] cinematicIds;
  private static byte[] cinematicSizes;
  private static int activeCount;
  private static short[] entryOffsets;
  private static byte[] scriptData;
  private static boolean[] activeFlags;
  private static int[] entryTargets;
  private static byte[] entryTypes;
  private static byte[] activeFlagBits;
  private static int[] entryRefs;
  private static int[] entryEndOffsets;
  private static int[] entryNext;
  private static int[] deltaX;
  private static int[] deltaY;
  /**
   * Allocating this array fills every slot with null. A slot holds a Unit only after an explicit
   * assignment, so loops over it must handle empty slots.
   */
  private static Unit[] actors2;
  private static Unit[] actorSlots;
  private static int activeCount2;
  private static int activeStart;
  private static boolean cinematicLooping;
  private static int cinematicId;
  private static int pageCount;
  private static int pageIndex;
  private static int lineHeight;
  public static int lastKey;
  private static int dialogStage;
  private static int imageWidth;
  private static int imageHeight;
  private static int boxY;
  private static int boxX;
  private static int boxW;
  private static int boxH;
  private static int cursorTimer;
  private static int slideSpeed;
  private static int dialogFlags;
  private static boolean boxOpen;
  private static String dialogText2;
  private static short[] actionQueue;
  private static Unit currentLayer;
  private static int lastTrackId;
  public static int frameCounter3;
  private static int pendingAction;
  public static int dialogOffset;
  private static int selectedIndex;
  private static int battleState;
  private static int cursorIndex2;
  private static int lastAction;
  private static int boxTextH;
  private static int scoreA;
  private static int scoreB;
  private static int scoreC;
  public static int bonusA;
  public static int bonusB;
  public static int mapWidth;
  private static int stageCount;
  private static int elapsedTime;
  private static boolean introDone;
  private static int messageTimer;
  private static boolean inDialog;
  private static boolean dialogVisible;
  private static boolean canSkip;
  private static int[] cursorPos;
  private static int[] dialogPositions;
  private static String messageText;
  private static Effect currentLevel;
  private static Unit bitmapCache;
  private static Unit bottomObject;
  private static int dialogKind;
  private static int choice2;
  private static int dialogLineOneWidth;
  private static int dialogLineTwoWidth;
  private static int mode;
  public static Unit currentActor;
  private static Unit fontLarge;
  private static int panelState;
  private static String lastMessage;
  private static int animProgress;
  private static int stageIndex;
  private static int cameraX2;
  private static int cameraY2;
  private static int cameraX3;
  private static int cameraY3;
  private static int cameraZ;
  private static int blinkTimer;
  private static boolean blinkPhase;
  private static boolean flagB;
  private static Image cursorImage;
  private static int panelY;
  private static int panelTimer;
  private static int panelTarget;
  private static int panelStart;
  private static int[][] markers;
  public static Unit selectedItem;
  private static int soundOnId;
  private static int soundOffId;
  private static int spriteW;
  private static int spriteH;
  private static int spriteOffX;
  private static int progressTotal;
  private static int progressCurrent;
  private static int progressStep;
  private static int progressInterval;
  private static int progressTick;
  private static int progressWidth;
  private static int progressX;
  private static int progressY;
  private static boolean isGameOver;
  private static String currentLabel;
  private static int gameMode2;
  public static String inputText;
  public static boolean canRepaint;
  private static int[] rowHeights;
  private static String[][] buttonLabels;
  private static String[][] dialogText;
  private static int[] cycleChars;
  /**
   * Once a row is allocated, all of its entries are false. Clearing it again takes an explicit
   * fill or a new allocation.
   */
  private static boolean[][] visited;
  private static boolean[][] cellFlags;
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
  public static int[] slotStack;
  public static int cursorIndex3;
  private static boolean hasItemsLeft;
  private static boolean hasItemsRight;
  private static boolean actionPending2;
  private static int bossHp;
  private static int bossMp;
  private static String hintText;
  private static String chatText;
  private static String fontName;
  private static Unit activeMenu;
  private static int bestTimeEasy;
  private static int bestTimeMedium;
  private static int bestTimeHard;
  private static int activeMask;
  private static int buttonHover;
  private static int lightLevel;
  private static boolean isEventActive;
  private static int remainingLives;
  private static int repeatLimit;
  private static int screenState2;
  private static int prevScreen;
  private static Unit activeHud;
  private static int lastOp;
  private static int listIndex;
  private static int transitionTime;
  private static int fadeRed;
  private static int fadeGreen;
  private static int fadeBlue;
  private static int activeSprite;
  private static int cameraX4;
  private static int bottomMessageId;
  private static int activeAnim;
  private static int altListIndex;
  private static int buttonY;
  private static int[][] animTable;
  private static Sprite[] sprites;
  private static int[][] eventScript;
  private static int[] inputSequenceA;
  private static int[] inputSequenceB;
  private static int sequenceIndexA;
  private static int sequenceIndexB;
  public static boolean cheatToggled;
  private static byte[] codeBuffer;
  private static int[] jumpTable;
  private static int[] blockSizes;
  private static int[] funcOffsets;
  private static byte[] counters;
  /**
   * Each element is a 64-bit long, so values beyond the int limit of 2,147,483,647 fit without
   * wrapping.
   */
  private static long[] timestamps;
  private static int callDepth;
  private static int funcCount;
  private static int codeSize;
  private static int scriptPos;
  private static int curIndex;
  private static int activeSlots;
  /**
   * Package-private, so classes in the same package can use it without going through Game, while
   * classes in other packages cannot see it.
   */
  static Unit[] actors;
  private static Unit[] commands;
  private static int commandCount;
  private static Effect[] dialogBoxes;
  private static int[] dialogSeeds;
  static Unit activeBitmap;
  static Unit[] bitmaps;
  static int lastIndex;
  static int layerCount;
  static Unit playerObject;
  static int busyTimer;
  private static int lastCounter;
  static int activeSlot2;
  static int[][] collisionGrid;
  private static Unit hoverItem;
  private static int[][] codeTables;
  private static int cmdIndex;
  private static int objIndex;
  private static int blockIndex;
  private static boolean comboDone;
  private static int[] timeLimits;
  private static int difficultyCount;
  private static int comboTimer;
  private static int bufferHeight;
  private static int bufferTop;
  private static Image cursorImage2;
  private static Graphics graphicsTarget;
  private static int textY;
  private static int ammoCount;
  private static int clipSize;
  private static boolean textDone;
  private static boolean isFlashing;
  private static int flashTimer;
  private static int attempts;
  /**
   * A short holds at most 32767. A larger int stored here through a cast wraps to a negative
   * value.
   */
  private static short scrollDelta;
  private static int armorValue;
  private static int[] slotCodes;
  private static int[] keyCodes;
  private static boolean firstFrameDrawn;
  private static int gridCursor;
  private static int dropOffset;
  private static int pageCount3;
  private static int pageIndex2;
  private static int lineSpan;
  private static int inputTimer;
  public static String resultText;
  private static boolean bonusEarned;
  private static int inputLength;
  private static int cursorCharCode;
  private static boolean inSubMenu;
  private static int localeIndex;
  private static boolean blinkPaused;
  private static boolean hasSave;
  private static int savedId;
  private static Image[] icons;
  /**
   * Arrays of the declared type Node. Each element is null until set, and every public array can
   * be swapped out by any class.
   */
  public static Node[] widgets;
  public static Node[] buttonPanels;
  public static Node[] backgroundPanels;
  public static Node[] cursorSprites;
  public static Node[] buttonSprites;
  private static Node backdropSprite;
  public static boolean[] flags;
  public static boolean[] unlockedSpells;
  public static boolean[] unlocked;
  private static boolean hasShownHint;
  private static int timerTicks;
  private static boolean exitPending;
  private static boolean compactMode;
  private static int dragStartX2;
  private static int dragStartY;
  private static int countA;
  private static int countB;
  private static int countC;
  private static boolean confirmPending;
  private static int dialogTimer;
  private static int dialogCode;
  public static boolean hasAlpha;
  public static boolean vibrationEnabled;
  private static int scrollOffsetX;
  private static String currentBgm;
  private static String bodyText;
  private static int dragX;
  private static int dragY;
  private static int lightColor;
  private static boolean subMenuOpen;
  private static String titleText;
  private static String[] menuLabels;
  private static int[][] layoutTable;
  private static int[] slotValues;
  public static int menuRow;
  private static boolean menuLocked;
  public static boolean musicEnabled;
  private static boolean menuDirty;
  public static boolean showHud;
  public static boolean showMap;
  public static int clipX;
  public static int clipY;
  public static int clipW;
  public static int clipH;
  private static boolean clipActive;
  public static boolean keysEnabled;
  private static boolean keysReleased;
  public static boolean touchEnabled;
  public static int actionSubstate;
  public static boolean screenChanged;
  public static int timeRemaining;
  public static int timeLimit;
  public static int timeBonus;
  private static boolean timerPaused;
  private static int lastSlotType;
  private static int previousScreen;
  public static boolean exitRequested;
  public static int exitTimer;
  public static int[] slotTypes;
  private static boolean slotsDirty;
  private static int spriteCount;
  public static Sprite[] sceneSprites;
  private static int sceneSpriteCount;
  public static int sceneId;
  private static int sceneX;
  private static int sceneY;
  public static int sceneState;
  private static int sceneTimer;
  private static boolean sceneLoaded;
  private static boolean sceneFading;
  private static int pendingCount;
  private static boolean fadePending;
  private static int pendingCount2;
  private static int tickCounter;
  private static boolean isAnimRequested;
  public static boolean aborting;
  private static int gaugeValue;
  public static int scrollStep;
  public static int cursorY;
  private static int cursorX2;
  private static int cursorY2;
  private static boolean redrawNeeded;
  private static boolean isItemMenuOpen;
  private static int choice3;
  private static int barSize;
  public static int cooldownMax;
  private static boolean bonusRound;
  private static int bonusStage;
  private static int bonusCurrent;
  private static int bonusTarget;
  private static int savedTrack;
  private static boolean bonusTickDone;
  private static boolean deferredReset;
  private static int[][] grid;
  private static boolean isTalkable;
  private static int unlockCount;
  private static int pauseTimer;
  private static int[] pageWidths;
  public static int coins;
  public static String[] stringSlots;
  public static int targetId;
  private static int itemCenterX;
  private static int lastHoverSlot;
  private static int lastPressSlot;
  private static int[] slotWeights;
  public static boolean isKeyLocked;
  public static boolean dismissed;
  public static boolean dialogActive;
  private static byte[] highNibbles;
  private static byte[] lowNibbles;
  private static int[] slotCounts;
  private static boolean hasSecondLayer;
  private static Node selectedSprite;
  private static Node cursorSprite;
  public static int screenMode;
  private static int comboCount2;
  private static int hitCount2;
  private static int hudState;
  private static int chainCount;
  private static int sleepTimer;
  private static int sleepLimit;
  private static boolean initiated;
  public static Unit bgSprite;
  public static Unit fgSprite;
  public static int activeTab;
  private static int soundTimer;
  private static boolean actionReady;
  private static boolean forceSave;
  private static boolean forceAll;
  private static boolean[] levelFlags;
  public static PathFinder archive;
  private static int[][] paletteTable;
  private static int lastPressed;
  private static int defaultChoice;
  private static int overrideChoice;
  private static int nextChoice;
  public static boolean initialized;
  private static boolean waitingResult;
  private static int curCode;
  public static int hudOffsetX;
  public static int hudOffsetY;
  private static boolean flagBit;
  private static int stageCode;
  private static boolean bossDefeated;
  private static boolean boostActive;
  private static boolean animating;
  public static boolean cheatEnabled;
  public static boolean isDebugMode;
  private static int menuDelay;
  private static boolean isColorFading;
  private static int fadeFromColor;
  private static int fadeToColor;
  public static boolean isPaletteDirty;
  public static boolean gameOver;
  private static int[][] eventTable;
  private static int eventCount;
  private static int eventIndex;
  private static boolean isNewGame;
  private static int focusedWidget;
  private static boolean confirmed;
  private static int state;
  private static int subScreen;
  private static int focusItem;
  private static int animFrame;
  private static int idleTicks;
  private static int countdown;
  private static int elapsedTicks;
  public static int cursorStep;
  private static String[] levelHeaders;
  private static String[] iconPaths;
  private static String[] soundPaths;
  /**
   * Final fixes only the array reference. Any class can still overwrite the elements, because the
   * field is public.
   */
  public static final int[] frameDurations = { -1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
  private static String[] fontPaths;
  /**
   * Same rule as above: the reference is fixed, while the String elements stay writable from any
   * class.
   */
  public static final String[] scriptNames = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
  private static String[] imagePaths;
  /**
   * The only Image held per instance. Every other image field is static, so a second Game would
   * share those but get its own value here.
   */
  private Image backBuffer;
  private static int[] inputMap;
  private static int[] actionMap;
  private static int[][] stageTable;
  private static int[] buttonPositions;
  private static int[][] directionOffsets;
  public static int loopIndex;
  private static int[][] colorPalette;
  private static int activeCount3;
  private static int[][] cachedTiles;
  private static int[] rgbPalette;
  /**
   * The explicit null equals the default for a static reference. Calling a method on it before a
   * real Graphics is assigned throws NullPointerException.
   */
  public static Graphics screenGraphics = null;
  private static Graphics bufferGraphics = null;
  private static Graphics backBuffer2 = null;
  static boolean paused2;
  static int exitCode;
  private static long currentTimeMillis;
  private static boolean dirtyFlag;
  /**
   * Starts at 176, and baseHeight at 206. Neither is final, so both can be reassigned at run time,
   * unlike the view size fields further down, which start at 0.
   */
  static int baseWidth = 176;
  static int baseHeight = 206;
  private static Display display;
  private static boolean firstPaint;
  private static MIDlet midlet;
  /**
   * Starts at 83 instead of the default 0. As a non-final static it can be changed while the game
   * runs.
   */
  private static int frameDelay = 83;
  /**
   * An instance field, unlike lastFrameMillis. A long covers values far beyond the int range,
   * which tops out near 2.1 billion.
   */
  private long frameStartMillis;
  /**
   * Starts at -1 rather than the static default of 0, so its initial value differs from every
   * non-negative int.
   */
  private static int lastSpriteId = -1;
  /**
   * This image and offscreenGraphics start null as a pair. A Graphics taken from an Image with
   * getGraphics draws into that image, so the two stay consistent only if they are replaced
   * together.
   */
  private static Image offscreenImage = null;
  private static Graphics offscreenGraphics = null;
  /**
   * The only boolean here that starts true; every other boolean begins false by default.
   */
  private static boolean isVisibleNow = true;
  static int hudScale;
  private static long lastFrameMillis;
  /**
   * An int holds up to 2,147,483,647, and adding past that wraps to a negative value. For example,
   * 2,147,483,647 plus 1 reads as -2,147,483,648.
   */
  private static int totalMillis;
  private static int totalFrames;
  /**
   * A single static reference to a Game. Assigning a new instance replaces it for every reader,
   * and the old instance stays reachable only through other references.
   */
  static Game instance;
  /**
   * Byte elements are signed, from -128 to 127. Any per-key value stored here must fit that range
   * or be masked with 0xFF when read as unsigned.
   */
  private static byte[] keyState;
  private static byte[] keyPending;
  /**
   * Holds -9999 from class load, unlike the integer fields that start at zero. Being non-final, it
   * can still be reassigned.
   */
  private static int noCommand = -9999;
  private static int messageTimer2;
  /**
   * A raw Hashtable: keys and values are typed as Object, so reads need casts. Its methods are
   * synchronized, and put throws NullPointerException on a null key or value.
   */
  private static Hashtable keyCodeMap;
  /**
   * Shares the Hashtable rules above. Entries stay reachable until they are removed or the table
   * is replaced.
   */
  private static Hashtable stringCache;
  /**
   * Set to 24 at class initialization. Being non-final, it is not a constant variable, so every
   * use reads the current field value.
   */
  private static int keyCount = 24;
  /**
   * Final, so it cannot change.
   */
  static final int roundBias = 256;
  /**
   * Null until a Random is constructed. A java.util.Random created with a given seed produces the
   * same sequence each time.
   */
  private static Random random;
  private static int[] inventoryIds;
  private static int scaleBase;
  private static int boardSize;
  private static int halfTurn;
  private static int sinLimit3;
  private static int fullTurn;
  private static int threshold;
  private static String archiveName;
  /**
   * A single static stream slot. Reassigning it does not close the stream it held before, so
   * closing stays with whoever replaces it.
   */
  private static InputStream dataStream;
  private static int sourceType;
  /**
   * Java bytes are signed, so any byte above 127 in this buffer reads as negative unless masked
   * with 0xFF.
   */
  private static byte[] archiveBytes;
  private static int archiveOffset;
  private static int bytesRead;
  /**
   * A short field, so any value above 32767 cannot be stored without wrapping.
   */
  private static short slotStride;
  private static int[] pageOffsets;
  /**
   * Same short range as above: counts above 32767 cannot be stored here without wrapping.
   */
  private static short pageCount2;
  private static short[] pageStarts;
  private static int currentPage;
  static int pageBias;
  private static boolean compressed;
  private static byte[] skipBuffer;
  private static byte[][] saveSlots;
  private static byte[] inputBuffer2;
  private static int inputLength2;
  /**
   * A long can hold an unsigned 32-bit quantity up to 4,294,967,295 without going negative, which
   * an int cannot. The same holds for rangeCode.
   */
  private static long rangeWidth;
  private static long rangeCode;
  private static byte[] outputBuffer;
  private static int inputPosition;
  /**
   * Short elements, 16 bits each, with arithmetic on them done in int after promotion.
   */
  private static short[] probs;
  private static long nextVibrateTime;
  private static int bytesConsumed;
  private static String encodingName;
  private static int[] entryIndex;
  private static byte[][] entryData;
  private static int[] entryLength;
  private static int[][] entryOffsets2;
  /**
   * Fifteen separate String fields, label0 through label14. Each is null until assigned, and a
   * null reference cannot be measured or drawn as text.
   */
  private static String label0;
  private static String label1;
  private static String label2;
  private static String label3;
  private static String label4;
  private static String label5;
  private static String label6;
  private static String label7;
  private static String label8;
  private static String label9;
  private static String label10;
  private static String label11;
  private static String label12;
  private static String label13;
  private static String label14;
  /**
   * A RecordStore from the MIDP record management API is obtained with RecordStore.openRecordStore
   * and released with closeRecordStore. This static field holds the reference until it is cleared.
   */
  private static RecordStore recordStore;
  private static int fillValue;
  private static int[] pixelBuffer;
  private static boolean isSaving;
  /**
   * Final, so it keeps this value for the life of the class.
   */
  static final boolean isDemo = true;
  private static boolean mapInitialized;
  static int slotBase;
  static int[][] alphaTable;
  static boolean dirty;
  static int slotLimit;
  static int slotCount2;
  /**
   * Another image and Graphics pair. Like the offscreen pair above, it stays consistent only when
   * both fields are swapped together.
   */
  private static Image cachedBuffer;
  private static Graphics cachedGraphics;
  private static int enabledFlags;
  private static int frameHeight;
  private static boolean isTimerRunning;
  private static int routeX;
  private static int routeY;
  /**
   * Starts at 0, as does viewHeight, unlike baseWidth and baseHeight. Dividing by either before it
   * is assigned throws ArithmeticException.
   */
  private static int viewWidth;
  private static int viewHeight;
  private static int mapFlag;
}
