/*
 * Shows a loading skeleton on a RecyclerView and checks that the header stays on top of 30
 * placeholder rows. It then checks that hiding the skeleton puts back the very adapter it
 * replaced, also when hide is called twice.
 */
package skeleton

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.readify.app.cn.R
import header.SearchResultHeaderAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SkeletonFactoryTest {

    /**
     * Serves n blank rows and binds nothing; only its count matters here.
     */
    private class Rows(private val n: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = n
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context)) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
    }

    @Test
    fun loadingShowsHeaderAndPlaceholdersThenGivesTheListBack() {
        val list = RecyclerView(RuntimeEnvironment.getApplication()).apply {
            layoutManager = LinearLayoutManager(context)
        }
        val header = SearchResultHeaderAdapter()
        val results = ConcatAdapter(header, Rows(2))
        list.adapter = results

        val skeleton = SkeletonFactory.Builder(list)
            .headerAdapter(header)
            .adapter(results)
            .count(30)
            .load(R.layout.item_skeleton_search_book)
            .show()
        // One item is the header and the other 30 are placeholders; the two real rows are not
        // shown meanwhile.
        assertEquals(1 + 30, list.adapter!!.itemCount)

        skeleton.hide()
        assertSame(results, list.adapter)
        // A second hide leaves the list's adapter as it is.
        skeleton.hide()
        assertSame(results, list.adapter)
    }
}
