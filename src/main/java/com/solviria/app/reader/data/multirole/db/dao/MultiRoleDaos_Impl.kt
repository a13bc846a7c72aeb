/*
 * Implements the four multi-role DAO interfaces as anonymous objects that run raw SQL through
 * DaoSql on one RoomDatabase. All reads go through query() and all writes through write(), and
 * both await tables() first. Every observing Flow is changes mapped to a fresh read, so a
 * collector gets current rows at once and again after a write to any of the four tables. Upserts
 * pass REPLACE to DaoSql.insertAll, so a row whose primary key already exists is replaced.
 */
package com.solviria.app.reader.data.multirole.db.dao

import androidx.room.RoomDatabase
import com.solviria.app.reader.data.multirole.db.entity.MultiRoleBookStateEntity
import com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanDetailEntity
import com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanSummaryEntity
import com.solviria.app.reader.data.multirole.db.entity.MultiRoleSelectionEntity
import data.dao.DaoSql
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The multi-role DAOs over one app database, written by hand like the app's other DAOs. Their four
 * tables are made on first use; every write bumps [changes], which the observing queries re-run on.
 */
class MultiRoleDaos_Impl(private val db: RoomDatabase) {
    /**
     * A StateFlow replays its value, so a new collector queries at once; it also keeps only the
     * latest count, so quick writes can merge into one re-query.
     */
    private val changes = MutableStateFlow(0)
    private val tablesLock = Mutex()
    /**
     * Read and set only under tablesLock; it turns true only after every CREATE returned, so a
     * failure leaves it false and the next call runs all statements again, which IF NOT EXISTS
     * permits.
     */
    private var tablesMade = false

    private suspend fun tables() = tablesLock.withLock {
        if (tablesMade) return@withLock
        // Each statement is CREATE TABLE IF NOT EXISTS, so tables already made by an earlier
        // instance are left as they are.
        TABLES.forEach { DaoSql.exec(db, it) }
        tablesMade = true
    }

    private suspend fun <T> query(sql: String, args: Map<String, Any?>, read: (DaoSql.Row) -> T): List<T> {
        tables()
        return DaoSql.list(db, sql, args, read)
    }

    private suspend fun write(block: suspend () -> Unit) {
        tables()
        block()
        // Bumped only after block returns, so a write that throws notifies no observer.
        changes.value++
    }

    /**
     * Any write to any of the four tables re-runs every observed query, whatever table or book
     * that query reads.
     */
    private fun <T> observe(load: suspend () -> T): Flow<T> = changes.map { load() }

    val bookStateDao: BookStateDao = object : BookStateDao {
        // Columns are read by name, so the column order of SELECT * does not matter; nullable
        // columns use the OrNull readers.
        private fun read(r: DaoSql.Row) = MultiRoleBookStateEntity(
            r.text("bookId"), r.text("contentResourceId"), r.text("status"), r.intOrNull("progressPercent"),
            r.intOrNull("estimatedRemainingSeconds"), r.long("updatedAt"),
        )

        override fun observeBookState(bookId: String) = observe { getBookState(bookId) }

        // bookId is the primary key, so at most one row comes back.
        override suspend fun getBookState(bookId: String) =
            query("SELECT * FROM multi_role_book_state WHERE bookId = :bookId", mapOf("bookId" to bookId), ::read).firstOrNull()

        override suspend fun upsert(entity: MultiRoleBookStateEntity) = write {
            DaoSql.insertAll(db, "multi_role_book_state", "REPLACE", listOf(listOf(
                "bookId" to entity.bookId, "contentResourceId" to entity.contentResourceId, "status" to entity.status,
                "progressPercent" to entity.progressPercent, "estimatedRemainingSeconds" to entity.estimatedRemainingSeconds,
                "updatedAt" to entity.updatedAt,
            )))
        }

        override suspend fun deleteByBookId(bookId: String) =
            write { DaoSql.exec(db, "DELETE FROM multi_role_book_state WHERE bookId = :bookId", mapOf("bookId" to bookId)) }

        override suspend fun getAll() = query("SELECT * FROM multi_role_book_state", emptyMap(), ::read)

        // Each item is its own write: observers may re-query once per row, and a failure midway
        // leaves the earlier rows written.
        override suspend fun insertAll(items: List<MultiRoleBookStateEntity>) = items.forEach { upsert(it) }

        // Clearing bumps the counter too, so observers re-query and receive null or an empty list.
        override suspend fun clear() = write { DaoSql.exec(db, "DELETE FROM multi_role_book_state") }
    }

