/*
 * Static helpers that share one set of static fields. They cover a one-slot cache of packed
 * resource files read from the application JAR, a big-endian reader over a byte buffer with a
 * postfix expression evaluator, and a stack of image indices loaded in bursts of about 100 ms
 * while a progress bar reports how far loading has got. They also handle keypad text entry, saving
 * and loading a player name in a record store, 16.16 fixed-point and money formatting, and
 * splitting long text into pages inside a box. setCode must run before the byte readers and
 * evaluateExpression. startPaging or startTextBuffer must run before turnPage and paintPage.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class TextPager {
	/**
	 * Page table from the layout's measuring call: breaks[0] is compared with pageIndex + 1 as the
	 * page count, and breaks[1 + 2 * p] is the text offset where page p starts.
	 */
	private static int[] breaks;
	/**
	 * 0 when the pages come from textBuffer, 1 when they come from the text index; paintPage picks
	 * its draw call from this.
	 */
	private static int textSourceKind;
	private static int textIndex;
	private static StringBuffer textBuffer;
	/**
	 * When true, paging backward and both page arrows are suppressed.
	 */
	public static boolean fixedPage;
	private static int pageOffset;
	private static int linesPerPage;
	private static int pageIndex;
	/**
	 * 1 when no later page exists, otherwise 0; forward paging stops at 1.
	 */
	public static int onLastPage;
	public static int padding;
	public static int originX;
	public static int originY;
	public static int textWidth;
	public static int areaHeight;
	public static BitmapFont layout;
	/**
	 * Parallel arrays indexed by cache slot; initCache sizes them for a single slot, and an empty
	 * name marks a free slot.
	 */
	public static StringBuffer[] cacheNames;
	public static int[] entryCounts;
	public static int[][] entryOffsets;
	public static byte[][][] entryData;
	/**
	 * The last eight slots handed out, newest first, used to count recent use when no slot is
	 * free.
	 */
	public static int[] recentIndices;
	public static int[] useCounts;
	/**
	 * Buffer and cursor for readByte, readWord, readInt and evaluateExpression; every read
	 * advances codePos.
	 */
	private static byte[] code;
	private static int codePos;
	/**
	 * Images loaded lazily by index into ImagePaths.paths; entries 4 and 5 are also drawn as page
	 * arrows.
	 */
	public static Image[] images;
	/**
	 * Stack of image indices waiting to load; stackTop is -1 when empty, and stackIndex takes the
	 * top on each push and 0 once the stack empties, so it serves as the progress total.
	 */
	public static int stackTop;
	public static int[] stack;
	public static int stackIndex;
	private static int borderColor;
	/**
	 * Keypad state: lastKey is the last digit pressed or -1, and charIndex is the position within
	 * that key's character string.
	 */
	public static int lastKey;
	public static int charIndex;
	public static int maxLength;
	public static int inputMode;
	public static int repeatTimer;
	public static StringBuffer[] slots;
	/**
	 * When true, writeRecord skips opening its error dialog.
	 */
	public static boolean errorReported;
	/**
	 * Operand stack for evaluateExpression, limited to 20 values.
	 */
	public static int[] opStack;

	static {
		TextPager.padding = 4;
		TextPager.images = new Image[42];
		// -1 marks an empty image stack; lastKey and charIndex also start at -1, meaning no key is
		// pending.
		TextPager.stackTop = -1;
		TextPager.stack = new int[170];
		TextPager.borderColor = 0xCC9966;
		TextPager.lastKey = -1;
		TextPager.charIndex = -1;
		TextPager.inputMode = 2;
		TextPager.repeatTimer = -1;
		TextPager.slots = new StringBuffer[4];
		TextPager.errorReported = false;
		TextPager.opStack = new int[20];
	}

	/**
	 * Allocates the cache arrays for one slot, with all eight recency entries pointing at slot 0.
	 */
	private static void initCache() {
		TextPager.cacheNames = new StringBuffer[1];
		TextPager.entryCounts = new int[1];
		TextPager.entryOffsets = new int[1][];
		TextPager.entryData = new byte[1][][];
		TextPager.recentIndices = new int[8];
		TextPager.useCounts = new int[1];
		for (int i = 0; i < 1; ++i) {
			TextPager.cacheNames[i] = new StringBuffer();
		}
		for (int i = 0; i < 8; ++i) {
			TextPager.recentIndices[i] = 0;
		}
	}

	/**
	 * Returns the slot whose stored name equals the given name, or -1.
	 */
	private static int findCached(final String name) {
		for (int i = 0; i < 1; ++i) {
			if (name.compareTo(TextPager.cacheNames[i].toString()) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Shifts the recency list down by one, dropping the oldest entry, and puts the slot at the
	 * front.
	 */
	private static void markRecent(final int slot) {
		for (int i = 7; i > 0; --i) {
			TextPager.recentIndices[i] = TextPager.recentIndices[i - 1];
		}
		TextPager.recentIndices[0] = slot;
	}

	// Loads a packed resource file into a cache slot and returns the slot
	private static int loadPack(final String name) {
		// The cache is created on first use.
		if (TextPager.cacheNames == null) {
			initCache();
		}
		int slot;
		// On a hit the slot is marked recent and returned without reading anything.
		if ((slot = findCached(name)) != -1) {
			markRecent(slot);
			return slot;
		}
		for (int j = 0; j < 1; ++j) {
			if (TextPager.cacheNames[j].length() == 0) {
				slot = j;
				break;
			}
		}
		// With no free slot, each slot's occurrences in the eight-entry recency list are counted
		// and a slot with at most 8 uses is chosen; the loop keeps the last slot that passes.
		if (slot == -1) {
			for (int j = 0; j < 1; ++j) {
				TextPager.useCounts[j] = 0;
			}
			for (int j = 0; j < 8; ++j) {
				++TextPager.useCounts[TextPager.recentIndices[j]];
			}
			for (int j = 0; j < 1; ++j) {
				if (TextPager.useCounts[j] <= 8) {
					slot = j;
				}
			}
		}
		// The old contents are dropped before the new arrays are allocated, so memory can be
		// reclaimed first.
		clearSlot(slot);
		InputStream inputStream = null;
		DataInputStream dataInputStream = null;
		// The name is stored before reading; if the read fails, clearSlot empties it again so the
		// slot counts as free.
		TextPager.cacheNames[slot].setLength(0);
		TextPager.cacheNames[slot].append(name);
		try {
			inputStream = GameCanvas.midlet.getClass().getResourceAsStream(name);
			dataInputStream = new DataInputStream(inputStream);
			// File layout: an int entry count, one int offset per entry, then for each entry an
			// int size followed by that many bytes.
			TextPager.entryCounts[slot] = dataInputStream.readInt();
			TextPager.entryOffsets[slot] = new int[TextPager.entryCounts[slot]];
			for (int k = 0; k < TextPager.entryCounts[slot]; ++k) {
				// Subtracts the byte position of this offset field (4 for the count plus 4 per
				// earlier field); a stored 100 for entry 2 becomes 100 - 12 = 88.
				TextPager.entryOffsets[slot][k] = dataInputStream.readInt() - (4 + (k << 2));
			}
			TextPager.entryData[slot] = new byte[TextPager.entryCounts[slot]][];
			for (int k = 0; k < TextPager.entryCounts[slot]; ++k) {
				final int size;
				// A size of zero or less gets a one-byte placeholder, so a successful load never
				// leaves an entry null.
				if ((size = dataInputStream.readInt()) > 0) {
					TextPager.entryData[slot][k] = new byte[size];
					int offset = 0;
					int read = 1;
					// read may return fewer bytes than asked, so it repeats until the array is
					// full or read returns 0 or -1; reading the raw stream is possible because
					// DataInputStream keeps no buffer of its own.
					while (offset < TextPager.entryData[slot][k].length && read > 0) {
						read = inputStream.read(TextPager.entryData[slot][k], offset, TextPager.entryData[slot][k].length - offset);
						offset += read;
					}
				}
				else {
					TextPager.entryData[slot][k] = new byte[1];
				}
			}
		}
		catch (Exception ex) {
			clearSlot(slot);
		}
		// Each stream is closed inside its own try, so a failure closing the first still lets the
		// second be closed.
		for (int i2 = 0; i2 < 2; ++i2) {
			try {
				switch (i2) {
					case 0: {
						if (inputStream != null) {
							inputStream.close();
							inputStream = null;
						}
						continue;
					}
					case 1: {
						if (dataInputStream != null) {
							dataInputStream.close();
							dataInputStream = null;
						}
						continue;
					}
				}
			}
			catch (Exception ex2) {}
		}
		return slot;
	}

	/**
	 * Loads or finds the pack, then looks the slot up again by name and returns the stored bytes
	 * for that index.
	 */
	public static byte[] getEntry(final String name, final int index) {
		loadPack(name);
		final int slot = findCached(name);
		if (TextPager.entryData[slot][index] == null) {
			return null;
		}
		return TextPager.entryData[slot][index];
	}

	/**
	 * Reads a big-endian short count and that many shorts straight from a resource, bypassing the
	 * cache. Returns null if opening fails or the count is negative; a failure partway through
	 * leaves zeros in the rest of the array.
	 */
	public static short[] readShorts(final String name) {
		DataInputStream dataInputStream = null;
		short[] array = null;
		try {
			final InputStream inputStream = GameCanvas.midlet.getClass().getResourceAsStream(name);
			dataInputStream = new DataInputStream(inputStream);
			final short count = dataInputStream.readShort();
			array = new short[count];
			for (int i = 0; i < count; ++i) {
				array[i] = dataInputStream.readShort();
			}
		}
		catch (Exception ex) {}
		try {
			if (dataInputStream != null) {
				dataInputStream.close();
			}
		}
		catch (Exception ex2) {}
		return array;
	}

	public static short[] getEntryShorts(final String name, final int index) {
		loadPack(name);
		final int slot = findCached(name);
		// Entry bytes are decoded as big-endian shorts; an odd final byte is ignored, and bytes
		// 0x01, 0x02 give 258.
		final short[] array = new short[TextPager.entryData[slot][index].length >> 1];
		for (int i = 0; i < array.length; ++i) {
			array[i] = (short)((TextPager.entryData[slot][index][i << 1] & 0xFF) << 8 | (TextPager.entryData[slot][index][(i << 1) + 1] & 0xFF));
		}
		return array;
	}

	/**
	 * Frees a slot's name and data, then requests garbage collection.
	 */
	private static void clearSlot(final int slot) {
		TextPager.cacheNames[slot].setLength(0);
		TextPager.entryOffsets[slot] = null;
		if (TextPager.entryData[slot] != null) {
			TextPager.entryData[slot] = null;
		}
		System.gc();
	}

	/**
	 * Called after every image load in loadQueued, so pack data is not held in memory alongside
	 * the images.
	 */
	private static void clearCache() {
		for (int i = 0; i < 1; ++i) {
			clearSlot(i);
		}
	}

	public static void setCode(final byte[] array, final int position) {
		TextPager.code = array;
		TextPager.codePos = position;
	}

	public static int readByte() {
		return TextPager.code[TextPager.codePos++] & 0xFF;
	}

	/**
	 * Unsigned big-endian 16-bit value in the range 0 to 65535.
	 */
	public static int readWord() {
		return (TextPager.code[TextPager.codePos++] & 0xFF) << 8 | (TextPager.code[TextPager.codePos++] & 0xFF);
	}

	/**
	 * Two words combined high word first: bytes 00 01 00 02 give 65538.
	 */
	public static int readInt() {
		return readWord() << 16 | readWord();
	}

	public static int getCodePos() {
		return TextPager.codePos;
	}

	public static void push(final int value) {
		// Once all 170 entries are used, further pushes are dropped.
		if (TextPager.stackTop == 169) {
			return;
		}
		TextPager.stackTop++;
		TextPager.stackIndex = TextPager.stackTop;
		TextPager.stack[TextPager.stackTop] = value;
	}

	// Loads queued images for about 100 ms
	public static void loadQueued() {
		// Loads from the top of the stack down, so the last index pushed loads first. The loop
		// keeps spinning until 100 ms have passed, even after the stack empties.
		final long currentTimeMillis = System.currentTimeMillis();
		do {
			if (TextPager.stackTop >= 0) {
				loadImage(TextPager.stack[TextPager.stackTop]);
				clearCache();
				--TextPager.stackTop;
				if (TextPager.stackTop < 0) {
					TextPager.stackIndex = 0;
				}
			}
		} while (System.currentTimeMillis() - currentTimeMillis < 100L);
	}

	public static void drawProgress(final Graphics graphics) {
		// Passes the total as stackIndex and the loaded count as stackIndex - stackTop: with
		// stackIndex 4 and stackTop 2, that is 2 of 4.
		drawProgress(graphics, TextPager.stackIndex, TextPager.stackIndex - TextPager.stackTop);
	}

	public static void drawProgress(final Graphics graphics, final int total, final int done) {
		if (total <= 0) {
			return;
		}
		// The bar is 80% of the screen width, centred, 15 px above the bottom; on a 240-pixel
		// screen barWidth is 192 and barX is 24, and 3 of 4 done fills 144 pixels.
		final int barWidth = GameCanvas.screenWidth * 80 / 100;
		final int barY = GameCanvas.screenHeight - 15;
		final int barX = GameCanvas.screenWidth - barWidth >> 1;
		final int filled = barWidth * done / total;
		graphics.setColor(0);
		graphics.fillRect(barX - 2, barY, barWidth + 3, 6);
		graphics.setColor(TextPager.borderColor);
		graphics.drawRect(barX - 2, barY, barWidth + 3, 6);
		if (GameCanvas.font != null && GameCanvas.settings[2] != 0) {
			GameCanvas.font.drawText(graphics, (GameCanvas.screenWidth >> 1) - (GameCanvas.font.getTextWidth(464) >> 1), barY - GameCanvas.font.lineHeight - 1, 464);
		}
		for (int i = barX; i < barX + filled; ++i) {
			// Each column's colour rises with its x position and is capped at 255, so the fill
			// brightens to the right.
			graphics.setColor(Math.min(100 + i, 255), Math.min(21 + i, 255), Math.min(15 + i, 255));
			graphics.drawLine(i, barY + 2, i, barY + 4);
		}
	}

	/**
	 * Cached by index; a failed load returns null and leaves the entry empty, so a later call
	 * tries again.
	 */
	public static Image loadImage(final int index) {
		if (TextPager.images[index] != null) {
			return TextPager.images[index];
		}
		Image image = null;
		try {
			image = Image.createImage(ImagePaths.paths[index]);
			TextPager.images[index] = image;
		}
		catch (Throwable t) {}
		return image;
	}

	public static void handleTextInput(final StringBuffer sb) {
		// The first key mask deletes the last character and ends any repeat cycle; the second only
		// ends the cycle.
		if (InputBase.isKeyDown(4194304) != 0) {
			if (sb.length() >= 1) {
				sb.setLength(sb.length() - 1);
			}
			TextPager.lastKey = -1;
			GameCanvas.needsRepaint = true;
		}
		if (InputBase.isKeyDown(8388608) != 0) {
			TextPager.lastKey = -1;
		}
		final int key = InputBase.getDigitPressed();
		if (key != -1) {
			boolean repeat = false;
			GameCanvas.needsRepaint = true;
			// Outside mode 1, pressing the same digit again counts as a repeat, so typeKey
			// replaces the last character instead of appending one.
			if (TextPager.inputMode != 1) {
				if (key == TextPager.lastKey) {
					repeat = true;
				}
				TextPager.repeatTimer = 10;
				TextPager.lastKey = key;
			}
			typeKey(sb, key, repeat);
		}
	}

	// Appends the key's character, or cycles the last one on a repeated press
	private static void typeKey(final StringBuffer sb, final int key, final boolean repeat) {
		TextPager.maxLength = 15;
		BitmapFont bitmapFont = null;
		int firstString;
		if (TextPager.inputMode == 2) {
			bitmapFont = GameCanvas.font;
			firstString = 14;
		}
		else {
			bitmapFont = GameCanvas.font;
			firstString = 4;
		}
		// The key's characters are a font text entry at a base plus the digit: in mode 2, digit 3
		// reads text 17, and in other modes it reads text 7.
		final String keyChars = bitmapFont.getText(firstString + key);
		// Mode 1 always takes the key string's last character and caps the length at 10; the other
		// modes cap it at 15.
		if (TextPager.inputMode == 1) {
			TextPager.charIndex = keyChars.length() - 1;
			TextPager.maxLength = 10;
		}
		else if (repeat) {
			++TextPager.charIndex;
			// Cycles through the key's characters: a three-character key pressed four times gives
			// positions 0, 1, 2, 0.
			if (TextPager.charIndex >= keyChars.length()) {
				TextPager.charIndex = 0;
			}
		}
		else {
			TextPager.charIndex = 0;
		}
		final char typed = keyChars.charAt(TextPager.charIndex);
		// A repeat on an empty buffer falls through and appends instead.
		if (repeat && sb.length() >= 1) {
			sb.setCharAt(sb.length() - 1, typed);
			return;
		}
		if (sb.length() < TextPager.maxLength) {
			sb.append(typed);
			return;
		}
		// When the buffer is full nothing is added, and lastKey is cleared so the next press of
		// the same key is not treated as a repeat.
		TextPager.lastKey = -1;
	}

	// Draws a part of the image, limited to the current clip
	public static boolean drawClipped(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final int srcX, final int srcY) {
		// The destination rectangle is intersected with the current clip, and the whole image is
		// drawn shifted so the source region lands inside the narrowed clip.
		int drawWidth = width;
		int drawHeight = height;
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipRight = clipX + graphics.getClipWidth();
		final int clipBottom = clipY + graphics.getClipHeight();
		int drawX = x;
		int drawY = y;
		if (drawX + drawWidth > clipRight) {
			drawWidth = clipRight - drawX;
		}
		if (drawY + drawHeight > clipBottom) {
			drawHeight = clipBottom - drawY;
		}
		int offsetX = srcX;
		int offsetY = srcY;
		if (drawX + width < clipX || drawX > clipRight || drawY + height < clipY || drawY > clipBottom) {
			return false;
		}
		// Example: with clip x 10, x 4, width 20 and srcX 0, drawWidth becomes 14, offsetX 6 and
		// drawX 10, so the image is drawn at x 4.
		if (drawX < clipX) {
			drawWidth -= clipX - drawX;
			offsetX += clipX - drawX;
			drawX = clipX;
		}
		if (drawY < clipY) {
			drawHeight -= clipY - drawY;
			offsetY += clipY - drawY;
			drawY = clipY;
		}
		graphics.setClip(drawX, drawY, drawWidth, drawHeight);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		graphics.drawImage(image, drawX - offsetX, drawY - offsetY, 20);
		// Restores the caller's clip.
		graphics.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
		return true;
	}

	/**
	 * Opens the store by name, creating it if missing, and returns record 1 as a stream. Returns
	 * null when the store is empty or any step fails; getRecord returns a copy, so the store can
	 * be closed before the stream is used.
	 */
	public static ByteArrayInputStream readRecord(final String name) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(name, true);
		}
		catch (RecordStoreException ex) {}
		ByteArrayInputStream byteArrayInputStream = null;
		boolean found = false;
		try {
			if (recordStore.getNumRecords() > 0) {
				byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
			}
		}
		catch (RecordStoreException ex2) {}
		catch (Throwable t) {}
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
			if (byteArrayInputStream != null) {
				found = true;
			}
		}
		catch (Throwable t2) {}
		if (found) {
			return byteArrayInputStream;
		}
		return null;
	}

	// Returns 0 on success, -1 or -2 on errors, -3 when the store is full
	public static int writeRecord(final String name, final ByteArrayOutputStream byteArrayOutputStream) {
		RecordStore recordStore = null;
		int result = 0;
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			// Overwrites record 1; if it does not exist yet, the InvalidRecordIDException path
			// adds it, expecting the new record to get id 1.
			recordStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
		}
		catch (InvalidRecordIDException ex) {
			try {
				if (recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size()) != 1) {
					result = -1;
				}
			}
			catch (RecordStoreFullException ex2) {
				result = -3;
			}
			catch (Throwable t) {
				result = -2;
			}
		}
		catch (RecordStoreFullException ex3) {
			result = -3;
		}
		catch (Throwable t2) {
			result = -1;
		}
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			}
			catch (Throwable t3) {}
		}
		System.gc();
		// Any failure sets Game.message, and the dialog opens unless errorReported is set.
		if (result != 0) {
			Game.message = "NOT RECORD OK";
			if (!TextPager.errorReported) {
				InputBase.openDialog(1, 0);
			}
		}
		return result;
	}

	// 16.16 fixed-point multiplication
	public static int fixedMul(final long a, final long b) {
		// The 64-bit product keeps precision before the shift: 1.5 (98304) times 2.0 (131072)
		// gives 196608, which is 3.0.
		return (int)(a * b >> 16);
	}

	// 16.16 fixed-point division
	public static int fixedDiv(final long a, final long b) {
		// Example: 3.0 (196608) shifted and divided by 2.0 (131072) gives 98304, which is 1.5.
		final long shifted = a << 16;
		return (int)(shifted / b);
	}

	private static int toInt(final int value) {
		// The arithmetic shift rounds toward negative infinity, so -1.5 gives -2.
		return value >> 16;
	}

	public static int toFixed(final int value) {
		return value << 16;
	}

	public static void appendFixed(final StringBuffer sb, final int value) {
		// Uses one fractional digit.
		appendFixed(sb, value, 1);
	}

	public static void appendFixed(final StringBuffer sb, final int value, final int digits) {
		// A negative value is shown as a sign and its magnitude, so -1.5 reads -1.5, not -2.5.
		final int magnitude = value < 0 ? -value : value;
		if (value < 0) {
			sb.append('-');
		}
		// The integer part is followed by the decimal separator, taken from font text 470.
		sb.append(toInt(magnitude));
		sb.append(GameCanvas.font.getText(470));
		// scale is 10 to the power of digits, so two digits give 100.
		int scale = 10;
		for (int i = 1; i < digits; ++i) {
			scale *= 10;
		}
		int fraction;
		// The fraction is scaled to the requested digits, its leading zeros are kept and trailing
		// zeros are dropped; with two digits 0.5 gives 50, shown as 5, and 0.05 gives 5, shown as 05.
		if ((fraction = scale * (magnitude & 0xFFFF) >> 16) > 0) {
			for (int place = scale / 10; fraction < place; place /= 10) {
				sb.append('0');
			}
			while ((fraction % 10 & 0xFF) == 0x0) {
				fraction /= 10;
			}
		}
		sb.append(fraction);
	}

	// Appends the amount with a dollar sign and grouped thousands
	public static void appendMoney(final StringBuffer sb, int amount) {
		boolean first = true;
		if (amount < 0) {
			sb.append('-');
			amount *= -1;
		}
		sb.append('$');
		int groups = 0;
		// Counts thousands groups above the last three digits: 1234567 gives 2.
		for (int i = amount; i >= 1000; i /= 1000, ++groups) {}
		int rest = amount;
		for (int j = 0; j < groups; ++j) {
			int divisor = 1;
			for (int k = 0; k < groups - j; ++k) {
				divisor *= 1000;
			}
			final int group = rest / divisor;
			if (!first) {
				// Every group after the first is zero-padded to three digits; 1005 becomes $1,
				// separator, then 005, with the separator taken from font text 471.
				if (group < 100) {
					sb.append('0');
				}
				if (group < 10) {
					sb.append('0');
				}
			}
			sb.append(group);
			first = false;
			rest -= group * divisor;
			sb.append(GameCanvas.font.getText(471));
		}
		if (!first) {
			if (rest < 100) {
				sb.append('0');
			}
			if (rest < 10) {
				sb.append('0');
			}
		}
		sb.append(rest);
	}

	/**
	 * Reads a UTF string from record store "pcsname". Returns null when there is no record;
	 * because sb is assigned before readUTF runs, a failed read returns an empty buffer.
	 */
	public static StringBuffer loadPlayerName() {
		ByteArrayInputStream byteArrayInputStream = null;
		DataInputStream dataInputStream = null;
		StringBuffer sb = null;
		try {
			if ((byteArrayInputStream = readRecord("pcsname")) != null) {
				dataInputStream = new DataInputStream(byteArrayInputStream);
				(sb = new StringBuffer()).append(dataInputStream.readUTF());
			}
		}
		catch (IOException ex) {}
		for (int i = 0; i < 2; ++i) {
			try {
				switch (i) {
					case 0: {
						if (byteArrayInputStream != null) {
							byteArrayInputStream.close();
							byteArrayInputStream = null;
						}
						continue;
					}
					case 1: {
						if (dataInputStream != null) {
							dataInputStream.close();
							dataInputStream = null;
						}
						continue;
					}
				}
			}
			catch (IOException ex2) {}
		}
		return sb;
	}

	/**
	 * Writes the name as UTF into the "pcsname" record; a null name writes an empty record.
	 */
	public static void savePlayerName(final StringBuffer sb) {
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream(30);
			dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			if (sb != null) {
				dataOutputStream.writeUTF(sb.toString());
			}
			writeRecord("pcsname", byteArrayOutputStream);
		}
		catch (IOException ex) {}
		for (int i = 0; i < 2; ++i) {
			try {
				switch (i) {
					case 0: {
						if (byteArrayOutputStream != null) {
							byteArrayOutputStream.close();
							byteArrayOutputStream = null;
						}
						continue;
					}
					case 1: {
						if (dataOutputStream != null) {
							dataOutputStream.close();
							dataOutputStream = null;
						}
						continue;
					}
				}
			}
			catch (IOException ex2) {}
		}
	}

	// Evaluates a postfix expression from the code buffer and returns its result
	public static int evaluateExpression() {
		// A count byte is followed by that many 16-bit words, and the top three bits of each word
		// pick its kind.
		final int count = readByte();
		int top = 0;
		for (int i = 0; i < count; ++i) {
			final int op = (TextPager.code[TextPager.codePos++] & 0xFF) << 8 | (TextPager.code[TextPager.codePos++] & 0xFF);
			int target;
			int value;
			if ((op & 0xE000) == 0xE000) {
				// binary operator, low byte is the operator character
				final int right = TextPager.opStack[--top];
				final int left = TextPager.opStack[--top];
				int result = 0;
				// Any operator character not listed pushes 0, and division or modulo by zero also
				// gives 0; the words for 7, 3 and '-' leave 4.
				switch (op & 0xFF) {
					case 37: {
						result = ((right == 0) ? 0 : (left % right));
						break;
					}
					case 42: {
						result = left * right;
						break;
					}
					case 43: {
						result = left + right;
						break;
					}
					case 45: {
						result = left - right;
						break;
					}
					case 47: {
						result = ((right == 0) ? 0 : (left / right));
						break;
					}
				}
				target = top++;
				value = result;
			}
			else if ((op & 0xE000) == 0x8000) {
				// function: 0 gives a random number
				if ((op & 0xFF) == 0) {
					target = top++;
					value = GameCanvas.random.nextInt() & 0x7FFF;
				}
				else {
					target = top++;
					value = 0;
				}
			}
			else if ((op & 0xE000) == 0x4000) {
				// game variable
				target = top++;
				value = GameCanvas.settings[op & 0xFFF];
			}
			else if ((op & 0xE000) == 0xC000) {
				// unsigned constant
				target = top++;
				value = (op & 0xFFF);
			}
			else {
				// signed 13-bit constant
				final int signed = ((op & 0x1000) != 0x0) ? (op | 0xFFFFF000) : op;
				target = top++;
				value = signed;
			}
			TextPager.opStack[target] = value;
		}
		// Returns the bottom entry, the single value a complete expression leaves; a count of 0
		// returns whatever an earlier call left there.
		return TextPager.opStack[0];
	}

	public static void startPaging(final int x, final int y, final int width, final int height, final int textIndex, final BitmapFont layout) {
		// Pages a text from the font's table by index; backward paging is allowed.
		setupPaging(false, x, y, width, height, textIndex, layout);
	}

	private static void setupPaging(final boolean fixedPage, final int x, final int y, final int width, final int height, final int textIndex, final BitmapFont layout) {
		TextPager.textSourceKind = 1;
		// A null layout is stored so that turnPage and paintPage do nothing.
		if (layout == null) {
			TextPager.layout = layout;
			return;
		}
		TextPager.fixedPage = fixedPage;
		TextPager.textIndex = textIndex;
		TextPager.pageOffset = 0;
		TextPager.pageIndex = 0;
		TextPager.layout = layout;
		TextPager.originX = x + TextPager.padding;
		// Reserves room on the right for the image-4 arrow when it is loaded.
		TextPager.textWidth = width - (TextPager.padding << 1) - ((TextPager.images[4] != null) ? TextPager.images[4].getWidth() : 0);
		TextPager.areaHeight = height - (TextPager.padding << 1);
		// The lines fitting a page, after padding is taken off twice.
		TextPager.linesPerPage = (TextPager.areaHeight - (TextPager.padding << 1)) / TextPager.layout.lineHeight;
		TextPager.originY = y;
		TextPager.breaks = TextPager.layout.measureText(true, TextPager.textIndex, TextPager.textWidth, TextPager.linesPerPage, 0);
		// A page count of 1 or less means the first page is also the last.
		TextPager.onLastPage = ((TextPager.breaks[0] <= 1) ? 1 : 0);
		GameCanvas.needsRepaint = true;
	}

	public static void startTextBuffer(final int x, final int y, final int width, final int height, final StringBuffer sb, final BitmapFont layout) {
		// Pages the contents of a StringBuffer; paintPage then uses drawBufferAt.
		setupPaging(false, x, y, width, height, sb, layout);
	}

	private static void setupPaging(final boolean fixedPage, final int x, final int y, final int width, final int height, final StringBuffer textBuffer, final BitmapFont layout) {
		// Same setup as the text-index version, except that pages are measured from the buffer.
		TextPager.textSourceKind = 0;
		if (layout == null) {
			TextPager.layout = layout;
			return;
		}
		TextPager.fixedPage = fixedPage;
		TextPager.textBuffer = textBuffer;
		TextPager.pageOffset = 0;
		TextPager.pageIndex = 0;
		TextPager.layout = layout;
		TextPager.originX = x + TextPager.padding;
		TextPager.textWidth = width - (TextPager.padding << 1) - ((TextPager.images[4] != null) ? TextPager.images[4].getWidth() : 0);
		TextPager.areaHeight = height - (TextPager.padding << 1);
		TextPager.linesPerPage = (TextPager.areaHeight - (TextPager.padding << 1)) / TextPager.layout.lineHeight;
		TextPager.originY = y;
		TextPager.breaks = TextPager.layout.measureBuffer(true, TextPager.textBuffer, TextPager.textWidth, TextPager.linesPerPage, 0);
		TextPager.onLastPage = ((TextPager.breaks[0] <= 1) ? 1 : 0);
		GameCanvas.needsRepaint = true;
	}

	// 0 goes to the next page, 1 to the previous one
	public static void turnPage(final int direction) {
		if (TextPager.layout == null) {
			return;
		}
		// BitmapFont.visibleLines is saved and restored, so other users of the font keep their
		// value.
		final int savedMaxLines = BitmapFont.visibleLines;
		BitmapFont.visibleLines = TextPager.linesPerPage;
		if (direction == 0 && TextPager.onLastPage != 1) {
			GameCanvas.needsRepaint = true;
			++TextPager.pageIndex;
			TextPager.pageOffset = TextPager.breaks[1 + TextPager.pageIndex * 2];
			// Example: with a page count of 3, moving to page 1 gives 3 <= 2, which is false, so
			// not last; moving to page 2 gives 3 <= 3, so it is the last page.
			if (TextPager.breaks[0] <= TextPager.pageIndex + 1) {
				TextPager.onLastPage = 1;
			}
			else {
				TextPager.onLastPage = 0;
			}
		}
		else if (direction == 1 && TextPager.pageIndex > 0 && !TextPager.fixedPage) {
			GameCanvas.needsRepaint = true;
			--TextPager.pageIndex;
			TextPager.onLastPage = 0;
			TextPager.pageOffset = TextPager.breaks[1 + TextPager.pageIndex * 2];
		}
		BitmapFont.visibleLines = savedMaxLines;
	}

	public static void paintPage(final Graphics graphics) {
		if (TextPager.layout == null) {
			return;
		}
		final int savedMaxLines = BitmapFont.visibleLines;
		// Limits drawing to one page of lines, starting from pageOffset.
		BitmapFont.visibleLines = TextPager.linesPerPage;
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (TextPager.textSourceKind == 0) {
			TextPager.layout.drawBufferAt(graphics, TextPager.originX, TextPager.originY + TextPager.padding, TextPager.textWidth, TextPager.textBuffer, TextPager.pageOffset);
		}
		else {
			TextPager.layout.drawTextAt(graphics, TextPager.originX, TextPager.originY + TextPager.padding, TextPager.textWidth, TextPager.textIndex, TextPager.pageOffset);
		}
		if (!TextPager.fixedPage) {
			// Image 4 at the bottom right marks a following page, and image 5 at the top right
			// marks an earlier one.
			if (TextPager.onLastPage != 1 && TextPager.images[4] != null) {
				graphics.drawImage(TextPager.images[4], TextPager.originX + TextPager.textWidth, TextPager.originY + TextPager.layout.lineHeight * TextPager.linesPerPage, 20);
			}
			if (TextPager.pageIndex > 0 && TextPager.images[5] != null) {
				graphics.drawImage(TextPager.images[5], TextPager.originX + TextPager.textWidth, TextPager.originY + TextPager.padding, 20);
			}
		}
		BitmapFont.visibleLines = savedMaxLines;
	}
}
