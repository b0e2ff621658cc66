/*
 * Binds a fixed list of horoscope entries, read from HoroscopeUtils once at construction, to item
 * views in a RecyclerView. Every item view shares one click listener, and each holder receives the
 * selection listener. Each bound view is tagged with its position, which the click listener and
 * the holder's focus listener read to know which entry was acted on.
 */
package com.xiaomi.mitv.calendar.horoscope.list;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.horoscope.SelectionListener;
import com.xiaomi.mitv.calendar.horoscope.card.HoroscopeSimpleInfo;
import com.xiaomi.mitv.calendar.horoscope.card.HoroscopeUtils;

import java.util.List;

/**
 * View adapter for horoscope list.
 */
public class HoroscopeAdapter extends RecyclerView.Adapter<HoroscopeViewHolder> {

  private List<HoroscopeSimpleInfo> horoscopes;

  private SelectionListener selectionListener;

  private View.OnClickListener clickListener;

  public HoroscopeAdapter(View.OnClickListener clickListener, SelectionListener selectionListener) {
    horoscopes = HoroscopeUtils.getInstance().getHoroscopeSimpleInfo();
    this.clickListener = clickListener;
    this.selectionListener = selectionListener;
  }

  @Override
  public HoroscopeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view = inflater.inflate(R.layout.selection_view_list_item, parent, false);
    view.setOnClickListener(clickListener);
    return new HoroscopeViewHolder(view, selectionListener);
  }

  @Override
  public void onBindViewHolder(HoroscopeViewHolder holder, int position) {
    holder.image.setImageResource(horoscopes.get(position).img);
    holder.nameText.setText(horoscopes.get(position).name);
    // The tag is the only link from a view back to its entry. It must be reset on every bind,
    // because recycled views move to new positions.
    holder.itemView.setTag(position);
  }

  @Override
  public int getItemCount() {
    // A null list shows as empty.
    return horoscopes == null ? 0 : horoscopes.size();
  }
}
