/*
 * Game objects built from level records, kept in ordered linked lists, and drawn each frame
 * according to their typeId, together with shared movement state for the player's sprite. create()
 * fills an Entity from an int record and links it into one of the lists in entitySlots. activate()
 * then builds its sprite lazily and sets collision flags. update() draws it each frame, but a type
 * 1, 2, 6, 7 or 10 entity is drawn only once it has a sprite, because isOnScreen() rejects
 * entities without one. The static mode, directionMask and stepProgress fields are advanced by
 * updateMode(), which uses updateSprite() to choose an animation frame from spriteTable.
 */
import javax.microedition.lcdui.Graphics;

final class Entity {
  /**
   * Indexed as [subtype][props[1]] and set by create() for types 1, 2 and 10, so it must be
   * allocated before any such record is created; indexing the initial null throws.
   */
  static boolean[][] variantLoaded = null;
  static int sceneCounter;
  static int sceneTimer;
  static int spawnCount;
  static int spawnTimer;
  static int effectTimer;
  static boolean effectActive;
  public static int hitCount;
  static boolean spawnPending = false;
  static int spawnIndex;
  Sprite overlay;
  public static int selectedIndex = -1;
  public static boolean interacting;
  public int variant;
  /**
   * Heads of seven doubly linked lists. findEntity() walks one list from its head through
   * nextEntity, and create() links each new entity into the list named by its slot argument.
   */
  static Entity[] entitySlots = new Entity[7];
  /**
   * Rectangles stored as {left, top, right, bottom}; this is why update() takes width as [2]-[0].
   * Only the first pathCount entries are read, when update() redraws the parts of a type 6 image
   * that overlap them.
   */
  static int[][] pathBoxes = new int[50][4];
  static int pathCount;
  public static int lowestScore = -99999;
  /**
   * Shared movement mode read by updateMode() and updateSprite(). The values handled are 0, 1, 3,
   * 4, 6, 7 and 18; any other value leaves stepProgress and speedRate as they were.
   */
  static int mode = 0;
  /**
   * Expected to be one of 1028, 2304, 4242 or 8776, which share no bits. updateSprite() maps them
   * to base rows 0, 1, 3 and 2, and isBefore() uses the value to choose the coordinate and sign it
   * compares.
   */
  static int directionMask = 2304;
  /**
   * Copy of directionMask taken whenever the mode is not 3. updateMode() refreshes the sprite once
   * this copy no longer shares a bit with directionMask.
   */
  static int lastDirection;
  /**
   * Raised in mode 1 and lowered in modes 3 and 4 by at most 10 per updateMode() call, clamped to
   * 0..35 there. updateSprite() also compares it with 18, 63, 125 and 183 in mode 6.
   */
  static int stepProgress;
  static int queuedMode = -1;
  static int modeTimer;
  static int speedRate;
  static int turnTimer;
  static int idleTimer;
  static boolean moving;
  static boolean turning;
  static boolean flipped;
  public Entity[] linkedEntities;
  public static int activeCount;
  public static int listDepth = 6;
  static int focusId = -1;
  public static int[] queuedIds = {-1, -1, -1, -1, -1};
  public static int queueLength;
  public byte[] rawData;
  public int dataLength;
  public short[] frameData;
  public int[] waypointsX;
  public int[] waypointsY;
  public int pathIndex;
  public int pathLength;
  public int speedX;
  public int speedY;
  public int targetX;
  public int targetY;
  public Entity target = null;
  public int state;
  public int stateTimer;
  public int stateArg;
  public int prevState;
  /**
   * Allocated only when a type -13 record is created; clearClip() writes into it and so needs that
   * record to have been loaded first.
   */
  static int[] clipBuffer = null;
  public int elapsedTime;
  public int tickAcc;
  public int anchorX;
  public int anchorY;
  /**
   * Frame indices, with the row chosen by spriteRow or by updateSprite() and the column by variant
   * (0..2). updateSprite() applies an entry only when it is below the font's frameCount().
   */
  public static final short[][] spriteTable = {{0, 22, 0}, {1, 23, 1}, {1, 23, 1}, {2, 24, 2}, {0, 145, 145}, {1, 145, 145},
      {1, 145, 145}, {2, 145, 145}, {0, 22, 145}, {1, 23, 145}, {1, 23, 145}, {2, 24, 145}, {9, 28, 3},
      {10, 29, 6}, {11, 30, 4}, {12, 31, 5}, {13, 36, 145}, {14, 37, 145}, {14, 37, 145}, {15, 38, 145},
      {16, 39, 145}, {17, 40, 145}, {17, 40, 145}, {18, 41, 145}, {19, 44, 145}, {20, 43, 145}, {20, 43, 145},
      {21, 44, 145}, {22, 47, 145}, {23, 46, 145}, {23, 46, 145}, {24, 47, 145}, {25, 119, 145}, {25, 120, 145},
      {26, 48, 145}, {27, 49, 145}, {28, 50, 145}, {28, 50, 145}, {29, 51, 145}, {30, 52, 145}, {31, 53, 145},
      {32, 54, 145}, {33, 55, 145}, {34, 145, 145}, {35, 56, 3}, {36, 57, 6}, {37, 58, 4}, {38, 59, 5},
      {39, 64, 3}, {40, 65, 6}, {41, 66, 4}, {42, 67, 5}, {145, 145, 145}, {44, 145, 145}, {45, 145, 145},
      {46, 81, 145}, {47, 85, 145}, {48, 89, 145}, {49, 93, 145}, {145, 82, 145}, {145, 86, 145}, {145, 90, 145},
      {145, 94, 145}, {50, 83, 145}, {51, 87, 145}, {52, 91, 145}, {53, 95, 145}, {54, 84, 145}, {55, 88, 145},
      {56, 92, 145}, {57, 96, 145}, {145, 42, 145}, {59, 43, 145}, {59, 43, 145}, {60, 44, 145}, {145, 145, 145},
      {145, 145, 145}, {145, 145, 145}, {145, 145, 145}, {65, 111, 145}, {66, 113, 145}, {83, 114, 145},
      {68, 145, 145}, {69, 145, 145}, {70, 145, 145}, {71, 145, 145}, {72, 145, 145}, {73, 145, 145},
      {74, 145, 145}, {75, 145, 145}, {76, 145, 145}, {77, 145, 145}, {78, 145, 145}, {79, 145, 145},
      {145, 145, 145}, {145, 145, 145}, {145, 145, 145}, {83, 114, 145}, {145, 145, 145}, {145, 145, 145},
      {145, 145, 145}, {145, 145, 145}, {145, 145, 145}, {145, 145, 145}, {145, 145, 145}, {145, 145, 145},
      {145, 145, 145}, {145, 9, 145}, {145, 6, 145}, {145, 0, 145}, {145, 3, 145}, {145, 10, 145}, {145, 7, 145},
      {145, 1, 145}, {145, 4, 145}, {145, 11, 145}, {145, 8, 145}, {145, 2, 145}, {145, 5, 145}, {145, 15, 145},
      {145, 14, 145}, {145, 12, 145}, {145, 13, 145}, {145, 32, 145}, {145, 33, 145}, {145, 34, 145},
      {145, 35, 145}, {145, 108, 145}, {145, 145, 145}, {145, 145, 145}, {145, 145, 145}, {145, 145, 8},
      {145, 145, 7}, {175, 164, 145}, {167, 145, 145}, {168, 145, 145}, {171, 145, 145}, {170, 145, 145},
      {169, 145, 145}, {172, 145, 145}, {173, 145, 145}, {174, 145, 145}, {177, 165, 145}, {178, 145, 145},
      {179, 145, 145}, {179, 145, 145}, {180, 145, 145}, {183, 145, 145}, {181, 145, 145}, {181, 145, 145},
      {182, 145, 145}, {186, 145, 145}, {184, 145, 145}, {184, 145, 145}, {185, 145, 145}, {145, 145, 9},
      {145, 145, 10}, {145, 145, 11}, {188, 145, 145}, {187, 145, 145}, {145, 108, 145}, {145, 166, 145},
      {145, 109, 145}, {145, 60, 145}, {145, 61, 145}, {145, 62, 145}, {145, 63, 145}, {191, 145, 145},
      {191, 145, 145}, {192, 145, 145}, {192, 145, 145}, {193, 145, 145}, {193, 145, 145}, {145, 16, 145},
      {145, 17, 145}, {145, 16, 145}, {145, 17, 145}, {145, 18, 145}, {145, 19, 145}, {145, 18, 145},
      {145, 19, 145}, {145, 20, 145}, {145, 21, 145}, {145, 20, 145}, {145, 21, 145}, {145, 106, 145},
      {145, 107, 145}, {145, 72, 145}, {145, 71, 145}, {145, 74, 145}, {145, 73, 145}, {145, 76, 145},
      {145, 75, 145}, {145, 78, 145}, {145, 77, 145}, {145, 80, 145}, {145, 79, 145}, {145, 122, 145},
      {145, 121, 145}, {145, 118, 145}, {145, 117, 145}, {145, 115, 145}, {145, 116, 145}, {176, 145, 145},
      {2, 145, 145}, {2, 145, 145}, {2, 145, 145}, {1, 145, 145}, {1, 145, 145}, {1, 145, 145}, {202, 145, 145},
      {203, 145, 145}, {200, 145, 145}, {201, 145, 145}, {145, 101, 145}, {145, 102, 145}, {145, 103, 145},
      {145, 104, 145}, {145, 97, 145}, {145, 98, 145}, {145, 99, 145}, {145, 100, 145}, {145, 127, 145},
      {145, 126, 145}, {206, 145, 145}, {208, 145, 145}, {207, 128, 145}, {145, 145, 145}, {145, 145, 145},
      {209, 145, 145}, {210, 145, 145}, {211, 145, 145}, {212, 145, 145}, {213, 145, 145}, {214, 145, 145},
      {216, 145, 145}, {215, 145, 145}, {218, 145, 145}, {217, 145, 145}, {220, 145, 145}, {219, 145, 145},
      {221, 145, 145}, {145, 143, 145}, {145, 129, 145}, {145, 130, 145}, {145, 144, 145}, {145, 145, 145},
      {145, 131, 145}, {145, 132, 145}, {145, 133, 145}, {145, 134, 145}, {227, 149, 145}, {227, 148, 145},
      {232, 152, 145}, {233, 153, 145}, {234, 154, 145}, {235, 155, 145}, {230, 151, 145}, {229, 150, 145},
      {145, 137, 145}, {145, 138, 145}, {145, 139, 145}, {145, 140, 145}, {145, 156, 145}, {236, 145, 145},
      {237, 145, 145}, {238, 145, 145}, {225, 146, 145}, {226, 147, 145}, {239, 145, 145}, {240, 145, 145},
      {243, 145, 145}, {241, 145, 145}, {242, 145, 145}, {244, 145, 145}, {67, 112, 145}, {231, 145, 145},
      {245, 157, 145}, {246, 158, 145}, {247, 159, 145}, {204, 124, 145}, {205, 125, 145}, {145, 121, 145},
      {145, 122, 145}, {145, 123, 145}, {249, 175, 145}, {250, 176, 145}, {251, 177, 145}, {145, 160, 145},
      {145, 161, 145}, {145, 162, 145}, {145, 163, 145}, {252, 145, 145}};
  public static final short[][] altSpriteTable = {{6, 28}, {5, 29}, {3, 30}, {4, 31}, {9, 145}, {12, 145}, {15, 10}, {15, 7},
      {14, 1}, {15, 4}, {8, 145}, {11, 145}, {0, 68}, {0, 69}, {0, 69}, {0, 70}, {0, 42}, {0, 43}, {0, 43},
      {0, 44}, {0, 45}, {0, 46}, {0, 46}, {0, 47}, {0, 16}, {1, 17}, {0, 16}, {1, 17}, {0, 56}, {0, 57}, {0, 58},
      {0, 59}, {17, 145}, {18, 145}, {17, 145}, {18, 145}, {0, 123}, {0, 121}, {0, 121}, {0, 122}, {0, 118},
      {0, 117}, {0, 115}, {0, 116}, {22, 145}, {23, 145}, {24, 145}, {25, 145}};
  public static int attackCooldown;
  public static int slashDelay;
  static int attackWindow;
  static int damageRoll;
  public static int baseSpeed = 100;
  public static int hideTimer;
  public static boolean attacking;
  public static int comboCount;
  public static int comboTimer;
  public static int comboStep;
  /**
   * Neighbours in the list this entity is linked into. resort() compares packedPosition() against
   * both neighbours to decide whether the list needs relinking.
   */
  Entity nextEntity;
  Entity prevEntity;
  /**
   * List slot passed to EntityUpdater.linkObject; resort() reads it back so the entity is relinked
   * into the same list.
   */
  int wayIndex = -1;
  int typeId;
  int worldX;
  int worldY;
  int layer;
  int sortKey;
  int sortIndex;
  int spriteRow;
  int uid;
  int subtype;
  int facing;
  boolean dormant;
  int screenX;
  int screenY;
  int screenZ;
  /**
   * create() sets bit 1 on every entity; update() and isOnScreen() test bit 4 on type 6 entities
   * when showDebug is on.
   */
  int flags;
  /**
   * Per-type parameters whose length and meaning depend on typeId; create() fills them from the
   * record, and for type 51 they are the record array itself.
   */
  int[] props;
  Sprite sprite;
  /**
   * Shared scratch rectangle {left, top, right, bottom}, overwritten by every draw and visibility
   * check, so its contents only mean something within the call that just filled them.
   */
  private static int[] bounds = new int[4];
  public static int shakeActive;
  public static int shakeTimer;
  public static int shakeX;
  public static int shakeY;
  public static int flashTimer;
  public static int flashColor;
  public static int fadeLevel;
  public static int fadeStep;
  /**
   * uids of the two entities in a timed hold sequence, -1 when none. update() matches them against
   * uid to run the countdown and to draw those entities even while they are dormant.
   */
  public static int pendingA;
  public static int pendingB;
  /**
   * Encodes two phases in one value. Above 200000 it counts down and ends the sequence at 200000;
   * between 100000 and 200000 it counts down and puts both entities to sleep at 100000. -1 means
   * idle.
   */
  public static int holdTimer;
  public static int holdSpan;
  public static int holdLimit;
  /**
   * Window-relative cells written by extractNeighborhood(); targetCol and targetRow change only
   * when the target cell falls inside the window.
   */
  static int centerCol;
  static int centerRow;
  static int targetCol;
  static int targetRow;
  /**
   * Filled only from a type 44 record in create().
   */
  public static int[] sceneParams = new int[8];

