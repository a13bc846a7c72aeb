/*
 * Keeps the user's cloned voices, records voice samples and submits them, and tracks a loading
 * flag. cloneVoices follows whichever database appDatabase holds and fetches the server list each
 * time it subscribes to a new one; refreshCloneVoices overwrites the local copy with that list.
 * Save, edit and delete run inside withLoading and update the local source only when the server
 * answers Success. startRecording sets the recorder field, and observeRecordingFile or
 * cancelRecording clears it, while observeAmplitude samples whatever recorder is current.
 */
package com.solviria.feature.valnetro.impl.data.repository.clone

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import androidx.room.RoomDatabase
import com.solviria.app.core.handler.download.HttpDownloader
import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.core.handler.download.IDownloader.DownloadProgress
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.convertFailure
import com.solviria.app.core.utils.FileMetadata
import com.solviria.app.core.utils.UriFileUtils
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.api.model.VoiceState
import com.solviria.feature.valnetro.data.datasource.local.db.ValneTroLocalDataSource
import com.solviria.feature.valnetro.impl.data.datasource.local.clone.ValneTroSampleSource
import com.solviria.feature.valnetro.impl.data.datasource.remote.clone.ValneTroRemoteDataSource
import com.solviria.feature.valnetro.impl.data.model.domain.SampleLanguage
import com.solviria.feature.valnetro.impl.data.model.domain.VoiceSubmitProcessState
import com.solviria.feature.valnetro.impl.data.model.dto.request.EditCloneVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.request.SaveCloneVoiceRequest
import com.solviria.mid.commonbiz.upload.FileUploadBus
import callback.Action
import java.io.File
import kl.AudioRecorderConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ll.LocalCloneSource
import logging.Logger

