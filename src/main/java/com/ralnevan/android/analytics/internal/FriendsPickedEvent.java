/*
 * Analytics event with a caller-given id and a count of picked friends, exported as evid and
 * evpl.numFriendsPicked; source GC and class PLUSUI come from its base, and its Payload object is
 * empty.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JsonField;

public final class FriendsPickedEvent extends PlusUiEventBase {
    @JsonField(key = "evid")
    public final String eventId;

    @JsonField(key = "evpl.numFriendsPicked")
    public final int numFriendsPicked;
    
    /**
     * The one-argument form records a count of zero.
     */
    public FriendsPickedEvent(String eventId) {
        this.eventId = eventId;
        this.numFriendsPicked = 0;
    }

    public FriendsPickedEvent(String eventId, int numFriendsPicked) {
        this.eventId = eventId;
        this.numFriendsPicked = numFriendsPicked;
    }

    @Override
    public IAnalyticsEvent.Payload getEventPayload() {
        return new IAnalyticsEvent.Payload() {
        };
    }

    @Override
    public String getEventId() {
        return eventId;
    }
}
