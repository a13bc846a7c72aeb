/*
 * Draws a pinned language-label header over the top of a RecyclerView of voice items, driven by
 * the adapter's LANG_LABEL view type. On each onDrawOver pass it finds the nearest label at or
 * above the first visible row and inflates a new header view for it. It binds that view through
 * the adapter, then measures and lays it out at the top of the parent. If the next label's row is
 * on screen and has reached the header's bottom edge, the header is drawn shifted up by the
 * overlap, so the next label pushes it out. Otherwise it is drawn in place.
 */
package com.solviria.app.reader.widget

import android.graphics.Canvas
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.ui.VoiceItemType
import com.solviria.app.reader.widget.voice.VoiceAdapter

/**
 * 悬浮列表标签 装饰类
 */
class LangStickyHeaderDecoration(
    private val adapter: VoiceAdapter
) : RecyclerView.ItemDecoration() {

    companion object {}

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // No space is reserved for the header, so it is drawn over the top rows instead of pushing
        // them down.
        super.getItemOffsets(outRect, view, parent, state)
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // 先确保父类原始内容已经绘制完毕 再绘制新的内容
        super.onDrawOver(c, parent, state)
        // The list must use a LinearLayoutManager; any other layout manager makes this cast throw.
        val layoutManager : LinearLayoutManager = parent.layoutManager as LinearLayoutManager
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        // NO_POSITION comes back when no child is laid out, for example on an empty list.
        if (firstVisiblePosition == RecyclerView.NO_POSITION) return
        // 1. 获取当前位置之前的最后一个边界Position
        val currentLabelPos = findPreviousLabelPosition(firstVisiblePosition)
        // Rows above the first label have no header, so nothing is pinned while they are at the
        // top.
        if (currentLabelPos == RecyclerView.NO_POSITION) return
        // 2. 找到下一个边界Position
        val nextLabelPosition = findNextLabelPosition(currentLabelPos)
        // create header view
        val currentHeader = createStickyHeader(currentLabelPos, parent) ?: return

        // 3. 碰撞检测
        val nextLabelView = if (nextLabelPosition != RecyclerView.NO_POSITION)
            // findViewByPosition gives null when the next label row is not laid out, which leads
            // to the plain draw below.
            layoutManager.findViewByPosition(nextLabelPosition) else null
        // For example, with a 48px header, a next label whose top is at 30 overlaps it and is
        // handled as a collision.
        if (nextLabelView != null && nextLabelView.top <= currentHeader.bottom) {
            checkCollision(parent, currentHeader, nextLabelView, c)
        } else {
            drawStickyHeader(c, currentHeader)
        }
    }

    // 把header画上去
    private fun drawStickyHeader(c: Canvas, header: View) {
        c.save() // 非常重要 避免全局的 view canvas 干扰
        c.translate(0f, 0f)
        // The header was laid out at (0,0), so it draws along the top edge of the RecyclerView's
        // canvas.
        header.draw(c)
        c.restore()
    }


    private fun findNextLabelPosition(position: Int): Int {
        // Linear scan by view type that starts strictly after the given position, so a label never
        // finds itself as its own next label.
        for (i in position + 1 until adapter.itemCount) {
            if (adapter.getItemViewType(i) == VoiceItemType.LANG_LABEL.value) {
                return i
            }
        }
        return RecyclerView.NO_POSITION
    }

    private fun findPreviousLabelPosition(position: Int): Int {
        // The scan includes the position itself, so a label sitting at the top acts as its own
        // header.
        for (i in position downTo 0) {
            if (adapter.getItemViewType(i) == VoiceItemType.LANG_LABEL.value) {
                return i
            }
        }
        return RecyclerView.NO_POSITION
    }

    // 两个 sticky view 的碰撞检测: 下一个header顶到当前header时 将当前header上移绘制
    private fun checkCollision(
        parent: RecyclerView,
        currentHeader: View?,
        nextHeader: View,
        c: Canvas
    ) {
        // 获取第一个visual item
        val firstVisibleView = parent.getChildAt(0) ?: return
        // The header is laid out at y=0, so a 48px header gives 48.
        val currentBottom = currentHeader!!.bottom

        // 现在判断nextHeaderTop
        if (nextHeader.top <= currentBottom) {
            // save/restore keeps the translation from leaking into any drawing done after this
            // decoration.
            c.save()
            // Shifts the current header up by the overlap. For example, next top 20 and bottom 48
            // draws it 28px higher.
            c.translate(0f, (nextHeader.top - currentBottom).toFloat())
            currentHeader.draw(c)
            c.restore()
        }
    }

    // 没有采用render 直接走viewholder
    private fun createStickyHeader(itemPosition: Int, parent: RecyclerView): View? {
        if (itemPosition == RecyclerView.NO_POSITION) return null
        // Only label rows can be bound into the label view holder below.
        if (adapter.getItemViewType(itemPosition) != VoiceItemType.LANG_LABEL.value) return null

        // Inflating with the parent but attachToRoot false gives the view RecyclerView layout
        // params without adding it to the list.
        val headerView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_lang_sticky, parent, false)

        val headerHolder : VoiceAdapter.LangLabelViewHolder = VoiceAdapter.LangLabelViewHolder(headerView)
        // Binding through the adapter's own onBindViewHolder makes the header show the same label
        // text as the list row.
        adapter.onBindViewHolder(headerHolder, itemPosition)

        measureAndLayoutHeader(parent, headerHolder.itemView)
        // 使用独立的ViewHolder来管理Sticky Header
        val header = headerHolder.itemView
        return header
    }

    // 确保 header 正确 measure 和 layout
    private fun measureAndLayoutHeader(parent: RecyclerView, header: View) {
        // For example, a 1080px-wide parent with 16px padding on each side and a MATCH_PARENT
        // header gives an exact width of 1048.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        // UNSPECIFIED height lets a wrap-content header take its natural height.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)

        val childWidthSpec = ViewGroup.getChildMeasureSpec(
            widthSpec,
            parent.paddingLeft + parent.paddingRight,
            header!!.layoutParams.width
        )

        val childHeightSpec = ViewGroup.getChildMeasureSpec(
            heightSpec,
            parent.paddingTop + parent.paddingBottom,
            header!!.layoutParams.height
        )

        header!!.measure(childWidthSpec, childHeightSpec)
        // The view is laid out at the origin, so its bottom equals its measured height, which the
        // collision check compares against.
        header!!.layout(0, 0, header!!.measuredWidth, header!!.measuredHeight)
    }

}
