/*
 * Routes batches of JSON messages sent from a web view's script to native SDK calls, and returns
 * each call's outcome to the script as JSON. dispatchMessages parses the payload as an array and
 * joins each message's interface and method names into one key. That key selects a branch, either
 * inline or in a private helper, which reads the positional parameterValues, turns them into Java
 * values or model objects, and calls the matching service. Calls that report back get an anonymous
 * callback. It builds a reply of the form {"parameterValues": [status, error, results...],
 * "callback": id} and passes it to JsTunnelResponder.respond with the originating web view. The
 * ...FromArray and ...ToJson helpers at the end convert data in each direction, and no state is
 * kept between messages.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Inventory;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.common.Appdata;
import com.ralnevan.global.android.social.common.Blacklist;
import com.ralnevan.global.android.social.common.FacebookSession;
import com.ralnevan.global.android.social.common.Leaderboard;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Profanity;
import com.ralnevan.global.android.social.common.RemoteNotification;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.ww.android.social.Reward;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and is declared final, so it is used without instances. Each call to
 * dispatchMessages works on its own local JSON objects, and callbacks capture what they need from
 * that call.
 */
public final class JsTunnel {
	/**
	 * Log tag used for the debug and error lines this class writes, so tunnel diagnostics can be
	 * filtered together in the log.
	 */
	private static final String TAG = "MBJSAPITunnel";

