/*
 * Runs in two stages. IssueDownload fetches the issue and reports to issueHandler, which on
 * success starts three loaders; each answer reaches loadDone through loadListener or the
 * advertiser callbacks. When all three have answered, the wait view gives way to the buttons. Both
 * buttons end the screen, but only view online starts PageActivity.
 */
package com.galtero;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.db.CurrentPageHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.AdvertisersDownloader;
import com.galtero.downloader.ContentsDownloader;
import com.galtero.downloader.IssueCache;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.origin.AdvertisersServerPresentation;
import com.galtero.origin.IssueDownload;
import com.galtero.structure.Advertiser;
import com.galtero.structure.Issue;

import java.util.List;

/**
 * Asked once the reader may open an issue: download it (with or without its media) or view it
 * online. The issue descriptor, its contents, advertisers and media are loaded first, while the
 * wait view shows. The download choice is left in LocalPreferences, where MagazineActivity picks
 * it up when it gets its next result.
 */
public class DownloadDlgActivity extends ManagedActivity implements AdvertisersDownloader.IAdvertisersListener {

	private int issueId;
	/**
	 * Answers still awaited from the three loaders. loadDone shows the buttons when this reaches
	 * 0, and a failed advertiser load counts as an answer too.
	 */
	private int pendingLoads;
	private View waitView;
	private View buttonPanel;
	private CheckBox mediaCheck;

	private Runnable loadListener = new Runnable() {

		@Override
		public void run() {
			loadDone();
		}};

	/**
	 * The handler is created while the activity is constructed on the main thread, so messages
	 * from IssueDownload are handled on that thread.
	 */
	private Handler issueHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == IssueDownload.MSG_ISSUERECEIVED) {
				// The counter is set before the loaders start, since a cached answer comes back
				// at once.
				pendingLoads = 3;
				new AdvertisersDownloader(issueId, DownloadDlgActivity.this);
				ContentsDownloader.load(issueId, loadListener);
				new MediaLinksDownloader(issueId, loadListener);
			} else if (msg.what == IssueDownload.MSG_ISSUERECEIVEFAILED) {
				// Without the issue descriptor there is nothing to offer, so the screen closes
				// without storing a choice.
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dl_dlg);
		issueId = getIntent().getIntExtra("issueId", 0);

		waitView = findViewById(R.id.dl_dlg_wait);
		buttonPanel = findViewById(R.id.dl_dlg_btn_panel);
		mediaCheck = (CheckBox) findViewById(R.id.dl_dlg_media_check);
		Issue issue = IssueCache.getInstance().get(issueId);
		if (issue != null) {
			((TextView) findViewById(R.id.dl_dlg_issue_name)).setText(issue.getName());
			Bitmap cover = issue.getCover() != null ? BitmapFactory.decodeFile(issue.getCover()) : null;
			if (cover != null) {
				((ImageView) findViewById(R.id.dl_dlg_thumb)).setImageBitmap(cover);
			}
		}
		findViewById(R.id.dl_dlg_download_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only stores the issue and whether media are wanted; nothing is downloaded here.
				LocalPreferences.getInstance().putDownloadIssueData(issueId, mediaCheck.isChecked());
				finish();
			}
		});
		findViewById(R.id.dl_dlg_view_online_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startPageActivity();
			}
		});

		// INVISIBLE keeps the panel's space. The buttons stay hidden until every load is done, so
		// no choice is made before the media box is set up.
		buttonPanel.setVisibility(View.INVISIBLE);
		mediaCheck.setVisibility(View.GONE);
		waitView.setVisibility(View.VISIBLE);
		new IssueDownload(issueId, issueHandler, GalteRoApplication.getExternalFiles().getPath());
	}

	private void loadDone() {
		// Each answer lowers the count. E.g. after contents and media report it is 1, and the
		// advertiser answer brings it to 0.
		if (--pendingLoads == 0) {
			// the media choice is offered only for an issue that has media
			mediaCheck.setVisibility(MediaLinksDownloader.hasAudio(issueId) || MediaLinksDownloader.hasVideo(issueId) ? View.VISIBLE : View.GONE);
			waitView.setVisibility(View.GONE);
			buttonPanel.setVisibility(View.VISIBLE);
		}
	}

	private void startPageActivity() {
		Intent intent = new Intent(this, PageActivity.class);
		intent.putExtra("issueId", issueId);
		// Opens at the page last read in this issue, looked up by magazine and issue.
		intent.putExtra("pageNum", CurrentPageHelper.getInstance(this).getCurrentPage(LoginActivity.magazineIdOf(this, issueId), issueId));
		// Drops any open interstitial table, so the next openInterstitialTable call creates a new
		// one.
		GalteRoApplication.getInstance().closeInterstitialTable();
		LocalPreferences.getInstance().setGalleryOpenFromIssueList(true);
		startActivity(intent);
		// This screen finishes, so back from the gallery does not return to it.
		finish();
	}

	@Override
	public void onAdvertisersLoadCompleted(SparseArray<AdvertisersServerPresentation> advertisersServer, SparseArray<List<Advertiser>> advertisersApp) {
		// Success and failure both count as one finished load; the advertiser data itself is not
		// used here.
		loadDone();
	}

	@Override
	public void onAdvertisersLoadFail() {
		loadDone();
	}
}
