/*
 * Square 45dp button with a translucent black background and a centered arrow icon; tapping it
 * toggles the drawer of the current reader's view. turnUp and turnDown flip a flag and animate the
 * icon to 180 or 0 degrees, and do nothing if it is already in that state. Each new rotation
 * cancels any running one and starts from the icon's present angle, so quick toggles reverse
 * smoothly instead of jumping.
 */
package com.evdarix.lib.pdfreader.ui.arrow;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.R;
import com.evdarix.lib.pdfreader.utils.general.Device;

public class ArrowDownButton extends FrameLayout {

    private final static String TAG = ArrowDownButton.class.getSimpleName();
    /**
     * Converts 45 density-independent units to pixels. A density of 2.0 gives 90 px.
     */
    private final int SIZE = Math.round(45.0F * Device.getMetrics().density);

    private boolean mIsTurnedUp = false;
    private ImageView mArrowView;
    private ValueAnimator mRotateAnimation;

    public ArrowDownButton(final Context context) {
        super(context);

        setBackgroundColor(0x77000000); // 0xAARRGGBB

        mArrowView = new ImageView(getContext());
        mArrowView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_pdf_reader_arrow_down, null));
        mArrowView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mArrowView.setLayoutParams(new ViewGroup.LayoutParams(SIZE, SIZE));
        // Insets the icon by a fifth of the size on each side: 90 px gives 18 px of padding,
        // leaving a 54 px icon.
        mArrowView.setPadding(Math.round(SIZE / 5f), Math.round(SIZE / 5f), Math.round(SIZE / 5f), Math.round(SIZE / 5f));
        addView(mArrowView);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PdfReader.getCurrentReader().getReaderView().toggleDrawer();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's measure specs and always reports SIZE by SIZE.
        setMeasuredDimension(SIZE, SIZE);
    }

    public void turnUp() {
        if (!mIsTurnedUp) {
            mIsTurnedUp = true;
            rotateArrowTo(180);
        }
    }

    public void turnDown() {
        if (mIsTurnedUp) {
            mIsTurnedUp = false;
            rotateArrowTo(0);
        }
    }

    private boolean isAnimatingRotation() {
        return mRotateAnimation != null && mRotateAnimation.isRunning();
    }

    private void stopRotateAnimation() {
        if (mRotateAnimation != null) {
            // The field is cleared and the listeners are removed before cancel, so the cancelled
            // animation cannot call back into this view.
            ValueAnimator animation = mRotateAnimation;
            mRotateAnimation = null;
            animation.removeAllListeners();
            animation.removeAllUpdateListeners();
            animation.cancel();
        }
    }

    protected void rotateArrowTo(final float degrees) {
        if (isAnimatingRotation()) {
            stopRotateAnimation();
        }

        // Starts from the current angle. If a 0 to 180 turn is stopped at 90, turnDown then
        // animates from 90 to 0.
        final float startRotation = mArrowView.getRotation();

        ValueAnimator animation = ValueAnimator.ofFloat(0f, 1f).clone();
        mRotateAnimation = animation;

        animation.setDuration(200);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float interpolatedTime = (float) animation.getAnimatedValue();
                mArrowView.setRotation(startRotation + (degrees - startRotation) * interpolatedTime);
            }
        });
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the field only if no newer animation has replaced this one.
                if (animation == mRotateAnimation) {
                    stopRotateAnimation();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animation.start();
    }
}
