package net.bradalin.android.app.util;

/**
 * A list row that can be swiped aside to show its actions.
 */
public interface SlidingItem {
    SlidingItemAnimator getSlideControls();

    boolean isSwipeAllowed();
}
