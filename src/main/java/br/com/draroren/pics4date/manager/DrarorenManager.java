/*
 * Wraps each call the app makes to its remote service. Every public method fills a path template
 * with the caller's ids and may URL-encode form parameters. It then sends a GET, POST, PUT or
 * DELETE through WebServiceUtil and maps the HTTP status code to a Status constant. The caller's
 * StringBuilder is handed straight to WebServiceUtil, so the response body travels through that
 * argument while the return value only carries the outcome. The single instance holds no state
 * besides constants, so methods can be called in any order, and checked failures never escape: URI
 * and encoding problems leave SERVER_ERROR, other I/O problems give CONNECTION_ERROR.
 */
package br.com.draroren.pics4date.manager;

import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import br.com.draroren.pics4date.model.Picture;
import br.com.draroren.pics4date.model.Status;
import br.com.draroren.pics4date.model.User;
import br.com.draroren.pics4date.util.ImageUtil;

import com.draroren.corelibrary.billing.Base64;
import com.draroren.corelibrary.util.DateUtil;
import com.draroren.corelibrary.util.VLog;
import com.draroren.corelibrary.util.WebServiceUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * The private constructor and getInstance make this the only way to obtain an instance, and that
 * instance carries no fields of its own.
 */
public final class DrarorenManager 
{
	private static final String 	TAG								= "DrarorenManager";
	private static final String		SERVER							= "";
	/**
	 * Host, scheme and port are read from system properties once, when the class loads; setting
	 * the properties later does not change where requests go.
	 */
	private static final String		DRAROREN_SERVER 				= System.getProperty("pics4date.server.host", "api.dating-service.example");
	private static final String		DRAROREN_SCHEME					= System.getProperty("pics4date.server.scheme", "https");
	private static final int		DRAROREN_PORT					= Integer.getInteger("pics4date.server.port", 443);
	/**
	 * Fixed segment used by the chat send and listening paths; sendMessage puts it where the other
	 * templates take a user id.
	 */
	private static final String		CHANNEL							= "3pics";
	/**
	 * Templates are filled with String.format, so each %s consumes one argument in order; this one
	 * path serves create (POST), read (GET), update (PUT) and delete (DELETE).
	 */
	private static final String		USER_ACCOUNT					= "/v1/user/account/%s";
	private static final String 	USER_POSITION 					= "/v1/user/position/%s";
	private static final String 	GET_GALLERY 					= "/v1/gallery/next/%s";
	private static final String 	GET_GALLERY_LOCATION 			= "/v1/gallery/next/%s/%s/%s";
	private static final String 	POST_ANSWER 					= "/v1/gallery/answer/%s";
	private static final String 	GET_MATCH_LIST					= "/v1/user/matchlist/%s";
	private static final String 	LISTENING						= "/v1/listening/%s/%s";
	private static final String 	LISTENING_LAST					= "/v1/listening/%s/%s/%s";
	private static final String 	CHAT_SEND						= "/v1/chat/send/%s";
	private static final String 	CHNG_BLCK_FLAG					= "/v1/user/block/%s";
	private static final String 	GET_TOS							= "/v1/tos/latest/%s";
	private static final String 	GALLERY_REPORT					= "/v1/gallery/report/%s";
	public static final String 		REGISTER_DEVICE_TOKEN			= "/v1/user/devicetoken/%s";
	private static final String 	GET_ADS							= "/v1/ads/next/%s";
			
	private static DrarorenManager INSTANCE = null;
	
	/**
	 * Synchronized so that two threads calling for the first time cannot each build an instance
	 * and hand out different ones.
	 */
	public static synchronized DrarorenManager getInstance()
	{
		if ( null == INSTANCE )
		{
			INSTANCE = new DrarorenManager();
		}
		
		return INSTANCE;
	}
	
	private DrarorenManager()
	{ 
	}
		
	//
	// API REQUESTS
	//
	