	/**
	 * Entry point for a batch of script messages. The payload must be a JSON array of objects,
	 * each with "interface" and "method" strings plus whatever fields that method reads. Handling
	 * is positional: each branch reads parameterValues by index in a fixed order. The activity is
	 * forwarded to calls that show UI or start flows, and the web view is the target of replies. A
	 * message that fails to parse or has a bad parameter is logged and skipped without a reply,
	 * and the loop moves on to the next message.
	 */
	public static void dispatchMessages(final RalnevanWebView webView,
			final Activity activity, final String payload) {
		// Starts as null so the catch can return before the loop. Nothing after a failed parse
		// touches it.
		JSONArray messages = null;
		try {
			// A payload that is not a JSON array (for example a single object, or empty text)
			// lands in the catch. The whole batch is then dropped, and the script gets no reply
			// for any message in it.
			messages = new JSONArray(payload);
		} catch (JSONException e) {
			Logger.error(TAG, "Tunnel expected an array of messages!");
			return;
		}

		// Messages run in array order. Each branch that fails uses continue, so one malformed
		// message does not stop the others. Any service call started by an earlier message may
		// still be running when later messages are dispatched.
		for (int i = 0; i < messages.length(); i++) {
			JSONObject jsonObj = null;
			// Declared outside the try so the names are still in scope for building the dispatch
			// key and for the "No handler" log at the end of the chain.
			String interfaceName = null, methodName = null;

			// Interface and Method
			try {
				// getJSONObject throws if this element is not an object, and getString throws if
				// either name is absent. Both cases fall into the same catch, so the log line does
				// not say which one failed.
				jsonObj = messages.getJSONObject(i);
				interfaceName = jsonObj.getString("interface");
				methodName = jsonObj.getString("method");
			} catch (final JSONException e) {
				Logger.error(TAG, "Unable to fetch message " + i
						+ ", or it has no interface or method!");
				continue;
			}
			
			// Builds the dispatch key. For example, interface "Auth" and method "authorizeToken"
			// become "Auth_authorizeToken". The interface name comes first, so two interfaces can
			// share a method name without clashing.
			final String fullMethodName = interfaceName + "_" + methodName;

			// Script console forwarding. No callback id is read and no reply is sent. A message
			// without a "message" string is skipped.
			if ("Logger_log".equals(fullMethodName)) {
				String message = null;
				boolean error = false;

				// Message
				try {
					message = jsonObj.getString("message");
				} catch (final JSONException e) {
					Logger.error(TAG, "Failed to get message.");
					continue;
				}

				// error, optional
				try {
					// When "error" is absent or not readable as a boolean, the exception is
					// swallowed and error stays false, so the line is forwarded as a normal
					// console message rather than an error.
					error = jsonObj.getBoolean("error");
				} catch (final JSONException e) {
					// Ignored as the parameter is optional
				}
				// The web view decides how to surface the text. The tunnel only passes along the
				// text and the error flag.
				webView.onConsoleMessage(message, error);
			} else if ("Analytics_reportEvent".equals(fullMethodName)) {
				// Fire-and-forget branch: it reads no "functions" field and sends no reply, so the
				// script cannot learn whether reporting succeeded.
				Logger.debug(TAG, "Analytics_reportEvent");
				JSONArray parameterValues = null;

				try {
					// The field is read as text and then parsed again into an array. A parse
					// failure skips this message.
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// event
				final String event;
				try {
					// Only index 0 is used. Extra entries in parameterValues are ignored, and an
					// empty array makes getString throw, which skips the message.
					event = parameterValues.getString(0);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter event from incoming message: "
									+ e.getMessage());
					continue;
				}

				// Passes the event name straight through with no validation or callback.
				Ralnevan.__private.reportEvent(event);
			} else if ("Appdata_deleteEntriesForKeys"
					.equals(fullMethodName)) {
				// First branch with a reply. It follows the shape shared by most branches below:
				// parse "functions" to locate the callback id, parse parameterValues, read each
				// parameter by index, call the service, then answer from the service's completion
				// callback. Any failure before the service call ends the message with no reply.
				Logger.debug(TAG, "Appdata_deleteEntriesForKeys");
				JSONArray functions;

				try {
					// "functions" is read as text and re-parsed as an array. Its first entry is
					// not a function; it is the position in parameterValues that holds the
					// script's callback id.
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				// Missing or non-numeric entries give -1. Example: functions [1] with
				// parameterValues [["a","b"], "cb7"] gives callback 1, so the reply carries "cb7".
				// With functions [], callback is -1, and callbackToJson falls back to "-1".
				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					// parameterValues holds both the real arguments and the callback id slot, so
					// the arguments below are read at fixed indices that must not overlap the
					// callback's position.
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// theKeys
				final List<String> theKeys;
				try {
					// Index 0 must be a JSON array. Each element is read with getString. A
					// non-array value throws here, and the whole delete is skipped.
					theKeys = getStringListParam(parameterValues, 0);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter theKeys from incoming message: "
									+ e.getMessage());
					continue;
				}

				// The callback captures webView, parameterValues and callback from this iteration,
				// so a reply that arrives later still goes to the right web view with the right
				// id, even after the loop has moved on.
				Appdata.deleteEntries(theKeys, new Appdata.IDeleteEntriesCallback() {

					@Override
					public void onComplete(
							SimpleAPIStatus simpleStatus,
							com.ralnevan.global.android.lang.Error error) {
						// Builds the reply by string concatenation. When statusToJson or
						// errorToJson returns null, Java prints the word null, which is also a
						// JSON null. Example: status ordinal 0, no error, id "c1" gives
						// {"parameterValues": [0, null],"callback": "c1"}.
						JsTunnelResponder
								.respond(webView,
										"{"
												+ "\"parameterValues\": "
												+ "["
												+ statusToJson(simpleStatus)
												+ ", "
												+ errorToJson(error)
												+ "]"
												+ ",\"callback\": "
												+ callbackToJson(parameterValues, callback)
												+ "}");
					}

				});
			} else if ("Appdata_getEntriesForKeys"
					.equals(fullMethodName)) {
				// Same shape as the delete branch, but the reply gains a third value holding the
				// fetched entries.
				Logger.debug(TAG, "Appdata_getEntriesForKeys");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// theKeys
				final List<String> theKeys;
				try {
					// Keys come in as a JSON array of strings at index 0. An empty array yields an
					// empty list, which is passed on unchanged.
					theKeys = getStringListParam(parameterValues, 0);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter theKeys from incoming message: "
									+ e.getMessage());
					continue;
				}

				// Uses the internal Appdata API. The callback gives the status, the error, and a
				// map of entries for the requested keys.
				Appdata.__private.getEntries(theKeys,
						new Appdata.__private.IGetEntriesCallback() {

							@Override
							public void onComplete(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error,
									Map<String, String> entries) {
								// The entries map becomes a JSON object through the JSONObject map
								// constructor. A null map prints as null, so the script sees null
								// rather than {}.
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ ", "
														+ (entries == null ? null
																: new JSONObject(entries).toString())
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
			} else if ("Appdata_updateEntries".equals(fullMethodName)) {
				// Reads two parallel string lists: keys at index 0 and values at index 1, paired
				// by position. Either list failing to parse skips the update.
				Logger.debug(TAG, "Appdata_updateEntries");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// theKeys
				final List<String> theKeys;
				try {
					theKeys = getStringListParam(parameterValues, 0);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter theKeys from incoming message: "
									+ e.getMessage());
					continue;
				}

				// theValues
				final List<String> theValues;
				try {
					// Read separately from the keys so a malformed values array produces its own
					// log line naming theValues.
					theValues = getStringListParam(parameterValues, 1);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter theValues from incoming message: "
									+ e.getMessage());
					continue;
				}

				// The completion callback returns an entries map, which is echoed back to the
				// script as the third reply value.
				Appdata.__private.updateEntries(theKeys, theValues,
						new Appdata.__private.IUpdateEntriesCallback() {

							@Override
							public void onComplete(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error,
									Map<String, String> entries) {
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ ", "
														+ (entries == null ? null
																: new JSONObject(entries).toString())
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
			} else if ("Auth_authorizeToken".equals(fullMethodName)) {
				// Token exchange: one string in at index 0. The reply adds the access token the
				// service returns.
				Logger.debug(TAG, "Auth_authorizeToken");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// token
				final String token;
				try {
					// getString on a JSON null element returns the text "null" rather than
					// throwing, so a null token is not rejected here.
					token = parameterValues.getString(0);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter token from incoming message: "
									+ e.getMessage());
					continue;
				}

				Ralnevan.__private.authorizeToken(token,
						new Ralnevan.__private.IAuthorizeTokenCallback() {

							@Override
							public void onResult(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error, String accessToken) {
								// JSONObject.quote escapes and wraps the access token so quotes or
								// backslashes inside it cannot break the hand-built JSON text.
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ ", "
														+ JSONObject.quote(accessToken)
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
			} else if ("Auth_loginWithUsernameAndPassword"
					.equals(fullMethodName)) {
				// Username at index 0 and password at index 1. The error logs below include only
				// the parameter name and the exception message.
				Logger.debug(TAG, "Auth_loginWithUsernameAndPassword");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// theUsername
				final String theUsername;
				try {
					theUsername = parameterValues.getString(0);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter theUsername from incoming message: "
									+ e.getMessage());
					continue;
				}

				// thePassword
				final String thePassword;
				try {
					thePassword = parameterValues.getString(1);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter thePassword from incoming message: "
									+ e.getMessage());
					continue;
				}

				// The reply carries only status and error. No user data is returned in this
				// branch.
				Ralnevan.__private.loginWithUsernameAndPassword(
						theUsername,
						thePassword,
						new Ralnevan.__private.ILoginWithUsernameAndPasswordCallback() {

							@Override
							public void onResult(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error) {
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
			} else if ("Auth_registerUser".equals(fullMethodName)) {
				// Registration takes four positional values: userName, password, emailAddress as
				// strings, then optIn as an int.
				Logger.debug(TAG, "Auth_registerUser");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// userName
				final String userName;
				try {
					userName = parameterValues.getString(0);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter userName from incoming message: "
									+ e.getMessage());
					continue;
				}

				// password
				final String password;
				try {
					password = parameterValues.getString(1);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter password from incoming message: "
									+ e.getMessage());
					continue;
				}

				// emailAddress
				final String emailAddress;
				try {
					emailAddress = parameterValues.getString(2);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter emailAddress from incoming message: "
									+ e.getMessage());
					continue;
				}

				// optIn
				final int optIn;
				try {
					// optIn goes through getInt, so a value that cannot be read as a number skips
					// registration with a log line naming optIn.
					optIn = parameterValues.getInt(3);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter optIn from incoming message: "
									+ e.getMessage());
					continue;
				}

				// Uses the shared ISimpleStatusCallback type, and the reply has just status and
				// error.
				Ralnevan.__private.registerUser(userName, password,
						emailAddress, optIn,
						new Ralnevan.__private.ISimpleStatusCallback() {

							@Override
							public void onResult(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error) {
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
			} else if ("Auth_forgotPasswordForEmail"
					.equals(fullMethodName)) {
				// The script-side name is forgotPasswordForEmail, but it maps to
				// requestPasswordReset. The email is read from index 0.
				Logger.debug(TAG, "Auth_forgotPasswordForEmail");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// email
				final String email;
				try {
					email = parameterValues.getString(0);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter email from incoming message: "
									+ e.getMessage());
					continue;
				}

				Ralnevan.__private
						.requestPasswordReset(
								email,
								new Ralnevan.__private.IForgotPasswordForEmailCallback() {

									@Override
									public void onResult(
											SimpleAPIStatus simpleStatus,
											com.ralnevan.global.android.lang.Error error) {
										JsTunnelResponder
												.respond(webView,
														"{"
																+ "\"parameterValues\": "
																+ "["
																+ statusToJson(simpleStatus)
																+ ", "
																+ errorToJson(error)
																+ "]"
																+ ",\"callback\": "
																+ callbackToJson(parameterValues, callback)
																+ "}");
									}

								});
			} else if ("Auth_loginToRalnevanWithFacebook"
					.equals(fullMethodName)) {
				// Takes no arguments. parameterValues is still parsed because the callback id is
				// looked up inside it; if parsing fails, no login is attempted.
				Logger.debug(TAG, "Auth_loginToRalnevanWithFacebook");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				Ralnevan.__private
						.loginWithFacebook(new Ralnevan.__private.ILoginToRalnevanWithFacebookCallback() {

							@Override
							public void onResult(
									Ralnevan.__private.RalnevanFacebookLoginStatus status,
									com.ralnevan.global.android.lang.Error error, List<String> emailBlacklist, User user) {
								// The status is a RalnevanFacebookLoginStatus, not a
								// SimpleAPIStatus, so its ordinal is written inline with the same
								// null-to-null rule statusToJson uses. The reply has four values:
								// status, error, blacklist strings, user.
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ (status == null ? null : String.valueOf(status.ordinal()))
														+ ", "
														+ errorToJson(error)
														+ ", "
														+ stringsToJson(emailBlacklist)
														+ ", "
														+ userToJson(user)
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
			} else if ("Auth_registerUserWithFacebook"
					.equals(fullMethodName)) {
				// Facebook registration takes a gamer name at index 0 and an int opt-in flag at
				// index 1. The account identity is not passed here.
				Logger.debug(TAG, "Auth_registerUserWithFacebook");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// userName
				final String userName;
				try {
					userName = parameterValues.getString(0);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter userName from incoming message: "
									+ e.getMessage());
					continue;
				}

				// optIn
				final int optIn;
				try {
					optIn = parameterValues.getInt(1);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter optIn from incoming message: "
									+ e.getMessage());
					continue;
				}

				Ralnevan.__private
						.registerWithFacebook(
								userName,
								optIn,
								new Ralnevan.__private.IRegisterUserWithFacebookCallback() {

									@Override
									public void onResult(
											SimpleAPIStatus simpleStatus,
											com.ralnevan.global.android.lang.Error error, User user) {
										// The third reply value is the created user as JSON, or
										// null when the service gives no user.
										JsTunnelResponder
												.respond(webView,
														"{"
																+ "\"parameterValues\": "
																+ "["
																+ statusToJson(simpleStatus)
																+ ", "
																+ errorToJson(error)
																+ ", "
																+ userToJson(user)
																+ "]"
																+ ",\"callback\": "
																+ callbackToJson(parameterValues, callback)
																+ "}");
									}

								});
			} else if ("Auth_testRemoteGamername"
					.equals(fullMethodName)) {
				// The script name testRemoteGamername maps to checkGamernameAvailable. The reply
				// includes a name list that stringsToJson renders as [] when null or empty.
				Logger.debug(TAG, "Auth_testRemoteGamername");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// userName
				final String userName;
				try {
					userName = parameterValues.getString(0);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter userName from incoming message: "
									+ e.getMessage());
					continue;
				}

				Ralnevan.__private
						.checkGamernameAvailable(
								userName,
								new Ralnevan.__private.ITestRemoteGamernameCallback() {

									@Override
									public void onResult(
											SimpleAPIStatus simpleStatus,
											com.ralnevan.global.android.lang.Error error, List<String> nameList) {
										// Unlike the single-object helpers, stringsToJson never
										// yields null, so the script receives an array in the
										// third slot even when there are no names.
										JsTunnelResponder
												.respond(webView,
														"{"
																+ "\"parameterValues\": "
																+ "["
																+ statusToJson(simpleStatus)
																+ ", "
																+ errorToJson(error)
																+ ", "
																+ stringsToJson(nameList)
																+ "]"
																+ ",\"callback\": "
																+ callbackToJson(parameterValues, callback)
																+ "}");
									}

								});
			} else if ("Auth_testRemoteEmailAddress"
					.equals(fullMethodName)) {
				// Email availability check. It reads index 0 through getStringParam, which behaves
				// the same as getString.
				Logger.debug(TAG, "Auth_testRemoteEmailAddress");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// email
				final String email;
				try {
					email = getStringParam(parameterValues, 0);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter email from incoming message: "
									+ e.getMessage());
					continue;
				}

				Ralnevan.__private
						.checkEmailAvailable(
								email,
								new Ralnevan.__private.ITestRemoteEmailAddressCallback() {

									@Override
									public void onResult(
											SimpleAPIStatus simpleStatus,
											com.ralnevan.global.android.lang.Error error) {
										JsTunnelResponder
												.respond(webView,
														"{"
																+ "\"parameterValues\": "
																+ "["
																+ statusToJson(simpleStatus)
																+ ", "
																+ errorToJson(error)
																+ "]"
																+ ",\"callback\": "
																+ callbackToJson(parameterValues, callback)
																+ "}");
									}

								});
			} else if ("Auth_linkCurrentUserToCurrentFacebookAccount"
					.equals(fullMethodName)) {
				// Takes no arguments. As with the other argument-free calls, parameterValues is
				// parsed only to find the callback id.
				Logger.debug(TAG, "Auth_linkCurrentUserToCurrentFacebookAccount");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				Ralnevan.__private
						.linkFacebookAccount(new Ralnevan.__private.ILinkCurrentUserToCurrentFacebookAccountCallback() {

							@Override
							public void onResult(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error) {
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
			} else if ("BankDebit_createTransactionForItem"
					.equals(fullMethodName)) {
				// Starts a purchase. Index 0 is an item object, index 1 an int quantity, and index
				// 2 a comment string.
				Logger.debug(TAG, "BankDebit_createTransactionForItem");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// itemToPurchase
				final ItemData itemToPurchase;
				try {
					// Keys are cleaned of the escape prefix before ItemData reads them.
					// sanitizeIncomingJson edits the parsed object in place. An element that is
					// not an object throws and skips the purchase.
					final JSONObject jsonObject = sanitizeIncomingJson(parameterValues.getJSONObject(0));
					itemToPurchase = new ItemData();
					itemToPurchase.updateWithJsonObjectFromTunnel(jsonObject);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter itemToPurchase from incoming message: "
									+ e.getMessage());
					continue;
				}

				// quantity
				final int quantity;
				try {
					// getIntParam is a thin wrapper over getInt. The quantity's range is not
					// checked here.
					quantity = getIntParam(parameterValues, 1);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter quantity from incoming message: "
									+ e.getMessage());
					continue;
				}

				// comment
				final String comment;
				try {
					comment = getStringParam(parameterValues, 2);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter comment from incoming message: "
									+ e.getMessage());
					continue;
				}

				// The activity is passed because this Debit call needs a UI context, unlike open,
				// close and cancel below.
				Debit.createTransactionForItem(
						activity,
						itemToPurchase,
						quantity,
						comment,
						new Debit.ICreateTransactionForItemCallback() {

							@Override
							public void onComplete(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error,
									Transaction transaction) {
								// The reply includes the created transaction as JSON so the script
								// can use it in later open, continue, close or cancel calls.
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ ", "
														+ transactionToJson(transaction)
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
			} else if ("BankDebit_openTransaction".equals(fullMethodName)) {
				// Open, close, continue and cancel all receive a transaction object at index 0,
				// rebuilt through transactionFromArray, and answer with status and error only.
				Logger.debug(TAG, "BankDebit_openTransaction");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// transaction
				final Transaction transaction;
				try {
					// transactionFromArray always reads index 0. That is why the transaction must
					// be the first parameter for every transaction call.
					transaction = transactionFromArray(parameterValues);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter transaction from incoming message: "
									+ e.getMessage());
					continue;
				}

				Debit.openTransaction(transaction,
						new Debit.IOpenTransactionCallback() {

							@Override
							public void onComplete(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error) {
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
			} else if ("BankDebit_closeTransaction".equals(fullMethodName)) {
				// Closing mirrors opening: same parameter layout, same two-value reply.
				Logger.debug(TAG, "BankDebit_closeTransaction");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// transaction
				final Transaction transaction;
				try {
					transaction = transactionFromArray(parameterValues);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter transaction from incoming message: "
									+ e.getMessage());
					continue;
				}

				Debit.closeTransaction(transaction,
						new Debit.ICloseTransactionCallback() {

							@Override
							public void onComplete(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error) {
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
			} else if ("BankDebit_continueTransaction"
					.equals(fullMethodName)) {
				// Continuing a transaction takes the activity too, since Debit.continueTransaction
				// takes it.
				Logger.debug(TAG, "BankDebit_continueTransaction");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// transaction
				final Transaction transaction;
				try {
					transaction = transactionFromArray(parameterValues);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter transaction from incoming message: "
									+ e.getMessage());
					continue;
				}

				Debit.continueTransaction(activity, transaction,
						new Debit.IContinueTransactionCallback() {

							@Override
							public void onComplete(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error) {
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
			} else if ("BankDebit_cancelTransaction"
					.equals(fullMethodName)) {
				// Cancellation uses the same transaction rebuild and reply shape as close.
				Logger.debug(TAG, "BankDebit_cancelTransaction");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// transaction
				final Transaction transaction;
				try {
					transaction = transactionFromArray(parameterValues);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter transaction from incoming message: "
									+ e.getMessage());
					continue;
				}

				Debit.cancelTransaction(transaction,
						new Debit.ICancelTransactionCallback() {

							@Override
							public void onComplete(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error) {
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
			} else if ("BankDebit_getTransaction".equals(fullMethodName)) {
				// Looks up a transaction by id string rather than by object. The reply includes
				// the fetched transaction or null.
				Logger.debug(TAG, "BankDebit_getTransaction");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// transactionId
				final String transactionId;
				try {
					transactionId = getStringParam(parameterValues, 0);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter transactionId from incoming message: "
									+ e.getMessage());
					continue;
				}

				Debit.getTransaction(transactionId,
						new Debit.IGetTransactionCallback() {

							@Override
							public void onComplete(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error,
									Transaction transaction) {
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ ", "
														+ transactionToJson(transaction)
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
			} else if ("BankInventory_getItemForId"
					.equals(fullMethodName)) {
				// Fetches one inventory item by id string at index 0.
				Logger.debug(TAG, "BankInventory_getItemForId");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// itemId
				final String itemId;
				try {
					itemId = getStringParam(parameterValues, 0);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter itemId from incoming message: "
									+ e.getMessage());
					continue;
				}

				Inventory.getItem(itemId,
						new Inventory.IGetItemCallback() {

							@Override
							public void onComplete(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error,
									ItemData itemData) {
								// A null itemData is written inline as null. Otherwise the item's
								// own tunnel serializer is used.
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ ", "
														+ (itemData == null ? null
																: itemData.toJsonStringForTunnel())
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
			} else if ("Blacklist_fetchBlacklistOfUser"
					.equals(fullMethodName)) {
				// Paged blacklist query. Index 0 is a user object, index 1 is howMany, and index 2
				// is startOffset.
				Logger.debug(TAG, "Blacklist_fetchBlacklistOfUser");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// user
				final User user;
				try {
					// userFromArray sanitizes the object at the given index and loads it into a
					// fresh User.
					user = userFromArray(parameterValues, 0);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter user from incoming message: "
									+ e.getMessage());
					continue;
				}

				// howMany
				final int howMany;
				try {
					howMany = getIntParam(parameterValues, 1);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter howMany from incoming message: "
									+ e.getMessage());
					continue;
				}

				// startOffset
				final int startOffset;
				try {
					startOffset = getIntParam(parameterValues, 2);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter startOffset from incoming message: "
									+ e.getMessage());
					continue;
				}

				// The callback's own startOffset parameter shadows the local one, so the reply
				// reports the offset the service returns, not the one requested.
				Blacklist.__private
						.fetchBlacklistOfUser(user,
								howMany,
								startOffset,
								new Blacklist.__private.IFetchBlacklistOfUserCallback() {

									@Override
									public void onComplete(
											SimpleAPIStatus simpleStatus,
											com.ralnevan.global.android.lang.Error error,
											List<User> blacklist,
											int startOffset,
											int totalPossibleResults) {
										// The reply has five values: status, error, the
										// blacklisted users array, the returned offset, and the
										// total count of possible results.
										JsTunnelResponder
												.respond(webView,
														"{"
																+ "\"parameterValues\": "
																+ "["
																+ statusToJson(simpleStatus)
																+ ", "
																+ errorToJson(error)
																+ ", "
																+ usersToJson(blacklist)
																+ ", "
																+ Integer
																		.valueOf(startOffset)
																+ ", "
																+ Integer
																		.valueOf(totalPossibleResults)
																+ "]"
																+ ",\"callback\": "
																+ callbackToJson(parameterValues, callback)
																+ "}");
									}

								});
			} else if ("Blacklist_checkBlacklistOfUserForUser"
					.equals(fullMethodName)) {
				// Checks whether the user at index 0 has blacklisted the user at index 1. Each
				// object is sanitized and rebuilt separately.
				Logger.debug(TAG, "Blacklist_checkBlacklistOfUserForUser");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// user
				final User user;
				try {
					user = userFromArray(parameterValues, 0);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter user from incoming message: "
									+ e.getMessage());
					continue;
				}

				// targetUser
				final User targetUser;
				try {
					targetUser = userFromArray(parameterValues, 1);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter targetUser from incoming message: "
									+ e.getMessage());
					continue;
				}

				Blacklist.__private
						.checkBlacklistOfUserForUser(user,
								targetUser,
								new Blacklist.__private.ICheckBlacklistOfUserForUserCallback() {

									@Override
									public void onComplete(
											SimpleAPIStatus simpleStatus,
											com.ralnevan.global.android.lang.Error error,
											boolean userIsBlacklisted) {
										// userIsBlacklisted is concatenated as a Java boolean,
										// which prints true or false, both valid JSON literals.
										JsTunnelResponder
												.respond(webView,
														"{"
																+ "\"parameterValues\": "
																+ "["
																+ statusToJson(simpleStatus)
																+ ", "
																+ errorToJson(error)
																+ ", "
																+ userIsBlacklisted
																+ "]"
																+ ",\"callback\": "
																+ callbackToJson(parameterValues, callback)
																+ "}");
									}

								});
			} else if ("FacebookInterface_isSessionValid".equals(fullMethodName)) {
				// Session check with no arguments. The reply adds a boolean valid flag.
				Logger.debug(TAG, "FacebookInterface_isSessionValid");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				FacebookSession
						.isSessionValid(new FacebookSession.IIsSessionValidCallback() {

							@Override
							public void onComplete(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error,
									boolean valid) {
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ ", "
														+ valid
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
			} else if ("FacebookInterface_loginToFacebook"
					.equals(fullMethodName)) {
				// Facebook login takes the activity and no script arguments.
				Logger.debug(TAG, "FacebookInterface_loginToFacebook");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				FacebookSession
						.loginToFacebook(activity,
								new FacebookSession.ILoginToFacebookCallback() {

									@Override
									public void onComplete(
											SimpleAPIStatus simpleStatus,
											com.ralnevan.global.android.lang.Error error) {
										JsTunnelResponder
												.respond(webView,
														"{"
																+ "\"parameterValues\": "
																+ "["
																+ statusToJson(simpleStatus)
																+ ", "
																+ errorToJson(error)
																+ "]"
																+ ",\"callback\": "
																+ callbackToJson(parameterValues, callback)
																+ "}");
									}

								});
			} else if ("FacebookInterface_showShareDialog"
					.equals(fullMethodName)) {
				// Share dialog: activity only, reply with status and error.
				Logger.debug(TAG, "FacebookInterface_showShareDialog");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				FacebookSession
						.showShareDialog(activity,
								new FacebookSession.IShowShareDialogCallback() {

									@Override
									public void onComplete(
											SimpleAPIStatus simpleStatus,
											com.ralnevan.global.android.lang.Error error) {
										JsTunnelResponder
												.respond(webView,
														"{"
																+ "\"parameterValues\": "
																+ "["
																+ statusToJson(simpleStatus)
																+ ", "
																+ errorToJson(error)
																+ "]"
																+ ",\"callback\": "
																+ callbackToJson(parameterValues, callback)
																+ "}");
									}

								});
			} else if ("FacebookInterface_showInviteDialog"
					.equals(fullMethodName)) {
				// Invite dialog takes a user id string at index 0 plus the activity.
				Logger.debug(TAG, "FacebookInterface_showInviteDialog");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// userId
				final String userId;
				try {
					userId = getStringParam(parameterValues, 0);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter userId from incoming message: "
									+ e.getMessage());
					continue;
				}

				FacebookSession
						.showInviteDialog(activity,
								userId,
								new FacebookSession.IShowInviteDialogCallback() {

									@Override
									public void onComplete(
											SimpleAPIStatus simpleStatus,
											com.ralnevan.global.android.lang.Error error) {
										JsTunnelResponder
												.respond(webView,
														"{"
																+ "\"parameterValues\": "
																+ "["
																+ statusToJson(simpleStatus)
																+ ", "
																+ errorToJson(error)
																+ "]"
																+ ",\"callback\": "
																+ callbackToJson(parameterValues, callback)
																+ "}");
									}

								});
			} else if ("FacebookInterface_getFriends".equals(fullMethodName)) {
				// Friend paging with howMany at index 0 and offset at index 1. The callback's
				// offset parameter shadows the local one.
				Logger.debug(TAG, "FacebookInterface_getFriends");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// howMany
				final int howMany;
				try {
					howMany = getIntParam(parameterValues, 0);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter howMany from incoming message: "
									+ e.getMessage());
					continue;
				}

				// offset
				final int offset;
				try {
					offset = getIntParam(parameterValues, 1);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter offset from incoming message: "
									+ e.getMessage());
					continue;
				}

				FacebookSession
						.getFriends(howMany,
								offset,
								new FacebookSession.IGetFacebookFriendsCallback() {

									@Override
									public void onComplete(
											SimpleAPIStatus simpleStatus,
											com.ralnevan.global.android.lang.Error error,
											List<FacebookUser> friends,
											int offset,
											int numFriends) {
										// facebookUsersToJson returns [] for a null or empty list,
										// so the third slot is an array even with no friends.
										JsTunnelResponder
												.respond(webView,
														"{"
																+ "\"parameterValues\": "
																+ "["
																+ statusToJson(simpleStatus)
																+ ", "
																+ errorToJson(error)
																+ ", "
																+ facebookUsersToJson(friends)
																+ ", "
																+ Integer
																		.valueOf(offset)
																+ ", "
																+ Integer
																		.valueOf(numFriends)
																+ "]"
																+ ",\"callback\": "
																+ callbackToJson(parameterValues, callback)
																+ "}");
									}

								});
			} else if ("Ralnevan_initializeRalnevanWithStandardParameters"
					.equals(fullMethodName)) {
				// Initialization sends no reply and reads no "functions" field. If any of the five
				// parameters fails, initialization is skipped and only a log line records it.
				Logger.debug(TAG, "Ralnevan_initializeRalnevanWithStandardParameters");
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// serverEnvironment
				final ServerMode serverEnvironment;
				try {
					// Index 0 must be an integer ordinal of ServerMode; serverModeFromArray
					// rejects other types and out-of-range numbers.
					serverEnvironment = serverModeFromArray(parameterValues);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter serverEnvironment from incoming message: "
									+ e.getMessage());
					continue;
				}

				// appId
				final String appId;
				try {
					appId = getStringParam(parameterValues, 1);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter appId from incoming message: "
									+ e.getMessage());
					continue;
				}

				// appVersion
				final String appVersion;
				try {
					appVersion = getStringParam(parameterValues, 2);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter appVersion from incoming message: "
									+ e.getMessage());
					continue;
				}

				// consumerKey
				final String consumerKey;
				try {
					// The consumer key and secret arrive as plain strings at indices 3 and 4 and
					// are handed straight to initialization. The error log carries only the
					// exception message, not the values.
					consumerKey = getStringParam(parameterValues, 3);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter consumerKey from incoming message: "
									+ e.getMessage());
					continue;
				}

				// consumerSecret
				final String consumerSecret;
				try {
					consumerSecret = getStringParam(parameterValues, 4);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter consumerSecret from incoming message: "
									+ e.getMessage());
					continue;
				}

				// Gets the activity so the SDK can bind to it. The order of the five arguments
				// matches the parameter indices 0 to 4.
				Ralnevan.__private.initializeWithActivity(activity,
						serverEnvironment, appId, appVersion,
						consumerKey, consumerSecret);
			} else if ("People_getCurrentUser".equals(fullMethodName)) {
				// Current user lookup with no arguments. The reply adds the user or null.
				Logger.debug(TAG, "People_getCurrentUser");
				JSONArray functions;

				try {
					functions = new JSONArray(jsonObj
							.getString("functions"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get functions from incoming message: "
									+ e.getMessage());
					continue;
				}

				int callback = functions.optInt(0, -1);
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				People.getCurrentUser(new People.IGetCurrentUserCallback() {

					@Override
					public void onComplete(
							SimpleAPIStatus simpleStatus,
							com.ralnevan.global.android.lang.Error error,
							User user) {
						JsTunnelResponder
								.respond(webView,
										"{"
												+ "\"parameterValues\": "
												+ "["
												+ statusToJson(simpleStatus)
												+ ", "
												+ errorToJson(error)
												+ ", "
												+ userToJson(user)
												+ "]"
												+ ",\"callback\": "
												+ callbackToJson(parameterValues, callback)
												+ "}");
					}

				});
			} else if ("People_getUserForId".equals(fullMethodName)) {
				// The rest of the People branch, and many below, go to private helpers. Those
				// helpers return instead of continue on failure, so returning ends only that
				// message, and the loop continues afterwards.
				getUserForId(webView, jsonObj);
			} else if ("People_getUsersForIds".equals(fullMethodName)) {
				getUsersForIds(webView, jsonObj);
			} else if ("People_getFriendsForUser".equals(fullMethodName)) {
				getFriendsForUser(webView, jsonObj);
			} else if ("People_getFriendsWithGameForUser".equals(fullMethodName)) {
				getFriendsWithGameForUser(webView, jsonObj);
			} else if ("People_sendFriendInviteToUserIfPossible".equals(fullMethodName)) {
				sendFriendInviteToUser(webView, jsonObj);
			} else if ("Profanity_checkProfanity".equals(fullMethodName)) {
				checkProfanity(webView, jsonObj);
			} else if ("RemoteNotification_sendToUserId".equals(fullMethodName)) {
				sendRemoteNotificationToUserId(webView, jsonObj);
			} else if ("RemoteNotification_sendToUser".equals(fullMethodName)) {
				sendRemoteNotificationToUser(webView, jsonObj);
			} else if ("RemoteNotification_getRemoteNotificationsEnabled".equals(fullMethodName)) {
				getRemoteNotificationsEnabled(webView, jsonObj);
			} else if ("RemoteNotification_setRemoteNotificationsEnabled".equals(fullMethodName)) {
				setRemoteNotificationsEnabled(webView, jsonObj);
			} else if ("Reward_redeemRewardCode".equals(fullMethodName)) {
				redeemRewardCode(webView, jsonObj);
			} else if ("SocialService_openFriendPicker".equals(fullMethodName)) {
				// Helpers that open UI also get the activity. Those that only call services take
				// just the web view and the message.
				openFriendPicker(webView, activity, jsonObj);
			} else if ("SocialService_openPlayerInviter".equals(fullMethodName)) {
				openPlayerInviter(webView, activity, jsonObj);
			} else if ("SocialService_executeLogin".equals(fullMethodName)) {
				executeLogin(webView, activity, jsonObj);
			} else if ("SocialService_executeLoginWithParams".equals(fullMethodName)) {
				executeLoginWithParams(webView, activity, jsonObj);
			} else if ("SocialService_executeLogout".equals(fullMethodName)) {
				executeLogout(webView, jsonObj);
			} else if ("SocialService_openUserProfile".equals(fullMethodName)) {
				// Opens a profile for the user object at index 0. There is no callback, so the
				// script gets no completion reply.
				Logger.debug(TAG, "SocialService_openUserProfile");
				JSONArray parameterValues;

				try {
					parameterValues = new JSONArray(jsonObj
							.getString("parameterValues"));
				} catch (final JSONException e) {
					Logger.error(TAG,
							"Failed to get parameters from incoming message: "
									+ e.getMessage());
					continue;
				}

				// user
				final User user;
				try {
					user = userFromArray(parameterValues, 0);
				} catch (final Exception e) {
					Logger.error(
							TAG,
							"Failed to get parameter user from incoming message: "
									+ e.getMessage());
					continue;
				}

				Service.openUserProfile(activity, user);
			} else if ("SocialService_showCommunityUI".equals(fullMethodName)) {
				Logger.debug(TAG, "SocialService_showCommunityUI");
				// Needs no parameters and no reply. The activity is the only input.
				Service.__private.showCommunityUI(activity);
			} else if ("SocialService_showToast".equals(fullMethodName)) {
				// Toasts need neither the web view nor the activity at this level. showToast reads
				// only the message.
				showToast(jsonObj);
			} else if ("SocialService_openBankDialog".equals(fullMethodName)) {
				openBankDialog(webView, activity, jsonObj);
			} else if ("SocialService_showBalanceButton".equals(fullMethodName)) {
				showBalanceButton(webView, activity, jsonObj);
			} else if ("SocialService_hideBalanceButton".equals(fullMethodName)) {
				Logger.debug(TAG, "SocialService_hideBalanceButton");
				// Hiding the balance button needs no parameters or reply, unlike showing it, which
				// takes a position, a size and a callback.
				Service.__private.hideBalanceButton(activity);
			} else if ("SocialService_openOSViralChannel".equals(fullMethodName)) {
				Logger.debug(TAG, "SocialService_openOSViralChannel");
				Service.__private.openOSViralChannel(activity);
			} else if ("JSUIWindow_dismissWindow".equals(fullMethodName)) {
				Logger.debug(TAG, "JSUIWindow_dismissWindow");
				// Window control calls go to RalnevanWebViewRegistry, which tracks the web view
				// windows; they read no callback id.
				RalnevanWebViewRegistry.dismissWindow();
			} else if ("JSUIWindow_presentPageWithKey"
					.equals(fullMethodName)) {
				presentPageWithKey(activity, jsonObj);
			} else if ("JSUIWindow_dismissAndReturnArrayToNative"
					.equals(fullMethodName)) {
				// Returns a string array from the script to native code through the registry, not
				// through a reply message.
				dismissAndReturnArrayToNative(jsonObj);
			} else if ("JSUIWindow_documentLoaded"
					.equals(fullMethodName)) {
				Logger.debug(TAG, "JSUIWindow_documentLoaded");
				// Signals that the page finished loading. It takes no parameters and sends no
				// reply.
				RalnevanWebViewRegistry.documentLoaded();
			} else if ("JSUIWindow_quitApplication".equals(fullMethodName)) {
				Logger.debug(TAG, "JSUIWindow_quitApplication");
				// Quits through the registry using the activity. Later messages in the same batch
				// are still dispatched by this loop.
				RalnevanWebViewRegistry.quitApplication(activity);
			} else if ("GameLeaderboard_getLeaderboardForId".equals(fullMethodName)) {
				// Leaderboard calls are handled by helpers that rebuild a GameLeaderboard from
				// index 0 where one is needed.
				getLeaderboardForId(webView, jsonObj);
			} else if ("GameLeaderboard_getLeaderboardsForIds".equals(fullMethodName)) {
				getLeaderboardsForIds(webView, jsonObj);
			} else if ("GameLeaderboard_getAllLeaderboards".equals(fullMethodName)) {
				getAllLeaderboards(webView, jsonObj);
			} else if ("GameLeaderboard_getScoresForLeaderboard".equals(fullMethodName)) {
				getScoresForLeaderboard(webView, jsonObj);
			} else if ("GameLeaderboard_getFriendsScoresForLeaderboard".equals(fullMethodName)) {
				getFriendsScoresForLeaderboard(webView, jsonObj);
			} else if ("GameLeaderboard_getScoreForLeaderboard".equals(fullMethodName)) {
				getScoreForLeaderboard(webView, jsonObj);
			} else if ("GameLeaderboard_updateCurrentUserScoreForLeaderboard".equals(fullMethodName)) {
				updateCurrentUserScoreForLeaderboard(webView, jsonObj);
			} else if ("GameLeaderboard_deleteCurrentUserScoreForLeaderboard".equals(fullMethodName)) {
				deleteCurrentUserScoreForLeaderboard(webView, jsonObj);
			} else if ("RewardCampaign_getActiveCampaigns".equals(fullMethodName)) {
				getActiveCampaigns(webView, jsonObj);
			} else {
				// Unknown keys are logged with a dot separator, for example "No handler for
				// Foo.bar", and no reply is sent, so a script waiting on a callback for such a
				// call waits indefinitely.
				Logger.error(TAG, "No handler for " + interfaceName + "." + methodName);
			}
		}
	}
	
	/**
	 * Looks up one user by id string at index 0 and replies with the user JSON or null. Parsing
	 * failures return early without a reply.
	 */
	private static void getUserForId(final RalnevanWebView webView,
			final JSONObject jsonObj) {
		Logger.debug(TAG, "People_getUserForId");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		// final because the anonymous callback below reads it. The value is computed once per
		// message before the service call.
		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// userId
		final String userId;
		try {
			userId = parameterValues.getString(0);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter userId from incoming message: "
							+ e.getMessage());
			return;
		}

		// The reply uses userToJson, so a missing user shows up as null rather than an empty
		// object.
		People.getUser(userId, new People.IGetUserCallback() {

			@Override
			public void onComplete(SimpleAPIStatus simpleStatus,
					com.ralnevan.global.android.lang.Error error, User user) {
				JsTunnelResponder
						.respond(webView,
								"{"
										+ "\"parameterValues\": "
										+ "["
										+ statusToJson(simpleStatus)
										+ ", "
										+ errorToJson(error)
										+ ", "
										+ userToJson(user)
										+ "]"
										+ ",\"callback\": "
										+ callbackToJson(parameterValues, callback)
										+ "}");
			}

		});
	}

	/**
	 * Batch lookup: index 0 is a string array of ids. The reply's third value is an array of
	 * users, empty when none come back.
	 */
	private static void getUsersForIds(final RalnevanWebView webView,
			final JSONObject jsonObj) {
		Logger.debug(TAG, "People_getUsersForIds");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// userIds
		final List<String> userIds;
		try {
			userIds = getStringListParam(parameterValues, 0);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter userIds from incoming message: "
							+ e.getMessage());
			return;
		}

		People.getUsers(userIds, new People.IGetUsersCallback() {

			@Override
			public void onComplete(SimpleAPIStatus simpleStatus,
					com.ralnevan.global.android.lang.Error error,
					List<User> users) {
				// usersToJson writes a null element in the list as null inside the array, keeping
				// positions aligned with the returned list.
				JsTunnelResponder
						.respond(webView,
								"{"
										+ "\"parameterValues\": "
										+ "["
										+ statusToJson(simpleStatus)
										+ ", "
										+ errorToJson(error)
										+ ", "
										+ usersToJson(users)
										+ "]"
										+ ",\"callback\": "
										+ callbackToJson(parameterValues, callback)
										+ "}");
			}

		});
	}

	/**
	 * Friends of a given user, paged. The user object is at index 0, the int count at 1, and the
	 * int offset at 2.
	 */
	private static void getFriendsForUser(final RalnevanWebView webView,
			final JSONObject jsonObj) {
		Logger.debug(TAG, "People_getFriendsForUser");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// user
		final User user;
		try {
			user = userFromArray(parameterValues, 0);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter user from incoming message: "
							+ e.getMessage());
			return;
		}

		// howMany
		final int howMany;
		try {
			// Reads with getInt directly instead of getIntParam; the two behave the same.
			howMany = parameterValues.getInt(1);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter howMany from incoming message: "
							+ e.getMessage());
			return;
		}

		// offset
		final int offset;
		try {
			offset = parameterValues.getInt(2);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter offset from incoming message: "
							+ e.getMessage());
			return;
		}

		// As in the Facebook friend call, the callback's offset shadows the local offset, so the
		// reply reports the service's offset and its total friend count.
		People.getFriends(user, howMany, offset,
				new People.IGetFriendsCallback() {

			@Override
			public void onComplete(SimpleAPIStatus simpleStatus,
					com.ralnevan.global.android.lang.Error error,
					List<User> friends, int offset,
					int numFriends) {
				JsTunnelResponder
						.respond(webView,
								"{"
										+ "\"parameterValues\": "
										+ "["
										+ statusToJson(simpleStatus)
										+ ", "
										+ errorToJson(error)
										+ ", "
										+ usersToJson(friends)
										+ ", "
										+ Integer
												.valueOf(offset)
										+ ", "
										+ Integer
												.valueOf(numFriends)
										+ "]"
										+ ",\"callback\": "
										+ callbackToJson(parameterValues, callback)
										+ "}");
			}

		});
	}

	/**
	 * Same parameter layout and reply as getFriendsForUser, but it calls the internal People API
	 * that restricts the result to friends with the game.
	 */
	private static void getFriendsWithGameForUser(final RalnevanWebView webView, final JSONObject jsonObj) {
		Logger.debug(TAG, "People_getFriendsWithGameForUser");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// user
		final User user;
		try {
			user = userFromArray(parameterValues, 0);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter user from incoming message: "
							+ e.getMessage());
			return;
		}

		// howMany
		final int howMany;
		try {
			howMany = parameterValues.getInt(1);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter howMany from incoming message: "
							+ e.getMessage());
			return;
		}

		// offset
		final int offset;
		try {
			offset = parameterValues.getInt(2);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter offset from incoming message: "
							+ e.getMessage());
			return;
		}

		// The internal callback names its status parameter status rather than simpleStatus, but it
		// is serialized the same way.
		People.__private.getFriendsWithGame(user, howMany, offset,
				new People.__private.IGetFriendsWithGameCallback() {

			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
					List<User> friends, int offset,
					int numFriends) {
				JsTunnelResponder.respond(webView, "{"
						+ "\"parameterValues\": "
						+ "["
						+ statusToJson(status)
						+ ", "
						+ errorToJson(error)
						+ ", "
						+ usersToJson(friends)
						+ ", "
						+ Integer.valueOf(offset)
						+ ", "
						+ Integer.valueOf(numFriends)
						+ "]"
						+ ",\"callback\": "
						+ callbackToJson(parameterValues, callback)
						+ "}");
			}
		});
	}

