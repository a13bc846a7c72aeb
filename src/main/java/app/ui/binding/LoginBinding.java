/*
 * Holds the login screen's views: an email field with a clear-input container, a continue button,
 * two sign-in buttons, a logo, and the user-agreement checkbox, texts and container. The
 * constructor forwards the component, root and field count to ViewDataBinding and stores each view
 * in a final field. The view model is left for a subclass to assign.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.page.login.LoginViewModel;

public abstract class LoginBinding extends ViewDataBinding {
    public final AppCompatCheckBox cbUserAgreement;
    public final FrameLayout clearEditLayout;
    public final AppCompatTextView cnUserAgreement;
    public final MaterialButton continueBtn;
    public final AppCompatEditText emailAddressEt;
    public final MaterialButton googleLoginBtn;
    public final AppCompatImageView ivLogo;
    public final AppCompatTextView userAgreement;
    public final FrameLayout userAgreementContainer;
    public final MaterialButton wechatLoginBtn;
    /**
     * Not set by the constructor, so it stays null until a subclass assigns it. Any binding that
     * reads it must handle that case.
     */
    protected LoginViewModel viewModel;

    /**
     * Views are positional. The three MaterialButtons, two AppCompatTextViews and two FrameLayouts
     * share types, so swapping two of them compiles but wires the wrong view into a field.
     */
    protected LoginBinding(Object bindingComponent, View root, int localFieldCount,
                           AppCompatCheckBox cbUserAgreement,
                           FrameLayout clearEditLayout,
                           AppCompatTextView cnUserAgreement,
                           MaterialButton continueBtn,
                           AppCompatEditText emailAddressEt,
                           MaterialButton googleLoginBtn,
                           AppCompatImageView ivLogo,
                           AppCompatTextView userAgreement,
                           FrameLayout userAgreementContainer,
                           MaterialButton wechatLoginBtn) {
        super(bindingComponent, root, localFieldCount);
        this.cbUserAgreement = cbUserAgreement;
        this.clearEditLayout = clearEditLayout;
        this.cnUserAgreement = cnUserAgreement;
        this.continueBtn = continueBtn;
        this.emailAddressEt = emailAddressEt;
        this.googleLoginBtn = googleLoginBtn;
        this.ivLogo = ivLogo;
        this.userAgreement = userAgreement;
        this.userAgreementContainer = userAgreementContainer;
        this.wechatLoginBtn = wechatLoginBtn;
    }
}
