package com.evdarix.ml451.core.additions;

import android.content.Context;
import android.graphics.Rect;

import com.evdarix.ml451.core.additions.object.ExtendedView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Layout subviews in man-ready ascii art and associate them with keys
 */
public class AsciiLayoutView_Dev extends ExtendedView {

	protected ExtendedView mCustomRootView;
	protected AsciiLayout mAsciiLayout;
	protected float mCellPadding;
	protected Map<String, Rect> mLayoutInfo;
	protected int mLastWidth = 0;
	protected int mLastHeight = 0;
	protected Map<String, ExtendedView> mMappedViews;

	protected float mTransitionInterval;
	// Provider must be a AsciiLayoutViewAdapter
	protected AsciiLayoutViewAdapter mAdapter;
	protected AsciiLayoutViewListener mListener;

	public AsciiLayoutView_Dev(Context context, ExtendedView customRootView, String asciiArtString, Map<String, Object> mapping) {
		super(context);
		this.mCustomRootView = customRootView;

		// With neither art nor mapping, the shared empty layout is used and no subviews are added.
		if (asciiArtString == null && mapping == null) {
			this.mAsciiLayout = sNullAsciiLayout;
			mapping = Collections.emptyMap();
		} else {
			// Sensible defaults if no art string provided
			if (asciiArtString == null) {
				asciiArtString = "+-+\n" +
						"| |\n" +
						"+-+";
			}
			// Empty mapping if not provided
			if (mapping == null) {
				mapping = Collections.emptyMap();
			}
			// Only non-null, non-view values go to the layout's mapping. View values become
			// subviews through addSubviewsFromMapping below.
			Map<String, Object> cleanedMapping = new HashMap<>();
			for (String letter : mapping.keySet()) {
				Object value = mapping.get(letter);
				if (value != null && !(value instanceof ExtendedView)) {
					cleanedMapping.put(letter, value);
				}
			}
			this.mAsciiLayout = AsciiLayout.layoutWithAsciiArtString(asciiArtString,
					cleanedMapping);
		}
		this.mCellPadding = 0.0f;
		this.mTransitionInterval = 0.0f;
		this.mMappedViews = new HashMap<>();
		// This takes the full mapping, not cleanedMapping, so that the ExtendedView values it
		// holds are added as subviews.
		this.addSubviewsFromMapping(mapping);
	}


	public AsciiLayoutView_Dev(Context context, String asciiArtString, Map<String, Object> mapping) {
		this(context, null, asciiArtString, mapping);
	}

	public AsciiLayoutView_Dev(Context context, ExtendedView customRootView) {
		this(context, customRootView, null, null);
	}

	public AsciiLayoutView_Dev(Context context) {
		this(context, null, Collections.<String, Object>emptyMap());
	}

	public void setAdapter(AsciiLayoutViewAdapter adapter) {
		if (mAdapter != adapter) {
			mAdapter = adapter;
		}
	}

	public void setListener(AsciiLayoutViewListener listener) {
		mListener = listener;
	}

	// If adapter exists, call it for all positions in our transition
	public void reloadData() {
		// Clearing the cached info makes the next layout pass rebuild the rects and ask the
		// adapter again, even when the size is unchanged.
		mLayoutInfo = null;
		this.requestLayout();
	}

	public void reloadDataWithTransitionDuration(float duration) {
		// TODO Combine updates into one animation
		reloadData();
	}

	public void setAsciiLayout(AsciiLayout asciiLayout) {
		mAsciiLayout = asciiLayout;
		mLayoutInfo = null;
		this.requestLayout();
	}

	public void setAsciiArtString(String asciiArtString) {
		AsciiLayout newLayout = AsciiLayout.layoutWithAsciiArtString(asciiArtString,
				new HashMap<String, Object>(mAsciiLayout.mMapping));
		this.setAsciiLayout(newLayout);
	}

	public String getAsciiArtString() {
		return mAsciiLayout.mArt;
	}

