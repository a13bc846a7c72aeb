/*
 * Implements group storage by forwarding each call to a group DAO taken from the app database
 * manager. When no database is present, writes and deletes do nothing and reads return an empty
 * list.
 */
package com.solviria.app.data.datasource.local.group.db

import com.solviria.data.db.manager.AppDBManager
import com.solviria.data.db.entity.LibraryGroupEntity
import data.dao.LibraryGroupDao

internal class GroupDatabaseSource(private val appDBManager: AppDBManager) : GroupDataSource {

    /**
     * Looked up again on each access rather than cached.
     */
    private val groupDao: LibraryGroupDao?
        get() = appDBManager.database?.libraryGroupDao()

    override suspend fun clearAll() {
        groupDao?.clear()
    }

    override suspend fun saveGroup(group: LibraryGroupEntity) {
        groupDao?.insert(group)
    }

    override suspend fun saveGroups(groups: List<LibraryGroupEntity>) {
        groupDao?.insertAll(groups)
    }

    override suspend fun deleteGroups(groupIdIds: List<Int>) {
        groupDao?.deleteByIds(groupIdIds)
    }

    override suspend fun getAllGroups(): List<LibraryGroupEntity> {
        return groupDao?.getAll() ?: emptyList()
    }
}
