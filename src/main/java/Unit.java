/**
 * Runs every script-placed game object through one class. Each instance sits in one of seven
 * doubly linked layer lists, kept in ascending sortKeyValue order. The type code read by setup
 * picks how updateLogic moves the unit, how preRender and updateRender draw it, and what its data
 * array holds. updateAll, renderAll (which runs preRender) and processAll (drawing plus
 * dirty-rectangle collection) each walk the layers from 0 to 6, and reorderLayer re-sorts units
 * whose flags bit 1 was set by movement. The type 1 unit feeds input through stepAi, dispatch,
 * chooseAnim and moveAlong, which share static state such as mode, dirFlags, prevFlags and
 * animFrame. Type 2 and type 10 units walk scripted routes through setState/updateState and
 * setAction/updateMode, a type -13 unit drives the camera, and resetTables must run before spawn
 * because setup writes into blockGrid.
 */
final class Unit {
    /**
     * Marks which pairs of class (kind, 0..6) and palette code (data[1], 0..29) setup has seen. It
     * stays null until resetTables allocates it, so setting up a type 1, 2 or 10 unit needs
     * resetTables to have run first.
     */
    static boolean[][] blockGrid = (boolean[][]) null;

    /**
     * Each type 1 update lowers this by Game.frameTime and holds it at zero, so it cannot go
     * negative.
     */
    static int cooldown = 0;
    /**
     * Milliseconds of holding the facing direction in stepAi mode 3. Once it passes 150, stepAi
     * switches context (to 2 or 1) and restarts it from 0.
     */
    static int attackTimer = 0;
    static int idleTimer = 0;

    static int targetCount = 0;
    /**
     * Shared by every type 25 unit. While the player is within the 40 pixel box and chasing is
     * set, it drains from 150 toward 0. Once chasing is clear it refills toward 150, which gives
     * the toggle hysteresis.
     */
    static int chaseMeter;
    /**
     * Turns false when chaseMeter drains to 0 and true again when it refills past 150. Both
     * setting up a type 25 unit and the player leaving the 40 pixel box reset it to true.
     */
    static boolean chasing;
    /**
     * recordHit adds one each time a type 10 unit's animation finishes in action 8. At 2 or more
     * it changes what recordHit does for data[34] values 8 and 10 to 12. It is static, so every
     * unit shares the count.
     */
    public static int kills;
    /**
     * Set true when the walker controlled under Game.playerControl (id equal to playerFocus)
     * reaches its goal, and when walkToMarker arrives. This class only ever sets it to true.
     */
    static boolean attackPending = false;
    /**
     * Id of the type 2 unit whose data[29] or data[6] cue useTarget last played. Every other
     * outcome of using a type 2 target leaves it at -1.
     */
    static int lastTargetId;
    Sprite overlay;
    static int frameCount;
    static int turn;
    /**
     * At -1, scanTargets keeps the nearest eligible type 2 unit in slot 3. Any other value means
     * only the unit with this id may fill that slot.
     */
    public static int focusId = -1;
    /**
     * Each type 25 update clears this before it positions its sprite. updateRender draws nothing
     * for a type 25 unit while it is set.
     */
    public static boolean dirty;
    /**
     * While true, updateLogic does not advance this unit's sprite timer.
     */
    boolean hidden;
    /**
     * Column into actionTable and frameTable. setKindFlags derives it from kind: 1 for kind 1, 2
     * for kind 2 and 0 for any other kind.
     */
    public int facing;

    /**
     * Head of each of the seven layer lists. Because insertUnit keeps each list ascending by
     * sortKeyValue, a walk from the head meets lower keys first. processLayer therefore draws low
     * keys first, and findById searches layers 0 to 6 in this order.
     */
    static Unit[] unitLists = new Unit[7];
    /**
     * Screen rectangles {x1, y1, x2, y2} that addDirtyRect records while processLayer draws one
     * layer. rectCount says how many of the 50 rows are filled.
     */
    static int[][] dirtyRects = new int[50][4];
    /**
     * Reset to 0 at the start of each processLayer pass while Game.collectRects is set, so dirty
     * rectangles only carry over within one layer.
     */
    static int rectCount;
    /**
     * Counter used by nextId, which decrements it before each probe. The first id handed out is
     * therefore -100000 when no unit already uses it.
     */
    public static int nextFreeId = -99999;
    /**
     * Current player action context, last set by dispatch. Values handled here are 0 idle, 1
     * walking, 3, 4, 6 (walking to a marker) and 7 (pulled toward targetX/targetY). stepAi,
     * chooseAnim, moveAlong and tryStepFor all branch on it.
     */
    static int mode = 0;
    /**
     * Player facing as a bit group: 1028 is up (moves lower Y), 2304 is down, 4242 is left and
     * 8776 is right. 3332 is the union of the two vertical groups and 13018 the union of the
     * horizontal ones. It starts facing down.
     */
    static int dirFlags = 2304;
    /**
     * Copy of dirFlags that dispatch takes when it changes to any mode other than 3. In mode 3 it
     * therefore keeps the earlier direction while dirFlags follows input, and moveAlong uses it
     * for the sideways part of that move.
     */
    static int prevFlags = 0;
    /**
     * Player speed fed to moveAlong. dispatch raises it in mode 1 up to scale(4)/32, lowers it
     * toward 0 in modes 3 and 4, and zeroes it in modes 0 and 7. walkToMarker restarts it at 98
     * whenever it is 0 or less.
     */
    static int animFrame = 0;
    /**
     * Percentage that stepAi applies to speedScale in modes 1 and 3 when the value is 0 or more.
     * checkTarget sets it from a zone's data[4] and puts it back to -1 once the player has left
     * that zone.
     */
    static int overrideDir = -1;
    /**
     * Grows by frameTime while stepAi mode 1 keeps the same direction. It is set to 1000 when a
     * mode 4 animation finishes.
     */
    static int stamina;

    /**
     * Milliseconds spent walking one way in stepAi mode 1. Turning, releasing input and dispatch
     * in modes 0, 3, 4, 6 and 7 all reset it to 0.
     */
    static int stateTimer;
    static int spinTimer;
    /**
     * Highest slot index among the active, slot-mapped units that scanTargets examined this frame,
     * whether or not they were stored. useTarget compares it with the slot it is handling to
     * decide whether that target must be faced.
     */
    static int maxClass;
    /**
     * Set when tryStep or tryMoveX nudges or snaps the player along a wall corner. It is cleared
     * at the start of those calls when their reset argument is true.
     */
    static boolean wallHit;
    /**
     * moveAlong sets this when the current tile forces a diagonal slide. While it is set, tryStep
     * does not start its side-step around a head-on obstacle.
     */
    static boolean blocked;
    /**
     * When true, the idle pose chosen by chooseAnim in mode 0 comes from row 181 onward instead of
     * the plain rows.
     */
    static boolean bonusAvailable;

    /**
     * Ten candidate slots indexed by slotForType. scanTargets rebuilds them each frame for the
     * type 1 unit and useTarget reads them in slot order.
     */
    public Unit[] targets;
    /**
     * Side that tryStep keeps sliding toward around an obstacle. For vertical moves 3 is left and
     * 4 is right; for horizontal moves 1 is up and 2 is down; 0 means no slide. stepAi mode 1
     * resets it when input is released.
     */
    public static int pathMode;
    /**
     * Pixel distance of the collision probes ahead of and beside the player in tryStep, tryMoveX
     * and moveAlong.
     */
    public static int stepSize = 6;
    /**
     * Cue that useTarget last played. A repeat use that finds the same cue clears this instead of
     * replaying, so consecutive uses alternate between playing and clearing.
     */
    static int queuedItem = -1;
    /**
     * Path ids (data[15]) claimed by type 2 walkers entering state 4, with -1 marking a free
     * entry. A walker whose own path id is listed yields in state 5 until the id is removed.
     */
    public static int[] slots = {
        -1, -1, -1, -1, -1
    };
    /**
     * Id of the walker steered while Game.playerControl is set. The type 1 update also accepts -2
     * here, meaning it runs regardless of focus.
     */
    public static int playerFocus;

    /**
     * Index of the next path node to head for. chase sets it to pathCount - 1 after each search
     * and lowers it toward 0 as nodes are reached.
     */
    public int pathIndex;
    /**
     * Start tile [x, y] of the last path search.
     */
    public int[] pathX;
    /**
     * Goal tile [x, y] of the last search. If pathY[0] is -1, chase searches again even when the
     * goal has not changed.
     */
    public int[] pathY;
    public int pathOffset;
    public int pathCount;
    /**
     * When null, chase stops using path search and walks straight toward the goal tile.
     */
    public PathFinder pathFinder;
    /**
     * Unit the camera (type -13) follows. setParent and setTarget change it.
     */
    public Unit parent = null;
    /**
     * Camera motion mode: 0 eases from startX/startY to the parent over duration, and 1 follows
     * the parent directly with sway decay.
     */
    public int moveMode;
    /**
     * Camera sway in pixels. In moveMode 1, clampCamera eases it toward 0 and subtracts it from
     * the position.
     */
    public int swayX;
    public int swayY;
    /**
     * Only acts in moveMode 1, and only when the camera follows Game.player and the value lies
     * outside -5000..5000; it then adds a vertical shift derived from the value.
     */
    public int swayAngle;
    /**
     * Pixel offset that clampCamera removes before clampToCamera and adds back afterwards, so the
     * area clamp sees the unshifted camera position.
     */
    public int offsetX;
    public int offsetY;

    /**
     * Allocated when a type -13 unit is set up. Until then setClipRect has nothing to write into,
     * and clampToCamera reads entries 1 to 3 of it.
     */
    static int[] clipRect = null;

    /*--- Motion Easing ---*/
    public int elapsed;
    /**
     * Length in ms of the setTarget ease. clampCamera stretches it while the ease is within 250 ms
     * of its end.
     */
    public int duration;
    /**
     * Pixel position the camera ease starts from, captured by setTarget.
     */
    public int startX;
    public int startY;

    /*--- Action Table ---*/
    public static final short[][] actionTable = {
        { 0, 22, 0 }, { 1, 23, 1 }, { 1, 23, 1 }, { 2, 24, 2 }, { 0, 145, 145 }, { 1, 145, 145 }, { 1, 145, 145 }, { 2, 145, 145 }, { 0, 22, 145 }, { 1, 23, 145 }, { 1, 23, 145}, { 2, 24, 145 }, { 9, 28, 3 }, { 10, 29, 6 }, { 11, 30, 4 }, { 12, 31, 5 },
        { 13, 36, 145 }, { 14, 37, 145 }, { 14, 37, 145 }, { 15, 38, 145 }, { 16, 39, 145 }, { 17, 40, 145 }, { 17, 40, 145 }, { 18, 41, 145 }, { 19, 44, 145 }, { 20, 43, 145 }, { 20, 43, 145 }, { 21, 44, 145 }, { 22, 47, 145 }, { 23, 46, 145 }, { 23, 46, 145 },
        { 24, 47, 145 }, { 25, 119, 145 }, { 25, 120, 145 }, { 26, 48, 145 }, { 27, 49, 145 }, { 28, 50, 145 }, { 28, 50, 145 }, { 29, 51, 145 }, { 30, 52, 145 }, { 31, 53, 145 }, { 32, 54, 145 }, { 33, 55, 145 }, { 34, 145, 145 }, { 35, 56, 3 }, { 36, 57, 6 }, 
        { 37, 58, 4 }, { 38, 59, 5 }, { 39, 64, 3 }, { 40, 65, 6 }, { 41, 66, 4 }, { 42, 67, 5 }, { 145, 145, 145 }, { 44, 145, 145 }, { 45, 145, 145 }, { 46, 81, 145 }, { 47, 85, 145}, { 48, 89, 145 }, { 49, 93, 145 }, { 145, 82, 145 }, { 145, 86, 145 }, { 145, 90, 145 }, { 145, 94, 145 }, { 50, 83, 145 }, { 51, 87, 145 }, { 52, 91, 145 }, 
        { 53, 95, 145 }, { 54, 84, 145 }, { 55, 88, 145 }, { 56, 92, 145 }, { 57, 96, 145 }, { 145, 42, 145 }, { 59, 43, 145 }, { 59, 43, 145}, { 60, 44, 145 }, { 145, 145, 145 }, { 145, 145, 145 }, { 145, 145, 145 }, { 145, 145, 145 }, { 65, 111, 145 }, { 66, 113, 145 }, { 83, 114, 145 }, { 68, 145, 145 }, { 69, 145, 145 }, { 70, 145, 145}, { 71, 145, 145 }, 
        { 72, 145, 145 }, { 73, 145, 145 }, { 74, 145, 145 }, { 75, 145, 145 }, { 76, 145, 145 }, { 77, 145, 145 }, { 78, 145, 145 }, { 79, 145, 145 }, { 145, 145, 145 }, { 145, 145, 145 }, { 145, 145, 145 }, { 83, 114, 145 }, { 145, 145, 145 }, { 145, 145, 145 }, { 145, 145, 145 }, { 145, 145, 145 }, { 145, 145, 145}, { 145, 145, 145 }, { 145, 145, 145 },
        { 145, 145, 145 }, { 145, 145, 145 }, { 145, 145, 145 }, { 145, 9, 145 }, { 145, 6, 145 }, { 145, 0, 145 }, { 145, 3, 145 }, { 145, 10, 145 }, { 145, 7, 145 }, { 145, 1, 145 }, { 145, 4, 145 }, { 145, 11, 145 }, { 145, 8, 145 }, { 145, 2, 145 }, { 145, 5, 145 }, { 145, 15, 145 }, { 145, 14, 145 }, { 145, 12, 145 }, { 145, 13, 145 }, { 145, 32, 145 },
        { 145, 33, 145 }, { 145, 34, 145 }, { 145, 35, 145 }, { 145, 108, 145 }, { 145, 145, 145 }, { 145, 145, 145 }, { 145, 145, 145 }, { 145, 145, 8 }, { 145, 145, 7 }, { 175, 164, 145 }, { 167, 145, 145 }, { 168, 145, 145}, { 171, 145, 145 }, { 170, 145, 145 }, { 169, 145, 145 }, { 172, 145, 145 }, { 173, 145, 145 }, { 174, 145, 145 }, { 177, 165, 145 }, { 178, 145, 145 }, { 179, 145, 145 }, { 179, 145, 145 }, { 180, 145, 145 }, { 183, 145, 145 }, { 181, 145, 145 }, { 181, 145, 145 }, { 182, 145, 145 }, { 186, 145, 145}, { 184, 145, 145 }, { 184, 145, 145 }, { 185, 145, 145 }, { 145, 145, 9 }, { 145, 145, 10 }, { 145, 145, 11 }, { 188, 145, 145 }, { 187, 145, 145 }, { 145, 108, 145 }, { 145, 166, 145 }, { 145, 109, 145 }, { 145, 60, 145 }, { 145, 61, 145 }, { 145, 62, 145 }, { 145, 63, 145 }, { 191, 145, 145}, { 191, 145, 145 }, { 192, 145, 145 }, { 192, 145, 145 }, { 193, 145, 145 }, { 193, 145, 145 }, { 145, 16, 145 }, { 145, 17, 145 }, { 145, 16, 145 }, { 145, 17, 145 }, { 145, 18, 145 }, { 145, 19, 145 }, { 145, 18, 145}, { 145, 19, 145 }, { 145, 20, 145 }, { 145, 21, 145 }, { 145, 20, 145 }, { 145, 21, 145 }, { 145, 106, 145 }, { 145, 107, 145 }, { 145, 72, 145 }, { 145, 71, 145 }, { 145, 74, 145 }, { 145, 73, 145 }, { 145, 76, 145 }, { 145, 75, 145}, { 145, 78, 145 }, { 145, 77, 145 }, { 145, 80, 145 }, { 145, 79, 145 }, { 145, 122, 145}, { 145, 121, 145 }, { 145, 118, 145 }, { 145, 117, 145 }, { 145, 115, 145 }, { 145, 116, 145 }, { 176, 145, 145 }, { 2, 145, 145 }, { 2, 145, 145}, { 2, 145, 145 }, { 1, 145, 145 }, { 1, 145, 145 }, { 1, 145, 145 }, { 202, 145, 145 }, { 203, 145, 145 }, { 200, 145, 145 }, { 201, 145, 145 }, { 145, 101, 145 }, { 145, 102, 145}, { 145, 103, 145 }, { 145, 104, 145 }, { 145, 97, 145 }, { 145, 98, 145 }, { 145, 99, 145 }, { 145, 100, 145 }, { 145, 127, 145 }, { 145, 126, 145 }, { 206, 145, 145 }, { 208, 145, 145}, { 207, 128, 145 }, { 145, 145, 145 }, { 145, 145, 145 }, { 209, 145, 145 }, { 210, 145, 145 }, { 211, 145, 145 }, { 212, 145, 145 }, { 213, 145, 145}, { 214, 145, 145 }, { 216, 145, 145 }, { 215, 145, 145 }, { 218, 145, 145 }, { 217, 145, 145 }, { 220, 145, 145 }, { 219, 145, 145 }, { 221, 145, 145 }, { 145, 143, 145}, { 145, 129, 145 }, { 145, 130, 145 }, { 145, 144, 145 }, { 145, 145, 145 }, { 145, 131, 145 }, { 145, 132, 145 }, { 145, 133, 145 }, { 145, 134, 145 }, { 227, 149, 145}, { 227, 148, 145 }, { 232, 152, 145 }, { 233, 153, 145 }, { 234, 154, 145 }, { 235, 155, 145 }, { 230, 151, 145 }, { 229, 150, 145 }, { 145, 137, 145 }, { 145, 138, 145}, { 145, 139, 145 }, { 145, 140, 145 }, { 145, 156, 145 }, { 236, 145, 145 }, { 237, 145, 145 }, { 238, 145, 145 }, { 225, 146, 145 }, { 226, 147, 145 }, { 239, 145, 145}, { 240, 145, 145 }, { 243, 145, 145 }, { 241, 145, 145 }, { 242, 145, 145 }, { 244, 145, 145 }, { 67, 112, 145 }, { 231, 145, 145 }, { 245, 157, 145}, { 246, 158, 145 }, { 247, 159, 145 }, { 204, 124, 145 }, { 205, 125, 145 }, { 145, 121, 145 }, { 145, 122, 145 }, { 145, 123, 145 }, { 249, 175, 145}, { 250, 176, 145 }, { 251, 177, 145 }, { 145, 160, 145 }, { 145, 161, 145 }, { 145, 162, 145 }, { 145, 163, 145 }, { 252, 145, 145 }
    };

    /**
     * Animation table for type 10 units, with two entries per row selected by facing. setAction
     * and moveTowardPlayer pick the row as a base plus the direction index data[8] (0..3): base 0
     * for actions 1 and 2, 6 for action 6, 24 for actions 0 and 9, and 32 for action 4.
     */
    public static final short[][] frameTable = {
        { 6, 28 }, { 5, 29 }, { 3, 30 }, { 4, 31 }, { 9, 145 }, { 12, 145 }, { 15, 10 }, { 15, 7 }, { 14, 1 }, { 15, 4 }, { 8, 145 }, { 11, 145 }, { 0, 68 }, { 0, 69 }, { 0, 69 }, { 0, 70 }, { 0, 42 }, { 0, 43 }, { 0, 43 }, { 0, 44 }, { 0, 45 }, { 0, 46 }, { 0, 46 }, { 0, 47 }, { 0, 16 }, { 1, 17}, { 0, 16 }, { 1, 17 }, { 0, 56 }, { 0, 57 }, { 0, 58 }, { 0, 59}, { 17, 145 }, { 18, 145 }, { 17, 145 }, { 18, 145 }, { 0, 123 }, { 0, 121 }, { 0, 121 }, { 0, 122 }, { 0, 118 }, { 0, 117 }, { 0, 115}, { 0, 116 }, { 22, 145 }, { 23, 145 }, { 24, 145 }, { 25, 145 }
    };
    /**
     * Shared by all type 10 walkers. moveTowardPlayer sets it when a step is blocked and the goal
     * lies straight ahead; while it is set, the walker moves diagonally until it reaches a free
     * tile, which clears it.
     */
    public static boolean detour = false;
    /**
     * Pixel point copied from the type 62 zone the player stands in, via inZone. patrol charges
     * the player toward it instead of toward the player's own position.
     */
    public static int bonusX = 0;
    public static int bonusY = 0;
    /**
     * Direction bits from flagForCode(Game.getFlagsA()), or 0 when that returns -1. stepAi reads
     * them as movement input.
     */
    static int lastFlagsA;
    static int lastFlagsB;
    /**
     * Percent applied to the player's step in moveAlong. stepAi sets it to 110 on every call
     * before any overrideDir scaling, so overrideDir 50 gives 110 * 50 / 100 = 55.
     */
    public static int speedScale = 100;
    /**
     * Milliseconds that stepAi mode 7 sets to 500 when a charge animation ends. The type 1 update
     * counts it down. While it is above 0, the type 1 sprite advances only on odd Game.frameCount
     * (a blink) and patrol will not start a new charge.
     */
    public static int freezeTimer;
    /**
     * True while stepAi mode 7 pulls the player toward targetX/targetY. Reaching the target or
     * hitting a blocked tile clears it.
     */
    public static boolean charging;
    /**
     * Fixed-point destination of the mode 7 pull, set by patrol.
     */
    public static int targetX;
    public static int targetY;
    public static int reloadTimer;
    public static int hits = 0;
    /**
     * Links within unitLists[layer]; both are null when the unit is not in any list.
     */
    Unit next;
    Unit prev;
    /**
     * Layer this unit is linked into, or -1 when it is unlinked.
     */
    int layer = -1;
    /**
     * Script type code that selects behaviour in every per-type switch. -1 marks a code setup did
     * not recognise, and updateLogic unlinks such a unit on its first update.
     */
    int type;
    /**
     * World position in fixed point (Game.scale of pixels; Game.toInt converts back). Types -12 to
     * -10 and 51 keep raw script values here instead.
     */
    int posX;
    int posY;
    /**
     * Most significant part of sortKeyValue, so it outranks position when ordering a layer.
     */
    int priority;
    /**
     * Position seen on the previous update. A difference from posX/posY makes updateLogic request
     * a re-sort.
     */
    int lastX;
    int lastY;
    /**
     * Row into actionTable for types 1 and 2, whose column is facing. For type 7 it is the
     * animation index itself.
     */
    int animSet;
    int id;
    /**
     * Sheet index: classSheets for types 1, 2 and 10, unitSheets for types 6 and 7. It is -1 for
     * types that never set it, and setup registers assets only when it is above -1.
     */
    int kind;
    int subKind;
    /**
     * Inactive units are not drawn. Type 2 and 10 units also skip their second moveUnit call, and
     * type 7 units stop advancing their sprite.
     */
    boolean inactive;
    int screenX;
    int screenY;
    /**
     * Key cached by insertUnit. Comparisons during insertion and reposition recompute sortKeyValue
     * rather than read this cache.
     */
    int sortKey;
    /**
     * Bit 1 asks reorderLayer to re-sort this unit. Bit 4 marks the pre-pass draw of a type 6 prop
     * in processLayer.
     */
    int flags;
    /**
     * Per-type parameter array whose layout setup fixes from the script record; type 51 keeps the
     * script array itself.
     */
    int[] data;
    Sprite sprite;
    /**
     * Shared scratch rectangle {x1, y1, x2, y2} in screen pixels. Every render and isOnScreen call
     * overwrites it, so it is only valid until the next such call.
     */
    static int[] hitRect = new int[4];
    /**
     * updateShake moves shakeValue toward this value.
     */
    static int shakeTarget;
    static int shakeValue;
    /**
     * updateZoom derives its goal from this value, compressing targets outside 30..70.
     */
    static int zoomTarget;
    static int zoom;
    /**
     * Upper clamp for zoom while it is rising.
     */
    static int zoomMax;
    static int zoomPad;
    static int zoomBase;
    /**
     * Ids of the units taking part in a fade, -1 when none. updateRender advances the fade and
     * calls Game.refresh for these units, and draws them even when they are culled or inactive.
     */
    static int fadeFrom;
    static int fadeTo;
    /**
     * -1 means no fade. Above 200000 a fade in is running, and between 100000 and 200000 a fade
     * out; in both cases the excess over the base counts down in ms.
     */
    static int fadeTimer;
    /**
     * Divisor that turns the remaining fade time into a 0..255 alpha.
     */
    static int fadeDuration;
    static int fadeStart;
    /**
     * Eight values that a type 44 unit copies from its script record during setup.
     */
    static int[] config = new int[8];

