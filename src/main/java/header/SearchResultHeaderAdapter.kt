/*
 * Holds the latest header state and shows it in one row: submitState swaps the state and rebinds
 * row 0, and onBindViewHolder writes the state's text and spinner visibility into the inflated
 * item_traditional_search_result_header views.
 */
package header

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.ItemTraditionalSearchResultHeaderBinding
import com.readify.app.cn.R
import search.result.SearchResultHeaderUiState

/** The single row over the keyword search results: what was found, and a spinner while searching. */
class SearchResultHeaderAdapter : RecyclerView.Adapter<SearchResultHeaderAdapter.Holder>() {

    class Holder(val binding: ItemTraditionalSearchResultHeaderBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * This default state is what the row is bound with until the first submitState call.
     */
    private var state = SearchResultHeaderUiState()

    fun submitState(state: SearchResultHeaderUiState) {
        this.state = state
        notifyItemChanged(0)
    }

    override fun getItemCount(): Int = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(
        DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.item_traditional_search_result_header, parent, false)
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.binding.headerText.text = state.text.resolve(holder.itemView.context)
        // GONE, not INVISIBLE, so the hidden spinner takes no space in the row.
        holder.binding.headerLoading.visibility = if (state.showLoading) View.VISIBLE else View.GONE
    }
}
