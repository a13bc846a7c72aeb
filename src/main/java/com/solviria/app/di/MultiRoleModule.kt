/*
 * Builds the multi-role repository for one user. It opens that user's database, wraps the
 * database's multi-role DAOs in a local data source, and turns the server-config lambda into a
 * config provider. These go to the repository together with the API that Retrofit creates. The
 * lambda is called again on each loadConfig, so a config that arrives after creation is picked up.
 */
package com.solviria.app.di

import android.content.Context
import api.multirole.MultiRoleApi
import com.solviria.app.core.env.Environment
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.MultiRoleServerConfigDTO
import com.solviria.app.reader.data.multirole.datasource.local.MultiRoleLocalDataSourceImpl
import com.solviria.app.reader.data.multirole.db.dao.MultiRoleDaos_Impl
import com.solviria.app.reader.data.multirole.model.MultiRoleConfig
import com.solviria.app.reader.data.multirole.repository.MultiRoleConfigProvider
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepositoryImpl
import com.solviria.data.db.ReadinDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import network.RetrofitClient

/**
 * The multi-role repository: the backend's multi-role API, and the multi-role tables of [userId]'s
 * database; its settings are the server config's [multiRoleConfig] (none yet: getConfig fails).
 */
fun createMultiRoleRepository(
    context: Context,
    environment: Environment,
    userId: String,
    retrofitClient: RetrofitClient,
    scope: CoroutineScope,
    multiRoleConfig: () -> MultiRoleServerConfigDTO? = { null },
): MultiRoleRepository {
    val db = ReadinDatabase.create(context, environment, userId)
    val daos = MultiRoleDaos_Impl(db)
    // Each DAO getter reads from the same daos object, and the state flow holds only this one
    // database.
    val local = MultiRoleLocalDataSourceImpl(
        MutableStateFlow(db), scope,
        { daos.bookStateDao }, { daos.selectionDao }, { daos.planSummaryDao }, { daos.planDetailDao },
    )
    val config = object : MultiRoleConfigProvider {
        // A missing enable counts as false and a missing count as 0, so enable=null with
        // maxRoleCount=3 gives MultiRoleConfig(false, 3, 0).
        override suspend fun loadConfig(): Result<MultiRoleConfig> = multiRoleConfig()
            ?.let { Result.Success(MultiRoleConfig(it.enable == true, it.maxRoleCount ?: 0, it.freeTrialCount ?: 0)) }
            ?: Result.Error(IllegalStateException("no multi-role config yet"))
    }
    return MultiRoleRepositoryImpl(retrofitClient.create(MultiRoleApi::class.java), local, config)
}
