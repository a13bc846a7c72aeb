package com.solviria.app.reader.page

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import bg.ReaderCallbacks
import com.solviria.app.core.extensions.dpToPx
import com.solviria.app.reader.widget.CatalogueDialog
import com.solviria.app.reader.widget.GenerateShareDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import util.holder.ConsumableHolder
import logging.Logger
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.services.positions
import vk.GenerateShareState

abstract class VisualReaderFragment : BaseReaderFragment(), ReaderCallbacks {

    private var pullOffset: Float = 0f
    private var isPulling: Boolean = false
    private var isBarAnimating: Boolean = false
    private var isBookmarkTriggered: Boolean = false
    private var pendingJob: Job? = null
    private var pullGestureState: PullGestureState? = null
    private var lastNightMode: Boolean? = null
    private var isTtsMode: Boolean = false
    private var pendingLocator: Locator? = null
    private var lastLocator: Locator? = null
    private var catalogueDialog: CatalogueDialog? = null
    private var isFirstLocation: Boolean = false
    private var activityResultLauncher: ActivityResultLauncher<Intent>? = null
    private val lazyDelegate: Lazy<*>

    companion object {
        // Buckets a reading duration in minutes into a range label.
        private fun durationRange(durationMinutes: Long): String = when {
            // Each upper bound is inclusive and the first match wins, so 0 or negative minutes
            // fall in "(0,1]" and 61 gives ">60".
            durationMinutes <= 1L -> "(0,1]"
            durationMinutes <= 5L -> "(1,5]"
            durationMinutes <= 10L -> "(5,10]"
            durationMinutes <= 20L -> "(10,20]"
            durationMinutes <= 30L -> "(20,30]"
            durationMinutes <= 40L -> "(30,40]"
            durationMinutes <= 50L -> "(40,50]"
            durationMinutes <= 60L -> "(50,60]"
            else -> ">60"
        }
    }

    inner class DecorationListener : DecorableNavigator.Listener {
        override fun onDecorationActivated(event: DecorableNavigator.OnActivatedEvent): Boolean {
            return handleNavigatorEvent(event)
        }
    }

    private fun onGenerateShareDialogEvent(holder: ConsumableHolder<GenerateShareState>) {
        // When no content comes back, nothing is shown, updated or dismissed.
        val state = holder.getContentIfNotHandled() ?: return
        val fragmentManager = childFragmentManager
        if (state.isShowing) {
            // An open dialog is found by tag and updated in place, so repeated showing states
            // never stack a second dialog.
            val dialog = fragmentManager.findFragmentByTag("generate_share_dialog") as? GenerateShareDialog
            if (dialog == null) {
                Logger.d("VisualReaderFragment", "showGenerateShareDialogUiEvent dialog == null\uff0cvalue=$state")
                // The 0x30 mask keeps only the night bits of uiMode, and 32 (0x20) is the "night:
                // yes" value, so any other value counts as day.
                val isNightMode = (resources.configuration.uiMode and 0x30) == 32
                GenerateShareDialog.show(fragmentManager, state, isNightMode)
            } else {
                Logger.d("VisualReaderFragment", "showGenerateShareDialogUiEvent dialog update\uff0cvalue=$state")
                dialog.update(state)
            }
        } else {
            Logger.d("VisualReaderFragment", "showGenerateShareDialogUiEvent dialog dismiss\uff0cvalue=$state")
            GenerateShareDialog.dismiss(fragmentManager)
        }
    }

    private fun restorePullState(topBarTranslation: Float, indicatorTranslation: Float) {
        // Without a ready view the binding cannot be touched, so nothing is restored.
        if (!isViewReady()) {
            return
        }
        isPulling = false
        pullOffset = 0f
        binding.headerLayout.alpha = 1f
        binding.topBarLayout.translationY = topBarTranslation
        binding.bookmarkPullHint.alpha = 1f
        binding.bookmarkPullLayout.translationY = indicatorTranslation
        binding.bookmarkPullArrow.rotation = 180f
        binding.pullStateIcon.visibility = View.GONE
        binding.pullStateText.visibility = View.GONE
        refreshBookmarkState()
    }

    private suspend fun setupHighlights(scope: CoroutineScope) {
        if (isBottomMenuAllowed()) {
            (navigator as? DecorableNavigator)?.let { navigator ->
                viewModel.highlightDecorations
                    .onEach { navigator.applyDecorations(it, "highlights") }
                    .launchIn(scope)
            }
            (navigator as? DecorableNavigator)?.let { navigator ->
                viewModel.searchDecorations
                    .onEach { navigator.applyDecorations(it, "search") }
                    .launchIn(scope)
            }
        }
    }

    private suspend fun syncCurrentPageInfoText(locator: Locator) {
        val publication = viewModel.readerData.publication
        val size = publication.positions().size
        // A missing position, or one below 1, shows as "1", e.g. null or 0 gives "1" and 7 gives
        // "7".
        val pageText = (locator.locations.position ?: 1).coerceAtLeast(1).toString()
        viewModel.updatePageInfo(pageText, size, locator)
    }

    private fun animatePullReset() {
        isPulling = false
        pullOffset = 0f
        val barOffset = requireContext().dpToPx(60)
        // The indicator is parked 10dp above the hidden bar; at density 2 the bar offset is 120px
        // and the indicator offset is -140px.
        val indicatorOffset = -(requireContext().dpToPx(10) + barOffset)
        val bookmarkOffset = calcBookmarkPullOffset()
        // Running animations are stopped first so they do not fight the new 180ms ones.
        cancelViewAnimations()
        // Indicators are reset only after the container has slid back.
        binding.readerContainer.animate().translationY(0f).setDuration(180L)
            .withEndAction { resetPullIndicators(bookmarkOffset, indicatorOffset) }.start()
        binding.bookmarkPullLayout.animate().translationY(indicatorOffset).setDuration(180L).start()
        binding.topBarLayout.animate().translationY(-barOffset).setDuration(180L).start()
        binding.headerLayout.animate().alpha(0f).setDuration(180L).start()
    }

    private fun isGestureInterrupted(event: MotionEvent): Boolean {
        // A second finger going down or up ends the pull just like lifting or cancelling.
        return event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL ||
            event.actionMasked == MotionEvent.ACTION_POINTER_DOWN || event.actionMasked == MotionEvent.ACTION_POINTER_UP
    }
}
