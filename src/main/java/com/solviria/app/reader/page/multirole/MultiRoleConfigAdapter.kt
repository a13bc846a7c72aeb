/*
 * Shows a multi-role configuration list made of one editable name row and voice-group rows, each
 * group hosting its own nested role list. Row data arrives through submitList, and DiffCallback
 * decides which rows are rebound. Audition state (selected role, loading, playing, icon frame) is
 * kept separately in adapter fields. updateAuditionState pushes that state into every group
 * through a refresh payload, which refreshes the nested role lists without rebinding titles or
 * roles. Full binds also reapply the stored state, so recycled group holders pick up the current
 * playback.
 */
package com.solviria.app.reader.page.multirole

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.R

class MultiRoleConfigAdapter(
    private val onVoiceNameChanged: (String) -> Unit,
    private val onToggleRoleGroup: (groupId: String) -> Unit,
    private val onVoiceSelectorClick: (MultiRoleConfigRoleUiState) -> Unit,
    private val onAuditionClick: (MultiRoleConfigRoleUiState) -> Unit,
) : ListAdapter<MultiRoleConfigItem, RecyclerView.ViewHolder>(DiffCallback) {

    /**
     * The most recent audition state passed to updateAuditionState. It is applied to each group
     * holder on every bind, so holders created or recycled later still match it.
     */
    private var selectedRoleId: String? = null
    private var isLoading: Boolean = false
    private var isPlaying: Boolean = false
    private var iconFrame: Int = 0

    /** The page's names for [submitList] and [updateAuditionState]. */
    fun setItems(items: List<MultiRoleConfigItem>) = submitList(items)

    /**
     * Forwards unchanged to updateAuditionState.
     */
    fun updatePreviewState(roleId: String?, loading: Boolean, playing: Boolean, frame: Int) =
        updateAuditionState(roleId, loading, playing, frame)

    fun updateAuditionState(
        roleId: String?,
        loading: Boolean,
        playing: Boolean,
        frame: Int,
    ) {
        // The fields must be stored before notifying, because the payload bind reads them instead
        // of receiving values.
        selectedRoleId = roleId
        isLoading = loading
        isPlaying = playing
        iconFrame = frame
        // Only group positions are notified. For a list of [name, groupA, groupB], positions 1 and
        // 2 get the payload and the name row is left alone, which also keeps its text field from
        // being disturbed.
        for (i in 0 until itemCount) {
            if (getItem(i) is MultiRoleConfigItem.VoiceGroup) {
                notifyItemChanged(i, PAYLOAD.RefreshPayload)
            }
        }
    }

    /**
     * The when is exhaustive over the sealed item types. A new subtype must be mapped here and in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is MultiRoleConfigItem.VoiceName -> VIEW_TYPE_NAME
        is MultiRoleConfigItem.VoiceGroup -> VIEW_TYPE_GROUP
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_NAME -> VoiceNameViewHolder(
                itemView = inflater.inflate(R.layout.item_multi_role_config_name, parent, false),
                onVoiceNameChanged = onVoiceNameChanged,
            )
            VIEW_TYPE_GROUP -> VoiceGroupViewHolder(
                itemView = inflater.inflate(R.layout.item_multi_role_config_voice_group, parent, false),
                onToggleRoleGroup = onToggleRoleGroup,
                onVoiceSelectorClick = onVoiceSelectorClick,
                onAuditionClick = onAuditionClick,
            )
            else -> throw IllegalStateException("Unsupported multi role config view type: $viewType")
        }
    }

    /**
     * The casts depend on getItemViewType and onCreateViewHolder pairing each item type with its
     * holder class.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is MultiRoleConfigItem.VoiceName -> (holder as VoiceNameViewHolder)
                .bind(item)
            is MultiRoleConfigItem.VoiceGroup -> (holder as VoiceGroupViewHolder)
                .bind(item)
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // A refresh payload only updates playback in the nested role adapter and skips the title,
        // description and role rebind.
        if (payloads.contains(PAYLOAD.RefreshPayload) && holder is VoiceGroupViewHolder) {
            holder.updatePlayback(selectedRoleId, isLoading, isPlaying, iconFrame)
            return
        }
        // The default payload overload falls through to the two-argument full bind.
        super.onBindViewHolder(holder, position, payloads)
        // Sync play state for groups that are re-bound via super
        if (holder is VoiceGroupViewHolder) {
            holder.updatePlayback(selectedRoleId, isLoading, isPlaying, iconFrame)
        }
    }

    // Payload marking a refresh of the audition state only
    private object PAYLOAD {
        /**
         * contains compares with equals, which for an object declaration is identity, so only this
         * singleton matches.
         */
        object RefreshPayload
    }

    private class VoiceNameViewHolder(
        itemView: android.view.View,
        private val onVoiceNameChanged: (String) -> Unit,
    ) : RecyclerView.ViewHolder(itemView) {
        private val nameInput: androidx.appcompat.widget.AppCompatEditText = itemView.findViewById(R.id.etConfigName)
        /**
         * Reports the whole current text on every change, including each keystroke.
         */
        private val nameWatcher = object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onVoiceNameChanged(s?.toString().orEmpty())
            }
            override fun afterTextChanged(s: android.text.Editable?) = Unit
        }

        fun bind(item: MultiRoleConfigItem.VoiceName) {
            // The watcher is detached while the text is set, so a programmatic update is not
            // echoed back through onVoiceNameChanged.
            nameInput.removeTextChangedListener(nameWatcher)
            // The text is replaced only when it differs. When the list is resubmitted with the
            // text the user just typed, the caret is not reset.
            if (nameInput.text?.toString() != item.name) {
                nameInput.setText(item.name)
                // After a replacement the caret is moved to the end, or to 0 if the text is null.
                nameInput.setSelection(nameInput.text?.length ?: 0)
            }
            nameInput.addTextChangedListener(nameWatcher)
        }
    }

    private class VoiceGroupViewHolder(
        itemView: android.view.View,
        private val onToggleRoleGroup: (groupId: String) -> Unit,
        onVoiceSelectorClick: (MultiRoleConfigRoleUiState) -> Unit,
        onAuditionClick: (MultiRoleConfigRoleUiState) -> Unit,
    ) : RecyclerView.ViewHolder(itemView) {
        private val titleView: android.widget.TextView = itemView.findViewById(R.id.tvGroupTitle)
        private val descView: android.widget.TextView = itemView.findViewById(R.id.tvGroupDesc)
        private val roleList: androidx.recyclerview.widget.RecyclerView = itemView.findViewById(R.id.rvRoleList)
        private val moreRolesLayout: android.view.View = itemView.findViewById(R.id.layoutMoreRoles)
        private val moreRolesText: android.widget.TextView = itemView.findViewById(R.id.tvMoreRoles)
        private val moreRolesIcon: android.widget.ImageView = itemView.findViewById(R.id.ivMoreRoles)
        /**
         * Each holder owns one nested adapter and reuses it across binds and recycling.
         */
        private val roleAdapter = MultiRoleConfigRoleAdapter(onVoiceSelectorClick, onAuditionClick)

        init {
            roleList.layoutManager = LinearLayoutManager(itemView.context)
            roleList.adapter = roleAdapter
            roleList.setHasFixedSize(false)
            // With no item animator, frequent preview updates redraw nested rows in place instead
            // of running change animations.
            roleList.itemAnimator = null
        }

        fun bind(item: MultiRoleConfigItem.VoiceGroup) {
            titleView.setText(item.titleRes)
            val desc = item.descRes
            if (desc != null) {
                descView.visibility = android.view.View.VISIBLE
                descView.setText(desc)
            } else {
                // GONE rather than INVISIBLE, so a group without a description takes no space for
                // it.
                descView.visibility = android.view.View.GONE
            }

            moreRolesLayout.visibility = if (item.showMoreRoles) android.view.View.VISIBLE else android.view.View.GONE
            // One label resource drives both the visible text and the content description, so they
            // always agree.
            val moreRolesLabel = if (item.moreRolesExpanded) com.solviria.app.resource.R.string.str_multi_role_config_collapse_roles else com.solviria.app.resource.R.string.str_multi_role_config_more_roles
            moreRolesText.setText(moreRolesLabel)
            // The arrow is rotated to 270 degrees when expanded and 90 degrees when collapsed.
            moreRolesIcon.rotation = if (item.moreRolesExpanded) 270f else 90f
            moreRolesLayout.contentDescription = itemView.context.getString(moreRolesLabel)
            // The listener is replaced on every bind so it captures the id of the item now shown.
            moreRolesLayout.setOnClickListener { onToggleRoleGroup(item.id) }

            roleAdapter.submitRoles(item.roles)
        }

        fun updatePlayback(selectedRoleId: String?, isLoading: Boolean, isPlaying: Boolean, iconFrame: Int) {
            roleAdapter.updatePreview(selectedRoleId, isLoading, isPlaying, iconFrame)
        }
    }

    private companion object {
        const val VIEW_TYPE_NAME = 1
        const val VIEW_TYPE_GROUP = 2

        val DiffCallback = object : DiffUtil.ItemCallback<MultiRoleConfigItem>() {
            // Data-class equality means any changed field, such as a role list or the expanded
            // flag, triggers a rebind.
            override fun areContentsTheSame(oldItem: MultiRoleConfigItem, newItem: MultiRoleConfigItem): Boolean = oldItem == newItem

            // There is at most one name row, so any two VoiceName items count as the same row.
            // Groups are matched by id, and an item that changes type is treated as a different
            // row.
            override fun areItemsTheSame(oldItem: MultiRoleConfigItem, newItem: MultiRoleConfigItem): Boolean = when {
                oldItem is MultiRoleConfigItem.VoiceName && newItem is MultiRoleConfigItem.VoiceName -> true
                oldItem is MultiRoleConfigItem.VoiceGroup && newItem is MultiRoleConfigItem.VoiceGroup -> oldItem.id == newItem.id
                else -> false
            }
        }
    }
}
