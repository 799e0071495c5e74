import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * An animation player: one animation of a sprite sheet at a position (x, y) of the game's 320 by
 * 240 picture, stepped by elapsed milliseconds.
 *
 * The class also holds the tile layers of the level. A layer is a grid of 16 by 16 tiles, each a
 * frame of the layer's tileset sheet; layerSizes[layer] holds [2] the width and [3] the height in
 * tiles, [5] and [6] the size in pixels, [13] and [14] the scroll position. Data handed to
 * loadTileset:
 *   map:   u16 width, u16 height (little-endian), then width * height u8 tile ids, row by row;
 *          255 is an empty cell
 *   flags: width * height u8, the frame flags each cell is drawn with (1 and 2 mirror the tile)
 *   types: u8 per tile id, the kind of ground the tile is (GameState.tileTypes)
 * Frames baked into a layer (drawIntoLayer) are drawn with it until drawLayer is called with no
 * Graphics, which clears them for baking again.
 */
final class Sprite2 {
    static final int idleAnim = -1;
    static int[][] layerSizes = new int[3][16];
    private static byte[][] layerTiles = new byte[3][];
    private static byte[][] layerFlags = new byte[3][];
    private static Sprite[] tilesets = new Sprite[3];
    /** Per layer, the frames baked into it: sheet, then frame, palette, x and y in layer pixels. */
    private static Vector[] baked = {new Vector(), new Vector(), new Vector()};

    Sprite sheet;
    int x;
    int y;
    /** Animation playing, and its step. */
    int anim;
    int frame;
    private int time;
    private int loops;
    private int transform;

