/*
 * Concrete dialog fragment that forwards each button click and the dismissal to its host activity
 * through IDialogModule, for example onPositive to onPositiveClick. It shows itself under a fixed
 * tag. The factory overloads fix the button mode: title and description alone give an unlabeled
 * pair, a single text gives one button, and positive plus negative texts give the pair.
 */
package com.xiaomi.mitv.commonwidget.dialog;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * fragment的Dialog封装类
 */
public class DialogModuleImplFragment extends DialogModuleFragment implements
        DialogModuleImplInterface {
    /**
     * Contract the host activity must implement; each method receives the arguments Bundle.
     */
    public interface IDialogModule {
        void onDismiss(Bundle extras);

        void onPositiveClick(Bundle extras);

        void onNegativeClick(Bundle extras);

        void onSingleClick(Bundle extras);
    }

    public final static String TAG = "DialogModuleImplFragment";

    public static DialogModuleImplFragment newInstance(Bundle extras, Bitmap bitmap, String title,
            String description) {
        return newInstance(extras, bitmap, title, description, null, null);
    }

    public static DialogModuleImplFragment newInstance(Bundle extras, Bitmap bitmap, String title,
            String description, String singleText) {
        return newInstance(extras, bitmap, title, description, null, null, singleText);
    }

    public static DialogModuleImplFragment newInstance(Bundle extras, Bitmap bitmap, String title,
            String description, String positive, String negative) {
        return newInstance(extras, bitmap, title, description, positive, negative, null);
    }

    private static DialogModuleImplFragment newInstance(Bundle extras, Bitmap bitmap, String title,
            String description, String positive, String negative, String single) {
        return newInstance(DialogModuleImplFragment.class, extras, bitmap, title, description,
                positive, negative, single);
    }

    @Override
    public void onAttach(Context activity) {
        // Fails fast at attach, so a host lacking IDialogModule is caught before the dialog shows.
        if (!(activity instanceof IDialogModule)) {
            throw new IllegalStateException("fragment依附的Activity必须实现IDialogCommon接口");
        }
        super.onAttach(activity);
    }

    @Override
    public void onDismiss(Bundle extras) {
        // Checked again because getActivity is null once detached, and instanceof is false for
        // null, so late callbacks are dropped.
        if ((getActivity() instanceof IDialogModule)) {
            ((IDialogModule)getActivity()).onDismiss(extras);
        }
    }

    @Override
    public void onNegative(Bundle extras) {
        if ((getActivity() instanceof IDialogModule)) {
            ((IDialogModule)getActivity()).onNegativeClick(extras);
        }
    }

    @Override
    public void onPositive(Bundle extras) {
        if ((getActivity() instanceof IDialogModule)) {
            ((IDialogModule)getActivity()).onPositiveClick(extras);
        }
    }

    @Override
    public void onSingle(Bundle extras) {
        if ((getActivity() instanceof IDialogModule)) {
            ((IDialogModule)getActivity()).onSingleClick(extras);
        }
    }

    @Override
    public void showDialog(FragmentManager fragmentManager) {
        // Uses TAG as the fragment tag, so the manager can find it with findFragmentByTag(TAG).
        show(fragmentManager, TAG);
    }
}