	public void addSubviewsFromMapping(Map<String, Object> mapping) {
		for (String key : mapping.keySet()) {
			Object nextObj = mapping.get(key);
			if (nextObj instanceof ExtendedView) {
				ExtendedView view = (ExtendedView) nextObj;
				this.setViewForKey(view, key);
			}
		}
	}

	public void setViewForKey(ExtendedView view, String key) {
		// Setting the same view again for a key does nothing. A different view first removes the
		// old one, which fires the listener callbacks.
		if (view != mMappedViews.get(key)) {
			if (mMappedViews.containsKey(key)) {
				// Remove old view. Maybe this isn't the ideal handling.
				this.removeViewForKey(key);
			}
			mMappedViews.put(key, view);
			if (mCustomRootView != null) {
				// With a custom root view, subviews are added there instead of to this view.
				mCustomRootView.addView(view);
			} else {
				this.addView(view);
			}
		}
	}

	public ExtendedView getViewForKey(String key) {
		return mMappedViews.get(key);
	}

	public void setCellPadding(float cellPadding) {
		if (mCellPadding != cellPadding) {
			mCellPadding = cellPadding;
			this.requestLayout();
		}
	}

	public void removeViewForKey(String key) {
		final ExtendedView view = mMappedViews.get(key);
		if (view != null) {
			// The listener is read once, so the will/did pair goes to the same listener.
			final AsciiLayoutViewListener listener = mListener;
			if (listener != null) {
				listener.willRemoveView(view, key);
			}
			mMappedViews.remove(key);
			view.removeFromParent();
			if (listener != null) {
				listener.didRemoveView(view, key);
			} else {
				// No listener takes over the view, so release it here.
				view.release();
			}
		}
	}

	@Override
	public void layoutSubviews(final int width, final int height) {
		super.layoutSubviews(width, height);
		// Layout runs through the task queue and keeps the busy flag until finishCurrentTask, so
		// an overlapping layout pass is queued instead of run at the same time.
		this.performTask(new Runnable() {
			public void run() {
				AsciiLayoutView_Dev.this.computeChildren(width, height);
			}
		});
	}

