/*
 * Checks two UI state classes directly, with no activity. One is the group card's state, which
 * derives its id and count fields, its progress and its view type from its books. The other is the
 * listening-time state, which words the time left. The plain Application in the config keeps the
 * app's own application class out of these tests.
 */
package com.solviria.app.page.home

import app.uistate.HomeTtsDurationUiState
import com.solviria.app.data.model.domain.group.LibraryGroupInfo
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import com.solviria.app.page.home.uistate.HomeAllBookGroupUiState
import com.solviria.app.page.home.uistate.HomeAllBookUiState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HomeUiStateTest {

    @Test
    fun groupSortsByTheLatestOfItsBooksOrItsOwnDates() {
        val info = LibraryGroupInfo(7, "Sci-fi", createdAt = 50L)
        val empty = HomeAllBookGroupUiState(info, HomeAllBookDisplayMode.GRID)
        // With no books, id falls back to the group's createdAt of 50 and count is 0.
        assertEquals(listOf(50L, 0L), listOf(empty.id, empty.count))
        assertEquals(0.0, empty.progress, 0.0)
        // Grid mode gives view type 401; the list-mode group below gives 400.
        assertEquals(401, empty.viewType())

        val group = HomeAllBookGroupUiState(info, HomeAllBookDisplayMode.LIST).apply {
            books = listOf(
                HomeAllBookUiState(createdAtMillis = 100L, lastReadAtMillis = 900L, readProgress = 0.2),
                HomeAllBookUiState(createdAtMillis = 300L, lastReadAtMillis = 400L, readProgress = 0.7),
            )
        }
        // With books, id is 300, the later of the creation times 100 and 300, and count is 900,
        // the later of the last-read times 900 and 400.
        assertEquals(listOf(300L, 900L), listOf(group.id, group.count))
        // Progress is the higher of the books' 0.2 and 0.7.
        assertEquals(0.7, group.progress, 0.0)
        assertEquals(400, group.viewType())
    }

    @Test
    fun remainingListeningTimeShowsAtLeastOneMinuteWhileTimeRemains() {
        val context = RuntimeEnvironment.getApplication()
        fun left(millis: Long) = HomeTtsDurationUiState(true, millis).formatRemaining(context)
        assertEquals("0 min left", left(0L))
        // Twenty seconds left is shown as 1 min, not 0.
        assertEquals("1 min left", left(20_000L))
        // Sixty-five minutes are split into 1 h and 5 min.
        assertEquals("1 h 5 min left", left(65 * 60_000L))
    }
}
