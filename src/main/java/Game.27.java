/*
 * Runs a set of screens on a 176×206 Canvas, each driven by one handler that takes a phase code: 0
 * enters, 1 updates, 2 paints, 3 leaves, and the game screen also takes 5. All screen state lives
 * in static fields, so a handler's enter phase must run before its update or paint phases read
 * that state. Screens leave either through requestState or by setting actionCode and nextState2.
 * Paint phases draw into screenGraphics, which starts null and must be set before any paint phase
 * runs. Text comes from numeric string ids, and frameDelta paces every timer and animation.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only the two list-menu handlers are instance methods. Every field is static, so all screens read
 * and change one shared copy of the state.
 */
public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable
{

    static  private int[][] collisionGrid ;
    static  private boolean enabledFlag ;
    static  private boolean visibleFlag ;
    static  private int activeId ;
    static  private int[] widths ;
    static  private int[] listItems ;
    static  private int nextState2 ;
    static  private String fontName ;
    /**
     * The list menus compare the low 28 bits of cooldowns[cursor] with fixed option ids, so cursor
     * must be a valid index into cooldowns.
     */
    static  private int[] cursorKeys ;
    static  private int[] listLengths ;
    static  private int[] slotIds ;
    static  private int[] counterIds ;
    static  private int[] frameCounts ;
    static  private int[] gridY ;
    static  private int[] activeIds ;
    /**
     * The mask 0xfffffff keeps the low 28 bits, so flags held in the top four bits never change
     * which option is matched.
     */
    static  private int[] cooldowns ;
    static  private int cursor ;
    static  private int actionCode ;
    static  private int gameMode ;
    static  private boolean actionPending ;
    /**
     * Set to 0 when the game screen is entered.
     */
    static  private int scrollOffset3 ;
    static  private boolean soundOn ;
    static  private boolean layoutDirty ;
    static  private boolean needsRedraw ;
    public static byte[] saveData ;
    static  private byte[] activeFlagBits ;
    static  private Unit[] itemList ;
    static  private int pageIndex ;
    static  private int lineHeight ;
    public static int lastKey ;
    /**
     * Holds 1000 shorts, the same count the intro screen copies in from Node.textBuffer.
     */
    static  private short[] actionQueue ;
    static  private Unit keyHandler ;
    public static Unit selectedItem ;
    public static String helpText ;
    public static  boolean canRepaint ;
    static  private String[][] buttonLabels ;
    static  private boolean hasItemsLeft ;
    static  private boolean hasItemsRight ;
    static  private String statusText ;
    static  private int screenState2 ;
    static  private int prevScreen ;
    static  private Unit activeHud ;
    static  private int lastOp ;
    static  private int listIndex ;
    /**
     * Counts down by frameDelta while lastOp is 4 or 8; the step ends once it is no longer
     * positive.
     */
    static  private int transitionTime ;
    static  private int cameraX ;
    static  private int cameraX2 ;
    static  private int cameraX3 ;
    static  private int activeSprite ;
    /**
     * Holds a string id drawn between two markers under the game-screen title, or -1 for none.
     */
    static  private int cameraX4 ;
    /**
     * Holds a string id for the message band at y 162, or -1 for none.
     */
    static  private int bottomMessageId ;
    /**
     * Holds the animTable row being stepped while lastOp is 6, or -1 when no row is being stepped.
     */
    static  private int activeAnim ;
    static  private int altListIndex ;
    static  private int buttonY ;
    /**
     * Each row keeps current values in columns 1 and 2, targets in columns 3 and 4, and signed
     * speeds in columns 5 and 6.
     */
    static  private int[][] animTable ;
    static  private Sprite[] sprites ;
    /**
     * Holds one int array per script entry. Column 0 gives the entry's type, and listIndex only
     * stops on type 10 entries.
     */
    static  private int[][] eventScript ;
    static int[][] mapData ;
    static  private Image cursorImage2 ;
    static  private boolean isFlashing ;
    static  private int pageCount3 ;
    static  private int pageIndex2 ;
    static  private int lineSpan ;
    static  private Image[] icons ;
    public static Node[] widgets ;
    public static Node[] buttonPanels ;
    public static Node[] backgroundPanels ;
    public static Node[] cursorSprites ;
    static  private boolean compactMode ;
    static  private int menuRow ;
    static  private int actionSubstate ;
    static  private boolean flashActive ;
    static  private int dragX ;
    static  private int dragY ;
    public static Sprite[] buttons ;
    public static int menuState ;
    public static String[] stringTable ;
    public static int activeTab ;
    static  private boolean confirmed ;
    static  private int state ;
    /**
     * Stays null until assigned, so no paint phase can run before that.
     */
    public static Graphics screenGraphics = null ;
    static  private boolean dirtyFlag ;
    static int frameDelta ;

    // i1: 0 = enter, 1 = update, 2 = paint, 3 = leave
    private static void handleIntroState(int i1)
    {
        int i;
        Node node;
        if(i1 == 0)
        {
            // State 2 shows the opening text page. State 3 shows the paged screen whose frame is
            // picked from dragX and dragY.
            state = 2;
            // widgets[27] is created while the archive opened here is still open, and the stream
            // is released right after.
            openArchive("/5");
            widgets[27] = createWidget(13, 1, true, true);
            releaseStream();
            Sprite.clearAll();
            changeTrack(11, false);
            applyCodes(-1, -1, false);
            // Both arrows sit at x 88, the middle of the 176-pixel width. Button 44 is at the top
            // (y 71) and button 43 is at the bottom (y 181).
            buttons[44].posX = 88;
            buttons[44].posY = 71;
            buttons[43].posX = 88;
            buttons[43].posY = 181;
        }
        if(i1 == 3)
        {
            Sprite.clearAll();
            changeTrack(17, false);
        }
        if(i1 == 1)
        {
            switch(state)
            {
            // Either key 5 or key 11 moves the page from state 2 to state 3.
            case 2: // '\002'
                if(isKeyJustPressed(5) || isKeyJustPressed(11))
                    state = 3;
                break;

            case 3: // '\003'
                if(isKeyJustPressed(5) || isKeyJustPressed(11))
                {
                    confirmed = true;
                    requestState(15);
                }
                // Paging stops at 0 and at pageCount3 - 1. pageCount3 is worked out in the paint
                // phase, so this check uses the count from the last frame drawn.
                if((isKeyJustReleased(1) || isKeyJustReleased(8)) && pageIndex2 > 0)
                    pageIndex2--;
                if((isKeyJustReleased(2) || isKeyJustReleased(14)) && pageIndex2 < pageCount3 - 1)
                    pageIndex2++;
                // Both arrows are advanced every update, even when only one is drawn.
                buttons[43].advance(frameDelta);
                buttons[44].advance(frameDelta);
                break;
            }
        }
        if(i1 == 2)
        {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 176, 206);
            switch(state)
            {
            default:
                break;

            case 2: // '\002'
                cursorSprites[1].draw(screenGraphics, 0, 126, 206, 0, 0, 0);
                widgets[23].setStyle(0);
                layoutText(widgets[23], getCachedString(8293), 132, 54);
                // Any exception from the copy is caught, so drawing goes on with whatever
                // actionQueue already held.
                try
                {
                    copyArray(Node.textBuffer, 0, actionQueue, 0, 1000);
                }
                catch(Exception exception)
                {
                    new StringBuffer().append("TextWrap: ").append(exception.toString());
                }
                node = widgets[23];
                // The text is wrapped to width 75 and its markers are expanded before it is set on
                // widgets[23].
                widgets[23].setText(expandMarkers(node, wrapText(widgets[23], getCachedString(8293), 75)), null);
                int rowPos = layoutItemRow(1, Node.nodeCount + 15, 68, 0, 3, false, true);
                // The text is drawn shifted by pageIndex * lineHeight, so pageIndex picks which
                // rows show.
                drawFormattedText(widgets[23], screenGraphics, getCachedString(8293), actionQueue, rowPos, 76, pageIndex * lineHeight, lineHeight, 20, -1, false);
                break;

            case 3: // '\003'
                screenGraphics.setColor(0xffffff);
                fillRect(screenGraphics, 1, 1, 174, 192);
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 2, 2, 172, 190);
                // The signs and sizes of dragX and dragY pick a frame. For dragX=-5, dragY=3,
                // -dragX >= dragY gives 4. For dragX=-2, dragY=-6, 2 >= 6 is false, which gives 7.
                // For dragX=3, dragY=-5, 3 >= 5 is false, which gives 0. Any other case with dragX
                // >= 0 gives 1.
                int j1 = 0;
                if(dragX >= 0)
                {
                    if(dragY >= 0)
                    {
                        if(dragX >= dragY)
                            j1 = 1;
                        else
                            j1 = 1;
                    } else
                    if(dragX >= -dragY)
                        j1 = 1;
                    else
                        j1 = 0;
                } else
                if(dragY >= 0)
                {
                    if(-dragX >= dragY)
                        j1 = 4;
                    else
                        j1 = 6;
                } else
                if(-dragX >= -dragY)
                    j1 = 5;
                else
                    j1 = 7;
                // The title id is 8294 + j1 and the body id is 8302 + j1. Both are above -1, so
                // the lookup always takes the getCachedString branch.
                i = j1 + 8294;
                String s1 = i != -1 ? (i >= -1 ? getCachedString(i) : stringTable[-i]) : "Error";
                int j3 = j1 + 8302;
                String s2 = j3 != -1 ? (j3 >= -1 ? getCachedString(j3) : stringTable[-j3]) : "Error";
                widgets[27].draw(screenGraphics, j1, 12, 10, 0, 0, 0);
                drawFontText(23, 4, wrapText(widgets[23], s1, 94), 74, 4, 20);
                s2 = wrapText(widgets[23], s2, 168);
                // Each arrow is prepared only when more pages lie in its direction.
                if(pageIndex2 < pageCount3 - 1)
                {
                    buttons[43].setFrame(43, -1);
                    buttons[43].prepare();
                }
                if(pageIndex2 > 0)
                {
                    buttons[44].setFrame(44, -1);
                    buttons[44].prepare();
                }
                lineSpan = widgets[23].getRowHeight() + widgets[23].getRowGap();
                // One page is eight rows. For lineSpan 12 the clip is 95 pixels high and starts at
                // y 91.
                int k3 = (lineSpan << 3) - 1;
                setClipRect(screenGraphics, 2, 91, 174, k3);
                // Moving the text up by eight lines per page lets the fixed clip window show only
                // the current page.
                drawFontText(23, 5, s2, 4, 91 - (lineSpan << 3) * pageIndex2, 20);
                int l1 = lineSpan;
                int l3 = Node.nodeCount;
                // pages of eight rows, rounded up
                pageCount3 = l3 / l1 % 8 > 0 ? l3 / l1 / 8 + 1 : l3 / l1 / 8;
                // The full-screen clip is restored so later drawing is not cut to the text window.
                setClipRect(screenGraphics, 0, 0, 176, 206);
                break;
            }
            // Bit 512 of the millisecond clock flips every 512 ms, so this prompt blinks on and
            // off.
            if((System.currentTimeMillis() & 512L) != 0L)
                drawFontText(23, 4, getCachedString(439), 89, 206, 33);
        }
    }

    /**
     * Runs the game screen. lastOp picks what the update phase waits on, and screenState2 picks
     * the paint layout. listIndex walks the type 10 entries of eventScript as the forward and back
     * keys are pressed.
     */
    private static void handleGameState(int i1)
    {
        if(i1 == 0)
        {
            applyCodes(-4, -3, false);
            buttons[41].setFrame(40, -1);
            buttons[41].posX = 6;
            buttons[41].posY = 2;
            // All 12 slots are filled here. The update loop reads sprites[j3].image on every slot,
            // so an empty slot would throw.
            sprites = new Sprite[12];
            sprites[9] = new Sprite(widgets[13], 0, 0);
            sprites[1] = new Sprite(backgroundPanels[0], 0, 0);
            sprites[2] = new Sprite(backgroundPanels[1], 0, 0);
            sprites[0] = new Sprite(widgets[13], 0, 0);
            sprites[3] = new Sprite(widgets[11], 0, 0);
            sprites[4] = new Sprite(widgets[11], 0, 0);
            sprites[5] = new Sprite(buttonPanels[6], 0, 0);
            sprites[6] = new Sprite(backgroundPanels[1], 0, 0);
            sprites[7] = new Sprite(backgroundPanels[1], 0, 0);
            sprites[8] = new Sprite(widgets[13], 0, 0);
            sprites[10] = new Sprite(widgets[8], 0, 0);
            sprites[11] = new Sprite(widgets[8], 0, 0);
            animTable = new int[12][7];
            transitionTime = 0;
            cameraX4 = -1;
            bottomMessageId = -1;
            // Compact mode starts on layout 6 with listIndex -1. Otherwise it starts on layout 1
            // with listIndex 0.
            screenState2 = compactMode ? 6 : 1;
            actionQueue = new short[1000];
            activeAnim = -1;
            prevScreen = 0;
            listIndex = compactMode ? -1 : 0;
            activeSprite = -1;
            hasItemsLeft = false;
            hasItemsRight = true;
            // activeHud is built here with 17 attributes, a fresh group id from Unit.allocateId
            // and kind -16.
            activeHud = new Unit();
            activeHud.attributes = new int[17];
            activeHud.attributes[0] = 8;
            activeHud.attributes[3] = 8494;
            activeHud.attributes[2] = 8495;
            activeHud.attributes[1] = -1;
            activeHud.attributes[4] = -1;
            activeHud.attributes[5] = -1;
            activeHud.attributes[6] = -1;
            activeHud.attributes[7] = -1;
            activeHud.attributes[8] = -1;
            activeHud.attributes[9] = 0;
            activeHud.attributes[10] = -1;
            activeHud.attributes[11] = -1;
            activeHud.attributes[12] = -1;
            activeHud.attributes[13] = -1;
            activeHud.attributes[14] = 0;
            activeHud.attributes[15] = 0;
            activeHud.groupId = Unit.allocateId();
            activeHud.kind = -16;
            if(compactMode)
            {
                activeTab = -3;
                buttons[19].setFrame(41, -1);
            }
            scrollOffset3 = 0;
            resetCursor();
        }
        if(i1 == 3)
        {
            // The sprites are released on leave, so the update phase must not run again until the
            // enter phase rebuilds them.
            for(int i3 = 0; i3 < sprites.length; i3++)
                sprites[i3] = null;

            // In compact mode, leaving calls changeScreen only when menuState is 1. Otherwise,
            // leaving resets and then processes the slots.
            if(compactMode && menuState == 1)
                changeScreen(menuState);
            else
            if(!compactMode)
            {
                resetSlots();
                processSlots();
            }
        }
        if(i1 == 1)
        {
            // i becomes 1 once the current lastOp step is done, and the cursor is then reset.
            // Cases 4 and 8 wait on transitionTime, case 6 waits on the animation, case 13 is done
            // at once, case 15 never finishes, and any other value is done at once.
            int i = 0;
            switch(lastOp)
            {
            default:
                i = 1;
                break;

            case 4: // '\004'
                if(transitionTime > 0)
                    transitionTime -= frameDelta;
                else
                    i = 1;
                break;

            case 6: // '\006'
                if(activeAnim == -1)
                {
                    i = 1;
                } else
                {
                    // The row stops, and activeAnim is cleared, only when both current values
                    // equal their targets.
                    if(animTable[activeAnim][3] == animTable[activeAnim][1] && animTable[activeAnim][4] == animTable[activeAnim][2])
                    {
                        activeAnim = -1;
                        i = 1;
                        break;
                    }
                    boolean flag5 = animTable[activeAnim][3] > animTable[activeAnim][1];
                    boolean flag7 = animTable[activeAnim][4] > animTable[activeAnim][2];
                    // The step is speed / 100 * frameDelta >> 10. For speed 5000 and frameDelta 64
                    // that is 50 * 64 = 3200, and 3200 >> 10 = 3. A step of 0 becomes a one-unit
                    // nudge toward the target.
                    int i7 = animTable[activeAnim][5] / 100 * frameDelta >> 10;
                    if(i7 == 0)
                        if(animTable[activeAnim][3] > animTable[activeAnim][1])
                            i7 = 1;
                        else
                        if(animTable[activeAnim][3] < animTable[activeAnim][1])
                            i7 = -1;
                    // A nonzero step is added with the speed's sign, so the speed must point
                    // toward the target for the value to get there.
                    animTable[activeAnim][1] += i7;
                    // An overshoot snaps column 1 to its target and clears its speed. Later frames
                    // then move by one-unit nudges.
                    if(flag5 && animTable[activeAnim][3] < animTable[activeAnim][1] || !flag5 && animTable[activeAnim][3] > animTable[activeAnim][1])
                    {
                        animTable[activeAnim][1] = animTable[activeAnim][3];
                        animTable[activeAnim][5] = 0;
                    }
                    // Column 2 is stepped with speed column 6 toward column 4, and the test below
                    // snaps it to column 4 and clears column 6.
                    int j7 = animTable[activeAnim][6] / 100 * frameDelta >> 10;
                    if(j7 == 0)
                        if(animTable[activeAnim][4] > animTable[activeAnim][2])
                            j7 = 1;
                        else
                        if(animTable[activeAnim][4] < animTable[activeAnim][2])
                            j7 = -1;
                    animTable[activeAnim][2] += j7;
                    if(flag7 && animTable[activeAnim][4] < animTable[activeAnim][2] || !flag7 && animTable[activeAnim][4] > animTable[activeAnim][2])
                    {
                        animTable[activeAnim][2] = animTable[activeAnim][4];
                        animTable[activeAnim][6] = 0;
                    }
                }
                break;

            case 8: // '\b'
                if(transitionTime > 0)
                    transitionTime -= frameDelta;
                else
                    i = 1;
                break;

            case 13: // '\r'
                i = 1;
                break;

            case 15: // '\017'
                break;
            }
            if(i != 0)
                resetCursor();
            for(int j3 = 0; j3 < 12; j3++)
                if(sprites[j3].image != null)
                    sprites[j3].advance(frameDelta);

            // A result of -3 steps forward through the script and -4 leaves the screen. Compact
            // mode goes to state 12. Otherwise, state 38 is chosen when isFlashing is set and
            // state 8 when it is not.
            int j = handleKeys();
            if(j == -3)
            {
                playTrackIndex(0, 19, false);
                // In compact mode the list is re-entered at buttonY, with layout 5.
                if(compactMode && listIndex == -1)
                {
                    listIndex = buttonY;
                    screenState2 = 5;
                } else
                {
                    // next entry of type 10 in the script, -2 if none
                    label0:
                    {
                        // The search includes the current entry. With types [3,10,5,10], listIndex
                        // 2 moves to 3, and listIndex 3 stays at 3.
                        int k3;
                        if((k3 = listIndex) >= 0 && k3 < eventScript.length)
                            do
                            {
                                if(eventScript[k3][0] == 10)
                                {
                                    listIndex = k3;
                                    break label0;
                                }
                                k3++;
                            } while(k3 < eventScript.length);
                        listIndex = -2;
                    }
                    // Running off the end sends compact mode back to layout 6 with listIndex -1,
                    // and wraps the normal mode to 0.
                    if(compactMode)
                    {
                        if(listIndex == -2)
                        {
                            listIndex = -1;
                            screenState2 = 6;
                        }
                    } else
                    if(listIndex == -2)
                        listIndex = 0;
                }
                resetCursor();
                activeTab = -1;
            } else
            if(j == -4)
                if(compactMode)
                    requestState(12);
                else
                if(isFlashing)
                    requestState(38);
                else
                    requestState(8);
            // Keys 10 and 3 drive button 41's frames. Releasing either one triggers the backward
            // step below.
            if((isKeyHeld(10) || isKeyHeld(3)) && buttons[41].animId != 42)
                buttons[41].setFrame(42, -1);
            if(!isKeyJustReleased(10) && !isKeyJustReleased(3))
            {
                if(!isKeyHeld(10) && !isKeyHeld(3))
                    buttons[41].setFrame(40, -1);
            } else
            {
                playTrackIndex(0, 38, false);
                sequence(80);
                playTrackIndex(0, 19, false);
                // In compact mode the backward step re-enters at altListIndex, with layout 5.
                if(compactMode && listIndex == -1)
                {
                    listIndex = altListIndex;
                    screenState2 = 5;
                    resetCursor();
                } else
                {
                    // second entry of type 10 going backwards, -2 if none
                    label1:
                    {
                        int l3;
                        if((l3 = listIndex) < 0)
                            listIndex = -2;
                        else
                        {
                            // An index past the end is clamped to the last entry. The first type
                            // 10 found, which may be the current entry, is skipped. With types
                            // [10,3,10,5], listIndex 3 passes 2 and lands on 0.
                            if(l3 >= eventScript.length)
                                l3 = eventScript.length - 1;
                            int j6 = 0;
                            do
                            {
                                if(eventScript[l3][0] == 10)
                                {
                                    if(j6 != 0)
                                    {
                                        listIndex = l3;
                                        break label1;
                                    }
                                    j6 = 1;
                                }
                            } while(--l3 >= 0);
                            listIndex = -2;
                        }
                    }
                    // In compact mode, any result below buttonY (which includes -2) returns to
                    // layout 6. The normal mode falls back to altListIndex.
                    if(compactMode)
                    {
                        if(listIndex < buttonY)
                        {
                            listIndex = -1;
                            screenState2 = 6;
                        }
                    } else
                    if(listIndex == -2)
                        listIndex = altListIndex;
                    resetCursor();
                }
            }
            buttons[19].advance(frameDelta);
            buttons[21].advance(frameDelta);
            buttons[41].advance(frameDelta);
        }
        if(i1 == 2)
        {
            // Layouts 1 and 5 share one drawing path, and layout 5 adds a panel with a two-pixel
            // white border.
            switch(screenState2)
            {
            case 1: // '\001'
            case 5: // '\005'
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, 176, 206);
                if(screenState2 == 5)
                {
                    screenGraphics.setColor(0xffffff);
                    fillRect(screenGraphics, 50, 100, 76, 36);
                    screenGraphics.setColor(0);
                    fillRect(screenGraphics, 52, 102, 72, 32);
                }
                drawFontText(25, 0, getCachedString(69), 88, 7, 3);
                if(cameraX4 != -1)
                    drawFontText(23, 4, (new StringBuffer()).append("\\^").append(cameraX4 != -1 ? (cameraX4 >= -1 ? getCachedString(cameraX4) : stringTable[-cameraX4]) : "Error").append("\\^").toString(), 88, 17, 3);
                if(bottomMessageId != -1)
                    drawFontText(23, 4, wrapText(widgets[23], bottomMessageId != -1 ? (bottomMessageId >= -1 ? getCachedString(bottomMessageId) : stringTable[-bottomMessageId]) : "Error", 147), 88, 162, 17);
                renderOverlay();
                // Effect 8 draws over the layout. Effect 13 fills the whole screen white, hiding
                // everything drawn before it.
                switch(lastOp)
                {
                case 8: // '\b'
                    drawEffect(cameraX, cameraX2, cameraX3, false, false, 0, 1, false);
                    break;

                case 13: // '\r'
                    screenGraphics.setColor(0xffffff);
                    fillRect(screenGraphics, 0, 0, 176, 206);
                    break;
                }
                break;

            case 2: // '\002'
                // Layout 2 redraws only when flashActive or dirtyFlag is set.
                if(flashActive || dirtyFlag)
                {
                    screenGraphics.setColor(0);
                    fillRect(screenGraphics, 0, 0, 176, 206);
                    drawFontText(25, 0, getCachedString(69), 88, 7, 3);
                    if(cameraX4 != -1)
                        drawFontText(23, 4, (new StringBuffer()).append("\\^").append(cameraX4 != -1 ? (cameraX4 >= -1 ? getCachedString(cameraX4) : stringTable[-cameraX4]) : "Error").append("\\^").toString(), 88, 17, 3);
                    if(bottomMessageId != -1)
                        drawFontText(23, 4, wrapText(widgets[23], bottomMessageId != -1 ? (bottomMessageId >= -1 ? getCachedString(bottomMessageId) : stringTable[-bottomMessageId]) : "Error", 147), 88, 162, 17);
                    // Two columns of 13 rows show ids 8457 to 8482. The x position starts at -3
                    // and grows by 87 per column, and y starts at 20 and grows by 11 per row.
                    // Entries 24 and 25 are moved 5 pixels left. For example, column 1, row 11 is
                    // entry 24, id 8481, drawn at x 79, y 141.
                    int j1 = -3;
                    int j2 = 20;
                    for(int i2 = 0; i2 < 2; i2++)
                    {
                        for(int l2 = 0; l2 < 13; l2++)
                        {
                            if(i2 * 13 + l2 < 26)
                            {
                                if(i2 * 13 + l2 == 25)
                                {
                                    int i4;
                                    drawFontText(23, 4, (i4 = 8457 + i2 * 13 + l2) != -1 ? (i4 >= -1 ? getCachedString(i4) : stringTable[-i4]) : "Error", j1 - 5, j2, 20);
                                } else
                                if(i2 * 13 + l2 == 24)
                                {
                                    int j4;
                                    drawFontText(23, 4, (j4 = 8457 + i2 * 13 + l2) != -1 ? (j4 >= -1 ? getCachedString(j4) : stringTable[-j4]) : "Error", j1 - 5, j2, 20);
                                } else
                                {
                                    int k4;
                                    drawFontText(23, 4, (k4 = 8457 + i2 * 13 + l2) != -1 ? (k4 >= -1 ? getCachedString(k4) : stringTable[-k4]) : "Error", j1, j2, 20);
                                }
                            }
                            j2 += 11;
                        }

                        j2 = 20;
                        j1 += 87;
                    }
                }
                break;

            case 3: // '\003'
                drawTitleScreen(getCachedString(577));
                drawOptions(null, getCachedString(585), true);
                drawStatsPanel(true, 0, false, false);
                drawSlots(true);
                // The band from y 162 to the bottom is cleared so the message never draws over the
                // panels.
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 162, 176, 44);
                if(bottomMessageId != -1)
                    drawFontText(23, 4, wrapText(widgets[23], bottomMessageId != -1 ? (bottomMessageId >= -1 ? getCachedString(bottomMessageId) : stringTable[-bottomMessageId]) : "Error", 147), 88, 162, 17);
                renderOverlay();
                break;

            case 4: // '\004'
                drawTitleScreen(getCachedString(581));
                drawOptions(getCachedString(584), getCachedString(585), true);
                drawStatsPanel(false, 0, false, false);
                drawHeader(true);
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 162, 176, 44);
                if(bottomMessageId != -1)
                    drawFontText(23, 4, wrapText(widgets[23], bottomMessageId != -1 ? (bottomMessageId >= -1 ? getCachedString(bottomMessageId) : stringTable[-bottomMessageId]) : "Error", 147), 88, 162, 17);
                renderOverlay();
                break;

            case 6: // '\006'
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, 176, 206);
                drawFontText(25, 0, getCachedString(69), 88, 7, 3);
                // l1 keeps a running row total, and it grows before each string's y is worked out.
                // With row height 10 and two rows per string, the strings are at y 37 and then 66.
                // Ids step by 2, from 8485 to 8493.
                int l1 = 0;
                for(int k2 = 0; k2 < 5; k2++)
                {
                    int k5 = 8485 + (k2 << 1);
                    String s3 = wrapText(widgets[23], k5 != -1 ? (k5 >= -1 ? getCachedString(k5) : stringTable[-k5]) : "Error", 147);
                    l1 += Node.nodeCount / widgets[23].getRowHeight();
                    int j5 = 11 + k2 * 3 + (widgets[23].getRowHeight() + 3) * l1;
                    drawFontText(23, 4, s3, 24, j5, 20);
                }

                break;

            default:
                break;
            }
            // Button 41 is prepared on every paint, whichever layout is shown.
            buttons[41].prepare();
        }
        if(i1 == 5)
            Sprite.clearAll();
    }

    private void handleTitleScreen(int i1)
    {
        if(i1 == 0)
        {
            applyCodes(-1, 0, false);
            setupList(-1, counterIds, 6);
            // The cursor opens on row 0 when sound is on and on row 1 when it is off.
            cursor = !soundOn ? 1 : 0;
            flashActive = true;
            menuRow = 1;
            actionSubstate = 0;
        }
        if(i1 == 1)
        {
            updateSelection();
            int key = findJustReleasedKey();
            // Confirming through actionPending or key 18, 5 or 11 always leads to state 5. Options
            // 6 and 7 set soundOn and save first, and any other option only moves on.
            if(actionPending || key == 18 || key == 5 || key == 11)
            {
                actionPending = false;
                if((cooldowns[cursor] & 0xfffffff) == 6)
                {
                    soundOn = true;
                    saveGameState();
                    playTrackIndex(0, 39, false);
                } else
                if((cooldowns[cursor] & 0xfffffff) == 7)
                {
                    soundOn = false;
                    saveGameState();
                }
                requestState(5);
            }
            updateTransition(true);
        }
        if(i1 == 2)
        {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 176, 206);
            // The icon and the full-screen cover are drawn every frame. The text panel below is
            // drawn only when redraw is needed.
            drawImageSafe(screenGraphics, icons[0], 88, 103, 3, true);
            fillBuffer(0x9f000000);
            fillRectClipped(screenGraphics, 0, 0, 176, 206);
            if(flashActive || dirtyFlag)
            {
                renderFrame(88, 103);
                widgets[25].setStyle(1);
                String s = widgets[25].wrapLines(getCachedString(28), 180);
                widgets[25].drawText(screenGraphics, s, 88, 79, 3, 0, s.length());
                widgets[25].setStyle(0);
                int j = 103 + getBaseHeight();
                int i2 = getGapHeight();
                // The clip is 240 pixels wide, starting at x -32, so only its y range and
                // gapHeight height limit the list rows.
                setClipRect(screenGraphics, -32, j, 240, i2);
                drawItemList(88, 103 + getTotalHeight(), 3, 1, 0, 32);
                setClipRect(screenGraphics, 0, 0, 176, 206);
                // Clearing flashActive means that, after the first frame, the panel is redrawn
                // only when dirtyFlag is set.
                flashActive = false;
            }
            drawStatusCodes();
        }
    }

    private void handleMenuScreen(int i1)
    {
        if(i1 == 0)
        {
            // The list uses frameCounts, and keys 87 and 104 are removed on enter.
            setupList(2, frameCounts, 6);
            removeKey(87, true);
            removeKey(104, true);
            applyCodes(2, 0, false);
            menuRow = 1;
            actionSubstate = 0;
            flashActive = true;
        }
        // On leave, the cursor is kept in gridY[2].
        if(i1 == 3)
            gridY[2] = cursor;
        if(i1 == 1)
        {
            updateSelection();
            int key = findJustReleasedKey();
            if(actionPending || key == 18 || key == 5 || key == 11)
            {
                // Option 69 goes to state 40. Options 29 and 88 set actionCode 4 toward state 13,
                // with gameMode 1 or 2. Options 69 and 29 turn compactMode on, while option 88
                // turns it off.
                if((cooldowns[cursor] & 0xfffffff) == 69)
                {
                    playTrackIndex(0, 39, false);
                    requestState(40);
                    compactMode = true;
                } else
                if((cooldowns[cursor] & 0xfffffff) == 29)
                {
                    playTrackIndex(0, 39, false);
                    actionCode = 4;
                    nextState2 = 13;
                    gameMode = 1;
                    compactMode = true;
                } else
                if((cooldowns[cursor] & 0xfffffff) == 88)
                {
                    playTrackIndex(0, 39, false);
                    actionCode = 4;
                    nextState2 = 13;
                    gameMode = 2;
                    compactMode = false;
                }
            } else
            if(handleKeys() == 2 || key == 19)
            {
                playTrackIndex(0, 38, false);
                actionCode = 4;
                nextState2 = 11;
            }
            updateTransition(true);
        }
        if(i1 == 2 && (flashActive || dirtyFlag))
        {
            canRepaint = true;
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 176, 206);
            widgets[25].setStyle(1);
            widgets[25].drawLabel(screenGraphics, getCachedString(68).toUpperCase(), 88, 21, 3);
            widgets[25].setStyle(0);
            int j = 103 + getBaseHeight();
            int i2 = getGapHeight();
            setClipRect(screenGraphics, -32, j, 240, i2);
            // The clip matches the title screen's, but here the list starts at y 103 without
            // adding getTotalHeight.
            drawItemList(88, 103, 3, 1, 0, 32);
            setClipRect(screenGraphics, 0, 0, 176, 206);
            flashActive = false;
        }
    }
}
