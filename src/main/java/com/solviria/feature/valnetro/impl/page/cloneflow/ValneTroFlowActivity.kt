/*
 * Runs the voice clone flow in one activity by swapping a page layout into its container for each
 * step. show is the single place that changes step, inflates the page and wires its buttons; clone
 * and save call the ViewModel from lifecycleScope and then call show with the outcome. step and
 * voiceId are saved across recreation, so a restored activity reopens its step and can still save
 * the voice. A finished recording or a picked file goes to clone, and a cancelled pick closes the
 * activity.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.service.ServiceLocator
import com.solviria.app.core.model.Result
import com.solviria.feature.valnetro.api.ValneTroFlowEntry
import com.solviria.feature.valnetro.api.ValneTroParams
import com.solviria.feature.valnetro.impl.R
import com.solviria.feature.valnetro.impl.page.cloneflow.presentation.ValneTroFlowViewModel
import com.solviria.feature.valnetro.impl.page.cloneflow.presentation.ValneTroStepType
import com.solviria.feature.valnetro.impl.widget.RecordButton
import kotlinx.coroutines.launch
import navigation.NavigationRequest
import valnetro.ValneTroService

/**
 * The voice clone flow, opened on the step its [ValneTroParams] name: a sample is recorded (or an
 * audio file picked), cloned, then named and kept among "my voices"; a failed clone offers to start again.
 */
class ValneTroFlowActivity : AppCompatActivity() {

    /** The step the flow shows. */
    var step: ValneTroStepType = ValneTroStepType.Intro
        private set

    /**
     * Which entry point opened the flow; CloneFailed returns to its first step.
     */
    private var entry = ValneTroFlowEntry.Intro
    /**
     * Flipped by each tap on the record button; it is not saved across recreation.
     */
    private var recording = false
    /**
     * Set from a successful clone and read by save, which runs only from the SaveCloneVoice page.
     */
    private var voiceId: String? = null
    private val viewModel by lazy {
        ViewModelProvider(this, ServiceLocator.get(ValneTroService::class.java).createViewModelFactory(null))[ValneTroFlowViewModel::class.java]
    }
    /**
     * Cancelling the picker gives a null uri and closes the whole flow.
     */
    private val pickMedia = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) finish() else clone(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // valueOf throws on a name that is not an entry; launcher writes an entry's name.
        entry = intent.getStringExtra(EXTRA_ENTRY)?.let { ValneTroFlowEntry.valueOf(it) } ?: ValneTroFlowEntry.Intro
        setContentView(R.layout.activity_voice_clone_flow)
        findViewById<View>(R.id.closePageBtn).setOnClickListener { finish() }
        voiceId = savedInstanceState?.getString(EXTRA_VOICE_ID)
        // Cloning is not restored, because its coroutine ends with the old activity's
        // lifecycleScope; the flow falls back to its first step.
        show(savedInstanceState?.getString(EXTRA_STEP)?.let { ValneTroStepType.valueOf(it) }?.takeIf { it != ValneTroStepType.Cloning } ?: firstStep(entry))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_STEP, step.name)
        outState.putString(EXTRA_VOICE_ID, voiceId)
    }

    /** Puts [next]'s page in the flow's container. */
    private fun show(next: ValneTroStepType) {
        step = next
        val container = findViewById<ViewGroup>(R.id.fragmentContainerView).apply { removeAllViews() }
        val layout = when (next) {
            ValneTroStepType.Intro -> R.layout.fragment_voice_clone_intro
            ValneTroStepType.VoiceSampleRecord -> R.layout.fragment_voice_sample_record
            ValneTroStepType.CloneFailed -> R.layout.fragment_clone_failed
            ValneTroStepType.SaveCloneVoice -> R.layout.fragment_save_clone_voice
            ValneTroStepType.MediaFilePick -> R.layout.fragment_media_file_pick
            else -> R.layout.fragment_voice_cloning
        }
        val page = layoutInflater.inflate(layout, container, true)
        when (next) {
            ValneTroStepType.Intro ->
                page.findViewById<View>(R.id.startRecordingBtn).setOnClickListener { show(ValneTroStepType.VoiceSampleRecord) }
            ValneTroStepType.VoiceSampleRecord -> {
                // The page shows before the text arrives; the text is filled in when the asset
                // read finishes.
                lifecycleScope.launch { page.findViewById<TextView>(R.id.sampleTextTv).text = viewModel.sampleText() }
                val button = page.findViewById<RecordButton>(R.id.recordBtn)
                button.setOnClickListener {
                    // The first tap starts recording; the next one stops it and sends the file to
                    // clone.
                    recording = !recording
                    if (recording) viewModel.startRecording() else clone(viewModel.stopRecording())
                    button.setState(if (recording) RecordButton.State.RECORDING else RecordButton.State.IDLE)
                }
            }
            // This page has no buttons: showing it opens the system picker, so restoring this step
            // opens the picker again.
            ValneTroStepType.MediaFilePick -> pickMedia.launch("audio/*")
            ValneTroStepType.CloneFailed ->
                page.findViewById<View>(R.id.cloneAgainBtn).setOnClickListener { show(firstStep(entry)) }
            ValneTroStepType.SaveCloneVoice -> page.findViewById<View>(R.id.saveVoiceBtn).setOnClickListener {
                save(page.findViewById<EditText>(R.id.myVoiceEt).text.toString())
            }
            else -> Unit
        }
    }

    /** The sample at [uri] is uploaded and cloned; its voice is then named. */
    private fun clone(uri: Uri) {
        show(ValneTroStepType.Cloning)
        lifecycleScope.launch {
            val result = viewModel.clone(this@ValneTroFlowActivity, uri)
            // Anything but Success, including Failed for an unreadable sample, leaves voiceId null
            // and leads to CloneFailed.
            voiceId = (result as? Result.Success)?.data
            show(if (voiceId != null) ValneTroStepType.SaveCloneVoice else ValneTroStepType.CloneFailed)
        }
    }

    private fun save(name: String) {
        lifecycleScope.launch {
            // A failed save shows CloneFailed, whose button starts the flow over rather than
            // retrying the save.
            if (viewModel.save(voiceId!!, name) is Result.Success) finish() else show(ValneTroStepType.CloneFailed)
        }
    }

    companion object {
        private const val EXTRA_ENTRY = "valnetro_flow_entry"
        private const val EXTRA_NIGHT = "valnetro_is_night"
        private const val EXTRA_STEP = "valnetro_step"
        private const val EXTRA_VOICE_ID = "valnetro_voice_id"

        /**
         * MediaFileUpload opens on the picker; each other entry maps to the step of the same name.
         */
        fun firstStep(entry: ValneTroFlowEntry): ValneTroStepType = when (entry) {
            ValneTroFlowEntry.Intro -> ValneTroStepType.Intro
            ValneTroFlowEntry.VoiceSampleRecord -> ValneTroStepType.VoiceSampleRecord
            ValneTroFlowEntry.MediaFileUpload -> ValneTroStepType.MediaFilePick
        }

        fun launcher(params: ValneTroParams) = NavigationRequest(
            ValneTroFlowActivity::class.java,
            bundleOf(EXTRA_ENTRY to params.flowEntry.name, EXTRA_NIGHT to params.isNight),
        )
    }
}
