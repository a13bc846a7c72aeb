/*
 * Fills a card with a title, subtitle, cover image and duration from a PaywallViewModel, and
 * routes taps on controlsLayout to the model's onCardClick. setViewModel stores the model in
 * playerState, marks bit 1 and requests a rebind. executeBindings then resolves the model's
 * TextValue fields against the root context and applies them. Nothing is observed, so values
 * change on screen only when setViewModel or invalidateAll triggers a new pass. The click listener
 * is created once and installed only on full invalidation.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;

import app.ui.bindingadapter.BindingAdapters;
import lh.BookCover;
import callback.ClickListenerImpl;
import paywall.PaywallViewModel;
import app.ui.text.TextBindingAdapters;
import dialog.TextValue;

public class PaywallCardBinding extends PlayerItemBinding implements ClickListenerImpl.ClickHandler {

    @Nullable
    private static final IncludedLayouts sIncludes = null;

    /**
     * Null because all six views are found by binding tag: slot 0 the root layout, slots 1 to 5
     * the text and image views.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    @NonNull
    private final androidx.appcompat.widget.AppCompatTextView tvSubtitle;

    @NonNull
    private final View.OnClickListener clickListener;

    private long mDirtyFlags = -1L;

    public PaywallCardBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots: the root plus five tagged views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private PaywallCardBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings) {
        // The 0 means no observed fields; views go in the superclass's parameter order, slot 5
        // first and the root LinearLayout, slot 0, last.
        super(bindingComponent, root, 0, (AppCompatTextView) bindings[5], (AppCompatTextView) bindings[4], (AppCompatImageView) bindings[1], (AppCompatTextView) bindings[2], (LinearLayout) bindings[0]);
        this.titleText.setTag(null);
        this.subtitleText.setTag(null);
        this.coverImage.setTag(null);
        this.durationText.setTag(null);
        this.controlsLayout.setTag(null);
        // A second subtitle view held here rather than in the superclass; it receives the same
        // subtitle text.
        this.tvSubtitle = (AppCompatTextView) bindings[3];
        this.tvSubtitle.setTag(null);
        setRootTag(root);
        // Callback id 1 with this binding as handler; onClick does not consult sourceId.
        this.clickListener = new ClickListenerImpl(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 2 marks full invalidation and setViewModel sets bit 1; mask 3 in executeBindings
            // covers both.
            this.mDirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Id 11 is the view model, which is stored in the superclass field playerState.
        if (11 != variableId) {
            variableSet = false;
        } else {
            setViewModel((PaywallViewModel) variable);
        }
        return variableSet;
    }

    @Override
    public final void onClick(int sourceId, View callbackArg_0) {
        PaywallViewModel viewModel = this.playerState;
        // Without a view model the tap does nothing.
        if (viewModel != null) {
            viewModel.onCardClick();
        }
    }

    public void setViewModel(@Nullable PaywallViewModel ViewModel) {
        this.playerState = ViewModel;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        PaywallViewModel viewModel = this.playerState;
        // Example: after setViewModel alone, dirtyFlags is 1, so 1 & 3 is nonzero and texts and
        // cover are reapplied, but 1 & 2 is zero and the click listener is not reinstalled.
        long changedFlags = dirtyFlags & 3L;
        // 0 is View.VISIBLE; it stays so unless the cover reports hidden.
        int durationTextVisibility = 0;
        CharSequence title = null;
        BookCover cover;
        CharSequence duration;
        CharSequence subtitle;
        if (changedFlags != 0L) {
            TextValue durationValue;
            TextValue subtitleValue;
            TextValue titleValue;
            if (viewModel != null) {
                durationValue = viewModel.getDuration();
                subtitleValue = viewModel.getSubtitle();
                titleValue = viewModel.getTitle();
                cover = viewModel.getCover();
            } else {
                cover = null;
                durationValue = null;
                subtitleValue = null;
                titleValue = null;
            }
            if (durationValue != null) {
                duration = durationValue.resolve(getRoot().getContext());
            } else {
                duration = null;
            }
            subtitle = subtitleValue != null ? subtitleValue.resolve(getRoot().getContext()) : null;
            // title starts as null, so a missing title TextValue clears the title text.
            if (titleValue != null) {
                title = titleValue.resolve(getRoot().getContext());
            }
            boolean coverHidden;
            if (cover != null) {
                coverHidden = cover.isHidden();
            } else {
                coverHidden = false;
            }
            if (changedFlags != 0L) {
                // Records a visible or hidden cover as bit 8 or 4 in the local copy; neither bit
                // is in the masks below.
                dirtyFlags |= !coverHidden ? 8L : 4L;
            }
            if (coverHidden) {
                // View.GONE
                durationTextVisibility = 8;
            }
        } else {
            cover = null;
            duration = null;
            subtitle = null;
        }
        // Both subtitle views get the same string; setCover receives durationText along with the
        // cover image.
        if ((3L & dirtyFlags) != 0L) {
            TextBindingAdapters.setText(this.titleText, title);
            TextBindingAdapters.setText(this.subtitleText, subtitle);
            BindingAdapters.setCover(this.coverImage, cover, this.durationText);
            TextBindingAdapters.setText(this.durationText, duration);
            this.durationText.setVisibility(durationTextVisibility);
            TextBindingAdapters.setText(this.tvSubtitle, subtitle);
        }
        if ((dirtyFlags & 2L) != 0L) {
            BindingAdapters.setOnClick(this.controlsLayout, this.clickListener);
        }
    }
}
