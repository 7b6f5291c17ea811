package net.bradalin.android.app.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradalin.app.R;

/**
 * The picture and text a list shows in place of its items when it has none, or failed to load.
 */
public class EmptySign {
    private final View sign;
    private final ImageView image;
    private final TextView text;

    public EmptySign(View root) {
        this.sign = root.findViewById(R.id.empty);
        this.image = root.findViewById(R.id.empty_image);
        this.text = root.findViewById(R.id.empty_text);
    }

    /** string 0 shows the picture alone. */
    public void show(int drawable, int string) {
        image.setImageResource(drawable);
        if (string != 0) {
            text.setText(string);
            text.setVisibility(View.VISIBLE);
        } else {
            text.setVisibility(View.GONE);
        }
        sign.setVisibility(View.VISIBLE);
    }

    public void hide() {
        sign.setVisibility(View.GONE);
    }
}
