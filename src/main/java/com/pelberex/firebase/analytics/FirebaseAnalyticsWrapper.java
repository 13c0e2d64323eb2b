package com.pelberex.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

/**
 * Эта обёртка для Firebase.Analytics предназначена для использования из Unity.
 */
public class FirebaseAnalyticsWrapper {
    static final String TAG = "FA.WRAP";

    /**
     * Set once by initialize; every wrapper method throws IllegalStateException while it is null.
     */
    private static FirebaseAnalytics _instance;

//region Init

    /**
     * Инициализация
     * @param aContext контекст
     */
    public static void initialize(Context aContext) {
        Log.v(TAG, "initialize");

        // A second call fails instead of replacing the existing instance.
        if (_instance != null){
            throw new IllegalStateException("Already initialized");
        }

        _instance = FirebaseAnalytics.getInstance(aContext);
    }

//endregion

//region Wrappers

    /**
     * Устанавливает идентификатор пользователя
     * @param aId идентификатор пользователя
     */
    public static void setUserId(String aId){
        Log.v(TAG,"setUserId: " + aId);

        if (_instance == null){
            throw new IllegalStateException("FirebaseAnalytics not initialized");
        }
        _instance.setUserId(aId);
    }

    /**
     * Включает или выключает сбор информации
     * @param aEnabled true - включает сбор, false - выключает сбор
     */
    public static void setAnalyticsCollectionEnabled(boolean aEnabled){
        Log.v(TAG, "setAnalyticsCollectionEnabled: " + aEnabled);

        if (_instance == null){
            throw new IllegalStateException("FirebaseAnalytics not initialized");
        }
        _instance.setAnalyticsCollectionEnabled(aEnabled);
    }

    /**
     * Устанавливает свойство пользователя
     * @param aName имя свойства
     * @param aValue значение свойства
     */
    public static void setUserProperty(String aName, String aValue){
        Log.v(TAG, "setUserProperty: " + aName + " = " + aValue);

        if (_instance == null){
            throw new IllegalStateException("FirebaseAnalytics not initialized");
        }
        _instance.setUserProperty(aName, aValue);
    }

    /**
     * Устанавливает имя текущего экрана для текущей активности Unity
     * @param aScreenName имя экрана, не может быть пустым
     */
    public static void setCurrentScreen(String aScreenName){
        Log.v(TAG, "setCurrentScreen: " + aScreenName);

        if (_instance == null){
            throw new IllegalStateException("FirebaseAnalytics not initialized");
        }

        // Checked on the calling thread, so a bad name throws to the caller rather than inside the
        // posted runnable.
        if (aScreenName == null || aScreenName.length() == 0){
            throw new IllegalArgumentException("Screen name not set");
        }

        // The activity is read once here, and the same object is used when the runnable later runs
        // on its UI thread.
        final Activity currentActivity = UnityPlayer.currentActivity;
        // вызов выполняется в UI-потоке активности
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _instance.setCurrentScreen(currentActivity, aScreenName, null);
            }
        });
    }

//endregion

//region Analytics

    /**
     * Отправляет событие event
     * @param aEventName идентификатор события
     * @param aBundle список параметров
     */
    public static void logEvent(String aEventName, Bundle aBundle){
        // Logging comes before the checks, so rejected calls still show up in the log.
        if (aBundle == null){
            Log.v(TAG, "logEvent: " + aEventName);
        } else {
            Log.v(TAG, "logEvent: " + aEventName + " bundle: " + aBundle.toString());
        }

        if (_instance == null){
            throw new IllegalStateException("FirebaseAnalytics not initialized");
        }

        // A null bundle is passed through as is; only a null event name is rejected.
        if (aEventName == null){
            throw new IllegalArgumentException("Event is null");
        }

        _instance.logEvent(aEventName, aBundle);
    }

//endregion
}
