/**
 * Keeps static game arrays and entity links up to date. initArrays builds fresh GameState and
 * Entity tables. linkItems looks up two entities by id and either clears the first one's link or
 * binds it to the second. tickAll updates every entity in the seven slot lists. applyCondition
 * reads a value chosen by an entity's props[0], compares it with props[2], and starts the script
 * id held in props[3] or props[4].
 */
public final class ItemLinker {
   static void initArrays() {
      GameState.seenItems = new boolean[28];
      GameState.smallFonts = new Font[7];
      // An icons array that already exists is kept with its fonts, and only entries 8 and 9 are
      // cleared.
      if(GameState.icons == null) {
         GameState.icons = new Font[10];
      }

      GameState.icons[8] = null;
      GameState.icons[9] = null;
      Entity.seenFlags = new boolean[7][30];
      GameState.largeFonts = new Font[28];
      GameState.labelFonts = new Font[14];
   }

   public static void linkItems(int sourceId, int targetId) {
      Entity sourceA = Entity.findEntity(sourceId, 1);
      Entity sourceB = Entity.findEntity(targetId, 1);
      // If the target lookup fails, the source is unlinked. Type 10 keeps its link in props[11]
      // and other types keep it in props[15]. Its state then goes back to 0.
      if(sourceA != null && sourceB == null) {
         if(sourceA.typeId == 10) {
            sourceA.props[11] = 0;
            EntityAi.setState(sourceA, 0);
         } else {
            sourceA.props[15] = 0;
            EntityAi.setAnimState(sourceA, 0);
         }
      }

      // Only a type 2 or type 10 source can be bound, and only to a type 21 target. The target's
      // id and its props[0] and props[1] go into slots that depend on the source's type.
      if(sourceA != null && (sourceA.typeId == 2 || sourceA.typeId == 10) && sourceB != null && sourceB.typeId == 21) {
         if(sourceA.typeId == 10) {
            sourceA.props[11] = targetId;
            sourceA.props[10] = 0;
            sourceA.props[6] = sourceB.props[0];
            sourceA.props[7] = sourceB.props[1];
         } else {
            sourceA.props[15] = targetId;
            sourceA.props[14] = 0;
            sourceA.props[10] = sourceB.props[0];
            sourceA.props[11] = sourceB.props[1];
         }

         // When the target's props[17] is 1, the source gets state 2 plus a type-specific value.
         // Otherwise it gets state 1.
         if(sourceB.props[17] == 1) {
            if(sourceA.typeId == 10) {
               sourceA.props[16] = 117;
               EntityAi.setState(sourceA, 2);
            } else {
               sourceA.props[23] = 125;
               EntityAi.setAnimState(sourceA, 2);
            }
         } else if(sourceA.typeId == 10) {
            EntityAi.setState(sourceA, 1);
         } else {
            EntityAi.setAnimState(sourceA, 1);
         }

         // The follow-up call depends on a type-specific flag: pathing setup for type 2, or
         // notifyStep for type 10.
         if(sourceA.typeId == 2 && sourceA.props[21] == 1) {
            EntityAi.initPathing(sourceA);
         } else if(sourceA.typeId == 10 && sourceA.props[14] == 1) {
            sourceA.notifyStep();
         }

      }
   }

   static void tickAll() {
      // The next link is read after update runs, so an update that changes nextEntity changes the
      // rest of the walk.
      for(int i = 0; i < 7; ++i) {
         Entity ent = Entity.entitySlots[i];

         while(ent != null) {
            ent.update();
            ent = ent.nextEntity;
         }
      }

   }

   public static void applyCondition(Entity ent) {
      int value = 0;
      int op = ent.props[1];
      int compare = ent.props[2];
      int yes = ent.props[3];
      int no = ent.props[4];
      int result = 0;
      // A selector outside 0 to 9 leaves value at 0, the same as selector 10.
      if(ent.props[0] == 0) {
         value = GameState.randomRange(0, 100);
      } else if(ent.props[0] == 1) {
         value = GameState.coins;
      } else if(ent.props[0] == 2) {
         value = GameState.stats[0];
      } else if(ent.props[0] == 3) {
         value = GameState.stats[1];
      } else if(ent.props[0] == 4) {
         value = GameState.stats[2];
      } else if(ent.props[0] == 5) {
         value = GameState.stats[3];
      } else if(ent.props[0] == 6) {
         value = GameState.stats[4];
      } else if(ent.props[0] == 7) {
         value = GameState.stats[5];
      } else if(ent.props[0] == 8) {
         value = GameState.stats[6];
      } else if(ent.props[0] == 9) {
         // For example, a maxItemType of 25 gives 25 - 19 + 1 = 7.
         value = GameState.maxItemType - 19 + 1;
      } else if(ent.props[0] == 10) {
         value = 0;
      }

      // Op 3 tests greater-than and op 2 tests less-than. Any other op leaves result at 0, so no
      // script starts.
      if(op == 0) {
         result = value == compare?yes:no;
      } else if(op == 1) {
         result = value != compare?yes:no;
      } else if(op == 3) {
         result = value > compare?yes:no;
      } else if(op == 2) {
         result = value < compare?yes:no;
      }

      if(result != 0) {
         ScriptInterpreter.activate(result);
      }

   }
}
