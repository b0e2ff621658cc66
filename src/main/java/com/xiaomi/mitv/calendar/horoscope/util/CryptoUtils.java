/*
 * Provides a SHA-1 hex digest and AES/CBC decryption of Base64 text, returning null instead of
 * throwing for empty input or any crypto failure. Hex output goes through bytesToHex, which writes
 * each byte as two lowercase digits.
 */
package com.xiaomi.mitv.calendar.horoscope.util;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
  private final static String[] HEX_DIGITS = {"0", "1", "2", "3", "4", "5",
                                              "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

  /**
   * Maps a signed byte to 0..255 and splits it into high and low nibbles. For example, -1 becomes
   * 255, giving 15 and 15, so "ff".
   */
  private static String byteToHex(byte b) {
    int n = b;
    if (n < 0) {
      n = 256 + n;
    }
    int d1 = n / 16;
    int d2 = n % 16;
    return HEX_DIGITS[d1] + HEX_DIGITS[d2];
  }

  /**
   * Returns null for null or empty input. Otherwise it returns 40 hex characters: the SHA-1 digest
   * of the text's bytes in the platform default charset.
   */
  public static final String sha1Hex(String origin) {
    if (origin == null || origin.length() == 0) {
      return null;
    }

    MessageDigest digest = null;
    try {
      digest = MessageDigest.getInstance("SHA");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return null;
    }

    digest.update(origin.getBytes());
    return bytesToHex(digest.digest());
  }

  public static final byte[] base64Decode(String s) {
    return Base64.decode(s.getBytes(), Base64.DEFAULT);
  }

  /**
   * Returns null for empty input, for a key whose default-charset bytes are not exactly 16 long,
   * for bad Base64, or for a failed decryption such as wrong padding. The plaintext is decoded
   * with the default charset.
   */
  public static final String decryptAes(String encrypted, String key) {
    if (encrypted == null || encrypted.length() == 0) {
      return null;
    }

    byte[] raw = key.getBytes();
    if (raw == null || raw.length != 16) {
      return null;
    }

    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
    Cipher cipher = null;
    byte[] decrypted = null;
    try {
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, skeySpec,
                  new IvParameterSpec("0102030405060708".getBytes()));
      byte[] encryptedData = base64Decode(encrypted);
      if (encryptedData == null) {
        return null;
      }
      decrypted = cipher.doFinal(encryptedData);
    } catch (NoSuchAlgorithmException
        | NoSuchPaddingException
        | InvalidKeyException
        | InvalidAlgorithmParameterException
        | IllegalBlockSizeException
        | BadPaddingException
        | IllegalArgumentException e) {
      return null;
    }

    return new String(decrypted);
  }

  private static String bytesToHex(byte[] data) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < data.length; i++) {
      buf.append(byteToHex(data[i]));
    }
    return buf.toString();
  }
}
