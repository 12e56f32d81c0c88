/*
 * Simulates, for Robolectric tests, the host side the app relies on: an activity stack it starts,
 * covers and finishes itself, taps, typing and back keys, a small web engine that fetches pages
 * over HTTP or from assets, C2DM registration and push broadcasts, and surface callbacks. A test
 * launches it, then calls step with a verb:argument string; each step acts on the reachable
 * windows, then settle advances the main looper by real elapsed time and drains what Robolectric
 * recorded (started activities and services, navigations queued in DeviceWebView, surfaces) until
 * nothing has happened for a while. print turns visible views, new toasts and notifications and
 * collected events into the text the step returns.
 */
package com.ralnevan.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StandInServer;

/**
 * The host's part when the app runs under Robolectric, and nothing more: the launcher and the
 * activity manager (starting, covering and finishing activities, starting the app's services),
 * a user's fingers (tap, type, back), the web view engine (it fetches each page that a web view
 * is asked to show and reports it to the web view's clients), Google's C2DM service (it answers a
 * registration request with a registration id and delivers pushes), the media lengths and the
 * window system's surfaces (a surface view that shows gets its surface). Between
 * steps it runs the main looper, on a clock that follows real time, until the app is quiet.
 */
public final class Device {
    /** The app is quiet when nothing happened for this long. */
    private static final long QUIET_MS = 1200;
    /**
     * Upper bound on one settle, so a looper that never goes quiet cannot hang a step; settle then
     * simply returns.
     */
    private static final long MAX_SETTLE_MS = 30000;
    /** How long a step waits at most for the app's timers. */
    private static final long TIMER_WAIT_MS = 4000;
    /** The length of each media placeholder in the assets. */
    private static final int MEDIA_LENGTH_MS = 2000;

    /**
     * Started activities and services are read back from this application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activities from bottom to top; the last entry is the front.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    /**
     * Index-aligned with stack: true where the activity was stopped when an opaque activity
     * covered it.
     */
    private final List<Boolean> stopped = new ArrayList<Boolean>();
    /**
     * Identity-keyed so each WebView instance keeps its own last loaded page.
     */
    private final Map<WebView, Page> pages = new IdentityHashMap<WebView, Page>();
    /**
     * Things that happened outside the views, gathered between prints and cleared by print.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Surface views whose surfaceCreated callbacks have run; each is created once until it stops
     * showing.
     */
    private final Set<SurfaceView> surfaced = Collections.newSetFromMap(new IdentityHashMap<SurfaceView, Boolean>());
    /**
     * Index into Robolectric's list of shown toasts; print reports only those from here on.
     */
    private int toastsSeen;
    /**
     * Notifications already printed, by identity, so each appears in one print only.
     */
    private final Set<Notification> notificationsSeen = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
    /**
     * Counts C2DM registrations; the second answer, for example, gets an id ending in -2.
     */
    private int registrations;
    private final PrintStream out;
    /**
     * Real time up to which the main looper has been advanced; settle moves the looper on by the
     * real time since, so the app's timed tasks run at real speed.
     */
    private long lastRealTime = System.currentTimeMillis();

    /** What a web view shows. */
    private static final class Page {
        /**
         * The URL the page was loaded from; link resolves relative links against it.
         */
        String url;
        String title = "";
        /**
         * href values from the HTML with &amp; turned back into &, printed so a step file can
         * follow them.
         */
        List<String> links = new ArrayList<String>();
    }

    private Device(PrintStream out) {
        this.out = out;
    }

    /** Starts the stand-in server and the app as the launcher does; prints to out if not null. */
    public static Device launch(PrintStream out) {
        return launch(WebGameFrameworkActivity.class, out);
    }