  /**
   * Advances the hold countdown, then filters by type and visibility before drawing through the
   * branch for this typeId. Several branches register rectangles with ScreenLogic or, in debug
   * mode, with EntityMover, using the shared bounds array.
   */
  public final void update() {
    // Both pending entities run this block, so the countdown is decremented by each pending entity
    // that is drawn.
    if ((pendingA == uid || pendingB == uid) && holdTimer != -1) {
      if (holdTimer > 200000) {
        holdTimer -= GameCanvas.frameDelta;
        // Crossing 200000 clears the sequence without touching dormant. For example, 200040 minus
        // a frameDelta of 50 gives 199990, so holdTimer becomes -1.
        if (holdTimer <= 200000) {
          holdTimer = -1;
          pendingA = -1;
          pendingB = -1;
        } else {
          int alpha = 255 - 255 * (holdTimer - 200000) / holdSpan;
        }
      } else if (holdTimer > 100000) {
        holdTimer -= GameCanvas.frameDelta;
        // Crossing 100000 makes both entities dormant; an id that no longer resolves is skipped.
        if (holdTimer <= 100000) {
          holdTimer = -1;
          Entity first = EntityUpdater.findObjectById(pendingA);
          if (first != null) {
            first.dormant = true;
          }
          Entity second = EntityUpdater.findObjectById(pendingB);
          if (second != null) {
            second.dormant = true;
          }
          pendingA = -1;
          pendingB = -1;
        } else {
          int alpha = 255 * (holdTimer - 100000) / holdSpan;
        }
      }
    }
    // Records of these types hold data only and are never drawn here.
    if (typeId == 58 || typeId == -13 || typeId == 21 || typeId == 52 || typeId == 53 || typeId == 24 || typeId == 23 || typeId == 21 ||
    typeId == 40 || typeId == -1 || typeId == 20) return;
    // Type 25 recomputes its screen position inside its own branch, after its sprite has been
    // refreshed.
    if (typeId != 25) updateScreenPos();
    // && binds tighter than ||, so the dormant test covers only the last group. Pending entities
    // and the three tile layers are handled even while dormant, and types 11 and 25 skip the
    // on-screen test.
    if (pendingA == uid || pendingB == uid || typeId == -10 || typeId == -11 || typeId == -12 || (typeId == 11 || typeId == 25 || isOnScreen()) && !dormant) {
      if (typeId == -10) {
        GameCanvas.beginTrace("Draw_Tileset");
        int bank = 0;
        // Levels 3 and 4 draw the tileset from frame bank 1; all other levels use bank 0.
        if (GameCanvas.curLevel == 3 || GameCanvas.curLevel == 4) {
          bank = 1;
        }
        if (GameCanvas.levelTilesets[GameCanvas.levelSlots[GameCanvas.curLevel]] != null) {
          GameCanvas.levelTilesets[GameCanvas.levelSlots[GameCanvas.curLevel]].selectFrame(bank);
        }
        Sprite.drawTile(GameCanvas.screenGraphics, 0, 0, 0);
        GameCanvas.endTrace("Draw_Tileset");
      } else if (typeId == -11) {
        Sprite.drawTile(GameCanvas.screenGraphics, 0, 0, 1);
      } else if (typeId == -12) {
        // this layer is not drawn here
      } else if (typeId == 51) {
        // For type 51, props is the raw record, so this tests data[4].
        if (props[4] == 1) {
          sprite.posX = screenX;
          sprite.posY = screenY;
          sprite.refresh();
        }
      } else if (typeId == 20) return;
      else if (typeId == 1) {
        // The sprite is built on the first draw, with its frame taken from
        // spriteTable[spriteRow][variant] after EntityUpdater.updateState has run.
        if (sprite == null) {
          sprite = new Sprite(GameCanvas.spriteSetsA[subtype], screenX, screenY);
          EntityUpdater.updateState(this);
          sprite.setFrame(spriteTable[spriteRow][variant], -1);
        }
        if (sprite != null) {
          int group = props[1];
          GameCanvas.setClip(GameCanvas.screenGraphics, 0, 0, 240, 320);
          if (subtype == 0 || subtype == 1) {
            // Subtypes 0 and 1 choose their frame set from ObjectGroup.categoryOf(subtype,
            // props[1]).
            sprite.font.selectFrame(ObjectGroup.categoryOf(subtype, props[1]));
          }
          sprite.posX = screenX;
          sprite.posY = screenY;
          sprite.font.computeAnimBounds(bounds, sprite.frame, sprite.group, screenX, screenY, 0);
          // The bottom edge is pulled in by one pixel before the rectangle is passed to
          // ScreenLogic.
          bounds[3] -= 1;
          ScreenLogic.applyBounds(bounds, false);
          sprite.font.setGroup(group);
          // While hideTimer is positive the sprite is drawn only on odd frameCount values, which
          // makes it blink.
          if (hideTimer <= 0 || GameCanvas.frameCount % 2 != 0) {
            sprite.refresh();
          }
          boolean hit = false;
          // The second applyBounds call runs only when the first returns false. A true result from
          // either widens the rectangle by 21 on every side for the debug outline.
          if (ScreenLogic.applyBounds(bounds, false) || ScreenLogic.applyBounds(bounds, true)) hit = true;
          if (hit) {
            bounds[0] -= 21;
            bounds[1] -= 21;
            bounds[2] += 21;
            bounds[3] += 21;
          }
          if (GameCanvas.showDebug) {
            // The debug outline extends 5 pixels further down than the widened rectangle.
            bounds[3] += 5;
            EntityMover.addClampedRect(bounds);
          }
        }
      } else if (typeId == 2) {
        // Any exception inside this block skips the rest of this entity's drawing for the frame,
        // and nothing is reported.
        try {
          if (sprite != null) {
            GameCanvas.setClip(GameCanvas.screenGraphics, 0, 0, 240, 320);
            // subtype is reloaded from props[43] on every draw.
            subtype = props[43];
            if (subtype == 0 || subtype == 1) {
              // props[40], taken from record field 22, overrides the computed frame set unless it
              // is -1.
              if (props[40] != -1) {
                sprite.font.selectFrame(props[40]);
              } else {
                sprite.font.selectFrame(ObjectGroup.categoryOf(subtype, props[1]));
              }
            }
            // When props[34] names an existing entity, the sprite is lifted by props[37] pixels;
            // create() starts props[34] at -1.
            if (props[34] != -1) {
              Entity linked = EntityUpdater.findObjectById(props[34]);
              if (linked != null) {
                sprite.posX = screenX;
                sprite.posY = screenY - props[37];
              } else {
                sprite.posX = screenX;
                sprite.posY = screenY;
              }
            } else {
              sprite.posX = screenX;
              sprite.posY = screenY;
            }
            sprite.font.computeAnimBounds(bounds, sprite.frame, sprite.group, screenX, screenY, 0);
            bounds[3] -= 1;
            int group = props[1];
            // Subtypes 2 and 5 keep whatever group their font already has.
            if (subtype != 2 && subtype != 5) {
              sprite.font.setGroup(group);
            }
            // A props[2] of 8 draws font frame 43 directly instead of refreshing the animated
            // sprite.
            if (props[2] == 8) {
              sprite.font.draw(GameCanvas.screenGraphics, 43, screenX, screenY, 0, 0, 0);
            } else sprite.refresh();
            if (GameCanvas.showDebug) {
              if (subtype == 2) {
                // The debug outline for subtype 2 moves left and top out by 30 and right and
                // bottom out by 60.
                bounds[0] -= 30;
                bounds[1] -= 30;
                bounds[2] += 60;
                bounds[3] += 60;
              }
              EntityMover.addClampedRect(bounds);
            }
          }
        }
        catch (Exception ex) {}
      } else if (typeId == 10) {
        if (sprite != null) {
          sprite.posX = screenX;
          sprite.posY = screenY;
          sprite.font.computeAnimBounds(bounds, sprite.frame, sprite.group, screenX, screenY, 0);
          bounds[3] -= 1;
          ScreenLogic.applyBounds(bounds, false);
          sprite.refresh();
          // This uses the same widening rule as type 1, but with a 15-pixel margin and without the
          // blink or group handling.
          if (ScreenLogic.applyBounds(bounds, false) || ScreenLogic.applyBounds(bounds, true)) {
            bounds[0] -= 15;
            bounds[1] -= 15;
            bounds[2] += 15;
            bounds[3] += 15;
          }
          if (GameCanvas.showDebug) {
            EntityMover.addClampedRect(bounds);
          }
        }
      } else if (typeId == 6) {
        // Three paths are taken: the normal draw unless debug is on with props[5] at 0; in that
        // debug case, a drawLayer call when flags bit 4 is set; otherwise, only the parts that
        // overlap pathBoxes are redrawn.
        if (!GameCanvas.showDebug || props[5] != 0) {
          if (sprite == null) {
            sprite = new Sprite(GameCanvas.spriteSetsB[subtype], screenX, screenY);
          }
          if (sprite != null) {
            sprite.font.selectFrame(props[6]);
            // create() added props[4] pixels to worldY, so subtracting props[4] here draws the
            // image at the record's original y. For example, a record y of 100 with props[4] of 20
            // is stored as 120 and drawn from 100.
            sprite.font.draw(GameCanvas.screenGraphics, props[0], screenX, screenY - props[4], 0, 0, 0);
          }
        } else if ((flags & 4) != 0) {
          sprite.font.setGroup(0);
          sprite.font.selectFrame(props[6]);
          // This position uses the camera-adjusted world pixel without the layout offsets that
          // updateScreenPos() subtracts.
          Sprite.drawLayer(0, sprite.font, props[0], ((worldX + (GameCanvas.camOffset >> 1)) >> 8), ((worldY + (GameCanvas.camOffset >> 1)) >> 8) - props[4], 0);
        } else {
          sprite.font.computeBounds(bounds, props[0], screenX, screenY - props[4], 0);
          bounds[0] -= 1;
          for (int pathIdx = 0; pathIdx < pathCount; pathIdx++) {
            // Only boxes whose top lies above the image bottom and that overlap the image are
            // redrawn, in group 1 and clipped to the box. Afterwards the full 240x320 clip and
            // group 0 are restored for the next box.
            if (pathBoxes[pathIdx][1] < bounds[3]) {
              if (GameCanvas.rectsOverlap(pathBoxes[pathIdx], bounds)) {
                int left = pathBoxes[pathIdx][0];
                int top = pathBoxes[pathIdx][1];
                int w = pathBoxes[pathIdx][2] - pathBoxes[pathIdx][0];
                int h = pathBoxes[pathIdx][3] - pathBoxes[pathIdx][1];
                GameCanvas.setClip(GameCanvas.screenGraphics, left, top, w, h);
                sprite.font.setGroup(1);
                sprite.font.selectFrame(props[6]);
                sprite.font.draw(GameCanvas.screenGraphics, props[0], screenX, screenY - props[4], 0, 0, 0);
                GameCanvas.setClip(GameCanvas.screenGraphics, 0, 0, 240, 320);
                sprite.font.setGroup(0);
              }
            }
          }
        }
        // create() forces props[5] to 1 when props[7] is 1 or the layer is above 100, so those
        // entities always get a debug outline.
        if (GameCanvas.showDebug && (props[5] == 1 || props[7] == 1)) {
          sprite.font.computeBounds(bounds, props[0], screenX, screenY, 0);
          EntityMover.addClampedRect(bounds);
        }
      } else if (typeId == 7) {
        GameCanvas.setClip(GameCanvas.screenGraphics, 0, 0, 240, 320);
        if (sprite == null) {
          sprite = new Sprite(GameCanvas.spriteSetsB[subtype], screenX, screenY);
          // A type 7 sprite is fixed to frame spriteRow when it is created.
          sprite.setFrame(spriteRow, -1);
        }
        if (sprite != null) {
          sprite.font.selectFrame(props[6]);
          sprite.posX = screenX;
          sprite.posY = screenY - props[4];
          sprite.refresh();
        }
      } else if (typeId == 25) {
        // Type 25 draws only in scene 14, while awake, with a pending action, when nothing is
        // interacting, and after the first frame.
        if (GameCanvas.sceneId != 14) return;
        if (dormant) return;
        if (GameCanvas.pendingAction == -1) return;
        if (interacting) return;
        if (sprite != null && GameCanvas.frameCount > 1) {
          sprite.refresh();
          // The overlay, set to frame 21, follows the sprite unless the sprite itself shows frame
          // 21, and only within 165 pixels of the view.
          if (sprite.frame != 21 && overlay != null) {
            updateScreenPos();
            sprite.posX = screenX;
            sprite.posY = screenY;
            if (screenY + 165 > 0 && screenY - 165 < GameCanvas.viewHeight && screenX + 165 > 0 && screenX - 165 < GameCanvas.viewWidth) {
              overlay.setFrame(21, -1);
              overlay.posX = screenX;
              overlay.posY = screenY;
              overlay.refresh();
            }
          }
        }
      } else if (typeId == 59 && props[0] == 1 && props[3] != 0 && sprite != null) {
        int x;
        // The sprite is tiled over a props[1] by props[2] area in steps of 20 by 25. For example,
        // props[1] of 60 draws columns at screenX+10, +30 and +50.
        for (x = screenX + 10; x < screenX + props[1]; x += 20) {
          int y;
          for (y = screenY + 12; y < screenY + props[2]; y += 25) {
            sprite.posX = x;
            sprite.posY = y;
            sprite.refresh();
          }
        }
        // The registered rectangle extends 10 pixels left and 25 up of the origin and covers the
        // area plus 20 to the right and 50 below.
        bounds[0] = screenX - 10;
        bounds[1] = screenY - 25;
        bounds[2] = screenX + 20 + props[1];
        bounds[3] = screenY + 50 + props[2];
        ScreenLogic.applyBounds(bounds, false);
        ScreenLogic.applyBounds(bounds, true);
      }
      if (pendingA == uid || pendingB == uid) {
        // While this entity is pending, bits 0x1de0 of keyMask are cleared on each frame it is
        // drawn.
        GameCanvas.keyMask &= ~0x1de0;
      }
    }
  }

