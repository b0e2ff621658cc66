/*
 * Base settings screen that shows sync checkbox preferences for one account and one content
 * authority: a main one plus optional ones for SIM slots 0 and 1. onCreate loads the subclass's
 * preference resource, looks up each preference by a key the subclass supplies and removes the
 * ones that do not apply, then handleIntent binds the authority and account from the launching
 * intent. Between onResume and onPause it listens for sync status, account and (when needActivate
 * is true) activation changes. Each of these callbacks ends in updateSyncStateForAllSim, which
 * refreshes whichever preferences are still non-null.
 */
package miui.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;

import com.android.internal.util.ArrayUtils;
import com.xiaomi.accountsdk.activate.ActivateStatusReceiver;

import miui.preference.PreferenceActivity;

/**
 * Subclasses must supply the preference resource and the main key; the per-SIM keys default to
 * null, which means no per-SIM preference is looked up.
 */
public abstract class CloudAdvancedSettingsBase extends PreferenceActivity
        implements OnAccountsUpdateListener, ActivateStatusReceiver.StatusListener {
    private static final String TAG = "CloudAdvancedSettingsBase";

    /**
     * Set from the intent in handleIntent. onAccountsUpdated compares against it and reads its
     * name, so it must be set before onResume registers the account listener, which the call order
     * in onCreate ensures.
     */
    private Account mAccount;
    private boolean mInstanceSaved;
    /**
     * Each of the three may end up null: its key was not supplied, it was not found, or onCreate
     * removed it. For that reason the binding, refresh and isSyncOn code checks each one before
     * use.
     */
    private SyncStatePreference mMainSyncPref;
    private SyncStatePreference mSim1SyncPref;
    private SyncStatePreference mSim2SyncPref;
    /**
     * Token returned by addStatusChangeListener in onResume and handed back in onPause; a new one
     * is obtained on every resume.
     */
    private Object mStatusChangeListenerHandle;

    private final Handler mHandler = new Handler();

    /**
     * The callback is not assumed to run on the UI thread, so the refresh is posted to mHandler.
     * mHandler was created with the looper of the thread that constructed the activity.
     */
    private SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver() {
        @Override
        public void onStatusChanged(int which) {
            mHandler.post(new Runnable() {
                public void run() {
                    updateSyncStateForAllSim();
                }
            });
        }
    };

    /**
     * Throws IllegalStateException when the authority or account extra is missing. The main
     * preference gets the default SIM index from CloudSyncUtils, the SIM 1 preference gets index 0
     * and the SIM 2 preference gets index 1. It runs after pruning in onCreate and again from
     * onNewIntent.
     */
    private void handleIntent() {
        Intent intent = getIntent();

        String authority = intent.getStringExtra("authority");
        Account account = (Account) intent.getParcelableExtra("account");
        if (authority == null) {
            throw new IllegalStateException("No authority contained");
        }
        if (account == null) {
            throw new IllegalStateException("No account contained");
        }

        mAccount = account;

        if (mMainSyncPref != null) {
            int defaultSimIndex = CloudSyncUtils.getSyncPrefDefaultSimIndex(this, authority);
            mMainSyncPref.setAuthority(authority, defaultSimIndex);
            mMainSyncPref.setAccount(account);
        }
        if (mSim1SyncPref != null) {
            mSim1SyncPref.setAuthority(authority, 0);
            mSim1SyncPref.setAccount(account);
        }
        if (mSim2SyncPref != null) {
            mSim2SyncPref.setAuthority(authority, 1);
            mSim2SyncPref.setAccount(account);
        }
    }

    private void updateSyncStateForAllSim() {
        if (mMainSyncPref != null) {
            mMainSyncPref.updateStates();
        }
        if (mSim1SyncPref != null) {
            mSim1SyncPref.updateStates();
        }
        if (mSim2SyncPref != null) {
            mSim2SyncPref.updateStates();
        }
    }

    protected abstract boolean canSync(boolean checked, String authority);

    protected String getMainSyncPrefSummary() {
        return "";
    }

    protected abstract String getMainSyncPreferenceKey();

    protected abstract int getPreferencesResourceId();

    /**
     * The icon getters return -1 by default. onCreate applies an icon only when the value is
     * positive, so 0 or -1 leaves the preference's own icon in place.
     */
    protected int getSim1SyncPreferenceIconRes() {
        return -1;
    }

    protected String getSim1SyncPreferenceKey() {
        return null;
    }

    protected int getSim2SyncPreferenceIconRes() {
        return -1;
    }

    protected String getSim2SyncPreferenceKey() {
        return null;
    }

    /**
     * When the main preference exists, its checked state alone decides. Otherwise sync counts as
     * on if either per-SIM preference exists and is checked. For example, with the main one
     * removed, SIM 1 unchecked and SIM 2 checked, the result is true; with all three null it is
     * false.
     */
    public boolean isSyncOn() {
        if (mMainSyncPref != null) {
            return mMainSyncPref.isChecked();
        }
        if (mSim1SyncPref == null || !mSim1SyncPref.isChecked()) {
            return mSim2SyncPref != null && mSim2SyncPref.isChecked();
        } else {
            return true;
        }
    }

    protected boolean needActivate() {
        return false;
    }

    /**
     * ArrayUtils.contains compares with equals. If the account is still present the preferences
     * are refreshed; otherwise the screen finishes, because it has no account left to show.
     */
    public void onAccountsUpdated(Account[] accounts) {
        if (ArrayUtils.contains(accounts, mAccount)) {
            updateSyncStateForAllSim();
            return;
        }
        Log.w(TAG, "account removed, finish activity, account: " + mAccount.name);
        finish();
    }

    public void onActivateStatusChanged(int simIndex, ActivateStatusReceiver.ActivateEvent event, Bundle extras) {
        updateSyncStateForAllSim();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource must be loaded before any findPreference lookup. The casts assume the keyed
        // preferences are SyncStatePreference instances.
        addPreferencesFromResource(getPreferencesResourceId());
        mMainSyncPref = (SyncStatePreference) findPreference(getMainSyncPreferenceKey());
        String sim1Key = getSim1SyncPreferenceKey();
        if (sim1Key != null) {
            mSim1SyncPref = (SyncStatePreference) findPreference(sim1Key);
            int sim1IconRes = getSim1SyncPreferenceIconRes();
            if (sim1IconRes > 0) {
                mSim1SyncPref.setIcon(sim1IconRes);
            }
        }
        String sim2Key = getSim2SyncPreferenceKey();
        if (sim2Key != null) {
            mSim2SyncPref = (SyncStatePreference) findPreference(sim2Key);
            int sim2IconRes = getSim2SyncPreferenceIconRes();
            if (sim2IconRes > 0) {
                mSim2SyncPref.setIcon(sim2IconRes);
            }
        }

        // Per-SIM preferences only make sense when both SIM slots are filled.
        PreferenceScreen pscreen = getPreferenceScreen();
        if (!ActivateStatusReceiver.isSimInserted(0)
                || !ActivateStatusReceiver.isSimInserted(1)) {
            if (mSim1SyncPref != null) {
                pscreen.removePreference(mSim1SyncPref);
                mSim1SyncPref = null;
            }
            if (mSim2SyncPref != null) {
                pscreen.removePreference(mSim2SyncPref);
                mSim2SyncPref = null;
            }
        } else if (mSim1SyncPref != null && mSim2SyncPref != null && needActivate()) {
            pscreen.removePreference(mMainSyncPref);
            mMainSyncPref = null;
        }
        // Runs after pruning so that only preferences still on the screen are given an authority
        // and account.
        handleIntent();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // handleIntent reads getIntent(), so the new intent must be stored first or the old extras
        // would be bound again.
        setIntent(newIntent);
        handleIntent();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button behaves like back; the event still goes to the superclass, and its return
        // value is passed on.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPause() {
        // Unregisters what onResume registered, so the listeners fire only while the screen is
        // resumed. needActivate must answer the same in both methods for the activation listener
        // to be removed.
        ContentResolver.removeStatusChangeListener(mStatusChangeListenerHandle);
        if (needActivate()) {
            ActivateStatusReceiver.removeListener(this);
        }
        AccountManager.get(this).removeOnAccountsUpdatedListener(this);
        super.onPause();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.mInstanceSaved = false;
    }

    public void onResume() {
        super.onResume();
        // The listener is registered before the refresh below, so changes made after that refresh
        // are still delivered.
        this.mStatusChangeListenerHandle = ContentResolver.addStatusChangeListener(
                new ContentResolverHelper().getSyncObserverTypeStatusConstants() | 5,
                this.mSyncStatusObserver);
        if (needActivate()) {
            ActivateStatusReceiver.addListener(this);
        }
        // The true argument makes AccountManager call onAccountsUpdated at once with the current
        // accounts, so an account removed while the screen was paused closes it on resume.
        AccountManager.get(this).addOnAccountsUpdatedListener(this, null, true);
        updateSyncStateForAllSim();
    }

    protected void onSaveInstanceState(Bundle outState) {
        this.mInstanceSaved = true;
        super.onSaveInstanceState(outState);
    }

    /**
     * dismissAllowingStateLoss is used because onStop can run after the state has been saved, when
     * a plain dismiss would throw.
     */
    public void onStop() {
        super.onStop();
        getFragmentManager();
        DialogFragment dialog = (DialogFragment) getFragmentManager()
                .findFragmentByTag("DATA_MERGE_REMINDER_DIALOG");
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
        DialogFragment pdialog = (DialogFragment) getFragmentManager()
                .findFragmentByTag("view_progress_dialog");
        if (pdialog != null) {
            pdialog.dismissAllowingStateLoss();
        }
    }

    protected void onSubSyncStateUpdate(SyncStatePreference pref) {
    }

    protected void onSyncStateUpdate() {
    }
}
