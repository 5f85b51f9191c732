/*
 * Reads the interstitial page, its index and its issue from the intent, then draws the page's
 * large image in a PageViewLayout. Each link gets a LinkActivator in the links layer that runs its
 * default action in this screen, and link actions reach the deck through IMediaDeckContainer. The
 * result is set at creation, so every way of leaving reports the same.
 */
package com.galtero;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.calretra.calretra.R;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.helper.DisplayHelper;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;
import com.galtero.ui.layer.LinkActivator;
import com.galtero.ui.layer.LinksLayerView;
import com.galtero.ui.layer.PageViewLayout;
import com.galtero.ui.mediadeck.MediaDeck;

/**
 * Shows an interstitial page with live links and a deck of its own. Leaving it answers RESULT_OK
 * with the page index, so PageActivity marks the interstitial as viewed.
 */
public class InterstitialActivity extends ManagedActivity implements IMediaDeckContainer {

	private MediaDeck deck;
	private int issueId;
	/**
	 * When set, finish records that the issue's cover interstitial was shown.
	 */
	private boolean setCoverFlagOnExit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interstitial);
		// The display helper must know this screen before showMediaDeck reads the display size.
		DisplayHelper.getInstance().init(this);

		Intent intent = getIntent();
		setCoverFlagOnExit = intent.getBooleanExtra("InterstitialActivity_key_setCoverInterstitialFlagOnExit", false);
		issueId = intent.getIntExtra("InterstitialActivity_key_Issue_Id", 0);
		Page page = intent.getParcelableExtra("InterstitialActivity_key_Interstitial");
		Intent result = new Intent();
		result.putExtra("InterstitialActivity_key_pageIndex", intent.getIntExtra("InterstitialActivity_key_pageIndex", 0));
		// Set before anything can finish the screen, so back, the close button and link-driven
		// exits all return OK with the index.
		setResult(RESULT_OK, result);

		deck = (MediaDeck) findViewById(R.id.interstitialdeck);
		PageViewLayout pageLayout = (PageViewLayout) findViewById(R.id.interstitialInnerLayout);
		pageLayout.getImageLayer().setSrc(BitmapFactory.decodeFile(page.getLargeFileName()));
		LinksLayerView links = pageLayout.getLinksLayer();
		// Link coordinates are in the large view's size, which the layer takes as its bounds.
		links.setBounds(page.getLargeViewWidth(), page.getLargeViewHeight());
		for (int i = 0; i < page.getLinksSize(); i++) {
			Link lnk = page.getLinkAt(i);
			// Math.abs(x) < Float.MIN_VALUE holds only for zero, so the test below means right and
			// bottom are both exactly 0.
			RectF bounds = new RectF(lnk.getX1(), lnk.getY1(), lnk.getX2(), lnk.getY2());
			// a link without an end point covers the whole page
			if (Math.abs(bounds.right) < Float.MIN_VALUE && Math.abs(bounds.bottom) < Float.MIN_VALUE) {
				bounds.right = page.getLargeViewWidth();
				bounds.bottom = page.getLargeViewHeight();
			}
			links.addLink(new LinkActivator(lnk.getDefaultAction(this), lnk, bounds));
		}

		findViewById(R.id.interstitialCloseButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The deck is closed first; the inherited back handling then ends the screen.
		deck.externalDeckClose();
		super.onBackPressed();
	}

	@Override
	public void finish() {
		// Placed in finish so that both back and the close button record the flag.
		if (setCoverFlagOnExit) {
			FullIssueDownloadProcessor.getInstance().setCoverInterstitialShownFlag(issueId);
		}
		super.finish();
	}

	@Override
	public MediaDeck getDeck() {
		return deck;
	}

	@Override
	public void showMediaDeck() {
		// Default deck size is half the display width or height.
		showMediaDeck(0.5f);
	}

	/**
	 * The deck takes the given fraction of the display width in landscape, or of its height at the
	 * bottom in portrait.
	 */
	@Override
	public void showMediaDeck(float screenSize) {
		DisplayHelper dh = DisplayHelper.getInstance();
		RelativeLayout.LayoutParams deckLayoutParams;
		// A square display counts as landscape. E.g. on 1280x800 with 0.5 the deck is 640 wide and
		// full height; on 800x1280 it is full width, 640 high and at the bottom.
		if (dh.getDisplayWidth() >= dh.getDisplayHeight()) {
			deckLayoutParams = new RelativeLayout.LayoutParams((int)(dh.getDisplayWidth() * screenSize), RelativeLayout.LayoutParams.FILL_PARENT);
		} else {
			deckLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)(dh.getDisplayHeight() * screenSize));
			deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		deck.setLayoutParams(deckLayoutParams);
		deck.setVisibility(View.VISIBLE);
	}
}
