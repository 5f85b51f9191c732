/*
 * Performs nothing when triggered; it only keeps the base action's context, link and screen type.
 */
package com.galtero.ui.action;

import android.content.Context;

import com.galtero.structure.links.Link;

/**
 * Rollover actions.
 */
public class RolloverAction extends Action {

	public RolloverAction(Context context, Link link) {
		super(context, link);
	}

	@Override
	public void action() {
	}
}
