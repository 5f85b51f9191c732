/*
 * Lets link actions reach the deck of whatever screen hosts them, and show it at the default or a
 * given size.
 */
package com.galtero;

import com.galtero.ui.mediadeck.MediaDeck;

/**
 * A screen that holds a media deck the link actions open.
 */
public interface IMediaDeckContainer {

	MediaDeck getDeck();

	void showMediaDeck();

	/**
	 * @param screenSize part of the display width (landscape) or height (portrait)
	 */
	void showMediaDeck(float screenSize);
}
