package br.com.draroren.pics4date.util;

/**
 * GCM config settings file.
 */
public final class GCMConfig 
{
	/**
	 * Compile-time constant, so classes using it inline the value and must be recompiled after a
	 * change.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
}
