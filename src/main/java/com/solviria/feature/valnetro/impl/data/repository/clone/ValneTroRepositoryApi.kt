/*
 * Declares the operations the voice-clone feature needs. These cover recording a sample and
 * observing its amplitude, picking sample languages and texts, reading file metadata, submitting
 * samples and creating clone tasks, and listing, saving, editing, downloading and deleting clone
 * voices. Observable state is exposed as Flow and StateFlow. One-shot server calls return Result.
 */
package com.solviria.feature.valnetro.impl.data.repository.clone

import android.content.Context
import android.net.Uri
import com.solviria.app.core.handler.download.IDownloader.DownloadProgress
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.FileMetadata
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.impl.data.datasource.local.recorder.AudioRecorderException
import com.solviria.feature.valnetro.impl.data.model.domain.SampleLanguage
import com.solviria.feature.valnetro.impl.data.model.domain.VoiceSubmitProcessState
import com.solviria.feature.valnetro.impl.data.model.dto.request.EditCloneVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.request.SaveCloneVoiceRequest
import java.io.File
import java.io.IOException
import kl.AudioRecorderConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import callback.Action

/**
 * Implementations expose both suspend calls and plain calls that return flows.
 */
interface ValneTroRepositoryApi {
    fun observeAmplitude(): Flow<Float>
    fun observeLoading(): StateFlow<Boolean>
    fun setKeepAlive(alive: Boolean)
    suspend fun getDefaultSampleLanguage(): SampleLanguage
    suspend fun getSampleLanguages(): List<SampleLanguage>
    suspend fun getSampleText(languageTag: String): String
    /**
     * The StateFlow always holds a current list that collectors can read at once.
     */
    fun getCloneVoices(): StateFlow<List<CloneVoice>>

    /** Fetches the signed-in user's voices from the server again. */
    fun fetchCloneVoices()

    /**
     * The returned predicate can be applied to each CloneVoice, for example to filter the list
     * from getCloneVoices.
     */
    fun getVoiceFilter(): (CloneVoice) -> Boolean
    fun canCreateCloneVoice(maxCloneVoice: Int): Boolean
    /**
     * Returns null when no voice matches voiceId.
     */
    suspend fun getCloneVoice(voiceId: String): CloneVoice?
    suspend fun deleteCloneVoice(voiceId: String): Result<Unit>
    /**
     * Emits the submission states, which may be null, as upload and task creation advance.
     */
    suspend fun submitCloneSampleFile(filePath: String): Flow<VoiceSubmitProcessState?>
    fun downloadCloneVoice(voiceId: String, url: String): Flow<DownloadProgress?>
    /**
     * A null result means no metadata was read for the uri.
     */
    suspend fun readMetadata(context: Context, uri: Uri): FileMetadata?
    suspend fun createCloneTask(metadata: FileMetadata): Result<String>
    suspend fun saveCloneVoice(request: SaveCloneVoiceRequest): Result<Unit>
    suspend fun editCloneVoice(request: EditCloneVoiceRequest): Result<Unit>

    @Throws(AudioRecorderException::class, IOException::class)
    fun startRecording(config: AudioRecorderConfig)
    fun observeRecordingFile(): Action<String>
    fun getCacheFile(): File
    fun cancelRecording()
}
