/*
 * Shows a full-screen dialog with two tabs: a table-of-contents tree built from the reader's
 * Readium links, and a bookmark list. setupViews builds the tree into a TreeListAdapter, wires the
 * bookmark RecyclerView, the custom fast-scroll track and the tabs, then starts collectors on the
 * shared ReaderViewModel. Each locator update expands the tree down to the current chapter and
 * highlights it through currentIndex, which bindItem compares with each row's position. The
 * fast-scroll thumb follows list scrolling in updateFastScrollBar and drives the list while
 * dragged through moveThumb and scrollToProportion; the dragging flag keeps the two paths from
 * fighting. Choices go back to the host through Listener, after which the dialog dismisses itself.
 */
package com.solviria.app.reader.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bookmarklist.BookmarkAdapter
import bookmarklist.BookmarkItem
import bookmarklist.BookmarkListBuilder
import com.airbnb.lottie.LottieAnimationView
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setOnSafeClick as clickNoRepeat
import com.solviria.app.core.extensions.setOnSafeClick as clickWithTrigger
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseBindingDialog
import com.solviria.app.core.utils.ScreenUtils
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.model.bookmark.Bookmark
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.utils.extensions.getPageNumber
import com.vip.list.util.divider
import com.vip.list.util.linear
import app.reader.databinding.CatalogueDialogBinding
import telsaria.TelsaRiaData
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import analytics.ReaderEvent
import analytics.ReaderEvent as ReaderParamsEvent
import tree.TreeNode
import treelist.TreeAdapter
import treelist.TreeListAdapter
import viewholder.ViewHolder
import kotlin.math.roundToInt
import com.solviria.app.core.R as CoreR
import com.solviria.app.resource.R as ResR

/**
 * 目录书签弹窗
 */
