/*
 * Checks two pass-throughs to the platform, using Robolectric shadows to set their inputs and
 * record their outputs. The pad implementation's device id is expected to be the connected Wi-Fi
 * MAC address, and CloudSmsManager is expected to hand a text to the SmsManager of the given
 * subscription id.
 */
package miui.telephony;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class CloudTelephonyTest {
    @Test
    public void deviceIdIsTheWifiMac() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("a4:5e:60:01:02:03");
        // The MAC is set on the shadow WifiManager's connection info, which is where the device id
        // is expected to come from.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // blockingGetDeviceId runs on a worker thread, and get() waits for it, so an exception it
        // throws comes back here wrapped in an ExecutionException.
        String id = Executors.newSingleThreadExecutor()
                .submit(() -> CloudTelephonyManagerPadImpl.blockingGetDeviceId(app)).get();
        assertEquals("a4:5e:60:01:02:03", id);
    }

    @Test
    public void cloudSmsManagerSendsThroughSmsManager() {
        // Subscription 2 with a null service centre and null sent/delivery intents; only the
        // destination and text are checked.
        CloudSmsManager.sendTextMessage(2, "10086", null, "hello", null, null);
        ShadowSmsManager.TextSmsParams sent =
                shadowOf(android.telephony.SmsManager.getSmsManagerForSubscriptionId(2)).getLastSentTextMessageParams();
        assertEquals("10086", sent.getDestinationAddress());
        assertEquals("hello", sent.getText());
    }
}
