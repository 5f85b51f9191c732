/*
 * A plain holder of a media row's title, page icon and media icon, set after the row is inflated
 * and read back each time the row is rebound; it adds no behaviour of its own.
 */
package com.galtero.ui.holder;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of a media list row; MediaAdapter attaches their listeners.
 */
public class MediaViewHolder {
	private TextView titleTextView;
	private ImageView pageImageView;
	private ImageView mediaImageView;

	public TextView getTitleTextView() {
		return titleTextView;
	}

	public void setTitleTextView(TextView titleTextView) {
		this.titleTextView = titleTextView;
	}

	public ImageView getPageImageView() {
		return pageImageView;
	}

	public void setPageImageView(ImageView pageImageView) {
		this.pageImageView = pageImageView;
	}

	public ImageView getMediaImageView() {
		return mediaImageView;
	}

	public void setMediaImageView(ImageView mediaImageView) {
		this.mediaImageView = mediaImageView;
	}
}
