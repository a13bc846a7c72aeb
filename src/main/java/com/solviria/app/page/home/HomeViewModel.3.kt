package com.solviria.app.page.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.solviria.app.AppApplication
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.repository.readingstat.IReadingStatRepository
import com.solviria.app.data.repository.readingstat.ReadingStatRepository
import com.solviria.app.extensions.getDisplayStyle
import com.solviria.app.extensions.isCheckedInMode
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import com.solviria.app.page.home.uistate.HomeAllBookUiState
import com.solviria.app.reader.page.uistate.ContentUiState
import util.holder.ConsumableHolder
import java.text.Collator
import kotlinx.coroutines.flow.MutableStateFlow
import app.uistate.HomeSearchBarUiState
import app.uistate.HomeTitleUiState
import app.uistate.SearchPromptUpdateState

class HomeViewModel : BaseViewModel() {

    private var isLoading: Boolean = false

    private var isSyncing: Boolean = false

    private val readingStatRepository: IReadingStatRepository = ReadingStatRepository

    private val bookIndexMap: MutableMap<String, Int> = mutableMapOf()

    private val bookIdFlow: () -> Long = { 0L }

    private val titleUiState: LiveData<HomeTitleUiState> = MutableLiveData()

    private val searchBarUiState: MutableLiveData<HomeSearchBarUiState> = MutableLiveData()

    private val isEmptyState: LiveData<Boolean> = MutableLiveData()

    /** 全部书籍的显示模式 */
    private val displayMode = MutableLiveData(HomeAllBookDisplayMode.GRID)

    private val collator: Collator = Collator.getInstance()

    /** 搜索提示状态 */
    private val uiStateFlow: MutableStateFlow<SearchPromptUpdateState> = MutableStateFlow(
        SearchPromptUpdateState(
            title = AppApplication.get().getString(com.pwt.library.R.string.home_tab_my_shelf)
        )
    )

    /** 一次性事件，向 View 层分发 */
    private val eventLiveData: MutableLiveData<ConsumableHolder<ContentUiState>> =
        MutableLiveData()

    private val checkedBookIds: MutableList<String> = mutableListOf()
    private val bannerItems: MutableList<HomeBanner> = mutableListOf()

    /** 从 banner 列表中移除一项。 */
    private fun removeItem(item: HomeBanner) {
        // Removes only the first equal entry; an absent item is a no-op.
        bannerItems.remove(item)
    }

    /** 更新书籍的勾选状态，并同步 banner 中书籍项。 */
    private fun updateBookChecked(bookState: HomeAllBookUiState, isChecked: Boolean) {
        // Returning early when the state is unchanged skips the restyle, the list refresh and the
        // banner sync.
        if (bookState.isCheckedState == isChecked) return
        bookState.isCheckedState = isChecked

        // A null mode falls back to GRID, the initial value.
        val mode = displayMode.value ?: HomeAllBookDisplayMode.GRID

        bookState.setItemViewBgColor(getDisplayStyle(mode, isChecked))
        bookState.setShowCoverMaskView(isCheckedInMode(mode, isChecked))

        // 更新单个书籍项状态
        updateListItem("allBookList", bookState)

        // 同步勾选的书籍 id 与 banner 项
        if (isChecked) {
            // The contains check keeps checkedBookIds free of duplicates and stops a re-check from
            // moving the same banner item to the front again.
            if (!checkedBookIds.contains(bookState.bookId)) {
                checkedBookIds.add(bookState.bookId)
                bringItemToFront(HomeBanner.BookItem(bookState.bookId))
            }
        } else {
            checkedBookIds.remove(bookState.bookId)
            // Removal matches by equals on a freshly built BookItem, so it finds the banner entry
            // only if BookItem compares by bookId value.
            removeItem(HomeBanner.BookItem(bookState.bookId))
        }
    }
}