    /** A new player shows the first step of animation 0, not playing. */
    Sprite2(Sprite sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    void setSprite(Sprite sheet) {
        this.sheet = sheet;
        playFrame(0, -1);
    }

    /**
     * Plays animation a, loops times or for ever when loops is -1. The animation already shown
     * goes on from its current step with the new count.
     */
    void setAnim(int a, int loops) {
        if (a != anim) {
            playFrame(a, loops);
        } else {
            this.loops = loops;
        }
    }

    void setAnim(int a) {
        setAnim(a, -1);
    }

    /** Plays animation a from its first step. */
    void playFrame(int a, int loops) {
        anim = a;
        this.loops = loops;
        reset();
    }

    void reset() {
        frame = 0;
        time = 0;
    }

    void setTransform(int flags) {
        transform = flags;
    }

    int frameId() {
        return sheet.frameAt(anim, frame);
    }

    boolean isFinished() {
        return anim < 0 || loops == 0;
    }

    boolean isActive() {
        return !isFinished();
    }

    void update(int dt) {
        if (isFinished() || anim >= sheet.animationCount()) {
            return;
        }
        time += dt;
        int steps = sheet.animSteps[anim];
        while (loops != 0 && time >= sheet.stepTimes[sheet.animOffsets[anim] + frame]) {
            int duration = sheet.stepTimes[sheet.animOffsets[anim] + frame];
            if (duration <= 0) {
                break;
            }
            time -= duration;
            if (frame + 1 < steps) {
                frame++;
            } else if (loops == 1) {
                loops = 0;
            } else {
                frame = 0;
                if (loops > 0) {
                    loops--;
                }
            }
        }
    }

    void render() {
        if (sheet == null || anim < 0 || anim >= sheet.animationCount() || sheet.animSteps[anim] == 0) {
            return;
        }
        int step = sheet.animOffsets[anim] + frame;
        int flags = sheet.stepFlags[step] ^ transform;
        int dx = (flags & 1) != 0 ? -sheet.frameOffsetX[step] : sheet.frameOffsetX[step];
        int dy = (flags & 2) != 0 ? -sheet.frameOffsetY[step] : sheet.frameOffsetY[step];
        sheet.drawFrame(GameState.screenGraphics, frameId(), x + dx, y + dy, flags, 0, 0);
    }

    boolean isOnScreen() {
        if (sheet == null || anim < 0) {
            return false;
        }
        int f = frameId();
        int left = x + sheet.frameLeft(f);
        int top = y + sheet.frameTop(f);
        return left + sheet.frameWidth(f) > 0 && left < GameState.screenWidth
                && top + sheet.frameHeight(f) > 0 && top < GameState.screenHeight;
    }

    // ---- tile layers ----

    static void initTiles() {
        releaseTiles();
    }

    static void releaseTiles() {
        for (int l = 0; l < layerTiles.length; l++) {
            layerTiles[l] = null;
            layerFlags[l] = null;
            tilesets[l] = null;
            layerSizes[l] = new int[16];
        }
    }

    static void loadTileset(int layer, byte[] map, byte[] flags, byte[] types, Sprite tileset, boolean unused, int tileSize, int unusedA, int unusedB) {
        int w = map[0] & 0xff | (map[1] & 0xff) << 8;
        int h = map[2] & 0xff | (map[3] & 0xff) << 8;
        layerTiles[layer] = new byte[w * h];
        System.arraycopy(map, 4, layerTiles[layer], 0, w * h);
        layerFlags[layer] = flags;
        tilesets[layer] = tileset;
        layerSizes[layer][2] = w;
        layerSizes[layer][3] = h;
        layerSizes[layer][5] = w * tileSize;
        layerSizes[layer][6] = h * tileSize;
        GameState.tileTypes = types;
    }

    static void setLayerOrigin(int layer, int x, int y) {
        layerSizes[layer][13] = x;
        layerSizes[layer][14] = y;
    }

    static int getScrollY() {
        return layerSizes[0][14];
    }

    /** Tile id of the cell, 255 when the cell is empty or the layer holds none. */
    static int getTileId(int layer, int col, int row) {
        byte[] tiles = layerTiles[layer];
        int w = layerSizes[layer][2];
        if (tiles == null || col < 0 || row < 0 || col >= w || row >= layerSizes[layer][3]) {
            return 255;
        }
        return tiles[col + row * w] & 0xff;
    }

    static int getTileFlags(int layer, int col, int row) {
        byte[] flags = layerFlags[layer];
        int i = col + row * layerSizes[layer][2];
        return flags == null || i < 0 || i >= flags.length ? 0 : flags[i];
    }

    static void drawIntoLayer(int layer, Sprite sheet, int f, int x, int y, int unused) {
        baked[layer].addElement(sheet);
        baked[layer].addElement(new int[] {f, sheet.palette, x, y});
    }

    /** Draws the cells of the layer that the screen shows, and the frames baked into it. */
    static void drawLayer(Graphics g, int unusedX, int unusedY, int layer) {
        if (g == null) {
            baked[layer].removeAllElements();
            return;
        }
        int[] size = layerSizes[layer];
        for (int row = Math.max(0, size[14] >> 4); tilesets[layer] != null && row <= (size[14] + GameState.screenHeight) >> 4; row++) {
            for (int col = Math.max(0, size[13] >> 4); col <= (size[13] + GameState.screenWidth) >> 4; col++) {
                int tile = getTileId(layer, col, row);
                if (tile < 255) {
                    int flags = getTileFlags(layer, col, row);
                    tilesets[layer].drawFrame(g, tile, (col << 4) - size[13] + ((flags & 1) != 0 ? 16 : 0),
                            (row << 4) - size[14] + ((flags & 2) != 0 ? 16 : 0), flags, 0, 0);
                }
            }
        }
        for (int i = 0; i < baked[layer].size(); i += 2) {
            Sprite sheet = (Sprite) baked[layer].elementAt(i);
            int[] b = (int[]) baked[layer].elementAt(i + 1);
            int current = sheet.palette;
            sheet.setPalette(b[1]);
            sheet.drawFrame(g, b[0], b[2] - size[13], b[3] - size[14], 0, 0, 0);
            sheet.setPalette(current);
        }
    }
}
