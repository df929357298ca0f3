/*
 * Runs show and hide animations on the view of a Widget: fades change the view's alpha with a
 * ValueAnimator, and slides move it vertically with a TranslateAnimation sized by the current
 * activity's content frame. performAnimation picks one of the four effects from an AnimationType,
 * and the shorter overloads fill in a 400 ms duration and a null listener. Each effect logs and
 * starts nothing when the widget or its view is null, so a passed listener then gets no callbacks.
 * Every effect takes an Animator.AnimatorListener, and the slides forward the older Animation
 * callbacks to it.
 */
package com.evdarix.ml451.v2.core.animations;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.AnimationType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Widget;

public class WidgetAnimator {
    public static final String TAG = "451/WidgetAnimator";
    public static final boolean DEBUG = true;

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private WidgetAnimator() { }

    public static void performAnimation(AnimationType animType, Widget widget) {
        performAnimation(animType, 400L, widget, null);
    }

    public static void performAnimation(AnimationType animType, Widget widget, Animator.AnimatorListener listener) {
        performAnimation(animType, 400L, widget, listener);
    }

    public static void performAnimation(AnimationType animType, long duration, Widget widget) {
        performAnimation(animType, duration, widget, null);
    }

    /**
     * animType must be non-null, since a switch over a null enum throws NullPointerException; a
     * type outside these four cases starts no animation and never calls the listener.
     */
    public static void performAnimation(AnimationType animType, long duration, Widget widget, Animator.AnimatorListener listener) {
        switch (animType) {
            case FADE_IN:
                fadeIn(widget, duration, listener);
                break;

            case FADE_OUT:
                fadeOut(widget, duration, listener);
                break;

            case SLIDE_FROM_TOP:
                slideFromTop(widget, duration, listener);
                break;

            case SLIDE_TO_TOP:
                slideToTop(widget, duration, listener);
                break;
        }
    }

    public static void fadeIn(Widget widget) {
        fadeIn(widget, 400L, null);
    }

    public static void fadeIn(Widget widget, Animator.AnimatorListener listener) {
        fadeIn(widget, 400L, listener);
    }

    public static void fadeIn(Widget widget, long duration, Animator.AnimatorListener listener) {
        if (widget == null) {
            com.evdarix.ml451.v2.core.debug.Log.e(TAG, "Cannot fade in view of null widget " + widget);
        } else {
            final View view = widget.getView();
            if (view == null) {
                com.evdarix.ml451.v2.core.debug.Log.e(TAG, "Cannot fade in null view of widget " + widget);
                return;
            }

            // Starting from the current alpha rather than 0 lets a partly faded view continue
            // smoothly: at alpha 0.3 and 400 ms the view goes from 0.3 to 1 over the whole 400 ms,
            // and at alpha 1 it runs with no visible change but the listener still gets start and
            // end.
            ValueAnimator anim = ValueAnimator.ofFloat(view.getAlpha(), 1);
            // A ValueAnimator only computes numbers, so this update listener writes each animated
            // value back to the captured view.
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float val = (Float) valueAnimator.getAnimatedValue();
                    view.setAlpha(val);
                }
            });

            anim.setDuration(duration);
            if (listener != null) {
                anim.addListener(listener);
            }

            anim.start();
        }
    }

    public static void fadeOut(Widget widget) {
        fadeOut(widget, 400L, null);
    }

    public static void fadeOut(Widget widget, Animator.AnimatorListener listener) {
        fadeOut(widget, 400L, listener);
    }

    public static void fadeOut(Widget widget, long duration, Animator.AnimatorListener listener) {
        if (widget == null) {
            com.evdarix.ml451.v2.core.debug.Log.e(TAG, "Cannot fade out view of null widget " + widget);
        } else {
            final View view = widget.getView();
            if (view == null) {
                com.evdarix.ml451.v2.core.debug.Log.e(TAG, "Cannot fade out null view of widget " + widget);
                return;
            }

            // Mirrors fadeIn with a target of 0; alpha 0 hides the view visually but leaves its
            // layout space and visibility setting as they were.
            ValueAnimator anim = ValueAnimator.ofFloat(view.getAlpha(), 0);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float val = (Float) valueAnimator.getAnimatedValue();
                    view.setAlpha(val);
                }
            });

            anim.setDuration(duration);
            if (listener != null) {
                anim.addListener(listener);
            }

            anim.start();
        }
    }

    public static void slideFromTop(Widget widget, long duration, final Animator.AnimatorListener listener) {
        if (widget == null) {
            com.evdarix.ml451.v2.core.debug.Log.e(TAG, "Cannot fade in view of null widget " + widget);
        } else {
            final View view = widget.getView();
            if (view == null) {
                com.evdarix.ml451.v2.core.debug.Log.e(TAG, "Cannot fade in null view of widget " + widget);
                return;
            }

            View root = getRootView(view);
            // The view starts one content-frame height above its place and ends at offset 0: with
            // a 1920-pixel frame it moves from y -1920 to 0, and a frame not yet measured gives
            // height 0 and no movement. A TranslateAnimation shifts only where the view is drawn,
            // not its layout position.
            TranslateAnimation anim = new TranslateAnimation(0, 0, -root.getMeasuredHeight(), 0);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(duration);
            if (listener != null) {
                // Each Animation callback is forwarded to the Animator listener with a null
                // Animator argument, so listeners used here must not rely on that argument, and
                // onAnimationCancel is never called.
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        listener.onAnimationStart(null);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        listener.onAnimationEnd(null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        listener.onAnimationRepeat(null);
                    }
                });
            }

            view.startAnimation(anim);
        }
    }

    public static void slideToTop(Widget widget, long duration, final Animator.AnimatorListener listener) {
        if (widget == null) {
            com.evdarix.ml451.v2.core.debug.Log.e(TAG, "Cannot fade in view of null widget " + widget);
        } else {
            final View view = widget.getView();
            if (view == null) {
                com.evdarix.ml451.v2.core.debug.Log.e(TAG, "Cannot fade in null view of widget " + widget);
                return;
            }

            View root = getRootView(view);
            // Moves from offset 0 up by the content frame's height, so the view leaves through the
            // top edge.
            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -root.getMeasuredHeight());
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            // Fill-after keeps the view drawn at the final off-screen offset once the animation
            // ends; without it the view would jump back into sight, since its layout position
            // never changed.
            anim.setFillAfter(true);
            anim.setDuration(duration);
            if (listener != null) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        listener.onAnimationStart(null);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        listener.onAnimationEnd(null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        listener.onAnimationRepeat(null);
                    }
                });
            }

            view.startAnimation(anim);
        }
    }

    /**
     * Looks up the content frame of the activity that Bridge reports as current; its measured
     * height is the slide distance, so Bridge must have a current activity when a slide starts.
     */
    private static View getRootView(View view) {
        return Bridge.getInstance().getCurrentActivity().getWindow().getDecorView().findViewById(android.R.id.content);
    }
}
