/*
 * Exposes an icon and a text view for a home all-books UI state, and requires subclasses to
 * implement setUiState, which takes that state.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public abstract class HomeStateBinding extends ViewDataBinding {
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView iconView;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView textView;

    protected com.solviria.app.page.home.uistate.HomeAllBookUiState uiState;

    protected HomeStateBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatImageView iconView
        , androidx.appcompat.widget.AppCompatTextView textView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.iconView = iconView;
        this.textView = textView;
    }

    /**
     * Marked Nullable, so implementations must accept a null state.
     */
    public abstract void setUiState(@Nullable com.solviria.app.page.home.uistate.HomeAllBookUiState uiState);
}
