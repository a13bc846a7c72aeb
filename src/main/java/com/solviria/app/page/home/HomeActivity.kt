/*
 * Runs the home screen: a two-tab pager (home and library), a blurred audio control bar, an
 * import-choice bottom dialog, a multi-file picker and a rating and review flow. observeViewModel
 * sets things up in order: it registers the picker launcher, subscribes to the view model's
 * LiveData, initialises page data, applies launch-intent extras, and then restores the tab saved
 * in onPause. View model events drive the dialogs, the picker and the tab bar's visibility. The
 * companion builds NavigationRequests whose extras use the same keys that handlePendingIntent
 * reads back.
 */
package com.solviria.app.page.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import androidx.activity.result.ActivityResultLauncher
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ColorUtils
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.dpToPx
import com.solviria.app.core.extensions.setOnSafeClick as setOnSingleClickListener
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialog
import com.solviria.app.core.uicommon.dialog.vipdialog.source.dismissVipDialog
import com.solviria.app.core.uicommon.dialog.vipdialog.source.showVipDialog
import com.solviria.app.core.utils.FilePickerHelper
import com.solviria.app.core.utils.ViewUtils
import com.solviria.app.page.home.fragment.HomeFragment
import com.solviria.app.page.home.fragment.MyLibraryFragment
import com.solviria.app.widget.showFeedbackDialog
import com.solviria.app.widget.showRatingDialog
import config.ConfigManager
import app.ui.binding.HomeBinding
import app.ui.binding.DialogBottomImportChoiceBinding
import telsaria.TelsaRiaData
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Logger
import navigation.NavigationRequest
import ro.TabPagerAdapter
import app.uistate.HideImportChoiceDialogUiState
import app.uistate.HomeTtsControlUiState
import app.uistate.ShowImportChoiceDialogUiState

class HomeActivity : BaseVMActivity<HomeBinding, HomeViewModel>(R.layout.activity_home) {
    /**
     * Built lazily on first access from initView, so the binding's tab views and pager already
     * exist; smooth scrolling and swiping are turned off, so tabs change only by tapping or by
     * code.
     */
    private val pagerAdapterLazy: Lazy<TabPagerAdapter> = lazy {
        val activity = this
        TabPagerAdapter.Builder(activity).smoothScroll(false).swipeEnabled(false).tabs(
                activity.binding.tabHome, activity.binding.tabLibrary
            ).pager(
                activity.binding.viewPager2
            ).build(object : TabPagerAdapter.Pages {
                override fun count(): Int {
                    return 2
                }

                override fun create(index: Int): Fragment {
                    Logger.debug(logTag, "onNeedCreateFragment:index=$index")
                    // Index 0 is the home page and any other index is the library, so the library
                    // sits at index 1, which is the index handlePendingIntent selects for
                    // "library".
                    return if (index == 0) HomeFragment.newInstance() else MyLibraryFragment.newInstance()
                }

            })
    }

    private val filePicker = FilePickerHelper()
    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>
    /**
     * Holds the delayed job that shows the tab bar, so a later pinEnabled change can cancel a show
     * that is still pending.
     */
    private var pinShowJob: Job? = null

    override fun isImmersive(): Boolean = false

    override fun initView() {
        titleBar.visibility = View.GONE
        binding.viewPager2.adapter = getPagerAdapter()
        setupBlurOutline()
        ViewUtils.setCornerRadius(binding.tabLayout, dpToPx(5))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logger.debug(logTag, "onNewIntent")
        handlePendingIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        try {
            // Saves the selected tab index so observeViewModel can restore it through
            // pendingGroupId; any exception is swallowed, so leaving the screen never fails here.
            viewModel.setPendingGroupId(binding.viewPager2.currentItem)
        } catch (e: Exception) {
            //DO NOTHING
        }
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Logger.debug(logTag, "onSaveInstanceState:entry! ")
    }

    override fun recreate() {
        super.recreate()
        Logger.debug(logTag, "recreate")
    }

