package com.ralnevan.android.analytics;

/**
 * One analytics event. Its JSON form is read from the members annotated with
 * {@link com.ralnevan.global.android.models.JsonField}: source type (srcty), event class (evcl),
 * event id (evid) and payload (evpl, or evpl.* members).
 */
public interface IAnalyticsEvent {

    /**
     * Extra data of an event. Its annotated members make up its JSON form.
     */
    public interface Payload {
    }

    public String getSourceType();

    public String getEventClass();

    public String getEventId();

    public Payload getEventPayload();
}
