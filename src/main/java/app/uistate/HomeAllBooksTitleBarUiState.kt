/*
 * Holds what the all-books title bar draws: the title and select-all text, which buttons show, the
 * layout icon resource and one callback per button. The home view model builds it through the
 * secondary constructor, which maps its own names onto these fields in a different order and
 * leaves the back button hidden unless told otherwise.
 */
package app.uistate

import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import dialog.TextValue

/**
 * The constructors' argument types part at the sixth slot, so positional calls resolve by type;
 * named arguments keep same-typed flags apart.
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
) {
    /** The bar as the home view model names its parts: the select, cancel, select-all and layout buttons. */
    @Suppress("UNUSED_PARAMETER")
    constructor(
        title: TextValue,
        isEditMode: Boolean,
        selectAllTitle: TextValue,
        onClickSelectAll: () -> Unit,
        selectAllButtonVisible: Boolean,
        onClickCancel: () -> Unit,
        editModeCancelButtonVisible: Boolean,
        onClickSelect: () -> Unit,
        selectButtonVisible: Boolean,
        selectModeButtonVisible: Boolean,
        bookModeButtonIcon: Int,
        onClickDisplayModeSwitch: (HomeAllBookDisplayMode) -> Unit,
        isGridMode: Boolean,
        showBackButton: Boolean = false,
    ) : this(
        title = title,
        showSelectAll = selectAllButtonVisible,
        selectAllText = selectAllTitle,
        clickSelectAllAction = onClickSelectAll,
        showBackButton = showBackButton,
        showCancel = editModeCancelButtonVisible,
        clickCancelAction = onClickCancel,
        showBookCheckBtn = selectButtonVisible,
        clickBookCheckAction = onClickSelect,
        showDisplayModeSwitchBtn = selectModeButtonVisible,
        displayModeSwitchBtnImageRes = bookModeButtonIcon,
        clickDisplayModeSwitchAction = onClickDisplayModeSwitch,
        showGridMode = isGridMode,
    )

    /**
     * Alias of showGridMode under the name the secondary constructor takes; it is not part of
     * equals or copy.
     */
    val isGridMode: Boolean get() = showGridMode
}
