/*
 * Finds the voice panel's nine views in one pass over the inflated tree and keeps them as public
 * final fields. The public constructor asks mapBindings to fill a nine-slot array using the
 * id-to-slot table, then the private constructor casts each slot to its field. The binding
 * declares no variables and observes no fields, so a rebind request reaches an empty
 * executeBindings and the panel's own code drives the views.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.readify.app.cn.R;

/**
 * Binds the read-aloud voice panel (voice_select_dialog): the title row with close, language,
 * filter and reset buttons, the voice list, and the install-voice button.
 */
public class VoiceSelectDialogBinding extends androidx.databinding.ViewDataBinding {

    /**
     * Null, so mapBindings has no included layouts to bind.
     */
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /** Ids take slots 1 to 9; slot 0 is the root. */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // The table places the eight ids in slots 1 to 8, and slot 0, which is not in the table,
        // receives the root, here clRoot.
        sViewsWithIds.put(R.id.ivClose, 1);
        sViewsWithIds.put(R.id.btnLanguage, 2);
        sViewsWithIds.put(R.id.btnFilter, 3);
        sViewsWithIds.put(R.id.btnReset, 4);
        sViewsWithIds.put(R.id.ivReset, 5);
        sViewsWithIds.put(R.id.divider, 6);
        sViewsWithIds.put(R.id.rvVoices, 7);
        sViewsWithIds.put(R.id.btnInstallVoice, 8);
    }

    @NonNull public final androidx.constraintlayout.widget.ConstraintLayout clRoot;
    @NonNull public final android.widget.ImageView ivClose;
    @NonNull public final android.widget.TextView btnLanguage;
    @NonNull public final android.widget.TextView btnFilter;
    @NonNull public final android.widget.TextView btnReset;
    @NonNull public final android.widget.ImageView ivReset;
    @NonNull public final View divider;
    @NonNull public final androidx.recyclerview.widget.RecyclerView rvVoices;
    @NonNull public final android.widget.TextView btnInstallVoice;

    public VoiceSelectDialogBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }

    private VoiceSelectDialogBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        // The root is cast to ConstraintLayout, so a root of any other type makes this constructor
        // throw ClassCastException.
        this.clRoot = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.ivClose = (android.widget.ImageView) bindings[1];
        this.btnLanguage = (android.widget.TextView) bindings[2];
        this.btnFilter = (android.widget.TextView) bindings[3];
        this.btnReset = (android.widget.TextView) bindings[4];
        this.ivReset = (android.widget.ImageView) bindings[5];
        this.divider = (View) bindings[6];
        this.rvVoices = (androidx.recyclerview.widget.RecyclerView) bindings[7];
        this.btnInstallVoice = (android.widget.TextView) bindings[8];
        this.clRoot.setTag(null);
        setRootTag(root);
        // Schedules a rebind through requestRebind, and with executeBindings empty that pass
        // changes no view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Returns false for every id, telling callers that no variable of that id exists here.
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
