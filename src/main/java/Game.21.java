/*
 * Draws the card lists, the slot icon grid and the HUD sprites of a game canvas, and keeps the
 * unlock bit masks those screens test. All state lives in static fields that every routine reads
 * and writes. drawUnitCard is the core: drawSlotPanel calls it to paint at most two cards into the
 * lower panel, while drawItemList calls it only to measure them. Layout results go back into
 * shared fields (bossMp, columnStep, columnOffsetStep) and into each unit's attributes 10 to 13,
 * and screenGraphics must be assigned before any draw routine runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so all draw calls share one set of layout, selection and scroll
 * state.
 */
public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable
{
    private static int[][] dataGrid;
    private static int[] screenState;
    /**
     * Acts as the vertical scroll offset of the card lists: both list routines add it to their
     * starting y.
     */
    private static int stateTicks;
    /**
     * Value 1 makes activeMenu the first card of each list; drawSlotGrid draws only for values -1
     * through 6.
     */
    private static int state;
    private static boolean keyDown;
    private static boolean auxFlag;
    private static byte[] rawData;
    private static Unit fontLarge;
    public static Unit currentUnit;
    private static boolean[][] flagGrid;
    /**
     * Index of the selected card among those counted in cardCount, with activeMenu at index 0 when
     * it is shown.
     */
    private static int itemColumn;
    /**
     * Which button of the selected card is highlighted: 0 for the one at x 7, 1 for the one at x
     * 92.
     */
    private static int selectedMenuItem;
    private static int cardCount;
    /**
     * True only while the selected card is being laid out; drawUnitCard and drawLabelButton read
     * it to pick highlight colors.
     */
    private static boolean cursorIndex2;
    /**
     * Height of the selected card from the last panel pass.
     */
    private static int columnStep;
    /**
     * Height of the card right after the selected one.
     */
    private static int columnOffsetStep;
    /**
     * Column (0 to 2) and, below, row of the framed icon in drawSlotGrid.
     */
    private static int cursorCol;
    private static int cursorRow;
    public static int fontSmall;
    public static int sharedCount;
    /**
     * Only read by getLevelBonus, which maps it onto a bonus of 0, 2, 4 or 5.
     */
    private static int bossHp;
    /**
     * Holds the layout height of the last list or grid that was laid out, whatever its name
     * suggests.
     */
    private static int bossMp;
    /**
     * When set and state is 1, drawn as the first card of a list and skipped where the list itself
     * reaches it.
     */
    private static Unit activeMenu;
    /**
     * Bit masks indexed through bitFor2: this one marks unlocked slots; bestTimeHard and
     * activeMask mark enabled and visible tab slots.
     */
    private static int bestTimeEasy;
    private static int bestTimeHard;
    private static int activeMask;
    /**
     * Set when the selected card is taller than 64 pixels; cards are then drawn shifted up by 32
     * pixels per remainingLives.
     */
    private static boolean isEventActive;
    private static int remainingLives;
    /**
     * Number of whole 32-pixel steps in the selected card's height, e.g. 100 gives 3.
     */
    private static int repeatLimit;
    /**
     * Value 3 makes refreshSprites draw the event label.
     */
    private static int screenState2;
    /**
     * The card drawn alone when drawSlotPanel is called with b true.
     */
    private static Unit activeHud;
    private static int listIndex;
    /**
     * One row per HUD sprite; entries 1 and 2 hold its x and y.
     */
    private static int[][] animTable;
    private static Sprite[] sprites;
    /**
     * Column 1 of row listIndex chooses which label refreshSprites shows.
     */
    private static int[][] eventScript;
    private static byte[] extraData;
    private static Image cursorImage;
    public static Node[] widgets;
    public static Node[] cursorSprites;
    /**
     * When true, refreshSprites handles only sprites 3, 8, 9, 10 and 11.
     */
    private static boolean compactMode;
    public static int sharedIndex;
    public static Sprite[] buttons;
    /**
     * Indexed by the negated value of any string id below -1.
     */
    public static String[] stringTable;
    public static Graphics screenGraphics = null;

    /**
     * Lays out one unit's card: a title and body, an optional note, up to
     * five linked entries and, for some kinds, a row of buttons. With b true
     * the card is painted at (x, y) and the button positions are stored in
     * the unit's attributes 10..13. Returns the card's height.
     */
    private static int drawUnitCard(final Unit unit, final int x, final int y, final int mode, final boolean b, final boolean b2) {
        // Nonzero means the card reserves a 13-pixel button row; the kinds that show no buttons
        // clear it.
        int n5 = 1;
        String textCache = null;
        String textCache_2 = null;
        String textCache_3 = null;
        // attributes[0] picks the card kind. Throughout, a string id of -1 shows "Error", an id
        // below -1 reads stringTable at the negated id, and any other id goes through
        // getCachedString.
        switch (unit.attributes[0]) {
            case 0: {
                textCache = new StringBuffer().append((unit.attributes[1] == -1) ? "Error" : ((unit.attributes[1] < -1) ? Game.stringTable[-unit.attributes[1]] : getCachedString(unit.attributes[1]))).append(":").toString();
                textCache_2 = ((unit.attributes[2] < -1) ? Game.stringTable[-unit.attributes[2]] : ((unit.attributes[2] == -1) ? "Error" : ((unit.attributes[2] < -1) ? Game.stringTable[-unit.attributes[2]] : getCachedString(unit.attributes[2]))));
                break;
            }
            case 1: {
                textCache = new StringBuffer().append((unit.attributes[1] == -1) ? "Error" : ((unit.attributes[1] < -1) ? Game.stringTable[-unit.attributes[1]] : getCachedString(unit.attributes[1]))).append(":").toString();
                textCache_2 = ((unit.attributes[2] == -1) ? "Error" : ((unit.attributes[2] < -1) ? Game.stringTable[-unit.attributes[2]] : getCachedString(unit.attributes[2])));
                break;
            }
            case 2: {
                // In mode 4 this kind names both attributes 1 and 3 and keeps its buttons;
                // otherwise only attribute 3 is shown and the button row is dropped.
                if (mode == 4) {
                    textCache = getCachedString(558);
                    textCache_2 = new StringBuffer().append((unit.attributes[1] == -1) ? "Error" : ((unit.attributes[1] < -1) ? Game.stringTable[-unit.attributes[1]] : getCachedString(unit.attributes[1]))).append(getCachedString(559)).append((unit.attributes[3] == -1) ? "Error" : ((unit.attributes[3] < -1) ? Game.stringTable[-unit.attributes[3]] : getCachedString(unit.attributes[3]))).toString();
                    break;
                }
                textCache = getCachedString(558);
                textCache_2 = new StringBuffer().append(getCachedString(560)).append((unit.attributes[3] == -1) ? "Error" : ((unit.attributes[3] < -1) ? Game.stringTable[-unit.attributes[3]] : getCachedString(unit.attributes[3]))).toString();
                n5 = 0;
                break;
            }
            case 3: {
                if (mode == 4) {
                    textCache = getCachedString(561);
                    textCache_2 = new StringBuffer().append((unit.attributes[1] == -1) ? "Error" : ((unit.attributes[1] < -1) ? Game.stringTable[-unit.attributes[1]] : getCachedString(unit.attributes[1]))).append(getCachedString(562)).toString();
                    break;
                }
                textCache = getCachedString(564);
                textCache_2 = new StringBuffer().append(getCachedString(563)).append((unit.attributes[1] == -1) ? "Error" : ((unit.attributes[1] < -1) ? Game.stringTable[-unit.attributes[1]] : getCachedString(unit.attributes[1]))).toString();
                n5 = 0;
                break;
            }
            case 4: {
                // Mode 5 adds a note built from attribute 1; both branches keep n5, yet the
                // drawing switch below gives this kind no buttons.
                if (mode == 5) {
                    textCache = getCachedString(568);
                    textCache_2 = ((unit.attributes[3] == -1) ? "Error" : ((unit.attributes[3] < -1) ? Game.stringTable[-unit.attributes[3]] : getCachedString(unit.attributes[3])));
                    textCache_3 = new StringBuffer().append(getCachedString(569)).append((unit.attributes[1] == -1) ? "Error" : ((unit.attributes[1] < -1) ? Game.stringTable[-unit.attributes[1]] : getCachedString(unit.attributes[1]))).toString();
                    break;
                }
                textCache = getCachedString(568);
                textCache_2 = new StringBuffer().append(getCachedString(570)).append((unit.attributes[3] == -1) ? "Error" : ((unit.attributes[3] < -1) ? Game.stringTable[-unit.attributes[3]] : getCachedString(unit.attributes[3]))).toString();
                break;
            }
            case 5: {
                textCache = getCachedString(573);
                textCache_2 = new StringBuffer().append(getCachedString(574)).append((unit.attributes[3] == -1) ? "Error" : ((unit.attributes[3] < -1) ? Game.stringTable[-unit.attributes[3]] : getCachedString(unit.attributes[3]))).toString();
                n5 = 0;
                break;
            }
            case 6: {
                textCache = getCachedString(575);
                textCache_2 = new StringBuffer().append(getCachedString(576)).append((unit.attributes[1] == -1) ? "Error" : ((unit.attributes[1] < -1) ? Game.stringTable[-unit.attributes[1]] : getCachedString(unit.attributes[1]))).toString();
                n5 = 0;
                break;
            }
            case 7: {
                n5 = 0;
                break;
            }
            case 8: {
                // Kind 8 takes its title from attribute 3, and its note depends on whether this
                // unit is activeMenu.
                textCache = ((unit.attributes[3] == -1) ? "Error" : ((unit.attributes[3] < -1) ? Game.stringTable[-unit.attributes[3]] : getCachedString(unit.attributes[3])));
                textCache_2 = ((unit.attributes[2] == -1) ? "Error" : ((unit.attributes[2] < -1) ? Game.stringTable[-unit.attributes[2]] : getCachedString(unit.attributes[2])));
                if (Game.activeMenu == unit) {
                    textCache_3 = getCachedString(8553);
                }
                else {
                    textCache_3 = getCachedString(8554);
                }
                n5 = 0;
                break;
            }
            default:
                break;
        }
        // attributes[16] equal to 1 suppresses the button row for any kind.
        if (unit.attributes[16] == 1) {
            n5 = 0;
        }
        // Top padding of the header: 10 pixels, plus 13 when a button row is reserved.
        final int n6 = 10 + (((n5 != 0) ? true : false) ? 13 : 0);
        // The title is wrapped in marker sequences that expandMarkers interprets.
        String s = (textCache == null) ? "" : new StringBuffer().append("\\^").append(textCache).append("\\^").toString();
        String s2 = (textCache_2 == null) ? "" : textCache_2;
        String s3 = (textCache_3 == null) ? "" : textCache_3;
        if (unit.attributes[0] == 8) {
            s = stripBrackets(s);
            s2 = stripBrackets(s2);
            s3 = stripBrackets(s3);
        }
        // Wrap width is 176 minus twice the side margin: 168 with the 4-pixel margin, 126 when b2
        // selects 25.
        textCache = wrapText(Game.widgets[23], new StringBuffer().append(s).append(" ").append(s2).toString(), 176 - (((b2 ? 25 : 4) << 1)));
        Game.widgets[23].setText(expandMarkers(Game.widgets[23], textCache), null);
        // Read right after the title and body are set, before the note replaces the widget's text.
        final int lineHeight = Node.lineHeight;
        textCache_2 = wrapText(Game.widgets[23], s3, 176 - (((b2 ? 25 : 4) << 1)));
        Game.widgets[23].setText(expandMarkers(Game.widgets[23], textCache_2), null);
        // Header height. Example: with a button row, lineHeight 20, a note height of 10 and
        // attributes[2] set, n3 = 23 + 20 + 10 + 5 = 58 and n7 = 56.
        int n3 = n6 + (lineHeight + ((unit.attributes[2] == -1) ? 0 : Node.lineHeight) + 5);
        // Offset, relative to the card top, at which the entries start; the button row sits 13
        // pixels above it.
        int n7 = n3 - 2;
        // First pass over the linked entries only measures them
        for (int i = 0; unit.attributes[4 + i] != -1 && i < 5; ++i) {
            // Entries come from attributes 4 to 8 and are looked up in bucket 6; a missing entry
            // or one not of kind -17 ends layout at once and returns the height so far, with no
            // drawing and no final 3-pixel trim.
            final Unit unitByTypeAndId = Unit.findInBucket(unit.attributes[4 + i], 6);
            if (unitByTypeAndId == null || unitByTypeAndId.kind != -17) {
                return n3;
            }
            // An entry whose attributes[3] is 0 ends the list, so later entries are neither
            // counted nor drawn.
            if (unitByTypeAndId.attributes[3] == 0) {
                break;
            }
            String s4;
            // When the entry's name equals string 571, no separator goes between its category
            // label and the name.
            if (((unitByTypeAndId.attributes[1] == -1) ? "Error" : ((unitByTypeAndId.attributes[1] < -1) ? Game.stringTable[-unitByTypeAndId.attributes[1]] : getCachedString(unitByTypeAndId.attributes[1]))).compareTo(getCachedString(571)) == 0) {
                s4 = "";
            }
            else {
                s4 = ": ";
            }
            n3 += 3;
            // Entry text is the category label (string 258 plus attributes[0]) followed by the
            // name, wrapped to 138 pixels, or to 96 when b2 is set.
            final String wrapText = wrapText(Game.widgets[23], ((unitByTypeAndId.attributes[0] == -1) ? "" : new StringBuffer().append("\\^").append((258 + unitByTypeAndId.attributes[0] == -1) ? "Error" : ((258 + unitByTypeAndId.attributes[0] < -1) ? Game.stringTable[-(258 + unitByTypeAndId.attributes[0])] : getCachedString(258 + unitByTypeAndId.attributes[0]))).append("\\^").toString()) + s4 + ((unitByTypeAndId.attributes[1] < 0) ? Game.stringTable[-unitByTypeAndId.attributes[1]] : ((unitByTypeAndId.attributes[1] == -1) ? "Error" : ((unitByTypeAndId.attributes[1] < -1) ? Game.stringTable[-unitByTypeAndId.attributes[1]] : getCachedString(unitByTypeAndId.attributes[1])))), 176 - (20 + ((b2 ? 25 : 4) << 1)) - 10);
            n3 += 3;
            Game.widgets[23].setText(expandMarkers(Game.widgets[23], wrapText), null);
            // Each entry adds 12 pixels of padding plus the wrapped text height, the same step the
            // drawing pass below takes.
            n3 += Node.lineHeight;
            n3 += 3;
            n3 += 3;
        }
        // Reset on every call, so a card that is only measured or has no buttons leaves -1 in
        // attributes 10 to 13.
        unit.attributes[10] = -1;
        unit.attributes[11] = -1;
        unit.attributes[12] = -1;
        unit.attributes[13] = -1;
        if (b) {
            // The card is filled at full size, then again inset 3 pixels on each side, which
            // leaves a 3-pixel border; the inset color changes for the selected card.
            Game.screenGraphics.setColor(5908531);
            fillRect(Game.screenGraphics, x, y, 176, n3);
            Game.screenGraphics.setColor(15520197);
            if (Game.cursorIndex2) {
                Game.screenGraphics.setColor(16750848);
            }
            fillRect(Game.screenGraphics, x + 3, y + 3, 170, n3 - 6);
            // The wrapped title and body are drawn first, then the title alone in style 5 from the
            // same start point.
            drawFormattedText(23, 0, textCache, x + ((b2 ? 25 : 4)), y + 5, 20);
            drawFormattedText(23, 5, s, x + ((b2 ? 25 : 4)), y + 5, 20);
            // The note starts one header line plus 5 pixels below the body's start.
            drawFormattedText(23, 1, textCache_2, x + ((b2 ? 25 : 4)), y + 5 + lineHeight + 5, 20);
            if (n5 != 0) {
                final int buttonY = n7 + y - 13;
                // The left button's x and y go to attributes 10 and 11, the right one's to 12 and
                // 13. Kinds without buttons move the entries up 13 pixels into the unused row.
                switch (unit.attributes[0]) {
                    default: {
                        n7 -= 13;
                        break;
                    }
                    case 2:
                    case 3: {
                        unit.attributes[10] = 7;
                        unit.attributes[11] = buttonY;
                        unit.attributes[12] = 92;
                        unit.attributes[13] = buttonY;
                        drawLabelButton(7, buttonY, getCachedString(8556));
                        drawLabelButton(92, buttonY, getCachedString(8557));
                        break;
                    }
                    case 0: {
                        unit.attributes[10] = 7;
                        unit.attributes[11] = buttonY;
                        drawLabelButton(7, buttonY, getCachedString(8560));
                        unit.attributes[12] = 92;
                        unit.attributes[13] = buttonY;
                        drawLabelButton(92, buttonY, getCachedString(8561));
                        break;
                    }
                    // Kind 1 has only the right button.
                    case 1: {
                        unit.attributes[12] = 92;
                        unit.attributes[13] = buttonY;
                        drawLabelButton(92, buttonY, getCachedString(8562));
                        break;
                    }
                }
            }
        }
        // Absolute y of the next entry.
        int n8 = y + n7;
        // Second pass lays out and, when drawing, paints the linked entries
        for (int j = 0; unit.attributes[4 + j] != -1 && j < 5; ++j) {
            final Unit unitByTypeAndId2 = Unit.findInBucket(unit.attributes[4 + j], 6);
            if (unitByTypeAndId2 == null || unitByTypeAndId2.kind != -17) {
                return n3;
            }
            if (unitByTypeAndId2.attributes[3] == 0) {
                break;
            }
            String s5;
            if (((unitByTypeAndId2.attributes[1] == -1) ? "Error" : ((unitByTypeAndId2.attributes[1] < -1) ? Game.stringTable[-unitByTypeAndId2.attributes[1]] : getCachedString(unitByTypeAndId2.attributes[1]))).compareTo(getCachedString(571)) == 0) {
                s5 = "";
            }
            else {
                s5 = ": ";
            }
            n8 += 3;
            final String wrapText2 = wrapText(Game.widgets[23], ((unitByTypeAndId2.attributes[0] == -1) ? "" : new StringBuffer().append("\\^").append((258 + unitByTypeAndId2.attributes[0] == -1) ? "Error" : ((258 + unitByTypeAndId2.attributes[0] < -1) ? Game.stringTable[-(258 + unitByTypeAndId2.attributes[0])] : getCachedString(258 + unitByTypeAndId2.attributes[0]))).append("\\^").toString()) + s5 + ((unitByTypeAndId2.attributes[1] < 0) ? Game.stringTable[-unitByTypeAndId2.attributes[1]] : ((unitByTypeAndId2.attributes[1] == -1) ? "Error" : ((unitByTypeAndId2.attributes[1] < -1) ? Game.stringTable[-unitByTypeAndId2.attributes[1]] : getCachedString(unitByTypeAndId2.attributes[1])))), 176 - (20 + ((b2 ? 25 : 4) << 1)) - 10);
            Game.widgets[23].setText(expandMarkers(Game.widgets[23], wrapText2), null);
            // The entry background spans the wrapped text plus 3 pixels above and below; 3 more
            // pixels of gap follow, so with the 3 added before it each entry advances n8 by
            // lineHeight + 12.
            int n10 = 3 + Node.lineHeight;
            n10 += 3;
            if (b) {
                Game.screenGraphics.setColor(16380912);
                fillRect(Game.screenGraphics, x + 4, n8, 168, n10);
                drawFormattedText(23, 0, wrapText2, x + ((b2 ? 25 : 4)) + 4, n8 + 3 + 1, 20);
            }
            n10 += 3;
            n8 += n10;
        }
        // A normal return trims 3 pixels from the measured height.
        return n3 - 3;
    }

    /**
     * Draws the cards of one list in the lower panel, at most two at a time,
     * or only the HUD card when b is set. Updates the list's total height in
     * bossMp, the step sizes of the selected card and the scroll arrows.
     */
    private static void drawSlotPanel(final int n, final int n2, final int l, final boolean b) {
        int cardIndex = 0;
        // Clips to the lower panel, y 119 to 181.
        Game.screenGraphics.setColor(5908531);
        setClipRect(Game.screenGraphics, 0, 119, 176, 63);
        if (b) {
            bossMp += drawUnitCard(activeHud, 0, 119, n, true, b);
        }
        else {
            // Running y of the next card: the panel top plus the scroll offset stateTicks.
            int j = stateTicks + 119;
            bossMp = 0;
            Unit unit = Unit.actorLists[n];
            // cardCount is activeMenu (in state 1) plus every kind -16 unit of the list other than
            // activeMenu; the arrow sprites depend on it.
            Game.cardCount = 0;
            if (Game.state == 1 && Game.activeMenu != null) {
                ++Game.cardCount;
            }
            for (; unit != null && unit.kind == -16; unit = unit.next) {
                if (unit != Game.activeMenu) {
                    ++Game.cardCount;
                }
            }
            unit = Unit.actorLists[n];
            int i = 0;
            if (Game.state == 1 && Game.activeMenu != null) {
                if (Game.itemColumn == 0) {
                    cursorIndex2 = true;
                }
                int n3;
                // Cards that start above y 112 are only measured, so cards scrolled out of view
                // still advance j.
                if (j >= 112) {
                    n3 = drawUnitCard(Game.activeMenu, 0, j, n, true, b);
                    ++i;
                    // With activeMenu shown, the arrow sprites can advance here and again at the
                    // end of the method.
                    if (Game.cardCount > 1 && Game.itemColumn != 0) {
                        Game.buttons[43].advance();
                    }
                    if (Game.cardCount > 1 && Game.itemColumn != 0) {
                        Game.buttons[44].advance();
                    }
                }
                else {
                    n3 = drawUnitCard(Game.activeMenu, 0, j, n, false, false);
                }
                j += n3;
                bossMp += n3;
                if (Game.itemColumn == 0) {
                    Game.columnStep = n3;
                }
                if (Game.itemColumn == 1) {
                    Game.columnOffsetStep = n3;
                }
                cursorIndex2 = false;
                ++cardIndex;
            }
            // The list is a run of kind -16 units; the first unit of another kind ends the loop,
            // after which the clip is reset and the arrows advanced.
            for (; unit != null; unit = unit.next) {
                if (unit.kind != -16) {
                    break;
                }
                // Only two cards are drawn; i counts them, and after the second the remaining
                // units are neither measured nor added to bossMp.
                if (unit != Game.activeMenu && i < 2) {
                    if (Game.itemColumn == cardIndex) {
                        cursorIndex2 = true;
                    }
                    int n4;
                    if (j >= 112) {
                        // While isEventActive, cards are drawn shifted up 32 pixels per
                        // remainingLives, which scrolls through a tall selected card.
                        n4 = drawUnitCard(unit, 0, j - (Game.isEventActive ? (Game.remainingLives << 5) : 0), n, true, b);
                        ++i;
                    }
                    else {
                        n4 = drawUnitCard(unit, 0, j, n, false, false);
                    }
                    // Records the selected card's height and the next card's. Example: a 100-pixel
                    // selected card gives repeatLimit 3 and sets isEventActive, since 100 > 64.
                    if (Game.itemColumn == cardIndex) {
                        Game.columnStep = n4;
                        repeatLimit = n4 / 32;
                        if (Game.columnStep > 64) {
                            Game.isEventActive = true;
                        }
                        else {
                            Game.isEventActive = false;
                        }
                    }
                    else if (Game.itemColumn == cardIndex + 1) {
                        Game.columnOffsetStep = n4;
                    }
                    cursorIndex2 = false;
                    ++cardIndex;
                    j += n4;
                    bossMp += n4;
                }
            }
        }
        Game.screenGraphics.setColor(5908531);
        setClipRect(Game.screenGraphics, 0, 0, 176, 206);
        // buttons[43] advances while a card follows the selected one, and buttons[44] while one
        // precedes it.
        if (Game.cardCount > 1 && Game.itemColumn != cardIndex - 1) {
            Game.buttons[43].advance();
        }
        if (Game.cardCount > 1 && Game.itemColumn != 0) {
            Game.buttons[44].advance();
        }
    }

    /**
     * Draws one small text button at (x, y), framed and recolored when the
     * card is selected and the button is on the selected side.
     */
    private static void drawLabelButton(final int n, final int n2, final String s) {
        Game.screenGraphics.setColor(5908531);
        final String expandMarkers = expandMarkers(Game.widgets[23], s);
        Game.widgets[23].setText(expandMarkers, null);
        // A button is highlighted only on the selected card, and only when selectedMenuItem
        // matches its x: 0 for 7, 1 for 92.
        if (Game.cursorIndex2 && ((Game.selectedMenuItem == 0 && n == 7) || (Game.selectedMenuItem == 1 && n == 92))) {
            Game.screenGraphics.setColor(16777215);
            drawRect(Game.screenGraphics, n - 1, n2 - 1 - 2, 81, 14);
            Game.screenGraphics.setColor(4014670);
        }
        if (Game.cursorIndex2 && ((Game.selectedMenuItem == 0 && n == 7) || (Game.selectedMenuItem == 1 && n == 92)) && (isKeyHeld(5) || isKeyHeld(11))) {
            Game.screenGraphics.setColor(15520197);
        }
        // The body is 80 by 13 starting 2 pixels above n2; the highlight frame is one pixel larger
        // on each side, and x + 40 centers the label.
        fillRect(Game.screenGraphics, n, n2 - 2, 80, 13);
        drawFormattedText(23, 4, s, n + 40, n2 + 6, 3);
    }

    /**
     * Draws the unlocked slots as a grid of icons, three per row, with a
     * frame around the one under the cursor, and stores the grid's height.
     */
    private static void drawSlotGrid() {
        // The grid is drawn only for state -1 through 6.
        if (Game.state >= 7 || Game.state < -1) {
            return;
        }
        setClipRect(Game.screenGraphics, 2, 14, 176, 172);
        int i = 0;
        int n = 0;
        int n2;
        int n3;
        int iconCodeInt;
        int labelColor2 = 0;

        while (i < 7) {
            // Only unlocked slots (ids 1 to 7) take a grid position, so locked ones leave no gap.
            if (isUnlocked(i + 1)) {
                // Position comes from n, the count of unlocked slots placed so far: column n % 3
                // at x 6 + 59 * col, row n / 3 at y 35 + 76 * row. The fifth unlocked slot (n = 4)
                // lands at column 1, row 1, x 65, y 111.
                n2 = n % 3;
                n3 = n / 3;
                iconCodeInt = 6 + n2 * 59;
                labelColor2 = 35 + n3 * 76;
                // The cursor cell gets a 48-pixel square behind the icon, and widget 11 is drawn
                // both before and after the icon.
                if (n2 == cursorCol && n3 == cursorRow) {
                    Game.screenGraphics.setColor(5908531);
                    fillRect(Game.screenGraphics, iconCodeInt - 2, labelColor2 - 2, 48, 48);
                    Game.widgets[11].draw(Game.screenGraphics, 77, iconCodeInt + 44, labelColor2, 0, 0, 0);
                }
                if (i + 1 >= 0 && i + 1 <= 7 && Game.cursorSprites[i + 1] != null) {
                    Game.cursorSprites[i + 1].setFrame(0);
                    Game.cursorSprites[i + 1].draw(Game.screenGraphics, 12, iconCodeInt, labelColor2, 0, 0, 0);
                }
                if (n2 == cursorCol && n3 == cursorRow) {
                    Game.widgets[11].draw(Game.screenGraphics, 77, iconCodeInt + 44, labelColor2, 0, 0, 0);
                }
                // Labels are strings 259 to 265, centered 22 pixels right of the cell and 55 below
                // its top.
                final int labelId = i + 258 + 1;
                drawFormattedText(23, 0, (labelId == -1) ? "Error" : ((labelId < -1) ? Game.stringTable[-labelId] : getCachedString(labelId)), iconCodeInt + 22, labelColor2 + 55, 3);
                ++n;
            }
            ++i;
        }
        // Stores the label y of the last drawn cell; with nothing unlocked, labelColor2 stays 0
        // and this is 55.
        Game.bossMp = labelColor2 + 55;
        setClipRect(Game.screenGraphics, 0, 0, 176, 206);
    }

    /**
     * Maps ids 0 to 7 onto a single bit and any other id onto 0, so out-of-range ids read as
     * locked and unlock ignores them. Example: 3 gives 8.
     */
    private static int bitFor2(final int n) {
        if (n < 0 || n > 7) {
            return 0;
        }
        return 1 << n;
    }

    /**
     * Only 0, 3 and 5 are tab slots; the two tests below are false for any other id, whatever the
     * masks hold.
     */
    private static boolean isTabSlot(final int n) {
        return n == 0 || n == 3 || n == 5;
    }

    private static boolean isEnabled(final int n) {
        return isTabSlot(n) && (Game.bestTimeHard & bitFor2(n)) != 0x0;
    }

    private static boolean isVisibleSlot(final int n) {
        return isTabSlot(n) && (Game.activeMask & bitFor2(n)) != 0x0;
    }

    private static boolean isUnlocked(final int n) {
        return (Game.bestTimeEasy & bitFor2(n)) != 0x0;
    }

    /**
     * Sets the slot's bit in the unlocked mask; repeated calls have no further effect.
     */
    public static void unlock(final int n) {
        Game.bestTimeEasy |= bitFor2(n);
    }

    /**
     * Maps bossHp onto a bonus: 0 gives 0, 1 to 3 give 2, 4 and 5 give 4, above 5 gives 5; a
     * negative value also gives 2.
     */
    private static int getLevelBonus() {
        int n = 0;
        if (Game.bossHp != 0) {
            n = 2;
            if (Game.bossHp > 3) {
                n += 2;
            }
            if (Game.bossHp > 5) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Measures the cards of one list without drawing them and stores their
     * total height in bossMp.
     */
    private static void drawItemList(final int n, final int n2, final int n3) {
        // Lists start 16 pixels down plus the scroll offset.
        final int n4 = 16 + stateTicks;
        setClipRect(Game.screenGraphics, 0, 21, 176, 206);
        bossMp = 0;
        Unit unit = Unit.actorLists[n];
        int line_index = n4;
        if (Game.state == 1 && Game.activeMenu != null) {
            final int line_y = line_index;
            // Cards are only measured (b false) at x 80, so nothing is painted; bossMp sums every
            // card up to the first unit not of kind -16, not just two.
            line_index += drawUnitCard(Game.activeMenu, 80, n4, n, false, false);
            bossMp += line_index - line_y;
        }
        for (; unit != null; unit = unit.next) {
            if (unit.kind != -16) {
                break;
            }
            if (unit != Game.activeMenu) {
                final int line_y2 = line_index;
                line_index += drawUnitCard(unit, 80, line_index, n, false, false);
                bossMp += line_index - line_y2;
            }
        }
    }

    /**
     * Places and advances the HUD sprites; in screen state 3 it also draws
     * the label picked by the current event entry.
     */
    private static void refreshSprites() {
        for (int i = 0; i < 12; ++i) {
            // Compact mode leaves sprites 0, 1, 2 and 4 to 7 untouched.
            if (compactMode) {
                switch (i) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7: {
                        continue;
                    }
                }
            }
            final Sprite sprite = Game.sprites[i];
            if (sprite.node == null) {
                continue;
            }
            // Sprite 10 keeps its own position; the others are placed from animTable.
            if (i != 10) {
                Game.sprites[i].x = Game.animTable[i][1];
                Game.sprites[i].y = Game.animTable[i][2];
            }
            // Frame 0 by default; sprites 6 and 7 switch to frame 1 with pose 16, and sprites 1
            // and 2 get pose 0.
            Game.sprites[i].node.setFrame(0);
            if (i == 6 || i == 7) {
                Game.sprites[i].node.setFrame(1);
                Game.sprites[i].node.setPose(16);
            }
            else if (i == 2 || i == 1) {
                Game.sprites[i].node.setPose(0);
            }
            // Sprites 0 and 9 are placed but not advanced.
            if (i != 9 && i != 0) {
                Game.sprites[i].advance();
            }
            // Sits inside the loop, so the label is drawn once for each sprite that reaches this
            // point.
            if (Game.screenState2 == 3) {
                final int[] array = { 581, 580, 579, 578 };
                // Label slot n4: sprite 11 always uses 1, the others take
                // eventScript[listIndex][1] when it is 1 to 3, and 4 otherwise. Example: value 2
                // picks string 580, wrapped to 100 pixels and drawn at x 121, y 26 + 20 + 14 = 60.
                final int n4 = (i == 11) ? 1 : ((Game.eventScript[Game.listIndex][1] <= 0) ? 4 : ((Game.eventScript[Game.listIndex][1] > 3) ? 4 : Game.eventScript[Game.listIndex][1]));
                final int n5 = array[n4 - 1];
                String s;
                if (n5 == -1) {
                    s = "Error";
                }
                else if (n5 < -1) {
                    s = Game.stringTable[-n5];
                }
                else {
                    s = getCachedString(n5);
                }
                drawFormattedText(23, 4, wrapText(Game.widgets[23], s, 100), 121, 26 + (n4 - 1) * 20 + 14, 3);
            }
        }
    }

}
