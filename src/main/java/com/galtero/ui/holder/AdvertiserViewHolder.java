/*
 * Holds an advertiser row's title and four icons, and routes all icon clicks through one listener
 * that tells the icons apart by identity. Each setter attaches that listener to its icon, so it
 * must get a non-null view, and only the four stored icons respond. The page action goes through
 * ContentViewHolder.showPage, which needs the context to be an Activity.
 */
package com.galtero.ui.holder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.structure.Advertiser;
import com.galtero.ui.action.WebAction;

/**
 * Holds an advertiser row. Each icon acts on its tag: the page icon opens the page (a 0-based
 * index, -1 for none), the web icon the URL, the e-mail icon writes to the address and the call
 * icon dials the advertiser's number. An icon without image (no such data) does nothing.
 */
public class AdvertiserViewHolder {
	protected Context context;
	protected int issueId;
	protected int currentPageId;
	protected int advertiserPageId;
	protected int advertiserId;

	protected TextView title;
	protected ImageView pageImage;
	protected ImageView webImage;
	protected ImageView emailImage;
	protected ImageView callImage;

	protected View.OnClickListener iconClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			// A missing image or tag marks an icon without data; the click is ignored before any
			// cast.
			if (((ImageView) v).getDrawable() == null || tag == null) {
				return;
			}
			if (v == pageImage) {
				// The tag must be an Integer; any negative value, not only -1, is ignored.
				int pageIndex = (Integer) tag;
				if (pageIndex >= 0) {
					ContentViewHolder.showPage(context, issueId, pageIndex);
				}
			} else if (v == webImage) {
				// A WebAction with no parent link, given the tagged URL directly.
				WebAction action = new WebAction(context, null);
				action.setUrl((String) tag);
				action.action();
			} else if (v == emailImage) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { (String) tag });
				// A null chooser title; with message/rfc822 the chooser offers apps that send
				// mail.
				context.startActivity(Intent.createChooser(intent, null));
			} else if (v == callImage) {
				// The call icon's tag is the Advertiser itself, not a number; ACTION_DIAL opens
				// the dialer with the number filled in but does not place the call.
				context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ((Advertiser) tag).getCall())));
			}
		}
	};

	public AdvertiserViewHolder(Context ct, int issueId) {
		context = ct;
		this.issueId = issueId;
	}

	public void setCurrentPageId(int currentPageId) {
		this.currentPageId = currentPageId;
	}

	public void setAdvertiserPageId(int advertiserPageId) {
		this.advertiserPageId = advertiserPageId;
	}

	public void setAdvertiserId(int advertiserId) {
		this.advertiserId = advertiserId;
	}

	public TextView getTitle() {
		return title;
	}

	public void setTitle(TextView title) {
		this.title = title;
	}

	public ImageView getPageImage() {
		return pageImage;
	}

	public void setPageImage(ImageView pageImage) {
		this.pageImage = pageImage;
		pageImage.setOnClickListener(iconClickListener);
	}

	public ImageView getWebImage() {
		return webImage;
	}

	public void setWebImage(ImageView webImage) {
		this.webImage = webImage;
		webImage.setOnClickListener(iconClickListener);
	}

	public ImageView getEmailImage() {
		return emailImage;
	}

	public void setEmailImage(ImageView emailImage) {
		this.emailImage = emailImage;
		emailImage.setOnClickListener(iconClickListener);
	}

	public ImageView getCallImage() {
		return callImage;
	}

	public void setCallImage(ImageView callImage) {
		this.callImage = callImage;
		callImage.setOnClickListener(iconClickListener);
	}
}
