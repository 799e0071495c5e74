/*
 * Draws a menu interface on a 176x206 canvas and reads its input. The interface has dialog boxes
 * with optional left and right buttons, numbered help panels, a strip of tabs that blink, black
 * bars at the top and bottom, and multi-tap text entry. All state is static and shared between the
 * draw methods and the input methods. screenGraphics must be assigned before any draw method runs.
 * drawHelpPanel sets isDragging before it calls drawDialogBox, so that the box is drawn 50 pixels
 * taller. Text helpers strip "\[...]" tags and compare text against comma-separated lists.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so only one set of menu and input state exists however many instances
 * are created.
 */
public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable
{
    private static int[][] tileMap;
    public static int stageId;
    private static int chunkCount;
    private static int[] tileIndices;
    private static int[] defaultTable;
    private static int[] activeTable;
    private static int menuTop;
    private static boolean blinkSuppressed;
    private static short[][] chunkShorts;
    private static int[] actorSlots;
    private static int[][] paletteTable;
    private static int[] itemsLeft;
    private static int[] itemsTop;
    private static int[] coordX;
    private static int[] inputMap;
    private static int[] activeIds;
    private static int menuPage;
    private static int[][] animFrames;
    private static String message;
    /**
     * Selected dialog button: 1 is the left button and 0 is the right one. pollSelection flips it
     * with 1 - cursorIndex.
     */
    private static int cursorIndex;
    /**
     * While true, drawDialogBox makes the box 50 pixels taller. Every drawDialogBox call clears it
     * again once the box is drawn.
     */
    private static boolean isDragging;
    private static int inputCharIndex;
    private static boolean effectsEnabled;
    /**
     * Target of a deferred changeState call. applyPendingState uses it only when pendingDelay is
     * exactly 0. Both fields hold -1 when nothing is pending.
     */
    private static int pendingState;
    private static int pendingDelay;
    private static Unit[] actorSlots2;
    public static int bonusB;
    public static int nextState;
    private static Unit bitmapCache;
    public static Unit selectedItem;
    private static int[] cycleChars;
    private static boolean noInputFlag;
    static int tickCount;
    private static Image cursorImage;
    /**
     * Countdown for the pending character. It is reduced by frameDelta on each handleTextInput
     * call, and the character is committed when it reaches zero or less.
     */
    private static int inputTimer;
    public static String inputBuffer;
    private static int inputLength;
    /**
     * Character waiting to be committed. 95 ('_') means none is waiting and 32 is a space.
     */
    private static int cursorCharCode;
    private static boolean animating;
    public static Node[] widgets;
    public static Node[] buttonSprites;
    private static String symbolChars;
    private static int barSize;
    public static int barMode;
    public static String[] stringTable;
    private static int effectTimer;
    private static int effectId;
    private static boolean effectPlaying;
    /**
     * One flag per tab for the seven tabs. drawTabs only ever sets these flags, so a tab stays
     * drawn once its screen has been shown.
     */
    private static boolean[] levelFlags;
    private static int[][] tabPositions;
    public static int screenId;
    public static int currentScreen;
    private static boolean menuOpen;
    /**
     * Bits 0 to 7 record unlocked indices, through bitFor.
     */
    private static int unlockedMask;
    private static int[] screenSpriteIds;
    private static int[] buttonPositions;
    /**
     * Stays null until assigned, and every draw method writes through it.
     */
    public static Graphics screenGraphics = null;
    static int screenWidth = 176;
    static int frameDelta;

    /**
     * Layout worked from the numbers: with no buttons the box is 172 wide at x=2, otherwise 117
     * wide at x=29. The vertical start is (206 - padding) / 2, which is 49 normally and 24 when
     * isDragging adds 50. The title bar is 21 pixels high at startY+2, and content starts at
     * startY+27.
     */
    private static void drawDialogBox(String title, String left, String right, boolean showArrows)
    {
        int leftMarg = (left == null & right == null) ? 2 : 29;
        int padding = 107 + ((isDragging == true) ? 50 : 0);
        int startY = ((206 - padding) / 2);
        screenGraphics.setColor(0x3b1821);
        // Stages where isHighlightedMode is true swap every colour for the green set.
        if (isHighlightedMode() == true) {
            screenGraphics.setColor(0x144319);
        }
        if (left == null & right == null) {
            fillRect(screenGraphics, leftMarg, startY, 172, 107 + ((isDragging == true) ? 50 : 0));
        } else {
            fillRect(screenGraphics, leftMarg, startY, 117, 128 + ((isDragging == true) ? 50 : 0));
        }
        screenGraphics.setColor(0x5a2833);
        if (isHighlightedMode() == true) {
            screenGraphics.setColor(0x2f6a3f);
        }
        if (left == null & right == null) {
            fillRect(screenGraphics, leftMarg + 2, startY + 2, 168, 21);
        } else {
            fillRect(screenGraphics, leftMarg + 2, startY + 2, 113, 21);
        }
        int contentY = startY + 25 + 2;
        screenGraphics.setColor(0xecd1c5);
        if (isHighlightedMode() == true) {
            screenGraphics.setColor(0xc9ffff);
        }
        if (left == null & right == null) {
            fillRect(screenGraphics, leftMarg + 2, contentY, 168, 77 + ((isDragging == true) ? 50 : 0));
        } else {
            fillRect(screenGraphics, leftMarg + 2, contentY, 113, 77 + ((isDragging == true) ? 50 : 0));
        }
        if (left != null) {
            int bx = leftMarg + 7;
            screenGraphics.setColor(0x5a2833);
            if (isHighlightedMode() == true) {
                screenGraphics.setColor(0x2f6a3f);
            }
            // The selected button is filled with the light colour while key 5 or 11 is held, so it
            // shows as pressed.
            if (cursorIndex == 1 && (isKeyHeld(0x5) || isKeyHeld(0xb))) {
                screenGraphics.setColor(0xecd1c5);
                if (isHighlightedMode() == true) {
                    screenGraphics.setColor(0x9350);
                }
            }
            fillRect(screenGraphics, bx, contentY + 81, 29, 17);
            if (cursorIndex == 1) {
                screenGraphics.setColor(0xffffff);
                drawRect(screenGraphics, bx, contentY + 81, 29, 17);
            }
            // The label is centred vertically in the 17-pixel button: a line height of 11 gives an
            // offset of (17-11)/2 = 3. The anchor 17 matches Graphics.HCENTER|Graphics.TOP.
            drawFormattedText(23, 4, left, bx + 14, contentY + 81 + ((17 - widgets[23].getLineHeight()) / 2), 17);
        }
        if (right != null) {
            screenGraphics.setColor(0x5a2833);
            if (isHighlightedMode() == true) {
                screenGraphics.setColor(0x2f6a3f);
            }
            // Mirrors the left button from the right edge: with leftMarg 29 the left button sits
            // at x=36 and this one at 176-65 = 111.
            int bx = 176 - ((leftMarg + 7) + 29);
            if (cursorIndex == 0 && (isKeyHeld(0x5) || isKeyHeld(0xb))) {
                screenGraphics.setColor(0xecd1c5);
                if (isHighlightedMode() == true) {
                    screenGraphics.setColor(0x9350);
                }
            }
            fillRect(screenGraphics, bx, contentY + 81, 29, 17);
            if (cursorIndex == 0) {
                screenGraphics.setColor(0xffffff);
                drawRect(screenGraphics, bx, contentY + 81, 29, 17);
            }
            drawFormattedText(23, 4, right, bx + 14, contentY + 81 + ((17 - widgets[23].getLineHeight()) / 2), 17);
        }
        // Every box clears isDragging for the next call.
        isDragging = false;
        // Bit 256 of the clock flips every 256 ms, so the prompt under a box without buttons
        // blinks.
        if ((left == null & right == null) && (System.currentTimeMillis() & 256L) != 0L) {
            // outlined prompt: eight offset copies, then the text itself on top
            drawFormattedText(23, 0, getCachedString(439), 87, 182, 0x11);
            drawFormattedText(23, 0, getCachedString(439), 87, 181, 0x11);
            drawFormattedText(23, 0, getCachedString(439), 87, 183, 0x11);
            drawFormattedText(23, 0, getCachedString(439), 89, 182, 0x11);
            drawFormattedText(23, 0, getCachedString(439), 89, 183, 0x11);
            drawFormattedText(23, 0, getCachedString(439), 89, 181, 0x11);
            drawFormattedText(23, 0, getCachedString(439), 88, 183, 0x11);
            drawFormattedText(23, 0, getCachedString(439), 88, 181, 0x11);
            // screenWidth >> 1 is 88, the centre of the eight offset copies drawn above.
            drawFormattedText(23, 4, getCachedString(439), screenWidth >> 1, 182, 0x11);
        }
        if (title != null) {
            widgets[25].setPalette(0);
            // The title is shown in upper case, centred at x=88, and scrolls within a width of
            // 156.
            drawScrollingText(25, 0, title.toUpperCase(), 88, startY + 4 + 2, 0x11, 156, widgets[25].getLineHeight());
        }
    }

    /**
     * Only indices 0 to 7 draw anything. It clears the whole screen, then sets isDragging so that
     * the box starts at y=24, with a height of 157.
     */
    private static void drawHelpPanel(int p_idx) {
        if (p_idx >= 0 && p_idx < 8) {
            fillBuffer(Integer.MIN_VALUE);
            fillRectClipped(screenGraphics, 0, 0, 176, 206);

            isDragging = true;
            drawDialogBox(getCachedString(8517), null, null, false);

            if (widgets[27] != null) {
                Node sprite = widgets[27];
                sprite.drawFrame(screenGraphics, p_idx, 14, 59, 0, 0, 0);
            }

            // Each page uses two consecutive string ids: index 3 gives 8524 for the heading and
            // 8525 for the body. Both are always at least 8518, so the getCachedString branch is
            // the one that runs.
            int helpStringId = 8518 + (p_idx << 1);
            drawScrollingText(23, 0,
                    (helpStringId == -1) ? "Error" : ((helpStringId < -1) ? stringTable[-helpStringId] : getCachedString(helpStringId)),
                    76, 57, 20, 92, widgets[23].getLineHeight());

            int helpStringId2 = helpStringId + 1;
            String helpBody = (helpStringId2 == -1) ? "Error" : ((helpStringId2 < -1) ? stringTable[-helpStringId2] : getCachedString(helpStringId2));
            // The body is wrapped to a width of 96 and placed one line height plus 4 below y=53.
            drawFormattedText(23, 0, widgets[23].wrap(helpBody, 96), 76,
                    53 + widgets[23].getLineHeight() + 4, 20);
        }
    }

    /**
     * Returns 0 while no confirm key (5, 11, or 18 when chunkCount > 0) was just released. In that
     * case keys 3, 10, 4 and 12 move the cursor, but only when both buttons exist.
     */
    private static int pollSelection(boolean canLeft, boolean canRight) {
        if (!isKeyJustReleased(5) && !isKeyJustReleased(11) && (!isKeyJustReleased(18) || chunkCount <= 0)) {
            if (canLeft && canRight && (isKeyJustReleased(3) || isKeyJustReleased(10) || isKeyJustReleased(4) || isKeyJustReleased(12)) && canLeft && canRight) {
                cursorIndex = 1 - cursorIndex;
            }
            return 0;
        }

        // Confirming the left button puts the cursor back on the right button (0) and returns 1.
        // Confirming the right button returns 2. Any other case, such as a cursor on a button that
        // is absent, returns 3.
        if (canLeft && cursorIndex == 1) {
            cursorIndex = 0;
            return 1;
        }

        if (canRight && cursorIndex == 0) {
            return 2;
        }

        return 3;
    }

    private static void drawTopBottomBars() {
        // Modes 1 and 2 draw barSize-wide strips in the top-left and bottom-right corners. Mode 3
        // draws full-width 14-pixel bars whose bottom one runs from y=192 to the 206 edge. Any
        // other mode draws nothing.
        switch (barMode) {
            case 2:
                screenGraphics.setColor(0x000000);
                fillRect(screenGraphics, 0, 0, barSize, 14);
                fillRect(screenGraphics, 176 - barSize, 192, 176, 14);
                break;
            case 1:
                screenGraphics.setColor(0x000000);
                fillRect(screenGraphics, 0, 0, barSize, 14);
                fillRect(screenGraphics, 176 - barSize, 192, 176, 14);
                break;
            case 3:
                screenGraphics.setColor(0x000000);
                fillRect(screenGraphics, 0, 0, 176, 14);
                fillRect(screenGraphics, 0, 192, 176, 14);
                break;
            default:
                break;
        }
    }

    /**
     * Palette 1 is used for screens 3 and 4, and for screen 12 when screenId is 27; all other
     * screens use 0. currentScreen must be a valid index, and resetMenuState sets it to -1.
     */
    public static void updateScreenSprite() {
        int palette;
        switch (currentScreen) {
            case 3:
            case 4:
                palette = 1;
                break;
            case 12:
                if (screenId == 27) {
                    palette = 1;
                    break;
                }
                palette = 0;
                break;
            default:
                palette = 0;
                break;
        }
        if (buttonSprites[screenSpriteIds[currentScreen]] != null) {
            buttonSprites[screenSpriteIds[currentScreen]].setPalette(palette);
        }
    }

    // Checks whether the untagged text equals one of the comma-separated entries, ignoring case.
    private static boolean matchesAny(String text, String list) {
        String stripped;
        // Null or empty text, or a null or empty list, returns false.
        if ((stripped = stripTags(text)) != null && list != null) {
            if (stripped.length() != 0 && list.length() != 0) {
                String needle = stripped.toUpperCase().trim();
                String rest = list.toUpperCase();
                int comma;
                // Trace: "Red" against "blue, RED" gives the needle "RED". It does not equal the
                // entry "BLUE", so the rest " RED" is tried and matches after trim.
                do {
                    if ((comma = rest.indexOf(",")) != -1) {
                        if (needle.compareTo(rest.substring(0, comma).trim()) == 0) {
                            return true;
                        }
                        rest = rest.substring(comma + 1);
                    } else {
                        if (needle.compareTo(rest.trim()) == 0) {
                            return true;
                        }
                        rest = rest.substring(comma + 1);
                    }
                } while (comma != -1);
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * A state is applied only when pendingDelay is exactly 0 and pendingState is not negative.
     */
    public static void applyPendingState(int frame) {
        int state = -1;
        if (pendingDelay == 0) {
            state = pendingState;
        }
        if (state >= 0) {
            // Both fields are reset before changeState runs, so a new pending state that
            // changeState schedules is not wiped out.
            pendingDelay = -1;
            pendingState = -1;
            changeState(state);
        }
    }

    /**
     * A request is dropped, not queued, when effects are off or an effect is already playing.
     */
    public static void triggerEffect(int id) {
        if (!effectsEnabled) {
            return;
        }
        if (!effectPlaying) {
            effectTimer = 0;
            effectId = id;
            startEffect(id);
            effectPlaying = true;
        }
    }

    /**
     * Copies the first three (x, y) pairs into the flat array at offset 2*index, so
     * buttonPositions needs at least six entries. Further pairs are ignored.
     */
    private static void loadButtonPositions() {
        for (int index = 0; index < Updatable2.BUTTON_COORDS.length; index++) {
            int x = Updatable2.BUTTON_COORDS[index][0];
            int y = Updatable2.BUTTON_COORDS[index][1];
            switch (index) {
                case 0:
                    buttonPositions[0] = x;
                    buttonPositions[1] = y;
                    break;
                case 1:
                    buttonPositions[2] = x;
                    buttonPositions[3] = y;
                    break;
                case 2:
                    buttonPositions[4] = x;
                    buttonPositions[5] = y;
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawTabs() {
        int screen;
        int activeTab;
        // Screen ranges map to tabs: 0-4 to tab 0, 5-7 to 1, 8-10 to 3, 11 to 4, 12-13 to 5, 14
        // and 18 to 2, 15 to 6, and 16-17 to 4. Anything outside -1..18 has no active tab.
        if ((screen = currentScreen) > -1 && screen <= 18) {
            if (screen <= 4) {
                activeTab = 0;
            } else if (screen <= 7) {
                activeTab = 1;
            } else if (screen <= 10) {
                activeTab = 3;
            } else if (screen <= 11) {
                activeTab = 4;
            } else if (screen <= 13) {
                activeTab = 5;
            } else if (screen <= 14 || screen == 18) {
                activeTab = 2;
            } else if (screen <= 15) {
                activeTab = 6;
            } else if (screen <= 17) {
                activeTab = 4;
            } else {
                activeTab = -1;
            }
        } else {
            activeTab = -1;
        }
        // remember every tab whose screen has been shown
        if (currentScreen > -1 && currentScreen <= 18) {
            if (currentScreen <= 4) {
                levelFlags[0] = true;
            } else if (currentScreen <= 7) {
                levelFlags[1] = true;
            } else if (currentScreen <= 10) {
                levelFlags[3] = true;
            } else if (currentScreen <= 11) {
                levelFlags[4] = true;
            } else if (currentScreen <= 13) {
                levelFlags[5] = true;
            } else if (currentScreen > 14 && currentScreen != 18) {
                if (currentScreen <= 15) {
                    levelFlags[6] = true;
                } else if (currentScreen <= 17) {
                    levelFlags[4] = true;
                }
            } else {
                levelFlags[2] = true;
            }
        }
        for (int tab = 0; tab < 7; tab++) {
            if (levelFlags[tab]) {
                // Tab 6 also draws frame 4 of widget 26 at (107, 134).
                if (tab == 6) {
                    widgets[26].drawFrame(screenGraphics, 4, 107, 134, 0, 0, 0);
                }
                int x = tabPositions[tab][0] - 4;
                int stringId;
                // Tab labels use string ids 448 to 454.
                String label = (stringId = tab + 448) == -1 ? "Error" : stringId < -1 ? stringTable[-stringId] : getCachedString(stringId);
                Node font = widgets[23];
                String fitted = fitToFont(font, label);
                font.measure(fitted, null);
                // The width comes from measuring the fitToFont result, plus 4 pixels of margin.
                int width = Node.lastWidth + 4;
                int y = tabPositions[tab][1];
                fillBuffer(Integer.MIN_VALUE);
                fillRectClipped(screenGraphics, x, y + 2, width, 23);
                int lineY = y;
                screenGraphics.setColor(4331276);
                int outerWidth = width + 7;
                int outerX = x - 6;
                // The outer frame reaches 6 pixels to the left and is width+7 wide and 23 high. A
                // 4-pixel band follows at y+2 and a 13-pixel light band at y+8.
                fillRect(screenGraphics, outerX, lineY, outerWidth, 23);
                lineY += 2;
                // The active tab switches to its lit frames every 512 ms (bit 0x200), unless
                // blinkSuppressed is set.
                if (tab == activeTab && (System.currentTimeMillis() & 0x200L) != 0L && !blinkSuppressed) {
                    widgets[26].drawFrame(screenGraphics, 6, x, y, 0, 0, 0);
                    widgets[26].drawFrame(screenGraphics, 8, x + width, y, 0, 0, 0);
                } else {
                    widgets[26].drawFrame(screenGraphics, 9, x, y, 0, 0, 0);
                    widgets[26].drawFrame(screenGraphics, 10, x + width, y, 0, 0, 0);
                }
                if (tab == activeTab && (System.currentTimeMillis() & 0x200L) != 0L && !blinkSuppressed) {
                    screenGraphics.setColor(6958617);
                    fillRect(screenGraphics, outerX, lineY, outerWidth, 4);
                    screenGraphics.setColor(5645075);
                    fillRect(screenGraphics, x, lineY, width, 0);
                } else {
                    screenGraphics.setColor(11088135);
                    fillRect(screenGraphics, outerX, lineY, outerWidth, 4);
                    screenGraphics.setColor(9382410);
                    fillRect(screenGraphics, x, lineY, width, 0);
                }
                lineY += 6;
                screenGraphics.setColor(16247225);
                fillRect(screenGraphics, outerX, lineY, outerWidth, 13);
                screenGraphics.setColor(11640416);
                fillRect(screenGraphics, outerX, lineY, outerWidth, 2);
                // The label is centred at x + width/2, y + 15. The anchor 3 matches
                // Graphics.HCENTER|Graphics.VCENTER.
                drawFormattedText(23, 6, label, x + (width >> 1), y + 2 + 11 + 2, 3);
            }
        }
    }

    /**
     * Only indices 0 to 7 give a bit, so 3 gives 8. Any other index gives 0, which makes
     * isUnlocked false and unlock do nothing.
     */
    private static int bitFor(int index) {
        if (index >= 0 && index < 8) {
            return 1 << index;
        }
        return 0;
    }

    private static boolean isUnlocked(int index) {
        int bit = bitFor(index);
        if ((unlockedMask & bit) != 0) {
            return true;
        }
        return false;
    }

    private static void unlock(int index) {
        int bit = bitFor(index);
        unlockedMask |= bit;
    }

    /**
     * Returns to screen 19 with no current screen, on page 1 with the default table. Because
     * stringTable becomes null, ids below -1 cannot be looked up until stringTable is set again.
     */
    private static void resetMenuState() {
        screenId = 19;
        currentScreen = -1;
        menuPage = 1;
        menuTop = 14;
        activeTable = defaultTable;
        menuOpen = false;
        animating = false;
        stringTable = null;
        refreshMenu();
    }

    // Removes every "\[ ... ]" tag from the text.
    private static String stripTags(String text) {
        // Repeats until no closed "\[" tag remains. Each pass cuts up to the first ']' after "\[".
        while (text.indexOf("\\[") != -1) {
            int close = text.indexOf("]", text.indexOf("\\["));
            if (close == -1) {
                break;
            }
            if (text.indexOf("\\[") == 0) {
                // A tag at the very start is dropped and the rest is trimmed.
                text = text.substring(close + 1).trim();
                continue;
            }
            String before = text.substring(0, text.indexOf("\\["));
            String after = text.substring(close + 1);
            // Otherwise the trimmed text before the tag is joined to the text after it: "ab
            // \[x]cd" becomes "abcd".
            text = new StringBuffer().append(before.trim()).append(after).toString();
        }
        return text;
    }

    // Appends a hyphen and line break when the last word is longer than the limit.
    private static String breakLongWord(String text, int limit) {
        if (text == null) {
            return null;
        }
        // A limit of zero or less falls back to 19.
        if (limit <= 0) {
            limit = 19;
        }
        int lastNewline = text.lastIndexOf(10);
        int lastBreak = text.lastIndexOf(32);
        // The last word starts at the later of the last newline (10) and the last space (32).
        if (lastNewline != -1 && lastBreak != -1) {
            lastBreak = lastNewline > lastBreak ? lastNewline : lastBreak;
        } else if (lastBreak == -1) {
            lastBreak = lastNewline;
        }
        String lastWord;
        if (lastBreak != -1) {
            // The separator itself is kept, so it counts toward the length.
            lastWord = text.substring(lastBreak, text.length());
        } else {
            lastWord = text;
        }
        // Example with limit 5: in "go abcdef" the last word " abcdef" has length 7, so "-\n" is
        // appended.
        if (lastWord.length() > limit) {
            text = new StringBuffer().append(text).append("-\n").toString();
        }
        return text;
    }

    private static boolean isHighlightedMode() {
        switch (stageId) {
            case 3:
            case 6:
            case 8:
            case 10:
            case 35:
            case 36:
            case 38:
                return true;
            default:
                return false;
        }
    }

    // Multi-tap text entry; returns 1 on a typed character, 2 on confirm, 3 on delete, -1 on cancel.
    private static int handleTextInput(int frame) {
        int result = 0;
        // At 50 characters, letter keys are blocked and any pending commit is cancelled.
        if (inputBuffer.length() >= 50) {
            noInputFlag = true;
            inputTimer = 0;
        }
        // commit the pending character once its timeout has run out
        if (inputTimer > 0 && (inputTimer -= frameDelta) <= 0 && inputBuffer.length() < 49 && cursorCharCode != 95 && !noInputFlag) {
            inputLength++;
            inputBuffer = new StringBuffer().append(inputBuffer).append((char) cursorCharCode).toString();
            cursorCharCode = 95;
            inputCharIndex = 0;
        }
        int key;
        // Keys 1 and 2 both cancel the entry.
        if ((key = pollKey()) == 2) {
            return -1;
        }
        if (key == 1) {
            return -1;
        }
        if (key >= 8 && key <= 15 && !noInputFlag) {
            // each key cycles through a group of three or four letters
            byte firstLetter = 97;
            int groupSize = 0;
            for (int group = 0; group < 8; group++) {
                groupSize = 3;
                if (group == 5 || group == 7) {
                    groupSize = 4;
                }
                if (key == group + 8) {
                    break;
                }
                firstLetter += groupSize;
            }
            // Pressing the same key again cycles within its group, in upper or lower case: 'r'
            // goes to 's', then wraps to 'p'.
            if (cursorCharCode >= firstLetter && cursorCharCode < firstLetter + groupSize
                    || cursorCharCode >= firstLetter - 32 && cursorCharCode < firstLetter - 32 + groupSize) {
                byte groupStart = firstLetter;
                if (cursorCharCode >= firstLetter - 32 && cursorCharCode < firstLetter - 32 + groupSize) {
                    groupStart -= 32;
                }
                if (++cursorCharCode >= groupStart + groupSize) {
                    cursorCharCode = groupStart;
                }
            } else if (cursorCharCode != 95 && inputBuffer.length() < 50) {
                inputBuffer = new StringBuffer().append(inputBuffer).append((char) cursorCharCode).toString();
                inputLength++;
                cursorCharCode = firstLetter;
                if (inputBuffer.length() == 50) {
                    cursorCharCode = 32;
                }
            } else {
                cursorCharCode = firstLetter;
            }
            // Once the length is 50, the pending character replaces the last character instead of
            // adding one.
            if (inputLength == 50 && cursorCharCode != 95) {
                inputBuffer = new StringBuffer().append(inputBuffer.substring(0, 49)).append((char) cursorCharCode).toString();
            }
            // The pending character commits by itself after 2000 units of frameDelta unless
            // another key arrives first.
            inputTimer = 2000;
            result = 1;
        } else if (key == 18 && (inputLength > 0 || cursorCharCode != 95)) {
            if (cursorCharCode != 95 && cursorCharCode != 32 && inputBuffer.length() < 50) {
                inputBuffer = new StringBuffer().append(inputBuffer).append((char) cursorCharCode).toString();
            } else {
                inputLength--;
            }
            cursorCharCode = 95;
            result = 2;
        } else if (key == 19 && inputBuffer.length() > 0) {
            // Delete first drops a pending character. Only when none is pending does it remove a
            // whole tag, a line ending, or one character from the buffer.
            if (inputTimer > 0 && cursorCharCode != 95) {
                inputTimer = 0;
            } else if (inputLength > 0) {
                if (inputBuffer.endsWith("]")) {
                    inputBuffer = removeLastTag(inputBuffer);
                } else if (inputBuffer.endsWith("\n")) {
                    String trimmed;
                    if ((trimmed = inputBuffer.substring(0, inputBuffer.length() - 2)).endsWith("]")) {
                        inputBuffer = trimmed;
                        inputBuffer = removeLastTag(trimmed);
                    } else {
                        inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 3);
                    }
                } else {
                    inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
                }
                inputLength--;
            }
            cursorCharCode = 95;
            result = 3;
        } else if (key == 7 && !noInputFlag) {
            // Key 7 cycles through symbolChars. The index wraps at the length of cycleChars.
            cursorCharCode = symbolChars.charAt(inputCharIndex);
            inputCharIndex = inputCharIndex + 1 >= cycleChars.length ? 0 : inputCharIndex + 1;
            inputTimer = 2000;
            result = 1;
        } else if (key == 6 && !noInputFlag) {
            cursorCharCode = 32;
            inputCharIndex = inputCharIndex + 1 >= cycleChars.length ? 0 : inputCharIndex + 1;
            // A timer of 1 makes the space commit on the next call that has a positive frameDelta.
            inputTimer = 1;
            result = 1;
        }
        if (result != 0 && result == 2) {
            // drop trailing cursor marks and spaces
            while (inputLength >= 0 && (inputBuffer.charAt(inputLength) == '_' || inputBuffer.charAt(inputLength) == ' ')) {
                inputBuffer = inputBuffer.substring(0, inputLength);
                inputLength--;
            }
        }
        return result;
    }
}
