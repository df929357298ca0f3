package com.evdarix.ml451.core.additions;

import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image facts read without decoding the pixels.
 */
public class Images {

	/** The size of the image at url, or null when it can't be read. */
	public static Rect getImageSize(String url) {
		InputStream stream = null;
		try {
			stream = Files.getStreamFromURL(url);
			if (stream == null) return null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(stream, null, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) return null;
			return new Rect(0, 0, options.outWidth, options.outHeight);
		} catch (Exception e) {
			return null;
		} finally {
			if (stream != null) {
				try { stream.close(); } catch (IOException e) { }
			}
		}
	}
}
