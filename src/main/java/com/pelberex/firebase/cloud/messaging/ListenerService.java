package com.pelberex.firebase.cloud.messaging;

import android.content.Context;
import android.util.Log;

import com.pelberex.notifications.NotificationData;
import com.pelberex.unity.Notifications;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Принимает cloud-сообщения и публикует по ним уведомления.
 */
public class ListenerService extends FirebaseMessagingService {
    static final String TAG = "FCM.Listener";
    static final String EXTRAS_MESSAGE = "message";

    /**
     * Вызывается при появлении сообщения по cloud-message.
     * @param message содержит в себе данные присланного сообщения.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        final String from = message.getFrom();
        final Map<String, String> data = message.getData();

        Log.d(TAG, "onMessageReceived from:"+from);
        // toString(2) can throw JSONException; it is caught so a logging failure never prevents
        // the notification.
        try {
            Log.d(TAG, "onMessageReceived data:\n" + new JSONObject(data).toString(2));
        } catch (JSONException e) {
            Log.d(TAG, "Error", e);
            e.printStackTrace();
        }

        onMessage(from, data);
    }

    /**
     * Ищет в данных ключ "{@link ListenerService#EXTRAS_MESSAGE message}" и отправляет уведомление по {@link ListenerService#sendNotification(String)}.
     * @param from Отправитель сообщения.
     * @param data Данные сообщения.
     */
    private void onMessage(final String from, final Map<String, String> data) {
        // The "message" value must itself be a JSON string in the format NotificationData parses.
        if (data.containsKey(EXTRAS_MESSAGE)) {
            sendNotification(data.get(EXTRAS_MESSAGE));
        }
    }

    /**
     * Парсинг сообщения и публикация уведомления.
     *
     * @param msgJson JSON с параметрами публикуемого уведомления.
     */
    private void sendNotification(final String msgJson) {
        Log.v(TAG, msgJson);
        final NotificationData notificationData = new NotificationData(msgJson);
        // Messages lacking message, title or delay, or with malformed JSON, are dropped silently.
        if (notificationData.isInvalid()) {
            return;
        }

        final Context ctx = getApplicationContext();
        Notifications.AddIdsToCancel(ctx, notificationData.getMsgId());
        // Unlike the ADM path, this passes the picture URL and picture message, both empty strings
        // when absent.
        Notifications.SetAlarmNotification(notificationData.getMsgId(), notificationData.getTitle(), notificationData.getMessage(), notificationData.getDelayInSec(),
                1, 0, 0L, 0L, getApplicationContext(),
                notificationData.getPictureURL(), notificationData.getPictureMessage());
    }
}
