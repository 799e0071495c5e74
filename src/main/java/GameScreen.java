/*
 * Runs a 128x128 game on a MIDP Canvas, with all of its state held in static fields. A thread in
 * run repaints at most fpsCap times a second. Each paint latches the keys and calls handleScreen
 * for the screen id at the head of an eight-slot queue, with phase 0 (enter), 1 (update), 2 (draw)
 * or 3 (leave). Screens change through pushScreen followed by flushScreens, and most changes queue
 * the loading screen first; it frees archive entries the target pack does not need and streams in
 * the ones it does, one per frame. The dialogue screen steps a ScriptRuntime, keeps a meter and
 * four scores, and opens the pause menu run by updateMenuState and paintScreen, while progress,
 * language, scores and per-level grades persist in one 38-byte record and sound playback is
 * tracked by elapsed time.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every field and helper is static, so the one Canvas instance and the static handlers share a
 * single set of state. The instance methods are the MIDP entry points (run, paint, show and hide
 * notifications, key events) that feed that state.
 */
public final class GameScreen extends Canvas implements Runnable {
	/**
	 * Shared by the puzzle shuffle and the answer shuffle. Both mask off the sign bit before
	 * taking a remainder, so the indices they get are never negative.
	 */
	public static Random random = new Random();
	private static int saveCount;
	private static int flags;
	/**
	 * The two choices on the character screen (5). optionIndex walks this array, wrapping at both
	 * ends, and the chosen index becomes language.
	 */
	private static int[] optionValues;
	private static int optionIndex;
	private static boolean inOptions;
	private static int optionTick;
	/**
	 * Indexes into texts for the player name, picked by language 0 or 1.
	 */
	private static int[] languageIndexes;
	/**
	 * Frame numbers of sprites[3] drawn at the bottom-left and bottom-right corners by
	 * drawHudIcons; -1 means no icon. showNotify reads them to tell whether the gameplay icons
	 * were showing.
	 */
	private static int hudIconLeft;
	private static int hudIconRight;
	/**
	 * Cumulative start index of each level's text block. Level n owns indices textOffsets[n] up to
	 * textOffsets[n+1] - 1, and 590 starts the common block, so level 0 has 126 - 92 = 34 strings.
	 */
	private static int[] textOffsets;
	/**
	 * Marks the levels that unlock the puzzle. levelCount returns one past the first non-zero
	 * entry, which is 3 with this table.
	 */
	private static int[] levelFlags;
	/**
	 * Per-level sprite index used for the puzzle picture and for choosing the puzzle intro text. A
	 * 0 entry is replaced by 10 when the picture is built.
	 */
	private static int[] levelSpriteIds;
	/**
	 * Per-level number shown as its absolute value on the level intro. The result screen adds an
	 * extra line when the entry for the finished level is positive.
	 */
	private static int[] levelDeltas;
	/**
	 * Sprite slots 4 to 8 that hold dialogue backgrounds, indexed by backgroundId. Only one of
	 * them is kept loaded at a time.
	 */
	private static int[] spriteSlots;
	static final int[] stageIds;
	/**
	 * Rows of {key, runtime value index, score delta} read by addScore. The key is matched against
	 * addScore's argument, the second column names one of runtime values 53 to 57 filled by
	 * setupRuntime, and the third column is added to a character score.
	 */
	private static int[][] soundTable;
	/**
	 * Same keys as the first column of soundTable, in the same order, so unlockLevel can map a key
	 * to the matching slotTargets entry.
	 */
	private static int[] soundKeys;
	/**
	 * -1 until a character is chosen. 0 or 1 picks sprites, the markup rule in stripMarkup, the
	 * title colour and the score labels, and it is stored at byte 23 of the save record.
	 */
	private static byte language;
	private static int titleColor;
	static int mode;
	static int selectedPalette;
	private static String playerName;
	static boolean replayMode;
	private static int[] currentScores;
	private static int[] shownScores;
	private static boolean barShown;
	private static String labelA;
	private static String labelB;
	private static String labelC;
	private static String labelD;
	/**
	 * Meter percentage from 0 to 100, computed from runtime values 0 and 1. It drives the single
	 * progress bar and, through progress / 34, the grade stored for a finished level.
	 */
	static int progress;
	/**
	 * Added to a shown score before scaling the per-character bars; it equals the meter start
	 * value that setupRuntime writes to runtime value 0.
	 */
	private static int baseScore;
	private static int lastStep;
	private static boolean scoreEnabled;
	private static int bgFrame;
	private static int lastBgFrame;
	private static boolean actionPressed;
	private static boolean inMenu;
	private static String[] menuItems;
	/**
	 * For each shuffled answer, its position in the runtime's option list, so chooseOption and
	 * previewOption receive the original index.
	 */
	private static int[] menuOrder;
	/**
	 * Number of wrapped lines each answer takes; used to size the highlight bands and to scroll
	 * the answer list.
	 */
	private static int[] menuSizes;
	private static int menuCursor;
	private static int menuTop;
	private static int textScroll;
	private static int visibleRows;
	private static int rowHeight;
	private static int prevSelection;
	private static int altSelection;
	private static boolean subMenu;
	private static int selection;
	private static String textBlock;
	private static int textBlockScroll;
	static int level;
	/**
	 * Scores committed at the end of a level and saved. currentScores hold the live values during
	 * a level, and shownScores the animated values drawn on the bars.
	 */
	private static int[] savedScores;
	/**
	 * One grade per level (0, 1 or 2, from progress / 34), saved at bytes 24 to 36 and drawn by
	 * drawStats.
	 */
	private static byte[] codeBytes;
	private static String[] gameText;
	private static String[] commonText;
	/**
	 * slotKeys and slotIds hold 0 to 4 in order, so binarySearch on them returns the id itself for
	 * ids 0 to 4 and a negative number for any other id.
	 */
	private static int[] slotKeys;
	private static int[] slotIds;
	/**
	 * Left animation index chosen by unlockLevel for each soundKeys entry.
	 */
	private static int[] slotTargets;
	/**
	 * Sprite index for character ids 0 to 4 when language is 0; slotSpritesAlt is used for any
	 * other language.
	 */
	private static int[] slotSprites;
	private static int[] slotSpritesAlt;
	private static SpriteSheet leftSprite;
	private static SpriteSheet rightSprite;
	private static SpriteSheet selSprite;
	private static SpriteSheet altLeftSprite;
	private static SpriteSheet altRightSprite;
	static int leftIndex;
	static int rightIndex;
	private static int altLeftIndex;
	private static int altRightIndex;
	private static int lastSelectedId;
	private static int selectedIndex;
	private static int altSelectedIndex;
	private static ScriptRuntime runtime;
	private static String currentLabel;
	private static int scrollOffset;
	private static int scrollMax;
	private static int labelId;
	private static int loadStep;
	/**
	 * Loaded assets. The per-type arrays are filled in archive order, so slot n of a type holds
	 * the n-th archive entry of that type.
	 */
	private static SpriteSheet[] sprites;
	private static byte[][] gfxData;
	private static Image[] images;
	private static byte[][] soundBytes;
	private static String[] texts;
	private static byte[][][] tileData;
	private static int[][][] animData;
	private static int[][] tableData;
	/**
	 * Pack number handled by the loading screen; it is the bit tested in word 1 of each archive
	 * entry. 1 is the start-up pack, 2 the menu pack and 5 + level a level pack.
	 */
	private static int screenState;
	/**
	 * Shifted by 16 to pick a bit in archive word 2 when shouldLoad or shouldUnload are asked to
	 * check it.
	 */
	private static int subState;
	private static boolean resetFlag;
	private static boolean loadedAll;
	private static int idleFrames;
	public static int backgroundId;
	public static int scoreMode;
	public static int portraitLayout;
	private static int menuChoice;
	private static boolean titleScreen;
	private static boolean showAd;
	private static int continueLevel;
	private static boolean pausedRedraw;
	private static boolean reloadAfter;
	private static int submenuState;
	private static byte rankIndex;
	private static boolean pendingReset;
	private static boolean startedFlag;
	private static int[] optionCodes;
	private static int[] optionKinds;
	private static String[] optionLabels;
	private static int listCursor;
	private static int listCount;
	private static int listVisible;
	private static int listFirst;
	private static int lastSelectable;
	private static int normalFont;
	private static int selectedFont;
	private static boolean playIntro;
	private static boolean canContinue;
	private static boolean newGameFlag;
	private static int sliderX;
	private static int sliderY;
	private static int scrollX;
	private static int bgType;
	private static boolean redrawMenu;
	private static boolean stateChangeSeen;
	private static long lastTick;
	private static int previousState;
	/**
	 * Sub-state of the dialogue screen and pause logic. The dialogue screen turns 7 into 9; 17 is
	 * the pause menu, 18 acts on pendingAction, 19 shows scrolling text, and 24 is set by the
	 * puzzle.
	 */
	private static int state;
	private static int delayMs;
	private static int timerMs;
	private static int menuEntry;
	private static boolean introActive;
	private static byte pendingAction;
	private static boolean rebuildMenu;
	private static boolean confirmMainMenu;
	private static boolean confirmExit;
	private static boolean showExtra;
	private static boolean showHelp;
	private static boolean confirmRestart;
	private static boolean showScores;
	private static boolean showBlank;
	private static boolean menuLocked;
	private static boolean extraFlag;
	private static boolean pauseMenuOpen;
	private static int stepIndex;
	private static long enterTime;
	private static long totalTime;
	private static long frameCounter;
	/**
	 * Copy of the stored record. It is allocated first, so loadResources reads the record only
	 * once.
	 */
	private static byte[] saveData;
	private static byte saveFlagA;
	private static byte saveFlagB;
	private static int maxLevel;
	private static boolean firstSave;
	private static byte bonusSlot;
	/**
	 * Time the current music track started. isSoundPlaying compares the elapsed time with
	 * soundDuration, and stopSound moves this back by one duration so the track reads as finished.
	 */
	private static long soundStartTime;
	private static int playingSound;
	private static int pendingSound;
	private static boolean soundOn;
	private static int notifySound;
	private static int lastSound;
	private static int currentSound;
	private static Sound[] soundObjects;
	private static String scrollTextValue;
	private static int textWidth;
	private static int textLeft;
	private static int textMaxScroll;
	private static int lineHeight;
	private static int scrollPos;
	private static int scrollOffsetY;
	private static int scrollIndex;
	private static int visibleLines;
	private static int textFont;
	private static boolean confirmOpen;
	private static boolean levelDone;
	private static int kindCode;
	private static int lastBackground;
	/**
	 * Archive entry index of the background sprite for each backgroundId from 0 to 4. Entry 12 is
	 * treated as the last in its file when its length is computed.
	 */
	private static final int[] backgroundArchives;
	private static boolean warningPlayed;
	/**
	 * Seconds left in the puzzle, 300 minus the whole seconds since timeStart while playing; 0
	 * means time ran out.
	 */
	private static long timeLeft;
	private static long timeStart;
	private static long timeLastTick;
	private static long pauseStart;
	private static boolean pauseRequested;
	private static boolean playingPuzzle;
	private static boolean puzzleSolved;
	private static boolean puzzleStarted;
	private static boolean resultSoundPlayed;
	private static boolean puzzleDirty;
	/**
	 * Nine cells of the 3x3 puzzle in reading order. Each holds the number of the tile sitting
	 * there, or -1 for the gap.
	 */
	private static int[] puzzleTiles;
	private static int blankIndex;
	private static Image puzzleImage;
	/**
	 * Byte array parsed by readObject and the read helpers; readPos is the next byte to read.
	 */
	private static byte[] readBuffer;
	private static int readPos;
	private static Graphics curGraphics;
	/**
	 * Bit 1 keeps the run loop going and is cleared to quit. Bit 2 is set while the canvas is
	 * hidden, so run stops repainting and paint skips its work.
	 */
	private static int runFlags;
	private static long frameStart;
	private static long frameEnd;
	private static long frameTime;
	private static long introTime;
	private static long lastKeyTime;
	private static long lastPaintTime;
	private static int animTick;
	/**
	 * queueHead is the active screen in screenQueue, and queueTail is the next free slot. One slot
	 * always stays empty, so at most seven ids can wait.
	 */
	private static int queueHead;
	private static int queueTail;
	private static boolean pendingRender;
	private static boolean firstPaint;
	private static int[] screenQueue;
	private static int replayScreen;
	/**
	 * Key bits written by the key callbacks. paint copies them to keysPressed and keysHeld at the
	 * start of each frame, so handlers see a stable set; handlers clear all four after reading to
	 * consume a press.
	 */
	private static int keysPressedNext;
	private static int keysPressed;
	private static int keysHeldNext;
	private static int keysHeld;
	/**
	 * Keys released since the last paint; they are removed from the held set when the next frame
	 * latches input.
	 */
	private static int keysReleased;
	/**
	 * Set when a fire key press is accepted. Later fire presses are ignored until it is reset,
	 * which happens only once more than 650 ms have passed since that press.
	 */
	private static boolean keyHeld;
	private static boolean painting;
	private static boolean needsDraw;
	private static boolean shownFlag;
	private static boolean redraw;
	private static boolean redrawPartial;
	private static boolean showFlag;
	private static int[] menuState;
	private static boolean running;
	private static boolean paused;
	private static boolean waitRelease;
	private static int waitFrames;
	private static int paintCount;
	/**
	 * Frame-rate cap: run sleeps to fill 1000 / fpsCap ms per frame, which is 83 ms at 12.
	 */
	private static int fpsCap;
	private static DataInputStream input;
	private static String[] configNames;
	private static int[] configOffsets;
	/**
	 * Five ints per archive entry. Word 0: the low byte is the type (0 sprite, 1 extra palette of
	 * the preceding sprite, 2 sound, 3 raw bytes, 4 byte lists, 5 int table, 6 image, 7 lists of
	 * 16-bit values, 8 parsed object), and bit 0x100 marks the entry loaded. Word 1 is the pack
	 * mask, the low 16 bits of word 2 index configNames with higher bits holding the sub-state
	 * mask, and word 3 is the byte offset in that file.
	 */
	private static int[] archive;
	private static int archiveCount;
	/**
	 * Index of the archive file open in input, or -1. loadEntry reopens a file only when an entry
	 * lives in a different one.
	 */
	private static int currentArchive;
	/**
	 * 0 tells the loader to run its unload pass; otherwise loadIndex - 1 is the entry where the
	 * next scan starts.
	 */
	private static int loadIndex;
	/**
	 * Bytes already consumed from the open archive stream; readBytesAt skips forward from here.
	 */
	private static int archiveOffset;
	/**
	 * Running slot counters, one per asset type. They advance in step with the archive scan so
	 * that each entry lands in its own slot.
	 */
	private static int spriteIndex;
	private static int soundIndex;
	private static int gfxIndex;
	private static int tileIndex;
	private static int animIndex;
	private static int tableIndex;
	private static int imageIndex;

	static {
		saveCount = 0;
		flags = 0;
		flags = 0 | 1;
		saveCount++;
		optionValues = new int[] {0, 4};
		languageIndexes = new int[] {68, 67};
		textOffsets = new int[] {92, 126, 160, 216, 262, 304, 343, 395, 438, 473, 501, 530, 562, 590};
		levelFlags = new int[] {0, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 1, 0};
		levelSpriteIds = new int[] {0, 0, 0, 10, 10, 10, 10, 9, 9, 12, 12, 12, 13};
		levelDeltas = new int[] {-1, -1, 1, -2, 2, -3, 3, -4, 4, -5, 5, 6, 7};
		spriteSlots = new int[] {4, 5, 6, 7, 8};
		stageIds = new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		soundTable = new int[][] {{24, 53, 170}, {10, 54, 125}, {21, 55, 100}, {19, 56, -124}, {31, 57, -99}};
		soundKeys = new int[] {24, 10, 21, 19, 31};
		language = -1;
		// Title colour for any language other than 1; 1213289 is used when language is 1.
		titleColor = 5350050;
		mode = 0;
		selectedPalette = 2;
		currentScores = new int[4];
		shownScores = new int[4];
		barShown = false;
		altSelection = -1;
		savedScores = new int[4];
		codeBytes = new byte[13];
		slotKeys = new int[] {0, 1, 2, 3, 4};
		slotIds = new int[] {0, 1, 2, 3, 4};
		slotTargets = new int[] {4, 4, 0, 1, 1};
		slotSprites = new int[] {11, 9, 12, 10, 13};
		slotSpritesAlt = new int[] {9, 11, 10, 12, 13};
		runtime = new ScriptRuntime();
		sprites = new SpriteSheet[16];
		gfxData = new byte[0][];
		images = new Image[0];
		soundBytes = new byte[11][];
		tileData = new byte[0][][];
		animData = new int[0][][];
		tableData = new int[0][];
		titleScreen = true;
		showAd = false;
		pausedRedraw = false;
		playIntro = true;
		canContinue = true;
		newGameFlag = false;
		// Starting x of the scrolling platform label; drawMenuItems moves it one pixel left per
		// paint.
		scrollX = 24;
		bgType = 0;
		redrawMenu = true;
		stateChangeSeen = false;
		introActive = false;
		enterTime = 0L;
		totalTime = 0L;
		frameCounter = 0L;
		saveFlagA = 0;
		saveFlagB = 0;
		maxLevel = 0;
		firstSave = false;
		bonusSlot = -1;
		playingSound = -1;
		pendingSound = -1;
		notifySound = -1;
		lastSound = -1;
		currentSound = -1;
		soundObjects = new Sound[11];
		textFont = 2;
		confirmOpen = false;
		levelDone = false;
		lastBackground = -1;
		backgroundArchives = new int[] {9, 11, 12, 10, 9};
		warningPlayed = false;
		pauseStart = 0L;
		pauseRequested = false;
		playingPuzzle = false;
		puzzleSolved = false;
		puzzleStarted = false;
		resultSoundPlayed = false;
		puzzleDirty = false;
		puzzleTiles = new int[9];
		blankIndex = 0;
		puzzleImage = null;
		keyHeld = false;
		waitRelease = false;
		waitFrames = 0;
		paintCount = 0;
		fpsCap = 12;
		currentArchive = -1;
		loadIndex = 1;
		archiveOffset = 0;
		spriteIndex = 0;
		soundIndex = 0;
		gfxIndex = 0;
		tileIndex = 0;
		animIndex = 0;
		tableIndex = 0;
		imageIndex = 0;
	}

	/**
	 * Binary search on an ascending array: returns the index of key, or -(insertion point + 1)
	 * when key is absent. With {0,1,2,3,4} and key 3, mid 2 holds 2 < 3 so low becomes 3, and mid
	 * 3 then matches. Key 7 ends with low 5 and returns -6.
	 */
	private static int binarySearch(int[] values, int key) {
		int low = 0;
		int high = values.length - 1;
		while (low <= high) {
			// + binds tighter than >>, so this is (low + high) / 2 for non-negative bounds.
			int mid = low + high >> 1;
			int value;
			if ((value = values[mid]) < key) {
				low = mid + 1;
				continue;
			}
			if (value <= key) {
				return mid;
			}
			high = mid - 1;
		}
		return -(low + 1);
	}

	/**
	 * Only records the icons; they are drawn by drawHudIcons on the next paint of a screen that
	 * calls it.
	 */
	private static void setHudIcons(int left, int right) {
		if (hudIconLeft == left && hudIconRight == right) {
			return;
		}
		hudIconLeft = left;
		hudIconRight = right;
	}

	/**
	 * The icons sit at x 2 and x 118 on row 119 of the 128-pixel screen.
	 */
	private static void drawHudIcons(Graphics g) {
		if (hudIconLeft > -1) {
			sprites[3].paintFrame(g, hudIconLeft, 2, 119, 0, 0, 0);
		}
		if (hudIconRight > -1) {
			sprites[3].paintFrame(g, hudIconRight, 118, 119, 0, 0, 0);
		}
	}

	/**
	 * Starts a new option list. It drops the old one and makes room for at most 20 rows. A visible
	 * count of -1 or 0, or one not smaller than the number of rows, shows every row. Rows are
	 * drawn with palette 1 when normal and palette 4 when selected.
	 */
	private static void startMenu(int visible, int highlight, int kind) {
		clearMenu();
		optionCodes = new int[20];
		optionKinds = new int[20];
		optionLabels = new String[20];
		listCursor = 0;
		listCount = 0;
		listVisible = visible;
		listFirst = 0;
		normalFont = 1;
		selectedFont = 4;
		sprites[2].setPalette(1);
		sprites[2].setOutlinePalette(1);
	}

	/**
	 * Resets the row count and releases the code and kind arrays before the next list is built.
	 * Screens call it when they are left, so a later screen never acts on stale option codes.
	 */
	private static void clearMenu() {
		listCount = 0;
		optionCodes = null;
		optionKinds = null;
		optionCodes = null;
		System.gc();
	}

	/**
	 * Appends one row; at most 20 fit. Kind 1 rows do not count as selectable, so lastSelectable
	 * ends up one past the last row of any other kind.
	 */
	private static void addMenuItem(String text, int id, int kind) {
		optionLabels[listCount] = text;
		optionCodes[listCount] = id;
		optionKinds[listCount] = kind;
		listCount++;
		if (kind != 1) {
			lastSelectable = listCount;
		}
	}

