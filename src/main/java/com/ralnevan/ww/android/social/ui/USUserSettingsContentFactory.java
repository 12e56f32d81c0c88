/*
 * Builds the settings tab of a user profile screen. It inflates the form, fills it from the
 * MBUUser passed in the Intent, and saves edits through a pluggable IUSUserSettingsActivity
 * (USUserSettingsImpl by default), which validates the input and calls saveSettings. saveSettings
 * shows a progress dialog and sends a PUT of the changed fields to the users API; it updates the
 * in-memory user only when the server answers with a JSON object. Results go through
 * SessionUpdatingSaveHandler, which stores the user in the session and broadcasts "User_Saved"
 * before handing off to saveResponseHandler. Local broadcasts link the tab to its host:
 * "UserProfileTabChanged" triggers a save or a form reset, edits emit "UserChangedSettings", and a
 * ".Result" broadcast removes both receivers.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.Session;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;
import com.ralnevan.ww.android.util.Toaster;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class USUserSettingsContentFactory implements TabHost.TabContentFactory
{
    private static String LOG_TAG = "USUserSettingsActivity";

    Activity activity = null;
    private Intent intent = null;
    /**
     * Set by createTabContent; findViewById, and so every method that reads or writes form fields,
     * needs it set first.
     */
    private View tabContent = null;

    /**
     * Assigned from the Intent's "user" extra only when that extra is present; saveSettings,
     * populateFields and TabChangedReceiver all read it without a null check.
     */
    MBUUser user;
    Boolean currentUser;
    /**
     * Cleared by TabChangedReceiver while it resets the form, so the text and checkbox listeners
     * fired by those resets do not send "UserChangedSettings".
     */
    boolean broadcastEnabled  = true;

    public interface SaveResponseHandler
    { 
        public void onSaved();
        public void onSaveError(SaveError errorType, Error error);
    }

    public enum SaveError
    {
        NONE,
        ERROR,
        INVALID_EMAIL,
        INVALID_PASSWORD_LENGTH,
        INVALID_PASSWORD_CONTENT,
        INVALID_PASSWORD_CONFIRMATION
    }
    
    /**
     * Serializable so an implementation can travel in the Intent extra "settings_interface".
     * onLoad fills the form; onSave validates and then either reports a SaveError or calls
     * saveSettings.
     */
    public interface IUSUserSettingsActivity extends Serializable
    {
        public void onSave(USUserSettingsContentFactory settingsView, String emailAddress, String newPassword, String confirmPassword, 
                boolean gameNewsAndUpdatesFlag, SaveResponseHandler responseHandler);
        
        public void onLoad(USUserSettingsContentFactory settingsView);
    }

    IUSUserSettingsActivity settingsInterface;
    SaveResponseHandler saveResponseHandler;
    /**
     * Created and registered in createTabContent, and unregistered by the constructor's ".Result"
     * receiver. LocalBroadcastManager.getInstance returns one manager per process, so registering
     * through the application context and unregistering through the activity act on the same
     * manager.
     */
    private BroadcastReceiver userProfileTabChanged;

    USUserSettingsContentFactory(Activity activity, Intent intent)
    {
        this.activity = activity;
        this.intent = intent;
        // One-shot: on the first ".Result" broadcast, the receiver unregisters itself and the
        // tab-change receiver and closes any save progress dialog.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() 
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(USUserSettingsContentFactory.this.activity).unregisterReceiver(this);
                LocalBroadcastManager.getInstance(USUserSettingsContentFactory.this.activity).unregisterReceiver(userProfileTabChanged);
                USUserSettingsContentFactory.this.dismissProgress();
            }
        }, new IntentFilter(USUserProfileTabActivity.getClassName() + ".Result"));
    }

    public final View findViewById(int i)
    {
        return tabContent.findViewById(i);
    }

    private void setupPasswordField(int id)
    {
        EditText passwordField = (EditText) findViewById(id);
        // Forces the default typeface, then masks the input with the password transformation; both
        // password fields go through this so they look alike.
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    public View createTabContent(String tag)
    {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tabContent = inflater.inflate(Ralnevan.__private.getLayoutId("ralnevan_usersettings"), null);

        setupPasswordField(Ralnevan.__private.getViewId("newPassword"));
        setupPasswordField(Ralnevan.__private.getViewId("confirmPassword"));

        TextView customerSupportLink = (TextView)findViewById(Ralnevan.__private.getViewId("customerSupportLink"));
        // Renders the layout's text as HTML; the cast assumes the view's text is a plain String,
        // not styled text.
        customerSupportLink.setText(Html.fromHtml((String) customerSupportLink.getText()));

        customerSupportLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Uri uri = Uri.parse("http://support.example/home");
                USUserSettingsContentFactory.this.activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });

        MBUUser u = intent.getParcelableExtra("user");
        currentUser = intent.getBooleanExtra("currentUser", false);
        // Both callbacks can be supplied by the launcher as Serializable extras. When they are
        // absent, USUserSettingsImpl validates and the anonymous handler below shows toasts.
        settingsInterface = (IUSUserSettingsActivity)intent.getExtras().getSerializable("settings_interface");
        if(settingsInterface == null)
            settingsInterface = new USUserSettingsImpl();
        saveResponseHandler = (SaveResponseHandler)intent.getExtras().getSerializable("save_settings_response_handler");
        if(saveResponseHandler == null)
        {
            saveResponseHandler = new SaveResponseHandler() 
            {
                @Override
                public void onSaved()
                {
                    Logger.info(LOG_TAG, "User settings saved.");
                    Toaster.makeFromText(activity, activity.getString(Ralnevan.__private.getStringId("settings_saved"))).show();
                }
                
                @Override
                public void onSaveError(SaveError errorType, Error error)
                {
                    Logger.error(LOG_TAG, "Error saving user settings: "+error);
                    // NONE falls back to "unknown_error". Validation failures arrive with a null
                    // Error, which this handler logs but never dereferences, since only the ERROR
                    // branch reads it.
                    int errorStringID = Ralnevan.__private.getStringId("unknown_error");
                    if (errorType == SaveError.ERROR)
                    {
                        Toaster.makeFromText(activity, error.getLocalizedDescription()).show();
                    }
                    else
                    {
                        switch (errorType)
                        {
                            case INVALID_EMAIL:
                                errorStringID = Ralnevan.__private.getStringId("email_invalid");
                                break;
                            case INVALID_PASSWORD_LENGTH:
                                errorStringID = Ralnevan.__private.getStringId("password_invalid_1");
                                break;
                            case INVALID_PASSWORD_CONTENT:
                                errorStringID = Ralnevan.__private.getStringId("password_invalid_2");
                                break;
                            case INVALID_PASSWORD_CONFIRMATION:
                                errorStringID = Ralnevan.__private.getStringId("password_confirmation_invalid");
                                break;
                            case ERROR:
                            case NONE:
                                break;
                        }
                        Toaster.makeFromText(activity, activity.getString(errorStringID)).show();
                    }
                }
            };
        }
        
        // Registered whether or not a user extra is present. It is kept in the field so the
        // ".Result" receiver can remove it.
        userProfileTabChanged = new TabChangedReceiver(this, activity);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("UserProfileTabChanged");
        
        Context context = Ralnevan.__private.getApplicationContext();
        // Skips registration if the application context or the manager is unavailable.
        if(context != null)
        {
            LocalBroadcastManager m = LocalBroadcastManager.getInstance(context);
    
            if(m != null)
                m.registerReceiver(userProfileTabChanged, filter);
        }
        
        
        // Without a user the form is returned unwired: no save listener, no onLoad and no change
        // watchers.
        if (u != null)
        {
            new StringBuilder("User Data\n- id: ").append(u.getId()).append("\n- Nick: ").append(u.getNickname()).append("\n- Name: ")
                    .append(u.getDisplayName()).append("\n- Email: ").append(u.getEmail()).append("\n- Game News: ").append(u.isOptedIn() ? "Yes" : "No")
                    .append("\n- current user: ").append(currentUser.booleanValue() ? "Yes" : "No").toString();
            Logger.isDebugEnabled();

            Button saveButton = (Button) findViewById(Ralnevan.__private.getViewId("saveButton"));
            saveButton.setOnClickListener(new SaveButtonListener(this));

            // Must be set before onLoad, because the default onLoad calls populateFields, which
            // reads the user's email and opt-in flag.
            user = u;
            settingsInterface.onLoad(this);

            EditText emailEditor = (EditText) findViewById(Ralnevan.__private.getViewId("emailAddress"));
            EditText passwordEditor = (EditText) findViewById(Ralnevan.__private.getViewId("newPassword"));
            EditText confirmPasswordEditor = (EditText) findViewById(Ralnevan.__private.getViewId("confirmPassword"));
            CheckBox gameNewsCheckbox = (CheckBox) findViewById(Ralnevan.__private.getViewId("gameNewsCheckbox"));
            
            // Watchers are attached after onLoad fills the fields, so populating them does not
            // fire "UserChangedSettings". One watcher instance serves all three text fields.
            SettingsTextWatcher textWatcher = new SettingsTextWatcher(this);

            emailEditor.addTextChangedListener(textWatcher);
            passwordEditor.addTextChangedListener(textWatcher);
            confirmPasswordEditor.addTextChangedListener(textWatcher);
            gameNewsCheckbox.setOnCheckedChangeListener(new GameNewsCheckedListener(this));
        }

        return tabContent;
    }

    private ProgressDialog progressDialog;

    private void dismissProgress()
    {
        // Does not dismiss while the activity is finishing. It always clears the field, so a
        // second call from the ".Result" receiver or another response path does nothing.
        if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing())
        {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    // Reads the entered values and hands them to the settings interface for validation and saving
    void onSave()
    {
        EditText emailEditor = (EditText) findViewById(Ralnevan.__private.getViewId("emailAddress"));
        EditText passwordEditor = (EditText) findViewById(Ralnevan.__private.getViewId("newPassword"));
        EditText confirmPasswordEditor = (EditText) findViewById(Ralnevan.__private.getViewId("confirmPassword"));
        CheckBox gameNewsCheckbox = (CheckBox) findViewById(Ralnevan.__private.getViewId("gameNewsCheckbox"));

        String email = emailEditor.getText().toString();
        String password = passwordEditor.getText().toString();
        String confirmPassword = confirmPasswordEditor.getText().toString();
        boolean gameNews = gameNewsCheckbox.isChecked();
        // Wraps the handler so the session is updated and "User_Saved" is broadcast before
        // saveResponseHandler runs; validation failures pass straight through to
        // saveResponseHandler.
        settingsInterface.onSave(this, email, password, confirmPassword, gameNews, new SessionUpdatingSaveHandler(this));
    }

    void notifySettingsChanged()
    {
        if(broadcastEnabled)
        {
            LocalBroadcastManager.getInstance(Ralnevan.__private.getApplicationContext()).sendBroadcast(new Intent("UserChangedSettings"));
        }
    }

    /**
     * Expects the caller to have validated the input: the new password is sent as both password
     * and password_confirmation. The progress dialog opens before the try, so every outcome below,
     * including the configuration exception, closes it through dismissProgress.
     */
    final void saveSettings(String email, String password, boolean gameNews, final SaveResponseHandler handler)
    {
        // Final copies for use inside the response callback, since the parameters themselves are
        // not final.
        final String _email = email;
        final boolean _gameNews = gameNews;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(Ralnevan.__private.getStringId("please_wait"));
        progressDialog.setMessage(activity.getString(Ralnevan.__private.getStringId("saving")));
        progressDialog.show();
        try
        {
            ApiClient apiClient = Ralnevan.__private.getApiClientFactory().createClient(1);
            // A call inside this try can throw InvalidCredentialsConfigurationException, which the
            // catch below reports as RALNEVAN_NOT_INITIALIZED.
            apiClient.setBaseUrl(UrlBuilder.usersUrl(Ralnevan.__private.getServerUrl(), Ralnevan.getInstance().getAppKey()));
            HttpRequest request = new HttpRequest();
            request.setMethod("PUT");
            request.setPath("/" + user.getId());
            FormParams params = new FormParams();
            final boolean shouldUpdateEmail = (email != null && email.length() > 0 && !email.equals(user.getEmail()));
            if (shouldUpdateEmail)
            {
                params.put("email", email == null ? "" : email);
            }
            params.put("opt_in", String.valueOf(gameNews));
            // An empty password means no password change, so both password fields are left out.
            if (password != null && password.length() > 0)
            {
                params.put("password", password);
                params.put("password_confirmation", password);
            }
            request.setBody(params);
            Logger.debug(LOG_TAG, "Sending request: PUT /" + user.getId());
            apiClient.send(request, new JsonHttpResponseHandler()
            {
                @Override
                public void onUnexpectedObject(JSONObject response)
                {
                    // A JSON object response counts as success. Only then is the local user
                    // updated, and the email only if it was actually sent.
                    if (shouldUpdateEmail)
                    {
                        user.setEmail(_email);
                    }
                    user.setOptedIn(_gameNews);
                    dismissProgress();
                    handler.onSaved();
                }

                @Override
                public void onUnexpectedArray(JSONArray response)
                {
                    dismissProgress();
                    // An array is not the expected shape, so it is reported as
                    // SERVER_UNEXPECTED_RESPONSE and the user is left unchanged.
                    handler.onSaveError(SaveError.ERROR, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
                }

                @Override
                public void onError(Error e, JSONObject response)
                {
                    dismissProgress();
                    handler.onSaveError(SaveError.ERROR, e);
                }

                @Override
                public void onFailure(Throwable e, String response)
                {
                    // Every transport failure is reported as NETWORK_UNAVAILABLE, whatever the
                    // throwable.
                    super.onFailure(e, response);
                    dismissProgress();
                    handler.onSaveError(SaveError.ERROR, new Error(ErrorMap.NETWORK_UNAVAILABLE));
                }
            });
        }
        catch (InvalidCredentialsConfigurationException e)
        {
            e.printStackTrace();
            dismissProgress();
            handler.onSaveError(SaveError.ERROR, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * Fills only the email field and the opt-in checkbox from user; the password fields keep
     * whatever they hold.
     */
    final void populateFields()
    {
        boolean gameNews = user.isOptedIn();
        String email = user.getEmail();

        ((CheckBox) findViewById(Ralnevan.__private.getViewId("gameNewsCheckbox"))).setChecked(gameNews);
        ((EditText) findViewById(Ralnevan.__private.getViewId("emailAddress"))).setText(email);
    }

    static final class TabChangedReceiver extends BroadcastReceiver
    {
        final USUserSettingsContentFactory settingsFactory;
        final Activity hostActivity;

        TabChangedReceiver(USUserSettingsContentFactory settingsFactory, Activity hostActivity)
        {
            super();
            this.settingsFactory = settingsFactory;
            this.hostActivity = hostActivity;
        }

        public void onReceive(Context context, Intent intent)
        {
            String page = intent.getStringExtra("page");

            // Only broadcasts with page "settings" act. save=true submits the form; otherwise
            // edits are discarded by restoring the stored user values and clearing both password
            // fields.
            if("settings".equals(page))
            {
                if(intent.getBooleanExtra("save", false) == true)
                {
                    settingsFactory.onSave();
                }
                else
                {
                    settingsFactory.broadcastEnabled = false;
                    ((EditText)settingsFactory.findViewById(Ralnevan.__private.getViewId("emailAddress"))).setText(settingsFactory.user.getEmail());
                    ((EditText)settingsFactory.findViewById(Ralnevan.__private.getViewId("newPassword"))).setText("");
                    ((EditText)settingsFactory.findViewById(Ralnevan.__private.getViewId("confirmPassword"))).setText("");
                    ((CheckBox)settingsFactory.findViewById(Ralnevan.__private.getViewId("gameNewsCheckbox"))).setChecked(settingsFactory.user.isOptedIn());
                    settingsFactory.broadcastEnabled = true;
                }
            }
        }
    }

    static final class SaveButtonListener
        implements android.view.View.OnClickListener
    {

        final USUserSettingsContentFactory settingsFactory;

        SaveButtonListener(USUserSettingsContentFactory settingsFactory)
        {
            super();
            this.settingsFactory = settingsFactory;
        }

        public void onClick(View v)
        {
            settingsFactory.onSave();
        }
    }

    static final class SettingsTextWatcher
        implements TextWatcher
    {

        final USUserSettingsContentFactory settingsFactory;

        SettingsTextWatcher(USUserSettingsContentFactory settingsFactory)
        {
            super();
            this.settingsFactory = settingsFactory;
        }

        public void afterTextChanged(Editable s)
        {
            // Any edit in any watched field, including clearing it, broadcasts a change unless
            // broadcastEnabled is off.
            settingsFactory.notifySettingsChanged();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
    }

    static final class GameNewsCheckedListener
        implements android.widget.CompoundButton.OnCheckedChangeListener
    {

        final USUserSettingsContentFactory settingsFactory;

        GameNewsCheckedListener(USUserSettingsContentFactory settingsFactory)
        {
            super();
            this.settingsFactory = settingsFactory;
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            settingsFactory.notifySettingsChanged();
        }
    }

    static final class SessionUpdatingSaveHandler
        implements USUserSettingsContentFactory.SaveResponseHandler
    {

        final USUserSettingsContentFactory settingsFactory;

        SessionUpdatingSaveHandler(USUserSettingsContentFactory settingsFactory)
        {
            super();
            this.settingsFactory = settingsFactory;
        }

        /**
         * Runs after the server accepted the save. It updates the session's current user, broadcasts
         * "User_Saved" with the user and page "settings", then forwards to saveResponseHandler. When
         * the session holds another user, only the error is forwarded.
         */
        public void onSaved()
        {
            try
            {
                Ralnevan.__private.getSession().saveUser(settingsFactory.user);
            }
            catch(Session.LoggedInWithADifferentUser ex) {
                settingsFactory.saveResponseHandler.onSaveError(USUserSettingsContentFactory.SaveError.ERROR, new Error(ErrorMap.LOGGED_IN_WITH_A_DIFFERENT_USER));
                return;
            }
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(Ralnevan.__private.getApplicationContext());
            Intent i = new Intent("User_Saved");
            i.putExtra("user", settingsFactory.user);
            i.putExtra("page", "settings");
            manager.sendBroadcast(i);
            settingsFactory.saveResponseHandler.onSaved();
        }

        public void onSaveError(USUserSettingsContentFactory.SaveError errorType, Error error)
        {
            // Errors are forwarded unchanged; the session and broadcast steps happen only on
            // success.
            settingsFactory.saveResponseHandler.onSaveError(errorType, error);
        }
    }
}
