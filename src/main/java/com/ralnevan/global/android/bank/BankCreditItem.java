package com.ralnevan.global.android.bank;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One coin pack of the credit catalogue: the store product id (sku), the display price and the
 * number of coins it gives (value), both as text.
 */
public final class BankCreditItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sku = "";

	private String price = "";

	private String value = "";

	/**
	 * Reads an item from its JSON form. The full form uses "sku", "price" and "value"; the
	 * compressed form, sized for the purchase payload, uses "k", "p" and "v". The sku is required
	 * and throws JSONException if absent.
	 */
	public BankCreditItem(JSONObject json, boolean compressed) throws JSONException {
		if (compressed) {
			sku = json.getString("k");
			price = json.optString("p", "");
			value = json.optString("v", "");
		}
		else {
			sku = json.getString("sku");
			price = json.optString("price", "");
			value = json.optString("value", "");
		}
	}

	public String getSku() {
		return sku;
	}

	/**
	 * The display price, e.g. "$0.99".
	 */
	public String getPrice() {
		return price;
	}

	/**
	 * The number of coins, as text.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Writes the item in its full or compressed form. A compressed item longer than maxLength
	 * characters drops the price, then the value; if the sku alone is still too long, a
	 * JSONException is thrown.
	 */
	public JSONObject toJSON(boolean compressed, int maxLength) throws JSONException {
		final JSONObject json = new JSONObject();
		if (!compressed) {
			json.put("sku", sku);
			json.put("price", price);
			json.put("value", value);
			return json;
		}
		json.put("k", sku);
		json.put("v", value);
		json.put("p", price);
		if (json.toString().length() > maxLength) {
			json.remove("p");
		}
		if (json.toString().length() > maxLength) {
			json.remove("v");
		}
		if (json.toString().length() > maxLength) {
			throw new JSONException("Item " + sku + " does not fit in " + maxLength + " characters");
		}
		return json;
	}
}
