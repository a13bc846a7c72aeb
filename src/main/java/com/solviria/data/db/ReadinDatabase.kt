/*
 * Declares the Room database for one user in one environment and caches an open instance per user
 * and file name. Callers go through create, which opens the database on first use and keeps it in
 * a concurrent map until release closes every instance of that user. ReadinDatabase_Impl overrides
 * the abstract DAO getters. Six further DAOs come from MultiRoleDaos_Impl and
 * ReadingProgressDaos_Impl, each built with this database when first needed.
 */
package com.solviria.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.solviria.app.core.env.Environment
import com.solviria.data.db.entity.AiConversationSessionEntity
import com.solviria.data.db.entity.BookEntity
import com.solviria.data.db.entity.BookmarkEntity
import com.solviria.data.db.entity.ConversationEntity
import com.solviria.data.db.entity.GuestReadingDailyStatEntity
import com.solviria.data.db.entity.LibraryGroupEntity
import com.solviria.data.db.entity.NoteEntity
import com.solviria.data.db.entity.ReadingFinishedPendingRecordEntity
import com.solviria.data.db.entity.ReadingIntervalRecordEntity
import com.solviria.reader.nativ.legado.data.dao.ReadRecordDao
import com.solviria.reader.nativ.legado.data.entities.ReadRecord
import com.solviria.app.reader.data.multirole.db.dao.BookStateDao
import com.solviria.app.reader.data.multirole.db.dao.MultiRoleDaos_Impl
import com.solviria.app.reader.data.multirole.db.dao.MultiRolePlanSummaryDao
import com.solviria.app.reader.data.multirole.db.dao.PlanDetailDao
import com.solviria.app.reader.data.multirole.db.dao.SelectionDao
import data.dao.AiConversationSessionDao
import data.dao.ReadingProgressDao
import data.dao.ReadingProgressDaos_Impl
import data.dao.ReadingSyncDao
import data.dao.BookDao
import data.dao.BookmarkDao
import data.dao.ConversationDao
import data.dao.GuestReadingDailyStatDao
import data.dao.LibraryGroupDao
import data.dao.NoteDao
import data.dao.ReadingFinishedPendingRecordDao
import data.dao.ReadingIntervalRecordDao
import org.readium.r2.shared.data.db.dao.BookChapterDao
import org.readium.r2.shared.data.db.dao.PdfOcrDao
import org.readium.r2.shared.data.db.entity.BookChapterEntity
import org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity
import java.util.concurrent.ConcurrentHashMap

/**
 * One database per user id and environment: the shelf's books and groups, notes, bookmarks, AI
 * conversations, reading records, and the parsed TXT books and PDF OCR pages of the reader.
 */
@Database(
    entities = [
        BookEntity::class, LibraryGroupEntity::class, NoteEntity::class, BookmarkEntity::class,
        ConversationEntity::class, AiConversationSessionEntity::class, GuestReadingDailyStatEntity::class,
        ReadingIntervalRecordEntity::class, ReadingFinishedPendingRecordEntity::class,
        org.readium.r2.shared.data.db.entity.BookEntity::class, BookChapterEntity::class,
        PdfOcrDocumentEntity::class, PdfOcrPageEntity::class, ReadRecord::class,
    ],
    version = 1,
    exportSchema = false,
)
/**
 * The entity list mixes this module's tables with the reader library's parsed books, chapters and
 * OCR tables; two of those classes share the simple name BookEntity. exportSchema is off and the
 * version is 1.
 */
abstract class ReadinDatabase : RoomDatabase() {
    abstract fun bookDao(): BookDao

    abstract fun libraryGroupDao(): LibraryGroupDao

    abstract fun noteDao(): NoteDao

    abstract fun bookmarkDao(): BookmarkDao

    abstract fun conversationDao(): ConversationDao

    abstract fun aiConversationSessionDao(): AiConversationSessionDao

    abstract fun guestReadingDailyStatDao(): GuestReadingDailyStatDao

    abstract fun readingIntervalRecordDao(): ReadingIntervalRecordDao

    abstract fun readingFinishedPendingRecordDao(): ReadingFinishedPendingRecordDao

    /** The reader's parsed TXT books. */
    abstract fun parsedBookDao(): org.readium.r2.shared.data.db.dao.BookDao

    abstract fun bookChapterDao(): BookChapterDao

    abstract fun pdfOcrDao(): PdfOcrDao

    /** The native reader's reading time per book. */
    abstract fun readRecordDao(): ReadRecordDao

    /**
     * Built on the first call to any of the four getters that read it. Kotlin's by lazy is
     * synchronized by default, so concurrent first calls still share one instance.
     */
    private val multiRoleDaos by lazy { MultiRoleDaos_Impl(this) }
    /**
     * Backs readingProgressDao and readingSyncDao in the same way.
     */
    private val readingProgressDaos by lazy { ReadingProgressDaos_Impl(this) }

    fun bookStateDao(): BookStateDao = multiRoleDaos.bookStateDao

    fun selectionDao(): SelectionDao = multiRoleDaos.selectionDao

    fun multiRolePlanSummaryDao(): MultiRolePlanSummaryDao = multiRoleDaos.planSummaryDao

    fun planDetailDao(): PlanDetailDao = multiRoleDaos.planDetailDao

    fun readingProgressDao(): ReadingProgressDao = readingProgressDaos.readingProgressDao

    fun readingSyncDao(): ReadingSyncDao = readingProgressDaos.readingSyncDao

    companion object {
        /**
         * Keyed by user id, a newline, then the file name, so release can find all of a user's
         * entries by prefix.
         */
        private val instances = ConcurrentHashMap<String, ReadinDatabase>()

        /**
         * The user id is part of the file name, so each user and environment gets a separate
         * SQLite file, such as readin, then the environment suffix, then _42.db for user 42.
         */
        fun databaseName(env: Environment, userId: String): String = "readin${env.suffix}_$userId.db"

        /** The open database of [userId] in [env], opened on first use. */
        fun create(context: Context, env: Environment, userId: String): ReadinDatabase =
            instances.getOrPut("$userId\n${databaseName(env, userId)}") {
                // Using applicationContext keeps the long-lived cached instance from referencing a
                // short-lived context. With destructive fallback, a stored schema version that has
                // no migration path gets all its tables dropped and rebuilt. Local data is lost,
                // but the open does not fail.
                Room.databaseBuilder(context.applicationContext, ReadinDatabase::class.java, databaseName(env, userId))
                    .fallbackToDestructiveMigration(true)
                    .build()
            }

        fun release(userId: String) {
            // The newline in the prefix stops user 4 from also matching user 42. Each removed
            // instance is closed, and a later create for that user opens a fresh one.
            instances.keys.filter { it.startsWith("$userId\n") }.forEach { instances.remove(it)?.close() }
        }
    }
}
