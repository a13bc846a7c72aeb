/*
 * Builds an alert dialog from a DialogParams value. showCommonDialog passes DialogUtils.show a tag
 * and a block that sets the style, the layout and an onBind step, and it links the params'
 * onDismiss to the dialog's dismissal. On bind, the card background, header, content section,
 * buttons and title are filled from the params. Description params add a text view with clickable
 * links. EditText params add an input whose text enables the positive button, whose length is
 * capped by a weighted count, and whose error line follows liveText. dismissDialog closes a dialog
 * by the tag in a DismissDialogState.
 */
package dialog

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner
import com.blankj.utilcode.util.KeyboardUtils
import com.solviria.app.core.R
import com.solviria.app.core.extensions.setOnSafeClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.DialogUtils
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialog
import com.solviria.app.core.uicommon.edittext.ActionEditText
import jg.CoreAlertDialogDescriptionBinding
import jg.CoreAlertDialogEdittextBinding
import jg.CoreViewAlertDialogBinding
import logging.Logger
import dialog.DialogButton
import uistate.DismissDialogState
import dialog.DialogSection
import dialog.DialogParams

/**
 * This closes the dialog from showCommonDialog only when state.tag equals the tag that dialog was
 * shown with.
 */
fun LifecycleOwner.dismissDialog(state: DismissDialogState = DismissDialogState()) {
    DialogUtils.dismiss(this, state.tag)
}

fun LifecycleOwner.showCommonDialog(
    context: Context,
    dialogData: DialogParams,
) {
    DialogUtils.show(this, dialogData.tag) {
        configureCommonDialog(dialogData, context)
    }.onDismiss {
        // The caller's onDismiss runs on any dismissal the dialog reports, including those from
        // the buttons below.
        dialogData.invokeDismissCallback()
    }
}

private fun DialogParams.invokeDismissCallback() {
    onDismiss?.invoke()
}

private fun VipDialog.configureCommonDialog(
    dialogData: DialogParams,
    context: Context
) {
    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.IOSAlertDialog)
    // The layout must match CoreViewAlertDialogBinding, the type onBind asks for below.
    setLayoutRes(R.layout.core_view_alert_dialog)
    Logger.d("showCommonDialog", "showCommonDialog: dialogData=${dialogData.title}")
    onBind<CoreViewAlertDialogBinding> {
        bindCommonDialog(dialogData, context, it)
    }
}

private fun VipDialog.bindCommonDialog(
    dialogData: DialogParams,
    context: Context,
    bind: CoreViewAlertDialogBinding,
) {
    dialogData.background?.let { bg ->
        bind.mcv.setCardBackgroundColor(bg.resolve(context))
    }

    bind.bindHeader(dialogData.header, context)
    bind.bindSection(this, dialogData, context)
    // Only EditText params can keep the dialog open on confirm. For any other subtype the safe
    // cast gives null and the value falls back to true.
    bind.bindPositiveButton(
        this,
        dialogData.positiveButton,
        (dialogData as? DialogParams.EditText)?.dismissOnConfirm ?: true,
        context
    )
    bind.bindNegativeButton(this, dialogData, dialogData.negativeButton, context)
    setTitle(dialogData.title)
}

private fun CoreViewAlertDialogBinding.bindHeader(
    header: DialogSection?,
    context: Context
) {
    // The message view is hidden when there is no header or the header has no text. header.color
    // is read only when there is text.
    if (header?.text == null) {
        tvMessege.visibility = View.GONE
    } else {
        tvMessege.visibility = View.VISIBLE
        tvMessege.text = header.text.resolve(context)
        tvMessege.setTextColor(header.color.resolve(context))
    }
}

private fun CoreViewAlertDialogBinding.bindSection(
    dialog: VipDialog,
    dialogData: DialogParams,
    context: Context
) {
    // The when yields the content root view or null. A Description with no section, or a section
    // without text, yields null, and vgContent is then hidden.
    when (dialogData) {
        is DialogParams.Description -> {
            dialogData
                .section
                .takeIf { it != null && it.text != null }?.let { section ->
                    DataBindingUtil.inflate<CoreAlertDialogDescriptionBinding>(
                        dialog.layoutInflater,
                        R.layout.core_alert_dialog__description,
                        vgContent,
                        false
                    )
                        .let {
                            it.acdDescription.setText(section.text?.resolve(context))
                            it.acdDescription.setTextColor(section.color.resolve(context))
                            // LinkMovementMethod makes the link spans in the description text
                            // clickable.
                            it.acdDescription.movementMethod = LinkMovementMethod.getInstance()
                            section.gravity?.let { g -> it.acdDescription.gravity = g.toInt() }
                            it.root
                        }
                }
        }

        is DialogParams.EditText -> run {
            DataBindingUtil.inflate<CoreAlertDialogEdittextBinding>(
                dialog.layoutInflater,
                R.layout.core_alert_dialog__edittext,
                vgContent,
                false
            ).let {
                dialogData.hint?.let { hint -> it.acdEdittext.setHint(hint.resolve(context)) }

                // When no initial text is given, the field is not written and the value is "". An
                // empty value disables the positive button below.
                val editTextValue = dialogData
                    .text
                    ?.resolve(context)
                    ?.toString()
                    ?.let { value ->
                        it.acdEdittext.setText(value)
                        value
                    } ?: ""

                // The positive button starts disabled and dimmed to 0.2 alpha when the initial
                // text is empty or whitespace-only.
                val isOkEnabled = editTextValue.trim().isNotEmpty()
                val alpha = if (isOkEnabled) 1f else 0.2F
                mbPositive.isEnabled = isOkEnabled
                mbPositive.alpha = alpha
                // textSource gets a lambda that reads the field's text each time it is called, so
                // it returns the current input, not the initial one.
                dialogData.textSource.provide { it.acdEdittext.text.toString() }

                // This replaces any filters the layout gave the field. Text set earlier by setText
                // is not checked by it.
                it.acdEdittext.filters = arrayOf(InputFilter { s, start, end, dest, dstart, dend ->
                    filterByLength(dialogData, s, start, end, dest, dstart, dend)
                })
                // After 500 ms the keyboard is shown and the cursor moves past the last character.
                it.acdEdittext.postDelayed({
                    it.acdEdittext.moveCursorToEnd()
                }, 500)
                it.acdEdittext.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) = Unit

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) = Unit

                    override fun afterTextChanged(s: Editable?) {
                        // This uses the same rule as the initial check: "  " disables the button
                        // and dims it to 0.2, while "a " enables it at full alpha. Writing "" to
                        // liveText then hides any error shown, through the observer below.
                        val isOkEnabled = it.acdEdittext.text.toString().trim().isNotEmpty()
                        val alpha = if (isOkEnabled) 1f else 0.2F
                        mbPositive.isEnabled = isOkEnabled
                        mbPositive.alpha = alpha
                        dialogData.liveText?.value = ""
                    }
                })
                // The observer is tied to the dialog's lifecycle. A null or empty message uses
                // INVISIBLE, not GONE, so the error line keeps its space.
                dialogData.liveText?.observe(dialog) { text ->
                    tvError.text = text
                    tvError.visibility = if (text.isNullOrEmpty()) View.INVISIBLE
                    else View.VISIBLE
                }
                it.root
            }
        }
    }?.run {
        // A content view is added to vgContent and shown. When the section yields null, vgContent
        // is GONE instead.
        vgContent.visibility = View.VISIBLE
        vgContent.addView(this)
    } ?: run {
        vgContent.visibility = View.GONE
    }
}

