/*
 * Fills a given container with an article view: a title, a body, a share control and three buttons
 * that set the body text size to 8, 10 or 14. setTitle, setBody and setShareUrl fill it in, and
 * the share tap reads shareUrl only when tapped, so the URL may be set at any time before that.
 */
package com.galtero.ui.mediadeck;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretra.calretra.R;

public class MediaDeckArticleReader
{
	private Context context;
	
	private LinearLayout reader;
	
	private TextView title;
	private TextView body;
	private TextView share;
	
	private String shareUrl;
	private TextView smallFont;
	private TextView midFont;
	private TextView largeFont;
	public MediaDeckArticleReader(LinearLayout content)
	{
		context = content.getContext();
		
		LayoutInflater inflater = LayoutInflater.from(context);  
		// With a root given, inflate attaches the layout and returns that root, so reader is the
		// container itself and the lookups search all of its children.
		reader = (LinearLayout)inflater.inflate(R.layout.article_reader, content);
		
		title = (TextView) reader.findViewById(R.id.md_article_title);
		body = (TextView) reader.findViewById(R.id.md_article_body);
		share = (TextView) reader.findViewById(R.id.md_article_share);

		share.setOnClickListener(shareClick);
		
		smallFont = (TextView) reader.findViewById(R.id.md_article_small);
		smallFont.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) { body.setTextSize(8); }
		});
		midFont = (TextView) reader.findViewById(R.id.md_article_mid);
		midFont.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) { body.setTextSize(10); }
		});
		largeFont = (TextView) reader.findViewById(R.id.md_article_large);
		largeFont.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) { body.setTextSize(14); }
		});
	}
	public void setTitle(String textTitle) { title.setText(textTitle); }
	public void setBody(String textBody) { body.setText(textBody); }
    private View.OnClickListener shareClick = new View.OnClickListener()
    {
		@Override public void onClick(View v) 
		{
			// Sends only shareUrl as plain text, with no recipients and an empty subject, straight
			// to startActivity without a chooser.
			Intent msg = new Intent(Intent.ACTION_SEND);
			msg.setType("text/plain");
			msg.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { });
			msg.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl);
			msg.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
			context.startActivity(msg);
		}
    };
	public String getShareUrl() { return shareUrl; }
	public void setShareUrl(String shareUrl) { this.shareUrl = shareUrl; }
}
