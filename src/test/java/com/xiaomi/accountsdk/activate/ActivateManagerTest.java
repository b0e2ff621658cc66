/*
 * Runs ActivateManager against a real ActivateService bound in-process. setUp turns on the
 * telephony feature and routes bindService for the service's component to its binder. The tests
 * cover SIM info lookup, error codes mapped to exceptions, failure without telephony, the prompt
 * intent's extras, and ActivateStatusReceiver's cached state after a status broadcast.
 */
package com.xiaomi.accountsdk.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.xiaomi.simactivate.service.ActivateService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivateManagerTest {
    private Application app;
    private ActivateService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        service = Robolectric.setupService(ActivateService.class);
        // Any bindService to this component gets the service's binder directly, so no separate
        // process is started.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.xiaomi.simactivate.service", "ActivateService"),
                service.onBind(null));
    }

    private static Bundle simInfo(boolean inserted, int status) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ActivateManager.KEY_SIM_INSERTED, inserted);
        bundle.putInt(ActivateManager.KEY_ACTIVATE_STATUS, status);
        return bundle;
    }

    private Bundle await(int sim) throws Exception {
        ActivateManager.ActivateResult<Bundle> result = ActivateManager.create(app).getActivateInfo(sim);
        // Idles the main looper so that queued work, such as the binding callback, runs before
        // await blocks for the result.
        shadowOf(Looper.getMainLooper()).idle();
        return result.await();
    }

    @Test
    public void getActivateInfoReturnsTheServiceBundle() throws Exception {
        service.setSimInfo(1, simInfo(true, 3));
        Bundle bundle = await(1);
        assertTrue(bundle.getBoolean(ActivateManager.KEY_SIM_INSERTED));
        assertEquals(3, bundle.getInt(ActivateManager.KEY_ACTIVATE_STATUS));
    }

    @Test
    public void errorCodesMapToExceptions() throws Exception {
        // Code 6 on SIM 0 surfaces as IOException.
        service.setError(0, 6);
        try {
            await(0);
            fail();
        } catch (IOException expected) {
        }
        // Codes 3, 7 and 42 all surface as ActivateException.
        for (int code : new int[] {3, 7, 42}) {
            service.setError(0, code);
            try {
                await(0);
                fail();
            } catch (ActivateException expected) {
            }
        }
    }

    @Test
    public void withoutTelephonyTheCallFailsAndReleasesTheBinding() throws Exception {
        // Overrides setUp's feature setting for this test only.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        try {
            await(0);
            fail();
        } catch (ActivateException expected) {
        }
        // One unbound connection shows that the failed call still released its binding.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void promptActivatePutsReasonAndFeatureIndexUnderTheirOwnExtras() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built with a null callback; only its identity is checked after it goes through the
        // intent.
        ActivatePromptExtra extra = new ActivateCallbackWrapper(null);
        // The numbers passed are SIM id 1, reason 4 and feature index 2, and each is checked under
        // its own extra below.
        ActivateManager.promptActivate(activity, 1, 4, 2, "src", extra);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.xiaomi.action.PROMPT_ACTIVATE_SIM", intent.getAction());
        assertEquals(1, intent.getIntExtra(ActivateManager.EXTRA_SIM_ID, -1));
        assertEquals(4, intent.getIntExtra(ActivateManager.EXTRA_ACTIVATE_REASON, -1));
        assertEquals(2, intent.getIntExtra(ActivateManager.EXTRA_ACTIVATE_FEATURE_INDEX, -1));
        assertSame(extra, intent.getParcelableExtra(ActivateManager.EXTRA_ACTIVATE_EXTRA));
    }

    @Test
    public void statusReceiverCachesStateFetchedOffTheMainThreadAndTellsListeners() throws Exception {
        service.setSimInfo(0, simInfo(true, 2));
        final List<ActivateStatusReceiver.ActivateEvent> events = new ArrayList<>();
        ActivateStatusReceiver.StatusListener listener = (simId, event, bundle) -> events.add(event);
        ActivateStatusReceiver.addListener(listener);
        try {
            app.sendBroadcast(new Intent(ActivateIntents.ACTION_ACTIVATE_STATUS_CHANGE)
                    .putExtra(ActivateIntents.EXTRA_SIM_ID, 0)
                    .putExtra(ActivateIntents.EXTRA_SIM_INSERTED, ActivateIntents.ACTIVATE_STATUS_ACTIVATING)
                    .putExtra(ActivateIntents.EXTRA_ACTIVATE_METHOD, 5));
            // The receiver fetches state off the main thread and then reports. The test therefore
            // alternates idling the main looper and sleeping, for at most 500 rounds of 10 ms,
            // until an event arrives.
            for (int i = 0; i < 500 && events.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(1, events.size());
            assertEquals(ActivateStatusReceiver.ActivateEvent.EVENT_ACTIVATING, events.get(0));
            // SIM 0's state comes from the service's bundle (inserted, status 2); SIM 1 was never
            // set and reads 1.
            assertTrue(ActivateStatusReceiver.isSimInserted(0));
            assertEquals(2, ActivateStatusReceiver.getActivateStatus(0));
            assertEquals(1, ActivateStatusReceiver.getActivateStatus(1));
        } finally {
            // Listeners are registered through static methods, so removing this one keeps it from
            // seeing other tests' broadcasts.
            ActivateStatusReceiver.removeListener(listener);
        }
    }
}
