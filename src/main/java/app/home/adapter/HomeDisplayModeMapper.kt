/*
 * Maps each home book display mode, grid or list, to one fixed view-type code and a separate fixed
 * item-type code.
 */
package app.home.adapter

import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode

internal object HomeDisplayModeMapper {
    fun getBookViewType(mode: HomeAllBookDisplayMode): Int =
        when (mode) {
            HomeAllBookDisplayMode.GRID -> 403
            HomeAllBookDisplayMode.LIST -> 402
        }

    fun getBookItemType(mode: HomeAllBookDisplayMode): Int =
        when (mode) {
            HomeAllBookDisplayMode.GRID -> 401
            HomeAllBookDisplayMode.LIST -> 400
        }
}
