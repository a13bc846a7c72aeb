package storage

import android.content.Context
import java.io.File

/** The app's own folders for books, covers and downloads, made on first use. */
class AppDirectoryManager {
    fun getAppDirectory(context: Context): File = context.filesDir

    /** Downloaded books and third-party files. */
    fun getDirectory(context: Context): File = getAppDirectory(context)

    fun getBookDir(context: Context): File = dir(context, "books")

    fun getCoverDir(context: Context): File = dir(context, "covers")

    private fun dir(context: Context, name: String) = File(getAppDirectory(context), name).apply { mkdirs() }
}
