/*
 * TVButton variant whose default style also sets the library text colour and minimum width and
 * turns off all-caps.
 */
package com.xiaomi.mitv.commonwidget.button;

import android.content.Context;
import android.util.AttributeSet;

import com.xiaomi.mitv.commonwidget.R;

public class TVButtonDefault extends TVButton {

    public TVButtonDefault(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TVButtonDefault(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TVButtonDefault(Context context) {
        super(context);
    }

    @Override
    protected void applyDefaultStyle() {
        // The base style is applied first so these values override any it set; this runs from
        // within the TVButton constructor.
        super.applyDefaultStyle();
        setTextColor(getResources().getColor(R.color.tv_btn_text_color));
        setMinWidth(getResources().getDimensionPixelOffset(R.dimen.btn_min_width));
        setAllCaps(false);
    }
}
