/*
 * Keeps custom page backgrounds as files under the app's reader_backgrounds folder. A picked image
 * is copied there under a random name, and a PNG preview is rendered from it with the state's base
 * colour, blur and opacity. resolveImageState renders a preview that is missing and drops an image
 * whose file is gone. Relative paths are resolved against that folder and absolute ones are used
 * as given.
 */
package com.solviria.app.reader.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import androidx.core.graphics.ColorUtils
import com.solviria.app.reader.model.CustomBackgroundState
import java.io.File
import java.util.UUID

/** Files of the custom page backgrounds: copies of picked images and their rendered previews. */
object BackgroundFileUtils {
    private const val DIR = "reader_backgrounds"

    /**
     * A leading slash marks an absolute path; a name such as bg_x.img becomes
     * filesDir/reader_backgrounds/bg_x.img.
     */
    fun getFile(context: Context, path: String): File =
        if (path.startsWith("/")) File(path) else File(File(context.filesDir, DIR), path)

    /**
     * Luminance below 0.5 counts as dark; isBlackColor and isBlackBackground apply this same test.
     */
    fun isDarkColor(color: Int): Boolean = ColorUtils.calculateLuminance(color) < 0.5

    fun isBlackColor(color: Int): Boolean = isDarkColor(color)

    fun isBlackBackground(state: CustomBackgroundState): Boolean = isDarkColor(state.baseColor)

    fun isUsableBackground(state: CustomBackgroundState): Boolean =
        state.hasImage && state.previewPath.isNotBlank()

    /** The tint over the image: an opacity of 100 % shows the image fully. */
    fun getTintAlpha(state: CustomBackgroundState): Float = 1f - state.opacityPercent.coerceIn(0, 100) / 100f

    /** Copies a picked image into the backgrounds folder. */
    fun copyToStateAsync(context: Context, uri: Uri): CustomBackgroundState {
        val name = "bg_" + UUID.randomUUID() + ".img"
        // Creates the backgrounds folder before the copy opens the target.
        val target = getFile(context, name).apply { parentFile?.mkdirs() }
        // When no stream can be opened, an empty state is returned and nothing is written.
        context.contentResolver.openInputStream(uri)?.use { input ->
            target.outputStream().use { input.copyTo(it) }
        } ?: return CustomBackgroundState()
        return CustomBackgroundState(path = name)
    }

    /** The image drawn over the base colour at its opacity, blurred by down- and up-scaling. */
    fun buildPreviewBitmap(context: Context, state: CustomBackgroundState): Bitmap? {
        val source = BitmapFactory.decodeFile(getFile(context, state.path).path) ?: return null
        val image = if (state.blurRadius > 0) {
            // The factor is blurRadius + 1, capped at the shorter side. Radius 4 on 800×600
            // shrinks the image to 160×120, then stretches it back, which smooths out detail.
            val factor = (state.blurRadius + 1).coerceAtMost(source.width.coerceAtMost(source.height))
            val small = Bitmap.createScaledBitmap(source, (source.width / factor).coerceAtLeast(1), (source.height / factor).coerceAtLeast(1), true)
            Bitmap.createScaledBitmap(small, source.width, source.height, true)
        } else source
        val out = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // The alpha is forced to opaque so that the base colour fills the canvas fully.
        canvas.drawColor(state.baseColor or 0xFF000000.toInt())
        // Opacity 60 gives a paint alpha of 60*255/100 = 153, so the base colour shows through the
        // image.
        canvas.drawBitmap(image, 0f, 0f, Paint().apply { alpha = state.opacityPercent.coerceIn(0, 100) * 255 / 100 })
        return out
    }

    /** Writes the preview file and returns the state naming it. */
    fun renderPreviewState(context: Context, state: CustomBackgroundState): CustomBackgroundState {
        // When the image can't be decoded, previewPath is left empty, and isUsableBackground then
        // rejects the state.
        val bitmap = buildPreviewBitmap(context, state) ?: return state.copy(previewPath = "")
        // The name holds the colour, blur and opacity, so each combination of settings writes its
        // own preview file.
        val name = state.path.substringBeforeLast('.') + "_preview_" + Integer.toHexString(state.baseColor) +
            "_" + state.blurRadius + "_" + state.opacityPercent + ".png"
        getFile(context, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return state.copy(previewPath = name)
    }

    fun resolveImageState(context: Context, state: CustomBackgroundState): CustomBackgroundState = when {
        !state.hasImage -> state
        // The image file is gone, so only the base colour and its source are kept.
        !getFile(context, state.path).exists() -> CustomBackgroundState(baseColor = state.baseColor, baseColorSource = state.baseColorSource)
        state.previewPath.isBlank() || !getFile(context, state.previewPath).exists() -> renderPreviewState(context, state)
        else -> state
    }
}
