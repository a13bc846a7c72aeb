/*
 * Hosts one reader screen. It decodes an OpenConfig from the intent, loads reader init data, and
 * commits a single reader fragment chosen by the type of that data. It also manages keep-screen-on
 * timing from the lock-screen preference and the TTS dim signal. ReadView and ContentTextView
 * callbacks go either to the static selection controller and read view on NativeNavigatorFragment
 * or to the no-op listeners. The order is: canProceedOnCreate installs the cover transitions,
 * initView reads the shared-element flag and starts the preference observer, and observeViewModel
 * picks the fragment. After that, view-model side effects restart the activity. The fields
 * lockScreenMinutes and lockScreenJob are shared by the preference collector, touch and key
 * handling, onResume and onPause.
 */
package com.solviria.app.reader.page

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.provider.Settings
import android.transition.ChangeBounds
import android.transition.ChangeImageTransform
import android.transition.Transition
import android.transition.TransitionSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.solviria.app.core.extensions.applyNightMode
import com.solviria.app.core.extensions.collectFlow
import com.solviria.app.core.extensions.setOnSafeClick as setOnClickWithDelay
import com.solviria.app.core.utils.ImageLoader
import com.solviria.app.core.utils.ParcelUtils
import com.solviria.app.core.utils.ViewUtils
import com.solviria.app.reader.BR
import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.R
import com.solviria.app.reader.base.ReaderBaseVMActivity
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.reader.nativ.legado.data.entities.BookProgress
import com.solviria.reader.nativ.legado.ui.book.read.page.ContentTextView
import com.solviria.reader.nativ.legado.ui.book.read.page.NoOpContentTextListener
import com.solviria.reader.nativ.legado.ui.book.read.page.NoOpReadViewListener
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.SearchResultAdapter
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment

import app.reader.databinding.ReaderFragmentBinding

import delegate.PageDelegate

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filterNotNull

import logging.Logger

import org.readium.r2.shared.util.Try

import app.readbook.ReadBookController

import reader.session.EmptyReaderInitData as EmptyInit
import reader.session.EpubReaderInit as EpubInit
import reader.session.NativeInitData
import reader.session.NovelPublication
import reader.session.ReaderInitData
import reader.session.TxtReaderInit

import uistate.ToastMessage

/**
 * Any ReadView or ContentTextView callback not overridden below falls through to the no-op
 * listener objects through Kotlin interface delegation.
 */
