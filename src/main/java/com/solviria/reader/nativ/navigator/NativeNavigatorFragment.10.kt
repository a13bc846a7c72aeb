package com.solviria.reader.nativ.navigator

import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope
import anchor.AnchorTable
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.link.LinkType
import config.ClickToPageSettings
import config.ColorPalette
import content.ChapterDocumentLoader
import content.TxtContentSource
import footnote.FootnoteEntry
import input.InputListener
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Locator
import app.readbook.ReadBookController
import state.AppState

/**
 * Hosts a ReadView inside a touch-intercepting wrapper and drives the shared ReadBookController
 * and AppState globals, so at most one instance should own that state at a time.
 */
public class NativeNavigatorFragment : NavigatorFragment(), h_2, org.readium.r2.navigator.a_2 {
  public enum class FootnoteForceMode {
    AUTO,
    ALWAYS_POPUP,
    ALWAYS_JUMP,
  }

  private var readView: ReadView? = null

  private var rootWrapper: FrameLayout? = null

  private var bookFilePath: String? = null

  private var listener: Listener? = null

  private var locatorCodec: NativeLocatorCodec? = null

  public var footnoteForceMode: FootnoteForceMode = FootnoteForceMode.AUTO

  private var menuExpandedProvider: (() -> Boolean)? = null
  private var onMenuToggleRequested: (() -> Unit)? = null
  private var selectionController: NativeSelectionController? = null

  private var currentBook: Book? = null

  private var progressPersistJob: Job? = null

  private var shortBookExactPaginationJob: Job? = null

  private var shortBookExactPaginationCenterIndex: Int = -1

  public fun pageStartOffset(chapterIndex: Int): Int {
    return stablePageCountController.pageStartOffset(chapterIndex)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): android.view.View {
    Log.d("NativeBoot", "NativeNavigatorFragment.onCreateView begin hostIsCallback=${requireActivity() is ReadView.Callback}")
    val view = ReadView(requireContext()).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
    }
    readView = view
    view.onTextSelectionStarted = { handleTextSelectionStarted() }
    val touchSlop = ViewConfiguration.get(requireContext()).scaledTouchSlop
    // These holders keep the down point between calls, because the touch lambda runs once per
    // event and locals would not survive to the move or up event.
    val downX = Ref.FloatRef()
    val downY = Ref.FloatRef()
    val hasDownPoint = Ref.BooleanRef()
    view.setOnTouchListener { touchedView, event ->
      handleTouch(downX, downY, hasDownPoint, view, touchSlop, touchedView, event)
    }
    // Kept in the companion, so it outlives this instance; onDestroyView clears it only while it
    // still points at this view.
    activeReadView = view

