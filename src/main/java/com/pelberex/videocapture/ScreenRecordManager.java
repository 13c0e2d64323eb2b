/*
 * Records the device screen into a file through MediaProjection, a VirtualDisplay and a
 * MediaRecorder, and copies or shares the result. A static state machine, NotInitialized → Idle →
 * RequestingPermission → Recording → Idle, gates every call, so only one recording can exist per
 * process. Init stores the activity and returns a listener that the host activity must feed with
 * its results for request codes 101 and 102. Start launches the screen capture consent screen, and
 * the listener then calls StartRecorder or DenyRecorder. Stop tears everything down and calls
 * SaveLast, which copies the temp file to the public Movies folder once write permission is held.
 */
package com.pelberex.videocapture;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ScreenRecordManager {
  private enum States {
    NotInitialized,
    Idle,
    RequestingPermission,
    Recording
  }

  private static final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY;
  private static final String TAG = "ScreenRecordManager";

  /**
   * All fields are static and shared across callers; _recordParams outlives a successful recording
   * so SaveLast and ShareLast can find its file afterwards.
   */
  static private States _state = States.NotInitialized;
  static private Activity _activity;
  static private RecordParams _recordParams;
  static private MediaRecorder _mediaRecorder;
  static private MediaProjection _mediaProjection;
  static private VirtualDisplay _virtualDisplay;
  static private IRecordProcessCallbacks _callbacks;

  /**
   * Request codes the host must use to route onActivityResult and permission results into the
   * listener returned by Init.
   */
  public static final int REQUEST_ID_PERMISSION = 101;
  public static final int REQUEST_FS_PERMISSION_ID = 102;

  static public boolean IsAvailable() {
    return _state != States.NotInitialized;
  }

  /**
   * Below API 21 the state stays NotInitialized and null is returned. A second call finds the
   * state already Idle and also returns null, so only the first call yields a listener.
   */
  static public IActivityResultListener Init(@NonNull Activity activity) {
    Log.i(TAG, "Init");
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      Log.i(TAG, "Init: Not supported. Minimal SDK version 21 (Lollipop)");
    } else if (ExpectState(States.NotInitialized)) {
      _activity = activity;
      _state = States.Idle;
      return new IActivityResultListener() {
        // Only RESULT_OK counts as consent; cancelling or any other code goes through
        // DenyRecorder, which resets the state to Idle.
        @Override
        public void onScreenPermissionRequestResult(int resultCode, Intent data) {
          Log.i(TAG, "onPermissionRequestResult");
          if (resultCode == Activity.RESULT_OK) {
            StartRecorder(data);
          } else {
            DenyRecorder();
          }
        }

        // Copies only when the host passes Activity.RESULT_OK, so a permission grant must be
        // translated into that code.
        @Override
        public void onWriteExternalPermissionRequestResult(int resultCode) {
          Log.i(TAG, "onFilesPermissionRequestResult " + resultCode);
          if (resultCode == Activity.RESULT_OK) {
            SaveLastInternal();
          }
        }
      };
    }
    return null;
  }

  static public void Start(@NonNull RecordParams recordParams, @NonNull IRecordProcessCallbacks callbacks) {
    Log.i(TAG, "Start");
    if (ExpectState(States.Idle)) {
      // The state changes before the consent screen opens, so a second Start while waiting is
      // refused by ExpectState.
      ChangeState(States.RequestingPermission);
      _recordParams = recordParams;
      _callbacks = callbacks;
      MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) _activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
      _activity.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_ID_PERMISSION);
    }
  }

  static public void Stop() {
    StopRecorder();
  }

  static public void SaveLast() {
    Log.i(TAG, "SaveLast");
    if (_recordParams != null) {
      // Only the file of the most recent RecordParams is considered, and nothing happens if it was
      // never written.
      File file = new File(_recordParams.getOutputFilename(_activity));
      if (file.exists()) {
        Log.i(TAG, "SaveLast: file exists");
        int hasWritePermission = ContextCompat.checkSelfPermission(_activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both branches make the same request, and the answer comes back through the listener,
        // which then calls SaveLastInternal; with permission already granted the copy happens at
        // once.
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
          if (ActivityCompat.shouldShowRequestPermissionRationale(_activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.i(TAG, "SaveLast: Should Show Request Permission Rationale");
            ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_FS_PERMISSION_ID);
          } else {
            Log.i(TAG, "SaveLast: ask permissions. SDK_INT = " + Build.VERSION.SDK_INT);
            ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_FS_PERMISSION_ID);
          }
        } else {
          Log.i(TAG, "SaveLast: permissions granted");
          SaveLastInternal();
        }
      }
    }
  }

  static private void SaveLastInternal() {
    Log.i(TAG, "SaveLastInternal: start");
    if (_recordParams != null) {
      File sourceLocation = new File(_recordParams.getOutputFilename(_activity));
      if (sourceLocation.exists()) {
        try {
          Log.i(TAG, "SaveLastInternal: start copy");
          String appName = GetApplicationName(_activity);
          // The destination is Movies/<activity title> in public storage, so a title with path
          // characters changes the folder.
          String destinationPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/" + appName;
          Log.i(TAG, "SaveLastInternal: copy path " + destinationPath);
          File destinationLocation = new File(destinationPath);
          destinationLocation.mkdirs();
          // mkdirs reports no error here, so the exists check is what skips the copy when the
          // folder could not be made.
          if (destinationLocation.exists()) {
            // FileOutputStream truncates an existing file, so saving the same outputName again
            // replaces the earlier copy.
            File targetLocation = new File(destinationPath, _recordParams.getFilename());
            Log.i(TAG, "SaveLastInternal: process copy");
            copy(sourceLocation, targetLocation);
          }
          Log.i(TAG, "SaveLastInternal: finish copy");
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  static private String GetApplicationName(Activity activity) {
    return activity.getTitle().toString();
  }

  /**
   * The nested finally blocks close the output before the input, and each stream is closed even if
   * copying or the other close throws.
   */
  static private void copy(File src, File dst) throws IOException {
    InputStream in = new FileInputStream(src);
    try {
      OutputStream out = new FileOutputStream(dst);
      try {
        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of stream; a zero-length read would also end the loop.
        while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }

  static public void ShareLast() {
    if (_recordParams != null) {
      File file = new File(_recordParams.getOutputFilename(_activity));
      if (file.exists()) {
        Intent intentShareFile = new Intent();
        intentShareFile.setAction(Intent.ACTION_SEND);
        // NEW_TASK is needed because the chooser is started from the application context rather
        // than the activity.
        intentShareFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The authority must match a FileProvider declared for the app, or getUriForFile throws.
        Uri contentUri = FileProvider.getUriForFile(_activity, "com.pelberex.fileprovider", file);

        intentShareFile.putExtra(Intent.EXTRA_STREAM, contentUri);
        intentShareFile.setType(_recordParams.getMediaType());
        _activity.getApplication().getApplicationContext().startActivity(intentShareFile);
      }
    }
  }

  static private void DenyRecorder() {
    if (ExpectState(States.RequestingPermission)) {
      ChangeState(States.Idle);

      // _callbacks is cleared before onDeny runs, so a callback that calls Start again can
      // register new callbacks without them being wiped afterwards.
      IRecordProcessCallbacks callbacks = _callbacks;
      _callbacks = null;
      callbacks.onDeny();
    }
  }

  /**
   * Called from the consent result; anything outside RequestingPermission, such as after an early
   * Stop, is ignored.
   */
  static private void StartRecorder(Intent data) {
    if (ExpectState(States.RequestingPermission)) {
      try {
        Context context = _activity.getApplicationContext();
        _mediaProjection = ((MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(Activity.RESULT_OK, data);

        // A null projection is treated like refused consent; the state is still
        // RequestingPermission, so DenyRecorder's check passes.
        if (_mediaProjection == null) {
          DenyRecorder();
          return;
        }

        // MediaRecorder requires this order: video source, then output format, then file, size,
        // encoder, bitrate and frame rate, and prepare() before getSurface() can be used below.
        _mediaRecorder = new MediaRecorder();
        _mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        _mediaRecorder.setOutputFormat(_recordParams.outputFormat);
        _mediaRecorder.setOutputFile(_recordParams.getOutputFilename(_activity));
        _mediaRecorder.setVideoSize(_recordParams.width, _recordParams.height);
        _mediaRecorder.setVideoEncoder(_recordParams.outputEncoder);
        _mediaRecorder.setVideoEncodingBitRate(_recordParams.bitrate);
        _mediaRecorder.setVideoFrameRate(_recordParams.fps);
        _mediaRecorder.prepare();

        // The virtual display mirrors the screen at the requested width and height and draws into
        // the recorder's input surface, so frames reach the file only after start().
        int density = context.getResources().getDisplayMetrics().densityDpi;
        _virtualDisplay = _mediaProjection.createVirtualDisplay(TAG,
          _recordParams.width,
          _recordParams.height,
          density,
          VIRTUAL_DISPLAY_FLAGS,
          _mediaRecorder.getSurface(),
          null,
          null);

        _mediaRecorder.start();
        ChangeState(States.Recording);
        _callbacks.onStart();
      } catch (Exception e) {
        e.printStackTrace();
        // The callbacks are captured first because StopRecorder clears _callbacks; StopRecorder
        // accepts RequestingPermission and releases whatever was created before the failure.
        IRecordProcessCallbacks callbacks = _callbacks;
        StopRecorder();
        callbacks.onDeny();
      }
    }
  }

  /**
   * Acts only in RequestingPermission or Recording. Stopping before consent arrives finds no
   * recorder and clears the params, and the later consent result is then ignored because the state
   * is Idle.
   */
  static private void StopRecorder() {
    if (NotExpectState(States.NotInitialized) && NotExpectState(States.Idle)) {
      ChangeState(States.Idle);
      _callbacks = null;

      if (_mediaRecorder == null) {
        _recordParams = null;
        return;
      }

      // stop() throws when no frames were recorded or the recorder never started, for example
      // after a failed prepare; the exception is only logged so reset and release still run.
      try {
        _mediaRecorder.stop();
      } catch (Exception e) {
        e.printStackTrace();
      }
      _mediaRecorder.reset();
      _mediaRecorder = null;

      if (_mediaProjection != null) {
        _mediaProjection.stop();
        _mediaProjection = null;
      }

      if (_virtualDisplay != null) {
        _virtualDisplay.release();
        _virtualDisplay = null;
      }

      // Every stop that had a recorder ends by trying to save the file, which may open the storage
      // permission prompt.
      SaveLast();
    }
  }

  /**
   * Returns whether the current state equals the expected one and logs a warning when it does not;
   * it never changes the state.
   */
  static private boolean ExpectState(States expectedState) {
    boolean isValid = expectedState == _state;
    if (!isValid) {
      Log.w(TAG, "Invalid state. current=" + _state + " expected=" + expectedState);
    }
    return isValid;
  }

  static private boolean NotExpectState(States unexpectedState) {
    boolean isValid = unexpectedState != _state;
    if (!isValid) {
      Log.w(TAG, "Unexpected state=" + _state);
    }
    return isValid;
  }

  /**
   * The only place besides Init that writes _state, so every transition after Init is logged.
   */
  static private void ChangeState(States newState) {
    Log.i(TAG, "ChangeState " + _state + "->" + newState);
    _state = newState;
  }
}
