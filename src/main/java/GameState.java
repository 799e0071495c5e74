/*
 * Holds the game's shared state as static fields on one Canvas subclass that is also a Runnable:
 * counters, flags, camera and cursor positions, id tables, resource path tables, save buffers and
 * cached graphics handles. Static fields have one copy per class, so every method and every
 * GameState object reads and writes the same values. The only method, setStage, writes a stage
 * number into two fields and raises the redraw flag. Many tables are parallel arrays of equal
 * length, so an edit to one usually needs a matching edit to the others.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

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

	/**
	 * Compared against 5000 in the loading state. No sprite request runs until it is exceeded.
	 */
	private static int elapsedTicks;

	/**
	 * Starts at -1 rather than 0, so until setStage runs it matches no stage index of zero or
	 * above.
	 */
	/**
	 * Checked when gameplay is interrupted: -1 or 4 here means play does not switch to the pause
	 * state.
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
	/**
	 * Transition sequence chosen before leaving through state 4 or with pauseTimer 1. It is
	 * set to one of the final tables, or to null once gameplay has been entered.
	 */
	/**
	 * Ordered list of step ids; advanceStep runs activeIndices[cameraX], and resetLoader takes its
	 * length as the step count.
	 */
	public static int[] activeIndices;

	/**
	 * Stage number that runPendingLoad hands to setStage; step 36 leaves it at 3, and it is set to
	 * -1 after use.
	 */
	public static int frameCounter2;

	/**
	 * Index of the next step to run in activeIndices, reset to 0 by resetLoader.
	 */
	public static int cameraX;

	/**
	 * Number of steps in the current run; loading is complete once cameraX reaches it.
	 */
	public static int cameraY;

	/**
	 * Set by resetLoader and cleared by runPendingLoad, so the stage switch happens only once per
	 * run.
	 */
	private static boolean isGameOver;

	/**
	 * Becomes true when the last step has run; advanceStep runs no more steps while it is set.
	 */
	public static boolean musicOn;

	/**
	 * True while sprite requests are still pending, which makes advanceStep repeat the current step
	 * instead of advancing.
	 */
	public static boolean isBusy;

	/**
	 * Counts repeats of the current sprite request step and serves as the numerator of the progress
	 * value.
	 */
	public static int spriteRequestIndex;

	public static int spriteRequestCount;

	/**
	 * Progress prefix such as "Step [3/12] - ", rebuilt by advanceStep and placed in front of each
	 * logged step message.
	 */
	private static String statusText = "";

	/**
	 * Sized 5 by 28 at startup, like mapData, to match the 28 entries of sprites.
	 */
	/**
	 * State byte per kind and index: 0x01 load pending, 0x02 release pending, 0x04 kept active,
	 * 0x08, 0x10 and 0x20 passed as build options, and 0x40 exempts the entry from resetFlags.
	 */
	static byte[][] mapLayers;

	/**
	 * Value per entry: for a release, a 16-bit mask of slots to clear, or 65535 to release the
	 * whole sprite; for a load, the value handed to buildSpriteInternal.
	 */
	private static short[][] mapData;

	/**
	 * Five entries, the same count as the rows of slotIndexes and levelTables.
	 */
	/**
	 * One starting value per sprite slot, read for slots 0 to 4 by resetSpriteAnims.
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
	/**
	 * Remembered selection for each menu, indexed by menu number and written on leaving: 2 for
	 * settings, 3 and 4 for pause, 11 for the level list.
	 */
	public static int[] colorPalette = new int[12];

	public static int[] currentMenu;

	/**
	 * Fixed at twenty entries; an index of 20 or more throws ArrayIndexOutOfBoundsException.
	 */
	/**
	 * The handlers compare only the low 28 bits of each entry as the item id. Bit 0x20000000 is
	 * tested separately when a pause tab is painted.
	 */
	public static int[] menuFlags = new int[20];

	public static int flags;

	public static int health;

	public static int ammo;

	/**
	 * Number of menu entries kept by setMenuItems; drawItemList draws this many rows.
	 */
	public static int coins;

	/**
	 * Upper bound on rows used for vertical centring; handleSelection stops before scrolling when
	 * coins is below it.
	 */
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

	/**
	 * Cleared by every menu handler after it acts on the chosen item, so one activation is handled
	 * only once.
	 */
	public static boolean isMenuOpen;

	public static int angle;

	public static int targetX;

	public static int targetY;

	public static int currentScreen;

	/**
	 * Forty-four entries holding only the values 0, 3 and 6. Indexes 9 and 20 hold 3.
	 */
	public static int[] tileFlags = new int[]{ 
		0, 0, 0, 6, 6, 0, 0, 6, 0, 3, 0, 6, 6, 6, 6, 6, 0, 0, 0, 0, 
		3, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		0, 0, 0, 0 
	};

	public static boolean gameOver2;

	/**
	 * Together with levelIndex and frameDelay, this carries the outcome of a confirm dialog.
	 * Handlers act on result 1 and clear the flag on the first update that sees it.
	 */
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

	/**
	 * When set, unloading the level writes mapBytes to the VAMP23 record and clears the flag;
	 * isDead and isWon trigger their own unload actions the same way.
	 */
	public static boolean hasSaveKey = false;

	public static boolean isDead = false;

	public static boolean isWon = false;

	public static int rewardCount;

	/** Sound is on, as answered to the sound question. */
	public static boolean hasEntered;

	/**
	 * Forty-eight flags. Entries start as either true or false, so both states occur before any
	 * code changes them.
	 */
	/**
	 * Per-track unlock flags checked by playTrack; a track index past the end of this array throws
	 * there.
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

	/**
	 * Pixels by which the dialogue box rose above 165 on the last paint; textOffsetBottom
	 * holds how far it ran past 228. The name strip is grown by both on the next paint.
	 */
	private static int textOffsetTop;

	private static int textOffsetBottom;

	public static boolean isDragging = false;

	public static byte[] flagMap;

	public static byte[] collisionMap;

	public static byte[] activeCollision;

	public static int gameTicks;

	public static int idleTicks;

	private static int lastFrameTime;

	public static int cameraMinX;

	/**
	 * Step flag for advanceScript: at 2 a confirm may carry straight into a chained command, the
	 * confirm that ends the step drops it to 1, and at 0 the step finishes without waiting for
	 * input.
	 */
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

	/**
	 * Element 0 holds the total number of wrapped lines in messageText, which the paging code
	 * reads.
	 */
	public static short[] animFrames;

	public static Actor speaker;

	public static int conversationIndex;

	public static int conversationRegion;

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

	public static CommandExecutor conversation;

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

	/**
	 * Touch state read by every region and swipe query: 1 is set on press, 3 on drag, 2 on
	 * release, 4 is a press that has passed one updateState, 5 is a release that arrived while
	 * still 1, and 0 follows a release seen for one tick.
	 */
	private static int gameState;

	public static int pointerX;

	public static int pointerY;

	public static boolean dragMode;

	/**
	 * Reference Y for getDragOffset; it is reset on press and release and moves to the previous
	 * sample when the drag reverses.
	 */
	private static int dragStartY;

	/**
	 * Pointer Y before the latest drag event. pointerDragged captures it before pointerY is
	 * overwritten.
	 */
	private static int dragTargetY;

	private static int dragTimer;

	public static boolean backShown = false;

	public static boolean exitShown = false;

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

	/**
	 * Keys that must be pressed in order during play. A -1 key keeps the progress and any other
	 * wrong key resets it.
	 */
	private static int[] buttonWidths = new int[]{ 17, 14, 13, 14, 9, 16 };

	private static int[] buttonHeights = new int[]{ 17, 8, 10, 10, 16 };

	private static int buttonSpacing;

	private static int buttonOffset;

	public static boolean isPlayingIntro;

	/**
	 * Bytes of the running script. The byte at scriptPos is read unsigned as the current command,
	 * and its arguments are 16-bit values that follow it.
	 */
	static byte[] scriptBytes;

	static int[] frameDurations;

	static int[] frameOffsets;

	static int[] scriptOffsets;

	static byte[] scriptLengths;

	static long[] fileTimestamps;

	static int scriptId;

	/**
	 * Number of opcode-101 entries recorded by scanScript; it indexes outIds, scriptOffsets and
	 * scriptLengths together.
	 */
	static int scriptCount;

	/**
	 * Next free write position in scriptBytes during scanScript; each 101 entry stores it in
	 * scriptOffsets as the start of its commands.
	 */
	static int scriptDataSize;

	/**
	 * Read position of the current command record in scriptBytes; advanceScript uses it to find
	 * the record that follows.
	 */
	static int scriptPos;

	static int cacheIndex;

	static int remainingCommands;

	static Actor[] actorSets = null;

	static Actor[] actorTable = null;

	static int diaEntryCount;

	static CommandExecutor[] conversations = null;

	static short[] diaIndices = null;

	static Actor camera = null;

	static Actor[] actorLists = null;

	static int spriteCount = -1;

	static int activeSprite;

	static Actor player = null;

	static int bufferWidth;

	static int activeSlots;

	static int activeSlot;

	/**
	 * Rows 0 to 2 hold a slot number in column 0, with -1 marking a free row, as searched and
	 * cleared by releaseSlot.
	 */
	static int[][] edgeTable;

	static Actor secondaryActor = null;

	static int[][] idTables = null;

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

	/**
	 * blinkOn alternates on each paint while blinkCount is positive. Together they make the white
	 * screen flash.
	 */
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

	/**
	 * Kind of the archive opened last, so refreshEntry reopens a stream only when the kind
	 * changes.
	 */
	private static int effectTimer;

	/**
	 * Current state id; changeState compares against it before overwriting it at the very end.
	 */
	public static int effectIndex = 0;

	/**
	 * The state that was active before the last change, except that entering state 3 or
	 * re-entering the current state leaves it unchanged.
	 */
	public static int effectX;

	public static int effectY = -1;

	public static int effectAlpha;

	/**
	 * Accumulates deltaTime on every gameplay update, whatever the game mode.
	 */
	/**
	 * Cleared to zero on every changeState call.
	 */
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

	public static int[][] actorEffects;

	public static boolean isNameEntry;

	public static int nameCursor;

	public static int nameLength;

	public static int[] nameChars;

	/**
	 * String slots addressed by negated ids: id -5 reads entry 5, and addEntry hands out such ids.
	 */
	public static String[] stringCache;

	public static int gaugeTargetX = -1;

	public static int gaugeTargetY = -1;

	public static int[] highScoreTimes;

	public static boolean flagAb;

	/** Progress is saved (record byte 6): set by the saves of a scene change, cleared with it. */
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

	public static AStarSearch pathSearch;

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

	/**
	 * isFadingOut, fadeFrom and fadeTo drive the ARGB fade run in game mode 7. Each
	 * update moves fadeTo toward fadeFrom until they are equal.
	 */
	/**
	 * Set by setOverlayColor and never cleared there.
	 */
	private static boolean isFadingOut;

	/**
	 * Packed ARGB value with alpha in the top byte.
	 */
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

	/**
	 * Loading progress from 0 to 4, computed by the sprite request step.
	 */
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
	/**
	 * Rows are read as {level, checkpoint or -1, level mode} by the level-list state, indexed by
	 * the selected row.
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
	/**
	 * Stored as x,y pairs that place the marker animations built during loading.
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
	/**
	 * Target of every drawing helper here; drawing with it still null throws.
	 */
	public static Graphics screenGraphics = null;

	private static Graphics backGraphics = null;

	/**
	 * Replaces g whenever bit 2 of frameSkip2 is set during a gameplay paint.
	 */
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

	/**
	 * Starts at the same 320 by 240 as screenWidth and screenHeight, but these are separate
	 * fields, so changing one pair leaves the other unchanged.
	 */
	/**
	 * Logical screen size; the dialog prompt is centred on half of screenWidth2.
	 */
	static int screenWidth2 = 320;

	static int screenHeight2 = 240;

	private static Display display;

	/**
	 * Guards paint against re-entry; it starts true so paint does nothing until run clears it.
	 */
	private static boolean inPaint;

	static MIDlet midlet;

	/**
	 * Integer division: 1000 / 15 gives 66, not 66.67, so fifteen frames at this delay take 990 ms
	 * rather than a full second.
	 */
	/**
	 * Target frame length in milliseconds, used by run when lastKeyCode is negative.
	 */
	private static int frameDelayMs = 1000 / 15;

	private long lastInputMillis;

	/**
	 * When 0 or more, a fixed sleep per tick in milliseconds, with 0 meaning yield; -1 selects
	 * frameDelayMs pacing.
	 */
	static int lastKeyCode = -1;

	/**
	 * Amount added to dragTimer on each getDragOffset call; once more than 1000 has built up, the
	 * drag reference is rebased.
	 */
	/**
	 * Milliseconds between the last two paints, clamped to 0..1000.
	 */
	static int deltaTime;

	private static long lastFpsMillis;

	private static int fpsFrames;

	private static int fpsTimeAccum;

	/**
	 * A static reference, so it holds at most one GameState at a time; storing a second object
	 * replaces the first.
	 */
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

	/**
	 * A compile-time constant of 256 that cannot change at run time.
	 */
	static final int fixedOne = 256;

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

	// ---- state kept for the helper classes ----
	/** Kind of ground of each tile of the level's tileset, set by Sprite2.loadTileset. */
	static byte[] tileTypes;
	static boolean actionPending;

	static int activeZone;

	static boolean actorHeld;

	static String actorName;

	static int aiState;

	static int altFlag;

	static boolean altPalette;

	static boolean animLocked;

	static boolean animTimer;

	static boolean animWaiting;

	static int bannerShown;

	static int barScale;

	static int bestScore;

	static boolean blink;

	static int blinkTarget;

	static int blinkTimer;

	static int blockTimer;

	static int bossHits;

	static int bossTimer;

	static int cameraAnchorId;

	static int cameraDist;

	static int cameraGoal;

	static boolean cameraLocked;

	static int cameraMode;

	static int cameraOffset;

	static int cameraTargetId;

	static int cameraTargetX;

	static int cameraTargetY;

	static int cameraTime;

	static boolean canPick;

	static int choiceCooldown;

	static int choiceDelay;

	static boolean choiceDelayActive;

	static int choiceIndex;

	static String choiceText;

	static int choiceTimer;

	static int choicesHeight;

	static boolean confirmPending;

	/** This game was continued from the saved record; a new game clears it. */
	static boolean continueAvailable;

	static int countA;

	static int countB;

	static int countC;

	static int countdown;

	static int counterY;

	static int curBlock;

	static Actor currentActor;

	static String currentText;

	static int cursor;


	static int defaultZone;

	static int delay1;

	static int delay2;

	static String detailA;

	static String detailB;

	static int dialogActorId;

	static int dragOffset;

	static int dropId;

	static int effectMode;

	static int eventCount;

	static boolean eventFired;

	static int eventIndex;

	static boolean eventReady;

	static int[][] eventTable;

	static boolean exitFlag;

	static boolean exitRequested;

	static int exitTimer;

	static int fadeState;

	static int fadeTicks;

	static boolean flagC;

	static boolean flagMenu;

	static int flagsA;

	static int flagsB;

	static int flagsC;

	static int flagsD;

	static int flagsMain;

	static boolean focusChanged;

	static boolean forceReset;

	static int forcedTip;

	static int[] freeSlots;

	static boolean frozenAll;

	static boolean gameActive;

	static boolean hasSave;

	static int hintId;

	static int hintTimer;

	static int hintValue;

	static int hudMode;

	static boolean inDialog;

	static boolean inTriggerZone;

	static boolean inputLatched;

	static int introTimer;

	static int itemId;

	static int keyState;

	static int listHeight;

	static int loadedState;

	static boolean loadingActive;

	static int lockFlag;

	static int mapEntryRow;

	static int menuCursor2;

	static int[] menuData = new int[36];

	static int menuScriptState;

	static int menuSelect;

	static boolean menuShown;

	static int menuState;

	static int messageState;

	static int messageTimer;

	static boolean moveInput;

	static boolean moveWaiting;

	static int musicDelay;

	static boolean needsReset;

	static int negativeCount;

	static int nextBlock;

	static int nextLoadState;

	static int objectCount;

	static int[] order = new int[10];

	static boolean ownsItem;

	static boolean paletteFlag;

	static int panelHeight;

	static int panelSlideX;

	static int panelState;

	static int panelTargetY;

	static int panelTimer;

	static int panelY;

	static boolean partialRedraw;

	static short[] pathBuffer;

	static int pauseLock;

	static boolean paused;

	static boolean pendingContinue;

	static int pendingFocus;

	static boolean pendingStateLoad;

	static int pendingSub;


	static int playerHp;

	static int positiveCount;

	static Actor previousActor;

	static int progress;

	static int progressBarX;

	static int progressBarY;

	static int progressMax;

	static boolean queueDisabled;

	static int rank;



	static int[] rectBuf = new int[4];

	static boolean resetPending;

	static boolean resetSave;

	static boolean restartFlag;

	static boolean restoringPositions;

	static int resultState;

	static int routeX;

	static int routeY;

	static int savedValue;

	static boolean sceneChanged;

	static boolean sceneLoaded;

	static int[][] scoreTable;

	static int scriptValue;

	static int[] scriptVars = new int[7];

	static int scrollAccel;

	static boolean scrollFrozen;

	static int scrollProgress;

	static int scrollVel;

	static int scrollY;

	static boolean scrollable;

	static Actor selectedActor;

	static int selectedId;

	static int selectedSlot;

	static boolean showIcon;

	static boolean skipAllowed;

	static boolean skipIntro;

	static boolean skipMode;

	static boolean skipPrompt;

	static boolean skipRequested;

	static boolean skipUpdate;

	static int slideState;

	static int slideTimer;

	static int slot4Count;

	static int slot5Count;

	static int slot6Count;

	static int slotA;

	static int slotB;

	static int[] slotIds;

	static int[][] slotPairs;

	static int[][] slots;

	static int soundChoice = -1;

	static boolean soundOn;

	static int spawnFlag;

	static int spawnKind;

	static int spawnSlot;

	static int stageIndex;


	static int stat1;

	static int stat2;

	static int stat3;

	static int statusBits;

	static String statusLine;

	static boolean stepDone;

	static boolean tapActive;

	static int tapCount;

	static int tapDecay;

	static int tapDecayInterval;

	static int tapDecayTimer;

	static int tapDoneEvent;

	static int tapDuration;

	static int tapElapsed;

	static int tapEndEvent;

	static int tapKey;

	static int tapLeadTime;

	static int tapStartX;

	static int tapStartY;

	static int tapTarget;

	static int[] textIds;

	static int tickCount;

	static int tickLimit;

	static int timeoutA;

	static int timeoutB;

	static int timerValue;

	static int[] timers2;

	static boolean tinyState;

	static int tipText;

	static int trackHead;

	static int[][] trackSlots;

	static int trackTarget;

	static boolean trackingMode;

	static int triggerCount;

	static int[][] triggerTable;

	static int triggerTableCount;

	static int waitTimer;

	static short[] wrappedLines;

	static int zeroCount;

	// ---- end of helper state ----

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

