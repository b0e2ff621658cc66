/*
 * Hands the sync framework the binder of one CalendarSyncAdapter, which every instance of this
 * service in the process shares.
 */
package com.xiaomi.mitv.calendar.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The service the system binds to run CalendarSyncAdapter. */
public class CalendarSyncService extends Service {
    /**
     * Static and created once under the class lock, so a service that is created again reuses the
     * same adapter.
     */
    private static CalendarSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        synchronized (CalendarSyncService.class) {
            if (syncAdapter == null) {
                syncAdapter = new CalendarSyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
