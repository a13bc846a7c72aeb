/*
 * Shows a book's notes and underlines in a searchable, two-tab list with multi-select, delete,
 * copy and text-file export. The view model's bookmarks2 stream fills allItems. Every emission,
 * tab switch or keystroke runs refreshList, which filters allItems into visibleItems, hands a copy
 * to the adapter and redraws tab counts and selection state. Selection lives in an identity set
 * that the adapter reads through its selected-checker, and a bottom action card slides in and out
 * with select mode. Export writes a file on the IO dispatcher behind a blurred progress dialog
 * that stays up for a minimum time, then opens the success page. A request on bottomSheetEvent
 * ends the page with its locator as JSON in the result, which jumpLocator reads back.
 */
package com.solviria.app.reader.widget.note

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.text.Editable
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
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import notelist.ChapterHeaderItem
import notelist.NoteItem
import notelist.NoteListAdapter
import notelist.NoteListItem
import notelist.NoteTextFormatter
import notelist.UnderlineItem
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.applyNightMode
import com.solviria.app.core.extensions.setOnSafeClick as setOnThrottledClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialog
import com.solviria.app.core.uicommon.dialog.vipdialog.source.showVipDialog
import com.solviria.app.reader.R
import com.solviria.app.reader.base.ReaderBaseVMActivity
import com.solviria.app.reader.page.ReaderViewModel
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.vip.list.util.divider
import com.vip.list.util.linear
import eightbitlab.com.blurview.BlurView
import telsaria.TelsaRiaData
import app.reader.databinding.BlurOverlayBinding
import app.reader.databinding.ConfirmDialogBaseBinding
import app.reader.databinding.DragDialogBinding
import app.reader.databinding.NoteListBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import image.CoverImage
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Reads its night-mode flag from the launching intent, so start it through createIntent; callers
 * read any jump target from the result with jumpLocator.
 */
class NoteListActivity : ReaderBaseVMActivity<NoteListBinding, ReaderViewModel>(R.layout.dialog_note_list) {

    /**
     * Chooses whether buildVisibleList keeps NoteItem or UnderlineItem entries; chapter headers
     * serve both tabs.
     */
    private enum class NoteListTab {
        NOTE,
        UNDERLINE
    }

    override val bindingVariableId: Int
        get() = -1

    /**
     * True while multi-select is on; updateSelectionUi uses it to set the adapter's mode, the
     * title, the top buttons, the bottom card and the list's bottom padding.
     */
    private var selectMode = false
    /**
     * The state the bottom card was last asked to reach, set before its animation runs, so late
     * callbacks can tell whether they are stale.
     */
    private var bottomActionVisible = false
    /**
     * Holds the running slide animation of the bottom card so a new slide can cancel it first.
     */
    private var bottomCardAnimator: ObjectAnimator? = null
    private var moreMenuBalloon: Balloon? = null
    /**
     * Held while the export progress dialog exists. progressBinding is set once the dialog's views
     * are bound and cleared on dismiss, so a null binding means there is nothing left to animate.
     */
    private var progressDialog: VipDialog? = null
    private var progressBinding: BlurOverlayBinding? = null
    private var progressAnimator: ObjectAnimator? = null
    /**
     * Uptime in ms when the progress views were bound; the minimum display time is measured from
     * it.
     */
    private var progressStartTime = 0L

    /**
     * Created lazily so its callbacks can reach selectedItems and the methods below; the adapter
     * asks this activity whether each row is selected rather than tracking selection here itself.
     */
    private val adapter by lazy {
        NoteListAdapter().apply {
            setSelectedChecker { item -> selectedItems.contains(item) }
            setOnItemClick { item -> toggleSelection(item) }
            setOnItemDelete { item ->
                showDeleteConfirm(listOf(item))
            }
        }
    }
    /**
     * Full list from the view model in emitted order, chapter headers mixed with notes and
     * underlines; only the bookmarks2 observer replaces it.
     */
    private val allItems = mutableListOf<NoteListItem>()
    /**
     * What the adapter shows now, after tab and search filtering; select-all and its label work on
     * this list only.
     */
    private val visibleItems = mutableListOf<NoteListItem>()
    /**
     * Membership is by reference, not equals, so items from a new emission count as unselected
     * even when they equal the old ones.
     */
    private val selectedItems = Collections.newSetFromMap(IdentityHashMap<NoteListItem, Boolean>())
    private var currentTab = NoteListTab.NOTE
    private var searchKeyword: String = ""

