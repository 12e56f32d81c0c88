/*
 * Tests SocialAuth against a local HTTP server that logs each request and replies with queued
 * answers in order. A login answer becomes SessionData and credentials only when it carries tokens
 * and a user id. SDK listeners hear of a success before the caller does. A refused resume fires
 * the session-ended listener and forgets the token, and error answers reach onError or, when they
 * carry a data list, onErrorWithUserData. A last test checks that the SDK's session manager builds
 * its requests through the factory passed at initialization.
 */
package com.ralnevan.ww.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.util.ConsumerParams;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.NetworkRequest;
import com.ralnevan.ww.android.network.NetworkRequestFactory;
import com.ralnevan.ww.android.network.util.Credentials;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.client.CookieStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialAuthTest
{
  /**
   * A complete login answer: tokens, a user with id 42 and one system message, which SessionData
   * exposes as systemMessages.
   */
  private static final String SESSION = "{\"oauth_token\":\"tok\",\"oauth_secret\":\"sec\","
      + "\"user\":{\"user_id\":\"42\",\"nickname\":\"neo\"},\"messages\":[{\"title\":\"Hi\",\"text\":\"Welcome\"}]}";

  private HttpServer server;
  /**
   * Each request takes the next answer; when the queue is empty the server replies 404 with "{}".
   */
  private final ConcurrentLinkedQueue<String> answers = new ConcurrentLinkedQueue<String>();
  /**
   * Lines read "METHOD path firstBodyLine Authorization". The server's thread appends them while
   * the test reads them, hence the synchronized list.
   */
  private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Holds, in call order, the names of recorders whose onSuccess ran, the session-ended listener's
   * "ended" and the factory's "made".
   */
  private final List<String> events = new ArrayList<String>();

  @Before
  public void startServer() throws Exception
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
          + new Scanner(exchange.getRequestBody(), "UTF-8").findInLine(".*") + " "
          + exchange.getRequestHeaders().getFirst("Authorization"));
      String answer = answers.poll();
      byte[] body = (answer == null ? "{}" : answer).getBytes("UTF-8");
      exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @After
  public void stopServer()
  {
    server.stop(0);
  }

  @Test
  public void loginTurnsTheAnswerIntoSessionDataAfterTheSdkListenersAndAResumeSendsTheStoredToken() throws Exception
  {
    answers.add(SESSION);
    Recorder caller = new Recorder("caller");
    newAuth().login("neo", "pw", caller);
    await(caller);
    // Both SDK listeners, in list order, get the success before the caller's listener does.
    assertEquals(Arrays.asList("sdk1", "sdk2", "caller"), events);
    assertEquals("42", caller.sessionData.user.getId());
    assertEquals("Welcome", caller.sessionData.systemMessages.get(0).getText());
    assertEquals("tok", caller.credentials.getOAuthToken());
    assertEquals("ck", caller.credentials.getConsumerKey());
    // The login is a form POST to /session, and its Authorization header carries the consumer key.
    String login = requests.get(0);
    assertTrue(login, login.startsWith("POST /1/app/session ") && login.contains("username=neo")
        && login.contains("password=pw") && login.contains("oauth_consumer_key=\"ck\""));

    // A new manager resumes with the stored tokens; a refusal drops them and ends the session.
    answers.add("{\"success\":false,\"error\":101,\"error_msg\":\"expired\"}");
    Recorder resume = new Recorder("resume");
    SocialAuth again = newAuth();
    again.tryReestablishSession(resume);
    await(resume);
    // The second SocialAuth sends, in the Authorization header of a GET, the token the first one
    // received, so the token outlives the object that got it.
    assertTrue(requests.get(1), requests.get(1).startsWith("GET /1/app/session ")
        && requests.get(1).contains("oauth_token=\"tok\""));
    assertEquals(101, resume.error.getCode());
    assertEquals("expired", resume.error.getMessage());
    assertTrue(events.contains("ended"));
    Recorder none = new Recorder("none");
    // With the token dropped, the resume cancels at once without any waiting, and no third request
    // reaches the server.
    again.tryReestablishSession(none);
    assertEquals("cancel", none.outcome);
    assertEquals(2, requests.size());
  }

  @Test
  public void anAnswerWithoutTokensOrUserIdIsRefusedAndNothingIsStored() throws Exception
  {
    // The first answer lacks tokens and the second lacks a user id; each gives
    // SERVER_UNEXPECTED_RESPONSE.
    answers.add("{\"user\":{\"user_id\":\"42\"}}");
    answers.add("{\"oauth_token\":\"tok\",\"user\":{\"nickname\":\"neo\"}}");
    SocialAuth auth = newAuth();
    for (int i = 0; i < 2; i++) {
      Recorder caller = new Recorder("caller");
      auth.login("neo", "pw", caller);
      await(caller);
      assertEquals(ErrorMap.SERVER_UNEXPECTED_RESPONSE.getCode(), caller.error.getCode());
    }
    // No listener heard a success and "ended" never fired; the resume cancels because neither
    // answer left a token behind.
    assertEquals(Collections.emptyList(), events);
    Recorder resume = new Recorder("resume");
    auth.tryReestablishSession(resume);
    assertEquals("cancel", resume.outcome);
  }

  @Test
  public void anErrorAnswerReachesOnErrorAndItsDataReachesALoginListener() throws Exception
  {
    answers.add("{\"success\":false,\"error\":104,\"error_msg\":\"Wrong password\"}");
    answers.add("{\"success\":false,\"error\":106,\"error_msg\":\"taken\",\"data\":[\"a@b.c\"]}");
    SocialAuth auth = newAuth();
    Recorder login = new Recorder("login");
    auth.login("neo", "bad", login);
    await(login);
    assertEquals(104, login.error.getCode());
    Recorder consumer = new Recorder("consumer");
    auth.loginWithConsumer(new ConsumerParams("fb", "id", "code"),
        "cb", "127.0.0.1:" + server.getAddress().getPort(), "app", consumer);
    await(consumer);
    // An error answer with a data array reaches onErrorWithUserData instead of onError, and its
    // strings are available through getDataStringArray.
    assertEquals("errorWithUserData", consumer.outcome);
    assertEquals(106, consumer.error.getCode());
    assertEquals(Arrays.asList("a@b.c"), consumer.userData.getDataStringArray());
    assertEquals(Collections.emptyList(), events);
  }

  @Test
  public void theSdkLogsInThroughTheNetworkFactoryItIsInitializedWith() throws Exception
  {
    // Records "made" each time the SDK builds a network request, then hands out plain ApiClients
    // with empty extra headers.
    NetworkRequestFactory factory = (credentials, cookies, sessionId, urlPath, appKey, appVersion, sdkVersion) -> {
      events.add("made");
      return version -> new ApiClient(version, credentials, cookies, new HashMap<String, String>());
    };
    Ralnevan.__private.initializeWithContext(RuntimeEnvironment.getApplication(), ServerMode.SANDBOX, "a819", "1.0",
        "ck", "cs", null, factory);
    // Clearing after initialization leaves only the factory calls made by login itself. The
    // assertion follows login without waiting, so the request must be built inside that call.
    events.clear();
    Ralnevan.__private.getSessionManager().login("neo", "pw", new Recorder("caller"));
    assertEquals(Arrays.asList("made"), events);
  }

  private SocialAuth newAuth() throws Exception
  {
    Credentials consumer = new Credentials();
    consumer.setConsumerKey("ck");
    consumer.setConsumerSecret("cs");
    // Each NetworkRequest builds an ApiClient with the credentials and cookie store that
    // SocialAuth passes for that request.
    NetworkRequestFactory factory = (credentials, cookies, sessionId, urlPath, appKey, appVersion, sdkVersion) ->
        (NetworkRequest) version -> new ApiClient(version, credentials, cookies, new HashMap<String, String>()) {
          @Override
          public void setBaseUrl(String url)
          {
            // The platform URLs are https; this server speaks plain http.
            super.setBaseUrl(url.replace("https://", "http://"));
          }
        };
    // Two recorders take the SDK listeners' place, so events shows when each one hears of a
    // success.
    List<SocialAuth.AuthListener> sdk = Arrays.<SocialAuth.AuthListener>asList(new Recorder("sdk1"), new Recorder("sdk2"));
    List<SocialAuth.SessionEventListener> ended = Arrays.<SocialAuth.SessionEventListener>asList(() -> events.add("ended"));
    return new SocialAuth(RuntimeEnvironment.getApplication(), consumer, factory, "sid", "dev",
        "127.0.0.1:" + server.getAddress().getPort(), "app", "1.0", "sdk", sdk, ended);
  }

  /**
   * Polls for up to 10 seconds, idling the main looper so queued callbacks run, and fails naming
   * the recorder if no callback arrived.
   */
  private static void await(Recorder recorder) throws Exception
  {
    long end = System.currentTimeMillis() + 10000;
    while (recorder.outcome == null && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue("no answer reached " + recorder.name, recorder.outcome != null);
  }

  /**
   * Keeps what one listener callback delivered and which callback fired; only onSuccess adds to
   * events.
   */
  private final class Recorder implements SocialAuth.LoginListener
  {
    final String name;
    String outcome;
    SessionData sessionData;
    Credentials credentials;
    Error error;
    UserData userData;

    Recorder(String name) { this.name = name; }

    @Override
    public void onSuccess(SessionData data, Credentials credentials, CookieStore cookies)
    {
      events.add(name);
      this.sessionData = data;
      this.credentials = credentials;
      outcome = "success";
    }

    @Override
    public void onError(Error error) { this.error = error; outcome = "error"; }

    @Override
    public void onCancel() { outcome = "cancel"; }

    @Override
    public void onErrorWithUserData(Error error, UserData userData)
    {
      this.error = error;
      this.userData = userData;
      outcome = "errorWithUserData";
    }
  }
}
