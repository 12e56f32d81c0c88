package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JsonField;
import com.ralnevan.global.android.models.JsonModel;

import org.json.JSONObject;

/**
 * A PLUS event with an id and an optional JSON payload. Subclasses fill in the payload.
 */
@JsonModel
public class AnalyticsEvent extends PlusEventBase {

    @JsonField(key = "evid")
    protected final String eventId;

    /** Extra data of the event; null when it has none. */
    @JsonField(key = "evpl")
    protected JSONObject payload;

    public AnalyticsEvent(String eventId) {
        this.eventId = eventId;
    }

    @Override
    public String getEventId() {
        return eventId;
    }

    /**
     * Empty: the data is in the payload field, written under evpl.
     */
    @Override
    public IAnalyticsEvent.Payload getEventPayload() {
        return new IAnalyticsEvent.Payload() {
        };
    }
}
