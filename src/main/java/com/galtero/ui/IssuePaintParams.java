/*
 * Eagerly created singleton holding the paints and bitmaps that all views share. Until init runs,
 * every getter returns null and isCompleted is false, so callers check isCompleted first; a later
 * init replaces all four values.
 */
package com.galtero.ui;

import android.graphics.Bitmap;
import android.graphics.Paint;

/**
 * The paints and bitmaps that every IssueView shares, set once by the first one.
 */
public class IssuePaintParams {
	/**
	 * Created when the class loads, so getInstance never returns null and needs no lock.
	 */
	private static IssuePaintParams instance = new IssuePaintParams();

	private Paint textPaint;
	private Paint bgPaint;
	private Bitmap arrow;
	private Bitmap curr;
	private boolean completed;

	public static IssuePaintParams getInstance() {
		return instance;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void init(Paint textPaint, Paint bgPaint, Bitmap arrow, Bitmap curr) {
		this.textPaint = textPaint;
		this.bgPaint = bgPaint;
		this.arrow = arrow;
		this.curr = curr;
		// Set after the four values, so completed is true only once all of them have been
		// assigned.
		completed = true;
	}

	public Paint getTextPaint() {
		return textPaint;
	}

	public Paint getBgPaint() {
		return bgPaint;
	}

	public Bitmap getArrow() {
		return arrow;
	}

	public Bitmap getCurr() {
		return curr;
	}
}
