/*
 * Static helpers for random ids, directory creation and recursive deletion, reading a stream into
 * a string, and deriving a device identifier from a Google account or from phone identifiers. They
 * also provide a small key-value store in the "mlkioskcore" SharedPreferences file that holds each
 * value as JSON text.
 */
package com.evdarix.kioskcore.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.UUID;

import net.arnx.jsonic.JSON;

import com.evdarix.foundation.MD5;
import com.evdarix.ml451.core.additions.Lists;

public class KioskCoreUtils {
	public static String randomUUID() {
		return UUID.randomUUID().toString();
	}

	public static boolean shouldUseAmazonMarket() {
		return false;
	}

	/**
	 * If the path holds a regular file, it is deleted before the directory is created. The return
	 * value reports whether a directory exists afterwards, so it is true both when one was already
	 * there and when creation succeeded.
	 */
	public static boolean createDirectoryAtPath(String inPath) {
		File file = new File(inPath);
		if (!file.isDirectory()) {
			// Remove whatever occupies the path before creating the directory
			KioskCoreUtils.deleteRecursive(file);
			file.mkdirs();
		}
		return file.isDirectory();
	}

	public static String getDeviceId(Context context) {
		String deviceId;
		Account account = KioskCoreUtils.getGoogleAccount(context);

		if (account != null && account.name != null) {
			// An account name containing "@" yields an MD5 hash of a fixed prefix plus that name.
			// Otherwise, and when there is no account, the id is a UUID built from the hashes of
			// ANDROID_ID, the device id and the SIM serial.
			if (account.name.contains("@"))
				deviceId = MD5.encode("/ fj!nfhjhd%$_" + account.name);
			else {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// Concatenating with "" turns a null result into the text "null", so missing
				// identifiers still hash to a fixed value instead of throwing.
				String tmDevice = "" + tm.getDeviceId();
				String tmSerial = "" + tm.getSimSerialNumber();
				String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				// The ANDROID_ID hash fills the high 64 bits. The low 64 bits combine the device
				// id hash shifted into the top half with the serial hash.
				UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
				deviceId = deviceUuid.toString();
			}
		} else {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String tmDevice = "" + tm.getDeviceId();
			String tmSerial = "" + tm.getSimSerialNumber();
			String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
			deviceId = deviceUuid.toString();
		}

		return deviceId;
	}

	/**
	 * Returns the first account of type "com.google", or null when there is none or when any
	 * Throwable is raised while querying AccountManager.
	 */
	public static Account getGoogleAccount(Context context) {
		Account account = null;

		try {
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");

			if (accounts.length > 0)
				account = accounts[0];
		} catch (Throwable e) {

		}

		return account;
	}

	/**
	 * Children are deleted first because a directory must be empty before delete can remove it.
	 */
	public static void deleteRecursive(File inFileOrDirectory) {
		if (inFileOrDirectory.isDirectory())
			for (File child : inFileOrDirectory.listFiles())
				KioskCoreUtils.deleteRecursive(child);

		inFileOrDirectory.delete();
	}

	/**
	 * Decodes the stream as UTF-8 and appends "\n" after every line, so the result ends with a
	 * newline and CRLF endings become LF. A null stream or any exception yields null, and a
	 * non-null stream is always closed.
	 */
	public static String convertStreamToString(InputStream is) {
		try {
			if (is != null) {
				StringBuilder sb = new StringBuilder();
				String line;

				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					while ((line = reader.readLine()) != null) {
						sb.append(line).append("\n");
					}
				} finally {
					is.close();
				}
				return sb.toString();
			} else {
				return null;
			}
		} catch (Exception inException) {
			return null;
		}
	}

	/**
	 * The value passes through Lists.asList and is encoded as JSON, and the stored string is that
	 * JSON text minus its first and last characters. For a one-element list such as [5], the
	 * stored string is "5". A null value removes the key, and commit writes synchronously.
	 */
	public static void save(Context context, String key, Object value) {
		SharedPreferences settings = context.getSharedPreferences("mlkioskcore", Context.MODE_PRIVATE);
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
	 * Re-adds the brackets that save stripped and decodes the result, returning the first element.
	 * An absent key returns null.
	 */
	public static Object load(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences("mlkioskcore", Context.MODE_PRIVATE);
		String value = settings.getString(key, null);

		if (value != null) {
			value = "[" + value + "]";
			return ((List) JSON.decode(value)).get(0);
		}

		return null;
	}
}
