// Stand-in for the Readium toolkit's EPUB navigator (not served; a renderer): shows the reading
// order's text, one resource a page, in the text size and colours of the preferences it is given,
// and reports where it is.
package org.readium.r2.navigator.epub

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import org.readium.r2.navigator.HyperlinkNavigator
import kotlinx.coroutines.flow.MutableStateFlow
import org.readium.r2.navigator.SimpleTextNavigatorFragment
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url

class EpubNavigatorFragment(publication: Publication, val listener: Listener? = null) :
    SimpleTextNavigatorFragment(publication), HyperlinkNavigator, Configurable<EpubNavigatorFragment.Settings, EpubPreferences> {

    interface Listener : HyperlinkNavigator.Listener

    /** The preferences last taken. */
    class Settings(val preferences: EpubPreferences) : Configurable.Settings

    override val settings = MutableStateFlow(Settings(EpubPreferences()))

    override fun submitPreferences(preferences: EpubPreferences) {
        settings.value = Settings(preferences)
        showStyle(preferences.fontSize, preferences.textColor, preferences.backgroundColor)
    }

    /**
     * The page's text, its footnote references (links of epub:type "noteref" to an element of the
     * page) tappable: a tap hands the listener the note's markup, and it says whether to follow.
     */
    override fun pageContent(i: Int): CharSequence {
        val html = pageBytes(i)?.toString(Charsets.UTF_8) ?: return ""
        val page = publication.readingOrder[i]
        val text = SpannableString(pageText(i))
        val lead = dropMarkup(html).length - dropMarkup(html).trimStart().length
        for (a in Regex("""<a\b([^>]*)>(.*?)</a>""", RegexOption.DOT_MATCHES_ALL).findAll(html)) {
            val attrs = a.groupValues[1]
            val href = Regex("""href="([^"]*)"""").find(attrs)?.groupValues?.get(1)
            if (!Regex("""epub:type="[^"]*noteref""").containsMatchIn(attrs) || href == null) continue
            val id = Regex.escape(href.substringAfter('#'))
            val note = Regex("""<(\w+)[^>]*\bid="$id"[^>]*>(.*?)</\1>""", RegexOption.DOT_MATCHES_ALL).find(html)?.groupValues?.get(2) ?: continue
            val start = dropMarkup(html.substring(0, a.groups[2]!!.range.first)).length - lead
            val label = dropMarkup(a.groupValues[2]).trim()
            if (start < 0 || !text.startsWith(label, start)) continue
            val link = Link(page.href.resolve(Url(href) ?: continue), page.mediaType)
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    if (listener?.shouldFollowInternalLink(link, HyperlinkNavigator.FootnoteContext(note)) == true) go(link, false)
                }
            }, start, start + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }
}
