/*
 * Flash hot spot with type code 7. getDefaultAction builds an SWFAction with the link's url, and
 * copy carries the keepOriginalSize flag along with the common fields.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.SWFAction;

/**
 * Link with type code 7: a flash page at url, shown by SWFAction.
 */
public class SWFLink extends Link {
	/**
	 * false until setKeepOriginalSize is called, and copied explicitly in copy().
	 */
	private boolean keepOriginalSize;

	public SWFLink(int issueId, int pageId) {
		super(issueId, pageId, 7);
	}

	@Override
	public void action(Context context) {
	}

	@Override
	public Link copy() {
		SWFLink ret = new SWFLink(-1, -1);
		copyBaseFields(ret);
		ret.keepOriginalSize = this.keepOriginalSize;
		return ret;
	}

	@Override
	public Action getDefaultAction(Context parent) {
		SWFAction ret = new SWFAction(parent, this);
		// The url is read when the action is created.
		ret.setUrl(this.url);
		return ret;
	}

	public boolean isKeepOriginalSize() {
		return keepOriginalSize;
	}

	public void setKeepOriginalSize(boolean keepOriginalSize) {
		this.keepOriginalSize = keepOriginalSize;
	}
}
