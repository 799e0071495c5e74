/*
 * Keeps two per-cell flag grids over the level's 12-pixel cells, and a table of scripted cinematic
 * entries parsed from one byte buffer. markTiles sets or clears bits in saveData for each cell
 * covered by a unit's frame rectangles. drawRegion and hasSolidTiles read bit 8 of saveData and
 * blockMap over a pixel rectangle, and also test units of kind 20 in Unit.actorLists[1];
 * drawRegion redraws the matching tiles and hasSolidTiles only reports a hit. loadCinematicData
 * must run before any cinematic call, because startCinematic, setCinematicEntries and
 * clearCinematicFlags all find a cinematic's entries by adding up the sizes of the cinematics
 * before it. enterCinematicState records which run of entries is active, and endCinematic releases
 * that run and switches the screen back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game
extends Canvas
implements Drawable, Updatable2, Runnable, Updatable {
    private static int[] tileIndices;
    private static boolean active;
    private static String statusText;
    private static byte[][] chunkData;
    private static int[] bonusIds;
    private static int[] itemsTop;
    private static int[] frameCounts;
    /**
     * One flag byte per layer-0 cell, indexed x + levelInfo[0][2] * y; markTiles writes bits 4 and
     * 0x20, and drawRegion and hasSolidTiles read bit 8.
     */
    public static byte[] saveData;
    /**
     * Flag bytes for the second tile layer, with the same indexing as saveData; they are read only
     * while hasSecondLayer is true.
     */
    private static byte[] blockMap;
    /**
     * Number of cinematics, taken from the first byte of the script buffer; it bounds every id
     * search below.
     */
    private static int cinematicCount;
    /**
     * Cinematic ids, parallel to cinematicSizes; the searches compare against these ids and then
     * work with the array position they find.
     */
    private static short[] cinematicIds;
    private static byte[] cinematicSizes;
    /**
     * Total entry count over all cinematics, which is the length of every per-entry array.
     */
    private static int activeCount;
    /**
     * Start offset of each entry in scriptData, with one extra slot at the end holding the end of
     * the last entry, so entryOffsets[n + 1] is valid for every n.
     */
    private static short[] entryOffsets;
    private static byte[] scriptData;
    private static boolean[] activeFlags;
    private static int[] entryTargets;
    private static byte[] entryTypes;
    /**
     * The second byte of each entry; loadEntry and clearCinematicFlags set or clear its bit with
     * value 2.
     */
    private static byte[] activeFlagBits;
    private static int[] entryRefs;
    private static int[] entryEndOffsets;
    /**
     * Offset just past entry n, copied from entryOffsets[n + 1] when the entry is loaded.
     */
    private static int[] entryNext;
    private static int[] deltaX;
    private static int[] deltaY;
    /**
     * Actor bound to a type 2 entry; releaseEntry sends it event 23 and then drops it.
     */
    private static Unit[] actors2;
    private static Unit[] actorSlots;
    /**
     * Number of entries in the run started by enterCinematicState; endCinematic releases exactly
     * this many, beginning at activeStart.
     */
    private static int activeCount2;
    private static int activeStart;
    private static boolean cinematicLooping;
    private static Unit currentLayer;
    static Unit activeBitmap;
    static Unit playerObject;
    public static int lives;
    private static int cinematicStateId;
    /**
     * Shared scratch rectangle x, y, width, height, overwritten on every markTiles pass.
     */
    private static int[] clipRect;
    private static boolean hasSecondLayer;
    private static Node selectedSprite;
    private static Node cursorSprite;
    public static Graphics screenGraphics = null;
    static final int cellSize = 256;

    /**
     * Only units of kind 6 with attributes[1] set, kind 7 with attributes[0] set, or kind 59 are
     * handled; all other units return without touching the grid. With bl true the method sets the
     * cell bits, and with false it clears them.
     */
    static void markTiles(Unit unit, boolean bl) {
        if (unit == null) {
            return;
        }
        if (unit.kind == 6 && unit.attributes[1] != 0 || unit.kind == 7 && unit.attributes[0] != 0 || unit.kind == 59) {
            int frame = 0;
            int pending = 1;
            // For kinds 6 and 7 the loop runs once per frame region of the current animation; kind
            // 59 runs only once.
            while (pending != 0) {
                // Load the next area of the unit into clipRect
                switch (unit.kind) {
                    case 3: {
                        Sprite sprite = unit.sprite2;
                        sprite.frames.applyRegion(unit.attributes[0], 0, 0, Game.clipRect, 0, true);
                        pending = 0;
                        break;
                    }
                    case 6: {
                        Sprite sprite = unit.sprite2;
                        int count = sprite.frames.frameCount(unit.attributes[0]);
                        // If an animation has no regions the method returns without marking
                        // anything.
                        if (count < 1) {
                            return;
                        }
                        sprite = unit.sprite2;
                        // Loads region number frame of animation attributes[0] into clipRect; the
                        // count reaches 0 when all regions are done, which ends the loop.
                        sprite.frames.loadFrame(unit.attributes[0], frame, Game.clipRect, 0);
                        if (++frame >= count) {
                            pending = 0;
                        }
                        break;
                    }
                    case 7: {
                        Sprite sprite = unit.sprite2;
                        // Kind 7 uses the sprite's current frame as the animation, not a stored
                        // attribute.
                        int count = sprite.frames.frameCount(unit.sprite2.getFrame());
                        if (count < 1) {
                            return;
                        }
                        sprite = unit.sprite2;
                        sprite.frames.loadFrame(unit.sprite2.getFrame(), frame, Game.clipRect, 0);
                        if (++frame >= count) {
                            pending = 0;
                        }
                        break;
                    }
                    case 59: {
                        // Kind 59 covers a rectangle at the unit's origin, with width
                        // attributes[1] and height attributes[2].
                        Game.clipRect[0] = 0;
                        Game.clipRect[1] = 0;
                        Game.clipRect[2] = unit.attributes[1];
                        Game.clipRect[3] = unit.attributes[2];
                        pending = 0;
                        break;
                    }
                    default:
                        break;
                }
                int left = Game.clipRect[0];
                int top = Game.clipRect[1];
                int right = Game.clipRect[0] + Game.clipRect[2];
                int bottom = Game.clipRect[1] + Game.clipRect[3];
                // An empty or negative region ends the whole call, so any regions still pending
                // are left unmarked.
                if (Game.clipRect[2] <= 0 || Game.clipRect[3] <= 0) {
                    return;
                }
                // Fixed-point position to pixels, then pixels to 12-pixel cells
                int cellX0 = (((unit.posX + (Game.cellSize >> 1)) >> 8) + left) / 12;
                int cellY0 = (((unit.posY + (Game.cellSize >> 1)) >> 8) + top) / 12;
                int cellX1 = (((unit.posX + (Game.cellSize >> 1)) >> 8) + right) / 12;
                int cellY1 = (((unit.posY + (Game.cellSize >> 1)) >> 8) + bottom) / 12;
                for (int i = 0; i < cellX1 - cellX0 + 1; i++) {
                    for (int j = 0; j < cellY1 - cellY0 + 1; j++) {
                        // Cells outside the level width levelInfo[0][2] or height levelInfo[0][3]
                        // are skipped, so regions that hang over the edge are clipped rather than
                        // wrapped.
                        if (cellX0 + i >= 0 && cellY0 + j >= 0 && cellX0 + i < Sprite.levelInfo[0][2] && cellY0 + j < Sprite.levelInfo[0][3]) {
                            int index = cellX0 + i + Sprite.levelInfo[0][2] * (cellY0 + j);
                            if (bl) {
                                // Kind 59 keeps its own bit, 0x20, apart from bit 4 used by kinds
                                // 6 and 7, so clearing one kind never erases the other kind's
                                // marks.
                                if (unit.kind == 59) {
                                    Game.saveData[index] |= 0x20;
                                } else {
                                    Game.saveData[index] |= 4;
                                }
                            } else if (unit.kind == 59) {
                                Game.saveData[index] &= ~0x20;
                            } else {
                                Game.saveData[index] &= ~4;
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Clears with the same geometry as marking, so the unit must be at the same position and frame
     * it had when marked; otherwise cells marked before stay set.
     */
    static void unmarkTiles(Unit unit) {
        Game.markTiles(unit, false);
    }

    /**
     * Expects arrn to hold the left, top, right and bottom pixel edges in screen space.
     */
    public static boolean collidesRect(int[] arrn, boolean bl) {
        return Game.drawRegion(arrn[0], arrn[1], arrn[2], arrn[3], bl);
    }

    /**
     * Converts a screen-space pixel rectangle into clamped cell bounds and redraws the tiles whose
     * flag bit 8 is set. It returns true only when a tile in the bottom row was drawn, and that
     * case also sets Unit.isEnabled.
     */
    private static boolean drawRegion(int n, int n2, int n3, int n4, boolean bl) {
        // These offsets turn screen pixels into level pixels before dividing by 12.
        int offsetX = Sprite.levelInfo[0][13];
        int offsetY = Sprite.getScale(0);
        int x0 = (n + offsetX) / 12;
        int y0 = (n2 + offsetY) / 12;
        int x1 = (n3 + offsetX) / 12;
        int y1 = (n4 + offsetY) / 12;
        // Clamps to 0..width-1. Example with width 20: x0 = 25 gives min(19, 25) = 19, and x0 =
        // -30 gives max(0, -2) = 0.
        int cellX0 = 0 > (Sprite.levelInfo[0][2] - 1 < x0 ? Sprite.levelInfo[0][2] - 1 : x0) ? 0
                : Sprite.levelInfo[0][2] - 1 < x0 ? Sprite.levelInfo[0][2] - 1 : x0;
        int cellY0 = 0 > (Sprite.levelInfo[0][3] - 1 < y0 ? Sprite.levelInfo[0][3] - 1 : y0) ? 0
                : Sprite.levelInfo[0][3] - 1 < y0 ? Sprite.levelInfo[0][3] - 1 : y0;
        int cellX1 = 0 > (Sprite.levelInfo[0][2] - 1 < x1 ? Sprite.levelInfo[0][2] - 1 : x1) ? 0
                : Sprite.levelInfo[0][2] - 1 < x1 ? Sprite.levelInfo[0][2] - 1 : x1;
        int cellY1 = 0 > (Sprite.levelInfo[0][3] - 1 < y1 ? Sprite.levelInfo[0][3] - 1 : y1) ? 0
                : Sprite.levelInfo[0][3] - 1 < y1 ? Sprite.levelInfo[0][3] - 1 : y1;
        int width = Sprite.levelInfo[0][2];
        // With bl set, only the cells under kind-20 units in actor list 1 are redrawn.
        if (bl) {
            boolean drawn = false;
            Unit unit = Unit.actorLists[1];
            while (unit != null) {
                if (unit.kind != 20) {
                    unit = unit.next;
                    continue;
                }
                // These bounds depend only on the parameters, so each pass of the loop produces
                // the same values as cellX0 through cellY1.
                int ax0 = (n + offsetX) / 12;
                int ay0 = (n2 + offsetY) / 12;
                int ax1 = (n3 + offsetX) / 12;
                int ay1 = (n4 + offsetY) / 12;
                int areaX0 = 0 > (Sprite.levelInfo[0][2] - 1 < ax0 ? Sprite.levelInfo[0][2] - 1 : ax0) ? 0
                        : Sprite.levelInfo[0][2] - 1 < ax0 ? Sprite.levelInfo[0][2] - 1 : ax0;
                int areaY0 = 0 > (Sprite.levelInfo[0][3] - 1 < ay0 ? Sprite.levelInfo[0][3] - 1 : ay0) ? 0
                        : Sprite.levelInfo[0][3] - 1 < ay0 ? Sprite.levelInfo[0][3] - 1 : ay0;
                int areaX1 = 0 > (Sprite.levelInfo[0][2] - 1 < ax1 ? Sprite.levelInfo[0][2] - 1 : ax1) ? 0
                        : Sprite.levelInfo[0][2] - 1 < ax1 ? Sprite.levelInfo[0][2] - 1 : ax1;
                int areaY1 = 0 > (Sprite.levelInfo[0][3] - 1 < ay1 ? Sprite.levelInfo[0][3] - 1 : ay1) ? 0
                        : Sprite.levelInfo[0][3] - 1 < ay1 ? Sprite.levelInfo[0][3] - 1 : ay1;
                int ux0 = (unit.screenX + offsetX) / 12;
                int uy0 = (unit.screenY + offsetY) / 12;
                // A unit's cell rectangle runs from screenX, screenY out to attributes[0] wide and
                // attributes[1] high.
                int ux1 = (unit.screenX + unit.attributes[0] + offsetX) / 12;
                int uy1 = (unit.screenY + unit.attributes[1] + offsetY) / 12;
                int unitX0 = 0 > (Sprite.levelInfo[0][2] - 1 < ux0 ? Sprite.levelInfo[0][2] - 1 : ux0) ? 0
                        : Sprite.levelInfo[0][2] - 1 < ux0 ? Sprite.levelInfo[0][2] - 1 : ux0;
                int unitY0 = 0 > (Sprite.levelInfo[0][3] - 1 < uy0 ? Sprite.levelInfo[0][3] - 1 : uy0) ? 0
                        : Sprite.levelInfo[0][3] - 1 < uy0 ? Sprite.levelInfo[0][3] - 1 : uy0;
                int unitX1 = 0 > (Sprite.levelInfo[0][2] - 1 < ux1 ? Sprite.levelInfo[0][2] - 1 : ux1) ? 0
                        : Sprite.levelInfo[0][2] - 1 < ux1 ? Sprite.levelInfo[0][2] - 1 : ux1;
                int unitY1 = 0 > (Sprite.levelInfo[0][3] - 1 < uy1 ? Sprite.levelInfo[0][3] - 1 : uy1) ? 0
                        : Sprite.levelInfo[0][3] - 1 < uy1 ? Sprite.levelInfo[0][3] - 1 : uy1;
                // Besides overlapping, the area's bottom row must not be below the unit's bottom
                // row; otherwise that unit is skipped.
                if (areaX0 <= unitX1 && areaX1 >= unitX0 && areaY0 <= unitY1 && areaY1 >= unitY0 && areaY1 <= unitY1) {
                    int fromX = areaX0 > unitX0 ? areaX0 : unitX0;
                    int toX = areaX1 < unitX1 ? areaX1 : unitX1;
                    int fromY = areaY0 > unitY0 ? areaY0 : unitY0;
                    int toY = areaY1 < unitY1 ? areaY1 : unitY1;
                    for (int y = fromY; y <= toY; y++) {
                        int index = fromX + y * width;
                        for (int x = fromX; x <= toX; x++) {
                            int shiftX = 0;
                            int shiftY = 0;
                            int cell;
                            // Bits 1 and 2 of the cell value move the draw position 12 pixels
                            // right or down. The whole cell value is also passed to draw.
                            if (((cell = Sprite.getCell(0, x, y)) & 1) != 0) {
                                shiftX = 12;
                            }
                            if ((cell & 2) != 0) {
                                shiftY = 12;
                            }
                            // Reaching this bound abandons the rest of the redraw and returns
                            // false, even if some tiles were already drawn.
                            if (index > Game.saveData.length) {
                                return false;
                            }
                            if ((Game.saveData[index] & 8) != 0) {
                                if (y == toY) {
                                    Unit.isEnabled = true;
                                    drawn = true;
                                }
                                // A tile that throws while drawing is skipped, so the remaining
                                // tiles are still drawn.
                                try {
                                    selectedSprite.draw(screenGraphics, Sprite.getSpriteId(0, x, y), x * 12 - offsetX + shiftX, y * 12 - offsetY + shiftY, cell, 0, 0);
                                }
                                catch (Exception exception) {}
                            }
                            index++;
                        }
                    }
                    unit = unit.next;
                    continue;
                }
                unit = unit.next;
            }
            return drawn;
        }
        // This branch runs only when bl is false and covers every cell of the clamped rectangle on
        // both layers.
        boolean drawn = false;
        for (int y = cellY0; y <= cellY1; y++) {
            int index = cellX0 + y * width;
            for (int x = cellX0; x <= cellX1; x++) {
                int shiftX = 0;
                int shiftY = 0;
                int shiftX2 = 0;
                int shiftY2 = 0;
                int cell = Sprite.getCell(0, x, y);
                int cell2 = 0;
                // The second layer is fetched only when it exists; otherwise cell2 stays 0 and
                // adds no shift.
                if (hasSecondLayer) {
                    cell2 = Sprite.getCell(1, x, y);
                }
                if ((cell & 1) != 0) {
                    shiftX = 12;
                }
                if ((cell & 2) != 0) {
                    shiftY = 12;
                }
                if ((cell2 & 1) != 0) {
                    shiftX2 = 12;
                }
                if ((cell2 & 2) != 0) {
                    shiftY2 = 12;
                }
                if (index > Game.saveData.length) {
                    return false;
                }
                if ((Game.saveData[index] & 8) != 0 || bl) {
                    if (y == cellY1) {
                        Unit.isEnabled = true;
                        drawn = true;
                    }
                    try {
                        selectedSprite.draw(screenGraphics, Sprite.getSpriteId(0, x, y), x * 12 - offsetX + shiftX, y * 12 - offsetY + shiftY, cell, 0, 0);
                    }
                    catch (Exception exception) {}
                }
                if (hasSecondLayer && ((Game.blockMap[index] & 8) != 0 || bl)) {
                    if (y == cellY1) {
                        Unit.isEnabled = true;
                        drawn = true;
                    }
                    try {
                        // Tiles from the second layer are drawn 12 pixels lower than tiles from
                        // the first layer at the same cell.
                        cursorSprite.draw(screenGraphics, Sprite.getSpriteId(1, x, y), x * 12 - offsetX + shiftX2, y * 12 - offsetY + shiftY2 + 12, cell2, 0, 0);
                    }
                    catch (Exception exception) {}
                }
                index++;
            }
        }
        return drawn;
    }

    /**
     * Takes the same screen rectangle and cell clamping as drawRegion but draws nothing. It
     * returns true as soon as the rectangle overlaps a kind-20 unit in actor list 1, or covers a
     * cell with bit 8 set in either layer.
     */
    public static boolean hasSolidTiles(int[] arrn) {
        int n = arrn[0];
        int n2 = arrn[1];
        int n3 = arrn[2];
        int n4 = arrn[3];
        int offsetX = Sprite.levelInfo[0][13];
        int offsetY = Sprite.getScale(0);
        int x0 = (n + offsetX) / 12;
        int y0 = (n2 + offsetY) / 12;
        int x1 = (n3 + offsetX) / 12;
        int y1 = (n4 + offsetY) / 12;
        int cellX0 = 0 > (Sprite.levelInfo[0][2] - 1 < x0 ? Sprite.levelInfo[0][2] - 1 : x0) ? 0
                : Sprite.levelInfo[0][2] - 1 < x0 ? Sprite.levelInfo[0][2] - 1 : x0;
        int cellY0 = 0 > (Sprite.levelInfo[0][3] - 1 < y0 ? Sprite.levelInfo[0][3] - 1 : y0) ? 0
                : Sprite.levelInfo[0][3] - 1 < y0 ? Sprite.levelInfo[0][3] - 1 : y0;
        int cellX1 = 0 > (Sprite.levelInfo[0][2] - 1 < x1 ? Sprite.levelInfo[0][2] - 1 : x1) ? 0
                : Sprite.levelInfo[0][2] - 1 < x1 ? Sprite.levelInfo[0][2] - 1 : x1;
        int cellY1 = 0 > (Sprite.levelInfo[0][3] - 1 < y1 ? Sprite.levelInfo[0][3] - 1 : y1) ? 0
                : Sprite.levelInfo[0][3] - 1 < y1 ? Sprite.levelInfo[0][3] - 1 : y1;
        int width = Sprite.levelInfo[0][2];
        // Units are checked before tiles, so overlapping any kind-20 unit returns true without
        // reading the grids.
        Unit unit = Unit.actorLists[1];
        while (unit != null) {
            if (unit.kind != 20) {
                unit = unit.next;
                continue;
            }
            int ux0 = (unit.screenX + offsetX) / 12;
            int uy0 = (unit.screenY + offsetY) / 12;
            int ux1 = (unit.screenX + unit.attributes[0] + offsetX) / 12;
            int uy1 = (unit.screenY + unit.attributes[1] + offsetY) / 12;
            int unitX0 = 0 > (Sprite.levelInfo[0][2] - 1 < ux0 ? Sprite.levelInfo[0][2] - 1 : ux0) ? 0
                    : Sprite.levelInfo[0][2] - 1 < ux0 ? Sprite.levelInfo[0][2] - 1 : ux0;
            int unitY0 = 0 > (Sprite.levelInfo[0][3] - 1 < uy0 ? Sprite.levelInfo[0][3] - 1 : uy0) ? 0
                    : Sprite.levelInfo[0][3] - 1 < uy0 ? Sprite.levelInfo[0][3] - 1 : uy0;
            int unitX1 = 0 > (Sprite.levelInfo[0][2] - 1 < ux1 ? Sprite.levelInfo[0][2] - 1 : ux1) ? 0
                    : Sprite.levelInfo[0][2] - 1 < ux1 ? Sprite.levelInfo[0][2] - 1 : ux1;
            int unitY1 = 0 > (Sprite.levelInfo[0][3] - 1 < uy1 ? Sprite.levelInfo[0][3] - 1 : uy1) ? 0
                    : Sprite.levelInfo[0][3] - 1 < uy1 ? Sprite.levelInfo[0][3] - 1 : uy1;
            if (cellX0 <= unitX1 && cellX1 >= unitX0 && cellY0 <= unitY1 && cellY1 >= unitY0) {
                return true;
            }
            unit = unit.next;
        }
        for (int y = cellY0; y <= cellY1; y++) {
            int index = cellX0 + y * width;
            for (int x = cellX0; x <= cellX1; x++) {
                // Reaching the end of the array returns false, even if no cell was tested yet.
                if (index > Game.saveData.length) {
                    return false;
                }
                if ((Game.saveData[index] & 8) != 0) {
                    return true;
                }
                if (hasSecondLayer && (Game.blockMap[index] & 8) != 0) {
                    return true;
                }
                index++;
            }
        }
        return false;
    }

    /**
     * Header layout: byte 0 holds the cinematic count, then 3 bytes per cinematic, a little-endian
     * 16-bit id followed by an entry-count byte. Example: count 2 with sizes 3 and 1 gives
     * activeCount 4 and an entryOffsets array of 5. Offsets are held in shorts, so the parsed data
     * must end before offset 32768.
     */
    private static void loadCinematicData(byte[] arrby) {
        Game.activeCount = 0;
        short pos = 1;
        Game.cinematicIds = new short[Game.cinematicCount = arrby[0] & 255];
        Game.cinematicSizes = new byte[Game.cinematicCount];
        for (int i = 0; i < Game.cinematicCount; i++) {
            Game.cinematicIds[i] = (short) ((arrby[pos + 1] & 255) << 8 | arrby[pos] & 255);
            short sizePos = (short) (pos + 2);
            pos = (short) (sizePos + 1);
            Game.cinematicSizes[i] = arrby[sizePos];
            Game.activeCount += Game.cinematicSizes[i];
        }
        // Every per-entry array is reallocated here, so any state from earlier entries is dropped.
        Game.entryOffsets = new short[Game.activeCount + 1];
        Game.activeFlags = new boolean[Game.activeCount];
        Game.entryTargets = new int[Game.activeCount];
        Game.entryTypes = new byte[Game.activeCount];
        Game.activeFlagBits = new byte[Game.activeCount];
        Game.entryRefs = new int[Game.activeCount];
        Game.entryEndOffsets = new int[Game.activeCount];
        Game.entryNext = new int[Game.activeCount];
        Game.deltaX = new int[Game.activeCount];
        Game.deltaY = new int[Game.activeCount];
        Game.actors2 = new Unit[Game.activeCount];
        Game.actorSlots = new Unit[Game.activeCount];
        Game.scriptData = arrby;
        int entry = 0;
        // Entries are stored back to back in header order, which is why entry indices can be found
        // later by adding up cinematicSizes.
        for (int cinematic = 0; cinematic < Game.cinematicCount; cinematic++) {
            for (int k = 0; k < Game.cinematicSizes[cinematic]; k++) {
                Game.entryOffsets[entry] = pos;
                // An entry begins with a type byte and a flag byte. Types 2 and 3 have two more
                // bytes, then a little-endian 16-bit step count.
                byte type = arrby[pos];
                Game.entryTypes[entry] = type;
                Game.activeFlagBits[entry] = arrby[pos + 1];
                short countPos = (short) (pos + 2);
                if (type == 2 || type == 3) {
                    countPos += 2;
                }
                short stepCount = (short) ((arrby[countPos + 1] & 255) << 8 | arrby[countPos] & 255);
                pos = (short) (countPos + 2);
                for (int step = 0; step < stepCount; step++) {
                    // Each step has two leading bytes that are not read here, then a byte giving
                    // its command count.
                    short cmdCountPos = (short) (pos + 2);
                    pos = (short) (cmdCountPos + 1);
                    byte cmdCount = arrby[cmdCountPos];
                    for (int cmd = 0; cmd < cmdCount; cmd++) {
                        short cmdPos = pos;
                        pos++;
                        // Skip the operands of each command
                        switch (arrby[cmdPos]) {
                            case 22:
                            case 25:
                            case 42:
                                pos++;
                                break;
                            case 32:
                            case 37:
                            case 62:
                            case 64:
                                pos += 2;
                                break;
                            case 11:
                            case 12:
                            case 21:
                            case 23:
                            case 24:
                            case 31:
                            case 34:
                            case 38:
                            case 41:
                            case 43:
                            case 44:
                            case 50:
                            case 67:
                            case 68:
                                pos += 4;
                                break;
                            case 13:
                                pos += 5;
                                break;
                            case 35:
                            case 39:
                            case 60:
                            case 61:
                            case 65:
                            case 66:
                                pos += 6;
                                break;
                            case 36:
                            case 63:
                                pos += 8;
                                break;
                            default:
                                break;
                        }
                    }
                }
                entry++;
            }
        }
        // Sentinel: the end of the last entry, which loadEntry reads as entryOffsets[n + 1].
        Game.entryOffsets[Game.activeCount] = pos;
    }

    /**
     * Resets entry n to its first step. With bl true it sets bit 2 in activeFlagBits[n], and with
     * false it clears that bit.
     */
    private static void loadEntry(int n, boolean bl) {
        // Releasing first sends event 23 to any actor still bound from an earlier run and empties
        // its slots.
        Game.releaseEntry(n);
        Game.activeFlags[n] = true;
        Game.entryTargets[n] = -1;
        Game.entryRefs[n] = -1;
        Game.entryNext[n] = Game.entryOffsets[n + 1];
        Game.deltaX[n] = 0;
        Game.deltaY[n] = 0;
        // Starts just past the type and flag bytes.
        int n3 = Game.entryOffsets[n] + 2;
        switch (Game.entryTypes[n]) {
            case 1: {
                Unit unit = new Unit();
                unit.groupId = -1;
                // Type 1 replaces activeBitmap's follow target with a new unit whose groupId is
                // -1; endCinematic later restores the player as the target.
                Game.activeBitmap.setFollowTarget(unit);
                break;
            }
            case 2: {
                // Type 2 reads a little-endian actor id; if that actor is absent it falls back to
                // actor -2, and if that is also absent the entry runs unbound.
                short actorId = (short) ((Game.scriptData[n3 + 1] & 255) << 8 | Game.scriptData[n3] & 255);
                n3 += 2;
                Unit unit = Unit.findActor(actorId);
                if (unit == null) {
                    unit = Unit.findActor(-2);
                }
                if (unit != null) {
                    Game.actors2[n] = unit;
                    if (unit.kind == 2) {
                        // Bound actors of kind 2 get their tiles marked. Note that markTiles
                        // itself acts only on kinds 6, 7 and 59.
                        Game.markTiles(unit, true);
                    }
                }
                break;
            }
            default:
                break;
        }
        // Skips the step count, so for type 1 and type 2 entries entryEndOffsets points at the
        // first step record.
        n3 += 2;
        Game.entryEndOffsets[n] = n3;
        if (bl) {
            // Value -3 is ~2, so only bit 2 is cleared and the other flag bits are kept.
            Game.activeFlagBits[n] = (byte)(Game.activeFlagBits[n] | 2);
            return;
        }
        Game.activeFlagBits[n] = (byte)(Game.activeFlagBits[n] & -3);
    }

    private static void releaseEntry(int n) {
        Game.activeFlags[n] = false;
        Unit unit = Game.actors2[n];
        if (unit != null) {
            unit.handleEvent(23, -1);
        }
        Game.actors2[n] = null;
        Game.actorSlots[n] = null;
    }

    /**
     * Finds the cinematic by id and clears bit 2 on each of its entries. It returns false,
     * changing nothing, when the id is unknown.
     */
    private static boolean clearCinematicFlags(int n) {
        int n2 = 0;
        while (true) {
            if (n2 >= Game.cinematicCount) {
                return false;
            }
            if (Game.cinematicIds[n2] == n) {
                // Here n switches from an id to an array position, and n2 becomes the index of
                // that cinematic's first entry.
                n = n2;
                n2 = 0;
                for (int i = 0; i < n; ++i) {
                    n2 += Game.cinematicSizes[i];
                }
                for (int i = 0; i < Game.cinematicSizes[n]; ++i) {
                    Game.activeFlagBits[n2 + i] = (byte)(Game.activeFlagBits[n2 + i] & -3);
                }
                return true;
            }
            ++n2;
        }
    }

    /**
     * Records the looping choice even when the id is not found, so a failed start still overwrites
     * cinematicLooping.
     */
    private static boolean startCinematic(int n, boolean bl) {
        Game.cinematicLooping = bl;
        int n2 = 0;
        while (true) {
            if (n2 >= Game.cinematicCount) {
                new StringBuffer().append("Fail to Start Cinematic  : ").append(n);
                return false;
            }
            if (Game.cinematicIds[n2] == n) {
                new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(n);
                Game.enterCinematicState(n2);
                return true;
            }
            ++n2;
        }
    }

    /**
     * Here n is a position in cinematicIds, not an id. Example: sizes 3, 1, 2 and n = 2 give
     * activeStart 4 and activeCount2 2, so entries 4 and 5 are loaded.
     */
    private static void enterCinematicState(int n) {
        ++Game.cinematicStateId;
        new StringBuffer().append("Set Game State to Cinematic ").append(Game.cinematicStateId);
        // Switches to screen 2 before any entry is loaded, so the entries start under the
        // cinematic state.
        Game.changeScreen(2);
        int n2 = 0;
        int n3 = 0;
        while (n3 < n) {
            n2 += Game.cinematicSizes[n3];
            ++n3;
        }
        Game.activeStart = n2;
        Game.activeCount2 = Game.cinematicSizes[n];
        n = 0;
        while (n < Game.activeCount2) {
            Game.loadEntry(Game.activeStart + n, false);
            ++n;
        }
    }

    /**
     * Reloads every entry of the cinematic with the given flag setting but leaves activeStart and
     * activeCount2 alone, so endCinematic will not release these entries unless they belong to the
     * active run. An unknown id is ignored.
     */
    private static void setCinematicEntries(int n, boolean bl) {
        int n2 = 0;
        while (true) {
            if (n2 >= Game.cinematicCount) return;
            if (Game.cinematicIds[n2] == n) {
                n = n2;
                n2 = 0;
                for (int i = 0; i < n; ++i) {
                    n2 += Game.cinematicSizes[i];
                }
                for (int i = 0; i < Game.cinematicSizes[n]; ++i) {
                    Game.loadEntry(n2 + i, bl);
                }
                return;
            }
            ++n2;
        }
    }

    /**
     * Expects enterCinematicState to have set activeStart and activeCount2; it then hands the
     * follow target back to the player, releases that run of entries and switches to screen 3.
     */
    private static void endCinematic() {
        Game.playerObject.handleEvent(23, -1);
        Game.activeBitmap.setFollowTarget(Game.playerObject);
        for (int i = 0; i < Game.activeCount2; ++i) {
            Game.releaseEntry(Game.activeStart + i);
        }
        Game.changeScreen(3);
    }

}
