package com.solviria.reader.nativ.navigator

import android.graphics.Rect
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Locator

class NativeNavigatorFragment :
    NavigatorFragment(),
    h_2,
    org.readium.r2.navigator.a_2 {

    /** 翻页动画样式。 */
    enum class PageAnimation { COVER, SLIDE, SIMULATION, SCROLL, NO_ANIM }

    /** 脚注强制模式：AUTO（自动）、ALWAYS_POPUP（总是弹窗）、ALWAYS_JUMP（总是跳转）。 */
    enum class FootnoteForceMode { AUTO, ALWAYS_POPUP, ALWAYS_JUMP }

    /**
     * Both callbacks default to doing nothing, so either may be left unimplemented.
     */
    interface PaginationListener {
        fun onPageChanged(locator: Locator) {}
        fun onPageLoaded() {}
    }

    /**
     * Every callback has an empty default body, so an implementer overrides only the events it
     * needs and the rest are silently dropped.
     */
    interface Listener {
        fun onDecorationActivated(decorationId: String, locator: Locator, columnRect: Rect) {}
        fun onExternalLink(url: String) {}
        fun onFootnoteActivated(content: FootnoteContent, anchorRect: Rect) {}
        fun onFootnoteJumped(fromLocator: Locator, toLocator: Locator) {}
        fun onSelection(data: NativeSelectionAdapter.EnhancedSelectionData) {}
        fun onSelectionCancelled() {}
        fun onSelectionMenuTransientDismiss() {}
    }

    /**
     * charOffsetInChapter is -1 unless a caller passes one; the other four fields have no default.
     */
    private data class PendingSearchHighlight(
        val chapterIndex: Int,
        val query: String,
        val textBefore: String,
        val ordinalInHref: Int,
        val charOffsetInChapter: Int = -1,
    )

    /**
     * 脚注内容载体：
     *  - [html] 脚注内容 HTML
     *  - [title] 标题，可为 null
     *  - [sourceXhtmlHref] 脚注所在源 XHTML 的 href
     */
    data class FootnoteContent(val html: String, val title: String?, val sourceXhtmlHref: String)

    /** 可重排书源概况：总字节数与各章权重。 */
    private data class ReflowableSourceProfile(
        val totalBytes: Long,
        val chapterWeights: LongArray,
    )
}
