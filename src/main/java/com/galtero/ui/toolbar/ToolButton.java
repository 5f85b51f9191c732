/*
 * Builds a tool bar button whose look follows two flags: whether it is the current button and
 * whether it is enabled. Every setter stores its value and then calls update, which works out the
 * background, the top icon and the text colour again from the fields, so the order of the setter
 * calls never matters.
 */
package com.galtero.ui.toolbar;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;

import com.calretra.calretra.R;

/**
 * A tool bar button: its label under an icon. The current button shows its first icon on the
 * down background; the others show the second icon, in the enabled or disabled colour.
 */
public class ToolButton extends Button {
	private int currentIcon;
	private int icon;
	private int downBackground = R.drawable.tool_btn;
	private boolean current;

	public ToolButton(Context context, String label, int currentIcon, int icon) {
		super(context);
		this.currentIcon = currentIcon;
		this.icon = icon;
		setText(label);
		setGravity(Gravity.CENTER);
		update();
	}

	public boolean isCurrent() {
		return current;
	}

	public void setCurrent(boolean current) {
		this.current = current;
		update();
	}

	public void setDownBackground(int resId) {
		downBackground = resId;
		update();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		update();
	}

	private void update() {
		// Only a current button uses the settable down background, and every other button falls
		// back to the plain drawable, so setDownBackground shows no change until setCurrent(true).
		setBackgroundResource(current ? downBackground : R.drawable.tool_btn);
		setCompoundDrawablesWithIntrinsicBounds(0, current ? currentIcon : icon, 0, 0);
		// Being current outranks the enabled state, so a current button that is disabled still
		// gets the select colour.
		int color = current ? R.color.select_btn : (isEnabled() ? R.color.enable_btn : R.color.disable_btn);
		setTextColor(getResources().getColor(color));
	}
}
