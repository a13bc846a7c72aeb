/*
 * Holds typed references to the views of the AI conversation sheet and one nullable
 * ConversationUiState variable. The static bind overloads turn an already inflated root into this
 * type through ViewDataBinding.bind. The one-argument form passes DataBindingUtil's default
 * component. A concrete subclass supplies setViewModel and passes the views in the fixed order of
 * the protected constructor. Callers then read the public final fields and getViewModel.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;
import com.solviria.app.core.uicommon.keyboard.KeyboardAwareLinearLayout;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.AlphaShimmerTextView;

import eightbitlab.com.blurview.BlurView;
import conversation.ConversationUiState;

public abstract class AiConversationBaseBinding extends ViewDataBinding {

    @NonNull
    public static AiConversationBaseBinding bind(@NonNull View root) {
        // Delegates to the two-argument overload, using the component currently set as
        // DataBindingUtil's default.
        return bind(root, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static AiConversationBaseBinding bind(@NonNull View root, @Nullable Object bindingComponent) {
        // The cast to this type throws ClassCastException if the binding returned for this root
        // belongs to another class.
        return (AiConversationBaseBinding) ViewDataBinding.bind(bindingComponent, root, R.layout.layout_dialog_ai_conversation);
    }

    // Variables
    @Nullable
    protected ConversationUiState viewModel;

    // fields
    @NonNull
    public final BlurView blurView;
    /**
     * Each view field is final and non-null, and the constructor copies it from the argument in
     * the matching position.
     */
    @NonNull
    public final FrameLayout contentFrame;
    @NonNull
    public final RecyclerView conversationRecyclerView;
    @NonNull
    public final LinearLayout footerLayout;
    @NonNull
    public final FrameLayout overlayFrame;
    @NonNull
    public final FrameLayout sheetFrame;
    @NonNull
    public final AppCompatEditText etSendMsg;
    @NonNull
    public final DragToDismissLayout dragLayout;
    @NonNull
    public final LinearLayout buttonsLayout;
    @NonNull
    public final AppCompatImageView closeIcon;
    @NonNull
    public final AppCompatImageView ivSend;
    @NonNull
    public final AppCompatImageView micIcon;
    @NonNull
    public final KeyboardAwareLinearLayout keyboardAwareLayout;
    @NonNull
    public final LinearLayout inputLayout;
    @NonNull
    public final AppCompatTextView tipsText;
    @NonNull
    public final MaterialCardView ragLayout;
    @NonNull
    public final LinearLayout contentLayout;
    @NonNull
    public final AlphaShimmerTextView shimmerText;
    @NonNull
    public final FrameLayout emptyView;
    @NonNull
    public final LinearLayout inputBarLayout;
    @NonNull
    public final AppCompatImageView ivStop;
    @NonNull
    public final FrameLayout draggableDownArrowLayout;

    /**
     * Twenty-two views, several of the same type: five LinearLayouts, five FrameLayouts and four
     * image views. Arguments must follow this exact order, since swaps between same-typed views
     * compile silently.
     */
    protected AiConversationBaseBinding(Object bindingComponent, View root, int localFieldCount
        , BlurView blurView
        , FrameLayout contentFrame
        , RecyclerView conversationRecyclerView
        , LinearLayout footerLayout
        , FrameLayout overlayFrame
        , FrameLayout sheetFrame
        , AppCompatEditText etSendMsg
        , DragToDismissLayout dragLayout
        , LinearLayout buttonsLayout
        , AppCompatImageView closeIcon
        , AppCompatImageView ivSend
        , AppCompatImageView micIcon
        , KeyboardAwareLinearLayout keyboardAwareLayout
        , LinearLayout inputLayout
        , AppCompatTextView tipsText
        , MaterialCardView ragLayout
        , LinearLayout contentLayout
        , AlphaShimmerTextView shimmerText
        , FrameLayout emptyView
        , LinearLayout inputBarLayout
        , AppCompatImageView ivStop
        , FrameLayout draggableDownArrowLayout
    ) {
        // localFieldCount goes to ViewDataBinding unchanged, and no observable field is tracked at
        // this level.
        super(bindingComponent, root, localFieldCount);
        this.blurView = blurView;
        this.contentFrame = contentFrame;
        this.conversationRecyclerView = conversationRecyclerView;
        this.footerLayout = footerLayout;
        this.overlayFrame = overlayFrame;
        this.sheetFrame = sheetFrame;
        this.etSendMsg = etSendMsg;
        this.dragLayout = dragLayout;
        this.buttonsLayout = buttonsLayout;
        this.closeIcon = closeIcon;
        this.ivSend = ivSend;
        this.micIcon = micIcon;
        this.keyboardAwareLayout = keyboardAwareLayout;
        this.inputLayout = inputLayout;
        this.tipsText = tipsText;
        this.ragLayout = ragLayout;
        this.contentLayout = contentLayout;
        this.shimmerText = shimmerText;
        this.emptyView = emptyView;
        this.inputBarLayout = inputBarLayout;
        this.ivStop = ivStop;
        this.draggableDownArrowLayout = draggableDownArrowLayout;
    }

    /**
     * Abstract, so the concrete binding decides how a new value is stored and rebound.
     * getViewModel only reads the protected viewModel field, so it reflects whatever that
     * implementation writes there.
     */
    public abstract void setViewModel(@Nullable ConversationUiState viewModel);

    @Nullable
    public ConversationUiState getViewModel() {
        // Null until something writes viewModel.
        return viewModel;
    }

}
