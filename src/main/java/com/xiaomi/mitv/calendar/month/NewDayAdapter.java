/*
 * Feeds a list of NewDayItem objects to a RecyclerView, choosing a holder and layout from each
 * item's type and letting the holder draw it. The setters put fetched events, shop or news into
 * the matching item. Each then refreshes a fixed position: 0 for events and the last position for
 * the ad item, which matches the order NewDayItem.createItems builds.
 */
package com.xiaomi.mitv.calendar.month;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.volley.DayNews;
import com.xiaomi.mitv.calendar.volley.DayShop;

import java.util.ArrayList;
import java.util.List;

public class NewDayAdapter extends RecyclerView.Adapter {
    private List<NewDayItem> items;
    private LayoutInflater inflater;

    public NewDayAdapter(Context context, List<NewDayItem> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Both weather types share WeatherViewHolder with different layouts and pass their type on.
     * TYPE_EVENTS and any other value, such as -1, get an EventsViewHolder. Layouts are inflated
     * without a parent.
     */
    public DayDetailViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        DayDetailViewHolder viewHolder = null;
        View view = null;
        if (viewType == NewDayItem.TYPE_WEATHER_TODAY || viewType == NewDayItem.TYPE_WEATHER) {
            view = inflater.inflate(viewType == NewDayItem.TYPE_WEATHER_TODAY ?
                    R.layout.new_day_detail_weather : R.layout.new_day_detail_weather2, null);
            viewHolder = new WeatherViewHolder(view, viewType);
        } else if (viewType == NewDayItem.TYPE_CONSTELLATION) {
            view = inflater.inflate(R.layout.new_day_detail_constellation, null);
            viewHolder = new ConstellationHolder(view);
        } else if (viewType == NewDayItem.TYPE_AD) {
            view = inflater.inflate(R.layout.new_day_detail_ad, null);
            viewHolder = new NewDayAdHolder(view);
        } else {
            view = inflater.inflate(R.layout.new_day_detail_events, null);
            viewHolder = new EventsViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((DayDetailViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * The holder is passed to itself as bind's first argument, together with the item at this
     * position.
     */
    public void bindItem(DayDetailViewHolder holder, int position) {
        holder.bind(holder, items.get(position));
    }

    /**
     * Only the first TYPE_AD item gets the shop. The change is reported at the last position
     * rather than at that item's own index, so the ad item must be last for it to redraw.
     */
    public void setShop(DayShop shop) {
        if (items == null || items.isEmpty()) return;
        for (NewDayItem item : items) {
            if (item.getType() == NewDayItem.TYPE_AD) {
                item.shop = shop;
                notifyItemChanged(items.size() - 1);
                break;
            }
        }
    }

    /**
     * Stores the events in the first TYPE_EVENTS item and refreshes position 0, where createItems
     * places that item.
     */
    public void setEvents(ArrayList<CalendarEvent> events) {
        if (items == null || items.isEmpty()) return;
        for (NewDayItem item : items) {
            if (item.getType() == NewDayItem.TYPE_EVENTS) {
                item.events = events;
                notifyItemChanged(0);
                break;
            }
        }
    }

    /**
     * Same rule as setShop: the first TYPE_AD item takes the news, and the last position is
     * refreshed.
     */
    public void setNews(List<DayNews> news) {
        if (items == null || items.isEmpty()) return;
        for (NewDayItem item : items) {
            if (item.getType() == NewDayItem.TYPE_AD) {
                item.news = news;
                notifyItemChanged(items.size() - 1);
                break;
            }
        }
    }

    /**
     * Refreshes position 0 only when some item is of TYPE_EVENTS.
     */
    public void notifyEventsChanged(boolean reversed) {
        if (items == null || items.isEmpty()) return;
        for (NewDayItem item : items) {
            if (item.getType() == NewDayItem.TYPE_EVENTS) {
                notifyItemChanged(0);
                break;
            }
        }
    }

    public void notifyTopItemChanged() {
        if (items == null || items.isEmpty()) return;
        notifyItemChanged(0);
    }
}
