package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import com.ralnevan.us.android.data.CpiMessage;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.impl.client.BasicCookieStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MessageQueueControllerTest
{
  /**
   * With nobody logged in, the consumer takes each CPI offer off the queue and skips it, so the
   * queue's size tells whether a consumer ran.
   */
  @Test
  public void messagesWaitForAResumedHostAndAConsumerStartsAgainAfterTheQueueRanEmpty() throws Exception
  {
    Ralnevan.__private.getSession().update(new Credentials(), null, new BasicCookieStore());
    MessageQueueController controller = MessageQueueController.getInstance();
    controller.getMessageQueue().clear();
    controller.watch(RuntimeEnvironment.getApplication());
    ActivityController<FragmentActivity> hostController = Robolectric.buildActivity(FragmentActivity.class).setup();
    FragmentActivity host = hostController.get();

    controller.enqueue(null, offer("1"));
    assertEquals(1, controller.getMessageQueue().size());

    controller.enqueue(host, offer("2"));
    assertEquals(0, controller.getMessageQueue().size());

    // The first consumer was let go when the queue ran empty; a new one takes this message.
    controller.enqueue(host, offer("3"));
    assertEquals(0, controller.getMessageQueue().size());

    // Behind another activity the host can show nothing: the message waits for its resume.
    hostController.pause();
    controller.enqueue(host, offer("4"));
    assertEquals(1, controller.getMessageQueue().size());
    hostController.resume();
    assertEquals(0, controller.getMessageQueue().size());
  }

  private static CpiMessage offer(String id)
  {
    return new CpiMessage("title", "text", "cpi" + id, "offer" + id, "game", "yes", "no", false);
  }
}
