package com.solviria.app.reader.page.uistate

import android.net.Uri
import book.OriginalType

/** The open book's content: its original format, whether it has loaded, its converted file and whether a conversion runs. */
data class BookContentState(
    val type: OriginalType?,
    val loaded: Boolean,
    val convertedUri: Uri?,
    val converting: Boolean,
) {
    fun originalType(): OriginalType? = type
    fun isLoaded(): Boolean = loaded
    fun isConverting(): Boolean = converting
    fun isConverted(): Boolean = convertedUri != null

    /** The PDF convert button shows for a loaded original PDF that is neither converting nor converted. */
    val showConvertButton: Boolean
        get() = loaded && !converting && !isConverted() && type == OriginalType.Pdf
}
