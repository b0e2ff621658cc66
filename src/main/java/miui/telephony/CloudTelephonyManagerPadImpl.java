/*
 * Gives tablets a telephony facade in which nearly every SIM, slot and operator query throws
 * IllegalStateException, getMultiSimCount reports 0, and device-ID lookup is the working path.
 * blockingGetDeviceId returns a non-empty ID cached in a volatile static, or else resolves one and
 * caches it. Because hasTelephonyFeature returns false, resolution takes the MAC-address branch
 * and polls ConnectivityHelper until a MAC appears or the timeout passes. The telephony branch
 * instead completes an AsyncFuture from either a device-ID-ready broadcast or a direct read. Both
 * blocking paths refuse to run on the main looper's thread.
 */
package miui.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import miui.cloud.util.SysHelper;
import miui.net.ConnectivityHelper;
import miui.telephony.exception.IllegalDeviceException;

public class CloudTelephonyManagerPadImpl {
    public static final String ACTION_DEVICE_ID_READY = "android.intent.action.DEVICE_ID_READY";
    /**
     * One minute, used by the single-argument blockingGetDeviceId overload.
     */
    private static final long DEFAULT_BLOCKING_GET_DEVICE_ID_TIMEOUT = 60000;
    public static final String EXTRA_DEVICE_ID = "device_id";
    /**
     * Caps each sleep in blockingWaitLooper at ten minutes, so the MAC is rechecked at least that
     * often during long timeouts.
     */
    private static final long MAX_SLEEP_DURATION = 600000;
    private static final long NANOSECOND_TO_MILLISECOND = 1000000;
    public static final String PROPERTY_DEVICE_ID = "ro.ril.miui.imei";
    private static final String TAG = "CloudTelephonyManager";
    /**
     * Null or empty means not yet resolved; volatile makes a value stored by one thread visible to
     * others. A null result is stored as null, so the next call tries again.
     */
    private static volatile String sDeviceIdCache;
    public static final String SLOT_ID = SubscriptionManager.SLOT_KEY;

    /**
     * A FutureTask used only as a one-shot settable result: run() is never called, so the callable
     * never executes. FutureTask keeps only the first set, so whichever of the direct read or the
     * broadcast arrives first wins.
     */
    private static class AsyncFuture<V> extends FutureTask<V> {
        public AsyncFuture() {
            super(new Callable<V>() {
                @Override // java.util.concurrent.Callable
                public V call() throws Exception {
                    throw new IllegalStateException("this should never be called");
                }
            });
        }

        public void setResult(V result) {
            set(result);
        }
    }

