/*
 * Declares the single callback that supplies the device's Wi-Fi MAC from a Context.
 */
package miui.cloud.backup.internal;

import android.content.Context;

/**
 * What the system hands SettingsBackupManager: the device's Wi-Fi MAC, its device id in the cloud.
 */
public interface SettingsBackupInterface {
    String getWifiMac(Context context);
}
