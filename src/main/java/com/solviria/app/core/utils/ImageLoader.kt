/*
 * Shows a CoverImage in an ImageView. Colour and placeholder covers become drawables at once on
 * the calling thread. A URL cover first shows the optional placeholder, then is decoded on the IO
 * dispatcher and set on the main thread. The view's tag holds the path it is waiting for, so a
 * result that arrives after the view was given another cover is dropped. The overloads at the end
 * all call the main load with some options left out.
 */
package com.solviria.app.core.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import androidx.core.content.ContextCompat
import image.CoverImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URL

/** Loads a [CoverImage] into an image view: placeholder first, the picture read off the main thread. */
object ImageLoader {
    /**
     * Main dispatcher, so the code after withContext touches views on the main thread;
     * SupervisorJob keeps one failed load from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun load(
        context: Context,
        data: CoverImage,
        view: ImageView,
        placeholder: CoverImage? = null,
        error: CoverImage? = null,
        onError: (() -> Unit)? = null,
        onSuccess: ((Drawable) -> Unit)? = null
    ) {
        // Only CoverUrl carries a path; Color and CoverPlaceholder take the synchronous branch
        // below.
        val path = (data as? CoverImage.CoverUrl)?.path
        if (path == null) {
            // Clearing the tag makes a URL load still running for this view fail its tag check, so
            // it can't overwrite this cover later.
            view.tag = null
            val drawable = toDrawable(context, data)
            view.setImageDrawable(drawable)
            // A placeholder whose resource id can't be loaded gives null here, so onError runs
            // instead of onSuccess.
            if (drawable != null) onSuccess?.invoke(drawable) else onError?.invoke()
            return
        }
        placeholder?.let { view.setImageDrawable(toDrawable(context, it)) }
        // The tag is set before launching, so a later call on the same view replaces it and this
        // load's result is dropped.
        view.tag = path
        scope.launch {
            // Network errors, missing files and bad streams all become null through runCatching
            // and go to the error branch instead of failing the coroutine.
            val drawable = withContext(Dispatchers.IO) { runCatching { decode(context, path) }.getOrNull() }
            // Drops a stale result: if a reused list row asked for "a" and then "b", a late "a"
            // finds tag "b" and leaves the view alone.
            if (view.tag != path) return@launch
            if (drawable != null) {
                view.setImageDrawable(drawable)
                onSuccess?.invoke(drawable)
            } else {
                // The error cover is shown only when given; otherwise the placeholder, if any,
                // stays.
                error?.let { view.setImageDrawable(toDrawable(context, it)) }
                onError?.invoke()
            }
        }
    }

    /**
     * The path's prefix picks the reader: http or https is streamed from the network, content or
     * file goes through the content resolver, and anything else is read as a plain path only if it
     * names an existing file. All other cases, and streams BitmapFactory can't decode, give null.
     */
    private fun decode(context: Context, path: String): Drawable? {
        val bitmap = when {
            path.startsWith("http://") || path.startsWith("https://") ->
                URL(path).openStream().use { BitmapFactory.decodeStream(it) }
            path.startsWith("content://") || path.startsWith("file://") ->
                context.contentResolver.openInputStream(Uri.parse(path))?.use { BitmapFactory.decodeStream(it) }
            File(path).isFile -> BitmapFactory.decodeFile(path)
            else -> null
        } ?: return null
        return BitmapDrawable(context.resources, bitmap)
    }

    /**
     * A URL gives null here because URLs are decoded only by the coroutine in load; a resource id
     * that fails to load also gives null.
     */
    private fun toDrawable(context: Context, image: CoverImage): Drawable? = when (image) {
        is CoverImage.Color -> ColorDrawable(image.color)
        is CoverImage.CoverPlaceholder -> runCatching { ContextCompat.getDrawable(context, image.resId) }.getOrNull()
        is CoverImage.CoverUrl -> null
    }

    /** Loads [source] at the given size (the picture is scaled by the view). */
    fun loadImage(
        context: Context,
        source: CoverImage,
        view: ImageView,
        width: Int,
        height: Int,
        onError: (() -> Unit)? = null,
        onSuccess: ((Drawable) -> Unit)? = null
    ) = load(context, source, view, onError = onError, onSuccess = onSuccess)

    /** [load] under the names the voice selector uses. */
    fun load(context: Context, imageData: CoverImage, imageView: ImageView, placeholderOptions: CoverImage? = null) =
        load(context, imageData, imageView, placeholder = placeholderOptions)

    /** Loads [source] with [placeholder] shown meanwhile; [onLoadError] when it can't be read. */
    fun loadImage(context: Context, source: CoverImage, view: ImageView, placeholder: CoverImage, onLoadError: (() -> Unit)? = null) =
        load(context, source, view, placeholder = placeholder, onError = onLoadError)
}