    public static boolean blockingCompareSimId(Context context, String encryptedSimId, int slotId) {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static String blockingGetDeviceId(Context context) throws IllegalDeviceException {
        return blockingGetDeviceId(context, DEFAULT_BLOCKING_GET_DEVICE_ID_TIMEOUT);
    }

    public static String blockingGetDeviceId(Context context, long blockingTimeoutInMillis) throws IllegalDeviceException {
        // Read once into a local so the check and the return see the same value.
        String deviceId = sDeviceIdCache;
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        // hasTelephonyFeature returns false, so the else branch is the one taken.
        if (hasTelephonyFeature(context)) {
            deviceId = waitAndGetDeviceId(context, blockingTimeoutInMillis);
        } else {
            // The polling below may sleep for the whole timeout, so it must not block the main
            // thread.
            ensureNotOnMainThread(context);
            String macAddress = getMacAddress();
            // A valid MAC is cached and returned right away, skipping showInvalidMacIfNeeded.
            if (SysHelper.validateMAC(macAddress)) {
                sDeviceIdCache = macAddress;
                return macAddress;
            }
            // Polling accepts any non-null MAC without validation and may return null on timeout
            // or interrupt.
            deviceId = blockingWaitLooper(context, blockingTimeoutInMillis);
        }
        // The ID passed here may be null or unvalidated.
        SysHelper.showInvalidMacIfNeeded(context, deviceId);
        sDeviceIdCache = deviceId;
        return deviceId;
    }

    public static String blockingGetIccId(Context context, int slotId) throws IllegalDeviceException {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static String blockingGetImsi(Context context, int slotId) throws IllegalDeviceException {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static String blockingGetSimId(Context context, int slotId) throws IllegalDeviceException {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static String blockingGetSimId(Context context, int slotId, long blockingTimeoutInMillis) throws IllegalDeviceException, TimeoutException {
        throw new IllegalStateException("cannot call this on pad");
    }

    private static String blockingWaitLooper(Context context, long blockingTimeoutInMillis) {
        // nanoTime is monotonic, so changes to the wall clock do not shorten or stretch the wait.
        long currentTime = System.nanoTime() / NANOSECOND_TO_MILLISECOND;
        long timeoutTime = currentTime + blockingTimeoutInMillis;
        // Clamps overflow: with currentTime 1000 and a timeout of Long.MAX_VALUE the sum wraps
        // negative, and without this the loop would end at once. A zero or negative timeout skips
        // the loop and returns null without checking the MAC.
        if (timeoutTime < 0 && blockingTimeoutInMillis > 0 && Long.MAX_VALUE - blockingTimeoutInMillis < currentTime) {
            timeoutTime = Long.MAX_VALUE;
        }
        while (currentTime < timeoutTime) {
            // The sleep comes before the check: with the 60000 ms default, the thread sleeps 60000
            // ms and then checks the MAC once.
            long timeout = Math.min(timeoutTime - currentTime, MAX_SLEEP_DURATION);
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                Log.e(TAG, "blockingWaitLooper", e);
                // The flag is restored and the wait ends, so the caller sees the cancellation.
                Thread.currentThread().interrupt();
                return null;
            }
            String deviceId = getMacAddress();
            if (deviceId != null) {
                return deviceId;
            }
            // Refreshing after each check ends the loop once the deadline is reached.
            currentTime = System.nanoTime() / NANOSECOND_TO_MILLISECOND;
        }
        return null;
    }

    private static void ensureNotOnMainThread(Context context) {
        // Threads without a looper pass, as do looper threads other than the main one.
        Looper looper = Looper.myLooper();
        if (looper != null && looper == context.getMainLooper()) {
            throw new IllegalStateException("calling this from your main thread can lead to deadlock");
        }
    }

    public static int getAvailableSimCount() {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static CellLocation getCellLocation(Context context, int slotId) {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static int getDefaultSlotId() {
        throw new IllegalStateException("cannot call this on pad");
    }

    /**
     * Non-blocking: returns whatever is available now, possibly null, and does not touch the
     * cache.
     */
    public static String getDeviceIdQuietly(Context context) {
        if (hasTelephonyFeature(context)) {
            return getTelephonyDeviceId();
        }
        return getMacAddress();
    }

    public static String getLine1Number(Context context, int slotId) {
        throw new IllegalStateException("cannot call this on pad");
    }

    private static String getMacAddress() {
        return ConnectivityHelper.getInstance().getMacAddress();
    }

    public static int getMultiSimCount() {
        // Returns 0 rather than throwing, unlike the other SIM queries.
        return 0;
    }

    public static String getNetworkOperator(Context context, int slotId) {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static int getPhoneType(Context context, int slotId) {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static int getPreferredDataSlotId() {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static int getPreferredSmsSlotId() {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static int getPreferredVoiceSlotId() {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static String getSimId(Context context, int slotId) {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static long getSimIdBySlotId(Context context, int slotId) {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static String getSimOperator(Context context) {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static String getSimOperator(Context context, int slotId) {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static String getSimOperatorName(Context context, int slotId) {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static int getSimState(Context context, int slotId) {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static int getSlotIdBySimId(Context context, long simId) {
        throw new IllegalStateException("cannot call this on pad");
    }

    private static String getTelephonyDeviceId() {
        return TelephonyManager.getDefault().getMiuiDeviceId();
    }

    private static boolean hasTelephonyFeature(Context context) {
        // Always false, so the telephony paths in blockingGetDeviceId and getDeviceIdQuietly are
        // not taken.
        return false;
    }

    public static boolean isMultiSimSupported() {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static boolean isSimInserted(Context context, int slotId) {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static void listen(Context context, int slotId, PhoneStateListener listener, int events) {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static void setDefaultDataSlotId(int slotId) {
        throw new IllegalStateException("cannot call this on pad");
    }

    public static void setDefaultSmsSlotId(int slotId) {
        throw new IllegalStateException("cannot call this on pad");
    }

    private static String waitAndGetDeviceId(Context context, long blockingTimeoutInMillis) throws IllegalDeviceException {
        // The wait below can last the full timeout, hence the main-thread check.
        ensureNotOnMainThread(context);
        final AsyncFuture<String> future = new AsyncFuture<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override // android.content.BroadcastReceiver
            public void onReceive(Context context, Intent intent) {
                // A missing extra completes the future with null.
                future.setResult(intent.getStringExtra(EXTRA_DEVICE_ID));
            }
        };
        // Registering before the direct read means a broadcast sent between the read and
        // registration is not missed.
        context.registerReceiver(receiver, new IntentFilter(ACTION_DEVICE_ID_READY));
        String deviceId = getTelephonyDeviceId();
        // A non-empty direct read completes the future at once; otherwise only the broadcast can
        // complete it before the timeout.
        if (!TextUtils.isEmpty(deviceId)) {
            future.setResult(deviceId);
        }
        try {
            // A timeout or any other failure yields null; on interruption the flag is restored
            // first.
            return future.get(blockingTimeoutInMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            // Runs in every outcome, so the receiver is never left registered after the wait.
            context.unregisterReceiver(receiver);
        }
    }
}
