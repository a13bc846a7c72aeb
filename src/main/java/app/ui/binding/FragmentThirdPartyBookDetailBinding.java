/*
 * Gives the third-party book detail page typed handles to its content layout, web view, progress
 * bar, bottom bar, editions button, download view and timeout panel, all located in one pass by
 * mapBindings when the binding is built. The timeout panel is wrapped in the small nested holder,
 * so callers reach it through timeoutLayout. No data binding runs: variables are rejected and
 * executeBindings does nothing, so these views change only when other code writes to them.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.R;
import com.solviria.app.page.book.detail.thirdparty.DownloadAddView;

/** Binding of layout/fragment_third_party_book_detail: the page's web view, bars and the timeout panel. */
public class FragmentThirdPartyBookDetailBinding extends ViewDataBinding {
    /**
     * Slots 1 to 7 of the 8-slot bindings array, one per id below; slot 0 is the root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.contentLayout, 1);
        sViewsWithIds.put(R.id.webView, 2);
        sViewsWithIds.put(R.id.progressBar, 3);
        sViewsWithIds.put(R.id.bottomContainer, 4);
        sViewsWithIds.put(R.id.moreEditionsBtn, 5);
        sViewsWithIds.put(R.id.downloadAddView, 6);
        sViewsWithIds.put(com.readify.app.cn.R.id.timeoutContainer, 7);
    }

    /** The included timeout panel. */
    public static final class TimeoutLayout {
        public final View timeoutContainer;

        TimeoutLayout(View timeoutContainer) {
            this.timeoutContainer = timeoutContainer;
        }
    }

    public final View contentLayout;
    public final WebView webView;
    public final ProgressBar progressBar;
    public final View bottomContainer;
    public final View moreEditionsBtn;
    public final DownloadAddView downloadAddView;
    public final TimeoutLayout timeoutLayout;

    public FragmentThirdPartyBookDetailBinding(DataBindingComponent bindingComponent, View root) {
        // No included layouts are passed, so the timeout panel arrives as a plain View in slot 7
        // rather than as a binding of its own.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, null, sViewsWithIds));
    }

    private FragmentThirdPartyBookDetailBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        contentLayout = (View) bindings[1];
        webView = (WebView) bindings[2];
        progressBar = (ProgressBar) bindings[3];
        bottomContainer = (View) bindings[4];
        moreEditionsBtn = (View) bindings[5];
        downloadAddView = (DownloadAddView) bindings[6];
        // A new holder is made for every binding, so timeoutLayout itself is never null; its field
        // carries whatever mapBindings put in slot 7.
        timeoutLayout = new TimeoutLayout((View) bindings[7]);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Returning false tells the caller that no variable of this layout matches the given id.
        return false;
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
