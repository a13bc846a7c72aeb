/*
 * Binds a cover item model into a framed card: the cover image, a fallback title over the cover, a
 * second title, a selection-styled card and a subtitle, plus a click on the root frame.
 * setCoverItem stores the model and marks it dirty; executeBindings later reads the model once,
 * resolves its text values against the root view's context and pushes them through the binding
 * adapters. Clicks read the model when they fire and call its onClick, so a click with no model
 * does nothing. Dirty bits, guarded by synchronized(this), tie together the setter, the rebind
 * pass and hasPendingBindings.
 */
package app.ui.binding;

import androidx.annotation.Nullable;

import com.solviria.app.R;

import app.cover.CoverItemModel;
import dialog.TextValue;
import app.ui.bindingadapter.BindingAdapters;
import lh.BookCover;
import callback.ClickListenerImpl;
import app.ui.text.TextBindingAdapters;

public class CoverItemBinding extends CoverItemBase implements ClickListenerImpl.ClickHandler {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    
    static {
        sIncludes = null;
        // Slots 6 and 7 are located by view id; slots 0 to 5 are found through their binding tags,
        // which the constructor then clears.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.coverContainerCardView, 6);
        sViewsWithIds.put(R.id.coverLayout, 7);
    }
    // views
    private final android.widget.FrameLayout mboundView0;
    /**
     * Private views for slots 3 to 5: the second title, the card whose selected state follows the
     * model, and the subtitle.
     */
    private final androidx.appcompat.widget.AppCompatTextView mboundView3;
    private final com.google.android.material.card.MaterialCardView mboundView4;
    private final androidx.appcompat.widget.AppCompatTextView mboundView5;
    // listeners
    private final android.view.View.OnClickListener mCallback1;

    /**
     * Local field count is 0, so no observed field ever triggers a rebind; only setCoverItem and
     * invalidateAll do.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    public CoverItemBinding(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        // mapBindings fills an array of 8 slots, indices 0 to 7, from the inflated root.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private CoverItemBinding(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root, Object[] bindings) {
        // Hands slots 6, 1, 7 and 2 to the base class in the order its constructor expects; a
        // mismatch would fail these casts at inflation.
        super(bindingComponent, root, 0
            , (com.google.android.material.card.MaterialCardView) bindings[6]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            , (android.widget.FrameLayout) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            );
        // The tags used to locate each view are cleared once the view is held in a field.
        this.coverImage.setTag(null);
        this.coverText.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView3 = (androidx.appcompat.widget.AppCompatTextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (com.google.android.material.card.MaterialCardView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (androidx.appcompat.widget.AppCompatTextView) bindings[5];
        this.mboundView5.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new ClickListenerImpl(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites rather than ORs, replacing the all-ones initial value with just the
                // full-rebind bit; dropping a pending 0x1 loses nothing because every step guarded
                // by 0x1 is also guarded by 0x2.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including the initial all-ones value, counts as pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Returns false for any other id so the caller can tell this layout has no such variable.
        if (17 == variableId) {
            setCoverItem((CoverItemModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Null is accepted; the next pass then hands null texts, a null cover and an unselected state
     * to the adapters.
     */
    public void setCoverItem(@Nullable CoverItemModel CoverItem) {
        this.mCoverItem = CoverItem;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(17);
        // requestRebind only schedules executeBindings, so several setter calls before the next
        // frame collapse into one pass.
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the flags under the lock so a setter racing with this pass sets bits
        // for the next pass instead of losing them.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        CoverItemModel coverItem = mCoverItem;
        int coverTextVisibility = 0;
        java.lang.CharSequence coverItemSubtitleText = null;
        BookCover coverItemBookCover = null;
        boolean coverItemIsSelected = false;
        java.lang.CharSequence coverItemTitleText = null;

        // 0x3 fires on a new model (0x1) or a full invalidate (0x2). Example: the first pass after
        // construction sees 0x2, and 0x2 & 0x3 is nonzero, so every text is bound even while the
        // model is null.
        if ((dirtyFlags & 0x3L) != 0) {
                TextValue coverItemTitle = null;
                TextValue coverItemSubtitle = null;
                boolean coverItemBookCoverHasCover = false;

                if (coverItem != null) {
                    // read coverItem.title
                    coverItemTitle = coverItem.getTitle();
                    // read coverItem.isSelected
                    coverItemIsSelected = coverItem.isSelected();
                    // read coverItem.subtitle
                    coverItemSubtitle = coverItem.getSubtitle();
                    // read coverItem.bookCover
                    coverItemBookCover = coverItem.getBookCover();
                }

                if (coverItemTitle != null) {
                    // A null title leaves coverItemTitleText null, which is then written to both
                    // title views.
                    coverItemTitleText = coverItemTitle.resolve(getRoot().getContext());
                }

                if (coverItemSubtitle != null) {
                    coverItemSubtitleText = coverItemSubtitle.resolve(getRoot().getContext());
                }

                if (coverItemBookCover != null) {
                    coverItemBookCoverHasCover = coverItemBookCover.hasCover();
                }
            if((dirtyFlags & 0x3L) != 0) {
                if(coverItemBookCoverHasCover) {
                        dirtyFlags |= 0x4L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }

                // Example: when bookCover reports hasCover true, coverText becomes GONE; a null
                // model or null bookCover leaves hasCover false, so coverText stays VISIBLE and
                // shows the title.
                coverTextVisibility = ((coverItemBookCoverHasCover) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // bindCover also receives coverText, whose text and visibility are set on the next two
            // lines.
            BindingAdapters.bindCover(this.coverImage, coverItemBookCover, this.coverText);
            TextBindingAdapters.setText(this.coverText, coverItemTitleText);
            this.coverText.setVisibility(coverTextVisibility);
            TextBindingAdapters.setText(this.mboundView3, coverItemTitleText);
            BindingAdapters.setSelectedState(this.mboundView4, coverItemIsSelected);
            TextBindingAdapters.setText(this.mboundView5, coverItemSubtitleText);
        }
        // The click listener is attached only on the full-rebind bit, not on a model change,
        // because the listener reads mCoverItem itself.
        if ((dirtyFlags & 0x2L) != 0) {
            BindingAdapters.setOnClick(this.mboundView0, mCallback1);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Reads the field when the click fires, so the model current at the click, not the one at
        // bind time, gets the event.
        CoverItemModel coverItem = mCoverItem;
        // coverItem != null
        boolean coverItemJavaLangObjectNull = false;

        coverItemJavaLangObjectNull = (coverItem) != (null);
        if (coverItemJavaLangObjectNull) {
            coverItem.onClick();
        }
    }

    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): coverItem
        flag 1 (0x2L): null
        flag 2 (0x4L): coverItem.bookCover has a cover
        flag 3 (0x8L): coverItem.bookCover has no cover
    flag mapping end*/
}
