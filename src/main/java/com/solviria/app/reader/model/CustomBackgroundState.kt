package com.solviria.app.reader.model

import android.content.Context
import com.solviria.app.reader.utils.BackgroundFileUtils
import kotlinx.serialization.Serializable

/** Where a custom background's base colour comes from: a colour mode's page colour or the user's. */
@Serializable
enum class CustomBackgroundBaseColorSource { LIGHT, DARK, YELLOW, GREEN, BLUE, CUSTOM }

/**
 * A custom page background image: the copied image ([path]), its preview rendered with blur and
 * opacity over [baseColor] ([previewPath]), and the crop offsets (0..1). Paths name files under
 * the backgrounds folder (BackgroundFileUtils.getFile).
 */
@Serializable
data class CustomBackgroundState(
    val path: String = "",
    val previewPath: String = "",
    val baseColor: Int = 0,
    val baseColorSource: CustomBackgroundBaseColorSource = CustomBackgroundBaseColorSource.CUSTOM,
    val blurRadius: Int = 0,
    val opacityPercent: Int = 100,
    val cropOffsetX: Float = 0.5f,
    val cropOffsetY: Float = 0.5f,
) {
    val hasImage: Boolean get() = path.isNotBlank()
    val isCustomImageEnabled: Boolean get() = hasImage
    /** Whether the user set a background picture of their own. */
    val isCustomized: Boolean get() = hasImage
    val isBlurEnabled: Boolean get() = blurRadius > 0

    /** Values clamped to their ranges. */
    fun normalized(): CustomBackgroundState = copy(
        blurRadius = blurRadius.coerceAtLeast(0),
        opacityPercent = opacityPercent.coerceIn(0, 100),
        cropOffsetX = cropOffsetX.coerceIn(0f, 1f),
        cropOffsetY = cropOffsetY.coerceIn(0f, 1f),
    )

    /** One entry per image file. */
    fun id(): String = path

    fun isValid(): Boolean = hasImage

    /** The state as it is shown and kept in the recent list. */
    fun toDisplayState(): CustomBackgroundState = normalized()

    /** Drops an image whose file is gone and renders a missing preview. */
    fun withResolvedImage(context: Context): CustomBackgroundState =
        BackgroundFileUtils.resolveImageState(context, this)

    /** Renders the blurred preview by hand (before Android 12). */
    fun withBlurredImage(context: Context): CustomBackgroundState =
        BackgroundFileUtils.renderPreviewState(context, this)
}
