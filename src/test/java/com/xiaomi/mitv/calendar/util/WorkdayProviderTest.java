/*
 * Runs EventSync against a local WorkdayServer, whose address reaches the sync through a system
 * property, and checks that WorkdayProvider then marks synced days as work or free days and stops
 * asking for a sync. A second test shows that without the property the sync leaves the table
 * unsynced.
 */
package com.xiaomi.mitv.calendar.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import workday.WorkdayServer;

@RunWith(RobolectricTestRunner.class)
public class WorkdayProviderTest {
    private final WorkdayServer server = new WorkdayServer();

    @After
    public void tearDown() {
        server.stop();
        // Clearing the property after each test keeps a later test from syncing against a stopped
        // server.
        System.clearProperty(EventSync.SERVER_PROPERTY);
    }

    @Test
    public void syncFetchesTheServersTable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Days are numbered within the year: for 2026, day 45 becomes a work day and days 46 and
        // 47 free days.
        server.put(2026, new int[] {45}, new int[] {46, 47});
        System.setProperty(EventSync.SERVER_PROPERTY, server.start());
        WorkdayProvider provider = WorkdayProvider.getInstance(context);
        // Before the sync the provider wants one and knows none of the server's 2026 days.
        assertTrue(provider.needsSync(context, Calendar.getInstance()));
        assertFalse(provider.isFreeDay(2026, 46));

        // The asserts follow directly, so the table is expected to be filled when this call
        // returns.
        EventSync.startSync(context);

        assertFalse(provider.needsSync(context, Calendar.getInstance()));
        assertTrue(provider.isWorkDay(2026, 45));
        assertTrue(provider.isFreeDay(2026, 47));
        assertFalse(provider.isWorkDay(2026, 47));
        // Day 48 was not in the server's table, so it is neither free nor a work day.
        assertFalse(provider.isFreeDay(2026, 48));
        // 2023-01-23 was a Spring Festival holiday, Saturday 2023-01-28 a working day.
        assertTrue(provider.isFreeDay(2023, 23));
        assertTrue(provider.isWorkDay(2023, 28));
    }

    @Test
    public void noServerSetKeepsTheTable() {
        Context context = RuntimeEnvironment.getApplication();
        // With no server property set the sync has nothing to fetch and the provider still asks
        // for a sync.
        EventSync.startSync(context);
        assertTrue(WorkdayProvider.getInstance(context).needsSync(context, Calendar.getInstance()));
    }
}
