package com.galtero.ui.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;

import com.galtero.Config;
import com.galtero.IMediaDeckContainer;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.Link;
import com.galtero.ui.mediadeck.GalleryLandscapeDeck;
import com.galtero.ui.mediadeck.MediaDeck;
import com.galtero.ui.mediadeck.MediaDeckVideoPlayer;

/**
 * Plays an MP4 video link in the media deck or in the system video player.
 */
public class VideoMP4LinkAction extends Action {

	private String mUrl;

	public VideoMP4LinkAction(Context context, Link parent) {
		super(context, parent);
	}

	@Override
	public void action() {
		String webUrl = Config.formAbsoluteUrl(parentLink.getIssueId(), mUrl);
        FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
        FileCache.CachedFileInfo cfi = pCache.checkFile(webUrl);
        Uri targetUri;
        if (cfi == null) {
            targetUri = Uri.parse(webUrl);
        } else {
            targetUri = Uri.parse("file://"+cfi.getFileName());
        }

        /*
		 * launching video player inside media deck
		 */					
        if (screenType == BIG_SCREEN_MODE && context instanceof IMediaDeckContainer) {
        	MediaDeck md = getParentMediaDeck();
            LinearLayout content = md.getContent();
            if (md instanceof GalleryLandscapeDeck)
			    ((GalleryLandscapeDeck)md).setDeckAppearsFromLeft(rightPageAction);
            if (context instanceof IMediaDeckContainer)
                ((IMediaDeckContainer) context).showMediaDeck();
            // The player is created after the deck is shown and is registered with the deck, since
            // this action is not itself a change listener.
            MediaDeckVideoPlayer player = new MediaDeckVideoPlayer(content, parentLink);
            md.addChangeListener(player);
            player.setUrl(targetUri.toString());
        }
		/*
		 * launching video player
		 */					
        else {
            Intent video = new Intent(Intent.ACTION_VIEW);
            video.setDataAndType(targetUri, "video/*");
            context.startActivity(video);
        }
	}	

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

}
