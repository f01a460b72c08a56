/*
 * Checks that the app starts with the plugin's hidden overlay beside the WebView, and that the
 * bridge reaches the plugin.
 */
package com.zalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pelbelix.dsmarthome.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void theAppStartsThePluginWithItsOverlayHiddenAndTheBridgeReachesIt() throws Exception {
    Bridge app = new Bridge();
    // The children are the WebView and the overlay holding the monitor.
    assertEquals(2, app.content.getChildCount());
    assertNotNull(app.overlay().findViewById(R.id.monitor));
    assertEquals(View.GONE, app.overlay().getVisibility());

    String reply = app.exec("setEventListener", "[]");

    // S11 marks a success whose callback stays kept.
    assertTrue(reply, reply.contains("S11 cb1"));
  }
}
