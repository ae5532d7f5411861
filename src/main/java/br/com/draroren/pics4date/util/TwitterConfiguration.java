/*
 * Supplies the fixed OAuth values that the social library's Twitter code asks for through
 * TwitterConfig.
 */
package br.com.draroren.pics4date.util;

import com.draroren.corelibrary.socialmedia.twitter.model.TwitterConfig;

/**
 * Twitter OAuth settings. The callback scheme must match TwitterActivity's intent-filter.
 */
public class TwitterConfiguration implements TwitterConfig
{

	private static final String OAUTH_SCHEME = "pics4date-oauth";

	@Override
	public String getOauthScheme()
	{
		return OAUTH_SCHEME;
	}

	@Override
	public String getOauthCallbackUrl()
	{
		return OAUTH_SCHEME + "://callback";
	}

	@Override
	public String getCosumerSecret()
	{
		return "YOUR_TWITTER_CONSUMER_SECRET";
	}

	@Override
	public String getCosumerKey()
	{
		return "YOUR_TWITTER_CONSUMER_KEY";
	}
}
