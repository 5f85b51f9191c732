/*
 * Reads the issue id and two filter flags from the extras, loads the stored media of the issue and
 * keeps the items that pass the filter. MediaAdapter shows the result. A tap rebuilds a page link
 * from the item kept in the view's tag and runs its default action in this screen.
 */
package com.galtero;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.calretra.calretra.R;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.origin.IssueDownload;
import com.galtero.structure.MediaData;
import com.galtero.structure.links.AudioLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.MediaAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio or the video items of one issue. A tapped item plays as its page link would; MediaAdapter
 * opens the item's page.
 */
public class MediaListActivity extends PageMenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_list);
		Bundle extras = getIntent().getExtras();
		// getExtras is used without a null check, so the intent must carry extras.
		issueId = extras.getInt("MediaListActivity_issueid_key");
		boolean onlyAudio = extras.getBoolean("MediaListActivity_viewonlyaudio_key", false);
		boolean onlyVideo = extras.getBoolean("MediaListActivity_viewonlyvideo_key", false);
		pageNavigator = (PageNavigator) findViewById(R.id.medialist_buttons);

		List<MediaData> media = new ArrayList<MediaData>();
		List<MediaData> stored = MediaLinksDownloader.loadMedia(issueId);
		// A null result from the store is treated as an empty list.
		for (int i = 0; stored != null && i < stored.size(); i++) {
			MediaData data = stored.get(i);
			// With only audio wanted movies are dropped, and with only video wanted the rest are
			// dropped. Neither flag keeps everything; both flags keep nothing.
			if (!(onlyAudio && data.isMovie()) && !(onlyVideo && !data.isMovie())) {
				media.add(data);
			}
		}
		// The error view shows when the filtered list is empty.
		findViewById(R.id.mediaListErrorView).setVisibility(media.size() > 0 ? View.GONE : View.VISIBLE);
		((ListView) findViewById(R.id.media_list)).setAdapter(new MediaAdapter(this, media, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaData data = (MediaData) v.getTag();
				// The item's sequential page index becomes the page id that the link is built
				// with.
				int pageId = IssueDownload.getIdBySequentialPage(issueId, data.getPageIndex());
				Link link = data.isMovie() ? new VideoMP4Link(issueId, pageId) : new AudioLink(issueId, pageId);
				link.setId(data.getLinkId());
				// Id and url come from the item, so the action uses the item's own media link.
				link.setUrl(data.getUrl());
				link.getDefaultAction(MediaListActivity.this).action();
			}
		}));
	}

	/**
	 * Exposes the navigator field that the base class holds for this screen.
	 */
	public PageNavigator getPageNavigator() {
		return pageNavigator;
	}
}
