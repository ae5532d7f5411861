/*
 * Checked exception that Base64.decode throws, carrying the platform decoder's message.
 */
package com.draroren.corelibrary.billing;

/**
 * Thrown when a Base64 text cannot be decoded.
 */
public class Base64DecoderException extends Exception {

	/**
	 * Exceptions are Serializable, so the version number is fixed.
	 */
	private static final long serialVersionUID = 1L;

	public Base64DecoderException() {
		super();
	}

	public Base64DecoderException(String message) {
		super(message);
	}
}
