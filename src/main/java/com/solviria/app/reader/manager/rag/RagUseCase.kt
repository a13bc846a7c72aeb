package com.solviria.app.reader.manager.rag

import com.solviria.app.core.model.Result
import com.solviria.app.reader.OpenConfig
import app.reader.repository.BookRepository
import com.solviria.app.reader.Reader
import com.solviria.app.reader.ReaderState
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import com.solviria.app.reader.data.datasource.remote.rag.RagBuildDataSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import ok.RagState

/**
 * The book's AI index on the server (what the AI conversation answers from): status and build; a
 * book still only on this device is uploaded through the host's [books] first.
 */
class RagUseCase(private val books: () -> BookRepository? = { null }) {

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
        bookId = config.bookId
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
    }.onEach { publish(it) }

    /** Asks the server to build the index of [openConfig]'s book; true once it took the request. */
    suspend fun runFor(openConfig: OpenConfig): Boolean {
        bookId = openConfig.bookId
        val source = dataSource ?: return false.also { publish(State.Failed("no client")) }
        ragStates.value = RagState.RagActivatingState(0)
        if (!uploaded(openConfig)) return false.also { publish(State.Failed("upload failed")) }
        val accepted = source.startBuild(openConfig.bookId) is Result.Success
        if (!accepted) publish(State.Failed("build refused"))
        else repeat(STATUS_POLLS) {
            val state = initialize(openConfig).first { it != State.Checking }
            if (state !is State.Building) return true
            delay(STATUS_POLL_MS)
        }
        return accepted
    }

    /** Uploads the book when the host says it needs it (its isBookSynced answers that), then waits for the upload to end; false if it failed. */
    private suspend fun uploaded(config: OpenConfig): Boolean {
        val host = books() ?: return true
        if (!host.isBookSynced(config.bookId)) return true
        return coroutineScope {
            val end = async(start = CoroutineStart.UNDISPATCHED) {
                host.uploadProgressEventFlow.first { it.bookId == config.bookId && (it.state is ReaderState.Finished || it.state is ReaderState.Failed) }
            }
            if (host.uploadBookIfNeeded(config.bookFilePath) !is Result.Success) false.also { end.cancel() }
            else end.await().state is ReaderState.Finished
        }
    }

    /** The book the index belongs to (the last one checked or built). */
    var bookId: String = ""
        private set

    private val ragStates = MutableStateFlow<RagState>(RagState.RagIdleState)

    /** The index's state for the AI conversation; idle until a check finds it or a build starts. */
    val ragStateFlow: StateFlow<RagState> = ragStates.asStateFlow()

    private fun publish(state: State) {
        ragStates.value = when (state) {
            State.Checking -> return
            // Before a build was asked for, an unbuilt index (progress 0) stays idle.
            is State.Building -> if (ragStates.value == RagState.RagIdleState && state.progress == 0) return
                else RagState.RagActivatingState(state.progress)
            State.Ready -> RagState.RagOpenState
            is State.Failed -> if (ragStates.value is RagState.RagActivatingState) RagState.RagErrorState else RagState.RagIdleState
        }
    }

    private companion object {
        const val READY = "READY"
        const val STATUS_POLLS = 60
        const val STATUS_POLL_MS = 1000L
    }
}
