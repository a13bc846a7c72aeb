/*
 * Checks how BindingAdapter picks a view type for each row: a ViewTypeItem whose own type has an
 * entry in typeLayouts keeps that type, and every other row reports 0.
 */
package adapter

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BindingAdapterTest {
    private data class Row(val type: Int) : ViewTypeItem {
        override fun viewType() = type
    }

    @Test
    fun rowsTakeTheirRegisteredTypeElseTheDefaultLayout() {
        val adapter = BindingAdapter<Any>().apply {
            addType(1, 2)
            typeLayouts[600] = 3
            submitList(listOf(Row(600), Row(601), "plain"))
        }
        assertEquals(3, adapter.itemCount)
        // Row(601) has no entry in typeLayouts and "plain" is no ViewTypeItem, so both fall to 0.
        assertEquals(listOf(600, 0, 0), (0..2).map { adapter.getItemViewType(it) })
    }
}
