package preferences

/** The name of a font family as a navigator's font preference holds it. */
@JvmInline
value class FontFamily(val name: String) {
    companion object
}

/** The same font family name, as the font preference editors name it. */
typealias FontFamilyName = FontFamily
