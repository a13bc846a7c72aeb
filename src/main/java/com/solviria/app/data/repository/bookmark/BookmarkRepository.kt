/*
 * Owns one StateFlow of visible bookmarks per book. Each flow is created lazily and refreshed from
 * the database after every change or sync. Local writes and the push–pull pair run under a single
 * Mutex, so a sync never interleaves with a half-applied change. The refresh runs after the lock
 * is released. Each public method launches on the given scope and returns at once. A bookmark's
 * sync state (PENDING_CREATE, PENDING_DELETE or SYNCED) decides which operation push sends and
 * whether pull may overwrite it.
 */
package com.solviria.app.data.repository.bookmark

import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.local.bookmark.db.BookmarkDataSource
import com.solviria.app.data.datasource.remote.bookmark.BookmarkApiDataSource
import com.solviria.app.data.model.domain.bookmark.Bookmark
import com.solviria.app.data.model.domain.bookmark.BookmarkSyncState
import com.solviria.app.data.model.dto.request.bookmark.BookmarkOperationSaveRequest
import com.solviria.app.data.model.dto.response.bookmark.BookmarkPullResponseDTO
import com.solviria.app.data.model.mapper.toBookmark
import com.solviria.app.data.model.mapper.toBookmarkEntity
import com.solviria.app.data.model.mapper.toPayloadDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

/**
 * Every change is written locally as pending, then pushed as an operation. A sync pushes the book's
 * pending operations, then pulls: a server bookmark replaces a synced local copy, a pending local
 * one wins, a bookmark the server marks deleted is removed unless it is pending.
 */
