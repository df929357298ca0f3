/*
 * Collects the src values of img tags in an HTML string, in document order. Lists are kept in the
 * "imgurl" cache, so the same HTML is scanned only once.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.additions.Cache;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImgurlsDynamicFunction extends DynamicFunction
{
	/**
	 * At least one character must come between "<img" and "src=". The capture runs lazily to the
	 * next quote of either kind, so in <img alt="x" src="a.png"> it yields a.png.
	 */
	private static final Pattern sRegex = Pattern.compile("<img(?:[^>]+)src=(?:'|\")(.*?)(?:'|\")");

	private Cache mCache = Cache.forName("imgurl");

	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables)
	{
		List<String> urls;
		// A missing or non-String argument gives a new empty list, which is not cached.
		if (arguments.size() == 0 || !(arguments.get(0) instanceof String))
		{
			urls = new ArrayList<>();
		}
		else
		{
			String html = (String)arguments.get(0);
			// The cache key is the whole document, so only identical documents share a list.
			if (mCache.get(html) != null)
			{
				// The cached list object itself is returned, so every caller with the same HTML
				// gets that one instance.
				urls = (List<String>)mCache.get(html);
			}
			else
			{
				urls = new ArrayList<>();
				Matcher match = sRegex.matcher(html);
				while (match.find())
				{
                    String val = match.group(1);
                    urls.add(val);
				}
				mCache.put(html, urls);
			}
		}
		return urls;
	}
}
