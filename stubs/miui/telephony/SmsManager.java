/*
 * Stand-in for the platform's miui.telephony.SmsManager: hands each text message on to Android's
 * SmsManager for the subscription.
 */
package miui.telephony;

import android.app.PendingIntent;

public class SmsManager {
    private final android.telephony.SmsManager smsManager;

    private SmsManager(android.telephony.SmsManager smsManager) {
        this.smsManager = smsManager;
    }

    public static SmsManager getDefault(int subId) {
        return new SmsManager(android.telephony.SmsManager.getSmsManagerForSubscriptionId(subId));
    }

    public void sendTextMessage(String destinationAddress, String scAddress, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent) {
        smsManager.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
    }
}
