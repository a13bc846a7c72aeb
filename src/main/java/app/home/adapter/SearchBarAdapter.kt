/*
 * Shows the home search bar as one row bound to the home view model, with a TextSwitcher that
 * displays a search prompt. The switcher is captured when a holder is created and gets a factory
 * that inflates each prompt TextView. setPrompt records the prompt every time and sets it at once
 * if a switcher exists, so a holder created later starts with the latest prompt.
 */
package app.home.adapter

import android.view.LayoutInflater
import android.widget.TextSwitcher
import android.widget.TextView
import base.BaseBindingAdapter
import com.solviria.app.R
import com.solviria.app.page.home.HomeViewModel
import app.ui.binding.ItemHomeSectionSearchBarBinding

internal class SearchBarAdapter(
    private val homeViewModel: HomeViewModel,
) : BaseBindingAdapter<HomeViewModel, ItemHomeSectionSearchBarBinding>(
        R.layout.item_home_section_search_bar,
    ) {
    private var promptSwitcher: TextSwitcher? = null
    private var pendingPrompt: String? = null

    init {
        setItems(listOf(homeViewModel))
    }

    override fun getItemViewType(position: Int): Int = 100

    override fun onHolderCreated(holder: BaseBindingAdapter<HomeViewModel, ItemHomeSectionSearchBarBinding>.BindingHolder) {
        super.onHolderCreated(holder)
        promptSwitcher = holder.binding.searchPromptSwitcher.also { switcher ->
            switcher.setFactory {
                LayoutInflater.from(switcher.context)
                    .inflate(R.layout.view_home_search_prompt_text_switcher_item, switcher, false)
                    .let { view -> view as TextView }
            }
        }
        // Show the latest prompt, also one that arrived before this switcher existed
        pendingPrompt?.let {
            promptSwitcher?.setText(it)
        }
    }

    override fun bind(binding: ItemHomeSectionSearchBarBinding, item: HomeViewModel, position: Int) {
        binding.setViewModel(item)
    }

    fun setPrompt(prompt: String) {
        // Only the latest prompt is kept, for a switcher created later (a new holder); earlier ones are overwritten.
        pendingPrompt = prompt
        promptSwitcher?.setText(prompt)
    }
}
