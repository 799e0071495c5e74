public final class GameStateController {
  /**
   * Mode 0 tolerates a null player actor. Modes 2, 3 and 4 dereference it unchecked, and modes 1
   * and 5 leave any existing focus in place.
   */
  static void setMode(int mode) {
    Game.mode = mode;
    if (Game.mode == 0) {
      if (Game.cameraTarget != null) Actor.releaseFocus();
      Game.currentActor = null;
      Game.previousActor = null;
      Game.cameraMode = 0;
      if (Game.playerActor != null) Game.playerActor.hidden = true;
    } else if (Game.mode == 1) {
      Game.stageIndex = 0;
      Game.altPalette = false;
      Game.blink = false;
      Game.currentActor = null;
      Game.previousActor = null;
      Game.cameraMode = 0;
    } else if (Game.mode == 2) {
      Actor.releaseFocus();
      Animation spr;
      (spr = Game.uiSprites[3]).x = 160;
      spr.y = 120;
      Animation spr1;
      (spr1 = Game.uiSprites[4]).x = 160;
      spr1.y = 120;
      Animation spr2;
      (spr2 = Game.uiSprites[5]).x = 160;
      spr2.y = 120;
      Game.stageIndex = 1;
      Game.blink = false;
      Game.altPalette = false;
      Game.playerActor.hidden = false;
    } else if (Game.mode == 3) {
      Actor.releaseFocus();
      Animation spr;
      (spr = Game.uiSprites[3]).x = 160;
      spr.y = 120;
      Animation spr1;
      (spr1 = Game.uiSprites[4]).x = 160;
      spr1.y = 120;
      Game.cameraMode = 0;
      Game.stageIndex = 1;
      Game.blink = false;
      Game.altPalette = false;
      Game.playerActor.hidden = true;
    } else if (Game.mode == 4) {
      Actor.releaseFocus();
      Animation spr;
      (spr = Game.uiSprites[6]).x = 160;
      spr.y = 120;
      Animation spr1;
      (spr1 = Game.uiSprites[7]).x = 160;
      spr1.y = 120;
      Game.currentActor = null;
      Game.previousActor = null;
      Game.cameraMode = 0;
      Game.stageIndex = 2;
      Game.blink = false;
      Game.altPalette = true;
      Game.playerActor.hidden = true;
    } else if (Game.mode == 5) {
      Animation spr;
      (spr = Game.uiSprites[6]).x = 160;
      spr.y = 120;
      Animation spr1;
      (spr1 = Game.uiSprites[7]).x = 160;
      spr1.y = 120;
      Game.currentActor = null;
      Game.previousActor = null;
      Game.cameraMode = 0;
      Game.stageIndex = 2;
      Game.blink = false;
      Game.altPalette = true;
    }

    if (Game.mode != 0) {
      // Bar geometry is re-read on every non-zero mode change. For stageIndex 2 it comes from
      // stageTable[34], [35] and [36]. Mode 0 keeps the previous values.
      Game.barX = Game.stageTable[17 * Game.stageIndex];
      Game.barY = Game.stageTable[17 * Game.stageIndex + 1];
      Game.barScale = Game.stageTable[17 * Game.stageIndex + 2];
      Game.blinkTimer = Game.randomInRange(3000, 5000);
    }
  }

  public static void clearScreen() {
    Game.gfx.setColor(0);
    Game.fillRect(Game.gfx, 0, 0, 320, 240);
  }

  /**
   * The full 320x240 area is filled, then a 50-pixel band is drawn across the top. Out-of-range
   * message ids draw nothing.
   */
  public static void drawHeader(String text) {
    if (Game.messageId >= 7 || Game.messageId < -1) {
      return;
    }
    Game.clipTo(Game.gfx, 0, 0, 320, 240);
    Game.gfx.setColor(15520197);
    Game.fillRect(Game.gfx, 0, 0, 320, 240);
    Game.gfx.setColor(3872801);
    Game.fillRect(Game.gfx, 0, 0, 320, 50);
    if (text != null) {
      Draw.drawText(25, 4, text, 160, 20, 3);
    }
  }

  /**
   * Tile types become flag bits: 1 and 16 go into the collision map, 8 into the flag map, and 9
   * carries both 1 and 8. Unlisted types give 0.
   */
  private static byte mapTileFlags(int tile) {
    if (tile == 0) return 0;
    if (tile == 12 || tile == 13) return 1;
    if (tile == 8) return 9;
    if (tile == 4 || tile == 5) return 8;
    if (tile == 2) return 16;
    return 0;
  }

  /**
   * Every call stalls the calling thread for 100 ms, so two calls in one frame cost 200 ms.
   */
  public static void showScreen(int screen) {
    try {
      Thread.sleep(100L);
    } catch (Exception e) {
    }

    // pendingTransition is cleared after applyScreen, so applyScreen still sees any transition
    // queued earlier.
    Game.applyScreen(screen);
    Game.pendingTransition = false;
  }

  /**
   * The target check runs before the finished check, so a changed key restarts the animation
   * instead of ending phase 1. The sprite is ticked on every call.
   */
  static void updatePhase(int key) {
    if (Game.phase == 3 && Game.uiSprites[1].isFinished()) {
      Game.phase = 2;
      Game.uiSprites[1].play(Game.phaseTable[Game.phase][key], 1);
    } else if (Game.phase == 1 && Game.uiSprites[1].target != Game.phaseTable[Game.phase][key]) {
      Game.uiSprites[1].play(Game.phaseTable[Game.phase][key], 1);
    } else if (Game.phase == 1 && Game.uiSprites[1].isFinished()) {
      Game.phase = 0;
      Game.statusText = null;
      Game.pathIndex = -1;
      Game.pathBuffer = null;
      if (Game.menuOpen == 1) {
        Game.startMenu(Game.menuKind);
        Game.menuBusy = false;
      }
    } else if (Game.menuOpen == 1 && (Game.menuLevel != 1 || Game.menuBusy) && (Game.isAnyKey() || Game.isKeyDown(5) || Game.isKeyDown(11))) {
      Game.inputLatched = false;
      showScreen(19);
      if (Game.itemIndex != Game.itemCount - 1) {
        showScreen(19);
        Game.itemIndex++;
      } else if (Game.phase == 2) {
        Game.phase = 1;
      }
    }

    Game.uiSprites[1].tick(Game.frameDelta);
  }

  /**
   * Only column 0 of each track is reset to -1, which updateTrackPositions treats as inactive. The
   * other 27 columns keep old values until rewritten.
   */
  public static void resetTracks() {
    if (Game.trackSlots == null) {
      Game.trackSlots = new int[3][28];
    }

    for (int track = 0; track < 3; track++) {
      Game.trackSlots[track][0] = -1;
    }

    Game.trackHead = 0;
    Game.trackTarget = -1;
  }

  /**
   * Map arrays get (width+1)*(height+1) bytes but cells are stored at y*width + x; width 20, cell
   * (3,2) lands at 43.
   */
  public static void buildCollisionMap() {
    int width = Animation.layerDims[0][2];
    int height = Animation.layerDims[0][3];
    Game.collisionMap = new byte[(height + 1) * (width + 1)];
    Game.flagMap = new byte[(height + 1) * (width + 1)];

    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        int tile;
        // Layer-0 tiles of 255 or more are empty. Other tiles map through tileTypes and
        // mapTileFlags.
        if ((tile = Animation.tileAt(0, x, y)) >= 255) {
          Game.collisionMap[y * width + x] = 0;
        } else {
          Game.collisionMap[y * width + x] = tile < 65535 ? mapTileFlags(Game.tileTypes[tile]) : 0;
        }

        // A second layer is merged only on levels of type 2. Its bits 1 and 16 are OR'd into
        // collisionMap and bit 8 into flagMap, so it can add flags but never clear layer-0 ones.
        if (Game.levelTypes[Game.levelIndex] == 2 && (tile = Animation.tileAt(1, x, y)) < 255) {
          if (tile >= 65535) {
            Game.collisionMap[y * width + x] = 0;
            Game.flagMap[y * width + x] = 0;
            continue;
          }

          byte flags;
          if ((flags = mapTileFlags(((byte[]) null)[tile])) == 1 || flags == 9) {
            Game.collisionMap[y * width + x] = (byte)(Game.collisionMap[y * width + x] | 1);
          }

          if (flags == 8 || flags == 9) {
            Game.flagMap[y * width + x] = (byte)(Game.flagMap[y * width + x] | 8);
          }

          if (flags == 16) {
            Game.collisionMap[y * width + x] = (byte)(Game.collisionMap[y * width + x] | 16);
          }
        }
      }
    }

    // Published only after every cell is written, so readers of activeCollision never see a
    // half-built map.
    Game.activeCollision = Game.collisionMap;
  }

  /**
   * Slot columns: 0 x, 1 y, 2 name id (-1 = unused), 3 state (0 hidden, 1 closing, 2 open, 3
   * opening), 4 full width, 5 current width, 6 name mode. Column 6 is not reset here. Out-of-range
   * slots or null slots are ignored.
   */
  private static void resetSlot(int slot) {
    if (Game.slots != null && slot >= 0 && slot < 5) {
      Game.slots[slot][3] = 0;
      Game.slots[slot][0] = -1;
      Game.slots[slot][1] = -1;
      Game.slots[slot][2] = -1;
      Game.slots[slot][4] = -1;
      Game.slots[slot][5] = 0;
    }
  }

  public static void queueScreen(int screen, boolean fadeOut) {
    try {
      Thread.sleep(100L);
    } catch (Exception e) {
    }

    // The transition fields are set before applyScreen so it runs with this request already in
    // place.
    Game.fadeOut = fadeOut;
    Game.pendingTransition = true;
    Game.nextScreen = screen;
    Game.transitionDone = false;
    Game.applyScreen(screen);
  }

  /**
   * Negative keys and unlisted codes give 15. Keys 0-17 give 1, 23 gives 2, the six listed codes
   * give 3, and 24 gives 4.
   */
  public static int classifyKey(int key) {
    if (key < 0) return 15;
    if (key != 0 && key != 1 && key != 2 && key != 3 && key != 4 && key != 5 && key != 6 && key != 7 && key != 8 && key != 9 && key != 10 && key != 11 && key != 12 && key != 13 && key != 14 && key != 15 && key != 16 && key != 17) {
      if (key == 23) return 2;
      if (key == 44 || key == 27 || key == 29 || key == 45 || key == 25 || key == 35) return 3;
      return key == 24 ? 4 : 15;
    } else {
      return 1;
    }
  }

  /**
   * Panel states: 0 shows the status line, 1 waits out delay1 then delay2 before choices appear, 2
   * shows the choices, 3 waits out the delays before going back to 0. delay1 is always spent
   * before delay2 starts counting.
   */
  static void updateDialog() {
    int prevState = Game.panelState;
    int prevCursor = Game.cursor;
    // The countdown runs only while selecting. It is clamped to 0 and queues screen 16 once, on
    // the frame it reaches zero.
    if (Game.countdown > 0 && Game.selecting && (Game.countdown -= Game.frameDelta) <= 0) {
      Game.countdown = 0;
      queueScreen(16, false);
    }

    if (Game.hintTimer > 0) {
      Game.redraw = true;
      Game.hintTimer--;
    }

    int picked = -1;
    if (Game.panelState == 0) {
      if (Game.isAnyKey() && (Game.countdown <= 0 || !Game.selecting)) {
        picked = 0;
        Game.canPick = false;
      }
    } else if (Game.panelState == 2 && (picked = Game.getSelectedIndex(false)) >= 0 && picked < Game.navigator.nodeCount()) {
      Game.cursor = picked;
      int textId;
      // Text ids resolve like this: -1 gives the literal "Error", anything below -1 indexes
      // fixedStrings by its negation (-3 gives fixedStrings[3]), and 0 or above goes through
      // getText. The same expression repeats wherever an id becomes a string.
      Game.currentText = (textId = Game.textIds[Game.order[picked]]) == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId));
    }

    if (Game.skipPrompt || Game.selecting) {
      Game.altFlag = 0;
    }

    // Navigation keys are handled when nothing was picked and keys 5 and 11 are up, and also
    // during the first 400 ms of a state, when a pick is ignored.
    if (picked < 0 && !Game.isKeyDown(5) && !Game.isKeyDown(11) || Game.introTimer < 400) {
      if (!Game.skipPrompt && (Game.isKeyDown(3) || Game.isKeyDown(10))) {
        if (Game.panelState == 2) {
          Game.panelState = 3;
        }
      } else if (Game.cursor > 0 && (Game.isKeyDown(1) || Game.isKeyDown(8))) {
        if (Game.panelState == 2) {
          showScreen(19);
          Game.cursor--;
          Game.navigator.focus(Game.order[Game.cursor]);
          if (Game.scrollable) {
            int textId;
            String line = (textId = Game.textIds[Game.order[Game.cursor]]) == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId));
            line = TextUtil.wrapText(Game.textSprites[23], line, 280);
            Game.textSprites[23].setText(line, null);
            Game.panelTargetY += Sprite.lineHeight + 9;
            Game.scrollProgress = 0;
            if (Game.panelTargetY > 173) {
              Game.panelTargetY = 173;
            }
          }
        }
      } else if (Game.cursor < Game.navigator.nodeCount() - 1 && (Game.isKeyDown(2) || Game.isKeyDown(14)) && Game.panelState == 2) {
        showScreen(19);
        Game.cursor++;
        Game.navigator.focus(Game.order[Game.cursor]);
        if (Game.scrollable) {
          int textId;
          // Scrolling down moves by the height of the row just left (cursor-1). Scrolling up
          // measures the row newly selected. Each height is taken from Sprite.lineHeight after
          // setText has laid out that row.
          String line = (textId = Game.textIds[Game.order[Game.cursor - 1]]) == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId));
          line = TextUtil.wrapText(Game.textSprites[23], line, 280);
          Game.textSprites[23].setText(line, null);
          Game.panelTargetY -= Sprite.lineHeight + 9;
          Game.scrollProgress = 0;
          // Scrolling down stops once the list bottom would rise above 290. With textWidth 150 and
          // target 130, 130+150 = 280, so the target is raised by 10 to 140.
          if (Game.panelTargetY + Game.textWidth < 290) {
            Game.panelTargetY += 290 - (Game.panelTargetY + Game.textWidth);
          }
        }
      }
    } else {
      // Reference comparison: the same String object as the newest history entry is not pushed
      // again, even on a new key press.
      if (Game.currentText != Game.recentTexts[0] && Game.isAnyKey()) {
        showScreen(19);
        if (Game.skipPrompt) {
          Game.altFlag = 0;
        }

        String text = Game.currentText;
        int value = Game.navigator.queryValue(23, 0);
        int fresh = Game.altFlag != 0 && Game.panelState != 2 ? 0 : 1;
        // Under a skip prompt in state 2, entry 0 is overwritten in place, and recentInfo[0] keeps
        // the values of the text it replaces.
        boolean replaceLast = Game.skipPrompt && Game.panelState == 2;
        if (replaceLast) {
          Game.recentTexts[0] = text;
        } else {
          // push the text to the front of the history, keeping at most ten entries
          String[] texts = new String[10];
          int[][] info = new int[10][2];
          texts[0] = text;
          // Info column 0 stores 0 for value 99, keeps -999, and stores 1 for anything else.
          // Column 1 stores 1 unless altFlag was set outside state 2.
          info[0][0] = value == 99 ? 0 : (value != -999 ? 1 : -999);
          info[0][1] = fresh != 0 ? 1 : 0;

          // Copying stops at the first null, so history entries are contiguous from index 0 and
          // the eleventh-newest is dropped.
          for (int k = 0; k < 9 && Game.recentTexts[k] != null; k++) {
            texts[k + 1] = Game.recentTexts[k];
            info[k + 1][0] = Game.recentInfo[k][0];
            info[k + 1][1] = Game.recentInfo[k][1];
          }

          Game.recentTexts = texts;
          Game.recentInfo = info;
        }

        if (picked > 0) {
          Game.delay1 = 1000;
        }
      }

      if (Game.panelState == 0) {
        Game.delay2 = Game.skipPrompt ? 0 : 500;
        Game.panelState = 3;
        if (Game.navigator.nodeCount() > 0) {
          Game.panelState = 1;
        }
      } else if (Game.inputLatched && Game.panelState == 2) {
        int[] scores;
        // A negative score for the chosen option counts as a failure. Otherwise any option scoring
        // higher counts as a win and ends the scan. Reaching the last option with nothing higher
        // gives the bonus result. A chosen score of 0 leaves an empty message.
        if ((scores = Game.navigator.getTable(7))[Game.order[Game.cursor]] < 0) {
          showScreen(18);
          Game.failCount++;
          int textId;
          Game.messageText = (textId = Game.randomInRange(425, 427)) == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId));
        } else {
          int count = Game.navigator.nodeCount();

          for (int k = 0; k < count; k++) {
            String result;
            if (scores[Game.order[Game.cursor]] == 0) {
              result = "";
            } else {
              if (scores[k] > scores[Game.order[Game.cursor]]) {
                showScreen(28);
                Game.winCount++;
                int textId;
                Game.messageText = (textId = Game.randomInRange(423, 424)) == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId));
                break;
              }
              if (k != count - 1) {
                continue;
              }

              showScreen(28);
              Game.bonusCount++;
              int textId;
              result = (textId = Game.randomInRange(428, 431)) == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId));
            }
            Game.messageText = result;
          }
        }

        Game.messageTimer = 0;
        Game.delay2 = 500;
        Game.panelState = 3;
        Game.skipPrompt = false;
        Game.navigator.select(Game.order[Game.cursor]);
        ChoiceEvents.onChoiceMade();
      }

      Game.inputLatched = false;
    }

    if (Game.panelState == 0) {
      if ((Game.introTimer += Game.frameDelta) > 400) {
        Game.introTimer = 400;
        Game.savedValue = Game.navigator.queryValue(23, 0);
      }

      Game.uiSprites[2].tick(Game.frameDelta);
      if ((Game.panelTimer -= Game.frameDelta) < 0) {
        Game.panelTimer = 0;
      }
    } else if (Game.panelState == 1) {
      if (Game.delay1 > 0) {
        Game.delay1 -= Game.frameDelta;
      } else if (Game.delay2 > 0) {
        Game.delay2 -= Game.frameDelta;
      } else {
        Game.panelState = 2;
        Game.panelTimer = 2000;
        Game.panelTargetY = 173;
        Game.panelY = 173;
        Game.stepDone = false;
        Game.cursor = 0;
        Game.introTimer = 0;
      }
    } else if (Game.panelState == 2) {
      if ((Game.introTimer += Game.frameDelta) > 400) {
        Game.introTimer = 400;
        Game.savedValue = Game.navigator.queryValue(23, 0);
      }

      Game.uiSprites[2].tick(Game.frameDelta);
      if ((Game.panelTimer -= Game.frameDelta) < 0) {
        Game.panelTimer = 0;
      }

      Hud.updateMotion(120, 0, 105, true);
      if (Game.scrollable && Game.panelY != Game.panelTargetY) {
        if ((Game.scrollProgress += Game.frameDelta) > 1000) {
          Game.scrollProgress = 1000;
        }

        int direction = Game.panelTargetY - Game.panelY < 0 ? -1 : 1;
        // Eases panelY toward panelTargetY in 8.8 fixed point. scrollProgress 500 and a gap of 40
        // give (128 * 40) >> 8 = 20 pixels. A zero result still moves 1 pixel, and a move that
        // overshoots snaps onto the target.
        int delta = ((Game.scrollProgress << 8) / 1000 * (Game.panelTargetY - Game.panelY) + (Game.frameFraction >> 1)) >> 8;
        Game.panelY += delta != 0 ? delta : direction;
        if (direction != (Game.panelTargetY - Game.panelY < 0 ? -1 : 1)) {
          Game.panelY = Game.panelTargetY;
        }
      }
    } else if (Game.panelState == 3) {
      if (Game.delay1 > 0) {
        Game.delay1 -= Game.frameDelta;
      } else if (Game.delay2 > 0) {
        Game.delay2 -= Game.frameDelta;
      } else {
        Game.panelState = 0;
        Game.panelTimer = 2000;
        Game.stepDone = false;
        Game.introTimer = 0;
      }
    }

    // The navigator advances once per state entry: stepDone is cleared on each state change and
    // set after this block. Exiting forces a step every frame.
    if (!Game.stepDone || Game.exiting) {
      boolean advanced = Game.navigator.step();
      if (!Game.exiting && (advanced || Game.navigator.nodeCount() > 0)) {
        if (Game.panelState == 0 || Game.panelState == 3) {
          if (!advanced) {
            Game.navigator.restart();
          }

          int textId;
          Game.currentText = Game.statusText = (textId = Game.navigator.currentEntry()) == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId));
        } else if (Game.panelState == 2 || Game.panelState == 1) {
          // Display order is reset to identity each time choices are built, so the cursor indexes
          // the navigator's own node order.
          Game.textIds = Game.navigator.getTable(4);
          int count;
          if ((count = Game.navigator.nodeCount()) > 0) {
            for (int k = 0; k < count; k++) {
              Game.order[k] = k;
            }
          }

          Game.textWidth = 0;

          for (int k = 0; k < count; k++) {
            int textId;
            String line = (textId = Game.textIds[Game.order[k]]) == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId));
            line = TextUtil.wrapText(Game.textSprites[23], line, 280);
            Game.textSprites[23].setText(line, null);
            Game.textWidth += Sprite.lineHeight;
            if (k != count - 1) {
              Game.textWidth += 9;
            }
          }

          // Rows fit when 173 + textWidth <= 290, i.e. a height of 117 or less; otherwise the list
          // scrolls. Three 16-pixel rows give 48 + 2*9 = 66, which fits and is centred by
          // (117-66)>>1 = 25.
          if (173 + Game.textWidth > 290) {
            Game.scrollable = true;
          } else {
            Game.scrollable = false;
            // A relative shift, applied on top of the 173 set when state 1 hands over to state 2.
            Game.panelY += (117 - Game.textWidth) >> 1;
          }

          Game.navigator.focus(Game.order[Game.cursor]);
        }

        Game.altFlag = Game.navigator.depthOf(18);
      } else if (Game.selecting && !advanced || Game.exiting) {
        // After the last step, the menu opens only once idleTimer has collected 1000 ms of frame
        // time.
        Game.exiting = true;
        if (Game.idleTimer >= 1000) {
          // Unlocking needs a pending slot and either scoreC >= displayBonus or scoreB > 0 with
          // scoreC above half of displayBonus. A prompt result other than 3 leaves the menu closed
          // and asks again on the next frame.
          if (Game.pendingSlot != -1 && (Actor.scoreC >= Actor.displayBonus || Actor.scoreB > 0 && Actor.scoreC > Actor.displayBonus >> 1)) {
            if (Hud.runPrompt(false, false) == 3) {
              showScreen(39);
              Hud.unlock(Game.pendingSlot);
              Game.pendingSlot = -1;
              Game.startMenu(0);
            }
          } else {
            Game.startMenu(0);
          }
        } else {
          Game.idleTimer += Game.frameDelta;
        }
      } else {
        Game.selecting = true;
        // Ending depth is picked from the score bands below bonusA, at or above displayBonus,
        // scoreB positive, and anything else, giving baseDepth + 1 to + 4.
        if (Actor.scoreC < Actor.bonusA) {
          Game.navigator.depth = Game.baseDepth + 1;
        } else if (Actor.scoreC >= Actor.displayBonus) {
          Game.navigator.depth = Game.baseDepth + 2;
        } else if (Actor.scoreB > 0) {
          Game.navigator.depth = Game.baseDepth + 3;
        } else {
          Game.navigator.depth = Game.baseDepth + 4;
        }

        Game.navigator.moveTo(Game.navigator.depth);
        if (!Game.navigator.step()) {
          Game.navigator.restart();
        }

        int textId;
        Game.statusText = (textId = Game.navigator.currentEntry()) == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId));
        Game.countdown = 700;
      }

      Game.stepDone = true;
    }

    if (prevState != Game.panelState || prevCursor != Game.cursor || Game.introTimer < 400 || Game.messageTimer < 6000) {
      Game.redraw = true;
    }
  }

  public static void loadSave() {
    // Lists 4 to 6 are emptied before reading. A missing resource therefore leaves them empty, and
    // an exception part way through keeps whatever actors were already added.
    World.clear(4);
    World.clear(5);
    World.clear(6);

    try {
      byte[] data;
      if ((data = Game.readResource("VAMP23MS")) == null) {
        return;
      }

      // The layout is three counts, then countA and countB records of 20 ints (id, type, depth, 17
      // props = 80 bytes), then countC records of 6 ints (id, type, 4 props = 24 bytes), a 30x10
      // table, bestScore, and one sound byte. For counts 2, 1, 3 that is 12 + 160 + 80 + 72 + 1200
      // + 4 + 1 = 1529 bytes.
      int pos = 0;
      // Save integers are big-endian 32-bit: bytes 00 00 01 02 decode to 258. Every field in this
      // file uses the same four-byte form except the final sound byte.
      Game.countA = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
      pos += 4;
      Game.countB = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
      pos += 4;
      Game.countC = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
      pos += 4;

      int n;
      for (n = 0; n < Game.countA; n++) {
        Actor actor = new Actor();
        actor.id = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
        pos += 4;
        actor.type = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
        pos += 4;
        actor.depth = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
        pos += 4;
        actor.props = new int[17];

        for (int k = 0; k < 17; k++) {
          actor.props[k] = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
          pos += 4;
        }

        World.add(actor, 4);
      }

      for (n = 0; n < Game.countB; n++) {
        Actor actor = new Actor();
        actor.id = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
        pos += 4;
        actor.type = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
        pos += 4;
        actor.depth = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
        pos += 4;
        actor.props = new int[17];

        for (int k = 0; k < 17; k++) {
          actor.props[k] = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
          pos += 4;
        }

        World.add(actor, 5);
      }

      for (n = 0; n < Game.countC; n++) {
        Actor actor = new Actor();
        actor.id = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
        pos += 4;
        actor.type = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
        pos += 4;
        actor.props = new int[4];

        for (int k = 0; k < 4; k++) {
          actor.props[k] = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
          pos += 4;
        }

        World.add(actor, 6);
      }

      Game.scoreTable = new int[30][10];

      for (n = 0; n < 30; n++) {
        for (int col = 0; col < 10; col++) {
          Game.scoreTable[n][col] =
            (data[pos] & 255) << 24
              | (data[pos + 1] & 255) << 16
              | (data[pos + 2] & 255) << 8
              | data[pos + 3] & 255;
          pos += 4;
        }
      }

      Game.bestScore = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
      pos += 4;
      Game.soundOn = data[pos] == 1;
    } catch (Exception e) {
    }

    // Loading creates new Actor objects, so a held selection is re-pointed to the loaded actor
    // with the same id in the actorSlots[4] chain. If no id matches, the old object stays
    // selected.
    if (Game.selectedActor != null) {
      for (Actor actor = Actor.actorSlots[4]; actor != null; actor = actor.nextActor) {
        if (actor.id == Game.selectedActor.id) {
          Game.selectedActor = actor;
          break;
        }
      }
    } else if (Game.pendingActorId != -1) {
      for (Actor actor = Actor.actorSlots[4]; actor != null; actor = actor.nextActor) {
        if (actor.id == Game.pendingActorId) {
          Game.selectedActor = actor;
          break;
        }
      }
    }
  }

  private static int drawProgressBar() {
    // Fill width in 8.8 fixed point: progress 50, max 100, scale 120 gives (12800/100 = 128) * 120
    // = 15360, then >> 8 = 60 pixels. The ratio is cut to 1/256 steps before scaling, and
    // progressMax 0 throws ArithmeticException.
    int fill = (Game.progress << 8) / Game.progressMax * Game.barScale + (Game.frameFraction >> 1) >> 8;
    if (Game.mode != 4 && Game.mode != 5) {

      for (int row = 0; row < 14; row++) {
        int color;
        if (!Game.altPalette) {
          // Each stage owns 17 ints of stageTable: 0 barX, 1 barY, 2 barScale, 3..9 first row
          // colours, 10..16 second row colours. row / 2 makes each of the 7 colours cover two of
          // the 14 rows.
          color = Game.stageTable[17 * Game.stageIndex + 3 + row / 2];
          Game.gfx.setColor(color);
        } else if (Game.altPalette) {
          // Offsets 54 and 71 are the first-colour blocks of stage entries 3 and 4 (17*3+3 and
          // 17*4+3), used on stage 2 when the score is below bonusA or above displayBonus.
          if (Game.stageIndex == 2 && Actor.displayScore < Actor.bonusA) {
            color = Game.stageTable[54 + row / 2];
            Game.gfx.setColor(color);
          } else if (Game.stageIndex == 2 && Actor.displayScore > Actor.displayBonus) {
            color = Game.stageTable[71 + row / 2];
            Game.gfx.setColor(color);
          } else {
            color =
              (Game.stageTable[17 * Game.stageIndex + 3 + row / 2]
                  + Game.stageTable[17 * Game.stageIndex + 10 + row / 2])
                / 2;
            Game.gfx.setColor(color);
          }
        }

        Game.fillRect(Game.gfx, Game.barX, Game.barY + row, fill, 1);
      }
    } else {
      // Modes 4 and 5 draw a fixed 14-row bevel: one edge row, rows 1-6, rows 7-12, and a last
      // edge row at 13.
      Game.gfx.setColor(6162644);
      Game.fillRect(Game.gfx, Game.barX, Game.barY, fill, 1);
      Game.gfx.setColor(14005759);
      Game.fillRect(Game.gfx, Game.barX, Game.barY + 1, fill, 6);
      Game.gfx.setColor(6162644);
      Game.fillRect(Game.gfx, Game.barX, Game.barY + 7, fill, 6);
      Game.gfx.setColor(3867274);
      Game.fillRect(Game.gfx, Game.barX, Game.barY + 14 - 1, fill, 1);
    }

    Game.clipTo(Game.gfx, 0, 0, 320, 240);
    // The right edge of the fill is returned so callers can place markers after the bar.
    return Game.barX + fill;
  }

  /**
   * Camera modes: 0 idle, which clears the name; 1 slides the name panel out to x 320; 3 slides it
   * in to 320 - cameraDist; 2 holds it and re-slides over 100 ms when cameraDist changes.
   */
  private static void updateCamera() {
    if (Game.cameraMode == 0) {
      Game.actorName = null;
    } else if (Game.cameraMode == 1) {
      Game.cameraTime += Game.frameDelta;
      // The step uses total elapsed time, not the frame's share, so each frame moves further. At
      // cameraTime 200 and distance 60, (128 * 60) >> 8 = 30 pixels.
      Game.cameraX += (Game.cameraTime << 8) / 400 * Game.cameraDist + (Game.frameFraction >> 1) >> 8;
      if (Game.cameraTime > 400 || Game.cameraX > 320) {
        Game.cameraX = 320;
        Game.cameraMode = 0;
      }
    } else if (Game.cameraMode == 2) {
      if (Game.currentActor == null) {
        Game.cameraMode = 1;
        Game.cameraTime = 0;
      }

      // A width change in mode 2 first sets the goal to the current panel offset. The slide then
      // runs on the following frames until x equals 320 - cameraDist.
      if (Game.cameraDist == Game.cameraGoal && Game.cameraX != 320 - Game.cameraDist) {
        Game.cameraGoal = 320 - Game.cameraDist;
      } else if (Game.cameraDist != Game.cameraGoal) {
        int step =
          (((Game.cameraTime += Game.frameDelta) << 8) / 100
                  * (Game.cameraDist - Game.cameraGoal < 0 ? -(Game.cameraDist - Game.cameraGoal) : Game.cameraDist - Game.cameraGoal)
                  + (Game.frameFraction >> 1))
            >> 8;
        if (Game.cameraX > 320 - Game.cameraDist) {
          Game.cameraX -= step;
          if (Game.cameraTime > 100 || Game.cameraX < 320 - Game.cameraDist) {
            Game.cameraX = 320 - Game.cameraDist;
            Game.cameraGoal = Game.cameraDist;
          }
        } else if (Game.cameraX < 320 - Game.cameraDist) {
          Game.cameraX += step;
          if (Game.cameraTime > 100 || Game.cameraX > 320 - Game.cameraDist) {
            Game.cameraX = 320 - Game.cameraDist;
            Game.cameraGoal = Game.cameraDist;
          }
        }
      } else if (Game.currentActor == null || Game.currentActor.type != 2) {
        Game.cameraMode = 1;
        Game.cameraTime = 0;
      }
    } else if (Game.cameraMode == 3) {
      Game.cameraTime += Game.frameDelta;
      Game.cameraX -= (Game.cameraTime << 8) / 400 * Game.cameraDist + (Game.frameFraction >> 1) >> 8;
      if (Game.cameraTime > 400 || Game.cameraX < 320 - Game.cameraDist) {
        // The slide-in ends on whichever comes first: 400 ms or passing the resting x of 320 -
        // cameraDist.
        Game.cameraX = 320 - Game.cameraDist;
        Game.cameraMode = 2;
      }
    }
  }

  /**
   * Track layout per row: [0] > 0 marks it active; point 0 sits at 2..4 and points 1-4 at 6, 9,
   * 12, 15 as x, y, level. Resolved x,y go to 18 + 2*point, so point 3 reads 12..14 and writes 24,
   * 25.
   */
  static void updateTrackPositions() {
    for (int track = 0; track < 3; track++) {
      if (Game.trackSlots[track][0] > 0) {
        for (int point = 0; point < 5; point++) {
          int base = 2;
          if (point > 0) {
            base = 6 + 3 * (point - 1);
          }

          if (Game.trackSlots[track][base] >= 0) {
            int level;
            if ((level = Game.trackSlots[track][base + 2]) == Game.levelIndex) {
              Game.trackSlots[track][18 + (point << 1)] = Game.trackSlots[track][base];
              Game.trackSlots[track][18 + (point << 1) + 1] = Game.trackSlots[track][base + 1];
            } else {
              int key = 0;
              // A point on another level resolves to the type-55 actor whose props[4] names that
              // level. The last such actor in the chain wins, and with none the previous resolved
              // position is kept.
              Actor actor = Actor.actorSlots[1];

              while (actor != null) {
                if (actor.type != 55) {
                  actor = actor.nextActor;
                } else {
                  if (actor.props[4] == level) {
                    key = actor.id;
                  }

                  actor = actor.nextActor;
                }
              }

              if (key != 0) {
                Actor exit = World.findByKey(key);
                // posX is 8.8 fixed point. Rounding it to pixels and adding half of props[1] gives
                // the centre of the exit.
                Game.trackSlots[track][18 + (point << 1)] = (exit.posX + (Game.frameFraction >> 1) >> 8) + (exit.props[1] >> 1);
                Game.trackSlots[track][18 + (point << 1) + 1] = 0 + (exit.posY + (Game.frameFraction >> 1) >> 8) + (exit.props[2] >> 1);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Only messageId 0-6 draws anything; -1 passes the guard but matches no branch.
   */
  public static void drawMessageScreen() {
    String text;
    String caption;
    if (Game.messageId >= 7 || Game.messageId < -1) {
      return;
    }
    if (Game.messageId == 0) {
      text = Game.getText(577);
      drawHeader(text);
      text = Game.getText(585);
      Game.showCaption(null, text, false);
      Hud.drawItemList(0, true, false);
      Hud.drawOptions(true, false);
    } else if (Game.messageId == 1) {
      text = Game.getText(581);
      drawHeader(text);

      text = Game.getText(584);
      caption = Game.getText(585);
      Game.showCaption(text, caption, false);
      Hud.drawItemList(0, true, false);
      Hud.drawPanel(4, 140, 51, false);
    } else if (Game.messageId == 2) {
      text = Game.getText(580);
      drawHeader(text);

      text = Game.getText(584);
      caption = Game.getText(585);
      Game.showCaption(text, caption, false);
      Hud.drawItemList(0, true, true);
      Hud.drawPanel(5, 140, 51, false);
    } else if (Game.messageId == 3) {
      text = Game.getText(579);
      drawHeader(text);
      if (Game.ownsItem) {
        text = "null";
        caption = Game.getText(585);
        Game.showCaption(text, caption, false);
        Hud.drawItemList(Game.selectedIndex, false, false);
      } else {
        text = Game.getText(584);
        caption = Game.getText(585);
        Game.showCaption(text, caption, false);
        Hud.drawItemList(Game.selectedIndex, false, false);
      }

      if (Game.messageId < 7 && Game.messageId >= -1) {
        Game.clipTo(Game.gfx, 30, 66, 280, 170);
        // panelHeight adds lineHeight + 6 per line and 15 per section gap, and sets the scroll
        // bar's content height.
        int lineY = Game.baseY + 51 + 5 - -20;
        Game.panelHeight = 51;
        int textOffset = Hud.textOffset();
        int step;
        int textId;
        String line;
        text = Game.getText(586);
        line = Game.textSprites[23].wrapAt(text, 270);
        Draw.drawText(23, 0, line, 40, lineY, 0);
        Game.textSprites[23].setText(line, null);
        step = Sprite.lineHeight + 6;
        Game.panelHeight += step;
        lineY += step;
        text = Game.getText(587);
        line = text + ": ";
        // Each item owns 9 consecutive text ids from textOffset + 595 + 9 * selectedIndex. Item 2
        // uses 613-616 for its stats, 617-619 for status (0 locked, 1 unlocked, 2 completed) and
        // 622+ for details.
        line = line + ((textId = textOffset + 595 + 9 * Game.selectedIndex) == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId)));
        line = Game.textSprites[23].wrapAt(line, 270);
        Draw.drawText(23, 0, line, 40, lineY, 0);
        Game.textSprites[23].setText(line, null);
        step = Sprite.lineHeight + 6;
        Game.panelHeight += step;
        lineY += step;
        text = Game.getText(588);
        line = text + ": ";
        line = line + ((textId = textOffset + 596 + 9 * Game.selectedIndex) == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId)));
        line = Game.textSprites[23].wrapAt(line, 270);
        Draw.drawText(23, 0, line, 40, lineY, 0);
        Game.textSprites[23].setText(line, null);
        step = Sprite.lineHeight + 6;
        Game.panelHeight += step;
        lineY += step;
        text = Game.getText(589);
        line = text + ": ";
        line = line + ((textId = textOffset + 597 + 9 * Game.selectedIndex) == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId)));
        line = Game.textSprites[23].wrapAt(line, 270);
        Draw.drawText(23, 0, line, 40, lineY, 0);
        Game.textSprites[23].setText(line, null);
        step = Sprite.lineHeight + 6;
        Game.panelHeight += step;
        lineY += step;
        text = Game.getText(590);
        line = text + ": ";
        line = line + ((textId = textOffset + 598 + 9 * Game.selectedIndex) == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId)));
        line = Game.textSprites[23].wrapAt(line, 270);
        Draw.drawText(23, 0, line, 40, lineY, 0);
        Game.textSprites[23].setText(line, null);
        step = Sprite.lineHeight + 6;
        Game.panelHeight += step;
        lineY += step;
        text = Game.getText(591);
        line = text + ": ";
        int status = 0;
        if (Hud.isUnlocked(Game.selectedIndex)) {
          status = 1;
        }

        if (Hud.isCompleted(Game.selectedIndex)) {
          status = 2;
        }

        line = line + ((textId = textOffset + 599 + status + 9 * Game.selectedIndex) == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId)));
        line = Game.textSprites[23].wrapAt(line, 270);
        Draw.drawText(23, 0, line, 40, lineY, 0);
        Game.textSprites[23].setText(line, null);
        step = Sprite.lineHeight + 6;
        Game.panelHeight += step;
        lineY += step;
        // Detail ids shift by 0 for items 0-2, 2 for items 3-4 and 3 for items 5 and up.
        int detailOffset = 0;
        if (Game.selectedIndex >= 3) {
          detailOffset = 2;
          if (Game.selectedIndex >= 5) {
            detailOffset++;
          }
        }

        lineY += 15;
        Game.panelHeight += 15;
        text = Game.getText(593);
        line = Game.textSprites[23].wrapAt(text, 270);
        Draw.drawText(23, 0, line, 40, lineY, 0);
        Game.textSprites[23].setText(line, null);
        step = Sprite.lineHeight + 6;
        Game.panelHeight += step;
        lineY += step;
        Game.detailA = (textId = detailOffset + 604 + 9 * Game.selectedIndex) == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId));
        String detail;
        if ((detail = Game.messageId == 3 && Game.selectedIndex == 0 ? Game.fixedStrings[0] : Game.detailA) == null) {
          detail = "";
        }

        line = Game.textSprites[23].wrapAt(detail, 270);
        Draw.drawText(23, 0, line, 40, lineY, 0);
        Game.textSprites[23].setText(line, null);
        step = Sprite.lineHeight + 6;
        Game.panelHeight += step;
        lineY += step;
        // Only item 0 has a second detail block.
        if (Game.selectedIndex == 0) {
          lineY += 15;
          Game.panelHeight += 15;
          text = Game.getText(594);
          line = Game.textSprites[23].wrapAt(text, 270);
          Draw.drawText(23, 0, line, 40, lineY, 0);
          Game.textSprites[23].setText(line, null);
          step = Sprite.lineHeight + 6;
          Game.panelHeight += step;
          lineY += step;
          Game.detailB = (textId = detailOffset + 605 + 9 * Game.selectedIndex) == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId));
          if ((detail = Game.messageId == 3 && Game.selectedIndex == 0 ? Game.fixedStrings[1] : Game.detailB) == null) {
            detail = "";
          }

          line = Game.textSprites[23].wrapAt(detail, 270);
          Draw.drawText(23, 0, line, 40, lineY, 0);
          Game.textSprites[23].setText(line, null);
          step = Sprite.lineHeight + 6;
          Game.panelHeight += step;
        }

        Game.clipTo(Game.gfx, 0, 0, 320, 240);
      }

      Hud.drawScrollBar(310, 51, Game.panelHeight, 20, 212);
    } else if (Game.messageId == 4) {
      text = Game.getText(578);
      drawHeader(text);

      text = Game.getText(584);
      caption = Game.getText(585);
      Game.showCaption(text, caption, false);
      Hud.drawSettings();
    } else if (Game.messageId == 5) {
      text = Game.getText(582);
      drawHeader(text);

      text = Game.getText(584);
      caption = Game.getText(585);
      Game.showCaption(text, caption, false);
    } else if (Game.messageId == 6) {
      text = Game.getText(583);
      drawHeader(text);

      text = Game.getText(584);
      caption = Game.getText(585);
      Game.showCaption(text, caption, false);
    }
  }

  static void updateHud() {
    if (Game.mode != 0) {
      if (Game.mode == 1) {
        if (Game.activeState != Game.stateOpen && Game.activeState != Game.stateClose) {
          Game.progress = Game.baseProgress;
          Game.progressMax = Game.baseProgressMax;
        } else {
          Game.progress = Game.baseProgress + Game.progressBonus;
          Game.progressMax = Game.baseProgressMax + 4;
        }
      } else if (Game.mode == 2) {
        if (Game.parentActor != null) {
          if (Game.menuOpen != 0 && Game.cameraMode != 0) {
            Game.cameraMode = 1;
          }

          Game.previousActor = Game.currentActor;
          Game.currentActor = null;

          // Child slots 0-9 are scanned in order, and the first child that qualifies ends the
          // scan. Re-finding the previous actor by id skips the marker and spawn setup.
          for (int index = 0; index < 10; index++) {
            if (Game.parentActor.children[index] != null) {
              int kind = Actor.reverseDirection(index);
              Actor child = Game.parentActor.children[index];
              if (kind == 9) {
                Game.currentActor = child;
                if (Game.previousActor != null && Game.previousActor.id == Game.currentActor.id) {
                  break;
                }

                Game.uiSprites[5].play(31, -1);
                resetSlots();
                Game.spawnAt(1, Game.currentActor.screenX, Game.currentActor.screenY, Game.currentActor.props[0]);
                break;
              }

              if (kind == 2) {
                if ((Game.cameraMode != 3 || Game.currentActor == null || Game.currentActor.type != 2)
                    && (index >= Actor.maxSlot || Actor.reverseDirection(Actor.maxSlot) == 55 || Actor.isBefore(Game.parentActor, child))) {
                  Game.currentActor = child;
                  if (Game.previousActor != null && Game.previousActor.id == Game.currentActor.id && Game.cameraMode == 2) {
                    break;
                  }

                  Game.uiSprites[8].play(18, -1);
                  Animation marker = Game.uiSprites[8];
                  marker.x = Game.currentActor.screenX;
                  marker.y = Game.currentActor.screenY - 55;
                  int textId = Game.currentActor.subType + 258;
                  Game.actorName = textId == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId));
                  Game.textSprites[23].setText(Game.actorName, null);
                  Game.cameraDist = Sprite.fontGap + 2;
                  Game.cameraTime = 0;
                  if (Game.cameraMode == 1) {
                    Game.cameraGoal = 320 - Game.cameraX;
                    Game.cameraMode = 2;
                  }

                  if (Game.cameraMode == 0) {
                    Game.cameraMode = 3;
                    Game.cameraGoal = Game.cameraDist;
                    Game.cameraX = 320;
                  }
                  break;
                }
              } else if (kind == 7) {
                if (index >= Actor.maxSlot || Actor.reverseDirection(Actor.maxSlot) == 55 || Actor.isBefore(Game.parentActor, child)) {
                  Game.currentActor = child;
                  if (Game.previousActor != null && Game.previousActor.id == Game.currentActor.id) {
                    break;
                  }

                  Game.uiSprites[8].play(35, -1);
                  if (Game.cameraMode == 2) {
                    Game.cameraMode = 1;
                  }
                  break;
                }
              } else if (kind == 6) {
                if (index >= Actor.maxSlot || Actor.reverseDirection(Actor.maxSlot) == 55 || Actor.isBefore(Game.parentActor, child)) {
                  Game.currentActor = child;
                  if (Game.previousActor != null && Game.previousActor.id == Game.currentActor.id) {
                    break;
                  }

                  Game.uiSprites[8].play(35, -1);
                  if (Game.cameraMode == 2) {
                    Game.cameraMode = 1;
                  }
                  break;
                }
              } else if (kind == 55) {
                Game.currentActor = child;
                if (Game.previousActor != null && Game.previousActor.id == Game.currentActor.id) {
                  break;
                }
                break;
              }
            }
          }
        }

        updateCamera();
        // Slots that are not hidden are told to close whenever the focus is not a type 55 or 9
        // actor, or slots are hidden.
        if (Game.currentActor == null || Game.currentActor.type != 55 && Game.currentActor.type != 9 || Game.hideSlots) {
          for (int slot = 0; slot < 5; slot++) {
            if (Game.slots[slot][3] != 0 && Game.slots[slot][3] != 1) {
              Game.slots[slot][3] = 1;
            }
          }
        }

        for (int slot = 0; slot < 5; slot++) {
          if (Game.slots[slot][2] != -1) {
            if (Game.currentActor != null) {
              if (Game.currentActor.type == 55) {
                Game.slots[slot][0] =
                  Game.currentActor.screenX
                    + (Game.currentActor.props[1] >> 1)
                    + (Game.slots[slot][4] >> 1)
                    + Game.currentActor.props[7];
                Game.slots[slot][1] = Game.currentActor.screenY + Game.currentActor.props[8];
              } else if (Game.currentActor.type == 9) {
                Game.currentActor.syncScreenPos();
                Game.slots[slot][0] = Game.currentActor.screenX + (Game.slots[slot][4] >> 1);
                Game.slots[slot][1] = Game.currentActor.screenY;
              }
            }

            if (Game.slots[slot][3] != 0 && !Game.hideSlots) {
              if (Game.slots[slot][3] == 1) {
                if (Game.slots[slot][5] > 24) {
                  // Width moves by 350 * frameDelta / 1024 per frame: a 33 ms frame gives 11550 >>
                  // 10 = 11 pixels. Closing ends once the width is 24 or less.
                  Game.slots[slot][5] -= 350 * Game.frameDelta >> 10;
                } else {
                  Game.slots[slot][3] = 0;
                }
              } else if (Game.slots[slot][3] != 2) {
                if (Game.slots[slot][3] == 3) {
                  Game.uiSprites[5].play(31, -1);
                  // Opening clamps to the full width in column 4 before switching to open.
                  if (Game.slots[slot][5] >= Game.slots[slot][4]) {
                    Game.slots[slot][5] = Game.slots[slot][4];
                    Game.slots[slot][3] = 2;
                  } else {
                    Game.slots[slot][5] += 350 * Game.frameDelta >> 10;
                  }
                }
              }
            } else {
              resetSlot(slot);
            }
          }
        }

        if (Game.currentActor != null) {
          Game.uiSprites[8].tick(Game.frameDelta);
        }

        if (Game.cameraMode != 0) {
          Game.uiSprites[5].tick(Game.frameDelta);
        }

        Game.progress = 0;
        Game.progressMax = 100;
      } else if (Game.mode == 3) {
        updateCamera();
        if (Game.currentActor != null) {
          Game.uiSprites[8].tick(Game.frameDelta);
        }

        if (Game.cameraMode != 0) {
          Game.uiSprites[5].tick(Game.frameDelta);
        }

        Game.progress = 0;
        Game.progressMax = 100;
      } else if (Game.mode == 4 || Game.mode == 5) {
        Game.progress = Actor.displayScore;
        Game.progressMax = Actor.targetScore;
      }
    }

    if (Game.mode != 0) {
      // Elapsed time is capped at 200 ms so one long frame cannot skip a blink phase. The on phase
      // lasts 1000 ms and the off phase 3000-5000.
      int elapsed = Game.frameDelta > 200 ? 200 : Game.frameDelta;
      if ((Game.blinkTimer -= elapsed) < 0) {
        if (Game.blink = !Game.blink) {
          Game.blinkTimer = 1000;
        } else {
          Game.blinkTimer = Game.randomInRange(3000, 5000);
        }
      }
    }
  }

  /**
   * Mode 0 draws no HUD, and mode 1 draws only the progress bar.
   */
  static void drawHud() {
    if (Game.mode == 0) {
      return;
    } else if (Game.mode == 1) {
      drawProgressBar();
    } else if (Game.mode == 7) {
      if (Game.effectCount > 0) {
        int drawn = 0;

        for (int n = 0; n < 20 || drawn > Game.effectCount; n++) {
          if (Game.effectSlots[n][0] > -1) {
            Actor actor;
            if ((actor = World.findByKey(Game.effectSlots[n][0])) == null) {
              Game.effectSlots[n][0] = -1;
              Game.effectSlots[n][1] = -1;
              Game.effectSlots[n][2] = 0;
              Game.effectSlots[n][3] = 0;
              Game.effectCount--;
            } else {
              // A negative x offset draws the effect with the false flag. Effects whose actor can
              // no longer be found are cleared and uncounted.
              if (Game.effectSlots[n][2] < 0) {
                Draw.drawEffect(
                  Game.effectSlots[n][1],
                  actor.screenX + Game.effectSlots[n][2],
                  Game.effectSlots[n][3] + actor.screenY - 55,
                  false);
              } else {
                Draw.drawEffect(
                  Game.effectSlots[n][1],
                  actor.screenX + Game.effectSlots[n][2],
                  Game.effectSlots[n][3] + actor.screenY - 55,
                  true);
              }

              drawn++;
            }
          }
        }
      }
    } else if (Game.mode == 2) {
      if (!Game.hideHud) {
        if (Game.currentActor != null) {
          if (Game.currentActor.type == 2) {
            Game.uiSprites[8].x = Game.currentActor.screenX - 7;
            Game.uiSprites[8].y = Game.currentActor.screenY - 51;
          } else if (Game.currentActor.type == 6 || Game.currentActor.type == 7) {
            Game.uiSprites[8].x = Game.currentActor.screenX;
            Game.uiSprites[8].y = Game.currentActor.screenY - 20;
          }
        }

        if (!Game.hideSlots && Game.menuOpen == 0) {
          for (int slot = 0; slot < 5; slot++) {
            if (Game.slots[slot][3] != 0) {
              // A slot panel spans x - width to x: a 24-pixel black box with a 20-pixel white box
              // inside it, between the two end sprites.
              Game.textSprites[11].draw(Game.gfx, 65, Game.slots[slot][0] - Game.slots[slot][5], Game.slots[slot][1], 0, 0, 0);
              Game.gfx.setColor(0);
              Game.fillRect(Game.gfx, Game.slots[slot][0] - Game.slots[slot][5], Game.slots[slot][1] - 12, Game.slots[slot][5], 24);
              Game.gfx.setColor(16777215);
              Game.fillRect(Game.gfx, Game.slots[slot][0] - Game.slots[slot][5], Game.slots[slot][1] - 10, Game.slots[slot][5], 20);
              Game.textSprites[11].draw(Game.gfx, 66, Game.slots[slot][0], Game.slots[slot][1], 0, 0, 0);
            }

            if (Game.slots[slot][3] == 2) {
              // Name mode 1 shows the text for column 2. Any other value shows the fixed label.
              if (Game.slots[slot][6] == 1) {
                int nameIndex = Game.slots[slot][2];
                Draw.drawText(23, 0, nameIndex == -1 ? "Error" : (nameIndex < -1 ? Game.fixedStrings[-nameIndex] : Game.getText(nameIndex)), Game.slots[slot][0] - 4, Game.slots[slot][1], 10);
              } else {
                Draw.drawText(23, 0, "Teleport", Game.slots[slot][0] - 4, Game.slots[slot][1], 10);
              }
            }
          }
        }

        if (Game.effectCount > 0) {
          int drawn = 0;

          for (int n = 0; n < 20 || drawn > Game.effectCount; n++) {
            if (Game.effectSlots[n][0] > -1) {
              Actor actor;
              if ((actor = World.findByKey(Game.effectSlots[n][0])) == null) {
                Game.effectSlots[n][0] = -1;
                Game.effectSlots[n][1] = -1;
                Game.effectSlots[n][2] = 0;
                Game.effectSlots[n][3] = 0;
                Game.effectCount--;
              } else {
                if (Game.effectSlots[n][2] < 0) {
                  Draw.drawEffect(
                    Game.effectSlots[n][1],
                    actor.screenX + Game.effectSlots[n][2],
                    Game.effectSlots[n][3] + actor.screenY - 55,
                    false);
                } else {
                  Draw.drawEffect(
                    Game.effectSlots[n][1],
                    actor.screenX + Game.effectSlots[n][2],
                    Game.effectSlots[n][3] + actor.screenY - 87,
                    true);
                }

                drawn++;
              }
            }
          }
        }
      }

      if (Game.showCounter != 0 && Game.showCounter == 1) {
        if (Game.hudSprites[9] != null) {
          Game.hudSprites[9].draw(Game.gfx, 0, 195, 63, 0, 0, 0);
        }

        Draw.drawText(23, 4, Game.counts[Game.countIdx] + "/" + Game.countMax, 230, 63, 6);
      }
    } else if (Game.mode != 3 && (Game.mode == 4 || Game.mode == 5)) {
      int frameX = Game.uiSprites[6].x;
      int frameY = Game.uiSprites[6].y + 32;
      int bonusFill = (Actor.displayBonus << 8) / Game.progressMax * Game.barScale + (Game.frameFraction >> 1) >> 8;
      // Without a full redraw, painting is clipped to frame 39 of the bar sprite so only the bar
      // area is refreshed.
      if (!Game.redraw) {
        int offsetX = Game.uiSprites[6].sprite.getFrameX(39);
        int offsetY = Game.uiSprites[6].sprite.getFrameY(39, 0);
        int frameW = Game.uiSprites[6].sprite.getFrameW(39);
        int frameH = Game.uiSprites[6].sprite.getFrameH(39);
        Game.clipTo(Game.gfx, frameX + offsetX, frameY + offsetY, frameW, frameH);
      } else {
        Game.clipTo(Game.gfx, 0, 0, 320, 240);
      }

      Game.uiSprites[6].sprite.draw(Game.gfx, 39, frameX, frameY, 0, 0, 0);
      drawProgressBar();
      int fill = (Game.progress << 8) / Game.progressMax * Game.barScale + (Game.frameFraction >> 1) >> 8;
      Game.uiSprites[6].sprite.draw(Game.gfx, 40, -5 + Game.barX + bonusFill, frameY, 0, 0, 0);
      if (Game.showIcon) {
        Game.uiSprites[6].sprite.draw(Game.gfx, 31, Game.barX + fill - 1, 21, 0, 0, 0);
      }

      // Message text is drawn only on full redraw frames, and the redraw flag is consumed here.
      if (!Game.redraw) {
        return;
      }

      if (Game.messageText != null && !Game.skipPrompt && Game.panelState != 2 && Game.messageTimer < 6000) {
        // The message slides from y 24 to 274 over 6000 ms; at 3000 ms it sits at 24 + 125 = 149.
        // The copy one pixel right and down is drawn first as a shadow.
        int textY = 24 + 250 * Game.messageTimer / 6000;
        if (Game.messageTimer > 0) {
          Draw.drawText(25, 0, Game.messageText, 221, textY + 1, 17);
          Draw.drawText(25, 4, Game.messageText, 220, textY, 17);
        }

        // Any of these keys jumps the timer to 6000, which ends the message on this frame.
        Game.messageTimer += Game.frameDelta;
        if (Game.isKeyDown(5) || Game.isKeyDown(11) || Game.isAnyKey()) {
          Game.messageTimer = 6000;
        }
      }

      Game.redraw = false;
    }
  }

  public static final void drawDialog() {
    int value = Game.navigator.queryValue(23, 0);
    // savedValue is taken on first use (-1), or when both old and new values are 99 or 0.
    if (Game.savedValue == -1 || (Game.savedValue == 99 || Game.savedValue == 0) && (value == 99 || value == 0)) {
      Game.savedValue = value;
    }

    if (value == -999 && Game.canPick) {
      Game.showMenuText(Game.statusText, -1, (String) null, (String) null, -1, -1);
    } else if (Game.countdown <= 0 && !Game.exiting) {
      boolean isError = false;
      // An "Error" status is blanked and suppresses the status block for this frame.
      if (Game.statusText != null && Game.statusText.compareTo("Error") == 0) {
        Game.statusText = "";
        isError = true;
      }

      if (Game.panelState == 0) {
        Game.clipTo(Game.gfx, 0, 0, 320, 240);
        if (Game.statusText != null && !isError) {
          if (Game.skipPrompt) {
            Game.statusText = Game.formatText(Game.statusText, "", true);
          }

          String wrapped = TextUtil.wrapText(Game.textSprites[23], Game.statusText, 225);
          Game.textSprites[23].setText(wrapped, null);
          int lineHeight = Sprite.lineHeight;
          int kind = value == -999 ? 2 : (value == 99 ? 0 : 1);
          int labelY = 200 - lineHeight - 10 - 2;
          if (!Game.skipPrompt || Game.panelState != 2) {
            Game.gfx.setColor(0);
            Game.fillRect(Game.gfx, 0, 200 - lineHeight - 10, 320, lineHeight + 10 + 240 - 200);
          }

          int textX = Game.drawChoiceBar(kind, lineHeight + 10, 200 - lineHeight + 15, Game.altFlag != 0, false);
          // A label is shown for values 0-15, as text 258 + value, and for 99, which uses 258.
          if (value + 258 >= 258 && value + 258 <= 273 || value == 99) {
            int textId = value == 99 ? 258 : value + 258;
            String label = textId == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId));
            String suffix;
            if ((suffix = Game.altFlag == 0 ? Game.getText(438) : Game.getText(455)) != null) {
              label = label + " " + suffix;
            }

            Game.gfx.setColor(0);
            int labelHeight = Game.textSprites[23].getTextHeight() + 4;
            Game.fillRect(Game.gfx, 0, labelY, 320, labelHeight);
            Draw.drawText(25, Game.altFlag == 0 ? 4 : 3, label, 5, labelY + Game.textSprites[23].getTextHeight() + 2, 36);
          }

          Draw.drawText(23, 0, wrapped, textX, 200 - lineHeight + 4 + 15, 20);
        }

        Game.clipTo(Game.gfx, 0, 0, 320, 240);
        if (Game.navigator.nodeCount() > 0) {
          Game.uiSprites[2].x = 304;
          Game.uiSprites[2].y = 220;
          Game.uiSprites[2].setAnimation(7);
          Game.uiSprites[2].update();
          Game.uiSprites[2].setAnimation(0);
        }

        Game.dirtyMask &= ~0x1de0;
        if (!Game.hideHud) {
          if (Game.skipPrompt) {
            Draw.drawTextFitted(23, 4, Game.getText(441), 160, 228 - Game.textSprites[23].getHeight(), 33, Game.textSprites[23].getHeight());
          } else if (Game.selecting) {
            Draw.drawTextFitted(23, 4, Game.getText(440), 160, 228, 17, Game.textSprites[23].getHeight());
          } else if ((System.currentTimeMillis() & 0x100L) != 0L) {
            Draw.drawText(23, 4, Game.getText(439), 160, 228, 17);
          }
        }
      }

      if (Game.panelState == 2) {
        Game.gfx.setColor(0);
        Game.rowEnd[0] = -1;
        Game.rowEnd[1] = -1;
        Game.rowEnd[2] = -1;
        if (Game.textIds != null) {
          Game.navigator.resetList(14);
          int totalHeight = 0;

          for (int row = 0; row < Game.navigator.nodeCount(); row++) {
            int textId;
            String line = (textId = Game.textIds[Game.order[row]]) == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId));
            line = TextUtil.wrapText(Game.textSprites[23], line, 230);
            Game.textSprites[23].setText(line, null);
            totalHeight += Sprite.lineHeight + 10 + 9;
          }

          // Rows are stacked to end near y 200: two rows of lineHeight 16 give a total of 2 * 35 =
          // 70, so the first row starts at 200 - 70 + 24 = 154.
          int rowY = 200 - totalHeight + 9 + 15;
          int labelY = rowY - 18 - 9;
          if (!Game.skipPrompt || Game.panelState != 2) {
            Game.gfx.setColor(0);
            Game.fillRect(Game.gfx, 0, rowY - 18, 320, 240 - (rowY - 18));
          }

          if (value + 258 >= 258 && value + 258 <= 273 || value == 99) {
            int textId = value == 99 ? 258 : value + 258;
            String label = textId == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId));
            String suffix;
            if ((suffix = Game.getText(438)) != null) {
              label = label + " " + suffix;
            }

            Game.gfx.setColor(0);
            int labelHeight = Game.textSprites[23].getTextHeight() + 4;
            Game.fillRect(Game.gfx, 0, labelY - 4, 320, labelHeight);
            Draw.drawText(25, 4, label, 5, labelY - 4 + Game.textSprites[23].getTextHeight() + 2, 36);
          }

          if (Game.navigator.nodeCount() == 1 && (System.currentTimeMillis() & 0x100L) != 0L) {
            Draw.drawText(23, 4, Game.getText(439), 160, 228, 17);
          }

          for (int row = 0; row < Game.navigator.nodeCount(); row++) {
            int textId;
            String line = (textId = Game.textIds[Game.order[row]]) == -1 ? "Error" : (textId < -1 ? Game.fixedStrings[-textId] : Game.getText(textId));
            line = TextUtil.wrapText(Game.textSprites[23], line, 230);
            Game.textSprites[23].setText(line, null);
            Game.rowStart[row] = rowY;
            int kind = value == -999 ? 2 : (value == 99 ? 0 : 1);
            int highlight = 0;
            if (Game.getSelectedIndex(false) == row && Game.navigator.nodeCount() > 1) {
              highlight = 1;
            }

            if (Game.navigator.nodeCount() == 1) {
              highlight = 3;
            }

            Game.rowEnd[row] = rowY;
            Game.textSprites[23].setText(line, null);
            int rowHeight = Sprite.lineHeight + 15;
            Draw.drawText(23, 0, line, Game.drawRowItem(kind, rowHeight, rowY, 0, highlight, false) - 5, rowY + 7, 20);
            rowY += rowHeight + 9;
            // rowStart gets one entry past the last row, so it must hold nodeCount + 1 values.
            Game.rowStart[row + 1] = rowY;
          }
        }

        Game.clipTo(Game.gfx, 0, 0, 320, 240);
        if (Game.scrollable) {
          if (Game.cursor > 0) {
            Game.uiSprites[2].x = 227;
            Game.uiSprites[2].y = 168;
            Game.uiSprites[2].setAnimation(3);
            Game.uiSprites[2].update();
            Game.uiSprites[2].setAnimation(0);
          }

          if (Game.cursor < Game.navigator.nodeCount() - 1) {
            Game.uiSprites[2].x = 227;
            Game.uiSprites[2].y = 295;
            Game.uiSprites[2].update();
          }
        }

        Game.uiSprites[2].x = 16;
        Game.uiSprites[2].y = 220;
        Game.uiSprites[2].setAnimation(5);
        Game.uiSprites[2].update();
        Game.uiSprites[2].setAnimation(0);
      }
    }
  }

  /**
   * The 5x7 slot array is created on first use. Column 6 starts at 0 and is never cleared by
   * resetSlot.
   */
  public static void resetSlots() {
    if (Game.slots == null) {
      Game.slots = new int[5][7];
    }

    for (int slot = 0; slot < 5; slot++) {
      resetSlot(slot);
    }
  }
}