	/**
	 * Moves the cursor up with wrap-around. When only part of the list is visible, it keeps one
	 * row of context above the cursor.
	 */
	private static void selectPrevious() {
		redraw = true;
		if (listCount > 1) {
			// Adding listCount before subtracting keeps the remainder non-negative: with 8 rows,
			// cursor 0 gives (0 + 8 - 1) % 8 = 7.
			listCursor = (listCursor + listCount - 1) % listCount;
			if (listVisible > 0 && listVisible < listCount) {
				// Wrapping to the bottom shows the last page. With lastSelectable 8 and 4 visible
				// rows, listFirst becomes 4, so rows 4 to 7 show.
				if (listCursor == lastSelectable - 1) {
					listFirst = lastSelectable - listVisible;
				} else if (listCursor < listFirst + 1) {
					listFirst = listCursor - 1;
				}
				if (listFirst < 0) {
					listFirst = 0;
				}
			}
		}
	}

	/**
	 * Mirror of selectPrevious for downward moves; it keeps one row of context below the cursor.
	 */
	private static void selectNext() {
		redraw = true;
		if (listCount > 1) {
			listCursor = (listCursor + 1) % listCount;
			if (listVisible > 0 && listVisible < listCount) {
				if (listCursor == 0) {
					listFirst = 0;
				} else if (listCursor > listFirst + listVisible - 2) {
					// With 4 visible rows and listFirst 0, moving to row 3 passes 0 + 4 - 2 = 2,
					// so listFirst becomes 1 and rows 1 to 4 show.
					listFirst = listCursor - listVisible + 2;
				}
				// Keeps the window from running past the end of the list.
				if (listFirst > listCount - listVisible) {
					listFirst = listCount - listVisible;
				}
			}
		}
	}

	/**
	 * Draws the current option list centred vertically on y. A full redraw paints every visible
	 * row. Otherwise only the highlighted row's band is restored from the background and repainted
	 * with the animated cursor, which keeps the per-frame cost low. The sheet's palette is
	 * restored at the end.
	 */
	private static void drawMenuItems(Graphics g, SpriteSheet sheet, int x, int y, int rowHeight) {
		int savedPalette = sheet.getPalette();
		int count = listCount;
		if (listVisible > 0 && listVisible < listCount) {
			count = listVisible;
		}
		// Offset of the first row from y, so that the rows are centred: 4 rows of 14 px give -21,
		// placing rows at y-21, y-7, y+7 and y+21.
		int startY = -(count - 1) * rowHeight / 2;
		if (listVisible > 0 && listVisible < listCount) {
			// scroll arrows above and below the visible rows
			int arrowUpY = y + startY - rowHeight;
			g.setClip(60, arrowUpY - 2 - 2, 9, 10);
			drawBackground(g);
			int bounce = animTick % 8 > 3 ? 2 : 0;
			sprites[14].paintFrame(g, 1, 64, arrowUpY + 4 + bounce, 0, 0, 0);
			int arrowDownY = y - startY + rowHeight;
			g.setClip(60, arrowDownY - 2 - bounce - 6, 9, bounce + 4 + 4);
			drawBackground(g);
			int downBounce = animTick % 8 > 3 ? bounce : 0;
			g.setColor(16711935);
			sprites[14].paintFrame(g, 0, 55, arrowDownY + 2 - downBounce, 0, 0, 0);
			g.setClip(0, 0, 128, 128);
		}
		// On a full redraw the highlighted row uses selectedFont, rows of kinds other than 5, 6
		// and 7 use normalFont, and the rest use palette 3. Kind 5 rows are skipped here because
		// the scrolling-label pass below draws them.
		if (redraw) {
			for (int i = listFirst; i < listFirst + count; i++) {
				sheet.measureText(optionLabels[i]);
				if (i == listCursor) {
					sheet.setPalette(selectedFont);
					sheet.setOutlinePalette(selectedFont);
				} else if (optionKinds[i] != 5 && optionKinds[i] != 6 && optionKinds[i] != 7) {
					sheet.setPalette(normalFont);
					sheet.setOutlinePalette(normalFont);
				} else {
					sheet.setPalette(3);
					sheet.setOutlinePalette(3);
				}
				if (optionKinds[i] != 5) {
					if (optionKinds[i] == 7) {
						sheet.setPalette(3);
						sheet.setOutlinePalette(3);
					}
					sheet.drawString(g, optionLabels[i], 64, y + startY, 3);
				}
				startY += rowHeight;
			}
		} else {
			// The band cleared below is sized from SpriteSheet.textWidth after the highlighted
			// label is measured.
			sheet.measureText(optionLabels[listCursor]);
			int drawY = startY + (listCursor - listFirst) * rowHeight;
			sheet.setPalette(selectedFont);
			sheet.setOutlinePalette(selectedFont);
			int highlightX = 0;
			int highlightY = y + drawY - (rowHeight >> 1) - 1;
			int highlightW = 128;
			int highlightH = rowHeight + 1;
			// Band width depends on the active screen. The main menu (2) clears the full 128-px
			// row, screen 77 only the centred text, screen 80 the text plus 14 px starting at the
			// left edge, and other screens the text plus 14 px for the cursor on its left.
			if (screenQueue[queueHead] != 2) {
				if (screenQueue[queueHead] == 77) {
					highlightX = 64 - (SpriteSheet.textWidth >> 1);
					highlightW = SpriteSheet.textWidth;
				} else if (screenQueue[queueHead] == 80) {
					highlightW = SpriteSheet.textWidth + 14;
				} else {
					highlightX = 64 - (SpriteSheet.textWidth >> 1) - 14;
					highlightW = SpriteSheet.textWidth + 14;
				}
			}
			clipAndDraw(highlightX, highlightY, highlightW, highlightH);
			// Cursor animation 380 is drawn left of the text, or at x 54 on screen 80, and
			// updateAnim is called after each draw.
			if (screenQueue[queueHead] != 77) {
				if (screenQueue[queueHead] == 80) {
					sprites[3].paintAnim(g, 380, 54, y + drawY, 0, 0, 0);
				} else {
					sprites[3].paintAnim(g, 380, 64 - (SpriteSheet.textWidth >> 1) - 10, y + drawY, 0, 0, 0);
				}
				sprites[3].updateAnim(380, false);
			}
			if (screenQueue[queueHead] == 80) {
				sheet.drawString(g, optionLabels[listCursor], 64, y + drawY, 6);
			} else {
				if (optionKinds[listCursor] == 7) {
					sheet.setPalette(3);
					sheet.setOutlinePalette(3);
				}
				sheet.drawString(g, optionLabels[listCursor], 64, y + drawY, 3);
			}
			g.setClip(0, 0, 128, 128);
		}
		// On the main menu, each kind 5 row is drawn on every paint as a label scrolling right to
		// left inside x 21 to 106, with cursor and slider animations beside it.
		if (screenQueue[queueHead] == 2) {
			// scrolling label for the platform menu entry
			int offset = -(count - 1) * rowHeight / 2;
			for (int i = listFirst; i < listFirst + count; i++) {
				if (optionKinds[i] == 5 && PlatformMenu.isEnabled()) {
					int clipY = y - 1 + offset - (rowHeight >> 1);
					int clipH = rowHeight;
					if (!redraw) {
						clipAndDraw(0, clipY, 128, clipH);
					}
					// saveFlagA stays 0 until the platform menu screen (52) has been opened once,
					// so the slider animation shows only until then.
					if (saveFlagA == 0) {
						sliderX = 106;
						sliderY = y + offset - 2;
						sprites[3].paintAnim(g, 396, sliderX, sliderY, 0, 0, 0);
						sprites[3].updateAnim(396, false);
					}
					if (i == listCursor) {
						sprites[3].paintAnim(g, 380, 11, y + offset, 0, 0, 0);
					}
					g.setClip(21, clipY, 85, clipH);
					sheet.setPalette(3);
					sheet.setOutlinePalette(3);
					sheet.measureText(optionLabels[i]);
					// The post-decrement moves the label one pixel per paint; once its right end
					// passes x 21 it restarts at 106. For a label 100 px wide that happens when
					// scrollX drops below -79.
					if (scrollX-- < 21 - SpriteSheet.textWidth) {
						scrollX = 106;
					}
					sheet.drawString(g, optionLabels[i], scrollX, y + offset, 6);
					g.setClip(0, 0, 128, 128);
				}
				if (optionKinds[i] == 7) {
					sheet.setPalette(3);
					sheet.setOutlinePalette(3);
				}
				offset += rowHeight;
			}
		}
		sheet.setPalette(savedPalette);
		sheet.setOutlinePalette(savedPalette);
	}

	/**
	 * On the title screen it fills with colour 255 and draws the title card, with texts[29] at the
	 * bottom. Otherwise it clears to black, except on the main menu (screen 2), where sprites[1]
	 * frame 0 is drawn centred without clearing first.
	 */
	private static void drawBackground(Graphics g) {
		if (titleScreen) {
			g.setColor(255);
			g.fillRect(0, 0, 128, 128);
			sprites[1].paintFrame(g, 0, 64, 64, 0, 0, 0);
			sprites[2].setPalette(1);
			sprites[2].setOutlinePalette(1);
			sprites[2].drawString(g, texts[29], 64, 128, 33);
			return;
		}
		bgType = state;
		if (screenQueue[queueHead] == 2) {
			bgType = 0;
		}
		if (!inOptions && (bgType != 17 && bgType != 7 || screenQueue[queueHead] == 2)) {
			g.setColor(0);
		} else {
			g.setColor(0);
		}
		if (screenQueue[queueHead] != 2) {
			g.fillRect(0, 0, 128, 128);
		}
		if (screenQueue[queueHead] == 2) {
			sprites[1].paintFrame(g, 0, 64, 64, 0, 0, 0);
		}
	}

	/**
	 * Restores one rectangle of the background through the shared Graphics, then opens the clip to
	 * the full screen again. It is used to erase a row before repainting it.
	 */
	private static void clipAndDraw(int x, int y, int w, int h) {
		curGraphics.setClip(x, y, w, h);
		drawBackground(curGraphics);
		curGraphics.setClip(0, 0, 128, 128);
	}

	/**
	 * Re-arms updateMenuState so that its next call forces state 18 once, which then acts on
	 * pendingAction.
	 */
	private static void resetInputFlags() {
		redrawMenu = true;
		stateChangeSeen = false;
	}

	/**
	 * Per-frame update for the dialogue screen's timed states and for the pause menu; the puzzle
	 * also calls it while its pause menu is open. It runs the state switch, then checks for the
	 * pause key, then rebuilds the pause list if asked. Each branch that consumes keys clears both
	 * the current and the next key sets.
	 */
	private static void updateMenuState() {
		// On the first call after resetInputFlags, state becomes 18 and stateChangeSeen is set.
		// The following call clears redrawMenu, so the forced state lasts one frame.
		if (redrawMenu) {
			if (stateChangeSeen) {
				redrawMenu = false;
			} else {
				state = 18;
				stateChangeSeen = true;
			}
		}
		switch (state) {
		case 7:
			setHudIcons(0, -1);
			break;
		case 8:
			// The delay counts down only when the previous frame ended less than 500 ms ago, so
			// time spent hidden or stalled does not use it up. Once it goes negative, state 9
			// starts with an empty key set.
			if (delayMs >= 0 && System.currentTimeMillis() - lastTick < 500L
					&& (delayMs -= (int) (System.currentTimeMillis() - lastTick)) < 0) {
				delayMs = 0;
				state = 9;
				keysPressedNext = 0;
				keysHeldNext = 0;
				keysPressed = 0;
				keysHeld = 0;
			}
			break;
		case 9:
			lastTick = System.currentTimeMillis();
			break;
		case 10:
			// timerMs shrinks by the frame time. When it runs out and no forced state is pending,
			// pendingAction 1 is handed to state 18.
			if ((timerMs -= (int) (System.currentTimeMillis() - lastTick)) < 0 && !redrawMenu) {
				pendingAction = 1;
				resetInputFlags();
			}
			break;
		case 16:
			// Same countdown as state 10, but when it expires it also stops sound and hands
			// pendingAction 2 to state 18.
			if ((timerMs -= (int) (System.currentTimeMillis() - lastTick)) < 0 && !redrawMenu) {
				for (int i = 0; i < 11; i++) {
					stopSound();
				}
				playingSound = -1;
				pendingAction = 2;
				resetInputFlags();
			}
			break;
		case 17:
			// in-game pause menu
			if (playingSound != 7 && playingSound != -1) {
				stopSound();
			}
			// The confirm keys (-5, -6 or '5') act on the highlighted pause option, unless a help,
			// score or blank page covers the list.
			if ((keysPressed & 0x41020) != 0 && !showHelp && !showScores && !showBlank) {
				// Toggling sound is handled here and returns at once; the click plays only when
				// sound has just been turned on.
				if (optionCodes[listCursor] == 2) {
					if (soundOn = !soundOn) {
						playSoundSafe(7);
					}
					optionLabels[listCursor] = soundOn ? texts[35] : texts[36];
					redraw = true;
					return;
				}
				// The click is skipped for resume when a track waits to be restarted.
				// playSoundIfEnabled clears pendingSound, and resume needs that value to bring the
				// track back.
				if (optionCodes[listCursor] != 0 || pendingSound == -1) {
					playSoundSafe(7);
				}
				redraw = true;
				switch (optionCodes[listCursor]) {
				case 0:
					// Resume: timeStart moves forward by the time the menu was open, so the puzzle
					// clock does not count paused time. A 5000 ms pause shifts it 5000 ms later.
					timeStart += System.currentTimeMillis() - pauseStart;
					pauseStart = 0L;
					redraw = true;
					redrawPartial = false;
					exitCurrentScreen();
					break;
				case 2:
					if (soundOn = !soundOn) {
						playSoundIfEnabled(7);
						stopSound();
					}
					optionLabels[listCursor] = soundOn ? texts[35] : texts[36];
					break;
				case 3:
					setHudIcons(-1, 1);
					if (!showScores) {
						showScores = true;
						setHudIcons(-1, 1);
						listCursor = 0;
						needsDraw = true;
					}
					break;
				case 4:
					setHudIcons(-1, 1);
					if (!showBlank) {
						showBlank = true;
						setHudIcons(-1, 1);
						listCursor = 0;
						needsDraw = true;
					}
					break;
				case 5:
					if (!showHelp) {
						showHelp = true;
						setHudIcons(-1, 1);
						listCursor = 0;
						setTextPage(0);
						needsDraw = true;
					}
					break;
				// Options 6, 9 and 90 replace the list with a yes/no pair (texts 22 and 21) whose
				// codes are handled by the cases below. The cursor starts on the second row.
				case 6:
					startMenu(-1, 4, 1);
					addMenuItem(texts[22], 7, 0);
					addMenuItem(texts[21], 8, 0);
					listCursor = 1;
					confirmMainMenu = true;
					break;
				case 7:
					// Yes to the main-menu question clears the timing and the puzzle, then queues
					// the loading screen and the main menu with the intro track.
					enterTime = 0L;
					delayMs = 0;
					playIntro = true;
					playingPuzzle = false;
					goToScreen(true, true);
					pauseStart = 0L;
					levelDone = false;
					confirmOpen = false;
					scoreMode = 0;
					break;
				case 8:
					confirmMainMenu = false;
					rebuildMenu = true;
					break;
				case 9:
					startMenu(-1, 4, 1);
					addMenuItem(texts[22], 10, 0);
					addMenuItem(texts[21], 11, 0);
					listCursor = 1;
					confirmExit = true;
					break;
				case 10:
					// Clearing bit 1 ends the run loop, which then closes the application.
					runFlags ^= 1;
					break;
				case 11:
					confirmExit = false;
					rebuildMenu = true;
					break;
				case 90:
					startMenu(-1, 4, 1);
					addMenuItem(texts[22], 91, 0);
					addMenuItem(texts[21], 92, 0);
					listCursor = 1;
					confirmRestart = true;
					break;
				case 91:
					enterTime = 0L;
					delayMs = 0;
					// Reloads the menu pack through the loading screen and queues screen 77 after
					// it.
					screenState = 2;
					resetFlag = false;
					subState = 0;
					pushScreen(0);
					pushScreen(77);
					pauseMenuOpen = false;
					flushScreens();
					break;
				case 92:
					confirmRestart = false;
					rebuildMenu = true;
					break;
				default:
					break;
				}
			} else if ((keysPressed & 0x2000) != 0) {
				redraw = true;
				redrawPartial = false;
				if (showHelp) {
					showHelp = false;
					rebuildMenu = true;
					setHudIcons(2, 1);
				} else if (showScores) {
					showScores = false;
					rebuildMenu = true;
					setHudIcons(2, 1);
				} else if (showBlank) {
					showBlank = false;
					rebuildMenu = true;
					setHudIcons(2, 1);
				} else if (confirmMainMenu) {
					confirmMainMenu = false;
					rebuildMenu = true;
				} else if (confirmExit) {
					confirmExit = false;
					rebuildMenu = true;
				} else if (confirmRestart) {
					confirmRestart = false;
					rebuildMenu = true;
				} else {
					timeStart += System.currentTimeMillis() - pauseStart;
					pauseStart = 0L;
					exitCurrentScreen();
				}
			}
			// On the help pages, left and right flip between the two pages, and up and down scroll
			// one line, limited by SpriteSheet.lineCount.
			if (showHelp) {
				if ((keysPressed & 0x8010) != 0) {
					if (--listCursor < 0) {
						listCursor = 1;
					}
					setTextPage(listCursor);
				} else if ((keysPressed & 0x10040) != 0) {
					if (++listCursor > 1) {
						listCursor = 0;
					}
					setTextPage(listCursor);
				} else if ((keysPressed & 0x4004) != 0 && scrollIndex > 0) {
					scrollIndex--;
				} else if ((keysPressed & 0x20100) != 0 && SpriteSheet.lineCount - scrollIndex > visibleLines) {
					scrollIndex++;
				}
				if (keysPressed != 0) {
					redraw = true;
				}
			} else if ((keysPressed & 0x4004) != 0) {
				selectPrevious();
			} else if ((keysPressed & 0x20100) != 0) {
				selectNext();
			}
			// All key sets are cleared at the end of the pause logic so that a press is acted on
			// only once.
			keysPressedNext = 0;
			keysHeldNext = 0;
			keysPressed = 0;
			keysHeld = 0;
			keysHeldNext = 0;
			keysPressedNext = 0;
			break;
		// Acts on pendingAction: 1 and 2 come from the state 10 and 16 timers, and 3 from
		// beginLevel. With action 1, menuChoice 4 returns to the main menu and 1 queues the
		// loading screen followed by screen 62. With action 2, a choice other than 0 or 1
		// re-enters the current screen.
		case 18:
			if (pendingAction == 1) {
				if (menuChoice == 4) {
					playIntro = true;
					goToScreen(true, true);
					break;
				}
				if (menuChoice == 0) {
					if (((byte[]) null)[0] >= (saveCount > 4 ? 4 : saveCount)) {
						state = 19;
						setHudIcons(-1, 6);
						sprites[2].setPalette(1);
						sprites[2].setOutlinePalette(1);
						break;
					}
					state = 20;
					screenState = 2;
					resetFlag = false;
					subState = 0;
					pushScreen(0);
					pushScreen(62);
					flushScreens();
					break;
				}
				if (menuChoice == 1) {
					state = 20;
					screenState = 2;
					resetFlag = false;
					subState = 0;
					pushScreen(0);
					pushScreen(62);
					flushScreens();
				}
				break;
			}
			if (pendingAction == 2) {
				if (menuChoice != 0 && menuChoice != 1) {
					keysPressedNext = 0;
					keysHeldNext = 0;
					keysPressed = 0;
					keysHeld = 0;
					handleScreen(0);
					state = 7;
					break;
				}
				screenState = 2;
				resetFlag = false;
				subState = 0;
				pushScreen(0);
				pushScreen(62);
				flushScreens();
				break;
			}
			// pendingAction 3 queues menuEntry without a loading screen, and only for menuChoice 0
			// or 1.
			if (pendingAction == 3) {
				state = 20;
				if (menuChoice != 1 && menuChoice != 0) {
					break;
				}
				pushScreen(menuEntry);
				flushScreens();
			}
			break;
		case 19:
			// Waits until scrollText(3) wraps past the end of the text or back is pressed; the
			// text moves 3 px per frame.
			if (!scrollText(3) && (keysPressed & 0x2000) == 0) {
				break;
			}
			if (menuChoice == 0) {
				if (((byte[]) null)[0] >= (saveCount > 4 ? 4 : saveCount) && bonusSlot < 0) {
					bonusSlot = 0;
				}
				saveRecord();
			}
			screenState = 2;
			resetFlag = false;
			subState = 0;
			pushScreen(0);
			pushScreen(62);
			// continueLevel stops at 7.
			if (continueLevel < 7) {
				continueLevel++;
			}
			flushScreens();
			break;
		// State 20 lasts one frame and returns to 7, which the dialogue screen then turns into 9.
		case 20:
			state = 7;
			break;
		default:
			break;
		}
		lastTick = System.currentTimeMillis();
		// After showNotify sets waitRelease, ten frames are counted and the pause menu then opens
		// as if the soft key had been pressed.
		if (waitRelease && waitFrames < 10) {
			waitFrames++;
		}
		// Soft key -6 opens the pause menu, but not while a score page is open, and not from the
		// listed states, which already show a menu, a timer or text.
		if ((keysPressed & 0x1000) != 0 && !confirmOpen || waitFrames == 10) {
			if (waitRelease) {
				waitRelease = false;
				waitFrames = 0;
			}
			if (state != 17 && state != 16 && state != 11 && state != 23 && state != 22 && state != 10 && state != 19) {
				// open the pause menu
				enterTime = System.currentTimeMillis();
				setHudIcons(2, 1);
				previousState = state;
				state = 17;
				redraw = true;
				pauseMenuOpen = true;
				rebuildMenu = true;
				needsDraw = true;
				if (sprites[3] != null) {
					SpriteSheet.resetAnim(380, 0, true);
				}
				// A music track still within its duration is remembered, so exitCurrentScreen can
				// restart it on resume.
				if (isSoundPlaying(currentSound)) {
					pendingSound = currentSound;
				}
				stopSound();
				keysPressedNext = 0;
				keysHeldNext = 0;
				keysPressed = 0;
				keysHeld = 0;
				fpsCap = 12;
			}
		}
		// Rebuilds the pause list with fixed option codes. The scores entry appears only when some
		// current or saved score is non-zero, and not when the menu was opened from the puzzle
		// before the level was finished.
		if (rebuildMenu) {
			startMenu(-1, 4, 1);
			addMenuItem(texts[66], 0, 0);
			if ((currentScores[0] != 0 || savedScores[0] != 0 || currentScores[1] != 0 || savedScores[1] != 0
					|| currentScores[2] != 0 || savedScores[2] != 0 || currentScores[3] != 0
					|| savedScores[3] != 0) && (previousState != 24 || levelDone)) {
				addMenuItem(texts[85], 3, 0);
			}
			addMenuItem(soundOn ? texts[35] : texts[36], 2, 0);
			addMenuItem(texts[16], 5, 0);
			addMenuItem(texts[19], 6, 0);
			addMenuItem(texts[18], 9, 0);
			showHelp = false;
			showScores = false;
			showBlank = false;
			showExtra = false;
			confirmMainMenu = false;
			confirmExit = false;
			rebuildMenu = false;
			confirmRestart = false;
		}
	}

