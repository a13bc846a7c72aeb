/*
 * Builds a debug screen where the backend environment, the reader engine override and the TTS
 * server configuration are each picked from a dynamically built radio group. Environment and TTS
 * choices are forwarded to the ViewModel, and its observed LiveData is pushed back onto the radio
 * checks and the custom host and port fields. The engine choice skips the ViewModel and is read
 * from and written to EngineOverrideStore directly. Each time a TTS config value is observed, the
 * endpoint list is redrawn from a fresh ReaderTtsEndpointHelper snapshot.
 */
package com.solviria.app.page.debug

import android.graphics.Color
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.view.children
import androidx.core.view.isVisible
import app.ui.binding.ActivityDebugBinding
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.env.Environment
import com.solviria.app.reader.engine.EngineId
import com.solviria.app.reader.tts.ReaderTtsEndpointHelper
import com.solviria.app.reader.tts.ReaderTtsEndpointHelper.DebugEndpointState
import engine.EngineOverrideStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import logging.Logger

class DebugActivity : BaseVMActivity<ActivityDebugBinding, DebugViewModel>(R.layout.activity_debug) {

    override fun getBindingVariableId(): Int = 26

    override fun shouldApplyWindowFlags(): Boolean {
        return true
    }

    /**
     * The radio groups must be built here, before observeViewModel's sync functions look up
     * buttons by tag. If a group is still empty, the sync loops simply find no children.
     */
    override fun initView() {
        titleBar.setTitleText(com.readify.app.cn.R.string.debug__debug_page)

        buildEnvironmentRadios(binding.envRadioGroup) { env ->
            Logger.log(logTag, "onEnvironmentSelected: env=$env")
            viewModel.selectEnvironment(env)
        }

        buildEngineOptions()

        buildTtsConfigRadios(binding.ttsServerRadioGroup, binding.ttsCustomLayout) { config ->
            Logger.log(logTag, "onTtsServerConfigSelected: config=$config")
            viewModel.selectTtsServerConfig(config)
        }

        // Host and port go to the ViewModel exactly as typed. A null Editable becomes an empty
        // string rather than null.
        binding.saveSettingsButton.setOnClickListener {
            viewModel.saveCustomTtsServer(
                host = binding.customHostEditText.text?.toString().orEmpty(),
                port = binding.customPortEditText.text?.toString().orEmpty()
            )
        }
    }

    /**
     * Each observer pushes stored state onto the views, so the checked radios reflect the
     * ViewModel rather than only the user's last tap.
     */
    override fun observeViewModel() {
        viewModel.environment.observe(this) { env: Environment ->
            syncEnvironmentChecks(env)
        }
        viewModel.ttsServerConfig.observe(this) { config: TtsServerConfig ->
            Logger.log(logTag, "initVMData ttsServerConfig: config=$config")
            syncTtsServerConfigChecks(config)
            binding.ttsCustomLayout.isVisible = (config == TtsServerConfig.CUSTOM)
            // The endpoint list is not observed itself. It is re-read only when a config value
            // arrives, so the rows show a snapshot from that moment.
            renderTtsEndpoints()
        }
        viewModel.customHost.observe(this) { host: String ->
            if (binding.customHostEditText.text.toString() != host) {
                binding.customHostEditText.setText(host)
            }
        }
        viewModel.customPort.observe(this) { port: String ->
            if (binding.customPortEditText.text.toString() != port) {
                binding.customPortEditText.setText(port)
            }
        }
    }

    private fun renderTtsEndpoints() {
        val debugEndpoints = ReaderTtsEndpointHelper.getDebugEndpoints()
        // Clearing first keeps repeated calls from stacking duplicate rows. The empty-state text
        // shows only when the helper returns no endpoints.
        binding.ttsEndpointContainer.removeAllViews()
        binding.ttsEndpointEmptyText.isVisible = debugEndpoints.isEmpty()
        val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        for (endpoint in debugEndpoints) {
            val row = layoutInflater.inflate(
                R.layout.item_debug_tts_endpoint,
                binding.ttsEndpointContainer,
                false
            )
            // The when covers all three states, and each yields a label and a colour. The colour
            // tints the dot view, and the label starts the detail line.
            val (stateDot, stateColor) = when (endpoint.state) {
                DebugEndpointState.HEALTHY -> "健康" to Color.parseColor("#34C759")
                DebugEndpointState.HALF_OPEN -> "半开" to Color.parseColor("#FFB000")
                DebugEndpointState.OPEN -> "熔断" to Color.parseColor("#FF3B30")
            }
            row.findViewById<android.widget.TextView>(R.id.ttsEndpointStateDot).setTextColor(stateColor)
            row.findViewById<android.widget.TextView>(R.id.ttsEndpointAddress).text =
                "${endpoint.host}:${endpoint.port}"

            val detailText = buildString {
                append(stateDot)
                append(" · 权重 ")
                append(endpoint.weight)
                // The estimated half-open time is appended only when the endpoint carries a
                // timestamp. It is formatted as HH:mm:ss in the device locale, so a null timestamp
                // yields just the label and weight.
                endpoint.halfOpenAtEpochMs?.let { halfOpenAt ->
                    append(" · 预计半开 ")
                    append(dateFormat.format(Date(halfOpenAt)))
                }
            }
            row.findViewById<android.widget.TextView>(R.id.ttsEndpointDetail).text = detailText
            row.findViewById<android.widget.TextView>(R.id.ttsEndpointSelected).isVisible = endpoint.isSelected
            binding.ttsEndpointContainer.addView(row)
        }
    }