    /**
     * Sets the title from the book title, falling back to the generic notes string, then wires the
     * data and navigation streams and starts loading notes.
     */
    override fun observeViewModel() {
        binding.titleTv.text = viewModel.bookTitle.takeIf { it.isNotBlank() }
            ?: getString(com.solviria.app.resource.R.string.str_notes)
        // Each emission replaces the whole list and rebuilds the visible rows; the selection set
        // is not touched here.
        viewModel.bookmarks2.observe(this) {
            allItems.clear()
            allItems.addAll(it)
            refreshList()
        }
        viewModel.bottomSheetEvent.observe(this) {
            // Only a non-null request from take() ends the page; the locator is serialized to JSON
            // so jumpLocator can parse it back.
            val request = it.take()
            if (request != null) {
                setResult(
                    android.app.Activity.RESULT_OK,
                    Intent().putExtra(EXTRA_JUMP_LOCATOR_JSON, request.locator.toJSON().toString())
                )
                finish()
            }
        }
        // Launched in lifecycleScope, so the load is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            viewModel.initNote()
        }
        AnalyticsUtil.trackPageShow("rdify_ainvest_reader_notedetails_pageShow")
    }

    override fun isImmersive(): Boolean {
        return true
    }

    /**
     * Applies the night mode from the launching intent before creation continues; true is the only
     * value returned.
     */
    override fun canProceedOnCreate(): Boolean {
        applyNightMode(isNightMode())
        return true
    }

    override fun initView() {
        titleBar.visibility = View.GONE
        // From Android 10 the system can draw a contrast scrim behind a transparent navigation
        // bar; turning it off lets the list show through it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        setupRecyclerView()
        setupRecyclerInsets()
        binding.root.setOnClickListener(null)
        binding.backIv.setOnThrottledClick { finish() }
        binding.cancelTv.setOnThrottledClick { exitSelectionMode() }
        // Setting empty text fires the watcher below, which clears the keyword, hides this button
        // and refreshes the list.
        binding.searchClean.setOnThrottledClick {
            binding.searchEt.setText("")
            KeyboardUtils.hideSoftInput(binding.searchEt)
        }
        binding.topMoreIv.setOnThrottledClick { showMoreMenu() }
        binding.noteTabLayout.setOnThrottledClick {
            currentTab = NoteListTab.NOTE
            refreshList()
        }
        binding.underlineTabLayout.setOnThrottledClick {
            currentTab = NoteListTab.UNDERLINE
            refreshList()
        }
        // Every text change refilters at once, with no debounce; the keyword is trimmed, so spaces
        // alone count as no search.
        binding.searchEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchKeyword = s?.toString().orEmpty().trim()
                binding.searchClean.isVisible = searchKeyword.isNotEmpty()
                refreshList()
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })
        // Draws counts and tab colors before the first emission, when allItems is still empty and
        // both counts read 0.
        updateTabCounts()
    }

    /**
     * Closes the popup and the progress dialog before base teardown; dismissProgressDialog also
     * cancels the progress animator.
     */
    override fun onDestroy() {
        moreMenuBalloon?.dismiss()
        dismissProgressDialog()
        super.onDestroy()
    }

    /**
     * Rebuilds the rows for the current tab and keyword, switches between the empty view and the
     * list, and redraws counts and selection. The adapter gets a new list made by toMutableList,
     * so later clears of visibleItems do not touch it.
     */
    private fun refreshList() {
        val visible = buildVisibleList()
        visibleItems.clear()
        visibleItems.addAll(visible)
        if (visibleItems.isEmpty()) {
            binding.emptyView.visibility = View.VISIBLE
            binding.noteRecyclerView.visibility = View.GONE
            adapter.setItems(mutableListOf())
        } else {
            binding.emptyView.visibility = View.GONE
            binding.noteRecyclerView.visibility = View.VISIBLE
            adapter.setItems(visibleItems.toMutableList())
        }
        updateTabCounts()
        updateSelectionUi()
    }

    // A chapter header is only kept when at least one matching item follows it.
    private fun buildVisibleList(): List<NoteListItem> {
        val result = mutableListOf<NoteListItem>()
        var pendingHeader: ChapterHeaderItem? = null
        // Example on the note tab: header A, non-matching note n1, header B, matching note n2,
        // underline u1 gives [B, n2]. A is replaced before anything claims it, and u1 is skipped
        // without touching the pending header. A header is cleared once added, so it appears at
        // most once.
        allItems.forEach { item ->
            when (item) {
                is ChapterHeaderItem -> {
                    pendingHeader = item
                }
                is NoteItem -> {
                    if (currentTab == NoteListTab.NOTE && matchesNoteKeyword(item, searchKeyword)) {
                        pendingHeader?.let(result::add)
                        pendingHeader = null
                        result.add(item)
                    }
                }
                is UnderlineItem -> {
                    if (currentTab == NoteListTab.UNDERLINE && matchesUnderlineKeyword(item, searchKeyword)) {
                        pendingHeader?.let(result::add)
                        pendingHeader = null
                        result.add(item)
                    }
                }
            }
        }
        return result
    }

    /**
     * A blank keyword matches everything; otherwise the note's own text or its quoted passage must
     * contain it, ignoring case.
     */
    private fun matchesNoteKeyword(item: NoteItem, keyword: String): Boolean {
        return keyword.isBlank() ||
            item.content.contains(keyword, ignoreCase = true) ||
            item.quote.contains(keyword, ignoreCase = true)
    }

    /**
     * Same rule for underlines, which have a single text to search.
     */
    private fun matchesUnderlineKeyword(item: UnderlineItem, keyword: String): Boolean {
        return keyword.isBlank() || item.text.contains(keyword, ignoreCase = true)
    }

    /**
     * Drops chapter headers so selection and export see only notes and underlines.
     */
    private fun filterContentItems(items: List<NoteListItem>): List<NoteListItem> {
        return items.filter { it is NoteItem || it is UnderlineItem }
    }

    /**
     * Flips one item and redraws; it does not check selectMode itself.
     */
    private fun toggleSelection(item: NoteListItem) {
        if (selectedItems.contains(item)) {
            selectedItems.remove(item)
        } else {
            selectedItems.add(item)
        }
        updateSelectionUi()
    }

    /**
     * If every visible note or underline is already selected they are all deselected, otherwise
     * all are selected; items hidden by the tab or search keep their state. With nothing visible
     * the add branch runs and adds nothing.
     */
    private fun toggleSelectAll() {
        val contentItems = filterContentItems(visibleItems)
        if (contentItems.isNotEmpty() && contentItems.all { selectedItems.contains(it) }) {
            selectedItems.removeAll(contentItems.toSet())
        } else {
            selectedItems.addAll(contentItems)
        }
        updateSelectionUi()
    }

    /**
     * Entering and leaving select mode both start from an empty selection.
     */
    private fun enterSelectionMode() {
        selectMode = true
        selectedItems.clear()
        updateSelectionUi()
    }

    private fun exitSelectionMode() {
        selectMode = false
        selectedItems.clear()
        updateSelectionUi()
    }

    /**
     * Exports every note and underline across both tabs, ignoring the current tab and search.
     */
    private fun exportAllItems() = showExportDialog(filterContentItems(allItems))

    /**
     * Walks allItems rather than the set, so the export keeps list order; selected items hidden by
     * the current filter are still included.
     */
    private fun exportSelected() = showExportDialog(allItems.filter { selectedItems.contains(it) })

    /**
     * Nothing opens for an empty list, so the delete button does nothing while nothing is
     * selected. The list is captured when the dialog opens, so the items deleted are the ones
     * chosen at that moment.
     */
    private fun showDeleteConfirm(items: List<NoteListItem>) {
        if (items.isEmpty()) return
        showVipDialog(this, "note_delete_confirm") {
            setContentLayout(R.layout.dialog_note_delete_confirm)
            onBindView<ConfirmDialogBaseBinding> { dialogBinding ->
                dialogBinding.btnCancel.setOnThrottledClick { dismiss() }
                dialogBinding.btnDelete.setOnThrottledClick {
                    deleteItems(items)
                    dismiss()
                }
            }
            onWindowCreated {
                dialog?.window?.apply {
                    setGravity(Gravity.BOTTOM)
                    setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation)
                }
            }
            setBackgroundColor(ContextCompat.getColor(this@NoteListActivity, com.solviria.app.reader.R.color.reader_note_list_page_bg))
        }
    }

    /**
     * Leaves select mode first, then runs each item's own delete callback; headers match no branch
     * and are ignored. Nothing here edits allItems, so the rows change only when bookmarks2 emits
     * again.
     */
    private fun deleteItems(items: List<NoteListItem>) {
        exitSelectionMode()
        items.forEach { item ->
            when (item) {
                is NoteItem -> item.onDelete.invoke()
                is UnderlineItem -> item.onDelete.invoke()
            }
        }
    }

    /**
     * Bottom sheet with two actions: the content area copies the items as text, the footer starts
     * the file export. An empty list opens nothing.
     */
    private fun showExportDialog(items: List<NoteListItem>) {
        if (items.isEmpty()) return
        showVipDialog(this, "note_export") {
            setContentLayout(R.layout.dialog_note_export)
            setTelsaRia(
                TelsaRiaData(
                    enabled = true,
                    gestureRootViewResId = R.id.gestureRootView
                )
            )
            onBindView<DragDialogBinding> { dialogBinding ->
                dialogBinding.contentLayout.setOnThrottledClick {
                    copySelectedText(items)
                    AnalyticsUtil.trackClick("rdify_ainvest_reader_notedetails_copyBtn")
                    dismiss()
                }
                dialogBinding.footerLayout.setOnThrottledClick {
                    // The progress dialog is requested before the write starts; if its views are
                    // still unbound when the write ends, finishProgressAfterMinimum skips the
                    // wait.
                    dismiss()
                    showExportProgressDialog(itemCount = items.size)
                    onClickExportItems(items)
                    AnalyticsUtil.trackClick("rdify_ainvest_reader_notedetails_export")
                }
            }
            onWindowCreated {
                dialog?.window?.apply {
                    setGravity(Gravity.BOTTOM)
                    setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation)
                }
            }
            setBackgroundColor(ContextCompat.getColor(this@NoteListActivity, com.solviria.app.reader.R.color.reader_note_list_page_bg))
        }
    }

    private fun copySelectedText(items: List<NoteListItem>) {
        // Formats all given items into one text with NoteTextFormatter, copies it to the clipboard
        // and confirms with a short toast.
        ClipboardUtils.copyText(NoteTextFormatter.formatNotes(items))
        ToastUtils.showShort(com.solviria.app.resource.R.string.str_copied_suc)
    }

    /**
     * Builds the file name from the book title, or the notes string when blank, then writes on the
     * IO dispatcher with the application context rather than the activity. The coroutine runs in
     * lifecycleScope, which cancels it if the page is destroyed.
     */
    private fun onClickExportItems(items: List<NoteListItem>) {
        val title = viewModel.bookTitle.ifBlank { getString(com.solviria.app.resource.R.string.str_notes) }
        val fileName = NoteExportFileWriter.buildExportFileName(title, getString(com.solviria.app.resource.R.string.str_notes))
        val appContext = applicationContext
        lifecycleScope.launch {
            // Any exception from the write other than cancellation lands in onFailure, which
            // closes the progress dialog and shows a toast.
            runCatching {
                withContext(Dispatchers.IO) {
                    NoteExportFileWriter.writeExportFile(appContext, fileName, items)
                }
            }.onSuccess { file ->
                finishProgressAfterMinimum {
                    // Runs after the progress bar has filled and the dialog closed; the success
                    // page gets the written file's path, name and size plus the cover settings.
                    NoteExportSuccessActivity.start(
                        this@NoteListActivity,
                        NoteExportSuccessActivity.State(
                            filePath = file.absolutePath,
                            fileName = file.name,
                            fileSizeBytes = file.length(),
                            coverPath = coverPath(),
                            coverPlaceholderResId = coverPlaceholderResId(),
                            coverErrorResId = coverErrorResId()
                        ),
                        isNightMode()
                    )
                }
            }.onFailure {
                // runCatching also catches cancellation, so it is rethrown to let the coroutine
                // stop instead of showing the failure toast.
                if (it is CancellationException) throw it
                dismissProgressDialog()
                ToastUtils.showShort(com.solviria.app.resource.R.string.str_note_list_export_txt_failed)
            }
        }
    }

    /**
     * Defaults to day mode when the extra is missing, as when the page is started without
     * createIntent.
     */
    private fun isNightMode(): Boolean = intent.getBooleanExtra(EXTRA_READER_IS_NIGHT, false)

    /**
     * Shows a centered, undimmed, blurred card with the item count and a progress bar. Touch
     * outside and back are disabled, but tapping the card dismisses it. doOnDismiss cancels the
     * animator and clears both references however the dialog closes, after which
     * finishProgressAfterMinimum runs onDone at once.
     */
    private fun showExportProgressDialog(itemCount: Int) {
        progressDialog = showVipDialog(this, "note_export_generating") {
            setContentLayout(R.layout.dialog_note_export_generating)
            onBindView<BlurOverlayBinding> { dialogBinding ->
                progressBinding = dialogBinding
                // The minimum display time counts from binding, not from the click.
                progressStartTime = SystemClock.uptimeMillis()
                setupBlur(dialogBinding.blurView)
                dialogBinding.tvMessage.text = getString(com.solviria.app.resource.R.string.str_note_processing, itemCount)
                // Starts at 8 and climbs to 88 over 900 ms, the same as MIN_PROGRESS_DURATION,
                // leaving the last 12 for animateProgressAndDismiss.
                dialogBinding.progressBar.progress = 8
                startProgressAnimation(dialogBinding)
                dialogBinding.frameContainer.setOnThrottledClick {
                    dismiss()
                }
            }
            onWindowCreated {
                setCancelOnTouchOutside(false)
                setCancelOnBackPressed(false)
                dialog?.window?.apply {
                    setGravity(Gravity.CENTER)
                    clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    setDimAmount(0f)
                }
            }
            // Dim is cleared again when the window starts, where the width is also fixed to dp_220
            // and the height wraps its content.
            onWindowStarted {
                dialog?.window?.apply {
                    setLayout(
                        resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_220),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    setDimAmount(0f)
                }
            }
        }.also { dialog ->
            dialog.doOnDismiss {
                cancelProgressAnimator()
                progressDialog = null
                progressBinding = null
            }
        }
    }

    /**
     * Blurs the activity's decor view behind the card at BLUR_RADIUS, clears each frame with the
     * root background, and clips the blur to the view's background outline so it keeps the card's
     * shape.
     */
    private fun setupBlur(blurView: BlurView) {
        val root = window.decorView as ViewGroup
        blurView.setupWith(root)
            .setBlurRadius(BLUR_RADIUS)
            .setFrameClearDrawable(root.background)
        blurView.clipToOutline = true
        blurView.outlineProvider = ViewOutlineProvider.BACKGROUND
    }

    /**
     * The field is cleared before cancel because cancel delivers onAnimationEnd synchronously, and
     * that listener compares the field by identity.
     */
    private fun cancelProgressAnimator() {
        val animator = progressAnimator
        progressAnimator = null
        animator?.cancel()
    }

    private fun startProgressAnimation(binding: BlurOverlayBinding) {
        cancelProgressAnimator()
        // The property is named by string, so ObjectAnimator calls the ProgressBar's setProgress
        // on each frame.
        progressAnimator = ObjectAnimator.ofInt(binding.progressBar, "progress", 8, 88).apply {
            duration = 900L
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    // Keeps the progress dialog on screen for at least MIN_PROGRESS_DURATION before finishing.
    private fun finishProgressAfterMinimum(onDone: () -> Unit) {
        // With no bound progress views there is nothing to wait for, so onDone runs at once.
        // Example: bound at 1000 ms and written by 1300 ms gives remaining 600, so the fill starts
        // at 1900; a write ending at 2500 gives 0 and the fill starts at once. The page opens
        // about 340 ms later, after the 220 ms fill and 120 ms pause.
        val binding = progressBinding ?: run {
            onDone()
            return
        }
        val elapsed = SystemClock.uptimeMillis() - progressStartTime
        val remaining = (MIN_PROGRESS_DURATION - elapsed).coerceAtLeast(0L)
        // The local binding shadows the activity's, so the activity root is named explicitly to
        // post the delay.
        this@NoteListActivity.binding.root.postDelayed({
            animateProgressAndDismiss(binding, onDone)
        }, remaining)
    }

    /**
     * Fills the bar from wherever the first animation stopped to 100 in 220 ms, then after a 120
     * ms pause dismisses the dialog, clears the references and runs onDone.
     */
    private fun animateProgressAndDismiss(binding: BlurOverlayBinding, onDone: () -> Unit) {
        cancelProgressAnimator()
        progressAnimator = ObjectAnimator.ofInt(binding.progressBar, "progress", binding.progressBar.progress, 100).apply {
            duration = 220L
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Clears the field only if no newer animator has replaced this one.
                    if (progressAnimator === animation) {
                        progressAnimator = null
                    }
                    this@NoteListActivity.binding.root.postDelayed({
                        progressDialog?.dismissAllowingStateLoss()
                        progressDialog = null
                        progressBinding = null
                        onDone()
                    }, 120L)
                }
            })
            start()
        }
    }

    /**
     * Used on export failure and in onDestroy; with no dialog shown it only cancels any animator
     * and clears the fields.
     */
    private fun dismissProgressDialog() {
        cancelProgressAnimator()
        progressDialog?.dismissAllowingStateLoss()
        progressDialog = null
        progressBinding = null
    }

    private fun bookTitleOrNull(): String? = viewModel.bookTitle.takeIf { it.isNotBlank() }

    /**
     * Each cover value falls back to an empty path or resource id 0 when the settings are missing
     * or hold another CoverImage kind.
     */
    private fun coverPath(): String = (viewModel.readerSettings?.cover as? CoverImage.CoverUrl)?.url.orEmpty()

    private fun coverPlaceholderResId(): Int = (viewModel.readerSettings?.placeholderCover as? CoverImage.CoverPlaceholder)?.resId ?: 0

    private fun coverErrorResId(): Int = (viewModel.readerSettings?.errorCover as? CoverImage.CoverPlaceholder)?.resId ?: 0

    /**
     * Closes any earlier popup, then shows a new one under the more button, raised by the button's
     * bottom padding. Each row closes the popup before entering select mode or exporting
     * everything.
     */
    private fun showMoreMenu() {
        moreMenuBalloon?.dismiss()
        val balloon = Balloon.Builder(this)
            .setLayout(R.layout.popup_note_list_top_more_menu)
            .setIsVisibleArrow(false)
            .setElevation(4)
            .setWidth(Int.MIN_VALUE)
            .setHeight(Int.MIN_VALUE)
            .setMarginRightResource(com.solviria.app.core.R.dimen.dp_10)
            .setCornerRadiusResource(R.dimen.note_list_top_more_menu_radius)
            .setBackgroundColorResource(R.color.reader_color_dialog_bg_2)
            .setBalloonAnimation(BalloonAnimation.NONE)
            .setDismissWhenTouchOutside(true)
            .setDismissWhenShowAgain(true)
            .setLifecycleOwner(this)
            .build()
        moreMenuBalloon = balloon
        balloon.showAsDropDown(binding.topMoreIv, 0, -binding.topMoreIv.paddingBottom)
        val contentView = balloon.getContentView()
        contentView.requireViewById<View>(R.id.menuSelectLayout).setOnThrottledClick {
            balloon.dismiss()
            enterSelectionMode()
        }
        contentView.requireViewById<View>(R.id.menuExportAllLayout).setOnThrottledClick {
            balloon.dismiss()
            exportAllItems()
        }
    }

    /**
     * Also wires the bottom action card: select all, export selected and delete selected.
     */
    private fun setupRecyclerView() {
        val context = binding.noteRecyclerView.context
        binding.noteRecyclerView.linear().divider(
            context.resources.getColor(com.solviria.app.core.R.color.core_color_transparent),
            orientation = 1,
            includeEdge = true,
            size = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_0)
        ).adapter = adapter
        binding.selectAllLayout.setOnThrottledClick { toggleSelectAll() }
        binding.exportLayout.setOnThrottledClick { exportSelected() }
        // toList copies the set; the copy matters because deleteItems clears selectedItems before
        // walking the list.
        binding.deleteLayout.setOnThrottledClick { showDeleteConfirm(selectedItems.toList()) }
    }

    /**
     * Bottom padding needed to clear the navigation bar, never less than the dp_25 fallback.
     */
    private var bottomInset: Int = 0

    private fun setupRecyclerInsets() {
        val fallbackBottomPadding = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_25)
        bottomInset = fallbackBottomPadding
        updateRecyclerPadding()
        // Returns the insets unconsumed, so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.noteRecyclerView) { _, insets ->
            val navInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            bottomInset = maxOf(fallbackBottomPadding, navInset)
            updateRecyclerPadding()
            insets
        }
        // Insets are dispatched only to attached views, so the request waits for attachment when
        // the list is not attached yet.
        if (binding.noteRecyclerView.isAttachedToWindow) {
            ViewCompat.requestApplyInsets(binding.noteRecyclerView)
        } else {
            binding.noteRecyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    ViewCompat.requestApplyInsets(v)
                }

                override fun onViewDetachedFromWindow(v: View) = Unit
            })
        }
    }

    /**
     * Takes the larger of the select-mode clearance for the bottom card and the inset value, e.g.
     * 120 px against 66 px gives 120; outside select mode the dp_0 value is compared instead.
     */
    private fun updateRecyclerPadding() {
        val selectionBottomPadding = if (selectMode) {
            resources.getDimensionPixelSize(R.dimen.note_list_selection_recycler_bottom_padding)
        } else {
            resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_0)
        }
        val bottom = maxOf(selectionBottomPadding, bottomInset)
        binding.noteRecyclerView.setPadding(
            binding.noteRecyclerView.paddingLeft,
            binding.noteRecyclerView.paddingTop,
            binding.noteRecyclerView.paddingRight,
            bottom
        )
    }

    /**
     * Counts come from allItems, so they give totals per kind regardless of search. The active tab
     * gets the primary color and a visible indicator; the other gets the tertiary color and an
     * INVISIBLE indicator that still keeps its space.
     */
    private fun updateTabCounts() {
        val noteCount = allItems.count { it is NoteItem }
        val underlineCount = allItems.count { it is UnderlineItem }
        binding.noteCountText.text = noteCount.toString()
        binding.underlineCountText.text = underlineCount.toString()
        val activeColor = ContextCompat.getColor(this, com.solviria.app.reader.R.color.reader_note_list_text_primary)
        val inactiveColor = ContextCompat.getColor(this, com.solviria.app.reader.R.color.reader_note_list_text_tertiary)
        val noteActive = currentTab == NoteListTab.NOTE
        binding.noteTabText.setTextColor(if (noteActive) activeColor else inactiveColor)
        binding.noteCountText.setTextColor(if (noteActive) activeColor else inactiveColor)
        binding.underlineTabText.setTextColor(if (noteActive) inactiveColor else activeColor)
        binding.underlineCountText.setTextColor(if (noteActive) inactiveColor else activeColor)
        binding.noteTabIndicator.visibility = if (noteActive) View.VISIBLE else View.INVISIBLE
        binding.underlineTabIndicator.visibility = if (noteActive) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Redraws every row, since any selection change can alter marks anywhere in the list. The
     * title shows the selected count in select mode, else the book title or the notes string.
     */
    private fun updateSelectionUi() {
        adapter.setSelectMode(selectMode)
        adapter.notifyDataSetChanged()
        binding.titleTv.text = if (selectMode) {
            getString(com.solviria.app.resource.R.string.str_notedetail_selectnotes, selectedItems.size)
        } else bookTitleOrNull() ?: getString(com.solviria.app.resource.R.string.str_notes)
        binding.topMoreIv.isInvisible = selectMode
        binding.cancelTv.isVisible = selectMode
        setBottomActionVisible(selectMode)
        updateRecyclerPadding()

        // The label and icon switch to their cancel forms only when every visible note or
        // underline is selected, the same rule toggleSelectAll uses; an empty list shows select
        // all.
        val contentItems = filterContentItems(visibleItems)
        val allSelected = contentItems.isNotEmpty() && contentItems.all { selectedItems.contains(it) }
        binding.selectAllText.setText(
            if (allSelected) {
                com.solviria.app.resource.R.string.str_notedetail_cselectall
            } else {
                com.solviria.app.resource.R.string.str_notedetail_selectall
            }
        )
        binding.selectAllIcon.setImageResource(
            if (allSelected) {
                R.drawable.ic_note_list_selection_cancel_all
            } else {
                R.drawable.ic_note_list_selection_select_all
            }
        )
    }

    /**
     * Repeated calls with the same value return early, so updateSelectionUi can call this on every
     * redraw without restarting the slide.
     */
    private fun setBottomActionVisible(visible: Boolean) {
        if (bottomActionVisible == visible) return
        bottomActionVisible = visible
        val card = binding.bottomActionCardView
        bottomCardAnimator?.cancel()
        if (visible) {
            // Made INVISIBLE first so the card gets laid out; the post runs after layout, when the
            // hidden offset can be measured, and stops if a hide was requested in the meantime.
            card.visibility = View.INVISIBLE
            card.post {
                if (!bottomActionVisible) return@post
                card.translationY = computeHiddenTranslationY()
                card.visibility = View.VISIBLE
                animateBottomCard(targetTranslationY = 0f)
            }
        } else {
            // After sliding out the card is set GONE and its offset reset to 0, so the next show
            // starts from its laid-out place.
            animateBottomCard(targetTranslationY = computeHiddenTranslationY()) {
                card.visibility = View.GONE
                card.translationY = 0f
            }
        }
    }

    /**
     * Distance from the card's top to its parent's bottom, enough to push it fully out of view:
     * parent 2000 px and card top 1800 px give 200. Before layout that is not positive, so card
     * height plus bottom margin is used.
     */
    private fun computeHiddenTranslationY(): Float {
        val card = binding.bottomActionCardView
        val parent = card.parent as? View
        val parentHeight = parent?.height ?: binding.root.height
        val visualHeight = parentHeight - card.top
        return if (visualHeight > 0) {
            visualHeight.toFloat()
        } else {
            val bottomMargin = (card.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
            (card.height + bottomMargin).toFloat()
        }
    }

    /**
     * Animates from the card's current offset, so a reversed slide continues from where the
     * cancelled one stopped. onEnd runs only if the card should still be hidden; cancelling a hide
     * for a new show also fires onAnimationEnd, and this check keeps that from setting the card
     * GONE.
     */
    private fun animateBottomCard(targetTranslationY: Float, onEnd: (() -> Unit)? = null) {
        val card = binding.bottomActionCardView
        val animator = ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, targetTranslationY).apply {
            duration = 220L
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (bottomCardAnimator === animation) {
                        bottomCardAnimator = null
                    }
                    if (!bottomActionVisible) {
                        onEnd?.invoke()
                    }
                }
            })
        }
        bottomCardAnimator = animator
        animator.start()
    }

    companion object {
        /**
         * Matches the 900 ms of the first progress animation.
         */
        private const val MIN_PROGRESS_DURATION = 900L
        private const val BLUR_RADIUS = 5f
        private const val EXTRA_READER_IS_NIGHT = "extra_reader_is_night"
        private const val EXTRA_JUMP_LOCATOR_JSON = "extra_jump_locator_json"

        /**
         * Start the page with this so the night-mode flag read by isNightMode is set.
         */
        fun createIntent(context: Context, isNightMode: Boolean): Intent {
            return Intent(context, NoteListActivity::class.java).putExtra(EXTRA_READER_IS_NIGHT, isNightMode)
        }

        /** The place of the note picked in the list, from the page's result. */
        fun jumpLocator(result: Intent?): org.readium.r2.shared.publication.Locator? =
            result?.getStringExtra(EXTRA_JUMP_LOCATOR_JSON)?.let { org.readium.r2.shared.publication.Locator.fromJSON(org.json.JSONObject(it)) }
    }
}
