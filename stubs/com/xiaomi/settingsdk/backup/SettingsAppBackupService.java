/*
 * Stand-in for a settings app's part of the cloud settings backup, which lives in other apps and
 * can't be had here: a service answering "miui.action.CLOUD_BACKUP_SETTINGS" by handing the
 * settings it holds (a SettingsData package and its version) to the intent's result receiver, and
 * "miui.action.CLOUD_RESTORE_SETTINGS" by taking the package back through the intent's
 * "data_package" binder (transaction 2) and holding it from then on. A test registers it for a
 * package and puts the app's settings in `data`.
 */
package com.xiaomi.settingsdk.backup;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.xiaomi.settingsdk.backup.data.SettingsData;

public class SettingsAppBackupService extends Service {
    public static final String ACTION_BACKUP = "miui.action.CLOUD_BACKUP_SETTINGS";
    public static final String ACTION_RESTORE = "miui.action.CLOUD_RESTORE_SETTINGS";

    /** The app's settings, and their data version. */
    public static volatile SettingsData data = new SettingsData();
    public static volatile int version;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ResultReceiver receiver = intent.getParcelableExtra("result_receiver");
        Bundle result = new Bundle();
        if (ACTION_BACKUP.equals(intent.getAction())) {
            result.putParcelable(SettingsData.KEY_DATA_PACKAGE, data);
            result.putInt(SettingsData.KEY_VERSION, version);
        } else if (ACTION_RESTORE.equals(intent.getAction())) {
            IBinder binder = intent.getExtras().getBinder(SettingsData.KEY_DATA_PACKAGE);
            Parcel request = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                binder.transact(2, request, reply, 0);
                data = reply.readParcelable(SettingsData.class.getClassLoader());
                version = intent.getIntExtra(SettingsData.KEY_VERSION, 0);
            } catch (RemoteException e) {
                result = null;
            } finally {
                request.recycle();
                reply.recycle();
            }
        }
        receiver.send(0, result);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
