/*
 * Base Android view for script-driven widgets: it computes a parameter map from instructions,
 * applies the generic keys (id, background, clip, alpha, fade, margin, events, on) and passes the
 * map to subclasses through loadParams. The constructor starts parameter computation on the
 * background task manager. Each computed map then goes through performWidgetTask, a per-widget
 * queue guarded by mAsyncLock, so only one load runs until finishCurrentWidgetTask hands the turn
 * on. View changes are queued on the main TaskManager. Touches, size changes and release feed
 * scripted "on" handlers through triggerWidgetEvent, and widgets reach each other through
 * NotificationCenter posts.
 */
package com.evdarix.ml451.core.widget.base;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.activity.ML451ActivityRootViewHolder;
import com.evdarix.ml451.core.activity.ML451RootView;
import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.KeyedStore;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Sets;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.Units;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionContext;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import com.evdarix.ml451.core.widget.widgets.components.textfield.TextFieldWidgetView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the size listener so onExtendedSizeUpdate can report "layout" events.
 */
public class WidgetView extends ExtendedView implements ExtendedView.ExtendedSizeListener
{
	/**
	 * Stored in mActionHandlers under an event name and run by triggerInternalAction, or by
	 * observers registered from the "events" parameter.
	 */
	public interface ActionHandler
	{
		public void run(Map<String, Object> info);
	}

	/**
	 * Receives the "info" map of a note posted for another widget; see observeEvent.
	 */
	public interface EventObserver
	{
		public void run(Map<String, Object> info);
	}

	/**
	 * Passed to handler instructions as "__animation_transform_infos"; each call records one
	 * transform description under its "type".
	 */
	public abstract static class TransformCallback
	{
		public abstract void run(Map<String, Object> info);
	}

	/**
	 * Becomes true once the first load's end task has fired "show"; setOnShow then runs callbacks
	 * at once.
	 */
	protected boolean mShown = false;

	protected WidgetLayoutDataSource mDataSource;

	/**
	 * Last size, in pixels, reported through a "layout" event; new sizes are compared against it
	 * so the event fires only on change.
	 */
	protected int mLastLayoutedWidth = 0;

	protected int mLastLayoutedHeight = 0;

	/**
	 * Position of the last ACTION_DOWN, used to decide whether the touch moved more than 10
	 * pixels.
	 */
	protected float mTouchStartX;

	protected float mTouchStartY;

	protected boolean mTouchMoved;

	protected OnTouchListener mOnTouchListener = null;

	protected GestureDetector mGestureDetector;

	/**
	 * The listen flags mirror the keys of the current "on" map, are refreshed by bindActionEvent
	 * on every load and are read by the touch callbacks at event time.
	 */
	protected boolean mListenOnAction = false;

	protected boolean mListenOnLongPress = false;

	protected boolean mListenOnTouchStart = false;

	protected boolean mListenOnTouchEnd = false;

	/**
	 * Runs once at the first "show", or immediately in setOnShow if the widget is already shown.
	 */
	protected Runnable mOnShow;

	/**
	 * Value of the "id" parameter, or null; it names the notifications posted after handlers run.
	 */
	protected String mWid;

	/**
	 * Set by any load whose "on" map has a "layout" entry, and never cleared.
	 */
	protected boolean mIsListeningOnLayoutEvent = false;

	/**
	 * Source of widget keys, incremented under the class lock in the constructor.
	 */
	private static long sNextKey = 1;

	protected long mKey;

	protected String mName;

	protected String mComputedName;

	protected Map<String, ActionHandler> mActionHandlers;

	protected Session mSession;

	/**
	 * Cloned and prepared parameters of the last load. It is null until the first load, which is
	 * how later code tells a first load from an update.
	 */
	protected Map<String, Object> mParams;

	/**
	 * Result of mVariablesInstruction; event-specific vars override these entries when handlers
	 * run.
	 */
	protected Map<String, Object> mVariables;

	protected RunnableInstruction mInstruction;

	protected RunnableInstruction mVariablesInstruction;

	/**
	 * Event names already observed, so observeEvent registers at most one observer per name.
	 */
	protected Set<String> mObservedEvents;

	protected TaskManager mBackgroundTaskManager;

	/**
	 * Static: while true, long presses are ignored by every widget.
	 */
	public static boolean sDidJustDoubleTap = false;

