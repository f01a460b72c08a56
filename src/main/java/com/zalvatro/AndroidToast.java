/*
 * Connects a Cordova web app to TUTK IOTC cameras and draws a native live-view overlay above the
 * WebView. JavaScript calls execute to add or remove cameras, start or stop a view, query
 * connection state and register one event callback. Cameras are kept in a map keyed by uid.
 * startShowCamera picks one as mCamera, attaches it to the Monitor view and reveals the overlay,
 * and the overlay's preset, zoom, pan/tilt, audio, snapshot and record controls then act on that
 * camera. viewMode tracks three layouts (normal portrait, a bottom thumbnail strip, landscape full
 * screen), which buttons, dragging and the orientation sensor switch between. Camera callbacks and
 * control actions go back to JavaScript as JSON strings.
 */
package com.zalvatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbelix.dsmarthome.app.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is both the Cordova plugin and the IOTC and camera listener that addCamera registers
 * on each camera it adds, so callbacks from all added cameras arrive here. The overlay views and
 * UI state flags are declared further down.
 */
public class AndroidToast extends CordovaPlugin implements IRegisterIOTCListener, CameraListener {
  /**
   * Parent of the WebView's view, cast to FrameLayout in initialize. The overlay is added to it,
   * so it stacks above the web content.
   */
  private FrameLayout layout;
  /**
   * Cameras added from JavaScript, keyed by uid. addCamera refuses a uid that is already present,
   * and removeCamera takes the entry out and disconnects it.
   */
  private HashMap<String, ISCamera> cameras;
  /**
   * The camera currently or last shown. It is assigned only in startShowCamera and is read by the
   * overlay controls, the delayed PTZ stop and the close buttons.
   */
  private ISCamera mCamera;
  /**
   * Video view from the inflated layout. Its size changes with each view mode, and a camera is
   * attached to it only between startShowCamera and stopShowCamera.
   */
  private Monitor mSoftMonitor;
  /**
   * True from a successful startShowCamera until stopShowCamera runs for a known uid. The close
   * buttons and the orientation listener branch on it.
   */
  private boolean inShow = false;

  /**
   * Divides by the density scale, which is densityDpi over the 160 dpi baseline. At 480 dpi the
   * scale is 3, so 300 px gives 100 dp.
   */
  public static float convertPixelsToDp(float px, Context context){
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    return px / (metrics.densityDpi / 160f);
  }

