/*
 * Shows a list of image files as swipeable pages, one ImageFragment per file, built on demand by a
 * FragmentStatePagerAdapter over the list passed in the start Intent. The toolbar title follows
 * the selected page, and taps reported by ImageFragment switch the toolbar between visible and
 * gone.
 */
package net.bradalin.android.app.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.app.R;

/**
 * Pages through images, an ImageFragment each, starting at the one opened; a tap on an image
 * shows or hides the toolbar with its name.
 */
public class BradalinGalleryActivity extends BradalinActivity<BradalinApp> implements ImageFragment.ImageClickedCallback {
    private static final String ARG_IMAGES = BradalinGalleryActivity.class.getName() + ".ARG_IMAGES";
    private static final String ARG_CURRENT = BradalinGalleryActivity.class.getName() + ".ARG_CURRENT";

    private ArrayList<FFile> images;
    private Toolbar toolbar;

    public static void start(Context context, BradalinApp app, ArrayList<FFile> images, FFile current) {
        Intent intent = new Intent(context, BradalinGalleryActivity.class);
        intent.putExtra(ARG_IMAGES, images);
        // Only the position travels with the list; indexOf gives -1 when current is not in images,
        // and onCreate turns that into 0.
        intent.putExtra(ARG_CURRENT, images.indexOf(current));
        context.startActivity(intent);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        images = (ArrayList<FFile>) getIntent().getSerializableExtra(ARG_IMAGES);
        toolbar = findViewById(R.id.toolbar);

        ViewPager pager = findViewById(R.id.pager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen is resumed; the
        // neighbouring pages the pager keeps ready stay merely started.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                ImageFragment fragment = new ImageFragment();
                // The file goes in the argument Bundle rather than a constructor, so the fragment
                // manager can recreate the fragment with it.
                Bundle args = new Bundle();
                args.putSerializable(ImageFragment.ARG_FILE, images.get(position));
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return images.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                toolbar.setTitle(images.get(position).name);
            }
        });

        // Example: if indexOf gave -1, current is max(0, -1) = 0. The title is set here because
        // setCurrentItem does not report onPageSelected when the position is unchanged, as with 0
        // on a new pager.
        int current = Math.max(0, getIntent().getIntExtra(ARG_CURRENT, 0));
        pager.setCurrentItem(current);
        toolbar.setTitle(images.get(current).name);
    }

    @Override
    public void onImageClicked() {
        toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
