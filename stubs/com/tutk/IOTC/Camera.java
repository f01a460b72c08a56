// Stand-in for the camera SDK's Camera (no camera device exists here). It keeps the session and
// channel state that connect, start and disconnect set and reports it to the registered listeners.
// Each request meant for the device is written to android.util.Log under TAG, so that a run can
// read what the device was asked.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Camera {
  public static final String TAG = "IOTCamera";
  private static final int CONNECTION_STATE_NONE = 0;
  private static final int CONNECTION_STATE_CONNECTED = 2;
  private static final int CONNECTION_STATE_DISCONNECTED = 3;

  private final List<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<>();
  private final Map<Integer, Integer> channelStates = new TreeMap<>();
  private int sessionState = CONNECTION_STATE_NONE;
  private CameraListener cameraListener;
  private FileOutputStream recording;

  /** The SDK's one-time set-up: the stand-in has nothing to set up. */
  public static void init() {
  }

  public void connect(String uid) {
    Log.i(TAG, "connect " + uid);
    setSessionState(CONNECTION_STATE_CONNECTED);
  }

  public void start(int avChannel, String account, String password) {
    Log.i(TAG, "start " + avChannel + " " + account);
    setChannelState(avChannel, CONNECTION_STATE_CONNECTED);
  }

  public void disconnect() {
    Log.i(TAG, "disconnect");
    for (Integer avChannel : channelStates.keySet()) {
      setChannelState(avChannel, CONNECTION_STATE_DISCONNECTED);
    }
    setSessionState(CONNECTION_STATE_DISCONNECTED);
  }

  private void setSessionState(int state) {
    sessionState = state;
    for (IRegisterIOTCListener listener : listeners) {
      listener.receiveSessionInfo(this, state);
    }
  }

  private void setChannelState(int avChannel, int state) {
    channelStates.put(avChannel, state);
    for (IRegisterIOTCListener listener : listeners) {
      listener.receiveChannelInfo(this, avChannel, state);
    }
  }

  /** A listener registered after connect and start is told the current state at once. */
  public void registerIOTCListener(IRegisterIOTCListener listener) {
    listeners.add(listener);
    if (sessionState != CONNECTION_STATE_NONE) {
      listener.receiveSessionInfo(this, sessionState);
    }
    for (Map.Entry<Integer, Integer> channel : channelStates.entrySet()) {
      listener.receiveChannelInfo(this, channel.getKey(), channel.getValue());
    }
  }

  public void SetCameraListener(CameraListener listener) {
    cameraListener = listener;
  }

  public boolean isSessionConnected() {
    return sessionState == CONNECTION_STATE_CONNECTED;
  }

  public void sendIOCtrl(int avChannel, int type, byte[] data) {
    StringBuilder hex = new StringBuilder();
    for (byte b : data) {
      hex.append(String.format("%02x", b));
    }
    Log.i(TAG, String.format("sendIOCtrl %d 0x%04x %s", avChannel, type, hex));
  }

  public void startShow(int avChannel, boolean enableAudio, boolean resetBuffer) {
    Log.i(TAG, "startShow " + avChannel);
  }

  public void stopShow(int avChannel) {
    Log.i(TAG, "stopShow " + avChannel);
  }

  public void startListening(int avChannel, boolean recordAudio) {
    Log.i(TAG, "startListening " + avChannel);
  }

  public void stopListening(int avChannel) {
    Log.i(TAG, "stopListening " + avChannel);
  }

  public void startSpeaking(int avChannel) {
    Log.i(TAG, "startSpeaking " + avChannel);
  }

  public void stopSpeaking(int avChannel) {
    Log.i(TAG, "stopSpeaking " + avChannel);
  }

  /** There is no frame to take: a blank JPEG is written at the path. */
  public void setSnapshot(Context context, int avChannel, String path) {
    Log.i(TAG, "setSnapshot " + avChannel + " " + path);
    Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    try (FileOutputStream out = new FileOutputStream(path)) {
      frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
    } catch (IOException e) {
      Log.e(TAG, "setSnapshot failed", e);
      return;
    }
    if (cameraListener != null) {
      cameraListener.OnSnapshotComplete();
    }
  }

  public void startRecording(String path) {
    Log.i(TAG, "startRecording " + path);
    try {
      recording = new FileOutputStream(path);
    } catch (IOException e) {
      Log.e(TAG, "startRecording failed", e);
    }
  }

  public void stopRecording() {
    Log.i(TAG, "stopRecording");
    if (recording != null) {
      try {
        recording.close();
      } catch (IOException e) {
        Log.e(TAG, "stopRecording failed", e);
      }
      recording = null;
    }
  }
}
