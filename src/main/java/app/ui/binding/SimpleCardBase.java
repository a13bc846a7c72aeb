/*
 * Exposes one label view and a TextValue variable for a single-label card. Subclasses implement
 * setTextResolver; getTextResolver reads mTextResolver, which stays null until an implementation
 * assigns it.
 */
package app.ui.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import dialog.TextValue;

/** Views and variable of layout/view_book_file_type_label_with_textresource (a card holding one label). */
public abstract class SimpleCardBase extends ViewDataBinding {
    public final AppCompatTextView textView;
    protected TextValue mTextResolver;

    protected SimpleCardBase(Object bindingComponent, View root, int localFieldCount, AppCompatTextView textView) {
        super(bindingComponent, root, localFieldCount);
        this.textView = textView;
    }

    /**
     * The getter reads mTextResolver, so an implementation that does not assign it leaves
     * getTextResolver returning null.
     */
    public abstract void setTextResolver(TextValue textResolver);

    public TextValue getTextResolver() {
        return mTextResolver;
    }
}