  /**
   * Types 55 and 59 always count as visible. Other types first pass a coarse test with a 165-pixel
   * margin, which type 6 subtypes 5, 13, 17 and 20 skip. Without a sprite and font the result is
   * false.
   */
  public final boolean isOnScreen() {
    if (typeId == 55) return true;
    if (typeId == 59) return true;
    if ((subtype == 20 || subtype == 13 || subtype == 17 || subtype == 5) && typeId == 6) {} else if (screenY + 165 < 0 || screenY - 165 > GameCanvas.viewHeight || screenX + 165 < 0 || screenX - 165 > GameCanvas.viewWidth) return false;
    if (sprite != null && sprite.font != null) {
      // In debug mode with props[5] at 0 and flags bit 4 set, a type 6 entity counts as visible at
      // once, matching the drawLayer path in update().
      if (typeId == 6) {
        if (GameCanvas.showDebug && props[5] == 0) {
          if ((flags & 4) != 0) return true;
        }
        sprite.font.computeBounds(bounds, props[0], screenX, screenY - props[4], 0);
      }
      // Only types 7 and 25 reach the 16-pixel test below; any other type, type 6 included,
      // returns true here.
      if (typeId == 7) {
        sprite.font.computeBounds(bounds, sprite.font.frameIndexOf(sprite.frame, sprite.group), screenX, screenY, 0);
      } else if (typeId == 25) {
        bounds[0] = screenX - 27;
        bounds[1] = screenY - 27;
        bounds[2] = screenX + 27;
        bounds[3] = screenY + 27;
      } else return true;
      if (bounds[3] < -16 || bounds[1] > GameCanvas.viewHeight + 16 || bounds[2] < -16 || bounds[0] > GameCanvas.viewWidth + 16) return false;
      return true;
    }
    return false;
  }

