/*
 * Draws a list of link activators over a layer and tests touches against them, mapping the links'
 * own width and height onto the view's size through the inherited scaler. Until the show animation
 * has started, each draw posts a delayed start for it. When that animation begins it reveals the
 * optional icons layer. When it ends, the view fades and hides itself 100 ms later. setIconsLayer
 * has to come before setBounds and addLink, because both of those pass data to the icons layer
 * only if it is already set.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calretra.calretra.R;

import java.util.ArrayList;
import java.util.List;

public class LinksLayerView extends LayerView {
	
    /**
     * Optional companion layer that receives the bounds, scaler and an icon for each added link,
     * and is made VISIBLE when the show animation starts.
     */
    private LinkIconsLayerView iconsLayer;
    
    protected List<LinkActivator> links;
    
    protected Rect bounds;
    
    protected Animation fadeAnimation;
    protected Animation showAnimation;
    
    protected Animation.AnimationListener showAnimationListener;
    
    /**
     * Set to true by the first delayed start that runs and never reset by this class, so the show
     * animation starts at most once per instance.
     */
    protected boolean visible;
    
    public LinksLayerView(Context context, AttributeSet attributeSet, int defStyle) {
    	super(context, attributeSet, defStyle);
    	this.init();
    }

    public LinksLayerView(Context context, AttributeSet attributeSet) {
    	super(context, attributeSet);
    	this.init();
    }
    
    public LinksLayerView(Context context) {
    	super(context);
    	this.init();
    }
    
    private void init() {
    	visible = false;
    	links = null;
    	bounds = null;
    	iconsLayer = null;
    	fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade);
    	showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.show);
    	// On end, a runnable posted 100 ms later starts the fade and sets the view INVISIBLE in
    	// the same step.
    	showAnimationListener = new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				Runnable r = new Runnable() {
					public void run() {
						LinksLayerView.this.startAnimation(fadeAnimation);
						LinksLayerView.this.setVisibility(View.INVISIBLE);
					}					
				};
				LinksLayerView.this.postDelayed(r, 100);
				
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				if (iconsLayer != null) iconsLayer.setVisibility(View.VISIBLE);
			}
		};
		
    	showAnimation.setAnimationListener(showAnimationListener);
    }
    
    public void setIconsLayer(LinkIconsLayerView iconsLayer) {
    	this.iconsLayer = iconsLayer;
    }
    
    /**
     * The width and height are in link coordinates, while getWidth() and getHeight() may still be
     * 0 before layout; onDraw rebuilds the scaler in that case.
     */
    public void setBounds(int width, int height) {
    	this.bounds = new Rect(0, 0, width, height);
    	scaler = new Scaler(getWidth(), getHeight());
		scaler.init(0.0f, 0.0f, (float)width, (float)height);
		if (this.iconsLayer != null) this.iconsLayer.setBounds(bounds, scaler);
    }
    
    public void addLink(LinkActivator link) {
    	if (this.links == null) this.links = new ArrayList<LinkActivator>();
    	// A link added before setIconsLayer is kept for drawing but never gets an icon.
    	if (this.iconsLayer != null) {
    		LinkIcon linkIcon = link.createLinkIcon();
    		if (linkIcon != null) this.iconsLayer.addIcons(linkIcon);
    	}
    	this.links.add(link);
    }

    @Override
	protected void dispatchDraw(Canvas canvas) {
		// Whatever the superclass draws comes first, so the links are painted on top of it.
		super.dispatchDraw(canvas);
		onDraw(canvas);
	}
    
    @Override
    protected void onDraw(Canvas canvas) {
    	// Until the show animation starts, each draw queues a start 100 ms later and draws no
    	// links; only the first start that runs shows them. Links are drawn only once visible is
    	// true, links exist and setBounds has run.
    	if (!visible) {
    		Runnable r = new Runnable() {
				public void run() {
					if (LinksLayerView.this.visible) return;
					LinksLayerView.this.startAnimation(showAnimation);
					LinksLayerView.this.visible = true;
				}					
			};
			postDelayed(r, 100);
    	}
    	if (!visible || this.links == null || this.bounds == null) return;
    	// Rebuilds the scaler once the view has a real size, using the stored bounds.
    	if (scaler.getiWidth() == 0 || scaler.getiHeight() == 0) {
    		scaler = new Scaler(getWidth(), getHeight());
    		scaler.init(new RectF(bounds));
    	}
    	int count = this.links.size();
    	for (int i = 0; i < count; i++) {
    		LinkActivator link = links.get(i);
    		link.draw(canvas, scaler, false);
    	}
    }
    
    /**
     * Left empty, so this layer does not position any children.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
    
    /**
     * Converts view coordinates to link coordinates and stops at the first link that reports a
     * hit; with no links it returns false.
     */
    protected boolean hit(int x, int y) {
    	if (this.links != null) {
    		boolean hitResult = false;
    		for (int i = 0; i < this.links.size(); i++) {
    			hitResult = this.links.get(i).hit(scaler.getRealX(x), scaler.getRealY(y));
    			if (hitResult) break;
    		}
    		return hitResult;
    	} else return false;
    }

}
