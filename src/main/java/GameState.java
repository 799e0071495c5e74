/*
 * Holds the game's shared state as static fields on one Canvas subclass that is also a Runnable:
 * counters, flags, camera and cursor positions, id tables, resource path tables, save buffers and
 * cached graphics handles. Static fields have one copy per class, so every method and every
 * GameState object reads and writes the same values. The only method, setStage, writes a stage
 * number into two fields and raises the redraw flag. Many tables are parallel arrays of equal
 * length, so an edit to one usually needs a matching edit to the others.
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
 * As a Canvas the object is a drawable screen, and as a Runnable its run method can be handed to a
 * Thread. Almost all state is static, so the three instance fields (frameTime, backBuffer,
 * lastInputMillis) are the only values that differ between objects.
 */
public final class GameState extends Canvas implements CoordinateTable, Runnable, RegionTable
{
	/**
	 * Five rows of lengths 5, 28, 7, 10 and 0. Row 0 jumps from 2 to 7, so indexes 3 to 6 are
	 * absent from it. Row 4 is empty, so a loop over it runs zero times. The field is not final,
	 * so the whole table can be replaced at run time.
	 */
	private static int[][] slotIndexes = new int[][]{
		new int[]{ 0, 1, 2, 7, 8 },
		new int[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27 },
		new int[]{ 0, 1, 2, 3, 4, 5, 6 },
		new int[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
		new int[0]
	};

	public static int menuSelection;

	public static int currentState;

	/**
	 * Written together with currentStage in setStage, so both hold the same number right after
	 * that call.
	 */
	private static int pendingState;

	public static boolean needsRedraw;

	private static boolean isPaused;

	public static int frameCounter;

	private static int elapsedTicks;

	/**
	 * Starts at -1 rather than 0, so until setStage runs it matches no stage index of zero or
	 * above.
	 */
	private static int currentStage = -1;

	/**
	 * Starts at -1, a value no count can take, instead of the default 0.
	 */
	public static int menuCount = -1;

	public static int exitCode2 = -1;

	public static boolean confirmKeyDown = false;

	public static boolean backKeyDown = false;

	/**
	 * final fixes only this array reference; its thirteen elements can still be overwritten, and
	 * the same holds for every final int[] here.
	 */
	public static final int[] defaultIndices = new int[]{ 35, 38, 37, 30, 1, 31, 32, 0, 33, 36, 39, 141, 34 };

	public static final int[] fixedTable1 = new int[]{ 22, 21, 20, 24, 157, 164 };

	/**
	 * Built from the other tables: 23, then entries 1 to 5 of fixedTable1 (21, 20, 24, 157, 164),
	 * then keyCodesD in order without its 159, with 160 and 167 placed before the closing 142.
	 * Changing either source table means updating this one by hand.
	 */
	public static final int[] fixedTable2 = new int[]{ 23, 21, 20, 24, 157, 164, 161, 101, 162, 40, 6, 140, 0, 2, 41, 0, 102, 143, 155, 158, 163, 144, 156, 160, 167, 142 };

	/**
	 * Nineteen entries; 0 appears at positions 6 and 9.
	 */
	public static final int[] keyCodesD = new int[]{ 161, 101, 162, 40, 6, 140, 0, 2, 41, 0, 102, 159, 143, 155, 158, 163, 144, 156, 142 };

	/**
	 * The first seven entries match keyCodesD except positions 1 and 3. There, 165 and 166 stand
	 * where keyCodesD has 101 and 40. The eighth entry is 155.
	 */
	public static final int[] alternateIndices = new int[]{ 161, 165, 162, 166, 6, 140, 0, 155 };

	/**
	 * Null until assigned, so any read of its length or elements before then throws
	 * NullPointerException.
	 */
	public static int[] activeIndices;

	public static int frameCounter2;

	public static int cameraX;

	public static int cameraY;

	private static boolean isGameOver;

	public static boolean musicOn;

	public static boolean isBusy;

	public static int spriteRequestIndex;

	public static int spriteRequestCount;

	private static String statusText = "";

	static byte[][] mapLayers;

	private static short[][] mapData;

	/**
	 * Five entries, the same count as the rows of slotIndexes and levelTables.
	 */
	private static int[] initialValues = new int[]{ 1, 50, 1, 1, 1 };

	/**
	 * Only row 1 has entries, and it holds the same values 0 to 27 as row 1 of slotIndexes. The
	 * other four rows are empty.
	 */
	private static int[][] levelTables = new int[][]{
		new int[0],
		new int[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27 },
		new int[0],
		new int[0],
		new int[0]
	};

	private static int[] bonusValues = new int[]{ 84, 68, 60, 73 };

	public static final int[] menuItemIds = new int[]{ 92, 93, 94, 96, 97, 98, 100, 101, 102, 103, 104 };

	private static int[] difficultyLevels = new int[]{ 0, 1, 2, 3, 4 };

	/**
	 * Eight consecutive values, 258 to 265.
	 */
	private static int[] enemyIds = new int[]{ 258, 259, 260, 261, 262, 263, 264, 265 };

	private static int[] itemIds = new int[]{ 550, 551, 552, 553, 554, 555 };

	/**
	 * Together with itemIds (550 to 555) and doorIds (556 to 557), these ids cover 545 to 557
	 * without gaps or repeats. A new id placed inside that range would collide with one of the
	 * three tables.
	 */
	private static int[] pickupIds = new int[]{ 545, 546, 547, 548, 549 };

	private static int[] doorIds = new int[]{ 556, 557 };

	private static int[] mapDimensions = new int[]{ 34, 35 };

	public static final int[] ghostIds = new int[]{ 6, 7 };

	public static final int[] bossIds = new int[]{ 29, 74, 69 };

	private static int[] defaultIds = new int[]{ 0 };

	/**
	 * Twelve zeros until something fills them.
	 */
	public static int[] colorPalette = new int[12];

	public static int[] currentMenu;

	/**
	 * Fixed at twenty entries; an index of 20 or more throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] menuFlags = new int[20];

	public static int flags;

	public static int health;

	public static int ammo;

	public static int coins;

	public static int keys;

	public static int pauseTimer;

	public static int level;

	public static int currentSlot;

	public static int combo;

	public static int timerTicks;

	public static int drawX;

	public static int drawY;

	public static int boxWidth;

	public static int barX;

	public static int barY;

	public static int barOffset;

	public static boolean isMenuOpen;

	public static int angle;

	public static int targetX;

	public static int targetY;

	public static int hitCount;

	/**
	 * Forty-four entries holding only the values 0, 3 and 6. Indexes 9 and 20 hold 3.
	 */
	public static int[] tileFlags = new int[]{ 
		0, 0, 0, 6, 6, 0, 0, 6, 0, 3, 0, 6, 6, 6, 6, 6, 0, 0, 0, 0, 
		3, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		0, 0, 0, 0 
	};

	public static boolean gameOver2;

	public static boolean isNewMenu;

	public static int gameType;

	public static int levelIndex;

	public static String currentLabel;

	public static int frameDelay;

	public static boolean isRunning;

	public static byte[] saveBufferA;

	/**
	 * Fixed capacity of 450 bytes. Writing at index 450 or beyond throws rather than growing the
	 * array.
	 */
	public static byte[] mapBytes = new byte[450];

	/**
	 * A 4096-byte buffer allocated once at class setup and reused, so each use overwrites what the
	 * last one left.
	 */
	public static byte[] saveBuffer = new byte[4096];

	public static boolean hasSaveKey = false;

	public static boolean isDead = false;

	public static boolean isWon = false;

	public static int rewardCount;

	public static boolean hasEntered;

	/**
	 * Forty-eight flags. Entries start as either true or false, so both states occur before any
	 * code changes them.
	 */
	private static boolean[] unlocked = new boolean[]{ 
		false, false, true, true, true, true, false, false, true, true, 
		false, true, true, false, false, false, true, true, true, false, 
		false, false, false, false, false, false, false, true, true, false, 
		true, true, false, false, false, false, false, false, false, true, 
		false, false, false, false, true, false, false, false 
	};

	private static int animPhase;

	public static boolean isShaking = false;

	public static boolean isFlashing = false;

	public static boolean isBlinking = false;

	private static int textOffsetTop;

	private static int textOffsetBottom;

	public static boolean isDragging = false;

	public static byte[] cacheData;

	public static byte[] menuBytes;

	public static byte[] fontBytes;

	public static int gameTicks;

	public static int idleTicks;

	private static int lastFrameTime;

	public static int cameraMinX;

	public static int cameraMaxX;

	private static int lineOffset;

	private static int lineExtra;

	public static int cursorX;

	public static int cursorRow;

	public static int cursorColumn;

	public static int screenOffsetX;

	public static int screenOffsetY;

	public static int stageCount;

	public static int lastArgument;

	public static boolean animating;

	public static String messageText;

	public static short[] animFrames;

	public static Actor mainFont;

	public static int backgroundX;

	public static int backgroundY;

	public static int playerX;

	public static int playerY;

	public static int enemyCount;

	public static int itemCount;

	public static int bulletCount;

	public static int particleCount;

	public static int explosionTimer;

	public static int anchorX;

	public static int anchorY;

	public static int flashTimer;

	public static int spawnX;

	public static int spawnY;

	public static int exitX;

	public static int exitY;

	public static int checkpointIndex;

	public static boolean isCheckpointReached;

	public static int hintIndex;

	public static boolean isHintShown2;

	public static boolean autoSelect;

	public static int[] healthBars;

	public static int[] attackPower;

	public static String commonTextPath;

	public static CommandExecutor backgroundSprite;

	public static int comboTimer;

	public static int cursorDir;

	public static int cursorHeight;

	public static int bossHealth;

	public static int bossPhase;

	public static Actor menuFont;

	public static Actor largeFont;

	public static int menuCursor;

	public static String versionText;

	public static int cursorStart;

	public static int musicVolume;

	public static int hudAlpha;

	public static int hudOffsetX;

	public static int hudOffsetY;

	public static int cameraShake;

	public static int scrollSpeed;

	public static int spawnDelay;

	public static boolean isBossAlive;

	public static boolean isLevelComplete;

	public static int ammoCount;

	public static int maxAmmo;

	public static int maxHealth;

	public static int maxLives;

	public static int[][] tileMap;

	public static int tileSize;

	public static int tileRows;

	public static int tileCols;

	public static int mapOffsetX;

	public static int mapOffsetY;

	public static int distance;

	public static int damage;

	public static int knockback;

	public static int dropChance;

	public static int lootCount;

	public static int xpGained;

	public static int levelXp;

	public static int nextLevelXp;

	public static boolean hasSprite9 = false;

	private static int gameState;

	public static int pointerX;

	public static int pointerY;

	public static boolean dragMode;

	private static int dragStartY;

	private static int dragTargetY;

	private static int dragTimer;

	public static boolean isJumping = false;

	public static boolean isFalling = false;

	public static int jumpTimer = 0;

	public static int fallTimer;

	public static String errorText = "";

	public static String infoText = "";

	public static Actor statusFont;

	public static int textScroll;

	public static int textLine;

	public static int textColumn;

	public static int selectedButton;

	public static int buttonCount = 0;

	public static int menuDepth;

	public static int menuWidth;

	public static int menuHeight = 35;

	public static Sprite2[] animations;

	private static int[] buttonWidths = new int[]{ 17, 14, 13, 14, 9, 16 };

	private static int[] buttonHeights = new int[]{ 17, 8, 10, 10, 16 };

	private static int buttonSpacing;

	private static int buttonOffset;

	public static boolean isPlayingIntro;

	static byte[] scriptBytes;

	static int[] frameDurations;

	static int[] frameOffsets;

	static int[] frameIndices;

	static byte[] objectData;

	static long[] fileTimestamps;

	static int tileCache;

	static int cacheSize;

	static int cacheHits;

	static int cacheMisses;

	static int cacheIndex;

	static int blockCount;

	static Actor[] actorSets = null;

	static Actor[] actorTable = null;

	static int diaEntryCount;

	static CommandExecutor[] backgrounds = null;

	static short[] diaIndices = null;

	static Actor fontCache2 = null;

	static Actor[] actorLists = null;

	static int spriteCount = -1;

	static int activeSprite;

	static Actor backBuffer2 = null;

	static int bufferWidth;

	static int activeSlots;

	static int activeSlot;

	static int[][] edgeTable;

	static Actor secondaryActor = null;

	static int[][] pathTable = null;

	static int pathLength;

	static int pathIndex;

	static int pathStep;

	public static int pathTarget;

	public static boolean isCameraLocked = true;

	public static int lastSlot = -1;

	public static boolean gameOver;

	private static int levelTextIndex;

	public static boolean isFrozen;

	public static boolean isAutoplay;

	public static int dialogIndex;

	public static Image[] images;

	public static Sprite currentLayer;

	public static Sprite[] fontCache;

	public static Sprite[] menuStack;

	public static Sprite[] girlSprites;

	public static Sprite[] dialogs;

	public static Sprite[] panels;

	public static Sprite activeMenu;

	public static boolean[] buttonEnabled;

	public static boolean[] buttonPressed;

	public static boolean[] buttonHover;

	public static boolean isReady;

	public static int loadProgress;

	public static boolean isHelpShown;

	public static boolean isSaveDirty;

	public static int saveSlot;

	public static int saveVersion;

	public static int saveChecksum;

	public static int saveTime;

	public static int saveScore;

	public static boolean hasConnection;

	public static boolean isNetworkReady;

	public static int connectionId;

	public static boolean isAutoPlay;

	public static boolean isExiting;

	public static int exitCode;

	public static boolean isPausedMenu;

	public static String title;

	public static int demoLevel;

	public static int fadeTarget;

	public static short[] textWidths;

	public static boolean isSoundEnabled = true;

	public static String creditsText;

	public static String[] labels;

	public static int[][] gridLayout;

	public static int[] gridColumns;

	public static int gridCursor = -1;

	public static boolean isFirstRun;

	public static boolean isHorizontal;

	public static boolean hasBlood;

	public static int dragOffsetX;

	public static int dragOffsetY;

	public static int dropIndex;

	public static boolean isDropping;

	public static boolean frameSkip;

	private static boolean blinkOn;

	private static int blinkCount;

	public static int bulletSpeed;

	public static int screenWidth = 320;

	public static int screenHeight = 240;

	public static int bulletX;

	public static int bulletY;

	public static boolean hasTick = true;

	public static int menuFocus;

	public static int[] focusHistory;

	public static boolean isFocusChanged;

	public static Sprite2[] buttons;

	private static int effectTimer;

	public static int effectIndex = 0;

	public static int effectX;

	public static int effectY = -1;

	public static int effectAlpha;

	private static int accumulatedTime;

	public static int effectCount;

	public static boolean flagW;

	public static int comboCount;

	public static int comboMultiplier;

	public static int comboWindow;

	public static int comboTimeout;

	public static boolean isComboActive;

	public static int lastDamage;

	public static int lastHealth;

	public static boolean flagY;

	public static int rankIndex;

	public static int rankScore;

	public static boolean flagZ;

	public static int[][] highScores;

	public static boolean isNameEntry;

	public static int nameCursor;

	public static int nameLength;

	public static int[] nameChars;

	public static String[] highScoreNames;

	public static int highScoreIndex = -1;

	public static int highScoreValue = -1;

	public static int[] highScoreTimes;

	public static boolean flagAb;

	public static boolean isLeaderboard;

	public static byte[] nibbleBuffer = null;

	public static int[] rmsOffsets = new int[4];

	private static Sprite currentTileset;

	public static int pendingCount;

	public static int pendingX;

	public static int pendingY;

	public static int pendingTimer;

	public static int pendingIndex = -1;

	public static boolean isFirstRun2;

	public static boolean isPendingDone;

	public static boolean isPendingCancel;

	public static boolean[] achievementDone = new boolean[7];

	public static AStarSearch inputHandler;

	/**
	 * Holds the same array object as CoordinateTable.coordinates, not a copy, so writing an
	 * element through keyMap also changes what the interface constant shows.
	 */
	public static int[][] keyMap = CoordinateTable.coordinates;

	public static int highlightRow = -1;

	public static int highlightColumn = -1;

	public static int highlightIndex = -1;

	public static boolean isKeyRepeat;

	/**
	 * Starts at 100.
	 */
	private static int repeatDelay = 100;

	private static long lastGcTime;

	private long frameTime;

	public static int frameMillis;

	public static int aliveCount;

	public static int characterIndex = -1;

	private static boolean extendedIds;

	public static int fpsValue;

	public static boolean flagAh;

	public static boolean flagAi;

	public static boolean flagAj;

	public static boolean flagAk;

	public static boolean isSoundReady = true;

	private static boolean isFadingOut;

	private static int fadeFrom;

	private static int fadeTo;

	public static boolean isVibrationReady = true;

	public static boolean isHintShown;

	public static int lastCombo;

	public static boolean isNightMode;

	public static int dayTime;

	public static int weatherType;

	public static int windSpeed;

	public static int rainAmount;

	public static int snowAmount;

	public static int fogAmount;

	public static int cloudAmount;

	/**
	 * Thirty-one path strings running in order from "/42" to "/72".
	 */
	private static String[] levelScripts = new String[]{ 
		"/42", "/43", "/44", "/45", "/46", "/47", "/48", "/49", "/50", 
		"/51", "/52", "/53", "/54", "/55", "/56", "/57", "/58", "/59", 
		"/60", "/61", "/62", "/63", "/64", "/65", "/66", "/67", "/68", 
		"/69", "/70", "/71", "/72" 
	};

	/**
	 * Nineteen entries, the same length as hintKeys, animSpeeds, animDelays and fallbackIndex.
	 * Keep these five arrays the same length if any is extended.
	 */
	private static String[] iconNames = new String[]{ 
		"", "/22", "/23", "/25", "/26", "", 
		"/28", "/29", "", "", "", "/33", "", "", "", "", 
		"", "", "" 
	};

	/**
	 * Nineteen entries, equal element by element to the first nineteen entries of levelScripts
	 * ("/42" to "/60").
	 */
	private static String[] hintKeys = new String[]{ 
		"/42", "/43", "/44", "/45", "/46", "/47", "/48", "/49", 
		"/50", "/51", "/52", "/53", "/54", "/55", "/56", "/57", "/58", "/59", 
		"/60" 
	};

	/**
	 * Entry 0 is -1 and the other eighteen are 1. Index 0 holds -1 here and in animDelays and
	 * fallbackIndex.
	 */
	public static final int[] animSpeeds = new int[]{ 
		-1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
		1, 1, 1, 1, 1, 1, 1, 1, 1 
	};

	private Image backBuffer;

	public static final int[] animDelays = new int[]{ 
		-1, 0, 1, 0, 1, 3, 4, 5, 6, 0, 
		0, 7, 8, 9, 2, 11, 0, 7, 2 
	};

	/**
	 * Every entry is -1 except index 12, which holds 10.
	 */
	private static int[] fallbackIndex = new int[]{ 
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
		-1, -1, 10, -1, -1, -1, -1, -1, -1 
	};

	/**
	 * Eleven rows of three values. The middle value is -1 except in the rows for 19 (3) and 22
	 * (11). The third value rises from 8502 to 8514, skipping 8505, 8509 and 8510, and 8511
	 * appears in two rows (25 and 26). The first value runs from 19 to 29, with 19 and 22 used
	 * twice and 21 and 24 absent.
	 */
	public static final int[][] spriteTable = new int[][]{
		{ 19, -1, 8502 }, { 19, 3, 8503 }, { 20, -1, 8504 }, { 22, -1, 8506 }, { 22, 11, 8507 }, { 23, -1, 8508 },
		{ 25, -1, 8511 }, { 26, -1, 8511 }, { 27, -1, 8512 }, { 28, -1, 8513 }, { 29, -1, 8514 }
	};

	/**
	 * Sixteen ints read two at a time give eight pairs. For rows 0 to 5 and 7 of hitBoxes, x + w /
	 * 2 and y + h / 2 give the matching pair. For example, row 0 gives 40 + 80 / 2 = 80 and 360 +
	 * 80 / 2 = 400.
	 */
	public static int[] spawnPositions = new int[]{ 
		80, 400, 400, 350, 600, 350, 720, 80, 200, 350, 
		200, 350, 200, 350, 157, 209 
	};

	/**
	 * Eight rows of four values each, in the order used by the centre calculation noted at
	 * spawnPositions.
	 */
	public static int[][] hitBoxes = new int[][]{
		{ 40, 360, 80, 80 }, { 325, 300, 150, 100 }, { 525, 300, 150, 100 }, { 680, 40, 80, 80 },
		{ 125, 300, 150, 100 }, { 150, 300, 100, 100 }, { 160, 40, 80, 80 }, { 117, 169, 80, 80 }
	};

	/**
	 * Four rows, each holding two equal values: -1, 2, 1 and 0.
	 */
	public static final int[][] directionOffsets = new int[][]{ { -1, -1 }, { 2, 2 }, { 1, 1 }, { 0, 0 } };

	public static int cursorSlot;

	public static int[][] spriteTables;

	public static final int[] palette = new int[]{ 
		49, 204, 232, 16770651, 16770651, 16759631, 16753920, 16753920, 16753920, 16759631, 16770651,
		16770651, 16759631, 16753920, 16753920, 16753920, 16759631, 67, 45, 125, 7986944, 7986944, 7986944,
		7986944, 7986944, 5620480, 1485824, 7986944, 7986944, 7986944, 7986944, 7986944, 5620480, 1485824, 50,
		15, 222, 13001675, 7602310, 7602310, 7602310, 7602310, 5046344, 8271459, 13001675, 10290858, 10290858,
		10290858, 10290858, 7278945, 10306169, 63, 15, 222, 6310788, 2556744, 2556744, 2556744, 2556744, 589864,
		6372954, 6310788, 2556744, 2556744, 2556744, 2556744, 589864, 6372954, 63, 15, 222, 16752814, 13565960,
		13565960, 13565960, 13565960, 9043991, 11877938, 16752814, 13565960, 13565960, 13565960, 13565960,
		9043991, 11877938 
	};

	/**
	 * Null until assigned; drawing through it before then throws NullPointerException.
	 */
	public static Graphics screenGraphics = null;

	private static Graphics backGraphics = null;

	private static Graphics bufferGraphics = null;

	static boolean isRendering;

	static int lastId;

	private static long lastFrameStart;

	private static long lastPaintTime;

	static boolean forceRedraw;

	/**
	 * Starts at the same 320 by 240 as screenWidth and screenHeight, but these are separate
	 * fields, so changing one pair leaves the other unchanged.
	 */
	static int screenWidth2 = 320;

	static int screenHeight2 = 240;

	private static Display display;

	private static boolean inPaint;

	static MIDlet midlet;

	/**
	 * Integer division: 1000 / 15 gives 66, not 66.67, so fifteen frames at this delay take 990 ms
	 * rather than a full second.
	 */
	private static int frameDelayMs = 1000 / 15;

	private long lastInputMillis;

	static int lastKeyCode = -1;

	static int deltaTime;

	private static long lastFpsMillis;

	private static int fpsFrames;

	private static int fpsTimeAccum;

	/**
	 * A static reference, so it holds at most one GameState at a time; storing a second object
	 * replaces the first.
	 */
	private static GameState instance;

	private static byte[] keyCurrent;

	private static byte[] keyBuffer;

	private static int bufferOffset;

	private static Hashtable imageCache;

	private static Hashtable keyMapFallback;

	private static int fontSize = 24;

	/**
	 * A compile-time constant of 256 that cannot change at run time.
	 */
	static final int cacheLimit = 256;

	private static Random random;

	private static String recordName;

	private static InputStream resourceStream;

	private static int resourceType;

	private static byte[] segmentBuffer;

	private static int segmentIndex;

	private static int streamPos;

	private static short rmsVersion;

	private static int[] rmsKeys;

	private static short rmsFlags;

	private static short[] rmsSizes;

	private static int currentSegment;

	private static int bitBuffer;

	private static byte[] rmsData;

	private static byte[][] rmsRecords;

	private static int bytesRead = 0;

	private static String encoding = "UTF-8";

	private static int[] indexTable;

	private static byte[][] rmsChunks;

	private static int[] rmsOrder;

	private static int[][] rmsTable;

	private static String label0 = "EN";

	private static String label1 = "DE";

	private static String label2 = "FR";

	private static String label3 = "IT";

	private static String label4 = "ES";

	private static String label5 = "BR";

	private static String label6 = "PT";

	private static String label7 = "JP";

	private static String label8 = "CN";

	private static String label9 = "KR";

	private static String label10 = "RU";

	private static String label11 = "TR";

	private static String label12 = "PL";

	private static String label13 = "CZ";

	private static String label14 = "NL";

	private static RecordStore recordStore;

	private static int fillValue;

	private static int[] fillBuffer;

	static int frameSkip2 = 0;

	static
	{
		// Tables built during class setup but never read afterwards.
		int[] unusedIds = { 62, 83, 91 };
		int[][] unusedRanges = { { -63, 137, 20 }, { -67, 145, 20 }, { -47, 104, 20 }, { -22, 34, 12 }, { -14, 13, 11 } };
		int[] unusedOffsets = { 0, -5376, 1536, -2560, 4864, -2048, 2560, 512, 3328, 4352, 0, 2816, -3328, 4352, -2560, 512, -4864,
			-2048, -1536, -2560 };
		String[] unusedNames = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] portraitPaths = { "/GIRL_MM", "/BOY_MM", "/GHOST_MM", "/DEMON_MM", "/BOY_MM" };
		int[] portraitCounts = { 6, 3, 1, 1, 3 };
		int[][] unusedColors = { { 255, 84, 187, 188 }, { 255, 203, 255, 214 } };
	}

	/**
	 * Sets currentStage and pendingState to the same number and raises needsRedraw, so afterwards
	 * the two stage fields agree and the redraw flag is true. No range check is made, so a
	 * negative number such as -1 is stored as given, and calling it twice with the same stage only
	 * repeats the same writes.
	 */
	public static void setStage(int stage)
	{
		currentStage = stage;
		pendingState = stage;
		// Set last, after both stage fields hold the new value, so a reader that checks this flag
		// and then the stage fields sees the new stage.
		needsRedraw = true;
	}

}
