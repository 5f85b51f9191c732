package com.galtero.ui.mediadeck;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calretra.calretra.R;

// common logic for audio and video players
public abstract class MediaDeckPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener 
{
	@SuppressWarnings("unused")
	private static final String TAG = "MediaDeckPlayer";

	protected MediaPlayer mp;
	protected String url;

	/**
	 * Bound to the constructing thread's looper. Progress updates post here, so players must be
	 * built on the UI thread.
	 */
	protected final Handler handler = new Handler();
	protected int durationMSec = 0;
	
	protected Context context;
	protected LinearLayout layout;

	protected Button playButton;
	protected ProgressBar progressBar;
	protected TextView position; 
	protected TextView duration;

	public MediaDeckPlayer(LinearLayout content, int layoutId)
	{
		context = content.getContext();
		
		LayoutInflater inflater = LayoutInflater.from(context);  
		layout = (LinearLayout)inflater.inflate(layoutId, content);
	}

	// formats milliseconds as mm:ss
	protected String convertTime(int milliseconds)
	{
		// Whole seconds only, and minutes are not capped at 59. For example, 75500 gives "01:15"
		// and 3725000 gives "62:05".
		int totalSec = milliseconds / 1000;
		int min = totalSec / 60;
		int sec = totalSec % 60;
        String s1 = String.valueOf(min);
        String s2 = String.valueOf(sec);
        return  (s1.length() > 1 ? s1 : '0' + s1) + ':' + (s2.length() > 1 ? s2 : '0' + s2);
	}
	/**
	 * Releases the failed player; mp no longer refers to it, so play taps and progress ticks
	 * leave it alone.
	 */
	@Override public boolean onError(MediaPlayer mpl, int what, int extra) { if (mpl != null) { mpl.stop(); mpl.release(); } if (mpl == mp) mp = null; return false; }
	@Override public void onBufferingUpdate(MediaPlayer arg0, int percent) { progressBar.setSecondaryProgress(percent); }
	/**
	 * Rewinds and pauses, and the button shows play again. The update then shows 00:00 and stops
	 * rescheduling because nothing is playing.
	 */
	@Override public void onCompletion(MediaPlayer mpl) { if (mpl != null) { mpl.seekTo(0); mpl.pause(); playButton.setBackgroundResource(R.drawable.play); playProgressUpdater(); } }
	/**
	 * Enables play only once the media is ready, then starts playback right away. The prepared
	 * player becomes mp, which the progress updates read; the video player's mp is set only here.
	 */
	@Override public void onPrepared(MediaPlayer mpl) 
	{ 
		mp = mpl;
		durationMSec = mpl.getDuration();
		duration.setText(convertTime(durationMSec));
		playButton.setEnabled(true);
		mpl.start(); 
    	playButton.setBackgroundResource(R.drawable.pause);
    	playProgressUpdater();
	}

	/**
	 * Reschedules itself every second while playing and stops by itself on pause or completion.
	 */
	protected void playProgressUpdater()
	{
		if (mp != null)
		{
			int position = mp.getCurrentPosition();
	        float progress = (float)position / (float)durationMSec;
	        // Percent of duration. For example, 30000 of 120000 ms gives 25.
	        progressBar.setProgress((int)(progress * 100));
	        this.position.setText(convertTime(position));
	        if (mp.isPlaying())
	        {
				Runnable notification = new Runnable() 
				{
				    public void run() { playProgressUpdater(); }
				};
				handler.postDelayed(notification,1000);        
	        }
        }
	}
	
	public abstract void setUrl(String url);	
}
