package com.ralnevan.global.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.global.android.data.tunnel.TunnelWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing a data structure corresponding to a game.
 *
 */
public class Game implements Parcelable, TunnelTransmittable
{

    private String uid;
    private String publisherName;
    private boolean installed;

    private String title;
    private String description;
    private String packageName;
    private String iconUrl;
    private boolean featured;
    private String featuredImageUrl;
    private String appKey;

    /**
     * index and rank are only set by the caller. JSON never reads or writes them, so they are lost
     * through toJson and the tunnel.
     */
    private int index;

    private int rank;


    /**
     * getTitle
     *
     * @return the title of the game
     */
    public final String getTitle() { return this.title; };

    /**
     * getDescription
     *
     * @return description of the game
     */
    public final String getDescription() { return this.description; };

    /**
     * getPackageName
     *
     * @return package name of the game
     */
    public final String getPackageName() { return this.packageName; };

    /**
     * getIconUrl
     *
     * @return icon url of the game
     */
    public final String getIconUrl() { return this.iconUrl; };

    /**
     * isFeaturedWithImage
     *
     * @return true, if the game is featured and has an image
     */
    public final boolean isFeaturedWithImage() { return (this.featured && this.featuredImageUrl != null && this.featuredImageUrl.length()!=0); };

    /**
     * isFeatured
     *
     * @return true, if the game is featured
     */
    public final boolean isFeatured() { return this.featured; };

    /**
     * getFeaturedImageUrl
     *
     * @return the featured image url
     */
    public final String getFeaturedImageUrl() { return this.featuredImageUrl; };

    /**
     * getAppKey
     *
     * @return app key
     */
    public final String getAppKey() { return this.appKey; };

    /**
     * setIndex
     *
     * @param index The index of the game in the array.
     */
    public final void setIndex(int index) { this.index = index; };

    /**
     * getIndex
     *
     * @return The index of the game in the array.
     */
    public final int getIndex() { return this.index; };

    /**
     * setRank
     *
     * @param rank The rank of the game in the array.
     */
    public final void setRank(int rank) { this.rank = rank; };

    /**
     * getRank
     *
     * @return The rank of the game in the array.
     */
    public final int getRank() { return this.rank; };


    /**
     * populateFromJson
     *
     * Populates fields based upon JSON response.
     *
     * @param jsonObject A JSON representation of the game.
     */
    public final void populateFromJson(JSONObject jsonObject) throws JSONException {
        // Keys are read in this order. getString and getBoolean throw on a missing or mistyped
        // key, so fields before the first failure take new values and the rest keep what they had.
        try {
            uid = jsonObject.getString(Field.UID.getKey());
            publisherName = jsonObject.getString(Field.PUBLISHER_NAME.getKey());
            // Only installed is optional here: a missing key yields false instead of ending the
            // parse.
            installed = jsonObject.optBoolean(Field.INSTALLED.getKey());
            description = jsonObject.getString(Field.DESCRIPTION.getKey());
            title = jsonObject.getString(Field.TITLE.getKey());
            packageName = jsonObject.getString(Field.PACKAGE_NAME.getKey());
            iconUrl = jsonObject.getString(Field.ICON_URL.getKey());
            featured = jsonObject.getBoolean(Field.FEATURED.getKey());
            this.featuredImageUrl = jsonObject.getString(Field.FEATURED_IMAGE_URL.getKey());
            appKey = jsonObject.getString(Field.APP_KEY.getKey());
        } catch(JSONException e) {
            // The exception is logged and rethrown, so a caller can tell a partly populated Game
            // from a full one.
            e.printStackTrace();
            throw e;
        };

        return;
    };

    public Game() {};

    // For Parcelable interface

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {};

    public static final Parcelable.Creator<Game> CREATOR = new Parcelable.Creator() {
        public Game createFromParcel(Parcel in) {
            return new Game();
        }

        public Game[] newArray(int size) {
            return new Game[size];
        }
    };
    // End Parcelable interface

    public JSONObject toJson()
    {
        // JSONObject.put with a null value removes the key, so any string field that is still
        // unset is left out instead of written as JSON null.
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put(Field.UID.getKey(), this.uid);
            jsonObject.put(Field.PUBLISHER_NAME.getKey(), this.publisherName);
            jsonObject.put(Field.INSTALLED.getKey(), this.installed);
            jsonObject.put(Field.APP_KEY.getKey(), this.appKey);
            jsonObject.put(Field.DESCRIPTION.getKey(), this.description);
            jsonObject.put(Field.PACKAGE_NAME.getKey(), this.packageName);
            jsonObject.put(Field.FEATURED.getKey(), this.featured);
            jsonObject.put(Field.FEATURED_IMAGE_URL.getKey(), this.featuredImageUrl);
            jsonObject.put(Field.ICON_URL.getKey(), this.iconUrl);
            jsonObject.put(Field.TITLE.getKey(), this.title);
        }
        catch (JSONException e)
        {
            // Every key is a fixed non-null constant, so put has no reason to fail here. The
            // checked exception is rethrown unchecked.
            throw new RuntimeException(e);
        }
        return jsonObject;
    }

    @Override
    public String toJsonStringForTunnel()
    {
        // The tunnel carries toJson output, which updateWithJsonObjectFromTunnel feeds back
        // through populateFromJson.
        return TunnelWrapper.wrapJson("Game", this.toJson());
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject)
    {
        try
        {
            this.populateFromJson(jsonObject);
        }
        catch (JSONException e)
        {
            // A required key is missing; the checked exception is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Enumeration of all fields in a Game object.
     *
     */
    public enum Field
    {
        /**
         * These strings are the wire keys used for both reading and writing. Several differ from
         * the Java names: TITLE is "name", UID is "id" and FEATURED_IMAGE_URL is
         * "promotion_image_url".
         */
        UID ("id"),
        PUBLISHER_NAME("publisher"),
        INSTALLED ("installed"),
        TITLE ("name"),
        DESCRIPTION ("description"),
        PACKAGE_NAME ("package_name"),
        FEATURED_IMAGE_URL ("promotion_image_url"),
        ICON_URL ("icon_url"),
        APP_KEY ("app_key"),
        FEATURED ("featured");

        private String mKey;

        Field(String key)
        {
            mKey = key;
        }

        public final String getKey()
        {
            return mKey;
        }
    }
}
