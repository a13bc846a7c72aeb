/*
 * Holds typed references to a toolbar's image buttons, confirm button, title text and three
 * divider views, plus a protected ConversationMessage viewModel for subclasses to bind. The
 * constructor only assigns the views. Nothing here sets or reads viewModel, so it stays null until
 * a subclass or other code in the same package writes it.
 */
package app.reader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

import tk.ConversationMessage;

public abstract class ReaderToolbarBinding2 extends ViewDataBinding {
    @NonNull
    public final AppCompatImageButton ibLeft;
    @NonNull
    public final AppCompatImageButton ibRight;
    @NonNull
    public final MaterialButton btnConfirm;
    @NonNull
    public final AppCompatImageButton ibMore;
    @NonNull
    public final View dividerTop;
    @NonNull
    public final View dividerMiddle;
    @NonNull
    public final View dividerBottom;
    @NonNull
    public final AppCompatTextView tvToolbarTitle;

    protected ConversationMessage viewModel;

    /**
     * Each view parameter goes into the final field of the same name. A subclass's argument order
     * must match this list, because the three AppCompatImageButton and three View parameters are
     * told apart only by position.
     */
    protected ReaderToolbarBinding2(Object bindingComponent, @NonNull View root, int localFieldCount
            , @NonNull AppCompatImageButton ibLeft, @NonNull AppCompatImageButton ibRight, @NonNull MaterialButton btnConfirm, @NonNull AppCompatImageButton ibMore, @NonNull View dividerTop, @NonNull View dividerMiddle, @NonNull View dividerBottom, @NonNull AppCompatTextView tvToolbarTitle) {
        super(bindingComponent, root, localFieldCount);
        this.ibLeft = ibLeft;
        this.ibRight = ibRight;
        this.btnConfirm = btnConfirm;
        this.ibMore = ibMore;
        this.dividerTop = dividerTop;
        this.dividerMiddle = dividerMiddle;
        this.dividerBottom = dividerBottom;
        this.tvToolbarTitle = tvToolbarTitle;
    }
}
