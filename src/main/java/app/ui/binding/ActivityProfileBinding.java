package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.readify.app.cn.R;
import com.solviria.app.page.profile.ProfileViewModel;

import gj.NoteItemState;
import gj.ProfileState;

/**
 * Binding of layout/activity_profile: the user's name and id (local field 0, the profile state),
 * the note count (local field 1) and the rows that open login or settings, notes, settings, About and "my voices".
 */
public class ActivityProfileBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.avatarSiv, 1);
        sViewsWithIds.put(R.id.tv_username, 2);
        sViewsWithIds.put(R.id.profileUserIdTv, 3);
        sViewsWithIds.put(R.id.profileNotesLayout, 4);
        sViewsWithIds.put(R.id.profileNoteCountTv, 5);
        sViewsWithIds.put(R.id.settingsBtn, 6);
        sViewsWithIds.put(R.id.profileAboutTv, 7);
        sViewsWithIds.put(R.id.profileMyVoicesTv, 8);
    }

    public final ImageView avatarSiv;
    public final TextView tvUsername;
    public final TextView userIdText;
    public final View notesLayout;
    public final TextView noteCountText;
    public final View settingsBtn;
    public final View aboutText;
    public final View myVoicesText;
    protected ProfileViewModel profileVM;
    private boolean dirty = true;

    public ActivityProfileBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, null, sViewsWithIds));
    }

    private ActivityProfileBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 2);
        avatarSiv = (ImageView) bindings[1];
        tvUsername = (TextView) bindings[2];
        userIdText = (TextView) bindings[3];
        notesLayout = (View) bindings[4];
        noteCountText = (TextView) bindings[5];
        settingsBtn = (View) bindings[6];
        aboutText = (View) bindings[7];
        myVoicesText = (View) bindings[8];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId != 44) return false;
        profileVM = (ProfileViewModel) value;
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
        ProfileViewModel vm = profileVM;
        LiveData<ProfileState> profile = vm == null ? null : vm.getProfileLiveData();
        LiveData<NoteItemState> notes = vm == null ? null : vm.getNoteItemLiveData();
        updateLiveDataRegistration(0, profile);
        updateLiveDataRegistration(1, notes);
        ProfileState state = profile == null ? null : profile.getValue();
        if (state != null) {
            tvUsername.setText(state.getUserName().resolve(getRoot().getContext()));
            userIdText.setText(state.getUserId().resolve(getRoot().getContext()));
        }
        NoteItemState noteItem = notes == null ? null : notes.getValue();
        noteCountText.setText(noteItem == null ? "" : noteItem.getNoteCount().resolve(getRoot().getContext()));
        notesLayout.setOnClickListener(noteItem == null ? null : v -> noteItem.getOnClick().invoke());
        View.OnClickListener avatarClick = vm == null ? null : v -> vm.onClickAvatar();
        avatarSiv.setOnClickListener(avatarClick);
        tvUsername.setOnClickListener(avatarClick);
        settingsBtn.setOnClickListener(vm == null ? null : v -> vm.onClickSettings());
        aboutText.setOnClickListener(vm == null ? null : v -> vm.onClickAbout());
        myVoicesText.setOnClickListener(vm == null ? null : v -> vm.onClickMyVoices(v.getContext()));
    }
}
