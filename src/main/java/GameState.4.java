/*
 * Keeps the shared static state of a canvas-based game and drives two jobs: a five-kind table of
 * sprites that are loaded, released or partly cleared on request, and a vertical text menu that is
 * drawn and hit-tested against the pointer. setEntryState queues requests in the mapLayers state
 * byte and mapData value of an entry, findPendingIndex finds queued entries, and refreshEntry
 * carries them out on the five sprite arrays. setMenuItems fills menuFlags and the visible count,
 * drawItemList lays out and draws the rows, and handleSelection hit-tests the pointer against the
 * row geometry that drawItemList or selectMenuOption last stored.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements CoordinateTable, Runnable, RegionTable {
    private static int[][] slotIndexes;
    public static int menuSelection;
    public static int currentState;
    public static boolean needsRedraw;
    public static int exitCode2;
    public static boolean confirmKeyDown;
    public static boolean backKeyDown;
    public static final int[] defaultIndices;
    public static final int[] fixedTable1;
    public static final int[] keyCodesD;
    public static final int[] alternateIndices;
    public static int frameCounter2;
    /**
     * State byte per kind and index: 0x01 load pending, 0x02 release pending, 0x04 kept active,
     * 0x08, 0x10 and 0x20 passed as build options, and 0x40 exempts the entry from resetFlags.
     */
    static byte[][] mapLayers;
    /**
     * Value per entry: for a release, a 16-bit mask of slots to clear, or 65535 to release the
     * whole sprite; for a load, the value handed to buildSpriteInternal.
     */
    private static short[][] mapData;
    private static int[][] levelTables;
    public static int[] currentMenu;
    public static int[] menuFlags;
    public static int flags;
    public static int health;
    public static int ammo;
    /**
     * Number of menu entries kept by setMenuItems; drawItemList draws this many rows.
     */
    public static int coins;
    /**
     * Upper bound on rows used for vertical centring; handleSelection stops before scrolling when
     * coins is below it.
     */
    public static int keys;
    public static int currentSlot;
    public static int combo;
    public static int timerTicks;
    public static int boxWidth;
    public static int barX;
    public static int barY;
    public static int barOffset;
    public static boolean isMenuOpen;
    public static int angle;
    private static int animPhase;
    public static int[] healthBars;
    public static CommandExecutor backgroundSprite;
    public static int pointerX;
    public static int pointerY;
    static long[] fileTimestamps;
    public static Image[] images;
    public static Sprite[] fontCache;
    public static Sprite[] menuStack;
    public static Sprite[] girlSprites;
    public static Sprite[] dialogs;
    public static Sprite[] panels;
    public static boolean[] buttonEnabled;
    public static int demoLevel;
    public static int[] gridColumns;
    public static boolean isHorizontal;
    public static Sprite2[] buttons;
    /**
     * Kind of the archive opened last, so refreshEntry reopens a stream only when the kind
     * changes.
     */
    private static int effectTimer;
    public static String[] highScoreNames;
    public static Graphics screenGraphics = null;
    static int deltaTime;

    // Handles a pending load (bit 0x01) or release/slot reset (bit 0x02) of one resource entry.
    private static boolean refreshEntry(int index, int kind) {
        // The result is true only after a release request or when 0x04 is set; a load or a skipped
        // load returns false.
        boolean changed = false;
        int empty;
        // A pending load takes priority over a pending release on the same entry.
        if ((mapLayers[kind][index] & 0x01) != 0) {
            empty = 0;
            if (kind == 0) {
                if (fontCache[index] == null) empty = 1;
            } else if (kind == 1) {
                if (menuStack[index] == null) empty = 1;
            } else if (kind == 2) {
                if (girlSprites[index] == null) empty = 1;
            } else if (kind == 3) {
                if (dialogs[index] == null) empty = 1;
            } else if (kind == 4) {
                if (panels[index] == null) empty = 1;
            }

            // If a sprite is already present, the load bits are cleared without rebuilding it.
            if (empty != 0) {
                Sprite sprite;
                // Switching kinds resets the stream first. Kind 3 opens no archive but is still
                // recorded, so a later load of kind 3 skips the reset.
                if (kind != effectTimer) {
                    resetStream();
                    if (kind == 0) openArchive("/10");
                    else if (kind == 1) openArchive("/11");
                    else if (kind == 2) openArchive("/12");
                    else if (kind != 3) {
                        if (kind == 4) openArchive("/14");
                    }
                    effectTimer = kind;
                }

                // The three option bits from setEntryState reach the sprite builder unchanged.
                boolean flipBit1 = (mapLayers[kind][index] & 0x08) != 0;
                boolean flipBit0 = (mapLayers[kind][index] & 0x10) != 0;
                boolean pauseBit = (mapLayers[kind][index] & 0x20) != 0;
                if (kind == 3) {
                    sprite = null;
                } else {
                    short mapValue = mapData[kind][index];
                    Sprite localSprite = buildSpriteInternal(index, mapValue, flipBit1, flipBit0, pauseBit);
                    sprite = localSprite;
                }

                // Scans levelTables for the index; on a match, the value stored by this loop is
                // passed to setLayer.
                int length = levelTables[kind].length;
                int arrayIndex = -1;

                for (int i = 0; i < length; i++) {
                    if (levelTables[kind][i] == index) {
                        arrayIndex = kind;
                        break;
                    }
                }

                if (arrayIndex >= 0) {
                    sprite.setLayer(arrayIndex);
                }

                if (kind == 0) fontCache[index] = sprite;
                else if (kind == 1) menuStack[index] = sprite;
                else if (kind == 2) girlSprites[index] = sprite;
                else if (kind == 3) dialogs[index] = sprite;
                else if (kind == 4) panels[index] = sprite;

                // The & ~7 mask clears the three request bits but keeps the option bits 0x08 and
                // above.
                int cleared = mapLayers[kind][index] & ~7;
                mapLayers[kind][index] = (byte) cleared;
            } else {
                int cleared = mapLayers[kind][index] & ~7;
                mapLayers[kind][index] = (byte) cleared;
            }
        } else if ((mapLayers[kind][index] & 0x02) != 0) {
            // A value of 65535 means a full release. With any other value, only the masked slots
            // are cleared and the sprite stays.
            if ((mapData[kind][index] & 65535) == 65535) {
                if (kind == 0) {
                    fontCache[index].release();
                    fontCache[index] = null;
                } else if (kind == 1) {
                    menuStack[index].release();
                    menuStack[index] = null;
                } else if (kind == 2) {
                    girlSprites[index].release();
                    girlSprites[index] = null;
                } else if (kind == 3) {
                    // Dialog entries below 8 other than 2 are never released here, although their
                    // state byte is still cleared below.
                    if (index >= 8 || index == 2) {
                        dialogs[index].release();
                        dialogs[index] = null;
                    }
                } else if (kind == 4) {
                    panels[index].release();
                    panels[index] = null;
                }

                mapLayers[kind][index] = 0;
            } else {
                Sprite spriteObj = null;
                if (kind == 0) {
                    spriteObj = fontCache[index];
                } else if (kind == 1) {
                    spriteObj = menuStack[index];
                } else if (kind == 2) {
                    spriteObj = girlSprites[index];
                } else if (kind == 3) {
                    spriteObj = dialogs[index];
                } else if (kind == 4) {
                    spriteObj = panels[index];
                }

                // Collects the slots the sprite actually holds in a 16-bit mask. A null sprite
                // leaves the mask at 0, so nothing is cleared.
                int activeMask = 0;

                if (spriteObj != null) {
                    for (int i = 0; i < 16; i++) {
                        if (spriteObj.hasSlot(i)) {
                            activeMask |= 1 << i;
                        }
                    }
                }

                // Example: value 0x0005 and held slots 0, 1 and 2 give mask 0x0005, so slots 0 and
                // 2 are cleared and slot 1 stays.
                int mergedMask = activeMask & mapData[kind][index];

                for (int i = 0; i < 16; i++) {
                    if ((mergedMask & (1 << i)) != 0) {
                        if (kind == 0) fontCache[index].clearSlot(i, -1);
                        else if (kind == 1) menuStack[index].clearSlot(i, -1);
                        else if (kind == 2) girlSprites[index].clearSlot(i, -1);
                        else if (kind == 3) dialogs[index].clearSlot(i, -1);
                        else if (kind == 4) panels[index].clearSlot(i, -1);
                    }
                }

                // Here the & -3 mask clears only the release bit and keeps any other flag.
                int cleared = mapLayers[kind][index] & -3;
                mapLayers[kind][index] = (byte) cleared;
            }

            // The value is zeroed after every release, so a later request starts from a clean
            // mask.
            mapData[kind][index] = 0;
            changed = true;
        } else if ((mapLayers[kind][index] & 0x04) != 0) {
            changed = true;
        }

        return changed;
    }

    /**
     * Queues a full release (mode 1, value 65535) for every entry of every kind that has neither
     * 0x04 nor 0x40 set. The per-kind counts bound the index range scanned.
     */
    private static void resetFlags() {
        for (int kind = 0; kind < 5; kind++) {
            int count = 0;
            if (kind == 0) count = 9;
            else if (kind == 1) count = 28;
            else if (kind == 2) count = 7;
            else if (kind == 3) count = 10;
            else if (kind == 4) count = 14;

            for (int i = 0; i < count; i++) {
                if ((mapLayers[kind][i] & (0x04 | 0x40)) == 0) {
                    setEntryState(i, kind, 65535, 1, 0);
                }
            }
        }
    }

    /**
     * Writes a request into the state byte as (1 << mode) | flagBits, with value in mapData. Mode
     * 0 gives 0x01 (load), mode 1 gives 0x02 (release) and mode 2 gives 0x04.
     */
    private static void setEntryState(int index, int kind, int value, int mode, int flagBits) {
        if (mode == 0) {
            // Searches slotIndexes for this kind from the end. An index found there loses options
            // 0x08 and 0x10 and gets value 0.
            int last = slotIndexes[kind].length - 1;
            int i = last;

            boolean listed;
            while (true) {
                if (i < 0) {
                    listed = false;
                    break;
                }

                if (slotIndexes[kind][i] == index) {
                    listed = true;
                    break;
                }

                i--;
            }

            if (listed) {
                flagBits &= ~(0x08 | 0x10);
                value = 0;
            }

            if (kind != 0 && kind != 1 && kind != 2 && kind != 3 && kind != 4) {
                return;
            }
        } else if (mode == 1) {
            // A release cancels any load still pending on the entry.
            if ((mapLayers[kind][index] & 0x01) != 0) {
                mapLayers[kind][index] = 0;
            }

            // Returns without writing when no sprite is loaded, so no release is queued for an
            // empty entry.
            if (kind == 0) {
                if (fontCache[index] == null) {
                    return;
                }
            } else if (kind == 1) {
                if (menuStack[index] == null) {
                    return;
                }
            } else if (kind == 2) {
                if (girlSprites[index] == null) {
                    return;
                }
            } else if (kind == 3) {
                if (dialogs[index] == null) {
                    return;
                }
            } else if (kind == 4 && panels[index] == null) {
                return;
            }
        }

        // This overwrites the whole state byte, so any bit not passed in flagBits, such as 0x40,
        // is dropped.
        mapLayers[kind][index] = (byte) ((1 << mode) | flagBits);
        mapData[kind][index] = (short) value;
    }

    /**
     * Returns the first index at or after from whose state byte has a load or release pending, or
     * -1 if there is none. Callers can resume the scan from the returned index plus one.
     */
    private static int findPendingIndex(int from, int kind) {
        int count = 0;
        if (kind == 0) count = 28;
        else if (kind == 1) count = 28;
        else if (kind == 2) count = 7;
        else if (kind == 3) count = 10;
        else if (kind == 4) count = 14;

        for (int i = from; i < count; i++) {
            if ((mapLayers[kind][i] & (0x01 | 0x02)) != 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Copies items into menuFlags and drops item 63 unless cheats are enabled and item 66 unless
     * demo mode is enabled. coins ends as the kept count, so menuFlags must have room for every
     * item.
     */
    private static void setMenuItems(int index, int[] items) {
        currentMenu = items;
        coins = 0;
        flags = 0;

        for (int j = 0; j < items.length; j++) {
            if ((GameLogic.isCheatEnabled() || items[j] != 63) && (GameLogic.isDemoEnabled() || items[j] != 66)) {
                menuFlags[coins++] = items[j];
            }
        }

        MenuScreen.initLayout(6);
    }

    public static void handleSelection() {
        // The button animations advance every frame, even when selection is skipped below.
        buttons[14].update(deltaTime);
        buttons[39].update(deltaTime);
        buttons[40].update(deltaTime);
        if (buttons[19] != null) buttons[19].update(deltaTime);
        isHorizontal = true;
        isMenuOpen = false;
        // A non-zero demoLevel disables pointer selection. isMenuOpen and isHorizontal have
        // already been set at this point.
        if (demoLevel != 0) return;
        int count = coins;
        isMenuOpen = false;
        int selected = -1;
        if (isActiveState() || isStateSecond()) {
            int itemY = barY;

            for (int i = 0; i < count; i++) {
                // Each row is hit within 20 px left and right and 15 px above and below. Example:
                // barY 100, timerTicks 20 and barOffset 30 put row 1 at itemY 150, so it is hit
                // for pointerY between 135 and 185.
                if (pointerX > barX - 20 && pointerX < barX + boxWidth + 20
                        && pointerY > itemY - 15 && pointerY < itemY + timerTicks + 15) {
                    selected = i;
                    // Only in the second state does a hit mark the menu as opened; in the active
                    // state it only moves the highlight.
                    if (isStateSecond()) {
                        isMenuOpen = true;
                    }
                    break;
                }

                itemY += timerTicks + barOffset;
            }
        }

        int selectedIndex = selected;
        if (selected >= 0) {
            // Entries with the top bit set are not selectable.
            boolean canSelect = (menuFlags[selected] & -2147483648L) != -2147483648L;
            if (canSelect) {
                // health holds the highlighted row. A change from currentSlot requests a redraw
                // through isHorizontal, and both arrow buttons replay their animation.
                health = selectedIndex;
                if (currentSlot != health) {
                    isHorizontal = true;
                }

                currentSlot = health;
                buttons[39].playFrame(16, 4);
                buttons[40].playFrame(17, 4);
            }
        }

        // Scrolling is updated only when the entry count reaches keys and flags is 1. The content
        // height is coins rows of combo + 50 px each.
        if (coins < keys) return;
        if (flags == 1) {
            ScrollController.updateScroll(0, coins * (combo + 50), 240, false);
            isHorizontal = true;
        }
    }

    public static final void drawItemList(int x, int y, int mode, int style, int value, int extra) {
        boolean isMirrored = false;
        if ((style & 0x02) != 0) isMirrored = true;

        int drawY = y;
        int drawX = x;
        if ((mode & 0x02) == 2) {
            // Mode bit 0x02 centres the list vertically. Example: coins 5 and keys 4 give min 4,
            // so the first row moves up (4 - 1) * 25 = 75 px, which is half of three 50 px steps.
            drawY = y - ((coins < keys ? coins : keys) - 1) * 25;
        }

        drawY += angle;
        y = drawY;
        // Style bit 0x01 sizes rows from frame 8 of the button sprite and pads each row to a 50 px
        // pitch. Otherwise the rows use the font height with no gap.
        if ((style & 0x01) == 1) {
            timerTicks = buttons[14].sprite.getHeight(8);
            boxWidth = buttons[14].sprite.getWidth(8);
            barY = y - (timerTicks >> 1);
            barX = x - (boxWidth >> 1);
            barOffset = 50 - timerTicks;
        } else {
            boxWidth = buttons[14].sprite.getWidth(8);
            barY = y - (combo >> 1);
            barX = x - (boxWidth >> 1);
            timerTicks = fontCache[24].getTotalHeight();
            barOffset = 0;
        }

        setClipMirrored(screenGraphics, 0, 0, 320, 240);

        for (int i = 0; i < coins; i++) {
            // The rows are rotated so that drawing starts at entry ammo. Example: ammo 2 and coins
            // 5 draw entries 2, 3, 4, 0, 1.
            int logicalIndex = (ammo + i) % coins;
            if ((style & 0x08) == 8) drawX = x;
            String label;
            if (logicalIndex >= 0) {
                if (currentMenu != null) {
                    // The low 28 bits hold the string id. The top bits mark disabled (sign bit),
                    // the 0x40000000 flag and the 0x20000000 alternate style.
                    int resourceId = menuFlags[logicalIndex] & 268435455;
                    if (resourceId == -1) {
                        label = "Error";
                    } else if (resourceId < -1) {
                        label = highScoreNames[-resourceId];
                    } else {
                        label = getString(resourceId);
                    }
                } else {
                    label = getString(0) + " " + (logicalIndex + 1);
                }

                if ((menuFlags[logicalIndex] & 268435455) == 75 && currentState == 6) {
                    label = "Conversations";
                }

                // The label keeps its case only with style 0x40 or the 0x40000000 flag; it is
                // upper-cased otherwise.
                if (!((style & 0x40) == 64 || (menuFlags[logicalIndex] & 1073741824) == 1073741824)) {
                    label = label.toUpperCase();
                }

                fontCache[24].setText(label, null);
                // setText leaves the measured width in Sprite.spriteWidth; it is read here to
                // place the marker left of the text.
                int textWidth = Sprite.spriteWidth;
                // The frame choice uses four-bit fields in value, each stored as frame + 1, with 0
                // meaning the default. Bits 16–19 apply to disabled rows, 24–27 to the highlighted
                // row, 20–23 to other rows, and 12–15 to 0x20000000 rows. Example: 0x30000 selects
                // frame 2.
                if ((menuFlags[logicalIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    if ((style & 0x02) == 2) {
                        fontCache[24].setAnimFrame(isMirrored ? 8 : 2);
                    } else if ((value & 0xF0000) != 0) {
                        fontCache[24].setAnimFrame(((value & 0xF0000) / 0x10000) - 1);
                    } else {
                        fontCache[24].setAnimFrame(2);
                    }
                } else if (i + ammo == health) {
                    if ((menuFlags[logicalIndex] & 1073741824) == 1073741824) {
                        fontCache[24].setAnimFrame(3);
                    } else if ((style & 0x02) == 2) {
                        fontCache[24].setAnimFrame(isMirrored ? 6 : 7);
                    } else if ((menuFlags[logicalIndex] & 536870912) == 536870912) {
                        if ((value & 0xF000) != 0) {
                            fontCache[24].setAnimFrame(((value & 0xF000) / 0x1000) - 1);
                        } else {
                            fontCache[24].setAnimFrame(2);
                        }
                    } else if ((value & 0xF000000) != 0) {
                        fontCache[24].setAnimFrame(((value & 0xF000000) / 0x1000000) - 1);
                    } else {
                        fontCache[25].setAnimFrame(4);
                    }
                } else {
                    if ((menuFlags[logicalIndex] & 1073741824) == 1073741824) {
                        fontCache[24].setAnimFrame(3);
                    } else if ((style & 0x02) == 2) {
                        fontCache[24].setAnimFrame(isMirrored ? 8 : 9);
                    } else if ((menuFlags[logicalIndex] & 536870912) == 536870912) {
                        if ((value & 0xF000) != 0) {
                            fontCache[24].setAnimFrame(((value & 0xF000) / 0x1000) - 1);
                        } else {
                            fontCache[24].setAnimFrame(2);
                        }
                    } else if ((value & 0xF00000) != 0) {
                        fontCache[24].setAnimFrame(((value & 0xF00000) / 0x100000) - 1);
                    } else {
                        fontCache[25].setAnimFrame(4);
                    }
                }

                // Mode bit 0x10 moves the icons down by half of combo; the shift is undone before
                // the label is drawn.
                if ((mode & 0x10) == 16) {
                    y += combo >> 1;
                }

                if ((menuFlags[logicalIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    if ((style & 0x08) == 8) {
                        if ((mode & 0x01) == 1) {
                            fontCache[11].drawFrame(screenGraphics, 6, drawX - (textWidth >> 1) - 10, y, 0, 0, 0);
                        } else if ((mode & 0x04) == 4) {
                            drawX += 5;
                            fontCache[11].drawFrame(screenGraphics, 6, drawX, y, 0, 0, 0);
                            drawX += 10;
                        }
                    }
                } else if (i + ammo == health) {
                    if ((style & 0x01) == 1) {
                        if (buttons[39].isActive()) {
                            // The arrow buttons are centred on x 160 and placed from boxWidth and
                            // the row height. They are drawn directly while active, and otherwise
                            // repositioned and reset.
                            int buttonX = 160 - (boxWidth >> 1) - 11;
                            int buttonY = y - 9 - (2 + (timerTicks >> 1));
                            fontCache[22].drawFrame(screenGraphics, 14, buttonX, buttonY, 0, 0, 0);
                            buttonX = 160 + (boxWidth >> 1) - 66;
                            buttonY = y - 9 - (2 + (timerTicks >> 1));
                            fontCache[22].drawFrame(screenGraphics, 15, buttonX, buttonY, 0, 0, 0);
                        } else {
                            int buttonX = 160 - (boxWidth >> 1) - 11;
                            int buttonY = y - 9 - (2 + (timerTicks >> 1));
                            buttons[39].posX = buttonX;
                            buttons[39].posY = buttonY;
                            buttonX = 160 + (boxWidth >> 1) - 66;
                            buttonY = y - 9 - (2 + (timerTicks >> 1));
                            buttons[40].posX = buttonX;
                            buttons[40].posY = buttonY;
                            buttons[39].reset();
                            buttons[40].reset();
                        }
                    }

                    if ((style & 0x04) == 4) {
                        fontCache[11].drawFrame(screenGraphics, 60 + (animPhase << 1), drawX, y, 0, 0, 0);
                    }

                    if ((style & 0x10) == 16) {
                        // A single entry uses fixed frame 59; otherwise the frame follows
                        // animPhase in steps of two.
                        int frame = coins > 1 ? 60 + (animPhase << 1) : 59;
                        fontCache[11].drawFrame(screenGraphics, frame, 160, y, 0, 0, 0);
                    }

                    if ((style & 0x08) == 8) {
                        if ((mode & 0x01) == 1) {
                            int frame = (menuFlags[logicalIndex] & 536870912) == 536870912 ? 6 : 5;
                            fontCache[11].drawFrame(screenGraphics, frame, drawX - (textWidth >> 1) - 10, y, 0, 0, 0);
                        } else if ((mode & 0x04) == 4) {
                            drawX += 5;
                            int frame = (menuFlags[logicalIndex] & 536870912) == 536870912 ? 6 : 5;
                            fontCache[11].drawFrame(screenGraphics, frame, drawX, y, 0, 0, 0);
                            drawX += 10;
                        }
                    }
                } else {
                    if ((style & 0x01) == 1) {
                        int buttonX = 160 - (boxWidth >> 1) - 11;
                        int buttonY = y - 9 - (2 + (timerTicks >> 1));
                        fontCache[22].drawFrame(screenGraphics, 14, buttonX, buttonY, 0, 0, 0);
                        buttonX = 160 + (boxWidth >> 1) - 66;
                        buttonY = y - 9 - (2 + (timerTicks >> 1));
                        fontCache[22].drawFrame(screenGraphics, 15, buttonX, buttonY, 0, 0, 0);
                    }

                    if ((style & 0x08) == 8) {
                        if ((mode & 0x01) == 1) {
                            int frame = (menuFlags[logicalIndex] & 536870912) == 536870912 ? 6 : 5;
                            fontCache[11].drawFrame(screenGraphics, frame, drawX - (textWidth >> 1) - 10, y, 0, 0, 0);
                        } else if ((mode & 0x04) == 4) {
                            drawX += 5;
                            int frame = (menuFlags[logicalIndex] & 536870912) == 536870912 ? 6 : 5;
                            fontCache[11].drawFrame(screenGraphics, frame, drawX, y, 0, 0, 0);
                            drawX += 10;
                        }
                    }
                }

                // Entries carrying the 0x40000000 flag get a flag icon, except entry 66.
                if ((menuFlags[logicalIndex] & 1073741824) == 1073741824 && (menuFlags[logicalIndex] & 268435455) != 66) {
                    GameLogic.drawFlagIcon(screenGraphics, images[1], y - 8);
                }

                if ((mode & 0x10) == 16) {
                    y -= combo >> 1;
                }

                fontCache[25].drawLabel(screenGraphics, label.toUpperCase(),
                        drawX + (isMirrored ? 1 : 0), y + (isMirrored ? 1 : 0), mode);
            }

            // In mirrored style each entry is drawn twice: a shadow pass offset by one pixel, then the entry itself.
            if (isMirrored) {
                isMirrored = false;
                i--;
            } else {
                if ((style & 0x02) == 2) {
                    isMirrored = true;
                }

                // Rows always advance by 50 px, whatever the row height is.
                y += 50;
            }
        }

        // The clip is set again to the full 320×240 screen after the rows are drawn.
        setClipMirrored(screenGraphics, 0, 0, 320, 240);
        if ((style & 0x20) == 32) {
            return;
        }
    }

    /**
     * Hit-tests the pointer against option rows whose vertical bounds come from gridColumns, so
     * gridColumns needs one more entry than there are options. It returns the hit index, or -1
     * when healthBars is null or nothing is hit.
     */
    public static int selectMenuOption(boolean hasCustomOptions) {
        if (healthBars == null) return -1;
        // Custom option sets always have three rows; otherwise the row count comes from the
        // background list.
        int optionCount = hasCustomOptions ? 3 : backgroundSprite.getListCount();
        int selectedIndex = -1;
        isMenuOpen = false;
        if (isStateFirst() || isStateThird() || isStateSecond() || isStateFourth()) {
            // Fixed geometry for the option box: 270 px wide starting at x 30. The row height is
            // replaced below by the height of the wrapped text.
            timerTicks = 9;
            barX = 30;
            barY = 125;
            barOffset = 9;
            boxWidth = 270;

            for (int i = 0; i < optionCount; i++) {
                String text;
                if (healthBars[i] == -1) {
                    text = "Error";
                } else if (healthBars[i] < -1) {
                    int wordIndex = -healthBars[i];
                    text = highScoreNames[wordIndex];
                } else {
                    text = getString(healthBars[i]);
                }

                // Each option is wrapped to 280 px before it is measured, so multi-line options
                // set a taller timerTicks.
                text = ScriptEngine.wrapText(fontCache[23], text, 280);
                fontCache[23].setText(text, null);
                timerTicks = Sprite.spriteHeight;
                // When the list has exactly one entry, 0 is returned on the first pass whatever
                // the pointer position.
                if (backgroundSprite.getListCount() == 1) {
                    if (isStateSecond()) {
                        isMenuOpen = true;
                    }

                    return 0;
                }

                if (pointerX > barX && pointerX < barX + boxWidth
                        && pointerY > gridColumns[i] && pointerY < gridColumns[i + 1]) {
                    selectedIndex = i;
                    if (isStateSecond()) {
                        isMenuOpen = true;
                    }

                    return selectedIndex;
                }
            }
        }

        return selectedIndex;
    }
}
