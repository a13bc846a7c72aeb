/*
 * Shows a dialog pinned to the bottom of the screen where the reader reports problems with one
 * text selection. Categories come from the shared ReaderViewModel and fill the OptionAdapter list.
 * Ticking options or opening the free-text row re-runs updateButtonState, which enables or
 * disables submit. On submit, the chosen names and trimmed custom text go to
 * submitReaderErrorCollection together with the selection, two analytics events are logged with a
 * mapped type string, and the dialog closes. The selection must come through the one-argument
 * constructor; without it the dialog dismisses itself in onCreate.
 */
package com.solviria.app.reader.widget

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseBindingDialog
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.page.note.SelectionOperateData
import app.reader.databinding.ErrorReportBaseBinding
import analytics.ReaderEvent
import telsaria.TelsaRiaData
import kotlinx.coroutines.launch
import logging.Logger

/**
 * Dialog for submitting TTS error reports.
 *
 * User can select predefined error options and optionally write custom text.
 */
class TtsErrorCommitDialog() : BaseBindingDialog<ErrorReportBaseBinding>() {

    /** The selection reported on. It holds the page's views, so a dialog the system recreates has none. */
    lateinit var data: SelectionOperateData
        private set

    /**
     * This is the only path that sets data. The no-argument primary constructor lets the framework
     * re-instantiate the fragment, which then leaves data unset.
     */
    constructor(data: SelectionOperateData) : this() {
        this.data = data
    }

    companion object {}

    data class ErrorOption(
        val id: String,
        val name: String
    )

    /**
     * Scoped to the hosting activity, so it is the same instance that other activityViewModels
     * users in that activity get.
     */
    private val viewModel: ReaderViewModel by activityViewModels()

    /**
     * Returned by getDialogConfig. It starts as a default TelsaRiaData and is replaced in
     * setupDialog.
     */
    private var dialogConfig = TelsaRiaData()

    /**
     * Set in setupRecyclerView. updateButtonState, submitErrorReport and the category collector
     * all read it, so none of them may run before onViewCreated, or the lateinit access throws.
     */
    private lateinit var adapter: OptionAdapter

    /**
     * Filled from the edit text only when submit is clicked, trimmed. Empty means no custom text
     * was given.
     */
    private var otherIssueText: String = ""

    override fun getDialogConfig(): TelsaRiaData = dialogConfig

    override fun getLayoutId(): Int = R.layout.layout_dialog_error_commit

