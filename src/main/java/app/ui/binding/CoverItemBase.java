/*
 * Base for a cover item binding. The constructor keeps four views handed in by a subclass and
 * forwards the root and the observed field count to ViewDataBinding. The item model is left for
 * the subclass's setCoverItem to store in mCoverItem, which getCoverItem returns.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;

import app.cover.CoverItemModel;

/** Views and variable of layout/item_book_with_notes (a book by its cover, title and note count). */
public abstract class CoverItemBase extends ViewDataBinding {
    public final MaterialCardView coverContainerCardView;
    public final AppCompatImageView coverImage;
    public final FrameLayout coverLayout;
    public final AppCompatTextView coverText;
    /**
     * Stays null until a subclass writes it; getCoverItem returns it as is.
     */
    protected CoverItemModel mCoverItem;

    protected CoverItemBase(Object bindingComponent, View root, int localFieldCount, MaterialCardView coverContainerCardView,
            AppCompatImageView coverImage, FrameLayout coverLayout, AppCompatTextView coverText) {
        super(bindingComponent, root, localFieldCount);
        this.coverContainerCardView = coverContainerCardView;
        this.coverImage = coverImage;
        this.coverLayout = coverLayout;
        this.coverText = coverText;
    }

    public abstract void setCoverItem(CoverItemModel coverItem);

    public CoverItemModel getCoverItem() {
        return mCoverItem;
    }
}