	/**
	 * Shared by all widgets: false between an ACTION_DOWN and the next ACTION_UP handled here, so
	 * each press yields at most one "touchend".
	 */
	private static boolean sTouchesEndState = true;

	protected Integer mContextNumber;

	protected Integer mParentContextNumber;

	/**
	 * Alias of this for use inside anonymous classes.
	 */
	protected WidgetView mSelf = this;

	public Object info = null;

	private static Object sReleaseLock = new Object();

	/**
	 * The key is registered with WidgetUtils before any load. Parameter computation is deferred to
	 * the background task manager, where a reactive callback on the session runs
	 * computeParamsInstruction with the context it is given.
	 */
	public WidgetView(InstructionsEngineEnvironment env,
			RunnableInstruction variablesInstructions,
			RunnableInstruction instruction,
			String name,
			String computedName,
			Integer parentContextNumber)
	{
		super(env.activity, new FrameLayout.LayoutParams(0, 0));

		mVariablesInstruction = variablesInstructions;
		mInstruction = instruction;
		mDataSource = env.dataSource;
		mSession = env.context.getSession();
		mComputedName = computedName;
		mName = name;
		mParentContextNumber = parentContextNumber;
		// The class-wide lock keeps keys unique when widgets are built on several threads.
		synchronized (WidgetView.class) {
			mKey = sNextKey++;
		}
		WidgetUtils.setWidgetForKey(this, mKey);

		getBackgroundTaskManager().add(new Runnable() {

			@Override
			public void run()
			{
				mSelf.addReactiveCallback(new SessionContext.SessionContextRunCallback() {

					@Override
					public void run(Object owner, SessionContext context)
					{
						computeParamsInstruction(context);
					}

				}, mSession);
			}

		}, false);
	}

	public String getName()
	{
		return mName;
	}

	public String getComputedName()
	{
		return mComputedName;
	}

	public String getWid()
	{
		return mWid;
	}

	public WidgetLayoutDataSource getDataSource()
	{
		return mDataSource;
	}

	/**
	 * Subclasses return true to run loadParams on the background task manager with a completion
	 * callback, instead of inline on the main thread.
	 */
	protected boolean shouldLoadParamsInBackground()
	{
		return false;
	}

	protected Set<String> getReservedKeysInWidgetParams()
	{
		return Sets.asSet("on", "observer");
	}

	/**
	 * Turns a string "listen" value into the list produced by splitting it on spaces; only the
	 * cloned map is changed.
	 */
	protected void prepareWidgetParams(Map<String, Object> params)
	{
		if (params.containsKey("listen") && params.get("listen") instanceof String)
		{
			params.put("listen", Strings.split((String) params.get("listen"), " "));
		}
	}

