/*
 * Drives the notification entry points as Unity calls them, then checks the alarms they leave with
 * the alarm manager, fires those alarms and inspects what gets posted. Most tests follow the same
 * order: schedule, fire, await, assert. The receiver posts asynchronously, so the checks poll with
 * await instead of reading the result at once. Cancellation is covered for shown notifications,
 * pending alarms and ids kept in shared preferences for a later cancel. The last test parses the
 * JSON form of a notification without any alarms.
 */
package com.pelberex.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.QueuedWork;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.pelberex.Host;
import com.pelberex.notifications.NotificationData;
import com.pelberex.resources.ProvidedResources;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

public class NotificationsTest extends Host {
    /**
     * Reads the intent held by the PendingIntent of the index-th scheduled alarm, in the order the
     * alarm manager reports them, so tests can check the action and extras that alarm would
     * deliver.
     */
    private static Intent alarmIntent(int index) {
        return shadowOf(alarms().getScheduledAlarms().get(index).operation).getSavedIntent();
    }

    @Test
    public void localNotificationIsPostedTappedAndExpires() {
        long before = System.currentTimeMillis();
        // The asserts below read this call as id 5, title, message, a delay of 60 seconds
        // (scheduled as 60_000 ms) and a lifetime of 3600_000 ms after which an expire alarm
        // follows the send alarm.
        Notifications.SetAlarmNotification(5, "Garage", "Car repaired", 60, 1, 0, 0, 3600_000);
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        ScheduledAlarm send = scheduled.get(0);
        assertEquals(Notifications.ACTION_SEND, alarmIntent(0).getAction());
        // The trigger time comes from the clock inside the call, so it can only be bounded: before
        // + 60_000 within one second allows for the time the call itself takes.
        assertEquals(before + 60_000, send.triggerAtTime, 1000);
        assertEquals(Notifications.ACTION_EXPIRE, alarmIntent(1).getAction());
        // This check is exact because the expiry is computed from the send alarm's trigger time,
        // not from the clock: send time + 3600_000 ms.
        assertEquals(send.triggerAtTime + 3600_000, scheduled.get(1).triggerAtTime);

        fireAlarms(Notifications.ACTION_SEND);
        assertTrue(await(() -> notification(5) != null));
        // Picks the registered NotificationBroadcastReceiver out of the application's receivers,
        // because its shadow holds the pending result of the broadcast it handled.
        BroadcastReceiver receiver = shadowOf(app()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof NotificationBroadcastReceiver).findFirst().get().broadcastReceiver;
        assertTrue(shadowOf(receiver).wentAsync()); // the broadcast holds the process until it is posted
        // The future of the goAsync pending result completes only when the receiver finishes it,
        // so waiting on it proves the broadcast was released after posting.
        ShadowBroadcastPendingResult broadcast = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
        assertTrue(await(() -> broadcast.getFuture().isDone()));
        Notification shown = notification(5);
        ProvidedResources res = ProvidedResources.getInstance();
        // The icon, colour, LED colour and LED off-time checks take their expected values from
        // ProvidedResources, so they follow whatever resources the app supplies.
        assertEquals("default_channel_id", shown.getChannelId());
        assertEquals("Garage", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Car repaired", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(res.getNotificationSmallIconId(), shown.getSmallIcon().getResId());
        assertEquals(res.getNotificationIconColor(), shown.color);
        assertEquals(res.getNotificationLightsColor(), shown.ledARGB);
        assertEquals(res.getNotificationLightsOff(), shown.ledOffMS);
        // The first call yields a raw-resource sound URI, while the call in
        // repeatingAlarmFromUnityBytesHasNoExpiry yields none.
        assertEquals("android.resource://com.pelberex.zombiemotors/raw/notification", shown.sound.toString());

        // The tap intent targets the launch activity's component and carries the notification id
        // under "idNotify", which lets the game tell which notification opened it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PelbeRexApplication.getLaunchIntent().getComponent(), tap.getComponent());
        assertEquals(5, tap.getIntExtra("idNotify", -1));

        // Firing the expire alarm scheduled 3600_000 ms after the send must remove notification 5.
        fireAlarms(Notifications.ACTION_EXPIRE);
        assertNull(notification(5));
    }

    @Test
    public void repeatingAlarmFromUnityBytesHasNoExpiry() {
        // The byte-array overload takes the title and message as UTF-8 bytes, followed by a
        // picture URL and picture-message bytes, both empty here. The arguments 1 and 86400_000
        // produce a single alarm repeating every 86400_000 ms. No expire alarm is scheduled, even
        // though a lifetime of 3600_000 is passed.
        Notifications.SetAlarmNotification(6, "Daily".getBytes(StandardCharsets.UTF_8), "Come back".getBytes(StandardCharsets.UTF_8),
                10, 0, 1, 86400_000, 3600_000, "", new byte[0]);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(86400_000, alarms().getScheduledAlarms().get(0).interval);
        // The message travels in the alarm intent's "Message" extra already decoded from its
        // bytes, so the receiver needs no charset.
        assertEquals("Come back", alarmIntent(0).getStringExtra("Message"));
        fireAlarms(Notifications.ACTION_SEND);
        assertTrue(await(() -> notification(6) != null));
        assertNull(notification(6).sound);
    }

    @Test
    public void eachTapOpensItsOwnNotification() {
        // Two zero-delay notifications are fired by one fireAlarms call, and each must keep its
        // own PendingIntent.
        Notifications.SetAlarmNotification(1, "A", "first", 0, 0, 0, 0, 0);
        Notifications.SetAlarmNotification(2, "B", "second", 0, 0, 0, 0, 0);
        fireAlarms(Notifications.ACTION_SEND);
        assertTrue(await(() -> notifications().length == 2));
        // If the two tap PendingIntents matched, Android would reuse one and both would report the
        // same idNotify. Checking ids 1 and 2 separately catches that.
        for (int id = 1; id <= 2; id++) {
            PendingIntent tap = notification(id).contentIntent;
            assertEquals(id, shadowOf(tap).getSavedIntent().getIntExtra("idNotify", -1));
        }
    }

    @Test
    public void pictureFromServerOrFileGivesBigPictureWithCollapsedView() throws Exception {
        // One notification loads its picture over local HTTP and the other from a file in the
        // cache directory, so both loading paths produce a big picture.
        HttpServer server = pictureServer();
        File file = new File(app().getCacheDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        try {
            Notifications.SetAlarmNotification(3, "Zombies", "A new wave", 0, 1, 0, 0, 0,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/picture.png", "Look");
            Notifications.SetAlarmNotification(4, "Car", "New paint", 0, 1, 0, 0, 0, file.getPath(), "");
            fireAlarms(Notifications.ACTION_SEND);
            assertTrue(await(() -> notifications().length == 2));
        } finally {
            // The server is stopped only after the await, so both downloads have finished before
            // its port closes, even when the await fails.
            server.stop(0);
        }
        ProvidedResources res = ProvidedResources.getInstance();
        for (int id = 3; id <= 4; id++) {
            Notification shown = notification(id);
            assertNotNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));
            // Both notifications must use the collapsed layout that ProvidedResources names as
            // their content view.
            assertEquals(res.get_layout_notification_collapsed(), shown.contentView.getLayoutId());
        }
        // The summary is the picture message when one is given ("Look"). With an empty picture
        // message, notification 4 shows its message text instead.
        assertEquals("Look", notification(3).extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals("New paint", notification(4).extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test
    public void receiverSkipsANotificationWithoutTitleAndMessage() throws Exception {
        // With both title and message null, the receiver must post nothing.
        Notifications.SetAlarmNotification(9, null, null, 0, 0, 0, 0, 0);
        fireAlarms(Notifications.ACTION_SEND);
        // There is no event to await when nothing is posted, so the test sleeps half a second to
        // let the asynchronous receiver run before counting.
        Thread.sleep(500);
        assertEquals(0, notifications().length);
    }

    @Test
    public void cancelAlarmsAndShownNotifications() throws Exception {
        openUnity(PelbeRexApplication.getLaunchIntent());
        Notifications.SetAlarmNotification(1, "A", "shown", 0, 0, 0, 0, 0);
        fireAlarms(Notifications.ACTION_SEND);
        assertTrue(await(() -> notification(1) != null));
        Notifications.SetAlarmNotification(2, "B", "pending", 60, 0, 0, 0, 0);
        Notifications.SetAlarmNotification(3, "C", "registered", 60, 0, 0, 0, 0);

        // CancelAlarmNotification removes shown notification 1 and pending alarm 2, which leaves
        // only id 3's alarm scheduled.
        Notifications.CancelAlarmNotification(1);
        Notifications.CancelAlarmNotification(2);
        assertNull(notification(1));
        assertEquals(1, alarms().getScheduledAlarms().size());

        // AddIdsToCancel keeps ids in shared preferences for a later CancelRegisteredNotifs, and
        // GetIdsToCancel returns both of them.
        Notifications.AddIdsToCancel(app(), 2);
        Notifications.AddIdsToCancel(app(), 3);
        assertEquals("[2, 3]", Notifications.GetIdsToCancel(app()).toString());
        QueuedWork.waitToFinish(); // as Android does before the process may end
        // The waitToFinish above flushes pending preference writes, so reading the XML file proves
        // id 3 was written to disk and not only held in memory.
        File kept = new File(app().getDataDir(), "shared_prefs/LocalNotifsToCancel.xml");
        assertTrue(new String(Files.readAllBytes(kept.toPath())).contains(">3<"));
        // Both kept ids are cancelled, and the alarm for 3 goes with them. Id 2 was already
        // cancelled, so a second cancel must not fail.
        Notifications.CancelRegisteredNotifs(app());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        Notifications.SetAlarmNotification(4, "D", "shown", 0, 0, 0, 0, 0);
        fireAlarms(Notifications.ACTION_SEND);
        assertTrue(await(() -> notification(4) != null));
        // A repeating alarm and shown notification 4 exist together, so
        // CancelAlarmNotificationsAll must clear both kinds.
        Notifications.SetAlarmNotification(3, "C", "repeating", 60, 0, 1, 60_000, 0);
        Notifications.CancelAlarmNotificationsAll();
        assertEquals(0, notifications().length);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void notificationDataParsing() {
        // Truncated JSON is marked invalid, and its getters and toJsonObject return null instead
        // of throwing.
        NotificationData bad = new NotificationData("{\"message\":");
        assertTrue(bad.isInvalid());
        assertNull(bad.getTitle());
        assertNull(bad.toJsonObject());

        NotificationData noTitle = new NotificationData("{\"message\":\"m\",\"delay\":1}");
        assertTrue(noTitle.isInvalid());

        // Optional fields fall back to defaults: period 0, category null, picture URL an empty
        // string.
        NotificationData minimal = new NotificationData("{\"message\":\"m\",\"title\":\"t\",\"delay\":5}");
        assertFalse(minimal.isInvalid());
        assertEquals(5, minimal.getDelayInSec());
        assertEquals(0, minimal.getPeriodInSec());
        assertNull(minimal.getCategoryID());
        assertEquals("", minimal.getPictureURL());
        // Without notify_id an id is generated, and the test only bounds it strictly between 100
        // and 200.
        assertTrue(minimal.getMsgId() > 100 && minimal.getMsgId() < 200);

        NotificationData full = new NotificationData("{\"message\":\"m\",\"title\":\"t\",\"delay\":0,\"notify_id\":42,"
                + "\"period\":60,\"category\":7,\"picture_url\":\"http://x/p.png\",\"picture_message\":\"pm\"}");
        assertEquals(42, full.getMsgId());
        assertEquals(60, full.getPeriodInSec());
        // A numeric category, 7, comes back as the string "7".
        assertEquals("7", full.getCategoryID());
        assertEquals("pm", full.getPictureMessage());
    }
}
