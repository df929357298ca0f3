/*
 * Both decoders close the stream whatever happens and return null for a null stream.
 */
package com.evdarix.ml451.core.additions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes bitmaps from streams, optionally subsampled to about a given size.
 */
public class Bitmaps {

	public static Bitmap asBitmap(InputStream stream) {
		if (stream == null) return null;
		try {
			return BitmapFactory.decodeStream(stream);
		} finally {
			try { stream.close(); } catch (IOException e) { }
		}
	}

	/** Decodes with the largest power-of-two subsampling that keeps the image at least w x h. */
	public static Bitmap asBitmap(InputStream stream, int width, int height) {
		if (stream == null) return null;
		try {
			// The stream is read fully into memory because it is decoded twice, once for bounds
			// and once for pixels.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = stream.read(buffer)) > 0) out.write(buffer, 0, n);
			byte[] data = out.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			// A 4000 x 3000 image for 1000 x 700 gets sample 4 (1000 x 750); 8 would fall below. A
			// zero or negative size keeps sample 1.
			while (width > 0 && height > 0 && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			// A read error yields null.
			return null;
		} finally {
			try { stream.close(); } catch (IOException e) { }
		}
	}
}