	/**
	 * Runs as the current widget task, so every path must end in finishCurrentWidgetTask: directly
	 * on release or error, or through postLoadRunnable. Parsing happens on the calling thread, and
	 * view changes are queued on the main TaskManager.
	 */
	protected void internalLoadParams(final Map<String, Object> params, final Map<String, Object> previousParams)
	{
		if (isReleased())
		{
			// A released widget must still free the task queue, or later tasks would never run.
			finishCurrentWidgetTask();
			return;
		}

		try
		{
			// Clone params!!! So that changes below don't affect real instruction 'mParams' values.
			final Map<String, Object> params2 = new HashMap<String, Object>(params);

			prepareWidgetParams(params2);

			if (params2.containsKey("id"))
			{
				mWid = (String) params2.get("id");
			}
			else
			{
				mWid = null;
			}

			// Integer.MIN_VALUE means no "background" key, so the view's color is left as is.
			int bg = Integer.MIN_VALUE;
			if (params2.containsKey("background"))
			{
				bg = Colors.asColor(params2.get("background"));
			}
			final int finalBackground = bg;

			boolean clip = true;
			if (params2.containsKey("clip"))
			{
				clip = Booleans.asBoolean(params2.get("clip"));
			}
			final boolean finalClip = clip;

			// A first load with "fade" starts fully transparent; otherwise "alpha" applies,
			// defaulting to 1.
			float alpha = 1;

			// Fade is ignored if there are previous parameters.
			// Fade is set only at creation, not on subsequent parameter loading.
			if (previousParams == null && params2.containsKey("fade"))
			{
				alpha = 0;
			}
			else
			{
				Object alphaObj = params2.get("alpha");
				if (alphaObj != null)
				{
					alpha = Numbers.asFloat(alphaObj);
				}
			}

			final float finalAlpha = alpha;

			final Object finalMargins = Margins.scaledMargins(params2.get("margin"));

			// Registered on the first load only. Each entry forwards another widget's note to the
			// handler named by its value: events {"tap": "reload"} runs mActionHandlers["reload"]
			// on a "WidgetKitEvent_tap" note.
			if (previousParams == null && params2.containsKey("events"))
			{
				for (String event : ((Map<String, String>) params2.get("events")).keySet())
				{
					final String handlerName = ((Map<String, String>) params2.get("events")).get(event);

					mSelf.observeEvent(event, new EventObserver() {

						@Override
						public void run(Map<String, Object> info)
						{
							// If no handlers exist yet, or the name is unknown, the note is
							// dropped.
							if (mActionHandlers == null)
								return;

							ActionHandler handler = mActionHandlers.get(handlerName);
							if (handler != null)
							{
								handler.run(info);
							}
						}

					});
				}
			}

			// Each key of "on" becomes an action handler that runs the handler instruction of the
			// same name, so triggerInternalAction(key, info) can fire it from code.
			final Object on = params2.get("on");

			if (on instanceof Map)
			{
				if (((Map<String, Object>) on).containsKey("layout"))
				{
					mIsListeningOnLayoutEvent = true;
				}

				for (final String key : ((Map<String, Object>) on).keySet())
				{
					ActionHandler handler = new ActionHandler() {

						@Override
						public void run(Map<String, Object> info)
						{
							triggerWidgetEvent(key, info);
						}

					};

					handleInternalAction(key, handler);
				}
			}

			// View state is touched only on the main thread. loadHandedOff records whether
			// postLoadRunnable has taken over finishing the task, so the catch block does not
			// finish it twice.
			TaskManager.main().add(new Runnable() {

				@Override
				public void run()
				{
					boolean loadHandedOff = false;
					try
					{
						if (isReleased())
						{
							finishCurrentWidgetTask();
							return;
						}

						// Fading widgets are hidden before margins and content are applied.
						if (finalAlpha == 0)
						{
							mSelf.setAlpha(0);
						}

						mSelf.extended().setMargins(finalMargins);

						bindActionEvent(params2, previousParams);

						// Reports "layout" when the computed size differs from the last one
						// reported. With a scale factor of 2, a width of 301 px gives round(150.5)
						// = 151.
						int computedWidth = (int) extended().getComputedWidth();
						int computedHeight = (int) extended().getComputedHeight();

						if (mIsListeningOnLayoutEvent && (mLastLayoutedWidth != computedWidth || mLastLayoutedHeight != computedHeight))
						{
							mLastLayoutedWidth = computedWidth;
							mLastLayoutedHeight = computedHeight;

							triggerWidgetEvent("layout",
									Maps.asMap("width",
											new BigDecimal(Math.round(mLastLayoutedWidth * 1.0F / Units.scaleFactor())),
											"height",
											new BigDecimal(Math.round(mLastLayoutedHeight * 1.0F / Units.scaleFactor()))),
									getBackgroundTaskManager());
						}

						if (finalBackground != Integer.MIN_VALUE)
						{
							mSelf.setBackgroundColor(finalBackground);
						}

						mSelf.setClipChildren(finalClip);

						// Finishes the load task first, then queues the alpha and show/update/fade
						// work as an end task. That task runs only after every ordinary widget
						// task queued meanwhile, and finishes its own turn.
						final Runnable postLoadRunnable = new Runnable() {

							@Override
							public void run()
							{
								finishCurrentWidgetTask();

								performWidgetTaskAtTheEnd(new Runnable() {

									@Override
									public void run()
									{
										if (finalAlpha != -1)
										{
											mSelf.setAlpha(finalAlpha);
										}

										if (previousParams == null)
										{
											triggerWidgetEvent("show", null, TaskManager.main());

											if (mOnShow != null)
											{
												mOnShow.run();
												mOnShow = null;
											}

											mShown = true;
										}
										else
										{
											triggerWidgetEvent("update", null, TaskManager.main());
										}

										// Unlike the initial transparency, "fade" is fired on
										// updates too whenever the parameters contain it.
										if (shouldTriggerFadeOnShow() && mParams.containsKey("fade"))
										{
											triggerWidgetEvent("fade", null, TaskManager.main());
										}

										finishCurrentWidgetTask();
									}
								});
							}

						};

						// Background path: the subclass must call the callback, which brings
						// postLoadRunnable back to the main thread. loadHandedOff is set before
						// queuing because finishing is then up to that chain.
						if (shouldLoadParamsInBackground())
						{
							loadHandedOff = true;
							getBackgroundTaskManager().add(new Runnable() {

								@Override
								public void run()
								{
									mParams = params2;
									loadParams(params2, previousParams, new Runnable() {

										@Override
										public void run()
										{
											// Continue on the main thread once the background load is done.
											TaskManager.main().add(postLoadRunnable, false);
										}

									});
								}

							}, false);
						}
						else
						{
							// mParams is set before loadParams so that handlers triggered during
							// the load see the new map.
							mParams = params2;
							loadParams(params2, previousParams);

							loadHandedOff = true;
							postLoadRunnable.run();
						}
					}
					catch (Throwable e)
					{
						// Errors are logged and swallowed; the task is finished here only if
						// postLoadRunnable was never reached.
						Log.e("451", "Widget load error: " + e.getMessage(), e);

						if (loadHandedOff == false)
						{
							finishCurrentWidgetTask();
						}
					}
				}

			}, false);
		}
		catch (Throwable e)
		{
			Log.e("451", "Widget load error: " + e.getMessage(), e);

			finishCurrentWidgetTask();
		}
	}

