/*
 * Shows a third-party book detail page in a WebView, with a bottom download/add-to-shelf area that
 * the view model's download state reveals or hides. initView configures the WebView and routes its
 * callbacks to this fragment and the view model: download info, download requests, load errors and
 * progress. initVMData reads Params from the arguments, observes three view-model streams and only
 * then calls loadParams. The page URL arrives through pageLoadUiState, and a later timeout
 * replaces the content with a timeout layout unless the page already reached 100% without an
 * error. Depending on Params.showMoreEditions, the bottom area either slides vertically or
 * animates its width split with the more-editions button, and each path has its own state flag and
 * animator.
 */
package com.solviria.app.page.book.detail.thirdparty

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.core.extensions.updateLayoutMarginStart
import com.solviria.app.core.extensions.updateLayoutWidth
import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.page.book.detail.BaseBookDetailFragment
import com.solviria.app.page.book.detail.BaseBookDetailParam
import com.solviria.data.model.book.BookSource
import app.ui.binding.FragmentThirdPartyBookDetailBinding
import logging.Logger
import navigation.FragmentRoute
import navigation.SearchState
import navigation.navigateBack
import uistate.DownloadUiState
import uistate.PageLoadUiState
import app.web.CustomWebChromeClient
import app.web.WebViewSetup as WebViewConfigurator

