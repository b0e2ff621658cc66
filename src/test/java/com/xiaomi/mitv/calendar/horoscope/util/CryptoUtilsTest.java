/*
 * Checks sha1Hex against a known digest and against empty input. It also checks that decryptAes
 * gives null when the payload is not Base64.
 */
package com.xiaomi.mitv.calendar.horoscope.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** sha1Hex gives the horoscope requests' device id (the hid cookie, through d.a). */
@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {
    @Test
    public void sha1HexOfKnownInputAndOfNoInput() {
        // the digest has bytes above 0x7f, which are negative in Java
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CryptoUtils.sha1Hex("abc"));
        // Empty input gives null rather than the digest of zero bytes.
        assertNull(CryptoUtils.sha1Hex(""));
    }

    @Test
    public void decryptAesOfAPayloadThatIsNotBase64GivesNull() {
        // The key is 16 characters long, which is a valid AES-128 length, so the test pins the
        // null result on the payload.
        assertNull(CryptoUtils.decryptAes("abcde", "0123456789abcdef"));
    }
}
