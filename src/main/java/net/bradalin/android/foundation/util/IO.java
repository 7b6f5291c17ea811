/*
 * Copies an input stream into an output stream through a 64 KiB buffer, reporting the running byte
 * count and checking for cancellation before each read. The shorter overloads fill in the no-op
 * progress and cancel objects. Neither stream is closed here.
 */
package net.bradalin.android.foundation.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IO {
    static private final String TAG = IO.class.getName();
    static private final int BUFFER_SIZE = 64 * 1024;
    /**
     * Shared no-op defaults: this one never reports cancellation, and the next ignores progress.
     */
    static private Cancellable dummyCancellable = new Cancellable() {
        @Override
        public boolean isCancelled() {
            return false;
        }
    };
    static private Progressable dummyProgressable = new Progressable() {
        @Override
        public void progress(long progress) {
            // Dummy.
        }
    };

    private IO() {
    }

    public static boolean copy(OutputStream os, InputStream is, Progressable progressable, Cancellable cancellable) throws IOException {
        byte[] buffer;
        int read = 0;
        long progress = 0;

        try {
            buffer = new byte[BUFFER_SIZE];

            // Cancellation is only seen between reads, so a blocked read delays it. Progress is
            // cumulative: a 65536-byte read then a 100-byte read report 65536 and then 65636.
            while (!cancellable.isCancelled()) {
                read = is.read(buffer);

                if (read < 0) {
                    break;
                }

                if (read > 0) {
                    os.write(buffer, 0, read);

                    progress += read;

                    progressable.progress(progress);
                }
            }

            // Cancellation surfaces as an IOException, not as a false result, so the caller is
            // left with whatever partial output was already written.
            if (cancellable.isCancelled()) {
                throw new IOException("Cancelled");
            }

            return read == -1;
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError, such as failing to allocate the buffer, is turned into an
            // IOException that callers already handle.
            throw new IOException("OOM", e);
        }
    }

    public static boolean copy(OutputStream os, InputStream is, Cancellable cancellable) throws IOException {
        return copy(os, is, dummyProgressable, cancellable);
    }

    public static void copy(OutputStream os, InputStream is, Progressable progressable) throws IOException {
        copy(os, is, progressable, dummyCancellable);
    }

    public static void copy(OutputStream os, InputStream is) throws IOException {
        copy(os, is, dummyProgressable, dummyCancellable);
    }
}
