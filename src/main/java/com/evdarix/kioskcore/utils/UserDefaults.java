/*
 * Persists values as JSON text in two SharedPreferences files, "mlkcinternal" through save/load
 * and "mlglobal" through saveGlobal/loadGlobal. Each save passes the value through Lists.asList,
 * encodes it, and drops the first and last characters of the JSON. Each load adds brackets back
 * and returns the first decoded element.
 */
package com.evdarix.kioskcore.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import net.arnx.jsonic.JSON;

import com.evdarix.ml451.core.additions.Lists;

public class UserDefaults {
	/**
	 * A null value removes the key, and commit writes to disk before returning.
	 */
	public static void save(Context context, String key, Object value) {
		SharedPreferences settings = context.getSharedPreferences("mlkcinternal", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if (value != null) {
			value = Lists.asList(value);
			String json = JSON.encode(value);
			// Cutting the first and last characters relies on the encoded text being a bracketed
			// JSON array.
			editor.putString(key, json.substring(1, json.length() - 1));
		} else
			editor.remove(key);

		editor.commit();
	}

	/**
	 * An absent key returns null without decoding.
	 */
	public static Object load(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences("mlkcinternal", Context.MODE_PRIVATE);
		String value = settings.getString(key, null);

		if (value != null) {
			value = "[" + value + "]";
			return ((List) JSON.decode(value)).get(0);
		}

		return null;
	}

	/**
	 * Same encoding as save but in the separate "mlglobal" file, so the same key can hold
	 * different values in the two files.
	 */
	public static void saveGlobal(Context context, String key, Object value) {
		SharedPreferences settings = context.getSharedPreferences("mlglobal", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if (value != null) {
			value = Lists.asList(value);
			String json = JSON.encode(value);
			editor.putString(key, json.substring(1, json.length() - 1));
		} else
			editor.remove(key);

		editor.commit();
	}

	/**
	 * Decodes only what saveGlobal wrote; values stored with save are not visible here.
	 */
	public static Object loadGlobal(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences("mlglobal", Context.MODE_PRIVATE);
		String value = settings.getString(key, null);

		if (value != null) {
			value = "[" + value + "]";
			return ((List) JSON.decode(value)).get(0);
		}

		return null;
	}
}
