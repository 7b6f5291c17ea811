/*
 * Keeps a centred horizontal row of image dots in step with a ViewPager. Setting the pager,
 * setting the drawables and each page selection all run update. Update grows the row to the
 * adapter's page count and marks the dot at the current item. The selected flag is set on every
 * dot, so state-list drawables can switch on their own.
 */
package net.bradalin.android.foundation.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A dot for each page of a ViewPager; the current page's dot is selected.
 */
public class DotsIndicator extends LinearLayout {
    /**
     * These are drawable resource ids; 0 means none was given, and update then leaves the dot's
     * image as it is.
     */
    private int selectedDrawable;
    private int unselectedDrawable;
    private ViewPager pager;

    public DotsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /** The drawables of the current page's dot and of the others (state lists may tell them apart). */
    public void setIndicators(int selectedDrawable, int unselectedDrawable) {
        this.selectedDrawable = selectedDrawable;
        this.unselectedDrawable = unselectedDrawable;
        update();
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                update();
            }
        });
        update();
    }

    private void update() {
        // Without a pager and its adapter there is nothing to count, so a call to setIndicators
        // has no visible effect until setViewPager is called.
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        int count = pager.getAdapter().getCount();
        while (getChildCount() < count) {
            ImageView dot = new ImageView(getContext());
            // This is 4 dp in pixels on each side: at density 2.0 it is 8 px, so the images of
            // neighbouring dots sit 16 px apart.
            int margin = (int) (4 * getResources().getDisplayMetrics().density);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, 0, margin, 0);
            addView(dot, params);
        }
        for (int i = 0; i < getChildCount(); i++) {
            ImageView dot = (ImageView) getChildAt(i);
            boolean current = i == pager.getCurrentItem();
            int drawable = current ? selectedDrawable : unselectedDrawable;
            if (drawable != 0) {
                dot.setImageResource(drawable);
            }
            dot.setSelected(current);
        }
    }
}
