/*
 * Opens a link's URL either in a WebView embedded in the parent media deck or in an external
 * browser. When the URL is not http or https, or the link targets "_safari", it asks first through
 * a Yes/No dialog. action picks the route, then calls startMediadeck, startBrowser, or
 * initOpenInBrowserDialog followed by show. The dialog and the instance its Yes button serves are
 * static and shared by every WebAction. Deck callbacks move the embedded view and destroy it when
 * the deck closes.
 */
package com.galtero.ui.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.calretra.calretra.R;
import com.galtero.IMediaDeckContainer;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.RegularLink;
import com.galtero.ui.mediadeck.GalleryLandscapeDeck;
import com.galtero.ui.mediadeck.IMediaDeckChangeListener;
import com.galtero.ui.mediadeck.MediaDeck;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebAction extends Action implements IMediaDeckChangeListener {

	/**
	 * Every URL the page navigates to is loaded into the same WebView and reported as handled, so
	 * links stay inside the deck.
	 */
	private class ActionWebViewClient extends WebViewClient {
		
		@Override
	    public boolean shouldOverrideUrlLoading (WebView view, String url) {
	        view.loadUrl(url);
	        return true;
	    }
	}

	public static final boolean USE_TEST_LINKS = false;
	public static final int BROWSER_REQUESTCODE = 2974;
	
	/**
	 * The shared dialog is rebuilt only when none exists or the new parent has a different
	 * context; otherwise it is reused. prevParent is reassigned in both cases, and the button
	 * handlers read the static fields at click time, so Yes opens the URL of the most recent
	 * parent.
	 */
	public static void initOpenInBrowserDialog (WebAction parent)
	{
		if (openLinkInBrowserDialog == null || prevParent.context != parent.context) {

			AlertDialog.Builder bld = new AlertDialog.Builder (parent.context);
			bld.setMessage(R.string.OPEN_LINK_IN_BROWSER);
			bld.setCancelable(false);
			
			bld.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					openLinkInBrowserDialog.dismiss();
					prevParent.startBrowser();					
				}	
			});
	      
			bld.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
		
					openLinkInBrowserDialog.dismiss();					
				}
			});
			
			openLinkInBrowserDialog = bld.create();
		}		
		
		prevParent = parent;
	}
	
	public static AlertDialog getOpenInBrowserDialog ()
	{
		return openLinkInBrowserDialog;
	}
	
	/**
	 * Dismiss errors are ignored; clearing both statics makes the next initOpenInBrowserDialog
	 * build a new dialog.
	 */
	public static void resetOpenInBrowserDialog()
	{
		if (openLinkInBrowserDialog != null)
		{
			try {
				openLinkInBrowserDialog.dismiss ();
			} catch (Throwable t) {}
		}
		openLinkInBrowserDialog = null;
		prevParent= null;
	}
	
	/**
	 * action reads the target from the parent link, not from this field.
	 */
	private String target;

	public WebAction(Context context, Link par) {
		super(context, par);
	}

	private Pattern urlPrefixPattern = Pattern.compile("^\\w{3,5}://");
	
	private String mUrl = null;
	private WebView webView = null;

	private static AlertDialog openLinkInBrowserDialog = null; 
	private static WebAction prevParent = null; 
	
	/**
	 * Registering as a change listener lets the deck call changeContent and closeMediaDeck for
	 * this view. On a landscape gallery the deck's entry side follows rightPageAction, and the
	 * deck is shown only when the context can host it.
	 */
	private void startMediadeck()
    {
		MediaDeck md = getParentMediaDeck();
		
		md.addChangeListener(this);
		
        LinearLayout content = md.getContent();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);

        webView = new WebView(context);
        webView.setLayoutParams(params);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(mUrl);
        webView.setWebViewClient(new ActionWebViewClient());

        content.addView(webView);
        

        if (md instanceof GalleryLandscapeDeck)
        	((GalleryLandscapeDeck) md).setDeckAppearsFromLeft(rightPageAction);
		if (context instanceof IMediaDeckContainer)
			((IMediaDeckContainer)context).showMediaDeck();
    }
	
	/**
	 * The click is reported only after startActivityForResult returns; any exception, such as no
	 * browser being available, is logged and skips the report. The context must be an Activity for
	 * the launch to work.
	 */
	private void startBrowser ()
	{
		try {
			Intent website = new Intent (Intent.ACTION_VIEW, Uri.parse (mUrl));
			website.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			((Activity)context).startActivityForResult(website, BROWSER_REQUESTCODE);
			if (parentLink != null)
				StatsCollector.getInstance().reportExternalLinkClick(parentLink, "page");	
        } catch (Exception e) {
        	Log.e (getClass().getName(), "Can't load page: \"" + mUrl + "\"");
        }
	}
	
	@Override
	public void action() {
		
		boolean isHttpLink = false;
		Matcher m = urlPrefixPattern.matcher(mUrl.trim());
		RegularLink link = (RegularLink) parentLink;
		if (m.find()) {
			String prefix = m.group(0);
			if(prefix.equals("http://") || prefix.equals("https://"))
				isHttpLink = true;
		}
		boolean showOpenInBrowserDialog = isHttpLink && (link==null || link.getTarget()==null || !link.getTarget().equalsIgnoreCase("_safari")) ? false : true;
		
		if (!showOpenInBrowserDialog) {
			
			// Embeds the page only for screen type 3 with a container context; all other cases go
			// to the external browser, which reports the click itself.
			if(screenType == BIG_SCREEN_MODE && context instanceof IMediaDeckContainer) { 
				startMediadeck();
				if (parentLink != null)
					StatsCollector.getInstance().reportExternalLinkClick(parentLink, "page");
			} else {
				startBrowser();			
			}
		} else {

			initOpenInBrowserDialog (this);
			
			getOpenInBrowserDialog ().show();
		}
	}	

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	/**
	 * Removing before adding moves the view into the given layout without adding it twice when it
	 * is already there; nothing happens when no page is embedded.
	 */
	@Override
	public void changeContent(LinearLayout content) {
		
		if (webView != null) {
			
			content.removeView(webView);
			content.addView(webView);
		}
	}

	@Override
	public void changeScreen(boolean fullScreen) {
	}


	/**
	 * Nulling the field after destroy keeps a later changeContent from re-adding a destroyed view.
	 */
	@Override
	public void closeMediaDeck() {
		
		MediaDeck md = getParentMediaDeck();
		
		LinearLayout content = md.getContent();
		
		content.removeView(webView);

		if (webView != null) {
			webView.clearView();
			webView.destroy();
		}
		webView = null;
	}
	
	public void setLinkTarget (String target)
	{
		this.target = target;
		
	}
	
	public String getLinkTarget()
	{
		return target;
	}
}
