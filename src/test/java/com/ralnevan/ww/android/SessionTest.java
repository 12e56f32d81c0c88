/*
 * Checks that a Session whose user was set through update accepts a newer User object with the
 * same id and keeps it, but refuses a user with a different id.
 */
package com.ralnevan.ww.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ralnevan.global.android.data.User;

@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
  private static User user(String id)
  {
    User user = new User();
    user.setId(id);
    return user;
  }

  @Test
  public void sessionKeepsANewerCopyOfItsUserAndRefusesAnother() throws Exception
  {
    Session session = new Session();
    session.update(null, user("7"), null);
    User newer = user("7");
    session.saveUser(newer);
    assertEquals(newer, session.getUser());
    try
    {
      // A different id throws LoggedInWithADifferentUser before anything is replaced, so the newer
      // copy with id 7 is still returned.
      session.saveUser(user("8"));
      fail("saved another user");
    }
    catch (Session.LoggedInWithADifferentUser expected)
    {
      assertEquals(newer, session.getUser());
    }
  }
}
