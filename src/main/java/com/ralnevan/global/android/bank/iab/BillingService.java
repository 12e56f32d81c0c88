package com.ralnevan.global.android.bank.iab;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The process-wide state of the billing client, created once at SDK initialization and shared by
 * every {@link RalnevanBillingService}: the requests still waiting for the store's asynchronous
 * answer, keyed by request id, and the nonces sent with purchase information requests. It also
 * declares the request kinds whose answers reach the purchase observer.
 */
public class BillingService {

	/**
	 * A request sent to the store. The id is the one the store returned, or -1 before that.
	 */
	public abstract static class BillingRequest {
		long requestId = Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;

		final long startTime = System.currentTimeMillis();

		public long getStartTime() {
			return startTime;
		}
	}

	/**
	 * A purchase request for one product, with the developer payload that comes back in the signed
	 * purchase data.
	 */
	public static final class RequestPurchase extends BillingRequest {
		public final String productId;

		public String developerPayload;

		public RequestPurchase(String productId, String developerPayload) {
			this.productId = productId;
			this.developerPayload = developerPayload;
		}

		@Override
		public String toString() {
			return "RequestPurchase[id=" + requestId + ", productId=" + productId + ", developerPayload=" + developerPayload + "]";
		}
	}

	/**
	 * A request to restore the user's earlier purchases.
	 */
	public static final class RestoreTransactions extends BillingRequest {
	}

	private final HashMap<Long, BillingRequest> sentRequests = new HashMap<Long, BillingRequest>();

	private final HashSet<Long> knownNonces = new HashSet<Long>();

	private final SecureRandom random = new SecureRandom();

	/**
	 * Remembers a request whose answer the store sends later as a RESPONSE_CODE broadcast.
	 */
	synchronized void addSentRequest(BillingRequest request) {
		sentRequests.put(request.requestId, request);
	}

	/**
	 * Returns and forgets the request with this id, or null if it is unknown.
	 */
	synchronized BillingRequest removeSentRequest(long requestId) {
		return sentRequests.remove(requestId);
	}

	/**
	 * Creates a nonce and remembers it until the purchase data that carries it arrives.
	 */
	synchronized long generateNonce() {
		final long nonce = random.nextLong();
		knownNonces.add(nonce);
		return nonce;
	}

	/**
	 * True if the nonce was issued here and not used before. It is forgotten either way.
	 */
	synchronized boolean removeNonce(long nonce) {
		return knownNonces.remove(nonce);
	}
}
