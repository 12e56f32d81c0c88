/*
 * Fills a friend-picker list where each row shows a user's nickname, thumbnail, checkbox and email
 * icon. Rows are striped in two colours. The checked state of each user is kept in a map keyed by
 * user id, so it survives row recycling. Changes to a checkbox go to an optional CheckListener,
 * which is held only through getListener so getView can mute it while it restores a stored state.
 */
package com.ralnevan.global.android.social.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bitmap.ImageScaler;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.util.ImageLoader;

import java.util.HashMap;
import java.util.List;

public final class PeopleAdapter extends ArrayAdapter<User> {

    private final String layoutName = "ralnevan_friend_picker_list_item";
    /**
     * Row background colours, picked by position so that neighbouring rows alternate.
     */
    private int[] colors = new int[]{0xFFFFFFFF, 0xFFE6EDF5};
    LayoutInflater inflater;
    private List<User> users;
    /**
     * Maps a user id to whether that user is checked; a user with no entry gets false the first
     * time their row is shown.
     */
    private HashMap<String, Boolean> checkedStates;
    private CheckListener listener;

    public PeopleAdapter(Context context, int textViewResourceId, List<User> users) {
        super(context, textViewResourceId, users);
        this.users = users;
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.checkedStates = new HashMap<String, Boolean>();

    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        User user = this.users.get(position);
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(Ralnevan.__private.getLayoutId(layoutName), null);

            holder = new PeopleAdapter.ViewHolder();
            Logger.debug("PeopleAdapter", "currentPosition=" + position);
            Logger.debug("PeopleAdapter", "userId=" + user.getId());

            if (user != null) {
                holder.name = (TextView) convertView.findViewById(Ralnevan.__private.getViewId("friend_picker_list_item_name"));
                holder.icon = (ImageView) convertView.findViewById(Ralnevan.__private.getViewId("friend_picker_list_item_user_icon"));
                holder.emailIcon = (ImageView) convertView.findViewById(Ralnevan.__private.getViewId("friend_picker_email_icon"));
                holder.checkBox = (CheckBox) convertView.findViewById(Ralnevan.__private.getViewId("friend_picker_list_item_checkbox"));

                // Registered once per inflated row and reads the listener at click time, so it
                // follows later setListener calls and falls silent while the field is null.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (PeopleAdapter.this.getListener() != null) {
                            PeopleAdapter.this.getListener().onCheckedChange(buttonView, isChecked);
                        }
                    }
                });

                // The user rides on the checkbox tag so a CheckListener can tell from buttonView
                // which user was toggled.
                holder.checkBox.setTag(user);
                convertView.setTag(holder);
            }

        } else {
            holder = (PeopleAdapter.ViewHolder) convertView.getTag();
            // A recycled row's checkbox is re-tagged with the user it now shows.
            holder.checkBox.setTag(user);
        }

        if (!checkedStates.containsKey(user.getId())) {
            this.checkedStates.put(user.getId(), false);
        }

        // Position 3 gives 3 % 2 = 1, so the row gets 0xFFE6EDF5; even positions get white.
        int colorIndex = position % colors.length;

        // Without a URL the loader shows the placeholder and drops the row's earlier load, so a
        // recycled row keeps no picture of the user it showed before.
        String iconUrl = users.get(position).getThumbnailUrl();
        (new ImageLoader()).loadImage(iconUrl, holder.icon,
                BitmapFactory.decodeResource(getContext().getResources(), Ralnevan.__private.getDrawableId("no_user_icon")),
                new ImageScaler(128, 0));

        if (holder.name != null) {
            holder.name.setText(users.get(position).getNickname());
        }

        holder.user = users.get(position);

        // Detach the listener so restoring the stored state does not report a change
        CheckListener listenerBackup = this.listener;
        this.listener = null;
        holder.checkBox.setChecked(checkedStates.get(user.getId()));
        this.listener = listenerBackup;

        // The email icon appears only for users who do not have the app.
        holder.emailIcon.setVisibility(user.isHasApp()? View.INVISIBLE: View.VISIBLE);

        convertView.setBackgroundColor(colors[colorIndex]);

        return convertView;
    }

    public CheckListener getListener() {
        return listener;
    }

    public void setListener(CheckListener listener) {
        this.listener = listener;
    }

    /**
     * Hands back the adapter's own map, not a copy.
     */
    public HashMap<String, Boolean> getCheckedStates() {
        return checkedStates;
    }

    public interface CheckListener {
        public void onCheckedChange(CompoundButton buttonView, boolean isChecked);
    }

    /**
     * Per-row views found once at inflation, plus the user the row last showed.
     */
    static final class ViewHolder {
        protected ImageView icon;
        protected TextView name;
        protected ImageView emailIcon;
        protected CheckBox checkBox;
        protected User user;
    }
}