  // world coordinates carry 8 fractional bits
  final void updateScreenPos() {
    screenX = ((worldX + (GameCanvas.camOffset >> 1)) >> 8) - Sprite.layout[0][13];
    screenY = ((worldY + (GameCanvas.camOffset >> 1)) >> 8) - Sprite.frameHeight(0);
  }

  final int packedPosition() {
    // Packs the layer above bit 20, the y pixel into bits 10..19 and the x pixel into bits 0..9,
    // so comparing the ints orders by layer, then y, then x. For example, layer 100, y 50 and x 30
    // give 104908830. The fields stay separate only while x and y are within 0..1023.
    return (layer << 20) + (((worldY + (GameCanvas.camOffset >> 1)) >> 8) << 10) + ((worldX + (GameCanvas.camOffset >> 1)) >> 8);
  }

  /**
   * Returns a single-bit flag for a type. Types 1 and 8, 2 and 14, 3 and 10, and 4 and 12 share a
   * bit, and any type not listed gives 0.
   */
  static int typeToFlag(int type) {
    if (type == 6) return 1;
    if (type == 7) return 2;
    if (type == 9) return 8;
    if (type == 11) return 32;
    if (type == 13) return 128;
    if (type == 15) return 512;
    if (type == 16) return 262144;
    if (type == 17) return 524288;
    if (type == 1 || type == 8) return 1024;
    if (type == 14 || type == 2) return 2048;
    if (type == 3 || type == 10) return 4096;
    if (type == 4 || type == 12) return 8192;
    if (type == 5) return 16384;
    if (type == 19) return 32768;
    if (type == 18) return 65536;
    return 0;
  }

  /**
   * Prepares an entity for play by building any missing sprite and resetting its per-type state.
   * Type 6 and 7 entities whose sprite set is not loaded return with no sprite, which keeps
   * isOnScreen() false for them.
   */
  public final void activate() {
    updateScreenPos();
    if (typeId == 1) {
      if (sprite == null) {
        sprite = new Sprite(GameCanvas.spriteSetsA[subtype], screenX, screenY);
        sprite.setFrame(spriteTable[spriteRow][variant], -1);
      }
      dormant = false;
      // updateMode() works on static fields, so activating any type 1 entity resets the shared
      // stepProgress and speedRate to 0.
      updateMode(0, this);
      EntityAi.initPathing(this);
    } else if (typeId == -13) {
      attachTo(GameCanvas.player);
    } else if (typeId == 2) {
      if (sprite == null) {
        sprite = new Sprite(GameCanvas.spriteSetsA[props[43]], screenX, screenY);
        EntityUpdater.updateState(this);
        sprite.setFrame(spriteTable[spriteRow][variant], -1);
      }
      // Items are linked from props[15] only while props[14] is 0 and props[15] is not -1.
      if (props[15] != -1 && props[14] == 0) ItemLinker.linkItems(uid, props[15]);
    } else if (typeId == 10) {
      if (sprite == null) {
        sprite = new Sprite(GameCanvas.spriteSetsA[subtype], screenX, screenY);
        sprite.setFrame(0, -1);
      }
      // Resets the type 10 working fields in props[21..31] before pathing starts, so reactivating
      // an entity restarts its behaviour. props[21] is the counter that tickIdle() advances.
      props[23] = 1;
      props[24] = -1;
      props[25] = -1;
      props[21] = 0;
      props[26] = 0;
      props[22] = 0;
      props[29] = 0;
      props[28] = 0;
      props[30] = 0;
      props[31] = 0;
      EntityAi.initPathing(this);
      if (props[11] != -1 && props[10] == 0) ItemLinker.linkItems(uid, props[11]);
    } else if (typeId == 6) {
      if (sprite == null) {
        if (GameCanvas.spriteSetsB[subtype] == null) return;
        sprite = new Sprite(GameCanvas.spriteSetsB[subtype], screenX, screenY);
      }
      // Collision flags are set only for awake entities.
      if (!dormant) GameController.setCollisionFlags(this, true);
    } else if (typeId == 7) {
      if (sprite == null) {
        if (GameCanvas.spriteSetsB[subtype] == null) return;
        sprite = new Sprite(GameCanvas.spriteSetsB[subtype], screenX, screenY);
        sprite.setFrame(spriteRow, -1);
      }
      if (!dormant) GameController.setCollisionFlags(this, true);
    } else if (typeId == 25) {
      if (sprite == null) {
        sprite = new Sprite(GameCanvas.sprites[11], 0, 0);
      }
      if (overlay == null) {
        overlay = new Sprite(GameCanvas.sprites[11], 0, 0);
      }
    } else if (typeId == 59 && props[0] == 1) {
      GameController.setCollisionFlags(this, true);
    }
  }

