/*
 * Abstract dialog fragment showing an optional icon, title and scrollable description, plus either
 * one button or a positive/negative pair. newInstance packs the texts and bitmap into the
 * arguments Bundle, onCreate unpacks them into fields, and onCreateView binds them to the inflated
 * layout. Each button click calls the matching DialogModuleCallback hook with that same Bundle and
 * then dismisses. Every dismissal also calls onDismiss(Bundle), and subclasses supply all these
 * hooks.
 */
package com.xiaomi.mitv.commonwidget.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.xiaomi.mitv.commonwidget.R;
import com.xiaomi.mitv.commonwidget.button.TVButton;

public abstract class DialogModuleFragment extends DialogModuleBaseFragment {
    private TextView title;

    private ImageView icon;

    private ScrollView scroll;

    private TextView description;

    private String textTitle;

    private String textDescription;

    private String textPositive;

    private String textNegative;

    private String textSingle;

    private Bitmap bitmap;

    public static <T extends DialogModuleFragment> T newInstance(Class<T> clazz, Bundle extras,
            Bitmap bitmap, String title, String description) {
        return newInstance(clazz, extras, bitmap, title, description, null, null, null);
    }

    public static <T extends DialogModuleFragment> T newInstance(Class<T> clazz, Bundle extras,
            Bitmap bitmap, String title, String description, String singleText) {
        return newInstance(clazz, extras, bitmap, title, description, null, null, singleText);
    }

    public static <T extends DialogModuleFragment> T newInstance(Class<T> clazz, Bundle extras,
            Bitmap bitmap, String title, String description, String positive, String negative) {
        return newInstance(clazz, extras, bitmap, title, description, positive, negative, null);
    }

    /**
     * Texts are stored only when non-empty, so an omitted or empty text reads back as null. The
     * caller's own Bundle is reused and mutated, so any keys it already holds come back unchanged
     * in every callback. The class needs an accessible no-argument constructor; if instantiation
     * fails, the error is printed and null is returned.
     */
    public static <T extends DialogModuleFragment> T newInstance(Class<T> clazz, Bundle extras,
            Bitmap bitmap, String title, String description, String positive, String negative,
            String single) {
        if (extras == null) {
            extras = new Bundle();
        }
        if (!TextUtils.isEmpty(title)) {
            extras.putString(KEY_TITLE, title);
        }
        if (!TextUtils.isEmpty(description)) {
            extras.putString(KEY_DESCRIPTION, description);
        }
        if (!TextUtils.isEmpty(positive)) {
            extras.putString(KEY_POSITIVE, positive);
        }
        if (!TextUtils.isEmpty(negative)) {
            extras.putString(KEY_NEGATIVE, negative);
        }
        if (!TextUtils.isEmpty(single)) {
            extras.putString(KEY_SINGLE, single);
        }

        // The bitmap is stored even when null, so onCreate reads back null and the icon is hidden.
        extras.putParcelable(KEY_BITMAP, bitmap);
        T t = null;
        try {
            t = clazz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (t != null) {
            t.setArguments(extras);
        }
        return t;
    }

    /**
     * Returns early if the host is gone or finishing, which leaves the buttons as inflated.
     */
    private void showPositiveAndNegative() {
        if (isFinish()) {
            return;
        }
        singleButton.setVisibility(View.GONE);
        positiveButton.setVisibility(View.VISIBLE);
        negativeButton.setVisibility(View.VISIBLE);

        positiveButton.setText(textPositive);
        negativeButton.setText(textNegative);
    }

    private void showSingle() {
        singleButton.setVisibility(View.VISIBLE);
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);

        singleButton.setText(textSingle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fragment默认是黑底和标题，需要复原
        setStyle(STYLE_NO_TITLE, R.style.tv_dialog_fragment);

        // Arguments are null only when the fragment was not built by newInstance. Every text and
        // the bitmap then stay null, and the two-button mode shows with empty labels.
        Bundle extras = getArguments();
        if (extras != null) {
            textPositive = extras.getString(KEY_POSITIVE);
            textNegative = extras.getString(KEY_NEGATIVE);
            textSingle = extras.getString(KEY_SINGLE);

            textTitle = extras.getString(KEY_TITLE);
            textDescription = extras.getString(KEY_DESCRIPTION);

            bitmap = extras.getParcelable(KEY_BITMAP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; onStart sets the dialog window size separately.
        View view = inflater.inflate(R.layout.dialog_common_fragment, null);

        positiveButton = (TVButton)view.findViewById(R.id.dialog_positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The hook runs before dismiss, so it sees the dialog still showing. Dismiss then
                // also triggers onDismiss(Bundle), so one click yields two callbacks.
                onPositive(getArguments());
                dismiss();
            }
        });
        negativeButton = (TVButton)view.findViewById(R.id.dialog_negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onNegative(getArguments());
                dismiss();
            }
        });
        singleButton = (TVButton)view.findViewById(R.id.dialog_single);
        singleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSingle(getArguments());
                dismiss();
            }
        });

        icon = (ImageView)view.findViewById(R.id.dialog_common_icon);
        title = (TextView)view.findViewById(R.id.dialog_common_title);
        scroll = (ScrollView)view.findViewById(R.id.dialog_description_scroll);
        description = (TextView)view.findViewById(R.id.dialog_common_description);

        if (!TextUtils.isEmpty(textTitle)) {
            title.setText(textTitle);
        }

        if (!TextUtils.isEmpty(textDescription)) {
            scroll.setVisibility(View.VISIBLE);
            description.setText(textDescription);
            // Posted so it runs after layout, when getLineCount reflects the wrapped text; before
            // layout it returns 0.
            description.post(new Runnable() {

                @Override
                public void run() {
                    int lineCount = description.getLineCount();
                    // Example: a 2-line description makes the scroll view unfocusable and moves
                    // focus to the single button if single text was given, otherwise to the
                    // positive button. At 4 lines the scroll view stays focusable so the D-pad can
                    // scroll it.
                    if (lineCount <= 3) {
                        // 小于3行,ScrollView无需排版,默认设焦点在按钮上
                        scroll.setFocusable(false);
                        (TextUtils.isEmpty(textSingle) ? positiveButton : singleButton)
                                .requestFocus();
                    }
                }
            });
        } else {
            // Hidden and made unfocusable so focus cannot land on an empty area.
            scroll.setFocusable(false);
            scroll.setVisibility(View.GONE);
        }

        // A recycled bitmap cannot be drawn, so it is treated like a missing one.
        if (bitmap == null || bitmap.isRecycled()) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            icon.setImageBitmap(bitmap);
        }

        // Non-empty single text wins: with single "OK" plus positive and negative texts, only the
        // single button shows.
        if (!TextUtils.isEmpty(textSingle)) {
            showSingle();
        } else {
            showPositiveAndNegative();
        }

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Calls the callback overload with the arguments Bundle after the framework's own
        // dismissal handling.
        onDismiss(getArguments());
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Width comes from the library dimension and height wraps content. Setting this once
            // the window exists overrides the default dialog size.
            int width = (int)getResources().getDimension(R.dimen.dialog_common_width);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

}
