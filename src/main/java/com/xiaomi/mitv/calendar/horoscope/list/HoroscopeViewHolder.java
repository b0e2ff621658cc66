/*
 * Holds the image and name views of one horoscope item, and turns focus gain into a selection
 * callback.
 */
package com.xiaomi.mitv.calendar.horoscope.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.horoscope.SelectionListener;

/**
 * View holder for horoscope item in list.
 */
public class HoroscopeViewHolder extends RecyclerView.ViewHolder {

  ImageView image;

  TextView nameText;

  public HoroscopeViewHolder(View itemView, SelectionListener selectionListener) {
    super(itemView);
    image = (ImageView)itemView.findViewById(R.id.selection_item_horoscope_image);
    nameText = (TextView)itemView.findViewById(R.id.selection_item_horoscope_name);

    itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // The position comes from the tag HoroscopeAdapter sets in onBindViewHolder. Before a
        // bind, the tag is absent and nothing is reported.
        if (hasFocus) {
          Object tag = v.getTag();
          if (tag != null && tag instanceof Integer) {
            if (selectionListener != null) {
              selectionListener.onSelected((int) tag);
            }
          }
        }

        // Selected state mirrors focus on both children, so their state-based drawables and text
        // colours follow the focused item.
        image.setSelected(hasFocus);
        nameText.setSelected(hasFocus);
      }
    });
  }
}
