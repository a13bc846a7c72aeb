/*
 * Shows a common description dialog with a title and message from string resources, the message
 * formatted with maxCount. Its single confirm button calls an empty handler, and onDismiss is
 * passed through unchanged.
 */
package valnetro.ui

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import logging.Logger
import com.solviria.app.resource.R
import dialog.DialogParams
import dialog.DialogButton
import dialog.DialogSection
import dialog.TextValue
import dialog.showCommonDialog

/**
 * Unlike the clone-method dialog, this returns nothing, so callers cannot tell whether it
 * appeared.
 */
fun LifecycleOwner.showCloneVoiceLimitDialog(
    context: Context,
    maxCount: Int,
    onDismiss: (() -> Unit)?,
) {
    Logger.debug("CloneVoiceLimitDialog", "showCloneVoiceLimitDialog: maxCount=$maxCount")
    // With negativeButton set to null, only the confirm button shows. maxCount is formatted into
    // the message text once, when these params are built.
    showCommonDialog(
        context = context,
        dialogData = DialogParams.Description(
            tag = "dialog_id_clone_voice_limit",
            header = DialogSection.title().copy(
                TextValue.Res(R.string.str_my_voices__add_voices_limit_title)
            ),
            section = DialogSection.message().copy(
                TextValue.Text(context.getString(R.string.str_my_voices__add_voices_limit_desc, maxCount))
            ),
            positiveButton = DialogButton.confirm().copy(
                text = TextValue.Res(R.string.str_got_it),
                onClick = { onGotItClick() },
            ),
            negativeButton = null,
            onDismiss = onDismiss,
        ),
    )
}

// 点击"我知道了"后的处理，当前为空实现
private fun onGotItClick() {
}
