/*
 * A full-screen Canvas game object whose static state is shared by drawing and sound helpers. The
 * drawing helpers all paint through screenGraphics, so it must be set before any of them runs.
 * drawRotatedFrame rotates a ten-point outline and paints everything outside it. layoutItemRow
 * builds a row from three kinds of widget 14 frames. drawInputLine lays out the typed text with a
 * blinking cursor in widget 23. Sound requests pass a per-track enable table (tileBlocked) and a
 * priority check before restarting channel 0. Vibration is rate-limited against the cached
 * currentTimeMillis.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable {

	private static int[][] tileMap;
	private static int[] tileIndices;
	private static String statusText;
	private static int[] xCoords;
	private static int[] yCoords;
	private static String messageText;
	private static int[] colorOffsets;
	private static boolean soundOn2;
	private static boolean hasB;
	private static int activeSlot;
	private static boolean[] tileBlocked;
	public static boolean isSoundOn;
	private static boolean compactLayout;
	public static byte[] dataBytes;
	private static byte[] codeBuffer;
	private static boolean canSkip;
	public static boolean canRepaint;
	private static boolean[][] cellFlags;
	private static boolean cursorHidden;
	private static byte[] blockMap;
	public static String inputBuffer;
	private static int cursorCharCode;
	public static Node[] widgets;
	private static int dialogTimer;
	public static Graphics screenGraphics = null;
	private static long currentTimeMillis;
	private static Display display;
	static final int cellSize = 1 << 8;
	private static int boardSize;
	private static long nextVibrateTime;

	/**
	 * Covers the same 176 by 206 area whose bounds drawRotatedFrame also assumes.
	 */
	private static void clearScreen() {
		screenGraphics.setColor(0);
		fillRect(screenGraphics, 0, 0, 176, 206);
	}

	/**
	 * Builds a ten-vertex outline from colorOffsets, scaled and rotated about the point (88, 103).
	 * It then paints every pixel outside that outline in color: triangles fill the corners between
	 * the outline and its bounding box, and rectangles fill the rest of the screen.
	 */
	private static void drawRotatedFrame(int scale, int angle, int reservedX, int reservedY, int color) {
		int[] polyVerts = Node.getIntBuffer((int[]) null);
		int sinA = lookupSin(angle);
		// The second rotation factor reads the same lookup at boardSize minus angle, and the pair
		// is combined as a 2D rotation below.
		int cosA = lookupSin(boardSize - angle);
		// Scale and rotate the ten outline vertices around the screen centre.
		for (int idx = 0; idx < 10; idx++) {
			int vx = fixedMul(colorOffsets[idx << 1], scale);
			int vy = fixedMul(colorOffsets[(idx << 1) + 1], scale);
			int rotX = fixedMul(vx, sinA) - fixedMul(vy, cosA);
			// Adds half of cellSize before the shift right by 8, then offsets by 88 and 103, which
			// are half the screen width and height.
			polyVerts[idx << 1] = ((rotX + (cellSize >> 1)) >> 8) + 88;
			int rotY = fixedMul(vx, cosA) + fixedMul(vy, sinA);
			polyVerts[(idx << 1) + 1] = ((rotY + (cellSize >> 1)) >> 8) + 103;
		}
		// Copies vertex 0 into slots 20 and 21, so reads at an index plus 2 or plus 3 from the
		// last vertex wrap to the first; the buffer must hold at least 22 ints.
		polyVerts[20] = polyVerts[0];
		polyVerts[21] = polyVerts[1];

		// Indices of the leftmost, topmost, rightmost and bottommost vertices.
		int[] thl = { 0, 0, 0, 0, 0 };
		// Only vertices 0, 2, 4, 6 and 8 are compared, and each extreme is stored as the array
		// offset of its x value (vertex 4 is stored as 8).
		for (int pass2 = 2; pass2 < 10; pass2 += 2) {
			if (polyVerts[pass2 << 1] < polyVerts[thl[0]])
				thl[0] = pass2 << 1;
			if (polyVerts[pass2 << 1] > polyVerts[thl[2]])
				thl[2] = pass2 << 1;
			if (polyVerts[(pass2 << 1) + 1] < polyVerts[thl[1] + 1])
				thl[1] = pass2 << 1;
			if (polyVerts[(pass2 << 1) + 1] > polyVerts[thl[3] + 1])
				thl[3] = pass2 << 1;
		}
		// Fill the corners between the polygon and its bounding box.
		screenGraphics.setColor(color);
		int[][] borderPts = {
			{ thl[0], thl[1] },
			{ thl[2], thl[1] },
			{ thl[2], thl[3] },
			{ thl[0], thl[3] }
		};
		// Repeating the leftmost extreme closes the cycle, so the fourth pass runs from the bottom
		// extreme back to the left one.
		thl[4] = thl[0];
		for (int pass2 = 0; pass2 < 4; pass2++) {
			// Offset plus 4 is the next sampled vertex, wrapping at 20; for example, an extreme at
			// 16 gives vIdx 0. If that vertex is already the next extreme, two triangles fill the
			// corner; otherwise the vertex in between splits it into four.
			int vIdx = (thl[pass2] + 4) % 20;
			if (vIdx == thl[pass2 + 1]) {
				// The box corner takes its x from one extreme and its y from the other, as paired
				// in borderPts.
				fillTriangle(polyVerts[borderPts[pass2][0]], polyVerts[borderPts[pass2][1] + 1], polyVerts[thl[pass2]],
						polyVerts[thl[pass2] + 1], polyVerts[thl[pass2 + 1]], polyVerts[thl[pass2 + 1] + 1]);
				fillTriangle(polyVerts[thl[pass2] + 2], polyVerts[thl[pass2] + 2 + 1], polyVerts[thl[pass2]],
						polyVerts[thl[pass2] + 1], polyVerts[thl[pass2 + 1]], polyVerts[thl[pass2 + 1] + 1]);
				continue;
			}
			fillTriangle(polyVerts[borderPts[pass2][0]], polyVerts[borderPts[pass2][1] + 1], polyVerts[thl[pass2]],
					polyVerts[thl[pass2] + 1], polyVerts[vIdx], polyVerts[vIdx + 1]);
			fillTriangle(polyVerts[thl[pass2] + 2], polyVerts[thl[pass2] + 2 + 1], polyVerts[thl[pass2]],
					polyVerts[thl[pass2] + 1], polyVerts[vIdx], polyVerts[vIdx + 1]);

			fillTriangle(polyVerts[borderPts[pass2][0]], polyVerts[borderPts[pass2][1] + 1], polyVerts[thl[pass2 + 1]],
					polyVerts[thl[pass2 + 1] + 1], polyVerts[vIdx], polyVerts[vIdx + 1]);
			fillTriangle(polyVerts[vIdx + 2], polyVerts[vIdx + 2 + 1], polyVerts[thl[pass2 + 1]],
					polyVerts[thl[pass2 + 1] + 1], polyVerts[vIdx], polyVerts[vIdx + 1]);
		}
		// Fill the four screen borders outside the rotated frame box.
		fillRect(screenGraphics, 0, 0, polyVerts[thl[0]], 206);
		fillRect(screenGraphics, polyVerts[thl[0]], 0, polyVerts[thl[2]] - polyVerts[thl[0]],
				polyVerts[thl[1] + 1]);
		fillRect(screenGraphics, polyVerts[thl[2]], 0, 176 - polyVerts[thl[2]], 206);
		fillRect(screenGraphics, polyVerts[thl[0]], polyVerts[thl[3] + 1],
				polyVerts[thl[2]] - polyVerts[thl[0]], 206 - polyVerts[thl[3] + 1]);
	}

	/**
	 * Type 1 uses content frame 3 unless the item is input or canSkip is set, which both give 0;
	 * other types use 1. isInput is also passed on as the highlight flag, and the row is drawn at
	 * y 0.
	 */
	private static int computeItemState(int columnType, int messageLength, int x, boolean isInput, boolean isHighlighted) {
		int color1;
		switch (columnType) {
		case 0:
			color1 = 1;
			break;
		case 1:
			if (isInput)
				color1 = 0;
			else
				color1 = 3;
			if (canSkip)
				color1 = 0;
			break;
		default:
			color1 = 1;
			break;
		}
		return layoutItem(columnType, messageLength, x, 0, color1, isInput);
	}

	private static int layoutItem(int columnType, int messageLength, int x, int y, int contentType, boolean isHighlighted) {
		boolean paddedLayout = false;
		if (columnType == 0 || columnType == 1)
			paddedLayout = true;
		return layoutItemRow(columnType, messageLength, x, y, contentType, isHighlighted, paddedLayout);
	}

	/**
	 * Draws a left piece, repeated middle pieces and a right piece, all from widget 14. It returns
	 * y plus 15; for example, y 0 gives rowY 88 and a return of 15. Compact layout shifts the row
	 * 7 pixels left, uses left frame 4 (9 when highlighted, 0 for type 2) and mirrors it for type
	 * 0.
	 */
	private static int layoutItemRow(int columnType, int messageLength, int x, int y, int contentType, boolean isHighlighted, boolean paddedLayout) {
		widgets[14].setFrame(contentType);
		int frame = 0;
		int flip = 0;
		if (compactLayout) {
			if (columnType == 0)
				flip = 1;
			x -= 7;
			frame = 4;
			if (isHighlighted)
				frame = 9;
			if (columnType == 2)
				frame = 0;
		} else if (isHighlighted) {
			frame = 5;
		}
		int rowY = y + 88;
		// Left end piece.
		widgets[14].drawFrame(screenGraphics, frame, rowY, x, flip, 0, 0);
		// Steps one pixel less than the piece width, so adjacent pieces overlap by a pixel.
		int cursorX = x + (widgets[14].frameSize(frame) - 1);
		if (compactLayout) {
			flip = 0;
			frame = 0;
			if (isHighlighted)
				frame = 5;
		}
		frame++;
		// Middle pieces repeated across the row.
		int tileWidth;
		// With a middle-piece width of 8 and messageLength 40, pos takes 8, 16 and 24, so three
		// pieces are drawn; 32 fails the test because it is not less than 32.
		for (int pos = tileWidth = widgets[14].frameSize(frame); pos < messageLength - tileWidth; pos += tileWidth) {
			widgets[14].drawFrame(screenGraphics, frame, rowY, cursorX, 0, 0, 0);
			cursorX += tileWidth;
		}
		// Outside compact mode, types 0 and 1 skip one frame for the right piece, and type 0 is
		// mirrored.
		if (paddedLayout) {
			switch (columnType) {
			case 0:
				flip = 1;
				if (!compactLayout) {
					frame += 2;
					break;
				}
				frame++;
				break;
			case 1:
				if (!compactLayout) {
					frame += 2;
					break;
				}
				frame++;
				break;
			default:
				frame++;
				break;
			}
		} else {
			frame++;
		}
		// Right end piece.
		widgets[14].drawFrame(screenGraphics, frame, rowY, cursorX, flip, 0, 0);
		return rowY - 70 - 3;
	}

	private static void drawInputLine(String s) {
		if (s == null) {
			return;
		}

		// Blinking cursor character.
		char cursorChar = (char) cursorCharCode;
		// Bit 0x200 of the clock flips every 512 ms: while it is clear the cursor shows '=', and
		// while it is set an '=' cursor becomes a space.
		if (cursorChar == '=' && (System.currentTimeMillis() & 0x200L) != 0L) {
			cursorChar = ' ';
		} else if ((System.currentTimeMillis() & 0x200L) == 0L) {
			cursorChar = '=';
		}
		if (cursorHidden) {
			cursorChar = ' ';
		}

		inputBuffer = limitText(inputBuffer, 16);
		// The position is raised by one only while this line is laid out, and it is restored
		// before returning.
		int savedPosition = widgets[23].getPosition();
		widgets[23].position = savedPosition + 1;
		String wrapped = wrapText(widgets[23], padMessage(s, inputBuffer + cursorChar, true), 115);
		widgets[23].setText(expandMarkers(widgets[23], wrapped), null);
		int lineCount;
		// Node.length after setText is treated as the number of laid-out lines.
		if ((lineCount = Node.length) > 4) {
			// Too many lines: drop the last character and lay the text out again.
			pressKey("DEL");
			canRepaint = true;

			wrapped = wrapText(widgets[23], padMessage(s, inputBuffer + cursorChar, true), 115);
			widgets[23].setText(expandMarkers(widgets[23], wrapped), null);
			lineCount = Node.length;
		}
		drawFormattedText(23, 0, wrapped, layoutItemRow(0, lineCount + 20, 96, 0, 1, false, true) + 10, 99, 20);

		widgets[23].position = savedPosition;
	}

	public static void playTrack(int track) {
		playTrackIndex(0, track, false);
	}

	/**
	 * Skips the request when the same track is already playing on channel 0. If isPlaying throws,
	 * the track is played anyway.
	 */
	private static void changeTrack(int track, boolean flag) {
		try {
			if (SoundPlayer.isPlaying(0) && track == dialogTimer) {
				return;
			}
		} catch (Exception ex) {
		}
		dialogTimer = track;
		playTrackIndex(0, track, flag);
	}

	/**
	 * Does nothing for a negative type, for a type whose tileBlocked entry is false, or while
	 * soundOn2 is off. Any exception from the player is swallowed.
	 */
	private static void playTrackIndex(int channel, int type, boolean interrupt) {
		if (!(type < 0 ? false : tileBlocked[type])) {
			return;
		}
		if (soundOn2) {
			try {
				// A track of lower priority does not interrupt the one playing.
				if (SoundPlayer.isPlaying(0) && trackPriority(type) > trackPriority(activeSlot)) {
					return;
				}
				activeSlot = type;
				SoundPlayer.stopChannel(0);
				SoundPlayer.startChannel(0, type, 1, 100, 0);
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	private static void stopMusic() {
		SoundPlayer.stopAll();
	}

	/**
	 * Needs hasB and waits 200 ms between calls. The check uses the currentTimeMillis field, so
	 * the wait only passes as that field is updated.
	 */
	public static void vibrate(int ms) {
		if (hasB && nextVibrateTime < currentTimeMillis) {
			display.vibrate(ms);
			nextVibrateTime = currentTimeMillis + 200L;
		}
	}

	// Lower values mean higher priority.
	private static int trackPriority(int track) {
		// Negative tracks get 15, the same lowest priority as unlisted tracks.
		if (track < 0) {
			return 15;
		}
		switch (track) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
			return 1;

		case 23:
			return 2;

		case 24:
			return 4;

		case 25:
		case 27:
		case 29:
		case 35:
		case 44:
		case 45:
			return 3;

		default:
			return 15;
		}
	}

}
