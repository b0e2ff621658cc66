/*
 * Shows one clickable ad card and launches its target. The host fills it with setImage and then
 * either setContent for news or setShop for a shop offer. Each fill overwrites the title, the
 * text, the stored intent uri and the shop flag, so the last fill decides what a click reports and
 * opens. onClick reports first, then parses and starts the stored uri.
 */
package com.xiaomi.mitv.calendar.month;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.calendar.util.ReportUtil;
import com.xiaomi.mitv.calendar.volley.DayNews;
import com.xiaomi.mitv.calendar.volley.DayShop;

/**
 * One card of the day detail's ad row: a title over a line of text on the card's background. A
 * news card shows its group's name and first item, a shop card its title and description; a click
 * opens the intent the item names and reports the click.
 */
public class NewDayCardView extends LinearLayout implements View.OnClickListener {
    private TextView titleText;
    private TextView contentText;
    private String intentUri;
    /**
     * Set by whichever fill ran last; it only chooses between the shop click report and the news
     * click report.
     */
    private boolean shop;

    public NewDayCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM);
        setFocusable(true);
        setClickable(true);
        titleText = new TextView(context);
        contentText = new TextView(context);
        addView(titleText);
        addView(contentText);
        setOnClickListener(this);
    }

    public void setImage(int resId) {
        setBackgroundResource(resId);
    }

    public void setContent(DayNews news) {
        shop = false;
        // Only the first item is shown and opened; a null or empty list leaves the text empty and
        // no intent uri.
        DayNews.Items item = news.items == null || news.items.isEmpty() ? null : news.items.get(0);
        titleText.setText(news.name);
        contentText.setText(item == null ? null : item.title);
        // A null anywhere in target, params or android_intent leaves intentUri null instead of
        // throwing here.
        intentUri = item == null || item.target == null || item.target.params == null ? null
                : item.target.params.android_intent;
    }

    public void setShop(DayShop dayShop) {
        shop = true;
        titleText.setText(dayShop == null ? null : dayShop.getTitle());
        contentText.setText(dayShop == null ? null : dayShop.getDesc());
        intentUri = dayShop == null ? null : dayShop.getIntent();
    }

    @Override
    public void onClick(View v) {
        // The report goes out before the launch, so the click is counted even when opening fails
        // below.
        if (shop) {
            ReportUtil.reportClickShop();
        } else {
            ReportUtil.reportClickNews();
        }
        try {
            Intent intent = Intent.parseUri(intentUri, 0);
            // Lets the start work even when the view's context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception e) {
            Log.w("CAL-NewDayCardView", "onClick, cannot open " + intentUri, e);
        }
    }
}
