/*
 * A focusable, clickable TextView used as a dialog button, styled with a background drawable and
 * centered text, and sized from dimension resources.
 */
package com.xiaomi.mitv.calendar.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.xiaomi.mitv.calendar.R;

public class PreTVButton extends TextView {
    public PreTVButton(Context context) {
        super(context);
    }

    /**
     * Only this constructor, the one LayoutInflater uses for views declared in XML, applies
     * initStyle. The other two keep the plain TextView defaults.
     */
    public PreTVButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyle();
    }

    public PreTVButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void initStyle() {
        setClickable(true);
        setFocusable(true);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.dialog_pre_button_bg);
        // Height and text size are read in pixels, so setTextSize is told COMPLEX_UNIT_PX to keep
        // the value from being scaled a second time.
        setHeight(getResources().getDimensionPixelOffset(R.dimen.btn_min_height));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.btn_default_text_size));
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }
}
