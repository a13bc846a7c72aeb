package com.solviria.feature.valnetro.impl

import android.content.Context
import androidx.room.RoomDatabase
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.mid.commonbiz.upload.FileUploadBus
import gl.CloneVoiceDao
import kg.CoreDirManager
import kotlinx.coroutines.flow.StateFlow
import network.RetrofitClient

/**
 * ══════════════════════════════════════════════════════════════════════
 * 声音克隆模块依赖
 * ══════════════════════════════════════════════════════════════════════
 *
 * 该模块需要从外部注入的依赖项。
 *
 * @property appContext              [Context]            应用上下文
 * @property databaseState           [StateFlow<RoomDatabase>] 应用数据库状态流
 * @property retrofitClient          [RetrofitClient]      网络请求客户端
 * @property getCloneVoiceDao        () -> [CloneVoiceDao] 用户克隆语音数据访问对象
 * @property fileUploadBus           [FileUploadBus]      文件上传总线
 * @property coreDirManager          [CoreDirManager]     核心目录管理器
 * @property getMaxCloneVoice        () -> Int            最大克隆语音数量
 * @property canDeleteVoice          [(CloneVoice) -> Boolean]   当前语音是否可删除
 * @property getWebUrl               () -> String         Web 地址（延迟求值）
 */
data class ValneTroServiceDependencies(
    val appContext: Context,
    val databaseState: StateFlow<RoomDatabase>,
    val retrofitClient: RetrofitClient,
    val getCloneVoiceDao: () -> CloneVoiceDao,
    val fileUploadBus: FileUploadBus,
    val coreDirManager: CoreDirManager,
    val getMaxCloneVoice: () -> Int,
    val canDeleteVoice: (CloneVoice) -> Boolean,
    val getWebUrl: () -> String,
)
