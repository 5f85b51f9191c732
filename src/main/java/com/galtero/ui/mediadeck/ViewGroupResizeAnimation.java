/*
 * Each run reads the target's current size, swaps in a copy of its layout params and changes that
 * copy frame by frame, requesting a layout each time.
 */
package com.galtero.ui.mediadeck;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * Grows or shrinks a deck by the given width and height deltas, from its size when the animation
 * starts. A dimension whose delta is 0 is left as it is.
 */
public class ViewGroupResizeAnimation extends Animation {
	private ViewGroup target;
	private int deltaWidth, deltaHeight;
	private int startWidth, startHeight;
	private int sign;
	private RelativeLayout.LayoutParams params;

	public ViewGroupResizeAnimation(ViewGroup target, int duration, int deltaWidth, int deltaHeight, boolean twoSided) {
		this.target = target;
		this.deltaWidth = deltaWidth;
		this.deltaHeight = deltaHeight;
		setDuration(duration);
	}

	public void runAnimation(boolean grow) {
		RelativeLayout.LayoutParams old = (RelativeLayout.LayoutParams) target.getLayoutParams();
		// A copy: the deck keeps the old params to restore them when it closes.
		params = new RelativeLayout.LayoutParams(old);
		// The start size is read on each run, so runs in turn grow and shrink from wherever the
		// last one stopped.
		startWidth = old.width;
		startHeight = old.height;
		// Example: width 300 and deltaWidth 200 reach 500 when growing or 100 when shrinking;
		// halfway they stand at 400 or 200.
		sign = grow ? 1 : -1;
		target.setLayoutParams(params);
		target.startAnimation(this);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (deltaWidth != 0) {
			params.width = startWidth + (int) (sign * deltaWidth * interpolatedTime);
		}
		if (deltaHeight != 0) {
			params.height = startHeight + (int) (sign * deltaHeight * interpolatedTime);
		}
		// The params are already the target's, so a layout pass picks up the new size.
		target.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
