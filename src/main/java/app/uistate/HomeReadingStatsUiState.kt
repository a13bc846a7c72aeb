/*
 * Turns today's reading statistics into the state for the home reading card. Minutes become an
 * H:MM duration text and a progress fraction against a daily target, and a positive reached-days
 * count shows a streak. default() gives the hidden, zeroed state.
 */
package app.uistate

import com.solviria.app.data.model.dto.response.TodayReadingStatDTO
import java.util.Locale

// 阅读时长
data class HomeReadingStatsUiState(
    val isVisible: Boolean = false,
    val progress: Float = 0f,
    val readingDurationText: String = "0:00",
    val targetMinutes: Int = 30,
    val isStreakVisible: Boolean = false,
    val streakDays: Int = 0
) {
    companion object {
        fun default() = HomeReadingStatsUiState()
        fun fromStats(dto: TodayReadingStatDTO): HomeReadingStatsUiState {
            // Negative reading time is clamped to 0. For example, 135 minutes gives hours 2 and
            // minutes 15.
            val totalMinutes = dto.readingTime.coerceAtLeast(0)
            val hours = totalMinutes / 60
            val minutes = totalMinutes % 60

            // 目标值
            val targetMinutes = if (dto.targetReadingTime > 0) dto.targetReadingTime else 30

            // 连续天数
            val streak = dto.reachedDays.coerceAtLeast(0)

            // 进度计算 (阅读累计/目标值)
            val progress = (totalMinutes.toFloat() / targetMinutes.toFloat())
                .coerceIn(0.0f, 1.0f)

            // Minutes are zero-padded to two digits, so 65 minutes prints 1:05.
            val readingDurationText = String.format(
                Locale.getDefault(),
                "%d:%02d", hours, minutes
            )

            // A non-positive target falls back to 30, so progress never divides by zero. Reading
            // above the target clamps to 1.0: 45 of 30 minutes gives 1.0.
            return HomeReadingStatsUiState(
                isVisible = true,
                progress = progress,
                readingDurationText = readingDurationText,
                targetMinutes = targetMinutes,
                isStreakVisible = streak > 0,
                streakDays = streak
            )
        }
    }
}
