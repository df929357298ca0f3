/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as 32 lowercase hex characters.
 * If the MD5 algorithm is unavailable, it returns an empty string.
 */
package com.evdarix.foundation;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	public static String encode(String string) {
		String result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			try {
				md.update(string.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
			    md.update(string.getBytes());
            }
			byte[] messageDigest = md.digest();
			
			StringBuffer hexString = new StringBuffer();
		    for (int i=0; i<messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
		    	// Pads single-digit bytes, so 0x0A becomes "0a" rather than "a", and every one of
		    	// the 16 bytes adds exactly two characters.
		    	while (h.length() < 2)
		    		h = "0"+h;
		    	hexString.append(h);
		    }
		    result = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}
}
