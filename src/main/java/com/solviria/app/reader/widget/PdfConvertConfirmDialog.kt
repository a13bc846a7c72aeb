/*
 * Shows a centred, full-width confirmation dialog about switching to PDF, with a "don't remind"
 * checkbox. newInstance stores the confirm and cancel callbacks. Confirm passes the checkbox state
 * to onConfirm, emits an analytics event and dismisses, while cancel calls onCancel and dismisses.
 * A show event is emitted on every resume.
 */
package com.solviria.app.reader.widget

import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import androidx.databinding.DataBindingUtil
import com.solviria.app.core.extensions.setOnSafeClick as onClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseDialog
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import app.reader.databinding.BaseDialogBinding
import telsaria.TelsaRiaData
import analytics.ShowEvent
import analytics.ReaderEvent

class PdfConvertConfirmDialog : BaseDialog() {

    private var onConfirm: ((Boolean) -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    /**
     * Mirrors the checkbox and stays false until the user toggles it.
     */
    private var convertChecked = false

    /**
     * Assigned in onViewCreated, and every click listener depends on it.
     */
    private lateinit var binding: BaseDialogBinding

    override fun getLayoutRes(): Int = R.layout.dialog_pdf_convert_confirm

    override fun setupWindow() {
        isCancelable = true
        dialog?.window?.let { window ->
            window.setGravity(Gravity.CENTER)
        }
    }

    override fun getTelsaRiaData(): TelsaRiaData {
        return TelsaRiaData()
    }

    override fun onDialogCreated() {
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Binds the already inflated content view, so the layout from getLayoutRes must be a data
        // binding layout or this throws.
        binding = DataBindingUtil.bind(contentView())!!
        setupContentViews()
    }

    private fun setupContentViews() {
        // 取消
        binding.btnCancel.onClick { onCancelClicked(it) }

        // 确认
        binding.btnConfirm.onClick { onConfirmClicked(it) }

        // 复选框
        binding.cbDontRemind.setOnCheckedChangeListener { compoundButton, isChecked ->
            onConvertCheckedChanged(compoundButton, isChecked)
        }
    }

    private fun onCancelClicked(view: View) {
        onCancel?.invoke()
        dismiss()
    }

    private fun onConfirmClicked(view: View) {
        // The analytics event is sent even when no onConfirm was supplied.
        onConfirm?.invoke(convertChecked)
        Reader.emitAnalytics(ReaderEvent("Reader_Click_SwitchToPDF"))
        dismiss()
    }

    private fun onConvertCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
        convertChecked = isChecked
    }

    override fun setupWindowLayout() {
        super.setupWindowLayout()
        // 设置弹窗宽度
        val dialogWindow = dialog?.window
        if (dialogWindow != null) {
            val attributes = dialogWindow.attributes
            // Full screen width and height sized to the content. The modified attributes are
            // assigned back to the window so they take effect.
            attributes.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT
            attributes.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            dialogWindow.attributes = attributes
        }
    }

    override fun onResume() {
        super.onResume()
        // Fires on each resume, so returning to a dialog that is still open counts as another
        // show.
        Reader.emitAnalytics(ShowEvent("Reader_Show_ConvertConfirm"))
    }

    companion object {
        /**
         * Either callback may be null, and then that button only dismisses the dialog. Confirm
         * still emits its analytics event.
         */
        fun newInstance(onConfirm: ((Boolean) -> Unit)?, onCancel: (() -> Unit)?): PdfConvertConfirmDialog {
            return PdfConvertConfirmDialog().apply {
                this.onConfirm = onConfirm
                this.onCancel = onCancel
            }
        }
    }

}
