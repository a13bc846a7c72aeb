/*
 * Keeps one ReadinDatabase per user id and moves a guest's saved data into a signed-in user's
 * database. Databases are opened with ReadinDatabase.create and released with
 * ReadinDatabase.release, and the createDatabase and releaseDatabase overrides hand off to these.
 * Migration reads every guest table, inserts the rows into the new user's database and then clears
 * the guest tables. All of this runs inside one transaction on the new user's database, and the
 * guest database is released at the end.
 */
package com.solviria.data.db.manager

import android.content.Context
import androidx.room.withTransaction
import bm.BaseDatabaseManager
import com.solviria.app.core.env.Environment
import com.solviria.data.db.ReadinDatabase
import logging.Logger

class ReadinDatabaseManager(context: Context, env: Environment) :
    BaseDatabaseManager<ReadinDatabase>(context, env),
    AppDBManager {

    override suspend fun migrateGuestDataIfExists(guestUserId: String?, newUserId: String?) {
        Logger.info(tag, "migrateGuestData: guestUserId=$guestUserId, newUserId=$newUserId")
        // Returns before opening any database when either id is null or empty, so a missing id
        // leaves both users' data untouched.
        if (guestUserId.isNullOrEmpty()) return
        if (newUserId.isNullOrEmpty()) return
        val guestDb = ReadinDatabase.create(context, environment, guestUserId)
        val newUserDb = ReadinDatabase.create(context, environment, newUserId)
        try {
            // Copy all guest data into the new user's database, then wipe the guest database.
            newUserDb.withTransaction {
                // Every guest table is read before any insert, so each list holds the guest rows
                // as they were at the start of the transaction.
                val books = guestDb.bookDao().getAll()
                val bookmarks = guestDb.bookmarkDao().getAll()
                val notes = guestDb.noteDao().getAll()
                val conversations = guestDb.conversationDao().getAll()
                val aiConversationSessions = guestDb.aiConversationSessionDao().getAll()
                val guestReadingDailyStats = guestDb.guestReadingDailyStatDao().getAll()
                val bookStates = guestDb.bookStateDao().getAll()
                val selections = guestDb.selectionDao().getAll()
                val multiRolePlanSummaries = guestDb.multiRolePlanSummaryDao().getAll()
                val planDetails = guestDb.planDetailDao().getAll()
                val readingProgress = guestDb.readingProgressDao().getAll()

                newUserDb.bookDao().insertAll(books)
                newUserDb.bookmarkDao().insertAll(bookmarks)
                newUserDb.noteDao().insertAll(notes)
                newUserDb.conversationDao().insertAll(conversations)
                newUserDb.aiConversationSessionDao().insertAll(aiConversationSessions)
                newUserDb.bookStateDao().insertAll(bookStates)
                newUserDb.selectionDao().insertAll(selections)
                newUserDb.multiRolePlanSummaryDao().insertAll(multiRolePlanSummaries)
                newUserDb.planDetailDao().insertAll(planDetails)
                newUserDb.readingProgressDao().insertAll(readingProgress)

                // Daily stats are written one row at a time through upsert, unlike the other
                // tables, which use insertAll.
                guestReadingDailyStats.forEach { newUserDb.guestReadingDailyStatDao().upsert(it) }

                // Guest tables are cleared only after every insert has returned; if an insert
                // throws, the exception skips these clears.
                guestDb.bookDao().clear()
                guestDb.bookmarkDao().clear()
                guestDb.noteDao().clear()
                guestDb.conversationDao().clear()
                guestDb.aiConversationSessionDao().clear()
                guestDb.guestReadingDailyStatDao().clear()
                guestDb.bookStateDao().clear()
                guestDb.selectionDao().clear()
                guestDb.multiRolePlanSummaryDao().clear()
                guestDb.planDetailDao().clear()
                guestDb.readingProgressDao().clear()
                // Reading sync rows are deleted here but were never read or copied, so they do not
                // carry over to the new user.
                guestDb.readingSyncDao().deleteAll()
            }
        } finally {
            // Runs on success and on failure, so the guest database is released either way; any
            // exception still reaches the caller.
            Logger.info(tag, "migrateGuestData: completed")
            ReadinDatabase.release(guestUserId)
        }
    }

    override fun releaseDatabase(userId: String) {
        ReadinDatabase.release(userId)
    }

    override fun createDatabase(
        context: Context,
        env: Environment,
        userId: String,
    ): ReadinDatabase {
        return ReadinDatabase.create(context, env, userId)
    }
}
