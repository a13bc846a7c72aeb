/*
 * Holds a card with a RecyclerView in a LinearLayout and a root ConstraintLayout, plus a toolbar
 * kept as its own ToolbarBinding. The constructor forwards the component, root and field count to
 * ViewDataBinding and stores each reference. viewModel is left for a subclass.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.page.home.HomeViewModel;

public abstract class RecyclerCardBinding extends ViewDataBinding {
    
    public final RecyclerView recyclerView;
    public final LinearLayout contentLayout;
    public final MaterialCardView cardView;
    public final ConstraintLayout rootLayout;
    /**
     * A nested binding object, not a view, so the toolbar's views are reached through it.
     */
    public final ToolbarBinding toolbar;
    /**
     * Not set by the constructor, so it stays null until a subclass assigns it.
     */
    protected HomeViewModel viewModel;

    protected RecyclerCardBinding(Object bindingComponent, View root, int localFieldCount,
                                  RecyclerView recyclerView,
                                  LinearLayout contentLayout,
                                  MaterialCardView cardView,
                                  ConstraintLayout rootLayout,
                                  ToolbarBinding toolbar) {
        super(bindingComponent, root, localFieldCount);
        this.recyclerView = recyclerView;
        this.contentLayout = contentLayout;
        this.cardView = cardView;
        this.rootLayout = rootLayout;
        this.toolbar = toolbar;
    }

    /** The shelf's list and its container, as the shelf pages call them. */
    public RecyclerView getAllBooksRecyclerView() {
        return recyclerView;
    }

    public LinearLayout getBookLibraryListContainer() {
        return contentLayout;
    }
}
