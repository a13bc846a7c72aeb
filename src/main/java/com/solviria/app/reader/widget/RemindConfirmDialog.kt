/*
 * Shows a centered confirmation dialog whose title, message and confirm-button texts come from
 * string resource ids given to newInstance, with a day or night color scheme chosen by a flag. The
 * ids and the flag travel in the fragment arguments and are read back in setupContentViews once
 * onViewCreated has bound the content view. A "don't remind" checkbox keeps confirmChecked up to
 * date. The confirm button hands that value to the callback from setOnConfirmListener and then
 * dismisses; the cancel button runs the setOnCancelListener callback and dismisses.
 */
package com.solviria.app.reader.widget

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import com.solviria.app.core.R
import com.solviria.app.core.extensions.setOnSafeClick as setOnDebouncedClickListener
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseDialog
import app.reader.databinding.BaseDialogBinding
import telsaria.TelsaRiaData

class RemindConfirmDialog : BaseDialog() {

    private lateinit var binding: BaseDialogBinding
    /**
     * Callbacks live only in these fields, not in the arguments, so they must be set on the same
     * instance that is shown; when a callback is null its button still dismisses.
     */
    private var onConfirm: ((Boolean) -> Unit)? = null
    private var onCancel: (() -> Unit)? = null

    /**
     * Mirrors the checkbox state and stays false until the user ticks it, so confirming without
     * touching the checkbox passes false.
     */
    private var confirmChecked: Boolean = false

    companion object {
        /**
         * Each id must name a text resource, because setupContentViews passes it to
         * resources.getText; the keys written here must match the keys read there.
         */
        fun newInstance(titleRes: Int, contentRes: Int, sureRes: Int, isNight: Boolean): RemindConfirmDialog {
            return RemindConfirmDialog().apply {
                arguments = bundleOf("title" to titleRes, "content" to contentRes, "sure_txt" to sureRes, "night_mode" to isNight)
            }
        }
    }

    override fun getLayoutRes(): Int = com.solviria.app.reader.R.layout.dialog_pdf_convert_confirm

    override fun getConfig(): TelsaRiaData = TelsaRiaData()

    override fun onCreateViewHook() {}

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // The binding has to exist before setupContentViews runs, because every view access there
        // goes through this lateinit field.
        binding = DataBindingUtil.bind<BaseDialogBinding>(getContentView())!!
        setupContentViews()
    }

    override fun configureDialog() {
        // Back press may dismiss the dialog, but a touch outside the card does not.
        isCancelable = true
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.setCanceledOnTouchOutside(false)
    }

    private fun setupContentViews() {
        val titleRes = requireArguments().getInt("title")
        val contentRes = requireArguments().getInt("content")
        val sure_txt = requireArguments().getInt("sure_txt")
        val isNightMode = requireArguments().getBoolean("night_mode")

        binding.tvContent.text = resources.getText(titleRes)
        binding.tvTitle.text = resources.getText(contentRes)
        binding.btnConfirm.text = resources.getText(sure_txt)
        // Colors are applied only while the fragment has a context; the night flag selects the
        // dark card and gray cancel tint, otherwise the light palette is used.
        context?.let { ctx ->
            if (isNightMode) {
                binding.dialogCardView.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.core_color_27272A))
                binding.tvContent.setTextColor(ContextCompat.getColor(ctx, R.color.core_color_white))
                binding.tvTitle.setTextColor(ContextCompat.getColor(ctx, R.color.core_color_A1A1AA))
                binding.cbDontRemind.setTextColor(ContextCompat.getColor(ctx, R.color.core_color_white))
                binding.cbDontRemind.setButtonDrawable(com.solviria.app.reader.R.drawable.btn_remind_check_night)
                binding.btnCancel.setTextColor(ContextCompat.getColor(ctx, R.color.core_color_white))
                binding.btnCancel.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.core_color_52525B))
                binding.btnConfirm.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.core_color_752BDA))
            } else {
                binding.dialogCardView.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.core_color_white))
                binding.tvContent.setTextColor(ContextCompat.getColor(ctx, R.color.core_color_text_1))
                binding.tvTitle.setTextColor(ContextCompat.getColor(ctx, R.color.core_color_text_2))
                binding.cbDontRemind.setTextColor(ContextCompat.getColor(ctx, R.color.core_color_text_1))
                binding.cbDontRemind.setButtonDrawable(com.solviria.app.reader.R.drawable.btn_remind_check_day)
                binding.btnCancel.setTextColor(ContextCompat.getColor(ctx, R.color.core_color_text_1))
                binding.btnCancel.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.core_color_F5F5FA))
                binding.btnConfirm.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.core_color_8731ff))
            }
        }

        binding.btnCancel.setOnDebouncedClickListener {
            onCancel?.invoke()
            dismiss()
        }

        // The callback runs before dismiss, so it receives the checkbox value current at the
        // moment of the click.
        binding.btnConfirm.setOnDebouncedClickListener {
            onConfirm?.invoke(confirmChecked)
            dismiss()
        }
        binding.cbDontRemind.setOnCheckedChangeListener { _, isChecked ->
            confirmChecked = isChecked
        }
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart, once the dialog window exists, to stretch it to the full screen width
        // while its height follows the content.
        dialog?.window?.let { window ->
            val layoutParams = window.attributes?.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            window.attributes = layoutParams
        }
    }

    fun setOnCancelListener(listener: () -> Unit) {
        onCancel = listener
    }

    fun setOnConfirmListener(listener: (Boolean) -> Unit) {
        onConfirm = listener
    }
}
