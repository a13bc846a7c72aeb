/*
 * Wraps a single text view and a protected prompt UI-state slot, for a subclass to bind the
 * prompt's content into that view.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import app.search.recommend.SearchRecommendItem;

public abstract class ContentTextBinding extends ViewDataBinding {
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView textView;

    protected SearchRecommendItem.PromptUiState contentHolder;

    protected ContentTextBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatTextView textView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.textView = textView;
    }
}
