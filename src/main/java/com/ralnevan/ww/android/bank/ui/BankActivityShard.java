package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.BankAnalytics;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.CreditInventory;
import com.ralnevan.global.android.bank.CreditPurchaseCoordinator;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.bank.ICreditInventory;
import com.ralnevan.global.android.bank.ICreditPurchaseCoordinator;
import com.ralnevan.global.android.bank.iab.IMarketBillingServiceFactory;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;
import com.ralnevan.ww.android.util.Toaster;

import java.util.ArrayList;

/**
 * Hosts the bank inside a transparent dialog over the parent activity, not as an activity of its
 * own. Collaborators come from intent extras when present and otherwise get defaults on each
 * onCreate. Dismissing the dialog tears them down through DismissListener.
 */
public final class BankActivityShard extends ActivityLifeCycleListener {

    /**
     * A {@link Callback} is called when the bank dialog closed. An application can provide
     * this callback to the bank dialog via the {@link BankActivityShard} constructor to receive
     * notifications about closing the bank dialog.
     */
    public interface Callback {
        /**
         * Is called when the bank dialog was closed.
         */
        void onFinished();
    }

    // The dialog window
    Dialog dialog;


    // The listener accepting the closing of the bank dialog
    Callback callback;

    // The intent
    private Intent intent;

    // The parent activity representing the underlying physical window
    Activity activity;

    // The bank credit inventory
    private ICreditInventory inventory;

    // The currently available bank items
    ArrayList<BankCreditItem> items;

    // The basic error message, if an error occured.
    String errorMessage = "";

    // The purchase coordinator
    ICreditPurchaseCoordinator purchaseCoordinator;

    // The analytics manager
    IBankAnalyticsManager analytics;

    // The number of columns of the item grid
    private int columns;

    // The progress dialog for waiting on the list to be populated.
    private ProgressDialog progressDialog;

    /**
     * Creates the shard for the {@link com.ralnevan.ww.android.bank.ui.BankActivityShard} using the parent activity as
     * parameter.
     * 
     * @param activity
     *            the parent activity
     * @param intent
     *            the calling intent. The following additional values may be set:<br>
     *            - "factory": {@link IMarketBillingServiceFactory}<br>
     *            - "analytics": {@link IBankAnalyticsManager}<br>
     *            - "inventory": {@link ICreditInventory}<br>
     *            - "creditPurchaseCoordinator": {@link ICreditPurchaseCoordinator}
     * @param callback
     *            the callback
     */
    public BankActivityShard(Activity activity, Intent intent, Callback callback) {
        // Only stores the arguments; nothing is read from the intent until onCreate.
        this.intent = intent;
        this.callback = callback;
        this.activity = activity;
    }

    // helper method for providing the getString method
    String getString(int resId) {
        return activity.getString(resId);
    }

    // helper method for providing the findViewById method
    private View findView(int id) {
        // Works only once onCreate has assigned the dialog field; before that the lookup throws a
        // NullPointerException.
        return dialog.findViewById(id);
    }

