package translation

import android.os.Bundle
import androidx.core.os.bundleOf

/** What the translation sheet shows: the sentence, its translation, the book's language and the picked word's index. */
data class TranslateParams(
    val original: String? = null,
    val translate: String? = null,
    val bookLang: String? = null,
    val selectedIdx: Int? = null,
) {
    /** The sheet's props; absent values are left out. */
    val props: Bundle
        get() = bundleOf(
            *listOfNotNull(
                original?.let { "original" to it },
                translate?.let { "translate" to it },
                bookLang?.let { "bookLang" to it },
                selectedIdx?.let { "selectedIdx" to it },
            ).toTypedArray()
        )
}
