/*
 * Builds the home-shelf item state for a Book, along with the helpers that decide its status
 * style, flags, background and progress text. toListItemState first resolves the status with
 * getItemStatus, then passes it to isErrorIconShown and canSwipe, so every status-dependent flag
 * follows the same decision. getItemStatus branches on whether conversion is needed, then on
 * native import, and only then on import, book and download states. toShareBook copies three
 * fields into a ShareBook.
 */
package com.solviria.app.extensions

import com.blankj.utilcode.util.FileUtils
import com.readify.app.cn.R
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.download.DownloadState
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.page.home.uistate.BookStatusStyle
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import com.solviria.app.page.home.uistate.HomeAllBookUiState
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.utils.ColorResolver
import com.solviria.app.reader.utils.CoverColorUtils
import java.util.Locale
import lh.BookCover
import logging.Logger
import style.BackgroundStyle
import image.CoverImage
import dialog.TextValue

/**
 * Book 扩展函数
 */

/** Book → Book Shelf ListItem State */
fun Book.toListItemState(
    displayMode: HomeAllBookDisplayMode,
    isEditMode: Boolean,
    isChecked: Boolean,
    onItemClickAction: (HomeAllBookUiState) -> Unit,
    onItemLongClickAction: (HomeAllBookUiState) -> Boolean,
    onRetryBtnClickAction: (HomeAllBookUiState) -> Unit,
): HomeAllBookUiState {
    // The status is resolved first because the error-icon and swipe flags below are derived from
    // it rather than recomputed.
    val itemStatus = getItemStatus()
    val isErrorIconShow = isErrorIconShown(isEditMode, itemStatus)
    val canSwipe = canSwipe(isEditMode, itemStatus)
    val isEditEnabled = isEditEnabled(isEditMode)
    // This is always true, whatever the mode or status.
    val showCheckbox = alwaysTrue()
    // The cover mask is shown only for checked items in GRID mode, and never in LIST mode.
    val checkedInMode = isCheckedInMode(displayMode, isChecked)
    // The background tint marks checked items only in LIST mode, since GRID uses the cover mask
    // instead.
    val itemBgDisplayStyle = getDisplayStyle(displayMode, isChecked)

    // The placeholder, the error image and the title colour all come from the same title-based
    // colour, so a failed cover load looks identical to the placeholder. The cloud icon appears
    // only for a NORMAL book whose localFilePath does not exist on disk.
    return HomeAllBookUiState(
        displayMode = displayMode,
        itemStatus = itemStatus,
        bookId = bookId,
        itemViewBgColor = itemBgDisplayStyle,
        cover = BookCover(
            cover = CoverImage.CoverUrl(cover),
            placeholder = CoverImage.CoverPlaceholder(
                CoverColorUtils.getCoverColor(title)
            ),
            error = CoverImage.CoverPlaceholder(
                CoverColorUtils.getCoverColor(title)
            )
        ),
        showCoverMaskView = checkedInMode,
        title = TextValue.Text(title),
        author = TextValue.Text(author),
        bookFileUrl = bookFileUrl,
        localFilePath = localFilePath,
        showBookInCloudIcon = bookStatus == BookStatus.NORMAL && !FileUtils.isFileExists(localFilePath),
        fileTypeLabel = TextValue.Text(
            sourceFileType.extension.uppercase(Locale.ROOT)
        ),
        checkable = showCheckbox,
        showCheckBox = isEditEnabled,
        showRetryBtn = isErrorIconShow,
        showReadProgress = hasReadRecord(),
        readProgressJson = progress,
        readProgressFormatStr = getProgressText(),
        isChecked = isChecked,
        isClickable = canSwipe,
        bookNameColor = ColorResolver.resolve(CoverColorUtils.getCoverColor(title)),
        groupId = groupId,
        pinned = pinned,
        pinTime = pinTime,
        showPinnedMark = pinned,
        orderTime = orderTimeMillis,
        lastReadAtMillis = lastReadAtMillis,
        createdAtMillis = createdAtMillis,
        readProgress = greaterProgress,
        sortTitle = title,
    ).apply {
        // The three callbacks are attached after construction, on the already-built state object.
        setOnShown(onItemClickAction)
        setSwipeable(onItemLongClickAction)
        setOnDismissed(onRetryBtnClickAction)
    }
}

/**
 * Book → BookStatusStyle
 */
