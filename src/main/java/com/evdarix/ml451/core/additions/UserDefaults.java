/*
 * Persists values as JSON text in SharedPreferences: save and load use the "ml451internal" file,
 * and saveGlobal and loadGlobal use the "mlglobal" file with identical encoding. A value is
 * wrapped by Lists.asList, encoded, and stored without the first and last characters of the
 * encoding. Loading puts brackets back around the stored text, decodes it and returns the first
 * element.
 */
package com.evdarix.ml451.core.additions;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import net.arnx.jsonic.JSON;

public class UserDefaults {
	
	@SuppressWarnings("deprecation")
	public static void save(Context context, String key, Object object) {
		SharedPreferences settings = context.getSharedPreferences("ml451internal", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// A null value removes the key, so a later load returns null.
		if (object != null) {
			String json = JSON.encode(Lists.asList(object));
			editor.putString(key, json.substring(1, json.length() - 1));
		}
		else {
			editor.remove(key);
		}
		// commit writes synchronously, so a following load sees the value.
		editor.commit();
	}
	
	@SuppressWarnings({ "deprecation", "unchecked" })
	public static Object load(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences("ml451internal", Context.MODE_PRIVATE);
		String json = settings.getString(key, null);
		if (json != null) {
			// Restoring the brackets stripped on save makes the stored text a JSON array again.
			List<Object> list = JSON.decode("[" + json + "]");
			return list.get(0);
		}
		else return null;
	}
	
	@SuppressWarnings("deprecation")
	public static void saveGlobal(Context context, String key, Object object) {
		SharedPreferences settings = context.getSharedPreferences("mlglobal", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (object != null) {
			String json = JSON.encode(Lists.asList(object));
			editor.putString(key, json.substring(1, json.length() - 1));
		}
		else {
			editor.remove(key);
		}
		editor.commit();
	}
	
	@SuppressWarnings({ "deprecation", "unchecked" })
	public static Object loadGlobal(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences("mlglobal", Context.MODE_PRIVATE);
		// A missing key yields null without decoding.
		String json = settings.getString(key, null);
		if (json != null) {
			List<Object> list = JSON.decode("[" + json + "]");
			return list.get(0);
		}
		else return null;
	}

}
