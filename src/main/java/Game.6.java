/*
 * Keeps the canvas's shared static state and drives three jobs: loading and releasing sprite nodes
 * in five typed slot tables, loading and unloading 48 item sprites, and running a scrollable
 * selection list with fade transitions. Work is queued by writing flag bits, through setSlotFlags
 * for slots or directly into itemFlags for items. hasPendingSlots and processItems then do the
 * queued loads a few at a time per call, and return true while work remains so the caller can call
 * again on later frames. setupList fills the filtered list, and updateSelection reads released
 * keys each frame to move or confirm the selection. updateTransition advances fades and, when a
 * fade-out ends, acts on gameMode.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable {
    /**
     * Per slot type, the slots whose load requests have their 0x08 and 0x10 flags and their layer
     * mask removed in setSlotFlags.
     */
    private static int[][] lockedSlots;
    public static int currentScreen2;
    private static int spareValue;
    private static int[] valueTable;
    private static int[] auxTable;
    private static int[] indexTable;
    /**
     * State passed to requestState when a fade-out finishes with gameMode 4.
     */
    private static int nextState2;
    private static String text;
    /**
     * Request bits per [type][slot]: 0x01 load the node, 0x02 release it or stop the masked
     * layers, 0x04 busy. 0x08 starts layers on load, 0x10 defers the node, 0x20 sets color mode
     * and also counts pending layers when stopping. resetSlots skips slots that carry 0x04 or
     * 0x40.
     */
    private static byte[][] slotFlags;
    /**
     * Layer mask per [type][slot], one bit per layer 0 to 15; a value whose low 16 bits are all
     * set (stored as -1) asks updateSlot to release the whole node.
     */
    private static short[][] slotMasks;
    /**
     * One value per slot type, handed to Node.setTypeValue by loadSlotValues.
     */
    private static int[] typeValues;
    /**
     * Per type, the slots whose nodes get setGroup(type) when they are built.
     */
    private static int[][] groupSlots;
    /**
     * Request bits for the 48 item sprites: 0x01 or 0x04 asks for a load, 0x02 or 0x08 for an
     * unload; findNextItem treats any nonzero entry as work.
     */
    private static byte[] itemFlags;
    private static int[] extraTable;
    private static int[] listSource;
    /**
     * Filtered copy of listSource; an entry with the top bit set cannot be confirmed in
     * updateSelection.
     */
    private static int[] listItems;
    /**
     * When 1, row moves in updateSelection also shift scrollPixels.
     */
    private static int scrollMode;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int itemCount;
    /**
     * Number of rows the list shows; scrolling starts only when itemCount reaches it.
     */
    private static int visibleRows;
    /**
     * Action to take once the fade-out ends: 1 requests state 4, 2 and 3 set optionEnabled and
     * fade back in, and 4 requests nextState2. Any nonzero value starts a fade-out.
     */
    private static int gameMode;
    private static int subMode;
    private static int confirmedIndex;
    private static int baseValue;
    private static int listTimer;
    private static int listFrame;
    private static boolean actionPending;
    /**
     * Scroll position in pixels, changed by 32 for each row moved in scroll mode 1.
     */
    private static int scrollPixels;
    private static int[] titleFrames;
    private static int[][] frameData;
    private static boolean optionEnabled;
    private static boolean fadingIn;
    private static boolean fadingOut;
    public static byte[] data;
    private static byte[] firstBuffer;
    private static byte[] secondBuffer;
    private static byte[] thirdBuffer;
    private static byte[] fourthBuffer;
    public static int actionValue;
    private static String label;
    private static GameSprite[] extraSprites;
    static int[][] layoutTable;
    /**
     * Nodes built by updateSlot, one array per slot type (types 0 to 4), indexed by slot; an empty
     * entry means not loaded.
     */
    public static Node[] firstNodes;
    public static Node[] secondNodes;
    public static Node[] thirdNodes;
    public static Node[] fourthNodes;
    public static Node[] fifthNodes;
    /**
     * 1 while fading in, -1 while fading out, 0 when idle; nonzero blocks list input.
     */
    private static int fadeDirection;
    /**
     * Fade progress: raised by frameDelta while fading in, set to 300 when a fade-in ends, and
     * lowered while fading out, then set to 0.
     */
    private static int fadeTime;
    private static boolean needsRedraw;
    public static GameSprite[] buttons;
    /**
     * Type whose archive is open, so updateSlot reopens an archive only when it builds a node of a
     * different type.
     */
    private static int loadedArchive;
    /**
     * Chooses which code setupList drops from the list: 122 when true, 96 when false.
     */
    private static boolean alternateItems;
    public static int currentScreen;
    public static Graphics screenGraphics = null;
    /**
     * Time step of the current frame, passed to sprite updates and added to or taken from
     * fadeTime.
     */
    static int frameDelta;

    /**
     * Builds a node with no per-layer value and no color mode; layers in layerMask start only when
     * visible is true.
     */
    private static Node buildSprite(int bitmapId, int layerMask, boolean visible, boolean deferred) {
        return buildSpriteFull(bitmapId, layerMask, 0, 0, visible, deferred, false);
    }

    /**
     * Loads block bitmapId into a new node, then handles each set bit of layerMask as a layer
     * number. Mode 1 gives the layer colorOrAlpha, mode 2 prepares it, and any other mode does
     * neither. visible starts the layer, and deferred has effect only together with visible.
     */
    private static Node buildSpriteFull(int bitmapId, int layerMask, int mode, int colorOrAlpha, boolean visible, boolean deferred, boolean setColorMode) {
        Node sprite = new Node();
        sprite.load(decodeBlock(bitmapId), 0);
        if (setColorMode) {
            sprite.setColorMode(true);
        }
        // Walks upward until no higher set bit remains: mask 5 (binary 101) handles layers 0 and 2
        // and ends after bit 2.
        int bit = 0;
        while ((layerMask >> bit) != 0) {
            if (((layerMask >> bit) & 1) != 0) {
                if (mode == 1) {
                    sprite.setLayerValue(bit, colorOrAlpha);
                } else if (mode == 2) {
                    sprite.prepareLayer(bit);
                }
                if (visible) {
                    sprite.startLayer(bit, 0, -1, -1);
                }
            }
            bit++;
        }
        if (visible && deferred) {
            sprite.setDeferred(true);
        }
        return sprite;
    }

    /**
     * Maps screens 19 to 30 to offsets by taking 19 from the screen, then adding 4 and subtracting
     * a step that grows across the case groups. This gives 19→4, 20→5, 21→5, 22→6, 23→7, 24→7,
     * 25→8, 26→8, 27→8, 28→9, 29→9 and 30→10; any other screen gives 0.
     */
    private static int getLevelOffset() {
        int i;
        switch (currentScreen) {
            case 19:
            case 20:
                i = 4 + (currentScreen - 19);
                break;
            case 21:
            case 22:
            case 23:
                i = 4 + ((currentScreen - 19) - 1);
                break;
            case 24:
            case 25:
                i = 4 + ((currentScreen - 19) - 2);
                break;
            case 26:
                i = 4 + ((currentScreen - 19) - 3);
                break;
            case 27:
            case 28:
                i = 4 + ((currentScreen - 19) - 4);
                break;
            case 29:
            case 30:
                i = 4 + ((currentScreen - 19) - 5);
                break;
            default:
                i = 0;
                break;
        }
        return i;
    }

    /**
     * Same loading as buildSprite, but with no mode or color handling; when visible is false the
     * mask bits are walked and no layer is started.
     */
    private static Node buildSpriteSimple(int bitmapId, int visibleMask, boolean visible, boolean deferred) {
        Node sprite = new Node();
        sprite.load(decodeBlock(bitmapId), 0);
        int bit = 0;
        while ((visibleMask >> bit) != 0) {
            if (((visibleMask >> bit) & 1) != 0 && visible) {
                sprite.startLayer(bit, 0, -1, -1);
            }
            bit++;
        }
        if (visible && deferred) {
            sprite.setDeferred(true);
        }
        return sprite;
    }

    /**
     * Clears each of the five node types and sets its value from typeValues, so typeValues needs
     * at least five entries.
     */
    private static void loadSlotValues() {
        int type = 0;
        while (type < 5) {
            Node.clearType(type);
            Node.setTypeValue(type, typeValues[type]);
            type++;
        }
    }

    // True when some slot could not be handled yet and active slots remain after it.
    private static boolean hasPendingSlots() {
        int type = 0;
        while (type < 5) {
            int slot = nextActiveSlot(0, type);
            boolean shouldStop = slot == -1;
            while (!shouldStop) {
                // updateSlot returns false right after handling a load request, so each type stops
                // at its first load. Example: loads queued in type 0 at slots 2 and 5 give one
                // load of slot 2 and a return of true. Release and stop requests return true, so
                // several of them are handled in one pass.
                boolean failed = !updateSlot(slot, type);
                slot = nextActiveSlot(slot + 1, type);
                shouldStop = failed || slot == -1;
            }
            if (slot >= 0) {
                return true;
            }
            type++;
        }
        return false;
    }

    /**
     * Handles every queued slot of every type in one call, with no load budget.
     */
    private static void processSlots() {
        int type = 0;
        while (type < 5) {
            // The next search starts at the same slot, not the one after it, so the loop moves on
            // only once updateSlot has cleared that slot's 0x01 and 0x02 bits.
            for (int slot = nextActiveSlot(0, type); slot != -1; slot = nextActiveSlot(slot, type)) {
                updateSlot(slot, type);
            }
            type++;
        }
    }

    // Flag bit 1 loads the slot's node, bit 2 releases it or stops the masked layers, bit 4 marks it busy.
    private static boolean updateSlot(int slot, int type) {
        // Returns false after a load request (the load was done, or the node already existed) and
        // true after a release, stop or busy slot. hasPendingSlots uses this to limit loads per
        // call.
        boolean needsReload = false;
        if ((slotFlags[type][slot] & 1) != 0) {
            boolean isUninitialized = false;
            switch (type) {
                case 0:
                    isUninitialized = firstNodes[slot] == null;
                    break;
                case 1:
                    isUninitialized = secondNodes[slot] == null;
                    break;
                case 2:
                    isUninitialized = thirdNodes[slot] == null;
                    break;
                case 3:
                    isUninitialized = fourthNodes[slot] == null;
                    break;
                case 4:
                    isUninitialized = fifthNodes[slot] == null;
                    break;
            }
            if (isUninitialized) {
                // Each type's nodes come from their own archive (/10 to /14), and the current
                // stream is released before switching.
                if (type != loadedArchive) {
                    releaseStream();
                    switch (type) {
                        case 0:
                            openArchive("/10");
                            break;
                        case 1:
                            openArchive("/11");
                            break;
                        case 2:
                            openArchive("/12");
                            break;
                        case 3:
                            openArchive("/13");
                            break;
                        case 4:
                            openArchive("/14");
                            break;
                    }
                    loadedArchive = type;
                }
                boolean visible = (slotFlags[type][slot] & 8) != 0;
                boolean deferred = (slotFlags[type][slot] & 0x10) != 0;
                boolean colorMode = (slotFlags[type][slot] & 0x20) != 0;
                int mask = slotMasks[type][slot] & 0xFFFF;
                // slot is also the block number inside the opened archive, and the stored mask is
                // the set of layers to start.
                Node node = buildSpriteFull(slot, mask, 0, 0, visible, deferred, colorMode);
                int groupId = -1;
                // A linear search through the type's group list; a match passes the type, not the
                // list index, as the group.
                int count = groupSlots[type].length;
                int i = 0;
                while (true) {
                    if (i < count) {
                        if (groupSlots[type][i] == slot) {
                            groupId = type;
                            break;
                        }
                        i++;
                    } else {
                        break;
                    }
                }
                if (groupId >= 0) {
                    node.setGroup(groupId);
                }
                switch (type) {
                    case 0:
                        firstNodes[slot] = node;
                        break;
                    case 1:
                        secondNodes[slot] = node;
                        break;
                    case 2:
                        thirdNodes[slot] = node;
                        break;
                    case 3:
                        fourthNodes[slot] = node;
                        break;
                    case 4:
                        fifthNodes[slot] = node;
                        break;
                }
            }
            // Clearing the low three bits removes the load, release and busy requests but
            // keeps the 0x08, 0x10 and 0x20 options.
            slotFlags[type][slot] &= -8;
        } else if ((slotFlags[type][slot] & 2) != 0) {
            // A full mask releases the whole node. This is the mask that resetSlots queues through
            // setSlotFlags with 65535.
            if ((slotMasks[type][slot] & 65535) == 65535) {
                switch (type) {
                    case 0:
                        firstNodes[slot].release();
                        firstNodes[slot] = null;
                        break;
                    case 1:
                        secondNodes[slot].release();
                        secondNodes[slot] = null;
                        break;
                    case 2:
                        thirdNodes[slot].release();
                        thirdNodes[slot] = null;
                        break;
                    case 3:
                        // In type 3, the nodes at slots below 8 other than slot 2 stay loaded;
                        // their request and mask are still cleared below.
                        if (slot < 8 && slot != 2) {
                            break;
                        }
                        fourthNodes[slot].release();
                        fourthNodes[slot] = null;
                        break;
                    case 4:
                        fifthNodes[slot].release();
                        fifthNodes[slot] = null;
                        break;
                }
                slotFlags[type][slot] = 0;
                slotMasks[type][slot] = 0;
                needsReload = true;
            } else {
                // Any other mask stops only the layers it names that are running. Example: active
                // layers 0 and 3 with mask 1 stop just layer 0; with 0x20 set, pending layers
                // count as running too.
                int changedBits = 0;
                Node[] targetArray = null;
                switch (type) {
                    case 0:
                        targetArray = firstNodes;
                        if (firstNodes[slot] != null) {
                            for (int b = 0; b < 16; b++) {
                                if (targetArray[slot].isLayerActive(b) || (((slotFlags[type][slot] & 32) != 0) && targetArray[slot].isLayerPending(b))) {
                                    changedBits |= 1 << b;
                                }
                            }
                        }
                        break;
                    case 1:
                        targetArray = secondNodes;
                        if (secondNodes[slot] != null) {
                            for (int b = 0; b < 16; b++) {
                                if (targetArray[slot].isLayerActive(b) || (((slotFlags[type][slot] & 32) != 0) && targetArray[slot].isLayerPending(b))) {
                                    changedBits |= 1 << b;
                                }
                            }
                        }
                        break;
                    case 2:
                        targetArray = thirdNodes;
                        if (thirdNodes[slot] != null) {
                            for (int b = 0; b < 16; b++) {
                                if (targetArray[slot].isLayerActive(b) || (((slotFlags[type][slot] & 32) != 0) && targetArray[slot].isLayerPending(b))) {
                                    changedBits |= 1 << b;
                                }
                            }
                        }
                        break;
                    case 3:
                        targetArray = fourthNodes;
                        if (fourthNodes[slot] != null) {
                            for (int b = 0; b < 16; b++) {
                                if (targetArray[slot].isLayerActive(b) || (((slotFlags[type][slot] & 32) != 0) && targetArray[slot].isLayerPending(b))) {
                                    changedBits |= 1 << b;
                                }
                            }
                        }
                        break;
                    case 4:
                        targetArray = fifthNodes;
                        if (fifthNodes[slot] != null) {
                            for (int b = 0; b < 16; b++) {
                                if (targetArray[slot].isLayerActive(b) || (((slotFlags[type][slot] & 32) != 0) && targetArray[slot].isLayerPending(b))) {
                                    changedBits |= 1 << b;
                                }
                            }
                        }
                        break;
                }
                // Setting a layer's state to -1 stops it; a slot with no node gives no changed
                // bits, so nothing is touched.
                for (int b = 0; b < 16; b++) {
                    if ((changedBits & slotMasks[type][slot] & (1 << b)) != 0) {
                        switch (type) {
                            case 0:
                                firstNodes[slot].setLayerState(b, -1);
                                break;
                            case 1:
                                secondNodes[slot].setLayerState(b, -1);
                                break;
                            case 2:
                                thirdNodes[slot].setLayerState(b, -1);
                                break;
                            case 3:
                                fourthNodes[slot].setLayerState(b, -1);
                                break;
                            case 4:
                                fifthNodes[slot].setLayerState(b, -1);
                                break;
                        }
                    }
                }
                needsReload = true;
                // Only the 0x02 request bit is dropped; the other flags stay, and the mask is
                // cleared for the next request.
                slotFlags[type][slot] = (byte) (slotFlags[type][slot] & -3);
                slotMasks[type][slot] = 0;
            }
        } else if ((slotFlags[type][slot] & 4) != 0) {
            needsReload = true;
        }
        return needsReload;
    }

    /**
     * Queues a full release for every slot not marked 0x04 or 0x40. Type 0 covers 9 slots here,
     * while the search helpers scan 28.
     */
    private static void resetSlots() {
        int type = 0;
        while (type < 5) {
            int slotCount = 0;
            switch (type) {
                case 0:
                    slotCount = 9;
                    break;
                case 1:
                    slotCount = 28;
                    break;
                case 2:
                    slotCount = 7;
                    break;
                case 3:
                    slotCount = 10;
                    break;
                case 4:
                    slotCount = 14;
                    break;
            }
            for (int i = 0; i < slotCount; i++) {
                // 68 is 0x44, the two flags that keep a slot as it is during a reset.
                if ((slotFlags[type][i] & 68) == 0) {
                    setSlotFlags(i, type, 65535, 1, 0);
                }
            }
            type++;
        }
    }

    /**
     * flagType picks the request bit (0 load, 1 release or stop, 2 busy), and value becomes the
     * layer mask after a short cast, so 65535 is stored as -1. Example: (3, 1, 5, 0, 8) queues a
     * visible load of slot 3 in type 1 with layers 0 and 2.
     */
    private static void setSlotFlags(int slot, int type, int value, int flagType, int extraFlags) {
        if (flagType == 0) {
            // Locked slots lose their 0x08/0x10 flags and their mask.
            boolean isInList = false;
            int[] table = lockedSlots[type];
            int j = table.length - 1;
            while (true) {
                if (j < 0) {
                    break;
                } else if (table[j] == slot) {
                    isInList = true;
                    break;
                } else {
                    j--;
                }
            }
            if (isInList) {
                // 25's complement clears bits 0x08 and 0x10 of extraFlags.
                extraFlags &= -25;
                value = 0;
            }
            // A load request for a type outside 0 to 4 is dropped without writing anything.
            switch (type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    break;
                default:
                    return;
            }
        } else if (flagType == 1) {
            // A pending load is cancelled first, and if the node was never built the call ends
            // here, leaving the slot with no request.
            if ((slotFlags[type][slot] & 1) != 0) {
                slotFlags[type][slot] = 0;
            }
            switch (type) {
                case 0:
                    if (firstNodes[slot] == null) {
                        return;
                    }
                    break;
                case 1:
                    if (secondNodes[slot] == null) {
                        return;
                    }
                    break;
                case 2:
                    if (thirdNodes[slot] == null) {
                        return;
                    }
                    break;
                case 3:
                    if (fourthNodes[slot] == null) {
                        return;
                    }
                    break;
                case 4:
                    if (fifthNodes[slot] == null) {
                        return;
                    }
                    break;
            }
        }
        // Replaces all earlier bits of the slot; for flagType 2 no checks run before this.
        slotFlags[type][slot] = (byte) ((1 << flagType) | extraFlags);
        slotMasks[type][slot] = (short) value;
    }

    /**
     * Returns the first slot at or after startIndex with a load or release request, or -1 when
     * none is found or startIndex is past the type's slot count.
     */
    private static int nextActiveSlot(int startIndex, int type) {
        int slotCount = 0;
        switch (type) {
            case 0:
                slotCount = 28;
                break;
            case 1:
                slotCount = 28;
                break;
            case 2:
                slotCount = 7;
                break;
            case 3:
                slotCount = 10;
                break;
            case 4:
                slotCount = 14;
                break;
        }
        for (int i = startIndex; i < slotCount; i++) {
            if ((slotFlags[type][i] & 3) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts only queued loads (bit 0x01) in all five types; release and stop requests are not
     * counted.
     */
    private static int countActiveSlots() {
        int count = 0;
        int type = 0;
        while (type < 5) {
            int activeCount = 0;
            int slotCount = 0;
            switch (type) {
                case 0:
                    slotCount = 28;
                    break;
                case 1:
                    slotCount = 28;
                    break;
                case 2:
                    slotCount = 7;
                    break;
                case 3:
                    slotCount = 10;
                    break;
                case 4:
                    slotCount = 14;
                    break;
            }
            for (int i = 0; i < slotCount; i++) {
                if ((slotFlags[type][i] & 1) != 0) {
                    activeCount++;
                }
            }
            count += activeCount;
            type++;
        }
        return count;
    }

    // True when some item could not be handled yet and flagged items remain after it.
    private static boolean processItems() {
        int item = findNextItem(0);
        boolean shouldStop = item == -1;
        while (!shouldStop) {
            // updateItem returns false after a load attempt, so at most one item is loaded per
            // call, while unloads keep the loop going.
            boolean failed = !updateItem(item);
            item = findNextItem(item + 1);
            shouldStop = failed || item == -1;
        }
        if (item >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns false only after trying a load; every other path, including an item that is already
     * in the requested state, returns true.
     */
    private static boolean updateItem(int itemIndex) {
        if (itemFlags[itemIndex] == 0) {
            return true;
        }
        boolean animated = false;
        // 5 matches the two load bits. An item already loaded returns at once and keeps its flags.
        if ((itemFlags[itemIndex] & 5) != 0) {
            if (GameSprite.isLoaded(itemIndex)) {
                return true;
            }
            try {
                GameSprite.load("/4", itemIndex, false);
                // Only bit 0x01 is cleared. If the load throws, the flags stay and the load is
                // tried again on a later call.
                itemFlags[itemIndex] = (byte) (itemFlags[itemIndex] & -2);
            } catch (Exception e) {
            }
            animated = false;
        } else if ((itemFlags[itemIndex] & 10) != 0) {
            if (!GameSprite.isLoaded(itemIndex)) {
                return true;
            }
            try {
                GameSprite.unload(itemIndex);
            } catch (Exception e2) {
            }
            animated = true;
        }
        return animated;
    }

    /**
     * Returns the first item index from startIndex to 47 with any flag set, or -1.
     */
    private static int findNextItem(int startIndex) {
        for (int i = startIndex; i < 48; i++) {
            if (itemFlags[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts items whose 0x01 load bit is still set.
     */
    private static int countItems() {
        int count = 0;
        for (int i = 0; i < 48; i++) {
            if ((itemFlags[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Copies the items into listItems, leaving out the excluded codes, and resets selection,
     * scrolling and list timers. listItems needs room for every kept code, and firstNodes[24] must
     * be loaded because its value becomes baseValue.
     */
    private static void setupList(int listId, int[] items, int maxVisible) {
        buttons[44].setAnimation(48, -1);
        buttons[43].setAnimation(49, -1);
        listSource = items;
        itemCount = 0;
        scrollMode = 1;
        // Example: with alternateItems false and the first extra disabled, items {96, 63, 5} leave
        // listItems {5} and itemCount 1.
        for (int i = 0; i < items.length; i++) {
            boolean isSpecialKey = false;
            if (alternateItems) {
                if (items[i] == 122) {
                    isSpecialKey = true;
                }
            } else if (items[i] == 96) {
                isSpecialKey = true;
            }
            if (!isSpecialKey && !GameMidlet.isFirstExtraEnabled() && items[i] == 63) {
                isSpecialKey = true;
            }
            if (!isSpecialKey && !GameMidlet.isSecondExtraEnabled() && items[i] == 66) {
                isSpecialKey = true;
            }
            if (!isSpecialKey) {
                listItems[itemCount++] = items[i];
            }
        }
        visibleRows = maxVisible;
        scrollOffset = 0;
        selectedIndex = 0;
        confirmedIndex = 0;
        buttons[0].setAnimation(3 + titleFrames[currentScreen2], 1);
        buttons[14].setAnimation(2, -1);
        baseValue = firstNodes[24].getValue();
        if (selectedIndex > itemCount) {
            selectedIndex = 0;
        }
        if (selectedIndex > visibleRows - 1) {
            scrollOffset = selectedIndex - (visibleRows - 1);
        }
        listFrame = 0;
        listTimer = 0;
        scrollPixels = 0;
        buttons[39].setAnimation(12, 1);
        buttons[40].setAnimation(13, 1);
    }

    /**
     * Removes the first entry equal to keyCode by moving each later entry down one place. For
     * example, {4, 7, 9} without 7 becomes {4, 9}, with itemCount 2. The copy reads
     * listItems[itemCount], so the array needs one spare place.
     */
    private static void removeKey(int keyCode, boolean exiting) {
        boolean removed = false;
        for (int i = 0; i < itemCount; i++) {
            if (listItems[i] == keyCode) {
                listItems[i] |= Integer.MIN_VALUE;
                removed = true;
            }
            if (removed) {
                listItems[i] = listItems[i + 1];
            }
        }
        // After a removal the selection goes back to 0 if it is past the end. If it is below the
        // visible rows, the window scrolls so the selection sits on the last visible row.
        if (removed) {
            itemCount--;
            if (selectedIndex >= itemCount) {
                selectedIndex = 0;
            }
            if (selectedIndex > visibleRows - 1) {
                scrollOffset = selectedIndex - (visibleRows - 1);
            }
        }
    }

    /**
     * Runs once per frame: it animates the list buttons and, unless a fade is running, moves the
     * selection with up keys 1 and 8 or down keys 2 and 14. Keys 18, 5 and 11 confirm the entry
     * under the cursor.
     */
    private static void updateSelection() {
        buttons[43].update(frameDelta);
        buttons[44].update(frameDelta);
        buttons[14].update(frameDelta);
        buttons[39].update(frameDelta);
        buttons[40].update(frameDelta);
        if (buttons[19] != null) {
            buttons[19].update(frameDelta);
        }
        needsRedraw = true;
        actionPending = false;
        if (fadeDirection != 0) {
            return;
        }
        int targetKey = -1;
        // Keys count only on the frame they are released, so holding a key moves the selection
        // once.
        int key = findJustReleasedKey();
        if (key == 1 || key == 8) {
            if (selectedIndex > 0) {
                selectedIndex--;
            }
        } else if (key == 2 || key == 14) {
            if (selectedIndex < itemCount - 1) {
                selectedIndex++;
            }
        }
        if (key == 18 || key == 5 || key == 11) {
            targetKey = selectedIndex;
        }
        // Entries with the top bit set cannot be chosen.
        if (targetKey >= 0) {
            if ((listItems[targetKey] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                selectedIndex = targetKey;
                if (confirmedIndex != selectedIndex) {
                    needsRedraw = true;
                }
                confirmedIndex = selectedIndex;
                buttons[39].setAnimation(14, 4);
                buttons[40].setAnimation(15, 4);
            }
        }
        if (selectedIndex >= 0) {
            buttons[39].setAnimation(14, 4);
            buttons[40].setAnimation(15, 4);
        }
        // Lists shorter than the visible rows never scroll.
        if (itemCount < visibleRows) {
            return;
        }
        // These tests use the index after the move. Moving up from row 2 to row 1 adds 32 pixels,
        // but moving from row 1 to row 0 adds nothing.
        if (scrollMode == 1) {
            if ((key == 1 || key == 8) && selectedIndex > 0) {
                scrollPixels += 32;
            } else if ((key == 2 || key == 14) && selectedIndex < itemCount - 1) {
                scrollPixels -= 32;
            }
            needsRedraw = true;
        }
    }

    /**
     * Advances the running fade and returns true on the frame it ends. When no fade is running, a
     * nonzero gameMode starts a fade-out. A fade ends when buttons[39] finishes its animation, or
     * at once on screen 38.
     */
    private static boolean updateTransition(boolean flag) {
        if (gameMode != 0 && fadeDirection == 0) {
            fadeDirection = -1;
        }
        if (fadeDirection > 0) {
            fadeTime += frameDelta;
            needsRedraw = true;
            buttons[0].update(frameDelta);
            if (buttons[39].isFinished() || currentScreen2 == 38) {
                fadeTime = 300;
                fadeDirection = 0;
                fadingIn = false;
                return true;
            }
        } else if (fadeDirection < 0) {
            fadeTime -= frameDelta;
            needsRedraw = true;
            buttons[0].update(frameDelta);
            if (buttons[39].isFinished() || currentScreen2 == 38) {
                fadeTime = 0;
                fadeDirection = 0;
                fadingOut = false;
                // A finished fade-out carries out the gameMode action. Modes 2 and 3 start a
                // fade-in straight away, and gameMode is then cleared so the action runs only
                // once.
                buttons[0].setAnimation(4, -1);
                if (gameMode == 4) {
                    requestState(nextState2);
                } else if (gameMode == 1) {
                    requestState(4);
                } else if (gameMode == 2) {
                    optionEnabled = true;
                    fadeDirection = 1;
                } else if (gameMode == 3) {
                    optionEnabled = false;
                    fadeDirection = 1;
                }
                gameMode = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Resets buttons[0] to animation 4 at position (88, 103) and, on some screens, clears the 176
     * by 206 screen area to black.
     */
    private static void renderFrame(int x, int y) {
        buttons[0].setAnimation(4, -1);
        buttons[0].x = 88;
        buttons[0].y = 103;
        // Screens 6, 36 and 8 are never cleared. Otherwise screens 11 to 13, or subMode 6 or 7,
        // are cleared.
        if (currentScreen2 != 6 && currentScreen2 != 36 && currentScreen2 != 8 && (currentScreen2 == 11 || currentScreen2 == 12 || currentScreen2 == 13 || subMode == 6 || subMode == 7)) {
            setClipRect(screenGraphics, 0, 0, 176, 206);
            screenGraphics.setColor(0x000000);
            fillRect(screenGraphics, 0, 0, 176, 206);
        }
    }

    /**
     * The current frame index of buttons[0], minus 7, picks a frameData row. The result is row[0]
     * + row[2] + half of row[1]: row {10, 6, 4} gives 17. The frame index must be at least 7.
     */
    private static int getTotalHeight() {
        int tile = buttons[0].frameSet.getFrameIndex(buttons[0].animation, buttons[0].frame) - 7;
        return frameData[tile][0] + frameData[tile][2] + (frameData[tile][1] >> 1);
    }

    /**
     * Same row as getTotalHeight without the half gap: row {10, 6, 4} gives 14.
     */
    private static int getBaseHeight() {
        int tile = buttons[0].frameSet.getFrameIndex(buttons[0].animation, buttons[0].frame) - 7;
        return frameData[tile][0] + frameData[tile][2];
    }

    /**
     * Returns element 1 of the same row, the full gap that getTotalHeight halves.
     */
    private static int getGapHeight() {
        int tile = buttons[0].frameSet.getFrameIndex(buttons[0].animation, buttons[0].frame) - 7;
        return frameData[tile][1];
    }
}
