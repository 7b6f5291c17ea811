/*
 * Base holder for one file row or cell. It keeps the bound FFile and the common views, and
 * forwards clicks and long clicks on the whole item to the fragment. On bind() it draws the small
 * type icon and the selection check mark, then runs the action hook. Subclasses override fixIcon
 * and fixActions to change those two steps while bind keeps their order.
 */
package net.bradalin.android.app.browser.files;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.app.R;

public abstract class FileViewHolder<F extends FileBrowserFragment> extends RecyclerView.ViewHolder {
    private final static String TAG = FileViewHolder.class.getName();

    protected F frag;
    /**
     * Null until assigned. The click listeners read it at click time, so they report whichever
     * file is bound then.
     */
    protected FFile item;
    protected ImageView icon;
    protected ImageView check;
    protected TextView name;
    protected ImageButton actions;

    public FileViewHolder(F frag, View view) {
        super(view);

        this.frag = frag;
        this.item = null;

        this.icon = view.findViewById(R.id.icon);
        this.check = view.findViewById(R.id.check);
        this.name = view.findViewById(R.id.name);

        this.actions = view.findViewById(R.id.actions);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileViewHolder.this.frag.onFileClick(item);
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The fragment's result tells Android whether the long click was consumed; when it
                // is false, a normal click can still follow on release.
                return FileViewHolder.this.frag.onFileLongClick(item);
            }
        });
    }

    public FFile getItem() {
        return item;
    }

    /**
     * Sets visibility and alpha as well as the bitmap, so the icon is fully shown whatever state
     * the view was left in.
     */
    protected void fixIcon() {
        icon.setVisibility(View.VISIBLE);
        icon.setAlpha(1f);
        icon.setImageBitmap(frag.app().icons().getSmall(this.item));

        if (frag.listSelection != null && frag.listSelection.isStarted()) {
            if(frag.listSelection.isSelected(item)) {
                check.setImageResource(R.drawable.ic_file_check);
            } else {
                check.setImageResource(R.drawable.ic_file_uncheck);
            }
            check.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the check's space, so the layout does not shift
            // when selection mode toggles.
            check.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Empty hook for subclasses; bind runs it after fixIcon.
     */
    protected void fixActions() {
    }

    public void bind() {
        fixIcon();
        fixActions();
    }
}
