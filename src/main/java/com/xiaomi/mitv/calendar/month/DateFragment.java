/*
 * Shows the details of one selected day: the day number, festival and lunar date, trimmed lists of
 * suitable and unsuitable activities, and the first calendar event, plus a horoscope rating and
 * current weather when the day is today. onCreateView binds the views and schedules showDate, and
 * the host later drives it through setEventsByDay, setSelectedIndex and onTimeSelected. For today,
 * showDate starts two asynchronous paths: loadHoroscope fetches account info and then sends a
 * request whose listener fills the rating, and saveLocation registers this fragment for weather
 * results. Both paths cache their values in the default shared preferences, and onResume reads
 * them back to fill the horoscope card before a new response arrives.
 */
package com.xiaomi.mitv.calendar.month;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.weather.sdk.task.WeatherCallback;
import com.weather.sdk.task.WeatherInfo;
import com.weather.sdk.task.WeatherManager;
import com.xiaomi.mitv.calendar.CalendarActivity;
import com.xiaomi.mitv.calendar.CalendarApplication;
import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.model.LocationInfo;
import com.xiaomi.mitv.calendar.horoscope.account.AccountInfo;
import com.xiaomi.mitv.calendar.horoscope.account.AccountUtils;
import com.xiaomi.mitv.calendar.horoscope.util.HoroscopeUrls;
import com.xiaomi.mitv.calendar.horoscope.card.CustomCardItemSchema;
import com.xiaomi.mitv.calendar.horoscope.card.CustomCardSchema;
import com.xiaomi.mitv.calendar.horoscope.card.CustomCardSchemaUtil;
import com.xiaomi.mitv.calendar.horoscope.card.HoroscopeInfo;
import com.xiaomi.mitv.calendar.horoscope.card.HoroscopeItemExtraSchema;
import com.xiaomi.mitv.calendar.horoscope.card.HoroscopeUtils;
import com.xiaomi.mitv.calendar.tracking.ActivityTracker;
import com.xiaomi.mitv.calendar.tracking.DateFormatter;
import com.xiaomi.mitv.calendar.util.AccountUtil;
import com.xiaomi.mitv.calendar.util.CalendarUtil;
import com.xiaomi.mitv.calendar.util.FontHelper;
import com.xiaomi.mitv.calendar.util.HolidayProvider;
import com.xiaomi.mitv.calendar.util.LunarUtils;
import com.xiaomi.mitv.calendar.volley.CalendarCustomRequest;
import com.xiaomi.mitv.calendar.volley.VolleyHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import miui.accounts.ExtraAccountManager;

import org.json.JSONObject;

/**
 * Implements WeatherCallback so that the weather manager can hand results to onWeatherResult once
 * saveLocation has registered this instance.
 */
public class DateFragment extends Fragment implements WeatherCallback {

    /**
     * View fields are looked up from rootView in bindViews and reassigned each time bindViews
     * runs, which includes every onTimeSelected call.
     */
    ViewGroup rootView;
    TextView dayText;
    TextView lunarDateText;
    TextView baziText;
    TextView yiText;
    TextView jiText;
    View divider;
    TextView constellationText;
    RatingBar ratingBar;
    TextView timeRangeText;
    TextView eventContentText;
    TextView weatherLabelText;
    TextView locationText;
    ImageView weatherIcon;
    TextView temperatureText;
    LinearLayout fortuneLayout;
    LinearLayout weatherLayout;
    LinearLayout eventsLayout;
    TextView noEventsText;

    /**
     * Captured once in onCreateView, so isToday is always judged against the day on which the view
     * was created.
     */
    private Calendar today;
    /**
     * Null until the first showDate; the delayed first display reuses it when onTimeSelected has
     * already run before the delay ends.
     */
    private Calendar selectedDate;
    /**
     * True when the selected day's list has at least one entry; eventsEmpty becomes false only
     * once that first entry has been rendered, and updateEventsVisibility needs both.
     */
    private boolean hasEvents;
    private ArrayList<CalendarEvent> currentEvents;
    private boolean eventsEmpty;

