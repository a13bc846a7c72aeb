package app.ui.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** The binding that the mapper builds for layout/item_home_guest_onboarding_source; its views and variables are ItemReasonBinding's. */
public class ItemHomeGuestOnboardingSourceBinding extends ItemReasonBinding {
    public ItemHomeGuestOnboardingSourceBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
