/*
 * Wraps a nested horizontal list of recommended books as one row of the home list, bound to the
 * home view model. The inner RecommendBookAdapter, its layout manager and its spacing are created
 * on the first bind. Books given before that are kept in books and handed over by setupRecycler,
 * while later ones pass straight through submitBooks. The row is shown or hidden by holding the
 * view model as its only item or none.
 */
package app.home.adapter

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseBindingAdapter
import com.solviria.app.R
import com.solviria.app.page.home.HomeViewModel
import com.solviria.app.reader.widget.SpaceItemDecoration
import app.ui.binding.ItemHomeSectionRecommendBookBarBinding
import app.uistate.HomeRecommendBookUiState

class RecommendBookBarAdapter(
    private val homeViewModel: HomeViewModel,
) : BaseBindingAdapter<HomeViewModel, ItemHomeSectionRecommendBookBarBinding>(R.layout.item_home_section_recommend_book_bar) {

    private var bookAdapter: RecommendBookAdapter? = null
    private var books: List<HomeRecommendBookUiState>? = null
    private var recyclerView: RecyclerView? = null
    private var itemDecoration: SpaceItemDecoration? = null

    init {
        setItems(listOf(homeViewModel))
    }

    private fun setupRecycler(binding: ItemHomeSectionRecommendBookBarBinding) {
        recyclerView = binding.recommendRecyclerView
        binding.recommendRecyclerView.setItemAnimator(null)
        // The null check makes this block run only on the first bind, so later binds add no second
        // spacing decoration.
        if (bookAdapter == null) {
            val context: Context = binding.getRoot().context
            bookAdapter = RecommendBookAdapter(homeViewModel)
            binding.recommendRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            itemDecoration = SpaceItemDecoration(
                context.resources.getDimension(com.readify.app.cn.R.dimen.dp_12).toInt(),
                0,
            )
            binding.recommendRecyclerView.addItemDecoration(itemDecoration!!)

        }

        books?.let { items ->
            if (items.isNotEmpty()) {
                submitBooks(items)
            }
        }
    }

    override fun bind(binding: ItemHomeSectionRecommendBookBarBinding, item: HomeViewModel, position: Int) {
        binding.setLifecycleOwner(binding.getRoot().context as? LifecycleOwner)
        binding.setViewModel(item)
        binding.executePendingBindings()
        setupRecycler(binding)
    }

    override fun getItemViewType(position: Int): Int = 602

    fun submitBooks(dataList: List<HomeRecommendBookUiState>) {
        books = dataList
        // Until a row has been bound, recyclerView is null, so only the list is stored and
        // setupRecycler attaches the adapter later.
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = bookAdapter
        }
        bookAdapter?.setItems(dataList)
    }

    fun setBarVisible(show: Boolean) {
        if (show) setItems(listOf(homeViewModel)) else setItems(emptyList())
    }
}
