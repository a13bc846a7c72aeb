/*
 * Base for title-bar buttons that keep visibility, enabled and clickable state in fields and push
 * it onto a view once bound. bindView stores the view, runs the subclass's onBind, then applies
 * all three states. Those stored values, visible, enabled and clickable by default, therefore
 * override whatever onBind set on the same properties.
 */
package app.titlebar;

import android.content.Context;
import android.view.View;

/*
 * 标题栏创建跟初始化完全绑定， 获取到视图实现业务逻辑
 * */
public abstract class BaseActionBtn implements ActionBtn {
    private View boundView;

    private int visibility = View.VISIBLE;
    private boolean enabled = true;
    private boolean clickable = true;
    protected Context context;

    public BaseActionBtn(Context context) {
        // Keeps the application context, so the button holds no reference to the activity that
        // created it.
        this.context = context.getApplicationContext();
    }

    public final void bindView(View view) {
        this.boundView = view;
        onBind(view);
        applyAll();
    }

    protected abstract void onBind(View view);

    private void applyAll() {
        applyVisibility();
        applyEnabled();
        applyClickable();
    }

    private void applyVisibility() {
        // Before bindView runs there is no view, and each apply step does nothing.
        if (boundView != null) {
            boundView.setVisibility(visibility);
        }
    }

    private void applyEnabled() {
        if (boundView != null) {
            boundView.setEnabled(enabled);
        }
    }

    private void applyClickable() {
        if (boundView != null) {
            boundView.setClickable(clickable);
        }
    }
}
