package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.util.RequestTarget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses response bodies as JSON and reports every outcome through onError unless a subclass
 * overrides onUnexpectedObject or onUnexpectedArray. Responses without an error flag reach
 * onUnexpectedObject, so subclasses take successful objects there.
 */
public abstract class JsonHttpResponseHandler extends ResponseListener {

    private Object target = null;


    public JsonHttpResponseHandler(Object target) {
        super();
        this.target = target;
    }

    public JsonHttpResponseHandler() {
    }

    /**
     * Called with the body of a successful response, parses it as JSON and dispatches it.
     *
     * @param response data string from the response body
     */
    @Override
    public void onSuccess(final String response) {
        Logger.debug("RalnevanJsonHttpResponseHandler", "onSuccess");
        try {
            // Only JSONObject and JSONArray roots are dispatched; a bare string, number, boolean
            // or JSONObject.NULL root goes to onFailure like an unparsable body.
            Object json = parseJson(response);

            if(json instanceof JSONObject){        	
                if (this.hasError((JSONObject)json)) {
                	// Three error shapes: an "error" code or flag with "error_msg", a nested "Error"
                	// object with "Code" and "Message", or neither, which reports code 0 with the
                	// whole body as the message. A code that is not a number reads as 0. A missing
                	// message throws JSONException and ends in onFailure with the raw body.
                	if(((JSONObject) json).has("error")){                		
	                    int code = ((JSONObject) json).optInt("error");
	                    String message = ((JSONObject) json).getString("error_msg");
	                    onError(new ServerError(code, message), (JSONObject) json);
                	}else if (((JSONObject) json).has("Error")){
                		JSONObject error = ((JSONObject) json).getJSONObject("Error");
                		int code = error.optInt("Code");
                		String message = error.getString("Message");
                		onError(new ServerError(code, message), (JSONObject) json);
                	}else{
                		onError(new ServerError(0, ((JSONObject) json).toString()), (JSONObject) json);
                	}
                } else {
                    onUnexpectedObject((JSONObject) json);
                }
            } else if (json instanceof JSONArray) {
                // We currently don't support responses where the root is an array.
                // Create an object and put the array in it.
                onUnexpectedArray((JSONArray) json);
            } else {
                throw new JSONException("Not an object or array: " + response);
            }

        } catch (JSONException e) {
        	// Unparsable bodies go to onFailure, which reports them as SERVER_ERROR through
        	// onError.
        	Logger.error("RalnevanJsonHttpResponseHandler", "fail to parse the response to JSON Object from the server response: " + response);
        	onFailure(e, response);
        }
    }

    /**
     * Called when a successful response has a JSONArray as its root. Creates a JSONObject with the array as the data
     * and passes it to {@link #onError}.
     *
     * @param response The JSONArray that was retrieved from the server response
     */
    public void onUnexpectedArray(final JSONArray response) {
        Logger.error("RalnevanJsonHttpResponseHandler", "onSuccess - got unexpected array.");
        try {
            // Wraps the array under "array" so onError always receives a JSONObject.
            JSONObject obj = new JSONObject().put("array", response);
            onError(new Error(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")), obj);
        } catch (JSONException e) {
            onError(new Error(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")), new JSONObject());
        }
    }

    /*
     * Override this method to handle responses with a JSONObject as the root as you need.
     *
     * @param response the parsed JSONObject received from the server.
     */
    public void onUnexpectedObject(final JSONObject response) {
        Logger.error("RalnevanJsonHttpResponseHandler", "onSuccess - got unexpected object.");
        onError(new Error(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")), response);
    }

    @Override
    public void onFailure(Throwable error, String content) {
        Logger.warn("RalnevanJsonHttpResponseHandler", "onFailure called with responseBody: " + content, error);
        // A null body means nothing was received and is reported as NETWORK_UNAVAILABLE; any body,
        // parsable or not, is reported as SERVER_ERROR.
        if (content != null) {
            try {
                Object json = parseJson(content);
                // A root that is not an object is replaced by an empty object, so onError never
                // gets null.
                if (json instanceof JSONObject)
                    onError(new Error(ErrorMap.SERVER_ERROR), (JSONObject) json);
                else
                    onError(new Error(ErrorMap.SERVER_ERROR), new JSONObject());
            } catch (JSONException e) {
            	Logger.error("RalnevanJsonHttpResponseHandler", "fail to parse the response to JSON Object from the server response: " + content);
                onError(new Error(ErrorMap.SERVER_ERROR, e), new JSONObject());
            }
        } else {
            onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, error), new JSONObject());
        }
    }

    @Override
    public final void onFinish() {
        if (target instanceof RequestTarget) {
            Object currentTarget = this.target;
        }
    }

    /**
     * Called with errors returned by the server or raised while handling the response.
     *
     * @param e an Error containing the error message and code
     * @param responseData a JSONObject containing the data returned from the server
     */
    public abstract void onError(Error e, JSONObject responseData);

    /**
     * Convenience method for checking to see if a response from the server has returned an error.
     *
     * @param response the parsed response object
     * @return true if there was an error
     */
    private static boolean hasError(JSONObject response) {
        // "success" is checked first and decides alone: {"success":true,"error":true} counts as no
        // error. A numeric "error" such as 500 is an error code.
        try {
            if (response.has("success"))
                return !response.getBoolean("success");
            if (response.has("error"))
            	return response.get("error") instanceof Number || response.getBoolean("error");
            if (response.has("Error"))
            	return true;
            else
                return false;
        } catch (JSONException e) {
            // The "success" or "error" value was not a boolean.
            return false;
        }
    }

    /**
     * @param data string containing JSON
     * @return A type corresponding to the root JSON type, e.g. JSONObject
     * @throws JSONException
     */
    private static Object parseJson(String data) throws JSONException {
        // nextValue returns the type of the root value, which decides dispatch in onSuccess. Empty
        // input throws JSONException.
        JSONTokener parser = new JSONTokener(data);
        return parser.nextValue();
    }
}
