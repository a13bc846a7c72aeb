/*
 * A floating button that keeps a last-in, first-out stack of reading positions to jump back to.
 * pushReturn adds a position and shows the button. A click pops the newest position and passes it
 * to onReturnRequested, and the button hides once the stack is empty. A long click clears the
 * stack.
 */
package com.solviria.app.reader.page.note

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.readium.r2.shared.publication.Locator

class ReturnFab @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FloatingActionButton(context, attrs, defStyleAttr) {

    companion object

    private data class ReturnEntry(val fromLocator: Locator, val pushedAt: Long)

    /**
     * The newest entry is at the end, where pushReturn adds and navigateBack removes.
     */
    private val returnStack = ArrayDeque<ReturnEntry>()

    val stackDepth: Int get() = returnStack.size

    var onReturnRequested: ((Locator) -> Unit)? = null

    init {
        visibility = GONE
        setOnClickListener { onReturnClick(it) }
        setOnLongClickListener { onReturnLongClick(it) }
    }

    private fun onReturnClick(view: View) {
        navigateBack()
    }

    private fun onReturnLongClick(view: View): Boolean {
        clearStack()
        // Returning true consumes the long press, so no click follows it.
        return true
    }

    // 取出最近一条返回记录并请求跳转；栈空时隐藏按钮
    fun navigateBack() {
        // A click on an empty stack only hides the button and reports nothing.
        val entry = returnStack.removeLastOrNull() ?: run {
            visibility = GONE
            return
        }
        // With no callback set, the entry is still popped and discarded.
        onReturnRequested?.invoke(entry.fromLocator)
        if (returnStack.isEmpty()) {
            visibility = GONE
        }
    }

    fun pushReturn(fromLocator: Locator) {
        returnStack.addLast(ReturnEntry(fromLocator, System.currentTimeMillis()))
        visibility = VISIBLE
    }

    fun clearStack() {
        returnStack.clear()
        visibility = GONE
    }
}
