// Stand-in for the camera SDK's video view (no camera device, so no frames): a plain dark area
// that notes which camera it is attached to in the camera log.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class Monitor extends View {
  public Monitor(Context context, AttributeSet attrs) {
    super(context, attrs);
    setBackgroundColor(Color.rgb(16, 16, 16));
  }

  public void attachCamera(Camera camera, int avChannel) {
    Log.i(Camera.TAG, "attachCamera " + avChannel);
  }

  public void deattachCamera() {
    Log.i(Camera.TAG, "deattachCamera");
  }

  public void enableDither(boolean dither) {
  }
}
