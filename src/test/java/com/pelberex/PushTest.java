/*
 * Checks the push paths end to end. An FCM message becomes an alarm and then a notification, while
 * bad JSON is only logged. The FCM token and the ADM registration id reach Unity's
 * `OnTokenRefresh`. An ADM message becomes a notification, while one without a title schedules
 * nothing. Alarms fire only when `fireAlarms` is called, so each notification check comes after
 * it.
 */
package com.pelberex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.pelberex.adm.AdmIntentService;
import com.pelberex.firebase.cloud.messaging.IDListenerService;
import com.pelberex.unity.Notifications;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class PushTest extends Host {
    @Test
    public void fcmMessageBecomesANotificationAndBadJsonIsOnlyLogged() {
        pushFcm("{\"message\":\"Fuel is full\",\"title\":\"Garage\",\"delay\":30,\"notify_id\":7,\"picture_message\":\"pm\"}");
        // A delay of 30 means 30 seconds: the trigger time is about 30,000 ms from now, within
        // 1,000 ms.
        assertEquals(30_000, alarms().getScheduledAlarms().get(0).triggerAtTime - System.currentTimeMillis(), 1000);
        // The `notify_id` is kept as the string "7" in the ids to cancel.
        assertTrue(Notifications.GetIdsToCancel(app()).contains("7"));
        fireAlarms(Notifications.ACTION_SEND);
        // `await` returns false after ten seconds, so the `assertTrue` fails if the notification
        // never appears.
        assertTrue(await(() -> notification(7) != null));
        assertEquals("Fuel is full", notification(7).extras.getString(Notification.EXTRA_TEXT));

        pushFcm("{\"message\":\"broken\"");
        assertEquals("Bad json format", ShadowLog.getLogsForTag("NotificationData").get(0).msg);
        // The list being empty shows that bad JSON scheduled nothing. It also requires the alarm
        // fired earlier to be gone.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        fireAlarms(Notifications.ACTION_SEND);
        // Firing again adds nothing, so only notification 7 remains.
        assertEquals(1, notifications().length);
    }

    @Test
    public void fcmTokenReachesUnity() {
        Robolectric.buildService(IDListenerService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        assertEquals(IDListenerService.getToken(), unityMessage("OnTokenRefresh"));
        // The token goes to the Unity object "[CM.Instance]".
        assertEquals("[CM.Instance]", com.unity3d.player.UnityPlayer.messages.get(0)[0]);
    }

    @Test
    public void admRegistrationReachesUnityAndMessageBecomesANotification() {
        // This is the registration intent started at app start. `AppTest` shows it targets
        // `AdmIntentService` and carries `registration_id`.
        Intent registration = shadowOf(app()).getNextStartedService();
        Robolectric.buildIntentService(AdmIntentService.class, registration).create().handleIntent();
        assertEquals(registration.getStringExtra("registration_id"), unityMessage("OnTokenRefresh"));
        // The same id is also kept in `AdmIntentService.registrationId`.
        assertEquals(AdmIntentService.registrationId, unityMessage("OnTokenRefresh"));

        Robolectric.buildIntentService(AdmIntentService.class, new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .putExtra("message", "{\"message\":\"Amazon says hi\",\"title\":\"ADM\",\"delay\":0,\"notify_id\":8}"))
                .create().handleIntent();
        fireAlarms(Notifications.ACTION_SEND);
        assertTrue(await(() -> notification(8) != null));
        assertEquals("ADM", notification(8).extras.getString(Notification.EXTRA_TITLE));
        // This message has neither a title nor a `notify_id`.
        Robolectric.buildIntentService(AdmIntentService.class, new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .putExtra("message", "{\"message\":\"no title\",\"delay\":0}")).create().handleIntent();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
