package app.ui.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** The binding that the mapper builds for layout/dialog_home_guest_onboarding; its views and variables are GuestOnboardingBinding's. */
public class DialogHomeGuestOnboardingBinding extends GuestOnboardingBinding {
    public DialogHomeGuestOnboardingBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
