/*
 * Static helpers on the game canvas for text, saved data, solid fills, pixel blending and bit
 * flags. Text tables are read from a data file, either straight from the stream or from a buffered
 * copy of an entry. Each table is kept under the table id found in its data, and getText finds an
 * entry through a packed id. One byte record per store name is saved and loaded through RMS.
 * setFillColor must run before fillRectBuffered, because the fill copies its cached 64x64 block of
 * one color. All state lives in static fields, so every instance shares it.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable {

	private static int[][] tileMap;
	private static int animTick2;
	private static int[] tileIndices;
	private static int cursorPos2;
	private static boolean active;
	private static boolean imageLoaded;
	private static boolean isGameShuttingDown;
	private static String statusText;
	private static Unit keyHandler;
	private static String[][] labelTable;
	private static Sprite[] sprites;
	static Unit activeBitmap;
	static Unit[] bitmaps;
	static int[][] collisionGrid;
	private static Unit mapViewer;
	private static Image cursorImage2;
	private static Graphics gGlobal;
	public static String inputBuffer;
	public static Sprite[] buttons;
	public static String[] stringTable;
	public static PathFinder archive;
	public static Graphics screenGraphics = null;

	private static InputStream dataStream;
	/**
	 * Chooses whether a table is read from a byte array filled by readEntryBytes or directly from
	 * dataStream.
	 */
	private static boolean compressed;
	/**
	 * Counts requested lengths, not bytes actually delivered.
	 */
	private static int totalBytesRead;
	private static String encodingName;

	// text tables: slot -> loaded table id, and per table id its data, entry count and entry offsets
	private static int[] loadedTableIds;
	private static byte[][] entryData;
	private static int[] entryCounts;
	private static int[][] entryOffsets;

	private static String label0;
	private static String label1;
	private static String label2;
	private static String label3;
	private static String label4;
	private static String label5;
	private static String label6;
	private static String label7;
	private static String label8;
	private static String label9;
	private static String label10;
	private static String label11;
	private static String label12;
	private static String label13;
	private static String label14;

	private static RecordStore recordStore;

	private static int fillValue;
	/**
	 * A 64x64 block of fillValue pixels, built lazily by setFillColor.
	 */
	private static int[] pixelBuffer;

	static int enabledFlags;
	static int[][] stateParams;
	private static int trackedFlags;
	private static int accumulatedTotal;

	// reads a little-endian 32-bit integer
	private static int readIntLE(InputStream stream) throws IOException {
		// Each byte is masked to 0..255 before shifting, so its sign cannot spill into higher
		// bytes; bytes 01 02 03 04 give 0x04030201.
		return readByte(stream) & 0xff | (readByte(stream) & 0xff) << 8
				| ((readByte(stream) & 0xff) << 16 | (readByte(stream) & 0xff) << 24);
	}

	private static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
		int position = 0;
		int remaining = length;
		try {
			// Repeats reads until the whole length has arrived, because one read may return fewer
			// bytes; exceptions end the loop silently.
			while (remaining > 0) {
				int read = stream.read(buffer, position, remaining);
				remaining -= read;
				position += read;
			}
		} catch (Exception e) {}
		totalBytesRead += length;
		return length;
	}

	/**
	 * Indices 0..14 map to the matching label field; any other index yields null.
	 */
	private static String getLabel(int index) {
		switch (index) {
			case 0:
				return label0;
			case 1:
				return label1;
			case 2:
				return label2;
			case 3:
				return label3;
			case 4:
				return label4;
			case 5:
				return label5;
			case 6:
				return label6;
			case 7:
				return label7;
			case 8:
				return label8;
			case 9:
				return label9;
			case 10:
				return label10;
			case 11:
				return label11;
			case 12:
				return label12;
			case 13:
				return label13;
			case 14:
				return label14;
			default:
				return null;
		}
	}

	/**
	 * Frees the table this slot held before, then reads entry number slot from the file. The slot
	 * records the table id stored in the data, which need not equal the slot.
	 */
	private static void loadTextTable(String fileName, int slot) {
		unloadTextTable(slot);
		openDataFile(fileName);
		seekEntry(slot);
		// Allocated on first use with 64 slots, each marked empty with -1.
		if (loadedTableIds == null) {
			loadedTableIds = new int[64];
			for (int i = 0; i < 64; i++) {
				loadedTableIds[i] = -1;
			}
			entryData = new byte[64][];
			entryOffsets = new int[64][];
			entryCounts = new int[64];
		}
		if (compressed) {
			byte[] bytes = readEntryBytes(slot);
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
			loadedTableIds[slot] = readTextTable(stream);
		} else {
			loadedTableIds[slot] = readTextTable(dataStream);
		}
		closeDataFile();
	}

	/**
	 * Layout: a one-byte table id, a little-endian entry count capped at 256 (the most an 8-bit
	 * entry index can address), then count end offsets. Index 0 stays 0, so count 2 with offsets
	 * 5, 9 gives {0,5,9}: a 9-byte data block with entry 0 in bytes 0..4 and entry 1 in bytes
	 * 5..8. On failure the id read so far is returned, or 0.
	 */
	private static int readTextTable(InputStream stream) {
		int tableId = 0;
		try {
			tableId = readByte(stream);
			entryCounts[tableId] = readIntLE(stream);
			if (entryCounts[tableId] > 256) {
				entryCounts[tableId] = 256;
			}
			entryOffsets[tableId] = new int[entryCounts[tableId] + 1];
			for (int i = 1; i < entryCounts[tableId] + 1; i++) {
				entryOffsets[tableId][i] = readIntLE(stream);
			}
			entryData[tableId] = new byte[entryOffsets[tableId][entryCounts[tableId]]];
			readFully(stream, entryData[tableId], 0, entryData[tableId].length);
		} catch (Exception e) {}
		return tableId;
	}

	/**
	 * Unlike loadTextTable this does not free the slot's previous table, and does nothing before
	 * the first load has allocated the arrays.
	 */
	private static void reloadTextTable(String fileName, int slot) {
		if (loadedTableIds != null && entryData != null) {
			openDataFile(fileName);
			seekEntry(slot);
			if (compressed) {
				byte[] bytes = readEntryBytes(slot);
				ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
				loadedTableIds[slot] = readTextTable(stream);
			} else {
				loadedTableIds[slot] = readTextTable(dataStream);
			}
			closeDataFile();
		}
	}

	// text id: high bits select the table, low 8 bits the entry
	static String getText(int textId) {
		// For example 0x0305 selects table 3, entry 5; the entry's length is the gap between its
		// offset and the next.
		int tableId = textId >> 8;
		int entry = textId & 0xff;
		try {
			int length;
			if ((length = entryOffsets[tableId][entry + 1] - entryOffsets[tableId][entry]) == 0) {
				return null;
			}
			return new String(entryData[tableId], entryOffsets[tableId][entry], length, encodingName);
		} catch (Exception e) {
			return null;
		}
	}

	private static void unloadTextTable(int slot) {
		if (loadedTableIds != null) {
			int tableId;
			// An empty slot, or arrays never allocated, makes this a no-op.
			if ((tableId = loadedTableIds[slot]) == -1) {
				return;
			}
			entryOffsets[tableId] = null;
			entryData[tableId] = null;
			entryCounts[tableId] = 0;
			loadedTableIds[slot] = -1;
		}
	}

	// replaces "%s0".."%s9" with the matching argument
	private static String formatText(String text, String[] args) {
		String result = "";
		// Text with no '%' is returned as the same object.
		if (text.indexOf('%') < 0) {
			return text;
		}
		int start = 0;
		int pos = 0;
		do {
			// A '%' that is the last character, or the absence of further '%', copies the rest of
			// the text and ends the loop.
			if ((pos = text.indexOf('%', pos)) >= 0 && pos != text.length() - 1) {
				if (text.charAt(pos + 1) == 's') {
					int argIndex = -1;
					if (pos + 2 < text.length()) {
						argIndex = text.charAt(pos + 2) - '0';
					}
					// Only a digit 0..9 after "%s" counts. "Lv %s1" with args {"a","7"} becomes
					// "Lv 7", while "%sx" and a lone "%" stay literal.
					if (argIndex >= 0 && argIndex <= 9) {
						result = result + text.substring(start, pos) + args[argIndex];
						// Skips the three placeholder characters and resumes copying after them.
						pos = start = pos + 3;
					} else {
						pos++;
					}
				} else {
					pos++;
				}
			} else {
				result = result + text.substring(start);
				pos = -1;
			}
		} while (pos >= 0);
		return result;
	}

	private static boolean isTextTableLoaded(int slot) {
		if (loadedTableIds == null) {
			return false;
		}
		// Slots past the 64 allocated report not loaded instead of indexing out of range.
		if (slot >= 64) {
			return false;
		}
		return loadedTableIds[slot] >= 0;
	}

	private static void closeRecordStore() {
		if (recordStore == null) {
			return;
		}
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {}
		recordStore = null;
	}

	private static void openRecordStore(String name) throws RecordStoreException {
		recordStore = RecordStore.openRecordStore(name, true);
	}

	/**
	 * Opening creates the store when absent; only record 1 is read, and null means empty store or
	 * an RMS error. The store is closed on every path.
	 */
	private static byte[] loadRecord(String name) {
		byte[] data = null;
		try {
			openRecordStore(name);
			if (recordStore.getNumRecords() > 0) {
				data = recordStore.getRecord(1);
			}
		} catch (RecordStoreException e) {
			data = null;
		}
		closeRecordStore();
		return data;
	}

	private static void saveRecord(String name, byte[] data) {
		int length = data.length;
		try {
			openRecordStore(name);
			// The first record is overwritten once it exists, otherwise it is added.
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, data, 0, length);
			} else {
				recordStore.addRecord(data, 0, length);
			}
		} catch (RecordStoreException e) {}
		closeRecordStore();
	}

	public static void debugPrint(String message) {}

	public static void debugTrace(String message) {}

	// fills the 64x64 pixel buffer with one color
	public static void setFillColor(int color) {
		// The buffer is refilled only when the color changes or it does not yet exist.
		if (color != fillValue || pixelBuffer == null) {
			fillValue = color;
			if (pixelBuffer == null) {
				pixelBuffer = new int[4096];
			}
			int i = 4096;
			while (i > 0) {
				i--;
				pixelBuffer[i] = color;
			}
		}
	}

	public static void fillRectBuffered(Graphics graphics, int x, int y, int width, int height) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// Intersects the rectangle with the current clip; x=10, width=100 against clip 0..50 gives
		// left 10, visibleWidth 40.
		int left = x > clipX ? x : clipX;
		int top = y > clipY ? y : clipY;
		int visibleWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
		int visibleHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
		if (visibleWidth > 0 && visibleHeight > 0) {
			setClipRect(graphics, left, top, visibleWidth, visibleHeight);
			// Below 4096 pixels, a scan length of visibleWidth keeps every row inside the
			// 4096-entry buffer.
			if (visibleWidth * visibleHeight < 4096) {
				drawRgb(graphics, pixelBuffer, 0, visibleWidth, left, top, visibleWidth, visibleHeight, true, true, 0, -1, true);
			} else {
				// larger areas are covered in 64x64 tiles
				int right = visibleWidth + left;
				int bottom = visibleHeight + top;
				for (int tileX = left; tileX < right; tileX += 64) {
					for (int tileY = top; tileY < bottom; tileY += 64) {
						// Edge tiles reach past the area, but the clip set above trims them.
						drawRgb(graphics, pixelBuffer, 0, 64, tileX, tileY, 64, 64, true, true, 0, -1, true);
					}
				}
			}
			// Restores the caller's clip.
			setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
		}
	}

	static void drawRectOutline(Graphics graphics, int x, int y, int width, int height, int argb) {
		// The top byte gives the alpha for all four edges; the low 24 bits give the color.
		int alpha = argb >>> 24;
		int rgb = argb & 0xffffff;
		drawAlphaLine(graphics, x + 1, y, x + width, y, rgb, alpha, alpha);
		drawAlphaLine(graphics, x, y, x, y + height, rgb, alpha, alpha);
		drawAlphaLine(graphics, x + width, y + height, x + width, y, rgb, alpha, alpha);
		drawAlphaLine(graphics, x + width + 1, y + height, x, y + height, rgb, alpha, alpha);
	}

	// additive blend of src into dst, each channel saturated
	private static final void blendAdd(int[] src, int rowOffset, int baseOffset, int rowStride, int[] dst, int rowStart, int rowStep, int rowEnd, int lastColumn, int pixelStep) {
		// dst is filled linearly from 0. src advances pixelStep per pixel and rowStride per row,
		// writing lastColumn+1 pixels per row. Rows stop only when row equals rowEnd exactly.
		int dstIndex = 0;
		for (int row = rowStart; row != rowEnd; row += rowStep) {
			int srcIndex = rowOffset + baseOffset;
			for (int column = lastColumn; column >= 0; column--) {
				int srcPixel = src[srcIndex];
				int dstPixel = dst[dstIndex];
				int srcRed = srcPixel & 0xff0000;
				int srcGreen = srcPixel & 0xff00;
				int srcBlue = srcPixel & 0xff;
				int dstRed = dstPixel & 0xff0000;
				int dstGreen = dstPixel & 0xff00;
				int dstBlue = dstPixel & 0xff;
				int red;
				// Channels stay in place, so each sum is clamped to its mask; red 0xC00000 +
				// 0x800000 exceeds 0xff0000 and becomes 0xff0000.
				if ((red = srcRed + dstRed) > 0xff0000) {
					red = 0xff0000;
				}
				int green;
				if ((green = srcGreen + dstGreen) > 0xff00) {
					green = 0xff00;
				}
				int blue;
				if ((blue = srcBlue + dstBlue) > 0xff) {
					blue = 0xff;
				}
				// Output alpha is always forced opaque.
				dst[dstIndex] = 0xff000000 | red | green | blue;
				srcIndex += pixelStep;
				dstIndex++;
			}
			rowOffset += rowStride;
		}
	}

	// brightens dst by src: d + (s * d >> 6), each channel saturated
	private static final void blendModulate(int[] src, int rowOffset, int baseOffset, int rowStride, int[] dst, int rowStart, int rowStep, int rowEnd, int lastColumn, int pixelStep) {
		int dstIndex = 0;
		for (int row = rowStart; row != rowEnd; row += rowStep) {
			int srcIndex = rowOffset + baseOffset;
			for (int column = lastColumn; column >= 0; column--) {
				int srcPixel = src[srcIndex];
				int dstPixel = dst[dstIndex];
				int srcRed = srcPixel >> 16 & 0xff;
				int srcGreen = srcPixel >> 8 & 0xff;
				int srcBlue = srcPixel & 0xff;
				int dstRed = dstPixel >> 16 & 0xff;
				int dstGreen = dstPixel >> 8 & 0xff;
				int dstBlue = dstPixel & 0xff;
				int red;
				// A source of 64 doubles the channel (64*100>>6 = 100, plus 100 = 200), and a
				// source of 0 leaves it unchanged; 128 on 200 gives 600, clamped to 255.
				if ((red = (srcRed * dstRed >> 6) + dstRed) > 255) {
					red = 255;
				}
				int green;
				if ((green = (srcGreen * dstGreen >> 6) + dstGreen) > 255) {
					green = 255;
				}
				int blue;
				if ((blue = (srcBlue * dstBlue >> 6) + dstBlue) > 255) {
					blue = 255;
				}
				dst[dstIndex] = 0xff000000 | red << 16 | green << 8 | blue;
				srcIndex += pixelStep;
				dstIndex++;
			}
			rowOffset += rowStride;
		}
	}

	// copies the red channel into green and blue
	static final int spreadRedChannel(int color) {
		int red = color >> 16 & 0xff & 0xff;
		// Alpha and red are kept; 0x12345678 becomes 0x12343434.
		return color & ~0xffff | red << 8 | red;
	}

	private static final void drawPixels(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
		// Uses the same fixed trailing drawRgb arguments as fillRectBuffered.
		drawRgb(graphics, pixels, 0, scanLength, x, y, width, height, processAlpha, true, 0, -1, true);
	}

	private static void resetStateParams(int state) {
		// Only states 7, 10 and 11 write defaults; stateParams needs rows for them to exist.
		switch (state) {
			case 0:
				return;
			case 1:
				return;
			case 7:
				stateParams[7][1] = -1;
				stateParams[7][0] = -1;
				stateParams[7][2] = 0;
				return;
			case 8:
				return;
			case 9:
				return;
			case 10:
				stateParams[10][1] = 255;
				stateParams[10][0] = -1;
				return;
			case 11:
				stateParams[11][1] = 100;
				stateParams[11][2] = -1;
				stateParams[11][0] = -1;
				break;
			default:
				break;
		}
	}

	static final void setFlag(int bit, boolean value) {
		enabledFlags |= 1 << bit;
		if ((1 << bit & 0x27f) != 0) {
			enabledFlags &= ~0x27f | 1 << bit;
		}
		// Bits 0..4, mask 0x1f, are also recorded in trackedFlags.
		if ((1 << bit & 0x1f) != 0) {
			trackedFlags |= 1 << bit;
		}
	}

	static final void clearFlag(int bit, boolean value) {
		enabledFlags &= ~(1 << bit);
		// Keeps trackedFlags in step for bits 0..4.
		if ((1 << bit & 0x1f) != 0) {
			trackedFlags &= ~(1 << bit);
		}
	}

	private static void addToTotal(int amount) {
		accumulatedTotal += amount;
	}
}
