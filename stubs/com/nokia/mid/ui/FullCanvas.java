/*
 * Plain stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, written from this game's
 * calls only (GameScreen extends it); not the maker's code and not Nokia's. A full-screen Canvas.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	/** Takes the whole screen: no title, ticker or soft-key labels. */
	protected FullCanvas()
	{
		setFullScreenMode( true );
	}
}
