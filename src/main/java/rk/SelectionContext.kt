package rk

import org.readium.r2.shared.publication.Locator

/** The selected text with the text around it, as sent with an error report. */
fun buildSelectionContext(text: Locator.Text): String =
    listOfNotNull(text.before, text.highlight, text.after).joinToString("")
