package com.solviria.app.reader.page

import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import animation.AnimationState
import animation.SlideAnimation
import callbacks.ReaderCallbacks
import com.solviria.app.core.extensions.linkViews
import com.solviria.app.reader.R
import com.solviria.app.reader.widget.CatalogueDialog
import com.solviria.app.reader.widget.DeleteConfirmDialog
import com.solviria.app.reader.widget.ReaderMoreMenuDialog
import com.solviria.app.reader.widget.voice.VoiceSelectPopupWindow
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.shared.publication.Locator
import dialog.TextValue

abstract class VisualReaderFragment : BaseReaderFragment(), ReaderCallbacks {

    private var lastPageTime: Long = 0
    private val animationState = AnimationState()
    private var barsVisible = true
    private var isTtsPlaying = false
    private var intentLauncher: ActivityResultLauncher<Intent>? = null
    private var pendingLocator: Locator? = null
    private var pullState = BookmarkDragState.IDLE
    private var pageIndex = 0
    private var animating = false
    private var isDragging = false
    private var isTouchFromBottomBar = false
    private var isBookmarkVisible = false

    private var searchModule: SearchUiModule? = null
    private var catalogueDialog: CatalogueDialog? = null

    private var pageStartTime: Long = 0L

    private var initialLocator: Locator? = null
    private var hostFragment: Fragment? = null

    private var voiceSelectPopup: VoiceSelectPopupWindow? = null
    private var deleteConfirmDialog: DeleteConfirmDialog? = null

    private var moreMenuDialog: ReaderMoreMenuDialog? = null

    private fun showDeletePreCheckDialog(warningTextRes: Int?, onDelete: () -> Unit) {
        // The tag guard keeps a second copy of the dialog from stacking on top of one already
        // shown.
        if (!canShowDialog("deletePreCheckDialog")) return
        val dialog = DeleteConfirmDialog.newInstance(ArrayList(), ArrayList())
        dialog.setOnConfirmListener { _, _ -> onDelete() }
        // Clearing the field on dismiss stops a closed dialog from being held or reused.
        dialog.setOnDismissListener { deleteConfirmDialog = null }
        dialog.setWarningText(warningTextRes?.let { TextValue.Res(it) })
        deleteConfirmDialog = dialog
        // showNow commits the transaction right away, so the dialog is attached before this method
        // returns.
        dialog.showNow(childFragmentManager, "deletePreCheckDialog")
    }

    private fun hidePositionToastImmediately() {
        binding.progressionToast.hideImmediately(::onPositionToastHidden)
    }

    private fun onNavigateStart() {
        Logger.debug("VisualReaderFragment", "onNavigateStart")
        // The NAVIGATING intervention stays on until onNavigateEnd clears it, so every start needs
        // a matching end.
        viewModel.getListenReadSyncManager().setIntervention(InterventionSource.NAVIGATING, true)
    }

    private fun onNavigateEnd() {
        Logger.debug("VisualReaderFragment", "onNavigateEnd")
        viewModel.getListenReadSyncManager().setIntervention(InterventionSource.NAVIGATING, false)
    }

    private fun onActionInvoked() {
        viewModel.handleAction()
    }

    private fun setupToolbarHandlers() {
        val binding = binding
        // topContainer 向上滑出隐藏
        animationState.add(
            SlideAnimation(binding.topContainer).offsets(
                { -binding.topContainer.height.toFloat() },
                { 0f }
            )
        )
        // bottomContainer 向下滑出隐藏
        animationState.add(
            SlideAnimation(binding.bottomContainer).offsets(
                { binding.bottomContainer.height.toFloat() },
                { 0f }
            )
        )
        linkViews(binding.ttsNavigatorLayout, binding.actionContainer, binding.tvPageNum)
    }

    private fun clearTtsNavigatorAlpha() {
        binding.ttsNavigatorLayout.alpha = 0f
    }

    private enum class BookmarkDragState {
        IDLE, PENDING, BOOKMARK_PULL, HORIZONTAL_PAGING
    }

