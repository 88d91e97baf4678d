/*
 * Binds ListItem rows to a layout with a title and a logo, loading each logo from its url in the
 * background. The list passed in is shared with the base ArrayAdapter, so both read the same
 * items. Each row's holder keeps its views and its current image load, so a recycled row can
 * cancel the load it started before.
 */
package com.am.tar.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.am.tar.R;
import com.am.tar.services.ImageLoadTask;

import java.util.ArrayList;

public class ItemAdapter extends ArrayAdapter<ListItem> {

    Context context;
    int layoutResId;
    ArrayList<ListItem> items = new ArrayList<ListItem>();

    public ItemAdapter(Context context, int layoutResourceId, ArrayList<ListItem> items) {
        super(context, layoutResourceId, items);
        layoutResId = layoutResourceId;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder = null;

        if (row == null) {
            // The context must be an Activity, since the inflater comes from it; inflating against
            // parent without attaching keeps the row's layout params.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);
            holder = new ItemHolder();
            holder.title = row.findViewById(R.id.txt_actn);
            holder.logo = row.findViewById(R.id.img_logo);
            row.setTag(holder);
        } else {
            holder = (ItemHolder) row.getTag();
        }

        ListItem item = items.get(position);
        holder.title.setText(item.getTitle());
        // A recycled row drops the logo and the load of the item it showed before; each bind of a
        // row with an image starts a new background load for that row's logo view.
        if (holder.loadIcon != null) holder.loadIcon.cancel(false);
        holder.logo.setImageDrawable(null);
        // An empty url, which ListItem makes from "NA", leaves the logo blank and starts no load.
        if (!item.getImageUrl().isEmpty()){
            holder.loadIcon = new ImageLoadTask(holder.logo);
            holder.loadIcon.execute(item.getImageUrl());
        }

        return row;
    }

    static class ItemHolder {
        TextView title;
        ImageView logo;
        ImageLoadTask loadIcon;
    }
}
