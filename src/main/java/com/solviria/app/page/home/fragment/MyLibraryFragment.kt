/*
 * Shows the user's shelf of books and book groups in a three-column grid RecyclerView, either for
 * the whole library or, when a group_id argument is present, for one group. HomeViewModel drives
 * it: observers set up in initViews receive list snapshots, single-item updates and one-shot
 * events wrapped in ConsumableHolder, and the fragment answers by swapping the empty and book
 * adapters, toggling the bottom edit menu or opening dialogs. In edit mode, a touch listener turns
 * a sideways drag into multi-selection through setBookChecked and setGroupChecked. While a finger
 * is down, the edit menu is held back through pendingEditMenu and isTouching. Scrolling shrinks
 * the title bar's bottom padding, and the edit menu's measured height is added to the list's
 * bottom padding while the menu shows.
 */
package com.solviria.app.page.home.fragment

import app.uistate.ShelvesSortUiState
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.AddBookDialogBinding
import app.ui.binding.RecyclerCardBinding as FragmentMyLibraryBinding
import app.ui.binding.SortShelvesBooksBinding
import com.blankj.utilcode.util.ColorUtils
import com.solviria.app.R
import com.solviria.app.core.base.fragment.BaseVMFragment
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setOnSafeClick as setSafeOnClickListener
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialog
import com.solviria.app.core.uicommon.dialog.vipdialog.source.dismissVipDialog
import com.solviria.app.core.uicommon.dialog.vipdialog.source.showVipDialog
import com.solviria.app.core.utils.DarkModeUtil
import com.solviria.app.core.utils.FilePickerHelper
import com.solviria.app.core.utils.ViewUtils
import com.solviria.app.page.home.HomeViewModel
import com.solviria.app.page.home.dialog.SelectBookGroupDialog
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import com.solviria.app.page.home.uistate.HomeAllBookGroupUiState
import com.solviria.app.page.home.uistate.HomeAllBookUiState
import com.solviria.app.page.search.shelve.SearchShelveBooksActivity
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.page.uistate.ContentUiState
import com.solviria.app.reader.page.uistate.SelectGroupState
import com.solviria.app.reader.widget.DeleteConfirmDialog
import com.solviria.app.reader.widget.GenerateShareDialog
import com.solviria.app.reader.widget.RemindConfirmDialog
import com.solviria.app.reader.widget.SensitiveCheckResultDialog
import com.solviria.app.widget.EditShelvesMenuDialog
import com.readify.app.cn.R as CommonR
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.vip.list.util.applyLayoutManager
import com.vip.list.util.divider
import com.vip.list.util.linear
import com.vip.list.util.set
import com.vip.list.util.setMore
import util.holder.ConsumableHolder
import telsaria.TelsaRiaData
import app.analytics.collection.CollectionTracker
import app.home.adapter.EmptyViewSection
import app.home.adapter.HomeDisplayModeMapper
import app.uistate.CompareItemModel
import app.uistate.ShowBookInfoEditDialogUiState
import app.uistate.ShowDeletePreCheckDialogUiState
import bookimport.BookImportAnalytics
import listadapter.BookListAdapter
import logging.Logger
import navigation.FragmentSpec
import service.ServiceRegistry
import share.GenerateShareState
import share.SensitiveCheckState
import kotlin.math.abs

/**
 * 功能描述: 用于展示与管理“我的书库”列表的主界面片段。
 * 主要作用: 负责书籍列表展示、拖动多选、编辑菜单、排序/搜索入口、电子书导入等交互。
 * 关键注意事项:
 * - 传入 group_id 参数时展示指定分组内的书籍，并隐藏排序与搜索入口。
 * - 列表为空时用空视图适配器替换书籍列表适配器。
 */
