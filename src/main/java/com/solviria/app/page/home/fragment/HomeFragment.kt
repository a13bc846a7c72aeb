/*
 * Builds the home screen as one six-column grid RecyclerView whose sections come from nine
 * adapters chained in a ConcatAdapter, and lets HomeViewModel observers drive each section's
 * visibility and content. initViews fixes the order: dimensions and fragment-result listeners
 * first, then the adapters and the grid, then the file-picker launcher, and only then the
 * observers, which touch the lateinit adapters. Scrolling accumulates an offset that, over the
 * first 300 pixels, shrinks the title bar padding, the list container's top padding and the two
 * title-bar icons. Pull-to-refresh asks the view model to reload, and the spinner closes when
 * homeTabBarVisible emits. The view model is owned by the activity, so the search-prompt rotation
 * is started in onResume and stopped in onPause.
 */
package com.solviria.app.page.home.fragment

import app.home.adapter.ArrowTitleAdapter
import app.home.adapter.HomeBannerSection
import app.home.adapter.HomeImportHeaderAdapter
import app.home.adapter.PageHeaderAdapter
import app.home.adapter.ReadingStatsAdapter
import app.home.adapter.RecommendBookBarAdapter
import app.home.adapter.ResumeReadingBarAdapter
import app.home.adapter.SearchBarAdapter
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.AppState
import app.ui.binding.DialogHomePopupBinding
import app.ui.binding.FragmentHomeBinding as HomeBinding
import eventbus.EventBus
import com.solviria.app.R
import com.solviria.app.core.base.fragment.BaseVMFragment
import com.solviria.app.core.extensions.PivotEdge
import com.solviria.app.core.extensions.scaleFromPivot
import com.solviria.app.core.extensions.setOnSafeClick as setSingleClickListener
import com.solviria.app.core.uicommon.dialog.vipdialog.source.DialogUtils
import com.solviria.app.core.utils.FilePickerHelper
import com.solviria.app.core.utils.ImageLoader
import com.solviria.app.page.home.GuestOnboardingStartTarget
import com.solviria.app.page.home.HomeViewModel
import com.solviria.app.page.home.dialog.GuestOnboardingDialog
import com.solviria.app.page.home.dialog.ReadingStatsSettingDialog
import com.solviria.app.page.home.uistate.HomeAllBookUiState
import com.solviria.app.page.profile.ProfileActivity
import com.solviria.app.widget.ReadLoadingHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.vip.list.util.bindLayoutManager
import event.PopupDismissEvent
import image.CoverImage
import kotlinx.coroutines.flow.distinctUntilChanged
import com.solviria.app.core.base.viewmodel.key
import com.solviria.app.core.base.viewmodel.tag
import kotlinx.coroutines.launch
import logging.Logger
import navigation.ReadingStatsNavigator
import navigation.launch

class HomeFragment : BaseVMFragment<HomeBinding, HomeViewModel>(R.layout.fragment_home) {

    /**
     * Every adapter below is created in initConcatAdapter; reading one before that call throws
     * UninitializedPropertyAccessException, which is why setupObserves runs after it.
     */
    private lateinit var resumeReadingTitleAdapter: PageHeaderAdapter
    private lateinit var resumeReadingBarAdapter: ResumeReadingBarAdapter
    private lateinit var bannerSectionAdapter: HomeBannerSection
    private lateinit var importHeaderSectionAdapter: HomeImportHeaderAdapter
    private lateinit var classicLibraryTitleAdapter: ArrowTitleAdapter
    private lateinit var recommendBooksListAdapter: RecommendBookBarAdapter
    private lateinit var readingStatsTitleAdapter: ArrowTitleAdapter
    private lateinit var readingStatsSectionAdapter: ReadingStatsAdapter
    private lateinit var concatAdapter: ConcatAdapter
    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>
    private lateinit var searchBarSectionAdapter: SearchBarAdapter

