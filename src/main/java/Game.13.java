/*
 * Draws each frame of a 176x206 canvas from static game state and switches between the screen
 * modes held in cameraShake. renderFrame draws a screen body chosen by cameraShake (world view,
 * dialog box, battle view and others). It then layers tints, the foreground, the status bar,
 * transitions, flashes, a distance marker and blackout on top, in a fixed order. changeScreen
 * clears up the old mode, sets up the new one, and only then stores the new mode. moveCursor steps
 * the dialog box through its open, show and close stages, turns pages on key input, and on close
 * calls changeScreen to return to previousScreen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable {
    private static int[][] layoutGrid;
    public static int promptState;
    private static int keyHeldTicks;
    private static boolean altMode;
    private static int[] scoreLimits;
    private static boolean redrawNeeded;
    private static String statusText;
    private static int[] keyCodes;
    private static int[] scoreLimits2;
    private static int[] itemCounts;
    private static int[] slotValues;
    private static int highlightWidth;
    private static boolean actionPending;
    private static int scrollOffset;
    private static int transitionStyle;
    private static boolean blinkHold;
    private static int transitionTick;
    public static boolean paused;
    private static boolean hintVisible;
    private static int transitionColor;
    private static int screenFillColor;
    private static int transitionLength;
    private static boolean fadeActive;
    private static boolean drawingBattle;
    private static Unit[] units;
    private static int pageCount;
    private static int pageIndex;
    private static int lineHeight;
    public static int lastKey;
    /**
     * Dialog box stage: 3 is opening, 2 is showing text, 1 is closing, 0 is closed. moveCursor
     * advances it and changeScreen seeds it.
     */
    private static int dialogStage;
    private static int rowHeight;
    private static int rowGap;
    private static int choiceTop;
    private static int textX;
    private static int wrapWidth;
    private static int speakerOverride;
    private static boolean choiceActive;
    private static String dialogText2;
    /**
     * Filled from Node.lineBreaks when dialog text is laid out. Element 0 holds the number of
     * wrapped lines, which drives paging and box height.
     */
    private static short[] actionQueue;
    private static Unit currentLayer;
    private static int levelIndex;
    public static int frameCounter3;
    private static int hintId;
    private static int battleState;
    private static int cursorIndex2;
    private static int lastAction;
    private static int scoreA;
    private static int scoreB;
    private static int scoreC;
    public static int bonusA;
    public static int bonusB;
    public static int mapWidth;
    private static int elapsedTime;
    private static boolean introDone;
    private static boolean gameOver;
    private static boolean canSkip;
    private static Effect currentLevel;
    private static Unit keyHandler;
    private static Unit cursorItem;
    private static int choiceMode;
    private static int choiceIndex;
    private static int choiceHeight;
    private static int choiceHeight2;
    private static int choiceHover;
    private static boolean promptVisible;
    public static boolean screenCleared;
    private static byte[] codeBuffer;
    private static int scriptPos;
    private static int cutsceneTimer;
    private static Effect[] levels;
    static Unit playerObject;
    static int busyTimer;
    private static Image cursorImage;
    private static boolean hidePrompt;
    public static Node[] widgets;
    public static boolean battleFinished;
    private static boolean hasPendingEvent;
    private static String[] menuLabels;
    private static int[][] menuItemData;
    private static int[] choiceOffsets;
    private static boolean flashed;
    public static int slotCount;
    public static boolean blackout;
    public static boolean flashPhase;
    public static int flashCount;
    public static boolean isLooping;
    private static int dragX;
    private static int dragY;
    private static int overlayColor;
    public static Sprite[] buttons;
    /**
     * Despite its name, this is the active screen mode: renderFrame switches on it to pick what to
     * draw, and changeScreen reads it as the mode being left before overwriting it.
     */
    public static int cameraShake;
    /**
     * Mode to return to when the dialog screen (mode 1) closes. changeScreen does not update it
     * when entering mode 3 or re-entering the current mode.
     */
    private static int previousScreen;
    public static int transitionType;
    private static int pendingCount;
    private static boolean fadeOut;
    private static boolean screenFillActive;
    private static boolean isAnimRequested;
    private static int cinematicStateId;
    private static boolean isInputLocked;
    private static boolean isItemMenuOpen2;
    public static int layoutMode;
    private static boolean softKeysLocked;
    public static String[] stringTable;
    private static int targetTileX;
    private static int targetTileY;
    /**
     * Bit 1 draws a full-screen alpha tint, bit 8 an overlayColor tint, and bit 4 forces the
     * distance marker overlay, as tested in renderFrame.
     */
    public static int overlayFlags;
    public static int currentScreen2;
    public static int currentScreen;
    private static boolean bossDefeated;
    private static boolean boostActive;
    private static int blackoutFrames;
    private static int fadeToColor;
    public static boolean fullRedraw;
    private static int[][] directionOffsets;
    public static Graphics screenGraphics = null;
    static int screenWidth = 176;
    static int frameDelta;
    /**
     * One whole unit in the 8.8 fixed-point coordinates used here. Adding cellSize >> 1 (128)
     * before a >> 8 rounds to the nearest whole unit instead of truncating.
     */
    static final int cellSize = 256;

    // Draws the current screen, then the overlays, transitions and flashes on top of it.
    private static void renderFrame() {
        // The clip is reset to the full screen first because earlier frames and the dialog code
        // below narrow it, and a stale clip would cut off the screen body.
        setClip(screenGraphics, 0, 0, 176, 206);
        switch (cameraShake) {
            case 0:
                Unit.renderAll();
                if (promptVisible) {
                    buttons[9].x = playerObject.screenX;
                    buttons[9].y = playerObject.screenY - 68;
                    buttons[9].draw();
                    // Bit 0x100 of the millisecond clock flips every 256 ms, so the prompt blinks
                    // on and off at that rate without any counter.
                    if ((System.currentTimeMillis() & 0x100L) != 0L) {
                        // outline first, then the text on top
                        drawString(23, 0, getString(439), 87, 182, 17);
                        drawString(23, 0, getString(439), 89, 182, 17);
                        drawString(23, 0, getString(439), 88, 181, 17);
                        drawString(23, 0, getString(439), 88, 183, 17);
                        drawString(23, 4, getString(439), 88, 182, 17);
                    }
                }
                // The hint badge appears only when no script is busy and the player is character
                // 0.
                if (hintVisible && busyTimer == 0 && playerObject.characterId == 0) {
                    buttons[26].draw();
                    if ((System.currentTimeMillis() & 0x100L) != 0L) {
                        // Four diagonal one-pixel offsets around (171, 37) in style 4 form an
                        // outline, and the centered copy in style 5 is drawn last so it sits on
                        // top.
                        drawString(23, 4, new StringBuffer().append(getString(455)).append(" #").toString(), 172, 38, 24);
                        drawString(23, 4, new StringBuffer().append(getString(455)).append(" #").toString(), 172, 36, 24);
                        drawString(23, 4, new StringBuffer().append(getString(455)).append(" #").toString(), 170, 38, 24);
                        drawString(23, 4, new StringBuffer().append(getString(455)).append(" #").toString(), 170, 36, 24);
                        drawString(23, 5, new StringBuffer().append(getString(455)).append(" #").toString(), 171, 37, 24);
                    }
                }
                break;
            case 1: {
                Unit.renderAll();
                drawOverlay();
                // A named bubble above the speaker is used instead of the portrait box when the
                // speaker has speech style 2 with no portrait sprite, when speakerOverride names
                // another speaker, or for style 12.
                if (currentLayer.speechStyle == 2 && currentLayer.sprite == null || speakerOverride != -1 || currentLayer.speechStyle == 12) {
                    int nameIndex;
                    if (speakerOverride != -1) {
                        // Speaker names start at string index 258, so character 3 reads string
                        // 261. An override id takes the place of the layer's own character id.
                        nameIndex = 258 + speakerOverride;
                    } else {
                        nameIndex = 258 + currentLayer.characterId;
                    }
                    String speakerName = nameIndex == -1 ? "Error" : nameIndex < -1 ? stringTable[-nameIndex] : getString(nameIndex);
                    if (currentLayer.speechStyle == 12) {
                        // Style 12 bubbles show only the text, without the name header, and sit 7
                        // pixels further right.
                        drawBubble(dialogText2, currentLayer.screenX + 7, currentLayer.screenY - 47, false, false, 0, 1, false);
                    } else {
                        drawBubble(new StringBuffer().append("\\^").append(speakerName).append(":\\^\n").append(dialogText2).toString(),
                                currentLayer.screenX, currentLayer.screenY - 47, false, false, 0, 1, false);
                    }
                    // This prompt blinks on bit 0x200, a 512 ms period, and hidePrompt can
                    // suppress it. Eight one-pixel offsets draw the outline before the centered
                    // copy.
                    if ((System.currentTimeMillis() & 0x200L) != 0L && !hidePrompt) {
                        drawString(23, 0, getString(439), 87, 182, 17);
                        drawString(23, 0, getString(439), 87, 181, 17);
                        drawString(23, 0, getString(439), 87, 183, 17);
                        drawString(23, 0, getString(439), 89, 182, 17);
                        drawString(23, 0, getString(439), 89, 183, 17);
                        drawString(23, 0, getString(439), 89, 181, 17);
                        drawString(23, 0, getString(439), 88, 183, 17);
                        drawString(23, 0, getString(439), 88, 181, 17);
                        drawString(23, 4, getString(439), screenWidth >> 1, 182, 17);
                    }
                    break;
                }
                int speakerId = currentLayer.characterId;
                Sprite portrait = currentLayer.sprite;
                int portraitFrame = currentLayer.portraitFrame;
                int style = currentLayer.speechStyle;
                // Layout mode 3 raises the portrait, name and box by 14 pixels, and the clip
                // height is shortened by the same amount while the portrait draws.
                int offsetY = layoutMode == 3 ? -14 : 0;
                if (portrait != null) {
                    setClip(screenGraphics, 0, 0, 176, offsetY + 206);
                    int flip = 0;
                    // The portrait is mirrored when the speaker is the player and the player is
                    // not character 0, or when the player is not character 0 and the speaker is
                    // character 0.
                    if (speakerId == playerObject.characterId && playerObject.characterId != 0 || 0 != playerObject.characterId && speakerId == 0) {
                        flip = 1;
                    }
                    portrait.sheet.setPalette(0);
                    // Portraits on the right half (x > 88, half of 176) are pushed 10 pixels
                    // further right, and those on the left are pushed 10 pixels left.
                    if (portrait.x > 88) {
                        portrait.sheet.drawFrame(screenGraphics, portraitFrame, portrait.x + 10, portrait.y + offsetY + 10, flip, 0, 0);
                    } else {
                        portrait.sheet.drawFrame(screenGraphics, portraitFrame, portrait.x - 10, portrait.y + offsetY + 10, flip, 0, 0);
                    }
                    setClip(screenGraphics, 0, 0, 176, 206);
                    if (dialogStage == 2) {
                        // A speaker id of -1 falls back to name string 273 instead of 257.
                        int nameIndex = speakerId + 258;
                        if (speakerId == -1) {
                            nameIndex = 273;
                        }
                        // Style 1 puts the name at the left edge (x 5), and other styles put it at
                        // x 164. Its baseline rises with offsetY and the widget's top offset when
                        // the layout is raised.
                        drawString(25, 1, nameIndex == -1 ? "Error" : nameIndex < -1 ? stringTable[-nameIndex] : getString(nameIndex), style == 1 ? 5 : 164,
                                (offsetY == 0 ? 18 : offsetY + widgets[25].getTopOffset() + 21) + 186, (style == 1 ? 4 : 8) | 0x20);
                    }
                } else if (dialogStage == 2 && style != 10) {
                    int nameIndex = speakerId + 258;
                    String speakerName = nameIndex == -1 ? "Error" : nameIndex < -1 ? stringTable[-nameIndex] : getString(nameIndex);
                    // Without a portrait, string 438 is appended to the speaker's name when it
                    // exists.
                    String suffix = getString(438);
                    if (suffix != null) {
                        speakerName = new StringBuffer().append(speakerName).append(" ").append(suffix).toString();
                    }
                    drawString(25, 1, speakerName, 164, 186, 40);
                }
                if (dialogText2 != null && dialogStage == 2) {
                    int visibleLines = lineHeight;
                    short lineTotal = actionQueue[0];
                    // The current page shows lines from pageIndex * lineHeight onward, and the
                    // last page is shortened. For example, with 4 lines per page, 9 lines total
                    // and page 2, firstLine is 8, so only 1 line shows.
                    int firstLine = pageIndex * lineHeight;
                    if (firstLine + visibleLines > lineTotal) {
                        visibleLines = lineTotal - firstLine;
                    }
                    int rowStep = rowGap + rowHeight;
                    int anchor;
                    int boxTop;
                    int textTop;
                    // An active choice in mode 1 anchors the text at choiceTop and always reserves
                    // a full page of rows, so the choice rows keep fixed positions.
                    if (choiceMode == 1 && choiceActive) {
                        anchor = 16;
                        boxTop = choiceTop;
                        textTop = choiceTop;
                        visibleLines = lineHeight;
                    } else {
                        anchor = 2;
                        // The box is centred vertically on y 87. For example, with rowStep 14 and
                        // 3 lines, (14*2 >> 1) + 7 = 21, so boxTop is 66.
                        boxTop = 87 - ((rowStep * (visibleLines - 1) >> 1) + (rowStep >> 1));
                        textTop = 87;
                    }
                    // The text baseline grows by 4 pixels per line minus 9. Three lines give 87 +
                    // 3 = 90, and the step below lowers that to 84.
                    int textY = textTop + ((visibleLines << 2) - 9);
                    // Box height is each line's char height plus gap plus 4 padding pixels, times
                    // visible lines. The box starts 6 pixels above boxTop.
                    drawDialogBox(style == 1 ? 0 : 1, visibleLines * (widgets[23].getCharHeight() + widgets[23].getLineGap() + 4), boxTop - 6 + offsetY, false, false);
                    int choiceY = boxTop + (visibleLines << 2);
                    if (visibleLines >= 3) {
                        textY -= 6;
                        choiceY -= 6;
                    }
                    if (visibleLines >= 5) {
                        textY -= 5;
                    }
                    // Narrowed clip so wrapped text and the choice highlight cannot draw outside
                    // the dialog box interior.
                    setClip(screenGraphics, 20, offsetY + 30, 132, 84);
                    if (choiceMode == 1) {
                        screenGraphics.setColor(8836863);
                        highlightWidth = 132;
                        // choiceIndex picks which of the two rows gets the highlight bar, and
                        // frames 5 and 6 of widget 11 swap between rows to mark the selected one.
                        // The bar is drawn only when choiceHover is not negative.
                        if (choiceIndex == 0) {
                            if (choiceHover >= 0) {
                                fillRect(screenGraphics, 14, choiceY, 132, choiceHeight);
                            }
                            widgets[11].drawFrame(screenGraphics, 5, 305, choiceY + 7, 0, 0, 0);
                            widgets[11].drawFrame(screenGraphics, 6, 305, choiceY + choiceHeight + 7, 0, 0, 0);
                        } else {
                            if (choiceHover >= 0) {
                                fillRect(screenGraphics, 14, choiceY + choiceHeight, 132, choiceHeight2);
                            }
                            widgets[11].drawFrame(screenGraphics, 6, 305, choiceY + 7, 0, 0, 0);
                            widgets[11].drawFrame(screenGraphics, 5, 305, choiceY + choiceHeight + 7, 0, 0, 0);
                        }
                    }
                    // Draws only lineHeight lines starting at the current page's first line, using
                    // the line breaks stored in actionQueue.
                    drawWrappedText(widgets[23], screenGraphics, dialogText2, actionQueue, textX + 6, textY + offsetY, pageIndex * lineHeight, lineHeight, 4 | anchor, -1, false);
                    setClip(screenGraphics, 0, 0, 176, 206);
                    // This blinking prompt appears only while promptState is 14.
                    if (promptState == 14 && (System.currentTimeMillis() & 0x100L) != 0L) {
                        drawString(23, 0, getString(439), 87, 182, 17);
                        drawString(23, 0, getString(439), 87, 181, 17);
                        drawString(23, 0, getString(439), 87, 183, 17);
                        drawString(23, 0, getString(439), 89, 182, 17);
                        drawString(23, 0, getString(439), 89, 183, 17);
                        drawString(23, 0, getString(439), 89, 181, 17);
                        drawString(23, 0, getString(439), 88, 183, 17);
                        drawString(23, 0, getString(439), 88, 181, 17);
                        drawString(23, 4, getString(439), 88, 182, 17);
                    }
                    if (choiceMode == 1 && choiceActive) {
                        // The same arrow sprite marks both choices. For index 1 it is drawn at y
                        // 75 with transform 3, then reset to 0 so later draws of buttons[2] are
                        // not left transformed.
                        if (choiceIndex == 1) {
                            buttons[2].x = 88;
                            buttons[2].y = 75;
                            buttons[2].setTransform(3);
                            buttons[2].draw();
                            buttons[2].setTransform(0);
                        }
                        if (choiceIndex == 0) {
                            buttons[2].x = 88;
                            buttons[2].y = 129;
                            buttons[2].draw();
                        }
                    }
                }
                break;
            }
            case 2:
                Unit.renderAll();
                break;
            case 3:
                Unit.renderAll();
                break;
            case 5:
                Unit.renderAll();
                setClip(screenGraphics, 0, 0, 176, 206);
                break;
            case 6:
                Unit.renderAll();
                break;
            case 7:
                // After a finished battle in state 2, the screen is filled black and screenCleared
                // is raised instead of drawing the world. fullRedraw triggers one full world
                // render and is then consumed, and other frames only redraw the background layer.
                if (battleFinished && battleState == 2) {
                    screenGraphics.setColor(0);
                    fillRect(screenGraphics, 0, 0, 176, 206);
                    screenCleared = true;
                } else if (fullRedraw) {
                    Unit.renderAll();
                    fullRedraw = false;
                } else {
                    Sprite.drawBackground(screenGraphics, 0, 0, 0);
                }
                // drawingBattle is true only while drawBattle runs.
                drawingBattle = true;
                drawBattle();
                drawingBattle = false;
                // The hint needs skipping enabled, at least 1000 of elapsedTime, and a hint id. It
                // also needs either errorCount to reach errorLimit, or reserves to remain with
                // errorCount above half the limit (with limit 6, a count of 4 beats 3).
                if (canSkip && elapsedTime >= 1000 && hintId != -1 && (Unit.errorCount >= Unit.errorLimit || Unit.reserveCount > 0 && Unit.errorCount > Unit.errorLimit >> 1)) {
                    showHint(hintId);
                }
                setClip(screenGraphics, 0, 0, 176, 206);
                break;
            case 8:
                Unit.renderAll();
                // Soft key 541 is offered only while unlocked and errorCount is below dropCount;
                // otherwise -1 is passed.
                showSoftKeys(!softKeysLocked && Unit.errorCount < Unit.dropCount ? 541 : -1, -1, -1, -1);
                break;
            default:
                break;
        }
        // Status flag 8 is cleared outside mode 0 or while busyTimer is 1. This runs before the
        // marker check further down, so the distance marker never shows in those cases.
        if (playerObject.statusFlags[8] > 0 && (cameraShake != 0 || busyTimer == 1)) {
            playerObject.statusFlags[8] = 0;
        }
        if (overlayFlags != 0) {
            if ((overlayFlags & 1) != 0) {
                setAlphaColor(Integer.MIN_VALUE);
                fillAlphaRect(screenGraphics, 0, 0, 176, 206);
            }
            if ((overlayFlags & 8) != 0) {
                setAlphaColor(overlayColor);
                fillAlphaRect(screenGraphics, 0, 0, 176, 206);
            }
        }
        drawForeground();
        // Modes 1 and 7 call drawOverlay themselves in their own order, so it is skipped here to
        // avoid drawing it twice.
        if (cameraShake != 1 && cameraShake != 7) {
            drawOverlay();
        }
        // The status bar is hidden in dialog mode. While busyTimer is 1, it shows only when the
        // current script byte is 169.
        if (cameraShake != 1 && (busyTimer != 1 || scriptPos >= 0 && codeBuffer != null && (codeBuffer[scriptPos] & 0xff) == 169)) {
            drawStatusBar();
        }
        // A solid fill covers everything drawn so far, so only the transition, buttons[28],
        // flashes, the marker and blackout drawn after it stay visible.
        if (screenFillActive) {
            screenGraphics.setColor(screenFillColor);
            fillRect(screenGraphics, 0, 0, 176, 206);
        }
        if (transitionType != 0) {
            // progress is 8.8 fixed point, rounded to whole units
            switch (transitionType) {
                case 1:
                case 3:
                case 7: {
                    // Types 1, 3 and 7 grow the shape as transitionTick rises, and types 2, 4 and
                    // 8 shrink it. With a progress of 128 (half way), (128*5000 + 128) >> 8 gives
                    // a radius of 2500.
                    int radius = fixedDiv(transitionTick, transitionLength) * 5000 + (cellSize >> 1) >> 8;
                    setClip(screenGraphics, 0, 0, 176, 206);
                    drawTransition(radius, transitionStyle, 88, 103, transitionColor);
                    break;
                }
                case 2:
                case 4:
                case 8: {
                    int radius = fixedDiv(transitionLength - transitionTick, transitionLength) * 5000 + (cellSize >> 1) >> 8;
                    setClip(screenGraphics, 0, 0, 176, 206);
                    drawTransition(radius, transitionStyle, 88, 103, transitionColor);
                    break;
                }
                case 5: {
                    // Type 5 fades out and type 6 fades in. For example, type 5 with tick 5 of 20
                    // gives a progress of 192, and (192*255 + 128) >> 8 gives alpha 191, placed in
                    // the top byte of the colour.
                    int alpha = fixedDiv(transitionLength - transitionTick, transitionLength) * 255 + (cellSize >> 1) >> 8;
                    setAlphaColor(alpha << 24 | transitionColor);
                    fillAlphaRect(screenGraphics, 0, 0, 176, 206);
                    break;
                }
                case 6: {
                    int alpha = fixedDiv(transitionTick, transitionLength) * 255 + (cellSize >> 1) >> 8;
                    setAlphaColor(alpha << 24 | transitionColor);
                    fillAlphaRect(screenGraphics, 0, 0, 176, 206);
                    break;
                }
                default:
                    break;
            }
        }
        buttons[28].draw();
        // flashPhase toggles every frame and only lit frames decrement flashCount. A count of 3
        // therefore gives three white frames spread over six frames.
        if (flashCount > 0 && (flashPhase = !flashPhase)) {
            screenGraphics.setColor(16777215);
            fillRect(screenGraphics, 0, 0, 176, 206);
            flashCount--;
            flashed = true;
        }
        if (playerObject.statusFlags[8] == 1 || (overlayFlags & 4) != 0) {
            buttons[23].setAnimation(23, -1);
            buttons[23].x = 0;
            buttons[23].y = 0;
            buttons[23].draw();
            if (targetTileX != -1 && targetTileY != -1) {
                // The player's 8.8 position is rounded to whole units before measuring to the
                // target tile. The result picks marker frames 5 down to 0: above 760 gives 5, 250
                // to 400 gives 2, and 100 or less gives 0.
                int distance = Unit.distance(playerObject.activeProgress + (cellSize >> 1) >> 8, playerObject.effectFlags + (cellSize >> 1) >> 8, targetTileX, targetTileY);
                if (distance > 760) {
                    buttons[30].setAnimation(5, -1);
                } else if (distance > 580) {
                    buttons[30].setAnimation(4, -1);
                } else if (distance > 400) {
                    buttons[30].setAnimation(3, -1);
                } else if (distance > 250) {
                    buttons[30].setAnimation(2, -1);
                } else if (distance > 100) {
                    buttons[30].setAnimation(1, -1);
                } else {
                    buttons[30].setAnimation(0, -1);
                }
                buttons[30].x = playerObject.screenX;
                buttons[30].y = playerObject.screenY - 70;
                buttons[30].draw();
            }
        }
        // Blackout comes last so it hides everything. It uses transitionColor while fadeOut is
        // set, otherwise black, and blackoutFrames counts down one per drawn frame.
        if (fadeOut || blackoutFrames > 0 || blackout) {
            if (blackoutFrames > 0) {
                blackoutFrames--;
            }
            if (fadeOut) {
                screenGraphics.setColor(transitionColor);
            } else {
                screenGraphics.setColor(0);
            }
            fillRect(screenGraphics, 0, 0, 176, 206);
        }
    }

    /**
     * Changes the active screen mode. It first undoes state for the mode being left, then prepares
     * the new one, and finally stores newScreen and clears key states, so neither switch may read
     * cameraShake as the new mode.
     */
    private static void changeScreen(int newScreen) {
        if (newScreen != 3 && cameraShake != newScreen) {
            previousScreen = cameraShake;
        }
        isAnimRequested = false;

        switch (cameraShake) {
            case 0:
                if (newScreen == 0) {
                    // back to 8.8 fixed-point coordinates
                    playerObject.activeProgress = Unit.activeCount << 8;
                    playerObject.effectFlags = Unit.spawnY << 8;
                }
                break;

            case 3:
                // Leaving mode 3 clears bossDefeated and boostActive only when no cinematic state
                // or cutscene time remains and findFreeSlot returns 0.
                if (cinematicStateId <= 0 && cutsceneTimer <= 0 && findFreeSlot() == 0) {
                    bossDefeated = false;
                    boostActive = false;
                }

                undoState(-2, -1, false);
                break;



            case 7:
                isLooping = false;
                canSkip = false;
                dialogStage = 0;

                // When errorCount has reached dropCount, both control references are dropped when
                // leaving mode 7.
                if (Unit.errorCount >= Unit.dropCount) {
                    keyHandler = null;
                    cursorItem = null;
                }

                // dragX and dragY are nudged by one each time mode 7 is left: dragX up when bonusA
                // beats bonusB, and dragY up when bonusCount is not negative.
                if (bonusA > bonusB) dragX++;
                else dragX--;
                if (Unit.bonusCount >= 0) dragY++;
                else dragY--;

                // Level and menu data are released and sprite group 0 is cleared. They are rebuilt
                // the next time mode 7 is entered.
                currentLevel = null;
                menuLabels = null;
                menuItemData = null;
                Sprite.clearGroup(0);
                break;

        }

        switch (newScreen) {
            case 0:
                setMode(2);
                isAnimRequested = false;
                if (playerObject.state == 5) {
                    Unit.restore(playerObject.savedState);
                }
                break;

            case 7:
                undoState(-2, -1, false);

                altMode = false;

                if (choiceOffsets == null) {
                    choiceOffsets = new int[4];
                }

                menuLabels = new String[10];
                menuItemData = new int[10][2];
                // fadeToColor is set to a fixed packed colour value on every entry to mode 7.
                fadeToColor = -2144325584;

                dialogStage = 3;
                buttons[1].setAnimation(directionOffsets[dialogStage][playerObject.getHorizontalSpeed()], 1);
                Unit.resetScroll();

                // The level is chosen by levelIndex and set to stage frameCounter3, and the
                // current errorCount is stored in its slot 0 before the per-battle counters are
                // reset.
                currentLevel = levels[levelIndex];
                currentLevel.setStage(frameCounter3);
                currentLevel.setValue(0, Unit.errorCount);

                battleState = 3;
                gameOver = false;
                canSkip = false;
                introDone = false;
                elapsedTime = 0;
                bonusA = 0;
                bonusB = 0;
                mapWidth = 0;
                scoreA = 0;
                scoreB = 0;
                scoreC = 0;

                cursorIndex2 = currentLevel.getValue(18);
                lastAction = -1;
                keyHandler = playerObject;
                cursorItem = playerObject;
                Unit.bonusCount = 0;

                // A lock type of 99 or below zero leaves both references on the player. A type of
                // 0 replaces keyHandler, and any other type replaces cursorItem with the unit that
                // findByRef returns.
                int lockType = currentLevel.getPlayerOneX(23, 0);
                if (lockType >= 0 && lockType != 99 && lockType != 0) {
                    cursorItem = Unit.findByRef(lockType);
                } else if (lockType >= 0 && lockType != 99) {
                    keyHandler = Unit.findByRef(lockType);
                }

                // The lock type and the current screen numbers choose the music track, and every
                // type not listed gets track 3.
                switch (lockType) {
                    case 4:
                        if (currentScreen == 6 && currentScreen2 == 28) {
                            changeTrack(5, false);
                        } else {
                            changeTrack(4, false);
                        }
                        break;
                    case 3:
                        if (currentScreen == 5) {
                            changeTrack(5, false);
                        } else {
                            changeTrack(4, false);
                        }
                        break;
                    case 1:
                        if (currentScreen == 8) {
                            changeTrack(5, false);
                        } else {
                            changeTrack(3, false);
                        }
                        break;
                    case 14:
                        changeTrack(5, false);
                        break;
                    case 6:
                        changeTrack(5, false);
                        break;
                    default:
                        changeTrack(3, false);
                        break;
                }
                setMode(4);

                // buttons[24] restarts its first animation when an event is pending.
                if (hasPendingEvent) {
                    buttons[24].setAnimation(0, -1);
                }

                scrollOffset = 0;
                fadeActive = true;
                fullRedraw = true;
                break;

            case 1:
                undoState(-2, -1, false);
                altMode = false;
                // Arriving from mode 2 marks the dialog as opened from the item menu, which lets
                // moveCursor accept page keys even while busyTimer is 1.
                if (cameraShake == 2) {
                    isItemMenuOpen2 = true;
                } else {
                    isItemMenuOpen2 = false;
                }

                // A closed box starts its opening stage, and the speaker's portrait sprite is
                // parked off screen at (-500, -500) until it is drawn.
                if (dialogStage == 0) {
                    dialogStage = 3;
                    if (currentLayer.sprite != null) {
                        currentLayer.sprite.x = -500;
                        currentLayer.sprite.y = -500;
                    }
                }

                if (dialogStage == 3 && currentLayer != null) {
                    buttons[1].setAnimation(directionOffsets[dialogStage][currentLayer.getHorizontalSpeed()], 1);
                }

                widgets[23].setPalette(0);
                // Wrapping must happen before the copy below, because actionQueue is filled from
                // the breaks this call leaves in Node.lineBreaks.
                layoutText(widgets[23], dialogText2, wrapWidth, 54);

                try {
                    copyArray(Node.lineBreaks, 0, actionQueue, 0, 1000);
                } catch (Exception ex) {
                    new StringBuffer().append("TextWrap: ").append(ex.toString());
                }

                // Lines per page is 54 pixels divided by line pitch, and pages round up. For
                // example, a pitch of 13 gives 4 lines, and 9 lines give (9-1)/4 + 1 = 3 pages.
                // Zero lines still give one page.
                lineHeight = 54 / (widgets[23].getCharHeight() + widgets[23].getLineGap());
                pageCount = (actionQueue[0] - 1) / lineHeight + 1;
                pageIndex = 0;
                setMode(3);
                break;

            case 2:
                undoState(-2, 5, false);
                setMode(7);
                break;
        }

        // cameraShake is assigned only after both switches, and key states are cleared so a key
        // press that caused the change is not read again by the new mode.
        pendingCount = 0;
        cameraShake = newScreen;
        clearKeyStates();

    }


    /**
     * Called each frame while a dialog is up. dir chooses the box animation from
     * directionOffsets[dialogStage]. An opening box moves to stage 2 when its animation ends, and
     * a closing box first switches to the right direction animation and then, when done, clears
     * the dialog and returns to previousScreen from mode 1.
     */
    private static void moveCursor(int dir) {

        isInputLocked = false;

        // The branches are exclusive, so a call makes at most one stage change.
        if (dialogStage == 3 && buttons[1].isAnimationDone()) {

            dialogStage = 2;
            buttons[1].setAnimation(directionOffsets[dialogStage][dir], 1);

        } else if (dialogStage == 1 && buttons[1].animation != directionOffsets[dialogStage][dir]) {

            buttons[1].setAnimation(directionOffsets[dialogStage][dir], 1);

        } else if (dialogStage == 1 && buttons[1].isAnimationDone()) {

            // Clearing currentLayer and dialogText2 here means renderFrame's dialog drawing must
            // not run again until a new dialog sets them.
            dialogStage = 0;
            dialogText2 = null;
            lastKey = -1;
            currentLayer = null;

            if (cameraShake == 1) {
                changeScreen(previousScreen);
                isItemMenuOpen2 = false;
            }

        } else if (cameraShake == 1 && (busyTimer != 1 || isItemMenuOpen2) && (isKeyPressed(5) || isKeyPressed(11))) {

            actionPending = false;
            startSequence(80);
            playTrackIndex(0, 19, false);

            if (pageIndex != pageCount - 1) {

                playTrackIndex(0, 19, false);
                ++pageIndex;

            } else if (dialogStage == 2) {
                dialogStage = 1;
            }
        }

        // The box animation advances by frameDelta on every call, which is what lets
        // isAnimationDone become true and the stages move on.
        buttons[1].tick(frameDelta);
    }

}
