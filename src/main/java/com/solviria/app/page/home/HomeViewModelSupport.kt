package com.solviria.app.page.home

import app.router.RouteHandler
import app.router.RouteRequest
import app.uistate.HomeCategoryUiState
import app.uistate.HomeRecommendBookUiState
import android.content.Context
import com.solviria.app.data.model.domain.LoginInfo
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.BookCategoryInfo
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.data.model.domain.book.VersionDataWrapper
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.book.ILibraryGroupRepository
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.data.repository.serverconfig.IServerConfigRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.data.router.action.UiActionDispatcherImpl
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger
import com.solviria.app.extensions.toListItemState as toShelfItemState

// The repositories' getters under the property names the home view model reads them by.
val IBookRepository.libraryGroupRepository: ILibraryGroupRepository get() = getLibraryGroupRepository()
val IBookRepository.allDisplayBookListWrapperFlow get() = getAllDisplayBookListWrapperFlow()
val ILibraryGroupRepository.allDisplayGroupListWrapperFlow get() = getAllDisplayGroupListWrapperFlow()
val IUserRepository.loginInfo: LoginInfo get() = getLoginInfo()
fun IUserRepository.getLoginInfoFlow() = loginInfoFlow
fun IUserRepository.getLoginTypeFlow() = loginTypeFlow
fun IUserRepository.getUserInfoFlow() = userInfoFlow
fun LoginInfo.getLoginType(): LoginType = loginType
fun IServerConfigRepository.getShowHomeBannerFlow() = showHomeBannerFlow
fun IServerConfigRepository.getPopupConfigFlow() = popupConfigFlow
fun ISearchBooksRepository.getExamplePromptGroupListFlow() = examplePromptGroupListFlow
fun UiActionDispatcherImpl.getActionFlow() = actions
fun Book.isExampleBook(): Boolean = isExampleBook

/** A copy with its pin state and the time it was pinned (0 when unpinned). */
fun Book.copy(pinned: Boolean, pinnedTime: Long): Book = copy(pinned = pinned, pinTime = pinnedTime)

/** Renames with the arguments in the order the home view model passes them. */
suspend fun ILibraryGroupRepository.renameGroup(groupId: Int, groupName: String) = renameGroup(groupName, groupId)

/** Feedback with a title; the title goes where the email would. */
suspend fun IUserRepository.feedbacks(title: String?, content: String, score: String) =
    feedbacks(title.orEmpty(), content, score)

/** Opens the route the home popup links to. */
fun RouteHandler.handle(context: Context, request: RouteRequest) = route(context, request)

/** The recommended books, as the home bar shows them; a tap opens the book's detail. */
internal class RecommendInfoListCollector(private val viewModel: HomeViewModel) :
    FlowCollector<VersionDataWrapper<List<RecommendBookInfo>?>> {
    override suspend fun emit(value: VersionDataWrapper<List<RecommendBookInfo>?>) {
        viewModel.setRecommendBooks(value.data.orEmpty().map { book ->
            HomeRecommendBookUiState(book, onItemClickAction = viewModel::onClickRecommendBook)
        })
    }
}

/** The book categories, as the home shows them; a tap opens that category. */
internal class BookCateListCollector(private val viewModel: HomeViewModel) :
    FlowCollector<VersionDataWrapper<List<BookCategoryInfo>?>> {
    override suspend fun emit(value: VersionDataWrapper<List<BookCategoryInfo>?>) {
        viewModel.setCategories(value.data.orEmpty().map { category ->
            HomeCategoryUiState(category, onItemClickAction = viewModel::openCategory)
        })
    }
}

/** Each sign-in change reloads what the home shows for that user: recommendations, categories, stats. */
internal class LoginTypeCollector(private val viewModel: HomeViewModel) : FlowCollector<LoginType> {
    override suspend fun emit(value: LoginType) {
        Logger.d("HomeViewModel", "loginType=$value")
        viewModel.reloadForLogin()
    }
}

/** The configured tab bar visibility, handed to the page. */
internal class HomeTabBarCollector(private val viewModel: HomeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = viewModel.setTabBarVisible(value)
}

/** A night mode switch rebuilds the page in the new colours. */
internal class NightModeChangeCollector(private val viewModel: HomeViewModel) : suspend (Int) -> Unit {
    override suspend fun invoke(mode: Int) {
        Logger.d("HomeViewModel", "nightModeChange=$mode")
        viewModel.recreatePage()
    }
}

/** A shelf row for [this] book, under the argument names the home view model passes. */
fun Book.toListItemState(
    displayStyle: com.solviria.app.page.home.uistate.HomeAllBookDisplayMode,
    isEditMode: Boolean,
    isChecked: Boolean,
    clickAction: (com.solviria.app.page.home.uistate.HomeAllBookUiState) -> Unit,
    longClickAction: (com.solviria.app.page.home.uistate.HomeAllBookUiState) -> Boolean,
    retryAction: (com.solviria.app.page.home.uistate.HomeAllBookUiState) -> Unit,
) = toShelfItemState(displayStyle, isEditMode, isChecked, clickAction, longClickAction, retryAction)
