/*
 * Builds a debug menu over a given parent view and wires its buttons to the running game. It shows
 * the app version, plays a test movie through a MovieController, and drives the game's WebView
 * with reload, back, forward and a typed URL. Other buttons call a registration method on the
 * game's C2DM controller and open trial purchase, bank and game-menu screens. openDebugView
 * inflates and attaches the menu, then each set method finds its buttons through the activity and
 * installs click listeners. The navigation handlers detach the menu with closeView before changing
 * what the WebView shows.
 */
package com.ralnevan.android.d2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevan.android.d2.view.GameMenuView;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.command.PurchaseItemCommand;
import com.ralnevan.android.sphybrid.command.ShowBankUICommand;
import com.ralnevan.ww.a819.d2_android.R;

import java.util.HashMap;

public class DebugController
{
    /**
     * Created once per DebugController, so the movie overlay and its player persist across menu
     * openings.
     */
    private final MovieController controller;
    private final WebGameFrameworkActivity activity;
    /**
     * Replaced on every openDebugView call; closeView can only remove the most recently inflated
     * menu.
     */
    private View debugView;
    
    /**
     * Created on the first purchase click and reused for every later one.
     */
    private PurchaseItemCommand purchaseItemCommand;

    public DebugController(final WebGameFrameworkActivity activity)
    {
        this.activity = activity;
        this.controller = new MovieController(activity);
    }

