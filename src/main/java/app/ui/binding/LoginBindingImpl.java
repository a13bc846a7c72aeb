/*
 * Connects a login screen's email field, clearEditLayout frame and continue button to a
 * LoginViewModel. Setting the view model marks bit 2 and requests a rebind. executeBindings then
 * subscribes to the model's form-state StateFlow as observed field 0, reads the current
 * LoginFormState and applies its validity, loading flag and error text to the views. Each later
 * emission arrives through onFieldChange, sets bit 1 and triggers another pass. Bit 4, set by
 * invalidateAll, is the only one that also installs the text watcher, whose handler method here is
 * onEmailTextChanged.
 */
package app.ui.binding;

import android.text.Editable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewDataBindingKtx;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.R;
import com.solviria.app.page.login.LoginViewModel;

import app.ui.bindingadapter.BindingAdapters;
import callback.EditTextListeners;
import kotlinx.coroutines.flow.StateFlow;
import loginform.LoginFormState;
import app.ui.text.TextBindingAdapters;
import dialog.TextValue;

public class LoginBindingImpl extends LoginBinding implements EditTextListeners.AgreementClickHandler {

    @Nullable
    private static final IncludedLayouts sIncludes = null;

    /**
     * Views found by id take slots 4 to 10. The tagged email field, clearEditLayout and continue
     * button take slots 1 to 3, and the root takes slot 0.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.iv_logo, 4);
        sViewsWithIds.put(R.id.googleLoginBtn, 5);
        sViewsWithIds.put(R.id.wechatLoginBtn, 6);
        sViewsWithIds.put(R.id.user_agreement_container, 7);
        sViewsWithIds.put(R.id.user_agreement, 8);
        sViewsWithIds.put(R.id.cb_user_agreement, 9);
        sViewsWithIds.put(R.id.cn_user_agreement, 10);
    }

    @NonNull
    private final LinearLayout rootLayout;

    /**
     * Built in the constructor with callback id 1 and this binding as its handler; it is the
     * object handed to the email field's text watcher adapter.
     */
    @NonNull
    private final TextBindingAdapters.TextListenerHolder agreementClickListener;

    /**
     * Bit 1 means the form-state flow emitted, bit 2 that the view model was set, and bit 4 a full
     * invalidation. executeBindings may also add 8 or 16 to its local copy, depending on form
     * validity.
     */
    private long mDirtyFlags = -1L;

    public LoginBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }

    private LoginBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings) {
        // The 1 is the number of observed local fields, matching the flow registered as field 0;
        // views are taken from their slots in the superclass's parameter order.
        super(bindingComponent, root, 1, (AppCompatCheckBox) bindings[9], (FrameLayout) bindings[2], (AppCompatTextView) bindings[10], (MaterialButton) bindings[3], (AppCompatEditText) bindings[1], (MaterialButton) bindings[5], (AppCompatImageView) bindings[4], (AppCompatTextView) bindings[8], (FrameLayout) bindings[7], (MaterialButton) bindings[6]);
        // Clears the tags mapBindings used to find these three views.
        this.clearEditLayout.setTag(null);
        this.continueBtn.setTag(null);
        this.emailAddressEt.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Created before invalidateAll, so the first binding pass has a listener to install.
        this.agreementClickListener = new EditTextListeners(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets only bit 4, which both masks in executeBindings (7 and 4) cover, so the next
            // pass re-reads the form state and installs the watcher.
            this.mDirtyFlags = 4;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
        // Local field 0 is the form-state flow; any other id reports no change, so no rebind
        // follows.
        switch (localFieldId) {
            case 0:
                return onUiStateChanged((StateFlow<LoginFormState>) object, fieldId);
            default:
                return false;
        }
    }

    private boolean onUiStateChanged(StateFlow<LoginFormState> uiState, int fieldId) {
        // Only a change reported with fieldId 0 marks bit 1; other property ids return false.
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        return true;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Variable id 1 is the view model; other ids return false so the caller knows this binding
        // does not hold them.
        if (1 != variableId) {
            variableSet = false;
        } else {
            setViewModel((LoginViewModel) variable);
        }
        return variableSet;
    }

    @Override
    public final void onEmailTextChanged(int sourceId, Editable callbackArg_0) {
        // With no view model set, the edit is dropped; sourceId is not consulted.
        LoginViewModel viewModel = this.viewModel;
        if (viewModel != null) {
            viewModel.onEmailTextChanged(callbackArg_0);
        }
    }

    public void setViewModel(@Nullable LoginViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        // Notifies observers of property 1, the same id setVariable accepts, before scheduling the
        // rebind.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Flags are copied and cleared under the lock, so changes that arrive while views are
            // updated set fresh bits for the next pass.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        LoginViewModel viewModel2 = this.viewModel;
        long changedFlags = dirtyFlags & 7L;
        boolean loading = false;
        CharSequence errorMessage;
        int loginButtonBg;
        boolean loginButtonEnabled;
        if (changedFlags != 0L) {
            StateFlow<LoginFormState> formStateFlow;
            if (viewModel2 != null) {
                formStateFlow = viewModel2.getFormStateFlow();
            } else {
                formStateFlow = null;
            }
            // Moves the field-0 subscription to the current flow, or drops it when the view model
            // or its flow is null, so later emissions mark bit 1 only for the model now set.
            ViewDataBindingKtx.updateStateFlowRegistration(this, 0, formStateFlow);
            LoginFormState formState;
            if (formStateFlow != null) {
                formState = formStateFlow.getValue();
            } else {
                formState = null;
            }
            boolean formValid;
            TextValue errorValue;
            // Without a form state, formValid stays false, loading false and the error null, so
            // the button is disabled with the disabled colour and setVisible receives false.
            if (formState != null) {
                errorValue = formState.getErrorMessage();
                formValid = formState.isFormValid();
                loading = formState.isLoading();
            } else {
                formValid = false;
                errorValue = null;
            }
            if (changedFlags != 0L) {
                dirtyFlags |= formValid ? 16L : 8L;
            }
            errorMessage = errorValue != null ? errorValue.resolve(getRoot().getContext()) : null;
            // Example: formValid true picks the normal primary button colour, false the disabled
            // one; the resource is resolved through the button.
            loginButtonBg = ViewDataBinding.getColorFromResource(this.continueBtn,
                    formValid ? com.readify.app.cn.R.color.core_color_primary_btn_bg_normal
                    : com.readify.app.cn.R.color.core_color_primary_btn_bg_disabled);
            loginButtonEnabled = formValid;
        } else {
            loginButtonEnabled = false;
            loginButtonBg = 0;
            errorMessage = null;
        }
        // Same mask as changedFlags, since bits 8 and 16 lie outside it, so views are written
        // exactly when the branch above computed values.
        if ((7L & dirtyFlags) != 0L) {
            BindingAdapters.setVisible(this.clearEditLayout, loading);
            this.continueBtn.setEnabled(loginButtonEnabled);
            BindingAdapters.setBackgroundColor(this.continueBtn, loginButtonBg);
            TextBindingAdapters.setText(this.emailAddressEt, errorMessage);
        }
        // Only full invalidation installs the watcher; e.g. flags 2 from setViewModel alone skip
        // this, as the listener object never changes.
        if ((dirtyFlags & 4L) != 0L) {
            TextBindingAdapters.setTextWatcher(this.emailAddressEt, null, null, this.agreementClickListener, null);
        }
    }
}
