/*
 * Ties a MediaPlayer's lifetime to its calls. setVideoPath releases any old player and prepares a
 * new one asynchronously. surfaceCreated and surfaceDestroyed attach and detach the display as the
 * surface comes and goes. start, pause and isPlaying do nothing while no player exists.
 */
package com.galtero.ui.mediadeck;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Plays a video file or URL on its surface through its own MediaPlayer, and hands the player's
 * events to the listeners set on it. After an error the player counts as released.
 */
public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private MediaPlayer player;
	private SurfaceHolder surface;
	/**
	 * Handed to each new player in setVideoPath; setting one later does not reach the player
	 * already open.
	 */
	private MediaPlayer.OnErrorListener errorListener;
	private MediaPlayer.OnCompletionListener completionListener;
	private MediaPlayer.OnPreparedListener preparedListener;
	private MediaPlayer.OnBufferingUpdateListener bufferingListener;

	public VideoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getHolder().addCallback(this);
	}

	public VideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public VideoSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		errorListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		completionListener = l;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		preparedListener = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		bufferingListener = l;
	}

	/**
	 * Opens the video at once; the picture is shown as soon as the surface exists.
	 */
	public void setVideoPath(String path) {
		// The previous player is released first, so one view never holds two.
		stopPlayback();
		player = new MediaPlayer();
		player.setOnCompletionListener(completionListener);
		player.setOnPreparedListener(preparedListener);
		player.setOnBufferingUpdateListener(bufferingListener);
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// the listener stops and releases it
				player = null;
				// Returning false when no listener is set lets MediaPlayer go on to its completion
				// listener.
				return errorListener != null && errorListener.onError(mp, what, extra);
			}
		});
		// Without a surface yet, surfaceCreated attaches the display later.
		if (surface != null) {
			player.setDisplay(surface);
		}
		try {
			player.setDataSource(path);
			// Preparation runs in the background; start() must wait for the prepared listener.
			player.prepareAsync();
		} catch (Exception e) {
			Log.e("VideoSurfaceView", "Can't open video " + path + ": " + e);
			// A bad path or unreadable source leaves no player, so start and pause are no-ops.
			stopPlayback();
		}
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public void start() {
		if (player != null) {
			player.start();
		}
	}

	public void pause() {
		if (player != null) {
			player.pause();
		}
	}

	public void stopPlayback() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surface = holder;
		if (player != null) {
			player.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surface = null;
		if (player != null) {
			// Detaching keeps the player from drawing to a destroyed surface.
			player.setDisplay(null);
		}
	}
}
