/*
 * Encodes bytes as lowercase hex into any Appendable, or into a string built on a pooled
 * StringBuilder that is released after use.
 */
package com.xiaomi.mitv.calendar.horoscope.util;

import java.io.IOException;

import miui.util.Pools;

public class HexUtils {

  public static String toHex(byte[] bytes) {
    StringBuilder sb = Pools.getStringBuilderPool().acquire();
    appendHex(bytes, sb);
    String hex = sb.toString();
    Pools.getStringBuilderPool().release(sb);
    return hex;
  }

  public static void appendHex(byte[] bytes, Appendable appendable) {
    if (bytes == null) {
      return;
    }

    try {
      int len = bytes.length;
      for (int i = 0; i < len; i++) {
        // Negative bytes are shifted into 0..255. For example, -16 becomes 240, giving 15 and 0,
        // so "f0".
        int n = bytes[i];
        if (n < 0) {
          n += 256;
        }
        int d1 = n / 16;
        int d2 = n % 16;
        appendable.append(HEX_CHARS[d1]).append(HEX_CHARS[d2]);
      }
    } catch (IOException e) {
      throw new RuntimeException("Exception throw during when append", e);
    }
  }

  private final static char[] HEX_CHARS = new char[] {'0', '1', '2', '3', '4', '5',
                                              '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
}
