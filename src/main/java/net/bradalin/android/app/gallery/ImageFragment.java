/*
 * Shows one gallery file as a zoomable image: a large thumbnail first and, for files whose names
 * pass MimeUtils.isCookedImage, the full-resolution file once the page is visible. onStart shows a
 * spinner and starts a background task that caches the thumbnail; a visible page also schedules a
 * full-resolution task one second later, and files that can't be thumbnailed load at full
 * resolution at once. Two stacked tiled image views receive the results. When the full image
 * decodes it takes over the thumbnail's center and zoom, and the thumbnail view is hidden and
 * freed. Pausing, stopping or leaving the page cancels pending work.
 */
package net.bradalin.android.app.gallery;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.util.Thumbnailer;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.ui.MaterialProgressDrawable;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.BradalinFragment;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.app.R;

public class ImageFragment extends BradalinFragment<ABradalinApp> {
	private static final String TAG = ImageFragment.class.getName();
	public static final String ARG_FILE = ImageFragment.class.getName() + ".ARG_FILE";

    /**
     * Root of the page; holds the spinner, then thumbView, then view, so the full-resolution view
     * draws on top.
     */
    FrameLayout content;
    SubsamplingScaleImageView view;
    SubsamplingScaleImageView thumbView;

    /**
     * Carries the delayed full-resolution start; its queue is cleared in onPause and whenever the
     * page stops being visible.
     */
    Handler delayHandler = new Handler();

    /**
     * Each task field is null when no such load is pending; a non-null fullResTask also keeps
     * postFullResLoad from scheduling a second one.
     */
    ThumbTask thumbTask;
    FullResTask fullResTask;

    /**
     * Read from the ARG_FILE argument in onCreate; the tasks read it on their worker threads to
     * fetch the cached copy.
     */
    FilesProvider.FFile file;

    ImageView progress;
    MaterialProgressDrawable progressDrawable;

    /**
     * An activity implementing this is told of taps on either image view; other activities ignore
     * taps.
     */
    public static interface ImageClickedCallback {
        public void onImageClicked();
    }

