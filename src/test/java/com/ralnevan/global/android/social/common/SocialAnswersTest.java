/*
 * Feeds raw JSON answers straight into the SDK's response handlers through onSuccess and
 * onFailure. Each handler's callback copies its arguments into got, where the test reads them by
 * position. A page of users must yield its users, start and total, while a server error or a
 * missing entry list yields an error and no list. An empty blacklist answer must mean not
 * blacklisted. Without a login, showCommunityUI must answer at once and open nothing.
 */
package com.ralnevan.global.android.social.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialAnswersTest {

    /** What a callback was last given. */
    private final List<Object> got = new ArrayList<Object>();

    @Before
    public void setUp() {
        // Each test reads ErrorMap codes, so the map is set up with the application first.
        ErrorMap.Init(RuntimeEnvironment.getApplication());
    }

    /**
     * A new USER handler on each call. It clears got, then stores status, error, users, startIndex
     * and total at positions 0 to 4.
     */
    private CommonAPIBase.EntriesResponseHandler<User> usersPage() {
        return new CommonAPIBase.EntriesResponseHandler<User>(CommonAPIBase.USER) {
            @Override
            protected void onEntries(SimpleAPIStatus status, Error error, List<User> users, int startIndex, int total) {
                got.clear();
                got.addAll(Arrays.<Object>asList(status, error, users, startIndex, total));
            }
        };
    }

    @Test
    public void aPageAnswerBecomesTheUsersWithTheirStartAndTotal() {
        // An id is read from "user_id" or from "id", so both entries yield a user.
        usersPage().onSuccess("{\"entry\":[{\"user_id\":\"7\",\"displayName\":\"Ann\"},{\"id\":\"9\"}],"
            + "\"startIndex\":11,\"totalResults\":42}");
        assertSame(SimpleAPIStatus.success, got.get(0));
        assertNull(got.get(1));
        @SuppressWarnings("unchecked")
        List<User> users = (List<User>) got.get(2);
        assertEquals(2, users.size());
        assertEquals("7", users.get(0).getId());
        assertEquals("Ann", users.get(0).getDisplayName());
        assertEquals("9", users.get(1).getId());
        assertEquals(11, got.get(3));
        assertEquals(42, got.get(4));

        // Without the counts the page starts at 0 and holds all there are.
        usersPage().onSuccess("{\"entry\":[{\"id\":\"3\"}]}");
        assertEquals(0, got.get(3));
        assertEquals(1, got.get(4));
    }

    @Test
    public void aServerErrorOrAnAnswerWithoutEntriesGivesAnErrorAndNoList() {
        // With "success" false, the server's code 104 becomes the error's code and no list is
        // given.
        usersPage().onSuccess("{\"success\":false,\"error\":104,\"error_msg\":\"no such user\"}");
        assertSame(SimpleAPIStatus.error, got.get(0));
        assertEquals(104, ((Error) got.get(1)).getCode());
        assertNull(got.get(2));

        // An answer with no "entry" array is an unexpected response, even though its other fields
        // are valid.
        usersPage().onSuccess("{\"startIndex\":1}");
        assertSame(SimpleAPIStatus.error, got.get(0));
        assertEquals(ErrorMap.SERVER_UNEXPECTED_RESPONSE.getCode(), ((Error) got.get(1)).getCode());
        assertNull(got.get(2));
    }

    @Test
    public void theBlacklistCheckIsTrueOnlyWhenTheAnswerHoldsTheEntry() {
        // Stores status, error and the blacklisted flag at positions 0 to 2.
        Blacklist.__private.ICheckBlacklistOfUserForUserCallback callback =
            new Blacklist.__private.ICheckBlacklistOfUserForUserCallback() {
                @Override
                public void onComplete(SimpleAPIStatus status, Error error, boolean userIsBlacklisted) {
                    got.clear();
                    got.addAll(Arrays.<Object>asList(status, error, userIsBlacklisted));
                }
            };
        // An empty answer holds no entry, so the check succeeds with false.
        new Blacklist.BlockedResponseHandler(callback).onSuccess("{}");
        assertEquals(Arrays.<Object>asList(SimpleAPIStatus.success, null, false), got);

        // A failure gives SERVER_ERROR and still passes false rather than null.
        new Blacklist.BlockedResponseHandler(callback).onFailure(new RuntimeException("404"), "{}");
        assertSame(SimpleAPIStatus.error, got.get(0));
        assertEquals(ErrorMap.SERVER_ERROR.getCode(), ((Error) got.get(1)).getCode());
        assertFalse((Boolean) got.get(2));
    }

    @Test
    public void withoutALoginTheScreensAnswerNotInitializedAndOpenNothing() {
        // A started Activity is needed to launch screens from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No login has been made, so the callback runs before this call returns and its error is
        // never null. That is why the error's code is read without a null check.
        Service.showCommunityUI(activity, new Service.IShowCommunityUICallback() {
            @Override
            public void onComplete(DismissableAPIStatus status, Error error) {
                got.addAll(Arrays.<Object>asList(status, error.getCode()));
            }
        });
        assertEquals(Arrays.<Object>asList(DismissableAPIStatus.error, ErrorMap.RALNEVAN_NOT_INITIALIZED.getCode()), got);
        // Nothing was started from the activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
