/*
 * Dialog that shows one note together with its quoted source text; newInstance stores both strings
 * in the arguments bundle, and bindArguments reads them back. An optional edit callback runs when
 * the edit icon is tapped, and the dialog then closes, while the drag handle and close icon only
 * dismiss it.
 */
package com.solviria.app.reader.widget.note

import android.os.Bundle
import app.reader.databinding.ScrollableDialogBaseBinding
import com.solviria.app.core.extensions.setOnSafeClick as setDebouncedClick
import com.solviria.app.reader.R
import eightbitlab.com.blurview.BlurView
import telsaria.TelsaRiaData

class SingleNoteDialog : BaseNoteDialog<ScrollableDialogBaseBinding>(R.layout.dialog_single_note) {

    companion object {
        fun newInstance(noteText: String, quoteText: String): SingleNoteDialog {
            return SingleNoteDialog().apply {
                arguments = Bundle().apply {
                    putString("note_text", noteText)
                    putString("quote_text", quoteText)
                }
            }
        }
    }

    private var editCallback: (() -> Unit)? = null

    fun setEditCallback(callback: (() -> Unit)?) {
        editCallback = callback
    }

    override fun getBlurView(): BlurView = binding.blurView

    /**
     * Hands the base dialog the gesture root view and both scroll views, one for the note and one
     * for the quote.
     */
    override fun getBlurParams(): TelsaRiaData {
        return TelsaRiaData(
            true,
            R.id.gestureRootView,
            listOf(
                R.id.noteScroll,
                R.id.quoteScroll
            )
        )
    }

    override fun bindArguments() {
        arguments?.let {
            // Missing strings fall back to empty text instead of null.
            val noteText = it.getString("note_text") ?: ""
            val quoteText = it.getString("quote_text") ?: ""

            // 设置笔记内容为主要标题显示
            binding.titleText.text = noteText
            // 设置原文为文本显示
            binding.messageText.text = quoteText
        }
    }

    override fun initClickListeners() {
        super.initClickListeners()
        // 编辑按钮点击，回调编辑并关闭弹窗
        binding.iconView.setDebouncedClick {
            // The callback runs before dismiss, so it fires while the dialog is still showing;
            // with no callback set, the tap only closes the dialog.
            editCallback?.invoke()
            dismiss()
        }

        // 滑动关闭按钮点击，关闭弹窗
        binding.dragHandle.setDebouncedClick {
            dismiss()
        }

        // 关闭按钮点击，关闭弹窗
        binding.closeIcon.setDebouncedClick {
            dismiss()
        }
    }
}
