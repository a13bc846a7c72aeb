/*
 * Declares the DAOs for reading progress and reading sync times and implements both over one
 * RoomDatabase with DaoSql. Each method first calls tables(), which creates both tables the first
 * time any method runs. A Mutex and the made flag stop concurrent first calls from racing. Writes
 * replace rows by their bookId primary key.
 */
package data.dao

import androidx.room.RoomDatabase
import com.solviria.data.db.entity.ReadingProgressEntity
import com.solviria.data.db.entity.ReadingSyncEntity
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

interface ReadingProgressDao {
    suspend fun getAll(): List<ReadingProgressEntity>
    suspend fun insertAll(items: List<ReadingProgressEntity>)
    suspend fun clear()
}

interface ReadingSyncDao {
    suspend fun insert(item: ReadingSyncEntity)
    suspend fun getAll(): List<ReadingSyncEntity>
    suspend fun deleteAll()
}

/** Both DAOs over one database, by hand like the others; their tables are made on first use. */
class ReadingProgressDaos_Impl(private val db: RoomDatabase) {
    /**
     * Guards made, so only one coroutine runs the CREATE statements while the others wait.
     */
    private val lock = Mutex()
    private var made = false

    /**
     * If a CREATE throws, made stays false and the next call tries again. IF NOT EXISTS makes a
     * repeat against existing tables do nothing.
     */
    private suspend fun tables() = lock.withLock {
        if (made) return@withLock
        DaoSql.exec(db, "CREATE TABLE IF NOT EXISTS `reading_progress` (`bookId` TEXT NOT NULL, `locatorJson` TEXT, `progression` REAL NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`bookId`))")
        DaoSql.exec(db, "CREATE TABLE IF NOT EXISTS `reading_sync` (`bookId` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`bookId`))")
        made = true
    }

    val readingProgressDao: ReadingProgressDao = object : ReadingProgressDao {
        override suspend fun getAll(): List<ReadingProgressEntity> {
            tables()
            return DaoSql.list(db, "SELECT * FROM reading_progress") {
                ReadingProgressEntity(it.text("bookId"), it.textOrNull("locatorJson"), it.double("progression"), it.long("updatedAt"))
            }
        }

        override suspend fun insertAll(items: List<ReadingProgressEntity>) {
            tables()
            // bookId is the primary key, so saving progress for a book already stored replaces its
            // row; the whole list goes in one transaction.
            DaoSql.insertAll(db, "reading_progress", "REPLACE", items.map {
                listOf("bookId" to it.bookId, "locatorJson" to it.locatorJson, "progression" to it.progression, "updatedAt" to it.updatedAt)
            })
        }

        override suspend fun clear() {
            tables()
            DaoSql.exec(db, "DELETE FROM reading_progress")
        }
    }

    val readingSyncDao: ReadingSyncDao = object : ReadingSyncDao {
        override suspend fun insert(item: ReadingSyncEntity) {
            tables()
            // Keeps at most one sync row per bookId; a later insert for the same book overwrites
            // updatedAt.
            DaoSql.insertAll(db, "reading_sync", "REPLACE", listOf(listOf("bookId" to item.bookId, "updatedAt" to item.updatedAt)))
        }

        override suspend fun getAll(): List<ReadingSyncEntity> {
            tables()
            return DaoSql.list(db, "SELECT * FROM reading_sync") { ReadingSyncEntity(it.text("bookId"), it.long("updatedAt")) }
        }

        override suspend fun deleteAll() {
            tables()
            DaoSql.exec(db, "DELETE FROM reading_sync")
        }
    }
}
