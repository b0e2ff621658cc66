/*
 * ScrollView whose height is capped by a library dimension, regardless of the parent's height
 * constraint.
 */
package com.xiaomi.mitv.commonwidget.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.xiaomi.mitv.commonwidget.R;

/**
 * 封装ScrollView,高度不超过diaolog_scroll_max_height
 */
public class DialogScrollView extends ScrollView {

    public DialogScrollView(Context context) {
        super(context);
    }

    public DialogScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DialogScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int max = getResources().getDimensionPixelSize(R.dimen.diaolog_scroll_max_height);
            // Replaces the incoming height spec with AT_MOST max. With max at 300 px, 500 px of
            // content measures to 300 px and scrolls, while 100 px of content measures to 100 px.
            // If the lookup throws, the parent's spec is used unchanged.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
