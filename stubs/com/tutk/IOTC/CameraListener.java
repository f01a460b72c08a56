// Stand-in for the camera SDK's camera listener (no camera device exists here).
package com.tutk.IOTC;

public interface CameraListener {
  /** Called once a snapshot asked for by Camera.setSnapshot has been written. */
  void OnSnapshotComplete();
}
