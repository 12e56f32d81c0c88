package com.ralnevan.start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The device's own tab host: Robolectric's stand-in keeps tabs and their specs in fields of its own,
 * finds the tab row only in an activity (not in a dialog) and shows no tab's content; these shadows
 * replace it so that android.widget.TabHost runs as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