    public void openDebugView(final ViewGroup parentView)
    {
        LayoutInflater inflater = null;
        inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no root, so the menu's root view gets default layout params from
        // parentView when it is added below.
        debugView = inflater.inflate(R.layout.debug_menu, null);

        parentView.addView(this.debugView);

        // This lookup and those in the set methods go through the activity rather than debugView,
        // so they find these widgets only once the inflated menu sits in the activity's view tree.
        final Button closeButton = (Button) this.activity
                .findViewById(R.id.closeButton);

        closeButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                closeView(parentView);
            }
        });

        final TextView v = (TextView) this.activity.findViewById(R.id.versionTextView);
        try
        {
            PackageInfo info = this.activity.getPackageManager().getPackageInfo(
                    this.activity.getPackageName(), PackageManager.GET_META_DATA);
            v.setText("  versionCode:" + info.versionCode + ", versionName:"
                    + info.versionName);
        }
        catch (NameNotFoundException e)
        {
            // If the package lookup fails, the text keeps its layout value and only a stack trace
            // is printed.
            e.printStackTrace();
        }

        setVideoButton(parentView);
        setWebViewButton(parentView);
        setC2DMButton(parentView);
        setOtherTrials(parentView);
    }

    private void closeView(final ViewGroup parentView)
    {
        // Removes the menu only while it is attached, so a second close does nothing.
        if (this.debugView.getParent() != null)
        {
            parentView.removeView(this.debugView);
        }
    }
    
    private void setWebViewButton(final ViewGroup parentView)
    {
        final Button reloadButton = (Button) this.activity
                .findViewById(R.id.reloadButton);

        reloadButton.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // The menu goes first so the reloaded page is visible straight away.
                closeView(parentView);
                DebugController.this.activity.getGameViewController().getWebView().reload();
            }
        });

        final Button backButton = (Button) this.activity
                .findViewById(R.id.backButton);

        backButton.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Only a possible step closes the menu; otherwise a toast explains and the menu
                // stays open for another choice.
                if(DebugController.this.activity.getGameViewController().getWebView().canGoBack())
                {
                    closeView(parentView);
                    DebugController.this.activity.getGameViewController().getWebView().goBack();
                }
                else
                {
                    Toast.makeText(DebugController.this.activity, "You cannot go back", Toast.LENGTH_SHORT).show();
                }
                
            }
        });     
        
        final Button forwardButton = (Button) this.activity
                .findViewById(R.id.forwardButton);

        forwardButton.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                if(DebugController.this.activity.getGameViewController().getWebView().canGoForward())
                {
                    closeView(parentView);
                    DebugController.this.activity.getGameViewController().getWebView().goForward();
                }
                else
                {
                    Toast.makeText(DebugController.this.activity, "You cannot go forward", Toast.LENGTH_SHORT).show();
                }
                
            }
        });  
        
        final EditText editText = (EditText) this.activity
                .findViewById(R.id.urlEditText);
        // Prefilled with the WebView's URL as it is when the menu opens; nothing here updates it
        // afterwards.
        editText.setText(this.activity.getGameViewController().getWebView().getUrl());
        
        final Button goButton = (Button) this.activity
                .findViewById(R.id.goButton);

        goButton.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Read again at click time so the edited text is used; an empty field is still
                // passed to loadUrl.
                final EditText editText = (EditText) DebugController.this.activity.findViewById(R.id.urlEditText);
                
                final String url = editText.getText().toString();
                closeView(parentView);
                DebugController.this.activity.getGameViewController().getWebView().loadUrl(url);
                
            }
        }); 
    }
    
    private void setC2DMButton(final ViewGroup parentView)
    {
        final Button registerButton = (Button) this.activity
                .findViewById(R.id.registButton);

        registerButton.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Unlike the navigation buttons, this leaves the debug menu open.
                DebugController.this.activity.getGameViewController().getC2DMController().register();
            }
        });
    }

    private void setVideoButton(final ViewGroup parentView)
    {
        final Button movie1Button = (Button) this.activity
                .findViewById(R.id.movie1);

        movie1Button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // MovieController turns the name into the asset path movie/level_up.mp4; no close
                // callback is given and the menu is not closed.
                DebugController.this.controller.play("level_up.mp4");
            }
        });
    }
    
    private void setOtherTrials(final ViewGroup parentView)
    {
        final Button purchaseButton = (Button) this.activity
                .findViewById(R.id.purchaseButton);
        purchaseButton.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                if(DebugController.this.purchaseItemCommand == null)
                {
                    DebugController.this.purchaseItemCommand = new PurchaseItemCommand();
                }
                
                // A fresh map on each click requests a quantity of 1 of item 1.
                final HashMap<String,String> params = new HashMap<String, String>();
                
                params.put("qty", "1");
                params.put("item_id", "1");
                
                
                DebugController.this.purchaseItemCommand.execute(DebugController.this.activity, params);
            }
        });
        
        final Button bankUIButton = (Button) this.activity
                .findViewById(R.id.bankUIButton);
        bankUIButton.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // A new command is built on each click and run with no parameters.
                ShowBankUICommand command = new ShowBankUICommand();

                command.execute(DebugController.this.activity, null);
            }
        });
        
        final Button menuButton = (Button) this.activity
                .findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                Display display = DebugController.this.activity.getWindowManager().getDefaultDisplay();
                int W,H;
                // Always measure in portrait orientation
                if (display.getHeight() < display.getWidth())
                {
                    // For an 800x480 landscape display this yields W=480 and H=800.
                    W = display.getHeight();
                    H = display.getWidth();
                }
                else
                {
                    W = display.getWidth();
                    H = display.getHeight();
                }
                
                // Scale factors against a 480x800 portrait design; on a 720x1280 display WS is 1.5
                // and HS is 1.6, so the frame set below is 720 by 1280, the display size again up
                // to float rounding.
                float WS = (float) W / 480f;
                float HS = (float) H / 800f;
                
                // Each click builds and adds another GameMenuView to the game's frame view; it is
                // sized only after being added, then asked to lay out its children.
                GameMenuView view = new GameMenuView(DebugController.this.activity, DebugController.this.activity.getGameViewController());
                DebugController.this.activity.getGameViewController().getFrameView().addView(view);
                
                view.setLayoutFrame(0, 0, (int)(480f * WS), (int)(800f * HS));
                view.layoutSubviews();
            }
        });
    }
    
    public String getRealPath(int resourceID)
    {
        return "android.resource://" + this.activity.getPackageName() + "/"
                + resourceID;
    }
}
