/*
 * Checks what the application start provides and what Unity queries on the native side. Resource
 * ids are resolved. Analytics is initialized. ADM registration is started. The install referrer is
 * kept across starts. Music volume maps to integer stream steps. App, activity and intent
 * information is reported, and messages reach Unity. The start reason comes from the `idNotify`
 * extra. `resetStatics` stands in for a new process, so that the test can see what is read back
 * from storage and what throws when nothing has been initialized.
 */
package com.pelberex.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;

import com.pelberex.Host;
import com.pelberex.adm.AdmIntentService;
import com.pelberex.firebase.analytics.FirebaseAnalyticsWrapper;
import com.pelberex.resources.ProvidedResources;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;

public class AppTest extends Host {
    @Test
    public void startFindsResourcesAndStartsServices() {
        ProvidedResources res = ProvidedResources.getInstance();
        int[] ids = {res.getNotificationSmallIconId(), res.get_layout_notification_collapsed(), res.get_id_notification_title(),
                res.get_id_notification_text(), res.get_id_notification_collapsed_background_id(),
                res.get_id_notification_collapsed_icon_left_id(), res.get_id_notification_collapsed_icon_right_id(),
                res.getNotificationCollapsedBackgroundId(), res.getNotificationCollapsedIconLeftId(),
                res.getNotificationCollapsedIconRightId()};
        for (int id : ids) {
            // An id of 0 would mean the resource was not found.
            assertNotEquals(0, id);
        }
        assertEquals(0xff00ff00, res.getNotificationLightsColor());
        assertEquals(1000, res.getNotificationLightsOn());
        assertEquals("com.pelberex.zombiemotors", res.getBundleName());
        // With no referrer broadcast yet, the referrer reads as the empty string rather than null.
        assertEquals("", InstallReceiver.getInstallReferrer());
        FirebaseAnalyticsWrapper.setUserId("initialized"); // throws when the start did not initialize it
        Intent adm = shadowOf(app()).getNextStartedService();
        assertEquals(AdmIntentService.class.getName(), adm.getComponent().getClassName());
        assertTrue(adm.getStringExtra("registration_id").startsWith("amzn1.adm-registration"));
    }

    @Test
    public void resourcesAndReferrerOnlyOnceAndAfterInitialize() throws Exception {
        // The start has already initialized `ProvidedResources`, so a second `Initialize` is
        // refused.
        assertThrows(IllegalStateException.class, () -> ProvidedResources.Initialize(app()));
        resetStatics();
        // After `resetStatics` clears their static fields, both getters throw
        // `IllegalStateException` because nothing is initialized.
        assertThrows(IllegalStateException.class, ProvidedResources::getInstance);
        assertThrows(IllegalStateException.class, InstallReceiver::getInstallReferrer);
    }

    @Test
    public void installReferrerIsSavedAndReadAtTheNextStart() throws Exception {
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName())
                .putExtra("referrer", "utm_source=vk"));
        // The broadcast is handled on the main looper, so the test waits until the in-memory
        // referrer holds the value.
        assertTrue(await(() -> "utm_source=vk".equals(InstallReceiver.getInstallReferrer())));
        resetStatics();
        // With statics cleared, `Initialize` can only get the value from what the receiver saved,
        // as it would at the next start.
        InstallReceiver.Initialize(app());
        assertEquals("utm_source=vk", InstallReceiver.getInstallReferrer());
    }

    @Test
    public void musicVolume() {
        PelbeRexApplication application = PelbeRexApplication.getInstance();
        AudioManager audio = app().getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        application.setMusicVolume(0.5f);
        // The stream takes integer steps: 0.5 of max becomes max/2, using integer division.
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // `getMusicVolume` reads the step back as a fraction of max. With an odd max that is just
        // under 0.5.
        assertEquals((float) (max / 2) / max, application.getMusicVolume(), 0.0001f);
    }

    @Test
    public void appInfoForUnity() {
        // Before any activity has been opened, the activity class is already
        // `UnityPlayerActivity`.
        assertEquals(UnityPlayerActivity.class, PelbeRexApplication.getActivityClass());
        assertThrows(PelbeRexApplication.UnityPlayerCurrentActivityIsNull.class, PelbeRexApplication::getLastIntent);
        assertNull(PelbeRexApplication.getLastIntentDataString());

        Intent launch = PelbeRexApplication.getLaunchIntent();
        assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        Activity unity = openUnity(launch.setData(android.net.Uri.parse("zombiemotors://garage")));
        // The same intent object is returned, not an equal copy.
        assertSame(launch, PelbeRexApplication.getLastIntent());
        assertEquals("zombiemotors://garage", PelbeRexApplication.getLastIntentDataString());
        assertEquals("com.pelberex.zombiemotors", PelbeRexApplication.getBundleName());
        assertEquals("1.0", PelbeRexApplication.getBundleVersion());
        assertEquals(unity.getClass(), PelbeRexApplication.getActivityClass());
        // The activity class name is saved in SharedPreferences, in a file and under a key both
        // named `ACTIVITY_CLASS_NAME`.
        assertEquals(unity.getClass().getName(),
                app().getSharedPreferences("ACTIVITY_CLASS_NAME", 0).getString("ACTIVITY_CLASS_NAME", null));

        PelbeRexApplication.SendMessageToUnityObject("Game", "OnNative", "data");
        assertArrayEquals(new String[]{"Game", "OnNative", "data"}, UnityPlayer.messages.get(0));
        // The forced crash is a `RuntimeException` whose message is "ForceCrash".
        assertEquals("ForceCrash", assertThrows(RuntimeException.class, PelbeRexApplication::ForceCrashException).getMessage());
    }

    @Test
    public void startReason() {
        assertEquals(-1, Notifications.getStartReasonNotificationId()); // no activity
        // Clearing with no activity open does not throw.
        Notifications.ClearStartReasonNotificationId();
        openUnity(PelbeRexApplication.getLaunchIntent());
        assertEquals(-1, Notifications.getStartReasonNotificationId()); // no extras
        // The extra `idNotify` = 12 on the launch intent becomes the start reason.
        openUnity(PelbeRexApplication.getLaunchIntent().putExtra("idNotify", 12));
        assertEquals(12, Notifications.getStartReasonNotificationId());
        Notifications.ClearStartReasonNotificationId();
        // Once cleared, the start reason reads -1 even though the activity's intent had the extra.
        assertEquals(-1, Notifications.getStartReasonNotificationId());
    }
}
