/*
 * Pairs a short name and a full name with two int image values, one for the normal state and one
 * for the disabled state.
 */
package com.xiaomi.mitv.calendar.horoscope.card;

public class HoroscopeSimpleInfo {
    public String simpleName;
    public String name;
    public int img;
    public int disabledImg;


    public HoroscopeSimpleInfo(int img, int disabledImg, String name, String simpleName) {
        this.img = img;
        this.disabledImg = disabledImg;
        this.name = name;
        this.simpleName = simpleName;
    }
}
