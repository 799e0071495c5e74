/**
 * Runs the per-frame HUD, the sliding name panel, the conversation panel and the menu screens for
 * a 320x240 display, keeping all of its state in static fields of GameState. setMode picks a HUD
 * mode and loads bar geometry from the palette table; updateHud then works out progress, the
 * current actor and the slot panels each frame, and drawHud paints them, calling drawProgressBar
 * on the values updateHud left. updateDialog moves a four-state panel machine (panelState 0 to 3)
 * and steps the conversation, and drawDialog paints whatever state it left behind. loadSave
 * rebuilds three actor buckets and a score table from a big-endian record, and buildCollisionMap
 * turns tile layers into per-cell flag bytes.
 */
public final class GameStateController {
  /**
   * Stores the mode and resets the fields that mode relies on, then, for any non-zero mode, reads
   * the bar's X, Y and scale from the 17-entry palette block of the current stageIndex. For
   * example, mode 4 sets stageIndex 2, so the values come from palette[34], palette[35] and
   * palette[36]. Modes 2, 3 and 4 dereference GameState.player without a null check, so the player
   * must exist before they are chosen. A mode above 5 only stores hudMode and reuses whatever
   * stageIndex was already set.
   */
  static void setMode(int mode) {
    GameState.hudMode = mode;
    // Mode 0 turns the HUD off: it drops the tracked actors, stops the name panel and hides the
    // player. It resets camera offsets only when a camera exists.
    if (GameState.hudMode == 0) {
      if (GameState.camera != null) Actor.resetCameraOffsets();
      GameState.currentActor = null;
      GameState.previousActor = null;
      GameState.cameraMode = 0;
      if (GameState.player != null) GameState.player.hidden = true;
    } else if (GameState.hudMode == 1) {
      // Mode 1 uses stage block 0 and leaves the player's visibility unchanged.
      GameState.stageIndex = 0;
      GameState.altPalette = false;
      GameState.blink = false;
      GameState.currentActor = null;
      GameState.previousActor = null;
      GameState.cameraMode = 0;
    } else if (GameState.hudMode == 2) {
      // Modes 2 and 3 centre their button sprites at (160, 120), the middle of the 320x240 screen.
      // Mode 2 also centres buttons[5], which updateHud animates while the name panel is active.
      Actor.resetCameraOffsets();
      Sprite2 spr;
      (spr = GameState.buttons[3]).x = 160;
      spr.y = 120;
      Sprite2 spr1;
      (spr1 = GameState.buttons[4]).x = 160;
      spr1.y = 120;
      Sprite2 spr2;
      (spr2 = GameState.buttons[5]).x = 160;
      spr2.y = 120;
      GameState.stageIndex = 1;
      GameState.blink = false;
      GameState.altPalette = false;
      GameState.player.hidden = false;
    } else if (GameState.hudMode == 3) {
      Actor.resetCameraOffsets();
      Sprite2 spr;
      (spr = GameState.buttons[3]).x = 160;
      spr.y = 120;
      Sprite2 spr1;
      (spr1 = GameState.buttons[4]).x = 160;
      spr1.y = 120;
      GameState.cameraMode = 0;
      GameState.stageIndex = 1;
      GameState.blink = false;
      GameState.altPalette = false;
      GameState.player.hidden = true;
    } else if (GameState.hudMode == 4) {
      // Modes 4 and 5 use buttons 6 and 7 and turn altPalette on, which makes drawProgressBar
      // choose its colours by score. Mode 5 skips the camera-offset reset and leaves player.hidden
      // as it was.
      Actor.resetCameraOffsets();
      Sprite2 spr;
      (spr = GameState.buttons[6]).x = 160;
      spr.y = 120;
      Sprite2 spr1;
      (spr1 = GameState.buttons[7]).x = 160;
      spr1.y = 120;
      GameState.currentActor = null;
      GameState.previousActor = null;
      GameState.cameraMode = 0;
      GameState.stageIndex = 2;
      GameState.blink = false;
      GameState.altPalette = true;
      GameState.player.hidden = true;
    } else if (GameState.hudMode == 5) {
      Sprite2 spr;
      (spr = GameState.buttons[6]).x = 160;
      spr.y = 120;
      Sprite2 spr1;
      (spr1 = GameState.buttons[7]).x = 160;
      spr1.y = 120;
      GameState.currentActor = null;
      GameState.previousActor = null;
      GameState.cameraMode = 0;
      GameState.stageIndex = 2;
      GameState.blink = false;
      GameState.altPalette = true;
    }

    // Mode 0 skips this block, so its bar fields keep their old values; drawHud never draws a bar
    // in mode 0.
    if (GameState.hudMode != 0) {
      GameState.progressBarX = GameState.palette[17 * GameState.stageIndex];
      GameState.progressBarY = GameState.palette[17 * GameState.stageIndex + 1];
      GameState.barScale = GameState.palette[17 * GameState.stageIndex + 2];
      // The first blink is delayed by a value from randomRange(3000, 5000); updateHud counts this
      // timer down.
      GameState.blinkTimer = GameState.randomRange(3000, 5000);
    }
  }

  /**
   * Paints the whole 320x240 screen with colour 0 through the mirrored fill helper.
   */
  public static void clearScreen() {
    GameState.screenGraphics.setColor(0);
    GameState.fillRectMirrored(GameState.screenGraphics, 0, 0, 320, 240);
  }

  /**
   * Draws only while currentScreen is between -1 and 6, the same range drawMessageScreen accepts.
   * It resets the clip, fills the screen, overlays a 50-pixel top band, and places the optional
   * title at x 160, the horizontal middle.
   */
  public static void drawHeader(String text) {
    if (GameState.currentScreen >= 7 || GameState.currentScreen < -1) {
      return;
    }
    GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
    GameState.screenGraphics.setColor(15520197);
    GameState.fillRectMirrored(GameState.screenGraphics, 0, 0, 320, 240);
    GameState.screenGraphics.setColor(3872801);
    GameState.fillRectMirrored(GameState.screenGraphics, 0, 0, 320, 50);
    if (text != null) {
      LevelRenderer.drawText(25, 4, text, 160, 20, 3);
    }
  }

  /**
   * Maps a tile type to collision bits. Types 12 and 13 give 1, type 8 gives 9 (that is, 8 | 1),
   * types 4 and 5 give 8, type 2 gives 16, and every other type, 0 included, gives 0.
   * buildCollisionMap splits 9 into bit 1 in collisionMap and bit 8 in flagMap.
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
   * Waits 100 ms, hands the id to playTrack and clears isAutoPlay. If the sleep is interrupted,
   * the exception is swallowed and playback still runs.
   */
  public static void showScreen(int screen) {
    try {
      Thread.sleep(100L);
    } catch (Exception e) {
    }

    GameState.playTrack(screen);
    GameState.isAutoPlay = false;
  }

  /**
   * Moves buttons[1] through the phases stored in cameraMaxX and picks its animation from
   * directionOffsets[phase][key]. Phase 3 goes to 2 once its animation has finished. In phase 1
   * the animation is realigned to the key, and once it finishes the phase drops to 0 and the
   * status and path are cleared. buttons[1] is updated at the end of every call, so isFinished
   * reflects the frames played so far.
   */
  static void updatePhase(int key) {
    if (GameState.cameraMaxX == 3 && GameState.buttons[1].isFinished()) {
      GameState.cameraMaxX = 2;
      GameState.buttons[1].setAnim(GameState.directionOffsets[GameState.cameraMaxX][key], 1);
    } else if (GameState.cameraMaxX == 1 && GameState.buttons[1].anim != GameState.directionOffsets[GameState.cameraMaxX][key]) {
      GameState.buttons[1].setAnim(GameState.directionOffsets[GameState.cameraMaxX][key], 1);
    } else if (GameState.cameraMaxX == 1 && GameState.buttons[1].isFinished()) {
      // Ending phase 1 clears statusLine and the path buffer. When effectIndex is 1, it also
      // switches to state effectX and ends the combo.
      GameState.cameraMaxX = 0;
      GameState.statusLine = null;
      GameState.pathIndex = -1;
      GameState.pathBuffer = null;
      if (GameState.effectIndex == 1) {
        GameState.changeState(GameState.effectX);
        GameState.isComboActive = false;
      }
    } else if (GameState.effectIndex == 1 && (GameState.bufferWidth != 1 || GameState.isComboActive) && (GameState.isStateSecond() || GameState.isKeyTapped(5) || GameState.isKeyTapped(11))) {
      GameState.inputLatched = false;
      showScreen(19);
      // Phase 2 moves to phase 1 only when idleTicks already equals gameTicks - 1. Otherwise the
      // cue is played a second time and idleTicks advances by one.
      if (GameState.idleTicks != GameState.gameTicks - 1) {
        showScreen(19);
        GameState.idleTicks++;
      } else if (GameState.cameraMaxX == 2) {
        GameState.cameraMaxX = 1;
      }
    }

    GameState.buttons[1].update(GameState.deltaTime);
  }

  /**
   * Allocates the 3 x 28 track table on first use only. It then marks each track empty by setting
   * its slot 0 to -1, which makes updateTrackPositions skip it, because that method handles only
   * tracks whose slot 0 is above 0. The other 27 entries keep their old values.
   */
  public static void resetTracks() {
    if (GameState.trackSlots == null) {
      GameState.trackSlots = new int[3][28];
    }

    for (int track = 0; track < 3; track++) {
      GameState.trackSlots[track][0] = -1;
    }

    // trackHead goes back to the first track and trackTarget to -1, so no track is selected.
    GameState.trackHead = 0;
    GameState.trackTarget = -1;
  }

