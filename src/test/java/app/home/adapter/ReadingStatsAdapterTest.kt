/*
 * Binds a home reading-stats row from today's figures through ReadingStatsAdapter, then checks the
 * clock text, the progress bar, the goal line, the streak and the goal tap. The same binding is
 * bound a second time to see that a new state replaces what the first one set.
 */
package app.home.adapter

import android.view.LayoutInflater
import android.view.View
import app.ui.binding.ItemHomeSectionReadingStatsBinding
import app.uistate.HomeReadingStatsUiState
import com.readify.app.cn.R
import com.solviria.app.data.model.dto.response.TodayReadingStatDTO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReadingStatsAdapterTest {

    @Test
    fun showsTodayAgainstTheGoalAndTheStreakOnlyWhenItCounts() {
        val context = RuntimeEnvironment.getApplication()
        val view = LayoutInflater.from(context).inflate(R.layout.item_home_section_reading_stats, null)
        val binding = ItemHomeSectionReadingStatsBinding(null, view)
        var goalClicked: HomeReadingStatsUiState? = null
        val adapter = ReadingStatsAdapter(onClickGoal = { goalClicked = it })

        // 95 minutes read against a 90-minute goal: the clock shows 1:35, the progress stays at 1f
        // though the ratio is above one, and the goal reads 1 h 30 min.
        val state = HomeReadingStatsUiState.fromStats(TodayReadingStatDTO(readingTime = 95, targetReadingTime = 90, reachedDays = 3))
        adapter.bind(binding, state, 0)
        assertEquals("1:35", binding.readingTimeTv.text.toString())
        assertEquals(1f, binding.progressView.progress)
        assertEquals("Daily goal 1 h 30 min", binding.goalTv.text.toString())
        assertEquals(View.VISIBLE, binding.streakTv.visibility)
        assertEquals("3 days in a row", binding.streakTv.text.toString())
        binding.goalContainer.performClick()
        // The goal tap hands back the very state object that was bound.
        assertSame(state, goalClicked)

        // Rebinding the same views: a hidden streak becomes GONE, and 45 minutes prints with no
        // hour part.
        adapter.bind(binding, state.copy(isStreakVisible = false, targetMinutes = 45), 0)
        assertEquals(View.GONE, binding.streakTv.visibility)
        assertEquals("Daily goal 45 min", binding.goalTv.text.toString())
    }
}