  /**
   * Treats props[4..8] as a five-entry list of ids. The scan passes entries that resolve, in list
   * 6, to a type -17 entity with props[3] not 0; it stops at -1 or at such an entity with props[3]
   * of 0, and returns without inserting on any other entry. The tail is shifted up, dropping
   * props[8]. For example, {a, b, -1, -1, -1} puts code into props[6].
   */
  private void addToQueue(int code, boolean force) {
    int slot;
    for (slot = 0; slot < 5 && props[slot + 4] != -1; slot++) {
      Entity other = findEntity(props[slot + 4], 6);
      if (other != null && other.typeId == -17) {
        if (other.props[3] == 0) break;
      } else return;
    }
    // When the scan ran to slot 5, neither the shift nor the insert runs and the list is
    // unchanged.
    for (int shift = 3; shift >= slot; shift--) {
      props[shift + 4 + 1] = props[shift + 4];
    }
    if (slot < 5) props[slot + 4] = code;
  }

  /**
   * Dispatches on props[0]. Kinds 2, 3 and 4 act only in phase 1: button 1 just unlinks the
   * entity, while any other button unlinks it, applies the kind's effect and relinks it into list
   * 5. Kinds 5 to 8 do nothing.
   */
  final public void onInput(int button, int phase) {
    if (props[0] == 2) {
      if (phase == 1) {
        if (button == 1) {
          EntityUpdater.unlinkObject(this);
          return;
        }
        EntityUpdater.unlinkObject(this);
        props[14] = 0;
        props[15] = 0;
        EntityUpdater.linkObject(this, 5);
        int code = props[3];
        String label = "";
        // Label rule: -1 gives "Error", lower values index texts by their negation (for example,
        // -7 gives texts[7]), and values of 0 or more become a number string. The label is
        // appended to texts[0] after a comma.
        if (code == -1) {
          label = "Error";
        } else if (code < -1) {
          label = GameCanvas.texts[-code];
        } else {
          label = GameCanvas.numberToText(code);
        }
        GameCanvas.texts[0] = new StringBuffer().append(GameCanvas.texts[0]).append(", ").append(label).toString();
      }
    } else if (props[0] == 3) {
      if (phase == 1) {
        if (button == 1) {
          EntityUpdater.unlinkObject(this);
          return;
        }
        EntityUpdater.unlinkObject(this);
        // The status flag index is props[1] minus 258.
        MenuScreen.setStatusFlag(props[1] - 256 - 2);
        EntityUpdater.linkObject(this, 5);
      }
    } else if (props[0] == 4) {
      if (phase == 1) {
        if (button == 1) {
          EntityUpdater.unlinkObject(this);
          return;
        }
        EntityUpdater.unlinkObject(this);
        props[14] = 0;
        props[15] = 0;
        EntityUpdater.linkObject(this, 5);
      }
    } else if (props[0] == 5 || props[0] == 6 || props[0] == 7 || props[0] == 8) {} else if (props[0] == 0) {
      // Button 1 sets props[16] and queues the id returned by GameCanvas.findText into
      // props[4..8].
      if (button == 1) {
        props[16] = 1;
        int txt = GameCanvas.findText(0, 571, 0, true);
        addToQueue(txt, true);
        props[14] = 0;
        props[15] = 0;
      }
    } else if (props[0] == 1) {
      if (button == 2) return;
    }
  }

  static Entity findEntity(int uid, int slot) {
    // An id of -2 always stands for the player, whatever the slot; otherwise the list is searched
    // linearly and null means no match.
    if (uid == -2) return GameCanvas.player;
    for (Entity entity = entitySlots[slot]; entity != null; entity = entity.nextEntity) {
      if (entity.uid == uid) return entity;
    }
    return null;
  }

  static void resort(Entity obj) {
    // Relinks only when the entity sorts after its successor or before its predecessor, so
    // entities already in order are left in place.
    if (obj.nextEntity != null && obj.packedPosition() > obj.nextEntity.packedPosition() ||
    obj.prevEntity != null && obj.packedPosition() < obj.prevEntity.packedPosition()) {
      int link = obj.wayIndex;
      EntityUpdater.unlinkObject(obj);
      EntityUpdater.linkObject(obj, link);
    }
  }
  final public void snapToTarget() {
    new StringBuffer().append("MOVEEEEE EEEETT!!! ").append(worldX).append("(").append(props[5] << 8).append(") ").append(worldY).append("(").append(props[6] << 8).append(") ");
    // props[5] and props[6] hold pixel coordinates, shifted left by 8 into world units.
    worldX = props[5] << 8;
    worldY = props[6] << 8;
  }

  final public void setAnimation(int anim, int flag) {
    // Animation changes are ignored while props[41] is not -1; create() starts type 2 entities at
    // -1.
    if (props[41] != -1) return;
    sprite.setFrame(anim, flag);
  }

  public final void triggerNear() {
    int dx = worldX - GameCanvas.player.worldX;
    int dy = worldY - GameCanvas.player.worldY;
    // Squares are taken on world-unit deltas. An entity is triggered only if it is closer than the
    // props[25] limit and farther than the props[24] limit, with each limit squared and shifted
    // left by 8; a limit of 0 or less switches that test off.
    int distSq = GameCanvas.multiply(dx, dx) + GameCanvas.multiply(dy, dy);
    if (props[25] > 0) {
      int maxSq = props[25] * props[25];
      if (distSq >= maxSq << 8) return;
    }
    if (props[24] > 0) {
      int minSq = props[24] * props[24];
      if (distSq <= minSq << 8) return;
    }
    EntityAi.setState(this, 7);
    props[26] = 0;
  }

  final public void setState(int newState) {
    state = newState;
  }

  final public void attachTo(Entity linked) {
    if (linked == null) return;
    target = linked;
    state = 1;
    // 30720 world units are 120 pixels, so the entity sits 120 pixels less in x and 160 pixels
    // less in y than its target.
    worldX = target.worldX - 30720;
    worldY = target.worldY - 160 * 256;
  }

  final public void linkTo(Entity linked, int delay) {
    if (linked == null) return;
    target = linked;
    tickAcc = delay;
    elapsedTime = 0;
    // The anchor is the camera-adjusted pixel position at the moment of linking; elapsedTime
    // restarts from 0.
    anchorX = (worldX + (GameCanvas.camOffset >> 1)) >> 8;
    anchorY = (worldY + (GameCanvas.camOffset >> 1)) >> 8;
    state = 0;
  }

  public static void clearClip(int x, int y, int width, int height) {
    clipBuffer[0] = 0;
    clipBuffer[1] = 0;
    clipBuffer[2] = 0;
    clipBuffer[3] = 0;
  }

  public final void tickTimer() {
    // Unlike tickIdle(), this pauses in any transition state other than 0.
    if (GameCanvas.freezeMode != 0 || GameCanvas.transitionState != 0) return;
    boolean wasAbove = false;
    if (props[35] > 12000) {
      wasAbove = true;
    }
    props[35] = props[35] - GameCanvas.frameDelta;
    // The props[32] script fires once, on the call that takes props[35] from above 12000 to 12000
    // or below. finishAction() starts it at 15000, so the script fires after 3000 units of
    // frameDelta.
    if (props[35] <= 12000 && wasAbove) {
      ScriptInterpreter.activate(props[32]);
    }
    // While props[35] stays at or below 0, each call fires props[33] again and sets state 4.
    if (props[35] <= 0) {
      ScriptInterpreter.activate(props[33]);
      EntityAi.setState(this, 4);
    }
  }

  final public void notifyStep() {
    EntityAi.initPathing(this);
  }

