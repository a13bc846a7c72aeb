/*
 * Wraps a horizontal list of books to resume reading as one row of the home list, bound to the
 * home view model. The inner MultiTypeBindingAdapter is built once with the list library's linear
 * and setup helpers and has a single item layout. The list given to submitItems is stored, so a
 * later first bind can fill an empty inner adapter. Single books can be refreshed in place through
 * updateItem, using a match predicate and an optional payload.
 */
package app.home.adapter

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.R
import com.solviria.app.page.home.HomeViewModel
import com.solviria.app.page.home.uistate.HomeAllBookUiState
import com.solviria.app.reader.widget.SpaceItemDecoration
import com.vip.list.util.linear
import com.vip.list.util.setup
import app.ui.binding.ItemHomeSectionResumeReadingBarBinding
import listadapter.MultiTypeBindingAdapter
import logging.Logger

class ResumeReadingBarAdapter(
    private val homeViewModel: HomeViewModel,
) : base.BaseBindingAdapter<HomeViewModel, ItemHomeSectionResumeReadingBarBinding>(R.layout.item_home_section_resume_reading_bar) {

    private var resumeAdapter: MultiTypeBindingAdapter<HomeAllBookUiState>? = null
    private var items: List<HomeAllBookUiState>? = null
    private var layoutManager: LinearLayoutManager? = null
    private var itemDecoration: SpaceItemDecoration? = null

    init {
        setItems(listOf(homeViewModel))
    }

    private fun setupRecycler(binding: ItemHomeSectionResumeReadingBarBinding) {
        val context: Context = binding.getRoot().context

        binding.myLibraryRecyclerView.setItemAnimator(null)
        // This block runs only while no inner adapter exists, so the spacing is added and the
        // adapter built on the first bind only.
        if (resumeAdapter == null) {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            itemDecoration = SpaceItemDecoration(
                context.resources.getDimension(com.readify.app.cn.R.dimen.dp_12).toInt(),
                0,
            )
            binding.myLibraryRecyclerView.addItemDecoration(itemDecoration!!)
            resumeAdapter = binding.myLibraryRecyclerView
                .linear(RecyclerView.HORIZONTAL)
                .setup(false) { configureItem(this) }
        }

        // Reattaches the inner adapter when this recycler has none, as on a newly inflated row
        // view.
        if (binding.myLibraryRecyclerView.adapter == null) {
            binding.myLibraryRecyclerView.adapter = resumeAdapter
            Logger.debug("ResumeReadingBarAdapter", "initRecyclerView:11111")
        }


        items?.let { dataList ->
            if (dataList.isNotEmpty() && resumeAdapter!!.itemCount < 1) {
                resumeAdapter!!.submitData(dataList)
                Logger.debug("ResumeReadingBarAdapter", "initRecyclerView:22222")
            }
        }
        Logger.debug("ResumeReadingBarAdapter", "initRecyclerView")
    }

    private fun configureItem(set: MultiTypeBindingAdapter<HomeAllBookUiState>) {
        // Registers item_home_resume_reading as the only layout of the inner list.
        set.addItemLayout(R.layout.item_home_resume_reading, 16)
    }

    override fun bind(binding: ItemHomeSectionResumeReadingBarBinding, item: HomeViewModel, position: Int) {
        binding.setLifecycleOwner(binding.getRoot().context as? LifecycleOwner)
        binding.setViewModel(item)
        binding.executePendingBindings()
        setupRecycler(binding)
    }

    override fun getItemViewType(position: Int): Int = 300

    fun submitItems(dataList: List<HomeAllBookUiState>) {
        this.items = dataList
        // Before the first bind the inner adapter is null, so this call only stores the list for
        // setupRecycler.
        resumeAdapter?.submitData(dataList)
        Logger.debug("ResumeReadingBarAdapter", "initRecyclerView:3333")
    }

    fun setResumeBarVisible(show: Boolean) {
        if (show) setItems(listOf(homeViewModel)) else setItems(emptyList())
    }

    fun updateItem(
        updateData: HomeAllBookUiState,
        comparator: (HomeAllBookUiState) -> Boolean,
        payload: String?
    ) {
        resumeAdapter?.updateItem(updateData, comparator, payload)
    }

    companion object
}
