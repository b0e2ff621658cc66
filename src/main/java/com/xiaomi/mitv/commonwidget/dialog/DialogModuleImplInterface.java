/*
 * Single entry point for showing a dialog through a given FragmentManager.
 */
package com.xiaomi.mitv.commonwidget.dialog;

import android.app.FragmentManager;

public interface DialogModuleImplInterface {
	/**
	 * 调用show方法显示对话框
	 */
	public void showDialog(FragmentManager manager);
}
