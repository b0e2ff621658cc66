/*
 * Checks that the ActivityTracker singleton's getYiJi returns, for one morning, an array whose
 * elements 0 and 1 are each space-separated strings.
 */
package com.xiaomi.mitv.calendar.tracking;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {
    @Test
    public void yiJiOfTheSpringFestival2026() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so the time is exactly 09:00 local.
        c.clear();
        c.set(2026, Calendar.FEBRUARY, 17, 9, 0);
        String[] yiJi = ActivityTracker.getInstance().getYiJi(c.getTimeInMillis());
        assertEquals("祭祀 塞穴 结网 破土 谢土 安葬 移柩 除服 成服 馀事勿取", yiJi[0]);
        assertEquals("嫁娶 入宅", yiJi[1]);
    }
}
