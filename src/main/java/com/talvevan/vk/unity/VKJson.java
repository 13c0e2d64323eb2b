/*
 * Converts VK SDK objects (access tokens, errors, requests, parameters, responses) and the
 * outcomes of init, login and sharing into JSONObjects keyed by the public constants declared
 * here; the same keys are read back by the dialog activity when it parses a share request. The
 * builders nest: the init and auth results embed the token object, the share and auth results
 * embed the error object, and the response converter embeds the request converter, which embeds
 * the parameter converter. Every method catches JSONException by printing the stack trace and
 * returns whatever was put before the failure, so callers get a possibly partial object rather
 * than an exception.
 */
package com.talvevan.vk.unity;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VKJson
{
    /**
     * Top-level key of a raw API reply; only its value is copied out by the response converter,
     * under the public json key.
     */
    private static final String KEY_RESPONSE = "response";

    /**
     * Field names shared by every writer and reader of this JSON; changing a value changes the
     * format that both sides see.
     */
    public static final String KEY_APP_ID = "app_id";
    public static final String KEY_ERROR = "error";
    public static final String KEY_CODE = "code";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_STATUS = "status";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_USER_ID = "userID";
    public static final String KEY_ACCESS_TOKEN = "accessToken";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_REQUEST = "request";
    public static final String KEY_METHOD = "method";
    public static final String KEY_REQUEST_ID = "request_id";
    public static final String KEY_PERMS = "perms";
    public static final String KEY_PARAMS = "params";
    public static final String KEY_JSON = "json";

    /**
     * Keys of the params object that the dialog activity reads when it builds a share dialog.
     */
    public static final String KEY_SHARE_TITLE = "title";
    public static final String KEY_SHARE_TEXT = "text";
    public static final String KEY_SHARE_PHOTO = "photo";
    public static final String KEY_SHARE_PHOTO_FILE = "photoFile";
    public static final String KEY_SHARE_LINK = "link";
    public static final String KEY_SHARE_LINK_CAPTION = "linkCaption";
    public static final String KEY_SHARE_POST_ID = "postID";

    /**
     * Values written under the status key; the share result uses all three, while the init and
     * auth results use only success and error.
     */
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_ERROR = "error";
    public static final String STATUS_CANCELLED = "cancelled";

    /**
     * A null token yields an empty object, not null; email is added only when present, so readers
     * must treat it as optional.
     */
    public static JSONObject ToJSON(VKAccessToken inToken)
    {
        JSONObject json = new JSONObject();
        if (inToken != null)
        {
            try
            {
                json.put(KEY_ACCESS_TOKEN, inToken.accessToken);
                json.put(KEY_USER_ID, inToken.userId);
                if (inToken.email != null)
                {
                    json.put(KEY_EMAIL, inToken.email);
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return json;
    }

    public static JSONObject ToJSON(VKResponse inResponse)
    {
        JSONObject json = new JSONObject();
        try
        {
            // The nested request object carries the method name and params alongside the result.
            json.put(KEY_REQUEST, ToJSON(inResponse.request));
            // Only the value under the reply's response key is kept; get throws JSONException if
            // that key is absent, leaving an object holding just the request.
            json.put(KEY_JSON, inResponse.json.get(KEY_RESPONSE));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Error takes precedence over cancellation, and postID is written only on success; e.g. (true,
     * 5, null) yields {status: cancelled} with no postID, and (false, 5, err) yields status error
     * plus the error object, again with no postID.
     */
    public static JSONObject ShareResultToJSON(boolean isCancelled, int postID, VKError error)
    {
        JSONObject json = new JSONObject();

        try
        {
            if (error != null)
            {
                json.put(KEY_ERROR, ToJSON(error));
                json.put(KEY_STATUS, STATUS_ERROR);
            }
            else if (isCancelled)
            {
                json.put(KEY_STATUS, STATUS_CANCELLED);
            }
            else
            {
                json.put(KEY_STATUS, STATUS_SUCCESS);
                json.put(KEY_SHARE_POST_ID, postID);
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Status reflects only isOK, and the token is attached independently, so an error result may
     * still carry a token and a success result may lack one.
     */
    public static JSONObject InitResultToJSON(boolean isOK, VKAccessToken inToken)
    {
        JSONObject json = new JSONObject();
        try
        {
            if (isOK)
            {
                json.put(KEY_STATUS, STATUS_SUCCESS);
            }
            else
            {
                json.put(KEY_STATUS, STATUS_ERROR);
            }

            if (inToken != null)
            {
                json.put(KEY_TOKEN, ToJSON(inToken));
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Success is decided by the presence of the token alone; with neither a token nor an error the
     * result is just {status: error}.
     */
    public static JSONObject AuthResultToJSON(VKAccessToken inToken, VKError inError)
    {
        JSONObject json = new JSONObject();
        try
        {
            if (inToken != null)
            {
                json.put(KEY_STATUS, STATUS_SUCCESS);
                json.put(KEY_TOKEN, ToJSON(inToken));
            } else
            {
                json.put(KEY_STATUS, STATUS_ERROR);
                if (inError != null)
                {
                    json.put(KEY_ERROR, ToJSON(inError));
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject ToJSON(VKError inError)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put(KEY_CODE, inError.errorCode);
            // The message is the error's toString text rather than a dedicated message field.
            json.put(KEY_MESSAGE, inError.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return json;
    }

    public static JSONObject ToJSON(VKRequest inRequest)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put(KEY_METHOD, inRequest.methodName);
            json.put(KEY_PARAMS, ToJSON(inRequest.getMethodParameters()));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject ToJSON(VKParameters inParams)
    {
        JSONObject json = new JSONObject();
        try
        {
            // An entry whose value JSONObject rejects aborts the loop, leaving only the entries
            // copied before it.
            for (Map.Entry<String, Object> entry : inParams.entrySet())
            {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }
}
