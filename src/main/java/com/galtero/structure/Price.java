/*
 * Immutable record of one subscription offer, with all values fixed at construction and only
 * getters to read them. The two indexes let a caller find the offer and its item again in the list
 * the offer came from.
 */
package com.galtero.structure;

/**
 * A subscription offer shown on the login screen. subscriptionIndex is the offer's index in the
 * subscription list, itemIndex the item's index within that offer.
 */
public class Price {
	private String issueName;
	private String description;
	/**
	 * The price is stored as text exactly as given, so no parsing or currency arithmetic happens
	 * here.
	 */
	private String price;
	private int subscriptionIndex;
	private int itemIndex;

	public Price(String issueName, String description, String price, int subscriptionIndex, int itemIndex) {
		this.issueName = issueName;
		this.description = description;
		this.price = price;
		this.subscriptionIndex = subscriptionIndex;
		this.itemIndex = itemIndex;
	}

	public String getIssueName() {
		return issueName;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	public int getSubscriptionIndex() {
		return subscriptionIndex;
	}

	public int getItemIndex() {
		return itemIndex;
	}
}
