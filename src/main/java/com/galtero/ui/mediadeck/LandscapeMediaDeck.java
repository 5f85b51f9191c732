/*
 * Landscape media deck with a single half-screen panel, inflated from landscape_mediadeck into
 * this view and wired to the close and fullscreen listeners that MediaDeck holds.
 * externalDeckClose closes a visible deck by clicking whichever close button is shown, checking
 * the half-screen one first. The resize overrides build the same animation as GalleryLandscapeDeck
 * except for a false final constructor argument.
 */
package com.galtero.ui.mediadeck;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calretra.calretra.R;

public class LandscapeMediaDeck extends MediaDeck {

    public LandscapeMediaDeck(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LandscapeMediaDeck(Context context) {
        super(context);
    }

    @Override
    protected void init() {
    	super.init();
    	
        Context context = getContext();
        
        LayoutInflater inflater = LayoutInflater.from(context);
        // With this view as root, inflate returns this, so deck holds the deck itself and the
        // lookups below search the inflated layout.
        deck = (LinearLayout) inflater.inflate(R.layout.landscape_mediadeck, this);

        container = (LinearLayout) deck.findViewById(R.id.mdl_container);
        content = (LinearLayout) deck.findViewById(R.id.mdl_content);
        halfScreenPanel = (LinearLayout) deck.findViewById(R.id.mdl_halfscreen_panel);
        fullScreenPanel = (RelativeLayout) deck.findViewById(R.id.mdl_fullscreen_panel);

        // Each panel has a close button and a resize button; the close buttons share closeListener
        // and the resize buttons share fullScreenListener.
        closeButton = (ImageView) deck.findViewById(R.id.mdl_closeButton);
        closeButton.setOnClickListener(closeListener);

        fullScreenButton = (ImageView) deck.findViewById(R.id.mdl_fullScreenButton);
        fullScreenButton.setOnClickListener(fullScreenListener);
        
        fsCloseButton = (Button) deck.findViewById(R.id.mdl_fsCloseButton);
        fsCloseButton.setOnClickListener(closeListener);

        backButton = (Button) deck.findViewById(R.id.mdl_backButton);
        backButton.setOnClickListener(fullScreenListener);        
        
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.xslide_in);
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.xslide_out);   
    }

    @Override
    public void externalDeckClose() {
        if (this.getVisibility() == VISIBLE) {
            // If neither close button is visible, nothing happens.
            if (closeButton.getVisibility() == VISIBLE) {
                closeButton.performClick();
            }
            else if (fsCloseButton.getVisibility() == VISIBLE) {
                fsCloseButton.performClick();
            }            
        }
    }

    @Override
    public void runFullScreenAnimation() {
        // initialWidth is taken before growing and reused by runHalfScreenAnimation, so a shrink
        // needs a prior grow to have recorded it.
        initialWidth = ((RelativeLayout.LayoutParams) getLayoutParams()).width;
        ViewGroupResizeAnimation resizeAnimation = new ViewGroupResizeAnimation(this, 600, displayWidth - initialWidth, 0, false); 
        resizeAnimation.setInterpolator(new AccelerateInterpolator());
        resizeAnimation.runAnimation(true);
    }

    @Override
    public void runHalfScreenAnimation() {
        ViewGroupResizeAnimation resizeAnimation = new ViewGroupResizeAnimation(this, 600, displayWidth - initialWidth, 0, false); 
        resizeAnimation.setInterpolator(new AccelerateInterpolator());
        resizeAnimation.runAnimation(false);    
    }
}
