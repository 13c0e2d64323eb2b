/*
 * Exercises screen recording from the Unity activity. Init returns a listener that the test calls
 * directly in place of Android's activity results. Start asks for screen capture, and the
 * listener's answer fires onStart or onDeny on the callbacks, which log to events. Stop saves the
 * recording under the public Movies folder, asking for write-external-storage first when it is
 * missing, and ShareLast sends the recording through a content URI.
 */
package com.pelberex.videocapture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.pelberex.Host;
import com.pelberex.unity.PelbeRexApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ScreenRecordManagerTest extends Host {
    /**
     * The callback events in the order they fire; the tests compare its toString.
     */
    private final List<String> events = new ArrayList<>();
    private final IRecordProcessCallbacks callbacks = new IRecordProcessCallbacks() {
        public void onStart() {
            events.add("start");
        }

        public void onDeny() {
            events.add("deny");
        }
    };

    /**
     * Builds 640x360 params named "run". The format picks the file extension and the share MIME
     * type, 3gp or mp4, as the asserts show.
     */
    private static RecordParams params(int format) {
        RecordParams params = new RecordParams();
        params.width = 640;
        params.height = 360;
        params.outputName = "run";
        params.outputFormat = format;
        return params;
    }

    /**
     * The place a saved recording is expected: Movies/<activity title>/<filename>, so the activity
     * title names the folder.
     */
    private static File movie(Activity activity, RecordParams params) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                activity.getTitle() + "/" + params.getFilename());
    }

    private static void record(Activity activity, RecordParams params) throws Exception {
        // Writes into the temporary output path the manager records to, so that Stop has a file to
        // copy.
        try (FileOutputStream out = new FileOutputStream(params.getOutputFilename(activity))) {
            out.write(new byte[]{1, 2, 3}); // Robolectric's MediaRecorder writes no file
        }
    }

    @Test
    public void recordSaveAndShare() throws Exception {
        Activity unity = openUnity(PelbeRexApplication.getLaunchIntent());
        // IsAvailable stays false until Init has been given an activity.
        assertFalse(ScreenRecordManager.IsAvailable());
        IActivityResultListener listener = ScreenRecordManager.Init(unity);
        assertTrue(ScreenRecordManager.IsAvailable());
        RecordParams params = params(RecordParams.OUTPUT_FORMAT_THREE_GPP);
        ScreenRecordManager.Start(params, callbacks);
        // Start launches the capture request with REQUEST_ID_PERMISSION. Its result is then handed
        // to the listener by the test instead of by onActivityResult.
        ShadowActivity.IntentForResult asked = shadowOf(unity).getNextStartedActivityForResult();
        assertEquals(ScreenRecordManager.REQUEST_ID_PERMISSION, asked.requestCode);
        listener.onScreenPermissionRequestResult(Activity.RESULT_OK, captureGranted());
        // onStart fires only after a granted capture result, not when Start is called.
        assertEquals("[start]", events.toString());

        record(unity, params);
        // Without write permission, Stop requests WRITE_EXTERNAL_STORAGE and saves nothing yet.
        // The copy happens only when the listener is told the request succeeded.
        ScreenRecordManager.Stop();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(unity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(movie(unity, params).exists());
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        listener.onWriteExternalPermissionRequestResult(Activity.RESULT_OK);
        File saved = movie(unity, params);
        // OUTPUT_FORMAT_THREE_GPP gives the .3gp extension, and the copy keeps the recorded bytes
        // unchanged.
        assertEquals("Zombie Motors/run.3gp", saved.getParentFile().getName() + "/" + saved.getName());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(saved.toPath()));

        // ShareLast shares a FileProvider URI for the temporary recording "VideoCaptureTemp.3gp",
        // not the copy in Movies, and typed video/3gp.
        ScreenRecordManager.ShareLast();
        Intent share = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/3gp", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.pelberex.fileprovider/video/VideoCaptureTemp.3gp", uri.toString());
    }

    @Test
    public void startBeforeInitAndDeniedCapture() throws Exception {
        Activity unity = openUnity(PelbeRexApplication.getLaunchIntent());
        // Before Init, Start does nothing and no capture request is launched.
        ScreenRecordManager.Start(params(RecordParams.OUTPUT_FORMAT_MPEG_4), callbacks);
        assertNull(shadowOf(unity).getNextStartedActivityForResult());

        IActivityResultListener listener = ScreenRecordManager.Init(unity);
        // A second Init returns null, so the first listener remains the one that receives results.
        assertNull(ScreenRecordManager.Init(unity));
        ScreenRecordManager.Start(params(RecordParams.OUTPUT_FORMAT_MPEG_4), callbacks);
        assertNotNull(shadowOf(unity).getNextStartedActivityForResult());
        // A cancelled result fires onDeny and returns the manager to idle, so the next Start asks
        // again.
        listener.onScreenPermissionRequestResult(Activity.RESULT_CANCELED, null);
        assertEquals("[deny]", events.toString());
        ScreenRecordManager.Start(params(RecordParams.OUTPUT_FORMAT_MPEG_4), callbacks); // idle again: asks once more
        assertNotNull(shadowOf(unity).getNextStartedActivityForResult());
        // RESULT_OK with an intent that carries no projection token still ends in onDeny.
        listener.onScreenPermissionRequestResult(Activity.RESULT_OK, new Intent()); // no projection token
        assertEquals("[deny, deny]", events.toString());
        RecordParams noWidth = params(RecordParams.OUTPUT_FORMAT_MPEG_4);
        noWidth.width = 0; // the virtual display refuses it
        ScreenRecordManager.Start(noWidth, callbacks);
        // The capture is granted here, but the zero width makes setup fail afterwards, which also
        // ends in onDeny.
        listener.onScreenPermissionRequestResult(Activity.RESULT_OK, captureGranted());
        assertEquals("[deny, deny, deny]", events.toString());
    }

    @Test
    public void saveLastWithWritePermissionCopiesAtOnce() throws Exception {
        // With the permission granted beforehand, Stop copies the file at once and requests no
        // permission.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity unity = openUnity(PelbeRexApplication.getLaunchIntent());
        IActivityResultListener listener = ScreenRecordManager.Init(unity);
        RecordParams params = params(RecordParams.OUTPUT_FORMAT_MPEG_4);
        ScreenRecordManager.Start(params, callbacks);
        listener.onScreenPermissionRequestResult(Activity.RESULT_OK, captureGranted());
        record(unity, params);
        ScreenRecordManager.Stop();
        assertNull(shadowOf(unity).getLastRequestedPermission());
        assertEquals("run.mp4", movie(unity, params).getName());
        assertTrue(movie(unity, params).exists());
        ScreenRecordManager.ShareLast();
        // OUTPUT_FORMAT_MPEG_4 gives run.mp4 and a video/mp4 share type.
        assertEquals("video/mp4", shadowOf(app()).getNextStartedActivity().getType());
    }
}
