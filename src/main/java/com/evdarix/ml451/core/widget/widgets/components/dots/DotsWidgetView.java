/*
 * Draws a row or column of dots that marks one current position among a count, such as a page
 * indicator. loadParams picks the two dot colours from the style, then sets mLocation and mLength
 * from the "source" parameter and requests a layout. The source is either a widget name, read from
 * the session context through a reactive callback, or a literal map. layoutSubviews then grows or
 * shrinks the DotsView pool in mDotViews to mLength and centres the dots inside the frame.
 */
package com.evdarix.ml451.core.widget.widgets.components.dots;

import android.graphics.Color;
import android.graphics.Rect;

import com.evdarix.ml451.core.additions.DotsView;
import com.evdarix.ml451.core.additions.Units;
import com.evdarix.ml451.core.session.SessionContext;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DotsWidgetView extends WidgetView {

    /**
     * Pool of DotsView children, where index i draws dot i; it is created once and resized only in
     * layoutSubviews.
     */
    private List<Object> mDotViews;

    /**
     * Zero-based index of the highlighted dot; a value outside 0..mLength-1 leaves every dot in
     * the other colour.
     */
    private int mLocation;
    private int mLength;

    private int mCurrentColor;
    private int mOtherColor;

    /**
     * The context behind the current reactive subscription, kept so it can be removed when the
     * source changes or the callback fires again.
     */
    private SessionContext mReactiveContext;

    public DotsWidgetView(final InstructionsEngineEnvironment environment,
                          final RunnableInstruction variablesInstructions,
                          final RunnableInstruction instruction,
                          final String identifier, final String label,
                          final Integer groupIdentifier) {
        super(environment, variablesInstructions, instruction, identifier,
                label, groupIdentifier);
    }

    @Override
    public void loadParams(final Map<String, Object> params,
                           final Map<String, Object> previousParams) {
        super.loadParams(params, previousParams);

        // loadParams can run again on reload, so the existing pool is kept rather than replaced.
        if (mDotViews == null)
            mDotViews = new ArrayList<>();
        
		/*
         * apply style
		 */
        if (mParams.get("style").equals("dark")) {
            mCurrentColor = Color.argb(153, 255, 255, 255);
            mOtherColor = Color.argb(51, 255, 255, 255);
        } else {
            mCurrentColor = Color.argb(204, 0, 0, 0);
            mOtherColor = Color.argb(51, 0, 0, 0);
        }
		
		/*
		 * clear context reference if source is changed
		 */
        if (hasChangedOnKey("source", previousParams, params)) {
            if (mReactiveContext != null) {
                removeReactiveContext(mReactiveContext);
                mReactiveContext = null;
            }
        }

        // A string names another widget whose keys are read from the context; for source "gallery"
        // that is "wid.gallery.page" and "wid.gallery.pages".
        if (mParams.get("source") instanceof String) {
            final String source = (String) mParams.get("source");
            SessionContext.SessionContextRunCallback callback = new SessionContext.SessionContextRunCallback() {

                @Override
                public void run(Object object, SessionContext context) {
                    // The callback can fire repeatedly, so the previously held context is removed
                    // before the new one is stored, leaving a single subscription.
                    if (DotsWidgetView.this.mReactiveContext != null)
                        DotsWidgetView.this.removeReactiveContext(mReactiveContext);

                    DotsWidgetView.this.mReactiveContext = context;

                    Number locationObject = (Number) context.get("wid." + source + ".page");
                    Number lengthObject = (Number) context.get("wid." + source + ".pages");

                    // If either key is missing, both values reset to zero, so no dots are shown.
                    if ((locationObject instanceof Number)
                            && (lengthObject instanceof Number)) {
                        DotsWidgetView.this.mLocation = locationObject.intValue();
                        DotsWidgetView.this.mLength = lengthObject.intValue();
                    } else {
                        DotsWidgetView.this.mLocation = 0;
                        DotsWidgetView.this.mLength = 0;
                    }

                    DotsWidgetView.this.requestLayout();
                }
            };
            addReactiveCallback(callback, mSession);
        } else if ((mParams.get("source") instanceof Map)
                && (((Map<?, ?>) mParams.get("source")).get("location") instanceof Number)
                && (((Map<?, ?>) mParams.get("source")).get("length") instanceof Number)) {

            // A map source with numeric "location" and "length" sets the dots directly, with no
            // subscription.
            mLocation = ((Number) ((Map<?, ?>) mParams.get("source")).get("location")).intValue();
            mLength = ((Number) ((Map<?, ?>) mParams.get("source")).get("length")).intValue();

            requestLayout();
        } else {
            // Any other source shape shows no dots.
            mLocation = 0;
            mLength = 0;

            requestLayout();
        }
    }

    @Override
    public void layoutSubviews(final int width, final int height) {
        super.layoutSubviews(width, height);

        // Layout can be requested before loadParams has supplied params.
        if (mParams == null) return;

        Rect frame = new Rect(0, 0, width, height);

		/*
         * Compute a default size of view (square)
		 */

        float size = Math.min(frame.width(), frame.height());

        // An explicit "size" replaces the default of the shorter frame side and is not scaled,
        // while "padding" is multiplied by Units.scaleFactor().
        if (mParams.get("size") instanceof Number) {
            size = ((Number) mParams.get("size")).floatValue();
        }

        size = Math.min(size, size);

        float padding = 0.f;

        if (mParams.get("padding") instanceof Number) {
            padding = ((Number) mParams.get("padding")).floatValue() * Units.scaleFactor();
        }

		/*
		 * Build the views
		 */
        int len = Math.max(mDotViews.size(), mLength);

		/*
		 * Each dot has a view
		 */
        for (int i = 0; i < len; i++) {
            // The loop runs to the larger of the pool size and mLength. Surplus views are released
            // and removed from the end, so a pool of 5 with length 3 loses two views at i=3 and
            // i=4. A short pool gets new views appended at index i.
            if (mLength <= i) {
				/*
				 * release surplus views
				 */
                DotsView view = (DotsView) mDotViews.get(mDotViews.size() - 1);

                view.release();
                
                mDotViews.remove(mDotViews.size() - 1);
            } else if (mDotViews.size() <= i) {

                DotsView view = new DotsView(getContext());

                addView(view);

                mDotViews.add(view);
            }
        }
        Object orientation = mParams.get("orientation");

        // Only "vertical" stacks the dots; any other value or no value lays them out horizontally.
        if ((orientation != null) && orientation.equals("vertical")) {
			/*
			 * Vertical alignment
			 */
            float start = Math.round(
                    ((frame.height() - ((size + padding) * mLength)) / 2.f));

            // start centres the whole run. For height 100, size 10, padding 5 and length 4, the
            // run is 60, so start is 20 and the dots sit at y 20, 35, 50 and 65.
            for (int i = 0; i < mLength; i++) {
                DotsView view = (DotsView) mDotViews.get(i);

                view.setColor((i == mLocation) ? mCurrentColor : mOtherColor);

                view.extended().setX(Math.round(frame.width() - size) / 2);
                view.extended().setY(Math.round(start + ((size + padding) * i)));

                view.extended().setWidth(Math.round(size));
                view.extended().setHeight(Math.round(size));
            }
        } else {
			/*
			 * Horizontal alignment
			 */
            float start = Math.round(
                    ((frame.width() - ((size + padding) * mLength)) / 2.f));

            for (int i = 0; i < mLength; i++) {
                DotsView view = (DotsView) mDotViews.get(i);

                // Only the dot whose index equals mLocation gets the current colour.
                view.setColor((i == mLocation) ? mCurrentColor : mOtherColor);

                view.extended().setX(Math.round(start + ((Math.round(size) + padding) * i)));
                view.extended().setY(Math.round((frame.height() - size) / 2.f));

                view.extended().setWidth(Math.round(size));
                view.extended().setHeight(Math.round(size));
            }
        }
    }
}
