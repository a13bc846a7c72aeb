package testing

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The views under [root], itself first. */
fun allViews(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

/** The texts of the shown text views under [root]. */
fun shownTexts(root: View): List<String> =
    allViews(root).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

/** Taps the nearest clickable view that holds the text view showing [text] under [root]; false if none shows it. */
fun tapText(root: View, text: String): Boolean = clickableShowing(root, text)?.performClick() ?: false

/** The nearest clickable view that holds the text view showing [text] under [root]; null if none shows it. */
private fun clickableShowing(root: View, text: String): View? {
    var v: View? = allViews(root).firstOrNull { it is TextView && it.isShown && it.text.toString() == text } ?: return null
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    return v
}

/**
 * Waits up to 10 s for [value] while the main thread runs what the app posts to it, its clock
 * moving 50 ms a round so that delayed work (debounces) comes due.
 */
fun <T> awaitAdvancing(value: () -> T?): T = testing.AppOnBackend.awaitOnMain {
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
    value()
}

/**
 * A finger on [view] at ([x], [y]) of it, held [holdMs] and lifted at ([toX], [y]), as the window
 * hands a touch down to the view under it.
 */
fun touch(view: View, x: Float, y: Float, holdMs: Long = 50, toX: Float = x) {
    val at = IntArray(2).also(view::getLocationInWindow)
    val t = android.os.SystemClock.uptimeMillis()
    fun send(action: Int, time: Long, px: Float) = view.rootView.dispatchTouchEvent(
        android.view.MotionEvent.obtain(t, time, action, at[0] + px, at[1] + y, 0))
    send(android.view.MotionEvent.ACTION_DOWN, t, x)
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMs))
    if (toX != x) send(android.view.MotionEvent.ACTION_MOVE, t + holdMs, toX)
    send(android.view.MotionEvent.ACTION_UP, t + holdMs, toX)
}

/** A finger's tap at the centre of [view], which shows at a size a finger can hit (48 dp or more each way). */
fun touchCentre(view: View) {
    val dp = view.resources.displayMetrics.density
    check(view.isShown && view.width >= 48 * dp && view.height >= 48 * dp) {
        "${runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("$view")} shows at ${view.width}x${view.height} px"
    }
    touch(view, view.width / 2f, view.height / 2f)
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle() // the click the lift posted
}

/** Touches the centre of the nearest clickable view that holds the text view showing [text] under [root]; false if none shows it. */
fun touchText(root: View, text: String): Boolean = clickableShowing(root, text)?.let(::touchCentre) != null
