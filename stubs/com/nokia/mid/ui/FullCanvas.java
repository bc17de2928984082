// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas (Nokia UI API, not served by any registry):
// a Canvas that takes the whole screen. Only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	public static final int KEY_SOFTKEY1 = -6;
	public static final int KEY_SOFTKEY2 = -7;

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
