/*
 * Lists media entries, each row showing a title, a page thumbnail and a play icon. Tapping the
 * thumbnail goes back to the page the media belongs to, either through a page gallery activity
 * already on the stack or through the list activity's page navigator. Tapping the play icon goes
 * to the listener passed in, with the row's MediaData as the view tag.
 */
package com.galtero.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.MediaListActivity;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.structure.MediaData;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.holder.MediaViewHolder;
import com.galtero.ui.toolbar.ToolBarState;

import java.util.List;

public class MediaAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<MediaData> mediaList;
    private View.OnClickListener mediaClickListener;
    /**
     * The list activity, used to finish it and to reach its page navigator.
     */
    private MediaListActivity parent;

    public MediaAdapter(MediaListActivity context, List<MediaData> mediaList,
            View.OnClickListener mediaClickListener)
    {
        inflater = LayoutInflater.from(context);
        this.mediaList = mediaList;
        this.mediaClickListener = mediaClickListener;
        parent = context;
    }

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public Object getItem(int position) {
        return mediaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MediaViewHolder holder;

        if (convertView == null) {
            // The layout is inflated only for a new view; the holder keeps its child views in the
            // view's tag.
            convertView = inflater.inflate(R.layout.media_item,
                    parent, false);

            holder = new MediaViewHolder();
            holder.setTitleTextView((TextView) convertView.findViewById(R.id.media_title));
            holder.setPageImageView((ImageView) convertView.findViewById(R.id.media_page));
            holder.setMediaImageView((ImageView) convertView.findViewById(R.id.media_play));

            convertView.setTag(holder);
        } else {
            holder = (MediaViewHolder) convertView.getTag();
        }

        MediaData data = mediaList.get(position);
        holder.getTitleTextView().setText(data.getTitle());

        ImageView tmpView = holder.getPageImageView();
        // The page index is stored as the tag and read at click time, so a recycled view acts on
        // the row it now shows.
        tmpView.setTag(new Integer(data.getPageIndex()));
        tmpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int seqPage = (Integer)v.getTag();

                GalteRoApplication appInstance = GalteRoApplication.getInstance();

                // If the page gallery is on the stack, go back to it with the
                // right page.
                PageActivity upperGalleryActivity = appInstance
                        .getGalleryActivity();
                // With a gallery on the stack, the activities above it are unrolled, the gallery
                // jumps to the page, and this list activity finishes.
                if (upperGalleryActivity != null) {
                    appInstance.unrollParentActivitiesToPageGallery();
                    // The page screens receive the stored page index less one.
                    PageActivity.jumpToPage(upperGalleryActivity, seqPage - 1,"menu");

                    MediaAdapter.this.parent.finish();
                }
                else {
                    // Set the desired page in the navigator state and go
                    // back to the pages.

                    PageNavigator parentNav = MediaAdapter.this.parent.getPageNavigator();

                    ToolBarState navState = parentNav.getState();
                    // Otherwise the page number is written into the navigator's state, which
                    // backToPages then carries back to the pages.
                    navState.set("pageNum", seqPage - 1);

                    // Finish the top activity first.
                    appInstance.getLastActivityOnStack().finish();

                    PageNavigator.backToPages(MediaAdapter.this.parent,
                                              parentNav.getState(), true,"menu");
                }
            }
        });

        tmpView = holder.getMediaImageView();
        tmpView.setImageResource(data.isMovie() ? R.drawable.movie : R.drawable.listen);
        // The shared listener finds which entry was tapped from this tag; the icon shows the movie
        // or listen drawable according to the entry.
        tmpView.setTag(data);
        tmpView.setOnClickListener(mediaClickListener);

        return convertView;
    }

}
