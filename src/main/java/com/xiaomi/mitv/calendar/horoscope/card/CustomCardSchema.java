/*
 * A Gson target whose single public list Gson fills from the matching JSON key.
 */
package com.xiaomi.mitv.calendar.horoscope.card;

import java.util.List;

/**
 * A card of the card server, as Gson reads it: its items, one per horoscope sign.
 */
public class CustomCardSchema {
    public List<CustomCardItemSchema> itemList;
}