    private void parseArgs() {
        Bundle args = getArguments();
        if (args != null) {
            file = (FilesProvider.FFile)args.getSerializable(ARG_FILE);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        parseArgs();
    }

    @Override
    protected void onAttachDo(Context activity) {

    }

    @Override
    public void onPause() {
        // Drops a pending delayed full-resolution start so it can't fire while the fragment is
        // paused.
        delayHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    private void setupProgress() {
        progress = new ImageView(getActivity());
        progressDrawable = new MaterialProgressDrawable(getActivity(), progress);
        progressDrawable.setColorSchemeColors(
                getResources().getColor(R.color.bradalin_grey_0),
                getResources().getColor(R.color.bradalin_grey_3)
        );
        progressDrawable.updateSizes(0);
        progressDrawable.setBackgroundColor(Color.TRANSPARENT);
        progressDrawable.setAlpha(255);

        FrameLayout.LayoutParams lytParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        progress.setLayoutParams(lytParams);
        progress.setBackgroundColor(Color.TRANSPARENT);
        progress.setScaleType(ImageView.ScaleType.CENTER);
        progress.setImageDrawable(progressDrawable);

        // Added before the image views, so it sits beneath them; showProgress makes them invisible
        // while it spins.
        content.addView(progress);
    }

    /**
     * Listener for the thumbnail view; a decoded thumbnail ends the spinner, and a failed decode
     * or tile shows the error image.
     */
    SubsamplingScaleImageView.DefaultOnImageEventListener thumbLoadListener = new SubsamplingScaleImageView.DefaultOnImageEventListener() {
        @Override
        public void onReady() {

        }

        @Override
        public void onImageLoaded() {
            view.setVisibility(View.GONE);
            view.recycle();

            // hide the loading progress
            progressDrawable.stop();
            progress.setVisibility(View.GONE);
        }

        @Override
        public void onImageLoadError(Exception e) {
            Log.w(TAG, "Failed to load thumb.", e);
            showFail();
        }

        @Override
        public void onTileLoadError(Exception e) {
            Log.w(TAG, "Failed to load thumb tile.", e);
            showFail();
        }
    };

    /**
     * Listener for the full-resolution view; on success it copies the user's current pan and zoom
     * from the thumbnail so the switch doesn't jump.
     */
    SubsamplingScaleImageView.DefaultOnImageEventListener imageLoadListener = new SubsamplingScaleImageView.DefaultOnImageEventListener() {
        @Override
        public void onReady() {

        }

        @Override
        public void onImageLoaded() {
            // Stops postFullResLoad from scheduling another download until loadImage resets this
            // flag.
            fullResLoaded = true;

            // A null center means the thumbnail view isn't ready, so the full image keeps its
            // default fit.
            if (thumbView.getCenter() != null) {
                // set the center to the same point on the thumbView as well as scale
                PointF center = new PointF();
                float width = view.getSWidth();
                float height = view.getSHeight();
                float thumbWidth;
                float thumbHeight;

                // With a 90 or 270 degree EXIF rotation the full image is laid out sideways, so
                // its width and height are swapped before mapping.
                if (view.getAppliedOrientation() == 90 || view.getAppliedOrientation() == 270) {
                    width = view.getSHeight();
                    height = view.getSWidth();
                }

                // Maps the thumbnail's center proportionally into full-image coordinates, e.g.
                // (400, 300) on an 800x600 thumbnail becomes (2000, 1500) on a 4000x3000 image.
                center.x = thumbView.getCenter().x / thumbView.getSWidth() * width;
                center.y = thumbView.getCenter().y / thumbView.getSHeight() * height;


                // These are full-image source pixels per view pixel, and the ratios below are the
                // same for the thumbnail.
                thumbWidth = width / view.getWidth();
                thumbHeight = height / view.getHeight();
                float thumbRatio = (float) thumbView.getSWidth() / thumbView.getWidth();
                float thumbRatio2 = (float) thumbView.getSHeight() / thumbView.getHeight();

                float scale;

                // The axis with the larger ratio is the one the image fits by. Example: 4000x3000
                // in a 1000x1000 view gives 4 and 3, so width is used; a thumbnail of 800 px at
                // scale 1.25 in a 1000 px view gives 1.25 * 0.8 / 4 = 0.25, the same 1000 px on
                // screen.
                if (thumbWidth > thumbHeight) {
                    scale = thumbView.getScale() * thumbRatio / thumbWidth;
                } else {
                    scale = thumbView.getScale() * thumbRatio2 / thumbHeight;
                }


                view.setScaleAndCenter(scale, center);
            }

            // The thumbnail is no longer needed once the full image shows, so its bitmap is
            // released.
            thumbView.setVisibility(View.GONE);
            thumbView.recycle();

            // hide the loading progress
            progressDrawable.stop();
            progress.setVisibility(View.GONE);
        }

        // Full-resolution failures only log, leaving the thumbnail on screen.
        @Override
        public void onImageLoadError(Exception e) {
            Log.w(TAG, "Failed to load image.", e);
        }

        @Override
        public void onTileLoadError(Exception e) {
            Log.w(TAG, "Failed to load image tile.", e);
        }
    };

    /**
     * Both views start GONE and only appear once showThumb, showImage or showFail gives them a
     * source.
     */
    private void setupImage() {
        thumbView = new SubsamplingScaleImageView(getActivity());
        thumbView.setExecutor(TaskManager.EXECUTOR_GALLERY_VIEW);
        thumbView.setEagerLoadingEnabled(false);
        thumbView.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams lytParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        thumbView.setLayoutParams(lytParams);
        thumbView.setMaxScale(4f);
        thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();

                if (activity != null && activity instanceof ImageClickedCallback) {
                    ((ImageClickedCallback)activity).onImageClicked();
                }
            }
        });

