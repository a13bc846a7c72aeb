/*
 * Supplies pages to the banner view. onCreateHolder makes a full-size, center-cropped ImageView
 * for each page. onBindView loads the item's cover with its placeholder through ImageLoader, sets
 * its description for screen readers and sends taps to the item's clickBanner.
 */
package banner

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.uistate.HomeBannerItemUiState
import com.solviria.app.core.utils.ImageLoader
import com.youth.banner.adapter.BannerAdapter

/** The home banner's pages: each banner's image; a tap follows the banner. Filled through setDatas. */
class HomeBannerAdapter : BannerAdapter<HomeBannerItemUiState, HomeBannerAdapter.BannerViewHolder>(null) {

    class BannerViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): BannerViewHolder {
        val imageView = ImageView(parent!!.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        return BannerViewHolder(imageView)
    }

    override fun onBindView(holder: BannerViewHolder?, data: HomeBannerItemUiState?, position: Int, size: Int) {
        // A null holder or item leaves the page as it was, unbound.
        if (holder == null || data == null) return
        ImageLoader.load(holder.imageView.context, data.imageResData.cover, holder.imageView, data.imageResData.placeholder)
        holder.imageView.contentDescription = data.description
        // The listener is reset on each bind, so a reused page taps through to its current item.
        holder.imageView.setOnClickListener { data.clickBanner() }
    }
}
