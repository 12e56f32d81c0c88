package com.ralnevan.android.analytics;

/**
 * Reports analytics events to the analytics pipeline.
 */
public interface IEventReporter {

    /**
     * Thrown when an event cannot be recorded or sent.
     */
    public static class EventReportException extends Exception {
        private static final long serialVersionUID = 1L;

        public EventReportException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Records the event; it is sent with the next flush.
     */
    public void report(IAnalyticsEvent event) throws EventReportException;
}
