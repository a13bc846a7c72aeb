/*
 * Shows a recommended book's details. The book arrives serialized in the launch bundle and is
 * handed to the view model, and the activity then renders the view model's state. Each cover load
 * also builds a blurred background copy of the cover. The add and start-reading states become
 * LoadingButtonView data, clicks go back to the view model, and one enabled flag switches both
 * buttons together.
 */
package com.solviria.app.page.category.recommend

import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.core.view.isVisible
import app.ui.binding.ActivityRecommendBookDetailBinding
import app.uistate.HomeRecommendBookUiState
import jp.wasabeef.blurry.Blurry
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.extensions.setOnSafeClick as setThrottledClick
import com.solviria.app.core.utils.BlurUtils
import com.solviria.app.core.utils.ImageLoader
import com.solviria.app.core.utils.ViewUtils
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.page.book.detail.openlibrary.uistate.BookDetailUiState.AddState
import com.solviria.app.page.category.recommend.widget.LoadingButtonView
import logging.Logger
import navigation.NavigationRequest

class RecommendBookDetailActivity : BaseVMActivity<ActivityRecommendBookDetailBinding, BookRecommendDetailViewModel>(R.layout.activity_recommend_book_detail) {
    companion object {
        /** The home page's name for [createIntent]. */
        fun newIntent(recommendBook: RecommendBookInfo): NavigationRequest = createIntent(recommendBook)

        /**
         * Packs the book under the key "book_detail_info", which observeViewModel reads back with
         * the same literal; changing only one side leaves the activity with a null book.
         */
        fun createIntent(recommendBook: RecommendBookInfo): NavigationRequest {
            val bundle = Bundle()
            bundle.putSerializable("book_detail_info", recommendBook)
            return NavigationRequest(RecommendBookDetailActivity::class.java, bundle)
        }
    }


    override fun getBindingVariableId(): Int {
        return 48
    }


    /**
     * ADDING_TO_BOOKSHELF shows the spinner, ADDED_CONVERT_SUCCESS switches to the already-added
     * text, and any other state shows the plain add text.
     */
    private fun buildAddToShelfState(currentAddState: AddState): LoadingButtonView.LoadingButtonViewData {
        return LoadingButtonView.LoadingButtonViewData(
            isLoading = currentAddState == AddState.ADDING_TO_BOOKSHELF,
            textId = if (currentAddState == AddState.ADDED_CONVERT_SUCCESS) com.readify.app.cn.R.string.str_add_to_shelf_already else com.readify.app.cn.R.string.str_add_to_shelf,
            bgColor = com.readify.app.cn.R.color.core_color_secondary_btn_bg_normal,
            indicatorColorAndTxtColor = com.readify.app.cn.R.color.core_color_text_1
        )
    }

    /**
     * Only the loading flag depends on the state; text and colours are fixed. The spinner shows
     * while the observed start-reading state equals ADDING_TO_BOOKSHELF.
     */
    private fun buildStartReadingState(currentAddState: AddState): LoadingButtonView.LoadingButtonViewData {
        return LoadingButtonView.LoadingButtonViewData(
            isLoading = currentAddState == AddState.ADDING_TO_BOOKSHELF,
            textId = com.readify.app.cn.R.string.str_start_reading,
            bgColor = com.readify.app.cn.R.color.core_color_8731ff,
            indicatorColorAndTxtColor = com.readify.app.cn.R.color.core_color_white
        )
    }

    /**
     * Blurs twice: BlurUtils first produces a blurred bitmap, then Blurry blurs that again at
     * radius 25 with sampling 10 and draws it into the background view.
     */
    private fun loadBlurredCover(drawable: Drawable) {

        Logger.debug(logTag, "loadCover:initBlurView!")
        val bitmap = BlurUtils.toBitmap(drawable)
        Logger.debug(
            logTag,
            "loadCover:initBlurView!w=${bitmap.width} h=${bitmap.height}"
        )
        val newBitmap = BlurUtils.blur(bitmap)
        Logger.debug(
            logTag,
            "loadCover:initBlurView222!newBitmap w=${newBitmap.width} h=${newBitmap.height}"
        )
        Blurry.with(this).radius(25).sampling(10).from(newBitmap).into(binding.ivCoverBg)
    }

    /**
     * Loads the cover into the foreground view. Only the second callback does work: it builds the
     * blurred background from the loaded drawable and skips this when the drawable is null.
     */
    private fun loadCover(it: HomeRecommendBookUiState) {
        Logger.debug(logTag, "loadCover!")
        val coverData = it.coverData
        ImageLoader.load(
            this,
            coverData.cover,
            binding.coverIv,
            coverData.placeholder,
            coverData.error,
            {
            }, { drawable ->
                Logger.debug(logTag, "loadCover:success!")
                if (drawable != null)
                    this.loadBlurredCover(drawable)
            })
    }

    private fun setupObservers() {

        // Every state update reloads the cover, so the background blur is redone each time.
        viewModel.bookDetailState.observe(this, FunctionObserver { uiState ->
            Logger.debug(logTag, "setupObserver:currentBookDetailUiState!")
            loadCover(uiState)
        })

        viewModel.addState.observe(this, FunctionObserver { state ->
            binding.addToBookshelfView.render(buildAddToShelfState(state))
        })

        viewModel.startReadingState.observe(this, FunctionObserver { state ->
            binding.startReading.render(buildStartReadingState(state))
        })

        binding.addToBookshelfView.setThrottledClick {
            viewModel.addToShelf()
        }

        binding.startReading.setThrottledClick {
            viewModel.startReading()
        }

        // Both buttons are enabled or disabled together from this single flag.
        viewModel.loadingEnabled.observe(this, FunctionObserver { isEnabled ->
            binding.startReading.isEnabled = isEnabled
            binding.addToBookshelfView.isEnabled = isEnabled
        })
    }


    override fun observeViewModel() {
        // The as? cast yields null when the extra is missing or is not a RecommendBookInfo, and
        // that null is passed straight on. The book is set before loadDetail runs, and observers
        // are registered only after both calls.
        val bookDetailInfo = intent.getSerializableExtra("book_detail_info") as? RecommendBookInfo
        viewModel.setRecommendBook(bookDetailInfo)
        viewModel.loadDetail()
        setupObservers()
    }


    override fun isImmersive(): Boolean {
        return true
    }

    override fun getNavigationBarColor(): Int {
        return resources.getColor(com.readify.app.cn.R.color.core_color_page_bg2)
    }


    override fun initView() {
        // The base title bar is hidden; the status bar here and getNavigationBarColor both use the
        // page_bg2 colour.
        titleBar.isVisible = false
        ViewUtils.setBottomInset(
            binding.bottomContainer,
            resources.getDimension(com.readify.app.cn.R.dimen.dp_29).toInt()
        )

        ViewUtils.setStatusBarColor(
            this,
            resources.getColor(com.readify.app.cn.R.color.core_color_page_bg2)
        )

    }
}
