/*
 * Holds one subscription offer, which SubscriptionFormRequest fills through the package-private
 * fields, and passes it between Android components as a Parcelable. Item and Field are plain
 * holders, and Field also carries the choices of a selection field. writeToParcel and CREATOR must
 * handle the same values in the same order, including the count before each list. Otherwise every
 * later value is read out of place.
 */
package com.galtero.downloader;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One subscription offer: its payment method, description and price, the items it covers and the
 * fields of its order form.
 */
public class Subscription implements Parcelable {

	public static class Item {
		String issueName = "";
		String publicationName = "";
		String subscriptionType = "";

		public String getIssueName() { return issueName; }
		public String getPublicationName() { return publicationName; }
		public String getSubscriptionType() { return subscriptionType; }
	}

	public static class Field {
		String fieldName = "";
		String fieldType = "";
		String description = "";
		/**
		 * True only when the server's required attribute parses as "true" with
		 * Boolean.parseBoolean.
		 */
		boolean required;
		/**
		 * Empty for fields without choices; it starts non-null and only gains entries.
		 */
		List<SelectionValue> selectionValues = new ArrayList<SelectionValue>();

		public static class SelectionValue {
			int id;
			String printableName = "";

			public int getId() { return id; }
			public String getPrintableName() { return printableName; }
		}

		public String getFieldName() { return fieldName; }
		public String getFieldType() { return fieldType; }
		public String getDescription() { return description; }
		public boolean isFieldRequired() { return required; }
		public List<SelectionValue> getSelectionValues() { return selectionValues; }
		public SelectionValue getSelectionValueAt(int i) { return selectionValues.get(i); }
	}

	String paymentMethod = "";
	String description = "";
	String price = "";
	List<Item> items = new ArrayList<Item>();
	List<Field> fields = new ArrayList<Field>();

	public String getPaymentMethod() { return paymentMethod; }
	public String getDescription() { return description; }
	public String getPrice() { return price; }
	public int getItemSize() { return items.size(); }
	public Item getItemAt(int i) { return items.get(i); }
	public int getFieldSize() { return fields.size(); }
	public Field getFieldAt(int i) { return fields.get(i); }

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(paymentMethod);
		dest.writeString(description);
		dest.writeString(price);
		// Each list is preceded by its size so that the reader knows how many entries follow. For
		// example, two items write 2 and then six strings.
		dest.writeInt(items.size());
		for (Item it : items) {
			dest.writeString(it.issueName);
			dest.writeString(it.publicationName);
			dest.writeString(it.subscriptionType);
		}
		dest.writeInt(fields.size());
		for (Field f : fields) {
			dest.writeString(f.fieldName);
			dest.writeString(f.fieldType);
			dest.writeString(f.description);
			// Parcels have no boolean write here, so it is stored as int 1 or 0 and read back with
			// readInt() != 0.
			dest.writeInt(f.required ? 1 : 0);
			// Each field's choices get their own count, nested inside the field entry.
			dest.writeInt(f.selectionValues.size());
			for (Field.SelectionValue v : f.selectionValues) {
				dest.writeInt(v.id);
				dest.writeString(v.printableName);
			}
		}
	}

	public static final Parcelable.Creator<Subscription> CREATOR = new Parcelable.Creator<Subscription>() {
		public Subscription createFromParcel(Parcel in) {
			// A fresh instance starts with empty lists, so the entries read below are the only
			// ones.
			Subscription s = new Subscription();
			s.paymentMethod = in.readString();
			s.description = in.readString();
			s.price = in.readString();
			// The count read from the parcel drives the loop, and a count of 0 leaves the list
			// empty.
			for (int i = in.readInt(); i > 0; i--) {
				Item it = new Item();
				it.issueName = in.readString();
				it.publicationName = in.readString();
				it.subscriptionType = in.readString();
				s.items.add(it);
			}
			for (int i = in.readInt(); i > 0; i--) {
				Field f = new Field();
				f.fieldName = in.readString();
				f.fieldType = in.readString();
				f.description = in.readString();
				f.required = in.readInt() != 0;
				for (int j = in.readInt(); j > 0; j--) {
					Field.SelectionValue v = new Field.SelectionValue();
					v.id = in.readInt();
					v.printableName = in.readString();
					f.selectionValues.add(v);
				}
				s.fields.add(f);
			}
			return s;
		}

		public Subscription[] newArray(int size) {
			return new Subscription[size];
		}
	};
}
