/*
 * Holds one sign's short and full names, a date string, and the start and end month and day of its
 * range. The constructor sets all seven fields, and the class has no other methods.
 */
package com.xiaomi.mitv.calendar.horoscope.card;

public class HoroscopeInfo {

    public String simpleName;
    public String name;
    public String date;
    public int monthStart;
    public int dayStart;
    public int monthEnd;
    public int dayEnd;

    public HoroscopeInfo(String simpleName, String name, String date, int monthStart, int dayStart,
            int monthEnd, int dayEnd) {
        this.simpleName = simpleName;
        this.name = name;
        this.date = date;
        this.monthStart = monthStart;
        this.dayStart = dayStart;
        this.monthEnd = monthEnd;
        this.dayEnd = dayEnd;
    }
}
