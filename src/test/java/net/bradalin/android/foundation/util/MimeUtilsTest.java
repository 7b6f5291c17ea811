/*
 * Fixes the precedence of MimeUtils.printableType and the fallback of getMimeType. Most
 * printableType cases pair a mime type and a name that point to different labels, so the expected
 * label shows which input wins.
 */
package net.bradalin.android.foundation.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MimeUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String type(boolean isDir, String mimeType, String name) {
        return MimeUtils.printableType(context, isDir, mimeType, name);
    }

    @Test
    public void printableTypeFollowsTheOrderOfItsChecks() {
        // The directory flag wins over a text mime type.
        assertEquals("Folder", type(true, "text/plain", "notes.txt"));
        assertEquals("Text", type(false, "text/html", "page.pdf"));
        // With the generic octet-stream type, the .pdf extension of the name decides.
        assertEquals("Document", type(false, "application/octet-stream", "report.pdf"));
        assertEquals("Spreadsheet", type(false, "application/vnd.ms-excel", "budget"));
        // A zip mime type wins over a .jpg name.
        assertEquals("Archive", type(false, "application/zip", "photo.jpg"));
        // The extension matches regardless of case: ".JPG" counts as an image.
        assertEquals("Image", type(false, "application/octet-stream", "IMG_1.JPG"));
        assertEquals("Video", type(false, "video/mp4", "clip"));
        // A generic type with an unknown extension falls back to "File".
        assertEquals("File", type(false, "application/octet-stream", "data.bin"));
    }

    @Test
    public void mimeTypeOfNamesWithoutAKnownExtensionIsOctetStream() {
        // A name with no dot and a name with an unrecognised extension both give
        // application/octet-stream.
        assertEquals("application/octet-stream", MimeUtils.getMimeType("README"));
        assertEquals("application/octet-stream", MimeUtils.getMimeType("archive.unknownext"));
    }
}
