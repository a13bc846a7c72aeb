/*
 * Shows a one-row page header with the title given at construction, can override its top padding,
 * and is shown or hidden by swapping its item list.
 */
package app.home.adapter

import androidx.lifecycle.LifecycleOwner
import base.BaseBindingAdapter
import com.solviria.app.R
import app.ui.binding.ItemHomePageCommonHeaderBinding

internal class PageHeaderAdapter(
    private var title: String,
    private var paddingTop: Int = -1,
) : BaseBindingAdapter<String, ItemHomePageCommonHeaderBinding>(R.layout.item_home_page_common_header) {
    init {
        setItems(listOf(title))
    }

    override fun bind(binding: ItemHomePageCommonHeaderBinding, item: String, position: Int) {
        binding.headerTitleTv.text = item
        if (paddingTop >= 0) {
            // Left, right and bottom padding are set to zero here rather than kept; a negative
            // paddingTop skips this call.
            binding.headerTitleTv.setPadding(0, paddingTop, 0, 0)
        }
        binding.setLifecycleOwner(binding.getRoot().context as? LifecycleOwner)
        binding.executePendingBindings()
    }

    override fun getItemViewType(position: Int): Int = 301

    fun setHeaderVisible(show: Boolean) {
        if (show) {
            setItems(listOf(title))
        } else {
            setItems(emptyList())
        }
    }
}
