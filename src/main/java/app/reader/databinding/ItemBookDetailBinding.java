/*
 * Holds typed references to the views of a book detail item, from title, subtitle and description
 * text to an avatar, icon, divider, action button, container and a nested RecyclerView. A concrete
 * subclass passes the mapped views to the protected constructor, which stores each one in its
 * final field. Nothing here inflates a layout, binds data or reacts to changes.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

public abstract class ItemBookDetailBinding extends ViewDataBinding {
    @NonNull
    public final AppCompatTextView tvTitle;
    @NonNull
    public final Button btnAction;
    @NonNull
    public final AppCompatTextView tvSubtitle;
    @NonNull
    public final AppCompatTextView tvDescription;
    @NonNull
    public final LinearLayout llContainer;
    @NonNull
    public final View viewDivider;
    @NonNull
    public final ShapeableImageView ivAvatar;
    @NonNull
    public final AppCompatImageView ivIcon;
    @NonNull
    public final RecyclerView rvList;

    /**
     * The constructor is the only place the public final fields are set. The argument order in a
     * subclass must match this parameter list; in particular, the three AppCompatTextView
     * parameters are told apart only by position.
     */
    protected ItemBookDetailBinding(Object _bindingComponent, View _root, int _localFieldCount
        , AppCompatTextView tvTitle, Button btnAction, AppCompatTextView tvSubtitle, AppCompatTextView tvDescription, LinearLayout llContainer, View viewDivider, ShapeableImageView ivAvatar, AppCompatImageView ivIcon, RecyclerView rvList) {
        super(_bindingComponent, _root, _localFieldCount);
        this.tvTitle = tvTitle;
        this.btnAction = btnAction;
        this.tvSubtitle = tvSubtitle;
        this.tvDescription = tvDescription;
        this.llContainer = llContainer;
        this.viewDivider = viewDivider;
        this.ivAvatar = ivAvatar;
        this.ivIcon = ivIcon;
        this.rvList = rvList;
    }
}
