/*
 * Binds the ad item's five news entries and its shop to six cards, or hides the whole block when
 * there is no news.
 */
package com.xiaomi.mitv.calendar.month;

import android.view.View;

import com.xiaomi.mitv.calendar.R;

public class NewDayAdHolder extends DayDetailViewHolder {
    private View root, todayFocus;
    private NewDayCardView hotspotCard, pointCard, hotCard, shopCard, starCard, curiousCard;

    public NewDayAdHolder(View view) {
        super(view);
        root = view.findViewById(R.id.root);
        todayFocus = view.findViewById(R.id.today_focus);
        hotspotCard = (NewDayCardView) view.findViewById(R.id.ad_hotspot);
        pointCard = (NewDayCardView) view.findViewById(R.id.ad_point);
        hotCard = (NewDayCardView) view.findViewById(R.id.ad_hot);
        shopCard = (NewDayCardView) view.findViewById(R.id.ad_shop);
        starCard = (NewDayCardView) view.findViewById(R.id.ad_star);
        curiousCard = (NewDayCardView) view.findViewById(R.id.ad_curious);
    }

    @Override
    public void bind(DayDetailViewHolder holder, NewDayItem item) {
        // Background images are set on every bind, before the empty check, so they are in place
        // even while the block is hidden.
        hotspotCard.setImage(R.drawable.new_day_hotvideo_bg);
        pointCard.setImage(R.drawable.new_day_wholepoint_bg);
        hotCard.setImage(R.drawable.new_day_hot_bg);
        starCard.setImage(R.drawable.new_day_star_bg);
        curiousCard.setImage(R.drawable.new_day_curious_bg);
        shopCard.setImage(R.drawable.new_day_shop_bg);

        // With no news, the block is hidden and today_focus becomes focusable; with news,
        // today_focus is made unfocusable and the block is shown.
        if (item.news == null || item.news.isEmpty()) {
            root.setVisibility(View.GONE);
            todayFocus.setFocusable(true);
            return;
        }
        todayFocus.setFocusable(false);
        root.setVisibility(View.VISIBLE);
        // News is read by fixed position 0 to 4, so the list must hold at least five entries;
        // entry 0 fills the hotspot card and entry 4 fills the curious card.
        shopCard.setShop(item.shop);
        hotspotCard.setContent(item.news.get(0));
        pointCard.setContent(item.news.get(1));
        hotCard.setContent(item.news.get(2));
        starCard.setContent(item.news.get(3));
        curiousCard.setContent(item.news.get(4));
    }
}
