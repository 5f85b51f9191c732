/*
 * Abstract slide-in panel that hosts a content area and switches between a half-screen and a
 * full-screen panel. A subclass's init inflates the layout and assigns the views, buttons and
 * show/hide animations that the shared listeners here use, wiring its buttons to closeListener and
 * fullScreenListener. The toggle saves the layout params on entering full screen, runs the
 * subclass resize animation and tells registered listeners. Closing restores those params,
 * notifies and drops the listeners, hides with animation and empties the content.
 */
package com.galtero.ui.mediadeck;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calretra.calretra.R;
import com.galtero.helper.DisplayHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaDeck extends LinearLayout
{
	protected LinearLayout deck;  // an ancestor of the container
	protected LinearLayout container;
	protected LinearLayout content;
	
	protected ImageView closeButton;
	protected ImageView fullScreenButton;
	protected Button fsCloseButton;
	protected Button backButton;
	
	protected Animation showAnimation;
	protected Animation hideAnimation;
	protected Animation fadeAnimation;

	protected LinearLayout halfScreenPanel;
	protected RelativeLayout fullScreenPanel;
	
	private List<IMediaDeckChangeListener> listeners;
	
	protected View brotherView;  // when we are trying to close, we'd bring this view closer to user
	protected int displayWidth;
	
	protected int initialWidth;
	
	protected boolean fullScreen = false;
	
	protected RelativeLayout.LayoutParams savedDeckParams;
	public LinearLayout getContent() { return content; }

	public MediaDeck(Context context)
	{
		super(context);
		init();
	}
	public MediaDeck(Context context, AttributeSet attrset) 
    {
        super(context, attrset);
        init();
    }
	/**
	 * Runs from the constructors after this class's field initializers, so both click listeners
	 * already exist. It runs before any subclass field initializers, which would overwrite
	 * whatever a subclass override assigns.
	 */
	protected void init()
	{
		DisplayHelper dh = DisplayHelper.getInstance();
		displayWidth = dh.getDisplayWidth();

		fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade);
	}
	
	public void setBrotherView(View vw) { brotherView = vw; }
	
	/**
	 * Posts to the brother view's queue so it is raised and focused after the hide animation's end
	 * callback returns; with a null brother it does nothing.
	 */
	protected class CloseDeckAnimationListener implements Animation.AnimationListener
    {
    	private View bvw;
    	public CloseDeckAnimationListener(View brother) { bvw = brother; }
		@Override public void onAnimationEnd(Animation animation) 
		{
			if (bvw != null) bvw.post(new Runnable() 
			{
				@Override public void run() 
				{
					bvw.bringToFront();
					bvw.requestFocus();
				}
			});
		}
		@Override public void onAnimationRepeat(Animation animation) {}
		@Override public void onAnimationStart(Animation animation) {}
    }
    
    @Override 
    public void setVisibility(int visibility)
    {
    	// The hide animation starts before the view is hidden and carries a listener that brings
    	// the brother view forward when it ends.
    	if (visibility == View.INVISIBLE || visibility == View.GONE)
    	{
    		hideAnimation.setAnimationListener(new CloseDeckAnimationListener(brotherView));
    		startAnimation(hideAnimation);
    	}
    	super.setVisibility(visibility);
		if (visibility == View.VISIBLE) 
		{
			// Drops the close listener so only hiding raises the brother view; the deck then takes
			// front and focus before sliding in.
			hideAnimation.setAnimationListener(null);
			bringToFront();
			requestFocus();
			startAnimation(showAnimation);
		}
    }

    /**
     * Consumes every touch while visible so touches don't fall through to views behind the deck;
     * returns false when hidden.
     */
    @Override 
    public boolean onTouchEvent(MotionEvent ev)
    {
    	return getVisibility() == View.VISIBLE;
    }

    /**
     * Returns to the half-screen panel so the next opening starts there; content is emptied last,
     * after listeners have been told to close.
     */
    protected View.OnClickListener closeListener = new View.OnClickListener()
    {
		@Override public void onClick(View v) 
		{
			fullScreen = false;
			fullScreenPanel.setVisibility(View.GONE);
			halfScreenPanel.setVisibility(View.VISIBLE);

			callClose();
			if (savedDeckParams != null)
			{
				setLayoutParams(savedDeckParams);
				savedDeckParams = null;
			}
			setVisibility(View.GONE);
			try { content.removeAllViews(); } catch (Exception ex) { }
		}
    };
    
    public void addChangeListener(IMediaDeckChangeListener listener)
    {
    	if (listeners == null) listeners = new ArrayList<IMediaDeckChangeListener>();
    	listeners.add(listener);
    }
    
    protected void callFullScreenChange(boolean fs)
    {
    	if (listeners != null) 
    		for (int i = 0; i < listeners.size(); i++) 
    			listeners.get(i).changeScreen(fs);
    }

    /**
     * Clearing after notifying means each registration hears at most one close, so listeners must
     * be added again for the next opening.
     */
    protected void callClose()
    {
    	if (listeners != null)
    	{
    		for (int i = 0; i < listeners.size(); i++) listeners.get(i).closeMediaDeck();
    		listeners.clear();
    	}
    }

    protected View.OnClickListener fullScreenListener = new View.OnClickListener() 
    {
		@Override public void onClick(View v) 
		{
            // Each tap flips fullScreen, fades out the panel being hidden, swaps the container
            // background and reports the new state, e.g. true after going full screen.
            if (fullScreen)
            {
            	savedDeckParams = null; // once it is half screen, clear it.
            	runHalfScreenAnimation();
            	container.setBackgroundResource(R.drawable.mediadeck);
            	halfScreenPanel.setVisibility(View.VISIBLE);
                fullScreenPanel.startAnimation(fadeAnimation);
                fullScreenPanel.setVisibility(View.GONE);
                fullScreen = false;
            }
            else
            {
            	// The cast requires the deck to sit in a RelativeLayout; these saved params are
            	// what a close restores.
            	savedDeckParams = (RelativeLayout.LayoutParams) getLayoutParams();
            	runFullScreenAnimation();
            	container.setBackgroundResource(R.drawable.mediadeck_fs);
                fullScreenPanel.setVisibility(View.VISIBLE);
                halfScreenPanel.setVisibility(View.GONE);
                halfScreenPanel.startAnimation(fadeAnimation);
                fullScreen = true;
            }
            callFullScreenChange(fullScreen);
		}
    };
    
    public abstract void runFullScreenAnimation();
    public abstract void runHalfScreenAnimation();

    public abstract void externalDeckClose();
}
