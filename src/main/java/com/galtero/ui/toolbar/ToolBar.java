/*
 * Lays out tool buttons in one horizontal row on the tool background, each taking an equal share
 * of the width, and passes enabling down to them.
 */
package com.galtero.ui.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.calretra.calretra.R;

/**
 * A row of tool buttons sharing the process-wide ToolBarState. Subclasses add their buttons in
 * init(), which both constructors call.
 */
public class ToolBar extends LinearLayout {
	protected ToolBarState state = ToolBarState.getInstance();

	public ToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// An overriding init() runs before the subclass's own field initializers, so it must not
		// rely on them; state is already set here.
		init();
	}

	public ToolBar(Context context) {
		super(context);
		init();
	}

	protected void init() {
		setOrientation(HORIZONTAL);
		setBackgroundResource(R.drawable.tool);
	}

	public ToolBarState getState() {
		return state;
	}

	protected ToolButton addButton(String label, int currentIcon, int icon) {
		ToolButton button = new ToolButton(getContext(), label, currentIcon, icon);
		// Equal weights share the row; a GONE button frees its part.
		addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	protected void setDownBackground(int resId) {
		// Every child must be a ToolButton, or the cast fails.
		for (int i = 0; i < getChildCount(); i++) {
			((ToolButton) getChildAt(i)).setDownBackground(resId);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setEnabled(enabled);
		}
	}
}
