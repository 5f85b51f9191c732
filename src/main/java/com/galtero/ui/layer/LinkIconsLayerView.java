/*
 * Shows the small icons of a page's links, fading them in after the layer is made visible. A
 * caller supplies page bounds and a Scaler through setBounds and adds icons one by one; nothing is
 * drawn until there are icons and bounds and the delayed show step has set the visible flag.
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

public class LinkIconsLayerView extends LayerView {
    protected Rect bounds;
    protected Animation showAnimation;
    protected List<LinkIcon> icons;
    private boolean visible;

    public LinkIconsLayerView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	init();
    }

    public LinkIconsLayerView(Context context, AttributeSet attrs) {
	super(context, attrs);
	init();
    }

    public LinkIconsLayerView(Context context) {
	super(context);
	init();
    }

    private void init() {
	// The view starts hidden; this call passes INVISIBLE, so no show step is queued here.
	setVisibility(View.INVISIBLE);
	visible = false;
	
	icons = null;
	bounds = null;
	
	showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.show);
    }

    protected void setBounds(Rect bounds, Scaler scaler) {
	this.bounds = bounds;
	this.scaler = scaler;
    }

    protected void addIcons(LinkIcon icon) {
	if (icons == null) {
	    icons = new ArrayList<LinkIcon>();
	}
	icons.add(icon);
    }

    @Override
    public void setVisibility(int visibility) {
	if (visibility == View.VISIBLE) {
	    Runnable r = new Runnable() {
		@Override
		public void run() {
		    startAnimation(showAnimation);
		    visible = true;
		}
	    };
	    
	    // The animation and the flag are set 100 ms after the view becomes visible, so icons first
	    // appear on the next draw after that.
	    postDelayed(r, 100);
	}
	
	super.setVisibility(visibility);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
	super.dispatchDraw(canvas);
	onDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
	if (visible && (icons != null) && (bounds != null)) {
	    // A scaler whose image width or height is zero is replaced by one built from this view's
	    // size and the bounds.
	    if (scaler.getiWidth() == 0 || scaler.getiHeight() == 0) {
		scaler = new Scaler(getWidth(), getHeight());
		scaler.init(new RectF(bounds));
	    }
	    
	    for (LinkIcon icon : icons) {
		icon.draw(canvas, scaler);
	    }
	}
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
