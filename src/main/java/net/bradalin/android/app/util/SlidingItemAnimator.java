package net.bradalin.android.app.util;

import android.app.Activity;
import android.view.View;

import net.bradalin.app.R;

/**
 * Shows a row's delete action on the side it was swiped from: a swipe to the left uncovers the
 * right one (delete_r), a swipe to the right the left one (delete_l).
 */
public class SlidingItemAnimator {
    private static final int SLIDE_DURATION = 200;

    private final View row;
    private final View left;
    private final View right;
    private final float distance;

    public SlidingItemAnimator(Activity activity, View row) {
        this.row = row;
        this.left = row.findViewById(R.id.delete_l);
        this.right = row.findViewById(R.id.delete_r);
        this.distance = 8 * activity.getResources().getDisplayMetrics().density;
    }

    /** Back to the row at rest, for the item it is bound to now. */
    public void bind() {
        left.setVisibility(View.GONE);
        right.setVisibility(View.GONE);
    }

    public void slide(boolean toLeft) {
        View shown = toLeft ? right : left;
        (toLeft ? left : right).setVisibility(View.GONE);
        shown.setVisibility(View.VISIBLE);
        shown.setTranslationX(toLeft ? distance : -distance);
        shown.animate().translationX(0).setDuration(SLIDE_DURATION).start();
    }
}
