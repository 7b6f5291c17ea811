/*
 * Computes a file's SHA-256 digest by streaming the file through 64 KB reads, then hands the
 * digest bytes to Hex.encode.
 */
package net.bradalin.android.foundation.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hasher {
    private Hasher() {
    }

    /** The SHA-256 digest of a file's content, in hex. */
    public static String hashFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int n;

            // read returns -1 at the end of the file, so an empty file gives the digest of no
            // bytes.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }

            return Hex.encode(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is reported as an IOException, so callers handle one checked
            // exception.
            throw new IOException(e);
        }
    }
}