    val wrapper = TouchInterceptingFrameLayout(requireContext()).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
      setShouldInterceptProvider { shouldIntercept() }
      setShouldPassThroughTapProvider { x, y -> shouldPassThroughTap(view, x, y) }
      setOnTouchStateChanged(::onTouchStateChanged)
      setOnIntercepted(::onIntercepted)
    }
    wrapper.addView(view)
    Log.d(
      "NativeBoot",
      "NativeNavigatorFragment.onCreateView ReadView created " +
        "hash=${System.identityHashCode(view)} wrapped",
    )

    val readerLinkClickListener: (LinkType, String, Int, String) -> Unit = { linkType, href, pageIndex, resolveKey ->
      onLinkClick(linkType, href, pageIndex, resolveKey)
    }
    // All three pages get the same listeners, so links still work on whichever page becomes
    // current after a flip.
    view.curPage.contentTextView.linkClickListener = readerLinkClickListener
    view.prevPage.contentTextView.linkClickListener = readerLinkClickListener
    view.nextPage.contentTextView.linkClickListener = readerLinkClickListener
    val decorationTapHandler: (String, Rect) -> Unit = { id, rect ->
      onDecorationTap(id, rect)
    }
    view.curPage.contentTextView.decorationTapListener = decorationTapHandler
    view.prevPage.contentTextView.decorationTapListener = decorationTapHandler
    view.nextPage.contentTextView.decorationTapListener = decorationTapHandler
    val routedFootnoteTapHandler = { kind: Int, routeId: Int, entry: FootnoteEntry?, anchorRect: Rect ->
      onRoutedFootnoteTap(kind, routeId, entry, anchorRect)
    }
    view.curPage.contentTextView.routedFootnoteTapListener = routedFootnoteTapHandler
    view.prevPage.contentTextView.routedFootnoteTapListener = routedFootnoteTapHandler
    view.nextPage.contentTextView.routedFootnoteTapListener = routedFootnoteTapHandler

    rootWrapper = wrapper
    installSelectionController()
    return wrapper
  }

  override fun onDestroyView() {
    cancelCurrentChapterRelayout()
    shortBookExactPaginationJob?.cancel()
    shortBookExactPaginationJob = null
    shortBookExactPaginationCenterIndex = -1
    // Clear the callback only if it is still ours, so a newer reader that replaced it is not cut
    // off.
    if (ReadBookController.callback === readBookCallBack) {
      ReadBookController.callback = null
    }
    AppState.setCssChangeListener(null)
    val book = currentBook
    // Reset the globals only when they still hold this fragment's book, so a newer fragment's
    // loaded book is not wiped.
    if (book != null && ReadBookController.book?.bookUrl == book.bookUrl) {
      ReadBookController.book = null
      ReadBookController.clearChapters()
      ReadBookController.chapterCount = 0
      ReadBookController.pageListIndex = 0
      ReadBookController.durChapterIndex = 0
      ReadBookController.durCharOffset = 0
      ReadBookController.chapterTitle = null
      AppState.clearCssTables()
      Log.d("NativeBoot", "NativeNavigatorFragment.onDestroyView cleared ReadBook + CSS tables for ${book.bookUrl}")
    }
    if (activeReadView === readView) activeReadView = null
    val controller = selectionController
    controller?.release()
    selectionController = null
    // Clear the static only if it still refers to the controller released here.
    if (activeSelectionController === controller) activeSelectionController = null
    rootWrapper = null
    readView = null
    super.onDestroyView()
  }

  override fun onPause() {
    super.onPause()
    // Cancel any pending persist first, then block until the record is written, so progress is
    // saved before the fragment is paused.
    progressPersistJob?.cancel()
    runBlocking { persistReadRecord() }
  }

  override fun onStop() {
    super.onStop()
    progressPersistJob?.cancel()
    runBlocking { persistReadRecord() }
  }

  override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    AppState.setCssChangeListener { mode, alphaColor, changed ->
      onReadingStateChanged(view, mode, alphaColor, changed)
    }

    val rv = readView
    val path = bookFilePath
    Log.d("NativeBoot", "NativeNavigatorFragment.onViewCreated rvNull=${rv == null} pathNull=${path == null} path=$path savedInstanceState=${savedInstanceState != null}")

    // Loading runs only on a fresh creation; on a restore it is skipped and the reader stays on
    // its loading placeholder.
    if (rv != null && path != null && savedInstanceState == null) {
      // Non-txt paths drop their cached chapter document so reopening rebuilds it from the file.
      if (!path.endsWith(".txt", ignoreCase = true)) {
        ChapterDocumentLoader.cache.evict(path)
      }
      // Reset globals before the new load so the previous book's chapters and offsets cannot leak
      // into it.
      ReadBookController.book = null
      ReadBookController.clearChapters()
      ReadBookController.chapterCount = 0
      ReadBookController.pageListIndex = 0
      ReadBookController.durChapterIndex = 0
      ReadBookController.durCharOffset = 0
      ReadBookController.chapterTitle = null
      Log.d("NativeBoot", "NativeNavigatorFragment.onViewCreated cleared ReadBook globals before scheduling new book load")

      Log.d("NativeBoot", "NativeNavigatorFragment.onViewCreated scheduling initReadBookAndLoadFirstChapter via contentTextView.doOnLayout")
      val ctv = rv.curPage.contentTextView
      // Wait for layout so the first chapter is paginated against real view dimensions, not 0x0.
      ctv.doOnLayout {
        Log.d("NativeBoot", "NativeNavigatorFragment.onViewCreated ctv.doOnLayout fired rv=${rv.width}x${rv.height} ctv=${ctv.width}x${ctv.height}")
        lifecycleScope.launch {
          initReadBookAndLoadFirstChapter(path, rv)
        }
      }
    } else {
      Log.w(
        "NativeBoot",
        "NativeNavigatorFragment.onViewCreated SKIP initReadBook (rv=$rv path=$path savedInstanceState=${savedInstanceState != null}) — reader will stick on '加载数据中…'",
      )
    }

    val USER_DEBOUNCE_MS = 500L
    // drop(1) skips the value the flow already holds when collection starts, so opening a book
    // writes no record; debounce coalesces fast page turns, for example five flips 100 ms apart
    // produce one write 500 ms after the last.
    _currentLocator
      .drop(1)
      .debounce(USER_DEBOUNCE_MS)
      .onEach {
        persistReadRecord()
      }
      .launchIn(lifecycleScope)
  }

  public fun reloadBook() {
    val path = bookFilePath ?: return
    val rv = readView ?: return
    // Stop in-flight layouts before clearing the chapters they would write into.
    ReadBookController.curChapter?.cancelLayout()
    ReadBookController.prevChapter?.cancelLayout()
    ReadBookController.nextChapter?.cancelLayout()
    ReadBookController.clearChapters()
    ReadBookController.chapterCount = 0
    // Txt content is cached separately, so it is cleared here to force a reread.
    TxtContentSource.cache.clear()
    lifecycleScope.launch {
      initReadBookAndLoadFirstChapter(path, rv)
    }
  }

  public fun removeInputListener(listener: InputListener) {
    inputListeners.remove(listener)
  }

  override suspend fun scrollTtsLocatorIntoComfortZone(locator: Locator): Boolean {
    return super.scrollTtsLocatorIntoComfortZone(locator)
  }

  public fun resolveTocHref(href: String): Pair<Int, Int>? {
    val anchors = AppState.anchorTable
    // Resolves only against the current chapter; anything other than a resolved location yields
    // null.
    val resolve = anchors?.resolve(ReadBookController.durChapterIndex, href, LinkType.Internal)
    return (resolve as? AnchorTable.Lookup.ResolvedLocation)?.let {
      it.start to it.end
    }
  }

  public fun setClickToPageSupported(enabled: Boolean) {
    // The global setting is written even when unchanged; overflow is recomputed only on an actual
    // change.
    ClickToPageSettings.supported = enabled
    if (clickToPageSupported == enabled) return
    clickToPageSupported = enabled
    _overflow.value = currentOverflow()
  }

  public fun setLetterSpacing(px: Float) {
    // Unchanged values return early to avoid a needless relayout.
    if (ColorPalette.letterSpacing == px) return
    ColorPalette.letterSpacing = px
    applyStyleAndRefresh()
  }

  public fun setFirstLineIndentEnabled(enabled: Boolean) {
    if (ColorPalette.firstLineIndentEnabled == enabled) return
    ColorPalette.firstLineIndentEnabled = enabled
    applyStyleAndRefresh()
  }

  public fun setFont(fontPath: String?) {
    // Null and an empty path compare as the same font.
    val resolved = fontPath ?: ""
    if (ColorPalette.roundTripFontPath == resolved) return
    ColorPalette.roundTripFontPath = resolved
    applyStyleAndRefresh()
  }

  public fun setFontSize(sp: Int) {
    // Non-positive sizes are ignored.
    if (sp <= 0) return
    if (ColorPalette.fontSize == sp) return
    ColorPalette.fontSize = sp
    applyStyleAndRefresh()
  }

  public fun setColorTheme(textColor: Int, linkColor: Int, bgColor: Int) {
    // No equality check here, so every call reapplies the background.
    applyReadingBackground(textColor, linkColor, bgColor, ColorDrawable(bgColor))
  }

  public fun setLineSpacing(extraDpTimesTen: Int) {
    if (ColorPalette.lineSpacing == extraDpTimesTen) return
    ColorPalette.lineSpacing = extraDpTimesTen
    applyStyleAndRefresh()
  }

  public fun setMenuExpandedProvider(menuExpandedProvider: (() -> Boolean)?) {
    this.menuExpandedProvider = menuExpandedProvider
  }

  public fun setListener(listener: Listener?) {
    this.listener = listener
  }

  public fun setLocatorCodec(value: NativeLocatorCodec?) {
    locatorCodec = value
    // The selection adapter gets the same codec so both encode locators alike.
    selectionAdapter.setCodec(value)
  }

  public fun setOnMenuToggleRequested(onMenuToggleRequested: (() -> Unit)?) {
    this.onMenuToggleRequested = onMenuToggleRequested
  }

  private companion object {
    private var activeReadView: ReadView? = null
    private var activeSelectionController: NativeSelectionController? = null
  }
}
