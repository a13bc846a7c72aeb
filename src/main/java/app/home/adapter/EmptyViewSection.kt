/*
 * Shows one empty-state row bound to the home view model and stretches it to fill the vertical
 * space left below the rows above it in the RecyclerView. The constructor seeds that single item,
 * and setNotice stores the notice text and import-button flag for the next bind to apply. Each
 * bind posts a height pass that adds up the measured heights and margins of earlier rows, stopping
 * at the first row that reports view type 500.
 */
package app.home.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.ItemHomeEmptyViewBinding
import com.solviria.app.R
import com.solviria.app.page.home.HomeViewModel
import section.HighlightList

class EmptyViewSection(
    private val homeViewModel: HomeViewModel,
    private var recyclerView: RecyclerView? = null
) : HighlightList<HomeViewModel, ItemHomeEmptyViewBinding>(R.layout.item_home_empty_view) {     // RecyclerView 引用，用于计算高度

    private var noticeContent: String? = null
    private var selectedPosition = -1
    /**
     * Defaults to true, so the import button is visible until setNotice turns it off.
     */
    private var showImportButton = true

    init {
        // A one-element list gives this section exactly one row, which shows the view model.
        setItems(listOf(homeViewModel))
    }

    override fun bindItem(binding: ItemHomeEmptyViewBinding, item: HomeViewModel, position: Int) {
        binding.homeModel = item
    }

    override fun onBindViewHolder(holder: BindingHolder) {
        super.onBindViewHolder(holder)
        val rv = recyclerView ?: return
        // Posting defers the measurement until after layout; before layout rv.height is 0 and
        // adjustEmptyHeight would return without doing anything.
        rv.post {
            adjustEmptyHeight(holder, rv)
        }
        holder.binding.btnImportBooks.visibility =
            if (showImportButton) View.VISIBLE else View.GONE
        // A null or empty notice leaves tvNotice with whatever text it already had.
        if (!noticeContent.isNullOrEmpty()) {
            holder.binding.tvNotice.setText(noticeContent)
        }
    }

    /**
     * 调整 Empty View 高度，使其填充剩余空间
     */
    private fun adjustEmptyHeight(holder: BindingHolder, rv: RecyclerView) {
        val rvHeight = rv.height
        if (rvHeight <= 0) return

        // 计算 Empty View 之前所有item的高度
        var headerTotal = 0
        val adapter = rv.adapter ?: return
        val itemCount = adapter.itemCount

        for (i in 0 until itemCount) {
            val itemType = adapter.getItemViewType(i)
            // 500 is the value this section's getItemViewType returns, so summing stops at the
            // empty row; if no row reports 500, every row is summed.
            if (itemType == 500) {
                // 到达 Empty View，停止计算
                break
            }

            // 尝试获取该项的 ViewHolder 以获得实际高度
            val vh = rv.findViewHolderForAdapterPosition(i)
            // Rows that are off screen or not yet laid out have no ViewHolder and add nothing, so
            // headerTotal counts only attached rows.
            if (vh != null) {
                val itemHeight = vh.itemView.height
                val layoutParams = vh.itemView.layoutParams as? ViewGroup.MarginLayoutParams
                val marginTop = layoutParams?.topMargin ?: 0
                val marginBottom = layoutParams?.bottomMargin ?: 0
                headerTotal += itemHeight + marginTop + marginBottom
            }
        }

        // 计算 Empty View 应该占用的高度
        val emptyHeight = rvHeight - headerTotal

        // Example: a list 1800 px tall with a 600 px header that has 20 px top and bottom margins
        // gives 1800 - 640 = 1160 px. If the headers fill the list or overflow it, the row keeps
        // its layout height.
        if (emptyHeight > 0) {
            val layoutParams = holder.itemView.layoutParams
            layoutParams.height = emptyHeight
            // Assigning the params back to the view makes it lay out again at the new height.
            holder.itemView.layoutParams = layoutParams
        }
    }

    override fun getItemViewType(position: Int): Int {
        return 500
    }

    /**
     * Only stores the values without notifying, so the change appears at the next bind of the row.
     */
    fun setNotice(noticeContent: String?, showImportBt: Boolean) {
        this.showImportButton = showImportBt
        this.noticeContent = noticeContent
    }

    companion object EmptyViewSectionCompanion
}
