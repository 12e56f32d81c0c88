/*
 * Replaces a user's photo with two requests sent through the ApiClient: a DELETE on
 * users/<userId>/photo and then, only once that reply is accepted, a multipart POST of the new
 * photo to the same path. Each reply is handled by an anonymous JsonHttpResponseHandler that
 * overrides onUnexpectedObject, which the base class calls for JSON objects it does not treat as
 * errors. Each path through these handlers ends in one call on the caller's ResponseListener:
 * onSuccess with the new photo URL, or onFailure.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.util.MultipartBody;

import java.io.File;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhotoUploader {
    private File photoFile;
    private String fileName;
    private InputStream inputStream;
    private String userId;
    private com.ralnevan.ww.android.network.ApiClient requester;
    private ResponseListener callback;

    /**
     * Nothing is sent here; requests go out only when replacePhoto or deletePhoto is called.
     */
    public PhotoUploader(com.ralnevan.ww.android.network.ApiClient requester, String userId, File file, ResponseListener callback) {
        this.requester = requester;
        this.userId = userId;
        this.photoFile = file;
        this.callback = callback;
    }

    // Deletes the current photo, then uploads the new one
    public final void replacePhoto() {
        // The upload is nested inside the delete handler, so the POST is sent only after the
        // DELETE reply arrives as a non-error object; a delete error or failure goes to
        // callback.onFailure and nothing is uploaded.
        deletePhoto(new JsonHttpResponseHandler() {
            @Override
            public final void onUnexpectedObject(JSONObject response) {

                // A missing or non-boolean "success" field makes getBoolean throw, which lands in
                // the catch below and reports the JSONException message as the failure content.
                try {
                    if (!response.getBoolean("success")) {
                        callback.onFailure(new Throwable(response.getString("error_msg")), response.getString("error_msg"));
                        return;
                    }
                    HttpRequest request = new HttpRequest();
                    request.setMethod("POST");
                    request.setPath("users/" + userId + "/photo");

                    MultipartBody requestBody = new MultipartBody();
                    // A File, when given, is used in place of the stream source; either way the
                    // multipart part is named "photo".
                    if (photoFile != null) {
                        requestBody.addFile("photo", photoFile);
                    } else {
                        requestBody.addStream("photo", fileName, inputStream);
                    }
                    request.setBody(requestBody);
                    requester.send(request, new JsonHttpResponseHandler() {
                        @Override
                        public final void onUnexpectedObject(JSONObject response) {
                            try {
                                if (!response.getBoolean("success")) {
                                    callback.onFailure(new Throwable(response.getString("error_msg")), response.getString("error_msg"));
                                    return;
                                }

                                // The value passed on is the "photo_url" string from the upload
                                // reply, not the whole JSON; a reply without it throws and is
                                // reported as a failure.
                                callback.onSuccess(response.getString("photo_url"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onFailure(e, e.getMessage());
                            }
                        }

                        @Override
                        public final void onError(com.ralnevan.global.android.lang.Error e, JSONObject response) {
                            // Errors from the base handler are forwarded as failures, with the
                            // reply JSON, or the empty object the base class supplies, serialized
                            // as the content string.
                            callback.onFailure(e, response.toString());
                        }

                        @Override
                        public final void onFailure(Throwable error, String content) {
                            callback.onFailure(error, content);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(e, e.getMessage());
                }
            }

            @Override
            public final void onError(com.ralnevan.global.android.lang.Error e, JSONObject response) {
                callback.onFailure(e, response.toString());
            }

            @Override
            public final void onFailure(Throwable error, String content) {
                callback.onFailure(error, content);
            }
        });
    }

    /**
     * Sends a DELETE on the user's photo path and leaves all reply handling to the given handler;
     * replacePhoto passes its own handler here to chain the upload.
     */
    public final void deletePhoto(JsonHttpResponseHandler handler) {
        HttpRequest request = new HttpRequest();
        request.setMethod("DELETE");
        request.setPath("users/" + userId + "/photo");
        requester.send(request, handler);
    }
}
