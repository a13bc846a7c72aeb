/*
 * Shows a list of role rows, each with a name, an optional gender icon and description, a voice
 * avatar and name, and an audition control. Role lists arrive through submitRoles and are diffed
 * by id. Each row passes clicks on its voice selector or audition area to the constructor
 * callbacks, along with the row's item. Audition state lives in the adapter, not in the items:
 * updatePreview records which role is previewing and how, then notifies only the affected rows
 * with a PreviewPayload so the partial bind redraws just the audition icon.
 */
package com.solviria.app.reader.page.multirole

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.solviria.app.core.extensions.setOnSafeClick as setOnDebouncedClickListener
import com.solviria.app.core.utils.ImageLoader
import com.solviria.app.reader.R
import image.CoverImage

class MultiRoleConfigRoleAdapter(
    private val onVoiceSelectorClick: (MultiRoleConfigRoleUiState) -> Unit,
    private val onAuditionClick: (MultiRoleConfigRoleUiState) -> Unit
) : ListAdapter<MultiRoleConfigRoleUiState, MultiRoleConfigRoleAdapter.RoleViewHolder>(RoleDiffCallback) {
    /**
     * Preview state shared by all rows; only the row whose id equals selectedRoleId shows loading
     * or playing, and every other row is drawn idle.
     */
    private var selectedRoleId: String? = null
    private var previewLoading: Boolean = false
    private var previewPlaying: Boolean = false
    private var previewIconFrame: Int = 0

    /**
     * Finds the row by id and rebinds it with the payload; a null or blank id, or one not in the
     * current list, does nothing.
     */
    private fun notifyRoleChanged(roleId: String?, payload: PreviewPayload) {
        if (roleId.isNullOrBlank()) return
        val index = currentList.indexOfFirst { it.id == roleId }
        if (index >= 0) {
            notifyItemChanged(index, payload)
        }
    }

    /**
     * Full bind; the divider is hidden only on the last row, so a list of three shows it at
     * positions 0 and 1.
     */
    override fun onBindViewHolder(holder: RoleViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(
            item = item,
            showDivider = position < itemCount - 1,
            isPreviewLoading = item.id == selectedRoleId && previewLoading,
            isPreviewPlaying = item.id == selectedRoleId && previewPlaying,
            previewIconFrame = previewIconFrame
        )
    }

    // Partial rebind that only refreshes the audition preview state.
    override fun onBindViewHolder(
        holder: RoleViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Only the latest payload is read. An empty list or any other payload type falls back to a
        // full bind through super.
        val payload = payloads.lastOrNull() as? PreviewPayload
        if (payload == null) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }
        // Loading and playing come from the payload, but the row still checks itself against the
        // current selectedRoleId, so a payload reaching a row that is no longer selected draws it
        // idle.
        val item = getItem(position)
        holder.updatePreview(
            isPreviewLoading = item.id == selectedRoleId && payload.isLoading,
            isPreviewPlaying = item.id == selectedRoleId && payload.isPlaying,
            previewIconFrame = payload.iconFrame
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoleViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_multi_role_config_role, parent, false)
        return RoleViewHolder(view, onVoiceSelectorClick, onAuditionClick)
    }

    /** The group row's name for [submitList]. */
    fun submitRoles(roles: List<MultiRoleConfigRoleUiState>) = submitList(roles)

    /**
     * Whether the divider shows depends on the row being last, which the item diff cannot see when
     * a row's content is unchanged. When the last id changes, the row that used to be last (if
     * still present) and the new last row are rebound. For example, appending a role rebinds the
     * old last row so its divider appears.
     */
    override fun onCurrentListChanged(
        previousList: List<MultiRoleConfigRoleUiState>,
        currentList: List<MultiRoleConfigRoleUiState>
    ) {
        val previousLastId = previousList.lastOrNull()?.id
        if (previousLastId != currentList.lastOrNull()?.id) {
            val index = currentList.indexOfFirst { it.id == previousLastId }
            if (index >= 0) notifyItemChanged(index)
            if (currentList.isNotEmpty()) notifyItemChanged(currentList.size - 1)
        }
    }

    /**
     * Stores the new state before notifying, so both the partial bind and any later full bind read
     * it; a null roleId matches no row and so clears the selection.
     */
    fun updatePreview(
        roleId: String?,
        isLoading: Boolean,
        isPlaying: Boolean,
        iconFrame: Int
    ) {
        val previousRoleId = selectedRoleId
        val previousLoading = previewLoading
        val previousPlaying = previewPlaying
        val previousFrame = previewIconFrame

        selectedRoleId = roleId
        previewLoading = isLoading
        previewPlaying = isPlaying
        previewIconFrame = iconFrame

        // On a role switch, the old row is reset to idle and the new row gets the new state; the
        // field comparison below is skipped because both rows are already refreshed.
        if (previousRoleId != roleId) {
            notifyRoleChanged(previousRoleId, PreviewPayload(false, false, 0))
            notifyRoleChanged(roleId, PreviewPayload(isLoading, isPlaying, iconFrame))
            return
        }

        // For the same role, a rebind happens only on a change: going from frame 2 to frame 3
        // while playing rebinds that one row, and a repeated identical call rebinds nothing.
        if (previousLoading != isLoading || previousPlaying != isPlaying || previousFrame != iconFrame) {
            notifyRoleChanged(roleId, PreviewPayload(isLoading, isPlaying, iconFrame))
        }
    }

    /**
     * Rows match by id; any other field change, such as a new selected voice, counts as changed
     * content and fully rebinds that row.
     */
    private object RoleDiffCallback : DiffUtil.ItemCallback<MultiRoleConfigRoleUiState>() {
        override fun areContentsTheSame(
            oldItem: MultiRoleConfigRoleUiState,
            newItem: MultiRoleConfigRoleUiState
        ): Boolean = oldItem == newItem

        override fun areItemsTheSame(
            oldItem: MultiRoleConfigRoleUiState,
            newItem: MultiRoleConfigRoleUiState
        ): Boolean = oldItem.id == newItem.id
    }

    /**
     * Preview state sent with notifyItemChanged so the payload bind can skip the full row bind.
     */
    private data class PreviewPayload(
        val isLoading: Boolean,
        val isPlaying: Boolean,
        val iconFrame: Int
    )

    /**
     * Finds its views once at creation; bind fills the whole row, while updatePreview touches only
     * the audition icon and spinner.
     */
    class RoleViewHolder(
        itemView: View,
        private val onVoiceSelectorClick: (MultiRoleConfigRoleUiState) -> Unit,
        private val onAuditionClick: (MultiRoleConfigRoleUiState) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        private val roleNameText: TextView = itemView.findViewById(R.id.tvRoleName)
        private val genderIcon: ImageView = itemView.findViewById(R.id.ivRoleGender)
        private val descText: TextView = itemView.findViewById(R.id.tvRoleDesc)
        private val voiceSelectorContainer: FrameLayout =
            itemView.findViewById(R.id.flVoiceSelector)
        private val voiceAvatar: ImageView = itemView.findViewById(R.id.ivVoiceAvatar)
        private val voiceNameText: TextView = itemView.findViewById(R.id.tvVoiceName)
        private val auditionContainer: FrameLayout = itemView.findViewById(R.id.flAudition)
        private val auditionIcon: ImageView = itemView.findViewById(R.id.ivAudition)
        private val auditionLoading: CircularProgressIndicator =
            itemView.findViewById(R.id.loadingAudition)
        private val divider: View = itemView.findViewById(R.id.viewRoleDivider)

        fun bind(
            item: MultiRoleConfigRoleUiState,
            showDivider: Boolean,
            isPreviewLoading: Boolean,
            isPreviewPlaying: Boolean,
            previewIconFrame: Int
        ) {
            val context = itemView.context
            roleNameText.text = item.name
            // A zero resource id means no gender icon, and the icon is removed from the layout.
            if (item.genderIconRes != 0) {
                genderIcon.visibility = View.VISIBLE
                genderIcon.setImageResource(item.genderIconRes)
            } else {
                genderIcon.visibility = View.GONE
            }

            // A null, empty or whitespace-only description hides the text view.
            val descValue = item.desc?.takeIf { it.isNotBlank() }
            if (descValue != null) {
                descText.visibility = View.VISIBLE
                descText.text = descValue
            } else {
                descText.visibility = View.GONE
            }

            // The avatar falls back from the selected URL to the default URL, treating blank as
            // missing, and finally to the placeholder drawable.
            val avatarUrl = when {
                !item.selectedVoiceAvatarUrl.isNullOrBlank() -> item.selectedVoiceAvatarUrl
                !item.defaultVoiceAvatarUrl.isNullOrBlank() -> item.defaultVoiceAvatarUrl
                else -> null
            }
            if (avatarUrl != null) {
                ImageLoader.load(
                    context,
                    CoverImage.CoverUrl(avatarUrl),
                    voiceAvatar,
                    CoverImage.CoverPlaceholder(com.solviria.app.core.R.drawable.core_ic_default_placeholder)
                )
            } else {
                voiceAvatar.setImageResource(com.solviria.app.core.R.drawable.core_ic_default_placeholder)
            }

            // The selected name is used only when hasSelectedVoice is set and the name is
            // non-null; otherwise the default name shows.
            val voiceName = if (item.hasSelectedVoice) {
                item.selectedVoiceName ?: item.defaultVoiceName
            } else {
                item.defaultVoiceName
            }
            voiceNameText.text = voiceName

            // Listeners are reset on every bind so the lambdas capture the item now bound to this
            // recycled holder.
            voiceSelectorContainer.setOnDebouncedClickListener {
                onVoiceSelectorClick(item)
            }
            auditionContainer.setOnDebouncedClickListener {
                onAuditionClick(item)
            }

            updatePreviewIcon(isPreviewLoading, isPreviewPlaying, previewIconFrame)

            // INVISIBLE, unlike GONE, keeps the divider's space in the layout.
            divider.visibility = if (showDivider) View.VISIBLE else View.INVISIBLE
        }

        fun updatePreview(
            isPreviewLoading: Boolean,
            isPreviewPlaying: Boolean,
            previewIconFrame: Int
        ) {
            updatePreviewIcon(isPreviewLoading, isPreviewPlaying, previewIconFrame)
        }

        /**
         * Loading takes priority over playing: the spinner replaces the icon, and the icon image
         * is left unchanged.
         */
        private fun updatePreviewIcon(
            isPreviewLoading: Boolean,
            isPreviewPlaying: Boolean,
            previewIconFrame: Int
        ) {
            auditionLoading.visibility = if (isPreviewLoading) View.VISIBLE else View.GONE
            auditionIcon.visibility = if (isPreviewLoading) View.GONE else View.VISIBLE
            if (isPreviewLoading) {
                return
            }
            // While playing, the icon cycles through three animation frames.
            val iconRes = if (!isPreviewPlaying) {
                // Idle rows show the third frame as a static icon.
                R.drawable.ic_multi_role_audition_playing_3
            } else {
                // Unlike %, mod stays non-negative, so any frame count maps to a frame: 4 gives 1,
                // the second frame, and -1 gives 2, the third frame.
                when (previewIconFrame.mod(3)) {
                    0 -> R.drawable.ic_multi_role_audition_playing_1
                    1 -> R.drawable.ic_multi_role_audition_playing_2
                    else -> R.drawable.ic_multi_role_audition_playing_3
                }
            }
            auditionIcon.setImageResource(iconRes)
        }
    }

    private companion object

}