/**
 * The user's cloned voices: kept in the app database (read anew when the database changes with the
 * user) and synced with the clone service; recording and uploading a voice sample.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ValneTroRepository(
    private val context: Context,
    private val ioScope: CoroutineScope,
    appDatabase: StateFlow<RoomDatabase>,
    private val localClone: LocalCloneSource,
    private val cloneSample: ValneTroSampleSource,
    private val fileUploadBus: FileUploadBus,
    private val api: ValneTroRemoteDataSource,
    private val database: ValneTroLocalDataSource,
    private val canDeleteVoice: (CloneVoice) -> Boolean,
    @Suppress("unused") private val webUrl: () -> String,
) : ValneTroRepositoryApi {

    private val loading = MutableStateFlow(false)
    /**
     * The running poll from setKeepAlive; each new call cancels it before starting another.
     */
    private var keepAliveJob: Job? = null
    /**
     * Non-null only from a successful start in startRecording until observeRecordingFile or
     * cancelRecording stops it.
     */
    private var recorder: MediaRecorder? = null
    private val downloader: IDownloader by lazy { HttpDownloader(1) }

    /**
     * Each database that appDatabase emits replaces the previous subscription, and each new
     * subscription launches a server refresh as it starts. Eagerly begins collecting at
     * construction, so value is emptyList() only until the first read arrives.
     */
    private val cloneVoices: StateFlow<List<CloneVoice>> = appDatabase
        .flatMapLatest { database.observeCloneVoices().onStart { ioScope.launch { refreshCloneVoices() } } }
        .stateIn(ioScope, SharingStarted.Eagerly, emptyList())

    fun uploader(): FileUploadBus = fileUploadBus

    fun remoteDataSource(): ValneTroRemoteDataSource = api

    suspend fun persistCloneVoice(voice: CloneVoice) = database.saveCloneVoice(voice)

    /** A new voice clones on the server: its state is polled until it is done. */
    fun onCloneTaskCreated() = setKeepAlive(true)

    /** One list fetch at a time, so an answer from before a change is never written over a later one. */
    private val refreshLock = Mutex()

    /** Replaces the kept voices with the server's list; a failed request keeps them. */
    private suspend fun refreshCloneVoices(): Boolean = refreshLock.withLock {
        val result = api.listCloneVoices()
        // Failed, Error and EmptyData all land here, leaving the kept voices as they were.
        if (result !is Result.Success) {
            Logger.w(TAG, "refreshCloneVoices failed: $result")
            return@withLock false
        }
        // The whole list is replaced, so a voice the server no longer returns disappears locally
        // too.
        database.replaceCloneVoices(result.data.map(ml.CloneVoiceMapper::toCloneVoice))
        true
    }

    /**
     * Never completes by itself: it ticks every 100 ms until its collector is cancelled, and it
     * re-reads recorder each tick so it follows starts and stops. For example, a maxAmplitude of
     * 16384 gives about 0.5, and no recorder gives 0.
     */
    override fun observeAmplitude(): Flow<Float> = flow {
        while (true) {
            // maxAmplitude can throw when the recorder is not recording; that reads as silence.
            val level = recorder?.let { runCatching { it.maxAmplitude }.getOrDefault(0) } ?: 0
            emit(level / MAX_AMPLITUDE)
            delay(AMPLITUDE_INTERVAL_MS)
        }
    }

    override fun observeLoading(): StateFlow<Boolean> = loading.asStateFlow()

    /** While alive, the list is fetched again until no voice is still cloning. */
    override fun setKeepAlive(alive: Boolean) {
        keepAliveJob?.cancel()
        keepAliveJob = if (!alive) null else ioScope.launch {
            while (isActive) {
                // Waits before each fetch, so polling happens at 3 s, 6 s, 9 s and so on. A failed
                // fetch does not end the loop; it ends once no kept voice is CLONING, which an
                // empty list already meets.
                delay(KEEP_ALIVE_INTERVAL_MS)
                refreshCloneVoices()
                if (cloneVoices.value.none { it.status == VoiceState.CLONING }) break
            }
        }
    }

    override suspend fun getDefaultSampleLanguage(): SampleLanguage = withContext(Dispatchers.IO) { cloneSample.defaultLanguage() }

    override suspend fun getSampleLanguages(): List<SampleLanguage> = withContext(Dispatchers.IO) { cloneSample.languages() }

    override suspend fun getSampleText(languageTag: String): String = withContext(Dispatchers.IO) { cloneSample.text(languageTag) }

    override fun getCloneVoices(): StateFlow<List<CloneVoice>> = cloneVoices

    /**
     * The Boolean result is dropped; refreshLock queues this fetch behind any fetch already
     * running.
     */
    override fun fetchCloneVoices() {
        ioScope.launch { refreshCloneVoices() }
    }

    /** The voices a user can read with: those whose cloning succeeded. */
    override fun getVoiceFilter(): (CloneVoice) -> Boolean = { it.status == VoiceState.NORMAL }

    /**
     * Counts every kept voice, cloning and failed ones included: with a limit of 3 and 3 voices,
     * the answer is false.
     */
    override fun canCreateCloneVoice(maxCloneVoice: Int): Boolean = cloneVoices.value.size < maxCloneVoice

    override suspend fun getCloneVoice(voiceId: String): CloneVoice? = database.getCloneVoice(voiceId)

    override suspend fun deleteCloneVoice(voiceId: String): Result<Unit> {
        val voice = database.getCloneVoice(voiceId)
        // A voice in use fails with -1 before any request and without setting loading; a voice
        // missing locally is still deleted on the server.
        if (voice != null && !canDeleteVoice(voice)) return Result.Failed(-1, "voice in use")
        return withLoading {
            // The local row is removed only after the server confirms; any other Result becomes a
            // failure and the row stays.
            when (val result = api.deleteVoices(listOf(voiceId))) {
                is Result.Success -> Result.Success(database.deleteCloneVoice(voiceId))
                else -> result.convertFailure()
            }
        }
    }

    /**
     * Nothing is uploaded until the flow is collected; loading stays true until
     * sendCloneSampleFileSubmission returns, which also ends the flow.
     */
    override suspend fun submitCloneSampleFile(filePath: String): Flow<VoiceSubmitProcessState?> =
        channelFlow { withLoading { sendCloneSampleFileSubmission(filePath, this@ValneTroRepository) } }

    override fun downloadCloneVoice(voiceId: String, url: String): Flow<DownloadProgress?> =
        downloader.download(
            IDownloader.DownloadParams(voiceId, url, File(context.filesDir, "valnetro/voices"), "$voiceId.audio")
        )

    /**
     * Any error while resolving the uri becomes null, which ValneTroFlowViewModel.clone reports as
     * an unreadable sample.
     */
    override suspend fun readMetadata(context: Context, uri: Uri): FileMetadata? = withContext(Dispatchers.IO) {
        runCatching { UriFileUtils.resolveMetadata(context, uri) }.getOrNull()
    }

    /** Copies the picked file to the cache, uploads it and makes a clone task: its voice id. */
    override suspend fun createCloneTask(metadata: FileMetadata): Result<String> {
        val file = try {
            withContext(Dispatchers.IO) {
                // The previous copy is removed first; the cache path always has a parent, so
                // parentFile!! holds.
                getCacheFile().delete()
                UriFileUtils.copyToDir(context, metadata.uri, getCacheFile().parentFile!!, getCacheFile().name)
            }
        } catch (e: Exception) {
            return Result.Error(e)
        }
        // first stops collecting at the first Success or Error and cancels the submission,
        // skipping null, UploadStep and Running. The predicate admits only those two, so Idle is
        // never chosen; if the flow ends without either, first throws NoSuchElementException.
        return when (val state = submitCloneSampleFile(file.absolutePath)
            .filterIsInstance<VoiceSubmitProcessState>()
            .first { it is VoiceSubmitProcessState.CreateTaskStep.Success || it is VoiceSubmitProcessState.Error }) {
            is VoiceSubmitProcessState.CreateTaskStep.Success -> Result.Success(state.cloneVoice.voiceId)
            is VoiceSubmitProcessState.Error -> Result.Error(state.exception as? Exception ?: Exception(state.exception))
            else -> Result.Idle
        }
    }

    override suspend fun saveCloneVoice(request: SaveCloneVoiceRequest): Result<Unit> =
        withLoading { keep(api.saveCloneVoice(request)) }

    override suspend fun editCloneVoice(request: EditCloneVoiceRequest): Result<Unit> =
        withLoading { keep(api.editCloneVoice(request)) }

    /**
     * On Success the server's copy of the voice is written locally; other results become a failure
     * with nothing stored.
     */
    private suspend fun keep(result: Result<com.solviria.feature.valnetro.impl.data.model.dto.response.CloneVoiceDTO>): Result<Unit> =
        when (result) {
            is Result.Success -> Result.Success(database.saveCloneVoice(ml.CloneVoiceMapper.toCloneVoice(result.data)))
            else -> result.convertFailure()
        }

    /** Records the microphone into the sample file (AAC), stopping by itself at the longest sample. */
    override fun startRecording(config: AudioRecorderConfig) {
        // Any recording in progress is stopped and its file deleted before the microphone is
        // opened again.
        cancelRecording()
        val file = localClone.recordingFile()
        file.parentFile?.mkdirs()
        @Suppress("DEPRECATION")
        val mediaRecorder = MediaRecorder()
        try {
            // MediaRecorder needs this order: source before format, format before encoder, every
            // setting before prepare and start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setAudioSamplingRate(config.sampleRate)
            mediaRecorder.setAudioChannels(config.channelCount)
            // The recorder stops by itself once maxDurationMs passes; the Long is narrowed to Int
            // for the call.
            mediaRecorder.setMaxDuration(config.maxDurationMs.toInt())
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (e: Exception) {
            // Releasing frees the microphone; recorder stays null and the caller gets the
            // exception.
            mediaRecorder.release()
            throw e
        }
        recorder = mediaRecorder
    }

    /** The path of the recorded sample, once the recording is stopped. */
    override fun observeRecordingFile(): Action<String> = Action {
        // stop throws when nothing was recorded; that is ignored and release still runs. The path
        // is returned even with no recorder.
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
        localClone.recordingFile().absolutePath
    }

    /** Where a picked sample file is copied before it is uploaded. */
    override fun getCacheFile(): File = File(context.cacheDir, "valnetro/sample_upload")

    override fun cancelRecording() {
        // With no recorder this does nothing, and an earlier recording file is kept.
        val current = recorder ?: return
        recorder = null
        runCatching { current.stop() }
        current.release()
        localClone.recordingFile().delete()
    }

    private suspend fun <T> withLoading(block: suspend () -> T): T {
        loading.value = true
        try {
            return block()
        } finally {
            loading.value = false
        }
    }

    private companion object {
        const val TAG = "ValneTroRepository"
        /**
         * The largest 16-bit sample value, so emitted levels stay within 0 to 1.
         */
        const val MAX_AMPLITUDE = 32767f
        const val AMPLITUDE_INTERVAL_MS = 100L
        const val KEEP_ALIVE_INTERVAL_MS = 3000L
    }
}
