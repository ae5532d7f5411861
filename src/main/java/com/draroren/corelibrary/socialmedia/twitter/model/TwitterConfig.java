/*
 * Supplies the four OAuth values that TwitterIntentBuilder copies into its fields.
 */
package com.draroren.corelibrary.socialmedia.twitter.model;

public interface TwitterConfig {
	public String getOauthScheme();

	public String getOauthCallbackUrl();

	public String getCosumerSecret();

	public String getCosumerKey();
}
