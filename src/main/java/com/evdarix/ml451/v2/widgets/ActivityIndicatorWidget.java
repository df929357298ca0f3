/*
 * Shows an indeterminate spinner in the platform's default progress-bar style, built in
 * createView. The create and destroy hooks are empty because the spinner needs no setup or
 * release.
 */
package com.evdarix.ml451.v2.widgets;

import android.view.View;
import android.widget.ProgressBar;

import com.evdarix.ml451.v2.widgets.base.BaseWidget;

/**
 * A spinning, indeterminate progress indicator.
 */
public class ActivityIndicatorWidget extends BaseWidget {

    @Override
    public View createView() {
        ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Hands the measure specs to onWidgetMeasureInternal before the bar measures
                // itself.
                onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public String toString() {
                return viewToString(this);
            }
        };
        progressBar.setIndeterminate(true);
        return progressBar;
    }

    @Override
    public void onCreateView() {
    }

    @Override
    public void onDestroyView() {
    }
}
