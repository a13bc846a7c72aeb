/*
 * Holds the views of a dialog wrapped in a DragToDismissLayout. These are a dim background, a
 * close button and icon, a scroll container, four lettered container and content layout pairs,
 * three lists and header, subtitle, price, note and action texts. The concrete subclass fills
 * every field once in its constructor. Nothing here binds data or reacts to changes, so behaviour
 * comes from code that reads these fields. Only rvHorizontal has the
 * NoInterceptHorizontalRecyclerView type; the other two lists are plain RecyclerViews.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;
import com.solviria.app.core.uicommon.widget.NoInterceptHorizontalRecyclerView;

public abstract class VipDialogBinding extends ViewDataBinding {

    public final View bottomSpacer;

    public final MaterialButton btnClose;

    /**
     * dimView is the first View argument and bottomSpacer the last; both are plain View types, so
     * swapping them still compiles.
     */
    public final View dimView;

    public final ConstraintLayout clContentA;

    public final ConstraintLayout clContentB;

    public final ConstraintLayout clContentC;

    public final ConstraintLayout clContentD;

    public final DragToDismissLayout dragLayout;

    public final FrameLayout flContainerA;

    public final FrameLayout flContainerB;

    public final FrameLayout flContainerC;

    public final FrameLayout flContainerD;

    public final AppCompatImageView ivClose;

    public final NestedScrollView scrollContent;

    public final RecyclerView rvBottom;

    public final NoInterceptHorizontalRecyclerView rvHorizontal;

    public final RecyclerView rvTop;

    public final AppCompatTextView tvAction;

    public final AppCompatTextView tvHeader;

    public final AppCompatTextView tvNote;

    public final AppCompatTextView tvPrice;

    public final AppCompatTextView tvSubtitle;

    /**
     * Parameter order interleaves the lettered layouts: container A, content A, containers B and
     * C, content B, container D, then contents C and D. The scroll view, the top, horizontal and
     * bottom lists and the five texts follow, and bottomSpacer comes last. A subclass that passed
     * views by letter in field order would wire the wrong layouts.
     */
    protected VipDialogBinding(Object obj, View view, int i, View view2, MaterialButton materialButton, DragToDismissLayout dragToDismissLayout, AppCompatImageView appCompatImageView, FrameLayout frameLayout, ConstraintLayout constraintLayout, FrameLayout frameLayout2, FrameLayout frameLayout3, ConstraintLayout constraintLayout2, FrameLayout frameLayout4, ConstraintLayout constraintLayout3, ConstraintLayout constraintLayout4, NestedScrollView nestedScrollView, RecyclerView recyclerView, NoInterceptHorizontalRecyclerView noInterceptHorizontalRecyclerView, RecyclerView recyclerView2, AppCompatTextView appCompatTextView, AppCompatTextView appCompatTextView2, AppCompatTextView appCompatTextView3, AppCompatTextView appCompatTextView4, AppCompatTextView appCompatTextView5, View view3) {
        super(obj, view, i);
        this.dimView = view2;
        this.btnClose = materialButton;
        this.dragLayout = dragToDismissLayout;
        this.ivClose = appCompatImageView;
        this.flContainerA = frameLayout;
        this.clContentA = constraintLayout;
        this.flContainerB = frameLayout2;
        this.flContainerC = frameLayout3;
        this.clContentB = constraintLayout2;
        this.flContainerD = frameLayout4;
        this.clContentC = constraintLayout3;
        this.clContentD = constraintLayout4;
        this.scrollContent = nestedScrollView;
        this.rvTop = recyclerView;
        this.rvHorizontal = noInterceptHorizontalRecyclerView;
        this.rvBottom = recyclerView2;
        this.tvHeader = appCompatTextView;
        this.tvSubtitle = appCompatTextView2;
        this.tvPrice = appCompatTextView3;
        this.tvNote = appCompatTextView4;
        this.tvAction = appCompatTextView5;
        this.bottomSpacer = view3;
    }
}
