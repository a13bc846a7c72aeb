/*
 * Shows a list of clone voices, binding each row to a UI state from valneTroActions, an avatar
 * image and a selected look taken from selectedVoice. Only a row whose voice is selected and in
 * NORMAL state starts two coroutines in lifecycleOwner's scope. These feed the playing flag and
 * the progress from stateProvider into the avatar view, and every other bind cancels them. A row
 * click reaches listener only when the voice was NORMAL at bind time. voiceItems and selectedVoice
 * are public mutable fields that are read only while rows are bound, so changes appear only after
 * rows are rebound.
 */
package com.solviria.app.reader.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.setOnSafeClick as onClick
import com.solviria.app.core.utils.ImageLoader
import com.solviria.app.reader.BR
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import databinding.ItemMyVoiceBinding
import com.solviria.app.reader.widget.voice.VoiceSelectPopupWindow
import com.solviria.app.reader.widget.voice.VoiceSelectionListener
import app.service.ServiceLocator
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.api.model.VoiceState
import valnetro.MyVoiceItemActions
import valnetro.MyVoiceItemParams
import valnetro.ValneTroActions
import valnetro.ValneTroService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import logging.Logger
import image.CoverImage
import analytics.ReaderEvent

class MyVoicesAdapter(
    private val stateProvider: VoiceSelectionListener?,
    private val baseViewModel: BaseViewModel,
    private val lifecycleOwner: LifecycleOwner,
    private var listener: VoiceSelectPopupWindow.VoiceItemListener?, data: List<VoiceItem>
) :
    RecyclerView.Adapter<MyVoicesAdapter.VoiceViewHolder>() {

    var voiceItems: List<VoiceItem> = data
    var selectedVoice: VoiceItem? = null
    /**
     * Built once per adapter. The night mode value passed in is the one at construction, and
     * trackDeleteVoiceConfirm is handed over as a callback for delete confirmations.
     */
    private val cloneVoiceViewModel: MyVoiceItemActions =
        ServiceLocator.get(ValneTroService::class.java).createActions(
            MyVoiceItemParams(baseViewModel, Reader.nightModeState.value, ::trackDeleteVoiceConfirm)
        )
    private val valneTroActions = ValneTroActions(cloneVoiceViewModel)

    /**
     * Reports "clone_failed" for a FAILED voice and "normal" for any other state.
     */
    private fun trackDeleteVoiceConfirm(cloneVoice: CloneVoice) {
        val status = if (cloneVoice.status == VoiceState.FAILED) "clone_failed" else "normal"
        Reader.emitAnalytics(
            ReaderEvent(
                "Voice_Click_DeleteVoiceConfirm",
                mapOf("status" to status)
            )
        )
    }

    inner class VoiceViewHolder(
        private val binding: ItemMyVoiceBinding,
        private var listener: VoiceSelectPopupWindow.VoiceItemListener?,
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Each holder owns its own two collection jobs. A recycled holder must cancel them before
         * it serves another item.
         */
        private var avatarJob: Job? = null
        private var progressJob: Job? = null
        /**
         * The lambda given to RowCollectors cancels both collection jobs.
         */
        private val collectors = RowCollectors(itemView) {
            avatarJob?.cancel()
            progressJob?.cancel()
        }

        private fun handleItemClick(
            item: VoiceItem.BaseVoiceItem,
            state: VoiceState,
            holder: VoiceViewHolder,
            view: View
        ) {
            item as VoiceItem.CloneVoiceItem

            // Other states are only logged, so the click does nothing for the user.
            if (state == VoiceState.NORMAL) {
                listener?.onVoiceClicked(item)
            } else {
                Logger.log("MyVoicesAdapter", "clone voice not normal status, can't use")
            }
        }

        fun bind(voiceItem: VoiceItem.BaseVoiceItem) {
            collectors.bound { bind(voiceItem) }
            when (voiceItem) {
                is VoiceItem.CloneVoiceItem -> {

                    val cloneVoice = voiceItem.cloneVoice
                    // executePendingBindings applies the new state at once rather than on the next
                    // frame, so a recycled row does not briefly show the previous item's state.
                    val state = valneTroActions.uiState(cloneVoice)
                    binding.setVariable(BR.uiState, state)
                    binding.executePendingBindings()
                    val context = itemView.context
                    ImageLoader.load(
                        context,
                        CoverImage.CoverUrl(voiceItem.remoteAvatarUrl ?: ""),
                        binding.avatar.avatarView
                    )



                    // The status is read once here, so the click handler judges the state as it
                    // was at bind time.
                    val status = cloneVoice.status
                    itemView.onClick {
                        handleItemClick(voiceItem, status, this@VoiceViewHolder, it)
                    }
                    // The voice must be NORMAL and equal to selectedVoice. For example, a selected
                    // voice whose status is FAILED shows no check and starts no collectors.
                    val selected =
                        if (status != VoiceState.NORMAL) false else selectedVoice == voiceItem

                    binding.avatar.isSelected = selected

                    // Check icon shows only on the selected item
                    binding.checkIcon.visibility = if (selected) View.VISIBLE else View.GONE
                    // Old jobs are cancelled first so that a holder rebound to the same or a new
                    // item never runs two collectors at once. If stateProvider is null, both
                    // coroutines end at once.
                    if (selected) {
                        avatarJob?.cancel()
                        progressJob?.cancel()
                        avatarJob = lifecycleOwner.lifecycleScope.launch {
                            stateProvider?.playingFlow(voiceItem)?.collect { isPlaying ->
                                binding.avatar.setPlaying(isPlaying)
                            }
                        }

                        progressJob = lifecycleOwner.lifecycleScope.launch {
                            stateProvider?.progressFlow(voiceItem)?.collect { progress ->
                                binding.avatar.setProgress(progress)
                            }
                        }
                    } else {
                        // Clears the playing look so a recycled row does not keep the state of its
                        // previous item.
                        progressJob?.cancel()
                        avatarJob?.cancel()
                        binding.avatar.setPlaying(false)
                        binding.avatar.isSelected = false
                    }
                }

                else -> {}
            }
        }
    }

    override fun onBindViewHolder(holder: VoiceViewHolder, position: Int) {
        val item = voiceItems[position]
        // Items that are not BaseVoiceItem are skipped without any binding.
        if (item !is VoiceItem.BaseVoiceItem) return
        holder.bind(item)
    }


    override fun getItemCount(): Int {
        return voiceItems.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): VoiceViewHolder {
        val binding = ItemMyVoiceBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        // Each holder keeps the listener the adapter had when that holder was created.
        return VoiceViewHolder(binding, listener)
    }

    companion object {
    }

}
