/*
 * Builds and shows a dialog listing an issue's price offers; each row names the issue and gives
 * "description: price" with a buy button. The dialog appears as the adapter is constructed, so
 * creating one is what opens it. The button closes it and starts SubscriptionActivity with the
 * issue id, the offer's item index and the subscription that offer points to.
 */
package com.galtero.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.SubscriptionActivity;
import com.galtero.downloader.Subscription;
import com.galtero.structure.Price;

import java.util.List;

/**
 * Shows the subscription offers of an issue in a dialog of price_item rows as soon as it is
 * built; a row's buy button opens the subscription form of its offer.
 */
public class PriceAdapter extends BaseAdapter {
	private Activity activity;
	private int issueId;
	private List<Price> prices;
	/**
	 * Indexed by each Price's subscription index, which must lie within this list.
	 */
	private List<Subscription> subList;
	private AlertDialog dialog;

	public PriceAdapter(Activity activity, int issueId, List<Price> prices, List<Subscription> subList) {
		this.activity = activity;
		this.issueId = issueId;
		this.prices = prices;
		this.subList = subList;
		// A null item listener means tapping a row itself does nothing; only its buy button acts.
		// The button reads dialog only on click, after this assignment.
		dialog = new AlertDialog.Builder(activity).setAdapter(this, null).show();
	}

	@Override
	public int getCount() {
		return prices.size();
	}

	@Override
	public Object getItem(int position) {
		return prices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.price_item, parent, false);
		}
		final Price price = prices.get(position);
		((TextView) convertView.findViewById(R.id.item_issue_name)).setText(price.getIssueName());
		((TextView) convertView.findViewById(R.id.item_data)).setText(price.getDescription() + ": " + price.getPrice());
		Button buy = (Button) convertView.findViewById(R.id.prcie_button);
		buy.setText(R.string.buy_text);
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SubscriptionActivity.class);
				intent.putExtra(SubscriptionActivity.KEY_ISSUEID, issueId);
				intent.putExtra(SubscriptionActivity.KEY_ITEMINDEX, price.getItemIndex());
				intent.putExtra(SubscriptionActivity.KEY_SUBSCRIPTIONDATA, subList.get(price.getSubscriptionIndex()));
				// Dismissed before the new activity starts, so the offers are gone on return.
				dialog.dismiss();
				activity.startActivity(intent);
			}
		});
		return convertView;
	}
}
