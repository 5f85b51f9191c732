/*
 * Landscape media deck that docks to one side of its parent and carries two half-screen control
 * panels, one on each edge; only the panel on the inner edge is shown. Clicks on any fullscreen or
 * back button go to one listener that toggles between half and full screen. Every close button
 * goes to one listener that resets the panels and hides the deck, and both listeners defer their
 * work with post. setDeckAppearsFromLeft picks the side and needs init to have inflated the
 * panels, while setVisibility swaps in the slide animations for that side.
 */
package com.galtero.ui.mediadeck;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calretra.calretra.R;

public class GalleryLandscapeDeck extends MediaDeck {

    private LinearLayout halfScreenPanelOnLeft;
    private ImageView closeButtonLeft;    
    private ImageView fullscreenButtonLeft;     
    
    private LinearLayout halfScreenPanelOnRight;
    private ImageView closeButtonRight;    
    private ImageView fullscreenButtonRight;    
    
    private Button closeButtonFullscreen;
    private Button backButtonFullscreen;
    
	/**
	 * These are the slide pairs for each side: init loads them, and setVisibility copies the
	 * matching pair into showAnimation and hideAnimation.
	 */
	private Animation halfScreenPanelOnLeftShowAnim;
	private Animation halfScreenPanelOnLeftHideAnim;    
	private Animation halfScreenPanelOnRightShowAnim;
	private Animation halfScreenPanelOnRightHideAnim;	 
	    
	// determines whether to appear on the left side of the screen or on the right
	private boolean mIsDeckAppearsFromLeftSide = false;
    
	public GalleryLandscapeDeck(Context context, AttributeSet attrs) {
        super(context, attrs);        
    }
    
    public GalleryLandscapeDeck(Context context) {
        super(context);
    }   
    
    /**
     * Each listener is shared by several buttons, so every close or resize button behaves the same
     * whichever panel it sits on.
     */
    private View.OnClickListener fullScreenListener_mdl2;
    private View.OnClickListener closeDeckListener_mdl2;
    
