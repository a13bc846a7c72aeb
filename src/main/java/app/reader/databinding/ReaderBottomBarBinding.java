/*
 * Holds the views of a reader bottom bar as final fields set by the protected constructor, and
 * exposes five of them again through getters under other names. The getters return the same
 * objects as the fields, so a change made through either path affects the same view.
 */
package app.reader.databinding;

import android.view.View;

public abstract class ReaderBottomBarBinding extends androidx.databinding.ViewDataBinding {

    public final androidx.appcompat.widget.AppCompatImageView ivClose;
    public final androidx.appcompat.widget.AppCompatImageView ivSettings;
    public final androidx.appcompat.widget.AppCompatImageView ivShare;
    public final androidx.appcompat.widget.AppCompatImageView ivMore;
    public final android.widget.LinearLayout llTabs;
    public final android.widget.LinearLayout llActions;
    public final android.view.View viewDivider;
    public final androidx.constraintlayout.widget.ConstraintLayout clContent;
    public final androidx.appcompat.widget.AppCompatTextView tvTitle;
    public final android.widget.FrameLayout flContainer;
    public final android.widget.HorizontalScrollView hsvTabs;
    /**
     * The eleven view arguments are stored in declaration order; localFieldCount only sizes
     * ViewDataBinding's observed-field table.
     */
    protected ReaderBottomBarBinding(Object bindingComponent, View root, int localFieldCount
        , androidx.appcompat.widget.AppCompatImageView ivClose
        , androidx.appcompat.widget.AppCompatImageView ivSettings
        , androidx.appcompat.widget.AppCompatImageView ivShare
        , androidx.appcompat.widget.AppCompatImageView ivMore
        , android.widget.LinearLayout llTabs
        , android.widget.LinearLayout llActions
        , android.view.View viewDivider
        , androidx.constraintlayout.widget.ConstraintLayout clContent
        , androidx.appcompat.widget.AppCompatTextView tvTitle
        , android.widget.FrameLayout flContainer
        , android.widget.HorizontalScrollView hsvTabs
    ) {
        super(bindingComponent, root, localFieldCount);
        this.ivClose = ivClose;
        this.ivSettings = ivSettings;
        this.ivShare = ivShare;
        this.ivMore = ivMore;
        this.llTabs = llTabs;
        this.llActions = llActions;
        this.viewDivider = viewDivider;
        this.clContent = clContent;
        this.tvTitle = tvTitle;
        this.flContainer = flContainer;
        this.hsvTabs = hsvTabs;
    }

    // The names the selection menu (SelectionMenuLayout) reads these views by.
    public android.widget.HorizontalScrollView getScrollView() {
        return hsvTabs;
    }

    /**
     * Menu entries go into llTabs, the same container the field exposes.
     */
    public android.widget.LinearLayout getMenuContainer() {
        return llTabs;
    }

    /**
     * The up arrow is the ivClose view, not a separate arrow view.
     */
    public androidx.appcompat.widget.AppCompatImageView getArrowUpIv() {
        return ivClose;
    }

    /**
     * The down arrow is the ivMore view, so a caller that hides it also hides the more icon.
     */
    public androidx.appcompat.widget.AppCompatImageView getArrowDownIv() {
        return ivMore;
    }

    /**
     * The note layout is clContent itself; there is no separate note view.
     */
    public androidx.constraintlayout.widget.ConstraintLayout getNoteLayout() {
        return clContent;
    }
}
