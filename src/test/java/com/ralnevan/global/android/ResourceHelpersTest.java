/*
 * Checks Ralnevan.__private's resource lookups by name. Each helper must return the id only for a
 * name of its own resource type and 0 for every other name. A second test stores a session before
 * the SDK is initialized and only needs the call not to throw.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.a819.d2_android.R;
import com.ralnevan.ww.android.network.util.Credentials;

@RunWith(RobolectricTestRunner.class)
public class ResourceHelpersTest
{
  @Test
  public void eachHelperLooksUpOnlyTheTypeItsNameSays()
  {
    // The lookups need a context, so it is set before the first lookup.
    Ralnevan.__private.setContext(RuntimeEnvironment.getApplication());
    // One packed name of each type, in the order string, drawable, layout, style, id, anim; the
    // app packs no colours.
    String[] names = {"coming_soon", "no_user_icon", "ralnevan_friend_picker", "bottomDrawerDialogAnimationNoFade",
        "friendPickerConfirmButton", "slide_in_bottom_no_alpha"};
    int[] ids = {R.string.coming_soon, R.drawable.no_user_icon, R.layout.ralnevan_friend_picker,
        R.style.bottomDrawerDialogAnimationNoFade, R.id.friendPickerConfirmButton, R.anim.slide_in_bottom_no_alpha};
    for (int i = 0; i < names.length; i++) {
      String name = names[i];
      // For name i only the helper of the matching type may find it: getStringId finds index 0,
      // getDrawableId index 1, and so on, and every other call must give 0.
      assertEquals(name, i == 0 ? ids[i] : 0, Ralnevan.__private.getStringId(name));
      assertEquals(name, i == 1 ? ids[i] : 0, Ralnevan.__private.getDrawableId(name));
      assertEquals(name, i == 2 ? ids[i] : 0, Ralnevan.__private.getLayoutId(name));
      assertEquals(name, i == 3 ? ids[i] : 0, Ralnevan.__private.getStyleId(name));
      assertEquals(name, i == 4 ? ids[i] : 0, Ralnevan.__private.getViewId(name));
      // getViewId and getIdId both resolve id names, so both expect the id at index 4.
      assertEquals(name, i == 4 ? ids[i] : 0, Ralnevan.__private.getIdId(name));
      assertEquals(name, i == 5 ? ids[i] : 0, Ralnevan.__private.getAnimId(name));
      // None of the six names is a colour, so getColorId must give 0 for each of them.
      assertEquals(name, 0, Ralnevan.__private.getColorId(name));
    }
  }

  @Test
  public void aLoginBeforeInitializeIsOnlyLogged()
  {
    Ralnevan.__private.setContext(RuntimeEnvironment.getApplication());
    // The test has no assert, so it passes as long as this call returns without throwing.
    new SessionCredentialsStorer().onSuccess(new SessionData(null, null), new Credentials(), null);
  }
}
