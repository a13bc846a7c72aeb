/*
 * Abstract binding base that keeps the single text view a subclass passes in as labelView, plus a
 * protected ConversationMessage field that this class never reads or sets.
 */
package app.reader.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import tk.ConversationMessage;

public abstract class AbstractTextBinding extends ViewDataBinding {

    public final AppCompatTextView labelView;
    protected ConversationMessage viewModel;

    protected AbstractTextBinding(Object bindingComponent, View root, int localFieldCount, AppCompatTextView labelView) {
        super(bindingComponent, root, localFieldCount);
        this.labelView = labelView;
    }
}
