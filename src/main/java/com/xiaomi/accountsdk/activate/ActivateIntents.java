/*
 * Shared names for the activation broadcasts that ActivateStatusReceiver handles: two actions,
 * their extra keys and status codes 1 to 3. ActivateManager binds its service with
 * ACTIVATE_PHONE_ACTION, which is not final and so can be reassigned at run time.
 */
package com.xiaomi.accountsdk.activate;

public class ActivateIntents {
	public static final String EXTRA_SIM_ID = "extra_sim_index";
	public static final String EXTRA_SIM_INSERTED = "extra_sim_inserted";

	public static final String EXTRA_ACTIVATE_ERR_CODE = "extra_activate_err_code";
	public static final String EXTRA_ACTIVATE_METHOD = "extra_activate_method";
	public static final String EXTRA_ACTIVATE_FEATURE_IDXES = "extra_activate_feature_indices";
	public static final String EXTRA_ACTIVATE_NOTIFY_TIME = "extra_activate_notify_time";

	public static final String ACTION_SIM_STATE_CHANGE = "com.xiaomi.action.MICLOUD_SIM_STATE_CHANGED";
	public static final String ACTION_ACTIVATE_STATUS_CHANGE = "com.xiaomi.action.ACTIVATE_STATUS_CHANGED";

	/**
	 * ActivateStatusReceiver maps 1, 2 and 3 to EVENT_UNACTIVATED, EVENT_ACTIVATING and
	 * EVENT_ACTIVATED. Any other value leaves EVENT_NONE.
	 */
	public static final int ACTIVATE_STATUS_UNACTIVATED = 1;
	public static final int ACTIVATE_STATUS_ACTIVATING = 2;
	public static final int ACTIVATE_STATUS_ACTIVATED = 3;

	public static String ACTIVATE_PHONE_ACTION = "android.intent.action.XIAOMI_ACTIVATE_PHONE";
}
