/*
 * Checks CloudCoder's request signature, the SHA-1 digests of bytes and of a file, and AES cipher
 * creation. It also covers the null results for a missing key, a missing file and a refused cipher
 * key.
 */
package miui.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class CloudCoderTest {
    /**
     * Lower-case hex SHA-1 of the three bytes "abc", the standard test vector.
     */
    private static final String ABC_SHA1 = "a9993e364706816aba3e25717850c26c9cd0d89d";

    @Test
    public void signatureSortsParamsAndAppendsKey() {
        Map<String, String> args = new HashMap<>();
        args.put("b", "2");
        args.put("a", "1");
        // The expected value is fixed, so any change in how method, path, parameters or key enter
        // the signature shows up here.
        assertEquals("fGC4v1+pQr3iPopcf23J/h9DkPU=", CloudCoder.generateSignature("get", "/mic/file", args, "key"));
        // A null key gives null instead of a signature.
        assertNull(CloudCoder.generateSignature("GET", "/mic/file", args, null));
    }

    @Test
    public void digestsOfDataAndFile() throws Exception {
        assertEquals(ABC_SHA1, CloudCoder.getDataSha1Digest("abc".getBytes(StandardCharsets.UTF_8)));
        File f = File.createTempFile("coder", ".txt");
        Files.write(f.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // The file digest must equal the digest of the same bytes in memory.
        assertEquals(ABC_SHA1, CloudCoder.getFileSha1Digest(f.getPath()));
        f.delete();
        // Once the file is deleted the digest is null, not an exception.
        assertNull(CloudCoder.getFileSha1Digest(f.getPath()));
    }

    @Test
    public void aesCipherRoundTrip() throws Exception {
        String key = "MDEyMzQ1Njc4OWFiY2RlZg==";
        byte[] plain = "calendar".getBytes(StandardCharsets.UTF_8);
        // One key builds both ciphers; decrypting the sealed bytes must give back the plain ones.
        byte[] sealed = CloudCoder.newAESCipher(key, Cipher.ENCRYPT_MODE).doFinal(plain);
        assertArrayEquals(plain, CloudCoder.newAESCipher(key, Cipher.DECRYPT_MODE).doFinal(sealed));
        // This key is refused: null comes back in place of a cipher.
        assertNull(CloudCoder.newAESCipher("c2hvcnQ=", Cipher.ENCRYPT_MODE));
    }
}
