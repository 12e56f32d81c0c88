package com.ralnevan.android.analytics.internal;

import com.ralnevan.ww.android.network.ResponseListener;

/**
 * Sends messages to the analytics (pipes) server.
 */
public interface PipesSender {

    /**
     * Sends one message; the outcome goes to the listener.
     */
    public void send(String message, ResponseListener responseListener) throws Exception;

    /**
     * Stops the sender; messages sent afterwards are dropped.
     */
    public void close() throws Exception;

    public boolean isOpen();
}
