/*
 * Scene actors kept in seven layer lists (actorSlots, linked through nextActor and prevActor)
 * whose order follows sortKey. create turns a level spec array into an actor with a per-type state
 * array and inserts it into a layer; updateAll then builds sprites and runtime values, and
 * updateLayer calls updateActor on each actor of a layer to cull it, draw it and queue dirty
 * rectangles, while updateTrigger, updateLogic and updateCamera handle zones, enemy modes and
 * camera follow. The static half holds shared player movement state (phase, headingMask,
 * speedCounter) driven by setPhase, applyPhaseAnim, slideHorizontal and moveTowardTarget, plus
 * score easing and script-choice helpers. Positions are fixed point with 8 fraction bits, and map
 * tiles are 16 pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Actor {
	
	/**
	 * Indexed as [resourceId][state[1]] and set by create for actors of type 1, 2 and 10 whose
	 * resourceId is above -1, so it must be allocated with room for those indexes before such an
	 * actor is created.
	 */
	static boolean[][] visited = null;
	static int pendingFlag;
	static int tempCount;
	static int pathCursor;
	static int sortKeyCache;
	static int fadeStep;
	static boolean bossFlag;
	/**
	 * Raised by mode 8 of updateLogic each time its animation finishes; the branches there compare
	 * it with 2.
	 */
	public static int deathCount;
	static boolean moved = false;
	static int spawnTimer;
	/**
	 * Second sprite of a type-25 actor, drawn with animation 21 at the actor's screen position.
	 */
	Sprite2 overlaySprite;
	public static int noTarget = -1;
	/**
	 * While true, type-25 actors skip drawing.
	 */
	public static boolean frozen;
	/**
	 * Column index into animTable and dirAnimTable.
	 */
	public int facing;
	/**
	 * Heads of the seven layer lists; resortActor expects each list to stay in ascending sortKey
	 * order.
	 */
	static Actor[] actorSlots = new Actor[7];
	/**
	 * Rows of left, top, right, bottom read by the type-6 overlay branch of updateActor for
	 * indexes below hitBoxCount; updateLayer sets hitBoxCount to zero at the start of each
	 * partial-redraw pass.
	 */
	static int[][] hitBoxes = new int[50][4];
	static int hitBoxCount;
	/**
	 * Per-actor cache of frame images built lazily by drawSprite and indexed by canonical frame
	 * id; imageCount counts the images built and drives cache resets.
	 */
	public Image[] frameImages = null;
	int imageCount;
	/**
	 * Pre-decremented by findFreeId, so the first id handed out is -100000 and later ones keep
	 * descending.
	 */
	private static int nextFreeId = -99999;

	/**
	 * Player movement phase shared by all callers of setPhase and applyPhaseAnim: 0 stops, 1
	 * accelerates, 3 and 4 decelerate, 6 clears GameState.moveInput, and entering 7 opens a
	 * screen.
	 */
	static int phase = 0;
	/**
	 * Current heading as one of 0x404, 0x900, 0x1092 or 0x2248, set by setHeadingMask and
	 * moveTowardTarget; slideHorizontal and isPathBlocked test it against 0xd04, which covers the
	 * first two, and 0x32da, which covers the last two.
	 */
	static int headingMask = 0x900; // 2304
	/**
	 * Copy of headingMask taken on a phase change outside phase 3; setPhase reapplies the
	 * animation whenever it shares no bit with headingMask.
	 */
	static int lastHeading;
	/**
	 * Player speed: setPhase raises it to at most 43 in phase 1 and lowers it to no less than 0 in
	 * phases 3 and 4; moveTowardTarget sets 126 when it is not positive, and applyPhaseAnim reads
	 * it in phase 6.
	 */
	static int speedCounter;
	/**
	 * Action code of the type-56 zone the player stands in, or -1.
	 */
	static int pendingAction = -1;
	static int idleCounter;
	static int spareCount;
	/**
	 * overlapping false enables the corner slides in slideHorizontal; blockedX or blockedY demotes
	 * phase 1 to 2, and blockedY in phase 0 selects row base 181.
	 */
	static boolean overlapping;
	static boolean blockedX;
	static boolean blockedY;
	public Actor[] children;
	private static int slideMode;

	/**
	 * Collision probe half width in pixels, also the offset into a tile that snapping uses.
	 */
	public static int halfWidth = 6;
	/**
	 * Five slots of state[15] values with -1 marking a free slot; setState(4) fills the first free
	 * one and clearSlot frees matches.
	 */
	public static int[] keyCodes = { -1, -1, -1, -1, -1 };
	/**
	 * Actor followed in tracking mode: updateLogic raises moved when it reaches its goal and never
	 * lets it start an attack while tracking is on.
	 */
	public static int targetId;
	/**
	 * Collision bytes captured by initPath from GameState.collisionMap, indexed y * width + x by
	 * buildPathMap.
	 */
	public byte[] mapData;
	/**
	 * Index into pathData of the current waypoint; it starts at pathLength - 1 and walks toward 0.
	 */
	public int animIndex;
	/**
	 * Waypoints as row * 70 + col inside the 70-by-70 window centred on pathStart.
	 */
	public short[] pathData;
	/**
	 * Map tile the search window was centred on; -1 until a search runs.
	 */
	public int[] pathStart;
	/**
	 * Goal tile of the last search; a new search runs only when the goal tile differs from it.
	 */
	public int[] pathEnd;
	/**
	 * pathStep to pathDepth are tuning values passed to the shared search; initPath sets 3, 10,
	 * 14, 5 and 8.
	 */
	public int pathStep;
	public int pathRadius;
	public int pathWidth;
	public int pathHeight;
	public int pathDepth;
	/**
	 * -1 until a search has run.
	 */
	public int pathLength;
	/**
	 * followMode 0 eases toward the target over moveDuration, 1 tracks it directly with velocity
	 * decay.
	 */
	public Actor followTarget = null;
	public int followMode;
	/**
	 * Pixel offsets subtracted from the camera in followMode 1 and decayed toward zero each
	 * update.
	 */
	private int velocityX;
	private int velocityY;
	// camera view margins
	private static int[] viewMargin = null;
	/**
	 * moveTime counts up from 0 toward moveDuration; startX and startY hold the rounded camera
	 * pixel where the eased move began.
	 */
	private int moveTime;
	private int moveDuration;
	private int startX;
	private int startY;
// Animation lookup table for sprite actors
	public static final short[][] animTable = {
	    {0, 22, 0}, {1, 23, 1}, {1, 23, 1}, {2, 24, 2},
	    {0, 145, 145}, {1, 145, 145}, {1, 145, 145}, {2, 145, 145},
	    {0, 22, 145}, {1, 23, 145}, {1, 23, 145}, {2, 24, 145},
	    {9, 28, 3}, {10, 29, 6}, {11, 30, 4}, {12, 31, 5},
	    {13, 36, 145}, {14, 37, 145}, {14, 37, 145}, {15, 38, 145},
	    {16, 39, 145}, {17, 40, 145}, {17, 40, 145}, {18, 41, 145},
	    {19, 44, 145}, {20, 43, 145}, {20, 43, 145}, {21, 44, 145},
	    {22, 47, 145}, {23, 46, 145}, {23, 46, 145}, {24, 47, 145},
	    {25, 119, 145}, {25, 120, 145}, {26, 48, 145}, {27, 49, 145},
	    {28, 50, 145}, {28, 50, 145}, {29, 51, 145}, {30, 52, 145},
	    {31, 53, 145}, {32, 54, 145}, {33, 55, 145}, {34, 145, 145},
	    {35, 56, 3}, {36, 57, 6}, {37, 58, 4}, {38, 59, 5},
	    {39, 64, 3}, {40, 65, 6}, {41, 66, 4}, {42, 67, 5},
	    {145, 145, 145}, {44, 145, 145}, {45, 145, 145},
	    {46, 81, 145}, {47, 85, 145}, {48, 89, 145}, {49, 93, 145},
	    {145, 82, 145}, {145, 86, 145}, {145, 90, 145}, {145, 94, 145},
	    {50, 83, 145}, {51, 87, 145}, {52, 91, 145}, {53, 95, 145},
	    {54, 84, 145}, {55, 88, 145}, {56, 92, 145}, {57, 96, 145},
	    {145, 42, 145}, {59, 43, 145}, {59, 43, 145}, {60, 44, 145},
	    {145, 145, 145}, {145, 145, 145}, {145, 145, 145}, {145, 145, 145},
	    {65, 111, 145}, {66, 113, 145}, {83, 114, 145},
	    {68, 145, 145}, {69, 145, 145}, {70, 145, 145}, {71, 145, 145},
	    {72, 145, 145}, {73, 145, 145}, {74, 145, 145}, {75, 145, 145},
	    {76, 145, 145}, {77, 145, 145}, {78, 145, 145}, {79, 145, 145},
	    {145, 145, 145}, {145, 145, 145}, {145, 145, 145},
	    {83, 114, 145}, {145, 145, 145}, {145, 145, 145}, {145, 145, 145},
	    {145, 145, 145}, {145, 145, 145}, {145, 145, 145}, {145, 145, 145},
	    {145, 145, 145}, {145, 145, 145}, {145, 9, 145}, {145, 6, 145},
	    {145, 0, 145}, {145, 3, 145}, {145, 10, 145}, {145, 7, 145},
	    {145, 1, 145}, {145, 4, 145}, {145, 11, 145}, {145, 8, 145},
	    {145, 2, 145}, {145, 5, 145}, {145, 15, 145}, {145, 14, 145},
	    {145, 12, 145}, {145, 13, 145}, {145, 32, 145}, {145, 33, 145},
	    {145, 34, 145}, {145, 35, 145}, {145, 108, 145}, {145, 145, 145},
	    {145, 145, 145}, {145, 145, 145}, {145, 145, 8}, {145, 145, 7},
	    {175, 164, 145}, {167, 145, 145}, {168, 145, 145}, {171, 145, 145},
	    {170, 145, 145}, {169, 145, 145}, {172, 145, 145}, {173, 145, 145},
	    {174, 145, 145}, {177, 165, 145}, {178, 145, 145}, {179, 145, 145},
	    {179, 145, 145}, {180, 145, 145}, {183, 145, 145}, {181, 145, 145},
	    {181, 145, 145}, {182, 145, 145}, {186, 145, 145}, {184, 145, 145},
	    {184, 145, 145}, {185, 145, 145}, {145, 145, 9}, {145, 145, 10},
	    {145, 145, 11}, {188, 145, 145}, {187, 145, 145}, {145, 108, 145},
	    {145, 166, 145}, {145, 109, 145}, {145, 60, 145}, {145, 61, 145},
	    {145, 62, 145}, {145, 63, 145}, {191, 145, 145}, {191, 145, 145},
	    {192, 145, 145}, {192, 145, 145}, {193, 145, 145}, {193, 145, 145},
	    {145, 16, 145}, {145, 17, 145}, {145, 16, 145}, {145, 17, 145},
	    {145, 18, 145}, {145, 19, 145}, {145, 18, 145}, {145, 19, 145},
	    {145, 20, 145}, {145, 21, 145}, {145, 20, 145}, {145, 21, 145},
	    {145, 106, 145}, {145, 107, 145},
	    {145, 72, 145}, {145, 71, 145}, {145, 74, 145}, {145, 73, 145},
	    {145, 76, 145}, {145, 75, 145}, {145, 78, 145}, {145, 77, 145},
	    {145, 80, 145}, {145, 79, 145},
	    {145, 122, 145}, {145, 121, 145}, {145, 118, 145}, {145, 117, 145}, {145, 115, 145}, {145, 116, 145},
	    {176, 145, 145}, {2, 145, 145}, {2, 145, 145}, {2, 145, 145},
	    {1, 145, 145}, {1, 145, 145}, {1, 145, 145},
	    {202, 145, 145}, {203, 145, 145},
	    {200, 145, 145}, {201, 145, 145},
	    {145, 101, 145}, {145, 102, 145}, {145, 103, 145}, {145, 104, 145},
	    {145, 97, 145}, {145, 98, 145}, {145, 99, 145}, {145, 100, 145},
	    {145, 127, 145}, {145, 126, 145},
	    {206, 145, 145}, {208, 145, 145}, {207, 128, 145}, {145, 145, 145}, {145, 145, 145},
	    {209, 145, 145}, {210, 145, 145}, {211, 145, 145}, {212, 145, 145}, {213, 145, 145}, {214, 145, 145},
	    {216, 145, 145}, {215, 145, 145}, {218, 145, 145}, {217, 145, 145}, {220, 145, 145}, {219, 145, 145}, {221, 145, 145},
	    {145, 143, 145}, {145, 129, 145}, {145, 130, 145}, {145, 144, 145}, {145, 145, 145}, {145, 131, 145}, {145, 132, 145}, {145, 133, 145}, {145, 134, 145},
	    {227, 149, 145}, {227, 148, 145}, {232, 152, 145}, {233, 153, 145}, {234, 154, 145}, {235, 155, 145}, {230, 151, 145}, {229, 150, 145},
	    {145, 137, 145}, {145, 138, 145}, {145, 139, 145}, {145, 140, 145},
	    {145, 156, 145}, {236, 145, 145}, {237, 145, 145}, {238, 145, 145}, {225, 146, 145}, {226, 147, 145}, {239, 145, 145}, {240, 145, 145}, {243, 145, 145}, {241, 145, 145}, {242, 145, 145}, {244, 145, 145},
	    {67, 112, 145}, {231, 145, 145},
	    {245, 157, 145}, {246, 158, 145}, {247, 159, 145},
	    {204, 124, 145}, {205, 125, 145}, {145, 121, 145}, {145, 122, 145}, {145, 123, 145},
	    {249, 175, 145}, {250, 176, 145}, {251, 177, 145},
	    {145, 160, 145}, {145, 161, 145}, {145, 162, 145}, {145, 163, 145},
	    {252, 145, 145} };

	/**
	 * Two columns selected by facing; setMode and updateLogic add the enemy direction state[8] (0
	 * to 3) to base rows 0, 6, 24 and 32.
	 */
	static short[][] dirAnimTable = { {6, 28}, {5, 29}, {3, 30}, {4, 31}, {9, 145}, {12, 145}, {15, 10}, {15, 7}, {14, 1}, {15, 4}, {8, 145}, {11, 145}, {0, 68}, {0, 69}, {0, 69}, {0, 70}, {0, 42}, {0, 43}, {0, 43}, {0, 44}, {0, 45}, {0, 46}, {0, 46}, {0, 47}, {0, 16}, {1, 17}, {0, 16}, {1, 17}, {0, 56}, {0, 57}, {0, 58}, {0, 59}, {17, 145}, {18, 145}, {17, 145}, {18, 145}, {0, 123}, {0, 121}, {0, 121}, {0, 122}, {0, 118}, {0, 117}, {0, 115}, {0, 116}, {22, 145}, {23, 145}, {24, 145}, {25, 145} };


	/**
	 * Pixel exit point of the type-62 zone that last contained the player during an attack;
	 * targetX and targetY take it shifted by 8.
	 */
	private static int exitX;
	private static int exitY;
	static int spareIndex;
	public static int baseSpeed;
	/**
	 * While positive, type-1 actors draw only on odd frames and enemy attacks do not start phase
	 * 7.
	 */
	public static int cooldown;
	public static boolean alertFlag;
	/**
	 * Fixed-point point set by an attacking enemy: a zone exit or a spot 36 pixels past the
	 * player.
	 */
	public static int targetX;
	public static int targetY;
	/**
	 * Fixed-point slide distance used when snapping around corners; its rounded pixel value also
	 * narrows the collision pad.
	 */
	public static int spareD;
	Actor nextActor;
	
	static {
		baseSpeed = 100;
		cooldown = 0;
		alertFlag = false;
		targetX = 0;
		targetY = 0;
		spareD = 0;
	}
	Actor prevActor;

	/**
	 * Layer the actor sits in; resortActor reinserts it there.
	 */
	int index = -1;

	/**
	 * World position with 8 fraction bits; most code rounds it to pixels by adding half of
	 * GameState.fixedOne before shifting by 8. Layer markers -10 to -12 keep raw spec values
	 * instead.
	 */
	int posX;

	int posY;

	/**
	 * Highest-weight part of sortKey, so depth outranks position; characters get 100.
	 */
	int depth;

	int prevPosX;

	int prevPosY;

	/**
	 * Starting animation row or frame used when the sprite is first built.
	 */
	int frameKind;

	int id;

	/**
	 * Index into girlSprites or menuStack depending on type, -1 when unused.
	 */
	int resourceId;

	int subType;

	boolean hidden;
// Screen position
	int screenX;

	int screenY;

	int bboxLeft;

	/**
	 * Bit 1 is set by create and by each walking frame of updateLogic; bit 4 is set only while
	 * updateLayer's first pass bakes a type-6 actor into the background.
	 */
	int flags;

	/**
	 * Per-type parameter block whose size and slot meanings are fixed by create; for types 2 and
	 * 10 several slots also hold runtime modes, timers and the path cooldown.
	 */
	int[] state;

	/**
	 * Selects behaviour in create, updateAll, updateActor and updateTrigger; create sets -1 for
	 * unrecognised types and updateActor skips -1.
	 */
	int type;

	Sprite2 sprite;

	/**
	 * Shared scratch rectangle (left, top, right, bottom) rewritten by isInView and by each
	 * drawing branch of updateActor, so its contents hold only until the next such call.
	 */
	private static int[] hitRect = new int[4];

	public static int scoreA;

	public static int scoreB;

	public static int scoreC;

	/**
	 * Eased toward a goal by updateDisplayScore and capped at targetScore.
	 */
	public static int displayScore;

	public static int targetScore;

	public static int bonusA;

	public static int displayBonus;

	public static int timerA;

	/**
	 * linkedIdA and linkedIdB tie two actor keys together while linkTimer counts down in
	 * updateActor; -1 disables them.
	 */
	public static int linkedIdA;

	public static int linkedIdB;

	public static int linkTimer;

	public static int counterA;

	public static int counterB;
