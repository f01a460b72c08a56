package com.zalvatro;

import com.tutk.IOTC.Camera;

/**
 * A camera that the plugin has added: it keeps what addCamera was given, so that the plugin can
 * map the camera's callbacks back to its uid and show its name.
 */
public class ISCamera extends Camera {
  public final String uid;
  public final String username;
  public final String password;
  public final String deviceName;
  public final String deviceType;

  public ISCamera(String uid, String username, String password, String deviceName, String deviceType) {
    this.uid = uid;
    this.username = username;
    this.password = password;
    this.deviceName = deviceName;
    this.deviceType = deviceType;
  }
}
