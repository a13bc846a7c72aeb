// Stand-in for the Readium toolkit's visual navigators (not served; renderers): shows the text of
// one reading-order resource at a time (markup dropped) and moves between them, in the text size and
// colours asked for; a tap goes to the input listeners, a sideways swipe turns where the navigator says.
package org.readium.r2.navigator

import android.graphics.PointF
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.text.method.LinkMovementMethod
import android.view.ViewGroup
import android.util.TypedValue
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.abs
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.mediatype.MediaType

abstract class SimpleTextNavigatorFragment(publication: Publication) :
    NavigatorFragment(publication), OverflowableNavigator, DecorableNavigator {

    private val pages: List<Link> get() = publication.readingOrder
    private var index = 0
    private var textView: TextView? = null
    private val inputListeners = mutableListOf<InputListener>()
    private val decorationListeners = mutableMapOf<String, DecorableNavigator.Listener>()
    val decorations = mutableMapOf<String, List<Decoration>>()

    private val locatorState = MutableStateFlow(locatorAt(0))
    override val currentLocator: StateFlow<Locator> get() = locatorState

    override val publicationView: View get() = requireView()

    /** One resource a page, turned by taps at the edges. */
    override val overflow: StateFlow<OverflowableNavigator.Overflow> = MutableStateFlow(object : OverflowableNavigator.Overflow {
        override val isTwoPage = false
        override val isOneHandedMode = false
        override val isClickToPage = true
    })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val text = TextView(inflater.context).also { textView = it }
        text.movementMethod = LinkMovementMethod.getInstance()
        // A tap goes to the input listeners in turn until one takes it; the text still sees the touch.
        val taps = GestureDetector(inflater.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean =
                inputListeners.toList().any { it.onTap(TapEvent(PointF(e.x, e.y)), clickedBlank = false, clickedLocator = null) }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean =
                e1 != null && swipeTurns && abs(e2.x - e1.x) > abs(e2.y - e1.y) && if (e2.x < e1.x) goForward(true) else goBackward(true)
        })
        text.setOnTouchListener { _, event -> taps.onTouchEvent(event).let { false } }
        applyStyle()
        show(index)
        return ScrollView(inflater.context).apply { isFillViewport = true; addView(text) }
    }

    /**
     * Progression is always 0.0, because the stub shows whole resources, while Readium's
     * navigators report where inside the resource the reader is.
     */
    private fun locatorAt(i: Int): Locator {
        val link = pages.getOrNull(i)
        val total = pages.size.coerceAtLeast(1)
        return Locator(
            href = link?.href ?: org.readium.r2.shared.util.Url("")!!,
            mediaType = link?.mediaType ?: MediaType.TEXT,
            title = link?.title,
            locations = Locator.Locations(progression = 0.0, position = i + 1, totalProgression = i.toDouble() / total),
        )
    }

    /** Whether a sideways swipe turns the page (leftwards forward). */
    protected open val swipeTurns: Boolean get() = false

    /** The resource's text, markup dropped. */
    open fun pageText(i: Int): String {
        val bytes = pageBytes(i) ?: return ""
        return dropMarkup(String(bytes, Charsets.UTF_8)).trim()
    }

    protected fun dropMarkup(html: String): String = html.replace(Regex("<[^>]*>"), " ").replace(Regex("[ \\t]+"), " ")

    /** What the page shows: its text, with what a tap acts on. */
    open fun pageContent(i: Int): CharSequence = pageText(i)

    protected fun pageBytes(i: Int): ByteArray? {
        val link = pages.getOrNull(i) ?: return null
        return runBlocking { publication.container[link.href]?.read()?.getOrNull() }
    }

    /** The look asked for: text size (a factor of 16 sp), text and page colours; null keeps the default. */
    private var style = Triple<Double?, Int?, Int?>(null, null, null)

    protected fun showStyle(fontSize: Double? = null, textColor: Int? = null, backgroundColor: Int? = null) {
        style = Triple(fontSize, textColor, backgroundColor)
        applyStyle()
    }

    private fun applyStyle() {
        val text = textView ?: return
        style.first?.let { text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * it.toFloat()) }
        style.second?.let(text::setTextColor)
        style.third?.let(text::setBackgroundColor)
    }

    /** Shows the current resource again. */
    protected fun refresh() = show(index)

    private fun show(i: Int): Boolean {
        if (i !in pages.indices) return false
        index = i
        textView?.text = pageContent(i)
        locatorState.value = locatorAt(i)
        return true
    }

    /**
     * Only the resource is matched. The locator's fragment and progression are ignored and the
     * page opens at its top, whereas Readium's navigators move to that spot; animated is ignored
     * here.
     */
    override fun go(locator: Locator, animated: Boolean): Boolean =
        show(pages.indexOfFirst { it.href.removeFragment() == locator.href.removeFragment() })

    override fun go(link: Link, animated: Boolean): Boolean =
        show(pages.indexOfFirst { it.href.removeFragment() == link.href.removeFragment() })

    override fun goForward(animated: Boolean): Boolean = show(index + 1)

    override fun goBackward(animated: Boolean): Boolean = show(index - 1)

    override fun addInputListener(listener: InputListener) {
        inputListeners += listener
    }

    /**
     * Gives the current resource's locator rather than that of the first visible element, as
     * Readium's navigators do; the same holds for the method below.
     */
    override suspend fun firstVisibleElementLocator(): Locator? = currentLocator.value

    override suspend fun firstVisibleFullySentenceLocator(): Locator? = currentLocator.value

    override suspend fun isLocatorVisible(locator: Locator): Boolean =
        locator.href.removeFragment() == currentLocator.value.href.removeFragment()

    override suspend fun compareLocatorsWhenSamePage(locator: Locator, other: Locator): Boolean =
        locator.href.removeFragment() == other.href.removeFragment()

    /**
     * Decorations are only stored per group and never drawn, and no tap reaches the decoration
     * listeners, whereas Readium's navigators draw them and report activations.
     */
    override suspend fun applyDecorations(decorations: List<Decoration>, group: String) {
        this.decorations[group] = decorations
    }

    /**
     * True for any style, whereas Readium's EPUB navigator answers true only for styles it has
     * templates for.
     */
    override fun <T : Decoration.Style> supportsDecorationStyle(style: KClass<T>): Boolean = true

    override fun addDecorationListener(group: String, listener: DecorableNavigator.Listener) {
        decorationListeners[group] = listener
    }

    override fun removeDecorationListener(listener: DecorableNavigator.Listener) {
        decorationListeners.values.remove(listener)
    }
}
