/*
 * A fixed-size menu-and-dialog screen, drawn from static state. Bit flags pick how it renders a
 * scrolling list of text entries, including palettes, tick or arrow sprites, a drop shadow and
 * scroll arrows. It also turns held and released keys into selection codes and matches typed input
 * against option strings. It sets wrapped dialog text and draws wrapped text with inline icons.
 * All of these methods share the static fields below. screenGraphics, widgets, buttons and
 * stringTable must be filled in before any drawing method runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and helper shown is static, so there is a single screen state no matter how many
 * Game objects exist.
 */
public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable {
    private static int[][] dataTable;
    public static int currentScreen;
    private static int chunkCount;
    private static int animTick2;
    private static boolean altMode;
    private static int[] dataValues;
    private static String labelText;
    private static byte[][] rawData;
    private static int[] cursorKeys;
    // menu entries: string id in the low 28 bits, state flags in the top bits
    private static int[] cooldowns;
    /**
     * Cursor position in unwrapped list coordinates. It is compared with scrollOffset2 plus the
     * row number, not with the wrapped entry index.
     */
    private static int cursor;
    /**
     * First entry shown. drawItemList adds it to the row number and wraps the sum by itemCount.
     */
    private static int scrollOffset2;
    private static int itemCount;
    /**
     * Cap on the rows counted when a list is centred vertically.
     */
    private static int visibleRows;
    private static int lineHeight2;
    private static int arrowX;
    private static int arrowY;
    /**
     * Height taken from a sprite frame or from the list font. It sets how far the left and right
     * arrows sit above a row.
     */
    private static int animX;
    /**
     * Width of a buttons[14] frame. It sets how far the left and right arrows sit from the centre.
     */
    private static int animStep;
    private static boolean actionPending;
    private static int scrollOffset3;
    private static boolean stateFlag;
    private static int inputMode;
    private static int dialogIndex;
    private static String message;
    private static int choiceIndex;
    private static boolean dialogOpen;
    private static int choice;
    private static Element[] elements;
    private static int battleState;
    /**
     * String ids of the options that chooseOption compares against inputBuffer.
     */
    private static int[] cursorPos;
    private static Level currentLevel;
    public static Element activeElement;
    public static boolean elementActive;
    private static Element previousElement;
    private static Image backgroundImage;
    public static String inputBuffer;
    private static Image[] icons;
    public static Node[] widgets;
    public static boolean hasAlpha;
    private static String bodyText;
    public static boolean finished;
    private static boolean flashActive;
    public static int[] keyStates2;
    public static Sprite[] buttons;
    public static String[] stringTable;
    public static int activeTab;
    /**
     * Target for every draw call in this class. It must be set before drawItemList runs.
     */
    public static Graphics screenGraphics = null;
    static final int cellSize = 256;

    /**
     * lineStart holds Graphics anchor bits: 1 for HCENTER, 2 for VCENTER, 4 for LEFT and 16 for
     * TOP. height holds option bits: 1 for arrows, 2 for a shadow pass, 4 and 16 for choice
     * sprites, 8 for tick sprites and 64 to keep the case. opacity packs four palette numbers,
     * each stored plus one, in separate 4-bit fields.
     */
    private static void drawItemList(int offset, int location, int lineStart, int height, int opacity, int screenType) {
        Node node;
        Sprite sprite;
        int indexCol = 0;

        // In arrow mode, arrowX and arrowY are copied from buttons[14] before anything else is
        // drawn.
        if ((height & 1) == 1) {
            arrowX = (sprite = buttons[14]).frame;
            arrowY = (sprite = buttons[14]).frameCount;
        }
        // With the shadow bit set, every row is drawn twice, and the first pass is marked by
        // indexCol.
        if ((height & 2) != 0) {
            indexCol = 1;
        }
        int offsetRef = offset;
        int y = location;
        if ((lineStart & 2) == 2) {
            // VCENTER moves the list up by half its height at the 32-pixel row pitch. For example,
            // 5 items with 3 visible rows give (3-1)<<4 = 32, so y becomes location-32.
            y = location - ((itemCount < visibleRows ? itemCount : visibleRows) - 1 << 4);
        }
        if (currentScreen == 36) {
            y += scrollOffset3;
        }
        int yRef = y;
        if ((height & 1) == 1) {
            animX = (sprite = buttons[14]).frame2.frameHeight(8);
            animStep = (sprite = buttons[14]).frame2.frameWidth(8);
        } else {
            animStep = (sprite = buttons[14]).frame2.frameWidth(8);
            animX = (node = widgets[24]).getHeight();
        }
        // Rows are clipped to the band from y 30 to 171. The full 176x206 clip is restored after
        // the loop.
        setClipRect(screenGraphics, 0, 30, 176, 141);

        for (int indexY = 0; indexY < itemCount; ++indexY) {
            // The index wraps so a scrolled list cycles. For example, scrollOffset2 4, itemCount 5
            // and row 2 give 6 % 5 = 1. A negative scrollOffset2 can give a negative index, and
            // the check below skips that row.
            int index = (scrollOffset2 + indexY) % itemCount;
            if ((height & 8) == 8) {
                offsetRef = offset;
            }
            if (index >= 0) {
                String str;
                if (cursorKeys != null) {
                    int currentValue = cooldowns[index] & 268435455;
                    // Text ids follow one rule: -1 gives "Error", ids below -1 index stringTable
                    // by their negation, and all others go through getCachedString.
                    str = currentValue == -1 ? "Error" : currentValue < -1 ? stringTable[-currentValue] : getCachedString(currentValue);
                } else {
                    str = new StringBuffer().append(getCachedString(0)).append(" ").append(index + 1).toString();
                }
                if ((cooldowns[index] & 268435455) == 88 && currentScreen == 6) {
                    str = "Conversations";
                }
                // The case is kept only when option bit 64 or entry bit 30 is set. The string
                // measured here is the same one drawn at the end.
                if ((height & 64) != 64 && (cooldowns[index] & 1073741824) != 1073741824) {
                    str = str.toUpperCase();
                }
                node = widgets[24];
                node.setText(str, null);
                // Node.width holds the width of the text just set. It is read at once because the
                // next setText call overwrites it.
                int strWidth = Node.width;
                // Palette choice depends first on the entry's sign bit, then on whether the row is
                // the cursor row, then on entry bits 30 and 29. The shadow pass uses fixed
                // palettes. Otherwise a nonzero opacity field gives the palette as field minus
                // one. For example, opacity 0x30000 gives 3-1 = 2. A zero field falls back to
                // palette 2.
                if ((cooldowns[index] & -2147483648) == Integer.MIN_VALUE) {
                    if ((height & 2) == 2) {
                        widgets[24].setPalette(indexCol != 0 ? 8 : 2);
                    } else if ((opacity & 983040) != 0) {
                        widgets[24].setPalette((opacity & 983040) / 65536 - 1);
                    } else {
                        widgets[24].setPalette(2);
                    }
                } else if (indexY + scrollOffset2 == cursor) {
                    if ((cooldowns[index] & 1073741824) == 1073741824) {
                        widgets[24].setPalette(3);
                    } else if ((height & 2) == 2) {
                        widgets[24].setPalette(indexCol != 0 ? 6 : 7);
                    } else if ((cooldowns[index] & 536870912) == 536870912) {
                        if ((opacity & 61440) != 0) {
                            widgets[24].setPalette((opacity & 61440) / 4096 - 1);
                        } else {
                            widgets[24].setPalette(2);
                        }
                    } else if ((opacity & 251658240) != 0) {
                        widgets[24].setPalette((opacity & 251658240) / 16777216 - 1);
                    } else {
                        widgets[24].setPalette(2);
                    }
                } else if ((cooldowns[index] & 1073741824) == 1073741824) {
                    widgets[24].setPalette(3);
                } else if ((height & 2) == 2) {
                    widgets[24].setPalette(indexCol != 0 ? 8 : 9);
                } else if ((cooldowns[index] & 536870912) == 536870912) {
                    if ((opacity & 61440) != 0) {
                        widgets[24].setPalette((opacity & 61440) / 4096 - 1);
                    } else {
                        widgets[24].setPalette(2);
                    }
                } else if ((opacity & 15728640) != 0) {
                    widgets[24].setPalette((opacity & 15728640) / 1048576 - 1);
                } else {
                    widgets[24].setPalette(2);
                }
                // With TOP set, icons are placed half a line lower. The shift is undone before the
                // text is drawn.
                if ((lineStart & 16) == 16) {
                    yRef += lineHeight2 >> 1;
                }
                if ((cooldowns[index] & -2147483648) == Integer.MIN_VALUE) {
                    if ((height & 8) == 8) {
                        // When the text is centred, the tick goes 10 pixels left of the text's
                        // left edge. When it is left-anchored, the tick goes 5 pixels in and the
                        // text starts 15 pixels further right.
                        if ((lineStart & 1) == 1) {
                            node = widgets[11];
                            node.drawSprite(screenGraphics, 6, offsetRef - (strWidth >> 1) - 10, yRef, 0, 0, 0);
                        } else if ((lineStart & 4) == 4) {
                            offsetRef += 5;
                            node = widgets[11];
                            node.drawSprite(screenGraphics, 6, offsetRef, yRef, 0, 0, 0);
                            offsetRef += 10;
                        }
                    }
                } else if (indexY + scrollOffset2 == cursor) {
                    // 88 is the centre of the 176-pixel clip. For example, animStep 60 puts the
                    // left arrow at 88-30-14 = 44 and the right one at 88+30-58 = 60. Visible
                    // arrow buttons are drawn as static frames. Otherwise buttons 39 and 40 are
                    // moved there and updated.
                    if ((height & 1) == 1) {
                        if (buttons[39].isVisible()) {
                            int x = 88 - (animStep >> 1) - 14;
                            int yo = yRef - 9 - (2 + (animX >> 1));
                            node = widgets[22];
                            node.drawSprite(screenGraphics, 12, x, yo, 0, 0, 0);
                            x = 88 + (animStep >> 1) - 58;
                            node = widgets[22];
                            node.drawSprite(screenGraphics, 13, x, yo, 0, 0, 0);
                        } else {
                            int x = 88 - (animStep >> 1) - 14;
                            int yo = yRef - 9 - (2 + (animX >> 1));
                            buttons[39].x = x;
                            buttons[39].y = yo;
                            x = 88 + (animStep >> 1) - 58;
                            buttons[40].x = x;
                            buttons[40].y = yo;
                            buttons[39].update();
                            buttons[40].update();
                        }
                    }
                    if ((height & 4) == 4) {
                        node = widgets[11];
                        // The choice sprite frame is 60 plus twice the choice value, so each
                        // choice owns a pair of frames.
                        node.drawSprite(screenGraphics, (60 + ((choice << 1))), offsetRef, yRef, 0, 0, 0);
                    }
                    if ((height & 16) == 16) {
                        node = widgets[11];
                        // Centred at x 88, with frame 59 used when the list has a single entry.
                        node.drawSprite(screenGraphics, (itemCount > 1 ? (60 + ((choice << 1))) : 59), 88, yRef, 0, 0, 0);
                    }
                    if ((height & 8) == 8) {
                        if ((lineStart & 1) == 1) {
                            node = widgets[11];
                            // Entry bit 29 selects tick frame 6 instead of 5.
                            node.drawSprite(screenGraphics, ((cooldowns[index] & 536870912) == 536870912 ? 6 : 5), offsetRef - (strWidth >> 1) - 10, yRef, 0, 0, 0);
                        } else if ((lineStart & 4) == 4) {
                            offsetRef += 5;
                            node = widgets[11];
                            node.drawSprite(screenGraphics, ((cooldowns[index] & 536870912) == 536870912 ? 6 : 5), offsetRef, yRef, 0, 0, 0);
                            offsetRef += 10;
                        }
                    }
                } else {
                    if ((height & 1) == 1) {
                        int x = 88 - (animStep >> 1) - 14;
                        int yo = yRef - 9 - (2 + (animX >> 1));
                        node = widgets[22];
                        node.drawSprite(screenGraphics, 12, x, yo, 0, 0, 0);
                        x = 88 + (animStep >> 1) - 58;
                        node = widgets[22];
                        node.drawSprite(screenGraphics, 13, x, yo, 0, 0, 0);
                    }
                    if ((height & 8) == 8) {
                        if ((lineStart & 1) == 1) {
                            node = widgets[11];
                            node.drawSprite(screenGraphics, ((cooldowns[index] & 536870912) == 536870912 ? 6 : 5), offsetRef - (strWidth >> 1) - 10, yRef, 0, 0, 0);
                        } else if ((lineStart & 4) == 4) {
                            offsetRef += 5;
                            node = widgets[11];
                            node.drawSprite(screenGraphics, ((cooldowns[index] & 536870912) == 536870912 ? 6 : 5), offsetRef, yRef, 0, 0, 0);
                            offsetRef += 10;
                        }
                    }
                }
                // Entries with bit 30 set get an extra icon at x 204, except the entry whose id is
                // 66.
                if ((cooldowns[index] & 1073741824) == 1073741824 && (cooldowns[index] & 268435455) != 66) {
                    KeyMap.drawIcon(screenGraphics, icons[1], 204, (yRef - 8), 24);
                }
                if ((lineStart & 16) == 16) {
                    yRef -= lineHeight2 >> 1;
                }
                node = widgets[25];
                // The shadow pass draws one pixel right and down. The second pass of the same row
                // then draws at the true position.
                node.drawText(screenGraphics, str, offsetRef + (indexCol != 0 ? 1 : 0), yRef + (indexCol != 0 ? 1 : 0), lineStart);
            }
            // the shadow pass is drawn first, then the same row again without offset
            if (indexCol != 0) {
                indexCol = 0;
                // Stepping indexY back makes the loop repeat the same entry for the unshifted
                // pass.
                --indexY;
            } else {
                if ((height & 2) == 2) {
                    indexCol = 1;
                }
                // Rows are a fixed 32 pixels apart, regardless of lineHeight2.
                yRef = yRef + 32;
            }
        }
        // yRef0 is the y of the last row drawn, which anchors the lower scroll arrow.
        int yRef0 = yRef - 32;
        setClipRect(screenGraphics, 0, 0, 176, 206);
        // Scroll arrows appear only for lists of more than two entries. The lower arrow shows
        // while the cursor is not on the last entry, and the upper one while it is not on the
        // first.
        if (cursor != itemCount - 1 && itemCount > 2) {
            buttons[43].x = 88;
            buttons[43].y = yRef0 - 5 + widgets[22].getOffset(13);
            buttons[43].update();
        }
        if (cursor != 0 && itemCount > 2) {
            buttons[44].x = 88;
            buttons[44].y = y - 5 - widgets[22].getOffset(13);
            buttons[44].update();
        }
        if ((height & 32) == 32) {
            return;
        }
    }

    /**
     * Returns -1 while no key is released. While a key is held, it shows the pressed frame on the
     * button. On release, it plays a track, starts sequence 80 and returns the code held in
     * animTick2 or chunkCount that enabled that check. The blocks run in order, and the first one
     * that returns wins.
     */
    private static int handleKeys() {
        if (animTick2 == -2) {
            // Key 19 is only meaningful when animTick2 is -2. The frame is reset only when it
            // differs, so the button animation does not restart on every frame.
            if (isKeyHeld(19)) {
                if (buttons[19].frame != 15) {
                    buttons[19].setFrame(15, -1);
                }
                return -1;
            } else if (isKeyJustReleased(19)) {
                // Sprite.reset is called only without hasAlpha and while battleState is 2.
                if (!hasAlpha && battleState == 2) {
                    Sprite.reset();
                }
                playTrackIndex(0, 39, false);
                startSequence(80);
                if (animTick2 == -2) {
                    return animTick2;
                }
                if (chunkCount == -2) {
                    return chunkCount;
                }
            } else if (activeTab != 1) {
                buttons[19].setFrame(12, -1);
            }
        }
        if (animTick2 == 2) {
            if (isKeyHeld(19)) {
                if (buttons[19].frame != 17) {
                    buttons[19].setFrame(17, -1);
                }
                return -1;
            } else if (isKeyJustReleased(19)) {
                playTrackIndex(0, 38, false);
                startSequence(80);
                if (animTick2 == 2) {
                    return animTick2;
                }
                if (chunkCount == 2) {
                    return chunkCount;
                }
            } else {
                buttons[19].setFrame(14, -1);
            }
        }
        // This block is keyed on chunkCount and key 18, and it also clears altMode on release.
        if (chunkCount == 5) {
            if (isKeyHeld(18)) {
                if (buttons[21].frame != 19) {
                    buttons[21].setFrame(19, -1);
                }
                return -1;
            } else if (isKeyJustReleased(18)) {
                playTrackIndex(0, 39, false);
                startSequence(80);
                altMode = false;
                if (animTick2 == 5) {
                    return animTick2;
                }
                if (chunkCount == 5) {
                    return chunkCount;
                }
            } else {
                buttons[21].setFrame(18, -1);
            }
        }
        if (animTick2 == -4) {
            if (isKeyHeld(19)) {
                if (buttons[21].frame != 17) {
                    buttons[21].setFrame(17, -1);
                }
                return -1;
            } else if (isKeyJustReleased(19)) {
                playTrackIndex(0, 38, false);
                startSequence(80);
                if (animTick2 == -4) {
                    return animTick2;
                }
                if (chunkCount == -4) {
                    return chunkCount;
                }
            } else {
                buttons[21].setFrame(14, -1);
            }
        }
        if (chunkCount == -3) {
            // Either key 12 or key 4 acts as the trigger here, and holding either one keeps the
            // pressed frame.
            if (!isKeyHeld(12) && !isKeyHeld(4)) {
                if (isKeyJustReleased(12) || isKeyJustReleased(4)) {
                    playTrackIndex(0, 39, false);
                    startSequence(80);
                    if (animTick2 == -3) {
                        return animTick2;
                    }
                    if (chunkCount == -3) {
                        return chunkCount;
                    }
                } else {
                    if (activeTab != -3) {
                        buttons[19].setFrame(39, -1);
                    }
                }
            } else {
                if (buttons[19].frame != 41) {
                    buttons[19].setFrame(41, -1);
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * Matches inputBuffer against each option's text and returns the first matching index, with
     * actionPending set. It returns -1 without options, without hasAlpha, or once pendingSync
     * leaves finished set.
     */
    private static int chooseOption(boolean hidden) {
        if (cursorPos == null) {
            return -1;
        }
        // Hidden mode always checks exactly three options instead of the level's count.
        int count = hidden ? 3 : currentLevel.getCount();
        actionPending = false;
        if (hasAlpha) {
            pendingSync();
            if (finished) {
                return -1;
            }
            boolean extraOption = false;
            for (int i = 0; i < count; i++) {
                int textId = cursorPos[i];
                String text = textId == -1 ? "Error" : textId < -1 ? stringTable[-textId] : getCachedString(textId);
                if (cursorPos[i] == 2849) {
                    extraOption = true;
                }
                if (matchesList(inputBuffer, text)) {
                    actionPending = true;
                    return i;
                }
            }
            // With no match, a choice is still reported. For example, with count 4 and one option
            // whose id is 2849, it returns 3. Without that id it always returns 2.
            actionPending = true;
            if (extraOption == true) {
                return count - 1;
            }
            return 2;
        }
        return -1;
    }

    /**
     * Raw text mode: inputMode 0, and dialogIndex -1 shows there is no string id behind the
     * message.
     */
    private static void setMessage(String msg) {
        inputMode = 0;
        dialogIndex = -1;
        message = msg;
        // Text is wrapped to 180 pixels by widgets[25] and then stored in that same widget for
        // drawing.
        bodyText = widgets[25].wrapText(message, 180);
        widgets[25].setText(bodyText, null);
        flashActive = true;
    }

    /**
     * Id mode: it records the id, resets choiceIndex, clears dialogOpen and resolves the id with
     * the usual rule.
     */
    private static void showMessage(int messageID, int animInterval, boolean system) {
        inputMode = 1;
        dialogOpen = false;
        dialogIndex = messageID;
        message = messageID == -1 ? "Error" : messageID < -1 ? stringTable[-messageID] : getCachedString(messageID);
        choiceIndex = 0;
        bodyText = widgets[25].wrapText(message, 180);
        widgets[25].setText(bodyText, null);
        flashActive = true;
    }

    /**
     * Null text is laid out as an empty string. Otherwise markers are expanded first, so the
     * returned line table matches the expanded text.
     */
    private static short[] layoutText(Node widget, String text, int width, int height) {
        if (text != null) {
            text = expandMarkers(widget, text);
            return widget.wrapLines(text, width, false);
        } else {
            return widget.wrapLines("", width, false);
        }
    }

    // "\[n]" markers in the text are replaced by spacer dots and icon n is drawn over them
    private static void drawFormattedText(Node widget, Graphics g, String texts, short[] formatting, int left, int y, int row, int numRows, int align, int lineSpacing, boolean clip) {
        int offsetY;
        if (texts != null && !texts.equals("")) {
            // w indexes the end offset of the first visible row.
            int w = 1 + row * 3;
            int code = texts.indexOf("\\[");
            int space = widget.charWidth('\u00b7');
            // The spacer dot width is held in fixed point with 8 fraction bits. A zero width
            // disables icon handling, and the text is then drawn plainly.
            int vsize = space << 8;
            if (code != -1 && vsize > 0) {
                int s = 0;
                offsetY = -1;
                boolean savedColor;
                savedColor = widget.altColor;
                int numLines = formatting[0];
                int textHeight = widget.getHeight();
                int lineHeight = widget.getWidth() + textHeight;
                // numRows -1 means all lines, and the count is then clamped so row plus numRows
                // never passes the line count.
                if (numRows == -1) {
                    numRows = numLines;
                }
                if (row + numRows > numLines) {
                    numRows = numLines - row;
                }
                int top = y;
                // BOTTOM moves the block up by all rows but one, and VCENTER moves it up by half
                // of that.
                if ((align & 32) != 0) {
                    top = y - lineHeight * (numRows - 1);
                } else {
                    if ((align & 2) != 0) {
                        top = y - (lineHeight * (numRows - 1) >> 1);
                    }
                }
                // markers before the first visible row are only replaced, not drawn
                while (code != -1 && code < formatting[w] && w > 1) {
                    // Code 93 is ']'. The digits between "\[" and ']' give the icon index, and
                    // parseInt throws on a malformed marker.
                    int code2 = texts.indexOf(93, code + 2);
                    int idx = Integer.parseInt(texts.substring(code + 2, code2));
                    // An index past widgets[4]'s count, or an item whose flags are 0, falls back
                    // to item 0.
                    if (widgets[4].getCount() < idx) {
                        idx = 0;
                    }
                    int id = widgets[4].getItemId(idx, 0);
                    if (widgets[4].getItemFlags(id) == 0) {
                        id = widgets[4].getItemId(0, 0);
                    }
                    int isize = widgets[4].getItemWidth(id) << 8;
                    // The dot count is one more than the icon width divided by the dot width,
                    // rounded by half of cellSize before the 8 fraction bits are dropped.
                    int repl = 1 + (fixedDiv(isize, vsize) + (cellSize >> 1) >> 8);
                    int i = 0;
                    while (i < repl) {
                        // The first pass swaps the whole marker for one dot. Setting code2 to
                        // code-1 turns the later passes into plain insertions, so the marker ends
                        // up as exactly repl dots.
                        texts = new StringBuffer().append(texts.substring(0, code + i)).append('\u00b7').append(texts.substring(code2 + 1 + i)).toString();
                        code2 = code - 1;
                        ++i;
                    }
                    code = texts.indexOf("\\[");
                }
                while (code != -1) {
                    int code2 = texts.indexOf(93, code + 2);
                    int idx = Integer.parseInt(texts.substring(code + 2, code2));
                    if (widgets[4].getCount() < idx) {
                        idx = 0;
                    }
                    int id = widgets[4].getItemId(idx, 0);
                    if (widgets[4].getItemFlags(id) == 0) {
                        id = widgets[4].getItemId(0, 0);
                    }
                    int isize = widgets[4].getItemWidth(id) << 8;
                    int repl = 1 + (fixedDiv(isize, vsize) + (cellSize >> 1) >> 8);
                    int ix = left;
                    int i = 0;
                    int lineIdx = w;
                    // find the row holding the marker
                    while (i < numRows) {
                        offsetY = top + i * lineHeight;
                        // Any row whose end offset is at or before the marker is skipped. Its
                        // successor's top is then lineHeight further down.
                        if (code >= formatting[lineIdx]) {
                            ++i;
                            lineIdx += 3;
                            continue;
                        }
                        s = 0;
                        if (row + i > 0) {
                            s = formatting[1 + (row + i - 1) * 3];
                        }
                        // RIGHT and HCENTER move ix left by the row's full or half width. BOTTOM
                        // and VCENTER move the icon up to match the text anchor.
                        if ((align & 43) != 0) {
                            if ((align & 8) != 0) {
                                ix = left - formatting[2 + (row + i) * 3];
                            } else {
                                if ((align & 1) != 0) {
                                    ix = left - (formatting[2 + (row + i) * 3] >> 1);
                                }
                            }
                            if ((align & 32) != 0) {
                                offsetY -= widget.getHeight();
                            } else {
                                if ((align & 2) != 0) {
                                    offsetY -= widget.getHeight() >> 1;
                                }
                            }
                        }
                        break;
                    }
                    // Icons are centred vertically on the text line.
                    offsetY += textHeight >> 1;
                    boolean inclr = savedColor;
                    int k = 0;
                    // Each "\^" pair (92 is '\\', 94 is '^') flips the alternate colour. Counting
                    // them up to the row start gives the colour in effect there, so the measured
                    // prefix matches what is drawn.
                    while (k < s) {
                        int linkFrom = texts.charAt(k);
                        if (linkFrom == 92) {
                            ++k;
                            linkFrom = texts.charAt(k);
                            if (linkFrom == 94) {
                                inclr = !inclr;
                            }
                        }
                        ++k;
                    }
                    widget.altColor = inclr;
                    String substr = texts.substring(s, code);
                    widget.setText(substr, null);
                    // The row text before the marker is measured. The icon is drawn half an icon
                    // width past it, adjusted by the fixed -17 and +13 pixel offsets.
                    ix = ix + (Node.width + ((isize >> 1) + (cellSize >> 1) >> 8) - 17);
                    widgets[4].drawSprite(g, id, ix + 13, offsetY, 0, 0, 0);
                    k = 0;
                    while (k < repl) {
                        texts = new StringBuffer().append(texts.substring(0, code + k)).append('\u00b7').append(texts.substring(code2 + 1 + k)).toString();
                        code2 = code - 1;
                        ++k;
                    }
                    code = texts.indexOf("\\[");
                }
                // The colour is restored, and the whole text, with markers now dots, is drawn once
                // after all icons.
                widget.altColor = savedColor;
                widget.drawFormattedLine(g, texts, formatting, left, y, row, numRows, align, -1);
                return;
            }
            widget.drawFormattedLine(g, texts, formatting, left, y, row, numRows, align, -1);
            return;
        }
    }

    /**
     * The 8-entry array is created on first use and zeroed on every call.
     */
    private static void clearKeyStates2() {
        int i;
        if (keyStates2 == null) {
            keyStates2 = new int[8];
        }
        i = 0;
        while (i < 8) {
            keyStates2[i] = 0;
            ++i;
        }
    }
}
