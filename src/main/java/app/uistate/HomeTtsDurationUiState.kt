/*
 * Holds whether the remaining text-to-speech time is shown and how many milliseconds remain. It
 * formats that time as a localized string, either hours and minutes or minutes only.
 */
package app.uistate

import android.content.Context
import com.readify.app.cn.R
import com.solviria.app.core.extensions.millisToHoursAndMinutes

data class HomeTtsDurationUiState(
    val show: Boolean = false,
    val remainingMillis: Long = 0L
) {
    fun formatRemaining(context: Context): String {
        // Zero or negative remaining time shows 0 minutes.
        if (remainingMillis <= 0L) {
            return context.getString(R.string.str_left_some_minutes, "0")
        }

        val (hours, totalMinutes) = remainingMillis.millisToHoursAndMinutes()
        // 不足一小时时至少显示 1 分钟
        val minutes = if (hours <= 0L) totalMinutes.coerceAtLeast(1L) else totalMinutes

        // Below one hour, a zero minute count is raised to 1, so a positive remainder never shows
        // 0 minutes. At one hour or more, the minutes are used as returned.
        return if (hours > 0) {
            // 如果有小时，则显示小时和分钟
            context.getString(
                R.string.str_left_some_hours_minutes,
                hours.toString(),
                minutes.toString()
            )
        } else {
            // 只有分钟
            context.getString(
                R.string.str_left_some_minutes,
                minutes.toString()
            )
        }
    }
}
