/*
 * Deprecated static facade that forwards each call unchanged to the matching SignUtils method:
 * request signing, SHA-1 digests of bytes or a file, device info hashing and AES cipher creation.
 * It keeps no state and adds no checks, so null or bad input behaves as SignUtils handles it.
 */
package miui.cloud;

import com.xiaomi.accountsdk.utils.SignUtils;

import java.util.Map;

import javax.crypto.Cipher;

@Deprecated
public class CloudCoder {
    public static String generateSignature(String httpMethod, String uri, Map<String, String> args, String securityKey) {
        return SignUtils.generateSignature(httpMethod, uri, args, securityKey);
    }

    public static String getDataSha1Digest(byte[] bytes) {
        return SignUtils.getDataSha1Digest(bytes);
    }

    public static String getFileSha1Digest(String filePath) {
        return SignUtils.getFileSha1Digest(filePath);
    }

    public static String hashDeviceInfo(String deviceInfo) {
        return SignUtils.hashDeviceInfo(deviceInfo);
    }

    public static Cipher newAESCipher(String securityKey, int operationMode) {
        return SignUtils.newAESCipher(securityKey, operationMode);
    }
}
