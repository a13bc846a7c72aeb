/*
 * One row per library group, keyed by a groupId the caller supplies, since none is generated.
 */
package com.solviria.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "library_group")
data class LibraryGroupEntity(
    @PrimaryKey val groupId: Int,
    val groupName: String,
    val pinned: Boolean = false,
    val pinTime: Long = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
)
