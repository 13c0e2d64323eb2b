// Stand-in for Firebase (not served here): keeps the application context for the other Firebase stand-ins.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static Context context;

    public static void initializeApp(Context context) {
        FirebaseApp.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
