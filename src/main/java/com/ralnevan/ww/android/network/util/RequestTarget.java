package com.ralnevan.ww.android.network.util;

/**
 * Marks an object that a response handler was created for (see JsonHttpResponseHandler).
 */
public interface RequestTarget {
}
