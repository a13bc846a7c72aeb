/*
 * Holds the display state of one book item on the home shelf and answers the CompareItemModel
 * members from its own fields. The row binds the public fields, reports events through the three
 * callbacks, and takes its cover height from a three-column screen-width calculation that is
 * cached in the instance. The body's extra properties and apply-named setters expose the same
 * fields under other names.
 */
package com.solviria.app.page.home.uistate

import android.content.Context
import android.graphics.PointF
import com.readify.app.cn.R
import lh.BookCover
import app.home.adapter.HomeDisplayModeMapper
import app.uistate.CompareItemModel
import style.BackgroundStyle
import dialog.TextValue

/**
 * Presentation model for a home book list item.
 */
data class HomeAllBookUiState(
    private val displayMode: HomeAllBookDisplayMode = HomeAllBookDisplayMode.default,
    val itemStatus: BookStatusStyle = BookStatusStyle.DefaultStyle,
    val bookId: String = "",
    var itemViewBgColor: BackgroundStyle = BackgroundStyle.getDefault(),
    val cover: BookCover = BookCover(),
    var showCoverMaskView: Boolean = false,
    val title: TextValue = TextValue.Text(""),
    val author: TextValue = TextValue.Text(""),
    private val bookFileUrl: String = "",
    private val localFilePath: String = "",
    val showBookInCloudIcon: Boolean = false,
    val fileTypeLabel: TextValue = TextValue.Text(""),
    val checkable: Boolean = false,
    val showCheckBox: Boolean = false,
    val showRetryBtn: Boolean = false,
    val showReadProgress: Boolean = false,
    private val readProgressJson: String = "",
    val readProgressFormatStr: String = "",
    var isChecked: Boolean = false,
    val isClickable: Boolean = false,
    val bookNameColor: Int = R.color.core_color_text_3,
    private var itemHeight: Float = 0f,
    val groupId: Int? = null,
    val pinned: Boolean = false,
    val pinTime: Long = 0L,
    val showPinnedMark: Boolean = false,
    val orderTime: Long = 0L,
    val lastReadAtMillis: Long = 0L,
    val createdAtMillis: Long = 0L,
    val readProgress: Double = 0.0,
    val sortTitle: String = ""
) : CompareItemModel {
    /**
     * Each interface member only forwards a field: id is the creation time, timestamp is the pin
     * time, isSelected is the pinned flag, count is the last-read time and compareValue is
     * orderTime.
     */
    override val id get() = createdAtMillis
    override val timestamp get() = pinTime
    override val isSelected get() = pinned
    override val name get() = sortTitle
    override val progress get() = readProgress
    /**
     * The private displayMode is reachable from outside only through this mapped view-type id.
     */
    override val displayModeId get() = HomeDisplayModeMapper.getBookViewType(displayMode)
    override val count get() = lastReadAtMillis
    override val compareValue get() = orderTime

    /**
     * These handlers are declared in the body, so equals, hashCode and copy() ignore them. A copy
     * starts again with the no-op defaults and a swipeable value of false until they are set
     * again.
     */
    var onShown: (HomeAllBookUiState) -> Unit = {}
    var swipeable: (HomeAllBookUiState) -> Boolean = { false }
    var onDismissed: (HomeAllBookUiState) -> Unit = {}

    fun notifyShown() = onShown(this)

    fun isSwipeable(): Boolean = swipeable(this)

    fun notifyDismissed() = onDismissed(this)

    /**
     * True only when the status style shows the success icon and no checkbox is on screen.
     */
    fun isSelectable(): Boolean = itemStatus.showSuccessIcon && !showCheckBox

    /** Computed once for a three-column grid, then cached in [itemHeight]. */
    fun getCoverHeight(context: Context): Float {
        // Any value above zero counts as cached. If the computed height is zero or negative, it is
        // recomputed on every call.
        if (itemHeight > 0f) return itemHeight
        val coverSize = computeCoverSize(
            context = context,
            marginStart = context.resources.getDimension(R.dimen.dp_18),
            marginEnd = context.resources.getDimension(R.dimen.dp_18),
            dividerW = context.resources.getDimension(R.dimen.dp_18),
            columnCount = 3
        )
        // itemHeight is a constructor property, so storing it here changes what equals and
        // hashCode return for this instance.
        itemHeight = coverSize.y
        return itemHeight
    }

    companion object {
        fun computeCoverSize(
            context: Context,
            marginStart: Float,
            marginEnd: Float,
            dividerW: Float,
            columnCount: Int
        ): PointF {
            // For example, a screen 1080 px wide with 54 px margins and dividers gives (1080 − 54
            // − 54 − 2·54) / 3 = 288 px of width and 288 · 1.4950495 ≈ 430.6 px of height.
            val ratio = 1.4950495f
            val width =
                (context.resources.displayMetrics.widthPixels - marginStart - marginEnd - (columnCount - 1) * dividerW) / columnCount
            val height = width * ratio
            return PointF(width, height)
        }
    }

    // The same fields under the names the home view model reads them by.
    val isCheckable: Boolean get() = checkable

    /**
     * Reading and writing this property goes straight to isChecked, which is a constructor
     * property that takes part in equality.
     */
    var isCheckedState: Boolean
        get() = isChecked
        set(value) {
            isChecked = value
        }

    val isPinnedState: Boolean get() = pinned

    val createdAtMillisCopy: Long get() = createdAtMillis

    val readProgressValue: Double get() = readProgress

    /**
     * Without a JvmName, a function called setItemViewBgColor would clash on the JVM with the
     * setter generated for the var.
     */
    @JvmName("applyItemViewBgColor")
    fun setItemViewBgColor(style: BackgroundStyle) {
        itemViewBgColor = style
    }

    @JvmName("applyShowCoverMaskView")
    fun setShowCoverMaskView(show: Boolean) {
        showCoverMaskView = show
    }

    /** The group the book is filed in, as the shelf's grouping reads it. */
    val selectedGroupId: Int? get() = groupId
    /**
     * The same naming rule applies here. Each call replaces the stored handler rather than adding
     * another one.
     */
    @JvmName("applyOnShown")
    fun setOnShown(action: (HomeAllBookUiState) -> Unit) {
        onShown = action
    }

    @JvmName("applySwipeable")
    fun setSwipeable(action: (HomeAllBookUiState) -> Boolean) {
        swipeable = action
    }

    @JvmName("applyOnDismissed")
    fun setOnDismissed(action: (HomeAllBookUiState) -> Unit) {
        onDismissed = action
    }
}
