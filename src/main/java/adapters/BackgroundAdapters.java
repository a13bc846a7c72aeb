/*
 * Static helper that applies a tint list to a view's background; the private constructor forbids
 * instances.
 */
package adapters;

import android.content.res.ColorStateList;
import android.view.View;

/** A bound background tint. */
public final class BackgroundAdapters {

    private BackgroundAdapters() {
    }

    public static void setBackgroundTint(View view, ColorStateList tint) {
        view.setBackgroundTintList(tint);
    }
}
