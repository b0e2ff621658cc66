/*
 * Builds the weather row of the day-detail list in one of two forms, chosen by the type passed to
 * the constructor. For TYPE_WEATHER, only the click and focus behavior of the weather container is
 * set up. For any other type, the holder also looks up the icon and text views and fills them once
 * from values cached in the default SharedPreferences. A click reports the event, then either
 * launches an external weather activity or asks NewDayDetailActivity.activity to show an install
 * dialog. bind is empty, so all content is fixed when the holder is constructed.
 */
package com.xiaomi.mitv.calendar.month;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.util.CalendarUtil;
import com.xiaomi.mitv.calendar.util.FontHelper;
import com.xiaomi.mitv.calendar.util.PreinstallUtils;
import com.xiaomi.mitv.calendar.util.ReportUtil;

/**
 * 特殊处理的View Holder类， 用于处理天气数据
 *
 */
public class WeatherViewHolder extends DayDetailViewHolder {

    /**
     * The constructor overwrites this default. Only equality with TYPE_WEATHER is tested, so every
     * other value takes the full branch.
     */
    private int viewType = NewDayItem.TYPE_WEATHER_TODAY;
    private Context context;
    private LinearLayout weatherLayout;
    private ImageView weatherImage;
    private TextView temperatureText;
    private TextView degreeText;
    private TextView locationText;
    private TextView airwindText;

    /**
     * Loaded in both branches and shared between focus gain and focus loss of the single weather
     * container.
     */
    private AnimatorSet enlargeAnim;
    private AnimatorSet narrowAnim;

    public WeatherViewHolder(View itemView, int type) {
        super(itemView);
        context = itemView.getContext();
        viewType = type;

        Log.i("CAL-ViewHolderWeather", "ViewHolderWeather, PREINSTALL, viewType = " + viewType);

        // Compact form: the image and text fields are never looked up here and stay null, which is
        // fine because only the other branch touches them.
        if (viewType == NewDayItem.TYPE_WEATHER) {
            weatherLayout = (LinearLayout) itemView.findViewById(R.id.weather);
            weatherLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is reported before the launch attempt, so it is counted even when
                    // the launch fails.
                    ReportUtil.reportClickWeather();
                    try {
                        boolean appReady = PreinstallUtils.isPluginInstalled(context, 0);
                        Log.i("CAL-ViewHolderWeather", "onClick, PREINSTALL, appReady = " + appReady);
                        // Launches directly when the plugin check passes, or when there is no
                        // static activity to host the install dialog; otherwise the dialog is
                        // shown on that activity.
                        if (NewDayDetailActivity.activity == null || appReady) {
                            Intent weatherIntent = new Intent(Intent.ACTION_MAIN);
                            weatherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            // Explicit component in another package. If that activity cannot be
                            // started, the exception is caught below and printed.
                            weatherIntent.setComponent(new ComponentName("com.xiaomi.tweather", "com.xiaomi.tweather.TWeatherActivity"));
                            context.startActivity(weatherIntent);
                        } else {
                            PreinstallUtils.showInstallDialog(NewDayDetailActivity.activity, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            enlargeAnim = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.item_scale_enlarge);
            narrowAnim = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.item_scale_narrow);

            // Uses the same background resource that the events list gives its first row.
            weatherLayout.setBackgroundResource(R.drawable.new_day_item_bg_top);

            weatherLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        enlargeAnim.setTarget(weatherLayout);
                        enlargeAnim.start();
                    } else {
                        // The holder animates only this one view, so focus loss can reuse the
                        // shared narrow set directly.
                        narrowAnim.setTarget(weatherLayout);
                        narrowAnim.start();
                    }
                }
            });
        } else {
            weatherLayout = (LinearLayout) itemView.findViewById(R.id.weather);
            weatherImage = (ImageView) itemView.findViewById(R.id.weather_image);
            temperatureText = (TextView) itemView.findViewById(R.id.weather_temperature);
            degreeText = (TextView) itemView.findViewById(R.id.weather_degree);
            locationText = (TextView) itemView.findViewById(R.id.weather_location);
            airwindText = (TextView) itemView.findViewById(R.id.weather_airwind);

            // Same click behavior as the compact form.
            weatherLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportUtil.reportClickWeather();
                    try {
                        boolean appReady = PreinstallUtils.isPluginInstalled(context, 0);
                        Log.i("CAL-ViewHolderWeather", "onClick, PREINSTALL, appReady = " + appReady);
                        if (NewDayDetailActivity.activity == null || appReady) {
                            Intent weatherIntent = new Intent(Intent.ACTION_MAIN);
                            weatherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            weatherIntent.setComponent(new ComponentName("com.xiaomi.tweather", "com.xiaomi.tweather.TWeatherActivity"));
                            context.startActivity(weatherIntent);
                        } else {
                            PreinstallUtils.showInstallDialog(NewDayDetailActivity.activity, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            try {
           	 // Custom face for the temperature only. A failure is printed, and the default face
           	 // stays.
           	 Typeface typeFace = FontHelper.getTypeface(context);
            	temperatureText.setTypeface(typeFace);
            } catch (Exception e) {
            	e.printStackTrace();
            }

            enlargeAnim = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.item_scale_enlarge);
            narrowAnim = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.item_scale_narrow);

            weatherLayout.setBackgroundResource(R.drawable.new_day_item_bg_top);

            weatherLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        enlargeAnim.setTarget(weatherLayout);
                        enlargeAnim.start();
                    } else {
                        narrowAnim.setTarget(weatherLayout);
                        narrowAnim.start();
                    }
                }
            });

            // Cached weather values are read once, here. Because bind is empty, a reused holder
            // keeps showing the values read at construction.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Missing keys fall back to the "na" string. The one exception is wind, which falls
            // back to empty so that the combined line shows just the speed.
            String location = prefs.getString("loc", context.getString(R.string.na));
            String temperature = prefs.getString("currenttemp", context.getString(R.string.na));
            String weather = prefs.getString("currentWeatherDiscription", context.getString(R.string.na));
            String aqi = prefs.getString("currentAqiConclusion", context.getString(R.string.na));
            String wind = prefs.getString("todayWind", "");
            String windSpeed = prefs.getString("todaywindSpeed", context.getString(R.string.na));
            int weatherSign = prefs.getInt("weatherSignId", 0);
            // weatherSignId defaults to 0. A result of -1 means no icon is mapped, and the image
            // keeps whatever the layout set.
            int resId = CalendarUtil.getBigSignIconRes(weatherSign);

            temperatureText.setText(temperature);
            locationText.setText(location);
            // Joins the parts with four spaces, with wind and speed run together. For example,
            // "Sunny", "Good", "N" and "3" give "Sunny    Good    N3".
            airwindText.setText(String.format("%s    %s    %s%s", weather, aqi, wind, windSpeed));
            if (resId != -1) {
                weatherImage.setImageResource(resId);
            }
        }
    }

    @Override
    public void bind(DayDetailViewHolder holder, NewDayItem itemData) {
    }
}
