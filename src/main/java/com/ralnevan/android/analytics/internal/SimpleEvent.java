/*
 * Minimal PLUS-class event holding only a caller-given id and an empty Payload; unlike its
 * siblings it puts the JSON keys on the getters, so evid and evpl come from getEventId and
 * getEventPayload.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JsonField;

public class SimpleEvent extends PlusEventBase {

    final String eventId;

    IAnalyticsEvent.Payload payload;

    public SimpleEvent(String eventId) {
        this.eventId = eventId;
        this.payload = new IAnalyticsEvent.Payload() {
        };
    }

    @JsonField(key = "evid")
    @Override
    public String getEventId() {
        return this.eventId;
    }

    @JsonField(key = "evpl")
    @Override
    public IAnalyticsEvent.Payload getEventPayload() {
        return payload;
    }
}