private fun CoreViewAlertDialogBinding.bindPositiveButton(
    dialog: VipDialog,
    positiveButton: DialogButton,
    dismissOnConfirm: Boolean,
    context: Context
) {
    // The positive button is always shown, since positiveButton is not nullable here.
    mbPositive.text = positiveButton.text.resolve(context)

    mbPositive.setTextColor(positiveButton.textColor.resolve(context))
    mbPositive.setBackgroundTintList(
        ColorStateList.valueOf(positiveButton.tint.resolve(context))
    )
    positiveButton.ripple?.let {
        mbPositive.setRippleColor(ColorStateList.valueOf(it.resolve(context)))
    }

    // When dismissOnConfirm is true, the dialog closes before onClick runs. When it is false, the
    // dialog stays open after the click.
    mbPositive.setOnSafeClick {
        if (dismissOnConfirm) dialog.dismiss()
        positiveButton.onClick?.invoke()
    }
}

private fun CoreViewAlertDialogBinding.bindNegativeButton(
    dialog: VipDialog,
    dialogData: DialogParams,
    negativeButton: DialogButton?,
    context: Context
) {
    // A null negativeButton hides the button, leaving only the positive one.
    if (negativeButton == null) {
        mbNegative.visibility = View.GONE
    } else {
        mbNegative.visibility = View.VISIBLE
        mbNegative.text = negativeButton.text.resolve(context)
        mbNegative.setTextColor(negativeButton.textColor.resolve(context))
        mbNegative.setBackgroundTintList(
            ColorStateList.valueOf(negativeButton.tint.resolve(context))
        )
        negativeButton.ripple?.let {
            mbNegative.setRippleColor(ColorStateList.valueOf(it.resolve(context)))
        }

        mbNegative.setOnSafeClick {
            // For EditText params, the keyboard is hidden through the dialog's window before
            // dismissing. This is skipped when the dialog or its window is null.
            if (dialogData is DialogParams.EditText) {
                dialog.dialog?.window?.run {
                    KeyboardUtils.hideSoftInput(this)
                }
            }
            dialog.dismiss()
            negativeButton.onClick?.invoke()
        }
    }
}

// Rejects input once the resulting text exceeds maxLength; Chinese characters count as two.
private fun filterByLength(
    dialogData: DialogParams,
    s: CharSequence,
    start: Int,
    end: Int,
    spanned: Spanned,
    dstart: Int,
    dend: Int
): CharSequence? {
    // This builds the text as it would be after the edit: dest with [dstart, dend) replaced by
    // s[start, end). For example, inserting "c" at 1 into "ab" gives "acb".
    val dataString = StringBuilder(spanned).apply {
        replace(dstart, dend, s.subSequence(start, end).toString())
    }.toString()
    // The cast relies on this filter being installed only in the EditText branch. A null maxLength
    // returns null, which tells InputFilter to accept the change unaltered.
    val maxLength = (dialogData as DialogParams.EditText).maxLength ?: return null
    var sumLetter = 0
    for (i in dataString.indices) {
        val temp = dataString[i].toString()
        // With maxLength 5, "ab" plus two characters in this range sums to 2 + 2 + 2 = 6, which is
        // over 5, so the edit is rejected.
        if (temp.matches(Regex("[\\u4e00-\\u9fa5]"))) {
            sumLetter += 2
        } else {
            sumLetter++
        }
    }
    if (sumLetter > maxLength) {
        // "" drops the whole inserted text, not just the overflow, so a paste that crosses the
        // limit adds nothing.
        return ""
    }
    return null
}

private fun ActionEditText.moveCursorToEnd() {
    KeyboardUtils.showSoftInput(this)
    // A null text puts the cursor at 0.
    setSelection(text?.length ?: 0)
}
