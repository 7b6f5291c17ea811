/*
 * Animates a view's layout height between 0 and its wrap-content height. Both directions go
 * through animate, which writes each animated value into the layout params and requests layout. On
 * the last frame it sets the height back to wrap-content and applies the end visibility: visible
 * after expanding, gone after collapsing.
 */
package net.bradalin.android.foundation.ui;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Slides a view open to its natural height, or shut, in the given time.
 */
public class Expander {
    private Expander() {
    }

    public static void expand(final View view, int durationMs) {
        // Measures at the parent's current width with an unbounded height to learn the natural
        // height, so the parent must already have been laid out to give a real width.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int target = view.getMeasuredHeight();

        // Height is set to 0 before the view is made visible, so it does not show at full height
        // for a frame.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        animate(view, 0, target, durationMs, ViewGroup.LayoutParams.WRAP_CONTENT, View.VISIBLE);
    }

    public static void collapse(final View view, int durationMs) {
        animate(view, view.getHeight(), 0, durationMs, ViewGroup.LayoutParams.WRAP_CONTENT, View.GONE);
    }

    /** Animates the height, then leaves it at finalHeight with finalVisibility. */
    private static void animate(final View view, int from, int to, int durationMs, final int finalHeight, final int finalVisibility) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
                if (animation.getAnimatedFraction() >= 1f) {
                    view.getLayoutParams().height = finalHeight;
                    view.setVisibility(finalVisibility);
                }
            }
        });
        animator.start();
    }
}
