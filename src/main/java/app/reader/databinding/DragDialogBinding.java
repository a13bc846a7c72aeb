/*
 * Abstract binding base that holds five views of a drag-to-dismiss dialog: a root
 * ConstraintLayout, a content and a footer LinearLayout, a divider and the DragToDismissLayout. A
 * subclass supplies them through the constructor, and the fields never change afterwards.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;

public abstract class DragDialogBinding extends ViewDataBinding {

    public final DragToDismissLayout dragLayout;
    public final LinearLayout footerLayout;
    public final View dividerView;
    public final LinearLayout contentLayout;
    public final ConstraintLayout rootLayout;

    /**
     * Parameter order (root, content, divider, footer, drag layout) differs from field order. The
     * two LinearLayout parameters are not adjacent but share a type, so a subclass that swaps them
     * still compiles.
     */
    protected DragDialogBinding(Object bindingComponent, View root, int localFieldCount,
                                ConstraintLayout rootLayout,
                                LinearLayout contentLayout,
                                View dividerView,
                                LinearLayout footerLayout,
                                DragToDismissLayout dragLayout) {
        super(bindingComponent, root, localFieldCount);
        this.rootLayout = rootLayout;
        this.contentLayout = contentLayout;
        this.dividerView = dividerView;
        this.footerLayout = footerLayout;
        this.dragLayout = dragLayout;
    }
}
