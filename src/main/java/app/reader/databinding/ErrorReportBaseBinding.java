/*
 * Holds the nine views of the read-aloud error report dialog as final, non-null fields. A subclass
 * finds the views and passes them to the protected constructor, which assigns each once. The class
 * itself maps no ids and has no bind or inflate method.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.core.uicommon.widget.MidThicknessTextView;

/** Views of the read-aloud error report dialog: the error options, an "other" entry with its text, cancel and submit. */
public abstract class ErrorReportBaseBinding extends ViewDataBinding {

    @NonNull
    public final MaterialButton cancelTv;
    @NonNull
    public final MaterialButton submitTv;
    @NonNull
    public final AppCompatEditText otherIssueEt;
    @NonNull
    public final AppCompatImageView closeIv;
    @NonNull
    public final AppCompatImageView otherCheckIv;
    @NonNull
    public final LinearLayout otherIssueLayout;
    @NonNull
    public final RecyclerView optionsRv;
    @NonNull
    public final TextView otherIssueTv;
    @NonNull
    public final MidThicknessTextView titleTv;

    /**
     * Parameter order is: cancel, submit, the edit text, the two icons, the other-issue row, the
     * list and the two labels. A subclass must pass views in exactly this order, because several
     * share a type and a swap would still compile.
     */
    protected ErrorReportBaseBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount
            , MaterialButton cancelTv, MaterialButton submitTv, AppCompatEditText otherIssueEt
            , AppCompatImageView closeIv, AppCompatImageView otherCheckIv, LinearLayout otherIssueLayout
            , RecyclerView optionsRv, TextView otherIssueTv, MidThicknessTextView titleTv) {
        // localFieldCount is passed unchanged to ViewDataBinding.
        super(bindingComponent, root, localFieldCount);
        this.cancelTv = cancelTv;
        this.submitTv = submitTv;
        this.otherIssueEt = otherIssueEt;
        this.closeIv = closeIv;
        this.otherCheckIv = otherCheckIv;
        this.otherIssueLayout = otherIssueLayout;
        this.optionsRv = optionsRv;
        this.otherIssueTv = otherIssueTv;
        this.titleTv = titleTv;
    }
}
