/*
 * Shows a list of image URLs as clickable icons, one per row, and hands each row's click handling
 * and image loading to an AvatarCallback. Each inflated row keeps a ViewHolder in its tag, so a
 * recycled row reuses its icon view and only gets the new listener and image.
 */
package com.ralnevan.global.android.social.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.logging.Logger;

import java.util.List;

public final class AvatarAdapter extends ArrayAdapter<String> {

    LayoutInflater inflater;
    private List<String> items;
    private AvatarCallback callback;

    public AvatarAdapter(Context context, List<String> items, AvatarCallback callback) {
        super(context, 0, items);
        this.items = items;
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.callback = callback;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        String item = this.items.get(position);
        ViewHolder holder = null;
        ImageView icon = null;

        // First use of a row: inflate it, find the icon once, and store it in the tag for later
        // reuse.
        if ((convertView == null)) {

            convertView = inflater.inflate(Ralnevan.__private.getLayoutId("ralnevan_avatar_picker_item"), null);
            icon = (ImageView) convertView.findViewById(Ralnevan.__private.getViewId("icon"));

            holder = new AvatarAdapter.ViewHolder();
            Logger.debug("AvatarAdapter", "currentPosition=" + position);
            Logger.debug("AvatarAdapter", "icon=" + item);

            holder.icon = icon;
            convertView.setTag(holder);
            if (item != null) {
                icon.setOnClickListener(callback.createClickListener(item));
            }
        } else {
            // Recycled row: the listener is replaced so a click reports this position's URL, not
            // the one the row showed before.
            holder = (AvatarAdapter.ViewHolder) convertView.getTag();
            icon = holder.icon;
            icon.setOnClickListener(callback.createClickListener(item));
        }

        // Runs for new and recycled rows alike, so the icon always shows the current item.
        callback.bindImage(icon, item);

        return convertView;
    }
    
    public interface AvatarCallback {
    	
    	public View.OnClickListener createClickListener(String imageUrl);
    	
    	public void bindImage(ImageView view, String imageUrl);
    	
    }

    static final class ViewHolder {
        protected ImageView icon;
    }
}
