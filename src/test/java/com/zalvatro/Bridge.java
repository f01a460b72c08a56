package com.zalvatro;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.pelbelix.dsmarthome.app.MainActivity;
import com.tutk.IOTC.Camera;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the app and drives the plugin as the app's JavaScript does, through Cordova's bridge.
 * Replies come back encoded as Cordova sends them to JavaScript, e.g. "S01 cb1 saddCamera OK".
 */
class Bridge {
  private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
  final MainActivity activity = controller.get();
  final ViewGroup content;
  private final WebView webView;
  private final ExposedJsApi api;
  private final int secret;
  /** Calls come from the WebView's own bridge thread on a device, not from the UI thread. */
  private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor();
  private int callbacks = 0;
  /** Enough time for the UI thread to draw a frame. */
  private static final long FRAME_MILLIS = 20;

  Bridge() {
    // A phone has an accelerometer, which the plugin's orientation listener looks for when the app starts.
    shadowOf(activity.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    controller.setup();
    content = activity.findViewById(android.R.id.content);
    webView = (WebView) content.getChildAt(0);
    api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    JsPromptResult result = new JsPromptResult(r -> { });
    shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "https://localhost/index.html", "", "gap_init:0", result);
    secret = Integer.parseInt(result.getStringResult());
  }

  /** Calls an action of the plugin and returns what it answered so far. */
  String exec(String action, String argsJson) throws Exception {
    String callbackId = "cb" + ++callbacks;
    String reply = bridgeThread.submit(() -> api.exec(secret, "AndroidToast", action, callbackId, argsJson)).get();
    return (reply == null ? "" : reply) + messages();
  }

  /** What the plugin sent since the last call, such as events on the kept listener. */
  String messages() throws Exception {
    ShadowLooper.idleMainLooper(FRAME_MILLIS, TimeUnit.MILLISECONDS);
    String later = api.retrieveJsMessages(secret, false);
    return later == null ? "" : later;
  }

  /** The plugin's overlay, which it adds to the activity's content beside the WebView. */
  View overlay() {
    return content.getChildAt(content.getChildCount() - 1);
  }

  /** What the camera stand-in was asked since the last look, in order. */
  List<String> cameraLog() {
    List<String> asked = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Camera.TAG)) {
      asked.add(item.msg);
    }
    ShadowLog.clear();
    return asked;
  }
}
