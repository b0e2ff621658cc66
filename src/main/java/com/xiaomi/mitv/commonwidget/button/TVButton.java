/*
 * Focus-aware TV button. When styled through the two-argument constructor it gets a centred,
 * clickable, focusable look from library resources. On focus it plays a scale animator, which is
 * inflated once on first focus and reused, and it is reset to normal size when focus leaves.
 */
package com.xiaomi.mitv.commonwidget.button;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.xiaomi.mitv.commonwidget.R;

public class TVButton extends TextView {

    private AnimatorSet scaleAnimator;

    public TVButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TVButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaultStyle();
    }

    public TVButton(Context context) {
        super(context);
    }

    /**
     * Only the (Context, AttributeSet) constructor calls this, and that is the constructor layout
     * inflation uses. Subclass overrides run during construction, before the subclass's own fields
     * are set.
     */
    protected void applyDefaultStyle() {
        setClickable(true);
        setFocusable(true);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.btn_bg);
        setHeight(getResources().getDimensionPixelOffset(R.dimen.btn_min_height));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.btn_default_text_size));
        int padding = getResources().getDimensionPixelOffset(R.dimen.btn_padding);
        setPadding(padding, 0, padding, 0);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            if (scaleAnimator == null) {
                scaleAnimator = (AnimatorSet)AnimatorInflater.loadAnimator(getContext(),
                        R.animator.tv_btn_scale);
            }
            scaleAnimator.setTarget(this);
            scaleAnimator.start();
        } else {
            if (scaleAnimator != null) {
                scaleAnimator.cancel();
            }
            // Cancelling alone can leave the view at a partial scale, so the scale is forced back
            // to 1.
            setScaleX(1.0f);
            setScaleY(1.0f);
        }
    }
}
