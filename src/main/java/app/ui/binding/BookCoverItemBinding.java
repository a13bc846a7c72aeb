/*
 * Binds one book cover tile to a HomeAllBookUiState. setBookItemState stores the state, marks
 * dirty bit 1 and asks for a rebind. executeBindings then snapshots the dirty bits, reads each
 * field of the state once, turns the flags into visibilities, drawables and colors, and pushes
 * them into the views. Click handlers are attached only on a full invalidation (bit 2), and they
 * route back through onClick and onLongClick, which forward to whatever state is set at click
 * time. mDirtyFlags is guarded by synchronized blocks in the setter, invalidateAll and
 * executeBindings.
 */
package app.ui.binding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import eightbitlab.com.blurview.BlurView;
import com.solviria.app.R;
import com.solviria.app.page.home.uistate.BookStatusStyle;
import com.solviria.app.page.home.uistate.HomeAllBookUiState;
import adapters.BackgroundAdapters;
import adapters.ColorStateListAdapter;
import adapters.ImageAdapters;
import app.ui.text.TextBindingAdapters;
import blur.BlurBindingAdapter;
import callback.CheckListenerImpl;
import callback.ClickListenerImpl;
import app.ui.bindingadapter.BindingAdapters;
import lh.BookCover;
import style.BackgroundStyle;
import dialog.TextValue;
import res.DrawableResources;

public class BookCoverItemBinding extends ProgressStateBinding implements ClickListenerImpl.ClickHandler, CheckListenerImpl.CheckHandler {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Only the cover container card is found by id (slot 14); the other slots of the fifteen-slot
     * array are filled by mapBindings without an entry here.
     */
    private static final SparseIntArray sViewsWithIds;
    /**
     * Calls onClick with source id 3; it is attached to actionButton, where it calls
     * notifyDismissed on the state.
     */
    private final View.OnClickListener mClickListener;
    /**
     * A long-click listener with source id 2, attached to mCoverContainer; onLongClick answers it
     * with the state's isSwipeable.
     */
    private final android.view.View.OnLongClickListener mCheckListener;
    /**
     * Bit 1 means bookItemState changed and bit 2 means a full invalidation, which also attaches
     * the listeners. Higher bits are only ever set on the local copy inside executeBindings.
     */
    private long mDirtyFlags;
    private final MaterialCardView mCardView;
    private final AppCompatImageView mCheckedIcon;
    private final FrameLayout mCoverContainer;
    private final AppCompatImageView mCoverImage;
    /**
     * A plain click listener with source id 1; it is attached as the click handler of
     * mCoverContainer and leads to notifyShown.
     */
    private final View.OnClickListener mLongClickListener;
    private final BlurView mBlurView;
    private final AppCompatTextView mSubtitleText;
    private final AppCompatImageView mSelectIcon;
    private final AppCompatTextView mTitleText;
    private final AppCompatImageView mUncheckedIcon;

    public BookCoverItemBinding(DataBindingComponent component, View view) {
        // Fifteen slots: six views go to the ProgressStateBinding base and nine are kept as fields
        // here.
        this(component, view, ViewDataBinding.mapBindings(component, view, 15, sIncludes, sViewsWithIds));
    }

