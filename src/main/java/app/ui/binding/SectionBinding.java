/*
 * Holds an icon, a title and a container layout for a recommended-books section, with a protected
 * section-state slot that subclasses bind; the constructor fixes the three views.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import app.uistate.HomeRecommendBookUiState;

public abstract class SectionBinding extends ViewDataBinding {
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView iconView;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView titleView;
    @NonNull
    public final android.widget.LinearLayout containerLayout;

    /**
     * Starts null; no setter is declared here, so assigning it is left to subclasses.
     */
    protected HomeRecommendBookUiState sectionState;

    protected SectionBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatImageView iconView
        , androidx.appcompat.widget.AppCompatTextView titleView
        , android.widget.LinearLayout containerLayout
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.iconView = iconView;
        this.titleView = titleView;
        this.containerLayout = containerLayout;
    }
}
