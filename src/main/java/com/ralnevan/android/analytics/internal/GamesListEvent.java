/*
 * Analytics event with a caller-chosen id and a free-form JSON payload, exported as evid and evpl;
 * its base fixes source PC and class PLUS, and getEventPayload returns an empty Payload, not this
 * JSON.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.models.JsonField;
import com.ralnevan.global.android.models.JsonModel;

import org.json.JSONObject;

@JsonModel
public final class GamesListEvent extends PlusEventBase {

    /** Event id that is being used */
    @JsonField(key = "evid")
    public final String eventId;

    /** Extra data for the event */
    @JsonField(key = "evpl")
    public final JSONObject payload;

    public GamesListEvent(String eventId, JSONObject payload) {
        // Logs the raw arguments before assignment; a null payload prints as the text null.
        Logger.debug("GamesListEvent", "Reporting event " + eventId + " with payload " + payload);
        this.eventId = eventId;
        this.payload = payload;
    }

    @Override
    public String getEventId() {
        return eventId;
    }

    @Override
    public IAnalyticsEvent.Payload getEventPayload() {
        return new IAnalyticsEvent.Payload() {
        };
    }

}
