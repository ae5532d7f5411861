package br.com.draroren.pics4date.parser;

import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.pics4date.model.Advertisement;
import br.com.draroren.pics4date.model.Contact;
import br.com.draroren.pics4date.model.Message;
import br.com.draroren.pics4date.model.Picture;
import br.com.draroren.pics4date.model.Status;
import br.com.draroren.pics4date.model.TOS;
import br.com.draroren.pics4date.model.User;

import com.draroren.corelibrary.billing.Base64;
import com.draroren.corelibrary.billing.Base64DecoderException;
import com.draroren.corelibrary.util.DateUtil;
import com.draroren.corelibrary.util.VLog;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class stands for parsing the Json String sent by the web service.
 * 
 */
public final class DrarorenParser
{

    /** Log tag */
    private static final String TAG = "DrarorenParser";

    /** Error log message format ex: method name, error code and message. */
    private static final String ERROR_MSG = "DBG - <%s> Parsing error. Error: Code: [%d]  Msg:[%s]";

    /**
     * Checks if response has an error code.
     * 
     * @param jsonObject <b>{@link JSONObject}</b> that stands for response message.
     * @param method Method's name where is trying to parse the Json.
     * @return <b>Zero</b> if has no error. Otherwise, <b>1</b>.
     */
    private static int isResponseOk(JSONObject jsonObject, String method)
    {
        // Starts at 1 so that a missing or non-integer "statuscode" also ends as an error through
        // the catch below.
        int status = Status.SERVER_ERROR;
        try
        {
            int statusCode = jsonObject.getInt("statuscode");
            switch (statusCode)
            {
                // Only 200, 201 and 410 count as success. Every other code returns 1, including
                // other 2xx codes.
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_GONE:
                    status = Status.SUCCESS;
                    break;

                default:
                    // The server message is logged only when present. Otherwise the error shows
                    // only in the return value.
                    if (!jsonObject.isNull("statusmessage"))
                    {
                        String msg = jsonObject.optString("statusmessage");
                        Log.e(TAG, String.format(ERROR_MSG, method, statusCode, msg));
                    }
                    break;
            }
        }
        catch (JSONException jse)
        {
            Log.e(TAG, "DBG - <parseCreateAccountResult> Parsing error.", jse);
        }
        return status;
    }

