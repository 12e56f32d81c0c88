/*
 * Base for analytics events that inherit source type GC and event class PLST, exported through the
 * JSON mapper as srcty and evcl.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JsonField;
import com.ralnevan.global.android.models.JsonModel;

@JsonModel
public abstract class ListEventBase implements IAnalyticsEvent {

    @Override
    @JsonField(key = "srcty")
    public String getSourceType() {
        return "GC";
    }

    @Override
    @JsonField(key = "evcl")
    public String getEventClass() {
        return "PLST";
    }
}
