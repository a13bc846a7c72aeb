/*
 * Shows the account page from the settings view model. executeBindings reads the state LiveData
 * and registers it as local field 0. It then writes the nickname and email texts and reinstalls
 * the four click listeners. setVariable and any change to that LiveData only set dirty and request
 * a rebind, and each pass redoes everything. The nickname tap is the one listener that depends on
 * the state as well as on the view model.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.readify.app.cn.R;
import com.solviria.app.page.setting.SettingsViewModel;

import state.SettingsState;

/**
 * Binding of layout/activity_settings, the account page: the avatar, the nickname (local field 0,
 * the settings state; editable when the state allows), the email row, sign-out and deletion.
 */
public class ActivitySettingsBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.nicknameText, 1);
        sViewsWithIds.put(R.id.avatarSiv, 2);
        sViewsWithIds.put(R.id.settingsEmailTv, 3);
        sViewsWithIds.put(R.id.logoutLayout, 4);
        sViewsWithIds.put(R.id.settingsDeleteAccountTv, 5);
    }

    public final TextView nicknameText;
    public final View avatarSiv;
    public final TextView emailText;
    public final View logoutLayout;
    public final View deleteAccountText;
    protected SettingsViewModel settingsVM;
    /**
     * Starts true, so hasPendingBindings reports work before any view model arrives.
     */
    private boolean dirty = true;

    public ActivitySettingsBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }

    private ActivitySettingsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field: 0, the state LiveData.
        super(bindingComponent, root, 1);
        nicknameText = (TextView) bindings[1];
        avatarSiv = (View) bindings[2];
        emailText = (TextView) bindings[3];
        logoutLayout = (View) bindings[4];
        deleteAccountText = (View) bindings[5];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Only id 62 is accepted; setting null is allowed and removes all four listeners on the
        // next pass.
        if (variableId != 62) return false;
        settingsVM = (SettingsViewModel) value;
        invalidateAll();
        return true;
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        dirty = true;
        return true;
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        SettingsViewModel vm = settingsVM;
        // Registered on every pass, so a replaced or null LiveData swaps or drops the observation.
        LiveData<SettingsState> live = vm == null ? null : vm.getAvatarStateLiveData();
        updateLiveDataRegistration(0, live);
        SettingsState state = live == null ? null : live.getValue();
        // Without a state both texts keep their previous values.
        if (state != null) {
            nicknameText.setText(state.getNickname().resolve(getRoot().getContext()));
            emailText.setText(state.getEmailTitle().resolve(getRoot().getContext()));
        }
        // Set only when a view model and a state exist and the state enables the nickname. For
        // example, a state with the flag false installs null, so tapping the name does nothing
        // until a later state turns it on.
        nicknameText.setOnClickListener(vm == null || state == null || !state.getNicknameEnabled() ? null : v -> vm.onClickUserName());
        avatarSiv.setOnClickListener(vm == null ? null : v -> vm.onClickAvatar());
        // Sign-out and deletion depend on the view model alone, not on the state.
        logoutLayout.setOnClickListener(vm == null ? null : v -> vm.onClickLogout());
        deleteAccountText.setOnClickListener(vm == null ? null : v -> vm.onClickCancelAccount());
    }
}
