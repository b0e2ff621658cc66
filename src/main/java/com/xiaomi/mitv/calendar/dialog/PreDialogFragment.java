/*
 * Shows a two-button prompt whose texts come from the arguments Bundle filled by newInstance, are
 * read back in onCreate, and are laid out in onCreateView. The positive button looks up a package
 * name from appIndex and starts an activity for a market view URI when one can handle it, then
 * dismisses. The negative button only dismisses. showDialog adds the fragment by hand instead of
 * through show(), and onStart sizes the dialog window to a fixed width. Both buttons share one
 * focus listener that swaps their text color.
 */
package com.xiaomi.mitv.calendar.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.util.PreinstallUtils;

import java.lang.reflect.Field;

public class PreDialogFragment extends DialogFragment {
    /**
     * Read in onCreate from the arguments Bundle, which the framework keeps when it recreates the
     * fragment.
     */
    private int appIndex;
    private String title;
    private String[] descriptions;
    private String positiveText;
    private String negativeText;

    /**
     * Casts the view to PreTVButton, so it may only be set on such buttons. Focused text turns
     * white, and unfocused text takes the black_60 color resource.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            ((PreTVButton) view).setTextColor(hasFocus? Color.WHITE : getResources().getColor(R.color.black_60));
        }
    };

    /**
     * Stores every value in the arguments Bundle rather than in fields, so the values survive the
     * fragment being recreated. onCreate reads them back under the same keys, which must stay in
     * step with the ones used here.
     */
    public static PreDialogFragment newInstance(int appIndex,
                          String title, String[] descriptions,
                          String positiveText, String negativeText) {
        PreDialogFragment fragment = new PreDialogFragment();
        Bundle args = new Bundle();
        args.putInt("appIndex", appIndex);
        args.putString("title", title);
        args.putStringArray("descriptions", descriptions);
        args.putString("positiveText", positiveText);
        args.putString("negativeText", negativeText);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Maps indexes 0 to 2 to a package name and returns null for any other value, in which case
     * the positive button just dismisses.
     */
    private String packageForIndex(int index) {
        switch (index) {
            case 0: return "com.xiaomi.tweather";
            case 1: return "com.duokan.videodaily";
            case 2: return "com.xiaomi.mitv.shop";
            default: return null;
        }
    }

    /**
     * For example, appIndex 2 builds a market URI ending in package=com.xiaomi.mitv.shop. The
     * activity is started only if the intent resolves, and the dialog is dismissed in every
     * branch.
     */
    private void doPositive() {
        Log.i("CAL-PreDialogFragment", "===> doPositive");

        String pkg = packageForIndex(appIndex);
        if (pkg == null) {
            dismiss();
        } else {
            Intent it = new Intent(Intent.ACTION_VIEW);
            // When nothing handles the market URI, the dialog only dismisses.
            it.setData(Uri.parse("market://appstore.example/details?package=" + pkg));
            boolean accept = PreinstallUtils.isIntentResolvable(getActivity(), it);
            Log.i("CAL-PreDialogFragment", "===> doPositive, accept = " + accept + " (" + it + ")");
            if (accept) {
                getActivity().startActivity(it);
            }
            dismiss();
        }
    }

    private void doNegative() {
        Log.i("CAL-PreDialogFragment", "===> doNegative");
        dismiss();
    }

    public void showDialog(FragmentManager manager) {
        Log.i("CAL-PreDialogFragment", "===> showDialog");

        // Set DialogFragment's private state as show() would, then commit allowing state loss
        try {
            // If either reflective write fails, the stack trace is printed and the fragment is
            // still added below.
            Field field = DialogFragment.class.getDeclaredField("mDismissed");

            field.setAccessible(true);
            field.set(this, false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        try {
            Field field = DialogFragment.class.getDeclaredField("mShownByMe");

            field.setAccessible(true);
            field.set(this, true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, "CAL-PreDialogFragment");
        // Unlike commit(), this does not throw IllegalStateException when the activity has already
        // saved its state, but the add can be lost if that state is later restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        appIndex = args.getInt("appIndex");
        title = args.getString("title");
        descriptions = args.getStringArray("descriptions");
        positiveText = args.getString("positiveText");
        negativeText = args.getString("negativeText");

        // setStyle must run before the dialog is created, which is why it sits in onCreate.
        // STYLE_NO_TITLE drops the dialog's title area.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.pre_tv_dialog_fragment);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout parameters on the layout's root are not
        // applied here. The window size is set later in onStart.
        View contentLayout = inflater.inflate(R.layout.dialog_pre_fragment, null);

        PreTVButton positive = (PreTVButton) contentLayout.findViewById(R.id.dialog_positive);
        positive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doPositive();
            }
        });

        PreTVButton negative = (PreTVButton) contentLayout.findViewById(R.id.dialog_negative);
        negative.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doNegative();
            }
        });

        ((TextView) contentLayout.findViewById(R.id.dialog_common_title)).setText(title);

        // descriptions must not be null. One entry fills only the first text view, two fill both,
        // and zero or three or more hide both.
        if (descriptions.length == 1) {
            ((TextView) contentLayout.findViewById(R.id.dialog_common_description)).setText(descriptions[0]);
            contentLayout.findViewById(R.id.dialog_common_description).setVisibility(View.VISIBLE);
            contentLayout.findViewById(R.id.dialog_common_description2).setVisibility(View.GONE);
        } else if (descriptions.length == 2) {
            ((TextView) contentLayout.findViewById(R.id.dialog_common_description)).setText(descriptions[0]);
            ((TextView) contentLayout.findViewById(R.id.dialog_common_description2)).setText(descriptions[1]);
            contentLayout.findViewById(R.id.dialog_common_description).setVisibility(View.VISIBLE);
            contentLayout.findViewById(R.id.dialog_common_description2).setVisibility(View.VISIBLE);
        } else {
            contentLayout.findViewById(R.id.dialog_common_description).setVisibility(View.GONE);
            contentLayout.findViewById(R.id.dialog_common_description2).setVisibility(View.GONE);
        }

        positive.setText(positiveText);
        negative.setText(negativeText);

        positive.setOnFocusChangeListener(focusListener);
        negative.setOnFocusChangeListener(focusListener);

        return contentLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // getDialog is null when the fragment is not shown as a dialog, so the window is only
        // sized when one exists. Width comes from a dimension resource in pixels, and height wraps
        // the content.
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            dialog.getWindow().setLayout((int)getResources().getDimension(R.dimen.dialog_pre_common_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
