/*
 * Checks that `FirebaseAnalyticsWrapper` forwards each call, in order, to FirebaseAnalytics,
 * observed as messages logged under that tag. It also checks that wrong use throws. Bad arguments
 * give `IllegalArgumentException`; any call made before initialization, or a second
 * initialization, gives `IllegalStateException`.
 */
package com.pelberex;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.pelberex.firebase.analytics.FirebaseAnalyticsWrapper;
import com.pelberex.unity.PelbeRexApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AnalyticsTest extends Host {
    @Test
    public void eachCallReachesFirebaseAnalytics() {
        // An open activity is needed because the screen log names the current activity class.
        openUnity(PelbeRexApplication.getLaunchIntent());
        FirebaseAnalyticsWrapper.setUserId("player-42");
        FirebaseAnalyticsWrapper.setAnalyticsCollectionEnabled(false);
        FirebaseAnalyticsWrapper.setUserProperty("car", "pickup");
        FirebaseAnalyticsWrapper.setCurrentScreen("Garage");
        Bundle params = new Bundle();
        params.putInt("level", 3);
        FirebaseAnalyticsWrapper.logEvent("level_up", params);
        // A null bundle is accepted and logged as "null", while a null event name is rejected in
        // `wrongUseThrows`.
        FirebaseAnalyticsWrapper.logEvent("quit", null);
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            calls.add(item.msg);
        }
        assertEquals(Arrays.asList("setUserId player-42", "setAnalyticsCollectionEnabled false", "setUserProperty car=pickup",
                "setCurrentScreen Garage in com.unity3d.player.UnityPlayerActivity", "logEvent level_up Bundle[{level=3}]",
                "logEvent quit null"), calls);
    }

    @Test
    public void wrongUseThrows() throws Exception {
        // The application start has already initialized the wrapper, so a second `initialize` is
        // refused.
        assertThrows(IllegalStateException.class, () -> FirebaseAnalyticsWrapper.initialize(app()));
        assertThrows(IllegalArgumentException.class, () -> FirebaseAnalyticsWrapper.setCurrentScreen(""));
        assertThrows(IllegalArgumentException.class, () -> FirebaseAnalyticsWrapper.setCurrentScreen(null));
        assertThrows(IllegalArgumentException.class, () -> FirebaseAnalyticsWrapper.logEvent(null, null));
        // `resetStatics` sets the wrapper's non-final static fields to null. It is now as if the
        // wrapper was never initialized, so each call below throws `IllegalStateException`, even
        // with valid arguments.
        resetStatics();
        assertThrows(IllegalStateException.class, () -> FirebaseAnalyticsWrapper.setUserId("x"));
        assertThrows(IllegalStateException.class, () -> FirebaseAnalyticsWrapper.setAnalyticsCollectionEnabled(true));
        assertThrows(IllegalStateException.class, () -> FirebaseAnalyticsWrapper.setUserProperty("a", "b"));
        assertThrows(IllegalStateException.class, () -> FirebaseAnalyticsWrapper.setCurrentScreen("Garage"));
        assertThrows(IllegalStateException.class, () -> FirebaseAnalyticsWrapper.logEvent("e", null));
    }
}
