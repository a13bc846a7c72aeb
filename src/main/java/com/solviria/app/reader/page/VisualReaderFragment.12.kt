package com.solviria.app.reader.page

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import callbacks.ReaderCallbacks
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.cbas.reader.ModeType
import com.solviria.app.reader.widget.CatalogueDialog
import com.solviria.app.reader.widget.SensitiveCheckResultDialog
import com.solviria.app.reader.widget.TtsSpeedPopupWindow
import com.solviria.app.reader.widget.voice.VoiceSelectPopupWindow
import logging.Logger
import animation.AnimationState
import analytics.AnalyticsEvent
import nightmode.NightModeHelper
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator

@OptIn(ExperimentalReadiumApi::class)
abstract class VisualReaderFragment :
    BaseReaderFragment(),
    ReaderCallbacks {

    private var barsVisible = false

    private var currentReadingTimeMillis = 0L

    private var catalogueDialog: CatalogueDialog? = null

    private var ttsSpeedPopup: TtsSpeedPopupWindow? = null

    private var voiceSelectPopup: VoiceSelectPopupWindow? = null

    private var lastPageTime: Long = 0L
    private var pageStartTime: Long = 0L   // 累计阅读时长（毫秒）

    private var isTtsPlaying = false

    private var lastLocator: Locator? = null
    private var targetLocator: Locator? = null

    private lateinit var activityLauncher: ActivityResultLauncher<Intent>
    private lateinit var secondaryActivityLauncher: ActivityResultLauncher<Intent>

    /**
     * Returns false to let the key fall through to the system volume control when this fragment is
     * not playing, the voice popup is showing, or the key is not a volume key.
     */
    fun handleVolumeKeyPageTurn(event: KeyEvent): Boolean {
        if (!isPlayingHere) return false
        if (voiceSelectPopup?.isShowing == true) return false
        val isDown = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> false
            KeyEvent.KEYCODE_VOLUME_DOWN -> true
            else -> return false
        }
        // Only the first ACTION_DOWN turns a page, so holding the key down does not flip page
        // after page on its repeats.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            val visualNavigator = navigator as? h_2 ?: return false
            // Runs before the page turn itself, which is launched and completes later.
            onAfterNavigate()
            lifecycleScope.launch {
                // 音量下键翻到下一页，音量上键翻到上一页
                if (isDown) visualNavigator.goForward() else visualNavigator.goBackward()
            }
        }
        // Down and up events, repeats included, are consumed, so the volume does not change while
        // these keys turn pages.
        return event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP
    }

    protected open fun onNightModeApplied(isNight: Boolean) = Unit

    protected open fun onReaderSetupDone() = Unit

    override fun onConfigurationChanged(newConfig: Configuration) {
        val configurationNightMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        val targetNightMode = NightModeHelper.isNightPreference(requireContext())
        super.onConfigurationChanged(newConfig)
        lifecycleScope.launch {
            var pullState = getTtsSettingsPanel()
            // A pull state whose night flag disagrees with the new configuration is dropped and
            // not reapplied.
            if (pullState != null && pullState.isNight != configurationNightMode) {
                pullState = null
            }
            if (pullState == null) {
                setPullState(null)
            }
            val selectedColorMode = pullState?.selectedColorMode
            val colorMode = selectedColorMode ?: readerViewModel.resolveColorMode(targetNightMode)
            // True only with a pull state that has its background flag set and no selected color
            // mode.
            val preserveReaderBackground =
                pullState != null &&
                    selectedColorMode == null &&
                    pullState.preserveReaderBackground
            val isNight = if (preserveReaderBackground) {
                // pullState is non-null here because preserveReaderBackground requires it.
                pullState!!.isNight
            } else {
                colorMode.isNightMode
            }
            // Without a pull state, text color is kept only in paging mode.
            val preserveTextColor = pullState?.preserveReaderBackground ?: isPagingMode()
            Logger.info("VisualReaderFragment", "onConfigurationChanged:ColorMode= $colorMode thread=${Thread.currentThread().name}")
            Logger.info("VisualReaderFragment", "onConfigurationChanged:preferenceNightMode=$targetNightMode readerChromeIsDark=$isNight $newConfig")
            // Without a pull state, a night value that differs from isPageTurnAllowed() goes
            // through applyNightMode alone, and the steps below are skipped.
            if (pullState == null && isNight != isPageTurnAllowed()) {
                applyNightMode(isNight, colorMode, preserveTextColor)
                return@launch
            }
            if (!preserveTextColor) {
                applyColorMode(colorMode)
                setColorModeForNewDialogOnlyUI(colorMode)
            }
            setNightModeStatic(isNight)
            binding.ivAiConversation.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_ai_conversation, null))
            // Cleared so these instances are not reused after the theme change.
            voiceSelectPopup = null
            ttsSpeedPopup = null
            runV4()
            binding.errorBar.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.reader_color_error_bar, null))
            binding.aiProgressLayout.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.reader_color_ai_layout_progress_bg, null))
            binding.tvAiProgress.setTextColor(ResourcesCompat.getColor(resources, R.color.reader_color_ai_layout_progress_txt, null))
            binding.ivAiProgress.setColorFilter(ResourcesCompat.getColor(resources, R.color.reader_color_ai_layout_progress_txt, null))
            setColorMode(colorMode)
            setTtsPlaybackState(isNight)
            setTtsActive(preserveTextColor)
            // The pull state is consumed by this pass and is not applied twice.
            setPullState(null)
            if (!preserveReaderBackground) {
                // Passes the preferred night mode, not the resolved isNight, and is skipped when
                // the reader background is kept.
                onNightModeApplied(targetNightMode)
            }
        }
    }

    private var isBookmarkVisible = false
    private var bookmarkSyncPending = false
    private var bookmarkSideHidden = false
    private val animationState = AnimationState()
    private var decorationJob: Job? = null

    private var bookmarkPullMode: BookmarkPullMode? = null

    private var isPlayingHere = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            val targetColorMode = readerViewModel.resolveColorMode(isTablet())
            val colorMode = adjustColorMode(targetColorMode)
            Logger.info("VisualReaderFragment", "onCreate:colorMode:$colorMode")
            setColorModeForNewDialog(colorMode, isProgressBarVisible())
            applyColorMode(colorMode)
        }
        Logger.info("VisualReaderFragment", "onCreate VisualReaderFragment")
    }

    private var sensitiveCheckDialog: SensitiveCheckResultDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return binding.root
    }

    override fun onDestroy() {
        Logger.info("VisualReaderFragment", "阅读页面退出")
        // 阅读结束埋点
        val minutes = pageStartTime / 60000
        val durationRange = bucketLabel(minutes)
        Reader.emitAnalytics(
            AnalyticsEvent(
                name = "Reader_Result_ReadingTime",
                attrs = mapOf(
                    "read_duration_range" to durationRange
                )
            )
        )
        Logger.info("VisualReaderFragment", "Reading time: $minutes minutes ($durationRange)")
        super.onDestroy()
    }

    override fun onDestroyView() {
        // The flags are reset so a recreated view starts with bars hidden and no bookmark shown.
        // The gesture handler and decoration listener are detached so the destroyed view is not
        // called back.
        decorationJob?.cancel()
        decorationJob = null
        isBookmarkVisible = false
        bookmarkSyncPending = false
        barsVisible = false
        cancelViewAnimations()
        binding.readerGestureLayout.setGestureHandler(null)
        (navigator as? DecorableNavigator)?.removeDecorationListener(navigatorListener)
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        setMenuVisibility(!hidden)
        requireActivity().invalidateOptionsMenu()
    }

    override fun onPause() {
        super.onPause()
        lifecycleScope.launch {
            val locator = navigator.currentLocator.value
            // Progress is saved only for a locator the navigator can go to. The launch runs after
            // onPause has returned.
            if (canNavigateTo(locator)) {
                readerViewModel.saveProgression(locator)
            }
        }
        Logger.info("VisualReaderFragment","阅读页面回到后台")
        Reader.readingStatManager.pause()
        // 如果不是tts模式 那就记录下时间
        if(!isTtsPlaying && lastPageTime > 0L){
            currentReadingTimeMillis += System.currentTimeMillis() - lastPageTime
            pageStartTime += System.currentTimeMillis() - lastPageTime
            lastPageTime = 0L
        }
        Logger.info("VisualReaderFragment","onPause，curReadingTime=$currentReadingTimeMillis")
        // currentReadingTimeMillis covers one foreground span only, while pageStartTime keeps
        // accumulating until onDestroy reports it.
        currentReadingTimeMillis = 0L
    }

    override fun onResume() {
        super.onResume()
        Logger.info("VisualReaderFragment","阅读页面回到前台")
        // 记录阅读时间
        val repositories = Reader.session
        val bookId = repositories?.bookRepository?.bookId
            ?.takeIf { it.isNotBlank() }
        if (bookId != null) {
            Reader.readingStatManager.startReading(bookId)
        }
        // 只有非tts模式才记录页面开始时间
        if(!isTtsPlaying)
            lastPageTime = System.currentTimeMillis()
        AnalyticsUtil.track(
            "rdify_ainvest_reader",
            mapOf(
                "mode" to "close",
                "name" to readerViewModel.bookTitle,
                "language" to (readerViewModel.readerInitData.publication.metadata.language?.code ?: ""),
                "function" to (if(isTtsPlaying) ModeType.LISTENING.value else ModeType.READ.value),
                "dateTime" to ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            )
        )

    }

    inner class NavigatorEventListener: DecorableNavigator.Listener{

        override fun onDecorationActivated(event: DecorableNavigator.OnActivatedEvent): Boolean {
            return handleNavigatorEvent(event)
        }

    }

    fun hidePositionToast() {
        binding.progressionToast.hideAfter {
            binding.progressionToast.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Each bucket's upper bound is inclusive. For example, 5 gives "(1,5]" and 61 gives ">60".
         */
        private fun bucketLabel(durationMinutes: Long): String = when {
            durationMinutes <= 1 -> "(0,1]"
            durationMinutes <= 5 -> "(1,5]"
            durationMinutes <= 10 -> "(5,10]"
            durationMinutes <= 20 -> "(10,20]"
            durationMinutes <= 30 -> "(20,30]"
            durationMinutes <= 40 -> "(30,40]"
            durationMinutes <= 50 -> "(40,50]"
            durationMinutes <= 60 -> "(50,60]"
            else -> ">60"
        }
    }

}