	public int createUserAccount(final String	p_ws_user_id, 
								 final User		p_user,
								 StringBuilder	p_server_response,
								 final String	p_tos_id)
	{ 
		// Starts as SERVER_ERROR and changes only on a recognized status code or an I/O failure,
		// so an unexpected code such as 400 or 500 is reported as SERVER_ERROR.
		int status = Status.SERVER_ERROR;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Picture pic = null;
		
		try
		{
			params.add(new BasicNameValuePair("name", p_user.getName()));
			params.add(new BasicNameValuePair("birthdate", DateUtil.convertDateToString(p_user.getBirthDate(), "yyyy-MM-dd")));
			params.add(new BasicNameValuePair("iam", p_user.getSex().toString()));
			params.add(new BasicNameValuePair("lookingfor", p_user.getInterest().toString()));
			
			// Each of the three pictures is loaded from its local file, recompressed as JPEG at
			// quality 30, stored back on the user's Picture with setData and only then
			// Base64-encoded, so the caller's User objects are modified by this call.
			pic = p_user.getPicture(Picture.Type.FACE);
			pic.setData(
				ImageUtil.compress(
					ImageUtil.loadBitmap(pic.getLocalFilePath()), Bitmap.CompressFormat.JPEG, 30
				)
			);
			
			params.add(new BasicNameValuePair("face", ImageUtil.getAsBase64(pic.getData())));

			pic = p_user.getPicture(Picture.Type.BUST);
			pic.setData(
				ImageUtil.compress(
					ImageUtil.loadBitmap(pic.getLocalFilePath()), Bitmap.CompressFormat.JPEG, 30
				)
			);
			
			params.add(new BasicNameValuePair("bust", ImageUtil.getAsBase64(pic.getData())));
			
			pic = p_user.getPicture(Picture.Type.BODY);
			pic.setData(
				ImageUtil.compress(
					ImageUtil.loadBitmap(pic.getLocalFilePath()), Bitmap.CompressFormat.JPEG, 30
				)
			);
			
			params.add(new BasicNameValuePair("body", ImageUtil.getAsBase64(pic.getData())));
			// device_system and id_tos are always sent, after the three picture fields.
			params.add(new BasicNameValuePair("device_system","android"));
			params.add(new BasicNameValuePair("id_tos",p_tos_id));

			URI uri = URIUtils.createURI(
						DRAROREN_SCHEME, 
						DRAROREN_SERVER,
						DRAROREN_PORT,
						String.format(USER_ACCOUNT, new Object[] { 
							p_ws_user_id 
						}), null, null
			);
									
			// The request goes out only after all three pictures were built; any exception while
			// loading them skips the request entirely.
			int response = 
				WebServiceUtil.requestMethodPost(
					uri, 
					new UrlEncodedFormEntity(params, "UTF-8"), 
					p_server_response
			);
												
			VLog.d(TAG, "Result Code: " + response);
			
			// 204 maps to NO_CONTENT and 200 or 201 to SUCCESS; every other code keeps the initial
			// SERVER_ERROR.
			switch ( response ) 
			{
				case 204: 
					status = Status.NO_CONTENT; 
					break;
					
				case 200:
				case 201:
					status = Status.SUCCESS;
					break;
			}
		}
		catch (FileNotFoundException e) 
		{
			// FileNotFoundException is a subclass of IOException, so it has to be caught before
			// the general IOException handler; caught here, it leaves the status at SERVER_ERROR
			// rather than CONNECTION_ERROR.
			Log.e(TAG, "DBG - Could not load user photos.", e);
		}
		catch (UnsupportedEncodingException e) 
		{
			// UnsupportedEncodingException is also an IOException, so this handler likewise keeps
			// SERVER_ERROR instead of CONNECTION_ERROR.
			Log.e(TAG, "DBG - Exception at createUserAccount.", e);
		}
		catch (ClientProtocolException e) 
		{
			// ClientProtocolException extends IOException and must precede it; both end as
			// CONNECTION_ERROR.
			status = Status.CONNECTION_ERROR;
		}
		catch (IOException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		catch (URISyntaxException e) 
		{
			Log.e(TAG, "DBG - Exception at createUserAccount.", e);
		}
		finally
		{
			params.clear();
		}
		
		return status;
	}
	
	/**
	 * Sends only the profile fields whose values differ between the old and the new user; for
	 * example, if only the name changed, the body holds name, device_system and id_tos. Pictures
	 * are compared with equals, and a changed picture's current data is Base64-encoded as it
	 * stands, without the reload and recompression that createUserAccount performs.
	 */
	public int updateUserAccount(final String	p_ws_user_id, 
								 final User		p_user_old, 
								 final User 	p_user_new,
								 StringBuilder	p_server_response,
								 final String	p_tos_id)
	{ 
		int status = Status.SERVER_ERROR;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		try
		{
			if ( !p_user_old.getName().equals(p_user_new.getName()) )
			{
				params.add(new BasicNameValuePair("name", p_user_new.getName()));
			}
			
			if ( !p_user_old.getBirthDate().equals(p_user_new.getBirthDate()) )
			{
				params.add(new BasicNameValuePair("birthdate", DateUtil.convertDateToString(p_user_new.getBirthDate(), "yyyy-MM-dd")));
			}
			
			if ( !p_user_old.getInterest().equals(p_user_new.getInterest()) )
			{
				params.add(new BasicNameValuePair("lookingfor", p_user_new.getInterest().toString()));
			}
			
			// Both users must hold a Picture for every type, since getPicture's result is
			// dereferenced directly on the old user.
			if ( !p_user_old.getPicture(Picture.Type.FACE).equals(p_user_new.getPicture(Picture.Type.FACE)) )
			{
				params.add(new BasicNameValuePair("face", ImageUtil.getAsBase64(p_user_new.getPicture(Picture.Type.FACE).getData())));
			}
			
			if ( !p_user_old.getPicture(Picture.Type.BUST).equals(p_user_new.getPicture(Picture.Type.BUST)) )
			{
				params.add(new BasicNameValuePair("bust", ImageUtil.getAsBase64(p_user_new.getPicture(Picture.Type.BUST).getData())));
			}
			
			if ( !p_user_old.getPicture(Picture.Type.BODY).equals(p_user_new.getPicture(Picture.Type.BODY)) )
			{
				params.add(new BasicNameValuePair("body", ImageUtil.getAsBase64(p_user_new.getPicture(Picture.Type.BODY).getData())));
			}

			// These two fields are added unconditionally, so the PUT body is never empty even when
			// nothing else changed.
			params.add(new BasicNameValuePair("device_system","android"));
			params.add(new BasicNameValuePair("id_tos",p_tos_id));

			// The path id here comes from p_user_old.getId().
			URI uri = URIUtils.createURI(DRAROREN_SCHEME, DRAROREN_SERVER,
					DRAROREN_PORT,
					String.format(USER_ACCOUNT,
							new Object[] { p_user_old.getId() }),
					null, null);

			int response = 
				WebServiceUtil.requestMethodPut(
					uri, 
					new UrlEncodedFormEntity(params, "UTF-8"), 
					p_server_response
			);
												
			VLog.d(TAG, "Result Code: " + response);
			
			// Same status mapping as createUserAccount: 204 gives NO_CONTENT, 200 or 201 gives
			// SUCCESS, anything else stays SERVER_ERROR.
			switch ( response ) 
			{
				case 204: 
					status = Status.NO_CONTENT; 
					break;
					
				case 200:
				case 201:
					status = Status.SUCCESS;
					break;
			}
		}
		catch (FileNotFoundException e) 
		{
			Log.e(TAG, "DBG - Could not load user photos.", e);
		}
		catch (UnsupportedEncodingException e) 
		{
			Log.e(TAG, "DBG - Exception at createUserAccount.", e);
		}
		catch (ClientProtocolException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		catch (IOException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		catch (URISyntaxException e) 
		{
			Log.e(TAG, "DBG - Exception at createUserAccount.", e);
		}
		finally
		{
			params.clear();
		}
		
		return status;
	}
	
	public int getUserAccount(final String	p_ws_user_id, 
					 		  final User	p_user,
					 		  StringBuilder	p_server_response)
	{ 
		int status = Status.SERVER_ERROR;
		
		try
		{
			URI uri = URIUtils.createURI(DRAROREN_SCHEME, DRAROREN_SERVER, 
					DRAROREN_PORT,
					String.format(USER_ACCOUNT, new Object[]{p_ws_user_id}), null, null);
									
			int response =
				WebServiceUtil.requestMethodGet(
					uri, 
					p_server_response
			);
			
			// Only 200 counts as SUCCESS; any other code, 204 included, stays SERVER_ERROR.
			if ( response == 200 ) 
			{
				status = Status.SUCCESS;
			}
		}
		catch (ClientProtocolException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		catch (IOException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		catch (URISyntaxException e) 
		{
			Log.e(TAG, "DBG - Exception at createUserAccount.", e);
		}
		
		return status;
	}
	
	public int deleteUserAccount(	final String	p_ws_user_id,  
									StringBuilder	p_server_response)
	{ 
		int status = Status.SERVER_ERROR;
		
		try
		{
			URI uri = URIUtils.createURI(
						DRAROREN_SCHEME, 
						DRAROREN_SERVER, 
						DRAROREN_PORT,
						String.format(USER_ACCOUNT, new Object[]{p_ws_user_id}), 
						null, null
			);
									
			int response = 
				WebServiceUtil.requestMethodDelete(
					uri, p_server_response
			);
			
			// Success is recognized only by 410; a 200 or 204 reply leaves SERVER_ERROR, and the
			// response text is logged only on that success path.
			if ( response == 410 ) 
			{
				status = Status.SUCCESS;
				
				VLog.d(TAG, "Delete result:"+p_server_response.toString());
			}
		}
		catch (URISyntaxException e) 
		{
			Log.e(TAG, "DBG - Exception at deleteUserAccount.", e);
		} 
		catch (ClientProtocolException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		catch (IOException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		
		return status;
	}
	
	public int setUserLocation(	final String	p_ws_user_id,
								final Location	p_location,
								StringBuilder	p_server_response)
	{
		int status = Status.SERVER_ERROR;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		try
		{
			// Coordinates are sent as String.valueOf of the doubles, so a latitude of -23.5
			// becomes the text "-23.5".
			params.add(new BasicNameValuePair("latitude", String.valueOf(p_location.getLatitude())));
			params.add(new BasicNameValuePair("longitude", String.valueOf(p_location.getLongitude())));
			
			URI uri = URIUtils.createURI(DRAROREN_SCHEME, DRAROREN_SERVER, 
					DRAROREN_PORT,
					String.format(USER_POSITION, new Object[]{p_ws_user_id}), null, null);
			
									
			int response =
				WebServiceUtil.requestMethodPut(
					uri, 
					new UrlEncodedFormEntity(params, "UTF-8"), 
					p_server_response
			);

			// Only 200 is treated as SUCCESS for the position update.
			if ( response == 200 )
			{
				status = Status.SUCCESS;
			}
		}
		catch (URISyntaxException e) 
		{
			Log.e(TAG, "DBG - Exception at setUserLocation.", e);
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e(TAG, "DBG - Exception at setUserLocation.", e);
		}
		catch (ClientProtocolException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		catch (IOException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		
		return status;
	}

	public int getGallery(	final String	p_ws_user_id,
							StringBuilder	p_server_response)
	{
		int status = Status.SERVER_ERROR;
		
		try
		{
			URI uri = URIUtils.createURI(
						DRAROREN_SCHEME, DRAROREN_SERVER, DRAROREN_PORT, 
						String.format(GET_GALLERY, new Object[]{p_ws_user_id}), 
						null, null
			);
									
			// Any code other than 204 maps to SUCCESS, so after a completed request the result is
			// NO_CONTENT or SUCCESS; SERVER_ERROR remains only when the URI cannot be built.
			if (WebServiceUtil.requestMethodGet(uri, p_server_response) == 204) 
				status = Status.NO_CONTENT;
			else
				status = Status.SUCCESS;
		}
		catch (ClientProtocolException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		catch (IOException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		catch (URISyntaxException e) 
		{
			Log.e(TAG,"DBG - Exception at getGallery.",e);
		}
		
		return status;
	}

	public int getGallery(final String  p_ws_user_id,
			final Location	p_location,
			StringBuilder	p_server_response)
	{
		int status = Status.SERVER_ERROR;
		
		try
		{
			// The coordinates go into the path rather than the body; with user "42", latitude
			// -23.5 and longitude -46.6 the path becomes "/v1/gallery/next/42/-23.5/-46.6",
			// because %s formats a Double with its toString.
			URI uri = URIUtils.createURI(
					DRAROREN_SCHEME, DRAROREN_SERVER, DRAROREN_PORT, 
					String.format(GET_GALLERY_LOCATION, new Object[]{p_ws_user_id, p_location.getLatitude(), p_location.getLongitude()}), 
					null, null
					);

			// Same mapping as the other getGallery: 204 gives NO_CONTENT and every other code
			// gives SUCCESS.
			if (WebServiceUtil.requestMethodGet(uri, p_server_response) == 204) 
				status = Status.NO_CONTENT;
			else
				status = Status.SUCCESS;
		}
		catch (URISyntaxException e) 
		{
			Log.e(TAG,"DBG - Exception at getGallery.",e);
		}
		catch (ClientProtocolException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		catch (IOException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		
		return status;
	}

	public int galleryAnswer(	final String	p_ws_user_id,
								final String	p_ws_profile_id,
								final String	p_answer,
								StringBuilder	p_server_response)
	{
		int status = Status.SERVER_ERROR;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		try
		{
			params.add(new BasicNameValuePair("profileid",	p_ws_profile_id));
			params.add(new BasicNameValuePair("answer",		p_answer));
			
			URI uri = URIUtils.createURI(
						DRAROREN_SCHEME, DRAROREN_SERVER, DRAROREN_PORT,
						String.format(POST_ANSWER, new Object[]{p_ws_user_id}), 
						null, null
			);
									
			// Only 201 counts as SUCCESS for an answer; 200 or 204 leave SERVER_ERROR.
			if ( WebServiceUtil.requestMethodPost(
					uri, new UrlEncodedFormEntity(params, "UTF-8"), p_server_response) 
					== 201 )
			{
				status = Status.SUCCESS;
			}
		}
		catch (UnsupportedEncodingException e) 
		{
			Log.e(TAG,"DBG - Exception at galleryAnswer.",e);
		} 
		catch (URISyntaxException e)
		{
			Log.e(TAG,"DBG - Exception at galleryAnswer.",e);
		} 
		catch (ClientProtocolException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		catch (IOException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		
		return status;
	}
	
	public int getMatchList(final String	p_ws_user_id,
							StringBuilder	p_server_response)
	{
		int status = Status.SERVER_ERROR;
		
		try
		{
			URI uri = URIUtils.createURI(
						DRAROREN_SCHEME, DRAROREN_SERVER, DRAROREN_PORT,
						String.format(GET_MATCH_LIST, new Object[]{p_ws_user_id}), 
						null, null
			);
									
			int response = 
				WebServiceUtil.requestMethodGet(
					uri, p_server_response);
			
			// As with the gallery, everything other than 204 is reported as SUCCESS.
			if ( response == 204 ) 
				status = Status.NO_CONTENT;
			else
				status = Status.SUCCESS;
		}
		catch (ClientProtocolException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		catch (IOException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		catch (URISyntaxException e) 
		{
			Log.e(TAG,"DBG - Exception at getMatchList.",e);
		}
		
		return status;
	}
	
	public int sendMessage(final String	p_ws_user_id,
						   final String	p_ws_profile_id,
						   final String p_message,
						   StringBuilder p_server_response)
	{
		int status = Status.SERVER_ERROR;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		try
		{
			// The message text itself is written to the debug log before sending.
			VLog.d(TAG,"user id:"+p_ws_user_id+", contactId:"+p_ws_profile_id+", message:"+p_message);
			// The sender id travels in the form body because the path carries CHANNEL instead of a
			// user id.
			params.add(new BasicNameValuePair("wsid",		p_ws_user_id));
			params.add(new BasicNameValuePair("profileid",	p_ws_profile_id));
			// The message is Base64-encoded from getBytes(), which uses the platform default
			// charset, so the receiving side must decode with a matching charset.
			params.add(new BasicNameValuePair("message",	
					Base64.encode(p_message.getBytes())));
			
			URI uri = URIUtils.createURI(
						DRAROREN_SCHEME, DRAROREN_SERVER, DRAROREN_PORT, 
						String.format(CHAT_SEND, new Object[]{CHANNEL}), 
						null, null
			);
									
			// 204 gives NO_CONTENT and every other code gives SUCCESS.
			if ( WebServiceUtil.requestMethodPost(
					uri, new UrlEncodedFormEntity(params, "UTF-8"),	p_server_response) 
					== 204 )
			{
				status = Status.NO_CONTENT;
			} else status = Status.SUCCESS;
		}
		catch (URISyntaxException e) 
		{
			Log.e(TAG,"DBG - Exception at sendMessage.",e);
		} 
		catch (UnsupportedEncodingException e) 
		{
			Log.e(TAG,"DBG - Exception at sendMessage.",e);
		}
		catch (ClientProtocolException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		catch (IOException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		
		return status;
	}
	
	public int getPushes(	final String	p_ws_user_id,
			final String	p_last,
			StringBuilder	p_server_response)
	{
		int status = Status.SERVER_ERROR;
		
		// Initialized so both branches below assign the same variable before the request is sent.
		URI uri= null;
		
		try
		{
			// Both a null value and the literal text "null" select the two-segment path; any other
			// value becomes a third segment, e.g. CHANNEL, user "42" and last "17" give
			// "/v1/listening/3pics/42/17".
			if ( p_last != null && !p_last.equals("null") )
			{
				uri = URIUtils.createURI(DRAROREN_SCHEME, DRAROREN_SERVER, 
						DRAROREN_PORT,
						String.format(LISTENING_LAST, 
								new Object[]{ 
									CHANNEL, 
									p_ws_user_id, 
									p_last
								}
						), 
						null, null
					);
			}
			else
			{
				uri = URIUtils.createURI(DRAROREN_SCHEME, DRAROREN_SERVER, 
							DRAROREN_PORT,
							String.format(LISTENING, new Object[]{ 
								CHANNEL, 
								p_ws_user_id
							}), 
							null, null
			);
			}
				
				
									
			int response = 
				WebServiceUtil.requestMethodGet(
					uri, p_server_response);
			
			// Everything other than 204 maps to SUCCESS, matching the other list-style fetches.
			if ( response == 204 ) 
				status = Status.NO_CONTENT;
			else
				status = Status.SUCCESS;
		}
		catch (URISyntaxException e)
		{
			Log.e(TAG,"DBG - Exception at getMatchList.",e);
		}
		catch (ClientProtocolException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		catch (IOException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		
		return status;
	}
	
	public int blockContact(final String	p_owner_id,
			 				final String	p_contact_id,
			 				final boolean	p_blocked,
			 				StringBuilder	p_server_response )
	{
		int status = Status.SERVER_ERROR;

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		try
		{
			VLog.d(TAG,"owner id:"+p_owner_id+", contactId:"+p_contact_id+", blocked:"+p_blocked);
			// The owner goes into the path and the contact into the body; the flag is sent as "1"
			// for true and "0" for false.
			params.add(new BasicNameValuePair("profileid",	p_contact_id));
			params.add(new BasicNameValuePair("block",		(p_blocked)? "1" : "0"));
			
			URI uri = URIUtils.createURI(
						DRAROREN_SCHEME, DRAROREN_SERVER, 
						DRAROREN_PORT,
						String.format(CHNG_BLCK_FLAG, 
							new Object[] { 
								p_owner_id
							}
						),
						null, null
			);
			
			int response = 
				WebServiceUtil.requestMethodPut(
						uri, 
						new UrlEncodedFormEntity(params, "UTF-8"), 
						p_server_response
			);
			
			VLog.d(TAG,"Block user server resultcode:"+response);
			
			// Either 200 or 201 is accepted; other codes keep SERVER_ERROR.
			if ( response == 201 || response == 200) 
				status = Status.SUCCESS;
		}
		catch (URISyntaxException e) 
		{
			Log.e(TAG,"DBG - Exception at blockContact.",e);
		} 
		catch (UnsupportedEncodingException e) 
		{
			Log.e(TAG,"DBG - Exception at blockContact.",e);
		}
		catch (ClientProtocolException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		catch (IOException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		
		return status;
	}
	
	public int getTos(StringBuilder p_server_response)
	{
		int status = Status.SERVER_ERROR;
		
		try
		{
			// The path carries the default locale's language code from Locale.getLanguage, such as
			// "pt" or "en", so the terms returned follow the device language.
			URI uri = URIUtils.createURI(
						DRAROREN_SCHEME, DRAROREN_SERVER, DRAROREN_PORT,
						String.format(GET_TOS, new Object[]{
							Locale.getDefault().getLanguage()
						}), 
						null, null
			);
									
			int response = 
				WebServiceUtil.requestMethodGet(
					uri, p_server_response
			);
			
			// Only 200 counts as SUCCESS; 204 stays SERVER_ERROR.
			if ( response == 200 ) 
				status = Status.SUCCESS;
		}
		catch (ClientProtocolException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		catch (IOException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		catch (URISyntaxException e) 
		{
			Log.e(TAG, "DBG - Exception at getTos.", e);
		}
		
		return status;
	}

	public int galleryReport(final String p_ws_user_id,
							 final String p_ws_profile_id,
							 final String p_image,
							 final String p_reason,
			StringBuilder p_server_response)
	{
		int status = Status.SERVER_ERROR;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		try
		{
			// The reported profile, the image identifier and the free-text reason are sent as
			// three form fields.
			params.add(new BasicNameValuePair("profileid",	p_ws_profile_id));
			params.add(new BasicNameValuePair("image", p_image));
			params.add(new BasicNameValuePair("justification", p_reason));
			
			URI uri = URIUtils.createURI(
						DRAROREN_SCHEME, DRAROREN_SERVER, DRAROREN_PORT,
						String.format(GALLERY_REPORT, new Object[]{p_ws_user_id}),
						null, null
			);
									
			// Only 201 is treated as SUCCESS for a report.
			if ( WebServiceUtil.requestMethodPost(
					uri, new UrlEncodedFormEntity(params, "UTF-8"), p_server_response) 
					== 201 )
			{
				status = Status.SUCCESS;
			}
		}
		catch (URISyntaxException use) 
		{
			Log.e(TAG, "DBG - Exception at galleryReport.", use);
		} 
		catch (UnsupportedEncodingException e) 
		{
			// The stack trace is printed and the status stays SERVER_ERROR.
			e.printStackTrace();
		}
		catch (ClientProtocolException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		catch (IOException e) 
		{
			status = Status.CONNECTION_ERROR;
		}
		
		return status;
	}
	
	public int registerGcmIdOnServer(final String  p_ws_user_id,
 									 final String p_gcm_id,
									 StringBuilder p_server_response)
	{
 		int status = Status.SERVER_ERROR;
 		List<NameValuePair> params = new ArrayList<NameValuePair>();
 		
 		try
 		{
 			// The device token and the device language are registered together, so a language
 			// change is only picked up when this is called again.
 			params.add(new BasicNameValuePair("device_token",	p_gcm_id));
 			params.add(new BasicNameValuePair("locale",			Locale.getDefault().getLanguage()));
 			
 			URI uri = URIUtils.createURI(
 					DRAROREN_SCHEME, DRAROREN_SERVER, DRAROREN_PORT,
 					String.format(REGISTER_DEVICE_TOKEN, new Object[] { p_ws_user_id }),
 					null, null
 					);
 			
 			int response = 
 					WebServiceUtil.requestMethodPost(
 							uri, 
 							new UrlEncodedFormEntity(params, "UTF-8"), 
 							p_server_response
 							);
 										
 			// 200 or 201 counts as SUCCESS; everything else stays SERVER_ERROR.
 			if ( response == 201 || response == 200 ) 
 				status = Status.SUCCESS;
 		}
 		
 		catch (URISyntaxException use) 
 		{
 			Log.e(TAG, "DBG - Exception at registerGcmIdOnServer.", use);
 		} 
 		catch (UnsupportedEncodingException e) 
 		{
 			e.printStackTrace();
 		}
 		catch (ClientProtocolException e) 
 		{
 			status = Status.CONNECTION_ERROR;
 		}
 		catch (IOException e) 
 		{
 			status = Status.CONNECTION_ERROR;
 		}
 		
 		return status;
	}
	
	public int getNextAds(final String  p_ws_user_id,
			 				  StringBuilder p_server_response)
	{
		int status = Status.SERVER_ERROR;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
 		
 		try
 		{
 			// The locale goes in a POST body rather than the path, unlike getTos.
 			params.add(new BasicNameValuePair("locale",	Locale.getDefault().getLanguage()));
 			
 			URI uri = URIUtils.createURI(
 					DRAROREN_SCHEME, 
 					DRAROREN_SERVER, 
 					DRAROREN_PORT,
 					String.format(GET_ADS, new Object[] { 
 						p_ws_user_id 
 					}),
 					null, 
 					null
 			);
 			
 			// Ads are fetched with POST, so the response body arrives in p_server_response just as
 			// with the GET calls.
 			int response = 
 				WebServiceUtil.requestMethodPost(
 							uri, 
 							new UrlEncodedFormEntity(params, "UTF-8"), 
 							p_server_response
 				);
 										
 			// A 204 reply is not mapped to NO_CONTENT here and leaves SERVER_ERROR; only 200 or
 			// 201 give SUCCESS.
 			if ( response == 201 || response == 200 ) 
 				status = Status.SUCCESS;
 		}
 		catch (URISyntaxException use) 
 		{
 			Log.e(TAG, "DBG - Exception at registerGcmIdOnServer.", use);
 		} 
 		catch (UnsupportedEncodingException e) 
 		{
 			e.printStackTrace();
 		}
 		catch (ClientProtocolException e) 
 		{
 			status = Status.CONNECTION_ERROR;
 		}
 		catch (IOException e) 
 		{
 			status = Status.CONNECTION_ERROR;
 		}
 		
 		return status;
	}
}
