/*
 * Tests whether a string is neither null nor equal to the empty string.
 */
package com.weather.sdk.task;

public class TextUtil {
	public static boolean isNotEmpty(String text) {
		return (text != null) && (!text.equals(""));
	}
}
