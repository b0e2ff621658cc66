/*
 * Shows one menu row, made of an icon, a title and an optional arrow, filled from a MenuItem; the
 * row's view id becomes the item's id, which MenuPanel uses to link focus between rows.
 */
package com.xiaomi.mitv.calendar.menu;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.calendar.R;

public class MenuItemView extends MenuItemViewBase {

    private ImageView iconView;
    private TextView nameView;
    private ImageView arrowView;
    private boolean enabled = true;
    private int defaultId = -100;

    public MenuItemView(Context context, MenuItem item) {
        super(context);
        initViews(context);
        setData(item);
    }

    /**
     * Must run before setData, which writes into the three views found here; the arrow starts
     * hidden.
     */
    private void initViews(Context context) {
        inflate(context, R.layout.menu_item, this);

        iconView = (ImageView) findViewById(R.id.menu_item_icon);
        nameView = (TextView) findViewById(R.id.menu_item_name);
        arrowView = (ImageView) findViewById(R.id.menu_item_arrow);
        arrowView.setVisibility(View.GONE);
    }

    @Override
    public int getItemType() {
        return 1;
    }

    /**
     * Can only switch the arrow on, never off, so rows without the arrow rely on the hidden state
     * set in initViews.
     */
    @Override
    public void setData(MenuItem item) {
        iconView.setImageResource(item.iconRes);
        nameView.setText(item.title);
        setId(item.id);
        // only the items with id 1 and 2 show the arrow
        if(item.id == 1 || item.id == 2) {
            arrowView.setVisibility(View.VISIBLE);
        }
    }

}
