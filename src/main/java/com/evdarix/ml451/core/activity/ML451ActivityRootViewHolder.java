package com.evdarix.ml451.core.activity;

/**
 * An activity whose content is an ML451RootView.
 */
public interface ML451ActivityRootViewHolder {

	ML451RootView getRootView();
}