  /**
   * Converts the other way with TypedValue.applyDimension, which for DIP multiplies by the
   * metrics' density. With density 3, 20 dp gives 60 px.
   */
  private static float dipToPixels(Context context, float dipValue) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
  }

  /**
   * Runs once when Cordova loads the plugin. Camera.init comes before any ISCamera is built in
   * addCamera. The views must be inflated and looked up before initListener runs, because
   * initListener wires handlers to them and reads the params field set here.
   */
  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    this.cameras = new HashMap<>();
    Camera.init();

    // Kept for the toasts shown by the spinner preset buttons.
    this.myAct = this.cordova.getActivity();
  
    // The cast requires the WebView's parent to be a FrameLayout; any other container type throws
    // ClassCastException here.
    this.layout = (FrameLayout) webView.getView().getParent();

    // The layout is inflated with a null root, so its root layout params are dropped and set
    // explicitly below.
    contentView = LayoutInflater.from(webView.getContext()).inflate(R.layout.popuplayout, null);
    mSoftMonitor = contentView.findViewById(R.id.monitor);

    upLayout = contentView.findViewById(R.id.upLayout);
    downLayout = contentView.findViewById(R.id.downLayout);
    leftLayout = contentView.findViewById(R.id.leftLayout);
    rightLayout = contentView.findViewById(R.id.rightLayout);
    controlLayout = contentView.findViewById(R.id.controlLayout);
    thumbControlLayout = contentView.findViewById(R.id.thumbControlLayout);
    directionControlLayout = contentView.findViewById(R.id.directionControlLayout);
    normalButtonThumb = contentView.findViewById(R.id.normalButtonThumb);
    micButton = contentView.findViewById(R.id.micButton);
    earphoneButton = contentView.findViewById(R.id.earphone);
    fullscreenButton = contentView.findViewById(R.id.fullscreen);
    picButton = contentView.findViewById(R.id.takePicButton);
    recordButton = contentView.findViewById(R.id.takeRecordButton);
    // Full display size in pixels from the system resources, read once. The drag limit, the
    // thumbnail strip position and the normal monitor size all use these values.
    screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    // Normal mode gives the monitor the full width and a 4:3 height: a width of 1080 px gives 810
    // px. toNormalMode repeats this calculation.
    FrameLayout.LayoutParams paramsMonitor = new FrameLayout.LayoutParams(screenWidth, (int) (screenWidth * 0.75));
    paramsMonitor.setMargins(0, 0, 0, 0);
    mSoftMonitor.setLayoutParams(paramsMonitor);

    // The overlay fills its parent. The drag handler later moves this same params object by
    // changing its top margin.
    this.params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    this.params.setMargins(0, 0, 0, 0);
    this.contentView.setLayoutParams(this.params);

    // The overlay is added once and hidden with GONE, so it takes no space until startShowCamera
    // makes it visible.
    this.layout.addView(contentView);
    this.contentView.setVisibility(View.GONE);
    initListener();
  }

  @Override
  public void onDestroy() {
    // Stops the sensor callbacks. The listener is created in initListener, so this relies on
    // initialize having run.
    mScreenOrientationListener.disable();
  }

  /**
   * Each event is sent as a JSON string with keepCallback set, so the JavaScript listener stays
   * registered for later events. With no listener registered, the event is dropped.
   */
  private void sendEvent(JSONObject event) {
    if (eventListenerCallback != null) {
      PluginResult result = new PluginResult(PluginResult.Status.OK, event.toString());
      result.setKeepCallback(true);
      eventListenerCallback.sendPluginResult(result);
    }
  }

  /**
   * Offers actions for preset slot pointNo, which is 0 to 9 from the pos buttons. A selection both
   * notifies JavaScript and sends the matching control code to mCamera. The dialog is built on the
   * WebView's context.
   */
  private void showPosActionDialog(final int pointNo) {
    CharSequence[] actions = {"调动到该预设位置", "设置预设位"};
    AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());

    builder.setItems(actions, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int whichItem) {
        JSONObject event = new JSONObject();

        // Item 0 sends the event Goto and then control type 0x0442 with a get-preset payload for
        // the slot. The slot is narrowed to a byte, which holds 0 to 9 unchanged.
        if (whichItem == 0) {
          try {
            event.put("type", "location");
            event.put("uid", mCamera.uid);
            event.put("point", pointNo);
            event.put("event", "Goto");
          } catch (JSONException e) {
            e.printStackTrace();
          }
          mCamera.sendIOCtrl(0, 0x0442, AVIOCTRLDEFs.SMsgAVIoctrlGetPresetReq.parseContent(0, (byte) pointNo));
        } else if (whichItem == 1) {
          try {
            event.put("type", "location");
            event.put("uid", mCamera.uid);
            event.put("point", pointNo);
            event.put("event", "Set");
          } catch (JSONException e) {
            e.printStackTrace();
          }
          mCamera.sendIOCtrl(0, 0x0440, AVIOCTRLDEFs.SMsgAVIoctrlSetPresetReq.parseContent(0, (byte) pointNo));
        } else if (whichItem == 2) {
          try {
            event.put("type", "location");
            event.put("uid", mCamera.uid);
            event.put("point", pointNo);
            event.put("event", "Clear");
          } catch (JSONException e) {
            e.printStackTrace();
          }
          mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd
              .parseContent((byte) 11, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
        }
        // The event goes out even if a put failed; it then carries only the fields added before
        // the failure.
        sendEvent(event);
      }
    });
    builder.show();
  }

  /**
   * Wires the overlay's controls once at startup. Paired buttons in the two layouts share the
   * flags micSelected, earSelected and recordSelected, so they stay in step. The two pan/tilt pads
   * share inPTZControl.
   */
  private void initListener() {

    // The sensor reports degrees from 0 to 359. 45 to 134 and 225 to 314 are the sideways ranges
    // and go to max mode, unless already in it, as toMaxMode would toggle it off again. Everything
    // else, including ORIENTATION_UNKNOWN (-1) when the device lies flat, lands in the last branch.
    mScreenOrientationListener = new OrientationEventListener(this.cordova.getActivity()) {
      @Override
      public void onOrientationChanged(int orientation) {
        // Readings are ignored while nothing is showing, so the layout follows the device only
        // during a live view.
        if (!inShow)
          return;
        if (45 <= orientation && orientation < 135) {
          // Each range also records an EXIF orientation. In this class the value is only written
          // here and logged; for example, 90 degrees records ROTATE_180 and switches to full
          // screen.
          mScreenExifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
          if (viewMode != 2)
            toMaxMode();
        } else if (135 <= orientation && orientation < 225) {
          // In this range, full screen and normal both end in normal mode. Thumb mode stays thumb
          // and re-applies its strip layout.
          mScreenExifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
          if (viewMode == 2) {
            toNormalMode();
          } else if (viewMode == 0) {
            toNormalMode();
          } else if (viewMode == 1) {
            toThumbMode();
          }
        } else if (225 <= orientation && orientation < 315) {
          mScreenExifOrientation = ExifInterface.ORIENTATION_NORMAL;

          if (viewMode != 2)
            toMaxMode();
        } else {
          // Same mode handling as the range above. For example, 10 degrees records ROTATE_90 and
          // leaves full screen for normal.
          mScreenExifOrientation = ExifInterface.ORIENTATION_ROTATE_90;

          if (viewMode == 2) {
            toNormalMode();
          } else if (viewMode == 0) {
            toNormalMode();
          } else if (viewMode == 1) {
            toThumbMode();
          }
        }
        System.out.println("======> Orientation " + orientation + "   ,   " + mScreenExifOrientation);
      }
    };

    // The listener stays enabled from startup. Only the fullscreen button disables it, so a manual
    // landscape switch is not undone by the sensor, and onDestroy releases it.
    mScreenOrientationListener.enable();

    // Preset buttons 0 to 9 each open the action dialog for their own slot number.
    pos0Button = contentView.findViewById(R.id.pos0Button);
    pos0Button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showPosActionDialog(0);
      }
    });

    pos1Button = contentView.findViewById(R.id.pos1Button);
    pos1Button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showPosActionDialog(1);
      }
    });

    pos2Button = contentView.findViewById(R.id.pos2Button);
    pos2Button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showPosActionDialog(2);
      }
    });

    pos3Button = contentView.findViewById(R.id.pos3Button);
    pos3Button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showPosActionDialog(3);
      }
    });

    pos4Button = contentView.findViewById(R.id.pos4Button);
    pos4Button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showPosActionDialog(4);
      }
    });

    pos5Button = contentView.findViewById(R.id.pos5Button);
    pos5Button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showPosActionDialog(5);
      }
    });

    pos6Button = contentView.findViewById(R.id.pos6Button);
    pos6Button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showPosActionDialog(6);
      }
    });

    pos7Button = contentView.findViewById(R.id.pos7Button);
    pos7Button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showPosActionDialog(7);
      }
    });

    pos8Button = contentView.findViewById(R.id.pos8Button);
    pos8Button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showPosActionDialog(8);
      }
    });

    pos9Button = contentView.findViewById(R.id.pos9Button);
    pos9Button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showPosActionDialog(9);
      }
    });

    // The zoom buttons report the event first, then send a PTZ command whose first byte is 23 for
    // zoom in and 24 for zoom out, with all other bytes zero.
    zoomInButton = contentView.findViewById(R.id.zoomInButton);
    zoomInButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        JSONObject event = new JSONObject();

        try {
          event.put("type", "location");
          event.put("uid", mCamera.uid);
          event.put("event", "ZoomIn");
        } catch (JSONException e) {
          e.printStackTrace();
        }
        sendEvent(event);
        mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd
            .parseContent((byte) 23, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
      }
    });

    zoomOutButton = contentView.findViewById(R.id.zoomOutButton);
    zoomOutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        JSONObject event = new JSONObject();

        try {
          event.put("type", "location");
          event.put("uid", mCamera.uid);
          event.put("event", "ZoomOut");
        } catch (JSONException e) {
          e.printStackTrace();
        }

        sendEvent(event);
        mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd
            .parseContent((byte) 24, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
      }
    });

    // Drags the whole overlay vertically. On down it stores the touch point inside the view. On
    // move, the raw screen Y minus that point becomes the new top margin, so the grabbed point
    // stays under the finger. Returning true consumes every event, so touches do not reach the
    // views underneath.
    contentView.setOnTouchListener(new View.OnTouchListener() {
      int orgX, orgY;
      int offsetX, offsetY;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          orgX = (int) event.getX();
          orgY = (int) event.getY();
          break;
        case MotionEvent.ACTION_MOVE:
          offsetX = (int) event.getRawX() - orgX;
          offsetY = (int) event.getRawY() - orgY;

          // Keeps at least 240 px, the thumbnail strip height, on screen. With screenHeight 2000,
          // an offset of 1760 or more is not applied.
          if (offsetY < screenHeight - 240) {
            params.setMargins(0, offsetY, -1, -1);
            contentView.setLayoutParams(params);
          }
          // Only in normal mode, a drag past 30 percent of the screen height snaps to the
          // thumbnail strip. An offsetY of 700 on a 2000 px screen gives 35, so toThumbMode runs
          // and replaces params.
          if (viewMode == 0) {
            int percent = offsetY * 100 / screenHeight;

            if (percent > 30) {
              toThumbMode();
            } else {
              contentView.setLayoutParams(params);
            }
          } else {
            contentView.setLayoutParams(params);
          }
          break;
        }
        return true;
      }
    });
    // Toggles on inShow. While showing, it stops the stream and hides the overlay; otherwise it
    // only makes the overlay visible again. Either way it requests portrait and re-enables the
    // sensor listener. viewMode is not changed here.
    contentView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AndroidToast.this.cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mScreenOrientationListener.enable();
        if (inShow) {
          stopShowCamera(mCamera.uid, null);
          AndroidToast.this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Hiding rather than removing keeps the view in the tree for the next show.
              contentView.setVisibility(View.INVISIBLE);
            }
          });
        } else {
          AndroidToast.this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              contentView.setVisibility(View.VISIBLE);
            }
          });
        }
      }
    });

    // Full-screen close button. toNormalMode restores the portrait layout first, so the next show
    // starts in normal mode. It then follows the same stop-or-reveal toggle as the main close
    // button.
    contentView.findViewById(R.id.closeButton2).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        toNormalMode();

        viewMode = 0;
        AndroidToast.this.cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mScreenOrientationListener.enable();
        if (inShow) {
          stopShowCamera(mCamera.uid, null);
          AndroidToast.this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              contentView.setVisibility(View.INVISIBLE);
            }
          });
        } else {
          AndroidToast.this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              contentView.setVisibility(View.VISIBLE);
            }
          });
        }

      }
    });

    // Reads the preset number from the spinner's selected text, so each entry must parse as an
    // integer or parseInt throws NumberFormatException. It then sends control type 0x0442 for that
    // slot and confirms with a toast posted to the UI thread.
    contentView.findViewById(R.id.changeToPositionBtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        Spinner spinner = contentView.findViewById(R.id.spinner);
        Integer pointNo = Integer.parseInt(spinner.getSelectedItem().toString());

        mCamera.sendIOCtrl(0, 0x0442, AVIOCTRLDEFs.SMsgAVIoctrlGetPresetReq.parseContent(0, pointNo.byteValue()));

        final Context ctx = myAct.getApplicationContext();
        myAct.runOnUiThread(new Runnable() {
          public void run() {
            Toast.makeText(ctx, "已发送", Toast.LENGTH_LONG).show();
          }
        });
      }
    });

    // Parses the second spinner the same way, then sends control type 0x0440 for the slot three
    // times before the toast.
    contentView.findViewById(R.id.savePositionBtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        Spinner spinner = contentView.findViewById(R.id.spinner2);
        Integer pointNo = Integer.parseInt(spinner.getSelectedItem().toString());

        mCamera.sendIOCtrl(0, 0x0440, AVIOCTRLDEFs.SMsgAVIoctrlGetPresetReq.parseContent(0, pointNo.byteValue()));
        mCamera.sendIOCtrl(0, 0x0440, AVIOCTRLDEFs.SMsgAVIoctrlGetPresetReq.parseContent(0, pointNo.byteValue()));
        mCamera.sendIOCtrl(0, 0x0440, AVIOCTRLDEFs.SMsgAVIoctrlGetPresetReq.parseContent(0, pointNo.byteValue()));
        final Context ctx = myAct.getApplicationContext();
        myAct.runOnUiThread(new Runnable() {
          public void run() {
            Toast.makeText(ctx, "已发送", Toast.LENGTH_LONG).show();
          }
        });
      }
    });

    // Press-and-hold pan/tilt pad. The direction comes from where the finger lands. On down, a PTZ
    // command starts with that direction and second byte 8. On up, stopPT sends a stop after a
    // delay. Moves neither change the direction nor send anything.
    contentView.findViewById(R.id.ptz1).setOnTouchListener(new View.OnTouchListener() {
      byte direction = 0;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX(), y = event.getY();
        int w = v.getWidth(), h = v.getHeight();

        // The view is split into a 3x3 grid; the middle cells of each edge pick a direction
        direction = 0;
        // The corner cells, the centre cell and points exactly on a grid line leave direction at
        // 0. In a 300 by 300 pad, (50,150) gives 3, (250,150) gives 6, (150,50) gives 1, (150,250)
        // gives 2, and (50,50) gives 0.
        if (x < w / 3.0) {
          if (y > h / 3 && y < h * 2.0 / 3.0) {
            direction = 3;
          }
        } else if (x > w * 2.0 / 3.0) {
          if (y > h / 3.0 && y < h * 2.0 / 3.0) {
            direction = 6;
          }
        } else if (y < h / 3.0) {
          if (x > w / 3.0 && x < w * 2.0 / 3.0) {
            direction = 1;
          }
        } else if (y > h * 2.0 / 3.0) {
          if (x > w / 3.0 && x < w * 2.0 / 3.0) {
            direction = 2;
          }
        }
        System.out.println("ptz ===> ptz1 (" + event.getX() + "," + event.getY() + ")" + v.getWidth() + ","
            + v.getHeight() + " " + direction);

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
          System.out.println("========> key down");
          // Both pads share the volatile inPTZControl flag, so a press while either pad is held is
          // refused. Returning false on down also means this view receives no further events from
          // that gesture.
          if (inPTZControl) {
            return false;
          }
          inPTZControl = true;
          mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
              AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(direction, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
          return true;
        }
        case MotionEvent.ACTION_UP: {
          // Clears the shared flag at once; stopPT delays only the stop command itself.
          inPTZControl = false;
          System.out.println("========> key up");
          stopPT();
          return true;
        }
        }
        return false;
      }
    });

    // Second pad with the same grid, the same commands and the same shared inPTZControl flag as
    // the first; only its log text differs.
    contentView.findViewById(R.id.ptz2).setOnTouchListener(new View.OnTouchListener() {
      byte direction = 0;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX(), y = event.getY();
        int w = v.getWidth(), h = v.getHeight();

        direction = 0;

        if (x < w / 3.0) {
          if (y > h / 3 && y < h * 2.0 / 3.0) {
            direction = 3;
          }
        } else if (x > w * 2.0 / 3.0) {
          if (y > h / 3.0 && y < h * 2.0 / 3.0) {
            direction = 6;
          }
        } else if (y < h / 3.0) {
          if (x > w / 3.0 && x < w * 2.0 / 3.0) {
            direction = 1;
          }
        } else if (y > h * 2.0 / 3.0) {
          if (x > w / 3.0 && x < w * 2.0 / 3.0) {
            direction = 2;
          }
        }
        System.out.println("ptz ===> ptz2 (" + event.getX() + "," + event.getY() + ")" + v.getWidth() + ","
            + v.getHeight() + " " + direction);

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
          System.out.println("ptz ========> key down");
          if (inPTZControl) {
            return false;
          }
          inPTZControl = true;
          mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
              AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(direction, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
          return true;
        }
        case MotionEvent.ACTION_UP: {
          inPTZControl = false;
          System.out.println("ptz ========> key up");
          stopPT();
          return true;
        }
        }
        return false;
      }
    });

    // Push-to-talk: talking starts on down and stops on up. The micSelected check keeps a repeated
    // down from calling startMic twice. Both mic buttons share the flag, and startMic and stopMic
    // update both icons.
    micButton2 = contentView.findViewById(R.id.micButton2);
    micButton2.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          if (!AndroidToast.this.micSelected) {
            AndroidToast.this.micSelected = true;
            AndroidToast.this.startMic();
          }
          break;
        case MotionEvent.ACTION_UP:
          AndroidToast.this.micSelected = false;
          AndroidToast.this.stopMic();
          break;
        }
        return true;
      }
    });

    // Same push-to-talk handling for the other mic button, sharing the same flag.
    micButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          if (!AndroidToast.this.micSelected) {
            AndroidToast.this.micSelected = true;
            AndroidToast.this.startMic();
          }
          break;
        case MotionEvent.ACTION_UP:
          AndroidToast.this.micSelected = false;
          AndroidToast.this.stopMic();
          break;
        }
        return true;
      }
    });

    // Toggles on earSelected. Both earphone buttons call the same start and stop methods, so they
    // stay in step.
    earphoneButton2 = contentView.findViewById(R.id.earphone2);
    earphoneButton2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (AndroidToast.this.earSelected) {
          stopEar();
        } else {
          startEar();
        }
      }
    });

    earphoneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (AndroidToast.this.earSelected) {
          stopEar();
        } else {
          startEar();
        }
      }
    });

    // Both picture buttons take a snapshot through the same takePic.
    picButton2 = contentView.findViewById(R.id.takePicButton2);
    picButton2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        takePic();
      }
    });

    picButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        takePic();
      }
    });

    // Recording toggles on recordSelected, which both record buttons share.
    recordButton2 = contentView.findViewById(R.id.takeRecordButton2);
    recordButton2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (AndroidToast.this.recordSelected) {
          stopRecord();
        } else {
          startRecord();
        }
      }
    });
    recordButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (AndroidToast.this.recordSelected) {
          stopRecord();
        } else {
          startRecord();
        }
      }
    });

    // toMaxMode toggles, so pressing this while already in full screen returns to normal.
    fullscreenButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mScreenOrientationListener.disable();
        toMaxMode();
      }
    });

    // Re-enables the sensor before returning to portrait, so later rotation can switch modes
    // again.
    exitFullscreenButton = contentView.findViewById(R.id.exitFullscreenButton);
    exitFullscreenButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mScreenOrientationListener.enable();
        toNormalMode();
      }
    });

    // Leaves the thumbnail strip for the normal layout; toNormalMode also requests portrait.
    normalButtonThumb.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toNormalMode();
      }
    });

    // Same stop-or-reveal toggle as the other close buttons. It does not request portrait,
    // re-enable the sensor or leave thumb mode, so viewMode stays 1 and the overlay keeps the
    // strip layout for the next show.
    contentView.findViewById(R.id.closeButtonThumb).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (inShow) {
          stopShowCamera(mCamera.uid, null);
          AndroidToast.this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              contentView.setVisibility(View.INVISIBLE);
            }
          });
        } else {
          AndroidToast.this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              contentView.setVisibility(View.VISIBLE);
            }
          });
        }

      }
    });

    // The starting state matches normal mode: the full-screen-only controls stay hidden until
    // toMaxMode shows them.
    contentView.findViewById(R.id.closeButton2).setVisibility(View.INVISIBLE);
    micButton2.setVisibility(View.INVISIBLE);
    picButton2.setVisibility(View.INVISIBLE);
    recordButton2.setVisibility(View.INVISIBLE);
    micButton2.setVisibility(View.INVISIBLE);
    exitFullscreenButton.setVisibility(View.INVISIBLE);
  }

  // Sends a PTZ stop command after a short delay
  private void stopPT() {
    // The 1500 ms wait runs on a new thread so the caller is not blocked. mCamera is read when the
    // thread wakes, so the command goes to whichever camera is shown by then. An interrupt only
    // cuts the wait short; the command is still sent.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(1500);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(
            (byte) 0, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
      }
    }).start();
  }

  /**
   * Talking uses AV channel 0, like every speak, listen and show call in this class. The icons of
   * both mic buttons change together.
   */
  private void startMic() {
    micSelected = true;
    micButton.setImageResource(R.drawable.mic_selected);
    micButton2.setImageResource(R.drawable.mic_selected);
    mCamera.startSpeaking(0);
  }

  private void stopMic() {
    micSelected = false;
    micButton.setImageResource(R.drawable.mic);
    micButton2.setImageResource(R.drawable.mic);
    mCamera.stopSpeaking(0);
  }

  /**
   * Starts both speaking and listening on channel 0 and marks both earphone icons. stopEar
   * reverses each step.
   */
  private void startEar() {
    earSelected = true;
    earphoneButton.setImageResource(R.drawable.earphone_selected);
    earphoneButton2.setImageResource(R.drawable.earphone_selected);
    mCamera.startSpeaking(0);
    mCamera.startListening(0, true);
  }

  private void stopEar() {
    earSelected = false;
    earphoneButton.setImageResource(R.drawable.earphone);
    earphoneButton2.setImageResource(R.drawable.earphone);
    mCamera.stopSpeaking(0);
    mCamera.stopListening(0);
  }

  /**
   * Builds IPC_ followed by year, month and day, then an underscore and hour, minute and second,
   * in the default time zone. Each part under 10 gets a leading zero, so month 3 and second 7
   * become 03 and 07 and the name has a fixed width. Calendar.MONTH counts from 0, hence the plus
   * one. Two calls within the same second return the same name.
   */
  private static String getPictureFileNameWithTime() {
    Calendar c = Calendar.getInstance();
    int mYear = c.get(Calendar.YEAR);
    int mMonth = c.get(Calendar.MONTH) + 1;
    int mDay = c.get(Calendar.DAY_OF_MONTH);
    int mHour = c.get(Calendar.HOUR_OF_DAY);
    int mMinute = c.get(Calendar.MINUTE);
    int mSec = c.get(Calendar.SECOND);

    StringBuffer sb = new StringBuffer();

    sb.append("IPC_");
    sb.append(mYear);
    if (mMonth < 10)
      sb.append('0');
    sb.append(mMonth);
    if (mDay < 10)
      sb.append('0');
    sb.append(mDay);
    sb.append('_');
    if (mHour < 10)
      sb.append('0');
    sb.append(mHour);
    if (mMinute < 10)
      sb.append('0');
    sb.append(mMinute);
    if (mSec < 10)
      sb.append('0');
    sb.append(mSec);
    sb.append(".jpg");

    return sb.toString();
  }

  /**
   * Same time stamp as the picture name, with an .mp4 suffix.
   */
  private static String getVideoFileNameWithTime() {
    Calendar c = Calendar.getInstance();
    int mYear = c.get(Calendar.YEAR);
    int mMonth = c.get(Calendar.MONTH) + 1;
    int mDay = c.get(Calendar.DAY_OF_MONTH);
    int mHour = c.get(Calendar.HOUR_OF_DAY);
    int mMinute = c.get(Calendar.MINUTE);
    int mSec = c.get(Calendar.SECOND);

    StringBuffer sb = new StringBuffer();

    sb.append("IPC_");
    sb.append(mYear);
    if (mMonth < 10)
      sb.append('0');
    sb.append(mMonth);
    if (mDay < 10)
      sb.append('0');
    sb.append(mDay);
    sb.append('_');
    if (mHour < 10)
      sb.append('0');
    sb.append(mHour);
    if (mMinute < 10)
      sb.append('0');
    sb.append(mMinute);
    if (mSec < 10)
      sb.append('0');
    sb.append(mSec);
    sb.append(".mp4");

    return sb.toString();
  }

  /**
   * Snapshots go directly into the d.SmartHome folder on external storage, not into the per-camera
   * subfolder that recordings use. mkdir's result is ignored and a SecurityException is swallowed,
   * so the method goes on to the snapshot call either way.
   */
  private void takePic() {
    File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/d.SmartHome/");

    if (!rootFolder.exists()) {
      try {
        rootFolder.mkdir();
      } catch (SecurityException se) {
      }
    }

    String path = rootFolder.getAbsolutePath() + "/" + getPictureFileNameWithTime();
    mCamera.setSnapshot(webView.getContext(), 0, path);
    // The scan broadcast asks the media scanner to index the file at this path.
    scanFile(webView.getContext(), path);
  }

  private void scanFile(Context context, String filePath) {
    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

    scanIntent.setData(Uri.fromFile(new File(filePath)));
    context.sendBroadcast(scanIntent);
  }

  /**
   * Marks recording at once and swaps only recordButton's icon. The output path is d.SmartHome,
   * then the camera uid, then a time-stamped .mp4 name. The two folders are created one level at a
   * time, root first, since mkdir does not create parents.
   */
  private void startRecord() {
    recordSelected = true;
    recordButton.setImageResource(R.drawable.video_rec_selected);

    File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/d.SmartHome/");
    File targetFolder = new File(rootFolder.getAbsolutePath() + "/" + mCamera.uid);

    if (!rootFolder.exists()) {
      try {
        rootFolder.mkdir();
      } catch (SecurityException se) {
      }
    }

    if (!targetFolder.exists()) {
      try {
        targetFolder.mkdir();
      } catch (SecurityException se) {
      }
    }
    // Final so the background thread below can capture it.
    final String fileAndroid = targetFolder.getAbsoluteFile() + "/" + getVideoFileNameWithTime();
    System.out.println("video file path: " + fileAndroid);
    final Context ctx = webView.getContext();

    this.cordova.getActivity().runOnUiThread(new Runnable() {
      public void run() {
        Toast.makeText(ctx, "正在录制", Toast.LENGTH_LONG).show();
      }
    });

    // Listening and recording start on a new thread. The toast above is posted before either call
    // is made.
    new Thread(new Runnable() {
      @Override
      public void run() {
        mCamera.startListening(0, true);
        mCamera.startRecording(fileAndroid);
      }
    }).start();
  }

  /**
   * Clears the flag and the icon at once. stopRecording runs on its own thread, so the toast can
   * appear before it has finished.
   */
  private void stopRecord() {
    final Context ctx = webView.getContext();
    recordSelected = false;
    recordButton.setImageResource(R.drawable.video_rec);
    new Thread(new Runnable() {
      @Override
      public void run() {
        mCamera.stopRecording();
      }
    }).start();
    this.cordova.getActivity().runOnUiThread(new Runnable() {
      public void run() {
        Toast.makeText(ctx, "已经停止", Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Current layout params of the overlay. Each mode change replaces the object, and the drag
   * handler changes its margins.
   */
  private FrameLayout.LayoutParams params;
  private View contentView;
  private Button pos0Button, pos1Button, pos2Button, pos3Button, pos4Button, pos5Button, pos6Button;
  private Button pos7Button, pos8Button, pos9Button;
  private Button zoomInButton, zoomOutButton;
  private LinearLayout upLayout, downLayout, leftLayout, rightLayout, controlLayout, thumbControlLayout,
      directionControlLayout;
  /**
   * Created in initListener and enabled from startup.
   */
  private OrientationEventListener mScreenOrientationListener;
  private int mScreenExifOrientation;

  /**
   * Display size in pixels, filled in by initialize and zero until then.
   */
  private int screenHeight = 0;
  private int screenWidth = 0;
  /**
   * 0 is normal portrait, 1 the bottom thumbnail strip and 2 landscape full screen, as set by
   * toNormalMode, toThumbMode and toMaxMode.
   */
  private int viewMode = 0;
  private Activity myAct;

  private ImageButton micButton, micButton2;
  private ImageButton earphoneButton, earphoneButton2;
  private ImageButton picButton, picButton2;
  private ImageButton recordButton, recordButton2;
  private ImageButton fullscreenButton;
  private ImageButton exitFullscreenButton;
  private ImageButton normalButtonThumb;

  /**
   * Each flag is shared by the pair of buttons for the same function.
   */
  private boolean micSelected = false;
  private boolean earSelected = false;
  private boolean recordSelected = false;
  /**
   * Set while a pan/tilt pad is held; both pads share it.
   */
  private volatile boolean inPTZControl = false;

  /**
   * The single JavaScript callback for all events. setEventListener replaces it, and it is null
   * until then.
   */
  private CallbackContext eventListenerCallback;

  /**
   * Toggles full screen. From mode 2 it returns to normal. Otherwise it requests landscape,
   * stretches the monitor and the overlay to fill the parent, and swaps the portrait controls for
   * the full-screen set. viewMode is set on the calling thread, while the view changes are posted
   * to the UI thread.
   */
  private void toMaxMode() {
    if (viewMode == 2) {
      toNormalMode();
    } else {
      viewMode = 2;
      // In full screen, tapping the video shows or hides the full-screen controls, using
      // micButton2's visibility as the current state. The listener stays attached after leaving
      // full screen but does nothing unless viewMode is 2, and it consumes every touch on the
      // monitor.
      mSoftMonitor.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
          System.out.println("Monitor Touched");
          if (motionEvent.getAction() == MotionEvent.ACTION_UP && viewMode == 2) {
            if (micButton2.getVisibility() == View.VISIBLE) {
              contentView.findViewById(R.id.closeButton2).setVisibility(View.INVISIBLE);
              micButton2.setVisibility(View.INVISIBLE);
              picButton2.setVisibility(View.INVISIBLE);
              recordButton2.setVisibility(View.INVISIBLE);
              micButton2.setVisibility(View.INVISIBLE);
              exitFullscreenButton.setVisibility(View.INVISIBLE);
              directionControlLayout.setVisibility(View.INVISIBLE);
            } else {
              contentView.findViewById(R.id.closeButton2).setVisibility(View.VISIBLE);
              micButton2.setVisibility(View.VISIBLE);
              picButton2.setVisibility(View.VISIBLE);
              recordButton2.setVisibility(View.VISIBLE);
              micButton2.setVisibility(View.VISIBLE);
              exitFullscreenButton.setVisibility(View.VISIBLE);
              directionControlLayout.setVisibility(View.VISIBLE);
            }
          }
          return true;
        }
      });

      this.cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

      this.cordova.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          FrameLayout.LayoutParams paramsMonitor = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
              ViewGroup.LayoutParams.FILL_PARENT);
          paramsMonitor.setMargins(0, 0, 0, 0);
          mSoftMonitor.setLayoutParams(paramsMonitor);

          params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
              ViewGroup.LayoutParams.FILL_PARENT);
          params.setMargins(0, 0, 0, 0);
          contentView.setLayoutParams(params);

          upLayout.setVisibility(View.VISIBLE);
          downLayout.setVisibility(View.VISIBLE);
          leftLayout.setVisibility(View.VISIBLE);
          rightLayout.setVisibility(View.VISIBLE);
          controlLayout.setVisibility(View.INVISIBLE);
          contentView.findViewById(R.id.closeButton2).setVisibility(View.VISIBLE);
          micButton2.setVisibility(View.VISIBLE);
          picButton2.setVisibility(View.VISIBLE);
          recordButton2.setVisibility(View.VISIBLE);
          micButton2.setVisibility(View.VISIBLE);
          exitFullscreenButton.setVisibility(View.VISIBLE);
          directionControlLayout.setVisibility(View.VISIBLE);
          thumbControlLayout.setVisibility(View.GONE);
        }
      });
    }
  }

  /**
   * Requests portrait and restores the initial 4:3 monitor with a full-size overlay. It shows the
   * normal control panel and hides the full-screen and thumbnail controls. It is called from the
   * close, exit and thumbnail buttons, the sensor and toMaxMode's toggle.
   */
  private void toNormalMode() {
    viewMode = 0;

    this.cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    this.cordova.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        FrameLayout.LayoutParams paramsMonitor = new FrameLayout.LayoutParams(screenWidth, 
          (int) (screenWidth * 0.75));
        paramsMonitor.setMargins(0, 0, 0, 0);
        mSoftMonitor.setLayoutParams(paramsMonitor);

        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
          ViewGroup.LayoutParams.FILL_PARENT);
        params.setMargins(0, 0, 0, 0);
        contentView.setLayoutParams(params);

        upLayout.setVisibility(View.VISIBLE);
        downLayout.setVisibility(View.VISIBLE);
        leftLayout.setVisibility(View.VISIBLE);
        rightLayout.setVisibility(View.VISIBLE);
        controlLayout.setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.closeButton2).setVisibility(View.INVISIBLE);
        micButton2.setVisibility(View.INVISIBLE);
        picButton2.setVisibility(View.INVISIBLE);
        recordButton2.setVisibility(View.INVISIBLE);
        micButton2.setVisibility(View.INVISIBLE);
        exitFullscreenButton.setVisibility(View.INVISIBLE);
        directionControlLayout.setVisibility(View.INVISIBLE);
        thumbControlLayout.setVisibility(View.GONE);
      }
    });
  }

  /**
   * Shrinks the overlay to a strip the width of the screen and 240 px tall, pinned to the bottom:
   * with screenHeight 2000 its top margin is 1760. The monitor becomes 426 by 240 px, and only the
   * thumbnail controls stay visible. No orientation is requested here.
   */
  private void toThumbMode() {
    viewMode = 1;
    this.cordova.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        int stripHeight = 240;

        params = new FrameLayout.LayoutParams(screenWidth, stripHeight);
        params.setMargins(0, screenHeight - stripHeight, 0, 0);
        contentView.setLayoutParams(params);

        FrameLayout.LayoutParams paramsMonitor = new FrameLayout.LayoutParams(426, stripHeight);
        paramsMonitor.setMargins(0, 0, 0, 0);
        mSoftMonitor.setLayoutParams(paramsMonitor);

        upLayout.setVisibility(View.GONE);
        downLayout.setVisibility(View.GONE);
        leftLayout.setVisibility(View.GONE);
        rightLayout.setVisibility(View.GONE);
        controlLayout.setVisibility(View.GONE);
        thumbControlLayout.setVisibility(View.VISIBLE);
      }
    });
  }

  /**
   * Dispatches JavaScript actions by name. The args are positional strings, and getString throws
   * JSONException when one is missing, which passes on to Cordova. Each action answers through
   * callbackContext; unknown actions return false.
   */
  @Override
  public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
      throws JSONException {
    System.out.println("===============+> execute action " + action);
    if ("show".equals(action)) {
      String message = args.getString(0);
      this.show(message, callbackContext);
      return true;
    } else if ("setEventListener".equals(action)) {
      this.setEventListener(callbackContext);
      return true;
    } else if ("addCamera".equals(action)) {
      // The argument order is uid, username, password, device name, device type; addCamera takes
      // the callback between the password and the name.
      String uid = args.getString(0);
      String username = args.getString(1);
      String password = args.getString(2);
      String deviceName = args.getString(3);
      String deviceType = args.getString(4);
      this.addCamera(uid, username, password, callbackContext, deviceName, deviceType);
      return false;
    } else if ("removeCamera".equals(action)) {
      String uid = args.getString(0);
      this.removeCamera(uid, callbackContext);
      return false;
    } else if ("startShowCamera".equals(action)) {
      String uid = args.getString(0);
      this.startShowCamera(uid, callbackContext);
      return false;
    } else if ("stopShowCamera".equals(action)) {
      String uid = args.getString(0);
      this.stopShowCamera(uid, callbackContext);
      return false;
    } else if ("isConnected".equals(action)) {
      String uid = args.getString(0);
      this.isConnected(uid, callbackContext);
      return false;
    }

    return false;
  }

  /**
   * Shows msg as a long toast and only then reports success, both on the UI thread.
   */
  private void show(final String msg, final CallbackContext callbackContext) {
    final Context ctx = webView.getContext();

    this.cordova.getActivity().runOnUiThread(new Runnable() {
      public void run() {
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
        callbackContext.success();
      }
    });
  }

  /**
   * Keeps the callback and answers with an empty OK that has keepCallback set, so Cordova leaves
   * the callback open for events sent later. A second call replaces the first callback.
   */
  private void setEventListener(final CallbackContext callbackContext) {
    PluginResult result = new PluginResult(PluginResult.Status.OK);

    result.setKeepCallback(true);

    eventListenerCallback = callbackContext;
    callbackContext.sendPluginResult(result);
  }

  /**
   * Creates and connects a camera only for a uid not yet in the map; a duplicate gets an error and
   * the existing camera is left as it is. The new camera is stored before connecting, started on
   * channel 0 with the credentials and registered with this plugin for callbacks. It is then sent
   * the library's support-stream and device-info requests, plus raw control types 0x032A and
   * 0x03A0.
   */
  private void addCamera(String uid, String username, String password, CallbackContext callbackContext,
      String deviceName, String deviceType) {
    if (!this.cameras.containsKey(uid)) {
      ISCamera camera = new ISCamera(uid, username, password, deviceName, deviceType);

      this.cameras.put(uid, camera);
      camera.connect(uid);
      camera.start(0x00, username, password);
      camera.registerIOTCListener(this);
      camera.SetCameraListener(this);
      camera.sendIOCtrl(0x00, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ,
          AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
      camera.sendIOCtrl(0x00, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ,
          AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
      camera.sendIOCtrl(0x00, 0x032A, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
      camera.sendIOCtrl(0x00, 0x03A0, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());

      System.out.println("======> addCamera OK " + uid);
      callbackContext.success("addCamera OK");
      // This event carries the uid and event 1 but no type field, unlike the other events.
      if (eventListenerCallback != null) {
        JSONObject event = new JSONObject();

        try {
          event.put("uid", uid);
          event.put("event", 1);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, event.toString());

        result.setKeepCallback(true);
        eventListenerCallback.sendPluginResult(result);
      }
    } else {
      System.out.println("======> addCamera failed " + uid);
      callbackContext.error("addCamera failed");
    }
  }

  /**
   * Disconnects the camera and removes it from the map; an unknown uid gets an error.
   */
  private void removeCamera(String uid, CallbackContext callbackContext) {
    ISCamera camera = this.cameras.remove(uid);

    if (camera != null) {
      camera.disconnect();
      callbackContext.success("removeCamera OK");
    } else {
      callbackContext.error("removeCamera failed");
    }
  }

  /**
   * Shows one camera in the overlay. The argument is split on the literal three-bar separator and
   * only the first part is used as the uid, so "cam01|||x" yields "cam01". Any camera already
   * showing is stopped and detached from the monitor before the lookup.
   */
  private void startShowCamera(String paramsString, CallbackContext callbackContext) {
    String[] params = paramsString.split("\\|\\|\\|");
    String uid = params[0];
    String resultCode;

    if (this.inShow) {
      mCamera.stopShow(0x00);
      mSoftMonitor.deattachCamera();
    }
    System.out.println("paramsString:" + paramsString);
    System.out.println("uid:" + uid);
    // An unknown uid gets an error and leaves mCamera unchanged.
    if (this.cameras.containsKey(uid)) {
      System.out.println("===============+> startShowCamera ininininin");
      ISCamera camera = cameras.get(uid);
      this.mCamera = camera;

      resultCode = "0";
      camera.stopSpeaking(0x00);
      // The call order is: stop speaking, start the stream and audio, attach the monitor, mark
      // inShow, then name and reveal the overlay on the UI thread.
      camera.startShow(0x00, true, true);
      camera.startListening(0x00, true);
      mSoftMonitor.enableDither(true);
      mSoftMonitor.attachCamera(camera, 0x00);
      this.inShow = true;

      // The name and the visibility are set on the UI thread because Cordova runs execute off that
      // thread.
      AndroidToast.this.cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            TextView tv = contentView.findViewById(R.id.cameraNameTextView);
            tv.setText(mCamera.deviceName);
            AndroidToast.this.contentView.setVisibility(View.VISIBLE);
          }
      });
    } else {
      resultCode = "1";
    }

    if ("0".equals(resultCode)) {
      callbackContext.success("startShowCamera OK");
    } else {
      callbackContext.error("startShowCamera failed");
    }
  }

  /**
   * Stops the stream and detaches the monitor for a known uid. The close buttons pass a null
   * callback. Otherwise success is reported even when the uid is unknown.
   */
  private void stopShowCamera(String uid, CallbackContext callbackContext) {
    if (this.cameras.containsKey(uid)) {
      // The mCamera field is left as it is, so it keeps pointing at the last shown camera.
      ISCamera camera = cameras.get(uid);

      camera.stopShow(0x00);
      mSoftMonitor.deattachCamera();
      this.inShow = false;
    }
    if (callbackContext != null) {
      callbackContext.success("stopShowCamera OK");
    }
  }

  /**
   * Answers 1 or 0 from the session state of a known uid; an unknown uid gets no answer.
   */
  private void isConnected(String uid, CallbackContext callbackContext) {
    if (this.cameras.containsKey(uid)) {
      ISCamera camera = cameras.get(uid);

      callbackContext.success(camera.isSessionConnected() ? 1 : 0);
    }
  }

  @Override
  public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
  }

  /**
   * Maps the reporting Camera back to its uid by scanning the map with equals; the last match
   * wins, and the uid stays empty if none matches. The event is sent only when a listener is set,
   * as type session with the library's result code.
   */
  @Override
  public void receiveSessionInfo(Camera camera, int resultCode) {
    if (this.eventListenerCallback != null) {
      String uid = "";

      for (ISCamera iscamera : cameras.values()) {
        if (iscamera.equals(camera)) {
          uid = iscamera.uid;
        }
      }
      System.out.println("===============+> receiveSessionInfo uid:" + uid);

      JSONObject event = new JSONObject();

      try {
        event.put("type", "session");
        event.put("uid", uid);
        event.put("event", resultCode);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      PluginResult result = new PluginResult(PluginResult.Status.OK, event.toString());

      result.setKeepCallback(true);
      eventListenerCallback.sendPluginResult(result);
    }
  }

  /**
   * Same uid lookup as receiveSessionInfo, reported as type channel together with the channel
   * number.
   */
  @Override
  public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    if (this.eventListenerCallback != null) {
      String uid = "";

      for (ISCamera iscamera : cameras.values()) {
        if (iscamera.equals(camera)) {
          uid = iscamera.uid;
        }
      }
      System.out.println("===============+> receiveChannelInfo uid:" + uid);

      JSONObject event = new JSONObject();

      try {
        event.put("type", "channel");
        event.put("uid", uid);
        event.put("channel", avChannel);
        event.put("event", resultCode);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      PluginResult result = new PluginResult(PluginResult.Status.OK, event.toString());

      result.setKeepCallback(true);
      eventListenerCallback.sendPluginResult(result);
    }
  }

  @Override
  public void receiveFrameData(Camera camera, int avChannel, Bitmap frameBitmap) {
  }

  @Override
  public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, final byte[] buf, int length, int isIframe,
      byte[] fps, boolean isKeyFrame, int iotc_timetamp) {
  }

  @Override
  public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNumber,
      int frameCount, int incompleteFrameCount) {
  }

  /**
   * Confirms a finished snapshot with a toast posted to the UI thread; takePic does not wait for
   * this callback.
   */
  @Override
  public void OnSnapshotComplete() {
    final Context ctx = webView.getContext();

    this.cordova.getActivity().runOnUiThread(new Runnable() {
      public void run() {
        Toast.makeText(ctx, "成功", Toast.LENGTH_LONG).show();
      }
    });
  }
}
