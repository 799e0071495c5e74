/*
 * Static helpers for the canvas. The drawing helpers swap or mirror coordinates against
 * Sprite.flipWidth or screenHeight2 before calling MIDP Graphics. The readers decode little-endian
 * typed arrays and string tables from resource streams, and RMS access keeps a single save record.
 * String tables are read by openArchive and seekSegment, then readStringEntry fills rmsOrder,
 * rmsTable and rmsChunks for a table id, and getString slices those bytes with the shared
 * encoding. All state is static, so loadStringTable must run before updateStringTable does
 * anything, and setFillColor must run before drawTiledRegion reads fillBuffer.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements GameConstants, Runnable, CanvasConstants {
	public static int gameState;
	public static int[] keyStates;
	public static int keyCode;
	public static int frameCount;
	public static int score;
	public static int tick;
	public static byte[] saveData;
	public static String statusText;
	public static int[][] levelTable;
	static long[] timestamps;
	static short[] shortTable;
	public static Sprite currentSprite;
	public static Sprite[] sprites;
	public static boolean[] flags;
	public static String[] texts;

	/**
	 * drawImageRegion, fillTriangle and drawGradient always draw through screenGraphics, whatever
	 * Graphics their caller holds.
	 */
	public static Graphics screenGraphics = null;
	/**
	 * Compared by identity in drawPixels and drawPixelRows: only this Graphics gets clipped by
	 * hand against the screenHeight2 by screenWidth2 limits.
	 */
	private static Graphics backGraphics = null;

	/**
	 * screenHeight2 is also the axis that fillTriangle mirrors x against.
	 */
	static int screenWidth2 = 320, screenHeight2 = 240;
	private static InputStream resourceStream;
	private static int bytesRead; // number of bytes read from resource streams

	/**
	 * Charset passed to new String in getString for every table lookup.
	 */
	private static String encoding;

	private static int[] indexTable; // string table slots
	private static byte[][] rmsChunks; // string data per table
	private static int[] rmsOrder; // string count per table
	private static int[][] rmsTable; // string offsets per table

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


	/**
	 * Open only inside readRecord and saveRecord; closeRecords sets it back to null after each
	 * use.
	 */
	private static RecordStore recordStore;

	private static int fillValue;
	/**
	 * 256 ints, used as a 16x16 block of one colour by drawTiledRegion.
	 */
	private static int[] fillBuffer;

	/**
	 * Parameters come y first and h before w. Example: flipWidth 240, x 10, w 20 gives a drawn
	 * left edge of 210. The start angle is turned back by 90 degrees.
	 */
	static final void fillArcMirrored(Graphics g, int y, int x, int h, int w, int s, int a) {
		g.fillArc(Sprite.flipWidth - x - w, y, w, h, s - 90, a);
	}

	static final void drawArcMirrored(Graphics g, int y, int x, int h, int w, int s, int a) {
		g.drawArc(Sprite.flipWidth - x - w, y, w, h, s - 90, a);
	}

	/**
	 * Images up to 1000 pixels on each side are drawn in one call: through drawImageRegion when hw
	 * is set, otherwise directly. Exceptions are swallowed, so a failed draw just leaves the frame
	 * unchanged.
	 */
	static final void drawImage(Graphics g, Image image, int x, int y, int anchor, boolean hw) {
		int imgW = image.getWidth();
		int imgH = image.getHeight();
		if (imgW <= 1000 && imgH <= 1000) {
			try {
				if (hw) {
					drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor, true);
				} else {
					g.drawImage(image, x, y, anchor);
				}
			} catch (Exception e) {
			}
		} else {
			// large images are drawn in tiles of at most 1000x1000 pixels, limited to the clip
			int remainW = imgW;
			int remainH = imgH;
			int srcX = 0;
			int srcY = 0;
			int destX = x;
			int destY = y;
			int tileW = 1000;
			int tileH = 1000;
			int clipX = 0;
			int clipY = 0;
			int clipW = 0;
			int clipH = 0;

			// The clip is turned into the image's own frame. Without hw its x is mirrored against
			// flipWidth; with hw the axes are swapped, because drawImageRegion rotates on that
			// path.
			if (!hw) {
				clipW = g.getClipWidth();
				clipX = Sprite.flipWidth - getClipLeft(g) - clipW;
				clipY = g.getClipY();
				clipH = g.getClipHeight();
			} else {
				clipX = g.getClipY();
				clipY = getClipLeft(g);
				clipW = g.getClipHeight();
				clipH = g.getClipWidth();
			}

			// Example: an image 2500 wide at x -100 with clip x 0..320 gives srcX 100, remainW
			// 2400 and destX 0. The right-edge check then trims remainW to 320, so one 320-wide
			// column is drawn.
			if (clipX > x) {
				srcX = clipX - x;
				remainW = imgW - srcX;
				destX = clipX;
			}
			if ((clipX + clipW) < (destX + remainW)) {
				remainW -= (destX + remainW) - (clipX + clipW);
			}
			if (clipY > y) {
				srcY = clipY - y;
				remainH = imgH - srcY;
				destY = clipY;
			}
			if ((clipY + clipH) < (destY + remainH)) {
				remainH -= (destY + remainH) - (clipY + clipH);
			}
			if (remainW < 1000) {
				tileW = remainW;
			}
			if (remainH < 1000) {
				tileH = remainH;
			}
			// Saved so that every row of tiles restarts at the same column, source offset and
			// width.
			int fullTileW = tileW;
			int startSrcX = srcX;
			int fullRemainW = remainW;
			int startDestX = destX;
			while (remainH > 0) {
				while (remainW > 0) {
					drawImageRegion(image, srcX, srcY, tileW, tileH, 0, destX, destY, anchor, hw);
					remainW -= tileW;
					destX += tileW;
					srcX += tileW;
					// The last tile in a row shrinks to what is left; once remainW reaches 0 the
					// inner loop ends.
					if (remainW < tileW) {
						tileW = remainW;
					}
				}
				remainH -= tileH;
				destY += tileH;
				srcY += tileH;
				if (remainH < tileH) {
					tileH = remainH;
				}
				destX = startDestX;
				srcX = startSrcX;
				tileW = fullTileW;
				remainW = fullRemainW;
			}
		}
	}

	/**
	 * Crops the source rectangle and draws it with drawRegion on screenGraphics. With hw, any
	 * given transform is replaced by 5 (TRANS_ROT90), and the destination becomes (flipWidth -
	 * destY, destX).
	 */
	private static final void drawImageRegion(Image image, int srcX, int srcY, int srcW, int srcH, int transform, int destX, int destY, int anchor, boolean hw) {
		if (hw) {
			// rotate the anchor together with the image
			int rotatedAnchor;
			// Anchor bits are remapped for the quarter turn: LEFT to TOP, RIGHT to BOTTOM, TOP to
			// RIGHT, BOTTOM to LEFT, and HCENTER and VCENTER swap.
			if ((anchor & 4) != 0) {
				rotatedAnchor = 16;
			} else {
				rotatedAnchor = 0;
			}
			if ((anchor & 8) != 0) {
				rotatedAnchor |= 32;
			}
			if ((anchor & 16) != 0) {
				rotatedAnchor |= 8;
			}
			if ((anchor & 32) != 0) {
				rotatedAnchor |= 4;
			}
			if ((anchor & 1) != 0) {
				rotatedAnchor |= 2;
			}
			if ((anchor & 2) != 0) {
				rotatedAnchor |= 1;
			}
			transform = 5;
			int oldX = destX;
			destX = Sprite.flipWidth - destY;
			destY = oldX;
			anchor = rotatedAnchor;
		}
		// The source is cut to the image bounds so drawRegion gets a valid region. Example: srcX
		// -5 with srcW 20 becomes srcX 0 with srcW 15. A region that ends up empty is not drawn.
		if (srcX < 0) {
			srcW += srcX;
			srcX = 0;
		}
		if (srcX + srcW >= image.getWidth()) {
			srcW += image.getWidth() - (srcX + srcW);
		}
		if (srcY < 0) {
			srcH += srcY;
			srcY = 0;
		}
		if (srcY + srcH >= image.getHeight()) {
			srcH += image.getHeight() - (srcY + srcH);
		}
		if (srcH > 0 && srcW > 0) {
			try {
				screenGraphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, destX, destY, anchor);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Points are given y first. Each Graphics x is screenHeight2 minus the given x, so with 240, x
	 * 40 lands at 200; y passes through unchanged.
	 */
	static final void fillTriangle(int y1, int x1, int y2, int x2, int y3, int x3) {
		screenGraphics.fillTriangle(screenHeight2 - x1, y1, screenHeight2 - x2, y2, screenHeight2 - x3, y3);
	}

	/**
	 * With mirror, the rectangle is moved against flipWidth and pixelTransform is adjusted. After
	 * that, a nonzero pixelTransform rewrites the data through Sprite.transformPixels before the
	 * rows are drawn. scanLen must be nonzero, since 0 % scanLen throws.
	 */
	static final void drawPixels(Graphics g, int[] data, int transform, int scanLen, int x, int y, int w, int h, boolean hasAlpha, boolean hw, int pixelTransform, int anchor, boolean mirror) {
		if (mirror) {
			// If bit 4 was set it is cleared and bits 2 and 1 are inverted, with the new x using w
			// as the width. Otherwise bit 4 is set and h is used.
			int rotatedW = h;
			if ((pixelTransform & 4) != 0) {
				rotatedW = w;
				if (((pixelTransform = pixelTransform & -5) & 2) != 0) {
					pixelTransform &= -3;
				} else {
					pixelTransform |= 2;
				}
				if ((pixelTransform & 1) != 0) {
					pixelTransform &= -2;
				} else {
					pixelTransform |= 1;
				}
			} else {
				pixelTransform |= 4;
			}
			int oldX = x;
			// Example: flipWidth 240, y 10, rotatedW 30 gives x 200, and the old x becomes y.
			x = Sprite.flipWidth - y - rotatedW;
			y = oldX;
		}
		if (pixelTransform != 0) {
			// Bit 4 transposes the block, so width and height swap and each row becomes w pixels
			// long.
			if ((pixelTransform & 4) != 0) {
				int oldW = w;
				w = h;
				h = oldW;
				scanLen = w;
			}
			data = Sprite.transformPixels(data, w, h, pixelTransform, null);
		}
		// The back buffer is bounded by the fixed screen size. Any other Graphics is bounded by
		// the far edges of its current clip.
		if (g == backGraphics) {
			drawPixelRows(g, screenHeight2, screenWidth2, data, scanLen, 0 % scanLen, 0 / scanLen, x, y, w, h, hasAlpha);
		} else {
			drawPixelRows(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), data, scanLen, 0 % scanLen, 0 / scanLen, x, y, w, h, hasAlpha);
		}
	}

	/**
	 * Only the back buffer is trimmed here, advancing offset past the cut pixels so drawRGB gets
	 * coordinates inside 0..limit. Example: destX -4, w 20 becomes offset 4, w 16, destX 0. A
	 * block fully outside the limits returns early.
	 */
	private static void drawPixelRows(Graphics g, int limitX, int limitY, int[] data, int scanLen, int scanOffsetX, int scanOffsetY, int destX, int destY, int w, int h, boolean processAlpha) {
		int offset = scanOffsetX + (scanOffsetY * scanLen);
		if (g == backGraphics) {
			if (destX >= limitX || destX + w <= 0 || destY >= limitY || destY + h <= 0) {
				return;
			}
			if (destX <= 0) {
				offset -= destX;
				w += destX;
				destX = 0;
			}
			if (destX + w >= limitX) {
				w = limitX - destX;
			}
			if (destY + h >= limitY) {
				h = limitY - destY;
			}
			if (destY <= 0) {
				offset -= destY * scanLen;
				h += destY;
				destY = 0;
			}
		}
		g.drawRGB(data, offset, scanLen, destX, destY, w, h, processAlpha);
	}

	/**
	 * Copies width by height pixels from the image's top-left corner into scratchBuf, starting at
	 * index 0 with a row stride of scanLength.
	 */
	public static final void readPixels(Image image, int[] scratchBuf, int offset, int scanLength, int x, int y, int width, int height) {
		image.getRGB(scratchBuf, 0, scanLength, 0, 0, width, height);
	}

	/**
	 * Low byte first. Example: 0x1234 at pos 0 stores 0x34 then 0x12 and returns 2, the next free
	 * index.
	 */
	static int writeShort(byte[] dst, int pos, short value) {
		int next = pos + 1;
		dst[pos] = (byte)(value & 0xff);
		dst[next] = (byte)((value & 0xff00) >>> 8);
		return next + 1;
	}

	static byte readByteAt(byte[] data, int index) {
		return data[index];
	}

	static short readShort(byte[] data, int index) {
		// Reverses writeShort. Masking keeps the low byte from sign-extending, and the short cast
		// restores the sign, so bytes FF FF give -1.
		return (short)((data[index++] & 255) | ((data[index] & 255) << 8));
	}

	static void copyArray(Object src, Object dst, int length) {
		System.arraycopy(src, 0, dst, 0, length);
	}

	/**
	 * Header byte: the low 3 bits pick bytes (0), shorts (1), ints (2) or a nested array (3 to 7).
	 * Bit 3 picks a 2-byte count over a 1-byte one. The high nibble gives the stored element
	 * width, or for nested arrays whether there are one (2) or two levels. Example: 0x1A is an int
	 * array with a 16-bit count whose values are stored as 16 bits. Any exception returns ret,
	 * which may still be null.
	 */
	private static Object readObject(InputStream inputStream) {
		Object ret = null;
		try {
			int header = readCountedByte(inputStream);
			int objType = header >> 4;
			int type = header & 7;
			int chunkSize = (header & 8) != 0 ? readUnsignedShort(inputStream) : readCountedByte(inputStream);
			int index;
			switch (type) {
				case 0: {
					byte[] bytes = new byte[chunkSize];
					for (index = 0; index < chunkSize; index++) {
						bytes[index] = (byte)readCountedByte(inputStream);
					}
					ret = bytes;
					return ret;
				}
				case 1: {
					short[] shorts = new short[chunkSize];
					if (objType == 0) {
						for (index = 0; index < chunkSize; index++) {
							// The byte cast sign-extends, so a stored 0xFF becomes -1.
							shorts[index] = (byte)readCountedByte(inputStream);
						}
					} else {
						for (index = 0; index < chunkSize; index++) {
							shorts[index] = (short)readUnsignedShort(inputStream);
						}
					}
					ret = shorts;
					return ret;
				}
				case 2: {
					int[] ints = new int[chunkSize];
					if (objType == 0) {
						for (index = 0; index < chunkSize; index++) {
							ints[index] = (byte)readCountedByte(inputStream);
						}
					} else if (objType == 1) {
						for (index = 0; index < chunkSize; index++) {
							ints[index] = (short)readUnsignedShort(inputStream);
						}
					} else {
						for (index = 0; index < chunkSize; index++) {
							ints[index] = readInt(inputStream);
						}
					}
					ret = ints;
					return ret;
				}
				default:
					Object[] objRet;
					// type & 3 maps 4 to bytes, 5 to shorts and 3, 6 or 7 to ints. Each child is
					// read recursively with its own header.
					switch (type & 3) {
						case 0:
							if (objType == 2) {
								objRet = (byte[][]) new byte[chunkSize][];
							} else {
								objRet = (byte[][][]) new byte[chunkSize][][];
							}
							break;
						case 1:
							if (objType == 2) {
								objRet = (short[][]) new short[chunkSize][];
							} else {
								objRet = (short[][][]) new short[chunkSize][][];
							}
							break;
						default:
							if (objType == 2) {
								objRet = (int[][]) new int[chunkSize][];
							} else {
								objRet = (int[][][]) new int[chunkSize][][];
							}
							break;
					}
					for (index = 0; index < chunkSize; index++) {
						objRet[index] = readObject(inputStream);
					}
					return objRet;
			}
		} catch (Exception e) {
			return ret;
		}
	}

	/**
	 * Every successful byte read goes through here or readFully, so bytesRead tracks stream
	 * position. End of stream returns -1 and is not counted.
	 */
	private static int readCountedByte(InputStream stream) throws IOException {
		int value;
		if ((value = stream.read()) >= 0) {
			bytesRead++;
		}
		return value;
	}

	private static int readUnsignedShort(InputStream stream) throws IOException {
		return (readCountedByte(stream) & 255) | ((readCountedByte(stream) & 255) << 8);
	}

	/**
	 * Little-endian: bytes 01 00 00 00 give 1.
	 */
	private static int readInt(InputStream stream) throws IOException {
		return (readCountedByte(stream) & 255)
				| ((readCountedByte(stream) & 255) << 8)
				| ((readCountedByte(stream) & 255) << 16)
				| ((readCountedByte(stream) & 255) << 24);
	}

	/**
	 * Fills buf from index 0 and returns count. bytesRead advances by the full count even when an
	 * exception stops the read early.
	 */
	private static int readFully(InputStream inputStream, byte[] buf, int off, int count) {
		int offset = 0;
		int remain = count;
		try {
			int read;
			while (remain > 0) {
				read = inputStream.read(buf, offset, remain);
				remain -= read;
				offset += read;
			}
		} catch (Exception e) {}
		bytesRead += count;
		return count;
	}

	/**
	 * Indexes 0 to 14 map to label0..label14; any other index returns null.
	 */
	private static String getLabel(int index) {
		switch (index) {
			case 0: return label0;
			case 1: return label1;
			case 2: return label2;
			case 3: return label3;
			case 4: return label4;
			case 5: return label5;
			case 6: return label6;
			case 7: return label7;
			case 8: return label8;
			case 9: return label9;
			case 10: return label10;
			case 11: return label11;
			case 12: return label12;
			case 13: return label13;
			case 14: return label14;
		}
		return null;
	}

	/**
	 * Frees whatever table slot 0 refers to, then positions the archive at segment 0. On the first
	 * call it creates the 64-entry arrays. Finally it stores in slot 0 the id read from the
	 * stream.
	 */
	private static void loadStringTable(String archive, int tableId) {
		clearEntry(0);
		openArchive(archive);
		seekSegment(0);

		// -1 marks a free slot, which clearEntry and hasEntry rely on.
		if (indexTable == null) {
			indexTable = new int[64];
			for (int slot = 0; slot < 64; slot++) {
				indexTable[slot] = -1;
			}
			rmsChunks = new byte[64][];
			rmsTable = new int[64][];
			rmsOrder = new int[64];
		}

		indexTable[0] = readStringEntry(resourceStream);
		resetStream();
	}

	/**
	 * Stream layout: a table id byte, a 32-bit string count, count 32-bit end offsets stored from
	 * index 1, then the string bytes. Example: offsets 5 and 9 give table {0,5,9} and a 9-byte
	 * chunk, so string 1 is bytes 5..8. Returns the id, or 0 if the first read fails.
	 */
	private static int readStringEntry(InputStream inputStream) {
		int tableId = 0;
		try {
			tableId = readCountedByte(inputStream);
			rmsOrder[tableId] = readInt(inputStream);
			// Capped because getString's low byte reaches index id2 + 1, which is at most 256.
			if (rmsOrder[tableId] > 256) {
				rmsOrder[tableId] = 256;
			}
			rmsTable[tableId] = new int[rmsOrder[tableId] + 1];
			for (int index = 1; index < rmsOrder[tableId] + 1; index++) {
				rmsTable[tableId][index] = readInt(inputStream);
			}

			rmsChunks[tableId] = new byte[rmsTable[tableId][rmsOrder[tableId]]];
			readFully(inputStream, rmsChunks[tableId], 0, rmsChunks[tableId].length);
		} catch (Exception e) {
		}
		return tableId;
	}

	/**
	 * Does nothing until loadStringTable has created the arrays. Reads segment tableId and records
	 * the id it contains in slot tableId.
	 */
	private static void updateStringTable(String archive, int tableId) {
		if (indexTable != null && rmsChunks != null) {
			openArchive(archive);
			seekSegment(tableId);

			indexTable[tableId] = readStringEntry(resourceStream);
			resetStream();
		}
	}

	// the high byte of the id selects the table, the low byte the string in it
	static String getString(int id) {
		// Example: 0x0203 is table 2, string 3, whose length is rmsTable[2][4] - rmsTable[2][3].
		// An empty string, a missing table or an out-of-range index all return null.
		int id1 = id >> 8;
		int id2 = id & 0xff;
		try {
			int length = rmsTable[id1][id2 + 1] - rmsTable[id1][id2];
			if (length == 0) {
				return null;
			}
			return new String(rmsChunks[id1], rmsTable[id1][id2], length, encoding);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Drops the arrays of the table this slot refers to and marks the slot free. Does nothing
	 * before setup or when the slot is already -1.
	 */
	private static void clearEntry(int slot) {
		if (indexTable != null) {
			int entry;
			if ((entry = indexTable[slot]) == -1) {
				return;
			}
			rmsTable[entry] = null;
			rmsChunks[entry] = null;
			rmsOrder[entry] = 0;
			indexTable[slot] = -1;
		}
	}

	// replaces each "%s" followed by a digit n with args[n]
	public static String formatString(String text, String[] args) {
		String ret = "";
		if (text.indexOf(37) < 0) {
			return text;
		}
		int paragraphStart = 0;
		int digitPos = 0;
		do {
			// The scan ends when no '%' remains or it is the last character; the rest of the text
			// is then appended.
			if ((digitPos = text.indexOf(37, digitPos)) < 0 || digitPos == text.length() - 1) {
				ret = ret + text.substring(paragraphStart);
				digitPos = -1;
			} else if (text.charAt(digitPos + 1) != 's') {
				++digitPos;
			} else {
				int substitutionBase = -1;
				if (digitPos + 2 < text.length()) {
					substitutionBase = text.charAt(digitPos + 2) - 48;
				}
				if (substitutionBase >= 0 && substitutionBase <= 9) {
					ret = ret + text.substring(paragraphStart, digitPos);
					ret = ret + args[substitutionBase];
					// Skips the three characters of "%sN" so copying resumes after them.
					paragraphStart = digitPos + 3;
					digitPos = paragraphStart;
				} else {
					++digitPos;
				}
			}
		} while (digitPos >= 0);
		return ret;
	}

	/**
	 * True only when the tables exist, slot is below 64 and the slot holds a table id.
	 */
	private static boolean hasEntry(int slot) {
		if (indexTable == null) {
			return false;
		}
		if (slot >= 64) {
			return false;
		}
		if (indexTable[slot] >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Close errors are ignored; the handle is cleared either way so the next open starts fresh.
	 */
	private static void closeRecords() {
		if (recordStore == null) {
			return;
		}
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {}
		recordStore = null;
	}

	private static void openRecords(String name) throws RecordStoreException {
		// The store is created if it does not exist, so reading a new name yields an empty store
		// rather than an error.
		recordStore = RecordStore.openRecordStore(name, true);
	}

	static byte[] loadRecord(String name) {
		return readRecord(name);
	}

	/**
	 * Each store holds one record, id 1. Returns null when the store is empty or RMS fails, and
	 * the store is closed in every case.
	 */
	private static byte[] readRecord(String name) {
		byte[] data = null;
		try {
			openRecords(name);
			if (recordStore.getNumRecords() > 0) {
				data = recordStore.getRecord(1);
			}
		} catch (RecordStoreException e) {
			data = null;
		}
		closeRecords();
		return data;
	}

	/**
	 * Overwrites record 1 when it exists; otherwise adds it, which in a new store becomes record
	 * 1. RMS errors are ignored, so a failed save is silent.
	 */
	static void saveRecord(String recordName, byte[] bytes) {
		int len = bytes.length;
		byte[] data = bytes;
		String name = recordName;
		try {
			openRecords(name);

			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, data, 0, len);
			} else {
				recordStore.addRecord(data, 0, len);
			}
		} catch (RecordStoreException e) {}
		closeRecords();
	}

	/**
	 * Refills all 256 entries only when the colour changes or the buffer does not exist yet, so
	 * the first call also fills the default colour 0.
	 */
	public static void setFillColor(int value) {
		if (value != fillValue || fillBuffer == null) {
			fillValue = value;
			if (fillBuffer == null) {
				fillBuffer = new int[256];
			}
			int clr = 256;
			while (clr > 0) {
				fillBuffer[--clr] = value;
			}
		}
	}

	/**
	 * Intersects the y-first rectangle with the clip and clips to that intersection. It then fills
	 * it from fillBuffer and restores the previous clip.
	 */
	public static void drawTiledRegion(Graphics graphics, int y, int x, int h, int w) {
		int clipY = graphics.getClipY();
		int clipX = getClipLeft(graphics);
		int clipH = graphics.getClipHeight();
		int clipW = graphics.getClipWidth();
		int startY = y > clipY ? y : clipY;
		int startX = x > clipX ? x : clipX;
		int endY = y + h < clipY + clipH ? y + h : clipY + clipH;
		int endX = x + w < clipX + clipW ? x + w : clipX + clipW;
		h = endY - startY;
		w = endX - startX;
		if (h > 0 && w > 0) {
			setClipMirrored(graphics, startY, startX, h, w);
			int destY = startY;
			// Mirrored back for drawPixels. Example: flipWidth 240, startX 20, w 50 gives 170.
			int destX = Sprite.flipWidth - startX - w;
			// Under 256 pixels a single block with row stride w stays inside fillBuffer. Larger
			// areas use 16x16 tiles, and the clip set above cuts tiles that overshoot the edges.
			if (w * h < 256) {
				drawPixels(graphics, fillBuffer, 0, w, destX, destY, w, h, true, true, 0, -1, false);
			} else {
				// the fill buffer holds 16x16 pixels, so larger areas are drawn in tiles
				int endCol = w + destX;
				int endRow = h + destY;
				for (int tileX = destX; tileX < endCol; tileX += 16) {
					for (int tileY = destY; tileY < endRow; tileY += 16) {
						drawPixels(graphics, fillBuffer, 0, 16, tileX, tileY, 16, 16, true, true, 0, -1, false);
					}
				}
			}
			setClipMirrored(graphics, clipY, clipX, clipH, clipW);
		}
	}

	// direction: 4 and 8 step along x, 16 and 32 along y
	public static void drawGradient(int x, int y, int w, int h, int fromColor, int toColor, int direction) {
		int fromR = (fromColor >> 16) & 255;
		int fromG = (fromColor >> 8) & 255;
		int fromB = fromColor & 255;
		int toR = (toColor >> 16) & 255;
		int toG = (toColor >> 8) & 255;
		int toB = toColor & 255;
		int deltaR = toR - fromR;
		int deltaG = toG - fromG;
		int deltaB = toB - fromB;
		int right = x + w - 1;
		int bottom = y + h - 1;
		int red = fromR << 16;
		int green = fromG << 16;
		int blue = fromB << 16;
		// 4 walks from the right edge to the left, 8 from left to right.
		if (direction == 4) {
			int steps = right - x;
			int stepR = (deltaR << 16) / steps;
			int stepG = (deltaG << 16) / steps;
			int stepB = (deltaB << 16) / steps;
			for (int lineX = right; lineX >= x; lineX--) {
				// Shifting right by 16 drops the fraction, leaving whole 0..255 channel values.
				screenGraphics.setColor(0xff000000 | red >> 16 << 16 | green >> 16 << 8 | blue >> 16);
				drawLineMirrored(screenGraphics, lineX, y, lineX, bottom);
				red += stepR;
				green += stepG;
				blue += stepB;
			}
			return;
		}
		if (direction == 8) {
			int steps = right - x;
			int stepR = (deltaR << 16) / steps;
			int stepG = (deltaG << 16) / steps;
			int stepB = (deltaB << 16) / steps;
			for (int lineX = x; lineX <= right; lineX++) {
				screenGraphics.setColor(0xff000000 | red >> 16 << 16 | green >> 16 << 8 | blue >> 16);
				drawLineMirrored(screenGraphics, lineX, y, lineX, bottom);
				red += stepR;
				green += stepG;
				blue += stepB;
			}
			return;
		}
		// 16 walks from the bottom edge up, 32 from the top down, drawing horizontal lines.
		if (direction == 16) {
			int steps = bottom - y;
			int stepR = (deltaR << 16) / steps;
			int stepG = (deltaG << 16) / steps;
			int stepB = (deltaB << 16) / steps;
			for (int lineY = bottom; lineY >= y; lineY--) {
				screenGraphics.setColor(0xff000000 | red >> 16 << 16 | green >> 16 << 8 | blue >> 16);
				drawLineMirrored(screenGraphics, x, lineY, right, lineY);
				red += stepR;
				green += stepG;
				blue += stepB;
			}
			return;
		}
		if (direction == 32) {
			int steps = bottom - y;
			int stepR = (deltaR << 16) / steps;
			int stepG = (deltaG << 16) / steps;
			int stepB = (deltaB << 16) / steps;
			for (int lineY = y; lineY <= bottom; lineY++) {
				screenGraphics.setColor(0xff000000 | red >> 16 << 16 | green >> 16 << 8 | blue >> 16);
				drawLineMirrored(screenGraphics, x, lineY, right, lineY);
				red += stepR;
				green += stepG;
				blue += stepB;
			}
		}
	}
}
