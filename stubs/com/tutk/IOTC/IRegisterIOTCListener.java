// Stand-in for the camera SDK's listener interface (no camera device exists here): the callbacks
// that AndroidToast overrides, in its signatures.
package com.tutk.IOTC;

import android.graphics.Bitmap;

public interface IRegisterIOTCListener {
  void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data);

  void receiveSessionInfo(Camera camera, int resultCode);

  void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

  void receiveFrameData(Camera camera, int avChannel, Bitmap frameBitmap);

  void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int isIframe,
      byte[] fps, boolean isKeyFrame, int iotc_timetamp);

  void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNumber,
      int frameCount, int incompleteFrameCount);
}
