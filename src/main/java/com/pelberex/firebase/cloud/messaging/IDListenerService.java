package com.pelberex.firebase.cloud.messaging;

import android.util.Log;

import com.pelberex.unity.PelbeRexApplication;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Использует аналог {@link FirebaseInstanceIdService#onTokenRefresh} для отправления полученного идентификатора по {@link PelbeRexApplication#SendMessageToUnityObject}
 */
public class IDListenerService extends FirebaseInstanceIdService {

    static final String TAG = "FCM.InstanceIdService";
    static final String UNITY_OBJECT = "[CM.Instance]";
    static final String MESSAGE_RECEIVER = "OnTokenRefresh";

    /**
     * Вызывается, когда системой происходит обновление токена.
     * Получив токен, вызывает {@link IDListenerService#sendRegistrationToServer} для отпрвки его по {@link PelbeRexApplication#SendMessageToUnityObject}.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Отпраляет токен.
     *
     * @param token Любое приходящее значение.
     */
    private void sendRegistrationToServer(String token) {
        PelbeRexApplication.SendMessageToUnityObject(UNITY_OBJECT, MESSAGE_RECEIVER, token);
    }

    /**
     * Возвращает текущий токен.
     * @return Текущий токен или null.
     */
    public static String getToken(){
        Log.d(TAG, "Try get token.");
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Token: " + token);
        return token;
    }
}
