/*
 * String constants for key names and a few fixed values, grouped into general, picture,
 * advertisement, profile and connection sections.
 */
package br.com.draroren.pics4date.manager;

public interface CommunicationParam {

    String STATUS_CODE = "statuscode";
    String STATUS_MESSAGE = "statusmessage";
    String PROFILE_ID = "profileid";
    String ADRESSEE_ID = "addresseeid";
    String SENDER_ID = "senderid";
    String SENDER_NAME = "sendername";
    String ID_TOS = "id_tos";
    String URL_TOS = "url";
    String CHANGES_TOS = "changes";
    String CONTACTS = "contacts";
    String MATCHES = "matches";
    String MESSAGES = "messages";
    String LOCALE = "locale";
    String LAST_NOTIFICATION = "last_notification";

    /**
     * Picture params
     */
    String IMAGE = "image";
    String PICTURE_FACE = "face";
    String PICTURE_BUST = "bust";
    String PICTURE_BODY = "body";
    String REPORT_PIC_FACE = "r_face";
    String REPORT_PIC_BUST = "r_bust";
    String REPORT_PIC_BODY = "r_body";
    String NO_FACE = "no_face";
    String NO_BUST = "no_bust";
    String NO_BODY = "no_body";

    /**
     * Advertisement params
     */
    String ID_AD = "id_ad";
    /**
     * Unlike the other keys, this value uses hyphens and its own spelling; it has to stay exactly
     * as written, since matching is character for character.
     */
    String ZIP_URL = "zip-url-dowload";
    String ZIP_PATH = "zip_path";
    String LAST_SHOW_ADS_DATE = "last_show_ads_date";
    String FREQUENCY = "frequency";
    String START_DATE = "start_date";
    String END_DATE = "end_date";

    String NAME = "name";
    String BIRTHDATE = "birthdate";
    String CITY = "city";
    String LATITUDE = "latitude";
    String LONGITUDE = "longitude";
    /**
     * SEX and INTEREST hold strings worded differently from the constant names, so search by the
     * string itself when tracing where they are read.
     */
    String SEX = "iam";
    String INTEREST = "lookingfor";
    String DATE_TIME = "datetime";
    String ADRESSEE_NAME = "addresseename";
    String MATCH = "match";
    String MESSAGE = "message";
    String BLOCK = "block";
    String BLOCKED = "blocked";
    String CREATED_AT = "created_at";

    /**
     * Other Connection params
     */
    String DEVICE_TOKEN = "device_token";
    String DEVICE_SYSTEM = "device_system";
    String DEVICE_ANDROID = "android";
    String ANSWER = "answer";
    /**
     * These three hold short answer values rather than key names.
     */
    String ANSWER_YES = "Y";
    String ANSWER_NO = "N";
    String ANSWER_CHAT = "CHAT";
    String JUSTIFICATION = "justification";
    String WEB_USER_ID = "wsid";
}
