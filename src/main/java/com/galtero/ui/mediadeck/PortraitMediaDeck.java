/*
 * Portrait deck that inflates its layout into itself, binds both close buttons to the shared close
 * listener and both the full-screen and back buttons to the toggle, and uses slide-in and
 * slide-out animations. Full screen grows the deck by shift, the gap between its height and the
 * display height less the title and status bars; half screen passes shift less TITLE_SHIFT.
 */
package com.galtero.ui.mediadeck;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calretra.calretra.R;
import com.galtero.helper.DisplayHelper;

public class PortraitMediaDeck extends MediaDeck
{
	private int shift;
	private int fullHeight;
	
	private static final int TITLE_SHIFT = 48;
	public PortraitMediaDeck(Context context, AttributeSet attrset) {  super(context,attrset); }
	public PortraitMediaDeck(Context context) { super(context); }
	
	@Override protected void init()
	{
		super.init();
		Context context = getContext();
		
		LayoutInflater inflater = LayoutInflater.from(context);  
		deck = (LinearLayout)inflater.inflate(R.layout.portrait_mediadeck, this);  
		container = (LinearLayout)deck.findViewById(R.id.mdp_container);
		content = (LinearLayout)deck.findViewById(R.id.mdp_content);
		
		halfScreenPanel = (LinearLayout)deck.findViewById(R.id.mdp_halfscreen_panel);
		fullScreenPanel = (RelativeLayout)deck.findViewById(R.id.mdp_fullscreen_panel);
		
		closeButton = (ImageView)deck.findViewById(R.id.mdp_closeButton);
		closeButton.setOnClickListener(closeListener);
		fullScreenButton = (ImageView)deck.findViewById(R.id.mdp_fullScreenButton);
		fullScreenButton.setOnClickListener(fullScreenListener);
		
		fsCloseButton = (Button)deck.findViewById(R.id.mdp_fsCloseButton);
		fsCloseButton.setOnClickListener(closeListener);
		backButton = (Button)deck.findViewById(R.id.mdp_backButton);
		backButton.setOnClickListener(fullScreenListener);

		showAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in);
		hideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out);
		
		DisplayHelper dh = DisplayHelper.getInstance();
		// The context must be an Activity, and the helper is initialized here before the heights
		// are read.
		dh.init((Activity)context);
		shift = 0;
		fullHeight = dh.getDisplayHeight() - dh.getTitleBarHeight() - dh.getStatusBarHeight();
	}
	
	@Override public void externalDeckClose()
	{
		// Acts only while shown, clicking whichever close button is visible so closing runs the
		// same listener path and notifies listeners.
		if (getVisibility() == View.VISIBLE)
		{
			if (closeButton.getVisibility() == View.VISIBLE) closeButton.performClick();
			else if (fsCloseButton.getVisibility() == View.VISIBLE) fsCloseButton.performClick();
		}
	}
	
	@Override public void runFullScreenAnimation()
	{
    	// Computed once, on the first full-screen switch, and then reused: with fullHeight 1200
    	// and a current height of 500, shift is 700.
    	if (shift == 0) shift = fullHeight - getHeight(); // extra height needed to fill the available screen height
    	ViewGroupResizeAnimation resizeAnimation = new ViewGroupResizeAnimation(this, 600, 0, shift, false);
    	resizeAnimation.setInterpolator(new AccelerateInterpolator());
    	resizeAnimation.runAnimation(true);
	}
	
	@Override public void runHalfScreenAnimation()
	{
    	// Uses the cached shift, so a shift of 700 gives 652.
    	ViewGroupResizeAnimation resizeAnimation = new ViewGroupResizeAnimation(this, 600, 0, shift - TITLE_SHIFT, false);
    	resizeAnimation.setInterpolator(new AccelerateInterpolator());
    	resizeAnimation.runAnimation(false);
	}
}
