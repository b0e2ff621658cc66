/*
 * Runs weather work on a shared cached thread pool and reads the current weather from a content
 * provider. getInstance creates the single pool object, whose constructor creates the static
 * executor once, and execute hands any Runnable to that executor. QueryCurrentWeatherTask queries
 * the provider and copies the first row into a WeatherInfo. It then reports the result through
 * WeatherCallback on the pool thread and logs how long the run took.
 */
package com.weather.sdk.task;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class WeatherTaskPool 
{
	private static ExecutorService executor = null;
	private static volatile WeatherTaskPool instance = null;

	/**
	 * Thread names are WSDKTaskT followed by a counter that starts at 1 and is zero-padded below
	 * 10. The first thread is WSDKTaskT01, the tenth WSDKTaskT10, and the hundredth WSDKTaskT100.
	 */
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger threadCount = new AtomicInteger(1);

		public Thread newThread(Runnable runnable) {
			int EXEC_THREAD_NAME_MAXSIZE = 10;
			int num = this.threadCount.getAndIncrement();
			StringBuilder nameBuilder = new StringBuilder("WSDKTaskT");
			if (num < EXEC_THREAD_NAME_MAXSIZE) {
				nameBuilder.append("0");
			}
			nameBuilder.append(num);
			return new Thread(runnable, nameBuilder.toString());
		}
	};

	private WeatherTaskPool(){
		if (executor == null) {
			executor = Executors.newCachedThreadPool(threadFactory);
		}
	}

	public static WeatherTaskPool getInstance() {
		// The second check inside the lock means only one pool is created when two threads pass
		// the first check together. The volatile field makes the new instance visible to other
		// threads.
		if (instance == null) {
			synchronized (WeatherTaskPool.class) {
				if (instance == null) {
					instance = new WeatherTaskPool();
				}
			}
		}
		return instance;
	}

	/**
	 * A cached pool reuses an idle thread if one exists and otherwise starts a new one, so
	 * submitted tasks never wait in a queue behind each other.
	 */
	public void execute(Runnable task) {
		executor.execute(task);
	}

	static class QueryCurrentWeatherTask implements Runnable 
	{
		private static final Uri weatherUri = Uri.parse("content://com.xiaomi.tweather.provider/currentweather");
		private WeatherCallback callback = null;
		private Context context = null;

		public QueryCurrentWeatherTask(Context context, WeatherCallback callback) {
			this.context = context;
			this.callback = callback;
		}

		@Override
		public void run()
		{
			long startTime = System.currentTimeMillis();
			boolean isDataCompleted = false;
			String city = null;
			String pm25 = null;
			String aqi = null;
			String district = null;
			String temperature = null;
			String todayWeather = null;
			String todayTemperature = null;
			String pm25Level = null;
			String aqiLevel = null;
			String todayWind = null;
			String todayAdvice = null;
			String weatherDescription = null;
			String weatherSignId = null;
			String aqiConclusion = null;
			String todayWindSpeed = null;

			// A query that throws (e.g. a provider this app may not read) counts as no cursor.
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(weatherUri, null, null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (cursor != null) 
			{
				// Only the first row is read.
				try {
					if (cursor.moveToNext()) 
					{
						// Columns are read by position from 1 to 15, and index 0 is skipped, so
						// the provider's column order must match this mapping. If any read throws,
						// the exception is printed and isDataCompleted stays false.
						city = cursor.getString(1);
						pm25 = cursor.getString(2);
						aqi = cursor.getString(3);
						district = cursor.getString(4);
						temperature = cursor.getString(5);
						todayWeather = cursor.getString(6);
						todayTemperature = cursor.getString(7);
						weatherDescription = cursor.getString(8);
						weatherSignId = cursor.getString(9);
						aqiConclusion = cursor.getString(10);
						todayWindSpeed = cursor.getString(11);
						pm25Level = cursor.getString(12);
						aqiLevel = cursor.getString(13);
						todayWind = cursor.getString(14);
						todayAdvice = cursor.getString(15);

						// Only city and district decide completeness. Every other column may be
						// null or empty and the result still counts as complete.
						isDataCompleted = TextUtil.isNotEmpty(city) && TextUtil.isNotEmpty(district);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closing in finally releases the cursor even when reading a column throws.
					cursor.close();
				}
			}
			WeatherInfo weatherInfo = null;
			// Without a callback the query still runs, but no WeatherInfo is built, so the log
			// shows weather = null.
			if (callback != null) {
				if (isDataCompleted) {
					weatherInfo = new WeatherInfo(context);
					weatherInfo.setCity(city);
					weatherInfo.setDistrict(district);
					weatherInfo.setAqi(aqi);
					weatherInfo.setAqiLevel(aqiLevel);
					weatherInfo.setPm25(pm25);
					weatherInfo.setPm25Level(pm25Level);
					weatherInfo.setTemperature(temperature);
					weatherInfo.setTodayTemperature(todayTemperature);
					weatherInfo.setTodayWeather(todayWeather);
					weatherInfo.setTodayWind(todayWind);
					weatherInfo.setTodayAdvice(todayAdvice);
					weatherInfo.setWeatherDescription(weatherDescription);
					weatherInfo.setWeatherSignId(weatherSignId);
					weatherInfo.setAqiConclusion(aqiConclusion);
					weatherInfo.setTodayWindSpeed(todayWindSpeed);
				}
				// Reports 0 with a filled WeatherInfo, or -1 with null when the query threw,
				// returned no row, or lacked city or district. The callback runs on this pool
				// thread.
				callback.onWeatherResult(weatherInfo, isDataCompleted ? 0 : -1);
			}

			// Wall-clock milliseconds covering the query, the copy and the callback, so a slow
			// callback raises the logged cost.
			long executedTime = System.currentTimeMillis() - startTime;
			Log.i("WeatherSdk-TaskMgr", "TaskQueryCurrentWeatherRunnable.run, completed, cost = " + executedTime + ", weather = " + (weatherInfo == null ? "null" : weatherInfo.toString()));
		}
	}
}
