/*
 * Resolves, once per process, the notification resources the app package supplies (a small icon, a
 * collapsed layout with its view ids, background and side icon drawables, and integer values for
 * icon color and lights) and exposes them through getters. Initialize must be called before
 * getInstance; it builds the single instance, which looks up each name in the context's own
 * package. Unresolved ids stay 0 and are only logged, but integer values are read at once, so a
 * missing integer resource makes construction throw.
 */
package com.pelberex.resources;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public class ProvidedResources {

    final String TAG = "ProvidedResources";
    private int _notificationSmallIconId;
    private int _notificationIconColor;

    private int _notificationLightsColor;
    private int _notificationLightsOn;
    private int _notificationLightsOff;

    private int _notificationCollapsedBackgroundId;
    private int _notificationCollapsedIconLeftId;
    private int _notificationCollapsedIconRightId;

    private int _layout_notification_collapsed;
    private int _id_notification_title;
    private int _id_notification_text;

    private int _id_notification_collapsed_background_id;
    private int _id_notification_collapsed_icon_left_id;
    private int _id_notification_collapsed_icon_right_id;

    private String bundleName;

    /**
     * Each value is looked up by its resource name; the local res is needed only for the four
     * integer reads at the end.
     */
    private ProvidedResources (Context context) {
        Resources res = context.getResources();
        String packageName = context.getPackageName();
        Log.v(TAG, "Initialization, packageName: " + packageName);
        _notificationSmallIconId = getIdentifier(context, "notification_small_icon", "drawable");

        _layout_notification_collapsed = getIdentifier(context, "notification_collapsed", "layout");
        _id_notification_title = getIdentifier(context, "notification_title", "id");
        _id_notification_text = getIdentifier(context, "notification_text", "id");
        _id_notification_collapsed_background_id = getIdentifier(context, "notification_collapsed_background_id", "id");
        _id_notification_collapsed_icon_left_id = getIdentifier(context, "notification_collapsed_icon_left_id", "id");
        _id_notification_collapsed_icon_right_id = getIdentifier(context, "notification_collapsed_icon_right_id", "id");

        _notificationCollapsedBackgroundId = getIdentifier(context, "notification_collapsed_background", "drawable");
        _notificationCollapsedIconLeftId = getIdentifier(context, "notification_collapsed_icon_left", "drawable");
        _notificationCollapsedIconRightId = getIdentifier(context, "notification_collapsed_icon_right", "drawable");

        // Resources.getInteger throws NotFoundException for id 0, so a missing integer resource
        // aborts Initialize and leaves _instance null, unlike the drawable, layout and id lookups
        // above.
        _notificationIconColor = res.getInteger(getIdentifier(context, "notification_icon_color", "integer"));

        _notificationLightsColor = res.getInteger(getIdentifier(context, "notification_lights_color", "integer"));
        _notificationLightsOn = res.getInteger(getIdentifier(context, "notification_lights_on", "integer"));
        _notificationLightsOff = res.getInteger(getIdentifier(context, "notification_lights_off", "integer"));
    }

    /**
     * Returns the id of name under type defType (for example "drawable" or "id") in the context's
     * package. It also stores that package name in bundleName, so bundleName is set once the
     * constructor has made its first lookup.
     */
    private int getIdentifier(Context context, String name, String defType) {
        Resources res = context.getResources();
        String packageName = context.getPackageName();
        this.bundleName = packageName;

        int Id = res.getIdentifier(name, defType, packageName);
        // Resources.getIdentifier returns 0 when no resource matches, and real resource ids are
        // never 0, so 0 marks a failed lookup.
        final int failId = 0;
        if (Id == failId) {
            Log.e(TAG, "Resource not found: " + defType + "." + name);
        }
        return Id;
    }

    public int getNotificationSmallIconId() {
        return _notificationSmallIconId;
    }

    /**
     * Set only by Initialize; a second Initialize throws instead of replacing it.
     */
    static ProvidedResources _instance = null;
    public static void Initialize(Context context) {
        if (_instance != null) {
            throw new IllegalStateException("Already initialized.");
        }
        _instance = new ProvidedResources(context);
    }

    /**
     * Throws if Initialize was never called or if its constructor threw.
     */
    public static ProvidedResources getInstance() {
        if (_instance == null) {
            throw new IllegalStateException("Call Initialize first.");
        }
        return _instance;
    }

    public int getNotificationIconColor() {
        return _notificationIconColor;
    }

    public int getNotificationLightsColor() {
        return _notificationLightsColor;
    }

    public int getNotificationLightsOn() {
        return _notificationLightsOn;
    }

    public int getNotificationLightsOff() {
        return _notificationLightsOff;
    }

    /**
     * These three return drawable ids, while the get_id_notification_collapsed_* getters below
     * return view ids inside the collapsed layout.
     */
    public int getNotificationCollapsedBackgroundId() {
        return _notificationCollapsedBackgroundId;
    }

    public int getNotificationCollapsedIconLeftId() {
        return _notificationCollapsedIconLeftId;
    }

    public int getNotificationCollapsedIconRightId() {
        return _notificationCollapsedIconRightId;
    }

    /**
     * Layout id for the collapsed notification view, or 0 if the package lacks that layout.
     */
    public int get_layout_notification_collapsed() {
        return _layout_notification_collapsed;
    }

    public int get_id_notification_title() {
        return _id_notification_title;
    }

    public int get_id_notification_text() {
        return _id_notification_text;
    }

    /**
     * Package name used for every lookup, recorded by getIdentifier.
     */
    public String getBundleName() {
        return bundleName;
    }

    /**
     * View id inside the collapsed layout, or 0 if missing.
     */
    public int get_id_notification_collapsed_background_id() {
        return _id_notification_collapsed_background_id;
    }

    public int get_id_notification_collapsed_icon_left_id() {
        return _id_notification_collapsed_icon_left_id;
    }

    public int get_id_notification_collapsed_icon_right_id() {
        return _id_notification_collapsed_icon_right_id;
    }
}
