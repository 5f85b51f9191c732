/*
 * Holds what link actions share: the context, the parent link, a screen type picked once in the
 * constructor, and a flag for actions on the right page. Subclasses implement action and use
 * getParentMediaDeck to show content inside the hosting screen.
 */
package com.galtero.ui.action;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.galtero.IMediaDeckContainer;
import com.galtero.structure.links.Link;
import com.galtero.ui.mediadeck.MediaDeck;

/**
 * Base class for link actions, which either launch an Activity
 * or show their content inside the parent's media deck.
 */
public abstract class Action {

	public final static int SMALL_SCREEN_MODE = 1;
	public final static int BIG_SCREEN_MODE = 3;

	protected Context context;
	protected Link parentLink;
	protected int screenType;
	protected boolean rightPageAction = false;

	/**
	 * Small mode needs both sides to be at most 480 pixels: 480x320 is small, while 800x480 is big
	 * because its width exceeds 480.
	 */
	public Action(Context context, Link parent) {
        this.context = context;
        this.parentLink = parent;

        // determine screen type
        if (context instanceof Activity) {
        	DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            if (dm.heightPixels <= 480 && dm.widthPixels <= 480) {
            	screenType = SMALL_SCREEN_MODE;
            } else {
            	screenType = BIG_SCREEN_MODE;
            }
        }
		// default small screen size
        else
			screenType = SMALL_SCREEN_MODE;
	}

	public abstract void action();

	public void setRightPageActionFlag(boolean flag) {
		this.rightPageAction = flag;
	}
	/**
	 * Returns null when the context does not host a media deck.
	 */
	protected MediaDeck getParentMediaDeck() {
		MediaDeck md = null;
        if (context instanceof IMediaDeckContainer) {
            md = ((IMediaDeckContainer)context).getDeck();
        }
		return md;
	}
}
