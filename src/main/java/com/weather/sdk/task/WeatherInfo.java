/*
 * Holds one snapshot of current and today's weather and air-quality readings, all as strings. The
 * constructor and setters are protected. Outside this package and its subclasses, an instance can
 * therefore be read but not built or changed. The query task in WeatherTaskPool creates one,
 * copies the provider row into it, and hands it to the callback. Fields it does not set stay at
 * their initial null or zero.
 */
package com.weather.sdk.task;

import android.content.Context;

public class WeatherInfo 
{
	private long timestamp = 0;
	private String city = null;
	private String district = null;
	private String temperature = null;

	private String aqi = null;
	private String aqiLevel = null;
	private String pm25 = null;
	private String pm25Level = null;

	private int resId = 0;
	private String todayTemperature = null;
	private String todayWeather = null;
	private String todayWind = null;
	private String todayAdvice = null;
	private String weatherDescription = null;
	private String weatherSignId = null;
	private String aqiConclusion = null;
	private String todayWindSpeed = null;
	
	private Context context = null;

	/**
	 * Callers outside the package get instances from the query task rather than constructing them.
	 * The context is only stored.
	 */
	protected WeatherInfo(Context context) {
		this.context = context;
	}

	protected void setCity(String cityName) {
		this.city = cityName;
	}

	/**
	 * The query task builds an instance only when city and district are both non-empty, so on an
	 * instance it delivers, this getter and getDistrict return non-empty text.
	 */
	public String getCity() {
		return city;
	}

	protected void setDistrict(String districtName) {
		this.district = districtName;
	}

	public String getDistrict() {
		return district;
	}

	protected void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getTemperature() {
		return temperature;
	}

	protected void setAqi(String aqi) {
		this.aqi = aqi;
	}

	protected void setAqiLevel(String aqiLevel) {
		this.aqiLevel = aqiLevel;
	}

	public String getAqiLevel() {
		return aqiLevel;
	}

	protected void setPm25(String pm25) {
		this.pm25 = pm25;
	}

	protected void setPm25Level(String pm25Level) {
		this.pm25Level = pm25Level;
	}

	protected void setTodayTemperature(String todayTemperature) {
		this.todayTemperature = todayTemperature;
	}

	protected void setTodayWeather(String todayWeather) {
		this.todayWeather = todayWeather;
	}

	protected void setTodayWind(String todayWind) {
		this.todayWind = todayWind;
	}

	public String getTodayWind() {
		return todayWind;
	}

	protected void setTodayAdvice(String todayAdvice) {
		this.todayAdvice = todayAdvice;
	}

	public String getTodayAdvice() {
		return todayAdvice;
	}

	protected void setWeatherDescription(String weatherDescription) {
		this.weatherDescription = weatherDescription;
	}

	public String getWeatherDescription() {
		return weatherDescription;
	}

	protected void setWeatherSignId(String weatherSignId) {
		this.weatherSignId = weatherSignId;
	}

	public String getWeatherSignId() {
		return weatherSignId;
	}

	protected void setAqiConclusion(String aqiConclusion) {
		this.aqiConclusion = aqiConclusion;
	}

	public String getAqiConclusion() {
		return aqiConclusion;
	}

	protected void setTodayWindSpeed(String todayWindSpeed) {
		this.todayWindSpeed = todayWindSpeed;
	}

	public String getTodayWindSpeed() {
		return todayWindSpeed;
	}

	/**
	 * Builds the one-line summary the query task writes to the log. Null fields appear as the text
	 * null through string concatenation. Because aqi, pm25, pm25Level, todayWeather and
	 * todayTemperature have no getters here, this string is the only way to see them from outside.
	 */
	public String toString() {
		return "current: " + city + ", " + district + "(resid=" + resId + ")" 
				+ ", "+"pm25="+pm25+"("+pm25Level+")"
				+ ", "+"aqi="+aqi+"("+aqiLevel+")"
				+ ", today: " + todayWeather + ", " + todayTemperature + ", " + todayWind + ", " + todayAdvice;
	}
}
