package com.ralnevan.android.sphybrid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.d2.common.GameUtil;
import com.ralnevan.android.sphybrid.command.AgreeCommand;
import com.ralnevan.android.sphybrid.command.Command;
import com.ralnevan.android.sphybrid.command.CommandExecutor;
import com.ralnevan.android.sphybrid.command.CommandExecutorImpl;
import com.ralnevan.android.sphybrid.command.DisagreeCommand;
import com.ralnevan.android.sphybrid.command.HideBalanceButtonCommand;
import com.ralnevan.android.sphybrid.command.MovieCommand;
import com.ralnevan.android.sphybrid.command.OpenFriendPickerCommand;
import com.ralnevan.android.sphybrid.command.PurchaseGachaCommand;
import com.ralnevan.android.sphybrid.command.PurchaseItemCommand;
import com.ralnevan.android.sphybrid.command.RatingCommand;
import com.ralnevan.android.sphybrid.command.ReauthorizeCommand;
import com.ralnevan.android.sphybrid.command.ShowBalanceButtonCommand;
import com.ralnevan.android.sphybrid.command.ShowBankUICommand;
import com.ralnevan.android.sphybrid.command.UnsupportedCommandException;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class WGFWebViewClient extends WebViewClient
{
    private static String TAG = "WGFWebViewClient";
    private final WebGameFrameworkActivity activity;

    /**
     * Protected so subclasses can use or replace the executor; registerCommand fills it in the
     * constructor.
     */
    protected CommandExecutor commandExecutor;

    public WGFWebViewClient(WebGameFrameworkActivity activity)
    {
        this.activity = activity;
        this.commandExecutor = new CommandExecutorImpl(activity);
        registerCommand(commandExecutor);
    }

    /**
     * Maps URL paths to command instances. It runs from the constructor, so an overriding subclass
     * must not rely on its own fields, which are not yet initialized at that point.
     */
    protected void registerCommand(CommandExecutor commandExecutor)
    {
        commandExecutor.register("/reauthorize", new ReauthorizeCommand());
        commandExecutor.register("/purchase_item", new PurchaseItemCommand());
        commandExecutor.register("/purchase_gacha", new PurchaseGachaCommand());
        commandExecutor.register("/show_bank_ui", new ShowBankUICommand());
        commandExecutor.register("/agree", new AgreeCommand());
        commandExecutor.register("/disagree", new DisagreeCommand());
        commandExecutor.register("/show_balance_button", new ShowBalanceButtonCommand());
        commandExecutor.register("/hide_balance_button", new HideBalanceButtonCommand());
        commandExecutor.register("/movie", new MovieCommand());
        commandExecutor.register("/rating", new RatingCommand());
        commandExecutor.register("/open_friend_picker", new OpenFriendPickerCommand());
    }

    protected WebGameFrameworkActivity getActivity()
    {
        return activity;
    }

    /**
     * Returning true keeps the WebView from loading the URL itself; only the inside-host and
     * game-server branches defer to super, whose default lets the WebView load.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        boolean result = true;
        // Checked before any URL test, so once the session is expired every navigation, whatever
        // its URL, is replaced by reauthorizing toward the game top URL.
        if (activity.getLoginSessionHandler().isSessionExpired())
        {
            Command command = commandExecutor.getCommand("/reauthorize");
            Map<String, String> input = new HashMap<String, String>();
            input.put("url", AppConfig.getGameTopURL());
            command.execute(activity, input);
        } else if (url != null && url.startsWith("sphybrid"))
        {
            try
            {
                // An unregistered command path is logged and dropped; the navigation is still
                // consumed.
                commandExecutor.execute(url);
            } catch (UnsupportedCommandException e)
            {
                Log.i(TAG, "Unsupported sphybrid command: " + url);
            }
        } else if (url != null && url.startsWith("d2:///"))
        {
            activity.getGameViewController().getCommandController().execute(Uri.parse(url));
        } else if (url != null && !(url.startsWith("http://")
                && AppConfig.getGameServer().equals(Uri.parse(url).getEncodedAuthority())))
        {
            boolean internalHost = false;
            for (String host : AppConfig.getInsideHosts())
            {
                if (url.startsWith("http://") && host.equals(Uri.parse(url).getEncodedAuthority()))
                {
                    internalHost = true;
                    result = super.shouldOverrideUrlLoading(view, url);
                    break;
                }
            }
            if (!internalHost)
            {
                // Handed to whatever app handles ACTION_VIEW for the URL, such as a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            }

        } else
        {
            result = super.shouldOverrideUrlLoading(view, url);
        }
        return result;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        activity.getGameViewController().hideBalanceButton();
        activity.getGameViewController().showProgressView();
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        activity.getGameViewController().hideProgressView();
        doWithTitle(view.getTitle());
        view.requestFocus();
    }

    private void doWithTitle(String title)
    {
        if (title != null)
        {
            String[] separated = title.split("\\s+");
            for (String cur : separated)
            {
                if (cur.trim().startsWith("d2:///"))
                {
                    activity.getGameViewController().getCommandController()
                            .execute(Uri.parse(cur.trim()));
                }
            }
        }

        if (title == null || !title.contains("bgm"))
            if (!activity.getGameViewController().getMovieController().isVisible())
            {
                activity.getGameViewController().getAudioController().playDefault();
            }

        if (title == null || !title.contains("no_footer"))
        {
            activity.getGameViewController().showFooterView();
        }
    }

    public CommandExecutor getCommandExecutor()
    {
        return commandExecutor;
    }

    /**
     * Replaces the failed page with a bundled error page and shows a network-error toast; on API
     * level 10 or lower the failing URL is appended as the url query parameter.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        String errorUrl = "file:///android_asset/html/received_error.html";
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            errorUrl += "?url=" + failingUrl;
        }
        view.loadUrl(errorUrl);
        GameUtil.showNetworkErrorToast(activity);
    }
}
