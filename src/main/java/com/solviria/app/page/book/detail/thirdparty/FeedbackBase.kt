package com.solviria.app.page.book.detail.thirdparty

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.web.CustomWebViewClient
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.data.model.domain.book.BookFileType

/**
 * Watches a third-party book page: a page or link that is itself a book file gives the download
 * info, and following such a link asks for the download; load errors are reported.
 */
class FeedbackBase(
    private val baseActivity: BaseActivity<*>,
    private val onDownInfoSuccess: (DownloadInfo) -> Unit,
    private val onDownloadRequest: (String, BookFileType) -> Unit,
    private val onReceivedError: () -> Unit,
) {
    /** Where the book file is and what kind it is. */
    data class DownloadInfo(val url: String, val fileType: BookFileType)

    fun createWebViewClient(): WebViewClient = object : CustomWebViewClient(baseActivity) {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            downloadInfoOf(url)?.let(onDownInfoSuccess)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val info = downloadInfoOf(request?.url?.toString()) ?: return false
            onDownInfoSuccess(info)
            onDownloadRequest(info.url, info.fileType)
            return true
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            onReceivedError()
        }
    }

    companion object {
        /** The download info of [url] when its path ends in a book file's extension. */
        fun downloadInfoOf(url: String?): DownloadInfo? {
            if (url.isNullOrEmpty()) return null
            val ext = Uri.parse(url).lastPathSegment?.substringAfterLast('.', "") ?: return null
            val type = BookFileType.fromExtension(ext)
            return if (BookFileType.isSupportedImportType(type)) DownloadInfo(url, type) else null
        }
    }
}
