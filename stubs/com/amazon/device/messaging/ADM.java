// Stand-in for Amazon Device Messaging (not served here): registration makes an id for this install
// and hands it to the app's handler service, the one that takes the REGISTRATION action.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class ADM {
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String PREFERENCES = "ADM";

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public String getRegistrationId() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        // Made locally, with no server call, unlike ADM.
        String id = "amzn1.adm-registration.v1." + UUID.randomUUID();
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(EXTRA_REGISTRATION_ID, id).apply();
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        String handler = context.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        context.startService(intent.setClassName(context, handler).putExtra(EXTRA_REGISTRATION_ID, id));
    }
}
