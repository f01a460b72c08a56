/*
 * Drives each plugin action through Bridge with JSON argument arrays, then checks the encoded
 * reply and the requests that Camera logged under its tag, in order. A reply is Cordova's message
 * string: its length, S or F, a keep-callback digit, the status number, the callback id and a
 * typed value. For example, "11 S01 cb1 sOK" is the 11 characters of "S01 cb1 sOK": a status-1
 * success whose callback is not kept. Callback ids count up from cb1 within each Bridge.
 */
package com.zalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.pelbelix.dsmarthome.app.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The actions that the app's JavaScript calls, each run through Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
  /**
   * Arguments in the order addCamera reads them: uid, username, password, device name, device
   * type.
   */
  private static final String DOOR = "[\"U1\",\"admin\",\"pw\",\"Door\",\"ipc\"]";
  private static final String HALL = "[\"U2\",\"admin\",\"pw\",\"Hall\",\"ipc\"]";
  private Bridge app;

  @Before
  public void startApp() {
    app = new Bridge();
  }

  @Test
  public void showToastsTheMessageAndAnswers() throws Exception {
    assertEquals("11 S01 cb1 sOK", app.exec("show", "[\"hello\"]"));
    assertEquals("hello", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void eventsReachTheListenerOnlyOnceItIsSet() throws Exception {
    String before = app.exec("addCamera", DOOR);
    assertEquals("21 S01 cb1 saddCamera OK", before);

    // S11 keeps callback cb2 open, so later events arrive on cb2 even though the next call is cb3.
    assertEquals("11 S11 cb2 sOK", app.exec("setEventListener", "[]"));
    String after = app.exec("addCamera", HALL);

    // Session and channel 0 report state 2, which Camera sends on connect and start; Door, added
    // before the listener existed, produced no such messages.
    assertTrue(after, after.contains("S11 cb2 s{\"type\":\"session\",\"uid\":\"U2\",\"event\":2}"));
    assertTrue(after, after.contains("S11 cb2 s{\"type\":\"channel\",\"uid\":\"U2\",\"channel\":0,\"event\":2}"));
    assertTrue(after, after.contains("S11 cb2 s{\"uid\":\"U2\",\"event\":1}"));
  }

  @Test
  public void addCameraConnectsItAndSendsTheStartUpRequests() throws Exception {
    app.cameraLog();
    assertEquals("21 S01 cb1 saddCamera OK", app.exec("addCamera", DOOR));
    // Connect and start on channel 0 come first, then four 8-byte requests for channel 0 that are
    // all zeros; 0x0310 and 0x0312 are the stream-support and device-info types.
    assertEquals(Arrays.asList("connect U1", "start 0 admin",
        "sendIOCtrl 0 0x0310 0000000000000000", "sendIOCtrl 0 0x0312 0000000000000000",
        "sendIOCtrl 0 0x032a 0000000000000000", "sendIOCtrl 0 0x03a0 0000000000000000"), app.cameraLog());
    assertEquals("10 S01 cb2 n1", app.exec("isConnected", "[\"U1\"]"));
  }

  @Test
  public void aSecondAddOfTheSameUidFailsAndKeepsTheFirstCamera() throws Exception {
    app.exec("addCamera", DOOR);
    app.cameraLog();

    // F09 is Cordova's ERROR status; the empty log shows that nothing was connected or started.
    assertEquals("25 F09 cb2 saddCamera failed",
        app.exec("addCamera", "[\"U1\",\"admin\",\"pw\",\"Other\",\"ipc\"]"));
    assertTrue(app.cameraLog().isEmpty());
    app.exec("startShowCamera", "[\"U1\"]");
    assertEquals("Door", cameraName());
  }

  @Test
  public void removeCameraDisconnectsItAndFailsForAnUnknownUid() throws Exception {
    app.exec("addCamera", DOOR);
    app.cameraLog();

    assertEquals("24 S01 cb2 sremoveCamera OK", app.exec("removeCamera", "[\"U1\"]"));
    assertEquals(Arrays.asList("disconnect"), app.cameraLog());
    assertEquals("28 F09 cb3 sremoveCamera failed", app.exec("removeCamera", "[\"U1\"]"));
  }

  @Test
  public void startShowCameraShowsTheOverlayAndStartsTheStream() throws Exception {
    app.exec("addCamera", DOOR);
    app.cameraLog();

    // Text after "|||" does not stop the camera from being found by uid U1.
    assertEquals("27 S01 cb2 sstartShowCamera OK", app.exec("startShowCamera", "[\"U1|||song\"]"));
    assertEquals(View.VISIBLE, app.overlay().getVisibility());
    assertEquals("Door", cameraName());
    assertEquals(Arrays.asList("stopSpeaking 0", "startShow 0", "startListening 0", "attachCamera 0"),
        app.cameraLog());
  }

  @Test
  public void startShowCameraFailsForAnUnknownUidAndStopsTheCameraShownBefore() throws Exception {
    assertEquals("31 F09 cb1 sstartShowCamera failed", app.exec("startShowCamera", "[\"U1\"]"));
    assertEquals(View.GONE, app.overlay().getVisibility());

    app.exec("addCamera", DOOR);
    app.exec("addCamera", HALL);
    app.exec("startShowCamera", "[\"U1\"]");
    app.cameraLog();
    app.exec("startShowCamera", "[\"U2\"]");

    List<String> asked = app.cameraLog();
    // Only the first two entries are checked in order: U1's stream stops before the monitor
    // detaches.
    assertEquals(Arrays.asList("stopShow 0", "deattachCamera"), asked.subList(0, 2));
    assertTrue(asked.toString(), asked.contains("attachCamera 0"));
    assertEquals("Hall", cameraName());
  }

  @Test
  public void stopShowCameraStopsTheStreamAndDetachesTheMonitor() throws Exception {
    app.exec("addCamera", DOOR);
    app.exec("startShowCamera", "[\"U1\"]");
    app.cameraLog();

    assertEquals("26 S01 cb3 sstopShowCamera OK", app.exec("stopShowCamera", "[\"U1\"]"));
    assertEquals(Arrays.asList("stopShow 0", "deattachCamera"), app.cameraLog());
  }

  @Test
  public void aMissingArgumentComesBackAsAJsonError() throws Exception {
    // Each one-argument action fails with F08, Cordova's JSON error status, on an empty array.
    for (String action : new String[] {"show", "removeCamera", "startShowCamera", "stopShowCamera", "isConnected"}) {
      assertTrue(action, app.exec(action, "[]").contains("F08"));
    }
    // The device type is missing; the callback is cb6 because the loop used cb1 to cb5.
    assertTrue(app.exec("addCamera", "[\"U1\",\"admin\",\"pw\",\"Door\"]").contains("F08 cb6 sJSON error"));
    assertFalse(app.exec("isConnected", "[\"U1\"]").contains("n1"));
  }

  private String cameraName() {
    return ((TextView) app.overlay().findViewById(R.id.cameraNameTextView)).getText().toString();
  }
}
