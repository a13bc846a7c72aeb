// Stand-in for the BlurView library's facade (eightbitlab): the chained settings of a set-up BlurView.
package eightbitlab.com.blurview;

import android.graphics.drawable.Drawable;

public class BlurViewFacade {
    private final BlurView view;

    BlurViewFacade(BlurView view) {
        this.view = view;
    }

    public BlurViewFacade setBlurRadius(float radius) {
        view.setRadius(radius);
        return this;
    }

    public BlurViewFacade setFrameClearDrawable(Drawable drawable) {
        view.setFrameClear(drawable);
        return this;
    }
}
