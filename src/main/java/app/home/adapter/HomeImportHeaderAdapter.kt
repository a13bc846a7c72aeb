/*
 * Provides a one-row import header whose binding gets the shared home view model and, when the
 * context is one, a lifecycle owner.
 */
package app.home.adapter

import androidx.lifecycle.LifecycleOwner
import base.BaseBindingAdapter
import com.solviria.app.R
import com.solviria.app.page.home.HomeViewModel
import app.ui.binding.ItemHomeImportHeaderBinding

internal class HomeImportHeaderAdapter(
    private val homeViewModel: HomeViewModel,
) : BaseBindingAdapter<String, ItemHomeImportHeaderBinding>(R.layout.item_home_import_header) {
    init {
        // The empty string is only a placeholder that gives the adapter exactly one row; bind
        // ignores its value.
        setItems(listOf(""))
    }

    override fun bind(binding: ItemHomeImportHeaderBinding, item: String, position: Int) {
        binding.setLifecycleOwner(binding.getRoot().context as? LifecycleOwner)
        binding.setViewModel(homeViewModel)
        binding.executePendingBindings()
    }

    override fun getItemViewType(position: Int): Int = 302
}
