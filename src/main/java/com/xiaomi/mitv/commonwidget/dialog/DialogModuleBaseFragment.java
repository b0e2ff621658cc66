/*
 * Abstract DialogFragment base that holds the argument keys and the button references subclasses
 * fill in. It adds a host-liveness check and a detach step that clears the inherited child
 * fragment manager.
 */
package com.xiaomi.mitv.commonwidget.dialog;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;

import com.xiaomi.mitv.commonwidget.button.TVButton;

import java.lang.reflect.Field;

public abstract class DialogModuleBaseFragment extends DialogFragment implements DialogModuleCallback{
	protected static final String KEY_TITLE = ":title";
	protected static final String KEY_DESCRIPTION = ":description";
	protected static final String KEY_POSITIVE = ":positive";
	protected static final String KEY_NEGATIVE = ":negative";
	protected static final String KEY_SINGLE = ":single";
	protected static final String KEY_BITMAP = ":bitmap";
	
	protected TVButton positiveButton;

	protected TVButton negativeButton;
	
	protected TVButton singleButton;
	
	/**
	 * Returns true when there is no host activity or it is finishing; callers skip UI work in that
	 * case.
	 */
	protected boolean isFinish() {
		if (getActivity() == null) {
			return true;
		}
		return getActivity().isFinishing();
	}
	
	@Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
	
	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Uses reflection on Fragment's private field. Any failure is printed and detach still
			// completes.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
