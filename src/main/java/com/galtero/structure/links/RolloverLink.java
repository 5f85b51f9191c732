package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.RolloverAction;

/**
 * Link with type code 12. Its behaviour comes from RolloverAction, and action() does nothing.
 */
public class RolloverLink extends Link {
	/**
	 * Constructs link object.
	 * 
	 * @param issueId
	 *            Link is located on issue with id=issueId.
	 * @param pageId
	 *            Link is located on page with pageId=pageId.
	 */
	public RolloverLink(int issueId, int pageId) {
		super(issueId, pageId, 12);
	}
	/**
	 * This method must be implemented by real link type object for perform action.
	 * 
	 * @param context
	 *			Android activity context.
	 */
	@Override
	public void action(Context context) {

	}
	
	@Override
	public Link copy() {
		// Built with -1 for issue and page before copyBaseFields runs. This class adds no fields
		// of its own to copy.
		RolloverLink ret = new RolloverLink(-1, -1);
		copyBaseFields(ret);
		return ret;
	}
	
	/**
	 * Returns instance of action.
	 */
	@Override
	public Action getDefaultAction(Context parent) {
		return new RolloverAction(parent, this);
	}

}
