package blur;

import android.view.View;
import eightbitlab.com.blurview.BlurView;

/** The pinned mark's frosted backdrop: shown only while the mark is. */
public final class BlurBindingAdapter {

    private BlurBindingAdapter() {
    }

    public static void setBlurEnabled(BlurView view, boolean enabled) {
        view.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
}
