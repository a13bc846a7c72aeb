/*
 * Shows recommended books, each with a cover loaded through ImageLoader while a loading view
 * animates. An item's isSelected flag is set once its cover has loaded, and later binds then show
 * the cover at once. A highlighted item shows only the loading view and takes no clicks. The
 * loading animation stops when a row leaves the window and restarts on return if the loading view
 * is still visible.
 */
package app.home.adapter

import android.graphics.drawable.Drawable
import android.view.View
import base.BaseBindingAdapter
import com.solviria.app.R
import com.solviria.app.core.extensions.setOnSafeClick as setOnDebounceClickListener
import com.solviria.app.core.utils.ImageLoader
import com.solviria.app.page.home.HomeViewModel
import app.ui.binding.ItemHomeRecommendBookBinding
import app.uistate.HomeRecommendBookUiState

class RecommendBookAdapter(
    private val homeViewModel: HomeViewModel,
) : BaseBindingAdapter<HomeRecommendBookUiState, ItemHomeRecommendBookBinding>(
        R.layout.item_home_recommend_book,
    ) {

    private fun onBookClick(item: HomeRecommendBookUiState, v: View) {
        item.onItemClick()
    }

    /**
     * Passed as the first callback to ImageLoader.loadImage; it puts the row back into the loading
     * state.
     */
    private fun showCoverLoading(binding: ItemHomeRecommendBookBinding) {
        binding.coverLoadingView.startLoading()
        binding.coverLoadingView.visibility = View.VISIBLE
        binding.coverIv.visibility = View.GONE
    }

    /**
     * Records the loaded cover on the state object itself, so the flag outlives view recycling and
     * steers the next bind; the drawable is not used.
     */
    private fun onCoverLoaded(item: HomeRecommendBookUiState, binding: ItemHomeRecommendBookBinding, drawable: Drawable?) {
        item.isSelected = true
        binding.coverIv.visibility = View.VISIBLE
        binding.coverLoadingView.visibility = View.GONE
        binding.coverLoadingView.stopLoading()
    }
 
    override fun bind(binding: ItemHomeRecommendBookBinding, item: HomeRecommendBookUiState, position: Int) {
        if (item.isHighlighted) {
            binding.coverLoadingView.startLoading()
            binding.coverLoadingView.visibility = View.VISIBLE
            binding.coverIv.visibility = View.GONE
            // Clearing the listener keeps a reused view from still opening a previously bound
            // book.
            binding.recommendBookRoot.setOnClickListener(null)
        } else {
            binding.recommendBookRoot.setOnDebounceClickListener {
                onBookClick(item, it)
            }

            // A cover that has already loaded is shown without the loading view
            if (item.isSelected) {
                binding.coverIv.visibility = View.VISIBLE
                binding.coverLoadingView.visibility = View.GONE
            } else {
                binding.coverLoadingView.startLoading()
                binding.coverLoadingView.visibility = View.VISIBLE
                binding.coverIv.visibility = View.VISIBLE
            }

            val ctx = binding.coverIv.context
            val path = item.coverData.source
            // The cover is requested at the square size coverData.size on both sides.
            ImageLoader.loadImage(
                ctx,
                path,
                binding.coverIv,
                item.coverData.size,
                item.coverData.size,
                {
                    showCoverLoading(binding)
                },
                { resource ->
                    this.onCoverLoaded(item, binding, resource)
                }
            )
        }
    }

    override fun onViewAttachedToWindow(holder: BaseBindingAdapter<HomeRecommendBookUiState, ItemHomeRecommendBookBinding>.BindingHolder) {
        // Restart the loading animation on views that still show it
        if (holder.binding.coverLoadingView.visibility == View.VISIBLE) {
            holder.binding.coverLoadingView.startLoading()
        }
        super.onViewAttachedToWindow(holder)
    }

    /**
     * Stopping the animation here pairs with the restart in onViewAttachedToWindow.
     */
    override fun onViewDetachedFromWindow(holder: BaseBindingAdapter<HomeRecommendBookUiState, ItemHomeRecommendBookBinding>.BindingHolder) {
        holder.binding.coverLoadingView.stopLoading()
        super.onViewDetachedFromWindow(holder)
    }
}
