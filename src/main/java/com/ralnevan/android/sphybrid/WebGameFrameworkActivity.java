/*
 * Hosts the web game and drives its start-up and lifecycle. onCreate shows a splash, then either
 * reports an invalid configuration or initializes config and, outside sandbox mode, calls
 * initializeGame. That sets up the SDK singleton, GameViewController and LoginSessionHandler and
 * schedules tryLogin one second later. Login leads to session creation, an agreement check, then
 * the game top page with the session id, and failures end in a fatal dialog. Lifecycle callbacks
 * forward to the SDK, cancel session requests and stop or resume music, while onBackPressed walks
 * web view history with special handling for the top page.
 */
package com.ralnevan.android.sphybrid;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.ads.TrackingReceiver;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.d2.AgreementController;
import com.ralnevan.android.d2.common.GameUtil;
import com.ralnevan.android.sphybrid.command.PurchaseItemCommand;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.a819.d2_android.R;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class WebGameFrameworkActivity extends FragmentActivity
{

    /** Logging tag */
    private static final String TAG = "WebGameFrameworkActivity";
    private Ralnevan ralnevan;
    private boolean isShowLoginDialogPending = false;
    private GameViewController gameViewController;
    private GameSplashScreen gameSplash;
    private LoginSessionHandler loginSessionHandler;
    /**
     * One-shot, non-daemon timer that delays the first login prompt; it is cancelled in onDestroy.
     */
    private Timer timer;
    private TimerTask timerTask;

    private TrackingReceiver mTrackingReceiver = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // A window feature only takes effect before content is added, so this precedes building
        // the splash screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.gameSplash = new GameSplashScreen(this, R.layout.game_splash);
        gameSplash.showProgressView();
        // When the configuration is invalid, nothing else is set up and the controllers and login
        // handler stay null; the null checks in the lifecycle methods cover this case.
        if (!AppConfig.hasAppConfigured(this))
        {
            showInvalidConfigDialog();
        } else
        {
            AppConfig.init(this);
            ScreenUtils.init(this);
            CookieSyncManager.createInstance(this);
            // Initialize ralnevan instance
            if (AppConfig.getServerType() == ServerMode.SANDBOX)
                GameUtil.showServerSelectDialog(this);
            else
                initializeGame();

            // Tracking is configured and its session started in either server mode.
            TrackingReceiver.configure(this);
            startSession();
        }
    }

    public void initializeGame()
    {
        this.ralnevan = Ralnevan.getInstance();
        // The SDK is initialized once per process; initialization exceptions are only logged and
        // set-up continues.
        if (!Ralnevan.isInitialized())
        {
            try
            {
                String packageName = this.getPackageName();
                PackageInfo info = this.getPackageManager().getPackageInfo(packageName,
                        PackageManager.GET_META_DATA);
                this.ralnevan.initialize(this, AppConfig.getServerType(), AppConfig.getAppID(),
                        info.versionName, AppConfig.getConsumerKey(),
                        AppConfig.getConsumerSecret());

            } catch (IEventReporter.EventReportException e)
            {
                e.printStackTrace();
            } catch (InvalidParameterException e)
            {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        this.gameViewController = new GameViewController(this);
        this.loginSessionHandler = new LoginSessionHandler(this);

        // Created on the thread that calls initializeGame, so the timer thread's callback posts
        // tryLogin back to that thread instead of running it on the timer thread.
        final Handler handler = new Handler();
        timer = new Timer(false);
        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        tryLogin();
                    }
                });
            }
        };
        // Runs once, 1000 ms after scheduling.
        timer.schedule(timerTask, 1000);
    }

    /**
     * Opens the SDK login dialog; completion starts session creation, an error shows the fatal
     * dialog, and cancelling finishes the activity.
     */
    public void tryLogin()
    {
        final WebGameFrameworkActivity activity = this;
        Service.openLoginDialog(this, new IRalnevanHttpResponseHandler.OnLoginResponseHandler()
        {

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error)
            {
                activity.onLoginError(new WGFError(error));
            }

            @Override
            public void onComplete(User user)
            {
                activity.onLoginComplete(user.getId());
            }

            @Override
            public void onCancel()
            {
                finish();
            }
        });
    }

    /**
     * On session success this hides the splash progress and checks the agreement: if none is
     * needed the game loads at once, otherwise the agreement view is shown with the path, version
     * and session id. userId is only logged.
     */
    public void onLoginComplete(String userId)
    {
        Log.i(TAG, "onLoginComplete " + userId);
        loginSessionHandler.createSession(new LoginSessionHandler.OnCreateSessionComplete()
        {

            @Override
            public void onSuccess(final String sessionID)
            {
                gameSplash.hideProgressView();
                getGameViewController().getAgreementController().checkAgreement(
                        new AgreementController.OnCheckAgreementComplete()
                        {

                            @Override
                            public void onError(Throwable error)
                            {
                                error.printStackTrace();
                                GameUtil.showFatalDialog(WebGameFrameworkActivity.this);
                            }

                            @Override
                            public void isNotNeeded()
                            {
                                onPassedAgreement(sessionID);
                            }

                            @Override
                            public void isNeeded(String path, String version)
                            {
                                getGameViewController().getAgreementController()
                                        .showAgreementView(path, version, sessionID);
                            }
                        });
            }

            @Override
            public void onError(WGFError err)
            {
                gameSplash.hideProgressView();
                Log.e(TAG, "onLoginError " + err.getDescription());
                onLoginError(err);
            }
        });
    }

    /**
     * Cancels pending purchase transactions and registers for push messages before loading the
     * game top page with the session id.
     */
    private void onPassedAgreement(String sessionId)
    {
        PurchaseItemCommand.cancelAllPendingTransaction();
        getGameViewController().getC2DMController().register();
        getGameViewController().loadGameTopWithSessionID(sessionId).show();
    }

    /**
     * The error is not inspected; every login or session failure ends in the same fatal dialog.
     */
    public void onLoginError(WGFError err)
    {
        GameUtil.showFatalDialog(this);
    }

    public GameViewController getGameViewController()
    {
        return gameViewController;
    }

    public LoginSessionHandler getLoginSessionHandler()
    {
        return loginSessionHandler;
    }

    /**
     * Each part is null-checked because initializeGame may not have run. Cancelling session
     * requests also resets the handler's state, so a pending network-timeout check shows no
     * dialog, and the web view's cache and history are cleared on every pause.
     */
    @Override
    public void onPause()
    {
        Log.i(TAG, "onPause called");
        super.onPause();
        if (this.ralnevan != null)
        {
            this.ralnevan.onPause();
        }
        if (loginSessionHandler != null)
        {
            loginSessionHandler.cancelRequests();
        }
        if (getGameViewController() != null)
        {
            getGameViewController().getWebView().stopLoading();
            getGameViewController().getAudioController().stopMusic();
            getGameViewController().getWebView().clearCache(true);
            getGameViewController().getWebView().clearHistory();
        }
    }

    @Override
    public void onResume()
    {
        Log.i(TAG, "onResume called");
        super.onResume();
        // Removes any notification posted with the app_name resource id as its id.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(R.string.app_name);
        if (this.ralnevan != null)
        {
            this.ralnevan.onResume();
        }
        // Music restarts only when no movie is visible.
        if (getGameViewController() != null)
            if (!getGameViewController().getMovieController().isVisible())
            {
                getGameViewController().getAudioController().replayMusic();
            }
    }

    @Override
    public void onStop()
    {
        Log.i(TAG, "onStop called");
        super.onStop();
        if (this.ralnevan != null)
        {
            this.ralnevan.onStop();
        }
    }

    @Override
    public void onDestroy()
    {
        // The tracking session stops and the login timer is cancelled before super.onDestroy, so a
        // login not yet handed to the handler never fires.
        stopSession();
        if (timer != null)
        {
            timer.cancel();
        }
        super.onDestroy();
        if (this.ralnevan != null)
        {
            this.ralnevan.onDestroy();
        }
        if (getGameViewController() != null)
        {
            getGameViewController().getAudioController().onDestroy();
            getGameViewController().getWebView().clearCache(true);
            getGameViewController().getWebView().clearHistory();
            getGameViewController().getWebView().destroyDrawingCache();
            getGameViewController().onDestroy();
        }
    }

    @Override
    public void onBackPressed()
    {
        if (gameViewController.getWebView().canGoBack())
        {
            WGFWebView wv = gameViewController.getWebView();
            String wvUrlString = wv.getUrl();
            String topPageUrl = AppConfig.getGameTopURL();
            try
            {
                URI wvUri = new URL(wvUrlString).toURI();
                URI baseUri = new URI(wvUri.getScheme(), wvUri.getUserInfo(), wvUri.getHost(),
                        wvUri.getPort(), wvUri.getPath(), null, null);
                if (baseUri.toString().equals(topPageUrl))
                {
                    GameUtil.showFinishDialog(this);
                } else
                {
                    if (gameViewController.isShowProgressView())
                    {
                        wv.stopLoading();
                        gameViewController.hideProgressView();
                    } else if (gameViewController.getMovieController().isVisible())
                    {
                        gameViewController.getMovieController().hide();
                        wv.goBackOrForward(-2);
                    } else
                    {
                        wv.goBack();
                    }
                }
            } catch (MalformedURLException e1)
            {
                // A current URL that cannot be parsed sends the view back to the top page.
                wv.loadUrl(topPageUrl);
            } catch (URISyntaxException e2)
            {
                wv.loadUrl(topPageUrl);
            }
        } else
        {
            if (gameViewController != null && gameViewController.isWebviewVisible())
            {
                GameUtil.showFinishDialog(this);
            }
        }
    }

    /**
     * Non-cancelable, so Exit is the only way out, and it finishes the activity.
     */
    private void showInvalidConfigDialog()
    {
        new AlertDialog.Builder(this)
                .setMessage("App Configuration is invalid. Please check string.xml")
                .setCancelable(false)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        WebGameFrameworkActivity.this.finish();
                    }
                }).show();
    }

    /**
     * The null check makes launch tracking and the tracking session start once, until stopSession
     * clears the receiver.
     */
    protected void startSession()
    {
        if (mTrackingReceiver == null)
        {
            mTrackingReceiver = new TrackingReceiver();
            mTrackingReceiver.sendTrackingOnLaunch(this, getIntent());
            mTrackingReceiver.startSession(this, getIntent());
        }
    }

    protected void stopSession()
    {
        if (mTrackingReceiver != null)
        {
            mTrackingReceiver.stopSession(this);
            mTrackingReceiver = null;
        }
    }
}
