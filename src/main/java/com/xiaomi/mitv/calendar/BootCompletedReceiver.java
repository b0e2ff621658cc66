/*
 * Starts ShowNotificationService with the show-notification action when the normal-priority
 * app-start broadcast arrives; intents with any other action are ignored.
 */
package com.xiaomi.mitv.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver for running Calendar after boot complete
 */

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Putting the constant first keeps a null action from throwing.
        if ("mitv.intent.action.STARTAPPS_PRIORITY_NORMAL".equals(action)) {
            Log.d("CAL-BootCompletedRcvr", "Boot completed broadcast Received by Calendar. ");
            Intent serviceIntent = new Intent(context, ShowNotificationService.class);
            serviceIntent.setAction("com.mitv.calendar.SHOW_NOTIFICATION");
            context.startService(serviceIntent);
        }
    }
}
