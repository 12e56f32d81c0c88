package com.ralnevan.global.android.social.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevan.android.analytics.internal.GamesListEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bitmap.ImageScaler;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.common.Games;
import com.ralnevan.ww.android.network.util.ImageLoader;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Interface between an output display and the data that is being displayed. Specifically, this class
 * initializes all the layouts for the entries in the list that contain information about games that users can
 * play.
 */
public final class GamesAdapter extends ArrayAdapter<Game> {

    LayoutInflater inflater;
    private List<Game> games;
    private List<Game> featuredGames;
    private int featuredIndex = 0;
    private Activity activity;
    private Timer timer = new Timer();

    /**
     * Constructor.
     *
     * @param activity The activity in which the adapter instance is used.
     * @param games   The list of games to which the adapter instance connects.
     */
    public GamesAdapter(Activity activity, List<Game> games) {
        super(activity, 0, games);
        this.activity = activity;
        this.games = games;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Initializes and fills an entry of the list with information about games that users can play.
     *
     * @param position    The position within the list.
     * @param convertView A view corresponding to one of the elements in the list. May be null.
     * @param parent      The parent ViewGroup.
     * @return The view of the entry at the given position.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        Game item = this.games.get(position);
        ViewHolder holder = new ViewHolder();

        // Row 0 is always inflated fresh because it may use the header layout. A recycled view
        // last used for row 0 (holder.position == 0) is never reused for another row, since it may
        // carry the header layout and touch listener.
        if ((convertView == null || position == 0) || (position != 0 && ((ViewHolder) convertView.getTag()).position == 0)) {
            // The header layout is used only when the game at row 0 is featured with an image.
            // Otherwise row 0 gets the normal item layout.
            if ((position == 0) && (item.isFeaturedWithImage())) {

                convertView = inflater.inflate(Ralnevan.__private.getLayoutId("ralnevan_gameslist_headeritem"), null);
                RelativeLayout wrapper = (RelativeLayout) convertView;
                ImageView icon = (ImageView) wrapper.getChildAt(0);

                // The featured image is scaled to the list's measured width.
                int width = parent.getMeasuredWidth();

                new ImageLoader().loadImage(item.getFeaturedImageUrl(), icon,
                        BitmapFactory.decodeResource(getContext().getResources(), Ralnevan.__private.getDrawableId("no_user_icon")), new ImageScaler(width));
                // Touches on the featured image feed the shared gestureDetector, so horizontal
                // flings switch the featured game.
                icon.setOnTouchListener(new FeaturedTouchListener(this));
            } else {
                convertView = inflater.inflate(Ralnevan.__private.getLayoutId("ralnevan_gameslist_item"), null);
            }
            if (item != null) {

                // Name
                holder.name = (TextView) convertView.findViewById(Ralnevan.__private.getViewId("gameslist_item_name"));

                // Description
                holder.description = (TextView) convertView.findViewById(Ralnevan.__private.getViewId("gameslist_item_desc"));

                // Icon
                holder.icon = (ImageView) convertView.findViewById(Ralnevan.__private.getViewId("gameslist_item_icon"));

                // Download button
                holder.downloadButton = (ImageButton) convertView.findViewById(Ralnevan.__private.getViewId("gameslist_item_download"));

                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
            // Clears any touch listener left on a recycled view.
            convertView.setOnTouchListener(null);
        }

        if (item != null) {
            // Icon
            String iconUrl = item.getIconUrl();

            // Row 0's icon is not loaded here when row 0 uses the header layout: its image is the
            // featured image loaded above.
            if (iconUrl != null && (position != 0 || !item.isFeaturedWithImage())) {
                new ImageLoader().loadImage(iconUrl, holder.icon,
                        BitmapFactory.decodeResource(getContext().getResources(), Ralnevan.__private.getDrawableId("no_user_icon")), new ImageScaler(128, 0));
            }
            // Name
            if (holder.name != null) {
                holder.name.setText(games.get(position).getTitle());
            }

            // Description
            if (holder.description != null) {
                holder.description.setText(games.get(position).getDescription());
            }

            if (holder.downloadButton != null) {

                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        JSONObject json = new JSONObject();

                        try {
                            // Click analytics payload. is_incented, campaign_id and incent_amt are
                            // always sent as 0.
                            json.put("appkey", item.getAppKey())
                                    .put("is_featured", item.isFeaturedWithImage())
                                    .put("is_incented", 0)
                                    .put("campaign_id", 0)
                                    .put("featured_slotnum", item.getIndex())
                                    .put("list_slotnum", item.getRank())
                                    .put("incent_amt", 0);

                            Ralnevan.__private.getEventReporter().report(
                                    new GamesListEvent("GAMECLICK", json));
                        }
                        catch (Exception e) {
                            // A failed analytics report is only logged and does not stop the game
                            // from opening.
                            Logger.error("GamesAdapter", "Error reporting analytics event:", e);
                        }


                        try {
                            Games.openGame(getContext(), item);

                        } catch (com.ralnevan.global.android.lang.Error e) {
                            // If the game cannot be opened, the error's localized description is
                            // shown in a dialog with a single OK button.
                            Logger.error("GamesAdapter", "Game not opened.", e);

                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(Ralnevan.__private.getStringId("error_opening_game"))
                                    .setMessage(e.getLocalizedDescription())
                                    .setPositiveButton(getContext().getString(Ralnevan.__private.getStringId("ok")), null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                });
            }
        }

        // holder.position is read when this view is recycled, to detect a view that last showed
        // row 0.
        holder.game = games.get(position);
        holder.position = position;

        return convertView;
    }

    public void stopFeaturedRotation() {
        // A cancelled java.util.Timer cannot be scheduled again, so startFeaturedRotation creates
        // a new one.
        timer.cancel();
    }

    /**
     * Every 20 seconds, after an initial 20 s delay, row 0 is replaced with the next featured
     * game. The list change and the refresh are posted to the UI thread, which draws the list and
     * takes the flings. With an empty list the index is reset to 0 and nothing changes. A rotation
     * already running is stopped first.
     */
    public void startFeaturedRotation(final List<Game> featuredGames) {
        this.featuredGames = featuredGames;
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (GamesAdapter.this.featuredGames.size() == 0) {
                            featuredIndex = 0;
                        } else {
                            // Advances with wrap-around. For example, with 3 featured games index 2
                            // becomes 0.
                            featuredIndex = (++featuredIndex) % GamesAdapter.this.featuredGames.size();
                            Logger.debug("GamesAdapter", "Next featured game: " + featuredIndex);

                            games.set(0, GamesAdapter.this.featuredGames.get(featuredIndex));

                            activity.runOnUiThread(new NextFeaturedRunnable(GamesAdapter.this));
                        }
                    }
                });
            }
        }, 20000, 20000);
    }

    /**
     * Handles swipes on the featured image. A left fling shows the next featured game and a right
     * fling shows the previous one.
     */
    private final class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            float dx = e1.getX() - e2.getX();

            // A fling counts only when it moves more than 120 px horizontally at a horizontal
            // speed above 200 px/s. dx > 120 means the finger moved left.
            if ((dx > 120) && (Math.abs(velocityX) > 200)) {
                if (featuredGames.size() == 0) {
                    featuredIndex = 0;
                } else {
                    featuredIndex = (++featuredIndex) % featuredGames.size();
                    Logger.debug("GamesAdapter", "Next featured game: " + featuredIndex);

                    games.set(0, featuredGames.get(featuredIndex));

                    activity.runOnUiThread(new NextFeaturedRunnable(GamesAdapter.this));
                }

            } else if ((e2.getX() - e1.getX() > 120) && (Math.abs(velocityX) > 200)) {
                if (featuredGames.size() == 0) {
                    featuredIndex = 0;
                } else {
                    featuredIndex--;
                    // Wraps backward. For example, with 3 featured games index 0 becomes 2.
                    if (featuredIndex < 0) featuredIndex = featuredGames.size() - 1;
                    // Also brings the index back into range if the featured list has shrunk since
                    // it was last set.
                    featuredIndex = featuredIndex % featuredGames.size();
                    Logger.debug("GamesAdapter", "Previous featured game: " + featuredIndex);
                    games.set(0, featuredGames.get(featuredIndex));
                    activity.runOnUiThread(new PreviousFeaturedRunnable(GamesAdapter.this));
                }
            }
            return false;
        }
    }

    /**
     * One detector per adapter, shared by every FeaturedTouchListener this adapter creates.
     */
    final GestureDetector gestureDetector = new GestureDetector(new FlingListener());

    static final class ViewHolder {
        protected ImageView icon = null;
        protected TextView name = null;
        protected TextView description = null;
        protected Game game = null;
        protected ImageButton downloadButton = null;
        protected int position = -1;
    }
}
