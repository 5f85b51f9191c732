/*
 * Callback of MediaLinksVerifier, which calls one of these on the main thread per check.
 */
package com.galtero.downloader;

import com.galtero.structure.links.Link;

public interface OnMediaLinkVerifyCompleteListener {
	void onMediaLinkVerifySuccess(Link link);
	void onMediaLinkVerifyFail(Link link);
}
