/*
 * Serializes the game's static state into four record stores: a fixed 449-byte profile ("VAMP23"),
 * the command and actor tables ("VAMP23OD"), three of the Unit actor lists plus a 30x10 grid
 * ("VAMP23MS"), and the string table ("VAMP23ST"). Every multi-byte value is written as a
 * big-endian 4-byte int, and each record is first sized, then filled at a running offset. The save
 * methods read the shared static fields and write back only countA to countC, forceSave, forceAll
 * and a lazily created grid. Each store is handled in its own try block, so a failure in one still
 * lets the later ones run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * All game state is held in static fields, so every instance of this canvas shares one copy of it.
 */
public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable {
   public static int currentScreen2;
   private static int[] tileIndices;
   private static int[] rowOffsets;
   private static int[] colOffsets;
   /**
    * When non-null, this array is used as the base of the profile record and is changed in place
    * by saveGameState.
    */
   private static byte[] cachedSave;
   private static boolean hasB;
   private static boolean hasExtra;
   private static Unit activeMenu;
   private static int bestTimeEasy;
   private static int bestTimeMedium;
   private static int bestTimeHard;
   private static int activeMask;
   /**
    * Null slots are skipped when saving, so the saved order is the order of the non-null entries
    * only.
    */
   static Unit[] actors;
   private static Unit[] commands;
   private static int lastCounter;
   static int pendingCount;
   /**
    * saveGameState reads rows 0 to 2 and columns 0 to 27, so the array must be at least that
    * large.
    */
   static int[][] collisionGrid;
   private static boolean hasSave;
   private static boolean hasShownHint;
   /**
    * Set during saveGameState to the number of nodes with attributes in Unit.actorLists 4, 5 and
    * 6, and written at the head of "VAMP23MS".
    */
   private static int countA;
   private static int countB;
   private static int countC;
   public static int bestScore;
   /**
    * Only the first 8 entries are persisted, at profile offsets 57 to 88.
    */
   public static int[] keyStates2;
   /**
    * Created on demand as all zeros by saveGameState, so the saved record always holds a full
    * 30x10 block.
    */
   private static int[][] grid;
   /**
    * Saved in order up to the first null entry, one record per string.
    */
   public static String[] stringTable;
   private static int comboCount2;
   private static int hitCount2;
   private static int hudState;
   private static int chainCount;
   private static boolean actionReady;
   /**
    * Together with hasSave and forceAll, this chooses between rebuilding the profile from a blank
    * 449-byte buffer and updating the existing one.
    */
   private static boolean forceSave;
   private static boolean forceAll;
   /**
    * Only indexes 0 to 6 are persisted, one byte each at profile offsets 89 to 95.
    */
   private static boolean[] levelFlags;
   public static PathFinder archive;
   private static int defaultChoice;
   public static int currentScreen;
   public static int screenId;
   private static boolean bossDefeated;
   private static boolean boostActive;
   private static int animFrame;
   private static int elapsedTicks;

   /**
    * Uses two passes over the same arrays: the first sums the byte count, and the second fills a
    * buffer of exactly that size.
    */
   private static void saveRecordTables() {
      try {
         int pos = 0;

         int size;
         // Each non-null command takes 17 bytes (four ints and a flag byte) plus 4 per attribute,
         // so a command with 3 attributes takes 29 bytes.
         for(size = 0; size < commands.length; ++size) {
            if (commands[size] != null) {
               pos += 16;
               ++pos;
               if (commands[size].attributes != null) {
                  pos += commands[size].attributes.length << 2;
               }
            }
         }

         int idx;
         // Actors have no animTime or flag, so each takes 12 bytes plus 4 per attribute.
         for(size = 0; size < actors.length; ++size) {
            if (actors[size] != null) {
               pos += 12;
               if (actors[size].attributes != null) {
                  pos += actors[size].attributes.length << 2;
               }
            }
         }

         byte[] buf2 = new byte[pos];
         pos = 0;

         for(size = 0; size < commands.length; ++size) {
            if (commands[size] != null) {
               // Writes the int high byte first; since the byte cast keeps only the low 8 bits, >>
               // and >>> give the same result here, and 0x01020304 becomes 01 02 03 04.
               buf2[pos] = (byte)(commands[size].groupId >> 24);
               buf2[pos + 1] = (byte)(commands[size].groupId >>> 16);
               buf2[pos + 2] = (byte)(commands[size].groupId >>> 8);
               buf2[pos + 3] = (byte)commands[size].groupId;
               pos += 4;
               buf2[pos] = (byte)(commands[size].posX >> 24);
               buf2[pos + 1] = (byte)(commands[size].posX >>> 16);
               buf2[pos + 2] = (byte)(commands[size].posX >>> 8);
               buf2[pos + 3] = (byte)commands[size].posX;
               pos += 4;
               buf2[pos] = (byte)(commands[size].posY >> 24);
               buf2[pos + 1] = (byte)(commands[size].posY >>> 16);
               buf2[pos + 2] = (byte)(commands[size].posY >>> 8);
               buf2[pos + 3] = (byte)commands[size].posY;
               pos += 4;
               buf2[pos] = (byte)(commands[size].animTime >> 24);
               buf2[pos + 1] = (byte)(commands[size].animTime >>> 16);
               buf2[pos + 2] = (byte)(commands[size].animTime >>> 8);
               buf2[pos + 3] = (byte)commands[size].animTime;
               pos += 4;
               buf2[pos] = (byte)(commands[size].active ? 1 : 0);
               ++pos;
               // The attribute count is not stored, so reading this record back requires knowing
               // each entry's attribute length.
               if (commands[size].attributes != null) {
                  for(idx = 0; idx < commands[size].attributes.length; pos += 4) {
                     buf2[pos] = (byte)(commands[size].attributes[idx] >> 24);
                     buf2[pos + 1] = (byte)(commands[size].attributes[idx] >>> 16);
                     buf2[pos + 2] = (byte)(commands[size].attributes[idx] >>> 8);
                     buf2[pos + 3] = (byte)commands[size].attributes[idx];
                     ++idx;
                  }
               }
            }
         }

         for(size = 0; size < actors.length; ++size) {
            if (actors[size] != null) {
               buf2[pos] = (byte)(actors[size].groupId >> 24);
               buf2[pos + 1] = (byte)(actors[size].groupId >>> 16);
               buf2[pos + 2] = (byte)(actors[size].groupId >>> 8);
               buf2[pos + 3] = (byte)actors[size].groupId;
               pos += 4;
               buf2[pos] = (byte)(actors[size].posX >> 24);
               buf2[pos + 1] = (byte)(actors[size].posX >>> 16);
               buf2[pos + 2] = (byte)(actors[size].posX >>> 8);
               buf2[pos + 3] = (byte)actors[size].posX;
               pos += 4;
               buf2[pos] = (byte)(actors[size].posY >> 24);
               buf2[pos + 1] = (byte)(actors[size].posY >>> 16);
               buf2[pos + 2] = (byte)(actors[size].posY >>> 8);
               buf2[pos + 3] = (byte)actors[size].posY;
               pos += 4;
               if (actors[size].attributes != null) {
                  for(idx = 0; idx < actors[size].attributes.length; pos += 4) {
                     buf2[pos] = (byte)(actors[size].attributes[idx] >> 24);
                     buf2[pos + 1] = (byte)(actors[size].attributes[idx] >>> 16);
                     buf2[pos + 2] = (byte)(actors[size].attributes[idx] >>> 8);
                     buf2[pos + 3] = (byte)actors[size].attributes[idx];
                     ++idx;
                  }
               }
            }
         }

         // Any exception, including one thrown by the write, is swallowed, and the method returns
         // without a result.
         writeRecord("VAMP23OD", buf2);
      } catch (Exception ex) {
      }

   }

   /**
    * Runs three independent saves in order (profile, scene lists, strings), each in its own try,
    * so an exception in one leaves the next still to run.
    */
   private static void saveGameState() {
      try {
         byte[] buf1;
         // Unless forceAll is set, or both hasSave and forceSave are, the existing profile bytes
         // are updated rather than rebuilt; if that base is null or shorter than 449 bytes, the
         // writes throw, and the catch drops the profile save.
         if ((!hasSave || !forceSave) && !forceAll) {
            if (cachedSave != null) {
               buf1 = cachedSave;
            } else {
               buf1 = readRecord("VAMP23");
            }
         } else {
            // fresh fixed-size profile record
            buf1 = new byte[449];
            // A fresh buffer goes to the else branch below, so besides the header it receives only
            // offsets 6, 8 to 11 and this screen byte; the rest stays zero.
            buf1[12] = (byte)currentScreen;
         }

         // Offsets 0, 4 and 7 are set on every path before the branch.
         buf1[0] = 1;
         buf1[4] = (byte)(hasB ? 1 : 0);
         buf1[7] = (byte)(hasShownHint ? 1 : 0);
         int idx;
         // The full profile is written only when the existing record is reused and currentScreen2
         // is 4, 14 or 35; in every other case, only the short update in the else branch runs.
         if ((!hasSave || !forceSave) && !forceAll && (currentScreen2 == 4 || currentScreen2 == 14 || currentScreen2 == 35)) {
            // Offsets used: 12 screen, 13-16 defaultChoice, 17-20 bestScore, 21 screenId, 22-49
            // seven ints, 50 levelIndex, 52-53 flags, 57-88 keys, 89-95 level flags, 96-103 Unit
            // counters, 104-112 single bytes and menu id, 113-448 collision grid.
            buf1[12] = (byte)currentScreen;
            buf1[13] = (byte)(defaultChoice >> 24);
            buf1[14] = (byte)(defaultChoice >>> 16);
            buf1[15] = (byte)(defaultChoice >>> 8);
            buf1[16] = (byte)defaultChoice;
            buf1[21] = (byte)screenId;
            // Single-byte fields keep only the low 8 bits, so a pendingCount of 300 is stored as
            // 44.
            buf1[111] = (byte)pendingCount;
            buf1[112] = (byte)lastCounter;
            buf1[52] = (byte)(boostActive ? 1 : 0);
            buf1[53] = (byte)(bossDefeated ? 1 : 0);
            buf1[6] = (byte)(actionReady ? 1 : 0);
            buf1[8] = (byte)(animFrame >> 24);
            buf1[9] = (byte)(animFrame >>> 16);
            buf1[10] = (byte)(animFrame >>> 8);
            buf1[11] = (byte)animFrame;
            buf1[104] = (byte)(hasExtra ? 1 : 0);
            buf1[105] = (byte)(Unit.altSkin ? 1 : 0);
            buf1[106] = (byte)elapsedTicks;
            if (activeMenu != null) {
               buf1[107] = (byte)(activeMenu.groupId >> 24);
               buf1[108] = (byte)(activeMenu.groupId >>> 16);
               buf1[109] = (byte)(activeMenu.groupId >>> 8);
               buf1[110] = (byte)activeMenu.groupId;
            } else {
               // Four 0xFF bytes read back as the int -1, which marks the absence of a menu.
               buf1[107] = -1;
               buf1[108] = -1;
               buf1[109] = -1;
               buf1[110] = -1;
            }

            // These flags start at 89, directly after the last key slot, which ends at 88.
            for(idx = 0; idx < 7; ++idx) {
               buf1[idx + 89] = (byte)(levelFlags[idx] ? 1 : 0);
            }

            buf1[22] = (byte)(comboCount2 >> 24);
            buf1[23] = (byte)(comboCount2 >>> 16);
            buf1[24] = (byte)(comboCount2 >>> 8);
            buf1[25] = (byte)comboCount2;
            buf1[26] = (byte)(hitCount2 >> 24);
            buf1[27] = (byte)(hitCount2 >>> 16);
            buf1[28] = (byte)(hitCount2 >>> 8);
            buf1[29] = (byte)hitCount2;
            buf1[30] = (byte)(hudState >> 24);
            buf1[31] = (byte)(hudState >>> 16);
            buf1[32] = (byte)(hudState >>> 8);
            buf1[33] = (byte)hudState;
            buf1[34] = (byte)(bestTimeEasy >> 24);
            buf1[35] = (byte)(bestTimeEasy >>> 16);
            buf1[36] = (byte)(bestTimeEasy >>> 8);
            buf1[37] = (byte)bestTimeEasy;
            buf1[38] = (byte)(bestTimeMedium >> 24);
            buf1[39] = (byte)(bestTimeMedium >>> 16);
            buf1[40] = (byte)(bestTimeMedium >>> 8);
            buf1[41] = (byte)bestTimeMedium;
            buf1[42] = (byte)(bestTimeHard >> 24);
            buf1[43] = (byte)(bestTimeHard >>> 16);
            buf1[44] = (byte)(bestTimeHard >>> 8);
            buf1[45] = (byte)bestTimeHard;
            buf1[46] = (byte)(activeMask >> 24);
            buf1[47] = (byte)(activeMask >>> 16);
            buf1[48] = (byte)(activeMask >>> 8);
            buf1[49] = (byte)activeMask;
            buf1[17] = (byte)(bestScore >> 24);
            buf1[18] = (byte)(bestScore >>> 16);
            buf1[19] = (byte)(bestScore >>> 8);
            buf1[20] = (byte)bestScore;
            buf1[96] = (byte)(Unit.activeCount >> 24);
            buf1[97] = (byte)(Unit.activeCount >>> 16);
            buf1[98] = (byte)(Unit.activeCount >>> 8);
            buf1[99] = (byte)Unit.activeCount;
            buf1[100] = (byte)(Unit.counter >> 24);
            buf1[101] = (byte)(Unit.counter >>> 16);
            buf1[102] = (byte)(Unit.counter >>> 8);
            buf1[103] = (byte)Unit.counter;
            buf1[50] = (byte)Unit.levelIndex;

            // Key i occupies offsets 57+4i to 60+4i, so key 7 ends at 88.
            for(idx = 0; idx < 8; ++idx) {
               buf1[57 + idx * 4] = (byte)(keyStates2[idx] >> 24);
               buf1[57 + idx * 4 + 1] = (byte)(keyStates2[idx] >>> 16);
               buf1[57 + idx * 4 + 2] = (byte)(keyStates2[idx] >>> 8);
               buf1[57 + idx * 4 + 3] = (byte)keyStates2[idx];
            }

            // Each of the 3 rows takes 28*4 = 112 bytes; row 2, column 27 starts at 113+224+108 =
            // 445, which fills offsets 445 to 448, the last bytes of the 449-byte record.
            for(idx = 0; idx < 3; ++idx) {
               for(int idx2 = 0; idx2 < 28; ++idx2) {
                  buf1[113 + idx * 112 + (idx2 << 2)] = (byte)(collisionGrid[idx][idx2] >> 24);
                  buf1[113 + idx * 112 + (idx2 << 2) + 1] = (byte)(collisionGrid[idx][idx2] >>> 16);
                  buf1[113 + idx * 112 + (idx2 << 2) + 2] = (byte)(collisionGrid[idx][idx2] >>> 8);
                  buf1[113 + idx * 112 + (idx2 << 2) + 3] = (byte)collisionGrid[idx][idx2];
               }
            }

            writeRecord("VAMP23", buf1);
         } else {
            // Clearing both flags makes the next call take the reuse path, unless a flag is set
            // again first.
            forceSave = false;
            forceAll = false;
            buf1[6] = (byte)(actionReady ? 1 : 0);
            buf1[8] = (byte)(animFrame >> 24);
            buf1[9] = (byte)(animFrame >>> 16);
            buf1[10] = (byte)(animFrame >>> 8);
            buf1[11] = (byte)animFrame;
            writeRecord("VAMP23", buf1);
         }
      } catch (Exception ex) {
      }

      try {
         int listCount4 = 0;
         int listCount5 = 0;
         int listCount6 = 0;
         int serial = 0;
         // The first 12 bytes hold the three node counts.
         int size = 12;

         Unit buf4;
         // Nodes in lists 4 and 5 take 12 header bytes plus their attributes; the fill loops below
         // read exactly 17 attributes per node, so the buffer size matches only when each such
         // node has 17 attributes.
         for(buf4 = Unit.actorLists[4]; buf4 != null; buf4 = buf4.next) {
            size += 4;
            size += 4;
            size += 4;
            if (buf4.attributes != null) {
               size += buf4.attributes.length << 2;
               ++listCount4;
            }
         }

         for(buf4 = Unit.actorLists[5]; buf4 != null; buf4 = buf4.next) {
            size += 4;
            size += 4;
            size += 4;
            if (buf4.attributes != null) {
               size += buf4.attributes.length << 2;
               ++listCount5;
            }
         }

         // List 6 nodes have no serial, so the header is 8 bytes; the fill loop reads exactly 4
         // attributes from each node.
         for(buf4 = Unit.actorLists[6]; buf4 != null; buf4 = buf4.next) {
            size += 4;
            size += 4;
            if (buf4.attributes != null) {
               size += buf4.attributes.length << 2;
               ++listCount6;
            }
         }

         countA = listCount4;
         countB = listCount5;
         countC = listCount6;

         // The grid always adds 30*10*4 = 1200 bytes.
         for(int row = 0; row < 30; ++row) {
            for(int col = 0; col < 10; ++col) {
               size += 4;
            }
         }

         // Space for chainCount and the trailing bossDefeated byte.
         size += 4;
         ++size;
         // With two nodes in list 4 and one each in lists 5 and 6: 12 + 3*80 + 24 + 1200 + 5 =
         // 1481 bytes.
         byte[] buf3 = new byte[size];
         int pos = 0;
         buf3[0] = (byte)(countA >> 24);
         buf3[1] = (byte)(countA >>> 16);
         buf3[2] = (byte)(countA >>> 8);
         buf3[3] = (byte)countA;
         pos += 4;
         buf3[4] = (byte)(countB >> 24);
         buf3[5] = (byte)(countB >>> 16);
         buf3[6] = (byte)(countB >>> 8);
         buf3[7] = (byte)countB;
         pos += 4;
         buf3[8] = (byte)(countC >> 24);
         buf3[9] = (byte)(countC >>> 16);
         buf3[10] = (byte)(countC >>> 8);
         buf3[11] = (byte)countC;
         pos += 4;

         for(buf4 = Unit.actorLists[4]; buf4 != null; buf4 = buf4.next) {
            buf3[pos] = (byte)(buf4.groupId >> 24);
            buf3[pos + 1] = (byte)(buf4.groupId >>> 16);
            buf3[pos + 2] = (byte)(buf4.groupId >>> 8);
            buf3[pos + 3] = (byte)buf4.groupId;
            pos += 4;
            buf3[pos] = (byte)(buf4.kind >> 24);
            buf3[pos + 1] = (byte)(buf4.kind >>> 16);
            buf3[pos + 2] = (byte)(buf4.kind >>> 8);
            buf3[pos + 3] = (byte)buf4.kind;
            pos += 4;
            // serial is not reset between lists, so list 5 numbers continue from list 4's, giving
            // 0, 1 then 2 in the example above.
            buf3[pos] = (byte)(serial >> 24);
            buf3[pos + 1] = (byte)(serial >>> 16);
            buf3[pos + 2] = (byte)(serial >>> 8);
            buf3[pos + 3] = (byte)serial;
            pos += 4;
            ++serial;

            for(int idx2 = 0; idx2 < 17; pos += 4) {
               buf3[pos] = (byte)(buf4.attributes[idx2] >> 24);
               buf3[pos + 1] = (byte)(buf4.attributes[idx2] >>> 16);
               buf3[pos + 2] = (byte)(buf4.attributes[idx2] >>> 8);
               buf3[pos + 3] = (byte)buf4.attributes[idx2];
               ++idx2;
            }
         }

         for(buf4 = Unit.actorLists[5]; buf4 != null; buf4 = buf4.next) {
            buf3[pos] = (byte)(buf4.groupId >> 24);
            buf3[pos + 1] = (byte)(buf4.groupId >>> 16);
            buf3[pos + 2] = (byte)(buf4.groupId >>> 8);
            buf3[pos + 3] = (byte)buf4.groupId;
            pos += 4;
            buf3[pos] = (byte)(buf4.kind >> 24);
            buf3[pos + 1] = (byte)(buf4.kind >>> 16);
            buf3[pos + 2] = (byte)(buf4.kind >>> 8);
            buf3[pos + 3] = (byte)buf4.kind;
            pos += 4;
            buf3[pos] = (byte)(serial >> 24);
            buf3[pos + 1] = (byte)(serial >>> 16);
            buf3[pos + 2] = (byte)(serial >>> 8);
            buf3[pos + 3] = (byte)serial;
            pos += 4;
            ++serial;

            for(int idx2 = 0; idx2 < 17; pos += 4) {
               buf3[pos] = (byte)(buf4.attributes[idx2] >> 24);
               buf3[pos + 1] = (byte)(buf4.attributes[idx2] >>> 16);
               buf3[pos + 2] = (byte)(buf4.attributes[idx2] >>> 8);
               buf3[pos + 3] = (byte)buf4.attributes[idx2];
               ++idx2;
            }
         }

         for(buf4 = Unit.actorLists[6]; buf4 != null; buf4 = buf4.next) {
            buf3[pos] = (byte)(buf4.groupId >> 24);
            buf3[pos + 1] = (byte)(buf4.groupId >>> 16);
            buf3[pos + 2] = (byte)(buf4.groupId >>> 8);
            buf3[pos + 3] = (byte)buf4.groupId;
            pos += 4;
            buf3[pos] = (byte)(buf4.kind >> 24);
            buf3[pos + 1] = (byte)(buf4.kind >>> 16);
            buf3[pos + 2] = (byte)(buf4.kind >>> 8);
            buf3[pos + 3] = (byte)buf4.kind;
            pos += 4;

            for(int idx2 = 0; idx2 < 4; pos += 4) {
               buf3[pos] = (byte)(buf4.attributes[idx2] >> 24);
               buf3[pos + 1] = (byte)(buf4.attributes[idx2] >>> 16);
               buf3[pos + 2] = (byte)(buf4.attributes[idx2] >>> 8);
               buf3[pos + 3] = (byte)buf4.attributes[idx2];
               ++idx2;
            }
         }

         // A null grid is saved as zeros and stays allocated afterwards.
         if (grid == null) {
            grid = new int[30][10];
         }

         for(int row = 0; row < 30; ++row) {
            for(int col = 0; col < 10; ++col) {
               buf3[pos] = (byte)(grid[row][col] >> 24);
               buf3[pos + 1] = (byte)(grid[row][col] >>> 16);
               buf3[pos + 2] = (byte)(grid[row][col] >>> 8);
               buf3[pos + 3] = (byte)grid[row][col];
               pos += 4;
            }
         }

         buf3[pos] = (byte)(chainCount >> 24);
         buf3[pos + 1] = (byte)(chainCount >>> 16);
         buf3[pos + 2] = (byte)(chainCount >>> 8);
         buf3[pos + 3] = (byte)chainCount;
         pos += 4;
         buf3[pos] = (byte)(bossDefeated ? 1 : 0);
         // The last byte is the bossDefeated flag, which also appears at profile offset 53.
         writeRecord("VAMP23MS", buf3);
      } catch (Exception ex) {
      }

      try {
         // With no table there is nothing to write, and the old string store is left untouched.
         if (stringTable == null) {
            return;
         }

         try {
            // The old store is deleted first so the new one holds only the current strings; a
            // failure, such as the store not existing, is ignored.
            RecordStore.deleteRecordStore("VAMP23ST");
         } catch (RecordStoreException ex) {
         }

         RecordStore buf2;
         try {
            // The true argument creates the store if it is missing; if it can't be opened, the
            // string save is skipped.
            buf2 = RecordStore.openRecordStore("VAMP23ST", true);
         } catch (RecordStoreException ex) {
            return;
         }

         int idx = 0;

         try {
            // Strings are added as records in table order, encoded with the platform default
            // charset, and the loop stops at the first null entry.
            while(idx < stringTable.length && stringTable[idx] != null) {
               byte[] buf3 = stringTable[idx].getBytes();
               buf2.addRecord(buf3, 0, buf3.length);
               ++idx;
            }
         } catch (RecordStoreException ex) {
            // A failed add ends the loop, and the close below still runs.
         }

         try {
            // The store is closed whether or not every string has been added.
            buf2.closeRecordStore();
         } catch (RecordStoreNotOpenException ex) {
         }
      } catch (RecordStoreException ex) {
      }

   }
}
