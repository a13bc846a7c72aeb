package com.solviria.app.core.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.File

/** Cover bitmaps: drawn from drawables, blurred, saved. */
object BlurUtils {
    fun toBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        val width = drawable.intrinsicWidth.coerceAtLeast(1)
        val height = drawable.intrinsicHeight.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }

    /** A soft blur: scaled down by [factor] and back up with filtering. */
    fun blur(bitmap: Bitmap, factor: Int = 8): Bitmap {
        val small = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width / factor).coerceAtLeast(1),
            (bitmap.height / factor).coerceAtLeast(1),
            true
        )
        return Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
    }

    /** Writes [bitmap] to [file] as JPEG, making its folder. */
    fun saveBitmap(bitmap: Bitmap, file: File) {
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
}
