package net.bradalin.android.app.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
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
        Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_ADDED, 1000L);
        values.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/a.jpg");
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
        Uri photo = app.getContentResolver().insert(MediaStoreUtils.getImageRootUri(), values);

        ArrayList<MediaStoreUtils.MediaData> found = MediaStoreUtils.scanUrisForUploadCandidates(app, Collections.singletonList(photo));

        assertEquals(photo.toString(), found.get(0).uri);
        assertEquals("/sdcard/DCIM/a.jpg", found.get(0).path);
        assertEquals(1000000L, found.get(0).time);
    }
}
