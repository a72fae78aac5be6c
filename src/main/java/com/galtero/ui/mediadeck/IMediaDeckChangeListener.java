/*
 * Callbacks for changing a deck's content, switching full screen, and closing it.
 */
package com.galtero.ui.mediadeck;

import android.widget.LinearLayout;

public interface IMediaDeckChangeListener {
	public void changeContent(LinearLayout content);
	public void changeScreen(boolean fullScreen);
	public void closeMediaDeck();
}