	private void computeChildren(int width, int height) {

		// Half of the cell padding, rounded. For example, a cell padding of 5 gives
		// Math.round(2.5f) = 3.
		int padding = Math.round(mCellPadding / 2.0f);

		// Offset size so that inner margin from padding works.
		Rect argRect = new Rect(0, 0, width, height);
		Rect paddedRect = Margins.sizeAfterApplyingMargin(-padding, -padding,
				-padding, -padding, argRect);
		final int paddedRectWidth = paddedRect.width();
		final int paddedRectHeight = paddedRect.height();

		// Layout info is cached by padded size and rebuilt only when that size changes or the info
		// was cleared.
		boolean sizeHasChanged = (paddedRectWidth != mLastWidth || paddedRectHeight != mLastHeight);
		boolean hasInfo = (mLayoutInfo != null);

		if (!hasInfo || sizeHasChanged) {
			// using adapter
			if (mAdapter != null) {
				// The adapter may return an AsciiLayout, an art string or a list of art lines.
				// Anything else, including null, falls back to an empty layout.
				Object layout = mAdapter.getAsciiLayout(paddedRectWidth, paddedRectHeight, mAsciiLayout);
				if (layout instanceof AsciiLayout) {
					mAsciiLayout = (AsciiLayout) layout;
				} else if (layout instanceof String) {
					mAsciiLayout = AsciiLayout.layoutWithAsciiArtString((String) layout);
				} else if (layout instanceof List) {
					mAsciiLayout = AsciiLayout.layoutWithAsciiArtLines((List) layout);
				} else {
					mAsciiLayout = AsciiLayout.layout();
				}
			} else if (mAsciiLayout == null) {
				mAsciiLayout = AsciiLayout.layout();
			}
			mLayoutInfo = mAsciiLayout.getInfo(paddedRectWidth, paddedRectHeight);

			mLastWidth = paddedRectWidth;
			mLastHeight = paddedRectHeight;

			final List<Runnable> onFinishRunnables = new ArrayList<>();
			// Which entries in info need to be removed. They are collected before the keys report,
			// since the last report may run the collected runnables at once.
			for (final String key : new HashMap<>(mMappedViews).keySet()) {
				if (!mLayoutInfo.containsKey(key)) {
					onFinishRunnables.add(new Runnable() {
						public void run() {
							AsciiLayoutView_Dev.this.removeViewForKey(key);
						}
					});
				}
			}

			// All view changes are applied together on the main task manager. The task then
			// finishes so the next queued layout can run.
			final Runnable applyAndFinish = new Runnable() {
				public void run() {
					for (Runnable rb : onFinishRunnables) {
						rb.run();
					}
					AsciiLayoutView_Dev.this.finishCurrentTask();
				}
			};

			final Set<String> keySet = mLayoutInfo.keySet();
			final int len = keySet.size();
			// The counter sits in a holder so the callbacks can increment it. The collected
			// runnables run once every key has reported, whether the adapter answers at once or
			// later.
			final ValueHolder iValue = new ValueHolder(Integer.valueOf(0));
			// For all positions within a transition run, create/update the views and optionally
			// animate top layer to new position.
			for (final String key : keySet) {
				Rect subviewSpec = mLayoutInfo.get(key);
				if (subviewSpec != null) {
					// Cell padding on the inner rects only, so padding is begone in final view layout.
					if (mCellPadding > 0) {
						subviewSpec = Margins.sizeAfterApplyingMargin(padding, padding, padding, padding, subviewSpec);
						subviewSpec = new Rect(subviewSpec.left - padding, subviewSpec.top - padding,
								subviewSpec.right - padding, subviewSpec.bottom - padding);
					}
				} else {
					// Not seen on screen, so just set it to empty.
					subviewSpec = new Rect(0, 0, 0, 0);
				}

				final Rect finalRect = subviewSpec;
				final ExtendedView view = mMappedViews.get(key);
				// requesting it if path to updating is updatable
				if (mAdapter != null) {
					final ExtendedView currentView = view;
					mAdapter.getView(key, paddedRectWidth, paddedRectHeight, currentView, new AsciiLayoutViewAdapterCallback() {
						public void result(final ExtendedView view) {
							onFinishRunnables.add(new Runnable() {
								public void run() {
									ExtendedView previousView = currentView;
									// A different view from the adapter replaces the old one. Null
									// removes the old view and adds nothing.
									if (previousView != null && view != previousView) {
										AsciiLayoutView_Dev.this.removeViewForKey(key);
									}
									if (view != null) {
										AsciiLayoutView_Dev.this.setViewForKey(view, key);
										view.extended().setRect(finalRect);
										view.bringToFront();
									}
								}
							});
							int incrementedI = (Integer) iValue.value + 1;
							iValue.value = incrementedI;
							// Last one in run?
							if (incrementedI == len) {
								TaskManager.main().add(applyAndFinish, false);
							}
						}
					});
				} else {
					if (view != null) {
						onFinishRunnables.add(new Runnable() {
							public void run() {
								view.extended().setRect(finalRect);
								view.bringToFront();
							}
						});
					}
					int incrementedI = (Integer) iValue.value + 1;
					iValue.value = incrementedI;
					// Last one in run?
					if (incrementedI == len) {
						TaskManager.main().add(applyAndFinish, false);
					}
				}
			}
			// With no keys nothing reports, so the removals are applied and the task ends here.
			if (len == 0) {
				TaskManager.main().add(applyAndFinish, false);
			}
		} else {
			// Nothing to lay out again; the task still ends so the next queued layout can run.
			this.finishCurrentTask();
		}
	}

