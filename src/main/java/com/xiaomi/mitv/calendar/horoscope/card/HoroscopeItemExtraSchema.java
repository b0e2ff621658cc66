/*
 * Holds a reference id and four index strings: financial, love, working and comprehensive.
 */
package com.xiaomi.mitv.calendar.horoscope.card;

public class HoroscopeItemExtraSchema {
    public String referId;
    public String FinancialIndex;
    public String LoveIndex;
    public String WorkingIndex;
    public String ComprehensiveIndex;
}