    override fun finish() {
        Logger.debug(logTag, "homeActivity finish")
        super.finish()
    }

    override fun getBindingVariableId(): Int =
        32

    override fun observeViewModel() {
        // Registered first so that filePickerLauncher is set before any loadingEvent can use it;
        // reading the lateinit field before this would throw.
        registerFilePicker()

        // 观察状态
        setupObserves()

        // 初始化数据
        viewModel.initPageData(true)

        // 处理 Intent
        handlePendingIntent(intent)

        loadData()

        //加载 ViewPager2 当前选中的页面
        viewModel.pendingGroupId?.let {
            binding.viewPager2.setCurrentItem(it, false)
        }
    }

    private fun registerFilePicker() {
        Logger.debug(logTag, "registerFilePicker")
        filePickerLauncher =
            filePicker.registerMultipleFilePicker(this) { uris ->
                uris?.let {
                    Logger.debug(logTag, "registerFilePicker:size=${uris.size}")
                    viewModel.importSelectedFiles(uris)
                }
            }
    }

    private fun applyViewState(viewState: HomeTtsControlUiState?) {
        // Visible only for a non-null state whose isVisible is true, and only while the tab layout
        // is shown. A null state hides it.
        binding.blueView.isVisible = viewState?.isVisible == true && binding.tabLayout.isVisible
        // The control bar always receives the state, even while the blur view is hidden or the
        // state is null.
        binding.audioControlBar.setUiState(viewState)
    }

    //设置模糊
    private fun setupBlurOutline() {
        val windowBg = window.decorView
        val targetViewGroup: ViewGroup = windowBg.findViewById(android.R.id.content)
        // Blurs whatever is drawn under the content root, with a radius of 20, and uses the window
        // background as the frame's clear drawable.
        binding.blueView.setupWith(targetViewGroup).setBlurRadius(20f).setFrameClearDrawable(windowBg.background)

        // 配置圆角裁剪
        binding.blueView.clipToOutline = true
        // Clips the blur to the outline of the view's background, so the blurred area follows that
        // background's shape.
        binding.blueView.outlineProvider = ViewOutlineProvider.BACKGROUND
    }


    private fun setupObserves() {
        Logger.debug(logTag, "setupObserves")
        viewModel.ttsControlBarViewModel.ttsControlUiState
            .observe(this) { viewState ->
                applyViewState(viewState)
            }
        viewModel.ttsControlBarViewModel.ttsDurationUiState
            .observe(this) { ttsState ->
                binding.audioControlBar.setTtsDurationUiState(ttsState!!)
            }
        viewModel.snackbarEvent.observe(this) { dataHolder ->
            dataHolder.take()?.let {
                showRatingDialog { rating ->
                    onRatingChanged(rating)
                    AnalyticsUtil.trackEvent(
                        "rdify_ainvest_readifyHome_ratingpopup_starclick",
                        mapOf("state" to rating)
                    )
                }
            }
        }
        viewModel.loadingEvent.observe(this) { dataHolder ->
            dataHolder.take()?.let {
                // Opens the multi-file picker through the launcher registered in
                // registerFilePicker; the chosen files come back to importSelectedFiles.
                filePicker.openMultipleFilePicker(null, filePickerLauncher)
            }
        }
        viewModel.navigateEvent.observe(this) { dataHolder ->
            dataHolder.take()?.let { event ->
                when (event) {
                    is HideImportChoiceDialogUiState -> {
                        // Both branches use the event's tag, so the dialog shown under a tag is
                        // the one dismissed under that tag.
                        dismissVipDialog(event.tag)
                    }

                    is ShowImportChoiceDialogUiState -> {
                        showVipDialog(
                            event.tag
                        ) {
                            setupVipDialog(event, this)
                        }
                    }
                }
            }
        }
        viewModel.observeHomeTabBarState()
        viewModel.pinEnabled.observe(this) { isVisible ->
            pinShowJob?.cancel()
            if (isVisible) {
                pinShowJob = lifecycleScope.launch {
                    // Shows the tab bar after 300 ms; the state is then applied again because the
                    // blur view is visible only while the tab layout is visible.
                    delay(300)
                    binding.tabLayout.visibility = View.VISIBLE
                    applyViewState(viewModel.ttsControlBarViewModel.ttsControlUiState.value)
                }
            } else {
                // Hiding happens at once and also hides the blur view, because applyViewState
                // won't run again until the next state change or show.
                binding.tabLayout.visibility = View.GONE
                binding.blueView.visibility = View.GONE
            }
        }
    }

