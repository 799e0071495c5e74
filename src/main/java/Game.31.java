/*
 * Runs per-pixel effect passes over ARGB int arrays, clips and flips pixel blocks, fills color
 * gradients and draws antialiased lines. setAlpha may first rotate or flip the pixels through
 * ImageTransform.transform and takes a work buffer from ImageTransform.obtainBuffer. It then runs
 * the first pass whose bit is set in cameraMode: scaling, constant alpha or gray, each reading its
 * parameters from one row of alphaTable. setAlpha and blitClipped leave their output size in
 * lastWidth and lastHeight and an alpha flag in isDirty, which is static state shared across
 * calls. drawGradient always draws through screenGraphics, so that field must be set before it
 * runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Image effect passes over pixel arrays (transform, scale, alpha, gray), clipped blitting,
// gradient and antialiased line drawing, and the empty pointer callbacks.
public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable
{
	private static int[] intValues;
	private static String textValue;
	public static boolean stateFlag;
	/**
	 * drawGradient draws only through this field; it starts null.
	 */
	public static Graphics screenGraphics = null;
	/**
	 * Bit mask read by setAlpha: 0x800 selects scaling, 0x400 constant alpha and 0x80 gray, tested
	 * in that order, and only the first match runs.
	 */
	static int cameraMode;
	/**
	 * Rows 11, 10 and 7 hold the scaling, constant-alpha and gray parameters; column 0 of each is
	 * a mode where 1 forces source alpha off, 2 forces it on, and any other value keeps the
	 * caller's flag.
	 */
	static int[][] alphaTable;
	/**
	 * setAlpha first sets this to the colorKey argument, the constant-alpha pass and the gray pass
	 * with alpha set it to true, and blitClipped clears it.
	 */
	static boolean isDirty;
	static int lastWidth;
	static int lastHeight;

	/**
	 * Returns the pixels to draw next, or null when the scaling pass has already drawn them or no
	 * pass bit is set.
	 */
	static final int[] setAlpha(Graphics g, int[] pixels, int x, int y, int width, int height, int transform,
			boolean colorKey, boolean sourceAlpha)
	{
		isDirty = colorKey;
		lastWidth = width;
		lastHeight = height;
		if ((cameraMode & 0x1d80) != 0)
		{
			// Width and height are swapped before the transform call, so the call and every pass
			// after it work in the output's dimensions.
			if ((transform & 4) != 0)
			{
				// rotated by 90 degrees: width and height swap
				lastWidth = height;
				lastHeight = width;
				width = lastWidth;
				height = lastHeight;
			}
			pixels = ImageTransform.transform(pixels, width, height, transform, null);
		}
		// The constant-alpha and gray passes write indices below width * height into this buffer.
		int[] buffer = ImageTransform.obtainBuffer(pixels, width, height);
		if ((cameraMode & 0x800) != 0)
		{
			// scaling; 1 forces no source alpha, 2 forces source alpha
			int mode = alphaTable[11][0];
			boolean useSourceAlpha = mode == 1 ? false : mode == 2 ? true : sourceAlpha;
			// At 100 percent with no alpha nothing would change, so the input is returned without
			// drawing.
			if (alphaTable[11][1] == 100 && alphaTable[11][2] == -1)
			{
				return pixels;
			}
			int percent = alphaTable[11][1];
			int alpha = alphaTable[11][2];
			int srcLen = pixels.length;
			int dstIndex = 0;
			// Rounds up: width 31 at 50 percent gives 1550 / 100 = 15 plus 1 for the remainder, so
			// 16 columns.
			int dstW = width * percent / 100 + (width * percent % 100 != 0 ? 1 : 0);
			int dstH = height * percent / 100 + (height * percent % 100 != 0 ? 1 : 0);
			if (dstW > 0)
			{
				// the buffer holds maxLines scaled rows at a time
				int maxLines = buffer.length / dstW;
				int linesLeft = maxLines;
				int drawY = y;
				// The steps are used as 8.8 fixed-point source advances per output pixel, and each
				// index takes the integer part with >> 8.
				int xStep = fixedDiv(width << 8, dstW << 8);
				int yStep = fixedDiv(height << 8, dstH << 8);
				if (alpha < 0)
				{
					// no alpha: fill and draw blocks from the bottom up
					int fullBlock = maxLines * dstW;
					int lastX = (dstW - 1) * xStep;
					// Blocks are filled from the bottom, so the leftover rows go first. With dstH
					// 150 and maxLines 62, a 26-row block is drawn at y + 124, then full blocks at
					// y + 62 and y. An exact multiple makes the first block full.
					int lines = dstH - dstH / maxLines * maxLines;
					if (lines == 0)
					{
						lines = maxLines;
					}
					int blockLines = lines;
					int blockIndex = lines * dstW;
					int blockY = y + dstH - lines;
					int row = dstH;
					int yPos = dstH * yStep;
					while (--row >= 0)
					{
						// Each row starts at the rightmost sampled source pixel and walks left
						// while blockIndex counts down, so every block is filled from its end.
						int xPos = (((yPos -= yStep) >> 8) * width << 8) + lastX;
						int col = dstW;
						while (--col >= 0)
						{
							blockIndex--;
							buffer[blockIndex] = pixels[xPos >> 8];
							xPos -= xStep;
						}
						// When a block is full it is drawn, and the index resets to a full block
						// for the rows above.
						if (--lines == 0)
						{
							drawPixels(g, buffer, 0, dstW, x, blockY, dstW, blockLines, colorKey);
							blockLines = maxLines;
							blockY -= maxLines;
							lines = maxLines;
							blockIndex = fullBlock;
						}
					}
				}
				else
				{
					if (!useSourceAlpha && !colorKey)
					{
						int alphaBits = alpha << 24;
						for (int row = 0, yPos = 0; row < dstH; row++, yPos += yStep)
						{
							int rowStart = (yPos >> 8) * width;
							for (int col = 0, xPos = 0; col < dstW; col++, xPos += xStep)
							{
								int index = rowStart + (xPos >> 8);
								// Samples past the end of the source become fully transparent.
								if (index < srcLen)
								{
									buffer[dstIndex++] = alphaBits | pixels[index] & 0xffffff;
								}
								else
								{
									buffer[dstIndex++] = 0;
								}
							}
							if (--linesLeft == 0)
							{
								drawPixels(g, buffer, 0, dstW, x, drawY, dstW, maxLines, true);
								drawY += maxLines;
								linesLeft = maxLines;
								dstIndex = 0;
							}
						}
					}
					else if (!useSourceAlpha && colorKey)
					{
						int alphaBits = alpha << 24;
						for (int row = 0, yPos = 0; row < dstH; row++, yPos += yStep)
						{
							int rowStart = (yPos >> 8) * width;
							for (int col = 0, xPos = 0; col < dstW; col++, xPos += xStep)
							{
								int index = rowStart + (xPos >> 8);
								if (index < srcLen)
								{
									// magenta is the transparent key color
									int rgb = pixels[index] & 0xffffff;
									// Only an exact key color becomes transparent; every other
									// pixel gets the constant alpha.
									if (rgb != 0xff00ff)
									{
										buffer[dstIndex++] = alphaBits | rgb;
									}
									else
									{
										buffer[dstIndex++] = 0;
									}
								}
								else
								{
									buffer[dstIndex++] = 0;
								}
							}
							if (--linesLeft == 0)
							{
								drawPixels(g, buffer, 0, dstW, x, drawY, dstW, maxLines, true);
								drawY += maxLines;
								linesLeft = maxLines;
								dstIndex = 0;
							}
						}
					}
					else
					{
						for (int row = 0, yPos = 0; row < dstH; row++, yPos += yStep)
						{
							int rowStart = (yPos >> 8) * width;
							for (int col = 0, xPos = 0; col < dstW; col++, xPos += xStep)
							{
								int index = rowStart + (xPos >> 8);
								if (index < srcLen)
								{
									// Source alpha is scaled by alpha / 256; source 255 with alpha
									// 128 gives 255 * 128 >> 8 = 127.
									int alphaBits = ((pixels[index] >>> 24) * alpha >> 8 & 0xff) << 24;
									buffer[dstIndex++] = alphaBits | pixels[index] & 0xffffff;
								}
								else
								{
									buffer[dstIndex++] = 0;
								}
							}
							if (--linesLeft == 0)
							{
								drawPixels(g, buffer, 0, dstW, x, drawY, dstW, maxLines, true);
								drawY += maxLines;
								linesLeft = maxLines;
								dstIndex = 0;
							}
						}
					}
					// Flushes the rows that did not fill a whole block.
					if (linesLeft != maxLines)
					{
						drawPixels(g, buffer, 0, dstW, x, drawY, dstW, maxLines - linesLeft, true);
					}
				}
			}
			// The scaled pixels are already on screen, so there is nothing left to return.
			return null;
		}
		if ((cameraMode & 0x400) != 0)
		{
			// constant alpha
			int mode = alphaTable[10][0];
			boolean useSourceAlpha = mode == 1 ? false : mode == 2 ? true : sourceAlpha;
			int alphaValue = alphaTable[10][1];
			int n = width * height;
			// Clamped into a byte; 300 becomes 255 and -4 becomes 0.
			int alpha = (alphaValue < 0 ? 0 : alphaValue > 255 ? 255 : alphaValue) & 0xff;
			if (useSourceAlpha)
			{
				// Walks from the last pixel down to index 0.
				while (n > 0)
				{
					n--;
					int alphaBits = ((pixels[n] >>> 24) * alpha >> 8 & 0xff) << 24;
					buffer[n] = pixels[n] & 0xffffff | alphaBits;
				}
			}
			else if (colorKey)
			{
				int alphaBits = alpha << 24;
				while (n > 0)
				{
					n--;
					if ((pixels[n] & 0xffffff) != 0xff00ff)
					{
						buffer[n] = pixels[n] & 0xffffff | alphaBits;
						continue;
					}
					buffer[n] = 0;
				}
			}
			else
			{
				int alphaBits = alpha << 24;
				while (n > 0)
				{
					n--;
					buffer[n] = pixels[n] & 0xffffff | alphaBits;
				}
			}
			isDirty = true;
			return buffer;
		}
		if ((cameraMode & 0x80) != 0)
		{
			// grayscale from the red channel, optionally blended or with alpha
			int mode = alphaTable[7][0];
			boolean useSourceAlpha = mode == 1 ? false : mode == 2 ? true : sourceAlpha;
			int blend = alphaTable[7][2];
			int alpha = alphaTable[7][1];
			int n = width * height;
			int[] result = buffer;
			// A negative alpha leaves alpha untouched, and blend sets how much of the original
			// green and blue is kept.
			if (alpha < 0)
			{
				if (blend <= 0)
				{
					while (n != 0)
					{
						n--;
						int pixel = pixels[n];
						int gray = pixel >> 16 & 0xff;
						// Keeps alpha and red and copies red into green and blue.
						result[n] = pixel & ~0xffff | gray << 8 | gray;
					}
				}
				else if (blend < 255)
				{
					while (n != 0)
					{
						n--;
						int pixel = pixels[n];
						int gray = pixel >> 16 & 0xff;
						result[n] = pixel & ~0xffff;
						// Moves each channel from red toward its own value; red 200, green 100 and
						// blend 128 give 200 + (-100 * 128 >> 8) = 150.
						result[n] |= (gray + (((pixel >> 8 & 0xff) - gray) * blend >> 8) & 0xff) << 8;
						result[n] |= gray + (((pixel & 0xff) - gray) * blend >> 8) & 0xff;
					}
				}
				else
				{
					// A blend of 255 or more keeps the input array unchanged.
					result = pixels;
				}
			}
			else
			{
				isDirty = true;
				if (useSourceAlpha)
				{
					while (n != 0)
					{
						n--;
						int gray = pixels[n] >> 16 & 0xff;
						result[n] = ((pixels[n] >>> 24) * alpha >> 8 & 0xff) << 24 | gray << 16 | gray << 8 | gray;
					}
				}
				else if (colorKey)
				{
					int alphaBits = alpha << 24;
					while (n != 0)
					{
						n--;
						int pixel = pixels[n];
						// Only an exact key color becomes transparent; every other pixel is
						// grayed with the constant alpha.
						if ((pixel & 0xffffff) != 0xff00ff)
						{
							int gray = pixel >> 16 & 0xff;
							result[n] = alphaBits | gray << 16 | gray << 8 | gray;
							continue;
						}
						result[n] = 0;
					}
				}
				else
				{
					int alphaBits = alpha << 24;
					while (n != 0)
					{
						n--;
						int gray = pixels[n] >> 16 & 0xff;
						result[n] = alphaBits | gray << 16 | gray << 8 | gray;
					}
				}
			}
			return result;
		}
		return null;
	}

	/**
	 * Copies source into target with the flip bits 1 and 2 and the swap bit 4 of transform
	 * applied, after clipping to g's clip rectangle. Returns target when anything is visible and
	 * source otherwise.
	 */
	static final int[] blitClipped(Graphics g, int[] source, int[] target, int x, int y, int width, int height,
			int transform, boolean copyFirst, boolean copySecond, boolean sourceFlag)
	{
		int offsetX = 0;
		int offsetY = 0;
		int outW = width;
		int outH = height;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		if ((transform & 4) != 0)
		{
			outW = outH;
			outH = width;
		}
		int visibleW = outW;
		int visibleH = outH;
		// The right and bottom edges are trimmed first; a left or top overhang then takes the
		// offset off the visible size, so x = -5 with clipX 0 and outW 20 gives offsetX 5 and
		// visibleW 15.
		if (y + visibleH > clipHeight + clipY)
		{
			visibleH = clipHeight + clipY - y;
		}
		if (x + visibleW > clipWidth + clipX)
		{
			visibleW = clipWidth + clipX - x;
		}
		if (x < clipX)
		{
			offsetX = clipX - x;
			visibleW = visibleW - offsetX;
		}
		if (y < clipY)
		{
			offsetY = clipY - y;
			visibleH = visibleH - offsetY;
		}
		if (outW > 0 && visibleW > 0)
		{
			if (outH > 0 && visibleH > 0)
			{
				// Moves packed rows of stride visibleW to their offset places in stride outW. It
				// runs from the last row back because each destination index is at or past its
				// source index, so no unmoved row is overwritten.
				if (visibleW != outW || visibleH != outH)
				{
					for (int row = visibleH - 1; row >= 0; row--)
					{
						System.arraycopy(target, row * visibleW, target, offsetX + (row + offsetY) * outW, visibleW);
					}
				}
				if ((transform & 4) != 0)
				{
					int rowStart = 0;
					int rowEnd = outH;
					int rowStep = 1;
					// Rotated case: target rows step by 1 and source columns by outH. Bit 1
					// reverses the row order and bit 2 reverses the column walk.
					if ((transform & 1) != 0)
					{
						rowStart = outH - 1;
						rowEnd = -1;
						rowStep = -1;
					}
					int lastCol = outW - 1;
					int colStep = -outH;
					int colStart = (outW - 1) * outH;
					if ((transform & 2) != 0)
					{
						colStep = outH;
						colStart = 0;
					}
					int srcRowStep = rowStep;
					int srcRowStart = rowStart;
					if (copyFirst)
					{
						copyPixels(source, srcRowStart, colStart, srcRowStep, target, rowStart, rowStep, rowEnd, lastCol, colStep);
					}
					if (copySecond)
					{
						copyPixelsWithKey(source, srcRowStart, colStart, srcRowStep, target, rowStart, rowStep, rowEnd, lastCol, colStep);
					}
				}
				else
				{
					int rowStart = 0;
					int rowEnd = outH;
					int rowStep = 1;
					if ((transform & 2) != 0)
					{
						rowStart = outH - 1;
						rowEnd = -1;
						rowStep = -1;
					}
					int lastCol = outW - 1;
					int colStep = 1;
					int colStart = 0;
					if ((transform & 1) != 0)
					{
						colStep = -1;
						colStart = outW - 1;
					}
					// Unrotated case: source rows are width apart, bit 2 reverses rows and bit 1
					// reverses columns.
					int srcRowStep = rowStep * width;
					int srcRowStart = rowStart * width;
					if (copyFirst)
					{
						copyPixels(source, srcRowStart, colStart, srcRowStep, target, rowStart, rowStep, rowEnd, lastCol, colStep);
					}
					if (copySecond)
					{
						copyPixelsWithKey(source, srcRowStart, colStart, srcRowStep, target, rowStart, rowStep, rowEnd, lastCol, colStep);
					}
				}
				// Records the output size and clears the alpha flag.
				lastWidth = outW;
				lastHeight = outH;
				isDirty = false;
				return target;
			}
			return source;
		}
		return source;
	}

	/**
	 * flag picks the direction: 4 fills columns right to left, 8 left to right, 16 rows bottom to
	 * top and 32 top to bottom, and any other value draws nothing. A span of 0 (width or height 1)
	 * divides by zero.
	 */
	public static void drawGradient(int x, int y, int width, int height, int startColor, int endColor, int flag)
	{
		int r = startColor >> 16 & 0xff;
		int gr = startColor >> 8 & 0xff;
		int b = startColor & 0xff;
		int r1 = endColor >> 16 & 0xff;
		int g1 = endColor >> 8 & 0xff;
		int b1 = endColor & 0xff;
		int rD = r1 - r;
		int gD = g1 - gr;
		int bD = b1 - b;
		int x1 = x + width - 1;
		int y1 = y + height - 1;
		// channels in 16.16 fixed point
		int rFix = r << 16;
		int gFix = gr << 16;
		int bFix = b << 16;
		if (flag == 4)
		{
			int span = x1 - x;
			// Per-line step in 16.16; red 0 to 255 over width 256 gives span 255 and rStep 65536,
			// one level per column, ending at 255.
			int rStep = (rD << 16) / span;
			int gStep = (gD << 16) / span;
			int bStep = (bD << 16) / span;
			for (int i = x1; i >= x; i--)
			{
				// Forces full opacity and keeps only the integer part of each channel.
				screenGraphics.setColor(0xff000000 | rFix >> 16 << 16 | gFix >> 16 << 8 | bFix >> 16);
				drawLine(screenGraphics, i, y, i, y1);
				rFix += rStep;
				gFix += gStep;
				bFix += bStep;
			}
			return;
		}
		if (flag == 8)
		{
			int span = x1 - x;
			int rStep = (rD << 16) / span;
			int gStep = (gD << 16) / span;
			int bStep = (bD << 16) / span;
			for (int i = x; i <= x1; i++)
			{
				screenGraphics.setColor(0xff000000 | rFix >> 16 << 16 | gFix >> 16 << 8 | bFix >> 16);
				drawLine(screenGraphics, i, y, i, y1);
				rFix += rStep;
				gFix += gStep;
				bFix += bStep;
			}
			return;
		}
		if (flag == 16)
		{
			int span = y1 - y;
			int rStep = (rD << 16) / span;
			int gStep = (gD << 16) / span;
			int bStep = (bD << 16) / span;
			for (int i = y1; i >= y; i--)
			{
				screenGraphics.setColor(0xff000000 | rFix >> 16 << 16 | gFix >> 16 << 8 | bFix >> 16);
				drawLine(screenGraphics, x, i, x1, i);
				rFix += rStep;
				gFix += gStep;
				bFix += bStep;
			}
			return;
		}
		if (flag == 32)
		{
			int span = y1 - y;
			int rStep = (rD << 16) / span;
			int gStep = (gD << 16) / span;
			int bStep = (bD << 16) / span;
			for (int i = y; i <= y1; i++)
			{
				screenGraphics.setColor(0xff000000 | rFix >> 16 << 16 | gFix >> 16 << 8 | bFix >> 16);
				drawLine(screenGraphics, x, i, x1, i);
				rFix += rStep;
				gFix += gStep;
				bFix += bStep;
			}
		}
	}

	/**
	 * The pointer callbacks are empty, so touch input is ignored.
	 */
	protected final void pointerReleased(int x, int y)
	{
	}

	protected final void pointerPressed(int x, int y)
	{
	}

	protected final void pointerDragged(int x, int y)
	{
	}

	// Antialiased line: each step draws two pixels whose alpha is split by the fractional position,
	// with the alpha interpolated from alphaStart to alphaEnd along the line.
	private static void drawGradientLine(Graphics g, int x, int y, int x1, int y1, int color, int alphaStart,
			int alphaEnd)
	{
		int dx = x1 - x;
		int dy = y1 - y;
		// The longer axis drives the loop, one step per pixel, with the coverage split between two
		// neighbours along the shorter axis.
		if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy))
		{
			// Swapping endpoints makes the loop run left to right, and the alphas swap with them
			// so each end keeps its own alpha.
			if (x1 < x)
			{
				int t = x;
				x = x1;
				x1 = t;
				t = y;
				y = y1;
				y1 = t;
				t = alphaStart;
				alphaStart = alphaEnd;
				alphaEnd = t;
			}
			int spanX = x1 - x;
			int spanY = y1 - y;
			int slope = 0;
			if (spanX != 0)
			{
				slope = (spanY << 16) / spanX;
			}
			// pos starts one step ahead and the loop stops before x1. From (0,0) to (4,2) the
			// slope is 0x8000, so column 0 sees frac 0x8000 and both pixels get about half weight.
			int pos = (y << 16) + slope;
			int alphaStep = 0;
			if (spanX != 0)
			{
				alphaStep = (alphaEnd - alphaStart << 16) / spanX;
			}
			int[] pair = ImageTransform.obtainBuffer((int[]) null);
			int alpha = alphaStart << 16;
			for (int px = x; px < x1; px++)
			{
				int py = pos >> 16;
				int frac = pos & 0xffff;
				// The weight times the 16.16 alpha keeps only the top byte, about weight * alpha /
				// 256; frac 0 with alpha 255 gives 254, and the other pixel gets the remaining
				// weight.
				pair[0] = ((65535 - frac) >> 8) * alpha & ~0xffffff | color;
				pair[1] = (frac >> 8) * alpha & ~0xffffff | color;
				drawRgbBlock(g, pair, 0, 1, px, py, 1, 2, true, true, 0, -1, true);
				pos += slope;
				alpha += alphaStep;
			}
			return;
		}
		// Steep case mirrors the shallow one with x and y swapped, running top to bottom.
		if (y1 < y)
		{
			int t = x;
			x = x1;
			x1 = t;
			t = y;
			y = y1;
			y1 = t;
			t = alphaStart;
			alphaStart = alphaEnd;
			alphaEnd = t;
		}
		int spanX = x1 - x;
		int spanY = y1 - y;
		int slope = 0;
		if (spanY != 0)
		{
			slope = (spanX << 16) / spanY;
		}
		int pos = (x << 16) + slope;
		int alphaStep = 0;
		if (spanY != 0)
		{
			alphaStep = (alphaEnd - alphaStart << 16) / spanY;
		}
		int alpha = alphaStart << 16;
		int[] pair = ImageTransform.lineBuffer;
		for (int py = y; py < y1; py++)
		{
			int px = pos >> 16;
			int frac = pos & 0xffff;
			pair[0] = ((65535 - frac) >> 8) * alpha & ~0xffffff | color;
			pair[1] = (frac >> 8) * alpha & ~0xffffff | color;
			// Here the two weighted pixels sit side by side at px and px + 1 on row py.
			drawRgbBlock(g, pair, 0, 2, px, py, 2, 1, true, true, 0, -1, true);
			pos += slope;
			alpha += alphaStep;
		}
	}
}
