package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private static int[] resultBuffer = null;

	private int imageIndex;

	private short[] glyphX;

	private short[] glyphY;

	private byte[] glyphAdvance;

	private short spacing;

	public int lineHeight = 0;

	public String[] texts;

	public boolean[] textIsEncoded;

	private static StringBuffer[] variables;

	private int glyphCount = 0;

	public static int visibleLines = 1;

	public int currentIndex = -1;

	public String glyphChars = null;

	public int padLeft = 0;

	public int padRight = 0;

	public static StringBuffer scratch = new StringBuffer();

	public boolean loaded = false;

	public int alignment = 4;

	public int prevAlignment = 4;

	private static boolean breakAtSpace = false;

	private static int[] lineInfo = new int[5];

	private static int[] wrapResult = new int[2];

	private static int[] measureResult = new int[6];

	private static int[] resultPool = new int[125];

	public static void initVariables() {
		variables = new StringBuffer[10];
		for (int i = 0; i < 10; i++) {
			variables[i] = new StringBuffer();
		}
		resultBuffer = new int[250];
	}

	public BitmapFont(int image, String resource) {
		DataInputStream dataStream = null;
		InputStream inputStream = null;

		try {
			imageIndex = image;
			TextPager.loadImage(imageIndex);
			Image img = TextPager.images[imageIndex];
			int imgWidth = img.getWidth();

			// Load characters

			inputStream = this.getClass().getResourceAsStream(resource);
			if (inputStream == null)
				throw new IOException();

			dataStream = new DataInputStream(inputStream);

			dataStream.readByte();// version

			glyphCount = dataStream.readByte() & 0xFF;
			lineHeight = dataStream.readByte() & 0xFF;
			padLeft = dataStream.readByte();
			padRight = dataStream.readByte();

			spacing = dataStream.readByte();
			glyphCount += 5;

			// Allocate arrays
			glyphX = new short[glyphCount];
			glyphY = new short[glyphCount];
			glyphAdvance = new byte[glyphCount];

			// Read glyph advances and positions in the font image

			int i = 0;
			for (i = 0; i < glyphCount - 5; i++) {
				glyphAdvance[i] = dataStream.readByte();

				glyphX[i] = dataStream.readShort();

				while (glyphX[i] >= imgWidth) {
					glyphX[i] -= imgWidth;
					glyphY[i] += lineHeight;
				}
			}

			// Five extra glyphs without an image
			for (int q = 0; q < 5; q++) {
				glyphAdvance[i + q] = 0;
				glyphX[i + q] = -1;
				glyphY[i + q] = -1;
			}

			glyphAdvance[i++] = (byte) padLeft;
			glyphAdvance[i] = (byte) padRight;

		} catch (IOException io) {
		}

		// Close streams
		for (int i = 0; i < 2; i++) {
			try {
				switch (i) {
				case 0:
					if (inputStream != null) {
						inputStream.close();
						inputStream = null;
					}
					break;

				case 1:
					if (dataStream != null) {
						dataStream.close();
						dataStream = null;
					}
					break;
				}
			} catch (IOException io) {
			}
		}
	}

	public final void loadText(String resource, int textIndex) {
		InputStream inputStream = null;
		DataInputStream dataStream = null;

		texts = null;

		try {
			inputStream = this.getClass().getResourceAsStream(resource);
			if (inputStream == null)
				throw new IOException();
			dataStream = new DataInputStream(inputStream);

			int numTexts = dataStream.readShort();

			texts = new String[numTexts];
			textIsEncoded = new boolean[numTexts];

			for (int t = 0; t < numTexts; t++) {

				texts[t] = dataStream.readUTF();

				textIsEncoded[t] = expandVariables(texts[t]);

			}

			selectText(textIndex);

		} catch (IOException io) {
		}

		// Close streams
		for (int i = 0; i < 2; i++) {
			try {
				switch (i) {
				case 0:
					if (inputStream != null) {
						inputStream.close();
						inputStream = null;
					}
					break;

				case 1:
					if (dataStream != null) {
						dataStream.close();
						dataStream = null;
					}
					break;
				}
			} catch (IOException io) {
			}
		}
		System.gc();
		loaded = true;

	}

	private void selectText(int textIndex) {
		currentIndex = textIndex;

		scratch.setLength(0);
		scratch.append(texts[currentIndex]);
		scratch.append((char) 0x20); // word delimiter
		scratch.append((char) 0xa0);
		scratch.append('\n'); // line break
		glyphChars = scratch.toString();
	}

	public final String getText(int textIndex) {
		if (!loaded)
			return null;

		return texts[textIndex];
	}

	public static void setVariable(int number, String text) {
		variables[number].setLength(0);
		variables[number].append(text);
	}

	public static void setVariableInt(int number, int value) {
		variables[number].setLength(0);
		variables[number].append(value);
	}

	public final void setAlignment(int alignmentMask) {
		prevAlignment = alignment;
		alignment = alignmentMask;
	}

	public final void restoreAlignment() {
		alignment = prevAlignment;
	}

	private boolean expandVariables(String src) {

		scratch.setLength(0);
		scratch.append(src);
		return expandVariablesIn(scratch);
	}

	private static boolean expandVariablesIn(StringBuffer src) {

		boolean foundEscape = false;

		for (int i = 0; i < src.length(); i++) {

			char c = src.charAt(i);

			if (c == '\u0002')
				i += 2;

			if (c == '\u0001') {
				if (i + 1 < src.length()) {
					char index = src.charAt(i + 1);
					src.delete(i, i + 2);
					if (index < 10) {

						int length = variables[index].length();
						for (int j = length - 1; j >= 0; j--)
							src.insert(i, variables[index].charAt(j));

						// Past the value, so the loop's step lands on the character after it.
						i += variables[index].length() - 1;
					}
					foundEscape = true;
				} else {
					src.deleteCharAt(i);
				}
			}

		}

		return foundEscape;

	}

	private void measureLine(int[] r, StringBuffer text, int maxWidth,
			int lineStart) {

		if (maxWidth <= 0) {
			maxWidth = Integer.MAX_VALUE;
		}

		int width = 0;
		int lineEnd = lineStart;

		int lineCharCount = 0;

		// r[3] tells how the measured part ends: 4 line break, 5 end of text
		r[4] = lineHeight;
		r[3] = 0;

		while (lineEnd < text.length()) {

			r[2] = width;

			if (lineCharCount > 0) {
				// Account for character spacing
				width += spacing;
			}
			lineCharCount++;

			char c = text.charAt(lineEnd);

			if (c == '\u0002') {
				// Skip escape sequence
				lineEnd += 2;

			} else {

				int characterIndex = glyphChars.indexOf(c);

				if (characterIndex >= 0) {

					width += glyphAdvance[characterIndex];

					if (c == '\n') {
						// Forced line break
						r[3] = 4;
						break;

					} else if (" \u200b".indexOf(c) >= 0) {
						// Whitespace is good place to break a line
						if (breakAtSpace) {
							r[3] = 1;
							break;
						} else {
							r[3] = 0;
							break;
						}
					} else if ("".indexOf(c) >= 0) {
						r[3] = 1;
						break;

					} else if ("".indexOf(c) >= 0) {
						r[3] = 2;
						break;

					} else if (width <= maxWidth) {
						// The 'normal' state - glyphs fit fine
						r[3] = 1;

					} else if (width > maxWidth) {
						if (lineEnd > lineStart) {
							// Done with the line
							lineEnd--;

							width = width - glyphAdvance[characterIndex];
							if (lineCharCount > 0) {
								width -= spacing;
							}
							break;
						} else {
							// Don't leave a line empty - just truncate it
							r[3] = 1;
							break;
						}
					}

				}
			}

			lineEnd++;

		}

		r[0] = lineEnd;
		r[1] = width;

		// Last line
		if (lineEnd == text.length()) {
			r[3] = 5;
			r[2] = width;
		}
	}

	private void layoutLine(int[] r, int maxWidth, StringBuffer text,
			int lineStart) {

		if (maxWidth <= 0) {
			maxWidth = Integer.MAX_VALUE;
		}

		int lineEnd = lineStart;
		int lineCount = 0;
		int lastType = -1;

		int lastHyphenWidth = 0;
		int totalWidth = 0;
		int textStart = lineStart;

		int hyphenation = 0;

		int lastWordDelta = 0;

		r[5] = lineHeight;

		while (lineEnd < text.length()) {

			if (lineEnd < 0)
				break;

			hyphenation = 0;

			measureLine(lineInfo, text, maxWidth, lineEnd);

			lineCount++;
			int wordEnd = lineInfo[0];
			int type = lineInfo[3];

			// Skip leading whitespace
			if (!breakAtSpace && wordEnd == textStart && type == 0) {
				lineEnd++;
				textStart++;
				continue;
			}

			int widthWithBreak = totalWidth + lineInfo[1];

			int totalNewWidth = totalWidth + lineInfo[2];

			int delta = lineInfo[1] - lineInfo[2];

			if (totalWidth > 0) {
				widthWithBreak += spacing;
				totalNewWidth += spacing;
			}

			if (type != 4) {
				if (type == 0) {
					if (widthWithBreak > maxWidth) {
						if (totalNewWidth <= maxWidth || lineCount == 1) {

							lineEnd = wordEnd + 1;
							totalWidth = totalNewWidth;
							lastWordDelta = 0;
						}
						break;
					}
					hyphenation = 1;

					if (lastType == 0 && wordEnd == lineEnd) {
						lastWordDelta += delta;
					} else
						lastWordDelta = delta;

					lineEnd = wordEnd + 1;
					totalWidth = widthWithBreak;
				} else if (type == 1) {

					if (widthWithBreak > maxWidth && lineCount != 1)
						break;

					hyphenation = 1;
					lineEnd = wordEnd + 1;
					totalWidth = widthWithBreak;
					lastWordDelta = 0;
				} else if (type == 2) {
					if (widthWithBreak > maxWidth) {
						if (totalNewWidth <= maxWidth || lineCount == 1) {

							lineEnd = wordEnd + 1;
							totalWidth = totalNewWidth;
							lastWordDelta = 0;
						}
						break;
					}
					hyphenation = 1;
					lineEnd = wordEnd + 1;
					totalWidth = widthWithBreak;
					lastWordDelta = 0;
				} else if (type == 5) {

					if (totalNewWidth <= maxWidth || lineCount == 1) {

						lineEnd = wordEnd;
						totalWidth = totalNewWidth;
						lastWordDelta = 0;
					}
					break;
				}

				if (hyphenation > 0) {
					if (lineInfo[4] > r[5]) {
						r[5] = lineInfo[4];
					}
				}

				lastType = type;
				lastHyphenWidth = delta;

				continue;
			} else {

				if (totalNewWidth <= maxWidth) {

					if (lineInfo[4] > r[5]) {
						r[5] = lineInfo[4];
					}

					lineEnd = wordEnd + 1;
					totalWidth = totalNewWidth;
				}
				lastWordDelta = 0;
				break;
			}
		}

		if (lastType == 0)
			totalWidth -= lastWordDelta;

		r[4] = lastType;
		r[0] = textStart;
		r[2] = lineEnd;
		r[1] = lineEnd;

		r[3] = totalWidth;

		if (lastType == 3) {
			r[3] += lastHyphenWidth;
		}
	}

	private int[] wrapText(StringBuffer text, int maxWidth, int maxLines,
			int blocks, int startOffset) {

		if (maxWidth <= 0)
			maxWidth = Integer.MAX_VALUE;

		int lineNum = 0;
		int totalLines = maxLines * blocks;

		int maxOffset = 0;

		int currentOffset = startOffset;

		while (currentOffset < text.length()) {
			char ch = text.charAt(currentOffset);

			// Skip a linefeed at the start of a block of lines
			if (ch == '\n' && maxLines > 1 && lineNum % maxLines == 0) {
				currentOffset++;
			}

			if (lineNum >= totalLines) {
				wrapResult[0] = currentOffset;
				wrapResult[1] = maxOffset;
				return wrapResult;
			}

			layoutLine(measureResult, maxWidth, text, currentOffset);

			if (lineNum < totalLines || maxLines == 1) {

				if (measureResult[3] > maxOffset)
					maxOffset = measureResult[3];
				currentOffset = measureResult[2];
			}
			lineNum++;
		}

		wrapResult[0] = -1; // No more text
		wrapResult[1] = maxOffset;

		return wrapResult;
	}

	public final int[] measureText(boolean copy, int textIndex, int maxWidth,
			int maxLines, int startOffset) {
		if (!loaded)
			return null;

		scratch.setLength(0);
		scratch.append(texts[textIndex]);

		if (textIsEncoded[textIndex])
			expandVariablesIn(scratch);

		return measureBufferLines(copy, scratch, maxWidth, maxLines, Integer.MAX_VALUE,
				startOffset);
	}

	public final int[] measureBuffer(boolean copy, StringBuffer text,
			int maxWidth, int maxLines, int startOffset) {
		return measureBufferLines(copy, text, maxWidth, maxLines, Integer.MAX_VALUE,
				startOffset);
	}

	private int[] measureBufferLines(boolean copy, StringBuffer text,
			int maxWidth, int maxLines, int lines, int startOffset) {

		if (maxWidth <= 0)
			maxWidth = Integer.MAX_VALUE;

		int p = 0;

		int maxWidth2 = 0;

		int h = 0;

		int[] wrapped = null;

		resultBuffer[p++] = startOffset;

		int offset = startOffset;

		while (maxLines > 0 && h < lines
				&& (offset = (wrapped = wrapText(text, maxWidth, maxLines, 1, offset))[0]) >= 0) {
			maxWidth2 = wrapped[1];

			resultBuffer[p++] = maxWidth2;
			resultBuffer[p++] = offset;

			h++;
		}

		resultBuffer[p++] = wrapped[1];

		int[] results;
		int size = p;
		if (copy) {
			results = new int[size + 1];
		} else {
			// Use a bigger result buffer if needed
			if (size + 1 > resultPool.length) {
				results = new int[size + 1];
			} else {
				results = resultPool;
			}
		}

		results[0] = size >> 1;

		for (int i = 0; i < size; i++)
			results[i + 1] = resultBuffer[i];

		return results;
	}

	public final void drawText(Graphics g, int xCoord, int yCoord, int textIndex) {
		drawTextAt(
				g,
				xCoord,
				yCoord,
				GameCanvas.screenWidth
						- ((alignment & 1) != 0 ? 0 : xCoord),
				textIndex, 0);
	}

	public final void drawTextAt(Graphics g, int xCoord, int yCoord,
			int maxWidth, int textIndex, int startOffset) {
		if (!loaded)
			return;
		scratch.setLength(0);
		scratch.append(texts[textIndex]);

		if (textIsEncoded[textIndex])
			expandVariablesIn(scratch);

		drawBufferAt(g, xCoord, yCoord, maxWidth, scratch, startOffset);
	}

	public final void drawBuffer(Graphics g, int xCoord, int yCoord,
			StringBuffer text) {
		drawBufferAt(
				g,
				xCoord,
				yCoord,
				GameCanvas.screenWidth
						- ((alignment & 1) != 0 ? 0 : xCoord),
				text, 0);
	}

	public final void drawBufferAt(Graphics g, int xCoord, int yCoord,
			int maxWidth, StringBuffer text, int startOffset) {

		int[] result = measureBufferLines(false, text, maxWidth, 1,
				Integer.MAX_VALUE, startOffset);

		drawLines(g, xCoord, yCoord, maxWidth, text, 0, result);
	}

	private void drawLines(Graphics g, int xCoord, int yCoord, int maxWidth,
			StringBuffer text, int lineOffset, int[] lines) {
		Image fontImg = TextPager.images[imageIndex];
		if (maxWidth <= 0)
			maxWidth = Integer.MAX_VALUE;

		int lineStart = 0;
		int lineEnd = 0;

		int m = 0, j = lineOffset;
		if (lines == null) { // Lines are laid out while drawing
			m = Integer.MAX_VALUE;
			j = 0;
		} else { // Precomputed line offsets
			m = lines[0];
		}

		int y = yCoord;

		int nextChar = lineOffset;

		for (; j - (lines == null ? 0 : lineOffset) < m; j++) {
			if ((j - (lines == null ? 0 : lineOffset)) >= visibleLines) {
				return; // No more lines to render.
			}

			char c;

			if (lines == null && nextChar < text.length()) {
				c = text.charAt(nextChar);
				if (c == '\n' && j == 0) {
					nextChar++;
				}
			}

			if (lines == null) {
				layoutLine(measureResult, maxWidth, text, nextChar);
				nextChar = measureResult[2];

				lineStart = measureResult[0];
				lineEnd = measureResult[1];
			} else {
				lineStart = lines[1 + (j << 1)];

				if (j + 1 < m)
					lineEnd = lines[1 + ((j + 1) << 1)];
				else
					lineEnd = text.length();
			}

			int x = xCoord;
			if (lines == null && (alignment & 1) != 0) {
				x -= (measureResult[3]) >> 1;
			} else if (lines == null && (alignment & 8) != 0) {
				x -= measureResult[3];
			}
			if (lines != null && (alignment & 1) != 0) {
				x -= (lines[1 + (j << 1) + 1]) >> 1;

			} else if (lines != null && (alignment & 8) != 0) {
				x -= lines[1 + (j << 1) + 1];

			}

			char ch;

			for (int k = lineStart; k < lineEnd; k++) {
				ch = text.charAt(k);
				if (ch == '\u0002')
					k += 2;
				else {
					int glyph = glyphChars.indexOf(ch);
					if (glyph >= 0) {

						if (!(glyphAdvance[glyph] <= 0 || ((glyphX[glyph] < 0) && (glyphY[glyph] < 0)))) {

							// Soft hyphens only show at the end of a line
							if ("\u00ad".indexOf(text.charAt(k)) >= 0
									&& k != lineEnd - 1) {
								continue;
							}

							TextPager.drawClipped(g, fontImg, x, y,
									glyphAdvance[glyph], lineHeight,
									glyphX[glyph], glyphY[glyph]);
						}

						x += glyphAdvance[glyph] + spacing;
					}
				}
			}

			y += lineHeight;
		}

	}

	public final int getTextWidth(int textIndex) {
		if (!loaded)
			return 0;

		scratch.setLength(0);
		scratch.append(texts[textIndex]);

		if (textIsEncoded[textIndex])
			expandVariablesIn(scratch);

		return measureWidth(scratch);

	}

	public final int getStringWidth(String text) {

		scratch.setLength(0);
		scratch.append(text);

		return measureWidth(scratch);
	}

	public final int measureWidth(StringBuffer text) {
		layoutLine(measureResult, 0, text, 0);
		return measureResult[3];
	}

}