    /**
     * Running sum of every dy seen by the scroll listener, in pixels; it is never reset, so it
     * tracks total distance scrolled since the listener was added.
     */
    private var scrollOffset = 0
    /**
     * Starts at -1 so the first scroll event always differs from any clamped progress in 0..1 and
     * applies the animation once.
     */
    private var lastScrollProgress = -1f


    // 滚动动画相关变量
    private var titleBarPaddingTopExpand = 0
    /**
     * Each padding pair is an end point of a linear interpolation; values are filled by
     * loadDimensions before any scroll can happen.
     */
    private var titleBarPaddingTopCollapsed = 0
    private var titleBarPaddingBottomExpand = 0
    private var titleBarPaddingBottomCollapsed = 0
    private var scrollViewPaddingTopExpand = 0
    private var scrollViewPaddingTopCollapsed = 0

    /**
     * Icon scale runs from 1.0 at progress 0 down to 0.8 at progress 1.
     */
    private var iconScaleExpanded = 1.0f
    private var iconScaleCollapsed = 0.8f

    private var dp100Px = 0
    private var dp6Px = 0

    /**
     * Shared between registerFilePicker, which makes the launcher, and the loadingEvent observer,
     * which opens the picker through that launcher.
     */
    private val filePicker = FilePickerHelper()

    companion object  {
        // Takes no arguments and puts nothing in a Bundle, so all state comes from the shared view
        // model.
        fun newInstance(): HomeFragment {
            Logger.i("HomeFragment", "HomeFragment newInstance:start!!!")
            return HomeFragment()
        }
    }

    /**
     * 隐藏弹窗
     */
    private fun hidePopupConfigDialog() {
        Logger.i("HomeFragment", "hidePopupConfigDialog")
        // The tag must match the one passed to showVipDialog in setupObserves, or nothing is
        // dismissed.
        DialogUtils.dismissDialog(this,"PopupConfigDialog")
    }

    /**
     * 初始化Banner adapters
     */
    private fun initBannerSectionAdapter() {
        Logger.i("HomeFragment", "initBannerSectionAdapter")
        // The banner section is given the fragment as well as the view model.
        bannerSectionAdapter = HomeBannerSection(
            viewModel,
            this
        )
    }

    private fun initAllBooksList() {
        // With no item animator, the frequent visibility toggles and item updates from the
        // observers redraw without change animations.
        binding.allBooksRecyclerView.itemAnimator = null

        // The listener is attached here, before the adapter is set on the list.
        addScrollListener()
    }

    /**
     * 初始化bookLibrary的书架adapters
     */
    private fun initBookLibraryHeaderSectionAdapter() {
        Logger.i("HomeFragment", "initBookLibraryHeaderSectionAdapter")
        resumeReadingBarAdapter = ResumeReadingBarAdapter(viewModel)
    }

