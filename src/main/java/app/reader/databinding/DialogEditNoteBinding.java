/*
 * Base binding for the note editor, keeping eight views as public final fields.
 * DialogEditNoteBindingImpl finds the views by id and calls the protected constructor, which
 * passes setup to ViewDataBinding before storing each view.
 */
package app.reader.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import androidx.databinding.ViewDataBinding;

/** Views of the note editor: the quoted text with its chapter and page, the note field and its cancel and submit actions. */
public abstract class DialogEditNoteBinding extends ViewDataBinding {

    public final View blankView;
    public final AppCompatTextView cancelNoteTv;
    public final AppCompatEditText noteEt;
    public final AppCompatTextView pageNumberTv;
    public final AppCompatTextView quoteChapterTv;
    public final AppCompatImageView quoteIconIv;
    public final AppCompatTextView quoteTv;
    public final AppCompatTextView submitNoteTv;

    /**
     * This parameter order is the contract with the subclass. Five of the eight views are
     * AppCompatTextView, so a reordered call would still compile but put text views into the wrong
     * fields.
     */
    protected DialogEditNoteBinding(Object bindingComponent, View root, int localFieldCount
            , View blankView
            , AppCompatTextView cancelNoteTv
            , AppCompatEditText noteEt
            , AppCompatTextView pageNumberTv
            , AppCompatTextView quoteChapterTv
            , AppCompatImageView quoteIconIv
            , AppCompatTextView quoteTv
            , AppCompatTextView submitNoteTv) {
        super(bindingComponent, root, localFieldCount);
        this.blankView = blankView;
        this.cancelNoteTv = cancelNoteTv;
        this.noteEt = noteEt;
        this.pageNumberTv = pageNumberTv;
        this.quoteChapterTv = quoteChapterTv;
        this.quoteIconIv = quoteIconIv;
        this.quoteTv = quoteTv;
        this.submitNoteTv = submitNoteTv;
    }
}
