/*
 * Lets the user pick a destination folder for content shared from another app, then queues uploads
 * into it. The inherited selector calls onSelect with the chosen folder, and onSelect reads the
 * launching intent. For ACTION_SEND, text is written to a temporary file and uploaded, and a
 * single stream URI is uploaded directly. For ACTION_SEND_MULTIPLE, every stream URI is uploaded.
 * The activity finishes after any selection, including an empty one, and on cancel.
 */
package net.bradalin.android.app.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import net.bradalin.android.app.browser.SelectorActivity;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.foundation.services.UploadWorker;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.Slugify;
import net.bradalin.app.R;

public class ShareToActivity extends SelectorActivity {

    private static final String TAG = ShareToActivity.class.getName();

    /**
     * Builds a file name from the prefix, a hyphen, the first 8 characters of a random UUID and
     * the extension, e.g. "text-" plus 8 characters plus ".txt".
     */
    private String getRandomName(String prefix, String extension) {
        String name = prefix + "-" + UUID.randomUUID().toString().substring(0, 8);

        return name + "." + extension;
    }

    /**
     * Writes the text to a file of the given name in the app's temp directory, then queues that
     * file for upload to path on mountId. Any IOException thrown inside the try, from creating,
     * writing or closing the file, skips the upload and shows a failure snack.
     */
    private void addTextUpload(String mountId, String path, String name, String text) {
        String filePath = PathUtils.join(app().getTmpDir(), name);

        try {
            FileWriter fw = new FileWriter(filePath);
            try {
                fw.write(text);
            } finally {
                fw.close();
            }

            UploadWorker.uploadFile(this, mountId, path, filePath);
        } catch (IOException e) {
            Log.w(TAG, "Failed to create temporary file " + path, e);

            app().snack(this, R.string.share_to_failed);
        }
    }

    private void addUriUpload(String mountId, String path, Uri source) {
        UploadWorker.uploadUri(this, mountId, path, source);
    }

    @Override
    protected void onSelect(FilesProvider.FFile dest) {
        // A null destination means nothing was chosen, so nothing is uploaded and the activity
        // just finishes.
        if (dest != null) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            String action = intent.getAction();

            // A share with no extras carries nothing to upload.
            if (extras == null) {
                finish();
                return;
            }

            // A single send may carry both text and a stream, and each one present is uploaded
            // separately.
            if (Intent.ACTION_SEND.equals(action)) {
                if (extras.containsKey(Intent.EXTRA_TEXT)) {
                    String extSubject = extras.getString(Intent.EXTRA_SUBJECT);
                    String name = null;
                    if (extSubject != null) {
                        name = Slugify.slugify(extSubject);
                    }
                    // With no subject, or one whose slug is empty, the random name is used, e.g. a
                    // subject of null gives "text-" plus 8 characters plus ".txt". A slug from the
                    // subject is used as it stands, with no extension added.
                    if (name == null || name.length() == 0) {
                        name = getRandomName("text", "txt");
                    }

                    CharSequence extText = extras.getCharSequence(Intent.EXTRA_TEXT);

                    if (extText != null) {
                        addTextUpload(dest.mountId, dest.path, name, extText.toString());
                    }
                }

                if (extras.containsKey(Intent.EXTRA_STREAM)) {
                    Uri extStream = extras.getParcelable(Intent.EXTRA_STREAM);

                    if (extStream != null) {
                        addUriUpload(dest.mountId, dest.path, extStream);
                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                if (extras.containsKey(Intent.EXTRA_STREAM)) {
                    // Each URI in the list is queued as its own upload into the same folder.
                    ArrayList<Uri> extStream = extras.getParcelableArrayList(Intent.EXTRA_STREAM);

                    if (extStream != null) {
                        for (Uri uri : extStream) {
                            addUriUpload(dest.mountId, dest.path, uri);
                        }
                    }
                }
            } else {
                Log.w(TAG, "Unsupported share action: " + action);

                app().snack(this, R.string.share_to_failed);
            }
        }

        finish();
    }

    @Override
    protected void onCancel() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relabels the ok and cancel buttons inherited from the selector for the sharing flow.
        ok.setText(R.string.btn_share_to_share);
        cancel.setText(R.string.btn_share_to_cancel);
    }
}