/*
 * Drives the game as a state machine on a Canvas: one routine takes a numbered message and,
 * according to currentState, either handles it inline or hands it to Screens, Menu or Events.
 * Across the states, message 0 does entry setup, 1 reads input and advances, 2 paints through the
 * static Graphics g, and 3 releases resources or stores the menu selection on leaving. Messages 4
 * and 5 restart or stop music and clear or set the interruption flags, in the states that handle
 * them. Nearly all state lives in static fields shared with those helper classes, so one state's
 * handler often prepares values that another reads. States change either directly through
 * setStage or later, by setting pauseTimer, frameCounter2 and transition.
 */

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
                    bufferOffset = Integer.MAX_VALUE;
                    encoding = "ISO-8859-1";
                    images = new Image[2];
                    fontCache = new Sprite[28];
                    menuStack = new Sprite[28];
                    girlSprites = new Sprite[7];
                    dialogs = new Sprite[10];
                    panels = new Sprite[14];
                    buttonHover = new boolean[10];
                    Actor.visited = new boolean[7][30];
                    mapLayers = new byte[5][28];
                    mapData = new short[5][28];
                    hasEntered = false;
                    isFrozen = false;
                    levelTextIndex = defaultIds[0];
                    Sprite.initDefaults();
                    // Channel 5 gets 150 directly, while channels 0 to 4 take their levels from
                    // initialValues, which therefore needs at least five entries.
                    Sprite.setSlotValue(5, 150);
                    for (int i = 0; i < 5; i++) {
                        Sprite.setSlotValue(i, initialValues[i]);
                    }
                }
                if (message == 1) {
                    setStage(2);
                }
                if (message == 4) {
                    isFrozen = false;
                }
                if (message == 5) {
                    isFrozen = true;
                }
                return;
            }
            // State 2 loads resources. Entry loads sprites and builds the animations, updates then
            // run sprite requests until none remain, and paint shows one splash frame.
            if (currentState == 2) {
                if (message == 0) {
                    // Each pack is opened, read by entry index and closed before the next one
                    // opens. Every buildSprite call must therefore stay between its own openArchive
                    // and resetStream.
                    openArchive("/5");
                    fontCache[9] = buildSprite(0, 1, false, false);
                    fontCache[10] = buildSprite(1, 1, false, false);
                    fontCache[11] = buildSprite(2, 1, true, true);
                    fontCache[12] = buildSprite(3, 1, false, false);
                    fontCache[13] = buildSprite(4, 1, true, true);
                    fontCache[14] = buildSprite(5, 1, false, false);
                    fontCache[21] = buildSprite(12, 1, false, false);
                    fontCache[22] = buildSprite(13, 1, true, true);
                    fontCache[26] = buildSprite(14, 1, false, false);
                    resetStream();
                    openArchive("/6");
                    activeMenu = buildSprite(0, 1, false, false);
                    resetStream();
                    openArchive("/7");
                    currentLayer = buildSprite(0, 1, false, false);
                    resetStream();
                    // Slots 2, 8 and 9 stay disabled. Every enabled slot is set up with the same
                    // arguments.
                    buttonHover = new boolean[10];
                    buttonHover[0] = true;
                    buttonHover[1] = true;
                    buttonHover[3] = true;
                    buttonHover[4] = true;
                    buttonHover[5] = true;
                    buttonHover[6] = true;
                    buttonHover[7] = true;
                    for (int i = 0; i < 10; i++) {
                        if (buttonHover[i]) {
                            setEntryState(i, 3, 1, 0, 0);
                        }
                    }
                    // The array is created only once and kept if this state is entered again. The
                    // entries below are then overwritten with new objects.
                    if (buttons == null) {
                        buttons = new Sprite2[45];
                    }
                    buttons[0] = new Sprite2(fontCache[11], 160, 120);
                    buttons[14] = new Sprite2(fontCache[12], 160, 120);
                    buttons[3] = new Sprite2(fontCache[11], 160, 120);
                    buttons[15] = new Sprite2(fontCache[11], 0, 0);
                    buttons[18] = new Sprite2(fontCache[13], 0, 0);
                    buttons[19] = new Sprite2(fontCache[13], 0, 0);
                    buttons[20] = new Sprite2(fontCache[13], 0, 0);
                    buttons[20].setAnim(13, 1);
                    buttons[41] = new Sprite2(fontCache[13], 0, 0);
                    buttons[21] = new Sprite2(fontCache[13], 0, 0);
                    buttons[22] = new Sprite2(fontCache[13], 0, 0);
                    buttons[22].setAnim(22, 1);
                    buttons[30] = new Sprite2(fontCache[21], 760, 390);
                    // The marker animations read spawnPositions in pairs: entry 31 uses indices 0
                    // and 1, entry 32 uses 2 and 3, and so on up to entry 42, which uses 14 and
                    // 15.
                    buttons[37] = new Sprite2(fontCache[22], spawnPositions[10], spawnPositions[11]);
                    buttons[32] = new Sprite2(fontCache[22], spawnPositions[2], spawnPositions[3]);
                    buttons[33] = new Sprite2(fontCache[22], spawnPositions[4], spawnPositions[5]);
                    buttons[35] = new Sprite2(fontCache[22], spawnPositions[8], spawnPositions[9]);
                    buttons[42] = new Sprite2(fontCache[22], spawnPositions[14], spawnPositions[15]);
                    buttons[31] = new Sprite2(fontCache[22], spawnPositions[0], spawnPositions[1]);
                    buttons[38] = new Sprite2(fontCache[22], spawnPositions[12], spawnPositions[13]);
                    buttons[34] = new Sprite2(fontCache[22], spawnPositions[6], spawnPositions[7]);
                    buttons[36] = new Sprite2(fontCache[11], 160, 120);
                    buttons[39] = new Sprite2(fontCache[22], 0, 0);
                    buttons[40] = new Sprite2(fontCache[22], 0, 0);
                    isHorizontal = true;
                    GameStateController.setMode(0);
                    GameStateController.resetSlots();
                }
                // Nothing happens until elapsedTicks passes 5000. The first update after that
                // counts the requests and logs them as 0 of n, and later updates log a plain line.
                if (message == 1 && elapsedTicks > 5000) {
                    if (!isBusy) {
                        isBusy = true;
                        spriteRequestCount = Menu.countActiveFlags();
                        logStep(new StringBuffer().append("[0/").append(spriteRequestCount).append("] - EXECUTE SPRITE REQUESTS").toString());
                    } else {
                        logStep("EXECUTE SPRITE REQUESTS");
                    }
                    // hasPendingSprites reports whether work remains. When it returns false,
                    // the screens are set up from entry 0 of pack /73 and control leaves through
                    // state 4 with the intro transition.
                    if (!(isBusy = hasPendingSprites())) {
                        activeIndices = defaultIndices;
                        openArchive("/73");
                        LevelRenderer.applyRegions(readBytesAt(0));
                        resetStream();
                        setStage(4);
                    }
                }
                // Paints only when flagged and then clears the flag. The splash is therefore drawn
                // once, centred at 160,120 on black, unless forceRedraw is set.
                if (message == 2 && (isHorizontal || forceRedraw)) {
                    screenGraphics.setColor(0);
                    fillRectMirrored(screenGraphics, 0, 0, 320, 240);
                    fontCache[9].drawFrame(screenGraphics, 0, 160, 120, 0, 0, 0);
                    isHorizontal = false;
                }
                // Drops the splash sprite on leaving, since it is loaded again on the next entry.
                if (message == 3) {
                    fontCache[9] = null;
                }
                return;
            }
            if (currentState == 4) {
                LevelRenderer.loadingScreen(message);
                return;
            }
            // State 5 is the title screen. A pointer press or key 5 or 11 opens main menu state
            // 38, and paint redraws every frame so the prompt can blink.
            if (currentState == 5) {
                if (message == 0) {
                    Menu.setSoftKeys(-1, -1, false);
                    demoLevel = 1;
                    fadeTarget = 0;
                    GameStateController.queueScreen(17, true);
                }
                if (message == 3) {
                    currentLayer = null;
                }
                if (message == 1) {
                    int key = lastReleasedKey();
                    if (isStateFirst() || key == 5 || key == 11) {
                        setStage(38);
                    }
                }
                if (message == 2) {
                    screenGraphics.setColor(0);
                    fillRectMirrored(screenGraphics, 0, 0, 320, 240);
                    currentLayer.drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                    LevelRenderer.drawText(23, 4, ScriptEngine.wrapText(fontCache[23], getString(43), 700), 160, 238, 33);
                    // currentTimeMillis & 0x200 flips every 512 ms, so the prompt is shown for 512
                    // ms and then hidden for 512 ms.
                    if ((System.currentTimeMillis() & 0x200L) != 0L) {
                        setClipMirrored(screenGraphics, 0, 0, 320, 240);
                        LevelRenderer.drawText(25, 4, getString(38), 160, 128, 17);
                    }
                }
                if (message == 4) {
                    GameStateController.queueScreen(17, true);
                }
                // The title music, started on entry and again on message 4, is stopped here.
                if (message == 5) {
                    stopMusic();
                }
                return;
            }
            // State 14 runs the game itself. Its update and paint branch on effectIndex and on
            // whether a script is running, which is bufferWidth 1.
            if (currentState == 14) {
                if (message == 0) {
                    if (slideState == 3) {
                        Menu.setSoftKeys(-2, 5, false);
                    } else {
                        Menu.setSoftKeys(-2, -1, false);
                    }
                    activeIndices = null;
                    // A pending event fires once on entry and is reset to -1, so entering again
                    // does not repeat it.
                    if (exitCode != -1) {
                        ScriptEngine.dispatchEvent(exitCode);
                        exitCode = -1;
                    }
                }
                if (message == 1) {
                    // Secret key sequences
                    checkCodes: {
                        int key;
                        // Both sequences advance on the same key, independently of each other.
                        // Example with buttonWidths {a, b}: a, a frame with no key, then b
                        // completes it, but a, c, b starts over at c. Completing the cheat
                        // sequence breaks out of the block, so that key is not checked against the
                        // toggle sequence.
                        if ((key = lastReleasedKey()) == buttonWidths[buttonSpacing]) {
                            if (++buttonSpacing == buttonWidths.length) {
                                buttonSpacing = 0;
                                pauseTimer = 2;
                                setLabel(getString(79));
                                break checkCodes;
                            }
                        } else if (key != -1) {
                            buttonSpacing = 0;
                        }
                        if (key == buttonHeights[buttonOffset]) {
                            if (++buttonOffset == buttonHeights.length) {
                                buttonOffset = 0;
                                // Each completion flips isPlayingIntro, so entering the
                                // sequence twice restores the previous setting.
                                isPlayingIntro = !isPlayingIntro;
                                pauseTimer = 2;
                                setLabel(getString(80));
                            }
                        } else if (key != -1) {
                            buttonOffset = 0;
                        }
                    }
                    int key = lastReleasedKey();
                    int softKey;
                    // Soft key -2 or key 19 switches to pause state 11 at once. In free play
                    // without a script, movement is stopped first.
                    if ((softKey = Menu.getSoftKey()) == -2 || key == 19) {
                        if (effectIndex == 0 && bufferWidth != 1) {
                            Route.stopPlayer();
                        }
                        isFrozen = true;
                        setStage(11);
                    }
                    // Soft key 5 restarts the level: the restart timer is zeroed and the follower
                    // is put back into its initial state.
                    if (softKey == 5) {
                        comboCount = 0;
                        isDropping = true;
                        camera.setState(camera.frameKind);
                    }
                    LevelRenderer.updateGame();
                    // The HUD updates in modes 0 and 8, or when forced, but never in mode 1.
                    // During a script it updates only while the current command byte is 169, and
                    // the same test gates GameStateController.drawHud in paint.
                    if ((effectIndex == 0 || effectIndex == 8 || isNameEntry) && effectIndex != 1
                            && (bufferWidth != 1 || scriptPos >= 0 && scriptBytes != null && (scriptBytes[scriptPos] & 0xff) == 169)) {
                        GameStateController.updateHud();
                    }
                    if (effectIndex == 0) {
                        // If music was playing but the player is no longer in state 400, the saved
                        // track is started again with its loop setting. Any exception from the
                        // player is ignored, so the rest of the update still runs.
                        try {
                            if (hasConnection && MusicPlayer.player != null && MusicPlayer.player.getState() != 400) {
                                GameStateController.queueScreen(connectionId, isExiting);
                            }
                        } catch (Exception ignored) {}
                        Route.updateAll();
                        if (buttons[36] != null) {
                            buttons[36].update(deltaTime);
                        }
                        if (tapActive) {
                            buttons[9].update(deltaTime);
                        }
                        buttons[17].update(deltaTime);
                        // When the marker animation finishes, it is moved to -100,-100 and hidden.
                        // It is not rendered again until isShaking is set once more.
                        if (isShaking && buttons[17].isFinished()) {
                            buttons[17].x = -100;
                            buttons[17].y = -100;
                            isShaking = false;
                        }
                        // saveSlot counts down by deltaTime and fires saveVersion on the update
                        // where it reaches zero or less. It then stays at or below zero, so the
                        // event fires only once. Example: 100 with steps of 40 gives 60, 20 and
                        // then -20, firing on the third update.
                        if (saveSlot > 0 && (saveSlot -= deltaTime) <= 0) {
                            ScriptEngine.dispatchEvent(saveVersion);
                        }
                    } else if (effectIndex != 6 && effectIndex != 5) {
                        if (effectIndex == 1) {
                            // In dialogue mode the camera tracks the speaker's focus, and the
                            // marker is kept hidden.
                            GameStateController.updatePhase(speaker.getTimerValue());
                            Route.updateAll();
                            isShaking = false;
                        } else if (effectIndex == 7) {
                            // Fade the current colour towards the target colour
                            if (isFadingOut) {
                                // Each ARGB channel moves toward the target by a share of step in
                                // proportion to its part of the total absolute difference, capped
                                // so it cannot overshoot. Example: deltaTime 50 gives step 9.
                                // Going from 0xFF000000 to 0xFF000064 the distance is 100, so blue
                                // moves by 9*100/100 = 9 per update. Division by distance is only
                                // reached when the colours differ, so distance is never zero
                                // there.
                                if (fadeFrom == fadeTo) {
                                    isFadingOut = false;
                                } else {
                                    int red = fadeTo >> 16 & 0xff;
                                    int green = fadeTo >> 8 & 0xff;
                                    int blue = fadeTo & 0xff;
                                    int alpha = fadeTo >>> 24;
                                    int targetRed = fadeFrom >> 16 & 0xff;
                                    int targetGreen = fadeFrom >> 8 & 0xff;
                                    int targetBlue = fadeFrom & 0xff;
                                    int targetAlpha = fadeFrom >>> 24;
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
                                    fadeTo = ((alpha + (targetAlpha > alpha
                                            ? targetAlpha - alpha < step * (targetAlpha - alpha) / distance ? targetAlpha - alpha : step * (targetAlpha - alpha) / distance
                                            : targetAlpha - alpha > step * (targetAlpha - alpha) / distance ? targetAlpha - alpha : step * (targetAlpha - alpha) / distance)) & 0xff) << 24
                                            | ((red + redStep) & 0xff) << 16 | ((green + greenStep) & 0xff) << 8 | ((blue + blueStep) & 0xff);
                                }
                            }
                            GameStateController.updatePhase(1);
                            GameStateController.updateDialog();
                            Actor.updateAll();
                            // fadeLevel moves toward fadeTarget by 40*deltaTime >> 10 per update
                            // and is clamped when it reaches the target. With deltaTime 50 that is
                            // 1 per update.
                            if (Actor.scoreB < Actor.scoreA) {
                                if ((Actor.scoreB += 40 * deltaTime >> 10) > Actor.scoreA) {
                                    Actor.scoreB = Actor.scoreA;
                                }
                            } else if (Actor.scoreB > Actor.scoreA && (Actor.scoreB -= 40 * deltaTime >> 10) < Actor.scoreA) {
                                Actor.scoreB = Actor.scoreA;
                            }
                            isShaking = false;
                        } else if (effectIndex == 8 && Menu.tryConfirm()) {
                            changeState(0);
                        }
                    }
                    // These steps run in every game mode: world and follower updates, timers, the
                    // distance gauge animation and the play-time total.
                    SpriteQueue.removeFlagged(1);
                    if (hasTick) {
                        camera.updateCamera();
                    }
                    GameLogic.updateFrame();
                    buttons[30].update(deltaTime);
                    accumulatedTime += deltaTime;
                    // With no script running, any pending screen items make the current event
                    // trigger again.
                    if (bufferWidth == 0 && LevelRenderer.findFreeSlot() > 0) {
                        ScriptEngine.trackActor(ScriptEngine.popQueue(), true);
                    }
                    // Cleared after the first gameplay update that follows the pause menu, which
                    // sets it on leaving.
                    frameSkip = false;
                }
                if (message == 2) {
                    // With bit 2 of frameSkip2 set, g is redirected to the buffer and nothing
                    // else is painted this frame.
                    if ((frameSkip2 & 2) != 0) {
                        screenGraphics = bufferGraphics;
                    } else {
                        setClipMirrored(screenGraphics, 0, 0, 320, 240);
                        if (effectIndex == 0) {
                            int command;
                            // The world is skipped while the current script command is 123 or 208.
                            // With no script, or a negative script position, it is always drawn.
                            if (scriptPos < 0 || scriptBytes == null || (command = scriptBytes[scriptPos] & 0xff) != 123 && command != 208) {
                                SpriteQueue.refreshAll();
                            }
                            if (tapActive) {
                                // The indicator follows the player, 100 pixels above its screen
                                // position.
                                buttons[9].x = player.screenX;
                                buttons[9].y = player.screenY - 100;
                                buttons[9].render();
                            }
                            if (isShaking) {
                                buttons[17].render();
                            }
                            // The hint is shown only outside scripts and only while the player's
                            // nameId is 0.
                            if (isFlashing && bufferWidth == 0 && player.subType == 0) {
                                buttons[26].render();
                            }
                            // A black strip at the bottom holds the blinking text 439. It is drawn
                            // first in style 0, one pixel right and down, and then in style 4 on
                            // top.
                            if (isDragging && !isHintShown) {
                                screenGraphics.setColor(0);
                                fillRectMirrored(screenGraphics, 0, 228, 320, 12);
                                if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                    LevelRenderer.drawText(23, 0, getString(439), (screenWidth2 >> 1) + 1, 230, 17);
                                    LevelRenderer.drawText(23, 4, getString(439), screenWidth2 >> 1, 229, 17);
                                }
                            }
                        } else if (effectIndex == 6) {
                            SpriteQueue.refreshAll();
                        } else if (effectIndex == 5) {
                            SpriteQueue.refreshAll();
                            setClipMirrored(screenGraphics, 0, 0, 320, 240);
                        } else if (effectIndex == 1) {
                            SpriteQueue.refreshAll();
                            // A speaker in mode 2, or a set lastArgument, gets a text box
                            // beside the speaker instead of the bottom dialogue panel.
                            if (speaker.type != 2 && lastArgument == -1) {
                                int nameId = speaker.subType;
                                int mode = speaker.type;
                                // The name strip uses the overflow values measured on the previous
                                // paint. They are reset and then recomputed only further down, and
                                // only while text is showing.
                                if (cameraMaxX == 2 && mode != 10) {
                                    int textId;
                                    // A speaker's name is text nameId + 258. A result of -1 gives
                                    // "Error", values below -1 index stringCache by their
                                    // negation, and others come from getString. Example: nameId 0
                                    // reads text 258, and nameId -260 reads stringCache[2].
                                    String name = (textId = nameId + 258) == -1 ? "Error" : textId < -1 ? stringCache[-textId] : getString(textId);
                                    String suffix;
                                    // When text 438 exists, it is appended after the name,
                                    // separated by a space.
                                    if ((suffix = getString(438)) != null) {
                                        name = new StringBuffer().append(name).append(" ").append(suffix).toString();
                                    }
                                    screenGraphics.setColor(0);
                                    // The strip grows upward by both overflows. With 10 and 5 it
                                    // starts at y 135 and is 105 high.
                                    int top = 150 - textOffsetTop - textOffsetBottom;
                                    int height = 90 + textOffsetTop + textOffsetBottom;
                                    fillRectMirrored(screenGraphics, 0, top, 320, height);
                                    LevelRenderer.drawText(25, 4, name, 5, 165 - textOffsetTop - textOffsetBottom, 36);
                                }
                                textOffsetTop = 0;
                                textOffsetBottom = 0;
                                if (messageText != null && cameraMaxX == 2) {
                                    int lines = lastFrameTime;
                                    short totalLines = animFrames[0];
                                    int firstLine;
                                    if ((firstLine = idleTicks * lastFrameTime) + lines > totalLines) {
                                        lines = totalLines - firstLine;
                                    }
                                    int lineStep = lineExtra + lineOffset;
                                    int anchor;
                                    int boxY;
                                    int textY;
                                    // An active choice anchors its text at cursorX and always
                                    // reserves a full page of lines. Plain dialogue is centred
                                    // around y 180 instead.
                                    if (comboTimer == 1 && animating) {
                                        anchor = 16;
                                        boxY = cursorX;
                                        textY = cursorX;
                                        lines = lastFrameTime;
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
                                    // 1 per line, not lineExtra and lineOffset.
                                    int boxHeight = lines * (fontCache[23].getHeight() + fontCache[23].getWidth() + 1);
                                    int boxTop = boxY + 15;
                                    // A box top above 165, or a bottom below 228, is recorded for
                                    // the next paint's name strip. The box itself is drawn raised
                                    // by the bottom overflow.
                                    if (165 > boxTop) {
                                        textOffsetTop = 165 - boxTop;
                                    } else {
                                        textOffsetTop = 0;
                                    }
                                    if (boxTop + boxHeight > 228) {
                                        textOffsetBottom = boxTop + boxHeight - 228;
                                    } else {
                                        textOffsetBottom = 0;
                                    }
                                    // Box style 0 is used for a speaker in mode 1, and style 1
                                    // otherwise.
                                    menuOffset(mode == 1 ? 0 : 1, boxHeight, boxTop - textOffsetBottom, false, false);
                                    // Choice rows start 4 pixels per line minus 6 below boxY. For
                                    // example, boxY 150 with 3 lines gives 156.
                                    int choiceY = boxY + ((lines << 2) - 6);
                                    setClipMirrored(screenGraphics, 0, 0, 320, 240);
                                    // The selected answer gets a filled bar at x 5, 220 wide, only
                                    // when bossPhase is not negative. Arrow frames 5 and 6
                                    // at x 305 swap, so frame 5 always sits on the selected row.
                                    // The drawn geometry is copied into the shown fields.
                                    if (comboTimer == 1) {
                                        screenGraphics.setColor(8836863);
                                        timerTicks = cursorHeight;
                                        drawX = bossHealth;
                                        boxWidth = 220;
                                        barX = 5;
                                        barY = choiceY;
                                        barOffset = 0;
                                        if (cursorDir == 0) {
                                            if (bossPhase >= 0) {
                                                fillRectMirrored(screenGraphics, 5, choiceY, 220, cursorHeight);
                                            }
                                            fontCache[11].drawFrame(screenGraphics, 5, 305, choiceY + 7, 0, 0, 0);
                                            fontCache[11].drawFrame(screenGraphics, 6, 305, choiceY + cursorHeight + 7, 0, 0, 0);
                                        } else {
                                            if (bossPhase >= 0) {
                                                fillRectMirrored(screenGraphics, 5, choiceY + cursorHeight, 220, bossHealth);
                                            }
                                            fontCache[11].drawFrame(screenGraphics, 6, 305, choiceY + 7, 0, 0, 0);
                                            fontCache[11].drawFrame(screenGraphics, 5, 305, choiceY + cursorHeight + 7, 0, 0, 0);
                                        }
                                    }
                                    Sprite font = fontCache[23];
                                    String text = messageText;
                                    // Null or empty text is not drawn. Otherwise lines are drawn
                                    // from the page's first line, offset by cursorRow and raised
                                    // by the bottom overflow; a choice's lines start at the top
                                    // of its first row, so that each answer lies on its row.
                                    if (text != null && !text.equals("")) {
                                        font.drawLines(screenGraphics, text, animFrames, cursorRow + 45, comboTimer == 1 ? choiceY : textY - textOffsetBottom,
                                                idleTicks * lastFrameTime, lastFrameTime, comboTimer == 1 ? 4 | 16 : 4 | anchor, -1);
                                    }
                                    setClipMirrored(screenGraphics, 0, 0, 320, 240);
                                    if (currentState == 14 && (System.currentTimeMillis() & 0x200L) != 0L) {
                                        LevelRenderer.drawText(23, 0, getString(439), 160, 228, 17);
                                        LevelRenderer.drawText(23, 4, getString(439), 160, 229, 17);
                                    }
                                    // For selection 1, animations[2] is drawn at y 145 with
                                    // transform 3, and the transform is reset to 0 straight after
                                    // so later renders are unaffected. For selection 0 it is drawn
                                    // untransformed at y 253.
                                    if (comboTimer == 1 && animating) {
                                        if (cursorDir == 1) {
                                            buttons[2].x = 160;
                                            buttons[2].y = 145;
                                            buttons[2].setTransform(3);
                                            buttons[2].render();
                                            buttons[2].setTransform(0);
                                        }
                                        if (cursorDir == 0) {
                                            buttons[2].x = 160;
                                            buttons[2].y = 253;
                                            buttons[2].render();
                                        }
                                    }
                                }
                            } else {
                                String name;
                                // An override name is looked up with the same rule as above, using
                                // 258 + lastArgument.
                                if (lastArgument != -1) {
                                    int textId;
                                    name = (textId = 258 + lastArgument) == -1 ? "Error" : textId < -1 ? stringCache[-textId] : getString(textId);
                                } else {
                                    int textId;
                                    name = (textId = 258 + speaker.subType) == -1 ? "Error" : textId < -1 ? stringCache[-textId] : getString(textId);
                                }
                                // The name is wrapped in \^ markers and followed by a colon and a
                                // newline before the dialogue text. The box is placed 10 pixels
                                // right of and 55 above the speaker.
                                showTextAt(new StringBuffer().append("\\^").append(name).append(":\\^\n").append(messageText).toString(),
                                        speaker.screenX + 10, speaker.screenY - 55, false, false, 0, 1, false);
                                screenGraphics.setColor(0);
                                fillRectMirrored(screenGraphics, 0, 228, 320, 12);
                                // The bottom prompt blinks only while play is not interrupted.
                                if ((System.currentTimeMillis() & 0x200L) != 0L && !isFrozen) {
                                    LevelRenderer.drawText(23, 0, getString(439), (screenWidth2 >> 1) + 1, 230, 17);
                                    LevelRenderer.drawText(23, 4, getString(439), screenWidth2 >> 1, 229, 17);
                                }
                            }
                        } else if (effectIndex == 7) {
                            SpriteQueue.refreshAll();
                            GameStateController.drawDialog();
                            // The event is queued once checkpointIndex has reached 1000 and progress
                            // has reached its goal, or has passed half the goal while fadeLevel is
                            // positive. Example: a goal of 10 needs progress 10, or more than 5
                            // when fading. The test runs on every paint that reaches this line.
                            if (isCheckpointReached && checkpointIndex >= 1000 && particleCount != -1
                                    && (Actor.scoreC >= Actor.displayBonus || Actor.scoreB > 0 && Actor.scoreC > Actor.displayBonus >> 1)) {
                                ScriptEngine.trackActor(particleCount, false);
                            }
                            setClipMirrored(screenGraphics, 0, 0, 320, 240);
                        } else if (effectIndex == 8) {
                            SpriteQueue.refreshAll();
                            // Overlay text 541 shows until progress reaches progressLimit. After
                            // that, -1 is passed instead.
                            int textId = Actor.scoreC >= Actor.targetScore ? -1 : 541;
                            showDialogById(textId, -1, -1, -1);
                        }
                        // Counter 8 is forced back to 0 whenever play is not free, meaning in
                        // another game mode or during a script.
                        if (player.state[8] > 0 && (effectIndex != 0 || bufferWidth == 1)) {
                            player.state[8] = 0;
                        }
                        GameLogic.drawStatusPanel();
                        // Outside dialogue and mode 7, letterbox modes 1 to 3 cover the top and
                        // bottom 40 pixels in black.
                        if (effectIndex != 1 && effectIndex != 7 && (slideState == 3 || slideState == 1 || slideState == 2)) {
                            screenGraphics.setColor(0);
                            fillRectMirrored(screenGraphics, 0, 0, 320, 40);
                            fillRectMirrored(screenGraphics, 0, 200, 320, 40);
                        }
                        if (effectIndex != 1 && (bufferWidth != 1 || scriptPos >= 0 && scriptBytes != null && (scriptBytes[scriptPos] & 0xff) == 169)) {
                            GameStateController.drawHud();
                        }
                        // blinkOn flips on each paint while blinkCount is positive, so white
                        // frames alternate with normal ones and only white frames decrement.
                        // Starting with blinkOn false, a count of 3 gives three white frames
                        // across five paints. isHorizontal keeps the flash going.
                        if (blinkCount > 0 && (blinkOn = !blinkOn)) {
                            screenGraphics.setColor(16777215);
                            fillRectMirrored(screenGraphics, 0, 0, 320, 240);
                            blinkCount--;
                            isHorizontal = true;
                        }
                        // A counter value of 1 draws a full-screen overlay. When a target tile is
                        // set, it also draws a distance gauge 120 pixels above the player.
                        if (player.state[8] == 1) {
                            buttons[23].setAnim(23, -1);
                            buttons[23].x = 0;
                            buttons[23].y = 0;
                            buttons[23].render();
                            if (gaugeTargetX != -1 && gaugeTargetY != -1) {
                                int distance;
                                // The player's centre is divided by 256 before its distance to the
                                // target tile is measured. The gauge frame falls from 5 beyond 760
                                // down to 0 at 100 or less. For example, a distance of 300 selects
                                // frame 2.
                                if ((distance = Route.approxDistance(player.posX + (fixedOne >> 1) >> 8, player.posY + (fixedOne >> 1) >> 8, gaugeTargetX, gaugeTargetY)) > 760) {
                                    buttons[30].setAnim(5, -1);
                                } else if (distance > 580) {
                                    buttons[30].setAnim(4, -1);
                                } else if (distance > 400) {
                                    buttons[30].setAnim(3, -1);
                                } else if (distance > 250) {
                                    buttons[30].setAnim(2, -1);
                                } else if (distance > 100) {
                                    buttons[30].setAnim(1, -1);
                                } else {
                                    buttons[30].setAnim(0, -1);
                                }
                                buttons[30].x = player.screenX;
                                buttons[30].y = player.screenY - 120;
                                buttons[30].render();
                            }
                        }
                        int command;
                        // While a script runs, the current command may add an overlay unless it is
                        // 151. Its arguments are 16-bit values read from the script starting two
                        // bytes after the command byte.
                        if (bufferWidth == 1 && (command = scriptBytes[scriptPos] & 0xff) != 151) {
                            if (command == 154) {
                                // Command 154 passes the four shorts at offsets 2, 4, 6 and 8.
                                showDialogById(readShort(scriptBytes, scriptPos + 2), readShort(scriptBytes, scriptPos + 2 + 2),
                                        readShort(scriptBytes, scriptPos + 2 + 4), readShort(scriptBytes, scriptPos + 2 + 6));
                            } else if (command == 171) {
                                // Command 171 queues the event whose id is the first argument.
                                ScriptEngine.trackActor(readShort(scriptBytes, scriptPos + 2), false);
                            } else if (command == 167) {
                                // Command 167 draws dropId in upper case at the screen
                                // centre, only when it is not negative.
                                if (dropId >= 0) {
                                    int textId;
                                    fontCache[25].drawText(screenGraphics,
                                            ((textId = dropId) == -1 ? "Error" : textId < -1 ? stringCache[-textId] : getString(textId))
                                            .toUpperCase(), 160, 120, 3);
                                }
                            } else if (command == 168) {
                                // Command 168 skips the short at offset 2 and passes the ones at
                                // offsets 4, 6 and 8.
                                LevelRenderer.drawOptions(readShort(scriptBytes, scriptPos + 2 + 2), readShort(scriptBytes, scriptPos + 2 + 4),
                                        readShort(scriptBytes, scriptPos + 2 + 6));
                            } else if (command == 170) {
                                // Command 170 shows a popup built from text id + 258 followed by
                                // text 8310, with text 827 as the second argument. When menuScriptState
                                // is not 0, it draws the pause screen instead.
                                short textId = readShort(scriptBytes, scriptPos + 2);
                                if (menuScriptState == 0) {
                                    int index;
                                    showDialog(new StringBuffer()
                                            .append((index = textId + 258) == -1 ? "Error" : index < -1 ? stringCache[-index] : getString(index))
                                            .append(getString(8310)).toString(), getString(827), null, null, -1, -1);
                                } else {
                                    GameStateController.drawMessageScreen();
                                }
                            }
                        }
                    }
                }
                // Resuming gameplay clears the script interruption flag set on message 5.
                if (message == 4) {
                    flagAb = false;
                }
                // Interruption stops music and movement and flags an interrupted script. It opens
                // pause unless the previous state was -1 or transition state 4.
                if (message == 5) {
                    isFrozen = true;
                    stopMusic();
                    if (bufferWidth == 1) {
                        flagAb = true;
                    }
                    Route.stopPlayer();
                    if (currentStage != -1 && currentStage != 4) {
                        setStage(11);
                    }
                }
                return;
            }
            // State 8 is the settings menu. Its items open the reset confirmation, the level list
            // (state 36), the sound menu (state 10) or state 40 through the story transition.
            if (currentState == 8) {
                if (message == 0) {
                    Menu.setMenu(2, bossIds, 4);
                    Menu.setSoftKeys(2, -1, false);
                    demoLevel = 1;
                    fadeTarget = 0;
                    isHorizontal = true;
                    // Item 74 is marked unless progress has already been cleared.
                    if (!isLeaderboard) {
                        Menu.markItem(74, true);
                    }
                }
                if (message == 3) {
                    colorPalette[2] = health;
                }
                if (message == 1) {
                    // An answered confirm is handled once. Confirm 77 answered with 1 resets
                    // scores and progress, saves mapBytes when saving is enabled, and shows notice
                    // text 78.
                    if (isNewMenu) {
                        isNewMenu = false;
                        fadeTarget = 0;
                        demoLevel = 1;
                        if (levelIndex == 77 && frameDelay == 1) {
                            GameStateController.showScreen(39);
                            Actor.resetScores();
                            GameLogic.clearSession();
                            if (hasSaveKey) {
                                saveRecord("VAMP23", mapBytes);
                            }
                            Menu.markItem(74, true);
                            setLabel(getString(78));
                            gameOver2 = true;
                        }
                    } else {
                        handleSelection();
                        int key = lastReleasedKey();
                        // Keys 18, 5 and 11 act on the highlighted item even when isMenuOpen is
                        // false. Otherwise soft key 2 or key 19 goes back to the main menu.
                        if (!isMenuOpen && key != 18 && key != 5 && key != 11) {
                            if (Menu.getSoftKey() == 2 || key == 19) {
                                GameStateController.showScreen(38);
                                pauseTimer = 4;
                                frameCounter2 = 38;
                            }
                        } else {
                            isHorizontal = true;
                            isMenuOpen = false;
                            // Ids are compared on their low 28 bits, so flag bits above them do
                            // not affect the match.
                            if ((menuFlags[health] & 0xfffffff) == 74) {
                                GameStateController.showScreen(39);
                                pauseTimer = 2;
                                Menu.openConfirm(77, 0);
                            } else if ((menuFlags[health] & 0xfffffff) == 91) {
                                GameStateController.showScreen(39);
                                pauseTimer = 4;
                                frameCounter2 = 36;
                            } else if ((menuFlags[health] & 0xfffffff) == 29) {
                                GameStateController.showScreen(39);
                                pauseTimer = 4;
                                frameCounter2 = 10;
                                level = 1;
                                isSaveDirty = false;
                            } else if ((menuFlags[health] & 0xfffffff) == 69) {
                                GameStateController.showScreen(39);
                                pauseTimer = 1;
                                frameCounter2 = 40;
                                activeIndices = alternateIndices;
                                isSaveDirty = false;
                            }
                        }
                    }
                    Menu.updateTransition();
                }
                // Paints only when flagged. While gameOver2 is set, only the background is
                // drawn.
                if (message == 2 && (isHorizontal || forceRedraw)) {
                    Menu.drawBackground();
                    if (!gameOver2) {
                        Menu.drawMenu();
                        fontCache[25].setPalette(3);
                        fontCache[25].drawText(screenGraphics, getString(68).toUpperCase(), 160, 19, 3);
                        fontCache[25].setPalette(2);
                        setClipMirrored(screenGraphics, 100, 120, 120, 0);
                        drawItemList(160, 120, 3, 1, 0, 50);
                        setClipMirrored(screenGraphics, 0, 0, 320, 240);
                    }
                    isHorizontal = false;
                }
                if (message == 5) {
                    stopMusic();
                }
                return;
            }
            // State 11 is the pause menu. A tab bar selects one of five item lists, and the items
            // resume play, open state 12, open state 35 in context 6 or 7, or ask to quit.
            if (currentState == 11) {
                if (message == 0) {
                    isFrozen = true;
                    colorPalette[4] = 0;
                    Menu.setMenu(-1, bonusValues, 6);
                    demoLevel = 1;
                    fadeTarget = 0;
                    isHorizontal = true;
                    animPhase = 0;
                    Menu.setSoftKeys(2, -1, false);
                    // Entering pause while the player is in state 400 stops the music, unless
                    // track 38 or 39 is playing or sound is off. isAutoPlay marks the music to be
                    // restarted on leaving.
                    if (MusicPlayer.player != null && MusicPlayer.player.getState() == 400) {
                        if (MusicPlayer.currentTrack != 38 && MusicPlayer.currentTrack != 39 && hasEntered) {
                            stopMusic();
                        }
                        if (isAutoPlay) {
                            hasConnection = true;
                        }
                    }
                }
                // Leaving stores the selection and restarts the saved track only if music was
                // playing and play is no longer interrupted. frameSkip tells the next gameplay
                // update that pause has just closed.
                if (message == 3) {
                    flagAb = false;
                    frameSkip = true;
                    colorPalette[3] = health;
                    if (hasConnection && !isFrozen) {
                        GameStateController.queueScreen(connectionId, isExiting);
                    }
                }
                if (message == 1) {
                    if (isNewMenu) {
                        isNewMenu = false;
                        fadeTarget = 0;
                        demoLevel = 1;
                        // Confirm 86 answered with 1 returns to main menu state 38 through
                        // transition state 4, and skips the rest of the update.
                        if (levelIndex == 86 && frameDelay == 1) {
                            GameStateController.showScreen(39);
                            activeIndices = fixedTable1;
                            isReady = true;
                            frameCounter2 = 38;
                            setStage(4);
                            return;
                        }
                    } else {
                        // Keys 3, 10, 4 or 12 bring up the tab bar, but only when it is not
                        // already shown and pauseTimer is 0.
                        if (isKeyHeld(3) || isKeyHeld(10) || isKeyHeld(4) || isKeyHeld(12)) {
                            isHorizontal = true;
                            if (currentMenu != difficultyLevels && pauseTimer == 0) {
                                setMenuItems(4, difficultyLevels);
                                demoLevel = 0;
                                fadeTarget = 0;
                                isHorizontal = true;
                            }
                        }
                        handleSelection();
                        // While the tab bar is shown, the selected index is the tab. Each tab
                        // swaps in its own item list and returns before item handling, restarting
                        // the slide animation.
                        if (currentMenu == difficultyLevels) {
                            colorPalette[4] = health;
                            if ((animPhase = health) != 2) {
                                Menu.setSoftKeys(2, -1, false);
                            }
                            if (animPhase == 0) {
                                Menu.setSoftKeys(2, -1, false);
                            }
                            if (animPhase == 0) {
                                Menu.setMenu(-1, bonusValues, 5);
                                demoLevel = 0;
                                fadeTarget = 0;
                                isHorizontal = true;
                                return;
                            }
                            if (animPhase == 1) {
                                Menu.setMenu(-1, doorIds, 5);
                                demoLevel = 0;
                                fadeTarget = 0;
                                isHorizontal = true;
                                return;
                            }
                            if (animPhase == 2) {
                                Menu.setMenu(-1, enemyIds, 6);
                                demoLevel = 0;
                                fadeTarget = 0;
                                isHorizontal = true;
                                return;
                            }
                            if (animPhase == 3) {
                                Menu.setMenu(-1, itemIds, 5);
                                demoLevel = 0;
                                fadeTarget = 0;
                                isHorizontal = true;
                                return;
                            }
                            if (animPhase == 4) {
                                Menu.setMenu(-1, pickupIds, 5);
                                demoLevel = 0;
                                fadeTarget = 0;
                                isHorizontal = true;
                                return;
                            }
                        } else {
                            Menu.updateTransition();
                        }
                        int key = lastReleasedKey();
                        // Back from pause, by soft key 2 or key 19, switches straight to gameplay
                        // and clears the interruption.
                        if (!isMenuOpen && key != 18 && key != 5 && key != 11) {
                            if (Menu.getSoftKey() == 2 || key == 19) {
                                setStage(14);
                                isFrozen = false;
                            }
                        } else {
                            isHorizontal = true;
                            isMenuOpen = false;
                            // Items on tab 2 are never acted on. Choosing one only triggers a
                            // repaint.
                            if (animPhase == 2) {
                                return;
                            }
                            // Item 84 resumes play through a transition. 68 opens state 12, and 60
                            // and 73 open state 35 with context 6 or 7.
                            if ((menuFlags[health] & 0xfffffff) == 84) {
                                GameStateController.showScreen(38);
                                pauseTimer = 4;
                                frameCounter2 = 14;
                                isFrozen = false;
                            } else if ((menuFlags[health] & 0xfffffff) == 68) {
                                GameStateController.showScreen(39);
                                pauseTimer = 4;
                                frameCounter2 = 12;
                            } else if ((menuFlags[health] & 0xfffffff) == 69) {
                                GameStateController.showScreen(39);
                                pauseTimer = 4;
                            } else if ((menuFlags[health] & 0xfffffff) == 60) {
                                GameStateController.showScreen(39);
                                pauseTimer = 4;
                                frameCounter2 = 35;
                                level = 6;
                            } else if ((menuFlags[health] & 0xfffffff) == 73) {
                                GameStateController.showScreen(39);
                                pauseTimer = 4;
                                frameCounter2 = 35;
                                level = 7;
                            }
                        }
                        if (animPhase == 2) {
                            Menu.setSoftKeys(2, -1, false);
                        }
                    }
                }
                // Each tab draws its items with its own origin and layout arguments.
                if (message == 2 && (isHorizontal || forceRedraw)) {
                    Menu.drawMenu();
                    isHorizontal = false;
                    if (animPhase == 0) {
                        drawItemList(160, 120, 3, 1, 0, 50);
                        return;
                    }
                    if (animPhase == 1) {
                        drawItemList(20, 86, 20, 120, 89128960, 50);
                        if (coins > 0) {
                            return;
                        }
                    } else if (animPhase == 2) {
                        drawItemList(20, 154, 6, 120, 89141248, 50);
                        if ((menuFlags[health] & 0x20000000) == 536870912) {
                            return;
                        }
                    } else if (animPhase == 3) {
                        drawItemList(20, 137, 6, 120, 89141248, 50);
                        if ((menuFlags[health] & 0x20000000) != 536870912) {
                            return;
                        }
                    } else if (animPhase == 4) {
                        drawItemList(20, 137, 6, 120, 89141248, 50);
                    }
                }
                return;
            }
            // State 10 is the sound on/off menu. In context 1 the first selection mirrors
            // hasEntered (0 for on, 1 for off), and any choice or back returns to settings state
            // 8.
            if (currentState == 10) {
                if (message == 0) {
                    Menu.setMenu(-1, mapDimensions, 6);
                    if (level == 1) {
                        health = hasEntered ? 0 : 1;
                    }
                    currentSlot = health;
                    Menu.setSoftKeys(2, -1, false);
                    demoLevel = 1;
                    fadeTarget = 0;
                    isHorizontal = true;
                }
                if (message == 1) {
                    handleSelection();
                    int key = lastReleasedKey();
                    if (!isMenuOpen && key != 18 && key != 5 && key != 11) {
                        if (Menu.getSoftKey() == 2 || key == 19) {
                            GameStateController.showScreen(38);
                            pauseTimer = 4;
                            frameCounter2 = 8;
                        }
                    } else {
                        isMenuOpen = false;
                        // In context 1, item 34 turns sound on, and item 35 stops the music and
                        // turns sound off.
                        if ((menuFlags[health] & 0xfffffff) == 34) {
                            if (level == 1) {
                                hasEntered = true;
                                if (isSaveDirty) {
                                    GameStateController.showScreen(39);
                                } else {
                                    GameStateController.showScreen(39);
                                }
                            }
                        } else if ((menuFlags[health] & 0xfffffff) == 35 && level == 1) {
                            stopMusic();
                            hasEntered = false;
                        }
                        pauseTimer = 4;
                        frameCounter2 = 8;
                    }
                    Menu.updateTransition();
                }
                if (message == 2 && (isHorizontal || forceRedraw)) {
                    Menu.drawBackground();
                    Menu.drawMenu();
                    fontCache[25].setPalette(3);
                    if (level == 1) {
                        fontCache[25].drawText(screenGraphics, getString(29).toUpperCase(), 160, 16, 3);
                    }
                    fontCache[25].setPalette(0);
                    setClipMirrored(screenGraphics, 100, 120, 120, 0);
                    drawItemList(160, 120, 3, 1, 0, 50);
                    setClipMirrored(screenGraphics, 0, 0, 320, 240);
                    isHorizontal = false;
                }
                return;
            }
            // States 4, 15, 35, 38, 39, 41, 3 and 12 are handed whole to Screens, Events or Menu.
            // States 35, 39, 3 and 12 also receive this canvas.
            if (currentState == 15) {
                LevelRenderer.creditsScreen(message);
                return;
            }
            if (currentState == 35) {
                ScriptEngine.updateMainMenu(this, message);
                return;
            }
            // State 36 lists the levels. Choosing row i of spriteTable takes the level from column
            // 0, the checkpoint from column 1 (-1 for none) and the level mode from column 2. It
            // then resets events and starts the level transition into state 14.
            if (currentState == 36) {
                if (message == 0) {
                    Menu.setMenu(11, menuItemIds, 5);
                    Menu.setSoftKeys(2, -1, false);
                    demoLevel = 1;
                    fadeTarget = 0;
                    isHorizontal = true;
                    gameOver = false;
                }
                if (message == 3) {
                    colorPalette[11] = health;
                }
                if (message == 1) {
                    if (isNewMenu) {
                        isNewMenu = false;
                        fadeTarget = 0;
                        demoLevel = 1;
                    } else {
                        handleSelection();
                        int key = lastReleasedKey();
                        if (!isMenuOpen && key != 18 && key != 5 && key != 11) {
                            if (Menu.getSoftKey() == 2 || key == 19) {
                                pauseTimer = 4;
                                frameCounter2 = 38;
                            }
                        } else {
                            isMenuOpen = false;
                            pendingTimer = spriteTable[health][0];
                            if (spriteTable[health][1] == -1) {
                                pendingIndex = -1;
                            } else {
                                pendingIndex = spriteTable[health][1];
                            }
                            pauseTimer = 1;
                            frameCounter2 = 14;
                            activeIndices = keyCodesD;
                            isFirstRun2 = false;
                            ScriptEngine.resetGame();
                            pendingY = spriteTable[health][2];
                        }
                    }
                    Menu.updateTransition();
                }
                if (message == 2 && (isHorizontal || forceRedraw)) {
                    Menu.drawBackground();
                    if (!gameOver2) {
                        Menu.drawMenu();
                        setClipMirrored(screenGraphics, 100, 120, 120, 0);
                        drawItemList(160, 120, 3, 1, 0, 50);
                        setClipMirrored(screenGraphics, 0, 0, 320, 240);
                    }
                    isHorizontal = false;
                }
                return;
            }
            // State 37 starts screen sequence 0 on entry. When effect slot 0 is in use, its field
            // 4 is set to -5500 and the HUD is updated once.
            if (currentState == 37) {
                if (message == 0) {
                    LevelRenderer.setScreen(0);
                    Menu.setSoftKeys(-1, -1, false);
                    demoLevel = 1;
                    fadeTarget = 0;
                    isHorizontal = true;
                    GameStateController.showScreen(39);
                    if (actorEffects[0][0] != -1) {
                        actorEffects[0][4] = -5500;
                        GameStateController.updateHud();
                    }
                }
                // Each update advances the screen sequence, and paint shows the pause screen only
                // when flagged.
                if (message == 1) {
                    LevelRenderer.updateMenu();
                }
                if (message == 2 && (isHorizontal || forceRedraw)) {
                    GameStateController.drawMessageScreen();
                }
                return;
            }
            if (currentState == 38) {
                Menu.handleMainMenu(message);
                return;
            }
            if (currentState == 39) {
                ScriptEngine.updateSlotMenu(this, message);
                return;
            }
            if (currentState == 41) {
                LevelRenderer.resultScreen(message);
                return;
            }
            // State 40 hands its updates and paint to the HUD panel. On entry it places animation
            // 41 at 5,105 and builds four menu icons from sprites[8].
            if (currentState == 40) {
                if (message == 0) {
                    Menu.setSoftKeys(-4, -3, false);
                    buttons[41].setAnim(40, -1);
                    buttons[41].x = 5;
                    buttons[41].y = 105;
                    ammoCount = 1;
                    animations = new Sprite2[4];
                    animations[0] = new Sprite2(fontCache[8], 0, 0);
                    animations[1] = new Sprite2(fontCache[8], 0, 0);
                    animations[2] = new Sprite2(fontCache[8], 0, 0);
                    animations[3] = new Sprite2(fontCache[8], 0, 0);
                }
                // On leaving, dialogue mode is applied again when the state was opened from a
                // dialogue. Level data and level sprites are unloaded when it was not opened from
                // the game.
                if (message == 3) {
                    if (isSaveDirty && effectIndex == 1) {
                        changeState(effectIndex);
                    } else if (!isSaveDirty) {
                        loadStep(24);
                        loadStep(20);
                    }
                }
                if (message == 1) {
                    GameLogic.drawMenuScreen();
                }
                if (message == 2) {
                    GameLogic.drawOptions();
                }
                return;
            }
            // State 42 only clears lastId on entry.
            if (currentState == 42) {
                if (message == 0) {
                    lastId = -1;
                }
                return;
            }
            if (currentState == 3) {
                LevelRenderer.soundSetupScreen(this, message);
                return;
            }
            if (currentState == 12) {
                LevelRenderer.mainMenuScreen(this, message);
                return;
            }
            if (currentState == 13) {
                handleAction(message);
                return;
            }
            if (currentState == 43) {
                handleInfoScreen(message);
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

/*
 * Runs a staged resource loader for the game. resetLoader arms a run over the step ids in
 * activeIndices, advanceStep executes one step per call, and runPendingLoad switches to the chosen
 * stage once every step has finished. Each step id selects one job in loadStep, such as opening a
 * resource pack, reading fonts, text tables, sounds, tilesets or level scripts, creating actors,
 * requesting sprites or unloading a level. All state is shared through static fields, so a step
 * depends on earlier steps in the same list: fonts must load before the character map, and
 * tilesets before the collision map. Sprite request steps can repeat over several calls, with
 * progress kept in spriteRequestIndex and snowAmount.
 */

   /**
    * Arms a new loading run: the cursor starts at step 0, the step count is the length of
    * activeIndices, and the run is marked pending so runPendingLoad acts once every step has
    * completed. activeIndices must be set before this is called.
    */
   public static void resetLoader() {
      musicOn = false;
      isGameOver = true;
      cameraX = 0;
      cameraY = activeIndices.length;
      isBusy = false;
      snowAmount = 0;
      GameStateController.setMode(1);
      statusText = "";
   }

   /**
    * Returns true only on the one call where a run is both pending and finished. It then enters
    * stage frameCounter2 and clears the pending state, so later calls return false until
    * resetLoader runs again.
    */
   public static boolean runPendingLoad() {
      if (isGameOver && musicOn) {
         setStage(frameCounter2);
         isGameOver = false;
         frameCounter2 = -1;
         if (flagZ) {
            flagZ = false;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Runs the single job for one step id; ids 141, 158 and 167 do nothing, and any other unlisted
    * id only logs a message. Exceptions thrown here are caught in advanceStep, which then updates
    * the cursor from isBusy as usual.
    */
   private static void loadStep(int step) {
      StringBuffer trace;
      (trace = new StringBuffer()).append("loadStep :::::::::");
      trace.append(step);
      if (step == 35) {
         logStep("READING JAD PARAMS");
         // compareTo gives 0 only for the exact string "1", so any other value leaves hasBlood
         // false.
         hasBlood = midlet.getAppProperty("HAS-BLOOD").compareTo("1") == 0;
      } else if (step == 40) {
         logStep("REQUESTING GAMEPLAY SPRITES");
         setEntryState(0, 0, 1, 0, 24);
         setEntryState(7, 0, 1, 0, 24);
         setEntryState(8, 0, 7, 0, 24);
         // Characters 3 and 4 request this entry with mask 2 and every other character with mask
         // 1; the entry id itself comes from animDelays for the current character.
         setEntryState(animDelays[characterIndex], 4, characterIndex != 3 && characterIndex != 4 ? 1 : 2, 0, 24);
         // Characters whose animSpeeds value is 2 need one extra entry, requested with 8 as the
         // last argument instead of 24.
         if (animSpeeds[characterIndex] == 2) {
            setEntryState(fallbackIndex[characterIndex], 4, 1, 0, 8);
         }
      } else if (step == 23) {
         logStep("RELEASING ACTORS BUT MAIN character");
         Actor mainActor = null;
         Actor current = Actor.actorSlots[1];
         Targeting.initTables();

         // Walks the actor list starting at slot 1; if several actors have type 1, the last one
         // found becomes mainActor.
         for(; current != null; current = current.nextActor) {
            if (current.type == 1) {
               mainActor = current;
            }
         }

         // The buckets are released before the main actor is reinserted, so it is the only actor
         // this step puts back.
         SpriteQueue.releaseBuckets();
         if (mainActor != null) {
            // Marks the main actor's region and state as visited, which step 155 later uses to
            // decide which frames to load.
            Actor.visited[mainActor.resourceId][mainActor.state[1]] = true;
         }

         mainActor.sprite = null;
         SpriteQueue.insertSorted(mainActor, 1);
         if (flagAk) {
            // Positions are stored shifted left 8 bits, so a stored value of 10 becomes 2560.
            player.posX = Actor.pathCursor << 8;
            player.posY = Actor.sortKeyCache << 8;
         }
      } else if (step == 160) {
         GameStateController.updateTrackPositions();
      } else if (step == 0) {
         logStep("CLOSING PACKAGE");
         resetStream();
      } else if (step == 22) {
         logStep("RELEASING ACTORS");
         SpriteQueue.releaseBuckets();
         Targeting.initTables();
         player = null;
      } else if (step == 24) {
         logStep("Unload level");
         // Drops every level array and actor reference and sets the cached ids to -1, so nothing
         // from the old level is reused.
         actorTable = null;
         actorLists = null;
         actorSets = null;
         camera = null;
         scriptBytes = null;
         scriptOffsets = null;
         scriptLengths = null;
         fileTimestamps = null;
         cacheIndex = -1;
         scriptPos = -1;
         remainingCommands = 0;
         // Pending saves are written during the unload, and each flag is then cleared so the next
         // unload does not write again.
         if (hasSaveKey) {
            saveRecord("VAMP23", mapBytes);
            hasSaveKey = false;
         }

         if (isDead) {
            saveRecord("VAMP23MS", saveBuffer);
            isDead = false;
         }

         if (isWon) {
            saveStringCache();
            isWon = false;
         }
      } else if (step == 21) {
         logStep("RELEASING TILESETS");

         try {
            // Any failure while releasing tiles is ignored, so the tileset reference below is
            // still cleared.
            Sprite2.releaseTiles();
         } catch (Exception ignored) {
         }

         currentTileset = null;
      } else if (step == 20) {
         logStep("RELEASING SPRITES (NON-SYSTEM)");
         resetSpriteAnims();
         resetFlags();
         clearPendingSprites();
      } else if (step == 30) {
         logStep("COMMON TEXT");
         String path;
         // Table 0 is loaded fresh, and tables 1 to 3, 32 and 33 are added from the same text
         // resource; step 157 keeps 32 and 33 when it clears level tables.
         loadStringTable(path = "/" + getLabel(levelTextIndex), 0);
         updateStringTable(path, 1);
         updateStringTable(path, 2);
         updateStringTable(path, 3);
         updateStringTable(path, 32);
         updateStringTable(path, 33);
      } else if (step == 1) {
         logStep("OPEN PACK (FONT)");
         openArchive("/3");
      } else if (step == 2) {
         logStep("OPEN PACK (MAP)");
         openArchive("/21");
      } else if (step == 6) {
         logStep("OPEN PACK (SPRITES)");
         effectTimer = 0;
         openArchive("/10");
      } else if (step == 31) {
         logStep("FONTS");
         Sprite[] fonts = fontCache;
         Sprite font;
         (font = new Sprite()).loadData(readBytesAt(1), 0);
         fonts[23] = font;
         fontCache[23].setPalette(5);
         fontCache[25] = fontCache[23];
         fontCache[24] = fontCache[23];
      } else if (step == 32) {
         logStep("CHARACTER MAPPING TABLE");
         short[] charMap = (short[])readObjectAt(0);
         fontCache[23].setCharMap(charMap);
         fontCache[24].setCharMap(charMap);
         fontCache[25].setCharMap(charMap);
      } else if (step == 33) {
         logStep("LOAD SPLASH IMAGE");
         // Only the font width and height are read here, so this step needs step 31 to have run
         // first.
         lineOffset = fontCache[23].getWidth();
         lineExtra = fontCache[23].getHeight();
      } else if (step == 34) {
         openArchive("/8");
         logStep("INITIALIZE IGP");
         byte[] imageData = readBytesAt(0);
         // Entry 0 of pack /8 becomes images[1]; InfoScreen.init is given a 320 by 240 area, and the
         // pack is closed afterwards.
         images[1] = Image.createImage(imageData, 0, imageData.length);
         InfoScreen.init(GloftVAMP.instance, instance, 320, 240);
         resetStream();
      } else if (step == 38) {
         logStep("READING RMS");
         GameLogic.loadSettings();
      } else if (step == 37) {
         logStep("MATH TABLES");
         openArchive("/1");
         readObjectAt(0);
         readObjectAt(1);
         resetStream();
      } else if (step == 36) {
         logStep("PICKING NEXT STATE");
         // The second assignment wins, so runPendingLoad will enter stage 3.
         frameCounter2 = 5;
         frameCounter2 = 3;
      } else if (step == 39) {
         logStep("LOADING SOUNDS");
         loadStringTable("/0");
         MusicPlayer.currentTrack = -1;
         MusicPlayer.streams = new ByteArrayInputStream[48];
         MusicPlayer.sampleIds = new int[48];

         // Each of the 48 sounds reopens pack /4 and reads its own entry; a sound that fails is
         // skipped, its stream slot stays null, and the others still load.
         for(int sound = 0; sound < 48; ++sound) {
            try {
               openArchive("/4");
               MusicPlayer.streams[sound] = new ByteArrayInputStream(readBytesAt(sound));
               MusicPlayer.sampleIds[sound] = bitBuffer;
               resetStream();
            } catch (Exception ignored) {
            }
         }
      } else if (step == 41) {
         logStep("LOADING TILESETS");
         resetStream();
         openArchive(iconNames[characterIndex]);
         Sprite2.initTiles();
         // Tileset data comes from entries 0 to 2 of the character's pack and is stored in the
         // panels slot chosen by animDelays for that character.
         Sprite2.loadTileset(0, readBytesAt(0), readBytesAt(1), readBytesAt(2), panels[animDelays[characterIndex]], true, 16, 0, 0);
         resetStream();
         openArchive("/21");
         // The same animDelays index selects the map entry in pack /21, and the collision map is
         // built only after both the tileset and the map data are in place.
         splitNibbles(readBytesAt(animDelays[characterIndex]));
         resetStream();
         currentTileset = panels[animDelays[characterIndex]];
         GameStateController.buildCollisionMap();
      } else if (step == 101) {
         logStep("LOADING SCRIPTS LEVEL");
         openArchive("/42");
         LevelRenderer.loadEvents(readBytesAt(0));
         resetStream();
         exitCode = -2;
         resetStream();
         openArchive(levelScripts[aliveCount]);
         byte[] script;
         // The script bytes are kept in a local so loadLevel can use them after the hint pack has
         // been read.
         LevelRenderer.scanTriggers(script = readBytesAt(0));
         resetStream();
         if (characterIndex == -1) {
            lastId = -1;
         }

         openArchive(hintKeys[characterIndex]);
         LevelRenderer.countObjects(readBytesAt(0));
         resetStream();
         openArchive(levelScripts[aliveCount]);
         LevelRenderer.loadLevel(script);
         if (aliveCount > 20) {
            isFlashing = true;
         }

         openArchive(hintKeys[characterIndex]);
         // extendedIds is set only around loadObjects, so no other call sees it true.
         extendedIds = true;
         LevelRenderer.loadObjects(readBytesAt(0));
         extendedIds = false;
      } else if (step == 159) {
         GameStateController.resetTracks();
      } else if (step == 102) {
         logStep("CREATING ENTITIES - SCRIPTING");
         // The params array is reused and changed between create calls; each actor gets the values
         // present at the time of its call.
         int[] params = new int[]{-11, -100, 0, 0, 0};
         if (animSpeeds[characterIndex] == 2) {
            Actor.create(1, params);
         }

         params[0] = -10;
         Actor.create(1, params);
         params[0] = -13;
         params[1] = -99;
         // 160 and 120 are the centre of the 320 by 240 area given to InfoScreen.init.
         params[2] = 160;
         params[3] = 120;
         params[4] = 999;
         camera = Actor.create(1, params);
         int[] secondaryParams = new int[]{25, -100, 0, 0, 0, -1, 0, 0, 0, 0};
         secondaryActor = Actor.create(2, secondaryParams);
         LevelRenderer.resetObjects();
      } else if (step == 143) {
         // The buttons array is created once and kept across runs; only the listed slots are
         // replaced.
         if (buttons == null) {
            buttons = new Sprite2[45];
         }

         buttons[1] = new Sprite2(fontCache[11], 160, 120);
         buttons[2] = new Sprite2(fontCache[11], 0, 0);
         buttons[4] = new Sprite2(fontCache[11], 160, 120);
         buttons[5] = new Sprite2(fontCache[11], 160, 120);
         buttons[6] = new Sprite2(fontCache[11], 160, 120);
         buttons[7] = new Sprite2(fontCache[11], 160, 120);
         buttons[8] = new Sprite2(fontCache[11], 160, 120);
         buttons[5] = new Sprite2(fontCache[11], 160, 120);
         buttons[9] = new Sprite2(fontCache[13], 0, 0);
         buttons[17] = new Sprite2(fontCache[13], 0, 0);
         buttons[23] = new Sprite2(fontCache[13], 0, 0);
         buttons[24] = new Sprite2(fontCache[7], 0, 0);
         buttons[26] = new Sprite2(fontCache[13], 0, 0);
         buttons[26].setAnim(24, 1);
         Sprite2 badge;
         (badge = buttons[26]).x = 285;
         badge.y = 205;
      } else if (step == 144) {
         if (!gameOver) {
            logStep("LEVEL TEXT --");
            String path;
            // For example, aliveCount 29 gives stageTextOffset 9, and the extra call below loads
            // table 10 as well.
            updateStringTable(path = "/" + getLabel(levelTextIndex), stageTextOffset());
            if (aliveCount == 29) {
               updateStringTable(path, 4 + (aliveCount + 1 - 19 - 5));
            }
         }
      } else if (step == 155) {
         // Only frames whose region and state were marked visited are loaded: up to six for sprite
         // 0, three for sprite 1 and frame 0 alone for sprite 3.
         if (girlSprites[0] != null) {
            openArchive("/GIRL_MM");

            for(int frame = 0; frame < 6; ++frame) {
               if (Actor.visited[0][frame]) {
                  girlSprites[0].loadFrame(frame, readBytesAt(frame));
               }
            }
         }

         if (girlSprites[1] != null) {
            openArchive("/BOY_MM");

            for(int frame = 0; frame < 3; ++frame) {
               if (Actor.visited[1][frame]) {
                  girlSprites[1].loadFrame(frame, readBytesAt(frame));
               }
            }
         }

         if (girlSprites[3] != null) {
            openArchive("/DEMON_MM");

            for(int frame = 0; frame < 1; ++frame) {
               if (Actor.visited[3][0]) {
                  girlSprites[3].loadFrame(0, readBytesAt(0));
               }
            }
         }

         resetStream();
      } else if (step == 156) {
         resetStream();
         openArchive("/DIA");
         int[] tables = new int[diaEntryCount];

         for(int entry = 0; entry < diaEntryCount; ++entry) {
            conversations[entry].load(diaIndices[entry]);
            conversations[entry].moveTo(0);
            // Every entry gets the same table id, playerX divided by 256, so a playerX of 1280
            // asks for table 5.
            tables[entry] = playerX / 256;
         }

         String path = "/" + getLabel(levelTextIndex);

         for(int entry = 0; entry < diaEntryCount; ++entry) {
            // A table that is already present is not reloaded.
            if (!hasEntry(tables[entry])) {
               updateStringTable(path, tables[entry]);
            }
         }

         attackPower = new int[5];
      } else if (step == 157) {
         conversations = null;
         diaIndices = null;

         for(int table = 4; table < 64; ++table) {
            // Tables 4 to 63 are cleared except the common tables 32 and 33, and the current stage
            // table is kept only while gameOver is set.
            if (hasEntry(table) && table != 32 && table != 33 && (stageTextOffset() != table || !gameOver)) {
               clearEntry(table);
            }
         }
      } else if (step == 163) {
         openArchive("/OBJ_SPRITES_MM");

         for(int object = 0; object < 28; ++object) {
            if (menuStack[object] != null) {
               // Each object owns two consecutive entries, so object 3 reads entries 6 and 7.
               menuStack[object].loadFrame(0, readBytesAt(object << 1));
               menuStack[object].loadFrame(1, readBytesAt((object << 1) + 1));
            }
         }

         resetStream();
         resetStream();
      } else if (step == 164) {
         cursorSlot = 0;
         if (spriteTables != null) {
            for(int table = 0; table < 20; ++table) {
               spriteTables[table] = null;
            }

            spriteTables = null;
         }
      } else if (step == 161) {
         buttonEnabled = new boolean[28];
         buttonPressed = new boolean[7];
         (buttonHover = new boolean[10])[0] = true;
         buttonHover[1] = true;
         buttonHover[3] = true;
         buttonHover[4] = true;
         buttonHover[5] = true;
         buttonHover[6] = true;
         buttonHover[7] = true;
      } else if (step == 162) {
         int entry = 0;

         int bits;
         for(bits = 0; entry < 28; ++entry) {
            if (buttonEnabled[entry]) {
               // The mask is (1 << bits) - 1: entry 7 requests 63, entries 5, 6, 13, 17 and 20
               // request 3, and every other enabled entry requests 1.
               if (entry == 7) {
                  bits = 6;
               } else if (entry != 6 && entry != 5 && entry != 13 && entry != 20 && entry != 17) {
                  bits = 1;
               } else {
                  bits = 2;
               }

               setEntryState(entry, 1, (1 << bits) - 1, 0, 24);
            }
         }

         for(bits = 0; bits < 7; ++bits) {
            if (buttonPressed[bits]) {
               setEntryState(bits, 2, 1, 0, 24);
            }
         }

         // Entries 0 to 7 are all marked here; entry 9 is marked only for aliveCount 26, and entry
         // 8 keeps its earlier value.
         for(bits = 0; bits < 8; ++bits) {
            buttonHover[bits] = true;
         }

         if (aliveCount == 26) {
            buttonHover[9] = true;
         }

         for(bits = 0; bits < 10; ++bits) {
            // Only hovered entries whose dialog sprite is still missing get a request, with 0
            // instead of 24 as the last argument.
            if (buttonHover[bits] && dialogs[bits] == null) {
               setEntryState(bits, 3, 1, 0, 0);
            }
         }
      } else if (step == 140) {
         // The first call of this step resets the sprite slots and counts the requests; later
         // repeats only log progress.
         if (!isBusy) {
            resetSpriteAnims();
            isBusy = true;
            spriteRequestCount = Menu.countActiveFlags();
            logStep("[0/" + spriteRequestCount + "] - EXECUTE SPRITE REQUESTS");
         } else {
            logStep("EXECUTE SPRITE REQUESTS");
         }

         // While requests remain, progress is the index times 4 divided by the count, so index 3
         // of 6 gives 2. Once none remain it is 4 and isBusy drops, which lets advanceStep move
         // on.
         snowAmount = (isBusy = hasPendingSprites()) ? (spriteRequestIndex << 2) / spriteRequestCount : 4;
      } else if (step == 166) {
         // Repeats two of the requests that step 40 makes, for entries 0 and 8.
         setEntryState(0, 0, 1, 0, 24);
         setEntryState(8, 0, 7, 0, 24);
      } else if (step == 142) {
         flagAb = false;
         effectIndex = 0;
         animFrames = new short[1000];
         Actor.updateAll();
         flagW = false;
         flagAk = false;
         flagY = false;
         // When a saved game is continued, settings are reloaded and the player is rebuilt from saved data.
         // flagAh, or a spriteId of -1, ends the step early and leaves the rest of the player
         // setup undone.
         if (continueAvailable) {
            GameLogic.loadSettings();
            if (flagAh) {
               return;
            }

            player.posX = Actor.pathCursor << 8;
            player.posY = Actor.sortKeyCache << 8;
            if (!flagAi) {
               GameLogic.loadObjectData();
            }

            if (Actor.focusId == -1) {
               return;
            }

            player.resourceId = Actor.focusId;
            // The new sprite uses the girlSprites entry selected by the saved region index and
            // starts at the actor's screen position.
            player.sprite = new Sprite2(girlSprites[player.resourceId], player.screenX, player.screenY);
            SpriteQueue.updateInputState(player);
            player.sprite.setAnim(Actor.animTable[player.frameKind][player.facing], -1);
            player.subType = player.state[2];
         }
      } else if (step != 141 && step != 158 && step != 167) {
         logStep("UNKNOWN!!!");
      }

   }

   public static void advanceStep() {
      // The prefix is built before the step runs, so it shows the cursor of the step about to
      // execute.
      statusText = "Step [" + cameraX + "/" + cameraY + "] - ";
      if (isBusy) {
         statusText = statusText + "[" + spriteRequestIndex + "/" + spriteRequestCount + "] - ";
      }

      try {
         if (!musicOn) {
            // Any exception from the step is swallowed, so one failing step cannot stop the
            // loading run.
            loadStep(activeIndices[cameraX]);
         }
      } catch (Exception ignored) {
      }

      if (!musicOn) {
         // While isBusy is set the cursor stays on the same step, so the next call repeats it with
         // a higher request index.
         if (isBusy) {
            ++spriteRequestIndex;
         } else {
            ++cameraX;
            spriteRequestIndex = 0;
            // Reaching the step count marks loading as complete, which is what runPendingLoad
            // waits for.
            if (cameraX >= cameraY) {
               musicOn = true;
            }
         }
      }

   }

   /**
    * Prefixes the message with the current progress text from statusText.
    */
   private static void logStep(String message) {
      StringBuffer line;
      (line = new StringBuffer()).append(statusText);
      line.append(message);
   }

   /**
    * The regions argument is not passed on; a mask of 1 is always used, so at most region 0 is
    * added.
    */
   public static Sprite buildSprite(int resource, int regions, boolean addRegions, boolean build) {
      return buildSpriteInternal(resource, 1, addRegions, build, false);
   }

   /**
    * Loads sprite data from the given pack entry and adds one region per set bit of the mask when
    * addRegions is true. It builds the sprite only when both addRegions and build are set.
    */
   private static Sprite buildSpriteInternal(int resource, int regions, boolean addRegions, boolean build, boolean unused) {
      Sprite sprite;
      (sprite = new Sprite()).loadData(readBytesAt(resource), 0);

      // The loop ends once no higher bits remain, so a mask of 5 adds regions 0 and 2.
      for(int bit = 0; regions >> bit != 0; ++bit) {
         if ((regions >> bit & 1) != 0 && addRegions) {
            sprite.addRegion(bit, 0, -1, -1);
         }
      }

      if (addRegions && build) {
         sprite.build();
      }

      return sprite;
   }

   /**
    * Maps the stage number in aliveCount to a text table, with some stages sharing a table: 19
    * gives 4, 20 and 21 give 5, 22 gives 6, 23 and 24 give 7, 25 to 27 give 8, 28 and 29 give 9,
    * and 30 gives 10. Any stage outside 19 to 30 gives 0.
    */
   private static int stageTextOffset() {
      if (aliveCount != 19 && aliveCount != 20) {
         if (aliveCount != 21 && aliveCount != 22 && aliveCount != 23) {
            if (aliveCount != 24 && aliveCount != 25) {
               if (aliveCount == 26) {
                  return 4 + (aliveCount - 19 - 3);
               } else if (aliveCount != 27 && aliveCount != 28) {
                  return aliveCount != 29 && aliveCount != 30 ? 0 : 4 + (aliveCount - 19 - 5);
               } else {
                  return 4 + (aliveCount - 19 - 4);
               }
            } else {
               return 4 + (aliveCount - 19 - 2);
            }
         } else {
            return 4 + (aliveCount - 19 - 1);
         }
      } else {
         return 4 + (aliveCount - 19);
      }
   }

   /**
    * Resets all five sprite slots and restores each slot's starting value from initialValues.
    */
   private static void resetSpriteAnims() {
      for(int slot = 0; slot < 5; ++slot) {
         Sprite.resetSlot(slot);
         Sprite.setSlotValue(slot, initialValues[slot]);
      }

   }

   // Refreshes pending entries of each slot until one stalls; true if an entry is still pending.
   private static boolean hasPendingSprites() {
      for(int slot = 0; slot < 5; ++slot) {
         int index = findPendingIndex(0, slot);
         boolean done = index == -1;

         // Refreshes entries in order; when refreshEntry returns false the scan stops, but only
         // after looking for a later pending entry.
         while(!done) {
            boolean stalled = !refreshEntry(index, slot);
            index = findPendingIndex(index + 1, slot);
            done = stalled || index == -1;
         }

         // A non-negative index means the slot stopped with a later entry still pending, so the
         // method returns at once and higher slots are not refreshed on this call.
         if (index >= 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Refreshes every pending entry in all five slots, whether or not each refresh succeeds.
    */
   private static void clearPendingSprites() {
      for(int slot = 0; slot < 5; ++slot) {
         int index;
         // The search resumes at the same index, so the loop ends only once refreshEntry leaves
         // that entry no longer pending.
         for(index = findPendingIndex(0, slot); index != -1; index = findPendingIndex(index, slot)) {
            refreshEntry(index, slot);
         }
      }

   }

/*
 * Keeps the shared static state of a canvas-based game and drives two jobs: a five-kind table of
 * sprites that are loaded, released or partly cleared on request, and a vertical text menu that is
 * drawn and hit-tested against the pointer. setEntryState queues requests in the mapLayers state
 * byte and mapData value of an entry, findPendingIndex finds queued entries, and refreshEntry
 * carries them out on the five sprite arrays. setMenuItems fills menuFlags and the visible count,
 * drawItemList lays out and draws the rows, and handleSelection hit-tests the pointer against the
 * row geometry that drawItemList or selectMenuOption last stored.
 */

    // Handles a pending load (bit 0x01) or release/slot reset (bit 0x02) of one resource entry.
    private static boolean refreshEntry(int index, int kind) {
        // The result is true only after a release request or when 0x04 is set; a load or a skipped
        // load returns false.
        boolean changed = false;
        int empty;
        // A pending load takes priority over a pending release on the same entry.
        if ((mapLayers[kind][index] & 0x01) != 0) {
            empty = 0;
            if (kind == 0) {
                if (fontCache[index] == null) empty = 1;
            } else if (kind == 1) {
                if (menuStack[index] == null) empty = 1;
            } else if (kind == 2) {
                if (girlSprites[index] == null) empty = 1;
            } else if (kind == 3) {
                if (dialogs[index] == null) empty = 1;
            } else if (kind == 4) {
                if (panels[index] == null) empty = 1;
            }

            // If a sprite is already present, the load bits are cleared without rebuilding it.
            if (empty != 0) {
                Sprite sprite;
                // Switching kinds resets the stream first. Kind 3 opens no archive but is still
                // recorded, so a later load of kind 3 skips the reset.
                if (kind != effectTimer) {
                    resetStream();
                    if (kind == 0) openArchive("/10");
                    else if (kind == 1) openArchive("/11");
                    else if (kind == 2) openArchive("/12");
                    else if (kind != 3) {
                        if (kind == 4) openArchive("/14");
                    }
                    effectTimer = kind;
                }

                // The three option bits from setEntryState reach the sprite builder unchanged.
                boolean flipBit1 = (mapLayers[kind][index] & 0x08) != 0;
                boolean flipBit0 = (mapLayers[kind][index] & 0x10) != 0;
                boolean pauseBit = (mapLayers[kind][index] & 0x20) != 0;
                if (kind == 3) {
                    sprite = null;
                } else {
                    short mapValue = mapData[kind][index];
                    Sprite localSprite = buildSpriteInternal(index, mapValue, flipBit1, flipBit0, pauseBit);
                    sprite = localSprite;
                }

                // Scans levelTables for the index; on a match, the value stored by this loop is
                // passed to setLayer.
                int length = levelTables[kind].length;
                int arrayIndex = -1;

                for (int i = 0; i < length; i++) {
                    if (levelTables[kind][i] == index) {
                        arrayIndex = kind;
                        break;
                    }
                }

                if (arrayIndex >= 0) {
                    sprite.setLayer(arrayIndex);
                }

                if (kind == 0) fontCache[index] = sprite;
                else if (kind == 1) menuStack[index] = sprite;
                else if (kind == 2) girlSprites[index] = sprite;
                else if (kind == 3) dialogs[index] = sprite;
                else if (kind == 4) panels[index] = sprite;

                // The & ~7 mask clears the three request bits but keeps the option bits 0x08 and
                // above.
                int cleared = mapLayers[kind][index] & ~7;
                mapLayers[kind][index] = (byte) cleared;
            } else {
                int cleared = mapLayers[kind][index] & ~7;
                mapLayers[kind][index] = (byte) cleared;
            }
        } else if ((mapLayers[kind][index] & 0x02) != 0) {
            // A value of 65535 means a full release. With any other value, only the masked slots
            // are cleared and the sprite stays.
            if ((mapData[kind][index] & 65535) == 65535) {
                if (kind == 0) {
                    fontCache[index].release();
                    fontCache[index] = null;
                } else if (kind == 1) {
                    menuStack[index].release();
                    menuStack[index] = null;
                } else if (kind == 2) {
                    girlSprites[index].release();
                    girlSprites[index] = null;
                } else if (kind == 3) {
                    // Dialog entries below 8 other than 2 are never released here, although their
                    // state byte is still cleared below.
                    if (index >= 8 || index == 2) {
                        dialogs[index].release();
                        dialogs[index] = null;
                    }
                } else if (kind == 4) {
                    panels[index].release();
                    panels[index] = null;
                }

                mapLayers[kind][index] = 0;
            } else {
                Sprite spriteObj = null;
                if (kind == 0) {
                    spriteObj = fontCache[index];
                } else if (kind == 1) {
                    spriteObj = menuStack[index];
                } else if (kind == 2) {
                    spriteObj = girlSprites[index];
                } else if (kind == 3) {
                    spriteObj = dialogs[index];
                } else if (kind == 4) {
                    spriteObj = panels[index];
                }

                // Collects the slots the sprite actually holds in a 16-bit mask. A null sprite
                // leaves the mask at 0, so nothing is cleared.
                int activeMask = 0;

                if (spriteObj != null) {
                    for (int i = 0; i < 16; i++) {
                        if (spriteObj.hasSlot(i)) {
                            activeMask |= 1 << i;
                        }
                    }
                }

                // Example: value 0x0005 and held slots 0, 1 and 2 give mask 0x0005, so slots 0 and
                // 2 are cleared and slot 1 stays.
                int mergedMask = activeMask & mapData[kind][index];

                for (int i = 0; i < 16; i++) {
                    if ((mergedMask & (1 << i)) != 0) {
                        if (kind == 0) fontCache[index].clearSlot(i, -1);
                        else if (kind == 1) menuStack[index].clearSlot(i, -1);
                        else if (kind == 2) girlSprites[index].clearSlot(i, -1);
                        else if (kind == 3) dialogs[index].clearSlot(i, -1);
                        else if (kind == 4) panels[index].clearSlot(i, -1);
                    }
                }

                // Here the & -3 mask clears only the release bit and keeps any other flag.
                int cleared = mapLayers[kind][index] & -3;
                mapLayers[kind][index] = (byte) cleared;
            }

            // The value is zeroed after every release, so a later request starts from a clean
            // mask.
            mapData[kind][index] = 0;
            changed = true;
        } else if ((mapLayers[kind][index] & 0x04) != 0) {
            changed = true;
        }

        return changed;
    }

    /**
     * Queues a full release (mode 1, value 65535) for every entry of every kind that has neither
     * 0x04 nor 0x40 set. The per-kind counts bound the index range scanned.
     */
    private static void resetFlags() {
        for (int kind = 0; kind < 5; kind++) {
            int count = 0;
            if (kind == 0) count = 9;
            else if (kind == 1) count = 28;
            else if (kind == 2) count = 7;
            else if (kind == 3) count = 10;
            else if (kind == 4) count = 14;

            for (int i = 0; i < count; i++) {
                if ((mapLayers[kind][i] & (0x04 | 0x40)) == 0) {
                    setEntryState(i, kind, 65535, 1, 0);
                }
            }
        }
    }

    /**
     * Writes a request into the state byte as (1 << mode) | flagBits, with value in mapData. Mode
     * 0 gives 0x01 (load), mode 1 gives 0x02 (release) and mode 2 gives 0x04.
     */
    private static void setEntryState(int index, int kind, int value, int mode, int flagBits) {
        if (mode == 0) {
            // Searches slotIndexes for this kind from the end. An index found there loses options
            // 0x08 and 0x10 and gets value 0.
            int last = slotIndexes[kind].length - 1;
            int i = last;

            boolean listed;
            while (true) {
                if (i < 0) {
                    listed = false;
                    break;
                }

                if (slotIndexes[kind][i] == index) {
                    listed = true;
                    break;
                }

                i--;
            }

            if (listed) {
                flagBits &= ~(0x08 | 0x10);
                value = 0;
            }

            if (kind != 0 && kind != 1 && kind != 2 && kind != 3 && kind != 4) {
                return;
            }
        } else if (mode == 1) {
            // A release cancels any load still pending on the entry.
            if ((mapLayers[kind][index] & 0x01) != 0) {
                mapLayers[kind][index] = 0;
            }

            // Returns without writing when no sprite is loaded, so no release is queued for an
            // empty entry.
            if (kind == 0) {
                if (fontCache[index] == null) {
                    return;
                }
            } else if (kind == 1) {
                if (menuStack[index] == null) {
                    return;
                }
            } else if (kind == 2) {
                if (girlSprites[index] == null) {
                    return;
                }
            } else if (kind == 3) {
                if (dialogs[index] == null) {
                    return;
                }
            } else if (kind == 4 && panels[index] == null) {
                return;
            }
        }

        // This overwrites the whole state byte, so any bit not passed in flagBits, such as 0x40,
        // is dropped.
        mapLayers[kind][index] = (byte) ((1 << mode) | flagBits);
        mapData[kind][index] = (short) value;
    }

    /**
     * Returns the first index at or after from whose state byte has a load or release pending, or
     * -1 if there is none. Callers can resume the scan from the returned index plus one.
     */
    private static int findPendingIndex(int from, int kind) {
        int count = 0;
        if (kind == 0) count = 28;
        else if (kind == 1) count = 28;
        else if (kind == 2) count = 7;
        else if (kind == 3) count = 10;
        else if (kind == 4) count = 14;

        for (int i = from; i < count; i++) {
            if ((mapLayers[kind][i] & (0x01 | 0x02)) != 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Copies items into menuFlags and drops item 63 unless cheats are enabled and item 66 unless
     * demo mode is enabled. coins ends as the kept count, so menuFlags must have room for every
     * item. flags 1 lets handleSelection scroll a list longer than its rows.
     */
    static void setMenuItems(int index, int[] items) {
        currentMenu = items;
        coins = 0;
        flags = 1;

        for (int j = 0; j < items.length; j++) {
            if ((GameLogic.isCheatEnabled() || items[j] != 63) && (GameLogic.isDemoEnabled() || items[j] != 66)) {
                menuFlags[coins++] = items[j];
            }
        }

        Menu.initLayout(6);
    }

    public static void handleSelection() {
        // The button animations advance every frame, even when selection is skipped below.
        buttons[14].update(deltaTime);
        buttons[39].update(deltaTime);
        buttons[40].update(deltaTime);
        if (buttons[19] != null) buttons[19].update(deltaTime);
        isHorizontal = true;
        isMenuOpen = false;
        // A non-zero demoLevel disables pointer selection. isMenuOpen and isHorizontal have
        // already been set at this point.
        if (demoLevel != 0) return;
        int count = coins;
        isMenuOpen = false;
        int selected = -1;
        if (isActiveState() || isStateSecond()) {
            int itemY = barY;

            for (int i = 0; i < count; i++) {
                // Each row is hit within 20 px left and right and 15 px above and below. Example:
                // barY 100, timerTicks 20 and barOffset 30 put row 1 at itemY 150, so it is hit
                // for pointerY between 135 and 185.
                if (pointerX > barX - 20 && pointerX < barX + boxWidth + 20
                        && pointerY > itemY - 15 && pointerY < itemY + timerTicks + 15) {
                    selected = i;
                    // Only in the second state does a hit mark the menu as opened; in the active
                    // state it only moves the highlight.
                    if (isStateSecond()) {
                        isMenuOpen = true;
                    }
                    break;
                }

                itemY += timerTicks + barOffset;
            }
        }

        int selectedIndex = selected;
        if (selected >= 0) {
            // Entries with the top bit set are not selectable.
            boolean canSelect = (menuFlags[selected] & -2147483648L) != -2147483648L;
            if (canSelect) {
                // health holds the highlighted row. A change from currentSlot requests a redraw
                // through isHorizontal, and both arrow buttons replay their animation.
                health = selectedIndex;
                if (currentSlot != health) {
                    isHorizontal = true;
                }

                currentSlot = health;
                buttons[39].playFrame(16, 4);
                buttons[40].playFrame(17, 4);
            }
        }

        // Scrolling is updated only when the entry count reaches keys and flags is 1. The content
        // height is coins rows of combo + 50 px each.
        if (coins < keys) return;
        if (flags == 1) {
            GameLogic.drawList(0, coins * (combo + 50), 240, false);
            isHorizontal = true;
        }
    }

    public static final void drawItemList(int x, int y, int mode, int style, int value, int extra) {
        boolean isMirrored = false;
        if ((style & 0x02) != 0) isMirrored = true;

        int drawY = y;
        int drawX = x;
        if ((mode & 0x02) == 2) {
            // Mode bit 0x02 centres the list vertically. Example: coins 5 and keys 4 give min 4,
            // so the first row moves up (4 - 1) * 25 = 75 px, which is half of three 50 px steps.
            drawY = y - ((coins < keys ? coins : keys) - 1) * 25;
        }

        drawY += scrollY;
        y = drawY;
        // Style bit 0x01 sizes rows from frame 8 of the button sprite and pads each row to a 50 px
        // pitch. Otherwise the rows use the font height with no gap.
        if ((style & 0x01) == 1) {
            timerTicks = buttons[14].sheet.frameHeight(8);
            boxWidth = buttons[14].sheet.frameWidth(8);
            barY = y - (timerTicks >> 1);
            barX = x - (boxWidth >> 1);
            barOffset = 50 - timerTicks;
        } else {
            boxWidth = buttons[14].sheet.frameWidth(8);
            barY = y - (combo >> 1);
            barX = x - (boxWidth >> 1);
            timerTicks = fontCache[24].getTotalHeight();
            barOffset = 0;
        }

        setClipMirrored(screenGraphics, 0, 0, 320, 240);

        for (int i = 0; i < coins; i++) {
            // The rows are rotated so that drawing starts at entry ammo. Example: ammo 2 and coins
            // 5 draw entries 2, 3, 4, 0, 1.
            int logicalIndex = (ammo + i) % coins;
            if ((style & 0x08) == 8) drawX = x;
            String label;
            if (logicalIndex >= 0) {
                if (currentMenu != null) {
                    // The low 28 bits hold the string id. The top bits mark disabled (sign bit),
                    // the 0x40000000 flag and the 0x20000000 alternate style.
                    int resourceId = menuFlags[logicalIndex] & 268435455;
                    if (resourceId == -1) {
                        label = "Error";
                    } else if (resourceId < -1) {
                        label = stringCache[-resourceId];
                    } else {
                        label = getString(resourceId);
                    }
                } else {
                    label = getString(0) + " " + (logicalIndex + 1);
                }

                if ((menuFlags[logicalIndex] & 268435455) == 75 && currentState == 6) {
                    label = "Conversations";
                }

                // The label keeps its case only with style 0x40 or the 0x40000000 flag; it is
                // upper-cased otherwise.
                if (!((style & 0x40) == 64 || (menuFlags[logicalIndex] & 1073741824) == 1073741824)) {
                    label = label.toUpperCase();
                }

                fontCache[24].setText(label, null);
                // setText leaves the measured width in Sprite.textWidth; it is read here to
                // place the marker left of the text.
                int textWidth = Sprite.textWidth;
                // The frame choice uses four-bit fields in value, each stored as frame + 1, with 0
                // meaning the default. Bits 16–19 apply to disabled rows, 24–27 to the highlighted
                // row, 20–23 to other rows, and 12–15 to 0x20000000 rows. Example: 0x30000 selects
                // frame 2.
                if ((menuFlags[logicalIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    if ((style & 0x02) == 2) {
                        fontCache[24].setPalette(isMirrored ? 8 : 2);
                    } else if ((value & 0xF0000) != 0) {
                        fontCache[24].setPalette(((value & 0xF0000) / 0x10000) - 1);
                    } else {
                        fontCache[24].setPalette(2);
                    }
                } else if (i + ammo == health) {
                    if ((menuFlags[logicalIndex] & 1073741824) == 1073741824) {
                        fontCache[24].setPalette(3);
                    } else if ((style & 0x02) == 2) {
                        fontCache[24].setPalette(isMirrored ? 6 : 7);
                    } else if ((menuFlags[logicalIndex] & 536870912) == 536870912) {
                        if ((value & 0xF000) != 0) {
                            fontCache[24].setPalette(((value & 0xF000) / 0x1000) - 1);
                        } else {
                            fontCache[24].setPalette(2);
                        }
                    } else if ((value & 0xF000000) != 0) {
                        fontCache[24].setPalette(((value & 0xF000000) / 0x1000000) - 1);
                    } else {
                        fontCache[25].setPalette(4);
                    }
                } else {
                    if ((menuFlags[logicalIndex] & 1073741824) == 1073741824) {
                        fontCache[24].setPalette(3);
                    } else if ((style & 0x02) == 2) {
                        fontCache[24].setPalette(isMirrored ? 8 : 9);
                    } else if ((menuFlags[logicalIndex] & 536870912) == 536870912) {
                        if ((value & 0xF000) != 0) {
                            fontCache[24].setPalette(((value & 0xF000) / 0x1000) - 1);
                        } else {
                            fontCache[24].setPalette(2);
                        }
                    } else if ((value & 0xF00000) != 0) {
                        fontCache[24].setPalette(((value & 0xF00000) / 0x100000) - 1);
                    } else {
                        fontCache[25].setPalette(4);
                    }
                }

                // Mode bit 0x10 moves the icons down by half of combo; the shift is undone before
                // the label is drawn.
                if ((mode & 0x10) == 16) {
                    y += combo >> 1;
                }

                if ((menuFlags[logicalIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    if ((style & 0x08) == 8) {
                        if ((mode & 0x01) == 1) {
                            fontCache[11].drawFrame(screenGraphics, 6, drawX - (textWidth >> 1) - 10, y, 0, 0, 0);
                        } else if ((mode & 0x04) == 4) {
                            drawX += 5;
                            fontCache[11].drawFrame(screenGraphics, 6, drawX, y, 0, 0, 0);
                            drawX += 10;
                        }
                    }
                } else if (i + ammo == health) {
                    if ((style & 0x01) == 1) {
                        if (buttons[39].isActive()) {
                            // The arrow buttons are centred on x 160 and placed from boxWidth and
                            // the row height. They are drawn directly while active, and otherwise
                            // repositioned and reset.
                            int buttonX = 160 - (boxWidth >> 1) - 11;
                            int buttonY = y - 9 - (2 + (timerTicks >> 1));
                            fontCache[22].drawFrame(screenGraphics, 14, buttonX, buttonY, 0, 0, 0);
                            buttonX = 160 + (boxWidth >> 1) - 66;
                            buttonY = y - 9 - (2 + (timerTicks >> 1));
                            fontCache[22].drawFrame(screenGraphics, 15, buttonX, buttonY, 0, 0, 0);
                        } else {
                            int buttonX = 160 - (boxWidth >> 1) - 11;
                            int buttonY = y - 9 - (2 + (timerTicks >> 1));
                            buttons[39].x = buttonX;
                            buttons[39].y = buttonY;
                            buttonX = 160 + (boxWidth >> 1) - 66;
                            buttonY = y - 9 - (2 + (timerTicks >> 1));
                            buttons[40].x = buttonX;
                            buttons[40].y = buttonY;
                            buttons[39].reset();
                            buttons[40].reset();
                        }
                    }

                    if ((style & 0x04) == 4) {
                        fontCache[11].drawFrame(screenGraphics, 60 + (animPhase << 1), drawX, y, 0, 0, 0);
                    }

                    if ((style & 0x10) == 16) {
                        // A single entry uses fixed frame 59; otherwise the frame follows
                        // animPhase in steps of two.
                        int frame = coins > 1 ? 60 + (animPhase << 1) : 59;
                        fontCache[11].drawFrame(screenGraphics, frame, 160, y, 0, 0, 0);
                    }

                    if ((style & 0x08) == 8) {
                        if ((mode & 0x01) == 1) {
                            int frame = (menuFlags[logicalIndex] & 536870912) == 536870912 ? 6 : 5;
                            fontCache[11].drawFrame(screenGraphics, frame, drawX - (textWidth >> 1) - 10, y, 0, 0, 0);
                        } else if ((mode & 0x04) == 4) {
                            drawX += 5;
                            int frame = (menuFlags[logicalIndex] & 536870912) == 536870912 ? 6 : 5;
                            fontCache[11].drawFrame(screenGraphics, frame, drawX, y, 0, 0, 0);
                            drawX += 10;
                        }
                    }
                } else {
                    if ((style & 0x01) == 1) {
                        int buttonX = 160 - (boxWidth >> 1) - 11;
                        int buttonY = y - 9 - (2 + (timerTicks >> 1));
                        fontCache[22].drawFrame(screenGraphics, 14, buttonX, buttonY, 0, 0, 0);
                        buttonX = 160 + (boxWidth >> 1) - 66;
                        buttonY = y - 9 - (2 + (timerTicks >> 1));
                        fontCache[22].drawFrame(screenGraphics, 15, buttonX, buttonY, 0, 0, 0);
                    }

                    if ((style & 0x08) == 8) {
                        if ((mode & 0x01) == 1) {
                            int frame = (menuFlags[logicalIndex] & 536870912) == 536870912 ? 6 : 5;
                            fontCache[11].drawFrame(screenGraphics, frame, drawX - (textWidth >> 1) - 10, y, 0, 0, 0);
                        } else if ((mode & 0x04) == 4) {
                            drawX += 5;
                            int frame = (menuFlags[logicalIndex] & 536870912) == 536870912 ? 6 : 5;
                            fontCache[11].drawFrame(screenGraphics, frame, drawX, y, 0, 0, 0);
                            drawX += 10;
                        }
                    }
                }

                // Entries carrying the 0x40000000 flag get a flag icon, except entry 66.
                if ((menuFlags[logicalIndex] & 1073741824) == 1073741824 && (menuFlags[logicalIndex] & 268435455) != 66) {
                    GameLogic.drawFlagIcon(screenGraphics, images[1], y - 8);
                }

                if ((mode & 0x10) == 16) {
                    y -= combo >> 1;
                }

                fontCache[25].drawText(screenGraphics, label,
                        drawX + (isMirrored ? 1 : 0), y + (isMirrored ? 1 : 0), mode);
            }

            // In mirrored style each entry is drawn twice: a shadow pass offset by one pixel, then the entry itself.
            if (isMirrored) {
                isMirrored = false;
                i--;
            } else {
                if ((style & 0x02) == 2) {
                    isMirrored = true;
                }

                // Rows always advance by 50 px, whatever the row height is.
                y += 50;
            }
        }

        // The clip is set again to the full 320×240 screen after the rows are drawn.
        setClipMirrored(screenGraphics, 0, 0, 320, 240);
        if ((style & 0x20) == 32) {
            return;
        }
    }

    /**
     * Hit-tests the pointer against option rows whose vertical bounds come from gridColumns, so
     * gridColumns needs one more entry than there are options. It returns the hit index, or -1
     * when textIds is null or nothing is hit.
     */
    public static int selectMenuOption(boolean hasCustomOptions) {
        if (textIds == null) return -1;
        // Custom option sets always have three rows; otherwise the row count comes from the
        // background list.
        int optionCount = hasCustomOptions ? 3 : conversation.getListCount();
        int selectedIndex = -1;
        isMenuOpen = false;
        if (isStateFirst() || isStateThird() || isStateSecond() || isStateFourth()) {
            // Fixed geometry for the option box: 270 px wide starting at x 30. The row height is
            // replaced below by the height of the wrapped text.
            timerTicks = 9;
            barX = 30;
            barY = 125;
            barOffset = 9;
            boxWidth = 270;

            for (int i = 0; i < optionCount; i++) {
                String text;
                if (textIds[i] == -1) {
                    text = "Error";
                } else if (textIds[i] < -1) {
                    int wordIndex = -textIds[i];
                    text = stringCache[wordIndex];
                } else {
                    text = getString(textIds[i]);
                }

                // Each option is wrapped to 280 px before it is measured, so multi-line options
                // set a taller timerTicks.
                text = ScriptEngine.wrapText(fontCache[23], text, 280);
                fontCache[23].setText(text, null);
                timerTicks = Sprite.lineHeight;
                // When the list has exactly one entry, 0 is returned on the first pass whatever
                // the pointer position.
                if (conversation.getListCount() == 1) {
                    if (isStateSecond()) {
                        isMenuOpen = true;
                    }

                    return 0;
                }

                if (pointerX > barX && pointerX < barX + boxWidth
                        && pointerY > gridColumns[i] && pointerY < gridColumns[i + 1]) {
                    selectedIndex = i;
                    if (isStateSecond()) {
                        isMenuOpen = true;
                    }

                    return selectedIndex;
                }
            }
        }

        return selectedIndex;
    }

/*
 * Holds the game's shared static state on a Canvas and supplies the drawing and control helpers
 * that act on it. Text ids resolve the same way throughout: -1 gives "Error", values below -1
 * index stringCache by their negation, and other values go to getString. Speech bubbles, modal
 * dialogs and menu boxes all draw through the shared screenGraphics with fonts from fontCache, so
 * both must be set before any drawing call. changeState moves the game between numbered states: it
 * first tears down the state held in effectIndex, then sets up the new one, and records the new state
 * last. playTrack starts music under an unlock table and a priority rule, and saveStringCache
 * writes the string slots to a record store.
 */

    /**
     * Resets the selection fields, wraps the label to 310 pixels with font 25 and lays it out so
     * the font's measurements reflect the wrapped title before isHorizontal is raised.
     */
    static void setLabel(String label) {
        gameType = 0;
        levelIndex = -1;
        currentLabel = label;
        title = fontCache[25].wrapText(currentLabel, 310);
        fontCache[25].setText(title, null);
        isHorizontal = true;
    }

    public static void showLabelAt(int id, int x, int y, int style, boolean flag) {
        showTextAt(id == -1 ? "Error" : id < -1 ? stringCache[-id] : getString(id), x, y, false, false, 0, style, false);
    }

    /**
     * Draws a speech bubble whose tail points at (x, y). Calls with negative y, negative x or x
     * above 320 draw nothing. Style 0 gives a plain white box, style 1 adds a tail frame, and
     * styles 2 and 3 use a tiled frame with a side tail. Any exception during layout or drawing
     * ends the call silently.
     */
    private static void showTextAt(String text, int x, int y, boolean flagA, boolean flagB, int extra, int style, boolean centered) {
        int styleCopy = style;
        int yCopy = y;
        int xCopy = x;
        String textCopy = text;
        String wrapped = "";
        if (yCopy >= 0 && xCopy >= 0 && xCopy <= 320) {
            int dx = 0;
            try {
                fontCache[23].setText(textCopy, null);
                // The box is the measured text width plus 12 pixels of padding. Text narrower than
                // 80 is padded out to 80, and text wider than 180 is rewrapped at 180 and measured
                // again, so the box never exceeds 192.
                int width = Sprite.textWidth + 12;
                int height = Sprite.lineHeight;
                if (width < 80) {
                    width = 80;
                    wrapped = textCopy;
                } else if (width > 180) {
                    wrapped = fontCache[23].wrapText(textCopy, 180);
                    fontCache[23].setText(wrapped, null);
                    width = Sprite.textWidth + 12;
                    height = Sprite.lineHeight;
                }
                // Centered bubbles are shifted by dx so that the box stays within x 0..230.
                // Clamping the top to y 10 also drops the tail by forcing style 0.
                if (centered) {
                    if (xCopy - (width >> 1) < 0) {
                        dx = -(xCopy - (width >> 1));
                    }
                    if (xCopy + (width >> 1) > 230) {
                        dx = 230 - (xCopy + (width >> 1));
                    }
                    if (yCopy - height < 10) {
                        yCopy = height + 10;
                        styleCopy = 0;
                    }
                } else {
                    dx = 0;
                    // Example: x 300 and width 100 give a half width of 50, and 350 passes 320, so
                    // dx = -(50 - 20 + 2) = -32 and the box spans 218..318. For styles 2 and 3 the
                    // shift moves x itself, so the side tail follows the box.
                    if (xCopy + (width >> 1) >= 320) {
                        dx = 0 - ((width >> 1) - (320 - xCopy) + 2);
                        if (styleCopy == 2 || styleCopy == 3) {
                            xCopy += dx;
                            dx = 0;
                        }
                    }
                    // A box that would cross the left edge is pushed right by the overlap plus 2;
                    // this adds to any right-edge shift already made.
                    if (xCopy - (width >> 1) <= 0) {
                        dx += (width >> 1) - xCopy + 2;
                    }
                }
                if (styleCopy != 2 && styleCopy != 3) {
                    if (yCopy - height < 5) {
                        yCopy = height + 5;
                    }
                    // The 15-pixel lift leaves room for the tail below the box; the extra 8 pixels
                    // of height pad the text vertically.
                    yCopy -= 15;
                    height += 8;
                    screenGraphics.setColor(16777215);
                    fillRoundRectAt(screenGraphics, xCopy - (width >> 1) + dx, yCopy - height, width, height, 16, 16);
                    screenGraphics.setColor(0);
                    int bgY = yCopy - height;
                    int bgX = xCopy - (width >> 1) + dx;
                    screenGraphics.drawRoundRect(screenHeight2 - bgY - height, bgX, height, width, 16, 16);
                } else {
                    // The tiled frame uses frame 69's width as the tile size for every edge. It
                    // draws the top row with corners, fills the interior white, then draws the
                    // left column, the bottom row with corners and the right column, in that
                    // order.
                    int tileSize = fontCache[11].frameWidth(69);
                    int bgX = xCopy - (width >> 1) + dx;
                    int lastX = 0;
                    if (yCopy - (tileSize + height) < 5) {
                        yCopy = tileSize + height + 5;
                    }
                    yCopy -= 15;
                    fontCache[11].drawFrame(screenGraphics, 69, bgX - tileSize, yCopy - (tileSize + height), 0, 0, 0);
                    // The tiles step until they reach the padded width, so lastX marks the final
                    // tile start. The right-hand edge and corners are placed one tile past it, and
                    // the frame can therefore run up to one tile wider than width.
                    for (int step = bgX; step < bgX + width; step += tileSize) {
                        fontCache[11].drawFrame(screenGraphics, 70, step, yCopy - (tileSize + height), 0, 0, 0);
                        lastX = step;
                    }
                    fontCache[11].drawFrame(screenGraphics, 71, lastX + tileSize, yCopy - (tileSize + height), 0, 0, 0);
                    screenGraphics.setColor(16777215);
                    fillRectMirrored(screenGraphics, bgX, yCopy - height, lastX - bgX + tileSize, height);
                    for (int rowYTop = yCopy - height; rowYTop < yCopy; rowYTop += tileSize) {
                        fontCache[11].drawFrame(screenGraphics, 76, bgX - tileSize, rowYTop, 0, 0, 0);
                    }
                    fontCache[11].drawFrame(screenGraphics, 75, bgX - tileSize, yCopy, 0, 0, 0);
                    for (int startX = bgX; startX < bgX + width; startX += tileSize) {
                        fontCache[11].drawFrame(screenGraphics, 74, startX, yCopy, 0, 0, 0);
                    }
                    fontCache[11].drawFrame(screenGraphics, 73, lastX + tileSize, yCopy, 0, 0, 0);
                    for (int rowX2 = yCopy - height; rowX2 < yCopy; rowX2 += tileSize) {
                        fontCache[11].drawFrame(screenGraphics, 72, lastX + tileSize, rowX2, 0, 0, 0);
                    }
                }
                if (styleCopy == 2 && styleCopy == 2 && 0 + (xCopy - 8) + (width >> 1) < xCopy) {
                    styleCopy = 3;
                }
                // Style 1 places tail frame 36 20 pixels left of x. When that would land at 40 or
                // less, the frame is drawn at x + 20 with the flip flag set instead.
                if (styleCopy == 1) {
                    if (xCopy - 20 <= 40) {
                        fontCache[11].drawFrame(screenGraphics, 36, xCopy - -20, yCopy - 1, 1, 0, 0);
                    } else {
                        fontCache[11].drawFrame(screenGraphics, 36, xCopy - 20, yCopy - 1, 0, 0, 0);
                    }
                } else if (styleCopy == 2) {
                    // Styles 2 and 3 hang frame 67 or 68 below the box. Its right edge sits 8
                    // pixels inside the box's right side, and it is lowered by half a tile.
                    int glyphW = fontCache[11].frameWidth(67);
                    int tileH = fontCache[11].frameWidth(69);
                    fontCache[11].drawFrame(screenGraphics, 67, 0 + (xCopy - 8 + (width >> 1) - glyphW), yCopy + (tileH >> 1), 0, 0, 0);
                } else if (styleCopy == 3) {
                    int glyphW = fontCache[11].frameWidth(68);
                    int tileH = fontCache[11].frameWidth(69);
                    fontCache[11].drawFrame(screenGraphics, 68, 0 + (xCopy - 8 + (width >> 1) - glyphW), yCopy + (tileH >> 1), 0, 0, 0);
                }
                // Text that measured between 80 and 180 wide was never wrapped, so the original
                // text is drawn.
                if (wrapped == "") {
                    wrapped = textCopy;
                }
                // Anchor 3 is HCENTER|VCENTER, which centres the text on the box middle, shifted
                // by the same dx as the box.
                LevelRenderer.drawText(23, 0, wrapped, xCopy + dx, yCopy - (height >> 1), 3);
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    public static void setOverlayColor(int alpha, int red, int green, int blue) {
        isFadingOut = true;
        if (alpha == 0) {
            // half-transparent dark grey
            fadeFrom = -2144325584;
            return;
        }
        // Each channel is masked to 8 bits before packing. For example, (128, 255, 0, 0) gives
        // 0x80FF0000, and a red of 300 keeps only 44.
        fadeFrom = (alpha & 0xff) << 24 | (red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff;
    }

    /**
     * The x argument is passed on as the title id, y as the value-line offset and style as the
     * button index, with no button labels.
     */
    public static void showDialogById(int id, int x, int y, int style) {
        showTextWithId(id == -1 ? "Error" : id < -1 ? stringCache[-id] : getString(id), x, null, null, y, style);
    }

    /**
     * A dialog with both button labels, no title (-1), no value line and no button sprite.
     */
    public static void fillPlaceholder(String message, String rightLabel, String leftLabel) {
        showTextWithId(message, -1, rightLabel, leftLabel, -1, -1);
    }

    public static void showTextWithId(String message, int id, String rightLabel, String leftLabel, int x, int y) {
        String title = null;
        // -1 means no title, so the frame draws no heading.
        if (id != -1) {
            title = id == -1 ? "Error" : id < -1 ? stringCache[-id] : getString(id);
        }
        showDialog(message, title, rightLabel, leftLabel, x, y);
    }

    public static void showPair(String message, String title) {
        showDialog(message, title, null, null, -1, -1);
    }

    /**
     * The frame is drawn first so that the message, the optional value line and the optional
     * button sit on top of it. The message is wrapped at 203 pixels and drawn from (59, 82) with
     * anchor TOP|LEFT.
     */
    private static void showDialog(String message, String title, String rightLabel, String leftLabel, int x, int y) {
        String rightCopy = rightLabel;
        drawDialogFrame(title, rightLabel, leftLabel, false);
        LevelRenderer.drawText(23, 0, fontCache[23].wrapText(message, 203), 59, 82, 20);
        // The value line reads string id x + 258, so x = 2 shows string 260, prefixed by string
        // 443.
        if (x >= 0) {
            int slot;
            String valueText = (slot = x + 258) == -1 ? "Error" : slot < -1 ? stringCache[-slot] : getString(slot);
            LevelRenderer.drawText(23, 2, new StringBuffer().append(getString(443)).append(valueText).toString(), 66, 132, 20);
        }
        int buttonIndex = y;
        // Only button index 0 draws anything: animation 21 of buttons[36] at (160, 175) plus frame
        // 17 at (130, 175). The sprite is switched to font 11 only when it differs, so the
        // animation is not reset on every frame.
        if (y >= 0 && buttons[36] != null) {
            if (buttonIndex == 0) {
                if (buttons[36].sheet != fontCache[11]) {
                    buttons[36].setSprite(fontCache[11]);
                }
                buttons[36].setAnim(21, -1);
                Sprite2 button;
                (button = buttons[36]).x = 160;
                button.y = 175;
                buttons[36].render();
                Graphics gfx;
                fontCache[11].drawFrame(gfx = screenGraphics, 17, 130, 175, 0, 0, 0);
                return;
            }
            return;
        }
    }

    /**
     * Each colour has a darker variant used while the pointer is held. With neither button label
     * the panel is 159 tall and its body 125; with either label they are 160 and 102. The flag
     * adds 25 to both.
     */
    static void drawDialogFrame(String title, String rightLabel, String leftLabel, boolean flag) {
        screenGraphics.setColor(3872801);
        if (isActiveState()) {
            screenGraphics.setColor(1327897);
        }
        if (((rightLabel == null ? 1 : 0) & (leftLabel == null ? 1 : 0)) != 0) {
            fillRectMirrored(screenGraphics, 49, 35, 222, 30 + (flag ? 25 : 0) + 129);
        } else {
            fillRectMirrored(screenGraphics, 49, 35, 222, 50 + (flag ? 25 : 0) + 110);
        }
        screenGraphics.setColor(5908531);
        if (isActiveState()) {
            screenGraphics.setColor(3107391);
        }
        // The 178-wide fill is fully covered by the 218-wide title bar drawn after it with the
        // same colour.
        fillRectMirrored(screenGraphics, 51, 37, 178, 26);
        fillRectMirrored(screenGraphics, 51, 37, 218, 26);
        screenGraphics.setColor(15520197);
        if (isActiveState()) {
            screenGraphics.setColor(13238271);
        }
        if (((rightLabel == null ? 1 : 0) & (leftLabel == null ? 1 : 0)) != 0) {
            fillRectMirrored(screenGraphics, 51, 67, 218, 86 + (flag ? 25 : 0) + 39);
        } else {
            fillRectMirrored(screenGraphics, 51, 67, 218, 86 + (flag ? 25 : 0) + 16);
        }
        if (rightLabel != null) {
            screenGraphics.setColor(5908531);
            if (isActiveState()) {
                screenGraphics.setColor(3107391);
            }
            // Each button turns highlight-coloured while the pointer hovers over it, and darker
            // again while it is pressed. The label is centred 26 pixels in, with anchor
            // TOP|HCENTER.
            if (isInRegion(203, 173, 51, 20)) {
                screenGraphics.setColor(15520197);
                if (isActiveState()) {
                    screenGraphics.setColor(37712);
                }
            }
            fillRectMirrored(screenGraphics, 203, 173, 51, 20);
            LevelRenderer.drawText(23, 4, rightLabel, 229, 177, 17);
        }
        if (leftLabel != null) {
            screenGraphics.setColor(5908531);
            if (isActiveState()) {
                screenGraphics.setColor(3107391);
            }
            if (isInRegion(65, 173, 51, 20)) {
                screenGraphics.setColor(15520197);
                if (isActiveState()) {
                    screenGraphics.setColor(37712);
                }
            }
            fillRectMirrored(screenGraphics, 65, 173, 51, 20);
            LevelRenderer.drawText(23, 4, leftLabel, 91, 177, 17);
        }
        // Dialogs without buttons get a black 12-pixel strip at the bottom. Prompt string 439
        // blinks there, toggling every 512 ms via bit 0x200 of the clock, and is drawn twice one
        // pixel apart to give a shadow.
        if (((rightLabel == null ? 1 : 0) & (leftLabel == null ? 1 : 0)) != 0) {
            screenGraphics.setColor(0);
            fillRectMirrored(screenGraphics, 0, 228, 320, 12);
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                LevelRenderer.drawText(23, 0, getString(439), (screenWidth2 >> 1) + 1, 230, 17);
                LevelRenderer.drawText(23, 4, getString(439), screenWidth2 >> 1, 229, 17);
            }
        }
        if (title != null) {
            fontCache[25].setPalette(4);
            fontCache[25].drawText(screenGraphics, title.toUpperCase(), 160, 45, 17);
        }
    }

    /**
     * Slots 0 and 1 are never handed out. The first null or empty slot from 2 up is filled, and
     * its negated index is returned, so slot 7 yields -7, which the text helpers read back as
     * stringCache[7]. With no free slot nothing is written and -299 is returned.
     */
    public static int addEntry(String text) {
        for (int index = 2; index < 300; index++) {
            if (stringCache[index] == null || stringCache[index].compareTo("") == 0) {
                stringCache[index] = text;
                return -index;
            }
        }
        return -299;
    }

    /**
     * The store is deleted and rebuilt on every save, so record order matches slot order. Writing
     * stops at the first null slot, so entries after a gap are not saved, while empty strings are.
     * Any store error ends the save silently.
     */
    public static void saveStringCache() {
        try {
            if (stringCache == null) {
                return;
            }
            try {
                RecordStore.deleteRecordStore("VAMP23ST");
            } catch (RecordStoreException ex) {}
            RecordStore store;
            int index;
            try {
                store = RecordStore.openRecordStore("VAMP23ST", true);
                index = 0;
            } catch (RecordStoreException ex) {
                return;
            }
            try {
                for (; index < stringCache.length && stringCache[index] != null; index++) {
                    // getBytes uses the platform default encoding, so loading must decode with the
                    // same default.
                    byte[] bytes = stringCache[index].getBytes();
                    store.addRecord(bytes, 0, bytes.length);
                }
            } catch (RecordStoreNotOpenException ex) {
                return;
            } catch (RecordStoreException ex) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException closeEx) {}
                return;
            }
            try {
                store.closeRecordStore();
                return;
            } catch (RecordStoreNotOpenException ex) {
                return;
            }
        } catch (RecordStoreException ex) {
            return;
        }
    }

    public static void drawString(int fontIndex, int color, String text, int x, int y, int anchor, boolean flag) {
        // Font 25 only has upper-case output here, so text for it is upper-cased before drawing.
        if (fontIndex == 25) {
            text = text.toUpperCase();
        }
        fontCache[fontIndex].setPalette(color);
        // The marker branch runs only when the text contains a backslash followed by "[" and the
        // font has a positive width for U+FFFD. That width is scaled by 256 before the test.
        int markerIndex = text != null ? text.indexOf("\\[") : -1;
        int markerWidth = fontCache[fontIndex].charWidth('\ufffd') << 8;
        if (markerIndex != -1 && markerWidth > 0) {
            Sprite font = fontCache[fontIndex];
            String textCopy = text;
            if (font == fontCache[25]) {
                textCopy = textCopy.toUpperCase();
            }
            if (textCopy != null && !textCopy.equals("")) {
                font.drawText(screenGraphics, textCopy, x, y, anchor);
            }
            return;
        }
        fontCache[fontIndex].drawText(screenGraphics, text, x, y, anchor);
    }

    /**
     * Mode 1 fills with colour 3, or colour 0 when flagA or autoSelect is set; every other mode
     * uses colour 1.
     */
    public static int menuOffset(int menuMode, int menuHeight, int startY, boolean flagA, boolean flagB) {
        int colorIndex;
        if (menuMode != 0 && menuMode == 1) {
            if (flagA) {
                colorIndex = 0;
            } else {
                colorIndex = 3;
            }
            if (autoSelect) {
                colorIndex = 0;
            }
        } else {
            colorIndex = 1;
        }
        return menuOffsetEx(menuMode, menuHeight, startY, 0, colorIndex, flagA);
    }

    /**
     * Modes 0 and 1 get flagB true. The startX argument is not forwarded, so the box is always
     * drawn from x 0.
     */
    public static int menuOffsetEx(int menuMode, int menuHeight, int startY, int startX, int colorIndex, boolean flagA) {
        boolean flagB = false;
        if (menuMode == 0 || menuMode == 1) {
            flagB = true;
        }
        return drawMenuBox(menuMode, menuHeight, startY, 0, colorIndex, flagA, flagB);
    }

    /**
     * With a backdrop, font 14's frame 4 caps the top and frame 6 the bottom, and frame 5 repeats
     * in between. Otherwise a rounded box 240 wide at x 40 is filled with colors[colorIndex], so
     * colorIndex must be 0..7.
     */
    public static int drawMenuBox(int menuMode, int menuHeight, int startY, int startX, int colorIndex, boolean drawBackdrop, boolean flagB) {
        int[] colors = {16777215, 16414891, 16490355, 7981050, 9731967, 14188705, 15971990, 7848694};
        int[] zeros = {0, 0, 0, 0, 0, 0, 0, 0};
        if (drawBackdrop) {
            setClipMirrored(screenGraphics, 0, 0, 320, 240);
            fontCache[14].setPalette(0);
            int centerX = startX + 160;
            fontCache[14].drawFrame(screenGraphics, 4, centerX, startY, 0, 0, 0);
            int bodyTop = startY + fontCache[14].frameHeight(4);
            // The body is the menu height minus both cap heights. For example, height 100 with
            // 10-pixel caps leaves an 80-pixel body.
            int bodyHeight = menuHeight - fontCache[14].frameHeight(4) - fontCache[14].frameHeight(6);
            fontCache[14].drawFrame(screenGraphics, 6, centerX, bodyTop + bodyHeight, 0, 0, 0);
            int rowStep = fontCache[14].frameHeight(5);
            // Middle tiles are clipped to the body, so a partial last tile is cut. A 30-pixel
            // frame 5 over an 80-pixel body draws 3 tiles covering 90, and the clip trims the last
            // 10. The full-screen clip is restored afterwards.
            setClipMirrored(screenGraphics, 0, bodyTop, 320, bodyHeight);
            for (int rowIndex = rowStep; rowIndex < bodyHeight + rowStep; rowIndex += rowStep) {
                fontCache[14].drawFrame(screenGraphics, 5, centerX, bodyTop, 0, 0, 0);
                bodyTop += rowStep;
            }
            setClipMirrored(screenGraphics, 0, 0, 320, 240);
        } else {
            int colorValue = colors[colorIndex];
            screenGraphics.setColor(colorValue);
            fillRoundRectAt(screenGraphics, 40, startY, 240, menuHeight, 10, 10);
            screenGraphics.setColor(16711680);
            drawRectAt(screenGraphics, 0, 0, 0, 0);
        }
        // Always startX + 52 (160 + 15 - 120 - 3), so 52 when startX is 0.
        return startX + 160 + 15 - 120 - 3;
    }

    public static void playTrack(int track) {
        // Negative tracks and tracks not yet unlocked are ignored.
        if (!(track < 0 ? false : unlocked[track])) {
            return;
        }
        // Requires hasEntered. Nothing happens when the same track is already started (state 400).
        // A different started track is replaced only if its classifyKey is at least the new
        // track's, so a lower-keyed track keeps playing.
        if (hasEntered && (MusicPlayer.player == null || MusicPlayer.currentTrack != track || MusicPlayer.player.getState() != 400)
                && (MusicPlayer.player == null || MusicPlayer.player.getState() != 400 || GameStateController.classifyKey(MusicPlayer.currentTrack) >= GameStateController.classifyKey(track))) {
            // hasConnection is raised only when a started track is being cut off while isAutoPlay
            // is set.
            if (MusicPlayer.player != null && MusicPlayer.player.getState() == 400 && isAutoPlay) {
                hasConnection = true;
            }
            MusicPlayer.stopPlayback();
            try {
                // The shared stream is rewound so that a replay starts from its beginning. The
                // content type comes from the track's sample id. On failure the old track stays
                // stopped and currentTrack is not updated.
                MusicPlayer.streams[track].reset();
                (MusicPlayer.player = Manager.createPlayer(MusicPlayer.streams[track], getTableString(MusicPlayer.sampleIds[track]))).start();
                MusicPlayer.currentTrack = track;
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    public static void stopMusic() {
        MusicPlayer.stopPlayback();
    }

    /**
     * Teardown of the old state runs first, then setup of the new one. effectIndex is written only
     * at the end, so every comparison against it above sees the previous state.
     */
    public static final void changeState(int newState) {
        if (newState != 3 && effectIndex != newState) {
            effectX = effectIndex;
        }
        if (effectIndex == 0) {
            if (newState == 0) {
                // Positions are stored scaled by 256, so the cached path coordinates are shifted
                // left by 8.
                player.posX = Actor.pathCursor << 8;
                player.posY = Actor.sortKeyCache << 8;
            }
        } else if (effectIndex == 7) {
            autoSelect = false;
            cameraMaxX = 0;
            if (spawnX > spawnY) {
                bulletX++;
            } else {
                bulletX--;
            }
            if (Actor.counterB >= 0) {
                bulletY++;
            } else {
                bulletY--;
            }
            conversation = null;
            labels = null;
            gridLayout = null;
        }
        if (newState == 0) {
            GameStateController.setMode(2);
            if (player.type == 5) {
                Actor.applyPhaseAnim(player.sprite);
            }
        } else if (newState != 6) {
            if (newState == 1) {
                Menu.setSoftKeys(-2, -1, false);
                backKeyDown = false;
                if (effectIndex == 2) {
                    isComboActive = true;
                } else {
                    isComboActive = false;
                }
                if (cameraMaxX == 0) {
                    cameraMaxX = 3;
                }
                if (cameraMaxX == 3 && speaker != null) {
                    buttons[1].setAnim(directionOffsets[cameraMaxX][speaker.getTimerValue()], 1);
                }
                fontCache[23].setPalette(0);
                // A null message is laid out as an empty string, so the line count and animFrames
                // are still filled.
                if (messageText != null) {
                    fontCache[23].layoutLines(messageText, cursorColumn, false);
                } else {
                    fontCache[23].layoutLines("", cursorColumn, false);
                }
                try {
                    wrapLines(Sprite.wrapBuffer, animFrames, 1000);
                } catch (Exception ex) {
                    new StringBuffer().append("TextWrap: ").append(ex.toString());
                }
                // lastFrameTime is lines per 100 units of line height. Example: ascent 12 and
                // descent 3 give 100 / 15 = 6. With animFrames[0] = 20, gameTicks = 19 / 6 + 1 =
                // 4, a ceiling division.
                lastFrameTime = 100 / (fontCache[23].getAscent() + fontCache[23].getDescent());
                gameTicks = (animFrames[0] - 1) / lastFrameTime + 1;
                idleTicks = 0;
                GameStateController.setMode(3);
            } else if (newState == 7) {
                Menu.setSoftKeys(-2, -1, false);
                backKeyDown = false;
                // gridColumns survives between levels and is created only once, while labels and
                // the grid are rebuilt for every entry into state 7.
                if (gridColumns == null) {
                    gridColumns = new int[4];
                }
                labels = new String[10];
                gridLayout = new int[10][2];
                fadeTo = -2144325584;
                cameraMaxX = 3;
                buttons[1].setAnim(directionOffsets[cameraMaxX][player.getTimerValue()], 1);
                Actor.resetScores();
                (conversation = conversations[conversationIndex]).moveTo(conversationRegion);
                // The loaded conversation's first counter is seeded with Actor.bulletCount before
                // the level counters below are reset.
                conversation.counters[0] = Actor.bulletCount;
                itemCount = 3;
                autoSelect = false;
                isCheckpointReached = false;
                checkpointIndex = 0;
                spawnX = 0;
                spawnY = 0;
                exitX = 0;
                anchorX = 0;
                anchorY = 0;
                flashTimer = 0;
                bulletCount = conversation.getSlotValue(18);
                particleCount = -1;
                Actor.counterB = 0;
                int levelType;
                // The transition comes from slot 23 (default 0). Types 6 and 14 always use
                // transition 5. Type 3 uses 5 for character 5, otherwise 4. Type 4 uses 5 only for
                // character 6 with aliveCount 28, otherwise 4. Type 1 uses 5 for character 8,
                // otherwise 3. All other types use 3.
                if ((levelType = conversation.getSlotOrDefault(23, 0)) == 3) {
                    if (characterIndex == 5) {
                        GameStateController.queueScreen(5, false);
                    } else {
                        GameStateController.queueScreen(4, false);
                    }
                } else if (levelType == 4) {
                    if (characterIndex == 6 && aliveCount == 28) {
                        GameStateController.queueScreen(5, false);
                    } else {
                        GameStateController.queueScreen(4, false);
                    }
                } else if (levelType == 6) {
                    GameStateController.queueScreen(5, false);
                } else if (levelType == 1) {
                    if (characterIndex == 8) {
                        GameStateController.queueScreen(5, false);
                    } else {
                        GameStateController.queueScreen(3, false);
                    }
                } else if (levelType == 14) {
                    GameStateController.queueScreen(5, false);
                } else {
                    GameStateController.queueScreen(3, false);
                }
                GameStateController.setMode(4);
                GameLogic.resetCounters();
                isBlinking = true;
            }
        }
        // These resets run for every state, including 6 and any id without a setup branch.
        accumulatedTime = 0;
        effectIndex = newState;
        clearKeys();
    }

/*
 * Keeps the program's shared static state on a Canvas and turns touch events into a small
 * gameState machine. pointerPressed, pointerDragged and pointerReleased rotate the raw
 * coordinates, pass them to Flags and call setState. updateState then moves the state on once per
 * tick, so region, swipe and drag queries see a stable value. Other helpers draw clipped tile
 * areas from layer 0 of Sprite2, create label actors, parse script bytes into the shared
 * scriptBytes, scriptLengths and scriptOffsets tables, step through those scripts on confirm input,
 * and run the menu actions in handleAction. Nearly every method reads or writes these static
 * fields, so the order of calls matters.
 */

    public static final String fillPlaceholder(final String text, final String fill, final boolean centered)
    {
        // Looks for the two-character marker backslash-asterisk. Only the first occurrence is
        // replaced, and text without it comes back unchanged. Example: "Hi \*!" with fill "Bob"
        // gives "Hi \3Bob\0!", with the fill wrapped in the \3 and \0 sequences.
        int markerIndex;
        if ((markerIndex = text.indexOf("\\*")) == -1)
            return text;

        final String before = text.substring(0, markerIndex);
        final String after = text.substring(markerIndex + 2);
        String filled = fill;

        // Only an empty fill is padded: missing is 10, which gives five '=' on each side, so the
        // marker becomes ten '=' characters. Any non-empty fill is used as given.
        if (filled.length() < 1)
        {
            final int missing = 10 - filled.length();
            final int leftPad = missing / 2;
            final int rightPad = (missing + 1) / 2;
            for (int k = 0; k < leftPad; k++)
                filled = "=" + filled;

            for (int k = 0; k < rightPad; k++)
                filled = filled + "=";
        }

        return before + "\\3" + filled + "\\0" + after;
    }

    private static void splitNibbles(final byte[] data)
    {
        // The output holds two entries per input byte, high nibble first. The & 0xf masks undo
        // sign extension, so the byte 0xA7 yields 10 and then 7.
        nibbleBuffer = new byte[data.length << 1];
        int outIndex = 0;

        for (int i = 0; i < data.length; i++)
        {
            nibbleBuffer[outIndex++] = (byte)(data[i] >> 4 & 0xf);
            nibbleBuffer[outIndex++] = (byte)(data[i] & 0xf);
        }
    }

    public static boolean drawTileArea(final int left, final int top, final int right, final int bottom, final boolean checkActors)
    {
        // Layer 0's scroll offsets turn screen pixels into layer pixels. Dividing by 16 gives tile
        // indices, and each corner is then clamped to 0..layerSizes[0][2]-1 columns and
        // 0..layerSizes[0][3]-1 rows.
        final int offsetX = Sprite2.layerSizes[0][13];
        final int offsetY = Sprite2.getScrollY();

        int tileLeft = (left + offsetX) / 16;
        int tileTop = (top + offsetY) / 16;
        int tileRight = (right + offsetX) / 16;
        int tileBottom = (bottom + offsetY) / 16;
        // Clamp the tile coordinates into the layer bounds
        int minCol = 0 > (tileLeft > Sprite2.layerSizes[0][2] - 1 ? Sprite2.layerSizes[0][2] - 1 : tileLeft) ? 0 : (tileLeft > Sprite2.layerSizes[0][2] - 1 ? Sprite2.layerSizes[0][2] - 1 : tileLeft);
        int minRow = 0 > (tileTop > Sprite2.layerSizes[0][3] - 1 ? Sprite2.layerSizes[0][3] - 1 : tileTop) ? 0 : (tileTop > Sprite2.layerSizes[0][3] - 1 ? Sprite2.layerSizes[0][3] - 1 : tileTop);
        int maxCol = 0 > (tileRight > Sprite2.layerSizes[0][2] - 1 ? Sprite2.layerSizes[0][2] - 1 : tileRight) ? 0 : (tileRight > Sprite2.layerSizes[0][2] - 1 ? Sprite2.layerSizes[0][2] - 1 : tileRight);
        int maxRow = 0 > (tileBottom > Sprite2.layerSizes[0][3] - 1 ? Sprite2.layerSizes[0][3] - 1 : tileBottom) ? 0 : (tileBottom > Sprite2.layerSizes[0][3] - 1 ? Sprite2.layerSizes[0][3] - 1 : tileBottom);
        // Tiles are stored row-major, so tile (col, row) sits at col + row * rowStride in
        // flagMap.
        final int rowStride = Sprite2.layerSizes[0][2];

        // With checkActors the area is narrowed to the first type-20 actor in slot list 1 whose
        // clamped tile box overlaps it and whose bottom row is not above the area's bottom row. If
        // no actor qualifies, nothing is drawn and false is returned.
        if (checkActors)
        {
            Actor actor;
            for (actor = Actor.actorSlots[1]; actor != null; actor = actor.nextActor)
            {
                if (actor.type != 20)
                    continue;

                tileLeft = (left + offsetX) / 16;
                tileTop = (top + offsetY) / 16;
                tileRight = (right + offsetX) / 16;
                tileBottom = (bottom + offsetY) / 16;
                minCol = 0 > (tileLeft > Sprite2.layerSizes[0][2] - 1 ? Sprite2.layerSizes[0][2] - 1 : tileLeft) ? 0 : (tileLeft > Sprite2.layerSizes[0][2] - 1 ? Sprite2.layerSizes[0][2] - 1 : tileLeft);
                minRow = 0 > (tileTop > Sprite2.layerSizes[0][3] - 1 ? Sprite2.layerSizes[0][3] - 1 : tileTop) ? 0 : (tileTop > Sprite2.layerSizes[0][3] - 1 ? Sprite2.layerSizes[0][3] - 1 : tileTop);
                maxCol = 0 > (tileRight > Sprite2.layerSizes[0][2] - 1 ? Sprite2.layerSizes[0][2] - 1 : tileRight) ? 0 : (tileRight > Sprite2.layerSizes[0][2] - 1 ? Sprite2.layerSizes[0][2] - 1 : tileRight);
                maxRow = 0 > (tileBottom > Sprite2.layerSizes[0][3] - 1 ? Sprite2.layerSizes[0][3] - 1 : tileBottom) ? 0 : (tileBottom > Sprite2.layerSizes[0][3] - 1 ? Sprite2.layerSizes[0][3] - 1 : tileBottom);

                // The actor box spans screenX..screenX+state[0] and screenY..screenY+state[1] in
                // pixels, and is turned into clamped tiles the same way as the area.
                final int actorLeftTile = (actor.screenX + offsetX) / 16;
                final int actorTopTile = (actor.screenY + offsetY) / 16;
                final int actorRightTile = (actor.screenX + actor.state[0] + offsetX) / 16;
                final int actorBottomTile = (actor.screenY + actor.state[1] + offsetY) / 16;

                final int actorLeft = 0 > (actorLeftTile > Sprite2.layerSizes[0][2] - 1 ? Sprite2.layerSizes[0][2] - 1 : actorLeftTile) ? 0 : (actorLeftTile > Sprite2.layerSizes[0][2] - 1 ? Sprite2.layerSizes[0][2] - 1 : actorLeftTile);
                final int actorTop = 0 > (actorTopTile > Sprite2.layerSizes[0][3] - 1 ? Sprite2.layerSizes[0][3] - 1 : actorTopTile) ? 0 : (actorTopTile > Sprite2.layerSizes[0][3] - 1 ? Sprite2.layerSizes[0][3] - 1 : actorTopTile);
                final int actorRight = 0 > (actorRightTile > Sprite2.layerSizes[0][2] - 1 ? Sprite2.layerSizes[0][2] - 1 : actorRightTile) ? 0 : (actorRightTile > Sprite2.layerSizes[0][2] - 1 ? Sprite2.layerSizes[0][2] - 1 : actorRightTile);
                final int actorBottom = 0 > (actorBottomTile > Sprite2.layerSizes[0][3] - 1 ? Sprite2.layerSizes[0][3] - 1 : actorBottomTile) ? 0 : (actorBottomTile > Sprite2.layerSizes[0][3] - 1 ? Sprite2.layerSizes[0][3] - 1 : actorBottomTile);

                if (minCol > actorRight || maxCol < actorLeft || minRow > actorBottom || maxRow < actorTop || maxRow > actorBottom)
                    continue;

                // Takes the intersection of the two boxes; for example, area columns 2..9 and
                // actor columns 5..12 leave columns 5..9.
                minCol = ((minCol > actorLeft) ? minCol : actorLeft);
                maxCol = ((maxCol < actorRight) ? maxCol : actorRight);
                minRow = ((minRow > actorTop) ? minRow : actorTop);
                maxRow = ((maxRow < actorBottom) ? maxRow : actorBottom);
                break;
            }

            if (actor == null)
                return false;
        }

        boolean bottomDrawn = false;

        // minRow doubles as the row cursor, so after the loop it no longer holds the starting row.
        for (; minRow <= maxRow; minRow++)
        {
            int index = minCol + minRow * rowStride;

            for (int col = minCol; col <= maxCol; col++)
            {
                int extraX = 0;
                int extraY = 0;
                int flags;
                // Flag bit 1 moves the draw position 16 pixels right and bit 2 moves it 16 pixels
                // down; the flags are also passed on to draw.
                if (((flags = Sprite2.getTileFlags(0, col, minRow)) & 1) != 0) {
                    extraX = 16;
                }

                if ((flags & 2) != 0) {
                    extraY = 16;
                }

                if (index > flagMap.length) {
                    return false;
                }

                // Without checkActors, only tiles whose flagMap entry has bit 8 set are drawn;
                // with it, every tile in the narrowed area is drawn. The result is true only when
                // at least one tile of the last row was drawn.
                if ((flagMap[index] & 8) != 0 || checkActors)
                {
                    if (minRow == maxRow)
                        bottomDrawn = true;

                    try
                    {
                        // Column col maps to pixel col*16 minus the scroll; for example, column 3
                        // with offsetX 20 lands at x 28 before any flag shift.
                        currentTileset.drawFrame(screenGraphics, Sprite2.getTileId(0, col, minRow), (col << 4) - offsetX + extraX, (minRow << 4) - offsetY + extraY, flags, 0, 0);
                    }
                    catch (Exception e)
                    {
                    }
                }

                // index advances with col, so it stays equal to col + row * rowStride.
                index++;
            }
        }

        return bottomDrawn;
    }

    public static void showNotice(final int kind, final int x, final int y, final int code)
    {
        // Row 1 of tileMap is the notice record: [0] x, [1] y, [2] code, [3] set to 3, [4]
        // Sprite.width plus 8, [5] 0 and [6] 1.
        tileMap[1][3] = 3;
        tileMap[1][0] = x;
        tileMap[1][1] = y;
        tileMap[1][2] = code;
        // Code -1 gives "Error". Codes below -1 index stringCache by their size, so -3 reads
        // entry 3. All other codes go through getString.
        String text = code == -1 ? "Error" : (code < -1 ? stringCache[-code] : getString(code));
        fontCache[23].setText(text, null);
        tileMap[1][6] = 1;
        tileMap[1][4] = Sprite.textWidth + 8;
        tileMap[1][5] = 0;
        // x moves right by half of [4]; a width of 40 gives 48 in [4], so x grows by 24.
        tileMap[1][0] += tileMap[1][4] >> 1;
    }

    public static void updateState()
    {
        // Called once per tick. State 1 becomes 4 through setState, 2 becomes 0, 5 becomes 2
        // directly, and 0, 3 and 4 stay. A press and release within one tick therefore run 1, 5,
        // 2, 0, so the release still shows as 2 for one tick.
        if (gameState != 0)
        {
            if (gameState == 1)
                setState(4);
            else if (gameState == 2)
                setState(0);
            else if (gameState != 3)
            {
                if (gameState == 5)
                    gameState = 2;
            }
        }
    }

    public static int getState()
    {
        return gameState;
    }

    static void setState(int newState)
    {
        // From 1, a request for 2 becomes 5. From 5, every request is ignored until updateState
        // moves it to 2. From 0, 2, 3 and 4 the new state is taken as given.
        if (gameState != 0)
        {
            if (gameState == 1)
            {
                if (newState == 2)
                    newState = 5;
            }
            else if (gameState != 2 && gameState != 3 && gameState != 4)
            {
                if (gameState == 5)
                    return;
            }
        }

        gameState = newState;
    }

    // Rotates the raw touch coordinates into the game's screen orientation
    private static void updatePointerCoords()
    {
        // Swaps axes: the new x is the old y, and the new y is screenHeight2 minus the old x. With
        // screenHeight2 240, raw (100, 30) becomes (30, 140).
        final int previousX = pointerY;
        pointerY = screenHeight2 - pointerX;
        pointerX = previousX;
        if (pointerY > 440 && pointerY < screenHeight2 - 40)
            pointerY += 40;
    }

    protected final void pointerReleased(final int x, final int y)
    {
        pointerX = x;
        pointerY = y;
        updatePointerCoords();
        InfoScreen.onRelease(pointerX, pointerY);
        // Resetting dragStartY and dragTimer here makes the next drag measure from this point.
        dragStartY = pointerY;
        dragTimer = 0;
        // A release that ends dragMode requests state 0 instead of 2, so isStateSecond does not
        // report it as a release.
        if (dragMode)
        {
            dragMode = false;
            setState(0);
        }
        else
        {
            setState(2);
        }
    }

    protected final void pointerPressed(final int x, final int y)
    {
        pointerX = x;
        pointerY = y;
        updatePointerCoords();
        InfoScreen.onPress(pointerX, pointerY);
        dragStartY = pointerY;
        dragTimer = 0;
        setState(1);
    }

    protected final void pointerDragged(final int x, final int y)
    {
        // This must run before pointerY is overwritten, so that dragTargetY holds the previous
        // sample that getDragOffset compares against.
        dragTargetY = pointerY;
        pointerX = x;
        pointerY = y;
        updatePointerCoords();
        InfoScreen.onDrag(pointerX, pointerY);
        setState(3);
    }

    public static boolean isStateSecond()
    {
        return gameState == 2;
    }

    public static boolean isStateFirst()
    {
        return gameState == 1;
    }

    public static boolean isStateThird()
    {
        return gameState == 3;
    }

    public static boolean isStateFourth()
    {
        return gameState == 4;
    }

    public static boolean isActiveState()
    {
        // States 1, 3, 4 and 5 count as active; 0 and 2 do not.
        return gameState == 4 || gameState == 1 || gameState == 5 || gameState == 3;
    }

    public static boolean isInRegion(final int x, final int y, final int width, final int height)
    {
        // Passing the current state as the mode makes this true whenever the pointer is inside,
        // for every state from 0 to 4. In state 5 no mode matches, so it is false.
        return isPointerInRegion(gameState, x, y, width, height);
    }

    public static boolean isPointerInRegion(final int mode, final int x, final int y, final int width, final int height)
    {
        boolean hit = false;

        // Bounds are strict: with x 10 and width 20, only pointerX 11 to 29 hits. Mode 5 or any
        // mode not listed never hits.
        if (pointerX > x && pointerX < x + width && pointerY > y && pointerY < y + height)
        {
            if (mode == 0)
                hit = gameState == 0;
            else if (mode == 1)
                hit = isStateFirst();
            else if (mode == 4)
                hit = isStateFourth();
            else if (mode == 2)
                hit = isStateSecond();
            else if (mode == 3)
                hit = isStateThird();
        }

        return hit;
    }

    public static int getSwipeDirection()
    {
        // Compares the pointer with player's screen position, testing horizontal before
        // vertical, so dx 25 with dy 50 gives the first code. Thresholds are 20 either way
        // horizontally, 10 for positive dy and 15 for negative dy. Inside all of them, -1 is
        // returned.
        final int dx = pointerX - player.screenX;
        final int dy = pointerY - player.screenY;
        if (dx > 20)
            return 8776;
        if (dx < -20)
            return 4242;
        if (dy > 10)
            return 2304;
        if (dy < -15) {
            return 1028;
        }
        return -1;
    }

    public static boolean isSwipeDownLeft()
    {
        // The diagonal tests use thresholds of 25 horizontally and 20 vertically. This one needs
        // dx below -25 and dy below -20; the other three differ only in the signs.
        final int dx = pointerX - player.screenX;
        final int dy = pointerY - player.screenY;
        return dx < -25 && dy < -20;
    }

    public static boolean isSwipeDownRight()
    {
        final int dx = pointerX - player.screenX;
        final int dy = pointerY - player.screenY;
        return dx > 25 && dy < -20;
    }

    public static boolean isSwipeUpRight()
    {
        final int dx = pointerX - player.screenX;
        final int dy = pointerY - player.screenY;
        return dx > 25 && dy > 20;
    }

    public static boolean isSwipeUpLeft()
    {
        final int dx = pointerX - player.screenX;
        final int dy = pointerY - player.screenY;
        return dx < -25 && dy > 20;
    }

    public static int getDragOffset(final int index)
    {
        // Outside state 3 the offset is 0 and no drag bookkeeping runs.
        if (!isStateThird())
            return 0;

        int up = 0;
        // up is 1 when the pointer is at a larger y than dragStartY.
        if (dragStartY - pointerY < 0)
            up = 1;

        // If the previous sample lay further in the opposite direction than the current one, the
        // drag has reversed and dragStartY jumps to that sample. Example: start 100, previous
        // sample 130, pointer 120; up is 1 and 130-120 is positive, so the start becomes 130 and
        // the result is 10.
        if (dragTargetY - pointerY > 0 && up == 1)
            dragStartY = dragTargetY;
        else if (dragTargetY - pointerY < 0 && up == 0)
            dragStartY = dragTargetY;

        // Even without a reversal, once more than 1000 of deltaTime has built up the reference
        // moves to the previous sample, so the offset reflects only recent movement.
        if (dragTimer > 1000)
        {
            dragStartY = dragTargetY;
            dragTimer = 0;
        }
        else
        {
            dragTimer += deltaTime;
        }

        return dragStartY - pointerY;
    }

    public static void drawDialog(final String title, final String subtitle, final boolean force)
    {
        // currentScreen of 7 or more, or below -1, suppresses drawing unless force is set. force
        // also clears buttonCount, so no box is highlighted.
        if ((currentScreen >= 7 || currentScreen < -1) && !force)
            return;

        if (force)
            buttonCount = 0;

        setClipMirrored(screenGraphics, 0, 0, 320, 240);

        // Each box is drawn only when its text is given and its flag (backShown or exitShown) is
        // set. buttonCount 3 or 4 picks the highlight colour for the title or subtitle box.
        if (title != null && backShown)
        {
            if (buttonCount == 3)
                screenGraphics.setColor(15520197);
            else
                screenGraphics.setColor(5908531);

            fillRectMirrored(screenGraphics, 5, 5, 40, 40);
            fontCache[13].drawFrame(screenGraphics, 54, 25, 25, 0, 0, 0);
        }

        if (subtitle != null && exitShown)
        {
            if (buttonCount == 4)
                screenGraphics.setColor(15520197);
            else
                screenGraphics.setColor(5908531);

            fillRectMirrored(screenGraphics, 250, 15, 60, 20);
            LevelRenderer.drawText(23, 4, subtitle, 280, 25, 3);
        }

        // buttonCount is cleared after every draw, so a highlight lasts one call unless it is set
        // again.
        buttonCount = 0;
    }

    public static int addLabel(final int value, final int targetId, final int extra, final boolean flagged)
    {
        // The label is an Actor of type -17 whose state holds value, the resolved target id or -1,
        // extra, and the flag as 1 or 0.
        final Actor label = new Actor();
        label.state = new int[4];
        label.state[0] = value;
        label.state[1] = (targetId == -1) ? -1 : GameLogic.resolveId(targetId);
        label.state[2] = extra;
        label.type = -17;
        label.state[3] = (flagged ? 1 : 0);
        Actor scan;
        int tempId;
        // Choosing the id: an empty slot-6 list gives 7000. Otherwise the list is walked; if every
        // entry is type -17, the largest id plus 1 is used, so ids 7000 and 7003 give 7004.
        // Meeting any other type gives -1.
        if ((scan = Actor.actorSlots[6]) != null)
        {
            int maxId = 0;
            while (true)
            {
                if (scan == null)
                {
                    tempId = maxId + 1;
                    break;
                }
                if (scan.type != -17)
                {
                    tempId = -1;
                    break;
                }

                if (maxId < scan.id)
                    maxId = scan.id;

                scan = scan.nextActor;
            }
        }
        else
        {
            tempId = 7000;
        }
        label.id = tempId;
        SpriteQueue.insertSorted(label, 6);
        return label.id;
    }

    // Opcode 101 opens a new entry; 153 and opcodes from 110 up carry pairs of argument bytes
    static int scanScript(final byte[] data, int offset, final int[] outIds, final boolean record)
    {
        // A null array returns the offset unchanged. Parsing stops at the first byte below 101,
        // leaving offset on that byte, or at an opcode from 102 to 109 after its length byte.
        // Example: the bytes 101, two id bytes, 2, x, y, 120, 1, a, b, 50 record one id, skip x
        // and y, copy 120, 1, a, b into scriptBytes, and return 10, the index of 50.
        if (data != null)
        {
            int running = 1;

            while (running != 0 && offset < data.length)
            {
                final int start = offset;
                final int opcode;
                if ((opcode = (data[offset] & 0xFF)) >= 101) {
                    offset++;
                } else {
                    running = 0;
                    continue;
                }

                int value = 0;
                if (opcode == 101)
                {
                    value = (readShort(data, offset) & 0xFFFF);
                    // With extendedIds set, 10000 is added to the id read from the two bytes.
                    if (extendedIds)
                        value += 10000;

                    offset += 2;
                }

                final int valueStart = offset;
                final int length = data[offset] & 0xff;
                offset++;

                if (opcode == 101)
                {

                    // With record set, each 101 entry stores its id, the scriptBytes position
                    // where its commands will start, and a command count starting at 0. scriptCount
                    // must stay below the capacity of these arrays.
                    if (record)
                    {
                        outIds[scriptCount] = value;
                        scriptOffsets[scriptCount] = scriptDataSize;
                        scriptLengths[scriptCount] = 0;
                        scriptCount++;
                    }

                    // The 101 payload of length bytes is skipped, not copied.
                    offset += length;
                }
                else if (opcode == 153)
                {
                    int outStart = 0;
                    // Command records are copied as opcode, length and length*2 argument bytes,
                    // and they add to the count of the latest 101 entry, so a recording pass needs
                    // a 101 before any command.
                    if (record)
                    {
                        scriptLengths[scriptCount - 1]++;
                        outStart = scriptDataSize;
                        scriptBytes[scriptDataSize++] = (byte)opcode;
                        scriptBytes[scriptDataSize++] = (byte)length;
                    }

                    for (int j = 0; j < length << 1; j++, offset++)
                        if (record)
                            scriptBytes[scriptDataSize++] = data[offset];

                    // Each 153 gets a new CommandExecutor. The record's first argument short is
                    // moved into diaIndices and replaced in scriptBytes by the index of this
                    // entry.
                    if (record)
                    {
                        conversations[diaEntryCount] = new CommandExecutor();
                        diaIndices[diaEntryCount] = readShort(scriptBytes, outStart + 2);
                        writeShort(scriptBytes, outStart + 2, (short)diaEntryCount);
                        diaEntryCount++;
                    }
                }
                else if (opcode >= 110)
                {
                    if (record)
                    {
                        scriptLengths[scriptCount - 1]++;
                        scriptBytes[scriptDataSize++] = (byte)opcode;
                        scriptBytes[scriptDataSize++] = (byte)length;
                    }

                    // The same copy as for 153 but with no executor; with record false the bytes
                    // are only skipped.
                    for (int outStart = 0; outStart < length << 1; outStart++)
                    {
                        if (record)
                            scriptBytes[scriptDataSize++] = data[offset];
                        offset++;
                    }
                }
                else
                {
                    running = 0;
                }
            }
        }

        return offset;
    }

    static void releaseSlot(final int slot, final int id)
    {
        // Nothing happens while activeSlots is 0 or less.
        if (activeSlots > 0)
        {
            int targetSlot = id;
            // With id -1, rows 0 to 2 are searched for one whose column 0 equals slot; any other
            // id is used directly as the row.
            if (targetSlot == -1)
                for (int k = 0; k < 3; k++)
                    if (edgeTable[k][0] == slot)
                    {
                        targetSlot = k;
                        break;
                    }

            // When no row matches, column 0 of all three rows is cleared and activeSlots is left
            // unchanged.
            if (targetSlot == -1)
            {
                for (int k = 0; k < 3; k++)
                    edgeTable[k][0] = -1;

                return;
            }

            activeSlots--;
            edgeTable[targetSlot][0] = -1;

            if (activeSlot == targetSlot)
            {
                activeSlot = -1;
            }

            // activeSlot is reset to -1 whether or not it named the released row.
            activeSlot = -1;
        }
    }

    static void navigateTo(final int screen, final int param)
    {
        openScreen(screen, param, -1, -1, -1);
    }

    static void openScreen(final int screen, final int param, final int a, final int b, final int c)
    {
        int resolvedParam = param;
        // -2 stands for player's id.
        if (resolvedParam == -2)
            resolvedParam = player.id;

        // Resets the menu cursor fields before the screen opens. c is kept in lastArgument, and b
        // is passed with the screen and parameter to Menu.showMessage.
        comboTimer = 3;
        cursorRow = 5;
        cursorColumn = 220;
        animating = false;
        lastArgument = c;
        Menu.showMessage(screen, resolvedParam, b);
    }

    static boolean advanceScript(int target, final int action)
    {
        // -2 stands for the id of the player actor.
        if (target == -2)
            target = player.id;

        int resolved = target;
        if (target == -2)
            resolved = player.id;

        // A confirm is a touch release (state 2) or the release of key 5 or 11. It closes the menu
        // and shows screen 19 through GameStateController.
        if (isStateSecond() || isKeyReleased(5) || isKeyReleased(11))
        {
            isMenuOpen = false;
            GameStateController.showScreen(19);

            // idleTicks counts confirms until it reaches gameTicks - 1. Until then each confirm
            // only increments it, and the call returns false.
            if (idleTicks != gameTicks - 1)
                idleTicks++;
            else
            {
                if (remainingCommands - 1 > 0)
                {
                    // The next record starts after the current record's opcode, length and
                    // length*2 argument bytes; with scriptPos 40 and length 3 it is at 48.
                    final int nextOffset = scriptPos + (2 + (scriptBytes[scriptPos + 1] << 1));
                    final int nextOp;
                    // When another block remains, the next opcode is 151, 159 or 161 and
                    // cameraMaxX is 2, the step carries straight on: the actor's animation is set
                    // and true is returned.
                    if (((nextOp = (scriptBytes[nextOffset] & 255)) == 151 || nextOp == 159 || nextOp == 161) && cameraMaxX == 2)
                    {
                        // The animation is animTable[action] at the actor's facing; action -1
                        // leaves the animation unchanged.
                        if (action != -1)
                        {
                            final Actor actor;
                            (actor = SpriteQueue.findByKey(resolved)).sprite.setAnim(Actor.animTable[action][actor.facing], -1);
                        }
                        return true;
                    }
                }

                // Otherwise a step at cameraMaxX 2 drops to 1 and returns false.
                if (cameraMaxX == 2)
                {
                    cameraMaxX = 1;
                    if (action != -1)
                    {
                        final Actor actor;
                        (actor = SpriteQueue.findByKey(resolved)).sprite.setAnim(Actor.animTable[action][actor.facing], -1);
                    }
                    return false;
                }
            }
        }
        else
        {

            // Without a confirm, only cameraMaxX 0 completes and returns true; every other path
            // returns false.
            if (cameraMaxX == 0)
            {
                if (action != -1)
                {
                    final Actor actor;
                    (actor = SpriteQueue.findByKey(resolved)).sprite.setAnim(Actor.animTable[action][actor.facing], -1);
                }

                return true;
            }
        }

        return false;
    }

    private void handleAction(final int action)
    {
        // Action 0 sets up the list. On level 1 the starting entry is 0 once hasEntered is set and
        // 1 before that. Setting isHorizontal requests a full draw on the next action 2.
        if (action == 0)
        {
            Menu.setMenu(-1, mapDimensions, 6);
            if (level == 1)
                health = hasEntered ? 0 : 1;

            currentSlot = health;
            Menu.setSoftKeys(2, -1, false);
            demoLevel = 1;
            fadeTarget = 0;
            isHorizontal = true;
        }

        if (action == 1)
        {
            // Action 1 handles input each tick; a confirm is an open menu or a released key 18, 5
            // or 11.
            handleSelection();
            final int releasedKey = lastReleasedKey();
            if (isMenuOpen || releasedKey == 18 || releasedKey == 5 || releasedKey == 11)
            {
                isHorizontal = true;
                // The mask keeps the low 28 bits of the selected entry's flags. 34 sets hasEntered
                // and shows screen 39; 35 stops the music and clears hasEntered. Both apply only
                // on level 1.
                if ((menuFlags[health] & 268435455) == 34)
                {
                    if (level == 1)
                    {
                        hasEntered = true;
                        GameStateController.showScreen(39);
                    }
                }
                else if ((menuFlags[health] & 268435455) == 35)
                {
                    isHorizontal = true;
                    if (level == 1)
                    {
                        MusicPlayer.stopPlayback();
                        hasEntered = false;
                    }
                }
                // Any confirm, and also touch action 2 or key 19, sets pauseTimer to 4 and
                // frameCounter2 to 12.
                pauseTimer = 4;
                frameCounter2 = 12;
            }
            else if (Menu.getSoftKey() == 2 || releasedKey == 19)
            {
                pauseTimer = 4;
                frameCounter2 = 12;
            }

            Menu.updateTransition();
        }

        // Action 2 redraws only when isHorizontal or forceRedraw is set, and then clears
        // isHorizontal, so an unchanged menu is drawn once.
        if (action == 2 && (isHorizontal || forceRedraw))
        {
            Menu.drawBackground();
            fontCache[25].setPalette(3);
            if (level == 1)
                fontCache[25].drawText(screenGraphics, getString(29).toUpperCase(), 160, 40, 3);

            // The list is drawn after setClipMirrored is given a smaller area, and the full 320 by
            // 240 area is set again afterwards.
            setClipMirrored(screenGraphics, 100, 120, 120, 0);
            fontCache[25].setPalette(0);
            drawItemList(160, 120, 3, 1, 0, 50);
            setClipMirrored(screenGraphics, 0, 0, 320, 240);
            isHorizontal = false;
        }

        // Action 5 stops the music.
        if (action == 5)
            MusicPlayer.stopPlayback();
    }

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

    /**
     * Handles the info screen's state messages with the same codes that run, paint, hideNotify and
     * showNotify pass to handleMessage.
     */
    private void handleInfoScreen(int message) {
        if (message == 0) {
            Menu.setSoftKeys(-1, -1, false);
            if (isFirstRun) {
                InfoScreen.resume();
            } else {
                InfoScreen.open(getString(36), 0);
            }
            // Message 0 allocates the 320x240 off-screen image that message 2 renders into and
            // message 3 releases.
            this.backBuffer = Image.createImage(320, 240);
            isHelpShown = false;
            stopMusic();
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
                setStage(38);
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
                                // Menu.updateTransition this tick; mode -1 continues only
                                // when pickMode(false, false) returns 3, modes 1 and 2 continue,
                                // and any other mode breaks.
                                if (mode == -1) {
                                    if (GameLogic.pickMode(false, false) != 3) {
                                        break updateMenu;
                                    }
                                    GameStateController.showScreen(39);
                                } else if (mode == 1) {
                                    frameDelay = 1;
                                } else {
                                    if (mode != 2) {
                                        break updateMenu;
                                    }
                                    frameDelay = 0;
                                    if (levelIndex != 28) {
                                        GameStateController.showScreen(38);
                                    }
                                }
                                // updateState also runs after the block, so a confirmed dialog
                                // calls it twice in this tick.
                                updateState();
                                pauseTimer = 3;
                                isNewMenu = true;
                            }
                        }
                        Menu.updateTransition();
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
                        fillPlaceholder(title, null, null);
                        isHorizontal = true;
                    } else if (gameType == 1) {
                        fillPlaceholder(title, getString(6), getString(7));
                    }
                    // The selection values are saved, cleared while the soft keys are drawn, then
                    // restored.
                    int yearColorId = menuCount;
                    int horizontal = exitCode2;
                    boolean offset = confirmKeyDown;
                    int width = gameType;
                    Menu.setSoftKeys(-1, -1, true);
                    Menu.drawSoftKeys();
                    Menu.setSoftKeys(horizontal, yearColorId, offset);
                    isHorizontal = true;
                    isCameraLocked = false;
                }
            } else {
                handleMessage(2);
                Menu.drawSoftKeys();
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
     * Multiplies values with 8 fraction bits in a long, adds fixedOne >> 1 as a rounding term
     * and shifts back: 384 (1.5) times 512 (2.0) is 196608, which shifts to 768 (3.0) when the
     * rounding term is ignored.
     */
    static int fixedMul(int a, int b) {
        return (int) ((long) a * (long) b + (long) (fixedOne >> 1) >> 8);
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
    /**
     * Frees whatever table slot 0 refers to, then reads resource 0 of the archive into slot 0. On
     * the first call it creates the 64-entry arrays.
     */
    private static void loadStringTable(String archive, int tableId) {
        clearEntry(0);
        openArchive(archive);
        seekSegment(0);
        // -1 marks a free slot, which clearEntry and hasEntry rely on.
        if (indexTable == null) {
            indexTable = new int[64];
            for (int slot = 0; slot < 64; slot++) {
                indexTable[slot] = -1;
            }
            rmsChunks = new byte[64][];
            rmsTable = new int[64][];
            rmsOrder = new int[64];
        }
        indexTable[0] = readStringEntry();
        resetStream();
    }

    /**
     * Resource layout after the table id byte that seekSegment leaves in bitBuffer: a 32-bit
     * string count, count 32-bit end offsets stored from index 1, then the string bytes. Returns
     * the table id.
     */
    private static int readStringEntry() {
        int tableId = bitBuffer;
        try {
            rmsOrder[tableId] = readInt();
            // Capped because getString's low byte reaches index id2 + 1, which is at most 256.
            if (rmsOrder[tableId] > 256) {
                rmsOrder[tableId] = 256;
            }
            rmsTable[tableId] = new int[rmsOrder[tableId] + 1];
            for (int index = 1; index < rmsOrder[tableId] + 1; index++) {
                rmsTable[tableId][index] = readInt();
            }
            rmsChunks[tableId] = new byte[rmsTable[tableId][rmsOrder[tableId]]];
            readFully(rmsChunks[tableId], 0, rmsChunks[tableId].length);
        } catch (Exception e) {
        }
        return tableId;
    }

    /**
     * Does nothing until loadStringTable has created the arrays. Reads resource tableId and
     * records the id it contains in slot tableId.
     */
    private static void updateStringTable(String archive, int tableId) {
        if (indexTable != null && rmsChunks != null) {
            openArchive(archive);
            seekSegment(tableId);
            indexTable[tableId] = readStringEntry();
            resetStream();
        }
    }

    // the high byte of the id selects the table, the low byte the string in it
    static String getString(int id) {
        // An empty string, a missing table or an out-of-range index all return null.
        int id1 = id >> 8;
        int id2 = id & 0xff;
        try {
            int length = rmsTable[id1][id2 + 1] - rmsTable[id1][id2];
            if (length == 0) {
                return null;
            }
            return new String(rmsChunks[id1], rmsTable[id1][id2], length, encoding);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Drops the arrays of the table this slot refers to and marks the slot free.
     */
    private static void clearEntry(int slot) {
        if (indexTable != null) {
            int entry;
            if ((entry = indexTable[slot]) == -1) {
                return;
            }
            rmsTable[entry] = null;
            rmsChunks[entry] = null;
            rmsOrder[entry] = 0;
            indexTable[slot] = -1;
        }
    }

    /**
     * True only when the tables exist, slot is below 64 and the slot holds a table id.
     */
    private static boolean hasEntry(int slot) {
        return indexTable != null && slot < 64 && indexTable[slot] >= 0;
    }

    /**
     * Indexes 0 to 14 map to label0..label14; any other index returns null.
     */
    private static String getLabel(int index) {
        switch (index) {
            case 0: return label0;
            case 1: return label1;
            case 2: return label2;
            case 3: return label3;
            case 4: return label4;
            case 5: return label5;
            case 6: return label6;
            case 7: return label7;
            case 8: return label8;
            case 9: return label9;
            case 10: return label10;
            case 11: return label11;
            case 12: return label12;
            case 13: return label13;
            case 14: return label14;
        }
        return null;
    }

    /**
     * Header byte: the low 3 bits pick bytes (0), shorts (1), ints (2) or a nested array (3 to 7).
     * Bit 3 picks a 2-byte count over a 1-byte one. The high nibble gives the stored element
     * width, or for nested arrays whether there are one (2) or two levels. Any exception returns
     * what was read so far, which may be null.
     */
    private static Object readObject(InputStream inputStream) {
        Object ret = null;
        try {
            int header = readCountedByte(inputStream);
            int objType = header >> 4;
            int type = header & 7;
            int chunkSize = (header & 8) != 0 ? readUnsignedShort(inputStream) : readCountedByte(inputStream);
            int index;
            if (type == 0) {
                byte[] bytes = new byte[chunkSize];
                for (index = 0; index < chunkSize; index++) {
                    bytes[index] = (byte) readCountedByte(inputStream);
                }
                return bytes;
            }
            if (type == 1) {
                short[] shorts = new short[chunkSize];
                for (index = 0; index < chunkSize; index++) {
                    // The byte cast sign-extends, so a stored 0xFF becomes -1.
                    shorts[index] = objType == 0 ? (byte) readCountedByte(inputStream) : (short) readUnsignedShort(inputStream);
                }
                return shorts;
            }
            if (type == 2) {
                int[] ints = new int[chunkSize];
                for (index = 0; index < chunkSize; index++) {
                    ints[index] = objType == 0 ? (byte) readCountedByte(inputStream)
                            : objType == 1 ? (short) readUnsignedShort(inputStream) : readInt(inputStream);
                }
                return ints;
            }
            // type & 3 maps 4 to bytes, 5 to shorts and 3, 6 or 7 to ints. Each child is read
            // recursively with its own header.
            Object[] objRet;
            if ((type & 3) == 0) {
                objRet = objType == 2 ? (Object[]) new byte[chunkSize][] : (Object[]) new byte[chunkSize][][];
            } else if ((type & 3) == 1) {
                objRet = objType == 2 ? (Object[]) new short[chunkSize][] : (Object[]) new short[chunkSize][][];
            } else {
                objRet = objType == 2 ? (Object[]) new int[chunkSize][] : (Object[]) new int[chunkSize][][];
            }
            for (index = 0; index < chunkSize; index++) {
                objRet[index] = readObject(inputStream);
            }
            return objRet;
        } catch (Exception e) {
            return ret;
        }
    }

    /**
     * Every byte that readObject takes goes through here, so bytesRead tracks how far it read.
     */
    private static int readCountedByte(InputStream stream) throws IOException {
        int value;
        if ((value = stream.read()) >= 0) {
            bytesRead++;
        }
        return value;
    }

    private static int readUnsignedShort(InputStream stream) throws IOException {
        return (readCountedByte(stream) & 255) | ((readCountedByte(stream) & 255) << 8);
    }

    private static int readInt(InputStream stream) throws IOException {
        return readUnsignedShort(stream) | (readUnsignedShort(stream) << 16);
    }

    /**
     * Low byte first; returns the next free index.
     */
    static int writeShort(byte[] dst, int pos, short value) {
        dst[pos] = (byte) (value & 0xff);
        dst[pos + 1] = (byte) ((value & 0xff00) >>> 8);
        return pos + 2;
    }

    /**
     * Reverses writeShort; the short cast restores the sign, so bytes FF FF give -1.
     */
    static short readShort(byte[] data, int index) {
        return (short) ((data[index] & 255) | ((data[index + 1] & 255) << 8));
    }

    /**
     * Each store holds one record, id 1, which is overwritten when it exists. RMS errors are
     * ignored, so a failed save is silent.
     */
    static void saveRecord(String name, byte[] bytes) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            } else {
                recordStore.addRecord(bytes, 0, bytes.length);
            }
        } catch (RecordStoreException e) {
        }
        closeRecords();
    }

    /**
     * Close errors are ignored; the handle is cleared either way.
     */
    private static void closeRecords() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            recordStore = null;
        }
    }

    /**
     * Each store holds one record, id 1. Returns null when the store is empty or RMS fails; the
     * store is closed in every case.
     */
    static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            data = null;
        }
        closeRecords();
        return data;
    }

    static byte readByteAt(byte[] data, int index) {
        return data[index];
    }

    static void copyArray(Object src, Object dst, int length) {
        System.arraycopy(src, 0, dst, 0, length);
    }

    // replaces each "%s" followed by a digit n with args[n]
    static String formatString(String text, String[] args) {
        String ret = "";
        if (text.indexOf('%') < 0) {
            return text;
        }
        int start = 0;
        int pos = 0;
        do {
            if ((pos = text.indexOf('%', pos)) < 0 || pos == text.length() - 1) {
                ret = ret + text.substring(start);
                pos = -1;
            } else if (text.charAt(pos + 1) != 's') {
                ++pos;
            } else {
                int n = pos + 2 < text.length() ? text.charAt(pos + 2) - '0' : -1;
                if (n >= 0 && n <= 9) {
                    ret = ret + text.substring(start, pos) + args[n];
                    start = pos + 3;
                    pos = start;
                } else {
                    ++pos;
                }
            }
        } while (pos >= 0);
        return ret;
    }

    /**
     * Copies a line table that the font laid out, count first, into lines; at most max entries.
     */
    static void wrapLines(short[] table, short[] lines, int max) {
        System.arraycopy(table, 0, lines, 0, Math.min(table[0] * 3 + 1, max));
    }

    /**
     * True when rect (left, top, right, bottom) meets one of the rectangles that the actors'
     * redraw pass has collected in Actor.hitBoxes this frame.
     */
    static boolean hitTestRect(int[] rect, boolean below) {
        for (int i = 0; i < Actor.hitBoxCount; i++) {
            if (rectsIntersect(Actor.hitBoxes[i], rect)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With hw the image is turned a quarter like the rest of the rotated layout: drawRegion gets
     * TRANS_ROT90, the destination becomes (screenWidth - y, x) and the anchor bits turn with it.
     * Exceptions are swallowed, so a failed draw just leaves the frame unchanged.
     */
    static final void drawImage(Graphics g, Image image, int x, int y, int anchor, boolean hw) {
        try {
            if (!hw) {
                g.drawImage(image, x, y, anchor);
                return;
            }
            // LEFT to TOP, RIGHT to BOTTOM, TOP to RIGHT, BOTTOM to LEFT; HCENTER and VCENTER swap.
            int rotated = ((anchor & 4) != 0 ? 16 : 0) | ((anchor & 8) != 0 ? 32 : 0) | ((anchor & 16) != 0 ? 8 : 0)
                    | ((anchor & 32) != 0 ? 4 : 0) | ((anchor & 1) != 0 ? 2 : 0) | ((anchor & 2) != 0 ? 1 : 0);
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 5, Sprite.screenWidth - y, x, rotated);
        } catch (Exception e) {
        }
    }
}
