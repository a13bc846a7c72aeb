/*
 * Shows footnote HTML in a focusable PopupWindow that holds a ScrollView wrapping a TextView,
 * sized from the measured content. The popupWindow and contentView fields are set by show and
 * cleared by onPopupDismissed. Calling show while the popup is open only swaps the text. The
 * dismiss listener is the single place where the onDismissed callback runs, whether the popup
 * closes through dismiss() or an outside touch. htmlToText removes links whose URL contains "#"
 * and routes the rest through onLinkClicked.
 */
package com.solviria.app.reader.page.note

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment.FootnoteContent
import palette.ColorPalette

/**
 * 脚注/注释浮层弹窗，以 [PopupWindow] 呈现脚注的 HTML 内容。
 * 支持 dismiss 回调、自适应锚点定位。
 */
class FootnotePopup(private val activity: Activity) {

    /**
     * Non-null from the end of show until the dismiss listener runs, so it doubles as the "is
     * open" state.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Holds the inner TextView, not the ScrollView that buildContentView returns, so updateContent
     * can restyle the text directly.
     */
    private var contentView: TextView? = null
    private var onDismissed: (() -> Unit)? = null
    private var onLinkClicked: ((String) -> Unit)? = null

    /** 设置链接点击回调 */
    fun setOnLinkClicked(callback: ((String) -> Unit)?) {
        // The rewritten link spans read this field when they are clicked, so a callback set after
        // show still applies to links already on screen.
        this.onLinkClicked = callback
    }

