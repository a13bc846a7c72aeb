/*
 * Holds the eight views of the export success page as final fields for a subclass to fill. The
 * abstract constructor takes the views already found and only stores them, after passing the
 * component, root and local field count to ViewDataBinding. It keeps no dirty state and has no
 * binding logic of its own, so a concrete subclass must implement invalidateAll, executeBindings
 * and the other abstract members.
 */
package app.reader.databinding;

import android.view.View;

import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import com.google.android.material.card.MaterialCardView;
import eightbitlab.com.blurview.BlurView;

import androidx.databinding.ViewDataBinding;

/** Views of the export success page: the file card, its cover and the save and share buttons. */
public abstract class NoteExportSuccessBinding extends ViewDataBinding {

    public final AppCompatImageView backIv;
    public final LinearLayout btnSaveFile;
    public final LinearLayout btnShare;
    public final AppCompatTextView titleText;
    public final AppCompatTextView messageText;
    public final BlurView dragLayout;
    public final MaterialCardView cardView;
    public final AppCompatImageView ivCover;

    /**
     * Views are taken in this parameter order, so a subclass must pass them the same way.
     * Same-typed pairs, such as titleText and messageText or backIv and ivCover, would be swapped
     * without any error if the order slipped.
     */
    protected NoteExportSuccessBinding(Object bindingComponent, View root, int localFieldCount
            , AppCompatImageView backIv
            , LinearLayout btnSaveFile
            , LinearLayout btnShare
            , AppCompatTextView titleText
            , AppCompatTextView messageText
            , BlurView dragLayout
            , MaterialCardView cardView
            , AppCompatImageView ivCover) {
        // localFieldCount is the number of observable fields a subclass tracks; ViewDataBinding
        // sizes its listener storage from it.
        super(bindingComponent, root, localFieldCount);
        this.backIv = backIv;
        this.btnSaveFile = btnSaveFile;
        this.btnShare = btnShare;
        this.titleText = titleText;
        this.messageText = messageText;
        this.dragLayout = dragLayout;
        this.cardView = cardView;
        this.ivCover = ivCover;
    }
}
