/*
 * Draws one grid cell of the file browser. It resets the thumbnail and footer, lets the base
 * holder set the icon and check mark, then shows a thumbnail for files the thumbnailer accepts. A
 * thumbnail that is ready at once is shown directly. Otherwise a load is started, and when it
 * reports back the footer tint, thumbnail and icon are faded over one shared duration. Whether the
 * type icon stays visible next to a thumbnail depends on the fragment's selection mode, which
 * fixIcon and both thumbnail paths read from frag.listSelection.
 */
package net.bradalin.android.app.browser.files;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.util.Thumbnailer;
import net.bradalin.app.R;

public class FileGridViewHolder extends FileViewHolder {
    private final static String TAG = FileGridViewHolder.class.getName();

    /**
     * Duration of the thumbnail fade-in, the footer tint and the icon fade-out, in milliseconds as
     * the Android animators take it.
     */
    protected final static long ANIMATION_DURATION_THUMB = 750;

    /**
     * Strip behind the name: transparent without a thumbnail and tinted white90 while one is
     * shown.
     */
    protected View footer;
    protected ImageView thumb;

    public FileGridViewHolder(FileBrowserFragment frag, View view) {
        super(frag, view);
        this.footer = view.findViewById(R.id.footer);
        this.thumb = view.findViewById(R.id.thumb);
    }

    @Override
    public void bind() {
        // Reset first, because a recycled holder may still show the previous item's thumbnail and
        // footer color; fixIcon then draws the icon of a cell without a thumbnail.
        thumb.setVisibility(View.GONE);
        super.bind();
        // The base bind sets no name, so the grid cell sets it here, after the icon has been
        // drawn.
        name.setText(item.name);
        footer.setBackgroundResource(android.R.color.transparent);

        if (Thumbnailer.isThumbnailable(item.name)) {
            // A true result is treated as the thumbnail being in place already, so it is made
            // visible without any animation.
            if (Thumbnailer.setImmediate(
                    thumb, frag.app(), item, "large")) {
                thumb.setVisibility(View.VISIBLE);
                footer.setBackgroundColor(frag.getResources().getColor(R.color.bradalin_white90));
                // In selection mode the icon stays at full opacity next to the thumbnail; outside
                // it the icon is hidden and fully transparent, so the thumbnail shows alone.
                if (frag.listSelection != null && frag.listSelection.isStarted()) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setAlpha(1f);
                } else {
                    icon.setVisibility(View.GONE);
                    icon.setAlpha(0f);
                }
            }
            else {
                // Completion callback for the asynchronous load; it animates in what the
                // synchronous branch above shows directly.
                Runnable onThumbLoaded = new Runnable() {
                    @Override
                    public void run() {

                        ObjectAnimator.ofObject(
                                footer,
                                "backgroundColor", new ArgbEvaluator(),
                                        frag.getResources().getColor(R.color.bradalin_white00),
                                        frag.getResources().getColor(R.color.bradalin_white90))
                                .setDuration(ANIMATION_DURATION_THUMB)
                                .start();

                        // Alpha goes to 0 before the view becomes visible, so the fade starts from
                        // transparent instead of showing the full image for a frame.
                        thumb.setAlpha(0f);
                        thumb.setVisibility(View.VISIBLE);
                        thumb.animate()
                                .alpha(1f)
                                .setDuration(ANIMATION_DURATION_THUMB)
                                .start();

                        // Selection mode is read again when the load finishes, not at bind time,
                        // so a mode started during loading keeps the icon visible.
                        if (frag.listSelection == null || !frag.listSelection.isStarted()) {
                            icon.animate()
                                    .alpha(0f)
                                    .setDuration(ANIMATION_DURATION_THUMB)
                                    .setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            // Transient state keeps RecyclerView from recycling
                                            // this view while the icon fades; both end and cancel
                                            // clear it so the holder can be reused.
                                            itemView.setHasTransientState(true);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // Only a completed fade hides the icon; a cancelled
                                            // one leaves its visibility unchanged.
                                            icon.setVisibility(View.INVISIBLE);
                                            itemView.setHasTransientState(false);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                            itemView.setHasTransientState(false);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    })
                                    .start();
                        }
                    }
                };

                if (Thumbnailer.isThumbnailable(item.name)) {
                    // Passes the fragment's task manager and onThumbLoaded as the callback run
                    // once the large thumbnail is set.
                    Thumbnailer.set(
                            thumb, frag.app(), item,
                            "large", frag.tasks(),
                            onThumbLoaded);
                } else {
                    Thumbnailer.clear(thumb);
                }
            }
        }
    }

    @Override
    protected void fixIcon() {
        // Bind sets the thumbnail GONE before the base bind calls this, so during bind the large
        // type icon is always drawn; the else branch applies when this runs while a thumbnail is
        // visible.
        if (thumb.getVisibility() == View.GONE) {
            icon.setVisibility(View.VISIBLE);
            icon.setAlpha(1f);
            icon.setImageBitmap(frag.app().icons().getLarge(item));
        } else {
            icon.setVisibility(View.INVISIBLE);
            icon.setAlpha(0f);
        }

        // Same check-mark rule as the base holder: shown in selection mode, checked or unchecked
        // by membership, otherwise invisible but still taking its space.
        if (frag.listSelection != null && frag.listSelection.isStarted()) {
            if(frag.listSelection.isSelected(item)) {
                check.setImageResource(R.drawable.ic_file_check);
            } else {
                check.setImageResource(R.drawable.ic_file_uncheck);
            }
            check.setVisibility(View.VISIBLE);
        } else {
            check.setVisibility(View.INVISIBLE);
        }
    }
}
