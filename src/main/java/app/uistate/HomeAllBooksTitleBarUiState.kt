package app.uistate

import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import dialog.TextValue

/**
 * Click actions are required even when their control's show flag is false.
 */
data class HomeAllBooksTitleBarUiState(
    val title: TextValue,
    val showSelectAll: Boolean,
    val selectAllText: TextValue,
    val clickSelectAllAction: () -> Unit,
    val showBackButton: Boolean,
    val showCancel: Boolean,
    val clickCancelAction: () -> Unit,
    val showBookCheckBtn: Boolean,
    val clickBookCheckAction: () -> Unit,
    val showDisplayModeSwitchBtn: Boolean,
    val displayModeSwitchBtnImageRes: Int,
    val clickDisplayModeSwitchAction: (HomeAllBookDisplayMode) -> Unit,
    val showGridMode: Boolean
)
