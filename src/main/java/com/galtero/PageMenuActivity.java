/*
 * Base for issue screens that show the page menu: subclasses set issueId, and before each display
 * the audio and video items are shown only when MediaLinksDownloader reports such media for that
 * issue; every picked item goes to OptionMenuAction.
 */
package com.galtero;

import android.view.Menu;
import android.view.MenuItem;

import com.calretra.calretra.R;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.ui.OptionMenuAction;
import com.galtero.ui.PageNavigator;

/**
 * A screen of an open issue that hosts the navigator, whose menu button opens the page menu.
 */
public abstract class PageMenuActivity extends ManagedActivity {

	/**
	 * Read by onPrepareOptionsMenu; 0 until a subclass sets it.
	 */
	protected int issueId;
	protected PageNavigator pageNavigator;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.page_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean rt = super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.mi_audio).setVisible(MediaLinksDownloader.hasAudio(issueId));
		menu.findItem(R.id.mi_video).setVisible(MediaLinksDownloader.hasVideo(issueId));
		return rt;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return OptionMenuAction.action(this, item);
	}
}
