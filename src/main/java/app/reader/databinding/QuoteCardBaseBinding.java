/*
 * Holds the six views of one quote row as final fields, set once through the protected constructor
 * and read directly by callers; it has no logic of its own.
 */
package app.reader.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.databinding.ViewDataBinding;

/** Base of an underline row of the note list: the quoted text, its time, its selection check and its more button. */
public abstract class QuoteCardBaseBinding extends ViewDataBinding {

    public final AppCompatImageView moreIv;
    public final AppCompatImageButton moreTouchView;
    public final ConstraintLayout panelCardView;
    public final AppCompatTextView quoteTv;
    public final AppCompatImageView selectionIv;
    public final AppCompatTextView updateTimeTv;

    /**
     * Java requires ViewDataBinding's constructor to run first; each view is then stored
     * unchanged. The three image views and two text views share types, so a caller that swaps two
     * arguments of the same type compiles but wires the wrong view.
     */
    protected QuoteCardBaseBinding(Object bindingComponent, View root, int localFieldCount
            , AppCompatImageView moreIv
            , AppCompatImageButton moreTouchView
            , ConstraintLayout panelCardView
            , AppCompatTextView quoteTv
            , AppCompatImageView selectionIv
            , AppCompatTextView updateTimeTv) {
        super(bindingComponent, root, localFieldCount);
        this.moreIv = moreIv;
        this.moreTouchView = moreTouchView;
        this.panelCardView = panelCardView;
        this.quoteTv = quoteTv;
        this.selectionIv = selectionIv;
        this.updateTimeTv = updateTimeTv;
    }
}