  /**
   * Works in 16-pixel cells, with the target taken from props[6] and props[7] in pixels. It moves
   * along x while not in the target column, otherwise along y. It stays put (returns without a
   * state change) when the player is within one cell across that axis and one or two cells ahead
   * in the direction of travel. For example, at x=10 heading for 5, a player at 8 blocks the move
   * and one at 7 does not.
   */
  public final void chooseMove() {
    int x = (worldX + (GameCanvas.camOffset >> 1)) >> 8;
    int y = (worldY + (GameCanvas.camOffset >> 1)) >> 8;
    int pX = (GameCanvas.player.worldX + (GameCanvas.camOffset >> 1)) >> 8;
    int pY = (GameCanvas.player.worldY + (GameCanvas.camOffset >> 1)) >> 8;
    x /= 16;
    y /= 16;
    pX /= 16;
    pY /= 16;
    int tX = props[6];
    int tY = props[7];
    tX /= 16;
    tY /= 16;
    if (x != tX) {
      if (tX < x) {
        if (Math.abs(pY - y) < 2) {
          if (pX < x) {
            if (x - pX <= 2) {
              return;
            }
          }
        }
      } else {
        if (Math.abs(pY - y) < 2) {
          if (pX > x) {
            if (pX - x <= 2) {
              return;
            }
          }
        }
      }
    } else {
      if (tY < y) {
        if (Math.abs(pX - x) < 2) {
          if (pY < y) {
            if (y - pY <= 2) {
              return;
            }
          }
        }
      } else {
        if (Math.abs(pX - x) < 2) {
          if (pY > y) {
            if (pY - y <= 2) {
              return;
            }
          }
        }
      }
    }
    EntityAi.setState(this, 1);
  }

  final public void setAnimationUnchecked(int anim, int flag) {
    sprite.setFrame(anim, flag);
  }

  final public void snapToPosition() {
    // Unlike snapToTarget(), which reads props[5] and props[6], this reads props[6] and props[7].
    worldX = props[6] << 8;
    worldY = props[7] << 8;
  }

  final public void tickIdle() {
    if (GameCanvas.freezeMode != 0 || GameCanvas.transitionState == 1) return;
    // props[21] accumulates frameDelta until it exceeds 3000; from then on every call sets state 8
    // until something resets props[21], as activate() does for type 10.
    if (props[21] > 3000) {
      EntityAi.setState(this, 8);
    } else props[21] += GameCanvas.frameDelta;
  }

  public final void finishAction() {
    if (GameCanvas.freezeMode != 0 || GameCanvas.transitionState == 1) return;
    // hitCount is static, so completions are counted across all entities.
    if (sprite.isDone()) {
      hitCount++;
      if (props[34] == 8 && hitCount >= 2) {
        ScriptInterpreter.activate(props[32]);
      } else if (props[34] != 10 && props[34] != 11 && props[34] != 12 || hitCount < 2) {
        EntityAi.setState(this, 4);
      } else {
        EntityAi.setState(this, 9);
        props[35] = 15000;
      }
      props[23] = 1;
      props[30] = 0;
    }
  }

  public static boolean isAtLeast(int a, int b) {
    if (a < b) return false;
    return true;
  }

  /**
   * Converts the world position to 16-pixel cells and tries the cell 9 columns left (or right when
   * leftFirst is false), then 9 rows in +y, then 9 in -y. It returns the first unblocked cell's
   * corner in world units (cell << 12); otherwise it returns the input unchanged.
   */
  public static int[] findFreeCell(int x, int y, boolean leftFirst) {
    int[] result = new int[2];
    int colX = ((x + (GameCanvas.camOffset >> 1)) >> 8) / 16;
    int colY = ((y + (GameCanvas.camOffset >> 1)) >> 8) / 16;
    if (leftFirst) {
      if (!GameController.isBlocked(colX - 9, colY)) {
        // For example, a pixel x of 160 is column 10, so the left probe is column 1, returned as
        // 4096. The camera adjustment applied on input is not undone here.
        result[0] = ((colX - 9) << 8) << 4;
        result[1] = (colY << 8) << 4;
        return result;
      }
      if (!GameController.isBlocked(colX, colY + 9)) {
        result[0] = (colX << 8) << 4;
        result[1] = ((colY + 9) << 8) << 4;
        return result;
      }
      if (!GameController.isBlocked(colX, colY - 9)) {
        result[0] = (colX << 8) << 4;
        result[1] = ((colY - 9) << 8) << 4;
        return result;
      }
    } else {
      if (!GameController.isBlocked(colX + 9, colY)) {
        result[0] = ((colX + 9) << 8) << 4;
        result[1] = (colY << 8) << 4;
        return result;
      }
      if (!GameController.isBlocked(colX, colY + 9)) {
        result[0] = (colX << 8) << 4;
        result[1] = ((colY + 9) << 8) << 4;
        return result;
      }
      if (!GameController.isBlocked(colX, colY - 9)) {
        result[0] = (colX << 8) << 4;
        result[1] = ((colY - 9) << 8) << 4;
        return result;
      }
    }
    result[0] = x;
    result[1] = y;
    return result;
  }

  // copies a 20x20 window of the map around (x, y); cells outside the map count as blocked
  public static byte[] extractNeighborhood(byte map[], int x, int y, int pX, int pY) {
    byte[] world = new byte[400];
    // Row length and row count come from layout[0][2] and layout[0][3]; the window is stored row
    // by row as world[row * 20 + col].
    int w = Sprite.layout[0][2];
    int h = Sprite.layout[0][3];
    for (int pX1 = 0; pX1 < 20; pX1++) {
      for (int pY1 = 0; pY1 < 20; pY1++) {
        int pX2 = x - 10 + pX1;
        int pY2 = y - 10 + pY1;
        if (pY2 * w + pX2 > -1 && pY2 * w + pX2 < map.length && pX2 > -1 && pY2 > -1 && pX2 < w && pY2 < h) {
          world[pY1 * 20 + pX1] = map[pY2 * w + pX2];
        } else {
          world[pY1 * 20 + pX1] = 1;
        }
        // The window spans x-10..x+9, so the centre always lands at column 10 and row 10.
        if (pX2 == x && pY2 == y) {
          centerCol = pX1;
          centerRow = pY1;
        }
        // When (pX, pY) lies outside the window these fields keep the values from an earlier call.
        if (pX2 == pX && pY2 == pY) {
          targetCol = pX1;
          targetRow = pY1;
        }
      }
    }
    return world;
  }

  static void updateMode(int newMode, Entity entity) {
    // Entering mode 7 plays sound 30 when the player faces 0 and sound 31 otherwise, and only on
    // the transition into that mode.
    if (newMode == 7 && mode != 7) {
      if (GameCanvas.player.facing == 0) {
        GameCanvas.startSound(0, 30, false);
      } else {
        GameCanvas.startSound(0, 31, false);
      }
    }
    // The sprite is refreshed when the mode changes, or when directionMask has moved to bits that
    // lastDirection lacks. Mode 3 keeps the previous lastDirection.
    if (mode != newMode || (lastDirection & directionMask) == 0) {
      mode = newMode;
      if (newMode != 3) lastDirection = directionMask;
      if (entity.sprite != null) updateSprite(entity.sprite);
    }
    // frameDelta is capped at 75, so one step is at most (75 << 8) / 1849 = 10. For example, a
    // frameDelta of 50 gives 12800 / 1849 = 6.
    int i = Math.min(75, GameCanvas.frameDelta);
    if (mode == 0) {
      speedRate = 0;
      stepProgress = 0;
      return;
    }
    if (mode == 1) {
      stepProgress = stepProgress + (((i * 1) << 8) / 1849);
      if (stepProgress > 35) stepProgress = 35;
      return;
    }
    if (mode == 7) {
      speedRate = 0;
      stepProgress = 0;
      return;
    }
    if (mode == 6) {
      // Mode 6 clears scriptRunning on every call and leaves stepProgress untouched.
      GameCanvas.scriptRunning = false;
      speedRate = 0;
      return;
    }
    if (mode == 3 || mode == 4) {
      speedRate = 0;
      stepProgress = stepProgress - (((i * 1) << 8) / 1849);
      if (stepProgress < 0) stepProgress = 0;
      return;
    }
  }