    override fun setupDialog() {
        setStyle(DialogFragment.STYLE_NORMAL, com.solviria.app.core.R.style.BottomDialogStyle)
        isCancelable = true
        dialogConfig = TelsaRiaData(true)
        // If the window is still null at this point, the whole block is skipped.
        dialog?.window?.run {
            setGravity(Gravity.BOTTOM)
            // The dialog spans the full width and is only as tall as its content.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun initVMData() {
        lifecycleScope.launch {
            // Collection stops when the dialog leaves the resumed state and restarts on each
            // resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.categories.collect { options ->
                    adapter.setItems(options.map { ErrorOption(it.id, it.name) })
                    // Re-evaluated after every new list so the button matches the adapter's
                    // selection after setItems.
                    updateButtonState()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated after a rotation or a restore: there is no selection to report on, so it closes.
        if (!::data.isInitialized) dismissAllowingStateLoss()
    }

    override fun onResume() {
        super.onResume()
        // Applied here because the window exists by the time the dialog is resumed.
        dialog?.window?.setWindowAnimations(com.solviria.app.core.R.style.BottomDialogAnimation)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        bindClickListeners()
    }

    private fun setupRecyclerView() {
        binding.optionsRv.layoutManager = LinearLayoutManager(requireContext())
        // The callback given to the adapter re-runs updateButtonState.
        adapter = OptionAdapter {
            updateButtonState()
        }
        binding.optionsRv.adapter = adapter

        // The free-text row starts collapsed and unselected. Its visibility doubles as the "other"
        // selection flag that updateButtonState and the row toggle read.
        binding.otherIssueEt.visibility = View.GONE
        binding.otherIssueLayout.setBackgroundResource(android.R.color.transparent)

        // This matches what updateButtonState yields when nothing is selected.
        binding.submitTv.apply {
            isEnabled = false
            alpha = 0.5f
        }
    }

    private fun bindClickListeners() {
        binding.closeIv.setOnClickListener {
            dismiss()
        }

        binding.cancelTv.setOnClickListener {
            dismiss()
        }

        binding.submitTv.setOnClickListener {
            // The text is read at click time whether or not the field is currently shown.
            otherIssueText = binding.otherIssueEt.text.toString().trim()
            submitErrorReport()
        }

        binding.otherIssueLayout.setOnClickListener {
            // Visibility is the only toggle state, so each tap flips the field, the check icon and
            // the background together.
            val isCurrentlyVisible = binding.otherIssueEt.visibility == View.VISIBLE

            if (isCurrentlyVisible) {
                binding.otherIssueEt.visibility = View.GONE
                binding.otherCheckIv.setImageResource(R.drawable.ic_not_check)
                binding.otherIssueLayout.setBackgroundResource(android.R.color.transparent)
            } else {
                binding.otherIssueEt.visibility = View.VISIBLE
                binding.otherCheckIv.setImageResource(R.drawable.ic_checked)
                binding.otherIssueLayout.setBackgroundResource(com.solviria.app.reader.R.color.reader_tts_error_commit_item_selected_bg)
            }

            updateButtonState()
        }

        binding.otherIssueEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Only afterTextChanged acts. The resulting state depends on selections and field
            // visibility, not on the text itself.
            override fun afterTextChanged(s: Editable?) {
                updateButtonState()
            }
        })
    }

    private fun updateButtonState() {
        Logger.d(getLogTag(), "checkAndUpdateButtonState")

        val hasSelectedOptions = adapter.selectedItems.isNotEmpty()
        val othersSelected = binding.otherIssueEt.visibility == View.VISIBLE

        // For example, with no options and the row collapsed, submit is disabled at 0.5 alpha.
        // Opening the row enables it even while the field is empty.
        val shouldEnable = hasSelectedOptions || othersSelected
        binding.submitTv.isEnabled = shouldEnable
        binding.submitTv.alpha = if (shouldEnable) 1.0f else 0.5f
    }

    private fun submitErrorReport() {
        // Display names joined with commas, e.g. two options give "A,B". With no options this is
        // an empty string.
        val selectedOptions = adapter.selectedItems.joinToString(separator = ",") { it.name }

        val customError = otherIssueText

        val analyticsType = buildString {
            // Option ids map to analytics labels; an unknown id gives an empty label. For example,
            // skip_word plus bad_flow gives "omission,intonation".
            val typeString = adapter.selectedItems
                .map {  option ->
                    when(option.id){
                        "skip_word" -> "omission"
                        "bad_flow" -> "intonation"
                        "pronunciation_error" -> "mispronunciation"
                        "mismatch" -> "mismatch"
                        "robotic_sound" -> "mechanical_noise"
                        "other" -> "other_issues"
                        else -> ""
                    }
                }
                .joinToString(",")
            append(typeString)

            if(otherIssueText.isNotEmpty()){
                // isNotEmpty here is the StringBuilder's own, so the comma is added only after
                // existing labels. With custom text and no options the result is just
                // "other_issues".
                if (isNotEmpty()){
                    append(",other_issues")
                }else{
                    append("other_issues")
                }
            }
        }

        // This event and the one below carry the same type string.
        Reader.emitAnalytics(ReaderEvent("Reader_Click_SubmitCorrection", mapOf(
            "error_type" to analyticsType
        )))

        AnalyticsUtil.logEvent("rdify_ainvest_reader_feedbackModalBar_confirmBtn", mutableMapOf(
            "type" to analyticsType
        ))

        // dismiss comes only after the submit call returns, so the dialog stays open while it
        // runs.
        lifecycleScope.launch {
            viewModel.submitReaderErrorCollection(
                error = selectedOptions,
                errorDetail = customError,
                data = data
            )

            dismiss()
        }
    }

}
