/*
 * Lets callers get a container's MediaDeck and show it, optionally with a velocity.
 */
package com.galtero;

import com.galtero.ui.mediadeck.MediaDeck;

public interface IMediaDeckContainer
{

	public MediaDeck getDeck();
	public void showMediaDeck(float velocityX);
	public void showMediaDeck();
}
