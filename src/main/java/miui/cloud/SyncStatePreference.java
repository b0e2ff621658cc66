/*
 * Checkbox preference that turns sync on or off for one account and authority, either for the
 * whole device (SIM index -1) or for one SIM slot (0 or 1). A click toggles the box. If per-SIM
 * sync is being turned on for an unactivated SIM, activation is prompted first and the change is
 * finished in the callback. Otherwise enableSync writes the setting through CloudSyncUtils and
 * requests or cancels a sync. updateStates reads master sync, SIM presence, activation and virtual
 * SIM state back into the summary, enabled flag and checkbox, and runs after each change and when
 * the hosting screen refreshes.
 */
package miui.cloud;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncStatusInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.provider.MiuiSettings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.miui.internal.R;
import com.xiaomi.accountsdk.activate.ActivateCallbackWrapper;
import com.xiaomi.accountsdk.activate.ActivateIntents;
import com.xiaomi.accountsdk.activate.ActivateManager;
import com.xiaomi.accountsdk.activate.ActivateStatusReceiver;
import com.xiaomi.accountsdk.activate.IActivateCallback;

import miui.telephony.CloudTelephonyManager;

public class SyncStatePreference extends CheckBoxPreference {
    private static final String TAG = "SyncStatePreference";
    private Account mAccount;
    private String mAuthority;
    private Handler mHandler = new Handler();
    private boolean mOneTimeSyncMode;
    /**
     * -1 means the preference is not tied to a SIM; 0 and 1 name slots. enableSync derives the
     * other slot as 1 - mSimIndex, so only two slots are handled.
     */
    private int mSimIndex;

    /**
     * Leaves account and authority null and the SIM index 0 until setAuthority and setAccount are
     * called, as the settings screen does in handleIntent.
     */
    public SyncStatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyncStatePreference(Context context, Account account, String authority, int simIndex) {
        super(context, null);
        this.mAccount = account;
        this.mAuthority = authority;
        this.mSimIndex = simIndex;
    }

    /**
     * With no SIM index, or on a device with one SIM, both the account-level flag and SIM 0's
     * auto-sync flag follow enabled, and a sync is requested even when disabling. For example,
     * unchecking on a single-SIM device writes false to both flags, requests a sync and then
     * cancels it below.
     */
    private void enableSync(boolean enabled) {
        ContentResolver cr = getContext().getContentResolver();
        if (this.mSimIndex == -1 || CloudTelephonyManager.getMultiSimCount() == 1) {
            CloudSyncUtils.analyseActivateSource(getContext(),
                    "event_value_micloud_activate_source_checkbox", enabled, "",
                    this.mAuthority);
            CloudSyncUtils.setMiCloudSync(getContext(), this.mAccount, this.mAuthority,
                    TAG, enabled);
            CloudSyncUtils.setAutoSyncForSim(cr, 0, this.mAccount, this.mAuthority,
                    enabled);
            requestSync(this.mAccount, this.mAuthority);
        } else {
            // Sync stays on for the account while the other SIM still has it enabled.
            boolean otherSyncEnabled = false;
            int otherSimIndex = 1 - this.mSimIndex;
            // An empty other slot counts as disabled. Turning this slot off then turns account
            // sync off too, and no sync is requested.
            if (ActivateStatusReceiver.isSimInserted(otherSimIndex)) {
                otherSyncEnabled = CloudSyncUtils.getSyncEnabledWithActivation(getContext(),
                        this.mAccount, this.mAuthority, otherSimIndex);
            }
            CloudSyncUtils.analyseActivateSource(getContext(),
                    "event_value_micloud_activate_source_checkbox", enabled, "",
                    this.mAuthority);
            CloudSyncUtils.setMiCloudSync(getContext(), this.mAccount, this.mAuthority,
                    TAG, enabled || otherSyncEnabled);
            CloudSyncUtils.setAutoSyncForSim(cr, this.mSimIndex, this.mAccount,
                    this.mAuthority, enabled);
            if (enabled || otherSyncEnabled) {
                requestSync(this.mAccount, this.mAuthority);
            }
        }
        // For the sms authority, a service intent to the cloud service package carries 1 when
        // enabling and 2 when disabling.
        if ("sms".equals(this.mAuthority)) {
            Intent intent = new Intent("com.miui.cloudservice.mms.UPLOAD_PHONE_LIST");
            intent.putExtra("extra_upload_opt",
                    enabled ? 1 : 2);
            intent.setPackage("com.miui.cloudservice");
            getContext().startService(intent);
        }
        // Disabling also cancels any pending or running sync for the account and authority, after
        // the settings above have been written.
        if (!enabled) {
            ContentResolver.cancelSync(this.mAccount, this.mAuthority);
        }
    }

    private void requestSync(Account account, String authority) {
        Bundle extras = new Bundle();
        // These are the literal values of ContentResolver's manual and expedited sync extras. They
        // request a sync that runs at once even when automatic sync is off.
        extras.putBoolean("force", true);
        extras.putBoolean("expedited", true);
        ContentResolver.requestSync(account, authority, extras);
    }

    public boolean isOneTimeSyncMode() {
        return this.mOneTimeSyncMode;
    }

