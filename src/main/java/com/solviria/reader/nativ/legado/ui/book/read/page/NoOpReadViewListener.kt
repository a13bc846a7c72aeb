/*
 * Provides a ReadView.Callback whose event methods all do nothing.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page

import com.solviria.reader.nativ.legado.data.entities.BookProgress

/**
 * ReadView 回调的空实现：所有方法为空，onBackPressed 返回 false。
 */
internal object NoOpReadViewListener : ReadView.Callback {
    override fun onScrollEnd() {}
    override fun onPause() {}
    override fun onMenuShow() {}
    override fun onMenuHide() {}
    override fun onCenterTap() {}
    override fun onPageFlip() {}
    /**
     * This is not marked override, so it is reachable only through this object's own type and not
     * through ReadView.Callback.
     */
    fun onBackPressed(): Boolean = false
    override fun onProgressChanged(progress: BookProgress) {}
    override fun onLoadStart() {}
    override fun onRefresh() {}
    override fun onSearch(searchWord: String) {}
}
