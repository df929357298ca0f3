/*
 * Static text helpers for splitting and joining, reading and writing whole files, fetching a URL,
 * building slugs, capitalizing, and trimming HTML. convertStreamToString is the shared reader:
 * getStringFromFile opens the stream around it and closes it afterwards. slugify strips accents
 * through normalize before it encodes.
 */
package com.evdarix.ml451.core.additions;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class Strings {

	public static String asString(Object input) {
		if (input == null) return null;
		return (input instanceof String ? (String) input : String.valueOf(input));
	}
	
	/**
	 * Each character of separator is its own delimiter, and empty tokens are dropped:
	 * split("a,,b", ",") gives {"a", "b"}, and split("a b,c", " ,") gives {"a", "b", "c"}.
	 */
	public static String[] split(String input, String separator) {
		StringTokenizer st = new StringTokenizer(input, separator);
		
		ArrayList<String> result = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			result.add(st.nextToken());
		}

		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * The separator goes only between elements: {"a", "b", "c"} with "-" gives "a-b-c", and an
	 * empty array gives "".
	 */
	public static String join(String[] input, String aSeparator) {
	    int len = input.length;
	    StringBuilder builder = new StringBuilder();    
	    if (len != 0) builder.append(input[0]);
	    for (int i = 1; i < len; i++) {
	    	builder.append(aSeparator);
	    	builder.append(input[i]);
	    }
	    return builder.toString();
	}
	
	public static String join(List<String> input, String aSeparator) {
	    int len = input.size();
	    StringBuilder builder = new StringBuilder();
	    if (len != 0) builder.append(input.get(0));
	    for (int i = 1; i < len; i++) {
	    	builder.append(aSeparator);
	    	builder.append(input.get(i));
	    }
	    return builder.toString();
	}

	/**
	 * Returns null for a null stream or when reading fails, and a failure is logged. The stream is
	 * left open for the caller to close.
	 */
	public static String convertStreamToString(final InputStream inputStream) {
		String result = null;
		try {
			result = (inputStream == null ? null : IOUtils.toString(inputStream));
		} catch (IOException e) {
			Log.w("451", e.getMessage());
		}
		return result;
	}
	
	/**
	 * FileWriter replaces any existing content. Closing in finally flushes the buffer and releases
	 * the file even when write throws.
	 */
	public static void saveStringToFile(String filename, String string) throws IOException {
		BufferedWriter buf = new BufferedWriter(new FileWriter(filename));
		try {
			buf.write(string);
		} finally {
			buf.close();
		}
	}
	
	/**
	 * A missing file is logged and yields null rather than an exception. A read failure also
	 * yields null through convertStreamToString.
	 */
	public static String getStringFromFile(String filename) throws IOException {
		String content;
		
		try {
			FileInputStream in = new FileInputStream(filename);
			try {
				content = convertStreamToString(in);
			} finally {
				IOUtils.closeQuietly(in);
			}
		} catch (FileNotFoundException e) {
			Log.w("451", "File " + filename + " doesn't exist.");
			return null;
		}

		return content;
	}
	
	/**
	 * Example: "Déjà Vu!" normalizes to "Deja Vu!", becomes "deja-vu!", and URL-encoding turns it
	 * into "deja-vu%21". Only spaces become hyphens; other punctuation is percent-encoded.
	 */
	public static String slugify(String input) {
		if (input == null || input.length() == 0) return "";

		input = normalize(input);
		
		String slugify = input.replace(" ", "-");
		slugify = slugify.toLowerCase();

		try {
			return URLEncoder.encode(slugify, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	private static String normalize(String input) {
	    if (input == null || input.length() == 0) return "";
	    
	    // NFD splits an accented letter into its base letter plus a combining mark, so dropping
	    // non-ASCII characters keeps "e" from "é". Characters with no ASCII base vanish entirely.
	    String result = Normalizer.normalize(input, Normalizer.Form.NFD);
	    return result.replaceAll("[^\\p{ASCII}]", "");
	}
	
	/**
	 * str must hold at least one character, since substring(0, 1) throws on an empty string.
	 */
	public static String ucfirst(String str) {
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}
	
	/**
	 * Runs of whitespace collapse to a single space in the result.
	 */
	public static String ucwords(String str) {
		String res = "";
		// A leading space makes split return an empty first token, which the length check skips: "
		// hello world" gives "Hello World".
		for(String token : str.split("\\s+")) {
			if (token.length() == 0) continue;
			res += ucfirst(token) + " ";
		}
		return res.trim();
	}
	
	/**
	 * sep must occur in str, because with no match lastIndexOf returns -1 and substring throws.
	 * For example, "a/b/c" with "/" gives "a/b".
	 */
	public static String removeLastComponent(String str, String sep) {
		int lastIndex = str.lastIndexOf(sep);
		return str.substring(0, lastIndex);
	}
	
	public static String cleanHTML(String str) {
		String result = str;
		// Turning each list item's opening tag into "<!--" and its closing tag into "</li-->"
		// hides every item inside an HTML comment. The lookahead keeps tags such as "<link" from
		// matching.
		result = result.replaceAll("<li(?=[\\s>/])", "<!--");
		result = result.replaceAll("</li>", "</li-->");
		// Only img and script elements with a space after the tag name and an explicit closing tag
		// are removed. DOTALL lets a match span line breaks.
		Pattern p = Pattern.compile("<img .+?</img>|<script .+?</script>", Pattern.DOTALL);
		Matcher m = p.matcher(result);
		return m.replaceAll("");
	}
	
	public static String getStringFromURL(String url) {
		InputStream is = com.evdarix.ml451.core.additions.Files.getStreamFromURL(url);
		if (is == null) return null;
		String string;
		// A failure to read or to close the stream yields null.
		try {
			string = IOUtils.toString(is);
		} catch (IOException e) {
			e.printStackTrace();
			IOUtils.closeQuietly(is);
			return null;
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			string = null;
		}
		return string;
	}
	
}
