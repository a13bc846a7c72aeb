/*
 * Shows the home banner carousel as a one-row section that counts its row only while the view
 * model's libraryEmpty LiveData is true. An observer rebinds the section whenever libraryEmpty
 * changes. The first bind of a banner view wires it up once with the lifecycle owner, the
 * indicator, a page listener that reports the selected banner to the view model, and a single
 * shared adapter. Banner data reaches that adapter separately through submitBanners.
 */
package app.home.adapter

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.ui.binding.ItemHomeSectionBannerBinding
import app.uistate.HomeBannerItemUiState
import banner.HomeBannerAdapter
import com.solviria.app.R
import com.solviria.app.page.home.HomeViewModel
import com.youth.banner.listener.OnPageChangeListener
import section.HighlightList

class HomeBannerSection(
    private val homeViewModel: HomeViewModel,
    private val lifecycleOwner: LifecycleOwner
) : HighlightList<HomeViewModel, ItemHomeSectionBannerBinding>(R.layout.item_home_section_banner) {

    /**
     * One adapter instance serves every bind; its identity also marks a banner view as already
     * wired.
     */
    private val bannerAdapter: HomeBannerAdapter by lazy { HomeBannerAdapter() }

    init {
        setItems(listOf(homeViewModel))

        // Notifying the whole section makes getItemCount run again, so the row appears or
        // disappears as libraryEmpty changes.
        homeViewModel.libraryEmpty.observe(
            lifecycleOwner,
            Observer { notifyDataSetChanged() }
        )
    }

    override fun bindItem(
        binding: ItemHomeSectionBannerBinding,
        item: HomeViewModel,
        position: Int
    ) {
        binding.homeModel = item
    }

    override fun onBindViewHolder(
        holder: BindingHolder
    ) {
        super.onBindViewHolder(holder)
        val binding = holder.binding as ItemHomeSectionBannerBinding
        // A view tagged with this adapter already has its observer, indicator and listener.
        // Returning here stops a rebind from adding a second listener.
        if (binding.bannerView.tag === bannerAdapter) return
        binding.bannerView.tag = bannerAdapter
        binding.bannerView.addBannerLifecycleObserver(lifecycleOwner)
            .setIndicator(binding.indicator, false)
            .addOnPageChangeListener(object : OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageSelected(position: Int) {
                    // Uses the page position to look up the banner item and reports that item to
                    // the view model.
                    homeViewModel.trackBookSelected(bannerAdapter.getData(position))
                }
            }).setAdapter(bannerAdapter)
    }

    override fun getItemViewType(position: Int) =
        200

    override fun getItemCount(): Int {
        // A null or false value gives 0 rows whatever the item list holds. The row shows only when
        // setSectionVisible has left an item in the list and libraryEmpty is true.
        return if (homeViewModel.libraryEmpty.value == true) {
            super.getItemCount()
        } else 0
    }

    /**
     * Sends the list straight to the carousel adapter and leaves the section's own one-item list
     * unchanged.
     */
    fun submitBanners(list: List<HomeBannerItemUiState>) {
        bannerAdapter.setDatas(list)
    }

    fun setSectionVisible(show: Boolean) {
        if (show) {
            setItems(listOf(homeViewModel))
        } else {
            setItems(emptyList())
        }
    }
}
