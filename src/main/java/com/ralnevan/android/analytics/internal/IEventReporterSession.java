package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IEventReporter;

/**
 * A named reporting session of an {@link EventReporterSessionFactory}. Its events carry its own
 * session id (sid).
 */
public interface IEventReporterSession extends IEventReporter {

    /**
     * Reports an event that has only an id.
     */
    public void reportEvent(String eventName) throws EventReportException;

    public String getSessionId();

    /**
     * Sends again the messages whose sending failed earlier.
     */
    public void retryFailedRequests() throws EventReportException;
}
