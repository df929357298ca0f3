/*
 * Small string helpers for null-aware conversion, splitting and joining, writing a string to a
 * file, building URL-safe slugs, capitalising words, cutting at a last occurrence, and removing
 * list items, images and scripts from HTML.
 */
package com.evdarix.kioskcore.utils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class Strings {
	public static String asString(Object inObject) {
		if (inObject == null)
			return null;

		if (inObject instanceof String)
			return (String) inObject;

		return String.valueOf(inObject);
	}

	/**
	 * StringTokenizer treats each character of the separator as a delimiter and drops empty
	 * tokens. For example, "a,,b" split on "," gives [a, b], and ",;" splits on either character.
	 */
	public static String[] split(String inString, String inSeparator) {
		StringTokenizer st = new StringTokenizer(inString, inSeparator);
		ArrayList<String> result = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			result.add(st.nextToken());
		}
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * The separator goes only between items, so an empty input gives "" and a single item is
	 * returned without a separator.
	 */
	public static String join(String[] inComponents, String inSeparator) {
		int len = inComponents.length;
		StringBuilder str = new StringBuilder();
		if (len != 0) str.append(inComponents[0]);
		for (int i = 1; i < len; i++) {
			str.append(inSeparator).append(inComponents[i]);
		}
		return str.toString();
	}

	public static String join(List<String> inComponents, String inSeparator) {
		int len = inComponents.size();
		StringBuilder str = new StringBuilder();
		if (len != 0) str.append(inComponents.get(0));
		for (int i = 1; i < len; i++) {
			str.append(inSeparator).append(inComponents.get(i));
		}
		return str.toString();
	}

	public static void saveStringToFile(String inFileName, String inString) throws IOException {
		// FileWriter uses the platform default charset and overwrites any existing file.
		BufferedWriter out = new BufferedWriter(new FileWriter(inFileName));
		try {
			out.write(inString);
		} finally {
			out.close();
		}
	}

	/**
	 * Accents are removed by NFD decomposition followed by dropping non-ASCII characters; then
	 * spaces become hyphens, the text is lower-cased, and the rest is URL-encoded. For example,
	 * "Café Noir" becomes "cafe-noir" and "a&b" becomes "a%26b".
	 */
	public static String slugify(String inString) {
		if (inString == null || inString.length() == 0)
			return "";

		inString = Strings.normalize(inString);

		String newString = inString.replace(" ", "-").toLowerCase();
		String result = null;
	    try {
	        result = URLEncoder.encode(newString, "UTF-8");
	    } catch (UnsupportedEncodingException e) {
	        result = null;
	    }
	    return result;
	}

	private static String normalize(String inString) {
		if (inString == null || inString.length() == 0)
			return "";
		return Normalizer.normalize(inString, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
	}
	
	/**
	 * Requires a non-empty string, since substring(0, 1) throws on "".
	 */
	public static String ucfirst(String inString) {
		return inString.substring(0, 1).toUpperCase() + inString.substring(1);
	}

	/**
	 * Runs of whitespace collapse to single spaces, and only each word's first letter changes. For
	 * example, "hello   wORLD" becomes "Hello WORLD".
	 */
	public static String ucwords(String inString) {
		String ret = "";
		for (String s : inString.split("\\s+")) {
			if (s.length() == 0)
				continue;
			ret += Strings.ucfirst(s) + " ";
		}

		return ret.trim();
	}

	/**
	 * Keeps everything before the last occurrence of the key, so ("a/b/c", "/") gives "a/b". If
	 * the key is absent, lastIndexOf returns -1 and substring throws.
	 */
	public static String removeLastComponent(String inString, String inKey) {
		return inString.substring(0, inString.lastIndexOf(inKey));
	}

	public static String cleanHTML(String string) {
		// The lookahead matches "<li" only when a space, ">" or "/" follows, so tags like "<link"
		// are untouched. Every list item is turned into an HTML comment.
		final String in = string.replaceAll("<li(?=[\\s>/])", "<!--").replaceAll("</li>", "</li-->");
		// Removes img and script blocks non-greedily and across lines, but only when the tag name
		// is followed by a space, so a bare "<script>" is kept.
		return Pattern.compile("<img .+?</img>|<script .+?</script>", Pattern.DOTALL).matcher(in).replaceAll("");
	}
}
