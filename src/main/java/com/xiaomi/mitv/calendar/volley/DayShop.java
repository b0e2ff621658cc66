/*
 * Bean for a shop entry with description, intent, md5, poster and title strings, each read and
 * written through a getter and setter.
 */
package com.xiaomi.mitv.calendar.volley;

public class DayShop {
    private String desc;

    private String intent;

    private String md5;

    private String poster;

    private String title;

    public String getDesc() {
        return desc;
    }

    public String getIntent() {
        return intent;
    }

    public String getMd5() {
        return md5;
    }

    public String getPoster() {
        return poster;
    }

    public String getTitle() {
        return title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Writes one "name : value" line per field in a fixed order, each ending in a newline;
        // null fields print as "null".
        return new StringBuffer().append("desc : ").append(desc).append("\n").append("intent : ")
                .append(intent).append("\n").append("md5 : ").append(md5).append("\n")
                .append("poster : ").append(poster).append("\n").append("title : ").append(title)
                .append("\n").toString();
    }

}
