package com.galtero.ui.mediadeck;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.Link;

import java.io.IOException;

/**
 * Audio player that owns its own MediaPlayer. As a deck listener it releases that player when the
 * deck closes.
 */
public class MediaDeckAudioPlayer extends MediaDeckPlayer implements IMediaDeckChangeListener
{
	private static final String TAG = "MediaDeckAudioPlayer";

	private Link parentLink;

    /**
     * Does nothing while mp is null, which is before a URL is set, after a playback error or after
     * the deck has closed.
     * Every toggle reports a play or pause.
     */
    protected View.OnClickListener playClick = new View.OnClickListener()
	{
		@Override public void onClick(View v) 
		{
			if (mp != null)
				if (mp.isPlaying()) 
				{
					mp.pause();
					playButton.setBackgroundResource(R.drawable.play);
					if (parentLink != null) 
						StatsCollector.getInstance().reportAudioPaused(parentLink.getPageId(),
								parentLink.getId());
				} 
				else 
				{
					mp.start();
					playButton.setBackgroundResource(R.drawable.pause);
					playProgressUpdater();
					if (parentLink != null) 
						StatsCollector.getInstance().reportAudioPlay(parentLink.getPageId(),
								parentLink.getId());
				}
		}
	};
	public MediaDeckAudioPlayer(LinearLayout content, Link parentLink)
	{
		super(content, R.layout.audio);
		this.parentLink = parentLink;

		playButton = (Button)layout.findViewById(R.id.audio_play);
		// Stays disabled until onPrepared enables it.
		playButton.setEnabled(false);
		playButton.setOnClickListener(playClick);
		
		progressBar = (ProgressBar)layout.findViewById(R.id.audio_progressbar);
		progressBar.setMax(100);
		
		position = (TextView)layout.findViewById(R.id.audio_position);
	    duration = (TextView)layout.findViewById(R.id.audio_duration);
	}
	
	/**
	 * A null url is only stored and creates no player, but a play is still reported.
	 */
	@Override public void setUrl(String url) 
	{
		this.url = url; 
		if (url != null)
			play(null);
		if (parentLink != null) 
			StatsCollector.getInstance().reportAudioPlay(parentLink.getPageId(),
					parentLink.getId());
	}
	
	/**
	 * Each call throws away any earlier player and builds a new one. holder is null for audio.
	 */
	protected void play(SurfaceHolder holder)
	{
		try
		{
			if (mp != null) { mp.reset(); mp.release(); mp = null; }
			
			mp = new MediaPlayer();
			if (holder != null) mp.setDisplay(holder);
			mp.setOnErrorListener(this);
			mp.setOnBufferingUpdateListener(this);
			mp.setOnCompletionListener(this);
			mp.setOnPreparedListener(this);
			mp.setScreenOnWhilePlaying(true);
			
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			// data source and preparation are done off the UI thread, on this player: mp may be
			// released or replaced meanwhile (deck closed, another URL), which the calls then report
			final MediaPlayer player = mp;
			Runnable r = new Runnable()
			{
				@Override public void run()
				{
					try { player.setDataSource(url); }
					catch (Exception ex) { Log.e(TAG, ex.getMessage()); }
					try { player.prepare(); }
					catch (IllegalStateException e) { e.printStackTrace(); } 
					catch (IOException e) { e.printStackTrace(); Log.e(TAG, e.getMessage()); }
				}
			};
			new Thread(r).start();
		}
		catch (Exception ex)
		{
			ex.toString();
			if (mp != null) { mp.stop(); mp.release(); }
		}
	}

	@Override public void changeScreen(boolean fullScreen) {}
	@Override public void changeContent(LinearLayout content) {}
	
	/**
	 * mp is nulled so that playClick becomes a no-op after the close.
	 */
	@Override public void closeMediaDeck() // external call when somebody else decides to close media deck.
	{ if (mp != null) { mp.stop(); mp.reset(); mp.release(); mp = null; } }
}
