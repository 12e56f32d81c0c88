package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.data.tunnel.TunnelWrapper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A catalogue item. This equates with an item in the Ralnevan catalogue.
 * 
 * 
 */
public final class ItemData implements TunnelTransmittable, Serializable {
	private final static long serialVersionUID = 1L;

	/**
	 * Fields start as "" and 0, so an item that was never filled returns empty values rather than
	 * null.
	 */
	String mId = "";

	String mName = "";

	int mPrice = 0;

	String mDescription = "";

	String mImageUrl = "";

	/**
	 * Get the item's ID for the client app.
	 * 
	 * @return The ID.
	 */
	public final String getId() {
		return mId;
	}

	/**
	 * Get the item's ID for the client app.
	 * 
	 * @return The ID.
	 */
	public final String getItemId() {
		return mId;
	}

	/**
	 * Set the item's ID.
	 * 
	 * @param itemId
	 *            The ID.
	 */
	public final void setId(final String itemId) {
		mId = itemId;
	}

	/**
	 * Set the item's ID.
	 * 
	 * @param itemId
	 *            The ID.
	 */
	public final void setItemId(final String itemId) {
		mId = itemId;
	}

	/**
	 * Get the item's name for the client application.
	 * 
	 * @return The name.
	 */
	public final String getName() {
		return mName;
	}

	public final void setName(final String name) {
		mName = name;
	}

	/**
	 * Get the item's price in virtual goods.
	 * 
	 * @return The price.
	 */
	public final int getPrice() {
		return mPrice;
	}

	/**
	 * Set the item's price.
	 * 
	 * @param price
	 *            The price.
	 */
	public final void setPrice(final int price) {
		mPrice = price;
	}

	/**
	 * Get the item's description.
	 * 
	 * @return The description.
	 */
	public final String getDescription() {
		return mDescription;
	}

	public final void setDescription(final String description) {
		mDescription = description;
	}

	/**
	 * Get the item's image's URL.
	 * 
	 * @return The url.
	 */
	public final String getImageUrl() {
		return mImageUrl;
	}

	public final void setImageUrl(final String url) {
		mImageUrl = url;
	}

	/**
	 * Reads the keys that toJsonObject writes, so an item survives a round trip. These keys differ
	 * from the server's "sku"/"value"/"display_name" read in Inventory.
	 */
	public static ItemData createFromJson(final JSONObject object) throws JSONException {
		ItemData ret = new ItemData();
		ret.setFromJson(object);
		return ret;
	}

	public final void setFromJson(final JSONObject object) throws JSONException {
		// "id" and "price" are required and throw JSONException if absent. The other fields fall
		// back to "".
		mId = object.getString("id");
		mName = object.optString("name", "");
		mPrice = object.getInt("price");
		mDescription = object.optString("description", "");
		mImageUrl = object.optString("imageUrl", "");
	}

	public final JSONObject toJsonObject() {
		final JSONObject item = new JSONObject();
		// The keys are constant and non-null, so put is not expected to fail. Any failure is
		// rethrown unchecked.
		try {
			item.put("id", getId());
			item.put("name", getName());
			item.put("price", getPrice());
			item.put("description", getDescription());
			item.put("imageUrl", getImageUrl());

			return item;
		}
		catch (final JSONException e) {
			// if we cant serialize this, throw exception
			throw new RuntimeException(e);
		}
	}

	@Override
	public final void updateWithJsonObjectFromTunnel(final JSONObject object) {
		try {
			// The tunnel sends the id as "itemId"; it is copied under User.Field.ID's key before
			// parsing. This changes the caller's object, and a missing itemId copies "".
			object.put(User.Field.ID.getKey(), object.optString("itemId"));
			setFromJson(object);
		}
		catch (final JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final String toJsonStringForTunnel() {
		return TunnelWrapper.wrap("ItemData", toJsonObject());
	}
}
