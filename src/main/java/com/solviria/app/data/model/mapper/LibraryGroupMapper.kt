/*
 * Maps server groups into database rows, and rows into the domain group; defaults for missing
 * values are filled in at the first step.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.group.LibraryGroupInfo
import com.solviria.app.data.model.dto.response.LibraryGroupInfoDTO
import com.solviria.data.db.entity.LibraryGroupEntity

/**
 * A missing name becomes empty, pinned becomes false, and pinTime and the timestamps become 0.
 */
fun LibraryGroupInfoDTO.toLibraryGroupEntity(): LibraryGroupEntity = LibraryGroupEntity(
    groupId = groupId,
    groupName = groupName.orEmpty(),
    pinned = pinned ?: false,
    pinTime = pinTime ?: 0L,
    createdAt = createdAt ?: 0L,
    updatedAt = updatedAt ?: 0L,
)

fun LibraryGroupEntity.toLibraryGroupInfo(): LibraryGroupInfo =
    LibraryGroupInfo(groupId, groupName, pinned, pinTime, createdAt, updatedAt)
