/*
 * Builds a file name for exported notes and writes the formatted note text as a UTF-8 file in a
 * cache subdirectory, emptying that subdirectory first so only the newest export stays there.
 */
package com.solviria.app.reader.widget.note

import android.content.Context
import notelist.NoteListItem
import notelist.NoteTextFormatter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object NoteExportFileWriter {

    private const val EXPORT_DIRECTORY = "note_exports"

    fun buildExportFileName(bookTitle: String, notesLabel: String): String {
        // Backslash, slash, colon, star, question mark, double quote, angle brackets and pipe
        // become underscores before the name is cut to 80 chars; e.g. "A/B" and "Notes" give
        // "A_B-Notes".
        val safeName = "$bookTitle-$notesLabel".replace(Regex("""[\\/:*?"<>|]"""), "_").take(80)
        return "${safeName.ifBlank { notesLabel }}-${formatTimestamp(System.currentTimeMillis())}.txt"
    }

    fun writeExportFile(context: Context, fileName: String, items: List<NoteListItem>): File {
        val dir = File(context.cacheDir, EXPORT_DIRECTORY)
        if (!dir.exists()) dir.mkdirs()
        // Deletes earlier exports, including any nested folders, before the new file is created.
        dir.clearDirectory()
        val file = File(dir, fileName)
        file.writeText(NoteTextFormatter.toExportText(items), Charsets.UTF_8)
        return file
    }

    private fun File.clearDirectory() {
        listFiles()?.forEach { it.deleteRecursively() }
    }

    private fun formatTimestamp(timeMillis: Long): String {
        return SimpleDateFormat("yyyyMMdd-HHmm", Locale.getDefault()).format(Date(timeMillis))
    }

}
