/*
 * Turns a pushed C2DM intent into a status-bar notification. handleNotification first picks the
 * activity to open: an app activity that answers RECEIVE_NOTIFICATION, or else
 * NotificationActivity. It then reads text, sound, style, icon URL and collapse key, either from a
 * JSON "payload" extra or directly from the extras. On API 9 and up it builds a custom RemoteViews
 * layout, using colors found by NotificationStyleDiscover. fetchBitmap downloads an optional icon
 * on a helper thread, waiting at most what remains of a ten-second budget counted from the
 * receiver's startTime.
 */
package com.ralnevan.global.android.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.EmitterListener;
import com.ralnevan.global.android.ui.NotificationActivity;
import com.ralnevan.ww.android.util.ResourceIds;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationEmitter implements NotificationHandler
{
  // Request code of the newest notification's intent; also the id of one without a collapseKey.
  private static int lastId = 1;

  @Override
  public final void handleNotification(Context context, Intent intent, long startTime)
  {
    Logger.debug("NotificationEmitter", "Processing remote notification: " + intent.toString());

    try {
      Intent notificationIntent = new Intent();
      {
        // Restricting the query to this app's own package limits the lookup to the host app's
        // activities.
        final Intent queryIntent = new Intent("com.ralnevan.android.action.RECEIVE_NOTIFICATION");
        queryIntent.setPackage(context.getApplicationContext().getPackageName());
        final PackageManager packageMgr = context.getPackageManager();
        final List<ResolveInfo> resolveList = packageMgr.queryIntentActivities(queryIntent, 0);
        // When several activities match, the first one the package manager returns is used.
        final ResolveInfo resolveInfo = (resolveList.size() == 0) ? null : resolveList.get(0);

        if (resolveInfo != null) {
          notificationIntent.setClassName(resolveInfo.activityInfo.packageName,resolveInfo.activityInfo.name);
        } else {
          notificationIntent = null;
        }
      }
      {
        if (notificationIntent == null) {
          notificationIntent = new Intent(context, NotificationActivity.class);
        } else {
          ComponentName component = notificationIntent.getComponent();
          // The host activity is wired to an ActivityLifeCycleEmitter; when none is registered for
          // its component yet, one is created here before the activity has started.
          ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForComponentName(component);
          if (emitter == null) {
            Logger.warn("NotificationEmitter", "Couldn't find an emitter for host activity, pre-registering.");
            emitter = new ActivityLifeCycleEmitter(component);
          }

          EmitterListener listener = new EmitterListener(emitter);
          emitter.addListener(listener);
        }
        // With SINGLE_TOP, if the target activity is already at the top of its task it receives
        // the intent through onNewIntent instead of a new instance being started.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The whole original extras bundle travels under "__ralnevan_intent", in addition to the
        // individual keys copied onto the intent below.
        notificationIntent.putExtra("__ralnevan_intent", intent.getExtras());
      }

      final Bundle extras = intent.getExtras();
      final String aps = "aps";
      String openUrl = null;
      boolean sound = true;
      String message = null;
      String style = null;
      String iconUrl = null;
      String collapseKey = null;

      // If the bundle contains no id, the notification uses the aps payload format,
      // so we parse the payload to get the info we need
      if (extras.containsKey("id") == false) {
        Logger.debug("NotificationEmitter", "extras has aps");
        String payload = extras.getString("payload");
        if (payload == null) {
          Logger.debug("NotificationEmitter", "Neither id nor payload: not an SDK notification");
          return;
        }

        // getJSONObject and getString throw JSONException when "aps" or its "alert" is missing;
        // the catch at the end then logs it and no notification is shown.
        JSONObject payloadObject = new JSONObject(payload);
        JSONObject parsedAps = payloadObject.getJSONObject(aps);

        openUrl = payloadObject.optString("openurl", null);
        // The single-argument URLDecoder.decode uses the platform default charset and turns '+'
        // into a space, so "Hi+there%21" becomes "Hi there!".
        message = URLDecoder.decode(parsedAps.getString("alert"));
        collapseKey = parsedAps.optString("collapseKey", null);

        if (parsedAps.has("sound")) {
          String soundContents = parsedAps.getString("sound");
          // An empty "sound" value turns the default sound off; a payload without the key leaves
          // sound on.
          sound = (soundContents != null && soundContents.length() != 0);
        }

        // Add all elements of the payload except aps to the intent, so they
        // will be available if the user clicks the notification.
        JSONObject payloadInfoObject = new JSONObject(payload);
        // The payload is parsed a second time so "aps" can be dropped before copying, which leaves
        // parsedAps intact.
        payloadInfoObject.remove(aps);
        Iterator keyIterator = payloadInfoObject.keys();

        while (keyIterator.hasNext()) {
          String key = keyIterator.next().toString();
          // getString coerces non-string values to text, so {"score":3} becomes the extra
          // score="3", and a nested object becomes its JSON text.
          String val = payloadInfoObject.getString(key);
          notificationIntent.putExtra(key, val);
        }
      } else {
        // Otherwise we read the payload right from the extras...
        openUrl = extras.getString("openurl");
        // A missing "message" becomes "" instead of null, so decode is never handed null here.
        message = URLDecoder.decode(extras.getString("message", ""));
        style = extras.getString("style");
        iconUrl = extras.getString("iconUrl");
        collapseKey = extras.getString("collapseKey");

        if (extras.containsKey("sound")) {
          String soundContents = extras.getString("sound");
          sound = (soundContents != null && soundContents.length() != 0);
        }

        // Add all elements of the extras to the intent, so they will be available
        // if the user clicks the notification.
        notificationIntent.putExtras(extras);
      }

      // URLs with any other scheme leave the activity intent in place.
      if (openUrl != null) {
        if ((openUrl.indexOf("market://") == 0) ||
            (openUrl.indexOf("http://") == 0) ||
            (openUrl.indexOf("https://") == 0)) {
          // This replaces the activity intent entirely, so the copied extras and
          // "__ralnevan_intent" do not reach the viewer that opens the URL.
          notificationIntent = new Intent(Intent.ACTION_VIEW);
          notificationIntent.setData(Uri.parse(openUrl));
        }
      }

      final PackageManager pm = context.getPackageManager();
      final ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), 0);
      final CharSequence title = (app != null) ? pm.getApplicationLabel(app) : "";

      // Find a suitable Icon for the statusbar.
      int icon = ResourceIds.getDrawableId(context, "icon");
      // A result of 0 is treated as no such drawable, so the application's own icon is tried next.
      if (icon == 0) {
        icon = app.icon; //Fall back to application icon
      }
      if (icon == 0) {
        Logger.warn("NotificationEmitter", "No notification icon found, unable to create notification");
      }
      else {
        final Date currentDate = new Date();
        // Each notification gets a new request code (2 for the first, then 3, and so on). As a
        // result, FLAG_UPDATE_CURRENT replaces the extras only of this PendingIntent, not those of
        // earlier notifications whose intents would otherwise compare equal.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, ++lastId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Notification notification = new Notification(icon, message, currentDate.getTime());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
          // API 9 or higher (GINGERBREAD) -> use a RemoteView
          int layout;
          String when;

          // The "largeIcon" style shows the locale's short date and time; every other style shows
          // only the 12-hour clock time, such as "3:07 PM".
          if ("largeIcon".equals(style)) {
            layout = ResourceIds.getLayoutId(context, "ralnevan_notification_largeicon");
            when = DateFormat.getInstance().format(currentDate);
          } else {
            layout = ResourceIds.getLayoutId(context, "ralnevan_notification_normal");
            when = new SimpleDateFormat("h:mm a").format(currentDate);
          }
          final RemoteViews contentView = new RemoteViews(context.getPackageName(), layout);
          if (iconUrl != null && iconUrl.length() != 0) {
            // This blocks the receiver's thread until the download finishes or fetchBitmap's wait
            // runs out.
            final Bitmap iconBitmap = fetchBitmap(iconUrl, startTime);
            if (iconBitmap != null) {
              contentView.setImageViewBitmap(ResourceIds.getViewId(context, "ralnevan_notification_image"), iconBitmap);
            } else {
              // Apparently we got an iconUrl, but the download failed. Fall back to default rendering.
              Logger.warn("NotificationEmitter", "Invalid icon URL: " + iconUrl);
              contentView.setImageViewResource(ResourceIds.getViewId(context, "ralnevan_notification_image"), icon);
            }
          } else {
            // No iconUrl specified, fall back to default rendering.
            contentView.setImageViewResource(ResourceIds.getViewId(context, "ralnevan_notification_image"), icon);
          }
          // The colors come from a throwaway default notification that the discoverer renders, so
          // the custom text matches the device's own notification theme.
          NotificationStyleDiscover colorDiscover = new NotificationStyleDiscover(context);

          contentView.setTextViewText(
              ResourceIds.getViewId(context, "ralnevan_notification_title"),
              title);
          contentView.setTextColor(ResourceIds.getViewId(context, "ralnevan_notification_title"),
              colorDiscover.getTitleColor());
          contentView.setTextViewText(
              ResourceIds.getViewId(context, "ralnevan_notification_text"),
              message);
          contentView.setTextColor(ResourceIds.getViewId(context, "ralnevan_notification_text"),
              colorDiscover.getTextColor());

          contentView.setTextViewText(ResourceIds.getViewId(context, "ralnevan_notification_time"), when);
          contentView.setTextColor(ResourceIds.getViewId(context, "ralnevan_notification_time"),
              colorDiscover.getTextColor());

          notification.contentView = contentView;
          notification.contentIntent = contentIntent;
        } else {
          // Fall back to default rendering for older Android versions.
          notification.setLatestEventInfo(context.getApplicationContext(), title, message, contentIntent);
        }

        // AUTO_CANCEL removes the notification from the status bar once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if (sound) {
          notification.defaults |= Notification.DEFAULT_SOUND;
        }

        final NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // When the collapseKey is set the old notification should be replaced by the latest one,
        // else the new notification is shown in a stack.
        notificationMgr.notify(collapseKey, collapseKey != null ? 1 : lastId, notification);
      }
    } catch (JSONException e) {
      // Both exception types end handling without showing a notification; the receiver still
      // returns normally.
      Logger.error("NotificationEmitter", "Not showing notification due to exception", e);
    } catch (PackageManager.NameNotFoundException e) {
      Logger.error("NotificationEmitter", "Not showing notification due to exception", e);
    }
  }

  // Helpers
  // The bitmap is fetched in a separate thread, so that waiting for it
  // can be bounded by a timeout while still returning a value.
  private static Bitmap fetchBitmap(String url, long startTime) {
    // Runs on the helper thread and stores the decoded image in bitmap, where the caller reads it
    // after join returns. A bitmap that is still null means the download or decoding failed, or
    // the wait ran out before the task finished.
    final class BitmapFetchTask implements Runnable {
      private Bitmap bitmap = null;
      private String url = null;

      BitmapFetchTask(String url) {
        this.url = url;
      }

      @Override
      public final void run() {
        try {
          try {
            URL urlObj = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection)urlObj.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            // decodeStream returns null when the data is not a decodable image, and the caller
            // treats that like a failed download.
            bitmap = BitmapFactory.decodeStream(inputStream);
          } catch(MalformedURLException e) {
            // The inner catch handles a bad URL string. The outer catch handles any other failure,
            // such as a connection or read error.
            Logger.error("NotificationEmitter", "Image URL is malformed: " + url, new Error(ErrorMap.INVALID_DATA, e));
            e.printStackTrace();
          }
        } catch (Exception e) {
          Logger.error("NotificationEmitter", "Image not found at URL: " + url, new Error(ErrorMap.MISSING_DATA, e));
          e.printStackTrace();
        }
      }

      public final Bitmap getBitmap() { return bitmap; }
    }
    final long NOTIFICATION_TIME_SLICE = 10000; // In millis, maximum time slice allowed to this operation
    final long TIMEOUT_THRESHOLD = 1000; // In millis, subtracted from the time remaining when more than this is left
    final long MAX_CONNECT_TIMEOUT = 5000; // In millis, maximum amount of time we'll wait for the data

    BitmapFetchTask fetchTask = new BitmapFetchTask(url);
    Thread fetchThread = new Thread(fetchTask);

    // For example, with 2000 ms already elapsed since startTime, 8000 ms remain; the one-second
    // margin leaves 7000 ms, and the join below caps the wait at 5000. With 9500 ms elapsed, only
    // 500 ms remain, no margin is taken, and the wait is 500 ms.
    long timeoutRemaining = NOTIFICATION_TIME_SLICE - (System.currentTimeMillis() - startTime);
    // Keep a margin of one second when enough time is left.
    if (timeoutRemaining > TIMEOUT_THRESHOLD)
      timeoutRemaining -= TIMEOUT_THRESHOLD;

    try {
      fetchThread.start();
      // join only bounds how long this thread waits; a download still running after the timeout is
      // not stopped.
      fetchThread.join(timeoutRemaining > MAX_CONNECT_TIMEOUT ? MAX_CONNECT_TIMEOUT : timeoutRemaining);
    } catch (InterruptedException e) {
      Logger.error("NotificationEmitter", "Could not fetch URL: " + url + " within the alloted timeslice.", new Error(ErrorMap.BAD_REQUEST, e));
      e.printStackTrace();
    } catch (Exception e) {
      Logger.error("NotificationEmitter", "Unknown error during fetch of URL: " + url, new Error(ErrorMap.UNKNOWN_ERROR, e));
      e.printStackTrace();
    }

    // Returns whatever the task holds at this moment, which is null if it has not finished or has
    // failed.
    return fetchTask.getBitmap();
  }
}
