/*
 * Builds the signed data a store sends: a nonce and two orders. One order is purchased and carries
 * a developer payload made by PayloadTranscoder from a coin pack. The other has state 1 and no
 * payload. SignedPurchaseParser.parse turns the orders into purchases and parseNonce reads the
 * nonce on its own. The test checks each order's details and that the payload decodes back to the
 * same BankCreditItem.
 */
package com.ralnevan.global.android.bank.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.PayloadTranscoder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignedPurchaseParserTest {

	@Test
	public void eachOrderGivesItsDetailsAndTheCoinPackOfItsPayload() throws Exception {
		// The coin pack that the first order's payload encodes: sku coins_100, value "100", price
		// "$0.99".
		final BankCreditItem item = new BankCreditItem(new JSONObject("{\"sku\":\"coins_100\",\"price\":\"$0.99\",\"value\":\"100\"}"), false);
		// purchaseState 0 is read as PURCHASED and 1 as CANCELED, as the asserts below expect.
		final JSONArray orders = new JSONArray()
				.put(new JSONObject().put("notificationId", "n1").put("orderId", "o1").put("productId", "coins_100").put("purchaseTime", 1700000000000L)
						.put("purchaseState", 0).put("developerPayload", new PayloadTranscoder().makePayload("v1", item).toString()).put("purchaseToken", "tok"))
				.put(new JSONObject().put("orderId", "o2").put("productId", "coins_500").put("purchaseState", 1));
		// The nonce sits at the top level, beside the orders array.
		final String signedData = new JSONObject().put("nonce", 42).put("orders", orders).toString();

		final List<SignedPurchaseParser.SignedPurchase> purchases = SignedPurchaseParser.parse(signedData);
		assertEquals(42, SignedPurchaseParser.parseNonce(signedData));
		final SignedPurchaseParser.PurchaseDetails paid = purchases.get(0).getDetails();
		assertEquals("PURCHASED n1 o1 tok 1700000000000", paid.purchaseState + " " + paid.notificationId + " " + paid.orderId + " "
				+ paid.purchaseToken + " " + paid.purchaseTime);
		final BankCreditItem bought = purchases.get(0).getPurchaseInfo();
		assertEquals("coins_100 100 $0.99", bought.getSku() + " " + bought.getValue() + " " + bought.getPrice());

		assertEquals("coins_500 CANCELED", purchases.get(1).getProductId() + " " + purchases.get(1).getDetails().purchaseState);
		// Without a developer payload there is no coin pack to decode.
		assertNull(purchases.get(1).getPurchaseInfo());
		// An order holding only a purchaseState, given a null visitor, makes visitPurchases answer
		// false.
		assertFalse(SignedPurchaseParser.visitPurchases("{\"orders\":[{\"purchaseState\":0}]}", null));
	}
}
