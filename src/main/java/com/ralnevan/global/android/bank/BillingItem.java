package com.ralnevan.global.android.bank;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of a debit transaction: a catalogue item and the quantity bought. The total price is
 * getItem().getPrice() * getQuantity().
 */
public final class BillingItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ItemData item;

	private final int quantity;

	public BillingItem(ItemData item, int quantity) {
		this.item = item;
		this.quantity = quantity;
	}

	public ItemData getItem() {
		return item;
	}

	public int getQuantity() {
		return quantity;
	}

	/**
	 * {"item": {ItemData JSON}, "quantity": n}
	 */
	public JSONObject toJsonObject() {
		try {
			return new JSONObject().put("item", item.toJsonObject()).put("quantity", quantity);
		}
		catch (final JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the form written by toJsonObject. The item may also come in the bank server's form
	 * ("sku", "value", "display_name", "description", "image_url"), as Inventory reads it, or in
	 * the tunnel's form, which names the id "itemId".
	 */
	public static BillingItem createFromJson(JSONObject object) throws JSONException {
		final JSONObject itemJson = object.getJSONObject("item");
		final ItemData item;
		if (itemJson.has("sku")) {
			item = new ItemData();
			item.setId(itemJson.getString("sku"));
			item.setPrice(itemJson.getInt("value"));
			item.setName(itemJson.optString("display_name"));
			item.setDescription(itemJson.optString("description"));
			item.setImageUrl(itemJson.optString("image_url"));
		}
		else {
			if (!itemJson.has("id") && itemJson.has("itemId")) {
				itemJson.put("id", itemJson.getString("itemId"));
			}
			item = ItemData.createFromJson(itemJson);
		}
		return new BillingItem(item, object.optInt("quantity", 1));
	}
}
