/**
 * Holds static entity helpers for screen-culled updates, player selection, distance, category
 * lookup, wall sliding and facing. It also has instance code for one loaded group. An instance is
 * built with a Loader, then load reads two flag bytes, a parts list, and a counted list of id and
 * parts pairs from the shared GameState stream, in that order. recount evaluates each pair's parts
 * to fill active and activeCount. getAt then maps an index counted over active entries to a loader
 * object, so recount must run before lookups return anything.
 */
public class ObjectGroup {
   boolean flagOne = false;
   boolean flagTwo = false;
   Part[] parts;
   short[] ids;
   Part[][] partGroups;
   boolean[] active;
   int activeCount;
   Loader loader;

   public ObjectGroup() {
   }

   static void processList() {
      for(int i = 0; i < 7; ++i) {
         Entity ent = Entity.entitySlots[i];

         while(ent != null) {
            // next is saved before the update, so the walk goes on even if updateObject changes
            // ent.nextEntity.
            Entity next = ent.nextEntity;
            boolean visible = true;
            // Only the listed types are culled: their screen position is refreshed and they update
            // only when on screen. All other types update every pass.
            if(ent.typeId == 6 || ent.typeId == 2 || ent.typeId == 7 || ent.typeId == -14 || ent.typeId == 24 || ent.typeId == 20) {
               ent.updateScreenPos();
               visible = ent.isOnScreen();
            }

            if(visible) {
               EntityUpdater.updateObject(ent);
            }

            ent = next;
         }
      }

   }

   public static void clearSelection() {
      // With no player, nothing changes, including followPending.
      if(GameState.player != null) {
         Entity.selectEntity(0, GameState.player);
         GameState.followPending = false;
      }

   }

   // Octagonal approximation of the distance between two points.
   public static int approxDistance(int x1, int y1, int x2, int y2) {
      int dx = x1 - x2;
      int dy = y1 - y2;
      if(dx < 0) {
         dx = -dx;
      }

      if(dy < 0) {
         dy = -dy;
      }

      int ddx;
      if(dy >= dx) {
         // The result is the larger axis plus smaller² × 110 / larger / 256. For example, dx 30
         // and dy 40 give 99000 / 40 = 2475, then >> 8 = 9, for a total of 49 against a true 50.
         // The divisor guard avoids dividing by zero when both deltas are 0.
         ddx = dx * dx * 110 / (dy == 0?1:dy) >> 8;
         return dy == 0?0:dy + ddx;
      } else {
         ddx = dy * dy * 110 / (dx == 0?1:dx) >> 8;
         return dx == 0?0:dx + ddx;
      }
   }

   /**
    * In group 0, 6, 11, 12 and 14 map to 1, 5 to 2, 7, 8 and 13 to 3, 9 and 10 to 4, 2 and 15 to
    * 5, 17 to 6 and 18 to 7. In group 1, 2 and 5 map to 1, 3 to 2, 4 and 6 to 3, 7 and 8 to 4, 15
    * to 5, and 19 and 20 to 7. Every other value or group maps to 0.
    */
   public static int categoryOf(int group, int value) {
      if(group == 0) {
         return value == 5?2:(value != 6 && value != 11 && value != 12 && value != 14?(value != 7 && value != 8 && value != 13?(value != 9 && value != 10?(value != 2 && value != 15?(value == 17?6:(value == 18?7:0)):5):4):3):1);
      } else {
         return group == 1?(value != 2 && value != 5?(value == 3?2:(value != 4 && value != 6?(value != 7 && value != 8?(value == 15?5:(value != 19 && value != 20?0:7)):4):3)):1):0;
      }
   }

