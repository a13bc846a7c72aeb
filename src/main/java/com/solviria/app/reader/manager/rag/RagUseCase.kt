package com.solviria.app.reader.manager.rag

import com.solviria.app.core.model.Result
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.datasource.remote.rag.RagBuildDataSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The book's AI index on the server (what the AI conversation answers from): status and build. */
class RagUseCase {

    sealed class State {
        object Checking : State()
        data class Building(val progress: Int) : State()
        object Ready : State()
        data class Failed(val reason: String?) : State()
    }

    private val dataSource: RagBuildDataSource?
        get() = Reader.getRetrofitClient()?.let { RagBuildDataSource(it) }

    /** Checks the index of the book's file (by md5); READY ends it, anything else reports its progress. */
    fun initialize(config: OpenConfig): Flow<State> = flow {
        emit(State.Checking)
        val source = dataSource ?: return@flow emit(State.Failed("no client"))
        emit(
            when (val result = source.getBuildStatus(config.md5)) {
                is Result.Success -> if (result.data.status == READY) State.Ready else State.Building(result.data.progress)
                is Result.Failed -> State.Failed(result.errorMsg)
                is Result.Error -> State.Failed(result.exception.message)
                else -> State.Failed(result.toString())
            }
        )
    }

    /** Asks the server to build the index of [openConfig]'s book; true once it took the request. */
    suspend fun runFor(openConfig: OpenConfig): Boolean {
        val source = dataSource ?: return false
        return source.startBuild(openConfig.bookId) is Result.Success
    }

    private companion object {
        const val READY = "READY"
    }
}