  /**
   * Picks the player's frame as spriteTable[row][player.variant], where the row is a base from
   * directionMask plus an offset from the mode. Nothing is done while the player's props[18] is
   * not -1. For example, mask 2304 in mode 1 gives row 13 and, at variant 0, frame 10.
   */
  static void updateSprite(Sprite sprite) {
    if (GameCanvas.player.props[18] != -1) return;
    int i = 0;
    int j = -1;
    if (mode != 3) {
      lastDirection = directionMask;
    }
    if (directionMask == 1028) {
      i = 0;
    } else if (directionMask == 2304) {
      i = 1;
    } else if (directionMask == 4242) {
      i = 3;
    } else if (directionMask == 8776) {
      i = 2;
    }
    // Offsets: mode 18 adds 181, mode 0 adds 181 only when flipped, mode 1 adds 12, mode 3 adds
    // 48, mode 4 adds 71 and mode 7 adds 24. Modes 4 and 7 also pass 1 instead of -1 to setFrame.
    if (mode == 18) {
      i += 181;
    } else if (mode == 0) {
      if (flipped) {
        i += 181;
      }
    } else if (mode == 1) {
      i += 12;
    } else if (mode == 6) {
      // Mode 6 chooses by stepProgress: 183 with player facing 4 adds 163; 63 or 18 adds 12; 183
      // or 125 adds 44; anything else adds 12 below 63 and 44 otherwise.
      if (stepProgress == 183 && GameCanvas.player.facing == 4) {
        i += 163;
      } else if (stepProgress == 63 || stepProgress == 18) {
        i += 12;
      } else if (stepProgress == 183 || stepProgress == 125) {
        i += 44;
      } else if (stepProgress < 63) {
        i += 12;
      } else i += 44;
    } else if (mode == 3) {
      i += 48;
    } else if (mode == 4) {
      j = 1;
      i += 71;
    } else if (mode == 7) {
      j = 1;
      i += 24;
    }
    // The frame is left alone when it already matches, when there is no font, when the index is
    // not below frameCount(), or while GameCanvas.frozen is set.
    if (spriteTable[i][GameCanvas.player.variant] == sprite.frame) return;
    if (sprite.font == null) return;
    if (spriteTable[i][GameCanvas.player.variant] < sprite.font.frameCount() && !GameCanvas.frozen) {
      sprite.setFrame(spriteTable[i][GameCanvas.player.variant], j);
    }
  }

  /**
   * Orders along the axis of directionMask: 1028 puts larger worldY first, 4242 larger worldX,
   * 2304 smaller worldY and 8776 smaller worldX. Ties and any other mask give false.
   */
  public static final boolean isBefore(Entity a, Entity b) {
    if (directionMask == 1028) {
      if (a.worldY > b.worldY) return true;
      return false;
    } else if (directionMask == 4242) {
      if (a.worldX > b.worldX) return true;
      return false;
    } else if (directionMask == 2304) {
      if (a.worldY < b.worldY) return true;
      return false;
    } else if (directionMask == 8776) {
      if (a.worldX < b.worldX) return true;
      return false;
    }
    return false;
  }

  /**
   * toCode and fromCode are not exact inverses: type 6 maps to code 6, which fromCode turns into
   * 55, and code 5 maps to 6 although toCode never produces 5.
   */
  public static final int toCode(int type) {
    if (type == 2) return 3;
    if (type == 7) return 4;
    if (type == 6 || type == 55) return 6;
    if (type == 9) return 9;
    return -1;
  }

  public static final int fromCode(int type) {
    if (type == 3) return 2;
    if (type == 4) return 7;
    if (type == 5) return 6;
    if (type == 6) return 55;
    if (type == 9) return 9;
    return -1;
  }

  /**
   * Keeps only the bits shared with the current directionMask. If there are none, it takes the
   * first of the four masks that overlaps the input; otherwise it returns the input unchanged. For
   * example, mask 4 with directionMask 2304 becomes 1028.
   */
  static int normalizeMask(int mask) {
    if ((mask & directionMask) != 0) {
      mask = mask & directionMask;
    } else if ((mask & 1028) != 0) {
      mask = 1028;
    } else if ((mask & 2304) != 0) {
      mask = 2304;
    } else if ((mask & 4242) != 0) {
      mask = 4242;
    } else if ((mask & 8776) != 0) {
      mask = 8776;
    }
    return mask;
  }

