/*
 * Contract for receiving permission request outcomes; only the screen-capture result also carries
 * an Intent alongside its result code.
 */
package com.pelberex.videocapture;

import android.content.Intent;

public interface IActivityResultListener {
  void onScreenPermissionRequestResult(int resultCode, Intent data);
  void onWriteExternalPermissionRequestResult(int resultCode);
}
