/*
 * Exposes shelf groups through a StateFlow that is fed only from the database. Every path ends in
 * publish(), which reads all stored groups, maps them to domain objects and wraps them with a new
 * version number. A fetch replaces the whole stored list. Create, rename, delete and pin touch
 * only the affected rows, and only after the server answers Success. A failed remote call leaves
 * the database and the flow untouched, except in getAllDisplayGroupList, which still publishes
 * what is stored.
 */
package com.solviria.app.data.repository.book

import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.local.group.db.GroupDataSource
import com.solviria.app.data.datasource.remote.group.GroupRemoteDataSource
import com.solviria.app.data.model.domain.book.VersionDataWrapper
import com.solviria.app.data.model.domain.group.LibraryGroupInfo
import com.solviria.app.data.model.dto.response.LibraryGroupInfoDTO
import com.solviria.app.data.model.mapper.toLibraryGroupEntity
import com.solviria.app.data.model.mapper.toLibraryGroupInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import logging.Logger

/**
 * Shelf groups: the server holds them, the database keeps the last list for offline use. Each
 * change is made on the server first and written to the database only after it succeeds.
 */
class LibraryGroupRepository(
    private val applicationScope: CoroutineScope,
    private val remote: GroupRemoteDataSource,
    private val local: GroupDataSource,
) : ILibraryGroupRepository {
    /**
     * Incremented inside publish, so each published wrapper carries a higher number than the one
     * before it: 1, then 2, then 3.
     */
    private var version = 0L
    private val groupsFlow = MutableStateFlow(VersionDataWrapper<List<LibraryGroupInfo>>(emptyList()))

    override fun getAllDisplayGroupListWrapperFlow(): StateFlow<VersionDataWrapper<List<LibraryGroupInfo>>> =
        groupsFlow.asStateFlow()

    /** Publishes the stored groups; asks the server when forced or when none are stored. */
    override suspend fun getAllDisplayGroupList(forceRequestNet: Boolean) {
        val stored = local.getAllGroups()
        // Stored groups and no force mean no network call. A cold start with an empty table always
        // fetches.
        if (!forceRequestNet && stored.isNotEmpty()) {
            publish()
            return
        }
        when (val result = remote.fetchGroups()) {
            is Result.Success -> {
                // Clearing before saving drops groups the server no longer has. Clearing happens
                // only on Success, so a failed fetch keeps the old rows.
                local.clearAll()
                local.saveGroups(result.data.map { it.toLibraryGroupEntity() })
            }
            else -> Logger.w(TAG, "getAllDisplayGroupList: fetch failed $result")
        }
        publish()
    }

    override suspend fun createGroup(groupName: String): Result<LibraryGroupInfoDTO> =
        remote.createGroup(groupName).also {
            if (it is Result.Success) {
                local.saveGroups(listOf(it.data.toLibraryGroupEntity()))
                publish()
            }
        }

    override suspend fun renameGroup(groupName: String, groupId: Int): Result<LibraryGroupInfoDTO> =
        remote.renameGroup(groupId, groupName).also {
            if (it is Result.Success) {
                local.saveGroups(listOf(it.data.toLibraryGroupEntity()))
                publish()
            }
        }

    override suspend fun deleteGroup(ids: List<Int>): Result<Any> =
        remote.deleteGroup(ids).also {
            if (it is Result.Success) {
                local.deleteGroups(ids)
                publish()
            }
        }

    override suspend fun pinGroups(groupIds: List<Int>, pinned: Boolean, pinTime: Long): Result<Any> =
        remote.pinGroups(groupIds, pinned, pinTime).also {
            if (it is Result.Success) {
                val ids = groupIds.toSet()
                // Rows are copied from the stored list, so an id that has no stored row gets no
                // update. The set makes each membership check constant time.
                local.saveGroups(local.getAllGroups().filter { g -> g.groupId in ids }
                    .map { g -> g.copy(pinned = pinned, pinTime = pinTime) })
                publish()
            }
        }

    /** Only the server is told; the books' own group ids are the book repository's to change. */
    override suspend fun moveBooksToGroup(bookIds: List<String>, targetGroupId: Int?): Result<Any> =
        remote.moveBooksToGroup(bookIds, targetGroupId)

    private suspend fun publish() {
        groupsFlow.value = VersionDataWrapper(local.getAllGroups().map { it.toLibraryGroupInfo() }, ++version)
    }

    private companion object {
        const val TAG = "LibraryGroupRepository"
    }
}
