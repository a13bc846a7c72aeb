/*
 * Tells media3 there are as many windows and periods as media items, window i covering period i
 * only, with every duration unset. A period's uid is its index as an Int, so getIndexOfPeriod
 * gives it back for an Int in range and C.INDEX_UNSET for anything else.
 */
package org.readium.navigator.media.common

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline

/**
 * A timeline of one window and one period per media item, of unknown duration.
 */
internal class PlaylistTimeline(private val mediaItems: List<MediaItem>) : Timeline() {

    override fun getWindowCount(): Int = mediaItems.size

    /**
     * Each window is seekable and not dynamic.
     */
    override fun getWindow(windowIndex: Int, window: Window, defaultPositionProjectionUs: Long): Window =
        window.set(
            windowIndex, mediaItems[windowIndex], null, C.TIME_UNSET, C.TIME_UNSET, C.TIME_UNSET,
            true, false, null, 0L, C.TIME_UNSET, windowIndex, windowIndex, 0L,
        )

    override fun getPeriodCount(): Int = mediaItems.size

    override fun getPeriod(periodIndex: Int, period: Period, setIds: Boolean): Period =
        period.set(periodIndex, periodIndex, periodIndex, C.TIME_UNSET, 0L)

    override fun getIndexOfPeriod(uid: Any): Int = (uid as? Int)?.takeIf { it in mediaItems.indices } ?: C.INDEX_UNSET

    override fun getUidOfPeriod(periodIndex: Int): Any = periodIndex
}
