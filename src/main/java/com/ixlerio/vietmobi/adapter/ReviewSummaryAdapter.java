/*
 * Adapts ShowItem objects to list rows built from Chanel_ReviewS_CustomList, each showing a title
 * and a thumbnail.
 */
package com.ixlerio.vietmobi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ReviewSummaryAdapter extends ArrayAdapter<ShowItem> {
    Context context;
    int resourceId;
    ArrayList<ShowItem> items = null;

    public ReviewSummaryAdapter(Context mcontext, int resId, ArrayList<ShowItem> mitems) {
        super(mcontext, resId, mitems);
        context = mcontext;
        resourceId = resId;
        items = mitems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // A recycled row is reused as is, so every row passed back must be a
        // Chanel_ReviewS_CustomList for the casts below to succeed.
        if (row == null) {
            row = new Chanel_ReviewS_CustomList(getContext());
        }

        ShowItem item = items.get(position);

        // A null item leaves the row with whatever title and image it showed before; Picasso loads
        // the image asynchronously into the reused view.
        if (item != null) {
            TextView titleView = ((Chanel_ReviewS_CustomList) row).titleView;
            ImageView imageView = ((Chanel_ReviewS_CustomList) row).imageView;
            titleView.setText(item.getTitle());

            Picasso.with(context).load(item.getImageUrl())
                    .into(imageView);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }


        return row;
    }
}
