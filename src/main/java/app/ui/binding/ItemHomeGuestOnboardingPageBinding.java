package app.ui.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** The binding that the mapper builds for layout/item_home_guest_onboarding_page; its views and variables are ItemOnboardingBannerBinding's. */
public class ItemHomeGuestOnboardingPageBinding extends ItemOnboardingBannerBinding {
    public ItemHomeGuestOnboardingPageBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
