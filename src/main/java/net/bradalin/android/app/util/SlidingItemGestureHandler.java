/*
 * Feeds every touch the list would intercept into a GestureDetector, and only a fling that is
 * faster sideways than up or down, begun over a SlidingItem row that allows swipes and has slide
 * controls, slides that row. Returning true from onFling makes the detector report the event as
 * handled, so onInterceptTouchEvent takes the gesture away from the list. start and stop attach
 * and detach this listener, and started keeps start from adding it twice.
 */
package net.bradalin.android.app.util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a horizontal fling over a SlidingItem row of a list into that row's slide; while stopped
 * (during a selection, say) the list ignores such flings.
 */
public class SlidingItemGestureHandler extends RecyclerView.SimpleOnItemTouchListener {
    private final RecyclerView list;
    private final GestureDetector detector;
    private boolean started;

    public SlidingItemGestureHandler(RecyclerView list) {
        this.list = list;
        this.detector = new GestureDetector(list.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                // A fling with equal horizontal and vertical speed counts as vertical and is left
                // to the list.
                if (down == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                View child = SlidingItemGestureHandler.this.list.findChildViewUnder(down.getX(), down.getY());
                RecyclerView.ViewHolder holder = child != null ? SlidingItemGestureHandler.this.list.getChildViewHolder(child) : null;
                // A negative velocityX is a leftward fling, so slide gets true for left and false
                // for right.
                if (holder instanceof SlidingItem && ((SlidingItem) holder).isSwipeAllowed()
                        && ((SlidingItem) holder).getSlideControls() != null) {
                    ((SlidingItem) holder).getSlideControls().slide(velocityX < 0);
                    return true;
                }
                return false;
            }
        });
    }

    public void start() {
        if (!started) {
            list.addOnItemTouchListener(this);
            started = true;
        }
    }

    public void stop() {
        list.removeOnItemTouchListener(this);
        started = false;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // A true result from the detector steals the rest of the gesture from the list and its
        // children.
        return detector.onTouchEvent(e);
    }
}