	/**
	 * Logs only for widgets whose computed name contains the given text.
	 */
	public void logByName(String name, Object message)
	{
		if (getComputedName() != null && getComputedName().contains(name))
		{
			Log.e("451", getComputedName() + ": " + message);
		}
	}

	/**
	 * Handler of the current ML451Activity, used to post dequeued widget tasks.
	 */
	public Handler getActivityHandler()
	{
		return ML451Activity.getCurrent().getHandler();
	}

	/**
	 * Subclasses return false to skip the "fade" event after a load.
	 */
	protected boolean shouldTriggerFadeOnShow()
	{
		return true;
	}

	/**
	 * Called on the main thread when shouldLoadParamsInBackground is false; it does nothing here.
	 */
	public void loadParams(Map<String, Object> params, Map<String, Object> oldParams)
	{
	}

	/**
	 * Background variant: implementations must run the callback once when done, or the widget's
	 * task queue stays busy.
	 */
	public void loadParams(Map<String, Object> params, Map<String, Object> oldParams, final Runnable callback)
	{
		callback.run();
	}

	/**
	 * Evaluates the variables instruction with no inputs, then the params instruction with those
	 * variables, in an environment bound to this widget, its layout and the given context. The
	 * load goes through performWidgetTask so loads never overlap. mParams read at run time becomes
	 * the previous parameters, which are null on the first load.
	 */
	protected void computeParamsInstruction(SessionContext context)
	{
		final InstructionsEngineEnvironment env = new InstructionsEngineEnvironment(mDataSource.getEnv());
		env.setWidget(this);
		env.layout = getLayoutParams();
		env.context = context;
		mContextNumber = context.getNumber();

		mVariables = (Map<String, Object>) mVariablesInstruction.getComputedObject(env, Collections.emptyMap());
		final Map<String, Object> computedParams = (Map<String, Object>) mInstruction.getComputedObject(env, mVariables);

		performWidgetTask(new Runnable() {

			@Override
			public void run()
			{
				internalLoadParams(computedParams, mParams);
			}

		});

	}

	/**
	 * True on a first load, or when ExtendedObject.areEqual finds the value for the key changed,
	 * for example a "title" going from null to "A".
	 */
	protected boolean hasChangedOnKey(String key, Map<String, Object> previousParams, Map<String, Object> params)
	{
		return previousParams == null || ExtendedObject.areEqual(previousParams.get(key), params.get(key)) == false;
	}

	/**
	 * Defaults to the background task manager.
	 */
	public void triggerWidgetEvent(String event, Object vars)
	{
		triggerWidgetEvent(event, vars, getBackgroundTaskManager());
	}

	/**
	 * Reports only when an "on.layout" handler exists and the pixel size changed; sizes are
	 * divided by the scale factor and rounded, as in the load path.
	 */
	@Override
	public void onExtendedSizeUpdate(int width, int height)
	{
		if (mIsListeningOnLayoutEvent == false)
			return;

		if (width != mLastLayoutedWidth || height != mLastLayoutedHeight)
		{
			mLastLayoutedWidth = width;
			mLastLayoutedHeight = height;

			triggerWidgetEvent("layout",
					Maps.asMap("width",
							new BigDecimal(Math.round(mLastLayoutedWidth * 1.0F / Units.scaleFactor())),
							"height",
							new BigDecimal(Math.round(mLastLayoutedHeight * 1.0F / Units.scaleFactor()))),
					getBackgroundTaskManager());
		}
	}

