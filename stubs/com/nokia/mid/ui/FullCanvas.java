package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's FullCanvas (Nokia UI API), which no package registry serves. It is only a
 * Canvas that covers the whole screen, with no soft key labels: the members the game uses are
 * Canvas's own.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
