package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.logging.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * Lock to prevent duplicate transaction processing
 */

@PrivateAPI
public class TransactionLock {

	/**
	 * Created on first tryLock with a single permit. It is null until then, which unlock treats as
	 * not locked.
	 */
	private static Semaphore semaphore;

	private static String owner = "";

	/** The timer of the current lock; unlock cancels it, so it cannot release a later lock. */
	private static Timer unlocker;

	/**
	 * Tries to lock the TransactionLock if it is unlocked. If the lock is
	 * successful, it sets a timer to unlock the TransactionLock after 10
	 * seconds.
	 * 
	 * @return true on successfully locking the TransactionLock, false if
	 *         currently locked
	 */
	public static synchronized boolean tryLock() {
		Logger.debug("TransactionLock", "Trying to lock TransactionLock");
		boolean success = true;
		if (semaphore == null) {
			semaphore = new Semaphore(1, false);
		}
		// tryAcquire alone decides whether the lock is taken; the permit check only avoids the
		// attempt.
		if (semaphore.availablePermits() > 0 && semaphore.tryAcquire()) {
			Logger.debug("TransactionLock", "Locked TransactionLock");
			// Create the timer to unlock the transaction lock
			// after 10 seconds
			final Timer timer = unlocker = new Timer();
			unlocker.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (TransactionLock.class) {
						if (unlocker == timer) {
							Logger.debug("TransactionLock", "Unlocking TransactionLock");
							TransactionLock.unlock();
						}
					}
				}
			}, 10000L);
		}
		else {
			Logger.debug("TransactionLock", "Failed to lock TransactionLock");
			success = false;
		}
		return success;
	}

	/**
	 * Unlocks the TransactionLock. If the TransactionLock is already unlocked,
	 * logs an error message, and returns false.
	 * 
	 * @return true on successfully unlocking the TransactionLock, false if
	 *         currently unlocked
	 */
	public static synchronized boolean unlock() {
		boolean success = true;
		// One available permit means unlocked. Refusing to release then keeps the count from
		// exceeding 1.
		if (semaphore == null || semaphore.availablePermits() == 1) {
			Logger.error("TransactionLock", "Tried to unlock TransactionLock without locking first");
			success = false;
		}
		else {
			semaphore.release();
			unlocker.cancel();
			unlocker = null;
		}
		return success;
	}

	/***
	 * Set owner for the current transaction
	 * 
	 * @param transactionId
	 *            the String representing the transaction
	 */
	public static void setOwner(String transactionId) {
		// Only records the ID; it neither takes nor checks the semaphore.
		TransactionLock.owner = transactionId;
	}

	/***
	 * Get owner of the current transaction
	 * 
	 * @return String representing current transaction
	 */
	public static String getOwner() {
		return TransactionLock.owner;
	}
}
