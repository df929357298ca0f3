package com.evdarix.ml451.core.widget.base;

import android.view.ViewGroup;

import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.session.SessionContext;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.WidgetRunnableInstruction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base of the layouts: a widget whose "source" is a list of items, each turned into a child
 * widget when the layout shows it.
 */
public class SubwidgetLayoutWidgetView extends WidgetView
{
	public interface GetWidgetCallback
	{
		void result(WidgetView widget);
	}

	/** The source item each child was built from, so an unchanged item keeps its widget. */
	private final Map<WidgetView, Object> mItemsOfWidgets = new WeakHashMap<WidgetView, Object>();

	public SubwidgetLayoutWidgetView(InstructionsEngineEnvironment env,
			RunnableInstruction variablesInstructions,
			RunnableInstruction instruction,
			String name,
			String computedName,
			Integer parentContextNumber)
	{
		super(env, variablesInstructions, instruction, name, computedName, parentContextNumber);
		setAllowSubChildren(true);
	}

	/** A single source becomes a list of one item. */
	@Override
	protected void prepareWidgetParams(Map<String, Object> params)
	{
		super.prepareWidgetParams(params);

		Object source = params.get("source");
		if (source != null && !(source instanceof List))
		{
			params.put("source", Lists.asList(source));
		}
	}

	/**
	 * A layout loading in the background completes the load itself, once its children are
	 * computed, by running callback.
	 */
	@Override
	public void loadParams(Map<String, Object> params, Map<String, Object> oldParams, Runnable callback)
	{
	}

	/** The number of items of the source. */
	public int size()
	{
		if (mParams == null)
			return 0;

		Object source = mParams.get("source");
		return source instanceof List ? ((List<?>) source).size() : 0;
	}

	protected Object getItemAtIndex(int index)
	{
		Object source = mParams == null ? null : mParams.get("source");
		if (source instanceof List && index >= 0 && index < ((List<?>) source).size())
		{
			return ((List<?>) source).get(index);
		}
		return null;
	}

	/**
	 * The child for item index: current when it was built from an equal item or when the item
	 * still names the same layout entry, else a new widget. With a callback, the result is
	 * handed to it as well.
	 */
	public WidgetView getWidgetAtIndex(int index, WidgetView current, ViewGroup.LayoutParams layout, GetWidgetCallback callback)
	{
		Object item = getItemAtIndex(index);
		WidgetView widget;

		if (item == null)
		{
			widget = null;
		}
		else if (current != null && !current.isReleased()
				&& (ExtendedObject.areEqual(mItemsOfWidgets.get(current), item) || !WidgetUtils.shouldReloadWidget(current, item, layout)))
		{
			widget = current;
		}
		else
		{
			InstructionsEngineEnvironment env = new InstructionsEngineEnvironment(mDataSource.getEnv());
			env.setWidget(this);
			env.layout = layout;
			SessionContext context = mContextNumber == null ? null : SessionContext.byNumber(mContextNumber);
			env.context = context != null ? context : mSession;
			widget = WidgetRunnableInstruction.instantiate(item, env);
			if (widget != null)
			{
				mItemsOfWidgets.put(widget, item);
			}
		}

		if (callback != null)
		{
			callback.result(widget);
		}

		return widget;
	}

	protected int getPageCount()
	{
		return size();
	}

	protected int getPageIndexFromItemIndex(int itemIndex)
	{
		return itemIndex;
	}

	/** Publishes the position under wid.<id>.item, .page and .pages, which dots widgets follow. */
	public void setItemAndPageIndex(int item, int page)
	{
		if (mWid != null)
		{
			mSession.putAll(Maps.asMap(
					"wid." + mWid + ".item", new BigDecimal(item),
					"wid." + mWid + ".page", new BigDecimal(page),
					"wid." + mWid + ".pages", new BigDecimal(getPageCount())));
		}
	}
}