    @Override
    protected void init() {
    	super.init();
    	
        fullScreenListener_mdl2 = new View.OnClickListener() {
            public void onClick(View v) {
                // post queues the switch on the view's message queue, so it runs after the current
                // click dispatch returns rather than inside it.
                post(new Runnable() {
                    public void run() {
                        // Each click flips fullScreen at the end of the runnable, so the same
                        // buttons alternate between the two modes.
                        if (fullScreen) {
                            // to set half-screen
                            savedDeckParams = null;        
                            // savedDeckParams was cleared just above, so a later close will not
                            // reapply the params saved on entering full screen.
                            runHalfScreenAnimation();
                            container.setBackgroundResource(R.drawable.mediadeck);
                            if (mIsDeckAppearsFromLeftSide) {
                                halfScreenPanelOnLeft.setVisibility(LinearLayout.GONE);
                                halfScreenPanelOnRight.setVisibility(LinearLayout.VISIBLE);                                
                            }
                            else {
                                halfScreenPanelOnLeft.setVisibility(LinearLayout.VISIBLE);
                                halfScreenPanelOnRight.setVisibility(LinearLayout.GONE);
                            }
                            fullScreenPanel.startAnimation(fadeAnimation);
                            fullScreenPanel.setVisibility(View.GONE);
                            fullScreen = false;
                        } else {
                            // to set full-screen
                            savedDeckParams = (RelativeLayout.LayoutParams) GalleryLandscapeDeck.this.getLayoutParams();
                            
                            // The current params object is kept before the resize so the close
                            // listener can put it back; runFullScreenAnimation also records the
                            // starting width.
                            runFullScreenAnimation();
                            
                            container.setBackgroundResource(R.drawable.mediadeck_fs);
                            fullScreenPanel.setVisibility(LinearLayout.VISIBLE);
                            halfScreenPanelOnLeft.setVisibility(LinearLayout.GONE);
                            halfScreenPanelOnRight.setVisibility(LinearLayout.GONE);
                            // The fade runs on the panel that was showing before the switch: the
                            // right one when docked left, otherwise the left one.
                            if (mIsDeckAppearsFromLeftSide) {
                                halfScreenPanelOnRight.startAnimation(fadeAnimation);
                            } else {
                                halfScreenPanelOnLeft.startAnimation(fadeAnimation);
                            }
                            fullScreen = true;
                        }
                        callFullScreenChange(fullScreen);
                    }
                });
            }
        };

        closeDeckListener_mdl2 = new View.OnClickListener() {
            public void onClick(View v) {
                post(new Runnable() {
                    public void run() {  
                        // Resetting to the half-screen state before callClose means the deck
                        // reopens half-screen with the panel for its side.
                        fullScreen = false;
                        fullScreenPanel.setVisibility(View.GONE);
                        // back to the half-screen panel of the deck's side, as setDeckAppearsFromLeft sets it
                        halfScreenPanelOnLeft.setVisibility(mIsDeckAppearsFromLeftSide ? View.GONE : View.VISIBLE);
                        halfScreenPanelOnRight.setVisibility(mIsDeckAppearsFromLeftSide ? View.VISIBLE : View.GONE);
                        callClose();
                        // This is set only when the deck entered full screen and was not toggled
                        // back. Restoring it undoes the resize before the deck is hidden, and
                        // nulling it stops a second close from reapplying it.
                        if(savedDeckParams != null) {
                            GalleryLandscapeDeck.this.setLayoutParams(savedDeckParams);
                            savedDeckParams = null;                    
                        }                
                        GalleryLandscapeDeck.this.setVisibility(View.GONE);
                        // Removing the views after hiding empties the deck for the next content.
                        content.removeAllViews();
                    }
                });
            }
        };
        
        Context context = getContext();
        
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a non-null root, inflate attaches the layout to this deck and returns the root, so
        // deck is this view and the lookups below search the inflated children.
        final LinearLayout deck = (LinearLayout) inflater.inflate(R.layout.landscape_twodecks, this);

        container = (LinearLayout) deck.findViewById(R.id.mdl2_container);
        // The background follows the fullScreen state the deck starts with: mediadeck for half
        // screen, mediadeck_fs for full.
        if (!fullScreen) {
            container.setBackgroundResource(R.drawable.mediadeck);
        } else {
            container.setBackgroundResource(R.drawable.mediadeck_fs);
        }
        content = (LinearLayout) deck.findViewById(R.id.mdl2_content);
        
        halfScreenPanelOnLeft = (LinearLayout) deck.findViewById(R.id.mdl2_halfscreen_panel_left);
        halfScreenPanelOnRight = (LinearLayout) deck.findViewById(R.id.mdl2_halfscreen_panel_right);        
        
        fullScreenPanel = (RelativeLayout) deck.findViewById(R.id.mdl2_fullscreen_panel);
        
        // Back and both fullscreen buttons share the toggle listener; the three close buttons
        // share the close listener.
        backButtonFullscreen = (Button) deck.findViewById(R.id.mdl2_backButton);
        backButtonFullscreen.setOnClickListener(fullScreenListener_mdl2);

        closeButtonFullscreen = (Button) deck.findViewById(R.id.mdl2_fsCloseButton);
        closeButtonFullscreen.setOnClickListener(closeDeckListener_mdl2);

        closeButtonLeft = (ImageView) deck.findViewById(R.id.mdl2_left_closeButton);
        closeButtonLeft.setOnClickListener(closeDeckListener_mdl2);
        
        fullscreenButtonLeft = (ImageView) deck.findViewById(R.id.mdl2_left_fullScreenButton);
        fullscreenButtonLeft.setOnClickListener(fullScreenListener_mdl2);        
        
        closeButtonRight = (ImageView) deck.findViewById(R.id.mdl2_right_closeButton);
        closeButtonRight.setOnClickListener(closeDeckListener_mdl2);
        
        fullscreenButtonRight = (ImageView) deck.findViewById(R.id.mdl2_right_fullScreenButton);
        fullscreenButtonRight.setOnClickListener(fullScreenListener_mdl2);  
        
        // The chained assignment makes the left-panel pair the initial showAnimation and
        // hideAnimation, matching the default of not appearing from the left.
        halfScreenPanelOnLeftShowAnim = showAnimation = AnimationUtils.loadAnimation(context, R.anim.xslide_in);
        halfScreenPanelOnLeftHideAnim = hideAnimation = AnimationUtils.loadAnimation(context, R.anim.xslide_out);   
        
        halfScreenPanelOnRightShowAnim = AnimationUtils.loadAnimation(context, R.anim.xslide_in2);
        halfScreenPanelOnRightHideAnim = AnimationUtils.loadAnimation(context, R.anim.xslide_out2);              
        
    }

