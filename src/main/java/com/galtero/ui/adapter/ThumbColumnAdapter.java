/*
 * Flattens an issue's page thumbnails into one list and serves them in groups of perItem per
 * adapter item. setThumbSize picks the form, and setItem registers each downloaded thumbnail file.
 * getView decodes each file on first use and caches it by URL until shutdown recycles it. A touch
 * on a thumbnail records its page, so the item click handler can ask getClickedItemPage which one
 * it was.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calretra.calretra.R;
import com.galtero.origin.Issue;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The thumbnail grid as columns: each item holds the thumbnails of several pages, in the order
 * left addon, pages, right addon. The column form follows how many thumbnails fit the view's
 * height: four (thumbs4) or two (thumbs2) one above the other, else two side by side (thumbs2_1).
 */
public class ThumbColumnAdapter extends BaseAdapter {
	private static final int[] THUMB_IDS = { R.id.thumb1, R.id.thumb2, R.id.thumb3, R.id.thumb4 };

	private LayoutInflater inflater;
	private AdapterView<ThumbColumnAdapter> view;
	private ArrayList<Issue.Page> pages = new ArrayList<Issue.Page>();
	/**
	 * Thumbnail URL to local file path, filled by setItem.
	 */
	private HashMap<String, String> files = new HashMap<String, String>();
	private HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	private int layout = R.layout.thumbs2;
	private int perItem = 2;
	private Issue.Page clickedPage;

	// Records the touched thumbnail and lets the touch go on to the AdapterView's item click.
	private View.OnTouchListener thumbTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				clickedPage = (Issue.Page) v.getTag();
			}
			return false;
		}
	};

	public ThumbColumnAdapter(Context context, AdapterView<ThumbColumnAdapter> view, Issue issue) {
		inflater = LayoutInflater.from(context);
		this.view = view;
		if (issue.getLeftAddon() != null) {
			pages.add(issue.getLeftAddon());
		}
		for (int i = 0; i < issue.getPagesSize(); i++) {
			pages.add(issue.getPageAt(i));
		}
		if (issue.getRightAddon() != null) {
			pages.add(issue.getRightAddon());
		}
	}

	public void setThumbSize(int width, int height) {
		// Example: a view 800 high and thumbnails 180 high give fit 4 and the four-thumb form; 300
		// high gives 2; 500 high, or a height of 0 or less, gives the side-by-side form.
		int fit = height > 0 ? view.getHeight() / height : 0;
		if (fit >= 4) {
			layout = R.layout.thumbs4;
			perItem = 4;
		} else if (fit >= 2) {
			layout = R.layout.thumbs2;
			perItem = 2;
		} else {
			layout = R.layout.thumbs2_1;
			perItem = 2;
		}
	}

	public void setItem(String url, String localPath) {
		files.put(url, localPath);
	}

	public int getPositionByUrl(String url) {
		for (int i = 0; i < pages.size(); i++) {
			if (url.equals(pages.get(i).getPageThumbUrl())) {
				// Returns the item holding the page, not the page index: with perItem 4, page 9 is
				// in item 2.
				return i / perItem;
			}
		}
		return -1;
	}

	public Issue.Page getClickedItemPage() {
		return clickedPage;
	}

	public void shutdown() {
		// After recycling, the cache is emptied, so a later bind decodes the files again.
		for (Bitmap bmp : bitmaps.values()) {
			bmp.recycle();
		}
		bitmaps.clear();
	}

	@Override
	public int getCount() {
		// Rounds up so a partial last group gets its own item: 9 pages at 4 per item give 3 items.
		return (pages.size() + perItem - 1) / perItem;
	}

	@Override
	public Object getItem(int position) {
		// The first page of the group.
		return pages.get(position * perItem);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The form may change once the thumbnail size is known, so a row of another form is not reused.
		if (convertView == null || !Integer.valueOf(layout).equals(convertView.getTag())) {
			convertView = inflater.inflate(layout, parent, false);
			convertView.setTag(layout);
		}
		for (int i = 0; i < perItem; i++) {
			ImageView thumb = (ImageView) convertView.findViewById(THUMB_IDS[i]);
			int index = position * perItem + i;
			// Cells past the last page get no tag and turn invisible but keep their space.
			Issue.Page page = index < pages.size() ? pages.get(index) : null;
			thumb.setTag(page);
			thumb.setOnTouchListener(thumbTouch);
			thumb.setImageBitmap(page != null ? getBitmap(page.getPageThumbUrl()) : null);
			thumb.setVisibility(page != null ? View.VISIBLE : View.INVISIBLE);
		}
		return convertView;
	}

	private Bitmap getBitmap(String url) {
		Bitmap bmp = bitmaps.get(url);
		String file = files.get(url);
		if (bmp == null && file != null) {
			// A file that fails to decode is not cached, so it is tried again on the next bind.
			bmp = BitmapFactory.decodeFile(file);
			if (bmp != null) {
				bitmaps.put(url, bmp);
			}
		}
		return bmp;
	}
}
