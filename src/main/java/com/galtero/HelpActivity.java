/*
 * Registers with the shared ParallelDownloader, starts one download of the help image and waits
 * for its completion callback. That callback decodes the file into the image view and hides the
 * wait view. The listener sees every download of the shared loader, so callbacks are matched on
 * the group id that download returned. The check box writes straight to LocalPreferences.
 */
package com.galtero;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.calretra.calretra.R;
import com.galtero.db.LocalPreferences;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;

/**
 * Shows the help picture from HELP_URL. Opening it marks the issue as helped for this session;
 * the check box keeps help from opening by itself again.
 */
public class HelpActivity extends ManagedActivity implements IOnDownloadCompleteListener {

	private View waitView;
	private ImageView helpImage;
	private ParallelDownloader loader;
	/**
	 * Stays -1 until download returns the real group id.
	 */
	private int helpGroupId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		// Marked before anything loads, so the issue counts as helped even if the image never
		// arrives. The extra key here is "issue_id", and a missing extra gives 0.
		Config.getInstance().setShowHelp(getIntent().getIntExtra("issue_id", 0));

		waitView = findViewById(R.id.help_wait);
		helpImage = (ImageView) findViewById(R.id.help_image);
		CheckBox dontShow = (CheckBox) findViewById(R.id.help_show_check);
		dontShow.setChecked(LocalPreferences.getInstance().getHelpDontNextShow());
		dontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LocalPreferences.getInstance().putHelpDontNextShow(isChecked);
			}
		});
		findViewById(R.id.help_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		loader = GalteRoApplication.getParallelDownloaderInstance();
		loader.addListener(this);
		// The listener is added before the download starts, so an answer that comes at once still
		// reaches it.
		helpGroupId = loader.download(getString(R.string.HELP_URL), true, -1);
	}

	@Override
	protected void onDestroy() {
		// Without removal, the shared loader would keep calling this finished screen.
		loader.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if (dsi.groupId == helpGroupId) {
			helpImage.setImageBitmap(BitmapFactory.decodeFile(dsi.local));
			waitView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if (dsi.groupId == helpGroupId) {
			// On error only the wait view goes away and the image stays empty.
			waitView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNoSDCardListener() {
	}
}
