package searchpage

import androidx.annotation.DrawableRes
import com.solviria.app.core.network.sse.SseState
import com.solviria.app.core.network.sse.isSearching
import dialog.TextValue

/** What the search page asks its result pages to do. */
sealed class SearchAction {
    data class Search(val keyword: String) : SearchAction()
    object Stop : SearchAction()
}

/** The page shown under the search bar. */
sealed class SearchNavigationEvent {
    /** The tag its fragment is shown under. */
    val tag: String get() = javaClass.simpleName

    class RecommendEvent : SearchNavigationEvent()
    data class AISearchResultEvent(val keyword: String) : SearchNavigationEvent()
    data class TraditionalSearchResultEvent(val keyword: String) : SearchNavigationEvent()
}

/** Start and stop buttons of the search bar. */
data class SearchBarUiState(
    val startEnabled: Boolean,
    val startClickable: Boolean,
    @DrawableRes val startIcon: Int,
    val onClickStart: () -> Unit,
    val onQueryChange: () -> Unit,
    val startVisible: Boolean,
    val stopVisible: Boolean,
    @DrawableRes val stopIcon: Int,
    val onClickStop: () -> Unit,
)

/** Stream states of the current search: the AI stream and the keyword search stream. */
data class SearchSession(
    val sseState: SseState = SseState.Idle,
    val searchSseState: SseState = SseState.Idle,
) {
    val isSearching: Boolean get() = sseState.isSearching() || searchSseState.isSearching()
}

/** Dialogs the search page raises. */
sealed class VipEvent

/** A prompt with a "don't show again" box; [onConfirmClick] gets the box's state. */
data class VipPromptEvent(
    val title: TextValue,
    val content: TextValue,
    val onConfirmClick: (Boolean) -> Unit,
) : VipEvent() {
    /** The tag the prompt's dialog is shown under. */
    val prompt: String get() = "VipPromptEvent"
}

data class VipMessageEvent(val message: TextValue) : VipEvent()
