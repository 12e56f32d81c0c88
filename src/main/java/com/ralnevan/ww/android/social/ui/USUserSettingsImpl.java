/*
 * Validates the entered email and optional new password, then either reports the first failure to
 * the response handler or passes the values to saveSettings. onLoad only fills the form.
 */
package com.ralnevan.ww.android.social.ui;

import com.ralnevan.ww.android.social.ui.USUserSettingsContentFactory.IUSUserSettingsActivity;
import com.ralnevan.ww.android.social.ui.USUserSettingsContentFactory.SaveError;
import com.ralnevan.ww.android.social.ui.USUserSettingsContentFactory.SaveResponseHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class USUserSettingsImpl implements IUSUserSettingsActivity
{
	private static final long serialVersionUID = 1L;

	/**
	 * All arguments must be non-null. Checks stop at the first failure, in this order: email,
	 * password confirmation, length, whitespace. The password checks run only if either password
	 * field is non-empty. An empty email fails the pattern, so clearing the field reports
	 * INVALID_EMAIL.
	 */
	protected SaveError validateInput (String emailAddress, String newPassword, String confirmPassword)
    {
	    SaveError result = SaveError.NONE;
	    
	    // Validate email
	    boolean validEmail = true;
	    // CASE_INSENSITIVE lets upper-case letters match the a-z classes, and matches() requires
	    // the whole string to fit the pattern.
	    Pattern pattern = Pattern.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$", Pattern.CASE_INSENSITIVE);
	    Matcher m = pattern.matcher(emailAddress);
	    validEmail = m.matches();
	    if(validEmail == false)
 	    {
	        result = SaveError.INVALID_EMAIL;
 	    }
 	    
 	    // Validate password
	    if(result == SaveError.NONE && (newPassword.length() > 0 || confirmPassword.length() > 0))
	    {
	        boolean validPassword = true;
		    // Validate password confirmation
		    if(!newPassword.equals(confirmPassword))
	 	    {
		        result = SaveError.INVALID_PASSWORD_CONFIRMATION;
		        validPassword = false;
	 	    }
		    
			// Validate password length
		    if(validPassword)
		    {
			    int length = newPassword.length();
			    // Length must be 4 to 25 inclusive: "abc" fails with INVALID_PASSWORD_LENGTH,
			    // while "abcd" passes.
			    if(length < 4 || length > 25)
		 	    {
				    result = SaveError.INVALID_PASSWORD_LENGTH;
				    validPassword = false;
		 	    }
		    }
 	    
	    	// Validate password content
		    if(validPassword)
		    {
			    // Any whitespace anywhere, as in "ab cd", makes the content invalid.
			    if(newPassword.matches(".*\\s.*"))
			    {
			    	result = SaveError.INVALID_PASSWORD_CONTENT;
			    	validPassword = false;
			    }
		    }
	    }

	    return result;
    }
	
    public void onSave(USUserSettingsContentFactory settingsView, String emailAddress, String newPassword, String confirmPassword, 
            boolean gameNewsAndUpdatesFlag, SaveResponseHandler responseHandler)
    {
		SaveError result = validateInput(emailAddress, newPassword, confirmPassword);
 	    if(result != SaveError.NONE)
 	    {
 	    	// Validation failures are reported with a null Error object.
 	    	responseHandler.onSaveError(result, null);
 	    }
 	    else
 	    {
 	    	settingsView.saveSettings(emailAddress, newPassword, gameNewsAndUpdatesFlag, responseHandler);
 	    }
    }

    public void onLoad(USUserSettingsContentFactory settingsView)
    {
    	settingsView.populateFields();
    }
}
