/*
 * Holds an event's text fields, the Julian days it covers and three copies of its start and end
 * times, all public and assigned directly.
 */
package com.xiaomi.mitv.calendar.month;

import java.io.Serializable;

/**
 * One event of the app's calendar, as EventLoader reads it. It travels as an Intent extra. The
 * screens read its time under three names (startTime/endTime, startMillis/endMillis and the
 * default pair), so each pair holds the event's start and end in epoch milliseconds.
 */
public class CalendarEvent implements Serializable {
    /**
     * Fixed, so a serialized instance stays readable across builds as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public String title;
    public String location;
    public String description;

    /** Julian days of the first and the last day the event covers. */
    public int startDay;
    /**
     * When EventLoader fills it, this is never below startDay, because it takes the larger of the
     * two.
     */
    public int endDay;

    public long startTime;
    public long endTime;
    public long startMillis;
    public long endMillis;
    public long defaultStartTime;
    public long defaultEndTime;
}
