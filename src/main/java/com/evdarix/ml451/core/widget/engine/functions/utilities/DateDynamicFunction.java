/*
 * Turns a date into text with java.text.DateFormat in the default locale. The date comes from the
 * first argument, either a string read by Dates.asDate or a number of epoch milliseconds. The
 * second argument names the date style, and an optional third adds the time. Each result is also
 * written to the "date" cache.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.additions.Cache;
import com.evdarix.ml451.core.additions.Dates;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DateDynamicFunction extends DynamicFunction
{
	/**
	 * Entries are keyed by the argument list's string form, for example "[0, short]".
	 */
	private Cache mCache = Cache.forName("date");

	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables)
	{
		Object result = null;
		Date date = null;
		int len = arguments.size();
		// No arguments, or a null first argument, gives an empty string rather than null.
		if (len < 1 || arguments.get(0) == null)
		{
			result = "";
			mCache.put("" + arguments, result);
		}
		else
		{
			Object roughDate = arguments.get(0);
			date = null;
			if (roughDate != null)
			{
				if (roughDate instanceof String)
				{
					date = Dates.asDate((String)roughDate);
				}
				else if (roughDate instanceof Number)
				{
					// Numbers are read as milliseconds since the epoch, so 0 is the epoch's start;
					// fractions are truncated by longValue.
					date = new Date(((Number)roughDate).longValue());
				}
				else
				{
					result = "";
					mCache.put("" + arguments, result);
					return result;
				}
			}
			String dateStyle;
			if (len >= 2)
			{
				dateStyle = (String)arguments.get(1);
			}
			else
			{
				dateStyle = "medium";
			}
			// An unknown style name keeps MEDIUM, which is also the style used when no second
			// argument is given.
			int formatterStyle = DateFormat.MEDIUM;
			if (dateStyle.equals("short"))
			{
				formatterStyle = DateFormat.SHORT;
			}
			else if (dateStyle.equals("medium"))
			{
				formatterStyle = DateFormat.MEDIUM;
			}
			else if (dateStyle.equals("long"))
			{
				formatterStyle = DateFormat.LONG;
			}
			else if (dateStyle.equals("full"))
			{
				formatterStyle = DateFormat.FULL;
			}
			DateFormat formatter = DateFormat.getDateInstance(formatterStyle);
			// A third argument adds the time, in the style it names with the same mapping. An
			// unknown name gives the time the date's style.
			if (len >= 3)
			{
				int dateFormatterStyle = formatterStyle;
				String timeStyle = (String)arguments.get(2);
				if (timeStyle.equals("short"))
				{
					formatterStyle = DateFormat.SHORT;
				}
				else if (timeStyle.equals("medium"))
				{
					formatterStyle = DateFormat.MEDIUM;
				}
				else if (timeStyle.equals("long"))
				{
					formatterStyle = DateFormat.LONG;
				}
				else if (timeStyle.equals("full"))
				{
					formatterStyle = DateFormat.FULL;
				}
				// The date keeps the style from the second argument, and formatterStyle now holds
				// the time style.
				formatter = DateFormat.getDateTimeInstance(dateFormatterStyle, formatterStyle);
			}
			if (len >= 4 && arguments.get(3) != null && arguments.get(3) instanceof Map)
			{
				Map<String, Object> options = (Map<String, Object>)arguments.get(3);
				if (options.get("relative") != null && options.get("relative") instanceof Number && options.get("relative") instanceof Boolean && (Boolean)options.get("relative") == true)
				{
				}
			}
			try
			{
				result = formatter.format(date);
				mCache.put("" + arguments, result);
			}
			catch (final Throwable exception)
			{
				// If formatting throws, the first argument comes back as it was, and nothing is
				// cached.
				result = arguments.get(0);
			}
		}
		return result;
	}
}
