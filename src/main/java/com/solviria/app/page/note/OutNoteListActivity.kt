/*
 * Shows one book's notes and underlines in two tabs, with search, multi-select, delete, copy and
 * export to a file. Each emission of the view model's observeNotes flow is sorted by CFI and
 * grouped by chapter into header and item rows on a background dispatcher. The result is stored in
 * allItems, then filtered into visibleItems by the current tab and search keyword. Selection is an
 * identity set shared by the adapter's predicate, the select-all logic and the bottom action card,
 * and every change to it ends in refreshSelectionUi. Export writes the file on the IO dispatcher
 * while a non-cancelable progress dialog runs for at least 900 ms, then opens the success page
 * with cover data taken from the launch Intent.
 */
package com.solviria.app.page.note

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import lh.BookCover
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.card.MaterialCardView
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setOnSafeClick as onClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.DialogUtils
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialog
import com.solviria.app.core.utils.DarkModeUtil
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.model.enums.NoteStatus
import com.solviria.app.data.model.enums.NoteType
import com.solviria.app.reader.utils.extensions.getChapterTitle
import com.solviria.app.reader.widget.note.NoteExportFileWriter
import com.solviria.app.reader.widget.note.NoteExportSuccessActivity
import com.readify.app.cn.R
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.vip.list.util.divider
import com.vip.list.util.linear
import image.CoverImage
import app.reader.databinding.BlurOverlayBinding
import app.reader.databinding.ConfirmDialogBaseBinding
import app.reader.databinding.DragDialogBinding
import app.reader.databinding.NoteListBinding
import eightbitlab.com.blurview.BlurView
import telsaria.TelsaRiaData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import logging.Logger
import notelist.ChapterHeaderItem
import notelist.NoteItem
import notelist.NoteListAdapter
import notelist.NoteListItem
import notelist.NoteTextFormatter
import notelist.UnderlineItem
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.cfi.CFIUtil
import java.util.Collections
import java.util.IdentityHashMap

/**
 * 笔记列表页。
 * 笔记与划线分 tab 展示，支持搜索和多选导出。
 */
class OutNoteListActivity : BaseVMActivity<NoteListBinding, NoteListViewModel>(R.layout.dialog_note_list) {

    companion object {
        /**
         * Builds the launch Intent; these extras keys must match the ones read back by
         * getBookTitle, isShowBookDeleted, observeViewModel and onClickExportItems. Only a
         * CoverUrl cover and CoverPlaceholder placeholder or error are carried. Any other cover
         * type is stored as an empty path or resource id 0, the same defaults used when they are
         * read back.
         */
        fun createIntent(
            context: Context,
            bookId: String,
            bookTitle: CharSequence,
            showBookDeleted: Boolean,
            cover: BookCover
        ): Intent {
            return Intent(context, OutNoteListActivity::class.java).apply {
                putExtra("book_id", bookId)
                putExtra("book_title", bookTitle.toString())
                putExtra("show_book_deleted", showBookDeleted)
                putExtra("cover_path", (cover.cover as? CoverImage.CoverUrl)?.path.orEmpty())
                putExtra("cover_placeholder_res_id", (cover.placeholder as? CoverImage.CoverPlaceholder)?.resId ?: 0)
                putExtra("cover_error_res_id", (cover.error as? CoverImage.CoverPlaceholder)?.resId ?: 0)
            }
        }
    }

    /** 当前列表展示的笔记/划线 tab。 */
    private enum class NoteListTab {
        NOTE,
        UNDERLINE
    }

    /**
     * Filled once by getPublicationByBookId; it stays null if that lookup returned null.
     */
    private var publication: Publication? = null
    /**
     * A separate flag, so a null publication is cached too and the lookup is not repeated on later
     * emissions.
     */
    private var publicationLoaded = false
    /**
     * Full sorted list, including chapter headers, notes and underlines; only setItems replaces
     * it.
     */
    private val allItems = ArrayList<NoteListItem>()
    /**
     * The rows shown after tab and search filtering; select-all and its label look only at this
     * list.
     */
    private val visibleItems = ArrayList<NoteListItem>()
    /**
     * Identity-based set: two items that are equal by equals() still count as separate selections,
     * and items from an older emission never match the rebuilt rows in allItems.
     */
    private val selectedItems = Collections.newSetFromMap(IdentityHashMap<NoteListItem, Boolean>())
    private var selectionMode = false
    /**
     * Target state of the bottom card, set before its animation starts so that late animation
     * callbacks can check whether they still apply.
     */
    private var bottomActionVisible = false
    /**
     * Floor for the list's bottom padding: dp_25 or the navigation bar inset, whichever is larger.
     */
    private var bottomInset = 0
    private var currentTab = NoteListTab.NOTE
    private var searchKeyword = ""
    /**
     * The running card animator, kept so that a new show or hide can cancel it.
     */
    private var bottomAnimator: ObjectAnimator? = null
    private var moreMenuBalloon: Balloon? = null
    private var generatingVipDialog: VipDialog? = null
    private var generatingDialogBinding: BlurOverlayBinding? = null
    private var exportProgressAnimator: ObjectAnimator? = null
    /**
     * Uptime in milliseconds when the generating dialog was bound; runAfterProgress measures its
     * 900 ms minimum from here.
     */
    private var generatingStartTime: Long = 0L

