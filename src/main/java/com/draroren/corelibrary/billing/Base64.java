/*
 * Wraps android.util.Base64 so that callers get one-line output and a checked exception for bad
 * input.
 */
package com.draroren.corelibrary.billing;

/**
 * Standard Base64 (with padding) over android.util.Base64.
 */
public class Base64 {

	/**
	 * @return the encoded text, without line breaks.
	 */
	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Whitespace in the source is ignored.
	 */
	public static byte[] decode(byte[] source) throws Base64DecoderException {
		try {
			// The platform decoder throws IllegalArgumentException on bad input, which is turned
			// into the checked exception.
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