    private fun setupVipDialog(
        event: ShowImportChoiceDialogUiState,
        vip: VipDialog
    ) {
        vip.setContentLayout(R.layout.dialog_bottom_import_choice)
        vip.onBindView<DialogBottomImportChoiceBinding> {
            with(it) {
                flytCancel.setOnSingleClickListener {
                    AnalyticsUtil.trackEvent(
                        "rdify_ainvest_readifyHome_popup_close",
                    )
                    vip.dismiss()
                }
                // The online book search card appears only when the config feature flag is on;
                // otherwise it stays hidden and has no click handler.
                if (ConfigManager.config.features.isSearchBooksOnlineEnabled) {
                    searchForBooksOnlineCarView.isVisible = true
                    searchForBooksOnlineCarView.setOnSingleClickListener {
                        // Each choice runs the event's callback first and then dismisses the
                        // dialog.
                        event.onSearchForBooksOnlineAction()
                        vip.dismiss()
                    }
                } else {
                    searchForBooksOnlineCarView.isVisible = false
                }
                importFromFileCarView.setOnSingleClickListener {
                    event.onImportFromFileClickAction()
                    vip.dismiss()
                }
                importFromComputerCarView.setOnSingleClickListener {
                    event.onImportFromComputerClickAction()
                    vip.dismiss()
                }
            }
        }
        vip.onWindowCreated {
            // The window may not exist yet, so gravity and animation are set only when the dialog
            // and its window are non-null; the sheet sits at the bottom.
            vip.dialog?.window?.let { window ->
                window.setGravity(Gravity.BOTTOM)
                window.setWindowAnimations(com.readify.app.cn.R.style.BottomSheetDialogAnimation)
            }
        }
        vip.setTelsaRiaData(TelsaRiaData(true, R.id.gestureRootView))
        vip.setNavigationBarColor(
            ColorUtils.getColor(com.readify.app.cn.R.color.core_color_virtual_navigation_bar_bg)
        )
    }

    private fun getPagerAdapter(): TabPagerAdapter = pagerAdapterLazy.value

    private fun handlePendingIntent(tempIntent: Intent?) {
        Logger.debug(logTag, "handlePendingIntent")
        // A null intent does nothing. Otherwise "open_share_file" passes the uri to the view
        // model, and "open_share_book_link" passes the book id; either one needs its value to be
        // non-null.
        tempIntent?.let {
            val extras = it.extras
            val actionType = extras?.getString("open_action_type")
            @Suppress("DEPRECATION")
            val uri = extras?.getParcelable<Uri>("uri")
            Logger.debug(logTag, "handlePendingIntent:actionType=$actionType uri=$uri")

            val openBookId = extras?.getString("open_book_id")
            Logger.debug(logTag, "handlePendingIntent,openBookId=$openBookId")
            when (actionType) {
                "open_share_file" -> {
                    uri?.let {
                        viewModel.setImportUrl(it)
                    }
                }

                "open_share_book_link" -> {
                    openBookId?.let { bookId ->
                        viewModel.setNavigateBookId(bookId)
                    }
                }
            }
            val data = extras?.getString("open_tab_name")
            // Only the exact value "library" selects index 1; "main", any other value or a missing
            // key selects index 0.
            if (data == "library") {
                binding.viewPager2.setCurrentItem(1, false)
            } else {
                binding.viewPager2.setCurrentItem(0, false)
            }
            // Clears the extras once they have been read, so the same intent can't trigger the
            // share action again. If it is handled again, it finds no tab name and selects index
            // 0.
            tempIntent.replaceExtras(Bundle.EMPTY)
        }
    }

