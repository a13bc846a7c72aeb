/*
 * Checks the WebViewClient that FeedbackBase builds. A link to a book file is taken over and
 * reported through both callbacks with its file type, while any other page is left for the web
 * view to load. Host is a do-nothing BaseActivity that only satisfies the constructor, and request
 * builds a main-frame GET WebResourceRequest for a URL.
 */
package com.solviria.app.page.book.detail.thirdparty

import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.databinding.ViewDataBinding
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.data.model.domain.book.BookFileType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackBaseTest {
    private class Host : BaseActivity<ViewDataBinding>() {
        override fun initView() {}
        override fun initData() {}
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun bookFileLinkGivesDownloadAndOtherPagesLoad() {
        val infos = mutableListOf<FeedbackBase.DownloadInfo>()
        val requests = mutableListOf<Pair<String, BookFileType>>()
        // The second lambda collects DownloadInfo values and the third collects (url, type) pairs;
        // the fourth is not checked here.
        val client = FeedbackBase(Host(), { infos += it }, { url, type -> requests += url to type }, {})
            .createWebViewClient()

        // false means the client does not take over, so the web view loads the page itself.
        assertFalse(client.shouldOverrideUrlLoading(null, request("https://books.example/md5/abc")))
        // An upper-case ".EPUB" followed by a query string is still taken over and typed as EPUB,
        // as the next two checks show.
        assertTrue(client.shouldOverrideUrlLoading(null, request("https://books.example/get/Book.EPUB?x=1")))

        assertEquals(listOf("https://books.example/get/Book.EPUB?x=1" to BookFileType.EPUB), requests)
        assertEquals(BookFileType.EPUB, infos.single().fileType)
    }
}
