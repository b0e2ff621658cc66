/*
 * Nested plain holders: a named group of items, each with a title and a target that carries an
 * entity and params with an android_intent string.
 */
package com.xiaomi.mitv.calendar.volley;

import java.util.List;

public class DayNews {
	public String name;
	public List<Items> items;

	public static class Items {
		public String title;
		public Target target;		
	}
	
	public static class Target {
		public String entity;
		public Params params;		
	}
	
	public static class Params {
		public String android_intent;
	}
}
