/*
 * Exposes a list screen's views as final fields so code using the layout reaches each one
 * directly. These are a header and a body layout, a RecyclerView, a Lottie loading animation, a
 * progress bar, an empty-state layout with a retry button, a content layout and title, subtitle,
 * action and footer texts.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;

public abstract class LottieListBinding extends ViewDataBinding {

    public final MaterialButton btnRetry;

    public final ConstraintLayout clBody;

    public final ConstraintLayout clHeader;

    public final LottieAnimationView lottieLoading;

    public final LinearLayout layoutContent;

    public final LinearLayout layoutEmpty;

    public final ContentLoadingProgressBar progressBar;

    public final RecyclerView rvList;

    public final AppCompatTextView tvAction;

    public final AppCompatTextView tvFooter;

    public final AppCompatTextView tvSubtitle;

    public final AppCompatTextView tvTitle;

    /**
     * A subclass must pass views in this parameter order, which is not the field order: the
     * animation first, then the retry button, empty layout, header, body, progress bar, content
     * layout and list, and last the title, subtitle, action and footer texts.
     */
    protected LottieListBinding(Object obj, View view, int i, LottieAnimationView lottieAnimationView, MaterialButton materialButton, LinearLayout linearLayout, ConstraintLayout constraintLayout, ConstraintLayout constraintLayout2, ContentLoadingProgressBar contentLoadingProgressBar, LinearLayout linearLayout2, RecyclerView recyclerView, AppCompatTextView appCompatTextView, AppCompatTextView appCompatTextView2, AppCompatTextView appCompatTextView3, AppCompatTextView appCompatTextView4) {
        super(obj, view, i);
        this.lottieLoading = lottieAnimationView;
        this.btnRetry = materialButton;
        this.layoutEmpty = linearLayout;
        this.clHeader = constraintLayout;
        this.clBody = constraintLayout2;
        this.progressBar = contentLoadingProgressBar;
        this.layoutContent = linearLayout2;
        this.rvList = recyclerView;
        this.tvTitle = appCompatTextView;
        this.tvSubtitle = appCompatTextView2;
        this.tvAction = appCompatTextView3;
        this.tvFooter = appCompatTextView4;
    }
}
