/*
 * Opens a link's web content, using a cached local file when one exists. On big screens hosted by
 * a deck container it adds a JavaScript-enabled WebView to the deck and registers itself as the
 * deck's change listener, so changeContent and closeMediaDeck later move or dispose of that view.
 * Elsewhere it opens the browser.
 */
package com.galtero.ui.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.galtero.Config;
import com.galtero.IMediaDeckContainer;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.Link;
import com.galtero.ui.mediadeck.GalleryLandscapeDeck;
import com.galtero.ui.mediadeck.IMediaDeckChangeListener;
import com.galtero.ui.mediadeck.MediaDeck;

/**
 * Shows a SWF link in a web view inside the media deck or in the browser.
 */
public class SWFAction extends Action implements IMediaDeckChangeListener {

	/**
	 * Request code passed to startActivityForResult when the browser is opened, so the result can
	 * be matched in the calling activity.
	 */
	public final static int BROWSER_REQUESTCODE = 2974;
	private String mUrl = null;
	private WebView webView = null;

	public SWFAction(Context context, Link parent) {
		super(context, parent);
	}

	@Override
	public void action() {
		String webUrl = Config.formAbsoluteUrl(parentLink.getIssueId(), mUrl);
        FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
        FileCache.CachedFileInfo cfi = pCache.checkFile(webUrl);
        if (cfi != null) {
            webUrl = "file://"+cfi.getFileName();
        }

		if (screenType == BIG_SCREEN_MODE && context instanceof IMediaDeckContainer) {
			MediaDeck md = getParentMediaDeck();
			// Registered so the deck can call changeContent and closeMediaDeck on this action.
			md.addChangeListener(this);
			LinearLayout content = md.getContent();
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			webView = new WebView(context);
			webView.setLayoutParams(params);
			webView.getSettings().setJavaScriptEnabled(true);
			// setInitialScale takes a percentage; 1 asks for the smallest zoom the view allows.
			webView.setInitialScale(1);
			webView.loadUrl(webUrl);
			webView.setWebViewClient(new ActionWebViewClient());
			content.addView(webView);

			if (md instanceof GalleryLandscapeDeck)
				((GalleryLandscapeDeck) md).setDeckAppearsFromLeft(this.rightPageAction);
			if (context instanceof IMediaDeckContainer)
				((IMediaDeckContainer) context).showMediaDeck();
		}
		else {
			try {
				// The browser receives the absolute URL, never the app's cached copy. A non-Activity
				// context or a failed start is only logged.
				Intent website = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.formAbsoluteUrl(parentLink.getIssueId(), mUrl)));
				website.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				((Activity) context).startActivityForResult(website, BROWSER_REQUESTCODE);
			} catch(Exception e) {
				Log.e(this.getClass().getName(), "Can't load page: \"" + mUrl + "\"");
			}
		}
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	@Override
	public void changeContent(LinearLayout content) {
		// move the web view into the given content layout
		if (webView != null) {
				// Removing first lets the call work when the view already sits in this layout, and
				// puts the view at the end.
				content.removeView(webView);
				content.addView(webView);
		}
	}

	@Override
	public void changeScreen(boolean isPortrait) {
	}

	@Override
	public void closeMediaDeck() {
	  	// Removes the view from the deck, clears and destroys it, and nulls the field so a later
	  	// changeContent does nothing.
	  	MediaDeck md = getParentMediaDeck();
		LinearLayout content = md.getContent();
			
		content.removeView(webView);

	  	if (this.webView != null) {
	  		webView.clearView();
	  		webView.destroy();
	  	}
		this.webView = null;
	}

	private class ActionWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // force rendering url in this view
	    	view.loadUrl(url);
	    	// Returning true keeps every link inside this WebView instead of handing it to another
	    	// app.
	    	return true;
	    }
	}
}