    /*--- Allocate sprite sheet arrays ---*/
    public static void initLists() {
        // Allocates fresh sheet tables for units (28), classes (7) and effects (14). extraSheets
        // is kept when it already exists, so extra sheets loaded earlier survive.
        Game.unitSheets = new SpriteSheet[28];
        Game.classSheets = new SpriteSheet[7];
        if (Game.extraSheets == null) {
            Game.extraSheets = new SpriteSheet[10];
        }
        Game.effectSheets = new SpriteSheet[14];
    }

    /**
     * Does the same work as initLists and also clears the unit-sheet loaded flags and drops extra
     * sheets 8 and 9. It allocates blockGrid as 7 classes by 30 codes, which setup of types 1, 2
     * and 10 writes into.
     */
    static void resetTables() {
        Game.unitLoaded  = new boolean[28];
        Game.classSheets          = new SpriteSheet[7];
        if (Game.extraSheets      == null) Game.extraSheets       = new SpriteSheet[10];
        Game.extraSheets[8]       = null;
        Game.extraSheets[9]       = null;
        blockGrid = new boolean[7][30];
        Game.unitSheets        = new SpriteSheet[28];
        Game.effectSheets         = new SpriteSheet[14];
    }

    /*--- Map a class and palette code to a sprite frame offset ---*/
    private static int mapTypeCode(int kind, int code) {
        // Maps a palette code to a sheet frame offset for class 0 and class 1; codes missing from
        // the switch, and every other class, give 0. For example, kind 0 with code 9 gives 4,
        // while kind 1 with code 9 gives 0.
        if (kind == 0) {
            switch (code) {
            case 5:     return 2; 
            case 6:     return 1;
            case 2:     return 5;
            case 15:    return 5;
            case 7: case 8: return 3;
            case 9: case 10: return 4;
            case 11: case 12: return 1;
            case 13:    return 3;
            case 14:    return 1;
            case 17:    return 6;
            case 18:    return 7;
            }
        }
        if (kind == 1) {
            switch (code) {
            case 2:  return 1;
            case 3:  return 2;
            case 4:  return 3;
            case 5:  return 1;
            case 6:  return 3;
            case 7:  return 4;
            case 8:  return 4;
            case 15: return 5;
            case 19: case 20: return 7;
            }
        }
        return 0;
    }

    /*--- Main update loop (per frame) ---*/
    static void updateAll() {
        // Runs updateLayer over layers 0 to 6, in that order.
        for (int i = 0; i < 7; i++) updateLayer(i);
    }

    /**
     * Runs the preRender pass over layers 0 to 6. The sprites it creates are the ones processAll
     * later draws.
     */
    static void renderAll() {
        for (int i = 0; i < 7; i++) renderLayer(i);
    }

    /**
     * Does no drawing itself: preRender computes screen positions, builds missing sprites and
     * links walkers to their paths. unit.next is read after the call.
     */
    private static void renderLayer(int layerIndex) {
        /* Pre-render: load sprites, set anims for spawned units */
        Unit unit = unitLists[layerIndex];
        while (unit != null) {
            unit.preRender();
            unit = unit.next;
        }
    }

    /**
     * Advances logic for one layer, first skipping culled types whose sprite is off view.
     */
    private static void updateLayer(int layerIndex) {
        Unit unit = unitLists[layerIndex];
        Unit nextUnit = null;
        while (unit != null) {
            // next is saved before updateLogic because that call can unlink this unit (type -1, a
            // finished type 70 mover) or move it to another layer (type 25), which clears its
            // links.
            nextUnit = unit.next;
            // Only these types are culled: if isOnScreen fails after their screen position is
            // refreshed, their logic does not run this frame.
            if (unit.type == 6 || unit.type == 2 || unit.type == 7 || unit.type == -14 || unit.type == 24 || unit.type == 20) {
                unit.computeScreen();
                if (!unit.isOnScreen()) {
                    unit = nextUnit;
                    continue;
                }
            }
            unit.updateLogic();
            unit = nextUnit;
        }
    }

    /**
     * Runs processLayer over layers 0 to 6, so higher layers draw over lower ones.
     */
    static void processAll() {
        for (int i = 0; i < 7; i++) processLayer(i);
    }

    /**
     * Draws one layer. When Game.collectRects is set, a pre-pass first draws static props and
     * resets the dirty-rectangle list.
     */
    private static void processLayer(int layerIndex) {
        Unit unit = unitLists[layerIndex];
        if (Game.collectRects) {
            rectCount = 0;
            while (unit != null) {
                // A type -10 scroll unit refreshes every sprite of the current screen before the
                // props are drawn.
                if (unit.type == -10) {
                    for (int i = 0; i < Game.screenCounts[Game.screenIndex]; i++) Sprite.refreshSprite(i);
                }
                // Type 6 props with data[5] == 0 are drawn here with flags bit 4 set, which
                // selects updateRender's plain frame draw and makes isOnScreen pass. The bit is
                // cleared straight after, so the main pass takes the redraw path for them.
                if (unit.type == 6 && unit.data[5] == 0) {
                    unit.flags |= 4;
                    unit.updateRender();
                    unit.flags &= ~4;
                }
                unit = unit.next;
            }
        }
        // Main pass in list order. Lower sort keys draw first, so their dirty rectangles already
        // exist when later props in this layer test against them.
        for (Unit current = unitLists[layerIndex]; current != null; current = current.next) {
            // A type -11 scroll unit refreshes every sprite of the current screen before it draws.
            if (current.type == -11) {
                for (int i = 0; i < Game.screenCounts[Game.screenIndex]; i++) Sprite.refreshSprite(i);
            }
            current.updateRender();
        }
    }
    /*--- Clear all layers but 4, 5 and 6 ---*/
    static void clearAllLayers() {
        // Layers 4, 5 and 6 survive; onChoice moves units into layer 5, and queueEntry looks up
        // queued entries in layer 6.
        for (int i = 0; i < 7; i++) {
            if (i != 4 && i != 5 && i != 6) clearLayer(i);
        }
    }

    /**
     * Each unlink moves the list head on to the next unit, so the loop ends once the layer is
     * empty.
     */
    static void clearLayer(int layerIndex) {
        while (unitLists[layerIndex] != null) unitLists[layerIndex].unlink();
    }

    /**
     * Sets layer and caches sortKey, then walks from the head past every unit whose key is
     * strictly smaller. A unit whose key equals an existing one therefore goes in front of it. The
     * unit must not already be linked, because its old neighbours are not updated.
     */
    static void insertUnit(Unit unit, int layerIndex) {
        unit.layer   = layerIndex;
        unit.sortKey = unit.sortKeyValue();
        Unit prev = null;
        Unit next = unitLists[layerIndex];
        while (next != null && unit.sortKey > next.sortKeyValue()) {
            prev = next;
            next = next.next;
        }
        unit.prev = prev;
        unit.next = next;
        if (prev == null) unitLists[layerIndex] = unit;
        else               prev.next = unit;
        if (next != null) next.prev = unit;
    }

    /**
     * Re-sorts only units with flags bit 1 set and clears that bit. Setup and movement in
     * updateLogic, chase and moveTowardPlayer set it. unit.next is read after reposition, so the
     * walk continues from the unit's new place in the list.
     */
    static void reorderLayer(int layerIndex) {
        Unit unit = unitLists[layerIndex];
        while (unit != null) {
            if ((unit.flags & 1) != 0) {
                reposition(unit);
                unit.flags &= ~1;
            }
            unit = unit.next;
        }
    }

    /**
     * Moves a unit only when it is out of order with a neighbour, by unlinking it and reinserting
     * it into the same layer. Units already in order keep their place, which keeps equal-key order
     * stable.
     */
    static void reposition(Unit unit) {
        if ((unit.next != null && unit.sortKeyValue() > unit.next.sortKeyValue())
            || (unit.prev != null && unit.sortKeyValue() < unit.prev.sortKeyValue())) {
            int savedLayer = unit.layer;
            unit.unlink();
            insertUnit(unit, savedLayer);
        }
    }

    /**
     * Removes the unit from its layer, moving the head when the unit was first. The unit must be
     * linked: with layer -1 the head update would index outside unitLists.
     */
    final void unlink() {
        if (prev != null) prev.next = next;
        else                unitLists[layer] = next;
        if (next != null) next.prev = prev;
        layer = -1;
        next = null;
        prev = null;
    }

    /**
     * -2 is an alias for Game.player and is answered without a search. Otherwise layers 0 to 6 are
     * scanned in order and the first unit with that id is returned, or null when none matches.
     */
    static Unit findById(int id) {
        if (id == -2) return Game.player;
        for (int i = 0; i < 7; i++) {
            Unit u;
            if ((u = findInLayer(id, i)) != null) return u;
        }
        return null;
    }

    /**
     * Same lookup restricted to one layer, with the same -2 alias.
     */
    static Unit findInLayer(int id, int layerIndex) {
        if (id == -2) return Game.player;
        Unit unit = unitLists[layerIndex];
        while (unit != null) {
            if (unit.id == id) return unit;
            unit = unit.next;
        }
        return null;
    }

    /**
     * Fills a fresh unit from a script record laid out as {type, id, x, y, ...}; entries from
     * index 4 on mean different things per type. Coordinates go through Game.scale except for
     * types -12 to -10 and 51, which keep raw values. Unknown types become -1.
     */
    private void setup(int[] scriptData) {
        type = scriptData[0];
        id   = scriptData[1];
        posX = Game.scale(scriptData[2]);
        posY = Game.scale(scriptData[3]);
        // kind and subKind stay -1 for types that do not set them, which keeps those types out of
        // the asset registration at the end.
        kind = -1;
        subKind = -1;
        switch (type) {
        case -14: break;
        // A type -13 unit allocates the shared clipRect that setClipRect and clampToCamera use.
        case -13: clipRect = new int[4];
            break;
        // Scroll-layer types keep raw coordinates and immediately position their background layer:
        // 2 for -12, 1 for -11 and 0 for -10.
        case -12:
            posX     = scriptData[2];
            posY     = scriptData[3];
            priority = scriptData[4];
            Sprite.scrollLayer(2, posX, posY);
            break;
        case -11:
            posX     = scriptData[2];
            posY     = scriptData[3];
            priority = scriptData[4];
            Sprite.scrollLayer(1, posX, posY);
            break;
        case -10:
            posX     = scriptData[2];
            posY     = scriptData[3];
            priority = scriptData[4];
            Sprite.scrollLayer(0, posX, posY);
            break;
        // Type 1 holds 20 data entries. data[1] is the palette flag, 1 only when scriptData[5] is
        // 1, and data[2] copies subKind.
        case 1:
            data = new int[20];
            priority       = 100;
            animSet        = 1;
            inactive = false;
            data[1]  = (scriptData[5] == 1) ? 1 : 0;
            data[4]  = scriptData[7];
            data[2]  = scriptData[6];
            subKind  = scriptData[6];
            kind     = scriptData[4];
            setKindFlags();
            // data[18] of -1 keeps chooseAnim working: it returns early whenever the player's
            // data[18] is anything else.
            data[19] = 0;
            data[8]  = 0;
            data[9]  = 0;
            data[18] = -1;
            // Ten slots, matching the slot range scanTargets and useTarget walk.
            targets = new Unit[10];
            break;
        case 2:
            data = new int[44];
            data[13] = 0;
            // data[1] is the palette code derived from scriptData[6]. For kind 0: 0 gives 0, 13
            // gives 1, 16 gives 4, 19 gives 5, other even codes give 2 and odd codes give 3 (8
            // gives 2, 7 gives 3). Kind 1 maps 0 to 0, even codes to 1 and odd codes to 2; other
            // kinds keep 0.
            if (scriptData[4] == 0) {
                switch (scriptData[6]) {
                case 0:
                    data[1] = 0;
                    break;
                case 13:
                    data[1] = 1;
                    break;
                case 16:
                    data[1] = 4;
                    break;
                case 19:
                    data[1] = 5;
                    break;
                default:
                    data[1] = scriptData[6] % 2 == 0 ? 2 : 3;
                    break;
                }
            } else if (scriptData[4] == 1) {
                switch (scriptData[6]) {
                case 0:
                    data[1] = 0;
                    break;
                default:
                    data[1] = scriptData[6] % 2 == 0 ? 1 : 2;
                    break;
                }
            }
            // Script fields copied into data. Among them: data[0] is the actionTable row, data[5]
            // and data[6] are the event and cue used when talked to, and data[15] is the linked
            // path unit. data[21] switches path search, data[25] ties visibility to the player's
            // data[8], data[28] and data[29] are the alternative event and cue, and data[40]
            // overrides the frame offset.
            data[2]  = scriptData[7];
            data[3]  = scriptData[8];
            data[0]  = scriptData[5];
            data[4]  = scriptData[13];
            data[43] = scriptData[4];
            kind     = scriptData[4];
            setKindFlags();
            data[5]  = scriptData[12];
            data[6]  = scriptData[9];
            data[8]  = scriptData[10];
            data[15] = scriptData[11];
            data[21] = scriptData[14];
            data[25] = scriptData[15];
            data[26] = scriptData[16];
            data[27] = scriptData[17];
            data[28] = scriptData[18];
            data[29] = scriptData[19];
            data[38] = scriptData[20];
            data[39] = scriptData[21];
            // data[23] is the state 2 speed; updateAnim switches to the faster row set only when
            // it is 90 or more.
            data[23] = 90;
            data[40] = scriptData[22];
            // -1 in data[41] lets queueAnim change animations, and -1 in data[34] means the unit
            // is not attached to another unit. data[31] to data[33] also start at -1.
            data[41] = -1;
            data[34] = -1;
            data[31] = -1;
            data[32] = -1;
            data[33] = -1;
            animSet       = data[0];
            subKind = data[2];
            // Start direction index data[12] (chase uses 0 up, 1 down, 2 right, 3 left), taken as
            // data[0] % 4, so row 13 gives 1.
            data[12]  = data[0] % 4;
            priority = 100;
            // A positive data[25] starts the unit hidden; updateState then shows it only while the
            // player's data[8] is positive.
            if (data[25] > 0) inactive = true;
            else inactive = false;
            data[18] = -1;
            break;
        case 6:
            // Script kind 25 is remapped to 13, and the change is written back into the caller's
            // scriptData array.
            if (scriptData[5] == 25) scriptData[5] = 13;
            kind = scriptData[5];
            priority = scriptData[8];
            // A zero in scriptData[4] makes the prop inactive, which blocks drawing and stops
            // preRender from calling Game.setUnitLayer.
            inactive = (scriptData[4] == 0);
            data = new int[8];
            data[0]  = scriptData[6];
            data[1]  = scriptData[7];
            // Ids above 10000 add 10000 to the cue in data[2]. For ids of 10000 and up,
            // scanTargets and useTarget count data[2] as set only when it exceeds 10000.
            data[2]  = scriptData[9] + (id > 10000 ? 10000 : 0);
            data[3]  = scriptData[10];
            data[4]  = scriptData[11];
            data[5]  = scriptData[13];
            data[7]  = scriptData[15];
            // data[5] == 0 puts the prop in processLayer's pre-pass. data[7] == 1 or a priority
            // above 100 forces 1, so such props draw in the main pass and record their own dirty
            // rectangle.
            if (data[7] == 1) {
                data[5]      = 1;
            }
            if (priority > 100) data[5] = 1;
            // posY moves down by data[4] while drawing subtracts data[4] from screenY. The sort
            // key therefore uses the shifted position, but the prop appears where the script
            // placed it.
            posY += Game.scale(data[4]);
            data[6] = scriptData[14];
            // data[6] is the sheet frame offset; screens 3 and 4 force 1 for kinds 5 and 6, level
            // 27 forces it for kinds 17 and 20, and a missing switch forces it for kind 13.
            if ((kind == 5 || kind == 6) && (Game.screenIndex == 3 || Game.screenIndex == 4))        data[6] = 1;
            if ((kind == 17 || kind == 20) && Game.levelId == 27)    data[6] = 1;
            if (!Game.hasSwitch && kind == 13) data[6] = 1;
            break;
        // Type 7 mirrors type 6, but keeps an animation index in animSet and adds 10000 to
        // data[1].
        case 7:
            if (scriptData[5] == 25) scriptData[5] = 13;
            priority = scriptData[8];
            kind = scriptData[5];
            animSet = scriptData[6];
            inactive = (scriptData[4] == 0);
            data = new int[8];
            data[0] = scriptData[7];
            data[2] = scriptData[10] + (id > 10000 ? 10000 : 0);
            data[3] = scriptData[11];
            data[1] = scriptData[9] + 10000;
            data[4] = scriptData[12];
            data[6] = scriptData[14];
            if ((kind == 5 || kind == 6) && (Game.screenIndex == 3 || Game.screenIndex == 4)) {
                data[6] = 1;
            }
            if (!Game.hasSwitch && kind == 13) {
                data[6] = 1;
            }
            posY += Game.scale(data[4]);
            break;
        // Type 9 keeps one value and priority 0, so it sorts ahead of higher-priority units at the
        // same spot.
        case 9: 
            data = new int[1];
            data[0] = scriptData[4];
            priority = 0;
            break;
        // Type 10 holds 36 data entries; data[11] is the linked path id and data[3] the start
        // direction code.
        case 10:
            data = new int[36];
            data[9]  = 0;
            data[1]  = scriptData[6];
            data[2]  = scriptData[7];
            animSet  = scriptData[5];
            kind     = scriptData[4];
            setKindFlags();
            data[3]  = scriptData[8];
            data[11] = scriptData[9];
            // data[16] is the action 2 speed; 48 equals the fixed speed of action 1.
            data[16]       = 48;
            animSet        = data[0];
            data[14] = 1;
            data[8]  = data[0] % 4;
            priority = 100;
            break;
        case 20:
            data = new int[2];
            data[1] = scriptData[5];
            data[0] = scriptData[4];
            break;
        // Type 21 path unit. data[0..15] holds up to four waypoints of four ints each (x, y,
        // actionTable row, wait ms), data[16] is a loop flag and data[17..20] are per-waypoint run
        // flags, as linkPair, setState and waitTurn read them.
        case 21:
            data = new int[21];
            data[0]  = scriptData[4];
            data[1]  = scriptData[5];
            data[2]  = scriptData[6];
            data[3]  = scriptData[7];
            data[4]  = scriptData[8];
            data[5]  = scriptData[9];
            data[6]  = scriptData[10];
            data[7]  = scriptData[11];
            data[8]  = scriptData[12];
            data[9]  = scriptData[13];
            data[10] = scriptData[14];
            data[11] = scriptData[15];
            data[12] = scriptData[16];
            data[13] = scriptData[17];
            data[14] = scriptData[18];
            data[15] = scriptData[19];
            data[16] = scriptData[20];
            data[17] = scriptData[21];
            data[18] = scriptData[22];
            data[19] = scriptData[23];
            data[20] = scriptData[24];
            break;
        // Thirteen values copied straight from the record.
        case 23:
            data = new int[13];
            data[0]  = scriptData[4];
            data[1]  = scriptData[5];
            data[2]  = scriptData[6];
            data[3]  = scriptData[7];
            data[4]  = scriptData[8];
            data[5]  = scriptData[9];
            data[6]  = scriptData[10];
            data[7]  = scriptData[11];
            data[8]  = scriptData[12];
            data[9]  = scriptData[13];
            data[10] = scriptData[14];
            data[11] = scriptData[15];
            data[12] = scriptData[16];
            break;
        // Five values copied straight from the record.
        case 24: 
            data = new int[5];
            data[0] = scriptData[4];
            data[1] = scriptData[5];
            data[2] = scriptData[6];
            data[3] = scriptData[7];
            data[4] = scriptData[8];
            break;
        // Type 25 resets the static chaseMeter and chasing, so setting up any such unit restarts
        // the toggle shared by all of them.
        case 25: 
            priority = 100;
            data     = new int[6];
            data[0]  = scriptData[4];
            data[1]  = scriptData[5];
            data[2]  = scriptData[6];
            data[3]  = scriptData[7];
            inactive = false;
            chaseMeter         = 150;
            chasing         = true;
            break;
        // Type 44 only fills the static config array; the unit itself gets no data array.
        case 44: 
            config[0] = scriptData[4];
            config[1] = scriptData[5];
            config[2] = scriptData[6];
            config[3] = scriptData[7];
            config[4] = scriptData[8];
            config[5] = scriptData[9];
            config[6] = scriptData[10];
            config[7] = scriptData[11];
            break;
        // Type 51 keeps a reference to the script array itself and raw coordinates. updateRender
        // draws it when data[4], which is scriptData[4], is 1.
        case 51: 
            data = scriptData;
            posX = data[2];
            posY = data[3];
            break;
        // Zone records: data[0] enables the player test, and data[1] and data[2] are the zone's
        // pixel width and height from posX/posY. data[3] is a cue for type 52, and data[4] starts
        // at 0.
        case 52: 
        case 53:
            data = new int[5];
            data[0] = scriptData[4];
            data[1] = scriptData[5];
            data[2] = scriptData[6];
            data[3] = scriptData[7];
            break;
        // Zone that calls Game.enterZone with data[4], data[5], data[6] and data[9] when the
        // player enters it while armed (data[3] == 1).
        case 55:
            data = new int[10];
            data[0] = scriptData[4];
            data[1] = scriptData[5];
            data[2] = scriptData[6];
            data[4] = scriptData[7];
            data[5] = scriptData[8];
            data[6] = scriptData[9];
            data[7] = scriptData[10];
            data[8] = scriptData[11];
            data[9] = scriptData[12];
            break;
        // Zone whose data[4] becomes overrideDir while the player is inside it.
        case 56: 
            data = new int[5];
            data[0] = scriptData[4];
            data[1] = scriptData[5];
            data[2] = scriptData[6];
            data[4] = scriptData[7];
            break;
        case 58:
            data = new int[11];
            data[0]  = scriptData[4];
            data[1]  = scriptData[5];
            data[2]  = scriptData[6];
            data[3]  = scriptData[7];
            data[4]  = scriptData[8];
            data[5]  = scriptData[9];
            data[6]  = scriptData[10];
            data[7]  = scriptData[11];
            data[8]  = scriptData[12];
            data[9]  = scriptData[13];
            data[10] = scriptData[14];
            break;
        // Tiled area: data[0] enables it, data[1] and data[2] are its width and height, and
        // data[3] must be non-zero for it to draw.
        case 59:
            data = new int[4];
            data[0] = scriptData[4];
            data[1] = scriptData[5];
            data[2] = scriptData[6];
            data[3] = scriptData[7];
            break;
        // Key zone: data[4] is the cue played when the key numbered in data[5] is held.
        case 61:
            data = new int[7];
            data[0] = scriptData[4];
            data[1] = scriptData[5];
            data[2] = scriptData[6];
            data[4] = scriptData[7];
            data[5] = scriptData[8];
            data[6] = scriptData[9];
            break;
        // Bonus zone: data[4] and data[5] are the pixel point inZone copies into bonusX and
        // bonusY.
        case 62:
            data = new int[6];
            data[0] = scriptData[4];
            data[1] = scriptData[5];
            data[2] = scriptData[6];
            data[4] = scriptData[7];
            data[5] = scriptData[8];
            break;
        // Toggle zone: data[4] chooses which way the linked unit data[5] is switched on entry.
        case 63:
            data = new int[6];
            data[0] = scriptData[4];
            data[1] = scriptData[5];
            data[2] = scriptData[6];
            data[4] = scriptData[7];
            data[5] = scriptData[8];
            break;
        case 64:
            data = new int[5];
            data[2] = scriptData[5];
            data[1] = scriptData[4];
            data[3] = scriptData[6];
            data[0] = 0;
            break;
        // Unrecognised codes become -1, and updateLogic unlinks those units on their first update.
        default:
            type = -1;
        }
        // Registers what the unit needs loaded: its class and palette code (data[1] must be 0..29
        // for blockGrid) and an extra sheet, or a unit sheet for types 6 and 7.
        if (kind > -1) {
            if (type == 1 || type == 2 || type == 10) {
                Game.classLoaded[kind] = true;
                if (type == 2) {
                    blockGrid[kind][data[1]] = true;
                } else if (type == 1) {
                    blockGrid[kind][data[1]] = true;
                } else if (type == 10) {
                    blockGrid[kind][data[1]] = true;
                }
                if (type == 10) {
                    Game.extraLoaded[8] = true;
                } else if (type == 2 && data[2] < 10 && data[2] >= 0) {
                    Game.extraLoaded[data[2]] = true;
                } else if (type == 1 && data[2] < 10) {
                    Game.extraLoaded[data[2]] = true;
                }
            } else if (type == 6 || type == 7) {
                Game.unitLoaded[kind] = true;
                // Kind 22 also needs sheet 23 marked as loaded.
                if (kind == 22) {
                    Game.unitLoaded[23] = true;
                }
            }
        }
        // Requests a re-sort on the next reorderLayer; insertUnit has already placed the unit by
        // its initial key.
        flags |= 1;
    }
    /**
     * Derives the facing column from kind: 1 for kind 1, 2 for kind 2, 0 otherwise.
     */
    public final void setKindFlags() {
        if (kind == 1) facing = 1;
        else if (kind == 2) facing = 2;
        else facing = 0;
    }

