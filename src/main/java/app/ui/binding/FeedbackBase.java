/*
 * Base for the feedback form binding. It keeps ten views handed in by a subclass's constructor,
 * among them two edit fields, a close icon, several cards and a submit button. The
 * FeedbackViewModel slot is left for the subclass's setViewModel to fill. ViewDataBinding receives
 * the root and the observed field count unchanged.
 */
package app.ui.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.page.feedback.FeedbackViewModel;

/** Views and variable of layout/activity_feedback (the feedback form). */
public abstract class FeedbackBase extends ViewDataBinding {
    public final View blankAreaView;
    public final AppCompatImageView closeIv;
    public final MaterialCardView emailCardView;
    public final AppCompatEditText emailEdit;
    public final AppCompatTextView feedDescTv;
    public final MaterialCardView feedbackCardView;
    public final AppCompatTextView joinCommunityTv;
    public final MaterialCardView panelCardView;
    public final AppCompatEditText feedbackEdit;
    public final MaterialButton submitButton;

    /**
     * Filled in by a subclass's setViewModel; until then, getViewModel returns null.
     */
    protected FeedbackViewModel mViewModel;

    protected FeedbackBase(Object bindingComponent, View root, int localFieldCount, View blankAreaView,
            AppCompatImageView closeIv, MaterialCardView emailCardView, AppCompatEditText emailEdit,
            AppCompatTextView feedDescTv, MaterialCardView feedbackCardView, AppCompatTextView joinCommunityTv,
            MaterialCardView panelCardView, AppCompatEditText feedbackEdit, MaterialButton submitButton) {
        // localFieldCount is the number of observable fields the subclass tracks; ViewDataBinding
        // sizes its listener slots from it.
        super(bindingComponent, root, localFieldCount);
        this.blankAreaView = blankAreaView;
        this.closeIv = closeIv;
        this.emailCardView = emailCardView;
        this.emailEdit = emailEdit;
        this.feedDescTv = feedDescTv;
        this.feedbackCardView = feedbackCardView;
        this.joinCommunityTv = joinCommunityTv;
        this.panelCardView = panelCardView;
        this.feedbackEdit = feedbackEdit;
        this.submitButton = submitButton;
    }

    public abstract void setViewModel(FeedbackViewModel viewModel);

    public FeedbackViewModel getViewModel() {
        return mViewModel;
    }
}
