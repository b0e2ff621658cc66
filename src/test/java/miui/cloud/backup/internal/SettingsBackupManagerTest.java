/*
 * Runs a full backup, device listing, restore and clean of one package's settings through
 * SettingsBackupManager. A local PdcRecordsServer acts as the cloud, and SettingsAppBackupService
 * is installed under the settings package as its backup service. The manager starts that service
 * by intent and waits for its answer, so the test plays the host: it polls for the started-service
 * intent and runs the service itself, with the backup on a separate thread. Static fields of the
 * service carry data in and out, and server records are read directly to check type, parent and
 * deletion state.
 */
package miui.cloud.backup.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.util.Base64;

import com.xiaomi.c.sync.SyncEnums.RecordState;
import com.xiaomi.c.sync.SyncItem;
import com.xiaomi.c.sync.SyncRequestFactory;
import com.xiaomi.micloudsdk.http.HttpUtils;
import com.xiaomi.micloudsdk.pdc.Pdc4SyncServerAdapter;
import com.xiaomi.micloudsdk.pdc.PdcRecordsServer;
import com.xiaomi.settingsdk.backup.SettingsAppBackupService;
import com.xiaomi.settingsdk.backup.data.SettingItem;
import com.xiaomi.settingsdk.backup.data.SettingsData;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import miui.cloud.backup.internal.pdc.MetaInfo;
import miui.cloud.backup.internal.pdc.PdcSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Settings backup, restore and clean through SettingsBackupManager against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsBackupManagerTest.BinderResultReceiver.class)
public class SettingsBackupManagerTest {
    /**
     * The package whose settings are backed up; the service's intents must name it.
     */
    private static final String PKG = "com.android.settings";
    /**
     * The device id handed to the manager; it becomes each record's parent and the prefix of the
     * record id.
     */
    private static final String MAC = "02:00:00:00:00:01";

    /**
     * Robolectric's own ResultReceiver shadow calls onReceiveResult on the receiver it is given,
     * so a receiver that went through a parcel (ParcelableHelper) drops the result. This one sends
     * through the receiver's binder, as Android does.
     */
    @Implements(ResultReceiver.class)
    public static class BinderResultReceiver {
        /**
         * Robolectric injects the ResultReceiver this shadow belongs to.
         */
        @RealObject
        private ResultReceiver real;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            // @Direct runs the framework's own send, not this shadow's, so the call does not loop
            // back into itself.
            reflector(ReceiverReflector.class, real).send(resultCode, resultData);
        }

