/*
 * Lists table-of-contents entries sorted by page number, showing only those whose page falls
 * inside a window set by setLimits. getCount and getItem both walk the sorted list against that
 * window. getView builds each row from getItem, tagging the title and page icon with the page
 * number and the note icon with the entry when it has a note.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.origin.Issue;
import com.galtero.structure.Content;
import com.galtero.ui.holder.ContentViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContentAdapter extends BaseAdapter {

	private List<Content> contents;
	
	private Context context;
	
	private LayoutInflater inflater;
	
	private int issueId;

	private Issue issue;
	
	private int mStartPage;
	private int mNumPages;
	
	public ContentAdapter(Context context, int issueId, List<Content> contents, Issue issue) {
		
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.issueId = issueId;
		this.issue = issue;
		
		if (contents != null) {
			
			this.contents = contents;
		} else {
			
			this.contents = new ArrayList<Content> ();
		}
		
		mStartPage = 0;
		// Sorts the caller's list in place; getCount's early break and getItem's skip both rely on
		// this ascending order.
		Collections.sort(this.contents, new Comparator<Content>() {
            @Override
            public int compare(Content object1, Content object2) {
            	return object1.getPageNumber() - object2.getPageNumber();
            }    
        }); 
		// The default window covers every entry: pages 2, 5 and 9 give a start of 0 and 10 pages,
		// that is pages 0 to 9.
		if(this.contents.size() > 0)
			mNumPages = this.contents.get (this.contents.size() - 1).getPageNumber() + 1;
		else
			mNumPages = 0;
	}

	@Override
	public int getCount() {
		
		// Counts entries with pages in [start, start + count). With pages 2, 5, 9 and limits (4,
		// 3), page 2 is passed over, 5 counts and 9 ends the loop, giving 1.
		int ret = contents.size();
		if (ret > 0) {
			int cnt = 0;
			for (Content e : contents) {
				if(e.getPageNumber() >= mStartPage + mNumPages)
					break;
				if(e.getPageNumber() >= mStartPage)
					++cnt;
			}
			ret = cnt;			
		}
		return ret;
	}

	@Override
	public Object getItem(int position) {
		
		// rows start at the first entry of the window
		int skipped = 0;
		while (contents.get(skipped).getPageNumber() < mStartPage) ++skipped;
		// In the same example one entry is skipped, so position 0 returns the page 5 entry.
		return contents.get(skipped + position);
	}

	@Override
	public long getItemId(int position) {
	
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		ContentViewHolder holder;
		
		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.content_item, parent, false);
			holder = new ContentViewHolder(context, issueId);
			holder.setTitle((TextView)convertView.findViewById(R.id.content_title));
			holder.setPageImage((ImageView)convertView.findViewById(R.id.content_page));
			holder.setNoteImage((ImageView)convertView.findViewById(R.id.content_note));
			convertView.setTag(holder);
			
		} else {
			
			holder = (ContentViewHolder)convertView.getTag();
		}
		
		Content content = (Content)getItem(position);
		String author = content.getAuthor();
		
		holder.setIssueData(issue);
		// Appends " - author" only when an author is present and non-empty, so title T with author
		// A reads "T - A".
		holder.getTitle().setText(content.getTitle() + (author != null && !author.equalsIgnoreCase("") ? (" - " + author) : ""));
		holder.getTitle().setTag(content.getPageNumber());
		
	    holder.getPageImage().setImageResource(R.drawable.page);
	    holder.getPageImage().setTag(content.getPageNumber());
	    
	    if (content.getNote() != null && content.getNote().trim().length() > 0) {
	    
		    holder.getNoteImage().setImageResource(R.drawable.article);
		    holder.getNoteImage().setTag(content);	      
	    } else {
	    	
	    	holder.getNoteImage().setImageBitmap(null);
	    	// a recycled row's icon must not open the previous entry's note
	    	holder.getNoteImage().setTag(null);
	    }
		
		return convertView;
	}
	
	/**
	 * This does not call notifyDataSetChanged, so the shown rows change only once the adapter is
	 * refreshed.
	 */
	public void setLimits (int startPage, int numPages)
	{
		mStartPage = startPage;
		mNumPages = numPages;
	}
}
