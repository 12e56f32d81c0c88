/*
 * Analytics event with the fixed id PLAYINVOPEN that carries a caller-given default page under
 * evpl.defaultpage; source PC and class PLUS come from PlusEventBase, and its Payload object is
 * empty.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JsonField;
import com.ralnevan.global.android.models.JsonModel;

@JsonModel
public final class PlayInviteOpenEvent extends PlusEventBase {


    @JsonField(key = "evpl.defaultpage")
    public final String defaultPage;

    public PlayInviteOpenEvent(String defaultPage) {
        this.defaultPage = defaultPage;
    }

    @Override
    public String getEventId() {
        return "PLAYINVOPEN";
    }

    @Override
    public IAnalyticsEvent.Payload getEventPayload() {
        return new IAnalyticsEvent.Payload() {
        };
    }

}
