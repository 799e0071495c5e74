/*
 * Runs a staged resource loader for the game. resetLoader arms a run over the step ids in
 * activeIndices, advanceStep executes one step per call, and runPendingLoad switches to the chosen
 * stage once every step has finished. Each step id selects one job in loadStep, such as opening a
 * resource pack, reading fonts, text tables, sounds, tilesets or level scripts, creating actors,
 * requesting sprites or unloading a level. All state is shared through static fields, so a step
 * depends on earlier steps in the same list: fonts must load before the character map, and
 * tilesets before the collision map. Sprite request steps can repeat over several calls, with
 * progress kept in spriteRequestIndex and snowAmount.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas subclass whose loader state lives in static fields, so every caller shares one loading
 * run; instance is the object passed to Flags.init.
 */
public final class GameState extends Canvas implements CoordinateTable, Runnable, RegionTable {
   public static int menuSelection;
   /**
    * Ordered list of step ids; advanceStep runs activeIndices[cameraX], and resetLoader takes its
    * length as the step count.
    */
   public static int[] activeIndices;
   /**
    * Stage number that runPendingLoad hands to setStage; step 36 leaves it at 3, and it is set to
    * -1 after use.
    */
   public static int frameCounter2;
   /**
    * Index of the next step to run in activeIndices, reset to 0 by resetLoader.
    */
   public static int cameraX;
   /**
    * Number of steps in the current run; loading is complete once cameraX reaches it.
    */
   public static int cameraY;
   /**
    * Set by resetLoader and cleared by runPendingLoad, so the stage switch happens only once per
    * run.
    */
   private static boolean isGameOver;
   /**
    * Becomes true when the last step has run; advanceStep runs no more steps while it is set.
    */
   public static boolean musicOn;
   /**
    * True while sprite requests are still pending, which makes advanceStep repeat the current step
    * instead of advancing.
    */
   public static boolean isBusy;
   /**
    * Counts repeats of the current sprite request step and serves as the numerator of the progress
    * value.
    */
   public static int spriteRequestIndex;
   public static int spriteRequestCount;
   /**
    * Progress prefix such as "Step [3/12] - ", rebuilt by advanceStep and placed in front of each
    * logged step message.
    */
   private static String statusText;
   /**
    * One starting value per sprite slot, read for slots 0 to 4 by resetSpriteAnims.
    */
   private static int[] initialValues;
   private static int[][] levelTables;
   public static int[] currentMenu;
   public static int flags;
   public static int coins;
   public static int keys;
   public static int timerTicks;
   public static byte[] mapBytes;
   public static byte[] saveBuffer;
   /**
    * When set, unloading the level writes mapBytes to the VAMP23 record and clears the flag;
    * isDead and isWon trigger their own unload actions the same way.
    */
   public static boolean hasSaveKey;
   public static boolean isDead;
   public static boolean isWon;
   public static boolean isFlashing;
   private static int lineOffset;
   private static int lineExtra;
   public static short[] animFrames;
   public static int playerX;
   public static int[] attackPower;
   public static String levelName;
   static byte[] levelBytes;
   static int[] tempBytes;
   static byte[] extraBytes;
   static long[] levelLongs;
   static int cachedIdA;
   static int cachedIdB;
   static int cachedCount;
   static Actor[] levelActors;
   static Actor[] spawnedActors;
   static int dialogCount;
   static CommandExecutor[] dialogScripts;
   static short[] dialogIds;
   static Actor scriptActor;
   static Actor[] actorPool;
   static Actor playerActor;
   static Actor secondaryActor;
   public static boolean gameOver;
   private static int levelTextIndex;
   public static Image[] images;
   public static Sprite[] fontCache;
   public static Sprite[] menuStack;
   public static Sprite[] girlSprites;
   public static Sprite[] dialogs;
   public static Sprite[] panels;
   public static boolean[] buttonEnabled;
   public static boolean[] buttonPressed;
   public static boolean[] buttonHover;
   public static boolean hasBlood;
   public static Sprite2[] buttons;
   private static int effectTimer;
   public static int effectIndex;
   public static boolean flagW;
   public static boolean flagY;
   public static boolean flagZ;
   public static boolean flagAb;
   private static Sprite currentTileset;
   public static int frameMillis;
   public static int aliveCount;
   public static int characterIndex;
   private static boolean extendedIds;
   public static boolean flagAh;
   public static boolean flagAi;
   public static boolean flagAj;
   public static boolean flagAk;
   /**
    * Loading progress from 0 to 4, computed by the sprite request step.
    */
   public static int snowAmount;
   private static String[] levelScripts;
   private static String[] iconNames;
   private static String[] hintKeys;
   public static final int[] animSpeeds;
   public static final int[] animDelays;
   private static int[] animLoops;
   public static int cursorSlot;
   public static int[][] spriteTables;
   static int lastId;
   static MIDlet midlet;
   private static GameState instance;
   private static int bitBuffer;

