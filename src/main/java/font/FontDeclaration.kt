package font

/** A font family the reader may draw with and the font file it comes from. */
data class FontDeclaration(val fontFamily: String, val fontPath: String)
