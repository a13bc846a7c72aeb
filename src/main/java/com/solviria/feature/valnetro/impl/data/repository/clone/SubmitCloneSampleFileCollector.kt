/*
 * Maps each UploadState from the upload flow to a VoiceSubmitProcessState on the channel. When the
 * upload succeeds, the collector itself runs the create-task step: it sends Running, asks the
 * remote data source for a task with the uploaded fileId, maps and persists the returned voice,
 * notifies the repository, and then sends Success.
 */
package com.solviria.feature.valnetro.impl.data.repository.clone

import com.solviria.app.core.handler.upload.UploadState
import com.solviria.app.core.model.requireData
import com.solviria.feature.valnetro.impl.data.model.domain.VoiceSubmitProcessState
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector
import ml.CloneVoiceMapper
import logging.Logger

private const val TAG = "ValneTroRepository"

/**
 * 提交克隆样本文件时的上传状态收集器。
 *
 * 行为：当上传成功时自动创建并保存克隆任务；当上传失败或创建任务出错时向外传播错误信息；
 * 其他上传状态则作为上传步骤状态传回到发送端（channel）。
 */
internal class SubmitCloneSampleFileCollector(
    private val channel: SendChannel<VoiceSubmitProcessState>,
    private val repository: ValneTroRepository
) : FlowCollector<UploadState> {

    override suspend fun emit(value: UploadState) {
        // Only Succeeded and Failed are handled specially, and every other state passes through
        // unchanged.
        when (value) {
            is UploadState.Succeeded -> {
                Logger.i(TAG, "upload success, now creating clone task. fileId=${value.fileId}")
                // 切换到创建任务步骤
                channel.send(VoiceSubmitProcessState.CreateTaskStep.Running)
                // The remote call, unwrapping, mapping, persisting and notification all sit in one
                // try, so a failure at any step after Running sends an Error instead of ending the
                // upload collection.
                try {
                    val dataSource = repository.remoteDataSource()
                    val result = dataSource.createCloneTask(value.fileId)
                    // requireData unwraps the result, and whatever it throws lands in the catch
                    // below.
                    val dto = requireData(result)
                    val newClone = CloneVoiceMapper.toCloneVoice(dto)
                    // The voice is persisted before onCloneTaskCreated runs and before Success is
                    // sent.
                    repository.persistCloneVoice(newClone)
                    repository.onCloneTaskCreated()
                    channel.send(VoiceSubmitProcessState.CreateTaskStep.Success(newClone))
                    Logger.i(TAG, "create clone task success: taskId=${newClone.voiceId}")
                } catch (e: Exception) {
                    Logger.e(TAG, "create clone task failed: ${e.message}")
                    channel.send(VoiceSubmitProcessState.Error(e))
                }
            }

            is UploadState.Failed -> {
                Logger.e(TAG, "upload failed: ${value.exception.message}")
                channel.send(VoiceSubmitProcessState.Error(value.exception))
            }

            else -> {
                // Progress and any other non-terminal states reach the channel wrapped in
                // UploadStep.
                channel.send(VoiceSubmitProcessState.UploadStep(value))
            }
        }
    }
}
