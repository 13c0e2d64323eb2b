package com.pelberex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.FileProvider;

import com.pelberex.firebase.cloud.messaging.ListenerService;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.vk.sdk.VKSdk;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Plays the parts of the hosts that are not here (Android's system, the user), for the tests and the example. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the Unity activity, as Android does with the launch intent or a notification's tap. */
    public static Activity openUnity(Intent intent) {
        // setup() creates, starts and resumes the activity, so it becomes the current one that
        // getLastIntent and the start reason read.
        return Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (background threads post to it), for up to ten seconds. */
    public static boolean await(BooleanSupplier condition) {
        // 200 tries with 50 ms sleeps give about ten seconds. On timeout this returns false rather
        // than throwing, so callers that don't assert the result carry on.
        for (int i = 0; i < 200; i++) {
            // Idle before the first check so that work already posted runs first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Wrapped because the callers don't declare InterruptedException.
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    public static StatusBarNotification[] notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    public static Notification notification(int id) {
        for (StatusBarNotification shown : notifications()) {
            if (shown.getId() == id) {
                return shown.getNotification();
            }
        }
        // Returns null when no shown notification has this id.
        return null;
    }

    /** Firebase delivers a push message to the app's messaging service. */
    public static void pushFcm(String json) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "1234567890").putExtra("message", json);
        Robolectric.buildService(ListenerService.class, intent).create().startCommand(0, 1);
    }

    /** Fires every scheduled alarm whose intent has this action, and waits for the broadcasts to be handled. */
    public static void fireAlarms(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Alarms whose saved intent has any other action stay scheduled.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms().fireAlarm(alarm);
            }
        }
        // This runs only what is already posted. Work from other threads still needs await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last data that reached this Unity method, or null. */
    public static String unityMessage(String method) {
        String data = null;
        // Later messages overwrite earlier ones, so the result is the latest.
        for (String[] message : UnityPlayer.messages) {
            if (message[1].equals(method)) {
                data = message[2];
            }
        }
        return data;
    }

    /** The system's answer to a granted screen capture request: a media projection token. */
    public static Intent captureGranted() {
        Binder binder = new Binder();
        // asBinder returns the binder. Other methods return false, 0 or null by return type, so a
        // method returning another primitive, such as long, would fail when null is unboxed.
        IInterface projection = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return method.getName().equals("asBinder") ? binder
                            : type == boolean.class ? false : type == int.class ? 0 : null;
                });
        // attachInterface makes queryLocalInterface return the proxy, so asInterface on this
        // binder yields it without IPC.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        // A device keeps this change (a callback before capture) off for apps that target below 34.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != 269849258L;
            }
        });
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** A picture, as a server or a file would hold it. */
    public static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** A server on this machine that serves png() at /picture.png. */
    public static HttpServer pictureServer() throws Exception {
        byte[] png = png();
        // Port 0 picks a free port, which callers read with getAddress().getPort(). A backlog of 0
        // means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/picture.png", exchange -> {
            // Giving the length up front sends the body with a fixed Content-Length.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Robolectric makes a new application for each test but keeps static fields: reset the plug-in's. */
    @After
    public void resetStatics() throws Exception {
        // VKSdk keeps its token listeners in a static list. Clear it so the last test's listeners
        // are not called.
        Field trackers = VKSdk.class.getDeclaredField("sVKTokenListeners");
        trackers.setAccessible(true);
        ((List<?>) trackers.get(null)).clear();
        Field paths = FileProvider.class.getDeclaredField("sCache"); // each test has its own folders
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // Cleared so unityMessage sees only this test's messages.
        UnityPlayer.messages.clear();
        for (String name : new String[]{"com.pelberex.resources.ProvidedResources",
                "com.pelberex.firebase.analytics.FirebaseAnalyticsWrapper", "com.pelberex.unity.InstallReceiver",
                "com.pelberex.videocapture.ScreenRecordManager", "com.pelberex.unity.PelbeRexApplication",
                "com.unity3d.player.UnityPlayer", "com.talvevan.vk.unity.VKUnityCommunicator",
                "com.talvevan.vk.unity.VKUnityAuthActivity", "com.talvevan.vk.unity.VKUnityDialogActivity",
                "com.vk.sdk.VKAccessToken"}) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Final fields can't be set and primitives can't take null, so those keep their
                // values across tests.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    Object[] constants = field.getType().getEnumConstants();
                    // Enum fields get their first constant and all others get null. Accessors such
                    // as getInstance then throw IllegalStateException until Initialize runs again.
                    field.set(null, constants == null ? null : constants[0]);
                }
            }
        }
    }
}