    /**
     * Parse the create account result
     * 
     * @param user An instance of {@link User}
     * @param result The Json's response that brings the result
     * @return Error code.
     */
    public static int parseCreateAccountResult(User user, String result)
    {
        // Result codes shared by every parse method: PARSING_ERROR when the response is empty or not valid
        // JSON, SERVER_ERROR when the server status is missing or not accepted, SUCCESS otherwise.
        int parsingStatus = Status.PARSING_ERROR;
        if (!TextUtils.isEmpty(result))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                parsingStatus = isResponseOk(jsonObject, "parseCreateAccountResult");
                // The else branch below runs for a non-zero status as well as for an absent or
                // null name.
                if (parsingStatus == Status.SUCCESS && !jsonObject.isNull("name"))
                {
                    String jsonUser = jsonObject.optString("name", null);                    
                    // The id is stored only when the echoed name equals the requested one. A
                    // response naming another user leaves the id untouched.
                    if(jsonUser.equals(user.getName()))
                    {
                        // An absent "wsid" stores null, since the fallback is null.
                        user.setId(jsonObject.optString("wsid", null));
                    }
                    else
                    {
                        Log.e(TAG, "DBG - The create account request is being answer for a different user.");    
                    }
                }
                else
                {
                    Log.e(TAG,"DBG - The user name is empty.");
                }
            }
            catch (JSONException jse)
            {
                Log.e(TAG, "DBG - <parseCreateAccountResult> Parsing error. json:[" + result + "]", jse);
            }
        }
        return parsingStatus;
    }

    /**
     * Parse the update location result
     * 
     * @param result The Json's response that brings the result
     * @return Error code.
     */
    public static int parseUserLocationResult(String result)
    {

        // Only the status is checked. The response carries no other field read here.
        int parsingStatus = Status.PARSING_ERROR;
        if (!TextUtils.isEmpty(result))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                parsingStatus = isResponseOk(jsonObject, "parseUserLocationResult");
            }
            catch (JSONException jse)
            {
                Log.e(TAG, "DBG - <parseUserLocationResult> Parsing error.", jse);
            }
        }
        return parsingStatus;
    }

    /**
     * Parse the get gallery result
     * 
     * @param contactUser An instance of {@link User} that will be filled with the contact details
     * @param result The Json's response that brings the result
     * @return Error code.
     */
    public static int parseGetGalleryResult(User contactUser, String result)
    {

        int parsingStatus = Status.PARSING_ERROR;
        // A null target user returns 2 without parsing, the same as an empty response.
        if (!TextUtils.isEmpty(result) && contactUser != null)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                parsingStatus = isResponseOk(jsonObject, "parseGetGalleryResult");
                // Fields are copied only on success. Each optional field keeps the user's existing
                // value when absent or null.
                if (parsingStatus == Status.SUCCESS)
                {

                    boolean status;
                    if (!jsonObject.isNull("profileid"))
                    {
                        contactUser.setId(jsonObject.optString("profileid"));
                    }

                    if (!jsonObject.isNull("name"))
                    {
                        contactUser.setName(jsonObject.optString("name"));
                    }

                    if (!jsonObject.isNull("birthdate"))
                    {
                        contactUser.setBirthDate(jsonObject.optString("birthdate"));
                    }

                    if (!jsonObject.isNull("city"))
                    {
                        contactUser.setCity(jsonObject.optString("city"));
                    }
                    if(!jsonObject.isNull("message"))
                    {
                      contactUser.setChatMessage(jsonObject.optString("message"));
                    }
                    // A missing or non-boolean "match" reads as false.
                    contactUser.setMatch(jsonObject.optBoolean("match"));

                    // Block rule, shared by body, bust and face: a picture is blocked when its
                    // "r_" count is 3 or more, otherwise when its "no_" flag is non-zero. For
                    // example, r_body 2 with no_body 1 is blocked, r_body 5 is blocked whatever
                    // no_body holds, and r_body 2 with no_body 0 or absent is not blocked.
                    if (jsonObject.has("body"))
                    {
                        Picture picture = new Picture();
                        picture.setType(Picture.Type.BODY);
                        URL url = new URL(jsonObject.optString("body"));
                        picture.setUrl(url);
                        if (jsonObject.has("r_body"))
                        {
                            status = (jsonObject.getInt("r_body") >= 3) ? true
                                : false;
                        }
                        else
                        {
                            status = false;
                        }
                        if (!status)
                        {
                            if (jsonObject.has("no_body"))
                            {
                                status = (jsonObject.getInt("no_body") != 0) ? true : false;
                            }
                            else
                            {
                                status = false;
                            }
                        }
                        picture.setBlock(status);

                        // setPicture is called once per present type, in the order body, bust,
                        // face. The contact parser below uses face, bust, body.
                        contactUser.setPicture(picture);
                    }
                    if (jsonObject.has("bust"))
                    {

                        Picture picture = new Picture();
                        picture.setType(Picture.Type.BUST);
                        URL url = new URL(jsonObject.optString("bust"));
                        picture.setUrl(url);
                        if (jsonObject.has("r_bust"))
                        {
                            status = (jsonObject.getInt("r_bust") >= 3) ? true
                                : false;
                        }
                        else
                        {
                            status = false;
                        }
                        if (!status)
                        {
                            if (jsonObject.has("no_bust"))
                            {
                                status = (jsonObject.getInt("no_bust") != 0) ? true : false;
                            }
                            else
                            {
                                status = false;
                            }
                        }
                        picture.setBlock(status);

                        contactUser.setPicture(picture);
                    }

                    if (jsonObject.has("face"))
                    {
                        Picture picture = new Picture();
                        picture.setType(Picture.Type.FACE);
                        URL url = new URL(jsonObject.optString("face"));
                        picture.setUrl(url);
                        if (jsonObject.has("r_face"))
                        {
                            status = (jsonObject.getInt("r_face") >= 3) ? true
                                : false;
                        }
                        else
                        {
                            status = false;
                        }
                        if (!status)
                        {
                            if (jsonObject.has("no_face"))
                            {
                                status = (jsonObject.getInt("no_face") != 0) ? true : false;
                            }
                            else
                            {
                                status = false;
                            }
                        }
                        picture.setBlock(status);

                        contactUser.setPicture(picture);
                    }
                }
            }
            catch (JSONException jse)
            {
                // Status is already 0 by this point, so a non-numeric "r_" or "no_" value or a
                // malformed picture URL still returns success, with the user only partly filled.
                Log.e(TAG, "DBG - <parseGetGalleryResult> Parsing error.", jse);
            }
            catch (MalformedURLException mfue)
            {
                mfue.printStackTrace();
            }
        }
        return parsingStatus;
    }

    /**
     * Parse the set picture score result
     * 
     * @param user An instance of {@link User}
     * @param result The Json's response that brings the result
     * @return Error code.
     */
    public static int parseGalleryAnswerResult(User user, String answer, String result)
    {
        int parsingStatus = Status.PARSING_ERROR;
        if (!TextUtils.isEmpty(result))
        {
            try
            {
                // Only the status is read from this response.
                JSONObject jsonObject = new JSONObject(result);
                parsingStatus = isResponseOk(jsonObject, "parseGalleryAnswerResult");
            }
            catch (JSONException jse)
            {
                Log.e(TAG, "DBG - <parseGalleryAnswerResult> Parsing error.", jse);
            }

        }
        return parsingStatus;
    }

    /**
     * Parse the get galleries list result
     * 
     * @param user An instance of {@link User}
     * @param contacts a list that will be filled with the contacts found in the response.
     * @param result The Json's response that brings the result
     * @return Error code.
     */
    public static int parseGetMatchListResult(User user, List<Contact> contacts, String result)
    {

        int parsingStatus = Status.PARSING_ERROR;
        if (!TextUtils.isEmpty(result))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                parsingStatus = isResponseOk(jsonObject, "parseGetMatchListResult");
                if (parsingStatus == Status.SUCCESS)
                {

                    if (jsonObject.has("contacts"))
                    {
                        // A "contacts" value that is not an array throws and is caught. The status
                        // from isResponseOk is still returned, with the list possibly unchanged.
                        JSONArray jsonArray = jsonObject.getJSONArray("contacts");

                        if (jsonArray.length() > 0)
                        {
                            for (int i = 0; i < jsonArray.length(); i++)
                            {

                                // optString turns an object element into its JSON text, which
                                // getContactFromJson then parses again.
                                String contactJsonStr = jsonArray.optString(i);
                                Contact contactUser = getContactFromJson(contactJsonStr);
                                // getContactFromJson returns null for an element that is not valid
                                // JSON, and that null is still added, so callers must allow null
                                // list entries.
                                contacts.add(contactUser);
                            }
                        }
                    }
                }

            }
            catch (JSONException jse)
            {
                Log.e(TAG, "DBG - <parseGetMatchListResult> Parsing error.", jse);
            }
        }
        return parsingStatus;
    }

    /**
     * Create and parse a {@link Contact} object with the {@link JSONObject}
     * 
     * @param json The Json string that contains the {@link Contact} information.
     * @return A {@link Contact} object
     */
    public static Contact getContactFromJson(String json)
    {
        Contact contact = null;
        try
        {
            JSONObject jsonObject = new JSONObject(json);
            // The contact is created before any field is read. A malformed picture URL returns a
            // partly filled contact, while text that is not JSON returns null.
            contact = new Contact();
            if (!jsonObject.isNull("profileid"))
            {
                contact.setId(jsonObject.optString("profileid"));
            }
            if (!jsonObject.isNull("name"))
            {
                contact.setName(jsonObject.optString("name"));
            }

            if (!jsonObject.isNull("city"))
            {
                contact.setCity(jsonObject.optString("city"));
            }

            if (!jsonObject.isNull("birthdate"))
            {
                contact.setBirthDate(jsonObject.optString("birthdate"));
            }

            // Pictures are added only for keys that are present and not null.
            if (!jsonObject.isNull("face"))
            {
                Picture picture = new Picture();
                picture.setType(Picture.Type.FACE);
                picture.setUrl(new URL(jsonObject.optString("face")));
                contact.setPicture(picture);
            }

            if (!jsonObject.isNull("bust"))
            {
                Picture picture = new Picture();
                picture.setType(Picture.Type.BUST);
                picture.setUrl(new URL(jsonObject.optString("bust")));
                contact.setPicture(picture);
            }

            if (!jsonObject.isNull("body"))
            {
                Picture picture = new Picture();
                picture.setType(Picture.Type.BODY);
                picture.setUrl(new URL(jsonObject.optString("body")));
                contact.setPicture(picture);
            }
            // Blocked only for the exact string "Y". Lowercase, "N", absent or null all give
            // false.
            contact.setBlock(!jsonObject.isNull("blocked")
                && jsonObject.optString("blocked").equals("Y"));

        }
        catch (JSONException e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
        catch (MalformedURLException e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
        return contact;
    }

    /**
     * Create and parse a {@link Message} object with the {@link JSONObject}
     * 
     * @param json The Json string that contains the {@link Message} information.
     * @return A {@link Message} object
     */
    public static Message getMessageFromJson(String json)
    {
        Message message = null;
        try
        {
            JSONObject jsonObject = new JSONObject(json);

            message = new Message.Builder()
                .senderId(jsonObject.optString("senderid",null))
                .addresseeId(jsonObject.optString("addresseeid",null))
                .message(new String(Base64.decode(jsonObject.optString("message").getBytes())))
                .date(DateUtil.convertStringToDate(jsonObject.optString("datetime")))
                .read(false)
                .owner(false)
                .build();

        }
        catch (Base64DecoderException bde)
        {
            Log.e(TAG, bde.getMessage(), bde);
        }
        catch (JSONException jsone)
        {
            Log.e(TAG, jsone.getMessage(), jsone);
        }catch (InvalidParameterException ipe) {
            Log.e(TAG, ipe.getMessage(), ipe);
        }
        // Null when any of the three caught exceptions occurs.
        return message;
    }

    /**
     * Parse the send message result
     * 
     * @param result The Json's response that brings the result
     * @return Error code.
     */
    public static int parseSendMessageResult(String result)
    {
        int parsingStatus = Status.PARSING_ERROR;
        if (!TextUtils.isEmpty(result))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                parsingStatus = isResponseOk(jsonObject, "parseSendMessageResult");
            }
            catch (JSONException jse)
            {
                Log.e(TAG, "DBG - <parseSendMessageResult> Parsing error.", jse);
            }
        }
        return parsingStatus;
    }

    /**
     * Parse the get messages result
     * 
     * @param lastNotification The last notification id.
     * @param contacts a list that will be filled with the contacts that were found on matches notifications.
     * @param messages a list that will be filled with the messages that were found on message notifications.
     * @param result The Json's response that brings the result
     * @return Error code.
     */
    public static int parsePushResult(StringBuilder lastNotification, List<Contact> contacts, List<Message> messages,
        String result)
    {
        int parsingStatus = Status.PARSING_ERROR;
        if (!TextUtils.isEmpty(result))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                parsingStatus = isResponseOk(jsonObject, "parseGetMessagesResult");
                // The notification id and both arrays are read even when the status is not 0.
                if (jsonObject.has("last_notification"))
                {
                    // The caller's builder is cleared and refilled in place. It keeps its old
                    // content when the key is absent.
                    lastNotification.delete(0, lastNotification.length());
                    lastNotification.append(jsonObject.optString("last_notification", null));
                }
                // A "messages" value that is not an array throws before matches are read, but
                // after the last notification id has already been replaced.
                if (jsonObject.has("messages"))
                {
                    JSONArray messagesArray = jsonObject.getJSONArray("messages");
                    if (messagesArray.length() > 0)
                    {
                        for (int i = 0; i < messagesArray.length(); i++)
                        {
                            String msgJsonStr = messagesArray.optString(i, null);

                            Message msg = getMessageFromJson(msgJsonStr);
                            // Messages that fail to parse are dropped here, while a match that
                            // fails to parse is added below as null.
                            if (msg != null)
                            {
                                messages.add(msg);
                            }
                        }
                    }
                }
                if (jsonObject.has("matches"))
                {
                    JSONArray matchesArray = jsonObject.getJSONArray("matches");
                    if (matchesArray.length() > 0)
                    {
                        for (int i = 0; i < matchesArray.length(); i++)
                        {
                            String userJsonStr = matchesArray.optString(i, null);

                            contacts.add(getContactFromJson(userJsonStr));
                        }
                    }
                }

            }
            catch (JSONException jse)
            {
                Log.e(TAG, "DBG - <parseSendMessageResult> Parsing error.", jse);
            }

        }
        return parsingStatus;
    }

    /**
     * Parse the get last Terms of Service result
     *
     * @param tos instance that will have its values set
     * @param result The Json's response that brings the result
     * @return Error code.
     */
    public static int parseGetTosResult(TOS tos, String result)
    {
        int parsingStatus = Status.PARSING_ERROR;
        if (!TextUtils.isEmpty(result))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                parsingStatus = isResponseOk(jsonObject, "parseGetTosResult");
                // Terms fields are copied whatever the status, each only when present and not
                // null.
                if (!jsonObject.isNull("id_tos"))
                {
                    tos.setId(jsonObject.optString("id_tos"));
                }
                if (!jsonObject.isNull("created_at"))
                {
                    tos.setDate(jsonObject.optString("created_at"));
                }
                if (!jsonObject.isNull("changes"))
                {
                    tos.setChanges(jsonObject.optString("changes"));
                }
                if (!jsonObject.isNull("url"))
                {
                    // A malformed URL is caught below after the earlier fields are set, and the
                    // status from isResponseOk is returned unchanged.
                    URL url = new URL(jsonObject.optString("url"));
                    tos.setUrl(url);
                }
            }
            catch (JSONException jse)
            {
                Log.e(TAG, "DBG - <parseGetTosResult> Parsing error.", jse);
            }
            catch (MalformedURLException mfue)
            {
                Log.e(TAG, "DBG - <parseGetTosResult> Parsing error.", mfue);
            }

        }
        return parsingStatus;
    }

    /**
     * Parse the gallery report result
     * 
     * @param result The Json's response that brings the result
     * @return Error code.
     */
    public static int parseGalleryReportResult(String result)
    {
        int parsingStatus = Status.PARSING_ERROR;
        if (!TextUtils.isEmpty(result))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                parsingStatus = isResponseOk(jsonObject, "parseGalleryReportResult");
            }
            catch (JSONException jse)
            {
                Log.e(TAG, "DBG - <parseGalleryReportResult> Parsing error.", jse);
            }

        }
        return parsingStatus;
    }

    /**
     * Parse the block user result
     *
     * @param result The Json's response that brings the result
     * @return Error code.
     */
    public static int parseBlockUser(String result)
    {
        int parsingStatus = Status.PARSING_ERROR;
        if (!TextUtils.isEmpty(result))
        {
            try
            {
                // Only the status is read from this response.
                JSONObject jsonObject = new JSONObject(result);
                parsingStatus = isResponseOk(jsonObject, "parseBlockUser");
            }
            catch (JSONException jse)
            {
                Log.e(TAG, "DBG - <parseBlockUser> Parsing error.", jse);
            }

        }
        return parsingStatus;
    }

    /**
     * Parse the GCM registration result
     *
     * @param result The Json's response that brings the result
     * @return Error code.
     */
    public static int parseRegisterGcmOnServer(String result)
    {
        int parsingStatus = Status.PARSING_ERROR;
        if (!TextUtils.isEmpty(result))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                parsingStatus = isResponseOk(jsonObject, "parseBlockUser");
            }
            catch (JSONException jse)
            {
                Log.e(TAG, "DBG - <parseBlockUser> Parsing error.", jse);
            }

        }
        return parsingStatus;
    }

    /**
     * Parse the next advertisement result
     *
     * @param result The Json's response that brings the result
     * @param advertisement instance that will have its values set
     * @return Error code.
     */
    public static int parseGetNextAds(String result, Advertisement advertisement) {
        int parsingStatus = Status.PARSING_ERROR;
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                parsingStatus = isResponseOk(jsonObject, "parseBlockUser");
                if(parsingStatus == Status.SUCCESS) {
                    // Values are read with opt methods, so a missing text field becomes an empty
                    // string and a missing "frequency" becomes 0.
                    advertisement.setId(jsonObject.optString("id_ad"));
                    // HH in the pattern is the 24-hour field, so afternoon times must arrive as 13
                    // to 23.
                    advertisement.setStartDate(DateUtil.convertStringToDate(jsonObject.optString("start_date"), Advertisement.DATE_FORMAT));
                    advertisement.setEndDate(DateUtil.convertStringToDate(jsonObject.optString("end_date"), Advertisement.DATE_FORMAT));
                    advertisement.setFrequency(jsonObject.optInt("frequency"));
                    // The key is read with exactly this spelling, so it has to match the server's
                    // field name character for character.
                    advertisement.setUrl(jsonObject.optString("zip-url-dowload"));
                            VLog.d(TAG,"JSON advertisement object:" + advertisement.getJson());
                }
            } catch (JSONException jse)   {
                Log.e(TAG, "DBG - <parseBlockUser> Parsing error.", jse);
            }
        }
        return parsingStatus;
    }
}
