package net.bradalin.android.app.util;

/**
 * A screen whose toolbar icon and title take part in the shared-element transition into it;
 * its arguments carry the icon and title it opens with.
 */
public interface TransitionTarget {
    String TRANSITION_ICON = "transition_icon";
    String TRANSITION_TEXT = "transition_text";
    String ARG_ICON = TransitionTarget.class.getName() + ".ARG_ICON";
    String ARG_TITLE = TransitionTarget.class.getName() + ".ARG_TITLE";
}
