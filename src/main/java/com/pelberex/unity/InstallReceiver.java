/*
 * Keeps the install referrer string. onReceive takes the broadcast's "referrer" extra, stores it
 * in a private preferences file and also keeps it in a static field. Initialize fills that field
 * from the file, using "" when nothing was saved, and getInstallReferrer reads it.
 * getInstallReferrer throws until Initialize or onReceive has set the field.
 */
package com.pelberex.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {

    private static final String TAG = "InstallReceiver";
    private static final String PREF_NAME = "install_ref";
    private static final String FIELD_NAME = "value";

    /**
     * Reads the stored referrer, returning defaultReferer when nothing has been saved.
     */
    public static String loadInstallReferrer(Context context, String defaultReferer) {
        final SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        final String value = sp.getString(FIELD_NAME, defaultReferer);
        Log.d(TAG, "Load install referrer: " + value);
        return value;
    }

    public InstallReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        // Also sets the in-memory value, so getInstallReferrer sees it without reloading from
        // preferences.
        _installReferrer = intent.getExtras().getString("referrer");
        Log.d(TAG, "Save install referrer: " + _installReferrer);
        final SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // apply writes asynchronously, but the static field already holds the new value.
        sp.edit()
                .putString(FIELD_NAME, _installReferrer)
                .apply();
    }

    /**
     * null means not yet loaded.
     */
    static String _installReferrer = null;
    static public String getInstallReferrer() {
        if (_installReferrer == null) {
            throw new IllegalStateException("Not initialized.");
        }
        return _installReferrer;
    }
    /**
     * Loads only while the field is still null, so a value already set by onReceive is kept. It
     * then logs through getInstallReferrer, which throws if the field is still null.
     */
    static public void Initialize(Context context) {
        if (_installReferrer == null) {
            _installReferrer = loadInstallReferrer(context, "");
        }
        Log.d(TAG, "Referrer: " + getInstallReferrer());
    }
}
