/*
 * Keeps the canvas's soft-key state in static fields shared by all its methods. applyCodes stores
 * a left code and a right code and moves the button sprites those codes need. drawStatusCodes then
 * reads the same fields to draw a sprite or a text label in each bottom corner. flushPending hands
 * a queued state to requestState once, and only while the canvas is active.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable {

	private static int chunkCount;
	private static int animTick2;
	private static boolean busy;
	private static boolean altMode;
	private static int[] tileIndices;
	private static int nextState2;
	private static boolean hasPending;
	private static boolean active;
	private static boolean alerted;
	
	private static Image cursorImage2;
	public static Node[] widgets;
	public static Button[] buttons;
	
	public static int barMode;
	private static boolean deferredReset;
	public static String[] stringTable;
	public static Graphics screenGraphics = null;

	
	
	// Stores the two soft-key codes and positions the button sprites they need.
	private static void applyCodes(int animTick, int chunkCount, boolean busy) {
		// chunkCount fills the left slot and animTick the right slot in drawStatusCodes. Every
		// branch tests both slots, so one shared sprite serves either side; if the two slots name
		// codes that share a sprite, such as -2 and 2, the later branch sets its frame.
		Game.chunkCount = chunkCount;
		animTick2 = animTick;
		if (animTick2 == -2 || Game.chunkCount == -2) {
			buttons[19].setFrame(12, -1);
			buttons[19].x = 155;
			buttons[19].y = 195;
		}
		if (animTick2 == 2 || Game.chunkCount == 2) {
			buttons[19].setFrame(14, -1);
			buttons[19].x = 159;
			buttons[19].y = 187;
		}
		if (animTick2 == 0 || Game.chunkCount == 0) {
			buttons[46].setFrame(45, -1);
			buttons[46].x = 17;
			buttons[46].y = 187;
		}
		if (animTick2 == -3 || Game.chunkCount == -3) {
			buttons[19].setFrame(39, -1);
			buttons[19].x = 161;
			buttons[19].y = 2;
		}
		// Without altMode, code 5 becomes -1, which drawStatusCodes treats as an empty slot.
		if (animTick2 == 5 || Game.chunkCount == 5) {
			if (altMode) {
				buttons[21].setFrame(18, -1);
				buttons[21].x = 17;
				buttons[21].y = 187;
			} else {
				if (animTick2 == 5) {
					animTick2 = -1;
				}
				if (Game.chunkCount == 5) {
					Game.chunkCount = -1;
				}
			}
		}
		if (animTick2 == -4 || Game.chunkCount == -4) {
			buttons[21].setFrame(14, -1);
			buttons[21].x = 158;
			buttons[21].y = 187;
		}
		Game.busy = busy;
	}

	private static void drawStatusCodes() {
		if (widgets == null || widgets[24] == null) {
			return;
		}
		widgets[24].setStyle(4);
		if (chunkCount != -1) {
			if (chunkCount == -2 || chunkCount == 2 || chunkCount == -3) {
				buttons[19].draw();
			} else if (chunkCount == 5 || chunkCount == -4) {
				// The left slot draws codes 5 and -4 only when barMode is 3, while the right slot
				// always draws them.
				if (barMode == 3) {
					buttons[21].draw();
				}
			} else if (chunkCount == 0) {
				buttons[46].draw();
			} else {
				// Codes below -1 index stringTable by their negation, so -6 reads stringTable[6];
				// other codes go through getCachedString. Text sits at x 3 here and at x 173 for
				// the right slot.
				widgets[24].drawString(screenGraphics,
						chunkCount == -1 ? "Error" : (chunkCount < -1 ? stringTable[-chunkCount]
										: getCachedString(chunkCount)), 3, 203,
						36);
			}
		}
		if (animTick2 != -1) {
			if (animTick2 == -2 || animTick2 == 2 || animTick2 == -3) {
				if (!alerted) {
					buttons[19].draw();
				}
			} else if (animTick2 == 5 || animTick2 == -4) {
				buttons[21].draw();
			} else if (animTick2 == 0) {
				buttons[46].draw();
			} else {
				widgets[24].drawString(screenGraphics,
						animTick2 == -1 ? "Error"
								: (animTick2 < -1 ? stringTable[-animTick2]
										: getCachedString(animTick2)), 173,
						203, 40);
			}
		}
	}

	private static boolean flushPending() {
		// Unless a state is queued and the canvas is active, nothing is sent and the queue stays;
		// otherwise it is cleared after the request, so each queued state is sent once.
		if (!hasPending || !active) {
			return false;
		}
		requestState(nextState2);
		hasPending = false;
		nextState2 = -1;

		if (deferredReset) {
			deferredReset = false;
		}

		return true;
	}

}