	/**
	 * Walks up the parent chain to the nearest WidgetLayoutView. Returns null when the chain ends
	 * or reaches a parent that is not a View.
	 */
	public WidgetLayoutView getRootWidgetLayoutView()
	{
		View widget = this;

		while (widget instanceof WidgetLayoutView == false)
		{
			try
			{
				if (widget.getParent() == null)
					return null;

				View candidate = (View) widget.getParent();

				widget = candidate;
			}
			catch (ClassCastException e)
			{
				return null;
			}
		}

		return (WidgetLayoutView) widget;
	}

	/**
	 * Null when the view's context does not hold a root view.
	 */
	public ML451RootView getActivityRootView()
	{
		Context context = this.getContext();

		if (context instanceof ML451ActivityRootViewHolder)
		{
			ML451RootView view = ((ML451ActivityRootViewHolder) context).getRootView();
			return view;
		}

		return null;
	}

	/**
	 * Queued on the given task manager, so the checks below see the state at run time. Only a
	 * RunnableInstruction under on[event] is run, with the widget's variables overridden by
	 * entries of vars. Errors are printed and dropped.
	 */
	public void triggerWidgetEvent(final String event, final Object vars, TaskManager taskManager)
	{
		// The only possible event once we are released, is the "hide" event.
		// Otherwise we are cancelling any actions.

		taskManager.add(new Runnable() {

			@Override
			public void run()
			{
				try
				{
					if (isReleased() && "hide".equals(event) == false)
						return;

					Object on = mParams.get("on");

					if (on == null)
						return;

					if (on instanceof Map == false)
						return;

					Object value = ((Map<String, Object>) on).get(event);

					if (value instanceof RunnableInstruction)
					{
						InstructionsEngineEnvironment env = new InstructionsEngineEnvironment(mDataSource.getEnv());
						env.setWidget(mSelf);
						env.context = mSession;
						env.layout = mSelf.getLayoutParams();

						Map<String, Object> variables = new HashMap<String, Object>();

						if (mVariables != null)
						{
							variables.putAll(mVariables);
						}

						if (vars instanceof Map)
						{
							variables.putAll((Map<String, Object>) vars);
						}

						// Collects transforms reported while the instruction runs; a later report
						// of the same type replaces the earlier one.
						final Map<String, Object> transformInfo = new HashMap<String, Object>();

						variables.put("__animation_transform_infos", new TransformCallback() {

							@Override
							public void run(Map<String, Object> info)
							{
								transformInfo.put((String) info.get("type"), info);
							}

						});

						((RunnableInstruction) value).getComputedObject(env, variables);

						// Animations start only after the whole handler has run.
						applyTransformAnimation(transformInfo, variables, env);

						// Widgets with an id announce the handled event as
						// "WidgetKitEvent_<event>@<id>", carrying the environment's widget key.
						if (mWid != null)
						{
							NotificationCenter.defaultCenter().post("WidgetKitEvent_" + event + "@" + mWid, new Object[] { env.getWidgetKey() });
						}
					}
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}

			}

		}, false);
	}

	private void applyTransformAnimation(Map<String, Object> transformInfo,
			final Map<String, Object> variables,
			final InstructionsEngineEnvironment env)
	{
		// Each reported transform animates the widget on the main thread: "fade" to its alpha,
		// "translate" by x, y layout units, both over "duration" seconds.
		for (Object value : transformInfo.values())
		{
			final Map<String, Object> info = (Map<String, Object>) value;
			// The duration is in seconds: 0.25 gives Math.round(250.0) = 250 ms.
			final long duration = Math.round(Numbers.asFloat(info.get("duration")) * 1000);

			TaskManager.main().add(new Runnable() {

				@Override
				public void run()
				{
					if ("fade".equals(info.get("type")))
					{
						mSelf.animate().alpha(Numbers.asFloat(info.get("alpha"))).setDuration(duration).start();
					}
					else if ("translate".equals(info.get("type")))
					{
						// Offsets are added to the current translation and scaled to pixels: x =
						// 10 at scale 2 moves 20 pixels.
						mSelf.animate().translationXBy(Numbers.asFloat(info.get("x")) * Units.scaleFactor()).translationYBy(Numbers.asFloat(info.get("y")) * Units.scaleFactor()).setDuration(duration).start();
					}
				}

			}, false);
		}
	}

