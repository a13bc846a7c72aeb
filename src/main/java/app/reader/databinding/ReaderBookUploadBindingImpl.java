/*
 * Binds the book upload bar layout, a FrameLayout root with three included layouts whose bindings
 * become children of this one. The constructor registers each child as contained. After that,
 * invalidateAll, executeBindings and setLifecycleOwner act on this binding and then on all three
 * children. hasPendingBindings reports true if this binding or any child still has work. Changes
 * reported for local fields 0 to 2 each set one bit in mDirtyFlags.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.solviria.app.reader.R;

public class ReaderBookUploadBindingImpl extends BookUploadBarBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    @Nullable
    private static final SparseIntArray viewsWithIds;

    static {
        // 三个上传状态布局以 include 方式挂在根布局下，绑定索引为 1..3
        includedLayouts = new ViewDataBinding.IncludedLayouts(4);
        // The 0 attaches the includes to the root in slot 0. The three arrays line up by position:
        // the uploading layout lands in slot 1, success in slot 2 and failed in slot 3.
        includedLayouts.setIncludes(0, new String[]{"reader_book_upload_state_uploading", "reader_book_upload_state_success", "reader_book_upload_state_failed"},
                new int[]{1, 2, 3},
                new int[]{R.layout.reader_book_upload_state_uploading, R.layout.reader_book_upload_state_success, R.layout.reader_book_upload_state_failed});
        // There are no views with ids outside the includes, so only the include table feeds
        // mapBindings.
        viewsWithIds = null;
    }

    /**
     * -1 makes the binding pending at once. Bits 0x1, 0x2 and 0x4 mark child changes, and 0x8
     * marks a full invalidation.
     */
    private long mDirtyFlags = -1L;

    public ReaderBookUploadBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Four slots: the root plus one for each included binding.
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 4, includedLayouts, viewsWithIds));
    }

    private ReaderBookUploadBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root,
                                        @Nullable Object[] bindings) {
        // The 3 is the number of local fields, matching cases 0 to 2 in onFieldChange. Slot 3 is
        // passed as the BookUploadProgressView, slot 2 as the BookUploadStatusView and slot 1 as
        // the BaseStatusBinding.
        super(bindingComponent, root, 3,
                (FrameLayout) bindings[0], (BookUploadProgressView) bindings[3]
                , (BookUploadStatusView) bindings[2], (BaseStatusBinding) bindings[1]);

        uploadBarLayout.setTag(null);

        // Marks each child as contained by this binding, so a rebind that a child requests is
        // routed through this binding.
        setContainedBinding(progressView);
        setContainedBinding(statusView);
        setContainedBinding(actionView);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
        // Each local field id picks a handler that casts the object to one child binding type. Any
        // id outside 0 to 2 falls through and reports no change.
        switch (localFieldId) {
            case 0:
                return onChangeUploadingState((BookUploadProgressView) object, fieldId);
            case 1:
                return onChangeSuccessState((BaseStatusBinding) object, fieldId);
            case 2:
                return onChangeFailedState((BookUploadStatusView) object, fieldId);
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object object) {
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 8 is bit 3, above the child bits 1, 2 and 4, so a full invalidation never looks like
            // a single child change. Each child is invalidated as well before one rebind is
            // requested.
            mDirtyFlags = 8L;
        }
        actionView.invalidateAll();
        statusView.invalidateAll();
        progressView.invalidateAll();
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0L;
        }
        // executeBindingsOn runs a child's bindings only if that child has pending work, and it
        // does so after this binding's own flags are cleared.
        executeBindingsOn(actionView);
        executeBindingsOn(statusView);
        executeBindingsOn(progressView);
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Hands the same owner to every child, so all three observe under the lifecycle this
        // binding uses.
        actionView.setLifecycleOwner(lifecycleOwner);
        statusView.setLifecycleOwner(lifecycleOwner);
        progressView.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // This binding's own flags are checked first, under the lock. The children are asked
            // only if those flags are clear.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (actionView.hasPendingBindings()) return true;
        if (statusView.hasPendingBindings()) return true;
        if (progressView.hasPendingBindings()) return true;
        return false;
    }

    private boolean onChangeUploadingState(BookUploadProgressView progressView, int fieldId) {
        // BR._all means every property of the child changed. For example, a change on local field
        // 0 sets 0x1, so hasPendingBindings returns true until the next executeBindings. Any other
        // field id leaves the flags alone and returns false.
        if (fieldId == com.solviria.app.reader.BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeSuccessState(BaseStatusBinding actionView, int fieldId) {
        if (fieldId == com.solviria.app.reader.BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeFailedState(BookUploadStatusView statusView, int fieldId) {
        if (fieldId == com.solviria.app.reader.BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
}
