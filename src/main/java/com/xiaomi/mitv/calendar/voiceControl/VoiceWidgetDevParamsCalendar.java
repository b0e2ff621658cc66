/*
 * Gson target for the voice request's JSON. scene picks the widget; ts, holiday_ts and start_ts
 * are millisecond timestamps; tz is a time-zone ID and loc a display label for the clock scene.
 */
package com.xiaomi.mitv.calendar.voiceControl;

public class VoiceWidgetDevParamsCalendar {
    public String scene;
    public String tz;
    public String loc;
    public long ts;
    public long holiday_ts;
    public long start_ts;

    public VoiceWidgetDevParamsCalendar(String scene, String loc, long ts,long holiday_ts,long start_ts,String tz) {
        this.scene = scene;
        this.loc = loc;
        this.ts = ts;
        this.holiday_ts=holiday_ts;
        this.start_ts=start_ts;
        this.tz = tz;
    }

    /**
     * Multi-line dump of every field for debug logging, with tz last.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("scene : " + scene + "\n");
        buffer.append("loc : " + loc + "\n");
        buffer.append("ts : " + ts + "\n");
        buffer.append("holiday_ts : "+holiday_ts + "\n");
        buffer.append("start_ts : "+start_ts+"\n");
        buffer.append("tz : " + tz);
        return buffer.toString();
    }
}
