package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ralnevan.ww.a819.d2_android.R;

@RunWith(RobolectricTestRunner.class)
public class ResourceHelpersTest
{
  @Test
  public void eachHelperLooksUpOnlyTheTypeItsNameSays()
  {
    Ralnevan.__private.setContext(RuntimeEnvironment.getApplication());
    assertEquals(R.string.error_10001, Ralnevan.__private.getStringId("error_10001"));
    // The app's only resources are strings: no other helper may find one.
    assertEquals(0, Ralnevan.__private.getDrawableId("error_10001"));
    assertEquals(0, Ralnevan.__private.getLayoutId("error_10001"));
    assertEquals(0, Ralnevan.__private.getStyleId("error_10001"));
    assertEquals(0, Ralnevan.__private.getViewId("error_10001"));
    assertEquals(0, Ralnevan.__private.getIdId("error_10001"));
    assertEquals(0, Ralnevan.__private.getColorId("error_10001"));
    assertEquals(0, Ralnevan.__private.getAnimId("error_10001"));
  }
}
