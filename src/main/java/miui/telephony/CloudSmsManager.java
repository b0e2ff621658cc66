/*
 * Sends a text message through the SmsManager for a given subscription id, found reflectively
 * through a declared getDefault(int) method, and logs then rethrows every reflection failure as an
 * unchecked exception.
 */
package miui.telephony;

import android.app.PendingIntent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

class CloudSmsManager {
    private static final String TAG = "CloudSmsManager";

    public static void sendTextMessage(int subId, String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        // Invoking with a null receiver requires getDefault to be static; the subId is boxed to
        // match the Integer.TYPE parameter. An exception thrown by sendTextMessage itself is not
        // caught here and propagates unchanged.
        try {
            ((SmsManager) SmsManager.class.getDeclaredMethod("getDefault", Integer.TYPE).invoke(null, Integer.valueOf(subId))).sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            Log.d(TAG, "successfully send text message");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "error when send text message: NoSuchMethodException", e);
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "error when send text message: IllegalAccessException", e);
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "error when send text message: InvocationTargetException", e);
            throw new RuntimeException(e);
        }
    }
}
