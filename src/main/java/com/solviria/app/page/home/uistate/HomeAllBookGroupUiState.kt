/*
 * Carries the home-screen display state of one book group and exposes the sort keys that
 * CompareItemModel asks for. The group's books are attached after construction through books or
 * setBooks. The id, progress and count values are then derived as maxima over those books and
 * cached in private fields on the first read that finds a value. Clicks and visibility are
 * answered by lambdas the owner assigns, and the secondary constructor maps the home view model's
 * parameter names onto the primary fields.
 */
package com.solviria.app.page.home.uistate

import app.home.adapter.HomeDisplayModeMapper
import android.content.Context
import com.readify.app.cn.R
import com.solviria.app.data.model.domain.group.LibraryGroupInfo
import lh.BookCover
import style.BackgroundStyle
import app.uistate.CompareItemModel

data class HomeAllBookGroupUiState(
  val groupInfo: LibraryGroupInfo,
  private val displayMode: HomeAllBookDisplayMode = HomeAllBookDisplayMode.default,
  val checkable: Boolean = false, // 是否是选中模式
  val showCheckBox: Boolean = false, // 是否显示选中按钮
  var itemViewBgColor: BackgroundStyle = BackgroundStyle.getDefault(),
  private val cover: BookCover = BookCover(),
  // 是否显示封面遮罩
  var showCoverMaskView: Boolean = false,
  // 是否被选中
  var isChecked: Boolean = false,
  private val pinned: Boolean = false,
  private val pinTime: Long = 0L,
  val showPinnedMark: Boolean = false,
  private var itemHeight: Float = 0f,
) : CompareItemModel {

  /**
   * Null until the owner assigns it; each derived value below falls back to a default while it is
   * null or yields no value.
   */
  var books: List<HomeAllBookUiState>? = null

  private var cachedLastRead: Long? = null

  private var cachedCreatedAt: Long? = null

  private var cachedScore: Double? = null

  var clickAction: (HomeAllBookGroupUiState) -> Unit = {}
  var visibilityPredicate: (HomeAllBookGroupUiState) -> Boolean = { false }

  // 取内部所有书籍该值的最大值，没有书籍时使用合集的创建时间
  override val id: Long
    get() = cachedCreatedAt ?: run {
      // Books without a creation time are skipped, and only a found maximum is cached. With no
      // books, the createdAt fallback is recomputed on each read. Times 100 and 250 cache 250, and
      // later changes to books are not seen.
      books?.mapNotNull { it.createdAtMillis }?.maxOrNull()?.also {
        cachedCreatedAt = it
      } ?: groupInfo.createdAt
    }

  override val timestamp: Long = pinTime

  override val isSelected: Boolean = pinned

  override val name: String get() = groupInfo.name

  // 计算合集的进度值：取内部所有书籍进度的最大值
  override val progress: Double
    get() = cachedScore ?: run {
      // An empty list gives 0.0, which is not cached, so a later read can still pick up books.
      books?.map { it.readProgress }?.maxOrNull()?.also {
        this.cachedScore = it
      } ?: 0.0
    }

  override val displayModeId: Int get() = HomeDisplayModeMapper.getBookItemType(displayMode)

  // 计算合集的最近阅读时间：取内部所有书籍最近阅读时间的最大值
  override val count: Long
    get() = cachedLastRead ?: run {
      books?.mapNotNull { it.lastReadAtMillis }?.maxOrNull()?.also {
        this.cachedLastRead = it
      } ?: 0L
    }

  fun getBookCountLabel(context: Context): String = context.getString(
    R.string.str_library_group_book_count, books?.size ?: 0
  )

  fun getBookAt(index: Int): HomeAllBookUiState {
    // Returns a blank HomeAllBookUiState for a missing list or an out-of-range index instead of
    // throwing; hasBookAt tells the two cases apart.
    return books?.getOrNull(index) ?: HomeAllBookUiState()
  }

  fun getItemHeight(context: Context): Float {
    // Zero means not yet computed; the first call stores the y of the computed cover size and
    // later calls return it unchanged.
    if (itemHeight > 0F) return itemHeight
    itemHeight = HomeAllBookUiState.computeCoverSize(
      context,
      context.resources.getDimension(R.dimen.dp_18),
      context.resources.getDimension(R.dimen.dp_18),
      context.resources.getDimension(R.dimen.dp_18),
      3
    ).y
    return itemHeight
  }

  fun hasBookAt(index: Int): Boolean = books?.getOrNull(index) != null

  override val compareValue: Long get() = groupInfo.updatedAt

  fun performClick() {
    clickAction.invoke(this)
  }

  val isVisible: Boolean
    get() = visibilityPredicate.invoke(this)


  // The same fields under the names the home view model reads them by.
  val isShowCheckBox: Boolean get() = showCheckBox

  /**
   * Each matching var above already generates a JVM setter with this signature, so these explicit
   * setters need another JVM name to compile.
   */
  @JvmName("applyChecked")
  fun setChecked(checked: Boolean) {
    isChecked = checked
  }

  val isCheckable: Boolean get() = checkable

  @JvmName("applyBooks")
  fun setBooks(books: List<HomeAllBookUiState>?) {
    this.books = books
  }

  @JvmName("applyItemViewBgColor")
  fun setItemViewBgColor(style: BackgroundStyle) {
    itemViewBgColor = style
  }

  @JvmName("applyShowCoverMaskView")
  fun setShowCoverMaskView(show: Boolean) {
    showCoverMaskView = show
  }

  /** The group as the home view model builds it: background, cover overlay and pin state by those names. */
  constructor(
    groupInfo: LibraryGroupInfo,
    displayMode: HomeAllBookDisplayMode,
    checkable: Boolean,
    showCheckBox: Boolean,
    backgroundColor: BackgroundStyle,
    showOverlay: Boolean,
    isChecked: Boolean,
    isPinnedState: Boolean,
    pinTimestamp: Long,
    showPinnedMark: Boolean,
  ) : this(
    groupInfo = groupInfo,
    displayMode = displayMode,
    checkable = checkable,
    showCheckBox = showCheckBox,
    itemViewBgColor = backgroundColor,
    showCoverMaskView = showOverlay,
    isChecked = isChecked,
    pinned = isPinnedState,
    pinTime = pinTimestamp,
    showPinnedMark = showPinnedMark,
  )
}
