package com.evdarix.ml451.v2.widgets;

import com.evdarix.ml451.v2.widgets.base.BaseWidget;

/**
 * A widget with nothing to show: the plain measuring view of BaseWidget, useful as a spacer or a
 * coloured block.
 */
public class EmptyWidget extends BaseWidget {

    @Override
    public void onCreateView() {
    }

    @Override
    public void onDestroyView() {
    }
}
