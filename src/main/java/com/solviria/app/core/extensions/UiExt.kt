package com.solviria.app.core.extensions

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.text.Html
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** [dp] in pixels, unrounded. */
fun Context.dpToPx(dp: Int): Float = dp * resources.displayMetrics.density

/** [dp] in whole pixels. */
fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

/** [dp] in pixels, as the resources' density gives it. */
fun dp2pxResource(context: Context, dp: Int): Int = dpToPx(context, dp)

/** Click listener that drops clicks arriving within [intervalMs] of the last one taken. */
fun View.setOnSafeClickListener(intervalMs: Long = 500L, onClick: (View) -> Unit) = setOnSafeClick(intervalMs, onClick)

/** Posts [value] to the main thread; observers see it after the current message. */
infix fun <T> MutableLiveData<T>.post(value: T) = postValue(value)

/** Gives [liveData] [value] unless it already holds it. */
fun <T> updateLiveDataValue(liveData: MutableLiveData<T>, value: T) = liveData.updateValue(value)

/** Sets the value on the main thread, posts it from any other. */
fun <T> MutableLiveData<T>.setValueOnMain(value: T) = setValueSafely(value)

/** Which edge (or the centre) of a view a scale keeps in place. */
enum class PivotEdge { LEFT, TOP, RIGHT, BOTTOM, CENTER }

/** Scales [view] by [scale] about the point that [horizontal] and [vertical] name. */
fun scaleFromPivot(view: View, horizontal: PivotEdge, vertical: PivotEdge, scale: Float) {
    view.pivotX = when (horizontal) {
        PivotEdge.LEFT, PivotEdge.TOP -> 0f
        PivotEdge.RIGHT, PivotEdge.BOTTOM -> view.width.toFloat()
        PivotEdge.CENTER -> view.width / 2f
    }
    view.pivotY = when (vertical) {
        PivotEdge.LEFT, PivotEdge.TOP -> 0f
        PivotEdge.RIGHT, PivotEdge.BOTTOM -> view.height.toFloat()
        PivotEdge.CENTER -> view.height / 2f
    }
    view.scaleX = scale
    view.scaleY = scale
}

/** Puts [activity]'s configuration in night or day mode, for this activity alone. */
fun applyNightMode(activity: Activity, isNight: Boolean) {
    (activity as? androidx.appcompat.app.AppCompatActivity)?.delegate?.localNightMode =
        if (isNight) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
    setStatusBarIcons(activity, lightIcons = isNight)
}

/** The same, called on the activity. */
@JvmName("applyActivityNightMode")
fun Activity.applyNightMode(isNight: Boolean) = applyNightMode(this, isNight)

/** The same for an activity whose compound views read the night flag. */
fun Activity.setCompoundUiNightMode(isNight: Boolean) = applyNightMode(this, isNight)

/** A fragment (dialog) shown in night or day mode, as its host's configuration says. */
fun Fragment.setNightMode(isNight: Boolean) {
    val activity = activity ?: return
    applyNightMode(activity, isNight)
}

/** Draws under a transparent status bar; its icons are light when [lightIcons] is true. */
fun Activity.setTranslucentStatusBarWithLightIcons(lightIcons: Boolean) {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.TRANSPARENT
    setStatusBarIcons(this, lightIcons)
}

private fun setStatusBarIcons(activity: Activity, lightIcons: Boolean) {
    WindowCompat.getInsetsController(activity.window, activity.window.decorView)?.isAppearanceLightStatusBars = !lightIcons
}

/** Collects [flow] while this activity lives. */
fun <T> LifecycleOwner.collectFlow(flow: Flow<T>, action: suspend (T) -> Unit) = collect(flow, action)

/** Collects [flow] while this fragment's view lives. */
fun <T> Fragment.collectIn(flow: Flow<T>, action: suspend (T) -> Unit) {
    viewLifecycleOwner.lifecycleScope.launch { flow.collect { action(it) } }
}

/** Milliseconds as m:ss, or h:mm:ss from an hour on. */
fun Long.formatDuration(): String {
    val totalSeconds = (this / 1000).coerceAtLeast(0)
    val h = totalSeconds / 3600
    val m = totalSeconds % 3600 / 60
    val s = totalSeconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

@JvmName("formatDurationOf")
fun formatDuration(millis: Long): String = millis.formatDuration()

/** The text of an HTML fragment, tags dropped and entities decoded. */
fun String.htmlToText(): String = Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString().trim()

/** Keeps the alpha and visibility of [others] in step with [source]'s as it changes. */
fun linkViews(source: View, vararg others: View) {
    source.viewTreeObserver.addOnDrawListener {
        others.forEach {
            if (it.alpha != source.alpha) it.alpha = source.alpha
            if (it.visibility != source.visibility) it.visibility = source.visibility
        }
    }
}

fun String?.orDefault(default: String = ""): String = this ?: default

/** Slides the view in from [fromY] to [toY] (translation, pixels). */
fun View.animateIn(fromY: Int, toY: Float, duration: Long = 250L) {
    translationY = fromY.toFloat()
    animate().translationY(toY).setDuration(duration).start()
}

/** Slides the view down by its height, then runs [onEnd]. */
fun View.animateOut(duration: Long = 250L, onEnd: () -> Unit) {
    animate().translationY(height.toFloat()).setDuration(duration).withEndAction(onEnd).start()
}

/** Query string of the entries; values are URL-encoded when [encode]; null values are left out. */
fun Map<String, Any?>.toQueryString(encode: Boolean): String =
    entries.filter { it.value != null }.joinToString("&") { (k, v) ->
        if (encode) "${Uri.encode(k)}=${Uri.encode(v.toString())}" else "$k=$v"
    }
