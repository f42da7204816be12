/*
 * Carries one parsed server response item as a name and message pair, and maps each ResponseType
 * to the element name that item carries in server responses. EmailTemplateManager compares item
 * names against these strings; for example, INVITATION_TEXT maps to "invitationtext".
 */
package com.rendavo.android.mobileassistant.models.validation;

public class DemeterResponse
{

    /**
     * The message is the value text of an item, and responseName is the element name it is paired
     * with.
     */
    private String message;
    private String responseName;
    /**
     * Because this field is static, every call to getResponseType overwrites the same field,
     * shared by all instances and threads, before returning it.
     */
    private static String responseString;

    /**
     * There are thirteen constants, and each is handled by exactly one case in getResponseType.
     */
    public enum ResponseType { SCODE_RESPONSE, UNICODE_RESPONSE, SERVERCHALLENGE_RESPONSE, AUTHTOKEN_RESPONSE,OWNER_ID,AUDIO_CONFERENCE_CODE,WEB_ROOM_CODE_RESPONSE,WEB_LOGIN_RESPONSE,WEBROOM_RESPONSE,INVITATION_TEXT, INVITATION_TIMESTAMP, ACE_ERROR_MESSAGE, TOKEN_EXPIRATION }
    

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String paramMessage)
    {
        message = paramMessage;
    }

    public String getResponseName()
    {
        return responseName;
    }

    public void setResponseName(String paramResponseName)
    {
        responseName = paramResponseName;
    }

    /**
     * A null type throws NullPointerException at the switch. For example, TOKEN_EXPIRATION returns
     * "token.conference.expiry.hh" and INVITATION_TIMESTAMP returns "ts".
     */
    public static String getResponseType(ResponseType type)
    {
        switch (type)
        {
        case SCODE_RESPONSE:
            responseString = "SCODE";
            break;
        case UNICODE_RESPONSE:
            responseString = "Unicode";
            break;
        case SERVERCHALLENGE_RESPONSE:
            responseString = "ServerChallenge";
            break;
        case AUTHTOKEN_RESPONSE:
            responseString = "AUTHTOKEN";
            break;
        case WEB_ROOM_CODE_RESPONSE:
            responseString = "webroomcode";
            break;
        case WEB_LOGIN_RESPONSE:
            responseString = "weblogin";
            break;
        case WEBROOM_RESPONSE:
            responseString = "webroom";
            break;
        case INVITATION_TEXT:
            responseString = "invitationtext";
            break;
        case INVITATION_TIMESTAMP:
            responseString = "ts";
            break;
        case ACE_ERROR_MESSAGE:
            responseString = "AceErrorMessage";
            break;
        case TOKEN_EXPIRATION:
            responseString = "token.conference.expiry.hh";
            break;
        case OWNER_ID:
            responseString = "ownerId";
            break;
        case AUDIO_CONFERENCE_CODE:
            responseString = "audioconferencecode";
            break;
        }
        
        return responseString;
    }
}
