/*
 * Holds the title text view and icon image view of a chapter row, both fixed in the constructor;
 * getContentTv returns the same tvTitle object, so either name reaches one view.
 */
package app.reader.databinding;

import android.view.View;

public abstract class ChapterItemBinding extends androidx.databinding.ViewDataBinding {

    public final androidx.appcompat.widget.AppCompatTextView tvTitle;
    public final androidx.appcompat.widget.AppCompatImageView ivIcon;
    protected ChapterItemBinding(Object bindingComponent, View root, int localFieldCount
        , androidx.appcompat.widget.AppCompatTextView tvTitle
        , androidx.appcompat.widget.AppCompatImageView ivIcon
    ) {
        super(bindingComponent, root, localFieldCount);
        this.tvTitle = tvTitle;
        this.ivIcon = ivIcon;
    }

    /** The title under the name the selection menu reads it by. */
    public androidx.appcompat.widget.AppCompatTextView getContentTv() {
        return tvTitle;
    }
}