    /** The same with another launcher activity: a game's own activity that embeds the SDK. */
    public static Device launch(Class<? extends Activity> launcher, PrintStream out) {
        // The server must run before the first activity fetches anything.
        StandInServer.start();
        // The system property start.log routes Robolectric's log to standard output.
        if (Boolean.getBoolean("start.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // navigations is shared with DeviceWebView and guarded by its own monitor on both sides;
        // clearing it drops navigations left from an earlier launch in the same JVM.
        synchronized (DeviceWebView.navigations) {
            DeviceWebView.navigations.clear();
        }
        // Every media source reports the same length, so the app's players see MEDIA_LENGTH_MS
        // without decoding anything.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_LENGTH_MS, 0));
        Device device = new Device(out);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(device.app, launcher.getName());
        // setup takes the launcher through create, start and resume; it becomes the first, front
        // and not-stopped entry.
        device.stack.add(Robolectric.buildActivity(launcher, main).setup());
        device.stopped.add(false);
        // Running until quiet first makes the start print show the settled screen.
        device.settle();
        device.print("start");
        return device;
    }

    /** Performs one step of a step file (see the README) and waits until the app is quiet. */
    public String step(String step) {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step.trim() : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        if (verb.equals("tap")) {
            tap(arg);
        } else if (verb.equals("type")) {
            // Only the first = splits, so type:name=a=b types a=b into field name; an argument
            // without = makes the substring call throw.
            int eq = arg.indexOf('=');
            type(arg.substring(0, eq), arg.substring(eq + 1));
        } else if (verb.equals("link")) {
            link(arg);
        } else if (verb.equals("back")) {
            back();
        } else if (verb.equals("push")) {
            push(arg);
        } else if (verb.equals("config")) {
            // The user changes a setting, e.g. "+fr" the language: the front activity takes it or is recreated.
            RuntimeEnvironment.setQualifiers(arg);
            // Only the front activity's controller is told of the change.
            stack.get(stack.size() - 1).configurationChange();
        } else if (verb.equals("clock")) {
            clock(arg);
        } else if (verb.equals("referrer")) {
            // The store's broadcast after it installed the app.
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                    .putExtra("referrer", arg));
        } else {
            throw new IllegalArgumentException("unknown step: " + step);
        }
        // Every verb ends with settle and a print, and that printed text is the step's result.
        settle();
        return print(step);
    }

    public Activity front() {
        // null once every activity has finished.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public Application app() {
        return app;
    }

    // ---- the user's fingers

    /** Taps the view that shows the text (or content description, #id name, tag); "text@n" the n-th of them. */
    private void tap(String text) {
        // @x,y taps by position: @10,20 taps the topmost shown clickable view covering that point.
        if (text.matches("@\\d+,\\d+")) {
            tapAt(Integer.parseInt(text.substring(1, text.indexOf(','))), Integer.parseInt(text.substring(text.indexOf(',') + 1)));
            return;
        }
        // text@n picks the n-th match, counted from 1, so @2 gives skip 1; a text whose @ is not
        // followed by digits only stays whole.
        Matcher nth = Pattern.compile("(.*)@(\\d+)").matcher(text);
        int skip = nth.matches() ? Integer.parseInt(nth.group(2)) - 1 : 0;
        text = nth.matches() ? nth.group(1) : text;
        // Windows are searched topmost first and skip is used up window by window, so matches in
        // higher windows count first.
        for (View root : windows()) {
            List<View> found = find(root, text);
            if (found.size() <= skip) {
                skip -= found.size();
                continue;
            }
            View view = found.get(skip);
            // Walks up from the match to the first ancestor that can take the tap: an item of an
            // AdapterView gets an item click at its position, a clickable view or compound button
            // gets the click.
            for (View v = view; v != null; v = parentView(v)) {
                ViewParent parent = v.getParent();
                if (parent instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) parent;
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    return;
                }
                if (v.isClickable() || v instanceof CompoundButton) {
                    // A view with a touch listener gets a synthetic down then up at (1,1), 50 ms
                    // apart, because performClick would not pass through that listener.
                    if (shadowOf(v).getOnTouchListener() != null) {
                        // A view that watches the finger gets the touch itself.
                        long now = SystemClock.uptimeMillis();
                        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
                    } else {
                        v.performClick();
                    }
                    return;
                }
            }
            // With no tappable ancestor, the matched view itself gets the click.
            view.performClick();
            return;
        }
        // Nothing in the windows matched: the items of a list dialog on the front activity are
        // tried by their exact text.
        Dialog dialog = topDialog();
        if (dialog instanceof AlertDialog && ((ShadowAlertDialog) shadowOf(dialog)).getAdapter() != null) {
            CharSequence[] items = ((ShadowAlertDialog) shadowOf(dialog)).getItems();
            for (int i = 0; items != null && i < items.length; i++) {
                if (text.equals(String.valueOf(items[i]))) {
                    ((ShadowAlertDialog) shadowOf(dialog)).clickOnItem(i);
                    return;
                }
            }
        }
        // A notification in the shade, by its ticker text.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Tapping a notification sends its content intent; a cancelled PendingIntent turns
            // into an IllegalStateException.
            if (text.equals(String.valueOf(n.tickerText))) {
                try {
                    n.contentIntent.send();
                } catch (android.app.PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
        // No view, dialog item or notification ticker shows the text.
        throw new IllegalStateException("nothing shows \"" + text + "\"");
    }

    /** A finger at a point of the screen: the topmost shown clickable view there (e.g. an image button). */
    private void tapAt(int x, int y) {
        // Within a window, views are tried in reverse of collect's pre-order, so later-drawn
        // children win over parents and earlier siblings.
        for (View root : windows()) {
            List<View> all = new ArrayList<View>();
            collect(root, all);
            for (int i = all.size() - 1; i >= 0; i--) {
                View view = all.get(i);
                int[] at = new int[2];
                view.getLocationOnScreen(at);
                // The hit test is half-open: from the left edge inclusive to left plus width
                // exclusive, likewise vertically.
                if (view.isShown() && view.isClickable() && x >= at[0] && x < at[0] + view.getWidth() && y >= at[1]
                        && y < at[1] + view.getHeight()) {
                    view.performClick();
                    return;
                }
            }
        }
        throw new IllegalStateException("nothing to tap at " + x + "," + y);
    }

    private void type(String idName, String text) {
        // The field is named by its id resource name in the app package; an unknown name gives 0,
        // no view matches and the step fails.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        for (View root : windows()) {
            View view = id == 0 ? null : root.findViewById(id);
            // Only a shown EditText takes the text, which is set directly with no key events.
            if (view instanceof EditText && view.isShown()) {
                ((EditText) view).setText(text);
                return;
            }
        }
        throw new IllegalStateException("no field " + idName);
    }

    /**
     * A link on the page that shows: a URL (a relative one against the page's URL, as the engine
     * resolves it), or an SDK page's tunnel messages (a JSON array).
     */
    private void link(String link) {
        // The first WebView with a shown parent in the reachable windows; the view itself may
        // still be hidden.
        WebView view = frontWebView();
        if (view == null) {
            throw new IllegalStateException("no page shows");
        }
        // A JSON array becomes a jstunnel: URL with its text percent-encoded as encodeURIComponent
        // would, e.g. a space as %20 and [ as %5B.
        String url = link.startsWith("[") ? "jstunnel:" + encodeURIComponent(link) : link;
        Page page = pages.get(view);
        if (!url.matches("[A-Za-z][A-Za-z0-9+.-]*:.*") && page != null && page.url.startsWith("http")) {
            try {
                url = new URL(new URL(page.url), url).toString();
            } catch (java.net.MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        }
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The client gets first say, as with a link followed on a real page; only when it does not
        // take the URL does the view load it.
        if (client == null || !client.shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
    }

    private void back() {
        // Back goes to the topmost dialog of the front activity when one shows, otherwise to the
        // front activity, as a down then an up key event.
        Dialog dialog = topDialog();
        if (dialog != null) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    /** A C2DM message arrives with these extras (key=value&...). */
    private void push(String extras) {
        // The category carries the app's package name and each pair below becomes a string extra.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Each pair splits at its first =, so msg=hi&id=3 gives extras msg and id; a pair without
        // = throws.
        for (String pair : extras.split("&")) {
            int eq = pair.indexOf('=');
            intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        app.sendBroadcast(intent);
    }

    /** The device's time of day, HH:MM, set through its time zone. */
    private void clock(String time) {
        // The wall clock is left alone; the default time zone gets the offset that makes local
        // time read HH:MM now.
        String[] hm = time.split(":");
        long day = 24 * 3600000L;
        // Target time of day in ms minus now, taken modulo a day into 0 up to a day: for 09:00
        // while UTC reads 23:00, 9h minus 23h is -14h, which becomes 10h.
        long offset = Math.floorMod((Long.parseLong(hm[0]) * 60 + Long.parseLong(hm[1])) * 60000 - System.currentTimeMillis(), day);
        // Offsets above 14 hours move back a day, keeping the result between -10h and +14h; 10h
        // stays, 20h would become -4h.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 14 * 3600000L ? offset - day : offset), "Device"));
    }

    // ---- Android: activities, services, broadcasts, the clock

    /** Runs the app until nothing happens for QUIET_MS. */
    public void settle() {
        // Each pass, about every 10 ms, advances the looper by real time and runs each simulated
        // host part, which reports whether it did anything.
        long start = System.currentTimeMillis();
        long quietSince = start;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Stops early once the stack is empty, since nothing is left to run.
        while (System.currentTimeMillis() - start < MAX_SETTLE_MS && !stack.isEmpty()) {
            // Checked before advancing, so tasks already queued count as activity.
            boolean busy = !main.isIdle();
            long now = System.currentTimeMillis();
            // lastRealTime persists across settles, so time the test spends between steps also
            // passes on the looper clock.
            main.idleFor(Duration.ofMillis(Math.max(0, now - lastRealTime)));
            lastRealTime = now;
            // The non-short-circuit | runs all five parts on every pass even when an earlier one
            // was busy.
            busy |= startActivities() | finishActivities() | startServices() | loadPages() | surfaces();
            // A task on a java.util.Timer (the login starts after one) is waited for a while too.
            busy |= System.currentTimeMillis() - start < TIMER_WAIT_MS && timerScheduled();
            // A waiting java.util.Timer keeps the device busy only in the first TIMER_WAIT_MS of a
            // settle, so a timer that keeps rescheduling cannot hold a step; once nothing happens
            // for QUIET_MS, the settle returns.
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > QUIET_MS) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt status is restored and the settle ends.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Whether a java.util.Timer of the app waits to run a task (its thread sleeps with a time-out). */
    private static boolean timerScheduled() {
        // Relies on java.util.Timer's default thread names; a timer thread in TIMED_WAITING waits
        // for a scheduled task, while one with an empty queue waits without a time-out.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && thread.getState() == Thread.State.TIMED_WAITING) {
                return true;
            }
        }
        return false;
    }

    private boolean startActivities() {
        boolean any = false;
        Intent intent;
        // Drains, in order, every activity start the app requested since the last pass.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            any = true;
            ComponentName component = intent.getComponent();
            // An implicit intent gets a component only when it resolves to an activity of the
            // app's own package.
            if (component == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                    component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                }
            }
            // Anything else, e.g. a chooser, is only logged as opened outside the app; a chooser
            // wrapping a GET_CONTENT request for an image gets the gallery's answer.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                events.add("opened outside the app: " + intent.getAction() + " " + intent.getDataString());
                Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (target != null && Intent.ACTION_GET_CONTENT.equals(target.getAction())
                        && String.valueOf(target.getType()).startsWith("image/")) {
                    pickPicture(intent);
                }
                continue;
            }
            // SINGLE_TOP: the activity on top (below those finishing) gets the intent if it is of that class.
            int top = stack.size() - 1;
            // The effective top is the highest activity not finishing, but never below index 0.
            while (top > 0 && stack.get(top).get().isFinishing()) {
                top--;
            }
            // With SINGLE_TOP and the same class on top, that instance gets the intent via
            // newIntent instead of a new instance.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    && stack.get(top).get().getClass().getName().equals(component.getClassName())) {
                stack.get(top).newIntent(intent.setComponent(component));
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
                // The front is paused before the new activity is set up; it is stopped, after
                // saving state, only when the new one is opaque, since a translucent activity
                // leaves it visible.
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                below.pause();
                ActivityController<? extends Activity> above = Robolectric.buildActivity(type, intent.setComponent(component)).setup();
                if (!translucent(above.get())) {
                    below.saveInstanceState(new android.os.Bundle()).stop();
                    // Recorded so finishActivities restarts it when it becomes the front again.
                    stopped.set(stack.size() - 1, true);
                }
                stack.add(above);
                stopped.add(false);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return any;
    }

    /** The gallery: the user picks its one picture, a small PNG. */
    private void pickPicture(Intent request) {
        // An 8x8 PNG is written to the cache dir and its file URI is delivered to the front
        // activity as an OK result of the chooser request.
        try {
            File picture = new File(app.getCacheDir(), "gallery.png");
            FileOutputStream out = new FileOutputStream(picture);
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            shadowOf(front()).receiveResult(request, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(picture)));
            events.add("picked in the gallery: " + picture.getName());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean translucent(Activity activity) {
        // windowIsTranslucent from the activity's theme, false if unset; the TypedArray is
        // recycled either way.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    private boolean finishActivities() {
        boolean any = false;
        // Top down, so removing an entry does not shift the indexes still to visit.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (!controller.get().isFinishing()) {
                continue;
            }
            any = true;
            boolean wasTop = i == stack.size() - 1;
            // Only an activity not already stopped needs pause and stop before destroy.
            if (!stopped.get(i)) {
                controller.pause().stop();
            }
            controller.destroy();
            stack.remove(i);
            stopped.remove(i);
            // When the removed one was the top, the new top comes back: restarted if it had been
            // stopped, then resumed and marked top-resumed; removing a covered activity leaves the
            // top alone.
            if (wasTop && !stack.isEmpty()) {
                ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
                if (stopped.get(stack.size() - 1)) {
                    top.restart();
                    stopped.set(stack.size() - 1, false);
                }
                top.resume().postResume().topActivityResumed(true);
            }
        }
        // Reported once, on the pass that removed the last activity; settle then ends because the
        // stack is empty.
        if (any && stack.isEmpty()) {
            events.add("the app has closed");
        }
        return any;
    }

    private boolean startServices() {
        boolean any = false;
        Intent intent;
        // Service start requests are drained like activity starts.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            // A C2DM REGISTER request starts no service; it gets an immediate REGISTRATION
            // broadcast with id c2dm-, the package and the count.
            if ("com.google.android.c2dm.intent.REGISTER".equals(intent.getAction())) {
                // Google's C2DM service: a registration id for this device.
                registrations++;
                app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                        .addCategory(app.getPackageName())
                        .putExtra("registration_id", "c2dm-" + app.getPackageName() + "-" + registrations));
                events.add("C2DM registration answered");
            } else if (intent.getComponent() != null
                    && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                // Only services of the app's own package run; starts for other packages are
                // dropped.
                startService(intent);
            }
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends android.app.Service> type =
                    (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
            // Each start builds a new service instance, creates it and sends one start command
            // with flags 0 and start id 1.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The window system: a surface view that shows has its surface, one that no longer shows loses it. */
    private boolean surfaces() {
        // The views of all reachable windows are gathered first; a surface view counts as shown
        // only if it is among them and isShown.
        List<View> shown = new ArrayList<View>();
        for (View root : windows()) {
            collect(root, shown);
        }
        boolean any = false;
        for (View view : shown) {
            // add is true only for a view not yet surfaced, so surfaceCreated runs once per
            // appearance.
            if (view instanceof SurfaceView && view.isShown() && surfaced.add((SurfaceView) view)) {
                any = true;
                for (SurfaceHolder.Callback callback : holder((SurfaceView) view).getCallbacks()) {
                    callback.surfaceCreated(((SurfaceView) view).getHolder());
                }
            }
        }
        // A copy is iterated because entries are removed; a view that stopped showing or left the
        // windows gets surfaceDestroyed and can be created again later.
        for (SurfaceView view : new ArrayList<SurfaceView>(surfaced)) {
            if (!view.isShown() || !shown.contains(view)) {
                any = true;
                surfaced.remove(view);
                for (SurfaceHolder.Callback callback : holder(view).getCallbacks()) {
                    callback.surfaceDestroyed(view.getHolder());
                }
            }
        }
        return any;
    }

    /**
     * Robolectric's shadow keeps a fake holder whose callback list holds what the view registered.
     */
    private static ShadowSurfaceView.FakeSurfaceHolder holder(SurfaceView view) {
        return ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
    }

    // ---- the web view engine

    private boolean loadPages() {
        List<Object[]> asked;
        // Navigations are taken and cleared under the lock, then loaded outside it, so the lock is
        // not held while pages load.
        synchronized (DeviceWebView.navigations) {
            asked = new ArrayList<Object[]>(DeviceWebView.navigations);
            DeviceWebView.navigations.clear();
        }
        for (Object[] navigation : asked) {
            // Each entry pairs a view with the URL it was asked to load.
            load((WebView) navigation[0], (String) navigation[1]);
        }
        return !asked.isEmpty();
    }

    private void load(WebView view, String url) {
        if (url == null) {
            return;
        }
        // A javascript: URL is not executed; its decoded script is only logged as an event.
        if (url.startsWith("javascript:")) {
            // The engine percent-decodes a javascript: URL before it runs the script.
            events.add("script run on the page: " + android.net.Uri.decode(url.substring("javascript:".length())));
            return;
        }
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The client hears onPageStarted before the fetch and onPageFinished at the end, with
        // onReceivedError in between on a failed fetch, after which the page shows empty.
        if (client != null) {
            client.onPageStarted(view, url, null);
        }
        String html;
        try {
            html = fetch(url);
        } catch (IOException e) {
            if (client != null) {
                client.onReceivedError(view, WebViewClient.ERROR_CONNECT, String.valueOf(e.getMessage()), url);
            }
            html = "";
        }
        Page page = new Page();
        page.url = url;
        // The title is the first title element's text, across lines and in any case; without one
        // it stays empty.
        Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(html);
        if (title.find()) {
            page.title = title.group(1).trim();
        }
        // Only double-quoted href attributes count as links.
        Matcher href = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
        while (href.find()) {
            page.links.add(href.group(1).replace("&amp;", "&"));
        }
        // The title is also stored on the view's DeviceWebView shadow.
        pages.put(view, page);
        ((DeviceWebView) Shadow.extract(view)).title = page.title;
        // A chrome client hears the title and progress 100 before onPageFinished.
        if (shadowOf(view).getWebChromeClient() != null) {
            shadowOf(view).getWebChromeClient().onReceivedTitle(view, page.title);
            shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        }
        if (client != null) {
            client.onPageFinished(view, url);
        }
    }

    /** Fetches a page as the web view would, with the web view's cookies. */
    private String fetch(String url) throws IOException {
        if (url.startsWith("file:///android_asset/")) {
            String path = url.substring("file:///android_asset/".length());
            int query = path.indexOf('?');
            return read(app.getAssets().open(query < 0 ? path : path.substring(0, query)));
        }
        // Other schemes that are not http show as empty pages.
        if (!url.startsWith("http")) {
            return "";
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Cookies go both ways through the shared CookieManager, so a session set on one page is
        // sent with the next fetch.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
        int status = connection.getResponseCode();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    CookieManager.getInstance().setCookie(url, cookie);
                }
            }
        }
        // A status of 400 or more reads the error stream, which may be null and then yields an
        // empty page.
        InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        return body == null ? "" : read(body);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies the whole stream, then decodes it as UTF-8.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    private static String encodeURIComponent(String s) {
        try {
            // URLEncoder writes form encoding; the replacements make it match encodeURIComponent,
            // with space as %20 and ! ' ( ) ~ left as they are.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!").replace("%27", "'")
                    .replace("%28", "(").replace("%29", ")").replace("%7E", "~");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- what the screen shows

    /**
     * The windows a finger can reach, the topmost first: the front activity's dialogs and the
     * front activity, then those of the activities that show through it.
     */
    private List<View> windows() {
        // Each activity from the top adds its dialogs, then its decor view; the walk stops at the
        // first opaque activity, since nothing below it shows.
        List<View> roots = new ArrayList<View>();
        for (int i = stack.size() - 1; i >= 0; i--) {
            // Only the front activity also takes dialogs that have no owning activity.
            for (Dialog dialog : dialogsOf(stack.get(i).get(), i == stack.size() - 1)) {
                roots.add(dialog.getWindow().getDecorView());
            }
            roots.add(stack.get(i).get().getWindow().getDecorView());
            if (!translucent(stack.get(i).get())) {
                break;
            }
        }
        return roots;
    }

    /** The dialogs showing over the activity, the topmost first; the front one also gets those of no activity. */
    private static List<Dialog> dialogsOf(Activity activity, boolean front) {
        // Shown dialogs come in show order; walking backwards puts the most recent first.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        List<Dialog> of = new ArrayList<Dialog>();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            Activity owner = dialog.getOwnerActivity();
            // Without an owner set, the owner is found by unwrapping the dialog's context until an
            // Activity appears.
            for (Context c = dialog.getContext(); owner == null && c instanceof ContextWrapper;
                    c = ((ContextWrapper) c).getBaseContext()) {
                owner = c instanceof Activity ? (Activity) c : null;
            }
            if (dialog.isShowing() && dialog.getWindow() != null && (owner == activity || front && owner == null)) {
                of.add(dialog);
            }
        }
        return of;
    }

    /**
     * The topmost dialog of the front activity, or null when none shows or the stack is empty.
     */
    private Dialog topDialog() {
        List<Dialog> dialogs = stack.isEmpty() ? new ArrayList<Dialog>() : dialogsOf(front(), true);
        return dialogs.isEmpty() ? null : dialogs.get(0);
    }

    private WebView frontWebView() {
        for (View root : windows()) {
            List<View> all = new ArrayList<View>();
            collect(root, all);
            // Only the parent must show, so a web view still hidden while it loads can already
            // receive links.
            for (View view : all) {
                // A page's own script runs while the page is still hidden.
                if (view instanceof WebView && parentView(view) != null && parentView(view).isShown()) {
                    return (WebView) view;
                }
            }
        }
        return null;
    }

    private static View parentView(View view) {
        return view.getParent() instanceof View ? (View) view.getParent() : null;
    }

    /**
     * A view matches when it shows and its trimmed text, content description, #id name or string
     * tag equals the text exactly.
     */
    private List<View> find(View root, String text) {
        List<View> all = new ArrayList<View>();
        List<View> found = new ArrayList<View>();
        collect(root, all);
        for (View view : all) {
            if (view.isShown() && (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())
                    || text.equals(String.valueOf(view.getContentDescription())) || text.equals(idName(view))
                    || view.getTag() instanceof String && text.equals(view.getTag()))) {
                found.add(view);
            }
        }
        return found;
    }

    /**
     * Pre-order: a parent precedes its children, which come in index order.
     */
    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    private String idName(View view) {
        // Only ids in the app's resource package space, top byte 0x7f, get a name; others give
        // null, as does a lookup that throws.
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) != 0x7f) {
            return null;
        }
        try {
            return "#" + app.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Prints (if printing) and returns what the screen shows, and what happened since the last screen. */
    public String print(String step) {
        // One block per step: a header, the front activity's simple name, a line per described
        // view, then new toasts, new notifications and the events since the last print.
        StringBuilder s = new StringBuilder("== " + step + "\n");
        s.append("activity: ").append(stack.isEmpty() ? "(none)" : front().getClass().getSimpleName()).append('\n');
        for (View root : windows()) {
            List<View> all = new ArrayList<View>();
            collect(root, all);
            for (View view : all) {
                describe(view, s);
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // toastsSeen advances so each toast prints once.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            // The toast text comes from a private shadow field, read by reflection.
            s.append("toast: ").append((String) ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text")).append('\n');
        }
        List<Notification> notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification n : notifications) {
            if (!notificationsSeen.add(n)) {
                continue;
            }
            s.append("notification: ").append(n.tickerText).append(" | ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        for (String event : events) {
            s.append(event).append('\n');
        }
        // Cleared after printing, so each event appears in one step's output only.
        events.clear();
        if (out != null) {
            out.print(s);
        }
        return s.toString();
    }

    private void describe(View view, StringBuilder s) {
        // Web views with a shown parent are listed even while hidden, with the last loaded URL,
        // title and links, or the view's own URL before any load.
        if (view instanceof WebView && parentView(view) != null && parentView(view).isShown()) {
            Page page = pages.get(view);
            s.append(view.isShown() ? "page: " : "page (hidden): ").append(page == null ? ((WebView) view).getUrl() : page.url);
            if (page != null) {
                s.append(" \"").append(page.title).append("\" links: ").append(page.links);
            }
            s.append('\n');
        } else if (!view.isShown()) {
            // Any other hidden view prints nothing.
            return;
        } else if (view instanceof SurfaceView) {
            s.append("video surface\n");
        } else if (view instanceof EditText) {
            s.append("field ").append(idName(view)).append(": ").append(((EditText) view).getText()).append('\n');
        } else if (view instanceof CompoundButton) {
            CharSequence text = ((TextView) view).getText();
            // A compound button without text is named by its centre, so tap:@x,y can reach it.
            s.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ").append(text.length() > 0 ? text : at(view)).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            s.append(view.isClickable() ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()).append('\n');
        } else if (view.isClickable() && !(view instanceof ViewGroup)) {
            // A clickable leaf without text is named by its #id, else by its position; a clickable
            // group prints only when it has a string tag.
            s.append("[").append(idName(view) != null ? idName(view) : at(view)).append("]\n");
        } else if (view.isClickable() && view.getTag() instanceof String) {
            s.append("[").append(view.getTag()).append("]\n");
        }
    }

    /** Where a view without text shows: "@x,y", its centre on the screen (tap:@x,y taps it). */
    private static String at(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // A 100x40 view at (20,300), for example, gives @70,320.
        return "@" + (at[0] + view.getWidth() / 2) + "," + (at[1] + view.getHeight() / 2);
    }
}
