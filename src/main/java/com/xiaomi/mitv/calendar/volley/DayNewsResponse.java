/*
 * Wraps a list of DayNews groups with status, version, encoding and language; status is -1 until
 * something assigns it.
 */
package com.xiaomi.mitv.calendar.volley;

import java.util.List;

public class DayNewsResponse {
    public int status = -1;
    public List<DayNews> data;
    public long ver;
    public String encoding;
    public String language;
}
