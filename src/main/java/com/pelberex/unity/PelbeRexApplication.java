/*
 * Application subclass that stores itself in a static field so static helpers can reach a Context.
 * In onCreate it initializes app-wide services in order: provided resources, install referrer,
 * Firebase, analytics, then Amazon Device Messaging when that class loads. Its static methods find
 * the activity class, launch intent, package name and version, and the current activity's intent.
 * They also send messages to Unity objects and read or set the music volume as a fraction. Helpers
 * that go through getInstance throw until onCreate has run.
 */
package com.pelberex.unity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.pelberex.adm.AdmIntentService;
import com.pelberex.firebase.analytics.FirebaseAnalyticsWrapper;
import com.pelberex.firebase.cloud.messaging.IDListenerService;
import com.pelberex.resources.ProvidedResources;
import com.google.firebase.FirebaseApp;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class PelbeRexApplication extends Application {

    /**
     * Set in onCreate and cleared in onTerminate; getInstance throws while it is null.
     */
    private static PelbeRexApplication instance = null;

    private static final String TAG = "PelbeRexApplication";

    public static PelbeRexApplication getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Application not initialized");
        }
        return instance;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "OnCreate");
        // Set before any initializer runs, so code they call can already use getInstance.
        instance = this;
        super.onCreate();
        Log.d(TAG, "Init provided resources.");
        ProvidedResources.Initialize(this);
        Log.d(TAG, "Init install receiver.");
        InstallReceiver.Initialize(this);

        Log.d(TAG, "Init FirebaseApp.");
        // Firebase is set up here, ahead of the push-token and analytics calls below.
        FirebaseApp.initializeApp(getApplicationContext());
        Log.d(TAG, "FirebaseApp initialized.");

        Log.d(TAG, "Push token:" + IDListenerService.getToken());
        Log.d(TAG, "Init FirebaseAnalyticsWrapper.");
        FirebaseAnalyticsWrapper.initialize(this);

        TryInitADM();
    }

    /**
     * Returns the current music-stream level divided by its maximum; for example, 7 of 15 gives
     * about 0.467.
     */
    public float getMusicVolume()
    {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return (float) currentVolume / maxVolume;
    }

    /**
     * value is a fraction of the maximum, and the product is truncated: 0.5 with a maximum of 15
     * sets 7.
     */
    public void setMusicVolume(float value)
    {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = (int)(maxVolume * value);
        int flags = 0; // no UI
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, flags);
    }

    /**
     * Class.forName checks that the ADM class can be loaded; if it cannot, the exception is only
     * logged and startup goes on. A null registration id starts registration, while an existing id
     * is stored in AdmIntentService.registrationId.
     */
    private void TryInitADM() {
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            final ADM adm = new ADM(this);
            final String id = adm.getRegistrationId();
            if (id == null) {
                Log.i(TAG, "TryInitADM: adm.getRegistrationId() is null. Running ADM.startRegister()");
                adm.startRegister();
            } else {
                Log.i(TAG, "TryInitADM: adm.getRegistrationId()=" + id);
                AdmIntentService.registrationId = id;
            }
        } catch (Exception e) {
            Log.i(TAG, "ADM (Amazon device messaging) initialization fail: " + e.getMessage());
        }
    }

    @Override
    public void onTerminate() {
        instance = null;
        super.onTerminate();
    }

    private static final String ACTIVITY_CLASS_NAME = "ACTIVITY_CLASS_NAME";
    private static Class<?> _activityClass = null;
    /**
     * Resolves in this order: the cached class, then Unity's current activity (whose class name is
     * saved to preferences), then a class name restored from preferences, and finally
     * UnityPlayerActivity. The saved name lets a process with no current activity still find the
     * class.
     */
    public static Class<?> getActivityClass() {
        if (_activityClass != null) {
            return _activityClass;
        } else if (UnityPlayer.currentActivity != null) {
            _activityClass = UnityPlayer.currentActivity.getClass();
            final String classNameForStore = _activityClass.getName();
            // Both the preferences file and the key are named ACTIVITY_CLASS_NAME.
            getInstance().getSharedPreferences(ACTIVITY_CLASS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(ACTIVITY_CLASS_NAME, classNameForStore)
                    .apply();
            return _activityClass;
        } else {
            String classNameForRestore = getInstance().getSharedPreferences(ACTIVITY_CLASS_NAME, Context.MODE_PRIVATE)
                    .getString(ACTIVITY_CLASS_NAME, null);
            if (classNameForRestore != null) {
                try {
                    _activityClass = Class.forName(classNameForRestore);
                    return _activityClass;
                } catch (ClassNotFoundException e) {
                    // A stored name that no longer loads falls through to UnityPlayerActivity,
                    // which is not cached.
                    Log.e(TAG, "Class not found:" + classNameForRestore);
                    e.printStackTrace();
                }
            }
            return UnityPlayerActivity.class;
        }
    }

    /**
     * Unchecked exception thrown by getLastIntent when Unity has no current activity.
     */
    public static class UnityPlayerCurrentActivityIsNull extends RuntimeException {
        public UnityPlayerCurrentActivityIsNull() {

        }
    }

    public static Intent getLastIntent() throws UnityPlayerCurrentActivityIsNull {
        Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null) {
            throw new UnityPlayerCurrentActivityIsNull();
        }
        return currentActivity.getIntent();
    }

    public static String getBundleName() {
        return getInstance().getPackageName();
    }

    @Nullable
    public static PackageInfo getPackageInfo() {
        Application app = getInstance();
        final PackageManager packageManager = app.getPackageManager();
        try {
            return packageManager.getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public static Context tryGetApplicationContext() {
        Context result = null;
        final Activity unsafeActivityObj = UnityPlayer.currentActivity;
        if (unsafeActivityObj != null) {
            result = unsafeActivityObj.getApplicationContext();
        } else {
            if (instance != null) {
                result = instance.getApplicationContext();
            }
        }
        return result;
    }

    /**
     * Returns the data URI string of the current activity's intent. It returns null when there is
     * no activity or the intent carries no data.
     */
    public static String getLastIntentDataString() {
        String result = null;
        try {
            final Intent intent = getLastIntent();
            result = intent.getDataString();
        } catch (UnityPlayerCurrentActivityIsNull unityPlayerCurrentActivityIsNull) {
            Log.e(TAG, "Wrong situation", unityPlayerCurrentActivityIsNull);
        }
        return result;
    }

    /**
     * Throws IllegalStateException when the package manager has no launch intent for this package.
     */
    public static Intent getLaunchIntent() {
        Application app = getInstance();
        final PackageManager packageManager = app.getPackageManager();
        final Intent intent = packageManager.getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("Launch intent is null.");
        }
        return intent;
    }

    @Nullable
    public static String getBundleVersion() {
        PackageInfo packageInfo = getPackageInfo();
        return (packageInfo == null) ? null : packageInfo.versionName;
    }

    /**
     * Forwards to UnityPlayer.UnitySendMessage, which delivers data to the method named receiver
     * on the Unity GameObject named objectName.
     */
    public static void SendMessageToUnityObject(String objectName, String receiver, String data) {
        UnityPlayer.UnitySendMessage(objectName, receiver, data);
    }

    /**
     * Throws a RuntimeException with the message ForceCrash on the current Unity activity's UI
     * thread, where it is uncaught and ends the app; this requires a current activity.
     */
    public static void ForceCrashException() {
        Activity curActivity = UnityPlayer.currentActivity;
        curActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() throws RuntimeException {
                throw new RuntimeException("ForceCrash");
            }
        });
    }

}
