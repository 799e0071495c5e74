/*
 * Game is a Canvas that draws a gradient panel, runs an on-screen text keyboard, keeps a string
 * table and a small value set, and switches screen states, all through shared static fields. The
 * gradient panel is filled row by row from palette colours, blending between two colours in HSV
 * space when flagB is set. The keyboard state is gameMode2 (1 plain, 2 shift, 4 grid, 5 symbols),
 * with the grid cursor held in missCount (row) and hitCount (column). updateKeyboard reads keys
 * and calls pressKey, which edits inputBuffer and currentLabel and submits them. drawInputPanel
 * then redraws only the flagged cells unless canRepaint asks for a full redraw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable {
  private static int[][] tileMap;
  private static int[] tileIndices;
  private static String statusText;
  private static int[][] animFrames;
  private static byte[] dirtyFlags;
  private static int[] rowOffsets;
  private static int[] colOffsets;
  /**
   * Set back to 0 on every change made by setScreenState.
   */
  private static int scrollOffset3;
  /**
   * Current screen, from -1 to 6; only setScreenState changes it, and pressKey reads it before
   * creating a task.
   */
  private static int screenState;
  private static boolean sizeReady;
  private static boolean fontReady;
  private static boolean pendingSync;
  private static byte[] blockMap;
  private static Unit[] actorSlots;
  public static int lastKey;
  private static Unit bitmapCache;
  private static Unit bottomObject;
  public static Unit currentActor;
  private static int stageIndex;
  private static int cameraX2;
  private static int cameraY2;
  private static int cameraX3;
  private static int cameraY3;
  private static int cameraZ;
  private static int blinkTimer;
  private static boolean blinkPhase;
  private static boolean flagB;
  private static Image cursorImage;
  /**
   * Five rows of seven ints, allocated once by initMarkers.
   */
  private static int[][] markers;
  public static Unit selectedItem;
  private static String currentLabel;
  private static int gameMode2;
  /**
   * Text of the key shown as pressed; a grid cell is drawn with its selected frame when its text
   * equals this, and "xxx" is written to clear it.
   */
  public static String helpText;
  /**
   * When true, drawInputPanel redraws every grid cell and the panel background; drawInputPanel
   * clears it at the end, so a full redraw happens only once per request.
   */
  public static boolean canRepaint;
  private static int[] buttonColors;
  private static String[][] buttonLabels;
  private static String[][] dialogText;
  private static boolean[][] buttonEnabled;
  /**
   * Per-cell redraw flags for the grid; a cell that is not flagged is skipped unless canRepaint is
   * set.
   */
  private static boolean[][] cellFlags;
  private static boolean alerted;
  /**
   * True once inputBuffer holds 50 characters; it hides the grid and hint text and blocks grid
   * input.
   */
  private static boolean cursorHidden;
  public static boolean hasCamera;
  private static int hitCount;
  private static int missCount;
  /**
   * bestCombo and comboCount hold the previous grid cursor row and column, so that cell is flagged
   * and redrawn without its highlight.
   */
  private static int comboCount;
  private static int bestCombo;
  /**
   * levelTimer and bonusTimer save the grid cursor while a grid mode is open and restore it when a
   * typed key returns to mode 1.
   */
  private static int levelTimer;
  private static int bonusTimer;
  private static String[][] labelTable;
  private static int itemColumn;
  private static int cursorCol;
  private static int cursorRow;
  /**
   * Four-entry value set with -1 as the empty marker; cursorIndex3 is the index of the last filled
   * entry, or -1 when it is empty.
   */
  public static int[] keyStates;
  public static int cursorIndex3;
  private static boolean hasItemsLeft;
  private static boolean hasItemsRight;
  private static int bossHp;
  private static int bossMp;
  static int activeSlot2;
  private static Image cursorImage2;
  private static int inputTimer;
  /**
   * Text that is submitted on DONE; currentLabel receives the same typed keys but is also changed
   * by SPACE and DEL.
   */
  public static String inputBuffer;
  private static int inputLength;
  private static int cursorCharCode;
  public static Node[] widgets;
  public static boolean finished;
  public static int coins;
  /**
   * Slots 2 to 299 are filled by storeString; a negative code elsewhere refers to slot -code.
   */
  public static String[] stringTable;
  public static int targetId;
  private static boolean isNewGame;
  private static int[] rgbPalette;
  public static Graphics screenGraphics;
  /**
   * Draws a 10-pixel-high gradient panel at (cameraX3, cameraY3) and returns its right edge x;
   * cameraY2 must be non-zero or the division throws ArithmeticException.
   */
  private static int drawGradientPanel() {
    int cameraScaled = cameraX2 << 8;
  // Fixed-point ratio with 8 fractional bits: cameraX2 = 50 and cameraY2 = 100 give 128, that is
  // one half.
  int ratio = cameraScaled / cameraY2;
  int span = ratio * cameraZ;
  int width;
  // Panel width is ratio times cameraZ, shifted back down with half of cellSize added as a
  // rounding bias; ignoring the bias, ratio 128 and cameraZ 60 give 7680 >> 8 = 30 pixels.
  width = (span + (cellSize >> 1)) >> 8;
    // Each of the 10 rows is a 1-pixel line, and row / 2 makes every palette entry cover two rows,
    // so five entries are used.
    for (int row = 0; row < 10; ++row) {
      if (! flagB) {
        // Palette holds 17 entries per stage; the start colours begin at 3 + 17 * stage and the
        // end colours at 10 + 17 * stage.
        int color = rgbPalette[3 + (17 * stageIndex) + (row / 2)];
        screenGraphics.setColor(color);
      } else if (flagB) {
        // On stage 2 the scroll position picks one of two fixed colour blocks, at 54 or at 71,
        // instead of a blend.
        if (stageIndex == 2 && Unit.curScroll < Unit.dropCount) {
          int color = rgbPalette[54 + (row / 2)];
          screenGraphics.setColor(color);
        } else if (stageIndex == 2 && Unit.curScroll > Unit.flushCount) {
          int color = rgbPalette[71 + (row / 2)];
          screenGraphics.setColor(color);
        } else {
          // blend the start and end palette colours in HSV space
          int startColor = rgbPalette[3 + (17 * stageIndex) + (row / 2)];
          int endColor = rgbPalette[10 + (17 * stageIndex) + (row / 2)];
          int step = 1;
          int scale = ratio;
          int endCopy = endColor;
          int startCopy = startColor;
          // Packed HSV keeps hue in bits 16 to 24 (9 bits, so up to 511), saturation in bits 8 to
          // 15 and value in bits 0 to 7.
          int startHsv = rgbToHsv(startCopy);
          int h1;
          h1 = (startHsv >> 16) & 511;
          int s1;
          s1 = (startHsv >> 8) & 255;
          int v1;
          v1 = startHsv & 255;
          int endHsv = rgbToHsv(endCopy);
          int h2;
          h2 = (endHsv >> 16) & 511;
          int s2;
          s2 = (endHsv >> 8) & 255;
          int v2;
          v2 = endHsv & 255;
          // When the hues are more than 180 degrees apart the larger one is moved down by 360 so
          // the blend takes the short way round; h1 = 350 and h2 = 10 become -10 and 10, so
          // halfway gives 0 rather than 180.
          if (h1 > h2 && (h1 - h2) > 180) {
            h1 = h1 - 360;
          } else if (h1 < h2 && (h2 - h1) > 180) {
            h2 = h2 - 360;
          }
          int dh = h2 - h1;
          int hueDelta = dh;
          // Each channel moves from start toward end by ratio in fixed point, so the blend amount
          // is the same cameraX2 / cameraY2 fraction that sets the width.
          int hStep = fixedMul(hueDelta << 8, scale);
          int hue = h1 + ((hStep + (cellSize >> 1)) >> 8);
          int sDelta = s2 - s1;
          int sStep = fixedMul(sDelta << 8, scale);
          int sat = s1 + ((sStep + (cellSize >> 1)) >> 8);
          int vDelta = v2 - v1;
          int vStep = fixedMul(vDelta << 8, scale);
          int val = v1 + ((vStep + (cellSize >> 1)) >> 8);
          // A hue that the wrap step left negative is brought back into 0 to 359 before packing.
          if (hue < 0) hue = hue + 360;
          int hsv = ((hue & 511) << 16) | ((sat & 255) << 8) | (val & 255);
          int packedCopy = hsv;

          int hueDeg;
          hueDeg = (hsv >> 16) & 511;
          int satVal;
          satVal = (hsv >> 8) & 255;
          int valVal;
          valVal = hsv & 255;
          int redOut, greenOut, blueOut;


          // With no saturation the colour is a grey, and the value byte is copied into all three
          // channels.
          if (satVal == 0) {
            int grayCopy = valVal;
            int gray;
            gray = valVal & 255;
            redOut = ((gray & 255) << 16) | ((gray & 255) << 8) | (grayCopy & 255);
          } else {
            int hueScaled = hueDeg << 8;
            int satScaled = fixedDiv(satVal << 8, Updatable.X);
            int valScaled = fixedDiv(valVal << 8, Updatable.X);
            if (hueScaled == 360) {
              hueScaled = 0;
            }
            int hueFrac = fixedDiv(hueScaled, Updatable.U);
            int sector;
            // Integer part of hue / U picks one of six colour sectors, and rem keeps the
            // fractional part for the ramp inside that sector.
            sector = hueFrac >> 8;
            int hueFracA = hueFrac;
            int hueFracB = hueFrac;
            int sectorCopy = sector;
            int rem = hueFracA - (sector << 8);
            // offA is v(1 - s), offC is v(1 - s*f) and offE is v(1 - s(1 - f)), with f the
            // fractional part; each sector below assigns these and v to red, green and blue.
            int offA = fixedMul(valScaled, cellSize - satScaled);
            int offB = fixedMul(satScaled, rem);
            int offC = fixedMul(valScaled, cellSize - offB);
            int cellCopy = cellSize;
            int remCopy = rem;
            int offD = fixedMul(satScaled, cellSize - remCopy);
            int offE = fixedMul(valScaled, cellSize - offD);
            int cellCopy2 = cellSize;

            int red = 0;
            int green = 0;
            int blue = 0;
            switch (sectorCopy) {
              case 0:
                red = (fixedMul(valScaled, Updatable.X) + (cellSize >> 1)) >> 8;
                green = (fixedMul(offE, Updatable.X) + (cellSize >> 1)) >> 8;
                blue = (fixedMul(offA, Updatable.X) + (cellSize >> 1)) >> 8;
                break;
              case 1:
                red = (fixedMul(offC, Updatable.X) + (cellSize >> 1)) >> 8;
                green = (fixedMul(valScaled, Updatable.X) + (cellSize >> 1)) >> 8;
                blue = (fixedMul(offA, Updatable.X) + (cellSize >> 1)) >> 8;
                break;
              case 2:
                red = (fixedMul(offA, Updatable.X) + (cellSize >> 1)) >> 8;
                green = (fixedMul(valScaled, Updatable.X) + (cellSize >> 1)) >> 8;
                blue = (fixedMul(offE, Updatable.X) + (cellSize >> 1)) >> 8;
                break;
              case 3:
                red = (fixedMul(offA, Updatable.X) + (cellSize >> 1)) >> 8;
                green = (fixedMul(offC, Updatable.X) + (cellSize >> 1)) >> 8;
                blue = (fixedMul(valScaled, Updatable.X) + (cellSize >> 1)) >> 8;
                break;
              case 4:
                red = (fixedMul(offE, Updatable.X) + (cellSize >> 1)) >> 8;
                green = (fixedMul(offA, Updatable.X) + (cellSize >> 1)) >> 8;
                blue = (fixedMul(valScaled, Updatable.X) + (cellSize >> 1)) >> 8;
                break;
              case 5:
                red = (fixedMul(valScaled, Updatable.X) + (cellSize >> 1)) >> 8;
                green = (fixedMul(offA, Updatable.X) + (cellSize >> 1)) >> 8;
                blue = (fixedMul(offC, Updatable.X) + (cellSize >> 1)) >> 8;
                break;
              default:
                break;
            }
            // Channels are masked to 8 bits and packed as 0xRRGGBB for Graphics.setColor.
            redOut = ((red & 255) << 16) | ((green & 255) << 8) | (blue & 255);
          }
          int packedColor = redOut;
          int rgbColor = redOut;
          screenGraphics.setColor(rgbColor);
        }
      }
      int panelX = cameraX3;
      int y = cameraY3 + row;
      fillRect(screenGraphics, panelX, y, width, 1 );
    }
    // Slides cursorImage from 60 pixels left of the panel toward its right end as blinkTimer falls
    // from 850 to 0.
    if (blinkPhase) {
      int x = cameraX3 - 60;
      int w = cameraX3 + cameraZ - x;
      int blinkRemain = 850 - blinkTimer;
      int blinkScaled = blinkRemain << 8;
      // Traced: cameraX3 = 20 and cameraZ = 100 give x = -40 and w = 160; blinkTimer = 425 gives
      // 108800 / 850 = 128, and 128 * 160 >> 8 = 80, so blinkX = 40 (ignoring the bias).
      int blinkX = x + (((blinkScaled / 850) * w + (cellSize >> 1)) >> 8);
      int panelX1 = cameraX3;
      int panelY1 = cameraY3;
      // Clip limits the icon to the panel width and its top 5 rows, so the part of the slide
      // outside the panel is not drawn.
      setClipRect(screenGraphics, panelX1, panelY1, width, 5);
      Image icon = cursorImage;
      int iconY = cameraY3 + 2;
      int iconX = blinkX;
      Image icon2 = icon;
      Graphics gfx = screenGraphics;
      drawImageSafe(gfx, icon2, iconX, iconY, 6, true);
    }
    // Restores the full 176 by 206 clip, so later drawing is not cut to the panel.
    setClipRect(screenGraphics, 0, 0, 176, 206);
    return cameraX3 + width;
  }
  private static void initMarkers() {
    // Allocates only once; later calls just reset the rows in place.
    if (markers == null) {
      markers = new int[5][7];
    }
    for (int row = 0; row < 5; row++) {
      resetMarkerRow(row);
    }
  }
  private static void resetMarkerRow(int row) {
    if (markers == null || row < 0 || row >= 5) {
      return;
    }
    // Column 3 and column 5 are set to 0 and columns 0, 1, 2 and 4 to -1; column 6 is left as it
    // was.
    markers[row][3] = 0;
    markers[row][0] = -1;
    markers[row][1] = -1;
    markers[row][2] = -1;
    markers[row][4] = -1;
    markers[row][5] = 0;
  }
  private static void drawInputPanel() {
    widgets[25].setFrame(0 );
    if (canRepaint) {
      screenGraphics.setColor(0x111111);
      alerted = true;
    }
    // Frame 81 of widget 13 is drawn only while there is typed text, centred on the bottom-right
    // corner; the -3 and +3 cancel out.
    if (inputBuffer.length() > 0) {
      Node widget = widgets[13];
      Graphics gfx = screenGraphics;
      int x = 176 - (widgets[13].getWidth(81) >> 1);
      int y = 206 - (widgets[13].getHeight(81) >> 1) - 3 + 3;
      int x2 = x;
      Graphics gfx2 = gfx;
      Node widget2 = widget;
      widget.draw(gfx2, 81, x,  y, 0 , 0 , 0 );
    }
    Node widget = widgets[13];
    Graphics gfx = screenGraphics;
    int x = (widgets[13].getWidth(77) >> 1) + 9;
    int y = 206 - (widgets[13].getHeight(77) >> 1) + 3 - 17;
    int x2 = x;
    Graphics gfx2 = gfx;
    Node widget2 = widget;
    widget.draw(gfx2, 77, x,  y, 0 , 0 , 0 );
    // The key grid is drawn only in grid mode 4 and only while there is still room for input.
    if (gameMode2 != 1) {
      if (gameMode2 == 4 && !cursorHidden) {
        if (canRepaint) {
          // A full repaint clears the lower area from y = 84 before the cells are drawn again.
          fillBuffer(-1157627904);
          fillRectClipped(screenGraphics, 0, 84, 176, 122);
          buttonEnabled[3][1] = false;
        }
        // Rows start at y = 120 and are 18 pixels apart; each row starts at its own x from
        // buttonColors, and columns step by 18.
        int rowY = 120;
        for (int r = 0; r < dialogText.length; r++) {
          int colX = buttonColors[r];
          for (int c = 0; c < dialogText[r].length; c++) {
            // The cell under the previous cursor is flagged so it is redrawn without its outline.
            if (r == bestCombo && c == comboCount) {
              cellFlags[r][c] = true;
            }
            if (dialogText[r][c].compareTo("EMO") == 0 || dialogText[r][c].compareTo("") == 0) {
              // the EMO key and empty cells are not drawn
            } else {
              // A cell that was only flagged loses its flag once it is drawn unselected, so it is
              // not redrawn on later frames.
              if (canRepaint || cellFlags[r][c]) {
                int selected;
                if (helpText.compareTo(dialogText[r][c]) == 0) {
                  selected = 1;
                } else {
                  cellFlags[r][c] = false;
                  selected = 0;
                }
                Node keyWidget = widgets[20];
                Graphics gfx3 = screenGraphics;
                int yy = rowY + 1;
                int xx = colX + 1;
                int frame = selected + 0;
                Graphics gfx4 = gfx3;
                Node keyWidget2 = keyWidget;
                keyWidget.draw(gfx4, frame, xx,  yy, 0 , 0 , 0 );
                if (dialogText[r][c].compareTo("\\[13]") == 0) {
                  drawFormattedText(25, 4, dialogText[r][c], colX + 9 + 1, rowY + 9, 3 );
                } else {
                  drawFormattedText(25,
                                    4, dialogText[r][c],
                                    colX + 9 + 1,
                                    rowY + 9,
                                    3 );
                }
                // The current cursor cell, row missCount and column hitCount, gets a 16 by 16
                // outline inside its 18-pixel cell.
                if (r == missCount && c == hitCount) {
                  screenGraphics.setColor(33023);
                  drawRect(screenGraphics, colX + 1, rowY + 1, 16, 16 );
                }
              }
            }
            colX += 18;
          }
          rowY += 18;
        }
      }
    }
    screenGraphics.setColor(0x111111);
    // Bar is centred on y = 186 and is 2 pixels taller than widget 23's text.
    int barY = 186 - (widgets[23].getTotalHeight() >> 1);
    int barH = widgets[23].getTotalHeight() + 2;
    fillRect(screenGraphics, 0, barY, 176, barH );
    // Hint text 457 is shown in grid mode, and 456 otherwise unless the buffer is full.
    if (gameMode2 == 4) {
      drawScrollingText(23, 4,
                        getCachedString(457),
                        88, 187, 3,
                        166,
                        widgets[23].getTotalHeight());
    } else if (! cursorHidden) {
      drawScrollingText(23, 4,
                        getCachedString(456),
                        88, 187, 3,
                        166,
                        widgets[23].getTotalHeight());
    }
    canRepaint = false;
  }
  private static void updateKeyboard() {
    // 50 characters is the input limit used throughout this keyboard.
    if (inputBuffer.length() < 50) {
      cursorHidden = false;
    } else {
      cursorHidden = true;
    }
    int typed = 0;
    // Key 18 commits the pending character and submits at once; an underscore code is not
    // appended.
    if (isKeyJustReleased(18) && gameMode2 != 4) {
      if (cursorCharCode != 0x5F && inputBuffer.length() < 50) {
        inputBuffer = "" + inputBuffer + (char) cursorCharCode;
      }
      pressKey("DONE2" );
      helpText = "DONE2" ;
      hasCamera = true;
      alerted = false;
      return;
    } else {
      if (gameMode2 != 4) {
        try {
          // Typing is read in every mode except the grid, and any exception it throws is ignored.
          typed = handleTextInput(50);
        } catch (Exception exception) {}
      }
      // Key 16 toggles grid mode 4: leaving it returns to mode 1, and entering it flags every cell
      // and asks for a full repaint.
      if (isKeyJustReleased(16) && gameMode2 != 5 && !cursorHidden) {
        if (gameMode2 == 4) {
          gameMode2 = 1;
          alerted = false;
          return;
        } else {
          canRepaint = true;
          buttonEnabled[3][1] = false;
          for (int r = 0; r < dialogText.length; r++) {
            for (int c = 0; c < dialogText[r].length; c++) {
              cellFlags[r][c] = true;
            }
          }
          gameMode2 = 4;
          inputTimer = 1;
          try {
            typed = handleTextInput(50);
          } catch (Exception exception) {}
        }
      }
      if (typed == 1) {
        playTrackIndex(0, 34, false);
      }
      // Grid navigation runs only on a key release or while key 5 or 11 is held; with no key,
      // helpText is reset to "xxx".
      if ((gameMode2 == 4 || gameMode2 == 5) && inputBuffer.length() < 50) {
        if (findJustReleasedKey() != -1 || isKeyHeld(5) || isKeyHeld(11)) {
          labelTable = null;
          if (gameMode2 == 4) {
            labelTable = dialogText;
          } else if (gameMode2 == 5) {
            // the symbols mode leaves the table unset
          } else {
            labelTable = buttonLabels;
          }
          // Saves the old cursor before it moves so drawInputPanel can redraw that cell.
          bestCombo = missCount;
          comboCount = hitCount;
          // Up and down wrap around the rows, then the column is clamped to the new row's length:
          // column 9 of a 10-key row becomes column 5 on a 6-key row.
          if (isKeyJustReleased(1)||isKeyJustReleased(8)) {
            if (missCount > 0) {
              missCount--;
            } else {
              missCount = labelTable.length - 1;
            }
            if (hitCount > labelTable[missCount].length - 1) {
              hitCount = labelTable[missCount].length - 1;
            }
          } else if (isKeyJustReleased(2)||isKeyJustReleased(14)) {
            if (missCount < labelTable.length - 1) {
              missCount++;
            } else {
              missCount = 0;
            }
            if (hitCount > labelTable[missCount].length - 1) {
              hitCount = labelTable[missCount].length - 1;
            }
          } else if (isKeyJustReleased(3)||isKeyJustReleased(10)) {
            // Left and right wrap within the current row.
            if (hitCount > 0) {
              hitCount--;
            } else {
              hitCount = labelTable[missCount].length - 1;
            }
          } else if (isKeyJustReleased(4)||isKeyJustReleased(12)) {
            if (hitCount < labelTable[missCount].length - 1) {
              hitCount++;
            } else {
              hitCount = 0;
            }
          } else if (isKeyJustReleased(5)||isKeyJustReleased(11)) {
            if (gameMode2 < 4 ) {
              if (labelTable[missCount][hitCount] == buttonLabels[buttonLabels.length - 1][buttonLabels[buttonLabels.length - 1].length - 1]) {
                hasCamera = true;
                alerted = false;
              }
            }
            // Keys 5 and 11 send the cell text through pressKey, so grid cells can hold commands
            // such as EMO or DEL as well as plain text.
            pressKey(labelTable[missCount][hitCount]);
            helpText = labelTable[missCount][hitCount];
            playTrackIndex(0, 34, false);
          }
          // Holding the select key keeps the cell shown as pressed.
          if (isKeyHeld(5) || isKeyHeld(11)) {
            helpText = labelTable[missCount][hitCount];
          }
          // Marks the new cursor cell for redraw.
          if (gameMode2 == 4) {
            cellFlags[missCount][hitCount] = true;
          } else if (gameMode2 == 5) {
            int index = hitCount;
            byte[] flags = null;
            flags[index] = (byte) 1;
          } else {
            buttonEnabled[missCount][hitCount] = true;
          }
        } else {
          helpText = "xxx";
        }
      }
    }
  }
  /**
   * Applies one key label: commands change the mode or edit the text, DONE and DONE2 submit, and
   * any other label is typed.
   */
  private static void pressKey(String s1) {
    // SHIFT stays on until pressed again, so several letters can be typed in upper case.
    if (s1.compareTo("SHIFT") == 0) {
      if (gameMode2 == 2) {
        gameMode2 = 1;
      } else {
        gameMode2 = 2;
      }
      return;
    } else if (s1.compareTo("EMO") == 0) {
      // Leaving the grid by EMO returns at once with the cursor not saved; entering it saves the
      // cursor and starts at 0,0.
      if (gameMode2 == 4) {
        gameMode2 = 1;
        canRepaint = true;
        buttonEnabled[3][1] = false;
        helpText = "xxx";
        return;
      } else {
        gameMode2 = 4;
        canRepaint = true;
      }
      levelTimer = missCount;
      bonusTimer = hitCount;
      missCount = 0;
      hitCount = 0;
      bestCombo = 0;
      comboCount = 0;
      return;
    } else if (s1.compareTo("SYMBOLS") == 0) {
      if (gameMode2 == 5) {
        gameMode2 = 1;
        canRepaint = true;
        buttonEnabled[3][3] = false;
        helpText = "xxx";
      } else {
        gameMode2 = 5;
        canRepaint = true;
      }
      // SYMBOLS saves the cursor both on entering and on leaving, because it does not return
      // early.
      levelTimer = missCount;
      bonusTimer = hitCount;
      missCount = 0;
      hitCount = 0;
      bestCombo = 0;
      comboCount = 0;
      return;
    } else if (s1.compareTo("SPACE") == 0) {
      // SPACE changes only currentLabel, not inputBuffer.
      currentLabel = "" + currentLabel + " ";
      return;
    } else if (s1.compareTo("DEL") == 0) {
      // DEL edits only currentLabel: a trailing bracketed code is removed whole, and a trailing
      // newline takes two characters, or three when no code comes before it.
      if (currentLabel.length() > 0) {
        //backspace
        if (currentLabel.endsWith("]")) {
          currentLabel = trimCodeSuffix(currentLabel);
        } else if (currentLabel.endsWith("\n")) {
          String trimmed = currentLabel.substring(0, currentLabel.length() - 2);
          if (trimmed.endsWith("]")) {
            currentLabel = trimCodeSuffix(trimmed);
          } else {
            currentLabel = currentLabel.substring(0,
                                                  currentLabel.length() - 3);
          }
        } else {
          currentLabel = currentLabel.substring(0, currentLabel.length() - 1);
        }
      }
      return;
    } else if (s1.compareTo("DONE") == 0 || s1.compareTo("DONE2") == 0) {
      // Submits only when coins is non-zero and there is text; coins 2 creates task 258 holding
      // the text, and any other value attaches the text to the actor targetId.
      if (coins != 0 && inputBuffer != null) {
        if (inputBuffer.length() > 0) {
          if (coins == 2) {
            // Outside screen states 2 and 3 no task is created, but the buffer is still cleared.
            if (screenState == 2 || screenState == 3) {
              createTask(0,
                                   -1,
                                   258,
                                   storeString(inputBuffer),
                                   -1,
                                   -1,
                                   -1,
                                   -1,
                                   -1).attributes[16] = 1;
            }
            inputBuffer = "";
            canRepaint = true;
          } else {
            // When no matching actor is found, the buffer is kept while coins and helpText are
            // still reset below.
            Unit act = Unit.findActor(targetId);
            if (act != null && act.kind == 0xFFFFFFF0 ) {
              act.attachNode(queueTask(0,
                                                  storeString(inputBuffer),
                                                  0,
                                                  true), true);
              inputBuffer = "";
              canRepaint = true;
              act.attributes[16] = 1;
              act.attributes[14] = 0;
              act.attributes[15] = 0;
            }
          }
          coins = 0;
          helpText = "xxx";
        }
      }
    } else {
      // Typed text is uppercased only in shift mode 2, and it is appended to both currentLabel and
      // inputBuffer.
      if (gameMode2 == 2) {
        s1 = s1.toUpperCase();
      }
      currentLabel = "" + currentLabel + s1;
      inputBuffer = "" + inputBuffer + s1;
      inputLength++;
      // Typing from a grid mode returns to mode 1 and restores the saved cursor; a saved 0 or less
      // becomes 0.
      if (gameMode2 == 4 || gameMode2 == 5) {
        gameMode2 = 1;
        canRepaint = true;
        if (levelTimer > 0) {
          missCount = levelTimer;
        } else {
          missCount = 0;
        }
        if (bonusTimer > 0) {
          hitCount = bonusTimer;
        } else {
          hitCount = 0;
        }
        bestCombo = missCount;
        comboCount = hitCount;
      }
      return;
    }
    finished = false;
  }
  private static int resolveString(int code) {
    // Only codes 1024 to 8191 are resolved: their text from getCachedString is stored, and the
    // negative slot is returned; every other code is returned unchanged.
    if (code >= 1024 && code <= 8191) {
      String found;
      if (code == -1) {
        found = "Error";
      } else {
        if (code < -1) {
          found = stringTable[ - code];
        } else {
          found = getCachedString(code);
        }
      }
      return storeString(found);
    }
    return code;
  }
  // stores the text in the first free slot and returns the slot as a negative index
  private static int storeString(String text) {
    // Slots 0 and 1 are never given out, and an empty string counts as a free slot.
    for (int i = 2; i < 300; i++) {
      if (stringTable[i] == null || stringTable[i].compareTo("") == 0) {
        stringTable[i] = text;
        return - i;
      }
    }
    // When all slots from 2 to 299 are taken the text is not stored, and -299 points at whatever
    // slot 299 already holds.
    return - 299;
  }
  /**
   * Removes a trailing code such as "\[13]": characters are dropped up to the "[", then two more,
   * so "ab\[13]" becomes "ab"; text with no "[" beyond its first character makes substring throw.
   */
  private static String trimCodeSuffix(String text) {
    while (! text.endsWith("[")) {
      text = text.substring(0, text.length() - 1);
    }
    String trimmed = text.substring(0, text.length() - 2);
    return trimmed;
  }
  /**
   * Returns the first of the four entries equal to value, or -1 if none is.
   */
  static int findSlotIndex(int value) {
    for (int i = 0; i < 4; i++) {
      if (keyStates[i] == value) {
        return i;
      }
    }
    return - 1;
  }

  static void addSlot(int value) {
    if (findSlotIndex(value) == - 1 && cursorIndex3 < 3) {
      // Pre-increment fills the entry after the last one, so the first value goes to index 0 after
      // clearSlots.
      keyStates[++cursorIndex3] = value;
    }
  }
  static void clearSlots() {
    for (int i = 0; i < 4; i++) {
      keyStates[i] = - 1;
    }
    cursorIndex3 = - 1;
  }
  private static void setScreenState(int newState) {
    // States outside -1 to 6 are ignored and leave every field unchanged.
    if (newState >= 7 || newState < -1) {
      return;
    }

    // Each state sets whether the left and right item arrows are shown and resets its own cursor
    // or counters; -1 hides both.
    switch (newState) {
      case 5:
      case 6:
        hasItemsLeft = true;
        hasItemsRight = true;
        break;
      case 0:
        Sprite.reset();
        hasItemsLeft = false;
        hasItemsRight = true;
        bossHp = 0;
        break;
      case 1:
        hasItemsLeft = true;
        hasItemsRight = true;
        itemColumn = 0;
        break;
      case 2:
        hasItemsLeft = true;
        hasItemsRight = true;
        itemColumn = 0;
        break;
      case 3:
        // In state 3 the left arrow is hidden for a new game.
        if (isNewGame) {
          hasItemsLeft = false;
        } else {
          hasItemsLeft = true;
        }
        hasItemsRight = true;
        break;
      case 4:
        hasItemsLeft = true;
        hasItemsRight = true;
        cursorCol = 0;
        cursorRow = 0;
        break;
      default:
        hasItemsLeft = false;
        hasItemsRight = false;
        break;
    }
    // Every accepted change resets scrollOffset3 and bossMp.
    screenState = newState;
    scrollOffset3 = 0;
    bossMp = 0;
  }

  /**
   * Half of cellSize is added before each 8-bit right shift in drawGradientPanel, and saturation
   * and hue fractions are subtracted from it in the HSV conversion.
   */
  static final int cellSize = 256;
}
