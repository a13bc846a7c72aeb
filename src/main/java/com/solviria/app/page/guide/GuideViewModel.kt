package com.solviria.app.page.guide

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.readify.app.cn.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.repository.config.IAppConfigRepository
import com.solviria.app.page.home.HomeActivity
import kotlinx.coroutines.launch

/** One page of the first-launch guide. */
data class GuidePage(val imageRes: Int, val titleRes: Int, val descriptionRes: Int)

/** The first-launch guide: its pages in turn, then home; the guide is marked shown on leaving. */
class GuideViewModel(private val appConfigRepository: IAppConfigRepository) : BaseViewModel() {

    val pages = listOf(
        GuidePage(R.drawable.ic_guide_multi_format_support, R.string.str_guide_multi_format_title, R.string.str_guide_multi_format_desc),
        GuidePage(R.drawable.ic_guide_smart_audiobooks, R.string.str_guide_smart_audiobooks_title, R.string.str_guide_smart_audiobooks_desc),
    )

    private val _pageIndex = MutableLiveData(0)
    val pageIndex: LiveData<Int> = _pageIndex

    fun isLastPage(): Boolean = (_pageIndex.value ?: 0) >= pages.lastIndex

    /** Next page, or home from the last one. */
    fun onActionClick() {
        if (isLastPage()) finishGuide() else _pageIndex.value = (_pageIndex.value ?: 0) + 1
    }

    fun onSkipClick() = finishGuide()

    private fun finishGuide() {
        viewModelScope.launch {
            appConfigRepository.saveHasShownGuidePage()
            navigate(HomeActivity.buildLaunchIntent())
            finish()
        }
    }
}
