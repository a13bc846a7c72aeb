/*
 * Shows a search-recommend group's content text inside a frame: setContent stores the group state,
 * and executeBindings reads its content TextValue, resolves it with the root view's context and
 * writes the result. Nothing is observed, so later changes inside the group state appear only
 * after setContent or invalidateAll triggers a rebind.
 */
package app.ui.binding;

import androidx.annotation.Nullable;

import app.search.recommend.SearchRecommendItem;
import dialog.TextValue;
import app.ui.text.TextBindingAdapters;

public class TextItemBinding extends TextItemBase  {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    
    static {
        sIncludes = null;
        // Slots 0 and 1 both come from binding tags; there are no includes or id-mapped views.
        sViewsWithIds = null;
    }
    // views
    private final android.widget.FrameLayout mboundView0;
    private final androidx.appcompat.widget.AppCompatTextView mboundView1;

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    public TextItemBinding(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private TextItemBinding(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root, Object[] bindings) {
        // The base receives no views here, so both bound views stay private to this class.
        super(bindingComponent, root, 0
            );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (androidx.appcompat.widget.AppCompatTextView) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // Starts with the full-rebind bit so the first pass writes the text, null when no content
        // is set.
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
        if (55 == variableId) {
            setContent((SearchRecommendItem.GroupUiState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * A null group, or a group whose content is null, leads to null text on the next pass.
     */
    public void setContent(@Nullable SearchRecommendItem.GroupUiState Content) {
        this.mContent = Content;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(55);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        TextValue contentContent = null;
        java.lang.CharSequence contentContentJavaLangObjectNullContentContent = null;
        // The field is copied to a local once, so the whole pass works on a single snapshot of
        // mContent.
        SearchRecommendItem.GroupUiState content = mContent;

        // Mask 0x3 covers a new content (0x1) and a full invalidate (0x2); when neither is set,
        // nothing is read or written.
        if ((dirtyFlags & 0x3L) != 0) {

                if (content != null) {
                    // read content.content
                    contentContent = content.getContent();
                }
                if (contentContent != null) {
                    contentContentJavaLangObjectNullContentContent = contentContent.resolve(getRoot().getContext());
                }
        }
        // Repeats the 0x3 test; the write happens whenever resolution was attempted, even if it
        // yielded null.
        if ((dirtyFlags & 0x3L) != 0) {
            TextBindingAdapters.setText(this.mboundView1, contentContentJavaLangObjectNullContentContent);
        }
    }

    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): content
        flag 1 (0x2L): null
    flag mapping end*/
}
