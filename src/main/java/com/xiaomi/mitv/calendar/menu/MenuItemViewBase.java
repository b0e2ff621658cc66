/*
 * Base for menu rows that animate on focus: gaining focus starts an animator on the row, and
 * losing focus stops it and restores the normal scale.
 */
package com.xiaomi.mitv.calendar.menu;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.xiaomi.mitv.calendar.R;

public abstract class MenuItemViewBase extends RelativeLayout {

    public MenuItemViewBase(Context context) {
        super(context);
    }

    public abstract void setData(MenuItem item);

    public abstract int getItemType();

    private AnimatorSet focusAnimator;
    /**
     * The animator is inflated on first focus and reused after that; cancel stops it mid-way, so
     * the scale is reset to 1 explicitly to avoid leaving the row enlarged.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            if (focusAnimator == null) {
                focusAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.menu_item_anim);
            }
            focusAnimator.setTarget(this);
            focusAnimator.start();
        } else {
            if (focusAnimator != null) {
                focusAnimator.cancel();
            }
            setScaleX(1f);
            setScaleY(1f);
        }
    }

}
