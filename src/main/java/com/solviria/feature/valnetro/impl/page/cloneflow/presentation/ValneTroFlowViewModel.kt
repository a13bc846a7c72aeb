package com.solviria.feature.valnetro.impl.page.cloneflow.presentation

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.solviria.app.core.model.Result
import com.solviria.feature.valnetro.impl.data.model.dto.request.SaveCloneVoiceRequest
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroRepositoryApi
import kl.AudioRecorderConfig
import java.io.File

/** The clone flow's work: a recorded or picked sample becomes a clone task, whose voice the user names and keeps. */
class ValneTroFlowViewModel(private val repository: ValneTroRepositoryApi) : ViewModel() {

    /** The text to read aloud while recording, in the default sample language. */
    suspend fun sampleText(): String = repository.getSampleText(repository.getDefaultSampleLanguage().languageTag)

    fun startRecording() = repository.startRecording(AudioRecorderConfig())

    /** Stops the recording: the recorded file. */
    fun stopRecording(): Uri = Uri.fromFile(File(repository.observeRecordingFile().invoke()))

    /** Uploads the sample at [uri] and makes its clone task: the new voice's id. */
    suspend fun clone(context: Context, uri: Uri): Result<String> {
        val metadata = repository.readMetadata(context, uri) ?: return Result.Failed(-1, "unreadable sample")
        return repository.createCloneTask(metadata)
    }

    /** Names the voice and keeps it among "my voices". */
    suspend fun save(voiceId: String, name: String): Result<Unit> =
        repository.saveCloneVoice(SaveCloneVoiceRequest(voiceId, name))
}
