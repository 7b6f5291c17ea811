package net.bradalin.android.app.intro;

import android.content.Context;
import android.view.View;

/**
 * Moves the intro between its first page (the head: full background, light text) and the pages
 * after it (the tail: the background faded out, the texts dimmed).
 */
public class IntroAnimations {
    private static final long DURATION = 300;
    private static final float TAIL_TEXT_ALPHA = 0.7f;

    private final View[] fade;
    private final View[] text;

    public IntroAnimations(Context context, View[] fade, View[] text) {
        this.fade = fade;
        this.text = text;
    }

    public void animateToTail() {
        animate(fade, 0f);
        animate(text, TAIL_TEXT_ALPHA);
    }

    public void animateToHead() {
        animate(fade, 1f);
        animate(text, 1f);
    }

    private static void animate(View[] views, float alpha) {
        for (View view : views) {
            if (view != null) {
                view.animate().alpha(alpha).setDuration(DURATION).start();
            }
        }
    }
}