class ThirdPartyBookDetailFragment : BaseBookDetailFragment<FragmentThirdPartyBookDetailBinding,
        ThirdPartyBookDetailViewModel>(R.layout.fragment_third_party_book_detail) {
    /**
     * Reads the slide distance first, then wires the WebView only when the host is a BaseActivity.
     * The return inside the inline let leaves initView itself, so without a BaseActivity the
     * WebView keeps its default clients and no progress, download or error callbacks reach this
     * fragment.
     */
    override fun initView() {
        translationOffset = (resources.getDimensionPixelSize(com.readify.app.cn.R.dimen.dp_76)) * 1f
        (activity as? BaseActivity<*>).let { baseActivity ->
            if (baseActivity == null) {
                Logger.info(TAG, "initView: baseActivity is null")
                // A load error reported by the WebViewClient only sets loadError, which the
                // timeout branch of onPageLoadState reads later.
                return
            }
            // 获取 WebView
            val webView = binding.webView
            // 1. 配置 WebView
            WebViewConfigurator().install(activity, webView)
            // 2. 初始化 FeedbackBase
            val _feedbackBase = FeedbackBase(
                baseActivity = baseActivity,
                onDownInfoSuccess = { info -> onDownloadInfo(info) },
                onDownloadRequest = { _, type -> onDownloadRequest(type) },
                onReceivedError = {
                    Logger.warn(TAG, "onReceiveError: url=${webView.url}")
                    loadError = true
                }
            )
            // 3. 设置 WebViewClient
            webView.webViewClient = _feedbackBase.createWebViewClient()
            // 4. 设置 WebChromeClient
            webView.webChromeClient = CustomWebChromeClient(
                activity = baseActivity,
                onProgressChanged = {
                    onProgressChanged(it)
                },
                onReceivedTitle = {
                    onTitleChanged(it)
                },
            )
        }
    }

    /**
     * The bar is hidden only at 100. Reaching 100 marks the page loaded, notifies the view model
     * and may run the panel-removal script. Nothing guards against a second 100, so every such
     * report repeats all three steps.
     */
    private fun onProgressChanged(progress: Int) {
        Logger.info(TAG, "initView: webChromeClient:newProgress=$progress")
        binding.progressBar.apply {
            this.progress = progress
            visibility = if (progress < 100) View.VISIBLE else View.GONE
        }
        if (progress == 100) {
            pageLoaded = true
            viewModel.onPageLoadFinished()
            // 检测书库并执行安娜书库独有交互
            executeAnnasSpecificActions()
        }
    }

    private fun onTitleChanged(title: String) {

    }

    private fun onDownloadInfo(info: FeedbackBase.DownloadInfo) {
        viewModel.onDownloadInfo(info)
    }

    private fun onDownloadRequest(fileType: BookFileType) {
        viewModel.requestDownload(fileType)
    }

    override fun getFragmentId(): Int {
        return 0x44
    }

    /**
     * WebView history is consumed first, one page per press. Only when there is no page to go back
     * to does the view model's answer decide whether the press is handled.
     */
    override fun onBackPressed(): Boolean {
        val webView = binding.webView
        return if (webView.canGoBack()) {
            webView.goBack()
            true
        } else {
            viewModel.onBackPressed()
        }
    }

    /**
     * Null when the arguments lack a "params" entry; buildRoute stores it under this same key.
     * initVMData treats null as a reason to leave the page.
     */
    private val paramsLazy = lazy {
        arguments?.getParcelable<Params>("params")
    }
    private val params by paramsLazy

    /**
     * 平移偏移量（像素）
     * 从 R.dimen.dp_76 读取
     */
    private var translationOffset: Float = 0f

    /**
     * 页面是否已成功加载
     * 用于判断超时后是否应该显示超时 UI
     */
    private var pageLoaded = false

    /**
     * 页面加载是否有错误
     */
    private var loadError = false

    /**
     * Shared by both bottom animations. ANIMATING holds from onAnimationStart until
     * onAnimationEnd, and the direction of a running animation is kept separately in
     * translationToVisible or btnWeightToVisible.
     */
    private enum class ViewState {
        HIDDEN,
        ANIMATING,
        VISIBLE,
    }

    /**
     * 底部下载/加入书架容器的视图状态（用于平移动画状态判断）
     */
    private var viewState = ViewState.HIDDEN

    /**
     * 底部下载按钮/加书按钮按钮的视图状态（用于布局大小动画状态判断）
     */
    private var btnViewState = ViewState.HIDDEN

    /**
     * Kept so that a newer request can cancel an animation that is still running.
     */
    private var translationAnimator: ObjectAnimator? = null

    /**
     * 最近一次平移动画的目标是否为“显示”
     */
    private var translationToVisible = false
    /**
     * Same role as translationAnimator, but for the width split between the two bottom buttons.
     */
    private var btnWeightAnimator: ValueAnimator? = null
    /**
     * Target of the latest width animation, so a repeated show request can be ignored while one is
     * running.
     */
    private var btnWeightToVisible = false

    /**
     * Runs in a fixed order: host check, params check, base init, three observers, and finally
     * loadParams.
     */
    override fun initVMData() {
        (activity as? BaseActivity<*>).let {
            if (it == null) {
                Logger.info(TAG, "initVMData: baseActivity is null")
                return
            }
            this.params.let { params ->
                if (params == null) {
                    Logger.info(TAG, "initVMData: params is null")
                    // With no params the page cannot load anything, so it navigates back with a
                    // cancel state. The return skips super.initVMData and every observer.
                    it.navigateBack(SearchState.CancelState)
                    return
                }
                super.initVMData()
                viewModel.downloadUiState.observe(viewLifecycleOwner) { uiState ->
                    onDownloadUiState(params, uiState)
                }
                viewModel.pageLoadUiState.observe(viewLifecycleOwner) { pageLoadUiState ->
                    onPageLoadState(pageLoadUiState)
                }
                viewModel.showMoreEditions.observe(viewLifecycleOwner) { showMoreEditions ->
                    onShowMoreEditionsChanged(showMoreEditions)
                }
                // Called last, after all three observers are attached to the view lifecycle.
                viewModel.loadParams(params)
            }
        }
    }

    /**
     * 处理更多编辑选项变化
     *
     * 这里不处理动画，直接显示/隐藏
     *
     * @param showMoreEditions 是否显示更多编辑版本
     */
    private fun onShowMoreEditionsChanged(showMoreEditions: Boolean) {
        updateMoreEditionsLayout(showMoreEditions)
    }

    /**
     * Sets the end layout directly, without animating. True slides the container fully up, gives
     * the more-editions button 316 and the download view 0 plus a start margin. False pushes the
     * container down by translationOffset and gives the download view 192 with no margin. Only
     * viewState is updated here, not btnViewState.
     */
    private fun updateMoreEditionsLayout(showMoreEditions: Boolean) {
        if (showMoreEditions) {
            binding.bottomContainer.translationY = 0f
            viewState = ViewState.VISIBLE
            binding.moreEditionsBtn.updateLayoutWidth(316f)
            binding.downloadAddView.updateLayoutWidth(0f)
            binding.downloadAddView.updateLayoutMarginStart(
                resources.getDimensionPixelSize(com.readify.app.cn.R.dimen.dp_10)
            )
        } else {
            binding.bottomContainer.translationY = translationOffset
            viewState = ViewState.HIDDEN
            binding.moreEditionsBtn.updateLayoutWidth(0f)
            binding.downloadAddView.updateLayoutWidth(192f)
            binding.downloadAddView.updateLayoutMarginStart(0)
        }
    }

    /**
     * 处理下载/加入书架的UI状态变化
     * @param params 参数
     * @param uiState UI状态
     */
    private fun onDownloadUiState(params: Params, uiState: DownloadUiState) {
        // The button contents always follow the state. Only the motion differs: width re-split
        // when more editions are shown, vertical slide otherwise.
        updateDownloadAddView(uiState)
        if (params.isShowMoreEditions()) {
            updateBtnWeight(uiState)
        } else {
            updateBottomContainerTranslation(uiState)
        }
    }

    /**
     * 更新底部下载/加入书架容器的平移位置
     *
     * ## 动画方向逻辑
     *
     * - 加载完成（uiState=true）：向上平移（translationOffset → 0）
     * - 加载中（uiState=false）：向下平移（0 → translationOffset）
     *
     * @param uiState 页面加载成功状态
     */
    private fun updateBottomContainerTranslation(uiState: DownloadUiState) {
        Logger.debug(TAG, "updateBottomContainerTranslationY: uiState=$uiState")
        // The target direction comes from loadingSuccess: true shows the container, false hides
        // it.
        val loadingSuccess = uiState.loadingSuccess()

        /*------------------------------------------------------------------------------------------
         * 处理防抖
         */
        // 当前是隐藏状态，并且要显示目标也是“隐藏”，那没啥可做的，直接返回 RETURN
        if (!loadingSuccess && viewState == ViewState.HIDDEN) {
            // A hide request that arrives while a hide is still animating is not filtered here. It
            // cancels that animation and starts again from 0.
            return
        }
        // 当前是显示状态，并且要动画目标也是“显示”，那没啥可做的，直接返回 RETURN
        if (loadingSuccess && (viewState == ViewState.VISIBLE ||
                    (viewState == ViewState.ANIMATING && translationToVisible))
        ) {
            // A show request is dropped if the container is already shown or a show is running. A
            // show that arrives during a hide does not return here and reverses the motion.
            return
        }

        /*------------------------------------------------------------------------------------------
         * 处理动画执行/打断
         */
        val from: Float
        val to: Float
        // The start value is a fixed endpoint, not the container's current translationY. For
        // example, showing always runs from translationOffset to 0, whatever position an
        // interrupted hide had reached.
        if (!loadingSuccess) {
            // ⬇️ 加载状态：向下平移（隐藏底部容器）
            from = 0f                  // 初始位置：原位（正常位置）
            to = translationOffset     // 目标位置：向下偏移位置
        } else {
            // ⬆️ 加载成功：向上平移（显示底部容器）
            from = translationOffset   // 初始位置：向下偏移后的位置
            to = 0f                    // 目标位置：原位（正常位置）
        }

        // 先执行打断
        translationAnimator?.cancel()

        // 开始执行动画
        val animator = ObjectAnimator.ofFloat(
            binding.bottomContainer,
            "translationY",
            from,
            to
        ).apply {
            // Both bottom animations last 300 ms.
            duration = 300
            interpolator = AccelerateDecelerateInterpolator()

            // 添加监听器，动画完成时释放锁
            addListener(object : AnimatorListenerAdapter() {
                // The animation reports its start once start() is called, so viewState becomes
                // ANIMATING right after the older animator was cancelled.
                override fun onAnimationStart(animation: Animator) {
                    // 锁定，标记为“正在动画”
                    viewState = ViewState.ANIMATING
                }

                // Also fires when cancel() interrupts this animator. The older animator therefore
                // writes its own target state first, and the replacement's onAnimationStart then
                // overwrites it with ANIMATING.
                override fun onAnimationEnd(animation: Animator) {
                    // 释放锁，标记为“动画结束”
                    viewState = when (loadingSuccess) {
                        true -> ViewState.VISIBLE
                        false -> ViewState.HIDDEN
                    }
                }
            })
        }
        // Set before start so the debounce check above sees the direction of the running
        // animation.
        translationToVisible = loadingSuccess
        animator.start()
        translationAnimator = animator
    }

    /**
     * 更新底部下载按钮/加入书架的按钮的大小比重
     * @param uiState UI状态
     */
    private fun updateBtnWeight(uiState: DownloadUiState) {
        Logger.debug(TAG, "updateBtnWeightInBottomContainer: uiState=$uiState")
        // Uses the same debounce rules as the translation path, but with btnViewState and
        // btnWeightToVisible.
        val loadingSuccess = uiState.loadingSuccess()

        /*------------------------------------------------------------------------------------------
         * 处理防抖
         */
        // 当前是隐藏状态，并且要显示目标也是“隐藏”，那没啥可做的，直接返回 RETURN
        if (!loadingSuccess && btnViewState == ViewState.HIDDEN) {
            // The download view is already at its collapsed width.
            return
        }
        // 当前是显示状态，并且要动画目标也是“显示”，那没啥可做的，直接返回 RETURN
        if (loadingSuccess && (btnViewState == ViewState.VISIBLE ||
                    (btnViewState == ViewState.ANIMATING && btnWeightToVisible))
        ) {
            // The download view is already expanded, or is expanding.
            return
        }

        /*------------------------------------------------------------------------------------------
         * 处理动画执行/打断
         */
        // 先执行打断
        btnWeightAnimator?.cancel()

        // 开始执行动画
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            // A 0-to-1 value is mapped onto the widths. Hiding reverses the fraction, so every run
            // starts from one full endpoint rather than the current width.
            duration = 300L
            addUpdateListener { anim ->
                val fraction =
                    if (loadingSuccess) anim.animatedValue as Float else 1f - (anim.animatedValue as Float)
                // The download view gets 192 times the fraction, and the more-editions button gets
                // 316 minus that. For example, a fraction of 0.5 gives 96 and 220. Shown ends at
                // 192 and 124, and hidden ends at 0 and 316.
                val nativeParams = 192 * fraction
                val addParams = 316f - nativeParams
                binding.downloadAddView.updateLayoutWidth(nativeParams)
                binding.moreEditionsBtn.updateLayoutWidth(addParams)
            }
            // 添加监听器，动画完成时释放锁
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    // 锁定，标记为“正在动画”
                    btnViewState = ViewState.ANIMATING
                }

                // Like the translation listener, this also runs on cancel(), before the
                // replacement animator marks ANIMATING.
                override fun onAnimationEnd(animation: Animator) {
                    // 释放锁，标记为“动画结束”
                    btnViewState = when (loadingSuccess) {
                        true -> ViewState.VISIBLE
                        false -> ViewState.HIDDEN
                    }
                }
            })
        }
        // Recorded before start for the same reason as translationToVisible.
        btnWeightToVisible = loadingSuccess
        animator.start()
        btnWeightAnimator = animator
    }

    /**
     * 处理页面加载状态
     *
     * @param uiState 页面加载状态
     */
    private fun onPageLoadState(uiState: PageLoadUiState) {
        // A URL state shows the content and loads the page. A timeout hides the content only if
        // the page never reached 100% or an error was reported.
        when (uiState) {
            is PageLoadUiState.LoadUrlUiState -> {
                updateContentVisibility(true)
                val webUrl = uiState.webUrl()
                Logger.debug(TAG, "observe pageLoadUiState: webUrl=$webUrl")
                binding.webView.loadUrl(webUrl)
            }

            PageLoadUiState.TimeoutUiState -> {
                // Example: if progress reached 100 but onReceivedError fired, loadError is true,
                // so the timeout layout is still shown.
                if (pageLoaded && !loadError) {
                    Logger.debug(TAG, "observe pageLoadUiState->TimeoutUiState: but success already!")
                } else {
                    updateContentVisibility(false)
                }
            }
        }
    }

    /**
     * 更新内容-超时页面的可见性
     */
    private fun updateContentVisibility(isContentVisible: Boolean) {
        // The content and the timeout container are always opposite: exactly one of them is
        // VISIBLE and the other is GONE.
        Logger.debug(TAG, "updateContentAndTimeoutLayoutVisible: showContent=$isContentVisible")
        binding.contentLayout.visibility = when (isContentVisible) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        binding.timeoutLayout.timeoutContainer.visibility = when (isContentVisible) {
            true -> View.GONE
            false -> View.VISIBLE
        }
    }

    /**
     * 更新[下载按钮] + [加入书架按钮]的展示状态
     * @param state 状态值
     */
    private fun updateDownloadAddView(state: DownloadUiState) {
        // The download view itself decides how to present the state; this only forwards the button
        // state derived from the UI state.
        binding.downloadAddView.updateState(state.buttonState())
    }

    /**
     * Arguments passed to the page through the fragment Bundle. Everything except nativeUUID and
     * searchKey is private and reached only through the getters below.
     */
    data class Params(
        override val nativeUUID: String,
        override val searchKey: SearchKey,
        private val webUrl: String,
        private val title: String,
        private val author: String,
        private val cover: String,
        private val thirdPartySource: BookSource.ThirdPartySource,
        private val showMoreEditions: Boolean = false,
    ) : BaseBookDetailParam(
        nativeUUID,
        searchKey,
    ), Parcelable {
        fun getWebUrl(): String {
            return webUrl
        }

        fun getTitle(): String {
            return title
        }

        fun getAuthor(): String {
            return author
        }

        fun getCover(): String {
            return cover
        }

        fun getThirdPartySource(): BookSource.ThirdPartySource {
            return thirdPartySource
        }

        fun isShowMoreEditions(): Boolean {
            return this.showMoreEditions
        }

        /**
         * No file descriptors are written, so there are no content flags.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * The write order must match createFromParcel field for field; reordering either side
         * shifts every later value.
         */
        override fun writeToParcel(
            dest: Parcel,
            flags: Int
        ) {
            dest.writeString(nativeUUID)
            dest.writeParcelable(searchKey, flags)
            dest.writeString(webUrl)
            dest.writeString(title)
            dest.writeString(author)
            dest.writeString(cover)
            dest.writeParcelable(thirdPartySource, flags)
            // The Boolean is stored as an int, 1 or 0, and read back as true for any nonzero
            // value.
            dest.writeInt(if (showMoreEditions) 1 else 0)
        }

        /**
         * The companion is named CREATOR, which is where the Parcelable framework looks for the
         * creator. Its two invoke overloads let callers build Params with their own parameter
         * names: one passes fromBookReadPage through as showMoreEditions, and the other ignores
         * isClearStack, leaves showMoreEditions false and wraps any non-third-party source in a
         * ThirdPartySource with a null first argument and the source's name.
         */
        companion object CREATOR : Parcelable.Creator<Params> {
            /**
             * Each read uses !!, so a parcel written with null strings or parcelables throws here
             * instead of yielding a partly empty Params.
             */
            override fun createFromParcel(source: Parcel): Params {
                return Params(
                    nativeUUID = source.readString()!!,
                    searchKey = source.readParcelable<SearchKey>(
                        Params::class.java.classLoader
                    )!!,
                    webUrl = source.readString()!!,
                    title = source.readString()!!,
                    author = source.readString()!!,
                    cover = source.readString()!!,
                    thirdPartySource = source.readParcelable<BookSource.ThirdPartySource>(
                        Params::class.java.classLoader
                    )!!,
                    showMoreEditions = source.readInt() != 0,
                )
            }

            /**
             * Used by the framework when it unparcels arrays; the slots start as null.
             */
            override fun newArray(size: Int): Array<Params?> {
                return arrayOfNulls(size)
            }

            /**
             * The search results' names: the detail link, the cover address and the store. A page
             * opened from the book being read offers the book's other editions.
             */
            operator fun invoke(
                nativeUUID: String,
                searchKey: SearchKey,
                searchBookDetailUrl: String,
                title: String,
                author: String,
                coverUrl: String,
                bookSource: BookSource.ThirdPartySource,
                fromBookReadPage: Boolean,
            ): Params = Params(nativeUUID, searchKey, searchBookDetailUrl, title, author, coverUrl, bookSource, fromBookReadPage)

            /** The advanced search's names; the back stack it clears is the caller's to handle. */
            operator fun invoke(
                bookId: String,
                key: SearchKey,
                thirdPartyBookDetailUrl: String,
                title: String,
                author: String,
                cover: String,
                source: BookSource,
                @Suppress("UNUSED_PARAMETER") isClearStack: Boolean,
            ): Params = Params(
                bookId, key, thirdPartyBookDetailUrl, title, author, cover,
                source as? BookSource.ThirdPartySource ?: BookSource.ThirdPartySource(null, source.sourceName),
            )
        }

    }

    /**
     * 执行安娜专属交互
     */
    private fun executeAnnasSpecificActions() {
        Logger.debug(TAG, "executeAnnasSpecificActions")
        // The view model decides whether the loaded page needs the panel removed; nothing runs
        // otherwise.
        if (viewModel.shouldRemoveFastDownloadPanel()) {
            Logger.debug(TAG, "executeAnnasSpecificActions: 需要删除安娜书库快速下载面板")
            removeAnnasFastDownloadPanel()
        }
    }

    /**
     * 删除[安娜书库]的[快速下载]面板
     */
    private fun removeAnnasFastDownloadPanel() {
        // With a delay of 0 the script is queued on the WebView's message queue, so it runs after
        // the current progress callback returns, not inside it.
        Logger.debug(TAG, "removeAnnasFastDownloadPanel")
        val webView = binding.webView
        // 投递到 WebView 的消息队列中执行
        webView.postDelayed({
            try {
                // The script is built at run time, so it reflects the view model's state at that
                // moment.
                val removeScript = viewModel.buildRemoveFastDownloadPanelScript()
                Logger.debug(TAG, "removeAnnasFastDownloadPanel: 执行 JavaScript 代码")
                // The result arrives asynchronously as a string and is only logged.
                binding.webView.evaluateJavascript(removeScript) { result ->
                    Logger.debug(TAG, "removeAnnasFastDownloadPanel: JavaScript 执行结果: $result")
                }
            } catch (e: Exception) {
                // Any exception from building or running the script is logged and swallowed, so
                // the page stays usable.
                Logger.error(TAG, "removeAnnasFastDownloadPanel: 执行 JavaScript 出错", e)
            }
        }, 0)
    }

    /**
     * Teardown happens in this order: stop the page, drop history and cache, replace the clients
     * with no-op ones so late callbacks no longer reach this fragment or its view model, detach
     * the WebView, destroy it last, then call the base teardown.
     */
    override fun onDestroyView() {
        binding.webView.apply {
            // 1. 停止加载
            loadUrl("about:blank")
            // The blank page is loaded first and then any pending load is stopped.
            stopLoading()

            // 2. 清除历史记录和缓存
            clearHistory()
            // Passing true also clears disk-cached files, not only memory.
            clearCache(true)

            // 3. 移除子视图
            removeAllViews()

            // 4. 替换为空的 WebChromeClient 和 WebViewClient
            webChromeClient = object : WebChromeClient() {}
            // The empty clients stand in for the FeedbackBase and CustomWebChromeClient ones,
            // whose lambdas refer to this fragment.
            webViewClient = object : WebViewClient() {}

            // 5. 从父布局中移除
            (parent as? ViewGroup)?.removeView(this)

            // 6. 销毁WebView（必须在最后调用）
            destroy()
        }
        // Called after destroy(), while binding is still readable above.
        super.onDestroyView()
    }

    companion object {
        /**
         * Log tag used by every message in this fragment.
         */
        private const val TAG = "ThirdPartyBookDetailFragment"

        /** The page as a fragment, for a container that shows it. */
        fun createLaunchRequest(params: Params): androidx.fragment.app.Fragment = buildRoute(params).createFragment()

        /**
         * The fragment class and a Bundle holding the Params under "params", the key that
         * paramsLazy reads.
         */
        fun buildRoute(params: Params): FragmentRoute {
            return FragmentRoute(
                ThirdPartyBookDetailFragment::class,
                Bundle()
                    .apply {
                        putParcelable("params", params)
                    },
            )
        }
    }
}
