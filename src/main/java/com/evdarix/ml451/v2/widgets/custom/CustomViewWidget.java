/*
 * Wraps an existing view as a bridge widget, registering it with the bridge under an optional
 * selector and building its view at once from that view. A layout-change listener reports the
 * view's new width and height to the widget's measuring code. The listener is removed when the
 * view is destroyed and added again on creation, being removed first so it is never registered
 * twice. Instructions that call a view or widget method by name are resolved by reflection and
 * cached by name, misses included.
 */
package com.evdarix.ml451.v2.widgets.custom;

import android.view.View;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.widgets.base.BaseWidget;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomViewWidget extends BaseWidget {

	public static final String TAG = "451/CustomViewWidget";
	public static final boolean DEBUG = true;

	private Map<String, Method> mViewMethodsFromString = new HashMap<String, Method>();
	private Map<String, Method> mWidgetMethodsFromString = new HashMap<String, Method>();

	private View mCustomView;
	private View.OnLayoutChangeListener mOnLayoutChangeListener;

	public CustomViewWidget(View customView, String selector) {
		mCustomView = customView;
		Bridge.getInstance().addNativeObject(this, selector);

		// The listener is still null here, so onCreateView skips it during construction and it is
		// added just below.
		createViewIfNeeded();

		mOnLayoutChangeListener = new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Bounds 10 to 110 across and 0 to 40 down report a width of 100 and a height of
				// 40.
				onWidgetMeasureInternalParsed(right - left, bottom - top);
			}
		};
		mCustomView.addOnLayoutChangeListener(mOnLayoutChangeListener);
	}

	public CustomViewWidget(View customView) {
		this(customView, null);
	}

	@Override
	public View createView() {
		return mCustomView;
	}

	@Override
	public void onCreateView() {
		if (mOnLayoutChangeListener != null) {
			mCustomView.removeOnLayoutChangeListener(mOnLayoutChangeListener);
			mCustomView.addOnLayoutChangeListener(mOnLayoutChangeListener);
		}
	}

	@Override
	public void onDestroyView() {
		if (mOnLayoutChangeListener != null) {
			mCustomView.removeOnLayoutChangeListener(mOnLayoutChangeListener);
		}
	}

	@Override
	public void runInstruction(Instruction instruction) {
		switch (instruction.type) {
		case WIDGET_CALL_VIEW_METHOD:
		case WIDGET_CALL_WIDGET_METHOD:
			String methodName = (String)instruction.params[0];

			Map<String, Method> methodsMapToUse;
			Object target;
			if (instruction.type == InstructionType.WIDGET_CALL_VIEW_METHOD) {
				methodsMapToUse = mViewMethodsFromString;
				target = mView;
			} else {
				methodsMapToUse = mWidgetMethodsFromString;
				target = this;
			}

			Method methodToCall = null;
			if (!methodsMapToUse.containsKey(methodName)) {
				// Find method
				for (Method m : (target == this ? getClass() : mCustomView.getClass()).getDeclaredMethods()) {
					if (m.getName().equals(methodName)) {
						methodToCall = m;
						break;
					}
				}

				// Store it for future use
				methodsMapToUse.put(methodName, methodToCall);
			} else {
				methodToCall = methodsMapToUse.get(methodName);
			}

			if (methodToCall != null) {
				// params[1] holds the call's arguments in order; a wrong count or type fails as
				// IllegalArgumentException.
				List<Object> params = (List<Object>)instruction.params[1];
				Object[] paramsArray = params.toArray();
				try {
					// InvocationTargetException wraps whatever the called method throws; each
					// failure is only logged, and only when DEBUG is set.
					methodToCall.invoke(target, paramsArray);
				} catch (IllegalAccessException e) {
					if (DEBUG) Log.e(TAG, "Failed to call method " + methodName + " of " + (target == this ? target : "view " + target + " in widget " + this), e);
				} catch (IllegalArgumentException e) {
					if (DEBUG) Log.e(TAG, "Failed to call method " + methodName + " of " + (target == this ? target : "view " + target + " in widget " + this), e);
				} catch (InvocationTargetException e) {
					if (DEBUG) Log.e(TAG, "Failed to call method " + methodName + " of " + (target == this ? target : "view " + target + " in widget " + this), e);
				}
			} else {
				if (DEBUG) Log.e(TAG, "Failed to call method " + methodName + " of " + (target == this ? target : "view " + target + " in widget " + this) + ". Method does not exist.");
			}
			break;
		default:
			super.runInstruction(instruction);
			break;
		}
	}
}