class CatalogueDialog(
    private val showSearchEntry: Boolean = true
) : BaseBindingDialog<CatalogueDialogBinding>() {
    /**
     * Scoped to the hosting activity, so locator, settings and bookmarks come from the same
     * ReaderViewModel instance the reader page uses.
     */
    private val viewModel: ReaderViewModel by activityViewModels()
    /**
     * updateEmptyState and updateFastScrollBar branch on this value. onResume resets it to
     * CATALOGUE on every resume.
     */
    private var currentTab = TopTab.CATALOGUE
    /**
     * Built on first use in setupRecyclerView; its click and delete callbacks route back into this
     * dialog.
     */
    private val bookmarkAdapter by lazy { createBookmarkAdapter() }
    private val spacingDecoration by lazy { TopSpacingDecoration() }
    /**
     * Rows produced by BookmarkListBuilder. They can include entries other than BookmarkItem.Item,
     * which is why the empty check and the section spacing look at row types rather than the list
     * size.
     */
    private var bookmarks: List<BookmarkItem> = emptyList()
    /**
     * Stays null when the catalogue is empty or no context was available in loadCatalogue; every
     * use goes through ?., so the list is then simply left without rows.
     */
    private var adapter: TreeListAdapter<Link>? = null
    private var listener: Listener? = null
    /**
     * True from ACTION_DOWN to ACTION_UP or ACTION_CANCEL on the track; while set,
     * updateFastScrollBar leaves the thumb where the finger put it.
     */
    private var dragging = false
    /**
     * Gap between the thumb's top and the finger at ACTION_DOWN, so the thumb doesn't jump under
     * the finger. Example: thumb at 100 and touch at 130 give an offset of 30, so moving the
     * finger to 200 puts the thumb at 170.
     */
    private var dragOffset = 0f
    /**
     * Adapter position of the highlighted row, or -1 for none. Positions count visible rows, so
     * they shift whenever a node is expanded or collapsed, and applyTreeSelection then recomputes
     * them.
     */
    private var currentIndex = -1
    /**
     * Node of the reading position as found at the last locator update. It is kept even when a
     * collapse hides it, so applyTreeSelection can tell which collapsed ancestor stands in for it.
     */
    private var currentNode: TreeNode<Link>? = null
    /**
     * Node the adapter returned for currentIndex at the last setSelectedIndex. It may be a
     * collapsed ancestor shown in place of currentNode.
     */
    private var selectedNode: TreeNode<Link>? = null
    /**
     * Set only by loadCatalogue. It drives the catalogue empty view and the has_chapter analytics
     * value.
     */
    private var hasItems: Boolean = false

    override fun onBindViews() {}

    private enum class TopTab {
        CATALOGUE, BOOKMARK
    }

    override fun getLayoutRes(): Int = R.layout.catalogue_dialog

    override fun getGestureConfig(): TelsaRiaData {
        return TelsaRiaData(true, R.id.gestureRootView)
    }

    override fun applyDialogStyle() {
        setStyle(DialogFragment.STYLE_NORMAL, CoreR.style.SearchContentDialog)
    }

    override fun canDismissOnBack(): Boolean {
        return true
    }

    /**
     * Runs on every start, so the window is set to MATCH_PARENT in both directions each time the
     * dialog becomes visible again.
     */
    override fun onStart() {
        super.onStart()
        Logger.d(getLogTag(), "onStart:search catalogue entry!")
        dialog?.window?.apply {
            attributes = attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
    }

    /**
     * Without a listener, chapter, bookmark and search choices are dropped, because every callback
     * goes through listener?. The dialog still dismisses itself after a chapter or bookmark tap.
     */
    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, CoreR.style.SearchContentDialog)
    }

    /**
     * loadCatalogue runs before setupObservers, so hasItems and the adapter exist by the time the
     * locator collector reads them. updateEmptyState runs last, once bookmarks are loaded and tab
     * colours are set.
     */
    override fun setupViews() {
        binding.tvLinkTitle.clickWithTrigger {
            onTitleClick(it)
        }
        binding.searchBooksEt.clickNoRepeat {
            onSearchClick(it)
        }

        binding.catalogueTabCardView.clickNoRepeat {
            onCatalogueTabClick(it)
        }
        binding.bookmarkTabCardView.clickNoRepeat {
            onBookmarkTabClick(it)
        }
        // Exactly one of the search box and the plain title is shown, chosen by the constructor
        // flag.
        binding.searchEntry.isVisible = showSearchEntry
        binding.tvLinkTitle.isVisible = !showSearchEntry
        loadCatalogue()
        setupRecyclerView()
        setupListeners()
        setupObservers()
        loadBookmarks()
        setSearchAndTabIcons()
        updateTabColors()
        updateEmptyState()
    }

    override fun onResume() {
        super.onResume()
        // Switches back to the catalogue tab every time the dialog resumes, even if the bookmark
        // tab was open before.
        selectTab(TopTab.CATALOGUE)
        // has_chapter reports hasItems as set by loadCatalogue, so it reflects the tree built when
        // the views were set up.
        Reader.emitAnalytics(
            ReaderParamsEvent(
                "Reader_Show_ChapterList",
                mapOf(
                    "has_chapter" to if (hasItems) "yes" else "no"
                )
            )
        )
        AnalyticsUtil.trackPageShow("rdify_ainvest_bookContents")
    }

    private fun createBookmarkAdapter(): BookmarkAdapter {
        // The first lambda handles a tap on a bookmark; the second handles a delete.
        return BookmarkAdapter({ bookmark ->
            onBookmarkClick(bookmark)
        }, { bookmark ->
            onBookmarkDelete(bookmark)
        })
    }

    private fun onBookmarkClick(bookmark: Bookmark) {
        listener?.onBookmarkSelected(bookmark)
        dismiss()
    }

    private fun onBookmarkDelete(bookmark: Bookmark) {
        // Only asks the view model to delete. The visible list is rebuilt later, when bookmarkFlow
        // emits and its collector calls loadBookmarks.
        viewModel.deleteBookmark(bookmark)
        ToastUtils.showShort(ResR.string.reader_str_bookmark_deleted)
    }

    private fun loadCatalogue() {
        // Falls back to the publication's reading order when the view model's link list is empty,
        // so books without those links still list their reading-order items.
        val publication = viewModel.getLinks().ifEmpty {
            viewModel.getReaderBook().publication.readingOrder
        }
        val data = buildTree(publication)
        hasItems = data.isNotEmpty()
        // With no entries, no adapter, layout manager or divider is set up; updateEmptyState shows
        // the empty view instead.
        if (!hasItems) {
            updateEmptyState()
            return
        }
        // If the fragment has no context, adapter stays null while the rest of the list setup
        // still runs.
        context?.let {
            adapter = CatalogueAdapter(it, data, R.layout.catalogue_item)
        }
        // Turning off the item animator lets highlight changes and expand toggles redraw rows at
        // once, without change animations.
        binding.catalogueList.itemAnimator = null
        val context = binding.catalogueList.context
        binding.catalogueList.linear().divider(
            context.resources.getColor(CoreR.color.reader_common_divider_color),
            size = 1,
            showLast = true,
            marginEnd = resources.getDimensionPixelSize(CoreR.dimen.dp_24)
        )
        binding.catalogueList.adapter = adapter
        // Posted so the fast-scroll bar reads the list's scroll range after its first layout, when
        // the range and child count are known.
        binding.catalogueList.post {
            updateFastScrollBar()
        }
        updateEmptyState()
    }

    /**
     * Builds nested nodes for levels below deep - 1. At level deep - 1 (3 by default), all of a
     * link's descendants at any depth become its direct children, in depth-first order. With deep
     * = 4, a level-3 node whose child has its own child gets both as siblings, so the tree never
     * grows past four levels.
     */
    private fun buildTree(
        links: List<Link>?,
        currentLevel: Int = 1,
        deep: Int = 4
    ): List<TreeNode<Link>> {
        // Null or empty input gives an empty list. Nodes built below deep - 1 therefore get an
        // empty children list rather than null.
        if (links.isNullOrEmpty()) return emptyList()
        return links.map { link ->
            TreeNode(link).also { node ->
                if (currentLevel < deep - 1) {
                    node.children = buildTree(link.children, currentLevel + 1, deep).toMutableList()
                } else if (link.children.isNotEmpty()) {
                    node.children = mutableListOf<TreeNode<Link>>().apply {
                        flattenNodes(link.children, this)
                    }
                }
            }
        }
    }

    /**
     * Counts the list as scrollable if the adapter has more rows than views currently attached, or
     * if the list can still move up or down.
     */
    private fun hasScrollableContent(): Boolean {
        return (adapter?.itemCount ?: 0) > binding.catalogueList.childCount ||
                binding.catalogueList.canScrollVertically(1) ||
                binding.catalogueList.canScrollVertically(-1)
    }

    private fun onTitleClick(view: View) {
        // The fast-scroll thumb follows this scroll through the onScrolled listener.
        binding.catalogueList.smoothScrollToPosition(0)
        AnalyticsUtil.trackClick("rdify_ainvest_bookContents_titleBar_titleBar")
    }

    private fun onSearchClick(v: View) {
        listener?.onSearchRequested()
        AnalyticsUtil.trackClick("rdify_ainvest_searchInBook_contentsTab_searchInput")
    }

    private fun onCatalogueTabClick(v: View) {
        selectTab(TopTab.CATALOGUE)
    }

    private fun onBookmarkTabClick(v: View) {
        selectTab(TopTab.BOOKMARK)
    }

    /**
     * setCompoundDrawablesRelative uses each drawable's own bounds, so bounds are set here to a
     * 16dp square. A missing drawable returns null and leaves that side empty.
     */
    private fun getScaledIcon(@DrawableRes drawableRes: Int): Drawable? {
        val drawable = ContextCompat.getDrawable(requireContext(), drawableRes) ?: return null
        val iconSize = resources.getDimensionPixelSize(CoreR.dimen.dp_16)
        drawable.setBounds(0, 0, iconSize, iconSize)
        return drawable
    }

    /**
     * Inner class, so binding reads currentIndex and viewModel, and clicks call the dialog's own
     * methods.
     */
    private inner class CatalogueAdapter(
        context: Context,
        children: List<TreeNode<Link>>,
        layoutId: Int
    ) : TreeListAdapter<Link>(context, layoutId, children) {
        override fun bindItem(
            adapter: TreeAdapter<Link>,
            holder: ViewHolder,
            position: Int,
            treeNode: TreeNode<Link>
        ) {
            val tvLinkTitle = holder.getView(R.id.tv_link_title) as TextView
            val rlytExpandClose =
                holder.getView(R.id.rlyt_expand_close) as RelativeLayout
            val ivExpandClose =
                holder.getView(R.id.iv_expand_close) as ImageView
            val rlytLeft = holder.getView(R.id.rlyt_left) as RelativeLayout
            val ivPre = holder.getView(R.id.iv_pre) as LottieAnimationView
            val ivPost = holder.getView(R.id.iv_post) as ImageView
            val tvPageNum = holder.getView(R.id.tv_page_num) as TextView

            // Trims the title and collapses runs of line breaks of any style into one \n. For
            // example, "Part\r\n\r\nOne" shows as two lines with no blank line between them.
            val title =
                treeNode.data?.title?.trim()?.replace("(\\r\\n|\\n|\\r)+".toRegex(), "\n") ?: ""
            tvLinkTitle.text = title
            val pageNumberText = treeNode.data?.getPageNumber(viewModel.getReaderBook().publication) ?: ""
            tvPageNum.text = pageNumberText
            // Indents the row by its tree level; see setLevelLayoutParams.
            setLevelLayoutParams(rlytLeft, treeNode.level)
            ivExpandClose.rotation = if (treeNode.isExpanded) EXPAND else CLOSE

            // Rows are recycled, so each branch sets every property the other branch touches:
            // background, text colour, arrow icon, animation, marker and page-number visibility.
            if (currentIndex == position) {
                holder.itemView.setBackgroundResource(R.color.color_reader_catalogue_item)
                tvLinkTitle.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.color_reader_catalogue_text_sel
                    )
                )
                ivExpandClose.setImageResource(R.drawable.ic_catalogue_expand_close_select)
                ivPre.visibility = View.VISIBLE
                updatePlayingAnimation(ivPre)
                ivPost.visibility = View.VISIBLE
                tvPageNum.visibility = View.GONE
            } else {
                holder.itemView.setBackgroundResource(R.color.reader_color_dialog_bg)
                tvLinkTitle.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.reader_color_text_1
                    )
                )
                ivExpandClose.setImageResource(R.drawable.ic_catalogue_expand_close)
                ivPost.visibility = View.GONE
                ivPre.visibility = View.GONE
                tvPageNum.visibility = View.VISIBLE
            }
            // Runs after the highlight block. A highlighted row that has children still hides the
            // animation; only highlighted leaves show it.
            if (!treeNode.children.isNullOrEmpty()) {
                rlytExpandClose.visibility = View.VISIBLE
                ivPre.visibility = View.GONE
            } else {
                rlytExpandClose.visibility = View.GONE
            }
            // Handlers are set again on every bind so they capture this bind's node and position.
            // onItemClick uses that position as the new currentIndex.
            rlytExpandClose.clickNoRepeat {
                onExpandClick(adapter, treeNode)
            }
            holder.itemView.clickNoRepeat {
                onItemClick(position, treeNode)
            }
        }

        private fun onExpandClick(adapter: TreeAdapter<Link>, treeNode: TreeNode<Link>) {
            // Toggling changes which rows are visible, so the highlight index has to be worked out
            // again. The fast-scroll bar is refreshed only after the list lays out the new rows.
            adapter.toggle(treeNode)
            applyTreeSelection(treeNode)
            binding.catalogueList.post {
                refreshAfterExpand()
            }
        }

        private fun refreshAfterExpand() {
            updateFastScrollBar()
        }

        private fun onItemClick(position: Int, treeNode: TreeNode<Link>) {
            Reader.emitAnalytics(ReaderEvent("Reader_Click_Chapter"))
            AnalyticsUtil.trackClick("rdify_ainvest_bookContents_contents_contents")
            // The notifications are handled on the next layout pass; by then currentIndex already
            // holds the new position, so the old row loses its highlight and the new row gains it.
            notifyItemsChanged(currentIndex, position)
            currentIndex = position
            listener?.onChapterSelected(treeNode.data)
            dismiss()
        }

    }

    private fun setupObservers() {
        // The first three collectors run only while the dialog is RESUMED; repeatOnLifecycle
        // cancels them on pause and restarts them on resume.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Null locators are ignored. expandToLink runs before reset and the index lookup,
                // so the lookup sees the ancestors already marked expanded. If no catalogue link
                // matches, the index is -1: the highlight is cleared and no scroll happens.
                viewModel.locatorFlow.collect { locator ->
                    locator?.let {
                        val adapter = adapter
                        expandToLink(adapter?.items, it)
                        adapter?.reset()
                        val index = adapter?.getIndexOf(it) ?: -1
                        currentNode = adapter?.getItem(index)
                        setSelectedIndex(index)
                        if (currentIndex >= 0) {
                            // Deferred until the list has laid out the updated rows.
                            binding.catalogueList.post {
                                scrollToSelected()
                            }
                        }
                    }
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // The emitted settings are not read; re-applying the same index only makes the
                // highlighted row bind again.
                viewModel.settingFlow.collect { settings ->
                    setSelectedIndex(currentIndex)
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // The emitted list is ignored; loadBookmarks reads the bookmarks from the view
                // model again.
                viewModel.bookmarkFlow.collect { bookmarks ->
                    loadBookmarks()
                }
            }
        }
        // Not tied to RESUMED, so a close event also dismisses a paused dialog. Only true
        // dismisses it; false is logged and ignored. dismissNow commits the removal at once.
        lifecycleScope.launch {
            viewModel.dialogEvents.closeOtherDialogFlow.filterNotNull().collect {
                Logger.d(getLogTag(), "closeOtherDialog:event entry!event=$it")
                if (it == true) {
                    Logger.d(getLogTag(), "closeOtherDialog:event entry!")
                    dismissNow()
                }
            }
        }
    }

    private fun loadBookmarks() {
        val bookmarksData = viewModel.getBookmarks()
        bookmarks = BookmarkListBuilder.build(
            requireContext(),
            bookmarksData, viewModel.getRagTrigger(),
            viewModel.getReaderBook().publication
        )
        bookmarkAdapter.submit(bookmarks)
        // The count shows the raw bookmark total, not the number of built rows.
        binding.bookmarkCount.text =
            getString(ResR.string.str_reader_bookmark_count, bookmarksData.size)
        updateEmptyState()
    }

    /**
     * Hidden on the bookmark tab, and hidden when there are no rows or nothing to scroll. A track
     * that was hidden is revealed, then handled again after layout. While dragging, the thumb is
     * left alone. Otherwise the thumb sits at proportion × (track height − thumb height). Example:
     * track 600, thumb 60, proportion 0.25 gives translationY 135.
     */
    private fun updateFastScrollBar() {
        if (currentTab != TopTab.CATALOGUE) {
            binding.catalogueFastScrollTrack.isVisible = false
            return
        }
        val track = binding.catalogueFastScrollTrack
        val thumb = binding.catalogueFastScrollThumb
        val range = binding.catalogueList.computeVerticalScrollRange() -
                binding.catalogueList.computeVerticalScrollExtent()
        val itemCount = adapter?.itemCount ?: 0
        if (itemCount <= 0 || !hasScrollableContent()) {
            track.isVisible = false
            return
        }
        // Read before the track is made visible. A track that was hidden may not have its final
        // height yet, so positioning waits for the posted pass after requestLayout.
        val shouldRefreshPositions = !track.isVisible
        track.isVisible = true
        thumb.isVisible = true
        track.bringToFront()
        if (shouldRefreshPositions) {
            track.requestLayout()
            track.post {
                refreshFastScrollAfterLoad()
            }
            return
        }
        if (dragging) return
        val trackTop = 0
        val maxY = (track.height - thumb.height).coerceAtLeast(0) + trackTop
        // When the thumb is as tall as the track or taller, there is no room to move, so it is
        // pinned at the top.
        if (maxY <= trackTop) {
            thumb.translationY = trackTop.toFloat()
            return
        }
        val proportion = computeScrollProportion(range)
        thumb.translationY = trackTop + proportion * (maxY - trackTop)
    }

    private fun refreshFastScrollAfterLoad() {
        updateFastScrollBar()
    }

    /**
     * Uses pixel offset ÷ range when the range is positive. Otherwise it uses the first visible
     * position ÷ last index; for example, 41 rows with row 10 first visible gives 0.25. One row or
     * none gives 0.
     */
    private fun computeScrollProportion(range: Int): Float {
        if (range > 0) {
            return (binding.catalogueList.computeVerticalScrollOffset().toFloat() / range)
                .coerceIn(0f, 1f)
        }
        val layoutManager = binding.catalogueList.layoutManager as? LinearLayoutManager
            ?: return 0f
        val itemCount = adapter?.itemCount ?: return 0f
        if (itemCount <= 1) return 0f
        val firstItemPosition = layoutManager.findFirstVisibleItemPosition()
        return (firstItemPosition.toFloat() / (itemCount - 1)).coerceIn(0f, 1f)
    }

    /**
     * The catalogue tab shows the fast-scroll wrapper only when the tree has entries. The bookmark
     * tab shows the bookmark count and always hides the fast-scroll views. Only BookmarkItem.Item
     * rows count as bookmarks, so a list holding only other row types counts as empty.
     */
    private fun updateEmptyState() {
        when (currentTab) {
            TopTab.CATALOGUE -> {
                binding.bookmarkCount.isVisible = false
                if (hasItems) {
                    binding.catalogueFastScrollTrackWrapper.isVisible = true
                    binding.emptyBookmarkView.isVisible = false
                    binding.emptyCatalogueView.isVisible = false
                    updateFastScrollBar()
                } else {
                    binding.catalogueFastScrollTrackWrapper.isVisible = false
                    binding.emptyBookmarkView.isVisible = false
                    binding.emptyCatalogueView.isVisible = true
                    binding.catalogueFastScrollTrack.isVisible = false
                }
                binding.emptyText.text = getString(ResR.string.str_reader_catalogue_empty)
            }

            TopTab.BOOKMARK -> {
                val hasBookmarks = bookmarks.any { it is BookmarkItem.Item }
                binding.bookmarkCount.isVisible = true
                binding.catalogueFastScrollTrackWrapper.isVisible = false
                binding.catalogueFastScrollTrack.isVisible = false
                if (hasBookmarks) {
                    binding.emptyBookmarkView.isVisible = true
                    binding.emptyCatalogueView.isVisible = false
                } else {
                    binding.emptyBookmarkView.isVisible = false
                    binding.emptyCatalogueView.isVisible = true
                }
                binding.emptyText.text = getString(ResR.string.str_reader_bookmark_empty)
            }
        }
    }

    private fun setupRecyclerView() {
        binding.bookmarkList.itemAnimator = null
        binding.bookmarkList.layoutManager = LinearLayoutManager(requireContext())
        binding.bookmarkList.addItemDecoration(spacingDecoration)
        binding.bookmarkList.adapter = bookmarkAdapter

    }

    /**
     * Inner class, so it can ask bookmarkAdapter where sections start. It adds a 16dp gap above
     * each row that starts a section and no gap elsewhere.
     */
    private inner class TopSpacingDecoration : RecyclerView.ItemDecoration() {
        /**
         * Resolved on the first getItemOffsets call, which RecyclerView makes on the main thread
         * during layout, so no locking is used.
         */
        private val spacingPx by lazy(LazyThreadSafetyMode.NONE) {
            resources.getDimensionPixelSize(CoreR.dimen.dp_16)
        }

        override fun getItemOffsets(
            outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            // Views being removed have no adapter position; their offsets are left untouched.
            if (position == RecyclerView.NO_POSITION) return

            val isInSection = bookmarkAdapter.isSectionStart(position)
            outRect.top = if (isInSection) spacingPx else 0
        }
    }

    /**
     * Reverses computeScrollProportion. With a positive range, it scrolls by the pixel difference:
     * range 2000, proportion 0.3 and offset 200 give a target of 600 and scrollBy(0, 400).
     * Otherwise it jumps to the row at that fraction of the last index.
     */
    private fun scrollToProportion(proportion: Float) {
        val range = binding.catalogueList.computeVerticalScrollRange() -
                binding.catalogueList.computeVerticalScrollExtent()
        if (range > 0) {
            val current = binding.catalogueList.computeVerticalScrollOffset()
            val target = (proportion * range).roundToInt()
            binding.catalogueList.scrollBy(0, target - current)
            return
        }
        val layoutManager = binding.catalogueList.layoutManager as? LinearLayoutManager
            ?: return
        val itemCount = adapter?.itemCount ?: return
        if (itemCount <= 0) return
        val maxPosition = itemCount - 1
        val targetPosition = (proportion * maxPosition)
            .roundToInt()
            .coerceIn(0, maxPosition)
        layoutManager.scrollToPositionWithOffset(targetPosition, 0)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupListeners() {
        // Returning true consumes every touch on the track, so the list and the dialog underneath
        // do not react to the drag.
        binding.catalogueFastScrollTrack.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    dragging = true
                    dragOffset = (event.y - binding.catalogueFastScrollThumb.translationY)
                        .coerceIn(0f, binding.catalogueFastScrollThumb.height.toFloat())
                    // Stops any running fling so the list doesn't keep moving under the dragged
                    // thumb. Ancestors are then told not to intercept the rest of the gesture.
                    binding.catalogueList.stopScroll()
                    binding.catalogueFastScrollTrackWrapper.parent
                        ?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    moveThumb(event.y)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // The final finger position is applied before dragging is cleared.
                    // updateFastScrollBar then snaps the thumb to the list's real offset, which
                    // can differ slightly after rounding in scrollToProportion.
                    moveThumb(event.y)
                    dragging = false
                    binding.catalogueFastScrollTrackWrapper.parent
                        ?.requestDisallowInterceptTouchEvent(false)
                    updateFastScrollBar()
                }
            }
            true
        }
        // onScrolled also fires for scrolls caused by scrollToProportion itself. During a drag,
        // updateFastScrollBar returns early because dragging is set.
        binding.catalogueList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateFastScrollBar()
            }
        })
        // Catches the track wrapper getting its size, or changing it, so the thumb position is
        // recomputed against the new height.
        binding.catalogueFastScrollTrackWrapper.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateFastScrollBar()
        }
        binding.catalogueList.post {
            refreshFastScrollOnPost()
        }
    }

    private fun refreshFastScrollOnPost() {
        updateFastScrollBar()
    }

    /**
     * Example: track 600, thumb 60, dragOffset 30 and touchY 300 give newY 270 and proportion 0.5.
     * A track no taller than the thumb ignores the drag.
     */
    private fun moveThumb(touchY: Float) {
        val maxY = (binding.catalogueFastScrollTrack.height - binding.catalogueFastScrollThumb.height)
            .coerceAtLeast(0)
        if (maxY <= 0) return
        val newY = (touchY - dragOffset).coerceIn(0f, maxY.toFloat())
        binding.catalogueFastScrollThumb.translationY = newY
        val proportion = newY / maxY
        scrollToProportion(proportion)
    }

    /**
     * Places the selected row's top at half the list height minus the status-bar height. Example:
     * a 1800 px list with a 72 px status bar gives an offset of 828. Without a LinearLayoutManager
     * nothing scrolls, but the bar is still refreshed.
     */
    private fun scrollToSelected() {
        val layoutManager = binding.catalogueList.layoutManager as? LinearLayoutManager
        val statusBarHeight = activity?.let { ScreenUtils.getStatusBarHeight(it) } ?: 0
        layoutManager?.scrollToPositionWithOffset(
            currentIndex,
            (layoutManager.height / 2) - statusBarHeight
        )
        updateFastScrollBar()
    }

    /**
     * The catalogue tab icon set here is replaced in updateTabColors right after, with the icon
     * for the current tab.
     */
    private fun setSearchAndTabIcons() {
        binding.searchBooksEt.setCompoundDrawablesRelative(
            getScaledIcon(R.drawable.ic_search_in_catalogue),
            null,
            null,
            null
        )
        binding.catalogueTabCardViewText.setCompoundDrawablesRelative(
            getScaledIcon(R.drawable.ic_catalogue_tab_selected),
            null, null, null
        )
    }

    /**
     * The two tabs swap background, text colour and icon according to currentTab; the selected
     * look always goes to the current tab.
     */
    private fun updateTabColors() {
        val selectedBg = ContextCompat.getColor(requireContext(), R.color.reader_color_catalogue_title_bg)
        val unselectedBg = ContextCompat.getColor(requireContext(), android.R.color.transparent)
        val selectedText = ContextCompat.getColor(requireContext(), R.color.reader_color_dialog_txt_color)
        val unselectedText = ContextCompat.getColor(requireContext(), R.color.reader_color_search_menu)
        val isCatalogueTab = currentTab == TopTab.CATALOGUE
        binding.catalogueTabCardView.setCardBackgroundColor(if (isCatalogueTab) selectedBg else unselectedBg)
        binding.bookmarkTabCardView.setCardBackgroundColor(if (isCatalogueTab) unselectedBg else selectedBg)
        binding.catalogueTabCardViewText.setTextColor(if (isCatalogueTab) selectedText else unselectedText)
        binding.bookmarkTabText.setTextColor(if (isCatalogueTab) unselectedText else selectedText)
        binding.bookmarkTabText.setCompoundDrawablesRelative(
            getScaledIcon(if (isCatalogueTab) R.drawable.ic_catalogue_bookmark_tab_unselected else R.drawable.ic_catalogue_bookmark_tab_selected),
            null, null, null
        )
        binding.catalogueTabCardViewText.setCompoundDrawablesRelative(
            getScaledIcon(if (isCatalogueTab) R.drawable.ic_catalogue_tab_selected else R.drawable.ic_catalogue_tab_unselected),
            null, null, null
        )
    }

    /**
     * Updates only currentTab, the tab styling and the empty and fast-scroll views. It is called
     * from both tab clicks and from onResume.
     */
    private fun selectTab(tab: TopTab) {
        currentTab = tab
        updateTabColors()
        updateEmptyState()
    }

    // Expands every ancestor of the node holding the given link.
    private fun expandToLink(nodes: List<TreeNode<Link>>?, targetLink: Link) {
        if (nodes.isNullOrEmpty()) return
        val stack = ArrayDeque<TreeNode<Link>>()
        stack.addAll(nodes)
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            if (node.data == targetLink) {
                var parent = node.parent
                while (parent != null) {
                    parent.isExpanded = true
                    parent = parent.parent
                }
                return
            }
            node.children?.let { children ->
                stack.addAll(children)
            }
        }
    }

    /**
     * Walks up from node's parent through collapsed ancestors and returns the one whose parent is
     * target. If it reaches an expanded ancestor or the root first, it returns node itself.
     * Example: expanding A when current node C sits under collapsed B, a child of A, returns B,
     * the row that stands for C.
     */
    private fun findVisibleAncestor(
        node: TreeNode<Link>?,
        target: TreeNode<Link>?
    ): TreeNode<Link>? {
        if (node == null || target == null) return null
        var current = node.parent
        while (current != null && !current.isExpanded) {
            if (current.parent == target) return current
            current = current.parent
        }
        return node
    }

    // Picks the row to highlight after the given node was expanded or collapsed.
    private fun applyTreeSelection(treeNode: TreeNode<Link>) {
        // If the toggled node is not an ancestor of the current node, the previous selection is
        // kept and only its index is looked up again, since rows have shifted. Collapsing an
        // ancestor highlights the ancestor itself. Expanding the direct parent highlights the
        // current node. Expanding a higher ancestor highlights the visible row standing for the
        // current node.
        val isAncestor = isAncestorOf(currentNode, treeNode)
        val targetLink = if (isAncestor) {
            if (!treeNode.isExpanded) {
                treeNode.data
            } else {
                if (currentNode?.parent == treeNode) {
                    currentNode?.data
                } else {
                    findVisibleAncestor(currentNode, treeNode)?.data ?: selectedNode?.data
                }
            }
        } else {
            selectedNode?.data
        }
        val index = if (targetLink != null) {
            adapter?.getIndexOf(targetLink) ?: -1
        } else {
            -1
        }
        setSelectedIndex(index)
    }

    /**
     * Strict ancestry: a node is not its own ancestor, and a null argument gives false.
     */
    private fun isAncestorOf(node: TreeNode<Link>?, target: TreeNode<Link>?): Boolean {
        if (node == null || target == null) return false
        var current = node.parent
        while (current != null) {
            if (current == target) return true
            current = current.parent
        }
        return false
    }

    /**
     * Passing -1 clears the highlight. Both the old row and the new row are notified so each
     * rebinds with the right colours.
     */
    private fun setSelectedIndex(index: Int) {
        val oldIndex = currentIndex
        currentIndex = index
        selectedNode = adapter?.getItem(index)
        notifyItemsChanged(oldIndex, currentIndex)
    }

    /**
     * Negative indices are skipped, so -1 on either side never reaches notifyItemChanged.
     */
    private fun notifyItemsChanged(oldIndex: Int, newIndex: Int) {
        if (oldIndex >= 0) adapter?.notifyItemChanged(oldIndex)
        if (newIndex >= 0) adapter?.notifyItemChanged(newIndex)
    }

    /**
     * The animation is set on every bind. It plays only while text-to-speech is active and stays
     * paused otherwise.
     */
    private fun updatePlayingAnimation(playingAnimation: LottieAnimationView) {
        playingAnimation.setAnimation(R.raw.playing_day)
        if (viewModel.isTtsActive) {
            playingAnimation.playAnimation()
        } else {
            playingAnimation.pauseAnimation()
        }
    }

    /**
     * Width is base + level × indent. Example: base 162 px and indent 48 px at level 2 give 258
     * px. Without a context, both values are 0.
     */
    private fun setLevelLayoutParams(rlytLeft: RelativeLayout, level: Int) {
        val baseWidth = context?.resources?.getDimension(CoreR.dimen.dp_54)?.toInt() ?: 0
        val levelIndent = context?.resources?.getDimension(CoreR.dimen.dp_16)?.toInt() ?: 0
        rlytLeft.layoutParams = LinearLayout.LayoutParams(
            baseWidth + level * levelIndent,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Appends in pre-order: each link, then all of its descendants. The new nodes get no children
     * of their own, so they all sit at one level under the node that owns result.
     */
    private fun flattenNodes(links: List<Link>, result: MutableList<TreeNode<Link>>) {
        if (links.isEmpty()) return
        links.forEach { link ->
            result.add(TreeNode(link))
            flattenNodes(link.children, result)
        }
    }

    /**
     * Host callbacks. Chapter and bookmark choices are followed by dismiss(); a search request
     * leaves the dialog open.
     */
    interface Listener {
        fun onChapterSelected(link: Link?)
        fun onBookmarkSelected(bookmark: Bookmark)
        fun onSearchRequested()
    }

    companion object {
        /**
         * Rotation in degrees applied to the expand arrow, for expanded and collapsed rows.
         */
        private const val EXPAND = 90F
        private const val CLOSE = 0F
    }

    /**
     * The catalogue link of the resource the locator is in: one whose fragment the locator names,
     * else the first one (in reading order) of that resource.
     */
    private fun linkOf(nodes: List<TreeNode<Link>>?, locator: Locator): Link? {
        val links = mutableListOf<Link>()
        fun walk(list: List<TreeNode<Link>>?) {
            // Pre-order walk over every node, including those under collapsed parents, so the
            // first match follows the tree's reading order.
            list?.forEach { node -> node.data?.let(links::add); walk(node.children) }
        }
        walk(nodes)
        // Hrefs are compared with fragments removed, so every entry pointing into the same
        // resource matches.
        val resource = links.filter { it.href.removeFragment() == locator.href.removeFragment() }
        // A TXT chapter's entry is named by its index (#readium-txt-chapter-N), which its place carries apart.
        val anchors = locator.locations.fragments +
            listOfNotNull((locator.locations.otherLocations["chapterIndex"] as? Number)?.let { "readium-txt-chapter-${it.toInt()}" })
        // Links without a fragment are skipped in the first pass. If no fragment is among the
        // anchors, the first entry of the resource wins; null comes back when no entry points into
        // that resource.
        return resource.firstOrNull { link ->
            link.href.toString().substringAfter('#', "").let { it.isNotEmpty() && it in anchors }
        } ?: resource.firstOrNull()
    }

    private fun expandToLink(nodes: List<TreeNode<Link>>?, locator: Locator) {
        // Resolves the locator to one catalogue link, then expands that link's ancestors; nothing
        // happens when no link matches.
        linkOf(nodes, locator)?.let { expandToLink(nodes, it) }
    }

    /**
     * Resolves the locator against the adapter's items, then looks up that link's row. Returns -1
     * when no link matches.
     */
    private fun TreeListAdapter<Link>.getIndexOf(locator: Locator): Int =
        linkOf(items, locator)?.let { getIndexOf(it) } ?: -1
}
