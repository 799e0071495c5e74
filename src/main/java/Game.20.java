/*
 * Handles one tick of key input for the menu screens numbered -1 to 6, using static fields shared
 * with the drawing and update code. While text entry is active, keys go only to handleTextInput.
 * Otherwise a labelled block first turns the soft keys into one result code. List screens 1 and 2
 * move a cursor and apply options to units, and the prompt in node 23 can start text entry. A
 * switch on screen then runs the main menu, the scrolling content of screen 3 or the grid of
 * unlocked items on screen 4.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable {
    private static int[] buffer;
    private static String text;
    private static int[] table;
    /**
     * Vertical offset of scrolling content, zero or negative: moving a list cursor down subtracts
     * scrollStepDown, and screen 3 keeps it between a computed minimum and 0.
     */
    private static int scrollY;
    private static int screen;
    private static boolean enabled;
    private static boolean visible;
    private static Unit[] units;
    public static Unit selectedUnit;
    private static String inputLine;
    private static int inputMode;
    public static String nameText;
    public static boolean textChanged;
    private static boolean inputActive;
    private static int cursor;
    /**
     * Either 0 or 1: the side keys flip it on list screens, and it picks which of the unit's two
     * options the select key applies.
     */
    private static int option;
    private static int itemCount;
    private static int scrollStepDown;
    private static int scrollStepUp;
    private static boolean canScrollDown;
    /**
     * Column and row of the cursor in the three-wide grid of unlocked items on screen 4.
     */
    private static int gridColumn;
    private static int gridRow;
    private static int menuSelection;
    private static int menuCursor;
    private static boolean backKeyEnabled;
    private static boolean exitKeyEnabled;
    private static boolean promptVisible;
    private static int selectedItem;
    private static int contentHeight;
    private static Unit equippedUnit;
    /**
     * 0 normally; set to 3 or 4 while key 19 or key 18 is held, so the matching soft key can be
     * shown pressed.
     */
    private static int softKeyHighlight;
    /**
     * With repeatCounter and repeatDelay, spaces out cursor moves on the list screens: while the
     * flag is set, a downward move happens only after the counter has counted up to repeatDelay.
     */
    private static boolean repeatDelayActive;
    private static int repeatCounter;
    private static int repeatDelay;
    private static byte[] data;
    private static Image image;
    public static String inputText;
    private static int inputPos;
    private static int cursorChar;
    private static boolean detailShown;
    public static Node[] nodes;
    private static boolean screenChanged;
    public static Sprite[] sprites;
    /**
     * Nonzero while text entry is active; the prompt sets it to 2 and the cancel path sets it back
     * to 0.
     */
    public static int inputState;
    private static boolean subMenuOpen;
    private static int pendingIndex;
    private static int tab;
    public static Graphics graphics = null;
    static int tickCount;

    /**
     * Does nothing unless screen is in the range -1 to 6.
     */
    private static void handleMenuInput() {
        if (screen < 7 && screen >= -1) {
            // While text is being entered, no other menu key is handled on this call.
            if (inputState != 0) {
                handleTextInput();
                // Key 17 cancels entry unless inputMode is 4, and key 18 cancels only when nothing
                // has been typed. Both then restore the same starting values the prompt sets, so
                // the next entry starts empty.
                if (isKeyPressed(17) && inputMode != 4 || isKeyPressed(18) && inputMode != 4 && inputText.length() < 1) {
                    playSound(0, 38, false);
                    inputState = 0;
                    inputMode = 1;
                    inputLine = "";
                    inputText = "";
                    cursorChar = 95;
                    textChanged = true;
                    nameText = "xxx";
                    inputPos = 0;
                    inputActive = false;
                }
                return;
            }
            sprites[43].animate(tickCount);
            sprites[44].animate(tickCount);
            // Soft key result: 1 back, 2 exit, 3/4 key held down
            int result;
            // The order sets priority: screen 3 always checks key 19, then the back and exit keys,
            // each only if enabled. A held key is tested before a press, so a held key only sets
            // the highlight.
            decide: {
                if (screen < 7 && screen >= -1) {
                    softKeyHighlight = 0;
                    if (screen == 3) {
                        if (isKeyHeld(19)) {
                            result = 3;
                            break decide;
                        }
                        if (isKeyPressed(19)) {
                            result = 1;
                            break decide;
                        }
                    }
                    if (backKeyEnabled) {
                        if (isKeyHeld(19)) {
                            result = 3;
                            break decide;
                        }
                        if (isKeyPressed(19)) {
                            result = 1;
                            break decide;
                        }
                    }
                    if (exitKeyEnabled) {
                        if (isKeyHeld(18)) {
                            result = 4;
                            break decide;
                        }
                        if (isKeyPressed(18)) {
                            result = 2;
                            break decide;
                        }
                    }
                    listHandled: {
                        // Screens 1 and 2 show the linked lists in actorLists[4] and
                        // actorLists[5]; listIndex is passed on to refreshList.
                        if (screen == 1 || screen == 2) {
                            Unit unit = screen == 1 ? Unit.actorLists[4] : Unit.actorLists[5];
                            int listIndex = screen == 1 ? 4 : 5;
                            if (!isKeyPressed(5) && !isKeyPressed(11)) {
                                if (!isKeyPressed(1) && !isKeyPressed(8)) {
                                    if (!isKeyPressed(2) && !isKeyPressed(14)) {
                                        // Keys 3, 10, 4 or 12 flip option between 0 and 1.
                                        if (isKeyPressed(3) || isKeyPressed(10) || isKeyPressed(4) || isKeyPressed(12)) {
                                            option = 1 - option;
                                        }
                                    } else {
                                        // With the delay active, the counter climbs on each call;
                                        // when it reaches repeatDelay it goes back to 0 and the
                                        // delay ends, and only then does the cursor move.
                                        if (repeatDelayActive) {
                                            if (repeatCounter >= repeatDelay) {
                                                repeatCounter = 0;
                                                repeatDelayActive = false;
                                            } else {
                                                repeatCounter++;
                                            }
                                        } else {
                                            repeatCounter = 0;
                                        }
                                        // The cursor stops at the last entry; for example, with
                                        // itemCount 5 it cannot pass 4. Each move scrolls the list
                                        // by one step and resets option to 1.
                                        if (cursor < itemCount - 1 && repeatCounter == 0) {
                                            cursor++;
                                            scrollY -= scrollStepDown;
                                            option = 1;
                                        }
                                    }
                                } else if (cursor > 0) {
                                    // Moving up also ends any repeat delay, so the next downward
                                    // move is not held back.
                                    cursor--;
                                    scrollY += scrollStepUp;
                                    option = 1;
                                    repeatCounter = 0;
                                    repeatDelayActive = false;
                                }
                            } else {
                                int position = 0;
                                int equippedPos = 0;
                                // The cursor is swapped only for the walk below and restored
                                // afterwards, so the cursor the user sees never changes.
                                int savedCursor = cursor;
                                if (screen == 1 && equippedUnit != null) {
                                    // The equipped unit is shown first, so swap its place with the top entry
                                    while (unit != null && unit != equippedUnit) {
                                        unit = unit.next;
                                        equippedPos++;
                                    }
                                    // Example: if the equipped unit is fourth in the list
                                    // (equippedPos 3), cursor 0 selects it and cursor 3 selects
                                    // the list head; other cursor values are unchanged.
                                    if (cursor == equippedPos) {
                                        cursor = 0;
                                    } else if (cursor == 0) {
                                        cursor = equippedPos;
                                    }
                                    unit = Unit.actorLists[listIndex];
                                }
                                // Walks forward to the entry under the cursor, stopping early at
                                // the end of the list or at an entry whose type is not -16.
                                for (; unit != null && position < cursor && unit.type == -16; unit = unit.next, position++) {}
                                cursor = savedCursor;
                                // Option 0 applies unit option 1 only when attributes[10] is set
                                // and attributes[14] is 1; option 1 applies unit option 2 under
                                // attributes[12] and attributes[15]. The list is then rebuilt so
                                // it shows the change.
                                if (option == 0 && unit != null && unit.attributes[10] != -1 && unit.attributes[14] == 1) {
                                    playSound(0, 39, false);
                                    unit.applyOption(1, screen);
                                    refreshList(listIndex, 80, 16);
                                    break listHandled;
                                }
                                if (option == 1 && unit != null && unit.attributes[12] != -1 && unit.attributes[15] == 1) {
                                    unit.applyOption(2, screen);
                                    playSound(0, 39, false);
                                    refreshList(listIndex, 80, 16);
                                    break listHandled;
                                }
                            }
                        }
                        // The prompt text is rebuilt on every call, with the markers in string
                        // 8559 expanded against node 23.
                        if (promptVisible) {
                            Node prompt = nodes[23];
                            String message = expandMarkers(prompt, getString(8559));
                            Node promptCopy = prompt;
                            prompt.setText(message, null);
                            // Key 17 starts text entry by clearing the buffers and setting
                            // inputState, so the next call goes to handleTextInput.
                            if (isKeyPressed(17)) {
                                playSound(0, 39, false);
                                textChanged = true;
                                inputState = 2;
                                inputLine = "";
                                inputText = "";
                                cursorChar = 95;
                                textChanged = true;
                                nameText = "xxx";
                                inputPos = 0;
                            }
                        }
                    }
                    // Reached when no soft key was chosen, including after a list action.
                    result = 0;
                } else {
                    result = 0;
                }
            }
            int action = result;
            // Leaving the menus resets all navigation state, so coming back starts on the first
            // entry with no repeat delay running.
            if (result == 2) {
                playSound(0, 38, false);
                setScreen(-1);
                setSoftKeys(14);
                detailShown = false;
                subMenuOpen = false;
                pendingIndex = -1;
                menuSelection = 0;
                menuCursor = 0;
                cursor = 0;
                itemCount = 0;
                repeatCounter = 0;
                repeatDelayActive = false;
                return;
            }
            // On screen 3 with the sub-menu open, back shows the detail view instead of leaving
            // the screen.
            if (action == 1 && screen == 3 && subMenuOpen) {
                if (screen == 3) {
                    detailShown = true;
                    setSoftKeys(11);
                }
                return;
            }
            // Back with no sub-menu open goes to the main menu, screen 0, and clears the list
            // cursor.
            if (!subMenuOpen && action == 1) {
                setScreen(0);
                playSound(0, 38, false);
                itemCount = 0;
                cursor = 0;
                repeatCounter = 0;
                repeatDelayActive = false;
                return;
            }
            if (action == 3) {
                softKeyHighlight = 3;
            } else if (action == 4) {
                softKeyHighlight = 4;
            }
            switch (screen) {
                // The main menu has four entries that wrap around: up from 0 goes to 3 and down
                // from 3 goes to 0.
                case 0:
                    {
                        int choice;
                        if (screen < 7 && screen >= -1) {
                            if (!isKeyPressed(2) && !isKeyPressed(14)) {
                                if (isKeyPressed(1) || isKeyPressed(8)) {
                                    menuSelection = menuCursor = menuCursor - 1 < 0 ? 3 : menuCursor - 1;
                                }
                            } else {
                                menuSelection = menuCursor = menuCursor + 1 < 4 ? menuCursor + 1 : 0;
                            }
                            // The select keys give entry + 1, so the four entries open screens 1
                            // to 4; -1 means nothing was chosen.
                            choice = !isKeyPressed(5) && !isKeyPressed(11) ? -1 : menuSelection + 1;
                        } else {
                            choice = -1;
                        }
                        int target = choice;
                        if (choice > -1 && target < 7) {
                            // Opening screen 3 from the main menu clears selectedItem.
                            if (target == 3) {
                                selectedItem = 0;
                            }
                            setScreen(target);
                            screenChanged = true;
                        }
                        promptVisible = false;
                        return;
                    }
                case 1:
                    // Screen 1 resets tab to 0 on every call.
                    tab = 0;
                    return;
                case 2:
                    return;
                case 3:
                    {
                        // Scrolling is allowed only when the content bottom (contentHeight + 3)
                        // reaches the 167-pixel view. Example: contentHeight 300 gives a bottom of
                        // 303 and minScroll = 167 - 324 = -157, so scrollY stays between -157 and
                        // 0.
                        int bottom = contentHeight - -3;
                        int viewHeight = 167;
                        int contentBottom = bottom;
                        int margin = 21;
                        if (contentBottom > 0 && contentBottom >= 167) {
                            int minScroll = 167 - (contentBottom + 21);
                            // Moving down also needs canScrollDown. Each call with the key held
                            // moves 10 pixels, clamped at the limits.
                            if (!isKeyHeld(2) && !isKeyHeld(14) || !canScrollDown) {
                                if (isKeyHeld(1) || isKeyHeld(8)) {
                                    if (scrollY + 10 < 0) {
                                        scrollY += 10;
                                        break;
                                    }
                                    scrollY = 0;
                                }
                                return;
                            }
                            if (scrollY - 10 > minScroll) {
                                scrollY -= 10;
                                break;
                            }
                            scrollY = minScroll;
                        }
                        break;
                    }
                case 4:
                    if (screen < 7 && screen >= -1) {
                        // The panel is drawn here, from the input path, through the shared
                        // graphics field.
                        drawPanel(graphics, 2, 14, 176, 172);
                        int unlockedCount = 0;
                        // Counts how many of items 1 to 7 are unlocked; only these appear in the
                        // grid.
                        for (int slot = 0; slot < 7; slot++) {
                            if (isUnlocked(slot + 1)) {
                                unlockedCount++;
                            }
                        }
                        // Unlocked items are laid out in a grid three wide
                        int rows = unlockedCount / 3 + (unlockedCount != 3 && unlockedCount % 3 != 0 ? 1 : 0);
                        int lastRowCount = unlockedCount % 3 == 0 ? 3 : unlockedCount % 3;
                        // Left and right wrap within the row, and in the last row they wrap at
                        // lastRowCount instead of 3. Up and down wrap between the first and last
                        // rows, pulling the column in when the last row is shorter.
                        if (!isKeyPressed(3) && !isKeyPressed(10)) {
                            if (!isKeyPressed(4) && !isKeyPressed(12)) {
                                if (!isKeyPressed(1) && !isKeyPressed(8)) {
                                    if (!isKeyPressed(2) && !isKeyPressed(14)) {
                                        if (isKeyPressed(5) || isKeyPressed(11)) {
                                            // The grid position row * 3 + column is the index
                                            // among unlocked items only. Example: with items 1, 3
                                            // and 4 unlocked, row 0 column 2 selects item 4.
                                            int index = 0;
                                            for (int slot = 0; slot < 7; slot++) {
                                                if (isUnlocked(slot + 1)) {
                                                    if (gridRow * 3 + gridColumn == index) {
                                                        selectedItem = slot + 1;
                                                        break;
                                                    }
                                                    index++;
                                                }
                                            }
                                            if (selectedItem != 0) {
                                                setScreen(3);
                                            }
                                        } else {
                                            // Any call without a grid key clears selectedItem, so
                                            // it is nonzero only on the call where a choice opens
                                            // screen 3.
                                            selectedItem = 0;
                                        }
                                    } else {
                                        if (gridRow == rows - 1) {
                                            gridRow = 0;
                                        } else if (gridRow == rows - 2) {
                                            if (gridColumn >= lastRowCount - 1) {
                                                gridColumn = lastRowCount - 1;
                                            }
                                            gridRow = rows - 1;
                                        } else {
                                            gridRow++;
                                        }
                                        selectedItem = 0;
                                    }
                                } else {
                                    if (gridRow == 0) {
                                        if (gridColumn >= lastRowCount - 1) {
                                            gridColumn = lastRowCount - 1;
                                        }
                                        gridRow = rows - 1;
                                    } else {
                                        gridRow--;
                                    }
                                    selectedItem = 0;
                                }
                            } else {
                                if (gridRow == rows - 1) {
                                    if (gridColumn == lastRowCount - 1) {
                                        gridColumn = 0;
                                    } else {
                                        gridColumn++;
                                    }
                                } else if (gridColumn == 2) {
                                    gridColumn = 0;
                                } else {
                                    gridColumn++;
                                }
                                selectedItem = 0;
                            }
                        } else {
                            if (gridRow == rows - 1) {
                                if (gridColumn == 0) {
                                    gridColumn = lastRowCount - 1;
                                } else {
                                    gridColumn--;
                                }
                            } else if (gridColumn == 0) {
                                gridColumn = 2;
                            } else {
                                gridColumn--;
                            }
                            selectedItem = 0;
                        }
                    }
                    // Leaving screen 0 or screen 4 through this switch always hides the prompt.
                    promptVisible = false;
                    break;
                default:
                    break;
            }
            return;
        }
    }
}