    @Override
    public void externalDeckClose() {
        // Only a visible deck is closed, by clicking the first visible close button in the order
        // left, right, full screen. All three buttons run the same posted close, and if none is
        // visible nothing happens.
        if (this.getVisibility() == VISIBLE) {
            if (closeButtonLeft.getVisibility() == VISIBLE) {
                closeButtonLeft.performClick();
            }
            else if (closeButtonRight.getVisibility() == VISIBLE) {
                closeButtonRight.performClick();
            }            
            else if (closeButtonFullscreen.getVisibility() == VISIBLE) {
                closeButtonFullscreen.performClick();
            }
        }
    }
    
    /**
     * @param appearsFromLeft determines whether to appear on the left side of the screen or on the right
     */
    public void setDeckAppearsFromLeft(boolean appearsFromLeft) {
        mIsDeckAppearsFromLeftSide = appearsFromLeft;
        fullScreenPanel.setVisibility(View.GONE);
        // The cast needs RelativeLayout params already set, so the deck must be laid out in a
        // RelativeLayout before this call.
        RelativeLayout.LayoutParams cparms = (RelativeLayout.LayoutParams) GalleryLandscapeDeck.this.getLayoutParams();
        if (appearsFromLeft) {
            halfScreenPanelOnLeft.setVisibility(View.GONE);
            halfScreenPanelOnRight.setVisibility(View.VISIBLE);
            // addRule with 0 removes a rule, so each branch clears the opposite edge and only one
            // parent alignment is active at a time.
            cparms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            cparms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        }
        else {
            halfScreenPanelOnLeft.setVisibility(View.VISIBLE);
            halfScreenPanelOnRight.setVisibility(View.GONE);
            cparms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            cparms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        // Setting the params back after changing them in place requests a new layout.
        GalleryLandscapeDeck.this.setLayoutParams(cparms);      
    }
    
    public boolean isDeckAppearsFromLeftSide() {
        return mIsDeckAppearsFromLeftSide;
    }
    
    @Override
    public void setVisibility(int visibility) {
        // This picks the slide pair of the panel shown on the current side, the right pair when
        // docked left, before delegating to MediaDeck.
        if (mIsDeckAppearsFromLeftSide) {
            showAnimation = halfScreenPanelOnRightShowAnim;
            hideAnimation = halfScreenPanelOnRightHideAnim;
        }
        else {
            showAnimation = halfScreenPanelOnLeftShowAnim;
            hideAnimation = halfScreenPanelOnLeftHideAnim;
        }    
        super.setVisibility(visibility);
    }
    
    @Override
    public void runFullScreenAnimation() {
        // The width is recorded before growing and reused by runHalfScreenAnimation to build the
        // same gap; for example, displayWidth 1280 and width 640 give 640 in both directions.
        initialWidth = ((RelativeLayout.LayoutParams) getLayoutParams()).width;
        ViewGroupResizeAnimation resizeAnimation = new ViewGroupResizeAnimation(this, 600, displayWidth - initialWidth, 0, true); 
        resizeAnimation.setInterpolator(new AccelerateInterpolator());
        resizeAnimation.runAnimation(true);
    }

    @Override
    public void runHalfScreenAnimation() {
        // This relies on initialWidth from the last runFullScreenAnimation. The animation is built
        // with the same arguments and differs only in the runAnimation argument.
        ViewGroupResizeAnimation resizeAnimation = new ViewGroupResizeAnimation(this, 600, displayWidth - initialWidth, 0, true); 
        resizeAnimation.setInterpolator(new AccelerateInterpolator());
        resizeAnimation.runAnimation(false);    
    }
}
