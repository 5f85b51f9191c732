/*
 * Shows every row of the favorites table as a list and lets the user open or delete a saved page.
 * onCreate reads the rows into the favorites list and asks the shared ParallelDownloader for each
 * row's thumbnail. onDownloadCompleteListener decodes each finished file into the thumbs map,
 * keyed by URL, and redraws the list. The adapter draws from those two collections and ties each
 * row's check box to its Favorite's checked flag. deleteChecked removes every flagged entry from
 * both the table and the list.
 */
package com.galtero;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.downloader.IssueCache;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Issue;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The pages saved as favorites, of every issue. A tapped row is returned to the caller as
 * "issueId" and "pageNum", or goes through LoginActivity; a row's delete button removes it and
 * the ticked rows.
 */
public class MyFavoritesActivity extends ManagedActivity implements IOnDownloadCompleteListener {

	/**
	 * One favorites row plus the check state of its list item; checked is kept only in memory and
	 * no code here writes it to the table.
	 */
	private static class Favorite {
		int mid, issueId, pageNum;
		String note, pageName, url;
		boolean checked;
	}

	private ArrayList<Favorite> favorites = new ArrayList<Favorite>();
	/**
	 * Decoded thumbnails by URL; a row whose file has not arrived yet gets a null bitmap, which
	 * leaves its image empty.
	 */
	private HashMap<String, Bitmap> thumbs = new HashMap<String, Bitmap>();
	private ParallelDownloader mThumbLoader;
	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return favorites.size();
		}

		@Override
		public Object getItem(int position) {
			return favorites.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every text, image and listener below is set again for the
			// Favorite at this position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.my_favorite_item, parent, false);
			}
			final Favorite f = favorites.get(position);
			// The issue name comes from IssueCache; an issue missing from it shows an empty name.
			Issue issue = IssueCache.getInstance().get(f.issueId);
			((TextView) convertView.findViewById(R.id.my_favorite_issue)).setText(issue != null ? issue.getName() : "");
			((TextView) convertView.findViewById(R.id.my_favorite_page)).setText(f.pageName);
			((TextView) convertView.findViewById(R.id.my_favorite_comment)).setText(f.note);
			((ImageView) convertView.findViewById(R.id.my_favorite_thumb)).setImageBitmap(thumbs.get(f.url));
			CheckBox check = (CheckBox) convertView.findViewById(R.id.my_favorite_check);
			// The listener is removed before setChecked, otherwise the listener left on a recycled
			// row would copy this row's state into the previous Favorite.
			check.setOnCheckedChangeListener(null);
			check.setChecked(f.checked);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					f.checked = isChecked;
				}
			});
			// A row's delete button removes its own row with every ticked one.
			convertView.findViewById(R.id.my_favorite_delete_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flagging the row first lets deleteChecked treat it like any ticked row.
					f.checked = true;
					deleteChecked();
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// openPickedPage gets the issue this screen was opened from (0 when the extra
					// is missing) and the picked one; when it returns true, no result is set and
					// the screen stays open.
					if (LoginActivity.openPickedPage(MyFavoritesActivity.this, getIntent().getIntExtra("issueId", 0), f.issueId, f.pageNum)) {
						return;
					}
					Intent data = new Intent();
					data.putExtra("issueId", f.issueId);
					data.putExtra("pageNum", f.pageNum);
					setResult(RESULT_OK, data);
					finish();
				}
			});
			return convertView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_favorites);
		((ListView) findViewById(R.id.my_favorite_list)).setAdapter(adapter);
		mThumbLoader = GalteRoApplication.getParallelDownloaderInstance();
		mThumbLoader.addListener(this);

		// Sorted by issue id then page number, so the pages of one issue sit together in the list.
		Cursor cs = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB().query("favorites",
				new String[] {"mid", "issueid", "pagenum", "note", "pagename", "url"}, null, null, null, null, "issueid,pagenum ASC");
		while (cs.moveToNext()) {
			Favorite f = new Favorite();
			f.mid = cs.getInt(0);
			f.issueId = cs.getInt(1);
			f.pageNum = cs.getInt(2);
			f.note = cs.getString(3);
			f.pageName = cs.getString(4);
			f.url = cs.getString(5);
			favorites.add(f);
			// A cached thumbnail is answered at once, others are fetched.
			if (f.url != null) {
				// The issue id and this activity go with the request; the activity comes back as
				// dsi.user and is matched in onDownloadCompleteListener.
				mThumbLoader.download(f.url, true, f.issueId, this);
			}
		}
		cs.close();
		// The rows are read on the main thread, so the loading view is hidden only after the whole
		// query is done.
		findViewById(R.id.myFavoritesLoading).setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}

	private void deleteChecked() {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		// Walking from the end keeps the indices still to be visited valid while entries are
		// removed; e.g. removing index 3 of 5 shifts only index 4, which was already visited.
		for (int i = favorites.size() - 1; i >= 0; i--) {
			Favorite f = favorites.get(i);
			if (f.checked) {
				// The table has no key, so the delete matches all three columns and also removes
				// every duplicate row saved for the same page.
				db.delete("favorites", "mid=? and issueid=? and pagenum=?",
						new String[] {String.valueOf(f.mid), String.valueOf(f.issueId), String.valueOf(f.pageNum)});
				favorites.remove(i);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the addListener call in onCreate.
		mThumbLoader.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// The downloader is shared, so files fetched for other users are ignored; decodeFile
		// yields null for an unreadable file, which then shows no image.
		if (dsi.user == this) {
			thumbs.put(dsi.url, BitmapFactory.decodeFile(dsi.local));
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
	}

	@Override
	public void onNoSDCardListener() {
	}
}
