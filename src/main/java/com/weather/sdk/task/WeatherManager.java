/*
 * Hands out one manager per application context and turns each callback registration into a
 * current-weather query task run on WeatherTaskPool; the manager keeps no callbacks of its own.
 */
package com.weather.sdk.task;

import android.content.Context;

/**
 * Entry point of the weather SDK. Each registered callback gets one current-weather result, queried
 * from the weather app's provider on the task pool, so it arrives on a pool thread.
 */
public class WeatherManager
{
	private static WeatherManager instance = null;
	private final Context context;

	private WeatherManager(Context context) {
		this.context = context;
	}

	/**
	 * Keeps the application context; a new application (another process start) gets a new manager.
	 */
	public static synchronized WeatherManager getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// The reference comparison means a different application context object replaces the
		// cached manager, while any context of the same application reuses it.
		if (instance == null || instance.context != appContext) {
			instance = new WeatherManager(appContext);
		}
		return instance;
	}

	public void registerCallback(WeatherCallback callback) {
		// Every call queues a fresh task, so registering the same callback twice gives it two
		// results.
		WeatherTaskPool.getInstance().execute(new WeatherTaskPool.QueryCurrentWeatherTask(context, callback));
	}
}