    /**
     * 在指定锚点附近显示脚注弹窗。
     *
     * @param parent 父 View，用于 PopupWindow 定位
     * @param content 脚注内容
     * @param anchorRect 锚点矩形，弹窗显示在该区域附近；为空时居中显示
     */
    fun show(parent: View, content: FootnoteContent, anchorRect: Rect) {
        // Reuses the open popup and only replaces its text, so size and position stay as first
        // measured. Longer new content scrolls inside the ScrollView.
        if (popupWindow?.isShowing == true) {
            updateContent(content)
            return
        }

        val textView = buildContentView(content)
        val config = parent.context.resources.displayMetrics
        // The content is capped at 90% of the display width and 60% of its height, for example 972
        // by 1440 px on a 1080 by 2400 display.
        val maxWidthPx = (config.widthPixels * 0.9f).toInt()
        val maxHeightPx = (config.heightPixels * 0.6f).toInt()

        // 测量内容尺寸，让弹窗自适应内容大小
        textView.measure(
            View.MeasureSpec.makeMeasureSpec(maxWidthPx, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(maxHeightPx, View.MeasureSpec.AT_MOST)
        )
        // With AT_MOST specs the measured size can be zero. In that case the popup falls back to
        // WRAP_CONTENT in the constructor below.
        val measuredWidth = textView.measuredWidth.coerceAtMost(maxWidthPx)
        val measuredHeight = textView.measuredHeight.coerceAtMost(maxHeightPx)

        // The final true makes the popup focusable. Together with isOutsideTouchable, a touch
        // outside closes it and fires the dismiss listener.
        val popup = PopupWindow(
            textView,
            if (measuredWidth > 0) measuredWidth else ViewGroup.LayoutParams.WRAP_CONTENT,
            if (measuredHeight > 0) measuredHeight else ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            isOutsideTouchable = true
            setBackgroundDrawable(ColorDrawable(ColorPalette.backgroundColor))
            elevation = 16f
            setOnDismissListener { onPopupDismissed() }
        }

        // An empty rect, such as one with zero width or height, centres the popup on the parent
        // instead of computing a placement.
        if (anchorRect.isEmpty) {
            popup.showAtLocation(parent, Gravity.CENTER, 0, 0)
        } else {
            // 定位：优先显示在锚点下方，空间不足则显示在上方
            val (x, y, gravity) = computePlacement(parent, anchorRect, popup)
            popup.showAtLocation(parent, gravity, x, y)
        }

        // Stored only after showAtLocation, so the isShowing check at the top sees this popup on
        // the next call.
        this.popupWindow = popup
    }

    /** 关闭弹窗并触发 onDismissed */
    fun dismiss() {
        // Does nothing when no popup is open. State is cleared later, in the dismiss listener, not
        // here.
        popupWindow?.dismiss()
        // dismiss 后由 setOnDismissListener 触发 onPopupDismissed
    }

    /** 设置 dismissed 回调 */
    fun setOnDismissed(block: (() -> Unit)?) {
        this.onDismissed = block
    }

    /** 更新已显示的弹窗内容 */
    fun updateContent(content: FootnoteContent) {
        // Does nothing if no popup has been built, or after dismissal has cleared contentView.
        contentView?.apply {
            text = htmlToText(context, content.html)
            setTextSize(ColorPalette.textSize)
            setTextColor(ColorPalette.textColor)
        }
    }

    private fun buildContentView(content: FootnoteContent): View {
        val ctx = activity
        // 16 dp converted to pixels, for example 42 px at a density of 2.625.
        val padding = (16 * ctx.resources.displayMetrics.density).toInt()
        val tv = TextView(ctx).apply {
            setPadding(padding, padding, padding, padding)
            setTextSize(ColorPalette.textSize)
            setTextColor(ColorPalette.textColor)
            text = htmlToText(ctx, content.html)
            // Without LinkMovementMethod the URLSpans would not receive clicks.
            movementMethod = LinkMovementMethod.getInstance()
        }
        contentView = tv
        return ScrollView(ctx).apply {
            addView(tv)
            isVerticalScrollBarEnabled = true
            setBackgroundColor(ColorPalette.backgroundColor)
        }
    }

    private fun htmlToText(ctx: Context, html: String): CharSequence {
        val spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        val ssb = SpannableStringBuilder(spanned)
        // 移除含 "#" 的锚点链接，其余链接保持可点击
        val spans = ssb.getSpans(0, ssb.length, URLSpan::class.java)
        for (span in spans) {
            // Spans with a null URL are left untouched and stay in the text.
            val url = span.url ?: continue
            // A "#" anywhere in the URL, as in "ch2.xhtml#n3", drops the link but keeps its text.
            if (url.contains("#")) {
                ssb.removeSpan(span)
            } else {
                // The span is replaced by a subclass over the same range with the same flags.
                // invoke returns Unit, so super.onClick runs only when no callback is set.
                val start = ssb.getSpanStart(span)
                val end = ssb.getSpanEnd(span)
                val flags = ssb.getSpanFlags(span)
                ssb.removeSpan(span)
                ssb.setSpan(object : URLSpan(url) {
                    override fun onClick(widget: View) {
                        onLinkClicked?.invoke(url) ?: super.onClick(widget)
                    }
                }, start, end, flags)
            }
        }
        return ssb
    }

    /**
     * 计算弹窗位置。
     * 优先显示在锚点下方；下方空间不足时显示在上方。
     */
    private fun computePlacement(
        parent: View,
        anchor: Rect,
        popup: PopupWindow
    ): Triple<Int, Int, Int> {
        val screenHeight = parent.context.resources.displayMetrics.heightPixels
        // This is the height passed to the constructor. If that was WRAP_CONTENT (a negative
        // constant), the first test below holds whenever spaceBelow is at least that value, which
        // favours placing the popup below.
        val popupHeight = popup.height
        val spaceBelow = screenHeight - anchor.bottom
        val spaceAbove = anchor.top

        val gap = 24  // px

        // Horizontally the popup is always pinned to the start edge.
        val x = 0
        val y: Int
        val gravity: Int

        // Example: screen 2400, anchor top 1800, bottom 1900, popup 1000. spaceBelow is 500 and
        // spaceAbove is 1800, so the popup goes above with y = 2400 - 1800 + 24 = 624 from the
        // bottom, which leaves 24 px between the popup and the anchor.
        if (spaceBelow >= popupHeight || spaceBelow >= spaceAbove) {
            // 显示在下方
            y = anchor.bottom + gap
            gravity = Gravity.TOP or Gravity.START
        } else {
            // 显示在上方
            y = screenHeight - anchor.top + gap
            gravity = Gravity.BOTTOM or Gravity.START
        }

        return Triple(x, y, gravity)
    }

    /** PopupWindow dismiss 回调 */
    private fun onPopupDismissed() {
        // The callback runs before the fields are cleared, so during it popupWindow still refers
        // to the closing popup.
        onDismissed?.invoke()
        popupWindow = null
        contentView = null
    }
}