   // Moves the entity around wall corners when sliding is allowed and reports whether the target position is blocked.
   static boolean canMove(Entity ent, int direction, boolean wrap, boolean wander) {
      int limit = Entity.maxLevel;
      // In mode 4, the probe distance is negated, which reverses which side is tested.
      if(Entity.mode == 4) {
         limit = -limit;
      }

      int boost = 0;
      int stepOffset = 0;
      // Converts the fixed-point world position to pixels by adding half of tileScale and dropping
      // the low 8 bits. Dividing by 16 later gives the tile.
      int curX = ent.worldX + (GameState.tileScale >> 1) >> 8;
      int curY = ent.worldY + (GameState.tileScale >> 1) >> 8;
      int maxStep = limit;

      if(wander) {
         // blinking is cleared first and set again only when a corner slide or snap happens below.
         Entity.blinking = false;
      }

      if(boost != 0) {
         int cap = Math.min(75, GameState.moveLimit);
         maxStep = limit + (Entity.stepProgress * cap + (GameState.tileScale >> 1) >> 8);
      }

      // These direction bits move the probe along y: by maxStep for the 1028 bits, otherwise by
      // maxStep - 1 the other way. stepOffset widens the final check sideways.
      if((direction & 3332) != 0) {
         stepOffset = Entity.maxLevel - (Step.amount + (GameState.tileScale >> 1) >> 8);
         if((direction & 1028) != 0) {
            curY -= maxStep;
         } else {
            curY += maxStep - 1;
         }

         if(wander) {
            // When only one side of the probe row is blocked, the entity slides away from it if
            // the player's row is open there. Otherwise it snaps to the tile column and zeroes
            // stepOffset, so the final test checks only the centre column.
            if(GameController.isBlocked((curX + Entity.maxLevel) / 16, curY / 16) && !(GameController.isBlocked((curX - 12) / 16, curY / 16) && GameController.isBlocked((curX - stepOffset) / 16, curY / 16))) {
               if(!GameController.isBlocked((curX - 12) / 16, (GameState.player.worldY + (GameState.tileScale >> 1) >> 8) / 16)) {
                  ent.worldX -= Step.amount;
                  curX = ent.worldX + (GameState.tileScale >> 1) >> 8;
               } else {
                  ent.worldX = (curX / 16 << 4) + Entity.maxLevel << 8;
                  stepOffset = 0;
               }

               Entity.blinking = true;
            } else if(!(GameController.isBlocked((curX + 12) / 16, curY / 16) && GameController.isBlocked((curX + stepOffset) / 16, curY / 16)) && GameController.isBlocked((curX - Entity.maxLevel) / 16, curY / 16)) {
               if(!GameController.isBlocked((curX + 12) / 16, (GameState.player.worldY + (GameState.tileScale >> 1) >> 8) / 16)) {
                  ent.worldX += Step.amount;
                  curX = ent.worldX + (GameState.tileScale >> 1) >> 8;
               } else {
                  ent.worldX = (curX / 16 << 4) + Entity.maxLevel << 8;
                  stepOffset = 0;
               }

               Entity.blinking = true;
            } else if(GameController.isBlocked((curX - Entity.maxLevel) / 16, curY / 16) && !Entity.locked) {
               if(Entity.spawnCounter == 3 && !GameController.isBlocked((ent.worldX - Step.offset + (GameState.tileScale >> 1) >> 8) / 16, (ent.worldY + (GameState.tileScale >> 1) >> 8) / 16)) {
                  ent.worldX -= Step.amount;
               } else if(Entity.spawnCounter == 4 && !GameController.isBlocked((ent.worldX + Step.offset + (GameState.tileScale >> 1) >> 8) / 16, (ent.worldY + (GameState.tileScale >> 1) >> 8) / 16)) {
                  ent.worldX += Step.amount;
               } else if((ent.worldX + (GameState.tileScale >> 1) >> 8) / 16 > Sprite.tiles[0][2] >> 1 && !GameController.isBlocked((ent.worldX - Step.offset + (GameState.tileScale >> 1) >> 8) / 16, (ent.worldY + (GameState.tileScale >> 1) >> 8) / 16)) {
                  Entity.spawnCounter = 3;
                  ent.worldX -= Step.amount;
               } else if(!GameController.isBlocked((ent.worldX + Step.offset + (GameState.tileScale >> 1) >> 8) / 16, (ent.worldY + (GameState.tileScale >> 1) >> 8) / 16)) {
                  Entity.spawnCounter = 4;
                  ent.worldX += Step.amount;
               } else {
                  Entity.spawnCounter = 0;
               }

               // curX is recomputed so the final blocked test uses the slid position.
               curX = ent.worldX + (GameState.tileScale >> 1) >> 8;
            }
         }
      } else if((direction & 13018) != 0) {
         if((direction & 8776) != 0) {
            curX += maxStep - 1;
         } else {
            curX -= maxStep;
         }

         if(wander) {
            if(GameController.isBlocked(curX / 16, curY / 16) && !(GameController.isBlocked(curX / 16, (curY - 7) / 16) && GameController.isBlocked(curX / 16, curY / 16))) {
               if(!GameController.isBlocked((GameState.player.worldX + (GameState.tileScale >> 1) >> 8) / 16, (curY - 7) / 16)) {
                  ent.worldY -= Step.amount;
                  curY = ent.worldY + (GameState.tileScale >> 1) >> 8;
               } else {
                  ent.worldY = ((curY / 16 << 4) + Entity.maxLevel << 8) + 1;
               }

               Entity.blinking = true;
            } else if(!(GameController.isBlocked(curX / 16, (curY + 12) / 16) && GameController.isBlocked(curX / 16, curY / 16)) && GameController.isBlocked(curX / 16, (curY - Entity.maxLevel) / 16)) {
               if(!GameController.isBlocked((GameState.player.worldX + (GameState.tileScale >> 1) >> 8) / 16, (curY + 12) / 16)) {
                  ent.worldY += Step.amount;
                  curY = ent.worldY + (GameState.tileScale >> 1) >> 8;
               } else {
                  ent.worldY = (curY / 16 << 4) + Entity.maxLevel << 8;
               }

               Entity.blinking = true;
            } else if(GameController.isBlocked(curX / 16, (curY - Entity.maxLevel) / 16) && !Entity.locked) {
               if(Entity.spawnCounter == 1 && !GameController.isBlocked((ent.worldX + (GameState.tileScale >> 1) >> 8) / 16, (ent.worldY - Step.offset + (GameState.tileScale >> 1) >> 8) / 16)) {
                  ent.worldY -= Step.amount;
               } else if(Entity.spawnCounter == 2 && !GameController.isBlocked((ent.worldX + (GameState.tileScale >> 1) >> 8) / 16, (ent.worldY + Step.offset + (GameState.tileScale >> 1) >> 8) / 16)) {
                  ent.worldY += Step.amount;
               } else if((ent.worldY + (GameState.tileScale >> 1) >> 8) / 16 > Sprite.tiles[0][3] >> 1 && !GameController.isBlocked((ent.worldX + (GameState.tileScale >> 1) >> 8) / 16, (ent.worldY - Step.offset + (GameState.tileScale >> 1) >> 8) / 16)) {
                  Entity.spawnCounter = 1;
                  ent.worldY -= Step.amount;
               } else if(!GameController.isBlocked((ent.worldX + (GameState.tileScale >> 1) >> 8) / 16, (ent.worldY + Step.offset + (GameState.tileScale >> 1) >> 8) / 16)) {
                  Entity.spawnCounter = 2;
                  ent.worldY += Step.amount;
               } else {
                  Entity.spawnCounter = 0;
               }

               curY = ent.worldY + (GameState.tileScale >> 1) >> 8;
            }
         }
      }

      // Reports blocked if the tile at the probe, or the tile stepOffset to either side of it, is
      // blocked.
      return GameController.isBlocked(curX / 16, curY / 16) || GameController.isBlocked((curX + stepOffset) / 16, curY / 16) || GameController.isBlocked((curX - stepOffset) / 16, curY / 16) || GameController.isBlocked((curX + stepOffset) / 16, curY / 16) || GameController.isBlocked((curX - stepOffset) / 16, curY / 16);
   }

