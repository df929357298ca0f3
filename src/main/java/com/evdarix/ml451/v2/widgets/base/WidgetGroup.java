/*
 * Keeps a sparse map from child index to widget and applies the bridge's set and remove child
 * instructions to it. When the group has a view, each change runs the subclass hooks and then
 * invalidates children and layout. Before the view exists, set requests wait as runnables keyed by
 * index, and the subclass must replay them through addAwaitingChildren while its view is being
 * created. Destroying the view removes every child but queues each one again, so a recreated view
 * gets them back. A repeating handler task also destroys the views of children that it keeps
 * finding detached.
 */
package com.evdarix.ml451.v2.widgets.base;

import android.view.View;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.Widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class WidgetGroup extends BaseWidget {

	public static final String TAG = "451/WidgetGroup";
	public static final boolean DEBUG = true;

	/**
	 * Indexes can have gaps, and an index can map to null when the bridge id resolved to nothing;
	 * such null entries still count as keys for removal and for the biggest index.
	 */
	protected Map<Integer, Widget> mWidgetsByIndex = new HashMap<Integer, Widget>();
	/**
	 * Highest index in use, or -1 when there are no children; getNumberOfChildren and the index
	 * loops read it, so it must be recomputed after every removal.
	 */
	protected int mBiggestWidgetIndex = -1;
	/**
	 * Pending set requests kept while there is no view; a later request for the same index
	 * replaces the earlier one.
	 */
	protected Map<Integer, Runnable> mSetChildAtIndexRunnables = new HashMap<Integer, Runnable>();
	/**
	 * Created lazily by destroyUnusedViewsPeriodically; counts, per index, the passes on which
	 * that child's view was found detached.
	 */
	protected Map<Integer, Integer> mNumberOfIterationsOfBeingInvisibleChild = null; // Map<index, numberOfIterations>
	/**
	 * Indexes set since the last measure pass, cleared in onWidgetMeasureInternal, so subclasses
	 * can tell new children apart during layout.
	 */
	protected Set<Integer> mJustAddedChildIndexes = new HashSet<Integer>();
	protected boolean mChildrenDidChange = false;

	@Override
	public void runInstruction(Instruction instruction) {
		// Each child instruction runs at once when a view exists, or else takes its delayed
		// variant; params[0] is the index and, for a set, params[1] is the bridge id.
		switch (instruction.type) {
		case WIDGET_SET_CHILD_AT_INDEX:
			if (mView != null) {
				setChildAtIndex(((Number) instruction.params[0]).intValue(), ((Number) instruction.params[1]).intValue());
			} else {
				setChildAtIndexDelayed(((Number) instruction.params[0]).intValue(), ((Number) instruction.params[1]).intValue());
			}

			break;
		case WIDGET_REMOVE_CHILD_AT_INDEX:
			if (mView != null) {
				removeChildAtIndex(((Number) instruction.params[0]).intValue());
			} else {
				removeChildAtIndexDelayed(((Number) instruction.params[0]).intValue());
			}
			break;
		case WIDGET_SET_ALL_CHILDREN:
			if (mView != null) {
				setAllChildren((List<Number>) instruction.params[0]);
			} else {
				setAllChildrenDelayed((List<Number>) instruction.params[0]);
			}
			break;
		case WIDGET_REMOVE_ALL_CHILDREN:
			if (mView != null) {
				removeAllChildren();
			} else {
				removeAllChildrenDelayed();
			}

			break;
		default:
			super.runInstruction(instruction);
		}
	}

	@Override
	public void createViewIfNeeded() {
		super.createViewIfNeeded();

		// The view now exists, so any runnable still queued means the subclass never replayed the
		// pending children.
		if (mSetChildAtIndexRunnables.size() > 0) {
			Log.e(TAG, "WidgetGroup subclass " + this + " didn't call addAwaitingChildren() in onCreateView(). This call must be done.");
		}
	}

	private void invalidateChildren() {
		onChildrenChanged();
	}

	public void addAwaitingChildren() {
		// The queue is copied and cleared before running, so the check in createViewIfNeeded finds
		// it empty; HashMap order means children may be added in any index order.
		HashMap<Integer, Runnable> runnables = new HashMap<Integer, Runnable>(mSetChildAtIndexRunnables);
		mSetChildAtIndexRunnables.clear();

		for (Runnable r : runnables.values()) {
			r.run();
		}
	}

	public void setChildAtIndex(int index, int widgetId) {
		if (index > mBiggestWidgetIndex) {
			mBiggestWidgetIndex = index;
		}

		// The bridge lookup may yield null, and that null is still stored at the index.
		Widget widget = (Widget) Bridge.getInstance().get(widgetId);
		Widget previousWidget = mWidgetsByIndex.get(index);
		// Setting the same widget again at the same index runs no hooks and invalidates nothing.
		if (previousWidget != widget) {
			if (previousWidget != null) {
				onRemoveChildAtIndex(index, previousWidget);
			}

			mWidgetsByIndex.put(index, widget);
			if (widget != null) {
				onAddChildAtIndex(index, widget);
			}

			// The index is marked as just added even when the new entry is null.
			mJustAddedChildIndexes.add(index);

			invalidateChildren();
			invalidateLayout();
		}
	}

	public void removeChildAtIndex(int index) {
		// There are three cases: a widget present gets the remove hook, a key holding null is
		// dropped without the hook, and a missing key is only logged.
		Widget widget = mWidgetsByIndex.get(index);
		if (widget != null) {
			mWidgetsByIndex.remove(index);
			computeBiggestIndex();

			mJustAddedChildIndexes.remove(index);

			onRemoveChildAtIndex(index, widget);

			invalidateChildren();
			invalidateLayout();
		} else if (mWidgetsByIndex.containsKey(index)) {
			mWidgetsByIndex.remove(index);
			computeBiggestIndex();

			mJustAddedChildIndexes.remove(index);

			invalidateChildren();
			invalidateLayout();
		} else {
			Log.e(TAG, "Unable to remove widget: no widget exist at index " + index);
		}
	}

	protected void computeBiggestIndex() {
		int biggestIndex = -1;
		// For keys {0, 3, 7}, removing 7 makes this scan set the biggest index to 3.
		for (int i : mWidgetsByIndex.keySet()) {
			if (i > biggestIndex) {
				biggestIndex = i;
			}
		}

		mBiggestWidgetIndex = biggestIndex;
	}

	public abstract void onAddChildAtIndex(int index, Widget widget);

	public abstract void onRemoveChildAtIndex(int index, Widget widget);

	public abstract void onChildrenChanged();

	/**
	 * Indexes start at 0 in list order; existing children at indexes past the list length are left
	 * in place, so two ids set over four children keep indexes 2 and 3.
	 */
	public void setAllChildren(List<Number> widgetIds) {
		int index = 0;
		for (Number wId : widgetIds) {
			setChildAtIndex(index, wId.intValue());
			index++;
		}
	}

	public void removeAllChildren() {
		removeAllChildren(false);
	}

	public void removeAllChildren(boolean restoreChildrenOnReCreateView) {
		// The keys are copied because removeChildAtIndex changes the map; the delayed set is
		// queued first, while the widget can still be read from the map.
		for (int index : new ArrayList<Integer>(mWidgetsByIndex.keySet())) {
			if (restoreChildrenOnReCreateView) {
				setChildAtIndexDelayed(index, Bridge.getInstance().getObjectId(mWidgetsByIndex.get(index)));
			}

			removeChildAtIndex(index);
		}
	}

	protected void setChildAtIndexDelayed(final int index, final int widgetId) {
		mSetChildAtIndexRunnables.put(index, new Runnable() {

			@Override
			public void run() {
				setChildAtIndex(index, widgetId);
			}
		});
	}

	protected void removeChildAtIndexDelayed(int index) {
		// Only drops a pending set request; the map of current children is not touched.
		mSetChildAtIndexRunnables.remove(index);
	}

	protected void setAllChildrenDelayed(List<Number> widgetIds) {
		int index = 0;
		for (Number wId : widgetIds) {
			setChildAtIndexDelayed(index, wId.intValue());
			index++;
		}
	}

	protected void removeAllChildrenDelayed() {
		mSetChildAtIndexRunnables.clear();
	}

	@Override
	protected void onWidgetMeasureInternal(int widthMeasureSpec, int heightMeasureSpec) {
		super.onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
		// After measuring, no child counts as just added any more.
		mJustAddedChildIndexes.clear();
	}

	public boolean isJustAddedChild(int index) {
		return mJustAddedChildIndexes.contains(index);
	}

	/**
	 * Each call posts one runnable, which calls this method again until the widget is destroyed,
	 * so the check repeats every 350 ms.
	 */
	public void destroyUnusedViewsPeriodically() {
		if (mNumberOfIterationsOfBeingInvisibleChild == null) {
			mNumberOfIterationsOfBeingInvisibleChild = new HashMap<Integer, Integer>();
		}

		Runnable r = new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i <= mBiggestWidgetIndex; i++) {
					if (i == 0 && getView() instanceof GridView) {
						// The first cell of a GridView is never destroyed
						continue;
					}

					Widget widget = mWidgetsByIndex.get(i);
					if (widget != null) {
						View view = widget.getView();
						if (view != null) {
							ViewParent parent = view.getParent();
							// A view is treated as detached when it has no parent or its parent
							// has no parent; on the third pass that finds it so, the counter is
							// dropped and the view destroyed.
							if (parent == null || parent.getParent() == null) {
								Integer value = mNumberOfIterationsOfBeingInvisibleChild.get(i);
								if (value == null) {
									value = 1;
								} else {
									value++;
								}

								if (value > 2) {
									// Remove view
									mNumberOfIterationsOfBeingInvisibleChild.remove(i);

									widget.destroyViewIfNeeded();
								} else {
									// Increment
									mNumberOfIterationsOfBeingInvisibleChild.put(i, value);
								}
							}
						}
					}
				}

				if (!isDestroyed()) {
					destroyUnusedViewsPeriodically();
				}
			}
		};

		getHandler().postDelayed(r, 350);
	}

	@Override
	public void onDestroyViewInternal() {
		// Passing true queues every current child again, so the next onCreateView can restore them
		// through addAwaitingChildren.
		removeAllChildren(true);
	}

	/**
	 * Chains the children laid out in a RelativeLayout in index order: the first one gets firstRule
	 * (such as ALIGN_PARENT_LEFT), each later one nextRule (such as RIGHT_OF) against the previous
	 * one. An index without a view in that layout is skipped.
	 */
	protected void chainChildren(RelativeLayout parent, int firstRule, int nextRule) {
		int previousId = View.NO_ID;
		for (int i = 0; i <= mBiggestWidgetIndex; i++) {
			Widget widget = mWidgetsByIndex.get(i);
			View child = widget == null ? null : widget.getView();
			if (child == null || child.getParent() != parent) {
				continue;
			}
			// Child ids come from the group id and the index: group id 3 and index 5 give 30005.
			child.setId(getId() * 10000 + i);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
			if (previousId != View.NO_ID) {
				// Setting a rule to 0 clears it, so a child that was first in an earlier chaining
				// loses firstRule here, and the new first child loses any nextRule.
				params.addRule(firstRule, 0);
				params.addRule(nextRule, previousId);
			} else {
				params.addRule(nextRule, 0);
				params.addRule(firstRule);
			}
			child.setLayoutParams(params);
			previousId = child.getId();
		}
	}

	public int getNumberOfChildren() {
		// Counts gaps too: children only at indexes 0 and 4 give 5.
		return mBiggestWidgetIndex + 1;
	}

}
