/*
 * Pads every RecyclerView item by space on all sides. Beneath the items, it draws one shared frame
 * drawable around each child, reaching half of the space beyond the child's edges.
 */
package net.bradalin.android.foundation.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps spacePx around each item of a grid and draws a frame drawable behind it.
 */
public class FrameItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable frame;
    private final int space;

    public FrameItemDecoration(Context context, int drawable, int spacePx) {
        this.frame = ContextCompat.getDrawable(context, drawable);
        this.space = spacePx;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each side gets the full space, so neighbouring items are 2 x space apart: with space 8,
        // their edges are 16 px apart.
        outRect.set(space, space, space, space);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (frame == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The frame reaches half the space outside each edge: with space 8 it extends 4 px
            // out, leaving 8 px between neighbouring frames.
            frame.setBounds(child.getLeft() - space / 2, child.getTop() - space / 2,
                    child.getRight() + space / 2, child.getBottom() + space / 2);
            frame.draw(c);
        }
    }
}