    /**
     * This method recreates the bank dialog on the UI thread, e.g. when the configuration is
     * changed.
     */
    public final void recreate() {
        // Posts instead of running directly, so this may be called from any thread. The finishing
        // check happens when the runnable runs, not when it is posted.
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // We might not be able to recreate while finishing
                if (activity.isFinishing()) {
                    return;
                }

                // A dialog still showing closes without a result, and what it started is released
                if (dialog != null && dialog.isShowing()) {
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                    analytics.stop();
                    purchaseCoordinator.unbindFromBillingService();
                    hideProgress();
                }

                // create the bank dialog
                BankActivityShard.this.onCreate(null, activity);
            }
        });
    }

    /**
     * This method creates the bank dialog. It must be called on the UI thread
     */
    @Override
    public final void onCreate(Bundle savedInstanceState, final Activity anActivity) {
        super.onCreate(savedInstanceState, anActivity);

        // create and prepare the dialog
        final Dialog dialog = new Dialog(activity,
                Ralnevan.__private.getStyleId("Theme.Transparent"));
        dialog.setOwnerActivity(activity);
        dialog.setCanceledOnTouchOutside(true);

        // Every dismissal goes through this listener: touch outside, back, or the success alert's
        // button. It stops analytics, unbinds billing and notifies the callback.
        DialogInterface.OnDismissListener listener = new DismissListener(this);

        dialog.setOnDismissListener(listener);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(Ralnevan.__private.getLayoutId("ralnevan_bank"));
        // Assign before any findView call below, since findView reads this field rather than the
        // local.
        this.dialog = dialog;
        this.dialog.show();

        // prepare HTMLized top bar text
        TextView topBarTextView = (TextView) findView(Ralnevan.__private.getViewId("topBarText"));
        // The cast assumes the layout text is a plain String; styled resource text would throw
        // ClassCastException here. Html.fromHtml then renders the markup the string holds.
        topBarTextView.setText(Html.fromHtml((String) topBarTextView.getText()));

        // prepare HTMLized customer support text
        TextView customerSupportTextView =
                (TextView) findView(Ralnevan.__private.getViewId("customerSupportLink"));
        customerSupportTextView.setText(Html.fromHtml((String) customerSupportTextView.getText()));
        View.OnClickListener customerSupportClickListener =
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Uri url = Uri.parse("http://support.example/help");
                        anActivity.startActivity(new Intent(Intent.ACTION_VIEW, url));
                    }

                };
        customerSupportTextView.setOnClickListener(customerSupportClickListener);

        // read parameters from the intent
        this.inventory =
                (ICreditInventory) this.intent.getSerializableExtra("inventory");

        // Each extra must be Serializable and of the named interface type, or the cast throws
        // ClassCastException. An absent extra yields null and is replaced by a default below.
        this.purchaseCoordinator =
                (ICreditPurchaseCoordinator) this.intent
                        .getSerializableExtra("creditPurchaseCoordinator");

        this.analytics =
                (IBankAnalyticsManager) this.intent.getSerializableExtra("analytics");

        IMarketBillingServiceFactory billingFactory =
                (IMarketBillingServiceFactory) this.intent
                        .getSerializableExtra("factory");

        // on missing analytics use the default implementation
        if (this.analytics == null) {
            this.analytics = BankAnalytics.getInstance().create(true, false);
        }

        // start the analytics manager
        this.analytics.start();

        // on missing purchase coordinator use the default implementation
        if (this.purchaseCoordinator == null) {
            Logger.debug("USBankActivityShard",
                    "Intent does not contain ICreditPurchaseCoordinator instance 'creditPurchaseCoordinator' - using the standard CreditPurchaseCoordinator");
            // The default coordinator takes this.analytics, so the analytics fallback above must
            // run first. billingFactory may still be null here.
            this.purchaseCoordinator =
                    new CreditPurchaseCoordinator(anActivity,
                            new com.ralnevan.global.android.bank.GoogleResponseHandler(),
                            this.analytics, billingFactory);
        }

        // on missing inventory use the default implementation
        if (this.inventory == null) {
            Logger.debug("USBankActivityShard",
                    "Intent does not contain IBankCreditInventory instance 'inventory' - using the standard BankCreditInventoryImpl");
            this.inventory = new CreditInventory();
        }

        // bind to the billing service
        if (billingFactory == null) {
            // use the standard billing factory
            purchaseCoordinator.bindToBillingService();
        } else {
            // The coordinator is never null at this point; the branch only picks which bind
            // overload runs.
            purchaseCoordinator.bindToBillingService(billingFactory);
        }

        // update the balance view
        this.refreshBalance();

        // show the progress dialog while getting the inventory
        progressDialog = new ProgressDialog(anActivity);
        // Not cancelable: only hideProgress removes it, called from the item callbacks or from the
        // dismiss listener.
        progressDialog.setTitle(anActivity.getString(Ralnevan.__private.getStringId("getting_items")));
        progressDialog.setMessage(anActivity.getString(Ralnevan.__private.getStringId("please_wait")));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // prepare the inventory items list
        this.inventory.getItems(this.analytics,
                new ICreditPurchaseCoordinator.ItemsCallback() {

                    @Override
                    public void onError(com.ralnevan.global.android.lang.Error error) {
                        hideProgress();

                        // report the error to the user via toast
                        Toaster.makeFromText(
                                anActivity,
                                anActivity
                                        .getString(Ralnevan.__private
                                                .getStringId("bank_get_item_fail"))
                                        + ": " + error.getLocalizedDescription()).show();

                        // Keeps the non-localized description for the in-grid error text.
                        // layoutItems shows that text only while items is null, so items from an
                        // earlier load stay on screen instead.
                        errorMessage = error.getDescription();

                        // report the error to the analytics
                        BankActivityShard.this.analytics.reportIapShowFail("Couldn't get inventory items: "
                                + error.getMessage());
                        BankActivityShard.this.layoutItems();

                    }

                    @Override
                    public void onSuccess(ArrayList<BankCreditItem> resultItems) {
                        hideProgress();
                        items = resultItems;
                        // Cleared so a null result lays out as an empty grid rather than as an old
                        // error.
                        errorMessage = "";
                        BankActivityShard.this.layoutItems();
                    }
                });

        // lay out the item grid, which is still empty while the items are loading
        this.layoutItems();

    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the grid so columns, images and padding match the new orientation.
        this.layoutItems();
    }

    /**
     * Idempotent: nulling the field makes later calls do nothing, such as the dismiss listener's
     * call after an item callback.
     */
    final void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public final void onStop() {
        Logger.info("USBankActivityShard", "onStop");
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        Logger.info("USBankActivityShard", "onDestroy");
        super.onDestroy();
    }

    @Override
    public final void onStart() {
        Logger.info("USBankActivityShard", "onStart");
        super.onStart();
    }

    @Override
    public final void onRestart() {
        Logger.info("USBankActivityShard", "onRestart");
        super.onRestart();
    }

    /**
     * Rebuilds the balance area and item grid from items, errorMessage and the orientation. The
     * work is posted to the view queue, so those fields are read when the runnable runs, not when
     * this is called. The runnable also sets columns, which stays 0 until it first runs.
     */
    private void layoutItems() {

        // We might not be able to layout elements of the activity while finishing.
        if (activity.isFinishing()) {
            return;
        }

        // We must wait until we can determine layout properties
        LinearLayout view = (LinearLayout) findView(Ralnevan.__private.getViewId("moneyItems"));
        view.post(new Runnable() {
            @Override
            public void run() {

                // Layout columns according to the orientation
                WindowManager windowManager =
                        (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Boolean useLandscape =
                        (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

                // Resource name infix: landscape uses the plain names, portrait the "p_" ones,
                // e.g. "bank_p_lotsocoins".
                final String orientationString = (useLandscape) ? "" : "p_";

                Logger.debug("USBankActivityShard", "Device orientation: "
                        + activity.getResources().getConfiguration().orientation);

                // Layout the balance view
                LinearLayout balanceAreaRow = (LinearLayout) findView(Ralnevan.__private
                        .getViewId("balanceArea"));
                LinearLayout balanceAreaRow2 = (LinearLayout) findView(Ralnevan.__private
                        .getViewId("balanceAreaRow2"));

                if (useLandscape) {
                    // horizontal balance view
                    balanceAreaRow.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams lastRowLayout =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                    balanceAreaRow2.setLayoutParams(lastRowLayout);
                    // Three columns, so the six cells form two rows.
                    columns = 3;
                } else {
                    // vertical balance view
                    balanceAreaRow.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams lastRowLayout =
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                    balanceAreaRow2.setLayoutParams(lastRowLayout);
                    // Two columns, so the six cells form three rows.
                    columns = 2;
                }

                // Update the Lot'sO'Coins image to handle orientation differences
                ImageView coinImage =
                        (ImageView) findView(Ralnevan.__private.getViewId("lotsOCoins"));
                coinImage.setImageResource(Ralnevan.__private.getDrawableId("bank_".concat(orientationString)
                        .concat("lotsocoins")));

                LinearLayout layout =
                        (LinearLayout) findView(Ralnevan.__private.getViewId("moneyItems"));

                // Get margins and figure out padding so they'll be consistent across
                // landscape/portrait
                RelativeLayout.LayoutParams lps =
                        (RelativeLayout.LayoutParams) layout.getLayoutParams();

                // Example: height 800 with 20 + 20 margins gives (800 - 40) * 0.125 = 95, so
                // bottom padding is 105. Width 480 with 10 + 10 margins gives 460 * 0.01 = 4.6,
                // truncated to 4 on each side.
                int padding_vert = (int) ((display.getHeight() - lps.topMargin - lps.bottomMargin) * .125);
                int padding_horiz = (int) ((display.getWidth() - lps.leftMargin - lps.rightMargin) * .01);

                // Top padding is a fixed 20 in landscape and 40 in portrait, whatever the display
                // size.
                layout.setPadding(padding_horiz, (useLandscape) ? 20 : 40, padding_horiz,
                        padding_vert + 10);

                // Every run rebuilds from scratch, so repeated layouts after item load or
                // configuration change never stack rows.
                layout.removeAllViews();
                // With no items yet, an empty errorMessage means loading is still in progress and
                // the grid stays empty. A non-empty one shows the error text instead.
                if (items == null) {
                    if (errorMessage != null && errorMessage.compareTo("") != 0) {
                        TextView errorText = new TextView(activity);
                        errorText.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.FILL_PARENT));
                        errorText.setGravity(Gravity.CENTER);
                        errorText.setText("Error: " + errorMessage);
                        errorText.setPadding(7, 7, 7, 7);
                        layout.addView(errorText);
                    }
                } else {
                    Logger.debug(
                            "USBankActivityShard",
                            "Laying out bank grid with " + items.size() + " items");

                    // Layout our grid of money buttons.
                    for (int i = 0; i < 6 / columns; i++) {
                        Logger.debug("USBankActivityShard", "Creating row: " + i);

                        LinearLayout innerLayout = new LinearLayout(activity);
                        innerLayout.setOrientation(LinearLayout.HORIZONTAL);
                        innerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.FILL_PARENT, 1f));

                        // Now fill each row, based on the number of columns
                        for (int j = 0; j < columns; j++) {
                            // Row-major index: with 3 columns, row 1 column 2 is 2 + 1 * 3 = 5.
                            int itemNum = j + (i * columns);

                            // Blank cells use the same 0.5 weight, so buttons in a short row keep
                            // the width they have in a full row.
                            if (itemNum < items.size()) {
                                // Fill a full cell
                                Logger.debug("USBankActivityShard", "Adding item at index " + itemNum
                                        + "!");

                                BankButtonView bankButton = new BankButtonView(activity);

                                // fill the item price
                                bankButton.priceLabel.setText(items.get(itemNum).getPrice());
                                // fill the item value
                                bankButton.valueLabel.setText(items.get(itemNum).getValue());

                                // Map the bank location to the appropriate button image
                                final String imageId = "bank_".concat((columns == 2 ? "p_" : ""))
                                        .concat("moneybtn_").concat(String.valueOf(itemNum + 1));
                                // Button images are numbered from 1 by grid position, not by item:
                                // index 4 in portrait gives "bank_p_moneybtn_5".
                                RelativeLayout layout2 =
                                        (RelativeLayout) bankButton
                                                .findViewById(Ralnevan.__private
                                                        .getViewId("bankButton"));
                                layout2.setBackgroundResource(Ralnevan.__private.getDrawableId(imageId));

                                // Set padding for the cell
                                LinearLayout.LayoutParams itemLayout =
                                        new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.FILL_PARENT,
                                                LinearLayout.LayoutParams.FILL_PARENT, 0.5f);
                                itemLayout.setMargins(7, 7, 7, 7);
                                bankButton.setLayoutParams(itemLayout);

                                Logger.debug("USBankActivityShard", "Item details: Price: "
                                        + items.get(itemNum).getPrice() + " Value: "
                                        + items.get(itemNum).getValue() + " Image: " + imageId);

                                bankButton.setLayoutParams(new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.FILL_PARENT,
                                        LinearLayout.LayoutParams.FILL_PARENT, 0.5f));
                                bankButton.setPadding(7, 7, 7, 7);

                                final BankCreditItem itemPurchase = items.get(itemNum);

                                // Each button gets its own listener holding its item, so a click
                                // purchases the item shown in that cell.
                                bankButton.setOnClickListener(new PurchaseClickListener(
                                            BankActivityShard.this, itemPurchase, activity));

                                innerLayout.addView(bankButton);

                            } else {
                                // Fill it with an empty layout of the correct size.
                                LinearLayout bankButton = new LinearLayout(activity);
                                LinearLayout.LayoutParams itemLayout =
                                        new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.FILL_PARENT,
                                                LinearLayout.LayoutParams.FILL_PARENT, 0.5f);

                                bankButton.setLayoutParams(itemLayout);

                                innerLayout.addView(bankButton);

                            }
                        }

                        Logger.debug(
                                "USBankActivityShard",
                                "Row done: children: " + innerLayout.getChildCount() + " orientation: "
                                        + innerLayout.getOrientation());
                        innerLayout.requestLayout();
                        layout.addView(innerLayout);
                    }
                }

            }
        });
    }

    /**
     * Asynchronous; the label changes when the callback arrives and shows "-" on failure. The
     * callbacks use findView, so the dialog must exist. Called on create and after each successful
     * purchase.
     */
    final void refreshBalance() {
        Balance.getBalance(this.analytics, new Balance.BalanceCallback() {
            @Override
            public void onError(com.ralnevan.global.android.lang.Error e) {
                Logger.debug("USBankActivityShard", "GetBalance error: " + e.toString());
                ((TextView) findView(Ralnevan.__private.getViewId("balanceAmtLabel"))).setText("-");
            }

            @Override
            public void onSuccess(int lotsOCoinsBalance, String username, String userImageURI) {
                Logger.debug("USBankActivityShard", "GetBalance success");
                ((TextView) findView(Ralnevan.__private.getViewId("balanceAmtLabel")))
                        .setText(String.valueOf(lotsOCoinsBalance));
            }
        });
    }

    /**
     * Broadcast a result to local broadcast listeners with the specified type indicating the
     * completion type.
     * 
     * @param type
     *            the result type
     */
    public static void broadcastResult(USFriendPickerActivity.ResultType type) {
        // Receivers must register for the action "USBankActivity.Result" and read the "resultType"
        // extra. Local broadcasts stay within this app's process.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                .getInstance(Ralnevan.__private.getContext());
        Intent intent = new Intent("USBankActivity.Result");
        intent.putExtra("resultType", type);
        localBroadcastManager.sendBroadcast(intent);
    }

}