    private BookCoverItemBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // The 0 means no observable fields are registered, which is why onFieldChange returns
        // false.
        super(bindingComponent, view, 0, (MaterialCardView) bindings[14], (AppCompatImageView) bindings[1], (View) bindings[10], (AppCompatTextView) bindings[2], (CircularProgressIndicator) bindings[7], (MaterialButton) bindings[12]);
        // A value of -1 sets every bit while the views are wired; invalidateAll below narrows it
        // to bit 2.
        this.mDirtyFlags = -1;
        this.iconImage.setTag(null);
        this.overlay.setTag(null);
        this.titleText.setTag(null);
        this.progressIndicator.setTag(null);
        FrameLayout coverContainer = (FrameLayout) bindings[0];
        this.mCoverContainer = coverContainer;
        coverContainer.setTag(null);
        AppCompatImageView coverImage = (AppCompatImageView) bindings[11];
        this.mCoverImage = coverImage;
        coverImage.setTag(null);
        AppCompatTextView titleTextView = (AppCompatTextView) bindings[13];
        this.mTitleText = titleTextView;
        titleTextView.setTag(null);
        MaterialCardView cardView = (MaterialCardView) bindings[3];
        this.mCardView = cardView;
        cardView.setTag(null);
        AppCompatTextView subtitleText = (AppCompatTextView) bindings[4];
        this.mSubtitleText = subtitleText;
        subtitleText.setTag(null);
        AppCompatImageView checkedIcon = (AppCompatImageView) bindings[5];
        this.mCheckedIcon = checkedIcon;
        checkedIcon.setTag(null);
        AppCompatImageView uncheckedIcon = (AppCompatImageView) bindings[6];
        this.mUncheckedIcon = uncheckedIcon;
        uncheckedIcon.setTag(null);
        BlurView blurView = (BlurView) bindings[8];
        this.mBlurView = blurView;
        blurView.setTag(null);
        AppCompatImageView selectIcon = (AppCompatImageView) bindings[9];
        this.mSelectIcon = selectIcon;
        selectIcon.setTag(null);
        this.actionButton.setTag(null);
        setRootTag(view);
        // These are the source ids that onClick switches on; onLongClick ignores its id.
        this.mClickListener = new ClickListenerImpl(this, 3);
        this.mLongClickListener = new ClickListenerImpl(this, 1);
        this.mCheckListener = new CheckListenerImpl(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 2 alone is enough to rebind the state fields, because executeBindings tests both
            // bits with mask 3; bit 2 also attaches the click listeners.
            this.mDirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean handled;
        // 16 is the variable id for the book item state; setBookItemState reports its change under
        // the same id.
        if (16 == variableId) {
            setBookItemState((HomeAllBookUiState) variable);
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public final void onClick(int sourceId, View view) {
        // Id 1 comes from the cover container click and calls notifyShown, and id 3 comes from the
        // action button and calls notifyDismissed. With a null state, a click does nothing.
        if (sourceId != 1) {
            if (sourceId == 3) {
                HomeAllBookUiState homeAllBookUiState = this.bookItemState;
                if (homeAllBookUiState != null) {
                    homeAllBookUiState.notifyDismissed();
                }
            }
        } else {
            HomeAllBookUiState homeAllBookUiState = this.bookItemState;
            if (homeAllBookUiState != null) {
                homeAllBookUiState.notifyShown();
            }
        }
    }

    @Override
    public final boolean onLongClick(int sourceId, View view) {
        HomeAllBookUiState homeAllBookUiState = this.bookItemState;
        if (homeAllBookUiState != null) {
            // The state's isSwipeable answers the long press; with no state set, the answer is
            // false.
            return homeAllBookUiState.isSwipeable();
        }
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Snapshot and clear under the lock, so a setter that runs during this pass marks the
            // flags again and schedules a fresh pass instead of being lost.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        HomeAllBookUiState homeAllBookUiState = this.bookItemState;
        // Mask 3 covers both a new state (bit 1) and a full invalidation (bit 2).
        long stateDirty = dirtyFlags & 3L;
        String readProgressText;
        float coverHeight;
        Drawable checkBoxDrawable;
        int cloudIconVisibility;
        int titleVisibility;
        boolean showPinnedMark;
        float coverAlpha;
        int pinnedMarkVisibility;
        boolean showCoverMaskView;
        boolean showRetryBtn;
        int backgroundColor;
        int bookNameColor;
        int checkBoxVisibility;
        boolean showLoadingIcon;
        BookCover cover;
        CharSequence title;
        boolean selectable;
        boolean showErrorIcon;
        boolean showReadProgress;
        if (stateDirty != 0L) {
            BookStatusStyle itemStatus;
            boolean showBookInCloudIcon;
            boolean showCheckBox;
            boolean checkedState;
            BackgroundStyle itemViewBgColor;
            TextValue titleValue;
            int bookNameColorRes;
            // Each state getter is read once here; getCoverHeight needs the root's Context.
            if (homeAllBookUiState != null) {
                showPinnedMark = homeAllBookUiState.getShowPinnedMark();
                selectable = homeAllBookUiState.isSelectable();
                cover = homeAllBookUiState.getCover();
                readProgressText = homeAllBookUiState.getReadProgressFormatStr();
                itemViewBgColor = homeAllBookUiState.getItemViewBgColor();
                coverHeight = homeAllBookUiState.getCoverHeight(getRoot().getContext());
                itemStatus = homeAllBookUiState.getItemStatus();
                titleValue = homeAllBookUiState.getTitle();
                bookNameColorRes = homeAllBookUiState.getBookNameColor();
                showBookInCloudIcon = homeAllBookUiState.getShowBookInCloudIcon();
                showCheckBox = homeAllBookUiState.getShowCheckBox();
                showCoverMaskView = homeAllBookUiState.getShowCoverMaskView();
                showRetryBtn = homeAllBookUiState.getShowRetryBtn();
                checkedState = homeAllBookUiState.isCheckedState();
                showReadProgress = homeAllBookUiState.getShowReadProgress();
            } else {
                showReadProgress = false;
                coverHeight = 0.0f;
                itemViewBgColor = null;
                titleValue = null;
                showPinnedMark = false;
                selectable = false;
                cover = null;
                readProgressText = null;
                itemStatus = null;
                showBookInCloudIcon = false;
                showCheckBox = false;
                showCoverMaskView = false;
                showRetryBtn = false;
                checkedState = false;
                bookNameColorRes = 0;
            }
            if (stateDirty != 0L) {
                dirtyFlags |= showPinnedMark ? 128L : 64L;
            }
            if ((dirtyFlags & 3L) != 0L) {
                dirtyFlags |= showBookInCloudIcon ? 512L : 256L;
            }
            if ((dirtyFlags & 3L) != 0L) {
                dirtyFlags |= showCheckBox ? 2048L : 1024L;
            }
            if ((dirtyFlags & 3L) != 0L) {
                dirtyFlags |= checkedState ? 8L : 4L;
            }
            // Visibility uses the View constants: 0 is VISIBLE and 8 is GONE.
            pinnedMarkVisibility = showPinnedMark ? 0 : 8;
            bookNameColor = getRoot().getContext().getColor(bookNameColorRes);
            cloudIconVisibility = showBookInCloudIcon ? 0 : 8;
            // 4 is INVISIBLE, so a hidden check box still keeps its space in the layout.
            checkBoxVisibility = showCheckBox ? 0 : 4;
            // The checked or unchecked choice drawable is picked here and later shown on
            // mCoverImage.
            checkBoxDrawable = DrawableResources.getDrawable(this.mCoverImage.getContext(),
                    checkedState ? R.drawable.ic_all_book_choice_checked : R.drawable.ic_all_book_choice_unchecked);
            boolean titleHidden;
            // The text title is hidden only when a cover object exists and reports hasCover(). For
            // example, cover == null gives titleHidden false and titleVisibility 0.
            if (cover != null) {
                titleHidden = cover.hasCover();
            } else {
                titleHidden = false;
            }
            if (itemViewBgColor != null) {
                backgroundColor = itemViewBgColor.resolveColor(getRoot().getContext());
            } else {
                // A missing background style gives color 0, which is fully transparent, as the
                // tint of mCoverContainer.
                backgroundColor = 0;
            }
            if (itemStatus != null) {
                coverAlpha = itemStatus.getCoverAlpha();
                showLoadingIcon = itemStatus.getShowLoadingIcon();
                showErrorIcon = itemStatus.getShowErrorIcon();
            } else {
                showLoadingIcon = false;
                showErrorIcon = false;
                // With no status, the cover alpha is 0, which makes iconImage fully transparent
                // once setAlpha runs.
                coverAlpha = 0.0f;
            }
            if (titleValue != null) {
                title = titleValue.resolve(getRoot().getContext());
            } else {
                title = null;
            }
            if ((dirtyFlags & 3L) != 0L) {
                dirtyFlags |= !titleHidden ? 32L : 16L;
            }
            titleVisibility = !titleHidden ? 0 : 8;
        } else {
            showErrorIcon = false;
            title = null;
            bookNameColor = 0;
            checkBoxDrawable = null;
            titleVisibility = 0;
            showLoadingIcon = false;
            coverHeight = 0.0f;
            cover = null;
            showCoverMaskView = false;
            checkBoxVisibility = 0;
            showReadProgress = false;
            selectable = false;
            readProgressText = null;
            coverAlpha = 0.0f;
            backgroundColor = 0;
            pinnedMarkVisibility = 0;
            showPinnedMark = false;
            cloudIconVisibility = 0;
            showRetryBtn = false;
        }
        // Every view driven by the state is updated together whenever bit 1 or bit 2 is set; there
        // is no per-field update.
        if ((dirtyFlags & 3L) != 0L) {
            BindingAdapters.setViewHeight(this.iconImage, coverHeight);
            BindingAdapters.setBookCover(this.iconImage, cover, this.titleText);
            BindingAdapters.setViewHeight(this.overlay, coverHeight);
            BindingAdapters.setVisibleIf(this.overlay, showCoverMaskView);
            BindingAdapters.setViewHeight(this.titleText, coverHeight);
            // The same resolved title is written to titleText here and to mTitleText further down.
            TextBindingAdapters.setText(this.titleText, title);
            this.titleText.setTextColor(bookNameColor);
            this.titleText.setVisibility(titleVisibility);
            BindingAdapters.setVisibleIf(this.progressIndicator, showLoadingIcon);
            BackgroundAdapters.setBackgroundTint(this.mCoverContainer, ColorStateListAdapter.toColorStateList(backgroundColor));
            this.mCoverImage.setVisibility(checkBoxVisibility);
            ImageAdapters.setImage(this.mCoverImage, checkBoxDrawable);
            TextBindingAdapters.setText(this.mTitleText, title);
            BindingAdapters.setVisibleIf(this.mCardView, showReadProgress);
            TextBindingAdapters.setText(this.mSubtitleText, readProgressText);
            BindingAdapters.setVisibleIf(this.mCheckedIcon, selectable);
            BindingAdapters.setVisibleIf(this.mUncheckedIcon, showErrorIcon);
            // The blur view's visibility and its blur both follow showPinnedMark.
            this.mBlurView.setVisibility(pinnedMarkVisibility);
            BlurBindingAdapter.setBlurEnabled(this.mBlurView, showPinnedMark);
            this.mSelectIcon.setVisibility(cloudIconVisibility);
            BindingAdapters.setVisibleIf(this.actionButton, showRetryBtn);
            // setAlpha exists from API 11, hence the guard on the build SDK level.
            if (ViewDataBinding.getBuildSdkInt() >= 11) {
                this.iconImage.setAlpha(coverAlpha);
            }
        }
        // Bit 2 is only set by invalidateAll, so the listeners are attached once per full
        // invalidation and not on every state change.
        if ((dirtyFlags & 2L) != 0L) {
            BindingAdapters.setOnClick(this.mCoverContainer, this.mLongClickListener);
            this.mCoverContainer.setOnLongClickListener(this.mCheckListener);
            BindingAdapters.setOnClick(this.actionButton, this.mClickListener);
        }
    }

    /**
     * A new state marks bit 1, announces variable 16 to observers and schedules the bind; the
     * views only change when executeBindings runs.
     */
    public void setBookItemState(HomeAllBookUiState homeAllBookUiState) {
        this.bookItemState = homeAllBookUiState;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        // Slot 14, the cover container card, is the only view located by id.
        sparseIntArray.put(R.id.coverContainerCardView, 14);
    }
}
