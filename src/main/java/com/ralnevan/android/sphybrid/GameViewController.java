/*
 * Owns the game screen: one absolute-layout frame holding the web view, and when AppConfig enables
 * the footer, also the menu and settings panels and the header and footer strips, with a progress
 * overlay, and a debug button when the server type is SANDBOX. The constructor builds these views
 * and posts layoutWidgets so sizing runs on a later pass of the frame's message queue. Layout
 * works in portrait terms from the display size and the visible window frame. Callers then use
 * show, the footer and progress toggles and the URL loaders, and must call onDestroy last.
 */
package com.ralnevan.android.sphybrid;

import android.graphics.Rect;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.widget.Button;

import com.ralnevan.android.d2.AgreementController;
import com.ralnevan.android.d2.AudioController;
import com.ralnevan.android.d2.D2CommandController;
import com.ralnevan.android.d2.DebugController;
import com.ralnevan.android.d2.MovieController;
import com.ralnevan.android.d2.c2dm.C2DMController;
import com.ralnevan.android.d2.view.GameMenuView;
import com.ralnevan.android.d2.view.ProgressView;
import com.ralnevan.android.d2.view.SettingView;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.ww.a819.d2_android.R;

public class GameViewController {

    private static String TAG = "DashboardViewController";

    private final WebGameFrameworkActivity activity;
    private final AudioController audioController;
    private final DebugController debugController;
    private final MovieController movieController;
    private final D2CommandController commandController;
    private final AgreementController agreementController;
    private final C2DMController c2dmController;
    /**
     * Root view that the activity shows through show(); every overlay is a child of it, and child
     * order decides which views draw on top.
     */
    private final WGFAbsoluteLayout frameView;
    private WGFWebView webView;
    private final WGFWebViewClient webViewClient;
    private GameMenuView menuView;
    private SettingView settingView;
    private GameHeaderView headerView;
    private GameFooterView footerView;
    private final ProgressView progressView;

    /**
     * Loaded once and played only the first time the footer is attached in showFooterView.
     */
    private final Animation footerAnimation;

    private BalanceButton balanceButton;

