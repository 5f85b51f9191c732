/*
 * Feeds advertiser rows to a list view, recycling each row's views through an AdvertiserViewHolder
 * kept in the row's tag. getView fills the holder with the current page, the advertiser's own page
 * id and its contact values, showing the web, email and call icons only when the matching value is
 * non-blank.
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
import com.galtero.structure.Advertiser;
import com.galtero.ui.holder.AdvertiserViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AdvertiserAdapter extends BaseAdapter {

	private List<Advertiser> advertisers;
	
	private Context context;
	
	private LayoutInflater inflater;
	
	private int issueId;
	
	private int pageId;
	
	/**
	 * Parallel to advertisers: entry i is the page id for row i, so it must be at least as long as
	 * the list. It stays null when the advertiser list is null.
	 */
	private int[] advertiserPageIds;

	public AdvertiserAdapter(Context context, int issueId, int cpageId, List<Advertiser> advertisers, int[] advertiserPageIds) {
		
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.issueId = issueId;
		this.pageId = cpageId;
		
		// A null list becomes an empty one, so getCount returns 0 instead of failing.
		if (advertisers != null) {
			this.advertisers = advertisers;	
			this.advertiserPageIds = advertiserPageIds;
		} else {
			this.advertisers = new ArrayList<Advertiser>();
		}
	}

	@Override
	public int getCount() {
		
		return advertisers.size();
	}

	@Override
	public Object getItem(int position) {
		
		return advertisers.get(position);
	}

	@Override
	public long getItemId(int position) {
	
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		AdvertiserViewHolder holder;
		
		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.advertiser_item, parent, false);
			// The holder is created once per inflated row with the issue id; recycled rows reuse
			// it with their child views already looked up.
			holder = new AdvertiserViewHolder(context, issueId);
			holder.setTitle((TextView)convertView.findViewById(R.id.ad_title));
			holder.setPageImage((ImageView)convertView.findViewById(R.id.ad_page));
			holder.setWebImage((ImageView)convertView.findViewById(R.id.ad_url));
			holder.setEmailImage((ImageView)convertView.findViewById(R.id.ad_email));
			holder.setCallImage((ImageView)convertView.findViewById(R.id.ad_call));
			convertView.setTag(holder);
			
		} else {
			
			holder = (AdvertiserViewHolder)convertView.getTag();
		}
		
		Advertiser advertiser = advertisers.get(position);
		
		holder.setCurrentPageId(pageId);
		// Without page ids every row gets -1 as its advertiser page id.
		if(advertiserPageIds != null)
			holder.setAdvertiserPageId(advertiserPageIds[position]);
		else
			holder.setAdvertiserPageId(-1);
		
		holder.setAdvertiserId(advertiser.getId());
		holder.getTitle().setText(advertiser.getTitle());
		
	    holder.getPageImage().setImageResource(R.drawable.page);
	    // Unlike the other icons, the page icon is never blanked and always carries the page
	    // number.
	    holder.getPageImage().setTag(advertiser.getPageNumber());

	    // Blank or whitespace-only values leave the icon empty and untagged, so a recycled row's
	    // icon does not act on the previous advertiser.
	    if (advertiser.getUrl() != null && advertiser.getUrl().trim().length() > 0) {

	    	holder.getWebImage().setImageResource(R.drawable.website);
		    holder.getWebImage().setTag(advertiser.getUrl());
	    } else {
	    	
	    	holder.getWebImage().setImageBitmap(null);
	    	holder.getWebImage().setTag(null);
	    }
	    
	    if (advertiser.getEmail() != null && advertiser.getEmail().trim().length() > 0) {

	    	holder.getEmailImage().setImageResource(R.drawable.email);
		    holder.getEmailImage().setTag(advertiser.getEmail());
	    } else {
	    	
	    	holder.getEmailImage().setImageBitmap(null);
	    	holder.getEmailImage().setTag(null);
	    }	    

	    if (advertiser.getCall() != null && advertiser.getCall().trim().length() > 0) {

	    	holder.getCallImage().setImageResource(R.drawable.contact_us);
		    // The call icon's tag is the whole advertiser rather than a string, unlike the web and
		    // email icons.
		    holder.getCallImage().setTag(advertiser);
	    } else {
	    	
	    	holder.getCallImage().setImageBitmap(null);
	    	holder.getCallImage().setTag(null);
	    }	    
		
		return convertView;
	}
}
