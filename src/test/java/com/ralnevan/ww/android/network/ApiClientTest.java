/*
 * Tests ApiClient in two ways. One test rebuilds by hand the OAuth 1.0 HMAC-SHA1 signature in the
 * Authorization header that addHeaders writes, and compares the two. The other serves one answer
 * shape per path from a local HTTP server and checks which handler callback each shape reaches,
 * with which code or data.
 */
package com.ralnevan.ww.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.FormParams;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest
{
  /**
   * The consumer secret holds a space, so the signing key is only right if the client
   * percent-encodes it.
   */
  private static Credentials credentials()
  {
    Credentials credentials = new Credentials();
    credentials.setConsumerKey("ck");
    credentials.setConsumerSecret("c s");
    credentials.setOAuthToken("tok");
    credentials.setOAuthTokenSecret("ts");
    return credentials;
  }

  /** RFC 3986 unreserved characters stay, every other UTF-8 byte becomes %XX. */
  private static String enc(String s) throws Exception
  {
    StringBuilder out = new StringBuilder();
    for (byte b : s.getBytes("UTF-8"))
    {
      // Masking with 0xff turns the signed byte into 0 to 255, and c < 128 keeps Latin-1 letters
      // out; so "~*" becomes "~%2A" and a space becomes "%20".
      char c = (char) (b & 0xff);
      if (Character.isLetterOrDigit(c) && c < 128 || "-._~".indexOf(c) >= 0)
        out.append(c);
      else
        out.append(String.format("%%%02X", b & 0xff));
    }
    return out.toString();
  }

  @Test
  public void version1SignsMethodUrlQueryAndFormWithBothSecrets() throws Exception
  {
    ApiClient client = new ApiClient(1, credentials(), null, Collections.singletonMap("X-App-Key", "app"));
    HttpRequest request = new HttpRequest();
    FormParams form = new FormParams();
    form.put("name", "Kit Smith~*");
    request.setBody(form);
    List<Header> headers = new ArrayList<Header>();
    // The mixed-case host, port 8443 and encoded query test normalization: the expected base below
    // lowercases the host, keeps the port, drops the query and signs its decoded parameters.
    client.addHeaders("POST", "https://Api.Example:8443/1/app/users?b=x%20y&a=1", request, headers);

    String auth = null;
    for (Header header : headers)
      if (header.getName().equals("Authorization"))
        auth = header.getValue();
    assertTrue(auth, auth.startsWith("OAuth "));
    Map<String, String> sent = new TreeMap<String, String>();
    // Each part k="v" splits at its first '=', loses its quotes and is decoded, so it can be
    // re-encoded as the signer did.
    for (String part : auth.substring(6).split(", "))
    {
      String[] kv = part.split("=", 2);
      sent.put(kv[0], URLDecoder.decode(kv[1].substring(1, kv[1].length() - 1), "UTF-8"));
    }
    assertEquals("tok", sent.get("oauth_token"));
    assertEquals("ck", sent.get("oauth_consumer_key"));
    String signature = sent.remove("oauth_signature");

    // All parameters except the signature, sorted by encoded name, form the list; the query's b is
    // decoded to "x y" before it is encoded.
    Map<String, String> all = new TreeMap<String, String>();
    for (Map.Entry<String, String> e : sent.entrySet())
      all.put(enc(e.getKey()), enc(e.getValue()));
    all.put("a", "1");
    all.put("b", enc("x y"));
    all.put("name", enc("Kit Smith~*"));
    StringBuilder params = new StringBuilder();
    for (Map.Entry<String, String> e : all.entrySet())
      params.append(params.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
    // The joined list is encoded again as a whole, so "x y" appears as x%2520y in the base string.
    String base = "POST&" + enc("https://api.example:8443/1/app/users") + "&" + enc(params.toString());
    Mac mac = Mac.getInstance("HmacSHA1");
    // The key joins the encoded consumer secret and the token secret with '&': "c%20s&ts".
    mac.init(new SecretKeySpec((enc("c s") + "&ts").getBytes("UTF-8"), "HmacSHA1"));
    assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8"))), signature);
  }

  /**
   * Waits up to 20 seconds for onUnexpectedObject, which receives a successful JSON object, or for
   * onError. It idles the main looper every 10 ms so that queued callbacks run, and returns null
   * if neither fires.
   */
  private static Object call(ApiClient client, String path) throws Exception
  {
    final Object[] result = new Object[1];
    HttpRequest request = new HttpRequest();
    request.setPath(path);
    client.send(request, new JsonHttpResponseHandler()
    {
      @Override
      public void onUnexpectedObject(JSONObject response)
      {
        result[0] = response;
      }

      @Override
      public void onError(Error e, JSONObject responseData)
      {
        result[0] = e;
      }
    });
    long end = System.currentTimeMillis() + 20000;
    while (result[0] == null && System.currentTimeMillis() < end)
    {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return result[0];
  }

  private static void answer(HttpServer server, String path, final int status, final String body)
  {
    server.createContext(path, exchange -> {
      byte[] bytes = body.getBytes("UTF-8");
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
  }

  @Test
  public void eachServerAnswerShapeReachesTheRightCallback() throws Exception
  {
    // Port 0 lets the system pick a free port, which is read back below.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    answer(server, "/1/app/flag", 200, "{\"success\":false,\"error\":117,\"error_msg\":\"name taken\"}");
    answer(server, "/1/app/nested", 200, "{\"Error\":{\"Code\":\"404\",\"Message\":\"gone\"}}");
    answer(server, "/1/app/status", 500, "{\"oops\":1}");
    answer(server, "/1/app/ok", 200, "{\"success\":true,\"id\":\"5\"}");
    answer(server, "/1/app/code", 200, "{\"error\":500,\"error_msg\":\"down\"}");
    answer(server, "/1/app/word", 200, "{\"Error\":{\"Code\":\"E7\",\"Message\":\"bad\"}}");
    answer(server, "/1/app/text", 200, "plain");
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/1/app/";
    ApiClient client;
    try
    {
      client = new HttpNetworkRequest(credentials(), new BasicCookieStore(), "sid", base, "app", "1", "sdk")
          .createClient(1);
      // A 200 answer with success false still reaches onError, carrying its error and error_msg.
      Error flag = (Error) call(client, "flag");
      assertEquals(117, flag.getCode());
      assertEquals("name taken", flag.getMessage());
      // The string Code "404" of a nested Error becomes the numeric code, and its Message becomes
      // the description.
      Error nested = (Error) call(client, "nested");
      assertEquals(404, nested.getCode());
      assertEquals("gone", nested.getDescription());
      // A 500 status gives SERVER_ERROR whatever its body. After it, success true reaches
      // onUnexpectedObject, a top-level error with no success flag is an error, and a body that is
      // not JSON also gives SERVER_ERROR.
      assertEquals(ErrorMap.SERVER_ERROR.getCode(), ((Error) call(client, "status")).getCode());
      assertEquals("5", ((JSONObject) call(client, "ok")).getString("id"));
      assertEquals(500, ((Error) call(client, "code")).getCode());
      assertEquals("bad", ((Error) call(client, "word")).getDescription());
      assertEquals(ErrorMap.SERVER_ERROR.getCode(), ((Error) call(client, "text")).getCode());
    }
    finally
    {
      server.stop(0);
    }
    // Nothing listens any more: no answer at all.
    assertEquals(ErrorMap.NETWORK_UNAVAILABLE.getCode(), ((Error) call(client, "ok")).getCode());
  }
}
