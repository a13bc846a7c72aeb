/*
 * Declares suspend operations for reading and changing library groups remotely, each returning a
 * Result: fetch, rename and create yield LibraryGroupInfoDTO values, while delete, move and pin
 * yield Result<Any>.
 */
package com.solviria.app.data.datasource.remote.group

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.LibraryGroupInfoDTO

interface GroupRemoteDataSource {
    suspend fun fetchGroups(): Result<List<LibraryGroupInfoDTO>>

    suspend fun renameGroup(id: Int, newGroupName: String): Result<LibraryGroupInfoDTO>

    suspend fun createGroup(groupName: String): Result<LibraryGroupInfoDTO>

    suspend fun deleteGroup(ids: List<Int>): Result<Any>

    suspend fun moveBooksToGroup(bookIds: List<String>, targetGroupId: Int?): Result<Any>

    /**
     * One pinned flag and one pinTime apply to every id in groupIds.
     */
    suspend fun pinGroups(
        groupIds: List<Int>,
        pinned: Boolean,
        pinTime: Long,
    ): Result<Any>
}
