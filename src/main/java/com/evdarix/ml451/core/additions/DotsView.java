/*
 * Paints a filled circle inscribed in the view, in white until setColor changes it.
 */
package com.evdarix.ml451.core.additions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.evdarix.ml451.core.additions.object.ExtendedView;

/**
 * One round dot of a page indicator, filling its frame.
 */
public class DotsView extends ExtendedView {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DotsView(Context context) {
		super(context);
		// Needed so onDraw runs for this view.
		setWillNotDraw(false);
		mPaint.setColor(0xffffffff);
	}

	public void setColor(int color) {
		// Redraws only on an actual change.
		if (mPaint.getColor() != color) {
			mPaint.setColor(color);
			invalidate();
		}
	}

	public int getColor() {
		return mPaint.getColor();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Half the shorter side: a 20 x 10 frame gets a dot of radius 5 at its centre.
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
	}
}