	public long getKey()
	{
		return mKey;
	}

	/**
	 * False before the first load, or when "on" has no entry for the event.
	 */
	public boolean respondsToWidgetEvent(String event)
	{
		if (mParams == null)
			return false;

		Object on = mParams.get("on");
		if (on instanceof Map)
		{
			if (((Map<String, Object>) on).containsKey(event))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Refreshes the listen flags from "on" on every load, but builds the gesture detector and
	 * touch listener only once; later loads change behaviour only through the flags.
	 */
	public void bindActionEvent(Map<String, Object> params, Map<String, Object> oldParams)
	{
		Object on = params.get("on");

		if (on instanceof Map)
		{
			mListenOnAction = ((Map<String, Object>) on).containsKey("action");
			mListenOnLongPress = ((Map<String, Object>) on).containsKey("longpress");
			mListenOnTouchStart = ((Map<String, Object>) on).containsKey("touchstart");
			mListenOnTouchEnd = ((Map<String, Object>) on).containsKey("touchend");

			// Nothing is attached while no touch-related handler exists, so touches pass through.
			if (mOnTouchListener == null && (mListenOnAction || mListenOnLongPress || mListenOnTouchStart || mListenOnTouchEnd))
			{
				mGestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e)
					{
						return false;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
					{
						return false;
					}

					@Override
					public void onLongPress(MotionEvent e)
					{
						// Long presses are dropped right after a double tap and for multi-finger
						// touches.
						if (mListenOnLongPress && sDidJustDoubleTap == false && e.getPointerCount() == 1)
						{
							triggerWidgetEvent("longpress", null);
						}
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
					{
						return false;
					}

					@Override
					public void onShowPress(MotionEvent e)
					{
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e)
					{
						if (mListenOnAction)
						{
							triggerWidgetEvent("action", null);

							if (mSelf instanceof TextFieldWidgetView == false)
							{
								// Tapping any widget other than a text field dismisses the
								// keyboard of a focused text field.
								TextFieldWidgetView.closeKeyboardOfCurrentFocusedTextFieldIfAny();
							}
						}

						return false;
					}

				});

				mOnTouchListener = new OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent)
					{
						boolean ret = false;

						int action = motionEvent.getAction();

						// The detector sees every event first so it can report taps and long
						// presses.
						mGestureDetector.onTouchEvent(motionEvent);

						if (action == MotionEvent.ACTION_DOWN)
						{
							mTouchStartX = motionEvent.getX();
							mTouchStartY = motionEvent.getY();
							mTouchMoved = false;
							sTouchesEndState = false;

							if (mListenOnTouchStart)
							{
								triggerWidgetEvent("touchstart", null);
							}

							// Consuming ACTION_DOWN makes Android deliver the rest of the gesture
							// to this view. A widget that handles only touchstart does not consume
							// it, so the touch continues to other views.
							if (mListenOnTouchEnd || mListenOnAction || mListenOnLongPress)
							{
								ret = true;
							}
						}
						else if (action == MotionEvent.ACTION_UP)
						{
							if (sTouchesEndState == false)
							{
								sTouchesEndState = true; // Evite d'envoyer deux fois de suite.

								if (mListenOnTouchEnd)
								{
									triggerWidgetEvent("touchend", null);
								}
							}

							if (mTouchMoved == false && mListenOnAction)
							{

							}
						}
						else if (action == MotionEvent.ACTION_MOVE)
						{
							float moveX = motionEvent.getX();
							float moveY = motionEvent.getY();
							float dX = Math.abs(mTouchStartX - moveX);
							float dY = Math.abs(mTouchStartY - moveY);

							// The threshold is in pixels on either axis: moving 11 px right and 2
							// px down marks the touch as moved.
							if (dX > 10 || dY > 10)
							{
								mTouchMoved = true;
							}
						}

						return ret;
					}
				};

				setOnTouchListener(mOnTouchListener);
			}
		}
		else
		{
			mListenOnAction = false;
			mListenOnLongPress = false;
			mListenOnTouchStart = false;
			mListenOnTouchEnd = false;
		}
	}

	/**
	 * Runs at once if the widget is already shown; otherwise the runnable waits for the first
	 * "show", replacing any earlier one.
	 */
	public void setOnShow(Runnable runnable)
	{
		mOnShow = runnable;

		if (mShown)
		{
			mOnShow.run();
			mOnShow = null;
		}
	}

	/**
	 * Lazily looks up the task manager named "mlwidget".
	 */
	public TaskManager getBackgroundTaskManager()
	{
		if (mBackgroundTaskManager == null)
		{
			mBackgroundTaskManager = TaskManager.byName("mlwidget");
		}

		return mBackgroundTaskManager;
	}

	/**
	 * Registers one NotificationCenter observer per event name, for "WidgetKitEvent_<event>".
	 * Notes are maps with "widget" and "info"; a note whose "widget" equals this widget's key is
	 * ignored, so a widget does not react to its own posts.
	 */
	protected void observeEvent(String _event, final EventObserver observer)
	{
		if (isReleased())
			return;

		if (mObservedEvents == null)
		{
			mObservedEvents = new HashSet<String>();
		}

		if (mObservedEvents.contains(_event))
		{
			return;
		}

		final Long widgetKey = mKey;

		final String event = _event;
		mObservedEvents.add(_event);

		final NotificationCenter.NotificationObserver obs = new NotificationCenter.NotificationObserver(this) {
			@Override
			public void run(Object object)
			{
				Map<String, Object> note = (Map<String, Object>) object;

				if (widgetKey.equals(note.get("widget")) == false)
				{
					Map<String, Object> info = (Map<String, Object>) note.get("info");

					observer.run(info);
				}
			}

		};

		observeNotification("WidgetKitEvent_" + event, obs);
	}

	/**
	 * A later registration for the same event replaces the earlier handler; registrations are
	 * ignored after release.
	 */
	protected void handleInternalAction(String _event, ActionHandler handler)
	{
		if (isReleased())
			return;

		if (mActionHandlers == null)
		{
			mActionHandlers = new HashMap<String, ActionHandler>();
		}

		mActionHandlers.put(_event, handler);
	}

	public void triggerInternalAction(String event, Map<String, Object> value)
	{
		if (mActionHandlers != null && mActionHandlers.containsKey(event))
		{
			mActionHandlers.get(event).run(value);
		}
	}

	/**
	 * The disk and memory helpers read small config maps such as disk {"success": "store",
	 * "failure": "load"}; a missing or non-map entry gives false. They read mParams, so they need
	 * a completed load.
	 */
	public boolean shouldStoreToDiskOnSuccess()
	{
		Object obj = mParams.get("disk");

		return (obj instanceof Map && "store".equals(((Map<String, Object>) obj).get("success")));
	}

	public boolean shouldLoadFromDiskOnFailure()
	{
		Object obj = mParams.get("disk");

		return (obj instanceof Map && "load".equals(((Map<String, Object>) obj).get("failure")));
	}

	/**
	 * Both "load" and "reload" count as loading an existing copy.
	 */
	public boolean shouldLoadFromDiskIfExists()
	{
		Object obj = mParams.get("disk");

		if (obj instanceof Map == false)
			return false;

		return "load".equals(((Map<String, Object>) obj).get("exists")) || "reload".equals(((Map<String, Object>) obj).get("exists"));
	}

	/**
	 * Expects "disk" to be a map, as when shouldLoadFromDiskIfExists returned true.
	 */
	public boolean shouldReloadAfterReadingFromDisk()
	{
		return "reload".equals(((Map<String, Object>) mParams.get("disk")).get("exists"));
	}

	public boolean shouldStoreToMemoryOnSuccess()
	{
		Object obj = mParams.get("memory");

		return (obj instanceof Map && "store".equals(((Map<String, Object>) obj).get("success")));
	}

	public boolean shouldLoadFromMemoryOnFailure()
	{
		Object obj = mParams.get("memory");

		return (obj instanceof Map && "load".equals(((Map<String, Object>) obj).get("failure")));
	}

	public boolean shouldLoadFromMemoryIfExists()
	{
		Object obj = mParams.get("memory");

		return (obj instanceof Map && "load".equals(((Map<String, Object>) obj).get("exists")));
	}

	public KeyedStore getStore()
	{
		return KeyedStore.byName("mlwidget");
	}

	/**
	 * Falls back to the global root layout view when this widget is not inside a WidgetLayoutView.
	 */
	public Rect getFrameRelativeToRoot()
	{
		WidgetLayoutView rootLayoutView = getRootWidgetLayoutView();

		if (rootLayoutView == null)
		{
			return getFrameRelativeTo(WidgetLayoutView.getRootLayoutView());
		}

		return getFrameRelativeTo(rootLayoutView);
	}

	/**
	 * False when no root layout exists.
	 */
	public boolean isRootResizing()
	{
		WidgetLayoutView rootLayout = WidgetLayoutView.getRootLayoutView();

		if (rootLayout == null)
			return false;
		else
			return rootLayout.isResizing();
	}

	/**
	 * Guards mIsBusy and both task queues.
	 */
	private Object mAsyncLock = new Object();

	public boolean isBusy()
	{
		synchronized (mAsyncLock)
		{
			return mIsBusy;
		}
	}

	/**
	 * True from the moment a widget task starts until finishCurrentWidgetTask finds both queues
	 * empty.
	 */
	private boolean mIsBusy = false;

	private List<Runnable> mWidgetTasks = null;

	private List<Runnable> mWidgetTasksAtTheEnd = null;

	/**
	 * If idle, marks the widget busy and runs r at once on the calling thread; otherwise queues
	 * it. A queued task keeps the caller's TaskManager and is re-added there when dequeued, or
	 * runs directly if the caller had none. Every started task must end with
	 * finishCurrentWidgetTask.
	 */
	public void performWidgetTask(final Runnable r)
	{
		synchronized (mAsyncLock)
		{
			if (mIsBusy)
			{
				final TaskManager manager = TaskManager.current();

				if (mWidgetTasks == null)
				{
					mWidgetTasks = new ArrayList<Runnable>();
				}

				mWidgetTasks.add(new Runnable() {
					@Override
					public void run()
					{
						if (manager == null)
						{
							r.run();
						}
						else
						{
							manager.add(r, false);
						}
					}
				});
			}
			else
			{
				mIsBusy = true;

				// r runs while mAsyncLock is held; the lock is reentrant, so tasks r starts on
				// this thread see the busy flag and are queued.
				r.run();
			}
		}
	}

	/**
	 * Works like performWidgetTask, but queued runnables wait in a separate list that is drained
	 * only once the ordinary queue is empty.
	 */
	public void performWidgetTaskAtTheEnd(final Runnable r)
	{
		synchronized (mAsyncLock)
		{
			if (mIsBusy)
			{
				final TaskManager manager = TaskManager.current();

				if (mWidgetTasksAtTheEnd == null)
				{
					mWidgetTasksAtTheEnd = new ArrayList<Runnable>();
				}

				mWidgetTasksAtTheEnd.add(new Runnable() {
					@Override
					public void run()
					{
						if (manager == null)
						{
							r.run();
						}
						else
						{
							manager.add(r, false);
						}
					}
				});
			}
			else
			{
				mIsBusy = true;

				r.run();
			}
		}
	}

	/**
	 * Passes the busy state to the next queued task instead of clearing it: ordinary tasks first,
	 * then end tasks. Each is posted through the activity handler with a 1 ms delay onto the
	 * background task manager, so it runs after this call returns. Only with both queues empty
	 * does the widget become idle; calling this while idle throws.
	 */
	public void finishCurrentWidgetTask()
	{
		synchronized (mAsyncLock)
		{
			if (mIsBusy == false)
			{
				throw new RuntimeException("There is no widget task to finish!");
			}

			if (mWidgetTasks != null && mWidgetTasks.size() > 0)
			{
				final Runnable r = mWidgetTasks.remove(0);

				getActivityHandler().postDelayed(new Runnable() {
					@Override
					public void run()
					{
						getBackgroundTaskManager().add(r, false);
					}
				}, 1);
			}
			else if (mWidgetTasksAtTheEnd != null && mWidgetTasksAtTheEnd.size() > 0)
			{
				final Runnable r = mWidgetTasksAtTheEnd.remove(0);

				getActivityHandler().postDelayed(new Runnable() {
					@Override
					public void run()
					{
						getBackgroundTaskManager().add(r, false);
					}
				}, 1);
			}
			else
			{
				mIsBusy = false;
			}
		}
	}

	/**
	 * "hide" is queued before super.release, and triggerWidgetEvent still runs "hide" after
	 * release.
	 */
	@Override
	public boolean release() {
		if (respondsToWidgetEvent("hide"))
		{
			triggerWidgetEvent("hide", null, getBackgroundTaskManager());
		}

		final boolean result = super.release();

		return result;
	}

}