    /**
     * Replaced as a whole by setEventsByDay and indexed by selectedIndex; an index past its end
     * counts as a day with no events.
     */
    private ArrayList<ArrayList<CalendarEvent>> eventsByDay =
            new ArrayList<ArrayList<CalendarEvent>>();
    private int selectedIndex;

    private List<HoroscopeInfo> horoscopeInfos;
    /**
     * The simple name is the fallback key used to pick a card item, and the full name is stored as
     * the default sign after a response.
     */
    private String horoscopeSimpleName;
    private String horoscopeName;

    /**
     * Holds the request last built in loadHoroscope, tagged "get_detail".
     */
    private CalendarCustomRequest horoscopeRequest;
    private static final String horoscopeCardUrl = HoroscopeUrls.cardUrl;

    /**
     * Parsed from the decoded response data and also passed to CustomCardSchemaUtil; cardItems is
     * its item list.
     */
    private CustomCardSchema cardSchema;
    private List<CustomCardItemSchema> cardItems;
    /**
     * Refilled on every horoscope response.
     */
    protected List<HoroscopeItemExtraSchema> extraSchemas = new ArrayList<HoroscopeItemExtraSchema>();

    private boolean isToday = false;

    /**
     * Reads the user-set location setting first and falls back to the second setting when that is
     * null or empty. The value is parsed as JSON with province, city, district, cityid, latitude
     * and longitude keys; with org.json, missing keys give "" or NaN. Returns null when both
     * settings are empty or the text is not valid JSON.
     */
    public static LocationInfo getSystemLocation(Context context) {
        LocationInfo sysLocationInfo = null;

        final String loc = Settings.System.getString(context.getContentResolver(), "mitv_user_location");
        String location = loc;
        if ((loc == null) || loc.equals("")) {
            location = Settings.System.getString(context.getContentResolver(), "mitv_location");
        }

        if ((location != null) && !location.equals("")) {
            try {
                JSONObject obj = new JSONObject(location);
                sysLocationInfo = new LocationInfo();
                sysLocationInfo.domestic = true;
                sysLocationInfo.countryProvince = obj.optString("province");
                sysLocationInfo.city = obj.optString("city");
                sysLocationInfo.district = obj.optString("district");
                sysLocationInfo.idInternal = obj.optString("cityid");
                sysLocationInfo.idGlobal = "";
                sysLocationInfo.latitude  = obj.optDouble("latitude");
                sysLocationInfo.longitude = obj.optDouble("longitude");
                sysLocationInfo.locationKey = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Logged only when a location string was found, whether or not it parsed.
            Log.i("CAL-DateFragment", "getSysLocationInfo, " + "sysLocationInfo = " + ((sysLocationInfo == null) ? "null" : sysLocationInfo.toJson()));
        }

        return sysLocationInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the framework attaches the returned view.
        rootView = (ViewGroup)inflater.inflate(R.layout.date_layout, null);
        bindViews();
        today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        // The first date, the day selected meanwhile or else now, is shown after an 800 ms delay,
        // so showDate checks the activity again before touching views.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                showDate(selectedDate != null ? selectedDate.getTimeInMillis() : Calendar.getInstance().getTimeInMillis());
            }
        }, 800);
        return rootView;
    }

    /**
     * Rebuilds every section for the given time. The guard matters because this runs from a
     * delayed post and can arrive after the activity is gone. selectedDate and isToday are set
     * first because getFestivalName, the sign match and updateEvents all read them.
     */
    private void showDate(long time) {
        if (getActivity() == null || getActivity().isFinishing()) return;
        selectedDate = Calendar.getInstance();
        selectedDate.setTimeInMillis(time);
        // Only year, month and day are compared, so any time on the current date counts as today.
        isToday = (selectedDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && selectedDate.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                && selectedDate.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH));
        String festivalName = getFestivalName();
        // Text is built as festival (or a single space), then the lunar label, then the formatted
        // lunar month.
        lunarDateText.setText((festivalName == null ? " " : festivalName + " ")
                + getActivity().getResources().getString(R.string.lunar_calendar)
                + DateFormatter.formatChineseMonth(selectedDate));
        baziText.setText(DateFormatter.formatChineseDate(selectedDate));
        final int day = selectedDate.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so one is added to match the 1 to 12 month ranges of the
        // horoscope table.
        final int month = selectedDate.get(Calendar.MONTH) + 1;
        dayText.setText(day + "");
        // Only a two-entry result updates the texts; anything else leaves the previous day's lists
        // on screen.
        String[] yij = ActivityTracker.getInstance().getYiJi(selectedDate.getTimeInMillis());
        if (yij != null && yij.length == 2) {
            String yi = yij[0];
            String[] yiArray = yi.split(" ");

            // Counts characters of whole words, ignoring separators, and stops before the word
            // that would push the total past 10. For words of lengths 4, 4 and 3 the running
            // totals are 4, 8 and 11, so only the first two are kept, joined by one space.
            int count = 0;
            StringBuilder yiBuilder = new StringBuilder();
            for (int i = 0; i < yiArray.length; i++) {
                count = count + yiArray[i].length();

                if (count > 10) //太长的不要了
                    break;

                if(yiBuilder.length()>0)
                    yiBuilder.append(" ");

                yiBuilder.append(yiArray[i]);
            }
            String yiOut = yiBuilder.toString();
            yiText.setText(yiOut);
            String ji = yij[1];
            String[] jiArray = ji.split(" ");

            count = 0;
            // The same builder is cleared and reused for the second list.
            yiBuilder.delete(0, yiBuilder.length());
            for (int i = 0; i < jiArray.length; i++) {
                count = count + jiArray[i].length();

                if (count > 10) //太长的不要了
                    break;

                if(yiBuilder.length()>0)
                    yiBuilder.append(" ");

                yiBuilder.append(jiArray[i]);
            }
            String jiOut = yiBuilder.toString();
            // An empty second list shows a fixed string, while an empty first list simply leaves
            // the text empty.
            if(!TextUtils.isEmpty(jiOut)){
                jiText.setText(jiOut);
            }else {
                jiText.setText(R.string.no_ji);
            }
        }
        // Horoscope and weather are shown only for today; other days hide both panels.
        if (isToday) {
            fortuneLayout.setVisibility(View.VISIBLE);
            weatherLayout.setVisibility(View.VISIBLE);
            horoscopeInfos = HoroscopeUtils.getInstance().getHoroscopeInfo();
            for (int i = 0; i < horoscopeInfos.size(); ++i) {
                // A sign matches when the month lies in its month range (or it is December or January
                // and the sign runs from December to January) and the day is on the right side of the
                // boundary. For a sign running 3/21 to 4/19, April 5 matches because April is the
                // end month and 5 <= 19, while March 10 fails because 10 < 21 and March is not the
                // end month. On no match the previous sign names are kept.
                if (((horoscopeInfos.get(i).monthStart <= month && month <= horoscopeInfos.get(i).monthEnd)
                        || ((month == 1 || month == 12) && horoscopeInfos.get(i).monthStart == 12 && horoscopeInfos.get(i).monthEnd == 1))
                        && ((horoscopeInfos.get(i).monthStart == month && horoscopeInfos.get(i).dayStart <= day)
                                || month == horoscopeInfos.get(i).monthEnd && day <= horoscopeInfos.get(i).dayEnd)) {
                    horoscopeSimpleName = horoscopeInfos.get(i).simpleName;
                    horoscopeName = horoscopeInfos.get(i).name;
                    break;
                }
            }
            // Both calls start asynchronous work, and their results reach the views later through
            // the response listener and onWeatherResult.
            loadHoroscope();
            saveLocation();
        } else {
            fortuneLayout.setVisibility(View.GONE);
            weatherLayout.setVisibility(View.GONE);
        }
        // Runs after isToday is set, because the visibility rules depend on it.
        updateEvents();
    }
    
    /**
     * Runs from onCreateView and again on every onTimeSelected; the enterprise flag hides the
     * event views whatever the later visibility logic decides.
     */
    private void bindViews() {
        dayText = (TextView) rootView.findViewById(R.id.day);
        
        try {
            Typeface face = FontHelper.getTypeface(getActivity());
            dayText.setTypeface(face);
        } catch (Exception e) {
            // keep the default typeface
        }

        lunarDateText = (TextView) rootView.findViewById(R.id.lunardate);
        yiText = (TextView) rootView.findViewById(R.id.yicontent);
        jiText = (TextView) rootView.findViewById(R.id.jicontent);
        baziText = (TextView) rootView.findViewById(R.id.bazi);
        
        try {
            // Any exception while loading this system font leaves the lunar and cyclic date texts
            // in the default typeface.
            Typeface kaitiFace = Typeface.createFromFile("/system/fonts/FZLTYS_GBK.ttf");
            lunarDateText.setTypeface(kaitiFace);
            baziText.setTypeface(kaitiFace);
        } catch (Exception e) {
            // keep the default typeface
        }
        divider = rootView.findViewById(R.id.divider);
        fortuneLayout = (LinearLayout) rootView.findViewById(R.id.fortune);
        constellationText = (TextView) rootView.findViewById(R.id.constellation);
        ratingBar = (RatingBar) rootView.findViewById(R.id.rating_comprehensive);
        weatherLayout = (LinearLayout) rootView.findViewById(R.id.weather);
        timeRangeText = (TextView) rootView.findViewById(R.id.timerange);
        eventContentText = (TextView) rootView.findViewById(R.id.eventcontent);
        eventsLayout = (LinearLayout) rootView.findViewById(R.id.events);
        noEventsText = (TextView) rootView.findViewById(R.id.noevents);
        weatherLabelText = (TextView) rootView.findViewById(R.id.weatherlabel);
        locationText = (TextView) rootView.findViewById(R.id.location);
        weatherIcon = (ImageView) rootView.findViewById(R.id.image);
        temperatureText = (TextView) rootView.findViewById(R.id.temperature);

        if (CalendarActivity.isEnterprise) {
            noEventsText.setVisibility(View.GONE);
            eventsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Prefers the holiday name only when it is at most three characters long, and otherwise uses
     * the lunar festival. For a five-character holiday name and no lunar festival it returns null,
     * so the lunar line starts with a space.
     */
    private String getFestivalName() {
        if (getActivity() == null || getActivity().isFinishing()) return null;
        String name = HolidayProvider.getInstance(getActivity()).getFestival(selectedDate.getTimeInMillis());
        String lunarname = LunarUtils.getLunarFestival(getActivity().getResources(), selectedDate);
        if (name != null && name.length() <= 3) return name;
        if (!TextUtils.isEmpty(lunarname)) {
            return lunarname;
        }
        return null;
    }

    /**
     * Shows only the first event of the selected day as start-end clock time and title.
     * eventsEmpty is reset on every call and stays true when that first entry is null; visibility
     * is then decided from the cloud calendar setting.
     */
    private void updateEvents() {
        eventsEmpty = true;
        // The size check guards against an index outside the list, and a null or empty day counts
        // as no events.
        if (selectedIndex < eventsByDay.size() && eventsByDay.get(selectedIndex) != null
                && eventsByDay.get(selectedIndex).size() >= 1) {
            hasEvents = true;
            currentEvents = eventsByDay.get(selectedIndex);
            if (isToday) {
                if (currentEvents.get(0) != null) {
                    long startMillis = currentEvents.get(0).startTime;
                    long endMillis = currentEvents.get(0).endTime;
                    Date startDate = new Date(startMillis);
                    Date endDate = new Date(endMillis);
                    // Formats in the default time zone, so an event from 09:00 to 10:30 shows
                    // "09:00-10:30", and an event crossing midnight shows only the two clock
                    // times.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    String beginTime = sdf.format(startDate);
                    String endTime = sdf.format(endDate);
                    timeRangeText.setText(beginTime + "-" + endTime);
                    eventContentText.setText(currentEvents.get(0).title.toString());
                    eventsEmpty = false;
                }
            } else {
                if (currentEvents.get(0) != null) {
                    long startMillis = currentEvents.get(0).startTime;
                    long endMillis = currentEvents.get(0).endTime;
                    Date startDate = new Date(startMillis);
                    Date endDate = new Date(endMillis);
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    String beginTime = sdf.format(startDate);
                    String endTime = sdf.format(endDate);
                    timeRangeText.setText(beginTime + "-" + endTime);
                    eventContentText.setText(currentEvents.get(0).title.toString());
                    eventsEmpty = false;
                }
            }
        } else {
            hasEvents = false;
        }
        updateEventsVisibility(AccountUtil.isCloudCalendarEnabled(getActivity()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only stores the index; it takes effect on the next showDate.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * Non-positive times are ignored; views are bound again before the date is shown.
     */
    public void onTimeSelected(long time) {
        if (time > 0) {
            bindViews();
            showDate(time);
        }
    }

    /**
     * Restores the last sign title and overall rating cached by the response handler. The title
     * falls back to the stored default sign, then to a built-in sign name, and the rating falls
     * back to 5.
     */
    @Override
    public void onResume() {
        super.onResume();
        String defaultHoroscope = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("defaulthoroscope", "水瓶座");
        String horoscopetitle = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("constellationtitle", defaultHoroscope);
        Float comprehend = PreferenceManager.getDefaultSharedPreferences(getActivity()).getFloat("comprehensiveindex", 5);
        constellationText.setText(horoscopetitle);
        ratingBar.setRating(comprehend);
    }

    /**
     * Account info arrives through a callback, which builds a GET request with cardId 6 and adds
     * it to the shared request queue. The service token and user id are attached only when account
     * info is non-null.
     */
    private void loadHoroscope() {
        AccountUtils.fetchAccountInfo(getActivity(), new AccountUtils.AccountInfoCallback() {
            @Override
            public void onAccountInfo(final AccountInfo accountInfo) {
                // The callback can arrive after the activity has finished, in which case no
                // request is sent.
                if (getActivity() == null || getActivity().isFinishing()) return;
                final RequestQueue queue = VolleyHelper.getInstance().getRequestQueue();

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("cardId", String.valueOf(6));
                String url = HoroscopeUrls.buildUrl(getActivity(), horoscopeCardUrl, params);
                Log.i("CAL", "AccountUtils.getAccountInfoAsyn, ===> url = " + url);

                HoroscopeResponseListener listener = new HoroscopeResponseListener();
                horoscopeRequest = new CalendarCustomRequest(getActivity(), Request.Method.GET, url, null, listener, listener);
                if (accountInfo != null) {
                    horoscopeRequest.setServiceToken(true, accountInfo.serviceToken);
                    horoscopeRequest.setCUserId(accountInfo.encryptedUserId);
                }
                horoscopeRequest.setTag("get_detail");
                queue.add(horoscopeRequest);
            }
        });
    }

    /**
     * Stores the reference as given; the new lists are read on the next updateEvents.
     */
    public void setEventsByDay(ArrayList<ArrayList<CalendarEvent>> eventsByDay) {
        this.eventsByDay = eventsByDay;
    }

    /**
     * Registers on every saveLocation that finds a location, which means on every showDate for
     * today.
     */
    private void registerWeatherCallback() {
        WeatherManager.getInstance(getActivity()).registerCallback(this);
    }

    /**
     * Stores "city district" under the loc key, which onWeatherResult later shows; weather is
     * requested only when a location was found.
     */
    public void saveLocation() {
        LocationInfo location = getSystemLocation(getActivity());
        if (location != null) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putString("loc", location.city + " " + location.district).apply();
            registerWeatherCallback();
        }
    }

    /**
     * On success, the views are updated and each value is cached in preferences on the UI thread.
     * A non-zero error code or a null result only marks weather as not loaded, and nothing is
     * written at all once the activity is gone.
     */
    @Override
    public void onWeatherResult(final WeatherInfo weatherInfo, int errCode) {
        Log.i("CAL-DateFragment", "onWeatherQueryCompleted, errorCode = " + errCode);

        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            if (errCode == 0 && weatherInfo!= null)  {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Checked again because the activity can finish between posting and
                        // running.
                        if (activity.isFinishing()) {
                            return;
                        }
                        final String temperature = weatherInfo.getTemperature();
                        String weatherDiscription = weatherInfo.getWeatherDescription();
                        int weatherSignId = Integer.parseInt(weatherInfo.getWeatherSignId());
                        // A result of -1 means no matching icon, which leaves the previous image
                        // in place.
                        int drawableId = CalendarUtil.getSignIconRes(weatherSignId);
                        final String currentAqiConclusion = weatherInfo.getAqiConclusion();
                        String todayWind = weatherInfo.getTodayWind();
                        String todayWindSpeed = weatherInfo.getTodayWindSpeed();

                        weatherLabelText.setText(R.string.weather);
                        locationText.setText(PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext())
                                .getString("loc", getString(R.string.na)));
                        temperatureText.setText(getString(R.string.degree, temperature));

                        if (drawableId != -1) {
                            weatherIcon.setImageResource(drawableId);
                        }
          
                        // Each value is written through its own edit, and the loaded flag is set
                        // last, after the other values.
                        PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext()).edit()
                            .putString("currenttemp", temperature).apply();
                        PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext()).edit()
                            .putString("currentWeatherDiscription", weatherDiscription).apply();
                        PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext()).edit()
                            .putString("currentAqiConclusion", currentAqiConclusion).apply();
                        PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext()).edit()
                            .putString("todayWind", todayWind).apply();
                        PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext()).edit()
                            .putString("todaywindSpeed", todayWindSpeed).apply();
                        PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext()).edit()
                            .putInt("weatherSignId", weatherSignId).apply();
                        PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext()).edit()
                                .putInt("weatherResId", drawableId).apply();
                        PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext()).edit()
                                .putBoolean("isWeatherLoaded", true).apply();
                    }
                });
            } else {
                PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext()).edit()
                    .putBoolean("isWeatherLoaded", false).apply();
            }
        }
    }

    /**
     * Serves as both success and error listener for the horoscope request; errors change nothing,
     * so the values cached by onResume stay on screen.
     */
    private class HoroscopeResponseListener implements Response.Listener, Response.ErrorListener {
        @Override
        public void onResponse(final Object result) {
            JSONObject jsonObject = (JSONObject) result;
            handleHoroscopeResponse(jsonObject);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }

        /**
         * Decodes the data field, caches the decoded text, parses the card and each item's extra,
         * then picks the item for the user's chosen sign (or today's sign when none is stored) and
         * shows its rating. Any exception stops processing, but preferences written before it
         * remain.
         */
        public void handleHoroscopeResponse(JSONObject jsonObject) {
            if (getActivity() == null || getActivity().isFinishing()) return;
            try {
                String jsStr = jsonObject.getString("data");
                jsStr = HoroscopeUrls.decodeData(jsStr);

                PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext()).edit()
                        .putString("horoscopejsonstring", jsStr).apply();

                final Gson gson = new Gson();

                if (!TextUtils.isEmpty(jsStr)) {
                    cardSchema = gson.fromJson(jsStr, CustomCardSchema.class);
                    CustomCardSchemaUtil.setCustomCardSchema(cardSchema);
                } else {
                    cardSchema = null;
                }

                cardItems = cardSchema.itemList;

                String horoscopetitle = PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext())
                        .getString("selectedhoroscope", horoscopeSimpleName);
                CustomCardItemSchema currentItem = null;
                HoroscopeItemExtraSchema itemExtraSchema = null;
                // An item whose extra fails to parse keeps a null entry, so extraSchemas stays
                // aligned with cardItems.
                extraSchemas.clear();
                for (CustomCardItemSchema itemSchema : cardItems) {
                    try {
                        itemExtraSchema = gson.fromJson(itemSchema.extra.toString(), HoroscopeItemExtraSchema.class);
                        itemSchema.extraSchema = itemExtraSchema;
                        extraSchemas.add(itemExtraSchema);
                    } catch (Exception e) {
                        extraSchemas.add(null);
                    }
                }
                // Defaults to the first item. With referIds A, B and C and selection B, position
                // becomes 1; with no match it stays 0.
                int position = 0;
                for (int i = 0; i < extraSchemas.size(); ++i) {
                    if (extraSchemas.get(i) != null && extraSchemas.get(i).referId.equals(horoscopetitle)) {
                        position = i;
                        break;
                    }
                }

                currentItem = cardItems.get(position);

                // Views and cached indexes are updated only when the chosen item's extra parsed;
                // the stored default sign comes from today's match, not from the chosen item.
                if (position < extraSchemas.size() && extraSchemas.get(position) != null) {
                    itemExtraSchema = extraSchemas.get(position);
                    constellationText.setText(currentItem.title);
                    ratingBar.setRating(Float.parseFloat(itemExtraSchema.ComprehensiveIndex));
                    PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext()).edit()
                            .putString("defaulthoroscope", horoscopeName).apply();
                    PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext()).edit()
                            .putString("constellationtitle", currentItem.title).apply();
                    PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext()).edit()
                            .putFloat("comprehensiveindex", Float.parseFloat(itemExtraSchema.ComprehensiveIndex)).apply();
                    PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext()).edit()
                            .putFloat("loveindex", Float.parseFloat(itemExtraSchema.LoveIndex)).apply();
                    PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext()).edit()
                            .putFloat("financialindex", Float.parseFloat(itemExtraSchema.FinancialIndex)).apply();
                    PreferenceManager.getDefaultSharedPreferences(CalendarApplication.getContext()).edit()
                            .putFloat("workingindex", Float.parseFloat(itemExtraSchema.WorkingIndex)).apply();
                }
            } catch (Exception e) {
                // malformed or missing horoscope data is ignored
            }
        }
    }

    /**
     * The events layout is shown only when not in enterprise mode, an account exists, the cloud
     * calendar is enabled, and the first event was rendered. For other days the no-events text
     * explains why: no account, no cloud calendar, or simply no events. For today that text stays
     * hidden.
     */
    public void updateEventsVisibility(boolean cloudCalendar) {
        if (!CalendarActivity.isEnterprise) {
            if (ExtraAccountManager.getXiaomiAccount(getActivity()) != null) {
                if (cloudCalendar) {
                    if (hasEvents) {
                        if (eventsEmpty) {
                            eventsLayout.setVisibility(View.GONE);
                        } else {
                            eventsLayout.setVisibility(View.VISIBLE);
                        }
                        noEventsText.setVisibility(View.GONE);
                        // Returning here skips the final hide, which is what keeps a rendered
                        // event visible.
                        return;
                    } else {
                        if (isToday) {
                            noEventsText.setVisibility(View.GONE);
                        } else {
                            noEventsText.setText(R.string.no_events);
                            noEventsText.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (isToday) {
                        noEventsText.setVisibility(View.GONE);
                    } else {
                        noEventsText.setText(R.string.no_events_authorize);
                        noEventsText.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (isToday) {
                    noEventsText.setVisibility(View.GONE);
                } else {
                    noEventsText.setText(R.string.no_events_register_account);
                    noEventsText.setVisibility(View.VISIBLE);
                }
            }
        } else {
            noEventsText.setVisibility(View.GONE);
        }
        // Reached by every path except the has-events branch, so the events layout is hidden in
        // all of those cases.
        eventsLayout.setVisibility(View.GONE);
    }
}
