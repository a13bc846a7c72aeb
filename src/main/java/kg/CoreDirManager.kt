package kg

import android.content.Context
import java.io.File

/** The app's own folders, under its private files folder; each is made on first use. */
class CoreDirManager(private val context: Context) {
    fun dir(name: String): File = File(context.filesDir, name).apply { mkdirs() }
}
