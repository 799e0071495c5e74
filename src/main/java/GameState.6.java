/*
 * Keeps the program's shared static state on a Canvas and turns touch events into a small
 * gameState machine. pointerPressed, pointerDragged and pointerReleased rotate the raw
 * coordinates, pass them to Flags and call setState. updateState then moves the state on once per
 * tick, so region, swipe and drag queries see a stable value. Other helpers draw clipped tile
 * areas from layer 0 of Sprite2, create label actors, parse script bytes into the shared
 * scriptBytes, objectData and frameIndices tables, step through those scripts on confirm input,
 * and run the menu actions in handleAction. Nearly every method reads or writes these static
 * fields, so the order of calls matters.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameState extends Canvas implements CoordinateTable, Runnable, RegionTable{
    public static boolean needsRedraw;
    public static boolean confirmKeyDown;
    public static boolean backKeyDown;
    public static final int[] defaultIndices;
    public static final int[] fixedTable1;
    public static final int[] keyCodesD;
    public static final int[] alternateIndices;
    public static int frameCounter2;
    public static int cameraX;
    public static boolean isBusy;
    private static String statusText;
    static byte[][] mapLayers;

    private static short[][] mapData;
    private static int[] mapDimensions;
    public static int[] menuFlags;
    public static int health;
    public static int keys;
    public static int pauseTimer;
    public static int level;
    public static int currentSlot;

    public static int timerTicks;
    public static boolean isMenuOpen;
    public static int hitCount;
    public static String currentLabel;

    
    public static byte[] saveBufferA;
    public static byte[] mapBytes;
    public static byte[] saveBuffer;
    public static boolean hasEntered;
    public static byte[] cacheData;

    
    public static int gameTicks;
    public static int idleTicks;
    /**
     * Step flag for advanceScript: at 2 a confirm may carry straight into a chained command, the
     * confirm that ends the step drops it to 1, and at 0 the step finishes without waiting for
     * input.
     */
    public static int cameraMaxX;
    public static int cursorRow;
    public static int cursorColumn;
    public static int lastArgument;
    public static boolean animating;
    public static short[] animFrames;
    public static int comboTimer;
    public static int[][] tileMap;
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
    public static boolean isJumping;
    public static boolean isFalling;
    public static int buttonCount;
    static byte[] scriptBytes;
    static int[] frameIndices;
    static byte[] objectData;
    /**
     * Number of opcode-101 entries recorded by scanScript; it indexes outIds, frameIndices and
     * objectData together.
     */
    static int cacheSize;
    /**
     * Next free write position in scriptBytes during scanScript; each 101 entry stores it in
     * frameIndices as the start of its commands.
     */
    static int cacheHits;
    /**
     * Read position of the current command record in scriptBytes; advanceScript uses it to find
     * the record that follows.
     */
    static int cacheMisses;
    static int blockCount;
    static int diaEntryCount;
    static CommandExecutor[] backgrounds;
    static short[] diaIndices;
    static Actor backBuffer2;
    static int activeSlots;
    static int activeSlot;
    /**
     * Rows 0 to 2 hold a slot number in column 0, with -1 marking a free row, as searched and
     * cleared by releaseSlot.
     */
    static int[][] edgeTable;
    public static Sprite activeSprite;
    public static Sprite[] fontCache;
    public static boolean[] stateFlags;
    public static int demoLevel;
    public static int fadeTarget;
    public static boolean isHorizontal;
    public static String[] highScoreNames;
    public static byte[] nibbleBuffer;
    private static Sprite currentTileset;
    private static boolean extendedIds;
    public static Graphics screenGraphics = null;
    static boolean forceRedraw;
    static int screenHeight = 240;
    /**
     * Amount added to dragTimer on each getDragOffset call; once more than 1000 has built up, the
     * drag reference is rebased.
     */
    static int deltaTime;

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
        // cacheData.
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

                if (index > cacheData.length) {
                    return false;
                }

                // Without checkActors, only tiles whose cacheData entry has bit 8 set are drawn;
                // with it, every tile in the narrowed area is drawn. The result is true only when
                // at least one tile of the last row was drawn.
                if ((cacheData[index] & 8) != 0 || checkActors)
                {
                    if (minRow == maxRow)
                        bottomDrawn = true;

                    try
                    {
                        // Column col maps to pixel col*16 minus the scroll; for example, column 3
                        // with offsetX 20 lands at x 28 before any flag shift.
                        currentTileset.draw(screenGraphics, Sprite2.getTileId(0, col, minRow), (col << 4) - offsetX + extraX, (minRow << 4) - offsetY + extraY, flags, 0, 0);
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
        // Code -1 gives "Error". Codes below -1 index highScoreNames by their size, so -3 reads
        // entry 3. All other codes go through getString.
        String text = code == -1 ? "Error" : (code < -1 ? highScoreNames[-code] : getString(code));
        fontCache[23].setText(text, null);
        tileMap[1][6] = 1;
        tileMap[1][4] = Sprite.width + 8;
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

    private static void setState(int newState)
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
        // Swaps axes: the new x is the old y, and the new y is screenHeight minus the old x. With
        // screenHeight 240, raw (100, 30) becomes (30, 140).
        final int previousX = pointerY;
        pointerY = screenHeight - pointerX;
        pointerX = previousX;
        if (pointerY > 440 && pointerY < screenHeight - 40)
            pointerY += 40;
    }

    protected final void pointerReleased(final int x, final int y)
    {
        pointerX = x;
        pointerY = y;
        updatePointerCoords();
        Flags.onRelease(pointerX, pointerY);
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
        Flags.onPress(pointerX, pointerY);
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
        Flags.onDrag(pointerX, pointerY);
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
        // Compares the pointer with backBuffer2's screen position, testing horizontal before
        // vertical, so dx 25 with dy 50 gives the first code. Thresholds are 20 either way
        // horizontally, 10 for positive dy and 15 for negative dy. Inside all of them, -1 is
        // returned.
        final int dx = pointerX - backBuffer2.screenX;
        final int dy = pointerY - backBuffer2.screenY;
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
        final int dx = pointerX - backBuffer2.screenX;
        final int dy = pointerY - backBuffer2.screenY;
        return dx < -25 && dy < -20;
    }

    public static boolean isSwipeDownRight()
    {
        final int dx = pointerX - backBuffer2.screenX;
        final int dy = pointerY - backBuffer2.screenY;
        return dx > 25 && dy < -20;
    }

    public static boolean isSwipeUpRight()
    {
        final int dx = pointerX - backBuffer2.screenX;
        final int dy = pointerY - backBuffer2.screenY;
        return dx > 25 && dy > 20;
    }

    public static boolean isSwipeUpLeft()
    {
        final int dx = pointerX - backBuffer2.screenX;
        final int dy = pointerY - backBuffer2.screenY;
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
        // hitCount of 7 or more, or below -1, suppresses drawing unless force is set. force also
        // clears buttonCount, so no box is highlighted.
        if ((hitCount >= 7 || hitCount < -1) && !force)
            return;

        if (force)
            buttonCount = 0;

        setClipMirrored(screenGraphics, 0, 0, 320, 240);

        // Each box is drawn only when its text is given and its flag (isJumping or isFalling) is
        // set. buttonCount 3 or 4 picks the highlight colour for the title or subtitle box.
        if (title != null && isJumping)
        {
            if (buttonCount == 3)
                screenGraphics.setColor(15520197);
            else
                screenGraphics.setColor(5908531);

            fillRectMirrored(screenGraphics, 5, 5, 40, 40);
            fontCache[13].draw(screenGraphics, 54, 25, 25, 0, 0, 0);
        }

        if (subtitle != null && isFalling)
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
        label.state[1] = (targetId == -1) ? -1 : IdMap.resolveId(targetId);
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
                    // where its commands will start, and a command count starting at 0. cacheSize
                    // must stay below the capacity of these arrays.
                    if (record)
                    {
                        outIds[cacheSize] = value;
                        frameIndices[cacheSize] = cacheHits;
                        objectData[cacheSize] = 0;
                        cacheSize++;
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
                        objectData[cacheSize - 1]++;
                        outStart = cacheHits;
                        scriptBytes[cacheHits++] = (byte)opcode;
                        scriptBytes[cacheHits++] = (byte)length;
                    }

                    for (int j = 0; j < length << 1; j++, offset++)
                        if (record)
                            scriptBytes[cacheHits++] = data[offset];

                    // Each 153 gets a new CommandExecutor. The record's first argument short is
                    // moved into diaIndices and replaced in scriptBytes by the index of this
                    // entry.
                    if (record)
                    {
                        backgrounds[diaEntryCount] = new CommandExecutor();
                        diaIndices[diaEntryCount] = readShort(scriptBytes, outStart + 2);
                        storeSlotShort(scriptBytes, outStart + 2, (short)diaEntryCount);
                        diaEntryCount++;
                    }
                }
                else if (opcode >= 110)
                {
                    if (record)
                    {
                        objectData[cacheSize - 1]++;
                        scriptBytes[cacheHits++] = (byte)opcode;
                        scriptBytes[cacheHits++] = (byte)length;
                    }

                    // The same copy as for 153 but with no executor; with record false the bytes
                    // are only skipped.
                    for (int outStart = 0; outStart < length << 1; outStart++)
                    {
                        if (record)
                            scriptBytes[cacheHits++] = data[offset];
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
        // -2 stands for backBuffer2's id.
        if (resolvedParam == -2)
            resolvedParam = backBuffer2.id;

        // Resets the menu cursor fields before the screen opens. c is kept in lastArgument, and b
        // is passed with the screen and parameter to MenuScreen.showMessage.
        comboTimer = 3;
        cursorRow = 5;
        cursorColumn = 220;
        animating = false;
        lastArgument = c;
        MenuScreen.showMessage(screen, resolvedParam, b);
    }

    static boolean advanceScript(int target, final int action)
    {
        // -2 stands for the id of the backBuffer2 actor.
        if (target == -2)
            target = backBuffer2.id;

        int resolved = target;
        if (target == -2)
            resolved = backBuffer2.id;

        // A confirm is a touch release (state 2) or the release of key 5 or 11. It closes the menu
        // and shows screen 19 through GameStateController.
        if (isStateSecond() || isKeyReleased(5) || isKeyReleased(11))
        {
            isMenuOpen = false;
            GameStateController.sleepAndShowScreen(19);

            // idleTicks counts confirms until it reaches gameTicks - 1. Until then each confirm
            // only increments it, and the call returns false.
            if (idleTicks != gameTicks - 1)
                idleTicks++;
            else
            {
                if (blockCount - 1 > 0)
                {
                    // The next record starts after the current record's opcode, length and
                    // length*2 argument bytes; with cacheMisses 40 and length 3 it is at 48.
                    final int nextOffset = cacheMisses + (2 + (scriptBytes[cacheMisses + 1] << 1));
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
                            (actor = SpriteQueue.findByKey(resolved)).sprite.setAnimation(Actor.animTable[action][actor.facing], -1);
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
                        (actor = SpriteQueue.findByKey(resolved)).sprite.setAnimation(Actor.animTable[action][actor.facing], -1);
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
                    (actor = SpriteQueue.findByKey(resolved)).sprite.setAnimation(Actor.animTable[action][actor.facing], -1);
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
            MenuScreen.loadFilteredList(-1, mapDimensions, 6);
            if (level == 1)
                health = hasEntered ? 0 : 1;

            currentSlot = health;
            MenuScreen.setSelection(2, -1, false);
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
                        GameStateController.sleepAndShowScreen(39);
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
            else if (MenuScreen.pollTouchAction() == 2 || releasedKey == 19)
            {
                pauseTimer = 4;
                frameCounter2 = 12;
            }

            MenuScreen.updateTransition();
        }

        // Action 2 redraws only when isHorizontal or forceRedraw is set, and then clears
        // isHorizontal, so an unchanged menu is drawn once.
        if (action == 2 && (isHorizontal || forceRedraw))
        {
            MenuScreen.drawBackdrop();
            fontCache[25].setFrame(3);
            if (level == 1)
                fontCache[25].drawString(screenGraphics, getString(29).toUpperCase(), 160, 40, 3);

            // The list is drawn after setClipMirrored is given a smaller area, and the full 320 by
            // 240 area is set again afterwards.
            setClipMirrored(screenGraphics, 100, 120, 120, 0);
            fontCache[25].setFrame(0);
            drawItemList(160, 120, 3, 1, 0, 50);
            setClipMirrored(screenGraphics, 0, 0, 320, 240);
            isHorizontal = false;
        }

        // Action 5 stops the music.
        if (action == 5)
            MusicPlayer.stopPlayback();
    }
}
