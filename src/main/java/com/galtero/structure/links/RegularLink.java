/*
 * Web hot spot with type code 1. getDefaultAction builds a WebAction with the link's url, and
 * subclasses that open their url the same way inherit this behaviour while keeping their own type
 * codes.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.WebAction;

/**
 * Link with type code 1: a web address, opened by WebAction. The subclasses that also open their
 * url through WebAction extend it, since WebAction reads its parent as a RegularLink.
 */
public class RegularLink extends Link {
	private String target;

	public RegularLink(int issueId, int pageId) {
		super(issueId, pageId, 1);
	}

	/**
	 * Lets subclasses pass their own type code while inheriting getDefaultAction.
	 */
	protected RegularLink(int issueId, int pageId, int type) {
		super(issueId, pageId, type);
	}

	@Override
	public void action(Context context) {
	}

	@Override
	public Link copy() {
		RegularLink ret = new RegularLink(-1, -1);
		copyBaseFields(ret);
		// target is copied here explicitly because copyBaseFields covers only the fields of Link.
		ret.target = this.target;
		return ret;
	}

	@Override
	public Action getDefaultAction(Context parent) {
		WebAction ret = new WebAction(parent, this);
		// The url is read when the action is created, so later changes do not reach it.
		ret.setUrl(this.url);
		return ret;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
