/*
 * Looks up the reading-stats views by id: a progress ring, the time read, a goal container, the
 * goal text and the streak text. The binding has no variables and an empty binding pass. The
 * values shown are written directly to these fields by the code holding it.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.readify.app.cn.R;
import com.solviria.app.core.uicommon.widget.ProgressRingView;

/** Binding of layout/item_home_section_reading_stats: today's reading time against the goal, and the streak. */
public class ItemHomeSectionReadingStatsBinding extends ViewDataBinding {
    /**
     * Five ids fill slots 1 to 5 with the root in slot 0, so mapBindings is asked for six slots.
     * Adding a view means a new slot and a larger count.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.progressView, 1);
        sViewsWithIds.put(R.id.readingTimeTv, 2);
        sViewsWithIds.put(R.id.goalContainer, 3);
        sViewsWithIds.put(R.id.goalTv, 4);
        sViewsWithIds.put(R.id.streakTv, 5);
    }

    public final LinearLayout rootView;
    public final ProgressRingView progressView;
    public final AppCompatTextView readingTimeTv;
    public final LinearLayout goalContainer;
    public final AppCompatTextView goalTv;
    public final AppCompatTextView streakTv;

    public ItemHomeSectionReadingStatsBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }

    private ItemHomeSectionReadingStatsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        // Each cast must match the view type the layout declares for that slot, or construction
        // throws ClassCastException.
        this.rootView = (LinearLayout) bindings[0];
        this.progressView = (ProgressRingView) bindings[1];
        this.readingTimeTv = (AppCompatTextView) bindings[2];
        this.goalContainer = (LinearLayout) bindings[3];
        this.goalTv = (AppCompatTextView) bindings[4];
        this.streakTv = (AppCompatTextView) bindings[5];
        rootView.setTag(null);
        setRootTag(root);
    }

    public static ItemHomeSectionReadingStatsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates item_home_section_reading_stats through the library's mapper. With
        // attachToParent false, parent only supplies layout parameters.
        return DataBindingUtil.inflate(inflater, R.layout.item_home_section_reading_stats, parent, attachToParent);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // No variable is accepted; any id returns false.
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // Nothing is ever pending, so executePendingBindings has no work here.
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
