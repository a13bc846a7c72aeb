/*
 * Binds a row of book actions to a HomeViewModel. Nine Boolean LiveData getters choose the icons,
 * text colors, labels and visibility of the share, move, pin, rename/info, cover, grouping and
 * delete entries, and seven click listeners forward taps to view-model methods. onFieldChange and
 * setViewModel only set low bits of mDirtyFlags and request a rebind. executeBindings then copies
 * and clears the flags under the lock, reads each LiveData whose bits are dirty, re-registers its
 * observer slot and writes only the views whose masks match. Bits 0x1 to 0x100 stand for observed
 * slots 0 to 8, 0x200 for the view model and 0x400 for a full invalidation.
 */
package app.ui.binding;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

import adapter.ViewBindingAdapters;
import callback.ClickListenerImpl;

import com.solviria.app.page.home.HomeViewModel;

/**
 * Implements ClickListenerImpl.ClickHandler so that each listener built in the constructor calls
 * back into onClick with its own source id.
 */
public class BookItemBinding extends BookItemBindingBase implements ClickListenerImpl.ClickHandler {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Only ll_row_one is located by id; it lands in slot 22, the last of the 23 slots
        // mapBindings fills, and the private constructor hands that slot to the base class.
        sViewsWithIds.put(com.solviria.app.R.id.ll_row_one, 22);
    }

    // views
    @NonNull
    private final ConstraintLayout mRootLayout;
    @NonNull
    private final LinearLayout llShare;
    @NonNull
    private final LinearLayout llPin;
    @NonNull
    private final AppCompatImageView ivShare;
    @NonNull
    private final AppCompatTextView tvShare;
    @NonNull
    private final LinearLayout llGrouping;
    @NonNull
    private final AppCompatImageView ivGrouping;
    @NonNull
    private final AppCompatTextView tvGrouping;
    @NonNull
    private final LinearLayout llDelete;
    @NonNull
    private final AppCompatImageView ivMove;
    @NonNull
    private final AppCompatTextView tvMove;
    @NonNull
    private final LinearLayout llOpenBook;
    @NonNull
    private final AppCompatImageView ivUnpin;
    @NonNull
    private final AppCompatImageView ivDelete;
    @NonNull
    private final AppCompatTextView tvDelete;
    @NonNull
    private final AppCompatTextView tvPin;
    @NonNull
    private final LinearLayout llRename;
    @NonNull
    private final AppCompatImageView ivInfo;
    @NonNull
    private final AppCompatTextView tvRename;
    @NonNull
    private final LinearLayout llInfo;
    @NonNull
    private final AppCompatImageView ivCover;
    @NonNull
    private final AppCompatTextView tvCover;

    // click listeners
    @NonNull
    private final View.OnClickListener onInfoClick;
    @NonNull
    private final View.OnClickListener onShareClick;
    @NonNull
    private final View.OnClickListener onOpenClick;
    @NonNull
    private final View.OnClickListener onRenameClick;
    @NonNull
    private final View.OnClickListener onGroupingClick;
    @NonNull
    private final View.OnClickListener onPinClick;
    @NonNull
    private final View.OnClickListener onDeleteClick;

    // dirty flag
    private long mDirtyFlags = -1L;

    public BookItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // 23 is the size of the array that mapBindings fills; the casts below use indices 0 to 22.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }

    private BookItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings) {
        // 9 is the number of observed local field slots, matching cases 0 to 8 in onFieldChange
        // and the slot arguments of updateLiveDataRegistration in executeBindings.
        super(bindingComponent, root, 9, (LinearLayout) bindings[22]);

        mRootLayout = (ConstraintLayout) bindings[0];
        // Each mapped view's tag is cleared once the view is held in a field, and the same step
        // follows for every view below.
        mRootLayout.setTag(null);

        llShare = (LinearLayout) bindings[1];
        llShare.setTag(null);

        llPin = (LinearLayout) bindings[10];
        llPin.setTag(null);

        ivShare = (AppCompatImageView) bindings[11];
        ivShare.setTag(null);

        tvShare = (AppCompatTextView) bindings[12];
        tvShare.setTag(null);

        llGrouping = (LinearLayout) bindings[13];
        llGrouping.setTag(null);

        ivGrouping = (AppCompatImageView) bindings[14];
        ivGrouping.setTag(null);

        tvGrouping = (AppCompatTextView) bindings[15];
        tvGrouping.setTag(null);

        llDelete = (LinearLayout) bindings[16];
        llDelete.setTag(null);

        ivMove = (AppCompatImageView) bindings[17];
        ivMove.setTag(null);

        tvMove = (AppCompatTextView) bindings[18];
        tvMove.setTag(null);

        llOpenBook = (LinearLayout) bindings[19];
        llOpenBook.setTag(null);

        ivUnpin = (AppCompatImageView) bindings[2];
        ivUnpin.setTag(null);

        ivDelete = (AppCompatImageView) bindings[20];
        ivDelete.setTag(null);

        tvDelete = (AppCompatTextView) bindings[21];
        tvDelete.setTag(null);

        tvPin = (AppCompatTextView) bindings[3];
        tvPin.setTag(null);

        llRename = (LinearLayout) bindings[4];
        llRename.setTag(null);

        ivInfo = (AppCompatImageView) bindings[5];
        ivInfo.setTag(null);

        tvRename = (AppCompatTextView) bindings[6];
        tvRename.setTag(null);

        llInfo = (LinearLayout) bindings[7];
        llInfo.setTag(null);

        ivCover = (AppCompatImageView) bindings[8];
        ivCover.setTag(null);

        tvCover = (AppCompatTextView) bindings[9];
        tvCover.setTag(null);

        // Associates this binding with the root view so it can be found from that view later.
        setRootTag(root);

        // The number given to each listener is the sourceId that onClick switches on. Building the
        // listeners before invalidateAll ensures they exist when the first pass attaches them.
        this.onInfoClick = new ClickListenerImpl(this, 6);
        this.onShareClick = new ClickListenerImpl(this, 1);
        this.onOpenClick = new ClickListenerImpl(this, 7);
        this.onRenameClick = new ClickListenerImpl(this, 2);
        this.onGroupingClick = new ClickListenerImpl(this, 4);
        this.onPinClick = new ClickListenerImpl(this, 3);
        this.onDeleteClick = new ClickListenerImpl(this, 5);

        // The full invalidation makes the first pass attach all seven click listeners, because
        // they are attached only while bit 0x400 is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This assignment replaces the flags instead of ORing into them. Bit 0x400 alone is
            // enough because every mask that executeBindings tests against the incoming flags
            // includes it.
            mDirtyFlags = 0x400L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from construction until the first executeBindings clears the flags, and again
            // after any change is marked.
            return mDirtyFlags != 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot n sets bit 1 << n, from 0x1 for slot 0 up to 0x100 for slot 8. The LiveData held in
        // each slot is fixed by the updateLiveDataRegistration calls in executeBindings.
        switch (localFieldId) {
            case 0:
                return onChangeViewModelIsLoaded((LiveData<Boolean>) object, fieldId);
            case 1:
                return onChangeViewModelIsShareable((LiveData<Boolean>) object, fieldId);
            case 2:
                return onChangeViewModelIsEditing((LiveData<Boolean>) object, fieldId);
            case 3:
                return onChangeViewModelIsPinned((LiveData<Boolean>) object, fieldId);
            case 4:
                return onChangeViewModelIsFavorite((LiveData<Boolean>) object, fieldId);
            case 5:
                return onChangeViewModelIsMovable((LiveData<Boolean>) object, fieldId);
            case 6:
                return onChangeViewModelIsGroupable((LiveData<Boolean>) object, fieldId);
            case 7:
                return onChangeViewModelIsInfoEnabled((LiveData<Boolean>) object, fieldId);
            case 8:
                return onChangeViewModelIsDeletable((LiveData<Boolean>) object, fieldId);
            default:
                return false;
        }
    }

    private boolean onChangeViewModelIsLoaded(LiveData<Boolean> LiveData, int fieldId) {
        switch (fieldId) {
            // Only field id 0, a change of the LiveData value itself, marks the slot dirty; any
            // other id returns false and asks for no rebind.
            case 0: {
                synchronized (this) {
                    // Bit 0x1 is read through mask 0x601, which recomputes the share and move
                    // icons and text colors.
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeViewModelIsShareable(LiveData<Boolean> LiveData, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    // Bit 0x2 is read through mask 0x602, which sets the visibility of llPin,
                    // llDelete and llInfo.
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeViewModelIsEditing(LiveData<Boolean> LiveData, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    // Bit 0x4 falls inside mask 0x60c, so it reruns the rename/info block. The
                    // info LiveData itself is re-read only while rename mode is off.
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeViewModelIsPinned(LiveData<Boolean> LiveData, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    // Bit 0x8 is the rename-mode slot. It drives the label through mask 0x608 and
                    // the rename/info icon and color through mask 0x60c.
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeViewModelIsFavorite(LiveData<Boolean> LiveData, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    // Bit 0x10 is read through mask 0x610, which recomputes the cover icon and
                    // text color.
                    mDirtyFlags |= 0x10L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeViewModelIsMovable(LiveData<Boolean> LiveData, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    // Bit 0x20 drives the pin label through mask 0x620 and the pin icon through
                    // mask 0x660.
                    mDirtyFlags |= 0x20L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeViewModelIsGroupable(LiveData<Boolean> LiveData, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    // Bit 0x40 drives the pin text color through mask 0x640 and the pin icon
                    // through mask 0x660.
                    mDirtyFlags |= 0x40L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeViewModelIsInfoEnabled(LiveData<Boolean> LiveData, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    // Bit 0x80 is read through mask 0x680, which recomputes the grouping icon and
                    // text color.
                    mDirtyFlags |= 0x80L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeViewModelIsDeletable(LiveData<Boolean> LiveData, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    // Bit 0x100 is read through mask 0x700, which recomputes the delete icon and
                    // text color.
                    mDirtyFlags |= 0x100L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // 32 is the binding-resource id of this layout's view model variable; any other id leaves
        // state untouched and returns false.
        if (32 == variableId) {
            setViewModel((HomeViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable HomeViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            // Bit 0x200 is in every low block mask, so a new view model makes the next pass
            // re-read each block's LiveData. The exception is the info LiveData, which is skipped
            // while rename mode is on.
            mDirtyFlags |= 0x200L;
        }
        // Notifies observers of this binding that variable 32 changed, before the rebind is
        // requested.
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // Copying and clearing under the lock keeps any change marked during the view updates
            // for the next pass. From here on only the local copy gains high bits, so none of them
            // survive the call.
            mDirtyFlags = 0L;
        }
        final HomeViewModel viewModel = mViewModel;
        Drawable ivUnpinDrawable = null;
        LiveData<Boolean> viewModelPinned;
        boolean pinDisabled;
        int tvPinTextColor;
        Drawable ivDeleteDrawable;
        Drawable ivCoverDrawable;
        Boolean viewModelPinnedValue;
        Drawable ivMoveDrawable;
        int tvMoveTextColor;
        int tvShareTextColor;
        boolean renameMode;
        Drawable ivGroupingDrawable;
        String tvRenameText;
        boolean shareRowHidden;
        int tvCoverTextColor;
        int tvGroupingTextColor;
        boolean shareRowVisible;
        Drawable ivShareDrawable;
        int tvDeleteTextColor;
        String tvPinText;
        // the high bits of dirtyFlags record which side of each condition was bound
        if ((0x7ffL & dirtyFlags) != 0L) {
            // 0x601 is the share slot bit 0x1 plus 0x200 and 0x400. Each block mask below follows
            // the same pattern: its own slot bit or bits plus 0x600.
            long shareDirty = dirtyFlags & 0x601L;
            if (shareDirty != 0L) {
                LiveData<Boolean> viewModelShareEnabled;
                if (viewModel != null) {
                    viewModelShareEnabled = viewModel.getShareEnabled();
                } else {
                    viewModelShareEnabled = null;
                }
                // Registering on every pass through this block keeps slot 0 on the current view
                // model's LiveData, or on none when the view model is null.
                updateLiveDataRegistration(0, viewModelShareEnabled);
                // safeUnbox turns a null value into false. With no view model, the share and move
                // entries therefore get the disabled icon and the second color resource.
                boolean shareEnabled = ViewDataBinding.safeUnbox(viewModelShareEnabled != null ? viewModelShareEnabled.getValue() : null);
                if (shareDirty != 0L) {
                    // Records in high bits of the local copy which value was bound.
                    dirtyFlags |= shareEnabled ? 21250048L : 10625024L;
                }
                AppCompatTextView shareText = tvShare;
                tvShareTextColor = shareEnabled
                        ? ViewDataBinding.getColorFromResource(shareText, com.readify.app.cn.R.color.core_color_text_2)
                        : ViewDataBinding.getColorFromResource(shareText, com.readify.app.cn.R.color.core_color_text_2_40);
                Context shareContext = ivShare.getContext();
                ivShareDrawable = shareEnabled
                        ? AppCompatResources.getDrawable(shareContext, com.solviria.app.R.drawable.ic_book_share)
                        : AppCompatResources.getDrawable(shareContext, com.solviria.app.R.drawable.ic_book_share_disable);
                ivMoveDrawable = shareEnabled
                        ? AppCompatResources.getDrawable(ivMove.getContext(), com.solviria.app.R.drawable.ic_book_share)
                        : AppCompatResources.getDrawable(ivMove.getContext(), com.solviria.app.R.drawable.ic_book_share_disable);
                tvMoveTextColor = shareEnabled
                        ? ViewDataBinding.getColorFromResource(tvMove, com.readify.app.cn.R.color.core_color_text_2)
                        : ViewDataBinding.getColorFromResource(tvMove, com.readify.app.cn.R.color.core_color_text_2_40);
            } else {
                // These placeholders are never applied, because the share and move writes at the
                // end use the same 0x601 mask as this block.
                ivMoveDrawable = null;
                ivShareDrawable = null;
                tvShareTextColor = 0;
                tvMoveTextColor = 0;
            }
            if ((dirtyFlags & 0x602L) != 0L) {
                LiveData<Boolean> viewModelShareRowVisible;
                if (viewModel != null) {
                    viewModelShareRowVisible = viewModel.getShareRowVisible();
                } else {
                    viewModelShareRowVisible = null;
                }
                updateLiveDataRegistration(1, viewModelShareRowVisible);
                shareRowVisible = ViewDataBinding.safeUnbox(viewModelShareRowVisible != null ? viewModelShareRowVisible.getValue() : null);
                // shareRowHidden is the negation of shareRowVisible. With no view model,
                // shareRowVisible is false, so llPin is hidden while llDelete and llInfo are
                // shown.
                if (!shareRowVisible) {
                    shareRowHidden = true;
                } else {
                    shareRowHidden = false;
                }
            } else {
                shareRowVisible = false;
                shareRowHidden = false;
            }
            if ((dirtyFlags & 0x60cL) != 0L) {
                LiveData<Boolean> viewModelRenameMode;
                if (viewModel != null) {
                    viewModelRenameMode = viewModel.getBookTabVisible();
                } else {
                    viewModelRenameMode = null;
                }
                updateLiveDataRegistration(3, viewModelRenameMode);
                renameMode = ViewDataBinding.safeUnbox(viewModelRenameMode != null ? viewModelRenameMode.getValue() : null);
                if ((dirtyFlags & 0x608L) != 0L) {
                    // Records which side of rename mode the label used, in the same high-bit style
                    // as the other blocks.
                    dirtyFlags |= renameMode ? 4096L : 2048L;
                }
                if ((dirtyFlags & 0x60cL) != 0L) {
                    // Adds 0x440000000 in rename mode and 0x220000000 otherwise. The info block
                    // below tests only 0x220000000, so it reads the info LiveData only when rename
                    // mode is off.
                    if (renameMode) {
                        dirtyFlags |= 0x440000000L;
                    } else {
                        dirtyFlags |= 0x220000000L;
                    }
                }
                // The label switches between str_rename and str_info. If only slot 0x4 changed,
                // the label stays null, and the matching 0x608 write at the end is skipped as
                // well.
                tvRenameText = (dirtyFlags & 0x608L) != 0L
                        ? tvRename.getResources()
                        .getString(renameMode ? com.readify.app.cn.R.string.str_rename : com.readify.app.cn.R.string.str_info)
                        : null;
            } else {
                tvRenameText = null;
                renameMode = false;
            }
            long coverDirty = dirtyFlags & 0x610L;
            if (coverDirty != 0L) {
                LiveData<Boolean> viewModelCoverEnabled;
                if (viewModel != null) {
                    viewModelCoverEnabled = viewModel.getBookCoverEnabled();
                } else {
                    viewModelCoverEnabled = null;
                }
                updateLiveDataRegistration(4, viewModelCoverEnabled);
                // A null view model or null value counts as disabled.
                boolean coverEnabled = ViewDataBinding.safeUnbox(viewModelCoverEnabled != null ? viewModelCoverEnabled.getValue() : null);
                if (coverDirty != 0L) {
                    dirtyFlags |= coverEnabled ? 1099511693312L : 549755846656L;
                }
                // Follows the same on/off pattern as share: enabled picks ic_books_cover and the
                // first color, disabled picks the _disable icon and the second color.
                tvCoverTextColor = ViewDataBinding.getColorFromResource(tvCover,
                        coverEnabled ? com.readify.app.cn.R.color.core_color_text_2
                        : com.readify.app.cn.R.color.core_color_text_2_40);
                Context coverContext;
                int coverRes;
                if (coverEnabled) {
                    coverContext = ivCover.getContext();
                    coverRes = com.solviria.app.R.drawable.ic_books_cover;
                } else {
                    coverContext = ivCover.getContext();
                    coverRes = com.solviria.app.R.drawable.ic_books_cover_disable;
                }
                ivCoverDrawable = AppCompatResources.getDrawable(coverContext, coverRes);
            } else {
                ivCoverDrawable = null;
                tvCoverTextColor = 0;
            }
            long pinnedDirty = dirtyFlags & 0x620L;
            if (pinnedDirty != 0L) {
                if (viewModel != null) {
                    viewModelPinned = viewModel.getPinned();
                } else {
                    viewModelPinned = null;
                }
                // Slot 5 holds the pinned LiveData. The pin icon block further down registers the
                // same slot again when it runs.
                updateLiveDataRegistration(5, viewModelPinned);
                if (viewModelPinned != null) {
                    viewModelPinnedValue = viewModelPinned.getValue();
                } else {
                    viewModelPinnedValue = null;
                }
                // pinned chooses the label: str_shelf_unpin when true, str_shelf_pin when false or
                // null.
                boolean pinned = ViewDataBinding.safeUnbox(viewModelPinnedValue);
                if (pinnedDirty != 0L) {
                    if (pinned) {
                        dirtyFlags |= 0x100000L;
                    } else {
                        dirtyFlags |= 0x80000L;
                    }
                }
                if ((dirtyFlags & 0x800000000000L) != 0L) {
                    if (pinned) {
                        dirtyFlags |= 0x100000000000L;
                    } else {
                        dirtyFlags |= 0x80000000000L;
                    }
                }
                if (pinned) {
                    tvPinText = tvPin.getResources().getString(com.readify.app.cn.R.string.str_shelf_unpin);
                } else {
                    tvPinText = tvPin.getResources().getString(com.readify.app.cn.R.string.str_shelf_pin);
                }
            } else {
                // Nulling these gives the pin icon block a fallback to read when the view model is
                // null.
                tvPinText = null;
                viewModelPinned = null;
                viewModelPinnedValue = null;
            }
            if ((dirtyFlags & 0x660L) != 0L) {
                LiveData<Boolean> viewModelPinEnabled;
                if (viewModel != null) {
                    viewModelPinEnabled = viewModel.getAddBookEnabled();
                } else {
                    viewModelPinEnabled = null;
                }
                // Slot 6 holds the LiveData returned by getAddBookEnabled, which decides whether
                // the pin entry is enabled.
                updateLiveDataRegistration(6, viewModelPinEnabled);
                boolean pinEnabled = ViewDataBinding.safeUnbox(viewModelPinEnabled != null ? viewModelPinEnabled.getValue() : null);
                // The pin text color depends only on this slot, so it is recomputed under the
                // narrower mask 0x640.
                if ((dirtyFlags & 0x640L) != 0L) {
                    dirtyFlags |= pinEnabled ? 274877906944L : 137438953472L;
                }
                pinDisabled = !pinEnabled;
                // Adds 0x800000000000 when pinning is enabled and 0x1000000000000 when it is not.
                // Only the first one gates the pin icon block, so the pinned value is read for the
                // icon only while pinning is enabled.
                if ((dirtyFlags & 0x660L) != 0L) {
                    if (!pinEnabled) {
                        dirtyFlags |= 0x1000000000000L;
                    } else {
                        dirtyFlags |= 0x800000000000L;
                    }
                }
                if ((dirtyFlags & 0x640L) != 0L) {
                    if (pinEnabled) {
                        tvPinTextColor = ViewDataBinding.getColorFromResource(tvPin, com.readify.app.cn.R.color.core_color_text_2);
                    } else {
                        tvPinTextColor = ViewDataBinding.getColorFromResource(tvPin, com.readify.app.cn.R.color.core_color_text_2_40);
                    }
                } else {
                    tvPinTextColor = 0;
                }
            } else {
                // The pin text color write at the end uses 0x640, which lies inside 0x660, so
                // these zeros are never applied.
                tvPinTextColor = 0;
                pinDisabled = false;
            }
            long groupingDirty = dirtyFlags & 0x680L;
            if (groupingDirty != 0L) {
                LiveData<Boolean> viewModelGroupingEnabled;
                if (viewModel != null) {
                    viewModelGroupingEnabled = viewModel.getGroupingEnabled();
                } else {
                    viewModelGroupingEnabled = null;
                }
                updateLiveDataRegistration(7, viewModelGroupingEnabled);
                boolean groupingEnabled = ViewDataBinding.safeUnbox(viewModelGroupingEnabled != null ? viewModelGroupingEnabled.getValue() : null);
                if (groupingDirty != 0L) {
                    // Records which side of the grouping state was bound, like the other high-bit
                    // markers.
                    dirtyFlags |= groupingEnabled ? 73014444032L : 36507222016L;
                }
                if (groupingEnabled) {
                    tvGroupingTextColor = ViewDataBinding.getColorFromResource(tvGrouping, com.readify.app.cn.R.color.core_color_text_2);
                } else {
                    tvGroupingTextColor = ViewDataBinding.getColorFromResource(tvGrouping, com.readify.app.cn.R.color.core_color_text_2_40);
                }
                // With groupingEnabled false, including a null value, the grouping entry gets
                // ic_books_grouping_disable and the second color.
                ivGroupingDrawable = AppCompatResources.getDrawable(ivGrouping.getContext(),
                        groupingEnabled ? com.solviria.app.R.drawable.ic_books_grouping
                        : com.solviria.app.R.drawable.ic_books_grouping_disable);
            } else {
                ivGroupingDrawable = null;
                tvGroupingTextColor = 0;
            }
            long deleteDirty = dirtyFlags & 0x700L;
            if (deleteDirty != 0L) {
                LiveData<Boolean> viewModelDeleteEnabled;
                if (viewModel != null) {
                    viewModelDeleteEnabled = viewModel.getDeleteEnabled();
                } else {
                    viewModelDeleteEnabled = null;
                }
                updateLiveDataRegistration(8, viewModelDeleteEnabled);
                boolean deleteEnabled = ViewDataBinding.safeUnbox(viewModelDeleteEnabled != null ? viewModelDeleteEnabled.getValue() : null);
                if (deleteDirty != 0L) {
                    // Records which side of the delete state was bound.
                    dirtyFlags |= deleteEnabled ? 74766790688768L : 37383395344384L;
                }
                if (deleteEnabled) {
                    ivDeleteDrawable = AppCompatResources.getDrawable(ivDelete.getContext(), com.solviria.app.R.drawable.ic_delete_books);
                } else {
                    ivDeleteDrawable = AppCompatResources.getDrawable(ivDelete.getContext(), com.solviria.app.R.drawable.ic_delete_books_disable);
                }
                // Delete uses its own pair of color resources rather than the text colors shared
                // by the other entries.
                tvDeleteTextColor = ViewDataBinding.getColorFromResource(tvDelete,
                        deleteEnabled ? com.readify.app.cn.R.color.core_color_F53F3F
                        : com.readify.app.cn.R.color.core_color_F53F3F_40);
            } else {
                ivDeleteDrawable = null;
                tvDeleteTextColor = 0;
            }
        } else {
            // No low bit was set. The info and pin icon blocks below are gated by high bits that
            // only this pass adds, so a pass with no dirty bits writes nothing.
            ivDeleteDrawable = null;
            ivGroupingDrawable = null;
            tvPinText = null;
            ivShareDrawable = null;
            ivMoveDrawable = null;
            tvRenameText = null;
            viewModelPinned = null;
            viewModelPinnedValue = null;
            ivCoverDrawable = null;
            tvDeleteTextColor = 0;
            shareRowHidden = false;
            tvGroupingTextColor = 0;
            tvShareTextColor = 0;
            renameMode = false;
            shareRowVisible = false;
            tvMoveTextColor = 0;
            tvCoverTextColor = 0;
            tvPinTextColor = 0;
            pinDisabled = false;
        }
        boolean infoEnabled;
        Drawable ivInfoDrawable;
        // Runs only when the rename block found rename mode off. It reads slot 2 and picks
        // ic_book_info when the value is true, or the _disable icon when it is false or null.
        if ((dirtyFlags & 0x220000000L) != 0L) {
            LiveData<Boolean> viewModelInfoEnabled;
            if (viewModel != null) {
                viewModelInfoEnabled = viewModel.getLoadingState();
            } else {
                viewModelInfoEnabled = null;
            }
            updateLiveDataRegistration(2, viewModelInfoEnabled);
            infoEnabled = ViewDataBinding.safeUnbox(viewModelInfoEnabled != null ? viewModelInfoEnabled.getValue() : null);
            if ((dirtyFlags & 0x200000000L) != 0L) {
                dirtyFlags |= infoEnabled ? 67108864L : 33554432L;
            }
            if ((dirtyFlags & 0x200000000L) != 0L) {
                if (infoEnabled) {
                    ivInfoDrawable = AppCompatResources.getDrawable(ivInfo.getContext(), com.solviria.app.R.drawable.ic_book_info);
                } else {
                    ivInfoDrawable = AppCompatResources.getDrawable(ivInfo.getContext(), com.solviria.app.R.drawable.ic_book_info_disable);
                }
            } else {
                ivInfoDrawable = null;
            }
        } else {
            ivInfoDrawable = null;
            infoEnabled = false;
        }
        Drawable ivPinDrawable;
        // Runs only when the pin-enabled block found pinning enabled. The pinned LiveData comes
        // from the view model when one is set, or from the LiveData and value read above
        // otherwise.
        if ((dirtyFlags & 0x800000000000L) != 0L) {
            LiveData<Boolean> pinnedData = viewModel != null ? viewModel.getPinned() : viewModelPinned;
            updateLiveDataRegistration(5, pinnedData);
            boolean pinned = ViewDataBinding.safeUnbox(pinnedData != null ? pinnedData.getValue() : viewModelPinnedValue);
            if ((dirtyFlags & 0x620L) != 0L) {
                if (pinned) {
                    dirtyFlags |= 0x100000L;
                } else {
                    dirtyFlags |= 0x80000L;
                }
            }
            if ((dirtyFlags & 0x800000000000L) != 0L) {
                dirtyFlags |= pinned ? 17592186044416L : 8796093022208L;
            }
            Context pinContext;
            int pinRes;
            // Example: a pinned value of true gives ic_unpin_books, and false or null gives
            // ic_pin_books.
            if (pinned) {
                pinContext = ivUnpin.getContext();
                pinRes = com.solviria.app.R.drawable.ic_unpin_books;
            } else {
                pinContext = ivUnpin.getContext();
                pinRes = com.solviria.app.R.drawable.ic_pin_books;
            }
            ivPinDrawable = AppCompatResources.getDrawable(pinContext, pinRes);
        } else {
            ivPinDrawable = null;
        }
        long renameDirty = dirtyFlags & 0x60cL;
        int tvRenameTextColor;
        if (renameDirty != 0L) {
            // in rename mode the entry is always enabled and shows the rename icon
            if (renameMode) {
                infoEnabled = true;
            }
            if (renameMode) {
                ivInfoDrawable = AppCompatResources.getDrawable(ivInfo.getContext(), com.solviria.app.R.drawable.ic_rename_books);
            }
            if (renameDirty != 0L) {
                dirtyFlags |= infoEnabled ? 268435456L : 134217728L;
            }
            // Text color follows infoEnabled, which rename mode forces to true. Example: with
            // rename mode off and a null loading value, infoEnabled is false, so the entry gets
            // ic_book_info_disable and the second color.
            tvRenameTextColor = ViewDataBinding.getColorFromResource(tvRename,
                    infoEnabled ? com.readify.app.cn.R.color.core_color_text_2 : com.readify.app.cn.R.color.core_color_text_2_40);
        } else {
            ivInfoDrawable = null;
            tvRenameTextColor = 0;
        }
        long pinEnabledDirty = dirtyFlags & 0x660L;
        if (pinEnabledDirty != 0L) {
            // When pinning is disabled, ivUnpin gets ic_pin_books_disable whatever the pinned
            // value is. Otherwise it takes ivPinDrawable from the pin icon block, which ran
            // because pinning was enabled. Example: enabled and pinned gives ic_unpin_books.
            if (pinDisabled) {
                ivUnpinDrawable = AppCompatResources.getDrawable(ivUnpin.getContext(), com.solviria.app.R.drawable.ic_pin_books_disable);
            } else {
                ivUnpinDrawable = ivPinDrawable;
            }
        }
        // Listeners are attached only on a full invalidation, which the constructor triggers.
        // setViewModel does not reattach them, because they read mViewModel at click time.
        if ((dirtyFlags & 0x400L) != 0L) {
            ViewBindingAdapters.setOnClick(llShare, onShareClick);
            ViewBindingAdapters.setOnClick(llPin, onGroupingClick);
            ViewBindingAdapters.setOnClick(llGrouping, onDeleteClick);
            ViewBindingAdapters.setOnClick(llDelete, onInfoClick);
            ViewBindingAdapters.setOnClick(llOpenBook, onOpenClick);
            ViewBindingAdapters.setOnClick(llRename, onRenameClick);
            ViewBindingAdapters.setOnClick(llInfo, onPinClick);
        }
        // Each write below uses the same mask as the block that computed its values, so the null
        // and zero placeholders from skipped blocks never reach a view.
        if ((dirtyFlags & 0x602L) != 0L) {
            ViewBindingAdapters.setVisible(llPin, shareRowVisible);
            ViewBindingAdapters.setVisible(llDelete, shareRowHidden);
            ViewBindingAdapters.setVisible(llInfo, shareRowHidden);
        }
        if ((dirtyFlags & 0x601L) != 0L) {
            ImageViewBindingAdapter.setImageDrawable(ivShare, ivShareDrawable);
            tvShare.setTextColor(tvShareTextColor);
            ImageViewBindingAdapter.setImageDrawable(ivMove, ivMoveDrawable);
            tvMove.setTextColor(tvMoveTextColor);
        }
        if ((0x680L & dirtyFlags) != 0L) {
            ImageViewBindingAdapter.setImageDrawable(ivGrouping, ivGroupingDrawable);
            tvGrouping.setTextColor(tvGroupingTextColor);
        }
        // Uses the 0x660 result captured after all high bits were added, so the icon is written
        // whenever the pinned or pin-enabled slot, the view model, or a full invalidation is
        // dirty.
        if (pinEnabledDirty != 0L) {
            ImageViewBindingAdapter.setImageDrawable(ivUnpin, ivUnpinDrawable);
        }
        if ((0x700L & dirtyFlags) != 0L) {
            ImageViewBindingAdapter.setImageDrawable(ivDelete, ivDeleteDrawable);
            tvDelete.setTextColor(tvDeleteTextColor);
        }
        if ((dirtyFlags & 0x620L) != 0L) {
            TextViewBindingAdapter.setText(tvPin, tvPinText);
        }
        if ((dirtyFlags & 0x640L) != 0L) {
            tvPin.setTextColor(tvPinTextColor);
        }
        // Icon and color share mask 0x60c, while the label below uses the narrower 0x608. A change
        // in only the info slot therefore updates the icon and color but keeps the current label.
        if ((dirtyFlags & 0x60cL) != 0L) {
            ImageViewBindingAdapter.setImageDrawable(ivInfo, ivInfoDrawable);
            tvRename.setTextColor(tvRenameTextColor);
        }
        if ((dirtyFlags & 0x608L) != 0L) {
            TextViewBindingAdapter.setText(tvRename, tvRenameText);
        }
        if ((dirtyFlags & 0x610L) != 0L) {
            ImageViewBindingAdapter.setImageDrawable(ivCover, ivCoverDrawable);
            tvCover.setTextColor(tvCoverTextColor);
        }
    }

    @Override
    public final void onClick(int sourceId, View callbackArg_0) {
        // sourceId is the number each ClickListenerImpl was built with. Every case reads
        // mViewModel at tap time and does nothing while it is null.
        switch (sourceId) {
            case 1: {
                HomeViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.onClickPinBtn();
                }
                break;
            }
            case 2: {
                HomeViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.onRenameOrInfoClicked();
                }
                break;
            }
            case 3: {
                HomeViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.onClickCoverBtn();
                }
                break;
            }
            case 4: {
                HomeViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.shareCheckedBooks();
                }
                break;
            }
            case 5: {
                HomeViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.onClickAddGroupBtn();
                }
                break;
            }
            case 6: {
                HomeViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.shareCheckedBooks();
                }
                break;
            }
            case 7: {
                HomeViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.confirmDeleteBooks();
                }
                break;
            }
            default:
                break;
        }
    }
}
