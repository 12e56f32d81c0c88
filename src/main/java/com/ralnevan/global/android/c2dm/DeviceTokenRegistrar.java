/*
 * Sends the stored C2DM registration id to the server as a form-encoded PUT on the session URL for
 * the app's key. The reply arrives asynchronously through a ResponseListener that only logs it. It
 * reads the id that C2DMBaseReceiver stored, so nothing is sent until a registration has
 * succeeded.
 */
package com.ralnevan.global.android.c2dm;

import android.content.Context;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.ResponseListener;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;

public final class DeviceTokenRegistrar {
  /**
   * @param context
   *          Android Application Context
   * @return false if the token is empty, true once the request has been sent
   */
  public static boolean register(Context context) {
    // Get the device's c2dm registration id.
    final String token = C2DMBaseReceiver.__private.getRegistrationId(context);
    // The empty-string default from getRegistrationId means no id is stored yet, so no request is
    // built.
    if ("".equals(token)) {
      Logger.debug("C2DMReceiver","Registering device token with Ralnevan server. Token is empty. Ignoring this call.");
      return false;
    }

    Logger.debug("C2DMReceiver","Registering device token with Ralnevan server");

    // Create and fill HTTP request object and API client


    try {
      // An InvalidCredentialsConfigurationException from the calls in this try block is rethrown
      // unchecked below, so a caller such as the receiver sees it as a RuntimeException.
      ApiClient client = Ralnevan.__private.createDefaultNetworkRequest().createClient(1);

      client.setUrl(UrlBuilder.sessionUrl(Ralnevan.__private.getSocialServerUrl(), Ralnevan.getInstance().getAppKey()));

      FormParams data = new FormParams();
      data.put("device_token", token);

      HttpRequest request = new HttpRequest();
      request.setMethod("PUT");
      request.setBody(data);

      // Send API request.
      client.send(request, new ResponseListener() {
        @Override
        public final void onSuccess(String response) {
          Logger.debug("C2DMReceiver","Sent device token to Ralnevan server, received response: "
              + response);
        }

        @Override
        public final void onError(Throwable error, String response) {
          error.printStackTrace();
          Logger.error("C2DMReceiver", "Error (device token: " + token
              + "): " + response, error);
        }
      });
    } catch (InvalidCredentialsConfigurationException e) {
      throw new RuntimeException(e);
    }
    // true only means the request was handed to the client; whether the server accepted it is
    // known only later, in the listener.
    return true;
  }
}
