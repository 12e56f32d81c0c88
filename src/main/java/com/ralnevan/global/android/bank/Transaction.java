package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.tunnel.TunnelWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A debit transaction: its id, state (new, authorized, open, closed or canceled), comment and
 * billing items. The JSON form is the same for the bank server, the tunnel and the local
 * broadcast: {"id", "state", "comment", "items": [{"item": {...}, "quantity": n}]}.
 */
public final class Transaction implements TunnelTransmittable, Serializable {
	private static final long serialVersionUID = 1L;

	public static final String STATE_NEW = "new";

	public static final String STATE_AUTHORIZED = "authorized";

	public static final String STATE_OPEN = "open";

	public static final String STATE_CLOSED = "closed";

	public static final String STATE_CANCELED = "canceled";

	private String id = "";

	private String state = "";

	private String comment = "";

	private List<BillingItem> items = new ArrayList<BillingItem>();

	public Transaction() {
	}

	public String getId() {
		return id;
	}

	public String getState() {
		return state;
	}

	public List<BillingItem> getItems() {
		return items;
	}

	public static Transaction createFromJson(final JSONObject object) throws JSONException {
		final Transaction transaction = new Transaction();
		transaction.setFromJson(object);
		return transaction;
	}

	/**
	 * "id" is required; the other fields fall back to "" and an empty item list.
	 */
	public void setFromJson(final JSONObject object) throws JSONException {
		id = object.getString("id");
		state = object.optString("state", "");
		comment = object.optString("comment", "");
		final List<BillingItem> newItems = new ArrayList<BillingItem>();
		final JSONArray array = object.optJSONArray("items");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				newItems.add(BillingItem.createFromJson(array.getJSONObject(i)));
			}
		}
		items = newItems;
	}

	public JSONObject toJsonObject() {
		try {
			final JSONArray array = new JSONArray();
			for (BillingItem item : items) {
				array.put(item.toJsonObject());
			}
			return new JSONObject().put("id", id).put("state", state).put("comment", comment).put("items", array);
		}
		catch (final JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void updateWithJsonObjectFromTunnel(final JSONObject object) {
		try {
			setFromJson(object);
		}
		catch (final JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toJsonStringForTunnel() {
		return TunnelWrapper.wrap("Transaction", toJsonObject());
	}
}
