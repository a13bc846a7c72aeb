/*
 * Room DAO for library groups: read all, insert one or many, delete by group id, or clear.
 */
package data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solviria.data.db.entity.LibraryGroupEntity

/**
 * 书架分组 DAO
 */
@Dao
interface LibraryGroupDao {

    @Query("SELECT * FROM library_group")
    suspend fun getAll(): List<LibraryGroupEntity>

    /**
     * Uses Room's default ABORT conflict strategy, so inserting an existing groupId throws.
     * insertAll replaces the row instead.
     */
    @Insert
    suspend fun insert(group: LibraryGroupEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(groups: List<LibraryGroupEntity>)

    /**
     * Deletes every group whose id is in the list. Ids that are not present are ignored.
     */
    @Query("DELETE FROM library_group WHERE groupId in (:groupIdIds)")
    suspend fun deleteByIds(groupIdIds: List<Int>)

    @Query("DELETE FROM library_group")
    suspend fun clear()
}
