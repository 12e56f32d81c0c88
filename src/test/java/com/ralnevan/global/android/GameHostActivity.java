/*
 * An activity written the way a game would embed the SDK. It registers itself with Ralnevan as the
 * UI host, initializes the SDK in sandbox mode, and opens the login dialog over itself. After a
 * login it asks both Inventory classes for two SKUs and appends each answer to the static answers
 * list, which HostActivityTest reads. Every lifecycle callback is passed to the emitter, and the
 * later ones also to the Ralnevan instance, in a fixed order around super.
 */
package com.ralnevan.global.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.ralnevan.android.analytics.IEventReporter.EventReportException;
import com.ralnevan.global.android.bank.Inventory;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnLoginResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;

import java.util.ArrayList;
import java.util.List;

/**
 * A game's own activity that embeds the SDK, as the README's example writes it; once the user
 * has logged in, it keeps what the two Inventory classes answer for "1" (an item) and "nope" (none).
 */
public class GameHostActivity extends FragmentActivity {
    /**
     * The list is static so the test can read it without holding the activity; nothing here clears
     * it, so it gathers answers across instances.
     */
    static final List<String> answers = new ArrayList<String>();

    private ActivityLifeCycleEmitter emitter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The emitter returned here is used by every lifecycle override below, so it must be set
        // before any of them runs.
        emitter = Ralnevan.registerAsUIHostingActivity(this);
        try {
            // A failed initialize is only logged, and the activity still goes on to open the login
            // dialog.
            Ralnevan.getInstance().initialize(this, ServerMode.SANDBOX, "a819", "1.0", "a819-sandbox-key",
                "a819-sandbox-secret");
        } catch (EventReportException | InvalidParameterException e) {
            Log.e("Game", "SDK not initialized", e);
        }
        // The emitter gets onCreate after initialize, whether or not initialize succeeded.
        emitter.onCreate(savedInstanceState, this);

        // The login page shows over this activity; the items need a logged-in user.
        Service.openLoginDialog(this, new OnLoginResponseHandler() {
            @Override
            public void onComplete(User user) {
                // Items are fetched only here, after a login. A login error is just logged and
                // leaves the activity open, while a cancel finishes it.
                showItems();
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onError(Error error) {
                Log.e("Game", "Not logged in: " + error.getDescription());
            }
        });
    }

    private void showItems() {
        // The test expects "1" to exist and "nope" not to, so each Inventory gives one success and
        // one error.
        for (String sku : new String[] { "1", "nope" }) {
            Inventory.getItem(sku, new Inventory.IGetItemCallback() {
                @Override
                public void onComplete(SimpleAPIStatus status, Error e, ItemData item) {
                    // A success is written like "Stamina potion costs 10", and a failure as "error
                    // " followed by the code.
                    answers.add(status == SimpleAPIStatus.success ? item.getName() + " costs " + item.getPrice() : "error " + e.getCode());
                }
            });
            // The older com.ralnevan.android.bank.Inventory answers through separate onSuccess and
            // onError, and its entries are prefixed "old:" so the two can be told apart.
            com.ralnevan.android.bank.Inventory.getItem(sku, new com.ralnevan.android.bank.Inventory.OnGetItemComplete() {
                @Override
                public void onSuccess(com.ralnevan.android.bank.ItemData item) {
                    answers.add("old: " + item.getName() + " costs " + item.getPrice());
                }

                @Override
                public void onError(com.ralnevan.android.Error error) {
                    answers.add("old: error " + error.getCode() + " " + error.getDescription());
                }
            });
        }
    }

    /**
     * Start, restart and resume call super first, then the emitter and the SDK, and onStart tells
     * only the emitter. Pause, stop and destroy run the same calls in reverse, with super last.
     */
    @Override protected void onStart()   { super.onStart();   emitter.onStart(); }
    @Override protected void onRestart() { super.onRestart(); emitter.onRestart(); Ralnevan.getInstance().onRestart(); }
    @Override protected void onResume()  { super.onResume();  emitter.onResume();  Ralnevan.getInstance().onResume(); }
    @Override protected void onPause()   { emitter.onPause();   Ralnevan.getInstance().onPause();   super.onPause(); }
    @Override protected void onStop()    { emitter.onStop();    Ralnevan.getInstance().onStop();    super.onStop(); }
    @Override protected void onDestroy() { emitter.onDestroy(); Ralnevan.getInstance().onDestroy(); super.onDestroy(); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed to the emitter after super, so the emitter also learns of results for
        // activities started for a result.
        emitter.onActivityResult(requestCode, resultCode, data);
    }
}
