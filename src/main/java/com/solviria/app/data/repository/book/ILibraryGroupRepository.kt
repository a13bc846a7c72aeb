/*
 * Declares library group operations: a StateFlow of versioned group lists, a refresh whose results
 * arrive through that flow, and create, rename, delete, pin and book-move calls returning Result.
 */
package com.solviria.app.data.repository.book

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.book.VersionDataWrapper
import com.solviria.app.data.model.domain.group.LibraryGroupInfo
import com.solviria.app.data.model.dto.response.LibraryGroupInfoDTO
import kotlinx.coroutines.flow.StateFlow

interface ILibraryGroupRepository {

    /**
     * 获取内部状态
     */
    fun getAllDisplayGroupListWrapperFlow(): StateFlow<VersionDataWrapper<List<LibraryGroupInfo>>>

    /**
     * 获取分组信息
     */
    suspend fun getAllDisplayGroupList(forceRequestNet: Boolean = false)


    suspend fun createGroup(groupName: String): Result<LibraryGroupInfoDTO>

    suspend fun renameGroup(groupName: String, groupId: Int): Result<LibraryGroupInfoDTO>

    suspend fun deleteGroup(ids: List<Int>): Result<Any>

    /**
     * The single pinned flag and pinTime apply to every id in groupIds.
     */
    suspend fun pinGroups(groupIds: List<Int>, pinned: Boolean, pinTime: Long): Result<Any>

    /**
     * Same parameters as the book repository's moveBooksToGroup; a null targetGroupId is allowed.
     */
    suspend fun moveBooksToGroup(bookIds: List<String>, targetGroupId: Int?): Result<Any>


}
