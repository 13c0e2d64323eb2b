/*
 * Two no-argument callbacks for a recording process, for start and denial.
 */
package com.pelberex.videocapture;

public interface IRecordProcessCallbacks {
  void onStart();
  void onDeny();
}
