package com.solviria.app.reader.widget

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import app.reader.databinding.DialogShareDeleteConfirmBinding
import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.share.ShareBook
import dialog.TextValue

/**
 * Asks before books are deleted. Shared books are named, since deleting them ends their shares;
 * confirming hands every book on, with whether the file should go from this device too.
 */
class DeleteConfirmDialog : DialogFragment() {
    private var shareBooks: List<ShareBook> = emptyList()
    private var normalBooks: List<ShareBook> = emptyList()
    private var warningText: TextValue? = null
    private var warningClickTipText: TextValue? = null
    private var onConfirm: ((List<ShareBook>, Boolean) -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null

    fun setOnConfirmListener(listener: (List<ShareBook>, Boolean) -> Unit) {
        onConfirm = listener
    }

    fun setOnDismissListener(listener: () -> Unit) {
        onDismiss = listener
    }

    fun setWarningText(text: TextValue?) {
        warningText = text
    }

    fun setWarningClickTipText(text: TextValue?) {
        warningClickTipText = text
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.dialog_share_delete_confirm, container, false)
        val binding = DialogShareDeleteConfirmBinding(null, root)
        showText(binding.tvWarning, warningText)
        showText(binding.tvWarningTip, warningClickTipText)
        binding.tvSharedBooks.isVisible = shareBooks.isNotEmpty()
        binding.tvSharedBooks.text = shareBooks.joinToString("\n") { it.title }
        binding.btnCancel.setOnClickListener { dismiss() }
        binding.btnConfirm.setOnClickListener {
            onConfirm?.invoke(shareBooks + normalBooks, binding.cbPhysicalDelete.isChecked)
            dismiss()
        }
        return root
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss?.invoke()
    }

    private fun showText(view: android.widget.TextView, text: TextValue?) {
        view.isVisible = text != null
        view.text = text?.resolve(view.context)
    }

    companion object {
        fun newInstance(shareBooks: ArrayList<ShareBook>, normalBooks: ArrayList<ShareBook>): DeleteConfirmDialog =
            DeleteConfirmDialog().apply {
                this.shareBooks = shareBooks
                this.normalBooks = normalBooks
            }
    }
}
