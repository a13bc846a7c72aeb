/*
 * Looks up the debug page's radio groups, custom host and port fields, endpoint list and save
 * button once, at construction, and hands them out as public fields. The page reads and writes
 * them directly, so no variable, observable or binding pass is involved.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/activity_debug: environment, engine and TTS server choices. */
public class ActivityDebugBinding extends ViewDataBinding {
    /**
     * Id-to-slot map for mapBindings: the ids fill slots 1 to 9, and slot 0 stays for the root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.envRadioGroup, 1);
        sViewsWithIds.put(R.id.engineRadioGroup, 2);
        sViewsWithIds.put(R.id.ttsServerRadioGroup, 3);
        sViewsWithIds.put(R.id.ttsCustomLayout, 4);
        sViewsWithIds.put(R.id.customHostEditText, 5);
        sViewsWithIds.put(R.id.customPortEditText, 6);
        sViewsWithIds.put(R.id.ttsEndpointEmptyText, 7);
        sViewsWithIds.put(R.id.ttsEndpointContainer, 8);
        sViewsWithIds.put(R.id.saveSettingsButton, 9);
    }

    public final android.widget.RadioGroup envRadioGroup;
    public final android.widget.RadioGroup engineRadioGroup;
    public final android.widget.RadioGroup ttsServerRadioGroup;
    public final android.widget.LinearLayout ttsCustomLayout;
    public final android.widget.EditText customHostEditText;
    public final android.widget.EditText customPortEditText;
    public final android.widget.TextView ttsEndpointEmptyText;
    public final android.widget.LinearLayout ttsEndpointContainer;
    public final android.widget.Button saveSettingsButton;

    public ActivityDebugBinding(DataBindingComponent bindingComponent, View root) {
        // Ten slots, the root plus the nine listed views; each cast below must use the slot its id
        // is mapped to.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, null, sViewsWithIds));
    }

    private ActivityDebugBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields, so nothing here is observed.
        super(bindingComponent, root, 0);
        envRadioGroup = (android.widget.RadioGroup) bindings[1];
        engineRadioGroup = (android.widget.RadioGroup) bindings[2];
        ttsServerRadioGroup = (android.widget.RadioGroup) bindings[3];
        ttsCustomLayout = (android.widget.LinearLayout) bindings[4];
        customHostEditText = (android.widget.EditText) bindings[5];
        customPortEditText = (android.widget.EditText) bindings[6];
        ttsEndpointEmptyText = (android.widget.TextView) bindings[7];
        ttsEndpointContainer = (android.widget.LinearLayout) bindings[8];
        saveSettingsButton = (android.widget.Button) bindings[9];
        ((View) bindings[0]).setTag(null);
        // Stores this binding on the root view so the library can return it from the root later.
        setRootTag(root);
    }

    /** The page drives its views itself; variables are taken and not read. */
    @Override
    public boolean setVariable(int variableId, Object value) {
        // True for every id, known or not, so a caller never sees a refusal.
        return true;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // Always false, since no pass ever has work to do.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no registered observable, this hook is never called with work to do.
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
