/*
 * Audio hot spot with type code 5. getDefaultAction builds an AudioLinkAction that gets the link's
 * url, and copy carries the small icon URL along with the common fields.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.AudioLinkAction;

/**
 * Link with type code 5. Playback goes through AudioLinkAction, and action() does nothing.
 */
public class AudioLink extends Link {
	private String iconUrl;

	public AudioLink(int issueId, int pageId) {
		super(issueId, pageId, 5);
	}

	@Override
	public void action(Context context) {
	}

	@Override
	public Link copy() {
		// The -1 ids are overwritten by copyBaseFields.
		AudioLink ret = new AudioLink(-1, -1);
		copyBaseFields(ret);
		ret.iconUrl = this.iconUrl;
		return ret;
	}

	@Override
	public Action getDefaultAction(Context parent) {
		AudioLinkAction ret = new AudioLinkAction(parent, this);
		// The url is read when the action is created, so a later setUrl does not reach actions
		// already built.
		ret.setUrl(this.url);
		return ret;
	}

	public void setSmallIconUrl(String url) {
		this.iconUrl = url;
	}

	public String getSmallIconUrl() {
		return this.iconUrl;
	}
}
