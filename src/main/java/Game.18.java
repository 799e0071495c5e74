/*
 * Runs the per-frame HUD logic for a canvas-based game. updateMode picks which child of
 * playerObject is targeted and moves the target marker, the sliding name panel and up to five
 * growing label bars. It also runs a blink timer. drawMode then renders those, plus title boxes
 * over listed actors, an outlined counter, and in modes 4 and 5 a scroll progress bar with a
 * falling, fading message. All state lives in static fields: updateMode and updatePanel write
 * positions, widths and panel states, and drawMode reads them. mode chooses which branch runs in
 * both methods, and mode 0 runs none.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game
  extends Canvas
  implements Drawable, Updatable2, Runnable, Updatable
{
  private static int[][] tileMap;
  private static int[] tileIndices;
  private static int[] defaultLayout;
  private static int[] defaultTable;
  private static int[] activeIds;
  private static int cursorPos2;
  private static int cursorMax;
  private static boolean flagG;
  private static boolean flagH;
  private static int[] rowOffsets;
  private static boolean actionPending;
  private static boolean actionLatched;
  private static int battleState;
  private static int messageTimer;
  private static String messageText;
  private static int mode;
  public static Unit currentActor;
  /**
   * Holds the previous currentActor while a new one is picked, so that picking one with the same
   * groupId again can skip re-spawning its marker and resetting the panel.
   */
  private static Unit fontLarge;
  /**
   * Name panel state: 0 hidden at y 176, 3 sliding up, 2 shown (and re-sized when panelTarget
   * changes), 1 sliding back down; updatePanel advances it and updateMode starts transitions.
   */
  private static int panelState;
  private static String lastMessage;
  private static int cameraX2;
  private static int cameraY2;
  private static int cameraX3;
  private static int cameraZ;
  private static int blinkTimer;
  private static boolean blinkPhase;
  /**
   * Top edge of the name panel: 176 when hidden, 176 - panelTarget when fully shown.
   */
  private static int panelY;
  private static int panelTimer;
  /**
   * Shown height of the name panel, set to the font line height plus 2 whenever a type 2 child is
   * picked.
   */
  private static int panelTarget;
  /**
   * Compared with panelTarget in state 2: while the two differ the panel is moved toward its
   * resting y, and afterwards panelStart is set equal to panelTarget.
   */
  private static int panelStart;
  /**
   * Five label cells, each [right edge x, y, text id, state, full width, current width, kind].
   * State 0 is hidden, 1 shrinking, 2 open and 3 growing. Kind 1 draws the text id, any other kind
   * draws "Teleport". The update loop skips a cell whose text id is -1.
   */
  private static int[][] cellState;
  public static Unit selectedItem;
  private static Effect[] dialogBoxes;
  static Unit playerObject;
  static int activeSlot2;
  private static Image cursorImage2;
  private static boolean blinkPaused;
  public static Node[] widgets;
  public static Node[] buttonPanels;
  public static boolean hasAlpha;
  private static boolean hasPendingEvent;
  private static boolean flashActive;
  public static int[] keyStates2;
  public static Sprite[] buttons;
  public static int cameraShake;
  private static boolean isTalkable;
  public static String[] stringTable;
  private static int comboCount2;
  private static int hitCount2;
  private static int hudState;
  public static int screenId;
  private static int idleTicks;
  private static int activeCount3;
  /**
   * Twenty title-box slots of [actor id, title, x offset, y offset]; an actor id of -1 marks a
   * free slot and activeCount3 counts the used ones.
   */
  private static int[][] cachedTiles;
  public static Graphics screenGraphics = null;
  /**
   * Elapsed time since the last frame; every timer, slide speed and animation advance below is
   * scaled by it.
   */
  static int frameDelta;
  /**
   * Half of this is added before each >> 8 in the fixed-point scaling, so the shift rounds instead
   * of truncating only when it is 256.
   */
  static final int cellSize = 256;
  static int cameraMode;
  static int[][] alphaTable;
  
  private static void updateMode()
  {
    if (mode != 0)
    {
      if (mode == 1)
      {
        // Reference comparison: the offset camera target applies only when activeIds is one of
        // these two exact arrays, not an equal copy.
        if ((activeIds == defaultTable) || (activeIds == defaultLayout))
        {
          cameraX2 = (cursorPos2 + idleTicks);
          cameraY2 = (cursorMax + 20);
        }
        else
        {
          cameraX2 = cursorPos2;
          cameraY2 = cursorMax;
        }
      }
      else if (mode == 2)
      {
        if (playerObject != null)
        {
          // In phase 2 or while the camera shakes, a panel that is not hidden is switched to
          // sliding out.
          if (((Unit.phase == 2) || (cameraShake != 0)) && (panelState != 0)) {
            panelState = 1;
          }
          // currentActor is cleared first so it stays null when no child passes the checks below.
          fontLarge = currentActor;
          currentActor = null;
          // pick the first child that may be targeted and set up its marker
          selectLoop:
          for (int i = 0; i < 10; i++)
          {
            if (playerObject.children[i] != null)
            {
              int type = Unit.mapSpriteType(i);
              Unit child = playerObject.children[i];
              switch (type)
              {
              case 2:
              {
                // A type 2 child is skipped when it comes before index Unit.frameCount, that
                // slot's type is not 55 and Unit.isBehind is false for it.
                if (((panelState == 3) && (currentActor != null) && (currentActor.kind == 2)) || ((i < Unit.frameCount) && (Unit.mapSpriteType(Unit.frameCount) != 55) && (!Unit.isBehind(playerObject, child)))) {
                  break;
                }
                currentActor = child;
                // Reselecting the same group while the panel is already shown leaves marker, text
                // and panel as they are.
                if ((fontLarge != null) && (fontLarge.groupId == currentActor.groupId) && (panelState == 2)) {
                  break selectLoop;
                }
                Unit.spawnMarker(0, currentActor.posX, currentActor.posY - 1280, currentActor.groupId);
                buttons[8].setAnimation(18, -1);
                buttons[8].x = currentActor.screenX;
                buttons[8].y = (currentActor.screenY - 47);
                // The text id rule used throughout: -1 gives "Error", below -1 indexes stringTable
                // by its negation, anything else goes through getCachedString.
                int textId = currentActor.link + 258;
                lastMessage = textId == -1 ? "Error" : textId < -1 ? stringTable[(-textId)] : getCachedString(textId);
                widgets[23].setText(lastMessage, null);
                panelTarget = (Node.lineHeight + 2);
                panelTimer = 0;
                // A panel that is sliding out turns back to shown, with panelStart = 176 - panelY,
                // the part already visible. For example, panelY 170 gives panelStart 6, so
                // updatePanel moves it toward the new height.
                if (panelState == 1)
                {
                  panelStart = (176 - panelY);
                  panelState = 2;
                }
                // A hidden panel starts at y 176 and slides up; panelStart equals panelTarget so
                // state 2 begins with nothing to adjust.
                if (panelState == 0)
                {
                  panelState = 3;
                  panelStart = panelTarget;
                  panelY = 176;
                }
                break selectLoop;
              }
              // Types 6 and 7 use the same skip rule, spawn marker type 1 and send a shown name
              // panel back down.
              case 6:
                if ((i < Unit.frameCount) && (Unit.mapSpriteType(Unit.frameCount) != 55) && (!Unit.isBehind(playerObject, child))) {
                  break;
                }
                currentActor = child;
                if ((fontLarge != null) && (fontLarge.groupId == currentActor.groupId)) {
                  break selectLoop;
                }
                buttons[8].setAnimation(20, -1);
                if (panelState == 2) {
                  panelState = 1;
                }
                Unit.spawnMarker(1, currentActor.posX, currentActor.posY, currentActor.groupId);
                break selectLoop;
              case 7:
                if ((i < Unit.frameCount) && (Unit.mapSpriteType(Unit.frameCount) != 55) && (!Unit.isBehind(playerObject, child))) {
                  break;
                }
                currentActor = child;
                if ((fontLarge != null) && (fontLarge.groupId == currentActor.groupId)) {
                  break selectLoop;
                }
                Unit.spawnMarker(1, currentActor.posX, currentActor.posY, currentActor.groupId);
                buttons[8].setAnimation(20, -1);
                if (panelState == 2) {
                  panelState = 1;
                }
                break selectLoop;
              case 9:
              {
                currentActor = child;
                if ((fontLarge != null) && (fontLarge.groupId == currentActor.groupId)) {
                  break selectLoop;
                }
                buttons[5].setAnimation(31, -1);
                // Type 9 fills label cell 1 and starts it growing from width 0.
                resetPanel();
                int x = currentActor.screenX;
                int y = currentActor.screenY;
                int textId = currentActor.attributes[0];
                cellState[1][3] = 3;
                cellState[1][0] = x;
                cellState[1][1] = y;
                cellState[1][2] = textId;
                widgets[23].setText(textId == -1 ? "Error" : textId < -1 ? stringTable[(-textId)] : getCachedString(textId), null);
                cellState[1][6] = 1;
                cellState[1][4] = (Node.lineHeight + 8);
                cellState[1][5] = 0;
                // x becomes the right edge of the bar: with a line height of 12 the full width is
                // 20, so x moves 10 right of the actor.
                cellState[1][0] += (cellState[1][4] >> 1);
                break selectLoop;
              }
              case 13:
                if ((i < Unit.frameCount) && (Unit.mapSpriteType(Unit.frameCount) != 55) && (!Unit.isBehind(playerObject, child))) {
                  break;
                }
                currentActor = child;
                if ((fontLarge != null) && (fontLarge.groupId == currentActor.groupId)) {
                  break selectLoop;
                }
                buttons[8].setAnimation(20, -1);
                if (panelState == 2) {
                  panelState = 1;
                }
                Unit.spawnMarker(6, currentActor.posX, currentActor.posY, currentActor.groupId);
                // Plain break leaves only the switch, so the loop goes on and a later child may
                // replace this one.
                break;
              case 55:
                currentActor = child;
                if ((fontLarge != null) && (fontLarge.groupId == currentActor.groupId)) {
                  break selectLoop;
                }
                // The marker x adds half of attributes[1] shifted left 8 bits, the same unit as
                // posX.
                Unit.spawnMarker(3, currentActor.posX + ((currentActor.attributes[1] >> 1) << 8), currentActor.posY, currentActor.groupId);
                break selectLoop;
              default:
                break;
              }
            }
          }
        }
        // A second pass, taken when attributes[8] is 1, keeps only type 2 children under the same
        // skip rule; selectedItem becomes that child or null, and currentActor is replaced by it.
        if ((playerObject != null) && (playerObject.attributes[8] == 1))
        {
          Unit found = null;
          if (playerObject != null)
          {
            if (((Unit.phase == 2) || (cameraShake != 0)) && (panelState != 0)) {
              panelState = 1;
            }
            fontLarge = currentActor;
            currentActor = null;
            // the first selectable child of type 2 becomes the selected item
            findLoop:
            for (int i = 0; i < 10; i++)
            {
              if (playerObject.children[i] != null)
              {
                int type = Unit.mapSpriteType(i);
                Unit child = playerObject.children[i];
                if (type == 2)
                {
                  if (((panelState == 3) && (currentActor != null) && (currentActor.kind == 2)) || ((i < Unit.frameCount) && (Unit.mapSpriteType(Unit.frameCount) != 55) && (!Unit.isBehind(playerObject, child)))) {
                    continue;
                  }
                  currentActor = child;
                  found = child;
                  break findLoop;
                }
              }
            }
          }
          selectedItem = found;
        }
        updatePanel();
        // With no actor of kind 55 or 9, or while talkable, every growing or open cell is set to
        // shrink.
        if ((currentActor == null) || ((currentActor.kind != 55) && (currentActor.kind != 9)) || (isTalkable)) {
          for (int j = 0; j < 5; j++) {
            if ((cellState[j][3] != 0) && (cellState[j][3] != 1)) {
              cellState[j][3] = 1;
            }
          }
        }
        for (int j = 0; j < 5; j++) {
          if (cellState[j][2] != -1)
          {
            if (currentActor != null)
            {
              if (currentActor.kind == 55)
              {
                // Kind 55 cells sit at half of attributes[1] plus half the cell width to the
                // right, offset by attributes[7] and attributes[8].
                cellState[j][0] = (currentActor.screenX + (currentActor.attributes[1] >> 1) + (cellState[j][4] >> 1) + currentActor.attributes[7]);
                cellState[j][1] = (currentActor.screenY + currentActor.attributes[8]);
              }
              else if (currentActor.kind == 9)
              {
                currentActor.updateScreenPos();
                cellState[j][0] = (currentActor.screenX + (cellState[j][4] >> 1));
                cellState[j][1] = currentActor.screenY;
              }
            }
            // updateCell is only reached for a hidden cell or while talkable; open cells (state 2)
            // need no work here.
            if ((cellState[j][3] != 0) && (!isTalkable))
            {
              if (cellState[j][3] == 1)
              {
                // Shrinks by 350 * frameDelta >> 10 per frame, for example 10 when frameDelta is
                // 30, and hides the cell once its width is 24 or less rather than at 0.
                if (cellState[j][5] > 24)
                {
                  cellState[j][5] -= (350 * frameDelta >> 10);
                }
                else
                {
                  cellState[j][3] = 0;
                }
              }
              else if ((cellState[j][3] != 2) && (cellState[j][3] == 3))
              {
                buttons[5].setAnimation(31, -1);
                // Growth stops at the full width, which is clamped exactly before the cell counts
                // as open.
                if (cellState[j][5] >= cellState[j][4])
                {
                  cellState[j][5] = cellState[j][4];
                  cellState[j][3] = 2;
                }
                else
                {
                  cellState[j][5] += (350 * frameDelta >> 10);
                }
              }
            }
            else {
              updateCell(j);
            }
          }
        }
        if (currentActor != null) {
          buttons[8].advance(frameDelta);
        }
        if (panelState != 0) {
          buttons[5].advance(frameDelta);
        }
        // Modes 2 and 3 pin the camera target to (0, 100).
        cameraX2 = 0;
        cameraY2 = 100;
      }
      else if (mode == 3)
      {
        updatePanel();
        if (currentActor != null) {
          buttons[8].advance(frameDelta);
        }
        if (panelState != 0) {
          buttons[5].advance(frameDelta);
        }
        cameraX2 = 0;
        cameraY2 = 100;
      }
      else if ((mode == 4) || (mode == 5))
      {
        // In modes 4 and 5 curScroll and maxScroll are kept here; drawMode uses them as the
        // progress numerator and denominator.
        cameraX2 = Unit.curScroll;
        cameraY2 = Unit.maxScroll;
        if (hasPendingEvent) {
          buttons[24].advance(frameDelta);
        }
      }
    }
    if (mode != 0)
    {
      int k = frameDelta;
      // Capping the step at 200 stops one long frame from skipping a whole blink phase.
      k = k > 200 ? 200 : k;
      blinkTimer -= k;
      if (blinkTimer < 0)
      {
        blinkPhase = (!blinkPhase);
        // The on phase lasts 850 and the off phase a random span from randomRange(3000, 5000).
        if (blinkPhase) {
          blinkTimer = 850;
        } else {
          blinkTimer = randomRange(3000, 5000);
        }
      }
    }
  }
  
  private static void drawMode()
  {
    if (mode != 0)
    {
      if (mode == 1)
      {
        updateBars();
      }
      else if (mode == 7)
      {
        if (activeCount3 > 0)
        {
          int k = 0;
          for (int i = 0; (i < 20) || (k > activeCount3); i++) {
            if (cachedTiles[i][0] > -1)
            {
              // An actor that no longer exists frees its slot and lowers the used count.
              Unit actor = Unit.findActor(cachedTiles[i][0]);
              if (actor == null)
              {
                cachedTiles[i][0] = -1;
                cachedTiles[i][1] = -1;
                cachedTiles[i][2] = 0;
                cachedTiles[i][3] = 0;
                activeCount3 -= 1;
              }
              else if (cachedTiles[i][2] < 0)
              {
                drawTitleBox(cachedTiles[i][1], actor.screenX + cachedTiles[i][2], actor.screenY + cachedTiles[i][3] - 47, false, false);
                k++;
              }
              else
              {
                drawTitleBox(cachedTiles[i][1], actor.screenX + cachedTiles[i][2], actor.screenY + cachedTiles[i][3] - 47, true, false);
                k++;
              }
            }
          }
        }
      }
      else if (mode == 2)
      {
        if (!blinkPaused)
        {
          if (currentActor != null) {
            // Marker offsets differ by kind: (-7, -43) for kind 2, (0, -20) for kinds 6 and 7.
            if (currentActor.kind == 2)
            {
              buttons[8].x = (currentActor.screenX - 7);
              buttons[8].y = (currentActor.screenY - 43);
            }
            else if ((currentActor.kind == 6) || (currentActor.kind == 7))
            {
              buttons[8].x = currentActor.screenX;
              buttons[8].y = (currentActor.screenY - 20);
            }
          }
          if ((!isTalkable) && (cameraShake == 0))
          {
            for (int i = 0; i < 5; i++) {
              if (cellState[i][3] != 0)
              {
                // The bar spans x - width to x: left cap frame 65, a 16-high black fill, then a
                // 14-high white fill inside it, then right cap frame 66.
                widgets[11].draw(screenGraphics, 65, cellState[i][0] - cellState[i][5], cellState[i][1], 0, 0, 0);
                screenGraphics.setColor(0);
                fillRect(screenGraphics, cellState[i][0] - cellState[i][5], cellState[i][1] - 8, cellState[i][5], 16);
                screenGraphics.setColor(16777215);
                fillRect(screenGraphics, cellState[i][0] - cellState[i][5], cellState[i][1] - 7, cellState[i][5], 14);
                widgets[11].draw(screenGraphics, 66, cellState[i][0], cellState[i][1], 0, 0, 0);
              }
              // Labels are drawn only once the bar is fully open, never while it grows or shrinks.
              if (cellState[i][3] == 2)
              {
                if (cellState[i][6] == 1)
                {
                  int k = cellState[i][2];
                  drawFormattedText(23, 0, k == -1 ? "Error" : k < -1 ? stringTable[(-k)] : getCachedString(k), cellState[i][0] - 4, cellState[i][1], 10);
                }
                else
                {
                  drawFormattedText(23, 0, "Teleport", cellState[i][0] - 4, cellState[i][1], 10);
                }
              }
            }
          }
          if (activeCount3 > 0)
          {
            int k = 0;
            for (int i = 0; (i < 20) || (k > activeCount3); i++) {
              if (cachedTiles[i][0] > -1)
              {
                Unit actor = Unit.findActor(cachedTiles[i][0]);
                if (actor == null)
                {
                  cachedTiles[i][0] = -1;
                  cachedTiles[i][1] = -1;
                  cachedTiles[i][2] = 0;
                  cachedTiles[i][3] = 0;
                  activeCount3 -= 1;
                }
                else if (cachedTiles[i][2] < 0)
                {
                  drawTitleBox(cachedTiles[i][1], actor.screenX + cachedTiles[i][2], actor.screenY + cachedTiles[i][3] - 47, false, false);
                  k++;
                }
                else
                {
                  // Here non-negative offsets are lifted by 70 instead of 47.
                  drawTitleBox(cachedTiles[i][1], actor.screenX + cachedTiles[i][2], actor.screenY + cachedTiles[i][3] - 70, true, false);
                  k++;
                }
              }
            }
          }
        }
        if (hudState != 0) {
          switch (hudState)
          {
          case 1: 
            if (buttonPanels[9] != null) {
              buttonPanels[9].draw(screenGraphics, 3, 143, 46, 0, 0, 0);
            }
            // outlined counter: four dark offsets, then the light text on top
            drawFormattedText(23, 0, keyStates2[comboCount2] + "/" + hitCount2, 156, 46, 6);
            drawFormattedText(23, 0, keyStates2[comboCount2] + "/" + hitCount2, 158, 46, 6);
            drawFormattedText(23, 0, keyStates2[comboCount2] + "/" + hitCount2, 157, 45, 6);
            drawFormattedText(23, 0, keyStates2[comboCount2] + "/" + hitCount2, 157, 47, 6);
            drawFormattedText(23, 4, keyStates2[comboCount2] + "/" + hitCount2, 157, 46, 6);
            break;
          default: 
            break;
          }
        }
      }
      else if ((mode != 3) && ((mode == 4) || (mode == 5)))
      {
        int k = buttons[6].x;
        // Subtracting -3 moves the bar 3 pixels down from buttons[6].
        int j = buttons[6].y - -3;
        // fixed-point progress scaled to the bar width
        int m = (Unit.flushCount << 8) / cameraY2;
        // For example, flushCount 50 and cameraY2 200 give 12800 / 200 = 64, a quarter of 256;
        // times cameraZ 120 that is 7680, then half of cellSize is added and the sum shifted right
        // 8 bits. cameraY2 must be non-zero here.
        m = m * cameraZ + (cellSize >> 1) >> 8;
        // Without a pending flash the drawing is clipped to frame 39's bounds; with one the clip
        // is the full 176 by 206 area so the message can be drawn.
        if (!flashActive)
        {
          setClipRect(screenGraphics, k + buttons[6].node.getOffsetX(39, 0), j + buttons[6].node.getOffsetY(39, 0), buttons[6].node.getWidth(39), buttons[6].node.getHeight(39));
        }
        else
        {
          setClipRect(screenGraphics, 0, 0, 176, 206);
        }
        buttons[6].node.draw(screenGraphics, 39, k, j, 0, 0, 0);
        // Frames 41 and 40 are both placed at the flush position m, with updateBars drawn between
        // them.
        buttons[6].node.draw(screenGraphics, 41, -5 + cameraX3 + m, j, 0, 0, 0);
        updateBars();
        // n is the same scaling applied to the current scroll, and places buttons[24].
        int n = (cameraX2 << 8) / cameraY2;
        n = n * cameraZ + (cellSize >> 1) >> 8;
        buttons[6].node.draw(screenGraphics, 40, -5 + cameraX3 + m, j, 0, 0, 0);
        if (hasPendingEvent)
        {
          buttons[24].x = (cameraX3 + n - 8);
          buttons[24].y = 10;
          buttons[24].tick();
        }
        // The falling message is only drawn on a frame where flashActive is set, and it is cleared
        // again at the end.
        if (!flashActive) {
          return;
        }
        if ((messageText != null) && (!hasAlpha) && (battleState != 2) && (messageTimer < 6000))
        {
          int alpha = 255;
          // The text drops 250 over 6000 of timer and starts fading past y 150. For example, timer
          // 3000 gives y 149 and full alpha, while timer 3100 gives y 153 and alpha 2900 * 255 /
          // 3000 = 246.
          int textY = 24 + 250 * messageTimer / 6000;
          if (textY > 150) {
            alpha = (6000 - messageTimer) * 255 / 3000;
          }
          setFlag(10, false);
          alphaTable[10][1] = alpha;
          drawFormattedText(25, 0, messageText, 113, textY, 17);
          // These cameraMode bits are cleared after each message draw.
          cameraMode &= ~0x1de0;
          messageTimer += frameDelta;
        }
        flashActive = false;
      }
    }
  }
  
  // slides the name panel in and out
  private static void updatePanel()
  {
    // Each state moves panelY with a fixed-point step, scaled by 256 and shifted back with half of
    // cellSize added.
    if (panelState == 0)
    {
      lastMessage = null;
    }
    else if (panelState == 1)
    {
      panelTimer += frameDelta;
      // The step grows as panelTimer rises, so the slide speeds up. For example, panelTimer 100
      // and panelTarget 14 give 64 * 14 = 896, then half of cellSize is added and the sum shifted
      // right 8 bits. It ends after 400 or once y passes 176.
      panelY += (panelTimer << 8) / 400 * panelTarget + (cellSize >> 1) >> 8;
      if ((panelTimer > 400) || (panelY > 176))
      {
        panelY = 176;
        panelState = 0;
      }
    }
    else if (panelState == 2)
    {
      // Losing the actor starts the slide out, but the rest of this branch still runs in the same
      // call.
      if (currentActor == null)
      {
        panelState = 1;
        panelTimer = 0;
      }
      // When panelStart matches but y is off its resting place, panelStart is set to that resting
      // y so that it differs from panelTarget and the adjust branch runs on the next calls.
      if ((panelTarget == panelStart) && (panelY != 176 - panelTarget))
      {
        panelStart = (176 - panelTarget);
      }
      else if (panelTarget != panelStart)
      {
        // Moves y toward 176 - panelTarget at a speed set by the gap between target and start,
        // finishing after 100 or once y passes the target.
        panelTimer += frameDelta;
        int i = (panelTimer << 8) / 100;
        int j = panelTarget - panelStart < 0 ? -(panelTarget - panelStart) : panelTarget - panelStart;
        i = i * j + (cellSize >> 1) >> 8;
        if (panelY > 176 - panelTarget)
        {
          panelY -= i;
          if ((panelTimer > 100) || (panelY < 176 - panelTarget))
          {
            panelY = (176 - panelTarget);
            panelStart = panelTarget;
          }
        }
        else if (panelY < 176 - panelTarget)
        {
          panelY += i;
          if ((panelTimer > 100) || (panelY > 176 - panelTarget))
          {
            panelY = (176 - panelTarget);
            panelStart = panelTarget;
          }
        }
      }
      else if ((currentActor == null) || (currentActor.kind != 2))
      {
        // A settled panel is hidden once no actor is selected or the actor is not kind 2.
        panelState = 1;
        panelTimer = 0;
      }
    }
    else if (panelState == 3)
    {
      panelTimer += frameDelta;
      // The mirror of state 1: it rises toward 176 - panelTarget, then becomes shown.
      panelY -= (panelTimer << 8) / 400 * panelTarget + (cellSize >> 1) >> 8;
      if ((panelTimer > 400) || (panelY < 176 - panelTarget))
      {
        panelY = (176 - panelTarget);
        panelState = 2;
      }
    }
  }
}
