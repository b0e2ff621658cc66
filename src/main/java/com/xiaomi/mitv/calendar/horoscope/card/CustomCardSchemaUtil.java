/*
 * Keeps one CustomCardSchema in a static field that can be set and read from anywhere in the
 * process; reads return null before the first set.
 */
package com.xiaomi.mitv.calendar.horoscope.card;

public class CustomCardSchemaUtil {
    private static CustomCardSchema mCustomCardSchema;

    public static CustomCardSchema getCustomCardSchema() {
        return mCustomCardSchema;
    }

    public static void setCustomCardSchema(CustomCardSchema customCardSchema) {
        mCustomCardSchema = customCardSchema;
    }
}