  // builds an entity from a level record and links it into the given list
  public static Entity create(int slot, int[] data) {
    // Record layout: data[0] type, data[1] uid, data[2] and data[3] pixel position shifted into
    // world units, and later fields depending on type. Types -10..-12 and 51 keep data[2] and
    // data[3] unshifted.
    Entity entity = new Entity();
    entity.typeId = data[0];
    entity.uid = data[1];
    entity.worldX = data[2] << 8;
    entity.worldY = data[3] << 8;
    entity.subtype = -1;
    entity.facing = -1;
    switch (entity.typeId) {
      case -14:
        break;
      case -13:
        clipBuffer = new int[4];
        break;
      case -12:
        entity.worldX = data[2];
        entity.worldY = data[3];
        entity.layer = data[4];
        Sprite.initLayer(2, entity.worldX, entity.worldY);
        break;
      case -11:
        entity.worldX = data[2];
        entity.worldY = data[3];
        entity.layer = data[4];
        Sprite.initLayer(1, entity.worldX, entity.worldY);
        break;
      case -10:
        entity.worldX = data[2];
        entity.worldY = data[3];
        entity.layer = data[4];
        Sprite.initLayer(0, entity.worldX, entity.worldY);
        break;
      case 1:
        entity.props = new int[20];
        entity.layer = 100;
        entity.spriteRow = 1;
        entity.dormant = false;
        // Any data[5] other than 1 is stored as 0, so props[1] is always 0 or 1 for type 1.
        entity.props[1] = data[5] == 1 ? 1 : 0;
        entity.props[4] = data[7];
        entity.props[2] = data[6];
        entity.facing = data[6];
        entity.subtype = data[4];
        EntityUpdater.updateState(entity);
        entity.props[19] = 0;
        entity.props[8] = 0;
        entity.props[9] = 0;
        entity.props[18] = -1;
        entity.linkedEntities = new Entity[10];
        break;
      case 2:
        entity.props = new int[44];
        entity.props[13] = 0;
        // props[1] comes from the subtype and record field 6. For subtype 0, 0 gives 0, 13 gives
        // 1, 16 gives 4, 19 gives 5, and other values give 2 when even and 3 when odd, so 7 gives
        // 3. For subtype 1, 0 gives 0 and others give 1 when even and 2 when odd. Other subtypes
        // keep 0.
        if (data[4] == 0) {
          if (data[6] == 0) {
            entity.props[1] = 0;
          } else if (data[6] == 13) {
            entity.props[1] = 1;
          } else if (data[6] == 16) {
            entity.props[1] = 4;
          } else if (data[6] != 19) {
            entity.props[1] = data[6] % 2 == 0 ? 2 : 3;
          } else {
            entity.props[1] = 5;
          }
        } else if (data[4] == 1) {
          if (data[6] == 0) {
            entity.props[1] = 0;
          } else {
            entity.props[1] = data[6] % 2 == 0 ? 1 : 2;
          }
        }
        entity.props[2] = data[7];
        entity.props[3] = data[8];
        entity.props[0] = data[5];
        entity.props[4] = data[13];
        entity.props[43] = data[4];
        entity.subtype = data[4];
        EntityUpdater.updateState(entity);
        entity.props[5] = data[12];
        entity.props[6] = data[9];
        entity.props[8] = data[10];
        entity.props[15] = data[11];
        entity.props[21] = data[14];
        entity.props[25] = data[15];
        entity.props[26] = data[16];
        entity.props[27] = data[17];
        entity.props[28] = data[18];
        entity.props[29] = data[19];
        entity.props[38] = data[20];
        entity.props[39] = data[21];
        entity.props[23] = 125;
        entity.props[40] = data[22];
        entity.props[41] = -1;
        entity.props[34] = -1;
        entity.props[31] = -1;
        entity.props[32] = -1;
        entity.props[33] = -1;
        entity.spriteRow = entity.props[0];
        entity.facing = entity.props[2];
        // props[12] is props[0] modulo 4, the same rule type 10 applies to spriteRow in props[8].
        entity.props[12] = entity.props[0] % 4;
        entity.layer = 100;
        // A positive outer trigger radius starts the entity dormant; triggerNear() reads the same
        // props[25].
        if (entity.props[25] > 0) {
          entity.dormant = true;
        } else {
          entity.dormant = false;
        }
        entity.props[18] = -1;
        break;
      case 6:
        // Subtype 25 is rewritten to 13 in the caller's array as well as in this entity.
        if (data[5] == 25) {
          data[5] = 13;
        }
        entity.subtype = data[5];
        entity.layer = data[8];
        entity.dormant = data[4] == 0;
        entity.props = new int[8];
        entity.props[0] = data[6];
        entity.props[1] = data[7];
        // uids above 10000 add 10000 to props[2]; type 7 applies the same rule.
        entity.props[2] = data[9] + (entity.uid > 10000 ? 10000 : 0);
        entity.props[3] = data[10];
        entity.props[4] = data[11];
        entity.props[5] = data[13];
        entity.props[7] = data[15];
        if (entity.props[7] == 1) {
          entity.props[5] = 1;
        }
        if (entity.layer > 100) {
          entity.props[5] = 1;
        }
        // Raises worldY by props[4] pixels; update() subtracts the same amount when drawing.
        entity.worldY += entity.props[4] << 8;
        entity.props[6] = data[14];
        // Frame set 1 is forced for subtypes 5 and 6 on levels 3 and 4, for subtypes 17 and 20 on
        // stage 27, and for subtype 13 when highDetail is off.
        if ((entity.subtype == 5 || entity.subtype == 6) && (GameCanvas.curLevel == 3 || GameCanvas.curLevel == 4)) {
          entity.props[6] = 1;
        }
        if ((entity.subtype == 17 || entity.subtype == 20) && GameCanvas.stageId == 27) {
          entity.props[6] = 1;
        }
        if (!GameCanvas.highDetail && entity.subtype == 13) {
          entity.props[6] = 1;
        }
        break;
      case 7:
        if (data[5] == 25) {
          data[5] = 13;
        }
        entity.layer = data[8];
        entity.subtype = data[5];
        entity.spriteRow = data[6];
        entity.dormant = data[4] == 0;
        entity.props = new int[8];
        entity.props[0] = data[7];
        entity.props[2] = data[10] + (entity.uid > 10000 ? 10000 : 0);
        entity.props[3] = data[11];
        // Unlike type 6, props[1] for type 7 always carries the 10000 offset.
        entity.props[1] = data[9] + 10000;
        entity.props[4] = data[12];
        entity.props[6] = data[14];
        if ((entity.subtype == 5 || entity.subtype == 6) && (GameCanvas.curLevel == 3 || GameCanvas.curLevel == 4)) {
          entity.props[6] = 1;
        }
        if (!GameCanvas.highDetail && entity.subtype == 13) {
          entity.props[6] = 1;
        }
        entity.worldY += entity.props[4] << 8;
        break;
      case 9:
        entity.props = new int[1];
        entity.props[0] = data[4];
        entity.layer = 0;
        break;
      case 10:
        entity.props = new int[36];
        entity.props[9] = 0;
        entity.props[1] = data[6];
        entity.props[2] = data[7];
        entity.spriteRow = data[5];
        entity.subtype = data[4];
        EntityUpdater.updateState(entity);
        entity.props[3] = data[8];
        entity.props[11] = data[9];
        entity.props[16] = 117;
        entity.spriteRow = data[5];
        entity.props[14] = 1;
        entity.props[8] = entity.spriteRow % 4;
        entity.layer = 100;
        break;
      case 20:
        entity.props = new int[2];
        entity.props[1] = data[5];
        entity.props[0] = data[4];
        break;
      case 21:
        entity.props = new int[21];
        entity.props[0] = data[4];
        entity.props[1] = data[5];
        entity.props[2] = data[6];
        entity.props[3] = data[7];
        entity.props[4] = data[8];
        entity.props[5] = data[9];
        entity.props[6] = data[10];
        entity.props[7] = data[11];
        entity.props[8] = data[12];
        entity.props[9] = data[13];
        entity.props[10] = data[14];
        entity.props[11] = data[15];
        entity.props[12] = data[16];
        entity.props[13] = data[17];
        entity.props[14] = data[18];
        entity.props[15] = data[19];
        entity.props[16] = data[20];
        entity.props[17] = data[21];
        entity.props[18] = data[22];
        entity.props[19] = data[23];
        entity.props[20] = data[24];
        break;
      case 23:
        entity.props = new int[13];
        entity.props[0] = data[4];
        entity.props[1] = data[5];
        entity.props[2] = data[6];
        entity.props[3] = data[7];
        entity.props[4] = data[8];
        entity.props[5] = data[9];
        entity.props[6] = data[10];
        entity.props[7] = data[11];
        entity.props[8] = data[12];
        entity.props[9] = data[13];
        entity.props[10] = data[14];
        entity.props[11] = data[15];
        entity.props[12] = data[16];
        break;
      case 24:
        entity.props = new int[5];
        entity.props[0] = data[4];
        entity.props[1] = data[5];
        entity.props[2] = data[6];
        entity.props[3] = data[7];
        entity.props[4] = data[8];
        break;
      case 25:
        entity.layer = 100;
        entity.props = new int[6];
        entity.props[0] = data[4];
        entity.props[1] = data[5];
        entity.props[2] = data[6];
        entity.props[3] = data[7];
        entity.dormant = false;
        // Loading a type 25 record also resets the shared effectTimer and sets effectActive.
        effectTimer = 150;
        effectActive = true;
        break;
      case 44:
        // Type 44 only fills sceneParams; the entity is still linked, with props left null.
        sceneParams[0] = data[4];
        sceneParams[1] = data[5];
        sceneParams[2] = data[6];
        sceneParams[3] = data[7];
        sceneParams[4] = data[8];
        sceneParams[5] = data[9];
        sceneParams[6] = data[10];
        sceneParams[7] = data[11];
        break;
      case 51:
        // props aliases the record array, so later writes to either one show up in the other.
        entity.props = data;
        entity.worldX = entity.props[2];
        entity.worldY = entity.props[3];
        break;
      case 52:
      case 53:
        entity.props = new int[5];
        entity.props[0] = data[4];
        entity.props[1] = data[5];
        entity.props[2] = data[6];
        entity.props[3] = data[7];
        break;
      case 55:
        entity.props = new int[10];
        entity.props[0] = data[4];
        entity.props[1] = data[5];
        entity.props[2] = data[6];
        entity.props[4] = data[7];
        entity.props[5] = data[8];
        entity.props[6] = data[9];
        entity.props[7] = data[10];
        entity.props[8] = data[11];
        entity.props[9] = data[12];
        break;
      case 56:
        entity.props = new int[5];
        entity.props[0] = data[4];
        entity.props[1] = data[5];
        entity.props[2] = data[6];
        entity.props[4] = data[7];
        break;
      case 58:
        entity.props = new int[11];
        entity.props[0] = data[4];
        entity.props[1] = data[5];
        entity.props[2] = data[6];
        entity.props[3] = data[7];
        entity.props[4] = data[8];
        entity.props[5] = data[9];
        entity.props[6] = data[10];
        entity.props[7] = data[11];
        entity.props[8] = data[12];
        entity.props[9] = data[13];
        entity.props[10] = data[14];
        break;
      case 59:
        entity.props = new int[4];
        entity.props[0] = data[4];
        entity.props[1] = data[5];
        entity.props[2] = data[6];
        entity.props[3] = data[7];
        break;
      case 61:
        entity.props = new int[7];
        entity.props[0] = data[4];
        entity.props[1] = data[5];
        entity.props[2] = data[6];
        entity.props[4] = data[7];
        entity.props[5] = data[8];
        entity.props[6] = data[9];
        break;
      case 62:
        entity.props = new int[6];
        entity.props[0] = data[4];
        entity.props[1] = data[5];
        entity.props[2] = data[6];
        entity.props[4] = data[7];
        entity.props[5] = data[8];
        break;
      case 63:
        entity.props = new int[6];
        entity.props[0] = data[4];
        entity.props[1] = data[5];
        entity.props[2] = data[6];
        entity.props[4] = data[7];
        entity.props[5] = data[8];
        break;
      case 64:
        entity.props = new int[5];
        entity.props[2] = data[5];
        entity.props[1] = data[4];
        entity.props[3] = data[6];
        entity.props[0] = 0;
        break;
      default:
        // Unknown types become -1, which update() skips.
        entity.typeId = -1;
        break;
    }
    // Marks the resources the level needs: sprite set B for types 6 and 7 (subtype 22 also needs
    // 23), and sprite set A, the variant and a group for types 1, 2 and 10. Type 10 always needs
    // group 8, and types 1 and 2 need group props[2].
    if (entity.subtype > -1) {
      if (entity.typeId != 1 && entity.typeId != 2 && entity.typeId != 10) {
        if (entity.typeId == 6 || entity.typeId == 7) {
          GameCanvas.neededSetsB[entity.subtype] = true;
          if (entity.subtype == 22) {
            GameCanvas.neededSetsB[23] = true;
          }
        }
      } else {
        GameCanvas.neededSetsA[entity.subtype] = true;
        variantLoaded[entity.subtype][entity.props[1]] = true;
        if (entity.typeId == 10) {
          GameCanvas.neededGroups[8] = true;
        } else if (entity.typeId == 2 && entity.props[2] < 10 && entity.props[2] >= 0) {
          GameCanvas.neededGroups[entity.props[2]] = true;
        } else if (entity.typeId == 1 && entity.props[2] < 10) {
          GameCanvas.neededGroups[entity.props[2]] = true;
        }
      }
    }
    entity.flags |= 1;
    // Every entity, including those of unknown type, is linked into the list for slot.
    EntityUpdater.linkObject(entity, slot);
    return entity;
  }
}