    val selectionDao: SelectionDao = object : SelectionDao {
        // Every column of this table is NOT NULL, so only the plain readers are used.
        private fun read(r: DaoSql.Row) = MultiRoleSelectionEntity(r.text("bookId"), r.text("planType"), r.text("planId"), r.long("updatedAt"))

        override fun observeSelection(bookId: String) = observe { getSelection(bookId) }

        override suspend fun getSelection(bookId: String) =
            query("SELECT * FROM multi_role_selection WHERE bookId = :bookId", mapOf("bookId" to bookId), ::read).firstOrNull()

        override suspend fun upsert(entity: MultiRoleSelectionEntity) = write {
            DaoSql.insertAll(db, "multi_role_selection", "REPLACE", listOf(listOf(
                "bookId" to entity.bookId, "planType" to entity.planType, "planId" to entity.planId, "updatedAt" to entity.updatedAt,
            )))
        }

        override suspend fun deleteByBookId(bookId: String) =
            write { DaoSql.exec(db, "DELETE FROM multi_role_selection WHERE bookId = :bookId", mapOf("bookId" to bookId)) }

        override suspend fun getAll() = query("SELECT * FROM multi_role_selection", emptyMap(), ::read)

        override suspend fun insertAll(items: List<MultiRoleSelectionEntity>) = items.forEach { upsert(it) }

        override suspend fun clear() = write { DaoSql.exec(db, "DELETE FROM multi_role_selection") }
    }

    val planSummaryDao: MultiRolePlanSummaryDao = object : MultiRolePlanSummaryDao {
        private fun read(r: DaoSql.Row) = MultiRolePlanSummaryEntity(
            r.text("bookId"), r.text("contentResourceId"), r.text("planType"), r.text("planId"), r.text("name"),
            r.long("updatedAt"), r.textOrNull("previewScriptsJson"), r.textOrNull("ssmlFallbackModelNumber"),
        )

        override fun observePlanSummaries(bookId: String) = observe { getPlanSummaries(bookId) }

        // position holds the index that replaceAll stored, so [p1, p2] written in that order reads
        // back as [p1, p2].
        override suspend fun getPlanSummaries(bookId: String) =
            query("SELECT * FROM multi_role_plan_summary WHERE bookId = :bookId ORDER BY position", mapOf("bookId" to bookId), ::read)

        override suspend fun replaceAll(bookId: String, items: List<MultiRolePlanSummaryEntity>) = write {
            // Deleting first removes summaries that are not in items; REPLACE then matters only
            // for a planId repeated within items.
            DaoSql.exec(db, "DELETE FROM multi_role_plan_summary WHERE bookId = :bookId", mapOf("bookId" to bookId))
            DaoSql.insertAll(db, "multi_role_plan_summary", "REPLACE", items.mapIndexed { i, e ->
                listOf(
                    "bookId" to e.bookId, "contentResourceId" to e.contentResourceId, "planType" to e.planType, "planId" to e.planId,
                    "name" to e.name, "updatedAt" to e.updatedAt, "previewScriptsJson" to e.previewScriptsJson,
                    "ssmlFallbackModelNumber" to e.ssmlFallbackModelNumber, "position" to i,
                )
            })
        }

        // Removes one summary without renumbering, so the remaining positions may keep a gap;
        // ordering by position is unaffected.
        override suspend fun deletePlanSummary(bookId: String, planId: String) = write {
            DaoSql.exec(db, "DELETE FROM multi_role_plan_summary WHERE bookId = :bookId AND planId = :planId", mapOf("bookId" to bookId, "planId" to planId))
        }

        override suspend fun deleteByBookId(bookId: String) =
            write { DaoSql.exec(db, "DELETE FROM multi_role_plan_summary WHERE bookId = :bookId", mapOf("bookId" to bookId)) }

        // Sorted by bookId then position, so insertAll's groupBy gives each book its list back in
        // stored order, and replaceAll renumbers it from 0.
        override suspend fun getAll() = query("SELECT * FROM multi_role_plan_summary ORDER BY bookId, position", emptyMap(), ::read)

        // Only books present in items are replaced; each is wiped before its group is written, and
        // other books keep their summaries.
        override suspend fun insertAll(items: List<MultiRolePlanSummaryEntity>) = items.groupBy { it.bookId }.forEach { (bookId, list) -> replaceAll(bookId, list) }

        override suspend fun clear() = write { DaoSql.exec(db, "DELETE FROM multi_role_plan_summary") }
    }

