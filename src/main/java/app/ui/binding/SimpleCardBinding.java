/*
 * Shows one text value in a card: setTextResolver stores a TextValue, and executeBindings resolves
 * it against the root view's context and writes the result into the text view. Nothing is
 * observed, so the text changes only when the setter or invalidateAll runs again.
 */
package app.ui.binding;

import androidx.annotation.Nullable;

import dialog.TextValue;
import app.ui.text.TextBindingAdapters;

public class SimpleCardBinding extends SimpleCardBase  {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    
    static {
        sIncludes = null;
        // No includes and no id-mapped views; both slots are located through binding tags.
        sViewsWithIds = null;
    }
    // views
    private final com.google.android.material.card.MaterialCardView mboundView;

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    public SimpleCardBinding(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private SimpleCardBinding(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root, Object[] bindings) {
        // Slot 1, the text view, goes to the base class; slot 0, the card root, stays private
        // here.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
            );
        this.textView.setTag(null);
        this.mboundView = (com.google.android.material.card.MaterialCardView) bindings[0];
        this.mboundView.setTag(null);
        setRootTag(root);
        // Marks the full-rebind bit so the first pass writes the text even if no resolver is ever
        // set, in which case null is written.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Any other id returns false.
        if (67 == variableId) {
            setTextResolver((TextValue) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Null is allowed; the next pass then writes null text.
     */
    public void setTextResolver(@Nullable TextValue TextResolver) {
        this.mTextResolver = TextResolver;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(67);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.CharSequence textResolverAJavaLangObjectNullTextResolverA = null;
        TextValue textResolver = mTextResolver;

        // 0x3 fires on a new resolver (0x1) or a full invalidate (0x2). Example: after
        // setTextResolver the flags are 0x1, and 0x1 & 0x3 is 0x1, so the resolver is resolved
        // again and its text written.
        if ((dirtyFlags & 0x3L) != 0) {

                if (textResolver != null) {
                    // Resolution uses the context current at bind time, so text that depends on
                    // configuration is recomputed only when a rebind happens.
                    textResolverAJavaLangObjectNullTextResolverA = textResolver.resolve(getRoot().getContext());
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            TextBindingAdapters.setText(this.textView, textResolverAJavaLangObjectNullTextResolverA);
        }
    }

    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): textResolver
        flag 1 (0x2L): null
    flag mapping end*/
}
