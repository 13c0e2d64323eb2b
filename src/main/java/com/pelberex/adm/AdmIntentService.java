/*
 * Handles ADM callbacks: a new registration id is stored in a static field and forwarded to a
 * Unity object, and each incoming message with a "message" extra is parsed as notification JSON
 * and scheduled as a local alarm notification. Unregistration and registration errors are only
 * logged.
 */
package com.pelberex.adm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.pelberex.notifications.NotificationData;
import com.pelberex.unity.Notifications;
import com.unity3d.player.UnityPlayer;

/**
 * Handles registration events and messages sent by ADM and turns incoming messages into local notifications.
 */
public class AdmIntentService extends ADMMessageHandlerBase{
    static final String TAG = "AdmIntentService";
    static final String EXTRAS_MESSAGE = "message";
    static final String GO_RECEIVER_NAME = "[CM.Instance]";

    /**
     * Shared by all instances; starts empty and holds the id from the latest onRegistered call.
     */
    public static String registrationId = "";

    public AdmIntentService() {
        super(AdmIntentService.TAG);
    }

    @Override
    protected void onRegistered(final String newRegistrationId) {
        Log.i(TAG, "onRegistered '" + AdmIntentService.registrationId + "'->'" + newRegistrationId + "'");
        AdmIntentService.registrationId = newRegistrationId;

        try {
            // Failures are caught and logged so the callback still completes; the new id stays
            // stored either way.
            UnityPlayer.UnitySendMessage(GO_RECEIVER_NAME, "OnTokenRefresh", AdmIntentService.registrationId);
        } catch (Exception e) {
            Log.e(TAG, "onRegistered CloudMessaging.RegisterDevice invokation error: " + e.getMessage());
        }
    }

    @Override
    protected void onUnregistered(final String registrationId) {
        Log.i(TAG,"onRegistered " + registrationId);
        //do nothing on unregistro
    }

    @Override
    protected void onRegistrationError(final String errorId) {
        //log the error
        Log.i(TAG, "onRegistrationError " + errorId);
    }

    @Override
    protected void onMessage(final Intent intent) {
        Log.i(TAG, "onMessage");
        final Bundle extras = intent.getExtras();
        Log.i(TAG, "Received: " + extras.toString());
		
		// Since the information/data we need might be contained
        // as key value pairs, lets just print it out...
        for(String key : extras.keySet())
        {
            Object value = extras.get(key);
            Log.v(TAG, key + "|" + value.toString());
        }

        if (extras.containsKey(EXTRAS_MESSAGE)) {
            sendNotification(extras.getString(EXTRAS_MESSAGE));
        }
    }

    private void sendNotification(final String msgJson) {
        Log.v(TAG, msgJson);
        final Context ctx = getApplicationContext();
        final NotificationData notificationData = new NotificationData(msgJson);
        // Malformed JSON, or JSON missing "message", "title" or "delay", leaves the message null,
        // so nothing is scheduled.
        if (notificationData.isInvalid()) {
            return;
        }

        // Without a "notify_id" key the id is 100 plus a shared counter modulo 100, e.g. the first
        // such message gets 101.
        Notifications.AddIdsToCancel(ctx, notificationData.getMsgId());
        Notifications.SetAlarmNotification(notificationData.getMsgId(), notificationData.getTitle(), notificationData.getMessage(), notificationData.getDelayInSec(),
                1, 0, 0L, 0L, getApplicationContext());
    }
}
