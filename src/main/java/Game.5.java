/*
 * Runs a game's startup and level loading as a script of numbered steps, one step per call to
 * runScriptStep. loadSteps holds the step codes, loadStep is the cursor into it, and each code
 * does one unit of work: opening a resource pack, decoding its blocks into sprites, layers, tables
 * or images, spawning actors, or resetting per-level state. Steps pass their results through
 * static fields. Flags and slot requests set by earlier steps decide what later steps load, and
 * packs opened with openPack stay current until releaseStream. A step that needs several frames
 * keeps the cursor where it is until it reports no work left. When the cursor passes
 * loadStepCount, active is set and the loader stops.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is kept in static fields; the single canvas object is reachable through instance,
 * which case 34 passes to Layout.init.
 */
public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable {

    private static int[][] layerData;
    private static boolean repaintNeeded;
    private static boolean inputLocked;
    private static int frameCounter;
    private static int[] keyCodes;
    private static int[] keyStates;
    private static int[] keyTimes;
    /**
     * Step codes read by runScriptStep in order; codes with no matching case are skipped without
     * doing anything.
     */
    private static int[] loadSteps;
    private static int startMode;
    /**
     * Index of the step to run next. It only moves forward, and it does not move while
     * stepInProgress is set.
     */
    private static int loadStep;
    private static int loadStepCount;
    /**
     * Compared with loadStep after each advance; reaching it ends the loading sequence.
     */
    private static boolean suspended;
    /**
     * Becomes true once every step in loadSteps has run; while it is true runScriptStep neither
     * runs a step nor advances.
     */
    private static boolean active;
    private static boolean exitRequested;
    /**
     * Set by a multi-frame step (cases 140 and 141) while it still has work, so the same step runs
     * again on the next call.
     */
    private static boolean stepInProgress;
    /**
     * Number of extra calls the current multi-frame step has taken; it is reset to 0 whenever
     * loadStep advances.
     */
    private static int subStep;
    /**
     * Request count taken when a multi-frame step starts; case 140 divides by it to scale
     * loadProgress.
     */
    private static int subStepCount;
    private static String statusText;
    private static byte[][] chunkData;
    private static byte[] dirtyFlags;
    private static int[] sortKeys;
    private static int[] rectX;
    private static int[] rectY;
    private static int[] rectWidth;
    private static int[] rectHeight;
    private static int[] rectColors;
    private static int[] rectFlags;
    private static int[] rectOrder;
    private static byte[] cachedSave;
    public static boolean soundEnabled;
    private static boolean lateLevel;
    public static byte[] saveData;
    private static byte[] recordBuffer;
    private static byte[] recordHeader;
    private static byte[] recordBody;
    private static int cursorX;
    private static int cursorY;
    private static short[] eventBuffer;
    public static int currentTextRef;
    private static boolean sessionStarted;
    /**
     * Replaced by a fresh five-element array each time case 156 sets up dialog boxes.
     */
    private static int[] dialogState;
    public static Actor selectedActor;
    private static String infoText;
    public static String displayText;
    private static String[][] textPages;
    private static boolean[][] pageFlags;
    private static String[][] textLines;
    private static Animation[] spriteList;
    /**
     * Trigger tables that case 24 drops together with the actor tables.
     */
    private static byte[] triggerFlags;
    private static int[] triggerData;
    private static byte[] triggerStates;
    private static long[] triggerTimes;
    /**
     * Case 24 sets this and currentTrigger to -1 and triggerCount to 0 when the trigger tables are
     * dropped.
     */
    private static int lastTrigger;
    private static int currentTrigger;
    private static int triggerCount;
    static Actor[] activeActors;
    private static Actor[] actorPool;
    private static int dialogCount;
    private static Dialog[] dialogBoxes;
    private static int[] dialogSeeds;
    static Actor markerActor;
    static Actor[] actorsByType;
    static Actor player;
    static int link;
    static int[][] tileGridLayout;
    private static Actor sceneObject;
    private static Image cursorImage2;
    /**
     * When true, the string-table entry at getLevelOffset() is neither reloaded by case 144 nor
     * cleared by case 157.
     */
    private static boolean levelEntryKept;
    private static int localeIndex;
    private static Image[] switchIcon;
    public static Sprite[] sprites;
    public static Sprite[] objectSprites;
    public static Sprite[] characterSprites;
    public static Sprite[] effectSprites;
    public static Sprite[] layerSprites;
    /**
     * Request flags for object, character and effect sprites, with 28, 7 and 10 entries. Case 161
     * allocates them and case 162 turns the set flags into slot requests.
     */
    public static boolean[] objectFlags;
    public static boolean[] characterFlags;
    public static boolean[] effectFlags;
    private static String cachedString;
    public static boolean hasBlood;
    public static int menuValue;
    public static Animation[] hudAnims;
    private static int textOffset;
    public static int eventCount;
    public static boolean levelFinished;
    private static boolean cutscenePlaying;
    public static String[] menuLabels;
    public static boolean gamePaused;
    private static boolean hasSecondary;
    private static Sprite primarySprite;
    private static Sprite secondarySprite;
    private static int pendingEvent;
    /**
     * Index into levelMapFiles. Case 101 sets lateLevel for values above 20, and case 162 checks
     * for level 26.
     */
    public static int levelId;
    /**
     * Index into every per-type table: primarySpriteIds, secondarySpriteIds, actorCounts and the
     * pack file name arrays.
     */
    public static int levelType;
    /**
     * True only while case 101 runs loadTypeLayer, so that call can be told apart from other
     * loads.
     */
    private static boolean loadingTypeLayer;
    /**
     * Checked only when restoreGame is set; if true, case 142 leaves the player's position and
     * sprite as they are.
     */
    private static boolean keepPosition;
    private static boolean skipRestore;
    private static boolean restoreGame;
    public static boolean cheatMode;
    /**
     * Progress of the sprite-loading step on a 0..20 scale, set by case 140.
     */
    private static int loadProgress;
    private static String[] levelMapFiles;
    private static String[] primaryPackFiles;
    private static String[] levelTypeFiles;
    /**
     * A value of 2 for a level type adds a second linked background layer and its own spawned
     * actor.
     */
    public static final int[] actorCounts = { -1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    private static String[] secondaryPackFiles;
    /**
     * A level type whose entry here or in overlayPackFiles is non-empty gets an extra layer 2 or
     * overlay layer 3.
     */
    public static final String[] extraPackFiles = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    private static String[] overlayPackFiles;
    private static int[] primarySpriteIds;
    private static int[] secondarySpriteIds;
    private static int bufferCount;
    /**
     * Scratch buffers that case 164 releases, clearing the first 20 entries and then the array
     * itself.
     */
    private static int[][] tempBuffers;
    static int selectedType;
    /**
     * Also used as the full clip rectangle by case 40; 176 and 206 are the same sizes passed to
     * Layout.init and Animation.initLayers.
     */
    static int screenWidth = 176;
    static int screenHeight = 206;
    private static MIDlet midlet;
    static Game instance;
    static final int cellSize = 256;
    private static int[] configTable;
    private static boolean menuActive;
    static int menuSelection;
    static int[][] menuItems;
    private static int menuTimer;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int scrollOffset;

    /**
     * Runs at most one step of the loading script and then advances the cursor. Any exception
     * thrown by a step is swallowed, and the advance code after the try still runs, so a failing
     * step is skipped rather than retried. A multi-frame step that throws on its first call is
     * skipped as well, because stepInProgress is then still false.
     */
    private static void runScriptStep() {

        try {
            if (!active) {
                // The step code, not the index, chooses the work. The same code can appear more
                // than once in loadSteps to repeat a step.
                switch (loadSteps[loadStep]) {

                    case 0:
                        // Closes whatever pack the previous step left open.
                        releaseStream();
                        break;

                    case 1:
                    {
                        // No releaseStream follows here, so this pack stays the current stream
                        // after the step returns.
                        openPack("/3");
                    }
                    break;

                    case 2:
                    {
                        openPack("/23");
                    }
                    break;

                    case 6:
                    {
                        // Reset before the pack is opened, so text offsets for this pack start
                        // from zero.
                        textOffset = 0;
                        openPack("/10");
                    }
                    break;

                    case 20:
                    {
                        // Order matters: slot values are loaded first, then the slots are reset
                        // and processed against those values.
                        loadSlotValues();
                        resetSlots();
                        processSlots();
                    }
                    break;

                    case 21:
                    {
                        // All four frees share one try, so a failure on one layer skips the later
                        // frees. The links are cleared in any case.
                        try {
                            Animation.freeLayer(0);
                            Animation.freeLayer(1);
                            Animation.freeLayer(2);
                            Animation.freeLayer(3);
                        } catch (Exception e) {
                        }
                        // Undoes the links that case 41 sets with setLayerLinks(0, 3, 2) when an
                        // overlay layer exists.
                        Animation.setLayerLinks(-1, -1, -1);
                        primarySprite = null;
                        secondarySprite = null;
                    }
                    break;

                    case 22:
                    {
                        // Pending actors are flushed and removed ones cleared before the player
                        // reference is dropped, so a later step must assign a new player.
                        Actor.flushPending();
                        Actor.sortActors();
                        Actor.clearRemoved();
                        player = null;
                    }
                    break;

                    case 23: {
                        Actor found = null;
                        Actor current = Actor.lists[1];
                        // The list is sorted before the scan, so the order of the scan matches the
                        // sorted order.
                        Actor.sortActors();

                        // The loop does not stop at a match, so the last actor of type 1 in list 1
                        // is the one chosen.
                        for (; current != null; current = current.next) {
                            if (current.type == 1) {
                                found = current;
                            }
                        }

                        Actor.flushPending();
                        if (found != null) {
                            // Marks that actor's skin as used; case 155 loads character modules
                            // only for skins marked this way.
                            Actor.usedSkins[found.spriteSet][found.params[1]] = true;
                        }

                        // The animation is dropped before applyState puts the actor into state 1.
                        if (found != null) {
                            found.anim = null;
                            Actor.applyState(found, 1);
                        }

                        if (cheatMode) {
                            // Spawn coordinates are scaled by 256 (<< 8) into position units, so a
                            // spawnX of 40 gives posX 10240.
                            player.posX = Actor.spawnX << 8;
                            player.posY = Actor.spawnY << 8;
                        }

                        Actor.clearRemoved();
                    }
                    break;

                    case 24:
                        // Drops every actor and trigger table at once; currentTrigger and
                        // lastTrigger at -1 mean no trigger is selected.
                        actorPool = null;
                        actorsByType = null;
                        activeActors = null;
                        markerActor = null;
                        triggerFlags = null;
                        triggerData = null;
                        triggerStates = null;
                        triggerTimes = null;
                        currentTrigger = -1;
                        lastTrigger = -1;
                        triggerCount = 0;
                        break;

                    case 30:
                    {
                        // The entry name comes from the label for the current localeIndex, so each
                        // locale reads its own string pack.
                        String entryName = "/" + getLabel(localeIndex);

                        // Entry 0 is loaded fresh and the others are reloaded. Entries 32 and 33
                        // are later kept by case 157, and entries 0 to 3 lie below that clearing
                        // loop's range.
                        loadEntry(entryName, 0);
                        reloadEntry(entryName, 1);
                        reloadEntry(entryName, 2);
                        reloadEntry(entryName, 3);
                        reloadEntry(entryName, 32);
                        reloadEntry(entryName, 33);

                        cachedString = getCachedString(8555);
                    }
                    break;

                    case 31:
                    {
                        // sprites[24] is the same object as sprites[23], so setMode(5) and the
                        // palette in case 32 apply to both slots at once.
                        sprites[23] = buildSpriteSimple(1, 127, true, true);
                        sprites[23].setMode(5);
                        sprites[25] = buildSpriteSimple(3, 3, false, false);
                        sprites[24] = sprites[23];
                    }
                    break;

                    case 32:
                    {
                        // The palette is read from the pack that is current when this step runs.
                        short[] palette = (short[]) loadObject(0);
                        sprites[23].applyPalette(palette);
                        sprites[24].applyPalette(palette);
                        sprites[25].applyPalette(palette);
                    }
                    break;

                    case 33: // load images
                    {
                        openPack("/8");
                        byte[] imageData = decodeBlock(0);
                        // The first image block of "/8" becomes switchIcon[0]; case 34 reopens the
                        // same pack for block 1.
                        switchIcon[0] = Image.createImage(imageData, 0, imageData.length);
                        releaseStream();
                        // The row count of the gradient below comes from sprite 23's height.
                        cursorX = sprites[23].getHeight();
                        cursorY = sprites[23].getWidth();
                        int[] pixels = Sprite.getPixelBuffer((int[]) null);

                        // white rows whose alpha rises from left to right
                        for (int row = 0; row < cursorX; ++row) {
                            for (int col = 0; col < 75; ++col) {
                                // Scales the column to 0..255: col 37 gives 37 * 256 / 75 = 126.
                                int fractVal = (col << 8) / 75;
                                // Alpha is (fractVal * 255 + cellSize / 2) >> 8, placed in the top
                                // byte over white RGB. For col 37 that is 126 * 255 = 32130, and
                                // 32130 >> 8 = 125 before the cellSize term is added. Column 0
                                // gets almost no alpha.
                                pixels[row * 75 + col] = fractVal * 255 + (cellSize >> 1) >> 8 << 24 | 16777215;
                            }
                        }

                        // The buffer is 75 pixels wide and cursorX rows high, indexed as row * 75
                        // + col.
                        cursorImage2 = Image.createRGBImage(pixels, 75, cursorX, true);
                    }
                    break;

                    case 34:
                    {
                        openPack("/8");
                        byte[] imageData = decodeBlock(1);
                        switchIcon[1] = Image.createImage(imageData, 0, imageData.length);
                        // Layout is set up only after both switch icons are decoded, using the
                        // same 176 by 206 size as the screen fields.
                        Layout.init(GloftVAMP.instance, instance, 176, 206);
                        releaseStream();
                    }
                    break;

                    case 35: {
                        // hasBlood is true only when the application property equals "1". If the
                        // property is missing, getAppProperty returns null, and the exception is
                        // swallowed by the outer catch, leaving hasBlood unchanged.
                        hasBlood = midlet.getAppProperty("HAS-BLOOD").compareTo("1") == 0;
                    }
                    break;

                    case 36:
                        startMode = 5;
                        startMode = 3;
                        break;

                    case 37:
                        openPack("/1");
                        // Object 0 of pack "/1" is cast to int[]. The cast throws if that object
                        // holds another type.
                        configTable = (int[]) loadObject(0);
                        loadObject(1);
                        releaseStream();
                        break;

                    case 38:
                        loadConfig();
                        break;

                    case 39: {
                        // 48 entries are allocated, and every entry that is not available
                        // afterwards is flagged in dirtyFlags. Entries that are available keep
                        // their previous flag.
                        loadStringTable("/0");
                        Animation.allocateEntries(48);

                        for (int idx = 0; idx < 48; ++idx) {
                            if (!Animation.isEntryAvailable(idx)) {
                                dirtyFlags[idx] = 1;
                            }
                        }
                    }
                    break;

                    case 40:
                    {
                        // Resets menu selection, scrolling and the clip to the whole screen before
                        // the menu tables are rebuilt.
                        menuSelection = 0;
                        scrollOffset = 0;
                        clipX = 0;
                        clipY = 0;
                        clipWidth = screenWidth;
                        clipHeight = screenHeight;
                        // Only slots 7, 10 and 11 of the 13 menu rows are allocated here, with
                        // sizes 3, 2 and 3; the other rows stay null.
                        menuItems = new int[13][];
                        menuItems[7] = new int[3];
                        initMenuItems(7);
                        menuItems[10] = new int[2];
                        initMenuItems(10);
                        menuItems[11] = new int[3];
                        initMenuItems(11);
                        menuTimer = 0;
                        menuActive = true;
                        // Requests the fixed set of general sprites; sprite 8 gets mask 7 where
                        // the others get 1.
                        setSlotFlags(0, 0, 1, 0, 24);
                        setSlotFlags(1, 0, 1, 0, 24);
                        setSlotFlags(4, 0, 1, 0, 24);
                        setSlotFlags(5, 0, 1, 0, 24);
                        setSlotFlags(6, 0, 1, 0, 24);
                        setSlotFlags(7, 0, 1, 0, 24);
                        setSlotFlags(8, 0, 7, 0, 24);
                        int spriteId = primarySpriteIds[levelType];
                        int frameMask;
                        // Level types 3 and 4 use frame mask 2, and type 12 uses 2 only on level
                        // 27. For example, levelType 12 with levelId 5 gets mask 1.
                        switch (levelType) {
                            case 3:
                            case 4:
                                frameMask = 2;
                                break;
                            case 12:
                                frameMask = levelId == 27 ? 2 : 1;
                                break;
                            default:
                                frameMask = 1;
                                break;
                        }
                        // Group argument 4 is used with the layer sprite ids that case 41 later
                        // reads from layerSprites. Slots 12 and 13 below are the extra and overlay
                        // layer sprites.
                        setSlotFlags(spriteId, 4, frameMask, 0, 24);
                        // The secondary, extra and overlay layer sprites are requested only for
                        // level types that case 41 will actually build those layers for.
                        if (actorCounts[levelType] == 2) {
                            setSlotFlags(secondarySpriteIds[levelType], 4, 1, 0, 8);
                        }

                        if (extraPackFiles[levelType] != "") {
                            setSlotFlags(12, 4, 1, 0, 8);
                        }

                        if (overlayPackFiles[levelType] != "") {
                            setSlotFlags(13, 4, 1, 0, 56);
                        }
                    }
                    break;

                    case 41:
                    {
                        // Closes any pack left open so each layer pack below starts clean.
                        releaseStream();
                        openPack(primaryPackFiles[levelType]);
                        // Every layer pack supplies three blocks, 0 to 2. Layer 0 is always built
                        // from the level type's primary pack and sprite.
                        Animation.initLayers(176, 206, 12, 12);
                        byte[] block0 = decodeBlock(0);
                        byte[] block1 = decodeBlock(1);
                        Animation.loadLayer(0, block0, block1, decodeBlock(2), layerSprites[primarySpriteIds[levelType]], true, 16, 0, 0);
                        releaseStream();
                        openPack("/23");
                        // Pack "/23" holds per-sprite data, indexed by the same sprite id used for
                        // the layer.
                        loadPrimaryData(decodeBlock(primarySpriteIds[levelType]));
                        releaseStream();
                        hasSecondary = false;
                        // Layer 1 is built and linked only when actorCounts is 2, and hasSecondary
                        // records that it exists.
                        if (actorCounts[levelType] == 2) {
                            openPack(secondaryPackFiles[levelType]);
                            byte[] layerBlock0 = decodeBlock(0);
                            byte[] layerBlock1 = decodeBlock(1);
                            Animation.loadLinkedLayer(1, layerBlock0, layerBlock1, decodeBlock(2), layerSprites[secondarySpriteIds[levelType]], 0, 16, 0, 0);
                            releaseStream();
                            openPack("/23");
                            loadSecondaryData(decodeBlock(secondarySpriteIds[levelType]));
                            releaseStream();
                            secondarySprite = layerSprites[secondarySpriteIds[levelType]];
                            hasSecondary = true;
                        }
                        // Layer 2 always uses layerSprites[12] and layer 3 uses layerSprites[13],
                        // matching the slots requested in case 40.
                        if (extraPackFiles[levelType] != "") {
                            openPack(extraPackFiles[levelType]);
                            byte[] layerBlock0 = decodeBlock(0);
                            byte[] layerBlock1 = decodeBlock(1);
                            Animation.loadLinkedLayer(2, layerBlock0, layerBlock1, decodeBlock(2), layerSprites[12], -1, 16, 0, 0);
                            releaseStream();
                        }
                        if (overlayPackFiles[levelType] != "") {
                            openPack(overlayPackFiles[levelType]);
                            byte[] layerBlock0 = decodeBlock(0);
                            byte[] layerBlock1 = decodeBlock(1);
                            Animation.loadLayer(3, layerBlock0, layerBlock1, decodeBlock(2), layerSprites[13], false, 16, 0, 0);
                            // The links to layers 3 and 2 are set only when an overlay layer
                            // exists; case 21 resets them.
                            Animation.setLayerLinks(0, 3, 2);
                            releaseStream();
                        }
                        // primarySprite is assigned before setupScene runs, so the scene can use
                        // it.
                        primarySprite = layerSprites[primarySpriteIds[levelType]];
                        setupScene();
                    }
                    break;

                    case 101: // Start level
                    {
                        openPack("/44");
                        // The tileset comes from block 0 of "/44" and is loaded before the map
                        // that refers to it.
                        loadTileset(decodeBlock(0));
                        releaseStream();

                        // pendingEvent is set to -2 at the start of every level.
                        pendingEvent = -2;

                        releaseStream();
                        openPack(levelMapFiles[levelId]);
                        byte[] mapBlock;
                        // The map header block is kept in mapBlock because loadMapObjects reads it
                        // again after the type data has been loaded.
                        loadMapHeader(mapBlock = decodeBlock(0));
                        releaseStream();

                        if (levelType == -1) {
                            selectedType = -1;
                        }

                        openPack(levelTypeFiles[levelType]);
                        loadTypeData(decodeBlock(0));
                        releaseStream();

                        openPack(levelMapFiles[levelId]);

                        try {
                            // Failures while reading map objects are ignored, so the map layer and
                            // the type layer still load.
                            loadMapObjects(mapBlock);
                        } catch (Exception e) {
                        }

                        // lateLevel is only ever set here, never cleared, so it stays true for
                        // every later level.
                        if (levelId > 20) {
                            lateLevel = true;
                        }

                        // Block 1 of the level map pack is the map layer; the pack is reopened
                        // above so this decode reads from it.
                        loadMapLayer(decodeBlock(1));

                        openPack(levelTypeFiles[levelType]);
                        // The flag brackets only this one call; an exception inside loadTypeLayer
                        // would leave it set.
                        loadingTypeLayer = true;
                        loadTypeLayer(decodeBlock(0));
                        loadingTypeLayer = false;
                    }
                    break;

                    case 102:
                    {
                        // One parameter array is reused, changing only its first element between
                        // spawns. Code -11 is spawned only with a secondary layer, -12 only with
                        // an extra pack, and -10 always.
                        int[] spawnParams = {-11, -100, 0, 0, 0};
                        if (actorCounts[levelType] == 2) {
                            Actor.spawn(spawnParams);
                        }
                        if (extraPackFiles[levelType] != "") {
                            spawnParams[0] = -12;
                            Actor.spawn(spawnParams);
                        }
                        spawnParams[0] = -10;
                        Actor.spawn(spawnParams);
                        spawnParams[0] = -13;
                        spawnParams[1] = -99;
                        // The marker is placed at 88, 103, which is 176 / 2 and 206 / 2, the
                        // centre of the screen.
                        spawnParams[2] = 88;
                        spawnParams[3] = 103;
                        spawnParams[4] = 999;
                        markerActor = Actor.spawn(spawnParams);
                        // Entries 2, 3, 8 and 9 of the object parameters keep their default value
                        // of 0.
                        int[] objectParams = new int[10];
                        objectParams[0] = 25;
                        objectParams[1] = -100;
                        objectParams[4] = 0;
                        objectParams[5] = -1;
                        objectParams[6] = 0;
                        objectParams[7] = 0;
                        sceneObject = Actor.create(2, objectParams);
                        // The session starts only after the marker and scene object exist.
                        initSession();
                    }
                    break;

                    case 140: // loading sprite
                        // On the first call only, slot values are loaded and the active slots
                        // counted to size the progress bar.
                        if (!stepInProgress) {
                            loadSlotValues();
                            stepInProgress = true;
                            subStepCount = countActiveSlots();
                            new StringBuffer().append("[0/").append(subStepCount).append("] - EXECUTE SPRITE REQUESTS");
                        }

                        // hasPendingSlots decides whether the step repeats. With 5 slots and
                        // subStep 2, progress is 2 * 20 / 5 = 8, and it jumps to 20 once nothing
                        // is pending.
                        loadProgress = (stepInProgress = hasPendingSlots()) ? (subStep * 20 / subStepCount) : 20;
                        break;

                    case 141:
                        if (!stepInProgress) {
                            stepInProgress = true;
                            subStepCount = countSoundRequests();
                            new StringBuffer().append("[0/").append(subStepCount).append("] - EXECUTE SOUND REQUESTS");
                        }

                        // The step repeats for as long as processSoundRequests returns true.
                        stepInProgress = processSoundRequests();
                        break;

                    case 142:
                        gamePaused = false;
                        eventCount = 0;
                        // Each level start gets a new buffer with room for 1000 events, and the
                        // event count is reset to 0.
                        eventBuffer = new short[1000];
                        Actor.resetAll();
                        levelFinished = false;
                        cheatMode = false;
                        cutscenePlaying = false;
                        // When a saved game is being restored, the settings are reloaded. Unless
                        // keepPosition is set, the player is moved to the spawn point and the
                        // saved objects are restored, except when skipRestore is set.
                        if (restoreGame) {
                            loadConfig();
                            if (!keepPosition) {
                                player.posX = Actor.spawnX << 8;
                                player.posY = Actor.spawnY << 8;
                                if (!skipRestore) {
                                    restoreObjects();
                                }

                                // savedSpriteSet of -1 means no saved skin. Otherwise both the
                                // body and effect animations are rebuilt for the saved sprite set,
                                // with the body animation taken from
                                // animTable[animGroup][animState].
                                if (Actor.savedSpriteSet != -1) {
                                    player.spriteSet = Actor.savedSpriteSet;
                                    // updateFrame runs on the new animation before setAnimation
                                    // picks the clip; the effect sprite index comes from
                                    // params[2].
                                    player.anim = new Animation(characterSprites[player.spriteSet], player.offsetX, player.offsetY);
                                    player.updateFrame();
                                    player.anim.setAnimation(Actor.animTable[player.animGroup][player.animState], -1);
                                    player.effectId = player.params[2];
                                    player.effectAnim = new Animation(effectSprites[player.effectId], 0, 0);
                                    player.effectAnim.setAnimation(0, -1);
                                }
                            }
                        }
                        break;

                    case 143:
                    {
                        // The HUD array is created only once and then reused; the entries below
                        // are rebuilt every time this step runs.
                        if (hudAnims == null) {
                            hudAnims = new Animation[47];
                        }

                        hudAnims[1] = new Animation(sprites[11], 88, 103);
                        hudAnims[2] = new Animation(sprites[11], 0, 0);
                        hudAnims[4] = new Animation(sprites[11], 88, 103);
                        hudAnims[5] = new Animation(sprites[11], 88, 103);
                        hudAnims[6] = new Animation(sprites[11], 88, 103);
                        hudAnims[7] = new Animation(sprites[11], 88, 103);
                        hudAnims[8] = new Animation(sprites[11], 88, 103);
                        hudAnims[5] = new Animation(sprites[11], 88, 103);
                        hudAnims[9] = new Animation(sprites[13], 0, 0);
                        hudAnims[17] = new Animation(sprites[13], 0, 0);
                        hudAnims[23] = new Animation(sprites[13], 0, 0);
                        hudAnims[24] = new Animation(sprites[7], 0, 0);
                        hudAnims[26] = new Animation(sprites[13], 0, 0);
                        hudAnims[26].setAnimation(24, 1);
                        Animation anim = hudAnims[26];
                        // Entry 26 alone is moved away from its construction origin, to 131, 7.
                        anim.x = 131;
                        anim.y = 7;
                    }
                    break;

                    case 144:
                        // The level's string entry is reloaded only when it was not kept across
                        // the previous level.
                        if (!levelEntryKept) {
                            reloadEntry("/" + getLabel(localeIndex), getLevelOffset());
                        }
                        break;

                    case 155: {
                        // Each character pack is opened only when that character sprite exists,
                        // and only modules whose skin was marked in usedSkins are decoded. Block
                        // index equals module index.
                        if (characterSprites[0] != null) {
                            openPack("/GIRL_MM");

                            // The girl sprite has 19 skin modules and the boy sprite has 25. The
                            // cat, werewolf and demon sprites have only module 0.
                            for (int idx = 0; idx < 19; ++idx) {
                                if (Actor.usedSkins[0][idx]) {
                                    characterSprites[0].loadModule(idx, decodeBlock(idx));
                                }
                            }
                        }

                        if (characterSprites[1] != null) {
                            openPack("/BOY_MM");

                            for (int idx = 0; idx < 25; ++idx) {
                                if (Actor.usedSkins[1][idx]) {
                                    characterSprites[1].loadModule(idx, decodeBlock(idx));
                                }
                            }
                        }

                        if (characterSprites[5] != null) {
                            openPack("/CAT_MM");

                            for (int idx = 0; idx < 1; ++idx) {
                                if (Actor.usedSkins[5][0]) {
                                    characterSprites[5].loadModule(0, decodeBlock(0));
                                }
                            }
                        }

                        if (characterSprites[6] != null) {
                            openPack("/WEREWOLF_MM");

                            for (int idx = 0; idx < 1; ++idx) {
                                if (Actor.usedSkins[6][0]) {
                                    characterSprites[6].loadModule(0, decodeBlock(0));
                                }
                            }
                        }

                        if (characterSprites[3] != null) {
                            openPack("/DEMON_MM");

                            for (int idx = 0; idx < 1; ++idx) {
                                if (Actor.usedSkins[3][0]) {
                                    characterSprites[3].loadModule(0, decodeBlock(0));
                                }
                            }
                        }

                        // One release at the end closes whichever character pack was opened last.
                        releaseStream();
                    }
                    break;

                    case 156: {
                        releaseStream();
                        openPack("/DIA");
                        int[] cacheIndices = new int[dialogCount];

                        for (int idx = 0; idx < dialogCount; ++idx) {
                            // Each box is given its seed text and reset to page 0. currentTextRef
                            // / 256 is then recorded as that box's string-table entry, so a ref of
                            // 1290 maps to entry 5.
                            dialogBoxes[idx].setText(dialogSeeds[idx]);
                            dialogBoxes[idx].setPage(0);
                            cacheIndices[idx] = currentTextRef / 256;
                        }

                        String cachePath = "/" + getLabel(localeIndex);

                        for (int idx = 0; idx < dialogCount; ++idx) {
                            // Only entries that are not already loaded are reloaded, so boxes
                            // sharing an entry cost a single load.
                            if (!isEntryLoaded(cacheIndices[idx])) {
                                reloadEntry(cachePath, cacheIndices[idx]);
                            }
                        }

                        dialogState = new int[5];
                    }
                    break;

                    case 157:
                    {
                        dialogBoxes = null;
                        dialogSeeds = null;

                        for (int idx = 4; idx < 64; ++idx) {
                            // Clears entries 4 to 63 except 32 and 33, and except the level entry
                            // while levelEntryKept is set. For example, with offset 10 and
                            // levelEntryKept true, entry 10 survives. Entries 0 to 3 are never
                            // cleared here.
                            if (isEntryLoaded(idx) && idx != 32 && idx != 33 && (getLevelOffset() != idx || !levelEntryKept)) {
                                clearEntry(idx);
                            }
                        }
                    }
                    break;

                    case 158: {
                        // Frames are built only for effect sprites that exist and have cacheState
                        // below 2. Effect 2 is not handled by this step.
                        if (effectSprites[1] != null && effectSprites[1].cacheState < 2) {
                            prepareSprite(effectSprites[1], 0, 1);
                            effectSprites[1].buildFrames(0, 1, 0, false, false);
                        }

                        if (effectSprites[7] != null && effectSprites[7].cacheState < 2) {
                            prepareSprite(effectSprites[7], 0, 1);
                            effectSprites[7].buildFrames(0, 1, 0, false, false);
                        }

                        if (effectSprites[0] != null && effectSprites[0].cacheState < 2) {
                            prepareSprite(effectSprites[0], 0, 1);
                            effectSprites[0].buildFrames(0, 1, 0, false, false);
                        }

                        if (effectSprites[3] != null && effectSprites[3].cacheState < 2) {
                            prepareSprite(effectSprites[3], 0, 1);
                            effectSprites[3].buildFrames(0, 1, 0, false, false);
                        }

                        if (effectSprites[4] != null && effectSprites[4].cacheState < 2) {
                            prepareSprite(effectSprites[4], 0, 1);
                            effectSprites[4].buildFrames(0, 1, 0, false, false);
                        }

                        if (effectSprites[5] != null && effectSprites[5].cacheState < 2) {
                            prepareSprite(effectSprites[5], 0, 1);
                            effectSprites[5].buildFrames(0, 1, 0, false, false);
                        }

                        if (effectSprites[6] != null && effectSprites[6].cacheState < 2) {
                            prepareSprite(effectSprites[6], 0, 1);
                            effectSprites[6].buildFrames(0, 1, 0, false, false);
                        }

                        if (effectSprites[8] != null && effectSprites[8].cacheState < 2) {
                            prepareSprite(effectSprites[8], 0, 1);
                            effectSprites[8].buildFrames(0, 1, 0, false, false);
                        }

                        if (effectSprites[9] != null && effectSprites[9].cacheState < 2) {
                            prepareSprite(effectSprites[9], 0, 1);
                            effectSprites[9].buildFrames(0, 1, 0, false, false);
                        }
                    }
                    break;

                    case 159:
                        prepareMusic();
                        break;

                    case 160:
                        PlayMusic();
                        break;

                    case 161:
                        // New arrays mean every earlier request flag is cleared. Effects 0, 1 and
                        // 3 to 7 start out requested.
                        objectFlags = new boolean[28];
                        characterFlags = new boolean[7];
                        effectFlags = new boolean[10];
                        effectFlags[0] = true;
                        effectFlags[1] = true;
                        effectFlags[3] = true;
                        effectFlags[4] = true;
                        effectFlags[5] = true;
                        effectFlags[6] = true;
                        effectFlags[7] = true;
                        break;

                    case 162:
                        for (int idx = 0; idx < 28; ++idx) {
                            if (objectFlags[idx]) {
                                // Bit count per object: 2 for objects 5, 6, 13, 17 and 20, 6 for
                                // object 7, and 1 for the rest. The mask is (1 << bits) - 1,
                                // giving 3, 63 or 1.
                                int bits = 1;
                                switch (idx) {
                                    case 5:
                                        bits = 2;
                                        break;
                                    case 6:
                                        bits = 2;
                                        break;
                                    case 7:
                                        bits = 6;
                                        break;
                                    case 13:
                                    case 17:
                                    case 20:
                                        bits = 2;
                                        break;
                                    default:
                                        break;
                                }

                                int mask = (1 << bits) - 1;
                                setSlotFlags(idx, 1, mask, 0, 24);
                            }
                        }

                        for (int idx = 0; idx < 7; ++idx) {
                            if (characterFlags[idx]) {
                                setSlotFlags(idx, 2, 1, 0, 24);
                            }
                        }

                        // Effects 0 to 7 are always requested here. Effect 9 is requested only on
                        // level 26, and effect 8 only if it was flagged earlier.
                        for (int idx = 0; idx < 8; ++idx) {
                            effectFlags[idx] = true;
                        }

                        if (levelId == 26) {
                            effectFlags[9] = true;
                        }

                        for (int idx = 0; idx < 10; ++idx) {
                            // Effect requests are made only for effect sprites that are not loaded
                            // yet, and use 0 as the last argument instead of 24.
                            if (effectFlags[idx] &&
                                    effectSprites[idx] == null) {
                                setSlotFlags(idx, 3, 1, 0, 0);
                            }
                        }
                        break;

                    case 163:
                    {
                        openPack("/OBJ_SPRITES_MM");

                        for (int idx = 0; idx < 28; ++idx) {
                            // Object idx takes blocks idx * 2 and idx * 2 + 1 as modules 0 and 1,
                            // so object 3 uses blocks 6 and 7. Object 4 is skipped here and loaded
                            // from its own pack below.
                            if (idx != 4 && objectSprites[idx] != null) {
                                objectSprites[idx].loadModule(0, decodeBlock(idx << 1));
                                objectSprites[idx].loadModule(1, decodeBlock((idx << 1) + 1));
                            }
                        }

                        releaseStream();
                        if (objectSprites[4] != null) {
                            // Object 4 takes five modules from blocks 0 to 4 of "/OTHER_MM".
                            openPack("/OTHER_MM");
                            objectSprites[4].loadModule(0, decodeBlock(0));
                            objectSprites[4].loadModule(1, decodeBlock(1));
                            objectSprites[4].loadModule(2, decodeBlock(2));
                            objectSprites[4].loadModule(3, decodeBlock(3));
                            objectSprites[4].loadModule(4, decodeBlock(4));
                        }

                        releaseStream();
                    }
                    break;

                    case 164:
                        bufferCount = 0;
                        if (tempBuffers != null) {
                            // The loop clears a fixed 20 entries, so tempBuffers must have at
                            // least that length when it is not null.
                            for (int idx = 0; idx < 20; idx++) {
                                tempBuffers[idx] = null;
                            }
                            tempBuffers = null;
                        }
                        break;

                    case 165:
                        // Adds a fixed set of requests. It relies on case 161 having already
                        // allocated the flag arrays and on the slots being turned into loads by
                        // later steps.
                        characterFlags[0] = true;
                        characterFlags[1] = true;
                        Actor.usedSkins[0][0] = true;
                        Actor.usedSkins[1][0] = true;
                        Actor.usedSkins[1][16] = true;
                        objectFlags[6] = true;
                        effectFlags[0] = true;
                        break;

                    case 166:
                        // Requests only sprites 4, 0 and 8, a subset of the requests made in case
                        // 40.
                        setSlotFlags(4, 0, 1, 0, 24);
                        setSlotFlags(0, 0, 1, 0, 24);
                        setSlotFlags(8, 0, 7, 0, 24);
                        break;

                    case 168:
                        applySettings();
                        break;

                    case 169:
                        sprites[10] = null;
                        break;

                    default:
                        break;
                }
            }

        } catch (Exception e) {
        }

        if (!active) {
            // a multi-frame step stays on the same index until it reports no more pending work
            if (stepInProgress) {
                // The step index is kept, so the same case runs again on the next call with
                // subStep one higher.
                subStep++;
                return;
            }
            loadStep++;
            // subStep is reset so the next multi-frame step starts counting from zero.
            subStep = 0;
            if (loadStep >= loadStepCount) {
                // After the last step, active stays true and later calls do nothing.
                active = true;
            }
        }
    }
}
