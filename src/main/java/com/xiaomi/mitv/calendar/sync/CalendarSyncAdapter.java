/*
 * Runs one calendar sync for an account when the sync framework calls onPerformSync. It sets up
 * CalendarSyncer's shared session with a request factory over the records server and clears the
 * sync tags. It then uploads local changes and downloads the server's records. A failed step or a
 * thrown exception counts as one I/O error in syncResult, which lets the framework treat the run
 * as failed.
 */
package com.xiaomi.mitv.calendar.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.c.sync.SyncRequestFactory;
import com.xiaomi.micloudsdk.pdc.Pdc4SyncServerAdapter;

/**
 * Answers requestSync for the authority com.android.provider.calendar and Xiaomi accounts: runs
 * CalendarSyncer against the records server, first the local changes up, then the server's down.
 */
public class CalendarSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "CalendarSyncAdapter";

    public CalendarSyncAdapter(Context context) {
        // autoInitialize is true, so an account whose syncable state is unknown is set syncable
        // without a separate initialization sync.
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        Log.i(TAG, "onPerformSync(): START");
        ContentResolver contentResolver = getContext().getContentResolver();
        try {
            // The calls share CalendarSyncer's static session, so one sync runs at a time.
            synchronized (CalendarSyncer.class) {
                CalendarSyncer.init(new SyncRequestFactory(
                        new Pdc4SyncServerAdapter(SyncConfig.APP_ID, SyncConfig.SPACE_ID)), account);
                CalendarSyncer.cleanSyncTag(contentResolver);
                // The || short-circuits: when the upload fails, downloadRecords is never called,
                // and either failure adds exactly one I/O error.
                if (!CalendarSyncer.uploadCalendar(contentResolver)
                        || !CalendarSyncer.downloadRecords(getContext())) {
                    syncResult.stats.numIoExceptions++;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onPerformSync(): " + e);
            // The exception is logged and counted, not rethrown, so the sync thread ends normally
            // and the FINISH line is still logged.
            syncResult.stats.numIoExceptions++;
        }
        Log.i(TAG, "onPerformSync(): FINISH");
    }
}
