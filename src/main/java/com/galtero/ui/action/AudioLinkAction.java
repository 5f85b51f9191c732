package com.galtero.ui.action;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.LinearLayout;

import com.galtero.Config;
import com.galtero.IMediaDeckContainer;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.Link;
import com.galtero.ui.mediadeck.GalleryLandscapeDeck;
import com.galtero.ui.mediadeck.IMediaDeckChangeListener;
import com.galtero.ui.mediadeck.MediaDeck;
import com.galtero.ui.mediadeck.MediaDeckAudioPlayer;

/**
 * Plays an audio link in the media deck or in the system audio player.
 */
public class AudioLinkAction extends Action implements IMediaDeckChangeListener {

	private String mUrl;
    private MediaPlayer mp;

	public AudioLinkAction(Context context, Link par) {
		super(context, par);
	}

	@Override
	public void action() {
		// mUrl is made absolute for the link's issue before the cache lookup, so setUrl must be
		// called before action.
		String fullUrl = Config.formAbsoluteUrl(parentLink.getIssueId(), mUrl);
        FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
        FileCache.CachedFileInfo cfi = pCache.checkFile(fullUrl);
        Uri targetUri;
        if (cfi == null) {
            targetUri = Uri.parse(fullUrl);
        } else {
            targetUri = Uri.parse("file://"+cfi.getFileName());
        }
        
        String target;
        if (cfi == null) {
            target = fullUrl;
        } else {
            target = "file://"+cfi.getFileName();
        }

        /*
         * launching media player inside media deck
         */
        if (screenType == BIG_SCREEN_MODE && context instanceof IMediaDeckContainer) {
            MediaDeck md = getParentMediaDeck();
            LinearLayout content = md.getContent();
            if (md instanceof GalleryLandscapeDeck)
                ((GalleryLandscapeDeck)md).setDeckAppearsFromLeft(rightPageAction);
            if (context instanceof IMediaDeckContainer)
                ((IMediaDeckContainer) context).showMediaDeck(0.25f);
            MediaDeckAudioPlayer player = new MediaDeckAudioPlayer(content, parentLink);
            md.addChangeListener(player);
            player.setUrl(target);
        }
		/*
		 * launching Android's Audio Player
		 */
        else {
            Intent audio = new Intent(Intent.ACTION_VIEW);
            audio.setDataAndType(targetUri, "audio/*");
            context.startActivity(audio);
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
	}

	@Override
	public void changeScreen(boolean isPortrait) {
	}

	/**
	 * Stops and releases mp only when it is set.
	 */
	public void closeMediaDeck() {
        if (mp != null) {
            mp.stop();
            mp.release();
        }

	}
}