	/**
	 * Draws the pause menu (state 17) or the scrolling text (state 19) over what the current
	 * screen drew, then the HUD icons. Only the sub-view that is open is drawn, and most of them
	 * draw only when redraw is set.
	 */
	private static void paintScreen(Graphics g) {
		g.setClip(0, 0, 128, 128);
		sprites[2].setPalette(1);
		sprites[2].setOutlinePalette(1);
		switch (state) {
		case 17:
			g.setClip(0, 0, 128, 128);
			if (redraw) {
				drawBackground(g);
			}
			if (showHelp) {
				if (redraw) {
					drawPager();
					redraw = false;
				}
			} else if (showScores) {
				if (redraw) {
					drawCredits(g);
					redraw = false;
				}
			} else if (showBlank) {
				if (redraw) {
					redraw = false;
				}
			} else if (confirmMainMenu) {
				sprites[2].drawText(g, texts[26], 64, 36, 93, -1, -1, 17, 0, true);
				drawMenuItems(g, sprites[2], 64, 86, 16);
			} else if (confirmRestart) {
				sprites[2].drawText(g, texts[25], 64, 16, 93, -1, -1, 17, 0, true);
				drawMenuItems(g, sprites[2], 64, 86, 16);
			} else if (confirmExit) {
				sprites[2].setPalette(3);
				sprites[2].setOutlinePalette(3);
				sprites[2].drawString(g, texts[18], 64, 10, 3);
				sprites[2].setPalette(1);
				sprites[2].setOutlinePalette(1);
				sprites[2].drawText(g, texts[27], 64, 36, 93, -1, -1, 17, 0, true);
				drawMenuItems(g, sprites[2], 64, 86, 16);
			} else {
				drawMenuItems(g, sprites[2], 64, 64, 16);
			}
			redraw = false;
			break;
		case 19:
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			drawScrollText(g, 64, 32, 2);
			break;
		default:
			break;
		}
		drawHudIcons(g);
	}

	/**
	 * Closes the pause menu. For states 7 and 9, the time spent in the menu (enterTime was set
	 * when it opened) is added to totalTime. Then the remembered track is restarted and the
	 * previous state restored.
	 */
	private static void exitCurrentScreen() {
		if (previousState == 9 || previousState == 7) {
			enterTime = System.currentTimeMillis() - enterTime;
			totalTime += enterTime;
			enterTime = 0L;
		}
		setHudIcons(0, -1);
		queueSound(pendingSound);
		state = previousState;
		pauseMenuOpen = false;
	}

