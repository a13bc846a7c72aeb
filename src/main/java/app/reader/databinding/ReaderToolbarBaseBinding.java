/*
 * Abstract binding for the reader's top toolbar: five image views, the LinearLayout
 * actionContainer and a text view, plus one nullable ReaderTopMenuUiState variable.
 * ReaderToolbarBinding implements setUiState to store the value and schedule a rebind. getUiState
 * reads the same protected field, so it returns null until a state has been set.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState;

public abstract class ReaderToolbarBaseBinding extends ViewDataBinding {

    // Variables
    @Nullable
    protected ReaderTopMenuUiState uiState;

    // fields
    @NonNull
    public final AppCompatImageView imgBack;
    @NonNull
    public final AppCompatImageView categoryIcon;
    @NonNull
    public final AppCompatImageView convertIcon;
    @NonNull
    public final AppCompatImageView moreIcon;
    @NonNull
    public final AppCompatImageView settingIcon;
    @NonNull
    public final LinearLayout actionContainer;
    @NonNull
    public final AppCompatTextView convertText;

    protected ReaderToolbarBaseBinding(Object bindingComponent, View root, int localFieldCount
        , AppCompatImageView imgBack
        , AppCompatImageView categoryIcon
        , AppCompatImageView convertIcon
        , AppCompatImageView moreIcon
        , AppCompatImageView settingIcon
        , LinearLayout actionContainer
        , AppCompatTextView convertText
    ) {
        super(bindingComponent, root, localFieldCount);
        this.imgBack = imgBack;
        this.categoryIcon = categoryIcon;
        this.convertIcon = convertIcon;
        this.moreIcon = moreIcon;
        this.settingIcon = settingIcon;
        this.actionContainer = actionContainer;
        this.convertText = convertText;
    }

    /**
     * Declared here so code holding only the base type can set the state; the value must be a
     * ReaderTopMenuUiState or null.
     */
    public abstract void setUiState(@Nullable ReaderTopMenuUiState uiState);

    @Nullable
    public ReaderTopMenuUiState getUiState() {
        return uiState;
    }

}