   public static final void chooseDirection(Entity source, Entity target) {
      int dx = source.worldX - target.worldX;
      int dy = source.worldY - target.worldY;
      if(dx < 0) {
         dx = -dx;
      }

      if(dy < 0) {
         dy = -dy;
      }

      // Mask 1028 is chosen only when vertical distance dominates and the source has the greater
      // worldY. For example, source (0,100) and target (10,0) give 1028. Any other case, including
      // dominant vertical distance with the source lower, picks by x.
      if(dy > dx && source.worldY > target.worldY) {
         Entity.directionMask = 1028;
      } else if(source.worldX < target.worldX) {
         Entity.directionMask = 8776;
      } else {
         Entity.directionMask = 4242;
      }

      Entity.updateSprite(source.sprite);
   }

   ObjectGroup(Loader loader) {
      this.loader = loader;
   }

   void readFlags() {
      // Each call consumes one byte from the shared stream, so this order has to match the data
      // layout.
      this.flagOne = GameState.readByte() != 0;
      this.flagTwo = GameState.readByte() != 0;
   }

   void load(int someValue) {
      // These steps read the stream in sequence, so their order must stay as written.
      this.readFlags();
      this.parts = Part.read(this.loader);
      this.readArrays();
   }

   void readArrays() {
      int count = GameState.readByte();
      // A count of zero or below leaves the arrays untouched, so on a new group getAt returns
      // null.
      if(count > 0) {
         // active starts all false, and lookups find nothing until recount runs.
         this.activeCount = 0;
         this.ids = new short[count];
         this.partGroups = new Part[count][];
         this.active = new boolean[count];

         for(int i = 0; i < count; ++i) {
            this.ids[i] = (short)GameState.readShort();
            this.partGroups[i] = Part.read(this.loader);
         }

      }
   }

   void reset() {
      // recount runs before the group's own parts are evaluated.
      this.recount();
      this.releaseParts();
   }

   void releaseParts() {
      Part.evaluate(this.parts);
   }

   void initParts() {
      Part.init(this.parts);
   }

   void initPartAt(int index) {
      this.getAt(index).initParts();
   }

   ObjectGroup getFirst() {
      return this.getAt(0);
   }

   ObjectGroup getAt(int index) {
      if(this.active == null) {
         return null;
      } else {
         int invalidCount = 0;
         int i = 0;

         // The loop counts inactive entries and stops once index + 1 active entries have been
         // passed or the array ends. For example, active [false,true,true] with index 1 stops at i
         // = 3 and returns entry 2. An index past the last active entry returns the final entry if
         // that entry is active.
         do {
            if(!this.active[i]) {
               ++invalidCount;
            }
         } while(++i < this.active.length && i - 1 - invalidCount < index);

         // A negative id or an inactive stopping entry yields null instead of a loader lookup.
         return this.ids[i - 1] >= 0 && this.active[i - 1]?this.loader.getObject(this.ids[i - 1]):null;
      }
   }

   void recount() {
      this.activeCount = 0;
      if(this.active != null) {
         for(int i = 0; i < this.active.length; ++i) {
            // A pair with no parts counts as active. Otherwise Part.evaluate decides.
            this.active[i] = this.partGroups[i] != null?Part.evaluate(this.partGroups[i]):true;
            if(this.active[i]) {
               ++this.activeCount;
            }
         }

      }
   }
}
