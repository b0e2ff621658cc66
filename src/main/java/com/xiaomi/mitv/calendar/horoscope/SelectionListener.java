/*
 * Callback through which the horoscope list reports a selected item's position.
 */
package com.xiaomi.mitv.calendar.horoscope;

public interface SelectionListener {
  /**
   * Called when an horoscope item is selected.
   *
   * @param position index of selected item.
   */
  void onSelected(int position);
}
