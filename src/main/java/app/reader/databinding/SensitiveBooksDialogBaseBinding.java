/*
 * Abstract holder for a dialog's views: two MaterialButtons, two LinearLayouts, a MaxHeightLayout,
 * a RecyclerView and two text views. Each is set once from the protected constructor in parameter
 * order.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.core.uicommon.widget.MaxHeightLayout;

public abstract class SensitiveBooksDialogBaseBinding extends ViewDataBinding {

    // fields
    @NonNull
    public final MaterialButton btnCancel;
    @NonNull
    public final MaterialButton btnShare;
    @NonNull
    public final LinearLayout contentRoot;
    @NonNull
    public final LinearLayout buttonsLayout;
    /**
     * Filled from the parameter root1 because, inside the constructor, root already names the View
     * passed to super; a bare root there means that parameter, not this field.
     */
    @NonNull
    public final MaxHeightLayout root;
    @NonNull
    public final RecyclerView recycler;
    @NonNull
    public final AppCompatTextView descText;
    @NonNull
    public final AppCompatTextView titleText;

    protected SensitiveBooksDialogBaseBinding(Object bindingComponent, View root, int localFieldCount
        , MaterialButton btnCancel
        , MaterialButton btnShare
        , LinearLayout contentRoot
        , LinearLayout buttonsLayout
        , MaxHeightLayout root1
        , RecyclerView recycler
        , AppCompatTextView descText
        , AppCompatTextView titleText
    ) {
        super(bindingComponent, root, localFieldCount);
        this.btnCancel = btnCancel;
        this.btnShare = btnShare;
        this.contentRoot = contentRoot;
        this.buttonsLayout = buttonsLayout;
        this.root = root1;
        this.recycler = recycler;
        this.descText = descText;
        this.titleText = titleText;
    }
}
