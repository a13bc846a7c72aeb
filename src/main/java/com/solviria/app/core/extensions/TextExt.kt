package com.solviria.app.core.extensions

import java.text.Normalizer

/** Compatibility-normalised (full-width to half-width and the like), runs of spaces made one, trimmed. */
fun String.normalizeText(): String =
    Normalizer.normalize(this, Normalizer.Form.NFKC).replace(Regex("\\s+"), " ").trim()
