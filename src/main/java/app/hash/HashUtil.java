/*
 * Computes a lowercase SHA-256 hex digest of UTF-8 text and converts a nanosecond interval to
 * milliseconds.
 */
package app.hash;

import java.security.MessageDigest;

public class HashUtil {
    public static String sha256Hex(String content) {
        String result = null;
        // Any failure, including a null content or an unrecognised algorithm name, is swallowed
        // and the method returns null.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA256");
            byte[] hash = digest.digest(content.getBytes("UTF-8"));

            StringBuilder hexString = new StringBuilder();
            // Example: byte 0x0A gives 0x10A, "10a", then "0a"; byte -1 gives 0x1FF, "1ff", then
            // "ff".
            for (byte aHash: hash) {
                // Make sure the resulting hex string is 2 characters in length.
                hexString.append(Integer.toHexString(0x100 | (0xff & aHash)).substring(1,3));
            }
            result = hexString.toString();
        }
        catch (Exception ignored) {
        }
        return result;
    }

    public static float elapsedMillis(long start, long end) {
        // Dividing by one million turns nanoseconds into milliseconds: start 0, end 2500000 gives
        // 2.5.
        return (end - start) / 1000000f;
    }
}
