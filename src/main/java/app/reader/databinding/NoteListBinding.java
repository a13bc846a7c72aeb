/*
 * Holds the views of the note list page as final fields for a subclass to fill: a header, a search
 * field with its clear icon, two tabs that each have text, a count and an indicator, the list with
 * its empty view, and a bottom action card. The constructor takes all 22 views already found and
 * stores each one after handing the component, root and local field count to ViewDataBinding. No
 * binding logic lives here, so a concrete subclass must implement invalidateAll, executeBindings
 * and the other abstract members.
 */
package app.reader.databinding;

import android.view.View;

import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.card.MaterialCardView;

import androidx.databinding.ViewDataBinding;

/** Views of the note list page: header, search, note/underline tabs, list and the selection action bar. */
public abstract class NoteListBinding extends ViewDataBinding {

    public final AppCompatTextView titleTv;
    public final AppCompatImageView backIv;
    public final AppCompatTextView cancelTv;
    public final AppCompatImageView topMoreIv;
    public final AppCompatEditText searchEt;
    public final AppCompatImageView searchClean;
    public final LinearLayout noteTabLayout;
    public final AppCompatTextView noteTabText;
    public final AppCompatTextView noteCountText;
    /**
     * Typed as a plain View, so any view type at this place in the layout fits the field.
     */
    public final View noteTabIndicator;
    public final LinearLayout underlineTabLayout;
    public final AppCompatTextView underlineTabText;
    public final AppCompatTextView underlineCountText;
    /**
     * Also a plain View, like noteTabIndicator, so the two indicators are interchangeable in type.
     */
    public final View underlineTabIndicator;
    public final LinearLayout emptyView;
    public final RecyclerView noteRecyclerView;
    public final MaterialCardView bottomActionCardView;
    public final LinearLayout selectAllLayout;
    public final AppCompatImageView selectAllIcon;
    public final AppCompatTextView selectAllText;
    public final LinearLayout exportLayout;
    public final LinearLayout deleteLayout;

    /**
     * Twenty-two views arrive in a fixed order, and many share a type: seven AppCompatTextViews,
     * six LinearLayouts, four AppCompatImageViews and two Views. A subclass that passes two of the
     * same type in the wrong order, such as noteCountText and underlineCountText, compiles and
     * runs but swaps them.
     */
    protected NoteListBinding(Object bindingComponent, View root, int localFieldCount
            , AppCompatTextView titleTv
            , AppCompatImageView backIv
            , AppCompatTextView cancelTv
            , AppCompatImageView topMoreIv
            , AppCompatEditText searchEt
            , AppCompatImageView searchClean
            , LinearLayout noteTabLayout
            , AppCompatTextView noteTabText
            , AppCompatTextView noteCountText
            , View noteTabIndicator
            , LinearLayout underlineTabLayout
            , AppCompatTextView underlineTabText
            , AppCompatTextView underlineCountText
            , View underlineTabIndicator
            , LinearLayout emptyView
            , RecyclerView noteRecyclerView
            , MaterialCardView bottomActionCardView
            , LinearLayout selectAllLayout
            , AppCompatImageView selectAllIcon
            , AppCompatTextView selectAllText
            , LinearLayout exportLayout
            , LinearLayout deleteLayout) {
        // Runs before any field is stored, as Java requires; localFieldCount sets how many
        // observable fields ViewDataBinding makes room for.
        super(bindingComponent, root, localFieldCount);
        this.titleTv = titleTv;
        this.backIv = backIv;
        this.cancelTv = cancelTv;
        this.topMoreIv = topMoreIv;
        this.searchEt = searchEt;
        this.searchClean = searchClean;
        this.noteTabLayout = noteTabLayout;
        this.noteTabText = noteTabText;
        this.noteCountText = noteCountText;
        this.noteTabIndicator = noteTabIndicator;
        this.underlineTabLayout = underlineTabLayout;
        this.underlineTabText = underlineTabText;
        this.underlineCountText = underlineCountText;
        this.underlineTabIndicator = underlineTabIndicator;
        this.emptyView = emptyView;
        this.noteRecyclerView = noteRecyclerView;
        this.bottomActionCardView = bottomActionCardView;
        this.selectAllLayout = selectAllLayout;
        this.selectAllIcon = selectAllIcon;
        this.selectAllText = selectAllText;
        this.exportLayout = exportLayout;
        this.deleteLayout = deleteLayout;
    }
}
