// Stand-in for the camera SDK's request definitions (no camera device exists here): the IOTYPE
// constants that the plugin names, and the requests it builds. Each request is encoded as bytes: a
// channel as a 4-byte little-endian int, byte arguments in order, reserved bytes zero.
package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AVIOCTRLDEFs {
  public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ = 0x0310;
  public static final int IOTYPE_USER_IPCAM_DEVINFO_REQ = 0x0312;
  public static final int IOTYPE_USER_IPCAM_PTZ_COMMAND = 0x1001;

  /** An 8-byte request: the channel, then the byte arguments, then zeros. */
  private static byte[] request(int channel, byte... fields) {
    return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(channel).put(fields).array();
  }

  public static class SMsgAVIoctrlGetSupportStreamReq {
    public static byte[] parseContent() {
      return request(0);
    }
  }

  public static class SMsgAVIoctrlDeviceInfoReq {
    public static byte[] parseContent() {
      return request(0);
    }
  }

  public static class SMsgAVIoctrlGetAudioOutFormatReq {
    public static byte[] parseContent() {
      return request(0);
    }
  }

  public static class SMsgAVIoctrlTimeZone {
    public static byte[] parseContent() {
      return request(0);
    }
  }

  public static class SMsgAVIoctrlGetPresetReq {
    public static byte[] parseContent(int channel, byte presetPoint) {
      return request(channel, presetPoint);
    }
  }

  public static class SMsgAVIoctrlSetPresetReq {
    public static byte[] parseContent(int channel, byte presetPoint) {
      return request(channel, presetPoint);
    }
  }

  /** A PTZ command has no channel int: its six byte arguments come first, then two zeros. */
  public static class SMsgAVIoctrlPtzCmd {
    public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux,
        byte channel) {
      return new byte[] {control, speed, point, limit, aux, channel, 0, 0};
    }
  }
}
