/*
 * Turns every fling into one left or right key step, so the gallery moves exactly one item
 * whatever the fling's speed.
 */
package com.galtero.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The page gallery: a fling moves by one item only, so each page change loads one page.
 */
public class OnePageGallery extends Gallery {

	public OnePageGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OnePageGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OnePageGallery(Context context) {
		super(context);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A positive velocityX (finger moving right) maps to DPAD_LEFT, the previous item;
		// returning true consumes the fling so the base Gallery's own fling never runs.
		int key = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		return true;
	}
}
