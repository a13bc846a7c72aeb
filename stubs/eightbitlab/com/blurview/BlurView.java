// Stand-in for the BlurView library (eightbitlab), which the registry does not serve. Only the members
// the app calls: setupWith(root) and the facade's radius and frame-clear drawable. The view draws the
// frame-clear drawable behind its children as its backdrop; no blur is computed.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    private ViewGroup root;
    private float blurRadius;
    private Drawable frameClearDrawable;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the view group whose content lies behind this view. */
    public BlurViewFacade setupWith(ViewGroup rootView) {
        root = rootView;
        setWillNotDraw(false);
        return new BlurViewFacade(this);
    }

    public ViewGroup getRoot() {
        return root;
    }

    public float getBlurRadius() {
        return blurRadius;
    }

    void setRadius(float radius) {
        blurRadius = radius;
        invalidate();
    }

    void setFrameClear(Drawable drawable) {
        frameClearDrawable = drawable;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (frameClearDrawable != null) {
            frameClearDrawable.setBounds(0, 0, getWidth(), getHeight());
            frameClearDrawable.draw(canvas);
        }
        super.draw(canvas);
    }
}