        thumbView.setOnImageEventListener(thumbLoadListener);

        thumbView.setVisibility(View.GONE);

        content.addView(thumbView);

        view = new SubsamplingScaleImageView(getActivity());
        view.setExecutor(TaskManager.EXECUTOR_GALLERY_VIEW);
        view.setEagerLoadingEnabled(false);
        view.setBackgroundColor(Color.TRANSPARENT);
        lytParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        view.setLayoutParams(lytParams);
        // Caps the full-resolution tiles at 256 px, while the thumbnail view keeps the library
        // default.
        view.setMaxTileSize(256);
        view.setMaxScale(4f);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();

                if (activity != null && activity instanceof ImageClickedCallback) {
                    ((ImageClickedCallback)activity).onImageClicked();
                }
            }
        });

        view.setVisibility(View.GONE);

        view.setOnImageEventListener(imageLoadListener);

        content.addView(view);
    }

    private void showThumb(Uri uri) {
        thumbView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
        thumbView.setImage(ImageSource.uri(uri).tilingEnabled());
        thumbView.setVisibility(View.VISIBLE);
    }

    private void showImage(Uri uri) {
        view.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
        view.setImage(ImageSource.uri(uri).tilingEnabled());
        view.setVisibility(View.VISIBLE);
    }

    private void showFail() {
        // Made visible before the activity check, so the view shows even when no error image can
        // be set.
        thumbView.setVisibility(View.VISIBLE);

        if (getActivity() == null) {
            return;
        }

        // Decoding the error drawable can run out of memory; catching it leaves an empty view
        // instead of ending the app.
        try {
            thumbView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
            thumbView.setImage(ImageSource.resource(R.drawable.empty_folder_error_bradalin));
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "Failed to display error image due to OOM.");
            // ugly, but better than crash
        }
    }

    private void showProgress() {
        // INVISIBLE rather than GONE keeps both views laid out while only the spinner shows.
        view.setVisibility(View.INVISIBLE);
        thumbView.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        progressDrawable.start();
    }

    private void loadImage() {
        showProgress();
        // The thumbnail loaded below hides and recycles the full image, so it is fetched again.
        fullResLoaded = false;

        // A previous thumbnail load is cancelled so only the newest task updates this page.
        if (Thumbnailer.isThumbnailable(file.path)) {
            if (thumbTask != null) {
                thumbTask.cancel();
            }

            thumbTask = new ThumbTask(this);
            tasks.add(thumbTask).executeOnExecutor(TaskManager.EXECUTOR_GALLERY_LOADER);

            // Pages not yet visible wait for setUserVisibleHint(true) to schedule the
            // full-resolution load.
            if (getUserVisibleHint()) {
                postFullResLoad();
            }
        } else {
            // Without a thumbnail, the full file is fetched at once whether or not the page is
            // visible.
            fullResTask = new FullResTask(this);
            tasks.add(fullResTask).executeOnExecutor(TaskManager.EXECUTOR_GALLERY_LOADER);
        }
    }

    public static final boolean LOAD_THUMB_FIRST = true;
    public static final long FULL_RES_LOAD_DELAY = 1000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters on the layout's root are not applied.
        content = (FrameLayout)inflater.inflate(R.layout.frag_gallery_image, null);

        fullResLoaded = false;

        setupProgress();
        setupImage();

        return content;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so returning from a stopped state restarts the thumbnail and, if
        // visible, the full-resolution load.
        loadImage();
    }

    @Override
    public void onStop() {
        // Cancelled tasks return early in their callbacks and never clear these fields, so they
        // are cleared here.
        if (thumbTask != null) {
            thumbTask.cancel();
            thumbTask = null;
        }

        if (fullResTask != null) {
            fullResTask.cancel();
            fullResTask = null;
        }

        super.onStop();
    }

    private void postFullResLoad() {
        // Schedules only for cooked images with no full-resolution load running and none already
        // shown.
        if ((file != null) && MimeUtils.isCookedImage(file.name) && fullResTask == null && !fullResLoaded) {
            delayHandler.postDelayed(new RunWhenAttached() {
                @Override
                public void work() {
                    // Runs one second after scheduling; the delay lets a user swipe past a page
                    // without starting the large download.
                    fullResTask = new FullResTask(ImageFragment.this);
                    tasks.add(fullResTask).executeOnExecutor(TaskManager.EXECUTOR_GALLERY_LOADER);
                }
            }, FULL_RES_LOAD_DELAY);
        }
    }

    /**
     * True once the full-resolution image has decoded; reset in onCreateView and loadImage.
     */
    boolean fullResLoaded;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Leaving the page cancels the full-resolution download, or its delayed start. Clearing
        // the field lets a later visible hint schedule it again.
        if (isVisibleToUser) {
            postFullResLoad();
        } else {
            // Removing queued callbacks also drops a full-resolution start that is still waiting
            // out its delay.
            delayHandler.removeCallbacksAndMessages(null);
            if (fullResTask != null) {
                fullResTask.cancel();
                fullResTask = null;
            }
        }
    }

    /**
     * Fetches a cached copy of the file at the "huge" thumbnail size and hands its URI to the
     * thumbnail view.
     */
    protected static class ThumbTask extends BradalinContextTask<ImageFragment, Void, Uri> {
        public ThumbTask(ImageFragment context) {
            super(context, context.tasks());
        }

        @Override
        protected Uri doWork(Void... voids) throws Exception {
            Files.DownloadOptions options = new Files.DownloadOptions();
            options.thumbnailSize = "huge";

            ImageFragment fragment = contextEx();

            return fragment.file.cachedUri(fragment.app(), options);
        }

        @Override
        protected void onError(Exception e) {
            ImageFragment fragment = contextEx();

            // A cancelled task leaves the fragment alone, since onStop or loadImage has already
            // replaced or cleared its field.
            if (isCancelled()) {
                return;
            }

            // The toast and error image are shown only while isSafe() holds; the field is cleared
            // either way.
            if (fragment.isSafe()) {
                fragment.app().toast(
                        fragment.getActivity(),
                        R.string.gallery_image_load_failed
                );
                fragment.showFail();
            }

            fragment.thumbTask = null;
        }

        @Override
        protected void onSuccess(Uri uri) {
            ImageFragment fragment = contextEx();

            if (isCancelled()) {
                return;
            }

            if (fragment.isSafe()) {
                fragment.showThumb(uri);
            }

            fragment.thumbTask = null;
        }
    }

    /**
     * Fetches the file itself, with no thumbnail options, and hands its URI to the full-resolution
     * view.
     */
    protected static class FullResTask extends BradalinContextTask<ImageFragment, Void, Uri> {
        public FullResTask(ImageFragment context) {
            super(context, context.tasks());
        }

        @Override
        protected Uri doWork(Void... voids) throws Exception {
            ImageFragment fragment = contextEx();

            return fragment.file.cachedUri(fragment.app(), null);
        }

        @Override
        protected void onError(Exception e) {
            // Logged before the cancellation check, so failures of cancelled loads are logged too;
            // no error is shown because the thumbnail remains.
            Log.w(TAG, "Failed to load full resolution image.", e);

            ImageFragment fragment = contextEx();

            if (isCancelled()) {
                return;
            }

            // Clearing the field lets a later visible hint retry the download.
            fragment.fullResTask = null;
        }

        @Override
        protected void onSuccess(Uri uri) {
            ImageFragment fragment = contextEx();

            if (isCancelled()) {
                return;
            }

            // The view is only given the URI while isSafe() holds; decoding and the take-over of
            // the thumbnail's view happen later in imageLoadListener.
            if (fragment.isSafe()) {
                fragment.showImage(uri);
            }

            fragment.fullResTask = null;
        }
    }
}
