/*
 * Shows a full-screen picture behind the calendar, chosen by the holiday or lunar festival of a
 * selected date, and fades it out when the date has neither. setBackgroundByDate is the entry
 * point: it asks HolidayProvider and LunarUtils for names, picks one, and passes it to
 * updateBackground. updateBackground maps the name to a drawable and calls animateBackground to
 * decode it and fade it in. The four year-digit TextViews found in the constructor are shown only
 * for the spring festival name. The container view is shared state: both the fade-in and the
 * fade-out change its background drawable, alpha and visibility.
 */
package com.xiaomi.mitv.calendar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.calendar.util.FontHelper;
import com.xiaomi.mitv.calendar.util.HolidayProvider;
import com.xiaomi.mitv.calendar.util.LunarUtils;
import com.xiaomi.mitv.calendar.util.PreinstallUtils;

import java.util.Calendar;

public class BackgroundManager {
    /**
     * Holds the same object as activity; it is used for string lookups and for HolidayProvider.
     */
    Context context;
    Activity activity;
    /**
     * Its background, alpha and visibility carry the current picture, and it must contain the
     * views number_1 to number_4.
     */
    ViewGroup container;
    TextView yearDigit1, yearDigit2, yearDigit3, yearDigit4;


    public BackgroundManager(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.context = activity;
        this.container = container;
        yearDigit1 = (TextView) container.findViewById(R.id.number_1);
        yearDigit2 = (TextView) container.findViewById(R.id.number_2);
        yearDigit3 = (TextView) container.findViewById(R.id.number_3);
        yearDigit4 = (TextView) container.findViewById(R.id.number_4);
        // Any exception from loading or applying the font is ignored, so the digits keep their
        // default typeface.
        try {
            Typeface typeface = FontHelper.loadTypeface(activity);
            yearDigit1.setTypeface(typeface);
            yearDigit2.setTypeface(typeface);
            yearDigit3.setTypeface(typeface);
            yearDigit4.setTypeface(typeface);
        } catch (Exception e) {

        }
    }

    //background setting animator
    private void animateBackground(int backgroundResId) {
        Log.i("CAL-BackgroundManager", "===> animateBg");
        // A new bitmap is decoded on every call; the fade-out in setBackgroundByDate recycles the
        // one attached to the container once the container is hidden.
        Bitmap bitmap = BitmapFactory.decodeResource(container.getResources(), backgroundResId);
        BitmapDrawable in = new BitmapDrawable(container.getResources(), bitmap);
        container.setBackgroundDrawable(in);
        // Visibility is restored first because the fade-out path leaves the container GONE with
        // alpha 0.
        container.setVisibility(View.VISIBLE);

        // Clearing the listener matters: ViewPropertyAnimator keeps the last listener set. Without
        // this, the fade-out listener from setBackgroundByDate would run at the end of this
        // fade-in, hiding the container and recycling the bitmap just set.
        container.animate()
                                .alpha(1)
                                .setDuration(300)
                                .setListener(null);
    }

