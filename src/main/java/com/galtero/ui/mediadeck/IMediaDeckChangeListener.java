/*
 * The deck calls these with the new content layout, with the new full-screen flag, or when it
 * closes.
 */
package com.galtero.ui.mediadeck;

import android.widget.LinearLayout;

/**
 * Told by the media deck when its content, its screen mode or its visibility changes.
 */
public interface IMediaDeckChangeListener {
	void changeContent(LinearLayout content);

	void changeScreen(boolean fullScreen);

	void closeMediaDeck();
}
