/*
 * Plays scripted cinematics stored as a little-endian byte script, where each track walks through
 * key-frame records and a cinematic's tracks are stepped once per frame. A record holds a two-byte
 * frame number, a command count and then opcode-prefixed commands. These move the camera, actors
 * or props, change animations and flags, or forward to runCommand and setUnitAction. Between key
 * frames a track adds per-frame steps, worked out when the previous record ran, to the camera
 * target or to an actor or prop position. runCommand 101 must choose the active track range before
 * updateTracks steps it. setMode separately resets panel, button and camera state for each screen
 * mode.
 */
import javax.microedition.lcdui.Canvas;

public final class Game
        extends Canvas
        implements Drawable, Updatable2, Runnable, Updatable {
    private static int[][] tileMap;
    private static int[] valueTable;
    private static String message;
    private static int[] counters;
    private static int[] offsets;
    private static int cinematicCount;
    private static short[] cinematicIds;
    private static byte[] cinematicSizes;
    /**
     * Whole cinematic script; 16-bit operands are read low byte first and sign-extended through a
     * short cast.
     */
    private static byte[] scriptData;
    /**
     * Written by runCommand 101: disable code 1 clears the flag for every track of a cinematic,
     * and enable code 2 sets it.
     */
    private static boolean[] activeFlags;
    /**
     * Frame counter per track, incremented by stepTrack before it is compared with the next key
     * frame number.
     */
    private static int[] trackFrames;
    /**
     * Kind of track: 1 drives the camera, 2 the actor with the same index, 3 the prop with the
     * same index.
     */
    private static byte[] entryTypes;
    /**
     * Bit 0 turns on interpolation between key frames for the track.
     */
    private static byte[] entryFlags;
    /**
     * Offset of the last key-frame record the track executed.
     */
    private static int[] entryRefs;
    /**
     * Offset of the track's next key-frame record, or -1 once the track has ended.
     */
    private static int[] entryNext;
    /**
     * Offset just past a track's last record; reaching it ends the track.
     */
    private static int[] entryEndOffsets;
    /**
     * Per-frame movement in 8-bit fixed point, reset to zero at each key frame and recomputed from
     * the next one.
     */
    private static int[] deltaX;
    private static int[] deltaY;
    /**
     * Indexed by track number, so track t moves actors[t] or props[t].
     */
    private static Unit[] actors;
    private static Unit[] props;
    /**
     * Tracks activeStart to activeStart + activeCount - 1 form the cinematic that updateTracks
     * steps.
     */
    private static int activeCount;
    private static int activeStart;
    private static int trackVariant;
    private static Unit selectedUnit;
    public static int tickCount;
    private static int mode;
    public static Unit currentActor;
    private static Unit fontLarge;
    private static int panelState;
    private static int stageIndex;
    private static int cameraX3;
    private static int cameraY3;
    private static int cameraZ;
    private static int blinkTimer;
    private static boolean blinkPhase;
    private static boolean gamepad;
    public static boolean running;
    private static Element[] elements;
    static Unit activeBitmap;
    private static Unit controlActor;
    public static boolean cameraFollowing;
    public static int viewportWidth;
    public static int viewportHeight;
    /**
     * Set whenever a track moves the camera this frame, so updateTracks skips its own extra camera
     * update.
     */
    private static boolean cameraUpdated;
    public static Sprite[] buttons;
    public static int playbackMode;
    private static boolean fastForward;
    public static boolean cinematicFlag;
    public static int levelIndex;
    public static final int[] spriteCounts = { -1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    public static final String[] levelTitles = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    private static int[] rgbPalette;

    /**
     * Advances one cinematic track by a frame. When the track reaches its next key frame
     * the commands stored there are run; between key frames the interpolation steps are applied.
     * Returns true once the track has ended.
     */
    private static boolean stepTrack(int track) {
        // An ended track does no further work and keeps reporting that it is finished.
        if (entryNext[track] == -1) {
            return true;
        }
        trackFrames[track]++;
        // First two bytes of the record are the key frame number; the command count follows at
        // offset 2.
        short keyFrame = (short) ((scriptData[entryNext[track] + 1] & 0xff) << 8 | scriptData[entryNext[track]] & 0xff);
        if (trackFrames[track] == keyFrame) {
            int pos = entryNext[track] + 2;
            int commandCount = scriptData[pos++] & 0xff;
            // Every command consumes exactly its operand bytes, so pos must stay in step even for
            // opcodes that do nothing.
            for (int c = 0; c < commandCount; c++) {
                switch (scriptData[pos++] & 0xff) {
                    case 11:
                        {
                            // place the camera
                            cameraFollowing = false;
                            // Camera target is placed 88 and 103 pixels past the given point and
                            // shifted into 8-bit fixed point; for x = 100 the target posX becomes
                            // 188 << 8 = 48128.
                            short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            for (int i = 0; i < spriteCounts[levelIndex]; i++) {
                                Sprite.setPosition(i, x, y);
                            }
                            if (levelTitles[levelIndex] != "") {
                                Sprite.setPosition(2, x, y);
                            }
                            // A camera that follows a unit is first given a fresh unit with id -1,
                            // so the written position does not move a real actor.
                            if (activeBitmap.target.id != -1) {
                                Unit none = new Unit();
                                none.id = -1;
                                activeBitmap.setTarget(none);
                            }
                            activeBitmap.target.posX = (x + 88) << 8;
                            activeBitmap.target.posY = (y + 103) << 8;
                            Unit.updateCamera();
                            cameraUpdated = true;
                            break;
                        }
                    // Only stops camera following; its four operand bytes are skipped, and the
                    // next record's lookahead handles the move.
                    case 12:
                        cameraFollowing = false;
                        pos += 2;
                        pos += 2;
                        break;
                    case 13:
                        {
                            // let the camera follow an actor
                            int actor = scriptData[pos++] & 0xff;
                            activeBitmap.setTarget(actors[actor]);
                            cameraFollowing = true;
                            pos += 2;
                            pos += 2;
                            break;
                        }
                    case 21:
                        {
                            // move the actor
                            if (actors[track].kind == 6 || actors[track].kind == 7 || actors[track].kind == 3) {
                                markTiles(actors[track], false);
                            }
                            short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            actors[track].posX = x << 8;
                            actors[track].posY = y << 8;
                            Unit.placeUnit(actors[track]);
                            if (actors[track].kind != 6 && actors[track].kind != 7 && actors[track].kind != 3) {
                                break;
                            }
                            markTiles(actors[track], true);
                            break;
                        }
                    case 22:
                    case 25:
                        {
                            // set the actor's animation
                            int animationId = scriptData[pos++] & 0xff;
                            // Kind 2 also has vars[13] reset whenever its animation is set.
                            if (actors[track].kind == 2) {
                                actors[track].vars[13] = 0;
                            }
                            // Kinds 1, 2 and 12 in states other than 3 and 5 map the script id
                            // through animationMap by facing; every other case plays the id
                            // unchanged.
                            if (actors[track].kind != 2 && actors[track].kind != 1 && actors[track].kind != 12
                                    || actors[track].state == 5 || actors[track].state == 3) {
                                actors[track].animation.play(animationId, -1);
                            } else {
                                actors[track].animation.play(Unit.animationMap[animationId][actors[track].facing], -1);
                            }
                            // The script id is stored even when a mapped id was played.
                            actors[track].animationId = animationId;
                            break;
                        }
                    case 23:
                        {
                            // set the actor's flags
                            int flags = (scriptData[pos + 3] & 0xff) << 24 | (scriptData[pos + 2] & 0xff) << 16
                                    | (scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff;
                            pos += 4;
                            // Bit 0x800000 also sets active and bit 0x20000000 sets frozen, and
                            // the whole flag word is then replaced, not merged.
                            if ((flags & 0x800000) != 0) {
                                actors[track].active = true;
                            }
                            if ((flags & 0x20000000) != 0) {
                                actors[track].frozen = true;
                            }
                            actors[track].flags = flags;
                            break;
                        }
                    case 24:
                        {
                            // clear the actor's flags
                            int flags = (scriptData[pos + 3] & 0xff) << 24 | (scriptData[pos + 2] & 0xff) << 16
                                    | (scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff;
                            pos += 4;
                            if ((flags & 0x800000) != 0) {
                                actors[track].active = false;
                            }
                            if ((flags & 0x20000000) != 0) {
                                actors[track].frozen = false;
                            }
                            // Unlike opcode 23, only the given bits are removed here.
                            actors[track].flags &= ~flags;
                            break;
                        }
                    // Opcodes 31, 32 and 62 have no effect beyond skipping their operands.
                    case 31:
                        pos += 2;
                        pos += 2;
                        break;
                    case 32:
                        pos += 2;
                        break;
                    // Opcodes 34 to 36 carry a unit id, an action and zero to two arguments; the
                    // second argument is accepted but setUnitAction never uses it.
                    case 34:
                        {
                            short unitId = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short action = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            setUnitAction(unitId, action, -1, -1);
                            break;
                        }
                    case 35:
                        {
                            short unitId = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short action = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short first = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            setUnitAction(unitId, action, first, -1);
                            break;
                        }
                    case 36:
                        {
                            short unitId = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short action = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short first = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short second = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            setUnitAction(unitId, action, first, second);
                            break;
                        }
                    // Opcodes 37 to 39 call runCommand with a command code and up to two
                    // arguments, and -1 fills any argument left out.
                    case 37:
                        {
                            short command = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            runCommand(command, -1, -1);
                            break;
                        }
                    case 38:
                        {
                            short command = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short first = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            runCommand(command, first, -1);
                            break;
                        }
                    case 39:
                        {
                            short command = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short first = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short second = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            runCommand(command, first, second);
                            break;
                        }
                    case 41:
                        {
                            // move the prop
                            short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            props[track].posX = x << 8;
                            props[track].posY = y << 8;
                            break;
                        }
                    case 42:
                        {
                            int animationId = scriptData[pos++] & 0xff;
                            props[track].animation.play(animationId, -1);
                            props[track].animationId = animationId;
                            break;
                        }
                    case 43:
                        {
                            int flags = (scriptData[pos + 3] & 0xff) << 24 | (scriptData[pos + 2] & 0xff) << 16
                                    | (scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff;
                            pos += 4;
                            // When the active bit is present the prop only becomes active and the
                            // OR below is skipped; otherwise the bits are added to the existing
                            // flags.
                            if ((flags & 0x800000) != 0) {
                                props[track].active = true;
                                break;
                            }
                            props[track].flags |= flags;
                            break;
                        }
                    case 44:
                        {
                            int flags = (scriptData[pos + 3] & 0xff) << 24 | (scriptData[pos + 2] & 0xff) << 16
                                    | (scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff;
                            pos += 4;
                            // Likewise the active bit here only deactivates the prop and leaves
                            // its flags untouched.
                            if ((flags & 0x800000) != 0) {
                                props[track].active = false;
                                break;
                            }
                            props[track].flags &= ~flags;
                            break;
                        }
                    // Opcodes 50, 64, 67 and 68 are shortcuts for runCommand codes 100, 103, 105
                    // and 109.
                    case 50:
                        {
                            short first = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short second = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            runCommand(100, first, second);
                            break;
                        }
                    case 62:
                        pos += 2;
                        break;
                    case 63:
                        {
                            short command = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short first = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short second = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            // The fourth operand is skipped and never passed on.
                            pos += 2;
                            runCommand(command, first, second);
                            break;
                        }
                    case 64:
                        {
                            short first = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            runCommand(103, first, -1);
                            break;
                        }
                    case 67:
                        {
                            short first = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short second = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            runCommand(105, first, second);
                            break;
                        }
                    case 68:
                        {
                            short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            runCommand(109, x, y);
                            break;
                        }
                    default:
                        break;
                }
            }
            // Steps are cleared so a track whose next record has no matching move command stands
            // still rather than drifting.
            deltaX[track] = 0;
            deltaY[track] = 0;
            entryRefs[track] = entryNext[track];
            // Once the read position reaches the track's end offset there is no next record, and
            // the track ends.
            if (pos >= entryEndOffsets[track]) {
                entryNext[track] = -1;
            } else {
                entryNext[track] = pos;
                int frame = trackFrames[track];
                short nextKeyFrame = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                // scriptData[pos + 3] is the first command of the next key frame; the steps
                // until then are fixed-point divisions of the distance by the frame count
                switch (entryTypes[track]) {
                    // The camera target in the next record is reached in nextKeyFrame - frame
                    // steps; for a 20-pixel gap over 10 frames both arguments are 5120 and 2560.
                    case 1:
                        if (scriptData[pos + 3] == 11) {
                            short x = (short) ((scriptData[pos + 5] & 0xff) << 8 | scriptData[pos + 4] & 0xff);
                            short y = (short) ((scriptData[pos + 7] & 0xff) << 8 | scriptData[pos + 6] & 0xff);
                            deltaX[track] = fixedDiv((x - Sprite.layers[0][13]) << 8, (nextKeyFrame - frame) << 8);
                            deltaY[track] = fixedDiv((y - Sprite.getLayerY(0)) << 8, (nextKeyFrame - frame) << 8);
                            break;
                        }
                        // Opcode 12 carries no target, so the step covers half the viewport from
                        // the current layer position.
                        if (scriptData[pos + 3] == 12) {
                            int x = Sprite.layers[0][13] + viewportWidth / 2;
                            int y = Sprite.getLayerY(0) + viewportHeight / 2;
                            deltaX[track] = fixedDiv((x - Sprite.layers[0][13]) << 8, (nextKeyFrame - frame) << 8);
                            deltaY[track] = fixedDiv((y - Sprite.getLayerY(0)) << 8, (nextKeyFrame - frame) << 8);
                        }
                        break;
                    case 2:
                        // Only an actor move command at the start of the next record gives the
                        // actor a step; for 10 frames left and a 20-pixel gap the arguments are
                        // 5120 and 2560.
                        if (scriptData[pos + 3] == 21) {
                            short x = (short) ((scriptData[pos + 5] & 0xff) << 8 | scriptData[pos + 4] & 0xff);
                            short y = (short) ((scriptData[pos + 7] & 0xff) << 8 | scriptData[pos + 6] & 0xff);
                            deltaX[track] = fixedDiv((x << 8) - actors[track].posX, (nextKeyFrame - frame) << 8);
                            deltaY[track] = fixedDiv((y << 8) - actors[track].posY, (nextKeyFrame - frame) << 8);
                        }
                        break;
                    case 3:
                        // Props are interpolated the same way, from a prop move command in the
                        // next record.
                        if (scriptData[pos + 3] == 41) {
                            short x = (short) ((scriptData[pos + 5] & 0xff) << 8 | scriptData[pos + 4] & 0xff);
                            short y = (short) ((scriptData[pos + 7] & 0xff) << 8 | scriptData[pos + 6] & 0xff);
                            deltaX[track] = fixedDiv((x << 8) - props[track].posX, (nextKeyFrame - frame) << 8);
                            deltaY[track] = fixedDiv((y << 8) - props[track].posY, (nextKeyFrame - frame) << 8);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if ((entryFlags[track] & 1) != 0) {
            // interpolate between key frames
            switch (entryTypes[track]) {
                case 1:
                    // The target is set one step ahead of the current layer position, so every
                    // frame the camera moves by deltaX and deltaY; this is skipped while the
                    // camera follows an actor.
                    if (!cameraFollowing) {
                        // 22528 and 26368 are 88 and 103 in 8-bit fixed point
                        activeBitmap.target.posX = (Sprite.layers[0][13] << 8) + 22528 + deltaX[track];
                        activeBitmap.target.posY = (Sprite.getLayerY(0) << 8) + 26368 + deltaY[track];
                    }
                    Unit.updateCamera();
                    cameraUpdated = true;
                    break;
                case 2:
                    // Only kind 6 has its tiles unmarked and marked again while moving between key
                    // frames.
                    if (actors[track].kind == 6) {
                        markTiles(actors[track], false);
                    }
                    actors[track].posX += deltaX[track];
                    actors[track].posY += deltaY[track];
                    // The actor's tile is recomputed after every step so its position and tile
                    // stay in agreement.
                    actors[track].updateTile();
                    if (actors[track].kind == 6) {
                        markTiles(actors[track], true);
                    }
                    break;
                case 3:
                    props[track].posX += deltaX[track];
                    props[track].posY += deltaY[track];
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /** Steps all tracks of the active cinematic; returns true when all of them have ended. */
    private static boolean updateTracks() {
        boolean finished = true;
        cameraUpdated = false;
        // In fast forward with playbackMode 2, the loop keeps stepping every active track until
        // all have ended within one call; in other modes it takes one step and returns with
        // finished still true.
        if (fastForward) {
            while (true) {
                boolean allDone = true;
                for (int i = 0; i < activeCount; i++) {
                    if (!stepTrack(activeStart + i)) {
                        allDone = false;
                    }
                }
                if (!allDone && fastForward) {
                    if (playbackMode == 2) {
                        continue;
                    }
                    break;
                }
                finished = allDone;
                break;
            }
        } else {
            for (int i = 0; i < activeCount; i++) {
                // The non-short-circuit &= still steps every track even after one has reported
                // that it is unfinished; with activeCount 0 the result is true at once.
                finished &= stepTrack(activeStart + i);
            }
        }
        // If no track touched the camera, the camera is still updated once so it keeps tracking
        // its target.
        if (!cameraUpdated) {
            Unit.updateCamera();
        }
        return finished;
    }

    /**
     * Carries out a script command code with up to two arguments, -1 meaning the argument is
     * absent; codes not listed are ignored.
     */
    private static void runCommand(int command, int first, int second) {
        switch (command) {
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                // Unit action codes use first as the unit id and the code itself as the action.
                setUnitAction(first, command, -1, -1);
                break;
            case 100:
                if (first == 0) {
                    changeTrack(second, false);
                    return;
                }
                if (first == 1) {
                    setTrackPaused(second, false);
                    return;
                }
                if (first == 2) {
                    setTrackPaused(second, true);
                    return;
                }
                // Values from 1000 upward carry a variant in their last three digits, so 1003 sets
                // trackVariant to 3 before changing to track second.
                if (first >= 1000) {
                    trackVariant = first % 1000;
                    changeTrack(second, true);
                    return;
                }
                break;
            case 101:
                {
                    // reset, disable or enable the tracks of a cinematic
                    for (int i = 0; i < cinematicCount; i++) {
                        if (cinematicIds[i] != first) {
                            continue;
                        }
                        int start = 0;
                        for (int j = 0; j < i; j++) {
                            start += cinematicSizes[j];
                        }
                        // The matched cinematic becomes the active range, even for codes 0 to 2,
                        // and only the first entry with that id is used.
                        activeStart = start;
                        activeCount = cinematicSizes[i];
                        for (int k = 0; k < activeCount; k++) {
                            switch (second) {
                                case 0:
                                    resetTrack(activeStart + k);
                                    break;
                                case 1:
                                    activeFlags[activeStart + k] = false;
                                    break;
                                case 2:
                                    activeFlags[activeStart + k] = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        new StringBuffer().append("Stop Cinematic Track ").append(i);
                        break;
                    }
                    // An unknown cinematic id leaves the previous active range in place.
                    return;
                }
            case 102:
                {
                    startScript(first);
                    return;
                }
            case 103:
                if (second == 1) {
                    openMessage(first, false);
                    return;
                }
                showMessage(0, first, false);
                return;
            case 104:
                return;
            case 105:
                {
                    Unit unit;
                    if ((unit = Unit.findById(first)) != null) {
                        // vars[6] becomes 1 exactly when the unit is turned off by second 0; any
                        // other second activates it, clears vars[5] and marks its tiles.
                        unit.vars[6] = second == 0 ? 1 : 0;
                        if (second == 0) {
                            unit.deactivate();
                            return;
                        }
                        unit.activate();
                        unit.vars[5] = 0;
                        markTiles(unit, true);
                        return;
                    }
                    break;
                }
            case 106:
                Unit.handleEvent(first, second);
                return;
            case 107:
                Unit.handleSignal(first);
                return;
            case 108:
                if (first == 0) {
                    cinematicFlag = true;
                    return;
                }
                cinematicFlag = false;
                return;
            case 109:
                // Coordinates arrive in whole pixels and are shifted into the 8-bit fixed point
                // used for positions.
                Unit.focusAt(first << 8, second << 8, true);
                return;
            default:
                break;
        }
    }

    /**
     * Gives a unit an action with one argument; an unknown id is ignored, and second is never
     * used.
     */
    private static void setUnitAction(int unitId, int action, int first, int second) {
        Unit unit;
        if ((unit = Unit.findById(unitId)) != null) {
            unit.setAction(action, first);
        }
    }

    /**
     * Stores the screen mode and resets the state that mode needs; modes 2, 3 and 4 use
     * controlActor without a null check, so it must already be set.
     */
    private static void setMode(int mode) {
        Game.mode = mode;
        // Mode 0 releases the current actor and panel, and gives control back to controlActor if
        // there is one.
        if (mode == 0) {
            if (activeBitmap != null) {
                Unit.clearBounds(0, 0, 0, 0);
            }
            currentActor = null;
            fontLarge = null;
            panelState = 0;
            if (controlActor != null) {
                controlActor.active = true;
            }
        } else if (mode == 1) {
            stageIndex = 0;
            gamepad = false;
            blinkPhase = false;
            currentActor = null;
            fontLarge = null;
            panelState = 0;
        } else if (mode == 2) {
            Unit.clearBounds(0, 0, 0, 0);
            // centre the buttons on screen
            buttons[3].x = 88;
            buttons[3].y = 103;
            buttons[4].x = 88;
            buttons[4].y = 103;
            buttons[5].x = 88;
            buttons[5].y = 103;
            stageIndex = 1;
            blinkPhase = false;
            gamepad = false;
            // Mode 2 takes control away from controlActor, while modes 3 and 4 give it back.
            controlActor.active = false;
        } else if (mode == 3) {
            Unit.clearBounds(0, 0, 0, 0);
            buttons[3].x = 88;
            buttons[3].y = 103;
            buttons[4].x = 88;
            buttons[4].y = 103;
            panelState = 0;
            stageIndex = 1;
            blinkPhase = false;
            gamepad = false;
            controlActor.active = true;
        } else if (mode == 4) {
            Unit.clearBounds(0, 0, 0, 0);
            buttons[6].x = 88;
            buttons[6].y = 103;
            buttons[7].x = 88;
            buttons[7].y = 103;
            currentActor = null;
            fontLarge = null;
            panelState = 0;
            stageIndex = 2;
            blinkPhase = false;
            gamepad = true;
            controlActor.active = true;
        } else if (mode == 5) {
            buttons[6].x = 88;
            buttons[6].y = 103;
            buttons[7].x = 88;
            buttons[7].y = 103;
            currentActor = null;
            fontLarge = null;
            panelState = 0;
            stageIndex = 2;
            blinkPhase = false;
            gamepad = true;
        }

        // Any non-zero mode, including ones not handled above, reloads values from rgbPalette
        // using the current stageIndex.
        if (Game.mode != 0) {
            // rgbPalette holds 17 ints per stage, so stage 1 reads elements 17, 18 and 19.
            cameraX3 = rgbPalette[17 * stageIndex];
            cameraY3 = rgbPalette[17 * stageIndex + 1];
            cameraZ = rgbPalette[17 * stageIndex + 2];
            // The blink timer restarts with a random value from randomRange(3000, 5000) on every
            // non-zero mode change.
            blinkTimer = randomRange(3000, 5000);
        }
    }
}