    /*--- Per-frame logic dispatch ---*/
    private void updateLogic() {
        // Game.frozen stops all unit logic, sprite timers included.
        if (Game.frozen) return;
        // Types 1 and 2 call sprite.update without a null check, so their sprite must already
        // exist, which preRender ensures. Inactive type 7 units and hidden units keep their frame.
        if ((type != 7 || inactive == false) && hidden == false) {
            if (type == 1 || type == 2) {
                sprite.update(Game.frameTime);
            } else if (sprite != null) {
                sprite.update(Game.frameTime);
            }
        }
        // Any movement since the last update sets flags bit 1, because isLocked as shown returns
        // false.
        if (lastX != posX || lastY != posY) {
            if (!isLocked()) flags |= 1;
        }
        lastX = posX;
        lastY = posY;
        switch (type) {
        // The camera unit calls onDeath while Game.ready is false and skips the rest of its
        // update.
        case -13: 
            if (Game.ready == false) {
                onDeath();
                return;
            }
            break;
        case -12:
            return;
        case -11: 
            return;
        case -10: 
            return;
        // Unrecognised script types remove themselves on their first update.
        case -1:
            unlink();
            return;
        case 1: 
            // freezeTimer is static, so each type 1 update shortens it for all units.
            if (freezeTimer > 0) freezeTimer -= Game.frameTime;
            cooldown -= Game.frameTime;
            if (cooldown > 0) cooldown = cooldown;
            else cooldown = 0;
            // Input runs only when no effect pause is on, the phase allows it, gameState and
            // lockState are 0, and focus rules permit.
            if (Game.pauseFx) return;
            if (Game.phase != 0 && !Game.playerControl) return;
            if (Game.gameState != 0) return;
            if (Game.lockState != 0) return;
            // Under Game.playerControl this runs only when playerFocus is this unit's id or -2.
            if ((Game.playerControl && playerFocus != id && playerFocus != -2)) return;
            // scanTargets must refill targets before stepAi, because stepAi mode 0 passes them to
            // useTarget when a use button is pressed.
            scanTargets(this);
            stepAi(this);
            return;
        case 2:
            // moveUnit is called with 1 before the state update and, for active units while
            // gameState is 0, with 0 after it.
            if (Game.gameState == 0) Game.moveUnit(this, 1);
            // While attached (data[34] not -1), the unit copies the other unit's position plus the
            // offsets data[35] and data[36] + data[37], and skips its state logic. updateRender
            // raises the sprite by data[37].
            if (data[34] != -1) {
                Unit unit;
                if ((unit = findById(data[34])) != null) {
                    posX = unit.posX + Game.scale(data[35]);
                    posY = unit.posY + Game.scale(data[36]) + Game.scale(data[37]);
                }
                return;
            }
            // The state update is skipped only in gameState 1, and only for the unit whose id is
            // Game.pendingId.
            if (Game.gameState != 1 || Game.pendingId != id) updateState();
            // Units that are inactive, not in gameState 0, or in data[24] mode 3 skip the second
            // moveUnit call.
            if (Game.gameState != 0 || inactive || data[24] == 3) break;
            Game.moveUnit(this, 0);
            return;
        case 9: 
            return;
        case 10:
            if (Game.gameState == 0) Game.moveUnit(this, 1);
            // Same pattern as type 2, but driven by updateMode, with action 4 (data[5] == 4)
            // skipping the second moveUnit call.
            if (Game.gameState != 1 || Game.pendingId != id) updateMode();
            if (Game.gameState != 0 || inactive || data[5] == 4) break;
            Game.moveUnit(this, 0);
            return;
        case 25: 
            // The marker hides outside play, without a camera entry, or when that entry's field 5
            // is 1. Game.useFocusPos overrides all of these.
            if (Game.gameState != 0) inactive = true;
            else if (Game.cameraIndex < 0) inactive = true;
            else if (Game.cameraData[Game.cameraIndex][5] == 1) inactive = true;
            else inactive = false;
            if (Game.useFocusPos) inactive = false;
            if (inactive) return;
            if (overlay != null) overlay.update(Game.frameTime);
            // Distances are in screen pixels, so "near" means within 40 pixels on both axes.
            int distX = screenX - Game.player.screenX;
            if (distX < 0) distX = -distX;
            int distY = screenY - Game.player.screenY;
            if (distY < 0) distY = -distY;
            // Near the player, chaseMeter drains from 150 and then refills, flipping chasing at
            // each end; at a frameTime of 50, each leg takes three or four frames.
            if (distX < 40 && distY < 40) {
                if (chasing) {
                    chaseMeter -= Game.frameTime;
                    if (chaseMeter < 0) {
                        chaseMeter = 0;
                        chasing = false;
                    }
                } else {
                    chaseMeter += Game.frameTime;
                    if (chaseMeter > 150) {
                        chaseMeter = 150;
                        chasing = true;
                    }
                }
            } else {
                chaseMeter = 150;
                chasing = true;
            }
            if (!Game.useFocusPos) {
                // Camera entry slots are checked in order, at field 2 for i = 0 and fields 6, 9,
                // 12 and 15 for i = 1..4. The first non-negative one supplies the position from
                // fields 18 + 2i and 19 + 2i; for example, i = 2 tests field 9 and reads fields 22
                // and 23.
                for (int i = 0; i < 5; i++) {
                    int cameraOffset = 2;
                    if (i > 0) cameraOffset = 6 + 3 * (i - 1);
                    if (Game.cameraData[Game.cameraIndex][cameraOffset] >= 0) {
                        posX = Game.scale(Game.cameraData[Game.cameraIndex][18 + (i << 1) + 0]);
                        posY = Game.scale(Game.cameraData[Game.cameraIndex][18 + (i << 1) + 1]);
                        break;
                    }
                }
            } else {
                posX = Game.focusX;
                posY = Game.focusY;
            }
            computeScreen();
            // Inside a screen band or within 150 pixels of the player, the marker shows animation
            // 21 and moves to layer 1.
            if ((screenX > 26 && screenX < 150 && screenY > 100 && screenY < 120) || distance(Game.toInt(Game.player.posX), Game.toInt(Game.player.posY), Game.toInt(posX), Game.toInt(posY)) <= 150) {
                sprite.setAnim(21, -1);
                if (layer != 1) {
                    unlink();
                    insertUnit(this, 1);
                }
            } else if (Game.player != null) {
                // Otherwise it picks one of animations 22 to 29 by which side of the view the
                // point lies on relative to the player, then pins the drawn position to the screen
                // edge area.
                if (screenX > 10 && screenX < 166) {
                    if (screenY < Game.player.screenY) sprite.setAnim(22, -1);
                    else sprite.setAnim(26, -1);
                } else if (screenY > 100 && screenY < 170) {
                    if (screenX > Game.player.screenX) sprite.setAnim(24, -1);
                    else sprite.setAnim(28, -1);
                } else if (screenX > Game.player.screenX) {
                    if (screenY < Game.player.screenY) sprite.setAnim(23, -1);
                    else sprite.setAnim(25, -1);
                } else {
                    if (screenY < Game.player.screenY) sprite.setAnim(29, -1);
                    else sprite.setAnim(27, -1);
                }
                // The drawn position is clamped to 10..166 horizontally and 100..170 vertically;
                // only screenX/screenY change, not posX/posY.
                if (screenX < 10) screenX = 10;
                else if (screenX > 166) screenX = 166;
                if (screenY < 100) screenY = 100;
                else if (screenY > 170) screenY = 170;
                // Near the left edge (x below 53) the bottom limit drops to 168.
                if (screenX < 53 && screenY > 168) screenY = 168;
                // Off-screen markers are kept in layer 2.
                if (layer != 2) {
                    unlink();
                    insertUnit(this, 2);
                }
            }
            dirty = false;
            sprite.setPos(screenX, screenY);
            return;
        // Type 70 mover. data[0] is the target unit id, data[1] and data[2] the destination,
        // data[3] the elapsed ms and data[4] the duration in ms. The unit's own posX/posY is the
        // start point.
        case 70: {
                Unit unit;
                if ((unit = findById(data[0])) == null) return;
                Game.setUnitActive(unit, false);
                // A zero duration teleports at once, which also avoids dividing by data[4].
                if (data[4] == 0) {
                    unit.posX = data[1];
                    unit.posY = data[2];
                    Game.setUnitActive(unit, true);
                    unlink();
                    return;
                }
                int[] out = new int[2];
                // Progress in thousandths, capped at 1000. For example, data[3] = 250 and data[4]
                // = 1000 give 250.
                int totalTime = data[3] * 1000;
                totalTime = Math.min(1000, totalTime / data[4]);
                Game.lerp(out, posX, posY, data[1], data[2], totalTime);
                unit.posX = out[0];
                unit.posY = out[1];
                Game.setUnitActive(unit, true);
                // The unit is removed only after elapsed passes the duration. The lerp on that
                // frame is capped at 1000, so the target ends exactly at the destination.
                if (data[3] > data[4]) {
                    unlink();
                    return;
                }
                data[3] += Game.frameTime;
                break;
            }
        default:
            break;
        }
    }

    /**
     * Returns false, so updateLogic treats every position change as needing a re-sort.
     */
    private static boolean isLocked() {
        return false;
    }

    /**
     * Calls clampCamera on Game.player2, not on this unit. The type -13 update calls it while
     * Game.ready is false.
     */
    public final static void onDeath() {
        Game.player2.clampCamera();
    }

    /*--- Per-frame render dispatch ---*/
    private void updateRender() {
        // The fade advances once for each participating unit that reaches updateRender.
        if (fadeFrom == id || fadeTo == id) updateFade();
        // These types have nothing to draw.
        if (type == 58 || type == -13 || type == 21 || type == 52 || type == 53 || type == 24 || type == 23 || type == 21 || type == 40 || type == -1 || type == 20) return;
        if (type != 25) computeScreen();
        // Scroll layers and fading units skip culling. Type 11 and 25 units skip the on-screen
        // test but still obey inactive.
        if (fadeFrom != id && fadeTo != id && type != -10 && type != -11 && type != -12) {
            if ((type != 11 && type != 25 && !isOnScreen()) || inactive) return;
        }
        switch (type) {
        case -12:
            // Background layer 2 draws only when Game.showFx is set.
            if (Game.showFx) Sprite.queueDraw(Game.canvas, 2);
            break;
        case -11: 
            Sprite.queueDraw(Game.canvas, 1);
            break;
        case -10: 
            // Game.stopMusic is called every time the type -10 layer draws.
            Game.stopMusic();
            Sprite.queueDraw(Game.canvas, 0);
            break;
        case 1: 
            // The sprite is created here if preRender has not already done it.
            if (sprite == null) {
                sprite = new Sprite(Game.classSheets[kind], screenX, screenY);
                setKindFlags();
                sprite.setAnim(actionTable[animSet][facing], -1);
            }
            if (sprite != null) {
                // The palette code is saved before the frame offset changes and written back to
                // the sheet after hitRect is built. Units of one class share a sheet, so each unit
                // sets its own palette before drawing.
                int palette = data[1];
                Game.setClip(0, 0, 176, 220);
                if ((this.kind == 0) || (this.kind == 1)) {
                    sprite.sheet.setFrameOffset(mapTypeCode(kind, data[1]));
                }
                sprite.setPos(screenX, screenY);
                SpriteSheet sheet = sprite.sheet;
                // frameStart gives the current animation's first slot, and frameIndex masked to
                // 0..255 gives the sheet frame whose box becomes hitRect in screen pixels.
                int fi = sheet.frameStart[sprite.anim] + sprite.frame; 
                int fc = sheet.frameIndex[fi] & 0xFF; 
                hitRect[0] = sheet.frameX(fc) + screenX;
                hitRect[1] = sheet.frameY(fc) + screenY;
                hitRect[2] = sheet.frameW(fc) + hitRect[0];
                hitRect[3] = sheet.frameH(fc) + hitRect[1];
                // The bottom edge is pulled in by one pixel.
                hitRect[3]--;
                Game.overlaps(hitRect, false);
                sprite.sheet.paletteIndex = palette;
                // blink while frozen
                if (freezeTimer <= 0 || Game.frameCount % 2 != 0) {
                    sprite.advance();
                }
                int hit = 0;
                // A rectangle that overlaps either Game.overlaps set grows by 17 pixels on every
                // side.
                if (Game.overlaps(hitRect, false) || Game.overlaps(hitRect, true)) {
                    hit = 1;
                }
                if (hit != 0) {
                    hitRect[0] -= 17;
                    hitRect[1] -= 17;
                    hitRect[2] += 17;
                    hitRect[3] += 17;
                }
                // With rectangle collection on, the bottom grows by 5 more before the rectangle is
                // recorded.
                if (Game.collectRects) {
                    hitRect[3] += 5;
                    addDirtyRect(hitRect);
                }
            }
            break;
        case 2:
            // Any exception in drawing a type 2 unit is caught and ignored, ending its render for
            // this frame.
            try {
            if (sprite != null) {
                Game.setClip(0, 0, 176, 220);
                // kind is reloaded from data[43] each frame because the class index lives there.
                kind = data[43];
                if ((this.kind == 0) || (this.kind == 1)) {
                    // data[40], when not -1, replaces the palette-derived frame offset.
                    if (data[40] != -1) {
                        sprite.sheet.setFrameOffset(data[40]);
                    } else {
                        sprite.sheet.setFrameOffset(mapTypeCode(kind, data[1]));
                    }
                }
                // An attached unit whose host still exists is drawn data[37] pixels higher.
                if (data[34] != -1) {
                    Unit u;
                    if ((u = findById(data[34])) != null) {
                        sprite.setPos(screenX, screenY - data[37]);
                    } else {
                        sprite.setPos(screenX, screenY);
                    }
                } else {
                    sprite.setPos(screenX, screenY);
                }
                SpriteSheet sheet = sprite.sheet;
                int fi = sheet.frameStart[sprite.anim] + sprite.frame; 
                int fc = sheet.frameIndex[fi] & 0xFF; 
                hitRect[0] = sheet.frameX(fc) + screenX;
                hitRect[1] = sheet.frameY(fc) + screenY;
                hitRect[2] = sheet.frameW(fc) + hitRect[0];
                hitRect[3] = sheet.frameH(fc) + hitRect[1];
                hitRect[3]--;
                int palette = data[1];
                // Kinds 2 and 5 leave the sheet palette unchanged.
                if (kind != 2 && kind != 5) {
                    sprite.sheet.paletteIndex = palette;
                }
                // data[2] == 8 draws fixed frame 42 instead of advancing the animation.
                if (data[2] == 8) {
                    sprite.sheet.drawFrame(Game.canvas, 42, screenX, screenY, 0);
                } else {
                    sprite.advance();
                }
                if (Game.collectRects) {
                    // For kind 2 the corners move by -30, -30, +60, +60, so the rectangle also
                    // shifts. [10,10,30,40] becomes [-20,-20,90,100], which addDirtyRect clamps to
                    // [0,0,90,100].
                    if (kind == 2) {
                        hitRect[0] -= 30;
                        hitRect[1] -= 30;
                        hitRect[2] += 60;
                        hitRect[3] += 60;
                    }
                    addDirtyRect(hitRect);
                }
            }
            } catch (final Exception e) {}
            break;
        case 6: 
            if (Game.collectRects && data[5] == 0) {
                // Pre-pass draw (flags bit 4): palette 0, the prop's frame drawn with
                // Sprite.drawPart at its world pixel position, raised by data[4].
                if ((flags & 4) != 0) {
                    sprite.sheet.paletteIndex  = 0;
                    sprite.sheet.setFrameOffset(data[6]);
                    Sprite.drawPart(0, sprite.sheet, data[0], Game.toInt(posX), Game.toInt(posY) - data[4]);
                } else {
                    // Main pass for pre-drawn props: hitRect is the prop's frame box at its drawn
                    // position, widened one pixel to the left.
                    SpriteSheet s = sprite.sheet; 
                    int fi = data[0];                           
                    hitRect[0] = s.frameX(fi) + screenX; 
                    hitRect[1] = s.frameY(fi) + (screenY - data[4]); 
                    hitRect[2] = s.frameW(fi) + hitRect[0];
                    hitRect[3] = s.frameH(fi) + hitRect[1];
                    hitRect[0]--;
                    // redraw over the dirty areas of units in front
                    for (int i = 0; i < rectCount; i++) {
                        // Only rectangles whose top lies above this prop's bottom are redrawn.
                        // Each is redrawn with palette 1 and a clip set to the rectangle, and the
                        // clip then returns to the full 176 by 220 view.
                        if (dirtyRects[i][1] < hitRect[3] && Game.rectsOverlap(dirtyRects[i], hitRect)) {
                            Game.setClip(dirtyRects[i][0], dirtyRects[i][1], dirtyRects[i][2] - dirtyRects[i][0], dirtyRects[i][3] - dirtyRects[i][1]);
                            sprite.sheet.paletteIndex = 1;
                            sprite.sheet.setFrameOffset(data[6]);
                            sprite.sheet.drawFrame(Game.canvas, data[0], screenX, screenY - data[4], 0);
                            Game.setClip(0, 0, 176, 220);
                            sprite.sheet.paletteIndex = 0;
                        }
                    }
                }
            } else {
                // Props outside the pre-pass path create their sprite on demand and draw their
                // frame directly.
                if (sprite == null) {
                    sprite = new Sprite(Game.unitSheets[kind], screenX, screenY);
                }
                if (sprite != null) {
                    sprite.sheet.setFrameOffset(data[6]);
                    sprite.sheet.drawFrame(Game.canvas, data[0], screenX, screenY - data[4], 0);
                }
            }
            // Props drawn in the main pass record their own rectangle, so later pre-drawn props in
            // this layer redraw over them.
            if (Game.collectRects && (data[5] == 1 || data[7] == 1)) {
                SpriteSheet s = sprite.sheet; 
                int fi = data[0];                           
                hitRect[0] = s.frameX(fi) + screenX; 
                hitRect[1] = s.frameY(fi) + screenY; 
                hitRect[2] = s.frameW(fi) + hitRect[0];
                hitRect[3] = s.frameH(fi) + hitRect[1];
                addDirtyRect(hitRect);
            }
            break;
        case 7: 
            // Type 7 resets the clip, creates its sprite on first use, and draws the animation
            // data[4] pixels above its position.
            Game.setClip(0, 0, 176, 220);
            if (sprite == null) {
                sprite = new Sprite(Game.unitSheets[kind], screenX, screenY);
                sprite.setAnim(animSet, -1);
            }
            if (sprite != null) {
                sprite.sheet.setFrameOffset(data[6]);
                sprite.setPos(screenX, screenY - data[4]);
                sprite.advance();
            }
            break;
        case 10:
            // Type 10 builds and grows hitRect like type 1, but by 11 pixels and with no blink or
            // palette handling.
            if (sprite != null) {
                sprite.setPos(screenX, screenY);
                SpriteSheet sheet = sprite.sheet;
                int fi = sheet.frameStart[sprite.anim] + sprite.frame; 
                int fc = sheet.frameIndex[fi] & 0xFF; 
                hitRect[0] = sheet.frameX(fc) + screenX;
                hitRect[1] = sheet.frameY(fc) + screenY;
                hitRect[2] = sheet.frameW(fc) + hitRect[0];
                hitRect[3] = sheet.frameH(fc) + hitRect[1];
                hitRect[3]--;
                Game.overlaps(hitRect, false);
                sprite.advance();
                if (Game.overlaps(hitRect, false) || Game.overlaps(hitRect, true)) {
                    hitRect[0] -= 11;
                    hitRect[1] -= 11;
                    hitRect[2] += 11;
                    hitRect[3] += 11;
                }
                if (Game.collectRects) addDirtyRect(hitRect);
            }
            break;
        case 25:
            // The marker draws only on stage 14, while active, with a camera entry, and after type
            // 25 logic has cleared dirty.
            if (Game.stageId != 14) return;
            if (inactive) return;
            if (Game.cameraIndex == -1) return;
            if (dirty) return;
            if (sprite != null && Game.frameCount > 1) {
                sprite.advance();
                // The overlay, with animation 21, is drawn at the same spot only while the main
                // sprite shows another animation and lies within 200 pixels of the view.
                if (sprite.anim != 21 && overlay != null) {
                    computeScreen();
                    sprite.setPos(screenX, screenY);
                    if (screenY + 200 > 0 && screenY - 200 < Game.viewHeight && screenX + 200 > 0 && screenX - 200 < Game.viewWidth) {
                        overlay.setAnim(21, -1);
                        overlay.setPos(screenX, screenY);
                        overlay.advance();
                    }
                }
            }
            break;
        case 51:
            // data here is the script array, so data[4] is the record's scriptData[4].
            if (data[4] == 1) {
                sprite.setPos(screenX, screenY);
                sprite.advance();
            }
            break;
        case 59:
            if (data[0] == 1 && data[3] != 0 && sprite != null) { 
                // Copies of the sprite are tiled every 20 pixels across and 25 down, starting 10
                // and 12 pixels in. A 50 by 60 area gives two columns (x + 10, x + 30) and two
                // rows (y + 12, y + 37).
                for (int tileX = screenX + 10; tileX < screenX + data[1]; tileX += 20) {
                    for (int tileY = screenY + 12; tileY < screenY + data[2]; tileY += 25) {
                        sprite.setPos(tileX, tileY);
                        sprite.advance();
                    }
                }
                // The reported rectangle extends 10 pixels left, 25 up and beyond the area on the
                // right and bottom.
                hitRect[0] = screenX - 10;
                hitRect[1] = screenY - 25;
                hitRect[2] = screenX + 20 + data[1];
                hitRect[3] = screenY + 50 + data[2];
                Game.overlaps(hitRect, false);
                Game.overlaps(hitRect, true);
            }
            break;
        default:
            break;
        }
        // Fading units request a refresh after drawing.
        if (fadeFrom == id || fadeTo == id) Game.refresh();
    }

