/*
 * Turns shelf-group actions into BookGroupApi requests, each wrapped in apiCall. Reads, renames
 * and creates return the server's group DTOs unchanged. Delete, move and pin are passed through
 * orUnit, so that a success always carries a non-null value even when the server sends none.
 */
package com.solviria.app.data.datasource.remote.group

import app.api.BookGroupApi
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.apiCall
import com.solviria.app.data.model.dto.request.CreateGroupRequest
import com.solviria.app.data.model.dto.request.DeleteGroupRequest
import com.solviria.app.data.model.dto.request.MoveBookToGroupRequest
import com.solviria.app.data.model.dto.request.PinGroupRequest
import com.solviria.app.data.model.dto.request.UpdateGroupRequest
import com.solviria.app.data.model.dto.response.LibraryGroupInfoDTO

/** Shelf groups on the server, through [BookGroupApi]. */
class GroupApiDataSource(private val api: BookGroupApi) : GroupRemoteDataSource {
    /**
     * Lists every group the server holds for the account, as DTOs.
     */
    override suspend fun fetchGroups(): Result<List<LibraryGroupInfoDTO>> = apiCall { api.listGroups() }

    /**
     * Sends the id and new name in one UpdateGroupRequest and returns the group as the server
     * sends it back.
     */
    override suspend fun renameGroup(id: Int, newGroupName: String): Result<LibraryGroupInfoDTO> =
        apiCall { api.updateGroup(UpdateGroupRequest(id, newGroupName)) }

    override suspend fun createGroup(groupName: String): Result<LibraryGroupInfoDTO> =
        apiCall { api.createGroup(CreateGroupRequest(groupName)) }

    // These calls answer with no payload, so code 0 alone is success.
    override suspend fun deleteGroup(ids: List<Int>): Result<Any> =
        apiCall { api.deleteGroup(DeleteGroupRequest(ids)) }.orUnit()

    /**
     * All the book ids go in one request; a null targetGroupId is put into it unchanged.
     */
    override suspend fun moveBooksToGroup(bookIds: List<String>, targetGroupId: Int?): Result<Any> =
        apiCall { api.moveBooksToGroup(MoveBookToGroupRequest(bookIds, targetGroupId)) }.orUnit()

    /**
     * Each id becomes its own PinGroupRequest sharing one pinned flag and pinTime, so ids [3, 7]
     * send two entries with the same time.
     */
    override suspend fun pinGroups(groupIds: List<Int>, pinned: Boolean, pinTime: Long): Result<Any> =
        apiCall { api.updateGroupPins(groupIds.map { PinGroupRequest(it, pinned, pinTime) }) }.orUnit()

    /**
     * Success with null data and EmptyData both become Success(Unit); Failed and Error are
     * returned as they are.
     */
    private fun Result<Any?>.orUnit(): Result<Any> = when (this) {
        is Result.Success -> Result.Success(data ?: Unit)
        is Result.EmptyData -> Result.Success(Unit)
        is Result.Failed -> this
        is Result.Error -> this
        // The when has no else, so a new Result case stops this compiling until it is handled
        // here.
        Result.Idle -> Result.Idle
    }
}
