/*
 * Finds the follow-system switch, the themes view and the theme radio group by id and exposes them
 * as public fields for the page to read and change. No variable or observable is bound, so every
 * binding pass is empty.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/activity_night_mode: the follow-system switch and the two theme radios. */
public class ActivityNightModeBinding extends ViewDataBinding {
    /**
     * Slots 1 to 3 for mapBindings; the root takes slot 0.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.tvSettingNightFollow, 1);
        sViewsWithIds.put(R.id.rvThemes, 2);
        sViewsWithIds.put(R.id.rgThemeGroup, 3);
    }

    public final SwitchCompat tvSettingNightFollow;
    /**
     * Typed as a plain View, so code that needs a narrower type must cast it.
     */
    public final View rvThemes;
    public final RadioGroup rgThemeGroup;

    public ActivityNightModeBinding(DataBindingComponent bindingComponent, View root) {
        // Four slots: the root and the three views above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }

    private ActivityNightModeBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        tvSettingNightFollow = (SwitchCompat) bindings[1];
        rvThemes = (View) bindings[2];
        rgThemeGroup = (RadioGroup) bindings[3];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    /** The page drives its views itself; the view model variable is taken and not read. */
    @Override
    public boolean setVariable(int variableId, Object value) {
        // Answering true for every id means a caller cannot tell whether the value had any use.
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