	@Override
	public boolean release() {
		boolean didNeedRelease = super.release();
		if (mMappedViews != null) {
			// The loop iterates over a copy because removeViewForKey changes mMappedViews during
			// iteration.
			for (String key : new HashMap<>(mMappedViews).keySet()) {
				this.removeViewForKey(key);
			}
			didNeedRelease = true;
		}
		return didNeedRelease;
	}

	private Object mAsyncLock = new Object();
	private boolean mIsBusy = false;
	private List<Runnable> mTasks = null;
	private List<Runnable> mTasksAtTheEnd = null;
	private TaskManager mBackgroundTaskManager;

	public boolean isBusy() {
		synchronized (mAsyncLock) {
			return mIsBusy;
		}
	}

	/**
	 * When busy, the task is queued to run later on the task manager that was current at enqueue
	 * time, or run directly if there was none. Otherwise it runs at once on the caller's thread.
	 * Every task must end with finishCurrentTask.
	 */
	public void performTask(final Runnable r) {
		synchronized (mAsyncLock) {
			if (mIsBusy) {
				final TaskManager manager = TaskManager.current();
				if (mTasks == null) {
					mTasks = new ArrayList<>();
				}
				mTasks.add(new Runnable() {
					public void run() {
						if (manager == null) {
							r.run();
						} else {
							manager.add(r, false);
						}
					}
				});
			} else {
				mIsBusy = true;
				r.run();
			}
		}
	}

	/**
	 * Same as performTask, but these tasks run only after the regular queue is empty.
	 */
	public void performWidgetTaskAtTheEnd(final Runnable r) {
		synchronized (mAsyncLock) {
			if (mIsBusy) {
				final TaskManager manager = TaskManager.current();
				if (mTasksAtTheEnd == null) {
					mTasksAtTheEnd = new ArrayList<>();
				}
				mTasksAtTheEnd.add(new Runnable() {
					public void run() {
						if (manager == null) {
							r.run();
						} else {
							manager.add(r, false);
						}
					}
				});
			} else {
				mIsBusy = true;
				r.run();
			}
		}
	}

	//take the first task and run it
	public void finishCurrentTask() {
		synchronized (mAsyncLock) {
			if (!mIsBusy) {
				throw new RuntimeException("There is no task to finish!");
			}
			if (mTasks != null && mTasks.size() > 0) {
				final Runnable r = mTasks.remove(0);
				// run in another thread. This avoids recursion
				this.getHandler().postDelayed(new Runnable() {
					public void run() {
						getBackgroundTaskManager().add(r, false);
					}
				}, 1);
			} else if (mTasksAtTheEnd != null && mTasksAtTheEnd.size() > 0) {
				final Runnable r = mTasksAtTheEnd.remove(0);
				// run in another thread. This avoids recursion
				this.getHandler().postDelayed(new Runnable() {
					public void run() {
						getBackgroundTaskManager().add(r, false);
					}
				}, 1);
			} else {
				// The busy flag is cleared only when both queues are empty.
				mIsBusy = false;
			}
		}
	}

	private TaskManager getBackgroundTaskManager() {
		if (mBackgroundTaskManager == null) {
			mBackgroundTaskManager = TaskManager.byName("mlwidget");
		}
		return mBackgroundTaskManager;
	}


	private static final AsciiLayout sNullAsciiLayout = AsciiLayout.layout();

	public boolean shouldLog = false;

	public interface AsciiLayoutViewAdapter {
		void getView(String letter, int width, int height, ExtendedView currentView, AsciiLayoutViewAdapterCallback callback);

		Object getAsciiLayout(int width, int height, AsciiLayout currentAsciiLayout);
	}

	public interface AsciiLayoutViewListener {
		/**
		 * Called before removal, while the view is still in its parent.
		 */
		void willRemoveView(ExtendedView view, String key);

		// Called after the view has been removed; the listener takes over the view,
		// which is then not released by the layout view.
		void didRemoveView(ExtendedView view, String key);
	}

	public interface AsciiLayoutViewAdapterCallback {
		void result(ExtendedView view);
	}

}
