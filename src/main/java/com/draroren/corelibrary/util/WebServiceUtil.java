/*
 * Sends HTTP requests with the Apache HttpClient and turns the replies into byte arrays, strings
 * or streams. The requestMethodGet, Post, Put and Delete overloads each build a request object,
 * optionally attach a body, and hand it to one of two private requestMethod helpers. Those helpers
 * apply the shared timeout, execute the request on a new DefaultHttpClient and read the reply body
 * line by line. The String helper swallows network errors and returns null, while the int helper
 * returns the status code, appends the body to a caller-supplied builder and lets exceptions
 * propagate. downloadFile and loadNetworkFile run their own GETs and keep only the body of a 200
 * reply.
 */
package com.draroren.corelibrary.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class WebServiceUtil
{
    private static final String TAG = "WebServiceUtil";

    /**
     * Three minutes (3 * 60 * 1000 = 180000 ms). Both requestMethod helpers use it as the connect
     * timeout, the socket read timeout and the wait for a pooled connection; downloadFile and
     * loadNetworkFile set no timeouts.
     */
    private static int REGISTRATION_TIMEOUT = 3 * 60 * 1000; // ms

    /**
     * Returns the body of a 200 reply as bytes, or null for an empty URL, any other status, a
     * reply without an entity, or any caught error.
     */
    public static byte[] downloadFile(String fileUrl)
    {
        byte[] file = null;

        if (TextUtils.isEmpty(fileUrl))
        {
            Log.e(TAG, "DBG- Empty URL being requested at downloadFile.");
        }
        else
        {
            try
            {
                // Parsing through URL first means a string with no known protocol fails with
                // MalformedURLException, which is an IOException and so lands in the last catch;
                // toURI rejects characters such as unescaped spaces with URISyntaxException.
                HttpGet httpGet = new HttpGet(new URL(fileUrl).toURI());

                VLog.d(TAG, "[" + httpGet.getURI() + "]");

                HttpClient client = new DefaultHttpClient();

                HttpContext localContext = new BasicHttpContext();
                HttpResponse response = client.execute(httpGet, localContext);

                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();

                if (statusCode == HttpStatus.SC_OK && entity != null)
                {
                    // BufferedHttpEntity copies a streamed body into memory, so the stream below
                    // reads from that copy rather than from the socket.
                    BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);

                    InputStream is = bufHttpEntity.getContent();

                    file = new byte[is.available()];
                    is.read(file);

                    is.close();
                }
                else
                {
                    Log.e(TAG, "DBG - Could not download the requested URL: " + fileUrl);
                }
            }
            catch (URISyntaxException urie)
            {
                Log.e(TAG, "DBG - URISyntaxException.", urie);
            }
            catch (ClientProtocolException cpe)
            {
                Log.e(TAG, "DBG - ClientProtocolException.", cpe);
            }
            catch (IOException ioe)
            {
                Log.e(TAG, "DBG - IOException.", ioe);
            }
        }

        return file;
    }

    /**
     * Executes the request and returns the whole body as one string, or null when the reply has no
     * body or a ClientProtocolException or IOException occurs. The status code is not checked, so
     * the body of an error reply is returned just like a successful one.
     */
    private static String requestMethod(HttpRequestBase requestBaseObj)
    {
        String res = null;
        StringBuilder builder = new StringBuilder();

        try
        {
            HttpParams requestParams = requestBaseObj.getParams();
            // The timeouts are written into the request's own params, and those same params are
            // passed to the client below.
            HttpConnectionParams.setConnectionTimeout(requestParams, REGISTRATION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(requestParams, REGISTRATION_TIMEOUT);
            ConnManagerParams.setTimeout(requestParams, REGISTRATION_TIMEOUT);

            HttpClient client = new DefaultHttpClient(requestParams);
            HttpContext localContext = new BasicHttpContext();
            HttpResponse response = client.execute(requestBaseObj, localContext);
            HttpEntity entity = response.getEntity();
            // A reply without a body, such as 204 No Content, has no entity.
            InputStream content = entity == null ? null : entity.getContent();

            if (content != null)
            {
                // Decodes with the platform default charset. readLine drops line terminators, so a
                // body of "a\nb" comes back as "ab".
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line = null;

                while ((line = reader.readLine()) != null)
                {
                    builder.append(line);
                }

                content.close();

                res = builder.toString();

                VLog.d(TAG, "[" + builder.toString() + "]");
            }
        }
        catch (ClientProtocolException cpe)
        {
            Log.e(TAG, "DBG - ClientProtocolException.", cpe);
        }
        catch (IOException ioe)
        {
            Log.e(TAG, "DBG - IOException.", ioe);
        }

        return res;
    }

    /**
     * Same request flow as the String variant, but it returns the status code and appends the body
     * to response. The builder is not cleared first, so reusing one builder concatenates replies.
     * Exceptions are not caught, and the caller must handle them.
     */
    private static int requestMethod(HttpRequestBase requestBaseObj, StringBuilder response)
            throws ClientProtocolException, IOException
    {
        int statusCode = -1;

        HttpParams requestParams = requestBaseObj.getParams();
        HttpConnectionParams.setConnectionTimeout(requestParams, REGISTRATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(requestParams, REGISTRATION_TIMEOUT);
        ConnManagerParams.setTimeout(requestParams, REGISTRATION_TIMEOUT);

        HttpClient client = new DefaultHttpClient(requestParams);
        HttpContext localContext = new BasicHttpContext();
        HttpResponse httpResponse = client.execute(requestBaseObj, localContext);

        // The status is read before the body, so it is returned even when the reply has no entity.
        statusCode = httpResponse.getStatusLine().getStatusCode();

        if (httpResponse.getEntity() != null)
        {
            InputStream content = httpResponse.getEntity().getContent();

            if (content != null)
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line = null;

                while ((line = reader.readLine()) != null)
                {
                    response.append(line);
                }

                content.close();

                VLog.d(TAG, "[" + response.toString() + "]");
            }
        }

        return statusCode;
    }

    public static String requestMethodGet(URI uri)
    {
        HttpGet httpGet = new HttpGet(uri);

        VLog.d(TAG, "[" + httpGet.getURI() + "]");

        return requestMethod(httpGet);
    }

    public static int requestMethodGet(URI uri, StringBuilder response)
            throws ClientProtocolException, IOException
    {
        HttpGet httpGet = new HttpGet(uri);

        VLog.d(TAG, "[" + httpGet.getURI() + "]");

        return requestMethod(httpGet, response);
    }

    public static String requestMethodPost(URI uri, HttpEntity data)
    {
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setEntity(data);

        VLog.d(TAG, "[" + httpPost.getURI() + "]");

        return requestMethod(httpPost);
    }

    public static int requestMethodPost(URI uri, HttpEntity data, StringBuilder response)
            throws ClientProtocolException, IOException
    {
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setEntity(data);

        VLog.d(TAG, "[" + httpPost.getURI() + "]");

        return requestMethod(httpPost, response);
    }

    /**
     * Sends jsonData as a UTF-8 body with a JSON content type. If the entity cannot be built, the
     * POST is still sent, without a body or that header.
     */
    public static String requestMethodPost(URI uri, String jsonData)
    {
        HttpPost httpPost = new HttpPost(uri);

        VLog.d(TAG, "[" + httpPost.getURI() + "]");

        try
        {
            StringEntity entity = new StringEntity(jsonData, HTTP.UTF_8);
            httpPost.setEntity(entity);
            httpPost.addHeader("Content-type", "application/json");
        }
        catch (UnsupportedEncodingException uee)
        {
            Log.e(TAG, "DBG - UnsupportedEncodingException.", uee);
        }

        return requestMethod(httpPost);
    }
    
    /**
     * Sends a PUT with no body; unlike the other overloads, it logs nothing before the request.
     */
    public static String requestMethodPut(URI uri){
    	HttpPut httpPut = new HttpPut(uri);
    	
    	return requestMethod(httpPut);
    }

    public static String requestMethodPut(URI uri, HttpEntity data)
    {
        HttpPut httpPut = new HttpPut(uri);
        httpPut.setEntity(data);

        VLog.d(TAG, "DBG - [" + httpPut.getURI() + "]");

        return requestMethod(httpPut);
    }

    public static int requestMethodPut(URI uri, HttpEntity data, StringBuilder response)
            throws ClientProtocolException, IOException
    {
        HttpPut httpPut = new HttpPut(uri);
        httpPut.setEntity(data);

        VLog.d(TAG, "DBG - [" + httpPut.getURI() + "]");

        return requestMethod(httpPut, response);
    }

    public static String requestMethodPut(URI uri, String jsonData)
    {
        HttpPut httpPut = new HttpPut(uri);

        VLog.d(TAG, "DBG - [" + httpPut.getURI() + "]");

        // A null jsonData sends the PUT with no body and no JSON content type.
        if (jsonData != null)
        {
            try
            {
                StringEntity entity = new StringEntity(jsonData, HTTP.UTF_8);
                httpPut.setEntity(entity);
                httpPut.addHeader("Content-type", "application/json");
            }
            catch (UnsupportedEncodingException uee)
            {
                Log.e(TAG, "DBG - UnsupportedEncodingException.", uee);
            }
        }

        return requestMethod(httpPut);
    }

    /**
     * DELETE exists only in the status-returning form, so failures reach the caller as exceptions.
     */
    public static int requestMethodDelete(URI uri, StringBuilder response)
            throws ClientProtocolException, IOException
    {
        HttpDelete httpDelete = new HttpDelete(uri);

        VLog.d(TAG, "[" + httpDelete.getURI() + "]");

        return requestMethod(httpDelete, response);
    }

    /**
     * Load a file from an url using an http connection.
     * 
     * @param strURL
     *            The URL of the file.
     * @return The file content, or null if it could not be loaded.
     */
    public static InputStream loadNetworkFile(String strURL) throws IOException
    {
        // The stream comes from an in-memory copy of the body, and the caller must close it. No
        // timeouts are set for this request.
        InputStream is = null;

        try
		{
	        // Only the last path segment is percent-encoded, so a URL with spaces in its file name
	        // can still be parsed by HttpGet.
	        String correctURL = prepareURL(strURL);
	
	        VLog.d(TAG, "DBG - Sending request to download file: [" + correctURL + "]");
	
	        // The String constructor parses with URI.create, so bad syntax arrives as the
	        // IllegalArgumentException caught below.
	        HttpGet httpRequest = new HttpGet(correctURL);
	
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpResponse response = httpclient.execute(httpRequest);
	
	        int responseCode = response.getStatusLine().getStatusCode();
	        HttpEntity entity = response.getEntity();
	
	        if (responseCode == HttpStatus.SC_OK && entity != null)
	        {
	            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
	            is = bufHttpEntity.getContent();
	        }
	        else
	        {
	            Log.e(TAG, "DBG - Trying to get the book cover [" + strURL + "] "
	                    + "the server answer with code: " + responseCode);
	        }
		}
		catch (IllegalArgumentException iae)
		{
			Log.e(TAG, "DBG - The URL used to request file download is corrupted.", iae);
		}
		catch (MalformedURLException mue)
		{
			Log.e(TAG, "DBG - The URL used to request file download is corrupted.", mue);			
		}
		catch (IOException ioe)
		{
			Log.e(TAG, "DBG - Could not connect to the server to download the file.", ioe);
		}

        return is;
    }

    /**
     * Apply the UTF-8 encoding to only the file name.
     */
    private static String prepareURL(String origUrlStr)
    {
        String coded = null;

        // The index lands just past the last slash. With no slash it is 0, and the whole string is
        // treated as the file name.
        int fileNameIndex = origUrlStr.lastIndexOf('/') + 1;

        try
        {
            // Converting the spaces that URLEncoder encode as + to the %20
            // which is the correct internet encoding for spaces.
            coded = origUrlStr.substring(0, fileNameIndex) +
                    URLEncoder.encode(origUrlStr.substring(fileNameIndex), "UTF-8").replace("+", "%20");
            coded = coded.replaceAll(" ", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e(TAG, "DBG - Could not encode the URL.");
        }

        // Null only when UTF-8 encoding is reported as unsupported.
        return coded;
    }
}
