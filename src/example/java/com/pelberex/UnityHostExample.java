/*
 * Drives the application's native side the way Unity, Android and the user would, in one long run:
 * app start, install referrer, the launch activity, local notifications through alarms, a
 * notification tap, cancelling, FCM and ADM pushes, analytics, screen recording and the VK flow.
 * State carries from step to step through the plug-in's static fields, `UnityPlayer.messages` and
 * Robolectric's alarm, notification and activity shadows. Work done on background threads shows up
 * only after the main looper runs, so each such step is followed by `await`. The run ends by
 * printing every message that reached Unity.
 */
package com.pelberex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.pelberex.adm.AdmIntentService;
import com.pelberex.firebase.analytics.FirebaseAnalyticsWrapper;
import com.pelberex.firebase.cloud.messaging.IDListenerService;
import com.pelberex.unity.InstallReceiver;
import com.pelberex.unity.Notifications;
import com.pelberex.unity.PelbeRexApplication;
import com.pelberex.videocapture.IActivityResultListener;
import com.pelberex.videocapture.IRecordProcessCallbacks;
import com.pelberex.videocapture.RecordParams;
import com.pelberex.videocapture.ScreenRecordManager;
import com.sun.net.httpserver.HttpServer;
import com.talvevan.vk.unity.VKUnityAuthActivity;
import com.talvevan.vk.unity.VKUnityCommunicator;
import com.talvevan.vk.unity.VKUnityDialogActivity;
import com.unity3d.player.UnityPlayer;
import com.vk.api.VKApiServer;
import com.vk.sdk.VKServiceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part (and, where a job waits on another host, that host's part) under Robolectric,
 * which has already created the real PelbeRexApplication from the manifest. Run: mvn test -Dtest=UnityHostExample
 */
public class UnityHostExample extends Host {

    @Test
    public void playUnity() throws Exception {
        // `peekNextStartedService` leaves the ADM registration intent queued. The ADM step further
        // down takes it with `getNextStartedService` and hands it to `AdmIntentService`.
        System.out.println("== app start: push token " + IDListenerService.getToken()
                + ", ADM registration handed to " + shadowOf(app()).peekNextStartedService());

        // Google Play's referrer broadcast; read back at the next start.
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName())
                .putExtra("referrer", "utm_source=example"));
        // The default of "" makes the length test pass only once a referrer has been saved.
        // `await` runs the main looper so that the broadcast gets handled, and it gives up after
        // ten seconds.
        await(() -> InstallReceiver.loadInstallReferrer(app(), "").length() > 0);
        // Passing null as the default shows whether a value was saved, as distinct from the
        // default coming back.
        System.out.println("== install referrer: " + InstallReceiver.getInstallReferrer()
                + ", saved: " + InstallReceiver.loadInstallReferrer(app(), null));

        // `openUnity` builds `UnityPlayerActivity` with `setup()`. The returned activity is the
        // one that later starts the recording, VK login and share-dialog activities.
        Activity unity = openUnity(PelbeRexApplication.getLaunchIntent());
        // This runs only after an activity is open. `AppTest` shows that `getLastIntent` throws
        // `UnityPlayerCurrentActivityIsNull` when there is none.
        System.out.println("== app info: " + PelbeRexApplication.getBundleName() + " "
                + PelbeRexApplication.getBundleVersion() + ", activity " + PelbeRexApplication.getActivityClass().getName()
                + ", last intent " + PelbeRexApplication.getLastIntent() + ", data " + PelbeRexApplication.getLastIntentDataString());
        // The call is recorded in `UnityPlayer.messages` as `{object, method, data}`, as `AppTest`
        // checks.
        PelbeRexApplication.SendMessageToUnityObject("GameManager", "OnNative", "hello");
        try {
            // This throws a `RuntimeException` with the message "ForceCrash". It is caught so that
            // the run goes on.
            PelbeRexApplication.ForceCrashException();
        } catch (RuntimeException e) {
            System.out.println("ForceCrashException on the UI thread: " + e.getMessage());
        }

        PelbeRexApplication application = PelbeRexApplication.getInstance();
        // `AppTest` shows that the stream volume becomes an integer share of the maximum: 0.5
        // gives max/2. The value read back is that integer divided by max, so it can differ
        // slightly from 0.4.
        application.setMusicVolume(0.4f);
        System.out.println("== music volume set to 0.4, read " + application.getMusicVolume());

        // Local notifications, one with a picture served from this machine, one with a picture file.
        HttpServer server = pictureServer();
        // The file lives in the app's cache directory. Notification 4 and the VK share dialog both
        // read it later, so it must still exist at those points.
        File pictureFile = new File(app().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(pictureFile)) {
            out.write(png());
        }
        // This is the string overload. How the numeric arguments are used shows up in the printout
        // from `printAlarms`.
        Notifications.SetAlarmNotification(1, "Garage", "Your car is repaired", 60, 1, 0, 0, 3600_000);
        // This is the overload that takes the title and text as UTF-8 bytes, plus an empty string
        // and an empty byte array as its last two arguments.
        Notifications.SetAlarmNotification(2, "Daily".getBytes(StandardCharsets.UTF_8), "Come back!".getBytes(StandardCharsets.UTF_8),
                3600, 0, 1, 86400_000, 0, "", new byte[0]);
        // The server was bound to port 0, so the system chose a free port. That port is read back
        // here to build the picture URL.
        Notifications.SetAlarmNotification(3, "Zombies", "A new wave", 10, 1, 0, 0, 0,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/picture.png", "Look at them");
        // This picture comes from a local file path rather than a URL.
        Notifications.SetAlarmNotification(4, "Car", "New paint", 10, 0, 0, 0, 0, pictureFile.getPath(), "");
        printAlarms("== alarms set");
        fireAlarms(Notifications.ACTION_SEND);
        // The server stays up until all four notifications are shown, because notification 3 names
        // a picture on it. If the count never reaches four, `await` returns false after ten
        // seconds and the run goes on regardless.
        await(() -> notifications().length == 4);
        server.stop(0);
        printNotifications("== notifications after the alarms fired");
        // This fires the remaining alarms, the ones carrying `ACTION_EXPIRE`. The next printout
        // shows which notifications survived them.
        fireAlarms(Notifications.ACTION_EXPIRE);
        printNotifications("after the expiry alarm");

        // The user taps notification 3: Android opens the launch activity with its intent.
        notification(3).contentIntent.send();
        // Sending the content intent records the activity start in the application shadow. Opening
        // Unity with that intent lets the start reason be read from its extras.
        unity = openUnity(shadowOf(app()).getNextStartedActivity());
        // `AppTest`'s `startReason` shows this value is the `idNotify` extra of the open
        // activity's intent, or -1 when that extra is absent.
        System.out.println("== start reason: " + Notifications.getStartReasonNotificationId());
        Notifications.ClearStartReasonNotificationId();
        // `AppTest` shows this reads -1 once the start reason has been cleared.
        System.out.println("after ClearStartReasonNotificationId: " + Notifications.getStartReasonNotificationId());

        // Cancelling.
        Notifications.CancelAlarmNotification(3);
        // The id list is kept per context. `PushTest` shows that ids come back as strings, for
        // example "7".
        Notifications.AddIdsToCancel(app(), 2);
        System.out.println("== ids kept to cancel: " + Notifications.GetIdsToCancel(app()));
        // The alarm printout that follows shows what this call and `CancelAlarmNotification(3)`
        // removed.
        Notifications.CancelRegisteredNotifs(app());
        printAlarms("alarms after CancelAlarmNotification(3) and CancelRegisteredNotifs");
        Notifications.CancelAlarmNotificationsAll();
        printNotifications("notifications after CancelAlarmNotificationsAll");

        // FCM push messages reach ListenerService: one good, one with bad JSON.
        pushFcm("{\"message\":\"Fuel is full\",\"title\":\"Garage\",\"delay\":0,\"notify_id\":7}");
        // `PushTest` shows that bad JSON is only logged ("Bad json format" under the tag
        // NotificationData) and schedules no alarm.
        pushFcm("{\"message\":\"broken\"");
        fireAlarms(Notifications.ACTION_SEND);
        // The count is exactly one only if the earlier notifications were all removed by
        // `CancelAlarmNotificationsAll`. A different count shows up only in the printout, because
        // `await`'s result is ignored here.
        await(() -> notifications().length == 1);
        printNotifications("== notifications after the pushes");

        // FCM token event.
        Robolectric.buildService(IDListenerService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        System.out.println("== token to Unity: " + unityMessage("OnTokenRefresh"));

        // ADM: the registration that the app start asked for, then a message.
        Robolectric.buildIntentService(AdmIntentService.class, shadowOf(app()).getNextStartedService()).create().handleIntent();
        System.out.println("== ADM id to Unity: " + unityMessage("OnTokenRefresh"));
        // `PushTest` shows that a message without title or `notify_id` schedules nothing. This one
        // has both, so an alarm is set.
        Robolectric.buildIntentService(AdmIntentService.class, new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .putExtra("message", "{\"message\":\"Amazon says hi\",\"title\":\"ADM\",\"delay\":0,\"notify_id\":8}"))
                .create().handleIntent();
        fireAlarms(Notifications.ACTION_SEND);
        // The two notifications are the FCM one (7) and this ADM one (8).
        await(() -> notifications().length == 2);
        printNotifications("ADM message shown");

        // Analytics.
        FirebaseAnalyticsWrapper.setUserId("player-42");
        FirebaseAnalyticsWrapper.setAnalyticsCollectionEnabled(true);
        FirebaseAnalyticsWrapper.setUserProperty("car", "pickup");
        FirebaseAnalyticsWrapper.setCurrentScreen("Garage");
        Bundle params = new Bundle();
        params.putInt("level", 3);
        FirebaseAnalyticsWrapper.logEvent("level_up", params);
        System.out.println("== analytics calls reached FirebaseAnalytics:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            System.out.println("  " + item.msg);
        }

        // Screen recording: Unity's activity hands the results to the listener that Init returns.
        System.out.println("== recording available before Init: " + ScreenRecordManager.IsAvailable());
        // The listener returned by `Init` is the one the activity's results must reach. The run
        // calls its two result methods directly, in place of the activity.
        IActivityResultListener listener = ScreenRecordManager.Init(unity);
        RecordParams recordParams = new RecordParams();
        recordParams.width = 640;
        recordParams.height = 360;
        recordParams.outputName = "zombies";
        // `Start` asks for capture permission by starting an activity for result from the Unity
        // activity, which the next line reads back. Which callback runs is printed.
        ScreenRecordManager.Start(recordParams, new IRecordProcessCallbacks() {
            public void onStart() {
                System.out.println("recording: onStart");
            }

            public void onDeny() {
                System.out.println("recording: onDeny");
            }
        });
        System.out.println("capture permission asked: " + shadowOf(unity).getNextStartedActivityForResult().intent);
        // `captureGranted` builds the system's answer: a media projection binder, wrapped in the
        // intent extra that the media projection service reads.
        listener.onScreenPermissionRequestResult(Activity.RESULT_OK, captureGranted());
        // The output path comes from `recordParams` and the activity.
        try (FileOutputStream out = new FileOutputStream(recordParams.getOutputFilename(unity))) {
            out.write("the encoder's bytes".getBytes(StandardCharsets.UTF_8)); // Robolectric's MediaRecorder writes none
        }
        // After stopping, the recorder asks for `WRITE_EXTERNAL_STORAGE`, and the next line prints
        // that request.
        ScreenRecordManager.Stop();
        System.out.println("write permission asked: " + String.join(",", shadowOf(unity).getLastRequestedPermission().requestedPermissions));
        // The grant is recorded in the shadow before the listener hears the result, so a
        // permission check made while saving passes.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        listener.onWriteExternalPermissionRequestResult(Activity.RESULT_OK);
        // The copy is expected under the public Movies folder, in a subfolder named after the
        // activity title. The 19 UTF-8 bytes written above give a length of 19 if they arrived.
        File saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES),
                unity.getTitle() + "/" + recordParams.getFilename());
        System.out.println("saved recording: " + saved + " (" + saved.length() + " bytes)");
        ScreenRecordManager.ShareLast();
        // `ShareLast` starts a share activity. Its intent carries a MIME type and the recording's
        // URI in `EXTRA_STREAM`.
        Intent share = shadowOf(app()).getNextStartedActivity();
        System.out.println("shared: " + share.getType() + " " + share.getParcelableExtra(Intent.EXTRA_STREAM));

        // VK, with VK's API server on this machine.
        VKApiServer vk = VKApiServer.start();
        VKUnityCommunicator.UnityCall_Init("{\"app_id\":5123456}");
        System.out.println("== VK init: " + unityMessage("Native_OnInitComplete"));
        // Authorizing starts `VKUnityAuthActivity` from the Unity activity. That activity in turn
        // starts VK's login activity for a result, which is built on the next lines.
        VKUnityCommunicator.UnityCall_Authorize("{\"perms\":[\"friends\",\"wall\"]}");
        VKUnityAuthActivity auth = Robolectric.buildActivity(VKUnityAuthActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
        Intent loginIntent = shadowOf(auth).getNextStartedActivityForResult().intent;
        VKServiceActivity vkLogin = Robolectric.buildActivity(VKServiceActivity.class, loginIntent).setup().get();
        // What VK's login page returns to VK's login activity, which then answers VKUnityAuthActivity.
        vkLogin.onActivityResultPublic(VKServiceActivity.VKServiceType.Authorization.getOuterCode(), Activity.RESULT_OK,
                new Intent().putExtra("extra-token-data", "access_token=vk-token-1&expires_in=0&user_id=77&email=rider@example.com"));
        // This passes the login activity's result code and intent back to `VKUnityAuthActivity`,
        // finishing the chain that a device would run on its own.
        shadowOf(auth).receiveResult(loginIntent, shadowOf(vkLogin).getResultCode(), shadowOf(vkLogin).getResultIntent());
        // The new token reaches Unity from a background thread, hence the `await`.
        await(() -> unityMessage("Native_OnReceivedNewToken") != null);
        System.out.println("== VK new token: " + unityMessage("Native_OnReceivedNewToken"));
        System.out.println("VK authorize: " + unityMessage("Native_OnAuthComplete"));

        VKUnityCommunicator.UnityCall_CallAPI("{\"method\":\"wall.post\",\"params\":{\"message\":\"hi\"},\"request_id\":16}");
        // Only one of the two messages is expected, so the run waits for either. The other one
        // prints as null.
        await(() -> unityMessage("Native_OnRequestError") != null || unityMessage("Native_OnRequestCallback") != null);
        System.out.println("== VK API: " + unityMessage("Native_OnRequestCallback") + " " + unityMessage("Native_OnRequestError"));

        // `photoFile` points at the PNG written earlier, so the dialog reads a real picture.
        VKUnityCommunicator.UnityCall_OpenShareDialog("{\"request_id\":9,\"params\":{\"text\":\"I survived\",\"title\":\"Share\","
                + "\"link\":\"https://example.com\",\"linkCaption\":\"Zombie Motors\",\"photoFile\":\"" + pictureFile.getPath() + "\"}}");
        VKUnityDialogActivity dialog = Robolectric.buildActivity(VKUnityDialogActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
        System.out.println("== VK share dialog shown: " + dialog.getSupportFragmentManager().getFragments());
        // The user presses VK's Send button.
        ((android.support.v4.app.DialogFragment) dialog.getSupportFragmentManager().getFragments().get(0)).getDialog()
                .findViewById(com.vk.sdk.R.id.sendButton).performClick();
        await(() -> unityMessage("Native_OnShareDialogResult") != null);
        // This shows whether the activity finished after reporting, and what the server received.
        System.out.println("VK share result: " + unityMessage("Native_OnShareDialogResult") + ", activity finishing: " + dialog.isFinishing()
                + ", VK's posts: " + vk.posts);

        VKUnityCommunicator.UnityCall_ForceLogout();
        await(() -> unityMessage("Native_OnTokenHasExpired") != null);
        System.out.println("== VK logout: " + unityMessage("Native_OnTokenHasExpired"));

        System.out.println("== installed from VK catalog: " + VKUnityCommunicator.IsInstaledFromCatalog());

        System.out.println("== every message that reached Unity:");
        // Each entry is `{object, method, data}` in arrival order. `unityMessage` scans the same
        // list and keeps the last match.
        for (String[] message : UnityPlayer.messages) {
            System.out.println("  " + message[0] + "." + message[1] + "(" + message[2] + ")");
        }
    }

    /**
     * This prints one line per active notification, with the picture and collapsed view shown only
     * as present or absent.
     */
    private static void printNotifications(String heading) {
        System.out.println(heading + ":");
        for (StatusBarNotification shown : notifications()) {
            Notification notification = shown.getNotification();
            System.out.println("  #" + shown.getId() + " channel " + notification.getChannelId()
                    + " title " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " text " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " picture " + (notification.extras.get(Notification.EXTRA_PICTURE) != null)
                    + " collapsed view " + (notification.contentView != null)
                    + " sound " + notification.sound);
        }
    }

    private static void printAlarms(String heading) {
        System.out.println(heading + ":");
        // For each alarm, the intent wrapped in its `PendingIntent` gives the action and the
        // `idNotify` extra. The extra prints as -1 when it is missing.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            System.out.println("  " + intent.getAction() + " #" + intent.getIntExtra("idNotify", -1)
                    + " at " + alarm.triggerAtTime + " every " + alarm.interval);
        }
    }
}
