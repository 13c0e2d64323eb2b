/*
 * Runs the VK SDK login flow in its own activity: Login starts it with the permission array as an
 * extra, onCreate calls VKSdk.login, and onActivityResult forwards the raw result to
 * VKUnityCommunicator before finishing. A static sInstance keeps at most one live instance, and a
 * second launch or creation is logged and refused.
 */
package com.talvevan.vk.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.vk.sdk.VKSdk;

public class VKUnityAuthActivity extends Activity
{
    private static final String TAG = "[VKUnityAuthActivity]";

    static public void Login(Activity activity, String[] permissions)
    {
        // sInstance is set only in onCreate, so a duplicate started before that point finishes
        // itself there instead.
        if (sInstance == null)
        {
            Intent intent = new Intent(activity, VKUnityAuthActivity.class);
            intent.putExtra(VKJson.KEY_PERMS, permissions);
            activity.startActivity(intent);
        }
        else
        {
            Log.e(TAG, "Only one instance must exist");
        }
    }

    private static VKUnityAuthActivity sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (sInstance == null)
        {
            sInstance = this;

            Log.i(TAG, "onCreate()");

            Intent intent = getIntent();
            String[] permissions = intent.getStringArrayExtra(VKJson.KEY_PERMS);

            VKSdk.login(this, permissions);
        }
        else
        {
            Log.e(TAG, "Only one instance must exist");
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "onDestroy()");
        // Clears the slot only if this is the registered instance, so a refused duplicate being
        // destroyed does not release the live one.
        if (sInstance != this)
        {
            Log.e(TAG, "Only one instance must exist");
        }
        else
        {
            sInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every activity result is forwarded, whatever its request code, and the activity then
        // closes.
        VKUnityCommunicator.OnAuthResult(requestCode, resultCode, data);
        finish();
    }
}