    val planDetailDao: PlanDetailDao = object : PlanDetailDao {
        // planName is the only nullable column of this table, read with textOrNull.
        private fun read(r: DaoSql.Row) = MultiRolePlanDetailEntity(
            r.text("bookId"), r.text("planType"), r.text("planId"), r.textOrNull("planName"), r.text("roleGroupsJson"), r.long("updatedAt"),
        )

        // Queries directly because this interface has no one-shot getter for a detail.
        override fun observePlanDetail(bookId: String, planId: String) = observe {
            query("SELECT * FROM multi_role_plan_detail WHERE bookId = :bookId AND planId = :planId",
                mapOf("bookId" to bookId, "planId" to planId), ::read).firstOrNull()
        }

        override suspend fun upsert(entity: MultiRolePlanDetailEntity) = write {
            DaoSql.insertAll(db, "multi_role_plan_detail", "REPLACE", listOf(listOf(
                "bookId" to entity.bookId, "planType" to entity.planType, "planId" to entity.planId, "planName" to entity.planName,
                "roleGroupsJson" to entity.roleGroupsJson, "updatedAt" to entity.updatedAt,
            )))
        }

        override suspend fun deletePlanDetail(bookId: String, planId: String) = write {
            DaoSql.exec(db, "DELETE FROM multi_role_plan_detail WHERE bookId = :bookId AND planId = :planId", mapOf("bookId" to bookId, "planId" to planId))
        }

        override suspend fun deleteByBookId(bookId: String) =
            write { DaoSql.exec(db, "DELETE FROM multi_role_plan_detail WHERE bookId = :bookId", mapOf("bookId" to bookId)) }

        // No ORDER BY, so rows come back in whatever order SQLite chooses.
        override suspend fun getAll() = query("SELECT * FROM multi_role_plan_detail", emptyMap(), ::read)

        override suspend fun insertAll(items: List<MultiRolePlanDetailEntity>) = items.forEach { upsert(it) }

        override suspend fun clear() = write { DaoSql.exec(db, "DELETE FROM multi_role_plan_detail") }
    }

    private companion object {
        /**
         * Book state and selection key on bookId alone, one row per book; summaries and details
         * key on (bookId, planId), so one plan id can appear under many books.
         */
        val TABLES = listOf(
            "CREATE TABLE IF NOT EXISTS `multi_role_book_state` (`bookId` TEXT NOT NULL, `contentResourceId` TEXT NOT NULL, `status` TEXT NOT NULL, `progressPercent` INTEGER, `estimatedRemainingSeconds` INTEGER, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`bookId`))",
            "CREATE TABLE IF NOT EXISTS `multi_role_selection` (`bookId` TEXT NOT NULL, `planType` TEXT NOT NULL, `planId` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`bookId`))",
            "CREATE TABLE IF NOT EXISTS `multi_role_plan_summary` (`bookId` TEXT NOT NULL, `contentResourceId` TEXT NOT NULL, `planType` TEXT NOT NULL, `planId` TEXT NOT NULL, `name` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `previewScriptsJson` TEXT, `ssmlFallbackModelNumber` TEXT, `position` INTEGER NOT NULL, PRIMARY KEY(`bookId`, `planId`))",
            "CREATE TABLE IF NOT EXISTS `multi_role_plan_detail` (`bookId` TEXT NOT NULL, `planType` TEXT NOT NULL, `planId` TEXT NOT NULL, `planName` TEXT, `roleGroupsJson` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`bookId`, `planId`))",
        )
    }
}
