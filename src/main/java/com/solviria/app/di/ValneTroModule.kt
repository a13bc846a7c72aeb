package com.solviria.app.di

import android.content.Context
import androidx.room.RoomDatabase
import com.solviria.app.core.env.Environment
import com.solviria.data.db.ReadinDatabase
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.impl.ValneTroServiceDependencies
import com.solviria.feature.valnetro.impl.ValneTroServiceImpl
import com.solviria.mid.commonbiz.upload.FileUploadBus
import com.solviria.mid.commonbiz.upload.data.api.UploadApi
import config.AppSettings
import gl.CloneVoiceDao
import gl.CloneVoiceDao_Impl
import java.util.WeakHashMap
import kg.CoreDirManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import network.RetrofitClient

/**
 * The voice-cloning service: the backend's clone and upload APIs, the cloned voices' table of the
 * signed-in user's database ([userIds] gives the current user id), the clone limit the user's
 * account allows, and the web address of the app's pages.
 */
fun createValneTroService(
    context: Context,
    environment: Environment,
    userIds: StateFlow<String>,
    retrofitClient: RetrofitClient,
    scope: CoroutineScope,
    maxCloneVoice: () -> Int,
    webUrl: () -> String,
): ValneTroServiceImpl {
    fun database(userId: String): RoomDatabase = ReadinDatabase.create(context, environment, userId.ifEmpty { "guest" })
    val databases: StateFlow<RoomDatabase> = userIds.map(::database).distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, database(userIds.value))
    val daos = WeakHashMap<RoomDatabase, CloneVoiceDao>()
    return ValneTroServiceImpl(
        ValneTroServiceDependencies(
            appContext = context.applicationContext,
            databaseState = databases,
            retrofitClient = retrofitClient,
            getCloneVoiceDao = { databases.value.let { db -> synchronized(daos) { daos.getOrPut(db) { CloneVoiceDao_Impl(db) } } } },
            fileUploadBus = FileUploadBus(retrofitClient.create(UploadApi::class.java)),
            coreDirManager = CoreDirManager(context.applicationContext),
            getMaxCloneVoice = maxCloneVoice,
            // The voice read-aloud speaks with can't be deleted.
            canDeleteVoice = { voice: CloneVoice -> AppSettings.instance.voiceId != voice.ttsId },
            getWebUrl = webUrl,
        )
    )
}