  /**
   * Builds one flag byte per cell of layer 0, which is width x height cells. The arrays get
   * (height + 1) * (width + 1) entries, while cells are indexed y * width + x, so the largest
   * index used is height * width - 1.
   */
  public static void buildCollisionMap() {
    int width = Sprite2.layerSizes[0][2];
    int height = Sprite2.layerSizes[0][3];
    GameState.collisionMap = new byte[(height + 1) * (width + 1)];
    GameState.flagMap = new byte[(height + 1) * (width + 1)];

    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        int tile;
        // Tile ids of 255 and up on layer 0 produce no flags; lower ids are looked up in tileTypes
        // and passed through mapTileFlags.
        if ((tile = Sprite2.getTileId(0, x, y)) >= 255) {
          GameState.collisionMap[y * width + x] = 0;
        } else {
          GameState.collisionMap[y * width + x] = tile < 65535 ? mapTileFlags(GameState.tileTypes[tile]) : 0;
        }

        // Layer 1 is merged in only when animSpeeds for the current characterIndex equals 2.
        if (GameState.animSpeeds[GameState.characterIndex] == 2 && (tile = Sprite2.getTileId(1, x, y)) < 255) {
          if (tile >= 65535) {
            GameState.collisionMap[y * width + x] = 0;
            GameState.flagMap[y * width + x] = 0;
            continue;
          }

          byte flags;
          // The merge uses OR, so bits from layer 0 survive: types giving 1 or 9 set collision bit
          // 1, those giving 8 or 9 set flagMap bit 8, and 16 sets collision bit 16.
          if ((flags = mapTileFlags(((byte[]) null)[tile])) == 1 || flags == 9) {
            GameState.collisionMap[y * width + x] = (byte)(GameState.collisionMap[y * width + x] | 1);
          }

          if (flags == 8 || flags == 9) {
            GameState.flagMap[y * width + x] = (byte)(GameState.flagMap[y * width + x] | 8);
          }

          if (flags == 16) {
            GameState.collisionMap[y * width + x] = (byte)(GameState.collisionMap[y * width + x] | 16);
          }
        }
      }
    }

    // activeCollision receives the same array object as collisionMap, so later writes to either
    // one show up in both.
    GameState.activeCollision = GameState.collisionMap;
  }

  /**
   * Clears one of the five slots. A null table or an index outside 0 to 4 is ignored. State (field
   * 3) and drawn width (field 5) go to 0, and fields 0, 1, 2 and 4 go to -1. updateHud treats
   * field 2 = -1 as an unused slot. Field 6 is left unchanged.
   */
  private static void resetSlot(int slot) {
    if (GameState.slots != null && slot >= 0 && slot < 5) {
      GameState.slots[slot][3] = 0;
      GameState.slots[slot][0] = -1;
      GameState.slots[slot][1] = -1;
      GameState.slots[slot][2] = -1;
      GameState.slots[slot][4] = -1;
      GameState.slots[slot][5] = 0;
    }
  }

  /**
   * Same 100 ms wait as showScreen, but it sets isAutoPlay, stores the id in connectionId, and
   * records in isExiting whether a fade-out was asked for. It also clears hasConnection before
   * starting the track.
   */
  public static void queueScreen(int screen, boolean fadeOut) {
    try {
      Thread.sleep(100L);
    } catch (Exception e) {
    }

    GameState.isExiting = fadeOut;
    GameState.isAutoPlay = true;
    GameState.connectionId = screen;
    GameState.hasConnection = false;
    GameState.playTrack(screen);
  }

  /**
   * Sorts key codes into groups. Negative codes give 15, codes 0 to 17 give 1, 23 gives 2, the six
   * codes 25, 27, 29, 35, 44 and 45 give 3, 24 gives 4, and anything else gives 15. For example,
   * 30 falls through every test and returns 15.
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

  static void updateDialog() {
    // The state and cursor at the start of the call are kept so the check at the end can tell
    // whether this frame changed anything and needs a full redraw.
    int prevState = GameState.panelState;
    int prevCursor = GameState.cursor;
    // The countdown runs only after the checkpoint is reached; it is set to 700 below. When it
    // reaches zero it is clamped to 0 and track 16 is queued without fade-out, so this happens
    // once.
    if (GameState.countdown > 0 && GameState.isCheckpointReached && (GameState.countdown -= GameState.deltaTime) <= 0) {
      GameState.countdown = 0;
      queueScreen(16, false);
    }

    // isHorizontal is the full-redraw flag: drawHud clips to the bar frame while it is false and
    // clears it after drawing. Each remaining hint frame forces a full redraw.
    if (GameState.hintTimer > 0) {
      GameState.isHorizontal = true;
      GameState.hintTimer--;
    }

    int picked = -1;
    // In state 0, a confirm counts as picking row 0 once any checkpoint countdown has run out.
    // canPick is cleared, which turns off the status-only path in drawDialog.
    if (GameState.panelState == 0) {
      if (GameState.isStateSecond() && (GameState.countdown <= 0 || !GameState.isCheckpointReached)) {
        picked = 0;
        GameState.canPick = false;
      }
    } else if (GameState.panelState == 2 && (picked = GameState.selectMenuOption(false)) >= 0 && picked < GameState.conversation.getListCount()) {
      GameState.cursor = picked;
      int textId;
      // Text ids resolve the same way throughout this class: -1 gives the literal "Error", ids
      // below -1 index stringCache by their negation (so -5 gives stringCache[5]), and any other
      // id goes to getString.
      GameState.currentText = (textId = GameState.textIds[GameState.order[picked]]) == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId));
    }

    if (GameState.skipPrompt || GameState.isCheckpointReached) {
      GameState.altFlag = 0;
    }

    // Because && binds tighter than ||, this navigation branch also runs whenever introTimer is
    // below 400. That blocks confirming during the first 400 ms after the panel opens, even if a
    // row was picked.
    if (picked < 0 && !GameState.isKeyTapped(5) && !GameState.isKeyTapped(11) || GameState.introTimer < 400) {
      // Keys 3 and 10 close the choice list (state 2 to 3), except while skipPrompt is set.
      if (!GameState.skipPrompt && (GameState.isKeyTapped(3) || GameState.isKeyTapped(10))) {
        if (GameState.panelState == 2) {
          GameState.panelState = 3;
        }
      } else if (GameState.cursor > 0 && (GameState.isKeyTapped(1) || GameState.isKeyTapped(8))) {
        if (GameState.panelState == 2) {
          showScreen(19);
          GameState.cursor--;
          GameState.conversation.selectItem(GameState.order[GameState.cursor]);
          if (GameState.scrollable) {
            int textId;
            String line = (textId = GameState.textIds[GameState.order[GameState.cursor]]) == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId));
            // The row is wrapped to 280 pixels and set on font 23 before Sprite.lineHeight is read
            // for the offset.
            line = ScriptEngine.wrapText(GameState.fontCache[23], line, 280);
            GameState.fontCache[23].setText(line, null);
            GameState.panelTargetY += Sprite.lineHeight + 9;
            GameState.scrollProgress = 0;
            if (GameState.panelTargetY > 173) {
              GameState.panelTargetY = 173;
            }
          }
        }
      } else if (GameState.cursor < GameState.conversation.getListCount() - 1 && (GameState.isKeyTapped(2) || GameState.isKeyTapped(14)) && GameState.panelState == 2) {
        showScreen(19);
        GameState.cursor++;
        GameState.conversation.selectItem(GameState.order[GameState.cursor]);
        if (GameState.scrollable) {
          int textId;
          String line = (textId = GameState.textIds[GameState.order[GameState.cursor - 1]]) == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId));
          line = ScriptEngine.wrapText(GameState.fontCache[23], line, 280);
          GameState.fontCache[23].setText(line, null);
          GameState.panelTargetY -= Sprite.lineHeight + 9;
          GameState.scrollProgress = 0;
          // Clamps the list so its bottom, panelTargetY + choicesHeight, never rises above y 290.
          // For example, a target of 150 with a height of 120 gives 270, so 20 is added back.
          if (GameState.panelTargetY + GameState.choicesHeight < 290) {
            GameState.panelTargetY += 290 - (GameState.panelTargetY + GameState.choicesHeight);
          }
        }
      }
    } else {
      // The confirm path. The text is logged only when it is not the same String object already at
      // the head of labels, because != compares references. This keeps a repeated confirm from
      // adding the same entry twice.
      if (GameState.currentText != GameState.labels[0] && GameState.isStateSecond()) {
        showScreen(19);
        if (GameState.skipPrompt) {
          GameState.altFlag = 0;
        }

        String text = GameState.currentText;
        int value = GameState.conversation.getSlotOrDefault(23, 0);
        // fresh is 1 unless altFlag is set and the panel is outside state 2.
        int fresh = GameState.altFlag != 0 && GameState.panelState != 2 ? 0 : 1;
        // While skipPrompt is set in the choice list, the newest entry is overwritten instead of a
        // new one being pushed.
        boolean replaceLast = GameState.skipPrompt && GameState.panelState == 2;
        if (replaceLast) {
          GameState.labels[0] = text;
        } else {
          // push the text to the front of the history, keeping at most ten entries
          String[] texts = new String[10];
          int[][] info = new int[10][2];
          texts[0] = text;
          // The kind stored with the entry is 0 for slot value 99, -999 for -999, and 1 for
          // anything else.
          info[0][0] = value == 99 ? 0 : (value != -999 ? 1 : -999);
          info[0][1] = fresh != 0 ? 1 : 0;

          // Copying stops at the first empty entry or after nine, so the oldest of ten entries is
          // dropped when a new one is pushed.
          for (int k = 0; k < 9 && GameState.labels[k] != null; k++) {
            texts[k + 1] = GameState.labels[k];
            info[k + 1][0] = GameState.gridLayout[k][0];
            info[k + 1][1] = GameState.gridLayout[k][1];
          }

          GameState.labels = texts;
          GameState.gridLayout = info;
        }

        // Choosing any row except the first adds a 1000 ms delay, which states 1 and 3 count down
        // before delay2.
        if (picked > 0) {
          GameState.delay1 = 1000;
        }
      }

      // Leaving state 0 goes to state 1 when the conversation offers choices and to state 3
      // otherwise. The extra 500 ms delay is skipped when skipPrompt is set.
      if (GameState.panelState == 0) {
        GameState.delay2 = GameState.skipPrompt ? 0 : 500;
        GameState.panelState = 3;
        if (GameState.conversation.getListCount() > 0) {
          GameState.panelState = 1;
        }
      } else if (GameState.inputLatched && GameState.panelState == 2) {
        int[] scores;
        // A negative score plays cue 18, increments spawnY and picks a message from ids 425 to
        // 427.
        if ((scores = GameState.conversation.collectValues(7))[GameState.order[GameState.cursor]] < 0) {
          showScreen(18);
          GameState.spawnY++;
          int textId;
          GameState.messageText = (textId = GameState.randomRange(425, 427)) == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId));
        } else {
          // A chosen score of 0 sets an empty message. Otherwise, the first row found with a
          // higher score plays cue 28, increments spawnX, sets a message from 423 to 424 and
          // stops. Reaching the last row without finding one plays cue 28, increments exitX and
          // sets a message from 428 to 431. For example, with scores {3, 5} and row 0 chosen, row
          // 1 is higher, so the spawnX branch runs.
          int count = GameState.conversation.getListCount();

          for (int k = 0; k < count; k++) {
            String result;
            if (scores[GameState.order[GameState.cursor]] == 0) {
              result = "";
            } else {
              if (scores[k] > scores[GameState.order[GameState.cursor]]) {
                showScreen(28);
                GameState.spawnX++;
                int textId;
                GameState.messageText = (textId = GameState.randomRange(423, 424)) == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId));
                break;
              }
              // Earlier rows with no higher score fall through without touching messageText.
              if (k != count - 1) {
                continue;
              }

              showScreen(28);
              GameState.exitX++;
              int textId;
              result = (textId = GameState.randomRange(428, 431)) == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId));
            }
            GameState.messageText = result;
          }
        }

        // Resetting messageTimer restarts the drifting message in drawHud. The panel then closes
        // through state 3 after 500 ms, and the conversation moves to the chosen item.
        GameState.messageTimer = 0;
        GameState.delay2 = 500;
        GameState.panelState = 3;
        GameState.skipPrompt = false;
        GameState.conversation.moveToItem(GameState.order[GameState.cursor]);
        Actor.updateDisplayScore();
      }

      // The latch is cleared on every confirm pass, so a latched press is used only once.
      GameState.inputLatched = false;
    }

    if (GameState.panelState == 0) {
      // States 0 and 2 ramp introTimer up to 400 ms. Once it is capped, the overshoot repeats
      // every frame, so savedValue is reread from slot 23 on each frame after that.
      if ((GameState.introTimer += GameState.deltaTime) > 400) {
        GameState.introTimer = 400;
        GameState.savedValue = GameState.conversation.getSlotOrDefault(23, 0);
      }

      GameState.buttons[2].update(GameState.deltaTime);
      if ((GameState.panelTimer -= GameState.deltaTime) < 0) {
        GameState.panelTimer = 0;
      }
    } else if (GameState.panelState == 1) {
      // State 1 waits out delay1, then delay2, then opens the list at y 173 with the cursor on row
      // 0. Clearing stepDone makes the conversation step again and build the rows.
      if (GameState.delay1 > 0) {
        GameState.delay1 -= GameState.deltaTime;
      } else if (GameState.delay2 > 0) {
        GameState.delay2 -= GameState.deltaTime;
      } else {
        GameState.panelState = 2;
        GameState.panelTimer = 2000;
        GameState.panelTargetY = 173;
        GameState.panelY = 173;
        GameState.stepDone = false;
        GameState.cursor = 0;
        GameState.introTimer = 0;
      }
    } else if (GameState.panelState == 2) {
      if ((GameState.introTimer += GameState.deltaTime) > 400) {
        GameState.introTimer = 400;
        GameState.savedValue = GameState.conversation.getSlotOrDefault(23, 0);
      }

      GameState.buttons[2].update(GameState.deltaTime);
      if ((GameState.panelTimer -= GameState.deltaTime) < 0) {
        GameState.panelTimer = 0;
      }

      // The list is drawn here, during the update, not in drawDialog.
      GameLogic.drawList(120, 0, 105, true);
      // Eases panelY toward panelTargetY. Each frame moves a share of the remaining distance equal
      // to scrollProgress/1000, in 8-bit fixed point with a rounding term. For example, at 500 ms
      // the share is 128/256, so a remaining distance of -50 gives (128 * -50 + fixedOne/2) >> 8.
      if (GameState.scrollable && GameState.panelY != GameState.panelTargetY) {
        if ((GameState.scrollProgress += GameState.deltaTime) > 1000) {
          GameState.scrollProgress = 1000;
        }

        int direction = GameState.panelTargetY - GameState.panelY < 0 ? -1 : 1;
        int delta = ((GameState.scrollProgress << 8) / 1000 * (GameState.panelTargetY - GameState.panelY) + (GameState.fixedOne >> 1)) >> 8;
        // A zero step is replaced by one pixel in the travel direction so the panel always moves.
        // If the sign of the remaining distance flips, the panel has overshot and is snapped onto
        // the target.
        GameState.panelY += delta != 0 ? delta : direction;
        if (direction != (GameState.panelTargetY - GameState.panelY < 0 ? -1 : 1)) {
          GameState.panelY = GameState.panelTargetY;
        }
      }
    } else if (GameState.panelState == 3) {
      // State 3 waits out both delays, then returns to state 0 with the intro timer restarted and
      // a new conversation step due.
      if (GameState.delay1 > 0) {
        GameState.delay1 -= GameState.deltaTime;
      } else if (GameState.delay2 > 0) {
        GameState.delay2 -= GameState.deltaTime;
      } else {
        GameState.panelState = 0;
        GameState.panelTimer = 2000;
        GameState.stepDone = false;
        GameState.introTimer = 0;
      }
    }

    // The conversation steps once after each state change, and on every frame while autoSelect is
    // set.
    if (!GameState.stepDone || GameState.autoSelect) {
      boolean advanced = GameState.conversation.step();
      if (!GameState.autoSelect && (advanced || GameState.conversation.getListCount() > 0)) {
        // In states 0 and 3, the narration text comes from slot 4. If the step did not advance,
        // the conversation is finished first.
        if (GameState.panelState == 0 || GameState.panelState == 3) {
          if (!advanced) {
            GameState.conversation.finish();
          }

          int textId;
          GameState.currentText = GameState.statusLine = (textId = GameState.conversation.readSlot4()) == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId));
        } else if (GameState.panelState == 2 || GameState.panelState == 1) {
          // In states 1 and 2, row text ids come from slot 4 and order is reset to the identity
          // mapping.
          GameState.textIds = GameState.conversation.collectValues(4);
          int count;
          if ((count = GameState.conversation.getListCount()) > 0) {
            for (int k = 0; k < count; k++) {
              GameState.order[k] = k;
            }
          }

          GameState.choicesHeight = 0;

          // choicesHeight is the sum of the row heights plus 9 between rows. For example, three
          // rows of 20 give 60 + 18 = 78.
          for (int k = 0; k < count; k++) {
            int textId;
            String line = (textId = GameState.textIds[GameState.order[k]]) == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId));
            line = ScriptEngine.wrapText(GameState.fontCache[23], line, 280);
            GameState.fontCache[23].setText(line, null);
            GameState.choicesHeight += Sprite.lineHeight;
            if (k != count - 1) {
              GameState.choicesHeight += 9;
            }
          }

          // The list scrolls when it would run past y 290 from its top at 173. Otherwise it is
          // centred in the 117 pixels between them. For example, a height of 78 shifts panelY by
          // (117 - 78) >> 1 = 19.
          if (173 + GameState.choicesHeight > 290) {
            GameState.scrollable = true;
          } else {
            GameState.scrollable = false;
            GameState.panelY += (117 - GameState.choicesHeight) >> 1;
          }

          GameState.conversation.selectItem(GameState.order[GameState.cursor]);
        }

        GameState.altFlag = GameState.conversation.getSlotValue(18);
      } else if (GameState.isCheckpointReached && !advanced || GameState.autoSelect) {
        GameState.autoSelect = true;
        if (GameState.checkpointIndex >= 1000) {
          // When particleCount is set and the score passes the bonus test, the state changes only
          // after pickMode returns 3; any other result retries next frame. When either check
          // fails, the state changes to 0 at once.
          if (GameState.particleCount != -1 && (Actor.scoreC >= Actor.displayBonus || Actor.scoreB > 0 && Actor.scoreC > Actor.displayBonus >> 1)) {
            if (GameLogic.pickMode(false, false) == 3) {
              showScreen(39);
              GameLogic.setPrimaryFlag(GameState.particleCount);
              GameState.particleCount = -1;
              GameState.changeState(0);
            }
          } else {
            GameState.changeState(0);
          }
        } else {
          GameState.checkpointIndex += GameState.deltaTime;
        }
      } else {
        // The first time the conversation ends, a follow-up branch is chosen by score tier. scoreC
        // below bonusA gives bulletCount + 1, at least displayBonus gives + 2, a positive scoreB
        // gives + 3, and anything else gives + 4. The 700 ms countdown then starts.
        GameState.isCheckpointReached = true;
        if (Actor.scoreC < Actor.bonusA) {
          GameState.conversation.depth = GameState.bulletCount + 1;
        } else if (Actor.scoreC >= Actor.displayBonus) {
          GameState.conversation.depth = GameState.bulletCount + 2;
        } else if (Actor.scoreB > 0) {
          GameState.conversation.depth = GameState.bulletCount + 3;
        } else {
          GameState.conversation.depth = GameState.bulletCount + 4;
        }

        GameState.conversation.moveTo(GameState.conversation.depth);
        if (!GameState.conversation.step()) {
          GameState.conversation.finish();
        }

        int textId;
        GameState.statusLine = (textId = GameState.conversation.readSlot4()) == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId));
        GameState.countdown = 700;
      }

      GameState.stepDone = true;
    }

    // A full redraw is flagged when the state or cursor changed, during the intro ramp, or while
    // the message is still drifting (under 6000 ms).
    if (prevState != GameState.panelState || prevCursor != GameState.cursor || GameState.introTimer < 400 || GameState.messageTimer < 6000) {
      GameState.isHorizontal = true;
    }
  }

  /**
   * Empties actor buckets 4, 5 and 6 before reading, so a missing record leaves them empty and
   * returns early. The record holds big-endian 32-bit ints: three counts; countA then countB
   * actors of 20 ints each (id, type, depth and 17 state values); countC actors of 6 ints each
   * (id, type and 4 state values); a 30 x 10 score table; bestScore; and one final byte. For A=1,
   * B=0 and C=2 that is 12 + 80 + 48 + 1200 + 4 + 1 = 1345 bytes.
   */
  public static void loadSave() {
    SpriteQueue.releaseBucket(4);
    SpriteQueue.releaseBucket(5);
    SpriteQueue.releaseBucket(6);

    try {
      byte[] data;
      if ((data = GameState.readRecord("VAMP23MS")) == null) {
        return;
      }

      int pos = 0;
      // Masking each byte with 255 stops sign extension. For example, bytes 00 00 01 02 decode to
      // 258, and FF FF FF FF decodes to -1.
      GameState.countA = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
      pos += 4;
      GameState.countB = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
      pos += 4;
      GameState.countC = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
      pos += 4;

      int n;
      for (n = 0; n < GameState.countA; n++) {
        Actor actor = new Actor();
        actor.id = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
        pos += 4;
        actor.type = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
        pos += 4;
        actor.depth = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
        pos += 4;
        actor.state = new int[17];

        for (int k = 0; k < 17; k++) {
          actor.state[k] = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
          pos += 4;
        }

        // insertSorted places each loaded actor into bucket 4; the other loops use buckets 5 and
        // 6.
        SpriteQueue.insertSorted(actor, 4);
      }

      for (n = 0; n < GameState.countB; n++) {
        Actor actor = new Actor();
        actor.id = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
        pos += 4;
        actor.type = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
        pos += 4;
        actor.depth = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
        pos += 4;
        actor.state = new int[17];

        for (int k = 0; k < 17; k++) {
          actor.state[k] = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
          pos += 4;
        }

        SpriteQueue.insertSorted(actor, 5);
      }

      for (n = 0; n < GameState.countC; n++) {
        Actor actor = new Actor();
        actor.id = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
        pos += 4;
        actor.type = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
        pos += 4;
        actor.state = new int[4];

        for (int k = 0; k < 4; k++) {
          actor.state[k] = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
          pos += 4;
        }

        SpriteQueue.insertSorted(actor, 6);
      }

      GameState.scoreTable = new int[30][10];

      for (n = 0; n < 30; n++) {
        for (int col = 0; col < 10; col++) {
          GameState.scoreTable[n][col] =
            (data[pos] & 255) << 24
              | (data[pos + 1] & 255) << 16
              | (data[pos + 2] & 255) << 8
              | data[pos + 3] & 255;
          pos += 4;
        }
      }

      GameState.bestScore = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
      pos += 4;
      // hasEntered is true only when the last byte is exactly 1.
      GameState.hasEntered = data[pos] == 1;
    } catch (Exception e) {
    }

    // The old selectedActor object is not in the rebuilt list, so it is swapped for the bucket-4
    // actor with the same id, if there is one. With no selection, timerValue is used as the id to
    // look for.
    if (GameState.selectedActor != null) {
      for (Actor actor = Actor.actorSlots[4]; actor != null; actor = actor.nextActor) {
        if (actor.id == GameState.selectedActor.id) {
          GameState.selectedActor = actor;
          break;
        }
      }
    } else if (GameState.timerValue != -1) {
      for (Actor actor = Actor.actorSlots[4]; actor != null; actor = actor.nextActor) {
        if (actor.id == GameState.timerValue) {
          GameState.selectedActor = actor;
          break;
        }
      }
    }
  }

  /**
   * fill is progress / progressMax times barScale, in 8-bit fixed point with a rounding term. For
   * example, progress 30, max 100 and scale 200 give (30 << 8) / 100 = 76, and 76 * 200 = 15200,
   * which shifts down to about 59 pixels. The method returns the bar's right edge, progressBarX +
   * fill.
   */
  private static int drawProgressBar() {
    int fill = (GameState.progress << 8) / GameState.progressMax * GameState.barScale + (GameState.fixedOne >> 1) >> 8;
    if (GameState.hudMode != 4 && GameState.hudMode != 5) {

      // The bar is 14 one-pixel rows, and each pair of rows shares one of 7 colours (row / 2).
      // Normally these are entries 3 to 9 of the current stage block.
      for (int row = 0; row < 14; row++) {
        int color;
        if (!GameState.altPalette) {
          color = GameState.palette[17 * GameState.stageIndex + 3 + row / 2];
          GameState.screenGraphics.setColor(color);
        } else if (GameState.altPalette) {
          // With altPalette in stage 2, a score below bonusA uses palette[54..60], which is 17*3 +
          // 3, and a score above displayBonus uses palette[71..77], which is 17*4 + 3.
          if (GameState.stageIndex == 2 && Actor.displayScore < Actor.bonusA) {
            color = GameState.palette[54 + row / 2];
            GameState.screenGraphics.setColor(color);
          } else if (GameState.stageIndex == 2 && Actor.displayScore > Actor.displayBonus) {
            color = GameState.palette[71 + row / 2];
            GameState.screenGraphics.setColor(color);
          } else {
            // Any other altPalette case averages entries 3 to 9 with entries 10 to 16 of the stage
            // block, treating each packed colour as a plain integer.
            color =
              (GameState.palette[17 * GameState.stageIndex + 3 + row / 2]
                  + GameState.palette[17 * GameState.stageIndex + 10 + row / 2])
                / 2;
            GameState.screenGraphics.setColor(color);
          }
        }

        GameState.fillRectMirrored(GameState.screenGraphics, GameState.progressBarX, GameState.progressBarY + row, fill, 1);
      }
    } else {
      // Modes 4 and 5 draw four fixed-colour bands of 1, 6, 6 and 1 rows, covering the same 14
      // rows and ending at progressBarY + 13.
      GameState.screenGraphics.setColor(6162644);
      GameState.fillRectMirrored(GameState.screenGraphics, GameState.progressBarX, GameState.progressBarY, fill, 1);
      GameState.screenGraphics.setColor(14005759);
      GameState.fillRectMirrored(GameState.screenGraphics, GameState.progressBarX, GameState.progressBarY + 1, fill, 6);
      GameState.screenGraphics.setColor(6162644);
      GameState.fillRectMirrored(GameState.screenGraphics, GameState.progressBarX, GameState.progressBarY + 7, fill, 6);
      GameState.screenGraphics.setColor(3867274);
      GameState.fillRectMirrored(GameState.screenGraphics, GameState.progressBarX, GameState.progressBarY + 14 - 1, fill, 1);
    }

    // The full-screen clip is restored here because drawHud may have narrowed it to the bar frame
    // before the call.
    GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
    return GameState.progressBarX + fill;
  }

  /**
   * Slides the name panel by changing panelSlideX; 320 means fully off the right edge and 320 -
   * cameraDist means fully shown. Modes: 0 idle, 1 slide out, 2 hold or resize, 3 slide in.
   */
  private static void updateCamera() {
    if (GameState.cameraMode == 0) {
      GameState.actorName = null;
    } else if (GameState.cameraMode == 1) {
      GameState.cameraTime += GameState.deltaTime;
      // Each frame adds a step that grows with total elapsed time, so the slide speeds up. After
      // 400 ms, or once it passes 320, it stops at 320 and the mode returns to 0.
      GameState.panelSlideX += (GameState.cameraTime << 8) / 400 * GameState.cameraDist + (GameState.fixedOne >> 1) >> 8;
      if (GameState.cameraTime > 400 || GameState.panelSlideX > 320) {
        GameState.panelSlideX = 320;
        GameState.cameraMode = 0;
      }
    } else if (GameState.cameraMode == 2) {
      // Losing the current actor starts the slide out.
      if (GameState.currentActor == null) {
        GameState.cameraMode = 1;
        GameState.cameraTime = 0;
      }

      // When the width is unchanged but the panel is not at its resting place, the goal is moved
      // off cameraDist, which starts the resize path on the next frame.
      if (GameState.cameraDist == GameState.cameraGoal && GameState.panelSlideX != 320 - GameState.cameraDist) {
        GameState.cameraGoal = 320 - GameState.cameraDist;
      } else if (GameState.cameraDist != GameState.cameraGoal) {
        // The resize step is based on |cameraDist - cameraGoal| over a 100 ms timescale. It moves
        // toward 320 - cameraDist from either side, then snaps and sets the goal back to
        // cameraDist when time runs out or the target is passed.
        int step =
          (((GameState.cameraTime += GameState.deltaTime) << 8) / 100
                  * (GameState.cameraDist - GameState.cameraGoal < 0 ? -(GameState.cameraDist - GameState.cameraGoal) : GameState.cameraDist - GameState.cameraGoal)
                  + (GameState.fixedOne >> 1))
            >> 8;
        if (GameState.panelSlideX > 320 - GameState.cameraDist) {
          GameState.panelSlideX -= step;
          if (GameState.cameraTime > 100 || GameState.panelSlideX < 320 - GameState.cameraDist) {
            GameState.panelSlideX = 320 - GameState.cameraDist;
            GameState.cameraGoal = GameState.cameraDist;
          }
        } else if (GameState.panelSlideX < 320 - GameState.cameraDist) {
          GameState.panelSlideX += step;
          if (GameState.cameraTime > 100 || GameState.panelSlideX > 320 - GameState.cameraDist) {
            GameState.panelSlideX = 320 - GameState.cameraDist;
            GameState.cameraGoal = GameState.cameraDist;
          }
        }
      } else if (GameState.currentActor == null || GameState.currentActor.type != 2) {
        GameState.cameraMode = 1;
        GameState.cameraTime = 0;
      }
    } else if (GameState.cameraMode == 3) {
      GameState.cameraTime += GameState.deltaTime;
      // Sliding in uses the same formula as mode 1. For example, with cameraDist 80 at 200 ms, the
      // step is (128 * 80) >> 8, about 40 pixels. It ends at 320 - cameraDist and switches to mode
      // 2.
      GameState.panelSlideX -= (GameState.cameraTime << 8) / 400 * GameState.cameraDist + (GameState.fixedOne >> 1) >> 8;
      if (GameState.cameraTime > 400 || GameState.panelSlideX < 320 - GameState.cameraDist) {
        GameState.panelSlideX = 320 - GameState.cameraDist;
        GameState.cameraMode = 2;
      }
    }
  }

  /**
   * Converts each active track's points into screen coordinates. Point 0 keeps x, y and level at
   * entries 2 to 4, and points 1 to 4 at 6, 9, 12 and 15. Results go to entries 18 + 2*point and
   * the next one, so point 4 writes entries 26 and 27, the last two of the 28. A negative x marks
   * a point as unused.
   */
  static void updateTrackPositions() {
    for (int track = 0; track < 3; track++) {
      if (GameState.trackSlots[track][0] > 0) {
        for (int point = 0; point < 5; point++) {
          int base = 2;
          if (point > 0) {
            base = 6 + 3 * (point - 1);
          }

          if (GameState.trackSlots[track][base] >= 0) {
            int level;
            // A point on the current characterIndex level keeps its stored coordinates.
            if ((level = GameState.trackSlots[track][base + 2]) == GameState.characterIndex) {
              GameState.trackSlots[track][18 + (point << 1)] = GameState.trackSlots[track][base];
              GameState.trackSlots[track][18 + (point << 1) + 1] = GameState.trackSlots[track][base + 1];
            } else {
              int key = 0;
              Actor actor = Actor.actorSlots[1];

              // For a point on another level, bucket 1 is searched for type-55 actors whose
              // state[4] matches that level. The last match wins, and id 0 means none was found,
              // in which case the output entries are left unchanged.
              while (actor != null) {
                if (actor.type != 55) {
                  actor = actor.nextActor;
                } else {
                  if (actor.state[4] == level) {
                    key = actor.id;
                  }

                  actor = actor.nextActor;
                }
              }

              if (key != 0) {
                Actor exit = SpriteQueue.findByKey(key);
                // The result is the centre of that actor: its 8-bit fixed-point position rounded
                // to pixels, plus half of state[1] across and half of state[2] down.
                GameState.trackSlots[track][18 + (point << 1)] = (exit.posX + (GameState.fixedOne >> 1) >> 8) + (exit.state[1] >> 1);
                GameState.trackSlots[track][18 + (point << 1) + 1] = 0 + (exit.posY + (GameState.fixedOne >> 1) >> 8) + (exit.state[2] >> 1);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Draws one of the screens 0 to 6, each with a header string (577 to 583) and a dialog using
   * strings 584 and 585. Screens 0 to 4 then add their own panel; screens 5 and 6 show only the
   * header and dialog.
   */
  public static void drawMessageScreen() {
    String text;
    String caption;
    if (GameState.currentScreen >= 7 || GameState.currentScreen < -1) {
      return;
    }
    if (GameState.currentScreen == 0) {
      text = GameState.getString(577);
      drawHeader(text);
      text = GameState.getString(585);
      GameState.drawDialog(null, text, false);
      GameLogic.drawDialog(0, true, false);
      GameLogic.drawOptionGrid(true, false);
    } else if (GameState.currentScreen == 1) {
      text = GameState.getString(581);
      drawHeader(text);

      text = GameState.getString(584);
      caption = GameState.getString(585);
      GameState.drawDialog(text, caption, false);
      GameLogic.drawDialog(0, true, false);
      GameLogic.drawEntryPanel(4, 140, 51, false);
    } else if (GameState.currentScreen == 2) {
      text = GameState.getString(580);
      drawHeader(text);

      text = GameState.getString(584);
      caption = GameState.getString(585);
      GameState.drawDialog(text, caption, false);
      GameLogic.drawDialog(0, true, true);
      GameLogic.drawEntryPanel(5, 140, 51, false);
    } else if (GameState.currentScreen == 3) {
      // Screen 3 shows the selected slot's details in a 280 x 170 clipped area. Lines are spaced
      // lineHeight + 6, and the running total in panelHeight sets the size of the scroll bar drawn
      // at the end.
      text = GameState.getString(579);
      drawHeader(text);
      if (GameState.ownsItem) {
        text = "null";
        caption = GameState.getString(585);
        GameState.drawDialog(text, caption, false);
        GameLogic.drawDialog(GameState.selectedSlot, false, false);
      } else {
        text = GameState.getString(584);
        caption = GameState.getString(585);
        GameState.drawDialog(text, caption, false);
        GameLogic.drawDialog(GameState.selectedSlot, false, false);
      }

      if (GameState.currentScreen < 7 && GameState.currentScreen >= -1) {
        GameState.setClipMirrored(GameState.screenGraphics, 30, 66, 280, 170);
        // The first line starts at scrollY + 76 (51 + 5 + 20), so scrollY shifts all the lines
        // together.
        int lineY = GameState.scrollY + 51 + 5 - -20;
        GameState.panelHeight = 51;
        int textOffset = GameLogic.getLevelBonus();
        int step;
        int textId;
        String line;
        text = GameState.getString(586);
        line = GameState.fontCache[23].wrapText(text, 270);
        LevelRenderer.drawText(23, 0, line, 40, lineY, 0);
        GameState.fontCache[23].setText(line, null);
        step = Sprite.lineHeight + 6;
        GameState.panelHeight += step;
        lineY += step;
        text = GameState.getString(587);
        line = text + ": ";
        // Each slot owns a block of 9 string ids from textOffset + 595 + 9 * selectedSlot. The
        // four fields use offsets 0 to 3, and the status line uses 4 to 6.
        line = line + ((textId = textOffset + 595 + 9 * GameState.selectedSlot) == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId)));
        line = GameState.fontCache[23].wrapText(line, 270);
        LevelRenderer.drawText(23, 0, line, 40, lineY, 0);
        GameState.fontCache[23].setText(line, null);
        step = Sprite.lineHeight + 6;
        GameState.panelHeight += step;
        lineY += step;
        text = GameState.getString(588);
        line = text + ": ";
        line = line + ((textId = textOffset + 596 + 9 * GameState.selectedSlot) == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId)));
        line = GameState.fontCache[23].wrapText(line, 270);
        LevelRenderer.drawText(23, 0, line, 40, lineY, 0);
        GameState.fontCache[23].setText(line, null);
        step = Sprite.lineHeight + 6;
        GameState.panelHeight += step;
        lineY += step;
        text = GameState.getString(589);
        line = text + ": ";
        line = line + ((textId = textOffset + 597 + 9 * GameState.selectedSlot) == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId)));
        line = GameState.fontCache[23].wrapText(line, 270);
        LevelRenderer.drawText(23, 0, line, 40, lineY, 0);
        GameState.fontCache[23].setText(line, null);
        step = Sprite.lineHeight + 6;
        GameState.panelHeight += step;
        lineY += step;
        text = GameState.getString(590);
        line = text + ": ";
        line = line + ((textId = textOffset + 598 + 9 * GameState.selectedSlot) == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId)));
        line = GameState.fontCache[23].wrapText(line, 270);
        LevelRenderer.drawText(23, 0, line, 40, lineY, 0);
        GameState.fontCache[23].setText(line, null);
        step = Sprite.lineHeight + 6;
        GameState.panelHeight += step;
        lineY += step;
        text = GameState.getString(591);
        line = text + ": ";
        // The status offset is 0 by default, 1 when hasFlag is true, and 2 when hasExtraFlag is
        // true, which takes priority.
        int status = 0;
        if (GameLogic.hasFlag(GameState.selectedSlot)) {
          status = 1;
        }

        if (GameLogic.hasExtraFlag(GameState.selectedSlot)) {
          status = 2;
        }

        line = line + ((textId = textOffset + 599 + status + 9 * GameState.selectedSlot) == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId)));
        line = GameState.fontCache[23].wrapText(line, 270);
        LevelRenderer.drawText(23, 0, line, 40, lineY, 0);
        GameState.fontCache[23].setText(line, null);
        step = Sprite.lineHeight + 6;
        GameState.panelHeight += step;
        lineY += step;
        // The detail id offset is 0 for slots 0 to 2, 2 for slots 3 and 4, and 3 for slot 5 and
        // above.
        int detailOffset = 0;
        if (GameState.selectedSlot >= 3) {
          detailOffset = 2;
          if (GameState.selectedSlot >= 5) {
            detailOffset++;
          }
        }

        lineY += 15;
        GameState.panelHeight += 15;
        text = GameState.getString(593);
        line = GameState.fontCache[23].wrapText(text, 270);
        LevelRenderer.drawText(23, 0, line, 40, lineY, 0);
        GameState.fontCache[23].setText(line, null);
        step = Sprite.lineHeight + 6;
        GameState.panelHeight += step;
        lineY += step;
        GameState.detailA = (textId = detailOffset + 604 + 9 * GameState.selectedSlot) == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId));
        String detail;
        // On screen 3, slot 0 shows stringCache[0] instead of the looked-up text, though detailA
        // is still stored. A null detail is drawn as an empty string.
        if ((detail = GameState.currentScreen == 3 && GameState.selectedSlot == 0 ? GameState.stringCache[0] : GameState.detailA) == null) {
          detail = "";
        }

        line = GameState.fontCache[23].wrapText(detail, 270);
        LevelRenderer.drawText(23, 0, line, 40, lineY, 0);
        GameState.fontCache[23].setText(line, null);
        step = Sprite.lineHeight + 6;
        GameState.panelHeight += step;
        lineY += step;
        // Only slot 0 gets the second heading (594) and second detail. It uses stringCache[1] in
        // the same way, and detailB is stored for it.
        if (GameState.selectedSlot == 0) {
          lineY += 15;
          GameState.panelHeight += 15;
          text = GameState.getString(594);
          line = GameState.fontCache[23].wrapText(text, 270);
          LevelRenderer.drawText(23, 0, line, 40, lineY, 0);
          GameState.fontCache[23].setText(line, null);
          step = Sprite.lineHeight + 6;
          GameState.panelHeight += step;
          lineY += step;
          GameState.detailB = (textId = detailOffset + 605 + 9 * GameState.selectedSlot) == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId));
          if ((detail = GameState.currentScreen == 3 && GameState.selectedSlot == 0 ? GameState.stringCache[1] : GameState.detailB) == null) {
            detail = "";
          }

          line = GameState.fontCache[23].wrapText(detail, 270);
          LevelRenderer.drawText(23, 0, line, 40, lineY, 0);
          GameState.fontCache[23].setText(line, null);
          step = Sprite.lineHeight + 6;
          GameState.panelHeight += step;
        }

        GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
      }

      GameLogic.drawBar(310, 51, GameState.panelHeight, 20, 212);
    } else if (GameState.currentScreen == 4) {
      text = GameState.getString(578);
      drawHeader(text);

      text = GameState.getString(584);
      caption = GameState.getString(585);
      GameState.drawDialog(text, caption, false);
      GameLogic.drawItemGrid();
    } else if (GameState.currentScreen == 5) {
      text = GameState.getString(582);
      drawHeader(text);

      text = GameState.getString(584);
      caption = GameState.getString(585);
      GameState.drawDialog(text, caption, false);
    } else if (GameState.currentScreen == 6) {
      text = GameState.getString(583);
      drawHeader(text);

      text = GameState.getString(584);
      caption = GameState.getString(585);
      GameState.drawDialog(text, caption, false);
    }
  }

  /**
   * Computes what drawHud shows each frame: progress values for the bar, the current actor and
   * name panel in mode 2, the open/close animation of each slot panel, and the blink timer.
   */
  static void updateHud() {
    if (GameState.hudMode != 0) {
      if (GameState.hudMode == 1) {
        // activeIndices is compared by reference. When it is one of the two named tables, progress
        // adds snowAmount and the maximum adds 4.
        if (GameState.activeIndices != GameState.keyCodesD && GameState.activeIndices != GameState.fixedTable2) {
          GameState.progress = GameState.cameraX;
          GameState.progressMax = GameState.cameraY;
        } else {
          GameState.progress = GameState.cameraX + GameState.snowAmount;
          GameState.progressMax = GameState.cameraY + 4;
        }
      } else if (GameState.hudMode == 2) {
        if (GameState.player != null) {
          // With an effect running, any visible name panel is told to slide out.
          if (GameState.effectIndex != 0 && GameState.cameraMode != 0) {
            GameState.cameraMode = 1;
          }

          // The current actor is picked again each frame. previousActor keeps last frame's pick so
          // cues fire only when the id changes.
          GameState.previousActor = GameState.currentActor;
          GameState.currentActor = null;

          // The first of the player's 10 children whose kind is accepted wins, and the loop breaks
          // there. Kind 9 is always taken, resets the slot panels and shows notice 1 at that
          // actor.
          for (int index = 0; index < 10; index++) {
            if (GameState.player.children[index] != null) {
              int kind = Actor.reverseDirection(index);
              Actor child = GameState.player.children[index];
              if (kind == 9) {
                GameState.currentActor = child;
                if (GameState.previousActor != null && GameState.previousActor.id == GameState.currentActor.id) {
                  break;
                }

                GameState.buttons[5].setAnim(31, -1);
                resetSlots();
                GameState.showNotice(1, GameState.currentActor.screenX, GameState.currentActor.screenY, GameState.currentActor.state[0]);
                break;
              }

              if (kind == 2) {
                // Kind 2 is accepted unless the panel is sliding in for a type-2 actor. The child
                // must also be at or past spareIndex, or the spare's kind must be 55, or it must
                // come before the player by isBefore.
                if ((GameState.cameraMode != 3 || GameState.currentActor == null || GameState.currentActor.type != 2)
                    && (index >= Actor.spareIndex || Actor.reverseDirection(Actor.spareIndex) == 55 || Actor.isBefore(GameState.player, child))) {
                  GameState.currentActor = child;
                  if (GameState.previousActor != null && GameState.previousActor.id == GameState.currentActor.id && GameState.cameraMode == 2) {
                    break;
                  }

                  GameState.buttons[8].setAnim(18, -1);
                  Sprite2 marker = GameState.buttons[8];
                  marker.x = GameState.currentActor.screenX;
                  marker.y = GameState.currentActor.screenY - 55;
                  // The name comes from string subType + 258, and the panel width is the text
                  // width plus 2. For example, a 78-pixel name rests at 320 - 80 = 240.
                  int textId = GameState.currentActor.subType + 258;
                  GameState.actorName = textId == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId));
                  GameState.fontCache[23].setText(GameState.actorName, null);
                  GameState.cameraDist = Sprite.textWidth + 2;
                  GameState.cameraTime = 0;
                  // A panel that is sliding out is turned into a resize; a closed panel starts
                  // sliding in from 320.
                  if (GameState.cameraMode == 1) {
                    GameState.cameraGoal = 320 - GameState.panelSlideX;
                    GameState.cameraMode = 2;
                  }

                  if (GameState.cameraMode == 0) {
                    GameState.cameraMode = 3;
                    GameState.cameraGoal = GameState.cameraDist;
                    GameState.panelSlideX = 320;
                  }
                  break;
                }
              } else if (kind == 7) {
                // Kinds 7 and 6 use the same ordering test, switch the marker animation to 35, and
                // send a held name panel into its slide out.
                if (index >= Actor.spareIndex || Actor.reverseDirection(Actor.spareIndex) == 55 || Actor.isBefore(GameState.player, child)) {
                  GameState.currentActor = child;
                  if (GameState.previousActor != null && GameState.previousActor.id == GameState.currentActor.id) {
                    break;
                  }

                  GameState.buttons[8].setAnim(35, -1);
                  if (GameState.cameraMode == 2) {
                    GameState.cameraMode = 1;
                  }
                  break;
                }
              } else if (kind == 6) {
                if (index >= Actor.spareIndex || Actor.reverseDirection(Actor.spareIndex) == 55 || Actor.isBefore(GameState.player, child)) {
                  GameState.currentActor = child;
                  if (GameState.previousActor != null && GameState.previousActor.id == GameState.currentActor.id) {
                    break;
                  }

                  GameState.buttons[8].setAnim(35, -1);
                  if (GameState.cameraMode == 2) {
                    GameState.cameraMode = 1;
                  }
                  break;
                }
              } else if (kind == 55) {
                // Kind 55 becomes current with no cue.
                GameState.currentActor = child;
                if (GameState.previousActor != null && GameState.previousActor.id == GameState.currentActor.id) {
                  break;
                }
                break;
              }
            }
          }
        }

        updateCamera();
        // When there is no type-55 or type-9 actor to anchor to, or an actor is held, open or
        // opening slots (states 2 and 3) are moved to state 1, which closes them.
        if (GameState.currentActor == null || GameState.currentActor.type != 55 && GameState.currentActor.type != 9 || GameState.actorHeld) {
          for (int slot = 0; slot < 5; slot++) {
            if (GameState.slots[slot][3] != 0 && GameState.slots[slot][3] != 1) {
              GameState.slots[slot][3] = 1;
            }
          }
        }

        // Slot fields as used here and in drawHud: 0 and 1 are the anchor x and y, 2 the label id
        // (-1 means unused), 3 the state, 4 the full width, 5 the width drawn, and 6 the label
        // kind.
        for (int slot = 0; slot < 5; slot++) {
          if (GameState.slots[slot][2] != -1) {
            if (GameState.currentActor != null) {
              if (GameState.currentActor.type == 55) {
                // A type-55 anchor places the slot at its position plus half its width, half the
                // slot width, and the offsets in state[7] and state[8]; a type-9 anchor syncs its
                // screen position first.
                GameState.slots[slot][0] =
                  GameState.currentActor.screenX
                    + (GameState.currentActor.state[1] >> 1)
                    + (GameState.slots[slot][4] >> 1)
                    + GameState.currentActor.state[7];
                GameState.slots[slot][1] = GameState.currentActor.screenY + GameState.currentActor.state[8];
              } else if (GameState.currentActor.type == 9) {
                GameState.currentActor.syncScreenPos();
                GameState.slots[slot][0] = GameState.currentActor.screenX + (GameState.slots[slot][4] >> 1);
                GameState.slots[slot][1] = GameState.currentActor.screenY;
              }
            }

            if (GameState.slots[slot][3] != 0 && !GameState.actorHeld) {
              if (GameState.slots[slot][3] == 1) {
                // State 1 shrinks the slot by 350 * deltaTime >> 10 until the width is 24 or less,
                // then sets state 0. For example, 33 ms gives 11550 >> 10, which is 11 pixels.
                // State 3 grows it by the same amount and sets state 2 once it reaches field 4.
                if (GameState.slots[slot][5] > 24) {
                  GameState.slots[slot][5] -= 350 * GameState.deltaTime >> 10;
                } else {
                  GameState.slots[slot][3] = 0;
                }
              } else if (GameState.slots[slot][3] != 2) {
                if (GameState.slots[slot][3] == 3) {
                  GameState.buttons[5].setAnim(31, -1);
                  if (GameState.slots[slot][5] >= GameState.slots[slot][4]) {
                    GameState.slots[slot][5] = GameState.slots[slot][4];
                    GameState.slots[slot][3] = 2;
                  } else {
                    GameState.slots[slot][5] += 350 * GameState.deltaTime >> 10;
                  }
                }
              }
            } else {
              // A slot with state 0, or any slot while an actor is held, is fully reset.
              resetSlot(slot);
            }
          }
        }

        if (GameState.currentActor != null) {
          GameState.buttons[8].update(GameState.deltaTime);
        }

        if (GameState.cameraMode != 0) {
          GameState.buttons[5].update(GameState.deltaTime);
        }

        GameState.progress = 0;
        GameState.progressMax = 100;
      } else if (GameState.hudMode == 3) {
        updateCamera();
        if (GameState.currentActor != null) {
          GameState.buttons[8].update(GameState.deltaTime);
        }

        if (GameState.cameraMode != 0) {
          GameState.buttons[5].update(GameState.deltaTime);
        }

        GameState.progress = 0;
        GameState.progressMax = 100;
      } else if (GameState.hudMode == 4 || GameState.hudMode == 5) {
        GameState.progress = Actor.displayScore;
        GameState.progressMax = Actor.targetScore;
      }
    }

    if (GameState.hudMode != 0) {
      // Elapsed time is capped at 200 ms, so one long frame cannot skip a blink phase. When the
      // timer runs out, blink flips: on phases last 1000 ms, and off phases get a new
      // randomRange(3000, 5000).
      int elapsed = GameState.deltaTime > 200 ? 200 : GameState.deltaTime;
      if ((GameState.blinkTimer -= elapsed) < 0) {
        if (GameState.blink = !GameState.blink) {
          GameState.blinkTimer = 1000;
        } else {
          GameState.blinkTimer = GameState.randomRange(3000, 5000);
        }
      }
    }
  }

  /**
   * Paints the HUD for the current mode using the values updateHud left. Mode 0 draws nothing, and
   * mode 3 has no branch here.
   */
  static void drawHud() {
    if (GameState.hudMode == 0) {
      return;
    } else if (GameState.hudMode == 1) {
      drawProgressBar();
    } else if (GameState.hudMode == 7) {
      if (GameState.effectCount > 0) {
        int drawn = 0;

        // actorEffects rows hold an actor key, an event id, and an x and y offset. A row whose
        // actor is gone is cleared and effectCount drops by one. The event is placed 55 pixels
        // above the actor, with false passed when the x offset is negative and true otherwise.
        for (int n = 0; n < 20 || drawn > GameState.effectCount; n++) {
          if (GameState.actorEffects[n][0] > -1) {
            Actor actor;
            if ((actor = SpriteQueue.findByKey(GameState.actorEffects[n][0])) == null) {
              GameState.actorEffects[n][0] = -1;
              GameState.actorEffects[n][1] = -1;
              GameState.actorEffects[n][2] = 0;
              GameState.actorEffects[n][3] = 0;
              GameState.effectCount--;
            } else {
              if (GameState.actorEffects[n][2] < 0) {
                LevelRenderer.addEvent(
                  GameState.actorEffects[n][1],
                  actor.screenX + GameState.actorEffects[n][2],
                  GameState.actorEffects[n][3] + actor.screenY - 55,
                  false);
              } else {
                LevelRenderer.addEvent(
                  GameState.actorEffects[n][1],
                  actor.screenX + GameState.actorEffects[n][2],
                  GameState.actorEffects[n][3] + actor.screenY - 55,
                  true);
              }

              drawn++;
            }
          }
        }
      }
    } else if (GameState.hudMode == 2) {
      // Mode 2 draws nothing here while isFrozen is set, except the counter further down.
      if (!GameState.isFrozen) {
        if (GameState.currentActor != null) {
          // The marker sits at (-7, -51) from a type-2 actor and 20 pixels above type-6 or type-7
          // actors.
          if (GameState.currentActor.type == 2) {
            GameState.buttons[8].x = GameState.currentActor.screenX - 7;
            GameState.buttons[8].y = GameState.currentActor.screenY - 51;
          } else if (GameState.currentActor.type == 6 || GameState.currentActor.type == 7) {
            GameState.buttons[8].x = GameState.currentActor.screenX;
            GameState.buttons[8].y = GameState.currentActor.screenY - 20;
          }
        }

        if (!GameState.actorHeld && GameState.effectIndex == 0) {
          for (int slot = 0; slot < 5; slot++) {
            if (GameState.slots[slot][3] != 0) {
              // Each visible slot is drawn from x - width to x: frame 65 at the left edge, a black
              // 24-pixel band under a white 20-pixel band, and frame 66 at the right edge.
              GameState.fontCache[11].drawFrame(GameState.screenGraphics, 65, GameState.slots[slot][0] - GameState.slots[slot][5], GameState.slots[slot][1], 0, 0, 0);
              GameState.screenGraphics.setColor(0);
              GameState.fillRectMirrored(GameState.screenGraphics, GameState.slots[slot][0] - GameState.slots[slot][5], GameState.slots[slot][1] - 12, GameState.slots[slot][5], 24);
              GameState.screenGraphics.setColor(16777215);
              GameState.fillRectMirrored(GameState.screenGraphics, GameState.slots[slot][0] - GameState.slots[slot][5], GameState.slots[slot][1] - 10, GameState.slots[slot][5], 20);
              GameState.fontCache[11].drawFrame(GameState.screenGraphics, 66, GameState.slots[slot][0], GameState.slots[slot][1], 0, 0, 0);
            }

            // Labels appear only on fully open slots (state 2). Label kind 1 draws the text of id
            // field 2; any other kind draws the literal "Teleport".
            if (GameState.slots[slot][3] == 2) {
              if (GameState.slots[slot][6] == 1) {
                int nameIndex = GameState.slots[slot][2];
                LevelRenderer.drawText(23, 0, nameIndex == -1 ? "Error" : (nameIndex < -1 ? GameState.stringCache[-nameIndex] : GameState.getString(nameIndex)), GameState.slots[slot][0] - 4, GameState.slots[slot][1], 10);
              } else {
                LevelRenderer.drawText(23, 0, "Teleport", GameState.slots[slot][0] - 4, GameState.slots[slot][1], 10);
              }
            }
          }
        }

        if (GameState.effectCount > 0) {
          int drawn = 0;

          for (int n = 0; n < 20 || drawn > GameState.effectCount; n++) {
            if (GameState.actorEffects[n][0] > -1) {
              Actor actor;
              if ((actor = SpriteQueue.findByKey(GameState.actorEffects[n][0])) == null) {
                GameState.actorEffects[n][0] = -1;
                GameState.actorEffects[n][1] = -1;
                GameState.actorEffects[n][2] = 0;
                GameState.actorEffects[n][3] = 0;
                GameState.effectCount--;
              } else {
                if (GameState.actorEffects[n][2] < 0) {
                  LevelRenderer.addEvent(
                    GameState.actorEffects[n][1],
                    actor.screenX + GameState.actorEffects[n][2],
                    GameState.actorEffects[n][3] + actor.screenY - 55,
                    false);
                } else {
                  LevelRenderer.addEvent(
                    GameState.actorEffects[n][1],
                    actor.screenX + GameState.actorEffects[n][2],
                    GameState.actorEffects[n][3] + actor.screenY - 55,
                    true);
                }

                drawn++;
              }
            }
          }
        }
      }

      // When stat3 is 1, the counter "timers2[stat1]/stat2" is drawn at (230, 63), over dialog
      // frame 9 if it is loaded.
      if (GameState.stat3 != 0 && GameState.stat3 == 1) {
        if (GameState.dialogs[9] != null) {
          GameState.dialogs[9].drawFrame(GameState.screenGraphics, 0, 195, 63, 0, 0, 0);
        }

        LevelRenderer.drawText(23, 4, GameState.timers2[GameState.stat1] + "/" + GameState.stat2, 230, 63, 6);
      }
    } else if (GameState.hudMode != 3 && (GameState.hudMode == 4 || GameState.hudMode == 5)) {
      int frameX = GameState.buttons[6].x;
      int frameY = GameState.buttons[6].y + 32;
      // bonusFill uses the same fixed-point formula as the bar, but with displayBonus, so the
      // bonus marker lines up with bar pixels.
      int bonusFill = (Actor.displayBonus << 8) / GameState.progressMax * GameState.barScale + (GameState.fixedOne >> 1) >> 8;
      // Without a full redraw, drawing is clipped to frame 39's rectangle, so only the bar area is
      // repainted.
      if (!GameState.isHorizontal) {
        int offsetX = GameState.buttons[6].sheet.frameLeft(39);
        int offsetY = GameState.buttons[6].sheet.frameTop(39);
        int frameW = GameState.buttons[6].sheet.frameWidth(39);
        int frameH = GameState.buttons[6].sheet.frameHeight(39);
        GameState.setClipMirrored(GameState.screenGraphics, frameX + offsetX, frameY + offsetY, frameW, frameH);
      } else {
        GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
      }

      GameState.buttons[6].sheet.drawFrame(GameState.screenGraphics, 39, frameX, frameY, 0, 0, 0);
      drawProgressBar();
      int fill = (GameState.progress << 8) / GameState.progressMax * GameState.barScale + (GameState.fixedOne >> 1) >> 8;
      // Marker frame 40 is drawn 5 pixels left of the bonus position; icon frame 31 is drawn 1
      // pixel left of the fill's end.
      GameState.buttons[6].sheet.drawFrame(GameState.screenGraphics, 40, -5 + GameState.progressBarX + bonusFill, frameY, 0, 0, 0);
      if (GameState.showIcon) {
        GameState.buttons[6].sheet.drawFrame(GameState.screenGraphics, 31, GameState.progressBarX + fill - 1, 21, 0, 0, 0);
      }

      // Without a full redraw this returns early, before the message and before isHorizontal is
      // cleared.
      if (!GameState.isHorizontal) {
        return;
      }

      if (GameState.messageText != null && !GameState.skipPrompt && GameState.panelState != 2 && GameState.messageTimer < 6000) {
        // The message drifts from y 24 to y 274 over 6000 ms; for example, at 3000 ms it is at 24
        // + 125 = 149. It is skipped when the timer is 0, so the first frame only starts the
        // timer. A confirm sets the timer to 6000, which ends the message.
        int textY = 24 + 250 * GameState.messageTimer / 6000;
        if (GameState.messageTimer > 0) {
          LevelRenderer.drawText(25, 0, GameState.messageText, 221, textY + 1, 17);
          LevelRenderer.drawText(25, 4, GameState.messageText, 220, textY, 17);
        }

        GameState.messageTimer += GameState.deltaTime;
        if (GameState.isKeyTapped(5) || GameState.isKeyTapped(11) || GameState.isStateSecond()) {
          GameState.messageTimer = 6000;
        }
      }

      GameState.isHorizontal = false;
    }
  }

  /**
   * Paints the conversation panel left by updateDialog. State 0 shows the narration line with an
   * optional speaker label, and state 2 shows the choice rows and arrows.
   */
  public static final void drawDialog() {
    int value = GameState.conversation.getSlotOrDefault(23, 0);
    // savedValue follows slot 23 when it is unset (-1), or when both the old and new values are 0
    // or 99.
    if (GameState.savedValue == -1 || (GameState.savedValue == 99 || GameState.savedValue == 0) && (value == 99 || value == 0)) {
      GameState.savedValue = value;
    }

    // Slot value -999 with canPick still set shows only the status line through showTextWithId.
    // Otherwise the panel is drawn only after any countdown and while autoSelect is off.
    if (value == -999 && GameState.canPick) {
      GameState.showTextWithId(GameState.statusLine, -1, (String) null, (String) null, -1, -1);
    } else if (GameState.countdown <= 0 && !GameState.autoSelect) {
      boolean isError = false;
      // A status line equal to "Error" is blanked, and its text is not drawn this frame.
      if (GameState.statusLine != null && GameState.statusLine.compareTo("Error") == 0) {
        GameState.statusLine = "";
        isError = true;
      }

      if (GameState.panelState == 0) {
        GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
        if (GameState.statusLine != null && !isError) {
          if (GameState.skipPrompt) {
            GameState.statusLine = GameState.fillPlaceholder(GameState.statusLine, "", true);
          }

          // The narration is wrapped to 225 pixels. kind selects the background style: 2 for -999,
          // 0 for 99, and 1 otherwise.
          String wrapped = ScriptEngine.wrapText(GameState.fontCache[23], GameState.statusLine, 225);
          GameState.fontCache[23].setText(wrapped, null);
          int lineHeight = Sprite.lineHeight;
          int kind = value == -999 ? 2 : (value == 99 ? 0 : 1);
          int labelY = 200 - lineHeight - 10 - 2;
          if (!GameState.skipPrompt || GameState.panelState != 2) {
            GameState.screenGraphics.setColor(0);
            GameState.fillRectMirrored(GameState.screenGraphics, 0, 200 - lineHeight - 10, 320, lineHeight + 10 + 240 - 200);
          }

          int textX = GameState.menuOffset(kind, lineHeight + 10, 200 - lineHeight + 15, GameState.altFlag != 0, false);
          // Adding 258 maps values 0 to 15 to speaker strings 258 to 273; 99 uses 258 too. For
          // example, value 5 gives string 263. The suffix is string 438, or 455 when altFlag is
          // set.
          if (value + 258 >= 258 && value + 258 <= 273 || value == 99) {
            int textId = value == 99 ? 258 : value + 258;
            String label = textId == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId));
            String suffix;
            if ((suffix = GameState.altFlag == 0 ? GameState.getString(438) : GameState.getString(455)) != null) {
              label = label + " " + suffix;
            }

            GameState.screenGraphics.setColor(0);
            int labelHeight = GameState.fontCache[23].getHeight() + 4;
            GameState.fillRectMirrored(GameState.screenGraphics, 0, labelY, 320, labelHeight);
            LevelRenderer.drawText(25, GameState.altFlag == 0 ? 4 : 3, label, 5, labelY + GameState.fontCache[23].getHeight() + 2, 36);
          }

          LevelRenderer.drawText(23, 0, wrapped, textX, 200 - lineHeight + 4 + 15, 20);
        }

        GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
        if (GameState.conversation.getListCount() > 0) {
          GameState.buttons[2].x = 304;
          GameState.buttons[2].y = 220;
          GameState.buttons[2].setAnim(7);
          GameState.buttons[2].render();
          GameState.buttons[2].setAnim(0);
        }

        GameState.keyState &= ~0x1de0;
        if (!GameState.isFrozen) {
          if (GameState.skipPrompt) {
            LevelRenderer.drawTextBox(23, 4, GameState.getString(441), 160, 228 - GameState.fontCache[23].getHeight(), 33, GameState.fontCache[23].getHeight());
          } else if (GameState.isCheckpointReached) {
            LevelRenderer.drawTextBox(23, 4, GameState.getString(440), 160, 228, 17, GameState.fontCache[23].getHeight());
          } else if ((System.currentTimeMillis() & 0x100L) != 0L) {
            LevelRenderer.drawText(23, 4, GameState.getString(439), 160, 228, 17);
          }
        }
      }

      if (GameState.panelState == 2) {
        GameState.screenGraphics.setColor(0);
        // The three stored row offsets are cleared, then refilled as rows are drawn.
        GameState.rmsOffsets[0] = -1;
        GameState.rmsOffsets[1] = -1;
        GameState.rmsOffsets[2] = -1;
        if (GameState.textIds != null) {
          GameState.conversation.collectStates(14);
          int totalHeight = 0;

          // Each row is measured as lineHeight + 19 to place the block above y 224. For example,
          // two rows at 16 give 70, so rowY is 200 - 70 + 24 = 154, and the label goes 27 pixels
          // higher, at 127.
          for (int row = 0; row < GameState.conversation.getListCount(); row++) {
            int textId;
            String line = (textId = GameState.textIds[GameState.order[row]]) == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId));
            line = ScriptEngine.wrapText(GameState.fontCache[23], line, 230);
            GameState.fontCache[23].setText(line, null);
            totalHeight += Sprite.lineHeight + 10 + 9;
          }

          int rowY = 200 - totalHeight + 9 + 15;
          int labelY = rowY - 18 - 9;
          if (!GameState.skipPrompt || GameState.panelState != 2) {
            GameState.screenGraphics.setColor(0);
            GameState.fillRectMirrored(GameState.screenGraphics, 0, rowY - 18, 320, 240 - (rowY - 18));
          }

          if (value + 258 >= 258 && value + 258 <= 273 || value == 99) {
            int textId = value == 99 ? 258 : value + 258;
            String label = textId == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId));
            String suffix;
            if ((suffix = GameState.getString(438)) != null) {
              label = label + " " + suffix;
            }

            GameState.screenGraphics.setColor(0);
            int labelHeight = GameState.fontCache[23].getHeight() + 4;
            GameState.fillRectMirrored(GameState.screenGraphics, 0, labelY - 4, 320, labelHeight);
            LevelRenderer.drawText(25, 4, label, 5, labelY - 4 + GameState.fontCache[23].getHeight() + 2, 36);
          }

          if (GameState.conversation.getListCount() == 1 && (System.currentTimeMillis() & 0x100L) != 0L) {
            LevelRenderer.drawText(23, 4, GameState.getString(439), 160, 228, 17);
          }

          for (int row = 0; row < GameState.conversation.getListCount(); row++) {
            int textId;
            String line = (textId = GameState.textIds[GameState.order[row]]) == -1 ? "Error" : (textId < -1 ? GameState.stringCache[-textId] : GameState.getString(textId));
            line = ScriptEngine.wrapText(GameState.fontCache[23], line, 230);
            GameState.fontCache[23].setText(line, null);
            GameState.gridColumns[row] = rowY;
            // The selected row is highlighted (1) only when there is more than one row; a single
            // row always uses style 3.
            int kind = value == -999 ? 2 : (value == 99 ? 0 : 1);
            int highlight = 0;
            if (GameState.selectMenuOption(false) == row && GameState.conversation.getListCount() > 1) {
              highlight = 1;
            }

            if (GameState.conversation.getListCount() == 1) {
              highlight = 3;
            }

            // gridColumns and rmsOffsets keep each row's top y, and gridColumns also keeps the
            // next row's top. Drawn rows advance by lineHeight + 24.
            GameState.rmsOffsets[row] = rowY;
            GameState.fontCache[23].setText(line, null);
            int rowHeight = Sprite.lineHeight + 15;
            LevelRenderer.drawText(23, 0, line, GameState.menuOffsetEx(kind, rowHeight, rowY, 0, highlight, false) - 5, rowY + 7, 20);
            rowY += rowHeight + 9;
            GameState.gridColumns[row + 1] = rowY;
          }
        }

        GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
        // Scroll arrows appear only for a scrolling list: above the list when rows sit above the
        // cursor, and below it when rows sit below.
        if (GameState.scrollable) {
          if (GameState.cursor > 0) {
            GameState.buttons[2].x = 227;
            GameState.buttons[2].y = 168;
            GameState.buttons[2].setAnim(3);
            GameState.buttons[2].render();
            GameState.buttons[2].setAnim(0);
          }

          if (GameState.cursor < GameState.conversation.getListCount() - 1) {
            GameState.buttons[2].x = 227;
            GameState.buttons[2].y = 295;
            GameState.buttons[2].render();
          }
        }

        GameState.buttons[2].x = 16;
        GameState.buttons[2].y = 220;
        GameState.buttons[2].setAnim(5);
        GameState.buttons[2].render();
        GameState.buttons[2].setAnim(0);
      }
    }
  }

  /**
   * Allocates the 5 x 7 slot table on first use only, then clears all five slots through
   * resetSlot.
   */
  public static void resetSlots() {
    if (GameState.slots == null) {
      GameState.slots = new int[5][7];
    }

    for (int slot = 0; slot < 5; slot++) {
      resetSlot(slot);
    }
  }
}