    /**
     * 初始化ConcatAdapter
     * 将所有adapter都合起来，加入page
     */
    private fun initConcatAdapter() {
        Logger.i("HomeFragment", "initConcatAdapter")
        // Every adapter must exist before the ConcatAdapter below is built, because it is passed
        // them all at once.
        initSearchBarSectionAdapter()
        initBannerSectionAdapter()
        initHeaderAdapters()
        initBookLibraryHeaderSectionAdapter()
        initAllBooksList()

        initRecommendBooksListAdapter()
        initReadingStatsSectionAdapter()
        // 创建配置对象并构造 ConcatAdapter
        val config = ConcatAdapter.Config.Builder()
            .setIsolateViewTypes(false) // ✅ 关键设置：允许不同 Adapter 共享同一 viewType 的实例
            .build()

        // Argument order is display order: search bar, resume-reading title and bar, banner,
        // import header, classics title and list, then reading-stats title and section.
        concatAdapter = ConcatAdapter(config,
            searchBarSectionAdapter,
            resumeReadingTitleAdapter,
            resumeReadingBarAdapter,
            bannerSectionAdapter,
            importHeaderSectionAdapter,
            classicLibraryTitleAdapter,
            recommendBooksListAdapter,
            readingStatsTitleAdapter,
            readingStatsSectionAdapter,
        )

        // The login check is made only once here; a user who logs in later keeps the list without
        // the search bar until the view is rebuilt.
        if (!AppState.currentUser().session().isLoggedIn()) {
            concatAdapter.removeAdapter(searchBarSectionAdapter)
        }
        binding.allBooksRecyclerView.adapter = concatAdapter
        //region 宫格布局＋合并adapter
        // 设置SpanSizeLookup
        // 创建GridLayoutManager并设置SpanSizeLookup
        val allBookGridLayoutManager = GridLayoutManager(requireContext(), 6)
        // The lookup compares raw view types from the child adapters, which only works because
        // isolateViewTypes is false; with isolation on, ConcatAdapter would hand out its own view
        // type numbers and every item would fall to the default.
        allBookGridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // 根据不同的ViewType设置不同的SpanSize
                val warpAdapter: RecyclerView.Adapter<*> = concatAdapter

                val viewType = warpAdapter.getItemViewType(position)
                return when (viewType) {
                    // Returning spanCount makes these types fill a whole row.
                    100, 200, 500 -> allBookGridLayoutManager.spanCount

                    // A span of 2 out of 6 places three such items per row.
                    600 -> 2

                    602, 304, 305, 400 -> allBookGridLayoutManager.spanCount

                    401 -> 2

                    300, 301, 302 -> allBookGridLayoutManager.spanCount

                    else -> 1 // 默认占1格
                }
            }
        }
        // 应用GridLayoutManager到RecyclerView
        binding.allBooksRecyclerView.bindLayoutManager(allBookGridLayoutManager)
        //endregion
    }


    /**
     * 加载尺寸配置
     */
    private fun loadDimensions() {
        // 加载标题栏padding配置
        titleBarPaddingTopExpand = resources.getDimensionPixelSize(R.dimen.home_title_bar_padding_top_expand)
        // Called from setupResultListeners, so these are set before the scroll listener can run
        // animateTitleBar or animateScrollView.
        titleBarPaddingTopCollapsed = resources.getDimensionPixelSize(R.dimen.home_title_bar_padding_top_collapsed)
        titleBarPaddingBottomExpand = resources.getDimensionPixelSize(R.dimen.home_title_bar_padding_bottom_expand)
        titleBarPaddingBottomCollapsed = resources.getDimensionPixelSize(R.dimen.home_title_bar_padding_bottom_collapsed)

        // 加载滚动布局padding配置
        scrollViewPaddingTopExpand = resources.getDimensionPixelSize(R.dimen.home_scroll_view_padding_top_expand)
        scrollViewPaddingTopCollapsed = resources.getDimensionPixelSize(R.dimen.home_scroll_view_padding_top_collapsed)

        dp100Px = resources.getDimensionPixelOffset(com.readify.app.cn.R.dimen.dp_100)
        dp6Px = resources.getDimensionPixelOffset(com.readify.app.cn.R.dimen.dp_6)
    }



    /**
     * 初始化阅读统计模块的适配器
     */
    private fun initReadingStatsSectionAdapter() {
        // Both click lambdas call requireContext or parentFragmentManager when invoked, so they
        // assume the fragment is still attached.
        readingStatsSectionAdapter = ReadingStatsAdapter(
            onClickStats = {
                // 跳转统计详情页
                ReadingStatsNavigator.openReadingStats(requireContext())
            },
            onClickGoal = { uiState ->
                // 弹出设置目标弹窗，这里复用 ReadingStatsSettingDialog
                val dialog = ReadingStatsSettingDialog.newInstance(uiState.targetMinutes)
                dialog.showDialog(parentFragmentManager)
            },
        )
    }

    /**
     * 初始化推荐书单adapters
     */
    private fun initRecommendBooksListAdapter() {
        recommendBooksListAdapter =
            RecommendBookBarAdapter(viewModel)
    }

    /**
     * 隐藏书籍列表和推荐书单
     */
    private fun hideBookSections() {
        // Called from initViews after the observers are registered; the categoryList observer
        // shows both again once it gets a non-empty list.
        classicLibraryTitleAdapter.setArrowTitleVisible(false)
        recommendBooksListAdapter.setBarVisible(false)
    }

    /**
     * 添加滚动监听，实现页面滚动动画效果
     */
    private fun addScrollListener() {
        binding.allBooksRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Progress is offset over 300 clamped to 0..1, so an offset of 150 gives 0.5 and
                // anything past 300 stays at 1.
                scrollOffset += dy
                // 计算滚动百分比（0-1之间）
                val scrollProgress = (scrollOffset / 300f).coerceIn(0f, 1f)

                // 只有当百分比发生变化时才执行动画
                if (scrollProgress != lastScrollProgress) {
                    lastScrollProgress = scrollProgress
                    // All three animations share one progress value, so the title bar, list
                    // padding and icons move in step.
                    animateTitleBar(scrollProgress)
                    animateScrollView(scrollProgress)
                    animateIcons(scrollProgress)
                }
            }
        })
    }

    /**
     * 标题栏动画
     * 
     * @param progress 滚动进度（0-1）
     */
    private fun animateTitleBar(progress: Float) {
        // 计算上下边距
        val topPadding = titleBarPaddingTopExpand - (titleBarPaddingTopExpand - titleBarPaddingTopCollapsed) * progress
        // Linear interpolation between the two dimensions: with a top of 40 px expanded and 20 px
        // collapsed, progress 0.5 gives 40 - 20 * 0.5 = 30 px, and toInt truncates any fraction.
        val bottomPadding = titleBarPaddingBottomExpand - (titleBarPaddingBottomExpand - titleBarPaddingBottomCollapsed) * progress

        // 设置TitleBar的padding
        var toolbarContent = binding.homeTitleBar.updatePaddingView
        // Left and right padding are read back from the view so only top and bottom change.
        toolbarContent.setPadding(
            toolbarContent.paddingLeft,
            topPadding.toInt(),
            toolbarContent.paddingRight,
            bottomPadding.toInt()
        )

    }

    /**
     * 滚动布局动画
     * 
     * @param progress 滚动进度（0-1）
     */
    private fun animateScrollView(progress: Float) {
        // 计算滚动布局的上下边距
        val scrollTopPadding = scrollViewPaddingTopExpand - (scrollViewPaddingTopExpand - scrollViewPaddingTopCollapsed) * progress

        // 设置ScrollView的padding
        val toolbarContent = binding.bookLibraryListContainer

        // Only the top padding changes; the other three sides are passed through unchanged.
        toolbarContent.setPadding(
            toolbarContent.paddingLeft,
            scrollTopPadding.toInt(),
            toolbarContent.paddingRight,
            toolbarContent.paddingBottom
        )
    }

    /**
     * 图标动画
     * 
     * @param progress 滚动进度（0-1）
     */
    private fun animateIcons(progress: Float) {
        // 计算图标缩放
        val iconScale = iconScaleExpanded - (iconScaleExpanded - iconScaleCollapsed) * progress

        // 应用图标动画
        scaleFromPivot(binding.homeTitleBar.readifyIconIv, PivotEdge.LEFT,PivotEdge.CENTER, iconScale)
        // Both icons get the same scale; at progress 0.5 it is 1.0 - 0.2 * 0.5 = 0.9, pivoting on
        // the left edge for the app icon and the right edge for the avatar so each stays pinned to
        // its side.
        scaleFromPivot(binding.homeTitleBar.avatarSiv, PivotEdge.RIGHT,PivotEdge.CENTER, iconScale)
    }

    /**
     * 初始化刷新布局
     */
    private fun initRefreshLayout() {
        binding.refreshLayout.setRefreshHeader(ReadLoadingHeader(requireContext()))
        binding.refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener{
            override fun onRefresh(refreshLayout: RefreshLayout) {
                Logger.i("HomeFragment", "onRefresh:start!!!")
                // The refresh spinner is not closed here; the homeTabBarVisible observer calls
                // finishRefresh when the view model next emits that value.
                viewModel.refreshFromNet()
            }
            
            override fun onLoadMore(refreshLayout: RefreshLayout) {
            }
        })
    }

    /**
     * 初始化传统SearchBar adapters
     */
    private fun initSearchBarSectionAdapter() {
        Logger.i("HomeFragment", "initSearchBarSectionAdapter")
        // Created even for logged-out users; initConcatAdapter then drops it from the list.
        searchBarSectionAdapter = SearchBarAdapter(
            viewModel
        )
    }

    private fun initHeaderAdapters() {
        // 初始化adapters
        val resumeReadingText = getString(com.readify.app.cn.R.string.str_main_resume_reading)
        // The second constructor argument is -1 for a logged-in user and 0 otherwise.
        val resumeReadingIsGone = if (AppState.currentUser().session().isLoggedIn()) -1 else 0
        resumeReadingTitleAdapter = PageHeaderAdapter(resumeReadingText, resumeReadingIsGone)

        importHeaderSectionAdapter =
            HomeImportHeaderAdapter(viewModel)

        // 初始化ArrowTitleAdapter
        val readingStatsTitle = getString(com.readify.app.cn.R.string.str_home_classics)
        classicLibraryTitleAdapter = ArrowTitleAdapter(readingStatsTitle, onClickAction = {
            viewModel.openAllCategories()
        })

        val readingStatsTitleString = getString(com.readify.app.cn.R.string.str_home_reading_stats)
        // The reading-stats title reuses the expanded title-bar top padding as its vertical
        // padding.
        val paddingVertical = resources.getDimensionPixelSize(R.dimen.home_title_bar_padding_top_expand)
        readingStatsTitleAdapter = ArrowTitleAdapter(readingStatsTitleString, paddingVertical, onClickAction = {
            ReadingStatsNavigator.openReadingStats(requireContext())
        })
    }

    private fun registerFilePicker() {
        Logger.i("HomeFragment", "registerFilePicker")
        // Picked URIs go straight to the view model; the launcher is kept in a field so the
        // loadingEvent observer can start the picker later.
        filePickerLauncher = filePicker.registerMultipleFilePickerFragment(this) { uris ->
            viewModel.importSelectedFiles(uris)
        }
    }




    /**
     * 设置观察者
     */
    private fun setupObserves() {
        Logger.i("HomeFragment", "setupObserves")
        viewModel.onboardingStartTarget.observe(viewLifecycleOwner) { holder ->
            val target = holder.take() ?: return@observe
            val existing = parentFragmentManager.findFragmentByTag("GuestOnboardingDialog")
                as? GuestOnboardingDialog
            // With no dialog under the tag, a new one is opened, starting on the source card only
            // for the SOURCE target; an open dialog is switched to the source card for SOURCE and
            // left alone for any other target.
            if (existing == null) {
                GuestOnboardingDialog.newInstance(
                    target == GuestOnboardingStartTarget.SOURCE
                ).show(parentFragmentManager, "GuestOnboardingDialog")
            } else if (target == GuestOnboardingStartTarget.SOURCE) {
                existing.showSourceCardNow()
            }
        }

        // Looks up the same tag used when showing; dismissAllowingStateLoss lets this run even
        // after the fragment manager has saved its state.
        viewModel.onboardingDismissEvent.observe(viewLifecycleOwner) { holder ->
            if (holder.take() == null) return@observe
            (parentFragmentManager.findFragmentByTag("GuestOnboardingDialog")
                as? GuestOnboardingDialog)?.dismissAllowingStateLoss()
        }

        viewModel.bookShelves.observe(viewLifecycleOwner) { list ->
            bannerSectionAdapter.setSectionVisible(list.isNotEmpty())
            bannerSectionAdapter.submitBanners(list)
        }

        viewModel.resumeReadingListState.observe(viewLifecycleOwner) { data ->
            Logger.i("HomeFragment", "allBookListUiState observe ,size=${data?.list?.size}")
            // A null state is ignored, leaving both views as they were.
            if (data == null) return@observe
            val lists = data.list
            // Title and bar are hidden together for an empty list and shown together before new
            // items are submitted.
            if (lists.isEmpty()) {
                resumeReadingBarAdapter.setResumeBarVisible(false)
                resumeReadingTitleAdapter.setHeaderVisible(false)
            } else {
                resumeReadingTitleAdapter.setHeaderVisible(true)
                resumeReadingBarAdapter.setResumeBarVisible(true)
                resumeReadingBarAdapter.submitItems(lists.toList())
            }
        }
        viewModel.loadingEvent.observe(viewLifecycleOwner) { event ->
            if (event.take() != null) {
                // Opening the picker needs filePickerLauncher, which registerFilePicker sets
                // before setupObserves runs.
                filePicker.openMultipleFilePicker(null, filePickerLauncher)
            }
        }

        viewModel.updateDataEvent.observe(viewLifecycleOwner) {event ->
            val event = event.take() ?: return@observe
            // Only updates keyed "allBookList" are handled; any other key is ignored.
            if (event.key == "allBookList") {
                val data = event.uiState
                if (data !is HomeAllBookUiState) {
                    Logger.e("HomeFragment", "updateData is not HomeAllBookUiState")
                    return@observe
                }
                // Replaces the entry whose bookId equals the updated state's bookId, passing along
                // the event's tag.
                resumeReadingBarAdapter.updateItem(
                    data,
                    {
                      it.bookId == data.bookId
                    },
                    event.tag
                )
            }
        }

        // 观察默认提示词变化，更新搜索框默认提示词
        viewModel.homeUiState.observe(viewLifecycleOwner) { state ->
            searchBarSectionAdapter.setPrompt(state.hint.resolve(requireContext()).toString())
        }

        // Edit mode takes the banner out of the list; leaving it puts the banner back only if it
        // is missing, so repeated false values add nothing twice.
        viewModel.deleteEnabled.observe(viewLifecycleOwner) { enabled ->
            if (enabled == true) {
                concatAdapter.removeAdapter(bannerSectionAdapter)
            } else if (!concatAdapter.adapters.contains(bannerSectionAdapter)) {
                // The banner goes right after the resume-reading bar: with the search bar present
                // the bar is at index 2, so the banner lands at 3; without it, at 2.
                concatAdapter.addAdapter(concatAdapter.adapters.indexOf(resumeReadingBarAdapter) + 1, bannerSectionAdapter)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // flowWithLifecycle collects only while the view is at least started, and
            // distinctUntilChanged drops a config equal to the last one, so the same popup is not
            // shown twice in a row.
            viewModel.popupConfigFlow2.flowWithLifecycle(viewLifecycleOwner.lifecycle).distinctUntilChanged().collect { data ->
                Logger.i("HomeFragment", "popupConfig.observe data=$data")
                if (data != null) {
                    // A config with switch 1 and type 1 triggers the check-in badge before the
                    // popup is shown.
                    if (data.switch == 1 && data.type == 1) {
                        viewModel.badgeCheckIn()
                    }
                }

                // Any config with switch 1 opens the popup under the tag that
                // hidePopupConfigDialog dismisses.
                if (data != null && data.switch == 1 ) {
                    DialogUtils.showVipDialog(this@HomeFragment,"PopupConfigDialog") {
                        setContentLayout(R.layout.dialog_home_popup)
                        onBindView<DialogHomePopupBinding> { dialogBinding ->
                            dialogBinding.btnGet.setSingleClickListener {
                                // A missing link becomes an empty string before it reaches
                                // openLink.
                                viewModel.openLink(data.link.orEmpty())
                                hidePopupConfigDialog()
                            }
                            dialogBinding.ivClose.setSingleClickListener {
                                hidePopupConfigDialog()
                            }
                            dialogBinding.tvDescription.text = data.description
                            dialogBinding.btnGet.text = data.buttonTitle
                            ImageLoader.load(requireContext(), CoverImage.CoverUrl(data.imgUrl.orEmpty()), dialogBinding.ivIcon)
                        }
                        onShow {
                            // 设置弹窗动画
                            dialog?.window?.setWindowAnimations(com.readify.app.cn.R.style.DialogIOSAnimation)
                        }
                        // The config is recorded as shown from inside the dialog's setup block.
                        viewModel.saveShownPopupConfig()
                    }.onDismiss {
                        Logger.i("HomeFragment", "PopupConfigDialog onDismiss")
                    }
                }
            }
        }



        viewModel.categoryList.observe(viewLifecycleOwner) { list ->
            val success = list ?: return@observe
            Logger.e("HomeFragment", "recommendBookListUiState:observerd! size=${success.size}")
            if (success.isNotEmpty()) {
                recommendBooksListAdapter.setBarVisible(true)
                recommendBooksListAdapter.submitBooks(success.toList())
                classicLibraryTitleAdapter.setArrowTitleVisible(true)
                Logger.e("HomeFragment", "recommendBookListUiState:observerd! isLoadingData=${success.firstOrNull()?.isHighlighted}")
            } else {
                classicLibraryTitleAdapter.setArrowTitleVisible(false)
                recommendBooksListAdapter.setBarVisible(false)
            }
        }

        viewModel.bookCountState.observe(viewLifecycleOwner) { uiState ->
            // 直接根据 uiState 显示或隐藏阅读统计模块
            readingStatsTitleAdapter.setArrowTitleVisible(uiState.isVisible)
            readingStatsSectionAdapter.submitUiState(uiState)
        }
        viewModel.homeTabBarVisible.observe(viewLifecycleOwner) {
            // finishRefresh is only called while a refresh is running, closing the spinner started
            // by onRefresh.
            if (binding.refreshLayout.isRefreshing) {
                binding.refreshLayout.finishRefresh()
            }
        }
    }

    private fun setupResultListeners() {
        // Loaded here so the scroll animation end points exist before initConcatAdapter attaches
        // the scroll listener.
        loadDimensions()
        // Registered on parentFragmentManager, the same manager the onboarding dialog is shown on,
        // and tied to the view lifecycle so the listeners go away with the view.
        parentFragmentManager.setFragmentResultListener(
            "guest_onboarding_source_shown",
            viewLifecycleOwner
        ) { _, _ ->
            viewModel.markGuestOnboardingSourceShown()
        }
        parentFragmentManager.setFragmentResultListener(
            "guest_onboarding_source_selected",
            viewLifecycleOwner
        ) { _, bundle ->
            viewModel.recordOnboardingAttribution(
                bundle.getInt("extra_source_base_reason"),
                bundle.getString("extra_source_remark").orEmpty()
            )
        }
    }

    override fun getBindingVariableId(): Int {
        return 32
    }
    /**
     * Order matters: dimensions and result listeners, then adapters and grid, launcher, observers,
     * the initial hiding of book sections, and finally the view model loads.
     */
    override fun initViews() {
        setupResultListeners()
        initConcatAdapter()
        registerFilePicker()
        setupObserves()
        hideBookSections()
        // Edit mode is set to true before the first load.
        viewModel.setEditMode(true)
        viewModel.loadAllBooks()
        viewModel.initRecommendDataFlow()
        viewModel.loadRecommendData()
        initRefreshLayout()
        // The avatar opens the profile.
        binding.homeTitleBar.avatarSiv.setSingleClickListener { ProfileActivity.createLaunchRequest().launch(requireContext()) }
    }

    override fun onResume() {
        super.onResume()
        // Each resume posts a PopupDismissEvent on the event bus.
        EventBus.get(PopupDismissEvent::class.java).post()
        // Paired with onPause so the prompt rotation runs only while the fragment is resumed.
        viewModel.startAutoUpdateSearchPrompt()
    }

    /** Home's pages share the home page's model. */
    override fun viewModelOwner(): androidx.lifecycle.ViewModelStoreOwner = requireActivity()

    /** The search bar's prompts change only while home is shown. */
    override fun onPause() {
        // Stops the rotation started in onResume; both calls go to the activity-owned view model.
        super.onPause()
        viewModel.stopAutoUpdateSearchPrompt()
    }
}