class ReaderActivity : ReaderBaseVMActivity<ReaderFragmentBinding, ReaderViewModel>(R.layout.activity_reader),
    ReadView.Callback by NoOpReadViewListener,
    ContentTextView.Callback by NoOpContentTextListener {

    /**
     * Assigned only in initReaderFragment. Until then it stays null, which skips the night-mode
     * refresh in onResume and volume-key paging.
     */
    private var readerFragment: BaseReaderFragment? = null
    /**
     * Lock-screen preference in minutes. A value of -1 (also the value before the preference first
     * emits) lets the system timeout apply, 0 keeps the screen on indefinitely, and a positive
     * value keeps it on for about that long.
     */
    private var lockScreenMinutes: Int = -1
    /**
     * Pending coroutine that clears FLAG_KEEP_SCREEN_ON for a positive timeout. At most one is
     * kept, because each reapply cancels the previous one first.
     */
    private var lockScreenJob: Job? = null

    /**
     * Cancels any earlier countdown before branching, so repeated calls from touches, resumes and
     * preference changes never stack timers.
     */
    private fun applyLockScreenTimeout(minutes: Int) {
        lockScreenJob?.cancel()
        when (minutes) {
            -1 -> {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            0 -> {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            else -> {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                // Falls back to 30000 ms when the system setting cannot be read.
                val systemTimeout = Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000)
                // The system timeout counts down after the flag is cleared, so it is subtracted up
                // front. For 5 minutes and a 30000 ms system timeout, extraMs = 300000 - 30000 =
                // 270000. A 0-minute request shorter than the system timeout clamps to 0, so the
                // flag is cleared at once.
                val extraMs = (minutes * 60000L - systemTimeout).coerceAtLeast(0L)
                // Launched in lifecycleScope, so the countdown stops with the activity; onPause
                // also cancels it.
                lockScreenJob = lifecycleScope.launch {
                    delay(extraMs)
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }
    }

    /**
     * Maps the init data type to a fragment class and commits it under _READER_FRAGMENT_TAG. For
     * EmptyInit nothing is committed, and the lookup returns whatever fragment already holds the
     * tag, possibly null.
     */
    private fun createReaderFragment(readerInitData: ReaderInitData): Fragment? {
        val fragmentClass = when (readerInitData) {
            is EpubInit -> EpubReaderFragment::class.java
            is NovelPublication -> PdfReaderFragment::class.java
            is TxtReaderInit -> TxtReaderFragment::class.java
            is NativeInitData -> NativeReaderFragment::class.java
            is EmptyInit -> null
        }
        if (fragmentClass != null) {
            // commitNow runs the transaction synchronously, which is why findFragmentByTag can see
            // the new fragment right after.
            supportFragmentManager.beginTransaction()
                .replace(R.id.activity_container, fragmentClass, Bundle(), _READER_FRAGMENT_TAG)
                .commitNow()
            Analytics.track("reader_fragment_committed", "type=${fragmentClass.simpleName}")
        }
        return supportFragmentManager.findFragmentByTag(_READER_FRAGMENT_TAG)
    }

    /**
     * Reuses a fragment already registered under the tag, such as one the FragmentManager
     * restored, instead of stacking a second one. Otherwise it creates one from readerInitData.
     */
    private fun initReaderFragment(readerInitData: ReaderInitData) {
        // Idempotent fragment lookup/creation: if fragment already exists, reuse it.
        val existingFragment = supportFragmentManager.findFragmentByTag(_READER_FRAGMENT_TAG)
        val fragment = if (existingFragment != null) {
            Logger.debug(logTag, "fragment not null")
            existingFragment
        } else {
            Logger.debug(logTag, "createFragment")
            createReaderFragment(readerInitData)
        }
        if (fragment != null) {
            // The cast throws if the tagged fragment is not a BaseReaderFragment.
            this.readerFragment = fragment as BaseReaderFragment

            /**
             * handle the reload config. The main purpose is to reload this activity.
             */
            collectFlow(viewModel.sideEffects) { e ->
                e?.let {
                    // Each side effect relaunches this activity for the effect's uri rather than
                    // reconfiguring the current fragment.
                    val intent = Intent(this@ReaderActivity, ReaderActivity::class.java)
                    intent.data = it.uri

                    // try to keep the current location.
                    val currentLocator = fragment.currentLocator()
                    // When the navigator has a locator, only its totalProgression is carried over,
                    // as JSON. For example, 0.42 becomes {"locations":{"totalProgression":0.42}}.
                    // Without a locator, the new activity opens with the effect's own config.
                    val openConfig: OpenConfig
                    if (currentLocator != null) {
                        openConfig = it.openConfig.copy(
                            initLocatorSource = LocatorSource.ProgressJson(
                                "{\"locations\":{\"totalProgression\":${currentLocator.locations.totalProgression}}}"
                            )
                        )
                    } else {
                        openConfig = it.openConfig
                        Logger.warn(
                            logTag,
                            "reload reader without current locator because navigator is not ready"
                        )
                    }
                    // Uses the same extra key that observeViewModel decodes, so the restarted
                    // activity picks up this config.
                    intent.putExtra(
                        "key_open_config",
                        ParcelUtils.toBytes(openConfig)
                    )

                    // CLEAR_TOP plus NEW_TASK, followed by finish(), leaves only the relaunched
                    // reader in place of this instance.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    /**
     * Depends on isSharedElementOpen, which is written in initView. The cover image is loaded only
     * when that flag is already true and the view model has reader settings.
     */
    override fun observeViewModel() {
        Logger.debug(logTag, "act view model:${viewModel.hashCode()}")
        if (isSharedElementOpen) {
            // 显示封面图
            viewModel.readerSettings?.let { settings ->
                ImageLoader.loadImage(
                    this,
                    settings.coverImage,
                    binding.bookCoverIv,
                    settings.widthPx,
                    settings.heightPx
                )
            }
        }

        lifecycleScope.launch {
            // A missing extra and a decoding exception both fall back to a default OpenConfig, so
            // loading always proceeds with some config.
            val openConfig = try {
                intent.getByteArrayExtra("key_open_config")?.let { config ->
                    ParcelUtils.fromBytes(config, OpenConfig::class.java)
                } ?: OpenConfig()
            } catch (e: Exception) {
                Logger.error(logTag, "unmarshall open config error", e)
                OpenConfig()
            }
            // The config is handed to the view model before any init data is read or loaded.
            this@ReaderActivity.viewModel.setOpenConfig(openConfig)

            // init activity
            if (intent.data == null) {
                // Without a uri, the publication already held by the view model is used. An
                // EmptyInit there means there is nothing to show, so the activity closes.
                val publicationOrEmpty = this@ReaderActivity.viewModel.publicationOrEmpty
                if (publicationOrEmpty !is EmptyInit) {
                    initReaderFragment(viewModel.publicationOrEmpty)
                    startScreenOffListener()
                } else {
                    finish()
                }
                return@launch
            } else {
                val uri = intent.data ?: return@launch
                binding.llContent.visibility = View.GONE
                // Suspends inside the lifecycle coroutine while the uri is parsed. Success and
                // failure are handled separately below.
                val result = this@ReaderActivity.viewModel.loadReaderInitData(uri)
                if (result is Try.Success) {
                    val readerInitData = result.value
                    initReaderFragment(readerInitData)
                    Logger.debug(logTag, "fragmentInitOK")
                    binding.llContent.visibility = View.GONE
                    startScreenOffListener()
                }
                // On failure, a parse-error toast is shown and the activity closes without
                // committing a fragment.
                if (result is Try.Failure) {
                    val error = result.value
                    binding.llContent.visibility = View.GONE
                    handleToastMessage(ToastMessage.Text(getString(com.solviria.app.resource.R.string.str_parse_error_unable_to_open)))
                    finish()
                }
            }
        }
    }

    override fun getBindingVariableId(): Int {
        return BR.viewModel
    }

    override fun isImmersive(): Boolean {
        return true
    }

    /**
     * The selection callbacks forward to whichever selection controller NativeNavigatorFragment
     * currently exposes. With none active, the safe call makes them do nothing.
     */
    override fun cancelSelection() {
        NativeNavigatorFragment.activeSelectionController?.onCancelSelect()
    }

    override fun onSelectionStart(x: Float, y: Float, offset: Float) {
        NativeNavigatorFragment.activeSelectionController?.upSelectedStart(x, y, offset)
    }

    override fun onSelectionEnd(x: Float, y: Float) {
        NativeNavigatorFragment.activeSelectionController?.upSelectedEnd(x, y)
    }

    override fun showSelectionMenu() {
        NativeNavigatorFragment.activeSelectionController?.showTextActionMenu()
    }

    /**
     * Explicitly forwards to the no-op listener, the same target interface delegation would use.
     */
    override fun onSelectionTouch(event: MotionEvent): Boolean {
        return NoOpContentTextListener.onSelectionTouch(event)
    }

    override fun onImageClicked(x: Float, y: Float, src: String) {
        NoOpContentTextListener.onImageClicked(x, y, src)
    }

    /**
     * Null whenever NativeNavigatorFragment has no active ReadView.
     */
    override fun getPageDelegate(): PageDelegate? {
        return NativeNavigatorFragment.activeReadView?.pageDelegate
    }

    /**
     * Falls back to the no-op listener's factory, so a SearchResultAdapter is always returned.
     */
    override fun getPageFactory(): SearchResultAdapter {
        return NativeNavigatorFragment.activeReadView?.pageFactory
            ?: NoOpContentTextListener.getPageFactory()
    }

    /**
     * Reports 0 when no read view or current page exists.
     */
    override fun getHeaderHeight(): Int {
        return NativeNavigatorFragment.activeReadView?.curPage?.headerHeight ?: 0
    }

    override fun isVerticalScroll(): Boolean {
        return ReadBookController.getPageAnimType() == 3
    }

    /**
     * These ReadView callbacks forward to NoOpReadViewListener, matching the class-level
     * delegation.
     */
    override fun onLeftAreaTap() {
        NoOpReadViewListener.onLeftAreaTap()
    }

    override fun onCenterTap() {
        NoOpReadViewListener.onCenterTap()
    }

    override fun onRightAreaTap() {
        NoOpReadViewListener.onRightAreaTap()
    }

    override fun onSearch(searchWord: String) {
        NoOpReadViewListener.onSearch(searchWord)
    }

    override fun onPageScrollEnd() {
        NoOpReadViewListener.onPageScrollEnd()
    }

    override fun onProgressChanged(progress: BookProgress) {
        NoOpReadViewListener.onProgressChanged(progress)
    }

    override fun onPageRefresh() {
        NoOpReadViewListener.onPageRefresh()
    }

    override fun onDismiss() {
        NoOpReadViewListener.onDismiss()
    }

    /**
     * A refresh request is turned into a toggle of the view model's expanded mode.
     */
    override fun refreshReader() {
        viewModel.toggleExpandedMode()
    }

    /**
     * Written from the intent in initView; it gates the cover overlay fade and the cover image
     * load.
     */
    private var isSharedElementOpen = false

    override fun initView() {
        isSharedElementOpen = intent.getBooleanExtra("isSharedElementOpen", false)
        binding.bookCover2.visibility = if (isSharedElementOpen) View.VISIBLE else View.GONE
        if (isSharedElementOpen) {
            // The overlay fades from 0.99 to fully transparent over 350 ms, the same duration as
            // the shared-element transitions.
            val dismissBackground = ObjectAnimator.ofFloat(
                binding.bookCover2,
                "alpha",
                0.99f,
                0.0f
            ).apply {
                duration = 350
            }
            dismissBackground.start()
        }
        ViewUtils.setupWindow(this)
        titleBar.visibility = View.GONE

        // layoutInDisplayCutoutMode exists only from Android P onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = 1
        }
        // Starts the preference collector here; it only collects while the activity is resumed.
        observeLockScreenTimeout()

        binding.btnCancel.setOnClickWithDelay {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Night mode is reapplied only after a reader fragment exists.
        if (readerFragment != null) {
            applyNightMode(Reader.nightModeState.value)
        }
        // Restarts the lock countdown that onPause cancelled, using the last known minutes.
        reapplyLockScreenTimeout()
    }

    override fun onPause() {
        super.onPause()
        // 暂停时取消锁屏计时任务
        lockScreenJob?.cancel()
    }

    // ========== 屏幕管理 ==========

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // TTS 未激活且为原生阅读时，交给阅读页处理按键
        val shouldTurnPage = !viewModel.isTtsActive() && viewModel.publicationOrEmpty is NativeInitData
        // Volume-key paging applies only to native reading while TTS is inactive. Otherwise keys
        // take the normal path.
        if (shouldTurnPage) {
            val fragment = readerFragment
            // A consumed key counts as user activity and stops dispatch here. An unconsumed key
            // falls through to super.
            if (fragment is VisualReaderFragment && fragment.dispatchVolumeKeyEvent(event)) {
                resetIdleTimer()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Only ACTION_DOWN resets the idle timer, so one gesture restarts the countdown once. The
     * reading interaction, by contrast, is recorded for every event while a non-blank book id
     * exists.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // 1. 用户操作时重置息屏计时器
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            resetIdleTimer()
        }

        // 2. 记录阅读统计的交互
        val bookId = Reader.session?.bookRepository?.bookId?.takeIf { it.isNotBlank() }
        if (bookId != null) {
            Reader.readingStatManager.recordInteraction(bookId)
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Besides notifying the TTS timer, it restarts the countdown only for positive minutes. The -1
     * and 0 modes have no countdown to restart.
     */
    private fun resetIdleTimer() {
        // 通知TTS计时器用户有操作
        viewModel.ttsViewModel?.timerManager?.onUserOperationDetected()
        // 继续处理普通屏幕管理逻辑
        if (lockScreenMinutes > 0) {
            applyLockScreenTimeout(lockScreenMinutes)
        }
    }

    /**
     * 监听息屏锁屏时长配置变化并实时生效
     */
    private fun observeLockScreenTimeout() {
        // repeatOnLifecycle cancels collection when the activity leaves RESUMED and restarts it on
        // each resume. filterNotNull drops null emissions before they reach lockScreenMinutes.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                ReaderPreference.getLockScreenTimeoutMinutesFlow().filterNotNull().collect { minutes ->
                    lockScreenMinutes = minutes
                    applyLockScreenTimeout(minutes)
                }
            }
        }
    }

    /**
     * 启动息屏事件监听器
     */
    private fun startScreenOffListener() {
        // If ttsViewModel or its timerManager is null at call time, the coroutine ends at once and
        // no dim events are heard later. Each call launches a separate collector.
        lifecycleScope.launch {
            viewModel.ttsViewModel?.timerManager?.screenDimmedFlow?.collect { isDimmed ->
                if (isDimmed) {
                    Logger.debug(logTag, "收到熄屏事件，执行熄屏操作")
                    performScreenOff()
                    // The dim signal is reset after it is handled, so the timer can report the
                    // next dim.
                    viewModel.ttsViewModel?.timerManager?.resetScreenDim()
                }
            }
        }
    }

    /**
     * 执行息屏操作
     */
    private fun performScreenOff() {
        // Drops any pending countdown and clears the keep-on flag, leaving the system timeout to
        // turn the screen off. Nothing here switches the display off directly.
        Logger.debug(logTag, "执行熄屏操作")
        lockScreenJob?.cancel()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun reapplyLockScreenTimeout() {
        applyLockScreenTimeout(lockScreenMinutes)
    }

    /**
     * super.finish runs first. The view-model hook runs only when _viewModel is set, and any
     * exception it throws is logged rather than propagated.
     */
    override fun finish() {
        super.finish()
        try {
            if (_viewModel != null) {
                viewModel.onActivityFinish()
            }
        } catch (e: Exception) {
            Logger.error(logTag, "finish error", e)
        }
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        Logger.debug(logTag, "onSaveInstanceState")
    }

    override fun isImmersive3(): Boolean {
        return true
    }

    override fun isSelectionActive(): Boolean = false

    /**
     * Window.requestFeature must be called before content is added to the window, so the
     * transitions are set up here before delegating to the base class.
     */
    override fun canProceedOnCreate(): Boolean {
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        val transition = TransitionSet().apply {
            // The enter set uses CoverFadeTransition(false) and the return set uses
            // CoverFadeTransition(true). Both target the same cover views with equal timing.
            val coverFade = CoverFadeTransition(false).addTarget(R.id.book_cover_iv)
            addTransition(coverFade)
            addTransition(ChangeBounds().apply { addTarget(R.id.book_cover_2) })
            addTransition(ChangeImageTransform().apply { addTarget(R.id.book_cover_iv) })
            duration = 350
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : Transition.TransitionListener {
                override fun onTransitionStart(transition: Transition) {

                }

                // After the enter transition, the second cover view is hidden on a posted
                // runnable, so the change lands after the current frame's transition work.
                override fun onTransitionEnd(transition: Transition) {
                    Logger.debug(logTag, "enterTransition onEnd")
                    binding.bookCover2.post {
                        binding.bookCover2.visibility = View.GONE
                    }
                }

                override fun onTransitionCancel(transition: Transition) {

                }

                override fun onTransitionPause(transition: Transition) {
                }

                override fun onTransitionResume(transition: Transition) {
                }
            })
        }

        val returnTransition = TransitionSet().apply {
            // 封面淡入淡出（退场，逆向）
            val coverFade = CoverFadeTransition(true).addTarget(R.id.book_cover_iv)
            addTransition(coverFade)
            // 边界变化
            addTransition(ChangeBounds().apply { addTarget(R.id.book_cover_2) })
            // 图片变换
            addTransition(ChangeImageTransform().apply { addTarget(R.id.book_cover_iv) })

            duration = 350
            interpolator = AccelerateDecelerateInterpolator()
        }

        // Both sets apply only to shared-element transitions; other window transitions are left
        // untouched.
        window.sharedElementEnterTransition = transition
        window.sharedElementReturnTransition = returnTransition

        return super.canProceedOnCreate()
    }

    companion object {
        /**
         * One tag identifies the single reader fragment for creation, reuse and lookup.
         */
        private const val _READER_FRAGMENT_TAG = "reader_fragment"
    }
}
