/*
 * Checks ReadinDatabaseManager's guest-to-member migration on real databases opened by name. A
 * guest store gets a selection row, a progress row and a pending sync row, and then the manager
 * migrates "guest" to "member". Both stores are then reopened to check the results: the selection
 * and progress reach the member, no sync row survives on either side, and the guest's selections
 * are cleared.
 */
package com.solviria.data.db.manager

import android.app.Application
import com.solviria.app.core.env.Environment
import com.solviria.app.reader.data.multirole.db.entity.MultiRoleSelectionEntity
import com.solviria.data.db.ReadinDatabase
import com.solviria.data.db.entity.ReadingProgressEntity
import com.solviria.data.db.entity.ReadingSyncEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReadinDatabaseManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = ReadinDatabaseManager(context, Environment.PRODUCTION)

    @After
    fun tearDown() = ReadinDatabase.release("member")

    @Test
    fun guestRowsMoveToTheMemberAndPendingSyncsAreDropped() = runBlocking {
        val guest = ReadinDatabase.create(context, Environment.PRODUCTION, "guest")
        guest.selectionDao().upsert(MultiRoleSelectionEntity("b1", "ai", "p1", 1L))
        // A progression of 0.5 is later compared with a delta of 0.0, so it must survive the
        // migration exactly.
        guest.readingProgressDao().insertAll(listOf(ReadingProgressEntity("b1", null, 0.5, 2L)))
        guest.readingSyncDao().insert(ReadingSyncEntity("b1", 2L))

        manager.migrateGuestDataIfExists("guest", "member")

        // Opening "member" again reads the store that the migration wrote into.
        val member = ReadinDatabase.create(context, Environment.PRODUCTION, "member")
        assertEquals("p1", member.selectionDao().getSelection("b1")?.planId)
        assertEquals(0.5, member.readingProgressDao().getAll().single().progression, 0.0)
        assertTrue(member.readingSyncDao().getAll().isEmpty())
        // The guest store is reopened to show what the migration left behind. Its progress rows
        // are not checked.
        val guestAgain = ReadinDatabase.create(context, Environment.PRODUCTION, "guest")
        assertTrue(guestAgain.selectionDao().getAll().isEmpty())
        assertTrue(guestAgain.readingSyncDao().getAll().isEmpty())
        ReadinDatabase.release("guest")
    }
}
