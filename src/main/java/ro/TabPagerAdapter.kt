/*
 * Supplies ViewPager2 pages by asking a Pages callback for the count and for each fragment. The
 * Builder records tab views, a pager and options. When build is given a pager, it disables swiping
 * if asked, routes each tab tap to its page and keeps the selected flag on the tab matching the
 * shown page.
 */
package ro

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

/** The pages of a tab bar: one fragment a tab, made when first shown. */
class TabPagerAdapter(activity: FragmentActivity, private val pages: Pages) : FragmentStateAdapter(activity) {

    /**
     * create is asked for positions 0 up to count() − 1.
     */
    interface Pages {
        fun count(): Int

        fun create(index: Int): Fragment
    }

    override fun getItemCount(): Int = pages.count()

    override fun createFragment(position: Int): Fragment = pages.create(position)

    /** Joins tab views to a pager: a tap on a tab shows its page, the shown page's tab is selected. */
    class Builder(private val activity: FragmentActivity) {
        // A tab's index in this list is the page position it stands for.
        private var tabs: List<View> = emptyList()
        private var pager: ViewPager2? = null
        private var smoothScroll = true
        private var swipeEnabled = true

        fun smoothScroll(enabled: Boolean) = apply { smoothScroll = enabled }

        fun swipeEnabled(enabled: Boolean) = apply { swipeEnabled = enabled }

        // Replaces any earlier tabs; the order of the views is the page order.
        fun tabs(vararg views: View) = apply { tabs = views.toList() }

        fun pager(viewPager: ViewPager2) = apply { pager = viewPager }

        fun build(pages: Pages): TabPagerAdapter {
            val adapter = TabPagerAdapter(activity, pages)
            // Without a pager, build only makes the adapter and sets up no listeners.
            pager?.let { viewPager ->
                viewPager.isUserInputEnabled = swipeEnabled
                tabs.forEachIndexed { index, tab -> tab.setOnClickListener { viewPager.setCurrentItem(index, smoothScroll) } }
                viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        // Exactly the tab at the shown position is selected; a position with no
                        // matching tab leaves all tabs unselected.
                        tabs.forEachIndexed { index, tab -> tab.isSelected = index == position }
                    }
                })
            }
            return adapter
        }
    }
}
