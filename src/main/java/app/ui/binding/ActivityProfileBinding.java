/*
 * Drives the profile page from its view model. executeBindings takes the profile state and note
 * item LiveData from the view model and registers them as local fields 0 and 1. It then writes the
 * name, id, web address and note count texts and reinstalls one click listener per row.
 * setVariable and any change to either LiveData only mark the binding dirty and request a rebind,
 * so every update redoes the whole pass. Because registration happens in executeBindings, nothing
 * is observed until the first pass has run.
 */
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
 * the note count (local field 1) and the rows that open login or settings, notes, settings, About and "my voices",
 * copy the id or the web version's address, send feedback, share the app, and open the badges and the communities.
 */
public class ActivityProfileBinding extends ViewDataBinding {
    /**
     * Slots 1 to 17 for mapBindings; slot 0 is the root. Several fields are named unlike their
     * ids, for example profileUserIdTv fills userIdText.
     */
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
        sViewsWithIds.put(R.id.profileWebVersionUrlTv, 9);
        sViewsWithIds.put(R.id.profileCopyWebVersionTv, 10);
        sViewsWithIds.put(R.id.profileFeedbackTv, 11);
        sViewsWithIds.put(R.id.profileShareAppTv, 12);
        sViewsWithIds.put(R.id.profileMyBadgeTv, 13);
        sViewsWithIds.put(R.id.profileDiscordTv, 14);
        sViewsWithIds.put(R.id.profileTelegramTv, 15);
        sViewsWithIds.put(R.id.profileWhatsAppTv, 16);
        sViewsWithIds.put(R.id.profileWeChatTv, 17);
    }

    public final ImageView avatarSiv;
    public final TextView tvUsername;
    public final TextView userIdText;
    public final View notesLayout;
    public final TextView noteCountText;
    public final View settingsBtn;
    public final View aboutText;
    public final View myVoicesText;
    public final TextView webVersionUrlText;
    public final View copyWebVersionText;
    public final View feedbackText;
    public final View shareAppText;
    public final View myBadgeText;
    public final View discordText;
    public final View telegramText;
    public final View whatsAppText;
    public final View weChatText;
    protected ProfileViewModel profileVM;
    /**
     * Starts true, so a new binding reports pending work before any view model is set.
     */
    private boolean dirty = true;

    public ActivityProfileBinding(DataBindingComponent bindingComponent, View root) {
        // Eighteen slots: the root plus the seventeen mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, null, sViewsWithIds));
    }

    private ActivityProfileBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two local fields: 0 for the profile state, 1 for the note item.
        super(bindingComponent, root, 2);
        avatarSiv = (ImageView) bindings[1];
        tvUsername = (TextView) bindings[2];
        userIdText = (TextView) bindings[3];
        notesLayout = (View) bindings[4];
        noteCountText = (TextView) bindings[5];
        settingsBtn = (View) bindings[6];
        aboutText = (View) bindings[7];
        myVoicesText = (View) bindings[8];
        webVersionUrlText = (TextView) bindings[9];
        copyWebVersionText = (View) bindings[10];
        feedbackText = (View) bindings[11];
        shareAppText = (View) bindings[12];
        myBadgeText = (View) bindings[13];
        discordText = (View) bindings[14];
        telegramText = (View) bindings[15];
        whatsAppText = (View) bindings[16];
        weChatText = (View) bindings[17];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Only id 44 is accepted; a null view model is allowed and clears every view-model
        // listener on the next pass.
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
        // A change in either field marks the whole binding dirty; returning true makes the library
        // schedule the rebind.
        dirty = true;
        return true;
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        // Read once so every listener below captures the same view model, even if profileVM is
        // replaced before a tap.
        ProfileViewModel vm = profileVM;
        LiveData<ProfileState> profile = vm == null ? null : vm.getProfileLiveData();
        LiveData<NoteItemState> notes = vm == null ? null : vm.getNoteItemLiveData();
        // Called on every pass: when the view model returns another LiveData, or is null, the old
        // observation is dropped and the new one taken.
        updateLiveDataRegistration(0, profile);
        updateLiveDataRegistration(1, notes);
        ProfileState state = profile == null ? null : profile.getValue();
        // Without a profile state the three texts keep whatever they showed before.
        if (state != null) {
            tvUsername.setText(state.getUserName().resolve(getRoot().getContext()));
            userIdText.setText(state.getUserId().resolve(getRoot().getContext()));
            webVersionUrlText.setText(state.getReadifyWebVersionUrl().resolve(getRoot().getContext()));
        }
        NoteItemState noteItem = notes == null ? null : notes.getValue();
        // A missing note item blanks the count, unlike the profile texts above.
        noteCountText.setText(noteItem == null ? "" : noteItem.getNoteCount().resolve(getRoot().getContext()));
        // The listener captures this pass's note item; a newer item comes with the next rebind,
        // which installs a fresh listener.
        notesLayout.setOnClickListener(noteItem == null ? null : v -> noteItem.getOnClick().invoke());
        // The avatar and the username share one listener, so a tap on either runs the same action.
        View.OnClickListener avatarClick = vm == null ? null : v -> vm.onClickAvatar();
        avatarSiv.setOnClickListener(avatarClick);
        tvUsername.setOnClickListener(avatarClick);
        settingsBtn.setOnClickListener(vm == null ? null : v -> vm.onClickSettings());
        aboutText.setOnClickListener(vm == null ? null : v -> vm.onClickAbout());
        // Handlers that need a Context take it from the tapped view at click time.
        myVoicesText.setOnClickListener(vm == null ? null : v -> vm.onClickMyVoices(v.getContext()));
        userIdText.setOnClickListener(vm == null ? null : v -> vm.onClickUserId());
        copyWebVersionText.setOnClickListener(vm == null ? null : v -> vm.onClickCopyWebVersion());
        feedbackText.setOnClickListener(vm == null ? null : v -> vm.onClickFeedBack());
        shareAppText.setOnClickListener(vm == null ? null : v -> vm.onClickShareApp());
        myBadgeText.setOnClickListener(vm == null ? null : v -> vm.onClickMyBadge(v.getContext()));
        // Each community row passes its own fixed key to the same handler; the key is the only
        // thing that tells these rows apart.
        discordText.setOnClickListener(vm == null ? null : v -> vm.onClickCommunity(v.getContext(), "discord"));
        telegramText.setOnClickListener(vm == null ? null : v -> vm.onClickCommunity(v.getContext(), "telegram"));
        whatsAppText.setOnClickListener(vm == null ? null : v -> vm.onClickCommunity(v.getContext(), "whatsapp"));
        weChatText.setOnClickListener(vm == null ? null : v -> vm.onClickCommunity(v.getContext(), "wechat"));
    }
}
