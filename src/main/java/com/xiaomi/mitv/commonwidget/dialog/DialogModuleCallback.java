/*
 * Four hooks a dialog fires for its buttons and dismissal, each given the fragment's arguments
 * Bundle.
 */
package com.xiaomi.mitv.commonwidget.dialog;

import android.os.Bundle;

public interface DialogModuleCallback {
	public void onPositive(Bundle extras);
	
	public void onDismiss(Bundle extras);
	
	public void onNegative(Bundle extras);
	
	public void onSingle(Bundle extras);
}
