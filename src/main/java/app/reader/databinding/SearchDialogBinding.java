/*
 * Holds thirteen views as final fields, filled once by a subclass through the protected
 * constructor. Every view must be supplied at construction, and no field can be replaced later.
 * The class adds no behavior beyond storing them.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;
import com.solviria.app.core.uicommon.edittext.ActionEditText;

/** Views of the in-book search dialog: the query field, the results, and the search history. */
public abstract class SearchDialogBinding extends ViewDataBinding {

    @NonNull
    public final AppCompatTextView titleText;
    @NonNull
    public final AppCompatImageView searchBookClean;
    @NonNull
    public final MaterialCardView searchBooksCardView;
    /**
     * Declared as ActionEditText, so callers reach that widget's own methods through this field
     * without a cast.
     */
    @NonNull
    public final ActionEditText searchInput;
    @NonNull
    public final TextView searchCancel;
    @NonNull
    public final FrameLayout searchCancelSlide;
    @NonNull
    public final DragToDismissLayout dragLayout;
    @NonNull
    public final ConstraintLayout contentLayout;
    @NonNull
    public final AppCompatImageView searchHistoryClean;
    /**
     * historyList and resultList share the RecyclerView type, so passing them in swapped order
     * compiles but binds each field to the other list.
     */
    @NonNull
    public final RecyclerView historyList;
    @NonNull
    public final AppCompatTextView searchHistoryTitle;
    @NonNull
    public final RecyclerView resultList;
    @NonNull
    public final ShapeableImageView slideCloseIv;

    /**
     * bindingComponent may be null, as its annotation allows. ViewDataBinding's constructor runs
     * first, then each view is stored exactly as given.
     */
    protected SearchDialogBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount
            , AppCompatTextView titleText, AppCompatImageView searchBookClean, MaterialCardView searchBooksCardView
            , ActionEditText searchInput, TextView searchCancel, FrameLayout searchCancelSlide
            , DragToDismissLayout dragLayout, ConstraintLayout contentLayout, AppCompatImageView searchHistoryClean
            , RecyclerView historyList, AppCompatTextView searchHistoryTitle, RecyclerView resultList
            , ShapeableImageView slideCloseIv) {
        super(bindingComponent, root, localFieldCount);
        this.titleText = titleText;
        this.searchBookClean = searchBookClean;
        this.searchBooksCardView = searchBooksCardView;
        this.searchInput = searchInput;
        this.searchCancel = searchCancel;
        this.searchCancelSlide = searchCancelSlide;
        this.dragLayout = dragLayout;
        this.contentLayout = contentLayout;
        this.searchHistoryClean = searchHistoryClean;
        this.historyList = historyList;
        this.searchHistoryTitle = searchHistoryTitle;
        this.resultList = resultList;
        this.slideCloseIv = slideCloseIv;
    }
}
