/*
 * Shows a bottom-anchored dialog for writing a note about a quoted passage. The factory packs the
 * quote, starting text, chapter title and optional page into arguments, which initData reads back
 * into fields and shows. initViews binds the layout, attaches a watcher that cuts input beyond
 * 2000 characters and reports each change, then opens the keyboard after a short delay. Submitting
 * passes the trimmed text to the submit listener and dismisses, while the blank area and cancel
 * only dismiss. The submit button is enabled only while the trimmed text is non-empty.
 */
package com.solviria.app.reader.widget

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import androidx.databinding.DataBindingUtil
import app.reader.databinding.DialogEditNoteBinding
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setOnSafeClick as setOnSingleClickListener
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseDialog
import com.solviria.app.resource.R
import telsaria.TelsaRiaData

class EditNoteDialog: BaseDialog() {

    private var textChangedListener: ((String) -> Unit)? = null
    private var submitListener: ((String) -> Unit)? = null

    private var quote = ""
    private var initPendingEditNoteText = ""
    private var chapterTitle = ""
    /**
     * Null means no page number was given, and the page number view is then left unchanged.
     */
    private var pagePosition : Int? = null

    private lateinit var binding : DialogEditNoteBinding
    private val config = TelsaRiaData()


    companion object Factory {

        fun newInstance(
            quote: String,
            initPendingEditNoteText: String,
            chapterTitle: String?,
            pagePosition: Int?
        ) =
            EditNoteDialog().apply {
                arguments = Bundle().apply {
                    putString("quote", quote)
                    putString("initPendingEditNoteText", initPendingEditNoteText)
                    putString("chapterTitle", chapterTitle)
                    // The page is stored only when present, so readArguments can tell "no page"
                    // apart from page 0 with containsKey.
                    pagePosition?.let {
                        putInt("pagePosition", it)
                    }
                }
            }
    }

    override fun getConfig(): TelsaRiaData {
        return config
    }

    override fun getLayoutId(): Int {
        return com.solviria.app.reader.R.layout.dialog_edit_note
    }

    override fun setupWindow() {
        setCancelable(true)

        dialog?.window?.run {
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation)
        }
    }

    override fun initViews(view: View) {
        super.initViews(view)
        try {
            binding =
                DataBindingUtil.bind<DialogEditNoteBinding>(getRootView())!!
        } catch (e: Exception) {
            e.printStackTrace()
        }

        binding.noteEt.addTextChangedListener(object : TextWatcher {
            // Kept per watcher: it resets once the text is back at 2000 characters or fewer, so a
            // later overflow shows the toast again.
            private var toastShowed = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Notes are capped at 2000 characters; the toast is shown once per overflow.
                val newText = if (s != null) {
                    if (s.length > 2000) {
                        // The watcher is detached around setText so the replacement does not
                        // re-enter afterTextChanged, then re-attached. For example, pasting up to
                        // 2050 characters keeps the first 2000 and puts the cursor at position
                        // 2000.
                        binding.noteEt.removeTextChangedListener(this)
                        val cleanStr = s.subSequence(0, 2000).toString()
                        binding.noteEt.setText(cleanStr)
                        binding.noteEt.setSelection(cleanStr.length)
                        binding.noteEt.addTextChangedListener(this)

                        if (!toastShowed) {
                            ToastUtils.showShort(R.string.str_a_maximum_of_characters_can_be_input)
                            toastShowed = true
                        }
                        cleanStr
                    } else {
                        toastShowed = false
                        s.toString()
                    }
                } else {
                    ""
                }

                // Runs for both cut and uncut text, so the submit button state and the outside
                // listener always see the text the field actually holds.
                onInputChanged(newText)
            }
        })
        
        showKeyboardDelayed()
        binding.blankView.setOnSingleClickListener { dismissOnBlankClick() }
        binding.cancelNoteTv.setOnSingleClickListener { dismissOnCancelClick() }
        binding.submitNoteTv.setOnSingleClickListener { submitNote() }
    }

    override fun initData() {
        readArguments()
        fillPendingNoteText()
        bindQuoteViews()
    }

    fun setTextChangedListener(l: ((String) -> Unit)?) {
        textChangedListener = l
    }

    fun setSubmitListener(l: ((String) -> Unit)?) {
        submitListener = l
    }

    private fun showKeyboardDelayed() {
        // Posted on the EditText's queue, so the keyboard opens on the main thread 200 ms later
        // rather than during setup.
        binding.noteEt.postDelayed({
            showKeyboardAndMoveCursorToEnd()
        }, 200)
    }

    private fun showKeyboardAndMoveCursorToEnd() {
        KeyboardUtils.showSoftInput(binding.noteEt)
        // The cursor goes to the end so that pre-filled note text is continued, not typed over.
        binding.noteEt.setSelection(binding.noteEt.text.toString().length)
    }

    private fun dismissOnBlankClick() {
        KeyboardUtils.hideSoftInput(binding.noteEt)
        dismiss()
    }

    private fun dismissOnCancelClick() {
        KeyboardUtils.hideSoftInput(binding.noteEt)
        dismiss()
    }

    private fun submitNote() {
        AnalyticsUtil.logEvent("rdify_ainvest_reader_notesave_elementClick")
        KeyboardUtils.hideSoftInput(binding.noteEt)
        // The listener gets the trimmed text. The text-changed listener instead receives untrimmed
        // text, so the two can differ by leading and trailing whitespace.
        submitListener?.invoke(getInputText())
        dismiss()
    }

    private fun getInputText(): String {
        return binding.noteEt.text.toString().trim()
    }

    private fun readArguments() {
        arguments?.apply {
            quote = getString("quote") ?: ""
            initPendingEditNoteText = getString("initPendingEditNoteText") ?: ""
            chapterTitle = getString("chapterTitle") ?: ""
            // getInt would return 0 for a missing key; containsKey keeps an absent page as null.
            pagePosition = if (containsKey("pagePosition")) getInt("pagePosition") else null
        }
    }

    private fun fillPendingNoteText() {
        binding.noteEt.setText(initPendingEditNoteText)
    }

    private fun bindQuoteViews() {
        binding.quoteChapterTv.text = chapterTitle
        // The chapter label and its icon are hidden together whenever the title is empty,
        // including when none was passed.
        binding.quoteChapterTv.visibility = if (chapterTitle.isNotEmpty()) View.VISIBLE else View.GONE
        binding.quoteIconIv.visibility = if (chapterTitle.isNotEmpty()) View.VISIBLE else View.GONE
        binding.quoteTv.text = quote
        pagePosition?.let {
            binding.pageNumberTv.text = getString(R.string.str_reader_page_number_format, it.toString())
        }
    }

    private fun onInputChanged(newText: String) {
        updateSubmitButton()
        // Receives the untrimmed text, at most 2000 characters.
        textChangedListener?.invoke(newText)
    }

    private fun updateSubmitButton() {
        // Whitespace-only input counts as empty, so "   " leaves submit disabled.
        val enabled = getInputText().isNotEmpty()
        binding.submitNoteTv.isEnabled = enabled
        binding.submitNoteTv.setTextColor(
            binding.submitNoteTv.context.resources.getColor(
                if (enabled) {
                    com.solviria.app.core.R.color.core_color_primary_btn_bg_normal
                } else {
                    com.solviria.app.core.R.color.core_color_primary_btn_bg_disabled
                }
            )
        )
    }
}
