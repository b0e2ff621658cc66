/*
 * Models one item of a custom card: an image, a title and a description, an action module, start
 * and end times, an author, and extras kept both as raw JSON and as a typed horoscope schema.
 */
package com.xiaomi.mitv.calendar.horoscope.card;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class CustomCardItemSchema {

    public long cardId;
    public long id;
    public String image;
    public String title;
    public String description;
    public ModuleSchema action;
    public long startTime;
    public long endTime;
    public String author;
    public JsonObject extra;
    public HoroscopeItemExtraSchema extraSchema;

    /**
     * An anonymous TypeToken subclass keeps the List element type that a plain class literal
     * loses, so Gson can parse a JSON array into items.
     */
    public static Type getListType() {
        return new TypeToken<List<CustomCardItemSchema>>() {
        }.getType();
    }
}
