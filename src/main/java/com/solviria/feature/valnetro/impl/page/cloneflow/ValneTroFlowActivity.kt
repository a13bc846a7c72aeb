package com.solviria.feature.valnetro.impl.page.cloneflow

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.solviria.feature.valnetro.api.ValneTroFlowEntry
import com.solviria.feature.valnetro.api.ValneTroParams
import com.solviria.feature.valnetro.impl.page.cloneflow.presentation.ValneTroStepType
import navigation.NavigationRequest

/** The voice clone flow, opened on the step its [ValneTroParams] name. */
class ValneTroFlowActivity : AppCompatActivity() {

    /** The step the flow shows. */
    var step: ValneTroStepType = ValneTroStepType.Intro
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val entry = intent.getStringExtra(EXTRA_ENTRY)?.let { ValneTroFlowEntry.valueOf(it) } ?: ValneTroFlowEntry.Intro
        step = savedInstanceState?.getString(EXTRA_STEP)?.let { ValneTroStepType.valueOf(it) } ?: firstStep(entry)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_STEP, step.name)
    }

    companion object {
        private const val EXTRA_ENTRY = "valnetro_flow_entry"
        private const val EXTRA_NIGHT = "valnetro_is_night"
        private const val EXTRA_STEP = "valnetro_step"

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
