/*
 * Fills the day-detail card for one date: the day number, the month label, the lunar date and the
 * almanac text, plus a vertical list of clickable rows below them. On every bind the list is
 * cleared and rebuilt. If there are no events, or the cloud account is not logged in or not
 * authorized, it holds a single issue row. Otherwise it holds up to three event rows with top,
 * middle and bottom backgrounds, and a final "more" row when the day has over three events. All
 * rows come from one layout, show either its event section or its issue section, and enter the
 * list through addItemView. The focus listeners of every row share this holder's two animator
 * sets.
 */
package com.xiaomi.mitv.calendar.month;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.tracking.DateFormatter;
import com.xiaomi.mitv.calendar.util.AccountUtil;
import com.xiaomi.mitv.calendar.util.FontHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 特殊处理的View Holder类， 用于处理日程，日程为空，日程未登录这三种情况
 *
 */
public class EventsViewHolder extends DayDetailViewHolder {

    /**
     * Taken from the item view. It is used to inflate rows, read resources and start activities,
     * and it is cast to NewDayDetailActivity or Activity where a row needs the host screen.
     */
    private Context context;
    private LayoutInflater inflater;
    private TextView monthText;
    private TextView dayText;
    private TextView lunarText;
    private TextView huangliText;
    /**
     * Container that bind empties and refills; every row is appended to it through addItemView.
     */
    private LinearLayout eventsList;

    /**
     * Both animator sets are shared by every row this holder adds; focus points the enlarge set at
     * the focused row. An event or more row that loses focus shrinks through its own copy of the
     * narrow set, so the next row's shrink does not cancel it.
     */
    private AnimatorSet enlargeAnim;
    private AnimatorSet narrowAnim;

