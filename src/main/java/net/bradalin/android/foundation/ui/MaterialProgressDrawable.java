/*
 * Draws a progress spinner as a drawable. A looping 0-to-1 animator stores its value in turn and
 * invalidates both the drawable and its parent view. draw turns that value into the arc's start
 * angle and sweep, over a filled background circle. updateSizes sets the bounds and stroke width
 * in dp, while start, stop and isRunning all drive the same animator.
 */
package net.bradalin.android.foundation.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A spinning arc, drawn in turn in each colour of its scheme, over an optional background circle.
 */
public class MaterialProgressDrawable extends Drawable implements Animatable {
    public static final int DEFAULT = 0;
    public static final int LARGE = 1;

    private final float density;
    private final View parent;
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each 1333 ms run takes the arc's start angle through one full turn at linear speed.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private int[] colors = {0xFF000000};
    private int size;
    private float turn;

    public MaterialProgressDrawable(Context context, View parent) {
        this.density = context.getResources().getDisplayMetrics().density;
        this.parent = parent;
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        updateSizes(DEFAULT);

        animator.setDuration(1333);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                turn = (Float) animation.getAnimatedValue();
                invalidateSelf();
                // The parent is invalidated as well, so it redraws even when the drawable has no
                // callback, since invalidateSelf does nothing without one.
                MaterialProgressDrawable.this.parent.invalidate();
            }
        });
    }

    public void setColorSchemeColors(int... colors) {
        this.colors = colors;
    }

    /** DEFAULT (40 dp) or LARGE (56 dp). */
    public void updateSizes(int size) {
        // This is 40 or 56 dp in pixels: at density 3.0, DEFAULT gives 120 px with a 7.5 px
        // stroke, and LARGE gives 168 px with a 9 px stroke.
        this.size = (int) ((size == LARGE ? 56 : 40) * density);
        arc.setStrokeWidth((size == LARGE ? 3 : 2.5f) * density);
        setBounds(0, 0, this.size, this.size);
    }

    public void setBackgroundColor(int color) {
        background.setColor(color);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void draw(Canvas canvas) {
        // Twice the stroke width keeps the round-capped arc inside the background circle: 15 px at
        // the DEFAULT 7.5 px stroke.
        float inset = arc.getStrokeWidth() * 2;
        RectF oval = new RectF(getBounds());
        canvas.drawCircle(oval.centerX(), oval.centerY(), oval.width() / 2, background);
        oval.inset(inset, inset);
        // The number of whole durations played picks the colour, wrapping round the scheme.
        int cycle = (int) (animator.getCurrentPlayTime() / animator.getDuration());
        arc.setColor(colors[Math.abs(cycle) % colors.length]);
        // The sweep is 90 degrees at turn 0, grows to 270 at turn 0.5 and falls back to 90 at turn
        // 1, so it joins smoothly across repeats.
        canvas.drawArc(oval, turn * 360f, 90f + 180f * (float) Math.sin(Math.PI * turn), false, arc);
    }

    @Override
    public void setAlpha(int alpha) {
        arc.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        arc.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        animator.start();
    }

    @Override
    public void stop() {
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }
}
