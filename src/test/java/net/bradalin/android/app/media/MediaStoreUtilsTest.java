package net.bradalin.android.app.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.bradalin.android.TestMediaStore;
import net.bradalin.android.app.BradalinApp;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreUtilsTest {
    @Test
    public void aChangedPhotoIsACandidateUnderItsOwnAddress() {
        BradalinApp app = (BradalinApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TestMediaStore media = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
        MatrixCursor rows = new MatrixCursor(MediaStoreUtils.IMAGE_PROJECTION);
        rows.addRow(new Object[]{5L, "a.jpg", 1000L, "/sdcard/DCIM/a.jpg", "a", "Camera"});
        media.rows = rows;
        Uri photo = Uri.withAppendedPath(MediaStoreUtils.getImageRootUri(), "5");

        ArrayList<MediaStoreUtils.MediaData> found = MediaStoreUtils.scanUrisForUploadCandidates(app, Collections.singletonList(photo));

        assertEquals(photo.toString(), found.get(0).uri);
        assertEquals("/sdcard/DCIM/a.jpg", found.get(0).path);
        assertEquals(1000000L, found.get(0).time);
    }
}
