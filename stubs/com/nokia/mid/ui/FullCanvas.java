// Stand-in for the Nokia UI API's FullCanvas (not served by any registry): a MIDP 2.0 Canvas
// shown full screen, with the soft-key codes MicroEmulator sends.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
