/*
 * A LinearLayout row for the review list that inflates list_hai into itself and keeps its title,
 * actor and image views in public fields, so callers fill a row without repeated lookups.
 */
package com.ixlerio.vietmobi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlerio.vietmobi.R;

public class Chanel_ReviewH_CustomList extends LinearLayout {
    public TextView titleView;
    public TextView actorView;
    public ImageView imageView;

    public Chanel_ReviewH_CustomList(Context mContext) {
        super(mContext);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, this view becomes the parent of the inflated children, so the
        // findViewById calls below search inside them.
        inflater.inflate(R.layout.list_hai, this, true);

        titleView = (TextView) findViewById(R.id.title);
        actorView = (TextView) findViewById(R.id.dienvien);
        imageView = (ImageView) findViewById(R.id.image);
    }
}