    /**
     * The default colour arguments call getColor at each call, so they resolve against the
     * activity's current resources.
     */
    private fun buildEnvironmentRadios(
        radioGroup: RadioGroup,
        textSize: Float = 14f,
        textColor: Int = getColor(com.readify.app.cn.R.color.core_color_text_1),
        selectedTextColor: Int = getColor(com.readify.app.cn.R.color.core_color_text_primary),
        onEnvironmentSelected: (Environment) -> Unit
    ) {
        radioGroup.removeAllViews()
        // Each enum constant gets one button, and its tag holds the constant itself. The group
        // listener and syncEnvironmentChecks both match on that tag.
        Environment.values().forEach { env ->
            val radioButton = RadioButton(radioGroup.context).apply {
                text = env.name
                id = View.generateViewId()
                tag = env
                this.textSize = textSize
                setTextColor(textColor)
                layoutParams = RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT
                ).also {
                    // The margin is 8 dp converted to pixels and truncated. For example, a density
                    // of 2.625 gives 21.0, which becomes 21 px.
                    val margin = (8 * resources.displayMetrics.density).toInt()
                    it.setMargins(margin, margin, margin, margin)
                }
                setOnCheckedChangeListener { _, isChecked ->
                    setTextColor(if (isChecked) selectedTextColor else textColor)
                }
            }
            radioGroup.addView(radioButton)
        }

        // This listener sits on the group rather than on each button. The safe cast skips any
        // checked child whose tag is not an Environment.
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            val radioButton = group.findViewById<RadioButton>(checkedId)
            (radioButton.tag as? Environment)?.let { onEnvironmentSelected(it) }
        }
    }

    /**
     * Exactly the button whose tag equals env ends up checked. If no tag matches, every button is
     * unchecked.
     */
    private fun syncEnvironmentChecks(env: Environment) {
        binding.envRadioGroup.children.forEach { child ->
            if (child is RadioButton) {
                child.isChecked = child.tag == env
            }
        }
    }

    private fun buildTtsConfigRadios(
        radioGroup: RadioGroup,
        customLayout: View,
        onConfigSelected: (TtsServerConfig) -> Unit
    ) {
        radioGroup.removeAllViews()
        val colorSecondary = getColor(com.readify.app.cn.R.color.core_color_text_1)
        val colorFocused = getColor(com.readify.app.cn.R.color.core_color_text_primary)

        // Unlike the environment group, selection here is reported by each button's own listener.
        // It is not reported by a group-level listener.
        TtsServerConfig.entries.forEach { config ->
            val radioButton = RadioButton(radioGroup.context).apply {
                text = config.displayName
                id = View.generateViewId()
                tag = config
                this.textSize = 14f
                setTextColor(colorSecondary)
                layoutParams = RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT
                ).also {
                    val margin = (8 * resources.displayMetrics.density).toInt()
                    it.setMargins(margin, margin, margin, margin)
                }
                setOnCheckedChangeListener { _, isChecked ->
                    setTextColor(if (isChecked) colorFocused else colorSecondary)
                    // Checking one button also fires this listener with false on the button being
                    // unchecked, so only the true case reports a selection.
                    if (isChecked) {
                        onConfigSelected(config)
                    }
                }
            }
            radioGroup.addView(radioButton)
        }
    }

    private fun syncTtsServerConfigChecks(config: TtsServerConfig) {
        binding.ttsServerRadioGroup.children.forEach { child ->
            if (child is RadioButton) {
                child.isChecked = child.tag == config
            }
        }
    }

    /**
     * The initial check comes from the stored override. A null override selects the default
     * option, whose engineId is also null.
     */
    private fun buildEngineOptions() {
        val radioGroup = binding.engineRadioGroup
        val colorSecondary = getColor(com.readify.app.cn.R.color.core_color_text_1)
        val colorFocused = getColor(com.readify.app.cn.R.color.core_color_text_primary)

        val currentOverride = EngineOverrideStore.getOverride(this)

        radioGroup.removeAllViews()

        // The default entry carries a null engineId. Choosing it later clears the stored override
        // instead of saving a value.
        val options = arrayOf(
            EngineOption(getString(com.readify.app.cn.R.string.debug__engine_default), null),
            EngineOption("NATIVE", EngineId.NATIVE),
            EngineOption("READIUM", EngineId.READIUM)
        )

        for (option in options) {
            val radioButton = RadioButton(radioGroup.context).apply {
                text = option.displayName
                id = View.generateViewId()
                tag = option.engineId
                this.textSize = 14f
                setTextColor(if (option.engineId == currentOverride) colorFocused else colorSecondary)
                // The initial check is set while building, before the group listener below is
                // attached. Showing the stored value therefore does not write it back to
                // EngineOverrideStore.
                isChecked = (option.engineId == currentOverride)
                layoutParams = RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT
                ).also {
                    val margin = (8 * resources.displayMetrics.density).toInt()
                    it.setMargins(margin, margin, margin, margin)
                }
                setOnCheckedChangeListener { _, isChecked ->
                    setTextColor(if (isChecked) colorFocused else colorSecondary)
                }
            }
            radioGroup.addView(radioButton)
        }

        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            val radioButton = group.findViewById<RadioButton>(checkedId)
            val selectedEngine = radioButton.tag as? EngineId

            // A non-null tag is saved as the override. The default button's null tag falls through
            // to clearOverride.
            if (selectedEngine != null) {
                EngineOverrideStore.setOverride(this, selectedEngine)
            } else {
                EngineOverrideStore.clearOverride(this)
            }
            Logger.log(logTag, "Engine override set to: ${selectedEngine?.name ?: "DEFAULT"}")
        }
    }

    /**
     * Pairs a button label with the engine it selects. A null engineId means no override.
     */
    private data class EngineOption(
        val displayName: String,
        val engineId: EngineId?
    )

    companion object
}
