package com.solviria.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import data.dao.BookDao
import data.dao.BookDao_Impl
import data.dao.LibraryGroupDao
import data.dao.LibraryGroupDao_Impl
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "RemoveRedundantSpreadOperator", "LocalVariableName"])
public class ReadinDatabase_Impl : ReadinDatabase() {
  private val _bookDao: Lazy<BookDao> = lazy { BookDao_Impl(this) }

  private val _libraryGroupDao: Lazy<LibraryGroupDao> = lazy { LibraryGroupDao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "readin-1", "readin-1") {
      public override fun createAllTables(connection: SQLiteConnection) {
      connection.execSQL("CREATE TABLE IF NOT EXISTS `book` (`bookId` TEXT NOT NULL, `title` TEXT NOT NULL, `author` TEXT, `cover` TEXT, `convertedBookUrl` TEXT, `sourceBookUrl` TEXT, `sourceFileType` TEXT NOT NULL, `sourceFilePath` TEXT NOT NULL, `sourceFileMd5` TEXT, `progress` TEXT, `lastReadAt` INTEGER NOT NULL, `bookStatus` INTEGER NOT NULL, `deletedAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `orderTime` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `pinTime` INTEGER NOT NULL, `localFilePath` TEXT, `importState` INTEGER NOT NULL, `downloadState` INTEGER NOT NULL, `s3Id` TEXT, `thirdPartyBookUrlMd5` TEXT, `bookSource` TEXT, `ttsProgress` TEXT, `submittedFileName` TEXT, `sourcePdbId` TEXT, `groupId` INTEGER, `bookSyncState` INTEGER NOT NULL, PRIMARY KEY(`bookId`))")
      connection.execSQL("CREATE TABLE IF NOT EXISTS `library_group` (`groupId` INTEGER NOT NULL, `groupName` TEXT NOT NULL, `pinned` INTEGER NOT NULL, `pinTime` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`groupId`))")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `book`")
        connection.execSQL("DROP TABLE IF EXISTS `library_group`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult =
          RoomOpenDelegate.ValidationResult(true, null)
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker =
      InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "book", "library_group")

  public override fun clearAllTables() {
    super.performClear(false, "book", "library_group")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = mapOf(
      BookDao::class to emptyList(),
      LibraryGroupDao::class to emptyList(),
  )

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = emptyList()

  public override fun bookDao(): BookDao = _bookDao.value

  public override fun libraryGroupDao(): LibraryGroupDao = _libraryGroupDao.value
}
