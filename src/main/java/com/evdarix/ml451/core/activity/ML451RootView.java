package com.evdarix.ml451.core.activity;

import com.evdarix.ml451.core.additions.object.ExtendedView;

/**
 * The view at the root of an activity's widgets.
 */
public interface ML451RootView {

	/** Takes the focus away from every real view (and so closes the keyboard's target). */
	void resetFocus();

	/** An off-screen view where widgets park views they must keep attached but not show. */
	ExtendedView getHiddenElementsHolder();
}
