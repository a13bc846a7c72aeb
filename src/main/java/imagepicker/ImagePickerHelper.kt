package imagepicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File

/**
 * Picks an image from the album or takes one with the camera. With a size limit in [Config] the
 * image is scaled to fit and saved as a JPEG in the cache and the result is that file's uri;
 * without one an album pick comes back as it is.
 * Register it before the page starts (the result launchers require it).
 */
class ImagePickerHelper(
    caller: ActivityResultCaller,
    private val context: Context,
    private val callback: Callback,
    private val config: Config = Config(),
) {
    /** For pages that say [Listener]: the same result under other names. */
    constructor(caller: ActivityResultCaller, context: Context, listener: Listener, config: Config = Config()) :
        this(caller, context, object : Callback {
            override fun onSuccess(uri: Uri) = listener.onImagePicked(uri)
            override fun onError(message: String) = listener.onError(message)
        }, config)

    interface Callback {
        fun onSuccess(uri: Uri)
        fun onError(message: String)
    }

    interface Listener {
        fun onImagePicked(uri: Uri)
        fun onError(message: String)
    }

    /** Zero width or height keeps the image as picked. */
    data class Config(val maxWidth: Int = 0, val maxHeight: Int = 0, val quality: Int = 90) {
        fun limitsSize(): Boolean = maxWidth > 0 && maxHeight > 0
    }

    private val albumLauncher = caller.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        when {
            uri == null -> callback.onError("No image picked")
            !config.limitsSize() -> callback.onSuccess(uri)
            else -> deliver { decode(uri) ?: error("Unreadable image") }
        }
    }

    private val cameraLauncher = caller.registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap == null) callback.onError("No photo taken") else deliver { bitmap }
    }

    fun openAlbum() = albumLauncher.launch("image/*")

    fun openCamera() = cameraLauncher.launch(null)

    /** Opens the album. */
    fun launch() = openAlbum()

    private fun decode(uri: Uri): Bitmap? =
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }

    private fun deliver(image: () -> Bitmap) {
        try {
            callback.onSuccess(save(fit(image())))
        } catch (e: Exception) {
            callback.onError(e.message ?: e.toString())
        }
    }

    private fun fit(bitmap: Bitmap): Bitmap {
        if (!config.limitsSize()) return bitmap
        val scale = minOf(config.maxWidth.toFloat() / bitmap.width, config.maxHeight.toFloat() / bitmap.height, 1f)
        if (scale >= 1f) return bitmap
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
    }

    private fun save(bitmap: Bitmap): Uri {
        val file = File(context.cacheDir, "picked_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, config.quality, it) }
        return Uri.fromFile(file)
    }
}
