/*
 * Receives a page's loaded links, or only its page id when loading fails.
 */
package com.galtero.downloader;

import com.galtero.structure.links.Link;

import java.util.List;

public interface ILinkLoadListener {
	void onLinksLoaded(int pageId, List<Link> links, boolean isRight);
	void onLinksLoadFails(int pageId);
}