class BookmarkRepository(
    private val scope: CoroutineScope,
    private val local: BookmarkDataSource,
    private val remote: BookmarkApiDataSource,
    private val currentTimeMillis: () -> Long = System::currentTimeMillis,
) : IBookmarkRepository {
    companion object {
        /** An id for a bookmark made on this device. */
        fun createDraftBookmarkId(): String = UUID.randomUUID().toString()
    }

    private val mutex = Mutex()
    /**
     * Guarded by synchronized because getBookmarkListFlow is not suspending and may be called from
     * any thread. Each book's flow is created once and then reused.
     */
    private val bookFlows = HashMap<String, MutableStateFlow<List<Bookmark>>>()

    override fun getBookmarkListFlow(bookId: String): StateFlow<List<Bookmark>> =
        synchronized(bookFlows) { bookFlows.getOrPut(bookId) { MutableStateFlow(emptyList()) } }

    override fun loadLocalBookmarkList(bookId: String) {
        scope.launch { refresh(bookId) }
    }

    override fun syncBookmarkList(bookId: String, bookType: String) {
        scope.launch { sync(bookId, bookType) }
    }

    override fun addBookmark(bookmark: Bookmark) {
        scope.launch {
            // The insert takes the lock, and sync takes it again afterwards. Kotlin's Mutex is not
            // reentrant, so calling sync inside this withLock would suspend forever.
            mutex.withLock { local.insertBookmark(bookmark.copy(syncState = BookmarkSyncState.PENDING_CREATE).toBookmarkEntity()) }
            sync(bookmark.bookId, bookmark.bookType)
        }
    }

    override fun deleteBookmarks(bookmarks: List<Bookmark>) {
        scope.launch {
            mutex.withLock {
                bookmarks.forEach { bookmark ->
                    val kept = local.getBookmarkById(bookmark.id)?.toBookmark() ?: return@forEach
                    // One the server never had is gone at once.
                    if (kept.syncState == BookmarkSyncState.PENDING_CREATE) local.deleteBookmark(kept.id)
                    else local.updateBookmark(kept.copy(syncState = BookmarkSyncState.PENDING_DELETE, clientOperationTime = currentTimeMillis()).toBookmarkEntity())
                }
            }
            // One sync runs per distinct book and type pair. Deleting three bookmarks of one book
            // runs a single sync.
            bookmarks.map { it.bookId to it.bookType }.distinct().forEach { (bookId, bookType) -> sync(bookId, bookType) }
        }
    }

    suspend fun sync(bookId: String, bookType: String) {
        // Push comes before pull, so the pulled list already reflects this device's accepted
        // changes.
        mutex.withLock {
            push(bookId)
            pull(bookId, bookType)
        }
        refresh(bookId)
    }

    private suspend fun push(bookId: String) {
        // Anything not SYNCED counts as pending. With none pending, no network call is made.
        val pending = local.getBookmarksByBookId(bookId).map { it.toBookmark() }.filter { it.syncState != BookmarkSyncState.SYNCED }
        if (pending.isEmpty()) return
        val operations = pending.map {
            val create = it.syncState == BookmarkSyncState.PENDING_CREATE
            BookmarkOperationSaveRequest(
                bookId = bookId, dataId = it.id,
                operation = if (create) BookmarkOperationSaveRequest.OPERATION_CREATE else BookmarkOperationSaveRequest.OPERATION_DELETE,
                clientOperationTime = it.clientOperationTime, payload = if (create) it.toPayloadDto() else null,
            )
        }
        // The save answers with no payload: code 0 alone is success.
        val saved = remote.saveOperations(operations)
        // Both Success and EmptyData count as success. On any other result nothing changes
        // locally, and the same operations are sent again on the next sync.
        if (saved !is Result.Success && saved !is Result.EmptyData) return
        pending.forEach {
            // After a successful save, pushed deletes are removed from the database and pushed
            // creates are marked SYNCED.
            if (it.syncState == BookmarkSyncState.PENDING_DELETE) local.deleteBookmark(it.id)
            else local.updateBookmark(it.copy(syncState = BookmarkSyncState.SYNCED).toBookmarkEntity())
        }
    }

    private suspend fun pull(bookId: String, bookType: String) {
        val items = (remote.pullBookmarks(bookId) as? Result.Success)?.data?.items ?: return
        items.forEach { item ->
            val mine = local.getBookmarkById(item.dataId)?.toBookmark()
            // A pending local copy is left alone, even when the server marks it deleted. A server
            // item whose type differs from bookType, or that has no payload, is not inserted.
            when {
                mine != null && mine.syncState != BookmarkSyncState.SYNCED -> Unit
                item.deleted -> mine?.let { local.deleteBookmark(it.id) }
                // The payload carries no TXT chapter position: a synced local copy keeps its own.
                else -> item.toBookmark(bookId)?.takeIf { it.bookType == bookType }
                    ?.copy(chapterIndex = mine?.chapterIndex, charOffsetInChapter = mine?.charOffsetInChapter)
                    ?.let { local.insertBookmark(it.toBookmarkEntity()) }
            }
        }
    }

    /**
     * A missing payload gives null, so pull skips that item.
     */
    private fun BookmarkPullResponseDTO.BookmarkItemDTO.toBookmark(bookId: String): Bookmark? {
        val payload = payload ?: return null
        val value = payload.locator.value
        val fallback = payload.locator.fallback
        return Bookmark(
            id = dataId, bookId = bookId, bookType = payload.locator.type, chapter = payload.chapter,
            cfi = value.cfi, chapterCfiPath = value.chapterCfiPath, page = value.page, charIndex = value.charIndex,
            length = value.length, content = fallback?.content, contentBefore = fallback?.contentBefore,
            contentAfter = fallback?.contentAfter, clientOperationTime = clientOperationTime,
        )
    }

    /**
     * The cast holds because getBookmarkListFlow only ever stores MutableStateFlow instances. Only
     * the rows returned by getVisibleBookmarksByBookId reach the flow.
     */
    private suspend fun refresh(bookId: String) {
        (getBookmarkListFlow(bookId) as MutableStateFlow).value = local.getVisibleBookmarksByBookId(bookId).map { it.toBookmark() }
    }
}
