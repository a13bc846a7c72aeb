/*
 * Gives typed access to the text view of one example prompt, taken from slot 1 of a 2-slot mapped
 * array whose slot 0 is the root. It evaluates nothing: setVariable accepts every id but drops the
 * value, and nothing is ever pending. The page therefore sets the prompt text itself.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/item_search_recommend_prompt: one example prompt. */
public class ItemSearchRecommendPromptBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.promptText, 1);
    }

    public final android.widget.TextView promptText;

    public ItemSearchRecommendPromptBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
    }

    private ItemSearchRecommendPromptBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        promptText = (android.widget.TextView) bindings[1];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    /** The page drives its views itself; variables are taken and not read. */
    @Override
    public boolean setVariable(int variableId, Object value) {
        // Returning true for every id tells callers that any variable was taken, even though it is
        // discarded.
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
