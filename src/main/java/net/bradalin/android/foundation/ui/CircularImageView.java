/*
 * Crops a bitmap to the largest circle centred in it and draws that circle on a new square ARGB
 * bitmap whose side is the source's shorter side; the corners outside the circle stay transparent.
 */
package net.bradalin.android.foundation.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class CircularImageView {
    private CircularImageView() {
    }

    /** The largest centred circle of a bitmap, transparent around it. */
    public static Bitmap createCircularBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix shift = new android.graphics.Matrix();
        // This shift puts the centre of the source under the centre of the output. For example, a
        // 300x200 bitmap gives size 200 and a shift of -50, 0, so source columns 50 to 249 fill
        // the circle.
        shift.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(shift);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
