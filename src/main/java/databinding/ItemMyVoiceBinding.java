/*
 * Binds one row of the cloned-voice list. The constructor finds the three views by id and tags the
 * root. setVariable accepts only BR.uiState, marks the binding dirty and requests a rebind.
 * executeBindings then copies the state's name into tvVoiceName and dims the whole row when the
 * voice is not usable.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.BR;
import com.readify.app.cn.R;
import com.solviria.app.reader.widget.voice.VoiceAvatar;

import valnetro.MyVoiceItemUiState;

/** Binding of layout/item_my_voice: a cloned voice's row; uiState gives its name and whether it is usable. */
public class ItemMyVoiceBinding extends ViewDataBinding {
    public final VoiceAvatar avatar;
    public final ImageView checkIcon;
    public final TextView tvVoiceName;
    /**
     * Set only through setVariable; it stays null until the first call.
     */
    private MyVoiceItemUiState uiState;
    /**
     * true from a variable change or invalidateAll until executeBindings runs.
     */
    private boolean dirty;

    public ItemMyVoiceBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        avatar = root.findViewById(R.id.avatar);
        checkIcon = root.findViewById(R.id.checkIcon);
        tvVoiceName = root.findViewById(R.id.tvVoiceName);
        setRootTag(root);
    }

    public static ItemMyVoiceBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new ItemMyVoiceBinding(null, inflater.inflate(R.layout.item_my_voice, parent, attachToParent));
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Any other variable id is rejected with false and changes nothing.
        if (variableId != BR.uiState) return false;
        uiState = (MyVoiceItemUiState) value;
        dirty = true;
        requestRebind();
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
        return false;
    }

    @Override
    protected void executeBindings() {
        // dirty is cleared before the null check, so a binding with no state still counts as up to
        // date and leaves the views as they were.
        dirty = false;
        if (uiState == null) return;
        tvVoiceName.setText(uiState.getName());
        // Unusable voices draw at half opacity; the check icon and avatar are not touched here.
        getRoot().setAlpha(uiState.isUsable() ? 1f : 0.5f);
    }
}
