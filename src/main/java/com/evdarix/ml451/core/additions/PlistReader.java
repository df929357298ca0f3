package com.evdarix.ml451.core.additions;

import java.io.InputStream;
import java.util.Map;

import xmlwise.Plist;

/**
 * Reads a property list at a URL (file, asset or remote) into maps and lists; parsing is
 * xmlwise's.
 */
public class PlistReader {

	/** The plist's top dictionary, or null when it can't be read or parsed. */
	public static Map<String, Object> fromUrl(String url) {
		try {
			InputStream stream = Files.getStreamFromURL(url);
			if (stream == null) return null;
			String xml = Strings.convertStreamToString(stream);
			return Plist.fromXml(xml);
		} catch (Exception e) {
			return null;
		}
	}
}
