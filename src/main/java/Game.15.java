/*
 * Renders the dialogue and choice screen and keeps the tile collision grid that movement checks
 * read. drawGameScreen draws two speaker portraits placed by drawPanelAt and cross-fades them
 * using the dialog state read from currentLevel. It then draws either the wrapped dialog text with
 * a prompt (battleState 0) or the choice list with arrows and buttons (battleState 2). The
 * collision side must run in order: unpackHighNibbles and unpackLowNibbles fill per-tile type
 * tables, and buildTileMaps turns level layers into the saveData and blockMap flag grids.
 * setObjectFlag marks cells held by objects, and isWalkable, isBlocking and isInside test those
 * bits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game
  extends Canvas
  implements Drawable, Updatable2, Runnable, Updatable
{
  public static int screenId;
  /**
   * Indexed by screenId; buildTileMaps reads the overlay layer only when the entry for the current
   * screen is 2.
   */
  public static final int[] frameDurations = { -1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
  public static Graphics screenGraphics = null;
  static int frameDelta;
  static final int cellSize = 256;
  static int cameraMode;
  private static int[][] dataTable;
  private static boolean altMode;
  private static int[] tileIndices;
  private static boolean hasPending;
  private static String statusText;
  private static byte[][] chunkData;
  private static int[][] animFrames;
  private static byte[] dirtyFlags;
  private static int[] gridY;
  public static Sprite[] buttons;
  private static boolean backPressed;
  private static String message;
  private static int[] unitCounts;
  public static boolean isSoundOn;
  public static boolean paused;
  private static boolean fadeActive;
  /**
   * Collision flags, one byte per cell at x + width * y: 0x1 comes from overlay types 1 or 9, 0x2
   * marks cells held by objects, and 0x10 comes from overlay type 16.
   */
  public static byte[] saveData;
  private static byte[] saveData2;
  /**
   * Holds flag 0x8 for cells whose overlay type is 8 or 9.
   */
  private static byte[] blockMap;
  private static byte[] saveBuffer;
  private static short[] cinematicIds;
  private static short[] entryOffsets;
  private static int dialogStage;
  private static boolean boxOpen;
  private static String dialogText2;
  private static int selectedIndex;
  private static int battleState;
  private static int cursorIndex2;
  private static int lastAction;
  private static int stageCount;
  private static int elapsedTime;
  private static boolean introDone;
  private static boolean canSkip;
  /**
   * Label ids for the choices, read through dialogPositions: -1 shows "Error", values below -1
   * index stringTable by their negation, and other values go through getCachedString.
   */
  private static int[] cursorPos;
  private static int[] dialogPositions;
  private static Effect currentLevel;
  private static Unit bitmapCache;
  private static Unit bottomObject;
  /**
   * Shared by both portrait fades as a 0..400 progress count toward the new dialog state.
   */
  private static int animProgress;
  private static String currentLabel;
  private static boolean alerted;
  static Unit[] actors;
  static Unit playerObject;
  private static Image cursorImage2;
  private static boolean blinkPaused;
  public static Node[] widgets;
  public static boolean hasAlpha;
  private static int scrollOffsetX;
  private static String[] menuLabels;
  /**
   * Top y of each drawn choice, plus one extra entry holding the y just below the last choice, so
   * it needs one more slot than the choice count.
   */
  private static int[] choiceOffsets;
  private static int[] choiceYOffsets;
  public static String[] stringTable;
  /**
   * Base-layer tile types, two per packed byte and indexed by tile id; buildTileMaps reads this
   * array, so it must be filled first.
   */
  private static byte[] highNibbles;
  private static byte[] lowNibbles;
  
  private static void drawGameScreen()
  {
    // Flag passed to the left portrait's draw; it becomes 1 when playerObject.link is nonzero.
    int mode = 0;
    if ((!hasAlpha) || (battleState != 2))
    {
      screenGraphics.setColor(0);
      fillRect(screenGraphics, 0, 84, 176, 122);
    }
    int dialogState = currentLevel.readValue(23, 0);
    // lastAction holds the previous dialog state, which the fades compare against. It follows the
    // current state when it is unset (-1), or when both the old and new states are neutral (99 or
    // 0).
    if ((lastAction == -1) || (((lastAction == 99) || (lastAction == 0)) && ((dialogState == 99) || (dialogState == 0)))) {
      lastAction = dialogState;
    }
    // State -999 with a fade active replaces the whole screen with a message box.
    if ((dialogState == -999) && (fadeActive))
    {
      showMessageWithButton(dialogText2, -1, null, null, -1, -1);
      return;
    }
    if ((hasAlpha) && (battleState == 2)) {
      drawInputLine(menuLabels[0]);
    }
    // Portraits are clipped to the top 84 rows, above the text area that the first fill cleared.
    setClipRect(screenGraphics, 0, 0, 176, 84);
    if (bottomObject.sprite != null)
    {
      drawPanelAt(bottomObject.sprite, 2);
      
      // fade level in 8.8 fixed point, rounded to 0..255
      int i = (dialogState == 99) || (dialogState == 0) ? 255 : 0;
      if ((dialogState != lastAction) && (((dialogState == 99) || (dialogState == 0))))
      {
        // For example, animProgress 200 gives (51200 / 400) * 255 = 32640 before the rounding term
        // and the shift, so about 127.
        i = (animProgress << 8) / 400 * 255 + (cellSize >> 1) >> 8;
      }
      else if ((dialogState != lastAction) && (dialogState != 99) && (dialogState != 0))
      {
        i = (400 - animProgress << 8) / 400 * 255 + (cellSize >> 1) >> 8;
      }
      if (bottomObject.sprite.node.frameCount > 1)
      {
        bottomObject.sprite.node.draw(i, mode, 1, 2, false);
        bottomObject.sprite.node.setPose(2);
      }
      if (dialogState == -999) {
        bottomObject.sprite.node.setPose(0);
      }
      if ((hasAlpha) && (battleState == 2)) {
        setClipRect(screenGraphics, 0, 0, 176, 84);
      }
      // The portrait slides right by elapsedTime / 5 and is lifted 110 pixels above its panel
      // anchor; -10 - 122 + 2 adds up to -130, which the subtracted -10 brings to -110.
      bottomObject.sprite.node.draw(screenGraphics, currentLevel.readSlot(21), bottomObject.sprite.x + elapsedTime * 200 / 1000 + 10, bottomObject.sprite.y - -10 - 122 + 2, 0, 0, 0);
      if (hasAlpha) {
        setClipRect(screenGraphics, 0, 0, 176, 176);
      }
    }
    if (bitmapCache != null)
    {
      drawPanelAt(bitmapCache.sprite, 1);
      
      // The left portrait mirrors the right one: hidden in a neutral state and shown otherwise, so
      // only one speaker is lit at a time.
      int i = (dialogState == 99) || (dialogState == 0) ? 0 : 255;
      if ((dialogState != lastAction) && ((dialogState != 99) && (dialogState != 0)))
      {
        i = (animProgress << 8) / 400 * 255 + (cellSize >> 1) >> 8;
      }
      else if ((dialogState != lastAction) && (((dialogState == 99) || (dialogState == 0))))
      {
        i = (400 - animProgress << 8) / 400 * 255 + (cellSize >> 1) >> 8;
      }
      if (bitmapCache.sprite.node.frameCount > 1)
      {
        bitmapCache.sprite.node.draw(i, mode, 1, 2, false);
        bitmapCache.sprite.node.setPose(2);
      }
      if (dialogState == -999) {
        bitmapCache.sprite.node.setPose(0);
      }
      if ((hasAlpha) && (battleState == 2)) {
        setClipRect(screenGraphics, 0, 0, 176, 84);
      }
      if (playerObject.link != 0) {
        mode = 1;
      }
      setClipRect(screenGraphics, 0, 0, 176, 84);
      // The left portrait slides the opposite way, left by elapsedTime / 5.
      bitmapCache.sprite.node.draw(screenGraphics, scrollOffsetX, bitmapCache.sprite.x - elapsedTime * 200 / 1000 - 10, bitmapCache.sprite.y - -10 - 122 + 2, mode, 0, 0);
      
      setClipRect(screenGraphics, 0, 0, 176, 84);
      
      setClipRect(screenGraphics, 0, 0, 176, 206);
    }
    setClipRect(screenGraphics, 0, 0, 176, 206);
    // When stageCount is above zero or the intro is done, only the portraits are drawn.
    if ((stageCount > 0) || (introDone)) {
      return;
    }
    boolean isError = false;
    // "Error" is the label given to a choice with id -1; as dialog text it is blanked and the text
    // drawing is skipped.
    if ((dialogText2 != null) && (dialogText2.compareTo("Error") == 0))
    {
      dialogText2 = "";
      isError = true;
    }
    if (battleState == 0)
    {
      setClipRect(screenGraphics, 0, 0, 176, 206);
      if ((dialogText2 != null) && (!isError))
      {
        if (hasAlpha) {
          dialogText2 = padMessage(dialogText2, "", true);
        }
        String wrappedText = wrapText(widgets[23], dialogText2, 140); // wrap string for dialog box
        widgets[23].setText(expandMarkers(widgets[23], wrappedText), null); // set text for dialog box
        int lineHeight = Node.lineHeight;
        computeItemState(dialogState == -999 ? 2 : dialogState == 99 ? 0 : 1, 96, 90, cursorIndex2 != 0, false);
        drawFormattedText(23, 0, wrappedText, 88, 139 - (lineHeight >> 1), 17);
      }
      setClipRect(screenGraphics, 0, 0, 176, 206);
      // If the level reports any choices, frame 7 of the button sprite is drawn at the bottom
      // right. The animation is reset to 0 afterwards so later uses of buttons[2] start from a
      // known frame.
      if (currentLevel.readArray() > 0)
      {
        buttons[2].x = 160;
        buttons[2].y = 186;
        buttons[2].setAnimation(7);
        buttons[2].play();
        buttons[2].setAnimation(0);
      }
      // Clears the bits 0x1DE0 of cameraMode, since the zero bits of the mask are 5–8 and 10–12.
      cameraMode = (cameraMode & 0xFFFFE21F);
      if (!blinkPaused)
      {
        if (hasAlpha) {
          drawScrollingText(23, 4, getCachedString(441), 88, 206 - widgets[23].getWidth(), 17 | 0x10, 136, widgets[23].getWidth());
        } else if (canSkip) {
          drawScrollingText(23, 4, getCachedString(440), 88, 206 - widgets[23].getWidth(), 17, 136, widgets[23].getWidth());
        } else {
          alerted = false;
          // Bit 0x100 of the clock flips every 256 ms, so the prompt blinks.
          if ((System.currentTimeMillis() & 0x100) != 0L) {
            drawFormattedText(23, 4, getCachedString(439), 88, 206, 17 | 0x10);
          }
        }
      }
    }
    if (battleState == 2)
    {
      if (hasAlpha)
      {
        drawChoiceMenu();
      }
      else
      {
        screenGraphics.setColor(0);
        int itemY = 0;
        int listHeight = 0;
        // The list height and top depend on the choice count: one choice starts at y 118, two at
        // 103, and three or more at 89.
        switch (currentLevel.readArray())
        {
        case 1: 
          itemY = 118;
          listHeight = 37;
          break;
        case 2: 
          itemY = 103;
          listHeight = 75;
          break;
        default: 
          itemY = 89;
          listHeight = 113;
        }
        int listTop = itemY;
        if (!hasAlpha) {
          widgets[13].draw(screenGraphics, 87, 2, itemY - 4 + (listHeight >> 1) + 1, 0, 0, 0);
        }
        // Only three entries are reset here; rows that are not drawn stay at -1.
        choiceYOffsets[0] = (choiceYOffsets[1] = choiceYOffsets[2] = -1);
        if (cursorPos != null)
        {
          unitCounts = currentLevel.readArray(14);
          for (int index = 0; index < currentLevel.readArray(); index++)
          {
            String label;
            if (cursorPos[dialogPositions[index]] == -1) {
              label = "Error";
            } else if (cursorPos[dialogPositions[index]] < -1) {
              label = stringTable[(-cursorPos[dialogPositions[index]])];
            } else {
              label = getCachedString(cursorPos[dialogPositions[index]]);
            }
            String wrappedLabel = wrapText(widgets[23], label, 125); // wrap the choice label
            widgets[23].setText(expandMarkers(widgets[23], wrappedLabel), null); // set the wrapped text
            choiceOffsets[index] = itemY;
            // A row is highlighted if it is the chosen option or the selected index.
            boolean highlighted = (chooseOption(false) == index) || (selectedIndex == index);
            int textX = layoutItem(dialogState == -999 ? 2 : dialogState == 99 ? 0 : 1, 29, itemY, 0, highlighted ? 1 : 0, false) + 9;
            choiceYOffsets[index] = itemY;
            int textY = itemY - 1;
            widgets[23].setText(expandMarkers(widgets[23], wrappedLabel), null);
            // One line of text is centred on the row, a two-line ratio moves it down 5 pixels, and
            // three lines get no shift.
            if (Node.lineHeight <= widgets[23].getWidth()) {
              textY += (widgets[23].getWidth() >> 1) + 4;
            } else if (Node.lineHeight / widgets[23].getWidth() == 2) {
              textY += 5;
            } else if (Node.lineHeight / widgets[23].getWidth() == 3) {}
            // The sign of the unit count picks the row icon: frame 41 for negative, 43 for
            // positive, 42 for zero.
            if (unitCounts[index] < 0) {
              widgets[4].draw(screenGraphics, 41, textX - 7, textY + 10 - 5, 0, 0, 0);
            } else if (unitCounts[index] > 0) {
              widgets[4].draw(screenGraphics, 43, textX - 7, textY + 10 - 5, 0, 0, 0);
            } else {
              widgets[4].draw(screenGraphics, 42, textX - 7, textY + 10 - 5, 0, 0, 0);
            }
            drawFormattedText(23, 0, wrappedLabel, textX + 2, textY, 20);
            // Rows are 38 pixels apart.
            itemY += 38;
            choiceOffsets[(index + 1)] = itemY;
          }
          if (selectedIndex < currentLevel.readArray() - 1) {
            widgets[13].draw(screenGraphics, 89, 88, itemY - 3, 0, 0, 0);
          }
          if (selectedIndex > 0) {
            widgets[13].draw(screenGraphics, 88, 88, listTop - 7, 0, 0, 0);
          }
        }
        // unitCounts is only needed while the list is drawn and is dropped afterwards.
        unitCounts = null;
      }
      setClipRect(screenGraphics, 0, 0, 176, 206);
      if (boxOpen)
      {
        // The up arrow (frame 3) appears when earlier choices exist. The down arrow appears when
        // more choices follow and uses animation 0, which is left set from the reset above.
        if (selectedIndex > 0)
        {
          buttons[2].x = 227;
          buttons[2].y = 114;
          buttons[2].setAnimation(3);
          buttons[2].play();
          buttons[2].setAnimation(0);
        }
        if (selectedIndex < currentLevel.readArray() - 1)
        {
          buttons[2].x = 227;
          buttons[2].y = 204;
          buttons[2].play();
        }
      }
      buttons[2].x = 16;
      buttons[2].y = 186;
      buttons[2].setAnimation(5);
      buttons[2].play();
      buttons[2].setAnimation(0);
      cameraMode = (cameraMode & 0xFFFFE21F);
    }
  }
  
  private static void drawPanelAt(Sprite sprite, int side)
  {
    if (sprite == null) {
      return;
    }
    // Side 1 is the left panel at x 0 and any other side is the right panel at x 176. The default
    // poses are 14 and 15, stage 3 uses 13 and 16, and stage 1 uses 12 and 17.
    int pose = side == 1 ? 14 : 15;
    if (dialogStage == 3) {
      pose = side == 1 ? 13 : 16;
    } else if (dialogStage == 1) {
      pose = side == 1 ? 12 : 17;
    }
    int x = side == 1 ? 0 : 176;
    // The anchor offset comes from the pose on buttons[1]'s current frame, so the portrait follows
    // that sprite's animation.
    x += buttons[1].node.getOffsetX(pose, buttons[1].frameIndex);
    int y = 103;
    y += buttons[1].node.getOffsetY(pose, buttons[1].frameIndex);
    sprite.x = x; sprite.y = y;
    // Advancing here means each draw also steps the portrait's animation by frameDelta.
    sprite.advance(frameDelta);
  }
  
  private static String padMessage(String text, String value, boolean pad)
  {
    int markerIndex = 0;int padCount = 0;
    // The first "\*" marker is replaced by the value wrapped in "\3" and "\0". Text without a
    // marker is returned unchanged.
    if ((markerIndex = text.indexOf("\\*")) == -1) {
      return text;
    }
    String head = text.substring(0, markerIndex);
    markerIndex += 2;
    String tail = text.substring(markerIndex);
    // Padding only happens when the value is empty: padCount becomes 10, which splits into 5 '='
    // on the left and 5 on the right.
    if ((pad) && (value.length() < 1))
    {
      padCount = 10 - value.length();
      int left = padCount / 2;
      int right = (padCount + 1) / 2;
      for (int i = 0; i < left; i++) {
        value = "=" + value;
      }
      for (int i = 0; i < right; i++) {
        value = value + "=";
      }
    }
    String result = head + "\\3" + value + "\\0" + tail;
    return result;
  }
  
  private static void unpackHighNibbles(byte[] packed)
  {
    // Each byte gives two entries, high nibble first: 0x4C becomes 4 then 12.
    highNibbles = new byte[packed.length << 1];
    int out = 0;
    for (int i = 0; i < packed.length; i++)
    {
      highNibbles[(out++)] = ((byte)(packed[i] >> 4 & 0xF));
      highNibbles[(out++)] = ((byte)(packed[i] & 0xF));
    }
  }
  
  private static void unpackLowNibbles(byte[] packed)
  {
    lowNibbles = new byte[packed.length << 1];
    int out = 0;
    for (int i = 0; i < packed.length; i++)
    {
      lowNibbles[(out++)] = ((byte)(packed[i] >> 4 & 0xF));
      lowNibbles[(out++)] = ((byte)(packed[i] & 0xF));
    }
  }
  
  private static void buildTileMaps()
  {
    int width = Sprite.levelSizes[0][2];
    int height = Sprite.levelSizes[0][3];
    // The grids get one spare row and column, while cells are indexed y * width + x.
    saveData2 = new byte[(height + 1) * (width + 1)];
    saveBuffer = new byte[(height + 1) * (width + 1)];
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++)
      {
        int tile;
        // Base tiles of 255 or more give cell value 0; otherwise the type of the tile's
        // high-nibble entry is stored.
        if ((tile = Sprite.sampleTile(0, x, y)) >= 255)
        {
          saveData2[(y * width + x)] = 0;
        }
        else
        {
          saveData2[(y * width + x)] = (byte)(tile >= 65535 ? 0 : tileTypeOf(highNibbles[tile]));
        }
        if (frameDurations[screenId] == 2)
        {
          int overlayTile;
          if ((overlayTile = Sprite.sampleTile(1, x, y)) < 255) {
            if (overlayTile >= 65535)
            {
              saveData2[(y * width + x)] = 0;
              saveBuffer[(y * width + x)] = 0;
            }
            else
            {
              byte type;
              // Overlay types are ORed into the existing base value: types 1 and 9 add 0x1, types
              // 8 and 9 add 0x8 in saveBuffer, and type 16 adds 0x10.
              if (((type = tileTypeOf(lowNibbles[overlayTile])) == 1) || (type == 9)) {
                saveData2[(y * width + x)] = (byte)(saveData2[(y * width + x)] | 0x1);
              }
              if ((type == 8) || (type == 9)) {
                saveBuffer[(y * width + x)] = (byte)(saveBuffer[(y * width + x)] | 0x8);
              }
              if (type == 16) {
                saveData2[(y * width + x)] = (byte)(saveData2[(y * width + x)] | 0x10);
              }
            }
          }
        }
      }
    }
    // The new grids replace the live ones only after both are complete.
    saveData = saveData2;
    blockMap = saveBuffer;
  }
  
  private static byte tileTypeOf(int tileId)
  {
    // Maps tile codes to flag bits: 12 and 13 give 1, 4 and 5 give 8, 8 gives 9 (both 1 and 8), 2
    // gives 16, and any other code gives 0.
    switch (tileId)
    {
    case 0: 
      return 0;
    case 12: 
    case 13: 
      return 1;
    case 4: 
    case 5: 
      return 8;
    case 8: 
      return 9;
    case 2: 
      return 16;
    }
    return 0;
  }
  
  static boolean isWalkable(int x, int y)
  {
    // Coordinates on or outside the map edge, including row 0 and column 0, count as walkable.
    if ((x > 0) && (x < Sprite.levelSizes[0][2]) && (y > 0) && (y < Sprite.levelSizes[0][3]))
    {
      // While Unit.boosted is set the map flags are ignored, and only an actor of kind 65 covering
      // the tile blocks it.
      if (Unit.boosted)
      {
        for (int i = 0; i < actors.length; i++) {
          if ((actors[i].kind == 65) && 
            (actors[i].containsTile(x, y))) {
            return false;
          }
        }
        return true;
      }
      // Otherwise a cell is walkable when any of the bits 0x1, 0x2, 0x4 or 0x20 is set.
      if (((x < Sprite.levelSizes[0][2]) && (x >= 0) && (y < Sprite.levelSizes[0][3]) && (y >= 0)) && ((saveData[(x + Sprite.levelSizes[0][2] * y)] & 0x27) != 0)) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  static boolean isBlocking(int x, int y)
  {
    // There is no bounds check, so callers must pass coordinates inside the map.
    if ((saveData[(x + Sprite.levelSizes[0][2] * y)] & 0x10) != 0) {
      return true;
    }
    return false;
  }
  
  static boolean isInside(int x, int y)
  {
    if ((x >= 0) && (y >= 0) && (x < Sprite.levelSizes[0][2]) && (y < Sprite.levelSizes[0][3]))
    {
      // Tests the occupancy bit 0x2 that setObjectFlag sets and clears.
      if ((saveData[(x + Sprite.levelSizes[0][2] * y)] & 0x2) != 0) {
        return true;
      }
      return false;
    }
    return false;
  }
  
  // sets (mode 0) or clears (mode 1) flag 0x2 on the map cells covered by the object
  static void setObjectFlag(Unit unit, int mode)
  {
    if (unit.kind == 12) {
      return;
    }
    if (unit != null)
    {
      if ((unit.kind != 2) && (unit.kind != 12))
      {
        if ((unit.kind == 10) && (unit.attributes[3] == 1))
        {
          // The position is 8.8 fixed point, rounded and then divided into 12-pixel cells.
          // Ignoring rounding, posX 6144 is 24 pixels, which is cell 2. The minimum and maximum
          // come from the same point, so the loop covers one clamped cell.
          int minX = Math.max((unit.posX + (cellSize >> 1) >> 8) / 12, 0);
          int minY = Math.max((unit.posY + (cellSize >> 1) >> 8) / 12, 0);
          int maxX = Math.min((unit.posX + (cellSize >> 1) >> 8) / 12, Sprite.levelSizes[0][2]);
          int maxY = Math.min((unit.posY + (cellSize >> 1) >> 8) / 12, Sprite.levelSizes[0][3]);
          for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++)
            {
              int cell = x + Sprite.levelSizes[0][2] * y;
              switch (mode)
              {
              case 0: 
                saveData[cell] = (byte)(saveData[cell] | 0x2);
                break;
              case 1: 
                saveData[cell] = (byte)(saveData[cell] & 0xFFFFFFFD);
                break;
              }
            }
          }
        }
      }
      else if (((unit.kind == 2) && (unit.attributes[8] == 1)) || (unit.kind == 12))
      {
        // Units of kind 2 with attributes[8] set to 1 mark the single cell under their rounded
        // position, and only if that cell lies inside the map.
        int cellX = (unit.posX + (cellSize >> 1) >> 8) / 12;
        int cellY = (unit.posY + (cellSize >> 1) >> 8) / 12;
        if ((cellX >= 0) && (cellX < Sprite.levelSizes[0][2]) && (cellY >= 0) && (cellY < Sprite.levelSizes[0][3]))
        {
          int cell = cellX + Sprite.levelSizes[0][2] * cellY;
          switch (mode)
          {
          case 0: 
            saveData[cell] = (byte)(saveData[cell] | 0x2);
            break;
          case 1: 
            saveData[cell] = (byte)(saveData[cell] & 0xFFFFFFFD);
            break;
          }
        }
      }
    }
  }
  
  static void setObjectFlagDefault(Unit unit)
  {
    setObjectFlag(unit, 1);
  }
}
