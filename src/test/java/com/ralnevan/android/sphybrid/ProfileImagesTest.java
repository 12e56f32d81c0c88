package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.sphybrid.ScreenSteps.newUser;
import static com.ralnevan.android.sphybrid.ScreenSteps.server;
import static com.ralnevan.android.sphybrid.ScreenSteps.social;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.start.Device;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The profile's images come from the assets host: the own badge on the profile, the other
 * badges in the avatar picker, a photo from the gallery once it is saved; the games' icons and the
 * featured game that turns.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileImagesTest {
    @Test
    public void badgesAndASavedPhotoAreLoadedFromTheServer() throws Exception {
        Device device = newUser("img25");
        device.step(social("showCommunityUI", "", false));
        device.step("tap:profile");
        String fallback = picture(BitmapFactory.decodeResource(device.app().getResources(),
                Ralnevan.__private.getDrawableId("no_user_icon")));
        String ownBadge = picture(shown((ImageView) showing(Ralnevan.__private.getViewId("userImage"))));

        device.step("tap:Change");
        ViewGroup grid = (ViewGroup) device.front().findViewById(Ralnevan.__private.getViewId("avatarImagesGrid"));
        assertEquals("the gallery and badges 2 and 3", 3, grid.getChildCount());
        Set<String> badges = new HashSet<String>(Arrays.asList(fallback, ownBadge));
        for (int i = 1; i < grid.getChildCount(); i++) {
            badges.add(picture(shown((ImageView) grid.getChildAt(i).findViewById(Ralnevan.__private.getViewId("icon")))));
        }
        assertEquals("the fallback and three badges that differ", 4, badges.size());

        assertTrue(device.step("tap:#icon@1").contains("picked in the gallery"));
        assertTrue(device.step("tap:Save").contains("toast: Profile saved."));
        device.step("back");
        device.step(social("showCommunityUI", "", false));
        device.step("tap:profile");
        String photo = picture(shown((ImageView) showing(Ralnevan.__private.getViewId("userImage"))));
        assertTrue(server().userByName("img25").photoUrl.contains("/photos/"));
        assertNotEquals(fallback, photo);
        assertNotEquals(ownBadge, photo);

        // The games list: with no game featured, row 0 is a plain row with its own icon.
        device.step("back");
        server().games.getJSONObject(0).put("featured", false);
        device.step(social("showCommunityUI", "", false));
        ListView list = (ListView) showing(android.R.id.list);
        shown((ImageView) list.getChildAt(0).findViewById(Ralnevan.__private.getViewId("gameslist_item_icon")));

        device.step("back");
        server().games.getJSONObject(0).put("featured", true);
        server().games.getJSONObject(1).put("featured", true);
        device.step(social("showCommunityUI", "", false));
        list = (ListView) showing(android.R.id.list);
        Thread.sleep(21000);
        // After 20 s row 0 turns to the next featured game, on the UI thread that draws the list.
        assertEquals("Card Quest", ((Game) list.getAdapter().getItem(0)).getTitle());
        device.settle();
        assertEquals("Tile Towers", ((Game) list.getAdapter().getItem(0)).getTitle());
    }

    /** The view with this id in the community screen that shows. */
    private static View showing(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).findViewById(id);
            if (dialogs.get(i).isShowing() && view != null) {
                return view;
            }
        }
        throw new AssertionError("no community screen shows");
    }

    /** The bitmap an image view shows: one that the image loader scaled, not the placeholder it shows meanwhile. */
    private static Bitmap shown(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals("loaded and scaled to 128 pixels", 128, bitmap.getWidth());
        return bitmap;
    }

    /**
     * What a bitmap shows: its pixels and, as Robolectric's legacy graphics draw none, the drawing
     * steps it records (the scale and offset that fit the downloaded image in its view).
     */
    private static String picture(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return Arrays.hashCode(pixels) + " " + shadowOf(bitmap).getDescription();
    }
}
