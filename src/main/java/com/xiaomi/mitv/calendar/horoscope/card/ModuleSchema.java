package com.xiaomi.mitv.calendar.horoscope.card;

/**
 * The action of a card item. The calendar reads none of its fields, so Gson keeps none.
 */
public class ModuleSchema {
}
