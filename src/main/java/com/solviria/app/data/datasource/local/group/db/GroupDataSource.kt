/*
 * Declares suspending storage operations for library group entities: saving one or many, reading
 * all, deleting by ids, and clearing all.
 */
package com.solviria.app.data.datasource.local.group.db

import com.solviria.data.db.entity.LibraryGroupEntity

interface GroupDataSource {
    suspend fun saveGroup(group: LibraryGroupEntity)

    suspend fun saveGroups(groups: List<LibraryGroupEntity>)

    suspend fun getAllGroups(): List<LibraryGroupEntity>

    suspend fun clearAll()

    suspend fun deleteGroups(groupIdIds: List<Int>)
}
