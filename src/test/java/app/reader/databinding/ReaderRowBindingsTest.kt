/*
 * Builds two reader row bindings over their inflated layouts and checks that every slot is the
 * view with the matching id. The font action row is also looked up again through
 * DataBindingUtil.bind, which must return the same instance.
 */
package app.reader.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.databinding.DataBindingUtil
import com.solviria.app.reader.R
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReaderRowBindingsTest {

    /**
     * The plain application context is enough here, because both layouts inflate without a
     * Material theme wrapper.
     */
    private val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())

    @Test
    fun fontActionRowAndSearchChapterRowFillTheirSlotsByIdAndKeepTheBindingOnTheRoot() {
        val fontRoot = inflater.inflate(R.layout.item_font_action, null)
        val font = ItemFontActionBindingImpl(DataBindingUtil.getDefaultComponent(), fontRoot)
        // llRoot is the inflated root itself rather than a child found by id.
        assertSame(fontRoot, font.llRoot)
        assertSame(fontRoot.findViewById<View>(R.id.fl_action_leading), font.flActionLeading)
        assertSame(fontRoot.findViewById<View>(R.id.iv_action_icon), font.ivActionIcon)
        assertSame(fontRoot.findViewById<View>(R.id.iv_action_arrow), font.ivActionArrow)
        assertSame(fontRoot.findViewById<View>(R.id.iv_color_auto_preview), font.ivColorAutoPreview)
        assertSame(fontRoot.findViewById<View>(R.id.ll_action_button), font.llActionButton)
        assertSame(fontRoot.findViewById<View>(R.id.tv_action_button), font.tvActionButton)
        assertSame(fontRoot.findViewById<View>(R.id.tv_action_title), font.tvActionTitle)
        assertSame(fontRoot.findViewById<View>(R.id.view_color_preview), font.viewColorPreview)
        // bind() on the root returns the existing ItemFontActionBindingImpl, seen through its
        // ItemFontActionBinding type.
        assertSame(font, DataBindingUtil.bind<ItemFontActionBinding>(fontRoot))

        val chapterRoot = inflater.inflate(R.layout.item_search_content_chapter, null)
        val chapter = ChapterItemBindingImpl(DataBindingUtil.getDefaultComponent(), chapterRoot)
        // The slot's name does not follow the id: contentTv is the view with id tv_title.
        assertSame(chapterRoot.findViewById<View>(R.id.tv_title), chapter.contentTv)
        assertSame(chapterRoot.findViewById<View>(R.id.iv_icon), chapter.ivIcon)
    }
}
