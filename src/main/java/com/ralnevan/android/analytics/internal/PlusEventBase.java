/*
 * Base for GamesListEvent, PlayInviteEvent, PlayInviteOpenEvent and SimpleEvent, supplying source
 * type PC and event class PLUS, written by the JSON mapper as srcty and evcl.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JsonField;
import com.ralnevan.global.android.models.JsonModel;

@JsonModel
public abstract class PlusEventBase implements IAnalyticsEvent {

    @Override
    @JsonField(key = "srcty")
    public String getSourceType() {
        return "PC";
    }

    @Override
    @JsonField(key = "evcl")
    public String getEventClass() {
        return "PLUS";
    }
}
