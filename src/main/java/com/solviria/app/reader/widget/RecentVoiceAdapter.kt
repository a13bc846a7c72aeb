package com.solviria.app.reader.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.core.extensions.setOnSafeClick
import com.solviria.app.core.utils.ImageLoader
import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.widget.voice.VoiceAvatar
import com.solviria.app.reader.widget.voice.VoiceSelectPopupWindow
import com.solviria.app.reader.widget.voice.VoiceSelectionListener
import image.CoverImage
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The voice panel's row of recently used voices. */
class RecentVoiceAdapter(
    stateProvider: VoiceSelectionListener?,
    lifecycleOwner: LifecycleOwner,
    listener: VoiceSelectPopupWindow.VoiceItemListener?,
    voices: List<VoiceItem>,
) : VoiceCardAdapter(R.layout.item_voice_data_recent, stateProvider, lifecycleOwner, listener, voices)

/**
 * Voice cards (avatar, name, check mark) for the voice panel's header lists. A tap reports the
 * voice; the selected card shows its preview's playing state and progress.
 */
abstract class VoiceCardAdapter(
    @LayoutRes private val layoutRes: Int,
    private val stateProvider: VoiceSelectionListener?,
    private val lifecycleOwner: LifecycleOwner,
    private val listener: VoiceSelectPopupWindow.VoiceItemListener?,
    private val voices: List<VoiceItem>,
) : RecyclerView.Adapter<VoiceCardAdapter.CardHolder>() {

    var selectedVoice: VoiceItem? = null

    override fun getItemCount(): Int = voices.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder =
        CardHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false))

    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        (voices[position] as? VoiceItem.BaseVoiceItem)?.let { holder.bind(it) }
    }

    inner class CardHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar: VoiceAvatar = itemView.findViewById(R.id.iv_country)
        private val name: TextView = itemView.findViewById(R.id.tv_name)
        private val checked: ImageView = itemView.findViewById(R.id.iv_checked)
        private var jobs: List<Job> = emptyList()
        private val collectors = RowCollectors(itemView) { jobs.forEach { it.cancel() } }

        fun bind(item: VoiceItem.BaseVoiceItem) {
            jobs.forEach { it.cancel() }
            collectors.bound { bind(item) }
            name.text = item.voiceName
            itemView.setOnSafeClick { listener?.onVoiceClicked(item) }
            val selected = (selectedVoice as? VoiceItem.BaseVoiceItem)?.voiceId == item.voiceId
            avatar.isSelected = selected
            checked.visibility = if (selected) View.VISIBLE else View.GONE
            ImageLoader.load(
                itemView.context,
                CoverImage.CoverUrl(item.remoteAvatarUrl ?: ""),
                avatar.avatarView,
                CoverImage.CoverPlaceholder(com.solviria.app.core.R.drawable.core_ic_default_placeholder)
            )
            val provider = stateProvider
            jobs = if (selected && provider != null) {
                listOf(
                    lifecycleOwner.lifecycleScope.launch { provider.playingState(item).collect { avatar.setPlaying(it) } },
                    lifecycleOwner.lifecycleScope.launch { provider.progressState(item).collect { avatar.setProgress(it) } },
                )
            } else {
                avatar.setPlaying(false)
                emptyList()
            }
        }
    }
}
