/*
 * Binds the home book library section, including an included toolbar header, to a HomeViewModel.
 * setViewModel stores the model and marks bit 32. executeBindings then reads four
 * LiveData<Boolean> flags from it, registers each under its own local field id so that later value
 * changes come back through onFieldChange, and uses each flag to choose the drawables and colors
 * of one group of icon and text views. Clicks on the four action rows return through onClick and
 * are forwarded to the model. The included toolbar shares the lifecycle owner, its pending state
 * counts towards hasPendingBindings, and it is rebound at the end of each pass.
 */
package app.ui.binding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;
import com.solviria.app.page.home.HomeViewModel;
import adapters.ColorStateListAdapter;
import adapters.ImageAdapters;
import callback.ClickListenerImpl;
import app.ui.bindingadapter.BindingAdapters;
import res.DrawableResources;

public class HomeBookLibrarySectionBinding extends RecyclerCardBinding implements ClickListenerImpl.ClickHandler {

    /**
     * Set in the static block: the header layout is included as slot 14 inside the view in slot 1.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    /**
     * Source id 3; it is set on mFourthActionRow and calls shareCheckedBooks.
     */
    private final View.OnClickListener mFourthActionListener;
    /**
     * Source id 1; it is set on mSecondActionRow and calls startRename.
     */
    private final View.OnClickListener mSecondActionListener;
    /**
     * Source id 4; it is set on mFirstActionRow and calls confirmDeleteBooks.
     */
    private final View.OnClickListener mFirstActionListener;
    /**
     * Source id 2; it is set on mThirdActionRow and calls onClickAddGroupBtn.
     */
    private final View.OnClickListener mThirdActionListener;
    /**
     * The bits are: 1 bookTabVisible changed, 2 toolbar changed, 4 shareEnabled changed, 8
     * groupingEnabled changed, 16 deleteEnabled changed, 32 new view model, and 64 full
     * invalidation. For example, a new deleteEnabled value sets 16, which mask 0x70 (16|32|64)
     * picks up.
     */
    private long mDirtyFlags;
    private final AppCompatImageView mAddGroupIcon;
    private final AppCompatTextView mAddGroupText;
    private final LinearLayout mBookLibraryContainer;
    private final AppCompatTextView mDeleteText;
    private final AppCompatImageView mFirstActionIcon;
    private final LinearLayout mFirstActionRow;
    private final LinearLayout mFourthActionRow;
    private final AppCompatTextView mFourthActionText;
    private final AppCompatImageView mRenameIcon;
    private final AppCompatTextView mRenameText;
    private final LinearLayout mSecondActionRow;
    private final AppCompatImageView mSectionIcon;
    private final LinearLayout mThirdActionRow;

    public HomeBookLibrarySectionBinding(DataBindingComponent component, View view) {
        // Eighteen slots: slot 14 is the included ToolbarBinding, slots 15 to 17 come from the id
        // table, and the rest are fields here or are passed to the base.
        this(component, view, ViewDataBinding.mapBindings(component, view, 18, sIncludes, sViewsWithIds));
    }

    private HomeBookLibrarySectionBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // The 5 is the number of local observable fields, matching cases 0 to 4 of onFieldChange.
        super(bindingComponent, view, 5, (RecyclerView) bindings[16], (LinearLayout) bindings[15], (MaterialCardView) bindings[17], (ConstraintLayout) bindings[0], (ToolbarBinding) bindings[14]);
        this.mDirtyFlags = -1L;
        this.rootLayout.setTag(null);
        // Links the included toolbar to this binding as its container, so the toolbar's rebind
        // requests go through this one.
        setContainedBinding(this.toolbar);
        LinearLayout bookLibraryContainer = (LinearLayout) bindings[1];
        this.mBookLibraryContainer = bookLibraryContainer;
        bookLibraryContainer.setTag(null);
        AppCompatTextView fourthActionText = (AppCompatTextView) bindings[10];
        this.mFourthActionText = fourthActionText;
        fourthActionText.setTag(null);
        LinearLayout firstActionRow = (LinearLayout) bindings[11];
        this.mFirstActionRow = firstActionRow;
        firstActionRow.setTag(null);
        AppCompatImageView firstActionIcon = (AppCompatImageView) bindings[12];
        this.mFirstActionIcon = firstActionIcon;
        firstActionIcon.setTag(null);
        AppCompatTextView deleteText = (AppCompatTextView) bindings[13];
        this.mDeleteText = deleteText;
        deleteText.setTag(null);
        LinearLayout secondActionRow = (LinearLayout) bindings[2];
        this.mSecondActionRow = secondActionRow;
        secondActionRow.setTag(null);
        AppCompatImageView renameIcon = (AppCompatImageView) bindings[3];
        this.mRenameIcon = renameIcon;
        renameIcon.setTag(null);
        AppCompatTextView renameText = (AppCompatTextView) bindings[4];
        this.mRenameText = renameText;
        renameText.setTag(null);
        LinearLayout thirdActionRow = (LinearLayout) bindings[5];
        this.mThirdActionRow = thirdActionRow;
        thirdActionRow.setTag(null);
        AppCompatImageView addGroupIcon = (AppCompatImageView) bindings[6];
        this.mAddGroupIcon = addGroupIcon;
        addGroupIcon.setTag(null);
        AppCompatTextView addGroupText = (AppCompatTextView) bindings[7];
        this.mAddGroupText = addGroupText;
        addGroupText.setTag(null);
        LinearLayout fourthActionRow = (LinearLayout) bindings[8];
        this.mFourthActionRow = fourthActionRow;
        fourthActionRow.setTag(null);
        AppCompatImageView sectionIcon = (AppCompatImageView) bindings[9];
        this.mSectionIcon = sectionIcon;
        sectionIcon.setTag(null);
        setRootTag(view);
        // The source ids match the cases in onClick: 1 rename, 2 add group, 3 share, 4 delete.
        this.mFourthActionListener = new ClickListenerImpl(this, 3);
        this.mSecondActionListener = new ClickListenerImpl(this, 1);
        this.mFirstActionListener = new ClickListenerImpl(this, 4);
        this.mThirdActionListener = new ClickListenerImpl(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Only bit 64 is set, and every mask in executeBindings includes 64, so every block
            // runs. The toolbar is invalidated separately because its flags live in its own
            // binding.
            this.mDirtyFlags = 64L;
        }
        this.toolbar.invalidateAll();
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The ids are the ones passed to updateLiveDataRegistration: 0 is bookTabVisible, 2
        // shareEnabled, 3 groupingEnabled and 4 deleteEnabled, while 1 is the toolbar. Their
        // handlers set bits 1, 4, 8, 16 and 2 respectively.
        switch (localFieldId) {
            case 0:
                return onChangeRenameEnabled((LiveData<Boolean>) object, fieldId);
            case 1:
                return onChangeHeaderState((ToolbarBinding) object, fieldId);
            case 2:
                return onChangeAddGroupEnabled((LiveData<Boolean>) object, fieldId);
            case 3:
                return onChangeLoadingState((LiveData<Boolean>) object, fieldId);
            case 4:
                return onChangeEditMode((LiveData<Boolean>) object, fieldId);
            default:
                return false;
        }
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        // The included toolbar gets the same owner, so its own LiveData observers follow the same
        // lifecycle.
        super.setLifecycleOwner(lifecycleOwner);
        this.toolbar.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean handled;
        // 32 is the view model's variable id; setViewModel reports its change under the same id
        // and also uses 32 as the dirty bit.
        if (32 == variableId) {
            setViewModel((HomeViewModel) variable);
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public final void onClick(int sourceId, View view) {
        // Every branch reads the view model at click time and does nothing when it is null; ids
        // other than 1 to 4 are ignored.
        if (sourceId != 1) {
            if (sourceId != 2) {
                if (sourceId != 3) {
                    if (sourceId == 4) {
                        HomeViewModel homeViewModel = this.viewModel;
                        if (homeViewModel != null) {
                            homeViewModel.confirmDeleteBooks();
                        }
                    }
                } else {
                    HomeViewModel homeViewModel = this.viewModel;
                    if (homeViewModel != null) {
                        homeViewModel.shareCheckedBooks();
                    }
                }
            } else {
                HomeViewModel homeViewModel = this.viewModel;
                if (homeViewModel != null) {
                    homeViewModel.onClickAddGroupBtn();
                }
            }
        } else {
            HomeViewModel homeViewModel = this.viewModel;
            if (homeViewModel != null) {
                homeViewModel.startRename();
            }
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Pending bits of this binding decide first; otherwise the included toolbar's pending
            // state decides.
            if (this.mDirtyFlags != 0) {
                return true;
            }
        }
        return this.toolbar.hasPendingBindings();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Snapshot and clear under the lock; a LiveData change arriving during this pass sets
            // its bit again and leads to another pass.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        HomeViewModel homeViewModel = this.viewModel;
        int fourthActionIconTint;
        int addGroupTextColor;
        Drawable addGroupDrawable;
        Drawable deleteDrawable;
        int renameTextColor;
        int deleteTextColor;
        int fourthActionTextColor;
        Drawable renameDrawable;
        // Each block below only runs when its dirty bits are set.
        if ((0x7dL & dirtyFlags) != 0L) {
            // 0x61 is bit 1 (bookTabVisible), bit 32 (new model) or bit 64 (full invalidation).
            long renameDirty = dirtyFlags & 0x61L;
            if (renameDirty != 0L) {
                LiveData<Boolean> bookTabVisible;
                if (homeViewModel != null) {
                    bookTabVisible = homeViewModel.getBookTabVisible();
                } else {
                    bookTabVisible = null;
                }
                // Registers this LiveData under local field 0, replacing any earlier one; with a
                // null model, null is passed, which drops the registration.
                updateLiveDataRegistration(0, bookTabVisible);
                // safeUnbox turns a null or unset value into false, so a missing model shows the
                // disabled look.
                boolean enabled = ViewDataBinding.safeUnbox(bookTabVisible != null ? bookTabVisible.getValue() : null);
                if (renameDirty != 0L) {
                    dirtyFlags |= enabled ? 327680L : 163840L;
                }
                // Enabled picks core_color_text_white and the normal rename icon; disabled picks
                // core_color_white_50 and the _disable icon.
                if (enabled) {
                    renameTextColor = ViewDataBinding.getColorFromResource(this.mRenameText, com.readify.app.cn.R.color.core_color_text_white);
                } else {
                    renameTextColor = ViewDataBinding.getColorFromResource(this.mRenameText, com.readify.app.cn.R.color.core_color_white_50);
                }
                renameDrawable = DrawableResources.getDrawable(this.mRenameIcon.getContext(),
                        enabled ? R.drawable.ic_home_book_rename : R.drawable.ic_home_book_rename_disable);
            } else {
                renameTextColor = 0;
                renameDrawable = null;
            }
            // 0x64 is bit 4 plus 32 and 64; the value is read from getShareEnabled and registered
            // as field 2.
            long fourthActionDirty = dirtyFlags & 0x64L;
            if (fourthActionDirty != 0L) {
                LiveData<Boolean> searchEnabled;
                if (homeViewModel != null) {
                    searchEnabled = homeViewModel.getShareEnabled();
                } else {
                    searchEnabled = null;
                }
                updateLiveDataRegistration(2, searchEnabled);
                boolean enabled = ViewDataBinding.safeUnbox(searchEnabled != null ? searchEnabled.getValue() : null);
                if (fourthActionDirty != 0L) {
                    dirtyFlags |= enabled ? 4198400L : 2099200L;
                }
                // The tint goes on mSectionIcon while the text color goes on mFourthActionText;
                // both follow getShareEnabled().
                fourthActionIconTint = enabled
                        ? ViewDataBinding.getColorFromResource(this.mSectionIcon, com.readify.app.cn.R.color.core_color_text_white)
                        : ViewDataBinding.getColorFromResource(this.mSectionIcon, com.readify.app.cn.R.color.core_color_white_50);
                if (enabled) {
                    fourthActionTextColor = ViewDataBinding.getColorFromResource(this.mFourthActionText, com.readify.app.cn.R.color.core_color_text_white);
                } else {
                    fourthActionTextColor = ViewDataBinding.getColorFromResource(this.mFourthActionText, com.readify.app.cn.R.color.core_color_white_50);
                }
            } else {
                fourthActionIconTint = 0;
                fourthActionTextColor = 0;
            }
            // 0x68 is bit 8 plus 32 and 64; the value is read from getGroupingEnabled and
            // registered as field 3.
            long addGroupDirty = dirtyFlags & 0x68L;
            if (addGroupDirty != 0L) {
                LiveData<Boolean> loadingState;
                if (homeViewModel != null) {
                    loadingState = homeViewModel.getGroupingEnabled();
                } else {
                    loadingState = null;
                }
                updateLiveDataRegistration(3, loadingState);
                boolean enabled = ViewDataBinding.safeUnbox(loadingState != null ? loadingState.getValue() : null);
                if (addGroupDirty != 0L) {
                    dirtyFlags |= enabled ? 1064960L : 532480L;
                }
                // Enabled chooses the normal add-group icon and white text; disabled chooses the
                // _disable icon and core_color_white_50.
                addGroupDrawable = DrawableResources.getDrawable(this.mAddGroupIcon.getContext(),
                        enabled ? R.drawable.ic_home_book_add_group : R.drawable.ic_home_book_add_group_disable);
                addGroupTextColor = enabled
                        ? ViewDataBinding.getColorFromResource(this.mAddGroupText, com.readify.app.cn.R.color.core_color_text_white)
                        : ViewDataBinding.getColorFromResource(this.mAddGroupText, com.readify.app.cn.R.color.core_color_white_50);
            } else {
                addGroupDrawable = null;
                addGroupTextColor = 0;
            }
            // 0x70 is bit 16 plus 32 and 64; the value is read from getDeleteEnabled and
            // registered as field 4.
            long deleteDirty = dirtyFlags & 0x70L;
            if (deleteDirty != 0L) {
                LiveData<Boolean> nightMode;
                if (homeViewModel != null) {
                    nightMode = homeViewModel.getDeleteEnabled();
                } else {
                    nightMode = null;
                }
                updateLiveDataRegistration(4, nightMode);
                boolean enabled = ViewDataBinding.safeUnbox(nightMode != null ? nightMode.getValue() : null);
                if (deleteDirty != 0L) {
                    dirtyFlags |= enabled ? 1280L : 640L;
                }
                // Delete uses a separate pair of color resources from the white pair used by the
                // other groups, and its icon is mFirstActionIcon.
                deleteTextColor = ViewDataBinding.getColorFromResource(this.mDeleteText,
                        enabled ? com.readify.app.cn.R.color.core_color_text_waring
                        : com.readify.app.cn.R.color.core_color_F53F3F_55);
                deleteDrawable = DrawableResources.getDrawable(this.mFirstActionIcon.getContext(),
                        enabled ? R.drawable.ic_delete_books : R.drawable.ic_delete_books_disable);
            } else {
                deleteDrawable = null;
                deleteTextColor = 0;
            }
        } else {
            deleteDrawable = null;
            renameDrawable = null;
            addGroupDrawable = null;
            deleteTextColor = 0;
            renameTextColor = 0;
            fourthActionIconTint = 0;
            addGroupTextColor = 0;
            fourthActionTextColor = 0;
        }
        // The toolbar gets the model only when the model changed or on a full invalidation.
        if ((0x60L & dirtyFlags) != 0L) {
            this.toolbar.setViewModel(homeViewModel);
        }
        if ((0x64L & dirtyFlags) != 0L) {
            this.mFourthActionText.setTextColor(fourthActionTextColor);
            // setImageTintList needs API 21, hence the SDK check.
            if (ViewDataBinding.getBuildSdkInt() >= 21) {
                this.mSectionIcon.setImageTintList(ColorStateListAdapter.toTintList(fourthActionIconTint));
            }
        }
        // Only a full invalidation (bit 64) attaches the row listeners. They call back into this
        // binding, which reads the model at click time, so a new model needs no reattachment.
        if ((0x40L & dirtyFlags) != 0L) {
            BindingAdapters.setOnClick(this.mFirstActionRow, this.mFirstActionListener);
            BindingAdapters.setOnClick(this.mSecondActionRow, this.mSecondActionListener);
            BindingAdapters.setOnClick(this.mThirdActionRow, this.mThirdActionListener);
            BindingAdapters.setOnClick(this.mFourthActionRow, this.mFourthActionListener);
        }
        if ((0x70L & dirtyFlags) != 0L) {
            ImageAdapters.setImage(this.mFirstActionIcon, deleteDrawable);
            this.mDeleteText.setTextColor(deleteTextColor);
        }
        if ((0x61L & dirtyFlags) != 0L) {
            ImageAdapters.setImage(this.mRenameIcon, renameDrawable);
            this.mRenameText.setTextColor(renameTextColor);
        }
        if ((dirtyFlags & 0x68L) != 0L) {
            ImageAdapters.setImage(this.mAddGroupIcon, addGroupDrawable);
            this.mAddGroupText.setTextColor(addGroupTextColor);
        }
        // Runs the toolbar's own pending bindings last, after setViewModel above may have marked
        // it dirty.
        ViewDataBinding.executeBindingsOn(this.toolbar);
    }

    /**
     * Stores the model, marks bit 32 and schedules a pass; the LiveData registrations are swapped
     * to the new model's objects during that pass.
     */
    public void setViewModel(HomeViewModel homeViewModel) {
        this.viewModel = homeViewModel;
        synchronized (this) {
            this.mDirtyFlags |= 32;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    /**
     * Local field 3 (getGroupingEnabled) maps to bit 8; only fieldId 0 counts as a change.
     */
    private boolean onChangeLoadingState(LiveData<Boolean> liveData, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 8;
        }
        return true;
    }

    /**
     * Local field 4 (getDeleteEnabled) maps to bit 16.
     */
    private boolean onChangeEditMode(LiveData<Boolean> liveData, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 16;
        }
        return true;
    }

    /**
     * Local field 0 (getBookTabVisible) maps to bit 1.
     */
    private boolean onChangeRenameEnabled(LiveData<Boolean> liveData, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        return true;
    }

    /**
     * Local field 2 (getShareEnabled) maps to bit 4.
     */
    private boolean onChangeAddGroupEnabled(LiveData<Boolean> liveData, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 4;
        }
        return true;
    }

    /**
     * Local field 1, the included toolbar, maps to bit 2. No mask in executeBindings includes bit
     * 2, so this alone only makes a pass run, and the toolbar rebinds itself through
     * executeBindingsOn.
     */
    private boolean onChangeHeaderState(ToolbarBinding toolbarBinding, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        return true;
    }

    static {
        // Eighteen slots; the header layout is included into slot 1 and bound as slot 14.
        ViewDataBinding.IncludedLayouts includedLayouts = new ViewDataBinding.IncludedLayouts(18);
        sIncludes = includedLayouts;
        includedLayouts.setIncludes(1, new String[]{"item_home_section_book_library_header"}, new int[]{14}, new int[]{R.layout.item_home_section_book_library_header});
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        // Slots 15 to 17 are the list container, the recycler view and the bottom card, all passed
        // to the RecyclerCardBinding base.
        sparseIntArray.put(R.id.bookLibraryListContainer, 15);
        sViewsWithIds.put(R.id.allBooksRecyclerView, 16);
        sViewsWithIds.put(R.id.bottomCardView, 17);
    }
}
