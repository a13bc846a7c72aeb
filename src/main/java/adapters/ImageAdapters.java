/*
 * Static helper that puts a drawable into an image view; the private constructor forbids
 * instances.
 */
package adapters;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** A bound drawable. */
public final class ImageAdapters {

    private ImageAdapters() {
    }

    public static void setImage(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }
}
