package com.galtero.ui.mediadeck;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.Link;

/**
 * Video player backed by a VideoSurfaceView. The base class callbacks are registered on the view,
 * so preparing, buffering and completion go through the shared logic.
 */
public class MediaDeckVideoPlayer extends MediaDeckPlayer implements IMediaDeckChangeListener
{
	@SuppressWarnings("unused")
	private static final String TAG = "MediaDeckVideoPlayer";

	private VideoSurfaceView videoView;
	private Link parentLink;
	
    protected View.OnClickListener playClick = new View.OnClickListener()
	{
		@Override public void onClick(View v) 
		{
			// Follows the view's own playing state rather than the mp field.
			if (videoView.isPlaying()) 
			{
				videoView.pause();
				playButton.setBackgroundResource(R.drawable.play);
					if (parentLink != null) StatsCollector.getInstance().reportVideoPaused(parentLink.getPageId(), parentLink.getId());
			} 
			else 
			{
				videoView.start();
				playButton.setBackgroundResource(R.drawable.pause);
				playProgressUpdater();
				if (parentLink != null) StatsCollector.getInstance().reportVideoPlay(parentLink.getPageId(), parentLink.getId());
			}
		}
	};

	public MediaDeckVideoPlayer(LinearLayout content, Link parentLink) 
	{
		super(content, R.layout.video);
		this.parentLink = parentLink;
		
		videoView = (VideoSurfaceView)layout.findViewById(R.id.video);
		
		videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnBufferingUpdateListener(this);

		playButton = (Button)layout.findViewById(R.id.video_play);
		// Stays disabled until onPrepared enables it.
		playButton.setEnabled(false);
		playButton.setOnClickListener(playClick);
		
		progressBar = (ProgressBar)layout.findViewById(R.id.video_seekbar);
		progressBar.setMax(100);
		
		position = (TextView)layout.findViewById(R.id.video_position);
	    duration = (TextView)layout.findViewById(R.id.video_duration);
		
	}
	/**
	 * The URL goes straight to the view and is not kept in url. A play is reported on every call,
	 * before the media is prepared. The view releases its earlier player, which mp lets go of
	 * until the new one is prepared.
	 */
	@Override public void setUrl(String url) 
	{ 
		mp = null;
		videoView.setVideoPath(url); 
		if (parentLink != null) StatsCollector.getInstance().reportVideoPlay(parentLink.getPageId(), parentLink.getId());
	}
	
	@Override public void changeScreen(boolean fullScreen) {}

	@Override public void changeContent(LinearLayout content) {}
	
	/**
	 * Only stops playback, which releases the view's player, so mp lets go of it. The view stays
	 * assigned, so setUrl can load it again.
	 */
	@Override public void closeMediaDeck() // external call when somebody else decides to close media deck.
	{ if (videoView != null) videoView.stopPlayback(); mp = null; }

}
