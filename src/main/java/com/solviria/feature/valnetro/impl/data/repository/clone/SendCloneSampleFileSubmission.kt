/*
 * Runs one clone-sample submission on the receiving channel. It checks that the file exists and
 * builds a chunked upload request from the file's text, size, name and extension. It then collects
 * the upload flow through SubmitCloneSampleFileCollector, which reports progress and task creation
 * on the same channel. A missing file, a rejected request and any thrown exception each end in one
 * Error state. The channel is never closed here.
 */
package com.solviria.feature.valnetro.impl.data.repository.clone

import com.blankj.utilcode.util.FileUtils
import com.solviria.app.core.handler.upload.UploadRequest
import com.solviria.app.core.utils.FileTextReader
import com.solviria.feature.valnetro.impl.data.model.domain.VoiceSubmitProcessState
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.channels.SendChannel
import logging.Logger

private const val TAG = "ValneTroRepository"

/**
 * 提交克隆样本文件并创建克隆任务。
 *
 * 根据文件路径构建上传请求并收集上传状态，上传成功后创建克隆任务；出错时向通道发送错误状态。
 */
internal suspend fun SendChannel<VoiceSubmitProcessState>.sendCloneSampleFileSubmission(
    filePath: String,
    repository: ValneTroRepository
) {
    Logger.i(TAG, "submitCloneSampleFile start: filePath=$filePath")
    val file = File(filePath)
    // The file is checked before the try, so a missing path is reported as a FileNotFoundException
    // that carries the path.
    if (!file.exists()) {
        Logger.e(TAG, "submitCloneSampleFile: file not exists")
        send(VoiceSubmitProcessState.Error(FileNotFoundException(filePath)))
        return
    }

    try {
        // The file's text content becomes both bizId and the suffix of the upload uuid.
        val bizId = FileTextReader.read(file) ?: ""
        val fileSize = file.length()
        val fileName = file.name
        val ext = FileUtils.getFileExtension(filePath)
        // 1 * 1024 * 1024 = 1,048,576 bytes, kept as Long to match fileSize.
        val chunkSize = 1 * 1024 * 1024L
        val request = UploadRequest.create(
            uuid = "voice_clone_" + bizId,
            filePath = filePath,
            fileName = fileName,
            fileExtension = ext,
            fileSize = fileSize,
            bizId = bizId,
            chunkSize = chunkSize
        )

        // A null from UploadRequest.create is reported as an invalid-size error that includes
        // fileSize.
        if (request == null) {
            Logger.e(
                TAG,
                "submitCloneSampleFile: invalid file upload params, fileSize=$fileSize, chunkSize=$chunkSize"
            )
            send(
                VoiceSubmitProcessState.Error(
                    IllegalArgumentException("Invalid upload file size: $fileSize")
                )
            )
            return
        }

        // The collection suspends until the upload flow finishes, and the collector sends every
        // state to this same channel.
        repository.uploader().upload(request).collect(SubmitCloneSampleFileCollector(this, repository))
    } catch (e: Exception) {
        // This also catches exceptions from reading the file and building the request, plus
        // anything that escapes the collector.
        Logger.e(TAG, "submitCloneSampleFile unexpected error: ${e.message}")
        send(VoiceSubmitProcessState.Error(e))
    }
}
