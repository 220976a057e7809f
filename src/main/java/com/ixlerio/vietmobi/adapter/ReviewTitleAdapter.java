/*
 * Adapts ReviewItem objects to title-only list rows built from Chanel_ReviewDS_CustomList.
 */
package com.ixlerio.vietmobi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ReviewTitleAdapter extends ArrayAdapter<ReviewItem> {
    Context context;
    int resourceId;
    ArrayList<ReviewItem> items = null;

    public ReviewTitleAdapter(Context mcontext, int resId, ArrayList<ReviewItem> mitems) {
        super(mcontext, resId, mitems);
        context = mcontext;
        resourceId = resId;
        items = mitems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // A new row is created only when none is recycled, and a recycled row must be a
        // Chanel_ReviewDS_CustomList for the cast below.
        if (row == null) {
            row = new Chanel_ReviewDS_CustomList(getContext());
        }

        ReviewItem item = items.get(position);

        // A null item keeps the recycled row's previous title.
        if (item != null) {
            TextView titleView = ((Chanel_ReviewDS_CustomList) row).titleView;
            titleView.setText(item.getTitle());
        }


        return row;
    }
}
