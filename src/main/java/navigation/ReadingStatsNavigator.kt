package navigation

import android.content.Context
import logging.Logger

/** Opens the reading statistics page. The first commit holds no such page, so the tap is logged. */
object ReadingStatsNavigator {
    fun openReadingStats(context: Context) =
        Logger.i("ReadingStatsNavigator", "openReadingStats: no statistics page in ${context.packageName}")
}
