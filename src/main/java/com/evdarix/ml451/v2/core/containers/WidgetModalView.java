package com.evdarix.ml451.v2.core.containers;

import android.animation.Animator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.animations.WidgetAnimator;
import com.evdarix.ml451.v2.core.constants.AnimationType;
import com.evdarix.ml451.v2.core.interfaces.Closable;
import com.evdarix.ml451.v2.core.interfaces.SuccessErrorCallback;
import com.evdarix.ml451.v2.core.interfaces.Widget;

/**
 * Shows a pushed widget over the current activity's content, on a backdrop of the given colour
 * that takes every touch. The widget comes in with one animation and leaves with the other when
 * the bridge closes the modal.
 */
public class WidgetModalView extends FrameLayout implements Closable {

    private final Widget mWidget;
    private final AnimationType mOutAnimation;

    public WidgetModalView(Context context, Widget widget, AnimationType inAnimation, AnimationType outAnimation, int backgroundColor, SuccessErrorCallback callback) {
        super(context);
        mWidget = widget;
        mOutAnimation = outAnimation;

        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(backgroundColor);

        widget.createViewIfNeeded();
        View view = widget.getView();
        addView(view);
        Bridge.getInstance().markAsRootView(view);
        ((ViewGroup) Bridge.getInstance().getCurrentActivityRootView()).addView(this);

        WidgetAnimator.performAnimation(inAnimation, widget);
        if (callback != null) {
            callback.onSuccess(Maps.asMap("id", Bridge.getInstance().getObjectId(widget)));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The backdrop keeps touches from reaching the activity below.
        return true;
    }

    /**
     * Plays the out animation, then takes the modal off the screen and drops the widget's view.
     */
    @Override
    public void close() {
        WidgetAnimator.performAnimation(mOutAnimation, mWidget, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                remove();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                remove();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    private void remove() {
        // Posted, so the views are not taken away while the animation is being drawn.
        Bridge.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                removeNow();
            }
        });
    }

    private void removeNow() {
        View view = mWidget.getView();
        if (view != null) {
            Bridge.getInstance().unmarkAsRootView(view);
        }
        mWidget.destroyViewIfNeeded();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