    public GameViewController(final WebGameFrameworkActivity activity) {
        this.activity = activity;
        this.audioController = new AudioController(this.activity);
        this.debugController = new DebugController(this.activity);
        this.movieController = new MovieController(this.activity);
        this.commandController = new D2CommandController(this.activity);
        this.agreementController = new AgreementController(activity);
        this.c2dmController = new C2DMController(activity);
        this.frameView = new WGFAbsoluteLayout(this.activity);

        this.webView = new WGFWebView(activity);
        this.webView.setWebChromeClient(new WebChromeClient());
        this.webViewClient = createWebViewClient();
        this.webView.setWebViewClient(this.webViewClient);
        this.webView.setBackgroundColor(0xFF000000);
        // Cookies are turned on for the whole process before any page loads; expired ones are
        // dropped and periodic sync starts. CookieSyncManager.getInstance requires
        // CookieSyncManager.createInstance to have been called first.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();
        CookieSyncManager.getInstance().startSync();
        this.frameView.addView(this.webView);

        // Menu and settings start GONE and are added right after the web view. Header and footer
        // are built here but attached only in showFooterView. When the flag is off, all four stay
        // null.
        if(AppConfig.isFooterVisible()) {
            menuView = new GameMenuView(activity, this);
            menuView.setVisibility(View.GONE);
            this.frameView.addView(menuView);

            settingView = new SettingView(activity, this);
            settingView.setVisibility(View.GONE);
            this.frameView.addView(settingView);

            this.headerView =  createHeaderView();
            this.headerView.setVisibility(View.GONE);

            this.footerView = createFooterView();
            this.footerView.setVisibility(View.GONE);
        }

        // Added after the web view and panels, so the progress overlay draws above them.
        this.progressView = new ProgressView(activity);

        this.frameView.addView(this.progressView);

        if (AppConfig.getServerType() == ServerMode.SANDBOX) {
            final Button debugButton = new Button(activity);
            debugButton.setText("Dbg");
            debugButton.setLayoutParams(new WGFAbsoluteLayout.LayoutParams(0, 0, 70, 50));
            this.frameView.addView(debugButton);
            debugButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    debugController.openDebugView(frameView);
                }
            });
        }

        footerAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom);

        // Posting makes layout run on the UI thread after the constructor returns, once the
        // activity has had a chance to attach the frame and report its visible window size.
        this.frameView.post(new Runnable() {
            public void run() {
                layoutWidgets();
            }
        });
    }

    protected WGFWebViewClient createWebViewClient() {
        return new WGFWebViewClient(activity);
    }

    protected GameHeaderView createHeaderView() {
        return new GameHeaderView(activity, this);
    }

    protected GameFooterView createFooterView() {
        return new GameFooterView(activity, this);
    }

    public void layoutWidgets() {

        final Display display = activity.getWindowManager().getDefaultDisplay();
        final int screenWidth;
        final int screenHeight;

        // always lay out in portrait: the longer side is the height
        if (display.getHeight() < display.getWidth()) {
            screenWidth = display.getHeight();
            screenHeight = display.getWidth();
        } else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        Rect mainFrameRect = new Rect();

        final Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(mainFrameRect);

        // The visible frame excludes system decorations. With a 1280 screen height and a visible
        // height of 1230, this gives 50; if the window is not yet attached, the result can be
        // misleading.
        int statusBarHeight = screenHeight - mainFrameRect.height();

        Log.v(TAG, "statusBarHeight " + statusBarHeight);

        // Scale is taken from an 800-pixel design height. For a screen height of 1280, SCALE is
        // 1.6 and the footer is (int)(102 × 1.6) = 163 pixels tall.
        final float SCALE = screenHeight / 800.0f;
        final int webViewWidth = screenWidth;
        final int webViewHeight;
        final int footerHeight;

        if (AppConfig.isFooterVisible()) {
            footerHeight = (int) (102.0 * SCALE);
        } else {
            footerHeight = 0;
        }

        // The web view fills the whole frame height, so the header and footer overlay it instead
        // of shrinking it.
        webViewHeight = screenHeight - statusBarHeight;
        Log.v(TAG, "webViewHeight " + webViewHeight);

        this.frameView.setLayoutFrame(0, 0, webViewWidth, screenHeight - statusBarHeight);
        this.webView.setLayoutParams(
                new WGFAbsoluteLayout.LayoutParams(0, 0, webViewWidth, webViewHeight));

        this.progressView.layoutWidgets();

        if (this.headerView != null) {
            // Header height is a fixed share of width: a 720-pixel width gives (int)(720 ×
            // 0.11875) = 85.
            final int headerHeight = (int) (webViewWidth * 0.11875);

            headerView.setLayoutFrame(0, 0, webViewWidth, headerHeight);
            headerView.layoutSubviews();
        }

        if (this.footerView != null) {
            // Menu and settings get the full screen height. The footer's top is placed so that it
            // ends at the frame's bottom: with 1280, 163 and 50, y = 1067.
            menuView.setLayoutFrame(0, 0, webViewWidth, screenHeight);
            menuView.layoutSubviews();
            settingView.setLayoutFrame(0, 0, webViewWidth, screenHeight);
            settingView.layoutSubviews();
            footerView.setLayoutFrame(0, screenHeight - footerHeight - statusBarHeight, webViewWidth,
                    footerHeight);
            footerView.layoutSubviews();
        }
    }

    public void show() {
        // The frame becomes the content view only when it has no parent and no movie is showing.
        // It is still marked visible in every case, so a later call attaches it once the movie has
        // gone.
        if(this.frameView.getParent() == null && !movieController.isVisible()) {
            activity.setContentView(this.frameView);

        }

        this.frameView.setVisibility(View.VISIBLE);
    }

    /**
     * Both footer methods need the footer flag to have been on when the constructor ran, since
     * header and footer are created only then.
     */
    public void hideFooterView() {
        headerView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
    }

    public void showFooterView() {
        // Each strip is attached the first time it is shown, which puts it above every child added
        // earlier. The slide-in animation plays only on that first attach; later calls just make
        // the strips visible again.
        if(headerView.getParent() == null) {
            this.frameView.addView(this.headerView);
        }
        if(footerView.getParent() == null) {
            this.frameView.addView(this.footerView);
            footerView.startAnimation(footerAnimation);
        }

        headerView.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.VISIBLE);
    }

    public WGFWebView getWebView() {
        return this.webView;
    }

    public GameMenuView getMenuView() {
        return menuView;
    }

    public SettingView getSettingView() {
        return settingView;
    }

    public GameFooterView getFooterView() {
        return footerView;
    }

    public void showProgressView() {
        this.progressView.show();
    }

    public void hideProgressView() {
        this.progressView.hide();
    }

    public boolean isShowProgressView()
    {
        return this.progressView.getVisibility() == View.VISIBLE;
    }

    public GameViewController loadGameTop() {
        loadURL(AppConfig.getGameTopURL());
        return this;
    }

    public GameViewController loadGameTopWithSessionID(final String sessionID) {
        // The session id is added as a new query string, so the base URL must not already carry
        // one: "top" with "abc" gives "top?session_id=abc".
        loadURL(AppConfig.getGameTopURL() + "?session_id=" + sessionID);
        return this;
    }

    public void loadURL(final String url) {
        this.webView.loadUrl(url);
    }

    public void loadURLWithSessionID(final String url, final String sessionID) {
        loadURL(url + "?session_id=" + sessionID);
    }

    public WGFWebViewClient getWebViewClient() {
        return this.webViewClient;
    }

    public WGFAbsoluteLayout getFrameView() {
        return this.frameView;
    }

    public void showBalanceButton(final WGFViewRect viewRect) {
        // The balance button is created once, sized from the first rect; later calls reuse it,
        // showing it and moving it to the new rect's layout params without recreating it.
        if (this.balanceButton == null) {
            final IRalnevanHttpResponseHandler.OnShowBalanceButtonResponseHandler handler = null;
            this.balanceButton = Service.getBalanceButton(this.activity,
                                                          viewRect.width,
                                                          viewRect.height,
                                                          handler);
            this.balanceButton.setLayoutParams(viewRect.getLayoutParams());
            this.frameView.addView(this.balanceButton);
        } else {
            this.balanceButton.setVisibility(View.VISIBLE);
            this.balanceButton.setLayoutParams(viewRect.getLayoutParams());
        }
    }

    public void updateBalanceButton() {
        if (this.balanceButton != null) {
            this.balanceButton.update();
        }
    }

    public void hideBalanceButton() {
        if (this.balanceButton != null) {
            // INVISIBLE keeps the button in the frame, so showBalanceButton can bring it back
            // without rebuilding it.
            this.balanceButton.setVisibility(View.INVISIBLE);
        }
    }

    public void openCommunityUI() {
        Service.showCommunityUI(activity, new Service.IShowCommunityUICallback() {
            @Override
            public void onComplete(final DismissableAPIStatus status, final com.ralnevan.global.android.lang.Error error) {

            }
        });
    }

    public AudioController getAudioController() {
        return audioController;
    }

    public DebugController getDebugController() { return debugController; }

    public MovieController getMovieController() { return movieController; }

    public D2CommandController getCommandController() {
        return commandController;
    }

    public AgreementController getAgreementController() {
        return agreementController;
    }

    public C2DMController getC2DMController() { return c2dmController; }

    /**
     * After this the web view field is null, so loadURL, layoutWidgets and getWebView must not be
     * relied on. Any exception during teardown is logged, and the remaining steps after it are
     * skipped.
     */
    public void onDestroy() {
        try {
            this.webView.stopLoading();
            this.webView.setWebChromeClient(null);
            this.webView.setWebViewClient(null);
            this.webView.destroy();
            this.webView = null;
        } catch (final Exception e) {
            Log.e("GameViewController", "failed in setting progress: " + e.getMessage());
        }
    }

    public boolean isWebviewVisible() {
        // Checks only the root frame: it must be attached to a parent and marked visible. The web
        // view's own visibility is not tested.
        return frameView != null && frameView.getParent() != null && frameView.getVisibility() == View.VISIBLE;
    }
}