   /**
    * Arms a new loading run: the cursor starts at step 0, the step count is the length of
    * activeIndices, and the run is marked pending so runPendingLoad acts once every step has
    * completed. activeIndices must be set before this is called.
    */
   public static void resetLoader() {
      musicOn = false;
      isGameOver = true;
      cameraX = 0;
      cameraY = activeIndices.length;
      isBusy = false;
      snowAmount = 0;
      GameStateController.setMode(1);
      statusText = "";
   }

   /**
    * Returns true only on the one call where a run is both pending and finished. It then enters
    * stage frameCounter2 and clears the pending state, so later calls return false until
    * resetLoader runs again.
    */
   public static boolean runPendingLoad() {
      if (isGameOver && musicOn) {
         setStage(frameCounter2);
         isGameOver = false;
         frameCounter2 = -1;
         if (flagZ) {
            flagZ = false;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Runs the single job for one step id; ids 141, 158 and 167 do nothing, and any other unlisted
    * id only logs a message. Exceptions thrown here are caught in advanceStep, which then updates
    * the cursor from isBusy as usual.
    */
   private static void loadStep(int step) {
      StringBuffer trace;
      (trace = new StringBuffer()).append("loadStep :::::::::");
      trace.append(step);
      if (step == 35) {
         logStep("READING JAD PARAMS");
         // compareTo gives 0 only for the exact string "1", so any other value leaves hasBlood
         // false.
         hasBlood = midlet.getAppProperty("HAS-BLOOD").compareTo("1") == 0;
      } else if (step == 40) {
         logStep("REQUESTING GAMEPLAY SPRITES");
         setEntryState(0, 0, 1, 0, 24);
         setEntryState(7, 0, 1, 0, 24);
         setEntryState(8, 0, 7, 0, 24);
         // Characters 3 and 4 request this entry with mask 2 and every other character with mask
         // 1; the entry id itself comes from animDelays for the current character.
         setEntryState(animDelays[characterIndex], 4, characterIndex != 3 && characterIndex != 4 ? 1 : 2, 0, 24);
         // Characters whose animSpeeds value is 2 need one extra entry, requested with 8 as the
         // last argument instead of 24.
         if (animSpeeds[characterIndex] == 2) {
            setEntryState(animLoops[characterIndex], 4, 1, 0, 8);
         }
      } else if (step == 23) {
         logStep("RELEASING ACTORS BUT MAIN character");
         Actor mainActor = null;
         Actor current = Actor.actorSlots[1];
         Targeting.initTables();

         // Walks the actor list starting at slot 1; if several actors have type 1, the last one
         // found becomes mainActor.
         for(; current != null; current = current.nextActor) {
            if (current.type == 1) {
               mainActor = current;
            }
         }

         // The buckets are released before the main actor is reinserted, so it is the only actor
         // this step puts back.
         SpriteQueue.releaseBuckets();
         if (mainActor != null) {
            // Marks the main actor's region and state as visited, which step 155 later uses to
            // decide which frames to load.
            Actor.visited[mainActor.regionIndex][mainActor.state[1]] = true;
         }

         mainActor.sprite = null;
         SpriteQueue.insertSorted(mainActor, 1);
         if (flagAk) {
            // Positions are stored shifted left 8 bits, so a stored value of 10 becomes 2560.
            playerActor.posX = Actor.pathCursor << 8;
            playerActor.posY = Actor.sortKeyCache << 8;
         }
      } else if (step == 160) {
         GameStateController.updateAllyPositions();
      } else if (step == 0) {
         logStep("CLOSING PACKAGE");
         resetStream();
      } else if (step == 22) {
         logStep("RELEASING ACTORS");
         SpriteQueue.releaseBuckets();
         Targeting.initTables();
         playerActor = null;
      } else if (step == 24) {
         logStep("Unload level");
         // Drops every level array and actor reference and sets the cached ids to -1, so nothing
         // from the old level is reused.
         spawnedActors = null;
         actorPool = null;
         levelActors = null;
         scriptActor = null;
         levelBytes = null;
         tempBytes = null;
         extraBytes = null;
         levelLongs = null;
         cachedIdB = -1;
         cachedIdA = -1;
         cachedCount = 0;
         // Pending saves are written during the unload, and each flag is then cleared so the next
         // unload does not write again.
         if (hasSaveKey) {
            saveRecord("VAMP23", mapBytes);
            hasSaveKey = false;
         }

         if (isDead) {
            saveRecord("VAMP23MS", saveBuffer);
            isDead = false;
         }

         if (isWon) {
            resetPointerState();
            isWon = false;
         }
      } else if (step == 21) {
         logStep("RELEASING TILESETS");

         try {
            // Any failure while releasing tiles is ignored, so the tileset reference below is
            // still cleared.
            Sprite2.releaseTiles();
         } catch (Exception ignored) {
         }

         currentTileset = null;
      } else if (step == 20) {
         logStep("RELEASING SPRITES (NON-SYSTEM)");
         resetSpriteAnims();
         resetFlags();
         clearPendingSprites();
      } else if (step == 30) {
         logStep("COMMON TEXT");
         String path;
         // Table 0 is loaded fresh, and tables 1 to 3, 32 and 33 are added from the same text
         // resource; step 157 keeps 32 and 33 when it clears level tables.
         loadStringTable(path = "/" + getLabel(levelTextIndex), 0);
         updateStringTable(path, 1);
         updateStringTable(path, 2);
         updateStringTable(path, 3);
         updateStringTable(path, 32);
         updateStringTable(path, 33);
      } else if (step == 1) {
         logStep("OPEN PACK (FONT)");
         openArchive("/3");
      } else if (step == 2) {
         logStep("OPEN PACK (MAP)");
         openArchive("/21");
      } else if (step == 6) {
         logStep("OPEN PACK (SPRITES)");
         effectTimer = 0;
         openArchive("/10");
      } else if (step == 31) {
         logStep("FONTS");
         Sprite[] fonts = fontCache;
         Sprite font;
         (font = new Sprite()).loadData(readBytesAt(1), 0);
         fonts[23] = font;
         fontCache[23].setColor(5);
         fontCache[25] = fontCache[23];
         fontCache[24] = fontCache[23];
      } else if (step == 32) {
         logStep("CHARACTER MAPPING TABLE");
         short[] charMap = (short[])readObjectAt(0);
         fontCache[23].setCharMap(charMap);
         fontCache[24].setCharMap(charMap);
         fontCache[25].setCharMap(charMap);
      } else if (step == 33) {
         logStep("LOAD SPLASH IMAGE");
         // Only the font width and height are read here, so this step needs step 31 to have run
         // first.
         lineOffset = fontCache[23].getWidth();
         lineExtra = fontCache[23].getHeight();
      } else if (step == 34) {
         openArchive("/8");
         logStep("INITIALIZE IGP");
         byte[] imageData = readBytesAt(0);
         // Entry 0 of pack /8 becomes images[1]; Flags.init is given a 320 by 240 area, and the
         // pack is closed afterwards.
         images[1] = Image.createImage(imageData, 0, imageData.length);
         Flags.init(GloftVAMP.instance, instance, 320, 240);
         resetStream();
      } else if (step == 38) {
         logStep("READING RMS");
         GameLogic.loadSettings();
      } else if (step == 37) {
         logStep("MATH TABLES");
         openArchive("/1");
         readObjectAt(0);
         readObjectAt(1);
         resetStream();
      } else if (step == 36) {
         logStep("PICKING NEXT STATE");
         // The second assignment wins, so runPendingLoad will enter stage 3.
         frameCounter2 = 5;
         frameCounter2 = 3;
      } else if (step == 39) {
         logStep("LOADING SOUNDS");
         preloadPack("/0");
         MusicPlayer.currentTrack = -1;
         MusicPlayer.streams = new ByteArrayInputStream[48];
         MusicPlayer.sampleIds = new int[48];

         // Each of the 48 sounds reopens pack /4 and reads its own entry; a sound that fails is
         // skipped, its stream slot stays null, and the others still load.
         for(int sound = 0; sound < 48; ++sound) {
            try {
               openArchive("/4");
               MusicPlayer.streams[sound] = new ByteArrayInputStream(readBytesAt(sound));
               MusicPlayer.sampleIds[sound] = bitBuffer;
               resetStream();
            } catch (Exception ignored) {
            }
         }
      } else if (step == 41) {
         logStep("LOADING TILESETS");
         resetStream();
         openArchive(iconNames[characterIndex]);
         Sprite2.initTiles();
         // Tileset data comes from entries 0 to 2 of the character's pack and is stored in the
         // panels slot chosen by animDelays for that character.
         Sprite2.loadTileset(0, readBytesAt(0), readBytesAt(1), readBytesAt(2), panels[animDelays[characterIndex]], true, 16, 0, 0);
         resetStream();
         openArchive("/21");
         // The same animDelays index selects the map entry in pack /21, and the collision map is
         // built only after both the tileset and the map data are in place.
         splitNibbles(readBytesAt(animDelays[characterIndex]));
         resetStream();
         currentTileset = panels[animDelays[characterIndex]];
         GameStateController.buildCollisionMap();
      } else if (step == 101) {
         logStep("LOADING SCRIPTS LEVEL");
         openArchive("/42");
         LevelRenderer.loadEvents(readBytesAt(0));
         resetStream();
         frameMillis = -2;
         resetStream();
         openArchive(levelScripts[aliveCount]);
         byte[] script;
         // The script bytes are kept in a local so loadLevel can use them after the hint pack has
         // been read.
         LevelRenderer.scanTriggers(script = readBytesAt(0));
         resetStream();
         if (characterIndex == -1) {
            lastId = -1;
         }

         openArchive(hintKeys[characterIndex]);
         LevelRenderer.countObjects(readBytesAt(0));
         resetStream();
         openArchive(levelScripts[aliveCount]);
         LevelRenderer.loadLevel(script);
         if (aliveCount > 20) {
            isFlashing = true;
         }

         openArchive(hintKeys[characterIndex]);
         // extendedIds is set only around loadObjects, so no other call sees it true.
         extendedIds = true;
         LevelRenderer.loadObjects(readBytesAt(0));
         extendedIds = false;
      } else if (step == 159) {
         GameStateController.resetCache();
      } else if (step == 102) {
         logStep("CREATING ENTITIES - SCRIPTING");
         // The params array is reused and changed between create calls; each actor gets the values
         // present at the time of its call.
         int[] params = new int[]{-11, -100, 0, 0, 0};
         if (animSpeeds[characterIndex] == 2) {
            Actor.create(1, params);
         }

         params[0] = -10;
         Actor.create(1, params);
         params[0] = -13;
         params[1] = -99;
         // 160 and 120 are the centre of the 320 by 240 area given to Flags.init.
         params[2] = 160;
         params[3] = 120;
         params[4] = 999;
         scriptActor = Actor.create(1, params);
         int[] secondaryParams = new int[]{25, -100, 0, 0, 0, -1, 0, 0, 0, 0};
         secondaryActor = Actor.create(2, secondaryParams);
         LevelRenderer.create();
      } else if (step == 143) {
         // The buttons array is created once and kept across runs; only the listed slots are
         // replaced.
         if (buttons == null) {
            buttons = new Sprite2[45];
         }

         buttons[1] = new Sprite2(fontCache[11], 160, 120);
         buttons[2] = new Sprite2(fontCache[11], 0, 0);
         buttons[4] = new Sprite2(fontCache[11], 160, 120);
         buttons[5] = new Sprite2(fontCache[11], 160, 120);
         buttons[6] = new Sprite2(fontCache[11], 160, 120);
         buttons[7] = new Sprite2(fontCache[11], 160, 120);
         buttons[8] = new Sprite2(fontCache[11], 160, 120);
         buttons[5] = new Sprite2(fontCache[11], 160, 120);
         buttons[9] = new Sprite2(fontCache[13], 0, 0);
         buttons[17] = new Sprite2(fontCache[13], 0, 0);
         buttons[23] = new Sprite2(fontCache[13], 0, 0);
         buttons[24] = new Sprite2(fontCache[7], 0, 0);
         buttons[26] = new Sprite2(fontCache[13], 0, 0);
         buttons[26].setAnim(24, 1);
         Sprite2 badge;
         (badge = buttons[26]).animFrame = 285;
         badge.animSpeed = 205;
      } else if (step == 144) {
         if (!gameOver) {
            logStep("LEVEL TEXT --");
            String path;
            // For example, aliveCount 29 gives stageTextOffset 9, and the extra call below loads
            // table 10 as well.
            updateStringTable(path = "/" + getLabel(levelTextIndex), stageTextOffset());
            if (aliveCount == 29) {
               updateStringTable(path, 4 + (aliveCount + 1 - 19 - 5));
            }
         }
      } else if (step == 155) {
         // Only frames whose region and state were marked visited are loaded: up to six for sprite
         // 0, three for sprite 1 and frame 0 alone for sprite 3.
         if (girlSprites[0] != null) {
            openArchive("/GIRL_MM");

            for(int frame = 0; frame < 6; ++frame) {
               if (Actor.visited[0][frame]) {
                  girlSprites[0].loadFrame(frame, readBytesAt(frame));
               }
            }
         }

         if (girlSprites[1] != null) {
            openArchive("/BOY_MM");

            for(int frame = 0; frame < 3; ++frame) {
               if (Actor.visited[1][frame]) {
                  girlSprites[1].loadFrame(frame, readBytesAt(frame));
               }
            }
         }

         if (girlSprites[3] != null) {
            openArchive("/DEMON_MM");

            for(int frame = 0; frame < 1; ++frame) {
               if (Actor.visited[3][0]) {
                  girlSprites[3].loadFrame(0, readBytesAt(0));
               }
            }
         }

         resetStream();
      } else if (step == 156) {
         resetStream();
         openArchive("/DIA");
         int[] tables = new int[dialogCount];

         for(int entry = 0; entry < dialogCount; ++entry) {
            dialogScripts[entry].setIndex(dialogIds[entry]);
            dialogScripts[entry].setOffset(0);
            // Every entry gets the same table id, playerX divided by 256, so a playerX of 1280
            // asks for table 5.
            tables[entry] = playerX / 256;
         }

         String path = "/" + getLabel(levelTextIndex);

         for(int entry = 0; entry < dialogCount; ++entry) {
            // A table that is already present is not reloaded.
            if (!hasEntry(tables[entry])) {
               updateStringTable(path, tables[entry]);
            }
         }

         attackPower = new int[5];
      } else if (step == 157) {
         dialogScripts = null;
         dialogIds = null;

         for(int table = 4; table < 64; ++table) {
            // Tables 4 to 63 are cleared except the common tables 32 and 33, and the current stage
            // table is kept only while gameOver is set.
            if (hasEntry(table) && table != 32 && table != 33 && (stageTextOffset() != table || !gameOver)) {
               clearEntry(table);
            }
         }
      } else if (step == 163) {
         openArchive("/OBJ_SPRITES_MM");

         for(int object = 0; object < 28; ++object) {
            if (menuStack[object] != null) {
               // Each object owns two consecutive entries, so object 3 reads entries 6 and 7.
               menuStack[object].loadFrame(0, readBytesAt(object << 1));
               menuStack[object].loadFrame(1, readBytesAt((object << 1) + 1));
            }
         }

         resetStream();
         resetStream();
      } else if (step == 164) {
         cursorSlot = 0;
         if (spriteTables != null) {
            for(int table = 0; table < 20; ++table) {
               spriteTables[table] = null;
            }

            spriteTables = null;
         }
      } else if (step == 161) {
         buttonEnabled = new boolean[28];
         buttonPressed = new boolean[7];
         (buttonHover = new boolean[10])[0] = true;
         buttonHover[1] = true;
         buttonHover[3] = true;
         buttonHover[4] = true;
         buttonHover[5] = true;
         buttonHover[6] = true;
         buttonHover[7] = true;
      } else if (step == 162) {
         int entry = 0;

         int bits;
         for(bits = 0; entry < 28; ++entry) {
            if (buttonEnabled[entry]) {
               // The mask is (1 << bits) - 1: entry 7 requests 63, entries 5, 6, 13, 17 and 20
               // request 3, and every other enabled entry requests 1.
               if (entry == 7) {
                  bits = 6;
               } else if (entry != 6 && entry != 5 && entry != 13 && entry != 20 && entry != 17) {
                  bits = 1;
               } else {
                  bits = 2;
               }

               setEntryState(entry, 1, (1 << bits) - 1, 0, 24);
            }
         }

         for(bits = 0; bits < 7; ++bits) {
            if (buttonPressed[bits]) {
               setEntryState(bits, 2, 1, 0, 24);
            }
         }

         // Entries 0 to 7 are all marked here; entry 9 is marked only for aliveCount 26, and entry
         // 8 keeps its earlier value.
         for(bits = 0; bits < 8; ++bits) {
            buttonHover[bits] = true;
         }

         if (aliveCount == 26) {
            buttonHover[9] = true;
         }

         for(bits = 0; bits < 10; ++bits) {
            // Only hovered entries whose dialog sprite is still missing get a request, with 0
            // instead of 24 as the last argument.
            if (buttonHover[bits] && dialogs[bits] == null) {
               setEntryState(bits, 3, 1, 0, 0);
            }
         }
      } else if (step == 140) {
         // The first call of this step resets the sprite slots and counts the requests; later
         // repeats only log progress.
         if (!isBusy) {
            resetSpriteAnims();
            isBusy = true;
            spriteRequestCount = MenuScreen.countActiveFlags();
            logStep("[0/" + spriteRequestCount + "] - EXECUTE SPRITE REQUESTS");
         } else {
            logStep("EXECUTE SPRITE REQUESTS");
         }

         // While requests remain, progress is the index times 4 divided by the count, so index 3
         // of 6 gives 2. Once none remain it is 4 and isBusy drops, which lets advanceStep move
         // on.
         snowAmount = (isBusy = hasPendingSprites()) ? (spriteRequestIndex << 2) / spriteRequestCount : 4;
      } else if (step == 166) {
         // Repeats two of the requests that step 40 makes, for entries 0 and 8.
         setEntryState(0, 0, 1, 0, 24);
         setEntryState(8, 0, 7, 0, 24);
      } else if (step == 142) {
         flagAb = false;
         effectIndex = 0;
         animFrames = new short[1000];
         Actor.updateAll();
         flagW = false;
         flagAk = false;
         flagY = false;
         // With flagAj set, settings are reloaded and the player is rebuilt from saved data.
         // flagAh, or a spriteId of -1, ends the step early and leaves the rest of the player
         // setup undone.
         if (flagAj) {
            GameLogic.loadSettings();
            if (flagAh) {
               return;
            }

            playerActor.posX = Actor.pathCursor << 8;
            playerActor.posY = Actor.sortKeyCache << 8;
            if (!flagAi) {
               GameLogic.loadObjectData();
            }

            if (Actor.spriteId == -1) {
               return;
            }

            playerActor.regionIndex = Actor.spriteId;
            // The new sprite uses the girlSprites entry selected by the saved region index and
            // starts at the actor's screen position.
            playerActor.sprite = new Sprite2(girlSprites[playerActor.regionIndex], playerActor.screenX, playerActor.screenY);
            SpriteQueue.updateInputState(playerActor);
            playerActor.sprite.setAnim(Actor.animTable[playerActor.frameKind][playerActor.facing], -1);
            playerActor.subType = playerActor.state[2];
         }
      } else if (step != 141 && step != 158 && step != 167) {
         logStep("UNKNOWN!!!");
      }

   }

   public static void advanceStep() {
      // The prefix is built before the step runs, so it shows the cursor of the step about to
      // execute.
      statusText = "Step [" + cameraX + "/" + cameraY + "] - ";
      if (isBusy) {
         statusText = statusText + "[" + spriteRequestIndex + "/" + spriteRequestCount + "] - ";
      }

      try {
         if (!musicOn) {
            // Any exception from the step is swallowed, so one failing step cannot stop the
            // loading run.
            loadStep(activeIndices[cameraX]);
         }
      } catch (Exception ignored) {
      }

      if (!musicOn) {
         // While isBusy is set the cursor stays on the same step, so the next call repeats it with
         // a higher request index.
         if (isBusy) {
            ++spriteRequestIndex;
         } else {
            ++cameraX;
            spriteRequestIndex = 0;
            // Reaching the step count marks loading as complete, which is what runPendingLoad
            // waits for.
            if (cameraX >= cameraY) {
               musicOn = true;
            }
         }
      }

   }

   /**
    * Prefixes the message with the current progress text from statusText.
    */
   private static void logStep(String message) {
      StringBuffer line;
      (line = new StringBuffer()).append(statusText);
      line.append(message);
   }

   /**
    * The regions argument is not passed on; a mask of 1 is always used, so at most region 0 is
    * added.
    */
   public static Sprite buildSprite(int resource, int regions, boolean addRegions, boolean build) {
      return buildSpriteInternal(resource, 1, addRegions, build, false);
   }

   /**
    * Loads sprite data from the given pack entry and adds one region per set bit of the mask when
    * addRegions is true. It builds the sprite only when both addRegions and build are set.
    */
   private static Sprite buildSpriteInternal(int resource, int regions, boolean addRegions, boolean build, boolean unused) {
      Sprite sprite;
      (sprite = new Sprite()).loadData(readBytesAt(resource), 0);

      // The loop ends once no higher bits remain, so a mask of 5 adds regions 0 and 2.
      for(int bit = 0; regions >> bit != 0; ++bit) {
         if ((regions >> bit & 1) != 0 && addRegions) {
            sprite.addRegion(bit, 0, -1, -1);
         }
      }

      if (addRegions && build) {
         sprite.build();
      }

      return sprite;
   }

   /**
    * Maps the stage number in aliveCount to a text table, with some stages sharing a table: 19
    * gives 4, 20 and 21 give 5, 22 gives 6, 23 and 24 give 7, 25 to 27 give 8, 28 and 29 give 9,
    * and 30 gives 10. Any stage outside 19 to 30 gives 0.
    */
   private static int stageTextOffset() {
      if (aliveCount != 19 && aliveCount != 20) {
         if (aliveCount != 21 && aliveCount != 22 && aliveCount != 23) {
            if (aliveCount != 24 && aliveCount != 25) {
               if (aliveCount == 26) {
                  return 4 + (aliveCount - 19 - 3);
               } else if (aliveCount != 27 && aliveCount != 28) {
                  return aliveCount != 29 && aliveCount != 30 ? 0 : 4 + (aliveCount - 19 - 5);
               } else {
                  return 4 + (aliveCount - 19 - 4);
               }
            } else {
               return 4 + (aliveCount - 19 - 2);
            }
         } else {
            return 4 + (aliveCount - 19 - 1);
         }
      } else {
         return 4 + (aliveCount - 19);
      }
   }

   /**
    * Resets all five sprite slots and restores each slot's starting value from initialValues.
    */
   private static void resetSpriteAnims() {
      for(int slot = 0; slot < 5; ++slot) {
         Sprite.resetSlot(slot);
         Sprite.setSlotValue(slot, initialValues[slot]);
      }

   }

   // Refreshes pending entries of each slot until one stalls; true if an entry is still pending.
   private static boolean hasPendingSprites() {
      for(int slot = 0; slot < 5; ++slot) {
         int index = findPendingIndex(0, slot);
         boolean done = index == -1;

         // Refreshes entries in order; when refreshEntry returns false the scan stops, but only
         // after looking for a later pending entry.
         while(!done) {
            boolean stalled = !refreshEntry(index, slot);
            index = findPendingIndex(index + 1, slot);
            done = stalled || index == -1;
         }

         // A non-negative index means the slot stopped with a later entry still pending, so the
         // method returns at once and higher slots are not refreshed on this call.
         if (index >= 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Refreshes every pending entry in all five slots, whether or not each refresh succeeds.
    */
   private static void clearPendingSprites() {
      for(int slot = 0; slot < 5; ++slot) {
         int index;
         // The search resumes at the same index, so the loop ends only once refreshEntry leaves
         // that entry no longer pending.
         for(index = findPendingIndex(0, slot); index != -1; index = findPendingIndex(index, slot)) {
            refreshEntry(index, slot);
         }
      }

   }
}
