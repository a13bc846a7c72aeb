/*
 * A RecyclerView adapter that shows one row per voice item: avatar, title, a check mark and a
 * "more" button, with a divider under every row but the last. Only a selected row with a non-blank
 * planId launches two coroutines in the lifecycle owner's scope. These collect playing state and
 * progress from stateProvider into its avatar; other rows reset the avatar to not playing at zero.
 * Each rebind first cancels the row's previous jobs, so a recycled holder stops updating for its
 * old item. Clicks go to the constructor callbacks with the bound item.
 */
package com.solviria.app.reader.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.core.extensions.setOnSafeClick as setSafeClickListener
import com.solviria.app.reader.R
import com.solviria.app.reader.widget.voice.VoiceAvatar
import com.solviria.app.reader.widget.voice.VoiceAvatar2
import com.solviria.app.reader.widget.voice.VoiceSelectionListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MultiRoleDialogueVoiceAdapter(
    data: List<MultiRoleVoiceItem>,
    private val stateProvider: VoiceSelectionListener?,
    private val lifecycleOwner: LifecycleOwner,
    private val onVoiceItemClick: (MultiRoleVoiceItem) -> Unit,
    private val onMoreClick: (MultiRoleVoiceItem, View) -> Unit
) : RecyclerView.Adapter<MultiRoleDialogueVoiceAdapter.VoiceViewHolder>() {

    /**
     * getItemCount and onBindViewHolder read this list directly; assigning a new list does not by
     * itself notify the adapter.
     */
    var items: List<MultiRoleVoiceItem> = data

    inner class VoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar: VoiceAvatar = itemView.findViewById(R.id.va_multi_role_dialogue_avatar)
        private val checkedIcon: ImageView = itemView.findViewById(R.id.iv_multi_role_dialogue_checked)
        private val voiceName: TextView = itemView.findViewById(R.id.tv_multi_role_dialogue_voice)
        private val moreContainer: View = itemView.findViewById(R.id.fl_multi_role_dialogue_more)
        private val moreIcon: View = itemView.findViewById(R.id.iv_multi_role_dialogue_more)
        private val divider: View = itemView.findViewById(R.id.view_multi_role_dialogue_divider)

        private var playingJob: Job? = null
        private var progressJob: Job? = null
        /**
         * The lambda given here cancels both collection jobs of this row.
         */
        private val collectors = RowCollectors(itemView) {
            playingJob?.cancel()
            progressJob?.cancel()
        }

        fun bind(
            item: MultiRoleVoiceItem,
            showDivider: Boolean,
            onVoiceItemClick: (MultiRoleVoiceItem) -> Unit,
            onMoreClick: (MultiRoleVoiceItem, View) -> Unit
        ) {
            // Cancels the previous item's collectors before new ones may be launched, so two flows
            // never write to the same avatar.
            playingJob?.cancel()
            progressJob?.cancel()
            collectors.bound { bind(item, showDivider, onVoiceItemClick, onMoreClick) }

            itemView.contentDescription = item.title
            when (val itemAvatar = item.avatar) {
                is VoiceAvatar2.DrawableResource -> avatar.setDrawableResource(itemAvatar.resId)
                is VoiceAvatar2.CompositeImages -> avatar.setCompositeImages(itemAvatar.images)
            }
            avatar.isSelected = item.selected
            checkedIcon.visibility = if (item.selected) View.VISIBLE else View.GONE
            voiceName.text = item.title
            moreContainer.visibility = if (item.showMore) View.VISIBLE else View.GONE
            divider.visibility = if (showDivider) View.VISIBLE else View.GONE

            val planId = item.planId
            // A selected item with a null, empty or blank planId takes the reset branch instead.
            if (item.selected && !planId.isNullOrBlank()) {
                // 选中项才观察播放状态/进度
                playingJob = lifecycleOwner.lifecycleScope.launch {
                    // With no provider, the coroutine ends at once and leaves the avatar as it is.
                    val prov = stateProvider ?: return@launch
                    // A null flow means nothing is collected for this plan.
                    prov.observePlaying(planId)?.collect { playing ->
                        avatar.setPlaying(playing)
                    }
                }
                // A second coroutine is needed because collect suspends until its flow ends, so
                // one coroutine could not collect both flows.
                progressJob = lifecycleOwner.lifecycleScope.launch {
                    val prov = stateProvider ?: return@launch
                    prov.observeProgress(planId)?.collect { p ->
                        avatar.setProgress(p)
                    }
                }
            } else {
                // Resets a recycled avatar that may still show the playing state or progress of an
                // earlier item.
                avatar.setPlaying(false)
                avatar.setProgress(0f)
            }

            itemView.setSafeClickListener { onVoiceItemClick(item) }
            // Clears any listener from an earlier item first, so a row with showMore false never
            // keeps an old handler.
            moreContainer.setOnClickListener(null)
            if (item.showMore) {
                // Passes the icon, not the larger container, as the view argument.
                moreContainer.setSafeClickListener { onMoreClick(item, moreIcon) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoiceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_voice_multi_role_dialogue_voice, parent, false)
        return VoiceViewHolder(view)
    }

    override fun onBindViewHolder(holder: VoiceViewHolder, position: Int) {
        holder.bind(
            item = items[position],
            showDivider = position < items.lastIndex,
            onVoiceItemClick = onVoiceItemClick,
            onMoreClick = onMoreClick
        )
    }

    override fun getItemCount(): Int = items.size
}
