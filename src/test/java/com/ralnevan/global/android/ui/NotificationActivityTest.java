/*
 * Checks under Robolectric that NotificationActivity, created with the intent a tapped
 * notification carries, starts WebGameFrameworkActivity with the same bundle and id extras and
 * then finishes itself.
 */
package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest
{
  @Test
  public void tappedNotificationOpensTheAppWithTheNotificationExtrasAndCloses()
  {
    Bundle received = new Bundle();
    received.putString("message", "hello");
    // The received bundle rides under the __ralnevan_intent key and the id as a string extra; both
    // must reach the started activity unchanged.
    Intent tapped = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
        .putExtra("__ralnevan_intent", received)
        .putExtra("id", "42");

    // Only onCreate runs here, so the test expects the forwarding and the finish call to happen
    // there.
    NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, tapped).create().get();

    // Robolectric records the start request instead of launching anything, and this reads it back.
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(WebGameFrameworkActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("hello", started.getBundleExtra("__ralnevan_intent").getString("message"));
    assertEquals("42", started.getStringExtra("id"));
    assertTrue(activity.isFinishing());
  }
}
