/*
 * Finds the about page's nine views in one mapBindings pass and stores them as public final
 * fields. The public constructor fills a ten-slot array from the id table, and the private one
 * casts slots 1 to 9 to their fields. No variables are bound and no fields are observed, so every
 * binding hook does nothing and code outside the binding must set each view's content.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/activity_about: version, new-version notes, update button and download progress. */
public class ActivityAboutBinding extends ViewDataBinding {
    /**
     * Maps each view id to its slot, leaving slot 0 for the root, which mapBindings places there.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.tvVersion, 1);
        sViewsWithIds.put(R.id.layoutNewVersion, 2);
        sViewsWithIds.put(R.id.tv_new_version, 3);
        sViewsWithIds.put(R.id.tvUpdateContent, 4);
        sViewsWithIds.put(R.id.btn_update, 5);
        sViewsWithIds.put(R.id.layoutProgress, 6);
        sViewsWithIds.put(R.id.progressBar, 7);
        sViewsWithIds.put(R.id.tvProgress, 8);
        sViewsWithIds.put(R.id.tv_icp_filing_num, 9);
    }

    public final android.widget.TextView tvVersion;
    public final android.widget.LinearLayout layoutNewVersion;
    /**
     * Field names need not match ids: tv_new_version reaches tvNewVersion and btn_update reaches
     * btnUpdate through slots 3 and 5.
     */
    public final android.widget.TextView tvNewVersion;
    public final android.widget.TextView tvUpdateContent;
    public final android.widget.Button btnUpdate;
    public final android.widget.LinearLayout layoutProgress;
    public final android.widget.ProgressBar progressBar;
    public final android.widget.TextView tvProgress;
    public final android.widget.TextView tvIcpFilingNum;

    public ActivityAboutBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, null, sViewsWithIds));
    }

    private ActivityAboutBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        tvVersion = (android.widget.TextView) bindings[1];
        layoutNewVersion = (android.widget.LinearLayout) bindings[2];
        tvNewVersion = (android.widget.TextView) bindings[3];
        tvUpdateContent = (android.widget.TextView) bindings[4];
        btnUpdate = (android.widget.Button) bindings[5];
        layoutProgress = (android.widget.LinearLayout) bindings[6];
        progressBar = (android.widget.ProgressBar) bindings[7];
        tvProgress = (android.widget.TextView) bindings[8];
        tvIcpFilingNum = (android.widget.TextView) bindings[9];
        ((View) bindings[0]).setTag(null);
        // After the root's layout tag is cleared, setRootTag attaches this binding to the root
        // view.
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
