/*
 * Exposes the views of a book detail screen as final fields: a bookshelf widget, two recycler
 * lists, an info layout and a button layout, two images, a title, a card, an action button and the
 * scroll container. It also holds a protected view model slot. A subclass supplies every view
 * through the protected constructor, and ViewDataBinding drives any rebinding.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class BookDetailBinding extends ViewDataBinding {
    @NonNull
    public final com.solviria.app.page.book.detail.openlibrary.widget.AddingToBookshelfView bookshelfView;
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView recyclerA;
    @NonNull
    public final android.widget.LinearLayout infoLayout;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView imageA;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView imageB;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView titleView;
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView recyclerB;
    @NonNull
    public final com.google.android.material.card.MaterialCardView cardView;
    @NonNull
    public final android.widget.LinearLayout buttonLayout;
    @NonNull
    public final com.google.android.material.button.MaterialButton actionButton;
    @NonNull
    public final androidx.core.widget.NestedScrollView scrollView;

    /**
     * Starts null; this class declares no setter, so assigning it and binding it to the views is
     * left to subclasses.
     */
    protected com.solviria.app.page.book.detail.openlibrary.BookDetailViewModel viewModel;

    /**
     * Parameter order fixes which view lands in which field, so a subclass mapping binding slots
     * must keep this order; recyclerA and recyclerB share a type, as do imageA and imageB, so a
     * swap would still compile. _localFieldCount tells ViewDataBinding how many observable fields
     * it will track.
     */
    protected BookDetailBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.solviria.app.page.book.detail.openlibrary.widget.AddingToBookshelfView bookshelfView
        , androidx.recyclerview.widget.RecyclerView recyclerA
        , android.widget.LinearLayout infoLayout
        , androidx.appcompat.widget.AppCompatImageView imageA
        , androidx.appcompat.widget.AppCompatImageView imageB
        , androidx.appcompat.widget.AppCompatTextView titleView
        , androidx.recyclerview.widget.RecyclerView recyclerB
        , com.google.android.material.card.MaterialCardView cardView
        , android.widget.LinearLayout buttonLayout
        , com.google.android.material.button.MaterialButton actionButton
        , androidx.core.widget.NestedScrollView scrollView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bookshelfView = bookshelfView;
        this.recyclerA = recyclerA;
        this.infoLayout = infoLayout;
        this.imageA = imageA;
        this.imageB = imageB;
        this.titleView = titleView;
        this.recyclerB = recyclerB;
        this.cardView = cardView;
        this.buttonLayout = buttonLayout;
        this.actionButton = actionButton;
        this.scrollView = scrollView;
    }
}
