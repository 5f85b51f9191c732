package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.VideoMP4LinkAction;

/**
 * Link with type code 2. Playback goes through VideoMP4LinkAction, and action() does nothing.
 */
public class VideoMP4Link extends Link {
	/**
	 * URL for small icon bitmap.
	 */
	private String iconUrl;
	
	/**
	 * Constructs link object.
	 * 
	 * @param issueId
	 *            Link is located on issue with id=issueId.
	 * @param pageId
	 *            Link is located on page with pageId=pageId.
	 */
	public VideoMP4Link(int issueId, int pageId) {
		super(issueId, pageId, 2);
	}
	/**
	 * This method must be implemented by real link type object for perform action.
	 * 
	 * @param context
	 * 			Android activity context.
	 */
	@Override
	public void action(Context context) {
	}	

	@Override
	public Link copy() {
		// iconUrl is the only field this subclass adds, so it is copied here beside the base
		// fields.
		VideoMP4Link ret = new VideoMP4Link(-1, -1);
		copyBaseFields(ret);
		ret.iconUrl = this.iconUrl;
		return ret;
	}	

	@Override
	public Action getDefaultAction(Context parent) {
		VideoMP4LinkAction ret = new VideoMP4LinkAction(parent, this);
		// url is inherited from Link and handed to the action explicitly.
		ret.setUrl(this.url);
		return ret;
	}
	
	/**
	 * Sets string URL to small icon graphics.
	 */
	public void setSmallIconUrl(String url) {
		this.iconUrl = url;
	}
	
	/**
	 * Returns string URL to small icon graphics..
	 */
	public String getSmallIconUrl() {
		return this.iconUrl;
	}
}
