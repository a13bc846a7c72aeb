/*
 * Exposes the fifteen views of the PDF settings dialog as final, non-null fields, so callers reach
 * them without looking them up by id. The protected constructor takes the views in a fixed order
 * and assigns each once; DialogSettingsPdfBindingImpl finds the views and passes them in. bind
 * turns an already inflated dialog_settings_pdf view into this type through the library's default
 * binding component.
 */
package app.reader.databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.solviria.app.core.uicommon.widget.SelectableLinearLayout;
import com.solviria.app.core.uicommon.widget.SelectableView;

import com.solviria.app.core.R;

/** Views of the PDF settings dialog: the page colour (white or black) and the page-turn direction (scroll or slide). */
public abstract class DialogSettingsPdfBinding extends ViewDataBinding {

    @NonNull
    public final View spaceView;
    /**
     * The dialog's root linear layout; its layout id is ll_content, not dialogRoot.
     */
    @NonNull
    public final LinearLayout dialogRoot;
    @NonNull
    public final FrameLayout closeView;
    @NonNull
    public final TextView textPrimary;
    @NonNull
    public final SelectableLinearLayout colorSelection;
    /**
     * whiteCard and blackCard are the two colour choices; their layout ids are color_white and
     * color_black.
     */
    @NonNull
    public final SelectableView whiteCard;
    @NonNull
    public final SelectableView blackCard;
    @NonNull
    public final TextView textSecondary;
    @NonNull
    public final SelectableLinearLayout pageTurnSelection;
    /**
     * scrollCard and aroundCard are the page-turn choices, with ids page_turn_scroll and
     * page_turn_around, each followed by its icon field.
     */
    @NonNull
    public final SelectableView scrollCard;
    @NonNull
    public final ImageView scrollIcon;
    @NonNull
    public final SelectableView aroundCard;
    @NonNull
    public final ImageView aroundIcon;
    @NonNull
    public final TextView textSlideTitle;
    @NonNull
    public final TextView textSlideHint;

    /**
     * Argument order must match the order a subclass passes its views in. localFieldCount goes
     * straight to ViewDataBinding; DialogSettingsPdfBindingImpl passes 0 because it observes
     * nothing.
     */
    protected DialogSettingsPdfBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount
            , View spaceView
            , LinearLayout dialogRoot
            , FrameLayout closeView
            , TextView textPrimary
            , SelectableLinearLayout colorSelection
            , SelectableView whiteCard
            , SelectableView blackCard
            , TextView textSecondary
            , SelectableLinearLayout pageTurnSelection
            , SelectableView scrollCard
            , ImageView scrollIcon
            , SelectableView aroundCard
            , ImageView aroundIcon
            , TextView textSlideTitle
            , TextView textSlideHint) {
        super(bindingComponent, root, localFieldCount);
        this.spaceView = spaceView;
        this.dialogRoot = dialogRoot;
        this.closeView = closeView;
        this.textPrimary = textPrimary;
        this.colorSelection = colorSelection;
        this.whiteCard = whiteCard;
        this.blackCard = blackCard;
        this.textSecondary = textSecondary;
        this.pageTurnSelection = pageTurnSelection;
        this.scrollCard = scrollCard;
        this.scrollIcon = scrollIcon;
        this.aroundCard = aroundCard;
        this.aroundIcon = aroundIcon;
        this.textSlideTitle = textSlideTitle;
        this.textSlideHint = textSlideHint;
    }

    /**
     * Binds an already inflated dialog_settings_pdf view; the library result is cast, so it must
     * be a DialogSettingsPdfBinding.
     */
    @NonNull
    public static DialogSettingsPdfBinding bind(@NonNull View view) {
        return (DialogSettingsPdfBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view, R.layout.dialog_settings_pdf);
    }
}
