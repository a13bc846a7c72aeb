/*
 * Binds one conversation message row whose single view, the root text view, shows text read from
 * the message's chapter info. setViewModel stores the message in the inherited viewModel field,
 * sets dirty bit 0x1 and requests a rebind, while invalidateAll sets bit 0x2. executeBindings
 * takes and clears both bits under the lock, then reads chapterInfo and its text and passes the
 * result to TextBindingAdapters.setText.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.solviria.app.reader.BR;

import app.ui.text.TextBindingAdapters;
import tk.ChapterInfo;
import tk.ConversationMessage;

public class LayoutItemRagMsgBindingImpl extends AbstractTextBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    /**
     * There are no id-only views, so the one slot mapBindings fills holds the root text view.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    private long mDirtyFlags = -1L;

    public LayoutItemRagMsgBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }

    private LayoutItemRagMsgBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (androidx.appcompat.widget.AppCompatTextView) bindings[0]
        );
        this.labelView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x2 is the full-invalidation bit. It is separate from 0x1 (viewModel changed), so
            // both can be pending at once.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Only BR.viewModel is accepted, and any other id returns false. A value that isn't a
        // ConversationMessage throws ClassCastException.
        if (BR.viewModel == variableId) {
            setViewModel((ConversationMessage) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setViewModel(@Nullable ConversationMessage viewModel) {
        // Assigned before the dirty bit is set, so the rebind requested below reads this message.
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        // notifyPropertyChanged tells observers of this binding that viewModel changed, and
        // requestRebind schedules executeBindings.
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            default:
                return false;
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing the flags under one lock means that a change arriving after this
        // point sets a fresh bit for the next pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ConversationMessage viewModel = this.viewModel;
        java.lang.String viewModelChapterInfoTitle = null;
        ChapterInfo viewModelChapterInfo = null;

        // The mask 0x3 covers both bits, so either a new viewModel or invalidateAll triggers the
        // read. For example, right after construction the flags are 0x2, and 0x2 & 0x3 = 2, which
        // is not 0.
        if ((dirtyFlags & 0x3L) != 0) {


            if (viewModel != null) {
                // read viewModel.chapterInfo
                viewModelChapterInfo = viewModel.getChapterInfo();
            }


            // A null message or a null chapterInfo leaves the string null, and the binding still
            // goes on to setText.
            if (viewModelChapterInfo != null) {
                // read viewModel.chapterInfo.title
                viewModelChapterInfoTitle = viewModelChapterInfo.getText();
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // Runs under the same mask, so the text is reset on every dirty pass, including to
            // null.
            TextBindingAdapters.setText(this.labelView, viewModelChapterInfoTitle);
        }
    }
}