    /**
     * Views are recycled, so visibility is set on both branches.
     */
    public void onBindView(View view) {
        super.onBindView(view);
        View checkBox = view.findViewById(android.R.id.checkbox);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        if (this.mOneTimeSyncMode) {
            checkBox.setVisibility(View.GONE);
            // The summary text is wrapped in the sync_one_time_sync string, and the early return
            // keeps the checkbox hidden.
            summary.setText(getContext().getString(R.string.sync_one_time_sync, getSummary()));
            return;
        }
        checkBox.setVisibility(View.VISIBLE);
    }

    protected void onClick() {
        // super.onClick toggles the checked state. In one-time mode it is skipped, so isChecked
        // keeps its old value and that value is applied again.
        if (!this.mOneTimeSyncMode) {
            super.onClick();
        }
        boolean checked = isChecked();
        Log.v(TAG, "sync on:" + checked);
        // Turning on a per-SIM preference for an unactivated SIM does not enable sync here: the
        // box is already checked, activation is prompted, and enableSync runs only from the
        // callback.
        if (checked && this.mSimIndex != -1
                && ActivateStatusReceiver.getActivateStatus(this.mSimIndex) == ActivateIntents.ACTIVATE_STATUS_UNACTIVATED) {
            IActivateCallback.Stub activateCallback = new IActivateCallback.Stub() {
                public void onError(int code, String message) throws RemoteException {
                }

                public void onResult(final Bundle bundle) throws RemoteException {
                    // Posting to mHandler changes the preference on the thread that created it,
                    // whichever thread delivers the result.
                    SyncStatePreference.this.mHandler.post(new Runnable() {
                        public void run() {
                            // A prompt_activate_result of 1 leaves sync off; any other result
                            // enables it. Either way updateStates then resets the checkbox from
                            // the stored settings, which can undo the early check.
                            if (bundle.getInt("prompt_activate_result") != 1) {
                                SyncStatePreference.this.enableSync(true);
                            }
                            SyncStatePreference.this.updateStates();
                        }
                    });
                }
            };
            ActivateManager.promptActivate(getContext(), this.mSimIndex,
                    TextUtils.equals(this.mAuthority, "sms") ? 4 : 2, 0, TAG,
                    new ActivateCallbackWrapper(activateCallback));
            return;
        }
        enableSync(checked);
        updateStates();
    }

    public void setAccount(Account account) {
        this.mAccount = account;
    }

    /**
     * Sets the authority and SIM index together. Nothing is redrawn until updateStates runs.
     */
    public void setAuthority(String authority, int simIndex) {
        this.mAuthority = authority;
        this.mSimIndex = simIndex;
    }

    public void setOneTimeSyncMode(boolean oneTimeSyncMode) {
        this.mOneTimeSyncMode = oneTimeSyncMode;
        // notifyChanged makes the list rebind the view, so onBindView applies the new mode.
        notifyChanged();
    }

    public void updateStates() {
        // With master sync off, every preference is disabled and unchecked and its summary is
        // cleared.
        if (ContentResolver.getMasterSyncAutomatically()) {
            if (this.mSimIndex != -1) {
                // For a SIM slot, an empty slot, an activating SIM or a slot used by an enabled
                // virtual SIM of the checked type each disable the preference and return early. An
                // empty slot shows as unchecked, an activating SIM as checked.
                if (!ActivateStatusReceiver.isSimInserted(this.mSimIndex)) {
                    setSummary(R.string.no_sim);
                    setEnabled(false);
                    setChecked(false);
                    return;
                } else if (ActivateStatusReceiver.getActivateStatus(this.mSimIndex) == ActivateIntents.ACTIVATE_STATUS_ACTIVATING) {
                    setSummary(R.string.activating);
                    setEnabled(false);
                    setChecked(true);
                    return;
                } else if (MiuiSettings.VirtualSim.isVirtualSimEnabled(getContext()) && MiuiSettings.VirtualSim.getVirtualSimType(getContext()) == 1 && MiuiSettings.VirtualSim.getVirtualSimSlotId(getContext()) == this.mSimIndex) {
                    setEnabled(false);
                    setChecked(false);
                    return;
                }
            }
            boolean syncAutomatically = ContentResolver.getSyncAutomatically(this.mAccount, this.mAuthority);
            // Without a SIM index, only the account's automatic sync flag decides. The last sync
            // time becomes the summary only when the box is checked; the unchecked paths keep
            // whatever summary was set before.
            if (this.mSimIndex == -1) {
                if (syncAutomatically) {
                    SyncStatusInfo status = ContentResolver.getSyncStatus(this.mAccount, this.mAuthority);
                    setSummary(CloudSyncUtils.getLastSyncTimeSummary(getContext(), status));
                    setEnabled(true);
                    setChecked(true);
                    return;
                }
                setEnabled(true);
                setChecked(false);
            } else if (syncAutomatically & ActivateStatusReceiver.getActivateStatus(this.mSimIndex) == ActivateIntents.ACTIVATE_STATUS_ACTIVATED) {
                boolean syncEnabled = CloudSyncUtils.getSyncEnabledWithActivation(getContext(), this.mAccount,
                        this.mAuthority, this.mSimIndex);
                if (syncEnabled) {
                    SyncStatusInfo status = ContentResolver.getSyncStatus(this.mAccount, this.mAuthority);
                    setSummary(CloudSyncUtils.getLastSyncTimeSummary(getContext(), status));
                    setEnabled(true);
                    setChecked(true);
                    return;
                }
                setEnabled(true);
                setChecked(false);
            } else {
                setEnabled(true);
                setChecked(false);
            }
        } else {
            setSummary(null);
            setEnabled(false);
            setChecked(false);
        }
    }
}
