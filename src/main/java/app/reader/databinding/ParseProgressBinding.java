/*
 * Binds a parse-progress layout by mapping thirteen views into slots and passing twelve of them to
 * LottieListBinding, while keeping the ConstraintLayout root in slot 0 for itself. With no
 * variables, its dirty flag only marks a pending rebind. The constructor sets the flag through
 * invalidateAll, and executeBindings clears it without updating any view.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import com.solviria.app.reader.R;

public class ParseProgressBinding extends LottieListBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Each id maps to a slot index from 1 to 12; mapBindings with 13 slots leaves index 0 for the
     * root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.parseProgressContent, 1);
        sViewsWithIds.put(R.id.parsingContent, 2);
        sViewsWithIds.put(R.id.animationView, 3);
        sViewsWithIds.put(R.id.tvParseTitle, 4);
        sViewsWithIds.put(R.id.tvParseDesc, 5);
        sViewsWithIds.put(R.id.pbParseProgress, 6);
        sViewsWithIds.put(R.id.tvParseProgress, 7);
        sViewsWithIds.put(R.id.retryRequiredContent, 8);
        sViewsWithIds.put(R.id.tvRetryRequiredDesc, 9);
        sViewsWithIds.put(R.id.btnRetry, 10);
        sViewsWithIds.put(R.id.loadingDetailContent, 11);
        sViewsWithIds.put(R.id.rvConfigContent, 12);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ParseProgressBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private ParseProgressBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are passed in the superclass's parameter order, not in slot order: the animation
        // view from slot 3 comes first and the retry button from slot 10 second. Reordering the id
        // map requires updating these casts.
        super(bindingComponent, root, 0
            , (com.airbnb.lottie.LottieAnimationView) bindings[3]
            , (com.google.android.material.button.MaterialButton) bindings[10]
            , (android.widget.LinearLayout) bindings[11]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (androidx.core.widget.ContentLoadingProgressBar) bindings[6]
            , (android.widget.LinearLayout) bindings[8]
            , (androidx.recyclerview.widget.RecyclerView) bindings[12]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[9]
        );
        // initial view assignments
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        // setRootTag stores this binding on the root, so DataBindingUtil.getBinding(root) can find
        // it later.
        setRootTag(root);
        // Schedules a first, empty binding pass; hasPendingBindings stays true until it runs.
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // No layout variables exist, so every id is reported as set and nothing is stored.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
