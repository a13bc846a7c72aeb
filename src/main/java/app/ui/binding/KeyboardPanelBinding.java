/*
 * Keeps final references to a keyboard-aware panel's views: a background, a list, an action row
 * with primary and secondary buttons, a card, a content frame, a divider and the keyboard-aware
 * layout. A protected panel view model slot is left for subclasses. The constructor fixes every
 * view; this class defines no binding logic and no setter.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import app.search.recommend.PanelViewModel;

public abstract class KeyboardPanelBinding extends ViewDataBinding {
    @NonNull
    public final android.view.View backgroundView;
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView listView;
    @NonNull
    public final android.widget.LinearLayout actionLayout;
    @NonNull
    public final com.google.android.material.button.MaterialButton primaryButton;
    @NonNull
    public final com.google.android.material.card.MaterialCardView panelCard;
    @NonNull
    public final android.widget.FrameLayout contentFrame;
    @NonNull
    public final com.solviria.app.core.uicommon.keyboard.KeyboardAwareLinearLayout keyboardLayout;
    @NonNull
    public final android.view.View dividerView;
    @NonNull
    public final com.google.android.material.button.MaterialButton secondaryButton;

    /**
     * Null until a subclass assigns it; nothing here reads it.
     */
    protected PanelViewModel panelViewModel;

    /**
     * Two parameters share the MaterialButton type and two the View type, so argument order alone
     * decides which button becomes primaryButton and which view becomes dividerView.
     */
    protected KeyboardPanelBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.view.View backgroundView
        , androidx.recyclerview.widget.RecyclerView listView
        , android.widget.LinearLayout actionLayout
        , com.google.android.material.button.MaterialButton primaryButton
        , com.google.android.material.card.MaterialCardView panelCard
        , android.widget.FrameLayout contentFrame
        , com.solviria.app.core.uicommon.keyboard.KeyboardAwareLinearLayout keyboardLayout
        , android.view.View dividerView
        , com.google.android.material.button.MaterialButton secondaryButton
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.backgroundView = backgroundView;
        this.listView = listView;
        this.actionLayout = actionLayout;
        this.primaryButton = primaryButton;
        this.panelCard = panelCard;
        this.contentFrame = contentFrame;
        this.keyboardLayout = keyboardLayout;
        this.dividerView = dividerView;
        this.secondaryButton = secondaryButton;
    }
}
