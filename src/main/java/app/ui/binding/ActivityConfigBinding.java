/*
 * Connects the settings layout to its view model in both directions. Taps on the night-mode row
 * and on either switch go to the view model. The permission state LiveData, observed as local
 * field 0, sets the two switches' checked flags. setVariable registers that LiveData and marks the
 * binding dirty, and each later change marks it dirty again through onFieldChange; executeBindings
 * then copies the state onto the switches.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;
import com.solviria.app.page.config.ConfigViewModel;
import com.solviria.data.model.BR;

import uistate.PermissionState;

/** Binding of layout/activity_config: the night mode entry and the two permission switches. */
public class ActivityConfigBinding extends ViewDataBinding {
    /**
     * Maps each view id to its slot in the array mapBindings returns; slot 0 is the root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.nightModeLayout, 1);
        sViewsWithIds.put(R.id.tvDarkModeState, 2);
        sViewsWithIds.put(R.id.swNotification, 3);
        sViewsWithIds.put(R.id.swBatteryOptimization, 4);
    }

    public final View nightModeLayout;
    public final TextView tvDarkModeState;
    public final SwitchCompat swNotification;
    public final SwitchCompat swBatteryOptimization;
    private ConfigViewModel configVM;
    private boolean dirty;

    public ActivityConfigBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }

    private ActivityConfigBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field, slot 0, kept for the permission state.
        super(bindingComponent, root, 1);
        nightModeLayout = (View) bindings[1];
        tvDarkModeState = (TextView) bindings[2];
        swNotification = (SwitchCompat) bindings[3];
        swBatteryOptimization = (SwitchCompat) bindings[4];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        // The listeners read configVM at click time, so they follow whatever view model is set
        // later; a tap before one is set does nothing.
        nightModeLayout.setOnClickListener(v -> { if (configVM != null) configVM.openNightMode(); });
        swNotification.setOnClickListener(v -> { if (configVM != null) configVM.requestNotificationPermission(); });
        swBatteryOptimization.setOnClickListener(v -> { if (configVM != null) configVM.requestBatteryPermission(); });
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId != BR.configVM) return false;
        configVM = (ConfigViewModel) value;
        // Registering null when the view model is null drops the old observation; LiveData updates
        // only arrive once a lifecycle owner is set on the binding.
        updateLiveDataRegistration(0, configVM == null ? null : configVM.getPermissionState());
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
        // Only field 0 marks the binding dirty and asks for a rebind; other ids are ignored.
        dirty |= localFieldId == 0;
        return localFieldId == 0;
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        PermissionState state = configVM == null ? null : configVM.getPermissionState().getValue();
        // With no view model or no state yet, both switches keep what they show.
        if (state == null) return;
        swNotification.setChecked(state.isNotificationGranted());
        swBatteryOptimization.setChecked(state.isBatteryOptimizationGranted());
    }
}