    public EventsViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        inflater = LayoutInflater.from(context);
        monthText = (TextView) itemView.findViewById(R.id.month);
        dayText = (TextView) itemView.findViewById(R.id.day);
        lunarText = (TextView) itemView.findViewById(R.id.lunardate);
        huangliText = (TextView) itemView.findViewById(R.id.huangli);
        eventsList = (LinearLayout) itemView.findViewById(R.id.eventslist);
        // Loaded once per holder, so each row's focus listener retargets the same enlarge set
        // instead of loading its own.
        enlargeAnim = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.item_scale_enlarge);
        narrowAnim = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.item_scale_narrow);
    }

    // 当天日程超过3个时，最后一项为更多的item
    private void addMoreItem() {
        // Inflated with no parent, so the layout params of the XML root are not applied;
        // addItemView supplies the params before the row is added.
        View item = inflater.inflate(R.layout.new_day_detail_events_item, null);
        // Bottom background, because bind calls this only after the three event rows, which makes
        // it the last row.
        item.findViewById(R.id.root).setBackgroundResource(R.drawable.new_day_item_bg_bottom);

        final View root = item.findViewById(R.id.root);
        root.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    enlargeAnim.setTarget(root);
                    enlargeAnim.start();
                } else {
                    AnimatorSet narrow = narrowAnim.clone();
                    narrow.setTarget(root);
                    narrow.start();
                }
            }
        });

        // Hides the time/title section and the issue arrow and right text, so only the left label
        // of the issue section is visible.
        item.findViewById(R.id.type_event).setVisibility(View.GONE);
        item.findViewById(R.id.type_issue).setVisibility(View.VISIBLE);
        item.findViewById(R.id.issue_arrow).setVisibility(View.GONE);
        item.findViewById(R.id.issue_right).setVisibility(View.GONE);

        TextView leftText = (TextView) item.findViewById(R.id.issue_left);
        leftText.setText(R.string.events_more);

        // Opens the full event list with no extras; any exception from starting the activity is
        // printed and swallowed.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent cloudEventIntent = new Intent(context, ShowEventListActivity.class);
                    context.startActivity(cloudEventIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        addItemView(item);
    }

    // 添加item到布局中
    private void addItemView(View item) {
        // Both dimensions wrap content, and only a bottom margin is set, so rows are separated by
        // the divider dimension while the first row sits flush with the top of the list.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.new_day_event_item_divider));
        item.setLayoutParams(params);
        eventsList.addView(item);
    }

    // 给item填写内容
    private void bindEventItem(final CalendarEvent event, View item, final Calendar calendar, final boolean scrollOnFocus) {
        final View root = item.findViewById(R.id.root);
        root.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    enlargeAnim.setTarget(root);
                    enlargeAnim.start();
                    // Scrolls only when the holder is hosted by NewDayDetailActivity; in any other
                    // host, focus just animates the row.
                    if (scrollOnFocus && context != null && context instanceof NewDayDetailActivity) {
                        ((NewDayDetailActivity)context).scrollToTop();
                    }
                } else {
                    AnimatorSet narrow = narrowAnim.clone();
                    narrow.setTarget(root);
                    narrow.start();
                }
            }
        });

        item.findViewById(R.id.type_event).setVisibility(View.VISIBLE);
        item.findViewById(R.id.type_issue).setVisibility(View.GONE);

        TextView timeText = (TextView) item.findViewById(R.id.event_timeRange);
        TextView titleText = (TextView) item.findViewById(R.id.event_eventsTitle);

        long start = event.startMillis;
        long end = event.endMillis;

        Date startDate = new Date(start);
        Date endDate = new Date(end);
        // 24-hour clock in the default time zone. For example, an event from 9:05 to 14:30 shows
        // "09:05-14:30". An event that ends on a later day still shows only the two clock times.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        timeText.setText(df.format(startDate) + "-" + df.format(endDate));
        // A null title falls back to a fixed English placeholder.
        titleText.setText((event.title != null) ? event.title.toString() : "No Event Title");

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent cloudEventIntent = new Intent(context, EventDetailActivity.class);
                    // The detail screen receives both the day's Calendar and the tapped event, so
                    // it can show the event in the context of that date.
                    cloudEventIntent.putExtra("calendar", calendar);
                    cloudEventIntent.putExtra("selected_event", event);
                    // Lets the start succeed even when the context is not an Activity.
                    cloudEventIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(cloudEventIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        addItemView(item);
    }

    // 事件列表第一项
    private void addFirstEventItem(CalendarEvent event, Calendar calendar) {
        View item = inflater.inflate(R.layout.new_day_detail_events_item, null);
        // Top background, because this row always comes first in the list.
        item.findViewById(R.id.root).setBackgroundResource(R.drawable.new_day_item_bg_top);
        bindEventItem(event, item, calendar, true);
    }

    // 提示项,没事件，未登录，未授权
    private void addIssueItem(final boolean isLogin, final boolean isAuthorize) {
        Log.i("CAL-ViewHolderEvents", "===> addIssue, isLogin/isAuthorize = "
                + isLogin + "/" + isAuthorize);

        // When shown, the issue row is the only row in the list, so it takes the top background.
        View item = inflater.inflate(R.layout.new_day_detail_events_item, null);
        final View root = item.findViewById(R.id.root);
        root.setBackgroundResource(R.drawable.new_day_item_bg_top);

        root.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    enlargeAnim.setTarget(root);
                    enlargeAnim.start();
                    // Unlike the event rows, this row always scrolls the screen to the top when it
                    // gains focus.
                    if (context != null && context instanceof NewDayDetailActivity) {
                        ((NewDayDetailActivity)context).scrollToTop();
                    }
                } else {
                    // This row is alone in the list, so no other row's shrink competes for the
                    // shared narrow set.
                    narrowAnim.setTarget(root);
                    narrowAnim.start();
                }
            }
        });

        // Three outcomes. Logged in and authorized (which here means the day has no events) opens
        // the event list. Logged in but not authorized starts the cloud-open flow with the context
        // cast to Activity. Not logged in starts adding an account, but only when the context is
        // an Activity.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLogin) {
                    if (isAuthorize) {
                        try {
                            Intent cloudEventIntent = new Intent(context, ShowEventListActivity.class);
                            context.startActivity(cloudEventIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        AccountUtil.startCloudOpen((Activity) context);
                    }
                } else {
                    if (context instanceof Activity) {
                        AccountUtil.addCloudAccount((Activity) context);
                    }
                }
            }
        });

        item.findViewById(R.id.type_event).setVisibility(View.GONE);
        item.findViewById(R.id.type_issue).setVisibility(View.VISIBLE);
        TextView leftText = (TextView) item.findViewById(R.id.issue_left);
        // The nested choice resolves as follows: not logged in gives events_login, logged in but
        // not authorized gives authorize, and both true gives today_no_events.
        leftText.setText(isLogin ? isAuthorize ? R.string.today_no_events : R.string.authorize : R.string.events_login);
        addItemView(item);
    }

    // 当天日程列表中间项
    private void addMiddleEventItem(CalendarEvent event, Calendar calendar) {
        View item = inflater.inflate(R.layout.new_day_detail_events_item, null);
        // Middle background for rows that are neither first nor last.
        item.findViewById(R.id.root).setBackgroundResource(R.drawable.new_day_item_bg_middle);
        bindEventItem(event, item, calendar, false);
    }

    // 当天日程列表中到后一项
    private void addLastEventItem(CalendarEvent event, Calendar calendar) {
        View item = inflater.inflate(R.layout.new_day_detail_events_item, null);
        // Bottom background, used only when the day has two or three events.
        item.findViewById(R.id.root).setBackgroundResource(R.drawable.new_day_item_bg_bottom);
        bindEventItem(event, item, calendar, false);
    }

    @Override
    public void bind(DayDetailViewHolder holder, NewDayItem itemData) {
        // Day of month as plain digits, for example "7".
        dayText.setText(String.valueOf(itemData.date.get(Calendar.DATE)));
        try {
        	// Applies the custom face to the day number. A failure is printed, and the view keeps
        	// its current typeface.
        	Typeface typeFace = FontHelper.getTypeface(context);
        	dayText.setTypeface(typeFace);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        // Calendar.MONTH is zero-based. In Chinese, January (0) becomes "1" followed by the month
        // suffix string. Other languages index months_short with the raw value, so that array
        // needs twelve entries.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.CHINESE.getLanguage())) {
            monthText.setText(String.format("%d" + context.getString(R.string.month), (itemData.date.get(Calendar.MONTH) + 1)));
        } else {
            String[] months = context.getResources().getStringArray(R.array.months_short);
            monthText.setText(months[itemData.date.get(Calendar.MONTH)]);
        }

        lunarText.setText(context.getResources().getString(R.string.lunar_calendar) + DateFormatter.formatChineseMonth(itemData.date));
        huangliText.setText(DateFormatter.formatChineseDate(itemData.date));
        try {
            // Loads the face from a fixed system font path for the lunar and almanac lines. If
            // loading throws, the exception is printed and both views keep their previous
            // typeface.
            Typeface typeFace = Typeface.createFromFile("/system/fonts/FZLTYS_GBK.ttf");
            lunarText.setTypeface(typeFace);
            huangliText.setTypeface(typeFace);
        } catch (Exception e) {
        	e.printStackTrace();
        }

        // The holder is reused by RecyclerView; without clearing, the rows from earlier binds
        // would pile up under the new ones.
        eventsList.removeAllViews();
        List<CalendarEvent> events = itemData.events;
        // Account and authorization state are read on every bind, so a login made elsewhere shows
        // up on the next bind.
        boolean isLogined = AccountUtil.hasCloudAccount(context);
        boolean isAuthorize = AccountUtil.isCloudCalendarEnabled(context);
        Log.i("CAL-ViewHolderEvents", "===> onBindViewHolder, events = " + events
                + ", isLogin/isAuthorize = " + isLogined + "/" + isAuthorize);
        // Any one of these conditions gives the single issue row. A logged-in, authorized user
        // with an empty list therefore sees the "no events" text.
        if (events == null || events.isEmpty() || !isLogined || !isAuthorize) {
            addIssueItem(isLogined, isAuthorize);
        } else {
            int count = events.size();

            // The j == 0 test runs first. So one event gives only a top row, two events give top
            // and bottom, and three give top, middle and bottom.
            if (count <= 3) {
                // 总个数小于等于3，直接列出所有
                for (int j = 0; j < count; j++) {
                    CalendarEvent e = events.get(j);
                    if (j == 0) {
                        addFirstEventItem(e, itemData.date);
                    } else if (j == count - 1) {
                        addLastEventItem(e, itemData.date);
                    } else {
                        addMiddleEventItem(e, itemData.date);
                    }
                }
            } else {
                // 总个数大于3，则只列出前三个，剩下的用“更多”表示
                for (int j = 0; j < 3; j++) {
                    CalendarEvent e = events.get(j);
                    if (j == 0) {
                        addFirstEventItem(e, itemData.date);
                    } else {
                        addMiddleEventItem(e, itemData.date);
                    }
                }
                addMoreItem();
            }
        }
    }
}
