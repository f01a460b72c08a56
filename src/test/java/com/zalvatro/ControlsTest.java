/*
 * Exercises the overlay's buttons, pads, drag gesture and accelerometer handling while camera U1
 * is added and shown. Touches go straight to each view's touch listener, and readings go to
 * listeners through the shadow SensorManager. Each check reads channel-0 requests from Camera's
 * log, location events on the kept listener callback, toasts, drawables, files, and the requested
 * orientation. assertNormal, assertFullscreen and assertThumb describe the overlay's three layouts
 * by which control groups are visible. Requests made from other threads are gathered by polling in
 * awaitCameraLog.
 */
package com.zalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.pelbelix.dsmarthome.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** The overlay's controls, acted on as a user does once a camera has been added and shown. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
  /**
   * The type is 0x1001, IOTYPE_USER_IPCAM_PTZ_COMMAND, on channel 0; the hex after it is the
   * control, speed, point, limit, aux and channel bytes, then two zeros.
   */
  private static final String PTZ = "sendIOCtrl 0 0x1001 ";
  private Bridge app;
  private ShadowSensorManager sensors;
  private Sensor accelerometer;

  @Before
  public void showACamera() throws Exception {
    app = new Bridge();
    SensorManager manager = app.activity.getSystemService(SensorManager.class);
    sensors = shadowOf(manager);
    accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    // The listener is set before the add so that location events reach it; the last two calls drop
    // the set-up's messages and log entries, so each test sees only its own.
    app.exec("setEventListener", "[]");
    app.exec("addCamera", "[\"U1\",\"admin\",\"pw\",\"Door\",\"ipc\"]");
    app.exec("startShowCamera", "[\"U1\"]");
    app.messages();
    app.cameraLog();
  }

  @Test
  public void presetButtonsGoToOrSetTheirPresetAndReportIt() throws Exception {
    view(R.id.pos3Button).performClick();
    // Item 0 of the preset dialog goes to the preset, using 0x0442 with four zero bytes for
    // channel 0, then point 3, then three zeros; item 1 below stores the preset with 0x0440.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    assertEquals(Arrays.asList("sendIOCtrl 0 0x0442 0000000003000000"), app.cameraLog());
    assertTrue(app.messages().contains("{\"type\":\"location\",\"uid\":\"U1\",\"point\":3,\"event\":\"Goto\"}"));

    view(R.id.pos9Button).performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    assertEquals(Arrays.asList("sendIOCtrl 0 0x0440 0000000009000000"), app.cameraLog());
    assertTrue(app.messages().contains("{\"type\":\"location\",\"uid\":\"U1\",\"point\":9,\"event\":\"Set\"}"));
  }

  @Test
  public void zoomButtonsSendTheirPtzCommandAndReportIt() throws Exception {
    view(R.id.zoomInButton).performClick();
    // Zoom in sends control byte 0x17 and zoom out sends 0x18; every other field is zero.
    assertEquals(Arrays.asList(PTZ + "1700000000000000"), app.cameraLog());
    assertTrue(app.messages().contains("{\"type\":\"location\",\"uid\":\"U1\",\"event\":\"ZoomIn\"}"));

    view(R.id.zoomOutButton).performClick();
    assertEquals(Arrays.asList(PTZ + "1800000000000000"), app.cameraLog());
    assertTrue(app.messages().contains("{\"type\":\"location\",\"uid\":\"U1\",\"event\":\"ZoomOut\"}"));
  }

  @Test
  public void spinnerButtonsSendTheChosenPreset() {
    ((Spinner) view(R.id.spinner)).setSelection(4);
    view(R.id.changeToPositionBtn).performClick();
    assertEquals(Arrays.asList("sendIOCtrl 0 0x0442 0000000004000000"), app.cameraLog());
    assertEquals("已发送", ShadowToast.getTextOfLatestToast());

    ((Spinner) view(R.id.spinner2)).setSelection(7);
    view(R.id.savePositionBtn).performClick();
    // Saving from the second spinner sends the same 0x0440 request three times.
    assertEquals(Collections.nCopies(3, "sendIOCtrl 0 0x0440 0000000007000000"), app.cameraLog());
  }

  @Test
  public void padPressesMoveTheCameraByGridCellAndReleasesStopItLater() throws Exception {
    // The pads are 120 px square: cells of 40 px.
    float[][] touches = {{20, 60}, {100, 60}, {60, 20}, {60, 100}, {20, 20}, {100, 100}, {60, 60}};
    // Cells map to control bytes by position: left middle 03, right middle 06, top middle 01,
    // bottom middle 02; corners and centre send 00, the same bytes as the stop.
    String[] directions = {"03", "06", "01", "02", "00", "00", "00"};
    for (int i = 0; i < touches.length; i++) {
      // Presses alternate between the pads; the id sum minus pad picks the other pad.
      int pad = i % 2 == 0 ? R.id.ptz1 : R.id.ptz2;
      assertTrue(touch(pad, MotionEvent.ACTION_DOWN, touches[i][0], touches[i][1]));
      assertFalse("a second press is refused while one is held", touch(R.id.ptz1 + R.id.ptz2 - pad,
          MotionEvent.ACTION_DOWN, 60, 20));
      // Each press sends one command with speed 08, and the refused press on the other pad adds
      // nothing.
      assertEquals("cell " + i, Arrays.asList(PTZ + directions[i] + "08000000000000"), app.cameraLog());
      touch(pad, MotionEvent.ACTION_UP, touches[i][0], touches[i][1]);
      assertTrue(app.cameraLog().isEmpty());
    }
    Thread.sleep(1000);
    assertTrue("the stop waits about 1.5 s", app.cameraLog().isEmpty());
    // Each of the seven releases brings one stop from another thread, polled for up to 5 s (250
    // polls of 20 ms).
    assertEquals(Collections.nCopies(touches.length, PTZ + "0008000000000000"), awaitCameraLog(touches.length));
  }

  @Test
  public void micButtonsTalkWhileHeld() {
    // Both mic buttons share one state: pressing one switches both images, and releasing the other
    // ends the talk.
    touch(R.id.micButton, MotionEvent.ACTION_DOWN, 1, 1);
    assertEquals(Arrays.asList("startSpeaking 0"), app.cameraLog());
    assertEquals(R.drawable.mic_selected, image(R.id.micButton));
    assertEquals(R.drawable.mic_selected, image(R.id.micButton2));

    touch(R.id.micButton2, MotionEvent.ACTION_UP, 1, 1);
    assertEquals(Arrays.asList("stopSpeaking 0"), app.cameraLog());
    assertEquals(R.drawable.mic, image(R.id.micButton));
    assertEquals(R.drawable.mic, image(R.id.micButton2));
  }

  @Test
  public void earphoneButtonsToggleListening() {
    view(R.id.earphone).performClick();
    // Speaking starts before listening, and the other earphone button shows the selected image
    // too.
    assertEquals(Arrays.asList("startSpeaking 0", "startListening 0"), app.cameraLog());
    assertEquals(R.drawable.earphone_selected, image(R.id.earphone2));

    view(R.id.earphone2).performClick();
    assertEquals(Arrays.asList("stopSpeaking 0", "stopListening 0"), app.cameraLog());
    assertEquals(R.drawable.earphone, image(R.id.earphone));
  }

  @Test
  public void takePicButtonsSaveASnapshotAndHaveItScanned() {
    for (int button : new int[] {R.id.takePicButton, R.id.takePicButton2}) {
      // The reset makes the toast checked below come from this click; deleting the picture at the
      // end lets the second button again find exactly one file.
      ShadowToast.reset();
      view(button).performClick();
      ShadowLooper.idleMainLooper();

      File[] pictures = new File(Environment.getExternalStorageDirectory(), "d.SmartHome").listFiles();
      assertEquals(1, pictures.length);
      // The name is IPC_, eight digits, an underscore, six digits and .jpg; the last broadcast
      // asks the media scanner to scan that file's Uri.
      assertTrue(pictures[0].getName(), pictures[0].getName().matches("IPC_\\d{8}_\\d{6}\\.jpg"));
      List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
      Intent scan = broadcasts.get(broadcasts.size() - 1);
      assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
      assertEquals(Uri.fromFile(pictures[0]), scan.getData());
      assertEquals("成功", ShadowToast.getTextOfLatestToast());
      pictures[0].delete();
    }
  }

  @Test
  public void recordButtonsStartAndStopARecording() throws Exception {
    view(R.id.takeRecordButton2).performClick();
    assertEquals("正在录制", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.video_rec_selected, image(R.id.takeRecordButton));
    // Videos go to a folder named after the uid; the file appears from another thread, so the test
    // polls for up to 2 s (100 polls of 20 ms).
    File folder = new File(Environment.getExternalStorageDirectory(), "d.SmartHome/U1");
    for (int i = 0; i < 100 && folder.list().length == 0; i++) {
      Thread.sleep(20);
    }
    File[] videos = folder.listFiles();
    assertEquals(1, videos.length);
    assertTrue(videos[0].getName(), videos[0].getName().matches("IPC_\\d{8}_\\d{6}\\.mp4"));

    app.cameraLog();
    view(R.id.takeRecordButton).performClick();
    assertEquals("已经停止", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.video_rec, image(R.id.takeRecordButton));
    assertEquals(Arrays.asList("stopRecording"), awaitCameraLog(1));
  }

  @Test
  public void fullscreenShowsItsControlsWhichATapOnTheMonitorHidesAndShows() {
    view(R.id.fullscreen).performClick();
    ShadowLooper.idleMainLooper();
    assertFullscreen();

    // Each ACTION_UP toggles the fullscreen controls, seen as the exit button going INVISIBLE and
    // back.
    touch(R.id.monitor, MotionEvent.ACTION_UP, 5, 5);
    assertEquals(View.INVISIBLE, view(R.id.exitFullscreenButton).getVisibility());
    touch(R.id.monitor, MotionEvent.ACTION_UP, 5, 5);
    assertEquals(View.VISIBLE, view(R.id.exitFullscreenButton).getVisibility());

    view(R.id.exitFullscreenButton).performClick();
    ShadowLooper.idleMainLooper();
    assertNormal();
  }

  @Test
  public void draggingTheOverlayPastThirtyPercentGoesToTheThumbStrip() {
    // The threshold is 30% of the display height: with 1000 px, a 290 px drag keeps the normal
    // layout and a 320 px drag switches to the thumb strip.
    int height = Resources.getSystem().getDisplayMetrics().heightPixels;
    drag(height * 29 / 100);
    assertEquals(View.GONE, view(R.id.thumbControlLayout).getVisibility());

    drag(height * 32 / 100);
    assertThumb();

    view(R.id.normalButtonThumb).performClick();
    ShadowLooper.idleMainLooper();
    assertNormal();
  }

  @Test
  public void closeButtonsStopTheShowAndHideTheOverlay() throws Exception {
    view(R.id.fullscreen).performClick();
    // Each button is pressed after U1 is shown again; the overlay ends INVISIBLE, not GONE as
    // after start-up, and closeButton2, pressed while fullscreen, also restores the normal layout.
    int[] buttons = {R.id.closeButton2, R.id.closeButton, R.id.closeButtonThumb};
    for (int button : buttons) {
      app.exec("startShowCamera", "[\"U1\"]");
      app.cameraLog();
      view(button).performClick();
      ShadowLooper.idleMainLooper();
      assertEquals(Arrays.asList("stopShow 0", "deattachCamera"), app.cameraLog());
      assertEquals(View.INVISIBLE, app.overlay().getVisibility());
      if (button == R.id.closeButton2) {
        assertNormal();
      }
    }
  }

  @Test
  public void sidewaysReadingsGoToFullscreenAndOthersBack() {
    // Each reading alternates sideways and upright, over the edges of both sideways ranges.
    int[] readings = {44, 45, 135, 134, 224, 225, 315, 314, 0};
    // Odd indices must be fullscreen, so the sideways ranges are 45 to 134 and 225 to 314 degrees;
    // for example, 45 switches to fullscreen while 44 stays normal.
    for (int i = 0; i < readings.length; i++) {
      tilt(readings[i]);
      if (i % 2 == 1) {
        assertFullscreen();
      } else {
        assertNormal();
      }
    }
    // A device held sideways keeps sending readings in the same range, and fullscreen stays.
    tilt(90);
    tilt(100);
    assertFullscreen();
  }

  @Test
  public void uprightReadingsKeepTheThumbStripAndNoReadingCountsWithoutAShow() throws Exception {
    drag(Resources.getSystem().getDisplayMetrics().heightPixels / 2);
    tilt(10);
    // An upright reading keeps the thumb strip instead of returning to the normal layout.
    assertThumb();

    view(R.id.normalButtonThumb).performClick();
    app.exec("stopShowCamera", "[\"U1\"]");
    // Once the show has stopped, even a sideways reading leaves the layout normal.
    tilt(90);
    assertNormal();
  }

  @Test
  @Config(qualifiers = "hdpi")
  public void convertPixelsToDpUsesTheDensity() {
    // hdpi has density 1.5, so 150 px becomes 150 / 1.5 = 100 dp.
    assertEquals(100f, AndroidToast.convertPixelsToDp(150, app.activity), 0.001f);
  }

  private void assertFullscreen() {
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());
    assertEquals(View.VISIBLE, view(R.id.exitFullscreenButton).getVisibility());
    assertEquals(View.VISIBLE, view(R.id.micButton2).getVisibility());
    assertEquals(View.INVISIBLE, view(R.id.controlLayout).getVisibility());
  }

  private void assertNormal() {
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
    assertEquals(View.VISIBLE, view(R.id.controlLayout).getVisibility());
    assertEquals(View.INVISIBLE, view(R.id.exitFullscreenButton).getVisibility());
    assertEquals(View.GONE, view(R.id.thumbControlLayout).getVisibility());
  }

  private void assertThumb() {
    assertEquals(View.VISIBLE, view(R.id.thumbControlLayout).getVisibility());
    assertEquals(View.GONE, view(R.id.controlLayout).getVisibility());
  }

  private boolean touch(int id, int action, float x, float y) {
    // Id 0 means the overlay itself, which drag uses; the listener's return value is reported as
    // handled, and idling the main looper runs any work the listener posted.
    View v = id == 0 ? app.overlay() : view(id);
    boolean handled = shadowOf(v).getOnTouchListener().onTouch(v, MotionEvent.obtain(0, 0, action, x, y, 0));
    ShadowLooper.idleMainLooper();
    return handled;
  }

  /** Drags the overlay down from its top edge by the given number of pixels. */
  private void drag(int pixels) {
    touch(0, MotionEvent.ACTION_DOWN, 0, 0);
    touch(0, MotionEvent.ACTION_MOVE, 0, pixels);
  }

  /** An accelerometer reading for a device turned the given degrees from upright. */
  private void tilt(int degrees) {
    // At 0 degrees the angle is 90, so x is 0 and y is 9.8 (upright); at 90 degrees x is -9.8 and
    // y is 0.
    double angle = Math.toRadians(90 - degrees);
    float[] gravity = {(float) (-9.8 * Math.cos(angle)), (float) (9.8 * Math.sin(angle)), 0};
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).setTimestamp(1).build());
    ShadowLooper.idleMainLooper();
  }

  /** What the camera stand-in is asked from other threads, once that many requests have come. */
  private List<String> awaitCameraLog(int count) throws InterruptedException {
    List<String> asked = new ArrayList<>();
    for (int i = 0; i < 250 && asked.size() < count; i++) {
      Thread.sleep(20);
      asked.addAll(app.cameraLog());
    }
    return asked;
  }

  private int image(int id) {
    // Returns the drawable resource the button's image was created from, for example mic or
    // mic_selected.
    return shadowOf(((ImageButton) view(id)).getDrawable()).getCreatedFromResId();
  }

  private View view(int id) {
    return app.overlay().findViewById(id);
  }
}
