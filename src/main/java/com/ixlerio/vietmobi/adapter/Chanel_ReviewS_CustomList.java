/*
 * A LinearLayout that inflates list_show into itself as its children, then keeps the title
 * TextView and the image ImageView in public fields for a caller to fill; either is null if the
 * layout lacks that id.
 */
package com.ixlerio.vietmobi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlerio.vietmobi.R;

public class Chanel_ReviewS_CustomList extends LinearLayout {
    public TextView titleView;
    public ImageView imageView;

    public Chanel_ReviewS_CustomList(Context mContext) {
        super(mContext);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_show, this, true);

        titleView = (TextView) findViewById(R.id.title);
        imageView = (ImageView) findViewById(R.id.image);
    }
}
