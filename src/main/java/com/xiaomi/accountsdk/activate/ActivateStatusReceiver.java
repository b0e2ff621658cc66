/*
 * Caches activation info for two SIM slots and notifies listeners when SIM-state or
 * activation-status broadcasts arrive. onReceive turns the intent into a slot index and an
 * ActivateEvent. updateAndNotify refreshes the slot in the background through
 * blockingGetActivateInfo, then on the main thread adds the event's extras to the cached bundle
 * and calls each listener. isSimInserted and getActivateStatus read the cache. The cache and the
 * listener list are static, so all instances share them.
 */
package com.xiaomi.accountsdk.activate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ActivateStatusReceiver extends BroadcastReceiver {

    /**
     * Slots 0 and 1 start as empty bundles, so readers get the defaults (not inserted,
     * unactivated) before any refresh. A refresh replaces a slot's whole bundle.
     */
    private static final AtomicReferenceArray<Bundle> simBundles = new AtomicReferenceArray<Bundle>(2);

    /**
     * Listeners are called in the order they were added, and addListener rejects a listener equal
     * to one already present.
     */
    private static ArrayList<StatusListener> listeners = new ArrayList<StatusListener>();

    private static ActivateStatusReceiver instance = null;

    public interface StatusListener {
        void onActivateStatusChanged(int simId, ActivateEvent event, Bundle bundle);
    }

    public enum ActivateEvent {
        EVENT_NONE,
        EVENT_INSERTED,
        EVENT_REMOVED,
        EVENT_UNACTIVATED,
        EVENT_ACTIVATING,
        EVENT_ACTIVATED;
    }

    static {
        simBundles.set(0, new Bundle());
        simBundles.set(1, new Bundle());
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        int simId;
        ActivateEvent event = ActivateEvent.EVENT_NONE;
        int featureIdxes = 0;
        int method = 0;
        int errCode = -1;
        long notifyTime = -1;
        String action = intent.getAction();
        // Example: a SIM-state change with index 1 and inserted true gives slot 1 and
        // EVENT_INSERTED.
        if (ActivateIntents.ACTION_SIM_STATE_CHANGE.equals(action)) {
            simId = intent.getIntExtra(ActivateIntents.EXTRA_SIM_ID, -1);
            boolean inserted = intent.getBooleanExtra(ActivateIntents.EXTRA_SIM_INSERTED, false);
            event = inserted?ActivateEvent.EVENT_INSERTED:ActivateEvent.EVENT_REMOVED;
        } else if (ActivateIntents.ACTION_ACTIVATE_STATUS_CHANGE.equals(action)) {
            simId = intent.getIntExtra(ActivateIntents.EXTRA_SIM_ID, -1);
            // the status is read as an int from the sim-inserted extra
            int status = intent.getIntExtra(ActivateIntents.EXTRA_SIM_INSERTED, -1);
            featureIdxes = intent.getIntExtra(ActivateIntents.EXTRA_ACTIVATE_FEATURE_IDXES, 0);
            errCode = intent.getIntExtra(ActivateIntents.EXTRA_ACTIVATE_ERR_CODE, -1);
            notifyTime = intent.getLongExtra(ActivateIntents.EXTRA_ACTIVATE_NOTIFY_TIME, -1);
            method = intent.getIntExtra(ActivateIntents.EXTRA_ACTIVATE_METHOD, 0);
            // An unrecognised status keeps EVENT_NONE, but the slot is still refreshed and
            // listeners are still called.
            switch (status) {
            case ActivateIntents.ACTIVATE_STATUS_UNACTIVATED:
                event = ActivateEvent.EVENT_UNACTIVATED;
                break;
            case ActivateIntents.ACTIVATE_STATUS_ACTIVATING:
                event = ActivateEvent.EVENT_ACTIVATING;
                break;
            case ActivateIntents.ACTIVATE_STATUS_ACTIVATED:
                event = ActivateEvent.EVENT_ACTIVATED;
                break;
            default:
                break;
            }
        } else {
            Log.e("ActivateStatusReceiver", "Unknown action " + action);
            simId = -1;
        }

        // Slots outside 0 and 1 are dropped, so updateAndNotify receives 0 or 1 here. An unknown
        // action also drops out, because its simId is -1.
        if (simId >= 0 && simId < simBundles.length()) {
            updateAndNotify(context, simId, event, featureIdxes, method, errCode, notifyTime);
        }
    }

    private static void updateAndNotify(final Context context, final int simId, final ActivateEvent event,
                                        final int featureIdxes, final int method, final int errCode, final long notifyTime) {
        // The refresh runs in doInBackground because blockingGetActivateInfo throws on the main
        // thread until its result is ready. Results go into simBundles, not into the returned
        // array. onPostExecute then dispatches on the main thread.
        new AsyncTask<Void, Void, Bundle[]>() {
            @Override
            protected Bundle[] doInBackground(Void... params) {
                Bundle bundles[] = new Bundle[2];
                int start;
                int end;
                // -1 would cover both slots, 0 and 1.
                if (simId != -1) {
                    start = simId;
                    end = simId+1;
                } else {
                    start = 0;
                    end = 2;
                }
                for (int i = start; i < end; i++) {
                    refreshBundle(context, i);
                }
                return bundles;
            }

            @Override
            protected void onPostExecute(Bundle[] bundles) {
                int start;
                int end;
                if (simId != -1) {
                    start = simId;
                    end = simId+1;
                } else {
                    start = 0;
                    end = 2;
                }
                for (int i = start; i < end; i++) {
                    dispatchStatus(i, event, featureIdxes, method, errCode, notifyTime);
                }
            }
        }.execute();
    }

    public static void addListener(StatusListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * simId must be 0 or 1, or AtomicReferenceArray throws IndexOutOfBoundsException. A missing
     * key reads as false.
     */
    public static boolean isSimInserted(int simId) {
        return simBundles.get(simId).getBoolean(ActivateManager.KEY_SIM_INSERTED);
    }

    public static int getActivateStatus(int simId) {
        // Falls back to UNACTIVATED when the key is missing, such as after a failed refresh left
        // an empty bundle.
        return simBundles.get(simId).getInt(ActivateManager.KEY_ACTIVATE_STATUS, ActivateManager.ACTIVATE_STATUS_UNACTIVATED);
    }

    /**
     * Changes the cached bundle in place, and listeners receive that same object. Feature indices
     * are written for the three status events, and the error code only for UNACTIVATED. Notify
     * time and method are written for every event, so a SIM-state event writes the defaults -1 and
     * 0.
     */
    private static void dispatchStatus(int simId, ActivateEvent event, int featureIdxes, int method, int errCode, long notifyTime) {
        Bundle bundle = simBundles.get(simId);
        if (bundle != null) {
            switch (event) {
            case EVENT_ACTIVATED:
            case EVENT_ACTIVATING:
            case EVENT_UNACTIVATED:
                bundle.putInt(ActivateManager.EXTRA_ACTIVATE_FEATURE_IDXES, featureIdxes);
                break;
            default:
                break;
            }
            if (event == ActivateEvent.EVENT_UNACTIVATED) {
                bundle.putInt(ActivateManager.EXTRA_ACTIVATE_ERR_CODE, errCode);
            }
            bundle.putLong(ActivateManager.EXTRA_ACTIVATE_NOTIFY_TIME, notifyTime);
            bundle.putInt(ActivateManager.EXTRA_ACTIVATE_METHOD, method);

            for (StatusListener listener : listeners) {
                listener.onActivateStatusChanged(simId, event, bundle);
            }
        }
    }

    private static void refreshBundle(Context context, int simId) {
        // Waits on the service through a new ActivateManager for each refresh.
        Bundle bundle = ActivateManager.create(context.getApplicationContext()).blockingGetActivateInfo(simId);
        // Any failure in the blocking call gives null, and the slot is then reset to an empty
        // bundle.
        if (bundle == null) {
            Log.w("ActivateStatusReceiver", "Updating activate info with empty value");
            simBundles.set(simId, new Bundle());
        } else {
            Log.v("ActivateStatusReceiver", "Updating activate info for sim " + simId + " inserted=" + bundle.getBoolean(ActivateManager.KEY_SIM_INSERTED) + " status=" + bundle.getInt(ActivateManager.KEY_ACTIVATE_STATUS, -1));
            simBundles.set(simId, bundle);
        }
    }

    /**
     * Removes one listener that is equal to the one given. An unknown listener is ignored.
     */
    public static void removeListener(StatusListener listener) {
        listeners.remove(listener);
    }
}
