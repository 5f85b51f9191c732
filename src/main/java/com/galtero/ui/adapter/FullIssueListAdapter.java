/*
 * Shows stored full issues in a list, one row per FullIssueInfo with its name, page count, cover
 * thumbnail and a removal checkbox. The checkbox reads and writes each position's removal mark
 * through the RemoveIssuesActivity passed as context, so the adapter works only with that
 * activity. Rows are recycled through a ViewWrapper in the row's tag that looks up child views
 * lazily.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.RemoveIssuesActivity;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.helper.BitmapHelper;

import java.util.ArrayList;

public class FullIssueListAdapter  extends ArrayAdapter<FullIssueDownloadProcessor.FullIssueInfo> {
	public FullIssueListAdapter (Context c, int viewId, ArrayList<FullIssueDownloadProcessor.FullIssueInfo> data)
	{
		super (c, viewId, data);
		mParent = c;
		mViewId = viewId;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewWrapper wrapper;
            
            FullIssueDownloadProcessor.FullIssueInfo item = getItem(position);
            
            if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated without a parent; the layout given as viewId must contain the
                    // coverThumb, issueName, numPages and deleteMark views.
                    v = vi.inflate(mViewId, null);
                    wrapper = new ViewWrapper(v);
                    v.setTag(wrapper);
            } else {
                    wrapper = (ViewWrapper) v.getTag();
            }
            
            wrapper.getNameView().setText(item.name);
            // A row for 12 pages reads "12 pages".
            wrapper.getNumPagesView().setText(Integer.toString(item.numpages) + " pages");
            // A row binds to its position's removal mark. A recycled box still carries its
            // previous listener and tag, so the listener goes first: setting the box then reports
            // nothing for the previous position.
            wrapper.getRemoveBox().setOnCheckedChangeListener(null);
            wrapper.getRemoveBox().setChecked(((RemoveIssuesActivity) mParent).isRemovable(position));
            // The position is stored on the box, and the listener reads it back from the clicked
            // view when the box changes.
            wrapper.getRemoveBox().setTag(new Integer(position));
            wrapper.getRemoveBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
                	RemoveIssuesActivity par = (RemoveIssuesActivity)mParent;
                	int pos = ((Integer) buttonView.getTag()).intValue();
					par.setRemovableState (pos, isChecked);
				}
            });
            
            // The cover is decoded from its file on every bind and scaled to a width of 80. The
            // loaded bitmap is recycled once fitWidth returns, and only fitWidth's result is
            // shown.
            Bitmap sbm = BitmapHelper.loadFromFile(item.coverfilename);
            Bitmap bm = BitmapHelper.fitWidth(sbm, 80);
            sbm.recycle();
            wrapper.getCoverView().setImageBitmap(bm);

            return v;
    }
	
	/**
	 * Each getter looks up its child view on first use and caches it, so a recycled row does not
	 * search its view tree again.
	 */
	private class ViewWrapper {
        
        private View mBase;
        
        private TextView mName;
        private TextView mNumPages;
        private ImageView mCover;
        CheckBox mRemove;
        
        public ViewWrapper(View base) {

            mBase = base;
        }
        
        public ImageView getCoverView() {

                if (mCover == null) {
                
                        mCover = (ImageView) mBase.findViewById(R.id.coverThumb);
                }
                return mCover;
        }
        
        public TextView getNameView() {
        	if (mName == null) {
        	
        		mName = (TextView) mBase.findViewById(R.id.issueName);
        	}
        	return mName;
        }
        
        public TextView getNumPagesView()
        {
        	if (mNumPages == null)
        		mNumPages = (TextView) mBase.findViewById(R.id.numPages);
        	return mNumPages;
        }
        
        public CheckBox getRemoveBox()
        {
        	if (mRemove == null)
        		mRemove = (CheckBox) mBase.findViewById(R.id.deleteMark);
        	return mRemove;
        }
}

	/**
	 * The constructor's context, cast to RemoveIssuesActivity wherever the removal marks are read
	 * or written.
	 */
	private Context mParent;
	private int mViewId;

}