        @ForType(ResultReceiver.class)
        interface ReceiverReflector {
            @Direct
            void send(int resultCode, Bundle resultData);
        }
    }

    private Application app;
    private PdcRecordsServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = PdcRecordsServer.start();
        // Points HttpUtils at the local server; tearDown clears it so later tests do not reach a
        // stopped server.
        System.setProperty(HttpUtils.SERVER_URL_PROPERTY, server.getUrl());
        AccountManager.get(app).addAccountExplicitly(new Account("1001", "com.xiaomi"), null, null);
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        // Installs the settings package with a service matching ACTION_BACKUP, so an intent for
        // that action resolves to it.
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName service = new ComponentName(PKG, SettingsAppBackupService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(SettingsAppBackupService.ACTION_BACKUP));
    }

    @After
    public void tearDown() {
        System.clearProperty(HttpUtils.SERVER_URL_PROPERTY);
        server.stop();
    }

    /** Plays the host: starts the stand-in service for the next intent the manager sent. */
    private Intent runNextStartedService() throws InterruptedException {
        // Polls up to 2000 times at 10 ms, about 20 s, because the manager may send the intent
        // from another thread after this is called.
        Intent intent = shadowOf(app).getNextStartedService();
        for (int i = 0; intent == null && i < 2000; i++) {
            Thread.sleep(10);
            intent = shadowOf(app).getNextStartedService();
        }
        assertNotNull(intent);
        assertEquals(PKG, intent.getPackage());
        // Creates the service and delivers the intent once with start id 1; the service then
        // answers the manager.
        Robolectric.buildService(SettingsAppBackupService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    @Test
    public void fullBackupRestoreAndCleanOfAPackagesSettings() throws Exception {
        SettingsData settings = new SettingsData();
        settings.addItem("volume", new SettingItem<Integer>("volume", 7));
        settings.addItem("ringtone", new SettingItem<String>("ringtone", "bell"));
        File wall = new File(app.getCacheDir(), "wall.png");
        Files.write(wall.toPath(), "wallpaper bytes".getBytes());
        settings.addFile("wallpaper/wall.png", wall);
        // The service hands these statics over on backup and fills them on restore.
        SettingsAppBackupService.data = settings;
        SettingsAppBackupService.version = 3;
        // The lambda supplies the device id, here always the fixed MAC.
        final SettingsBackupManager manager = new SettingsBackupManager(app, context -> MAC);
        assertTrue(manager.loadCache());

        // the backup waits for the package's answer, so it runs beside the host
        Thread backup = new Thread(() -> manager.fullBackupSettingsToCloud(true));
        // Run on its own thread because the backup blocks until the service, started by the test
        // thread, answers.
        backup.start();
        assertEquals(SettingsAppBackupService.ACTION_BACKUP, runNextStartedService().getAction());
        // Waits at most 30 s; the next line fails if the backup is still running.
        backup.join(30000);
        assertFalse(backup.isAlive());

        SyncRequestFactory records = new SyncRequestFactory(new Pdc4SyncServerAdapter("miuisetting", "default"));
        // The record id is the device id, an underscore, then the package name in Base64 without
        // line wrapping.
        SyncItem record = records.get(MAC + "_" + Base64.encodeToString(PKG.getBytes(), Base64.NO_WRAP)).getItem();
        assertEquals("settingWithoutAssets", record.type);
        assertEquals(MAC, record.parentId);
        assertTrue(record.content.getString("value").contains("bell"));
        // One device with backups is listed, identified by the MAC.
        MetaInfo[] devices = manager.queryMetaInfos();
        assertEquals(1, devices.length);
        assertEquals(MAC, devices[0].deviceId);

        // a child record of the settings app hides neither the parent's restore nor its clean
        PdcSettings child = new PdcSettings();
        child.metaId = MAC;
        child.packageName = PKG;
        child.childrenId = 1;
        // Creates the child record directly on the server, with the device as parent, beside the
        // record the backup made.
        records.newCreateOperation("settingWithoutAssets", child.getId(), null, MAC, child.toJson()).execute();
        // Resetting the statics shows that the restore refills them rather than leaving the
        // backed-up values in place.
        SettingsAppBackupService.data = new SettingsData();
        SettingsAppBackupService.version = 0;
        manager.fullRestoreSettingsFromCloud(MAC);
        assertEquals(SettingsAppBackupService.ACTION_RESTORE, runNextStartedService().getAction());
        assertEquals(7, SettingsAppBackupService.data.getItems().get("volume").getValue());
        assertEquals("bell", SettingsAppBackupService.data.getItems().get("ringtone").getValue());
        // The version saved at backup, 3, comes back on restore.
        assertEquals(3, SettingsAppBackupService.version);
        // the file went up as an asset and comes back as a descriptor
        ParcelFileDescriptor file = SettingsAppBackupService.data.getParcelFileItems().get("wallpaper/wall.png");
        assertEquals("wallpaper bytes",
                new String(new FileInputStream(file.getFileDescriptor()).readAllBytes()));

        // Clean removes the device from the listing and marks both the package record and its
        // child as deleted.
        assertTrue(manager.cleanSettingsByDevice(MAC));
        assertEquals(0, manager.queryMetaInfos().length);
        assertEquals(RecordState.DELETED, records.get(record.id).getItem().status);
        assertEquals(RecordState.DELETED, records.get(child.getId()).getItem().status);
    }
}
