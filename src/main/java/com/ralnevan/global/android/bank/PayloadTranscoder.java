package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.logging.Pair;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadTranscoder implements Serializable {

	private static final long serialVersionUID = 1L;

	/*
	 * Generate the payload to help track the conversion to the transaction and
	 * item on the forward.
	 * 
	 * payload consists of 3 fields:
	 * -'s' field which is the source vid
	 * -'i' field which is the JSON form of the item
	 * -'userid' field which is a string containing the user's id (could be missing)
	 */
	public JSONObject makePayload(String sourceVisitId, BankCreditItem item) {
		Logger.debug("PayloadTranscoder", "makePayload: storeVisitId=" + sourceVisitId);
		JSONObject payload = new JSONObject();
		try {
			payload.put("s", sourceVisitId);
			// The item is stored in compressed form. decodePayload reads it back with the matching
			// flag true.
			payload.put("i", item.toJSON(true, 190));
			try {
				// With no session or user, the NullPointerException is caught and "userid" is
				// simply left out.
				String mUserId = Ralnevan.__private.getSession().getUser().getId();
				payload.put("userid", mUserId);
			}
			catch (NullPointerException e) {
				// This might happen
				Logger.info("PayloadTranscoder", "NullPointerException in makePayload: ", e);
			}
		}
		catch (JSONException e) {
			// A failed put still returns the payload built up to that point.
			Logger.info("PayloadTranscoder", "JSONException in makePayload: ", e);
		}
		Logger.debug("PayloadTranscoder", "makePayload: " + payload);
		return payload;
	}

	public Pair<String, BankCreditItem> decodePayload(String payloadString) {
		if (payloadString == null) {
			// Null or unparseable input gives a pair whose first value is "".
			return Pair.withFirst("");
		}
		JSONObject payload;
		try {
			payload = new JSONObject(payloadString);
		}
		catch (JSONException e) {
			return Pair.withFirst("");
		}
		return decodePayload(payload);
	}

	public Pair<String, BankCreditItem> decodePayload(JSONObject payload) {
		Logger.debug("PayloadTranscoder", "decodePayload: " + payload);
		String sourceVisitId = null;
		BankCreditItem item = null;
		try {
			// "i" is read before "s". A missing "i" leaves both values null; a missing "s" leaves
			// the item set but the visit id null.
			JSONObject compressedItemJSON = payload.getJSONObject("i");
			item = new BankCreditItem(compressedItemJSON, true);
			sourceVisitId = payload.getString("s");
		}
		catch (JSONException e) {
			Logger.info("PayloadTranscoder", "JSONException in decodePayload: ", e);
		}
		return new Pair<String, BankCreditItem>(sourceVisitId, item);
	}
}
