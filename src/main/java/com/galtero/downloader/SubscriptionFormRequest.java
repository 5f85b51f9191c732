/*
 * Requests an issue's subscription offers from the publication URL and turns the returned XML into
 * a list of Subscription objects. The constructor registers with the shared downloader and keeps
 * the group id of its request. Both callbacks ignore other groups, unregister on their own group
 * and call the listener once, with the list or with a failure. Parsing is one SAX pass: item and
 * field elements attach to the latest subscription, and value elements attach to the latest field.
 */
package com.galtero.downloader;

import android.util.Xml;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches the subscription offers of an issue (PUBLICATION_URL + "subscriptions?i=" + id) and
 * hands them to the listener on the downloader's thread.
 */
public class SubscriptionFormRequest implements IOnDownloadToMemoryCompleteListener {

	public interface IOnSubscriptionsReceiveListener {
		public void subscriptionReceive(List<Subscription> subList);
		public void subscriptionReceiveFail();
	}

	private ParallelDownloader pd = ParallelDownloader.getInstance();
	private IOnSubscriptionsReceiveListener listener;
	/**
	 * Group id returned for this request, used to skip callbacks of other downloads.
	 */
	private int groupId;

	public SubscriptionFormRequest(int issueId, IOnSubscriptionsReceiveListener l) {
		listener = l;
		// Registered before the request starts, so the completion can't be missed.
		pd.addMemoryDownloadListener(this);
		groupId = pd.downloadToMemory(Config.getHardCodedPublicationUrl(GalteRoApplication.getInstance()) + "subscriptions?i=" + issueId, null);
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (dmi.groupId != groupId) {
			return;
		}
		pd.removeMemoryDownloadListener(this);
		// Final so that the anonymous handler can add to it.
		final List<Subscription> result = new ArrayList<Subscription>();
		try {
			// new String(byte[]) decodes with the platform's default charset.
			Xml.parse(new String(dmi.data), new DefaultHandler() {
				private Subscription sub;
				private Subscription.Field field;

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					if (localName.equals("subscription")) {
						sub = new Subscription();
						sub.paymentMethod = value(attributes, "payment_method");
						sub.description = value(attributes, "description");
						sub.price = value(attributes, "price");
						// Added as soon as the element starts, so an offer without items or fields
						// still appears in the list.
						result.add(sub);
					} else if (localName.equals("item")) {
						Subscription.Item it = new Subscription.Item();
						it.issueName = value(attributes, "issue_name");
						it.publicationName = value(attributes, "publication_name");
						it.subscriptionType = value(attributes, "subscription_type");
						// An item before any subscription element finds sub null and throws, which
						// ends in subscriptionReceiveFail.
						sub.items.add(it);
					} else if (localName.equals("field")) {
						field = new Subscription.Field();
						field.fieldName = value(attributes, "name");
						field.fieldType = value(attributes, "type");
						field.description = value(attributes, "description");
						field.required = Boolean.parseBoolean(value(attributes, "required"));
						sub.fields.add(field);
					} else if (localName.equals("value")) {
						Subscription.Field.SelectionValue v = new Subscription.Field.SelectionValue();
						// A missing id reads as "" and Integer.parseInt throws, so the whole
						// request fails.
						v.id = Integer.parseInt(value(attributes, "id"));
						v.printableName = value(attributes, "name");
						field.selectionValues.add(v);
					}
				}
			});
		} catch (Exception e) {
			// Any parse error gives the fail callback, and the partly built list is not delivered.
			listener.subscriptionReceiveFail();
			return;
		}
		listener.subscriptionReceive(result);
	}

	/** An attribute that is missing reads as "". */
	private static String value(Attributes attributes, String name) {
		String v = attributes.getValue(name);
		return v == null ? "" : v;
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (dmi.groupId == groupId) {
			pd.removeMemoryDownloadListener(this);
			listener.subscriptionReceiveFail();
		}
	}
}
