/*
 * Connects a Unity game to the VK Android SDK. Static UnityCall_ methods take JSON strings from
 * Unity and drive SDK setup, login, API calls, logout and the share dialog. Results go back to
 * Unity as JSON through UnitySendMessage, which calls named methods on one game object. A single
 * tracker instance, created by UnityCall_Init, reports token changes. UnityCall_Init must run
 * before UnityCall_ForceLogout, which calls that instance.
 */
package com.talvevan.vk.unity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.payments.VKPaymentsReceiver;
import com.vk.sdk.util.VKJsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKUnityCommunicator extends VKAccessTokenTracker
{
    /**
     * Every message goes to the Unity game object with this exact name, so the scene object must
     * keep it.
     */
    private static final String UNITY_COMMUNICATOR_GAME_OBJECT_NAME = "VKCommunicator";

    /**
     * Each name must match a method on the Unity-side script, since UnitySendMessage calls the
     * method by name.
     */
    private static final String UNITY_RECEIVED_NEW_TOKEN = "Native_OnReceivedNewToken";
    private static final String UNITY_TOKEN_HAS_EXPIRED = "Native_OnTokenHasExpired";
    private static final String UNITY_ON_AUTH_COMPLETE = "Native_OnAuthComplete";
    private static final String UNITY_ON_INIT_COMPLETE = "Native_OnInitComplete";
    private static final String UNITY_REQUEST_CALLBACK = "Native_OnRequestCallback";
    private static final String UNITY_REQUEST_ERROR = "Native_OnRequestError";
    private static final String UNITY_SHARE_DIALOG_RESULT = "Native_OnShareDialogResult";


    private static final String TAG = "[VKUnityCommunicator]";

    /**
     * Stays null until UnityCall_Init sets it; after that, further init calls are refused.
     */
    private static VKUnityCommunicator sInstance;

    private VKUnityCommunicator()
    {}

    @Override
    public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken)
    {
        // A null new token with a non-null old one counts as expiry. A change from null to null
        // sends nothing.
        if (newToken == null)
        {
            if (oldToken != null)
            {
                onTokenExpired(oldToken);
            }
        }
        else
        {
            onReceiveNewToken(newToken);
        }
    }

    private void onTokenExpired(VKAccessToken expiredToken)
    {
        SendMessageToUnity(UNITY_TOKEN_HAS_EXPIRED, VKJson.ToJSON(expiredToken));
    }
    private void onReceiveNewToken(VKAccessToken newToken)
    {
        SendMessageToUnity(UNITY_RECEIVED_NEW_TOKEN, VKJson.ToJSON(newToken));
    }

    /**
     * The requestID is merged into the response JSON so Unity can match the reply to the call it
     * made.
     */
    static public void OnRequestComplete(VKResponse inResponse, int requestID)
    {
        SendMessageToUnity(UNITY_REQUEST_CALLBACK, requestID, VKJson.ToJSON(inResponse));
    }

    static public void OnRequestError(VKError vkError, int requestID)
    {
        SendMessageToUnity(UNITY_REQUEST_ERROR, requestID, VKJson.ToJSON(vkError));
    }

    /**
     * The error is only logged here, and it also goes into the result JSON. The dialog activity is
     * told it closed before Unity hears the result.
     */
    static public void OnShareDialogResult(int requestID, boolean isCancelled, int postID, VKError error)
    {
        if (error != null)
        {
            Log.e(TAG, error.toString());
        }
        VKUnityDialogActivity.OnShareDialogClosed();

        SendMessageToUnity(UNITY_SHARE_DIALOG_RESULT, requestID, VKJson.ShareResultToJSON(isCancelled, postID, error));
    }

    /**
     * The SDK turns the activity result into a token or an error. Both paths send the same Unity
     * method, with the other argument null.
     */
    static public void OnAuthResult(int requestCode, int resultCode, Intent data)
    {
        VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>()
        {
            public void onResult(VKAccessToken res)
            {
                SendMessageToUnity(UNITY_ON_AUTH_COMPLETE, VKJson.AuthResultToJSON(res, null));
            }

            public void onError(VKError error)
            {
                SendMessageToUnity(UNITY_ON_AUTH_COMPLETE, VKJson.AuthResultToJSON(null, error));
            }
        });
    }

    /**
     * This adds the id to the caller's object in place. If the put throws, nothing is sent to
     * Unity.
     */
    private static void SendMessageToUnity(String methodName, int requestID, JSONObject json)
    {
        try
        {
            json.put(VKJson.KEY_REQUEST_ID, requestID);
            SendMessageToUnity(methodName, json);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private static void SendMessageToUnity(String methodName, JSONObject json)
    {
        try
        {
            // If the native Unity bridge is unavailable, the message is dropped and only logged.
            UnityPlayer.UnitySendMessage(UNITY_COMMUNICATOR_GAME_OBJECT_NAME, methodName, json.toString());
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.e(TAG, "UnitySendMessage failed: " + e.getMessage());
        }
    }

    static public void UnityCall_Init(String inData)
    {
        // A repeat call only logs, and no init-complete message is sent.
        if (sInstance != null)
        {
            Log.e(TAG, "Already has instance. UnityCall_Init() should be called only once!");
        }
        else
        {
            // Any exception from parsing, a missing app id or SDK setup sets status to false.
            // Unity still gets an init-complete message.
            boolean status = true;
            VKAccessToken accessToken = null;

            try
            {
                JSONObject data = new JSONObject(inData);

                int appId = data.getInt(VKJson.KEY_APP_ID);

                // The instance is set before SDK setup. If setup then throws, sInstance stays set
                // and later init calls are refused. If getInt throws, it stays null and init can
                // be retried.
                sInstance = new VKUnityCommunicator();

                Context curActivityContext = UnityPlayer.currentActivity.getApplicationContext();
                VKSdk.customInitialize(curActivityContext, appId, "");
                sInstance.startTracking();

                // A restored saved session puts its token into the init result; otherwise
                // accessToken stays null.
                if(VKSdk.wakeUpSession(curActivityContext))
                {
                    accessToken = VKAccessToken.currentToken();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                status = false;
            }

            JSONObject json = VKJson.InitResultToJSON(status, accessToken);
            SendMessageToUnity(UNITY_ON_INIT_COMPLETE, json);
        }
    }

    static public void UnityCall_Authorize(String inData)
    {
        try
        {
            JSONObject data = new JSONObject(inData);

            // If KEY_PERMS holds ["friends","wall"], perms becomes a two-element array. A missing
            // key throws, login never starts and Unity gets no reply.
            JSONArray jsonArrayPermissions = data.getJSONArray(VKJson.KEY_PERMS);
            String[] perms = new String[jsonArrayPermissions.length()];
            for (int i = 0; i < jsonArrayPermissions.length(); i++)
            {
                perms[i] = jsonArrayPermissions.getString(i);
            }

            VKUnityAuthActivity.Login(UnityPlayer.currentActivity, perms);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    static public void UnityCall_CallAPI(String inData)
    {
        try
        {
            JSONObject data = new JSONObject(inData);

            String methodName = data.getString(VKJson.KEY_METHOD);
            VKParameters parameters = null;

            // Parameters are optional; without them the request is built with null parameters.
            if (data.has(VKJson.KEY_PARAMS))
            {
                parameters = new VKParameters(VKJsonHelper.getMap(data, VKJson.KEY_PARAMS));
            }

            VKRequest request = new VKRequest(methodName, parameters);

            // A missing request id throws after the request is built, so it never runs and Unity
            // gets no callback.
            int reqId = data.getInt(VKJson.KEY_REQUEST_ID);

            VKUnityRequestListener requestListener = new VKUnityRequestListener(reqId);
            request.executeWithListener(requestListener);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    static public void UnityCall_ForceLogout()
    {
        // The token is read before logout so the expiry message can still carry it.
        VKAccessToken token = VKAccessToken.currentToken();
        VKSdk.logout();
        // VK SDK 1.6.9 drops the token on logout without telling the trackers
        sInstance.onVKAccessTokenChanged(token, null);
    }

    static public void UnityCall_OpenShareDialog(String inData)
    {
        // The raw JSON string is passed to the dialog activity unparsed.
        VKUnityDialogActivity.Show(UnityPlayer.currentActivity, inData);
    }

    static public boolean IsInstaledFromCatalog()
    {
        return VKPaymentsReceiver.sInstaledFromVK;
    }
}