// Navigation
	static int pathCellX;

	/**
	 * With pathCellX, targetCellX and targetCellY this holds the start and goal cells handed to
	 * the search: updateLogic sets them to map tiles and buildPathMap rewrites them to 70-by-70
	 * window coordinates.
	 */
	static int pathCellY;

	static int targetCellX;

	static int targetCellY;

	/**
	 * Eight values copied from a type-44 spec.
	 */
	public static int[] menuSlots = new int[8];

	/**
	 * The player's sprite sheet kept across a level reload, or -1 for none.
	 */
	static int focusId = -1;

	/**
	 * Seeds the first counter of a conversation when it starts.
	 */
	static int bulletCount;

	/**
	 * Replaces the menu, character and panel sprite arrays with empty ones on every call but keeps
	 * an existing dialogs array, so dialog sprites survive while the others are cleared.
	 */
	public static void allocateTables() {
		GameState.menuStack = new Sprite[28];
		GameState.girlSprites = new Sprite[7];
		if (GameState.dialogs == null) {
			GameState.dialogs = new Sprite[10];
		}
		GameState.panels = new Sprite[14];
	}

	/**
	 * Pass over all seven layers that creates missing sprites and puts per-type runtime values
	 * into a start state; it expects GameState.girlSprites, menuStack and fontCache to hold sheets
	 * for the resource ids in use.
	 */
	static void updateAll() {
		for (int s = 0; s < 7; s++) {
			for (Actor a = actorSlots[s]; a != null; a = a.nextActor) {
				a.syncScreenPos();
				// Type 1 starts on animTable[frameKind][facing]; setPhase(0) also resets the
				// shared static player phase and speedCounter.
				if (a.type == 1) {
					if (a.sprite == null) {
						a.sprite = new Sprite2(GameState.girlSprites[a.resourceId], a.screenX, a.screenY);
						a.sprite.setAnim(animTable[a.frameKind][a.facing], -1);
					}
					a.hidden = false;
					setPhase(0, a);
					a.initPath();
				} else if (a.type == -13) {
					// Type -13 snaps onto the player through followActor rather than easing in.
					a.followActor(GameState.player);
				} else if (a.type == 2) {
					if (a.sprite == null) {
						a.sprite = new Sprite2(GameState.girlSprites[a.state[43]], a.screenX, a.screenY);
						SpriteQueue.updateInputState(a);
						a.sprite.setAnim(animTable[a.frameKind][a.facing], -1);
					}
					// Links this actor to state[15] only while state[14] is 0; type 10 does the
					// same with state[11] and state[10].
					if (a.state[15] != -1 && a.state[14] == 0) {
						Targeting.linkUnits(a.id, a.state[15]);
					}
				} else if (a.type == 10) {
					if (a.sprite == null) {
						a.sprite = new Sprite2(GameState.girlSprites[a.resourceId], a.screenX, a.screenY);
						a.sprite.setAnim(0, -1);
					}
					// Puts the chase and timer slots read by updateLogic and checkChase into a
					// known start: state[23] 1 allows the chase check, and state[24] and state[25]
					// at -1 leave checkChase without distance bounds.
					a.state[23] = 1;
					a.state[24] = -1;
					a.state[25] = -1;
					a.state[21] = 0;
					a.state[26] = 0;
					a.state[22] = 0;
					a.state[29] = 0;
					a.state[28] = 0;
					a.state[30] = 0;
					a.state[31] = 0;
					a.initPath();
					if (a.state[11] != -1 && a.state[10] == 0) {
						Targeting.linkUnits(a.id, a.state[11]);
					}
				} else if (a.type == 6) {
					if (a.sprite == null) {
						// Without a loaded sheet the actor is skipped for now and keeps a null
						// sprite; the type-6 draw branch later builds it from the same slot.
						if (GameState.menuStack[a.resourceId] == null) {
							continue;
						}
						a.sprite = new Sprite2(GameState.menuStack[a.resourceId], a.screenX, a.screenY);
					}
					// Visible type-6 and type-7 actors mark their area in the level renderer.
					if (!a.hidden) {
						LevelRenderer.markArea(a, true);
					}
				} else if (a.type == 7) {
					if (a.sprite == null) {
						if (GameState.menuStack[a.resourceId] == null) {
							continue;
						}
						a.sprite = new Sprite2(GameState.menuStack[a.resourceId], a.screenX, a.screenY);
						a.sprite.setAnim(a.frameKind, -1);
					}
					if (!a.hidden) {
						LevelRenderer.markArea(a, true);
					}
				} else if (a.type == 25) {
					if (a.sprite == null) {
						a.sprite = new Sprite2(GameState.fontCache[11], 0, 0);
					}
					if (a.overlaySprite == null) {
						a.overlaySprite = new Sprite2(GameState.fontCache[11], 0, 0);
					}
				} else if (a.type == 59) {
					if (a.state[0] == 1) {
						LevelRenderer.markArea(a, true);
					}
				}
			}
		}
	}

	/**
	 * Runs one layer's update. During a partial redraw a first pass resets hitBoxCount and bakes
	 * every type-6 actor with state[5] 0 into the background by calling updateActor with flag 4
	 * set; the flag is cleared right after so the main pass takes the overlay path for the same
	 * actor.
	 */
	static void updateLayer(int l) {
		Actor a = actorSlots[l];
		if (GameState.partialRedraw) {
			hitBoxCount = 0;
			for (; a != null; a = a.nextActor) {
				if (a.type == -10) {
					// Layer marker -10 calls Sprite2.drawLayer with a null Graphics for each index
					// below animSpeeds[characterIndex] in the partial-redraw pass; marker -11 does
					// the same in the main pass.
					for (int f = 0; f < GameState.animSpeeds[GameState.characterIndex]; f++) {
						Sprite2.drawLayer(null, 0, 0, f);
					}
				}
				if (a.type == 6 && a.state[5] == 0) {
					a.flags |= 4;
					a.updateActor();
					a.flags &= ~4;
				}
			}
		}
		for (a = actorSlots[l]; a != null; a = a.nextActor) {
			if (a.type == -11) {
				for (int f = 0; f < GameState.animSpeeds[GameState.characterIndex]; f++) {
					Sprite2.drawLayer(null, 0, 0, f);
				}
			}
			a.updateActor();
		}
	}

	/**
	 * Moves an actor only when it is out of order with a neighbour, avoiding a re-insert on every
	 * move; the layer is captured before unlinking so insertSorted puts it back in the same list.
	 */
	static void resortActor(Actor a) {
		if (a.nextActor != null && a.sortKey() > a.nextActor.sortKey() || a.prevActor != null && a.sortKey() < a.prevActor.sortKey()) {
			int oldLayer = a.index;
			SpriteQueue.unlink(a);
			SpriteQueue.insertSorted(a, oldLayer);
		}
	}

	/**
	 * Id -2 stands for the player whatever the layer; otherwise the first actor in the layer with
	 * that id is returned, or null.
	 */
	static Actor findActorById(int targetId, int layer) {
		if (targetId == -2) {
			return GameState.player;
		}
		for (Actor a = actorSlots[layer]; a != null; a = a.nextActor) {
			if (a.id == targetId) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Builds the current frame's rectangle from the sheet (frameIndices through animOffsets plus
	 * the frame number) and accepts the actor when it lies within one frame width or height of the
	 * screen on each side. A frame 20 wide at screenX -15 gives -15 + 20 = 5 > 0 and passes.
	 * Hidden actors, a null sheet or a negative anim give false.
	 */
	public final boolean isOnScreen() {
		int[] bounds;
		if (sprite != null && sprite.sheet != null && sprite.anim >= 0) {
			int[] rect = new int[4];
			Sprite fr = sprite.sheet;
			int frm = sprite.anim;
			int ln = sprite.frame;
			int row = fr.animOffsets[frm] + ln;
			int byte_d = fr.frameIndices[row] & 0xFF;
			rect[0] = fr.frameLeft(byte_d) + screenX;
			rect[1] = fr.frameTop(byte_d) + screenY;
			rect[2] = fr.frameWidth(byte_d) + rect[0];
			rect[3] = fr.frameHeight(byte_d) + rect[1];
			bounds = rect;
		} else {
			bounds = null;
		}
		int[] b = bounds;
		if (bounds != null) {
			if (screenY + (b[3] - b[1]) > 0 && screenY - (b[3] - b[1]) < GameState.screenHeight && screenX + (b[2] - b[0]) > 0
					&& screenX - (b[2] - b[0]) < GameState.screenWidth && !hidden) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Draws the current frame through the per-actor image cache instead of the sheet renderer.
	 * Frame ids in the fixed list go straight to sprite.render; every other frame is created once
	 * with createImage and drawn with drawRegion.
	 */
	private void drawSprite() {
		if (sprite.anim < 0) {
			return;
		}
		if (!isOnScreen()) {
			return;
		}
		int nativeIdx = sprite.anim;
		int canonical = sprite.frameId();
		int transformFlags = sprite.sheet.frameFlags(nativeIdx, sprite.frame);
		// These canonical frame ids bypass the image cache and draw through Sprite2.render.
		if (canonical == 84 || canonical == 85 || canonical == 86 || canonical == 223 || canonical == 224
				|| canonical == 225 || canonical == 258 || canonical == 259 || canonical == 451 || canonical == 452
				|| canonical == 83 || canonical == 87 || canonical == 88 || canonical == 89 || canonical == 90
				|| canonical == 91 || canonical == 92 || canonical == 93 || canonical == 94 || canonical == 95
				|| canonical == 96) {
			sprite.render();
			return;
		}
		// Bounds cache growth: a type-1 actor drops its images once more than 10 have been built,
		// and a type-2 actor once more than 2 have been built while state[9] is 0; the array is
		// rebuilt empty below.
		if (type == 1 && imageCount > 10 || type == 2 && imageCount > 2
				&& (sprite != null ? state[9] : -1) == 0) {
			frameImages = null;
			imageCount = 0;
		}
		if (frameImages == null) {
			frameImages = new Image[sprite.sheet.frameCount()];
		}
		// Frame left and top plus the per-row offsets give the draw offset; with flag bit 1 the x
		// offset becomes the row offset minus (width + left), measured from the other edge so the
		// mirrored image keeps its anchor.
		int x0_ox = sprite.sheet.frameLeft(canonical);
		int y0_oy = sprite.sheet.frameTop(canonical);
		int rowIdx = sprite.sheet.animOffsets[nativeIdx] + sprite.frame;
		int packedSize = sprite.sheet.frameOffsetX[rowIdx] + x0_ox;
		int dh_dy = sprite.sheet.frameOffsetY[rowIdx] + y0_oy;
		int right = screenX;
		int bottom = screenY;
		if ((transformFlags & 1) != 0) {
			int sw = sprite.sheet.frameWidth(canonical) - -x0_ox;
			packedSize = sprite.sheet.frameOffsetX[rowIdx] - sw;
		}
		// Because the image is drawn rotated, the two mirror bits trade places: 1 and 2 swap, as
		// do 5 and 6, while 0, 3, 4 and 7 pass through.
		if ((transformFlags & 1) == 0 || (transformFlags & 2) == 0) {
			if ((transformFlags & 1) != 0) {
				transformFlags = transformFlags & ~1 | 2;
			} else if ((transformFlags & 2) != 0) {
				transformFlags = transformFlags & ~2 | 1;
			}
		}
		// the frame is drawn rotated: the screen y becomes the draw x
		int dstX = right;
		// dstY + dh_dy equals Sprite.screenWidth - screenY, so the draw x falls as screen y grows:
		// screenY 30 draws at x = Sprite.screenWidth - 30. The draw y is screenX plus the x
		// offset.
		int dstY = Sprite.screenWidth - bottom - dh_dy;
		if (frameImages[canonical] == null) {
			imageCount++;
			Sprite sheet;
			frameImages[canonical] = (sheet = sprite.sheet).createImage(canonical, sheet.palette);
		}
		// Maps the flag value to a MIDP Sprite transform: 0 TRANS_NONE, 1 TRANS_MIRROR (2), 2
		// TRANS_MIRROR_ROT180 (1), 3 TRANS_ROT180, 4 TRANS_ROT90 (5), 5 TRANS_MIRROR_ROT270 (4), 6
		// TRANS_MIRROR_ROT90 (7), 7 TRANS_ROT270 (6). Anchor 0 is taken by Graphics as TOP|LEFT.
		GameState.screenGraphics.drawRegion(frameImages[canonical], 0, 0, frameImages[canonical].getWidth(),
				frameImages[canonical].getHeight(),
				transformFlags == 0 ? 0
						: transformFlags == 1 ? 2
								: transformFlags == 2 ? 1
										: transformFlags == 3 ? 3
												: transformFlags == 4 ? 5
														: transformFlags == 7 ? 6
																: transformFlags == 6 ? 7
																		: transformFlags == 5 ? 4 : -1,
				dstY + dh_dy, dstX + packedSize, 0);
	}

	/**
	 * Update and draw for one actor: runs the link timer, skips types without drawing, refreshes
	 * the screen position, culls, draws by type and queues the drawn rectangle as dirty when
	 * GameState.partialRedraw is set.
	 */
	private void updateActor() {
		// The link timer runs in two bands. From above 200000 it counts down and, on reaching
		// 200000 or less, forgets the pair; in the 100000 to 200000 band it counts down and, on
		// reaching 100000 or less, also hides both linked actors. For example 100030 with
		// deltaTime 50 becomes 99980 and hides them.
		if ((linkedIdA == id || linkedIdB == id) && linkTimer != -1) {
			if (linkTimer > 200000) {
				if ((linkTimer -= GameState.deltaTime) <= 200000) {
					linkTimer = -1;
					linkedIdA = -1;
					linkedIdB = -1;
				}
			} else if (linkTimer > 100000) {
				if ((linkTimer -= GameState.deltaTime) <= 100000) {
					linkTimer = -1;
					Actor linked;
					if ((linked = SpriteQueue.findByKey(linkedIdA)) != null) {
						linked.hidden = true;
					}
					if ((linked = SpriteQueue.findByKey(linkedIdB)) != null) {
						linked.hidden = true;
					}
					linkedIdA = -1;
					linkedIdB = -1;
				}
			}
		}
		// Listed types return without refreshing screen coordinates or drawing; type 25 refreshes
		// its own position inside its branch.
		if (type != 58 && type != -13 && type != 21 && type != 52 && type != 53 && type != 24 && type != 23 && type != 21 && type != 40 && type != -1 && type != 20) {
			if (type != 25) {
				syncScreenPos();
			}
			// Linked actors and layer markers -10, -11 and -12 are always processed; others must
			// be unhidden and either of type 11 or 25 or pass isInView.
			if (linkedIdA == id || linkedIdB == id || type == -10 || type == -11 || type == -12
					|| (type == 11 || type == 25 || isInView()) && !hidden) {
				if (type == -10) {
					int scrlXPhase;
					// Marker -10 picks palette 1 for characterIndex 3 or 4 and 0 otherwise before
					// drawing background layer 0; -11 draws layer 1.
					if (GameState.characterIndex != 3 && GameState.characterIndex != 4) {
						scrlXPhase = 0;
					} else {
						scrlXPhase = 1;
					}
					if (GameState.panels[GameState.animDelays[GameState.characterIndex]] != null) {
						GameState.panels[GameState.animDelays[GameState.characterIndex]].setPalette(scrlXPhase);
					}
					Sprite2.drawLayer(GameState.screenGraphics, 0, 0, 0);
				} else if (type == -11) {
					Sprite2.drawLayer(GameState.screenGraphics, 0, 0, 1);
				} else if (type != -12) {
					if (type == 51) {
						if (state[4] == 1) {
							sprite.x = screenX;
							sprite.y = screenY;
							sprite.render();
						}
					} else if (type == 20) {
						// nothing to draw for this type
					} else if (type == 1) {
						if (sprite == null) {
							sprite = new Sprite2(GameState.girlSprites[resourceId], screenX, screenY);
							SpriteQueue.updateInputState(this);
							sprite.setAnim(animTable[frameKind][facing], -1);
						}
						if (sprite != null) {
							int lane = state[1];
							// The clip is reset to the full 320 by 240 screen before drawing.
							GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
							if (resourceId == 0 || resourceId == 1) {
								// Resources 0 and 1 take a palette chosen by Route.categoryOf from
								// the lane in state[1].
								sprite.sheet.setPalette(Route.categoryOf(resourceId, state[1]));
							}
							sprite.x = screenX;
							sprite.y = screenY;
							Sprite fr = sprite.sheet;
							int frm = sprite.anim;
							int ln = sprite.frame;
							int row = fr.animOffsets[frm] + ln;
							int byte_d = fr.frameIndices[row] & 0xFF;
							// hitRect is the current frame's box in screen pixels with the bottom
							// pulled in by one; hitTestRect is run on it before drawing and again
							// after.
							hitRect[0] = fr.frameLeft(byte_d) + screenX;
							hitRect[1] = fr.frameTop(byte_d) + screenY;
							hitRect[2] = fr.frameWidth(byte_d) + hitRect[0];
							hitRect[3] = fr.frameHeight(byte_d) + hitRect[1];
							hitRect[3]--;
							GameState.hitTestRect(hitRect, false);
							sprite.sheet.selectBank(lane);
							// A positive cooldown makes the actor blink: with cooldown 300 it is
							// drawn on frame 5 but not on frame 4.
							if (cooldown <= 0 || GameState.frameCounter % 2 != 0) {
								drawSprite();
							}
							// If either hit test reports true the dirty rectangle grows by 21
							// pixels on every side; under partial redraw its bottom gets 5 more
							// before it is clamped and queued through UnitMover.addClampedRect.
							boolean hit = false;
							if (GameState.hitTestRect(hitRect, false) || GameState.hitTestRect(hitRect, true)) {
								hit = true;
							}
							if (hit) {
								hitRect[0] = hitRect[0] - 21;
								hitRect[1] = hitRect[1] - 21;
								hitRect[2] = hitRect[2] + 21;
								hitRect[3] = hitRect[3] + 21;
							}
							if (GameState.partialRedraw) {
								hitRect[3] = hitRect[3] + 5;
								UnitMover.addClampedRect(hitRect);
							}
						}
					} else if (type == 2) {
						// Type 2 is drawn inside a try block that swallows any exception, so a
						// throw here only ends this actor's draw.
						try {
							if (sprite != null) {
								GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
								// resourceId is refreshed from state[43], which create fills with
								// the spec resource; the palette comes from state[40] when it is
								// not -1, else from the lane as for type 1.
								resourceId = state[43];
								if (resourceId == 0 || resourceId == 1) {
									if (state[40] != -1) {
										sprite.sheet.setPalette(state[40]);
									} else {
										sprite.sheet.setPalette(Route.categoryOf(resourceId, state[1]));
									}
								}
								// While the actor keyed by state[34] exists, the sprite is lifted
								// by state[37] pixels.
								if (state[34] != -1) {
									if (SpriteQueue.findByKey(state[34]) != null) {
										sprite.x = screenX;
										sprite.y = screenY - state[37];
									} else {
										sprite.x = screenX;
										sprite.y = screenY;
									}
								} else {
									sprite.x = screenX;
									sprite.y = screenY;
								}
								Sprite fr = sprite.sheet;
								int frm = sprite.anim;
								int ln = sprite.frame;
								int row = fr.animOffsets[frm] + ln;
								int byte_d = fr.frameIndices[row] & 0xFF;
								hitRect[0] = fr.frameLeft(byte_d) + screenX;
								hitRect[1] = fr.frameTop(byte_d) + screenY;
								hitRect[2] = fr.frameWidth(byte_d) + hitRect[0];
								hitRect[3] = fr.frameHeight(byte_d) + hitRect[1];
								hitRect[3]--;
								int lane = state[1];
								// Resources 2 and 5 keep their current bank; state[2] 8 draws
								// fixed frame 43, and resource 2 draws through sprite.render.
								if (resourceId != 2 && resourceId != 5) {
									sprite.sheet.selectBank(lane);
								}
								if (state[2] == 8) {
									sprite.sheet.drawFrame(GameState.screenGraphics, 43, screenX, screenY, 0, 0, 0);
								} else if (resourceId == 2) {
									sprite.render();
								} else {
									drawSprite();
								}
								if (GameState.partialRedraw) {
									// Resource 2 gets its rectangle widened 30 pixels left and up
									// and 60 pixels right and down before being queued.
									if (resourceId == 2) {
										hitRect[0] = hitRect[0] - 30;
										hitRect[1] = hitRect[1] - 30;
										hitRect[2] = hitRect[2] + 60;
										hitRect[3] = hitRect[3] + 60;
									}
									UnitMover.addClampedRect(hitRect);
								}
							}
						} catch (Exception e) {
						}
					} else if (type == 10) {
						// Type 10 follows the type-1 path without palette, bank or blink handling,
						// widening by 15 on a hit.
						if (sprite != null) {
							sprite.x = screenX;
							sprite.y = screenY;
							Sprite fr = sprite.sheet;
							int frm = sprite.anim;
							int ln = sprite.frame;
							int row = fr.animOffsets[frm] + ln;
							int byte_d = fr.frameIndices[row] & 0xFF;
							hitRect[0] = fr.frameLeft(byte_d) + screenX;
							hitRect[1] = fr.frameTop(byte_d) + screenY;
							hitRect[2] = fr.frameWidth(byte_d) + hitRect[0];
							hitRect[3] = fr.frameHeight(byte_d) + hitRect[1];
							hitRect[3]--;
							GameState.hitTestRect(hitRect, false);
							drawSprite();
							if (GameState.hitTestRect(hitRect, false) || GameState.hitTestRect(hitRect, true)) {
								hitRect[0] = hitRect[0] - 15;
								hitRect[1] = hitRect[1] - 15;
								hitRect[2] = hitRect[2] + 15;
								hitRect[3] = hitRect[3] + 15;
							}
							if (GameState.partialRedraw) {
								UnitMover.addClampedRect(hitRect);
							}
						}
					} else if (type == 6) {
						// Type 6 with state[5] 0 is static scenery under partial redraw. With flag
						// 4 (the first pass of updateLayer) frame state[0] is baked into
						// background layer 0 at world pixel coordinates minus state[4], which
						// create had added to posY; otherwise only the parts under queued hit
						// boxes are redrawn.
						if (GameState.partialRedraw && state[5] == 0) {
							if ((flags & 4) != 0) {
								sprite.sheet.selectBank(0);
								sprite.sheet.setPalette(state[6]);
								Sprite2.drawIntoLayer(0, sprite.sheet, state[0], posX + (GameState.fixedOne >> 1) >> 8,
										(posY + (GameState.fixedOne >> 1) >> 8) - state[4], 0);
							} else {
								Sprite fr = sprite.sheet;
								int ln = state[0];
								hitRect[0] = fr.frameLeft(ln) + screenX;
								hitRect[1] = fr.frameTop(ln) + (screenY - state[4]);
								hitRect[2] = fr.frameWidth(ln) + hitRect[0];
								hitRect[3] = fr.frameHeight(ln) + hitRect[1];
								hitRect[0]--;
								// For each queued box whose top is above the frame's bottom and
								// that intersects the frame, the clip is narrowed to the box, the
								// frame is drawn from bank 1, then the full clip and bank 0 are
								// restored.
								for (int h = 0; h < hitBoxCount; h++) {
									if (hitBoxes[h][1] < hitRect[3] && GameState.rectsIntersect(hitBoxes[h], hitRect)) {
										int sx = hitBoxes[h][0];
										int sy = hitBoxes[h][1];
										int sw = hitBoxes[h][2] - hitBoxes[h][0];
										int sh = hitBoxes[h][3] - hitBoxes[h][1];
										GameState.setClipMirrored(GameState.screenGraphics, sx, sy, sw, sh);
										sprite.sheet.selectBank(1);
										sprite.sheet.setPalette(state[6]);
										sprite.sheet.drawFrame(GameState.screenGraphics, state[0], screenX, screenY - state[4], 0, 0, 0);
										GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
										sprite.sheet.selectBank(0);
									}
								}
							}
						} else {
							// Without partial redraw, or with state[5] 1, the frame is drawn
							// straight to the screen.
							if (sprite == null) {
								sprite = new Sprite2(GameState.menuStack[resourceId], screenX, screenY);
							}
							if (sprite != null) {
								sprite.sheet.setPalette(state[6]);
								sprite.sheet.drawFrame(GameState.screenGraphics, state[0], screenX, screenY - state[4], 0, 0, 0);
							}
						}
						// Dynamic type-6 frames (state[5] or state[7] equal to 1) queue their
						// rectangle as dirty.
						if (GameState.partialRedraw && (state[5] == 1 || state[7] == 1)) {
							Sprite fr = sprite.sheet;
							int ln = state[0];
							hitRect[0] = fr.frameLeft(ln) + screenX;
							hitRect[1] = fr.frameTop(ln) + screenY;
							hitRect[2] = fr.frameWidth(ln) + hitRect[0];
							hitRect[3] = fr.frameHeight(ln) + hitRect[1];
							UnitMover.addClampedRect(hitRect);
						}
					} else if (type == 7) {
						// Type 7 plays animation frameKind and is drawn lifted by state[4] like
						// type 6.
						GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
						if (sprite == null) {
							sprite = new Sprite2(GameState.menuStack[resourceId], screenX, screenY);
							sprite.setAnim(frameKind, -1);
						}
						if (sprite != null) {
							sprite.sheet.setPalette(state[6]);
							sprite.x = screenX;
							sprite.y = screenY - state[4];
							sprite.render();
						}
					} else if (type == 25) {
						// Type 25 draws only in game state 14, when not hidden, with an effect
						// mode set, while not frozen and after the first two frames.
						if (GameState.currentState != 14) {
							return;
						}
						if (hidden) {
							return;
						}
						if (GameState.effectMode == -1) {
							return;
						}
						if (frozen) {
							return;
						}
						if (sprite != null && GameState.frameCounter > 1) {
							sprite.render();
							// Unless the main sprite already shows animation 21, the overlay
							// sprite plays 21 at the same spot whenever that spot is within 165
							// pixels of the screen.
							if (sprite.anim != 21 && overlaySprite != null) {
								syncScreenPos();
								sprite.x = screenX;
								sprite.y = screenY;
								if (screenY + 165 > 0 && screenY - 165 < GameState.screenHeight && screenX + 165 > 0
										&& screenX - 165 < GameState.screenWidth) {
									overlaySprite.setAnim(21, -1);
									overlaySprite.x = screenX;
									overlaySprite.y = screenY;
									overlaySprite.render();
								}
							}
						}
					} else if (type == 59 && state[0] == 1 && state[3] != 0 && sprite != null) {
						for (int px = screenX + 10; px < screenX + state[1]; px += 20) {
							for (int py = screenY + 12; py < screenY + state[2]; py += 25) {
								sprite.x = px;
								sprite.y = py;
								sprite.render();
							}
						}
						// The covered area, widened by 10 left, 25 up, 20 right and 50 down, goes
						// to both hit tests.
						hitRect[0] = screenX - 10;
						hitRect[1] = screenY - 25;
						hitRect[2] = screenX + 20 + state[1];
						hitRect[3] = screenY + 50 + state[2];
						GameState.hitTestRect(hitRect, false);
						GameState.hitTestRect(hitRect, true);
					}
				}
				// While a linked actor is processed, bits 0x1de0 are cleared from
				// GameState.keyState.
				if (linkedIdA == id || linkedIdB == id) {
					GameState.keyState = GameState.keyState & ~0x1de0;
				}
			}
		}
	}

	/**
	 * Types 55 and 59 always count as in view; others must be within 165 pixels of the screen
	 * unless they are type-6 actors of resource 5, 13, 17 or 20. A surviving actor then needs a
	 * sprite with a sheet, and types 7 and 25 need a box reaching within 16 pixels of the screen.
	 */
	public final boolean isInView() {
		if (type == 55) {
			return true;
		}
		if (type == 59) {
			return true;
		}
		if ((resourceId == 20 || resourceId == 13 || resourceId == 17 || resourceId == 5) && type == 6) {
			// skip the coarse screen test
		} else if (screenY + 165 < 0 || screenY - 165 > GameState.screenHeight || screenX + 165 < 0
				|| screenX - 165 > GameState.screenWidth) {
			return false;
		}
		if (sprite != null && sprite.sheet != null) {
			if (type == 6) {
				// The baking pass for type 6 (flag 4 under partial redraw) is accepted without a
				// box test.
				if (GameState.partialRedraw && state[5] == 0 && (flags & 4) != 0) {
					return true;
				}
				Sprite fr = sprite.sheet;
				int ln = state[0];
				hitRect[0] = fr.frameLeft(ln) + screenX;
				hitRect[1] = fr.frameTop(ln) + (screenY - state[4]);
				hitRect[2] = fr.frameWidth(ln) + hitRect[0];
				hitRect[3] = fr.frameHeight(ln) + hitRect[1];
			}
			if (type == 7) {
				Sprite fr = sprite.sheet;
				// Type 7 measures its current animation frame; type 25 uses a fixed 28-pixel
				// square around its position.
				int f = sprite.sheet.frameAt(sprite.anim, sprite.frame);
				hitRect[0] = fr.frameLeft(f) + screenX;
				hitRect[1] = fr.frameTop(f) + screenY;
				hitRect[2] = fr.frameWidth(f) + hitRect[0];
				hitRect[3] = fr.frameHeight(f) + hitRect[1];
			} else {
				if (type != 25) {
					return true;
				}
				hitRect[0] = screenX - 14;
				hitRect[1] = screenY - 14;
				hitRect[2] = screenX + 14;
				hitRect[3] = screenY + 14;
			}
			if (hitRect[3] >= -16 && hitRect[1] <= GameState.screenHeight + 16 && hitRect[2] >= -16
					&& hitRect[0] <= GameState.screenWidth + 16) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Converts the rounded world pixel to screen pixels by subtracting Sprite2.layerSizes[0][13]
	 * for x and Sprite2.getScrollY() for y.
	 */
	final void syncScreenPos() {
		screenX = ((posX + (GameState.fixedOne >> 1)) >> 8) - Sprite2.layerSizes[0][13];
		screenY = ((posY + (GameState.fixedOne >> 1)) >> 8) - Sprite2.getScrollY();
	}

	/**
	 * Packs depth, y and x into one ordering key: depth shifted by 20, y by 10, x unshifted, so
	 * depth dominates and x breaks ties on a row. Depth 100 at (30, 50) gives 104857600 + 51200 +
	 * 30 = 104908830. Pixel coordinates of 1024 or more spill into the next field.
	 */
	final int sortKey() {
		return (depth << 20) + ((posY + (GameState.fixedOne >> 1) >> 8) << 10) + (posX + (GameState.fixedOne >> 1) >> 8);
	}

	/**
	 * Maps a direction code to one flag bit; codes 1 and 8, 2 and 14, 3 and 10, and 4 and 12 share
	 * a bit, and other codes give 0.
	 */
	static int flagForDirection(int dir) {
		if (dir == 6) {
			return 1;
		}
		if (dir == 7) {
			return 2;
		}
		if (dir == 9) {
			return 8;
		}
		if (dir == 11) {
			return 32;
		}
		if (dir == 13) {
			return 128;
		}
		if (dir == 15) {
			return 512;
		}
		if (dir == 16) {
			return 0x40000;
		}
		if (dir == 17) {
			return 0x80000;
		}
		if (dir == 1 || dir == 8) {
			return 1024;
		}
		if (dir == 14 || dir == 2) {
			return 2048;
		}
		if (dir == 3 || dir == 10) {
			return 4096;
		}
		if (dir == 4 || dir == 12) {
			return 8192;
		}
		if (dir == 5) {
			return 16384;
		}
		if (dir == 19) {
			return 32768;
		}
		if (dir == 18) {
			return 65536;
		}
		return 0;
	}

	/**
	 * targetScore 100 is the cap updateDisplayScore puts on displayScore.
	 */
	public static void resetScores() {
		scoreC = 0;
		displayScore = 0;
		targetScore = 100;
		bonusA = 0;
		displayBonus = 80;
		scoreA = 0;
		scoreB = 0;
	}

	/**
	 * Eases displayScore toward a goal derived from scoreC. Inside 30 to 70 the goal is scoreC;
	 * outside it is pushed further out by 3333/100000 of the squared distance past the nearer
	 * edge, with inputs shifted by 8 for fixedDiv and fixedMul and the result rounded back.
	 * Reading those helpers as 8-bit fixed point, scoreC 80 gives 70 + 0.0333 × 100 ≈ 73.
	 */
	public static void updateDisplayScore() {
		int goal = scoreC;
		if (scoreC < 30 || scoreC > 70) {
			int scaled = scoreC << 8;
			int base = 70 << 8;
			int dir = 1;
			if (scoreC < 30) {
				dir = -1;
				base = 30 << 8;
			}
			int clamped = GameState.fixedDiv(dir * 3333 << 8, 100000 << 8);
			int delta = scaled - base;
			goal = base + (GameState.fixedMul(clamped, GameState.fixedMul(delta, delta)) + (GameState.fixedOne >> 1)) >> 8;
		}
		// Each call moves 40 × deltaTime >> 10 toward the goal without overshooting it; deltaTime
		// 50 gives 2000 >> 10 = 1. Rising values stop at targetScore and falling ones at 0.
		if (displayScore < goal) {
			if ((displayScore += 40 * GameState.deltaTime >> 10) > goal) {
				displayScore = goal;
			}
			if (displayScore > targetScore) {
				displayScore = targetScore;
			}
		} else if (displayScore > goal) {
			if ((displayScore -= 40 * GameState.deltaTime >> 10) < goal) {
				displayScore = goal;
			}
			if (displayScore < 0) {
				displayScore = 0;
			}
		}
	}

	/**
	 * Returns the next negative id SpriteQueue.findByKey does not know; since nextFreeId only
	 * decreases, an id is never handed out twice.
	 */
	public static int findFreeId() {
		while (SpriteQueue.findByKey(--nextFreeId) != null) {
			// skip ids already in use
		}
		return nextFreeId;
	}

	/**
	 * Reacts to a menu choice for this actor, with state[0] as the menu kind. For kinds 2, 3 and 4
	 * only menu 1 counts: selection 1 removes the actor from its layer, and any other selection
	 * removes it and re-inserts it into layer 5 after kind-specific work.
	 */
	public final void onMenuChoice(int selection, int menuIdx) {
		if (state[0] == 2) {
			if (menuIdx == 1) {
				if (selection == 1) {
					SpriteQueue.unlink(this);
				} else {
					SpriteQueue.unlink(this);
					state[14] = 0;
					state[15] = 0;
					SpriteQueue.insertSorted(this, 5);
					// Appends ", " and the text for state[3] to stringCache[0]: -1 yields "Error",
					// values below -1 index stringCache by their negation, others go through
					// GameState.getString.
					int textId = state[3];
					GameState.stringCache[0] = new StringBuffer().append(GameState.stringCache[0]).append(", ")
							.append(textId == -1 ? "Error" : textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId)).toString();
				}
			}
		} else if (state[0] == 3) {
			if (menuIdx == 1) {
				if (selection == 1) {
					SpriteQueue.unlink(this);
				} else {
					SpriteQueue.unlink(this);
					// Kind 3 sets primary flag state[1] - 258.
					GameLogic.setPrimaryFlag(state[1] - 258);
					SpriteQueue.insertSorted(this, 5);
				}
			}
		} else if (state[0] == 4) {
			if (menuIdx == 1) {
				if (selection == 1) {
					SpriteQueue.unlink(this);
				} else {
					SpriteQueue.unlink(this);
					state[14] = 0;
					state[15] = 0;
					SpriteQueue.insertSorted(this, 5);
				}
			}
		} else if (state[0] != 5 && state[0] != 6 && state[0] != 7 && state[0] != 8) {
			// Kind 0 with selection 1 sets state[16], adds label 571 and files its code into this
			// actor's slot list through setSpriteFlag; kinds 5 to 8 do nothing.
			if (state[0] == 0) {
				if (selection == 1) {
					state[16] = 1;
					int code = GameState.addLabel(0, 571, 0, true);
					setSpriteFlag(code, true);
					state[14] = 0;
					state[15] = 0;
				}
			} else if (state[0] == 1 && selection == 2) {
				return;
			}
		}
	}

	/**
	 * Inserts spriteIndex into the ordered list held in state[4] to state[8], a -1 entry ending
	 * it. Scanning stops at the first entry whose layer-6 actor has state[3] 0; the method returns
	 * if an entry has no such actor or it is not type -17, or if all five are passed. Entries from
	 * that point shift up one and the last falls off: with B at state[5] having state[3] 0, B
	 * moves to state[6] and spriteIndex takes state[5].
	 */
	private void setSpriteFlag(int spriteIndex, boolean check) {
		int i;
		for (i = 0; state[i + 4] != -1 && i < 5; i++) {
			Actor a;
			if ((a = findActorById(state[i + 4], 6)) == null || a.type != -17) {
				return;
			}
			if (a.state[3] == 0) {
				break;
			}
		}
		if (i == 5) {
			return;
		}
		for (int j = 3; j >= i; j--) {
			state[j + 4 + 1] = state[j + 4];
		}
		state[i + 4] = spriteIndex;
	}

	/**
	 * Reduces a multi-bit input to one heading: bits shared with the current headingMask are kept,
	 * so a held direction wins; otherwise the first matching group in the order 0x404, 0x900,
	 * 0x1092, 0x2248 is chosen. With headingMask 0x900 and input 0x1004 nothing is shared, and
	 * 0x1004 & 0x404 is non-zero, so the result is 0x404.
	 */
	static int normalizeHeading(int h) {
		if ((h & headingMask) != 0) {
			h &= headingMask;
		} else if ((h & 0x404) != 0) {
			h = 0x404;
		} else if ((h & 0x900) != 0) {
			h = 0x900;
		} else if ((h & 0x1092) != 0) {
			h = 0x1092;
		} else if ((h & 0x2248) != 0) {
			h = 0x2248;
		}
		return h;
	}

	/**
	 * Returns true outside phases 6 and 7; inside them it zeroes idleCounter and returns false.
	 */
	public static boolean releaseIdleLock() {
		if (phase != 6 && phase != 7) {
			return true;
		}
		idleCounter = 0;
		return false;
	}

	/**
	 * directionCode and reverseDirection convert between two direction numberings;
	 * reverseDirection maps 3, 4, 5, 6 and 9 to 2, 7, 6, 55 and 9, so it undoes directionCode for
	 * 2, 7, 9 and 55. Other values give -1.
	 */
	public static final int directionCode(int dir) {
		if (dir == 2) {
			return 3;
		}
		if (dir == 7) {
			return 4;
		}
		if (dir == 6 || dir == 55) {
			return 6;
		}
		if (dir == 9) {
			return 9;
		}
		return -1;
	}

	public static final int reverseDirection(int dir) {
		if (dir == 3) {
			return 2;
		}
		if (dir == 4) {
			return 7;
		}
		if (dir == 5) {
			return 6;
		}
		if (dir == 6) {
			return 55;
		}
		if (dir == 9) {
			return 9;
		}
		return -1;
	}

	/**
	 * Switches the shared player phase and advances its speed for this frame; the actor is used
	 * only for its sprite. Entering phase 7 from another phase opens screen 30, or 31 when the
	 * player's subType is non-zero, and the animation is refreshed on a phase change or when
	 * lastHeading holds none of the heading bits.
	 */
	static void setPhase(int p, Actor a) {
		if (p == 7 && phase != 7) {
			if (GameState.player.subType == 0) {
				GameStateController.showScreen(30);
			} else {
				GameStateController.showScreen(31);
			}
		}
		if (phase != p || (lastHeading & headingMask) == 0) {
			phase = p;
			if (p != 3) {
				lastHeading = headingMask;
			}
			if (a.sprite != null) {
				applyPhaseAnim(a.sprite);
			}
		}
		// The elapsed time is capped at 75 so a long frame cannot cause a large speed jump.
		int energy = Math.min(75, GameState.deltaTime);
		// A blocked move in phase 1 drops to phase 2, which neither accelerates nor decelerates.
		if ((blockedX || blockedY) && phase == 1) {
			phase = 2;
		}
		if (phase == 0) {
			speedCounter = 0;
		} else if (phase == 1) {
			// Each frame adds energy × 3 × 256 / 4900, capped at 43; energy 50 gives 38400 / 4900
			// = 7, so the cap is reached on the seventh frame. Phases 3 and 4 subtract the same
			// amount down to 0.
			if ((speedCounter += (energy * 3 << 8) / 4900) > 43) {
				speedCounter = 43;
			}
		} else if (phase == 7) {
			speedCounter = 0;
		} else if (phase == 6) {
			GameState.moveInput = false;
		} else if (phase == 3 || phase == 4) {
			if ((speedCounter -= (energy * 3 << 8) / 4900) < 0) {
				speedCounter = 0;
			}
		}
	}

	/**
	 * Chooses the player's animation from heading and phase: the heading gives a row offset 0 to
	 * 3, the phase adds a row base, and animTable[row][player.facing] is applied only if it
	 * differs from the current one, is below the sheet's animationCount and animation is not
	 * locked. Heading 0x1092 in phase 1 gives row 15, whose first column is 12. Nothing happens
	 * while the player's state[18] is not -1.
	 */
	static void applyPhaseAnim(Sprite2 spr) {
		if (GameState.player.state[18] != -1) {
			return;
		}
		int offset = 0;
		int loop = -1;
		if (phase != 3) {
			lastHeading = headingMask;
		}
		if (headingMask == 0x404) {
			offset = 0;
		} else if (headingMask == 0x900) {
			offset = 1;
		} else if (headingMask == 0x1092) {
			offset = 3;
		} else if (headingMask == 0x2248) {
			offset = 2;
		}
		// Phase 18, or phase 0 while blockedY is set, uses base 181; phases 4 and 7 pass loop 1 to
		// setAnim and the others -1.
		if (phase == 18) {
			offset += 181;
		} else if (phase == 0) {
			if (blockedY) {
				offset += 181;
			}
		} else if (phase == 1) {
			offset += 12;
		} else if (phase == 6) {
			// In phase 6 speedCounter picks the base: 183 with player subType 4 gives 163, 126 and
			// 18 give 12, 183 and 117 give 44, then values below 126 give 12 and the rest 44.
			if (speedCounter == 183 && GameState.player.subType == 4) {
				offset += 163;
			} else if (speedCounter == 126 || speedCounter == 18) {
				offset += 12;
			} else if (speedCounter == 183 || speedCounter == 117) {
				offset += 44;
			} else if (speedCounter < 126) {
				offset += 12;
			} else {
				offset += 44;
			}
		} else if (phase == 3) {
			offset += 48;
		} else if (phase == 4) {
			loop = 1;
			offset += 71;
		} else if (phase == 7) {
			loop = 1;
			offset += 24;
		}
		if (animTable[offset][GameState.player.facing] != spr.anim && spr.sheet != null
				&& animTable[offset][GameState.player.facing] < spr.sheet.animationCount() && !GameState.animLocked) {
			spr.setAnim(animTable[offset][GameState.player.facing], loop);
		}
	}

	/**
	 * Collision probe ahead along the heading with optional corner sliding, working in pixels on
	 * 16-pixel tiles. Headings in 0xd04 move the probe extra pixels along y (toward smaller y for
	 * 0x404) and pad it sideways; headings in 0x32da move it along x (toward larger x for 0x2248).
	 * With pixel y 100 and extra 8, 0x404 probes y 92 (tile row 5) and 0x900 probes y 107 (tile
	 * row 6).
	 */
	static boolean slideHorizontal(Actor a, int heading, boolean checkY, int extra, boolean snap) {
		int tilePad = 0;
		int tileX = a.posX + (GameState.fixedOne >> 1) >> 8;
		int tileY = a.posY + (GameState.fixedOne >> 1) >> 8;
		if ((heading & 0xd04) != 0) {
			// The sideways pad is halfWidth minus spareD in pixels, so a larger slide step narrows
			// the probe.
			int px = spareD + (GameState.fixedOne >> 1) >> 8;
			tilePad = halfWidth - px;
			if ((heading & 0x404) != 0) {
				tileY -= extra;
			} else {
				tileY += extra - 1;
			}
			// Snapping nudges the actor by spareD around a corner it is clipping. slideMode
			// remembers the chosen side (3 left, 4 right, 1 up, 2 down), so later frames keep
			// sliding the same way and do not alternate.
			if (snap) {
				if (LevelRenderer.isBlocked((tileX + halfWidth) / 16, tileY / 16)
						&& (!LevelRenderer.isBlocked((tileX - 12) / 16, tileY / 16)
								|| !LevelRenderer.isBlocked((tileX - tilePad) / 16, tileY / 16))) {
					if (!LevelRenderer.isBlocked((tileX - 12) / 16, (GameState.player.posY + (GameState.fixedOne >> 1) >> 8) / 16)) {
						a.posX -= spareD;
						tileX = a.posX + (GameState.fixedOne >> 1) >> 8;
					} else {
						// When no slide is possible the actor snaps halfWidth pixels into its tile
						// column: tileX 37 with halfWidth 6 gives (32 + 6) << 8.
						a.posX = ((tileX / 16) << 4) + halfWidth << 8;
						tilePad = 0;
					}
				} else if (LevelRenderer.isBlocked((tileX + 12) / 16, tileY / 16) && LevelRenderer.isBlocked((tileX + tilePad) / 16, tileY / 16)
						|| !LevelRenderer.isBlocked((tileX - halfWidth) / 16, tileY / 16)) {
					if (LevelRenderer.isBlocked((tileX - halfWidth) / 16, tileY / 16) && !overlapping) {
						if (slideMode == 3
								&& !LevelRenderer.isBlocked((a.posX - spareCount + (GameState.fixedOne >> 1) >> 8) / 16,
										(a.posY + (GameState.fixedOne >> 1) >> 8) / 16)) {
							a.posX -= spareD;
						} else if (slideMode == 4
								&& !LevelRenderer.isBlocked((a.posX + spareCount + (GameState.fixedOne >> 1) >> 8) / 16,
										(a.posY + (GameState.fixedOne >> 1) >> 8) / 16)) {
							a.posX += spareD;
						} else if ((a.posX + (GameState.fixedOne >> 1) >> 8) / 16 > Sprite2.layerSizes[0][2] >> 1
								&& !LevelRenderer.isBlocked((a.posX - spareCount + (GameState.fixedOne >> 1) >> 8) / 16,
										(a.posY + (GameState.fixedOne >> 1) >> 8) / 16)) {
							slideMode = 3;
							a.posX -= spareD;
						} else if (!LevelRenderer.isBlocked((a.posX + spareCount + (GameState.fixedOne >> 1) >> 8) / 16,
								(a.posY + (GameState.fixedOne >> 1) >> 8) / 16)) {
							slideMode = 4;
							a.posX += spareD;
						} else {
							slideMode = 0;
						}
						tileX = a.posX + (GameState.fixedOne >> 1) >> 8;
					}
				} else if (!LevelRenderer.isBlocked((tileX + 12) / 16, (GameState.player.posY + (GameState.fixedOne >> 1) >> 8) / 16)) {
					a.posX += spareD;
					tileX = a.posX + (GameState.fixedOne >> 1) >> 8;
				} else {
					a.posX = ((tileX / 16) << 4) + halfWidth << 8;
					tilePad = 0;
				}
			}
		} else if ((heading & 0x32da) != 0) {
			// For x-axis headings the probe moves extra pixels ahead along x, and snapping nudges
			// posY instead of posX.
			if ((heading & 0x2248) != 0) {
				tileX += extra - 1;
			} else {
				tileX -= extra;
			}
			if (snap) {
				if (LevelRenderer.isBlocked(tileX / 16, tileY / 16) && (!LevelRenderer.isBlocked(tileX / 16, (tileY - 8) / 16)
						|| !LevelRenderer.isBlocked(tileX / 16, tileY / 16))) {
					if (!LevelRenderer.isBlocked((GameState.player.posX + (GameState.fixedOne >> 1) >> 8) / 16, (tileY - 8) / 16)) {
						a.posY -= spareD;
						tileY = a.posY + (GameState.fixedOne >> 1) >> 8;
					} else {
						// The snapped y sits halfWidth pixels into its tile row plus one
						// fixed-point unit.
						a.posY = (((tileY / 16) << 4) + halfWidth << 8) + 1;
					}
				} else if (LevelRenderer.isBlocked(tileX / 16, (tileY + 12) / 16) && LevelRenderer.isBlocked(tileX / 16, tileY / 16)
						|| !LevelRenderer.isBlocked(tileX / 16, (tileY - halfWidth) / 16)) {
					if (LevelRenderer.isBlocked(tileX / 16, (tileY - halfWidth) / 16) && !overlapping) {
						if (slideMode == 1
								&& !LevelRenderer.isBlocked((a.posX + (GameState.fixedOne >> 1) >> 8) / 16,
										(a.posY - spareCount + (GameState.fixedOne >> 1) >> 8) / 16)) {
							a.posY -= spareD;
						} else if (slideMode == 2
								&& !LevelRenderer.isBlocked((a.posX + (GameState.fixedOne >> 1) >> 8) / 16,
										(a.posY + spareCount + (GameState.fixedOne >> 1) >> 8) / 16)) {
							a.posY += spareD;
						} else if ((a.posY + (GameState.fixedOne >> 1) >> 8) / 16 > Sprite2.layerSizes[0][3] >> 1
								&& !LevelRenderer.isBlocked((a.posX + (GameState.fixedOne >> 1) >> 8) / 16,
										(a.posY - spareCount + (GameState.fixedOne >> 1) >> 8) / 16)) {
							slideMode = 1;
							a.posY -= spareD;
						} else if (!LevelRenderer.isBlocked((a.posX + (GameState.fixedOne >> 1) >> 8) / 16,
								(a.posY + spareCount + (GameState.fixedOne >> 1) >> 8) / 16)) {
							slideMode = 2;
							a.posY += spareD;
						} else {
							slideMode = 0;
						}
						tileY = a.posY + (GameState.fixedOne >> 1) >> 8;
					}
				} else if (!LevelRenderer.isBlocked((GameState.player.posX + (GameState.fixedOne >> 1) >> 8) / 16, (tileY + 12) / 16)) {
					a.posY += spareD;
					tileY = a.posY + (GameState.fixedOne >> 1) >> 8;
				} else {
					a.posY = ((tileY / 16) << 4) + halfWidth << 8;
				}
			}
		}
		// Blocked if the probe cell or a cell tilePad pixels to either side of it on the same row
		// is solid.
		return LevelRenderer.isBlocked(tileX / 16, tileY / 16) || LevelRenderer.isBlocked((tileX + tilePad) / 16, tileY / 16)
				|| LevelRenderer.isBlocked((tileX - tilePad) / 16, tileY / 16)
				|| LevelRenderer.isBlocked((tileX + tilePad) / 16, tileY / 16)
				|| LevelRenderer.isBlocked((tileX - tilePad) / 16, tileY / 16);
	}

	/**
	 * Same probe as slideHorizontal without moving the actor; the pad runs across the direction of
	 * travel, so y-axis headings pad in x and x-axis headings in y, and five cells around the
	 * probe point are tested.
	 */
	static boolean isPathBlocked(Actor a, int heading, boolean checkY, int extra, boolean snap) {
		int tilePadX = 0;
		int tilePadY = 0;
		int tileX = a.posX + (GameState.fixedOne >> 1) >> 8;
		int tileY = a.posY + (GameState.fixedOne >> 1) >> 8;
		if ((heading & 0xd04) != 0) {
			tilePadX = halfWidth - (spareD + (GameState.fixedOne >> 1) >> 8);
			if ((heading & 0x404) != 0) {
				tileY -= extra;
			} else {
				tileY += extra - 1;
			}
		} else if ((heading & 0x32da) != 0) {
			tilePadY = halfWidth - (spareD + (GameState.fixedOne >> 1) >> 8);
			if ((heading & 0x2248) != 0) {
				tileX += extra - 1;
			} else {
				tileX -= extra;
			}
		}
		return LevelRenderer.isBlocked(tileX / 16, tileY / 16)
				|| LevelRenderer.isBlocked((tileX + tilePadX) / 16, (tileY + tilePadY) / 16)
				|| LevelRenderer.isBlocked((tileX - tilePadX) / 16, (tileY - tilePadY) / 16)
				|| LevelRenderer.isBlocked((tileX + tilePadX) / 16, (tileY - tilePadY) / 16)
				|| LevelRenderer.isBlocked((tileX - tilePadX) / 16, (tileY - tilePadY) / 16);
	}

	/**
	 * Tells whether ra is ahead of ro along the current heading: larger y for 0x404, larger x for
	 * 0x1092, smaller y for 0x900, smaller x for 0x2248; any other mask gives false.
	 */
	public static final boolean isBefore(Actor ra, Actor ro) {
		if (headingMask == 0x404) {
			if (ra.posY > ro.posY) {
				return true;
			}
			return false;
		}
		if (headingMask == 0x1092) {
			if (ra.posX > ro.posX) {
				return true;
			}
			return false;
		}
		if (headingMask == 0x900) {
			if (ra.posY < ro.posY) {
				return true;
			}
			return false;
		}
		if (headingMask == 0x2248) {
			if (ra.posX < ro.posX) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Moves the actor to the pixel point in state[5] and state[6], shifted into fixed point.
	 */
	public final void snapToState() {
		new StringBuffer().append("MOVEEEEE EEEETT!!! ").append(posX).append("(").append(state[5] << 8)
				.append(") ").append(posY).append("(").append(state[6] << 8).append(") ");
		posX = state[5] << 8;
		posY = state[6] << 8;
	}

	/**
	 * Walks toward the pixel point state[5], state[6] one step per call and reports arrival. The
	 * step is speedCounter × min(75, deltaTime) >> 10 pixels, with speedCounter forced to 126 when
	 * not positive: deltaTime 50 gives 6300 >> 10 = 6. Outside the target's tile it moves along x
	 * until the column matches, then along y; inside the tile it closes x then y exactly, clamping
	 * any overshoot onto the target.
	 */
	public final boolean moveTowardTarget() {
		int curCellX = (posX + (GameState.fixedOne >> 1) >> 8) / 16;
		int curCellY = (posY + (GameState.fixedOne >> 1) >> 8) / 16;
		int tgtCellX = state[5] / 16;
		int tgtCellY = state[6] / 16;
		if (speedCounter <= 0) {
			speedCounter = 126;
		}
		int step = (speedCounter * Math.min(75, GameState.deltaTime)) >> 10;
		if (curCellX == tgtCellX && curCellY == tgtCellY) {
			int curX = posX + (GameState.fixedOne >> 1) >> 8;
			int curY = posY + (GameState.fixedOne >> 1) >> 8;
			int tgtX = state[5];
			int tgtY = state[6];
			if (curX != tgtX) {
				if (curX > tgtX) {
					posX -= step << 8;
					int clampX = posX;
					int clampTo = tgtX;
					if (clampX < tgtX << 8) {
						posX = clampTo << 8;
					}
					// Each move sets headingMask to match its direction so applyPhaseAnim picks
					// the matching row.
					headingMask = 0x1092;
				} else if (curX < tgtX) {
					posX += step << 8;
					int clampX = posX;
					int clampTo = tgtX;
					if (clampX > tgtX << 8) {
						posX = clampTo << 8;
					}
					headingMask = 0x2248;
				}
			} else if (curY != tgtY) {
				if (curY > tgtY) {
					posY -= step << 8;
					int clampY = posY;
					int clampTo = tgtY;
					if (clampY < tgtY << 8) {
						posY = clampTo << 8;
					}
					headingMask = 0x404;
				} else if (curY < tgtY) {
					posY += step << 8;
					int clampY = posY;
					int clampTo = tgtY;
					if (clampY > tgtY << 8) {
						posY = clampTo << 8;
					}
					headingMask = 0x900;
				}
			}
			// On exact arrival phase 0 is set, moved raised and true returned; otherwise the walk
			// animation is refreshed and false returned.
			if ((posX + (GameState.fixedOne >> 1) >> 8) == tgtX && (posY + (GameState.fixedOne >> 1) >> 8) == tgtY) {
				setPhase(0, this);
				moved = true;
				return true;
			}
			applyPhaseAnim(sprite);
			return false;
		}
		if (curCellX != tgtCellX) {
			if (tgtCellX < curCellX) {
				posX -= step << 8;
				headingMask = 0x1092;
			} else {
				posX += step << 8;
				headingMask = 0x2248;
			}
		} else if (tgtCellY < curCellY) {
			posY -= step << 8;
			headingMask = 0x404;
		} else {
			posY += step << 8;
			headingMask = 0x900;
		}
		applyPhaseAnim(sprite);
		return false;
	}

	/**
	 * Maps 0, 1, 3 and 2 to the four heading masks; other values leave headingMask unchanged.
	 */
	public static void setHeadingMask(int dir) {
		if (dir == 0) {
			headingMask = 0x404;
			return;
		}
		if (dir == 1) {
			headingMask = 0x900;
			return;
		}
		if (dir == 3) {
			headingMask = 0x1092;
			return;
		}
		if (dir == 2) {
			headingMask = 0x2248;
		}
	}

	/**
	 * Script dispatcher. With state[0] 0 it counts the run of non-zero events from state[1] (at
	 * most 12) and fires one chosen at random, or by id modulo the count when the current actor is
	 * type 2, so each such actor gets the same event every time. Other state[0] values read a
	 * number from the matching source and use it as an index into state[1] onward.
	 */
	public final void runScript() {
		if (state[0] == 0) {
			int count = 0;
			for (int i = 1; i < 13 && state[i] != 0; i++) {
				count++;
			}
			int pick = GameState.randomRange(0, count);
			if (GameState.currentActor != null && GameState.currentActor.type == 2) {
				pick = GameState.currentActor.id % count;
			}
			ScriptEngine.dispatchEvent(state[pick + 1]);
			return;
		}
		int value = 0;
		if (state[0] == 0) {
			value = GameState.randomRange(0, 100);
		} else if (state[0] == 1) {
			value = GameState.scriptValue;
		} else if (state[0] == 2) {
			value = GameState.scriptVars[0];
		} else if (state[0] == 3) {
			value = GameState.scriptVars[1];
		} else if (state[0] == 4) {
			value = GameState.scriptVars[2];
		} else if (state[0] == 5) {
			value = GameState.scriptVars[3];
		} else if (state[0] == 6) {
			value = GameState.scriptVars[4];
		} else if (state[0] == 7) {
			value = GameState.scriptVars[5];
		} else if (state[0] == 8) {
			value = GameState.scriptVars[6];
		} else if (state[0] == 9) {
			// Source 9 is aliveCount - 18, so aliveCount 20 reads index 2.
			value = GameState.aliveCount - 19 + 1;
		} else if (state[0] == 10) {
			value = 0;
		}
		// Walks down from the value skipping -1 entries and fires the first other entry unless it
		// is 0; with value 3, state[4] -1 and state[3] 17, event 17 fires.
		while (value >= 0) {
			if (state[value + 1] == -1) {
				value--;
				continue;
			}
			if (state[value + 1] != 0) {
				ScriptEngine.dispatchEvent(state[value + 1]);
			}
			return;
		}
	}

	/**
	 * Two-way script branch: state[0] picks the value source as in runScript, state[1] the test (0
	 * equal, 1 not equal, 2 less than, 3 greater than) against state[2], and state[3] fires on
	 * true or state[4] on false. Another test code or a chosen 0 fires nothing.
	 */
	public final void checkCondition() {
		int value = 0;
		int a1 = state[1];
		int a2 = state[2];
		int a3 = state[3];
		int a4 = state[4];
		int chosen = 0;
		if (state[0] == 0) {
			value = GameState.randomRange(0, 100);
		} else if (state[0] == 1) {
			value = GameState.scriptValue;
		} else if (state[0] == 2) {
			value = GameState.scriptVars[0];
		} else if (state[0] == 3) {
			value = GameState.scriptVars[1];
		} else if (state[0] == 4) {
			value = GameState.scriptVars[2];
		} else if (state[0] == 5) {
			value = GameState.scriptVars[3];
		} else if (state[0] == 6) {
			value = GameState.scriptVars[4];
		} else if (state[0] == 7) {
			value = GameState.scriptVars[5];
		} else if (state[0] == 8) {
			value = GameState.scriptVars[6];
		} else if (state[0] == 9) {
			value = GameState.aliveCount - 19 + 1;
		} else if (state[0] == 10) {
			value = 0;
		}
		if (a1 == 0) {
			if (value == a2) {
				chosen = a3;
			} else {
				chosen = a4;
			}
		} else if (a1 == 1) {
			if (value != a2) {
				chosen = a3;
			} else {
				chosen = a4;
			}
		} else if (a1 == 3) {
			if (value > a2) {
				chosen = a3;
			} else {
				chosen = a4;
			}
		} else if (a1 == 2) {
			if (value < a2) {
				chosen = a3;
			} else {
				chosen = a4;
			}
		}
		if (chosen != 0) {
			ScriptEngine.dispatchEvent(chosen);
		}
	}

	/**
	 * Frees every keyCodes slot holding this actor's state[15], undoing setState(4).
	 */
	public final void clearSlot() {
		for (int i = 0; i < 5; i++) {
			if (keyCodes[i] == state[15]) {
				keyCodes[i] = -1;
			}
		}
	}

	/**
	 * Does nothing while GameState.isSoundReady is false. Otherwise it resets the path fields,
	 * creates the shared AStarSearch on first use and initialises it over the full map with this
	 * actor's tuning values; updateLogic re-initialises the same object for a 70-by-70 window
	 * before each search, so the shared search holds the last caller's setup.
	 */
	public final void initPath() {
		if (!GameState.isSoundReady)
			return;
		mapData = GameState.collisionMap;
		if (GameState.pathSearch == null) {
			GameState.pathSearch = new AStarSearch();
		}
		pathStart = new int[2];
		pathEnd = new int[2];
		pathStart[0] = -1;
		pathStart[1] = -1;
		pathEnd[0] = -1;
		pathEnd[1] = -1;
		animIndex = -1;
		pathStep = 3;
		pathRadius = 10;
		pathWidth = 14;
		pathHeight = 5;
		pathDepth = 8;
		pathLength = -1;
		GameState.pathSearch.init(Sprite2.layerSizes[0][2], Sprite2.layerSizes[0][3], mapData, pathRadius, pathWidth, pathHeight,
				pathDepth);
	}

	/**
	 * Changes the type-2 state in state[9], keeping the old one in state[20]; the same value twice
	 * does nothing. States 0, 4, 5 and 7 play the row state[12]; 7 also sets timerA to 500, 4
	 * registers state[15] in the first free keyCodes slot, and 3 copies a value and animation from
	 * the layer-1 actor that state[15] names.
	 */
	public final void setState(int nx) {
		if (state[9] == nx) {
			return;
		}
		int basePos = 0;
		if (nx == 0) {
			playSpriteAnim(animTable[basePos + state[12]][facing], -1);
		} else if (nx == 1 || nx == 2) {
			// no animation change
		} else if (nx == 7) {
			timerA = 500;
			playSpriteAnim(animTable[basePos + state[12]][facing], -1);
		} else if (nx == 3) {
			if (state[15] > 0) {
				Actor a = findActorById(state[15], 1);
				// That actor's state holds four-int records; record state[14] gives the value at
				// offset 3 and the animation row at offset 2.
				state[16] = a.state[3 + 4 * state[14]];
				sprite.setAnim(animTable[a.state[2 + 4 * state[14]]][facing], -1);
			}
		} else if (nx == 4) {
			Actor self = this;
			for (int i = 0; i < 5; i++) {
				if (keyCodes[i] == -1) {
					keyCodes[i] = self.state[15];
					break;
				}
			}
			playSpriteAnim(animTable[basePos + state[12]][facing], -1);
		} else if (nx == 5) {
			playSpriteAnim(animTable[basePos + state[12]][facing], -1);
		}
		state[20] = state[9];
		state[9] = nx;
	}

	public final void restorePos() {
		posX = state[10] << 8;
		posY = state[11] << 8;
	}

	/**
	 * Keeps the movement animation in line with state[9]: state 1 uses row 12 + state[12], and
	 * state 2 uses row 44 + state[12] once state[23] reaches 117, row 12 + state[12] below that.
	 */
	final void updateFacing() {
		if (state[9] == 1 && sprite.anim != animTable[12 + state[12]][facing]) {
			playSpriteAnim(animTable[12 + state[12]][facing], -1);
			return;
		}
		if (state[9] == 2 && sprite.anim != animTable[44 + state[12]][facing]) {
			if (state[23] < 117) {
				playSpriteAnim(animTable[12 + state[12]][facing], -1);
				return;
			}
			playSpriteAnim(animTable[44 + state[12]][facing], -1);
		}
	}

	/**
	 * Faces the player: row 0 when the vertical gap is the larger one and the actor has the larger
	 * y, else row 2 when the player has the larger x, else row 3.
	 */
	public final void faceTarget() {
		short code;
		if ((posY - GameState.player.posY < 0 ? -(posY - GameState.player.posY) : posY - GameState.player.posY) > (posX - GameState.player.posX < 0
				? -(posX - GameState.player.posX)
				: posX - GameState.player.posX) && posY > GameState.player.posY) {
			code = animTable[0][facing];
		} else if (posX < GameState.player.posX) {
			code = animTable[2][facing];
		} else {
			code = animTable[3][facing];
		}
		sprite.setAnim(code, -1);
	}

	/**
	 * A state[41] other than -1 freezes animation changes through this method; playAnim has no
	 * such check.
	 */
	public final void playSpriteAnim(int code, int loop) {
		if (state[41] != -1) {
			return;
		}
		sprite.setAnim(code, loop);
	}

	/**
	 * Returns state[3] for every type.
	 */
	public final int getTimerValue() {
		if (type == 1) {
			return state[3];
		}
		return state[3];
	}

	/**
	 * Brings the actor back into play. Resource 2 is placed by the heading at 50 pixels in y or 60
	 * in x from the player, keeps the heading in state[30] and a row index in state[12], and plays
	 * row 131 with loop 1. Then state[24] 3 sets state 1 for resource 2 or state 4 with state[42]
	 * 500 otherwise, and state[24] 4 sets state 0.
	 */
	public final void resetToSpawn() {
		hidden = false;
		if (resourceId == 2) {
			int tx = GameState.player.posX;
			int ty = GameState.player.posY;
			state[30] = headingMask;
			if (headingMask == 0x404) {
				ty = GameState.player.posY + (50 << 8);
				state[12] = 0;
			} else if (headingMask == 0x900) {
				state[12] = 1;
				ty = GameState.player.posY + (-50 << 8);
			} else if (headingMask == 0x1092) {
				state[12] = 3;
				tx = GameState.player.posX + (60 << 8);
			} else if (headingMask == 0x2248) {
				state[12] = 2;
				tx = GameState.player.posX + (-60 << 8);
			}
			posX = tx;
			posY = ty;
		}
		if (resourceId == 2) {
			playSpriteAnim(animTable[131][facing], 1);
		}
		if (state[24] == 3) {
			if (resourceId == 2) {
				setState(1);
			} else {
				setState(4);
				state[42] = 500;
			}
		} else if (state[24] == 4) {
			setState(0);
		}
	}

	/**
	 * Places the camera so the target sits at (160, 120) of the 320-by-240 view and switches to
	 * direct follow; a target at pixel (400, 300) puts the camera at (240, 180). A null target
	 * changes nothing.
	 */
	public final void followActor(Actor a) {
		if (a != null) {
			followTarget = a;
			followMode = 1;
			posX = followTarget.posX - (160 << 8);
			posY = followTarget.posY - (120 << 8);
		}
	}

	/**
	 * Starts an eased move from the current rounded camera pixel toward the target over duration
	 * time units.
	 */
	public final void followWithDelay(Actor a, int duration) {
		if (a != null) {
			followTarget = a;
			moveDuration = duration;
			moveTime = 0;
			startX = (posX + (GameState.fixedOne >> 1)) >> 8;
			startY = (posY + (GameState.fixedOne >> 1)) >> 8;
			followMode = 0;
		}
	}

	/**
	 * Clears the manual map offsets and eases back to the player over 500.
	 */
	public final void focusPlayer() {
		GameState.mapOffsetX = 0;
		GameState.mapOffsetY = 0;
		followWithDelay(GameState.player, 500);
	}

	/**
	 * Camera update, skipped while GameState.cameraLocked is set. With effectIndex 2 it jumps onto
	 * the target and sets the layer origins only when both coordinates are non-negative. Otherwise
	 * it centres on the target plus mapOffset, 50 pixels higher for the player, clamps to the
	 * zone, eases or decays, adds the HUD offset, clamps to the map and sets each layer's origin.
	 */
	public final void updateCamera() {
		if (GameState.cameraLocked) {
			return;
		}
		if (followTarget != null) {
			if (GameState.effectIndex == 2) {
				if (followTarget.id != -1) {
					posX = followTarget.posX - (160 << 8);
					posY = followTarget.posY - (120 << 8);
					if (followTarget.id == GameState.player.id) {
						posY -= 50 << 8;
					}
				} else {
					posX = followTarget.posX - (160 << 8);
					posY = followTarget.posY - (120 << 8);
				}
				if (posX >= 0 && posY >= 0) {
					for (int i = 0; i < GameState.animSpeeds[GameState.characterIndex]; i++) {
						if (!GameState.scrollFrozen) {
							Sprite2.setLayerOrigin(i, posX + (GameState.fixedOne >> 1) >> 8, posY + (GameState.fixedOne >> 1) >> 8);
						}
					}
				}
				return;
			}
			int dxA = 0;
			int dyA = 0;
			int sy = (followTarget.posY - (120 << 8)) + (GameState.mapOffsetY << 8);
			posX = followTarget.posX - (160 << 8) + (GameState.mapOffsetX << 8);
			posY = sy;
			if (followTarget == GameState.player) {
				posY -= 50 << 8;
			}
			clampCamera();
			int cE = GameState.deltaTime;
			if (followMode == 0) {
				// Within the last 250 time units the duration grows by half the frame time, so the
				// end recedes at half the rate moveTime advances and is still reached: duration
				// 500, moveTime 300 and deltaTime 50 give 525.
				if (moveTime > moveDuration - 250) {
					moveDuration += (GameState.deltaTime * 50 / 100);
				}
				int[] pos = new int[2];
				// Progress is in thousandths, 250 of 500 giving 500; ScriptEngine.interpolate
				// places the camera between the start and the target's centred point.
				int progress = moveTime * 1000 / moveDuration;
				int goalY = (followTarget.posY + (GameState.fixedOne >> 1) >> 8) - 120;
				if (followTarget == GameState.player) {
					goalY -= 50;
				}
				ScriptEngine.interpolate(pos, startX, startY, (followTarget.posX + (GameState.fixedOne >> 1) >> 8)
						- 160, goalY, progress);
				posX = pos[0] << 8;
				posY = pos[1] << 8;
				moveTime += cE;
				if (moveTime >= moveDuration) {
					followMode = 1;
				}
			} else if (followMode == 1) {
				// In direct follow, velocity shrinks toward zero by 6 × deltaTime / 70 pixels in x
				// and 5 × deltaTime / 70 in y before being subtracted; deltaTime 70 gives 6 and 5.
				dxA = 6 * cE / 70;
				dyA = 5 * cE / 70;
			}
			if (followMode != 0) {
				if (velocityY > 0) {
					velocityY = velocityY - dyA > 0 ? velocityY - dyA : 0;
				}
				if (velocityY < 0) {
					velocityY = velocityY + dyA < 0 ? velocityY + dyA : 0;
				}
				if (velocityX > 0) {
					velocityX = velocityX - dxA > 0 ? velocityX - dxA : 0;
				}
				if (velocityX < 0) {
					velocityX = velocityX + dxA < 0 ? velocityX + dxA : 0;
				}
				posX -= velocityX << 8;
				posY -= velocityY << 8;
			}
			// cameraShake counts down by one per update while the HUD offsets are refreshed;
			// otherwise both offsets are zero.
			if (GameState.cameraShake > 0) {
				GameState.cameraShake--;
				GameState.hudOffsetX = GameState.randomRange(0, 0) << 8;
				GameState.hudOffsetY = GameState.randomRange(0, 0) << 8;
			} else {
				GameState.hudOffsetX = GameState.hudOffsetY = 0;
			}
			posX += GameState.hudOffsetX;
			posY += GameState.hudOffsetY;
			if (followMode == 1) {
				clampCamera();
			}
			// The final clamp keeps the 320-by-240 view inside the map extent read from
			// Sprite2.layerSizes[0][5] and [0][6] in pixels.
			if (posX < 0) {
				posX = 0;
			}
			if (posX + (320 << 8) > Sprite2.layerSizes[0][5] << 8) {
				posX = Sprite2.layerSizes[0][5] - 320 << 8;
			}
			if (posY < 0) {
				posY = 0;
			}
			if (posY + (240 << 8) > Sprite2.layerSizes[0][6] << 8) {
				posY = Sprite2.layerSizes[0][6] - 240 << 8;
			}
		}
		// Each layer below animSpeeds[characterIndex] takes the rounded camera pixel as its origin
		// unless scrolling is frozen; exceptions from a layer are swallowed.
		for (int i = 0; i < GameState.animSpeeds[GameState.characterIndex]; i++) {
			try {
				if (!GameState.scrollFrozen) {
					Sprite2.setLayerOrigin(i, posX + (GameState.fixedOne >> 1) >> 8, posY + (GameState.fixedOne >> 1) >> 8);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * viewMargin is allocated only when create builds a type -13 actor, so this method and
	 * clampCamera need such an actor to exist first.
	 */
	public static void resetCameraOffsets() {
		viewMargin[0] = 0;
		viewMargin[1] = 0;
		viewMargin[2] = 0;
		viewMargin[3] = 0;
	}

	/**
	 * Keeps the camera inside an anchor actor's box (position plus state[1] by state[2]) or,
	 * without one, the active zone actor from GameState.actorTable (position offset by state[2]
	 * and state[3], size state[0] by state[1]). viewMargin[1] extends the zone upward, and
	 * viewMargin[2] and [3] shrink the usable view.
	 */
	private void clampCamera() {
		int sx;
		int sy;
		int sw;
		int sh;
		if (GameState.activeZone == -1 && GameState.cameraAnchorId == -1) {
			return;
		}
		Actor anchor = null;
		if (GameState.cameraAnchorId != -1) {
			anchor = SpriteQueue.findByKey(GameState.cameraAnchorId);
		}
		sh = 0;
		sy = 0;
		sx = 0;
		sw = 0;
		int w = 0;
		int h = 0;
		if (anchor != null) {
			sx = (anchor.posX + (GameState.fixedOne >> 1)) >> 8;
			sy = (anchor.posY + (GameState.fixedOne >> 1)) >> 8;
			sw = anchor.state[1];
			sh = anchor.state[2];
			w = 320 - viewMargin[2];
			h = 240 - viewMargin[3];
		} else if (GameState.activeZone == -1) {
			return;
		} else if (GameState.actorTable[GameState.activeZone].state[10] == 0) {
			// A zone whose state[10] is 0 is replaced by the default zone and nothing is clamped
			// on this call.
			if ((GameState.activeZone = GameState.defaultZone) == -1) {
				return;
			}
		} else {
			sx = ((GameState.actorTable[GameState.activeZone].posX + (GameState.fixedOne >> 1)) >> 8) + GameState.actorTable[GameState.activeZone].state[2];
			sy = ((GameState.actorTable[GameState.activeZone].posY + (GameState.fixedOne >> 1)) >> 8) + GameState.actorTable[GameState.activeZone].state[3] - viewMargin[1];
			sw = GameState.actorTable[GameState.activeZone].state[0];
			sh = GameState.actorTable[GameState.activeZone].state[1] + viewMargin[1];
			w = 320 - viewMargin[2];
			h = 240 - viewMargin[3];
		}
		// On an axis where the view is at least as large as the box the view is centred on it,
		// otherwise its edge is pulled inside: a box 200 wide at x 0 with a 320 view gives (200 -
		// 320) >> 1 = -60, which updateCamera's map clamp then raises to 0.
		if (h >= sh) {
			posY = sy + (sh - h >> 1) << 8;
		} else if (posY < sy << 8) {
			posY = sy << 8;
		} else if (posY + (h << 8) > sy + sh << 8) {
			posY = sy + sh - h << 8;
		}
		if (w >= sw) {
			posX = sx + (sw - w >> 1) << 8;
			return;
		}
		if (posX < sx << 8) {
			posX = sx << 8;
		} else if (posX + (w << 8) > sx + sw << 8) {
			posX = sx + sw - w << 8;
		}
	}

	/**
	 * Switches the enemy mode in state[5], keeping the old one in state[13]; the same mode twice
	 * does nothing. Modes 0 and 9 play row 24 + state[8]; mode 4 waits 2000 in state[19] turned
	 * toward the player (state[8] 3 or 2); mode 6 starts row 6 + state[8] with loop 1 and sets
	 * state[20] to 1000, which also delays the next path search.
	 */
	public final void setMode(int nx) {
		if (state[5] == nx) {
			return;
		}
		int basePos = 24;
		if (nx == 0) {
			playAnim(dirAnimTable[basePos + state[8]][facing], -1);
		} else if (nx == 9) {
			playAnim(dirAnimTable[basePos + state[8]][facing], -1);
		} else if (nx == 1 || nx == 2) {
			// no animation change
		} else if (nx == 4) {
			state[19] = 2000;
			if (GameState.player.posX < posX) {
				state[8] = 3;
			} else {
				state[8] = 2;
			}
			playAnim(dirAnimTable[32 + state[8]][facing], -1);
		} else if (nx == 6) {
			state[20] = 1000;
			playAnim(dirAnimTable[6 + state[8]][facing], 1);
		}
		state[13] = state[5];
		state[5] = nx;
	}

	/**
	 * Enemy logic for the mode in state[5], followed by the chase check. Modes 1 and 2 walk toward
	 * the pixel goal state[6], state[7] (straight by tile or along an A* path), 5 waits for the
	 * player to step aside, 6 runs an attack, 4 pauses, 7 and 8 run a timed sequence and 9 a
	 * countdown with two script events. The labelled block lets each mode stop early and still
	 * reach the chase check.
	 */
	public final void updateLogic() {
		// state[34] 14 disables all logic for this actor, the chase check included.
		if (state[34] == 14) {
			return;
		}
		moveLogic: {
			if (state[5] != 0) {
				if (state[5] == 1 || state[5] == 2) {
					Actor self = this;
					// Patrol kinds 1 and 2 toggle: kind 1 becomes 2 once more than 35 pixels off
					// screen (95 below), kind 2 returns to 1 when more than 5 pixels inside, and
					// while 2 the actor does not move.
					if (self.state[17] == 1 || self.state[17] == 2) {
						if (self.state[17] == 1) {
							if (self.screenY < -35 || self.screenX < -35 || self.screenY > 240 + 95 || self.screenX > 320 + 35) {
								self.state[17] = 2;
							}
						}
						if (self.state[17] == 2) {
							if (self.screenY > 5 && self.screenY < 240 - 5 && self.screenX > 5 && self.screenX < 320 - 5) {
								self.state[17] = 1;
							}
						}
						if (self.state[17] == 2) {
							break moveLogic;
						}
					} else if (self.state[17] == 3) {
						if (GameState.effectIndex != 0 || GameState.bufferWidth == 1) {
							break moveLogic;
						}
						self.state[6] = GameState.player.posX + (GameState.fixedOne >> 1) >> 8;
						self.state[7] = GameState.player.posY + (GameState.fixedOne >> 1) >> 8;
					}
					int tileX = (self.posX + (GameState.fixedOne >> 1) >> 8) / 16;
					int tileY = (self.posY + (GameState.fixedOne >> 1) >> 8) / 16;
					int playerTileX = (GameState.player.posX + (GameState.fixedOne >> 1) >> 8) / 16;
					int playerTileY = (GameState.player.posY + (GameState.fixedOne >> 1) >> 8) / 16;
					int goalTileX = self.state[6] / 16;
					int goalTileY = self.state[7] / 16;
					int mapW = Sprite2.layerSizes[0][2];
					int mapH = Sprite2.layerSizes[0][3];
					// The A* path is used only for state[14] 1, with GameState.isSoundReady set,
					// the player at least 50 pixels away, both tiles inside the map and the search
					// created; otherwise the actor heads straight for the goal tile.
					boolean usePath = self.state[14] == 1 ? true : false;
					if (!GameState.isSoundReady) {
						usePath = false;
					}
					if (Route.approxDistance(self.posX, self.posY, GameState.player.posX, GameState.player.posY) < (50 << 8)) {
						usePath = false;
					}
					if (tileX < 0 || tileY < 0 || tileX >= mapW || tileY >= mapH || goalTileX < 0
							|| goalTileY < 0 || goalTileX >= mapW || goalTileY >= mapH || GameState.pathSearch == null) {
						usePath = false;
					}
					// A new search runs only when the goal tile changes, and at most once per 1000
					// time units through the state[20] countdown. buildPathMap cuts a 70-by-70
					// window centred on the actor and moves pathCellX/Y and targetCellX/Y into
					// window coordinates before the search.
					if (usePath && GameState.pathSearch != null && (self.pathEnd[0] == -1 || goalTileX != self.pathEnd[0]
							|| goalTileY != self.pathEnd[1])) {
						if (self.state[20] > 0) {
							self.state[20] -= GameState.deltaTime;
						} else {
							self.pathStart[0] = tileX;
							self.pathStart[1] = tileY;
							self.pathEnd[0] = goalTileX;
							self.pathEnd[1] = goalTileY;
							pathCellX = tileX;
							pathCellY = tileY;
							targetCellX = goalTileX;
							targetCellY = goalTileY;
							byte[] bs = buildPathMap(self.mapData, pathCellX, pathCellY, targetCellX, targetCellY);
							GameState.pathSearch.init(70, 70, bs, self.pathRadius, self.pathWidth, self.pathHeight, self.pathDepth);
							GameState.pathSearch.findPath(pathCellX, pathCellY, self.pathStep, targetCellX, targetCellY);
							self.pathLength = GameState.pathSearch.getPathLength();
							self.pathData = GameState.pathSearch.path;
							self.animIndex = self.pathLength - 1;
							self.state[20] = 1000;
						}
					}
					int stepX;
					int stepY;
					if (usePath) {
						try {
							// Path entries are window cells row × 70 + col, read from the highest
							// index down; with pathStart (40, 30) entry 1442 (row 20, col 42) is
							// map tile (47, 15).
							stepX = self.pathStart[0] - 35 + self.pathData[self.animIndex] % 70;
							stepY = self.pathStart[1] - 35 + self.pathData[self.animIndex] / 70;
						} catch (Exception e) {
							// If reading the path throws, the actor plays animation 19 or 20 and
							// is dropped on the first free tile 34 tiles from the player on the
							// side it was on, then 34 tiles toward larger y, then toward smaller
							// y, or else on the player's position; tiles become fixed point
							// through << 8 << 4.
							boolean facingRight = GameState.player.posX < self.posX;
							self.playAnim(facingRight ? 20 : 19, 1);
							int fbX = GameState.player.posX;
							int fbY = GameState.player.posY;
							int[] spot = new int[2];
							int cellX = (fbX + (GameState.fixedOne >> 1) >> 8) / 16;
							int cellY = (fbY + (GameState.fixedOne >> 1) >> 8) / 16;
							if (!facingRight) {
								if (!LevelRenderer.isBlocked(cellX - 34, cellY)) {
									spot[0] = cellX - 34 << 8 << 4;
									spot[1] = cellY << 8 << 4;
								} else if (!LevelRenderer.isBlocked(cellX, cellY + 34)) {
									spot[0] = cellX << 8 << 4;
									spot[1] = cellY + 34 << 8 << 4;
								} else if (!LevelRenderer.isBlocked(cellX, cellY - 34)) {
									spot[0] = cellX << 8 << 4;
									spot[1] = cellY - 34 << 8 << 4;
								} else {
									spot[0] = fbX;
									spot[1] = fbY;
								}
							} else {
								if (!LevelRenderer.isBlocked(cellX + 34, cellY)) {
									spot[0] = cellX + 34 << 8 << 4;
									spot[1] = cellY << 8 << 4;
								} else if (!LevelRenderer.isBlocked(cellX, cellY + 34)) {
									spot[0] = cellX << 8 << 4;
									spot[1] = cellY + 34 << 8 << 4;
								} else if (!LevelRenderer.isBlocked(cellX, cellY - 34)) {
									spot[0] = cellX << 8 << 4;
									spot[1] = cellY - 34 << 8 << 4;
								} else {
									spot[0] = fbX;
									spot[1] = fbY;
								}
							}
							self.posX = spot[0];
							self.posY = spot[1];
							break moveLogic;
						}
					} else {
						stepX = goalTileX;
						stepY = goalTileY;
					}
					// Reaching the goal tile ends the walk: kind 3 attacks with mode 6; others
					// fire state[15] once, raise moved for the tracked actor, and go to mode 3 if
					// the layer-1 actor state[11] exists, else mode 0.
					if (tileX == goalTileX && tileY == goalTileY) {
						if (self.state[17] == 3) {
							self.setMode(6);
						} else {
							if (self.state[15] > 0) {
								ScriptEngine.dispatchEvent(self.state[15]);
								self.state[15] = -1;
							}
							if (GameState.trackingMode && self.id == targetId) {
								moved = true;
							}
							if (self.state[11] > 0) {
								if (findActorById(self.state[11], 1) == null) {
									self.setMode(0);
								} else {
									self.setMode(3);
								}
							} else {
								self.setMode(0);
							}
						}
						break moveLogic;
					}
					int speed = -1;
					if (self.state[5] == 1) {
						// Mode 1 walks 63 × deltaTime >> 10 pixels per frame, 3 at deltaTime 50;
						// mode 2 uses state[16] in place of 63.
						speed = (63 * GameState.deltaTime) >> 10;
					} else if (self.state[5] == 2) {
						speed = (self.state[16] * GameState.deltaTime) >> 10;
					}
					// Marks this actor's tile through ScriptEngine.setTileBlocked and sets flag
					// bit 1 before stepping.
					ScriptEngine.setTileBlocked(self, 1);
					self.flags |= 1;
					// Standing on the current waypoint advances to the next one before a direction
					// is chosen.
					if (usePath && tileX == stepX && tileY == stepY && self.animIndex > 0) {
						self.animIndex--;
						stepX = self.pathStart[0] - 35 + self.pathData[self.animIndex] % 70;
						stepY = self.pathStart[1] - 35 + self.pathData[self.animIndex] / 70;
					}
					// x and y are stepped independently, so both can change in one frame. Before
					// each step, a player within one tile ahead in that direction, unless this is
					// the tracked actor in tracking mode, turns the move into an attack.
					if (stepX < tileX) {
						if ((playerTileY - tileY < 0 ? -(playerTileY - tileY) : playerTileY - tileY) <= 1
								&& playerTileX <= tileX && tileX - playerTileX <= 1
								&& (!GameState.trackingMode || targetId != self.id)) {
							self.setMode(6);
							break moveLogic;
						}
						self.posX -= speed << 8;
						self.state[8] = 3;
					} else if (stepX > tileX) {
						if ((playerTileY - tileY < 0 ? -(playerTileY - tileY) : playerTileY - tileY) <= 1
								&& playerTileX >= tileX && playerTileX - tileX <= 1
								&& (!GameState.trackingMode || targetId != self.id)) {
							self.setMode(6);
							break moveLogic;
						}
						self.posX += speed << 8;
						self.state[8] = 2;
					}
					if (stepY < tileY) {
						if ((playerTileX - tileX < 0 ? -(playerTileX - tileX) : playerTileX - tileX) < 1
								&& playerTileY < tileY && tileY - playerTileY <= 1
								&& (!GameState.trackingMode || targetId != self.id)) {
							self.setMode(6);
							break moveLogic;
						}
						self.posY -= speed << 8;
						self.state[8] = 0;
					} else if (stepY > tileY) {
						if ((playerTileX - tileX < 0 ? -(playerTileX - tileX) : playerTileX - tileX) < 1
								&& playerTileY > tileY && playerTileY - tileY <= 1
								&& (!GameState.trackingMode || targetId != self.id)) {
							self.setMode(6);
							break moveLogic;
						}
						self.posY += speed << 8;
						self.state[8] = 1;
					}
					if (usePath) {
						int curTileX = (self.posX + (GameState.fixedOne >> 1) >> 8) / 16;
						int curTileY = (self.posY + (GameState.fixedOne >> 1) >> 8) / 16;
						if (curTileX == stepX && curTileY == stepY && self.animIndex > 0) {
							self.animIndex--;
						}
					}
					// After moving, tiles 10 pixels to either side and above and below are probed;
					// a solid one pushes the actor 2560, which is 10 << 8, back out and turns it
					// toward the player on the other axis.
					if (LevelRenderer.isBlocked(((self.posX + (GameState.fixedOne >> 1) >> 8) - 10) / 16,
							(self.posY + (GameState.fixedOne >> 1) >> 8) / 16)) {
						self.posX += 2560;
						if (GameState.player.posY > self.posY) {
							self.state[8] = 1;
						} else {
							self.state[8] = 0;
						}
					} else if (LevelRenderer.isBlocked(((self.posX + (GameState.fixedOne >> 1) >> 8) + 10) / 16,
							(self.posY + (GameState.fixedOne >> 1) >> 8) / 16)) {
						self.posX -= 2560;
						if (GameState.player.posY > self.posY) {
							self.state[8] = 1;
						} else {
							self.state[8] = 0;
						}
					}
					if (LevelRenderer.isBlocked((self.posX + (GameState.fixedOne >> 1) >> 8) / 16,
							((self.posY + (GameState.fixedOne >> 1) >> 8) - 10) / 16)) {
						self.posY += 2560;
						if (GameState.player.posX <= self.posX) {
							self.state[8] = 3;
						} else {
							self.state[8] = 2;
						}
					} else if (LevelRenderer.isBlocked((self.posX + (GameState.fixedOne >> 1) >> 8) / 16,
							((self.posY + (GameState.fixedOne >> 1) >> 8) + 10) / 16)) {
						self.posY -= 2560;
						self.state[8] = 2;
					}
					// Refreshes the walk row for state[8] only when it changed, for modes 1 and 2
					// alike.
					if (self.state[5] == 1 && self.sprite.anim != dirAnimTable[0 + self.state[8]][self.facing]) {
						self.playAnim(dirAnimTable[0 + self.state[8]][self.facing], -1);
					} else if (self.state[5] == 2 && self.sprite.anim != dirAnimTable[0 + self.state[8]][self.facing]) {
						self.playAnim(dirAnimTable[0 + self.state[8]][self.facing], -1);
					}
				} else if (state[5] == 5) {
					Actor self = this;
					int tileX = (self.posX + (GameState.fixedOne >> 1) >> 8) / 16;
					int tileY = (self.posY + (GameState.fixedOne >> 1) >> 8) / 16;
					int playerTileX = (GameState.player.posX + (GameState.fixedOne >> 1) >> 8) / 16;
					int playerTileY = (GameState.player.posY + (GameState.fixedOne >> 1) >> 8) / 16;
					int goalTileX = self.state[6] / 16;
					int goalTileY = self.state[7] / 16;
					// Mode 5 holds while the player stands within two tiles ahead toward the goal
					// and less than two tiles off that line; once that no longer holds, walking
					// resumes in mode 1.
					if (tileX != goalTileX
							? goalTileX < tileX
									? (playerTileY - tileY < 0 ? -(playerTileY - tileY) : playerTileY - tileY) >= 2
											|| playerTileX >= tileX || tileX - playerTileX > 2
									: (playerTileY - tileY < 0 ? -(playerTileY - tileY) : playerTileY - tileY) >= 2
											|| playerTileX <= tileX || playerTileX - tileX > 2
							: goalTileY < tileY
									? (playerTileX - tileX < 0 ? -(playerTileX - tileX) : playerTileX - tileX) >= 2
											|| playerTileY >= tileY || tileY - playerTileY > 2
									: (playerTileX - tileX < 0 ? -(playerTileX - tileX) : playerTileX - tileX) >= 2
											|| playerTileY <= tileY || playerTileY - tileY > 2) {
						self.setMode(1);
					}
				} else if (state[5] == 6) {
					Actor self = this;
					// Mode 6 acts only while the attack row for state[8] plays; when it finishes
					// the actor goes to mode 4.
					if (self.sprite.anim == dirAnimTable[6 + self.state[8]][self.facing]) {
						int canonical = self.sprite.frameId();
						if (self.sprite.isFinished()) {
							self.setMode(4);
						} else {
							int tileX = (self.posX + (GameState.fixedOne >> 1) >> 8) / 16;
							int tileY = (self.posY + (GameState.fixedOne >> 1) >> 8) / 16;
							int playerTileX = (GameState.player.posX + (GameState.fixedOne >> 1) >> 8) / 16;
							int playerTileY = (GameState.player.posY + (GameState.fixedOne >> 1) >> 8) / 16;
							// With the player within one tile the knock-back point is set: the
							// exit of the first type-62 zone holding the player when bufferWidth
							// is 0, or else the player's position moved 9216, which is 36 << 8, in
							// the attack direction.
							if ((tileX - playerTileX < 0 ? -(tileX - playerTileX) : tileX - playerTileX) <= 1
									&& (tileY - playerTileY < 0 ? -(tileY - playerTileY) : tileY - playerTileY) <= 1) {
								boolean exitZone = false;
								if (GameState.bufferWidth == 0) {
									for (int k = 0; k < GameState.actorLists.length; k++) {
										if (GameState.actorLists[k].type == 62) {
											Actor trig = GameState.actorLists[k];
											boolean hit;
											if (trig.state[0] == 1) {
												int px = (GameState.player.posX + (GameState.fixedOne >> 1)) >> 8;
												int py = (GameState.player.posY + (GameState.fixedOne >> 1)) >> 8;
												int tx0 = (trig.posX + (GameState.fixedOne >> 1)) >> 8;
												int ty0 = (trig.posY + (GameState.fixedOne >> 1)) >> 8;
												int tx1 = tx0 + trig.state[1];
												int ty1 = ty0 + trig.state[2];
												boolean inside = py > ty0 && ty1 > py && px > tx0 && tx1 > px;
												if (inside) {
													exitX = trig.state[4];
													exitY = trig.state[5];
												}
												// Each type-62 zone checked stores 0 in state[3]
												// when the player is inside it and 1 otherwise.
												trig.state[3] = inside ? 0 : 1;
												hit = inside;
											} else {
												hit = false;
											}
											if (hit) {
												exitZone = true;
												break;
											}
										}
									}
								}
								if (exitZone) {
									targetX = exitX << 8;
									targetY = exitY << 8;
								} else {
									targetX = GameState.player.posX;
									targetY = GameState.player.posY;
									if (self.state[8] == 3) {
										targetX -= 9216;
									} else if (self.state[8] == 2) {
										targetX += 9216;
									} else if (self.state[8] == 0) {
										targetY -= 9216;
									} else if (self.state[8] == 1) {
										targetY += 9216;
									}
								}
								// Canonical frames 11 and 12 of the attack put the player into
								// phase 7 and set alertFlag, unless an intro plays or cooldown is
								// positive.
								if (!GameState.isPlayingIntro && cooldown <= 0
										&& (canonical == 11 || canonical == 12)) {
									alertFlag = true;
									setPhase(7, GameState.player);
								}
							}
						}
					}
				} else if (state[5] == 4) {
					Actor self = this;
					// Mode 4 counts state[19] down and at zero resumes mode 1 for patrol kinds 1
					// to 3.
					self.state[19] -= GameState.deltaTime;
					if (self.state[19] <= 0) {
						if (self.state[17] == 1 || self.state[17] == 2 || self.state[17] == 3) {
							self.setMode(1);
						}
						self.state[19] = 0;
					}
				} else if (state[5] == 7) {
					Actor self = this;
					if (GameState.effectIndex == 0 && GameState.bufferWidth != 1) {
						// Mode 7 adds time to state[21] and moves to mode 8 after more than 3000,
						// but only while no effect runs and bufferWidth is not 1.
						if (self.state[21] > 3000) {
							self.setMode(8);
						} else {
							self.state[21] += GameState.deltaTime;
						}
					}
				} else if (state[5] == 8) {
					Actor self = this;
					if (GameState.effectIndex == 0 && GameState.bufferWidth != 1 && self.sprite.isFinished()) {
						// When mode 8's animation finishes deathCount rises; from the second time
						// on, state[34] 8 fires state[32] and 10 to 12 start mode 9 with 15000,
						// otherwise mode 4 follows. state[23] 1 re-enables the chase check.
						deathCount++;
						if (self.state[34] == 8 && deathCount >= 2) {
							ScriptEngine.dispatchEvent(self.state[32]);
						} else if ((self.state[34] == 10 || self.state[34] == 11 || self.state[34] == 12) && deathCount >= 2) {
							self.setMode(9);
							self.state[35] = 15000;
						} else {
							self.setMode(4);
						}
						self.state[23] = 1;
						self.state[30] = 0;
					}
				} else if (state[5] == 9) {
					Actor self = this;
					if (GameState.effectIndex == 0 && GameState.bufferWidth == 0) {
						boolean wasAbove = false;
						// Mode 9 fires state[32] on the frame the countdown crosses 12000 and
						// state[33] at zero before returning to mode 4; 12030 minus 50 is 11980,
						// which fires the first.
						if (self.state[35] > 12000) {
							wasAbove = true;
						}
						self.state[35] -= GameState.deltaTime;
						if (self.state[35] <= 12000 && wasAbove) {
							ScriptEngine.dispatchEvent(self.state[32]);
						}
						if (self.state[35] <= 0) {
							ScriptEngine.dispatchEvent(self.state[33]);
							self.setMode(4);
						}
					}
				}
			}
		}
		// Chase check, enabled by state[29] 1 with state[23] 1 outside mode 9. A positive
		// state[28] counts down; at exactly 0 one check runs and the counter turns negative; once
		// negative, state[26] first accumulates up to state[27] and then the check runs every
		// frame.
		if (GameState.effectIndex == 0 && GameState.bufferWidth != 1) {
			if (state[29] == 1 && state[23] == 1 && state[5] != 9) {
				if (state[28] == 0) {
					checkChase();
					state[28] -= GameState.deltaTime;
					return;
				}
				if (state[28] < 0) {
					if (state[26] < state[27]) {
						state[26] += GameState.deltaTime;
						return;
					}
					checkChase();
					return;
				}
				state[28] -= GameState.deltaTime;
			}
			return;
		}
		// During an effect or with bufferWidth 1 the timers are reset and modes 7 and 8 fall back
		// to the mode saved in state[22].
		state[21] = 0;
		state[26] = 0;
		state[23] = 1;
		if (state[5] == 7 || state[5] == 8) {
			setMode(state[22]);
		}
	}

	/**
	 * Enters mode 7 when the squared distance to the player lies between the squares of state[24]
	 * and state[25], a bound of 0 or less being ignored. Both sides carry the same 8-bit scale
	 * when fixedMul drops 8 fraction bits, so state[25] 100 with state[24] 0 means any distance
	 * under 100 pixels.
	 */
	private void checkChase() {
		int dx;
		int dxPlayer = posX - (dx = GameState.player.posX);
		int dy;
		int dyPlayer = posY - (dy = GameState.player.posY);
		int dist = GameState.fixedMul(dxPlayer, dxPlayer) + GameState.fixedMul(dyPlayer, dyPlayer);
		if ((state[25] <= 0 || dist < state[25] * state[25] << 8)
				&& (state[24] <= 0 || dist > state[24] * state[24] << 8)) {
			setMode(7);
			state[26] = 0;
		}
	}

	public final void reinitPath() {
		initPath();
	}

	/**
	 * Moves to the pixel goal in state[6] and state[7].
	 */
	public final void snapToTarget() {
		posX = state[6] << 8;
		posY = state[7] << 8;
	}

	/**
	 * Unlike playSpriteAnim, ignores state[41].
	 */
	private void playAnim(int code, int loop) {
		sprite.setAnim(code, loop);
	}

	/**
	 * Brings the actor back near the player unless it is a kind-3 chaser: offsets are +140 in y
	 * for 0x404, -150 in y for 0x900, +140 in x for 0x1092 and -140 in x for 0x2248, with the
	 * heading kept in state[18] and the direction in state[8]. A kind-3 actor stays put and starts
	 * walking in mode 1.
	 */
	public final void resumeMove() {
		hidden = false;
		if (state[17] != 3) {
			int tx = GameState.player.posX;
			int ty = GameState.player.posY;
			state[18] = headingMask;
			if (headingMask == 0x404) {
				ty = GameState.player.posY + (140 << 8);
				state[8] = 0;
			} else if (headingMask == 0x900) {
				state[8] = 1;
				ty = GameState.player.posY + (-150 << 8);
			} else if (headingMask == 0x1092) {
				state[8] = 3;
				tx = GameState.player.posX + (140 << 8);
			} else if (headingMask == 0x2248) {
				state[8] = 2;
				tx = GameState.player.posX + (-140 << 8);
			}
			posX = tx;
			posY = ty;
		}
		if (state[17] == 3) {
			setMode(1);
		}
	}

	/**
	 * Zone checks against the player's rounded pixel, using a strict inside test on the rectangle
	 * at the actor's position sized state[1] by state[2]; state[0] 1 enables a zone. Each zone
	 * stores 1 when the player was outside on the last check and 0 when inside, so entering means
	 * inside now with a stored 1.
	 */
	static void updateTrigger(Actor lb) {
		if (lb.type == 52) {
			Actor trigger = lb;
			if (lb.state[0] == 1) {
				int px = (GameState.player.posX + (GameState.fixedOne >> 1)) >> 8;
				int py = (GameState.player.posY + (GameState.fixedOne >> 1)) >> 8;
				int tx0 = (trigger.posX + (GameState.fixedOne >> 1)) >> 8;
				int ty0 = (trigger.posY + (GameState.fixedOne >> 1)) >> 8;
				int tx1 = tx0 + trigger.state[1];
				int ty1 = ty0 + trigger.state[2];
				boolean inside = py > ty0 && ty1 > py && px > tx0 && tx1 > px;
				boolean wasInside = trigger.state[4] == 1;
				// Type 52 fires state[3] on entry: outside stores 1, then inside fires and stores
				// 0, and staying inside fires nothing more. A player already inside at load does
				// not fire, since the flag starts at 0.
				if (wasInside && inside && trigger.state[3] >= 0) {
					ScriptEngine.dispatchEvent(trigger.state[3]);
				}
				trigger.state[4] = inside ? 0 : 1;
			}
			return;
		}
		if (lb.type == 53) {
			Actor lb1 = lb;
			// Type 53 is a one-shot timer: while armed (state[4] 1) state[8] counts down, and at
			// zero script state[6] starts once.
			if (lb.state[4] == 1 && lb1.state[8] >= 0) {
				lb1.state[8] -= GameState.deltaTime;
				if (lb1.state[8] <= 0) {
					lb1.state[8] = -1;
					lb1.state[4] = 0;
					if (lb1.state[6] >= 0) {
						ScriptEngine.startScript(lb1.state[6]);
					}
				}
			}
			return;
		}
		if (lb.type == 55) {
			Actor lb1 = lb;
			if (lb.state[0] == 1) {
				int px = (GameState.player.posX + (GameState.fixedOne >> 1)) >> 8;
				int py = (GameState.player.posY + (GameState.fixedOne >> 1)) >> 8;
				int tx0 = (lb1.posX + (GameState.fixedOne >> 1)) >> 8;
				int ty0 = (lb1.posY + (GameState.fixedOne >> 1)) >> 8;
				int tx1 = tx0 + lb1.state[1];
				int ty1 = ty0 + lb1.state[2];
				boolean inside = py > ty0 && ty1 > py && px > tx0 && tx1 > px;
				// Type 55 changes scene on entry with the values in state[4], state[5], state[6]
				// and state[9].
				if (lb1.state[3] == 1 && inside) {
					ScriptEngine.changeScene(lb1.state[4], lb1.state[5], lb1.state[6], lb1.state[9]);
				}
				lb1.state[3] = inside ? 0 : 1;
			}
			return;
		}
		if (lb.type == 56) {
			Actor lb1 = lb;
			if (lb.state[0] == 1) {
				int px = (GameState.player.posX + (GameState.fixedOne >> 1)) >> 8;
				int py = (GameState.player.posY + (GameState.fixedOne >> 1)) >> 8;
				int tx0 = (lb1.posX + (GameState.fixedOne >> 1)) >> 8;
				int ty0 = (lb1.posY + (GameState.fixedOne >> 1)) >> 8;
				int tx1 = tx0 + lb1.state[1];
				int ty1 = ty0 + lb1.state[2];
				boolean inside = py > ty0 && ty1 > py && px > tx0 && tx1 > px;
				boolean wasInside = lb1.state[3] == 1;
				// Type 56 exposes state[4] as pendingAction while the player is inside and resets
				// it to -1 on the check where the player leaves.
				if (inside) {
					pendingAction = lb1.state[4];
				} else if (!wasInside) {
					pendingAction = -1;
				}
				lb1.state[3] = inside ? 0 : 1;
			}
			return;
		}
		if (lb.type == 61) {
			Actor lb1 = lb;
			if (lb.state[0] == 1) {
				int px = (GameState.player.posX + (GameState.fixedOne >> 1)) >> 8;
				int py = (GameState.player.posY + (GameState.fixedOne >> 1)) >> 8;
				int tx0 = (lb1.posX + (GameState.fixedOne >> 1)) >> 8;
				int ty0 = (lb1.posY + (GameState.fixedOne >> 1)) >> 8;
				int tx1 = tx0 + lb1.state[1];
				int ty1 = ty0 + lb1.state[2];
				boolean inside;
				// Type 61 sets GameState.inTriggerZone and fires state[4] on every check with the
				// player inside when flag state[5] is set (flag 11 also accepts flag 5) or cheats
				// are on.
				if (inside = py > ty0 && ty1 > py && px > tx0 && tx1 > px) {
					GameState.inTriggerZone = true;
					if (GameLogic.hasFlag(lb1.state[5]) || lb1.state[5] == 11 && GameLogic.hasFlag(5) || GameLogic.isCheatEnabled()) {
						ScriptEngine.dispatchEvent(lb1.state[4]);
					}
				}
				lb1.state[3] = inside ? 0 : 1;
			}
			return;
		}
		if (lb.type == 63) {
			Actor lb1 = lb;
			if (lb.state[0] == 1) {
				int px = (GameState.player.posX + (GameState.fixedOne >> 1)) >> 8;
				int py = (GameState.player.posY + (GameState.fixedOne >> 1)) >> 8;
				int tx0 = (lb1.posX + (GameState.fixedOne >> 1)) >> 8;
				int ty0 = (lb1.posY + (GameState.fixedOne >> 1)) >> 8;
				int tx1 = tx0 + lb1.state[1];
				int ty1 = ty0 + lb1.state[2];
				boolean inside = py > ty0 && ty1 > py && px > tx0 && tx1 > px;
				boolean wasInside = lb1.state[3] == 1;
				Actor target = null;
				if (lb1.state[5] >= 0) {
					target = SpriteQueue.findByKey(lb1.state[5]);
				}
				// Type 63 shows or hides the actor keyed by state[5]: while the player is inside
				// it is hidden unless state[4] is 1, and on the check where the player leaves the
				// opposite applies.
				if (target != null) {
					if (inside) {
						if (lb1.state[4] != 1) {
							target.hidden = true;
						} else {
							target.hidden = false;
						}
					} else if (!inside && !wasInside) {
						if (lb1.state[4] == 1) {
							target.hidden = true;
						} else {
							target.hidden = false;
						}
					}
				}
				lb1.state[3] = inside ? 0 : 1;
			}
			return;
		}
	}

	static void markFlag4(Actor lb) {
		lb.state[4] = 1;
	}

	static void clearFlag8(Actor lb) {
		lb.state[8] = -1;
	}

	/**
	 * Arms a timer zone with state[8] set to state[5] times 1000.
	 */
	static void armTimer(Actor lb) {
		lb.state[4] = 1;
		lb.state[8] = lb.state[5] * 1000;
	}

	/**
	 * True when the player is no more than 20 pixels outside the rectangle at this actor sized
	 * state[1] by state[2], on both axes.
	 */
	public final boolean isNearPlayer() {
		if (posX - GameState.player.posX > 20 << 8 || GameState.player.posX - (posX + (state[1] << 8)) > 20 << 8) {
			return false;
		}
		if (posY - GameState.player.posY > 20 << 8 || GameState.player.posY - (posY + (state[2] << 8)) > 20 << 8) {
			return false;
		}
		return true;
	}

	static void markHidden(Actor lb) {
		lb.state[3] = 1;
	}

	/**
	 * Copies a 70-by-70 window of the map centred on the start tile, so the start lands on window
	 * cell (35, 35); cells off the map or outside the array become 1. With start (40, 30), column
	 * 0 is map x 5. pathCellX/Y, and targetCellX/Y only when the goal lies inside the window, are
	 * set to window coordinates.
	 */
	public static byte[] buildPathMap(byte[] map, int startX, int startY, int goalX, int goalY) {
		byte[] out = new byte[4900];
		int mapW = Sprite2.layerSizes[0][2];
		int mapH = Sprite2.layerSizes[0][3];
		for (int col = 0; col < 70; col++) {
			for (int row = 0; row < 70; row++) {
				int tx = startX - 35 + col;
				int ty;
				if ((((ty = startY - 35 + row) * mapW + tx) > -1) && ((ty * mapW + tx) < map.length)
						&& (tx > -1) && (ty > -1) && (tx < mapW) && (ty < mapH)) {
					out[row * 70 + col] = map[ty * mapW + tx];
				} else {
					out[row * 70 + col] = 1;
				}
				if (tx == startX && ty == startY) {
					pathCellX = col;
					pathCellY = row;
				}
				if (tx == goalX && ty == goalY) {
					targetCellX = col;
					targetCellY = row;
				}
			}
		}
		return out;
	}

	/**
	 * Builds an actor from a spec array, inserts it into the layer and returns it. spec[0] to
	 * spec[3] are type, id and pixel x and y (stored shifted by 8); later entries fill a state
	 * array whose size and layout depend on type, and unknown types become -1.
	 */
	public static Actor create(int layer, int[] data) {
		Actor actor = new Actor();
		int[] spec = data;
		Actor made = actor;
		Actor made2 = actor;
		actor.type = spec[0];
		made2.id = spec[1];
		made2.posX = spec[2] << 8;
		made2.posY = spec[3] << 8;
		made2.resourceId = -1;
		made2.subType = -1;
		switch (made2.type) {
			case -14:
				break;
			case -13:
				viewMargin = new int[4];
				break;
			// Layer-origin markers keep raw coordinates without the shift and set the origin of
			// layer 2, 1 or 0 from them.
			case -12:
				made2.posX = spec[2];
				made2.posY = spec[3];
				made2.depth = spec[4];
				Sprite2.setLayerOrigin(2, made2.posX, made2.posY);
				break;
			case -11:
				made2.posX = spec[2];
				made2.posY = spec[3];
				made2.depth = spec[4];
				Sprite2.setLayerOrigin(1, made2.posX, made2.posY);
				break;
			case -10:
				made2.posX = spec[2];
				made2.posY = spec[3];
				made2.depth = spec[4];
				Sprite2.setLayerOrigin(0, made2.posX, made2.posY);
				break;
			case 1:
				made2.state = new int[20];
				made2.depth = 100;
				made2.frameKind = 1;
				made2.hidden = false;
				// The lane in state[1] is 1 only for spec[5] 1; subType and state[2] both come
				// from spec[6].
				made2.state[1] = spec[5] == 1 ? 1 : 0;
				made2.state[4] = spec[7];
				made2.state[2] = spec[6];
				made2.subType = spec[6];
				made2.resourceId = spec[4];
				SpriteQueue.updateInputState(made2);
				made2.state[19] = 0;
				made2.state[8] = 0;
				made2.state[9] = 0;
				made2.state[18] = -1;
				made2.children = new Actor[10];
				break;
			case 2: {
				made2.state = new int[44];
				made2.state[13] = 0;
				int[] slots;
				int slotIndex;
				int slotValue;
				// Lane state[1] for type 2: resource 0 maps spec[6] values 0, 13, 16 and 19 to 0,
				// 1, 4 and 5, other even values to 2 and odd to 3; resource 1 maps 0 to 0, even to
				// 1 and odd to 2; other resources keep 0.
				if (spec[4] == 0) {
					if (spec[6] == 0) {
						slots = made2.state;
						slotIndex = 1;
						slotValue = 0;
						slots[slotIndex] = slotValue;
					} else if (spec[6] == 13) {
						slots = made2.state;
						slotIndex = 1;
						slotValue = 1;
						slots[slotIndex] = slotValue;
					} else if (spec[6] == 16) {
						slots = made2.state;
						slotIndex = 1;
						slotValue = 4;
						slots[slotIndex] = slotValue;
					} else if (spec[6] == 19) {
						slots = made2.state;
						slotIndex = 1;
						slotValue = 5;
						slots[slotIndex] = slotValue;
					} else {
						made2.state[1] = spec[6] % 2 == 0 ? 2 : 3;
					}
				} else if (spec[4] == 1) {
					if (spec[6] == 0) {
						slots = made2.state;
						slotIndex = 1;
						slotValue = 0;
					} else {
						slots = made2.state;
						slotIndex = 1;
						slotValue = spec[6] % 2 == 0 ? 1 : 2;
					}
					slots[slotIndex] = slotValue;
				}
				made2.state[2] = spec[7];
				made2.state[3] = spec[8];
				made2.state[0] = spec[5];
				made2.state[4] = spec[13];
				made2.state[43] = spec[4];
				made2.resourceId = spec[4];
				SpriteQueue.updateInputState(made2);
				made2.state[5] = spec[12];
				made2.state[6] = spec[9];
				made2.state[8] = spec[10];
				made2.state[15] = spec[11];
				made2.state[21] = spec[14];
				made2.state[25] = spec[15];
				made2.state[26] = spec[16];
				made2.state[27] = spec[17];
				made2.state[28] = spec[18];
				made2.state[29] = spec[19];
				made2.state[38] = spec[20];
				made2.state[39] = spec[21];
				// state[23] 117 is the threshold updateFacing checks, state[41] -1 leaves
				// animations free, and state[25] above 0 starts the actor hidden.
				made2.state[23] = 117;
				made2.state[40] = spec[22];
				made2.state[41] = -1;
				made2.state[34] = -1;
				made2.state[31] = -1;
				made2.state[32] = -1;
				made2.state[33] = -1;
				made2.frameKind = made2.state[0];
				made2.subType = made2.state[2];
				made2.state[12] = made2.state[0] % 4;
				made2.depth = 100;
				if (made2.state[25] > 0) {
					made2.hidden = true;
				} else {
					made2.hidden = false;
				}
				made2.state[18] = -1;
			}
			break;
			case 6:
				// Resource 25 is rewritten to 13 in the caller's spec array as well.
				if (spec[5] == 25) {
					spec[5] = 13;
				}
				made2.resourceId = spec[5];
				made2.depth = spec[8];
				made2.hidden = spec[4] == 0 ? true : false;
				made2.state = new int[8];
				made2.state[0] = spec[6];
				made2.state[1] = spec[7];
				// Ids above 10000 add 10000 to state[2].
				made2.state[2] = spec[9] + (made2.id > 10000 ? 10000 : 0);
				made2.state[3] = spec[10];
				made2.state[4] = spec[11];
				made2.state[5] = spec[13];
				made2.state[7] = spec[15];
				// state[7] 1 or depth above 100 forces state[5] to 1, the dynamic path of the
				// type-6 draw.
				if (made2.state[7] == 1) {
					made2.state[5] = 1;
				}
				if (made2.depth > 100) {
					made2.state[5] = 1;
				}
				// posY moves by state[4] while drawing subtracts it again, so ordering uses the
				// shifted point and the picture stays put: spec y 100 with state[4] 20 sorts at
				// 120 and draws at 100.
				made2.posY += made2.state[4] << 8;
				made2.state[6] = spec[14];
				// Palette state[6] is forced to 1 for resources 5 and 6 with characterIndex 3 or
				// 4, for 17 and 20 when aliveCount is 27, and for 13 without paletteFlag.
				if ((made2.resourceId == 5 || made2.resourceId == 6) && (GameState.characterIndex == 3 || GameState.characterIndex == 4)) {
					made2.state[6] = 1;
				}
				if ((made2.resourceId == 17 || made2.resourceId == 20) && GameState.aliveCount == 27) {
					made2.state[6] = 1;
				}
				if (!GameState.paletteFlag && made2.resourceId == 13) {
					made2.state[6] = 1;
				}
				break;
			case 7:
				if (spec[5] == 25) {
					spec[5] = 13;
				}
				made2.depth = spec[8];
				made2.resourceId = spec[5];
				made2.frameKind = spec[6];
				made2.hidden = spec[4] == 0 ? true : false;
				made2.state = new int[8];
				made2.state[0] = spec[7];
				made2.state[2] = spec[10] + (made2.id > 10000 ? 10000 : 0);
				made2.state[3] = spec[11];
				made2.state[1] = spec[9] + 10000;
				made2.state[4] = spec[12];
				made2.state[6] = spec[14];
				if ((made2.resourceId == 5 || made2.resourceId == 6) && (GameState.characterIndex == 3 || GameState.characterIndex == 4)) {
					made2.state[6] = 1;
				}
				if (!GameState.paletteFlag && made2.resourceId == 13) {
					made2.state[6] = 1;
				}
				made2.posY += made2.state[4] << 8;
				break;
			case 9:
				made2.state = new int[1];
				made2.state[0] = spec[4];
				made2.depth = 0;
				break;
			case 10:
				made2.state = new int[36];
				made2.state[9] = 0;
				made2.state[1] = spec[6];
				made2.state[2] = spec[7];
				made2.frameKind = spec[5];
				made2.resourceId = spec[4];
				SpriteQueue.updateInputState(made2);
				made2.state[3] = spec[8];
				made2.state[11] = spec[9];
				made2.state[16] = 117;
				made2.frameKind = spec[5];
				made2.state[14] = 1;
				// Direction state[8] starts as frameKind modulo 4, and state[16] 117 is the speed
				// factor mode 2 would use.
				made2.state[8] = made2.frameKind % 4;
				made2.depth = 100;
				break;
			case 20:
				made2.state = new int[2];
				made2.state[1] = spec[5];
				made2.state[0] = spec[4];
				break;
			case 21:
				made2.state = new int[21];
				made2.state[0] = spec[4];
				made2.state[1] = spec[5];
				made2.state[2] = spec[6];
				made2.state[3] = spec[7];
				made2.state[4] = spec[8];
				made2.state[5] = spec[9];
				made2.state[6] = spec[10];
				made2.state[7] = spec[11];
				made2.state[8] = spec[12];
				made2.state[9] = spec[13];
				made2.state[10] = spec[14];
				made2.state[11] = spec[15];
				made2.state[12] = spec[16];
				made2.state[13] = spec[17];
				made2.state[14] = spec[18];
				made2.state[15] = spec[19];
				made2.state[16] = spec[20];
				made2.state[17] = spec[21];
				made2.state[18] = spec[22];
				made2.state[19] = spec[23];
				made2.state[20] = spec[24];
				break;
			case 23:
				made2.state = new int[13];
				made2.state[0] = spec[4];
				made2.state[1] = spec[5];
				made2.state[2] = spec[6];
				made2.state[3] = spec[7];
				made2.state[4] = spec[8];
				made2.state[5] = spec[9];
				made2.state[6] = spec[10];
				made2.state[7] = spec[11];
				made2.state[8] = spec[12];
				made2.state[9] = spec[13];
				made2.state[10] = spec[14];
				made2.state[11] = spec[15];
				made2.state[12] = spec[16];
				break;
			case 24:
				made2.state = new int[5];
				made2.state[0] = spec[4];
				made2.state[1] = spec[5];
				made2.state[2] = spec[6];
				made2.state[3] = spec[7];
				made2.state[4] = spec[8];
				break;
			case 25:
				made2.depth = 100;
				made2.state = new int[6];
				made2.state[0] = spec[4];
				made2.state[1] = spec[5];
				made2.state[2] = spec[6];
				made2.state[3] = spec[7];
				made2.hidden = false;
				// fadeStep and bossFlag are static, so creating any type-25 actor sets them for
				// everything.
				fadeStep = 150;
				bossFlag = true;
				break;
			case 44:
				menuSlots[0] = spec[4];
				menuSlots[1] = spec[5];
				menuSlots[2] = spec[6];
				menuSlots[3] = spec[7];
				menuSlots[4] = spec[8];
				menuSlots[5] = spec[9];
				menuSlots[6] = spec[10];
				menuSlots[7] = spec[11];
				break;
			case 51:
				// Type 51 keeps the spec array itself as its state and reads its position from it
				// unshifted.
				made2.state = spec;
				made2.posX = made2.state[2];
				made2.posY = made2.state[3];
				break;
			case 52:
			case 53:
				made2.state = new int[5];
				made2.state[0] = spec[4];
				made2.state[1] = spec[5];
				made2.state[2] = spec[6];
				made2.state[3] = spec[7];
				break;
			case 55:
				made2.state = new int[10];
				made2.state[0] = spec[4];
				made2.state[1] = spec[5];
				made2.state[2] = spec[6];
				made2.state[4] = spec[7];
				made2.state[5] = spec[8];
				made2.state[6] = spec[9];
				made2.state[7] = spec[10];
				made2.state[8] = spec[11];
				made2.state[9] = spec[12];
				break;
			case 56:
				made2.state = new int[5];
				made2.state[0] = spec[4];
				made2.state[1] = spec[5];
				made2.state[2] = spec[6];
				made2.state[4] = spec[7];
				break;
			case 58:
				made2.state = new int[11];
				made2.state[0] = spec[4];
				made2.state[1] = spec[5];
				made2.state[2] = spec[6];
				made2.state[3] = spec[7];
				made2.state[4] = spec[8];
				made2.state[5] = spec[9];
				made2.state[6] = spec[10];
				made2.state[7] = spec[11];
				made2.state[8] = spec[12];
				made2.state[9] = spec[13];
				made2.state[10] = spec[14];
				break;
			case 59:
				made2.state = new int[4];
				made2.state[0] = spec[4];
				made2.state[1] = spec[5];
				made2.state[2] = spec[6];
				made2.state[3] = spec[7];
				break;
			case 61:
				made2.state = new int[7];
				made2.state[0] = spec[4];
				made2.state[1] = spec[5];
				made2.state[2] = spec[6];
				made2.state[4] = spec[7];
				made2.state[5] = spec[8];
				made2.state[6] = spec[9];
				break;
			case 62:
				made2.state = new int[6];
				made2.state[0] = spec[4];
				made2.state[1] = spec[5];
				made2.state[2] = spec[6];
				made2.state[4] = spec[7];
				made2.state[5] = spec[8];
				break;
			case 63:
				made2.state = new int[6];
				made2.state[0] = spec[4];
				made2.state[1] = spec[5];
				made2.state[2] = spec[6];
				made2.state[4] = spec[7];
				made2.state[5] = spec[8];
				break;
			case 64:
				made2.state = new int[5];
				made2.state[2] = spec[5];
				made2.state[1] = spec[4];
				made2.state[3] = spec[6];
				made2.state[0] = 0;
				break;
			default:
				made2.type = -1;
				break;
		}
		// Records which resources the level uses: types 6 and 7 set buttonEnabled (22 also enables
		// 23); types 1, 2 and 10 set buttonPressed, mark visited for resource and lane, and set a
		// buttonHover entry (8 for type 10, state[2] below 10 for the others, type 2 also
		// requiring it non-negative).
		if (made2.resourceId > -1) {
			if (made2.type != 1 && made2.type != 2 && made2.type != 10) {
				if (made2.type == 6 || made2.type == 7) {
					GameState.buttonEnabled[made2.resourceId] = true;
					if (made2.resourceId == 22) {
						GameState.buttonEnabled[23] = true;
					}
				}
			} else {
				GameState.buttonPressed[made2.resourceId] = true;
				if (made2.type == 2) {
					visited[made2.resourceId][made2.state[1]] = true;
				} else if (made2.type == 1) {
					visited[made2.resourceId][made2.state[1]] = true;
				} else if (made2.type == 10) {
					visited[made2.resourceId][made2.state[1]] = true;
				}
				if (made2.type == 10) {
					GameState.buttonHover[8] = true;
				} else if (made2.type == 2 && made2.state[2] < 10 && made2.state[2] >= 0) {
					GameState.buttonHover[made2.state[2]] = true;
				} else if (made2.type == 1 && made2.state[2] < 10) {
					GameState.buttonHover[made2.state[2]] = true;
				}
			}
		}
		// Flag bit 1 is set on every new actor before it is inserted in sortKey order into the
		// requested layer.
		made2.flags |= 1;
		SpriteQueue.insertSorted(made, layer);
		return made;
	}
}
