/*
 * Holds a card with an image, an overlay view, a title, a circular progress indicator and an
 * action button, plus a book-state field for a subclass to fill. The constructor forwards the
 * component, root and field count to ViewDataBinding and stores each view in a final field.
 */
package app.ui.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.solviria.app.page.home.uistate.HomeAllBookUiState;

public abstract class ProgressStateBinding extends ViewDataBinding {
    public final MaterialCardView cardView;
    public final AppCompatImageView iconImage;
    public final View overlay;
    public final AppCompatTextView titleText;
    public final CircularProgressIndicator progressIndicator;
    public final MaterialButton actionButton;
    /**
     * The constructor does not set bookItemState, so any binding that reads it must handle null
     * until it is assigned.
     */
    protected HomeAllBookUiState bookItemState;

    /**
     * Parameters are positional and mostly of distinct types. The exception is overlay, which
     * accepts any View, so a widget passed in the wrong position could still compile there.
     */
    protected ProgressStateBinding(Object bindingComponent, View root, int localFieldCount,
                                   MaterialCardView cardView,
                                   AppCompatImageView iconImage,
                                   View overlay,
                                   AppCompatTextView titleText,
                                   CircularProgressIndicator progressIndicator,
                                   MaterialButton actionButton) {
        super(bindingComponent, root, localFieldCount);
        this.cardView = cardView;
        this.iconImage = iconImage;
        this.overlay = overlay;
        this.titleText = titleText;
        this.progressIndicator = progressIndicator;
        this.actionButton = actionButton;
    }
}