    /**
     * holiday must not be null, since it is compared with equals. Each comparison reads a
     * localized string, so matching follows the current resource language. A name that matches
     * none of the listed strings gets the default picture from
     * PreinstallUtils.getBackgroundResource.
     */
    public void updateBackground(String holiday, Calendar today) {
        //get holiday background res
        int backgroundResId = holiday.equals(context.getString(R.string.new_years_day)) ? R.drawable.sp_jr_new_year_bg
                : holiday.equals(context.getString(R.string.the_spring_festival)) ? R.drawable.sp_jr_spring_festival_bg
                : holiday.equals(context.getString(R.string.the_valentines_day)) ? R.drawable.sp_jr_valentine_bg
                : holiday.equals(context.getString(R.string.clear_and_bright)) ? R.drawable.sp_jr_tomb_sweeping_bg
                : holiday.equals(context.getString(R.string.the_labour_day)) ? R.drawable.sp_jr_labor_day_bg
                : holiday.equals(context.getString(R.string.childrens_day)) ? R.drawable.sp_children_day_bg
                : holiday.equals(context.getString(R.string.the_dragon_boat_festival)) ? R.drawable.sp_jr_dragon_boat_bg
                : holiday.equals(context.getString(R.string.the_mid_autumn_festival)) ? R.drawable.sp_jr_middle_autumn_bg
                : holiday.equals(context.getString(R.string.national_day)) ? R.drawable.sp_jr_national_day_bg
                : holiday.equals(context.getString(R.string.the_christmas_day)) ? R.drawable.sp_jr_christmas_bg
                : holiday.equals(context.getString(R.string.autumn_equinox)) ? R.drawable.sp_autumn_equinox_bg
                : holiday.equals(context.getString(R.string.cold_dews)) ? R.drawable.sp_cold_dews_bg
                : holiday.equals(context.getString(R.string.hoar_frost_falls)) ? R.drawable.sp_shuangjiang_bg
                : holiday.equals(context.getString(R.string.winter_begins)) ? R.drawable.sp_winter_begins_bg
                : holiday.equals(context.getString(R.string.halloween)) ? R.drawable.sp_jr_halloween_bg
                : holiday.equals(context.getString(R.string.light_snow)) ? R.drawable.sp_light_snow_bg
                : holiday.equals(context.getString(R.string.the_double_ninth_festival)) ? R.drawable.sp_jr_double_ninth_bg
                : holiday.equals(context.getString(R.string.heavy_snow)) ? R.drawable.sp_heavy_snow_bg
                : holiday.equals(context.getString(R.string.thanksgiving)) ? R.drawable.sp_thanksgiving_day_bg
                : holiday.equals(context.getString(R.string.christmas_eve)) ? R.drawable.sp_christmas_eve_bg
                : holiday.equals(context.getString(R.string.the_lantern_festival)) ? R.drawable.sp_jr_lantern_festival_bg
                : holiday.equals(context.getString(R.string.slight_cold)) ? R.drawable.sp_slight_cold_bg
                : holiday.equals(context.getString(R.string.great_cold)) ? R.drawable.sp_great_cold_bg
                : holiday.equals(context.getString(R.string.winter_solstice)) ? R.drawable.sp_winter_solstice_bg
                : holiday.equals(context.getString(R.string.the_laba_festival)) ? R.drawable.sp_jr_laba_festival_bg
                : holiday.equals(context.getString(R.string.spring_begins)) ? R.drawable.sp_spring_begins_bg
                : holiday.equals(context.getString(R.string.the_rains)) ? R.drawable.sp_the_rains_bg
                : holiday.equals(context.getString(R.string.white_dews)) ? R.drawable.sp_the_white_dews_bg
                : holiday.equals(context.getString(R.string.the_eve_of_the_spring_festival)) ? R.drawable.sp_jr_the_chuxi_bg
                : holiday.equals(context.getString(R.string.stopping_the_heat)) ? R.drawable.sp_the_chushu_bg
                : holiday.equals(context.getString(R.string.vernal_equinox)) ? R.drawable.sp_the_chunfen_bg
                : holiday.equals(context.getString(R.string.great_heat)) ? R.drawable.sp_the_dashu_bg
                : holiday.equals(context.getString(R.string.grain_rain)) ? R.drawable.sp_the_guyu_bg
                : holiday.equals(context.getString(R.string.autumn_begins)) ? R.drawable.sp_the_liqiu_bg
                : holiday.equals(context.getString(R.string.summer_begins)) ? R.drawable.sp_the_lixia_bg
                : holiday.equals(context.getString(R.string.grain_in_ear)) ? R.drawable.sp_the_mangzhong_bg
                : holiday.equals(context.getString(R.string.summer_solstice)) ? R.drawable.sp_the_xiazhi_bg
                : holiday.equals(context.getString(R.string.grain_buds)) ? R.drawable.sp_the_xiaoman_bg
                : holiday.equals(context.getString(R.string.slight_heat)) ? R.drawable.sp_the_xiaoshu_bg
                : holiday.equals(context.getString(R.string.insects_awaken)) ? R.drawable.sp_the_jingzhe_bg
                : PreinstallUtils.getBackgroundResource();
        animateBackground(backgroundResId);

        // The year digits appear only for the spring festival name and are hidden for every other
        // name, so switching dates never leaves stale digits on screen.
        if (holiday.equals(context.getString(R.string.the_spring_festival))) {
            yearDigit1.setVisibility(View.VISIBLE);
            yearDigit2.setVisibility(View.VISIBLE);
            yearDigit3.setVisibility(View.VISIBLE);
            yearDigit4.setVisibility(View.VISIBLE);

            // Splits the year into four decimal digits, which holds for four-digit years: 2025
            // gives 2025/1000=2, 25/100=0, 25/10=2 and 5.
            int year = today.get(Calendar.YEAR);
            yearDigit1.setText(year / 1000 + "");
            yearDigit2.setText(year % 1000 / 100 + "");
            yearDigit3.setText(year % 100 / 10 + "");
            yearDigit4.setText(year % 10 + "");
        } else {
            yearDigit1.setVisibility(View.GONE);
            yearDigit2.setVisibility(View.GONE);
            yearDigit3.setVisibility(View.GONE);
            yearDigit4.setVisibility(View.GONE);
        }
    }

    /**
     * A provider name of at most three characters wins, otherwise any lunar festival name is used;
     * with neither, the picture fades out.
     */
    public void setBackgroundByDate(Calendar selectedDate) {
        String holiday = HolidayProvider.getInstance(context).getFestival(selectedDate.getTimeInMillis());
        String lunar = LunarUtils.getLunarFestival(context.getResources(), selectedDate);
		//春节需要显示为农历
		if (!TextUtils.isEmpty(lunar) && !TextUtils.isEmpty(holiday)
				&& (holiday.equals(context.getString(R.string.the_second_day))
				|| holiday.equals(context.getString(R.string.the_third_day))
				|| holiday.equals(context.getString(R.string.the_forth_day))
				|| holiday.equals(context.getString(R.string.the_fifth_day))
				|| holiday.equals(context.getString(R.string.the_sixth_day))
				|| holiday.equals(context.getString(R.string.the_seventh_day)))) {
			// The provider name is swapped for the lunar name only when both names exist and the
			// provider returned one of the six day-name strings.
			holiday = lunar;
		}
        // The length limit filters out longer provider strings: a four-character provider name
        // falls through to the lunar name, or to the fade-out if there is no lunar name.
        if (holiday != null && holiday.length() <= 3) {
            updateBackground(holiday, selectedDate);
        } else if (!TextUtils.isEmpty(lunar)) {
            updateBackground(lunar, selectedDate);
        } else if (container.getVisibility() == View.VISIBLE) {
            container.animate()
                    .alpha(0)
                    .setDuration(180)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            container.setVisibility(View.GONE);
                            Log.i("CAL-BackgroundManager", "===> setBackgroundByDate, set bg 0 to free mem!");
                            try {
                                // The cast throws if the background is not a BitmapDrawable; the
                                // catch only prints the trace, and the container stays hidden.
                                BitmapDrawable bitmapDrawable = (BitmapDrawable) container.getBackground();
                                if (bitmapDrawable != null) {
                                    // Detaching the drawable before recycling keeps the view from
                                    // drawing a recycled bitmap.
                                    container.setBackgroundResource(0);
                                    bitmapDrawable.setCallback(null);
                                    bitmapDrawable.getBitmap().recycle();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }
}