class MyLibraryFragment :
    BaseVMFragment<FragmentMyLibraryBinding, HomeViewModel>(R.layout.fragment_my_library) {

    /**
     * Both factories feed getGroupId. Only the bundle built by newInstanceForGroup carries
     * "group_id", so a fragment made by newInstance has no arguments and runs in whole-library
     * mode.
     */
    companion object {
        fun newInstanceForGroup(groupId: Int): FragmentSpec {
            val bundle = Bundle()
            bundle.putInt("group_id", groupId)
            return FragmentSpec(MyLibraryFragment::class, bundle)
        }

        fun newInstance(): MyLibraryFragment {
            Logger.info("MyLibraryFragment", "MyLibraryFragment newInstance:start!!!")
            return MyLibraryFragment()
        }
    }

    // region 尺寸属性
    /** 标题栏展开状态下的底部内边距。 */
    private var titleBarPaddingBottomExpand: Int = 0

    /** 标题栏收起状态下的底部内边距。 */
    private var titleBarPaddingBottomCollapsed: Int = 0

    /** ScrollView 展开状态下的顶部内边距。 */
    private var scrollViewPaddingTopExpand: Int = 0

    /** ScrollView 收起状态下的顶部内边距。 */
    private var scrollViewPaddingTopCollapsed: Int = 0

    /** dp_100 尺寸偏移量。 */
    private var offsetDp100: Int = 0

    /** dp_9 尺寸偏移量。 */
    private var offsetDp9: Int = 0

    /** 列表初始的底部内边距。 */
    private var recyclerBottomPadding: Int = 0

    /** 编辑菜单弹窗高度。 */
    private var editMenuHeight: Int = 0

    /** 列表底部内边距是否已为编辑菜单调整过。 */
    private var bottomPaddingAdjusted = false
    // endregion

    // Adapters
    /** 主列表的并列适配器，用于聚合多个列表视图。 */
    private lateinit var concatAdapter: ConcatAdapter

    /**
     * Stands in for allBooksListAdapter when a snapshot is empty. After each call, updateAllBooks
     * keeps only one of the two inside concatAdapter.
     */
    private lateinit var emptyViewAdapter: EmptyViewSection

    /** 所有书籍列表适配器。 */
    private lateinit var allBooksListAdapter: BookListAdapter

    // 删除确认 Dialog
    private var deleteConfirmDialog: DeleteConfirmDialog? = null

    // 分享 - 敏感词检测结果弹窗
    private var sensitiveCheckDialog: SensitiveCheckResultDialog? = null

    /** 编辑状态下的多选拖拽监听器，处理横向拖动时的连续选中逻辑。 */
    private val dragSelectListener = object : RecyclerView.OnItemTouchListener {
        // Touch-down coordinates. Later MOVE events measure their horizontal and vertical travel
        // from these against touchSlop.
        private var downX = 0f
        private var downY = 0f
        // Set only by a down that lands on a book or group, so drag selection can start only from
        // an item.
        private var isLongPressActive = false
        private var isDragging = false
        // Fixed at ACTION_DOWN as the opposite of the start item's checked state. For example,
        // starting on a checked item makes the whole drag uncheck every item it passes.
        private var isSelectingMode = false
        private var dragStartItem: CompareItemModel? = null
        // Keys already applied during the current gesture, so sweeping back and forth over one
        // cell changes it only once per gesture.
        private val selectedKeys = mutableSetOf<String>()

        // Prefixes the id with the item kind, so book 7 and group 7 become "book:7" and "group:7"
        // and never collide in selectedKeys.
        private fun keyOf(item: CompareItemModel): String {
            return when (item) {
                is HomeAllBookUiState -> "book:${item.bookId}"
                is HomeAllBookGroupUiState -> "group:${item.groupInfo.groupId}"
                else -> ""
            }
        }

        // Maps a touch point to an entry by finding the child view under the point and reading the
        // view model's current snapshot at that child's adapter position. Returns null for gaps
        // between cells and for entries that are neither books nor groups.
        private fun findItemAt(rv: RecyclerView, x: Float, y: Float): CompareItemModel? {
            val child = rv.findChildViewUnder(x, y) ?: return null
            val position = rv.getChildAdapterPosition(child)
            // NO_POSITION comes back for views being removed or not yet bound. Past this check,
            // the position indexes the snapshot directly. That works because updateAllBooks leaves
            // the book adapter alone in concatAdapter whenever the snapshot is non-empty.
            if (position == RecyclerView.NO_POSITION) return null

            // 按适配器位置从列表数据中取出书籍或分组条目
            return viewModel.allBookListUiState.value?.getOrNull(position)
                ?.takeIf { it is HomeAllBookUiState || it is HomeAllBookGroupUiState }
        }

        // The two item types store their checked flag under different names. The result decides
        // isSelectingMode at touch-down.
        private fun isItemSelected(item: CompareItemModel): Boolean {
            return when (item) {
                is HomeAllBookUiState -> item.isCheckedState
                is HomeAllBookGroupUiState -> item.isChecked
                else -> false
            }
        }

        // Clears per-gesture state. downX, downY and isSelectingMode are left alone because the
        // next ACTION_DOWN overwrites them before they are read.
        private fun resetDragState() {
            isLongPressActive = false
            isDragging = false
            dragStartItem = null
            selectedKeys.clear()
        }

        // Applies the gesture's direction to the item under the point, but only the first time
        // that item's key is seen in this gesture.
        private fun selectItemAt(rv: RecyclerView, x: Float, y: Float) {
            val item = findItemAt(rv, x, y) ?: return
            if (selectedKeys.add(keyOf(item))) {
                applySelection(item)
            }
        }

        // Passes the gesture's direction instead of toggling, so every item crossed ends in the
        // same state whatever state it started in.
        private fun applySelection(item: CompareItemModel) {
            when (item) {
                is HomeAllBookUiState -> viewModel.setBookChecked(item.bookId, isSelectingMode)
                is HomeAllBookGroupUiState -> viewModel.setGroupChecked(
                    item.groupInfo.groupId,
                    isSelectingMode
                )

                else -> Unit
            }
        }

        // RecyclerView routes events here only after onInterceptTouchEvent has returned true, that
        // is once a drag has begun, so a MOVE here only extends the selection.
        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    selectItemAt(rv, e.x, e.y)
                }

                // The up or cancel of an intercepted gesture arrives here instead of at
                // onInterceptTouchEvent. This branch therefore repeats that cleanup and releases
                // an edit menu deferred during the drag.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    resetDragState()
                    isTouching = false
                    showPendingEditMenu()
                }
            }
        }

        // Decides per event whether drag selection takes the gesture away from scrolling and item
        // clicks. Returning true hands the rest of the gesture to onTouchEvent.
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A down on empty space still resets state and marks the finger as down before
                    // findItemAt returns null. The edit menu therefore stays deferred until the up
                    // even when no drag can start.
                    resetDragState()
                    isTouching = true
                    val item = findItemAt(rv, e.x, e.y) ?: return false
                    downX = e.x
                    downY = e.y
                    isSelectingMode = !isItemSelected(item)
                    dragStartItem = item
                    isLongPressActive = true
                }

                MotionEvent.ACTION_MOVE -> {
                    // Comparing with true also treats a null edit-mode value as off. Outside edit
                    // mode, every move falls through to return false.
                    if (viewModel.editModeFlow.value == true && isLongPressActive) {
                        val dx = abs(e.x - downX)
                        val dy = abs(e.y - downY)

                        // Vertical travel is tested before horizontal, so a diagonal move past
                        // both limits goes to scrolling. With a touchSlop of 24 px, dx 30 and dy
                        // 10 starts a drag, while dx 10 and dy 30 returns false.
                        if (!isDragging) {
                            // 明显上下滑动，交给正常滚动去处理
                            if (dy > touchSlop) return false

                            // 横向拖出阈值后才进入拖动选择，避免轻微抖动误触
                            if (dx > touchSlop) {
                                isDragging = true
                                // Stops enclosing scrollable parents from taking the sideways drag
                                // away from the list for the rest of this gesture.
                                rv.parent?.requestDisallowInterceptTouchEvent(true)

                                // 将起始 Item 也纳入选择
                                dragStartItem?.let { item ->
                                    selectedKeys.add(keyOf(item))
                                    // The start item is applied once here and recorded in
                                    // selectedKeys, so the following selectItemAt calls for the
                                    // same cell add nothing.
                                    applySelection(item)
                                }
                            }
                        }

                        if (isDragging) {
                            // Returning true on this MOVE makes RecyclerView send the later events
                            // of the gesture to onTouchEvent.
                            selectItemAt(rv, e.x, e.y)
                            return true
                        }
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Read before resetDragState clears it, so the return value reflects the
                    // gesture that just ended.
                    val wasDragging = isDragging
                    resetDragState()
                    isTouching = false
                    showPendingEditMenu()
                    // 如果刚刚结束拖动，拦截最终的 UP 事件防止误触
                    return wasDragging
                }
            }
            return false
        }

        // Called when a child of the list asks the list not to intercept. A true request drops the
        // current drag so the child keeps the gesture.
        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            if (disallowIntercept) {
                resetDragState()
            }
        }
    }

    private val filePicker = FilePickerHelper()

    /**
     * Assigned by registerFilePicker during initViews, before setupObserves. openFilePickerEvent
     * needs it to be set before its first event arrives.
     */
    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>

    /**
     * Running total of vertical scroll deltas since the scroll listener was added.
     * updateHeaderScroll turns it into a 0 to 1 progress.
     */
    private var scrollDistance = 0

    /** 上次应用的标题栏折叠进度，初始为 -1 表示尚未应用。 */
    private var scrollProgress = -1f

    /** 当前显示的视图模式：true 为网格模式，false 为列表模式 */
    private var isGridMode: Boolean? = null

    /** 更多操作弹窗菜单 Balloon */
    private var moreMenuBalloon: Balloon? = null

    /** 选择分组弹窗，消失后清理引用 */
    private var selectGroupDialog: SelectBookGroupDialog? = null

    // 延后显示编辑菜单的标志与触摸状态
    private var pendingEditMenu = false
    /**
     * Set by dragSelectListener on touch-down and cleared on up or cancel. showHideDeleteView
     * reads it to decide whether a show request must wait.
     */
    private var isTouching = false

    // 拖拽滑动选择支持：最小滑动阈值
    private var touchSlop: Int = 0

    /**
     * Read once on first access. It is null only when the fragment has no arguments bundle. Every
     * group-versus-library branch in this class tests it for null.
     */
    private val groupIdLazy = lazy {
        arguments?.getInt("group_id")
    }

    /**
     * One menu dialog is created lazily and reused for every show and dismiss, so its two
     * callbacks are registered exactly once.
     */
    private val editMenuDialogLazy = lazy {
        EditShelvesMenuDialog().apply {
            // 编辑菜单关闭时恢复列表底部空间并通知 ViewModel
            setOnDismissAction {
                restoreListBottomPadding()
                viewModel.dismissEditMenu()
            }
            // 菜单测量出高度后同步列表底部空间
            setOnHeightChanged { measuredHeight ->
                adjustListForMenu(measuredHeight)
            }
        }
    }

    private fun getGroupId(): Int? {
        return groupIdLazy.value
    }

    private fun getEditShelvesMenuDialog(): EditShelvesMenuDialog {
        return editMenuDialogLazy.value
    }

    private fun clearSelectGroupDialog() {
        selectGroupDialog = null
    }

    /**
     * The dialog's own dismiss listener clears the same field through clearSelectGroupDialog, so
     * either path leaves it null.
     */
    private fun dismissSelectGroupDialog() {
        selectGroupDialog?.dismiss()
        selectGroupDialog = null
    }

    private fun clearSensitiveCheckDialog() {
        sensitiveCheckDialog = null
    }

    // region 生命周期

    private fun setupTitleBar() {
        // Dimensions and touchSlop are loaded first because the scroll and drag listeners
        // registered later in initViews read them.
        loadDimensions()
        // Captured before any edit-menu adjustment. This is the baseline that
        // restoreListBottomPadding returns to and adjustListForMenu adds onto.
        recyclerBottomPadding = binding.allBooksRecyclerView.paddingBottom
        // Group mode only. The whole-library layout keeps its XML constraints and both buttons.
        if (getGroupId() != null) {
            // 分组模式：返回 + 居中标题，不展示排序和搜索按钮
            binding.toolbar.apply {
                // 居中标题
                toolbar.updateLayoutParams<ConstraintLayout.LayoutParams> {
                    startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    startToEnd = ConstraintLayout.LayoutParams.UNSET
                    endToStart = ConstraintLayout.LayoutParams.UNSET
                    // Equal start and end margins keep the centered title symmetric while leaving
                    // room at both edges of the bar.
                    marginStart = resources.getDimension(CommonR.dimen.dp_50).toInt()
                    marginEnd = resources.getDimension(CommonR.dimen.dp_50).toInt()
                }
                // 绑定返回事件
                libraryLeftBack.setSafeOnClickListener { onBackClick() }
                // 分组模式下去掉标题栏顶部外边距
                root.updateLayoutParams<LinearLayout.LayoutParams> { topMargin = 0 }
                // 隐藏排序与搜索
                llLibrarySort.visibility = View.GONE
                llLibrarySearch.visibility = View.GONE
            }
        }
    }

    override fun getBindingVariableId(): Int {
        return 32
    }

    /**
     * The order matters. setGroupId runs before refreshShelf so the first load is scoped to the
     * group. initConcatAdapter runs before setupObserves because updateAllBooks touches the
     * lateinit concatAdapter and emptyViewAdapter, which would throw if an observer fired first.
     */
    override fun initViews() {
        setupTitleBar()
        viewModel.setGroupId(getGroupId())
        initConcatAdapter()
        registerFilePicker()
        setupObserves()
        viewModel.refreshShelf()
    }

    /**
     * Reports a page view on every resume, through a different registered service depending on
     * whether a group is shown.
     */
    override fun onResume() {
        super.onResume()
        if (getGroupId() == null) {
            ServiceRegistry.get(BookImportAnalytics::class.java).show()
        } else {
            ServiceRegistry.get(CollectionTracker::class.java).showPage()
        }
    }
    // endregion

    // region 初始化逻辑

    /** 创建列表为空时展示的空视图适配器。 */
    fun initEmptyAdapter() {
        Logger.info("MyLibraryFragment", "initEmptyAdapter")
        emptyViewAdapter = EmptyViewSection(viewModel, binding.allBooksRecyclerView)
    }

    /** 初始化空视图、按钮与书籍列表，并装配 ConcatAdapter 与网格布局管理器。 */
    private fun initConcatAdapter() {
        // The empty section and the book adapter must both exist before the ConcatAdapter is built
        // from allBooksListAdapter and before updateAllBooks can swap them.
        Logger.info("MyLibraryFragment", "initConcatAdapter")
        initEmptyAdapter()
        setupButtonClicks()
        setupBookRecycler()
        // With isolated view types off, child view type numbers pass through unchanged. This lets
        // the span lookup below compare concatAdapter.getItemViewType against fixed numbers.
        val config = ConcatAdapter.Config.Builder()
            .setIsolateViewTypes(false)
            .build()

        // Starts with only the book adapter. updateAllBooks swaps the empty section in whenever a
        // snapshot is empty.
        concatAdapter = ConcatAdapter(config, allBooksListAdapter)
        binding.allBooksRecyclerView.adapter = concatAdapter

        // 统一的布局管理器配置
        val gridLayoutManager = GridLayoutManager(requireContext(), 3)
        // The listed types take all three spans and every other type takes one. With spanCount 3,
        // a full-row type sits alone on its row, while six single-span cards fill two rows.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (concatAdapter.getItemViewType(position)) {
                    // 这些视图类型占满整行
                    100, 200, 300, 400, 402, 500 -> gridLayoutManager.spanCount
                    else -> 1
                }
            }
        }
        binding.allBooksRecyclerView.applyLayoutManager(gridLayoutManager)
    }

    private fun loadDimensions() {
        // 从 dimens.xml 读取滑动过渡距离配置
        titleBarPaddingBottomExpand =
            resources.getDimensionPixelSize(R.dimen.library_title_bar_padding_bottom_expand)
        titleBarPaddingBottomCollapsed =
            resources.getDimensionPixelSize(R.dimen.library_title_bar_padding_bottom_collapsed)
        scrollViewPaddingTopExpand =
            resources.getDimensionPixelSize(R.dimen.library_scroll_view_padding_top_expand)
        scrollViewPaddingTopCollapsed =
            resources.getDimensionPixelSize(R.dimen.library_scroll_view_padding_top_collapsed)
        offsetDp100 = resources.getDimensionPixelOffset(CommonR.dimen.dp_100)
        offsetDp9 = resources.getDimensionPixelOffset(CommonR.dimen.dp_9)

        // 初始化触摸阈值（基于系统配置）
        touchSlop = ViewConfiguration.get(requireContext()).scaledTouchSlop
    }

    // 注册拖选监听器，关闭条目切换动画，创建书籍列表适配器
    private fun setupBookRecycler() {
        // With no item animator, the rebinds that drag selection triggers through updateWhere show
        // at once instead of running change animations.
        binding.allBooksRecyclerView.itemAnimator = null
        // The drag listener reads entries from the view model's snapshot, not from the adapter, so
        // it can be attached before the adapter is built.
        binding.allBooksRecyclerView.addOnItemTouchListener(dragSelectListener)

        // The chain adds a transparent, zero-size divider including edges and returns the
        // BookListAdapter that configureListItems fills with layouts.
        allBooksListAdapter = binding.allBooksRecyclerView
            .divider(
                ColorUtils.getColor(CommonR.color.core_color_transparent),
                orientation = 1,
                includeEdge = true,
                space = resources.getDimensionPixelSize(CommonR.dimen.dp_0)
            )
            .setMore(false) {
                configureListItems(this)
            }
        // 分组模式不需要随滚动调整标题栏
        if (getGroupId() == null) {
            setupScrollListener()
        }
    }

    // 注册书籍与分组在列表/网格两种模式下的条目布局
    private fun configureListItems(setMore: BookListAdapter) {
        // Each display mode gets its own view type and layout. The binding-variable map is keyed
        // by model class name, so the list and grid entries for one class write the same key with
        // the same value.
        val listViewType = HomeDisplayModeMapper.getBookViewType(HomeAllBookDisplayMode.LIST)
        try {
            // The instance is created only to read its class name. The layout put follows it
            // inside the same try, so if reflective creation throws, this view type gets no
            // layout.
            val item = HomeAllBookUiState::class.java.newInstance()
            setMore.itemLayouts.put(listViewType, R.layout.item_home_all_books)
            item?.let { setMore.modelVariables.put(it.javaClass.name, 16) }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val gridViewType = HomeDisplayModeMapper.getBookViewType(HomeAllBookDisplayMode.GRID)
        try {
            val item = HomeAllBookUiState::class.java.newInstance()
            setMore.itemLayouts.put(gridViewType, R.layout.item_home_all_books_grid)
            item?.let { setMore.modelVariables.put(it.javaClass.name, 16) }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Groups take their types from getBookItemType rather than getBookViewType, which gives
        // them view types separate from book cards in each mode.
        val groupListItemType = HomeDisplayModeMapper.getBookItemType(HomeAllBookDisplayMode.LIST)
        val groupListName = HomeAllBookGroupUiState::class.java.name
        try {
            setMore.itemLayouts.put(groupListItemType, R.layout.item_home_all_books_group_list)
            setMore.modelVariables.put(groupListName, 29)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val groupGridItemType = HomeDisplayModeMapper.getBookItemType(HomeAllBookDisplayMode.GRID)
        val groupGridName = HomeAllBookGroupUiState::class.java.name
        try {
            setMore.itemLayouts.put(groupGridItemType, R.layout.item_home_all_books_group_grid)
            setMore.modelVariables.put(groupGridName, 29)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Installed only in whole-library mode, from setupBookRecycler. Group pages keep a fixed title
     * bar.
     */
    private fun setupScrollListener() {
        binding.allBooksRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateHeaderScroll(dy)
            }
        })
    }

    /** 绑定标题栏更多、排序、搜索按钮的点击事件。 */
    private fun setupButtonClicks() {
        with(binding) {
            toolbar.llLibraryMore.setOnClickListener { onMoreClick() }
            toolbar.llLibrarySort.setOnClickListener { onSortClick() }
            toolbar.llLibrarySearch.setOnClickListener { onSearchClick() }
        }
    }

    /** 打开书架搜索界面。 */
    private fun onSearchClick() {
        // The search intent is built with the current group id, which is null in whole-library
        // mode.
        viewModel.startActivity(SearchShelveBooksActivity.createIntent(getGroupId()))
        AnalyticsUtil.trackEvent("rdify_ainvest_readifyHome_homepage_librarySearch")
    }

    private fun onMoreClick() {
        showMoreMenuPopup()
    }

    private fun onSortClick() {
        showSortShelvesDialog()
    }

    private fun onBackClick() {
        requireActivity().finish()
    }

    // region 排序

    private fun onSortBlankClick() {
        // 点击空白关闭排序弹窗
        dismissSortShelvesDialog()
    }

    /**
     * Show and dismiss meet only through this shared tag, so both must keep the same string.
     */
    private fun dismissSortShelvesDialog() {
        dismissVipDialog("shelves_sort_dialog")
    }

    /** 展示书架排序方式选择的底部弹窗。 */
    private fun showSortShelvesDialog() {
        showVipDialog("shelves_sort_dialog") {
            setLayout(R.layout.dialog_sort_shelves_books)
            setGestureConfig(
                TelsaRiaData(
                    true,
                    R.id.gestureRootView,
                    listOf(R.id.rv_sort)
                )
            )
            onBindView { sortBinding: SortShelvesBooksBinding ->
                sortBinding.rvSort.linear()
                    .divider(
                        resources.getColor(CommonR.color.core_color_card_page_bg_6),
                        orientation = 1,
                        includeEdge = true,
                        space = resources.getDimensionPixelSize(CommonR.dimen.dp_10)
                    )
                    .set<ShelvesSortUiState> {
                        addType(R.layout.item_shelves_sort_type, 64)
                    }
                    .submitList(viewModel.getSortOptions { dismissSortShelvesDialog() }.toMutableList())
                // Tapping the blank area outside the sort list closes the sheet.
                sortBinding.blankView.setSafeOnClickListener { onSortBlankClick() }
            }
            // Window gravity and animation are set in the show listener because the dialog's
            // window exists by then.
            onShowListener { configureBottomSheetWindow(this) }
            setBackgroundColor(ColorUtils.getColor(CommonR.color.core_color_white))
        }
    }
    // endregion

    private fun registerFilePicker() {
        Logger.info("MyLibraryFragment", "registerFilePicker")
        // Picked URIs go straight to the view model's import. The launcher itself is fired later,
        // by openFilePickerEvent.
        filePickerLauncher =
            filePicker.registerMultipleFilePickerFragment(this) { uris ->
                viewModel.importSelectedFiles(uris)
            }
    }

    /**
     * Both window calls are skipped when the dialog or its window is null.
     */
    private fun configureBottomSheetWindow(d: VipDialog) {
        d.dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(CommonR.style.BottomSheetDialogAnimation)
        }
    }

    /**
     * 功能描述: 基于滚动位移计算标题栏过渡状态。
     * 关键逻辑: 累积滚动距离生成 0~1 的进度值，并按进度更新标题栏底部内边距。
     * @param dy 垂直滚动增量。
     */
    private fun updateHeaderScroll(dy: Int) {
        // Upward scrolls give positive dy and downward scrolls negative dy. The sum can go below
        // zero, and the clamp then holds progress at 0.
        scrollDistance += dy
        // Progress reaches 1 after 300 px of net scroll. Example: a total of 150 gives 0.5, and
        // with expand 48 and collapsed 12 the padding becomes 48 + (12 - 48) × 0.5 = 30.
        val progress = (scrollDistance / 300f).coerceIn(0f, 1f)
        // Once the total passes 300 or drops below 0, progress stays clamped and every further
        // scroll returns here without touching the view.
        if (progress == scrollProgress) return

        // 保存当前进度
        scrollProgress = progress

        // 更新标题栏底部间距 (titleBarPaddingBottomExpand -> titleBarPaddingBottomCollapsed)
        val titlePadding =
            titleBarPaddingBottomExpand + (titleBarPaddingBottomCollapsed - titleBarPaddingBottomExpand) * progress
        val rootView = binding.toolbar.libraryRootView
        rootView.setPadding(
            rootView.paddingLeft,
            rootView.paddingTop,
            rootView.paddingRight,
            titlePadding.toInt()
        )
    }

    // 恢复底部 padding（用于菜单隐藏时恢复列表底部空间）
    private fun restoreListBottomPadding() {
        // Returns only when no adjustment is recorded and the padding already equals the baseline.
        // Either a recorded adjustment or a differing padding triggers the reset.
        if (!bottomPaddingAdjusted && binding.allBooksRecyclerView.paddingBottom == recyclerBottomPadding) {
            return
        }
        binding.allBooksRecyclerView.setPadding(
            binding.allBooksRecyclerView.paddingLeft,
            binding.allBooksRecyclerView.paddingTop,
            binding.allBooksRecyclerView.paddingRight,
            recyclerBottomPadding
        )
        // Cleared so that later hides with the baseline padding in place return early.
        bottomPaddingAdjusted = false
    }

    // 根据当前模式更新列表容器的左右间距
    private fun setGridMode(b: Boolean) {
        // isGridMode starts as null, so the first snapshot always applies padding. After that,
        // padding changes only when the mode flips.
        if (isGridMode == b) return
        isGridMode = b
        // In grid mode the container gets dp_9 on its left and right. In list mode it gets 0,
        // while top and bottom padding are kept.
        val side = if (b) resources.getDimensionPixelSize(CommonR.dimen.dp_9) else 0
        binding.bookLibraryListContainer.setPadding(
            side,
            binding.bookLibraryListContainer.paddingTop,
            side,
            binding.bookLibraryListContainer.paddingBottom
        )
    }

    /**
     * Each observer is tied to viewLifecycleOwner, so delivery stops with the fragment's view. The
     * one-shot events act only when take() returns a value.
     */
    private fun setupObserves() {
        viewModel.allBookListUiState.observe(viewLifecycleOwner, ::updateAllBooks)
        // loadingEvent opens the file picker, and loadingEvent2 shows or hides the edit menu.
        viewModel.loadingEvent.observe(viewLifecycleOwner, ::openFilePickerEvent)
        viewModel.loadingEvent2.observe(viewLifecycleOwner, ::onEditModeChanged)
        viewModel.itemUpdateEvent.observe(viewLifecycleOwner, ::updateBookItems)
        viewModel.remindDialogEvent.observe(viewLifecycleOwner, ::showRemindDialogEvent)
        viewModel.shareResultEvent.observe(viewLifecycleOwner, ::showSensitiveResultEvent)
        viewModel.deletePreCheckEvent.observe(viewLifecycleOwner, ::showDeletePreCheckEvent)
        viewModel.bookInfoEditEvent.observe(viewLifecycleOwner, ::showBookInfoEditEvent)
        viewModel.shareEvent.observe(viewLifecycleOwner, ::showGenerateShareEvent)
        viewModel.selectGroupEvent.observe(viewLifecycleOwner, ::handleSelectGroupEvent)
        viewModel.onboardingEvent.observe(viewLifecycleOwner, ::scrollToTopOnDismiss)
    }

    /**
     * 功能描述: 当列表数据更新时刷新展示。
     * 关键逻辑: 根据列表是否为空，决定在 ConcatAdapter 中展示空视图还是书籍列表。
     */
    private fun updateAllBooks(booksList: List<CompareItemModel>?) {
        Logger.info("MyLibraryFragment", "allBookListUiState observe!size=${booksList?.size}")
        // Decorations are invalidated on every snapshot, even a null one, so spacing is recomputed
        // after each change.
        binding.allBooksRecyclerView.invalidateItemDecorations()
        booksList ?: return
        val items = booksList.toMutableList()
        // An empty snapshot swaps in the empty section. A non-empty one swaps back, so exactly one
        // of the two adapters supplies the list.
        if (booksList.isEmpty()) {
            concatAdapter.removeAdapter(allBooksListAdapter)
            // In group mode the empty section shows the empty-group notice. The whole-library
            // empty view keeps its own defaults.
            if (getGroupId() != null) {
                emptyViewAdapter.setNotice(
                    resources.getString(CommonR.string.str_library_empty_in_group),
                    false
                )
            }
            concatAdapter.addAdapter(emptyViewAdapter)
        } else {
            concatAdapter.removeAdapter(emptyViewAdapter)
            concatAdapter.addAdapter(allBooksListAdapter)
        }

        // submitList runs in both branches. An empty snapshot clears the detached book adapter, so
        // stale entries don't reappear when it is added back.
        allBooksListAdapter.submitList(items)
        if (booksList.isNotEmpty()) {
            // The first entry sets the mode for the whole container. A displayModeId of 401 or 403
            // selects grid padding, and any other id selects list padding.
            setGridMode(booksList[0].displayModeId == 401 || booksList[0].displayModeId == 403)
        }
    }

    private fun openFilePickerEvent(loading: ConsumableHolder<Boolean>) {
        // Any non-null payload, true or false, launches the picker.
        if (loading.take() != null) {
            filePicker.launchFilePicker(null, filePickerLauncher)
        }
    }

    private fun onEditModeChanged(loading: ConsumableHolder<Boolean>) {
        // A null payload is ignored, and false hides the menu.
        val show = loading.take() ?: return
        showHideDeleteView(show == true)
    }

    /** 刷新列表中单个书籍或分组条目。 */
    private fun updateBookItems(loading: ConsumableHolder<BaseViewModel.ItemUpdateEvent>) {
        val item = loading.take() ?: return
        // This LiveData carries updates for other lists too. Only events tagged "allBookList"
        // touch this adapter.
        if (item.type != "allBookList") return
        // Replaces the existing entry that has the same bookId or groupId and passes the payload
        // along for a partial rebind. Other state types are ignored.
        when (val allBook = item.uiState) {
            is HomeAllBookUiState -> allBooksListAdapter.updateWhere(
                allBook,
                { it is HomeAllBookUiState && it.bookId == allBook.bookId },
                item.payload,
            )

            is HomeAllBookGroupUiState -> allBooksListAdapter.updateWhere(
                allBook,
                {
                    it is HomeAllBookGroupUiState && it.groupInfo.groupId == allBook.groupInfo.groupId
                },
                item.payload,
            )

            else -> Unit
        }
    }

    private fun showRemindDialogEvent(loading: ConsumableHolder<ContentUiState>) {
        val dialogUiState = loading.take()
        dialogUiState?.let { showRemindConfirmDialog(it) }
    }

    private fun showSensitiveResultEvent(loading: ConsumableHolder<SensitiveCheckState>) {
        val sensitiveUiState = loading.take()
        sensitiveUiState?.let {
            showSensitiveCheckResultDialog(it.successBooks, it.failedBooks, it.actionAfterClickShareBtn)
        }
    }

    private fun showDeletePreCheckEvent(loading: ConsumableHolder<ShowDeletePreCheckDialogUiState>) {
        val uiState = loading.take() ?: return
        showDeletePreCheckDialog(uiState)
    }

    private fun showBookInfoEditEvent(loading: ConsumableHolder<ShowBookInfoEditDialogUiState>) {
        val uiState = loading.take() ?: return
        showBookInfoEditDialog(uiState)
    }

    private fun showGenerateShareEvent(loading: ConsumableHolder<GenerateShareState>) {
        val uiState = loading.take() ?: return
        val fm = childFragmentManager
        if (uiState.isShow) {
            // The dialog is looked up by tag on each event. Later states update the open dialog
            // instead of stacking new ones, and a hide state closes it.
            val currentDialog =
                fm.findFragmentByTag("generate_share_dialog") as? GenerateShareDialog
            if (currentDialog == null) {
                // 弹窗不存在时重新展示
                Logger.info(
                    "MyLibraryFragment",
                    "showGenerateShareDialogUiEvent dialog == null，value=${uiState}"
                )
                GenerateShareDialog.show(fm, uiState)
            } else {
                // 弹窗已存在时直接推送最新状态
                Logger.info(
                    "MyLibraryFragment",
                    "showGenerateShareDialogUiEvent dialog update，value=${uiState}"
                )
                currentDialog.updateState(uiState)
            }
        } else {
            Logger.info(
                "MyLibraryFragment",
                "showGenerateShareDialogUiEvent dialog dismiss，value=${uiState}"
            )
            GenerateShareDialog.dismiss(fm)
        }
    }

    private fun handleSelectGroupEvent(loading: ConsumableHolder<SelectGroupState>) {
        val confirmEvent = loading.take() ?: return
        // A show state opens the picker preselected with initSelectGroupId. A hide state dismisses
        // it and drops the reference.
        if (confirmEvent.isShow) {
            showSelectGroupDialog(confirmEvent.initSelectGroupId)
        } else {
            dismissSelectGroupDialog()
        }
    }

    private fun scrollToTopOnDismiss(loading: ConsumableHolder<Boolean>) {
        val scrollTop = loading.take()
        // Only true scrolls. A null or false payload does nothing.
        if (scrollTop == true) {
            Logger.info("MyLibraryFragment", "setupObserves dialog dismiss，scrollTop=${scrollTop}")
            binding.allBooksRecyclerView.smoothScrollToPosition(0)
        }
    }

    /** 展示书名与作者编辑弹窗。 */
    private fun showBookInfoEditDialog(state: ShowBookInfoEditDialogUiState) {
        Logger.info("MyLibraryFragment", "showBookInfoEditDialog: bookId=${state.bookId}")
        showVipDialog("book_info_edit_dialog") {
            setLayout(R.layout.dialog_book_info_edit)
            onBindView { dialogBinding: AddBookDialogBinding ->
                setOutsideCancelable(false)
                dialogBinding.root.isFocusable = true
                dialogBinding.root.isFocusableInTouchMode = true
                // Title and author are each capped at 40 characters, including any text prefilled
                // from state.
                dialogBinding.etTitle.filters = arrayOf(InputFilter.LengthFilter(40))
                dialogBinding.authorInput.filters = arrayOf(InputFilter.LengthFilter(40))
                dialogBinding.etTitle.setText(state.title)
                // Puts the cursor after the prefilled text. An empty or null text places it at 0.
                dialogBinding.etTitle.setSelection(dialogBinding.etTitle.text?.length ?: 0)
                dialogBinding.authorInput.setText(state.author)
                dialogBinding.authorInput.setSelection(dialogBinding.authorInput.text?.length ?: 0)
                dialogBinding.addedDateValue.text = state.added
                // Focus moves from both fields to the focusable root, so the dialog opens with no
                // field focused.
                dialogBinding.etTitle.clearFocus()
                dialogBinding.authorInput.clearFocus()
                dialogBinding.root.requestFocus()
                // Sets the save button from the prefilled title before any typing. A blank title
                // opens with the button disabled.
                refreshEditButtons(dialogBinding)
                // Only title edits recheck the button. The author may be empty.
                dialogBinding.etTitle.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    override fun afterTextChanged(s: Editable?) {
                        refreshEditButtons(dialogBinding)
                    }
                })
                dialogBinding.btnCancel.setSafeOnClickListener {
                    dismiss()
                }
                dialogBinding.btnSave.setSafeOnClickListener {
                    val title = dialogBinding.etTitle.text?.toString()?.trim().orEmpty()
                    val author = dialogBinding.authorInput.text?.toString()?.trim().orEmpty()
                    // The save handler checks again on the trimmed text. For example, "   " trims
                    // to "", the button refreshes to disabled and nothing is saved.
                    if (title.isEmpty()) {
                        refreshEditButtons(dialogBinding)
                        return@setSafeOnClickListener
                    }
                    // The dialog closes before saving. The view model receives the original
                    // state.title alongside the new trimmed title and author, so it can tell what
                    // changed.
                    dismiss()
                    viewModel.onClickBookInfoSave(
                        state.bookId,
                        state.title,
                        title,
                        author,
                    )
                }
            }
            onShowListener { configureDialogAnimation(this) }
            onCancelListener { setupSoftInputWindow(this) }
        }
    }

    /** 书名为空时禁用保存按钮。 */
    private fun refreshEditButtons(dialogBinding: AddBookDialogBinding) {
        // Example: "  Dune " trims to "Dune", giving an enabled, opaque button. "   " trims to "",
        // giving a disabled button at 0.2 alpha.
        val title = dialogBinding.etTitle.text?.toString()?.trim().orEmpty()
        val isValid = title.isNotEmpty()
        dialogBinding.btnSave.isEnabled = isValid
        dialogBinding.btnSave.alpha = if (isValid) 1f else 0.2f
    }

    private fun configureDialogAnimation(dialog: VipDialog) {
        dialog.dialog?.window?.setWindowAnimations(CommonR.style.DialogIOSAnimation)
    }

    // 固定软键盘模式并清除内容区的窗口插入处理，避免布局随键盘移动
    private fun setupSoftInputWindow(dialog: VipDialog) {
        // The changes are posted to the decor view, so they run after the current callback chain
        // finishes. They are skipped when the dialog or its window is null.
        dialog.dialog?.window?.let { window ->
            window.decorView.post {
                // SOFT_INPUT_ADJUST_NOTHING | SOFT_INPUT_STATE_ALWAYS_HIDDEN
                window.setSoftInputMode(51)
                val contentView = window.decorView.findViewById<View>(android.R.id.content)
                // Removing both inset callbacks and zeroing the padding keeps the content view
                // from resizing or shifting when the keyboard appears.
                ViewCompat.setWindowInsetsAnimationCallback(contentView, null)
                ViewCompat.setOnApplyWindowInsetsListener(contentView, null)
                contentView.setPadding(0, 0, 0, 0)
            }
        }
    }

    private fun showDeletePreCheckDialog(dataState: ShowDeletePreCheckDialogUiState) {
        Logger.info("MyLibraryFragment", "showDeletePreCheckDialog")
        // Refuses when the fragment is detached, its state is saved, or a dialog with this tag is
        // already present, so repeated events don't open duplicates.
        if (!canShowDialog("deletePreCheckDialog")) {
            Logger.warn("MyLibraryFragment", "showDeletePreCheckDialog: dialog already shown or state invalid")
            return
        }
        // Both lists must be ArrayList instances at runtime, or these casts throw.
        val dialog = DeleteConfirmDialog.newInstance(
            dataState.shareBooks as ArrayList<ShareBook>,
            dataState.normalBooks as ArrayList<ShareBook>
        ).apply {
            // 确认回调：调用真正执行删除的 ViewModel 方法
            setOnConfirmListener { deleteList, isPhysicalDelete ->
                dataState.actionAfterClickDeleteBtn?.invoke(deleteList, isPhysicalDelete)
            }
            // 清空引用防止泄漏
            setOnDismissListener { deleteConfirmDialog = null }
            setWarningText(dataState.warningString)
            setWarningClickTipText(dataState.warningClickTipString)
        }
        // The reference is held only while the dialog is shown. The dismiss listener above resets
        // it to null.
        deleteConfirmDialog = dialog
        // showNow commits immediately, so an event arriving right after this one finds the tag and
        // canShowDialog refuses it.
        dialog.showNow(childFragmentManager, "deletePreCheckDialog")
    }

    /** 显示或隐藏底部编辑菜单；手指仍按在列表上时延后显示。 */
    private fun showHideDeleteView(show: Boolean) {
        Logger.info(
            "MyLibraryFragment",
            "showHideDeleteView: show=$show, isShowing=${getEditShelvesMenuDialog().isShowing(childFragmentManager)}"
        )
        // A hide clears any parked show and restores padding. The block below then runs for a hide
        // only while the dialog reports itself showing, whereas a show request always proceeds.
        if (!show) {
            // 关闭时清理待显示标记与列表底部 padding
            pendingEditMenu = false
            try {
                restoreListBottomPadding()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // 仅当确实需要更改可见状态时才处理
        if (show != getEditShelvesMenuDialog().isShowing(childFragmentManager) || show) {
            // 拖动未释放时，延后显示菜单
            if (show && isTouching) {
                // The request is parked while a finger is down. showPendingEditMenu replays it
                // from the touch listener's up or cancel branches.
                pendingEditMenu = true
                return
            }
            try {
                // editMenuHeight holds the last measured height, so from the second show on,
                // padding is applied before the menu appears. The first time it arrives through
                // setOnHeightChanged.
                if (show && editMenuHeight > 0) {
                    adjustListForMenu(editMenuHeight)
                }

                if (show) {
                    getEditShelvesMenuDialog().show(childFragmentManager, "EditShelvesMenuDialog")
                } else {
                    getEditShelvesMenuDialog().dismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // 按菜单实际高度增加列表底部内边距，避免内容被菜单遮挡
    private fun adjustListForMenu(menuHeight: Int) {
        // Zero or negative heights are ignored, which leaves the padding and the stored height
        // unchanged.
        if (menuHeight <= 0) return
        editMenuHeight = menuHeight
        // The status bar height is subtracted from the added space. Example: baseline 20 + menu
        // 300 − status bar 60 gives a bottom padding of 260.
        val statusBarHeight = ViewUtils.getStatusBarHeight(requireActivity())
        binding.allBooksRecyclerView.setPadding(
            binding.allBooksRecyclerView.paddingLeft,
            binding.allBooksRecyclerView.paddingTop,
            binding.allBooksRecyclerView.paddingRight,
            recyclerBottomPadding + menuHeight - statusBarHeight
        )
        bottomPaddingAdjusted = true
    }

    /** 判断指定标签的对话框当前是否可以显示。 */
    private fun canShowDialog(dialogTag: String): Boolean =
        isAdded && !this.childFragmentManager.isStateSaved && this.childFragmentManager.findFragmentByTag(
            dialogTag
        ) == null

    /**
     * Each menu action reads its callback from titleBarUiState. When the state or the callback is
     * null, the click only closes the popup.
     */
    private fun onSelectMenuClick(view: View) {
        viewModel.titleBarUiState.value?.clickBookCheckAction?.invoke()
        moreMenuBalloon?.dismiss()
    }

    private fun onGridMenuClick(view: View) {
        viewModel.titleBarUiState.value?.clickDisplayModeSwitchAction?.invoke(
            HomeAllBookDisplayMode.GRID
        )
        moreMenuBalloon?.dismiss()
    }

    private fun onListMenuClick(view: View) {
        viewModel.titleBarUiState.value?.clickDisplayModeSwitchAction?.invoke(
            HomeAllBookDisplayMode.LIST
        )
        moreMenuBalloon?.dismiss()
    }

    private fun onAddDirMenuClick(view: View) {
        viewModel.addDirButton()
        moreMenuBalloon?.dismiss()
    }

    private fun onRenameMenuClick(view: View) {
        viewModel.renameGroup()
        moreMenuBalloon?.dismiss()
    }

    private fun onDeleteMenuClick(view: View) {
        viewModel.onClickMoreDeleteMenu()
        moreMenuBalloon?.dismiss()
    }

    /**
     * Consumes the parked request at most once, so repeated up events show the menu a single time.
     */
    private fun showPendingEditMenu() {
        if (!pendingEditMenu) return
        pendingEditMenu = false
        showHideDeleteView(true)
    }

    private fun showRemindConfirmDialog(dialogUiState: ContentUiState) {
        Logger.info(
            "MyLibraryFragment",
            "showRemindConfirmDialog: 显示提醒转换确认弹窗，tag=${dialogUiState.tag}"
        )
        // The current night-mode flag is passed in at creation, so the dialog's theme matches the
        // app at the moment it opens.
        val dialog = RemindConfirmDialog.newInstance(
            dialogUiState.titleRes,
            dialogUiState.messageRes,
            dialogUiState.confirmRes,
            DarkModeUtil.isNightMode(requireContext())
        ).apply {
            // The confirm choice passes straight to the state's onConfirm, and a cancel calls
            // onCancel. Null callbacks are skipped.
            setOnConfirmListener { convertToCloudToRead ->
                dialogUiState.onConfirm?.invoke(convertToCloudToRead)
            }
            setOnCancelListener {
                Logger.info("MyLibraryFragment", "用户取消了")
                dialogUiState.onCancel?.invoke()
            }
        }
        // Unlike the other dialogs, this one is shown without a canShowDialog check, under the tag
        // that comes from the state.
        dialog.show(childFragmentManager, dialogUiState.tag)
    }

    private fun showSelectGroupDialog(initSelectGroupId: Int?) {
        if (!canShowDialog("SelectGroupDialog")) {
            Logger.warn("MyLibraryFragment", "showSelectGroupDialog: dialog already shown or state invalid")
            return
        }
        val dialog = SelectBookGroupDialog()
        selectGroupDialog = dialog
        // The remove option appears only inside a group page. initSelectGroupId may be null,
        // meaning nothing is preselected.
        dialog.setShowRemoveOption(getGroupId() != null)
        dialog.setSelectedGroupId(initSelectGroupId)
        dialog.showNow(childFragmentManager, "SelectGroupDialog")
        // The dismiss listener is attached after showNow has committed, and it resets the
        // selectGroupDialog reference.
        dialog.setOnDismissListener { clearSelectGroupDialog() }
    }

    private fun showSensitiveCheckResultDialog(
        successBooks: List<ShareBook>,
        failedBooks: List<ShareBook>,
        actionAfterClickShareBtn: ((List<ShareBook>) -> Unit)?
    ) {
        Logger.info("MyLibraryFragment", "showSensitiveCheckResultDialog")
        if (!canShowDialog("sensitiveCheckDialog")) {
            Logger.warn("MyLibraryFragment", "showSensitiveCheckResultDialog: dialog already shown or state invalid")
            return
        }
        // Both lists must be ArrayList instances at runtime, or these casts throw.
        val dialog = SensitiveCheckResultDialog.newInstance(
            successBooks as ArrayList<ShareBook>,
            failedBooks as ArrayList<ShareBook>,
        )
        // The share callback always receives successBooks, the list that passed the check, never
        // the failed list.
        dialog.setShareCallback { actionAfterClickShareBtn?.invoke(successBooks) }
        dialog.setOnDismissListener { clearSensitiveCheckDialog() }
        sensitiveCheckDialog = dialog
        dialog.showNow(childFragmentManager, "sensitiveCheckDialog")
    }

    /** 在“更多”按钮下方弹出操作菜单，分组模式下展示重命名与删除项。 */
    fun showMoreMenuPopup() {
        // Builds a fresh Balloon on each tap. With dismissWhenShowAgain, calling show again on the
        // same instance first closes the copy already showing.
        Logger.info("MyLibraryFragment", "showMoreMenuPopup:entry!")
        val context = binding.root.context
        val builder = Balloon.Builder(context)
        builder.setLayout(R.layout.dialog_library_more_option)
        builder.setIsVisibleArrow(false)
        // 宽高按内容自适应
        builder.setWidth(Int.MIN_VALUE)
        builder.setHeight(Int.MIN_VALUE)
        builder.setMarginRightResource(CommonR.dimen.dp_10)
        builder.setPaddingTop(0)
        builder.setElevation(0)
        builder.setIsClipArrowEnabled(false)
        builder.setMarginTop(0)
        builder.setCornerRadiusResource(CommonR.dimen.dp_20)
        builder.setBackgroundColorResource(CommonR.color.core_color_transparent)
        builder.setBalloonAnimation(BalloonAnimation.NONE)
        builder.setDismissWhenTouchOutside(true)
        builder.setDismissWhenShowAgain(true)
        val ownerContext = binding.root.context
        // If the view context is not a LifecycleOwner, the cast yields null and the popup has no
        // lifecycle owner.
        builder.setLifecycleOwner(ownerContext as? LifecycleOwner)
        val balloon = builder.build()
        // Stored so that each menu click handler can close the popup after running its action.
        moreMenuBalloon = balloon
        // The popup is shown before its items are adjusted. The visibility changes and click
        // handlers below apply to the popup already on screen.
        balloon.showAsDropDown(binding.toolbar.ivLibraryMore)
        val contentView = balloon.getContentView()
        // In group mode, rename and delete with their separators become visible, and add-folder
        // with its separator is hidden.
        if (getGroupId() != null) {
            contentView.findViewById<View>(R.id.belowMenuRename).visibility = View.VISIBLE
            contentView.findViewById<View>(R.id.menu_rename).visibility = View.VISIBLE
            contentView.findViewById<View>(R.id.belowMenuDelete).visibility = View.VISIBLE
            contentView.findViewById<View>(R.id.menu_delete).visibility = View.VISIBLE
            contentView.findViewById<View>(R.id.belowMenuListLine).visibility = View.GONE
            contentView.findViewById<View>(R.id.menu_add_dir).visibility = View.GONE
        }
        contentView.findViewById<View>(R.id.menu_select).setSafeOnClickListener { onSelectMenuClick(it) }
        contentView.findViewById<View>(R.id.menu_grid).setSafeOnClickListener { onGridMenuClick(it) }
        contentView.findViewById<View>(R.id.menu_list).setSafeOnClickListener { onListMenuClick(it) }
        contentView.findViewById<View>(R.id.menu_add_dir).setSafeOnClickListener { onAddDirMenuClick(it) }
        contentView.findViewById<View>(R.id.menu_rename).setSafeOnClickListener { onRenameMenuClick(it) }
        contentView.findViewById<View>(R.id.menu_delete).setSafeOnClickListener { onDeleteMenuClick(it) }
        // The checkmarks follow titleBarUiState, not the fragment's isGridMode field. A null state
        // counts as list mode.
        val isGrid = viewModel.titleBarUiState.value?.isGridMode == true
        contentView.findViewById<View>(R.id.menu_grid_check).visibility =
            if (isGrid) View.VISIBLE else View.GONE
        contentView.findViewById<View>(R.id.menu_list_check).visibility =
            if (isGrid) View.GONE else View.VISIBLE
    }

    /** On home the library shares the home page's model (its edit mode hides home's tab bar); a group page has its own. */
    override fun viewModelOwner(): androidx.lifecycle.ViewModelStoreOwner =
        if (getGroupId() == null && activity is com.solviria.app.page.home.HomeActivity) requireActivity() else this
}
