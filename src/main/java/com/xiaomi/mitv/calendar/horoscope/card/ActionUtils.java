/*
 * Defines two action name constants and a map that gives each one a sort value: 2 for the
 * third-app action and 1 for the web view action.
 */
package com.xiaomi.mitv.calendar.horoscope.card;

import java.util.HashMap;

public class ActionUtils {

    public static final String ACTION_CALL_WEB = "callWebView";
    public static final String ACTION_CALL_THIRD = "callThirdApp";

    public static final HashMap<String, Integer> ACTION_SORT_VALUES;

    static {
        ACTION_SORT_VALUES = new HashMap<>();
        ACTION_SORT_VALUES.put(ACTION_CALL_THIRD, 2);
        ACTION_SORT_VALUES.put(ACTION_CALL_WEB, 1);
    }

}
