/*
 * Shows or cancels a local notification described by an intent's extras. onReceive reads the
 * extras and cancels the notification when the expire flag is set. It drops intents that have
 * neither a title nor a message, then builds a PendingIntent that relaunches the app carrying the
 * notification id. It then calls goAsync and runs doNotify on a new thread, since doNotify may
 * download a picture over the network. doNotify loads the optional picture, makes sure the channel
 * exists, picks either a big-picture layout or a big-text layout, and posts the notification under
 * the same id.
 */
package com.pelberex.unity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelberex.resources.ProvidedResources;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    final static String LOG_TAG = "Notification";

    /**
     * Extra keys the sender must use with matching types: idNotify is an int, sExpires a boolean,
     * bUseSound an int where any non-zero value means true, and the picture and text keys are
     * strings.
     */
    public static final String EXTRAS_ID_NOTIFY = "idNotify";
    public static final String EXTRAS_EXPIRES = "sExpires";

    public static final String EXTRAS_TITLE = "Title";
    public static final String EXTRAS_MESSAGE = "Message";
    public static final String EXTRAS_USE_SOUND = "bUseSound";
    public static final String EXTRAS_PICTURE_URL = "PictureURL";
    public static final String EXTRAS_PICTURE_MESSAGE = "PictureMessage";

    /**
     * Every notification is posted on this one channel; on Android O and above it is created on
     * first use.
     */
    public final static String CHANNEL_ID = "default_channel_id";
    public final static String CHANNEL_DESCRIPTION = "Default Channel";

    @Override
    public void onReceive(final Context context, Intent intent) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Bundle extras = intent.getExtras();
        // -1 is the fallback when the extra is missing. The same value serves as the notification
        // id and as the PendingIntent request code.
        final int idNotify = extras.getInt(EXTRAS_ID_NOTIFY, -1);
        Log.i(LOG_TAG, "onReceive #" + idNotify);
        boolean expire = extras.getBoolean(EXTRAS_EXPIRES, false);
        // An expire intent only removes the notification with this id and shows nothing.
        if (expire) {
            Log.i(LOG_TAG, "[Notifications][Native] notification #" + idNotify + " was expired!");
            notificationManager.cancel(idNotify);
            return;
        }

        final String title = extras.getString(EXTRAS_TITLE);
        final String message = extras.getString(EXTRAS_MESSAGE);
        // For example, 0 gives false, while 1 or 5 give true.
        final Boolean bUseSound = extras.getInt(EXTRAS_USE_SOUND, 0) == 0 ? false : true;
        final String pictureURL = extras.getString(EXTRAS_PICTURE_URL);
        final String pictureMessage = extras.getString(EXTRAS_PICTURE_MESSAGE);

        // Only when both are null is there nothing to show; if just one is null, processing
        // continues.
        if (title == null && message == null) {
            Log.i(LOG_TAG, "[Notifications][Native] onReceive() - NULLS");
            return;
        }
        String action = intent.getAction();
        Log.i(LOG_TAG, "[Notifications][Native] onReceive(). #" + action
                + ";  title:" + title + "; message:" + message
                + "; bUseSound:" + bUseSound.toString()
                + "; idNotify:" + Integer.toString(idNotify));

        // getLaunchIntent throws IllegalStateException when the package has no launch intent.
        Intent startActivity = PelbeRexApplication.getLaunchIntent();
        // Carries the id to the launched activity so it can tell which notification opened it.
        startActivity.putExtra(NotificationBroadcastReceiver.EXTRAS_ID_NOTIFY, idNotify);
        startActivity.putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID);
        // Using idNotify as the request code keeps a separate PendingIntent for each id.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same id.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, idNotify, startActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.i(LOG_TAG, "pendingIntent.hash=" + pendingIntent.hashCode());
        // goAsync keeps the broadcast alive after onReceive returns, so the thread has time to
        // download the picture. finish sits in a finally block so it runs even if doNotify throws.
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            public void run() {
                try {
                    doNotify(context, notificationManager, idNotify, title, message, bUseSound, pictureURL, pictureMessage, pendingIntent);
                } finally {
                    pendingResult.finish();
                }
            }
        }).start();
    }

    /**
     * Runs on the worker thread. The picture is fetched before the builder is made, so a failed
     * download (null bitmap) just falls back to the text layout.
     */
    private void doNotify(final Context context, final NotificationManager notificationManager,
                          int idNotify, String title, String message, Boolean bUseSound, String pictureURL, String pictureMessage,
                          PendingIntent pendingIntent) {
        Log.i(LOG_TAG, "[Notifications] doNotify() - START");
        Bitmap remote_picture = null;
        if (pictureURL != null && pictureURL.length() > 0) {
            // Any value starting with "http", which includes https, is downloaded; anything else
            // is read as a local file path. Both return null on failure.
            if (pictureURL.startsWith("http")) {
                remote_picture = BitmapLoader.downloadImage(pictureURL);
            } else {
                remote_picture = BitmapFactory.decodeFile(pictureURL);
            }
        }

        ProvidedResources res = ProvidedResources.getInstance();
        int notification_small_icon = res.getNotificationSmallIconId();
        int notification_icon_color = res.getNotificationIconColor();

        int notification_lights_color = res.getNotificationLightsColor();
        int notification_lights_on = res.getNotificationLightsOn();
        int notification_lights_off = res.getNotificationLightsOff();

        // Runs before posting, so on Android O and above the channel named in the builder exists.
        checkCreateDefaultChannel(notificationManager);
        final NotificationCompat.Builder builder =
                (new NotificationCompat.Builder(context, CHANNEL_ID))
        ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(LOG_TAG, "[Notifications] doNotify() - using CHANNEL_ID=" + CHANNEL_ID);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setColor(notification_icon_color);
        }
        if (bUseSound) {
            // Points at the raw resource named notification inside this app's own package.
            final Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification");
            builder.setSound(alarmSound);
        }
        // The custom-layout path needs both API 16 or higher and a decoded bitmap; otherwise the
        // text style is used.
        boolean needNotificationWithPicture = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (remote_picture != null));
        if (needNotificationWithPicture) {
            // For example, an empty pictureMessage with message "Hi" gives "Hi"; a non-empty
            // pictureMessage always wins.
            String summaryText = (pictureMessage != null && pictureMessage.length() > 0) ? pictureMessage : message;
            RemoteViews contentView = createNotificationCollapsedView(context, res, title, summaryText);
            // The custom collapsed view takes the place of the title and text, and the big picture
            // with its summary shows when expanded. AutoCancel removes the notification when it is
            // tapped.
            builder
                    .setContent(contentView)
                    .setContentIntent(pendingIntent)
                    .setLights(notification_lights_color, notification_lights_on, notification_lights_off)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(remote_picture)
                            .setSummaryText(summaryText))
                    .setAutoCancel(true)
                    .setSmallIcon(notification_small_icon)
                    .setWhen(System.currentTimeMillis())
            ;
        } else {
            // BigTextStyle lets a long message expand in full instead of being cut to one line.
            builder
                    .setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setLights(notification_lights_color, notification_lights_on, notification_lights_off)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setSmallIcon(notification_small_icon)
                    .setWhen(System.currentTimeMillis())
            ;
        }
        Log.i(LOG_TAG, "[Notifications] doNotify() - builder.build()");
        final Notification notification = builder.build();
        Log.i(LOG_TAG, "[Notifications] doNotify() - notificationManager.notify(idNotify, notification)");
        // Posting with an idNotify already in use replaces the earlier notification with that id.
        notificationManager.notify(idNotify, notification);
        Log.i(LOG_TAG, "[Notifications] doNotify() - END");
    }

    @NonNull
    private RemoteViews createNotificationCollapsedView(Context context, ProvidedResources res, String title, String text) {
        Log.v(BitmapLoader.TAG, "createNotificationCollapsedView");
        final RemoteViews contentView =
                new RemoteViews(
                        res.getBundleName(),
                        res.get_layout_notification_collapsed()
                );
        contentView.setTextViewText(res.get_id_notification_title(), title);
        contentView.setTextViewText(res.get_id_notification_text(), text);

        contentView.setImageViewResource(
                res.get_id_notification_collapsed_background_id(),
                res.getNotificationCollapsedBackgroundId());
        contentView.setImageViewResource(
                res.get_id_notification_collapsed_icon_left_id(),
                res.getNotificationCollapsedIconLeftId());
        contentView.setImageViewResource(
                res.get_id_notification_collapsed_icon_right_id(),
                res.getNotificationCollapsedIconRightId());
        return contentView;
    }

    /**
     * Does nothing below Android O. On O and above it creates the high-importance channel only
     * when it is absent; an existing channel is reused unchanged.
     */
    private void checkCreateDefaultChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
            if (channel == null) {
                channel = new NotificationChannel(CHANNEL_ID, CHANNEL_DESCRIPTION, NotificationManager.IMPORTANCE_HIGH);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(true);

                notificationManager.createNotificationChannel(channel);
            }
            Log.i(LOG_TAG, "[Notifications] checkCreateDefaultChannel() - channel ready");
        }
    }
}
