/*
 * Carries out the delete and rename actions of a "my voices" row. Each shows a dialog through
 * params.baseViewModel and, on confirm, launches the repository call in that view model's scope.
 * Delete failures are only logged and rename results are not checked, so nothing is shown to the
 * user after either call.
 */
package com.solviria.feature.valnetro.impl.page.myvoice

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.model.Result
import com.solviria.app.resource.R
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.impl.data.model.dto.request.EditCloneVoiceRequest
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroRepositoryApi
import dialog.DialogButton
import dialog.DialogHandle
import dialog.DialogParams
import dialog.DialogSection
import dialog.TextValue
import kotlinx.coroutines.launch
import logging.Logger
import valnetro.MyVoiceItemActions
import valnetro.MyVoiceItemParams

/** A "my voices" row's delete and rename, asked through the host's dialogs, done by the clone repository. */
class MyVoiceItemActionHandler(
    private val context: Context,
    private val params: MyVoiceItemParams,
    private val repository: ValneTroRepositoryApi,
) : MyVoiceItemActions {

    override fun delete(cloneVoice: CloneVoice) {
        // onDeleteConfirmed runs before the request so the host can react at once. If the
        // repository then fails, including its refusal of a voice in use, the failure is only
        // logged.
        params.baseViewModel.showDialog(
            DialogParams.Description(
                section = DialogSection.message().copy(text = TextValue.Res(R.string.str_my_voices__sure_to_delete_voice_desc)),
                title = context.getString(R.string.str_my_voices__sure_to_delete_voice_tip),
                positiveButton = DialogButton.confirm().copy(
                    text = TextValue.Res(R.string.str_my_voices__delete),
                    onClick = {
                        params.onDeleteConfirmed(cloneVoice)
                        params.baseViewModel.viewModelScope.launch {
                            val result = repository.deleteCloneVoice(cloneVoice.voiceId)
                            if (result !is Result.Success) Logger.warn(TAG, "delete failed: ${cloneVoice.voiceId}")
                        }
                    },
                ),
                negativeButton = DialogButton.cancel().copy(text = TextValue.Res(R.string.str_my_voices__cancel)),
            )
        )
    }

    override fun rename(cloneVoice: CloneVoice) {
        // Gives the typed text to the confirm action, which reads it only when pressed.
        val input = DialogHandle()
        params.baseViewModel.showDialog(
            DialogParams.EditText(
                text = TextValue.Text(cloneVoice.name),
                textSource = input,
                title = context.getString(R.string.str_my_voices__edit),
                positiveButton = DialogButton.confirm().copy(onClick = {
                    val title = input.getText().trim()
                    if (title.isNotEmpty() && title != cloneVoice.name) {
                        // Runs only for a trimmed, non-empty name that differs from the current
                        // one, so a blank or unchanged name sends nothing. On success the
                        // repository writes the server's copy locally; a failure goes unreported.
                        params.baseViewModel.viewModelScope.launch {
                            repository.editCloneVoice(EditCloneVoiceRequest(cloneVoice.voiceId, title = title))
                        }
                    }
                }),
            )
        )
    }

    companion object {
        private const val TAG = "MyVoiceItemActionHandler"
    }
}
