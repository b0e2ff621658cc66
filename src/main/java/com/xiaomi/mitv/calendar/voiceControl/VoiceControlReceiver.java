/*
 * Answers a voice-query broadcast by building one RemoteViews card and broadcasting it back. The
 * request's JSON extra is parsed with Gson into VoiceWidgetDevParamsCalendar, and its scene picks
 * one of two paths. The date path builds a large date with lunar or festival text and a seven-day
 * strip marked free or work. The world-clock path draws clock hands onto a bitmap. The reply
 * carries the views array, the caller's const-back string as it came in, and a fixed client-config
 * JSON.
 */
package com.xiaomi.mitv.calendar.voiceControl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.resources.LocalizedStrings;
import com.xiaomi.mitv.calendar.tracking.DateFormatter;
import com.xiaomi.mitv.calendar.util.CalendarUtil;
import com.xiaomi.mitv.calendar.util.HolidayProvider;
import com.xiaomi.mitv.calendar.util.LunarUtils;
import com.xiaomi.mitv.calendar.util.ReportUtil;
import com.xiaomi.mitv.calendar.util.WorkdayProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class VoiceControlReceiver extends BroadcastReceiver
{
	public static final String TAG = "CAL-VoiceControlRcvr";
	
	/**
	 * Action of the outgoing reply. Of the keys below, VOICE_WIDGET_PARAMS is only read, VIEWS and
	 * CLIENT_CONFIG are only written, and CONST_BACK_DATA is read from the request and written to
	 * the reply.
	 */
	public static final String INTENT_ACTION_VOICE_CONTROL_SEND_WIDGET = "com.xiaomi.intent.action.VOICE_CONTROL_SEND_WIDGET";
	public static final String VOICE_WIDGET_PARAMS = "VOICE_WIDGET_PARAMS";
	public static final String VOICE_WIDGET_VIEWS = "VOICE_WIDGET_VIEWS";
	public static final String VOICE_WIDGET_CONST_BACK_DATA = "VOICE_WIDGET_CONST_BACK_DATA";
	public static final String VOICE_WIDGET_CLIENT_CONFIG = "VOICE_WIDGET_CLIENT_CONFIG";


	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i(TAG, "intent: " + intent.toUri(0));
		// Hands this app's resources to the LocalizedStrings singleton before any text is built,
		// so lookups through it resolve against this package.
		LocalizedStrings.getInstance().setResources(context.getApplicationContext().getResources());
		// The reply extra is a RemoteViews array with exactly one slot. If the scene matches
		// neither branch, the slot stays null, but the reply is still sent.
		RemoteViews[] widgetViews = new RemoteViews[1];
		String params = intent.getStringExtra(VOICE_WIDGET_PARAMS);
		Log.d(TAG, "onReceive(), params:" + params);
		Gson gson = new Gson();
		// Gson returns null when the extra is absent. In that case the method returns without
		// sending any reply.
		VoiceWidgetDevParamsCalendar widgetParamses = gson.fromJson(params, VoiceWidgetDevParamsCalendar.class);
		if (null == widgetParamses)
		{
			return;
		}
		Log.d(TAG, "onReceive(), widgetParamses:" + widgetParamses.toString());
		// Read before branching and put back into the reply untouched.
		String constBackData = intent.getStringExtra(VOICE_WIDGET_CONST_BACK_DATA);
		// Both scenes use the same layout. They differ only in which timestamps feed the large
		// date and the seven-day strip, and in the report tag.
		if ("acquire_date".equals(widgetParamses.scene) || "acquire_vacation".equals(widgetParamses.scene))
		{
			// currCalendar is the device's current moment. It is used only to decide whether the
			// strip's first day is today.
			long mills = System.currentTimeMillis();
			Calendar currCalendar = Calendar.getInstance();
			currCalendar.setTimeInMillis(mills);

			Calendar calendar = Calendar.getInstance();
			Calendar calendar_today= Calendar.getInstance();
			long worldTime = 0L;
			long todayTime=0L;
			// A vacation query shows the holiday date large and starts the strip at start_ts. A
			// date query uses ts for both, so the strip then begins on the asked date.
			if ("acquire_vacation".equals(widgetParamses.scene))
			{
				worldTime = widgetParamses.holiday_ts;
				todayTime=widgetParamses.start_ts;
				ReportUtil.reportVoiceQuery("vacation");
			}else{
        worldTime = widgetParamses.ts;
        todayTime=widgetParamses.ts;
				ReportUtil.reportVoiceQuery("date");
			}

			calendar.setTimeInMillis(worldTime);
			calendar_today.setTimeInMillis(todayTime);

			// Day of month as plain text, with no zero padding, for example "7".
			String day = calendar.get(Calendar.DAY_OF_MONTH)+"";
			String weekday = CalendarUtil.formatDateWeekday(context,
							calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
			// Calendar.MONTH is zero-based, hence the +1. March 2024 gives "3", the localized
			// month character, then ".2024".
			String year_month = (calendar.get(Calendar.MONTH)+1)+context.getString(R.string.month_character)+ "." +calendar.get(Calendar.YEAR);
			String lunardate = context.getString(R.string.lunar_calendar) + " " + DateFormatter.formatChineseMonth(calendar);
			// A festival from HolidayProvider wins. The lunar festival is used only when that
			// lookup returns null. getLunarFestival is evaluated twice, once for the null test and
			// once for the value.
			String festival = HolidayProvider.getInstance(context).getFestival(worldTime);
			if(festival == null){
				if(LunarUtils.getLunarFestival(context.getResources(),calendar)!=null)
				festival = LunarUtils.getLunarFestival(context.getResources(),calendar);
			}

			String workfree1;
			String workfree2;
			String workfree3;
			String workfree4;
			String workfree5;
			String workfree6;
			String workfree7;
			// Set when the strip's first day has the same year, month and day as the device's
			// current date in the default zone. The first cell then shows the "today" string
			// instead of a weekday.
			boolean backToday = false;
			String day1=calendar_today.get(Calendar.DAY_OF_MONTH)+"";
			String weekday1 = CalendarUtil.formatDateWeekday(context, calendar_today.get(Calendar.YEAR),
					calendar_today.get(Calendar.MONTH), calendar_today.get(Calendar.DAY_OF_MONTH));
			if(currCalendar.get(Calendar.YEAR) == calendar_today.get(Calendar.YEAR)
					&& currCalendar.get(Calendar.MONTH) == calendar_today.get(Calendar.MONTH)
					&& currCalendar.get(Calendar.DAY_OF_MONTH)== calendar_today.get(Calendar.DAY_OF_MONTH))
			{
				backToday = true;
				Log.d(TAG, "onReceive(), user ask for today's information");
			}
			// Each strip day is classified by year and DAY_OF_YEAR. Free is tested before work, so
			// a day reported as both shows as free. A day reported as neither gets an empty label.
			int yearToday = calendar_today.get(Calendar.YEAR);
			int dayOfYearToday = calendar_today.get(Calendar.DAY_OF_YEAR);
			if (WorkdayProvider.getInstance(context).isFreeDay(yearToday, dayOfYearToday))
			{
				workfree1 = context.getString(R.string.free);
			}
			else if (WorkdayProvider.getInstance(context).isWorkDay(yearToday, dayOfYearToday))
			{
				workfree1 = context.getString(R.string.work);
			}
			else
			{
				workfree1 = "";
			}



			// 第二天
			calendar_today.add(Calendar.DAY_OF_MONTH, 1);
			// calendar_today was just advanced in place by one day, so the six following blocks
			// must run in this order. add rolls over month and year ends: 31 December plus one
			// gives 1 January of the next year, with dayOfYear 1.
			String day2=calendar_today.get(Calendar.DAY_OF_MONTH)+"";
			String weekday2 = CalendarUtil.formatDateWeekday(context,
					calendar_today.get(Calendar.YEAR),
					calendar_today.get(Calendar.MONTH),
					calendar_today.get(Calendar.DAY_OF_MONTH));
			int year2 = calendar_today.get(Calendar.YEAR);
			int dayOfYear2 = calendar_today.get(Calendar.DAY_OF_YEAR);
			if (WorkdayProvider.getInstance(context).isFreeDay(year2, dayOfYear2))
			{
				workfree2 = context.getString(R.string.free);
			}
			else if (WorkdayProvider.getInstance(context).isWorkDay(year2, dayOfYear2))
			{
				workfree2 = context.getString(R.string.work);
			}
			else
			{
				workfree2 = "";
			}

			// 第三天
			calendar_today.add(Calendar.DAY_OF_MONTH, 1);
			String day3=calendar_today.get(Calendar.DAY_OF_MONTH)+"";
			String weekday3 = CalendarUtil.formatDateWeekday(context, calendar_today.get(Calendar.YEAR),
					calendar_today.get(Calendar.MONTH), calendar_today.get(Calendar.DAY_OF_MONTH));
			int year3 = calendar_today.get(Calendar.YEAR);
			int dayOfYear3 = calendar_today.get(Calendar.DAY_OF_YEAR);
			if (WorkdayProvider.getInstance(context).isFreeDay(year3, dayOfYear3))
			{
				workfree3 = context.getString(R.string.free);
			}
			else if (WorkdayProvider.getInstance(context).isWorkDay(year3, dayOfYear3))
			{
				workfree3 = context.getString(R.string.work);
			}
			else
			{
				workfree3 = "";
			}

			//第四天
			calendar_today.add(Calendar.DAY_OF_MONTH, 1);
			String day4=calendar_today.get(Calendar.DAY_OF_MONTH)+"";
			String weekday4 = CalendarUtil.formatDateWeekday(context,calendar_today.get(Calendar.YEAR),
					calendar_today.get(Calendar.MONTH), calendar_today.get(Calendar.DAY_OF_MONTH));
			int year4 = calendar_today.get(Calendar.YEAR);
			int dayOfYear4 = calendar_today.get(Calendar.DAY_OF_YEAR);
			if (WorkdayProvider.getInstance(context).isFreeDay(year4, dayOfYear4))
			{
				workfree4 = context.getString(R.string.free);
			}
			else if (WorkdayProvider.getInstance(context).isWorkDay(year4, dayOfYear4))
			{
				workfree4 = context.getString(R.string.work);
			}
			else
			{
				workfree4 = "";
			}

			//第五天
			calendar_today.add(Calendar.DAY_OF_MONTH, 1);
			String day5=calendar_today.get(Calendar.DAY_OF_MONTH)+"";
			String weekday5 = CalendarUtil.formatDateWeekday(context,calendar_today.get(Calendar.YEAR),
					calendar_today.get(Calendar.MONTH), calendar_today.get(Calendar.DAY_OF_MONTH));
			int year5 = calendar_today.get(Calendar.YEAR);
			int dayOfYear5 = calendar_today.get(Calendar.DAY_OF_YEAR);
			if (WorkdayProvider.getInstance(context).isFreeDay(year5, dayOfYear5))
			{
				workfree5 = context.getString(R.string.free);
			}
			else if (WorkdayProvider.getInstance(context).isWorkDay(year5, dayOfYear5))
			{
				workfree5 = context.getString(R.string.work);
			}
			else
			{
				workfree5 = "";
			}

			//第六天
			calendar_today.add(Calendar.DAY_OF_MONTH, 1);
			String day6=calendar_today.get(Calendar.DAY_OF_MONTH)+"";
			String weekday6 = CalendarUtil.formatDateWeekday(context,calendar_today.get(Calendar.YEAR),
					calendar_today.get(Calendar.MONTH), calendar_today.get(Calendar.DAY_OF_MONTH));
			int year6 = calendar_today.get(Calendar.YEAR);
			int dayOfYear6 = calendar_today.get(Calendar.DAY_OF_YEAR);
			if (WorkdayProvider.getInstance(context).isFreeDay(year6, dayOfYear6))
			{
				workfree6 = context.getString(R.string.free);
			}
			else if (WorkdayProvider.getInstance(context).isWorkDay(year6, dayOfYear6))
			{
				workfree6 = context.getString(R.string.work);
			}
			else
			{
				workfree6 = "";
			}

			//第七天
			calendar_today.add(Calendar.DAY_OF_MONTH, 1);
			String day7=calendar_today.get(Calendar.DAY_OF_MONTH)+"";
			String weekday7 = CalendarUtil.formatDateWeekday(context,calendar_today.get(Calendar.YEAR),
					calendar_today.get(Calendar.MONTH), calendar_today.get(Calendar.DAY_OF_MONTH));
			int year7 = calendar_today.get(Calendar.YEAR);
			int dayOfYear7 = calendar_today.get(Calendar.DAY_OF_YEAR);
			if (WorkdayProvider.getInstance(context).isFreeDay(year7, dayOfYear7))
			{
				workfree7 = context.getString(R.string.free);
			}
			else if (WorkdayProvider.getInstance(context).isWorkDay(year7, dayOfYear7))
			{
				workfree7 = context.getString(R.string.work);
			}
			else
			{
				workfree7 = "";
			}


			// Fills the date layout. The large date comes from calendar, and cells 1 to 7 come
			// from the successive days in calendar_today.
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.remote_view);

			remoteViews.setTextViewText(R.id.day, day);
			remoteViews.setTextViewText(R.id.year_month, year_month);
			remoteViews.setTextViewText(R.id.weekday, weekday);

			// A non-empty festival goes on its own line above the lunar date.
			if(TextUtils.isEmpty(festival)){
				remoteViews.setTextViewText(R.id.lunardate, lunardate);
			}else{
				remoteViews.setTextViewText(R.id.lunardate, festival+"\n"+lunardate);
			}

			remoteViews.setTextViewText(R.id.weekday1, backToday ? context.getString(R.string.today) : weekday1);
			remoteViews.setTextViewText(R.id.day1,day1);
			remoteViews.setTextViewText(R.id.workfree1,workfree1);

			remoteViews.setTextViewText(R.id.weekday2, weekday2);
			remoteViews.setTextViewText(R.id.day2,day2);
			remoteViews.setTextViewText(R.id.workfree2,workfree2);

			remoteViews.setTextViewText(R.id.weekday3, weekday3);
			remoteViews.setTextViewText(R.id.day3,day3);
			remoteViews.setTextViewText(R.id.workfree3,workfree3);

			remoteViews.setTextViewText(R.id.weekday4, weekday4);
			remoteViews.setTextViewText(R.id.day4,day4);
			remoteViews.setTextViewText(R.id.workfree4,workfree4);

			remoteViews.setTextViewText(R.id.weekday5, weekday5);
			remoteViews.setTextViewText(R.id.day5,day5);
			remoteViews.setTextViewText(R.id.workfree5,workfree5);

			remoteViews.setTextViewText(R.id.weekday6, weekday6);
			remoteViews.setTextViewText(R.id.day6,day6);
			remoteViews.setTextViewText(R.id.workfree6,workfree6);

			remoteViews.setTextViewText(R.id.weekday7, weekday7);
			remoteViews.setTextViewText(R.id.day7,day7);
			remoteViews.setTextViewText(R.id.workfree7,workfree7);


			// Stored only here. The branch does not log or send anything itself; the shared reply
			// below does.
			widgetViews[0] = remoteViews;
		}
		else if ("acquire_time".equals(widgetParamses.scene))
		{
			// The timestamp is read in the zone named by tz. TimeZone.getTimeZone falls back to
			// GMT for an ID it does not recognize.
			long worldTime = widgetParamses.ts;
			Log.d(TAG, "onReceive(), time stamp:" + widgetParamses.ts);
			String id = widgetParamses.tz;
			TimeZone tz = TimeZone.getTimeZone(id);
			Calendar c = Calendar.getInstance();
			c.setTimeZone(tz);
			Log.d(TAG, "onReceive(), time zone:" + c.getTimeZone());
			c.setTimeInMillis(worldTime);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			int second = c.get(Calendar.SECOND);
			float angleMin;
			float angleHour;

			// The minute hand turns 6° per minute plus 0.1° per second. The hour hand turns 30°
			// per hour on a 12-hour dial plus 0.5° per minute. At 15:30:00 the minute hand is at
			// 180° and the hour hand at 90 + 15 = 105°.
			angleMin = (float)(360 * minute / 60.0) + (float)(6 * second / 60.0);
			angleHour = (float)(((hour % 12) / 12.0) * 360) + (float)(30 * minute / 60.0);
			Bitmap background = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_panel);
			// Decoded resources may be immutable, and a Canvas needs a mutable bitmap. The panel
			// is therefore copied to ARGB_8888, and the hands are drawn onto the copy.
			Bitmap bitmap = background.copy(Bitmap.Config.ARGB_8888, true);
			Bitmap bitmapHour = BitmapFactory.decodeResource(context.getResources(),R.drawable.hour_hand);
			Bitmap bitmapMin = BitmapFactory.decodeResource(context.getResources(),R.drawable.minute_hand);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			Matrix matrixHour = new Matrix();
			matrixHour.reset();
			// Each hand image is drawn from the origin and rotated about the panel's center point.
			matrixHour.setRotate(angleHour, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);

			Matrix matrixMin = new Matrix();
			matrixMin.reset();
			matrixMin.setRotate(angleMin, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);

			Canvas canvas = new Canvas(bitmap);
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			// The hour hand is drawn first, so the minute hand lies on top where they overlap.
			canvas.drawBitmap(bitmapHour, matrixHour, paint);
			canvas.drawBitmap(bitmapMin, matrixMin, paint);
			// The source bitmaps are recycled once drawing is done. The composed copy is kept
			// because it goes into the RemoteViews.
			bitmapMin.recycle();
			bitmapHour.recycle();
			background.recycle();
			Log.d(TAG, "onReceive(), bitmap size:" + bitmap.getByteCount());
      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.remote_view_time);
      remoteViews.setImageViewBitmap(R.id.clock, bitmap);
      remoteViews.setTextViewText(R.id.location, widgetParamses.loc);
      remoteViews.setTextViewText(R.id.date, CalendarUtil.formatDateMonthDay(context,
          c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
      Date dWorldTime = new Date(worldTime);
      // The locale only changes the language of the AM/PM marker. It is US by default and China
      // for the Hong Kong zone.
      Locale locale = Locale.US;
      if ("Asia/Hong_Kong".equals(id))
      {
        locale = Locale.CHINA;
      }
      // "hh" is a 12-hour clock: 15:05 prints "03:05", with "PM" in the US locale. Both formatters
      // use tz, so the text matches the drawn hands.
      SimpleDateFormat TimeDateFormat = new SimpleDateFormat("hh:mm", locale);
      TimeDateFormat.setTimeZone(tz);
      SimpleDateFormat AMPMTimeDateFormat = new SimpleDateFormat("a", locale);
      AMPMTimeDateFormat.setTimeZone(tz);
      remoteViews.setTextViewText(R.id.time, TimeDateFormat.format(dWorldTime));
      remoteViews.setTextViewText(R.id.am_pm, AMPMTimeDateFormat.format(dWorldTime));
			widgetViews[0] = remoteViews;

			ReportUtil.reportVoiceQuery("worldtime");
		}

		// Sent for every request that parsed, including one with an unknown scene.
		Intent resultIntent = new Intent(INTENT_ACTION_VOICE_CONTROL_SEND_WIDGET);
		resultIntent.putExtra(VOICE_WIDGET_VIEWS, widgetViews);
		resultIntent.putExtra(VOICE_WIDGET_CONST_BACK_DATA, constBackData);
		// A fixed client config that declares only a version field.
		String clientConfigsJson = "{\n" +
                "\"version\": \"2.0\"\n" +
                "}";
		resultIntent.putExtra(VOICE_WIDGET_CLIENT_CONFIG, clientConfigsJson);
		context.sendBroadcast(resultIntent);
	}

}
