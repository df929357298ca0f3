package com.evdarix.api.util.string;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;

/**
 * Helpers for reading and writing text from streams, files and URLs, and for building URL slugs.
 */
public class StringUtil {
	private static final String TAG = "MLKC";
	
	/**
	 * To convert the InputStream to String we use the
	 * BufferedReader.readLine() method. We iterate until the BufferedReader
	 * return null which means there's no more data to read. Each line will
	 * appended to a StringBuilder and returned as String.
	 */
	public static String convertStreamToString(InputStream is) {
	 
	        // Stays null when the stream is null or reading fails. Every line gets a trailing
	        // "\n", so "a\r\nb" becomes "a\nb\n".
	        String json = null;
	        if (is != null) {
		        try {
		            StringBuilder sb = new StringBuilder();
		            String line = null;
		            try {
		                BufferedReader reader = new BufferedReader(
		                        new InputStreamReader(is, "UTF-8"));
		                while ((line = reader.readLine()) != null) {
		                    sb.append(line).append("\n");
		                }
		            } finally {
		                // Closes the stream even when reading fails, so callers must not reuse it.
		                is.close();
		            } 
		            json = sb.toString();
		        } catch (Exception e) {
		            Log.e(TAG, e.toString());
		        } 
		    }
		    return json;
		}
	
	
	public static void saveStringToFile(String path, String string) throws IOException {
		BufferedWriter out = new BufferedWriter(new FileWriter(path));
		try {
			out.write(string);
		} finally {
			out.close();
		}
    }
	
	public static String getStringFromFile(String path) throws IOException {
		// A read error gives null, but a file that cannot be opened still throws.
		return convertStreamToString(new FileInputStream(path));
	}
	
	/**
	 * Build Slug from string
	 * @param text
	 * @return string
	 */
	public static String slugify(String text) {
        // Example: "Été 2" is stripped to "Ete 2", then becomes "ete-2". URLEncoder escapes what
        // is left, e.g. "&" becomes "%26". UTF-8 is always supported, so the catch is not reached.
        String utf8 = null;
        if (text == null || text.length() == 0) {
            utf8 = "";
        } else {
            String slug = normalize(text).replace(" ", "-").toLowerCase();
            try {
                utf8 = URLEncoder.encode(slug, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        return utf8;
    }
	
	/**
	 * Strip accents and all other non-ASCII characters
	 * @param text
	 * @return text
	 */
	private static String normalize(String text) {
     if (text == null || text.length() == 0) {
         return "";
     } else {
         // NFD splits "é" into "e" plus a combining mark, so removing non-ASCII keeps the base
         // letter.
         text = Normalizer.normalize(text, Normalizer.Form.NFD);
     	 text = text.replaceAll("[^\\p{ASCII}]", "");
     }
     return text;
 	}
	
	/**
	 * Upper case the first character of the string cf. ucfirst in PHP
	 * @param string
	 * @return string
	 */
	public static String ucfirst(String string) {
		// A null string throws NullPointerException.
		if (string.length() == 0)
			return string;
		return string.substring(0, 1).toUpperCase()+string.substring(1);
	}
	
	/**
	 * Uppercase the first character of each word cf. ucwords in PHP
	 * @param string
	 * @return string
	 */
	public static String ucwords(String string) {
		String result = "";
		// Whitespace runs collapse to one space. "  a  b" splits into "", "a", "b", and trim
		// removes the leading space.
		for(String word : string.split("\\s+"))
			result += ucfirst(word)+" ";
		return result.trim();
	}
	
	/**
	 * convert url into String by constructing associated URL object and Reading
	 * from InputStream.
	 * 
	 * @param urlString
	 * @return the content without line breaks, or null on error
	 */
	public static String getStringFromURL(String urlString) {
		URL url;
		String json = "";

		try {
			url = new URL(urlString);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(
					url.openStream()));

			String inputLine;

			try {
			while ((inputLine = in.readLine()) != null) {
				// Lines are joined with no separator and decoded with the platform default
				// charset.
				json += inputLine;
			}
			} finally {
				in.close();
			}
			
		} catch (MalformedURLException e1) {
			return null;
		} catch (IOException e) {
			return null;
		}
		return json;
	}

}