    /**
     * The predicate reads selectedItems live, so rows must be redrawn after the set changes, which
     * refreshSelectionUi does. Deleting a single row goes through the same confirmation dialog as
     * a batch delete.
     */
    private val adapter by lazy {
        NoteListAdapter().apply {
            setIsSelectedPredicate { selectedItems.contains(it) }
            setOnItemClick { toggleItemSelection(it) }
            setOnItemDelete { confirmDelete(listOf(it)) }
        }
    }

    override fun getBindingVariableId(): Int = -1

    override fun isImmersive(): Boolean = true

    /** 订阅笔记数据并构建列表，只保留正常状态的笔记。 */
    override fun observeViewModel() {
        // Without a book id there is nothing to load, so the page closes before any collector
        // starts.
        val bookId = intent.getStringExtra("book_id").orEmpty()
        if (bookId.isEmpty()) {
            finish()
            return
        }
        lifecycleScope.launch {
            // Collection runs only while the page is resumed and restarts on each resume.
            // collectLatest cancels a build still in progress when a newer list arrives, and
            // distinctUntilChanged skips a list equal to the previous one.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.observeNotes(bookId).distinctUntilChanged().collectLatest { notes ->
                    val uiItemList = withContext(Dispatchers.Default) {
                        // Runs on Dispatchers.Default; the publication is fetched on the first
                        // emission and reused afterwards.
                        val currentPublication = getPublicationByBookId(bookId)
                        // The delete callback goes straight to viewModel.deleteNote. The item
                        // callback reports the click to the view model and closes this page unless
                        // the show-book-deleted flag from the Intent is set.
                        buildItems(
                            highlightList = notes
                                .filter { it.status == NoteStatus.NORMAL }
                                .map { note ->
                                    val parsedCfi = CFIUtil.parse(note.completeCfi)
                                    // 章节名为空时按 CFI 补齐章节名。
                                    val displayNote = if (note.chapter.isNullOrEmpty()) {
                                        // If the CFI does not parse, there is no publication, or
                                        // the location is not found, chapter stays null. The note
                                        // then falls into the empty-chapter group, which gets no
                                        // header.
                                        val chapter = parsedCfi?.let { parsedCfi ->
                                            currentPublication?.let { publication ->
                                                CFIUtil.locate(publication, parsedCfi)?.getChapterTitle(publication)
                                            }
                                        }
                                        Logger.d(logTag, "fill chapter=$chapter")
                                        note.copy(chapter = chapter)
                                    } else {
                                        note
                                    }
                                    // The parsed CFI travels with the note, so sortByCfi does not
                                    // parse it again.
                                    displayNote to parsedCfi
                                },
                            bookTitle = getBookTitle()?.toString().orEmpty(),
                            onClickDeleteAction = {
                                viewModel.deleteNote(it)
                            },
                            onClickItemAction = {
                                Logger.d(logTag, "onClickItemAction")
                                viewModel.onNoteClick(isShowBookDeleted(), it)
                                if (!isShowBookDeleted()) finish()
                            }
                        )
                    }
                    // lifecycleScope runs on the main thread, so setItems updates views once the
                    // background build has returned.
                    setItems(uiItemList)
                }
            }
        }
        viewModel.loadNotes(bookId)
        viewModel.loadUnderlines(bookId)
        AnalyticsUtil.trackPageShow("rdify_ainvest_reader_notedetails_pageShow")
    }

    /**
     * 按 CFI 排序后，把笔记对象转换成页面可展示的列表项。
     *
     * @param highlightList 关联了 CFI 结果的笔记列表
     * @param bookTitle 书籍标题
     * @param onClickDeleteAction 点击删除时的回调
     * @param onClickItemAction 点击列表项时的回调
     * @return 按章节分组和 CFI 顺序排列后的 item 列表
     */
    private fun buildItems(
        highlightList: List<Pair<Note, CFIUtil.ParsedCfi?>>,
        bookTitle: String,
        onClickDeleteAction: (Note) -> Unit,
        onClickItemAction: (Note) -> Unit
    ): List<NoteListItem> {
        // groupBy keeps chapters in the order their first note appears after sorting, and merges
        // notes with the same chapter name even when other chapters lie between them. Example:
        // sorted chapters A, B, A give group A with both A notes, then B. A group whose notes are
        // all UNKNOWN maps to an empty list and is dropped together with its header.
        return sortByCfi(highlightList)
            .groupBy { it.first.chapter.orEmpty() }
            .flatMap { (chapter, highlights) ->
                highlights
                    .mapNotNull { pair ->
                        when (pair.first.type) {
                            NoteType.UNDERLINE -> {
                                NoteItemFactory.createUnderlineItem(
                                    note = pair.first,
                                    bookTitle = bookTitle,
                                    onDeleteAction = { onClickDeleteAction(pair.first) },
                                    onClickItemAction = { onClickItemAction(pair.first) }
                                )
                            }

                            NoteType.NOTE -> {
                                NoteItemFactory.createNoteItem(
                                    note = pair.first,
                                    bookTitle = bookTitle,
                                    onDeleteAction = { onClickDeleteAction(pair.first) },
                                    onClickItemAction = { onClickItemAction(pair.first) }
                                )
                            }

                            // UNKNOWN notes produce no row.
                            NoteType.UNKNOWN -> {
                                null
                            }
                        }
                    }
                    .takeIf { it.isNotEmpty() }
                    ?.let { groupedItems ->
                        // 有章节名的分组在列表前插入章节标题项。
                        if (chapter.isNotBlank()) {
                            // A blank chapter name gets no header, so its rows are emitted without
                            // one.
                            listOf(ChapterHeaderItem(chapter)) + groupedItems
                        } else {
                            groupedItems
                        }
                    }
                    .orEmpty()
            }
    }

    /** 隐藏标题栏，初始化列表、底部间距和各按钮点击事件。 */
    override fun initView() {
        // The base title bar is hidden; this page draws its own title, back and more buttons.
        titleBar.visibility = android.view.View.GONE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q on, turns off the system contrast scrim behind the navigation bar so
            // the immersive page shows through it.
            window.isNavigationBarContrastEnforced = false
        }
        setupViews()
        setupRecyclerInsets()
        // setOnClickListener marks the view clickable even with a null listener, so taps on empty
        // parts of the root are consumed there.
        binding.root.setOnClickListener(null)
        // Falls back to the generic notes title when the Intent carries no book title.
        binding.titleTv.text = getBookTitle() ?: getString(R.string.str_notes)
        binding.backIv.onClick { finish() }
        binding.cancelTv.onClick { exitSelectionMode() }
        // Clearing the text fires onTextChanged, which resets searchKeyword and refreshes the
        // list.
        binding.searchClean.onClick {
            binding.searchEt.setText("")
            KeyboardUtils.hideSoftInput(binding.searchEt)
        }
        binding.topMoreIv.onClick { showMoreMenu() }
        // Switching tabs keeps the selection set; only the visible rows and the select-all state
        // change.
        binding.noteTabLayout.onClick {
            currentTab = NoteListTab.NOTE
            refreshList()
        }
        binding.underlineTabLayout.onClick {
            currentTab = NoteListTab.UNDERLINE
            refreshList()
        }
        binding.searchEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                return
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The keyword is trimmed, so spaces alone act as no search; the list is refiltered
                // on every keystroke.
                searchKeyword = s?.toString().orEmpty().trim()
                binding.searchClean.visibility = if (searchKeyword.isNotEmpty()) android.view.View.VISIBLE else android.view.View.GONE
                refreshList()
            }

            override fun afterTextChanged(s: android.text.Editable?) {
                return
            }
        })
        // Sets tab colors and counts before any data arrives; both counts read 0 until setItems
        // runs.
        updateTabCounts()
    }

    /** 配置列表适配器、布局和分隔线，并绑定底部批量操作区点击事件。 */
    private fun setupViews() {
        binding.noteRecyclerView.linear()
            .divider(
                color = binding.noteRecyclerView.context.resources.getColor(R.color.core_color_transparent),
                orientation = 1,
                includeEdge = true,
                size = resources.getDimensionPixelSize(R.dimen.dp_0)
            )
            .setAdapter(adapter)
        // These three buttons sit in the bottom action card, which is shown only in selection
        // mode.
        binding.selectAllLayout.onClick { toggleSelectAll() }
        binding.exportLayout.onClick { onExportClick() }
        binding.deleteLayout.onClick { onDeleteClick() }
    }

    /** 读取 Intent 中的书名和删除书开关。 */

    private fun getBookTitle(): CharSequence? {
        // Null when the Intent has no title; each caller supplies its own fallback.
        return intent.getStringExtra("book_title")
    }

    private fun isShowBookDeleted(): Boolean {
        // Defaults to false; it decides whether an item click also closes this page.
        return intent.getBooleanExtra("show_book_deleted", false)
    }

    /** 按 CFI 解析结果排序；解析失败的项排在前面。 */
    private fun sortByCfi(highlightList: List<Pair<Note, CFIUtil.ParsedCfi?>>): List<Pair<Note, CFIUtil.ParsedCfi?>> {
        // Sorts by spine path, then by range start; compareBy puts a null key before any value.
        // sortedWith is stable, so ties keep their incoming order.
        return highlightList.sortedWith(
            compareBy(
                { it.second?.spinePath },
                { it.second?.range?.start })
        )
    }

    /** 首次列表构建时加载 Publication，后续复用缓存。 */
    private suspend fun getPublicationByBookId(bookId: String): Publication? {
        if (publicationLoaded) return publication
        publication = viewModel.getPublicationByBookId(bookId)
        publicationLoaded = true
        return publication
    }

    /** 按当前 tab 和搜索词刷新列表，并同步计数和选择态。 */
    private fun refreshList() {
        // Rebuilt from allItems each time, so headers appear only for groups that still have a
        // matching row.
        val filteredItems = filterItems()
        visibleItems.clear()
        visibleItems.addAll(filteredItems)
        if (filteredItems.isEmpty()) {
            binding.emptyView.visibility = android.view.View.VISIBLE
            binding.noteRecyclerView.visibility = android.view.View.GONE
            // In the empty state an empty list is still submitted, so no old rows stay in the
            // adapter.
            adapter.submitList(ArrayList())
        } else {
            binding.emptyView.visibility = android.view.View.GONE
            binding.noteRecyclerView.visibility = android.view.View.VISIBLE
            // A fresh mutable copy is submitted each time rather than the filteredItems instance.
            adapter.submitList(filteredItems.toMutableList())
        }
        updateTabCounts()
        // Runs after visibleItems is updated, so the select-all label reflects the new rows.
        refreshSelectionUi()
    }

    /** 把完整列表过滤为当前 tab 和搜索词可见的数据。 */
    private fun filterItems(): List<NoteListItem> {
        val result = ArrayList<NoteListItem>()
        // A header is held back and added only right before the first matching row of its group,
        // then cleared so it is not added twice. Example: header A, note1 with no match, then
        // note2 with a match gives A, note2. A group with no match on the current tab leaves no
        // header.
        var latestHeader: ChapterHeaderItem? = null
        allItems.forEach { item ->
            when (item) {
                is ChapterHeaderItem -> {
                    latestHeader = item
                }

                is NoteItem -> {
                    // Notes count only on the NOTE tab and underlines only on the UNDERLINE tab.
                    if (currentTab == NoteListTab.NOTE && matchesNote(item, searchKeyword)) {
                        latestHeader?.let(result::add)
                        latestHeader = null
                        result.add(item)
                    }
                }

                is UnderlineItem -> {
                    if (currentTab == NoteListTab.UNDERLINE && matchesUnderline(item, searchKeyword)) {
                        latestHeader?.let(result::add)
                        latestHeader = null
                        result.add(item)
                    }
                }

                else -> Unit
            }
        }
        return result
    }

    /** 替换完整列表并刷新页面。 */
    private fun setItems(items: List<NoteListItem>) {
        // The selection is not cleared here; earlier selected items no longer match any new row by
        // identity.
        allItems.clear()
        allItems.addAll(items)
        refreshList()
    }

    /** 当前可见条目已全部选中时取消全选，否则全选。 */
    private fun toggleSelectAll() {
        // Headers are not selectable. Example: with 3 visible rows and 2 selected, all 3 become
        // selected; with all 3 selected, those 3 are removed while selections outside the current
        // view stay. With no visible rows, nothing is added.
        val selectableItems = filterNotesAndUnderlines(visibleItems)
        if (selectableItems.isNotEmpty() && selectableItems.all { it in selectedItems }) {
            selectedItems.removeAll(selectableItems.toSet())
        } else {
            selectedItems.addAll(selectableItems)
        }
        refreshSelectionUi()
    }

    /** 切换单条笔记/划线的选中状态。 */
    private fun toggleItemSelection(item: NoteListItem) {
        if (selectedItems.contains(item)) {
            selectedItems.remove(item)
        } else {
            selectedItems.add(item)
        }
        refreshSelectionUi()
    }

    /** 导出选中的条目。 */
    private fun onExportClick() {
        // The export keeps the order of allItems rather than the order of tapping, and includes
        // only selected items still present in allItems.
        showExportDialog(allItems.filter { it in selectedItems })
    }

    /** 删除选中的条目。 */
    private fun onDeleteClick() {
        // Passes the whole selection set, in the set's own iteration order.
        confirmDelete(selectedItems.toList())
    }

    /** 展示删除确认底部弹窗。 */
    private fun confirmDelete(items: List<NoteListItem>) {
        // An empty list shows no dialog.
        if (items.isEmpty()) return
        DialogUtils.show(
            owner = this,
            tag = "note_delete_confirm",
            configure = {
                setLayoutRes(R.layout.dialog_note_delete_confirm)
                onBind<ConfirmDialogBaseBinding> { dialogBinding ->
                    dialogBinding.btnCancel.onClick { dismiss() }
                    dialogBinding.btnDelete.onClick {
                        // Deletion runs before dismiss; the rows leave the list only when setItems
                        // is called with new data.
                        deleteItems(items)
                        dismiss()
                    }
                }
                onViewReady {
                    dialog?.window?.apply {
                        // Anchored to the bottom with a sheet-style animation, the same as the
                        // export dialog.
                        setGravity(Gravity.BOTTOM)
                        setWindowAnimations(R.style.BottomSheetDialogAnimation)
                    }
                }
                setPageBackgroundColor(ContextCompat.getColor(this@OutNoteListActivity, R.color.reader_note_list_page_bg))
            }
        )
    }

    /** 展示复制/导出底部弹窗，选择后执行对应操作。 */
    private fun showExportDialog(items: List<NoteListItem>) {
        // An empty list shows no dialog.
        if (items.isEmpty()) return
        DialogUtils.show(
            owner = this,
            tag = "note_export",
            configure = {
                setLayoutRes(R.layout.dialog_note_export)
                setTelsaRia(TelsaRiaData(enabled = true, gestureRootViewResId = com.solviria.app.R.id.gestureRootView))
                onBind<DragDialogBinding> { binding ->
                    binding.contentLayout.onClick {
                        // Copies one text built from all the given items, then closes the dialog.
                        copyItems(items)
                        AnalyticsUtil.trackEvent("rdify_ainvest_reader_notedetails_copyBtn")
                        dismiss()
                    }
                    binding.footerLayout.onClick {
                        // The choice dialog closes first, then the generating dialog opens and the
                        // write starts. runAfterProgress later relies on the
                        // generatingDialogBinding set when that dialog binds.
                        dismiss()
                        showGeneratingDialog(items.size)
                        onClickExportItems(items)
                        AnalyticsUtil.trackEvent("rdify_ainvest_reader_notedetails_export")
                    }
                }
                onViewReady {
                    dialog?.window?.apply {
                        setGravity(Gravity.BOTTOM)
                        setWindowAnimations(R.style.BottomSheetDialogAnimation)
                    }
                }
                setPageBackgroundColor(ContextCompat.getColor(this@OutNoteListActivity, R.color.reader_note_list_page_bg))
            }
        )
    }

    /** 展示导出生成中的进度弹窗。 */
    private fun showGeneratingDialog(itemCount: Int) {
        generatingVipDialog = DialogUtils.show(
            owner = this,
            tag = "note_export_generating",
            configure = {
                setLayoutRes(R.layout.dialog_note_export_generating)
                onBind<BlurOverlayBinding> { generatingDialogBinding ->
                    this@OutNoteListActivity.generatingDialogBinding = generatingDialogBinding
                    // The 900 ms minimum display is timed from this bind, not from the tap.
                    generatingStartTime = SystemClock.uptimeMillis()
                    applyBlur(generatingDialogBinding.blurView)
                    generatingDialogBinding.tvMessage.text = getString(R.string.str_note_processing, itemCount)
                    // Progress starts at 8 and eases to 88 while the file is written;
                    // runExportAnimation takes it to 100.
                    generatingDialogBinding.progressBar.progress = 8
                    startProgressAnimation(generatingDialogBinding)
                    // Tapping the content dismisses the dialog; the dismiss listener then stops
                    // the progress animation and drops both references.
                    generatingDialogBinding.frameContainer.onClick { dismiss() }
                }
                onViewReady {
                    // Back presses and outside taps cannot close it.
                    updateCancelable(false)
                    setCanceledOnTouchOutside(false)
                    dialog?.window?.apply {
                        setGravity(Gravity.CENTER)
                        // Dimming is removed, so only the blur view covers the page behind.
                        clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                        setDimAmount(0f)
                    }
                }
                setOnWindowReady {
                    // Size and dim are applied again once the window is ready: the width is fixed
                    // to dp_220 and the height wraps content.
                    dialog?.window?.apply {
                        setLayout(
                            resources.getDimensionPixelSize(R.dimen.dp_220),
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                        setDimAmount(0f)
                    }
                }
            }
        ).apply {
            // Every dismissal clears the references, so later runAfterProgress or dismissDialogs
            // calls find nothing to close.
            setOnDismissListener {
                cancelExportProgressAnimation()
                generatingVipDialog = null
                generatingDialogBinding = null
            }
        }
    }

    /** 构建复制文本并写入剪贴板。 */
    private fun copyItems(items: List<NoteListItem>) {
        ClipboardUtils.copyText(NoteTextFormatter.toCopyText(items))
        ToastUtils.showShort(R.string.str_copied_suc)
    }

    /** 退出多选态并逐条执行删除回调。 */
    private fun deleteItems(items: List<NoteListItem>) {
        // Selection mode ends first, so the bottom card hides and the title returns to the book
        // name. Each row's deleteAction then calls the delete callback set in buildItems; headers
        // are skipped.
        exitSelectionMode()
        items.forEach { item ->
            when (item) {
                is NoteItem -> item.deleteAction()
                is UnderlineItem -> item.deleteAction()
                else -> Unit
            }
        }
    }

    /** 在 IO 线程写入导出文件，成功后进入成功页，失败时关闭弹窗并提示。 */
    private fun onClickExportItems(items: List<NoteListItem>) {
        // A blank book title falls back to the generic notes string before the file name is built.
        val bookTitle = getBookTitle()?.toString().orEmpty().ifBlank { getString(R.string.str_notes) }
        val fileName = NoteExportFileWriter.buildExportFileName(bookTitle, getString(R.string.str_notes))
        // The application context is captured for the IO write instead of this Activity.
        val context = applicationContext
        lifecycleScope.launch {
            // runCatching wraps the whole IO write, so any exception thrown by it leads to
            // onFailure.
            runCatching {
                withContext(Dispatchers.IO) {
                    NoteExportFileWriter.writeExportFile(
                        context = context,
                        fileName = fileName,
                        items = items
                    )
                }
            }.onSuccess { file ->
                runAfterProgress {
                    NoteExportSuccessActivity.start(
                        context = this@OutNoteListActivity,
                        state = NoteExportSuccessActivity.State(
                            filePath = file.absolutePath,
                            fileName = file.name,
                            fileSizeBytes = file.length(),
                            coverPath = intent.getStringExtra("cover_path").orEmpty(),
                            coverPlaceholderResId = intent.getIntExtra("cover_placeholder_res_id", 0),
                            coverErrorResId = intent.getIntExtra("cover_error_res_id", 0)
                        ),
                        isNight = DarkModeUtil.isDarkModeEnabled(this@OutNoteListActivity)
                    )
                }
            }.onFailure {
                // Closes the generating dialog at once, with no minimum display time.
                dismissDialogs()
                ToastUtils.showShort(R.string.str_note_list_export_txt_failed)
            }
        }
    }

    /** 只保留笔记和划线条目。 */
    private fun filterNotesAndUnderlines(items: List<NoteListItem>): List<NoteListItem> {
        return items.filter { it is NoteItem || it is UnderlineItem }
    }

    /** 更多菜单中的“选择”入口，进入多选态。 */
    private fun onSelectMenuClick() {
        enterSelectionMode()
    }

    /** 进入多选态并清空选中项。 */
    private fun enterSelectionMode() {
        // A new selection always starts empty.
        selectionMode = true
        selectedItems.clear()
        refreshSelectionUi()
    }

    /** 退出多选态并清空选中项。 */
    private fun exitSelectionMode() {
        selectionMode = false
        selectedItems.clear()
        refreshSelectionUi()
    }

    /** 判断笔记是否匹配搜索词。 */
    private fun matchesNote(item: NoteItem, keyword: String): Boolean {
        // A blank keyword matches everything; otherwise the keyword is matched case-insensitively
        // in the quoted text or in the comment.
        return keyword.isBlank() || item.text.contains(keyword, ignoreCase = true) || item.comment.contains(keyword, ignoreCase = true)
    }

    /** 判断划线是否匹配搜索词。 */
    private fun matchesUnderline(item: UnderlineItem, keyword: String): Boolean {
        // Underlines match on their text only.
        return keyword.isBlank() || item.text.contains(keyword, ignoreCase = true)
    }

    /** 展示顶部更多菜单。 */
    private fun showMoreMenu() {
        // Only one menu is shown at a time: any previous one is dismissed first. It drops below
        // the icon, shifted up by the icon's bottom padding.
        moreMenuBalloon?.dismiss()
        moreMenuBalloon = Balloon.Builder(this)
            .setLayout(R.layout.popup_note_list_top_more_menu)
            .setIsVisibleArrow(false)
            .setElevation(4)
            .setWidth(Int.MIN_VALUE)
            .setHeight(Int.MIN_VALUE)
            .setMarginRightResource(R.dimen.dp_10)
            .setCornerRadiusResource(R.dimen.note_list_top_more_menu_radius)
            .setBackgroundColorResource(R.color.reader_color_dialog_bg_2)
            .setBalloonAnimation(BalloonAnimation.NONE)
            .setDismissWhenTouchOutside(true)
            .setDismissWhenShowAgain(true)
            .setLifecycleOwner(this)
            .build()
            .also { balloon ->
                balloon.showAsDropDown(
                    binding.topMoreIv,
                    0,
                    -binding.topMoreIv.paddingBottom
                )
                // The menu is shown before its click handlers are bound; requireViewById throws if
                // the layout lacks the id.
                balloon.getContentView().requireViewById<android.view.View>(R.id.menuSelectLayout).onClick {
                    balloon.dismiss()
                    onSelectMenuClick()
                }
                // Export all ignores tab, search and selection.
                balloon.getContentView().requireViewById<android.view.View>(R.id.menuExportAllLayout).onClick {
                    balloon.dismiss()
                    exportAllItems()
                }
            }
    }

    /**
     * 切换笔记/划线 tab 时同步两个 tab 的计数、颜色和指示器。
     */
    private fun updateTabCounts() {
        // Counts come from allItems, so they ignore the search keyword.
        val noteCount = allItems.count { it is NoteItem }
        val underlineCount = allItems.count { it is UnderlineItem }
        val colorPrimary = ContextCompat.getColor(this@OutNoteListActivity, R.color.reader_note_list_text_primary)
        val colorTertiary = ContextCompat.getColor(this@OutNoteListActivity, R.color.reader_note_list_text_tertiary)
        binding.noteCountText.text = noteCount.toString()
        binding.underlineCountText.text = underlineCount.toString()
        // The selected tab gets the primary color and its indicator; INVISIBLE keeps the other
        // indicator's space.
        val noteSelected = currentTab == NoteListTab.NOTE
        binding.noteTabText.setTextColor(if (noteSelected) colorPrimary else colorTertiary)
        binding.noteCountText.setTextColor(if (noteSelected) colorPrimary else colorTertiary)
        binding.underlineTabText.setTextColor(if (noteSelected) colorTertiary else colorPrimary)
        binding.underlineCountText.setTextColor(if (noteSelected) colorTertiary else colorPrimary)
        binding.noteTabIndicator.visibility = if (noteSelected) android.view.View.VISIBLE else android.view.View.INVISIBLE
        binding.underlineTabIndicator.visibility = if (noteSelected) android.view.View.INVISIBLE else android.view.View.VISIBLE
    }

    /**
     * 根据选择态、选中数量和当前全选状态刷新标题与底部按钮。
     */
    private fun refreshSelectionUi() {
        // A full redraw is needed because the selected predicate reads selectedItems, which
        // changes without a new list being submitted.
        adapter.setSelectionMode(selectionMode)
        adapter.notifyDataSetChanged()
        val titleText = if (selectionMode) {
            // The count includes selected rows on the other tab or hidden by search.
            getString(R.string.str_notedetail_selectnotes, selectedItems.size)
        } else {
            getBookTitle() ?: getString(R.string.str_notes)
        }
        binding.titleTv.text = titleText
        // INVISIBLE keeps the more button's space, so the title does not shift.
        binding.topMoreIv.visibility = if (selectionMode) android.view.View.INVISIBLE else android.view.View.VISIBLE
        binding.cancelTv.visibility = if (selectionMode) android.view.View.VISIBLE else android.view.View.GONE
        setBottomActionVisible(selectionMode)
        updateRecyclerBottomPadding()
        val selectableItems = filterNotesAndUnderlines(visibleItems)
        // Example: two visible rows, both selected, show the cancel-all text and icon. No visible
        // rows never count as all selected.
        val isAllSelected = selectableItems.isNotEmpty() && selectableItems.all { it in selectedItems }
        binding.selectAllText.setText(if (isAllSelected) R.string.str_notedetail_cselectall else R.string.str_notedetail_selectall)
        binding.selectAllIcon.setImageResource(
            if (isAllSelected) R.drawable.ic_note_list_selection_cancel_all else R.drawable.ic_note_list_selection_select_all
        )
    }

    /**
     * 以位移动画展示或隐藏底部操作区。
     */
    private fun setBottomActionVisible(visible: Boolean) {
        // Repeated calls with the same state do nothing, so refreshSelectionUi can call this on
        // every change.
        if (bottomActionVisible == visible) return
        // The flag is set before the old animator is cancelled, because cancel() still fires
        // onAnimationEnd. That callback then sees the new state and skips the stale hide step.
        bottomActionVisible = visible
        val cardView = binding.bottomActionCardView
        bottomAnimator?.cancel()
        if (visible) {
            // INVISIBLE lets the card be laid out without showing; posting waits for that layout
            // so getBottomCardTranslation can use the card's real position.
            cardView.visibility = android.view.View.INVISIBLE
            cardView.post {
                showBottomActionCard(cardView)
            }
        } else {
            animateBottomCard(getBottomCardTranslation()) {
                hideBottomActionCard(cardView)
            }
        }
    }

    /**
     * 布局完成后把卡片从底部移入；期间已切回隐藏则不处理。
     */
    private fun showBottomActionCard(cardView: MaterialCardView) {
        // Skips the show if a hide happened between the post and this run.
        if (!bottomActionVisible) return
        cardView.translationY = getBottomCardTranslation()
        cardView.visibility = android.view.View.VISIBLE
        animateBottomCard(0f)
    }

    /**
     * 隐藏完成后，卡片回归 GONE 并复位位移。
     */
    private fun hideBottomActionCard(cardView: MaterialCardView) {
        // Translation is reset, so the next show starts from a known position.
        cardView.visibility = android.view.View.GONE
        cardView.translationY = 0f
    }

    /** 把底部卡片移动到目标位置；处于隐藏态时在动画结束后执行回调。 */
    private fun animateBottomCard(targetTranslationY: Float, onEnd: (() -> Unit)? = null) {
        val cardView = binding.bottomActionCardView
        val animator = ObjectAnimator.ofFloat(
            cardView,
            View.TRANSLATION_Y,
            targetTranslationY
        ).apply {
            // Moves over 220 ms with ease-in-out.
            duration = 220
            interpolator = AccelerateDecelerateInterpolator()
        }.apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Clears the field only if no newer animator has replaced it.
                    if (animation == bottomAnimator) {
                        bottomAnimator = null
                    }
                    // The callback runs only if the card is still meant to be hidden, so a show
                    // started meanwhile is not undone.
                    if (!bottomActionVisible) {
                        onEnd?.invoke()
                    }
                }
            })
        }
        bottomAnimator = animator
        animator.start()
    }

    /**
     * 计算把卡片移出底部所需的位移。
     */
    private fun getBottomCardTranslation(): Float {
        val cardView = binding.bottomActionCardView
        val parentHeight = (cardView.parent as? View)?.height ?: binding.root.height
        // Example: parent height 2000 and card top 1800 give 200, which moves the card just past
        // the bottom edge.
        val distanceToBottom = parentHeight - cardView.top
        if (distanceToBottom > 0) {
            return distanceToBottom.toFloat()
        }
        // Before layout, both values are 0, so the fallback moves the card by its own height plus
        // its bottom margin.
        val bottomMargin = (cardView.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        return (cardView.height + bottomMargin).toFloat()
    }

    /**
     * Bottom padding is the larger of the selection padding and bottomInset, so the last rows can
     * scroll clear of the bottom card or the navigation bar. Example: with selection off, the dp_0
     * value loses to bottomInset.
     */
    private fun updateRecyclerBottomPadding() {
        val recyclerView = binding.noteRecyclerView
        val selectionBottomPadding = if (selectionMode) {
            resources.getDimensionPixelSize(R.dimen.note_list_selection_recycler_bottom_padding)
        } else {
            resources.getDimensionPixelSize(R.dimen.dp_0)
        }
        recyclerView.setPadding(
            recyclerView.paddingLeft,
            recyclerView.paddingTop,
            recyclerView.paddingRight,
            maxOf(selectionBottomPadding, bottomInset)
        )
    }

    /**
     * Applies the dp_25 floor at once, then raises it to the navigation bar height when insets
     * arrive; the insets are returned unconsumed.
     */
    private fun setupRecyclerInsets() {
        val defaultBottomInset = resources.getDimensionPixelSize(R.dimen.dp_25)
        bottomInset = defaultBottomInset
        updateRecyclerBottomPadding()
        ViewCompat.setOnApplyWindowInsetsListener(binding.noteRecyclerView) { _, insets ->
            val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            bottomInset = maxOf(defaultBottomInset, bottom)
            updateRecyclerBottomPadding()
            insets
        }
        // Insets are dispatched only to views attached to a window, so the request waits for
        // attachment when needed. The attach listener removes itself after the first attach.
        if (binding.noteRecyclerView.isAttachedToWindow) {
            ViewCompat.requestApplyInsets(binding.noteRecyclerView)
        } else {
            binding.noteRecyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    v.removeOnAttachStateChangeListener(this)
                    ViewCompat.requestApplyInsets(v)
                }

                override fun onViewDetachedFromWindow(v: View) = Unit
            })
        }
    }

    /**
     * Dismisses the menu and export dialogs and stops the progress animator before the Activity is
     * torn down.
     */
    override fun onDestroy() {
        moreMenuBalloon?.dismiss()
        dismissDialogs()
        super.onDestroy()
    }

    /**
     * Blurs the decor view behind the dialog with radius 5, clearing each frame with the root
     * background. Clipping to the background outline keeps the blur inside the view's background
     * shape.
     */
    private fun applyBlur(blurView: BlurView) {
        val rootView = window.decorView as ViewGroup
        blurView.setupWith(rootView)
            .setBlurRadius(5f)
            .setFrameClearDrawable(rootView.background)
        blurView.clipToOutline = true
        blurView.outlineProvider = ViewOutlineProvider.BACKGROUND
    }

    /**
     * Uses every note and underline row, whatever the tab, search or selection; headers are
     * dropped.
     */
    private fun exportAllItems() {
        showExportDialog(filterNotesAndUnderlines(allItems))
    }

    /** 生成弹窗至少展示 900ms 后，再补满进度并执行回调；无弹窗时直接执行。 */
    private fun runAfterProgress(onDone: () -> Unit) {
        // With no bound generating dialog, onDone runs at once, with no animation.
        val dialogBinding = generatingDialogBinding ?: run {
            onDone()
            return
        }
        val elapsed = SystemClock.uptimeMillis() - generatingStartTime
        // Example: 300 ms elapsed waits 600 ms more; 1200 ms elapsed waits 0 ms.
        val remainingDelay = (900L - elapsed).coerceAtLeast(0L)
        dialogBinding.root.postDelayed({
            runExportAnimation(dialogBinding, onDone)
        }, remainingDelay)
    }

    /** 生成过程中进度从 8 缓动到 88。 */
    private fun startProgressAnimation(dialogBinding: BlurOverlayBinding) {
        // Any previous progress animator is cancelled first, so two never drive the bar at once.
        cancelExportProgressAnimation()
        exportProgressAnimator = ObjectAnimator.ofInt(
            dialogBinding.progressBar,
            "progress",
            8,
            88
        ).apply {
            // The 900 ms duration matches the minimum display time in runAfterProgress.
            duration = 900
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    /** 进度补满后停留 120ms，关闭生成弹窗再执行回调。 */
    private fun runExportAnimation(dialogBinding: BlurOverlayBinding, onDone: () -> Unit) {
        cancelExportProgressAnimation()
        // Starts from the bar's current value, so an unfinished 8-to-88 run still moves smoothly
        // to 100.
        exportProgressAnimator = ObjectAnimator.ofInt(
            dialogBinding.progressBar,
            "progress",
            dialogBinding.progressBar.progress,
            100
        ).apply {
            duration = 220
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Clears the field only if it still refers to this animator.
                    if (animation == exportProgressAnimator) {
                        exportProgressAnimator = null
                    }
                    // After a 120 ms pause, the dialog closes with state loss allowed and then
                    // onDone runs, so the success page opens after the dialog is gone.
                    dialogBinding.root.postDelayed({
                        generatingVipDialog?.dismissAllowingStateLoss()
                        generatingVipDialog = null
                        generatingDialogBinding = null
                        onDone()
                    }, 120L)
                }
            })
            start()
        }
    }

    private fun cancelExportProgressAnimation() {
        exportProgressAnimator?.cancel()
        exportProgressAnimator = null
    }

    /**
     * Stops the progress animation and closes the generating dialog without waiting; used on
     * export failure and in onDestroy.
     */
    private fun dismissDialogs() {
        cancelExportProgressAnimation()
        generatingVipDialog?.dismissAllowingStateLoss()
        generatingVipDialog = null
        generatingDialogBinding = null
    }
}
