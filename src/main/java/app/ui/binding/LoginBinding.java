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

/**
 * View references for the login screen.
 */
public abstract class LoginBinding extends ViewDataBinding {
    public final AppCompatCheckBox rememberCheckBox;
    public final FrameLayout emailLayout;
    public final AppCompatTextView forgotPasswordText;
    public final MaterialButton loginButton;
    public final AppCompatEditText passwordInput;
    public final MaterialButton registerButton;
    public final AppCompatImageView togglePasswordIcon;
    public final AppCompatTextView titleText;
    public final FrameLayout submitLayout;
    public final MaterialButton backButton;
    /**
     * The constructor does not set this field, so it stays null until it is assigned.
     */
    protected LoginViewModel viewModel;

    /**
     * Ten views are passed by position. Several share a type (three buttons, two frames, two text
     * views), so a mixed-up call site still compiles and binds the wrong view.
     */
    protected LoginBinding(Object bindingComponent, View root, int localFieldCount,
                           AppCompatCheckBox rememberCheckBox,
                           FrameLayout emailLayout,
                           AppCompatTextView forgotPasswordText,
                           MaterialButton loginButton,
                           AppCompatEditText passwordInput,
                           MaterialButton registerButton,
                           AppCompatImageView togglePasswordIcon,
                           AppCompatTextView titleText,
                           FrameLayout submitLayout,
                           MaterialButton backButton) {
        super(bindingComponent, root, localFieldCount);
        this.rememberCheckBox = rememberCheckBox;
        this.emailLayout = emailLayout;
        this.forgotPasswordText = forgotPasswordText;
        this.loginButton = loginButton;
        this.passwordInput = passwordInput;
        this.registerButton = registerButton;
        this.togglePasswordIcon = togglePasswordIcon;
        this.titleText = titleText;
        this.submitLayout = submitLayout;
        this.backButton = backButton;
    }
}
