// Stand-in for Unity's engine (not available here): the activity that Unity runs in,
// and UnitySendMessage, which records and prints each message that would reach a game object.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as {object, method, data}. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String objectName, String methodName, String data) {
        messages.add(new String[]{objectName, methodName, data});
        System.out.println("UnitySendMessage " + objectName + "." + methodName + "(" + data + ")");
    }
}