    private fun onRatingChanged(rating: Float) {
        viewModel.onReviewRatingSelected(rating)
        // Ratings of 3 or below, such as 3.0, open the feedback dialog and skip the store review;
        // 3.5 or 4 go on to the in-app review.
        if (rating <= 3f) {
            showFeedbackDialog(
                { feedback ->
                    viewModel.submitReviewFeedback(feedback, rating)
                }
            )
            return
        }
        // Every rating goes to the view model first; the in-app review is requested only for
        // ratings above 3.
        requestInAppReview()
    }

    private fun requestInAppReview() {
        val reviewManager = ReviewManagerFactory.create(this)
        reviewManager.requestReviewFlow()
            .addOnCompleteListener { request ->
                handleReviewRequest(this, reviewManager, request)
            }
    }

    private fun handleReviewRequest(
        activity: HomeActivity,
        reviewManager: ReviewManager,
        request: Task<ReviewInfo>,
    ) {
        // If requesting the review info fails, a warning is logged and the flow stops;
        // launchReviewFlow needs the ReviewInfo that only a successful task holds.
        if (!request.isSuccessful) {
            Logger.warn(
                activity.logTag,
                "requestReviewFlow failed: ${request.exception?.message}"
            )
            return
        }
        reviewManager.launchReviewFlow(activity, request.result)
    }

    private fun loadData() {
        // Runs from both onResume and observeViewModel, so the check repeats each time the screen
        // comes back into view.
        viewModel.checkReviewRatingDialogOnHomeVisible()
    }

    companion object {
        /**
         * 构建带有深链接 URI 或图书 ID 的启动意图并设置打开的标签页。
         *
         * @param uri 供 HomeActivity 处理的可选来源 URI 深链接。
         * @param openBookId 可选图书 ID，非空时以分享图书链接的方式打开。
         * @param openTabName 要选择的标签页，默认为 "main"。
         * @return 配置后的 NavigationRequest。
         */
        fun buildLaunchIntent(
            uri: Uri? = null,
            openBookId: String? = null,
            openTabName: String? = "main"
        ): NavigationRequest {
            val extras = Bundle().apply {
                putParcelable("uri", uri)
                putString("open_book_id", openBookId)
                uri?.let { putString("open_action_type", "open_share_file") }
                // Written after the uri branch, so when both a uri and a non-empty book id are
                // given, "open_share_book_link" overwrites "open_share_file". With an empty book
                // id "", the uri action stays.
                if (!openBookId.isNullOrEmpty()) putString("open_action_type", "open_share_book_link")
                // A null openTabName writes no key; handlePendingIntent then selects index 0, just
                // as it does for the default "main".
                openTabName?.let { putString("open_tab_name", openTabName) }
            }
            return createLaunchIntent(extras)
        }

        /**
         * 构建带有指定标签页的启动意图。
         *
         * @param tabName 持久化到意图中的标签页标识符。
         * @return 包含目标标签页的配置好的 NavigationRequest。
         */
        fun buildTabIntent(tabName: String): NavigationRequest {
            val extras = Bundle().apply {
                // Writes only the tab name and no action type, so handlePendingIntent just
                // switches tabs.
                putString("open_tab_name", tabName)
            }
            return createLaunchIntent(extras)
        }

        fun buildLibraryIntent(): NavigationRequest {
            return buildTabIntent("library")
        }

        private fun createLaunchIntent(extras: Bundle): NavigationRequest {
            return NavigationRequest(
                HomeActivity::class.java,
                extras,
            )
        }

        /** The home page's default entry, opening the shared file at [uri] when there is one. */
        fun createDefaultLaunchIntent(uri: Uri? = null): NavigationRequest = buildLaunchIntent(uri)
    }
}
