/*
 * Supplies a one-row section title for a home list. The row shows the title text, and shows an
 * arrow and handles clicks only when a click callback was given. The section is shown by holding
 * the title as its only item and hidden by holding no item.
 */
package app.home.adapter

import android.view.View
import androidx.lifecycle.LifecycleOwner
import base.BaseBindingAdapter
import com.solviria.app.R
import app.ui.binding.ImageTextBinding as ItemHomeSectionArrowTitleBinding

internal class ArrowTitleAdapter(
    private val title: String,
    private val paddingTop: Int = -1,
    private val onClickAction: (() -> Unit)? = null,
) : BaseBindingAdapter<String, ItemHomeSectionArrowTitleBinding>(R.layout.item_home_section_arrow_title) {

    init {
        setItems(listOf(title))
    }

    private fun onTitleClick(adapter: ArrowTitleAdapter, view: View) {
        onClickAction?.invoke()
    }

    override fun bind(binding: ItemHomeSectionArrowTitleBinding, item: String, position: Int) {
        val isClickable = onClickAction != null
        binding.titleTv.text = item
        binding.arrowIv.visibility = if (isClickable) View.VISIBLE else View.GONE
        // The default of -1 means any negative value keeps the layout's own top padding; zero or
        // more replaces only the top side.
        if (paddingTop >= 0) {
            binding.root.setPadding(
                binding.root.paddingLeft,
                paddingTop,
                binding.root.paddingRight,
                binding.root.paddingBottom,
            )
        }
        binding.root.isClickable = isClickable
        binding.root.isFocusable = isClickable
        binding.root.setOnClickListener { onTitleClick(this, it) }
        binding.setLifecycleOwner(binding.getRoot().context as? LifecycleOwner)
        binding.executePendingBindings()
    }

    override fun getItemViewType(position: Int): Int = 304

    fun setArrowTitleVisible(show: Boolean) {
        // Showing the section again restores the title passed at construction.
        if (show) setItems(listOf(title)) else setItems(emptyList())
    }
}
