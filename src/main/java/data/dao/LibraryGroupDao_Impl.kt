/*
 * Implements LibraryGroupDao for the library_group table in Room's generated style. Two insert
 * adapters hold the same column list and binding, but one aborts on a conflict and one replaces.
 * Every method runs its SQL inside performSuspending: read-only for getAll, write transaction for
 * the rest. Each prepared statement is closed in a finally block.
 */
package data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.solviria.data.db.entity.LibraryGroupEntity

@Suppress(names = ["UNCHECKED_CAST", "RemoveRedundantSpreadOperator", "LocalVariableName"])
public class LibraryGroupDao_Impl(
  __db: RoomDatabase,
) : LibraryGroupDao {
  private val __db: RoomDatabase = __db

  /**
   * Used by insert. OR ABORT makes a constraint conflict fail the statement, so inserting an
   * existing group throws instead of overwriting it.
   */
  private val __insertAdapterOfLibraryGroupEntity: EntityInsertAdapter<LibraryGroupEntity> = object : EntityInsertAdapter<LibraryGroupEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `library_group` (`groupId`,`groupName`,`pinned`,`pinTime`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: LibraryGroupEntity) {
        // Parameters are 1-based and follow the column order of createQuery; pinned is stored as 1
        // or 0.
        statement.bindLong(1, entity.groupId.toLong())
        statement.bindText(2, entity.groupName)
        statement.bindLong(3, (if (entity.pinned) 1L else 0L))
        statement.bindLong(4, entity.pinTime)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.updatedAt)
    }
  }

  /**
   * Used by insertAll. OR REPLACE overwrites a conflicting row, so a batch can re-save groups that
   * already exist.
   */
  private val __insertAdapterOfLibraryGroupEntity_1: EntityInsertAdapter<LibraryGroupEntity> = object : EntityInsertAdapter<LibraryGroupEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `library_group` (`groupId`,`groupName`,`pinned`,`pinTime`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: LibraryGroupEntity) {
        statement.bindLong(1, entity.groupId.toLong())
        statement.bindText(2, entity.groupName)
        statement.bindLong(3, (if (entity.pinned) 1L else 0L))
        statement.bindLong(4, entity.pinTime)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.updatedAt)
    }
  }

  /**
   * Each column index is looked up by name for every row, and any non-zero pinned value reads back
   * as true.
   */
  public override suspend fun getAll(): List<LibraryGroupEntity> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM library_group")
    try {
      val _result = mutableListOf<LibraryGroupEntity>()
      while (_stmt.step()) {
        _result.add(
    LibraryGroupEntity(
              groupId = _stmt.getLong(getColumnIndexOrThrow(_stmt, "groupId")).toInt(),
              groupName = _stmt.getText(getColumnIndexOrThrow(_stmt, "groupName")),
              pinned = _stmt.getLong(getColumnIndexOrThrow(_stmt, "pinned")) != 0L,
              pinTime = _stmt.getLong(getColumnIndexOrThrow(_stmt, "pinTime")),
              createdAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "createdAt")),
              updatedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "updatedAt")),
            )
        )
      }
      _result
    } finally {
      // Closing in finally releases the statement even when a row fails to map.
      _stmt.close()
    }
  }

  /**
   * A single insert uses the aborting adapter, unlike insertAll.
   */
  public override suspend fun insert(group: LibraryGroupEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLibraryGroupEntity.insert(_connection, group)
  }

  public override suspend fun insertAll(groups: List<LibraryGroupEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLibraryGroupEntity_1.insert(_connection, groups)
  }

  /**
   * The SQL is built before the connection is taken, with one ? per id. For example, 3 ids give
   * "IN (?,?,?)" and an empty list gives "IN ()".
   */
  public override suspend fun deleteByIds(groupIdIds: List<Int>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM library_group WHERE groupId in (")
    appendPlaceholders(_stringBuilder, groupIdIds.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The bind index starts at 1 and advances once per id, matching the placeholders appended
        // above.
        var _argIndex: Int = 1
        for (_item: Int in groupIdIds) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row in one write transaction.
   */
  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM library_group")
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
}
