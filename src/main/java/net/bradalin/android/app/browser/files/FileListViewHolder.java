package net.bradalin.android.app.browser.files;

import android.view.View;

/**
 * List row: the type icon (or selection check) and the name; subclasses add their actions.
 */
public class FileListViewHolder extends FileViewHolder {
    public FileListViewHolder(FileBrowserFragment frag, View view) {
        super(frag, view);
    }

    @Override
    public void bind() {
        super.bind();
        name.setText(item.name);
    }
}
