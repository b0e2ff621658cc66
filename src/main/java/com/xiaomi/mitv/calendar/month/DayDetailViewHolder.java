/*
 * Declares the shared base for day-detail list row holders, which each fill their own views from
 * one NewDayItem.
 */
package com.xiaomi.mitv.calendar.month;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class DayDetailViewHolder extends RecyclerView.ViewHolder {
    public DayDetailViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(DayDetailViewHolder holder, NewDayItem itemData);
}