    /**
     * Types 55 and 59 always count as visible.
     */
    private boolean isOnScreen() {
        if (type == 55) return true;
        if (type == 59) return true;
        // some props are always checked against the hit rect
        if ((kind != 20 && kind != 13 && kind != 17 && kind != 5 || type != 6)
            && (screenY + 200 < 0 || screenY - 200 > Game.viewHeight || screenX + 200 < 0 || screenX - 200 > Game.viewWidth)) {
            return false;
        }
        // Besides the coarse 200 pixel margin test above, which type 6 kinds 5, 13, 17 and 20
        // skip, units with a sprite and sheet get a precise frame-box test with a 12 pixel margin.
        // Units without one count as off screen.
        if (sprite != null && sprite.sheet != null) {
            if (type == 6) {
                // A prop being drawn in the pre-pass skips the box test.
                if (Game.collectRects && data[5] == 0 && (flags & 4) != 0) return true;
                SpriteSheet s = sprite.sheet; 
                int fi = data[0]; 
                hitRect[0] = s.frameX(fi) + screenX; 
                hitRect[1] = s.frameY(fi) + (screenY - data[4]); 
                hitRect[2] = s.frameW(fi) + hitRect[0];
                hitRect[3] = s.frameH(fi) + hitRect[1];
            } else if (type == 7) {
                SpriteSheet s = sprite.sheet;
                int fc = sprite.sheet.frameOf(sprite.anim, sprite.frame);
                hitRect[0] = s.frameX(fc) + screenX;
                hitRect[1] = s.frameY(fc) + screenY;
                hitRect[2] = s.frameW(fc) + hitRect[0];
                hitRect[3] = s.frameH(fc) + hitRect[1];
            } else {
                // Types other than 6, 7 and 25 count as visible here; type 25 uses a fixed box of
                // 27 pixels around its position.
                if (type != 25) return true;
                hitRect[0] = screenX - 27;
                hitRect[1] = screenY - 27;
                hitRect[2] = screenX + 27;
                hitRect[3] = screenY + 27;
            }
            if (hitRect[3] >= -12 && hitRect[1] <= Game.viewHeight + 12 && hitRect[2] >= -12 && hitRect[0] <= Game.viewWidth + 12) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Drops rectangles entirely outside the 176 by 220 view, then clamps the rest into it,
     * changing the caller's array (often the shared hitRect). For example, [-5,210,40,230] is
     * stored as [0,210,40,220].
     */
    private static void addDirtyRect(int[] rect) {
        if (rect[0] > 176 || rect[2] < 0) return;
        if (rect[1] > 220 || rect[3] < 0) return;
        if (rect[0] < 0) rect[0] = 0;
        if (rect[2] > 176) rect[2] = 176;
        if (rect[1] < 0) rect[1] = 0;
        if (rect[3] > 220) rect[3] = 220;
        // Stored in the next free row; the table has 50 rows and rectCount is reset per layer.
        for (int i = 0; i < 4; i++) dirtyRects[rectCount][i] = rect[i];
        rectCount++;
    }

    /**
     * Prepares a unit each frame before drawing: it refreshes screen coordinates and, per type,
     * creates sprites or links walkers to their paths.
     */
    private void preRender() {
        computeScreen();
        switch (type) {
        // The camera unit re-attaches to the player each frame through setParent.
        case -13: setParent(Game.player);
            return;
        case 1: 
            if (sprite == null) {
                sprite = new Sprite(Game.classSheets[kind], screenX, screenY);
                sprite.setAnim(actionTable[animSet][facing], -1);
            }
            // Each type 1 pre-render forces the player back to idle mode through dispatch(0).
            inactive = false;
            dispatch(0, this);
            return;
        case 2: 
            if (sprite == null) {
                sprite = new Sprite(Game.classSheets[data[43]], screenX, screenY);
                setKindFlags();
                sprite.setAnim(actionTable[animSet][facing], -1);
            }
            // A type 2 walker with a path id but no waypoint index yet (data[14] == 0) is linked
            // to its path here.
            if (data[15] != -1 && data[14] == 0) {
                linkPair(id, data[15]);
                return;
            }
            break;
        case 6:
            if (sprite == null) {
                // Props whose sheet is not loaded yet get no sprite and are retried next frame.
                if (Game.unitSheets[kind] == null) return;
                sprite = new Sprite(Game.unitSheets[kind], screenX, screenY);
            }
            // Active props are handed to Game.setUnitLayer and skip the rest.
            if (inactive == false) {
                Game.setUnitLayer(this);
                return;
            }
            break;
        case 7:
            if (sprite == null) {
                if (Game.unitSheets[kind] == null) return;
                sprite = new Sprite(Game.unitSheets[kind], screenX, screenY);
                sprite.setAnim(animSet, -1);
            }
            if (inactive == false) {
                Game.setUnitLayer(this);
                return;
            }
            break;
        case 10:
            if (sprite == null) {
                sprite = new Sprite(Game.classSheets[kind], screenX, screenY);
                sprite.setAnim(0, -1);
            }
            // Type 10 state fields are reset on every pre-render, including the aggro arm flag
            // data[23] = 1 and the timers data[21], data[26] and data[28].
            data[23]  = 1;
            data[24] = -1;
            data[25] = -1;
            data[21]  = 0;
            data[26]  = 0;
            data[22]  = 0;
            data[29]  = 0;
            data[28]  = 0;
            data[30]  = 0;
            data[31]  = 0;
            // As with type 2, a linked path id with index 0 triggers linkPair, here through
            // data[11] and data[10].
            if (data[11] != -1 && data[10] == 0) {
                linkPair(id, data[11]);
                return;
            }
            break;
        case 25:
            // The marker and its overlay both use sheet 11; the frame that creates the overlay
            // returns early.
            if (sprite == null) sprite = new Sprite(Game.sheets[11], 0, 0);
            if (overlay == null) {
                overlay = new Sprite(Game.sheets[11], 0, 0);
                return;
            }
            break;
        case 59:
            // Enabled tiled areas are handed to Game.setUnitLayer.
            if (data[0] == 1) {
                Game.setUnitLayer(this);
            }
            break;
        default:
            break;
        }
    }

    /**
     * World pixels minus the scroll offset of background layer 0 give the position on screen.
     */
    final void computeScreen() {
        screenX = Game.toInt(posX) - Sprite.offsetX(0);
        screenY = Game.toInt(posY) - Sprite.offsetY(0);
    }

    /**
     * Packs priority, pixel y and pixel x into one int. Priority 100 at (30, 50) gives 104857600 +
     * 51200 + 30 = 104908830. The fields stay separate while x and y are within 0..1023, and
     * priorities up to 2047 fit in an int.
     */
    private int sortKeyValue() {
        return (priority << 20) + (Game.toInt(posY) << 10) + Game.toInt(posX);
    }

    /**
     * A source returning -1 maps to 0, meaning no input.
     */
    private static void updateFlags() {
        if (Game.getFlagsA() != -1) {
            lastFlagsA = flagForCode(Game.getFlagsA());
        } else {
            lastFlagsA = 0;
        }
        if (Game.getFlagsB() != -1) {
            lastFlagsB = flagForCode(Game.getFlagsB());
        } else lastFlagsB = 0;
    }

    /**
     * Maps an input code to a direction bit. Codes 1 to 4 give the main bits of up, down, left and
     * right (1024, 2048, 4096, 8192), while codes 8, 10, 12 and 14 repeat some of them. Unlisted
     * codes give 0.
     */
    private static int flagForCode(int i) {
        switch(i) {
        case 6:
            return 1;
        case 7:
            return 2;
        case 1:
            return 1024;
        case 2:
            return 2048;
        case 3:
            return 4096;
        case 4:
            return 8192;
        case 5:
            return 16384;
        case 9:
            return 8;
        case 10:
            return 4096;
        case 11:
            return 32;
        case 12:
            return 8192;
        case 13:
            return 128;
        case 14:
            return 2048;
        case 15:
            return 512;
        case 16:
            return 262144;
        case 17:
            return 524288;
        case 8:
            return 1024;
        case 18:
            return 65536;
        case 19:
            return 32768;
        }
        return 0;
    }

    /*--- Approximate distance between two points ---*/
    public static int distance(int x1, int y1, int x2, int y2) {
        // Approximates the Euclidean distance as the larger axis plus (smaller² × 110 / larger) >>
        // 8. For example, (30, 40) gives 40 + (2475 >> 8) = 49, against a true 50. smaller² × 110
        // fits in an int only while the smaller axis stays at or below 4418.
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // Coincident points return 0 before any division by zero can happen.
        if (dy >= dx) {
            if (dy == 0) {
                return 0;
            }
            return dy + (dx * dx * 110 / dy >> 8);
        }
        if (dx == 0) {
            return 0;
        }
        return dx + (dy * dy * 110 / dx >> 8);
    }

    /**
     * Both the walker and its path unit are looked up in layer 1 only. If the walker exists but
     * the path does not, the link is cleared and the walker goes idle.
     */
    public static void linkPair(int unitId, int pathId) {
        Unit unit = findInLayer(unitId, 1);
        Unit path = findInLayer(pathId, 1);
        if (unit != null && path == null) {
            if (unit.type == 10) {
                unit.data[11] = 0;
                unit.setAction(0);
            } else {
                unit.data[15] = 0;
                unit.setState(0);
            }
        }
        // A type 21 path gives its first waypoint as the goal and resets the waypoint index. Type
        // 10 stores this in data[11], data[10] and data[6..7]; type 2 stores it in data[15],
        // data[14] and data[10..11].
        if (unit != null && (unit.type == 2 || unit.type == 10) && path != null && path.type == 21) {
            if (unit.type == 10) {
                unit.data[11] = pathId;
                unit.data[10] = 0;
                unit.data[6] = path.data[0];
                unit.data[7] = path.data[1];
            } else {
                unit.data[15] = pathId;
                unit.data[14] = 0;
                unit.data[10] = path.data[0];
                unit.data[11] = path.data[1];
            }
            // The first waypoint's run flag (path data[17] == 1) starts the fast mode: action 2 at
            // speed 48, or state 2 at speed 90.
            if (path.data[17] == 1) {
                if (unit.type == 10) {
                    unit.data[16] = 48;
                    unit.setAction(2);
                    return;
                }
                unit.data[23] = 90;
                unit.setState(2);
                return;
            }
            if (unit.type == 10) {
                unit.setAction(1);
                return;
            }
            unit.setState(1);
        }
    }

    /**
     * Restores the default zoom range (0 to 100, base 80) and stops any shake.
     */
    public static void resetZoom() {
        zoomTarget = 0;
        zoom = 0;
        zoomMax = 100;
        zoomPad = 0;
        zoomBase = 80;
        shakeTarget = 0;
        shakeValue = 0;
    }

    /**
     * Moves zoom toward a goal at 40 × frameTime >> 10 per call, which is 2 at a frameTime of 64.
     */
    public static void updateZoom() {
        int goal = zoomTarget;
        // Inside 30..70 the goal equals zoomTarget. Outside that range it comes from the squared
        // distance past the nearer bound, scaled by 3333/100000 through Game's fixed-point helpers
        // and combined with the bound through Game.hypot.
        if (zoomTarget < 30 || zoomTarget > 70) {
            int value = Game.scale(zoomTarget);
            int bound = Game.scale(70);
            int sign = 1;
            if (zoomTarget < 30) {
                sign = -1;
                bound = Game.scale(30);
            }
            goal = Game.toInt(Game.hypot(Game.multiply(Game.divide(Game.scale(sign * 3333), Game.scale(100000)), Game.square(Game.diff(value, bound))), bound));
        }
        if (zoom < goal) {
            zoom += 40 * Game.frameTime >> 10;
            if (zoom > goal) {
                zoom = goal;
            }
            // A rising zoom is capped at zoomMax and a falling one at 0.
            if (zoom > zoomMax) {
                zoom = zoomMax;
                return;
            }
        } else if (zoom > goal) {
            zoom -= 40 * Game.frameTime >> 10;
            if (zoom < goal) {
                zoom = goal;
            }
            if (zoom < 0) {
                zoom = 0;
            }
        }
    }

    /**
     * Moves shakeValue toward shakeTarget at the same 40 × frameTime >> 10 rate as zoom, never
     * overshooting.
     */
    public static void updateShake() {
        if (shakeValue < shakeTarget) {
            shakeValue += 40 * Game.frameTime >> 10;
            if (shakeValue > shakeTarget) {
                shakeValue = shakeTarget;
                return;
            }
        } else if (shakeValue > shakeTarget) {
            shakeValue -= 40 * Game.frameTime >> 10;
            if (shakeValue < shakeTarget) {
                shakeValue = shakeTarget;
            }
        }
    }

    /**
     * Steps nextFreeId down until findById finds no unit with that id. The counter is never raised
     * again, so ids are not reused.
     */
    public static int nextId() {
        do {
            nextFreeId--;
        } while (findById(nextFreeId) != null);
        return nextFreeId;
    }

    /**
     * Reacts to a menu answer according to the choice kind in data[0]. Kinds 2 to 4 act only on
     * confirm == 1: choice 1 removes the unit, and any other choice moves it to layer 5.
     */
    public final void onChoice(int choice, int confirm) {
        switch (data[0]) {
        case 0:
            // For kind 0, choice 1 sets data[16], queues the entry found by Game.findEntry in
            // order, and clears data[14] and data[15].
            if (choice == 1) {
                data[16] = 1;
                queueEntry(Game.findEntry(0, 571, 0, true), true);
                data[14] = 0;
                data[15] = 0;
                return;
            }
            return;
        case 1:
            if (choice == 2) {
                return;
            }
            break;
        case 2:
            if (confirm == 1) {
                if (choice == 1) {
                    unlink();
                    return;
                }
                unlink();
                data[14] = 0;
                data[15] = 0;
                insertUnit(this, 5);
                String[] messages = Game.messages;
                // The item name for data[3] is appended to the first message, separated by a
                // comma.
                messages[0] = messages[0] + ", " + Game.itemName(data[3]);
                return;
            }
            break;
        case 3:
            if (confirm == 1) {
                if (choice == 1) {
                    unlink();
                    return;
                }
                unlink();
                // The item number is data[1] - 258, so data[1] = 260 adds item 2.
                Game.addItem(data[1] - 258);
                insertUnit(this, 5);
                return;
            }
            break;
        case 4:
            if (confirm == 1) {
                if (choice == 1) {
                    unlink();
                    return;
                }
                unlink();
                data[14] = 0;
                data[15] = 0;
                insertUnit(this, 5);
                return;
            }
            break;
        case 5:
            return;
        case 6:
            return;
        case 7:
            return;
        case 8:
            return;
        default:
            break;
        }
    }

    /**
     * Stores an entry id in one of five slots, data[4] to data[8].
     */
    private void queueEntry(int entry, boolean ordered) {
        if (ordered) {
            int index;
            // Ordered insert: the queued ids are checked in layer 6. The insert gives up if one is
            // missing or is not type -17, and the new entry goes before the first one whose
            // data[3] is 0.
            for (index = 0; data[4 + index] != -1 && index < 5; index++) {
                Unit queued;
                if ((queued = findInLayer(data[4 + index], 6)) == null || queued.type != -17) {
                    return;
                }
                if (queued.data[3] == 0) {
                    break;
                }
            }
            // All five slots are full, so the entry is dropped.
            if (index == 5) {
                return;
            }
            // Later entries shift down one slot, so whatever sat in data[8] is overwritten. With A
            // and B queued and B's data[3] at 0, the new entry lands in data[5] and B moves to
            // data[6].
            for (int i = 3; i >= index; i--) {
                data[4 + i + 1] = data[4 + i];
            }
            data[4 + index] = entry;
            return;
        }
        // Unordered insert: the entry fills the first slot holding 0 or less, and is dropped when
        // all five are set.
        if (data[4] <= 0) {
            data[4] = entry;
            return;
        }
        if (data[5] <= 0) {
            data[5] = entry;
            return;
        }
        if (data[6] <= 0) {
            data[6] = entry;
            return;
        }
        if (data[7] <= 0) {
            data[7] = entry;
            return;
        }
        if (data[8] <= 0) {
            data[8] = entry;
        }
    }

    /*--- Advance the fade timer and return the current alpha ---*/
    private static int updateFade() {
        // Idle returns full alpha without touching any state.
        if (fadeTimer == -1) {
            return 255;
        }
        // Fade in: the alpha climbs as the excess over 200000 runs out. 200500 with a 500 ms
        // duration gives 0, and 250 ms later 128. When the fade ends, both ids are cleared.
        if (fadeTimer > 200000) {
            fadeTimer -= Game.frameTime;
            if (fadeTimer <= 200000) {
                fadeTimer = -1;
                fadeFrom = -1;
                fadeTo = -1;
                return 255;
            }
            return 255 - 255 * (fadeTimer - 200000) / fadeDuration;
        }
        // Fade out: the alpha falls from 255; 100400 with a 500 ms duration gives 204. At the end,
        // both participating units are made inactive and the ids cleared.
        if (fadeTimer > 100000) {
            fadeTimer -= Game.frameTime;
            if (fadeTimer <= 100000) {
                fadeTimer = -1;
                Unit from;
                if ((from = findById(fadeFrom)) != null) {
                    from.inactive = true;
                }
                Unit other;
                if ((other = findById(fadeTo)) != null) {
                    other.inactive = true;
                }
                fadeFrom = -1;
                fadeTo = -1;
                return 0;
            }
            return 255 * (fadeTimer - 100000) / fadeDuration;
        }
        return 255;
    }

    /**
     * If the input shares bits with the current facing, only those bits are kept, so holding the
     * facing key plus another keeps the facing. Otherwise the first matching group wins, in the
     * order up, down, left, right. Facing down with input 1024 gives 1028.
     */
    private static int normalizeDir(int direction) {
        if ((direction & dirFlags) != 0) {
            direction &= dirFlags;
        } else if ((direction & 1028) != 0) {
            direction = 1028;
        } else if ((direction & 2304) != 0) {
            direction = 2304;
        } else if ((direction & 4242) != 0) {
            direction = 4242;
        } else if ((direction & 8776) != 0) {
            direction = 8776;
        }
        return direction;
    }

    /*--- Player input and movement ---*/
    private static void stepAi(Unit unit) {
        // speedScale starts at 110 on every call, so overrideDir scaling cannot build up across
        // frames.
        speedScale = 110;
        Sprite sprite = unit.sprite;
        updateFlags();
        // Bits 1 and 32 and everything from 16384 up are masked off before normalising.
        int direction = normalizeDir(lastFlagsA & 16350);
        boolean scaled = false;
        switch (mode) {
        case 0:
            // Idle: any direction turns the player if needed and starts walking. With no
            // direction, a press of button 5 or 11 uses the best target.
            if (direction != 0) {
                if ((dirFlags & direction) == 0) {
                    setDirFlags(direction);
                }
                dispatch(1, unit);
                break;
            }
            if (!Game.isPressed(5) && !Game.isPressed(11)) {
                break;
            }
            useTarget(unit);
            spinTimer = 0;
            break;
        case 1:
            // Walking: releasing input returns to idle and clears pathMode. A new direction turns
            // the player and restarts stateTimer.
            scaled = true;
            if (direction == 0) {
                stateTimer = 0;
                pathMode = 0;
                dispatch(0, unit);
                break;
            }
            if ((dirFlags & direction) == 0) {
                setDirFlags(direction);
                stateTimer = 0;
            } else {
                stamina += Game.frameTime;
                stateTimer += Game.frameTime;
            }
            if (stateTimer >= 100) {
                dispatch(1, unit);
                break;
            }
            dispatch(1, unit);
            break;
        case 3:
            scaled = true;
            stateTimer = 0;
            // Strafe mode: only while the current direction still overlaps prevFlags. A
            // perpendicular key turns the player, but a reverse key does not: facing down with up
            // pressed combines to 3332, so the XOR test fails.
            if (direction != 0 && (dirFlags & prevFlags) != 0) {
                if ((dirFlags & direction) == 0) {
                    if (((direction | dirFlags) ^ 3332) != 0 && ((direction | dirFlags) ^ 13018) != 0) {
                        setDirFlags(direction);
                        break;
                    }
                } else if ((dirFlags & direction) != 0) {
                    if (attackTimer > 150) {
                        dispatch(2, unit);
                        attackTimer = 0;
                        break;
                    }
                    attackTimer += Game.frameTime;
                }
            } else if ((dirFlags & direction) != 0) {
                // Holding the facing direction for more than 150 ms switches to context 2 (or 1
                // when no strafe is active) and restarts the timer.
                if (attackTimer > 150) {
                    dispatch(1, unit);
                    attackTimer = 0;
                    break;
                }
                attackTimer += Game.frameTime;
            }
            // Keeps mode 3 running, then drops to idle once the speed has decayed to 0.
            if (mode == 3) {
                dispatch(3, unit);
            }
            if (animFrame == 0) {
                dispatch(0, unit);
            }
            break;
        case 4: {
            int anim;
            // Mode 4 holds only while one of the animations in rows 71 to 74 plays. When it ends,
            // stamina resets to 1000 and the player idles.
            if ((anim = sprite.anim) != actionTable[71][unit.facing] && anim != actionTable[72][unit.facing] && anim != actionTable[73][unit.facing]
                    && anim != actionTable[74][unit.facing]) {
                dispatch(0, unit);
            }
            if (sprite.isDone()) {
                stamina = 1000;
                dispatch(0, unit);
                break;
            }
            dispatch(4, unit);
            break;
        }
        case 6:
            Game.stopMoving = false;
            // Arrival at the marker returns early, which also skips moveAlong.
            if (unit.walkToMarker()) {
                return;
            }
            break;
        case 7: {
            int anim;
            // Mode 7 holds only while one of the animations in rows 24 to 27 plays. When it ends
            // without an active pull, freezeTimer starts at 500.
            if ((anim = sprite.anim) != actionTable[24][unit.facing] && anim != actionTable[25][unit.facing] && anim != actionTable[26][unit.facing]
                    && anim != actionTable[27][unit.facing]) {
                dispatch(0, unit);
            }
            if (sprite.isDone() && !charging) {
                freezeTimer = 500;
                dispatch(0, unit);
                break;
            }
            // The position before the pull is kept so a blocked tile or the screen edge can
            // restore it.
            int savedX = unit.posX;
            int savedY = unit.posY;
            // Each axis approaches the target by scale(15) × frameTime >> 10 without overshooting,
            // which is a sixteenth of scale(15) at a frameTime of 64. The pull ends when both axes
            // arrive.
            if (charging) {
                if (targetX < unit.posX) {
                    unit.posX -= Game.scale(15) * Game.frameTime >> 10;
                    if (unit.posX < targetX) {
                        unit.posX = targetX;
                    }
                } else if (targetX > unit.posX) {
                    unit.posX += Game.scale(15) * Game.frameTime >> 10;
                    if (unit.posX > targetX) {
                        unit.posX = targetX;
                    }
                }
                if (targetY < unit.posY) {
                    unit.posY -= Game.scale(15) * Game.frameTime >> 10;
                    if (unit.posY < targetY) {
                        unit.posY = targetY;
                    }
                } else if (targetY > unit.posY) {
                    unit.posY += Game.scale(15) * Game.frameTime >> 10;
                    if (unit.posY > targetY) {
                        unit.posY = targetY;
                    }
                }
                if (unit.posX == targetX && unit.posY == targetY) {
                    charging = false;
                }
            }
            // A wall 20 pixels to one side pushes the player 20 pixels the other way and ends the
            // pull.
            if (Game.isBlocked(Game.toTile(Game.toInt(unit.posX) - 20), Game.toTile(Game.toInt(unit.posY)))) {
                unit.posX += Game.scale(20);
                charging = false;
            } else if (Game.isBlocked(Game.toTile(Game.toInt(unit.posX) + 20), Game.toTile(Game.toInt(unit.posY)))) {
                unit.posX -= Game.scale(20);
                charging = false;
            }
            if (Game.isBlocked(Game.toTile(Game.toInt(unit.posX)), Game.toTile(Game.toInt(unit.posY)))) {
                unit.posX = savedX;
                unit.posY = savedY;
                charging = false;
            }
            unit.computeScreen();
            // Ending up within 10 pixels of the screen border undoes this frame's pull.
            if (unit.screenX > Game.screenWidth() - 10 || unit.screenY > Game.screenHeight() - 10 || unit.screenX < 10 || unit.screenY < 10) {
                unit.posX = savedX;
                unit.posY = savedY;
                charging = false;
            }
            // The side-wall push is repeated after the border check.
            if (Game.isBlocked(Game.toTile(Game.toInt(unit.posX) - 20), Game.toTile(Game.toInt(unit.posY)))) {
                unit.posX += Game.scale(20);
                charging = false;
            }
            if (Game.isBlocked(Game.toTile(Game.toInt(unit.posX) + 20), Game.toTile(Game.toInt(unit.posY)))) {
                unit.posX -= Game.scale(20);
                charging = false;
            }
            dispatch(7, unit);
            break;
        }
        default:
            break;
        }
        // overrideDir scales speed only in walking and strafe modes.
        if (scaled && overrideDir >= 0) {
            speedScale = speedScale * overrideDir / 100;
        }
        int direction2 = dirFlags;
        // The player is moved only while Game.playerControl is off.
        if (!Game.playerControl) {
            moveAlong(unit, direction2, animFrame);
        }
    }

    /*--- Collect nearby usable units into the target slots ---*/
    private static void scanTargets(Unit unit) {
        // Rebuilds the ten target slots from layer 1 only; inactive units and types without a slot
        // are skipped.
        maxClass = 0;
        for (int i = 0; i < 10; i++) {
            unit.targets[i] = null;
        }
        for (Unit other = unitLists[1]; other != null; other = other.next) {
            int slot;
            if ((slot = slotForType(other.type)) < 0 || other.inactive) {
                continue;
            }
            switch (other.type) {
            case 2: {
                // A type 2 unit qualifies only with something to offer: a cue or event in data[5],
                // data[6], data[28] or data[29].
                if (other.data[29] <= 0 && other.data[28] <= 0 && other.data[5] <= 0 && other.data[6] <= 0) {
                    break;
                }
                int dx = unit.posX - other.posX < 0 ? -(unit.posX - other.posX) : unit.posX - other.posX;
                int dy = unit.posY - other.posY < 0 ? -(unit.posY - other.posY) : unit.posY - other.posY;
                // It must be within 57 pixels on both axes and in front of the player as judged by
                // the current dirFlags.
                if (dx <= Game.scale(57) && dy <= Game.scale(57) && isFacing(Game.player, other)) {
                    if (other.id == focusId) {
                        unit.targets[slot] = other;
                        break;
                    }
                    // When no focus is set, the nearest candidate wins; on equal distance the
                    // later one in the list replaces the earlier.
                    if (focusId == -1) {
                        int dist = distance(unit.posX, unit.posY, other.posX, other.posY);
                        if (unit.targets[slot] == null
                                || distance(unit.posX, unit.posY, unit.targets[slot].posX, unit.targets[slot].posY) >= dist) {
                            unit.targets[slot] = other;
                        }
                    }
                }
                break;
            }
            case 6: {
                int dist;
                // A type 6 prop qualifies with an event (data[3]) or a cue counted by the same id
                // rule as setup, within 57 pixels, and if nearer than the current slot holder.
                if (other.data[3] <= 0
                        && (other.data[2] <= 0 && other.id < 10000 || other.data[2] <= 10000 && other.id >= 10000)
                        || (dist = distance(unit.posX, unit.posY, other.posX, other.posY)) > Game.scale(57)
                        || unit.targets[slot] != null
                                && distance(unit.posX, unit.posY, unit.targets[slot].posX, unit.targets[slot].posY) < dist) {
                    break;
                }
                unit.targets[slot] = other;
                break;
            }
            case 7:
                // Type 7 uses the same rules without the nearest comparison, so the last
                // qualifying one in the list wins.
                if (other.data[3] <= 0
                        && (other.data[2] <= 0 && other.id < 10000 || other.data[2] <= 10000 && other.id >= 10000)
                        || distance(unit.posX, unit.posY, other.posX, other.posY) > Game.scale(57)) {
                    break;
                }
                unit.targets[slot] = other;
                break;
            case 9:
                // Type 9 measures distance to a point 40 pixels below its position.
                if (distance(unit.posX, unit.posY, other.posX, other.posY + Game.scale(40)) > Game.scale(57)) {
                    break;
                }
                unit.targets[slot] = other;
                break;
            case 55:
                // Type 55 zones qualify when the player is near their area and data[4] is not -1;
                // they share slot 6 with type 6 props.
                if (other.isNear2() && (other.type != 55 || other.data[4] != -1)) {
                    unit.targets[slot] = other;
                }
                break;
            default:
                break;
            }
            // Raised for every examined unit with a slot, even one that was not stored.
            if (maxClass < slot) {
                maxClass = slot;
            }
        }
    }

    /**
     * Slot per unit type: type 2 goes to 3, types 6 and 55 to 6, type 7 to 4, type 9 to 9, and
     * anything else to -1.
     */
    private static int slotForType(int unitType) {
        switch (unitType) {
        case 2:
            return 3;
        case 6:
        case 55:
            return 6;
        case 7:
            return 4;
        case 9:
            return 9;
        default:
            return -1;
        }
    }

    /**
     * Reverse mapping used by useTarget: 3 gives 2, 4 gives 7, 5 gives 6, 6 gives 55, 9 gives 9,
     * and anything else gives -1.
     */
    public static final int typeForSlot(int slot) {
        switch (slot) {
        case 3:
            return 2;
        case 4:
            return 7;
        case 5:
            return 6;
        case 6:
            return 55;
        case 9:
            return 9;
        default:
            return -1;
        }
    }

    /**
     * Switches the player's mode and adjusts speed for it. It is the one place that changes mode.
     */
    static void dispatch(int context, Unit unit) {
        // Entering mode 7 plays sound 30, or 31 when the player's subKind is not 0.
        if (context == 7 && mode != 7) {
            if (Game.player.subKind == 0) {
                Game.playSound(30);
            } else {
                Game.playSound(31);
            }
        }
        // A new mode, or a facing that no longer overlaps prevFlags, re-picks the animation.
        // prevFlags is left alone in mode 3 so the strafe keeps its old direction.
        if (mode != context || (prevFlags & dirFlags) == 0) {
            mode = context;
            if (mode != 3) {
                prevFlags = dirFlags;
            }
            if (unit.sprite != null) {
                chooseAnim(unit.sprite);
            }
        }
        // Walking accelerates animFrame by scale(frameStep) / 1024 per call up to scale(4) / 32.
        // Modes 3 and 4 decelerate by the same amount down to 0.
        int frameStep = Game.scaleBy(75, Game.frameTime);
        int maxDim = Game.scale(4);
        maxDim /= 32;
        switch (mode) {
        case 7:
            stateTimer = 0;
            animFrame = 0;
            break;
        case 1:
            animFrame += Game.scale(1 * frameStep) / 1024;
            if (animFrame > maxDim) {
                animFrame = maxDim;
                return;
            }
            break;
        case 4:
            stateTimer = 0;
            animFrame -= Game.scale(1 * frameStep) / 1024;
            if (animFrame < 0) animFrame = 0;
            break;
        case 0:
            stateTimer = 0;
            animFrame = 0;
            break;
        case 3:
            stateTimer = 0;
            animFrame -= Game.scale(1 * frameStep) / 1024;
            if (animFrame < 0) animFrame = 0;
            break;
        case 6:
            Game.stopMoving = false;
            stateTimer = 0;
            break;
        }
    }

    private static void setDirFlags(int direction) {
        dirFlags = direction;
    }

    /**
     * Picks the player animation from facing and mode; nothing happens while the player's data[18]
     * is not -1.
     */
    static void chooseAnim(Sprite sprite) {
        if (Game.player.data[18] != -1) return;  
        int index = 0;
        int loopFlag = -1;
        if (mode != 3) prevFlags = dirFlags;
        // Direction index: up 0, down 1, right 2, left 3, matching the direction index used by the
        // walkers.
        switch(dirFlags) {
        case 1028: index = 0; break;
        case 2304:      index = 1; break;
        case 8776:      index = 2; break;
        case 4242:      index = 3; break;
        }
        // Mode adds a row base: 12 for walking, 24 for mode 7, 48 for strafe, 71 for mode 4, and
        // 181 for idle with bonusAvailable (or mode 18). Facing right while walking gives row 14.
        switch(mode) {
        case 0:
            if (bonusAvailable) index += 181;
            break;
        case 18:
            index += 181;
            break;
        case 1:
            index += 12;
            break;
        case 7:
            loopFlag = 1;
            index += 24;
            break;
        case 3:
            index += 48;
            break;
        case 4:
            loopFlag = 1;
            index += 71;
            break;
        case 6:
            // Mode 6 chooses by speed: 140 with subKind 4 gives row base 163, 98 or 13 gives 12,
            // 140, 90 or 98 and up gives 44, and the rest gives 12. So animFrame 120 uses 44 and
            // 50 uses 12.
            if (animFrame == 140 && Game.player.subKind == 4) {
                index += 163;
            } else if (animFrame == 98 || animFrame == 13) {
                index += 12;
            } else if (animFrame == 140 || animFrame == 90) {
                index += 44;
            } else if (animFrame >= 98) {
                index += 44;
            } else {
                index += 12;
            }
            break;
        }
        // The animation is left unchanged when it is already playing, when there is no sheet, when
        // the row value is not below the sprite's animation count, or while effects are paused.
        if (actionTable[index][Game.player.facing] == sprite.anim || sprite.sheet == null || actionTable[index][Game.player.facing] >= sprite.animCount() || Game.pauseFx) return;
        sprite.setAnim(actionTable[index][Game.player.facing], loopFlag);
    }

    /**
     * Moves the player along direction by speed, split into chunks of at most scale(6), testing
     * for collision after each chunk. It returns false on the first blocked chunk and true when
     * the whole distance was covered.
     */
    private static boolean moveAlong(Unit unit, int direction, int speed) {
        int adj = Game.scaleBy(75, Game.frameTime);
        // In strafe mode without overlap between facing and prevFlags, speed is quartered.
        if (mode == 3 && (dirFlags & prevFlags) == 0) speed >>= 2;
        blocked = false;
        // Total distance is speed × frame adjustment × speedScale / 100, consumed in chunks; 2.5 ×
        // scale(6) runs as two full chunks and a half chunk.
        int totalStep = speed * adj * speedScale / 100;
        boolean isFirst = true;
        int step;
        for (; totalStep > 0; totalStep -= step) {
            boolean snapX = false;
            boolean snapY = false;
            int pixelX = Game.toInt(unit.posX);
            int pixelY = Game.toInt(unit.posY);
            int newX = unit.posX;
            int newY = unit.posY;
            step = (totalStep > Game.scale(6)) ? Game.scale(6) : totalStep;
            // Diagonal slides move 71% of the chunk on each axis, so the combined step stays close
            // to one chunk; a chunk of 600 slides 426 each way.
            int farSteps = (step * 71) / 100;
            switch (direction) {
            case 1028:
                // Up: certain tile codes under the player force a diagonal slide up-left or
                // up-right wherever the probe stepSize beyond is free. Otherwise the player moves
                // straight up and prepares a Y snap to the tile edge plus stepSize + 1.
                if (Game.hasTile(7) || Game.hasTile(3) || Game.hasTile(10)) {
                    blocked = true;
                    if (!Game.isBlocked(Game.toTile(Game.toInt(unit.posX)), Game.toTile(Game.toInt(unit.posY - (farSteps + Game.scale(stepSize)))))) {
                        newY -= farSteps;
                    }
                    if (!Game.isBlocked(Game.toTile(Game.toInt(unit.posX - (farSteps + Game.scale(stepSize)))), Game.toTile(Game.toInt(unit.posY)))) {
                        newX -= farSteps;
                    }
                } else if (Game.hasTile(9) || Game.hasTile(4) || Game.hasTile(12)) {
                    blocked = true;
                    if (!Game.isBlocked(Game.toTile(Game.toInt(unit.posX)), Game.toTile(Game.toInt(unit.posY - (farSteps + Game.scale(stepSize)))))) {
                        newY -= farSteps;
                    }
                    if (!Game.isBlocked(Game.toTile(Game.toInt(unit.posX + (farSteps + Game.scale(stepSize)))), Game.toTile(Game.toInt(unit.posY)))) {
                        newX += farSteps;
                    }
                } else {
                    newY -= step;
                    pixelY = Game.edgeOf(Game.toTile(pixelY)) + stepSize + 1;
                    snapY = true;
                }
                break;
            case 2304:
                if (Game.hasTile(15) || Game.hasTile(4) || Game.hasTile(12)) {
                    blocked = true;
                    if (!Game.isBlocked(Game.toTile(Game.toInt(unit.posX)), Game.toTile(Game.toInt(unit.posY + (farSteps + Game.scale(stepSize)))))) {
                        newY += farSteps;
                    }
                    if (!Game.isBlocked(Game.toTile(Game.toInt(unit.posX + (farSteps + Game.scale(stepSize)))), Game.toTile(Game.toInt(unit.posY)))) {
                        newX += farSteps;
                    }
                } else if (Game.hasTile(13) || Game.hasTile(3) || Game.hasTile(10)) {
                    blocked = true;
                    if (!Game.isBlocked(Game.toTile(Game.toInt(unit.posX)), Game.toTile(Game.toInt(unit.posY + (farSteps + Game.scale(stepSize)))))) {
                        newY += farSteps;
                    }
                    if (!Game.isBlocked(Game.toTile(Game.toInt(unit.posX - (farSteps + Game.scale(stepSize)))), Game.toTile(Game.toInt(unit.posY)))) {
                        newX -= farSteps;
                    }
                } else {
                    newY += step;
                    pixelY = Game.edgeOf(Game.toTile(pixelY)) + stepSize + 1;
                    snapY = true;
                }
                break;
            case 4242:
                if (Game.hasTile(7) || Game.hasTile(1) || Game.hasTile(8)) {
                    blocked = true;
                    if (!Game.isBlocked(Game.toTile(Game.toInt(unit.posX)), Game.toTile(Game.toInt(unit.posY - (farSteps + Game.scale(stepSize)))))) {
                        newY -= farSteps;
                    }
                    if (!Game.isBlocked(Game.toTile(Game.toInt(unit.posX - (farSteps + Game.scale(stepSize)))), Game.toTile(Game.toInt(unit.posY)))) {
                        newX -= farSteps;
                    }
                } else if (Game.hasTile(13) || Game.hasTile(2) || Game.hasTile(14)) {
                    blocked = true;
                    if (!Game.isBlocked(Game.toTile(Game.toInt(unit.posX)), Game.toTile(Game.toInt(unit.posY + (farSteps + Game.scale(stepSize)))))) {
                        newY += farSteps;
                    }
                    if (!Game.isBlocked(Game.toTile(Game.toInt(unit.posX - (farSteps + Game.scale(stepSize)))), Game.toTile(Game.toInt(unit.posY)))) {
                        newX -= farSteps;
                    }
                } else {
                    newX -= step;
                    snapX = true;
                }
                // The X snap position is recomputed only when facing is not vertical; otherwise
                // the unsnapped pixel x is used.
                if ((dirFlags & 3332) == 0) pixelX = Game.edgeOf(Game.toTile(pixelX)) + stepSize + 1;
                break;
            case 8776:
                if (Game.hasTile(9) || Game.hasTile(1) || Game.hasTile(8)) {
                    blocked = true;
                    if (!Game.isBlocked(Game.toTile(Game.toInt(unit.posX)), Game.toTile(Game.toInt(unit.posY - (farSteps + Game.scale(stepSize)))))) {
                        newY -= farSteps;
                    }
                    if (!Game.isBlocked(Game.toTile(Game.toInt(unit.posX + (farSteps + Game.scale(stepSize)))), Game.toTile(Game.toInt(unit.posY)))) {
                        newX += farSteps;
                    }
                } else if (Game.hasTile(15) || Game.hasTile(2) || Game.hasTile(14)) {
                    blocked = true;
                    if (!Game.isBlocked(Game.toTile(Game.toInt(unit.posX)), Game.toTile(Game.toInt(unit.posY + (farSteps + Game.scale(stepSize)))))) {
                        newY += farSteps;
                    }
                    if (!Game.isBlocked(Game.toTile(Game.toInt(unit.posX + (farSteps + Game.scale(stepSize)))), Game.toTile(Game.toInt(unit.posY)))) {
                        newX += farSteps;
                    }
                } else {
                    newX += step;
                    snapX = true;
                }
                if ((dirFlags & 3332) == 0) pixelX = Game.edgeOf(Game.toTile(pixelX)) + stepSize + 1;
                break;
            }
            // The new position is committed before the collision test, so the test checks where
            // the player would now stand.
            if (alwaysTrue()) {
                unit.posY = newY;
                unit.posX = newX;
            }
            // Strafe adds a sideways move of one chunk in the prevFlags direction and undoes both
            // axes if tryMoveX finds that spot blocked.
            if (mode == 3) {
                int savedX = unit.posX;
                int savedY = unit.posY;
                switch (direction) {
                case 1028:
                case 2304:
                    if ((prevFlags & 8776) != 0)
                        unit.posX += step;
                    if ((prevFlags & 4242) != 0)
                        unit.posX -= step;
                    break;
                case 4242:
                case 8776:
                    if ((prevFlags & 1028) != 0)
                        unit.posY -= step;
                    if ((prevFlags & 2304) != 0)
                        unit.posY += step;
                    break;
                }
                if (tryMoveX(unit, prevFlags, false, stepSize, false) || !alwaysTrue()) {
                    unit.posX = savedX;
                    unit.posY = savedY;
                }
            }
            // Only the first chunk asks tryStep to correct corners. On a hit, any pending snap is
            // applied and the move stops.
            if (tryStepFor(unit, direction, false, isFirst)) {
                if (snapX) unit.posX = Game.scale(pixelX);
                if (snapY) unit.posY = Game.scale(pixelY);
                return false;
            }
            isFirst = false;
        }
        return true;
    }

    /**
     * Probes the tile amount pixels ahead of the player and reports whether it is blocked. With
     * reset set, it first tries to slip past corners and to slide around head-on obstacles, moving
     * unit.posX/posY itself.
     */
    private static boolean tryStep(Unit unit, int flags, boolean snap, int nudge, boolean reset) {
        int offset = 0;
        int x = Game.toInt(unit.posX);
        int y = Game.toInt(unit.posY);
        int amount = nudge;
        // wallHit is cleared only when corner handling will run.
        if (reset) wallHit = false;
        // snap adds the current speed scaled by frame time to the probe distance.
        if (snap) {
            int frameScale = Game.scaleBy(75, Game.frameTime);
            amount += Game.toInt(animFrame * frameScale);
        }
        // Vertical move: the probe point moves up by amount, or down by amount - 1, and side
        // probes sit offset pixels to either side.
        if ((flags & 3332) != 0) {
            offset = stepSize - Game.toInt(Metrics.moveStep);
            if ((flags & 1028) != 0) y -= amount;
            else y += amount - 1;
            if (reset) {
                // The right corner is blocked and the left side open: the player nudges left by
                // moveStep, or snaps to the tile edge if the left side at its current row is
                // blocked.
                if (Game.isBlocked(Game.toTile(x + stepSize), Game.toTile(y))
                    && (!Game.isBlocked(Game.toTile(x - 9), Game.toTile(y)) || !Game.isBlocked(Game.toTile(x - offset), Game.toTile(y)))) {
                    if (!Game.isBlocked(Game.toTile(x - 9), Game.toTile(Game.toInt(Game.player.posY)))) {
                        unit.posX -= Metrics.moveStep;
                        // x is recomputed with toInt, as in the other branches.
                        x = Game.toInt(unit.posX);
                    } else {
                        unit.posX = Game.scale(Game.edgeOf(Game.toTile(x)) + stepSize);
                        offset = 0;
                    }
                    wallHit = true;
                } else if (Game.isBlocked(Game.toTile(x + 9), Game.toTile(y)) && Game.isBlocked(Game.toTile(x + offset), Game.toTile(y))
                           || !Game.isBlocked(Game.toTile(x - stepSize), Game.toTile(y))) {
                    // blocked head-on: slide around the obstacle
                    if (Game.isBlocked(Game.toTile(x - stepSize), Game.toTile(y)) && !blocked) {
                        // For a head-on block, the side already in pathMode is kept while it stays
                        // open. Otherwise the player goes left (3) when its tile lies beyond half
                        // of Sprite.widthOf(0) and left is free, else right (4) if free, else
                        // nothing (0).
                        if (pathMode == 3 && !Game.isBlocked(Game.toTile(Game.toInt(unit.posX - Metrics.sideStep)), Game.toTile(Game.toInt(unit.posY)))) {
                            unit.posX -= Metrics.moveStep;
                        } else if (pathMode == 4 && !Game.isBlocked(Game.toTile(Game.toInt(unit.posX + Metrics.sideStep)), Game.toTile(Game.toInt(unit.posY)))) {
                            unit.posX += Metrics.moveStep;
                        } else if (Game.toTile(Game.toInt(unit.posX)) > Sprite.widthOf(0) >> 1
                                   && !Game.isBlocked(Game.toTile(Game.toInt(unit.posX - Metrics.sideStep)), Game.toTile(Game.toInt(unit.posY)))) {
                            pathMode = 3;
                            unit.posX -= Metrics.moveStep;
                        } else if (!Game.isBlocked(Game.toTile(Game.toInt(unit.posX + Metrics.sideStep)), Game.toTile(Game.toInt(unit.posY)))) {
                            pathMode = 4;
                            unit.posX += Metrics.moveStep;
                        } else pathMode = 0;
                        x = Game.toInt(unit.posX);
                    }
                } else {
                    // The remaining case is a left corner: the player nudges right, or snaps to
                    // the tile edge.
                    if (!Game.isBlocked(Game.toTile(x + 9), Game.toTile(Game.toInt(Game.player.posY)))) {
                        unit.posX += Metrics.moveStep;
                        x = Game.toInt(unit.posX);
                    } else {
                        unit.posX = Game.scale(Game.edgeOf(Game.toTile(x)) + stepSize);
                        offset = 0;
                    }
                    wallHit = true;
                }
            }
        } else if ((flags & 13018) != 0) {
            // Horizontal move mirrors the vertical one with axes swapped. Here offset stays 0, so
            // the final test reduces to the tile at (x, y).
            if ((flags & 8776) != 0) x += amount - 1;
            else x -= amount;
            if (reset) {
                if (Game.isBlocked(Game.toTile(x), Game.toTile(y))
                    && (!Game.isBlocked(Game.toTile(x), Game.toTile(y - 5)) || !Game.isBlocked(Game.toTile(x), Game.toTile(y - 0)))) {
                    if (!Game.isBlocked(Game.toTile(Game.toInt(Game.player.posX)), Game.toTile(y - 5))) {
                        unit.posY -= Metrics.moveStep;
                        y = Game.toInt(unit.posY);
                    } else {
                        unit.posY = Game.scale(Game.edgeOf(Game.toTile(y)) + stepSize) + 1;
                    }
                    wallHit = true;
                } else if (Game.isBlocked(Game.toTile(x), Game.toTile(y)) && Game.isBlocked(Game.toTile(x), Game.toTile(y + 0))
                           || !Game.isBlocked(Game.toTile(x), Game.toTile(y - stepSize))) {
                    if (Game.isBlocked(Game.toTile(x), Game.toTile(y - stepSize)) && !blocked) {
                        if (pathMode == 1 && !Game.isBlocked(Game.toTile(Game.toInt(unit.posX)), Game.toTile(Game.toInt(unit.posY - Metrics.sideStep)))) {
                            unit.posY -= Metrics.moveStep;
                        } else if (pathMode == 2 && !Game.isBlocked(Game.toTile(Game.toInt(unit.posX)), Game.toTile(Game.toInt(unit.posY + Metrics.sideStep)))) {
                            unit.posY += Metrics.moveStep;
                        } else if (Game.toTile(Game.toInt(unit.posY)) > Sprite.heightOf(0) >> 1
                                   && !Game.isBlocked(Game.toTile(Game.toInt(unit.posX)), Game.toTile(Game.toInt(unit.posY - Metrics.sideStep)))) {
                            pathMode = 1;
                            unit.posY -= Metrics.moveStep;
                        } else if (!Game.isBlocked(Game.toTile(Game.toInt(unit.posX)), Game.toTile(Game.toInt(unit.posY + Metrics.sideStep)))) {
                            pathMode = 2;
                            unit.posY += Metrics.moveStep;
                        } else pathMode = 0;
                        y = Game.toInt(unit.posY);
                    }
                } else {
                    if (!Game.isBlocked(Game.toTile(Game.toInt(Game.player.posX)), Game.toTile(y + 9))) {
                        unit.posY += Metrics.moveStep;
                        y = Game.toInt(unit.posY);
                    } else
                        unit.posY = Game.scale(Game.edgeOf(Game.toTile(y)) + stepSize);
                    wallHit = true;
                }
            }
        }
        // Blocked if the center or any side probe lies on a blocked tile.
        if (Game.isBlocked(Game.toTile(x), Game.toTile(y)) || Game.isBlocked(Game.toTile(x + offset), Game.toTile(y + 0))
            || Game.isBlocked(Game.toTile(x - offset), Game.toTile(y - 0)) || Game.isBlocked(Game.toTile(x + offset), Game.toTile(y - 0))
            || Game.isBlocked(Game.toTile(x - offset), Game.toTile(y - 0))) return true;
        return false;
    }

    /**
     * Like tryStep but probes both axes with offsetX and offsetY. moveAlong calls it with reset
     * false and addSpeed false for the strafe check, so only the final five-point test runs there.
     */
    private static boolean tryMoveX(Unit unit, int flags, boolean addSpeed, int amount, boolean reset) {
        int offsetX = 0;
        int offsetY = 0;
        int x = Game.toInt(unit.posX);
        int y = Game.toInt(unit.posY);
        int step = amount;
        if (reset) wallHit = false;
        if (addSpeed) {
            int adj = Game.scaleBy(75, Game.frameTime);
            step += Game.toInt(animFrame * adj);
        }
        // A vertical flag shifts y by the step and sets the sideways spread in x; a horizontal
        // flag does the reverse.
        if ((flags & 3332) != 0) {
            offsetX = stepSize - Game.toInt(Metrics.moveStep);
            if ((flags & 1028) != 0) y -= step;
            else y += step - 1;
            if (reset) {
                if (Game.isBlocked(Game.toTile(x + stepSize), Game.toTile(y))
                    && (!Game.isBlocked(Game.toTile(x - 9), Game.toTile(y)) || !Game.isBlocked(Game.toTile(x - offsetX), Game.toTile(y)))) {
                    if (!Game.isBlocked(Game.toTile(x - 9), Game.toTile(y))) {
                        unit.posX -= Metrics.moveStep;
                        x = Game.scale(unit.posX);
                    } else {
                        unit.posX = Game.scale(Game.edgeOf(Game.toTile(x)) + stepSize);
                        offsetX = 0;
                    }
                    wallHit = true;
                } else if ((!Game.isBlocked(Game.toTile(x + 9), Game.toTile(y)) || !Game.isBlocked(Game.toTile(x + offsetX), Game.toTile(y)))
                           && Game.isBlocked(Game.toTile(x - stepSize), Game.toTile(y))) {
                    if (!Game.isBlocked(Game.toTile(x + 9), Game.toTile(y))) {
                        unit.posX += Metrics.moveStep;
                        x = Game.toInt(unit.posX);
                    } else {
                        unit.posX = Game.scale(Game.edgeOf(Game.toTile(x)) + stepSize);
                        offsetX = 0;
                    }
                    wallHit = true;
                }
            }
        } else if ((flags & 13018) != 0) {
            offsetY = stepSize - Game.toInt(Metrics.moveStep);
            if ((flags & 8776) != 0) x += step - 1;
            else x -= step;
            if (reset) {
                if (Game.isBlocked(Game.toTile(x), Game.toTile(y + stepSize))
                    && (!Game.isBlocked(Game.toTile(x), Game.toTile(y - 9)) || !Game.isBlocked(Game.toTile(x), Game.toTile(y - offsetY)))) {
                    if (!Game.isBlocked(Game.toTile(x), Game.toTile(y - 9))) {
                        unit.posY -= Metrics.moveStep;
                        y = Game.toInt(unit.posY);
                    } else {
                        unit.posY = Game.scale(Game.edgeOf(Game.toTile(y)) + stepSize);
                        offsetY = 0;
                    }
                    wallHit = true;
                } else if ((!Game.isBlocked(Game.toTile(x), Game.toTile(y + 9)) || !Game.isBlocked(Game.toTile(x), Game.toTile(y + offsetY)))
                           && Game.isBlocked(Game.toTile(x), Game.toTile(y - stepSize))) {
                    if (!Game.isBlocked(Game.toTile(x), Game.toTile(y + 9))) {
                        unit.posY += Metrics.moveStep;
                        y = Game.toInt(unit.posY);
                    } else {
                        unit.posY = Game.scale(Game.edgeOf(Game.toTile(y)) + stepSize);
                        offsetY = 0;
                    }
                    wallHit = true;
                }
            }
        }
        // Blocked if the center or any diagonal probe lies on a blocked tile.
        if (Game.isBlocked(Game.toTile(x), Game.toTile(y)) || Game.isBlocked(Game.toTile(x + offsetX), Game.toTile(y + offsetY))
            || Game.isBlocked(Game.toTile(x - offsetX), Game.toTile(y - offsetY)) || Game.isBlocked(Game.toTile(x + offsetX), Game.toTile(y - offsetY))
            || Game.isBlocked(Game.toTile(x - offsetX), Game.toTile(y - offsetY))) return true;
        return false;
    }

    /**
     * In mode 4 the probe distance is negated, so the test looks behind the player.
     */
    private static boolean tryStepFor(Unit unit, int flags, boolean snap, boolean reset) {
        int reach = stepSize;
        switch (mode) {
        case 4:
            reach = -reach;
            break;
        default:
            break;
        }
        boolean success = tryStep(unit, flags, snap, reach, reset);
        return success;
    }

    /*--- Use the best target in front of the player ---*/
    private static void useTarget(Unit unit) {
        // Handles the first filled slot that passes the facing rule and returns, so a lower slot
        // beats a higher one.
        for (int slot = 0; slot < 10; slot++) {
            if (unit.targets[slot] != null) {
                int targetType = typeForSlot(slot);
                Unit other = unit.targets[slot];
                switch (targetType) {
                case 2: {
                    // A type 2 target below the highest examined slot is skipped unless the player
                    // faces it, or unless that highest slot maps to type 55.
                    if (slot < maxClass && typeForSlot(maxClass) != 55 && !isFacing(unit, other)) {
                        break;
                    }
                    faceToward(unit, other);
                    boolean handled = false;
                    lastTargetId = -1;
                    // The player turns to the target and is forced idle before the target reacts.
                    dispatch(0, unit);
                    // When the player's data[8] is positive and frameCount has reached the
                    // target's data[26], the alternative cue (data[29]) or event (data[28]) takes
                    // priority.
                    if (unit.data[8] > 0 && frameCount >= other.data[26]) {
                        if (other.data[29] > 0) {
                            other.data[13] = 1;
                            other.turnAway();
                            lastTargetId = other.id;
                            int cue = other.data[29];
                            // Using the same cue twice in a row clears queuedItem instead of
                            // replaying it.
                            if ((Game.isPressed(5) || Game.isPressed(11)) && queuedItem == cue) {
                                queuedItem = -1;
                                return;
                            }
                            queuedItem = cue;
                            Game.playCue(cue);
                            handled = true;
                        } else if (other.data[28] > 0) {
                            other.data[13] = 1;
                            other.turnAway();
                            Game.triggerEvent(other.data[28], other.id, -1, -1);
                            handled = true;
                        }
                    }
                    // Otherwise the ordinary cue data[6] plays, with the same alternation; failing
                    // that, event data[5] fires.
                    if (!handled) {
                        if (other.data[6] > 0) {
                            other.data[13] = 1;
                            other.turnAway();
                            lastTargetId = other.id;
                            int cue = other.data[6];
                            if (!Game.isPressed(5) && !Game.isPressed(11) || queuedItem != cue) {
                                queuedItem = cue;
                                Game.playCue(cue);
                                return;
                            }
                            queuedItem = -1;
                            return;
                        }
                        if (other.data[5] > 0) {
                            other.data[13] = 1;
                            other.turnAway();
                            Game.triggerEvent(other.data[5], other.id, -1, -1);
                        }
                    }
                    return;
                }
                case 6:
                    if (slot < maxClass && typeForSlot(maxClass) != 55 && !isFacing(unit, other)) {
                        break;
                    }
                    faceToward(unit, other);
                    // Props play their cue when it counts as set under the id rule from setup;
                    // otherwise they fire event data[3] with the player's id.
                    if (other.data[2] > 0 && other.id < 10000 || other.data[2] > 10000 && other.id >= 10000) {
                        Game.playCue(other.data[2]);
                        return;
                    }
                    if (other.data[3] > 0) {
                        Game.triggerEvent(other.data[3], unit.id, -1, -1);
                    }
                    return;
                case 7:
                    if (slot < maxClass && typeForSlot(maxClass) != 55 && !isFacing(unit, other)) {
                        break;
                    }
                    faceToward(unit, other);
                    if (other.data[2] > 0 && other.id < 10000 || other.data[2] > 10000 && other.id >= 10000) {
                        Game.playCue(other.data[2]);
                        return;
                    }
                    if (other.data[3] > 0) {
                        Game.triggerEvent(other.data[3], unit.id, -1, -1);
                    }
                    return;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Uses the static dirFlags, not either unit's facing. Equal coordinates count as not facing.
     */
    public static final boolean isFacing(Unit unit, Unit other) {
        switch (dirFlags) {
        case 1028:
            if (unit.posY > other.posY) {
                return true;
            }
            return false;
        case 2304:
            if (unit.posY < other.posY) {
                return true;
            }
            return false;
        case 4242:
            if (unit.posX > other.posX) {
                return true;
            }
            return false;
        case 8776:
            if (unit.posX < other.posX) {
                return true;
            }
            return false;
        default:
            return false;
        }
    }

    /**
     * Chooses up only when the other unit is above and the vertical gap is larger, otherwise right
     * or left by x. It picks only up, left or right, then refreshes the animation.
     */
    private static void faceToward(Unit unit, Unit other) {
        if ((unit.posY - other.posY < 0 ? -(unit.posY - other.posY) : unit.posY - other.posY)
                > (unit.posX - other.posX < 0 ? -(unit.posX - other.posX) : unit.posX - other.posX) && unit.posY > other.posY) {
            setDirFlags(1028);
        } else if (unit.posX < other.posX) {
            setDirFlags(8776);
        } else {
            setDirFlags(4242);
        }
        chooseAnim(unit.sprite);
    }

    /*--- Walk to the point stored in data[5], data[6] ---*/
    private boolean walkToMarker() {
        // Heads for the pixel point in data[5] and data[6], one axis at a time: x first, then y.
        int tileX = Game.toTile(Game.toInt(posX));
        int tileY = Game.toTile(Game.toInt(posY));
        int goalTileX = Game.toTile(data[5]);
        int goalTileY = Game.toTile(data[6]);
        // A stopped player restarts at speed 98 so the walk cannot stall.
        if (animFrame <= 0) {
            animFrame = 98;
        }
        // Pixels per call are speed × frame adjustment >> 10, applied through Game.scale.
        int speed = animFrame * Game.scaleBy(75, Game.frameTime) >> 10;
        // Inside the goal tile the approach clamps at the exact pixel, so it cannot overshoot.
        if (tileX == goalTileX && tileY == goalTileY) {
            int atX = Game.toInt(posX);
            int atY = Game.toInt(posY);
            int goalX = data[5];
            int goalY = data[6];
            if (atX != goalX) {
                if (atX > goalX) {
                    posX -= Game.scale(speed);
                    if (posX < Game.scale(goalX)) {
                        posX = Game.scale(goalX);
                    }
                    dirFlags = 4242;
                } else if (atX < goalX) {
                    posX += Game.scale(speed);
                    if (posX > Game.scale(goalX)) {
                        posX = Game.scale(goalX);
                    }
                    dirFlags = 8776;
                }
            } else if (atY != goalY) {
                if (atY > goalY) {
                    posY -= Game.scale(speed);
                    if (posY < Game.scale(goalY)) {
                        posY = Game.scale(goalY);
                    }
                    dirFlags = 1028;
                } else if (atY < goalY) {
                    posY += Game.scale(speed);
                    if (posY > Game.scale(goalY)) {
                        posY = Game.scale(goalY);
                    }
                    dirFlags = 2304;
                }
            }
            // Arrival sets idle mode and attackPending and returns true, which makes stepAi skip
            // moveAlong.
            if (Game.toInt(posX) == goalX && Game.toInt(posY) == goalY) {
                dispatch(0, this);
                attackPending = true;
                return true;
            }
            chooseAnim(sprite);
            return false;
        }
        // Outside the goal tile the player moves a full step toward the tile without clamping,
        // facing the direction of travel.
        if (tileX != goalTileX) {
            if (goalTileX < tileX) {
                posX -= Game.scale(speed);
                dirFlags = 4242;
            } else {
                posX += Game.scale(speed);
                dirFlags = 8776;
            }
        } else if (goalTileY < tileY) {
            posY -= Game.scale(speed);
            dirFlags = 1028;
        } else {
            posY += Game.scale(speed);
            dirFlags = 2304;
        }
        chooseAnim(sprite);
        return false;
    }

    /**
     * Returns true; moveAlong uses it to commit positions and its strafe check.
     */
    private static boolean alwaysTrue() {
        return true;
    }

    /**
     * Direction codes: 0 up, 1 down, 2 right, 3 left. Other codes leave dirFlags unchanged.
     */
    public static void setDirection(int direction) {
        switch (direction) {
        case 0:
            dirFlags = 1028;
            return;
        case 1:
            dirFlags = 2304;
            return;
        case 2:
            dirFlags = 8776;
            break;
        case 3:
            dirFlags = 4242;
            return;
        default:
            break;
        }
    }

    /**
     * Forces the player idle and clears Game.stopMoving; does nothing while Game.player is null.
     */
    public static void resetPlayer() {
        if (Game.player != null) {
            dispatch(0, Game.player);
            Game.stopMoving = false;
        }
    }

    /**
     * Plays one cue from data[1..12]. With data[0] == 0 it picks among the leading non-zero
     * entries; otherwise it indexes by a game value.
     */
    public final void selectCue() {
        if (data[0] == 0) {
            int count = 0;
            // Counts entries until the first 0. With data = {0, 5, 9, 0}, the count is 2.
            for (int i = 1; i < 13 && data[i] != 0; i++) {
                count++;
            }
            int pick = Game.randRange(0, count);
            // While the active unit is type 2, the pick becomes its id modulo the count, so the
            // same speaker gets the same line. Id 7 with count 2 picks data[2], which is 9. This
            // needs data[1] non-zero, since the count is the divisor.
            if (Game.activeUnit != null && Game.activeUnit.type == 2) {
                pick = Game.activeUnit.id % count;
            }
            Game.playCue(data[1 + pick]);
            return;
        }
        // Sources: 1 is the counter, 2 to 8 are stats[0] to stats[6], 9 is levelId - 18 (level 20
        // gives 2), and 10 is 0. The value must stay below 12 to index within 13 entries.
        int value = 0;
        switch (data[0]) {
        case 0:
            value = Game.randRange(0, 100);
            break;
        case 1:
            value = Game.counterValue;
            break;
        case 2:
            value = Game.stats[0];
            break;
        case 3:
            value = Game.stats[1];
            break;
        case 4:
            value = Game.stats[2];
            break;
        case 5:
            value = Game.stats[3];
            break;
        case 6:
            value = Game.stats[4];
            break;
        case 7:
            value = Game.stats[5];
            break;
        case 8:
            value = Game.stats[6];
            break;
        case 9:
            value = Game.levelId - 19 + 1;
            break;
        case 10:
            value = 0;
            break;
        default:
            break;
        }
        // fall back to lower entries that are unset (-1)
        while (value >= 0) {
            if (data[1 + value] == -1) {
                value--;
                continue;
            }
            // A 0 entry stops without a cue. If every entry down to data[1] is -1, the loop ends
            // with nothing played.
            if (data[1 + value] == 0) {
                return;
            }
            Game.playCue(data[1 + value]);
            break;
        }
    }

    /**
     * Reads a game value chosen by data[0], compares it with data[2] by data[1] (0 equal, 1 not
     * equal, 2 less, 3 greater), and plays data[3] when true or data[4] when false.
     */
    public final void compareCue() {
        int value = 0;
        int comparison = data[1];
        int reference = data[2];
        int cueIfTrue = data[3];
        int cueIfFalse = data[4];
        int cue = 0;
        switch (data[0]) {
        case 0:
            value = Game.randRange(0, 100);
            break;
        case 1:
            value = Game.counterValue;
            break;
        case 2:
            value = Game.stats[0];
            break;
        case 3:
            value = Game.stats[1];
            break;
        case 4:
            value = Game.stats[2];
            break;
        case 5:
            value = Game.stats[3];
            break;
        case 6:
            value = Game.stats[4];
            break;
        case 7:
            value = Game.stats[5];
            break;
        case 8:
            value = Game.stats[6];
            break;
        case 9:
            value = Game.levelId - 19 + 1;
            break;
        case 10:
            value = 0;
            break;
        default:
            break;
        }
        switch (comparison) {
        case 0:
            if (value == reference) {
                cue = cueIfTrue;
                break;
            }
            cue = cueIfFalse;
            break;
        case 1:
            if (value != reference) {
                cue = cueIfTrue;
                break;
            }
            cue = cueIfFalse;
            break;
        case 2:
            if (value < reference) {
                cue = cueIfTrue;
                break;
            }
            cue = cueIfFalse;
            break;
        case 3:
            if (value > reference) {
                cue = cueIfTrue;
                break;
            }
            cue = cueIfFalse;
            break;
        default:
            break;
        }
        // An unknown comparison code or a 0 cue plays nothing.
        if (cue == 0) {
            return;
        }
        Game.playCue(cue);
    }

    /**
     * Claims the first free entry for this unit's path id; a full table leaves it unclaimed.
     */
    private void addSlot() {
        for (int i = 0; i < 5; i++) {
            if (slots[i] == -1) {
                slots[i] = data[15];
                return;
            }
        }
    }

    /**
     * Frees every entry holding this path id, duplicates included.
     */
    private void removeSlot() {
        for (int i = 0; i < 5; i++) {
            if (slots[i] == data[15]) slots[i] = -1;
        }
    }

    /**
     * A unit without a path (data[15] == -1) never counts as listed.
     */
    private boolean hasSlot() {
        if (data[15] == -1) return false;
        for (int i = 0; i < 5; i++) {
            if (slots[i] == data[15]) return true;
        }
        return false;
    }

    /**
     * Asking for the current state does nothing, so an animation does not restart. Otherwise the
     * old state moves to data[20]. State 0 idles, 1 and 2 walk, 3 waits at a waypoint, 4 blocks in
     * place while holding a slot, and 5 yields.
     */
    public final void setState(int stateCode) {
        if (data[9] == stateCode) return;
        switch (stateCode) {
        case 5:
            queueAnim(actionTable[0 + data[12]][facing], -1);
            break;
        case 3:
            // The path unit must be in layer 1. The wait time and animation row come from the
            // current waypoint: data[3 + 4i] and data[2 + 4i] with i = data[14].
            if (data[15] > 0) {
                Unit target = findInLayer(data[15], 1);
                data[16] = target.data[3 + 4 * data[14]];
                sprite.setAnim(actionTable[target.data[2 + 4 * data[14]]][facing], -1);
            }
            break;
        case 0:
            queueAnim(actionTable[0 + data[12]][facing], -1);
            break;
        // Entering state 4 claims this path's slot, which makes other walkers on the same path
        // yield.
        case 4:
            addSlot();
            queueAnim(actionTable[0 + data[12]][facing], -1);
            break;
        }
        data[20] = data[9];
        data[9] = stateCode;
    }

    private void updateState() {
        // With data[25] positive, visibility follows the player's data[8].
        if (data[25] > 0) {
            if (Game.player.data[8] > 0) {
                inactive = false;
            } else {
                inactive = true;
            }
        }
        switch (data[9]) {
        case 0:
            idle();
            break;
        case 1:
        case 2:
            chase();
            break;
        case 3:
            waitTurn();
            break;
        case 4:
            idleCheck();
            break;
        case 5:
            // A yielding walker resumes walking once its path id is free again.
            if (!hasSlot()) {
                setState(1);
            }
            break;
        }
    }
    /**
     * Puts the unit on its goal pixel (data[10], data[11]).
     */
    private void resetTarget() {
        posX = Game.scale(data[10]);
        posY = Game.scale(data[11]);
    }

    /**
     * Walks toward the goal pixel in data[10] and data[11], optionally along a path search, and
     * hands over to the next waypoint state on arrival.
     */
    private void chase() {
        // With Game.aloneCam the walker jumps straight to its goal.
        if (Game.aloneCam) {
            resetTarget();
        }
        // Modes 1 and 2 suspend the walk while off screen. The walker leaves when it goes more
        // than 35 pixels outside the view and resumes once back inside 10..166 by 10..210.
        if (data[24] == 1 || data[24] == 2) {
            if (data[24] == 1) {
                if (screenY < -35 || screenX < -35 || screenY > 315 || screenX > 211) data[24] = 2;
            }
            if (data[24] == 2) {
                if (screenY > 10 && screenY < 210 && screenX > 10 && screenX < 166) data[24] = 1;
            }
            if (data[24] == 2) return;
        } else if (data[24] == 3) {
            // Mode 3, kind 2: the walker waits for its appear animation, disappears after the
            // leave animation, and starts leaving when the player's facing differs from data[30].
            if (kind == 2) {
                if (sprite.anim == actionTable[131][facing] && !sprite.isDone()) return;
                if (sprite.anim == actionTable[132][facing] && sprite.isDone()) {
                    data[24] = 0;
                    inactive = true;
                    return;
                } else if (data[30] != dirFlags) {
                    queueAnim(actionTable[132][facing], 1);
                    return;
                }
            }
            // Every 1000 ms the goal is retargeted to 50 pixels vertically or 60 pixels
            // horizontally from the player, on the side set by data[30]; facing up (1028) puts the
            // goal below the player.
            data[42] -= Game.frameTime;
            if (data[42] <= 0) {
                data[42] = 1000;
                data[10] = Game.toInt(Game.player.posX);
                data[11] = Game.toInt(Game.player.posY);
                switch (data[30]) {
                case 1028:
                    data[11] += 50;
                    break;
                case 2304:
                    data[11] -= 50;
                    break;
                case 4242:
                    data[10] += 60;
                    break;
                case 8776:
                    data[10] -= 60;
                    break;
                }
            }
        }
        int myTileX = Game.toTile(Game.toInt(posX));
        int myTileY = Game.toTile(Game.toInt(posY));
        int plTileX = Game.toTile(Game.toInt(Game.player.posX));
        int plTileY = Game.toTile(Game.toInt(Game.player.posY));
        int tgTileX = Game.toTile(data[10]);
        int tgTileY = Game.toTile(data[11]);
        int mapW = Sprite.widthOf(0);
        int mapH = Sprite.heightOf(0);
        boolean wasLeft = false;
        boolean wasRight = false;
        boolean wasAbove = false;
        boolean wasBelow = false;
        // For the controlled walker, the side of the goal it starts on is remembered to catch
        // overshoot later.
        if (Game.playerControl && id == playerFocus) {
            if (myTileX < tgTileX) {
                wasLeft = true;
            }
            if (myTileX > tgTileX) {
                wasRight = true;
            }
            if (myTileY < tgTileY) {
                wasAbove = true;
            }
            if (myTileY > tgTileY) {
                wasBelow = true;
            }
        }
        // Path search runs only when data[21] is 1 and movement is enabled, or always in mode 3.
        // It is off whenever a tile lies outside the layer or there is no pathFinder.
        int usePath = data[21];
        if (!Game.useMovement) usePath = 0;
        if (data[24] == 3) usePath = 1;
        if (myTileX < 0 || myTileY < 0 || myTileX >= mapW || myTileY >= mapH
            || tgTileX < 0 || tgTileY < 0 || tgTileX >= mapW || tgTileY >= mapH || pathFinder == null) usePath = 0;
        // The search repeats when the goal tile changed or pathY[0] is -1, and then starts from
        // the last node.
        if (usePath == 1 && pathFinder != null && (pathY[0] == -1 || tgTileX != pathY[0] || tgTileY != pathY[1])) {
            pathX[0] = myTileX;
            pathX[1] = myTileY;
            pathY[0] = tgTileX;
            pathY[1] = tgTileY;
            pathFinder.search(pathX[0], pathX[1], pathOffset, pathY[0], pathY[1]);
            pathCount = pathFinder.length();
            pathIndex = pathCount - 1;
        }
        int nextTileX = 0;
        int nextTileY = 0;
        // A failed node lookup makes the walker face the player and enter state 7.
        if (usePath == 1) {
            try {
                nextTileX = pathFinder.nodeX(pathIndex);
                nextTileY = pathFinder.nodeY(pathIndex);
            } catch (final Exception e) {
                turnAway();
                setState(7);
                return;
            }
        } else {
            nextTileX = tgTileX;
            nextTileY = tgTileY;
        }
        // A walker whose path id is listed in slots yields in state 5.
        if (hasSlot()) {
            setState(5);
            return;
        }
        // Pixels per call: state 1 uses 98 × frameTime >> 10 and state 2 uses data[23] × frameTime
        // >> 10; both give 3 at a frameTime of 40.
        int speed = -1;
        if (data[9] == 1) {
            speed = 98;
            speed = (speed * Game.frameTime) >> 10;
        } else if (data[9] == 2) {
            speed = data[23];
            speed = (speed * Game.frameTime) >> 10;
        }
        // Inside the goal tile the approach goes x first, then y, clamped to the exact pixel.
        // data[12] records the direction: 3 left, 2 right, 0 up, 1 down.
        if (myTileX == tgTileX && myTileY == tgTileY) {
            data[42] = 0;
            int atX = Game.toInt(posX);
            int atY = Game.toInt(posY);
            int goalX = data[10];
            int goalY = data[11];
            if (atX != goalX) {
                if (atX > goalX) {
                    posX -= Game.scale(speed);
                    if (posX < Game.scale(goalX)) {
                        posX = Game.scale(goalX);
                    }
                    data[12] = 3;
                } else if (atX < goalX) {
                    posX += Game.scale(speed);
                    if (posX > Game.scale(goalX)) {
                        posX = Game.scale(goalX);
                    }
                    data[12] = 2;
                }
            } else if (atY != goalY) {
                if (atY > goalY) {
                    posY -= Game.scale(speed);
                    if (posY < Game.scale(goalY)) {
                        posY = Game.scale(goalY);
                    }
                    data[12] = 0;
                } else if (atY < goalY) {
                    posY += Game.scale(speed);
                    if (posY > Game.scale(goalY)) {
                        posY = Game.scale(goalY);
                    }
                    data[12] = 1;
                }
            }
            // Arrival plays cue data[22] once, marks attackPending for the controlled walker, and
            // waits at the path (state 3) if the path unit still exists in layer 1, otherwise
            // idles.
            if (Game.toInt(posX) == goalX && Game.toInt(posY) == goalY) {
                if (data[24] == 3) return;
                if (data[22] > 0) {
                    Game.playCue(data[22]);
                    data[22] = -1;
                    data[41] = -1;
                }
                if (Game.playerControl && id == playerFocus) {
                    attackPending = true;
                }
                if (data[15] > 0) {
                    Unit other = findInLayer(data[15], 1);
                    if (other == null) setState(0);
                    else setState(3);
                } else
                    setState(0);
                return;
            }
            updateAnim();
            return;
        }
        // Moving: moveUnit(this, 1) runs and a re-sort is requested.
        Game.moveUnit(this, 1);
        flags |= 1;
        // The path node is advanced before moving when the current tile is already the node.
        if (usePath == 1 && myTileX == nextTileX && myTileY == nextTileY && pathIndex > 0) {
            pathIndex--;
        }
        // A step along x is refused, entering state 4 instead, when the player is fewer than 2
        // tiles off the row and up to 2 tiles ahead. The controlled walker is exempt.
        if (myTileX != nextTileX) {
            if (nextTileX < myTileX) {
                int vDist = plTileY - myTileY;
                if (vDist < 0) vDist = -vDist;
                if (vDist < 2 && plTileX < myTileX && myTileX - plTileX <= 2 && (!Game.playerControl || playerFocus != id)) {
                    setState(4);
                    return;
                }
                posX -= Game.scale(speed);
                data[12] = 3;
            } else {
                int vDist = plTileY - myTileY;
                if (vDist < 0) vDist = -vDist;
                if (vDist < 2 && plTileX > myTileX && plTileX - myTileX <= 2 && (!Game.playerControl || playerFocus != id)) {
                    setState(4);
                    return;
                }
                posX += Game.scale(speed);
                data[12] = 2;
            }
        }
        // y moves when a path is used, or once x matches; the player check mirrors the x case.
        if (myTileY != nextTileY && (usePath == 1 || myTileX == nextTileX)) {
            if (nextTileY < myTileY) {
                int hDist = plTileX - myTileX;
                if (hDist < 0) hDist = -hDist;
                if (hDist < 2 && plTileY < myTileY && myTileY - plTileY <= 2 && (!Game.playerControl || playerFocus != id)) {
                    setState(4);
                    return;
                }
                posY -= Game.scale(speed);
                data[12] = 0;
            } else {
                int hDist = plTileX - myTileX;
                if (hDist < 0) hDist = -hDist;
                if (hDist < 2 && plTileY > myTileY && plTileY - myTileY <= 2 && (!Game.playerControl || playerFocus != id)) {
                    setState(4);
                    return;
                }
                posY += Game.scale(speed);
                data[12] = 1;
            }
        }
        // do not overshoot the goal tile under direct control
        if (Game.playerControl && id == playerFocus) {
            // The controlled walker is put back on the goal pixel on any axis where it has passed
            // the goal tile.
            int newTileX = Game.toTile(Game.toInt(posX));
            int newTileY = Game.toTile(Game.toInt(posY));
            if (newTileX < tgTileX && wasRight || newTileX > tgTileX && wasLeft) {
                posX = Game.scale(data[10]);
            }
            if (newTileY < tgTileY && wasBelow || newTileY > tgTileY && wasAbove) {
                posY = Game.scale(data[11]);
            }
        }
        // The path index is advanced again after moving, so a node reached this call is left
        // behind.
        if (usePath == 1) {
            int newTileX = Game.toTile(Game.toInt(posX));
            int newTileY = Game.toTile(Game.toInt(posY));
            if (newTileX == nextTileX && newTileY == nextTileY && pathIndex > 0) {
                pathIndex--;
            }
        }
        updateAnim();
    }

    /**
     * State 1 uses walking rows 12 + direction. State 2 uses rows 44 + direction only when
     * data[23] is at least 90, otherwise the walking rows. The animation is queued only when it
     * differs from the current one.
     */
    private void updateAnim() {
        if (data[9] == 1 && sprite.anim != actionTable[12 + data[12]][facing]) {
            queueAnim(actionTable[12 + data[12]][facing], -1);
        } else if (data[9] == 2 && sprite.anim != actionTable[44 + data[12]][facing]) {
            if (data[23] < 90) {
                queueAnim(actionTable[12 + data[12]][facing], -1);
            } else {
                queueAnim(actionTable[44 + data[12]][facing], -1);
            }
        }
    }

    /**
     * While in state 4, the walker stays put as long as the player is fewer than 2 tiles across
     * and up to 2 tiles ahead toward the goal tile. Once clear, it resumes walking and frees its
     * slot.
     */
    private void idleCheck() {
        int tileX = Game.toTile(Game.toInt(posX));
        int tileY = Game.toTile(Game.toInt(posY));
        int plX = Game.toTile(Game.toInt(Game.player.posX));
        int plY = Game.toTile(Game.toInt(Game.player.posY));
        int goalX = Game.toTile(data[10]);
        int goalY = Game.toTile(data[11]);
        if (tileX != goalX) {
            if (goalX < tileX) {
                int dist = plY - tileY;
                if (dist < 0) dist = -dist;
                if (dist < 2) {
                    if (plX < tileX) {
                        if (tileX - plX <= 2) {
                            return;
                        }
                    }
                }
            } else {
                int dist = plY - tileY;
                if (dist < 0) dist = -dist;
                if (dist < 2) {
                    if (plX > tileX) {
                        if (plX - tileX <= 2) {
                            return;
                        }
                    }
                }
            }
        } else {
            if (goalY < tileY) {
                int dist = plX - tileX;
                if (dist < 0) dist = -dist;
                if (dist < 2) {
                    if (plY < tileY) {
                        if (tileY - plY <= 2) {
                            return;
                        }
                    }
                }
            } else {
                int dist = plX - tileX;
                if (dist < 0) dist = -dist;
                if (dist < 2) {
                    if (plY > tileY) {
                        if (plY - tileY <= 2) {
                            return;
                        }
                    }
                }
            }
        }
        setState(1);
        removeSlot();
    }

    /*--- Face the player ---*/
    private void turnAway() {
        // Picks row 0 when the player is above and the vertical gap is larger, row 2 when the
        // player is to the right, else row 3. Row 1 is not chosen.
        short anim;
        if ((posY - Game.player.posY < 0 ? -(posY - Game.player.posY) : posY - Game.player.posY)
                > (posX - Game.player.posX < 0 ? -(posX - Game.player.posX) : posX - Game.player.posX)
                && posY > Game.player.posY) {
            anim = actionTable[0][facing];
        } else if (posX < Game.player.posX) {
            anim = actionTable[2][facing];
        } else {
            anim = actionTable[3][facing];
        }
        sprite.setAnim(anim, -1);
    }

    /**
     * A value other than -1 in data[41] locks the animation against queued changes.
     */
    private void queueAnim(final int anim, final int loop) {
        if (data[41] != -1) return;
        sprite.setAnim(anim, loop);
    }

    /**
     * Both branches return data[3].
     */
    public final int slotThree() {
        if (type == 1) return data[3];
        return data[3];
    }

    /**
     * In mode 4 the walker follows the appear animation with its idle row and vanishes after the
     * leave animation. A change of player facing since prepareAttack starts the leave animation.
     */
    private void idle() {
        if (data[24] == 4) {
            if (sprite.anim == actionTable[131][facing] && sprite.isDone()) {
                queueAnim(actionTable[0 + data[12]][facing], -1);
            }
            if (sprite.anim == actionTable[132][facing] && sprite.isDone()) {
                data[24] = 0;
                inactive = true;
                return;
            } else if (data[30] != dirFlags) {
                queueAnim(actionTable[132][facing], 1);
                return;
            }
        }
        // After a talk (data[13] set by useTarget), the pose from row data[0] is restored once.
        if (data[13] == 1) {
            sprite.setAnim(actionTable[data[0]][facing], -1);
            data[13] = 0;
        }
    }

    /**
     * Counts down the wait at a waypoint; when it runs out, moves on to the next waypoint.
     */
    private void waitTurn() {
        if (data[16] <= 0) {
            data[16] = 0;
            Unit other = findInLayer(data[15], 1);
            // The index advances first, so linkPair's waypoint 0 leads to waypoint 1 next.
            data[14]++;
            // Past the last waypoint (index 4, or an x of -1), a path with loop flag data[16]
            // restarts at 0; otherwise the walker idles. For example, after waypoint 1 with
            // data[8] = -1, a looping path heads back to waypoint 0.
            if (other == null || data[14] >= 4 || other.data[0 + 4 * data[14]] == -1) {
                if (other != null && other.data[16] != 0) {
                    data[14] = 0;
                } else {
                    setState(0);
                    return;
                }
            }
            data[10] = other.data[0 + 4 * data[14]];
            data[11] = other.data[1 + 4 * data[14]];
            // The run flag data[17 + i] of the next waypoint selects fast state 2 at speed 90,
            // otherwise walking.
            if (other.data[17 + data[14]] == 1) {
                data[23] = 90;
                setState(2);
            } else
                setState(1);
        }
        data[16] -= Game.frameTime;
    }

    /**
     * Activates the walker. Kind 2 is placed 50 pixels behind the player vertically or 60
     * horizontally (facing up puts it below), records the facing in data[30] and starts the appear
     * animation.
     */
    public final void prepareAttack() {
        inactive = false;
        if (kind == 2) {
            int newX = Game.player.posX;
            int newY = Game.player.posY;
            data[30] = dirFlags;
            switch (dirFlags) {
            case 1028:
                newY += Game.scale(50);
                data[12] = 0;
                break;
            case 2304:
                data[12] = 1;
                newY += Game.scale(-50);
                break;
            case 4242:
                data[12] = 3;
                newX += Game.scale(60);
                break;
            case 8776:
                data[12] = 2;
                newX += Game.scale(-60);
            }
            posX = newX;
            posY = newY;
        }
        if (kind == 2) {
            queueAnim(actionTable[131][facing], 1);
        }
        // Mode 3 starts walking for kind 2, or blocks in state 4 with a 500 ms retarget timer for
        // other kinds. Mode 4 idles.
        if (data[24] == 3) {
            if (kind == 2) {
                setState(1);
            } else {
                setState(4);
                data[42] = 500;
            }
        } else if (data[24] == 4) {
            setState(0);
        }
    }

    /**
     * 88 and 110 are half of the 176 by 220 view, so the parent sits at the view center.
     */
    public final void setParent(final Unit unit) {
        if (unit != null) {
            parent = unit;
            moveMode = 1;
            posX = parent.posX - Game.scale(88);
            posY = parent.posY - Game.scale(110);
        }
    }
    /**
     * Starts an ease from the current pixel position to the parent over time ms.
     */
    public final void setTarget(final Unit unit, final int time) {
        if (unit != null) {
            parent = unit;
            duration = time;
            elapsed = 0;
            startX = Game.toInt(posX);
            startY = Game.toInt(posY);
            moveMode = 0;
        }
    }
    /**
     * Clears camera offsets and sway, then eases back to the player over 500 ms.
     */
    public final void resetMotion() {
        Game.camOffsetX = 0;
        Game.camOffsetY = 0;
        swayAngle = 0;
        setTarget(Game.player, 500);
    }

    /**
     * Positions the camera for this frame and scrolls every background layer of the screen to it;
     * nothing happens while Game.isBuilding is set.
     */
    private void clampCamera() {
        if (Game.isBuilding) return;
        if (parent != null) {
            // In gameState 2 the camera snaps to center the parent, 80 pixels higher for the
            // player, and skips scrolling when either coordinate is negative.
            if (Game.gameState == 2) {
                if (Game.singleTarget || parent.id != -1) {
                    posX = parent.posX - Game.scale(88);
                    posY = parent.posY - Game.scale(110);
                    if (parent.id == Game.player.id) {
                        posY -= Game.scale(80);
                    }
                } else {
                    posX = parent.posX - Game.scale(88);
                    posY = parent.posY - Game.scale(110);
                }
                if (posX < 0 || posY < 0) return;
                for (int layerIndex = 0; layerIndex < Game.screenCounts[Game.screenIndex]; layerIndex++) {
                    if (!Game.frozen) {
                        Sprite.scrollLayer(layerIndex, Game.toInt(posX), Game.toInt(posY));
                    }
                }
                return;
            }
            int easeX = 0;
            int easeY = 0;
            // Base position: the parent centered, plus camOffsetX/Y, and 80 pixels higher for the
            // player.
            int baseY = parent.posY - Game.scale(110) + Game.scale(Game.camOffsetY);
            int baseX = parent.posX - Game.scale(88) + Game.scale(Game.camOffsetX);
            posX = baseX;
            posY = baseY;
            if (parent == Game.player) {
                posY -= Game.scale(80);
                if (moveMode == 1 && (swayAngle < -5000 || swayAngle > 5000)) {
                    posY += (Game.divide(Game.scale(swayAngle), Game.scale(1000)));
                }
            }
            posX -= Game.scale(offsetX);
            posY -= Game.scale(offsetY);
            clampToCamera();
            posX += Game.scale(offsetX);
            posY += Game.scale(offsetY);
            int frameTime = Game.frameTime;
            switch (moveMode) {
            case 0:
                // In the last 250 ms of the ease, each frame adds half a frame time to the
                // duration. At frameTime 50, a 500 ms ease reaching 300 ms becomes 525.
                if (elapsed > duration - 250) {
                    duration += ((Game.frameTime * 50) / 100);
                }
                int[] out = new int[2];
                // Progress in thousandths: 250 ms of 500 gives 500. The lerp result replaces the
                // base position and clamp for this frame.
                int totalTime = elapsed * 1000;
                totalTime = totalTime / duration;
                int targetY = Game.toInt(parent.posY) - 110;
                if (parent == Game.player) targetY -= 80;
                Game.lerp(out, startX, startY, Game.toInt(parent.posX) - 88, targetY, totalTime);
                posX = Game.scale(out[0]);
                posY = Game.scale(out[1]);
                elapsed += frameTime;
                if (elapsed >= duration) {
                    moveMode = 1;
                }
                break;
            case 1:
                // In follow mode, sway shrinks by 3/70 and 4/70 of frameTime per frame (3 and 4
                // pixels at frameTime 70) without crossing 0.
                easeX = (3 * frameTime) / 70;
                easeY = (4 * frameTime) / 70;
                break;
            }
            if (moveMode != 0) {
                if (swayY > 0) {
                    swayY = (swayY - easeY) > 0 ? swayY - easeY : 0;
                }
                if (swayY < 0) {
                    swayY = (swayY + easeY) < 0 ? swayY + easeY : 0;
                }
                if (swayX > 0) {
                    swayX = (swayX - easeX) > 0 ? swayX - easeX : 0;
                }
                if (swayX < 0) {
                    swayX = (swayX + easeX) < 0 ? swayX + easeX : 0;
                }
                posX -= Game.scale(swayX + offsetX);
                posY -= Game.scale(swayY + offsetY);
            }
            // While Game.cameraShakeFrames counts down, each frame adds a random offset within
            // ±shakeAmp on both axes.
            if (Game.cameraShakeFrames > 0) {
                Game.cameraShakeFrames--;
                Game.shakeDx = Game.scale(Game.randRange(0, Game.shakeAmp * 2) - Game.shakeAmp);
                Game.shakeDy = Game.scale(Game.randRange(0, Game.shakeAmp * 2) - Game.shakeAmp);
            } else  {
                Game.shakeDx = 0;
                Game.shakeDy = 0;
            }
            posX += Game.shakeDx;
            posY += Game.shakeDy;
            // After shake, follow mode re-applies the area clamp, then the camera is kept inside
            // the bounds of layer 0.
            if (moveMode == 1) clampToCamera();
            if (posX < 0) posX = 0;
            if (posX + Game.scale(176) > Game.scale(Sprite.boundsW(0))) posX = Game.scale(Sprite.boundsW(0) - 176);
            if (posY < 0) posY = 0;
            if (posY + Game.scale(220) > Game.scale(Sprite.boundsH(0))) {
                posY = Game.scale(Sprite.boundsH(0) - 220);
            }
        }
        // Every background layer is scrolled; an exception for one layer is ignored so the others
        // still move.
        for (int layerIndex = 0; layerIndex < Game.screenCounts[Game.screenIndex]; layerIndex++) {
            try {
                if (!Game.frozen) {
                    Sprite.scrollLayer(layerIndex, Game.toInt(posX), Game.toInt(posY));
                }
            } catch (final Exception exception) {
            }
        }
    }

    /**
     * clipRect stays null until a type -13 unit is set up, so calls before then cannot store
     * anything.
     */
    public static void setClipRect(final int x1, final int y1, final int x2, final int y2) {
        clipRect[0] = x1;
        clipRect[1] = y1;
        clipRect[2] = x2;
        clipRect[3] = y2;
    }

    /**
     * Keeps the camera inside a focus area: the unit named by Game.focusUnit, or the table entry
     * Game.focusSlot. The usable view is 176 by 220 reduced by clipRect[2] and clipRect[3].
     */
    private void clampToCamera() {
        if (Game.focusSlot == -1 && Game.focusUnit == -1) return;
        Unit unit = null;
        if (Game.focusUnit != -1) {
            unit = findById(Game.focusUnit);
        }
        int areaX = 0;
        int areaY = 0;
        int areaW = 0;
        int areaH = 0;
        int viewW = 0;
        int viewH = 0;
        if (unit != null) {
            areaX = Game.toInt(unit.posX);
            areaY = Game.toInt(unit.posY);
            areaW = unit.data[1];
            areaH = unit.data[2];
            viewW = 176 - clipRect[2];
            viewH = 220 - clipRect[3];
        } else {
            if (Game.focusSlot == -1) return;
            // A slot whose data[10] is 0 switches to Game.focusFallback for later frames.
            if (Game.unitTable[Game.focusSlot].data[10] == 0) {
                Game.focusSlot = Game.focusFallback;
                if (Game.focusSlot == -1) return;
            } else {
                // A slot area starts at the slot unit's position plus data[2] and data[3], is
                // data[0] wide, and is data[1] high. Its top is raised by clipRect[1] and its
                // height grows by the same amount.
                areaX = Game.toInt(Game.unitTable[Game.focusSlot].posX) + Game.unitTable[Game.focusSlot].data[2];
                areaY = (Game.toInt(Game.unitTable[Game.focusSlot].posY) + Game.unitTable[Game.focusSlot].data[3]) - clipRect[1];
                areaW = Game.unitTable[Game.focusSlot].data[0];
                areaH = Game.unitTable[Game.focusSlot].data[1] + clipRect[1];
                viewW = 176 - clipRect[2];
                viewH = 220 - clipRect[3];
            }
        }
        // An area smaller than the view is centered: 100 wide in a 176 view gives posX = areaX -
        // 38. Larger areas clamp the camera edges inside.
        if (viewH >= areaH) {
            posY = Game.scale(areaY + (((areaH - viewH) >> 1)));
        } else if (posY < Game.scale(areaY)) {
            posY = Game.scale(areaY);
        } else  {
            if (posY + Game.scale(viewH) > Game.scale(areaY + areaH)) {
                posY = Game.scale(areaY + areaH - viewH);
            }
        }
        if (viewW >= areaW) {
            posX = Game.scale(areaX + ((areaW - viewW) >> 1));
            return;
        }
        if (posX < Game.scale(areaX)) {
            posX = Game.scale(areaX);
        } else if (posX + Game.scale(viewW) > Game.scale(areaX + areaW)) {
            posX = Game.scale(areaX + areaW - viewW);
        }
    }

    /**
     * Type 10 action switch. Repeating the current action does nothing, and the previous action
     * goes to data[13]. Rows come from frameTable by base plus data[8] direction.
     */
    public final void setAction(final int action) {
        if (data[5] == action) return;
        switch (action) {
        case 0:
            playAnim(frameTable[24 + data[8]][facing], -1);
            break;
        case 6:
            // Action 6 plays its animation once, passing 1 where the others pass -1, and sets
            // data[20] to 1000.
            data[20] = 1000;
            playAnim(frameTable[0x6 + data[8]][facing], 1);
            break;
        case 9:
            playAnim(frameTable[24 + data[8]][facing], -1);
            break;
        case 4:
            // Action 4 turns toward the player horizontally and lasts data[19] = 4000 ms, counted
            // down by countDown.
            data[19] = 4000;
            if (Game.player.posX < posX) {
                data[8] = 3;
            } else {
                data[8] = 2;
            }
            playAnim(frameTable[32 + data[8]][facing], -1);
            break;
        }
        data[13] = data[5];
        data[5] = action;
    }

    private void updateMode() {
        // data[34] == 14 freezes the unit's action logic.
        if (data[34] == 14) return;
        switch (data[5]) {
        case 1:
        case 2:
            moveTowardPlayer();
            break;
        case 4:
            countDown();
            break;
        case 5:
            guard();
            break;
        case 6:
            patrol();
            break;
        case 9:
            fade();
            break;
        case 7:
            cooldownTick();
            break;
        case 8:
            recordHit();
            break;
        }
        // Outside play, the aggro timers reset and is re-armed, and actions 7 and 8 revert to the
        // action in data[22].
        if (Game.gameState != 0 || Game.phase == 1) {
            data[21] = 0;
            data[26] = 0;
            data[23]  = 1;
            if (data[5] == 7 || data[5] == 8) {
                setAction(data[22]);
            }
            return;
        }
        // Aggro runs when data[29] is 1 and the unit is armed. If data[28] is exactly 0, it checks
        // once and goes negative. While negative, it checks each frame after data[26] has counted
        // up to data[27] ms. A positive value counts down first.
        if (data[29] == 1 && data[23] == 1 && data[5] != 9) {
            if (data[28] == 0) {
                checkAggro();
                data[28] -= Game.frameTime;
            } else if (data[28] < 0) {
                if (data[26] < data[27]) {
                    data[26] += Game.frameTime;
                } else checkAggro();
            } else
                data[28] -= Game.frameTime;
        }
    }

    /**
     * data[35] counts down in ms during play: cue data[32] plays on crossing 12000, cue data[33]
     * at 0 along with action 4. recordHit starts it at 15000, so the warning comes 3000 ms in.
     */
    private void fade() {
        if (Game.gameState == 0 && Game.phase == 0) {
            boolean wasAbove = false;
            if (data[35] > 12000) wasAbove = true;
            data[35] -= Game.frameTime;
            if (data[35] <= 12000 && wasAbove) {
                Game.playCue(data[32]);
            }
            if (data[35] <= 0) {
                Game.playCue(data[33]);
                setAction(4);
            }
        }
    }

    /**
     * Triggers action 7 when the distance is inside the data[25] limit and outside the data[24]
     * limit; a limit of 0 or less is ignored. The limits are squared and scaled before comparing
     * with Game.hypot's result.
     */
    private void checkAggro() {
        int dx = Game.diff(posX, Game.player.posX);
        int dy = Game.diff(posY, Game.player.posY);
        int distSq = Game.square(dx);
        int distY = Game.square(dy);
        int distance = Game.hypot(distSq, distY);
        if ((data[25] <= 0 || distance < Game.scale(data[25] * data[25])) &&
            (data[24] <= 0 || distance > Game.scale(data[24] * data[24]))) {
            setAction(7);
            data[26] = 0;
        }
    }

    /**
     * When the action 4 time runs out, follow modes 1 to 3 resume action 1; others stay with
     * data[19] at 0.
     */
    private void countDown() {
        data[19] -= Game.frameTime;
        if(data[19] <= 0) {
            if (data[17] == 1 || data[17] == 2 || data[17] == 3) {
                setAction(1);
            }
            data[19] = 0;
        }
    }

    /**
     * Only acts while the action 6 animation plays, and switches to action 4 when it ends.
     */
    private void patrol() {
        if (sprite.anim == frameTable[6 + data[8]][facing]) {
            int curFrame = sprite.currentAnim();
            if (sprite.isDone()) {
                setAction(4);
                return;
            }
            int u = Game.toTile(Game.toInt(posX));
            int v = Game.toTile(Game.toInt(posY));
            int m = Game.toTile(Game.toInt(Game.player.posX));
            int n = Game.toTile(Game.toInt(Game.player.posY));
            int dx = u - m;
            if (dx < 0) dx = -dx;
            int dy = v - n;
            if (dy < 0) dy = -dy;
            // With the player within one tile on both axes, the pull target is the bonus point or
            // 15 pixels past the player in this unit's direction.
            if (dx <= 1 && dy <= 1) {
                if (hasBonus()) {
                    targetX = Game.scale(bonusX);
                    targetY = Game.scale(bonusY);
                } else {
                    targetX = Game.player.posX;
                    targetY = Game.player.posY;
                    switch (data[8]) {
                    case 0:
                        targetY -= Game.scale(15);
                        break;
                    case 1:
                        targetY += Game.scale(15);
                        break;
                    case 2:
                        targetX += Game.scale(15);
                        break;
                    case 3:
                        targetX -= Game.scale(15);
                        break;
                    }
                }
                if (Game.lockInput || freezeTimer > 0) return;
                // The pull starts only on sprite frames 11 and 12, when input is not locked and
                // freezeTimer has expired; it puts the player into mode 7.
                if (curFrame != 11 && curFrame != 12) return;
                charging = true;
                dispatch(7, Game.player);
            }
        }
    }

    /**
     * Moves a type 10 unit toward the goal pixel in data[6] and data[7], stepping around blocked
     * tiles.
     */
    private void moveTowardPlayer() {
        // Follow modes 1 and 2 suspend while off screen, using the same bounds as chase.
        if (data[17] == 1 || data[17] == 2) {
            if (data[17] == 1) {
                if (screenY < -35 || screenX < -35 || screenY > 315 || screenX > 211) data[17] = 2;
            }
            if (data[17] == 2) {
                if (screenY > 10 && screenY < 210 && screenX > 10 && screenX < 166) data[17] = 1;
            }
            if (data[17] == 2) return;
        } else if (data[17] == 3) {
            // Mode 3 keeps the goal on the player during play.
            if (Game.gameState != 0 || Game.phase == 1) return;
            data[6] = Game.toInt(Game.player.posX);
            data[7] = Game.toInt(Game.player.posY);
        }
        int u = Game.toTile(Game.toInt(posX));
        int v = Game.toTile(Game.toInt(posY));
        int m = Game.toTile(Game.toInt(Game.player.posX));
        int n = Game.toTile(Game.toInt(Game.player.posY));
        int x = Game.toTile(data[6]);
        int y = Game.toTile(data[7]);
        // Mode 3 attacks on reaching the goal tile. Other modes play cue data[15] once and mark
        // attackPending for the controlled unit.
        if (u == x && v == y) {
            if (data[17] == 3) {
                setAction(6);
                return;
            }
            if (data[15] > 0) {
                Game.playCue(data[15]);
                data[15] = -1;
            }
            if (Game.playerControl && id == playerFocus) {
                attackPending = true;
            }
            if (data[11] > 0) {
                final Unit other = findInLayer(data[11], 1);
                if (other == null) setAction(0);
                setAction(3);
                return;
            } else {
                setAction(0);
                return;
            }
        } else {
            // Pixels per call: 48 × frameTime >> 10 in action 1 (3 at frameTime 64), and data[16]
            // × frameTime >> 10 in action 2.
            int speed = -1;
            if (data[5] == 1) {
                speed = 48;
                speed = (speed * Game.frameTime) >> 10;
            } else if (data[5] == 2) {
                speed = data[16];
                speed = (speed * Game.frameTime) >> 10;
            }
            Game.moveUnit(this, 1);
            flags |= 1;
            int originX = posX;
            int originY = posY;
            // In detour, the unit moves on a diagonal. If the target tile is blocked it keeps only
            // the free axis; once free, detour ends and it faces the goal side.
            if (detour == true) {
                if (data[8] == 0) {
                    if (x < u) {
                        posX -= Game.scale(speed);
                    } else {
                        posX += Game.scale(speed);
                    }
                    posY -= Game.scale(speed);
                    if (Game.isBlocked(Game.toTile(Game.toInt(posX)), Game.toTile(Game.toInt(posY)))) {
                        posX = originX;
                    } else {
                        detour = false;
                        if (x < u) {
                            data[8] = 3;
                        } else
                            data[8] = 2;
                    }
                } else if (data[8] == 1) {
                    if (x < u) {
                        posX -= Game.scale(speed);
                    } else {
                        posX += Game.scale(speed);
                    }
                    posY += Game.scale(speed);
                    if (Game.isBlocked(Game.toTile(Game.toInt(posX)), Game.toTile(Game.toInt(posY)))) {
                        posX = originX;
                    } else {
                        detour = false;
                        if (x < u) {
                            data[8] = 3;
                        } else
                            data[8] = 2;
                    }
                } else if (data[8] == 3) {
                    posX -= Game.scale(speed);
                    if (y < v) {
                        posY -= Game.scale(speed);
                    } else {
                        posY += Game.scale(speed);
                    }
                    if (Game.isBlocked(Game.toTile(Game.toInt(posX)), Game.toTile(Game.toInt(posY)))) {
                        posY = originY;
                    } else {
                        detour = false;
                        if (y < v) {
                            data[8] = 0;
                        } else
                            data[8] = 1;
                    }
                } else if (data[8] == 2) {
                    posX += Game.scale(speed);
                    if (y < v) {
                        posY -= Game.scale(speed);
                    } else {
                        posY += Game.scale(speed);
                    }
                    if (Game.isBlocked(Game.toTile(Game.toInt(posX)), Game.toTile(Game.toInt(posY)))) {
                        posY = originY;
                    } else {
                        detour = false;
                        if (y < v) {
                            data[8] = 0;
                        } else
                            data[8] = 1;
                    }
                }
            } else {
                // Straight moves try x first. Next to the player (within one tile across and one
                // ahead) the unit attacks with action 6 instead, unless it is the controlled unit.
                if (x < u) {
                    int yDiff = n - v;
                    if (yDiff < 0) yDiff = -yDiff;
                    if (yDiff <= 1 && m <= u && u - m <= 1 && (!Game.playerControl || playerFocus != id)) {
                        setAction(6);
                        return;
                    }
                    posX -= Game.scale(speed);
                    // A blocked x step is undone and replaced by a y step toward the goal. With
                    // the goal on the same row, it steps up and enters detour.
                    if (Game.isBlocked(Game.toTile(Game.toInt(posX)), Game.toTile(Game.toInt(posY)))) {
                        posX = originX;
                        if (y < v) {
                            posY -= Game.scale(speed);
                            data[8] = 0;
                        } else if (y > v) {
                            posY += Game.scale(speed);
                            data[8] = 1;
                        } else {
                            detour = true;
                            posY -= Game.scale(speed);
                            data[8] = 0;
                        }
                    } else
                        data[8] = 3;
                } else if (x > u) {
                    int yDiff = n - v;
                    if (yDiff < 0) yDiff = -yDiff;
                    if (yDiff <= 1 && m >= u && m - u <= 1 && (!Game.playerControl || playerFocus != id)) {
                        setAction(6);
                        return;
                    }
                    posX += Game.scale(speed);
                    if (Game.isBlocked(Game.toTile(Game.toInt(posX)), Game.toTile(Game.toInt(posY)))) {
                        posX = originX;
                        if (y < v) {
                            posY -= Game.scale(speed);
                            data[8] = 0;
                        } else if (y > v) {
                            posY += Game.scale(speed);
                            data[8] = 1;
                        } else {
                            detour = true;
                            posY -= Game.scale(speed);
                            data[8] = 0;
                        }
                    } else
                        data[8] = 2;
                }
                // y then moves the same way; its player check needs the same column (xDiff < 1).
                if (y < v) {
                    int xDiff = m - u;
                    if (xDiff < 0) xDiff = -xDiff;
                    if (xDiff < 1 && n < v && v - n <= 1 && (!Game.playerControl || playerFocus != id)) {
                        setAction(6);
                        return;
                    }
                    posY -= Game.scale(speed);
                    if (Game.isBlocked(Game.toTile(Game.toInt(posX)), Game.toTile(Game.toInt(posY)))) {
                        posY = originY;
                        if (x < u) {
                            posX -= Game.scale(speed);
                            data[8] = 3;
                        } else if (x > u) {
                            posX += Game.scale(speed);
                            data[8] = 2;
                        } else {
                            detour = true;
                            posX -= Game.scale(speed);
                            data[8] = 3;
                        }
                    } else
                        data[8] = 0;
                } else if (y > v) {
                    int xDiff = m - u;
                    if (xDiff < 0) xDiff = -xDiff;
                    if (xDiff < 1 && n > v && n - v <= 1 && (!Game.playerControl || playerFocus != id)) {
                        setAction(6);
                        return;
                    }
                    posY += Game.scale(speed);
                    if (Game.isBlocked(Game.toTile(Game.toInt(posX)), Game.toTile(Game.toInt(posY)))) {
                        posY = originY;
                        if (x < u) {
                            posX -= Game.scale(speed);
                            data[8] = 3;
                        } else if (x > u) {
                            posX += Game.scale(speed);
                            data[8] = 2;
                        } else {
                            detour = true;
                            posX -= Game.scale(speed);
                            data[8] = 3;
                        }
                    } else
                        data[8] = 1;
                }
            }
            // A wall within 10 pixels on either side pushes the unit 10 pixels away.
            if (Game.isBlocked(Game.toTile(Game.toInt(posX) - 10), Game.toTile(Game.toInt(posY)))) {
                posX += Game.scale(10);
            } else if (Game.isBlocked(Game.toTile(Game.toInt(posX) + 10), Game.toTile(Game.toInt(posY)))) {
                posX -= Game.scale(10);
            }
            // The movement animation for the current direction is started if it is not already
            // playing.
            if (data[5] == 1 && sprite.anim != frameTable[0 + data[8]][facing]) {
                playAnim(frameTable[0 + data[8]][facing], -1);
                return;
            } else if (data[5] == 2 && sprite.anim != frameTable[0 + data[8]][facing]) {
                playAnim(frameTable[0 + data[8]][facing], -1);
                return;
            } else return;
        }
    }

    /**
     * In action 5 the unit holds while the player is fewer than 2 tiles across and up to 2 tiles
     * ahead toward the goal tile; otherwise it starts action 1.
     */
    private void guard() {
        final int u = Game.toTile(Game.toInt(posX));
        final int v = Game.toTile(Game.toInt(posY));
        final int m = Game.toTile(Game.toInt(Game.player.posX));
        final int n = Game.toTile(Game.toInt(Game.player.posY));
        int x = Game.toTile(data[6]);
        int y = Game.toTile(data[7]);
        if (u != x) {
            if (x < u) {
                int yDiff = n - v;
                if (yDiff < 0) yDiff = -yDiff;
                if (yDiff < 2 && m < u && u - m <= 2) {
                    return;
                }
            } else {
                int yDiff = n - v;
                if (yDiff < 0) yDiff = -yDiff;
                if (yDiff < 2 && m > u && m - u <= 2) {
                    return;
                }
            }
        } else {
            if (y < v) {
                int xDiff = m - u;
                if (xDiff < 0) xDiff = -xDiff;
                if (xDiff < 2 && n < v && v - n <= 2) {
                    return;
                }
            } else {
                int xDiff = m - u;
                if (xDiff < 0) xDiff = -xDiff;
                if (xDiff < 2 && n > v && n - v <= 2) {
                    return;
                }
            }
        }
        setAction(1);
    }

    private void playAnim(final int anim, final int loop) {
        sprite.setAnim(anim, loop);
    }

    /**
     * Outside follow mode 3, places the unit 140 pixels behind the player's facing (150 when
     * facing down) and records that facing in data[18]. Mode 3 starts action 1 in place.
     */
    public final void prepareCharge() {
        inactive = false;
        if (data[17] != 3) {
            int newX = Game.player.posX;
            int newY = Game.player.posY;
            data[18] = dirFlags;
            switch (dirFlags) {
            case 1028:
                newY += Game.scale(140);
                data[8] = 0;
                break;
            case 2304:
                data[8] = 1;
                newY += Game.scale(-150);
                break;
            case 4242:
                data[8] = 3;
                newX += Game.scale(140);
                break;
            case 8776:
                data[8] = 2;
                newX += Game.scale(-140);
                break;
            default:
                break;
            }
            posX = newX;
            posY = newY;
        }
        if (data[17] == 3) {
            setAction(1);
        }
    }

    /**
     * After more than 3000 ms in action 7 during play, the unit switches to action 8.
     */
    private void cooldownTick() {
        if (Game.gameState != 0 || Game.phase == 1) return;
        if (data[21] > 3000) {
            setAction(8);
            return;
        } else data[21] += Game.frameTime;
    }

    /**
     * When the action 8 animation ends, the shared kill count rises. From two kills, data[34] of 8
     * plays cue data[32], and 10 to 12 start the action 9 countdown at 15000 ms; otherwise the
     * unit returns to action 4, and the aggro state is re-armed.
     */
    private void recordHit() {
        if (Game.gameState != 0 || Game.phase == 1) return;
        if (sprite.isDone()) {
            kills++;
            if (data[34] == 8 && kills >= 2) {
                Game.playCue(data[32]);
            } else if ((data[34] == 10 || data[34] == 11 || data[34] == 12) && kills >= 2) {
                setAction(9);
                data[35] = 15000;
            } else setAction(4);
            data[23] = 1;
            data[30] = 0;
        }
    }

    /**
     * Entering: per zone type, sets its arm flag (data[3], or data[4] for type 52) or cancels the
     * type 53 timer.
     */
    static void dispatchEnter(final Unit u) {
        switch (u.type) {
        case 52:
            markFlagOn(u);
            break;
        case 55:
            setReadyUnit(u);
            break;
        case 56:
            clearFlagUnit(u);
            break;
        case 59:
            break;
        case 53:
            clearTimerUnit(u);
            break;
        case 63:
            clearOnUnit(u);
            break;
        case 62:
            setOnUnit(u);
            break;
        case 61:
            setFlagUnit(u);
            break;
        }
    }

    /**
     * Leaving: per zone type, tests the player against the zone and acts on the result.
     */
    static void dispatchLeave(final Unit u) {
        switch (u.type) {
        case 55:
            checkZone(u);
            break;
        case 56:
            checkTarget(u);
            break;
        case 61:
            checkTrigger(u);
            break;
        case 53:
            tickTimer52(u);
            break;
        case 52:
            checkGate(u);
            break;
        case 63:
            toggleTarget(u);
            break;
        }
    }
    private static void markFlagOn(final Unit u) {
        u.data[4] = 1;
    }

    /**
     * The player must be strictly inside the rectangle from posX/posY spanning data[1] by data[2].
     * The cue plays only on the first test inside after being outside, because data[4] is re-armed
     * while the player is out.
     */
    private static void checkGate(final Unit u) {
        if (u.data[0] == 1) {
            int pl = Game.toInt(Game.player.posX);
            int pt = Game.toInt(Game.player.posY);
            int ul = Game.toInt(u.posX);
            int ut = Game.toInt(u.posY);
            int right = ul + u.data[1];
            int bottom = ut + u.data[2];
            boolean isSet = false;
            if (pt > ut && bottom > pt && pl > ul && right > pl) isSet = true;
            boolean isSet2 = false;
            if (u.data[4] == 1) isSet2 = true;
            if (isSet2 && isSet && u.data[3] >= 0) Game.playCue(u.data[3]);
            if (isSet) {
                u.data[4] = 0;
            } else {
                u.data[4] = 1;
            }
        }
    }
    /**
     * Cancels the countdown so tickTimer52 does nothing.
     */
    private static void clearTimerUnit(final Unit u) {
        u.data[8] = -1;
    }

    /**
     * Arms the countdown with data[5] seconds in ms; 3 gives 3000.
     */
    static void startTimer(final Unit u) {
        u.data[4] = 1;
        u.data[8] = u.data[5] * 1000;
    }

    /**
     * When the countdown reaches 0 it disarms and clears Game slot data[6], if that slot is 0 or
     * more.
     */
    private static void tickTimer52(final Unit u) {
        if (u.data[4] == 1 && u.data[8] >= 0) {
            u.data[8] -= Game.frameTime;
            if (u.data[8] <= 0) {
                u.data[8] = -1;
                u.data[4] = 0;
                if (u.data[6] >= 0) {
                    Game.clearSlot(u.data[6]);
                }
            }
        }
    }

    private static void setReadyUnit(final Unit u) {
        u.data[3] = 1;
    }

    /**
     * Calls Game.enterZone once per entry. Armed (data[3] == 1) and inside fires it, and being
     * outside re-arms.
     */
    private static void checkZone(final Unit u) {
        if (u.data[0] == 1) {
            int pl = Game.toInt(Game.player.posX);
            int pt = Game.toInt(Game.player.posY);
            int ul = Game.toInt(u.posX);
            int ut = Game.toInt(u.posY);
            int right = ul + u.data[1];
            int bottom = ut + u.data[2];
            boolean isSet = false;
            if (pt > ut && bottom > pt && pl > ul && right > pl) isSet = true;
            boolean isSet2 = false;
            if (u.data[3] == 1) isSet2 = true;
            if (isSet2 && isSet) {
                Game.enterZone(u.data[4], u.data[5], u.data[6], u.data[9]);
            }
            if (isSet) {
                u.data[3] = 0;
            } else {
                u.data[3] = 1;
            }
        }
    }

    /**
     * True when the player lies within 40 pixels horizontally and 60 vertically of the rectangle
     * posX..posX + data[1] by posY..posY + data[2].
     */
    private boolean isNear2() {
        int b = 0;
        if (posX - Game.player.posX > Game.scale(40)) b = 1;
        if ((Game.player.posX - (posX + Game.scale(data[1]))) > Game.scale(40)) b = 1;
        if (posY - Game.player.posY > Game.scale(60)) b = 1;
        if ((Game.player.posY - (posY + Game.scale(data[2]))) > Game.scale(60)) b = 1;
        if (b == 0) {
            return true;
        }
        return false;
    }
    private static void setOnUnit(final Unit u) {
        u.data[3] = 1;
    }

    /**
     * While the player is inside an enabled zone, copies its point into bonusX/bonusY and updates
     * the arm flag.
     */
    private static boolean inZone(final Unit u) {
        if (u.data[0] == 1) {
            int pl = Game.toInt(Game.player.posX);
            int pt = Game.toInt(Game.player.posY);
            int ul = Game.toInt(u.posX);
            int ut = Game.toInt(u.posY);
            int right = ul + u.data[1];
            int bottom = ut + u.data[2];
            boolean isSet = false;
            if (pt > ut && bottom > pt && pl > ul && right > pl) isSet = true;
            if (isSet) {
                bonusX = u.data[4];
                bonusY = u.data[5];
            }
            if (isSet) {
                u.data[3] = 0;
            } else {
                u.data[3] = 1;
            }
            return isSet;
        }
        return false;
    }

    /**
     * Only in phase 0: the first type 62 zone in Game.unitList that contains the player supplies
     * the bonus point.
     */
    private static boolean hasBonus() {
        if (Game.phase == 0) {
            for (int i = 0; i < Game.unitList.length; i++) {
                if (Game.unitList[i].type == 62 && inZone(Game.unitList[i])) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    private static void clearOnUnit(final Unit u) {
        u.data[3] = 1;
    }

    /**
     * While inside, marks the door area open. If key data[5] is held (lock 11 also accepts key 5),
     * it plays cue data[4] on every call without an arm check.
     */
    private static void checkTrigger(final Unit u) {
        if (u.data[0] == 1) {
            int pl = Game.toInt(Game.player.posX);
            int pt = Game.toInt(Game.player.posY);
            int ul = Game.toInt(u.posX);
            int ut = Game.toInt(u.posY);
            int right = ul + u.data[1];
            int bottom = ut + u.data[2];
            boolean isSet = false;
            if (pt > ut && bottom > pt && pl > ul && right > pl) isSet = true;
            if (isSet) {
                Game.keyDoorOpen = true;
                if (Game.hasKey(u.data[5]) || (u.data[5] == 11 && Game.hasKey(5))) {
                    Game.playCue(u.data[4]);
                    u.data[3] = 1;
                    return;
                }
            }
            if (isSet) {
                u.data[3] = 0;
            } else {
                u.data[3] = 1;
            }
        }
    }

    private static void clearFlagUnit(final Unit u) {
        u.data[3] = 1;
    }

    /**
     * Inside sets overrideDir from data[4]. The first outside test after being inside (arm still
     * 0) resets it to -1.
     */
    private static void checkTarget(final Unit u) {
        if (u.data[0] == 1) {
            int pl = Game.toInt(Game.player.posX);
            int pt = Game.toInt(Game.player.posY);
            int ul = Game.toInt(u.posX);
            int ut = Game.toInt(u.posY);
            int right = ul + u.data[1];
            int bottom = ut + u.data[2];
            boolean isSet = false;
            if (pt > ut && bottom > pt && pl > ul && right > pl) isSet = true;
            boolean isSet2 = false;
            if (u.data[3] == 1) isSet2 = true;
            if (isSet) {
                overrideDir = u.data[4];
            }
            if (!isSet && isSet2 == false) {
                overrideDir = -1;
            }
            if (isSet) {
                u.data[3] = 0;
            } else {
                u.data[3] = 1;
            }
        }
    }

    private static void setFlagUnit(final Unit u) {
        u.data[3] = 1;
    }
    /**
     * Inside, linked unit data[5] is active only if data[4] is 1. On the first outside test after
     * leaving, the opposite applies.
     */
    private static void toggleTarget(final Unit u) {
        if (u.data[0] == 1) {
            int pl = Game.toInt(Game.player.posX);
            int pt = Game.toInt(Game.player.posY);
            int ul = Game.toInt(u.posX);
            int ut = Game.toInt(u.posY);
            int right = ul + u.data[1];
            int bottom = ut + u.data[2];
            boolean isSet = false;
            if (pt > ut && bottom > pt && pl > ul && right > pl) isSet = true;
            boolean isSet2 = false;
            if (u.data[3] == 1) isSet2 = true;
            Unit linked = null;
            if (u.data[5] >= 0) {
                linked = Unit.findById(u.data[5]);
            }
            if (linked != null) {
                if (isSet) {
                    if (u.data[4] != 1) {
                        linked.inactive = true;
                    } else {
                        linked.inactive = false;
                    }
                } else if (isSet == false && isSet2 == false) {
                    if (u.data[4] == 1) {
                        linked.inactive = true;
                    } else {
                        linked.inactive = false;
                    }
                }
            }
            if (isSet) {
                u.data[3] = 0;
            } else {
                u.data[3] = 1;
            }
        }
    }

    /**
     * Creates the unit in layer 1, the layer scanTargets, linkPair and the walkers search.
     */
    public static Unit createUnit(final int[] scriptData) {
        return spawn(1, scriptData);
    }

    /**
     * For type 6 records, scriptData[11] is scaled in place to 46% (47% on screens 2 and 4) before
     * setup, so 100 becomes 46. Setup stores it as the vertical draw offset data[4], and spawning
     * the same array twice scales it twice.
     */
    public static Unit spawn(final int layerIndex, final int[] scriptData) {
        final Unit unit = new Unit();
        if (scriptData[0] == 6) {
            if (Game.screenIndex != 2 && Game.screenIndex != 4) {
                scriptData[11] = scriptData[11] * 46 / 100;
            } else {
                scriptData[11] = scriptData[11] * 47 / 100;
            }
        }
        unit.setup(scriptData);
        Unit.insertUnit(unit, layerIndex);
        return unit;
    }
}
