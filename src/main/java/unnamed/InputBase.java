/*
 * Turns raw key codes into bit masks for a polled, per-frame input model and draws soft-key
 * labels. keyPressed and keyReleased only OR bits into accumulators, and updateKeys moves them
 * into the state that isKeyDown reads, so key tests see a change only after the next updateKeys.
 * The soft-key slots hold text indices that drawSoftKeys renders through GameCanvas.font, with -1
 * meaning the slot shows nothing.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class InputBase extends Canvas {
	// --------------------------------------------------
	// KEY HANDLING
	// --------------------------------------------------
	
	private static int pressedKeys;
	
	/**
	 * Bits of keys pressed and not yet released, rebuilt by updateKeys.
	 */
	private static int latchedKeys;

	/**
	 * Holds only keys pressed since the previous update, not keys held down, so a key held across
	 * frames shows once.
	 */
	private static int currentKeys;

	private static int releasedKeys;

	private static int leftSoftKeyAction = -1;

	private static int rightSoftKeyAction = -1;

	public InputBase() {
		setFullScreenMode(true);
	}

	
	public final static void updateKeys() {
		currentKeys = pressedKeys;

		// Example: pressing and releasing 5 within one frame sets 0x1010 in both accumulators, so
		// currentKeys still reports it while the latched result is (0 | 0x1010) & ~0x1010 = 0.
		latchedKeys = (latchedKeys | pressedKeys) & ~releasedKeys;

		releasedKeys = 0;

		pressedKeys = 0;
	}

	/**
	 * Returns the masked bits rather than a boolean, so any nonzero result means at least one bit
	 * of the given mask is set.
	 */
	public final static int isKeyDown(int key) {
		return currentKeys & key;
	}

	public void keyPressed(int keyCode) {
		switch (keyCode) {
		// soft keys
		case -7:
		case 7:
			pressedKeys |= 0x40000;
			break;
		case -6:
		case 6:
			pressedKeys |= 0x20000;
			break;

		case Canvas.KEY_POUND:
			pressedKeys |= 0x80;
			break;

		case Canvas.KEY_STAR:
			pressedKeys |= 0x20;
			break;

		case Canvas.KEY_NUM0:
			pressedKeys |= 0x40;
			break;
		case Canvas.KEY_NUM1:
			pressedKeys |= 0x100;
			break;
		case Canvas.KEY_NUM2:
			// Keys 2, 4, 6 and 8 also set the low bits that the direction codes -1 to -4 set, and
			// 5 shares 0x10 with code -5, so a test on a low bit accepts either key.
			pressedKeys |= 0x201;
			break;
		case Canvas.KEY_NUM3:
			pressedKeys |= 0x400;
			break;

		case Canvas.KEY_NUM4:
			pressedKeys |= 0x804;
			break;

		case Canvas.KEY_NUM5:
			pressedKeys |= 0x1010;
			break;

		case Canvas.KEY_NUM6:
			pressedKeys |= 0x2008;
			break;

		case Canvas.KEY_NUM7:
			pressedKeys |= 0x4000;
			break;

		case Canvas.KEY_NUM8:
			pressedKeys |= 0x8002;
			break;

		case Canvas.KEY_NUM9:
			pressedKeys |= 0x10000;
			break;

		// direction and fire keys
		case -1:
			pressedKeys |= 0x100001;
			break;

		case -2:
			pressedKeys |= 0x200002;
			break;

		case -3:
			pressedKeys |= 0x400004;
			break;

		case -4:
			pressedKeys |= 0x800008;
			break;

		case -5:
			pressedKeys |= 0x10000010;
			break;
		}
	}

	public void keyReleased(int keyCode) {

		switch (keyCode) {
		// soft keys
		case -7:
		case 7:
			releasedKeys |= 0x40000;
			break;
		case -6:
		case 6:
			releasedKeys |= 0x20000;
			break;

		case Canvas.KEY_POUND:
			releasedKeys |= 0x80;
			break;

		case Canvas.KEY_STAR:
			releasedKeys |= 0x20;
			break;

		case Canvas.KEY_NUM0:
			releasedKeys |= 0x40;
			break;
		case Canvas.KEY_NUM1:
			releasedKeys |= 0x100;
			break;
		case Canvas.KEY_NUM2:
			releasedKeys |= 0x201;
			break;
		case Canvas.KEY_NUM3:
			releasedKeys |= 0x400;
			break;

		case Canvas.KEY_NUM4:
			releasedKeys |= 0x804;
			break;

		case Canvas.KEY_NUM5:
			releasedKeys |= 0x1010;
			break;

		case Canvas.KEY_NUM6:
			releasedKeys |= 0x2008;
			break;

		case Canvas.KEY_NUM7:
			releasedKeys |= 0x4000;
			break;

		case Canvas.KEY_NUM8:
			releasedKeys |= 0x8002;
			break;

		case Canvas.KEY_NUM9:
			releasedKeys |= 0x10000;
			break;

		// direction and fire keys
		case -1:
			releasedKeys |= 0x100001;
			break;

		case -2:
			releasedKeys |= 0x200002;
			break;

		case -3:
			releasedKeys |= 0x400004;
			break;

		case -4:
			releasedKeys |= 0x800008;
			break;

		case -5:
			releasedKeys |= 0x10000010;
			break;
		}
	}

	public static void resetKeys() { 

		pressedKeys = 0;
		latchedKeys = 0;
		currentKeys = 0;
		releasedKeys = 0;
	}

	public static final int getDigitPressed() {

		// Tests only the digit-only bits, so direction keys sharing the low bits never count; if
		// several digits are down, the lower digit wins and 0 is checked last.
		if (isKeyDown(0x100) != 0)
			return 1;
		else if (isKeyDown(0x200) != 0)
			return 2;
		else if (isKeyDown(0x400) != 0)
			return 3;
		else if (isKeyDown(0x800) != 0)
			return 4;
		else if (isKeyDown(0x1000) != 0)
			return 5;
		else if (isKeyDown(0x2000) != 0)
			return 6;
		else if (isKeyDown(0x4000) != 0)
			return 7;
		else if (isKeyDown(0x8000) != 0)
			return 8;
		else if (isKeyDown(0x10000) != 0)
			return 9;
		else if (isKeyDown(0x40) != 0)
			return 0;
		else
			return -1;
	}

	public static void setSoftKey(int key, int pos) {

		// A value of -2 is stored as -1, which hides the slot; any pos other than 0 or 1 changes
		// nothing.
		if (key == -2)
			key = -1;
		switch (pos) {
		case 0:
			leftSoftKeyAction = key;
			break;
		case 1:
			rightSoftKeyAction = key;
			break;
		}
	}

	public static void drawSoftKeys(Graphics g) {

		// The clip is reset to the whole screen so that a narrower clip left by earlier drawing
		// cannot cut off the labels.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		if (leftSoftKeyAction != -1)
			GameCanvas.font.drawText(g, 2, GameCanvas.screenHeight
					- GameCanvas.font.lineHeight + 1, leftSoftKeyAction);
		// The right label's width is measured first so its right edge sits 2 pixels from the
		// screen edge, mirroring the left label's 2 pixel inset.
		if (rightSoftKeyAction != -1)
			GameCanvas.font.drawText(g, GameCanvas.screenWidth
					- GameCanvas.font.getTextWidth(rightSoftKeyAction) - 2,
					GameCanvas.screenHeight - GameCanvas.font.lineHeight + 1,
					rightSoftKeyAction);
	}

	public static void clearSoftKeys() {

		leftSoftKeyAction = -1;
		rightSoftKeyAction = -1;
	}

	public static int getSoftKey(int n) {
		switch (n) {
		case 0:
			return leftSoftKeyAction;
		case 1:
			return rightSoftKeyAction;
		}
		return -1;
	}

	public static int openUrl(String url) {
		boolean platformRequest;
		try {
			// Returns 2 when platformRequest reports that the MIDlet must exit before the request
			// is served, 1 when it is handled at once, and 0 on any exception.
			platformRequest = GameCanvas.midlet.platformRequest(url);
			if (platformRequest)
				return 2;
			else
				return 1;
		} catch (ConnectionNotFoundException e) {
			return 0;
		} catch (Exception e) {
			return 0;
		}
	}

	// Kind 1, the only one, is the record-store message: the menu shows Game.message until a key.
	public static void openDialog(int kind, int arg) {
		// Both arguments are ignored; every call sets the flag and opens the same dialog.
		TextPager.errorReported = true;
		Table.openDialog();
	}
}