    private fun onReaderPullTouchEvent(event: MotionEvent): Boolean {
        // 仅在书签下拉手势进行中接管触摸事件
        if (pullState != BookmarkDragState.BOOKMARK_PULL) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Upward movement is clamped to zero, so the indicator never moves above its
                // starting position.
                updatePullIndicator(getDeltaY(event).coerceAtLeast(0f))
                return true
            }
            MotionEvent.ACTION_UP -> {
                val wasEnabled = animating
                // The state goes back to IDLE before the bookmark toggle coroutine starts. Events
                // that arrive while the toggle is pending therefore fall through the guard and
                // return false.
                pullState = BookmarkDragState.IDLE
                // If animating is false when the finger lifts, the pull is abandoned. The top menu
                // is hidden and no bookmark is toggled.
                if (!wasEnabled) {
                    animateTopMenuHide()
                    return true
                }
                viewLifecycleOwner.lifecycleScope.launch {
                    val action = viewModel.toggleCurrentBookmark(createNoteContext())
                    when (action) {
                        ReaderViewModel.BookmarkActionResult.ADDED -> {
                            showBookmarkResult(action, false)
                            onBookmarkListChanged()
                        }
                        ReaderViewModel.BookmarkActionResult.DELETED -> {
                            showBookmarkResult(action, false)
                            onDeleteBookFinished()
                        }
                        ReaderViewModel.BookmarkActionResult.ADD_UNAVAILABLE,
                        ReaderViewModel.BookmarkActionResult.NONE -> {
                            showBookmarkResult(action, false)
                            resetBookmarkPull()
                        }
                    }
                }
                return true
            }
            // A second finger or a cancel aborts the pull without touching bookmarks, but the
            // event is still consumed.
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_POINTER_UP,
            MotionEvent.ACTION_CANCEL -> {
                pullState = BookmarkDragState.IDLE
                animateTopMenuHide()
                return true
            }
        }
        // Other action types are not consumed, even during a bookmark pull.
        return false
    }

    private fun showFootnotePopup(text: CharSequence) {
        viewLifecycleOwner.lifecycleScope.launch {
            // requireActivity and requireView throw if the fragment has lost its activity or view.
            // Those failures are logged here instead of crashing the coroutine.
            runCatching {
                val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(R.layout.popup_footnote, null)
                val popupWindow = PopupWindow(
                    view,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // With both flags set, a touch outside the popup dismisses it.
                popupWindow.isOutsideTouchable = true
                popupWindow.isFocusable = true
                popupWindow.elevation = 5f
                (view.findViewById<View>(R.id.footnote) as TextView).text = text
                (view.findViewById<View>(R.id.ib_close) as ImageButton).setOnClickListener { popupWindow.dismiss() }
                popupWindow.showAtLocation(requireView(), Gravity.CENTER, 0, 0)
            }.onFailure { e ->
                Logger.error("VisualReaderFragment", "showFootnotePopup: e=", e)
            }
        }
    }

    private fun applySystemBarColors() {
        val viewBgColor = ResourcesCompat.getColor(resources, R.color.reader_color_view_bg, null)
        activity?.window?.apply {
            statusBarColor = viewBgColor
            navigationBarColor = viewBgColor
            // Contrast enforcement only exists from API 29. Turning it off keeps the system from
            // drawing a scrim over the reader background colour.
            if (Build.VERSION.SDK_INT >= 29) {
                isStatusBarContrastEnforced = false
                isNavigationBarContrastEnforced = false
            }
        }
    }

    private fun applyNightMode(isNightMode: Boolean) {
        applySystemBarColors()
        applyStatusBarStyle(isNightMode)
        binding.apply {
            topMenu.onNightModeChanged(isNightMode)
            ttsNavigatorLayout.onNightModeChanged(isNightMode)
            ttsBottomMenu.onNightModeChanged(isNightMode)
            progressionToast.onNightModeChanged(isNightMode)
            jumpBackToast.onNightModeChanged(isNightMode)
            countdownToast.onNightModeChanged(isNightMode)
            bookUploadBar.onNightModeChanged(isNightMode)
        }
        searchModule?.onNightModeChanged(isNightMode)
    }

    private fun pauseTts() {
        Logger.debug("VisualReaderFragment", "pauseTts")
        viewModel.getTtsViewModel()?.pause()
    }

    private fun initListenReadSync() {
        Logger.debug("VisualReaderFragment", "initListenReadSync")
        val manager = viewModel.getListenReadSyncManager()
        manager.bind(viewLifecycleOwner, object : ListenReadSyncHost {

            // Fixed once at bind time from this fragment's runtime type.
            override val isPdfReader: Boolean = this@VisualReaderFragment is PdfReaderFragment

            override suspend fun canNavigateTo(locator: Locator): Boolean {
                val navigator = getNavigator() as VisualNavigator
                return navigator.canAutoNavigateTo(locator)
            }

            override suspend fun isLocatorVisible(locator: Locator): Boolean =
                this@VisualReaderFragment.isLocatorVisible(locator)

            override suspend fun scrollTtsLocatorIntoComfortZone(locator: Locator): Boolean {
                val navigator = getNavigator() as VisualNavigator
                return navigator.scrollTtsLocatorIntoComfortZone(locator)
            }
        })
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts each time the view lifecycle reaches
            // STARTED again.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.ttsPlaybackLocator
                    .collect { locator -> viewModel.getListenReadSyncManager().onTtsLocatorChanged(locator) }
            }
        }
    }

    /** 显示回跳提示，点击后跳回最近一次跳转前的位置 */
    private fun showJumpBackToast() {
        binding.jumpBackToast.setOnJumpBackClick {
            // With no stored jump-back location the click does nothing, and beforeJumpBack is not
            // called.
            val locator = viewModel.getJumpBackLocator() ?: return@setOnJumpBackClick
            beforeJumpBack()
            gotoLocation(locator, false)
        }
        binding.jumpBackToast.show(onHidden = viewModel::onJumpBackToastDismissed)
    }

    companion object {
        /** 将时长（分钟）归入统计区间 */
        private fun durationRange(durationMinutes: Long): String = when {
            // Each bucket includes its upper bound. Zero and negative minutes fall into "(0,1]", 7
            // gives "(5,10]", 60 gives "(50,60]" and 61 gives ">60".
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
}