	/**
	 * The script name ends in IfPossible, but this helper just forwards the user id at index 0 and
	 * replies with status and error.
	 */
	private static void sendFriendInviteToUser(final RalnevanWebView webView, final JSONObject jsonObj) {
		Logger.debug(TAG, "People_sendFriendInviteToUserIfPossible");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// userId
		final String userId;
		try {
			userId = parameterValues.getString(0);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter userId from incoming message: "
							+ e.getMessage());
			return;
		}

		People.__private.sendFriendInvite(userId, new People.__private.ISendFriendInviteCallback() {

			@Override
			public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
				JsTunnelResponder.respond(
						webView,
						"{"
								+ "\"parameterValues\": "
								+ "[" + statusToJson(status) + ", "
								+ errorToJson(error) + "]"
								+ ",\"callback\": "
								+ callbackToJson(parameterValues, callback)
								+ "}");
			}
			
		});
	}

	/**
	 * Checks a single text string from index 0. The reply adds a boolean result named valid.
	 */
	private static void checkProfanity(final RalnevanWebView webView, final JSONObject jsonObj) {
		Logger.debug(TAG, "Profanity_checkProfanity");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// text
		final String text;
		try {
			text = parameterValues.getString(0);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter text from incoming message: "
							+ e.getMessage());
			return;
		}

		Profanity.checkProfanity(text,
				new Profanity.ICheckProfanityCallback() {

			@Override
			public void onComplete(SimpleAPIStatus simpleStatus,
					com.ralnevan.global.android.lang.Error error, boolean valid) {
				JsTunnelResponder
						.respond(webView,
								"{"
										+ "\"parameterValues\": "
										+ "["
										+ statusToJson(simpleStatus)
										+ ", "
										+ errorToJson(error)
										+ ", "
										+ valid
										+ "]"
										+ ",\"callback\": "
										+ callbackToJson(parameterValues, callback)
										+ "}");
			}

		});
	}

	/**
	 * Push notification by recipient id. It takes nine positional values: id, message, int badge,
	 * sound, collapseKey, style, iconUrl, then two parallel string arrays of extra keys and
	 * values.
	 */
	private static void sendRemoteNotificationToUserId(final RalnevanWebView webView, final JSONObject jsonObj) {
		Logger.debug(TAG, "RemoteNotification_sendToUserId");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// recipientId
		final String recipientId;
		try {
			recipientId = parameterValues.getString(0);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter recipientId from incoming message: "
							+ e.getMessage());
			return;
		}

		// message
		final String message;
		try {
			message = parameterValues.getString(1);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter message from incoming message: "
							+ e.getMessage());
			return;
		}

		// badge
		final int badge;
		try {
			// badge is the only numeric value among the nine, so a string badge that cannot be
			// read as an int skips the send.
			badge = parameterValues.getInt(2);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter badge from incoming message: "
							+ e.getMessage());
			return;
		}

		// sound
		final String sound;
		try {
			sound = parameterValues.getString(3);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter sound from incoming message: "
							+ e.getMessage());
			return;
		}

		// collapseKey
		final String collapseKey;
		try {
			collapseKey = parameterValues.getString(4);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter collapseKey from incoming message: "
							+ e.getMessage());
			return;
		}

		// style
		final String style;
		try {
			style = parameterValues.getString(5);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter style from incoming message: "
							+ e.getMessage());
			return;
		}

		// iconUrl
		final String iconUrl;
		try {
			iconUrl = parameterValues.getString(6);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter iconUrl from incoming message: "
							+ e.getMessage());
			return;
		}

		// extrasKeys
		final List<String> extrasKeys;
		try {
			// Extras keys and values are read as two separate lists at indices 7 and 8 and passed
			// on as they are, paired by position.
			extrasKeys = getStringListParam(parameterValues, 7);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter extrasKeys from incoming message: "
							+ e.getMessage());
			return;
		}

		// extrasValues
		final List<String> extrasValues;
		try {
			extrasValues = getStringListParam(parameterValues, 8);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter extrasValues from incoming message: "
							+ e.getMessage());
			return;
		}

		// The nine values are passed in the same order as they were read. Reordering the reads
		// here would silently mismatch the parameters.
		RemoteNotification.__private.sendToUserId(recipientId, message, badge,
				sound, collapseKey, style, iconUrl, extrasKeys,
				extrasValues,
				new RemoteNotification.__private.ISendCallback() {

			@Override
			public void onComplete(
					SimpleAPIStatus status,
					com.ralnevan.global.android.lang.Error error,
					RemoteNotificationResponse response) {
				// The service response object is serialized as the third reply value, or null when
				// absent.
				JsTunnelResponder
						.respond(webView,
								"{"
										+ "\"parameterValues\": "
										+ "["
										+ statusToJson(status)
										+ ", "
										+ errorToJson(error)
										+ ", "
										+ remoteNotificationResponseToJson(response)
										+ "]"
										+ ",\"callback\": "
										+ callbackToJson(parameterValues, callback)
										+ "}");
			}

		});
	}

	/**
	 * Same as sendRemoteNotificationToUserId except index 0 is a user object rebuilt through
	 * userFromArray instead of an id string.
	 */
	private static void sendRemoteNotificationToUser(final RalnevanWebView webView, final JSONObject jsonObj) {
		Logger.debug(TAG, "RemoteNotification_sendToUser");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// user
		final User user;
		try {
			user = userFromArray(parameterValues, 0);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter user from incoming message: "
							+ e.getMessage());
			return;
		}

		// message
		final String message;
		try {
			message = parameterValues.getString(1);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter message from incoming message: "
							+ e.getMessage());
			return;
		}

		// badge
		final int badge;
		try {
			badge = parameterValues.getInt(2);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter badge from incoming message: "
							+ e.getMessage());
			return;
		}

		// sound
		final String sound;
		try {
			sound = parameterValues.getString(3);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter sound from incoming message: "
							+ e.getMessage());
			return;
		}

		// collapseKey
		final String collapseKey;
		try {
			collapseKey = parameterValues.getString(4);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter collapseKey from incoming message: "
							+ e.getMessage());
			return;
		}

		// style
		final String style;
		try {
			style = parameterValues.getString(5);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter style from incoming message: "
							+ e.getMessage());
			return;
		}

		// iconUrl
		final String iconUrl;
		try {
			iconUrl = parameterValues.getString(6);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter iconUrl from incoming message: "
							+ e.getMessage());
			return;
		}

		// extrasKeys
		final List<String> extrasKeys;
		try {
			extrasKeys = getStringListParam(parameterValues, 7);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter extrasKeys from incoming message: "
							+ e.getMessage());
			return;
		}

		// extrasValues
		final List<String> extrasValues;
		try {
			extrasValues = getStringListParam(parameterValues, 8);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter extrasValues from incoming message: "
							+ e.getMessage());
			return;
		}

		// Shares the ISendCallback type with the by-id variant, so both replies have the same
		// shape.
		RemoteNotification.__private.sendToUser(user, message, badge, sound,
				collapseKey, style, iconUrl, extrasKeys, extrasValues,
				new RemoteNotification.__private.ISendCallback() {

			@Override
			public void onComplete(
					SimpleAPIStatus status,
					com.ralnevan.global.android.lang.Error error,
					RemoteNotificationResponse response) {
				JsTunnelResponder
						.respond(webView,
								"{"
										+ "\"parameterValues\": "
										+ "["
										+ statusToJson(status)
										+ ", "
										+ errorToJson(error)
										+ ", "
										+ remoteNotificationResponseToJson(response)
										+ "]"
										+ ",\"callback\": "
										+ callbackToJson(parameterValues, callback)
										+ "}");
			}

		});
	}

	/**
	 * Reads the push notification setting. It takes no arguments and replies with a boolean
	 * enabled flag.
	 */
	private static void getRemoteNotificationsEnabled(final RalnevanWebView webView, final JSONObject jsonObj) {
		Logger.debug(TAG, "RemoteNotification_getRemoteNotificationsEnabled");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		RemoteNotification
				.getRemoteNotificationsEnabled(new RemoteNotification.IGetRemoteNotificationsEnabledCallback() {

			@Override
			public void onComplete(SimpleAPIStatus simpleStatus,
					com.ralnevan.global.android.lang.Error error, boolean enabled) {
				JsTunnelResponder
						.respond(webView,
								"{"
										+ "\"parameterValues\": "
										+ "["
										+ statusToJson(simpleStatus)
										+ ", "
										+ errorToJson(error)
										+ ", "
										+ enabled
										+ "]"
										+ ",\"callback\": "
										+ callbackToJson(parameterValues, callback)
										+ "}");
			}

		});
	}

	/**
	 * Writes the push notification setting from a boolean at index 0.
	 */
	private static void setRemoteNotificationsEnabled(final RalnevanWebView webView, final JSONObject jsonObj) {
		Logger.debug(TAG, "RemoteNotification_setRemoteNotificationsEnabled");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// enabled
		final boolean enabled;
		try {
			// getBoolean throws on values it cannot read as a boolean, such as a number, and that
			// skips the call.
			enabled = parameterValues.getBoolean(0);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter enabled from incoming message: "
							+ e.getMessage());
			return;
		}

		RemoteNotification
				.setRemoteNotificationsEnabled(
						enabled,
						new RemoteNotification.ISetRemoteNotificationsEnabledCallback() {

							@Override
							public void onComplete(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error) {
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
	}

	/**
	 * Redeems a reward code string from index 0.
	 */
	private static void redeemRewardCode(final RalnevanWebView webView, final JSONObject jsonObj) {
		Logger.debug(TAG, "Reward_redeemRewardCode");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// code
		final String code;
		try {
			code = parameterValues.getString(0);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter code from incoming message: "
							+ e.getMessage());
			return;
		}

		Reward.redeemRewardCode(code,
				new Reward.IRedeemRewardCodeCallback() {

			@Override
			public void onComplete(SimpleAPIStatus simpleStatus,
					com.ralnevan.global.android.lang.Error error, User inviter,
					int redemptionCount, String rewardsString) {
				// The reply has five values: status, error, the inviting user or null, the
				// redemption count as a number, and the rewards text quoted as a JSON string.
				JsTunnelResponder
						.respond(webView,
								"{"
										+ "\"parameterValues\": "
										+ "["
										+ statusToJson(simpleStatus)
										+ ", "
										+ errorToJson(error)
										+ ", "
										+ userToJson(inviter)
										+ ", "
										+ Integer
												.valueOf(redemptionCount)
										+ ", "
										+ JSONObject
												.quote(rewardsString)
										+ "]"
										+ ",\"callback\": "
										+ callbackToJson(parameterValues, callback)
										+ "}");
			}

		});
	}

	/**
	 * Friend picker limited by an int maximum at index 0. Its status type is DismissableAPIStatus,
	 * so the ordinal is written inline instead of through statusToJson.
	 */
	private static void openFriendPicker(final RalnevanWebView webView, final Activity activity, final JSONObject jsonObj) {
		Logger.debug(TAG, "SocialService_openFriendPicker");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// maxFriendsToSelect
		final int maxFriendsToSelect;
		try {
			maxFriendsToSelect = parameterValues.getInt(0);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter maxFriendsToSelect from incoming message: "
							+ e.getMessage());
			return;
		}

		Service.openFriendPicker(activity, maxFriendsToSelect,
				new Service.IOpenFriendPickerCallback() {

			@Override
			public void onComplete(
					DismissableAPIStatus simpleStatus,
					com.ralnevan.global.android.lang.Error error,
					List<User> friendsPicked,
					List<User> friendsRemoved) {
				// The reply carries two user arrays, picked and removed friends. Each is [] when
				// empty or null, so the script can tell the two apart by position.
				JsTunnelResponder
						.respond(webView,
								"{"
										+ "\"parameterValues\": "
										+ "["
										+ ((simpleStatus == null) ? null
												: String.valueOf(simpleStatus
														.ordinal()))
										+ ", "
										+ errorToJson(error)
										+ ", "
										+ usersToJson(friendsPicked)
										+ ", "
										+ usersToJson(friendsRemoved)
										+ "]"
										+ ",\"callback\": "
										+ callbackToJson(parameterValues, callback)
										+ "}");
			}

		});
	}

	/**
	 * Player inviter from the ww.android.social package. The name is fully qualified because the
	 * import Service refers to the common social Service.
	 */
	private static void openPlayerInviter(final RalnevanWebView webView, final Activity activity, final JSONObject jsonObj) {
		Logger.debug(TAG, "SocialService_openPlayerInviter");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		com.ralnevan.ww.android.social.Service
				.openPlayerInviter(
						activity,
						new com.ralnevan.ww.android.social.Service.IOpenPlayerInviterCallback() {

							@Override
							public void onComplete(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error) {
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
	}

	/**
	 * Login UI whose status type is CancelableAPIStatus, serialized as an ordinal by
	 * cancelableStatusToJson.
	 */
	private static void executeLogin(final RalnevanWebView webView, final Activity activity, final JSONObject jsonObj) {
		Logger.debug(TAG, "SocialService_executeLogin");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		Service.executeLogin(activity,
				new Service.IExecuteLoginCallback() {

			@Override
			public void onComplete(
					CancelableAPIStatus simpleStatus,
					com.ralnevan.global.android.lang.Error error) {
				JsTunnelResponder
						.respond(webView,
								"{"
										+ "\"parameterValues\": "
										+ "["
										+ cancelableStatusToJson(simpleStatus)
										+ ", "
										+ errorToJson(error)
										+ "]"
										+ ",\"callback\": "
										+ callbackToJson(parameterValues, callback)
										+ "}");
			}

		});
	}

	/**
	 * Login with parallel key and value string arrays at indices 0 and 1, passed on to the
	 * internal Service API.
	 */
	private static void executeLoginWithParams(final RalnevanWebView webView, final Activity activity, final JSONObject jsonObj) {
		Logger.debug(TAG, "SocialService_executeLoginWithParams");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// keys
		final List<String> keys;
		try {
			keys = getStringListParam(parameterValues, 0);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter keys from incoming message: "
							+ e.getMessage());
			return;
		}

		// values
		final List<String> values;
		try {
			values = getStringListParam(parameterValues, 1);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter values from incoming message: "
							+ e.getMessage());
			return;
		}

		Service.__private
				.executeLoginWithParams(activity,
						keys,
						values,
						new Service.__private.IExecuteLoginWithParamsCallback() {

							@Override
							public void onComplete(
									CancelableAPIStatus status,
									com.ralnevan.global.android.lang.Error error) {
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ cancelableStatusToJson(status)
														+ ", "
														+ errorToJson(error)
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}
						});

	}

	/**
	 * Logout has no arguments and no activity. Its reply uses the plain SimpleAPIStatus.
	 */
	private static void executeLogout(final RalnevanWebView webView, final JSONObject jsonObj) {
		Logger.debug(TAG, "SocialService_executeLogout");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		Service.executeLogout(new Service.IExecuteLogoutCallback() {

			@Override
			public void onComplete(SimpleAPIStatus simpleStatus,
					com.ralnevan.global.android.lang.Error error) {
				JsTunnelResponder
						.respond(webView,
								"{"
										+ "\"parameterValues\": "
										+ "["
										+ statusToJson(simpleStatus)
										+ ", "
										+ errorToJson(error)
										+ "]"
										+ ",\"callback\": "
										+ callbackToJson(parameterValues, callback)
										+ "}");
			}

		});
	}

	/**
	 * Shows a text toast from index 0 with no callback and no reply. It does not parse the
	 * functions field.
	 */
	private static void showToast(final JSONObject jsonObj) {
		Logger.debug(TAG, "SocialService_showToast");
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// displayText
		final String displayText;
		try {
			displayText = parameterValues.getString(0);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter displayText from incoming message: "
							+ e.getMessage());
			return;
		}

		Service.__private.showToast(displayText);
	}

	/**
	 * Opens the bank dialog with the activity and replies when the dialog reports completion.
	 */
	private static void openBankDialog(final RalnevanWebView webView, final Activity activity, final JSONObject jsonObj) {
		Logger.debug(TAG, "SocialService_openBankDialog");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		Service.openBankDialog(activity,
				new Service.IOpenBankDialogCallback() {

			@Override
			public void onComplete(SimpleAPIStatus simpleStatus,
					com.ralnevan.global.android.lang.Error error) {
				JsTunnelResponder
						.respond(webView,
								"{"
										+ "\"parameterValues\": "
										+ "["
										+ statusToJson(simpleStatus)
										+ ", "
										+ errorToJson(error)
										+ "]"
										+ ",\"callback\": "
										+ callbackToJson(parameterValues, callback)
										+ "}");
			}

		});
	}

	/**
	 * Shows the balance button at a position and size given as four ints: x, y, width, height, at
	 * indices 0 to 3.
	 */
	private static void showBalanceButton(final RalnevanWebView webView, final Activity activity, final JSONObject jsonObj) {
		Logger.debug(TAG, "SocialService_showBalanceButton");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// x
		final int x;
		try {
			x = parameterValues.getInt(0);
		} catch (final Exception e) {
			Logger.error(TAG, "Failed to get parameter x from incoming message: "
					+ e.getMessage());
			return;
		}

		// y
		final int y;
		try {
			y = parameterValues.getInt(1);
		} catch (final Exception e) {
			Logger.error(TAG, "Failed to get parameter y from incoming message: "
					+ e.getMessage());
			return;
		}

		// width
		final int width;
		try {
			width = parameterValues.getInt(2);
		} catch (final Exception e) {
			Logger.error(TAG,
					"Failed to get parameter width from incoming message: "
							+ e.getMessage());
			return;
		}

		// height
		final int height;
		try {
			height = parameterValues.getInt(3);
		} catch (final Exception e) {
			Logger.error(TAG,
					"Failed to get parameter height from incoming message: "
							+ e.getMessage());
			return;
		}

		// The four ints are passed straight through without range checks, in the same order they
		// were read.
		Service.__private
				.showBalanceButton(activity,
						x,
						y,
						width,
						height,
						new Service.__private.IShowBalanceButtonCallback() {

							@Override
							public void onComplete(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error) {
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
	}

	/**
	 * Presents a registry page named by the string key at index 0. The registry decides what the
	 * key maps to.
	 */
	private static void presentPageWithKey(final Activity activity, final JSONObject jsonObj) {
		Logger.debug(TAG, "JSUIWindow_presentPageWithKey");
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// key
		final String key;
		try {
			key = parameterValues.getString(0);
		} catch (final Exception e) {
			Logger.error(TAG, "Failed to get parameter key from incoming message: "
					+ e.getMessage());
			return;
		}

		RalnevanWebViewRegistry.presentPage(activity, key);
	}

	/**
	 * Hands the string array at index 0 to the registry, which closes the window and returns the
	 * array to native code. No reply goes back to the script.
	 */
	private static void dismissAndReturnArrayToNative(final JSONObject jsonObj) {
		Logger.debug(TAG, "JSUIWindow_dismissAndReturnArrayToNative");
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// arr
		final List<String> arr;
		try {
			arr = getStringListParam(parameterValues, 0);
		} catch (final Exception e) {
			Logger.error(TAG,
					"Failed to get parameter arr from incoming message: "
							+ e.getMessage());
			return;
		}

		RalnevanWebViewRegistry.dismissAndReturnArray(arr);
	}

	/**
	 * Fetches one leaderboard by id string at index 0 and replies with its JSON or null.
	 */
	private static void getLeaderboardForId(final RalnevanWebView webView,
			final JSONObject jsonObj) {
		Logger.debug(TAG, "GameLeaderboard_getLeaderboardForId");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// leaderboardId
		final String leaderboardId;
		try {
			leaderboardId = parameterValues.getString(0);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter leaderboardId from incoming message: "
							+ e.getMessage());
			return;
		}

		Leaderboard
				.getLeaderboard(
						leaderboardId,
						new Leaderboard.IGetLeaderboardCallback() {

							@Override
							public void onComplete(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error,
									GameLeaderboard leaderboard) {
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ ", "
														+ leaderboardToJson(leaderboard)
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
	}

	/**
	 * Fetches several leaderboards from a string array of ids at index 0.
	 */
	private static void getLeaderboardsForIds(final RalnevanWebView webView,
			final JSONObject jsonObj) {
		Logger.debug(TAG, "GameLeaderboard_getLeaderboardsForIds");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// leaderboardIds
		final List<String> leaderboardIds;
		try {
			leaderboardIds = getStringListParam(parameterValues, 0);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter leaderboardIds from incoming message: "
							+ e.getMessage());
			return;
		}

		Leaderboard
				.getLeaderboards(
						leaderboardIds,
						new Leaderboard.IGetLeaderboardsCallback() {

							@Override
							public void onComplete(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error,
									List<GameLeaderboard> leaderboards) {
								// leaderboardsToJson writes [] for a null or empty list and null
								// for any null element.
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ ", "
														+ leaderboardsToJson(leaderboards)
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
	}

	/**
	 * Fetches every leaderboard. It takes no arguments and replies in the same shape as
	 * getLeaderboardsForIds.
	 */
	private static void getAllLeaderboards(final RalnevanWebView webView, final JSONObject jsonObj) {
		Logger.debug(TAG, "GameLeaderboard_getAllLeaderboards");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		Leaderboard
				.getAllLeaderboards(new Leaderboard.IGetAllLeaderboardsCallback() {

					@Override
					public void onComplete(
							SimpleAPIStatus simpleStatus,
							com.ralnevan.global.android.lang.Error error,
							List<GameLeaderboard> leaderboards) {
						JsTunnelResponder
								.respond(webView,
										"{"
												+ "\"parameterValues\": "
												+ "["
												+ statusToJson(simpleStatus)
												+ ", "
												+ errorToJson(error)
												+ ", "
												+ leaderboardsToJson(leaderboards)
												+ "]"
												+ ",\"callback\": "
												+ callbackToJson(parameterValues, callback)
												+ "}");
					}

				});
	}

	/**
	 * Paged scores. A leaderboard object at index 0, an int count at 1 and an int startIndex at 2.
	 * The leaderboard is rebuilt from the object, not looked up by id.
	 */
	private static void getScoresForLeaderboard(final RalnevanWebView webView,
			final JSONObject jsonObj) {
		Logger.debug(TAG, "GameLeaderboard_getScoresForLeaderboard");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// leaderboard
		final GameLeaderboard leaderboard;
		try {
			// leaderboardFromArray always reads index 0, so the count and startIndex follow it at
			// indices 1 and 2.
			leaderboard = leaderboardFromArray(parameterValues);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter leaderboard from incoming message: "
							+ e.getMessage());
			return;
		}

		// count
		final int count;
		try {
			count = parameterValues.getInt(1);
		} catch (final Exception e) {
			Logger.error(TAG,
					"Failed to get parameter count from incoming message: "
							+ e.getMessage());
			return;
		}

		// startIndex
		final int startIndex;
		try {
			startIndex = parameterValues.getInt(2);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter startIndex from incoming message: "
							+ e.getMessage());
			return;
		}

		// The reply lists the scores in the order the service returns them.
		Leaderboard.getScores(leaderboard, count, startIndex,
				new Leaderboard.IGetScoresCallback() {

					@Override
					public void onComplete(
							SimpleAPIStatus simpleStatus,
							com.ralnevan.global.android.lang.Error error,
							List<Score> scores) {
						JsTunnelResponder
								.respond(webView,
										"{"
												+ "\"parameterValues\": "
												+ "["
												+ statusToJson(simpleStatus)
												+ ", "
												+ errorToJson(error)
												+ ", "
												+ scoresToJson(scores)
												+ "]"
												+ ",\"callback\": "
												+ callbackToJson(parameterValues, callback)
												+ "}");
					}

				});
	}

	/**
	 * Same layout as getScoresForLeaderboard, but it asks the service for friends' scores only.
	 */
	private static void getFriendsScoresForLeaderboard(final RalnevanWebView webView, final JSONObject jsonObj) {
		Logger.debug(TAG, "GameLeaderboard_getFriendsScoresForLeaderboard");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// leaderboard
		final GameLeaderboard leaderboard;
		try {
			leaderboard = leaderboardFromArray(parameterValues);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter leaderboard from incoming message: "
							+ e.getMessage());
			return;
		}

		// count
		final int count;
		try {
			count = parameterValues.getInt(1);
		} catch (final Exception e) {
			Logger.error(TAG,
					"Failed to get parameter count from incoming message: "
							+ e.getMessage());
			return;
		}

		// startIndex
		final int startIndex;
		try {
			startIndex = parameterValues.getInt(2);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter startIndex from incoming message: "
							+ e.getMessage());
			return;
		}

		Leaderboard.getFriendsScores(leaderboard, count, startIndex,
				new Leaderboard.IGetFriendsScoresCallback() {

					@Override
					public void onComplete(
							SimpleAPIStatus simpleStatus,
							com.ralnevan.global.android.lang.Error error,
							List<Score> friendScores) {
						JsTunnelResponder
								.respond(webView,
										"{"
												+ "\"parameterValues\": "
												+ "["
												+ statusToJson(simpleStatus)
												+ ", "
												+ errorToJson(error)
												+ ", "
												+ scoresToJson(friendScores)
												+ "]"
												+ ",\"callback\": "
												+ callbackToJson(parameterValues, callback)
												+ "}");
					}

				});
	}

	/**
	 * One user's score. The leaderboard object is at index 0 and the user object is at index 1.
	 */
	private static void getScoreForLeaderboard(final RalnevanWebView webView, final JSONObject jsonObj) {
		Logger.debug(TAG, "GameLeaderboard_getScoreForLeaderboard");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// leaderboard
		final GameLeaderboard leaderboard;
		try {
			leaderboard = leaderboardFromArray(parameterValues);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter leaderboard from incoming message: "
							+ e.getMessage());
			return;
		}

		// user
		final User user;
		try {
			user = userFromArray(parameterValues, 1);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter user from incoming message: "
							+ e.getMessage());
			return;
		}

		Leaderboard.getScore(leaderboard, user,
				new Leaderboard.IGetScoreCallback() {

					@Override
					public void onComplete(
							SimpleAPIStatus simpleStatus,
							com.ralnevan.global.android.lang.Error error, Score score) {
						// scoreToJson yields null when no score exists, for example for a user
						// with no entry on this leaderboard.
						JsTunnelResponder
								.respond(webView,
										"{"
												+ "\"parameterValues\": "
												+ "["
												+ statusToJson(simpleStatus)
												+ ", "
												+ errorToJson(error)
												+ ", "
												+ scoreToJson(score)
												+ "]"
												+ ",\"callback\": "
												+ callbackToJson(parameterValues, callback)
												+ "}");
					}

				});
	}

	/**
	 * Submits the current user's score. The leaderboard object is at index 0 and the value is read
	 * as a double at index 1, so both whole and fractional numbers are accepted.
	 */
	private static void updateCurrentUserScoreForLeaderboard(final RalnevanWebView webView, final JSONObject jsonObj) {
		Logger.debug(TAG, "GameLeaderboard_updateCurrentUserScoreForLeaderboard");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// leaderboard
		final GameLeaderboard leaderboard;
		try {
			leaderboard = leaderboardFromArray(parameterValues);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter leaderboard from incoming message: "
							+ e.getMessage());
			return;
		}

		// value
		final double value;
		try {
			value = parameterValues.getDouble(1);
		} catch (final Exception e) {
			Logger.error(TAG,
					"Failed to get parameter value from incoming message: "
							+ e.getMessage());
			return;
		}

		Leaderboard.updateCurrentUserScore(leaderboard, value,
				new Leaderboard.IUpdateCurrentUserScoreCallback() {

					@Override
					public void onComplete(
							SimpleAPIStatus simpleStatus,
							com.ralnevan.global.android.lang.Error error, Score score) {
						// The reply includes the Score object the service returns after the
						// update, or null.
						JsTunnelResponder
								.respond(webView,
										"{"
												+ "\"parameterValues\": "
												+ "["
												+ statusToJson(simpleStatus)
												+ ", "
												+ errorToJson(error)
												+ ", "
												+ scoreToJson(score)
												+ "]"
												+ ",\"callback\": "
												+ callbackToJson(parameterValues, callback)
												+ "}");
					}

				});
	}

	/**
	 * Deletes the current user's score on the leaderboard object at index 0, and replies with
	 * status and error only.
	 */
	private static void deleteCurrentUserScoreForLeaderboard(final RalnevanWebView webView, final JSONObject jsonObj) {
		Logger.debug(TAG, "GameLeaderboard_deleteCurrentUserScoreForLeaderboard");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

		// leaderboard
		final GameLeaderboard leaderboard;
		try {
			leaderboard = leaderboardFromArray(parameterValues);
		} catch (final Exception e) {
			Logger.error(
					TAG,
					"Failed to get parameter leaderboard from incoming message: "
							+ e.getMessage());
			return;
		}

		Leaderboard
				.deleteCurrentUserScore(
						leaderboard,
						new Leaderboard.IDeleteCurrentUserScoreCallback() {

							@Override
							public void onComplete(
									SimpleAPIStatus simpleStatus,
									com.ralnevan.global.android.lang.Error error) {
								JsTunnelResponder
										.respond(webView,
												"{"
														+ "\"parameterValues\": "
														+ "["
														+ statusToJson(simpleStatus)
														+ ", "
														+ errorToJson(error)
														+ "]"
														+ ",\"callback\": "
														+ callbackToJson(parameterValues, callback)
														+ "}");
							}

						});
	}

	/**
	 * Lists active reward campaigns. It takes no arguments and the third reply value is an array
	 * built by campaignsToJson.
	 */
	private static void getActiveCampaigns(final RalnevanWebView webView,
			final JSONObject jsonObj) {
		Logger.debug(TAG, "RewardCampaign_getActiveCampaigns");
		JSONArray functions;

		try {
			functions = new JSONArray(jsonObj
					.getString("functions"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get functions from incoming message: "
							+ e.getMessage());
			return;
		}

		final int callback = functions.optInt(0, -1);
		JSONArray parameterValues;

		try {
			parameterValues = new JSONArray(jsonObj
					.getString("parameterValues"));
		} catch (final JSONException e) {
			Logger.error(TAG,
					"Failed to get parameters from incoming message: "
							+ e.getMessage());
			return;
		}

	    Reward
			.getActiveCampaigns(new Reward.IGetActiveCampaignsCallback() {

		@Override
		public void onComplete(
				SimpleAPIStatus simpleStatus,
				com.ralnevan.global.android.lang.Error error,
				List<RewardCampaign> activeCampaigns) {
		    // campaignsToJson writes [] for a null or empty list, so the script can iterate the
		    // third value without a null check.
		    JsTunnelResponder
			    .respond(webView,
				    "{"
					    + "\"parameterValues\": "
					    + "["
					    + statusToJson(simpleStatus)
					    + ", "
					    + errorToJson(error)
					    + ", "
					    + campaignsToJson(activeCampaigns)
					    + "]"
					    + ",\"callback\": "
					    + callbackToJson(parameterValues, callback)
					    + "}");
		}

		    });
	}
	
	// Strips the escaped prefix from incoming keys, keeping the rest of the key
	private static JSONObject sanitizeIncomingJson(final JSONObject incomingJsonObject) {
		// Keys beginning with this prefix have it removed once. A key carrying the prefix twice
		// keeps the second copy.
		final String FORBIDDEN_PREFIX = "__\u0CA0";

		// names() gives a snapshot array of the keys. Removing and adding entries in the loop
		// changes the object but not this array.
		JSONArray names = incomingJsonObject.names();
		try {
			// Walks the snapshot from last to first and rewrites matching keys in place on the
			// same object that is returned.
			for (int i = names.length() - 1; i >= 0; --i) {
				String name = names.getString(i);

				if (name.startsWith(FORBIDDEN_PREFIX)) {

					// Removes the old key before storing its value under the stripped name. If the
					// stripped name already exists, put overwrites that existing value with this
					// one.
					Object value = incomingJsonObject.remove(name);
					name = name.substring(FORBIDDEN_PREFIX.length());
					incomingJsonObject.put(name, value);
				}
			}
		} catch (JSONException e) {
			// A JSONException here leaves the keys already rewritten in place and the rest
			// unchanged. The partly cleaned object is still returned.
			Logger.error(TAG, "Failed to sanitize incoming JSON object.");
		}
		// Returns the same instance it was given, not a copy, so callers and the input share one
		// edited object.
		return incomingJsonObject;
	}

	/**
	 * Reads the leaderboard object at index 0, strips escaped keys, and fills a new
	 * GameLeaderboard from it. A non-object at index 0 throws JSONException to the caller.
	 */
	private static GameLeaderboard leaderboardFromArray(final JSONArray parameterValues) throws JSONException {
		final JSONObject jsonObject = sanitizeIncomingJson(parameterValues.getJSONObject(0));
		final GameLeaderboard gameLeaderboard = new GameLeaderboard();
		gameLeaderboard.updateWithJsonObjectFromTunnel(jsonObject);
		return gameLeaderboard;
	}
	
	/**
	 * Same rebuild as leaderboardFromArray but for Transaction, also fixed at index 0.
	 */
	private static Transaction transactionFromArray(final JSONArray parameterValues) throws JSONException {
		final JSONObject jsonObject = sanitizeIncomingJson(parameterValues.getJSONObject(0));
		final Transaction transaction = new Transaction();
		transaction.updateWithJsonObjectFromTunnel(jsonObject);
		return transaction;
	}

	/**
	 * Unlike the leaderboard and transaction versions, it takes an index, because some calls pass
	 * two users (for example at 0 and 1).
	 */
	private static User userFromArray(final JSONArray parameterValues, final int index) throws JSONException {
		final JSONObject jsonObject = sanitizeIncomingJson(parameterValues.getJSONObject(index));
		final User user = new User();
		user.updateWithJsonObjectFromTunnel(jsonObject);
		return user;
	}
	
	/**
	 * Turns the value at index 0 into a ServerMode by ordinal. It throws a plain Exception, so
	 * callers catch Exception rather than JSONException.
	 */
	private static ServerMode serverModeFromArray(JSONArray parameterValues) throws Exception {
		int env = 0;
		try {
			// The cast needs a value that is already an Integer. A number parsed as a
			// floating-point value, such as 2.0, or a quoted string such as "2" raises
			// ClassCastException.
			env = (Integer) parameterValues.get(0);
		} catch (ClassCastException e) {
			// The message names the actual class found, so the log shows what type the script
			// sent.
			throw new Exception("Expected integer, got "
					+ parameterValues.get(0).getClass().getCanonicalName());
		}
		ServerMode[] values = ServerMode.values();
		// Rejects ordinals outside the enum. For example, with three ServerMode values, 3 and -1
		// are both rejected.
		if (env < 0 || env >= values.length) {
			throw new Exception("Invalid value, " + env);
		}
		return values[env];
	}

	/**
	 * Thin wrapper over getInt; a missing index or a value that cannot be read as an int throws
	 * JSONException.
	 */
	private static int getIntParam(final JSONArray parameterValues, final int index) throws JSONException {
		return parameterValues.getInt(index);
	}

	/**
	 * Thin wrapper over getString, used by some branches in place of calling getString directly.
	 */
	private static String getStringParam(final JSONArray parameterValues, final int index) throws JSONException {
		return parameterValues.getString(index);
	}

	/**
	 * Turns the callback position into the quoted id sent back to the script. optString returns
	 * "-1" when the position is missing or -1, and converts a non-string entry to text. For
	 * example, a number 12 becomes "12".
	 */
	private static String callbackToJson(final JSONArray parameterValues, final int callback) {
		return JSONObject.quote(parameterValues.optString(callback, "-1"));
	}

	/**
	 * Copies a nested JSON array at the given index into a new list of strings, in order. An empty
	 * array gives an empty list. A non-array value throws.
	 */
	private static List<String> getStringListParam(final JSONArray parameterValues, final int index) throws JSONException {
		final JSONArray array = parameterValues.getJSONArray(index);
		final List<String> outputList = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			outputList.add(array.getString(i));
		}
		return outputList;
	}
	
	/**
	 * Returns null, not the text "null", for a missing error. Callers concatenate it, which prints
	 * null into the JSON.
	 */
	protected static String errorToJson(com.ralnevan.global.android.lang.Error error) {
		if (error == null) {
			return null;
		}
		return error.toJsonStringForTunnel();
	}
	
	/**
	 * Builds a JSON array by appending each user and a comma, then removing the trailing comma.
	 * Two users give [a,b]. A null or empty list gives [].
	 */
	protected static String facebookUsersToJson(List<FacebookUser> facebookUsers) {
		final StringBuilder builder = new StringBuilder();
		if (facebookUsers != null && facebookUsers.size() > 0) {
			builder.append('[');
			for (FacebookUser user:facebookUsers) {
				builder.append(user == null ? null : user.toJsonStringForTunnel());
				builder.append(',');
			}
			// Removes the comma written after the last element. This is reached only when at least
			// one element was appended, so the last character is always that comma.
			builder.deleteCharAt(builder.length() - 1);
			builder.append(']');
		} else {
			builder.append("[]");
		}
		return builder.toString();
	}
	
	/**
	 * Null in, null out, so a missing leaderboard becomes a JSON null in the reply.
	 */
	protected static String leaderboardToJson(GameLeaderboard leaderboard) {
		if (leaderboard == null) {
			return null;
		}
		return leaderboard.toJsonStringForTunnel();
	}
	
	/**
	 * Delegates each element to leaderboardToJson, so null entries appear as null inside the array
	 * instead of being dropped.
	 */
	protected static String leaderboardsToJson(List<GameLeaderboard> leaderboards) {
		final StringBuilder builder = new StringBuilder();
		if (leaderboards != null && leaderboards.size() > 0) {
			builder.append('[');
			for (GameLeaderboard leaderboard:leaderboards) {
				builder.append(leaderboardToJson(leaderboard));
				builder.append(',');
			}
			builder.deleteCharAt(builder.length() - 1);
			builder.append(']');
		} else {
			builder.append("[]");
		}
		return builder.toString();
	}
	
	/**
	 * Null-safe wrapper around the response's own tunnel serializer.
	 */
	protected static String remoteNotificationResponseToJson(RemoteNotificationResponse response) {
		if (response == null) {
			return null;
		}
		return response.toJsonStringForTunnel();
	}
	
	/**
	 * Same comma-join pattern as the other list writers. Null campaigns become null entries, and a
	 * null or empty list becomes [].
	 */
	protected static String campaignsToJson(List<RewardCampaign> campaigns) {
		final StringBuilder builder = new StringBuilder();
		if (campaigns != null && campaigns.size() > 0) {
			builder.append('[');
			for (RewardCampaign campaign:campaigns) {
				builder.append(campaign == null ? null : campaign.toJsonStringForTunnel());
				builder.append(',');
			}
			builder.deleteCharAt(builder.length() - 1);
			builder.append(']');
		} else {
			builder.append("[]");
		}
		return builder.toString();
	}
	
	/**
	 * Null-safe wrapper around Score's tunnel serializer.
	 */
	protected static String scoreToJson(Score score) {
		if (score == null) {
			return null;
		}
		return score.toJsonStringForTunnel();
	}
	
	/**
	 * Joins scores through scoreToJson. The output order follows the list, so ranking order from
	 * the service is kept.
	 */
	protected static String scoresToJson(List<Score> scores) {
		final StringBuilder builder = new StringBuilder();
		if (scores != null && scores.size() > 0) {
			builder.append('[');
			for (Score score:scores) {
				builder.append(scoreToJson(score));
				builder.append(',');
			}
			builder.deleteCharAt(builder.length() - 1);
			builder.append(']');
		} else {
			builder.append("[]");
		}
		return builder.toString();
	}
	
	/**
	 * Null-safe wrapper around Transaction's tunnel serializer.
	 */
	protected static String transactionToJson(Transaction transaction) {
		if (transaction == null) {
			return null;
		}
		return transaction.toJsonStringForTunnel();
	}
	
	/**
	 * Used both for single users in replies and, through usersToJson, for each list element.
	 */
	protected static String userToJson(User user) {
		if (user == null) {
			return null;
		}
		return user.toJsonStringForTunnel();
	}
	
	/**
	 * Joins users through userToJson. For example, [u1, null] becomes [{...},null].
	 */
	protected static String usersToJson(List<User> users) {
		final StringBuilder builder = new StringBuilder();
		if (users != null && users.size() > 0) {
			builder.append('[');
			for (User user:users) {
				builder.append(userToJson(user));
				builder.append(',');
			}
			builder.deleteCharAt(builder.length() - 1);
			builder.append(']');
		} else {
			builder.append("[]");
		}
		return builder.toString();
	}
	
	/**
	 * Sends the enum's position, not its name, so reordering SimpleAPIStatus constants would
	 * change the numbers the script receives.
	 */
	protected static String statusToJson(SimpleAPIStatus status) {
		if (status == null) {
			return null;
		}
		return String.valueOf(status.ordinal());
	}
	
	/**
	 * Same ordinal encoding as statusToJson, for the cancelable status type used by the login
	 * flows.
	 */
	protected static String cancelableStatusToJson(CancelableAPIStatus status) {
		if (status == null) {
			return null;
		}
		return String.valueOf(status.ordinal());
	}
	
	/**
	 * Each string is escaped and quoted by JSONObject.quote before joining. For example, a and b"c
	 * become ["a","b\"c"].
	 */
	protected static String stringsToJson(List<String> strings) {
		final StringBuilder builder = new StringBuilder();
		if (strings != null && strings.size() > 0) {
			builder.append('[');
			for (String string:strings) {
				builder.append(JSONObject.quote(string));
				builder.append(',');
			}
			builder.deleteCharAt(builder.length() - 1);
			builder.append(']');
		} else {
			builder.append("[]");
		}
		return builder.toString();
	}
}
