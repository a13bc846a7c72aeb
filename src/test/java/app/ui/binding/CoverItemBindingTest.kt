/*
 * Binds a cover-item model to the book-with-notes layout. It checks that the title shows in
 * coverText, that title and subtitle both appear somewhere in the row, and that a tap on the row
 * runs the model's click handler once.
 */
package app.ui.binding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import app.cover.CoverItemModel
import com.solviria.app.R
import dialog.TextValue
import image.CoverImage
import lh.BookCover
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoverItemBindingTest {

    @Test
    fun showsTheBookAndItsTitleInPlaceOfAMissingCoverAndForwardsTheTap() {
        // The layout is inflated under a Material Components theme so that the attributes it reads
        // resolve.
        val context = ContextThemeWrapper(
            RuntimeEnvironment.getApplication(),
            com.google.android.material.R.style.Theme_MaterialComponents_Light,
        )
        val view = LayoutInflater.from(context).inflate(R.layout.item_book_with_notes, null)
        val binding = CoverItemBinding(null, view)
        var taps = 0
        // The model carries plain text values and counts its taps in taps.
        binding.setCoverItem(
            CoverItemModel(
                title = TextValue.Text("Moby Dick"),
                subtitle = TextValue.Text("3 notes"),
                bookCover = BookCover(CoverImage.CoverUrl("")),
                isSelected = true,
                onItemClick = { taps++ },
            )
        )
        // The bindings are run now instead of on the next frame, so the asserts below see the
        // bound values.
        binding.executePendingBindings()

        assertEquals("Moby Dick", binding.coverText.text.toString())
        assertEquals(View.VISIBLE, binding.coverText.visibility)
        val texts = mutableListOf<String>()
        // The whole view tree is walked, so the title and subtitle are found in whichever
        // TextViews hold them.
        fun collect(v: View) {
            if (v is android.widget.TextView) texts += v.text.toString()
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(binding.root)
        assertTrue(texts.containsAll(listOf("Moby Dick", "3 notes")))

        // One click on the root must reach onItemClick exactly once.
        binding.root.performClick()
        assertEquals(1, taps)
    }
}
