/*
 * Receives one weather query result along with an integer status code.
 */
package com.weather.sdk.task;

public abstract interface WeatherCallback {
	public abstract void onWeatherResult(WeatherInfo weatherInfo, int errCode);
}
