/*
 * Exposes the catalogue and bookmark dialog's seventeen views as public fields, and tracks only
 * whether a first binding pass is still pending. The public constructor lets mapBindings gather
 * the views by id into an 18-slot array, and the private one casts each slot into its field. It
 * then tags the root and calls invalidateAll, which sets a dirty bit and schedules a rebind.
 * executeBindings only clears that bit, because no view reads a variable or expression, and
 * setVariable rejects every id.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.solviria.app.core.R;

/** Views of the catalogue and bookmark dialog: the two tabs, the catalogue list with its fast-scroll bar, and the bookmark list. */
public class CatalogueDialogBinding extends ViewDataBinding {

    /**
     * View id to array slot; the slots run from 1 to 17, and slot 0 is reserved for the root,
     * which is why mapBindings is asked for 18 entries.
     */
    @Nullable
    private static final SparseIntArray viewsWithIds;

    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.gestureRootView, 1);
        viewsWithIds.put(R.id.tvLinkTitle, 2);
        viewsWithIds.put(R.id.searchEntry, 3);
        viewsWithIds.put(R.id.searchBooksEt, 4);
        viewsWithIds.put(R.id.catalogueTabCardView, 5);
        viewsWithIds.put(R.id.catalogueTabCardViewText, 6);
        viewsWithIds.put(R.id.bookmarkTabCardView, 7);
        viewsWithIds.put(R.id.bookmarkTabText, 8);
        viewsWithIds.put(R.id.bookmarkCount, 9);
        viewsWithIds.put(R.id.emptyCatalogueView, 10);
        viewsWithIds.put(R.id.emptyText, 11);
        viewsWithIds.put(R.id.catalogueFastScrollTrackWrapper, 12);
        viewsWithIds.put(R.id.catalogueList, 13);
        viewsWithIds.put(R.id.catalogueFastScrollTrack, 14);
        viewsWithIds.put(R.id.catalogueFastScrollThumb, 15);
        viewsWithIds.put(R.id.emptyBookmarkView, 16);
        viewsWithIds.put(R.id.bookmarkList, 17);
    }

    @NonNull
    public final LinearLayout gestureRootView;
    @NonNull
    public final TextView tvLinkTitle;
    @NonNull
    public final FrameLayout searchEntry;
    @NonNull
    public final TextView searchBooksEt;
    @NonNull
    public final CardView catalogueTabCardView;
    @NonNull
    public final TextView catalogueTabCardViewText;
    @NonNull
    public final CardView bookmarkTabCardView;
    @NonNull
    public final TextView bookmarkTabText;
    @NonNull
    public final TextView bookmarkCount;
    @NonNull
    public final LinearLayout emptyCatalogueView;
    @NonNull
    public final TextView emptyText;
    @NonNull
    public final FrameLayout catalogueFastScrollTrackWrapper;
    @NonNull
    public final RecyclerView catalogueList;
    @NonNull
    public final FrameLayout catalogueFastScrollTrack;
    @NonNull
    public final View catalogueFastScrollThumb;
    @NonNull
    public final FrameLayout emptyBookmarkView;
    @NonNull
    public final RecyclerView bookmarkList;

    /**
     * Starts with every bit set (-1); the constructor's invalidateAll narrows it to 1, and
     * executeBindings clears it to 0.
     */
    private long mDirtyFlags = -1L;

    public CatalogueDialogBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 18 is the highest slot, 17, plus one; an id added to viewsWithIds at a higher slot needs
        // this count raised to match.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, null, viewsWithIds));
    }

    private CatalogueDialogBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings) {
        super(bindingComponent, root, 0);
        // Casts follow the slot numbers in viewsWithIds; if a layout view's class differs from its
        // field's type, construction fails with ClassCastException.
        this.gestureRootView = (LinearLayout) bindings[1];
        this.tvLinkTitle = (TextView) bindings[2];
        this.searchEntry = (FrameLayout) bindings[3];
        this.searchBooksEt = (TextView) bindings[4];
        this.catalogueTabCardView = (CardView) bindings[5];
        this.catalogueTabCardViewText = (TextView) bindings[6];
        this.bookmarkTabCardView = (CardView) bindings[7];
        this.bookmarkTabText = (TextView) bindings[8];
        this.bookmarkCount = (TextView) bindings[9];
        this.emptyCatalogueView = (LinearLayout) bindings[10];
        this.emptyText = (TextView) bindings[11];
        this.catalogueFastScrollTrackWrapper = (FrameLayout) bindings[12];
        this.catalogueList = (RecyclerView) bindings[13];
        this.catalogueFastScrollTrack = (FrameLayout) bindings[14];
        this.catalogueFastScrollThumb = (View) bindings[15];
        this.emptyBookmarkView = (FrameLayout) bindings[16];
        this.bookmarkList = (RecyclerView) bindings[17];
        // Registers this binding as the root's tag so DataBindingUtil.getBinding(root) returns it.
        setRootTag(root);
        // Marks the binding dirty so a first pass is scheduled; until it runs, hasPendingBindings
        // reports true.
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
        // The superclass was told of zero observable fields, so no field change can arrive here.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object object) {
        // Returns false for every id, because this layout declares no variables and callers must
        // learn that nothing was set.
        return false;
    }

    @Override
    public void invalidateAll() {
        // The lock keeps writes and reads of the flag consistent when these methods are called
        // from different threads.
        synchronized (this) {
            mDirtyFlags = 1;
        }
        // Schedules executePendingBindings for later instead of binding at once.
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        // Nothing is bound from expressions, so a pass only clears the dirty flag.
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from construction until the first executeBindings, and again after each
            // invalidateAll.
            return mDirtyFlags != 0;
        }
    }
}
