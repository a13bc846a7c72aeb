/*
 * Shows one Open Library search result and lets the user add it to the shelf. The host passes
 * Params through the fragment arguments. initVMData hands them to BookDetailViewModel, which looks
 * the book up in the stored search results, and the fragment fills its title, author, description
 * and cover from that result once. The add button's text and enabled flag follow the view model's
 * add state through LiveData, and a tap calls addToShelf.
 */
package com.solviria.app.page.book.detail.openlibrary

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import app.ui.binding.FragmentBookDetailBinding
import com.solviria.app.R
import com.solviria.app.core.utils.ImageLoader
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.page.book.detail.BaseBookDetailFragment
import com.solviria.app.page.book.detail.BaseBookDetailParam
import com.solviria.app.page.book.detail.openlibrary.uistate.BookDetailUiState.AddState
import image.CoverImage
import kotlinx.parcelize.Parcelize

/** An Open Library book found by a search: its title, author, cover and description as found, and a button that adds it to the shelf. */
class BookDetailFragment : BaseBookDetailFragment<FragmentBookDetailBinding, BookDetailViewModel>(R.layout.fragment_book_detail) {

    @Parcelize
    data class Params(
        override val nativeUUID: String,
        override val searchKey: SearchKey,
        val openLibraryId: String,
        val sourceName: String,
        val fromBookReadPage: Boolean = false,
    ) : BaseBookDetailParam(nativeUUID, searchKey), Parcelable {
        /**
         * Accepts the advanced search's five arguments. It maps s3Id to openLibraryId and storeId
         * to sourceName, drops the flag, and leaves fromBookReadPage at false.
         */
        companion object {
            /** The advanced search's names; the back stack it clears is the caller's to handle. */
            operator fun invoke(
                bookId: String,
                key: SearchKey,
                s3Id: String,
                storeId: String,
                @Suppress("UNUSED_PARAMETER") isClearStack: Boolean,
            ) = Params(bookId, key, s3Id, storeId)
        }
    }

    /**
     * Read once and then kept. It is null when the fragment was created without arguments under
     * this key.
     */
    private val params: Params? by lazy { arguments?.getParcelable(KEY_PARAMS) }

    override fun initView() {
        binding.addToShelfBtn.setOnClickListener { viewModel.addToShelf() }
    }

    override fun initVMData() {
        // Without params nothing can be shown, so the host activity is finished.
        val params = params ?: return run { activity?.finish() }
        viewModel.uiState.observe(viewLifecycleOwner) { state ->
            binding.addToShelfBtn.isEnabled = state.addState == AddState.NOT_ADDED || state.addState == AddState.ADD_FAILED
            binding.addToShelfBtn.text = when (state.addState) {
                AddState.NOT_ADDED -> "Add to shelf"
                AddState.ADDING_TO_BOOKSHELF -> "Adding…"
                AddState.ADDED_CONVERT_SUCCESS -> "On your shelf"
                AddState.ADD_FAILED -> "Adding failed, try again"
            }
        }
        // Must run before book is read, because loadParams is where book is looked up. The fields
        // below are set once and are not refreshed.
        viewModel.loadParams(params)
        val book = viewModel.book
        // When the search no longer holds the book, the title falls back to the source and the id,
        // for example "Open Library: OL1W".
        binding.titleTv.text = book?.title ?: "${params.sourceName}: ${params.openLibraryId}"
        binding.bookAuthorTv.text = book?.author
        binding.tvDescription.text = book?.description
        // An empty or missing cover starts no image load, so the view keeps whatever it showed
        // before.
        book?.cover?.takeIf { it.isNotEmpty() }?.let { ImageLoader.load(requireContext(), CoverImage.CoverUrl(it), binding.coverIv) }
    }

    override fun getFragmentId(): Int = 0x43

    companion object {
        private const val KEY_PARAMS = "params"

        fun createLaunchRequest(params: Params): Fragment =
            BookDetailFragment().apply { arguments = Bundle().apply { putParcelable(KEY_PARAMS, params) } }
    }
}
