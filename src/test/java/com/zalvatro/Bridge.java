package com.zalvatro;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.pelbelix.dsmarthome.app.MainActivity;
import com.tutk.IOTC.Camera;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app and drives the plugin as the app's JavaScript does, through Cordova's bridge.
 * Replies come back encoded as Cordova sends them to JavaScript, e.g. "S01 cb1 saddCamera OK".
 */
class Bridge {
  final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  final ViewGroup content = activity.findViewById(android.R.id.content);
  private final WebView webView = (WebView) content.getChildAt(0);
  private final ExposedJsApi api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
  private final int secret;
  private int callbacks = 0;

  Bridge() {
    JsPromptResult result = new JsPromptResult(r -> { });
    shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "https://localhost/index.html", "", "gap_init:0", result);
    secret = Integer.parseInt(result.getStringResult());
  }

  /** Calls an action of the plugin and returns what it answered so far. */
  String exec(String action, String argsJson) throws Exception {
    String reply = api.exec(secret, "AndroidToast", action, "cb" + ++callbacks, argsJson);
    return reply + messages();
  }

  /** What the plugin sent since the last call, such as events on the kept listener. */
  String messages() throws Exception {
    ShadowLooper.idleMainLooper();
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