	/**
	 * Wraps playSoundIfEnabled so that a failing sound call never stops the menu logic.
	 */
	private static void playSoundSafe(int id) {
		try {
			playSoundIfEnabled(id);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Length in ms of music tracks 0 to 6, used to estimate whether a track is still playing; any
	 * other index gets 3000.
	 */
	private static int soundDuration(int index) {
		if (index == 0) {
			return 13000;
		}
		if (index == 2) {
			return 3000;
		}
		if (index == 1) {
			return 12000;
		}
		if (index == 3) {
			return 8000;
		}
		if (index == 4) {
			return 12000;
		}
		if (index == 5) {
			return 9000;
		}
		if (index == 6) {
			return 10000;
		}
		return 3000;
	}

	/**
	 * Turns each loaded sound byte array into a Sound object once and drops the bytes. It is
	 * called when the loading screen finishes, so the sounds are ready before the next screen
	 * starts.
	 */
	private static void loadSounds() {
		try {
			for (int index = 0; index < soundBytes.length; index++) {
				if (soundBytes[index] != null && soundObjects[index] == null) {
					soundObjects[index] = new Sound(soundBytes[index], 1);
					soundBytes[index] = null;
				}
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Starts sound idx after stopping the current one. An effect (7 or more) is dropped while a
	 * music track below 7 is still within its duration, so clicks never cut off music. Only tracks
	 * below 7 reset soundStartTime.
	 */
	private static void playSound(int idx, int loop) {
		if (idx < 0) {
			return;
		}
		if (idx >= 7 && currentSound < 7 && isSoundPlaying(currentSound)) {
			return;
		}
		stopSound();
		playingSound = idx;
		try {
			if (soundObjects[idx] != null) {
				if (idx >= 0 && idx < 7) {
					soundStartTime = System.currentTimeMillis();
				}
				soundObjects[idx].setGain(0);
				soundObjects[idx].play(1);
				soundObjects[idx].setGain(255);
				soundObjects[idx].play(1);
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Stops the playing sound and moves soundStartTime back by that sound's duration, so
	 * isSoundPlaying then reports it finished. Does nothing when no sound is playing.
	 */
	private static void stopSound() {
		if (playingSound >= 0 && soundObjects[playingSound] != null) {
			try {
				soundStartTime -= (long) soundDuration(playingSound);
				if (soundObjects[playingSound] != null) {
					soundObjects[playingSound].stop();
				}
				playingSound = -1;
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	/**
	 * Estimated from elapsed time only. Track 0 started 5000 ms ago counts as playing, since 5000
	 * < 13000; indices outside 0 to 6 always count as stopped.
	 */
	private static boolean isSoundPlaying(int index) {
		if (index >= 0 && index < 7) {
			if (System.currentTimeMillis() - soundStartTime < soundDuration(index)) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Plays idx only when sound is on, and forgets any track waiting to be resumed.
	 */
	private static void playSoundIfEnabled(int idx) {
		if (idx < 0) {
			return;
		}
		if (!soundOn) {
			return;
		}
		playSound(idx, 0);
		pendingSound = -1;
	}

	/**
	 * Records idx as the current track even when sound is off, so pausing and hiding can remember
	 * it; it is played only when sound is on.
	 */
	private static void queueSound(int idx) {
		if (idx < 0) {
			return;
		}
		if (!soundOn) {
			currentSound = idx;
			return;
		}
		lastSound = idx;
		currentSound = idx;
		playSound(lastSound, 0);
		pendingSound = -1;
	}

	/**
	 * Advances the scrolling text by delta pixels with wrap-around, and turns the pixel position
	 * into the first line to draw plus a vertical offset for it. Returns true when the position
	 * wrapped past textMaxScroll.
	 */
	private static boolean scrollText(int delta) {
		boolean wrapped = false;
		if ((scrollPos += delta) > textMaxScroll) {
			scrollPos -= textMaxScroll;
			wrapped = true;
		} else if (scrollPos < 0) {
			scrollPos = textMaxScroll;
		}
		// The first textLeft pixels are a blank lead-in, so the text starts below the visible area
		// and scrolls up into it.
		if (scrollPos < textLeft) {
			scrollIndex = 0;
			scrollOffsetY = textLeft - scrollPos;
		} else {
			// Example with textLeft 80 and lineHeight 12 at scrollPos 110: line (110 - 80) / 12 =
			// 2 is drawn first, at offset 24 - 110 + 80 = -6, so it is partly scrolled off the
			// top.
			scrollIndex = (scrollPos - textLeft) / lineHeight;
			scrollOffsetY = (scrollPos - textLeft) / lineHeight * lineHeight - scrollPos + textLeft;
		}
		return wrapped;
	}

	private static void drawScrollText(Graphics g, int x, int y, int font) {
		sprites[font].drawTextLimited(g, scrollTextValue, 64, y + scrollOffsetY, textWidth, scrollIndex, visibleLines, 17, 2, false, 200);
	}

	/**
	 * Sets progress back to level 0 with no scores and no character chosen, then saves. After the
	 * last level pendingReset is set, and in that case maxLevel survives, so unlocks stay.
	 */
	private static void resetSave() {
		level = 0;
		if (!pendingReset) {
			maxLevel = 0;
		} else {
			pendingReset = false;
		}
		for (int i = 0; i < 4; i++) {
			savedScores[i] = 0;
			currentScores[i] = 0;
			shownScores[i] = 0;
		}
		language = -1;
		saveRecord();
	}

	/**
	 * Packs progress into a 38-byte record and writes it as record 1 of the "LOVE" store, adding
	 * it when the store is empty. Layout: bytes 0 and 1 flags, 2 to 9 four scores, 10 level, 23
	 * language, 24 to 36 grades, 37 maxLevel; bytes 11 to 22 stay 0. Errors are swallowed after
	 * the store is closed.
	 */
	private static void saveRecord() {
		byte[] save = new byte[38];
		// firstSave is raised while nothing has been reached yet; the result screen shows an extra
		// line once and clears it.
		if (maxLevel == 0) {
			firstSave = true;
		}
		if (level > maxLevel) {
			maxLevel = level;
		}
		save[0] = saveFlagA;
		save[1] = saveFlagB;
		for (int i = 0; i < 4; i++) {
			// Each score is stored low byte first in 16 bits, and higher bits are lost, so 70000
			// is saved as 4464.
			save[2 + (i << 1)] = (byte) savedScores[i];
			save[2 + (i << 1) + 1] = (byte) (savedScores[i] >> 8);
			// Committing also resets the live and the animated scores to the saved ones.
			shownScores[i] = savedScores[i];
			currentScores[i] = savedScores[i];
		}
		save[10] = (byte) level;
		save[23] = language;
		for (int i = 0; i < codeBytes.length; i++) {
			save[i + 24] = codeBytes[i];
		}
		save[37] = (byte) maxLevel;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("LOVE", true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(save, 0, 38);
			} else {
				rs.setRecord(1, save, 0, 38);
			}
			rs.closeRecordStore();
			return;
		} catch (Exception ex) {
			closeStore(rs);
			return;
		}
	}

	/**
	 * Closes a store left open by a failure, ignoring any further error.
	 */
	private static void closeStore(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Resets the script values for a stage. Values 53 to 57 are the meter steps used by addScore,
	 * and the meter starts at 2816 of 5632, which is 50 percent and matches progress.
	 */
	static void setupRuntime(int stage) {
		runtime.setValue(53, 512);
		runtime.setValue(54, 256);
		runtime.setValue(55, 128);
		runtime.setValue(56, -256);
		runtime.setValue(57, -512);
		progress = 50;
		scoreEnabled = true;
		baseScore = 2816;
		runtime.setValue(0, 2816);
		runtime.setValue(1, 5632);
	}

	/**
	 * Applies one scored event. It finds the soundTable row whose key equals value, then adds the
	 * step held in the runtime value that row names to the meter (value 0). If the result stays
	 * between 0 and the maximum (value 1), it also adds the row's delta to the character chosen by
	 * kindCode. Example: key 24 with the meter at 2816 gives 3328, about 59 percent, and adds 170.
	 */
	static void addScore(int value) {
		int[] entry = null;
		for (int i = 0; i < soundTable.length; i++) {
			if (soundTable[i][0] == value) {
				entry = soundTable[i];
				break;
			}
		}
		// Unknown keys change nothing.
		if (entry == null) {
			return;
		}
		int total = runtime.getValue(0) + runtime.getValue(entry[1]);
		// A step that would leave the 0 to maximum range is ignored entirely, the score change
		// included.
		if (total <= runtime.getValue(1) && total >= 0) {
			runtime.setValue(0, total);
			if (kindCode == 2) {
				runtime.setValue(37, runtime.getValue(37) + entry[2]);
				return;
			}
			if (kindCode == 3) {
				runtime.setValue(38, runtime.getValue(38) + entry[2]);
				return;
			}
			if (kindCode == 1) {
				runtime.setValue(39, runtime.getValue(39) + entry[2]);
				return;
			}
			if (kindCode == 4) {
				runtime.setValue(40, runtime.getValue(40) + entry[2]);
			}
		}
	}

	/**
	 * Staged loader for level text, used by the loading screen when menuEntry is 6. Steps 16 to 25
	 * load the dialogue script /dia<level+1>, 26 to 35 the common texts, and 36 or more the level
	 * texts /GAME_TEXT<level+1>. Each part loads only while it is still null. Returns false if a
	 * read fails.
	 */
	private static boolean loadTextFor(int unit) {
		try {
			if (unit > 35 && gameText == null) {
				openResource(new StringBuffer().append("/GAME_TEXT").append(level + 1).toString());
				int len;
				// The level's string count is the gap between its offset and the next level's:
				// level 0 reads 126 - 92 = 34 strings.
				gameText = new String[len = textOffsets[level + 1] - textOffsets[level]];
				for (int i = 0; i < len; i++) {
					gameText[i] = stripMarkup(input.readUTF());
				}
				closeResource(true);
			} else if (unit > 25 && commonText == null) {
				loadCommonText();
			} else if (unit > 15 && runtime.data == null) {
				openResource(new StringBuffer().append("/dia").append(level + 1).toString());
				// The script file starts with its byte length as a 4-byte int.
				byte[] data = new byte[input.readInt()];
				readBytes(data);
				closeResource(true);
				runtime.load(data);
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Reads the 22 strings shared by all levels, which getText serves for indices 590 to 611.
	 */
	private static void loadCommonText() throws IOException {
		openResource("/GAME_TEXT_COMMON");
		commonText = new String[22];
		for (int i = 0; i < 22; i++) {
			commonText[i] = stripMarkup(input.readUTF());
		}
		closeResource(true);
	}

	/**
	 * Drops the script, texts, answer lists and speaker sprites so the next loading pass has
	 * memory; the loading screen calls it on entry.
	 */
	private static void unloadResources() {
		runtime.clear();
		commonText = null;
		gameText = null;
		menuItems = null;
		menuOrder = null;
		menuSizes = null;
		textBlock = null;
		leftSprite = null;
		rightSprite = null;
		altLeftSprite = null;
		altRightSprite = null;
	}

	// removes the text between the language markers that don't apply and inserts the hero name for {N}
	private static String stripMarkup(String value) {
		// By default '[' opens a skipped part, '|' closes it and ']' is dropped; with language 1,
		// '|' opens, ']' closes and '[' is dropped. So "[A|B]" gives "B" for language 0 or -1 and
		// "A" for language 1.
		StringBuffer buffer = new StringBuffer(200);
		int open = 91;
		int close = 124;
		int skip = 93;
		if (language == 1) {
			open = 124;
			close = 93;
			skip = 91;
		}
		int depth = 0;
		for (int i = 0; i < value.length(); i++) {
			char ch;
			if ((ch = value.charAt(i)) == open) {
				depth++;
			} else if (depth > 0) {
				if (value.charAt(i) == close) {
					depth--;
				}
			} else if (ch != skip) {
				// "{N}" becomes playerName; the check i < length - 2 makes sure both following
				// characters exist.
				if (ch == '{' && i < value.length() - 2 && value.charAt(i + 1) == 'N' && value.charAt(i + 2) == '}') {
					buffer.append(playerName);
					i += 2;
				} else {
					buffer.append(ch);
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Each '^' toggles between two control codes: the first becomes a backslash and 4, the next a
	 * backslash and 1. So "a^b^c" becomes "a\4b\1c"; append(int) writes the digit as text.
	 */
	private static String escapeCaret(String source) {
		StringBuffer sb = new StringBuffer(200);
		boolean opened = false;
		for (int i = 0; i < source.length(); i++) {
			char ch;
			if ((ch = source.charAt(i)) == '^') {
				opened = !opened;
				sb.append('\\').append(opened ? 4 : 1);
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Maps a character id from 0 to 4 to its sprite sheet for the current language. Id 1 gives
	 * sprites[9] when language is 0 and sprites[11] otherwise; an id outside 0 to 4 yields a
	 * negative slot.
	 */
	private static SpriteSheet getSprite(int id) {
		boolean english = language == 0;
		int slot = binarySearch(slotKeys, id);
		if (english) {
			return sprites[slotSprites[slot]];
		}
		return sprites[slotSpritesAlt[slot]];
	}

	/**
	 * kindCode keeps the right-hand speaker id, which addScore and the dialogue screen use to pick
	 * which of the four scores moves.
	 */
	static void setSpriteSlots(int left, int right) {
		leftSprite = getSprite(left);
		rightSprite = getSprite(right);
		kindCode = right;
	}

	/**
	 * Sets the left animation from slotTargets for the soundKeys entry equal to value, unless some
	 * command of the current dialogue node has end marker 22. Example: value 21 is entry 2, so
	 * leftIndex becomes 0.
	 */
	static void unlockLevel(int value) {
		ScriptCommand[] commands = runtime.dialog.getNode(menuCursor).commands;
		for (int i = 0; i < commands.length; i++) {
			if (commands[i].hasEndMarker(22)) {
				return;
			}
		}
		for (int i = 0; i < soundKeys.length; i++) {
			if (soundKeys[i] == value) {
				leftIndex = slotTargets[i];
			}
		}
	}

	/**
	 * Called when the speaker selection changes. It resets the two animations so that the active
	 * side gets animation 20 and the other side 0, and it previews the highlighted answer when
	 * selection 0 is active and answers exist.
	 */
	static void setSelection(int value) {
		prevSelection = selection;
		selection = value;
		selectedIndex = -1;
		if (prevSelection != value) {
			leftIndex = 20;
			rightIndex = 0;
			if ((subMenu ? altSelection : selection) != 0) {
				// Three XORs swap the two ints: 20 and 0 become 0 and 20.
				leftIndex ^= rightIndex;
				rightIndex ^= leftIndex;
				leftIndex ^= rightIndex;
			}
			if ((subMenu ? altSelection : selection) == 0 && menuItems != null) {
				runtime.previewOption(menuOrder[menuCursor]);
			}
		}
	}

	/**
	 * -1 hides the portrait. Otherwise the index is 0 to 4 for language 0 and 5 to 9 for other
	 * languages, and the selection is cleared; a change of id forces a full redraw.
	 */
	static void setSelectedIndex(int value) {
		if (value == -1) {
			selectedIndex = value;
			return;
		}
		int base = language == 0 ? 0 : 5;
		selectedIndex = base + binarySearch(slotIds, value);
		selection = -1;
		selSprite = getSprite(value);
		if (lastSelectedId != value) {
			lastSelectedId = value;
			redraw = true;
			redrawPartial = false;
		}
	}

	/**
	 * Maps a global text index to its string. Below 590 it comes from the loaded level block, so
	 * the index must lie within the current level's range; 590 and above come from the common
	 * block. getText(100) on level 0 returns gameText[8].
	 */
	private static String getText(int index) {
		if (index < 590) {
			return gameText[index - textOffsets[level]];
		}
		return commonText[index - 590];
	}

	/**
	 * Outside the score pages only the meter bar is drawn. When a score page is open, each
	 * character with any score gets a 25-px row with the player name, its label and an animated
	 * bar.
	 */
	private static void drawSaveSlots() {
		if (!confirmOpen && !showScores) {
			drawProgressBar(3, 0, false, false);
		} else {
			String[] labels = {labelA, labelB, labelC, labelD};
			for (int i = 0; i < 4; i++) {
				if (currentScores[i] != 0 || savedScores[i] != 0) {
					curGraphics.setColor(12500670);
					curGraphics.fillRect(0, 15 + i * 25, 128, 24);
					curGraphics.setColor(-1);
					curGraphics.fillRect(1, 16 + i * 25, 126, 22);
					sprites[2].setPalette(0);
					sprites[2].setOutlinePalette(0);
					sprites[2].drawString(curGraphics, playerName, 10, 19 + i * 25, 20);
					sprites[2].drawString(curGraphics, labels[i], 118, 19 + i * 25, 24);
					if (currentScores[i] > shownScores[i]) {
						drawProgressBar(29, i, true, true);
					} else if (currentScores[i] < shownScores[i]) {
						drawProgressBar(29, i, true, false);
					} else if (currentScores[i] == shownScores[i]) {
						drawProgressBar(29, i, true, false);
					}
				}
			}
		}
	}

	/**
	 * Draws the dialogue text area from y 78. It shows a portrait, then either the shuffled
	 * answers (when the previous line is not being viewed) or the current text block, with arrows
	 * when there are more lines or more answers.
	 */
	private static void drawList(Graphics g) {
		boolean hasItems = menuItems != null;
		if (!hasItems && textBlock == null) {
			return;
		}
		if ((subMenu ? altSelectedIndex : selectedIndex) >= 0) {
			int idx;
			// With language 0 the index is shifted by 5, so any value above 5 draws the right-hand
			// speaker's animation and smaller values the left-hand one. Outside layout 1, a
			// separator frame is also drawn at x 64.
			if ((idx = language == 0 ? (subMenu ? altSelectedIndex : selectedIndex) + 5
					: subMenu ? altSelectedIndex : selectedIndex) > 5) {
				if (portraitLayout == 1) {
					selSprite.paintAnimFrame(g, subMenu ? altRightIndex : rightIndex, 0, 88, 73, 0, 0, 0);
				} else {
					selSprite.paintAnimFrame(g, subMenu ? altRightIndex : rightIndex, 0, 56, 73, 0, 0, 0);
					sprites[14].paintFrame(g, 10, 64, 73, 0, 0, 0);
				}
			} else if (portraitLayout == 1) {
				(subMenu ? altLeftSprite : leftSprite).paintAnimFrame(g, subMenu ? altLeftIndex : leftIndex, 0, 88, 73, 0, 0, 0);
			} else {
				(subMenu ? altLeftSprite : leftSprite).paintAnimFrame(g, subMenu ? altLeftIndex : leftIndex, 0, 56, 73, 0, 0, 0);
				sprites[14].paintFrame(g, 10, 64, 73, 0, 0, 0);
			}
		}
		int y = 78;
		if (hasItems && !subMenu) {
			int span = 0;
			for (int i = menuTop; i < menuItems.length; i++) {
				// Each answer gets its wrapped height, but never more than the rows that are left;
				// the loop stops once visibleRows is filled.
				int height = menuSizes[i] < visibleRows - span ? menuSizes[i] : visibleRows - span;
				if (i == menuCursor) {
					g.setColor(titleColor);
					g.fillRect(0, y - 2, 128, height * rowHeight);
				}
				// While the highlighted answer is scrolled, its bullet frame is hidden.
				if (i != menuCursor || textScroll == 0) {
					sprites[14].paintFrame(g, 4, 0, y, 0, 0, 0);
				}
				if (i == menuCursor) {
					selectedPalette = 2;
					sprites[2].setPalette(selectedPalette);
					sprites[2].setOutlinePalette(selectedPalette);
					sprites[textFont].drawText(g, menuItems[i], 8, y, 114, textScroll, height, 20, 2, true);
				} else {
					sprites[2].setPalette(0);
					sprites[2].setOutlinePalette(0);
					sprites[textFont].drawText(g, menuItems[i], 8, y, 114, textScroll, height, 20, 2, true);
				}
				if ((span += height) >= visibleRows) {
					break;
				}
				// The next answer starts after the full height of this one, even when this one was
				// clipped.
				y += menuSizes[i] * rowHeight;
			}
			if (menuSizes[menuCursor] - textScroll > visibleRows) {
				sprites[14].paintFrame(g, 3, 127, 96, 0, 0, 0);
			}
			if (textScroll > 0) {
				sprites[14].paintFrame(g, 2, 1, 96, 0, 0, 0);
			}
			// The arrows at the bottom show whether answers exist above, below or both.
			if (menuCursor > 0 && menuCursor < menuItems.length - 1) {
				sprites[14].paintFrame(g, 1, 59, 128, 0, 0, 0);
				sprites[14].paintFrame(g, 0, 59, 128, 0, 0, 0);
				return;
			}
			if (menuCursor > 0) {
				sprites[14].paintFrame(g, 1, 64, 128, 0, 0, 0);
				return;
			}
			if (menuCursor < menuItems.length - 1) {
				sprites[14].paintFrame(g, 0, 54, 128, 0, 0, 0);
				return;
			}
			return;
		}
		if (textBlock != null) {
			sprites[2].drawText(g, textBlock, 8, 78, 114, textBlockScroll, visibleRows, 20, 2, true);
			if (SpriteSheet.lineCount - textBlockScroll > visibleRows) {
				sprites[14].paintFrame(g, 3, 127, 96, 0, 0, 0);
			}
			if (textBlockScroll > 0) {
				sprites[14].paintFrame(g, 2, 1, 96, 0, 0, 0);
			}
		}
	}

	/**
	 * Score page: clears the screen and draws the title texts[85] and the per-character bars.
	 * scoreMode 1 turns on the animated view and hides the HUD icons.
	 */
	private static void drawCredits(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		sprites[2].drawText(g, texts[85], 64, 10, 96, -1, -1, 3, 0, true);
		if (scoreMode == 1) {
			confirmOpen = true;
			setHudIcons(-1, -1);
		}
		drawSaveSlots();
	}

	/**
	 * Draws a bar frame at row y + slot * 25. With animate set and a score page open, the shown
	 * score moves 10 points per call toward the live one, playing sound 10 on the first rising
	 * call or sound 9 on the first falling call. Without animate it is the meter bar: 104 *
	 * progress / 100 px plus a marker.
	 */
	private static void drawProgressBar(int y, int slot, boolean animate, boolean direction) {
		curGraphics.setColor(16775899);
		curGraphics.fillRect(12, y + slot * 25, 104, 6);
		curGraphics.setColor(12688948);
		curGraphics.fillRect(13, y + 1 + slot * 25, 102, 4);
		curGraphics.setColor(-10466428);
		if (animate) {
			if (confirmOpen) {
				if (direction) {
					curGraphics.setColor(-10466428);
					if (!barShown) {
						playSoundSafe(10);
						barShown = true;
					}
					// Clamped so the animation never overshoots: shown 95 with live 100 gives 100
					// rather than 105.
					shownScores[slot] = shownScores[slot] + 10 > currentScores[slot] ? currentScores[slot] : shownScores[slot] + 10;
					int width;
					// Example: baseScore 2816, shown 0 and maximum 5632 give 104 * 2816 / 5632 =
					// 52 px, capped at 104.
					if ((width = 104 * (baseScore + shownScores[slot]) / runtime.getValue(1)) > 104) {
						width = 104;
					}
					curGraphics.setColor(12688948);
					curGraphics.fillRect(13, 30 + slot * 25, 102, 4);
					curGraphics.setColor(-10466428);
					curGraphics.fillRect(13, 30 + slot * 25, width - 2, 4);
				} else {
					if (!barShown) {
						playSoundSafe(9);
						barShown = true;
					}
					shownScores[slot] = shownScores[slot] - 10 < currentScores[slot] ? currentScores[slot] : shownScores[slot] - 10;
					int width;
					if ((width = 104 * (baseScore + shownScores[slot]) / runtime.getValue(1)) < 2) {
						width = 2;
					}
					curGraphics.setColor(12688948);
					curGraphics.fillRect(13, 30 + slot * 25, 102, 4);
					curGraphics.setColor(-10466428);
					curGraphics.fillRect(13, 30 + slot * 25, width - 2, 4);
				}
			} else {
				int width = 104 * (baseScore + shownScores[slot]) / runtime.getValue(1);
				curGraphics.setColor(12688948);
				curGraphics.fillRect(13, y + 1 + slot * 25, 102, 4);
				curGraphics.setColor(-10466428);
				curGraphics.fillRect(13, y + 1 + slot * 25, width - 2, 4);
			}
		} else {
			// 50 percent gives 52 px, and the marker then sits at x 64.
			int width = 104 * progress / 100;
			curGraphics.fillRect(13, y + 1 + slot * 25, width - 2, 4);
			sprites[14].paintFrame(curGraphics, 13, width + 12, y + 2 + slot * 25, 0, 0, 0);
		}
		sprites[2].setPalette(1);
		sprites[2].setOutlinePalette(1);
	}

	/**
	 * Staged loader for the start-up pack, called once per loading step. Step 1 reads /CONFIG,
	 * steps 16 to 25 the font table, 26 to 35 the 91 menu strings, and 36 or more the save record.
	 * Each part runs only while its target is still null, and failures inside the config and text
	 * parts are ignored.
	 */
	private static boolean loadResources(int which) {
		try {
			if (which == 1) {
				try {
					openResource("/CONFIG");
					byte count;
					// /CONFIG layout: a count byte, that many file names as UTF strings, one int
					// per file (used as that file's end offset), a short entry count, then five
					// ints per entry.
					configNames = new String[count = input.readByte()];
					configOffsets = new int[count];
					for (int k = 0; k < count; k++) {
						configNames[k] = input.readUTF();
					}
					for (int k = 0; k < count; k++) {
						configOffsets[k] = input.readInt();
					}
					archive = new int[(archiveCount = input.readShort()) * 5];
					for (int k = 0; k < archive.length; k++) {
						archive[k] = input.readInt();
					}
				} catch (Exception ex) {
				}
			} else if (which > 15 && SpriteSheet.fontTable == null) {
				openResource("/font_table");
				byte[] fontBytes = new byte[input.readInt()];
				readBytes(fontBytes);
				SpriteSheet.fontTable = (short[]) readObject(fontBytes);
			} else if (which > 25 && texts == null) {
				try {
					openResource("/GAME_TEXT_MENU");
					texts = new String[91];
					for (int k = 0; k < 91; k++) {
						texts[k] = input.readUTF();
					}
				} catch (Exception ex) {
				}
			} else if (which > 35 && saveData == null) {
				saveData = new byte[38];
				boolean noExist = false;
				RecordStore rs = null;
				try {
					rs = RecordStore.openRecordStore("LOVE", true);
					if (rs.getNumRecords() == 0) {
						noExist = true;
					} else {
						byte[] record;
						// A record of any other length is treated as missing and replaced with a
						// fresh one.
						if ((record = rs.getRecord(1)).length != 38) {
							noExist = true;
						} else {
							saveData = record;
							saveFlagA = record[0];
							saveFlagB = record[1];
							for (int k = 0; k < 4; k++) {
								// The high byte is shifted without masking, so it keeps its sign:
								// a score of 32768 or more reads back as negative.
								savedScores[k] = record[2 + (k << 1)] & 0xff | record[2 + (k << 1) + 1] << 8;
								shownScores[k] = savedScores[k];
								currentScores[k] = savedScores[k];
							}
							level = record[10];
							// Language also picks the title colour: 1213289 for language 1,
							// 5350050 otherwise.
							titleColor = (language = record[23]) == 1 ? 1213289 : 5350050;
							if (language != -1) {
								playerName = texts[languageIndexes[language]];
								Math.abs(language - 1);
							}
							for (int k = 0; k < codeBytes.length; k++) {
								codeBytes[k] = record[k + 24];
							}
							// After loading, maxLevel is never below level.
							if ((maxLevel = record[37]) < level) {
								maxLevel = level;
							}
						}
					}
					rs.closeRecordStore();
				} catch (Exception ex) {
					closeStore(rs);
				}
				// A missing or malformed record is replaced through resetSave, which also writes
				// it.
				if (noExist) {
					resetSave();
				}
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Sends the player to the character choice (screen 5) with menuChoice 4.
	 */
	private static void startNewGame() {
		playIntro = true;
		menuChoice = 4;
		pushScreen(5);
		flushScreens();
	}

	/**
	 * Saves, then queues the loading screen for this level's pack (5 + level) followed by the
	 * dialogue screen 6. pendingAction 3 and state 20 are set for updateMenuState.
	 */
	private static void beginLevel() {
		saveRecord();
		pendingAction = 3;
		state = 20;
		menuEntry = 6;
		menuChoice = 4;
		screenState = 5 + level;
		resetFlag = false;
		subState = 0;
		pushScreen(0);
		pushScreen(6);
		flushScreens();
	}

	/**
	 * Returns to the main menu; with reset, the menu pack (2) is first reloaded through the
	 * loading screen. intro decides whether the menu restarts track 0.
	 */
	private static void goToScreen(boolean reset, boolean intro) {
		playIntro = intro;
		if (reset) {
			screenState = 2;
			resetFlag = false;
			subState = 0;
			pushScreen(0);
		}
		pushScreen(2);
		flushScreens();
	}

	/**
	 * Scrolling info text (screen 54), run through the four handleScreen phases. Phase 0 builds
	 * the text, replacing {V} in texts[53] with the MIDlet-Version property and appending
	 * texts[54]. Phase 1 scrolls it, and phase 2 draws it inside a clip between the title and the
	 * arrows.
	 */
	private static void handleInfoScreen(int phase) {
		if (phase == 0) {
			queueSound(0);
			sprites[2].setPalette(1);
			sprites[2].setOutlinePalette(1);
			String payload;
			int token;
			if ((token = (payload = escapeCaret(texts[53])).indexOf("{V}")) > 0) {
				String version = ((MIDlet) GloftVAMP.instance).getAppProperty("MIDlet-Version");
				StringBuffer sb = new StringBuffer(500).append(payload.substring(0, token)).append(version)
						.append(payload.substring(token + 3, payload.length())).append('|');
				for (int i = 54; i < 55; i++) {
					sb.append('|').append('|').append(escapeCaret(texts[54]));
				}
				payload = sb.toString();
			}
			sprites[textFont].lineSpacing = 2;
			lineHeight = sprites[textFont].lineSpacing + sprites[textFont].getFontHeight(0);
			// Height of the text window: the screen minus two bands of 12 + lineHeight. With
			// lineHeight 12 that is 128 - 48 = 80 px, and visibleLines becomes 80 / 12 + 2 = 8.
			int areaHeight = 128 - (12 + lineHeight << 1);
			int font = textFont;
			scrollTextValue = payload;
			textWidth = 128;
			textLeft = areaHeight;
			scrollIndex = 0;
			scrollPos = 0;
			lineHeight = sprites[font].lineSpacing + sprites[font].getFontHeight(0);
			visibleLines = textLeft / lineHeight + 2;
			// The scroll range is the height returned by drawText for the whole text with a null
			// Graphics, plus the blank lead-in. The text therefore rises in from below and leaves
			// the top completely before wrapping.
			textMaxScroll = sprites[font].drawText(null, scrollTextValue, 0, 0, textWidth, -1, -1, 20, 1, true) + textLeft;
			setHudIcons(-1, 1);
		}
		if (phase == 1) {
			int delta = 0;
			// Holding up scrolls back 10 px per frame and holding down forward 10 px, while back
			// leaves the screen; otherwise the text creeps forward 1 px per frame.
			if ((keysHeld & 0x4004) != 0) {
				delta = -10;
			} else if ((keysHeld & 0x20100) != 0) {
				delta = 10;
			} else if ((keysPressed & 0x2000) != 0) {
				stopSound();
				goToScreen(false, false);
				keysPressedNext = 0;
				keysHeldNext = 0;
				keysPressed = 0;
				keysHeld = 0;
			} else {
				delta = 1;
			}
			scrollText(delta);
		}
		if (phase == 2) {
			curGraphics.setColor(0);
			curGraphics.fillRect(0, 0, 128, 128);
			sprites[2].setPalette(3);
			sprites[2].setOutlinePalette(3);
			sprites[2].drawString(curGraphics, texts[17], 64, 12, 3);
			sprites[14].paintFrame(curGraphics, 0, 59, 118, 0, 0, 0);
			sprites[14].paintFrame(curGraphics, 1, 59, 118, 0, 0, 0);
			sprites[2].setPalette(1);
			sprites[2].setOutlinePalette(1);
			curGraphics.setClip(0, 12 + lineHeight, 128, 128 - (12 + lineHeight << 1));
			drawScrollText(curGraphics, 64, 12 + lineHeight, textFont);
			curGraphics.setClip(0, 0, 128, 128);
			drawHudIcons(curGraphics);
		}
		if (phase == 3) {
			System.gc();
		}
	}

	// asks whether sound should be enabled
	private static void handleOptionsMenu(int phase) {
		// Phase 0 offers two rows (texts 22 and 21) with the cursor on the second. Confirming row
		// 0 turns sound on and row 1 turns it off, and either choice leaves the screen. Drawing
		// happens only when redraw is set.
		if (phase == 0) {
			startMenu(-1, 4, 1);
			addMenuItem(texts[22], 0, 0);
			addMenuItem(texts[21], 0, 0);
			listCursor = 1;
			sprites[2].setPalette(1);
			sprites[2].setOutlinePalette(1);
			sprites[2].charSpacing = 0;
			sprites[2].lineSpacing = 1;
			setHudIcons(2, -1);
			needsDraw = true;
			redraw = true;
		}
		if (phase == 1) {
			if ((keysPressed & 0x20100) != 0) {
				selectNext();
			} else if ((keysPressed & 0x4004) != 0) {
				selectPrevious();
			} else if ((keysPressed & 0x41020) != 0) {
				switch (listCursor) {
				case 0:
					soundOn = true;
					flushScreens();
					break;
				case 1:
					soundOn = false;
					flushScreens();
					break;
				default:
					break;
				}
			}
			keysPressedNext = 0;
			keysHeldNext = 0;
			keysPressed = 0;
			keysHeld = 0;
			needsDraw = true;
		}
		if (phase == 2 && redraw) {
			curGraphics.setColor(0);
			curGraphics.fillRect(0, 0, 128, 128);
			sprites[2].setPalette(1);
			sprites[2].setOutlinePalette(1);
			sprites[2].drawString(curGraphics, texts[3], 64, 39, 17);
			for (int i = 0; i < 2; i++) {
				int saved = sprites[2].getPalette();
				if (i == listCursor) {
					sprites[3].paintAnim(curGraphics, 380, 44, 76 + (i << 4), 0, 0, 0);
					sprites[2].setPalette(4);
					sprites[2].setOutlinePalette(4);
				}
				sprites[2].drawString(curGraphics, optionLabels[i], 64, 76 + (i << 4), 3);
				sprites[2].setPalette(saved);
				sprites[2].setOutlinePalette(saved);
			}
			drawHudIcons(curGraphics);
			redraw = false;
		}
		if (phase == 3) {
			sprites[2].setPalette(1);
			sprites[2].setOutlinePalette(1);
			clearMenu();
		}
	}

	/**
	 * Draws a help page from scrollTextValue, with the title, the page number "n / 2" and arrows
	 * when more lines lie above or below. It draws through curGraphics, so it may run only during
	 * a paint.
	 */
	private static void drawPager() {
		sprites[2].setPalette(3);
		sprites[2].setOutlinePalette(3);
		sprites[2].drawString(curGraphics, texts[16], 64, 12, 3);
		curGraphics.setColor(16483840);
		curGraphics.fillRect(6, 20, 115, 1);
		sprites[2].setPalette(1);
		sprites[2].setOutlinePalette(1);
		sprites[14].paintFrame(curGraphics, 2, 8, 9, 0, 0, 0);
		sprites[14].paintFrame(curGraphics, 3, 120, 9, 0, 0, 0);
		sprites[textFont].drawText(curGraphics, scrollTextValue, 64, 27, 120, scrollIndex, visibleLines, 17, 2, true);
		sprites[2].setPalette(1);
		sprites[2].setOutlinePalette(1);
		sprites[textFont].drawString(curGraphics, new StringBuffer().append(listCursor + 1).append(" / ").append(2).toString(), 64, 118, 17);
		if (SpriteSheet.lineCount - scrollIndex > visibleLines && scrollIndex > 0) {
			sprites[14].paintFrame(curGraphics, 0, 59, 118, 0, 0, 0);
			sprites[14].paintFrame(curGraphics, 1, 59, 118, 0, 0, 0);
			return;
		}
		if (SpriteSheet.lineCount - scrollIndex > visibleLines) {
			sprites[14].paintFrame(curGraphics, 0, 54, 118, 0, 0, 0);
			return;
		}
		if (scrollIndex > 0) {
			sprites[14].paintFrame(curGraphics, 1, 64, 118, 0, 0, 0);
		}
	}

	/**
	 * Loads help page 0 or 1 (texts 50 and 51) with markup applied and scrolls to its top. 89 px
	 * of text are visible, which is 7 lines at a 12-px line height.
	 */
	private static void setTextPage(int page) {
		lineHeight = sprites[textFont].lineSpacing + sprites[textFont].getFontHeight(0);
		scrollTextValue = stripMarkup(escapeCaret(texts[page + 50]));
		scrollIndex = 0;
		visibleLines = 89 / lineHeight;
		redraw = true;
	}

	// sliding tile puzzle
	private static void handleGameScreen(int phase) {
		// Phase 0 builds a 69x69 picture from sprite 15 and the level's sprite. It lays tiles 0 to
		// 7 in order with the gap in the last cell, then shuffles with 100 random gap moves, so
		// the result is always solvable.
		if (phase == 0) {
			try {
				queueSound(6);
				if (playingPuzzle) {
					playingPuzzle = false;
				}
				puzzleStarted = false;
				puzzleDirty = false;
				puzzleSolved = false;
				timeLeft = 60L;
				resultSoundPlayed = false;
				menuState = new int[1];
				setHudIcons(2, -1);
				Graphics imageGraphics;
				(imageGraphics = (puzzleImage = Image.createImage(69, 69)).getGraphics()).setColor(6332156);
				imageGraphics.fillRect(0, 0, 69, 69);
				sprites[15].paintFrame(imageGraphics, 0, 0, 0, 0, 0, 0);
				int spriteId;
				// A maxLevel outside 0 to 12 falls back to the last table entry.
				if (maxLevel >= 0 && maxLevel < 13) {
					spriteId = levelSpriteIds[maxLevel];
				} else {
					spriteId = levelSpriteIds[12];
				}
				if (spriteId == 0) {
					spriteId = 10;
				}
				sprites[spriteId].paintFrame(imageGraphics, 1, 59, 69, 0, 0, 0);
				for (int i = 0; i < 9; i++) {
					puzzleTiles[i] = i;
				}
				puzzleTiles[8] = -1;
				blankIndex = 8;
				// Moving only the gap keeps the tiles in an order reachable from the solved one; a
				// move against an edge does nothing.
				for (int i = 0; i < 100; i++) {
					movePuzzle((random.nextInt() & 0x7fffffff) % 4);
				}
				state = 24;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (phase == 1) {
			// The puzzle is open only once maxLevel reaches levelCount (3 with this table). Before
			// that a locked message is shown, and back returns to the menu.
			if (maxLevel >= levelCount()) {
				if (!pauseMenuOpen) {
					previousState = -1;
					if (puzzleStarted) {
						setHudIcons(-1, 1);
					}
					if (puzzleSolved || timeLeft == 0L) {
						setHudIcons(2, -1);
					}
					if (playingPuzzle) {
						setHudIcons(0, 1);
						if ((keysPressed & 0x1000) != 0 || waitRelease) {
							previousState = state;
							pauseMenuOpen = true;
							rebuildMenu = true;
							pauseRequested = true;
						}
					}
					redraw = true;
					// Back during an unfinished puzzle leaves it: to the next level when the
					// result screen sent the player here (levelDone), otherwise to the main menu.
					if ((keysPressed & 0x2000) != 0) {
						playingPuzzle = false;
						if (puzzleStarted) {
							if (levelDone) {
								if (!puzzleSolved && timeLeft != 0L) {
									levelDone = false;
									beginLevel();
								}
							} else if (!puzzleSolved && timeLeft != 0L) {
								playIntro = true;
								stopSound();
								goToScreen(false, false);
							}
						}
					}
					// Fire or '5' starts the clock once the picture has been shown. puzzleStarted
					// is set by the confirm keys below, so the first press shows the picture and
					// the next press starts play.
					if ((keysPressed & 0x40020) != 0) {
						redraw = true;
						if (!playingPuzzle && puzzleStarted && !puzzleSolved && timeLeft != 0L) {
							timeStart = timeLastTick = System.currentTimeMillis();
							playingPuzzle = true;
						}
					}
					if ((keysPressed & 0x41020) != 0) {
						redraw = true;
						if (!puzzleStarted) {
							puzzleStarted = true;
						}
						if (levelDone) {
							if (puzzleSolved || timeLeft == 0L) {
								levelDone = false;
								beginLevel();
							}
						} else if (puzzleSolved || timeLeft == 0L) {
							playIntro = true;
							stopSound();
							goToScreen(false, false);
						}
					}
					if (playingPuzzle) {
						// Up moves the gap down, so the tile below it slides up. Down, left and
						// right follow the same rule, always moving the tile in the direction of
						// the key.
						if ((keysPressed & 0x4004) != 0) {
							movePuzzle(1);
							puzzleSolved = isPuzzleSolved();
						}
						if ((keysPressed & 0x20100) != 0) {
							movePuzzle(0);
							puzzleSolved = isPuzzleSolved();
						}
						if ((keysPressed & 0x8010) != 0) {
							movePuzzle(3);
							puzzleSolved = isPuzzleSolved();
						}
						if ((keysPressed & 0x10040) != 0) {
							movePuzzle(2);
							puzzleSolved = isPuzzleSolved();
						}
						// A pause that ended during play shifts timeStart, so the paused time is
						// not counted.
						if (pauseStart != 0L) {
							timeStart += System.currentTimeMillis() - pauseStart;
							pauseStart = 0L;
						}
						if (puzzleSolved) {
							playingPuzzle = false;
							puzzleDirty = false;
						}
						if (!puzzleSolved) {
							// Guards against a timeStart in the future, which would otherwise give
							// more than 300 seconds.
							if (timeStart > System.currentTimeMillis()) {
								timeStart = System.currentTimeMillis() - 1L;
							}
							// 300 seconds of play: 125 s after the start timeLeft is 175, shown as
							// "2 : 55".
							if ((timeLeft = 300L - (System.currentTimeMillis() - timeStart) / 1000L) <= 0L) {
								timeLeft = 0L;
								playingPuzzle = false;
								puzzleDirty = false;
							}
						}
						if (System.currentTimeMillis() - timeLastTick > 1000L) {
						}
					}
				} else if (pauseMenuOpen) {
					if (pauseRequested) {
						if (pauseStart != 0L) {
							timeStart += System.currentTimeMillis() - pauseStart;
							pauseStart = 0L;
						}
						pauseStart = System.currentTimeMillis();
						pauseRequested = false;
						setHudIcons(2, 1);
					}
					state = 17;
					updateMenuState();
				}
			} else {
				if ((keysPressed & 0x2000) != 0) {
					stopSound();
					goToScreen(false, false);
				}
				setHudIcons(-1, 1);
			}
			keysPressedNext = 0;
			keysHeldNext = 0;
			keysPressed = 0;
			keysHeld = 0;
		}
		// Draws the intro text chosen by the level sprite, then the win or time-up text with its
		// sound played once. Otherwise it draws the picture or the live grid.
		if (phase == 2) {
			if (maxLevel >= levelCount()) {
				if (!pauseMenuOpen) {
					if (redraw) {
						sprites[2].setPalette(1);
						sprites[2].setOutlinePalette(1);
						curGraphics.setColor(0);
						curGraphics.fillRect(0, 0, 128, 128);
						if (!puzzleStarted) {
							int textId;
							if (maxLevel >= 0 && maxLevel < 13) {
								int spriteId;
								if ((spriteId = levelSpriteIds[maxLevel]) == 10) {
									textId = 87;
								} else if (spriteId == 9) {
									textId = 88;
								} else if (spriteId == 12) {
									textId = 89;
								} else {
									textId = 90;
								}
							} else {
								textId = 90;
							}
							sprites[2].drawText(curGraphics, texts[textId], 64, 64, 118, -1, -1, 3, 0, true);
						} else if (puzzleSolved) {
							if (!resultSoundPlayed) {
								queueSound(2);
								resultSoundPlayed = true;
							}
							sprites[2].drawText(curGraphics, texts[48], 64, 64, 118, -1, -1, 3, 0, true);
						} else if (!puzzleSolved && timeLeft == 0L) {
							if (!resultSoundPlayed) {
								queueSound(1);
								resultSoundPlayed = true;
							}
							sprites[2].drawText(curGraphics, texts[49], 64, 64, 118, -1, -1, 3, 0, true);
						} else {
							sprites[2].setPalette(1);
							sprites[2].setOutlinePalette(1);
							sprites[15].paintFrame(curGraphics, 1, 29, 30, 0, 0, 0);
							if (!playingPuzzle) {
								curGraphics.drawImage(puzzleImage, 29, 30, 0);
								sprites[2].drawString(curGraphics, texts[4], 64, 115, 17);
							}
							if (playingPuzzle) {
								curGraphics.setColor(16777215);
								curGraphics.fillRect(29, 30, 69, 69);
								// Cell i is at column i % 3 and row i / 3. A tile is drawn by
								// clipping to its 23-px cell and drawing the whole picture
								// shifted, so that the source square of tile puzzleTiles[i] lands
								// in the cell; tile 4 in cell 0 is drawn with the picture offset
								// by -23, -23.
								for (int i = 0; i < 9; i++) {
									int col = i % 3;
									int row = i / 3;
									if (puzzleTiles[i] != -1) {
										int tileX = 29 + col * 23;
										int tileY = 30 + row * 23;
										curGraphics.setClip(tileX, tileY, 23, 23);
										int srcCol = puzzleTiles[i] % 3;
										int srcRow = puzzleTiles[i] / 3;
										curGraphics.drawImage(puzzleImage, tileX - srcCol * 23, tileY - srcRow * 23, 0);
										curGraphics.setClip(0, 0, 128, 128);
									} else {
										// The gap cell gets edge frames only on the sides that
										// face other cells.
										if (row < 2) {
											sprites[14].paintFrame(curGraphics, 15, 29 + col * 23, 30 + row * 23, 0, 0, 0);
										}
										if (row > 0) {
											sprites[14].paintFrame(curGraphics, 14, 29 + col * 23, 30 + row * 23, 0, 0, 0);
										}
										if (col < 2) {
											sprites[14].paintFrame(curGraphics, 16, 29 + col * 23, 30 + row * 23, 0, 0, 0);
										}
										if (col > 0) {
											sprites[14].paintFrame(curGraphics, 17, 29 + col * 23, 30 + row * 23, 0, 0, 0);
										}
									}
								}
								// Double lines at x 51, 52, 74, 75 and y 52, 53, 75, 76 mark the
								// cell borders.
								curGraphics.setColor(8618883);
								curGraphics.drawLine(51, 30, 51, 98);
								curGraphics.drawLine(52, 30, 52, 98);
								curGraphics.drawLine(74, 30, 74, 98);
								curGraphics.drawLine(75, 30, 75, 98);
								curGraphics.drawLine(29, 52, 97, 52);
								curGraphics.drawLine(29, 53, 97, 53);
								curGraphics.drawLine(29, 75, 97, 75);
								curGraphics.drawLine(29, 76, 97, 76);
								sprites[2].setPalette(1);
								sprites[2].setOutlinePalette(1);
								sprites[2].drawString(curGraphics,
										new StringBuffer().append(String.valueOf(timeLeft / 60L)).append(" : ")
										.append(timeLeft % 60L < 10L ? "0" : "").append(String.valueOf(timeLeft % 60L)).toString(),
										64, 115, 17);
								puzzleDirty = true;
							}
						}
						redraw = false;
					}
					drawHudIcons(curGraphics);
				} else {
					if (puzzleDirty) {
						puzzleDirty = false;
					}
					paintScreen(curGraphics);
				}
			} else {
				curGraphics.setColor(0);
				curGraphics.fillRect(0, 0, 128, 128);
				sprites[2].drawText(curGraphics, texts[12], 64, 64, 118, -1, -1, 3, 0, true);
				drawHudIcons(curGraphics);
			}
		}
		if (phase == 3) {
			menuState = null;
		}
	}

	/**
	 * One past the index of the first non-zero levelFlags entry, or 1 when none is set; with the
	 * table above it returns 3.
	 */
	private static int levelCount() {
		for (int i = 0; i < levelFlags.length; i++) {
			if (levelFlags[i] != 0) {
				return i + 1;
			}
		}
		return 1;
	}

	/**
	 * Solved when cells 0 to 7 hold tiles 0 to 7, which leaves the gap in cell 8.
	 */
	private static boolean isPuzzleSolved() {
		for (int i = 0; i < 8; i++) {
			if (puzzleTiles[i] != i) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves the gap one cell: 0 up, 1 down, 2 left, 3 right, and the neighbour's tile moves into
	 * the old gap cell. At an edge the coordinates stay put, the same cell is written with -1
	 * again, and 0 is returned; otherwise the result is 1.
	 */
	private static int movePuzzle(int direction) {
		int changed = 0;
		int x = blankIndex % 3;
		int y = blankIndex / 3;
		switch (direction) {
		case 0:
			if (y > 0) {
				y--;
				changed = 1;
			}
			break;
		case 1:
			if (y < 2) {
				y++;
				changed = 1;
			}
			break;
		case 2:
			if (x > 0) {
				x--;
				changed = 1;
			}
			break;
		case 3:
			if (x < 2) {
				x++;
				changed = 1;
			}
			break;
		default:
			break;
		}
		puzzleTiles[blankIndex] = puzzleTiles[y * 3 + x];
		blankIndex = y * 3 + x;
		puzzleTiles[blankIndex] = -1;
		return changed;
	}

	/**
	 * Level-end screen (80). Phase 0 stores the grade, picks the ending text for it and, outside
	 * replay, commits the scores, advances level and saves. Phase 1 acts on confirm within the
	 * current sub-state, and phase 2 draws that sub-state.
	 */
	private static void handleResultScreen(int phase) {
		if (phase == 0) {
			pauseMenuOpen = false;
			setHudIcons(2, -1);
			startedFlag = false;
			redraw = true;
			menuLocked = false;
			extraFlag = false;
			state = 7;
			submenuState = 1;
			startMenu(-1, 4, 1);
			addMenuItem(texts[22], 0, 0);
			addMenuItem(texts[21], 1, 0);
			listCursor = 0;
			// Grade from the meter: 0 to 33 percent gives 0, 34 to 67 gives 1, and 68 to 100 gives
			// 2. It is stored for the level just played, before level is advanced.
			rankIndex = codeBytes[level] = (byte) (progress / 34);
			// The last three strings of the level block are the endings, ordered from grade 2 to
			// grade 0. On level 0, grade 2 picks 126 - 1 - 2 = 123.
			textBlock = getText(textOffsets[level + 1] - 1 - rankIndex);
			textBlockScroll = 0;
			lineHeight = sprites[textFont].lineSpacing + sprites[textFont].getFontHeight(0);
			visibleRows = 85 / lineHeight;
			if (!replayMode) {
				for (int i = 0; i < 4; i++) {
					savedScores[i] = currentScores[i];
				}
				if (level < 13) {
					level++;
				}
				// Level 13 means every level is done; pendingReset then makes the next confirm
				// wipe progress while keeping maxLevel.
				if (level == 13) {
					pendingReset = true;
				}
			}
			saveRecord();
		}
		if (phase == 1) {
			// The result track waits until the first draw is done; replay plays track 1 and a
			// normal end plays track 2.
			if (!redraw && !startedFlag) {
				queueSound(replayMode ? 1 : 2);
				startedFlag = true;
			}
			if (!redraw && (keysPressed & 0x41020) != 0) {
				playSoundSafe(7);
			}
			switch (submenuState) {
			case 0:
				if (!redraw && (keysPressed & 0x41020) != 0) {
					if (replayMode) {
						if (listCursor == 0) {
							pushScreen(replayScreen);
							flushScreens();
						} else {
							playIntro = true;
							goToScreen(true, true);
						}
					} else {
						redraw = true;
						submenuState = 1;
					}
				}
				if ((keysPressed & 0x4004) != 0) {
					if (replayMode) {
						selectPrevious();
						break;
					}
					if (textBlockScroll > 0) {
						textBlockScroll--;
					}
					break;
				}
				if ((keysPressed & 0x20100) != 0) {
					if (replayMode) {
						selectNext();
						break;
					}
					if (SpriteSheet.lineCount - textBlockScroll > visibleRows) {
						textBlockScroll++;
					}
				}
				break;
			case 1:
				if (!redraw && (keysPressed & 0x41020) != 0) {
					// After a normal level the player continues, through the puzzle when the level
					// reached unlocks it. After the last level the save is reset and the player
					// goes to the platform sub-state when it is enabled, otherwise to the info
					// screen.
					if (!pendingReset) {
						levelDone = true;
						if (maxLevel >= 0 && maxLevel < 13 && levelFlags[maxLevel - 1] != 0) {
							pushScreen(65);
							flushScreens();
							break;
						}
						beginLevel();
						break;
					}
					resetSave();
					if (PlatformMenu.isEnabled()) {
						submenuState = 4;
						redraw = true;
						break;
					}
					finishLevel();
				}
				break;
			case 2:
				if (!redraw && (keysPressed & 0x41020) != 0) {
					if (PlatformMenu.isEnabled()) {
						submenuState = 4;
						redraw = true;
						break;
					}
					finishLevel();
				}
				break;
			case 4:
				if (!redraw && (keysPressed & 0x41020) != 0) {
					unloadResources();
					System.gc();
					reloadAfter = true;
					pushScreen(52);
					flushScreens();
				}
				break;
			default:
				break;
			}
			// Any key other than '#', '*' and the two soft keys asks for a redraw.
			if ((keysPressed & ~0x3c00) != 0) {
				redraw = true;
			}
			keysPressedNext = 0;
			keysHeldNext = 0;
			keysPressed = 0;
			keysHeld = 0;
		}
		// Drawing waits while a screen change is pending, and runs only when redraw is set.
		if (phase == 2 && !pendingRender && redraw) {
			drawBackground(curGraphics);
			switch (submenuState) {
			case 0:
				if (replayMode) {
					sprites[2].drawText(curGraphics, getText(591), 64, 5, 120, -1, -1, 17, 0, true);
					sprites[2].drawText(curGraphics, new StringBuffer(200).append(getText(609)).append(getText(610)).toString(), 64, 64, 120, -1,
							-1, 3, 0, true);
					drawMenuItems(curGraphics, sprites[2], 64, 112, 16);
					break;
				}
				String msg = new StringBuffer(getText(590)).append(" ").append(getText(594)).toString();
				if (firstSave) {
					firstSave = false;
					sprites[2].setPalette(4);
					sprites[2].setOutlinePalette(4);
					sprites[2].drawString(curGraphics, msg, 64, 49, 17);
					sprites[2].drawString(curGraphics, getText(595).toString(), 64, 79, 17);
				} else {
					sprites[2].setPalette(4);
					sprites[2].setOutlinePalette(4);
					sprites[2].drawString(curGraphics, msg, 64, 64, 17);
				}
				sprites[2].setPalette(1);
				sprites[2].setOutlinePalette(1);
				if (SpriteSheet.lineCount - textBlockScroll > visibleRows) {
					sprites[14].paintFrame(curGraphics, 0, 64, 128, 0, 0, 0);
				}
				if (textBlockScroll > 0) {
					sprites[14].paintFrame(curGraphics, 1, 64, 128, 0, 0, 0);
				}
				break;
			case 1:
				sprites[2].setPalette(3);
				sprites[2].setOutlinePalette(3);
				sprites[2].drawString(curGraphics, texts[56], 64, 5, 17);
				// level has already been advanced, so level - 1 is the level just finished.
				if (levelDeltas[level - 1] > 0) {
					sprites[2].drawString(curGraphics, new StringBuffer().append(texts[5]).append(" ").append(getText(594)).toString(), 64, 25,
							3);
				}
				sprites[2].setPalette(1);
				sprites[2].setOutlinePalette(1);
				// Texts from 596 onward hold one message per finished level, drawn starting on the
				// fourth line.
				sprites[2].drawText(curGraphics, getText(596 + level - 1), 64, -4 + lineHeight * 3 + lineHeight, 120, -1, -1, 17, 0, true);
				break;
			case 2:
				drawStats();
				break;
			case 4:
				sprites[2].drawText(curGraphics, texts[65], 64, 64, 120, -1, -1, 3, 0, true);
				break;
			default:
				break;
			}
			drawHudIcons(curGraphics);
			redraw = false;
		}
		if (phase == 3) {
			clearMenu();
		}
	}

	/**
	 * Draws the title and one grade letter per level at the right edge. Each row sits one
	 * lineHeight below the previous, plus extra lines when SpriteSheet.lineCount from the last
	 * wrapped draw is above 1.
	 */
	private static void drawStats() {
		sprites[2].setPalette(4);
		sprites[2].setOutlinePalette(4);
		sprites[2].drawString(curGraphics, getText(611), 64, 5, 17);
		sprites[2].setPalette(1);
		sprites[2].setOutlinePalette(1);
		int y = 25;
		for (int i = 0; i < 13; i++) {
			int rowY = y + (SpriteSheet.lineCount - 1) * lineHeight;
			// grade letter: 0 -> 'C', 1 -> 'B', 2 -> 'A'
			sprites[2].drawString(curGraphics, String.valueOf((char) (67 - codeBytes[i])), 118, rowY, 24);
			y = rowY + lineHeight;
		}
	}

	/**
	 * Frees the level assets and shows the info screen (54).
	 */
	private static void finishLevel() {
		unloadResources();
		System.gc();
		pushScreen(54);
		flushScreens();
	}

	/**
	 * Parses a binary object: a type byte, then two big-endian shorts for the dimensions, where a
	 * second dimension of 0 means a one-dimensional array. Type 73 gives ints, 83 gives shorts,
	 * and 66 gives a byte grid, though its one-dimensional form is read as shorts; any other type
	 * gives null. The buffer is dropped afterwards.
	 */
	private static Object readObject(byte[] source) {
		setReadBuffer(source);
		byte type = (byte) readByte();
		short count1 = readShort();
		short count2 = readShort();
		Object result = null;
		switch (type) {
		case 66:
			if (count2 > 0) {
				byte[][] bytes = new byte[count1][count2];
				for (int k = 0; k < bytes.length; k++) {
					for (int j = 0; j < bytes[k].length; j++) {
						bytes[k][j] = (byte) readByte();
					}
				}
				result = bytes;
				break;
			}
			result = readShorts(count1);
			break;
		case 73: {
			if (count2 > 0) {
				int[][] ints = new int[count1][count2];
				for (int k = 0; k < ints.length; k++) {
					for (int j = 0; j < ints[k].length; j++) {
						ints[k][j] = readInt();
					}
				}
				result = ints;
				break;
			}
			int[] ints = new int[count1];
			for (int k = 0; k < ints.length; k++) {
				ints[k] = readInt();
			}
			result = ints;
			break;
		}
		case 83:
			if (count2 > 0) {
				short[][] shorts = new short[count1][count2];
				for (int k = 0; k < shorts.length; k++) {
					for (int j = 0; j < shorts[k].length; j++) {
						shorts[k][j] = readShort();
					}
				}
				result = shorts;
				break;
			}
			result = readShorts(count1);
			break;
		default:
			break;
		}
		readBuffer = null;
		return result;
	}

	private static short[] readShorts(int count) {
		short[] values = new short[count];
		for (int i = 0; i < values.length; i++) {
			values[i] = readShort();
		}
		return values;
	}

	static void setReadBuffer(byte[] data) {
		readBuffer = data;
		readPos = 0;
	}

	static int readByte() {
		return readBuffer[readPos++] & 0xff;
	}

	/**
	 * Big-endian: bytes 0, 0, 1, 2 give 258.
	 */
	private static int readInt() {
		return readByte() << 24 | readByte() << 16 | readByte() << 8 | readByte();
	}

	private static short readShort() {
		return (short) (readByte() << 8 | readByte());
	}

	/**
	 * Little-endian variants: bytes 1 and 2 give 513 from readShortLE, where readShort gives 258.
	 */
	static int readIntLE() {
		return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
	}

	static short readShortLE() {
		return (short) (readByte() | readByte() << 8);
	}

	static void clearReadBuffer() {
		readBuffer = null;
	}

	// phase: 0 = enter, 1 = update, 2 = paint, 3 = leave
	private static void handleScreen(int phase) {
		// Dispatches on the screen id at the queue head; each branch handles all four phases and
		// returns, and an id matched by no branch is ignored. Screen 5 is the character choice:
		// left and right pick one of two options, confirm stores the choice as language and starts
		// the level, and back returns to the menu.
		if (screenQueue[queueHead] == 5) {
			if (phase == 0) {
				inOptions = true;
				setHudIcons(2, 1);
				needsDraw = true;
				redraw = true;
				optionTick = 0;
			}
			if (phase == 1) {
				if ((keysPressed & 0x8010) != 0) {
					if (--optionIndex < 0) {
						optionIndex = optionValues.length - 1;
					}
				} else if ((keysPressed & 0x10040) != 0 && ++optionIndex > optionValues.length - 1) {
					optionIndex = 0;
				}
				if ((keysPressed & 0x41020) != 0) {
					playSoundSafe(7);
					language = (byte) optionIndex;
					beginLevel();
				} else if ((keysPressed & 0x2000) != 0) {
					playIntro = true;
					goToScreen(false, true);
				}
				if ((keysPressed & 0x59070) != 0) {
					redraw = true;
				}
				// The player name and title colour follow the highlighted option at once, so the
				// preview matches the choice.
				if (redraw) {
					playerName = texts[languageIndexes[optionIndex]];
					Math.abs(optionIndex - 1);
					titleColor = optionIndex == 1 ? 1213289 : 5350050;
				}
				needsDraw = true;
				keysPressedNext = 0;
				keysHeldNext = 0;
				keysPressed = 0;
				keysHeld = 0;
			}
			if (phase == 2 && redraw) {
				drawBackground(curGraphics);
				sprites[2].setPalette(1);
				sprites[2].setOutlinePalette(1);
				sprites[2].drawString(curGraphics, texts[58], 64, 15, 17);
				curGraphics.setColor(16483840);
				curGraphics.fillRect(5, 35, 118, 1);
				sprites[14].paintFrame(curGraphics, 6, 64, 68, 0, 0, 0);
				sprites[optionIndex == 0 ? 11 : 9].paintFrame(curGraphics, 0, 64, 107, 0, 0, 0);
				curGraphics.setColor(16483840);
				curGraphics.fillRect(5, 107, 118, 1);
				sprites[2].setPalette(4);
				sprites[2].setOutlinePalette(4);
				sprites[2].drawString(curGraphics, playerName, 64, 109, 17);
				drawHudIcons(curGraphics);
				redraw = false;
			}
			if (phase == 3) {
				inOptions = false;
				menuState = null;
				clearMenu();
			}
			return;
		}
		// Dialogue screen (6). Phase 0 prepares the script values and the speakers, phase 1 steps
		// the script or handles the shown text and answers, and phase 2 paints the meter,
		// background, portraits and text.
		if (screenQueue[queueHead] == 6) {
			if (phase == 0) {
				// Stage music: track 3 for maxLevel 0, 3, 5 and 7, track 5 for 8 and 11, and track
				// 4 otherwise.
				if (maxLevel != 0 && maxLevel != 3 && maxLevel != 5 && maxLevel != 7) {
					if (maxLevel != 8 && maxLevel != 11) {
						queueSound(4);
					} else {
						queueSound(5);
					}
				} else {
					queueSound(3);
				}
				warningPlayed = false;
				// Runtime values 37 to 40 start from the saved scores, and 42 to 45 map the four
				// score rows to characters in an order that depends on language; the score labels
				// follow the same order.
				boolean english = language == 0;
				runtime.setValue(37, savedScores[0]);
				runtime.setValue(38, savedScores[1]);
				runtime.setValue(39, savedScores[2]);
				runtime.setValue(40, savedScores[3]);
				runtime.setFlag(0, english);
				runtime.setValue(42, english ? 1 : 0);
				runtime.setValue(43, english ? 3 : 2);
				runtime.setValue(44, english ? 0 : 1);
				runtime.setValue(45, english ? 2 : 3);
				if (runtime.getValue(42) == 0) {
					labelA = texts[70];
					labelB = texts[69];
					labelC = texts[68];
					labelD = texts[71];
				} else {
					labelA = texts[69];
					labelB = texts[70];
					labelC = texts[67];
					labelD = texts[71];
				}
				replayMode = false;
				inMenu = false;
				textBlock = null;
				selection = -1;
				prevSelection = -1;
				setSpriteSlots(0, 1);
				leftIndex = 0;
				rightIndex = 0;
				selectedIndex = -1;
				lastStep = -1;
				mode = 0;
				sprites[2].setPalette(0);
				sprites[2].setOutlinePalette(0);
				rowHeight = sprites[textFont].lineSpacing + sprites[textFont].getFontHeight(0);
				// The text area is 46 px tall, so a 12-px line fits 3 rows.
				visibleRows = 46 / rowHeight;
				int stageId = stageIds[level];
				runtime.startStage(stageId);
				setupRuntime(stageId);
				SpriteSheet.resetAnim(1, 5, true);
				redraw = false;
				stepIndex = 0;
				setHudIcons(0, -1);
			}
			if (phase == 1) {
				if (state == 7) {
					state = 9;
				}
				// The script advances only in states 9, 10 and 16, and never while the pause menu
				// is open.
				if ((state == 9 || state == 10 || state == 16) && !pauseMenuOpen) {
					switch (stepIndex) {
					case 0:
						stepIndex = 1;
						break;
					case 1: {
						if (scoreEnabled) {
							// Meter in percent: 2816 of 5632 is 50.
							int pct = runtime.getValue(0) * 100 / runtime.getValue(1);
							boolean sawZero = false;
							if (kindCode == 2) {
								currentScores[0] = runtime.getValue(37);
							} else if (kindCode == 3) {
								currentScores[1] = runtime.getValue(38);
							} else if (kindCode == 1) {
								currentScores[2] = runtime.getValue(39);
							} else if (kindCode == 4) {
								currentScores[3] = runtime.getValue(40);
							}
							// The meter is split into bands of 25: step is (pct + 1) / 25, capped
							// at 3, so 23 percent or less is band 0. Entering band 0 plays warning
							// sound 8, and from then on the rising and falling sounds stay silent
							// for the rest of the stage.
							int step = 3 < (pct + 1) / 25 ? 3 : (pct + 1) / 25;
							if (lastStep != step) {
								lastStep = step;
								if (step == 0) {
									redraw = true;
									sawZero = true;
									playSoundSafe(8);
									warningPlayed = true;
								}
							}
							if (!warningPlayed && !sawZero && progress < pct) {
								playSoundSafe(10);
							}
							if (!warningPlayed && !sawZero && progress > pct) {
								playSoundSafe(9);
							}
							progress = pct;
						}
						// While text or answers are on screen, the keys drive them; the script
						// advances only after the player leaves this state.
						if (inMenu) {
							if (actionPressed) {
								actionPressed = false;
								if (lastBackground == backgroundId) {
									redrawPartial = true;
								} else {
									lastBackground = backgroundId;
									redrawPartial = false;
								}
							}
							boolean hasOptions = menuItems != null;
							boolean listMode = hasOptions && !subMenu;
							int prevCursor = menuCursor;
							// Fire or '5' moves on. Replay ends the scene, an open previous-line
							// view is closed, a highlighted answer is chosen through its original
							// index, and plain text is dismissed unless a score page has to be
							// shown first.
							if (!redraw && (keysPressed & 0x40020) != 0) {
								actionPressed = true;
								if (!hasOptions) {
									playSoundSafe(7);
								}
								if (replayMode) {
									stepIndex = 2;
								} else if (hasOptions) {
									if (subMenu) {
										subMenu = false;
									} else {
										runtime.chooseOption(menuOrder[menuCursor]);
										inMenu = false;
									}
								} else {
									if (confirmOpen) {
										confirmOpen = false;
										scoreMode = 0;
									}
									if (scoreMode == 1) {
										if (currentScores[0] != 0 || savedScores[0] != 0 || currentScores[1] != 0 || savedScores[1] != 0
												|| currentScores[2] != 0 || savedScores[2] != 0 || currentScores[3] != 0
												|| savedScores[3] != 0) {
											drawCredits(curGraphics);
										}
										lastBackground = -1;
										break;
									}
									setHudIcons(0, -1);
									inMenu = false;
								}
							} else if ((keysPressed & 1) != 0 && scoreMode != 1) {
								if (hasOptions) {
									subMenu = !subMenu;
									sprites[2].wrapText(textBlock, 114);
								}
							} else if ((keysPressed & 0x8010) != 0) {
								if (listMode) {
									if (textScroll > 0) {
										textScroll -= visibleRows;
									}
								} else if (textBlockScroll > 0) {
									textBlockScroll -= visibleRows;
								}
							} else if ((keysPressed & 0x10040) != 0) {
								if (listMode) {
									if (menuSizes[menuCursor] - textScroll > visibleRows) {
										textScroll += visibleRows;
									}
								} else if (SpriteSheet.lineCount - textBlockScroll > visibleRows) {
									textBlockScroll += visibleRows;
								}
							} else if ((keysPressed & 0x4004) != 0 && scoreMode != 1) {
								if (listMode && menuCursor > 0) {
									menuCursor--;
									if (menuTop > menuCursor) {
										menuTop = menuCursor;
									}
									textScroll = 0;
								}
							} else if ((keysPressed & 0x20100) != 0 && scoreMode != 1 && listMode && menuCursor < menuItems.length - 1) {
								menuCursor++;
								while (menuTop < menuCursor) {
									int total = 0;
									for (int i = menuTop; i <= menuCursor; i++) {
										total += menuSizes[i];
									}
									if (total <= visibleRows) {
										break;
									}
									menuTop++;
								}
								textScroll = 0;
							}
							// Cursor keys need only a partial redraw, other keys a full one. A
							// newly highlighted answer is previewed through the script.
							if (keysPressed != 0) {
								if ((keysPressed & 0x20100) == 0 && (keysPressed & 0x4004) == 0 && (keysPressed & 0x10040) == 0
										&& (keysPressed & 0x8010) == 0) {
									redraw = true;
								} else {
									redrawPartial = true;
								}
								if (prevCursor != menuCursor) {
									runtime.previewOption(menuOrder[menuCursor]);
								}
							}
							if (confirmOpen && scoreMode == 1) {
								drawCredits(curGraphics);
							}
							break;
						}
						// Before the script steps, the current speakers are copied to the alt
						// fields, so key '0' can show them next to the coming answers.
						altSelectedIndex = selectedIndex;
						altSelection = selection;
						altLeftSprite = leftSprite;
						altLeftIndex = leftIndex;
						altRightSprite = rightSprite;
						altRightIndex = rightIndex;
						boolean hasOptions = runtime.getOptionCount() > 0;
						// The scene ends when the script has no next step and no answers;
						// stepIndex 2 then queues the result screen.
						if (!runtime.next() && !hasOptions) {
							stepIndex = 2;
						} else {
							if (hasOptions) {
								menuCursor = 0;
								menuTop = 0;
								textScroll = 0;
								int[] ids;
								menuItems = new String[(ids = runtime.getOptions(2)).length];
								menuOrder = new int[ids.length];
								menuSizes = new int[ids.length];
								sprites[2].setPalette(0);
								sprites[2].setOutlinePalette(0);
								for (int i = 0; i < ids.length; i++) {
									menuItems[i] = getText(ids[i]);
									menuOrder[i] = i;
									sprites[textFont].wrapText(menuItems[i], 114);
									menuSizes[i] = SpriteSheet.lineCount;
								}
								// shuffle the answers
								for (int i = 0; i <= menuItems.length >> 1; i++) {
									// menuItems, menuOrder and menuSizes are swapped together, so
									// each answer keeps its size and its original index.
									int swap = (random.nextInt() & 0x7fffffff) % (menuItems.length - 1 + 1);
									String text = menuItems[i];
									menuItems[i] = menuItems[swap];
									menuItems[swap] = text;
									int order = menuOrder[i];
									menuOrder[i] = menuOrder[swap];
									menuOrder[swap] = order;
									int size = menuSizes[i];
									menuSizes[i] = menuSizes[swap];
									menuSizes[swap] = size;
								}
								runtime.previewOption(menuOrder[menuCursor]);
							} else {
								menuItems = null;
								menuOrder = null;
								textBlockScroll = 0;
								runtime.advance();
								// Plain text lines get their string from the script's text id
								// through getText.
								textBlock = getText(runtime.getTextId());
							}
							inMenu = true;
							subMenu = false;
							redraw = true;
						}
						barShown = false;
						break;
					}
					case 2:
						pushScreen(80);
						// replayScreen remembers this screen so the result screen can restart it
						// in replay.
						replayScreen = screenQueue[queueHead];
						flushScreens();
						break;
					default:
						break;
					}
				}
				if (!pauseMenuOpen) {
					frameCounter += 1L;
				}
				updateMenuState();
			}
			if (phase == 2) {
				// Nothing is drawn here while the pause menu or the scrolling text is up, after
				// the scene has ended, or before the first text appears.
				if (state != 17 && state != 19 && stepIndex != 2 && inMenu) {
					curGraphics.setClip(0, 0, 128, 128);
					Graphics g = curGraphics;
					if (scoreEnabled && (redraw || lastStep == 3) && !confirmOpen) {
						g.setColor(0);
						g.fillRect(0, 0, 128, 13);
						drawSaveSlots();
					}
					if (redraw || redrawPartial) {
						try {
							// A background sprite is loaded on demand from the third archive file
							// the first time it is shown. The other four background slots are
							// freed first, so only one background stays in memory.
							if (sprites[spriteSlots[backgroundId]] == null) {
								for (int i = 0; i < 5; i++) {
									sprites[spriteSlots[i]] = null;
								}
								int entry = backgroundArchives[backgroundId] * 5;
								int length;
								if (backgroundArchives[backgroundId] == 12) {
									// Background entry 12 is the last in its file, so its length
									// runs to that file's end offset; the others end where the
									// next entry starts.
									length = configOffsets[archive[entry + 2] & 0xffff] - archive[entry + 3];
								} else {
									length = archive[(backgroundArchives[backgroundId] + 1) * 5 + 3] - archive[entry + 3];
								}
								openResource(new StringBuffer().append("/").append(configNames[2]).toString());
								sprites[spriteSlots[backgroundId]] = new SpriteSheet();
								input.skip(archive[entry + 3]);
								byte[] data = new byte[length];
								input.read(data);
								sprites[spriteSlots[backgroundId]].load(data, 0);
							}
						} catch (Exception ex) {
							System.out.println(new StringBuffer().append("error : ").append(ex.toString()).toString());
						}
						if (!confirmOpen) {
							bgFrame = 10;
							if ((subMenu ? altSelection : selection) != -1) {
								bgFrame = (subMenu ? altSelection : selection) == 0 && !subMenu ? 8 : 7;
								if (runtime.getState(29) == 1) {
									bgFrame += 2;
								}
							}
							// The background is repainted on full redraws, when the portrait frame
							// changed, or when portraitLayout is not 0.
							if (!redrawPartial || bgFrame != lastBgFrame || portraitLayout != 0) {
								sprites[spriteSlots[backgroundId]].paintFrame(g, 0, 0, 14, 0, 0, 0);
								lastBgFrame = bgFrame;
							}
							// Layout: the meter strip above row 13, the background from row 14,
							// rules at rows 13 and 73, the text area below 73 and a bottom strip
							// from 119.
							g.setColor(-1);
							g.fillRect(0, 73, 128, 46);
							g.fillRect(0, 119, 128, 9);
							g.setColor(16711680);
							g.fillRect(0, 13, 128, 1);
							g.fillRect(0, 73, 128, 1);
							int savedPalette = sprites[2].getPalette();
							sprites[2].setPalette(0);
							sprites[2].setOutlinePalette(0);
							drawList(g);
							sprites[2].setPalette(savedPalette);
							sprites[2].setOutlinePalette(savedPalette);
							if ((subMenu ? altSelection : selection) != -1) {
								(subMenu ? altLeftSprite : leftSprite).paintAnimFrame(curGraphics, subMenu ? altLeftIndex : leftIndex, 0, 56, 73, 0, 0, 0);
								(subMenu ? altRightSprite : rightSprite).paintAnimFrame(curGraphics, subMenu ? altRightIndex : rightIndex, 0, 72, 73, 1, 0, 0);
								int state29 = runtime.getState(29);
								int frame = (subMenu ? altSelection : selection) == 0 && !subMenu ? 8 : 7;
								if (state29 == 1) {
									frame += 2;
								}
								sprites[14].paintFrame(curGraphics, frame, 64, 73, 0, 0, 0);
							}
						}
						redraw = false;
						redrawPartial = false;
					}
					// A continue marker is animated at y 77, or at y 126 on score pages; during
					// the puzzle a fixed frame is shown instead.
					if (!playingPuzzle) {
						curGraphics.setColor(-1);
						if (!confirmOpen && !showScores) {
							sprites[14].paintAnim(curGraphics, 1, 64, 77, 0, 0, 0);
						} else {
							sprites[14].paintAnim(curGraphics, 1, 64, 126, 0, 0, 0);
						}
						sprites[14].updateAnim(1, false);
					}
					if (playingPuzzle) {
						sprites[14].paintFrame(curGraphics, 11, 64, 77, 0, 0, 0);
					}
				}
				if (inMenu || state == 17) {
					paintScreen(curGraphics);
				}
			}
			if (phase == 3) {
				keysPressedNext = 0;
				keysHeldNext = 0;
				keysPressed = 0;
				keysHeld = 0;
			}
			return;
		}
		if (screenQueue[queueHead] == 0) {
			// loading screen
			if (phase == 0) {
				// On entry everything from the previous level is released and the step counter is
				// restarted; the work itself runs one step per frame in phase 1.
				redraw = true;
				setHudIcons(-1, -1);
				loadStep = 0;
				loadIndex = 0;
				menuState = null;
				unloadResources();
				stopSound();
				System.gc();
				scrollMax = 7;
				currentLabel = "";
				scrollOffset = 0;
				redraw = true;
			}
			if (phase == 1) {
				if (loadStep < 50) {
					// The first ten frames at step 0 do nothing, giving the screen time to appear
					// before loading starts.
					if (loadStep == 0 && idleFrames < 10) {
						idleFrames++;
					} else {
						int pack = screenState;
						boolean done;
						if (loadIndex == 0) {
							// release everything the target pack does not need
							spriteIndex = 0;
							soundIndex = 0;
							gfxIndex = 0;
							tileIndex = 0;
							tableIndex = 0;
							imageIndex = 0;
							animIndex = 0;
							int index = 0;
							// Sprite entries come in runs: a type 0 entry followed by type 1
							// entries is one sprite with one palette each. Palette images the pack
							// does not need are freed, and the whole sprite is freed only when
							// none of its palettes belongs to the pack. Every visited entry
							// advances its type's slot counter, whether it is freed or not.
							while (index < archiveCount) {
								int entry = index * 5;
								if ((archive[entry] & 0xff) == 0) {
									int keptMask = 0;
									int next = index;
									do {
										if (shouldUnload(next * 5, pack, false)) {
											if (sprites[spriteIndex] != null && sprites[spriteIndex].paletteImages != null) {
												sprites[spriteIndex].paletteImages[next - index] = null;
											}
											// & 0xff clears the loaded bit along with everything
											// above the type byte.
											archive[next * 5] &= 0xff;
										} else if ((archive[next * 5 + 1] & 1 << pack) != 0) {
											keptMask |= 1 << next - index;
										}
										next++;
									} while (next < archiveCount && (archive[next * 5] & 0xff) == 1);
									if (sprites[spriteIndex] != null && keptMask == 0) {
										sprites[spriteIndex] = null;
									}
									index = next;
									spriteIndex++;
									continue;
								}
								if ((archive[entry] & 0xff) == 2) {
									if (shouldUnload(entry, pack, false)) {
										soundBytes[soundIndex] = null;
										archive[entry] &= 0xff;
									}
									index++;
									soundIndex++;
									continue;
								}
								if ((archive[entry] & 0xff) == 8) {
									if (shouldUnload(entry, pack, false)) {
										archive[entry] &= 0xff;
									}
									index++;
									continue;
								}
								if ((archive[entry] & 0xff) == 3) {
									if (shouldUnload(entry, pack, false)) {
										gfxData[gfxIndex] = null;
										archive[entry] &= 0xff;
									}
									index++;
									gfxIndex++;
									continue;
								}
								if ((archive[entry] & 0xff) == 6) {
									if (shouldUnload(entry, pack, false)) {
										images[imageIndex] = null;
										archive[entry] &= 0xff;
									}
									index++;
									imageIndex++;
									continue;
								}
								if ((archive[entry] & 0xff) == 4) {
									if (shouldUnload(entry, pack, false)) {
										tileData[tileIndex] = null;
										archive[entry] &= 0xff;
									}
									index++;
									tileIndex++;
									continue;
								}
								if ((archive[entry] & 0xff) == 7) {
									if (shouldUnload(entry, pack, false)) {
										animData[animIndex] = null;
										archive[entry] &= 0xff;
									}
									index++;
									animIndex++;
									continue;
								}
								if ((archive[entry] & 0xff) == 5) {
									if (shouldUnload(entry, pack, false)) {
										tableData[tableIndex] = null;
										archive[entry] &= 0xff;
									}
									index++;
									tableIndex++;
								}
							}
							// The counters restart at 0 so the load pass numbers the slots the
							// same way.
							System.gc();
							spriteIndex = 0;
							soundIndex = 0;
							gfxIndex = 0;
							tileIndex = 0;
							tableIndex = 0;
							imageIndex = 0;
							animIndex = 0;
							loadIndex++;
							done = false;
						} else if (1 == screenState && !loadResources(loadStep)) {
							done = false;
						} else if (menuEntry != 6 || loadTextFor(loadStep)) {
							// load the next archive entry needed by the target pack
							int entryIndex;
							// Resumes the scan at entry loadIndex - 1 and loads at most one entry,
							// or one sprite run, per frame, then saves the resume point in
							// loadIndex. Scanning past the last entry closes the file, resets the
							// counters and reports done.
							boolean pending = false;
							boolean scanning;
							if ((entryIndex = loadIndex - 1) < archiveCount) {
								pending = true;
								scanning = true;
							} else {
								scanning = false;
							}
							scan: while (true) {
								if (scanning) {
									boolean searching = pending;
									while (searching) {
										int entry = entryIndex * 5;
										if ((archive[entry] & 0xff) == 0) {
											int loadMask = 0;
											int next = entryIndex;
											do {
												// Each palette of a sprite run that the pack needs
												// is marked loaded and collected into a bit mask by
												// its position in the run: palettes 0 and 2 give
												// mask 5. loadEntry then builds just those palettes.
												if (shouldLoad(next * 5, pack, false)) {
													loadMask |= 1 << next - entryIndex;
													archive[next * 5] |= 0x100;
												}
												next++;
											} while (next < archiveCount && (archive[next * 5] & 0xff) == 1);
											if (loadMask != 0) {
												loadEntry(entryIndex, loadMask, next);
												searching = false;
											}
											entryIndex = next;
											spriteIndex++;
										} else {
											if (shouldLoad(entry, pack, false)) {
												loadEntry(entryIndex, 0, entryIndex + 1);
												archive[entry] |= 0x100;
												searching = false;
											}
											entryIndex++;
											if ((archive[entry] & 0xff) == 2) {
												soundIndex++;
											} else if ((archive[entry] & 0xff) == 3) {
												gfxIndex++;
											} else if ((archive[entry] & 0xff) == 6) {
												imageIndex++;
											} else if ((archive[entry] & 0xff) == 4) {
												tileIndex++;
											} else if ((archive[entry] & 0xff) == 7) {
												animIndex++;
											} else if ((archive[entry] & 0xff) == 5) {
												tableIndex++;
											}
										}
										if (entryIndex >= archiveCount) {
											scanning = false;
											continue scan;
										}
									}
									if (entryIndex < archiveCount) {
										loadIndex = entryIndex + 1;
										done = false;
										break;
									}
									// closeResource(false) also resets loadIndex to 0, so the
									// unload pass runs again on the next step if loading
									// continues.
									closeResource(false);
									loadedAll = false;
									done = true;
									break;
								}
								pending = false;
								scanning = true;
							}
						} else {
							done = false;
						}
						// Pack 0 jumps straight to step 50; every other pack advances one step per
						// frame until it reaches 50.
						if (screenState == 0 && done) {
							loadStep = 50;
						} else {
							loadStep++;
						}
					}
					if (loadStep != 0) {
						idleFrames = 0;
					}
				} else if (screenState >= 5) {
					if ((keysPressed & 0x4004) != 0 && scrollOffset > 0) {
						redraw = true;
						scrollOffset--;
					} else if ((keysPressed & 0x20100) != 0 && SpriteSheet.lineCount - scrollOffset > scrollMax) {
						redraw = true;
						scrollOffset++;
					} else if ((keysPressed & 0x40020) != 0) {
						loadSounds();
						flushScreens();
					}
				} else {
					loadSounds();
					flushScreens();
				}
			}
			if (phase == 2) {
				if ((menuChoice != 0 && menuChoice != 2 || screenState != 5 + menuEntry - 6) && redraw) {
					curGraphics.setColor(0);
					curGraphics.fillRect(0, 0, 128, 128);
				}
				// The start-up pack shows sprites[0] and a 64-px bar that fills as loadStep goes
				// from 0 to 50: step 25 gives 32 px.
				if (screenState == 1) {
					if (redraw) {
						curGraphics.setColor(0);
						curGraphics.fillRect(0, 0, 128, 128);
						redraw = false;
					}
					if (sprites[0] != null) {
						sprites[0].paintFrame(curGraphics, 0, 64, 64, 0, 0, 0);
						curGraphics.setColor(-10066330);
						curGraphics.fillRect(32, 118, 64, 4);
						curGraphics.setColor(-48060);
						curGraphics.fillRect(32, 118, (loadStep << 6) / 50, 4);
					}
				} else if (screenState != 0) {
					if (screenState != 2) {
						// For the level's own pack, the intro shows texts[5] with the level number
						// from levelDeltas, and the intro text texts[72 + level], scrollable
						// through scrollOffset.
						if (screenState == 5 + menuEntry - 6 + level) {
							sprites[2].setPalette(1);
							sprites[2].setOutlinePalette(1);
							if (menuChoice == 4) {
								if (redraw) {
									sprites[2].setPalette(3);
									sprites[2].setOutlinePalette(3);
									sprites[2].drawText(curGraphics,
											new StringBuffer().append(texts[5]).append(" ").append(Math.abs(levelDeltas[level]))
											.toString(), 64, 9, 126, -1, -1, 3, 0, true);
									sprites[2].setPalette(1);
									sprites[2].setOutlinePalette(1);
									labelId = 72 + level;
									sprites[2].lineSpacing = -1;
									currentLabel = texts[labelId];
									sprites[textFont].drawText(curGraphics, currentLabel, 64, 27, 120, scrollOffset, scrollMax, 17, 2, true);
									redraw = false;
									redraw = false;
								}
							} else if ((menuChoice == 0 || menuChoice == 2) && redraw) {
								curGraphics.setColor(0);
								curGraphics.fillRect(0, 0, 128, 128);
								redraw = false;
							}
						} else if (redraw) {
							labelId = -1;
							sprites[2].setPalette(1);
							sprites[2].setOutlinePalette(1);
							if (labelId > -1) {
								sprites[2].drawText(curGraphics, texts[labelId], 64, 64, 107, -1, -1, 3, 0, true);
							}
							redraw = false;
						}
					}
					if (menuChoice != 0 && menuChoice != 2 || screenState != 5 + menuEntry - 6) {
						// loadStep 55 marks an intro that has finished loading: arrows and a
						// blinking texts[4] prompt replace the bar.
						if (screenState >= 5 && loadStep == 55) {
							if (SpriteSheet.lineCount - scrollOffset > scrollMax && scrollOffset > 0) {
								sprites[14].paintFrame(curGraphics, 0, 59, 116, 0, 0, 0);
								sprites[14].paintFrame(curGraphics, 1, 59, 116, 0, 0, 0);
							} else if (SpriteSheet.lineCount - scrollOffset > scrollMax) {
								sprites[14].paintFrame(curGraphics, 0, 54, 116, 0, 0, 0);
							} else if (scrollOffset > 0) {
								sprites[14].paintFrame(curGraphics, 1, 64, 116, 0, 0, 0);
							}
							curGraphics.setColor(0);
							curGraphics.fillRect(0, 117, 128, 10);
							if (animTick % 20 > 10) {
								sprites[2].setPalette(4);
								sprites[2].setOutlinePalette(4);
								sprites[2].drawString(curGraphics, texts[4], 64, 128, 33);
							}
						} else {
							curGraphics.setColor(0);
							curGraphics.drawRect(5, 119, 116, 6);
							curGraphics.setColor(8519680);
							curGraphics.fillRect(6, 120, 115, 5);
							curGraphics.setColor(16777215);
							// Bar width is (loadStep * 128) * 18 / 20 / 50, which gives 57 px at
							// step 25 and 115 px at step 50.
							curGraphics.fillRect(6, 120, (loadStep << 7) * 18 / 20 / 50, 5);
							// Step 50 becomes 55 only after one frame with a full bar has been
							// drawn.
							if (loadStep == 50) {
								loadStep = 55;
							}
						}
					} else {
						curGraphics.setColor(0);
						curGraphics.drawRect(5, 117, 116, 6);
						curGraphics.setColor(16617774);
						curGraphics.fillRect(6, 118, 115, 5);
						curGraphics.setColor(16706640);
						curGraphics.fillRect(6, 118, (loadStep << 7) * 18 / 20 / 50, 5);
					}
					curGraphics.setClip(0, 0, 128, 128);
				}
			}
			if (phase == 3) {
				System.gc();
				// lastPaintTime is refreshed so the long load does not count as a gap that
				// triggers the hide-and-show handling in paint.
				lastPaintTime = System.currentTimeMillis();
				keysPressedNext = 0;
				keysHeldNext = 0;
				keysPressed = 0;
				keysHeld = 0;
			}
			return;
		}
		if (screenQueue[queueHead] == 1) {
			// Start-up screen (1): on its first update it queues the loading of pack 1, the sound
			// question (55) and the main menu. Leaving it initialises PlatformMenu.
			if (phase == 0) {
				introTime = System.currentTimeMillis();
				redraw = true;
			}
			if (phase == 1 && System.currentTimeMillis() - introTime > 0L) {
				screenState = 1;
				resetFlag = false;
				subState = 0;
				pushScreen(0);
				pushScreen(55);
				pushScreen(2);
				flushScreens();
			}
			if (phase == 3) {
				PlatformMenu.init(GloftVAMP.instance, GloftVAMP.canvas, 128, 128);
			}
			return;
		}
		if (screenQueue[queueHead] == 2) {
			// main menu
			if (phase == 0) {
				// Builds the main menu: continue (only once a character was chosen), new game,
				// sound, the platform entries when available, then puzzle, help, info and exit.
				// The option codes double as the screen ids pushed on confirm.
				sprites[0] = null;
				if (!titleScreen && sprites[3] != null) {
					SpriteSheet.resetAnim(380, 0, true);
				}
				menuState = new int[3];
				pauseMenuOpen = false;
				startMenu(4, 4, 1);
				if (language != -1) {
					addMenuItem(texts[7], 76, 0);
				}
				addMenuItem(texts[9], 69, 0);
				addMenuItem(soundOn ? texts[35] : texts[36], 57, 0);
				if (PlatformMenu.isEnabled()) {
					int titleId;
					switch (PlatformMenu.getVariant()) {
					case 1:
						titleId = 63;
						break;
					case 2:
						titleId = 62;
						break;
					default:
						titleId = 13;
						break;
					}
					addMenuItem(texts[titleId], 52, 5);
					SpriteSheet.resetAnim(396, 1, true);
				}
				if (PlatformMenu.hasExtra()) {
					addMenuItem(texts[14], 52, 7);
				}
				addMenuItem(texts[11], 65, 0);
				addMenuItem(texts[16], 50, 0);
				addMenuItem(texts[17], 54, 0);
				addMenuItem(texts[18], 56, 0);
				// On the title card the list is hidden (menuState[0] is 0); the first update after
				// the title turns it on.
				if (titleScreen) {
					menuState[0] = 0;
				} else {
					menuState[0] = 1;
				}
				if (playIntro) {
					queueSound(0);
					playIntro = false;
				}
				setHudIcons(titleScreen ? -1 : 2, -1);
				needsDraw = true;
				redraw = true;
				sprites[0] = null;
			}
			if (phase == 1) {
				if (titleScreen) {
					// Fire or '5' on the title card re-enters screen 2, so the menu is built
					// without the title.
					if ((keysPressed & 0x40020) != 0) {
						titleScreen = false;
						redraw = true;
						playIntro = true;
						pushScreen(2);
						flushScreens();
						sprites[2].setPalette(1);
						sprites[2].setOutlinePalette(1);
						redraw = false;
					}
				} else if (menuState[0] == 0) {
					redraw = true;
					menuState[0] = 1;
					setHudIcons(2, -1);
				} else if ((keysPressed & 0x20100) != 0) {
					selectNext();
				} else if ((keysPressed & 0x4004) != 0) {
					selectPrevious();
				} else if ((keysPressed & 0x41020) != 0) {
					// Sound is toggled in place. Other codes play the click, except 65 and 54, and
					// then open their screen.
					if (optionCodes[listCursor] == 57) {
						if (soundOn = !soundOn) {
							playSoundSafe(7);
						} else {
							stopSound();
						}
						optionLabels[listCursor] = soundOn ? texts[35] : texts[36];
						redraw = true;
						return;
					}
					if (optionCodes[listCursor] != 65 && optionCodes[listCursor] != 54) {
						playSoundSafe(7);
					}
					if (optionCodes[listCursor] == 76) {
						beginLevel();
						return;
					}
					if (optionCodes[listCursor] == 70) {
						menuChoice = 0;
						if (language == -1 && maxLevel <= 0) {
							startNewGame();
							return;
						}
						canContinue = true;
						newGameFlag = false;
						optionCodes[listCursor] = 64;
					}
					// New game with no progress skips the question and starts level 0 with
					// language 0. Otherwise the code is changed to 64 so the confirmation screen
					// opens; the changed code lasts only until the menu is rebuilt.
					if (optionCodes[listCursor] == 69) {
						newGameFlag = true;
						menuChoice = 0;
						if (language == -1 && maxLevel <= 0) {
							playIntro = true;
							menuChoice = 4;
							language = 0;
							level = 0;
							playerName = texts[languageIndexes[language]];
							Math.abs(language - 1);
							titleColor = language == 1 ? 1213289 : 5350050;
							beginLevel();
							return;
						}
						canContinue = true;
						optionCodes[listCursor] = 64;
					}
					if (optionCodes[listCursor] == 57) {
						return;
					}
					// The platform entries stop the music, and showAd is set only for the extra
					// entry, detected by comparing its label reference with texts[14].
					if (optionCodes[listCursor] == 52 || optionCodes[listCursor] == 78) {
						stopSound();
						playIntro = true;
						showAd = false;
						if (PlatformMenu.hasExtra() && optionLabels[listCursor] == texts[14]) {
							showAd = true;
						}
					}
					pushScreen(optionCodes[listCursor]);
					flushScreens();
				}
				keysPressedNext = 0;
				keysHeldNext = 0;
				keysPressed = 0;
				keysHeld = 0;
				needsDraw = true;
			}
			if (phase == 2) {
				if (screenState == 2 && titleScreen) {
					titleScreen = false;
					return;
				}
				if (redraw) {
					drawBackground(curGraphics);
					if (menuState[0] == 1) {
						drawMenuItems(curGraphics, sprites[2], 64, 89, 14);
					}
					redraw = false;
					drawHudIcons(curGraphics);
				} else if (titleScreen) {
					sprites[2].drawText(null, texts[4], 0, 0, 128, -1, -1, 20, 1, true);
					drawBackground(curGraphics);
					// The prompt blinks: it is shown for 10 of every 20 frames.
					if (animTick % 20 < 10) {
						sprites[2].setPalette(4);
						sprites[2].setOutlinePalette(4);
						sprites[2].drawText(curGraphics, texts[4], 64, 93, 128, -1, -1, 3, 0, true);
					}
				} else {
					drawMenuItems(curGraphics, sprites[2], 64, 89, 14);
				}
			}
			if (phase == 3) {
				menuState = null;
				clearMenu();
			}
			return;
		}
		if (screenQueue[queueHead] == 52) {
			// Platform menu screen (52): opens PlatformMenu, or its extra page when showAd is set.
			// The first visit sets saveFlagA and saves it.
			if (phase == 0) {
				if (!showAd) {
					PlatformMenu.open(texts[6], 0);
					if (saveFlagA == 0) {
						saveFlagA = 1;
						saveRecord();
					}
				} else if (showAd) {
					PlatformMenu.openExtra();
					return;
				}
			}
			if (phase == 1) {
				// Game keys are translated into the action codes PlatformMenu.handleKey takes, and
				// a true result closes the screen. reloadAfter, set after the last level, makes
				// the return reload the menu pack.
				int keyAction = 0;
				if ((keysPressed & 0x4004) != 0) {
					keyAction = 21;
				} else if ((keysPressed & 0x20100) != 0) {
					keyAction = 32;
				} else if ((keysPressed & 0x8010) != 0) {
					keyAction = 23;
				} else if ((keysPressed & 0x10040) != 0) {
					keyAction = 24;
				} else if ((keysPressed & 0x2000) != 0) {
					keyAction = 26;
				} else if ((keysPressed & 0x41020) != 0) {
					keyAction = 25;
				} else if ((keysPressed & 0x400) != 0) {
					keyAction = 0;
				}
				if (PlatformMenu.handleKey(keyAction)) {
					playIntro = true;
					goToScreen(reloadAfter, true);
					reloadAfter = false;
				}
				keysPressedNext = 0;
				keysHeldNext = 0;
				keysPressed = 0;
				keysHeld = 0;
			}
			if (phase == 2) {
				PlatformMenu.paint(curGraphics);
			}
			return;
		}
		if (screenQueue[queueHead] == 78) {
			// Screen 78 works like screen 52, but records saveFlagB and returns straight to the
			// main menu.
			if (phase == 0 && saveFlagB == 0) {
				saveFlagB = 1;
				saveRecord();
			}
			if (phase == 1) {
				int keyAction = 0;
				if ((keysPressed & 0x4004) != 0) {
					keyAction = 21;
				} else if ((keysPressed & 0x20100) != 0) {
					keyAction = 32;
				} else if ((keysPressed & 0x8010) != 0) {
					keyAction = 23;
				} else if ((keysPressed & 0x10040) != 0) {
					keyAction = 24;
				} else if ((keysPressed & 0x2000) != 0) {
					keyAction = 26;
				} else if ((keysPressed & 0x41020) != 0) {
					keyAction = 25;
				} else if ((keysPressed & 0x400) != 0) {
					keyAction = 0;
				}
				if (PlatformMenu.handleKey(keyAction)) {
					pushScreen(2);
					flushScreens();
				}
				keysPressedNext = 0;
				keysHeldNext = 0;
				keysPressed = 0;
				keysHeld = 0;
			}
			if (phase == 2) {
				PlatformMenu.paint(curGraphics);
			}
			return;
		}
		if (screenQueue[queueHead] == 53) {
			if (phase == 0) {
				setHudIcons(2, -1);
				needsDraw = true;
			}
			if (phase == 1) {
				if ((keysPressed & 0x41020) != 0) {
					flushScreens();
				}
				keysPressedNext = 0;
				keysHeldNext = 0;
				keysPressed = 0;
				keysHeld = 0;
			}
			if (phase == 2 && needsDraw) {
				drawBackground(curGraphics);
				sprites[2].drawText(curGraphics, texts[13], 64, 64, 78, -1, -1, 3, 0, true);
				drawHudIcons(curGraphics);
			}
			return;
		}
		if (screenQueue[queueHead] == 54) {
			handleInfoScreen(phase);
			return;
		}
		if (screenQueue[queueHead] == 55) {
			handleOptionsMenu(phase);
			return;
		}
		if (screenQueue[queueHead] == 56) {
			// exit confirmation
			if (phase == 0) {
				// Yes clears the run bit, which ends the loop and closes the application; no and
				// back return to the main menu.
				startMenu(-1, 4, 1);
				addMenuItem(texts[22], 0, 0);
				addMenuItem(texts[21], 1, 0);
				listCursor = 1;
				setHudIcons(2, 1);
				needsDraw = true;
				redraw = true;
			}
			if (phase == 1) {
				if ((keysPressed & 0x20100) != 0) {
					selectNext();
				} else if ((keysPressed & 0x4004) != 0) {
					selectPrevious();
				} else if ((keysPressed & 0x41020) != 0) {
					switch (optionCodes[listCursor]) {
					case 0:
						runFlags ^= 1;
						listCursor = 0;
						return;
					case 1:
						pushScreen(2);
						flushScreens();
						break;
					default:
						break;
					}
				} else if ((keysPressed & 0x2000) != 0) {
					pushScreen(2);
					flushScreens();
				}
				keysPressedNext = 0;
				keysHeldNext = 0;
				keysPressed = 0;
				keysHeld = 0;
				needsDraw = true;
			}
			if (phase == 2) {
				if (redraw) {
					drawBackground(curGraphics);
					sprites[2].setPalette(3);
					sprites[2].setOutlinePalette(3);
					sprites[2].drawString(curGraphics, texts[18], 64, 10, 3);
					sprites[2].setPalette(1);
					sprites[2].setOutlinePalette(1);
					sprites[2].drawText(curGraphics, texts[27], 64, 36, 78, -1, -1, 17, 0, true);
					drawMenuItems(curGraphics, sprites[2], 64, 84, 16);
					drawHudIcons(curGraphics);
					redraw = false;
				} else {
					drawMenuItems(curGraphics, sprites[2], 64, 84, 16);
				}
			}
			if (phase == 3) {
				clearMenu();
			}
			return;
		}
		if (screenQueue[queueHead] == 50) {
			// help pages
			if (phase == 0) {
				// Help screen (50): two pages, switched with left and right and scrolled with up
				// and down.
				menuState = new int[1];
				setHudIcons(-1, 1);
				listCursor = 0;
				setTextPage(0);
			}
			if (phase == 1) {
				if ((keysPressed & 0x8010) != 0) {
					if (--listCursor < 0) {
						listCursor = 1;
					}
					setTextPage(listCursor);
				} else if ((keysPressed & 0x10040) != 0) {
					if (++listCursor > 1) {
						listCursor = 0;
					}
					setTextPage(listCursor);
				} else if ((keysPressed & 0x4004) != 0 && scrollIndex > 0) {
					scrollIndex--;
				} else if ((keysPressed & 0x20100) != 0 && SpriteSheet.lineCount - scrollIndex > visibleLines) {
					scrollIndex++;
				} else if ((keysPressed & 0x2000) != 0) {
					stopSound();
					goToScreen(false, false);
				}
				if (keysPressed != 0) {
					redraw = true;
				}
				keysPressedNext = 0;
				keysHeldNext = 0;
				keysPressed = 0;
				keysHeld = 0;
			}
			if (phase == 2) {
				if (redraw) {
					sprites[2].setPalette(1);
					sprites[2].setOutlinePalette(1);
					drawBackground(curGraphics);
					drawPager();
					redraw = false;
				}
				drawHudIcons(curGraphics);
			}
			if (phase == 3) {
				menuState = null;
			}
			return;
		}
		if (screenQueue[queueHead] == 65) {
			handleGameScreen(phase);
			return;
		}
		if (screenQueue[queueHead] == 64) {
			// new game confirmation
			if (phase == 0) {
				// New game confirmation (64): yes wipes the save, then either starts level 0
				// directly (when reached through code 69) or goes to the character choice.
				menuState = new int[1];
				startMenu(-1, 4, 1);
				addMenuItem(texts[22], 0, 0);
				addMenuItem(texts[21], 1, 0);
				listCursor = 1;
				setHudIcons(2, 1);
				needsDraw = true;
				redraw = true;
			}
			if (phase == 1) {
				if (menuState[0] == 0) {
					if ((keysPressed & 0x20100) != 0) {
						selectNext();
					} else if ((keysPressed & 0x4004) != 0) {
						selectPrevious();
					} else if ((keysPressed & 0x41020) != 0) {
						playSoundSafe(7);
						switch (optionCodes[listCursor]) {
						case 0:
							resetSave();
							if (canContinue) {
								if (newGameFlag) {
									newGameFlag = false;
									language = 0;
									playerName = texts[languageIndexes[language]];
									Math.abs(language - 1);
									titleColor = language == 1 ? 1213289 : 5350050;
									beginLevel();
								} else {
									startNewGame();
								}
							} else {
								menuState[0] = 1;
								setHudIcons(2, -1);
							}
							redraw = true;
							break;
						case 1:
							if (canContinue) {
								pushScreen(2);
							} else {
								pushScreen(57);
							}
							flushScreens();
							break;
						default:
							break;
						}
					} else if ((keysPressed & 0x2000) != 0) {
						if (canContinue) {
							pushScreen(2);
						} else {
							pushScreen(57);
						}
						flushScreens();
					}
				} else if ((keysPressed & 0x41020) != 0) {
					pushScreen(57);
					flushScreens();
				}
				keysPressedNext = 0;
				keysHeldNext = 0;
				keysPressed = 0;
				keysHeld = 0;
				needsDraw = true;
			}
			if (phase == 2) {
				if (redraw) {
					drawBackground(curGraphics);
					if (menuState[0] == 0) {
						sprites[2].setPalette(1);
						sprites[2].setOutlinePalette(1);
						sprites[2].drawText(curGraphics, texts[64], 64, 18, 120, -1, -1, 17, 0, true);
						drawMenuItems(curGraphics, sprites[2], 64, 90, 16);
					}
					drawHudIcons(curGraphics);
					redraw = false;
				} else if (menuState[0] == 0) {
					drawMenuItems(curGraphics, sprites[2], 64, 90, 16);
				}
			}
			if (phase == 3) {
				clearMenu();
			}
			return;
		}
		if (screenQueue[queueHead] == 80) {
			handleResultScreen(phase);
			return;
		}
	}

	/**
	 * Stops sound and drops the current screen's state array.
	 */
	public static void releaseAll() {
		stopSound();
		menuState = null;
		System.gc();
	}

	/**
	 * Appends a screen id at the tail, returning false when seven ids are already waiting. The id
	 * becomes active only after flushScreens and the following paints.
	 */
	private static boolean pushScreen(int screen) {
		// & 7 wraps the index, so tail 7 advances to 0.
		if ((queueTail + 1 & 7) == queueHead) {
			return false;
		}
		screenQueue[queueTail] = screen;
		queueTail = ++queueTail & 7;
		return true;
	}

	/**
	 * Asks paint to finish the current screen: paint runs its leave phase and moves the head one
	 * slot. Returns false when nothing is queued.
	 */
	private static boolean flushScreens() {
		if (queueHead != queueTail) {
			pendingRender = true;
			return true;
		}
		return false;
	}

	/**
	 * Creates the full-screen canvas with an empty queue and queues the start-up screen 1.
	 */
	public GameScreen() {
		setFullScreenMode(true);
		queueHead = 0;
		queueTail = 0;
		pendingRender = false;
		firstPaint = true;
		screenQueue = new int[8];
		for (int i = 0; i < 8; i++) {
			screenQueue[i] = -1;
		}
		frameEnd = System.currentTimeMillis();
		animTick = 0;
		pushScreen(1);
	}

	/**
	 * Game loop: repaints and waits for the paint unless bit 2 (hidden) is set, then sleeps for
	 * the rest of the frame; at fpsCap 12 a 30-ms frame sleeps 83 - 30 = 53 ms. When bit 1 is
	 * cleared, the display is released and the MIDlet destroyed.
	 */
	public final void run() {
		running = true;
		runFlags |= 1;
		while ((runFlags & 1) != 0) {
			if (!paused) {
				frameStart = System.currentTimeMillis();
				if ((runFlags & 2) == 0) {
					try {
						repaint();
						serviceRepaints();
					} catch (Throwable ignored) {
					}
				}
				try {
					if ((frameTime = (frameEnd = System.currentTimeMillis()) - frameStart) < 1000 / fpsCap) {
						Thread.sleep(1000 / fpsCap - frameTime);
					}
				} catch (Exception ignored) {
				}
			}
		}
		Display.getDisplay(GloftVAMP.instance).setCurrent(null);
		GloftVAMP.instance.destroyApp(true);
	}

	/**
	 * One frame: checks for a long gap, latches input, enters a new screen if needed, updates it,
	 * draws it unless a change is pending, and finally completes a pending change by running the
	 * leave phase and advancing the queue.
	 */
	public final void paint(Graphics g) {
		if (running) {
			frameTime = System.currentTimeMillis() - lastPaintTime;
			// A gap of more than 2 s between paints on screen 2 or later is handled as if the
			// canvas was hidden and shown again, which pauses the timers and restores sound.
			if (screenQueue[queueHead] >= 2 && frameTime > 2000L) {
				hideNotify();
				showNotify();
			}
			lastPaintTime = System.currentTimeMillis();
			if ((runFlags & 2) == 0) {
				curGraphics = g;
				// Input is latched only outside a draw. Released keys leave the held set, and
				// whatever remains held is offered again as a press on the next frame.
				if (!painting) {
					keysHeld = keysHeldNext;
					keysPressed = keysPressedNext;
					if (keysReleased != 0) {
						keysPressedNext = keysHeldNext &= ~keysReleased;
					}
					keysReleased = 0;
				}
				if (shownFlag) {
					shownFlag = false;
					needsDraw = true;
				}
				if (showFlag) {
					showFlag = false;
					shownFlag = true;
				}
				// firstPaint is set whenever the queue advances, so the new head gets its enter
				// phase before its first update.
				if (firstPaint) {
					handleScreen(0);
					firstPaint = false;
					paintCount = 0;
				}
				handleScreen(1);
				// If the update cleared the run bit, drawing is skipped.
				if ((runFlags & 1) == 0) {
					paintCount++;
					needsDraw = false;
					return;
				}
				if (!painting) {
					painting = true;
					try {
						if (!pendingRender) {
							handleScreen(2);
						}
					} catch (Exception ignored) {
					}
					paintCount++;
					painting = false;
				}
				// The leave phase runs for the screen still at the head, and the head advances
				// afterwards; the next paint enters the new screen.
				if (pendingRender) {
					handleScreen(3);
					System.gc();
					pendingRender = false;
					firstPaint = true;
					if (queueHead != queueTail) {
						queueHead = ++queueHead & 7;
					}
				}
				animTick++;
				needsDraw = false;
				// A press seen this frame is not reported again on the next frame unless the key
				// is pressed anew.
				if ((keysPressed & keysPressedNext) != 0) {
					keysPressedNext = 0;
				}
			}
		}
	}

	/**
	 * Resumes after being hidden: restarts painting, forces a full redraw and puts confirm dialogs
	 * back on "no". On the dialogue or puzzle screen with an icon of 0 showing, it arms
	 * waitRelease so the pause menu opens ten frames later. Music that was playing is restarted,
	 * after a 500 ms wait on the main menu.
	 */
	public final void showNotify() {
		puzzleDirty = false;
		if (paused) {
			paused = false;
			redraw = true;
			introTime = System.currentTimeMillis();
			runFlags &= ~2;
			shownFlag = true;
			needsDraw = true;
			showFlag = true;
			// Covers screen 6 and the puzzle screen 65.
			if (screenQueue[queueHead] >= 6 && screenQueue[queueHead] <= 6 || screenQueue[queueHead] == 65) {
				if (hudIconLeft != 0 && hudIconRight != 0) {
					if (state == 17) {
						if (confirmRestart || confirmMainMenu || confirmExit) {
							listCursor = 1;
						}
					} else if (state == 16) {
						listCursor = 0;
					}
				} else {
					waitRelease = true;
				}
			} else if (screenQueue[queueHead] != 55 && screenQueue[queueHead] != 56 && screenQueue[queueHead] != 64 && screenQueue[queueHead] != 82) {
				if (screenQueue[queueHead] == 80) {
				}
			} else {
				listCursor = 1;
			}
			// && binds tighter than ||, so track 2 resumes even with the pause menu open, while
			// track 1 resumes only without it.
			if (notifySound == 2 || notifySound == 1 && !pauseMenuOpen) {
				playSoundIfEnabled(notifySound);
			}
			if ((notifySound == 3 || notifySound == 4 || notifySound == 5) && !pauseMenuOpen) {
				playSoundIfEnabled(notifySound);
			}
			if (notifySound == 0 && screenQueue[queueHead] == 2) {
				try {
					Thread.sleep(500L);
				} catch (Exception ignored) {
				}
				if (screenQueue[queueHead] != 0 && notifySound == 0) {
					playSoundIfEnabled(notifySound);
				}
			}
			notifySound = -1;
			keysPressedNext = 0;
			keysHeldNext = 0;
			keysPressed = 0;
			keysHeld = 0;
		}
	}

	/**
	 * Called when the canvas is hidden: caps the frame rate, notes when the pause began for the
	 * timers, sets bit 2 so painting stops, and remembers a track still within its duration for
	 * showNotify before stopping sound.
	 */
	public final void hideNotify() {
		fpsCap = 12;
		// pauseStart is set only when it is 0, and not when the pause menu was opened from the
		// puzzle.
		if (previousState != 24 && pauseStart == 0L) {
			pauseStart = lastPaintTime;
		}
		if (enterTime == 0L) {
			enterTime = lastPaintTime;
		}
		if (!paused) {
			paused = true;
			runFlags |= 2;
			if (isSoundPlaying(playingSound)) {
				notifySound = playingSound;
			}
			if (isSoundPlaying(currentSound)) {
				pendingSound = currentSound;
			}
			stopSound();
			keysPressedNext = 0;
			keysHeldNext = 0;
			keysPressed = 0;
			keysHeld = 0;
		}
	}

	/**
	 * Other keys replace the pending key sets outright. Fire (-5) and '5' are accepted only if no
	 * fire press was accepted in the last 650 ms: presses at 0 ms and 400 ms give one action, and
	 * a press at 700 ms counts again.
	 */
	protected final void keyPressed(int keyCode) {
		if (System.currentTimeMillis() - lastKeyTime > 650L && keyHeld) {
			keyHeld = false;
		}
		if (keyCodeToAction(keyCode) != 262144 && keyCodeToAction(keyCode) != 32) {
			keysPressedNext = keysHeldNext = keyCodeToAction(keyCode);
		} else if (!keyHeld) {
			// debounce the fire keys
			keysPressedNext = keysHeldNext = keyCodeToAction(keyCode);
			keyHeld = true;
			lastKeyTime = System.currentTimeMillis();
			return;
		}
	}

	/**
	 * Repeats add to the held set but never to the pressed set, so only handlers that read
	 * keysHeld react to holding; the soft keys do not repeat.
	 */
	protected final void keyRepeated(int keyCode) {
		if (keyCode != -6 && keyCode != -7) {
			keysHeldNext |= keyCodeToAction(keyCode);
		}
	}

	protected final void keyReleased(int keyCode) {
		keysReleased |= keyCodeToAction(keyCode);
	}

	/**
	 * Gives each key its own bit: '0' to '9' map to bits 0 to 9, then '#' 1024, '*' 2048, -6 4096,
	 * -7 8192, -1 16384, -3 32768, -4 65536, -2 131072 and -5 262144. Handlers test pairs: 0x4004
	 * is -1 or '2' (up), 0x20100 is -2 or '8' (down), 0x8010 is -3 or '4', 0x10040 is -4 or '6',
	 * and 0x41020 is -5, -6 or '5'.
	 */
	private static int keyCodeToAction(int keyCode) {
		switch (keyCode) {
		case -7:
			return 8192;
		case -6:
			return 4096;
		case -5:
			return 262144;
		case -4:
			return 65536;
		case -3:
			return 32768;
		case -2:
			return 131072;
		case -1:
			return 16384;
		case 23:
			return 524288;
		case 24:
			return 1048576;
		case 35: // '#'
			return 1024;
		case 42: // '*'
			return 2048;
		case 48: // '0'
			return 1;
		case 49: // '1'
			return 2;
		case 50: // '2'
			return 4;
		case 51: // '3'
			return 8;
		case 52: // '4'
			return 16;
		case 53: // '5'
			return 32;
		case 54: // '6'
			return 64;
		case 55: // '7'
			return 128;
		case 56: // '8'
			return 256;
		case 57: // '9'
			return 512;
		default:
			return 0;
		}
	}

	/**
	 * Only one resource stream is open at a time; the previous one is closed before the new path
	 * is opened.
	 */
	private static void openResource(String path) {
		try {
			if (input != null) {
				input.close();
			}
			input = new DataInputStream("".getClass().getResourceAsStream(path));
			return;
		} catch (Exception ignored) {
			return;
		}
	}

	/**
	 * With keep false it also resets the archive scan (slot counters, current file, offset and
	 * loadIndex), so the next load starts over.
	 */
	private static void closeResource(boolean keep) {
		if (!keep) {
			spriteIndex = 0;
			soundIndex = 0;
			gfxIndex = 0;
			tileIndex = 0;
			tableIndex = 0;
			currentArchive = -1;
			archiveOffset = 0;
			loadIndex = 0;
			imageIndex = 0;
			animIndex = 0;
		}
		if (input != null) {
			try {
				input.close();
				input = null;
				return;
			} catch (IOException ignored) {
				return;
			}
		}
	}

	/**
	 * Fills data completely or throws.
	 */
	private static void readBytes(byte[] data) throws IOException {
		input.readFully(data);
	}

	/**
	 * True when an entry is loaded but its pack bit is clear, or, with checkSub, its sub-state bit
	 * in word 2 is clear. For pack 5 the test is bit 1 << 5 = 32 of word 1.
	 */
	private static boolean shouldUnload(int entry, int pack, boolean checkSub) {
		if ((archive[entry] & 0x100) != 0 && ((archive[entry + 1] & 1 << pack) == 0 || checkSub && (archive[entry + 2] & 1 << subState + 16) == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * The reverse of shouldUnload: the entry is not loaded yet, the pack needs it and, with
	 * checkSub, so does the sub-state.
	 */
	private static boolean shouldLoad(int entry, int pack, boolean checkSub) {
		if ((archive[entry] & 0x100) == 0 && (archive[entry + 1] & 1 << pack) != 0 && (!checkSub || (archive[entry + 2] & 1 << subState + 16) != 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Loads one archive entry into the current slot of its type. Its length is the gap to the next
	 * entry's offset, or the end offset of its file from configOffsets when it is the last entry
	 * or the next offset is 0. The file is reopened only when it differs from the one in use, so
	 * entries within one file must be read in increasing offset order.
	 */
	private static void loadEntry(int index, int mask, int nextIndex) {
		boolean last = false;
		if (nextIndex == archiveCount || archive[nextIndex * 5 + 3] == 0) {
			last = true;
		}
		int offset = index * 5;
		int length;
		if (last) {
			length = configOffsets[archive[offset + 2] & 0xffff] - archive[offset + 3];
		} else {
			length = archive[nextIndex * 5 + 3] - archive[offset + 3];
		}
		try {
			if ((archive[offset + 2] & 0xffff) != currentArchive) {
				currentArchive = archive[offset + 2] & 0xffff;
				openResource(new StringBuffer().append("/").append(configNames[currentArchive]).toString());
				archiveOffset = 0;
			}
			// A sprite is loaded once; later calls only build the palette images named by mask.
			if ((archive[offset] & 0xff) == 0) {
				if (sprites[spriteIndex] == null) {
					sprites[spriteIndex] = new SpriteSheet();
					sprites[spriteIndex].load(readBytesAt(archive[offset + 3], length), 0);
				}
				buildSpriteImages(mask);
				return;
			}
			if ((archive[offset] & 0xff) == 8) {
				readObject(readBytesAt(archive[offset + 3], length));
				return;
			}
			if ((archive[offset] & 0xff) == 2) {
				soundBytes[soundIndex] = readBytesAt(archive[offset + 3], length);
				return;
			}
			if ((archive[offset] & 0xff) == 3) {
				gfxData[gfxIndex] = readBytesAt(archive[offset + 3], length);
				return;
			}
			if ((archive[offset] & 0xff) == 6) {
				byte[] bs = readBytesAt(archive[offset + 3], length);
				images[imageIndex] = Image.createImage(bs, 0, length);
				return;
			}
			// Format: a count byte, then for each item a big-endian 16-bit length followed by that
			// many bytes.
			if ((archive[offset] & 0xff) == 4) {
				int pos = 0;
				byte[] bs = readBytesAt(archive[offset + 3], length);
				pos++;
				tileData[tileIndex] = new byte[bs[0] & 0xff][];
				for (int i = 0; i < tileData[tileIndex].length; i++) {
					tileData[tileIndex][i] = new byte[((bs[pos++] & 0xff) << 8) + (bs[pos++] & 0xff)];
					System.arraycopy(bs, pos, tileData[tileIndex][i], 0, tileData[tileIndex][i].length);
					pos += tileData[tileIndex][i].length;
				}
			} else if ((archive[offset] & 0xff) == 7) {
				// Format: a count byte, then for each list a big-endian 16-bit length followed by
				// that many big-endian 16-bit values.
				int pos = 0;
				byte[] bs = readBytesAt(archive[offset + 3], length);
				pos++;
				int count = bs[0] & 0xff;
				animData[animIndex] = new int[count][];
				for (int i = 0; i < animData[animIndex].length; i++) {
					int len = (bs[pos++] & 0xff) << 8 | bs[pos++] & 0xff;
					animData[animIndex][i] = new int[len];
					for (int j = 0; j < len; j++) {
						int value = (bs[pos++] & 0xff) << 8 | bs[pos++] & 0xff;
						animData[animIndex][i][j] = value;
					}
				}
			} else if ((archive[offset] & 0xff) == 5) {
				// Format: a little-endian 16-bit count, then that many little-endian 32-bit ints.
				int pos = 0;
				byte[] bs = readBytesAt(archive[offset + 3], length);
				pos++;
				int low = bs[0] & 0xff;
				pos++;
				int len = low | (bs[1] & 0xff) << 8;
				tableData[tableIndex] = new int[len];
				for (int i = 0; i < len; i++) {
					tableData[tableIndex][i] = bs[pos++] & 0xff | (bs[pos++] & 0xff) << 8 | (bs[pos++] & 0xff) << 16
							| (bs[pos++] & 0xff) << 24;
				}
			}
			return;
		} catch (Exception ignored) {
			return;
		}
	}

	/**
	 * The archive stream only moves forward. The gap from archiveOffset to offset is read away in
	 * chunks of at most 5120 bytes (a gap of 11000 takes 5120, 5120 and 760), then length bytes
	 * are read. A target behind the current position is not reached by going back.
	 */
	private static byte[] readBytesAt(int offset, int length) throws IOException {
		int skip;
		if ((skip = offset - archiveOffset) > 0) {
			int chunk;
			for (int left = skip; left > 0; left -= chunk) {
				byte[] bs = new byte[chunk = left > 5120 ? 5120 : left];
				input.readFully(bs);
			}
			archiveOffset += skip;
		}
		byte[] data;
		readBytes(data = new byte[length]);
		archiveOffset += length;
		return data;
	}

	/**
	 * Builds images for the palettes set in mask, leaving sprites 4, 5, 6 and 14 untouched. Once
	 * every palette has been built, the sprite's raw data is freed.
	 */
	private static void buildSpriteImages(int mask) {
		if (spriteIndex != 4 && spriteIndex != 5 && spriteIndex != 6 && spriteIndex != 14) {
			int built = 0;
			for (int i = 0; i < sprites[spriteIndex].paletteCount; i++) {
				if ((mask & 1 << i) != 0) {
					sprites[spriteIndex].buildPaletteImage(i, 0, -1, -1);
					built++;
				}
			}
			if (sprites[spriteIndex].paletteCount == built) {
				sprites[spriteIndex].freeData();
			}
			return;
		}
	}
}