fun Book.getItemStatus(): BookStatusStyle {
    // The decision splits first on shouldConvertType and then on isImportedByNative, giving four
    // branches.
    return when (shouldConvertType()) {
        true -> when (isImportedByNative()) {
            // Idle is grouped with Importing and Waiting, so a not-yet-started import still shows
            // as loading.
            true -> when (importState) {
                ImportState.Idle -> BookStatusStyle.LoadingStyle
                ImportState.Importing, ImportState.Waiting -> BookStatusStyle.LoadingStyle
                is ImportState.Failed -> BookStatusStyle.ErrorStyle
                // Only after import finishes do bookStatus and downloadState affect the style.
                ImportState.Complete, ImportState.GuestComplete -> {
                    Logger.debug("BookExt", "getItemStatus: bookStatus=$bookStatus, downloadState=$downloadState")
                    when (bookStatus) {
                        BookStatus.DELETED -> BookStatusStyle.DefaultStyle
                        BookStatus.NORMAL -> {
                            // A NORMAL book still shows loading until its download completes. A
                            // failed download shows the error style.
                            when (downloadState) {
                                DownloadState.Idle -> BookStatusStyle.LoadingStyle
                                DownloadState.Progress -> BookStatusStyle.LoadingStyle
                                DownloadState.Failed -> BookStatusStyle.ErrorStyle
                                // A completed download becomes SuccessStyle until the book has
                                // been read, then DefaultStyle.
                                DownloadState.Completed -> when (alreadyRead()) {
                                    true -> BookStatusStyle.DefaultStyle
                                    false -> BookStatusStyle.SuccessStyle
                                }
                            }
                        }
                        BookStatus.PENDING_CONVERSION -> BookStatusStyle.LoadingStyle
                        BookStatus.CONVERTING -> BookStatusStyle.LoadingStyle
                        BookStatus.CONVERT_FAILED -> BookStatusStyle.ErrorStyle
                    }
                }
            }
            // When conversion is needed but the import is not native, bookStatus alone decides,
            // using the same mapping as the last branch.
            false -> when (bookStatus) {
                BookStatus.DELETED -> BookStatusStyle.DefaultStyle
                BookStatus.NORMAL -> BookStatusStyle.DefaultStyle
                BookStatus.PENDING_CONVERSION -> BookStatusStyle.LoadingStyle
                BookStatus.CONVERTING -> BookStatusStyle.LoadingStyle
                BookStatus.CONVERT_FAILED -> BookStatusStyle.ErrorStyle
            }
        }
        // When no conversion is needed, a native import skips the import and download checks
        // entirely, and only alreadyRead matters.
        false -> when (isImportedByNative()) {
            true -> {
                if (alreadyRead()) BookStatusStyle.DefaultStyle else BookStatusStyle.SuccessStyle
            }
            false -> when (bookStatus) {
                BookStatus.DELETED -> BookStatusStyle.DefaultStyle
                BookStatus.NORMAL -> BookStatusStyle.DefaultStyle
                BookStatus.PENDING_CONVERSION -> BookStatusStyle.LoadingStyle
                BookStatus.CONVERTING -> BookStatusStyle.LoadingStyle
                BookStatus.CONVERT_FAILED -> BookStatusStyle.ErrorStyle
            }
        }
    }
}

/** Book → 进度百分比文本（有阅读记录但进度为 0 时显示 1%） */
fun Book.getProgressText(): String {
    // The value is truncated, not rounded. For example, 0.257 becomes 25, and 0.004 becomes 0.
    val shownProgress = (greaterProgress * 100).toInt()
        .let { if (it == 0 && lastReadAtMillis > 0L) 1 else it }
    return "$shownProgress%"
}
fun isEditEnabled(isEditMode: Boolean) = isEditMode
/**
 * Any non-zero timestamp counts as a read record, and this also drives showReadProgress.
 */
fun Book.hasReadRecord(): Boolean = lastReadAtMillis != 0L

/** 非编辑模式且状态为错误时显示错误图标 */
fun isErrorIconShown(isEditMode: Boolean, itemStatus: BookStatusStyle): Boolean =
    !isEditMode && itemStatus == BookStatusStyle.ErrorStyle

/** 仅网格模式下保留选中状态 */
fun isCheckedInMode(displayMode: HomeAllBookDisplayMode, isChecked: Boolean): Boolean {
    // Checked state matters only in GRID mode, and LIST mode always yields false here.
    return when (displayMode) {
        HomeAllBookDisplayMode.GRID -> isChecked
        HomeAllBookDisplayMode.LIST -> false
    }
}
fun getDisplayStyle(displayMode: HomeAllBookDisplayMode, isChecked: Boolean): BackgroundStyle =
    when (displayMode) {
        // GRID items always get a transparent background, whether checked or not.
        HomeAllBookDisplayMode.GRID -> BackgroundStyle.ColorStyle(
            resourceId = R.color.core_color_transparent
        )

        // In LIST mode, a checked item gets the tinted colour and an unchecked item stays
        // transparent.
        HomeAllBookDisplayMode.LIST -> BackgroundStyle.ColorStyle(
            resourceId = if (isChecked) R.color.core_color_8731ff_8 else R.color.core_color_transparent
        )
    }

/** 是否展示复选框（固定 true） */
fun alwaysTrue() = true

/** 可滑动操作 */
fun canSwipe(isEditMode: Boolean, itemStatus: BookStatusStyle): Boolean =
    isEditMode || (itemStatus != BookStatusStyle.LoadingStyle && itemStatus != BookStatusStyle.ErrorStyle)

/** 字符串非空且满足 j_2.p 判断 */
fun String?.isNonBlankPath(): Boolean = !this.isNullOrEmpty() && FileUtils.isFileExists(this)

/**
 * Book → ShareBook
 * 仅传入 bookId、cover、title 三个字段。
 */
fun Book.toShareBook(): ShareBook = ShareBook(
    bookId = bookId,
    coverUrl = cover,
    title = title,
)
