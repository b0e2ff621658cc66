/*
 * Computes message digests of streams, byte arrays and text, using the algorithm named by the
 * caller.
 */
package com.xiaomi.mitv.calendar.horoscope.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {
  /**
   * Reads in 4096-byte chunks until read returns no bytes, and leaves the stream open for the
   * caller to close. An unknown algorithm becomes an unchecked RuntimeException.
   */
  public static byte[] digestStream(InputStream is, String algorithm) throws IOException {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("NoSuchAlgorithmException", e);
    }
    byte[] buffer = new byte[4096];
    while (true) {
      int size = is.read(buffer);
      if (size > 0) {
        md.update(buffer, 0, size);
      } else {
        break;
      }
    }
    return md.digest();
  }

  public static byte[] digestCharSequence(CharSequence s, String algorithm) {
    return digestBytes(s.toString().getBytes(), algorithm);
  }

  public static byte[] digestBytes(byte[] bytes, String algorithm) {
    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    try {
      return digestStream(bais, algorithm);
    } catch (IOException e) {
      throw new RuntimeException("IO exception happend in ByteArrayInputStream", e);
    }
  }
}
