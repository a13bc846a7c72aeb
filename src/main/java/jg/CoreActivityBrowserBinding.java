/*
 * Holds direct references to the progress bar and web view of core_activity_browser. The public
 * constructor has mapBindings collect the views into a three-slot array following sViewsWithIds.
 * The private constructor casts those slots into fields and tags the root with this binding. With
 * no bound expressions, the update methods do nothing.
 */
package jg;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/core_activity_browser: the in-app browser's progress bar and web view. */
public class CoreActivityBrowserBinding extends ViewDataBinding {
    /**
     * Maps each view id to its slot in the bindings array; slot 0 is the root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.progressBar, 1);
        sViewsWithIds.put(R.id.webView, 2);
    }

    public final android.widget.ProgressBar progressBar;
    public final android.webkit.WebView webView;

    public CoreActivityBrowserBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private CoreActivityBrowserBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        progressBar = (android.widget.ProgressBar) bindings[1];
        webView = (android.webkit.WebView) bindings[2];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    /** The page drives its views itself; variables are taken and not read. */
    @Override
    public boolean setVariable(int variableId, Object value) {
        return true;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
