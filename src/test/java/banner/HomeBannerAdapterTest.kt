/*
 * Maps a server Banner to its home UI state, checks the fields it derives, then binds that state
 * in HomeBannerAdapter and taps the image.
 */
package banner

import android.widget.FrameLayout
import app.uistate.HomeBannerItemUiState
import com.solviria.app.data.model.domain.serverconfig.Banner
import homestate.toBannerUiState
import image.CoverImage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeBannerAdapterTest {

    @Test
    fun aServerBannerShowsItsLocalizedImageAndATapFollowsIt() {
        val context = RuntimeEnvironment.getApplication()
        val tapped = mutableListOf<HomeBannerItemUiState>()
        // The first lambda collects tapped items.
        val item = Banner(id = "b7", description = null, imgUrl = "https://cdn.test/{lang}/b.png", link = "readify://sale")
            .toBannerUiState(context, { tapped += it }, {})
        assertEquals("b7", item.id)
        // A null description becomes the empty string.
        assertEquals("", item.description)
        assertEquals("readify://sale", item.target)
        // The {lang} placeholder in imgUrl becomes en under this test's locale.
        assertEquals(CoverImage.CoverUrl("https://cdn.test/en/b.png"), item.imageResData.cover)

        val adapter = HomeBannerAdapter()
        val holder = adapter.onCreateHolder(FrameLayout(context), 0)
        adapter.onBindView(holder, item, 0, 1)
        // The tap must hand the bound item itself to the collecting lambda, once.
        holder.imageView.performClick()
        assertEquals(listOf(item), tapped)
    }
}
